/*
 * A hand-driven test screen for the activity-record backend. Each click in onButtonClick starts
 * one AsyncTask. The tasks create, update, delete, list or summarise records for the selected
 * baby, bulk-edit them, import a legacy database, or run a down-sync or up-sync through
 * ActivityRecordSyncManager. The tasks share two static fields. The first is currentBabyId, filled
 * from BabyListManager in onCreate and again by SelectBabyTask. The second is
 * lastUsedActivityRecord, which the create, update, list and bulk tasks overwrite with the
 * server's copy so that a later update or delete acts on it. A photo picked through getPhoto and
 * onActivityResult is kept in photoPath and attached by the next update; every task shows its
 * progress and its result string in the tvResult view.
 */
package obvetra.application.evvolin.backend.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.api.Statistic;
import obvetra.application.evvolin.backend.model.ActivityRecord;
import obvetra.application.evvolin.backend.model.ActivityRecordListParams;
import obvetra.application.evvolin.backend.model.ActivityRecordListResult;
import obvetra.application.evvolin.backend.model.ActivityRecordResult;
import obvetra.application.evvolin.backend.model.BulkActivityRecords;
import obvetra.application.evvolin.backend.model.BulkActivityRecordsResult;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.OptionBath;
import obvetra.application.evvolin.backend.model.OptionBreastFeeding;
import obvetra.application.evvolin.backend.model.OptionDiaper;
import obvetra.application.evvolin.backend.model.OptionHospital;
import obvetra.application.evvolin.backend.model.OptionSleep;
import obvetra.application.evvolin.backend.model.RecentActivityRecord;
import obvetra.application.evvolin.backend.model.RecentActivityRecordParams;
import obvetra.application.evvolin.backend.model.RecentActivityRecordResult;
import obvetra.application.evvolin.backend.model.StatisticResult;

// TEST용 ActivityRecord 관련 앱.
public class ActivityRecordTestActivity extends AppCompatActivity {
    public static final String TAG = "ActivityRecord";
    /**
     * Index into the six statistic activity types. GetStatisticTask reads it and then advances it,
     * so successive statistic requests walk through 0 to 5 and wrap back to 0. Being static, the
     * position survives recreating the activity.
     */
    private static int activityTypeNum = 0;


    // 가장 최근에 사용된 ActivityRecord. 기록수정, 기록삭제시에 사용됨.
    private static ActivityRecord lastUsedActivityRecord;
    /**
     * Static, and rewritten from the background thread of SelectBabyTask. Buttons that need a baby
     * check it for null first and only log when it is missing.
     */
    private static String currentBabyId;    // 선택된 아기 oid

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_record_test);

        // Only the id at creation time is captured here. If the current baby changes elsewhere,
        // this copy stays as it was until the select-baby button runs SelectBabyTask.
        BabyListManager listManager = BabyListManager.getInstance();
        currentBabyId = listManager.getCurrentBabyId();
    }

    /**
     * Dispatches on the clicked view's id. Every branch either starts an AsyncTask, so the UI
     * thread never waits on the backend, or changes a view directly. Branches needing a baby stop
     * with a log line when currentBabyId is null, except btCreate, which stops silently.
     */
    public void onButtonClick(View v) throws Throwable {
        switch (v.getId()) {
            case R.id.btSelectBaby:
                new SelectBabyTask().execute();
                break;
            case R.id.btUpdate:
                if(currentBabyId==null) {
                    Log.e(TAG, "currentBabyId is null!");
                    break;
                }
                // 기존 기록이 없으면 baby_oid, started_at, type, option 값만 설정함.
                ActivityRecord testActivityRecord;
                // Reusing lastUsedActivityRecord makes the update act on the record most recently
                // created, fetched or updated. Only when none exists is a placeholder record
                // built, with a fixed text id and a start time of now in seconds.
                if (lastUsedActivityRecord != null) {
                    testActivityRecord = lastUsedActivityRecord;
                } else {
                    testActivityRecord = new ActivityRecord();      // 가짜 data 설정.
                    testActivityRecord.set_id("unknown id for test");
                    testActivityRecord.setBaby_oid(currentBabyId);
                    testActivityRecord.setType("breast_feeding");
                    testActivityRecord.setStarted_at(System.currentTimeMillis()/1000.0);
                    testActivityRecord.setOption(new OptionBreastFeeding());
                }

                // ended_at, option 값만 다시 설정함.
                testActivityRecord.setEnded_at((System.currentTimeMillis()+15*60*1000)/1000.0);  // +15분 가정
                if("breast_feeding".equals(testActivityRecord.getType())) {
                    // The cast relies on a breast-feeding record carrying an OptionBreastFeeding
                    // as its option.
                    OptionBreastFeeding option = (OptionBreastFeeding)testActivityRecord.getOption();
                    // Duration in seconds, between 20 and 36 minutes. With now % 17 = 5 it is (20
                    // + 5) * 60 = 1500.
                    option.setDuration((20 + System.currentTimeMillis() % 17) * 60);
                    testActivityRecord.setOption(option);
                }
                new UpdateActivityRecordTask().execute(testActivityRecord);
                break;

            case R.id.btSelectPicture:
                getPhoto();
                break;

            case R.id.btImportLegacyDatabase:
                new ImportActivityRecordsTask().execute();
                break;

            // Only hides the picture. photoPath is kept, so the next update still attaches the
            // same photo.
            case R.id.btResetImage:
                ImageView ivList = findViewById(R.id.ivResultPicture);
                ivList.setVisibility(View.GONE);
                break;
            case R.id.btGetYesterdayList:
                if(currentBabyId==null) {
                    Log.e(TAG, "currentBabyId is null!");
                    break;
                }
                new GetYesterdayActivityRecordTask().execute();
                break;
            case R.id.btGetYesterdayStat:
                if(currentBabyId==null) {
                    Log.e(TAG, "currentBabyId is null!");
                    break;
                }
                new GetStatisticTask().execute();
                break;
            // Both sync tasks take the baby id from BabyListManager at click time instead of the
            // shared currentBabyId, and no null check is done before starting them.
            case R.id.btDownSync:
                new DownSyncTask(this, BabyListManager.getInstance().getCurrentBabyId())
                        .execute();
                break;
            case R.id.btUpSync:
                new UpSyncTask(this, BabyListManager.getInstance().getCurrentBabyId())
                        .execute();
                break;
            case R.id.btBulk:
                if(currentBabyId==null) {
                    Log.e(TAG, "currentBabyId is null!");
                    break;
                }
                new BulkActivityRecordsTask().execute();
                break;
            // Unlike the other baby-dependent branches, a missing baby stops this one without any
            // log line.
            case R.id.btCreate:
                if(currentBabyId==null) {
                    break;
                }
                ActivityRecord testNewActivityRecord;
                // One timestamp is used for both started_at and ended_at, so the new record has
                // zero length. temp_id is the current millisecond count as a string.
                double started_at = System.currentTimeMillis()/1000.0;

                testNewActivityRecord = new ActivityRecord();      // 가짜 data 설정.
                testNewActivityRecord.setBaby_oid(currentBabyId);
                testNewActivityRecord.setType("breast_feeding");
                testNewActivityRecord.setStarted_at(started_at);
                testNewActivityRecord.setEnded_at(started_at);
                testNewActivityRecord.setTemp_id(""+System.currentTimeMillis());
                testNewActivityRecord.setDesc("잘먹음");

                // 수유 옵션 설정 저장.
                OptionBreastFeeding bf = new OptionBreastFeeding();
                // Duration in seconds, between 20 and 29 minutes. With now % 10 = 7 it is (20 + 7)
                // * 60 = 1620.
                bf.setDuration((20 + System.currentTimeMillis() % 10) * 60);
                bf.setDirection("U");
                testNewActivityRecord.setOption(bf);

                new CreateActivityRecordTask().execute(testNewActivityRecord);
                break;

            case R.id.btGet:
                if(currentBabyId==null) {
                    Log.e(TAG, "currentBabyId is null!");
                    break;
                }
                new GetActivityRecordTask().execute();
                break;
            case R.id.btRecent:
                if(currentBabyId==null) {
                    Log.e(TAG, "currentBabyId is null!");
                    break;
                }
                new GetRecentActivityRecordTask().execute();
                break;
            case R.id.btDelete:
                if(currentBabyId==null) {
                    Log.e(TAG, "currentBabyId is null!");
                    break;
                }
                if(lastUsedActivityRecord == null) {
                    Log.e(TAG, "lastUsedActivityRecord is null!");
                    break;
                }
                // Delete needs a record id, taken from the last created, fetched or updated
                // record. After a successful delete that field still holds the removed record.
                new DeleteActivityRecordTask().execute(lastUsedActivityRecord.get_id());
                break;

        }
    }


    //=================================================================================
    // 선택된 첨부용 사진 path
    private String photoPath;
    /**
     * Request code that onActivityResult matches to recognise the album pick.
     */
    private static final int REQUEST_IMAGE_ALBUM = 2;

    // 앨범에서 사진 가져오기..
    void getPhoto() {
        // ACTION_PICK over the external images collection lets the user choose a gallery picture.
        // The choice comes back to onActivityResult tagged with REQUEST_IMAGE_ALBUM.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_IMAGE_ALBUM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The outer switch tests the result code and the inner one the request code. Any non-OK
        // result for the album request therefore lands in the default branch below, and other
        // request codes are ignored.
        switch(resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case REQUEST_IMAGE_ALBUM:
                        Uri uri = data.getData();
                        // The content URI is turned into a file path because the update task opens
                        // the picture as a File.
                        photoPath = Util.getPathFromUri(getApplicationContext(), uri);
                        String dbgLog = "photo path: " + photoPath;
                        TextView tvResult = findViewById(R.id.tvResult);
                        tvResult.setText(photoPath);
                        break;
                    default:
                        break;
                }
                break;
            default:
                if (requestCode == REQUEST_IMAGE_ALBUM) {
                    TextView tvResult = findViewById(R.id.tvResult);
                    tvResult.setText("photo is not selected!");
                    // Replaces any earlier path with a fixed name. If no file exists under that
                    // name, the update task sends an empty images list rather than leaving the
                    // images as they were.
                    photoPath = "no_filename_for_delete";
                }
                break;
        }
    }


    //=================================================================================================
    // 수정용
    private class UpdateActivityRecordTask extends AsyncTask<ActivityRecord, String, String> {
        /**
         * Chooses how onPostExecute loads the picture. False shows the file downloaded in
         * doInBackground; true has Glide fetch the image URL itself with the access token as a
         * cookie. Nothing in the task changes it from false, so only the file branch is taken.
         */
        boolean use3rdPartyDownloader = false;
        /**
         * Filled in doInBackground after a successful update and read in onPostExecute. This field
         * and downloadedImageFile stay null when the update fails or the returned record has no
         * images.
         */
        String imageId = null;
        File downloadedImageFile = null;

        @Override
        protected void onPreExecute() {
            TextView tvResult = findViewById(R.id.tvResult);
            tvResult.setText("일일기록 수정 실행중");

        }

        @Override
        protected String doInBackground(ActivityRecord... params) {
            ActivityRecord activityRecord = params[0];


            // A null photoPath means no pick was ever made, so the images field is sent unchanged.
            // A path with no file behind it clears the images instead.
            if(photoPath != null) {
                // local photo record가 설정되어 있다면..
                publishProgress("첨부용 사진 읽는 중..");
                File file = new File(photoPath);
                if(file.exists()) {
                    publishProgress("첨부용 사진 올리는 중..");
                    BackendResult<Image> result = obvetra.application.evvolin.backend.api.ImageApi.uploadActivityImage(file);
                    if(result.isOk()) {
                        Image retImage = result.getData();
                        String msg = "OK: _id="+retImage.get_id();
                        // Replaces any previous images with just the uploaded one.
                        activityRecord.setImages(new Image[]{retImage});
                    } else {
                        Log.e(TAG, "upload image error! "+result.getBackendError().getMessage());
                    }
                } else {
                    // image 파일이 없으면 images를 빈 list로 설정함.
                    activityRecord.setImages(new Image[]{});
                }
            }
            // 일일기록 수정 & 응답 받음
            publishProgress("기록 수정중..");
            BackendResult<ActivityRecordResult> result = obvetra.application.evvolin.backend.api.Activity.updateActivityRecord(activityRecord);
            if(result.isOk()) {
                publishProgress("기록 수정 완료.");
                ActivityRecordResult activityRecordResult = result.getData();
                ActivityRecord updatedActivityRecord = activityRecordResult.toActivityRecord();
                // A second toActivityRecord call stores the server's version as the record that
                // the next update or delete will use.
                lastUsedActivityRecord = activityRecordResult.toActivityRecord();

                String dbgLog = "lastUsedActivityRecord id="+lastUsedActivityRecord.get_id();
                Image[] images;
                // The assignment inside the condition reads the images once. Only the first image
                // is downloaded, and nothing is fetched when the list is null or empty.
                if(updatedActivityRecord != null && (images = updatedActivityRecord.getImages())!=null && images.length>0) {
                    imageId = images[0].get_id();

                    publishProgress("사진 다운로드중..");
                    BackendResult<File> downloadedFile = ImageApi.downloadImage(images[0].get_id(), Image.SIZE_TYPE_SMALL);
                    if(downloadedFile.isOk()) {
                        downloadedImageFile = downloadedFile.getData();
                    } else {
                        Log.e(TAG, "image download error!");
                    }
                }
            }

            // On success the result's toString is shown; otherwise the backend error message is
            // shown.
            return result.isOk() ? result.getData().toString() : result.getBackendError().getMessage();
        }

        @Override
        protected void onPostExecute(String imageInfo) {
            TextView tvResult = findViewById(R.id.tvResult);
            tvResult.setText(imageInfo);
            ImageView ivList = findViewById(R.id.ivResultPicture);
            if(!use3rdPartyDownloader && downloadedImageFile != null) {
                ivList.setVisibility(View.VISIBLE);
                // override(600, 600) asks Glide to decode at that size, and the grey colour
                // resource is shown if loading fails.
                RequestOptions options = new RequestOptions()
                        .override(600, 600)
                        .error(R.color.md_grey_400);
                Glide.with(ActivityRecordTestActivity.this)
                        .load(downloadedImageFile)
                        .apply(options)
                        .into(ivList);

            } else if(use3rdPartyDownloader && imageId != null) {
                ivList.setVisibility(View.VISIBLE);
                // Glide fetches the small-size image URL directly. The stored access token is
                // therefore sent as a token cookie header built with LazyHeaders.
                GlideUrl glideUrl = new GlideUrl(ImageApi.getImageUrlWithImageId(imageId, Image.SIZE_TYPE_SMALL),
                        new LazyHeaders.Builder()
                                .addHeader("Cookie", "token="+BackendApi.getAccessTokenFromStore())
                                .build());

                RequestOptions options = new RequestOptions()
                        .override(600, 600);

                Glide.with(ActivityRecordTestActivity.this)
                        .load(glideUrl)
                        .apply(options)
                        .into(ivList);
            } else {
                // Hides the image view when there is nothing to show, which includes a failed
                // update.
                ivList.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onProgressUpdate(String... statusInfo) {
            TextView tvResult = findViewById(R.id.tvResult);
            tvResult.setText(statusInfo[0]);
        }
    }

    //=================================================================================================
    // 생성용
    private class CreateActivityRecordTask extends AsyncTask<ActivityRecord, Void, String> {
        @Override
        protected void onPreExecute() {
            TextView tvResult = findViewById(R.id.tvResult);
            tvResult.setText("일일기록 생성 실행중");

        }
        @Override
        protected String doInBackground(ActivityRecord... params) {
            ActivityRecord activityRecord = params[0];

            BackendResult<ActivityRecordResult> result = obvetra.application.evvolin.backend.api.Activity.createActivityRecord(activityRecord);
            if(result.isOk()) {
                ActivityRecordResult activityRecordResult = result.getData();
                lastUsedActivityRecord = activityRecordResult.toActivityRecord();
                String dbgLog = "lastUsedActivityRecord id="+lastUsedActivityRecord.get_id();
            }
            return result.isOk() ? result.getData().toString() : result.getBackendError().getMessage();
        }

        @Override
        protected void onPostExecute(String imageInfo) {
            TextView tvResult = findViewById(R.id.tvResult);
            tvResult.setText(imageInfo);
        }

    }

    //=================================================================================================
    // 삭제용
    private class DeleteActivityRecordTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            TextView tvResult = findViewById(R.id.tvResult);
            tvResult.setText("일일기록 삭제 실행중");

        }
        @Override
        protected String doInBackground(String... params) {
            // The record id is paired with the shared currentBabyId. The delete button only starts
            // this task when both the baby id and lastUsedActivityRecord are non-null.
            String recordOid = params[0];

            BackendResult<Void> result = obvetra.application.evvolin.backend.api.Activity.deleteActivityRecord(recordOid, currentBabyId);
            if(result.isOk()) {
                String dbgLog = "lastUsedActivityRecord id="+lastUsedActivityRecord.get_id();
            }
            return result.isOk() ? "delete ok!" : result.getBackendError().getMessage();
        }

        @Override
        protected void onPostExecute(String imageInfo) {
            TextView tvResult = findViewById(R.id.tvResult);
            tvResult.setText(imageInfo);
        }

    }




    //=================================================================================================
    // 아기 선택
    private class SelectBabyTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() { TextView tvResult = findViewById(R.id.tvResult); tvResult.setText("아기 선택 실행중"); }
        @Override
        protected String doInBackground(Void... params) {
            currentBabyId = BabyListManager.getInstance().getCurrentBabyId();
            return "babyOid = "+ currentBabyId;
        }

        @Override
        protected void onPostExecute(String resultInfo) {
            TextView tvResult = findViewById(R.id.tvResult);
            tvResult.setText(resultInfo);
        }
    }

    //=================================================================================================
    // 목록 가져오기
    private class GetActivityRecordTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() { TextView tvResult = findViewById(R.id.tvResult); tvResult.setText("일일기록 목록 실행중"); }
        @Override
        protected String doInBackground(Void... params) {
            ActivityRecordListParams getParams = new ActivityRecordListParams(currentBabyId);

            getParams.setSize(5);
            BackendResult<ActivityRecordListResult> result = obvetra.application.evvolin.backend.api.Activity.getActivityRecord(getParams, true);
            if(result.isOk()) {
                ActivityRecordListResult listResult = result.getData();
                String dbgInfo = "last id:"+listResult.getNextId()+", ts:"+listResult.getNextTs();
                ActivityRecordResult[] resultList = listResult.getActivityRecordResults();
                for(int i=0; i < resultList.length; i++) {
                    ActivityRecordResult activityRecordResult = resultList[i];
                    String dbgLog = String.format("activity[%02d]: %s", i, activityRecordResult.toString());
                    lastUsedActivityRecord = activityRecordResult.toActivityRecord();
                }

                if(lastUsedActivityRecord != null) {
                    String dbgLog = "lastUsedActivityRecord id="+lastUsedActivityRecord.get_id();
                }
            }
            return result.isOk() ? result.getData().toString() : result.getBackendError().getMessage();
        }

        @Override
        protected void onPostExecute(String imageInfo) {
            TextView tvResult = findViewById(R.id.tvResult);
            tvResult.setText(imageInfo);
        }
    }

    //=================================================================================================
    // 특정 시점의 목록 가져오기
    private class GetYesterdayActivityRecordTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() { TextView tvResult = findViewById(R.id.tvResult); tvResult.setText("어제 일일기록 목록 실행중"); }
        @Override
        protected String doInBackground(Void... params) {
            // Same listing as GetActivityRecordTask, but bounded by time instead of by count. The
            // range starts at the millis that getPrevDayStartMillis returns for now and ends at
            // getEndMillisFromDayMillis of that start, both sent as seconds.
            ActivityRecordListParams getParams = new ActivityRecordListParams(currentBabyId);

            // 전날에 대해서 설정함.
            long currentDayStartMillis = EvvoLinUtils.getPrevDayStartMillis(System.currentTimeMillis());
            // Dividing by 1000.0 keeps fractions, so 1,000,000,000,500 ms becomes 1,000,000,000.5
            // s.
            double startDts = currentDayStartMillis/1000.0;
            double endDts = EvvoLinUtils.getEndMillisFromDayMillis(currentDayStartMillis)/1000.0;

            getParams.setStart_dts(startDts);
            getParams.setEnd_dts(endDts);


            BackendResult<ActivityRecordListResult> result = obvetra.application.evvolin.backend.api.Activity.getActivityRecord(getParams, true);
            if(result.isOk()) {
                ActivityRecordListResult listResult = result.getData();
                String dbgInfo = "last id:"+listResult.getNextId()+", ts:"+listResult.getNextTs();
                ActivityRecordResult[] resultList = listResult.getActivityRecordResults();
                // As in the plain listing, the last record in the array becomes
                // lastUsedActivityRecord.
                for(int i=0; i < resultList.length; i++) {
                    ActivityRecordResult activityRecordResult = resultList[i];
                    String dbgLog = String.format("activity[%02d]: %s", i, activityRecordResult.toString());
                    lastUsedActivityRecord = activityRecordResult.toActivityRecord();
                }

                if(lastUsedActivityRecord != null) {
                    String dbgLog = "lastUsedActivityRecord id="+lastUsedActivityRecord.get_id();
                }
            }
            return result.isOk() ? result.getData().toString() : result.getBackendError().getMessage();
        }

        @Override
        protected void onPostExecute(String imageInfo) {
            TextView tvResult = findViewById(R.id.tvResult);
            tvResult.setText(imageInfo);
        }
    }

    //=================================================================================================
    // 최근 항목 가져오기
    private class GetRecentActivityRecordTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() { TextView tvResult = findViewById(R.id.tvResult); tvResult.setText("최근 항목들 보기 실행중"); }
        @Override
        protected String doInBackground(Void... params) {
            // Requests the newest record for each of three filter names, with timestamp 0. The
            // returned map is then read using those same names as keys.
            RecentActivityRecordParams getParams = new RecentActivityRecordParams(currentBabyId);
            String[] filters = new String[] {"feeding", "diaper", "sleep"};
            getParams.setFilters(filters);
            getParams.setTimestamp(0);

            BackendResult<RecentActivityRecordResult> result = obvetra.application.evvolin.backend.api.Activity.getRecentActivityRecord(getParams, true);
            if(result.isOk()) {
                RecentActivityRecordResult recentResult = result.getData();
                String dbgLog = recentResult.toString();
                HashMap<String, RecentActivityRecord> activityHashMap = recentResult.getActivities();
                if(activityHashMap != null) {
                    RecentActivityRecord feedingRecord = activityHashMap.get(filters[0]);
                    RecentActivityRecord diaperRecord = activityHashMap.get(filters[1]);
                    RecentActivityRecord sleepRecord = activityHashMap.get(filters[2]);
                    // started_at is in seconds, and the cast applies before the multiplication, so
                    // fractions are dropped. For example, 1,000,000,000.7 s becomes 1,000,000,000
                    // and then 1,000,000,000,000 ms. A filter with no entry in the map is shown as
                    // none.
                    String feedingTs = feedingRecord == null ? "none" : EvvoLinUtils.getDateTimeNumberStringFromMillis(
                            ActivityRecordTestActivity.this.getApplicationContext(), (long) feedingRecord.getStarted_at() * 1000L);
                    String diaperTs = diaperRecord == null ? "none" : EvvoLinUtils.getDateTimeNumberStringFromMillis(
                            ActivityRecordTestActivity.this.getApplicationContext(), (long) diaperRecord.getStarted_at() * 1000L);
                    String sleepTs = sleepRecord == null ? "none" : EvvoLinUtils.getDateTimeNumberStringFromMillis(
                            ActivityRecordTestActivity.this.getApplicationContext(), (long) sleepRecord.getStarted_at() * 1000L);

                    String summary = "feeding: "+feedingTs+", diaper: "+diaperTs+", sleep: "+sleepTs;
                    return summary;
                }
            }
            // Reached when the request failed, or when it succeeded but returned a null map.
            return result.getBackendError().getMessage();
        }

        @Override
        protected void onPostExecute(String imageInfo) {
            TextView tvResult = findViewById(R.id.tvResult);
            tvResult.setText(imageInfo);
        }
    }


    //=================================================================================================
    // 선택된 아기에 대해 순환하는 타입과 일자(매일: 지난 7일간)에 대해 통계를 가져옴.
    private class GetStatisticTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() { TextView tvResult = findViewById(R.id.tvResult); tvResult.setText("통계 실행중"); }
        @Override
        protected String doInBackground(Void... params) {
            StatisticResult.StatisticParams getParams = new StatisticResult.StatisticParams();

            String babyOid = BabyListManager.getInstance().getCurrentBabyId();
            long nowMillis = System.currentTimeMillis();

            long startMillis = 0;
            long endMillis = 0;
            // Seven days including today means going back six. setDaysBefore moves the calendar by
            // daysBefore1 = 6, getPrevDayStartMillis of that time gives the range's start, and the
            // range ends at now.
            int daysBefore1 = 7-1;
            Calendar cal = Calendar.getInstance();
            cal = EvvoLinUtils.setDaysBefore(cal, daysBefore1);
            startMillis = EvvoLinUtils.getPrevDayStartMillis(cal.getTimeInMillis());
            endMillis = nowMillis;

            double startTs = startMillis / 1000.0;
            double endTs = endMillis / 1000.0;
            String activityType = "breast_feeding";
            // Maps 0 to 5 onto the six types. After use the counter advances and wraps, so 5
            // selects diaper and the next run starts again at breast_feeding.
            if(activityTypeNum == 0) {
                activityType = "breast_feeding";
            } else if(activityTypeNum == 1) {
                activityType = "dried_milk";
            } else if(activityTypeNum == 2) {
                activityType = "pumped_milk";
            } else if(activityTypeNum == 3) {
                activityType = "weaning";
            } else if(activityTypeNum == 4) {
                activityType = "sleep";
            } else if(activityTypeNum == 5) {
                activityType = "diaper";
            }
            activityTypeNum++;
            if(activityTypeNum > 5)
                activityTypeNum = 0;

            String statInterval = "daily";

            getParams.setBaby_oid(babyOid);
            getParams.setActivity_type(activityType);
            getParams.setStarted_at(startTs);
            getParams.setEnded_at(endTs);
            getParams.setInterval(statInterval);

            BackendResult<StatisticResult<Object>> result = Statistic.getStatistic(getParams);
            if(result.isOk()) {
                StatisticResult statisticResult = result.getData();

                // The map is keyed by day strings. A null map means no data for the range and
                // returns a short message instead.
                HashMap<String, ?> statisticInfo = statisticResult.getStatistic();
                if(statisticInfo == null) {
                    return "통계자료 없음.";
                }
                String dbgLog2 = "hash map size:"+statisticResult.getStatistic().size();
                // Each case casts the map values to the stat class for the requested type and
                // appends one line per day key, in the map's iteration order.
                switch(activityType) {
                    case "breast_feeding": {
                        String detailedInfo = "breastFeedingStat:\n";
                        for (String yyyymmdd : statisticInfo.keySet()) {
                            StatisticResult.BreastFeedingStat bfStat = (StatisticResult.BreastFeedingStat)statisticInfo.get(yyyymmdd);
                            // The breast-feeding line also prints count_left on its own, after the
                            // toString output.
                            detailedInfo+=yyyymmdd+", "+bfStat.toString()+", count_left="+bfStat.count_left + "\n";
                            String dbgLog3 = "breastFeedingStat: "+yyyymmdd+", "+bfStat.toString()+", count_left="+bfStat.count_left;
                        }
                        return detailedInfo;
                    }
                    case "dried_milk": {
                        String detailedInfo = "driedMilkStat:\n";
                        for (String yyyymmdd : statisticInfo.keySet()) {
                            StatisticResult.DriedMilkStat dmStat = (StatisticResult.DriedMilkStat)statisticInfo.get(yyyymmdd);
                            detailedInfo+=yyyymmdd+", "+dmStat.toString() + "\n";
                            String dbgLog3 = "driedMilkStat: "+yyyymmdd+", "+dmStat.toString();
                        }
                        return detailedInfo;
                    }
                    case "pumped_milk": {
                        String detailedInfo = "pumpedMilkStat:\n";
                        for (String yyyymmdd : statisticInfo.keySet()) {
                            StatisticResult.PumpedMilkStat pmStat = (StatisticResult.PumpedMilkStat)statisticInfo.get(yyyymmdd);
                            detailedInfo+=yyyymmdd+", "+pmStat.toString() + "\n";
                            String dbgLog3 = "pumpedMilkStat: "+yyyymmdd+", "+pmStat.toString();
                        }
                        return detailedInfo;
                    }
                    case "weaning": {
                        String detailedInfo = "weaningStat:\n";
                        for (String yyyymmdd : statisticInfo.keySet()) {
                            StatisticResult.WeaningStat wStat = (StatisticResult.WeaningStat)statisticInfo.get(yyyymmdd);
                            detailedInfo+=yyyymmdd+", "+wStat.toString() + "\n";
                            String dbgLog3 = "weaningStat: "+yyyymmdd+", "+wStat.toString();
                        }
                        return detailedInfo;
                    }
                    case "sleep": {
                        String detailedInfo = "sleepStat:\n";
                        for (String yyyymmdd : statisticInfo.keySet()) {
                            StatisticResult.SleepStat sStat = (StatisticResult.SleepStat)statisticInfo.get(yyyymmdd);
                            detailedInfo+=yyyymmdd+", "+sStat.toString() + "\n";
                            String dbgLog3 = "sleepStat: "+yyyymmdd+", "+sStat.toString();
                        }
                        return detailedInfo;
                    }
                    case "diaper": {
                        String detailedInfo = "diaperStat:\n";
                        for (String yyyymmdd : statisticInfo.keySet()) {
                            StatisticResult.DiaperStat dStat = (StatisticResult.DiaperStat)statisticInfo.get(yyyymmdd);
                            detailedInfo+=yyyymmdd+", "+dStat.toString() + "\n";
                            String dbgLog3 = "diaperStat: "+yyyymmdd+", "+dStat.toString();
                        }
                        return detailedInfo;
                    }
                }
            }
            // Every type chosen above has a case that returns, so this is reached only when the
            // request failed.
            return result.isOk() ? "" : result.getBackendError().getMessage();
        }

        @Override
        protected void onPostExecute(String imageInfo) {
            TextView tvResult = findViewById(R.id.tvResult);
            tvResult.setText(imageInfo);
        }
    }

    //=================================================================================================
    // bulk upsert, delete test

    private class BulkActivityRecordsTask extends AsyncTask<Void, String, String> {
        @Override
        protected void onPreExecute() { TextView tvResult = findViewById(R.id.tvResult); tvResult.setText("Bulk 작업 시작"); }


        @Override
        protected String doInBackground(Void... params) {

            // The array sizes match the split below: indices 0 and 1 for update, 2 to 4 for
            // delete, plus two inserts. A slot whose create call fails stays null.
            ActivityRecord[] insertList = new ActivityRecord[2];
            ActivityRecord[] updateList = new ActivityRecord[2];
            BulkActivityRecords.DeleteActivityRecordInfo[] deleteList = new BulkActivityRecords.DeleteActivityRecordInfo[3];

            // 새로 5개 생성한 후 그 중 2개 뽑아서 변경작업, 나머지 3개를 삭제해보자.
            for(int idx = 0; idx < 5; idx++) {
                long currentTimeMillis = System.currentTimeMillis();
                double started_at = currentTimeMillis / 1000.0;
                ActivityRecord testNewActivityRecord = new ActivityRecord();      // 가짜 data 설정.
                testNewActivityRecord.setUpdated_at(System.currentTimeMillis()/1000.0 - 5*60*1000);    // 최종 업데이트 시간.
                testNewActivityRecord.setBaby_oid(currentBabyId);
                testNewActivityRecord.setStarted_at(started_at);
                testNewActivityRecord.setEnded_at(started_at);
                testNewActivityRecord.setTemp_id("" + System.currentTimeMillis());
                // temp_id comes from the millisecond clock. The 10 ms pause keeps the five temp
                // ids made by this loop from being equal.
                SystemClock.sleep(10);      // 약 10ms 기다림

                if(idx == 0) {
                    // 첫번째는 수유
                    testNewActivityRecord.setType("breast_feeding");
                    OptionBreastFeeding bf = new OptionBreastFeeding();
                    // The left and right durations each read the clock separately and are in
                    // seconds. now % 12 = 3 gives (20 + 3) * 60 = 1380; the ranges are 1200 to
                    // 1860 for left and 1200 to 1560 for right.
                    bf.setLeft_duration((20 + System.currentTimeMillis() % 12) * 60);
                    bf.setRight_duration((20 + System.currentTimeMillis() % 7) * 60);
                    bf.setDirection("LTR");
                    testNewActivityRecord.setOption(bf);
                } else if(idx == 1) {
                    // 두번째는 수면
                    testNewActivityRecord.setType("sleep");
                    Calendar sleepCal = Calendar.getInstance();
                    // Sets the hour to 22 and moves one day on, keeping the current minutes and
                    // seconds. At 09:15:30 today, the nap end becomes 22:15:30 tomorrow.
                    sleepCal.set(Calendar.HOUR_OF_DAY, 22);
                    sleepCal.add(Calendar.DATE, 1);
                    Date nap_ended_at = sleepCal.getTime();
                    // Sleep duration in seconds, between 10 and 29 minutes. With now % 20 = 4 it
                    // is (10 + 4) * 60 = 840.
                    long duration = (10+System.currentTimeMillis() % 20)*60;
                    OptionSleep sleepOption = new OptionSleep("night", duration, nap_ended_at);
                    testNewActivityRecord.setOption(sleepOption);
                    testNewActivityRecord.setDesc("땀 많이 흘림");
                } else if(idx == 2) {
                    // 세번째는 기저귀
                    testNewActivityRecord.setType("diaper");
                    OptionDiaper diaperOption = new OptionDiaper("poo", "FFFF00");
                    testNewActivityRecord.setOption(diaperOption);
                    testNewActivityRecord.setDesc("변비가 있음!");
                } else if(idx == 3) {
                    // 네번째는 목욕
                    testNewActivityRecord.setType("bath");
                    OptionBath bath = new OptionBath();
                    testNewActivityRecord.setOption(bath);
                } else {
                    // 다섯번째는 병원..
                    testNewActivityRecord.setType("hospital");
                    OptionHospital hospital = new OptionHospital();
                    hospital.setHospital_type("checkup");
                    hospital.setHospital_name("한빛병원");
                    hospital.setMedications(new String[] {"N02BE01", "J01CA01"});
                    testNewActivityRecord.setOption(hospital);
                }
                final String msg = "["+idx+"] 기록 생성중... "+testNewActivityRecord.getType();
                publishProgress(msg);
                BackendResult<ActivityRecordResult> result = obvetra.application.evvolin.backend.api.Activity.createActivityRecord(testNewActivityRecord);
                if(result.isOk()) {
                    ActivityRecord resultActivityRecord = result.getData().toActivityRecord();
                    lastUsedActivityRecord = resultActivityRecord;
                    // The first two created records get a changed desc and go into updateList at
                    // the same index. The rest go into deleteList shifted down by two, so idx 3
                    // fills deleteList[1], carrying the record's id and the server's updated_at.
                    if(idx < 2) {   // 0, 1
                        resultActivityRecord.setDesc("변경완료");
                        updateList[idx] = resultActivityRecord;
                    } else {        // 2, 3, 4
                        deleteList[idx-2] = new BulkActivityRecords.DeleteActivityRecordInfo(
                                resultActivityRecord.get_id(), resultActivityRecord.getUpdated_at());
                    }
                    String dbgLog = "ActivityRecord["+idx+"] created!";
                } else {
                    Log.e(TAG, "create activity error!");
                }
            }

            // insert submit list는 생성..
            for(int idx = 0; idx < 2; idx++) {
                long currentTimeMillis = System.currentTimeMillis();
                double started_at = currentTimeMillis / 1000.0;
                ActivityRecord testNewActivityRecord = new ActivityRecord();      // 가짜 data 설정.
                testNewActivityRecord.setBaby_oid(currentBabyId);
                testNewActivityRecord.setType("breast_feeding");
                testNewActivityRecord.setStarted_at(started_at);
                testNewActivityRecord.setEnded_at(started_at);
                testNewActivityRecord.setTemp_id("" + System.currentTimeMillis());
                OptionBreastFeeding bf = new OptionBreastFeeding();
                if(idx % 2 == 0) {
                    // In seconds, with ranges 1200 to 1680 for left (now % 9) and 1200 to 1920 for
                    // right (now % 13).
                    bf.setLeft_duration((20 + System.currentTimeMillis() % 9) * 60);
                    bf.setRight_duration((20 + System.currentTimeMillis() % 13) * 60);
                    bf.setDirection("LTR");
                    testNewActivityRecord.setOption(bf);
                    testNewActivityRecord.setDesc("깨물었음!");
                } else {
                    // In seconds, between 1200 and 2040. With now % 15 = 2 it is (20 + 2) * 60 =
                    // 1320.
                    bf.setDuration((20 + System.currentTimeMillis() % 15) * 60);
                    bf.setDirection("U");
                    testNewActivityRecord.setOption(bf);
                }

                insertList[idx] = testNewActivityRecord;
            }

            // 최종 bulk tx data
            BulkActivityRecords bulkRecords = new BulkActivityRecords();
            // The bulk payload carries the baby id plus the three lists built above, sent together
            // in one request.
            bulkRecords.setBaby_oid(currentBabyId);
            bulkRecords.setInsert(insertList);
            bulkRecords.setUpdate(updateList);
            bulkRecords.setDelete(deleteList);

            // 최종 전송 및 응답
            publishProgress("Bulk 작업중...");
            BackendResult<BulkActivityRecordsResult> result = obvetra.application.evvolin.backend.api.Activity.bulkActivityRecords(bulkRecords);
            if(result.isOk()) {
                result.getData().toString();
            }
            return result.isOk() ? result.getData().toString() : result.getBackendError().getMessage();
        }

        @Override
        protected void onPostExecute(String imageInfo) {
            TextView tvResult = findViewById(R.id.tvResult);
            tvResult.setText(imageInfo);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            TextView tvResult = findViewById(R.id.tvResult);
            tvResult.setText(values[0]);
        }
    }

    //=================================================================================================
    // legacy DB import test
    //

    // local legacy DB의 일일기록을 현재 아기로 가져옴.
    private class ImportActivityRecordsTask extends AsyncTask<Void, String, String> {
        @Override
        protected void onPreExecute() { TextView tvResult = findViewById(R.id.tvResult); tvResult.setText("DB 변환 중"); long startTime = System.currentTimeMillis(); }

        @Override
        protected String doInBackground(Void... params) {
            long startTime = System.currentTimeMillis();

            ActivityRecordSyncManager activityRecordSyncManager = ActivityRecordSyncManager.getInstance();
            // Imports into the shared currentBabyId. The returned boolean alone decides which
            // message is shown.
            boolean importResult = activityRecordSyncManager.importLegacyActivityDatabase(currentBabyId);

            long endTime = System.currentTimeMillis();
            return importResult ? "OK. Legacy db was imported." : "Failed to import legacy db.";
        }

        @Override
        protected void onPostExecute(String imageInfo) {
            TextView tvResult = findViewById(R.id.tvResult);
            tvResult.setText(imageInfo);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            TextView tvResult = findViewById(R.id.tvResult);
            tvResult.setText(progress[0]);
        }
    }

    //==============================================================================================
    // down-sync test
    //
    private class DownSyncTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Each sync task keeps its own activity reference, dialog and baby id. This currentBabyId
         * shadows the outer static field inside the task.
         */
        private ProgressDialog progressDialog;
        private String currentBabyId;
        private Activity activity;

        public DownSyncTask(Activity activity, String currentBabyId) {
            super();
            this.activity = activity;
            this.currentBabyId = currentBabyId;
            // The dialog is created in the constructor, which the click handler calls on the UI
            // thread.
            progressDialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            TextView tvResult = findViewById(R.id.tvResult);
            tvResult.setText("Down Sync 중");

            long beginTs = System.currentTimeMillis();
            progressDialog.setMessage("Down Sync 중");
            // A spinner that is indeterminate and not cancellable, so the user cannot dismiss it
            // while the loop runs. Only onPostExecute closes it.
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            long beginTime = System.currentTimeMillis();
            ActivityRecordSyncManager manager = ActivityRecordSyncManager.getInstance();

            // 처리된 record 수가 10개 이상이 될 때까지 반복함.
            int handledCount = 0;
            while(handledCount < 10) {
                ActivityRecordSyncManager.SyncResult result;
                if(handledCount == 0) {
                    result = manager.downSyncRefresh(this.currentBabyId, 10);
                } else {
                    result = manager.downSyncNext(this.currentBabyId);
                }
                if(result.numSuccess > 0) {
                    handledCount += result.numSuccess;
                    final String msg = "handledCount = "+handledCount;
                } else {
                    // Reached when numSuccess is not positive. Zero before anything was handled
                    // ends the loop as a success with nothing done. Since numSuccess is at most 0
                    // in this branch, the next test matches only zero after earlier pages, which
                    // also ends with success. A negative value returns false.
                    if(result.numSuccess == 0 && handledCount == 0) {
                        // 처리할 record가 없었고 처리된 것도 없으면.. 그냥 종료..
                        break;
                    } else if(result.numSuccess>=0 && result.numSuccess < 3) {
                        // 처리된 건 있는데, 최대한번에 처리되는 값보다 작았을 때
                        break;
                    } else {
                        Log.e(TAG, "downSync failed!");
                        return false;
                    }
                }

            }

            long endTime = System.currentTimeMillis();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            TextView tvResult = findViewById(R.id.tvResult);
            tvResult.setText(success ? "OK. down-sync finished." : "Failed to do down-sync");

            if(!Util.isActivityAlive(activity)) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    // dismiss is wrapped so that an exception from it does not escape
                    // onPostExecute and stop the result dialog.
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }
            }
            // Both outcomes use the same title and differ only in the message.
            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity);
            dlgBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            if(success) {
                dlgBuilder.setTitle("Down Sync Completed!");
                dlgBuilder.setMessage("Success!");
            } else {
                dlgBuilder.setTitle("Down Sync Completed!");
                dlgBuilder.setMessage("Failed!");
            }

            dlgBuilder.show();
        }
    }

    //=================================================================================================
    // up-sync test
    //
    private class UpSyncTask extends AsyncTask<Void, Integer, Boolean> {
        private ProgressDialog progressDialog;
        private String currentBabyId;
        private Activity activity;

        public UpSyncTask(Activity activity, String currentBabyId) {
            super();
            this.activity = activity;
            this.currentBabyId = currentBabyId;
            progressDialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            TextView tvResult = findViewById(R.id.tvResult);
            tvResult.setText("Up Sync 중");

            long beginTs = System.currentTimeMillis();
            progressDialog.setMessage("Up Sync 중");
            // Unlike the down-sync spinner, this is a horizontal bar from 0 to 100, moved by
            // onProgressUpdate.
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            long beginTime = System.currentTimeMillis();
            ActivityRecordSyncManager manager = ActivityRecordSyncManager.getInstance();

            ActivityRecordSyncManager.SyncResult result = manager.upSync(this.currentBabyId, new ActivityRecordSyncManager.ProgressCallback() {
                @Override
                public void onProgressUpdate(int progress) {
                    UpSyncTask.this.publishProgress(progress);
                }
            }, null);

            long endTime = System.currentTimeMillis();
            return result.isOK();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            TextView tvResult = findViewById(R.id.tvResult);
            tvResult.setText(success ? "OK. up-sync finished." : "Failed to do up-sync");

            if(!Util.isActivityAlive(activity)) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }
            }
            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity);
            dlgBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            if(success) {
                dlgBuilder.setTitle("Up Sync Completed!");
                dlgBuilder.setMessage("Success!");
            } else {
                dlgBuilder.setTitle("Up Sync Completed!");
                dlgBuilder.setMessage("Failed!");
            }

            dlgBuilder.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            String msg = "onProgressUpdate: "+values[0];
            // Moves the bar to the reported value, against the maximum of 100 set in onPreExecute.
            progressDialog.setProgress(values[0]);
        }


    }


}
