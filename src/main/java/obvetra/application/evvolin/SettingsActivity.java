package obvetra.application.evvolin;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import java.util.ArrayList;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.model.BabyListItem;

/**
 * Hosts SettingsFragment under a toolbar. The screen named by the intent extra
 * "PREFERENCE_SCREEN_KEY" opens directly (the fragment reads that extra itself); nested preference
 * screens open as a new SettingsFragment on the back stack.
 */
public class SettingsActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
    private static final String TAG = "SettingsActivity";
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // After a recreation the fragment manager restores the fragments itself.
        if (savedInstanceState == null) {
            String screenKey = getIntent().getStringExtra("PREFERENCE_SCREEN_KEY");
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, SettingsFragment.newInstance(screenKey))
                    .commit();
        }
    }

    /**
     * Called by SettingsFragment whenever its view is created, so going back restores the title of
     * the screen below.
     */
    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_container, SettingsFragment.newInstance(pref.getKey()))
                .addToBackStack(pref.getKey())
                .commit();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The feed-status settings (interval, notification switches, night quiet hours) decide the
        // hunger alarms, so they are built again for every baby when the screen is left.
        ArrayList<BabyListItem> babies = BabyListManager.getInstance().getBabyListItems();
        if (babies != null) {
            for (BabyListItem baby : babies) {
                AlarmHungry.setHungryAlarms(getApplicationContext(), baby.getBabyId());
            }
        }
    }
}
