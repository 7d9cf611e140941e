/*
 * Tests the image picker in multi mode and in single-with-crop mode, the camera path, the file
 * chooser, the month CSV export and three developer screens, each reached from the screens that
 * use it. Robolectric runs with native graphics here, so the JPEGs the helpers write really encode
 * and decode. MediaProvider stands in for the MediaStore authority with one SQLite table that
 * putImage fills, and the picker builds its grid and folder list from that table. setUp clears
 * static state that survives between tests, then advances the clock two seconds. The waitFor
 * helpers alternate main-looper idles with 50 ms sleeps, so background loaders and backend calls
 * can post their results before the check runs.
 */
package obvetra.application.evvolin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import evvolin.imagepicker.ImagePicker;
import evvolin.imagepicker.ImagePickerActivity;
import evvolin.imagepicker.adapter.GalleryAdapter;
import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.Diary;
import obvetra.application.evvolin.backend.api.DiaryRecordSyncManager;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.ActivityRecord;
import obvetra.application.evvolin.backend.model.DiaryRecord;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.OptionBreastFeeding;
import obvetra.application.evvolin.backend.model.OptionDiaper;
import obvetra.application.evvolin.backend.model.OptionSleep;
import obvetra.application.evvolin.backend.test.ActivityRecordTestActivity;
import obvetra.application.evvolin.backend.test.DiaryRecordAdminActivity;
import obvetra.application.evvolin.backend.test.DiaryRecordTestActivity;
import obvetra.application.evvolin.db.GrowthDBOpenHelper;
import obvetra.application.evvolin.ui.FileChooserActivity;
import obvetra.application.evvolin.ui.thread.PhotoAlbumManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Photo picking (multi and cropped single), the file chooser, the month export and the developer
 * screens, each driven through the screens that use them against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickerExportTest {

    /** The device's image table: a MediaStore provider on an in-memory database. */
    public static class MediaProvider extends ContentProvider {
        /**
         * An in-memory database made in onCreate and closed in tearDown, so each test starts with
         * an empty image table.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The columns are the MediaStore.Images.Media keys that putImage writes and the picker
            // reads.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                    + " date_added INTEGER, mime_type TEXT, _size INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A URI ending in an id has more than three path segments: for example,
            // external/images/media/7 has four, so the caller's selection is replaced by "_id=7".
            if (uri.getPathSegments().size() > 3) {
                selection = "_id=" + ContentUris.parseId(uri);
            }
            return db.query("images", projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the collection URI, giving the single-image form that
            // query recognises.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public String getType(Uri uri) {
            // Every row in the table is a JPEG, so one fixed type is reported for any URI.
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Nothing is ever removed; 0 reports no rows affected.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates are ignored the same way and report 0 rows.
            return 0;
        }
    }

    private Application app;
    private MediaProvider media;
    /**
     * Each putImage takes the next value, so images added later have a larger date_added.
     */
    private long added = 1700000000L;

    @Before
    public void setUp() throws Exception {
        // Starts the test backend before anything in the app talks to it.
        TestBackend.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Registers the provider under MediaStore's authority, so the app's content resolver
        // queries for images reach this table.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Static state outlives a test while the clock and the storage folders restart with each:
        // the pickers' one-second guard against double taps and FileProvider's cached roots. The
        // clock starts near zero, inside such a guard, hence the two seconds.
        Field last = PhotoAlbumManager.class.getDeclaredField("mLastImagePickerLoadTime");
        last.setAccessible(true);
        // Zero marks the last picker load as long past, so the first picker opened in this test is
        // not treated as a double tap.
        last.setLong(null, 0);
        // FileProvider caches its path roots in a static map; clearing it makes the next use read
        // the roots for this test's storage folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // Two seconds clears the one-second guard from a clock that starts near zero.
        later(2000);
    }

    @After
    public void tearDown() {
        // Closes the in-memory table made by the provider's onCreate.
        media.db.close();
    }

    // ------------------------------------------------------------------ photo picking

    @Test
    public void growthEntryGetsTwoPhotosPickedFromOneFolder() {
        // Two images go into a DCIM folder named Family and one into a Pictures folder, so
        // choosing Family should narrow the grid from three images to two.
        TestBackend.signUpWithBaby(30);
        File family = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Family");
        String a = path(putImage(family, "a.jpg"));
        String b = path(putImage(family, "b.jpg"));
        putImage(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screens"), "c.jpg");

        // The "type_create" extra opens GrowthEdit for a new entry without going through Growth.
        GrowthEdit edit = Robolectric.buildActivity(GrowthEdit.class,
                new Intent(app, GrowthEdit.class).putExtra("extra_type", "type_create")).setup().get();
        edit.findViewById(R.id.btAddPhoto).performClick();
        // The photo button only records its start request; the picker is built from that same
        // intent.
        ShadowActivity.IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, request.intent)
                .setup().visible().get();
        GridView grid = picker.findViewById(evvolin.imagepicker.R.id.grid);
        // Position 0 of the grid is the camera cell, so three images make 4 cells.
        waitFor(() -> grid.getAdapter().getCount() == 4, "all three images and the camera cell");

        // open the folder list and choose "Family"
        picker.findViewById(evvolin.imagepicker.R.id.tvTitle).performClick();
        // The title click opens the folder list as a ListPopupWindow, and Robolectric keeps the
        // latest one on the application's shadow.
        ListPopupWindow folders = shadowOf(app).getLatestListPopupWindow();
        ListView list = folders.getListView();
        GalleryAdapter galleries = (GalleryAdapter) list.getAdapter();
        // The search starts at row 1, so row 0 is never taken as the Family folder.
        int row = 1;
        while (!"Family".equals(galleries.getItemTitle(row))) {
            row++;
        }
        list.performItemClick(null, row, row);
        // Choosing a folder reloads the grid, and 200 ms lets that reload run.
        later(200);
        // The camera cell plus Family's two images.
        assertEquals(3, grid.getAdapter().getCount());

        // Positions 1 and 2 are the two images that follow the camera cell.
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 2, 2);
        picker.findViewById(evvolin.imagepicker.R.id.btSave).performClick();
        // Saving finishes the picker with the chosen paths under "extra_result".
        assertTrue(picker.isFinishing());
        ArrayList<String> paths = shadowOf(picker).getResultIntent().getStringArrayListExtra("extra_result");
        assertEquals(2, paths.size());
        for (String p : paths) {
            // processed copies, the originals stay untouched
            assertFalse(p.equals(a) || p.equals(b));
            // The returned copies are real images: each decodes to a bitmap.
            assertNotNull(BitmapFactory.decodeFile(p));
        }

        // The picker's result is handed to GrowthEdit, which adds one photo view per path.
        shadowOf(edit).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(2, ((LinearLayout) edit.findViewById(R.id.lyPhotos)).getChildCount());
    }

    @Test
    public void babyProfilePhotoIsPickedCroppedAndSaved() {
        // One image is enough; single mode goes to cropping on the first tap.
        TestBackend.signUpWithBaby(30);
        putImage(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"), "baby.jpg");

        // The extra opens ProfileActivity on its baby-profile fragment.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent(app, ProfileActivity.class)
                .putExtra(ProfileActivity.EXTRA_FRAGMENT_ID, ProfileActivity.FRAGMENT_BABY_PROFILE)).setup().get();
        profile.findViewById(R.id.btPickPhoto).performClick();
        ShadowActivity.IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, request.intent)
                .setup().visible().get();
        GridView grid = picker.findViewById(evvolin.imagepicker.R.id.grid);
        // More than one cell means at least one image beside the camera cell.
        waitFor(() -> grid.getAdapter().getCount() > 1, "the image in the grid");

        // single mode: the tap goes straight on to the crop screen
        grid.performItemClick(null, 1, 1);
        // The tap started the crop screen for a result instead of returning straight away.
        ShadowActivity.IntentForResult crop = shadowOf(picker).getNextStartedActivityForResult();
        // The crop screen is only created, and whatever result it holds at that point is handed
        // back to the picker.
        Activity cropper = Robolectric.buildActivity(com.yalantis.ucrop.UCropActivity.class, crop.intent).create().get();
        shadowOf(picker).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        assertTrue(picker.isFinishing());
        ArrayList<String> paths = shadowOf(picker).getResultIntent().getStringArrayListExtra("extra_result");
        assertEquals(1, paths.size());
        File cropped = new File(paths.get(0));
        // The cropped image is written to the crop temp directory, not next to the original.
        assertEquals(new File(PhotoAlbumManager.getCropTempDirPath()), cropped.getParentFile());
        assertNotNull(BitmapFactory.decodeFile(cropped.getPath()));

        // The picker's result is passed to the profile as RESULT_OK, and saving then uploads the
        // picked photo.
        shadowOf(profile).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        profile.findViewById(R.id.btSave).performClick();
        waitFor(profile::isFinishing, "the profile saved");
        // After the save, the current baby's cached entry reports an image.
        assertTrue(BabyListManager.getInstance().getCurrentBabyListItem().isImageAvailable());
    }

    @Test
    public void multiPickerKeepsToItsMaximumAndCloseReturnsNothing() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Max");
        putImage(dir, "m1.jpg");
        putImage(dir, "m2.jpg");
        // A bare Activity is enough as caller, since only its started intent is read.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

        // A maximum of 1 with request code 200; the second tap below should not add a second path.
        new ImagePicker().multi().setMax(1).start(caller, 200);
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup().visible().get();
        GridView grid = picker.findViewById(evvolin.imagepicker.R.id.grid);
        // Two images plus the camera cell.
        waitFor(() -> grid.getAdapter().getCount() == 3, "both images");
        View done = picker.findViewById(evvolin.imagepicker.R.id.btSave);
        // Done stays disabled until something is selected.
        assertFalse(done.isEnabled());
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 2, 2);
        assertTrue(done.isEnabled());
        done.performClick();
        // Two taps but a maximum of one, so only one path comes back.
        assertEquals(1, shadowOf(picker).getResultIntent().getStringArrayListExtra("extra_result").size());

        // A second picker is opened from the same caller and closed without choosing anything.
        new ImagePicker().multi().setMax(1).start(caller, 200);
        ImagePickerActivity closed = Robolectric.buildActivity(ImagePickerActivity.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
        closed.findViewById(evvolin.imagepicker.R.id.btClose).performClick();
        assertTrue(closed.isFinishing());
        // Closing finishes the picker with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());
    }

    @Test
    public void cameraShotIsKeptInTheAppFolderAndCropped() throws Exception {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Shoot");
        // A fake camera activity is registered with an ACTION_IMAGE_CAPTURE filter in the default
        // category, so the capture intent has a handler to resolve to.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

        // The second argument names the subfolder of the app directory where camera shots are
        // kept, as the check on "diaper" below shows.
        PhotoAlbumManager.startForActivity(caller, "diaper");
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
        ((GridView) picker.findViewById(evvolin.imagepicker.R.id.grid)).performItemClick(null, 0, 0);
        // Position 0 is the camera cell, and tapping it starts ACTION_IMAGE_CAPTURE for a result.
        ShadowActivity.IntentForResult shot = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // the camera app writes its photo through the granted Uri
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes to the URI passed in EXTRA_OUTPUT, so the test writes real JPEG bytes
        // there before replying.
        try (java.io.OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(putFile(app.getCacheDir(), "shot.jpg").toPath()));
        }
        // The reply carries no data intent, because the photo is already at the output URI.
        shadowOf(picker).receiveResult(shot.intent, Activity.RESULT_OK, null);

        File[] kept = new File(Util.getEvvoLinDir(), "diaper").listFiles((d, n) -> n.endsWith(".jpg"));
        // Exactly one .jpg is kept in the app's diaper folder, and it decodes.
        assertEquals(1, kept.length);
        assertNotNull(BitmapFactory.decodeFile(kept[0].getPath()));
        // The kept shot then goes on to the crop screen, and its result becomes the picker's
        // single returned path.
        ShadowActivity.IntentForResult crop = shadowOf(picker).getNextStartedActivityForResult();
        Activity cropper = Robolectric.buildActivity(com.yalantis.ucrop.UCropActivity.class, crop.intent).create().get();
        shadowOf(picker).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        String cropped = shadowOf(picker).getResultIntent().getStringArrayListExtra("extra_result").get(0);
        assertEquals(PhotoAlbumManager.getCropTempDirPath(), new File(cropped).getParent());
        assertNotNull(BitmapFactory.decodeFile(cropped));
    }

    // ------------------------------------------------------------------ file chooser

    @Test
    public void fileChooserReturnsTheFilePickedInAFolder() throws Exception {
        // Backup holds one .csv and one .txt, so a ".csv" filter should hide the text file.
        File folder = new File(Environment.getExternalStorageDirectory(), "Backup");
        folder.mkdirs();
        File csv = new File(folder, "records.csv");
        Files.write(csv.toPath(), "a,b".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "notes.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));

        Intent intent = new Intent(app, FileChooserActivity.class)
                .putStringArrayListExtra(FileChooserActivity.KEY_FILTER_FILES_EXTENSIONS, new ArrayList<>(Arrays.asList(".csv")))
                .putExtra(FileChooserActivity.KEY_SORT_TYPE, FileChooserActivity.SORT_BY_NAME);
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, intent).setup().get();
        ListView list = chooser.findViewById(R.id.file_list);
        // Opening the folder replaces the rows with its contents.
        clickRow(list, "Backup");
        // the parent row and the one .csv file
        assertEquals(2, list.getAdapter().getCount());
        // Tapping a file finishes the chooser with RESULT_OK and the file's absolute path.
        clickRow(list, "records.csv");

        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(csv.getAbsolutePath(),
                shadowOf(chooser).getResultIntent().getStringExtra(FileChooserActivity.KEY_FILE_SELECTED));
    }

    // ------------------------------------------------------------------ export

    @Test
    public void monthOfDailyRecordsIsExportedToTheExportFolder() throws Exception {
        // Two feeds are made within the last few minutes and one 35 days back; 35 days is more
        // than any month's 31, so the old feed always lies in an earlier month than now.
        String babyId = TestBackend.signUpWithBaby(40);
        long now = System.currentTimeMillis();
        createRecord(babyId, "breast_feeding", now - 120000, "first feed");
        createRecord(babyId, "breast_feeding", now - 60000, "second feed");
        // 35 × 86,400,000 = 3,024,000,000 ms, beyond int range, hence the long literal.
        createRecord(babyId, "breast_feeding", now - 35 * 86400000L, "old feed");

        DataExportActivity export = Robolectric.buildActivity(DataExportActivity.class).setup().get();
        // a type without data offers no month
        export.findViewById(R.id.btGrowthDiary).performClick();
        // Growth-diary data was never created, so choosing it shows a no-data notice and leaves
        // the month selection hidden.
        waitFor(() -> ShadowDialog.getLatestDialog() != null, "the no-data notice");
        assertEquals(app.getString(R.string.data_for_this_is_not_found), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, export.findViewById(R.id.lySelectDataMonth).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        export.findViewById(R.id.btDailyRecord).performClick();
        // Daily records exist, so choosing them loads the months and shows the selection.
        waitFor(() -> export.findViewById(R.id.lySelectDataMonth).getVisibility() == View.VISIBLE, "the month selection");
        // the newest month comes first and is the one chosen
        String month = ((TextView) export.findViewById(R.id.btSelectDataExportMonth)).getText().toString();
        // The format uses the default locale, so the month text is compared the way the screen
        // formats it in that locale.
        assertTrue(month, month.contains(new java.text.SimpleDateFormat("MMM yyyy").format(new java.util.Date(now))));
        // Export asks for confirmation first; accepting it runs the export, and its result dialog
        // replaces the confirmation.
        export.findViewById(R.id.btExportData).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != confirm, "the export result");

        // Daily records go to Export/ACTIVITY under the app directory, one file for the chosen
        // month.
        File[] files = new File(Util.getEvvoLinDir(), "Export/ACTIVITY").listFiles();
        assertEquals(1, files.length);
        String csv = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        // Only the two feeds from the current month are in the CSV.
        assertTrue(csv, csv.contains("first feed") && csv.contains("second feed") && !csv.contains("old feed"));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The result dialog names the file's path, and the file has been passed to the media
        // scanner.
        assertTrue(message.getText().toString().contains(files[0].getAbsolutePath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getAbsolutePath()));

        // send by e-mail: a chooser for the file shared through the app's FileProvider
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        // Runs the posted work that starts the chooser.
        shadowOf(Looper.getMainLooper()).idle();
        // The started activity is a chooser, and the send intent it wraps sits under EXTRA_INTENT.
        Intent send = shadowOf(export).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is a content URI from the app's FileProvider, not a file path.
        assertEquals("content", stream.getScheme());
        // Reading through the content resolver gives back the exported CSV.
        try (java.io.InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("second feed"));
        }
    }

    // ------------------------------------------------------------------ developer screens

    @Test
    public void activityRecordTestScreenShowsEachCallsResult() throws Exception {
        // Feeding, diaper and sleep records are seeded because the recent-records button reads the
        // latest of each.
        String babyId = TestBackend.signUpWithBaby(20);
        long now = System.currentTimeMillis();
        // the recent-records button reads the latest feeding, diaper and sleep
        createRecord(babyId, "breast_feeding", now - 400000, null);
        createRecord(babyId, "diaper", now - 300000, null);
        createRecord(babyId, "sleep", now - 200000, null);
        // An empty legacy database must exist for the import button to report success.
        legacyDatabase(ActivityRecordSyncManager.class, ActivityRecordSyncManager.LEGACY_DB_NAME);
        Uri photo = putImage(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"), "p.jpg");

        ActivityRecordTestActivity screen = Robolectric.buildActivity(ActivityRecordTestActivity.class).setup().get();
        // Each button writes its outcome to tvResult, and tap waits until the given check accepts
        // that text.
        tap(screen, R.id.btSelectBaby, t -> t.equals("babyOid = " + babyId));
        pickPhoto(screen, R.id.btSelectPicture, photo);
        // Create is accepted once the result contains that fixed text.
        tap(screen, R.id.btCreate, t -> t.contains("잘먹음"));
        // After update, the record JSON holds a non-empty images array, so the picked photo was
        // attached.
        tap(screen, R.id.btUpdate, t -> t.contains("\"images\":[{"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ivResultPicture).getVisibility());
        // Any text passes; the point is the hidden picture view checked next.
        tap(screen, R.id.btResetImage, t -> true);
        assertEquals(View.GONE, screen.findViewById(R.id.ivResultPicture).getVisibility());
        tap(screen, R.id.btDelete, t -> t.equals("delete ok!"));
        tap(screen, R.id.btGet, t -> t.startsWith("{") && t.contains(babyId));
        tap(screen, R.id.btGetYesterdayList, t -> t.startsWith("{"));
        // (?s) lets . match newlines, so the text must start with a word ending in "Stat:" on its
        // own line, followed by anything.
        tap(screen, R.id.btGetYesterdayStat, t -> t.matches("(?s)\\w+Stat:\n.*"));
        tap(screen, R.id.btRecent, t -> t.startsWith("feeding: "));
        tap(screen, R.id.btBulk, t -> t.startsWith("{"));
        tap(screen, R.id.btImportLegacyDatabase, t -> t.equals("OK. Legacy db was imported."));
        tap(screen, R.id.btDownSync, t -> t.equals("OK. down-sync finished."));
        tap(screen, R.id.btUpSync, t -> t.equals("OK. up-sync finished."));
    }

    @Test
    public void diaryRecordTestScreenShowsEachCallsResult() throws Exception {
        // Only a baby is needed; this screen creates its own diary record.
        String babyId = TestBackend.signUpWithBaby(20);
        legacyDatabase(DiaryRecordSyncManager.class, GrowthDBOpenHelper.DB_NAME);
        Uri photo = putImage(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"), "d.jpg");

        DiaryRecordTestActivity screen = Robolectric.buildActivity(DiaryRecordTestActivity.class).setup().get();
        tap(screen, R.id.btSelectBaby, t -> t.equals("babyOid = " + babyId));
        tap(screen, R.id.btGrowthChartData, t -> t.startsWith("Growth Chart Data: "));
        // Create shows only the new record's id, a single run of word characters.
        tap(screen, R.id.btCreate, t -> t.matches("\\w+"));
        pickPhoto(screen, R.id.btSelectPicture, photo);
        tap(screen, R.id.btUpdate, t -> t.equals("true"));
        tap(screen, R.id.btGet, t -> t.startsWith("{") && t.contains("잘놀고 잘먹음"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ivResultPicture).getVisibility());
        ((EditText) screen.findViewById(R.id.etTargetDays)).setText("24");
        // The target-days field is filled before the public-list call that reads it.
        tap(screen, R.id.btPublic, t -> t.startsWith("{"));
        tap(screen, R.id.btChangeScope, t -> t.equals("true"));
        tap(screen, R.id.btDelete, t -> t.equals("delete ok!"));
        tap(screen, R.id.btImportLegacyDatabase, t -> t.equals("OK. Legacy db was imported."));
        tap(screen, R.id.btDownSync, t -> t.equals("OK. down-sync finished."));
        tap(screen, R.id.btUpSync, t -> t.equals("OK. up-sync finished."));
        // Resetting the image hides the result picture that the get call showed.
        tap(screen, R.id.btResetImage, t -> true);
        assertEquals(View.GONE, screen.findViewById(R.id.ivResultPicture).getVisibility());
    }

    /**
     * Seeds a public diary with one image, checks that a non-admin lookup by id fails, then grants
     * the admin role and changes the diary's scope to family.
     */
    @Test
    public void diaryAdminScreenFindsADiaryAndMakesItFamilyOnlyForAdmins() throws Exception {
        String babyId = TestBackend.signUpWithBaby(20);
        File jpeg = putFile(new File(app.getCacheDir(), "admin"), "x.jpg");
        Image image = ImageApi.uploadDiaryImage(jpeg).getData();
        DiaryRecord diary = new DiaryRecord();
        diary.setBaby_oid(babyId);
        diary.setDateAsISO8601(new java.util.Date());
        diary.setDesc("public note");
        // The diary starts as public with share type "T", so the change to family below can be
        // seen.
        diary.setShared_scope("public");
        diary.setShare_type("T");
        diary.setImages(new Image[]{image});
        String diaryId = Diary.createDiaryRecord(diary).getData();

        DiaryRecordAdminActivity screen = Robolectric.buildActivity(DiaryRecordAdminActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.etDiaryId)).setText(diaryId);
        // not an administrator yet: the server's refusal is shown
        tap(screen, R.id.btGetDairy, t -> !t.equals("일기 가져오기 실행중") && !t.contains(diaryId));

        // The lookup run before this, without admin rights, showed the server's refusal; the role
        // is now granted on the backend for the cached user's e-mail.
        TestBackend.grantRole(User.getCurrentUserFromCache().getEmail(), User.ROLE_ID_FOR_ADMIN);
        // The profile is fetched again so the cached user carries the new role, which Util.isAdmin
        // then reads.
        assertTrue(User.getUserProfile().isOk());
        assertTrue(Util.isAdmin());
        tap(screen, R.id.btGetDairy, t -> t.contains(diaryId) && t.contains("public note"));
        // The picture loads after the text, so it gets its own wait.
        waitFor(() -> screen.findViewById(R.id.ivResultPicture0).getVisibility() == View.VISIBLE, "the diary's image");
        tap(screen, R.id.btChangeScopeToFamily, t -> t.equals("Changed to FAMILY!"));
        // The server now holds the scope "family".
        assertEquals("family", Diary.getDiaryRecordById(diaryId).getData().getShared_scope());
    }

    // ------------------------------------------------------------------ helpers

    /** Writes a small JPEG into dir and lists it in the device's image table. */
    private Uri putImage(File dir, String name) {
        // Each image gets the next date_added value and its real size, and the content URI
        // returned holds the new row's id.
        File file = putFile(dir, name);
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Images.Media.DATE_ADDED, added++);
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        v.put(MediaStore.Images.Media.SIZE, file.length());
        return app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    private static File putFile(File dir, String name) {
        dir.mkdirs();
        File file = new File(dir, name);
        // A 64×48 bitmap in one solid colour, compressed as JPEG, gives a small file that decodes.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            // An I/O failure becomes a test failure rather than a checked exception, so callers
            // need no throws clause.
            throw new AssertionError(e);
        }
        return file;
    }

    private String path(Uri uri) {
        // Resolves the content URI to a file path with the app's own helper, the same one the
        // screens use.
        return Util.getPathFromUri(app, uri);
    }

    /**
     * An empty pre-account database where the sync manager looks for it. The manager keeps the
     * context of the first test that started the app (init ignores later ones), so its own is used.
     */
    private static void legacyDatabase(Class<?> manager, String name) throws Exception {
        // Reads the manager's static context by reflection and creates the database under that
        // context's database path.
        Field context = manager.getDeclaredField("mCtx");
        context.setAccessible(true);
        File file = ((android.content.Context) context.get(null)).getDatabasePath(name);
        // An existing file is kept, since a database made in an earlier test may already be there.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            SQLiteDatabase.openOrCreateDatabase(file, null).close();
        }
    }

    /**
     * Creates one activity record on the server with equal start and end times, an option matching
     * its type and a temporary id built from the start time.
     */
    private static void createRecord(String babyId, String type, long startMillis, String desc) {
        ActivityRecord record = new ActivityRecord();
        record.setBaby_oid(babyId);
        record.setType(type);
        // Times are sent as seconds with a fraction: 1,500 ms becomes 1.5.
        record.setStarted_at(startMillis / 1000.0);
        record.setEnded_at(startMillis / 1000.0);
        record.setTemp_id("" + startMillis);
        record.setDesc(desc);
        if ("diaper".equals(type)) {
            record.setOption(new OptionDiaper("pee", "FFFF00"));
        } else if ("sleep".equals(type)) {
            // The sleep option's end date is 600,000 ms, that is ten minutes, after the start.
            record.setOption(new OptionSleep("day", 600, new java.util.Date(startMillis + 600000)));
        } else {
            // Any type other than diaper or sleep gets a breast-feeding option.
            OptionBreastFeeding bf = new OptionBreastFeeding();
            bf.setDuration(600);
            bf.setDirection("L");
            record.setOption(bf);
        }
        // The fully qualified name is needed because android.app.Activity is imported under the
        // same simple name.
        assertTrue(obvetra.application.evvolin.backend.api.Activity.createActivityRecord(record).isOk());
    }

    /** The developer screens' picture button: the gallery answers with the image's content Uri. */
    private static void pickPhoto(Activity screen, int button, Uri photo) {
        screen.findViewById(button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // These screens use the system ACTION_PICK gallery, not the app's own image picker.
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        // The screen shows the path it resolved from the URI, and that path must be an existing
        // file.
        String path = ((TextView) screen.findViewById(R.id.tvResult)).getText().toString();
        assertTrue(path, new File(path).isFile());
    }

    private static void tap(Activity screen, int button, Predicate<String> expected) {
        screen.findViewById(button).performClick();
        TextView result = screen.findViewById(R.id.tvResult);
        // On timeout, the message names the button by its resource entry name and shows the last
        // result text.
        waitFor(() -> expected.test(result.getText().toString()),
                () -> screen.getResources().getResourceEntryName(button) + " shows " + result.getText());
    }

    private static void clickRow(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView builds each row straight from the adapter, so the search works without a
            // layout pass.
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.tvFileName)).getText().toString())) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        // Thrown when no row carries that file name, for example when the filter hid it.
        throw new AssertionError("no row " + name);
    }

    private static void later(long millis) {
        // idleFor moves the main looper's clock forward and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper while background work finishes, for at most about five seconds. */
    private static void waitFor(BooleanSupplier done, String what) {
        // Wraps the fixed description for the Supplier overload.
        waitFor(done, () -> what);
    }

    private static void waitFor(BooleanSupplier done, Supplier<String> what) {
        // Up to 300 rounds of an idle and a 50 ms sleep, so up to 15 s of sleeping before the
        // final check.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle picks up a result posted during the final sleep, before the assertion
        // decides.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("waiting for " + what.get(), done.getAsBoolean());
    }
}
