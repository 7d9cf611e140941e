package obvetra.application.evvolin;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Base of screens with a toolbar only (no drawer). The subclass layout must contain R.id.toolbar,
 * which becomes the support action bar with an up arrow before the subclass onCreate goes on. The
 * up arrow closes the screen unless the subclass gives the toolbar its own navigation listener.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }
}
