/*
 * Screen that lets the user drag items of a DailyItemButtons list into a new order and tap each
 * item's icon to toggle whether it is shown, for one of two lists picked by the intent's "type"
 * extra: activity icons or stat tabs. onCreate reads the type and the status bar height and then
 * sets up the toolbar, and every onResume rebuilds the list from the stored order for that type.
 * Drops move items inside the DragListAdapter, and icon taps flip isShown on the adapter's own
 * items. Save writes the adapter's current order for the active type and finishes with RESULT_OK,
 * while Reset only replaces the in-memory list with the defaults.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleFloatViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obvetra.application.evvolin.model.DailyItemButtons;

public class DailyItemReorderActivity extends StandaloneBaseActivity {

    private static final String TAG = DailyItemReorderActivity.class.getName();
    private static final String EXTRA_TYPE = "type";
    private static final String INTENT_TYPE_ACTIVITY = "activity_icon_order";
    private static final String INTENT_TYPE_STAT = "stat_icon_order";

    private DragSortListView mListView;
    private DragSortController mController;
    private DragListAdapter mAdapter;

    /**
     * Holds one of the two INTENT_TYPE values. When the extra is missing it is null, and
     * isStatTabType() then treats the screen as the activity-icon list.
     */
    private String mType;
    /**
     * Stays 0 below Lollipop, so the toolbar adjustments in setupToolbar do nothing there.
     */
    private int mStatusBarHeight;

    /**
     * Callers launch the screen through these two factories so the extra always carries one of the
     * two recognised type strings.
     */
    public static Intent getIntentForActivityIconOrder(Activity context) {
        Intent intent = new Intent(context, DailyItemReorderActivity.class);
        intent.putExtra(EXTRA_TYPE, INTENT_TYPE_ACTIVITY);
        return intent;
    }

    public static Intent getIntentForStatTabOrder(Activity context) {
        Intent intent = new Intent(context, DailyItemReorderActivity.class);
        intent.putExtra(EXTRA_TYPE, INTENT_TYPE_STAT);
        return intent;
    }

    /**
     * Converts the adapter's rows, in their displayed order, into new DailyItemModel objects
     * holding only buttonId and isShown. This is the form passed to the save methods.
     */
    private ArrayList<DailyItemButtons.DailyItemModel> getCurrentOrders() {
        List<DailyItemButtons.DailyItemButton> itemList = mAdapter.getItemList();
        ArrayList<DailyItemButtons.DailyItemModel> result = new ArrayList<>();
        for (DailyItemButtons.DailyItemModel daily : itemList) {
            result.add(new DailyItemButtons.DailyItemModel(daily.buttonId, daily.isShown));
        }
        return result;
    }

    private boolean isStatTabType() {
        return INTENT_TYPE_STAT.equals(mType);
    }

    /**
     * Builds a new DailyItemButton from each default entry instead of handing the array's own
     * objects to the adapter, because icon taps change isShown on whatever objects the adapter
     * holds. Nothing is persisted until Save is chosen.
     */
    private void resetDefaultList() {
        DailyItemButtons.DailyItemButton[] array = isStatTabType()
                ? DailyItemButtons.getDefaultOrderedStatButtons()
                : DailyItemButtons.getDefaultOrderedButtons();
        ArrayList<DailyItemButtons.DailyItemButton> list = new ArrayList<>();
        for (DailyItemButtons.DailyItemButton button : array) {
            list.add(new DailyItemButtons.DailyItemButton(button));
        }
        mAdapter.setItemList(list);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The controller is installed as both the float view manager and the touch listener, so a
     * press on the item_gripper handle starts a drag at once.
     */
    private void setupListView(ArrayList<DailyItemButtons.DailyItemButton> defaultList) {
        mListView = (DragSortListView) findViewById(R.id.listView);
        mController = buildController(mListView);

        mListView.setFloatViewManager(mController);
        mListView.setOnTouchListener(mController);
        mListView.setDragEnabled(true);

        // mAdapter is assigned only after this listener is registered, but drop() runs only on a
        // user drop, by which time the adapter exists.
        mListView.setDropListener(
                new DragSortListView.DropListener() {
                    @Override
                    public void drop(int from, int to) {
                        // The item is removed and then reinserted at the target index. For
                        // example, with [A,B,C,D] and a drop from 0 to 2, removing A leaves
                        // [B,C,D], and inserting at 2 gives [B,C,A,D].
                        if (from != to) {
                            DailyItemButtons.DailyItemButton item = mAdapter.getItem(from);
                            mAdapter.remove(item);
                            mAdapter.insert(item, to);
                        }
                    }
                });


        mAdapter = new DragListAdapter(this, R.layout.daily_item_list, defaultList);
        mListView.setAdapter(mAdapter);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (isStatTabType()) {
            getSupportActionBar().setTitle(getString(R.string.stat_tab_setting));
        } else {
            getSupportActionBar().setTitle(getString(R.string.reorder_buttons));
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // onCreate lays the window out under the status bar on Lollipop and later. Growing the
        // toolbar by the status bar height and pushing its content down by the same amount keeps
        // the title and icons below the bar.
        adjustStatusBarHeightToViewHeight(toolbar);
        adjustStatusBarHeightToViewPaddingTop(toolbar);
    }

    /**
     * This only edits the existing LayoutParams object. It relies on running during onCreate,
     * before the first layout pass, and on the toolbar having a fixed pixel height, since adding
     * to MATCH_PARENT (-1) or WRAP_CONTENT (-2) would not give a real size.
     */
    void adjustStatusBarHeightToViewHeight(View v) {
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        layoutParams.height = layoutParams.height + mStatusBarHeight;
    }

    void adjustStatusBarHeightToViewPaddingTop(View v) {
        v.setPadding(v.getPaddingLeft(), v.getPaddingTop() + mStatusBarHeight,
                v.getPaddingRight(), v.getPaddingBottom());
    }

    /**
     * Removal is turned off and sorting is on, so rows can only be moved. ON_DOWN starts the drag
     * as soon as the handle is touched. The float view manager set here is replaced by the
     * controller in setupListView.
     */
    public DragSortController buildController(DragSortListView dslv) {
        SimpleFloatViewManager simpleFloatViewManager = new SimpleFloatViewManager(dslv);
        simpleFloatViewManager.setBackgroundColor(android.R.color.transparent);
        dslv.setFloatViewManager(simpleFloatViewManager);

        DragSortController controller = new DragSortController(dslv);
        controller.setDragHandleId(R.id.item_gripper);
        controller.setRemoveEnabled(false);
        controller.setSortEnabled(true);
        controller.setDragInitMode(DragSortController.ON_DOWN);
        controller.setRemoveMode(DragSortController.CLICK_REMOVE);
        return controller;
    }

    /**
     * Time of the last back press that showed the exit hint, in milliseconds. The initial 0 makes
     * the first press always show the hint.
     */
    private long backKeyPressedTime = 0;

    @Override
    public void onBackPressed() {
        // A press more than 2000 ms after the recorded one just records the new time and shows the
        // hint. For example, a press at t=10000 records 10000; a second press at 11500 is within
        // 12000 and closes the screen, while one at 12500 would only show the hint again.
        if (System.currentTimeMillis() > backKeyPressedTime + 2000) {//2초내 back버튼 클릭시 종료
            backKeyPressedTime = System.currentTimeMillis();
            Util.showToast(this, getString(R.string.press_back_key_once_more_to_finish_editing));
            return;
        }

        if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
            super.onBackPressed();
            Util.cancelToast(this);
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout flags must be set before the content view exists so the layout is drawn under
        // the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Make sure the new activity layout on top of status bar.
            Window window = getWindow();
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);

        mType = getIntent().getStringExtra(EXTRA_TYPE);
        // mStatusBarHeight has to be known before setupToolbar runs, because the toolbar
        // adjustments read it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mStatusBarHeight = Util.getStatusBarHeight(getResources());
        } else {
            mStatusBarHeight = 0;
        }

        setContentView(R.layout.activity_daily_item_reorder);
        setupToolbar();

        Util.sendGAScreenName(getApplication(), getClass().getSimpleName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.daily_item_reorder_menu, menu);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Each type is written with its own save method, so the stat tab order and the
            // activity icon order stay apart. RESULT_OK lets the caller know a new order was
            // stored.
            case R.id.ID_SAVE: {
                if (isStatTabType()) {
                    DailyItemButtons.saveStatOrder(getApplicationContext(), getCurrentOrders());
                } else {
                    DailyItemButtons.saveOrder(getApplicationContext(), getCurrentOrders());
                }
                setResult(Activity.RESULT_OK);
                finish();
                return true;
            }
            case R.id.ID_RESET: {
                showResetDialog();
                return true;
            }
            default:
                String msg = "Unknown ID:" + item.getItemId();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new adapter is built from the stored order each time the activity resumes, which
        // replaces whatever list the previous adapter held.
        setupListView(isStatTabType()
                ? DailyItemButtons.getOrderedButtonsForStatSetting(getApplicationContext())
                : DailyItemButtons.getOrderedButtonsForSetting(getApplicationContext()));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Cancel only closes the dialog. OK closes it and restores the default order in the list,
     * which still needs Save to be stored.
     */
    public void showResetDialog() {
        final Dialog dialog = new Dialog(this, R.style.customDialogThemeWithBackgroundTransparent);
        dialog.setContentView(R.layout.dialog_twobutton_buttonstyle);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        TextView tvMsg = (TextView) dialog.findViewById(R.id.dialog_msg);
        tvTitle.setText(getString(R.string.reset_order_title));
        tvMsg.setText(getString(R.string.reset_order_message));

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        };

        dialog.findViewById(R.id.btCancel_button).setOnClickListener(listener);
        ((Button) dialog.findViewById(R.id.btOk_button)).setText(R.string.reset);
        dialog.findViewById(R.id.btOk_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resetDefaultList();
            }
        });
        dialog.show();
    }

    /**
     * Backs the list with DailyItemButton objects. Visibility toggles change those objects
     * directly and only redraw, so the adapter's own items are the working state that
     * getCurrentOrders later reads.
     */
    public class DragListAdapter extends ArrayAdapter<DailyItemButtons.DailyItemButton> {

        private int mLayoutId;
        private int mGrabHandleId;
        private boolean mDragOnLongPress;
        private LayoutInflater inflater;

        private int shownColor;
        private int hiddenColor;

        public DragListAdapter(Context context, int layoutResourceId, List<DailyItemButtons.DailyItemButton> objects) {
            super(context, layoutResourceId, objects);

            mLayoutId = layoutResourceId;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            shownColor = ContextCompat.getColor(context,R.color.textBlack);
            hiddenColor = ContextCompat.getColor(context,R.color.textGrey);
        }

        /**
         * Returns a new list that copies the adapter's current contents in display order, so later
         * changes to the adapter do not alter it.
         */
        public List<DailyItemButtons.DailyItemButton> getItemList() {
            List<DailyItemButtons.DailyItemButton> result = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                result.add(getItem(i));
            }
            return result;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(mLayoutId, parent, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            setViewHolder(holder, position);
            return view;
        }

        public void setItemList(List<DailyItemButtons.DailyItemButton> result) {
            clear();
            addAll(result);
            notifyDataSetChanged();
        }

        /**
         * Reads the item from the icon's tag when the tap happens, not from the position the row
         * had when it was created. A recycled row therefore toggles the item it currently shows.
         */
        View.OnClickListener mIconClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DailyItemButtons.DailyItemButton item = (DailyItemButtons.DailyItemButton) v.getTag();
                if (item != null) {
                    item.isShown = !item.isShown;
                    notifyDataSetChanged();
                }
            }
        };

        /**
         * The icon's tag is set to the bound item here, and mIconClickListener depends on it.
         * Hidden items get grey text and alpha 64 out of 255, and the indicator image switches
         * between ic_remove and ic_add.
         */
        public void setViewHolder(ViewHolder holder, int position) {
            DailyItemButtons.DailyItemButton button = getItem(position);
            holder.mText.setText(button.resTitle);
            holder.mImage.setImageResource(button.resIcon);
            holder.mImage.setTag(button);

            if (button.isShown) {
                holder.mText.setTextColor(shownColor);
                holder.mImage.setImageAlpha(255);
                holder.mImageIsShown.setImageResource(R.drawable.ic_remove);
            } else {
                holder.mText.setTextColor(hiddenColor);
                holder.mImage.setImageAlpha(64);
                holder.mImageIsShown.setImageResource(R.drawable.ic_add);
            }
        }

        /**
         * Caches the three child views of a row. The icon click listener is attached once when the
         * holder is created, and the item it acts on comes from the tag that setViewHolder sets.
         */
        public class ViewHolder {
            public TextView mText;
            public ImageView mImage;
            public ImageView mImageIsShown;

            public ViewHolder(View view) {
                mText = (TextView) view.findViewById(R.id.item_title);
                mImage = (ImageView) view.findViewById(R.id.item_img);
                mImageIsShown = (ImageView) view.findViewById(R.id.item_isShown);
                mImage.setOnClickListener(mIconClickListener);
            }
        }
    }
}
