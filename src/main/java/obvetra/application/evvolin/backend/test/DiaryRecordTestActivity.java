/*
 * Drives the diary backend by hand from a test screen. Each button goes through onButtonClick to a
 * fresh AsyncTask, which calls Diary, ImageApi, User or DiaryRecordSyncManager off the main thread
 * and writes a status string into tvResult. The tasks share three static fields: currentBabyId,
 * seeded in onCreate from BabyListManager and replaced by SelectBabyTask or GetDiaryRecordTask;
 * lastUsedDiaryRecord, written by the create, update and list tasks and read by delete, update and
 * scope change; and growthDataTypeNum, which rotates the growth chart type. A photo chosen through
 * the gallery intent is kept in photoPath and attached on the next update. Get, delete, update and
 * scope change need a baby id first, so onCreate or SelectBabyTask must have supplied one.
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
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.Diary;
import obvetra.application.evvolin.backend.api.DiaryRecordSyncManager;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.DiaryRecord;
import obvetra.application.evvolin.backend.model.DiaryRecordListResult;
import obvetra.application.evvolin.backend.model.DiaryRecordResult;
import obvetra.application.evvolin.backend.model.GrowthChartDataResult;
import obvetra.application.evvolin.backend.model.GrowthData;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.PublicDiaryRecordListResult;
import obvetra.application.evvolin.backend.model.PublicDiaryRecordResult;

/**
 * Keeps its state mostly in static fields, so the chosen baby and last record outlive a recreation
 * of this activity within the same process and are visible to every task instance.
 */
public class DiaryRecordTestActivity extends AppCompatActivity {

    public static final String TAG = "DiaryRecordTest";

    /**
     * Record most recently created, updated or listed. Delete and scope change act on its id, and
     * update resends it. It stays null until one of those tasks succeeds, and the delete and scope
     * buttons log and stop while it is null.
     */
    private static DiaryRecord lastUsedDiaryRecord = null;
    /**
     * Baby id sent with each diary call. Null until onCreate or a task fills it; the get, delete,
     * update and scope buttons stop while it is null.
     */
    private static String currentBabyId = null;
    /**
     * Holds 0, 1 or 2, selecting height, weight or head for the next growth chart request;
     * GrowthChartDataTask advances it and wraps it back to 0.
     */
    private static int growthDataTypeNum = 0;


    /**
     * Opens the gallery picker for an image in external media; the chosen item comes back through
     * onActivityResult under REQUEST_IMAGE_ALBUM.
     */
    void getPhoto(){
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_IMAGE_ALBUM);
    }

    /**
     * Request code that ties the picker result back to getPhoto; results with any other code are
     * ignored in onActivityResult.
     */
    private static final int REQUEST_IMAGE_ALBUM = 2;
    /**
     * Filesystem path of the picked image, or null if no pick has happened yet.
     * UpdateDiaryRecordTask uploads the file at this path when the file exists.
     */
    private String photoPath;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == RESULT_OK){ // 이미지를 하나 골랐을 때
            if(requestCode == REQUEST_IMAGE_ALBUM){
                Uri photoUri = data.getData();
                // Converts the content Uri returned by the picker into a file path, because the
                // upload step works on a File rather than on a Uri.
                photoPath = Util.getPathFromUri(getApplicationContext(), photoUri);
                String debugMessage = "photo path: "+photoPath;
                TextView tvResult = (TextView)findViewById(R.id.tvResult);
                tvResult.setText(photoPath);
            }


        } else { // 취소 버튼 눌렀을 때는 선택된 파일 없음
            if(requestCode == REQUEST_IMAGE_ALBUM){
                TextView tvResult = (TextView)findViewById(R.id.tvResult);
                tvResult.setText("photo is not selected!");
                // On cancel, sets a path that names no real file. The next update then finds the
                // file missing and sends the record with an empty image array, instead of skipping
                // the image step as it would with a null path.
                photoPath = "no_filename_for_delete";
            }
        }
    }


    // source는 button
    public void onButtonClick(View button) throws Throwable {

        // Dispatches on the clicked view's id. Each case builds a new task because an AsyncTask
        // instance can be executed only once.
        switch( button.getId() ) {
            case R.id.btSelectBaby: { // 지정된 baby id를 찾는다.
                SelectBabyTask selectBabyTask = new SelectBabyTask();
                selectBabyTask.execute();
                break;
            }

            case R.id.btGrowthChartData: { // growth-chart를 테스트 한다.
                GrowthChartDataTask growthChartDataTask = new GrowthChartDataTask();
                growthChartDataTask.execute();
                break;
            }

            case R.id.btGet: {
                // Listing needs only a baby id here; GetDiaryRecordTask itself re-reads the id
                // from BabyListManager when it runs.
                if(currentBabyId == null) {
                    Log.e(TAG, "currentBabyId is null!");
                    break;
                }
                GetDiaryRecordTask getDiaryRecordTask = new GetDiaryRecordTask();
                getDiaryRecordTask.execute();
                break;
            }

            case R.id.btPublic: { // 공개 다이어리 테스트
                PublicDiaryRecordTask publicDiaryRecordTask = new PublicDiaryRecordTask();
                publicDiaryRecordTask.execute();
                break;
            }
            case R.id.btDelete: {
                // Delete needs both a baby id and a record whose id can be sent.
                if(currentBabyId == null) {
                    Log.e(TAG, "currentBabyId is null!");
                    break;
                }
                if(lastUsedDiaryRecord == null) {
                    Log.e(TAG, "lastUsedDiaryRecord is null!");
                    break;
                }
                DeleteDiaryRecordTask deleteDiaryRecordTask = new DeleteDiaryRecordTask();
                // The record id is passed as the task parameter, so the id current at click time
                // is the one deleted, even if another task replaces lastUsedDiaryRecord meanwhile.
                deleteDiaryRecordTask.execute(lastUsedDiaryRecord.get_id());
                break;
            }

            case R.id.btCreate: {
                // Without a baby id, create silently does nothing, whereas the other guarded cases
                // log an error.
                if(currentBabyId == null) {
                    break;
                }
                // Builds a fixed sample record dated now, shared publicly with a 9.2 kg weight
                // entry. On success CreateDiaryRecordTask keeps this same object as
                // lastUsedDiaryRecord, with the id the backend returned.
                DiaryRecord diaryRecord = new DiaryRecord();
                diaryRecord.setBaby_oid(currentBabyId);
                diaryRecord.setDateAsISO8601(new Date());
                diaryRecord.setDesc("잘놀고 잘먹음");
                diaryRecord.setShared_scope("public");
                diaryRecord.setShare_type("T");
                GrowthData growthData = new GrowthData();
                GrowthData.ValueWithUnit weight = new GrowthData.ValueWithUnit(9.2f,"kg");
                growthData.setWeight(weight);
                diaryRecord.setGrowth(growthData);


                CreateDiaryRecordTask createDiaryRecordTask = new CreateDiaryRecordTask();
                createDiaryRecordTask.execute(diaryRecord);
                break;
            }

            case R.id.btUpdate: {
                if(currentBabyId == null) {
                    Log.e(TAG, "currentBabyId is null!");
                    break;
                }
                // Updates the last record, or, when there is none, a new record carrying a
                // placeholder id string, so the update request goes out even before any record was
                // created; the result text shows whatever the backend answers.
                DiaryRecord targetRecord = lastUsedDiaryRecord;
                if(targetRecord == null) {
                    targetRecord = new DiaryRecord();
                    targetRecord.set_id("unknown id for test");
                    targetRecord.setBaby_oid(currentBabyId);
                    targetRecord.setDateAsISO8601(new Date());
                    targetRecord.setDesc("잘 크는 중.");
                }
                UpdateDiaryRecordTask updateDiaryRecordTask = new UpdateDiaryRecordTask();
                updateDiaryRecordTask.execute(targetRecord);
                break;
            }
            case R.id.btDownSync: {
                // The sync tasks receive the activity so they can build dialogs with it and check
                // that it is still alive after the background work.
                DownSyncTask downSyncTask = new DownSyncTask(this);
                downSyncTask.execute();
                break;
            }
            case R.id.btUpSync: {
                UpSyncTask upSyncTask = new UpSyncTask(this);
                upSyncTask.execute();
                break;
            }
            case R.id.btChangeScope: {
                if(currentBabyId == null) {
                    Log.e(TAG, "currentBabyId is null!");
                    break;
                }
                if(lastUsedDiaryRecord == null) {
                    Log.e(TAG, "lastUsedDiaryRecord is null!");
                    break;
                }
                // ChangeScopeTask reads lastUsedDiaryRecord and currentBabyId when it runs in the
                // background, not at click time.
                ChangeScopeTask changeScopeTask = new ChangeScopeTask();
                changeScopeTask.execute();
                break;
            }
            case R.id.btImportLegacyDatabase: {
                new ImportDiaryRecordsTask().execute();
                break;
            }
            case R.id.btSelectPicture: {
                getPhoto();
                break;
            }
            case R.id.btResetImage: {
                // Hides the picture view. The list tasks and the delete task call performClick on
                // this button to reuse this reset.
                ImageView ivPicture = (ImageView)findViewById(R.id.ivResultPicture);
                ivPicture.setVisibility(View.GONE);
                break;
            }

        }

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diary_record_test);
        // Seeds currentBabyId each time the screen is created, overwriting any id that
        // SelectBabyTask chose in an earlier instance.
        currentBabyId = BabyListManager.getInstance().getCurrentBabyId();
    }




    private class SelectBabyTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            TextView tvResult = (TextView)findViewById(R.id.tvResult);
            tvResult.setText("아기 선택 실행중");
        }

        @Override
        protected String doInBackground(Void... params) {
            // Fetches the user's baby list and makes the first baby current. A null or empty list
            // leaves currentBabyId unchanged, and the success text then reports the previous
            // value, possibly null.
            BackendResult<BabyProfileResult[]> backendResult = User.getBabyList();
            if(backendResult.isOk()) {
                BabyProfileResult[] babies = backendResult.getData();
                if(babies != null && babies.length > 0) {
                    currentBabyId = babies[0].get_id();
                }
            }

            // On success shows the chosen id; otherwise shows the backend error message.
            return backendResult.isOk() ? "babyOid = " + currentBabyId :
                    backendResult.getBackendError().getMessage();
        }

        @Override
        protected void onPostExecute(String resultOfInsertId) {
            TextView tvResult = (TextView)findViewById(R.id.tvResult);
            tvResult.setText(resultOfInsertId);
        }
    }


    // 일기 추가
    private class CreateDiaryRecordTask extends AsyncTask<DiaryRecord, Void, String> {

        @Override
        protected void onPreExecute() {
            TextView tvResult = (TextView)findViewById(R.id.tvResult);
            tvResult.setText("일일기록 생성 실행중");
        }

        @Override
        protected String doInBackground(DiaryRecord... params) {

            // Sends params[0] to Diary.createDiaryRecord. On success that same object, not a copy,
            // becomes lastUsedDiaryRecord and gets the returned id set on it.
            DiaryRecord targetItem = params[0];
            BackendResult<String> backendResult = Diary.createDiaryRecord(targetItem);


            if(backendResult.isOk()) {
                String insertId = backendResult.getData();
                lastUsedDiaryRecord = targetItem;
                lastUsedDiaryRecord.set_id(insertId);
                String debugMessage = "lastUsedDiaryRecord id=" + insertId;

            }


            // On success the result data is the new record id, which is shown as the result text.
            return backendResult.isOk() ? backendResult.getData().toString() :
                    backendResult.getBackendError().getMessage();
        }

        @Override
        protected void onPostExecute(String resultOfInsertId) {
            TextView tvResult = (TextView)findViewById(R.id.tvResult);
            tvResult.setText(resultOfInsertId);
        }
    }


    // 일기 수정 + 이미지 추가.
    private class UpdateDiaryRecordTask extends AsyncTask<DiaryRecord, String, String> {

        @Override
        protected void onPreExecute() {
            TextView tvResult = (TextView)findViewById(R.id.tvResult);
            tvResult.setText("일기 수정 실행중");
        }

        @Override
        protected String doInBackground(DiaryRecord... params) {

            // Attaches the picked photo before updating. If photoPath is set and the file exists,
            // the image is uploaded and becomes the record's only image. If the file is missing,
            // the image array is emptied. If photoPath is null, the record's images are left as
            // they are.
            DiaryRecord targetItem = params[0];

            // add image
            if(photoPath != null) {
                publishProgress("첨부용 사진 읽는 중..");
                File imageFile = new File(photoPath);
                if(imageFile.exists()) {
                    publishProgress("첨부용 사진 올리는 중..");
                    // An upload failure is only logged; the update still goes ahead with whatever
                    // images the record already carried.
                    BackendResult<Image> uploadImageResult = ImageApi.uploadDiaryImage(imageFile);
                    if(uploadImageResult.isOk()) {
                        Image image = uploadImageResult.getData();
                        String debugMessage = "OK: _id="+image.get_id();

                        // DiaryRecord에 링크 추가.
                        targetItem.setImages(new Image[]{image});
                    } else {
                        String debugMessage = "upload image error! "+uploadImageResult.getBackendError().getMessage();
                        Log.e(TAG, debugMessage);
                    }
                } else {
                    targetItem.setImages(new Image[]{});
                }
            }

            // Each publishProgress call reaches onProgressUpdate on the UI thread, so tvResult
            // steps through the stages until onPostExecute replaces the text with the final
            // result.
            publishProgress("기록 수정중..");
            BackendResult<Void> backendResult = Diary.updateDiaryRecord(targetItem);
            if(backendResult.isOk()) {
                publishProgress("기록 수정 완료.");
                // After a successful update, the updated object, including any newly attached
                // image, becomes lastUsedDiaryRecord.
                lastUsedDiaryRecord = targetItem;
                String debugMessage = "lastUsedDiaryRecord id=" + lastUsedDiaryRecord.get_id();

            }


            return backendResult.isOk() ? "true" :
                    backendResult.getBackendError().getMessage();
        }

        @Override
        protected void onPostExecute(String resultOfInsertId) {
            TextView tvResult = (TextView)findViewById(R.id.tvResult);
            tvResult.setText(resultOfInsertId);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            TextView tvResult = (TextView)findViewById(R.id.tvResult);
            tvResult.setText(values[0]);
        }
    }

    // 일기 변경 (공유 범위 수정)
    private class ChangeScopeTask extends AsyncTask<Void, String, String> {

        @Override
        protected void onPreExecute() {
            TextView tvResult = (TextView)findViewById(R.id.tvResult);
            tvResult.setText("일기 공유범위 수정 실행중");
        }

        @Override
        protected String doInBackground(Void... params) {

            // Picks the scope from the parity of the current millisecond clock, so repeated clicks
            // land on family or public unpredictably; for example, a clock ending in 1000 gives
            // family and one ending in 1001 gives public.
            String scope = (System.currentTimeMillis()%2 == 0) ? "family" : "public";
            publishProgress("공유범위 수정중..");
            // Sends the last record's id, the current baby id, the chosen scope and null as the
            // fourth argument.
            BackendResult<Void> backendResult = Diary.changeSharedScope(
                    lastUsedDiaryRecord.get_id(), currentBabyId, scope, null);
            if(backendResult.isOk()) {
                publishProgress("공유범위 수정 완료.");
                String debugMessage = "lastUsedDiaryRecord id=" + lastUsedDiaryRecord.get_id();

            }


            return backendResult.isOk() ? "true" :
                    backendResult.getBackendError().getMessage();
        }

        @Override
        protected void onPostExecute(String resultOfInsertId) {
            TextView tvResult = (TextView)findViewById(R.id.tvResult);
            tvResult.setText(resultOfInsertId);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            TextView tvResult = (TextView)findViewById(R.id.tvResult);
            tvResult.setText(values[0]);
        }
    }


    // 일기 삭제
    private class DeleteDiaryRecordTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            TextView tvResult = (TextView)findViewById(R.id.tvResult);
            tvResult.setText("Diary 삭제 실행중");
        }

        @Override
        protected String doInBackground(String... params) {

            String targetId = params[0];
            // Deletes by the id captured at click time, together with the baby id current when the
            // task runs. lastUsedDiaryRecord is not cleared afterwards.
            BackendResult<Void> backendResult = Diary.deleteDiaryRecord(targetId, currentBabyId);
            if(backendResult.isOk()) {
                String debugMessage = "lastUsedDiaryRecord id=" + lastUsedDiaryRecord.get_id();
            }

            return backendResult.isOk() ? "delete ok!" :
                    backendResult.getBackendError().getMessage();
        }

        @Override
        protected void onPostExecute(String resultOfInsertId) {
            TextView tvResult = (TextView)findViewById(R.id.tvResult);
            tvResult.setText(resultOfInsertId);

            // Reuses the reset button's handler to hide any picture still shown, which may belong
            // to the deleted record.
            findViewById(R.id.btResetImage).performClick();
        }
    }

    // 성장도표 (GrowthChart)
    private class GrowthChartDataTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            TextView tvResult = (TextView)findViewById(R.id.tvResult);
            tvResult.setText("성장도표 데이터 실행중");
        }

        @Override
        protected String doInBackground(Void... params) {
            // Maps the counter to a chart type and then advances it with wraparound: 0 gives
            // height, 1 weight, 2 head, then back to 0. Three clicks therefore cycle through all
            // three charts.
            String type = "height";
            if(growthDataTypeNum==0) type = "height";
            else if(growthDataTypeNum==1) type = "weight";
            else if(growthDataTypeNum==2) type = "head";
            growthDataTypeNum++;
            if(growthDataTypeNum > 2) growthDataTypeNum = 0;

            String debugMessage = "type = "+type;

            BackendResult<GrowthChartDataResult[]> backendResult = Diary.getGrowthChartData(currentBabyId, type);
            String res = "Growth Chart Data: "+type;

            if(backendResult.isOk()) {
                GrowthChartDataResult[] growthChartDataResults = backendResult.getData();

                debugMessage = "growthChartDataResults length = "+growthChartDataResults.length;

                // Appends one line per entry, built from a string resource formatted with the
                // entry's index and its toString text.
                for(int i=0; i<growthChartDataResults.length; i++) {
                    String resizeImageUrl = "\n"+getString(R.string.format_growth_chart_legend_type,
                            i, growthChartDataResults[i].toString());


                    res += resizeImageUrl;
                    debugMessage = String.format(
                            "growth chart data[%02d]: %s", i, growthChartDataResults[i].toString());
                }


            }

            // On success shows the type header followed by all legend lines; on failure shows only
            // the backend error.
            return backendResult.isOk() ? res :
                    backendResult.getBackendError().getMessage();
        }

        @Override
        protected void onPostExecute(String resultOfInsertId) {
            TextView tvResult = (TextView)findViewById(R.id.tvResult);
            tvResult.setText(resultOfInsertId);
        }
    }

    // 일기 리스트 가져오기
    private class GetDiaryRecordTask extends AsyncTask<Void, Void, String> {

        /**
         * Fixed at false here, so onPostExecute shows only the file downloaded in doInBackground.
         * When true, Glide would instead fetch the image by URL with the access token as a cookie.
         */
        boolean use3rdPartyDownloader = false;
        /**
         * Id of the first image of the last listed record that has any images. It is written in
         * doInBackground and read in onPostExecute, which AsyncTask runs after the background work
         * finishes.
         */
        String imageId = null;
        File downloadedImageFile = null;

        @Override
        protected void onPreExecute() {
            TextView tvResult = (TextView)findViewById(R.id.tvResult);
            tvResult.setText("일기 목록 실행중");

            // image
            findViewById(R.id.btResetImage).performClick();
        }

        @Override
        protected String doInBackground(Void... params) {

            // Re-reads the current baby from BabyListManager, so a baby picked by SelectBabyTask
            // is replaced here by the manager's choice.
            currentBabyId = BabyListManager.getInstance().getCurrentBabyId();
            BackendResult<DiaryRecordListResult> backendResult = Diary.getDiaryRecord(currentBabyId, 20, null);
            if(backendResult.isOk()) {
                DiaryRecordListResult diaryRecordListResult = backendResult.getData();

                String debugMessage = "last id:"+diaryRecordListResult.getNextId();

                DiaryRecordResult[] diaryRecordResults = diaryRecordListResult.getDiaryRecordResults();
                for(int i=0; i<diaryRecordResults.length; i++) {
                    debugMessage = String.format("diary[%02d]: %s", i, diaryRecordResults[i].toString());

                    DiaryRecord diaryRecord = diaryRecordResults[i].toDiaryRecord();
                    // Each iteration overwrites lastUsedDiaryRecord, so it ends as the last entry
                    // of the page; an empty page leaves the previous value in place.
                    lastUsedDiaryRecord = diaryRecordResults[i].toDiaryRecord();


                    // image
                    Image[] images = diaryRecord.getImages();
                    if(images != null && images.length > 0) {
                        imageId = images[0].get_id();
                    }

                }



                // image
                if(imageId != null) {
                    // Downloads a single image, in the small size, and only when some record had
                    // one. A failure only logs and leaves downloadedImageFile null, which makes
                    // onPostExecute hide the picture.
                    BackendResult<File> downloadImageBackendResult = ImageApi.downloadImage(imageId, Image.SIZE_TYPE_SMALL);
                    if(downloadImageBackendResult.isOk()) {
                        downloadedImageFile = downloadImageBackendResult.getData();
                    } else {
                        Log.e(TAG, "image download error!");
                    }

                }

                if(lastUsedDiaryRecord != null) {
                    debugMessage = "lastUsedDiaryRecord id=" + lastUsedDiaryRecord.get_id();
                }

            }

            // On success shows the list result's own toString text.
            return backendResult.isOk() ? backendResult.getData().toString() :
                    backendResult.getBackendError().getMessage();
        }

        @Override
        protected void onPostExecute(String resultOfInsertId) {
            TextView tvResult = (TextView)findViewById(R.id.tvResult);
            tvResult.setText(resultOfInsertId);

            ImageView ivPicture = (ImageView)findViewById(R.id.ivResultPicture);
            // Picks one of three outcomes: show the preloaded file through Glide, falling back to
            // grey on error; load by URL with the token cookie when the flag is set and an image
            // id exists; or hide the view when neither applies.
            if(use3rdPartyDownloader || downloadedImageFile == null) {
                if(use3rdPartyDownloader && imageId != null) {
                    ivPicture.setVisibility(View.VISIBLE);

                    // 3rd party downloader를 사용할 경우 (access token을 쿠키로 전달)
                    GlideUrl glideUrl = new GlideUrl(ImageApi.getImageUrlWithImageId(imageId, Image.SIZE_TYPE_SMALL), new LazyHeaders.Builder()
                            .addHeader("Cookie", "token=" + BackendApi.getAccessTokenFromStore())
                            .build());
                    // Glide makes its own request, so the stored access token is attached as a
                    // token cookie header. The result is scaled to 600 by 600, like the preloaded
                    // file below.
                    Glide.with(DiaryRecordTestActivity.this).load(glideUrl).override(600, 600).into(ivPicture);
                } else {
                    ivPicture.setVisibility(View.GONE);
                }
            } else {
                ivPicture.setVisibility(View.VISIBLE);

                // 미리 download한 파일을 사용하는 경우.
                Glide.with(DiaryRecordTestActivity.this).load(downloadedImageFile)
                        .override(600, 600)
                        .error(R.color.md_grey_400)
                        .into(ivPicture);
            }



        }
    }

    // 공개되는 일기 가져오기
    private class PublicDiaryRecordTask extends AsyncTask<Void, Void, String> {

        boolean use3rdPartyDownloader = false;
        String imageId = null;
        File downloadedImageFile = null;

        /**
         * Days value sent with the public diary query. It is parsed from etTargetDays in
         * onPreExecute, and any text that is not an integer, including an empty field, falls back
         * to 1.
         */
        int dayNum = 1;

        @Override
        protected void onPreExecute() {


            TextView tvResult = (TextView)findViewById(R.id.tvResult);
            tvResult.setText("공개 일기 목록 실행중");

            // image
            findViewById(R.id.btResetImage).performClick();

            // Read on the UI thread before the background work starts, so doInBackground only uses
            // the plain int.
            EditText etTargetDays = (EditText)findViewById(R.id.etTargetDays);
            try {
                dayNum = Integer.parseInt(etTargetDays.getText().toString());
            } catch (NumberFormatException e) {
                dayNum = 1;
            }

        }

        @Override
        protected String doInBackground(Void... params) {
            // The language and country of the current configuration, lower-cased, are sent along
            // with the query.
            Locale currentLocale = getResources().getConfiguration().locale;
            String country = currentLocale.getCountry().toLowerCase(); // "kr"
            String language = currentLocale.getLanguage().toLowerCase(); // "ko"


            // Sends the days value, then 10, 3, null, and the language and country codes.
            BackendResult<PublicDiaryRecordListResult> backendResult = Diary.getPublicDiaryRecord(
                    dayNum, 10, 3, null, language, country);
            if(backendResult.isOk()) {
                PublicDiaryRecordListResult diaryRecordListResult = backendResult.getData();

                String debugMessage = "last id:"+diaryRecordListResult.getNextId();

                PublicDiaryRecordResult[] diaryRecordResults = diaryRecordListResult.getPublicDiaries();
                for(int i=0; i<diaryRecordResults.length; i++) {
                    debugMessage = String.format("public diary[%02d]: %s", i, diaryRecordResults[i].toString());


                    PublicDiaryRecordResult diaryRecord = diaryRecordResults[i];
                    // image
                    Image[] images = diaryRecord.getImages();
                    // As in the private list, imageId ends as the first image of the last public
                    // diary that has any images.
                    if(images != null && images.length > 0) {
                        imageId = images[0].get_id();
                    }

                }



                // image
                if(imageId != null) {
                    // Only that one small image is downloaded; a failure logs and leaves the
                    // picture hidden.
                    BackendResult<File> downloadImageBackendResult = ImageApi.downloadImage(imageId, Image.SIZE_TYPE_SMALL);
                    if(downloadImageBackendResult.isOk()) {
                        downloadedImageFile = downloadImageBackendResult.getData();
                    } else {
                        Log.e(TAG, "image download error!");
                    }

                }


            }

            return backendResult.isOk() ? backendResult.getData().toString() :
                    backendResult.getBackendError().getMessage();
        }

        @Override
        protected void onPostExecute(String resultOfInsertId) {
            TextView tvResult = (TextView)findViewById(R.id.tvResult);
            tvResult.setText(resultOfInsertId);

            ImageView ivPicture = (ImageView)findViewById(R.id.ivResultPicture);
            // Unlike GetDiaryRecordTask, there is no URL branch here: with the flag set the view
            // is only made visible and nothing is loaded into it.
            if(use3rdPartyDownloader || downloadedImageFile == null) {
                if(use3rdPartyDownloader && imageId != null) {
                    ivPicture.setVisibility(View.VISIBLE);
                } else {
                    ivPicture.setVisibility(View.GONE);
                }
            } else {
                ivPicture.setVisibility(View.VISIBLE);

                // 미리 download한 파일을 사용하는 경우.
                Glide.with(DiaryRecordTestActivity.this).load(downloadedImageFile)
                        .override(600, 600)
                        .error(R.color.md_grey_400)
                        .into(ivPicture);
            }
        }
    }



    /**
     * Runs a full upload sync behind a determinate progress dialog with a 0 to 100 bar, then
     * reports the outcome both in tvResult and in an alert.
     */
    private class UpSyncTask extends AsyncTask<Void, Integer, Boolean> {
        private ProgressDialog progressDialog;
        private Activity activity;

        public UpSyncTask(Activity activity) {
            this.activity = activity;
            // The dialog is built in the constructor, which runs on the UI thread because
            // onButtonClick creates the task there.
            progressDialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            TextView tvResult = (TextView)findViewById(R.id.tvResult);
            tvResult.setText("Up Sync 중");

            long startWhen = System.currentTimeMillis();
            progressDialog.setMessage("Up Sync 중");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            long start = System.currentTimeMillis();

            // The sync manager reports percentages through this callback. publishProgress forwards
            // each one to onProgressUpdate on the UI thread, which moves the bar.
            DiaryRecordSyncManager.SyncResult result =
                    DiaryRecordSyncManager.getInstance().upSync(new DiaryRecordSyncManager.ProgressCallback() {
                        @Override
                        public void onProgressUpdate(int percent) {
                            UpSyncTask.this.publishProgress(percent);
                        }
                    },
                    null);

            String debugMessage = "time : " + (System.currentTimeMillis()-start);

            // Only the overall OK flag of the sync result reaches onPostExecute.
            return result.isOK();
        }

        @Override
        protected void onPostExecute(Boolean resultOfInsertId) {
            TextView tvResult = (TextView)findViewById(R.id.tvResult);
            tvResult.setText(resultOfInsertId.booleanValue() ?
                    "OK. up-sync finished." : "Failed to do up-sync");

            // The text view is updated first either way; dialog work is skipped when
            // Util.isActivityAlive reports the activity as gone.
            if(!Util.isActivityAlive(activity)) return;

            if(progressDialog != null && progressDialog.isShowing()) {
                // dismiss is wrapped because it can throw once the dialog's window is detached;
                // the exception is swallowed and the alert is still built.
                try {
                    progressDialog.dismiss();
                } catch (Exception ignore) {
                    String debugMessage = Log.getStackTraceString(ignore);
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // Both outcomes use the same title; only the message tells success from failure.
            if(resultOfInsertId.booleanValue()) {
                builder.setTitle("Up Sync Completed!");
                builder.setMessage("Success!");
            } else {
                builder.setTitle("Up Sync Completed!");
                builder.setMessage("Failed!");
            }

            builder.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            String debugMessage = "onProgressUpdate: "+values[0];

            // values[0] is a percentage from 0 to 100, matching the dialog maximum set in
            // onPreExecute.
            progressDialog.setProgress(values[0]);
        }
    }


    /**
     * Pulls diary records from the server in batches behind an indeterminate spinner, then reports
     * the outcome in tvResult and an alert.
     */
    private class DownSyncTask extends AsyncTask<Void, Integer, Boolean> {
        private ProgressDialog progressDialog;
        private Activity activity;

        public DownSyncTask(Activity activity) {
            this.activity = activity;
            progressDialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            TextView tvResult = (TextView)findViewById(R.id.tvResult);
            tvResult.setText("Down Sync 중");

            long startWhen = System.currentTimeMillis();
            progressDialog.setMessage("Down Sync 중");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The loop stops once at least this many records have been handled in total, so the
            // last batch may push the total past 10.
            int loopCount = 10; // 처리 건수가 이 값에 이르면 종료
            int handledCount = 0;

            long start = System.currentTimeMillis();

            DiaryRecordSyncManager downSync = DiaryRecordSyncManager.getInstance();

            // Each pass calls downSyncRefresh with 10 on the first pass and downSyncNext after
            // that. For example, batches of 4, 4 and 4 give totals of 4, 8 and 12, and the loop
            // ends after the third batch.
            while(handledCount < loopCount) {
                DiaryRecordSyncManager.SyncResult result;

                if(handledCount==0) {
                    result = downSync.downSyncRefresh(currentBabyId, 10);
                } else {
                    result = downSync.downSyncNext(currentBabyId);
                }
                // A positive count adds to the running total and the loop continues with the next
                // batch.
                if(result.numSuccess > 0) { // 성공 상태이며, 읽어간 줄이 하나이상이다.
                    handledCount += result.numSuccess;
                    String debugMessage = "handledCount = "+handledCount;
                } else if(result.numSuccess==0 && handledCount==0) {
                    // 첫 시도에서 처리된 건이 없으면 완료로 본다.
                    return true;
                } else {
                    // A negative count fails the sync. Zero after earlier batches means nothing
                    // more came back and ends the sync successfully.
                    if (result.numSuccess < 0 || result.numSuccess >= 3) {
                        Log.e(TAG, "downSync failed!");
                        return false;
                    } else {
                        // 더 이상 처리된 건이 없으면 완료로 본다.
                        return true;
                    }
                }
            }

            String debugMessage = "time : " + (System.currentTimeMillis()-start);

            // Reached only when the running total has reached 10 or more.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean resultOfInsertId) {
            TextView tvResult = (TextView)findViewById(R.id.tvResult);
            tvResult.setText(resultOfInsertId.booleanValue() ?
                    "OK. down-sync finished." : "Failed to do down-sync");

            // Same guard as in UpSyncTask: the text is always updated, and the dialogs only while
            // the activity is alive.
            if(!Util.isActivityAlive(activity)) return;

            if(progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ignore) {
                    String debugMessage = Log.getStackTraceString(ignore);
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            if(resultOfInsertId.booleanValue()) {
                builder.setTitle("Down Sync Completed!");
                builder.setMessage("Success!");
            } else {
                builder.setTitle("Down Sync Completed!");
                builder.setMessage("Failed!");
            }

            builder.show();
        }
    }

    /**
     * Imports the legacy diary database through the sync manager on a background thread and shows
     * whether the import succeeded.
     */
    private class ImportDiaryRecordsTask extends AsyncTask<Void, String, String> {

        @Override
        protected void onPreExecute() {
            TextView tvResult = (TextView)findViewById(R.id.tvResult);
            tvResult.setText("DB 변환 중");

            long startWhen = System.currentTimeMillis();

        }

        @Override
        protected String doInBackground(Void... params) {
            long start = System.currentTimeMillis();

            // The import reports only a boolean, which is turned into one of two fixed messages.
            boolean result =
                    DiaryRecordSyncManager.getInstance().importLegacyDiaryDatabase();

            String debugMessage = "time : " + (System.currentTimeMillis()-start);

            return result ? "OK. Legacy db was imported." : "Failed to import legacy db.";
        }

        @Override
        protected void onPostExecute(String result) {
            TextView tvResult = (TextView)findViewById(R.id.tvResult);
            tvResult.setText(result);

        }

        @Override
        protected void onProgressUpdate(String... values) {
            TextView tvResult = (TextView)findViewById(R.id.tvResult);
            tvResult.setText(values[0]);
        }
    }

}
