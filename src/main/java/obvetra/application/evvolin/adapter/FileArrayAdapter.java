/*
 * Builds each row of a list of FileInfo entries for the file chooser. getView reuses the recycled
 * row or inflates the layout given to the constructor. It then picks an icon from the entry's type
 * and fills in the name and subtitle. The row layout must contain the three view ids that getView
 * looks up.
 */
package obvetra.application.evvolin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.data.FileInfo;
import obvetra.application.evvolin.ui.FileChooserActivity;

/**
 * Rows of the file chooser: an icon by FileInfo type, the name and the subtitle.
 */
public class FileArrayAdapter extends ArrayAdapter<FileInfo> {
	private int mRowLayoutResId;
	private LayoutInflater mInflater;

	public FileArrayAdapter(Context context, int rowLayoutResId, List<FileInfo> objects) {
		super(context, rowLayoutResId, objects);
		mRowLayoutResId = rowLayoutResId;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Passing false for attachToRoot applies the parent's layout params to the row but
			// leaves it to the list to add the row.
			view = mInflater.inflate(mRowLayoutResId, parent, false);
		}
		FileInfo fileInfo = getItem(position);

		ImageView ivIcon = (ImageView) view.findViewById(R.id.ivFileIcon);
		TextView tvName = (TextView) view.findViewById(R.id.tvFileName);
		TextView tvDetail = (TextView) view.findViewById(R.id.tvFileDetail);

		String type = fileInfo.getType();
		// Comparing from the constant side means a null type falls through to the plain file icon,
		// like any unrecognised type.
		if (FileChooserActivity.TYPE_FOLDER.equals(type)) {
			ivIcon.setImageResource(R.drawable.ic_file_row_folder);
		} else if (FileChooserActivity.TYPE_PARENT_FOLDER.equals(type)) {
			ivIcon.setImageResource(android.R.drawable.ic_menu_revert);
		} else if (FileChooserActivity.TYPE_TIP_MSG.equals(type)) {
			ivIcon.setImageResource(android.R.drawable.ic_dialog_info);
		} else {
			ivIcon.setImageResource(R.drawable.ic_file_row_file);
		}
		tvName.setText(fileInfo.getName());
		tvDetail.setText(fileInfo.getSubtitle());
		return view;
	}
}
