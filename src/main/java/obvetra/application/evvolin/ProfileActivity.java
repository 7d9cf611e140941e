/*
 * One screen shows one of three panels, picked once from the intent, and the single save button
 * does that panel's job. Each backend call runs in a ProgressTask subclass, whose onResult runs on
 * the main thread only while the screen is alive. Success ends with finishWithOk so a waiting
 * caller, such as the migration screen, can go on. The baby panel keeps its edits in fields, and
 * saveBabyProfile turns them into a BabyProfile for CreateBabyTask or updateBaby. A new baby with
 * a photo takes both steps: create first, then update.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import evvolin.imagepicker.ImagePicker;
import obvetra.application.evvolin.backend.api.Auth;
import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.BabyApiManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.StatusCheckManager;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.ui.thread.PhotoAlbumManager;

/**
 * Account and baby profiles, chosen by the int extra "extra_fragment_id": 0 the user's nickname,
 * 1 the baby profile (the current baby, or a new one when there is none or BaseActivity.EXTRA_NEW_BABY
 * is set), 8 the notice that a parent removed the user's relation to the current baby.
 */
public class ProfileActivity extends AppCompatActivity {

    public static final String EXTRA_FRAGMENT_ID = "extra_fragment_id";
    public static final int FRAGMENT_USER_PROFILE = 0;
    public static final int FRAGMENT_BABY_PROFILE = 1;
    public static final int FRAGMENT_RELATION_REMOVED = 8;

    /**
     * Picked images come back in onActivityResult under this request code.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 200;
    /**
     * This is the server format of birthday and due date. It is always formatted and parsed with
     * Locale.US so the digits stay ASCII.
     */
    private static final String DATE_FORMAT = "yyyyMMdd";

    /**
     * Set once in onCreate and read by the save and back buttons. With no extra, or any value
     * other than 1 or 8, the screen behaves as the user profile panel.
     */
    private int mFragmentId;

    private EditText mNicknameView;

    /** Baby being edited; null while a new baby is created. */
    private BabyListItem mBabyItem;
    private EditText mBabyNameView;
    private RadioGroup mBornGroup;
    private RadioGroup mSexGroup;
    private Button mDateButton;
    private ImageView mPhotoView;
    /**
     * Holds the birthday or due date as loaded or picked. It stays null until one is known, and
     * saving is refused while it is null.
     */
    private Calendar mBabyDate;
    /** null keeps the photo, "" removes it, any other value is the picked file. */
    private String mImagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mFragmentId = getIntent().getIntExtra(EXTRA_FRAGMENT_ID, FRAGMENT_USER_PROFILE);

        Button saveButton = (Button) findViewById(R.id.btSave);
        // Only the chosen panel is initialized, so the other panels' views stay null. Every later
        // step checks mFragmentId the same way before touching them.
        if (mFragmentId == FRAGMENT_BABY_PROFILE) {
            getSupportActionBar().setTitle(R.string.shell_baby_profile);
            initBabyProfile();
            saveButton.setText(R.string.save);
        } else if (mFragmentId == FRAGMENT_RELATION_REMOVED) {
            getSupportActionBar().setTitle(R.string.shell_relation_removed_title);
            findViewById(R.id.tvRelationRemoved).setVisibility(View.VISIBLE);
            saveButton.setText(R.string.confirm);
        } else {
            getSupportActionBar().setTitle(R.string.shell_user_profile);
            initUserProfile();
            saveButton.setText(R.string.save);
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFragmentId == FRAGMENT_BABY_PROFILE) {
                    saveBabyProfile();
                } else if (mFragmentId == FRAGMENT_RELATION_REMOVED) {
                    confirmRelationRemoved();
                } else {
                    saveUserProfile();
                }
            }
        });
    }

    /**
     * While the startup gate still needs this profile the app cannot be used, so leaving the
     * screen leaves the app. The removed-relation notice is confirmed by leaving it.
     */
    @Override
    public void onBackPressed() {
        StatusCheckManager manager = StatusCheckManager.getInstance();
        // Back on the notice confirms it too, so the notice cannot be left without telling the
        // server.
        if (mFragmentId == FRAGMENT_RELATION_REMOVED) {
            confirmRelationRemoved();
        } else if ((mFragmentId == FRAGMENT_USER_PROFILE && manager.needUserProfile())
                || (mFragmentId == FRAGMENT_BABY_PROFILE && manager.needBabyProfile())) {
            // finishAffinity closes this activity and every activity below it in the task.
            finishAffinity();
        } else {
            super.onBackPressed();
        }
    }

    private void finishWithOk() {
        // The result must be RESULT_OK: ModeChangeActivity, for one, continues its migration only
        // on that code.
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * A backend call of this screen behind the circle progress. The result is handled only while
     * the screen is still there.
     */
    private abstract class ProgressTask<T> extends AsyncTask<Void, Void, T> {
        private ProgressDialog mProgress;

        protected abstract void onResult(T result);

        @Override
        protected void onPreExecute() {
            mProgress = EvvoLinUtils.showCircleProgressDialog(ProfileActivity.this);
        }

        @Override
        protected void onPostExecute(T result) {
            // If the screen is gone, the dialog is not touched and onResult never runs, so no
            // subclass has to check this itself.
            if (!Util.isActivityAlive(ProfileActivity.this)) {
                return;
            }
            if (mProgress != null && mProgress.isShowing()) {
                // dismiss can throw when the dialog's window is no longer attached, and that is
                // ignored.
                try {
                    mProgress.dismiss();
                } catch (Exception e) {
                    // the window is already gone
                }
            }
            onResult(result);
        }
    }

    //////////////////////////////////
    // user profile (0)
    //////////////////////////////////

    private void initUserProfile() {
        findViewById(R.id.lyUserProfile).setVisibility(View.VISIBLE);
        mNicknameView = (EditText) findViewById(R.id.etNickname);

        // The cached profile may be missing; the fields then stay empty and only the nickname can
        // be filled in.
        UserProfile profile = User.getCurrentUserFromCache();
        if (profile != null) {
            ((TextView) findViewById(R.id.tvEmail)).setText(profile.getEmail());
            mNicknameView.setText(profile.getNickname());
        }
        findViewById(R.id.btLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LogoutTask().execute();
            }
        });
    }

    /**
     * Signs out on the server and clears the account's data, records and alarms on the phone; the
     * app then starts anew, so the startup gate asks for a sign-in.
     */
    private class LogoutTask extends ProgressTask<BackendResult<Void>> {
        @Override
        protected BackendResult<Void> doInBackground(Void... voids) {
            return Auth.logout();
        }

        @Override
        protected void onResult(BackendResult<Void> result) {
            // On failure nothing on the phone is cleared and the screen stays as it was.
            if (!result.isOk()) {
                BackendApi.defaultCheckErrorDialog(ProfileActivity.this, result.getBackendError());
                return;
            }
            BackendApi.deleteUserAndBabyDatas(ProfileActivity.this, true, true, true, false);
            // NEW_TASK together with CLEAR_TASK removes every screen of the current task before
            // EvvoLin starts, so back cannot return to the signed-in screens.
            startActivity(new Intent(ProfileActivity.this, EvvoLin.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
    }

    private void saveUserProfile() {
        // Whitespace is trimmed first, so a nickname made only of spaces counts as empty and is
        // refused.
        String nickname = mNicknameView.getText().toString().trim();
        if (TextUtils.isEmpty(nickname)) {
            Util.showToast(this, getString(R.string.shell_error_enter_nickname));
            return;
        }
        UserProfile profile = User.getCurrentUserFromCache();
        if (profile == null) {
            // Without a cached profile, a fresh one carries just the nickname.
            profile = new UserProfile();
        }
        profile.setNickname(nickname);
        new UpdateUserProfileTask(profile).execute();
    }

    /**
     * Sends the profile, then reads it back so the cached profile has the new nickname.
     */
    private class UpdateUserProfileTask extends ProgressTask<BackendResult<?>> {
        private final UserProfile mProfile;

        UpdateUserProfileTask(UserProfile profile) {
            mProfile = profile;
        }

        @Override
        protected BackendResult<?> doInBackground(Void... voids) {
            // The read-back runs only after a successful update, so the call that fails first is
            // the result shown.
            BackendResult<Void> result = User.updateUserProfile(mProfile);
            if (!result.isOk()) {
                return result;
            }
            // The wildcard result type lets either the update's failure or the profile read be
            // returned. onResult only checks isOk and the error.
            return User.getUserProfile();
        }

        @Override
        protected void onResult(BackendResult<?> result) {
            if (result.isOk()) {
                finishWithOk();
            } else {
                BackendApi.defaultCheckErrorDialog(ProfileActivity.this, result.getBackendError());
            }
        }
    }

    //////////////////////////////////
    // baby profile (1)
    //////////////////////////////////

    private void initBabyProfile() {
        findViewById(R.id.lyBabyProfile).setVisibility(View.VISIBLE);
        mBabyNameView = (EditText) findViewById(R.id.etBabyName);
        mBornGroup = (RadioGroup) findViewById(R.id.rgBorn);
        mSexGroup = (RadioGroup) findViewById(R.id.rgSex);
        mDateButton = (Button) findViewById(R.id.btBabyDate);
        mPhotoView = (ImageView) findViewById(R.id.ivBabyPhoto);

        // A baby is loaded for editing only without the new-baby flag. If there is no current
        // baby, the item stays null and save creates one.
        if (!getIntent().getBooleanExtra(BaseActivity.EXTRA_NEW_BABY, false)) {
            mBabyItem = BabyListManager.getInstance().getCurrentBabyListItem();
        }

        // Defaults are set first (born, sex unknown), so a new baby or a profile lacking these
        // values still has a checked button.
        mBornGroup.check(R.id.rbBorn);
        mSexGroup.check(R.id.rbSexUnknown);
        if (mBabyItem != null && mBabyItem.getBabyProfileResult() != null) {
            BabyProfileResult profile = mBabyItem.getBabyProfileResult();
            mBabyNameView.setText(profile.getName());
            mBornGroup.check(profile.isWas_born() ? R.id.rbBorn : R.id.rbExpected);
            // The shown date is the birthday for a born baby and the due date otherwise. An empty
            // or malformed value leaves it null.
            mBabyDate = parseDate(profile.isWas_born() ? profile.getBirthday() : profile.getDue_date());
            if (Baby.SEX_TYPE_BOY.equals(profile.getSex())) {
                mSexGroup.check(R.id.rbBoy);
            } else if (Baby.SEX_TYPE_GIRL.equals(profile.getSex())) {
                mSexGroup.check(R.id.rbGirl);
            }
            // The photo is shown only when the item reports it available; otherwise the layout's
            // image stays.
            if (mBabyItem.isImageAvailable()) {
                mPhotoView.setImageURI(Uri.fromFile(mBabyItem.getDownloadedImageForIcon()));
            }
        }
        updateDateButton();

        mDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the chosen date, or on today when none is set yet.
                Calendar calendar = mBabyDate != null ? mBabyDate : Calendar.getInstance();
                new DatePickerDialog(ProfileActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // A fresh Calendar keeps the current time of day, and only the date part
                        // is formatted for saving. DatePickerDialog and Calendar both count months
                        // from 0, so the month passes through unchanged.
                        mBabyDate = Calendar.getInstance();
                        mBabyDate.set(year, month, dayOfMonth);
                        updateDateButton();
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        findViewById(R.id.btPickPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoAlbumManager.startForBabyProfile(ProfileActivity.this);
            }
        });
        findViewById(R.id.btRemovePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete command is kept as the path and the preview falls back to the default
                // picture. Nothing is sent until save.
                mImagePath = BabyApiManager.DELETE_IMAGE_COMMAND_FOR_FILE_PATH;
                mPhotoView.setImageResource(R.drawable.default_profile_image_160dp);
            }
        });
    }

    private static Calendar parseDate(String yyyyMMdd) {
        if (TextUtils.isEmpty(yyyyMMdd)) {
            return null;
        }
        try {
            Calendar calendar = Calendar.getInstance();
            // parse reads year, month and day, and the Calendar then holds that day at midnight in
            // the default time zone.
            calendar.setTime(new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(yyyyMMdd));
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }

    private void updateDateButton() {
        if (mBabyDate == null) {
            mDateButton.setText(R.string.shell_select_date);
        } else {
            mDateButton.setText(EvvoLinUtils.getDayStringLongWithYear(this, mBabyDate.getTimeInMillis()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with data changes the photo. Of several returned paths only the
        // first is used, and an empty list keeps the previous choice.
        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> paths = data.getStringArrayListExtra(ImagePicker.getResultExtra());
            if (paths != null && paths.size() > 0) {
                mImagePath = paths.get(0);
                mPhotoView.setImageURI(Uri.fromFile(new File(mImagePath)));
            }
        }
    }

    private void saveBabyProfile() {
        String name = mBabyNameView.getText().toString().trim();
        // Name and date are both required; an empty trimmed name or a missing date shows one toast
        // and sends nothing.
        if (TextUtils.isEmpty(name) || mBabyDate == null) {
            Util.showToast(this, getString(R.string.shell_error_enter_baby_name_and_date));
            return;
        }

        BabyProfile profile = new BabyProfile();
        profile.setName(name);
        boolean born = mBornGroup.getCheckedRadioButtonId() == R.id.rbBorn;
        profile.setWas_born(born);
        // For example, month index 2 and day 5 are written as 03 and 05, after the four-digit year
        // with no separators.
        String date = new SimpleDateFormat(DATE_FORMAT, Locale.US).format(mBabyDate.getTime());
        // Only one date field is set: the birthday for a born baby, the due date for an expected
        // one.
        if (born) {
            profile.setBirthday(date);
        } else {
            profile.setDue_date(date);
        }
        int sexId = mSexGroup.getCheckedRadioButtonId();
        // Any checked id other than boy or girl, including none, is sent as unknown.
        profile.setSex(sexId == R.id.rbBoy ? Baby.SEX_TYPE_BOY
                : (sexId == R.id.rbGirl ? Baby.SEX_TYPE_GIRL : Baby.SEX_TYPE_UNKNOWN));

        // mBabyItem decides create versus update. An existing baby keeps its id and gets
        // mImagePath, which may still be null to keep the photo.
        if (mBabyItem == null) {
            new CreateBabyTask(profile).execute();
        } else {
            profile.set_id(mBabyItem.getBabyId());
            updateBaby(profile, mImagePath);
        }
    }

    /**
     * Uploads the photo when one is given ("" removes it), saves the profile and reloads that baby
     * into the baby list.
     */
    private void updateBaby(final BabyProfile profile, String imagePath) {
        BabyApiManager.getInstance().runUpdateBabyProfile(this, profile, imagePath,
                new BabyApiManager.OnSyncFinishListener() {
                    @Override
                    public void done(BabyApiManager.SyncResult result) {
                        if (result.isOK()) {
                            // Making the saved baby current after success means a just-created
                            // baby becomes the one the app shows.
                            BabyListManager.getInstance().setCurrentBabyId(profile.get_id());
                            finishWithOk();
                        } else {
                            // On failure the screen stays open with the user's edits in place.
                            BackendApi.defaultCheckErrorDialog(ProfileActivity.this, result.backendError);
                        }
                    }
                });
    }

    /**
     * Creates the baby; without a photo it is read into the baby list here, with one the photo
     * update does that.
     */
    private class CreateBabyTask extends ProgressTask<BackendResult<String>> {
        private final BabyProfile mProfile;
        private final boolean mHasImage;

        CreateBabyTask(BabyProfile profile) {
            mProfile = profile;
            // The photo choice is read once, when the task is made, so picking a photo during the
            // call does not change the outcome.
            mHasImage = !TextUtils.isEmpty(mImagePath);
        }

        @Override
        protected BackendResult<String> doInBackground(Void... voids) {
            BackendResult<String> result = Baby.createBabyInfo(mProfile);
            if (result.isOk() && !mHasImage) {
                // Without a photo nothing else loads the new baby, so it is read into the list
                // here, still off the main thread.
                BabyListManager.getInstance().refreshBaby(result.getData(), true);
            }
            return result;
        }

        @Override
        protected void onResult(BackendResult<String> result) {
            if (!result.isOk()) {
                BackendApi.defaultCheckErrorDialog(ProfileActivity.this, result.getBackendError());
                return;
            }
            // The server's new id goes onto the profile so the photo update targets the created
            // baby.
            mProfile.set_id(result.getData());
            if (mHasImage) {
                updateBaby(mProfile, mImagePath);
            } else {
                BabyListManager.getInstance().setCurrentBabyId(result.getData());
                finishWithOk();
            }
        }
    }

    //////////////////////////////////
    // removed relation (8)
    //////////////////////////////////

    private void confirmRelationRemoved() {
        // The baby id is taken when the task is created, before the list reload can change the
        // current baby.
        new ConfirmRelationRemovedTask(BabyListManager.getInstance().getCurrentBabyId()).execute();
    }

    /**
     * Tells the server the removal was seen and reloads the baby list without that baby.
     */
    private class ConfirmRelationRemovedTask extends ProgressTask<BackendResult<Void>> {
        private final String mBabyId;

        ConfirmRelationRemovedTask(String babyId) {
            mBabyId = babyId;
        }

        @Override
        protected BackendResult<Void> doInBackground(Void... voids) {
            BackendResult<Void> result = Baby.deleteRelationConfirm(mBabyId);
            if (result.isOk()) {
                // The list is reloaded only after the server confirmed, so the removed baby drops
                // out of it.
                BabyListManager.getInstance().refresh();
            }
            return result;
        }

        @Override
        protected void onResult(BackendResult<Void> result) {
            if (result.isOk()) {
                finishWithOk();
            } else {
                // Unlike the other tasks, a failure here shows the error as a toast, and the
                // notice stays open for another try.
                Util.showToast(ProfileActivity.this, result.getBackendError().getErrorMessage(ProfileActivity.this));
            }
        }
    }
}
