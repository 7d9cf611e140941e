/*
 * Keeps the signed-in user's baby list in memory and mirrors it as JSON in shared preferences,
 * together with the selected baby id. refresh pulls the whole list from the server, wraps each
 * profile in a BabyListItem, sorts by birthday or due date, picks a current baby when needed,
 * re-downloads icons and rewrites the cache. refreshBaby does the same for a single baby,
 * replacing its entry. The constructor loads the cache through updateFromCache. Registered
 * listeners hear list changes and current-baby changes, and init must precede getInstance.
 */
package obvetra.application.evvolin.backend.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.application.evvolin.model.BabyListItem;

public class BabyListManager {
	
	private static BabyListManager sInstance = null;
	private static Context mCtx = null;
	private static SharedPreferences mPref = null;
	/**
	 * Volatile so a list swapped in by a background refresh is seen by other threads; null means
	 * neither the cache nor a fetch has produced a list yet.
	 */
	private volatile ArrayList<BabyListItem> mBabyListItems = null;
	/**
	 * Persisted under PREF_KEY_CURRENT_BABY_ID by setCurrentBabyId; null until a baby is chosen or
	 * loaded from preferences.
	 */
	private String mCurrentBabyId = null;
	/**
	 * Static, so listeners are shared by every caller and kept until they unregister. A copy on
	 * write list, so a refresh thread can notify while the UI thread registers or unregisters.
	 */
	private static CopyOnWriteArrayList<onChangedBabyListListener> mListeners = new CopyOnWriteArrayList<BabyListManager.onChangedBabyListListener>();
	
	public static final String PREF_KEY_BABY_LIST_ITEMS = "pref_key_baby_list_items";
	public static final String PREF_KEY_CURRENT_BABY_ID = "pref_key_current_baby_id";
	public static final String TAG = "BabyListManager";
	
	/**
	 * Loads the cached list and current id at once, so callers see cached data before any network
	 * call.
	 */
	private BabyListManager(Context ctx) {
		mCtx = ctx;
		mPref = BackendApi.getSharedPreferences();
		updateFromCache();
	}
	
	/**
	 * Clears only the stored JSON; the in-memory list is not touched.
	 */
	public static void clearBabyListItemToStore() {
		BackendApi.getSharedPreferences()
	    	.edit()
	    	.remove(PREF_KEY_BABY_LIST_ITEMS)
	    	.apply();
	}

	public static void clearCurrentBabyListItemToStore() {
		BackendApi.getSharedPreferences()
	    	.edit()
	    	.remove(PREF_KEY_CURRENT_BABY_ID)
	    	.apply();
    }
    	
	public static synchronized BabyListManager getInstance() {
		if (sInstance == null) {
			Log.e(TAG, "getInstance() failed!!!");
		}
		return sInstance;
	}

	public static synchronized void init(Context ctx) {
		if (sInstance == null)
			sInstance = new BabyListManager(ctx);
	}

	/**
	 * The list is emptied in place rather than set to null, so a list a caller got earlier from
	 * getBabyListItems is emptied too. Both preference keys are removed.
	 */
	public void clear() {
		mCurrentBabyId = null;
		if (mBabyListItems != null) {
			mBabyListItems.clear();
		}
		clearBabyListItemToStore();
		clearCurrentBabyListItemToStore();
	}

	/**
	 * The lookup falls back to the first item when the id is not found, and logs a warning with a
	 * stack trace.
	 */
	public BabyListItem getBabyListItem(String babyId) {
		return getBabyListItem(babyId, true);
	}
	
	public ArrayList<BabyListItem> getBabyListItems() {
		return mBabyListItems;
	}
	
	/**
	 * Returns 0 for a null list, a null id or an empty list. For an unknown id the fallback lookup
	 * returns the first baby, so that baby's timestamp is returned.
	 */
	public double getTimestamp(String babyId) {
		if (mBabyListItems == null) {
			return 0;
		}
		BabyListItem babyListItem = getBabyListItem(babyId);
		if (babyListItem == null) {
			return 0;
		}
		return babyListItem.getBabyProfileResult().getTimestamp();
	}

	public boolean isExistBabies() {
		return (mBabyListItems != null && mBabyListItems.size() > 0);
	}

	/**
	 * Only each baby's first image counts, and babies without a result or images are skipped; an
	 * empty list reports true and a null list false.
	 */
	public boolean isImageDownloaded() {
		if (mBabyListItems == null) {
			return false;
		}
		boolean isDownloaded = true;
		for (BabyListItem item : mBabyListItems) {
			BabyProfileResult result = item.getBabyProfileResult();
			if (result == null) {
				continue;
			}
			Image[] images = result.getImages();
			if (images != null && images.length > 0) {
				if (!new File(ImageApi.getBabyImageDownloadDirectoryPath(), 
						ImageApi.getImageFileName(images[0].get_id())).exists()) {
					isDownloaded = false;
					break;
				}
			}
		}
		return isDownloaded;
	}

	public boolean isMaxBabies() {
		return (mBabyListItems != null && mBabyListItems.size() >= 
				mCtx.getResources().getInteger(R.integer.max_baby));
	}

	/**
	 * Uses the fallback lookup, so an unknown id answers for the first baby.
	 */
	public boolean isNeedCheckRecent(String babyId) {
		BabyListItem item = getBabyListItem(babyId);
		return (item != null) ? item.isMultiRelation(true) : false;
	}

	/**
	 * Listeners are called synchronously on whatever thread notifies; for refreshInBackground that
	 * is the worker thread.
	 */
	public void notifyChangeListener() {
		if (mListeners != null && mListeners.size() > 0) {
			for (onChangedBabyListListener l : mListeners) {
				l.onChangedBabyList();
			}
		}
	}

	public void notifyCurrentBabyListener() {
		if (mListeners != null && mListeners.size() > 0) {
			for (onChangedBabyListListener l : mListeners) {
				l.onChangedCurrentBaby();
			}
		}
	}

	/**
	 * Changes the item in place and writes the whole list back to the cached JSON.
	 */
	public void putTimestamp(String babyId, double timestamp) {
		if (mBabyListItems == null) {
			return;
		}
		BabyListItem babyListItem = getBabyListItem(babyId);
		if (babyListItem == null) {
			return;
		}
		BabyProfileResult businessObject = babyListItem.getBabyProfileResult();
		businessObject.setTimestamp(timestamp);
		putBabyListItemsToStore();
	}

	public BackendResult<BabyProfileResult[]> refresh() {
		return refresh(true);
	}

	/**
	 * Wraps a copy of the server data, computes its relation cache, and rebuilds the list with
	 * this baby first and any entry with the same id dropped; setBabyListItems then re-sorts by
	 * date. Only this baby's icon is downloaded, unlike refresh, which clears and re-downloads
	 * all. On failure the list and cache are left as they were, the error is logged and the result
	 * is returned.
	 */
	public BackendResult<BabyProfileResult> refreshBaby(String babyId,
			boolean isNotify) {
		BackendResult<BabyProfileResult> ret = Baby.getBabyProfile(babyId);
		if (ret.isOk()) {
			// create BabyListItem
			BabyProfileResult businessObject =
					ret.getData();
			BabyListItem item = new BabyListItem(
					businessObject.copyObject());
			item.updateRelationCache(mCtx);
			// update current list
			if (mBabyListItems == null) {
				// missing mBabyListItems
				// Assigned directly instead of through setBabyListItems, so the current baby id is
				// not updated here.
				mBabyListItems = new ArrayList<BabyListItem>(Arrays.asList(item));
			} else {
				ArrayList<BabyListItem> orderedItems = new ArrayList<BabyListItem>();
				// Example: refreshing B in [A, B, C] gives [B', A, C] before sorting.
				orderedItems.add(item); // 先頭追加
				// 既存リスト追加
				for (int i = 0; i < mBabyListItems.size(); i++) {
					BabyListItem eachItem = mBabyListItems.get(i);
					if (!eachItem.getBabyId().equals(item.getBabyId())) {
						// 残り追加
						orderedItems.add(eachItem);
					}
				}
				setBabyListItems(orderedItems);
			}
			// update image of the baby
	    	downloadImage(item);
			// update cache
			putBabyListItemsToStore();
			if (isNotify) {
				notifyChangeListener();
			}
		} else {
			Log.e(TAG, "baby list refresh error: " +
					ret.getBackendError().getMessage());
		}
		return ret;
	}
	
	/**
	 * callback.done runs on the new thread whether or not refresh succeeded, and the refresh
	 * result is discarded.
	 */
	public void refreshInBackground(final Callback callback) {
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				refresh();
				callback.done();
			}});
		thread.start();
	}

	/**
	 * A second registration of the same listener is ignored, so it is notified once per event.
	 */
	public void registChangeListener(onChangedBabyListListener l) {
		if (!mListeners.contains(l)) {
			mListeners.add(l);
		}		
	}

	/**
	 * Returns the incoming size, 0 for null. Null input swaps in a new empty list and leaves the
	 * current baby id alone.
	 */
	public int setBabyListItems(ArrayList<BabyListItem> items) {
		// The new list is sorted before it replaces the old one, and the old one is left as it is,
		// so a list obtained earlier from getBabyListItems is never changed under its reader.
		int size = 0;
		if (items != null) {
			size = items.size();
	        // ソート.
	        if (size > 0) {
	            // Each baby's key is its birthday, or its due date if the birthday is null, parsed
	            // as a long; a smaller value sorts first. A missing or unparsable key makes the
	            // comparator return -1.
	            Collections.sort(items, new Comparator<BabyListItem>() {
	
	                @Override
	                // 赤ちゃんの誕生日順でソート.
	                public int compare(BabyListItem lhs, BabyListItem rhs) {
	                	BabyProfileResult a = lhs
	                			.getBabyProfileResult();
	                	BabyProfileResult b = rhs
	                			.getBabyProfileResult();
	                    
	                	if (a == null || b == null) {
	                    	Log.e(TAG,
	                    			"data error (null)");
	                    	return -1;
	                    }
	                	
	                	String date1 = null; 
	                	if (a.getBirthday() != null) {
	                		date1 = a.getBirthday();
	                	} else if (a.getDue_date() != null) {
	                		date1 = a.getDue_date();
	                	}
	                	String date2 = null; 
	                	if (b.getBirthday() != null) {
	                		date2 = b.getBirthday();
	                	} else if (b.getDue_date() != null) {
	                		date2 = b.getDue_date();
	                	}
	                	try {
	                    	long dateNum1 = Long.parseLong(date1);
	                    	long dateNum2 = Long.parseLong(date2);

	                        return (dateNum1 < dateNum2) ? -1 :
	                        	((dateNum1 > dateNum2) ? 1 : 0);

	                    } catch(NumberFormatException e) {
	                        // 数値変換時にエラーが発生.
	                        Log.e(TAG,
	                        		"Error while converting date string to long value!");
	                        return -1;
	                    }
	                }
	            });
	        }
			mBabyListItems = items;
			String babyId = null;
			boolean isExistCurrentBabyId = false;
			// Takes the first id as the default and stops early when nothing is selected;
			// otherwise it scans the whole list for the current id.
			for (BabyListItem currentItem : mBabyListItems) {
				if (babyId == null) {
					babyId = currentItem.getBabyId(); // 最初のIDを設定 (デフォルトID)
				}
				if (mCurrentBabyId == null) {
					// リストIDとの一致チェックはしない
					break;
				}
				// リストにmCurrentBabyIdが存在しているか判断
				if (mCurrentBabyId.equals(currentItem.getBabyId())) {
					isExistCurrentBabyId = true;
				}
			}
			// Example: with current id X and a new list [A, B], the current id becomes A and
			// listeners get onChangedCurrentBaby. An empty list sets the current id to null.
			if (mCurrentBabyId == null || !isExistCurrentBabyId) {
				// 現在選択中の赤ちゃんがない場合（すべての赤ちゃんを削除、も含む）
				setCurrentBabyId(babyId);
			}
		} else {
			mBabyListItems = new ArrayList<BabyListItem>();
		}
		return size;
	}

	/**
	 * Icons are re-downloaded only when the new list has items. This method and both downloadImage
	 * methods synchronize on this manager.
	 */
	public synchronized void setBabyListItemsAndDownloadImage(
				ArrayList<BabyListItem> items) {
		int size = setBabyListItems(items);
		if (size > 0) {
			downloadImage();
		}
	}

	/**
	 * Persists and notifies even when the id is unchanged.
	 */
	public void setCurrentBabyId(String babyId) {
		mCurrentBabyId = babyId;
    	mPref.edit().putString(PREF_KEY_CURRENT_BABY_ID, babyId).apply();
		notifyCurrentBabyListener();
    }

	public void unregistChangeListener(onChangedBabyListListener l) {
		if (mListeners.contains(l)) {
			mListeners.remove(l);
		}
	}
	
	/**
	 * Reloads the current id and the list from preferences, setting the list to null when nothing
	 * is stored. Old and new lists are compared as JSON, so listeners fire only when the content
	 * differs; two null lists serialize alike and trigger nothing.
	 */
	public void updateFromCache() {
		ArrayList<BabyListItem> beforeCache = mBabyListItems;
		// update babyListItems
		mCurrentBabyId = BackendApi.getStringFromStore(PREF_KEY_CURRENT_BABY_ID);
		String babyListItemsString = mPref.getString(PREF_KEY_BABY_LIST_ITEMS,
	        		null);
	    if (babyListItemsString == null) {
	    	mBabyListItems = null;
	    } else {
			mBabyListItems = new Gson().fromJson(babyListItemsString,
		        new TypeToken<List<BabyListItem>>(){}.getType());
	    }
	    // Notify listener with comparing objects
		Gson gson = new Gson();
		String beforeJsonString = gson.toJson(beforeCache,
	 	        new TypeToken<List<BabyListItem>>(){}.getType());
		String afterJsonString = gson.toJson(mBabyListItems,
	 	        new TypeToken<List<BabyListItem>>(){}.getType());
		if (!beforeJsonString.equals(afterJsonString)) {
			notifyChangeListener();
		}
	}

	public void updateRelationCache(Context ctx, UserProfile userProfile) {
    	if (mBabyListItems == null) {
    		return;
    	}
		for (BabyListItem item : mBabyListItems) {
			item.updateRelationCache(ctx, userProfile);
		}
	}
	
	/**
	 * With isOutputLog false there is no fallback and no log, so a missing id gives null. The loop
	 * keeps going after a match, so with duplicate ids the last match wins.
	 */
	public BabyListItem getBabyListItem(String babyId, boolean isOutputLog) {
        BabyListItem item = null;
        boolean isFound = false;
        if (mBabyListItems != null && mBabyListItems.size() > 0 &&
        		babyId != null) {
            for (BabyListItem eachItem : mBabyListItems) {
                if (isOutputLog && item == null) {
                	item = eachItem; // default: first item
				}
                if (babyId.equals(eachItem.getBabyId())) {
                    isFound = true;
                    item = eachItem; // get target
                }
            }
        }
        if (!isFound && isOutputLog) {
    		Log.w(TAG, Log.getStackTraceString(new Exception("Baby Not Found! Try to select other baby!")));
        }
        return item;
    }
	
	/**
	 * Serializes the whole in-memory list under PREF_KEY_BABY_LIST_ITEMS; apply writes
	 * asynchronously.
	 */
	private void putBabyListItemsToStore() {
    	TypeToken<List<BabyListItem>> typeToken = new TypeToken<List<BabyListItem>>(){};
    	Gson gson = new Gson();
    	String jsonString = gson.toJson(mBabyListItems, typeToken.getType());
    	BackendApi.getSharedPreferences()
	    	.edit()
	    	.putString(PREF_KEY_BABY_LIST_ITEMS, jsonString)
	    	.apply();
    }
	
	/**
	 * Both callbacks run on the thread that made the change.
	 */
	public interface onChangedBabyListListener {
		public void onChangedBabyList();
		public void onChangedCurrentBaby();
	}

	public static interface Callback {
		void done();
	}

	/**
	 * Sets each input object's timestamp from its updated_at before copying, so the copy carries
	 * the timestamp and the caller's objects are changed too.
	 */
	public ArrayList<BabyListItem> getBabyListItemsFromBabyProfileResultList(
			ArrayList<BabyProfileResult> businessObjects) {
		ArrayList<BabyListItem> items = null;
		// Null input returns null. Empty input returns an empty list, so setBabyListItems clears
		// the current baby id.
		if (businessObjects != null) {
			items = new ArrayList<BabyListItem>();
			for (BabyProfileResult r : businessObjects
					) {
				r.setTimestamp(r.getUpdated_at()); // 最終更新日時をセット
				BabyListItem item = new BabyListItem(r.copyObject());
				item.updateRelationCache(mCtx);
				items.add(item);
			}
		}
		return items;
	}

	public BabyListItem getCurrentBabyListItem() {
		return getBabyListItem(mCurrentBabyId);
    }
	
	public String getCurrentBabyId() {
		return mCurrentBabyId;
    }

	/**
	 * On success the list is replaced, icons rebuilt, the cache written and listeners notified if
	 * asked. On failure the in-memory list and cache stay as they were and only an error is
	 * logged.
	 */
	public BackendResult<BabyProfileResult[]> refresh(boolean isNotify) {
		BackendResult<BabyProfileResult[]> ret = User.getBabyList();
		if (ret.isOk()) {
			BabyProfileResult[] list = ret.getData();
			// create BabyListItem
			final ArrayList<BabyProfileResult> businessObjects = 
					new ArrayList<BabyProfileResult>(Arrays.asList(list));
			setBabyListItemsAndDownloadImage(
				getBabyListItemsFromBabyProfileResultList(businessObjects));
			// update cache
			putBabyListItemsToStore();
			if (isNotify) {
				notifyChangeListener();
			}
		} else {
			Log.e(TAG, "baby list refresh error: " +
					ret.getBackendError().getMessage());
		}
		return ret;
	}

	/**
	 * Uses the user profile from the local cache, not the server.
	 */
	public void updateRelationCache(Context ctx) {
		updateRelationCache(ctx, User.getCurrentUserFromCache());
	}

	/**
	 * Skipped when no list exists. Only the first image is fetched, at small size, and the item's
	 * icon file is set only when the download succeeds.
	 */
	public synchronized void downloadImage(BabyListItem item) {
    	if (mBabyListItems == null) {
    		return;
    	}
		Image[] images = item.getBabyProfileResult().getImages();
		if (images != null && images.length > 0) {
			BackendResult<File> r = ImageApi.downloadBabyProfileImage(images[0].get_id(), 
					Image.SIZE_TYPE_SMALL);
			if (r.isOk()) {
				item.setDownloadedImageForIcon(r.getData());
			} else {
				Log.e(TAG, "download error for profile image");
			}
		}
	}

	/**
	 * The download directory is emptied first, so icons of babies no longer in the list are
	 * removed and a failed download leaves that baby with no file on disk.
	 */
	public synchronized void downloadImage() {
    	if (mBabyListItems == null) {
    		return;
    	}
    	// clear cache
    	Util.deleteAllFiles(new File(ImageApi.getBabyImageDownloadDirectoryPath()), false);
    	// download
		for (BabyListItem item : mBabyListItems
				) {
			Image[] images = item.getBabyProfileResult().getImages();
			if (images != null && images.length > 0) {
				BackendResult<File> r = ImageApi.downloadBabyProfileImage(images[0].get_id(), 
						Image.SIZE_TYPE_SMALL);
				if (r.isOk()) {
					item.setDownloadedImageForIcon(r.getData());
				} else {
					Log.e(TAG, "download error for profile image");
				}
			}
		}
	}

}
