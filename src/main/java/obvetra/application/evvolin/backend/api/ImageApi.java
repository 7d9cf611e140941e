/*
 * Uploads images to one of four backend upload endpoints and downloads images by id into app-local
 * directories, returning each outcome as a BackendResult. The File-based uploadImage checks that
 * the file exists, turns it into bytes with PhotoAlbumManager.decodeFile and hands them to the
 * byte-array overload. That overload posts the bytes through BackendApi.httpUpload and reads a
 * JSON envelope of result, data and error. Downloads build the image URL from an id and a size
 * type and save the image as <id>.jpg in either the baby-profile or the Temp directory, and the
 * isExist checks probe that same path. Uploads and downloads block on network I/O, so callers run
 * them off the main thread.
 */
package obvetra.application.evvolin.backend.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;

import org.json.JSONObject;

import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.ui.thread.PhotoAlbumManager;

public class ImageApi {
    private static final String TAG = "ImageApi";

    /**
     * Each endpoint goes through BackendApi.host once, at class load; the four public upload
     * wrappers below only choose which of these constants the shared uploadImage posts to.
     */
    static final String UPLOAD_THREAD_IMAGE_ENDPOINT = BackendApi.host("https://backend.example:8889/upload/thread");
    static final String UPLOAD_DIARY_IMAGE_ENDPOINT = BackendApi.host("https://backend.example:8889/upload/diary");
    static final String UPLOAD_ACTIVITY_IMAGE_ENDPOINT = BackendApi.host("https://backend.example:8889/upload/activity");
    static final String UPLOAD_BABY_PROFILE_IMAGE_ENDPOINT = BackendApi.host("https://backend.example:8889/upload/baby");

    /**
     * A fixed name, so the create-baby flow always resolves to the same file in the app's internal
     * files directory, and removeTempImageFileCreateBaby can find it again by name.
     */
    public static final String CREATE_BABY_TEMP_FILE_NAME = "create_temp_file.jpg";

    // Debug trace; intentionally produces no output.
    private static void LOG(String message) {
    }

    /**
     * Only builds the File object and creates nothing on disk, so callers check exists() before
     * reading it.
     */
    public static File getTempImageFileCreateBaby(Context context) {
        File tempFile = new File(context.getFilesDir(), CREATE_BABY_TEMP_FILE_NAME);
        return tempFile;
    }

    /**
     * Deletes the fixed temp file only when it is present, so calling this again after the file is
     * gone does nothing.
     */
    public static void removeTempImageFileCreateBaby(Context context) {
        File tempFile = getTempImageFileCreateBaby(context);
        if (tempFile != null && tempFile.exists()) {
            tempFile.delete();
        }
    }

    // This method should not be used on main thread
    public static BackendResult<Image> uploadImage(String endPoint, File imageFile) {
        LOG("uploadDiaryImage(): imageFile="+imageFile.getAbsolutePath());
        // A missing file returns FILE_NOT_FOUND before any decoding or network work starts.
        if (!imageFile.exists()) {
            BackendResult<Image> result = new BackendResult<>();
            result.setBackendError(new BackendError("FILE_NOT_FOUND", "Image file not found"));
            return result;
        }
        byte[] decodedFile;
        try {
            // The int cast of length() only feeds the no-op LOG trace and plays no part in the
            // upload.
            int imageSize = (int) imageFile.length();
            LOG("image size = "+imageSize);

            // The upload sends whatever bytes decodeFile returns, not the raw file. The catch
            // below also covers the nested uploadImage call, so an exception from decoding or from
            // the upload is reported as FILE_READ_ERROR.
            decodedFile = PhotoAlbumManager.decodeFile(imageFile.getAbsolutePath());
            int size = decodedFile.length;
            LOG("compress image Size = " + size);
            return uploadImage(endPoint, decodedFile);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            BackendResult<Image> result = new BackendResult<>();
            result.setBackendError(new BackendError("FILE_READ_ERROR", "Cannot read image file"));
            return result;
        }
    }

    /**
     * Each of these four wrappers binds one endpoint constant to the File-based uploadImage and
     * adds no other logic.
     */
    public static BackendResult<Image> uploadThreadImage(File imageFile) {
        return uploadImage(UPLOAD_THREAD_IMAGE_ENDPOINT, imageFile);
    }

    public static BackendResult<Image> uploadDiaryImage(File imageFile) {
        return uploadImage(UPLOAD_DIARY_IMAGE_ENDPOINT, imageFile);
    }

    public static BackendResult<Image> uploadActivityImage(File imageFile) {
        return uploadImage(UPLOAD_ACTIVITY_IMAGE_ENDPOINT, imageFile);
    }

    public static BackendResult<Image> uploadBabyImage(File imageFile) {
        return uploadImage(UPLOAD_BABY_PROFILE_IMAGE_ENDPOINT, imageFile);
    }

    // This method should not be used on main thread
    public static BackendResult<Image> uploadImage(String endPoint, byte[] image) {
        final BackendResult<Image> result = new BackendResult<>();
        // Posts the bytes with POST under the field name "image", passing null as the third
        // argument.
        BackendApi.HttpResult httpResult = BackendApi.httpUpload(endPoint, "image", null, "POST", image);
        if (httpResult.isOK) {
            final String response = httpResult.body;
            LOG("BackendApi.httpRequest response = " + response);
            try {
                final JSONObject responseJson = new JSONObject(response);
                // "result" is compared as the string "true"; any other value takes the error
                // branch, which expects an "error" object in the envelope.
                final String resultStr = responseJson.getString("result");
                if (resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr)) {
                    JSONObject data = responseJson.getJSONObject("data");
                    // The "data" object is turned back into JSON text so that Gson can map its
                    // fields onto Image.
                    Image image1 = new Gson().fromJson(data.toString(), Image.class);
                    LOG("OK: _id=" + image1.get_id());
                    result.setOk(image1);
                } else {
                    JSONObject error = responseJson.getJSONObject("error");
                    result.setBackendErrorWithJsonString(error.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": "+httpResult.errorMessage);
            // A transport failure becomes ERROR_CODE_CLIENT_NETWORK_ERROR and carries the message
            // from httpResult.
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return result;
    }

    /**
     * Checks only the local baby-profile download directory and never contacts the server.
     */
    public static boolean isExistBabyProfileImage(String imageId) {
        String imageDownloadDirectoryPath = getBabyImageDownloadDirectoryPath();
        return isExistDownloadedImage(imageDownloadDirectoryPath, imageId);
    }

    public static boolean isExistDownloadedImage(String imageDownloadDirectoryPath, String imageId) {
        // Uses the same <id>.jpg naming as the download methods, so for id "abc" this checks
        // <dir>/abc.jpg, which is the file downloadBabyProfileImage writes.
        File saveFile = new File(imageDownloadDirectoryPath, getImageFileName(imageId));
        return saveFile.exists();
    }

    public static String getBabyImageDownloadDirectoryPath() {
        return Util.getAppDir(BackendApi.getContext(), "BabyProfileImage");
    }

    public static String getImageDownloadDirectoryPath() {
        return Util.getEvvoLinAppDir(BackendApi.getContext(), "Temp");
    }

    /**
     * The id is used as the file-name stem without changes, so "42" becomes "42.jpg".
     */
    public static String getImageFileName(String imageId) {
        return imageId + ".jpg";
    }

    /**
     * A null id gives null instead of a URL. Otherwise the id and the size type are added as two
     * path segments, so id "42" with type "small" ends in image/42/small.
     */
    public static String getImageUrlWithImageId(String imageId, String imageSizeType) {
        if (imageId == null) {
            return null;
        }
        String url = BackendApi.host("https://backend.example/v1/image/") + imageId + "/" +imageSizeType;
        LOG("getImageUrlWithImageId() ==> " + url);
        return url;
    }

    /**
     * Rejects a null id, makes sure the baby-profile directory exists, then has httpDownload write
     * the image into <id>.jpg. On success the saved File is the result, and httpResult.body is
     * only traced.
     */
    public static BackendResult<File> downloadBabyProfileImage(String imageId, String imageSizeType) {
        BackendResult<File> result = new BackendResult<>();
        if (imageId == null) {
            result.setBackendError(new BackendError("WRONG_DATA", "image id is null"));
            return result;
        }
        File saveDirectory = new File(getBabyImageDownloadDirectoryPath());
        // The return value of mkdirs() is ignored; it is false whenever the directory already
        // exists, which is the usual case after the first download.
        saveDirectory.mkdirs();

        File saveFile = new File(saveDirectory, getImageFileName(imageId));

        LOG("downloadProfileImage(): imageId="+imageId+", imageSizeType="+imageSizeType);
        // imageId is known to be non-null at this point, so getImageUrlWithImageId returns a URL
        // here, not null.
        BackendApi.HttpResult httpResult = BackendApi.httpDownload(getImageUrlWithImageId(imageId, imageSizeType), saveFile);
        if (httpResult.isOK) {
            LOG("BackendApi.httpRequest savedFilename = " + httpResult.body);
            result.setOk(saveFile);
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": "+httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return result;
    }

    /**
     * Same flow as downloadBabyProfileImage, but the target is the "Temp" directory from
     * getEvvoLinAppDir.
     */
    public static BackendResult<File> downloadImage(String imageId, String imageSizeType) {
        BackendResult<File> result = new BackendResult<>();
        if (imageId == null) {
            result.setBackendError(new BackendError("WRONG_DATA", "image id is null"));
            return result;
        }
        File saveDirectory = new File(getImageDownloadDirectoryPath());
        saveDirectory.mkdirs();

        // Both download methods use getImageFileName, so the same id downloaded here and by
        // downloadBabyProfileImage ends up as two files with the same name in different
        // directories.
        File saveFile = new File(saveDirectory, getImageFileName(imageId));

        LOG("downloadActivityImage(): imageId="+imageId+", imageSizeType="+imageSizeType);
        BackendApi.HttpResult httpResult = BackendApi.httpDownload(getImageUrlWithImageId(imageId, imageSizeType), saveFile);
        if (httpResult.isOK) {
            LOG("BackendApi.httpRequest savedFilename = " + httpResult.body);
            result.setOk(saveFile);
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": "+httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return result;
    }
}
