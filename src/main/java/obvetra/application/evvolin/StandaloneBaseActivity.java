package obvetra.application.evvolin;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of screens that stand on their own: no drawer and no ad area. The subclass sets its own
 * content view and Toolbar (the app theme has no action bar).
 */
public class StandaloneBaseActivity extends AppCompatActivity {
}
