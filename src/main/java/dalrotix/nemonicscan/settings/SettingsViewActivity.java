/*
 * Shows the settings layout with an up arrow. Tapping the Dropbox entry starts LoginActivity, and
 * the up arrow closes this screen, returning to the previous one.
 */
package dalrotix.nemonicscan.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import base.BaseActivity;
import dalrotix.nemonicscan.R;
import dalrotix.nemonicscan.dropbox.LoginActivity;

/**
 * Settings: the Dropbox account entry opens the Dropbox sign-in.
 */
public class SettingsViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.tv_settings_dropbox).setOnClickListener(
                v -> startActivity(new Intent(this, LoginActivity.class)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow arrives as android.R.id.home; finishing here goes back to the previous
        // screen instead of starting a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
