/*
 * Test screen where a diary ID typed into a text field drives background calls to the backend
 * diary API. One button changes the diary's sharing scope to "family"; another fetches the diary
 * record, downloads its images in small size and shows them in up to ten image views. A reset
 * button hides those image views, and both tasks trigger it before they run. Each task's outcome,
 * a confirmation, the record's text or the backend error message, is written to the result text
 * view.
 */
package obvetra.application.evvolin.backend.test;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.io.File;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.Diary;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.model.DiaryRecord;
import obvetra.application.evvolin.backend.model.DiaryRecordResult;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.ui.ClearableEditText;

/**
 * 백엔드 API를 테스트하기 위한 액티비티
 */
public class DiaryRecordAdminActivity extends AppCompatActivity {

    public static final String TAG = "DiaryRecordTest";
    /**
     * Request code passed to startActivityForResult so the album pick result can be told apart
     * from other results.
     */
    private static final int REQUEST_IMAGE_ALBUM = 2;

    private String photoPath;


    /**
     * Opens the system picker over images in external storage; the choice comes back to this
     * activity under REQUEST_IMAGE_ALBUM.
     */
    void getPhoto(){
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_IMAGE_ALBUM);
    }

    /**
     * Shared click handler for several buttons, dispatched by view id; resultPictures lists the
     * ten image slots in display order, so slot i shows the diary's image i.
     */
    public void onButtonClick(View view) {
        String diaryId = ((ClearableEditText) findViewById(R.id.etDiaryId)).getText().toString();
        int[] resultPictures = {R.id.ivResultPicture0, R.id.ivResultPicture1,
                R.id.ivResultPicture2, R.id.ivResultPicture3, R.id.ivResultPicture4,
                R.id.ivResultPicture5, R.id.ivResultPicture6, R.id.ivResultPicture7,
                R.id.ivResultPicture8, R.id.ivResultPicture9};
        switch(view.getId()){
            case R.id.btChangeScopeToFamily:
                // An empty ID shows a toast and returns before any task starts, so no request is
                // sent.
                if (diaryId.isEmpty()) {
                    Util.showToast(this, "Diary ID를 입력하세요!");
                    return;
                }
                new ChangeDiaryScopeToFamilyTask().execute(diaryId);
                break;
            case R.id.btGetDairy:
                if (diaryId.isEmpty()) {
                    Util.showToast(this, "Diary ID를 입력하세요!");
                    return;
                }
                // Hides every slot before a new fetch so that images from a previous record with
                // more pictures do not stay visible.
                for (int i=0; i<10; i++) findViewById(resultPictures[i]).setVisibility(View.GONE);

                new GetDiaryRecordTask().execute(diaryId);
                break;
            case R.id.btResetImage:
                for (int i=0; i<10; i++) findViewById(resultPictures[i]).setVisibility(View.GONE);
                break;
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diary_record_admin);
    }

    /**
     * The backend call runs on a worker thread in doInBackground; onPreExecute and onPostExecute
     * run on the main thread, which is why only they touch views.
     */
    private class ChangeDiaryScopeToFamilyTask extends AsyncTask<String, Void, String> {
        File downloadedImageFile = null;

        @Override
        protected void onPreExecute(){
            ((TextView) findViewById(R.id.tvResult)).setText("Family로 변환 실행중");
            // Clicking the reset button in code hides all picture slots through the reset case of
            // its click handler.
            findViewById(R.id.btResetImage).performClick();
        }

        @Override
        protected String doInBackground(String... strings) {
            // The returned string is either the confirmation or the backend error message, and
            // onPostExecute shows it.
            BackendResult<Void> updateResult = Diary.updateSharedScopeOfDiaryRecord(strings[0], "family");
            updateResult.isOk();
            return updateResult.isOk() ? "Changed to FAMILY!" : updateResult.getBackendError().getMessage();
        }

        @Override
        protected void onPostExecute(String s){
            ((TextView) findViewById(R.id.tvResult)).setText(s);
        }
    }

    private class GetDiaryRecordTask extends AsyncTask<String, Void, String> {
        File downloadedImageFile = null;

        @Override
        protected void onPreExecute(){
            ((TextView) findViewById(R.id.tvResult)).setText("일기 가져오기 실행중");
            findViewById(R.id.btResetImage).performClick();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Fetches the record on the worker thread; on success its images are downloaded here
            // too, before the text result is returned.
            BackendResult<DiaryRecordResult> diaryRecordResult = Diary.getDiaryRecordById(strings[0]);

            if (diaryRecordResult.isOk()) {
                DiaryRecord diaryRecord = diaryRecordResult.getData();
                String diaryInfo = "diary id:" + diaryRecord.get_id();

                ///////// 그림 다운로드 시작 //////////////
                Image[] images = diaryRecord.getImages();
                if (images != null && images.length > 0) {
                    final int[] resultPictures = {R.id.ivResultPicture0, R.id.ivResultPicture1,
                            R.id.ivResultPicture2, R.id.ivResultPicture3, R.id.ivResultPicture4,
                            R.id.ivResultPicture5, R.id.ivResultPicture6, R.id.ivResultPicture7,
                            R.id.ivResultPicture8, R.id.ivResultPicture9};
                    // Downloads images one by one in record order.
                    for (int i = 0; i < images.length; i++) {
                        // 이미지 다운로드 받음
                        BackendResult<File> downloadResult = ImageApi.downloadImage(images[i].get_id(), Image.SIZE_TYPE_SMALL);
                        // The first failed download ends the loop, so later images are not tried,
                        // while slots already posted stay visible.
                        if (downloadResult.isOk() == false) {
                            Log.e(TAG, "image download error!");
                            break;
                        }

                        final File downloadedImageFile = downloadResult.getData();

                        // Copies the loop counter into a final local because the anonymous
                        // Runnable can only capture final or effectively final variables, and i
                        // changes each pass.
                        final int pictureIndex = i;
                        // View changes must happen on the UI thread, so each image is posted as
                        // soon as it downloads, before onPostExecute sets the text.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ImageView imageView = findViewById(resultPictures[pictureIndex]);
                                imageView.setVisibility(View.VISIBLE);

                                // Glide scales the file to 600 by 600 and shows a grey color if
                                // loading fails.
                                Glide.with(DiaryRecordAdminActivity.this)
                                        .load(downloadedImageFile)
                                        .override(600, 600)
                                        .error(R.color.md_grey_400)
                                        .into(imageView);
                            }
                        });
                    }
                }
                ///////// 그림 다운로드 끝 //////////////

                return diaryRecordResult.getData().toString();
            } else {
                // On failure no images are loaded and only the backend error message is shown.
                return diaryRecordResult.getBackendError().getMessage();
            }
        }

        @Override
        protected void onPostExecute(String s){
            ((TextView) findViewById(R.id.tvResult)).setText(s);
        }
    }
}
