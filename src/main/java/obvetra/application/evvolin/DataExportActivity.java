/*
 * Lets the user export one month of the current baby's data as a file in three steps: pick a data
 * type, pick a month, then confirm the download. A type button calls getExportCountListData, which
 * runs ExportCountListTask against the backend and hands the per-month counts to
 * showDataMonthSelection. That method fills mMonthList and wires the month picker and export
 * button, and the export button starts DataExportTask, which writes the file and then offers to
 * share it. The flag isTypeSelectionShown records which of the two panels is visible, and back and
 * toolbar navigation use it to decide whether to leave or return to the type panel. Storage
 * permissions are requested on creation, and denial finishes the activity.
 */
package obvetra.application.evvolin;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendError;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.Export;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.DataExportParams;
import obvetra.application.evvolin.backend.model.DataExportResult;
import obvetra.application.evvolin.backend.model.ExportCountListParams;
import obvetra.application.evvolin.backend.model.ExportCountListResult;
import obvetra.application.evvolin.model.BabyListItem;

public class DataExportActivity extends BaseActivityWithToolbar {

    final public static String TAG = "DataExportActivity";

    /**
     * One entry in the month picker: millis is the first instant of the month parsed from the
     * backend's "yyyy-MM" key, yyyymm holds the display label in "MMM yyyy" form, and count is the
     * backend's record count for that month.
     */
    private class MonthInfo {
        public long millis;
        public String yyyymm;
        public int count;

        public MonthInfo(long millis, String yyyymm, int count) {
            this.millis = millis;
            this.yyyymm = yyyymm;
            this.count = count;
        }
    }

    /**
     * SystemClock.elapsedRealtime() of the last accepted download confirmation, used to ignore
     * repeat taps within 1000 ms.
     */
    private long mLastClickTime = 0;
    /**
     * Months in reverse order of the backend array, so index 0 is the backend's last entry and is
     * the one preselected; rebuilt each time the month panel opens.
     */
    private ArrayList<MonthInfo> mMonthList;
    /**
     * Index into mMonthList shared by the month dialog (as its checked item) and the export button
     * (as the month to download); reset to 0 whenever the month panel is rebuilt.
     */
    private int mIndexOfSelectedMonth;

    /**
     * Maps a count-list type to its string resource; any value other than the three listed yields
     * -1.
     */
    private static int getTypeNameResId(ExportCountListParams.ExportCountListDataType exportCountListDataType) {
        int resId = -1;
        switch(exportCountListDataType) {
            case ACTIVITY:
                resId = R.string.daily_record;
                return resId;
            case STAT:
                resId = R.string.daily_stat;
                return resId;
            case DIARY:
                resId = R.string.growth_diary;
                return resId;
        }
        return resId;
    }

    /**
     * Same mapping for the export type, used by DataExportTask to name the data type in the share
     * subject; -1 for any value other than the three listed.
     */
    private static int getTypeNameResId(DataExportParams.ExportDataType exportDataType) {
        int resId = -1;
        switch(exportDataType) {
            case ACTIVITY:
                resId = R.string.daily_record;
                return resId;
            case STAT:
                resId = R.string.daily_stat;
                return resId;
            case DIARY:
                resId = R.string.growth_diary;
                return resId;
        }
        return resId;
    }

    /**
     * True while the type panel is visible; set by showDataTypeSelection and cleared at the start
     * of showDataMonthSelection.
     */
    private boolean isTypeSelectionShown;

    /**
     * FLAG_ACTIVITY_SINGLE_TOP makes Android reuse an instance already on top of the task instead
     * of stacking a second one.
     */
    public static Intent newIntent(Activity callerActivity) {
        Intent i = new Intent(callerActivity, DataExportActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return i;
    }

    @Override
    public void onBackPressed() {
        // From the month panel, back returns to the type panel instead of closing the activity;
        // only on the type panel does the default back handling run.
        if (isTypeSelectionShown) {
            super.onBackPressed();
        } else {
            showDataTypeSelection();
        }
    }

    /**
     * Does nothing when there is no current baby; otherwise queries the months that have data for
     * the given type in the device's default timezone. The listener is called even when the
     * backend call failed, in which case it typically receives null and shows the not-found
     * message.
     */
    private void getExportCountListData(final ExportCountListParams.ExportCountListDataType exportCountListDataType) {

        BabyListItem currentBabyListItem = BabyListManager.getInstance().getCurrentBabyListItem();

        if (currentBabyListItem == null) {
            return;
        }

        ExportCountListParams params = new ExportCountListParams(
                currentBabyListItem.getBabyId(),
                exportCountListDataType,
                Util.getDefaultTimezoneId());
        ExportCountListTask task = new ExportCountListTask(this, new ExportCountListTask.OnTaskFinishListener() {
            @Override
            public void onReceived(ExportCountListResult[] exportCountListResults) {

                // A null or empty result leaves the type panel in place and only shows a "data not
                // found" alert.
                if (exportCountListResults == null || exportCountListResults.length <= 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DataExportActivity.this);
                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setMessage(getString(R.string.data_for_this_is_not_found));
                    builder.show();
                    return;
                }

                showDataMonthSelection(exportCountListDataType, exportCountListResults);
            }
        });

        task.execute(params);
    }

    private void showDataTypeSelection() {

        findViewById(R.id.lySelectDataType).setVisibility(View.VISIBLE);
        findViewById(R.id.lySelectDataMonth).setVisibility(View.GONE);

        isTypeSelectionShown = true;
    }

    /**
     * Switches to the month panel and wires its three controls: the month picker button, the
     * folder link and the export button. All of them read mMonthList and mIndexOfSelectedMonth,
     * which are reset here, so a second visit starts again at the first month.
     */
    private void showDataMonthSelection(final ExportCountListParams.ExportCountListDataType exportCountListDataType, ExportCountListResult[] exportCountListResults) {

        final Activity callerActivity = this;

        isTypeSelectionShown = false;
        mMonthList = new ArrayList<>();
        mIndexOfSelectedMonth = 0;

        final BabyListItem babyListItem = BabyListManager.getInstance().getCurrentBabyListItem();
        final BabyProfileResult babyProfileResult = babyListItem.getBabyProfileResult();
        final String dataTypeName = String.format(
                getString(R.string.s_of_s),
                babyListItem.getBabyName(),
                getString(getTypeNameResId(exportCountListDataType)));
        // Converts the count-list enum to the matching export enum constant by constant; anything
        // unmatched becomes null and is rejected below.
        final DataExportParams.ExportDataType
                exportDataType = (exportCountListDataType == ExportCountListParams.ExportCountListDataType.ACTIVITY)
                ? DataExportParams.ExportDataType.ACTIVITY
                : (exportCountListDataType == ExportCountListParams.ExportCountListDataType.STAT)
                ? DataExportParams.ExportDataType.STAT
                : (exportCountListDataType == ExportCountListParams.ExportCountListDataType.DIARY)
                ? DataExportParams.ExportDataType.DIARY
                : null;
        if (babyProfileResult == null || exportDataType == null) {
            // A new Exception is passed only so the log carries a stack trace; the method returns
            // before the panels are switched.
            Log.e(TAG, "babyProfileResult is null! or exportDataType is incorrect!", new Exception());
            return;
        }

        ((TextView)findViewById(R.id.tvSelectedDataType)).setText(dataTypeName);
        findViewById(R.id.lySelectDataType).setVisibility(View.GONE);
        findViewById(R.id.lySelectDataMonth).setVisibility(View.VISIBLE);
        Util.sendGAEvent(TAG, "Click Button", exportCountListDataType.toString());

        // Neither format is given a locale, so both use the device default locale and timezone;
        // the first parses the backend key, the second builds the label shown to the user.
        SimpleDateFormat sdf_yyyymm = new SimpleDateFormat("yyyy-MM");
        SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy");

        // Walks the results from last to first; an entry whose month fails to parse is logged and
        // skipped, so mMonthList can hold fewer entries than the backend returned.
        for (int i = exportCountListResults.length - 1; i >= 0; i--) {

            Date date;
            try {
                date = sdf_yyyymm.parse(exportCountListResults[i].getMonth());

                String fullYyyymm = sdf.format(date.getTime());
                mMonthList.add(
                        new MonthInfo(
                                date.getTime(),
                                fullYyyymm,
                                exportCountListResults[i].getCount()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        final Button btSelectDataExportMonth = (Button) findViewById(R.id.btSelectDataExportMonth);

        // Shows the first month as the initial choice; this needs at least one entry to have
        // parsed, otherwise get(0) throws.
        btSelectDataExportMonth.setText(getString(R.string.tr_export_format_month,
                mMonthList.get(0).yyyymm,
                mMonthList.get(0).count));
        // Rebuilds the labels on each click and opens a single-choice dialog with the current
        // selection checked.
        btSelectDataExportMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.sendGAEvent(TAG, "Click Button", "Select Month");
                String[] monthArray = new String[mMonthList.size()];
                for(int i = 0; i < mMonthList.size(); i++)
                    monthArray[i] = getString(R.string.tr_export_format_month,
                            mMonthList.get(i).yyyymm,
                            mMonthList.get(i).count);

                AlertDialog.Builder builder = new AlertDialog.Builder(DataExportActivity.this);
                builder.setTitle(getString(R.string.select_month_to_export_data));
                builder.setSingleChoiceItems(monthArray,
                        mIndexOfSelectedMonth,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String clicked = "Clicked: [" + which + "] " + mMonthList.get(which);
                                btSelectDataExportMonth.setText(
                                        getString(R.string.tr_export_format_month,
                                                mMonthList.get(which).yyyymm,
                                                mMonthList.get(which).count));
                                // Remembering the choice lets both the export button and the next
                                // opening of this dialog use it.
                                mIndexOfSelectedMonth = which;
                                dialog.dismiss();
                            }
                        });
                builder.show();
            }
        });

        // Folder is <EvvoLin dir>/Export/<exportDataType.toString()>; it is created up front so
        // the link below and the export task have somewhere to point.
        String downloadFolder = Util.getEvvoLinDir() + File.separator + "Export" + File.separator + exportDataType.toString();
        File dir = new File(downloadFolder);
        dir.mkdirs();

        final String finalDownloadFolder = downloadFolder;

        TextView tvDownloadFolder = (TextView)findViewById(R.id.tvDownloadFolder);
        tvDownloadFolder.setText(getString(R.string.download_folder__s, finalDownloadFolder));
        // Asks any installed app to open the folder by its raw path with the "resource/folder"
        // type, recreating the folder first in case it was removed; if no app handles the intent,
        // a toast is shown instead.
        tvDownloadFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.parse(finalDownloadFolder), "resource/folder");
                try {
                    new File(finalDownloadFolder).mkdirs();
                    startActivity(intent);
                } catch(ActivityNotFoundException e) {
                    Util.showToast(callerActivity, getString(R.string.no_activity_found_error));
                }
            }
        });

        // Asks for confirmation, naming the baby and the selected month's label, before any
        // download starts.
        findViewById(R.id.btExportData).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.sendGAEvent(TAG, "Click Button", "Start Download");
                String confirmMsg = String.format(getString(R.string.do_you_want_to_download_data_s_of_s),
                        babyListItem.getBabyName(), mMonthList.get(mIndexOfSelectedMonth).yyyymm);
                AlertDialog.Builder builder = new AlertDialog.Builder(DataExportActivity.this);
                builder.setMessage(confirmMsg);
                builder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ignores a confirmation that comes within 1000 ms of the last accepted
                        // one: with a last accepted tap at 5000 ms, a tap at 5600 ms is dropped
                        // (600 < 1000) and one at 6200 ms proceeds.
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();

                        Util.sendGAEvent(TAG, "Click Button", "Start Download Task");

                        // The request carries the start of the baby's birth day in the current
                        // timezone as a base, plus the chosen month's start millis.
                        long base_millis = EvvoLinUtils.getStartMillisFromDayMillis(babyProfileResult.getBirthMillisInCurrentTimezone());

                        DataExportParams params = new DataExportParams(
                                exportDataType,
                                babyListItem.getBabyId(),
                                base_millis,
                                mMonthList.get(mIndexOfSelectedMonth).millis);
                        params.setTimezone(Util.getDefaultTimezoneId());
                        // Only the language code of the configuration locale is sent, for example
                        // "en" for an English locale.
                        Locale currentLocale = getResources().getConfiguration().locale;
                        params.setLang(currentLocale.getLanguage());
                        // Only diary exports carry the user's birth-base-day setting.
                        if(exportDataType == DataExportParams.ExportDataType.DIARY) {
                            int birthBaseDay = SettingsUtil.getInstance().getBirthBaseDayInt();
                            params.setBirthBaseDay(birthBaseDay);
                        }
                        String fn = babyListItem.getBabyName();
                        // Replace characters that are not allowed in file names
                        for(String ns : new String[]{"\\\\", "/", ":", "[*]", "[?]", "\"", "<", ">", "[|]"}) {
                            // replaceAll takes regular expressions, so the backslash pattern is
                            // written as an escaped backslash and *, ? and | sit inside character
                            // classes to match literally; for example "Kim/Lee" becomes "Kim_Lee".
                            fn = fn.replaceAll(ns, "_");
                        }
                        // The file name is the type's prefix, the cleaned baby name, "_", the
                        // month from the params, and the type's extension, and it sits in the
                        // folder shown above.
                        fn = exportDataType.getPrefix() + fn + "_" + params.getYm()+ exportDataType.getExtension();
                        File file = new File(finalDownloadFolder, fn);

                        // The task owns the progress and result dialogs; the file is created by
                        // Export.exportData during the task.
                        DataExportTask dataExportTask = new DataExportTask(DataExportActivity.this, file);
                        dataExportTask.execute(params);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Sets up the toolbar title and navigation, shows the type panel, binds the three type
        // buttons, then requests external storage access.
        super.onCreate(savedInstanceState);
        Util.sendGAScreenName(getApplication(), getClass().getSimpleName());

        getSupportActionBar().setTitle(R.string.pref_export_data_category_title);

        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            // Toolbar navigation mirrors onBackPressed: finish from the type panel, otherwise
            // return to it.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isTypeSelectionShown) {
                        finish();
                    } else {
                        showDataTypeSelection();
                    }
                }
            });
        }

        showDataTypeSelection();

        findViewById(R.id.btDailyRecord).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getExportCountListData(ExportCountListParams.ExportCountListDataType.ACTIVITY);
            }
        });

        findViewById(R.id.btDailyStat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getExportCountListData(ExportCountListParams.ExportCountListDataType.STAT);
            }
        });

        findViewById(R.id.btGrowthDiary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getExportCountListData(ExportCountListParams.ExportCountListDataType.DIARY);
            }
        });

        // Granting needs no action; denying closes the activity, since both the folder and the
        // export file live on external storage.
        PermissionListener permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                finish();
            }
        };

        // TedPermission shows the rationale and, after a denial, a message with a button leading
        // to the app settings.
        TedPermission.Builder builder = TedPermission.with(this)
                .setPermissionListener(permissionListener)
                .setRationaleMessage(getString(R.string.permission_access_data_export_title))
                .setDeniedMessage(getString(R.string.permission_access_denied_message))
                .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .setGotoSettingButtonText(R.string.settings);
        builder.check();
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
     * Layout whose views (both selection panels, the buttons and the folder text) are looked up by
     * id throughout this class.
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_data_export;
    }

    /**
     * Downloads one export into the given file in the background. A progress dialog is shown in
     * onPreExecute, and doInBackground performs the call and records the type name and any error
     * message. onPostExecute reports the result in an alert, which offers sharing only on success.
     */
    private static class DataExportTask extends AsyncTask<DataExportParams, Integer, Boolean> {

        private ProgressDialog dialog;
        private File file;
        private Context context;
        private Activity activity;
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask makes fields written in the
         * background visible on the UI thread afterwards.
         */
        private String errorMessage;
        private String typeName;

        /**
         * The progress dialog is built here from the activity and only shown in onPreExecute.
         */
        public DataExportTask(Activity activity, File file) {
            this.activity = activity;
            dialog = new ProgressDialog(activity);
            this.context = activity.getApplicationContext();
            this.file = file;
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(activity.getString(R.string.downloading));
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(DataExportParams... params) {

            DataExportParams exportParams = params[0];

            // The backend writes the export straight into file; the type name is resolved here so
            // the share subject can use it later.
            BackendResult<DataExportResult> backendResult = Export.exportData(exportParams, file);
            int typeMessageId = getTypeNameResId(exportParams.getExportDataType());
            typeName = activity.getApplicationContext().getString(typeMessageId);

            // On failure, a returned error code is turned into its localized message; without
            // result data, the raw backend error code string is used instead.
            if(!backendResult.isOk()) {
                DataExportResult dataExportResult = backendResult.getData();
                if(dataExportResult != null) {
                    String errorCodeForDebugInLog = "ErrorCode=" + dataExportResult.getErrorCode();
                    errorMessage = context.getString(dataExportResult.getErrorCode().getMessageResId());
                } else {
                    errorMessage = backendResult.getBackendError().getCode();
                }

                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // If the activity is gone, nothing is dismissed or shown.
            if (!Util.isActivityAlive(activity)) {
                return;
            }

            // Dismissal is wrapped because it can throw when the window is no longer attached; any
            // exception is swallowed.
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    String errorMessage = android.util.Log.getStackTraceString(e);
                }
            }

            String message;
            if(success) {
                message = String.format(context.getString(R.string.download_completed_and_file_path_s), file.getAbsolutePath());

                // Asks the media scanner to index the new file so other apps can find it.
                MediaScannerConnection.scanFile(activity.getApplicationContext(),
                        new String[]{ file.getAbsolutePath() }, null, null);

                Util.sendGAEvent(TAG, "Click Button", "Show Download Success");
            } else {
                message = String.format(context.getString(R.string.download_failed_and_error_message_s), errorMessage);

                Util.sendGAEvent(TAG, "Click Button", "Show Download Fail");
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // The share button is offered only after a success.
            if (success) builder.setNeutralButton(activity.getString(R.string.send_email), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // Builds a send intent whose subject combines the app string, the type name
                    // and the file name, with the file path in the body. The file goes out through
                    // the FileProvider authority, and the read-grant flag lets the chosen app open
                    // that content URI.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);

                    shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                            activity.getApplicationContext().getString(R.string._evvolin_share_)
                                    + " " + typeName + " " + file.getName());
                    shareIntent.putExtra(Intent.EXTRA_TEXT, activity.getApplicationContext().getString(R.string.attached_file) + ": " + file.getAbsolutePath());
                    Uri fileUri = FileProvider.getUriForFile(activity, "obvetra.application.evvolin.fileprovider", file);

                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

                    shareIntent.setType("text/plain");
                    activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.select_gmail_app)));
                }
            });
            builder.setMessage(message);
            builder.show();
        }
    }

    /**
     * Fetches the month list with its per-month counts in the background. On failure it shows an
     * error dialog, and in every case where the activity is still alive it hands the result data
     * to the listener.
     */
    private static class ExportCountListTask extends AsyncTask<ExportCountListParams, Integer, BackendResult<ExportCountListResult[]>> {

        interface OnTaskFinishListener {
            void onReceived(ExportCountListResult[] result);
        }

        private OnTaskFinishListener onTaskFinishListener;

        private Activity activity;
        /**
         * Created in the constructor and dismissed in onPostExecute only if it is showing.
         */
        private ProgressDialog progressDialog;

        public ExportCountListTask(Activity activity, OnTaskFinishListener onTaskFinishListener) {
            this.activity = activity;
            progressDialog = new ProgressDialog(activity);
            this.onTaskFinishListener = onTaskFinishListener;
        }

        @Override
        protected BackendResult<ExportCountListResult[]> doInBackground(ExportCountListParams... params) {
            // Only the first parameter set is used.
            return Export.getExportCountList(params[0]);
        }

        @Override
        protected void onPostExecute(BackendResult<ExportCountListResult[]> result) {
            if (!Util.isActivityAlive(activity)) {
                return;
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    String errorMessage;
                    errorMessage = android.util.Log.getStackTraceString(e);
                }
            }

            if (!result.isOk()) {
                BackendError backendError = result.getBackendError();
                String backendErrorCode = "";
                // A non-empty code is appended in parentheses, for example "E500" becomes "
                // (E500)"; a missing or empty code adds nothing.
                if (backendError != null && !TextUtils.isEmpty(backendError.getCode())) {
                    backendErrorCode = " (" + backendError.getCode() + ")";
                }
                new android.app.AlertDialog.Builder(activity)
                        .setMessage(Util.getStringFailedToSyncWithMessage(activity, backendErrorCode))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }

            // Runs after the error dialog too, so a failed call still reaches the listener,
            // usually with null data.
            if(onTaskFinishListener != null) {
                onTaskFinishListener.onReceived(result.getData());
            }
        }
    }

}
