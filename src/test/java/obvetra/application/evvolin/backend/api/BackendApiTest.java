/*
 * Exercises each backend API class against a local test server started once for the class, then
 * checks the shared transport behaviour: the token cookie in the store and how unreachable hosts
 * and non-200 replies become the client network error code. Most tests begin with
 * TestBackend.signUpWithBaby and use the id it returns as the baby id. The static API classes then
 * work from the login state that sign-up left in the store, and one test shows that without a
 * token the server answers INVALID_TOKEN. Small helpers create activity records and weighted diary
 * entries and read error codes. Many results are checked through their Gson JSON tree instead of
 * getters.
 */
package obvetra.application.evvolin.backend.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import obvetra.application.evvolin.TestBackend;
import obvetra.application.evvolin.backend.model.ActivityRecord;
import obvetra.application.evvolin.backend.model.ActivityRecordListParams;
import obvetra.application.evvolin.backend.model.ActivityRecordResult;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.DataExportParams;
import obvetra.application.evvolin.backend.model.DataExportResult;
import obvetra.application.evvolin.backend.model.DiaryRecord;
import obvetra.application.evvolin.backend.model.DiaryRecordResult;
import obvetra.application.evvolin.backend.model.ExportCountListParams;
import obvetra.application.evvolin.backend.model.ExportCountListResult;
import obvetra.application.evvolin.backend.model.GrowthChartDataResult;
import obvetra.application.evvolin.backend.model.GrowthData;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.OptionBreastFeeding;
import obvetra.application.evvolin.backend.model.OptionDiaper;
import obvetra.application.evvolin.backend.model.RecentActivityRecordParams;
import obvetra.application.evvolin.backend.model.RecentActivityRecordResult;
import obvetra.application.evvolin.backend.model.StatisticResult;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.application.evvolin.backend.model.Account.FindAccountResult;
import obvetra.application.evvolin.backend.model.Account.FindAccountUserParams;
import obvetra.application.evvolin.backend.model.Auth.SignInResult;
import obvetra.application.evvolin.backend.model.Group.GroupingResult;
import obvetra.application.evvolin.backend.model.QuickNote.QuickNoteResult;
import obvetra.application.evvolin.backend.model.Thread.Tag;
import obvetra.application.evvolin.backend.model.Thread.UploadThreadParams;
import obvetra.application.evvolin.backend.model.Vaccine.VaccineItemResult;
import obvetra.application.evvolin.backend.model.Vaccine.VaccineUpdateParams;
import obvetra.application.evvolin.data.vaccine.VaccineRecordItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The backend API classes against the stand-in server: one test per API group, then the shared
 * transport rules (login cookie, failures as client network error).
 */
@RunWith(RobolectricTestRunner.class)
public class BackendApiTest {

    /**
     * Runs once before any test, so data one test creates stays on the server for the tests after
     * it; the nickname search below appends System.nanoTime() so that it finds only its own
     * account.
     */
    @BeforeClass
    public static void server() {
        TestBackend.start();
    }

    /**
     * Lets a test read a model's fields by their JSON names when it uses no getters for them; a
     * null model serializes to JsonNull, and getAsJsonObject then throws instead of returning
     * null.
     */
    private static JsonObject json(Object model) {
        return new Gson().toJsonTree(model).getAsJsonObject();
    }

    /**
     * Asserts failure first, so a call that unexpectedly succeeds fails the test here instead of
     * reaching getBackendError on a successful result.
     */
    private static String code(BackendResult<?> result) {
        assertFalse(result.isOk());
        return result.getBackendError().getCode();
    }

    /** Start of today in the device time zone, in seconds. */
    private static double todayStart() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // The long millisecond count is divided as an integer and then widened to double; after
        // the fields above are cleared no fraction is lost, so 1700006400000 ms gives
        // 1700006400.0.
        return c.getTimeInMillis() / 1000L;
    }

    /**
     * startedAt is in seconds, like todayStart(). The helper fails the test as soon as the server
     * refuses the record, and it returns the server's copy, which carries the id and updated time
     * the tests compare.
     */
    private static ActivityRecordResult record(String babyId, String type, double startedAt, Object option) {
        ActivityRecord r = new ActivityRecord();
        r.setBaby_oid(babyId);
        r.setType(type);
        r.setStarted_at(startedAt);
        r.setOption(option);
        BackendResult<ActivityRecordResult> created = Activity.createActivityRecord(r);
        assertTrue(created.isOk());
        return created.getData();
    }

    /**
     * Dates the entry now and gives it only a weight in kilograms; the diary list, growth chart
     * and grouping tests read that weight back, and the return value is the id the server gave.
     */
    private static String diaryWithWeight(String babyId, float kg) {
        DiaryRecord d = new DiaryRecord();
        d.setBaby_oid(babyId);
        d.setDateAsISO8601(new Date());
        d.setDesc("First smile");
        d.setShared_scope("family");
        d.setShare_type("T");
        GrowthData growth = new GrowthData();
        growth.setWeight(new GrowthData.ValueWithUnit(kg, "kg"));
        d.setGrowth(growth);
        BackendResult<String> created = Diary.createDiaryRecord(d);
        assertTrue(created.isOk());
        return created.getData();
    }

    @Test
    public void auth_signUpSignIn_wrongPasswordRefused() {
        String email = TestBackend.newEmail();
        BackendResult<String> signedUp = Auth.signUpByEmail(email, "secret12", TimeZone.getDefault().getID());
        assertTrue(signedUp.isOk());
        // Sign-up must leave the returned login id and the email login method in the store, and
        // later calls rely on them.
        assertEquals(signedUp.getData(), Auth.getLoginIdFromStore());
        assertEquals(Auth.EMAIL, Auth.getLoginMethodFromStore());
        // The address just registered is now taken, so checkEmail fails with NOT_AVAILABLE_EMAIL.
        assertEquals(BackendApi.ResponseErrorCode.NOT_AVAILABLE_EMAIL, code(Auth.checkEmail(email)));

        BackendResult<SignInResult> signedIn = Auth.signInByEmail(email, "secret12");
        assertTrue(signedIn.isOk());
        assertEquals(signedUp.getData(), signedIn.getData().getId());
        assertEquals(Auth.SIGN_IN_STATUS_NEED_PROFILE, signedIn.getData().getStatus());

        // The same account with a different password must fail with INCORRECT_PASSWORD and not
        // some generic error.
        assertEquals(BackendApi.ResponseErrorCode.INCORRECT_PASSWORD, code(Auth.signInByEmail(email, "wrong")));
    }

    @Test
    public void user_profileUpdatedAndRead() {
        TestBackend.signUpWithBaby(30);
        UserProfile profile = User.getCurrentUserFromCache();
        profile.setNickname("Grandma");
        assertTrue(User.updateUserProfile(profile).isOk());

        // The values are read from the cache after a fresh fetch, and the email is compared as
        // well, so the update must not drop fields the test left unchanged.
        assertTrue(User.getUserProfile().isOk());
        assertEquals("Grandma", User.getCurrentUserFromCache().getNickname());
        assertEquals(profile.getEmail(), User.getCurrentUserFromCache().getEmail());
    }

    @Test
    public void baby_createdAndShared() {
        String babyId = TestBackend.signUpWithBaby(30);
        BackendResult<BabyProfileResult> baby = Baby.getBabyProfile(babyId);
        assertTrue(baby.isOk());
        assertEquals("Baby", baby.getData().getName());
        // A newly created baby has a single relation; registering the share code below must raise
        // this to two.
        assertEquals(1, baby.getData().getRelations().length);

        JsonObject share = json(Baby.createShareCode(babyId, "dad").getData());
        String shareCode = share.get("code").getAsString();
        assertEquals("dad", share.get("relation").getAsString());
        // The code's own creator cannot use it, so the check fails until a different user is
        // signed in.
        assertEquals(BackendApi.ResponseErrorCode.CANNOT_INVITE_FOR_ONESELF, code(Baby.checkShareCode(shareCode)));

        // Signing up again replaces the stored login, so the share-code check and register calls
        // below act as the second user.
        TestBackend.signUpWithBaby(10);
        JsonObject check = json(Baby.checkShareCode(shareCode).getData());
        assertEquals(babyId, check.get("baby_oid").getAsString());
        assertEquals("Baby", check.get("baby_name").getAsString());
        assertEquals("Parent", check.get("inviter_nickname").getAsString());
        assertTrue(Baby.registerShareCode(babyId, shareCode).isOk());
        assertEquals(2, Baby.getBabyProfile(babyId).getData().getRelations().length);
    }

    @Test
    public void activity_createdListedDailyAndRecent() {
        String babyId = TestBackend.signUpWithBaby(30);
        double day = todayStart();
        OptionBreastFeeding feeding = new OptionBreastFeeding();
        feeding.setDirection("L");
        feeding.setDuration(600);
        // The offsets are seconds after local midnight: feeding at 3600 (01:00) and the diaper at
        // 7200 (02:00), so both fall in today's daily bucket.
        ActivityRecordResult fed = record(babyId, "breast_feeding", day + 3600, feeding);
        ActivityRecordResult pee = record(babyId, "diaper", day + 7200, new OptionDiaper("pee", null));
        assertEquals(babyId, fed.getBaby_oid());
        assertTrue(fed.get_id() != null && fed.getUpdated_at() > 0);

        ActivityRecordListParams params = new ActivityRecordListParams(babyId);
        params.setSize(10);
        // The list comes newest first, so the 02:00 diaper record is at index 0 and the feeding at
        // index 1. toActivityRecord must restore the option as an OptionBreastFeeding, or the cast
        // fails.
        ActivityRecordResult[] list = Activity.getActivityRecord(params, true).getData().getActivityRecordResults();
        assertEquals(2, list.length);
        assertEquals(pee.get_id(), list[0].get_id());
        assertEquals("L", ((OptionBreastFeeding) list[1].toActivityRecord().getOption()).getDirection());

        // Only the diaper type is requested, so the single day returned holds just the pee record,
        // and that day's date is today's local midnight in seconds.
        JsonObject daily = json(Activity.getDailyActivityRecords(babyId, 0, null, new String[]{"diaper"},
                TimeZone.getDefault().getID()).getData());
        JsonArray days = daily.getAsJsonArray("list");
        assertEquals(1, days.size());
        assertEquals(day, days.get(0).getAsJsonObject().get("date").getAsDouble(), 0.001);
        JsonArray dayRecords = days.get(0).getAsJsonObject().getAsJsonArray("records");
        assertEquals(1, dayRecords.size());
        assertEquals(pee.get_id(), dayRecords.get(0).getAsJsonObject().get("_id").getAsString());

        RecentActivityRecordParams recent = new RecentActivityRecordParams(babyId);
        // Expects the most recent record for each filter: feeding resolves to the breast-feeding
        // record, and sleep, which has no records, is left out of the map entirely.
        recent.setFilters(new String[]{"feeding", "sleep"});
        recent.setTimestamp(0);
        BackendResult<RecentActivityRecordResult> latest = Activity.getRecentActivityRecord(recent, true);
        assertTrue(latest.isOk());
        assertEquals(fed.get_id(), latest.getData().getActivities().get("feeding").get_id());
        assertFalse(latest.getData().getActivities().containsKey("sleep"));
    }

    @Test
    public void diary_createdListedAndCharted() {
        String babyId = TestBackend.signUpWithBaby(30);
        String diaryId = diaryWithWeight(babyId, 4.2f);

        DiaryRecordResult[] entries = Diary.getDiaryRecord(babyId, 10, null).getData().getDiaryRecordResults();
        assertEquals(1, entries.length);
        assertEquals(diaryId, entries[0].get_id());
        assertEquals("First smile", entries[0].getDesc());
        // The weight goes out as a float and comes back through JSON, so it is compared with a
        // tolerance.
        assertEquals(4.2f, entries[0].getGrowth().getWeight().getValue(), 0.001f);

        GrowthChartDataResult[] chart = Diary.getGrowthChartData(babyId, "weight").getData();
        assertEquals(1, chart.length);
        assertEquals(4.2f, chart[0].getValue(), 0.001f);
        assertEquals("kg", chart[0].getUnit());
        // No height was recorded, so the height chart succeeds with an empty array rather than an
        // error.
        assertEquals(0, Diary.getGrowthChartData(babyId, "height").getData().length);
    }

    @Test
    public void board_threadCommentAndReply() {
        TestBackend.signUpWithBaby(30);
        // A thread needs at least one tag id from the server's tag list; the test uses the first
        // one.
        Tag[] tags = Board.getTags().getData();
        assertTrue(tags.length > 0);
        Tag tag = tags[0];
        BackendResult<String> thread = Board.uploadThread(new UploadThreadParams("Sleeping tips?",
                new String[]{tag.get_id()}, new String[0]));
        assertTrue(thread.isOk());

        // The thread is looked up by id rather than by counting the list, so other threads
        // carrying the same tag do not break the check.
        JsonArray threads = json(Board.getThreadList(new Tag[]{tag}, 0).getData()).getAsJsonArray("list");
        boolean listed = false;
        for (JsonElement t : threads) {
            // With |=, listed stays true once any element matches, even though the loop continues
            // through the whole list.
            listed |= thread.getData().equals(t.getAsJsonObject().get("_id").getAsString());
        }
        assertTrue(listed);

        assertTrue(Board.uploadComment(thread.getData(), "Swaddle").isOk());
        JsonArray comments = json(Board.getCommentList(thread.getData(), 0).getData()).getAsJsonArray("list");
        assertEquals(1, comments.size());
        String commentId = comments.get(0).getAsJsonObject().get("_id").getAsString();
        assertEquals("Swaddle", comments.get(0).getAsJsonObject().get("content").getAsString());

        // A reply is posted with both the thread id and the comment id, and the reply list must
        // link back to the comment through parent_oid.
        assertTrue(Board.uploadCommentReply(thread.getData(), commentId, "Thanks").isOk());
        JsonArray replies = json(Board.getCommentReplyList(commentId, 0).getData()).getAsJsonArray("list");
        assertEquals(1, replies.size());
        assertEquals("Thanks", replies.get(0).getAsJsonObject().get("content").getAsString());
        assertEquals(commentId, replies.get(0).getAsJsonObject().get("parent_oid").getAsString());
    }

    @Test
    public void quickNote_createdAndListed() {
        TestBackend.signUpWithBaby(30);
        QuickNoteResult note = QuickNote.createQuickNote("Buy diapers").getData();
        assertEquals("Buy diapers", json(note).get("content").getAsString());

        QuickNoteResult[] notes = QuickNote.getQuickNoteList().getData();
        // Exactly one note is expected, because the list covers only the user who has just signed
        // up and created it.
        assertEquals(1, notes.length);
        // The ids are compared as JSON elements, so the check needs no getter on QuickNoteResult.
        assertEquals(json(note).get("_id"), json(notes[0]).get("_id"));
    }

    @Test
    public void statistic_computedFromRecords() {
        String babyId = TestBackend.signUpWithBaby(30);
        double day = todayStart();
        record(babyId, "diaper", day + 3600, new OptionDiaper("pee", null));
        record(babyId, "diaper", day + 7200, new OptionDiaper("poo", "7a5230"));
        // This sleep record lies inside the time window, but it is not of the diaper type
        // requested, so it must not be counted.
        record(babyId, "sleep", day + 9000, null);

        StatisticResult.StatisticParams params = new StatisticResult.StatisticParams();
        params.setBaby_oid(babyId);
        params.setActivity_type("diaper");
        params.setStarted_at(day);
        // The window runs from local midnight to 86399 seconds later, one second before the next
        // midnight, so all three records fall inside it.
        params.setEnded_at(day + 86399);
        params.setInterval("daily");
        BackendResult<StatisticResult<Object>> result = Statistic.getStatistic(params);
        assertTrue(result.isOk());
        assertEquals(1, result.getData().getStatistic().size());
        // Daily buckets are keyed by the local date as yyyyMMdd. The cast to long happens before
        // multiplying by 1000, which is exact because day holds whole seconds.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date((long) day * 1000));
        // The statistic map's values are untyped, so this cast relies on the diaper type yielding
        // DiaperStat entries.
        StatisticResult.DiaperStat stat = (StatisticResult.DiaperStat) result.getData().getStatistic().get(today);
        // The total of 2 is one pee record plus one poo record, checked separately below.
        assertEquals(2, stat.count);
        assertEquals(1, stat.count_pee);
        assertEquals(1, stat.count_poo);
    }

    @Test
    public void vaccine_updatedAndListed() {
        String babyId = TestBackend.signUpWithBaby(30);
        String listId = Vaccine.getVaccineListId("KR");
        // The shot time is sent in milliseconds; the value read back must equal shot / 1000.0, so
        // 1700000000000 returns as 1700000000.0.
        long shot = 1700000000000L;
        VaccineRecordItem item = new VaccineRecordItem(0, babyId, listId, "bcg", 1, "done", "left arm", shot, 0, 0);
        BackendResult<VaccineItemResult> updated = Vaccine.updateVaccineStatus(new VaccineUpdateParams(item));
        assertTrue(updated.isOk());
        assertEquals("done", updated.getData().getStatus());

        VaccineItemResult[] list = Vaccine.getVaccineStatusList(babyId, listId).getData();
        assertEquals(1, list.length);
        assertEquals("bcg", list[0].getVaccine_id());
        assertEquals(1, list[0].getVaccine_index());
        assertEquals("left arm", list[0].getMemo());
        assertEquals(shot / 1000.0, list[0].getShot_millis(), 0.001);
    }

    @Test
    public void export_countListAndFile() throws Exception {
        String babyId = TestBackend.signUpWithBaby(30);
        String tz = TimeZone.getDefault().getID();
        double day = todayStart();
        record(babyId, "diaper", day + 3600, new OptionDiaper("pee", null));

        // A single activity record today gives one month entry, keyed yyyy-MM as formatted below,
        // with a count of 1.
        ExportCountListResult[] months = Export.getExportCountList(new ExportCountListParams(babyId,
                ExportCountListParams.ExportCountListDataType.ACTIVITY, tz)).getData();
        assertEquals(1, months.length);
        assertEquals(new SimpleDateFormat("yyyy-MM", Locale.US).format(new Date((long) day * 1000)), months[0].getMonth());
        assertEquals(1, months[0].getCount());

        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "export.csv");
        // The range runs in milliseconds from 30 days before today's local midnight up to that
        // midnight. The long literal is needed because 30 * 86400000 is 2592000000, which is
        // beyond int range.
        DataExportParams params = new DataExportParams(DataExportParams.ExportDataType.ACTIVITY, babyId,
                (long) (day * 1000) - 30 * 86400000L, (long) day * 1000);
        params.setTimezone(tz);
        BackendResult<DataExportResult> exported = Export.exportData(params, file);
        assertTrue(exported.isOk());
        // exportData writes the CSV into the given file; here it is read back whole as UTF-8, and
        // the message argument prints the content if the check fails.
        String csv = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(csv, csv.contains("diaper") && csv.contains("pee"));

        // a month without entries: the server names the error in its Error-Code header
        DataExportParams diary = new DataExportParams(DataExportParams.ExportDataType.DIARY, babyId,
                (long) (day * 1000) - 30 * 86400000L, (long) day * 1000);
        diary.setTimezone(tz);
        BackendResult<DataExportResult> none = Export.exportData(diary, file);
        assertFalse(none.isOk());
        // A failed export still returns a DataExportResult, so getData is non-null and holds the
        // NO_DATA code.
        assertEquals(DataExportResult.ErrorCode.NO_DATA, none.getData().getErrorCode());
    }

    @Test
    public void image_uploadedAndDownloaded() throws Exception {
        TestBackend.signUpWithBaby(30);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        // A solid red 40x30 JPEG is written to the app's cache directory, so the download can be
        // checked by its decoded size.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        BackendResult<Image> uploaded = ImageApi.uploadActivityImage(photo);
        assertTrue(uploaded.isOk());
        BackendResult<File> downloaded = ImageApi.downloadImage(uploaded.getData().get_id(), Image.SIZE_TYPE_SMALL);
        assertTrue(downloaded.isOk());
        // The download must also be present under the image id in the download directory, which
        // isExistDownloadedImage checks.
        assertTrue(ImageApi.isExistDownloadedImage(ImageApi.getImageDownloadDirectoryPath(), uploaded.getData().get_id()));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is decoded, which fills outWidth and outHeight without building a
        // bitmap; the test expects the small size to keep 40x30.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(downloaded.getData().getAbsolutePath(), bounds);
        assertEquals(40, bounds.outWidth);
        assertEquals(30, bounds.outHeight);
    }

    @Test
    public void account_foundByNickname() {
        TestBackend.signUpWithBaby(30);
        UserProfile profile = User.getCurrentUserFromCache();
        // The nanoTime suffix keeps the nickname unique on the server shared by all tests, so the
        // search can expect exactly one match.
        String nickname = "Finder" + System.nanoTime();
        profile.setNickname(nickname);
        assertTrue(User.updateUserProfile(profile).isOk());

        BackendResult<FindAccountResult[]> found = Account.getFindAccount(Account.FindType.USER,
                new FindAccountUserParams(nickname));
        assertTrue(found.isOk());
        assertEquals(1, found.getData().length);
        assertEquals(Auth.EMAIL, found.getData()[0].getLogin_method());
        // The found email is masked: it must start with the first two characters of the real
        // address followed by '*'.
        assertTrue(found.getData()[0].getEmail().startsWith(profile.getEmail().substring(0, 2) + "*"));
        // A nickname no one has, made by appending "x", must fail with
        // RESULT_ERROR_NOT_EXIST_ACCOUNT.
        assertEquals(Account.RESULT_ERROR_NOT_EXIST_ACCOUNT, code(Account.getFindAccount(Account.FindType.USER,
                new FindAccountUserParams(nickname + "x"))));
    }

    @Test
    public void grouping_reportAndFeedback() {
        String babyId = TestBackend.signUpWithBaby(30);
        diaryWithWeight(babyId, 4.5f);
        BackendResult<GroupingResult> report = Group.getGroupingData(babyId, 1, 45, 24, 30);
        assertTrue(report.isOk());
        assertEquals("M", report.getData().getGender());
        // The 4.5 kg weight from the diary entry must appear among the baby's chart values.
        assertTrue(report.getData().getBaby_chart().containsValue(4.5f));
        assertEquals(30, report.getData().getSummary_base_day());

        // isUploadFeedback must read false before sending and true only after a successful
        // sendFeedback.
        assertFalse(Feedback.isUploadFeedback());
        assertTrue(Feedback.sendFeedback(babyId, "grouping", 5, "useful").isOk());
        assertTrue(Feedback.isUploadFeedback());
    }

    @Test
    public void receipt_refusedAsUnpaid() {
        TestBackend.signUpWithBaby(30);
        // The error code is compared to the string literal CANCELED_RECEIPT; the server refuses
        // this receipt.
        assertEquals("CANCELED_RECEIPT", code(InAppBilling.validateReceipt("{\"orderId\":\"GPA.1\"}")));
    }

    @Test
    public void notice_fetchedAndNotShown() {
        // No sign-up happens first, so getNotice must work without a logged-in user.
        BackendResult<Notice.NoticeItem> notice = Notice.getNotice();
        assertTrue(notice.isOk());
        assertEquals("none", notice.getData().message_id);
        assertFalse(notice.getData().needToShowNoticeDialog(RuntimeEnvironment.getApplication()));
        // Right after a fetch, the next notice check is expected to wait for its interval.
        assertTrue(Notice.shouldWaitForIntervalToCheckNotice());
    }

    @Test
    public void transport_tokenCookieStoredSentAndCleared() throws Exception {
        assertNull(BackendApi.getAccessTokenFromStore());
        // Before any sign-up no token is stored, and a profile request is refused with
        // INVALID_TOKEN.
        assertEquals(BackendApi.ResponseErrorCode.INVALID_TOKEN, code(User.getUserProfile()));

        TestBackend.signUpWithBaby(30);
        String email = User.getCurrentUserFromCache().getEmail();
        String token = BackendApi.getAccessTokenFromStore();
        assertTrue(token != null && !token.isEmpty());
        assertTrue(Auth.checkEvvoLinToken().isOk());

        // Logout must clear both the stored token and the login id, after which the token check is
        // refused again.
        assertTrue(Auth.logout().isOk());
        assertNull(BackendApi.getAccessTokenFromStore());
        assertNull(Auth.getLoginIdFromStore());
        assertEquals(BackendApi.ResponseErrorCode.INVALID_TOKEN, code(Auth.checkEvvoLinToken()));

        assertTrue(Auth.signInByEmail(email, "password1").isOk());
        // A new sign-in stores a new token, different from the one held before logout.
        assertFalse(token.equals(BackendApi.getAccessTokenFromStore()));
        assertEquals(email, User.getUserProfile().getData().getEmail());

        // A token cookie with nothing after its value is stored whole.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same answer: a Set-Cookie header with nothing after the token value,
        // and status 200 with length -1, which sends no body.
        bare.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Set-Cookie", "token=bare-session");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        bare.start();
        // httpRequest stores the token from this Set-Cookie even though the reply comes from a
        // server other than BackendApi.SERVER.
        assertTrue(BackendApi.httpRequest("http://127.0.0.1:" + bare.getAddress().getPort() + "/", null, "GET").isOK);
        // The server is stopped before the assertion, so a failing check does not leave it
        // running.
        bare.stop(0);
        assertEquals("bare-session", BackendApi.getAccessTokenFromStore());
    }

    @Test
    public void transport_failuresBecomeClientNetworkError() throws Exception {
        TestBackend.signUpWithBaby(30);
        // nothing listens on a port just released
        int closed;
        // Port 0 lets the system choose a free port, and try-with-resources closes the socket as
        // soon as the number has been read.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        String base = BackendApi.SERVER.substring(0, BackendApi.SERVER.lastIndexOf(':') + 1) + closed;
        assertEquals(BackendApi.ERROR_CODE_CLIENT_NETWORK_ERROR,
                code(ImageApi.uploadImage(base + "/upload/thread", new byte[]{1, 2, 3})));
        // a reply other than 200 (no such image) is not read
        assertEquals(BackendApi.ERROR_CODE_CLIENT_NETWORK_ERROR,
                code(ImageApi.downloadImage("000000000000000000000000", Image.SIZE_TYPE_SMALL)));
    }
}
