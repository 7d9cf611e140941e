/*
 * Shows the widget settings screen: onCreate loads the shared settings layout, installs the
 * toolbar with the widget title and an up arrow that simply finishes the activity, then adds
 * SettingsWidgetFragment into the settings container.
 */
package obvetra.application.evvolin;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Hosts SettingsWidgetFragment under a toolbar. Opened from the settings list and from the gear
 * of a home-screen widget.
 */
public class SettingsWidgetActivity extends AppCompatActivity {
    private static final String TAG = "SettingsWidgetActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.settings_widget_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Only on a fresh start: after a recreation the fragment manager restores the fragment it
        // already holds, and replacing it again would discard that restored state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, SettingsWidgetFragment.newInstance(null))
                    .commit();
        }
    }
}
