/*
 * Runs the Dropbox OAuth2 sign-in and keeps the resulting access token in default shared
 * preferences under access-token. onCreate starts the authentication flow; onResume, which also
 * runs when the user comes back from it, reads the token and finishes the activity once one is
 * present.
 */
package dalrotix.nemonicscan.dropbox;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import dalrotix.nemonicscan.R;

import base.BaseActivity;
import com.dropbox.core.android.Auth;

public class LoginActivity extends BaseActivity {

    public void saveAccessToken() {
        // Save to SharedPreferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        String accessToken = Auth.getOAuth2Token();
        if (accessToken != null) {
            editor.putString("access-token", accessToken);
            editor.commit();
            finish();
        }
        else {
            // Storing null clears any earlier token under this key, and the activity stays open
            // for the next resume.
            editor.putString("access-token", null);
            editor.commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Auth.startOAuth2Authentication(getApplicationContext(), getString(R.string.DROPBOX_APP_KEY));
    }

    @Override
    protected void onResume() {
        super.onResume();
        saveAccessToken();
    }
}
