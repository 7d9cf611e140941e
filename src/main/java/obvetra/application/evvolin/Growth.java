/*
 * Shows the current baby's growth diary records in a list backed by a SQLite cursor, with a view
 * binder filling in dates, measurements, share badge and pictures. In today mode rows come from
 * the main table, and older pages are pulled from the server when the user scrolls to the bottom.
 * In past-date mode rows come from a pattern table that is filled page by page from a picked day.
 * Edits, creations, shares and deletions return through child activities or server tasks and are
 * written back locally before the list is requeried. onPause closes the cursor and database, so
 * onResume rebuilds the adapter.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

import obvetra.application.evvolin.backend.api.BabyApiManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendError;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.backend.api.DiaryRecordSyncManager;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.data.DiaryRecordItem;
import obvetra.application.evvolin.data.RelationProvider;
import obvetra.application.evvolin.db.DiaryDatabaseHelper;
import obvetra.application.evvolin.db.GrowthDBOpenHelper;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.ui.Diary.ImageContainerView;
import obvetra.application.evvolin.ui.thread.PhotoAlbumManager;

public class Growth extends BaseActivity {

	/**
	 * Preferences file holding the action counter; onResume reads PREF_KEY_CURRENT_COUNT from it
	 * into mCurrentCount.
	 */
	public static final String PREF = "evvolin_growth_pref";
	public static final String PREF_KEY_CURRENT_COUNT = "current_count";
	public static final String PREF_KEY_SAVED_COUNT = "saved_count";
	// 임에 나타나는 이미지 예상 크기 by DP
	static final int IMAGEVIEW_WIDTH_IN_DP = 320;
	static final int IMAGEVIEW_HEIGHT_IN_DP = 240;
	private static final int DEFAULT_PROFILE_IMAGE_RES_ID = R.drawable.default_profile_image_160dp;
	/**
	 * Extra key that a detail or edit screen sets in its result; when its value equals
	 * OPTION_DELETE, onActivityResult deletes the returned record instead of updating it.
	 */
	static final String RESULT_OPTION = "ResultOptionForDiary";
	static final String OPTION_DELETE = "ResultOptionDelete";
	static final int RESULT_REMOVED = 101;

	private static final String TAG = "Growth";
	/**
	 * Request codes passed to startActivityForResult; onActivityResult handles detail and edit
	 * results the same way and create results separately.
	 */
	static final int REQUEST_CODE_FOR_DETAIL_PAGE = 1;
	static final int REQUEST_CODE_FOR_CREATE = 2;
	static final int REQUEST_CODE_FOR_EDIT = 3;
	public static final String PREF_KEY_GROWTH_DRAFT = "growth_create_draft_from_id_";
	public static final String PREF_KEY_GROWTH_DRAFT_IMAGE = "growth_create_draft_image_from_id_";

	private Toolbar mToolbar;
	private ImageButton mCurrentBabyButton;
	private FloatingActionButton btActionNew;

	private DiaryDatabaseHelper dbHelper;
	private Toast mToast = null;
	private Cursor mCursor = null;

	/**
	 * Built once by getViewBinder and reused for every adapter that setAdaptor or openDBIfClosed
	 * creates.
	 */
	private SimpleCursorAdapter.ViewBinder mViewBinder = null;

	private int mDays;
	private Calendar birthCalendar;

	/**
	 * Local row id of the record last tapped, long-pressed or returned from a child screen; the
	 * item menu, delete, share and the scroll after resume all read it.
	 */
	private long selectedRowId;
	/**
	 * Set by onActivityResult so that the next onResume, after rebuilding the adapter, scrolls to
	 * selectedRowId with the highlight animation.
	 */
	private boolean needToUpdateListOnResume = false;

	/**
	 * Reloaded from the database before each increment in insertEvent and updateEventByEventData,
	 * so the preference value read in onResume only seeds it.
	 */
	private long mCurrentCount = 0; // 최근 저장에서부터의 클릭 횟수

	/**
	 * True while a server download runs. It drops overlapping sync requests, hides the empty-data
	 * text and keeps the loading footer up. It is cleared in each sync callback and reset in
	 * onResume.
	 */
	private boolean isDoingDownSync;
	/**
	 * Set after a failed download so that scrolling stops retrying; cleared by any finished full
	 * sync and on resume.
	 */
	private boolean blockSyncByError;

	private ListView mListView;
	private CursorAdapter mAdaptor;
	private int mLastFirstVisibleItem = 0;
	private PhotoAlbumManager mPhotoAlbumManager;

	private BabyListItem mCurrentBabyItem;
	private String mCurrentBabyId;

	/**
	 * Gates the add button and the edit and remove commands; recomputed whenever the baby or its
	 * permission is reloaded.
	 */
	private boolean mIsWriteableDiary;

	/* 화면에 이미지가 표시되었는지 여부. */
	private boolean isPictureShownInInput = false;

	/**
	 * Set when the server reports changes while auto sync is off; onPrepareOptionsMenu then tints
	 * the sync icon, and a successful full sync clears it.
	 */
	private boolean hasNewDataInServer = false;

	static final String STATE_UPDATED = "STATE_updated";
	static final String STATE_INPUT_DIARY_RECORD_ITEM = "STATE_dailyRecordItem";
	static final String STATE_INPUT_IMAGES = "STATE_images";
	static final String STATE_CROP_PATH = "STATE_cropPath";
	static final String STATE_CROP_INDEX = "STATE_cropIndex";
	static final String STATE_NOT_SAVE_DRAFT = "STATE_notSaveDraft";

	private LinearLayout mBackToRecentLayout;

	private View mLayoutFooterLoading;
	private TextView mTvFooterEmptyData;

	/**
	 * Holds an adapter position, not a row id, for the row to blink after an update; the binder
	 * plays the animation for that position once and then sets it to -1.
	 */
	private int mRowIdToNeedUpdatingAnimation;

	public enum DateMode {
		TODAY,
		PAST_DATE
	}

	private DateMode mDateMode = DateMode.TODAY;
	/**
	 * Always the end of a day: today's in today mode, the picked day's in past-date mode. The
	 * paging key below is reset to null on every mode change; in past-date mode a null key after a
	 * response stops further page requests on scroll.
	 */
	private long mTargetDateMillis = 0;
	private String mPatternSyncNextKey = null;

	/**
	 * Set when a child screen is opened or returns a result, so that onResume keeps the current
	 * date mode instead of switching back to today.
	 */
	private boolean mIsKeepUpMode = false;

	/**
	 * onResume calls this with false on every resume, before building the adapter.
	 */
	private void createDB(boolean isForce) {
		dbHelper.createDatabase(isForce);
	}

	/* 동기화에 대한 핸들러 */
	private Handler mSyncHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every sync request first returns the list to today mode, because the full sync fills
			// the main table only. A request that arrives while another download runs is dropped
			// after that switch.
			if (!isTodayDateMode()) {
				setDateModeToToday();
				setAdaptor();
			}

			if (isDoingDownSync) {
				return;
			}

			isDoingDownSync = true;
			DiaryRecordSyncManager.getInstance().runSyncTask(Growth.this,
					mCurrentBabyId, !mCurrentBabyItem.isParent(), new DiaryRecordSyncManager.OnSyncFinishListener() {
						@Override
						public void done(DiaryRecordSyncManager.SyncResult
								result) {
							// Re-reads the baby and its permission after the sync, because the
							// sync may have changed the relation stored in the list manager.
							mCurrentBabyItem = BabyListManager.getInstance
									().getBabyListItem(mCurrentBabyId);
							mIsWriteableDiary = RelationProvider
									.isWriableDiary(mCurrentBabyItem
											.getMyDiaryPermission());

							// 권한이 없는 아이로 바뀌었고, 모든 로컬 데이터가 삭제되었으면 예외처리
							if ("no_permission".equals
									(mCurrentBabyItem.getMyDiaryPermission())) {
								DiaryRecordSyncManager.getInstance()
										.removeFirstSyncDone(mCurrentBabyId);
								DiaryRecordSyncManager.getInstance()
										.removeSavedNextKey
												(mCurrentBabyId);
								dbHelper.deleteSyncedItems();
							}

							// List and button updates are posted to the UI thread because the
							// callback may arrive on another thread; isDoingDownSync is cleared
							// there only after the requery.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									updateList();
									if (mListView != null) {
										// Scrolls to the first data row, which sits just below the
										// header view.
										mListView.smoothScrollToPosition(mListView.getHeaderViewsCount());
									}
									isDoingDownSync = false;
									setVisibleActionNewButton(true);
									updateEmptyView();
								}
							});

							// Any finished full sync, successful or not, lifts the scroll block so
							// that paging can retry.
							blockSyncByError = false;
							if (result.isOK()) {
								Util.showToast
										(Growth.this, getString(R.string
												.success_sync));
								hasNewDataInServer = false;
								// Rebuilds the menu so that onPrepareOptionsMenu no longer tints
								// the sync icon.
								supportInvalidateOptionsMenu();
							} else {
								if (!mCurrentBabyItem.isParent()) {
									if ("PERMISSION_ERROR"
											.equals(result.getErrorCode())) {
										// TODO: 로그를 남겨야 할 수도 있음
									}
								}
							}
						}
					});
		}
	};

	private long mLastClickTime = 0;
	private long mLastDetailClickTime = 0;


	/**
	 * Increments the stored action counter before inserting. The counter wraps to 0 instead of
	 * staying at Long.MAX_VALUE: a stored Long.MAX_VALUE - 1 becomes Long.MAX_VALUE and is then
	 * reset to 0. Returns the row id from the helper.
	 */
	private long insertEvent(DiaryRecordItem dailyRecordItem) {
		mCurrentCount = dbHelper.getActionCount();

		mCurrentCount++;
		if (mCurrentCount == Long.MAX_VALUE)
			mCurrentCount = 0;

		dbHelper.setActionCount(mCurrentCount);

		return dbHelper.insertEvent(dailyRecordItem);
	}

	/**
	 * Deletes the row from the table shown in the current mode. In past-date mode the pattern row
	 * is deleted first; if that works, the main-table row with the same diary id is also deleted.
	 * When there is no matching main row, the result stays true.
	 */
	public boolean deleteEvent(DiaryRecordItem diaryRecordItem) {
		if (isTodayDateMode()) {
			return dbHelper.deleteEvent(diaryRecordItem.getRowId());
		} else {
			boolean ret = dbHelper.deleteEventToPatternData(diaryRecordItem
					.getRowId());
			if (ret == true) {
				String patternDiaryId = diaryRecordItem.getDiaryId();
				DiaryRecordItem puppyItem = dbHelper.getEventData(mCurrentBabyId,
						patternDiaryId);
				if (puppyItem != null && puppyItem.getRowId() >= 0) {
					ret = dbHelper.deleteEvent(puppyItem.getRowId());
				}
			}
			return ret;
		}
	}

	/**
	 * Refreshes the current cursor in place under the shared database lock; does nothing after
	 * onPause has closed and cleared the cursor.
	 */
	private void updateList() {
		synchronized (EvvoLin.dbLock) {
			if (mCursor != null) {
				mCursor.requery();
			}
		}
	}

	/**
	 * Builds a fresh adapter for the current mode and baby: the main table in today mode, or the
	 * pattern table up to mTargetDateMillis otherwise. mCursor is taken from the adapter so that
	 * updateList and onPause act on the cursor the list shows. If the helper returns null, the
	 * previous adapter stays on the list.
	 */
	private void setAdaptor() {
		if(isTodayDateMode()) {
			mAdaptor = dbHelper.getCursorAdapter(mCurrentBabyId);
		} else {
			mAdaptor = dbHelper.getCursorAdapterFromPatternData(mCurrentBabyId, mTargetDateMillis);
		}

		if(mAdaptor != null) {
			mCursor = mAdaptor.getCursor();
			((SimpleCursorAdapter)mAdaptor).setViewBinder(getViewBinder());
			mListView.setAdapter(mAdaptor);
		}

		updateEmptyView();
	}

	/**
	 * Each branch returns true to tell the adapter it bound the view itself; returning false lets
	 * the adapter apply its default text binding for any other view.
	 */
	private SimpleCursorAdapter.ViewBinder getViewBinder() {
		// The pattern drops trailing zeros and keeps at most two decimals, so 3.456 shows as 3.46
		// and 50.0 shows as 50.
		final DecimalFormat df = new DecimalFormat("#.##");

		if (mViewBinder == null) {
			mViewBinder = new SimpleCursorAdapter.ViewBinder() {
				// Shared by every row's menu button; the button's tag holds that row's _id, set
				// when the row's lyHead view is bound.
				final View.OnClickListener itemMenuClickListener = new View
						.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 빠른 클릭으로 인해 중복으로 다이얼로그가 입력되는 증상
						if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
							return;
						}
						// Example: a second tap 400 ms after an accepted tap is ignored because
						// 400 < 1000, and only accepted taps update the timestamp.
						mLastClickTime = SystemClock.elapsedRealtime();
						selectedRowId = (int) (v.getTag());
						popupCmd();
					}
				};

				@Override
				public boolean setViewValue(View v, Cursor c, int columnIndex) {
					// date_millis feeds the date, day-count and month views; the day-count and
					// month views show day 1 when no birthday is set.
					if (v.getId() == R.id.tvDateFromDays) {
						TextView textView = ((TextView) v);
						long dateMillis = c.getLong(c.getColumnIndex
								("date_millis"));
						textView.setText(getDateStringFromMillis(dateMillis));
						return true;

					} else if (v.getId() == R.id.tvShared) {
						TextView textView = ((TextView) v);
						String sharedScope = c.getString(c.getColumnIndex
								("shared_scope"));
						if ("public".equals
								(sharedScope)) {
							textView.setVisibility(View.VISIBLE);
						} else {
							textView.setVisibility(View.GONE);
						}

						return true;
					} else if (v.getId() == R.id.tvDays) {

						int days;
						TextView textView = ((TextView) v);
						long dateMillis = c.getLong(c.getColumnIndex
								("date_millis"));
						if (birthCalendar != null) {
							// Counts the days from birth to the record date, then maps that count
							// through the user's display setting before formatting it.
							days = (int) EvvoLinUtils.getDaysBetween
									(birthCalendar.getTimeInMillis(),
											dateMillis);
							days = SettingsUtil.getInstance()
									.getGrowthDayForUI(days);
						} else {
							days = 1;
						}
						textView.setText(getString(R.string.n_days, days));

						return true;
					} else if (v.getId() == R.id.tvMonths) {
						String month;
						TextView textView = ((TextView) v);
						long dateMillis = c.getLong(c.getColumnIndex
								("date_millis"));
						if (birthCalendar != null) {
							month = EvvoLinUtils
									.getDaysBasedOnDaysOfMonthString
											(getApplicationContext(), birthCalendar.getTimeInMillis(), dateMillis);
							textView.setText(month);
						} else {
							textView.setText(getString(R.string.n_days, 1));
						}
						return true;
					} else if (v.getId() == R.id.lyGrowth) {
						float head;
						float weight;
						float height;

						head = c.getFloat(c.getColumnIndex
								("head"));
						weight = c.getFloat(c.getColumnIndex
								("weight"));
						height = c.getFloat(c.getColumnIndex
								("height"));

						if (head <= 0 && weight <= 0 && height <= 0) {
							v.setVisibility(View.GONE);
						} else {
							v.setVisibility(View.VISIBLE);
						}

						return true;
					} else if (v.getId() == R.id.lyHead) {
						// Walks the row layout by position: the grandparent's first child is the
						// header, and that header's fifth child is expected to be the item menu
						// button. The id check keeps a different layout from wiring the wrong
						// view.
						ViewGroup container = (ViewGroup) v;
						ViewGroup contentsLayout = (ViewGroup) v.getParent()
								.getParent();
						ViewGroup headerView = (ViewGroup) contentsLayout
								.getChildAt(0);
						ImageButton itemMenuBt = (ImageButton) headerView
								.getChildAt(4);
						if (itemMenuBt.getId() == R.id.ibGrowthItemMenu) {
							int rowId = c.getInt(c.getColumnIndex
									("_id"));
							itemMenuBt.setTag(rowId);
							itemMenuBt.setOnClickListener(itemMenuClickListener);
						}

						// Blinks the whole row from full to 40% alpha and back, 300 ms per pass,
						// for three repeats in reverse mode. Clearing the field first makes the
						// blink play only once.
						if (mRowIdToNeedUpdatingAnimation >= 0 && c.getPosition() == mRowIdToNeedUpdatingAnimation) {
							mRowIdToNeedUpdatingAnimation = -1;
							ViewGroup itemView = (ViewGroup) v.getParent().getParent().getParent();
							if(itemView != null) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										AlphaAnimation anim = new AlphaAnimation(1f,0.4f);
										anim.setDuration(300);
										anim.setRepeatCount(3);
										anim.setRepeatMode(Animation.REVERSE);
										itemView.startAnimation(anim);
									}
								});
							}
						}

						// When the enclosing block is hidden, the value and unit views inside are
						// left unchanged.
						if (((View) v.getParent()).getVisibility() == View.GONE) {
							return true;
						}

						TextView valueText = (TextView) container.getChildAt(1);
						TextView unitText = (TextView) container.getChildAt(2);
						float head = c.getFloat(c.getColumnIndex
								("head"));
						String headSizeUnit = c.getString(c.getColumnIndex
								("head_size_unit"));

						// A missing unit or a non-positive value shows a dash; otherwise the value
						// is converted from its saved unit to the user's current unit. The unit
						// label always follows the current setting.
						if (head <= 0 || headSizeUnit == null) {
							valueText.setText("-");
						} else {
							head = UnitUtils.convertLengthValue(head,
									headSizeUnit);
							valueText.setText(df.format(head));
						}
						unitText.setText(UnitUtils.getLengthUnit
								(getApplicationContext()));

						return true;
					} else if (v.getId() == R.id.lyWeight) {
						if (((View) v.getParent()).getVisibility() == View.GONE) {
							return true;
						}

						ViewGroup container = (ViewGroup) v;
						TextView valueText = (TextView) container.getChildAt(1);
						TextView unitText = (TextView) container.getChildAt(2);
						float weight = c.getFloat(c.getColumnIndex
								("weight"));
						String weightUnit =
								c.getString(c.getColumnIndex
										("weight_unit"));

						// Same rule as head, using the weight converter and weight unit.
						if (weight <= 0 || weightUnit == null) {
							valueText.setText("-");
						} else {
							weight = UnitUtils.convertWeightValue(weight,
									weightUnit);
							valueText.setText(df.format(weight));
						}
						unitText.setText(UnitUtils.getWeightUnit
								(getApplicationContext()));

						return true;
					} else if (v.getId() == R.id.lyHeight) {
						if (((View) v.getParent()).getVisibility() == View.GONE) {
							return true;
						}
						ViewGroup container = (ViewGroup) v;
						TextView valueText = (TextView) container.getChildAt(1);
						TextView unitText = (TextView) container.getChildAt(2);
						float height = c.getFloat(c.getColumnIndex
								("height"));
						String heightUnit = c.getString(c.getColumnIndex
								("height_unit"));
						// Same rule as head, using the length converter for height.
						if (height <= 0 || heightUnit == null) {
							valueText.setText("-");
						} else {
							height = UnitUtils.convertLengthValue(height,
									heightUnit);
							valueText.setText(df.format(height));
						}
						unitText.setText(UnitUtils.getLengthUnit(getApplicationContext()));
						return true;
					} else if (v.getId() == R.id.tvGrowth) {
						TextView textView = (TextView) v;
						String growthText = c.getString(c.getColumnIndex
								("growth"));
						if (TextUtils.isEmpty(growthText)) {
							textView.setVisibility(View.GONE);
						} else {
							textView.setText(growthText);
							textView.setVisibility(View.VISIBLE);
						}

						return true;
					} else if (v.getId() == R.id.ivPicture) {
						ImageContainerView imageView = (ImageContainerView) v;

						int imageIdColumnIndex = c.getColumnIndex
								("image_id");
						int imageIdNum = c.getColumnIndex
								("image_num");
						String imageId = c.getString(imageIdColumnIndex);
						long imageNum = c.getLong(imageIdNum);

						Log.d(TAG, "ViewBinder: imageId = " + imageId);

						if (!TextUtils.isEmpty(imageId)) {
							// 내보내기된 로컬 이미지
							if (imageNum == -100L) {
								String evvoLinDir = Util.getEvvoLinDir();
								File imgFile = new File
										(evvoLinDir + File.separator +
												GrowthDBOpenHelper
														.getSubFolderPathForImageExport
																(), imageId);
								Log.d(TAG, "imgFile=" + imgFile.getAbsolutePath());
								if (imgFile.exists()) {
									imageView.init(imgFile);
								} else {
									Log.e(TAG, "cannot find exported image");
								}
							} else if (imageNum == 1) {
								imageView.init(ImageApi.getImageUrlWithImageId
										(imageId, Image.SIZE_TYPE_MIDDLE));
							} else if (imageNum > 1) {
								String diaryImages = c.getString(c.getColumnIndex
										("images"));
								// Each parsed entry's _id becomes a middle-size image URL; if the
								// JSON gives a null or empty array, the row falls back to image_id
								// alone.
								Image[] imageContainers = new Gson().fromJson
										(diaryImages, Image[].class);

								if (imageContainers != null && imageContainers
										.length > 0) {
									String[] imageUrls = new String
											[imageContainers.length];

									for (int i = 0; i < imageContainers
											.length; i++) {
										imageUrls[i] = ImageApi
												.getImageUrlWithImageId
														(imageContainers[i].get_id(), Image.SIZE_TYPE_MIDDLE);
									}

									imageView.init(imageUrls);
								} else {
									imageView.init(new String[]{imageId});
								}
							} else {
								imageView.init(new String[]{imageId});
							}
						} else {
							imageView.init(new String[0]);
						}
						return true;
					}

					return false;
				}
			};
		}

		return mViewBinder;
	}

	private String getDateStringFromMillis(long dateMillis) {
		return EvvoLinUtils.getDayString(getApplicationContext(), dateMillis, false);
	}

	/**
	 * Converts an age in days to a date through the birthday; returns an empty string when the
	 * helper gives a non-positive time.
	 */
	private String getDateStringFromDays(int days) {
		String strDate = "";
		long dateMillis = EvvoLinUtils.getMillisByAgeDay(getApplicationContext(), birthCalendar, days);
		if (dateMillis > 0) {
			strDate = getDateStringFromMillis(dateMillis);
		}

		return strDate;
	}

	/**
	 * Asks for confirmation before deleting. Only the positive button starts the server delete,
	 * and the local row is removed later, in that task's callback.
	 */
	private void checkRemoveOne(final long selectedRowId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.notification));
		builder.setMessage(getString(R.string.do_you_remove_the_item));
		builder.setPositiveButton(getString(R.string.remove), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				deleteDiaryToServer(selectedRowId);
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	private DiaryRecordItem getEventData(long rowId) {
		return getEventData(rowId, false);
	}

	/**
	 * In past-date mode this reads the pattern table unless useSync asks for the main table; today
	 * mode always reads the main table. The row id must belong to the table being read.
	 */
	private DiaryRecordItem getEventData(long rowId, boolean useSync) {
		if(!isTodayDateMode() && !useSync) {
			return dbHelper.getEventDataFromPatternData(mCurrentBabyId, rowId);
		} else {
			return dbHelper.getEventData(mCurrentBabyId, rowId);
		}
	}

	/**
	 * Stores the returned row id on the item even when the insert failed; a successful insert also
	 * empties the pattern-mode cache table.
	 */
	private void addNewEvent(DiaryRecordItem item) {
		long newRowId = insertEvent(item);
		item.setId(newRowId);

		if (newRowId >= 0) {
			dbHelper.clearTableForPatterModeCache();
		}
	}

	/**
	 * Opens the picker on the current target day; mTargetDateMillis is the end of that day, so the
	 * picker shows the same date.
	 */
	private void showCalendarToSelectPastDate() {
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(mTargetDateMillis);

		Context context = Util.getSafeContextForDatePicker(this);
		DatePickerDialog datePickerDialog = new DatePickerDialog(context,
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year,
										  int monthOfYear, int dayOfMonth) {

						Log.d(TAG, "year=" + year + ", month=" + monthOfYear + ", dayOfMonth=" + dayOfMonth);
						// Builds the picked day at local midnight. A future day is rejected
						// because its midnight is not before now; today's midnight is before now,
						// so today passes that check and then switches to today mode by comparing
						// day starts.
						Calendar cal = Calendar.getInstance();
						cal.set(year, monthOfYear, dayOfMonth);
						cal.set(Calendar.HOUR_OF_DAY, 0);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MILLISECOND, 0);

						if (cal.getTimeInMillis() >= System.currentTimeMillis()) {
							Util.showToast(Growth.this, getString(R.string.select_date_again));
							return;
						} else if (EvvoLinUtils.getStartMillisFromDayMillis(cal.getTimeInMillis()) == EvvoLinUtils.getStartMillisFromDayMillis(System.currentTimeMillis())) {
							setDateModeToToday();
							setAdaptor();
							return;
						}

						// Entering past-date mode clears the paging key, so this first request
						// fetches the first page for the picked day; isDoingDownSync blocks scroll
						// paging until the request returns.
						setDateModeToPastDate(cal.getTimeInMillis());
						isDoingDownSync = true;

						/* 수동으로 이전데이터를 가져오는 경우 */
						DiaryRecordSyncManager.getInstance().patternDownSyncNextInBackground(mCurrentBabyId, mTargetDateMillis, mPatternSyncNextKey, new DiaryRecordSyncManager.DownSyncCallback() {
							@Override
							public void done(DiaryRecordSyncManager.DownSyncResult result) {
								Log.d(TAG, "numSuccess = " + result.numSuccess);
								isDoingDownSync = false;

								mPatternSyncNextKey = result.nextKey;
								Log.d(TAG, "pattern diary next_key=" + mPatternSyncNextKey);

								// A successful page rebuilds the adapter over the refilled pattern
								// table. A negative count means failure and blocks paging until a
								// full sync or a resume. The footer is hidden when paging is
								// blocked or when no rows came back.
								if (result.numSuccess >= 0) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											setAdaptor();
										}
									});
								} else {
									Log.e(TAG, "downSync failed!");
									blockSyncByError = true; // 회복될때까지 blocking
								}

								if (blockSyncByError || result.numSuccess <= 0) {
									BackendError backendError = result.backendError;
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mLayoutFooterLoading.setVisibility(View.GONE);
											if (blockSyncByError) {
												String toastMsg = "";
												if (backendError != null && !TextUtils.isEmpty(backendError.getCode()) && "PERMISSION_ERROR".equals(backendError.getCode())) {
													toastMsg += getString(R.string.sync_baby_info_or_check_permission);
												}

												Util.showFailedToSyncToastWithMessage(Growth.this, toastMsg);
												Log.e(TAG, "failed to sync in footer loading(blockSyncByError)");
											}
										}
									});
								}
							}
						});
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.show();
	}

	/**
	 * Returns to the main table: drops the paging key and the pattern cache, sets the target to
	 * the end of today and hides the back-to-recent header. Each caller rebuilds the adapter
	 * afterwards.
	 */
	private void setDateModeToToday() {
		mDateMode = DateMode.TODAY;

		mPatternSyncNextKey = null;
		dbHelper.clearTableForPatterModeCache();

		mTargetDateMillis = EvvoLinUtils
				.getEndMillisFromDayMillis(System.currentTimeMillis());
		mBackToRecentLayout.setVisibility(View.GONE);
	}

	/**
	 * Performs the same resets as today mode, but targets the end of the picked day and shows the
	 * back-to-recent header; pattern rows are fetched by the caller.
	 */
	private void setDateModeToPastDate(long selectedDateMillis) {
		Log.d(TAG, "setDateModeToPastDate() targetDateMillis = " +
				selectedDateMillis);
		mDateMode = DateMode.PAST_DATE;

		mPatternSyncNextKey = null;
		dbHelper.clearTableForPatterModeCache();

		mTargetDateMillis = EvvoLinUtils
				.getEndMillisFromDayMillis(selectedDateMillis);
		mBackToRecentLayout.setVisibility(View.VISIBLE);
	}

	private boolean isTodayDateMode() {
		return mDateMode == DateMode.TODAY;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflateContents(R.layout.growth);

		setAdsContainer(R.id.ads);

		SettingsUtil.initializeInstance(this);

		mCurrentBabyItem = BabyListManager.getInstance()
				.getCurrentBabyListItem();
		// With no current baby, a toast is shown and the activity is finished.
		if (mCurrentBabyItem != null) {
			mCurrentBabyId = mCurrentBabyItem.getBabyId();

			mIsWriteableDiary = RelationProvider.isWriableDiary(mCurrentBabyItem.getMyDiaryPermission());
		} else {
			Util.showToast(this, getString(R.string.fail_current_baby));
			finish();
		}

		dbHelper = DiaryDatabaseHelper.getInstance(getApplicationContext());

		// Starts in today mode with no paging key; onResume resets these again unless keep-up mode
		// was set by a child screen.
		mDateMode = DateMode.TODAY;
		mPatternSyncNextKey = null;
		mTargetDateMillis = EvvoLinUtils
				.getEndMillisFromDayMillis(System.currentTimeMillis());

		mIsKeepUpMode = false;

		mToolbar = (Toolbar )findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);

		View toolbarcontent = getLayoutInflater().inflate(R.layout.growth_button_on_toolbar, mToolbar);
		mCurrentBabyButton = (ImageButton) (toolbarcontent.findViewById(R.id.babyIcon));
		mCurrentBabyButton.setOnClickListener(onBabyChangeClickListener);
		setCurrentBabyImage();
		findViewById(R.id.baby_change_list_content).setOnClickListener
				(onBabyListLayoutClickListener);

		btActionNew = (FloatingActionButton) findViewById(R.id.btActionNew);
		btActionNew.setOnClickListener(onAddNewDiary);

		mPhotoAlbumManager = new PhotoAlbumManager(this, 4);

		// Initial day count from the launching intent; initBirthdayInfo replaces it on every
		// resume.
		mDays = getIntent().getIntExtra("days", 0);
		Log.d(TAG, "mDays(from intent) = " + mDays);

		mListView = (ListView) findViewById(R.id.GrowthIndexList);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Opening details needs read permission. This debounce uses mLastDetailClickTime,
				// which the edit menu entry and the add button share; menus and long presses use
				// mLastClickTime.
				if (SystemClock.elapsedRealtime() - mLastDetailClickTime < 1000) {
					return;
				}
				mLastDetailClickTime = SystemClock.elapsedRealtime();
				if (RelationProvider.isReadableDiary(mCurrentBabyItem.getMyDiaryPermission())) {
					selectedRowId = id;
					// id is the row's _id from the cursor adapter, so it belongs to the table of
					// the current mode.
					DiaryRecordItem item = getEventData(selectedRowId);
					item.setId(selectedRowId);

					mIsKeepUpMode = true;
					showDetailActivity(item);
				}
			}
		});

		mListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
												   View view, int position, long id) {
						// 빠른 클릭으로 인해 중복으로 다이얼로그가 입력되는 증상
						if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
							return true;
						}
						mLastClickTime = SystemClock.elapsedRealtime();
						selectedRowId = id;
						popupCmd();
						return true;
					}
				});

		// Header holding the back-to-recent bar; it shifts list positions, which the positioning
		// code adds back through getHeaderViewsCount.
		View headerView = getLayoutInflater().inflate(R.layout.list_header_growth, null, false);
		mBackToRecentLayout = (LinearLayout) headerView.findViewById(R.id.backToRecentLayout);
		initBackToRecentLayout();
		mListView.addHeaderView(headerView);

		// 리스트 하단 여백처리용 뷰
		View footerView =
				getLayoutInflater().inflate(R.layout
								.list_footer_padding_for_ad
						, null, false);
		// The footer holds the loading indicator and the empty-data text, and is added as not
		// selectable.
		mLayoutFooterLoading = footerView.findViewById(R.id.layoutFooterLoading);
		mTvFooterEmptyData = (TextView) footerView.findViewById(R.id.tvEmptyData);
		mTvFooterEmptyData.setText(getString(R.string.no_growth_data_to_show_and_add_new_2lines));
		mTvFooterEmptyData.setVisibility(View.GONE);

		mListView.addFooterView(footerView, null, false);

		mLastFirstVisibleItem = 0;

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {

				Log.d(TAG, String.format("onScroll: firstVisibleItem=%d, visibleItemCount=%d, totalItemCount=%d",
						firstVisibleItem, visibleItemCount, totalItemCount));

				// Cursor가 close된 다음 아래 로직 타면서 NullPointerException 발생하는 경우를 막기 위함
				if (mCursor == null || mCursor.isClosed()) {
					return;
				}

				// 스크롤 방향에 따라 추가 버튼을 서서히 숨기거나 보여준다
				if (firstVisibleItem - mLastFirstVisibleItem > 0) {
					if (btActionNew.isEnabled() == true) {
						AlphaAnimation alpha = new AlphaAnimation(1, 0);
						alpha.setDuration(300);
						alpha.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								btActionNew.setEnabled(false);
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								setVisibleActionNewButton(false);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
								// nothing
							}
						});

						btActionNew.startAnimation(alpha);
					}
				} else if (firstVisibleItem - mLastFirstVisibleItem < 0) {
					if ( btActionNew.isEnabled() == false) {
						AlphaAnimation alpha = new AlphaAnimation(0, 1);
						alpha.setDuration(1000);
						alpha.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								btActionNew.setEnabled(true);
								setVisibleActionNewButton(true, true);
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								setVisibleActionNewButton(true);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
								// nothing
							}
						});

						// Below API 11 the visibility is also restored by a delayed post that
						// matches the fade length.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES
								.HONEYCOMB) {
							// 호환 백그라운드 처리
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									setVisibleActionNewButton(true);
								}
							}, alpha.getDuration());
						}

						btActionNew.startAnimation(alpha);
					}
				}
				mLastFirstVisibleItem = firstVisibleItem;

				// 리스트의 테일 부분(빈 영역)에 도달한 경우
				final DiaryRecordSyncManager syncManager = DiaryRecordSyncManager.getInstance();
				final String babyId = BabyListManager.getInstance()
						.getCurrentBabyId();
				// Paging needs a non-empty list, no running sync and the last item in view. For
				// example, first 8 plus 5 visible equals a total of 13, which triggers paging; a
				// total of 0 never does.
				boolean isEmpty = !isDoingDownSync && mCursor != null && mCursor.getCount() == 0;
				boolean isDownwardModeMove = !isDoingDownSync
						&& (firstVisibleItem + visibleItemCount >= totalItemCount)
						&& totalItemCount != 0;

				if (isTodayDateMode()) {
					Log.d(TAG, String.format("growth scroll try DownSync? blockSyncByError=%s, emptyShown=%s, bottomShown=%s", blockSyncByError, isEmpty, isDownwardModeMove));
					// Today mode asks the sync manager whether the baby has more server pages; the
					// page downloads in the background, and the list is requeried on the UI
					// thread.
					if (!blockSyncByError && !isEmpty && isDownwardModeMove && syncManager.hasNextData(babyId)) {
						isDoingDownSync = true;
						mLayoutFooterLoading.setVisibility(View.VISIBLE);
						syncManager.downSyncNextInBackground(babyId, new DiaryRecordSyncManager.DownSyncCallback() {
							@Override
							public void done(DiaryRecordSyncManager.DownSyncResult downSyncResult) {
								Log.d(TAG, "numSuccess = " + downSyncResult.numSuccess);

								if (downSyncResult.numSuccess >= 0) {
									Log.v("SYNC_TEST", "nextIdForDownSync = " + syncManager.getSavedNextKey(babyId));
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											updateList();
											isDoingDownSync = false;
											updateEmptyView();
										}
									});
								} else {
									Log.e("SYNC_TEST", "downSync failed!");
									blockSyncByError = true; // 회복될때까지 blocking
									isDoingDownSync = false;
								}

								// The footer is hidden after an empty page or a failure, and a
								// failure toast may carry the permission hint.
								if (blockSyncByError || downSyncResult.numSuccess == 0) {
									BackendError backendError = downSyncResult.backendError;
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mLayoutFooterLoading.setVisibility(View.GONE);
											if (blockSyncByError) {
												String toastMsg = "";
												boolean showToast = true;
												if (backendError != null && !TextUtils.isEmpty(backendError.getCode()) && "PERMISSION_ERROR".equals(backendError.getCode())) {
													// parent가 아니면 아예 토스트 자체를 안띄울 필요가 있다.
													showToast = mCurrentBabyItem.isParent();
													toastMsg += getString(R.string.sync_baby_info_or_check_permission);
												}
												if (showToast) {
													Util.showFailedToSyncToastWithMessage(Growth.this, toastMsg);
												}
											}
										}
									});
								}
							}
						});
					} else if (!isDoingDownSync && mLayoutFooterLoading != null) { // 아니면 그냥 꺼버리기
						mLayoutFooterLoading.setVisibility(View.GONE);
					}
				} else {
					// pattern diary 다운로드
					Log.d(TAG, String.format("Pattern Next! "));
					// Past-date mode pages with the key from the previous response and stores the
					// new key, so a null key ends paging. Here the list is only requeried, not
					// rebuilt.
					if (!blockSyncByError && !isEmpty && isDownwardModeMove && mPatternSyncNextKey != null) {
						isDoingDownSync = true;
						mLayoutFooterLoading.setVisibility(View.VISIBLE);

						/* 수동으로 이전데이터를 가져오는 경우 */
						syncManager.patternDownSyncNextInBackground(babyId, mTargetDateMillis, mPatternSyncNextKey, new DiaryRecordSyncManager.DownSyncCallback() {
							@Override
							public void done(DiaryRecordSyncManager.DownSyncResult result) {
								Log.d(TAG, "numSuccess = " + result.numSuccess);
								mPatternSyncNextKey = result.nextKey;
								Log.d(TAG, "pattern diary next_key=" + mPatternSyncNextKey);

								if (result.numSuccess >= 0) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											updateList();
											isDoingDownSync = false;
											updateEmptyView();
										}
									});
								} else {
									Log.e("SYNC_TEST", "downSync failed!");
									blockSyncByError = true; // 회복될때까지 blocking
									isDoingDownSync = false;
								}

								if (blockSyncByError || result.numSuccess <= 0) {
									BackendError backendError = result.backendError;
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mLayoutFooterLoading.setVisibility(View.GONE);
											if (blockSyncByError) {
												// In past-date mode a failure always shows a toast,
												// starting with the generic failure text and adding
												// the permission hint on a new line.
												String toastMsg = getApplicationContext()
														.getString(R.string.failed_to_sync);
												if (backendError != null && !TextUtils.isEmpty(backendError.getCode()) && "PERMISSION_ERROR".equals(backendError.getCode())) {
													toastMsg += "\n" + getString(R.string.sync_baby_info_or_check_permission);
												}
												Util.showToast(Growth.this, toastMsg);
												Log.e("SYNC_TEST", "failed to sync in footer loading(blockSyncByError)");
											}
										}
									});
								}
							}
						});
					} else if (!isDoingDownSync && mLayoutFooterLoading != null) {
						mLayoutFooterLoading.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	/**
	 * Reapplies the adapter and searches for the index whose item id equals selectedRowId. For
	 * example, adapter index 3 with one header becomes list position 4. That row is placed a sixth
	 * of the list height from the top, or at the full height when jumpToPosition is true. If no
	 * row matches, the scroll stays unchanged.
	 */
	private void setPositionByRowIdIfUpdated(final boolean playAnimation,
											 boolean jumpToPosition) {
		final long rowId = selectedRowId;
		Log.d(TAG, "setPositionByRowIdIfUpdated: rowId=" + rowId);
		mAdaptor.notifyDataSetChanged();
		mListView.setAdapter(mAdaptor);

		int position = -1;

		for (int i = 0; i < mAdaptor.getCount(); i++) {
			if (mAdaptor.getItemId(i) == rowId) {
				position = i;
				break;
			}
		}

		if (position >= 0) {
			if (playAnimation) {
				// Stores the adapter index before the header shift, because the binder compares it
				// with the cursor position.
				mRowIdToNeedUpdatingAnimation = position;
			}

			position = position + mListView.getHeaderViewsCount();
			Log.d(TAG, "position = " + position);

			int listViewHeight;

			if (jumpToPosition) {
				listViewHeight = mListView.getHeight();
			} else {
				listViewHeight = mListView.getHeight() / 6;
			}

			mListView.setSelectionFromTop(position, listViewHeight);
		}
	}

	/**
	 * Same search as above, but for a given row id and after a requery on the UI thread. It always
	 * highlights and uses a sixth of the height; a 1200 px list gives a 200 px offset.
	 */
	private void setPositionByRowIdAfterUpdated(final int rowId) {
		Log.d(TAG, "setPositionByRowIdAfterUpdated: rowId=" + rowId);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mCursor == null) {
					Log.e(TAG, "mCursor is null in setPositionByRowIdAfterUpdated()");
					return;
				}

				mCursor.requery();
				mAdaptor.notifyDataSetChanged();
				mListView.setAdapter(mAdaptor);

				int position = -1;

				for (int i = 0; i < mAdaptor.getCount(); i++) {
					if (mAdaptor.getItemId(i) == rowId) {
						position = i;
						break;
					}
				}

				if (position >= 0) {
					mRowIdToNeedUpdatingAnimation = position;

					position = position + mListView.getHeaderViewsCount();
					Log.d(TAG, "position = " + position);

					int listViewHeight;
					listViewHeight = mListView.getHeight();
					listViewHeight = listViewHeight / 6;

					mListView.setSelectionFromTop(position, listViewHeight);
				}
			}
		});
	}

	private void setVisibleActionNewButton(boolean visible) {
		setVisibleActionNewButton(visible, false);
	}

	/**
	 * Showing the button needs both the request and write permission; a read-only diary keeps it
	 * disabled and fully transparent. While a fade runs, only alpha changes, because the fade
	 * listener manages the enabled state.
	 */
	private void setVisibleActionNewButton(boolean visible, boolean animating) {
		boolean enableWithPermission = visible && mIsWriteableDiary;
		String logVisible = "setVisibleActionNewButton: " + visible + ", enableWithPermission:" + enableWithPermission;
		Log.d(TAG, logVisible);
		if(!animating) {
			btActionNew.setEnabled(enableWithPermission);
			btActionNew.setFocusable(enableWithPermission);
			btActionNew.setClickable(enableWithPermission);
		}

		if (enableWithPermission) {
			btActionNew.setAlpha(1.0f);
		} else {
			btActionNew.setAlpha(0.0f);
		}
	}

	/**
	 * A null item opens the editor in create mode with the current day count; otherwise it opens
	 * in edit mode with the item. Both pass the current date mode as extra_mode.
	 */
	private void showEditActivity(DiaryRecordItem item) {
		Intent intent = new Intent(this, GrowthEdit.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		if (item != null) {
			intent.putExtra("DiaryRecordItem", item);
			intent.putExtra("extra_type",
					"type_edit");
			intent.putExtra("extra_mode",
					isTodayDateMode() ?
							"mode_today" :
							"mode_past");
			startActivityForResult(intent, REQUEST_CODE_FOR_EDIT);
		} else {
			intent.putExtra("days", mDays);
			intent.putExtra("extra_type",
					"type_create");
			intent.putExtra("extra_mode",
					isTodayDateMode() ?
							"mode_today" :
							"mode_past");
			startActivityForResult(intent, REQUEST_CODE_FOR_CREATE);
		}
	}

	/**
	 * Opens the detail screen with the item and the date mode; its result is handled the same way
	 * as an edit result.
	 */
	private void showDetailActivity(DiaryRecordItem item) {
		Intent detailOpenIntent = new Intent(this, GrowthDetail.class);
		detailOpenIntent.setFlags(
				Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
		);
		detailOpenIntent.putExtra("DiaryRecordItem", item);
		detailOpenIntent.putExtra("extra_type",
				"type_detail");
		detailOpenIntent.putExtra("extra_mode",
				isTodayDateMode() ?
						"mode_today" :
						"mode_past");
		startActivityForResult(detailOpenIntent, REQUEST_CODE_FOR_DETAIL_PAGE);
	}

	/**
	 * Shows the back arrow on the toolbar that onCreate installed as the action bar.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		ActionBar compatActionBar = getSupportActionBar();
		compatActionBar.setDisplayHomeAsUpEnabled(true);

		mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
	}

	/**
	 * Reloads the baby, permission and birthday, then rebuilds the adapter that onPause closed.
	 * Only after the profile refresh finishes does it decide on a first sync. Sync flags are
	 * cleared so that an earlier error no longer blocks paging.
	 */
	@Override
	public void onResume() {
		super.onResume();

		mCurrentBabyItem = BabyListManager.getInstance()
				.getCurrentBabyListItem();
		mCurrentBabyId = mCurrentBabyItem.getBabyId();
		mIsWriteableDiary = RelationProvider.isWriableDiary(mCurrentBabyItem.getMyDiaryPermission());

		dbHelper = DiaryDatabaseHelper.getInstance(getApplicationContext());

		setCurrentBabyImage();
		initBirthdayInfo();
		// Returning from a child screen keeps the current date mode; any other resume resets to
		// today.
		if(!mIsKeepUpMode) {
			setDateModeToToday();
			mIsKeepUpMode = false;
		}
		isDoingDownSync = false;
		blockSyncByError = false;

		SharedPreferences pref = getSharedPreferences(PREF, 0);
		mCurrentCount = pref.getLong(PREF_KEY_CURRENT_COUNT, 0);
		createDB(false);

		setAdaptor();

		refreshRecentBabyProfileIfNeededInBackground(new
 OnRefreshBabyProfileFinishListener() {
			@Override
			public void done() {
				checkAndDownSyncFirst();
			}
		});

		// onActivityResult runs before onResume, so a row recorded there is scrolled to here, once
		// the adapter exists.
		if (needToUpdateListOnResume == true) {
			setPositionByRowIdIfUpdated(true, false);
			needToUpdateListOnResume = false;
		}

		setVisibleActionNewButton(true);
	}

	@Override
	public void onPause() {
		super.onPause();

		mListView.setEmptyView(null);

		synchronized (EvvoLin.dbLock) {
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
				mCursor = null;
			}

			SQLiteDatabase db = dbHelper.getReadableDb();
			if (db != null) {
				if (db.isOpen())
					db.close();
			}
		}

		mAdaptor = null;
		mListView.setAdapter(null);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onRestart() {
		super.onRestart();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected int getCurrentNavItemID() {
		return R.id.growth_diary;
	}

	/**
	 * Adds the growth menu to whatever the base class creates and returns the base result.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.growth_menu, menu);
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Tints the sync icon amber only when auto sync is off and the server has new data. mutate
		// keeps the tint from reaching other users of the same drawable, and returning true skips
		// the superclass.
		if (!SettingsUtil.getInstance().getAutoSyncAvailable() && hasNewDataInServer) {
			Drawable icon = menu.findItem(R.id.ID_DOWN_SYNC).getIcon();
			if (icon != null) {
				icon.mutate();
				icon.setColorFilter(getResources().getColor(R.color.md_amber_500), PorterDuff.Mode.SRC_ATOP);
				return true;
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	private void showToast(final String msg) {
		showToast(msg, Toast.LENGTH_SHORT);
	}

	/**
	 * Cancels any toast this helper is still showing before showing the new one; a null message is
	 * ignored.
	 */
	private void showToast(final String msg, final int length) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (msg == null) {
					return;
				}

				if (mToast != null) {
					mToast.cancel();
				}

				mToast = Toast.makeText(getApplicationContext(), msg, length);
				mToast.show();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 빠른 클릭으로 인해 중복으로 다이얼로그가 입력되는 증상
		if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
			return true;
		}
		mLastClickTime = SystemClock.elapsedRealtime();
		int itemId = item.getItemId();
		// The sync item uses the same handler as automatic syncs, so it also forces today mode.
		if (itemId == R.id.ID_DOWN_SYNC) {
			mSyncHandler.sendEmptyMessage(0);
			return true;
		} else if (itemId == R.id.ID_SET_DATE) {
			Util.sendGAEvent("Growth", "Click Menu", "Growth Set Date");
			showCalendarToSelectPastDate();
			return true;
		} else if (itemId == R.id.ID_GROWTH_GRAPH) {
			Util.sendGAEvent("Growth", "Click Menu", "Growth Chart");
			Intent intent = new Intent(Growth.this, GrowthStatChartActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			return true;
		}
		Log.i(TAG, "Unknown ID:" + item.getItemId());
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		String logData = "onActivityResult(requestCode=" +
				requestCode + ", resultCode=" + resultCode +
				", data=" + data + ")";
		Log.d(TAG, logData);

		// Any result keeps the current date mode for the onResume that follows.
		mIsKeepUpMode = true;
		switch (requestCode) {
			case REQUEST_CODE_FOR_DETAIL_PAGE:
			case REQUEST_CODE_FOR_EDIT: {
				// Detail and edit results share handling. A returned row id is queued for
				// scrolling, a delete option removes the row locally, and any other OK result
				// writes the returned item back.
				if (data == null) {
					Log.e(TAG, Log.getStackTraceString(new Exception("result data is null")));
					return;
				}

				DiaryRecordItem item = (DiaryRecordItem) data.getSerializableExtra("DiaryRecordItem");
				if (item != null && item.getRowId() >= 0) {
					selectedRowId = item.getRowId();
					needToUpdateListOnResume = true;
				}

				if (resultCode == Activity.RESULT_OK) {
					String postResultData = data.getStringExtra(RESULT_OPTION);
					if (!TextUtils.isEmpty(postResultData)) {
						if (OPTION_DELETE.equals(postResultData)) {
							if (deleteEvent(item)) {
								updateList();
								updateEmptyView();
								Toast.makeText(getApplicationContext(), getString(R.string.removed), Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplicationContext(), getString(R.string.error_while_removing), Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						updateEventByEventData(item);
					}
				}
			}
			break;
			case REQUEST_CODE_FOR_CREATE: {
				// A created item is inserted here and given its new local row id, which onResume
				// then scrolls to.
				if (data != null && resultCode == Activity.RESULT_OK) {
					DiaryRecordItem item = (DiaryRecordItem) data.getSerializableExtra("DiaryRecordItem");
					if (item != null) {
						addNewEvent(item);
						Util.showToast(this, getString(R.string.growth_item_added), Toast.LENGTH_SHORT);
						selectedRowId = item.getRowId();
						needToUpdateListOnResume = true;
					}
				}
			}
			break;
		}
	}


	/**
	 * Builds the item menu from permissions: edit and remove need a writeable diary, and the three
	 * share commands need a parent relation. If nothing is allowed, a not-permitted toast is shown
	 * instead. The chosen entry is identified by comparing its text with the command strings.
	 */
	private void popupCmd() {
		// Rebuilds the today-mode adapter if the database was closed, so that the selected row can
		// be read.
		openDBIfClosed();
		final String cmdDetail = getString(R.string.edit_growth_item);
		final String cmdShare = getString
				(R.string.share_growth_item_to_server);
		final String cmdShareWithoutPhoto = getString(R.string
				.share_growth_item_without_photo_to_server);
		final String cmdCancelShared = getString
				(R.string.cancel_shared_growth_item_to_server);
		final String cmdRemoveOne = getString
				(R.string.remove_selected_growth_item);
		getString(R.string.remove_old_growth_items);

		ArrayList<String> contentsFull = new ArrayList<String>();

		if (mIsWriteableDiary) {
			contentsFull.add(cmdDetail);
		}

		if (mCurrentBabyItem.isParent()) {
			contentsFull.add(cmdShare);
			contentsFull.add(cmdShareWithoutPhoto);
			contentsFull.add(cmdCancelShared);
		}

		if (mIsWriteableDiary) {
			contentsFull.add(cmdRemoveOne);
		}

		if (contentsFull.size() > 0) {
			final CharSequence[] cmd = new CharSequence[contentsFull.size()];
			contentsFull.toArray(cmd);

			AlertDialog.Builder dlgBackupLngSelect = new AlertDialog.Builder(
					this);
			dlgBackupLngSelect.setTitle(getString(R.string.select_menu));
			dlgBackupLngSelect.setNegativeButton(getString(R.string.close),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			dlgBackupLngSelect.setItems(cmd,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							Util.sendGAEvent("Growth", "Click Item Menu", cmd[item].toString());

							dialog.cancel();
							if (cmd[item].toString().equals(cmdRemoveOne)) {
								checkRemoveOne(selectedRowId);
							} else if (cmd[item].toString().equals(cmdDetail)) {
								// 빠른 클릭으로 인해 중복으로 다이얼로그가 입력되는 증상
								if (SystemClock.elapsedRealtime() - mLastDetailClickTime < 1000) {
									return;
								}
								mLastDetailClickTime = SystemClock.elapsedRealtime();
								mIsKeepUpMode = true;

								DiaryRecordItem diaryItem = getEventData(selectedRowId);
								diaryItem.setId(selectedRowId);
								showEditActivity(diaryItem);
							} else if (cmd[item].toString().equals(cmdShare) ||
									cmd[item].toString().equals(cmdShareWithoutPhoto) ||
									cmd[item].toString().equals(cmdCancelShared)) {
								// Maps the command to saveShareConfigToServer flags. Share gives
								// (true, false), public with text and photos; share without photo
								// gives (true, true), public and text only; cancel gives (false,
								// true), family and text only. Only the first two need the policy
								// confirmed.
								final boolean isPublic = cmd[item].toString().equals(cmdShare);
								final boolean cancelIsPublic = cmd[item].toString().equals(cmdCancelShared);

								if (!cmd[item].toString().equals(cmdCancelShared)) {
									if (GrowthDetail.isShareDiaryPolicyConfirmed(Growth.this)) {
										saveShareConfigToServer(selectedRowId, !cancelIsPublic, !isPublic);
									} else {
										GrowthDetail.showShareDiaryPolicyNotice(Growth.this, new GrowthDetail
												.PolicyConfirmListener() {
											@Override
											public void confirmed(boolean value) {
												if (value == true) {
													saveShareConfigToServer(selectedRowId, !cancelIsPublic, !isPublic);
												}
											}
										});
									}
								} else { // cancelIsPublic
									saveShareConfigToServer(selectedRowId, !cancelIsPublic, !isPublic);
								}
							}
						}
					});
			AlertDialog alertDlg = dlgBackupLngSelect.create();
			alertDlg.show();
		} else {
			Util.showToast(this, getString(R.string.err_not_permitted));
		}
	}

	/**
	 * New records are inserted with insertEvent into the main table, so the list switches back to
	 * today mode before the editor opens.
	 */
	private View.OnClickListener onAddNewDiary = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (SystemClock.elapsedRealtime() - mLastDetailClickTime < 1000) {
				return;
			}
			mLastDetailClickTime = SystemClock.elapsedRealtime();

			if (mIsWriteableDiary) {
				setDateModeToToday();
				setAdaptor();

				Util.sendGAEvent("Growth", "Click Button", "Add New");
				showEditActivity(null);
			} else {
				Util.showToast(Growth.this,
						getString(R.string.err_not_permitted),
						Toast.LENGTH_SHORT);
			}
		}
	};

	/**
	 * Tapping the header bar leaves past-date mode and rebuilds the list.
	 */
	private void initBackToRecentLayout() {
		mBackToRecentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDateModeToToday();
				setAdaptor();
			}
		});
	}

	/**
	 * Scope is public when mbEnableDiary is set, otherwise family; share type is T when mbTextOnly
	 * is set, otherwise B. Making a record public is refused when hasContentToShare finds nothing
	 * to share. The server task runs in the background, and only on success is the returned item
	 * written locally and the list requeried.
	 */
	private void saveShareConfigToServer(final long selectedRowId, final boolean mbEnableDiary,
										 final boolean mbTextOnly) {
		DiaryRecordItem item = getEventData(selectedRowId);
		if (item == null) {
			Util.showToast(this, getString(R.string.error_failed_to_save));
			return;
		}

		if (mbEnableDiary) {
			item.setSharedScope("public");
		} else {
			item.setSharedScope("family");
		}

		if (mbTextOnly) {
			item.setShareType("T");
		} else {
			item.setShareType("B");
		}

		if (mbEnableDiary && !hasContentToShare(item)) {
			Util.showToast(this, getString
					(R.string.not_shared_because_of_no_content_to_share));
			return;
		}

		// 서버 업로드 작업 시작
		new DiaryRecordSyncManager.DiaryRecordTask(this, item, DiaryRecordSyncManager.DiaryRecordTask.Action.CHANGE_SHARE,
				new DiaryRecordSyncManager.DiaryRecordTask.OnFinish() {
					@Override
					public void done(boolean ret, DiaryRecordItem item) {

						if (ret == true) {
							/* 업로드 성공시 로컬DB 업데이트 */
							updateEventByEventData(item);

							String temp = getString(R.string.success_sync);
							Toast.makeText(getApplicationContext(), temp, Toast.LENGTH_SHORT).show();
							updateList();
							updateEmptyView();

						} else {
							Log.e(TAG, "change Public Config Error!");
						}
					}
				}).execute(new ArrayList[]{null});
	}

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Starts a full sync, with the loading footer shown, only when paging is not blocked, the list
	 * has no rows and the manager reports more server data. Otherwise the footer is hidden when
	 * idle, and the server is asked whether a sync is needed.
	 */
	protected void checkAndDownSyncFirst() {
		Log.d(TAG, "checkAndDownSyncFirst(), isDoingDownSync=" +
				isDoingDownSync + "" + ", mCursor count=" +
				(mCursor == null ? "null" : mCursor.getCount()));
		boolean isEmpty = !isDoingDownSync && mCursor != null && mCursor
				.getCount() == 0;
		final String babyId = BabyListManager.getInstance()
				.getCurrentBabyId();
		final DiaryRecordSyncManager syncManager = DiaryRecordSyncManager
				.getInstance();
		String blockErrorDbg = "checkAndDownSyncFirst(), blockSyncByError=" +
				blockSyncByError + ", emptyShown=" + isEmpty +
				", hasNextData=" + syncManager.hasNextData(babyId);
		Log.d(TAG, blockErrorDbg);
		if (!blockSyncByError && isEmpty && syncManager.hasNextData(babyId)
				) {
			mLayoutFooterLoading.setVisibility(View.VISIBLE);
			mSyncHandler.sendEmptyMessage(0);
		} else {
			if (!isDoingDownSync && mLayoutFooterLoading != null) { // 아니면 그냥 꺼버리기
				mLayoutFooterLoading.setVisibility(View.GONE);
			}

			checkIfSyncNeeded();
		}
	}

	/**
	 * Skipped while a download runs. When the server reports changes, auto sync starts a full
	 * sync; with auto sync off, the menu icon is flagged instead.
	 */
	private void checkIfSyncNeeded() {
		final String babyId = BabyListManager.getInstance()
				.getCurrentBabyId();
		if (!isDoingDownSync) {
			DiaryRecordSyncManager.getInstance().checkIfSyncNeededInBackground(babyId, new DiaryRecordSyncManager.OnResultListener() {
				@Override
				public void done(boolean needsSync) {
					if (needsSync) {
						if (SettingsUtil.getInstance().getAutoSyncAvailable() == true) {
							mSyncHandler.sendEmptyMessage(0);
						} else {
							hasNewDataInServer = true;
							supportInvalidateOptionsMenu();
						}
					}
				}
			});
		}

	}

	private void refreshRecentBabyProfileIfNeededInBackground(final OnRefreshBabyProfileFinishListener finishListener) {
		// 부모 계정은 프로필 갱신 없이 바로 완료 처리
		if (mCurrentBabyItem.isParent()) {
			if (finishListener != null) {
				finishListener.done();
			}
			return;
		}

		// For non-parents the profile is refreshed in the background; then the baby and write
		// permission are re-read. On the UI thread, synced data is cleared for a no_permission
		// relation, and then the listener runs.
		BabyApiManager.getInstance().refreshBabyProfileIfNeededInBackground(mCurrentBabyId, new BabyApiManager.OnRecentResultListener() {
			@Override
			public void done(boolean isSuccess, boolean isUpdated) {
				mCurrentBabyItem = BabyListManager.getInstance().getBabyListItem(mCurrentBabyId);
				mIsWriteableDiary = RelationProvider.isWriableDiary(mCurrentBabyItem.getMyDiaryPermission());

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// 권한이 없는 아이로 바뀌었으면 로컬 동기화 데이터 정리
						if ("no_permission".equals(mCurrentBabyItem.getMyDiaryPermission())) {
							DiaryRecordSyncManager.getInstance().removeFirstSyncDone(mCurrentBabyId);
							DiaryRecordSyncManager.getInstance().removeSavedNextKey(mCurrentBabyId);
							dbHelper.deleteSyncedItems();
						}

						setVisibleActionNewButton(true);

						if (finishListener != null) {
							finishListener.done();
						}
					}
				});
			}
		});
	}

	/**
	 * Loads the baby's downloaded icon, or the default icon, cropped to a circle, into the toolbar
	 * button.
	 */
	private void setCurrentBabyImage() {
		BabyListItem currentBabyItem = BabyListManager.getInstance()
				.getBabyListItem(mCurrentBabyId);

		if (currentBabyItem.isImageAvailable()) {
			Glide.with(this)
					.load(currentBabyItem.getDownloadedImageForIcon()).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(mCurrentBabyButton);
		} else {
			Glide.with(this)
					.load(R.drawable.icn_profile_default).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(mCurrentBabyButton);
		}
	}

	/**
	 * Toggles the baby picker: the first tap inflates the list into the container and shows it,
	 * and the next tap removes it and hides the container. In the list, view type 1 refreshes, 2
	 * adds a baby when allowed, and any other type selects that baby.
	 */
	private View.OnClickListener onBabyChangeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			final LinearLayout changeMenuLayout = (LinearLayout)
					findViewById(R.id.baby_change_list_content);
			View babyChangeListLayout = changeMenuLayout.findViewById
					(R.id.baby_change_list);

			if (babyChangeListLayout == null) {

				View view = inflater.inflate(R.layout.baby_change_list,
						null);
				changeMenuLayout.addView(view);
				ListView babyListView = (ListView) changeMenuLayout
						.findViewById(R.id.baby_change_list);

				getBabyListAdapter();
				babyListView.setAdapter(mBabyListAdapter);
				babyListView
						.setOnItemClickListener(new AdapterView
								.OnItemClickListener() {
							@Override
							public void onItemClick(
									AdapterView<?> parent, View itemView,
									int position, long id) {
								View babyChangeListLayout =
										changeMenuLayout
												.findViewById(R.id
														.babyChangeListLayout);
								if (babyChangeListLayout != null) {
									changeMenuLayout.removeView
											(babyChangeListLayout);
								}

								changeMenuLayout
										.setVisibility(View.GONE);

								int viewType = mBabyListAdapter
										.getItemViewType(position);

								if (viewType == 1) {
									refreshBaby();
								} else if (viewType == 2) {
									if (mBabyListAdapter.isEnableAddBaby()) {
										addBaby();
									}
								} else {
									BabyListItem babyItem =
											mBabyListAdapter.getItemAt
													(position);
									onBabySelected(babyItem);
								}

							}
						});

				changeMenuLayout
						.setVisibility(View.VISIBLE);
			} else {
				changeMenuLayout
						.removeView(babyChangeListLayout);
				changeMenuLayout
						.setVisibility(View.GONE);
			}
		}
	};

	@Override
	protected void onBabySelected(BabyListItem babyItem) {
		super.onBabySelected(babyItem);

		mCurrentBabyItem = babyItem;
		mCurrentBabyId = mCurrentBabyItem.getBabyId();
		mIsWriteableDiary = RelationProvider.isWriableDiary(mCurrentBabyItem.getMyDiaryPermission());
		setDateModeToToday();

		initBirthdayInfo();
		setCurrentBabyImage();

		setAdaptor(); // 안의 updateEmptyView를 실행한다.
		updateList();
		updateEmptyView();

		refreshRecentBabyProfileIfNeededInBackground(new OnRefreshBabyProfileFinishListener() {
			@Override
			public void done() {
				checkAndDownSyncFirst();
			}
		});
		checkIfSyncNeeded();
	}

	/**
	 * Tapping the picker container outside the list removes the list and hides the container.
	 */
	private View.OnClickListener onBabyListLayoutClickListener = new View
			.OnClickListener() {
		@Override
		public void onClick(View v) {
			final LinearLayout changeMenuLayout = (LinearLayout) findViewById
					(R.id.baby_change_list_content);
			View babyChangeListLayout =
					changeMenuLayout.findViewById(R.id.babyChangeListLayout);
			if (babyChangeListLayout != null) {
				changeMenuLayout.removeView(babyChangeListLayout);

			}

			changeMenuLayout.setVisibility(View.GONE);
		}
	};

	/**
	 * birthCalendar is null when no birthday is set, which makes the binder show day 1. mDays is
	 * computed from the birth date and clamped to at least 1, so -3 becomes 1.
	 */
	private void initBirthdayInfo() {
		long birthdayInMillis = BackendUtil.getBirthdayCalendar()
				.getTimeInMillis();
		boolean isBirthdaySet = BackendUtil.isBirthdaySet();

		Log.d(TAG, "get millis=" + birthdayInMillis + ", birthdaySet=" +
				isBirthdaySet);

		birthCalendar = Calendar.getInstance();
		if (isBirthdaySet) {
			birthCalendar.setTimeInMillis(birthdayInMillis);
		} else {
			birthCalendar = null;
		}

		mDays = (int) EvvoLinUtils.getDaysFromBirth
				(mCurrentBabyId);
		if (mDays < 1) {
			mDays = 1;
			Log.d(TAG, "new mDays=" + mDays);
		}
	}

	/**
	 * Shows the empty-data footer text only in today mode with no download running, and only when
	 * there is no cursor, no adapter or no rows; every other case hides it.
	 */
	private void updateEmptyView() {
		if (isTodayDateMode() && (mCursor == null || mAdaptor == null || mAdaptor.getCount() <= 0)) {
			if (!isDoingDownSync) {
				mTvFooterEmptyData.setVisibility(View.VISIBLE);
				return;
			}
		}
		mTvFooterEmptyData.setVisibility(View.GONE);
	}

	/**
	 * When the writable database is closed, builds a today-mode adapter over a new cursor; returns
	 * false only when that adapter cannot be built.
	 */
	private boolean openDBIfClosed() {
		SQLiteDatabase db = dbHelper.getWritableDb();
		if (db == null || !db.isOpen()) {
			mAdaptor = dbHelper.getCursorAdapter(mCurrentBabyId);
			if(mAdaptor == null) {
				return false;
			}
			mCursor = mAdaptor.getCursor();

			((SimpleCursorAdapter)mAdaptor).setViewBinder(getViewBinder());
			mListView.setAdapter(mAdaptor);
		}
		return true;
	}

	/**
	 * Today mode bumps the action counter and updates the main row. Past-date mode updates the
	 * pattern row, then updates the main row with the same diary id by swapping that row's id into
	 * the item and restoring the pattern id afterwards. The list then scrolls to the row it shows
	 * when the result is positive.
	 */
	private long updateEventByEventData(DiaryRecordItem item) {
		long ret = -1;
		if (isTodayDateMode()) {
			mCurrentCount = dbHelper.getActionCount();
			mCurrentCount++;
			dbHelper.setActionCount(mCurrentCount);

			ret = dbHelper.updateEvent(item);
		} else {
			ret = dbHelper.updateEventToPatternData(item);
			if (ret >= 0) {
				long rowIdInPattern = item.getRowId();
				String patternDiaryId = item.getDiaryId();
				DiaryRecordItem puppyItem = dbHelper.getEventData(mCurrentBabyId,
						patternDiaryId);
				if (puppyItem != null && puppyItem.getRowId() >= 0) {
					item.setId(puppyItem.getRowId());
					dbHelper.updateEvent(item);
					item.setId(rowIdInPattern);
				}
			}
		}

		if (ret > 0) {
			setPositionByRowIdAfterUpdated((int) item.getRowId());
		}

		return ret;
	}

	/**
	 * Reads the row and runs the server delete in the background. The local row is deleted only
	 * after the server succeeds, and a toast reports whether the local delete worked.
	 */
	private void deleteDiaryToServer(long selectedRowId) {
		DiaryRecordItem eventData = getEventData(selectedRowId);
		if(eventData == null) {
			Util.showToast(this, getString(R.string.error_failed_to_save));
			return;
		}

		// 서버 삭제 작업 시작
		new DiaryRecordSyncManager.DiaryRecordTask(this, eventData, DiaryRecordSyncManager.DiaryRecordTask.Action.DELETE,
				new DiaryRecordSyncManager.DiaryRecordTask.OnFinish() {
					@Override
					public void done(boolean ret, DiaryRecordItem item) {
						if (ret) {
							if (deleteEvent(item)) {
								Toast.makeText(getApplicationContext(),
										getString(R.string
												.removed),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplicationContext(),
										getString(R.string
												.error_while_removing),
										Toast.LENGTH_SHORT).show();
							}

							updateList();
							updateEmptyView();
						} else {
							Log.e(TAG, "delete Event() Error!");
						}
					}
				}).execute(new ArrayList[]{null});
	}

	static boolean hasContentToShare(DiaryRecordItem item) {
		boolean noGrowth = TextUtils.isEmpty(item.getGrowth());
		boolean noMeasurement = !(item.getHeight() > 0
				|| item.getWeight() > 0
				|| item.getHead() > 0);
		boolean noImage = item.getImageNum() <= 0;
		String shareType = item.getShareType();

		/* 빈글 예외처리*/
		if ("T".equals(shareType)) {
			if (!noGrowth || !noMeasurement) {
				return true;
			}
		} else if ("I".equals(shareType)) {
			if (!noImage) {
				return true;
			}
		} else if ("B".equals(shareType)) {
			if (!noGrowth || !noMeasurement || !noImage) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Callback run when the profile refresh finishes, or at once for parents.
	 */
	private interface OnRefreshBabyProfileFinishListener {
		void done();
	}
}
