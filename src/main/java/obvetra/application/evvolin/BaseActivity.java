package obvetra.application.evvolin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.iab_util.product.RemoveAdProduct;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.widget.EvvoLinWidget;

/**
 * Drawer shell of the main screens. The screen layout goes into the content frame through
 * inflateContents and brings its own Toolbar. The drawer lists every top screen; the screen that
 * is shown returns its own item from getCurrentNavItemID (-1 for none). The ad areas stay empty
 * and are hidden once ad removal is bought.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public static final String EXTRA_NEW_BABY = "extra_new_baby";

    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    private View mAdsContainer;

    protected BabyListAdapter mBabyListAdapter;

    protected abstract int getCurrentNavItemID();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_base);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationView = (NavigationView) findViewById(R.id.nav_view);

        if (getCurrentNavItemID() > 0) {
            mNavigationView.setCheckedItem(getCurrentNavItemID());
        }
        mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                if (item.getItemId() != getCurrentNavItemID()) {
                    openNavItem(item.getItemId());
                }
                return true;
            }
        });
    }

    private void openNavItem(int itemId) {
        if (itemId == R.id.nav_home) {
            gotoHomeActivity(this);
            return;
        }

        Intent intent = null;
        if (itemId == R.id.growth_diary) {
            intent = new Intent(this, Growth.class);
        } else if (itemId == R.id.nav_growth_report) {
            intent = new Intent(this, GrowthReportActivity.class);
        } else if (itemId == R.id.pattern) {
            intent = EvvoLinPatternActivity.getIntent(this);
        } else if (itemId == R.id.stat) {
            intent = EvvoLinStatMainActivity.getIntent(this);
        } else if (itemId == R.id.register_alarm) {
            intent = new Intent(this, AlarmMain.class);
        } else if (itemId == R.id.nav_month_info) {
            intent = new Intent(this, EvvoLinDaysActivity.class);
        } else if (itemId == R.id.nav_vaccine) {
            intent = new Intent(this, VaccineActivity.class);
        } else if (itemId == R.id.nav_settings) {
            intent = new Intent(this, SettingsActivity.class);
        }
        if (intent == null) {
            return;
        }
        startActivity(intent);
        // Top screens other than home are not stacked on each other.
        if (!(this instanceof EvvoLin)) {
            finish();
        }
    }

    /**
     * Puts the screen layout into the content frame of the shell.
     */
    protected void inflateContents(int layoutResId) {
        FrameLayout contentFrame = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(layoutResId, contentFrame, true);
    }

    /**
     * The view is the screen's ad area. No ad is loaded into it; it is hidden with the outer area
     * when ad removal has been bought.
     */
    protected void setAdsContainer(int viewId) {
        mAdsContainer = findViewById(viewId);
        hideAdsIfRemoved();
    }

    private void hideAdsIfRemoved() {
        if (!RemoveAdProduct.isPurchased(this)) {
            return;
        }
        if (mAdsContainer != null) {
            mAdsContainer.setVisibility(View.GONE);
        }
        View outer = findViewById(R.id.adsLayout_out);
        if (outer != null) {
            outer.setVisibility(View.GONE);
        }
    }

    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    /**
     * Brings the main screen to the front; any other screen calling this is closed.
     */
    public void gotoHomeActivity(Activity activity) {
        Intent intent = new Intent(activity, EvvoLin.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        if (!(activity instanceof EvvoLin)) {
            activity.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideAdsIfRemoved();
        Util.setFlagFromKeepScreenOn(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The widget shows the records just made here.
        Intent intent = new Intent(this, EvvoLinWidget.class);
        intent.setAction(EvvoLinWidget.RELOAD_ON_PAUSE);
        sendBroadcast(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar arrow of the screens leaves them.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
            return;
        }
        super.onBackPressed();
    }

    //////////////////////////////////
    // baby drop-down
    //////////////////////////////////

    /**
     * Builds the drop-down adapter from the current baby list.
     */
    protected void getBabyListAdapter() {
        ArrayList<BabyListItem> items = BabyListManager.getInstance().getBabyListItems();
        mBabyListAdapter = new BabyListAdapter(this,
                items == null ? new ArrayList<BabyListItem>() : new ArrayList<BabyListItem>(items));
    }

    /**
     * Opens the drop-down inside the container, or closes it when it is open. A row selects that
     * baby; the last two rows refresh the list and add a baby.
     */
    protected void toggleBabyChangeList(final LinearLayout container) {
        View opened = container.findViewById(R.id.babyChangeListLayout);
        if (opened != null) {
            container.removeView(opened);
            container.setVisibility(View.GONE);
            return;
        }

        View view = getLayoutInflater().inflate(R.layout.baby_change_list, container, false);
        container.addView(view);
        ListView babyListView = (ListView) view.findViewById(R.id.baby_change_list);
        getBabyListAdapter();
        babyListView.setAdapter(mBabyListAdapter);
        babyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                View listLayout = container.findViewById(R.id.babyChangeListLayout);
                if (listLayout != null) {
                    container.removeView(listLayout);
                }
                container.setVisibility(View.GONE);

                int viewType = mBabyListAdapter.getItemViewType(position);
                if (viewType == BabyListAdapter.TYPE_REFRESH) {
                    refreshBaby();
                } else if (viewType == BabyListAdapter.TYPE_ADD_BABY) {
                    if (mBabyListAdapter.isEnableAddBaby()) {
                        addBaby();
                    }
                } else {
                    onBabySelected(mBabyListAdapter.getItemAt(position));
                }
            }
        });
        container.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the baby the current one. Subclasses reload their contents after calling this.
     */
    protected void onBabySelected(BabyListItem babyItem) {
        BabyListManager.getInstance().setCurrentBabyId(babyItem.getBabyId());
    }

    /**
     * Downloads the baby list again, then selects the (possibly changed) current baby.
     */
    protected void refreshBaby() {
        new BackendApi.BabyListTask(this, new BackendApi.BabyListTask.OnTaskCompleted() {
            @Override
            public void onBabySyncCompleted(BackendResult result) {
                BabyListItem current = BabyListManager.getInstance().getCurrentBabyListItem();
                if (current != null) {
                    onBabySelected(current);
                }
            }
        }).execute();
    }

    /**
     * Opens the baby profile screen for a new baby.
     */
    protected void addBaby() {
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra(ProfileActivity.EXTRA_FRAGMENT_ID, ProfileActivity.FRAGMENT_BABY_PROFILE);
        intent.putExtra(EXTRA_NEW_BABY, true);
        startActivity(intent);
    }

    /**
     * Rows: the babies, then "refresh" (view type 1), then "add baby" (view type 2).
     */
    protected static class BabyListAdapter extends BaseAdapter {
        static final int TYPE_BABY = 0;
        static final int TYPE_REFRESH = 1;
        static final int TYPE_ADD_BABY = 2;

        private final Context mContext;
        private final ArrayList<BabyListItem> mItems;

        BabyListAdapter(Context context, ArrayList<BabyListItem> items) {
            mContext = context;
            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.size() + 2;
        }

        @Override
        public Object getItem(int position) {
            return position < mItems.size() ? mItems.get(position) : null;
        }

        public BabyListItem getItemAt(int position) {
            return (BabyListItem) getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            if (position < mItems.size()) {
                return TYPE_BABY;
            }
            return position == mItems.size() ? TYPE_REFRESH : TYPE_ADD_BABY;
        }

        public boolean isEnableAddBaby() {
            return !BabyListManager.getInstance().isMaxBabies();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) convertView;
            if (view == null) {
                view = (TextView) LayoutInflater.from(mContext)
                        .inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            int viewType = getItemViewType(position);
            if (viewType == TYPE_REFRESH) {
                view.setText(R.string.shell_refresh_baby_list);
            } else if (viewType == TYPE_ADD_BABY) {
                view.setText(R.string.shell_add_baby);
                view.setEnabled(isEnableAddBaby());
            } else {
                view.setText(getItemAt(position).getBabyName());
            }
            return view;
        }
    }
}
