package in.applock.fingerprint.applocker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import in.applock.fingerprint.applocker.utils.ThemeTools;

/**
 * Opened from the app list's header row: one row shows the theme grid, the other opens the
 * keyboard colour screen.
 */
public class ThemesActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_themes);
        findViewById(R.id.row_theme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThemeTools.showThemeDialog(ThemesActivity.this);
            }
        });
        findViewById(R.id.row_kbcolor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ThemesActivity.this, KeyboardColorActivity.class));
            }
        });
    }
}
