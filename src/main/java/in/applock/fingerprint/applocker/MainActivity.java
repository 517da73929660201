/*
 * Hosts two swipeable pages, the app list at position 0 and the settings at position 1, above a
 * large ad banner that starts loading in onCreate and is destroyed in onDestroy. The back key
 * reads the "rated" flag from the private "recent" preferences to choose between a rating dialog
 * and an exit dialog. startRateApp and startShareApp are public entry points that open the rating
 * dialog directly or a share chooser.
 */
package in.applock.fingerprint.applocker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import in.applock.fingerprint.applocker.views.AppNextBannerLarge;

/**
 * The main screen: the app list and the settings, one page each.
 */
public class MainActivity extends ParentActivity {

    /**
     * Found and loaded in onCreate and released in onDestroy, so the layout must contain
     * ad_banner_large.
     */
    private AppNextBannerLarge mBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Any position other than 0 gives the settings page; with a count of 2 that is
                // only position 1.
                return position == 0 ? AppLockFragment.getInstance() : SettingsFragment.getInstance();
            }

            @Override
            public int getCount() {
                // Must agree with the two cases handled in getItem and getPageTitle.
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.tab_apps : R.string.tab_settings);
            }
        });

        mBanner = (AppNextBannerLarge) findViewById(R.id.ad_banner_large);
        mBanner.loadNextAd(PLACEMENT_ID);
    }

    @Override
    protected void onDestroy() {
        mBanner.destroy();
        super.onDestroy();
    }

    /**
     * Until the user has rated, back asks for a rating; after that it asks before exiting.
     */
    @Override
    public void onBackPressed() {
        // The default is false, so until "rated" is stored as true every back press shows the
        // rating dialog instead of the exit dialog.
        if (getSharedPreferences("recent", MODE_PRIVATE).getBoolean("rated", false)) {
            new ExitDialog(this).show();
        } else {
            new RateDialog(this).show();
        }
    }

    public void startRateApp() {
        new RateDialog(this, true).show();
    }

    public void startShareApp() {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + getPackageName());
        startActivity(Intent.createChooser(intent, getString(R.string.settings_share_title)));
    }
}
