/*
 * Launches the image picker and the uCrop cropper behind a TedPermission runtime-permission check,
 * keeps temp folders under the app's directories, and offers bitmap helpers to decode, rotate and
 * save photos. The static start methods share one timestamp and the cropper has another, so a
 * repeat launch within BLOCK_TIME_MILLIS is silently dropped. The picker returns its result to the
 * caller activity under request code 200, and the cropper under UCrop.REQUEST_CROP. An instance is
 * bound to a caller and a use type. The use type chooses the fixed crop output file name, and
 * sendFinish passes picked paths to the registered OnGetImageListener.
 */
package obvetra.application.evvolin.ui.thread;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import evvolin.imagepicker.ImagePicker;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.model.AspectRatio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.BackendApi;

public class PhotoAlbumManager {
	private static final String TAG = "PhotoManager";
	public static final int REQUEST_IMAGE_CAPTURE = 1;
	public static final int REQUEST_IMAGE_ALBUM = 2;
	public static final int REQUEST_IMAGE_CROP = 3;
	/**
	 * The use types only pick the crop output name in getFileNameByUseType. USE_TYPE_OTHER has no
	 * case there, so it falls through to the default "temp_file.jpg".
	 */
	public static final int USE_TYPE_THREAD = 1;
	public static final int USE_TYPE_CREATE_BABY = 2;
	public static final int USE_TYPE_ACTIVITY = 3;
	public static final int USE_TYPE_OTHER = 4;
	/**
	 * This is the minimum gap between launches. A call within 1000 ms of the previous launch
	 * returns without doing anything.
	 */
	private static long BLOCK_TIME_MILLIS = 1000;
	/**
	 * Every picker start method reads and writes this one timestamp, so tapping any of them blocks
	 * all of them for the window. The value comes from elapsedRealtime, so changing the wall clock
	 * has no effect. The initial 0 lets the first call through once the device has been up longer
	 * than the block time.
	 */
	private static long mLastImagePickerLoadTime = 0;
	/**
	 * The cropper has its own timestamp, so a crop can open right after a pick without being
	 * blocked.
	 */
	private static long mLastCropperLoadTime = 0;

	/**
	 * Clears only Temp/PhotoManager under the EvvoLin dir. The crop temp dir from
	 * getCropTempDirPath is not touched.
	 */
	public static void deleteTempFiles() {
		Util.addLogForCrash("[PhotoAlbumManager] deleteTempFiles()");
		// Passing false builds the path without creating any folders, so clearing never leaves new
		// empty folders behind. The exists check skips the delete when nothing was ever made.
		File tempDir = PhotoAlbumManager.getTempPhotoDir(false);
		if (tempDir.exists())
			Util.deleteAllFiles(tempDir, true);
	}

	/**
	 * The .nomedia marker keeps media scanners out of the folder. If the folder is missing,
	 * createNewFile throws and the error is only logged. The path is returned either way, and an
	 * existing marker is left as it is.
	 */
	public static String getCropTempDirPath() {
		File cropTempFile = new File(Util.getEvvoLinAppDir(BackendApi.getContext(), "Temp"));
		try {
			File nomedia = new File(cropTempFile, ".nomedia");
			nomedia.createNewFile();
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		return cropTempFile.getAbsolutePath();
	}

	/**
	 * The folder and its .nomedia marker are created only when the folder is missing, so an
	 * existing folder without a marker never gets one. A failure is logged and the path is still
	 * returned.
	 */
	public static String getEvvoLinDirWithSubPath(String subPath) {
		File evvoLinDir = new File(Util.getEvvoLinDir(), subPath);
		if (!evvoLinDir.exists()) {
			try {
				evvoLinDir.mkdirs();
				File nomedia = new File(evvoLinDir, ".nomedia");
				nomedia.createNewFile();
			} catch (Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}
		return evvoLinDir.getAbsolutePath();
	}

	/**
	 * With true, Temp and then PhotoManager are made one level at a time with mkdir, so this
	 * relies on the main EvvoLin folder already existing. Both branches produce the same path,
	 * <EvvoLin>/Temp/PhotoManager.
	 */
	private static File getTempPhotoDir(boolean createIfNoExists) {
		String mainDirPath = Util.getEvvoLinDir();
		File cachePhotoDir = null;
		if (createIfNoExists) {
			File tempDir = new File(mainDirPath + File.separator + "Temp");
			if (!tempDir.exists()) {
				tempDir.mkdir();
			}
			cachePhotoDir = new File(tempDir, "PhotoManager");
			if (!cachePhotoDir.exists()) {
				cachePhotoDir.mkdir();
			}
		} else {
			cachePhotoDir = new File(mainDirPath + File.separator + "Temp" + File.separator + "PhotoManager");
		}
		return cachePhotoDir;
	}

	/**
	 * The file name is IMG_ plus a second-resolution timestamp, followed by createTempFile's
	 * random part and ".jpg", so two calls in the same second still get distinct files. It returns
	 * null if the folder could not be made or the file could not be created.
	 */
	public static File createTempFilePath() {
		String imageFileName = "";
		File tempFileFolder = PhotoAlbumManager.getTempPhotoDir(true);
		// getTempPhotoDir never returns null. The exists check is what catches a failed mkdir.
		if (tempFileFolder != null && tempFileFolder.exists()) {
			String tempTime = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
			imageFileName = "IMG_" + tempTime + "_";
			try {
				return File.createTempFile(imageFileName, ".jpg", tempFileFolder);
			} catch (IOException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}
		return null;
	}

	/**
	 * Decodes in two passes so a large photo is never fully loaded. The first pass reads only the
	 * size. Util.calculateInSampleSize then compares it with the 720x720 target, and the second
	 * pass decodes with that factor. As an example, a sample size of 4 turns a 4000x3000 image
	 * into 1000x750. The result is JPEG-compressed at quality 90 into the returned bytes.
	 */
	public static byte[] decodeFile(String filePath) {
		byte[] buffer = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// In bounds-only mode the decode fills outWidth and outHeight and returns null, so bmp
		// carries nothing until the second pass.
		options.inJustDecodeBounds = true;
		Bitmap bmp = BitmapFactory.decodeFile(filePath, options);

		options.inSampleSize = Util.calculateInSampleSize(options, IMAGEVIEW_WIDTH_IN_PX, IMAGEVIEW_HEIGHT_IN_PX);

		options.inJustDecodeBounds = false;
		bmp = BitmapFactory.decodeFile(filePath, options);

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, IMAGE_COMPRESS_QUALITY, stream);
		buffer = stream.toByteArray();
		// The bytes have already been copied out, so the native pixel memory can be released at
		// once.
		bmp.recycle();
		return buffer;
	}

	/**
	 * These are the target box for downsampling in decodeFile. IMAGE_COMPRESS_QUALITY is the JPEG
	 * quality shared by decodeFile and the Bitmap saveBitmap.
	 */
	static final int IMAGEVIEW_WIDTH_IN_PX = 720;
	static final int IMAGEVIEW_HEIGHT_IN_PX = 720;
	static final int IMAGE_COMPRESS_QUALITY = 90;

	/**
	 * Returns the input unchanged when degree is 0 or the bitmap is null. createBitmap fits the
	 * rotated bounds into the new bitmap, so the bottom-right pivot does not shift the output. For
	 * example, turning a 400x300 bitmap by 90 degrees gives a 300x400 one.
	 */
	public static Bitmap rotate(Bitmap bitmap, int degree) {
		if (degree != 0 && bitmap != null) {
			Matrix m = new Matrix();
			m.setRotate(degree, (float) bitmap.getWidth(), (float) bitmap.getHeight());

			try {
				Bitmap converted = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
				// createBitmap can hand back the same instance. The source is recycled only when a
				// new bitmap was made, after which the caller's original reference must not be
				// used. On OutOfMemoryError the original bitmap is returned unrotated.
				if (bitmap != converted) {
					bitmap.recycle();
					bitmap = converted;
				}
			} catch (OutOfMemoryError ex) {
				ex.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * Writes the bitmap as JPEG at quality 90. It returns 0 on success, -1 if the file cannot be
	 * opened, and -100 on any other I/O error.
	 */
	public static int saveBitmap(Bitmap bitmap, File file) {
		int ret = 0;
		try {
			OutputStream os = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_COMPRESS_QUALITY, os);
			os.close();
		} catch (FileNotFoundException e) {
			ret = -1;
			e.printStackTrace();
		} catch (IOException e) {
			ret = -100;
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * onGetImages carries the list from a multi-select. onOneGetImage carries one path. Both are
	 * delivered only through sendFinish.
	 */
	public interface OnGetImageListener {
		public void onGetImages(final ArrayList<String> images);

		public void onOneGetImage(final String image);
	}

	private int mUseType = USE_TYPE_THREAD;
	Activity mCaller;
	private String threadTempFile = "thread_temp_file.jpg";
	private String activityTempFile = "activity_temp_file.jpg";
	private OnGetImageListener listener;

	public void setListener(OnGetImageListener listener) {
		this.listener = listener;
	}

	/**
	 * useType should be one of the USE_TYPE_* values. Here it only selects the file name returned
	 * by getCropImageOutputFile.
	 */
	public PhotoAlbumManager(Activity caller, int useType) {
		mCaller = caller;
		mUseType = useType;
	}

	/**
	 * When maxCount is 1 or less, including 0 or a negative value, the picker runs in single mode
	 * with the crop flags. Otherwise it runs in multi mode capped at maxCount, where only
	 * squreOnly is applied and circleCrop and saveCameraToFile are ignored.
	 */
	public static void start(final Activity caller, final int maxCount, final boolean circleCrop,
			final boolean squreOnly, final boolean saveCameraToFile) {
		// The timestamp is stored before the permission prompt. A refused prompt therefore still
		// blocks further launches for the window.
		if (SystemClock.elapsedRealtime() - mLastImagePickerLoadTime < BLOCK_TIME_MILLIS) {
			return;
		}
		mLastImagePickerLoadTime = SystemClock.elapsedRealtime();

		PermissionListener permissionlistener = new PermissionListener() {
			@Override
			public void onPermissionGranted() {
				if (maxCount <= 1) {
					// When true, no camera output path is passed and the picker's own default
					// applies. The other branch sends camera shots to the EvvoLin dir instead of
					// the gallery.
					if (saveCameraToFile) {
						ImagePicker picker = new ImagePicker();
						picker.single().circleCrop(circleCrop).squreOnly(squreOnly)
								.setTempDirPath(PhotoAlbumManager.getCropTempDirPath())
								.start(caller, 200);
					} else {
						ImagePicker picker = new ImagePicker();
						picker.single().circleCrop(circleCrop).squreOnly(squreOnly)
								.saveCameraToGallery(saveCameraToFile)
								.setTempDirPath(PhotoAlbumManager.getCropTempDirPath())
								.setCameraOutputPath(Util.getEvvoLinDir()).start(caller, 200);
					}
				} else {
					ImagePicker picker = new ImagePicker();
					picker.multi().setMax(maxCount).squreOnly(squreOnly)
							.start(caller, 200);
				}
			}

			@Override
			public void onPermissionDenied(List<String> deniedPermissions) {

			}
		};

		// Asks for storage read, storage write and camera access. The picker opens from the grant
		// callback, after start has already returned.
		TedPermission.with(caller)
				.setPermissionListener(permissionlistener)
				.setRationaleMessage(caller.getString(R.string.permission_access_get_image))
				.setDeniedMessage(caller.getString(R.string.permission_access_denied_message))
				.setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
				.setGotoSettingButtonText(R.string.settings)
				.check();
	}

	/**
	 * Opens the single picker with a rectangular crop and free aspect ratio. No camera output path
	 * is set, so the picker's own default applies.
	 */
	public static void startForThread(final Activity caller) {
		if (SystemClock.elapsedRealtime() - mLastImagePickerLoadTime < BLOCK_TIME_MILLIS) {
			return;
		}
		mLastImagePickerLoadTime = SystemClock.elapsedRealtime();

		PermissionListener permissionlistener = new PermissionListener() {
			@Override
			public void onPermissionGranted() {
				ImagePicker picker = new ImagePicker();
				picker.single().circleCrop(false).squreOnly(false).setTempDirPath(PhotoAlbumManager.getCropTempDirPath())
						.start(caller, 200);
			}

			@Override
			public void onPermissionDenied(List<String> deniedPermissions) {
			}
		};

		TedPermission.with(caller)
				.setPermissionListener(permissionlistener)
				.setRationaleMessage(caller.getString(R.string.permission_access_get_image))
				.setDeniedMessage(caller.getString(R.string.permission_access_denied_message))
				.setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
				.setGotoSettingButtonText(R.string.settings)
				.check();
	}

	/**
	 * Opens the single picker with a circular crop. squreOnly is not set, so the picker's default
	 * applies to it.
	 */
	public static void startForBabyProfile(final Activity caller) {
		if (SystemClock.elapsedRealtime() - mLastImagePickerLoadTime < BLOCK_TIME_MILLIS) {
			return;
		}
		mLastImagePickerLoadTime = SystemClock.elapsedRealtime();

		PermissionListener permissionlistener = new PermissionListener() {
			@Override
			public void onPermissionGranted() {
				ImagePicker picker = new ImagePicker();
				picker.single().circleCrop(true).setTempDirPath(PhotoAlbumManager.getCropTempDirPath())
						.start(caller, 200);
			}

			@Override
			public void onPermissionDenied(List<String> deniedPermissions) {
			}
		};

		TedPermission.with(caller)
				.setPermissionListener(permissionlistener)
				.setRationaleMessage(caller.getString(R.string.permission_access_get_image))
				.setDeniedMessage(caller.getString(R.string.permission_access_denied_message))
				.setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
				.setGotoSettingButtonText(R.string.settings)
				.check();
	}

	/**
	 * Uses the same picker settings as startForThread.
	 */
	public static void startForActivity(final Activity caller) {
		if (SystemClock.elapsedRealtime() - mLastImagePickerLoadTime < BLOCK_TIME_MILLIS) {
			return;
		}
		mLastImagePickerLoadTime = SystemClock.elapsedRealtime();

		PermissionListener permissionlistener = new PermissionListener() {
			@Override
			public void onPermissionGranted() {
				ImagePicker picker = new ImagePicker();
				picker.single().circleCrop(false).squreOnly(false).setTempDirPath(PhotoAlbumManager.getCropTempDirPath())
						.start(caller, 200);
			}

			@Override
			public void onPermissionDenied(List<String> deniedPermissions) {
			}
		};

		TedPermission.with(caller)
				.setPermissionListener(permissionlistener)
				.setRationaleMessage(caller.getString(R.string.permission_access_get_image))
				.setDeniedMessage(caller.getString(R.string.permission_access_denied_message))
				.setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
				.setGotoSettingButtonText(R.string.settings)
				.check();
	}

	/**
	 * Sends camera shots to a subfolder of the EvvoLin directory instead of the gallery. That
	 * folder and its .nomedia marker are created inside the grant callback, so only after
	 * permission is given.
	 */
	public static void startForActivity(final Activity caller, final String saveCameraSubPath) {
		if (SystemClock.elapsedRealtime() - mLastImagePickerLoadTime < BLOCK_TIME_MILLIS) {
			return;
		}
		mLastImagePickerLoadTime = SystemClock.elapsedRealtime();

		PermissionListener permissionlistener = new PermissionListener() {
			@Override
			public void onPermissionGranted() {
				ImagePicker picker = new ImagePicker();
				picker.single().circleCrop(false).squreOnly(false)
						.setTempDirPath(PhotoAlbumManager.getCropTempDirPath())
						.saveCameraToGallery(false)
						.setCameraOutputPath(PhotoAlbumManager.getEvvoLinDirWithSubPath(saveCameraSubPath))
						.start(caller, 200);
			}

			@Override
			public void onPermissionDenied(List<String> deniedPermissions) {
			}
		};

		TedPermission.with(caller)
				.setPermissionListener(permissionlistener)
				.setRationaleMessage(caller.getString(R.string.permission_access_get_image))
				.setDeniedMessage(caller.getString(R.string.permission_access_denied_message))
				.setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
				.setGotoSettingButtonText(R.string.settings)
				.check();
	}

	/**
	 * Opens the multi-select picker for up to size images, with no crop temp folder set.
	 */
	public static void startForDiary(final Activity caller, final int size) {
		if (SystemClock.elapsedRealtime() - mLastImagePickerLoadTime < BLOCK_TIME_MILLIS) {
			return;
		}
		mLastImagePickerLoadTime = SystemClock.elapsedRealtime();

		PermissionListener permissionlistener = new PermissionListener() {
			@Override
			public void onPermissionGranted() {
				ImagePicker picker = new ImagePicker();
				picker.multi().setMax(size).start(caller, 200);
			}

			@Override
			public void onPermissionDenied(List<String> deniedPermissions) {
			}
		};

		TedPermission.with(caller)
				.setPermissionListener(permissionlistener)
				.setRationaleMessage(caller.getString(R.string.permission_access_get_image))
				.setDeniedMessage(caller.getString(R.string.permission_access_denied_message))
				.setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
				.setGotoSettingButtonText(R.string.settings)
				.check();
	}

	/**
	 * With no listener registered, the image is silently dropped, so setListener must be called
	 * before results arrive.
	 */
	public void sendFinish(final String image) {
		if (listener != null)
			listener.onOneGetImage(image);
	}

	public void sendFinish(final ArrayList<String> images) {
		if (listener != null)
			listener.onGetImages(images);
	}

	/**
	 * The parameter shadows the field of the same name, so the field is not read here. For
	 * example, USE_TYPE_CREATE_BABY gives "create_temp_file.jpg", and any value outside the three
	 * cases gives "temp_file.jpg".
	 */
	public String getFileNameByUseType(int mUseType) {
		String fileName = "temp_file.jpg";

		switch (mUseType) {
			case USE_TYPE_THREAD: {
				fileName = threadTempFile;
				break;
			}
			case USE_TYPE_CREATE_BABY: {
				fileName = "create_temp_file.jpg";
				break;
			}
			case USE_TYPE_ACTIVITY: {
				fileName = activityTempFile;
				break;
			}
			default:
				break;
		}
		return fileName;
	}

	/**
	 * Uses the same Temp folder as getCropTempDirPath with a fixed name per use type, so each crop
	 * of the same type overwrites the previous output. createNewFile leaves an existing file
	 * alone, and a failure is logged while the File is still returned.
	 */
	public File getCropImageOutputFile() {
		File cropTempFile = new File(Util.getEvvoLinAppDir(BackendApi.getContext(), "Temp"));

		File cropOutputFile = new File(cropTempFile, getFileNameByUseType(mUseType));
		try {
			cropOutputFile.createNewFile();
		} catch (IOException e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		return cropOutputFile;
	}

	public static void startCropImageActivity(final Activity activity, final Uri srcUri, final Uri destUri) {
		startCropImageActivity(activity, srcUri, destUri, false, false);
	}

	/**
	 * Profile crops use the circular overlay and are locked to a 1:1 ratio.
	 */
	public static void startCropImageActivityForProfile(final Activity activity, final Uri srcUri, final Uri destUri) {
		startCropImageActivity(activity, srcUri, destUri, true, true);
	}

	/**
	 * Asks only for storage access, not camera. The crop is written to destUri as JPEG at quality
	 * 100, and the result comes back under UCrop.REQUEST_CROP.
	 */
	public static void startCropImageActivity(final Activity activity, final Uri srcUri, final Uri destUri,
											  final boolean circle, final boolean squreOnly) {
		if (SystemClock.elapsedRealtime() - mLastCropperLoadTime < BLOCK_TIME_MILLIS) {
			return;
		}
		mLastCropperLoadTime = SystemClock.elapsedRealtime();

		PermissionListener permissionlistener = new PermissionListener() {
			@Override
			public void onPermissionGranted() {
				UCrop uCrop = UCrop.of(srcUri, destUri);
				UCrop.Options options = new UCrop.Options();
				options.setStatusBarColor(ContextCompat.getColor(activity, R.color.md_black_1000));
				options.setToolbarColor(ContextCompat.getColor(activity, R.color.md_black_1000));
				options.setToolbarWidgetColor(ContextCompat.getColor(activity, R.color.md_white_1000));
				options.setToolbarTitle("");
				options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
				options.setCompressionQuality(100);
				options.setHideBottomControls(true);
				options.setCircleDimmedLayer(circle);
				options.setAllowedGestures(1, 0, 0);  // allowed gestures per tab: scale only on the first
				options.setImageToCropBoundsAnimDuration(666);

				if (squreOnly) {
					options.setFreeStyleCropEnabled(false);
					AspectRatio arSQ =
							new AspectRatio(activity.getString(R.string.square_ratio), 1.0f, 1.0f);
					// The first argument is the index of the default ratio, and 0 selects the lone
					// 1:1 entry.
					options.setAspectRatioOptions(
							0,
							arSQ
					);
				} else {
					options.setFreeStyleCropEnabled(true);
					// set available crop rate aspects
					AspectRatio ar0 =
							new AspectRatio(activity.getString(R.string.original_ratio), 0.0f, 0.0f);
					AspectRatio arSQ =
							new AspectRatio(activity.getString(R.string.square_ratio), 1.0f, 1.0f);
					AspectRatio ar34 = new AspectRatio(null, 3.0f, 4.0f);
					AspectRatio ar32 = new AspectRatio(null, 3.0f, 2.0f);
					AspectRatio ar169 = new AspectRatio(null, 16.0f, 9.0f);
					// Index 1 makes arSQ, the 1:1 entry, the starting ratio. Free-style mode still
					// lets the user drag the frame away from it.
					options.setAspectRatioOptions(
							1,
							ar0,
							arSQ,
							ar34,
							ar32,
							ar169
					);
				}

				uCrop.withOptions(options);
				uCrop.start(activity, UCrop.REQUEST_CROP);
			}

			@Override
			public void onPermissionDenied(List<String> deniedPermissions) {
			}
		};

		TedPermission.with(activity)
				.setPermissionListener(permissionlistener)
				.setRationaleMessage(activity.getString(R.string.permission_access_get_image))
				.setDeniedMessage(activity.getString(R.string.permission_access_denied_message))
				.setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				.setGotoSettingButtonText(R.string.settings)
				.check();
	}

	/**
	 * When the EXIF tag is missing, the orientation is read as normal. For a nonzero turn, the
	 * whole image is decoded at full size, rotated, and written back over the same path at quality
	 * 90. Bitmap.compress writes no EXIF, so the rewritten file loses the orientation tag and
	 * viewers will not turn it a second time. The input path is always returned, and I/O errors
	 * are only logged.
	 */
	public String rotatePhoto(String imagePath) {
		try {
			ExifInterface ei = new ExifInterface(imagePath);
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			int degrees = exifOrientationToDegrees(orientation);
			if (degrees != 0) {
				Bitmap converted = PhotoAlbumManager.rotate(getBitmap(imagePath), degrees);

				File rotatedImageFile = new File(imagePath);
				PhotoAlbumManager.saveBitmap(converted, rotatedImageFile);
			}
		} catch (IOException e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}

		return imagePath;
	}

	/**
	 * Only the three pure rotations are mapped. Mirrored or transposed orientations return 0, so
	 * rotatePhoto leaves those files untouched.
	 */
	public int exifOrientationToDegrees(int orientation) {
		if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		}
		return 0;
	}

	/**
	 * Writes already-encoded bytes, such as decodeFile's output, without re-encoding. It returns
	 * the same codes as the Bitmap overload and closes the stream through try-with-resources.
	 */
	public int saveBitmap(byte[] bytes, File file) {
		int ret = 0;
		try (OutputStream os = new FileOutputStream(file)) {
			os.write(bytes);
			os.flush();
		} catch (FileNotFoundException e) {
			ret = -1;
			e.printStackTrace();
		} catch (IOException e) {
			ret = -100;
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Decodes at full size with no sampling, so memory grows with the photo's pixel count. It
	 * returns null if the file cannot be opened or decoded, and the stream is closed in the
	 * finally block either way.
	 */
	public Bitmap getBitmap(String path) {

		Bitmap bitmap = null;
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		// inInputShareable and inPurgeable are deprecated and ignored from API 21 on.
		// inTempStorage gives the decoder a 32 KB scratch buffer.
		bitmapOptions.inInputShareable = true;
		bitmapOptions.inDither = false;
		bitmapOptions.inTempStorage = new byte[32 * 1024];
		bitmapOptions.inPurgeable = true;
		bitmapOptions.inJustDecodeBounds = false;

		File file = new File(path);
		FileInputStream fs = null;
        try {
			fs = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}

        try {
			if (fs != null) {
                try {
                    bitmap = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, bitmapOptions);
                } catch (IOException e) {
					e.printStackTrace();
				}
            }
        } finally {
			if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
					Log.e(TAG, Log.getStackTraceString(e));
				}
            }
        }
		return bitmap;
	}
}
