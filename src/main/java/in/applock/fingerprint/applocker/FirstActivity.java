/*
 * Runs first-time setup in three stages tracked by stage: create a passcode (0), confirm it (1),
 * then enter a recovery question and answer (2). PasswordLockLayout reports passcode success to
 * move the stage forward, and back presses step it down. updateStage switches the visible panel
 * and animates the two step lines, whose callback then highlights the matching step labels. Saving
 * the recovery data runs handlePermission, which gathers missing runtime permissions and the
 * overlay permission and asks for them one kind at a time. Both the permission result and the
 * overlay settings result run it again. Once nothing is missing, onSuccess stores password mode,
 * starts the watcher service and opens MainActivity.
 */
package in.applock.fingerprint.applocker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import in.applock.fingerprint.applocker.utils.AppSettings;
import in.applock.fingerprint.applocker.views.DottedLineView;
import in.applock.fingerprint.applocker.views.PasswordLockLayout;
import in.applock.fingerprint.applocker.watcher.WatchPakageService;

import java.util.ArrayList;
import java.util.List;

public class FirstActivity extends AppCompatActivity {

    /**
     * Filled by askablePermission with the permissions that can still be requested through the
     * system dialog.
     */
    private final List<String> ask = new ArrayList<>();
    /**
     * Filled by askablePermission with the permissions the system dialog will no longer show, so
     * the user must enable them in app settings.
     */
    private final List<String> disabled = new ArrayList<>();
    /**
     * Starts true, so devices below API 23, where askablePermission never checks the overlay, pass
     * without it.
     */
    private boolean hasWindowPermission = true;
    private PasswordLockLayout passwordLockLayout;
    private DottedLineView mLine1, mLine2;
    private View tv1, tv2, tv3;
    private View recovery;
    private EditText etQuestion, etAnswer;
    /**
     * 0 creates the passcode, 1 confirms it and 2 collects recovery data; the label callback
     * treats any other value like 0.
     */
    private int stage = 0;

    /**
     * The step lines call this when an animation ends. It selects the labels up to the current
     * stage; for example, stage 1 selects the first two labels and clears the third.
     */
    private Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (stage == 1) {
                tv1.setSelected(true);
                tv2.setSelected(true);
                tv3.setSelected(false);
            } else if (stage == 2) {
                tv1.setSelected(true);
                tv2.setSelected(true);
                tv3.setSelected(true);
            } else {
                tv1.setSelected(true);
                tv2.setSelected(false);
                tv3.setSelected(false);
            }
            return false;
        }
    };

    /**
     * Runtime permissions and the overlay check exist only from API 23 (M); below that, every
     * check here reports nothing missing.
     */
    public static boolean shouldAskPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private static boolean shouldAskPermission(Context context, String permission) {
        if (shouldAskPermission()) {
            int permissionResult = ActivityCompat.checkSelfPermission(context, permission);
            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("NewApi")
    public static PermissionState checkPermission(Context context, String permission) {
        if (shouldAskPermission(context, permission)) {
            // The context must be an Activity for this cast. A permission that is not granted is
            // DENY when the system advises showing a rationale, ASK when the stored first-time
            // flag is still true, and DISABLE otherwise. DISABLE covers a permission refused
            // without a rationale after the first request.
            return ((Activity) context).shouldShowRequestPermissionRationale(permission) ?
                    PermissionState.DENY : (isFirstTimeAskingPermission(context) ? PermissionState.ASK : PermissionState.DISABLE);
        }
        return PermissionState.PERMITTED;
    }

    public static void firstTimeAskingPermission(Context context, boolean isFirstTime) {
        // The flag is kept in its own preferences file, so it outlives the activity;
        // handlePermission sets it to false just before the first system request.
        context.getSharedPreferences("lock_permission", MODE_PRIVATE).edit().putBoolean("ask_isFirstTime", isFirstTime).apply();
    }

    public static boolean isFirstTimeAskingPermission(Context context) {
        return context.getSharedPreferences("lock_permission", MODE_PRIVATE).getBoolean("ask_isFirstTime", true);
    }

    private void showPermissionAlert() {
        new AlertDialog.Builder(this)
                .setTitle("Requires Permission!!")
                .setMessage("This AppLock Screen App requires permissions that is only used for app functions,We do not save or store any personal data,Proceed to allow all requested Permission from Settings.")
                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            //Open the specific App Info page:
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // Opens this package's app details page, where the user can grant
                            // permissions the system dialog will no longer offer.
                            Uri uri = Uri.fromParts("package", FirstActivity.this.getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);

                        } catch (Exception e) {
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel ends setup without saving the lock mode or starting the watcher.
                        FirstActivity.this.finish();
                    }
                })
                .create().show();
    }

    private void showAlertWindow() {
        new AlertDialog.Builder(this)
                .setTitle("Need \"Draw over other Apps\" Permission")
                .setMessage("You also need to permit drawing over other apps to show AppLock Screen ,Please proceed by allow")
                .setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + FirstActivity.this.getPackageName()));
                            // Request code 112 routes the return from the overlay settings screen
                            // back to onActivityResult.
                            startActivityForResult(myIntent, 112);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FirstActivity.this.finish();
                    }
                })
                .create().show();
    }

    @SuppressLint("NewApi")
    private void askablePermission() {
        // Both lists are rebuilt on every call, so a permission granted since the last check drops
        // out.
        ask.clear();
        disabled.clear();

        if (shouldAskPermission()) {
            // Read before the loop, so handlePermission can fall back to the overlay request once
            // no runtime permission is missing.
            hasWindowPermission = Settings.canDrawOverlays(getApplicationContext());
            for (String permission : new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            }) {
                PermissionState permissionState = checkPermission(this, permission);
                // DENY goes into the requestable list too, since the system dialog can still be
                // shown for it.
                if (permissionState == PermissionState.ASK || permissionState == PermissionState.DENY) {
                    ask.add(permission);
                } else if (permissionState == PermissionState.DISABLE) {
                    disabled.add(permission);
                }
            }
        }

    }

    @Override
    @SuppressLint("NewApi")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 22 matches the code passed to requestPermissions. handlePermission checks the state
        // again instead of reading grantResults, so a partial grant moves on to the next missing
        // item.
        if (22 == requestCode) {
            if (handlePermission()) {
                onSuccess(AppSettings.LockMode.PASSWORD);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On return from the overlay settings screen, handlePermission checks the overlay again
        // whatever resultCode is.
        if (requestCode == 112) {
            if (handlePermission()) {
                onSuccess(AppSettings.LockMode.PASSWORD);
            }
        }
    }

    // Returns true when every required permission is already granted
    private boolean handlePermission() {
        askablePermission();
        boolean disabled = this.disabled.size() > 0;
        // Worked case: camera not yet asked and storage granted gives ask=[CAMERA], so the system
        // dialog shows and false is returned. After the user grants it, the result callback runs
        // this again. If the overlay is still missing, the overlay alert comes next.
        boolean showPermission = ask.size() > 0 || disabled || !hasWindowPermission;
        if (showPermission) {
            if (ask.size() > 0) {
                firstTimeAskingPermission(FirstActivity.this, false);
                ActivityCompat.requestPermissions(this, ask.toArray(new String[0]), 22);
            } else if (this.disabled.size() > 0) {
                showPermissionAlert();
            } else if (!hasWindowPermission) {
                showAlertWindow();
            }
            // False means a dialog or settings screen is now pending, and its result will call
            // this again.
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);

        mLine1 = (DottedLineView) findViewById(R.id.step_line1);
        mLine2 = (DottedLineView) findViewById(R.id.step_line2);
        tv1 = findViewById(R.id.step_window_text1);
        tv2 = findViewById(R.id.step_window_text2);
        tv3 = findViewById(R.id.step_window_text3);
        recovery = findViewById(R.id.view_recovery);

        etQuestion = (EditText) findViewById(R.id.input_question);
        etAnswer = (EditText) findViewById(R.id.input_answer);

        recovery.setVisibility(View.INVISIBLE);
        tv1.setSelected(true);
        initPasswordUi();
        passwordLockLayout.setVisibility(View.VISIBLE);

        etQuestion.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                etQuestion.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        etAnswer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                etAnswer.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

    }

    public void onSave(View v) {
        // The input is trimmed, so text made only of spaces is rejected as empty.
        String question = etQuestion.getText().toString().trim();
        if (question.isEmpty()) {
            etQuestion.setError("Questions can't be empty");
        } else {
            String answer = etAnswer.getText().toString().trim();
            if (answer.isEmpty()) {
                etAnswer.setError("Answer can't be empty");
            } else {
                // The question and answer are saved before permissions are checked, so they
                // persist even if the user leaves during the permission prompts.
                AppSettings.getInstance().saveQuestion(question);
                AppSettings.getInstance().saveUserAnswer(answer);

                if (handlePermission()) {
                    onSuccess(AppSettings.LockMode.PASSWORD);
                }
            }
        }

    }

    private void initPasswordUi() {
        passwordLockLayout = (PasswordLockLayout) findViewById(R.id.password_lock);
        passwordLockLayout.setListener(new PasswordLockLayout.IPasscodeListener() {
            @Override
            public void onPasscodeWrong(PasswordLockLayout.STAGE mode) {
            }

            @Override
            public void onPasscodeSuccess(PasswordLockLayout.STAGE mode) {
                // Success in confirm mode opens the recovery stage; success in create mode moves
                // on to confirmation.
                if (mode == PasswordLockLayout.STAGE.MODE_CONFIRM) {

                    stage = 2;
                    updateStage(stage);

                } else if (mode == PasswordLockLayout.STAGE.MODE_CREATE) {

                    stage = 1;
                    updateStage(stage);

                }
            }
        });
        // The layout starts in create mode, with init called before initCreateUi.
        passwordLockLayout.init(PasswordLockLayout.STAGE.MODE_CREATE);
        passwordLockLayout.initCreateUi();
    }

    public void onPrivacy(View v) {
        startActivity(new Intent(this, PrivacyPolicyActivity.class));
    }

    @Override
    public void onBackPressed() {
        // At stage 0, back leaves the activity; otherwise it goes back one stage, for example from
        // recovery (2) to confirmation (1).
        if (stage == 0) {
            super.onBackPressed();
        } else {
            stage--;
            updateStage(stage);
        }
    }

    private void updateStage(int stage) {
        if (stage == 0) {
            // Returning to the create step resets the layout mode and reverses the first line; the
            // second line is only deselected.
            passwordLockLayout.setNewMode(PasswordLockLayout.STAGE.MODE_CREATE);
            mLine2.setSelected(false);
            mLine1.animate(false, mCallback);
        } else if (stage == 1) {
            // Stage 1 is reached both from create and by going back from recovery, so the passcode
            // panel is shown again and the recovery panel hidden.
            passwordLockLayout.setVisibility(View.VISIBLE);
            recovery.setVisibility(View.INVISIBLE);
            passwordLockLayout.setNewMode(PasswordLockLayout.STAGE.MODE_CONFIRM);
            mLine1.animate(true, mCallback);
            mLine2.animate(false, mCallback);
        } else if (stage == 2) {
            // collectRecoverData
            passwordLockLayout.setVisibility(View.INVISIBLE);
            // The recovery panel replaces the passcode panel; INVISIBLE keeps each panel's layout
            // space, so the screen does not shift.
            recovery.setVisibility(View.VISIBLE);
            mLine2.animate(true, mCallback);
        }
    }

    private void onSuccess(AppSettings.LockMode type) {
        // The lock mode is stored before the watcher service starts and the main screen opens;
        // finishing removes setup from the back stack.
        AppSettings.getInstance().saveLockStyleType(type);

        startService(new Intent(this, WatchPakageService.class));
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Outcomes of checkPermission: ASK and DENY lead to the system request, DISABLE to the app
     * settings alert, and PERMITTED to nothing.
     */
    public enum PermissionState {
        ASK, DENY, DISABLE, PERMITTED
    }

}
