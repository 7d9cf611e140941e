/*
 * Starts the app's launcher activity under Robolectric the way a home screen would, follows one
 * hop if that activity opens another, then prints the visible text of the screen left showing and
 * saves a PNG of its window. TestBackend.start runs once before the single test. The test waits
 * for the startup gate dialog to close before it reads which activity was started next.
 */
package obvetra.application.evvolin;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The start command: launches the manifest's launcher activity the way Android does, against the
 * stand-in backend, prints what the first screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @BeforeClass
    public static void server() {
        TestBackend.start();
    }

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Resolves the entry point from the manifest's MAIN/LAUNCHER declaration in this package
        // instead of naming a class, so the test follows whatever activity is declared there.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        // Exactly one launcher activity is required; with none or several, the choice below would
        // be ambiguous.
        assertEquals(1, found.size());
        // An explicit component plus NEW_TASK gives the activity the same kind of intent a
        // home-screen launch delivers.
        launch.setClassName(app, found.get(0).activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The class is loaded by name, and asSubclass throws if it is not an Activity. setup runs
        // create, start and resume, and visible attaches the window so it can be measured and
        // drawn.
        android.app.Activity first = Robolectric.buildActivity(
                Class.forName(found.get(0).activityInfo.name).asSubclass(android.app.Activity.class), launch)
                .setup().visible().get();
        // Drains work posted during startup so any gate dialog already exists before it is looked
        // up.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The startup gate checks the account on a worker thread while its progress dialog shows.
        android.app.Dialog gate = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // With no dialog shown there is nothing to wait for.
        if (gate != null) {
            TestBackend.waitFor(() -> !gate.isShowing());
        }
        // Null when the first activity started nothing; the first activity is then the one
        // reported and drawn.
        Intent next = Shadows.shadowOf(first).getNextStartedActivity();
        android.app.Activity shown = first;
        if (next != null) {
            System.out.println("start: " + first.getClass().getSimpleName() + " opened " + next.getComponent().getShortClassName());
            // Robolectric only records started intents, so the second activity is built here from
            // that recorded intent.
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(android.app.Activity.class), next).setup().visible().get();
        }
        View root = shown.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        // Only the content area is walked, which leaves out decor such as the action bar.
        collect(shown.findViewById(android.R.id.content), text);
        System.out.println("start: " + shown.getClass().getSimpleName() + " shows:" + text);
        // Uses the decor view's laid-out size. Bitmap.createBitmap throws if either side is zero.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // A relative path, resolved against the working directory; the target directory must
        // already exist.
        try (FileOutputStream o = new FileOutputStream("target/start.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    /**
     * Walks depth first and drops an invisible or gone view together with its whole subtree. Each
     * non-empty TextView is appended on its own indented line, in tree order.
     */
    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("\n  ").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
