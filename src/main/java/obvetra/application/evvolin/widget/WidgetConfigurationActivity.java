/*
 * Lets the user pick a baby for a widget, or only shows help text. onCreate sets a cancelled
 * result first and reads the widget id from the intent. It then either shows a message or lists
 * the babies from BabyListManager. A tap stores the baby id under that widget's key, rebuilds the
 * baby's WidgetData, redraws the widgets and returns the id with RESULT_OK. The static getter and
 * clear methods work on the same preference keys, and other code uses them too.
 */
package obvetra.application.evvolin.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.model.BabyListItem;

/**
 * Configure screen of a newly placed widget: binds the widget to one of the account's babies. The
 * binding is kept in the widget's preferences file (EvvoLinWidget.PREF), one key per widget id.
 * With the boolean extra "show_widget_error_help" it only explains how to fix a widget whose baby
 * is gone.
 */
public class WidgetConfigurationActivity extends AppCompatActivity {
    private static final String TAG = "WidgetConfiguration";
    /**
     * The widget id is appended to this prefix; for example, widget 17 is stored under
     * "pref_key_baby_id_for_widget_17".
     */
    private static final String PREF_KEY_BABY_ID_FOR_WIDGET = "pref_key_baby_id_for_widget_";

    /**
     * Stays INVALID_APPWIDGET_ID when the intent carries no widget id.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * The baby id bound to the widget, or null when the widget was never configured.
     */
    public static String getBabyIdForThisWidget(Context context, int appWidgetId) {
        SharedPreferences pref = context.getSharedPreferences(EvvoLinWidget.PREF, Context.MODE_PRIVATE);
        return pref.getString(PREF_KEY_BABY_ID_FOR_WIDGET + appWidgetId, null);
    }

    public static void clearBabyIdForThisWidget(Context context, int[] appWidgetIds) {
        // All ids are removed with one editor and written with a single apply.
        SharedPreferences.Editor editor = context.getSharedPreferences(EvvoLinWidget.PREF, Context.MODE_PRIVATE).edit();
        for (int appWidgetId : appWidgetIds) {
            editor.remove(PREF_KEY_BABY_ID_FOR_WIDGET + appWidgetId);
        }
        editor.apply();
    }

    private static void setBabyIdForThisWidget(Context context, int appWidgetId, String babyId) {
        context.getSharedPreferences(EvvoLinWidget.PREF, Context.MODE_PRIVATE).edit()
                .putString(PREF_KEY_BABY_ID_FOR_WIDGET + appWidgetId, babyId)
                .apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaving without a choice cancels placing the widget.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_widget_configuration);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.widget_configuration_title));

        mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        TextView tvMessage = (TextView) findViewById(R.id.tvWidgetConfigMessage);
        ListView lvBabies = (ListView) findViewById(R.id.lvWidgetBabies);

        // In help mode the activity returns before listing babies, so its result stays cancelled.
        if (getIntent().getBooleanExtra("show_widget_error_help", false)) {
            tvMessage.setText(R.string.widget_error_help);
            lvBabies.setVisibility(View.GONE);
            return;
        }

        final ArrayList<BabyListItem> babies = BabyListManager.getInstance().getBabyListItems();
        // With no babies there is nothing to bind, so only the message is shown and the result
        // stays cancelled.
        if (babies == null || babies.isEmpty()) {
            tvMessage.setText(R.string.widget_configuration_no_baby);
            lvBabies.setVisibility(View.GONE);
            return;
        }

        tvMessage.setText(R.string.widget_configuration_select_baby);
        // names is built in the same order as babies, so a list position selects the same index in
        // babies.
        ArrayList<String> names = new ArrayList<String>();
        for (BabyListItem baby : babies) {
            names.add(baby.getBabyName());
        }
        lvBabies.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        lvBabies.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onBabySelected(babies.get(position));
            }
        });
    }

    private void onBabySelected(BabyListItem baby) {
        Context context = getApplicationContext();
        // The id is stored before the refresh, so the redraw can already find this widget's baby.
        setBabyIdForThisWidget(context, mAppWidgetId, baby.getBabyId());
        // The widget draws from the baby's stored WidgetData, so it is filled before the redraw.
        WidgetDataRefreshService.updateWidgetData(context, baby.getBabyId());
        Util.refreshWidgetImmediately(context);

        // The result carries the same widget id that came in, together with RESULT_OK, so the host
        // keeps the placed widget.
        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, result);
        finish();
    }
}
