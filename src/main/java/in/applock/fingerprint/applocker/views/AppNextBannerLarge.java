/*
 * Builds, entirely in code, a large native-ad card: a wide image on top, then a row with the app
 * icon, title, rating, download count and a call-to-action button, all wrapped in the Appnext
 * NativeAdView. Every constructor runs init, which creates the view tree and stores the widgets in
 * fields that are filled later. loadNextAd requests an ad, and the listener's onAdLoaded makes the
 * card visible and calls onAdLoadedDone to fill those widgets and register the clickable views.
 * The card stays GONE until an ad loads, except in the layout editor, where sample content is
 * shown. destroy releases the ad.
 */
package in.applock.fingerprint.applocker.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appnext.core.AppnextError;
import com.appnext.nativeads.NativeAd;
import com.appnext.nativeads.NativeAdListener;
import com.appnext.nativeads.NativeAdRequest;
import com.appnext.nativeads.NativeAdView;
import com.squareup.picasso.Picasso;

import in.applock.fingerprint.applocker.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;

public class AppNextBannerLarge extends FrameLayout {
	/**
	 * Base64-encoded image that getIcon decodes on each ad load and places to the right of the
	 * rating text.
	 */
	private final static String IMAGE = "iVBORw0KGgoAAAANSUhEUgAAABUAAAASCAYAAAC0EpUuAAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAAAJcEhZcwAADsQAAA7EAZUrDhsAAAAZdEVYdFNvZnR3YXJlAEFkb2JlIEltYWdlUmVhZHlxyWU8AAADKGlUWHRYTUw6Y29tLmFkb2JlLnhtcAAAAAAAPD94cGFja2V0IGJlZ2luPSLvu78iIGlkPSJXNU0wTXBDZWhpSHpyZVN6TlRjemtjOWQiPz4gPHg6eG1wbWV0YSB4bWxuczp4PSJhZG9iZTpuczptZXRhLyIgeDp4bXB0az0iQWRvYmUgWE1QIENvcmUgNS42LWMwNjcgNzkuMTU3NzQ3LCAyMDE1LzAzLzMwLTIzOjQwOjQyICAgICAgICAiPiA8cmRmOlJERiB4bWxuczpyZGY9Imh0dHA6Ly93d3cudzMub3JnLzE5OTkvMDIvMjItcmRmLXN5bnRheC1ucyMiPiA8cmRmOkRlc2NyaXB0aW9uIHJkZjphYm91dD0iIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RSZWY9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZVJlZiMiIHhtbG5zOnhtcD0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wLyIgeG1wTU06RG9jdW1lbnRJRD0ieG1wLmRpZDoyQjc1Q0JFNzA4QUQxMUU2QkNCOEM4NUE1RjY1OEZFQyIgeG1wTU06SW5zdGFuY2VJRD0ieG1wLmlpZDoyQjc1Q0JFNjA4QUQxMUU2QkNCOEM4NUE1RjY1OEZFQyIgeG1wOkNyZWF0b3JUb29sPSJBZG9iZSBQaG90b3Nob3AgQ0MgMjAxNSAoTWFjaW50b3NoKSI+IDx4bXBNTTpEZXJpdmVkRnJvbSBzdFJlZjppbnN0YW5jZUlEPSJ4bXAuaWlkOjgwQ0NBMDQ1MDNENDExRTZBREY3Rjg3MjUwQzEyMENEIiBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOjgwQ0NBMDQ2MDNENDExRTZBREY3Rjg3MjUwQzEyMENEIi8+IDwvcmRmOkRlc2NyaXB0aW9uPiA8L3JkZjpSREY+IDwveDp4bXBtZXRhPiA8P3hwYWNrZXQgZW5kPSJyIj8+9ePESAAAAiVJREFUOE+NlLmKAkEQhssDb/AGQV1cEBMjH0CMDA0UIx/O0EQEExERwWhRZDNBRA08EhPv+5r1L2cE7/2h6e7qmq+ru6qHhH+o2+0KyWRSmM1mouW95PQP1Wo1bo1GQ7S817+gzWaTtFot/f7+0mazEa2v9RGaTqdpPp+TwWCgXq/H4E96C2232xylXC4nhUJBMpmMqtUqLRYL0eO5XkL7/T4DcFylUsk29OPxmMrlMg2HQx4vl0s6Ho+8Lkn28/MjbLdbXphMJjSdTglzwDA+J5MjRZSn04kb4GazmXudTsdjNKzBX1YoFIRiscgTtVp92ekMQJOOLQk+kATHXGoIAvceCoVIdjYIlUqFcrkc7XY73hlAOKJ/JWkd/bl+yeVyUSQSIa/Xe4HCqV6vUzab5SRoNBqO8pMQLSoDoHg8Tna7ne1XKITizufzNBqN+L7egZEDnMzpdDLQ4XCIK3dQCLWYyWSu4GdXgAgB9Xg8FI1GyWKxiCsXPYSiUqn49WCvu/0eZDKZ2P9eD1DUHpqUfYAR2eFwuG4kJQi1irK71wMUTqvVij8EDDW73+95vl6v+R4lMJL67HXdQPExygNRYQyIXq+nYDBIiUSCAoEAHxd2KVEI4F6X9ycKT24wGDDQarWSz+dj0NfXFyft+/ubWq0W/1Q6nQ6/QPj7/f6bu73JPhxSqRTZbDYKh8PkdrvFlVshStR1qVQio9FIsViMn+lFRH/RuK4y5Ng0xQAAAABJRU5ErkJggg==";

	/**
	 * Null until loadNextAd runs with an Activity context; onAdLoadedDone registers views on it
	 * and destroy releases it.
	 */
	private NativeAd nativeAd;
	private ImageView mIcon;
	private TextView mTitle;
	private Button mButton;
	private TextView mRating;
	private TextView mDownloads;
	private NativeAdView nativeAdView;
	/**
	 * Views passed to registerClickableViews: the button and the whole inner card frame.
	 */
	private ArrayList<View> viewArrayList;
	private ImageView logo;

	@SuppressLint("NewApi")
	public AppNextBannerLarge(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public AppNextBannerLarge(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AppNextBannerLarge(Context context) {
		super(context);
		init();
	}

	/**
	 * Does nothing unless the context is an Activity, so in that case the card stays GONE. Each
	 * call creates a new NativeAd and replaces the field. The request uses static-only caching,
	 * all creative types, and short, low-quality video.
	 */
	public void loadNextAd(String placementId) {
		if (getContext() instanceof Activity) {
			Activity activity = (Activity) getContext();
			nativeAd = new NativeAd(activity, placementId);
			nativeAd.setPrivacyPolicyColor(0);
			nativeAd.setPrivacyPolicyPosition(0);
			nativeAd.setAdListener(new NativeAdListener() {
				@Override
				public void onAdLoaded(NativeAd nativeAd) {
					super.onAdLoaded(nativeAd);
					setVisibility(View.VISIBLE);
					onAdLoadedDone(nativeAd);
				}

				@Override
				public void onAdClicked(NativeAd nativeAd) {
					super.onAdClicked(nativeAd);
				}

				@Override
				public void onError(NativeAd nativeAd, AppnextError appnextError) {
					super.onError(nativeAd, appnextError);
				}

				@Override
				public void adImpression(NativeAd nativeAd) {
					super.adImpression(nativeAd);
				}
			});
			nativeAd.loadAd(new NativeAdRequest().setCachingPolicy(NativeAdRequest.CachingPolicy.STATIC_ONLY).setCreativeType(NativeAdRequest.CreativeType.ALL).setVideoLength(NativeAdRequest.VideoLength.SHORT).setVideoQuality(NativeAdRequest.VideoQuality.LOW));
		}
	}

	/**
	 * Text fields are set directly from the ad. The button text is replaced only when the
	 * call-to-action text is non-empty. The icon and wide image are then loaded asynchronously by
	 * Picasso into mIcon and logo.
	 */
	public void onAdLoadedDone(NativeAd mAppnextAd) {
		setVisibility(View.VISIBLE);
		mTitle.setText(mAppnextAd.getAdTitle());
		String btnText = mAppnextAd.getCTAText();
		if (btnText != null && !btnText.isEmpty()) {
			mButton.setText(btnText);
		}
		mRating.setText(mAppnextAd.getStoreRating());
		setDownloads(mAppnextAd);
		Drawable dr = new BitmapDrawable(getResources(), getIcon(getContext(), IMAGE));
		mRating.setCompoundDrawablesWithIntrinsicBounds(null, null, dr, null);
		// Routes clicks on the registered views to this ad, then binds the ad to the wrapping
		// NativeAdView created in init.
		nativeAd.registerClickableViews(viewArrayList);
		nativeAd.setNativeAdView(nativeAdView);
		Picasso.with(getContext()).load(mAppnextAd.getIconURL()).into(mIcon);
		Picasso.with(getContext()).load(mAppnextAd.getWideImageURL()).into(logo);
	}

	/**
	 * GONE rather than INVISIBLE, so the text column widens into the freed space.
	 */
	public void setButtonEnabled(boolean enabled) {
		mButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	/**
	 * Parses with the default locale, so grouping separators such as "2,500,000" are accepted.
	 * Integer division truncates: 2500000 gives "2M downloads", 1500 gives "1K downloads". Exactly
	 * 1000 gives "1000 downloads" because the comparisons are strict. Unparseable text is shown as
	 * is, with the suffix added.
	 */
	private void setDownloads(NativeAd ad) {
		try {
			int num = NumberFormat.getInstance().parse(ad.getStoreDownloads()).intValue();
			if (num > 1000000) {
				mDownloads.setText(num / 1000000 + "M downloads");
			} else if (num > 1000) {
				mDownloads.setText((num / 1000) + "K downloads");
			} else {
				mDownloads.setText(num + " downloads");
			}
		} catch (ParseException e) {
			mDownloads.setText(ad.getStoreDownloads() + " downloads");
		}
	}

	/**
	 * Tree: this → nativeAdView → frameLayout → linParentRoot (vertical: logo, then the row
	 * linParent). The row holds the icon, the text column lin and the button. A label sits over
	 * frameLayout's top-right corner.
	 */
	private void init() {
		setBackgroundColor(0xFFF6F6F6);
		nativeAdView = new NativeAdView(getContext());
		addView(nativeAdView);
		FrameLayout frameLayout = new FrameLayout(getContext());
		nativeAdView.addView(frameLayout);
		// Card width comes from the drawer_width dimension, so the card matches that width.
		final int width =getContext().getResources().getDimensionPixelSize(R.dimen.drawer_width);
		final int height = 	ViewGroup.LayoutParams.WRAP_CONTENT;
		// Sizes at 320 dpi: row height 50dp is 100px, icon 42dp is 84px, margin 6dp is 12px.
		final int heightBanner =	convertDpToPixel(50, getContext());
		final int iconSize =convertDpToPixel(42, getContext());
		final int margin = convertDpToPixel(6, getContext());
		LinearLayout linParentRoot = new LinearLayout(getContext());
		linParentRoot.setOrientation(LinearLayout.VERTICAL);
		frameLayout.addView(linParentRoot, new FrameLayout.LayoutParams(width, height));
		logo = new ImageView(getContext());
		linParentRoot.addView(logo, new LinearLayout.LayoutParams(width, 0, 1));
		logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
		logo.setAdjustViewBounds(true);
		LinearLayout linParent = new LinearLayout(getContext());
		linParentRoot.addView(linParent, new LinearLayout.LayoutParams(width, heightBanner));
		linParent.setPadding(margin, margin, margin, margin);
				mIcon = new ImageView(getContext());
				LinearLayout.LayoutParams iconParam = new LinearLayout.LayoutParams(iconSize, iconSize);
				iconParam.gravity = Gravity.CENTER;
				iconParam.leftMargin = margin;
				iconParam.rightMargin = margin;
				linParent.addView(mIcon, iconParam);

				TextView tvProtemoted = new TextView(getContext());
				// FrameLayout params with RIGHT gravity place the label at the top-right. Because
				// it is added after linParentRoot, it draws over the wide image.
				FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				p.gravity = Gravity.RIGHT;
				p.leftMargin = margin;
				p.rightMargin = margin;
				tvProtemoted.setText("Promoted");
				tvProtemoted.setTextColor(0xFFF2F2F2);
				// The grey shadow, offset one pixel left and down, outlines the near-white text.
				tvProtemoted.setShadowLayer(1,-1,1,0xFF888888);
				frameLayout.addView(tvProtemoted, p);
		LinearLayout lin = new LinearLayout(getContext());
		// Zero width with weight 1 lets the text column take whatever width the icon and button
		// leave.
		LinearLayout.LayoutParams linParam = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		lin.setOrientation(LinearLayout.VERTICAL);
		linParam.gravity = Gravity.CENTER_VERTICAL;
		linParam.leftMargin = margin;
		linParam.rightMargin = margin;

		linParent.addView(lin, linParam);
		lin.setGravity(Gravity.CENTER_VERTICAL);
		mButton = new Button(getContext());
		// Button height is the icon size minus one margin: 36dp, which is 72px at 320 dpi.
		LinearLayout.LayoutParams btnParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, iconSize - margin);
		btnParam.gravity = Gravity.CENTER_VERTICAL;
		mButton.setTextColor(Color.WHITE);
		mButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		mButton.setBackgroundColor(0xFF66A031);
		mButton.setClickable(false);
		mButton.setPadding(margin / 2, margin / 2, margin / 2, margin / 2);
		linParent.addView(mButton, btnParam);
				mTitle = new TextView(getContext());

				LinearLayout.LayoutParams titleParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				mTitle.setTextColor(0xFF000000);
				mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
				// Single line with an end ellipsis keeps long titles from wrapping inside the
				// fixed-height row.
				mTitle.setMaxLines(1);
				mTitle.setEllipsize(TextUtils.TruncateAt.END);
				lin.addView(mTitle, titleParam);

				LinearLayout bottomLin = new LinearLayout(getContext());
				bottomLin.setOrientation(LinearLayout.HORIZONTAL);
				lin.addView(bottomLin, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				mRating = new TextView(getContext());
				LinearLayout.LayoutParams ratingParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				ratingParam.gravity = Gravity.CENTER_VERTICAL;
				ratingParam.rightMargin = margin;
		mRating.setTextColor(0xFF818285);
				mRating.setMaxLines(1);
		mRating.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				bottomLin.addView(mRating, ratingParam);

				mDownloads = new TextView(getContext());
				LinearLayout.LayoutParams downloadsParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				downloadsParam.gravity = Gravity.CENTER_VERTICAL;
				downloadsParam.leftMargin = margin;
				mDownloads.setTextColor(0xFF818285);
				mDownloads.setMaxLines(1);
				mDownloads.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				bottomLin.addView(mDownloads, downloadsParam);
				viewArrayList = new ArrayList<>();
		viewArrayList.add(mButton);
		viewArrayList.add(frameLayout);

		// At runtime the card is hidden until onAdLoaded; the layout editor instead gets
		// placeholder text and the launcher icon.
		if (!isInEditMode()) {
			setVisibility(View.GONE);
		} else {
			mTitle.setText("Ad Title will appear here");
			mButton.setText("Install");
			mRating.setText("4.3");
			mIcon.setImageResource(R.drawable.ic_launcher);
			mDownloads.setText("5k Downloads");
			logo.setImageResource(R.drawable.ic_launcher);
		}
	}

	// Decodes a base64 image and scales it relative to a 320 dpi screen
	static Bitmap getIcon(Context c, String encodedImage) {

		// Scales by densityDpi / 320. For example, a 20px-wide image at 480 dpi becomes 30px. The
		// result is square, using the scaled width for both sides. If the scaled width truncates
		// to 0, the unscaled bitmap is returned.
		byte[] b = Base64.decode(encodedImage, Base64.DEFAULT);
		Bitmap btm = BitmapFactory.decodeByteArray(b, 0, b.length);
		float f = c.getResources().getDisplayMetrics().densityDpi / 320.0F;
		int dstWidth = (int) (btm.getWidth() * f);
		if (dstWidth > 0) {
			btm = Bitmap.createScaledBitmap(btm, dstWidth, dstWidth, true);
		}
		return btm;
	}


	/**
	 * Uses densityDpi / 160 and truncates toward zero: 6dp at 240 dpi gives 9px, and 42dp at 213
	 * dpi gives 55.9, which becomes 55px.
	 */
	public static int convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}

	/**
	 * Does nothing when loadNextAd never created an ad.
	 */
	public void destroy() {
		if(nativeAd != null)
		{
			nativeAd.destroy();
		}
	}

}
