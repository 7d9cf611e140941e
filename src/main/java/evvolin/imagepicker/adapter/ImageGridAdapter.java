package evvolin.imagepicker.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import evvolin.imagepicker.R;
import evvolin.imagepicker.model.ImageFile;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * manage image grid item. Position 0 is the camera cell, images start at position 1.
 */
public class ImageGridAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private int mMaxCount;
    private boolean mShowSelectedAction = false;
    private List<ImageFile> mImages = new ArrayList<>();
    private ArrayList<String> mSelectedList = new ArrayList<>();

    public ImageGridAdapter(Context context, int maxCount) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMaxCount = maxCount;
    }

    /**
     * Multi mode shows a selection mark on every image cell.
     */
    public void setShowSelectedAction(boolean show) {
        mShowSelectedAction = show;
    }

    /**
     * Replaces the images and the selected paths (copied, so the caller's list is not shared).
     */
    public void resetData(List<ImageFile> images, ArrayList<String> selectedPaths) {
        mImages = images != null ? images : new ArrayList<ImageFile>();
        mSelectedList = selectedPaths != null ? new ArrayList<>(selectedPaths) : new ArrayList<String>();
        notifyDataSetChanged();
    }

    /**
     * Toggles the image. A new selection is refused once maxCount paths are selected (0 = no limit).
     */
    public void select(ImageFile imageFile) {
        if (mSelectedList.contains(imageFile.path)) {
            mSelectedList.remove(imageFile.path);
        } else {
            if (mMaxCount > 0 && mSelectedList.size() >= mMaxCount) {
                return;
            }
            mSelectedList.add(imageFile.path);
        }
        notifyDataSetChanged();
    }

    /**
     * Selected paths in selection order.
     */
    public ArrayList<String> getSelectedList() {
        return mSelectedList;
    }

    @Override
    public int getCount() {
        return mImages.size() + 1;
    }

    @Override
    public Object getItem(int pos) {
        if (pos == 0) {
            return null;
        }
        return mImages.get(pos - 1);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        if (convertView == null) {
            view = mInflater.inflate(R.layout.list_item_image, parent, false);
            holder = new ViewHolder(view);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        // square cells: as high as the grid's column is wide.
        int columnWidth = ((GridView) parent).getColumnWidth();
        if (columnWidth > 0 && view.getLayoutParams().height != columnWidth) {
            view.getLayoutParams().height = columnWidth;
        }

        if (position == 0) {
            Glide.with(mContext).clear(holder.image);
            holder.image.setScaleType(ImageView.ScaleType.CENTER);
            holder.image.setImageResource(android.R.drawable.ic_menu_camera);
            holder.check.setVisibility(View.GONE);
        } else {
            ImageFile imageFile = (ImageFile) getItem(position);
            final File file = new File(imageFile.path);
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            RequestBuilder<Drawable> r = Glide.with(mContext)
                    .load(file)
                    .signature(new ObjectKey(String.valueOf(file.lastModified())));
            int placeHolder = R.drawable.ic_placeholder;
            r.error(placeHolder).placeholder(placeHolder).centerCrop().into(holder.image);

            if (mShowSelectedAction) {
                holder.check.setVisibility(View.VISIBLE);
                if (mSelectedList.contains(imageFile.path)) {
                    holder.check.setImageResource(android.R.drawable.checkbox_on_background);
                } else {
                    holder.check.setImageResource(android.R.drawable.checkbox_off_background);
                }
            } else {
                holder.check.setVisibility(View.GONE);
            }
        }
        return view;
    }

    /**
     * manage item holder.
     */
    class ViewHolder {
        ImageView image;
        ImageView check;

        ViewHolder(View view) {
            this.image = view.findViewById(R.id.ivGridImage);
            this.check = view.findViewById(R.id.ivGridCheck);

            view.setTag(this);
        }
    }
}
