package obvetra.application.evvolin;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Base of screens with a toolbar only (no drawer). The subclass layout must contain R.id.toolbar,
 * which becomes the support action bar with an up arrow before the subclass onCreate goes on.
 */
public abstract class BaseActivityWithToolbar extends AppCompatActivity {

    private Toolbar mToolbar;

    protected abstract int getLayoutResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }
}
