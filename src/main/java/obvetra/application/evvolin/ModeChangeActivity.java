/*
 * A start button drives a loop. proceed() sends the user to sign in when the account needs it;
 * otherwise it runs ImportTask off the main thread behind a progress circle. If the task finds no
 * baby, it opens the baby profile screen. An OK back from sign-in or from that screen calls
 * proceed() again, so the checks repeat until the import ends. Only a finished import returns
 * RESULT_OK to the caller; a failure shows a toast and leaves the screen open for another try.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.DiaryRecordSyncManager;
import obvetra.application.evvolin.backend.api.StatusCheckManager;
import obvetra.application.evvolin.db.GrowthDBOpenHelper;

/**
 * Moves the records kept on the phone before accounts existed (legacy activity and growth
 * databases) into the account. The server takes them for a signed-in account and a baby, so the
 * user signs in and adds a baby first when needed. Opened by the startup gate, which goes on once
 * nothing is left to move.
 */
public class ModeChangeActivity extends AppCompatActivity {

    private static final int REQUEST_CODE_LOGIN = 1;
    private static final int REQUEST_CODE_BABY_PROFILE = 2;

    /**
     * These are private codes for ImportTask's outcome. They are separate from the Activity result
     * codes returned to the caller.
     */
    private static final int RESULT_DONE = 0;
    private static final int RESULT_NEED_BABY = 1;
    private static final int RESULT_FAILED = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_change);

        findViewById(R.id.btStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proceed();
            }
        });
    }

    /**
     * The records cannot stay behind, so leaving this screen leaves the app.
     */
    @Override
    public void onBackPressed() {
        finishAffinity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled sign-in or profile screen does nothing here, so the user stays on this
        // screen and must tap start again.
        if ((requestCode == REQUEST_CODE_LOGIN || requestCode == REQUEST_CODE_BABY_PROFILE)
                && resultCode == Activity.RESULT_OK) {
            proceed();
        }
    }

    private void proceed() {
        StatusCheckManager manager = StatusCheckManager.getInstance();
        // Registration and sign-in are checked before any import because the server takes records
        // only for an account.
        if (manager.needRegister() || manager.needLogin(false)) {
            startActivityForResult(new Intent(this, LoginIntroActivity.class), REQUEST_CODE_LOGIN);
            return;
        }
        new ImportTask().execute();
    }

    private class ImportTask extends AsyncTask<Void, Void, Integer> {
        private ProgressDialog mProgress;

        @Override
        protected void onPreExecute() {
            mProgress = EvvoLinUtils.showCircleProgressDialog(ModeChangeActivity.this);
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            BabyListManager babyListManager = BabyListManager.getInstance();
            // An empty list may only mean it was never loaded, so it is fetched once from the
            // server before the baby is judged missing.
            if (!babyListManager.isExistBabies()) {
                babyListManager.refresh();
            }
            String babyId = babyListManager.getCurrentBabyId();
            // With no baby, or no current baby chosen, nothing is imported and the user is sent to
            // add one.
            if (!babyListManager.isExistBabies() || babyId == null) {
                return RESULT_NEED_BABY;
            }

            // The old records go to the current baby.
            if (ActivityRecordSyncManager.getInstance().needImportLegacyDatabase()) {
                ActivityRecordSyncManager.getInstance().importLegacyActivityDatabase(babyId);
            }
            if (DiaryRecordSyncManager.getInstance().needImportLegacyDatabase()) {
                DiaryRecordSyncManager.getInstance().importLegacyDiaryDatabase();
            }
            // Success is judged by asking again whether anything still needs converting, not by
            // the import calls, whose results are not read. Anything left over counts as failed.
            return StatusCheckManager.getInstance().needConvert() ? RESULT_FAILED : RESULT_DONE;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // If Util.isActivityAlive reports the screen gone, the result is dropped and no
            // dialog, toast or screen is touched.
            if (!Util.isActivityAlive(ModeChangeActivity.this)) {
                return;
            }
            // dismiss can throw once the dialog's window is detached, and that is ignored.
            if (mProgress != null && mProgress.isShowing()) {
                try {
                    mProgress.dismiss();
                } catch (Exception e) {
                    // the window is already gone
                }
            }

            if (result == RESULT_NEED_BABY) {
                Intent intent = new Intent(ModeChangeActivity.this, ProfileActivity.class);
                intent.putExtra(ProfileActivity.EXTRA_FRAGMENT_ID, ProfileActivity.FRAGMENT_BABY_PROFILE);
                startActivityForResult(intent, REQUEST_CODE_BABY_PROFILE);
            } else if (result == RESULT_DONE) {
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                Util.showToast(ModeChangeActivity.this, getString(R.string.shell_mode_change_failed));
            }
        }
    }
}
