/*
 * Hosts a PreferenceFragment built from the preferences XML as the whole content of the screen.
 * Each time the screen pauses, it reads the stored values back through
 * Settings.readSharedPreferences. The up arrow closes the screen.
 */
package cz.d2s.goldlover;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Settings screen over the default SharedPreferences, one entry for each key that
 * Settings.readSharedPreferences reads. Settings are read again when it closes.
 */
public class Activity_Preferences extends AppCompatActivity {

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Nastavení");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On re-creation the fragment manager restores the existing fragment itself, so adding one
        // again would put a second copy over the content view.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause runs however the screen is left (back, up or another app), and before the next
        // activity resumes, so every exit reloads the edited values.
        Settings.readSharedPreferences(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
