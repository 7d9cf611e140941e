/*
 * Lets the user pick images from the device media store, grouped by folder, or take a new photo,
 * and returns the chosen file paths to the caller as a string list under EXTRA_RESULT. onCreate
 * reads options from the launching Intent, builds the header, folder adapter and grid, then starts
 * a CursorLoader whose callback turns rows into ImageFile objects and hands them to an AsyncTask
 * that groups them into mGalleries and refreshes the grid. In multi mode taps change the grid
 * adapter's selection and Done processes each pick into a temp file, while in single mode a tap or
 * a camera shot is copied to a temp file and sent to UCrop, whose output becomes the only result.
 * mResultList, mGalleries, mCameraTempUri and mTempFileForCrop are shared across these callbacks,
 * and the camera file path is kept in the instance state so it survives recreation of the
 * activity.
 */
package evvolin.imagepicker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import evvolin.imagepicker.adapter.GalleryAdapter;
import evvolin.imagepicker.adapter.ImageGridAdapter;
import evvolin.imagepicker.model.Gallery;
import evvolin.imagepicker.model.ImageFile;
import evvolin.imagepicker.utils.ImageIntentUtils;
import evvolin.imagepicker.utils.ImageUtils;
import evvolin.imagepicker.utils.MediaScanner;

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImagePickerActivity extends AppCompatActivity {

    private static final String TAG = "ImagePicker";
    /**
     * Request codes passed to the camera and crop launches; onActivityResult branches on them to
     * tell the two results apart.
     */
    private static final int REQUEST_CAMERA = 500;
    private static final int REQUEST_CROP = 501;
    /**
     * Bundle key under which onSaveInstanceState stores the camera target path and initSavedBundle
     * reads it back.
     */
    private static final String SAVE_STATES_TEMP_FILE = "temp_file";

    /**
     * Loader ids sharing one callback: a LOADER_FULL_INFO load rebuilds the folder list, while a
     * LOADER_VIEW_ALL load only refills the grid.
     */
    private static final int LOADER_FULL_INFO = 0;
    private static final int LOADER_VIEW_ALL = 1;

    /**
     * Public keys the caller sets on the launching Intent and initFromIntent reads; EXTRA_RESULT
     * is instead the key of the list in the result Intent built by doResult.
     */
    public static final String EXTRA_MAIN_PACKAGE = "caller_project_package";
    public static final String EXTRA_MAIN_APP_NAME = "caller_app_label";
    public static final String EXTRA_MAX_COUNT = "max_selectable_count";
    public static final String EXTRA_SELECT_MODE = "mode";
    public static final String EXTRA_CIRCLE_CROP = "circle_crop";
    public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_selected";
    public static final String EXTRA_RESULT = "extra_result";
    public static final String EXTRA_ONLY_SQUARE = "only_square";
    public static final String EXTRA_TEMP_DIR_PATH = "temp_dir_path";
    public static final String EXTRA_CAMERA_OUTPUT_PATH = "camera_output_path";
    public static final String EXTRA_SAVE_CAMERA_TO_GALLERY = "pick_camera_to_gallery";

    /**
     * Selection modes; a value other than these two makes grid taps do nothing in
     * selectImageFromGrid and makes Done return mResultList unchanged.
     */
    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTI = 1;

    /**
     * Initial values are overwritten in initFromIntent; mTempDirPath and mCameraOutputPath become
     * null when their extras are absent, while the package and label fall back to this app's own.
     */
    private String mMainProjectPackage = "";
    private String mMainAppLabel = "";
    private int mMaxCount;
    private int mMode = MODE_MULTI;
    /**
     * Paths of the chosen images; initFromIntent guarantees it is non-null, and in multi mode it
     * is replaced by the grid adapter's selected list after each tap.
     */
    private ArrayList<String> mResultList;
    private boolean mCircleCrop;
    private boolean mOnlySqure;
    private boolean mSaveToGallery = true;
    private String mTempDirPath = "";
    private String mCameraOutputPath = "";

    private ImageButton mbtCancel, mbtDone;
    private TextView mGalleryTitle;
    private GridView mGridView;
    private ListPopupWindow mGalleryListWindow;
    private GalleryAdapter mGalleryAdapter;
    private ImageGridAdapter mImageGridAdapter;
    /**
     * Most recently started folder-building task, kept so onDestroy can dismiss its progress
     * dialog and cancel it.
     */
    private ImageFileInfoAsyncTask mMakeFileListAsyncTask;

    /**
     * One Gallery per parent directory; filled by the background task through
     * appendFileToImageList and read on the UI thread when a folder is chosen.
     */
    private ArrayList<Gallery> mGalleries;

    /**
     * File the camera is told to write to; set before launching the camera, replaced in
     * onActivityResult by the re-saved copy, and restored from saved state after recreation.
     */
    private Uri mCameraTempUri;
    /**
     * Input copy handed to UCrop; deleted when a crop result arrives, when a new image is picked
     * in single mode, before a camera crop, and in onDestroy.
     */
    private File mTempFileForCrop;

    // 폴더 목록 및 이미지 정보 저장.
    // 폴더 정보 및 이미지 Array 생성.
    private class ImageFileInfoAsyncTask extends AsyncTask<Void, Void, Boolean> {
        List<ImageFile> mList;
        ProgressDialog mDialog;
        /**
         * True only for a LOADER_FULL_INFO load; when false the background step does nothing and
         * the list goes straight to the grid.
         */
        boolean folderUpdate;

        ImageFileInfoAsyncTask(List<ImageFile> list, boolean update) {
            mList = list;
            folderUpdate = update;
        }

        /**
         * Guards onPostExecute: on API 17 and above a destroyed activity counts as gone, on older
         * versions a finishing one does, so views are not touched after the activity ends.
         */
        private boolean isActivityAlive(final Activity activity) {
            // validate
            if (activity == null) {
                return false;
            }
            // check if destroyed
            if (Build.VERSION.SDK_INT >= 17 ) {  // android 4.2이상
                if ( activity.isDestroyed())
                    return false;
            } else {
                if ( activity.isFinishing())
                    return false;
            }
            return true;
        }

        /**
         * Shows a non-cancelable indeterminate spinner so the user cannot act on a half-built
         * folder list; it is dismissed in onPostExecute or in onDestroy.
         */
        private ProgressDialog showProgressDialog(final Context context) {
            ProgressDialog dlg = new ProgressDialog(context);
            dlg.setMessage( context.getString(R.string.loading_image) );
            dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dlg.setIndeterminate(true);
            dlg.setCancelable(false);
            dlg.show();
            return dlg;
        }

        @Override
        protected void onPreExecute() {
            mDialog = showProgressDialog(ImagePickerActivity.this);
        }

        /**
         * Runs off the UI thread and mutates mGalleries directly, clearing it first so a reload
         * does not duplicate folders; it returns true on every path, so the result branch in
         * onPostExecute always runs.
         */
        @Override
        protected Boolean doInBackground(Void... v) {
            if ( mList != null ) {
                if (folderUpdate) {
                    mGalleries.clear();
                }
                // The folderUpdate test is repeated per file, so a LOADER_VIEW_ALL list passes
                // through this loop without effect.
                for (ImageFile file : mList) {
                    if (folderUpdate) {
                        appendFileToImageList(file);
                    }
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!isActivityAlive(ImagePickerActivity.this))
                return;
            mDialog.dismiss();

            if (result) {
                if (folderUpdate) {
                    // The adapter receives the rebuilt folder list before the selected index is
                    // read back, so the lookup below sees the new data.
                    mGalleryAdapter.setData(mGalleries);
                }
                // View All 이 선택된 게 아니라면 선택된 폴더의 이미지만 갱신한다.
                // GridView 갱신.
                int index = mGalleryAdapter.getSelectIndex();
                String path = mGalleryAdapter.getItemPath(mGalleryAdapter.getSelectIndex());
                // Index 0 is treated as the View All entry, matching the popup click handler; a
                // folder index with a path shows only that folder's images, and anything else
                // shows the whole loaded list. For example, after a camera shot onResultCamera
                // sets index 0, so this takes the else branch and shows every image.
                if ( index > 0 && !TextUtils.isEmpty(path) ) {
                    Gallery gallery = getGalleryByPath(mGalleries, path);
                    mImageGridAdapter.resetData(gallery.images, mResultList);
                    // Falls back to the View All label when the adapter gives no title for the
                    // chosen index.
                    String galleryName = mGalleryAdapter.getItemTitle(index);
                    if (galleryName == null)
                        mGalleryTitle.setText(R.string.view_all);
                    else
                        mGalleryTitle.setText(galleryName);
                } else {
                    mImageGridAdapter.resetData(mList, mResultList);
                    mGalleryTitle.setText(R.string.view_all);
                }
            }
        }
    }

    // 이미지를 해당 폴더(Gallery)에 추가한다. 처음 만나는 폴더면 새 Gallery 를 만든다.
    private void appendFileToImageList(ImageFile newFile) {
        // Groups by the absolute path of the parent directory: /sdcard/DCIM/Camera/a.jpg and
        // /sdcard/DCIM/Camera/b.jpg land in one Gallery keyed by /sdcard/DCIM/Camera, and a path
        // with no parent is skipped.
        File file = new File(newFile.path);
        File parentF = file.getParentFile();

        if ( parentF != null ) {
            String dirPath = parentF.getAbsolutePath();
            if (!TextUtils.isEmpty(dirPath)) {
                // Linear search over mGalleries, so grouping n images across g folders costs up to
                // n times g path comparisons.
                Gallery gallery = getFolderByPath(dirPath);
                if ( gallery == null ) {
                    // 처음 만나는 폴더면 이 이미지를 cover 로 하는 Gallery 를 만든다.
                    if (parentF.exists() && file.exists()) {
                        // A folder is created only when both the directory and the file exist on
                        // disk; otherwise the image is left out of the folder lists but still
                        // appears in the View All grid, which is fed the whole list.
                        gallery = new Gallery(parentF.getName(), parentF.getAbsolutePath());
                        gallery.cover = newFile;
                        List<ImageFile> fileList = new ArrayList<>();
                        fileList.add(newFile);
                        gallery.images = fileList;
                        mGalleries.add(gallery);
                    } else {
                        String log = "creating gallery, file null? : " + newFile.toString();
                    }
                } else {
                    // Later images of a known folder are appended without any existence check.
                    gallery.images.add(newFile);
                    // 폴더 cover 의 생성일 보다 이 신규 이미지의 생성일이 나중이면 갱신해 준다.
                    if ( gallery.cover.create_time < newFile.create_time ) {
                        // Only a strictly later create_time replaces the cover, so when two images
                        // have equal times the one seen first stays as cover.
                        gallery.cover = newFile;
                    }
                }
            }
        }
    }

    /**
     * Null-safe comparison through TextUtils.equals; returns the first Gallery whose path matches,
     * or null when none matches or the list is not built yet.
     */
    private Gallery getFolderByPath(String path) {
        if (mGalleries != null) {
            for (Gallery gallery : mGalleries) {
                if (TextUtils.equals(gallery.path, path)){
                    return gallery;
                }
            }
        }

        return null;
    }

    /**
     * Same kind of search over the list passed in, but an empty path yields null without
     * searching; callers use the returned Gallery's images directly.
     */
    private Gallery getGalleryByPath(@NonNull ArrayList<Gallery> infos, @NonNull String path) {
        Gallery founded = null;

        if (infos != null && !TextUtils.isEmpty(path)) {
            for (Gallery gallery : infos) {
                if (path.equals(gallery.path)) {
                    founded = gallery;
                    break;
                }
            }
        }

        return founded;
    }

    // 직전에 저장한(카메라) 파일 URI 를 얻는다.
    private File getLastSavedImageFile() {
        // Only column 0 (DATA) is read. Rows are sorted by DATE_ADDED, so the last row is the
        // newest image. Returns null when there are no rows, the path is null, or the
        // query throws.
        String[] projection = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATA
        };
        File lastFile = null;
        String path = null;
        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(contentUri, projection, null, null, MediaStore.Images.Media.DATE_ADDED + " ASC");
            if (cursor != null && cursor.moveToLast()) {
                int column_index = 0;
                path = cursor.getString(column_index);
                lastFile = (path != null) ? new File(path) : null;
            }
        } catch (Exception e) {
            // Any query failure is logged and swallowed, so the camera-result code falls through
            // with a null file and shows its error toast instead of crashing.
            Log.e(TAG, Log.getStackTraceString(e));
        } finally {
            // The cursor is closed in finally on success, on an empty result and on an exception
            // alike.
            if (cursor != null) {
                cursor.close();
            }
        }
        return lastFile;
    }

    private void initFromIntent(Intent intent) {
        // The default maximum comes from a resource integer, the mode defaults to multi, and
        // saving camera shots to the gallery defaults to true.
        mMaxCount = intent.getIntExtra(EXTRA_MAX_COUNT, getResources().getInteger(R.integer.default_max_count));
        mMode = intent.getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI);
        mCircleCrop = intent.getBooleanExtra(EXTRA_CIRCLE_CROP, false);
        mOnlySqure = intent.getBooleanExtra(EXTRA_ONLY_SQUARE, false);
        mSaveToGallery = intent.getBooleanExtra(EXTRA_SAVE_CAMERA_TO_GALLERY, true);
        mTempDirPath = intent.getStringExtra(EXTRA_TEMP_DIR_PATH);
        mCameraOutputPath = intent.getStringExtra(EXTRA_CAMERA_OUTPUT_PATH);
        // Paths the caller wants pre-selected; a missing extra becomes an empty list so later add,
        // clear and size calls never see null.
        mResultList = intent.getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST);
        if ( mResultList == null ) {
            mResultList = new ArrayList<>();
        }
        mMainProjectPackage = intent.getStringExtra(EXTRA_MAIN_PACKAGE);
        if ( mMainProjectPackage == null ) {
            mMainProjectPackage = getApplicationContext().getPackageName();
        }
        mMainAppLabel = intent.getStringExtra(EXTRA_MAIN_APP_NAME);
        if ( mMainAppLabel == null) {
            mMainAppLabel = ImagePicker.getAppLable(getApplicationContext());
        }
        // init folder list
        mGalleries = new ArrayList<>();
    }

    /**
     * Must run before initGridView and the loader, since the popup and the load task both use
     * mGalleryAdapter.
     */
    private void initGalleryView() {
        mGalleryAdapter = new GalleryAdapter(this);
    }

    /**
     * Built lazily on the first title tap; the popup width is the display width less 10 pixels,
     * e.g. 1080 becomes 1070, and it hangs below the title view.
     */
    private void initGalleryWindow() {
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        mGalleryListWindow = new ListPopupWindow(this);
        mGalleryListWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.ucrop_bg_dialog));
        mGalleryListWindow.setAdapter(mGalleryAdapter);
        mGalleryListWindow.setContentWidth(ListPopupWindow.MATCH_PARENT);
        mGalleryListWindow.setWidth(width - 10);
        mGalleryListWindow.setHeight(ListPopupWindow.WRAP_CONTENT);
        mGalleryListWindow.setAnchorView(mGalleryTitle);
        mGalleryListWindow.setModal(true);
        mGalleryListWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int index, long id) {
                // The chosen index is stored at once so the adapter can mark it, while dismissing
                // and reloading are delayed by 100 ms through a Handler on the UI thread.
                mGalleryAdapter.setSelectIndex(index);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mGalleryListWindow.dismiss();

                        // All View
                        if (index == 0) {
                            // View All re-queries the media store through LOADER_VIEW_ALL, whose
                            // task only refills the grid and leaves mGalleries as it was.
                            LoaderManager.getInstance(ImagePickerActivity.this).restartLoader(LOADER_VIEW_ALL,
                                    null,
                                    mLoaderCallback);
                            mGalleryTitle.setText(R.string.view_all);
                        } else {
                            // Other entries use the folder list already built, without a new
                            // query.
                            String path = mGalleryAdapter.getItemPath(index);
                            if (path != null ) {
                                Gallery gallery = getGalleryByPath(mGalleries, path);
                                mImageGridAdapter.resetData(gallery.images, mResultList);
                                mGalleryTitle.setText(gallery.name);
                            }
                        }
                        // Both branches scroll the grid back to its first cell after the content
                        // changes.
                        mGridView.smoothScrollToPosition(0);
                    }
                }, 100);
            }
        });
    }

    // GridView 그려주기 (Cursor 에서 Loading 된 이미지 정보를 받아서 이미지 그려 준다)
    private void initGridView() {
        // The adapter is given the maximum count, and its selected-state action is shown only in
        // multi mode.
        mImageGridAdapter = new ImageGridAdapter(this, mMaxCount);
        mImageGridAdapter.setShowSelectedAction( mMode == MODE_MULTI);
        mGridView = findViewById(R.id.grid);
        mGridView.setAdapter(mImageGridAdapter);
        mGridView.setOnItemClickListener(mOnImageClickListener);
    }

    // 그리드 이미지 하나를 터치.
    private AdapterView.OnItemClickListener mOnImageClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Cell 0 is the camera entry; every other position is cast to ImageFile from the
            // adapter.
            if (position == 0) {
                showCameraAction();
            } else {
                ImageFile imgFile = (ImageFile) adapterView.getAdapter().getItem(position);
                // 파일이 실제로 존재하는지 확인한다.
                if ( !new File(imgFile.path).exists() ) {
                    // The media store can list a file that has since been deleted, so existence is
                    // checked before selecting it.
                    Toast.makeText(ImagePickerActivity.this,
                            R.string.error_not_exist_image_file,
                            Toast.LENGTH_SHORT).show();
                } else {
                    selectImageFromGrid(imgFile, mMode);
                }
            }
        }
    };

    private void initHeaderView() {
        mbtCancel = findViewById(R.id.btClose);
        // Cancel hands back the original launching Intent with RESULT_CANCELED.
        mbtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 최초 Call 된 RESULT_CANCELED 값을 전해준다.
                setResult(RESULT_CANCELED, getIntent());
                finish();
            }
        });
        mbtDone = findViewById(R.id.btSave);
        mbtDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMode == MODE_MULTI) {
                    // Each selected path is given a fresh temp file in mTempDirPath; a selection
                    // whose source file is missing, or for which no temp file was made, is
                    // dropped, so three picks with one deleted file return two paths.
                    mResultList = mImageGridAdapter.getSelectedList();
                    ArrayList<String> tempList = new ArrayList<>();
                    for ( int i = 0; i < mResultList.size(); i ++) {
                        File srcFile = new File(mResultList.get(i));
                        File dstFile = ImageIntentUtils.getTempFile(ImagePickerActivity.this, mTempDirPath);
                        if ( dstFile != null && srcFile.exists() ) {
                            Uri uriFile = Uri.fromFile(
                                    new File(mResultList.get(i))
                            );
                            // When ImageUtils.handleBitmap succeeds the temp copy's path is
                            // returned; otherwise the original path is kept in its place.
                            if (ImageUtils.handleBitmap(ImagePickerActivity.this, uriFile, dstFile)) {
                                tempList.add(dstFile.getAbsolutePath());
                            } else {
                                tempList.add(mResultList.get(i));
                            }
                        }
                    }
                    mResultList = tempList;
                }
                // In single mode Done skips processing and returns mResultList as it stands, i.e.
                // the pre-selected list.
                doResult();
            }
        });
        mGalleryTitle = findViewById(R.id.tvTitle);
        // Tapping the title toggles the popup, building it on first use; when it opens, the list
        // jumps to the currently selected folder.
        mGalleryTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mGalleryListWindow == null) {
                    initGalleryWindow();
                }
                if (mGalleryListWindow.isShowing()) {
                    mGalleryListWindow.dismiss();
                } else {
                    mGalleryListWindow.show();
                    int index = mGalleryAdapter.getSelectIndex();
                    mGalleryListWindow.getListView().setSelection(index);
                }
            }
        });
    }

    /**
     * Runs before initFromIntent; the saved camera path is restored only if the file still exists,
     * otherwise mCameraTempUri is set to null, and a null bundle leaves the field untouched.
     */
    private void initSavedBundle(Bundle bundle) {
        if (bundle != null) {
            String tmpPath = bundle.getString(SAVE_STATES_TEMP_FILE);
            if ( tmpPath != null ) {
                File f = new File(tmpPath);
                if (f.exists()) {
                    mCameraTempUri = Uri.fromFile(new File(tmpPath));
                } else {
                    mCameraTempUri = null;
                }
            } else {
                mCameraTempUri = null;
            }
        }
    }

    /**
     * Done is enabled only while at least one path is chosen, so a non-empty pre-selected list
     * enables it right away in onCreate.
     */
    private void refreshDoneButton() {
        if ( mResultList != null && mResultList.size() > 0 ) {
            mbtDone.setEnabled(true);
        } else {
            mbtDone.setEnabled(false);
        }
    }

    /**
     * Multi mode passes the file to the adapter's select and re-reads its selected list; single
     * mode prepares a crop input and launches UCrop.
     */
    private void selectImageFromGrid(ImageFile imageFile, int mode) {
        if (imageFile != null) {
            if (mode == MODE_MULTI) {
                mImageGridAdapter.select(imageFile);
                mResultList = mImageGridAdapter.getSelectedList();
                refreshDoneButton();
            } else if (mode == MODE_SINGLE) {
                String log = "before Cropp Picked Original file Name : " + imageFile.path + ", (len=" + (new File(imageFile.path)).length()+ ")";
                // 이전 이미지 자른 게 있으면 삭제한다.
                if ( mTempFileForCrop != null && mTempFileForCrop.exists() ) {
                    mTempFileForCrop.delete();
                    mTempFileForCrop = null;
                }
                // 원본 파일 URI.
                Uri imageUri = Uri.fromFile( new File(imageFile.path) );
                // crop 한 파일을 저장할 image 파일.
                mTempFileForCrop = ImageIntentUtils.getTempFile(ImagePickerActivity.this, mTempDirPath);
                // 사용자가 crop 작업을 완료하고.. 눌러주는(저장위치) 파일 URI 정보
                Uri croppedImageUri = Uri.fromFile(
                        ImageIntentUtils.getTempFile(ImagePickerActivity.this, mTempDirPath)
                );
                // The || short-circuits: ImageUtils.copy runs only when handleBitmap returns
                // false, and the crop starts only if one of them reports success; the crop writes
                // to a separate temp file, croppedImageUri.
                if (ImageUtils.handleBitmap(ImagePickerActivity.this, imageUri, mTempFileForCrop) ||
                        ImageUtils.copy(ImagePickerActivity.this, imageUri, mTempFileForCrop)) {
                    ImageIntentUtils.startCrop(ImagePickerActivity.this,
                            REQUEST_CROP,
                            Uri.fromFile(mTempFileForCrop),
                            croppedImageUri,
                            mCircleCrop,
                            mOnlySqure);
                } else {
                    Toast.makeText(ImagePickerActivity.this,
                            R.string.error_fail_to_processing_image,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * mCameraTempUri is set before the camera starts so onSaveInstanceState can keep it if the
     * activity is recreated while the camera app is in front.
     */
    private void showCameraAction() {
        try {
            if ( mSaveToGallery ) {
                // 촬영 결과를 갤러리용 미디어 파일에 저장한다.
                mCameraTempUri = Uri.fromFile(ImageIntentUtils.getTempOutputMediaFile(this, mMainAppLabel));
            } else {
                // When not saving to the gallery, the shot goes to a temp file under the caller's
                // camera output path.
                mCameraTempUri = Uri.fromFile(ImageIntentUtils.getTempFile(this, mCameraOutputPath));
            }
            if (!ImageIntentUtils.startCamera(this, mMainProjectPackage, REQUEST_CAMERA, mCameraTempUri)) {
                Toast.makeText(this, R.string.error_not_available_camera, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.error_not_available_camera, Toast.LENGTH_SHORT).show();
        }
    }

    // 가져온 원본 이미지를 자른다 (출력 파일 path 는 이 작업을 요청한 공간, 임시폴더임.)
    private void startCrop(Uri orgImageUri) {

        String log = "before Cropp Picked Original file Name : " + orgImageUri.getPath() +
                                         ", (len=" + (new File(orgImageUri.getPath())).length()+ ")";

        // Both the crop output and the crop input come from getTempFile in mTempDirPath; an
        // earlier mTempFileForCrop is not deleted here, because onResultCamera does that before
        // calling.
        Uri croppedImageUri = Uri.fromFile(
            ImageIntentUtils.getTempFile( ImagePickerActivity.this, mTempDirPath));

        // 자를 이미지를 저장할 파일 공간. - camera 파일을 자른다.
        mTempFileForCrop = ImageIntentUtils.getTempFile(ImagePickerActivity.this, mTempDirPath);

        if (ImageUtils.handleBitmap(ImagePickerActivity.this, orgImageUri, mTempFileForCrop) ||
                ImageUtils.copy(ImagePickerActivity.this, orgImageUri, mTempFileForCrop)) {

            ImageIntentUtils.startCrop(ImagePickerActivity.this,
                                        REQUEST_CROP,
                    Uri.fromFile(mTempFileForCrop),
                                        croppedImageUri,
                                        mCircleCrop,
                                        mOnlySqure);
        } else {
            // Unlike the grid path, a failure here reports that the camera image could not be
            // obtained.
            Toast.makeText(ImagePickerActivity.this,
                    R.string.error_fail_to_get_camera,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shared exit for Done and for a finished single-mode crop: the current mResultList goes back
     * under EXTRA_RESULT with RESULT_OK and the activity closes.
     */
    public void doResult() {
        Intent intent = new Intent();
        intent.putStringArrayListExtra(EXTRA_RESULT, mResultList);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled or failed camera and crop results are ignored, leaving the picker open as it
        // was.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {

                // Source of the shot in order of preference: the URI chosen before launch, then
                // the data URI returned by the camera, then the newest row in the media store.
                Uri resultUri = mCameraTempUri;
                if(resultUri == null && data != null) {
                    resultUri = data.getData();
                }
                if ( resultUri == null ) {
                    // INTENT 에 파일이 전달 안되었으면 직전 저장된 걸 찾아서 사용한다.
                    File lastFile = getLastSavedImageFile();
                    if ( lastFile != null ) {
                        resultUri = Uri.fromFile(lastFile);
                    }
                }
                if ( resultUri == null ) {
                    onResultCamera(null);
                } else {
                    try {
                        // The shot is decoded, written with value 100 to a newly chosen target,
                        // and the camera's own file removed, so the crop and the result use the
                        // re-saved copy; if an IOException occurs, mCameraTempUri keeps its
                        // earlier value and is still passed on.
                        Bitmap bmp = ImageUtils.decodeSampledBitmap(this.getApplicationContext(), resultUri);
                        // Camera File 저장 위치 재지정
                        Uri cameraFile;
                        if ( mSaveToGallery ) {
                            cameraFile = Uri.fromFile(ImageIntentUtils.getTempOutputMediaFile(this, mMainAppLabel));
                        } else {
                            cameraFile = Uri.fromFile(ImageIntentUtils.getTempFile(this, mCameraOutputPath));
                        }
                        ImageUtils.BitmapSaveToFileCache(cameraFile, bmp, 100);
                        // Camera 에서 전달받은 Temp 파일 삭제
                        ImageUtils.removeFile(resultUri);
                        // Crop 작업할 때 새로 저장한 파일을 사용한다.
                        mCameraTempUri = cameraFile;
                    } catch( IOException e) {
                    }
                    onResultCamera(mCameraTempUri);
                }
            }
            else if (requestCode == REQUEST_CROP) {
                // The crop input copy is no longer needed once UCrop returns, so it is deleted
                // before the output is read.
                if ( mTempFileForCrop != null && mTempFileForCrop.exists() ) {
                    mTempFileForCrop.delete();
                    mTempFileForCrop = null;
                }
                // UCrop returns the output URI given at launch, i.e. croppedImageUri, and its path
                // becomes the single result.
                Uri resultUri = UCrop.getOutput(data);
                onResultSingleMode(resultUri.getPath());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: saved state, then Intent options, then the header views that the
        // popup and the Done button need, then the adapters, then the loader, and finally the Done
        // state for any pre-selected paths.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initSavedBundle(savedInstanceState);
        initFromIntent(getIntent());
        initHeaderView();
        initGalleryView();
        initGridView();
        // initLoader reuses an existing loader after a configuration change instead of querying
        // again.
        LoaderManager.getInstance(this).initLoader(LOADER_FULL_INFO, null, mLoaderCallback);
        refreshDoneButton();
    }

    @Override
    public void onDestroy() {
        // Cleans up the crop input and stops the load task, dismissing its dialog first so it does
        // not outlive the window.
        if ( mTempFileForCrop != null && mTempFileForCrop.exists() ) {
            mTempFileForCrop.delete();
            mTempFileForCrop = null;
        }
        if ( mCameraOutputPath != null ) {
            mCameraOutputPath = null;
        }
        if ( mMakeFileListAsyncTask != null ) {
            if ( mMakeFileListAsyncTask.mDialog != null && mMakeFileListAsyncTask.mDialog.isShowing() ) {
                mMakeFileListAsyncTask.mDialog.dismiss();
            }
            mMakeFileListAsyncTask.cancel(true);
            mMakeFileListAsyncTask = null;
        }
        super.onDestroy();
    }

    // 카메라 촬영 결과 처리.
    // 다중 선택 모드면 결과 목록에 추가하고, 단일 모드면 미디어 스캔 후(갤러리 저장 시) 자르기를 시작한다.
    public void onResultCamera(Uri imageUri) {
        // A null URI means no shot could be found, and only a toast is shown.
        if (imageUri != null) {
            if (mMode == MODE_MULTI) {
                MediaScanner scanner = MediaScanner.newInstance(ImagePickerActivity.this);
                scanner.setOnFinishListener(new MediaScanner.OnFinishListener() {
                    @Override
                    public void onFinish() {
                        // The path is added before the UI work is posted, so refreshDoneButton
                        // already counts it; the FULL_INFO reload with index 0 then shows the new
                        // photo in the View All grid.
                        mResultList.add(imageUri.getPath());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mGalleryAdapter.setSelectIndex(0);
                                LoaderManager.getInstance(ImagePickerActivity.this).restartLoader(LOADER_FULL_INFO, null, mLoaderCallback);
                                refreshDoneButton();
                            }
                        });
                    }

                });
                scanner.mediaScanning(imageUri.getPath());
            } else {
                // 이전에 자르기 한 파일이 있으면 삭제한다.
                if ( mTempFileForCrop != null && mTempFileForCrop.exists() ) {
                    mTempFileForCrop.delete();
                    mTempFileForCrop = null;
                }
                // 갤러리에 저장하는 경우 미디어 스캔이 끝난 뒤 자른다.
                if ( mSaveToGallery ) {
                    MediaScanner scanner = MediaScanner.newInstance(ImagePickerActivity.this);
                    scanner.setOnFinishListener(new MediaScanner.OnFinishListener() {
                        @Override
                        public void onFinish() {
                            // 해당 이미지를 받아서 크롭을 수행한다.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mGalleryAdapter.setSelectIndex(0);
                                    LoaderManager.getInstance(ImagePickerActivity.this).restartLoader(LOADER_FULL_INFO, null, mLoaderCallback);
                                    startCrop(imageUri);
                                }
                            });
                        }
                    });
                    scanner.mediaScanning(imageUri.getPath());
                } else {
                    startCrop(imageUri);
                }
            }
        } else {
            Toast.makeText(ImagePickerActivity.this, R.string.error_fail_to_get_camera, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The list is cleared first so exactly one path is returned; for example two pre-selected
     * paths are replaced by the one cropped path.
     */
    public void onResultSingleMode(String imageFilePath) {
        if (imageFilePath != null) {
            mResultList.clear();
            mResultList.add(imageFilePath);
            doResult();
        } else {
            Toast.makeText(ImagePickerActivity.this, R.string.error_fail_to_processing_image, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCameraTempUri != null) {
            outState.putString(SAVE_STATES_TEMP_FILE, mCameraTempUri.getPath());
        } else {
            outState.putString(SAVE_STATES_TEMP_FILE, null);
        }
    }

    /**
     * One callback object serves both loader ids and starts a new ImageFileInfoAsyncTask for each
     * finished load.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

        // Columns are also read by position below: 0 path, 1 display name, 2 date added, 3 MIME
        // type, 4 size.
        private final String[] IMAGE_PROJECTION = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media._ID};

        @Override
        public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
            // One callback object serves both loaders. onLoadFinished reads the finishing loader's
            // id to decide whether the folder list is rebuilt (LOADER_FULL_INFO) or only the grid
            // is refreshed (LOADER_VIEW_ALL).
            String selection = IMAGE_PROJECTION[4] + ">0 AND (" +
                    IMAGE_PROJECTION[3] + "=? OR " +
                    IMAGE_PROJECTION[3] + "=? OR " +
                    IMAGE_PROJECTION[3] + "=? OR " +
                    IMAGE_PROJECTION[3] + "=?) ";
            // The four arguments fill the four MIME placeholders in order, so only non-empty JPEG,
            // PNG, HEIF and HEIC images match, and rows come newest first by date added.
            String[] selectionArgs = {
                        "image/jpeg",
                        "image/png",
                        "image/heif",           // HEIF mime
                        "image/heic"};          // HEIC mime
            return new CursorLoader(ImagePickerActivity.this,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    IMAGE_PROJECTION,
                    selection,
                    selectionArgs,
                    IMAGE_PROJECTION[2] + " DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Cursor 값을 확인하는 것. 없으면 할 일 없다.
            if (cursor != null && cursor.getCount() > 0) {                                          // cursor 가 없거나 값이 없으면 아무 작업 안함.
                // ImageFile(이미지 정보) ArrayList 를 만든다.
                List<ImageFile> temp = new ArrayList<>();
                cursor.moveToFirst();
                while(true) {
                    // Column indexes are looked up again on every row; rows with an empty path or
                    // display name are skipped instead of ending the loop.
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(IMAGE_PROJECTION[0]));
                    String name = cursor.getString(cursor.getColumnIndexOrThrow(IMAGE_PROJECTION[1]));
                    long dateTime = cursor.getLong(cursor.getColumnIndexOrThrow(IMAGE_PROJECTION[2]));

                    if ( !(TextUtils.isEmpty(path) || TextUtils.isEmpty(name)) ) {
                        temp.add(new ImageFile(path, name, dateTime));
                    }

                    // The loop ends after the row for which isLast is true, so each row is read
                    // exactly once.
                    if (cursor.isLast()) {
                        break;
                    }
                    cursor.moveToNext();
                }
                String log = "onLoadFinished(): images=" + temp.size();

                // The loader id decides whether the task rebuilds the folders, and the field keeps
                // the latest task so onDestroy can cancel it.
                mMakeFileListAsyncTask = new ImageFileInfoAsyncTask(temp, loader.getId()==LOADER_FULL_INFO);
                mMakeFileListAsyncTask.execute();
            }
        }

        // No cursor reference is kept after onLoadFinished, since each row is copied into an
        // ImageFile, so a reset has nothing to release.
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // It is not necessary in this case.
        }
    };
}
