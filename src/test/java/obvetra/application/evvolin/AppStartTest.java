/*
 * Drives the app's start-up flows under Robolectric against a test backend started once for the
 * class. Each test builds the main screen, reads the screen it started from Robolectric's records,
 * builds that screen from the same intent, fills and taps its views, and hands its result back to
 * the screen that asked. Tests share no fields; state passes through Robolectric's shadows and the
 * app's singletons: the current baby, the cached user and the stored token. Order matters:
 * nextStarted must consume a start before the next screen is built, and back must run after that
 * screen finishes so the main screen resumes and its gate can move on.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.ActivityRecordListParams;
import obvetra.application.evvolin.backend.model.ActivityRecordResult;
import obvetra.application.evvolin.db.GrowthDBOpenHelper;
import obvetra.application.evvolin.widget.EvvoLinWidget;

import static obvetra.application.evvolin.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: the startup gate on the main screen, sign-up, the first baby, the first record,
 * sign-in errors, the drawer, and the baby chosen by the widget or the hunger notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @BeforeClass
    public static void server() {
        // Runs once before any test in the class; every backend call below goes to this server.
        TestBackend.start();
    }

    @Test
    public void newUserSignsUpAddsBabyAndRecordsFeed() {
        // A new phone: no account. (The logout clears what earlier tests left in memory.)
        BackendApi.deleteUserAndBabyDatas(RuntimeEnvironment.getApplication(), true, true, true, true);
        ActivityController<EvvoLin> main = Robolectric.buildActivity(EvvoLin.class,
                launcherIntent()).setup();

        // start asserts the intent's component, so the test fails here if the gate opened any
        // screen other than the intro.
        LoginIntroActivity intro = start(LoginIntroActivity.class, nextStarted(main.get()).intent);
        intro.findViewById(R.id.btSignUp).performClick();
        // The request intent is kept because finish needs it to deliver the login screen's result
        // to the intro screen as the answer to this request.
        ShadowActivity.IntentForResult toLogin = nextStarted(intro);
        final LoginActivity login = start(LoginActivity.class, toLogin.intent);
        type(login, R.id.etEmail, TestBackend.newEmail());
        type(login, R.id.etPassword, "secret12");
        type(login, R.id.etPasswordConfirm, "secret12");
        login.findViewById(R.id.btSubmit).performClick();
        // The login result reaches the intro screen only through its shadow; the next assertion
        // checks that the intro closes once it receives it.
        finish(login, intro, toLogin.intent);
        assertTrue(intro.isFinishing());

        // Back on the main screen the gate asks for the nickname, then the baby.
        final ProfileActivity user = start(ProfileActivity.class, nextStarted(back(main)).intent);
        type(user, R.id.etNickname, "Mum");
        user.findViewById(R.id.btSave).performClick();
        // No screen here asked for a result, so finish only checks RESULT_OK and delivers nothing.
        finish(user, null, null);

        final ProfileActivity baby = start(ProfileActivity.class, nextStarted(back(main)).intent);
        // The two profile screens differ only by this extra; the default of -1 makes a missing
        // extra fail the check.
        assertEquals(ProfileActivity.FRAGMENT_BABY_PROFILE,
                baby.getIntent().getIntExtra(ProfileActivity.EXTRA_FRAGMENT_ID, -1));
        type(baby, R.id.etBabyName, "Mia");
        baby.findViewById(R.id.rbGirl).performClick();
        baby.findViewById(R.id.btBabyDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar born = Calendar.getInstance();
        // Calendar.add rolls back across month and year; on 10 March this picks 18 February in a
        // non-leap year.
        born.add(Calendar.DAY_OF_MONTH, -20);
        picker.updateDate(born.get(Calendar.YEAR), born.get(Calendar.MONTH), born.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the dialog's button queued on the main looper before Save is tapped.
        ShadowLooper.idleMainLooper();
        baby.findViewById(R.id.btSave).performClick();
        finish(baby, null, null);

        EvvoLin home = back(main);
        // Waits for the gate's progress dialog to close and checks that the gate opened no further
        // screen.
        waitGateDone(home);
        assertEquals("Mia", text(home, R.id.tvBabyName));

        // A formula feed through the quick button and the editor.
        TestBackend.quickButton(home, R.string.dry_milk).performClick();
        ShadowActivity.IntentForResult toEditor = nextStarted(home);
        EvvoLinEditActivity editor = start(EvvoLinEditActivity.class, toEditor.intent);
        // Advances the main looper by two seconds so delayed work in the editor has run before the
        // amount is typed.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        type(editor, R.id.etAmount, "120");
        ((ViewGroup) editor.findViewById(R.id.saveView)).getChildAt(1).performClick();
        finish(editor, home, toEditor.intent);

        // text joins every TextView under the records layout, so the check passes if any shown row
        // holds both the label and 120.
        String row = text(home, R.id.lyRecords);
        assertTrue(row, row.contains(home.getString(R.string.dry_milk)) && row.contains("120"));
        final String babyId = BabyListManager.getInstance().getCurrentBabyId();
        // A one-element array lets the anonymous Callable hand the server's list out to the
        // assertion after waitFor.
        final ActivityRecordResult[][] onServer = new ActivityRecordResult[1][];
        // Polls the server until it holds exactly one record for the baby, because the upload may
        // finish after the save returns.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                onServer[0] = obvetra.application.evvolin.backend.api.Activity.getActivityRecord(
                        new ActivityRecordListParams(babyId), false).getData().getActivityRecordResults();
                return onServer[0].length == 1;
            }
        });
        // The formula quick button is stored on the server with the type dried_milk.
        assertEquals("dried_milk", onServer[0][0].getType());
    }

    @Test
    public void userSignsInAgainAfterLogoutAndWrongPassword() {
        String babyId = TestBackend.signUpWithBaby(10);
        // The email is read while a user is still cached; it is needed to sign in again after the
        // logout.
        String email = User.getCurrentUserFromCache().getEmail();

        // Logging out on the account screen starts the app anew; the gate offers sign-up or sign-in.
        ProfileActivity account = start(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class));
        account.findViewById(R.id.btLogout).performClick();
        // The main screen is built from the intent that the logout started, so it runs exactly as
        // it would after logging out.
        ActivityController<EvvoLin> main = Robolectric.buildActivity(EvvoLin.class, nextStarted(account).intent).setup();
        LoginIntroActivity intro = start(LoginIntroActivity.class, nextStarted(main.get()).intent);
        intro.findViewById(R.id.btSignIn).performClick();
        ShadowActivity.IntentForResult toLogin = nextStarted(intro);
        LoginActivity login = start(LoginActivity.class, toLogin.intent);
        signIn(login, email, "not-the-password");
        // The backend's refusal arrives later, so the test polls until any toast has been shown
        // before checking its text.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals(login.getString(R.string.backend_error_incorrect_password), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        // The second attempt succeeds only if this matches the password registered by
        // signUpWithBaby.
        signIn(login, email, "password1");
        finish(login, intro, toLogin.intent);
        EvvoLin home = back(main);
        waitGateDone(home);
        // After signing in again, the same baby becomes current and the home screen shows its
        // name.
        assertEquals(babyId, BabyListManager.getInstance().getCurrentBabyId());
        assertEquals("Baby", text(home, R.id.tvBabyName));
    }

    @Test
    public void rejectedTokenAsksForSignInAgain() {
        TestBackend.signUpWithBaby(10);
        String email = User.getCurrentUserFromCache().getEmail();
        // A token the server does not know, last checked more than a week ago.
        BackendApi.putAccessTokenToStore("expired-session");
        BackendApi.clearAccessTokenUpdateTime();

        ActivityController<EvvoLin> main = Robolectric.buildActivity(EvvoLin.class, launcherIntent()).setup();
        // With a rejected token the gate goes straight to the login screen, skipping the intro.
        LoginActivity login = start(LoginActivity.class, nextStarted(main.get()).intent);
        signIn(login, email, "password1");
        // The login screen was started without a caller here, so its result is only checked; back
        // resumes the main screen instead.
        finish(login, null, null);
        EvvoLin home = back(main);
        waitGateDone(home);
        assertEquals("Baby", text(home, R.id.tvBabyName));
    }

    @Test
    public void babyRemovedByItsParentShowsTheNoticeAtStart() {
        // A parent invites a caregiver, who joins and picks that baby.
        String babyId = TestBackend.signUpWithBaby(20);
        // Tokens are saved so the test can act as either account just by putting one into the
        // store.
        String parentToken = BackendApi.getAccessTokenFromStore();
        // Converts the response data to a JSON tree to read its code field.
        String code = new Gson().toJsonTree(Baby.createShareCode(babyId, "dad").getData())
                .getAsJsonObject().get("code").getAsString();
        // The second sign-up replaces the stored token with the caregiver's.
        TestBackend.signUpWithBaby(5);
        String caregiverToken = BackendApi.getAccessTokenFromStore();
        String caregiverId = User.getCurrentUserFromCache().get_id();
        assertTrue(Baby.registerShareCode(babyId, code).isOk());
        // The list is refreshed so the shared baby is known locally before it is made current.
        assertTrue(BabyListManager.getInstance().refresh().isOk());
        BabyListManager.getInstance().setCurrentBabyId(babyId);
        // The parent removes the caregiver.
        BackendApi.putAccessTokenToStore(parentToken);
        assertTrue(Baby.deleteRelation(babyId, caregiverId).isOk());
        BackendApi.putAccessTokenToStore(caregiverToken);

        ActivityController<EvvoLin> main = Robolectric.buildActivity(EvvoLin.class, launcherIntent()).setup();
        // The gate opens the notice screen, checked by its fragment id.
        ProfileActivity notice = start(ProfileActivity.class, nextStarted(main.get()).intent);
        assertEquals(ProfileActivity.FRAGMENT_RELATION_REMOVED,
                notice.getIntent().getIntExtra(ProfileActivity.EXTRA_FRAGMENT_ID, -1));
        notice.findViewById(R.id.btSave).performClick();
        finish(notice, null, null);
        waitGateDone(back(main));
        // After the notice is confirmed, the removed baby is gone from the local list and another
        // baby is current.
        assertNull(BabyListManager.getInstance().getBabyListItem(babyId, false));
        assertFalse(babyId.equals(BabyListManager.getInstance().getCurrentBabyId()));
    }

    @Test
    public void drawerOpensEachScreen() {
        TestBackend.signUpWithBaby(40);
        EvvoLin home = Robolectric.buildActivity(EvvoLin.class, launcherIntent()).setup().get();
        waitGateDone(home);

        // items and screens are paired by index; a new drawer entry needs its screen at the same
        // position.
        int[] items = {R.id.growth_diary, R.id.nav_growth_report, R.id.pattern, R.id.stat, R.id.register_alarm,
                R.id.nav_month_info, R.id.nav_vaccine, R.id.nav_settings};
        Class<?>[] screens = {Growth.class, GrowthReportActivity.class, EvvoLinPatternActivity.class,
                EvvoLinStatMainActivity.class, AlarmMain.class, EvvoLinDaysActivity.class, VaccineActivity.class,
                SettingsActivity.class};
        Activity[] opened = new Activity[items.length];
        for (int i = 0; i < items.length; i++) {
            selectDrawerItem(home, items[i]);
            // asSubclass turns the Class<?> into the Class<T extends Activity> that start
            // requires.
            opened[i] = start(screens[i].asSubclass(Activity.class), nextStarted(home).intent);
            // The screen's simple name is the failure message, so a failed assertion names the
            // screen that closed.
            assertFalse(screens[i].getSimpleName(), opened[i].isFinishing());
        }
        assertFalse(home.isFinishing());

        // From another top screen, home brings the main screen back and closes that screen.
        selectDrawerItem(opened[0], R.id.nav_home);
        assertEquals(EvvoLin.class.getName(), nextStarted(opened[0]).intent.getComponent().getClassName());
        assertTrue(opened[0].isFinishing());
    }

    @Test
    public void babyIdFromWidgetAndNotificationSwitchesBaby() {
        final String first = TestBackend.signUpWithBaby(50);
        final String second = TestBackend.addBaby("Second", 5);
        // Adding a baby makes it current, so the widget intent below must switch the current baby
        // back to the first one.
        assertEquals(second, BabyListManager.getInstance().getCurrentBabyId());

        // The widget's tap opens the app in a new task with its baby.
        Intent widget = new Intent(RuntimeEnvironment.getApplication(), EvvoLin.class)
                .putExtra(EvvoLinWidget.EXTRA_KEY_SELECTED_BABY_ID, first)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // A fresh main screen built with the widget's flags and extra, as a tap on the widget
        // would start it.
        ActivityController<EvvoLin> main = Robolectric.buildActivity(EvvoLin.class, widget).setup();
        waitGateDone(main.get());
        assertEquals(first, BabyListManager.getInstance().getCurrentBabyId());
        assertEquals("Baby", text(main.get(), R.id.tvBabyName));

        // The hunger notification reaches the running screen through onNewIntent.
        Intent notification = new Intent(RuntimeEnvironment.getApplication(), EvvoLin.class)
                .putExtra("extra_baby_id", second)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // newIntent delivers the notification to the existing main screen rather than building a
        // new one.
        main.newIntent(notification);
        // Runs the baby switch queued on the main looper before the name is read.
        ShadowLooper.idleMainLooper();
        assertEquals(second, BabyListManager.getInstance().getCurrentBabyId());
        assertEquals("Second", text(main.get(), R.id.tvBabyName));

        // An id that is not one of the user's babies changes nothing.
        main.newIntent(new Intent(notification).putExtra("extra_baby_id", "no-such-baby"));
        assertEquals(second, BabyListManager.getInstance().getCurrentBabyId());
    }

    @Test
    public void legacyDatabasesAreMovedIntoTheAccountOnce() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The sync managers are reset before sign-up so this test's account is the one the legacy
        // data is moved into.
        TestBackend.freshSyncManagers(app);
        TestBackend.signUpWithBaby(30);
        String userId = User.getCurrentUserFromCache().get_id();
        // The activity and growth databases of the app before accounts are still on the phone.
        SQLiteDatabase legacy = app.openOrCreateDatabase(ActivityRecordSyncManager.LEGACY_DB_NAME, 0, null);
        legacy.execSQL("CREATE TABLE record (_id INTEGER PRIMARY KEY, type TEXT, millis INTEGER)");
        legacy.execSQL("INSERT INTO record (type, millis) VALUES (?, ?)", new Object[]{"dried_milk", 1L});
        legacy.close();
        // Opening the growth helper writably creates its database file, which the gate finds as
        // legacy data.
        new GrowthDBOpenHelper(app).getWritableDatabase().close();

        ActivityController<EvvoLin> main = Robolectric.buildActivity(EvvoLin.class, launcherIntent()).setup();
        // With legacy databases present, the gate opens the mode-change screen instead of going
        // through.
        ModeChangeActivity mode = start(ModeChangeActivity.class, nextStarted(main.get()).intent);
        mode.findViewById(R.id.btStart).performClick();
        finish(mode, null, null);
        String uploads = TestBackend.legacyUploads();
        // The match depends on the exact key order and the absence of spaces in the uploaded JSON.
        assertTrue(uploads, uploads.contains("\"user_oid\":\"" + userId + "\",\"kind\":\"activity\""));
        assertTrue(uploads, uploads.contains("\"user_oid\":\"" + userId + "\",\"kind\":\"diary\""));

        // Back on the main screen the gate goes through.
        waitGateDone(back(main));
    }

    //////////////////////////////////
    // helpers
    //////////////////////////////////

    private static Intent launcherIntent() {
        // Builds an intent like a launcher tap: the MAIN action, the LAUNCHER category and a new
        // task.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), EvvoLin.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Fails if the intent targets another class, so each step checks which screen the app
        // actually opened.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs the screen through create, start and resume, so its views exist and its first
        // work has run.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The screen started last, by any screen, once it has been started. Robolectric records every
     * start in two lists (plain and for a result); both records are taken.
     */
    private static ShadowActivity.IntentForResult nextStarted(final Activity activity) {
        // A one-element array lets the anonymous Callable hand the found start back to the caller.
        final ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits on the for-result list, since every start is recorded there, whether or
                // not a result was requested.
                next[0] = shadowOf(activity).getNextStartedActivityForResult();
                return next[0] != null;
            }
        });
        // Also removes the same start from the plain list; otherwise waitGateDone's check for no
        // started screen would still see it.
        shadowOf(activity).getNextStartedActivity();
        return next[0];
    }

    /** The gate (its progress dialog is the last dialog shown) has run and opened no screen. */
    private static void waitGateDone(Activity activity) {
        // Must be called while the gate's progress dialog is still the latest dialog; it is taken
        // once, before waiting.
        final android.app.Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !progress.isShowing();
            }
        });
        // A null here means the gate opened nothing new; earlier starts must already be consumed
        // by nextStarted.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** The user comes back to the main screen from a screen the gate opened. */
    private static EvvoLin back(ActivityController<EvvoLin> main) {
        // The order pause, stop, restart and resume is the lifecycle of a screen the user comes
        // back to.
        main.pause().stop().restart().resume();
        return main.get();
    }

    /** Waits until the screen closes; its result goes to the caller that asked for one. */
    private static void finish(final Activity screen, Activity caller, Intent request) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        // Every screen finished through this helper must set RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Only a screen started for a result by a known caller gets the result, delivered with the
        // original request intent.
        if (caller != null) {
            shadowOf(caller).receiveResult(request, shadowOf(screen).getResultCode(),
                    shadowOf(screen).getResultIntent());
        }
    }

    private static void signIn(LoginActivity login, String email, String password) {
        type(login, R.id.etEmail, email);
        type(login, R.id.etPassword, password);
        login.findViewById(R.id.btSubmit).performClick();
    }

    private static void selectDrawerItem(Activity activity, int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // performIdentifierAction returns false when the item is not found or not handled, which
        // fails the step.
        assertTrue(nav.getMenu().performIdentifierAction(itemId, 0));
    }

    private static void type(Activity activity, int viewId, String text) {
        ((EditText) activity.findViewById(viewId)).setText(text);
    }

    /** Every text shown in the view. */
    private static String text(Activity activity, int viewId) {
        StringBuilder out = new StringBuilder();
        collect(activity.findViewById(viewId), out);
        // trim drops the separator space added after the last text.
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        // EditText and Button are TextViews, so their text is collected too; other non-group views
        // add nothing.
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append(' ');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

}
