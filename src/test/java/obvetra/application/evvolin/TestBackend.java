package obvetra.application.evvolin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.Auth;
import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.DiaryRecordSyncManager;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.UserProfile;
import org.robolectric.shadows.ShadowLooper;

import stubs.backend.Server;

import static org.junit.Assert.assertTrue;

/** Starts the stand-in backend for the tests and makes test users through the app's own API. */
public final class TestBackend {
    private static final AtomicInteger sUsers = new AtomicInteger();

    /**
     * The pom points the app's server setting (evvolin.server) at a free port on 127.0.0.1; the
     * server is started there once per JVM, whichever Robolectric sandbox asks first.
     */
    public static void start() {
        synchronized (System.class) {
            if (System.getProperty("evvolin.server.started") == null) {
                String url = System.getProperty("evvolin.server");
                // kept in the system properties (shared by every sandbox) for grantRole
                System.getProperties().put("evvolin.server.instance",
                        Server.start(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1))));
                System.setProperty("evvolin.server.started", "true");
            }
        }
    }

    /**
     * Gives the account with this e-mail a role on the running server (Server.grantRole, e.g.
     * User.ROLE_ID_FOR_ADMIN). The server may come from another sandbox's class loader, so it is
     * called by reflection.
     */
    public static void grantRole(String email, long roleId) throws Exception {
        start();
        Object server = System.getProperties().get("evvolin.server.instance");
        server.getClass().getMethod("grantRole", String.class, long.class).invoke(server, email, roleId);
    }

    /** A new e-mail address on every call, so tests sharing the server never meet. */
    public static String newEmail() {
        return "user" + System.nanoTime() + "_" + sUsers.incrementAndGet() + "@test.example";
    }

    /**
     * Signs a new user up through the app's own API, with a profile and one baby born
     * daysOld days ago that becomes the current baby. Returns the baby id.
     */
    public static String signUpWithBaby(int daysOld) {
        start();
        String email = newEmail();
        assertTrue(Auth.signUpByEmail(email, "password1", TimeZone.getDefault().getID()).isOk());
        UserProfile user = new UserProfile();
        user.setEmail(email);
        user.setNickname("Parent");
        assertTrue(User.updateUserProfile(user).isOk());
        assertTrue(User.getUserProfile().isOk());
        return addBaby("Baby", daysOld);
    }

    /** Adds a baby born daysOld days ago to the signed-in user; it becomes the current baby. */
    public static String addBaby(String name, int daysOld) {
        BabyProfile baby = new BabyProfile();
        baby.setName(name);
        baby.setWas_born(true);
        baby.setSex(Baby.SEX_TYPE_BOY);
        baby.setBirthday(new SimpleDateFormat("yyyyMMdd", Locale.US)
                .format(new Date(System.currentTimeMillis() - daysOld * 86400000L)));
        BackendResult<String> created = Baby.createBabyInfo(baby);
        assertTrue(created.isOk());
        assertTrue(BabyListManager.getInstance().refresh().isOk());
        BabyListManager.getInstance().setCurrentBabyId(created.getData());
        return created.getData();
    }

    /** The main screen's quick-record button with this title. */
    public static android.widget.Button quickButton(android.app.Activity main, int titleRes) {
        String title = main.getString(titleRes);
        android.view.ViewGroup grid = main.findViewById(R.id.gridDailyButtons);
        for (int i = 0; i < grid.getChildCount(); i++) {
            android.widget.Button button = (android.widget.Button) grid.getChildAt(i);
            if (title.contentEquals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("no button " + title);
    }

    /**
     * Runs the main looper until condition holds (background tasks post back to it), at most 15 s.
     */
    public static void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 750; i++) {
                ShadowLooper.idleMainLooper();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out");
    }

    /**
     * SettingsUtil is a process singleton that keeps the preferences of the Application it was
     * made with; Robolectric gives every test a new Application in the same class loader, so a
     * later test would read an earlier test's settings. Binds it to this test's Application.
     */
    public static void freshSettings(android.content.Context app) {
        org.robolectric.util.ReflectionHelpers.setStaticField(SettingsUtil.class, "sInstance", null);
        SettingsUtil.initializeInstance(app);
    }

    /**
     * The record sync managers are process singletons too and keep the Context and preferences of
     * the Application they were made with; binds them to this test's Application.
     */
    public static void freshSyncManagers(android.content.Context app) {
        org.robolectric.util.ReflectionHelpers.setStaticField(ActivityRecordSyncManager.class, "sInstance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(DiaryRecordSyncManager.class, "sInstance", null);
        ActivityRecordSyncManager.init(app);
        DiaryRecordSyncManager.init(app);
    }

    /** The legacy database uploads the running server keeps (Records.legacyUploads), as JSON text. */
    public static String legacyUploads() {
        Object server = System.getProperties().get("evvolin.server.instance");
        Object records = org.robolectric.util.ReflectionHelpers.getField(server, "records");
        return String.valueOf((Object) org.robolectric.util.ReflectionHelpers.getField(records, "legacyUploads"));
    }
}
