/*
 * Runs a lock screen for subclasses to extend. On creation it reads the stored lock mode: with
 * none set it opens FirstActivity and finishes, otherwise it builds the layout, starts the watcher
 * service and shows pattern or PIN entry, plus a fingerprint panel when the device and setting
 * allow. The PIN, pattern and fingerprint success paths each set isSucess before calling the
 * subclass's onSuccess, and wrong entries go through onFailed, which counts attempts, may record a
 * break-in photo and calls onError once the limit is reached. An overflow menu switches to the
 * other stored secret or opens a recovery form whose correct answer leads to CreateLockActivity.
 */
package in.applock.fingerprint.applocker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import in.applock.fingerprint.applocker.bia.BreakInAlertHelper;
import in.applock.fingerprint.applocker.bia.SnooperModel;
import in.applock.fingerprint.applocker.lockui.FingerPrintHelper;
import in.applock.fingerprint.applocker.utils.AppSettings;
import in.applock.fingerprint.applocker.views.AppNextBannerFill;
import in.applock.fingerprint.applocker.views.PasswordLockLayout;
import in.applock.fingerprint.applocker.views.PatternLockLayout;
import in.applock.fingerprint.applocker.views.pattern.BaseLockPatternView;
import in.applock.fingerprint.applocker.watcher.WatchPakageService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class VerifyActivity extends Activity {
    /**
     * Recovery form container, hidden by onModeChange and shown only by forget.
     */
    private View layoutRecover;

    private PasswordLockLayout mPinLock;
    /**
     * Numeric lock mode currently on screen; set by onModeChange, passed to onFailed by the PIN
     * and pattern listeners and sent to CreateLockActivity as "lockmode" on recovery.
     */
    private int mLockModeValue = 0;
    private PatternLockLayout mPatternLock;
    /**
     * Replaced with a new executor on each startLoadImage call.
     */
    private ExecutorService mExecutor;
    private BreakInAlertHelper mBreakInHelper;
    /**
     * Stays null unless finger was true when initFinger ran, which is why onDestroy checks it.
     */
    private FingerPrintHelper mFingerManager;
    private FrameLayout mFrameFinger;
    /** Android 6.0 or later with fingerprint hardware */
    private boolean showFinger;
    private EditText etQuestion;
    private EditText etAnswer;
    /**
     * Bound to the main looper so that bitmaps decoded on the executor thread are applied to the
     * view on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private ImageView imageOptions;
    /**
     * Held in a field so that the item click listener can dismiss the popup after acting on a
     * choice.
     */
    private ListPopupWindow popup;
    /**
     * Failed attempts across PIN, pattern and fingerprint; private and only incremented in
     * onFailed, so it keeps growing for the life of this activity instance.
     */
    private int attempt = 0;
    private AppNextBannerFill nextBannerLarge;
    /**
     * True only when showFinger holds and the user enabled fingerprint in settings; initFinger
     * uses it to choose between building the panel and clearing it.
     */
    private boolean finger = false;
    boolean isSucess = false;

    /**
     * Neutral status text colour for the fingerprint panel, set at start and by onResetUi; error
     * and success states use their own colours instead.
     */
    int tColor = 0x42000000;

    /**
     * Leaving the foreground without a recorded success counts as an error. All three success
     * paths and onReset set isSucess first, so that onError is not raised here afterwards.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!isSucess) onError();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // AppSettings must be initialised before getInstance is used anywhere below.
        AppSettings.init(getApplicationContext());
        AppSettings.LockMode mLockMode = AppSettings.getInstance().getLockMode();

        // With no lock configured the lock UI is never built, so the view fields stay null on this
        // path.
        if (mLockMode == AppSettings.LockMode.NONE) {
            startActivity(new Intent(this, FirstActivity.class));
            finish();
        } else {
            onInitLock(mLockMode);
        }
    }

    /**
     * Shows the user's wallpaper file if one is set, else the bundled background. If Picasso fails
     * on the file, startLoadImage decodes the same file on a background thread; if it fails on the
     * bundled drawable, the resource is set directly.
     */
    private void loadWallpaper() {
        final ImageView wallpaperView = (ImageView) findViewById(R.id.image_wallpaper);
        /**
         * try to get user defined wallpaper
         */
        final File wallpaperFile = AppSettings.getInstance().getWallaper();

        if (wallpaperFile == null) {
            Picasso.with(VerifyActivity.this)
                    .load(R.drawable.num_background)
                    .noFade().into(wallpaperView, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                    wallpaperView.setImageResource(R.drawable.num_background);
                }
            });
        } else {
            Picasso.with(VerifyActivity.this)
                    .load(wallpaperFile)
                    .noFade()
                    .into(wallpaperView, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            startLoadImage(wallpaperFile, wallpaperView);
                        }
                    });
        }
    }

    /**
     * The banner ad is only requested from API 17 upward; older devices leave the banner view
     * without an ad.
     */
    private void loadAds() {
        /**
         * try to load ad
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            nextBannerLarge.loadNextAd(ParentActivity.PLACEMENT_ID);
        }
    }

    /**
     * Order matters here: the layout must be set before any findViewById; mFrameFinger and finger
     * must be set before initFinger; both lock views, imageOptions and layoutRecover must be found
     * before onModeChange touches them; the banner must be found before loadAds.
     */
    private void onInitLock(AppSettings.LockMode mLockMode) {
        setContentView(R.layout.activity_launcher);
        startService(new Intent(this, WatchPakageService.class));

        mFrameFinger = (FrameLayout) findViewById(R.id.finger_parent);

        imageOptions = (ImageView) findViewById(R.id.lock_overflow_menu);

        // Greater than LOLLIPOP_MR1 means API 23 or later.
        showFinger = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && AppSettings.hasFinger(this);

        mBreakInHelper = new BreakInAlertHelper(this, AppSettings.getInstance());
        finger = showFinger && AppSettings.getInstance().isFinger();

        initFinger();

        mPinLock = (PasswordLockLayout) findViewById(R.id.ui_passwordlock);
        mPatternLock = (PatternLockLayout) findViewById(R.id.ui_patternlock);

        mPinLock.setListener(new PasswordLockLayout.IPasscodeListener() {
            @Override
            public void onPasscodeSuccess(PasswordLockLayout.STAGE mode) {
                isSucess = true;
                onSuccess();
            }

            @Override
            public void onPasscodeWrong(PasswordLockLayout.STAGE mode) {
                onFailed(mLockModeValue);
            }

        });

        mPatternLock.setIOnPatternListener(new PatternLockLayout.IOnPatternListener() {
            @Override
            public void onPatternWrong(PatternLockLayout.STAGE mode) {
                onFailed(mLockModeValue);
            }

            @Override
            public void onPatternSuccess(PatternLockLayout.STAGE mode, List<BaseLockPatternView.Cell> value) {
                isSucess = true;
                onSuccess();
            }
        });

        layoutRecover = findViewById(R.id.layout_recover);

        onModeChange(mLockMode.getValue());
        int color = AppSettings.getInstance().getThemeColor();
        TextView textView = (TextView) findViewById(R.id.tv_appname);
        textView.setTextColor(color);
        imageOptions.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        loadWallpaper();

        nextBannerLarge = (AppNextBannerFill) findViewById(R.id.ad_banner_large);
        loadAds();
    }

    /**
     * Inflates the fingerprint status panel into mFrameFinger and wires helper callbacks that swap
     * icon, text and colour for the error, reset and about-to-succeed states. An error also counts
     * as a failed attempt with type 2, and recognition is a success. setUp starts listening;
     * without fingerprint the frame is just emptied.
     */
    private void initFinger() {
        if (finger) {
            View v = getLayoutInflater().inflate(R.layout.fingerprint_dialog_content,
                    null);

            final ImageView mIcon = (ImageView) v.findViewById(R.id.fingerprint_icon);
            final TextView mErrorTextView = (TextView) v
                    .findViewById(R.id.fingerprint_status);

            mErrorTextView.setTextColor(tColor);
            mFrameFinger.removeAllViews();
            mFrameFinger.addView(v);
            // process finger
            mFingerManager = new FingerPrintHelper(myActivity(), new FingerPrintHelper.IFingerLockCallback() {

                @Override
                public void onError(CharSequence value) {
                    mIcon.setImageResource(R.drawable.ic_fingerprint_error);
                    mErrorTextView.setText(value);
                    mErrorTextView.setTextColor(0xfff4511e);
                    onFailed(2);
                }

                @Override
                public void onResetUi() {
                    mErrorTextView.setTextColor(tColor);
                    mErrorTextView.setText(mErrorTextView.getResources().getString(
                            R.string.fingerprint_hint));
                    mIcon.setImageResource(R.drawable.ic_finger_g);
                }

                @Override
                public void onAboutToRecognized() {
                    mIcon.setImageResource(R.drawable.ic_fingerprint_success);
                    mErrorTextView.setTextColor(0xff009688);
                    mErrorTextView.setText(mErrorTextView.getResources().getString(
                            R.string.fingerprint_success));
                }

                @Override
                public void onRecognized() {
                    isSucess = true;
                    onSuccess();
                }
            });

            mFingerManager.setUp();
        } else {
            mFrameFinger.removeAllViews();
        }
    }

    /**
     * Activity handed to FingerPrintHelper.
     */
    protected abstract Activity myActivity();

    /**
     * Stops fingerprint listening and releases the banner before the activity is torn down; both
     * are null-checked because either may not have been created.
     */
    @Override
    protected void onDestroy() {
        if (mFingerManager != null) {
            mFingerManager.stopRecognizing();
        }
        if (nextBannerLarge != null)
            nextBannerLarge.destroy();
        super.onDestroy();
    }

    /**
     * Switches the visible lock view, hides the recovery form and rebuilds the overflow menu.
     * Example: in PATTERN mode with both a passcode and a pattern stored, items become the
     * password option plus a forget entry naming the pattern, so the menu icon shows; in PASSWORD
     * mode with no pattern stored the list stays empty, no forget entry is added and the icon is
     * set INVISIBLE. Modes other than these two leave the lock views as they were.
     */
    public synchronized void onModeChange(int mode) {
        mLockModeValue = mode;

        if (mode == AppSettings.LockMode.PATTERN.getValue()) {
            initPattern();
        } else if (mode == AppSettings.LockMode.PASSWORD.getValue()) {
            initPassword();
        }

        layoutRecover.setVisibility(View.GONE);

        final List<String> items = new ArrayList<>();
        // An alternative is offered only when the current mode differs from it and a secret of
        // that kind is stored.
        if (mLockModeValue != AppSettings.LockMode.PASSWORD.getValue() && AppSettings.getInstance().getPasscode() != null)
            items.add(getString(R.string.menu_unlock_using_password));
        if (mLockModeValue != AppSettings.LockMode.PATTERN.getValue() && AppSettings.getInstance().getPattern() != null)
            items.add(getString(R.string.menu__using_pattern));

        if (items.size() > 0) {
            // The forget entry names the password only in PASSWORD mode; every other mode is
            // labelled as pattern.
            String value = getString(mode == AppSettings.LockMode.PASSWORD.getValue() ? R.string.lock_password : R.string.lock_pattern);
            items.add(getString(R.string.menu_forget, value));
        }

        if (imageOptions != null) {
            if (items.size() > 0) {
                imageOptions.setVisibility(View.VISIBLE);
                // The listener captures this call's items list, so each mode change replaces it
                // with a menu matching the new mode.
                imageOptions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPopUpMenu(mLockModeValue, v, items);
                    }
                });
            } else
                imageOptions.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Puts the pattern view back into unlock stage with a cleared grid before showing it, so a
     * partly drawn pattern from earlier is not carried over.
     */
    private void initPattern() {
        mPatternLock.updateStage(PatternLockLayout.STAGE.Unlock);
        mPatternLock.reset();
        mPinLock.setVisibility(View.GONE);
        mPatternLock.setVisibility(View.VISIBLE);
    }

    /**
     * Prepares the PIN view for verification and shows it in place of the pattern view.
     */
    private void initPassword() {
        mPinLock.initVerifyUi();
        mPinLock.init(PasswordLockLayout.STAGE.MODE_VERIFY);
        mPinLock.setVisibility(View.VISIBLE);
        mPatternLock.setVisibility(View.GONE);
    }

    /*
    display menu of button settings
     */
    @SuppressLint("NewApi")
    private void showPopUpMenu(final int style, View anchor, final List<String> items) {
        try {
            popup = new ListPopupWindow(getContext());

            popup.setAnchorView(anchor);
            final int width = getContext().getResources().getDimensionPixelSize(R.dimen.popup_widht);

            popup.setWidth(width);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                popup.setDropDownGravity(Gravity.LEFT);
            }
            // Offsets are fractions of the popup width: with a width of 200 px it shifts 160 px
            // left and 40 px up from the anchor.
            popup.setHorizontalOffset(-(int) (width * 0.8f));
            popup.setVerticalOffset(-(int) (width * 0.2f));

            ArrayAdapter mAdapter = new ArrayAdapter<String>(getContext(), R.layout.layout_row_popup,
                    android.R.id.text1, items) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Every row gets a black background, whether the adapter made a new view or
                    // reused convertView.
                    View v = super.getView(position, convertView, parent);
                    if (v != null) {
                        v.setBackgroundColor(Color.BLACK);
                    }
                    return v;
                }
            };
            popup.setAdapter(mAdapter);
            popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Choices are matched by their displayed text against the same string
                    // resources used to build the list; any entry that matches neither is treated
                    // as the forget entry.
                    if (items.get(position).equals(getContext().getString(R.string.menu__using_pattern))) {
                        onModeChange(AppSettings.LockMode.PATTERN.getValue());
                    } else if (items.get(position).equals(getContext().getString(R.string.menu_unlock_using_password))) {
                        onModeChange(AppSettings.LockMode.PASSWORD.getValue());
                    } else {
                        forget(style);
                    }
                    popup.dismiss();
                }
            });
            popup.show();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces both lock views with the recovery form and shows the stored security question in a
     * disabled field. The answer field clears its error as soon as the user types, undoing the
     * mark set by onReset.
     */
    protected void forget(int style) {
        imageOptions.setVisibility(View.INVISIBLE);
        layoutRecover.setVisibility(View.VISIBLE);
        mPinLock.setVisibility(View.GONE);
        mPatternLock.setVisibility(View.GONE);
        etQuestion = (EditText) findViewById(R.id.input_question);
        etAnswer = (EditText) findViewById(R.id.input_answer);
        etQuestion.setText(AppSettings.getInstance().getQuestion());
        etQuestion.setEnabled(false);
        etAnswer.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                etAnswer.setError(null);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Must be called after forget, which assigns etAnswer. The typed answer is trimmed and
     * compared exactly, case included, with the stored answer: " blue " matches "blue" but "Blue"
     * does not. On a match CreateLockActivity opens with the current mode and a from_forget flag.
     */
    public void onReset(View v) {
        if (etAnswer.getText().toString().trim().equals(AppSettings.getInstance().getUserAnswer())) {
            startActivity(new Intent(this, CreateLockActivity.class)
                    .putExtra("lockmode", mLockModeValue)
                    .putExtra("from_forget", true));
            // Counts as a success, so onStop does not send the user home over the new lock.
            isSucess = true;
            finish();
        } else {
            etAnswer.setError("Wrong answer");
        }
    }


    /**
     * Fallback decoder used when Picasso cannot load the wallpaper file. A null bitmap, meaning
     * the file could not be decoded, leaves the view unchanged, and read errors are only printed.
     */
    public void startLoadImage(final File file, final ImageView imageView) {

        // Each call creates its own single-thread executor, shut down after its one task.
        mExecutor = Executors.newSingleThreadExecutor();
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream mInputStream = new FileInputStream(file);
                    final Bitmap mBitmap = BitmapFactory.decodeStream(mInputStream);
                    mInputStream.close();
                    if (mBitmap != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(mBitmap);
                            }
                        });
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Its thread ends once the decode is done.
        mExecutor.shutdown();
    }

    /**
     * Called after any of the three success paths has set isSucess.
     */
    protected abstract void onSuccess();

    /**
     * Raised by onStop without success, by the back key and by onFailed once the attempt limit is
     * reached.
     */
    protected abstract void onError();

    /**
     * With auto-recording on, attempt 1 prepares the break-in helper, attempt 2 takes a picture
     * tagged with the given type and attempt 3 does nothing. From attempt 4 on each failure calls
     * onError instead, whatever the setting.
     */
    public void onFailed(int type) {
        attempt++;
        if (attempt >= 4) {
            onError();
        } else if (AppSettings.getInstance().getAutoRecordPic()) {
            if (attempt == 1) {
                mBreakInHelper.init();
            }
            if (attempt == 2)
                takePicture(type);
        }
    }


    /**
     * Records the current time, this app's package name and the failure type, with the activity
     * label fixed as "LauncherActivity", and hands the record to the helper for capture.
     */
    private void takePicture(int type) {
        SnooperModel mSnooper = new SnooperModel();
        mSnooper.setTime(System.currentTimeMillis());
        mSnooper.setPackageName(getPackageName());
        mSnooper.setPassType(type);
        if (mBreakInHelper != null) {
            mSnooper.setActivity("LauncherActivity");
            mBreakInHelper.tackPicture(mSnooper);
        }
    }

    /**
     * super is not called, so back does not close the screen by default; it is reported as an
     * error and onError decides what happens.
     */
    @Override
    public void onBackPressed() {
        onError();
    }

    /**
     * Returns the activity itself, used as the context for the popup, its adapter and string
     * lookups.
     */
    public Context getContext() {
        return this;
    }
}
