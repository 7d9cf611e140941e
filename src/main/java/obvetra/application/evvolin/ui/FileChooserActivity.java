/*
 * Activity for browsing folders from the external storage root and picking one file, whose
 * absolute path it returns under KEY_FILE_SELECTED with RESULT_OK. onCreate reads optional extras,
 * a sort type and an extension list, turns them into a comparator and a file filter, then fill
 * lists the current folder in the ListView. Tapping a folder or the parent row sets currentFolder
 * and calls fill again, and tapping a file returns it. Back climbs one level until the storage
 * root and then cancels. Folders are listed before files, with an optional parent row and tip row
 * on top.
 */
package obvetra.application.evvolin.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.adapter.FileArrayAdapter;
import obvetra.application.evvolin.data.FileInfo;

public class FileChooserActivity extends AppCompatActivity {
	private static final String TAG = "FileChooser";
	/**
	 * Result-intent extra carrying the chosen file's absolute path.
	 */
	public final static String KEY_FILE_SELECTED = "FILE_SELECTED";
	/**
	 * Extra holding an ArrayList of extensions written with the dot, such as ".csv", because the
	 * filter compares the suffix from the last dot.
	 */
	public final static String KEY_FILTER_FILES_EXTENSIONS = "EXTENSIONS";
	/**
	 * Extra for the sort mode; only SORT_BY_LAST_MODIFIED changes the order, and any other value
	 * keeps FileInfo's natural order.
	 */
	public final static String KEY_SORT_TYPE = "SORT_TYPE";
	public final static int SORT_BY_LAST_MODIFIED = 1;
	public final static int SORT_BY_NAME = 2;

	/**
	 * Row type strings stored in FileInfo; rows of TYPE_TIP_MSG do nothing when tapped.
	 */
	public final static String TYPE_FILE = "File";
	public final static String TYPE_FOLDER = "Folder";
	public final static String TYPE_PARENT_FOLDER = "ParentDirectory";
	public final static String TYPE_TIP_MSG = "TipMsg";

	private File currentFolder;
	private FileArrayAdapter fileArrayListAdapter;
	private ArrayList<String> extensions;
	private FileFilter fileFilter;
	private Comparator<FileInfo> comparatorForSorting;
	private int mStatusBarHeight;
	private ListView mListView;

	private int sortType;

	AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			FileInfo fileInfo = fileArrayListAdapter.getItem(position);
			if (TYPE_TIP_MSG.equals(fileInfo.getType())) {
				return;
			}
			// The parent row carries the parent path, so it navigates the same way a folder does.
			if (fileInfo.isFolder() || fileInfo.isParent()) {
				// 1. Change the path based in onItemClick call
				currentFolder = new File(fileInfo.getPath());
				// 2. Refresh again
				fill(currentFolder);
			} else {
				File returnFile = new File(fileInfo.getPath());
				// Return the selected file path and close
				Intent returnIntent = new Intent();
				returnIntent.putExtra(KEY_FILE_SELECTED, returnFile.getAbsolutePath());
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		}
	};

	/**
	 * Rebuilds the whole adapter for the given folder without changing currentFolder, so callers
	 * set that first.
	 */
	private void fill(File file) {
		File[] files;
		if (fileFilter != null) {
			files = file.listFiles(fileFilter);
		} else {
			files = file.listFiles();
		}

		List<FileInfo> folderList = new ArrayList<>();
		List<FileInfo> fileList = new ArrayList<>();
		FileInfo fileInfo;
		// listFiles gives null for an unreadable folder; the exception from looping over it is
		// caught and logged, leaving the lists empty.
		try{
			for (File f : files) {
				// Hidden entries are skipped, folders included, even though the extension filter
				// lets every folder through.
				if (f.isDirectory() && !f.isHidden()) {
					fileInfo = new FileInfo(f.getName(), TYPE_FOLDER, getString(R.string.folder), f.getAbsolutePath(), true, false, f.lastModified());
					folderList.add(fileInfo);
				} else if (!f.isHidden()) {
					String subString = EvvoLinUtils.getTimeStringFromMillis(getApplicationContext(), f.lastModified(), false) + ", " + f.length() + " bytes";
					fileInfo = new FileInfo(f.getName(), TYPE_FILE, subString, f.getAbsolutePath(), false, false, f.lastModified());
					fileList.add(fileInfo);
				}
			}
		}catch(Exception e){
			Log.e(TAG, Log.getStackTraceString(e));
		}
		// The two lists are sorted separately so that folders always come before files; the
		// last-modified comparator puts the newest first.
		if (comparatorForSorting != null){
			Collections.sort(folderList, comparatorForSorting);
			Collections.sort(fileList, comparatorForSorting);
		} else {
			Collections.sort(folderList);
			Collections.sort(fileList);
		}
		folderList.addAll(fileList);

		// A parent row is offered unless the folder's name equals the storage root's name or the
		// folder has no parent; the test compares names, not full paths.
		if (!file.getName().equalsIgnoreCase(Environment.getExternalStorageDirectory().getName())
				&& file.getParentFile() != null) {
			String PARENT_DIRECTORY = ".. " + getString(R.string.go_to_parent_folder);
			String subString = getString(R.string.current_folder) + ": "
					+ file.getParent() + File.separator + file.getName();
			// Add Parent Loc
			folderList.add(0, new FileInfo(PARENT_DIRECTORY, TYPE_PARENT_FOLDER, subString, file.getParent(), false, true, 0));
		}
		// Inserted after the parent row, so the tip ends up at index 0 above it.
		if (sortType == SORT_BY_LAST_MODIFIED) {
			// Add Mod date info
			folderList.add(0, new FileInfo(getString(R.string.help), TYPE_TIP_MSG, getString(R.string.sorted_by_last_modified), file.getParent(), false, true, 0));
		}

		fileArrayListAdapter = new FileArrayAdapter(this,R.layout.file_row,folderList);
		mListView.setAdapter(fileArrayListAdapter);
	}

	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(getString(R.string.file_selection));
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		toolbar.setBackgroundColor(Util.getColorWithAlpha(1, getResources().getColor(R.color.primary)));

		// With the fullscreen layout flags from onCreate, the toolbar grows by the status bar
		// height and pads its content down by the same amount; below Lollipop the height is 0 and
		// nothing changes.
		adjustStatusBarHeightToViewHeight(toolbar);
		adjustStatusBarHeightToViewPaddingTop(toolbar);

		// Status bar scrim
		View scrim = findViewById(R.id.status_scrim);
		// The scrim gets the status bar height so the toolbar colour shows behind the status bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			scrim.getLayoutParams().height = mStatusBarHeight;
			scrim.setVisibility(View.VISIBLE);
			scrim.setAlpha(1f);
		} else {
			scrim.setVisibility(View.GONE);
		}

	}

	void adjustStatusBarHeightToViewHeight(View view) {
		view.getLayoutParams().height += mStatusBarHeight;
	}

	void adjustStatusBarHeightToViewPaddingTop(View view) {
		view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + mStatusBarHeight, view.getPaddingRight(), view.getPaddingBottom());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Lets the layout draw under the status bar; setupToolbar then makes room for it using
		// mStatusBarHeight.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}

		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mStatusBarHeight = Util.getStatusBarHeight(getResources());
		} else {
			mStatusBarHeight = 0;
		}

		setContentView(R.layout.file_chooser);

		// Toolbar
		setupToolbar();

		// Resolves the theme's selectableItemBackground so list rows get the theme's touch
		// feedback.
		TypedValue typedValue = new TypedValue(); // For Ripple Effect
		getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
		int selectableItemBackgroundResId = typedValue.resourceId;

		mListView = (ListView) findViewById(R.id.file_list);
		mListView.setOnItemClickListener(listClickListener);
		mListView.setSelector(selectableItemBackgroundResId);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// A missing sort extra gives -1 and natural order; without any extras sortType stays 0
			// and no filter is set.
			sortType = bundle.getInt(KEY_SORT_TYPE, -1);
			if (sortType == SORT_BY_LAST_MODIFIED) {
				comparatorForSorting = new Comparator<FileInfo>() {
					@Override
					public int compare(FileInfo o1, FileInfo o2) {
						// Descending by lastModified, so entries with times 200 and 100 are
						// ordered 200 then 100.
						if(o1.getLastModified() > o2.getLastModified()) {
							return -1;
						} else if(o1.getLastModified() < o2.getLastModified()) {
							return 1;
						} else {
							return 0;
						}
					}
				};
			} else {
				comparatorForSorting = null;
			}
			if(bundle.getStringArrayList(KEY_FILTER_FILES_EXTENSIONS) != null){
				extensions = bundle.getStringArrayList(KEY_FILTER_FILES_EXTENSIONS);
				fileFilter = new FileFilter() {
					@Override
					public boolean accept(File file) {
						// Every folder passes so it can still be opened.
						if (file.isDirectory()) {
							return true;
						}
						if (file.getName().contains(".")) {
							// Matching is case-sensitive on the suffix from the last dot:
							// "data.backup.csv" yields ".csv" and passes only if the list holds
							// ".csv", and names without a dot are rejected.
							return extensions.contains(file.getName().substring(file.getName().lastIndexOf(".")));
						} else {
							return false;
						}
					}
				};
			}
		}
		currentFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
		fill(currentFolder);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Same root test as fill: at the storage root, or at a folder with no parent, Back
			// cancels the picker.
			if(!currentFolder.getName().equals(Environment.getExternalStorageDirectory().getName()) && currentFolder.getParentFile() != null){
				// Move to Parent Path
				currentFolder = currentFolder.getParentFile();
				fill( currentFolder );
			}else{
				// Just return
				setResult(RESULT_CANCELED);
				finish();
			}
			// super.onKeyDown is skipped for Back, so the activity closes only through the finish
			// call above.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Records the restore in the crash log through Util.addLogForCrash.
		String logMsg = "[" + this.getClass().getSimpleName() + "] onRestoreInstanceState()";
		Util.addLogForCrash(logMsg);
	}
}
