package obvetra.application.evvolin;

import android.app.Application;

import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.model.DailyItemButtons;

/**
 * Starts the backend store and its managers once per process, before any screen, widget update or
 * alarm receiver reaches them.
 */
public class EvvoLinApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        BackendApi.init(this);
        SettingsUtil.initializeInstance(this);
        DailyItemButtons.migrateOrderedButtonsForStat(this);
        GrowthReportFragment.migrateMotherMilkSpeedSettingOfReport(this);
    }
}
