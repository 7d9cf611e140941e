/*
 * Feeds a list view of image albums with an extra first row standing for all images. setData()
 * turns each Gallery into a SimpleGallery summary and replaces the whole list. Row positions are
 * shifted by one, so position 0 is the aggregate row and position p shows list entry p-1.
 * getView() recycles rows through a ViewHolder kept in the view tag and loads covers with Glide.
 * The check mark is shown on the row whose position equals lastSelected.
 */
package evvolin.imagepicker.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import evvolin.imagepicker.R;
import evvolin.imagepicker.model.Gallery;
import evvolin.imagepicker.model.ImageFile;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * manage image gallery listview item.
 */
public class GalleryAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<SimpleGallery> mSimpleGalleryList = new ArrayList<>();

    /**
     * Holds the highlighted row as an adapter position, so 0 is the all-images row.
     */
    int lastSelected = 0;

    private class SimpleGallery {
        String name;
        String path;
        ImageFile cover;
        int count;
    }

    public GalleryAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Adds up the per-album counts for the all-images row; albums holding 3 and 5 images give 8.
     */
    private int getTotalImageSize() {
        int result = 0;
        if (mSimpleGalleryList != null) {
            for (SimpleGallery gallery : mSimpleGalleryList) {
                result += gallery.count;
            }
        }
        return result;
    }

    @Override
    public int getCount() {
        // The +1 is the all-images row, so an empty album list still yields one row.
        return mSimpleGalleryList.size() + 1;
    }

    @Override
    public SimpleGallery getItem(int pos) {
        if (pos == 0) {
            return null;
        }
        return mSimpleGalleryList.get(pos - 1);
    }

    public String getItemPath(int pos) {
        if (pos == 0) {
            return null;
        }
        return mSimpleGalleryList.get(pos - 1).path;
    }

    public String getItemTitle(int pos) {
        if (pos == 0) {
            return null;
        }
        return mSimpleGalleryList.get(pos - 1).name;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    /**
     * set selected item index.
     * @param index selected index
     */
    public void setSelectIndex(int index) {
        // Returns early when nothing changes, which avoids a needless list redraw.
        if (lastSelected == index) {
            return;
        }

        lastSelected = index;
        notifyDataSetChanged();
    }

    public int getSelectIndex() {
        return lastSelected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder = null;
        if (convertView == null) {
            // attachToRoot is false because the list view attaches the returned row itself.
            view = mInflater.inflate(R.layout.list_item_gallery, parent, false);
            holder = new ViewHolder(view);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        if (holder != null) {
            if (position == 0) {
                // top menu.
                holder.name.setText(R.string.view_all);
                holder.count.setText(String.format("%d", getTotalImageSize()));
                // The all-images row borrows the first album's cover; with no albums, no image
                // load is issued for it.
                if (mSimpleGalleryList.size() > 0) {
                    SimpleGallery simpleGallery = mSimpleGalleryList.get(0);
                    if(simpleGallery != null && simpleGallery.cover != null) {
                        final File file = new File(simpleGallery.cover.path);
                        // The file's last-modified time is used as the cache signature, so editing
                        // the file gives a new key and Glide reloads it instead of showing a stale
                        // cached bitmap.
                        RequestBuilder<Drawable> r = Glide.with(mContext)
                                .load(file)
                                .signature(new ObjectKey(String.valueOf(file.lastModified())));
                        int placeHolder = R.drawable.ic_placeholder;
                        r.error(placeHolder).placeholder(placeHolder).into(holder.source);
                    } else {
                        int placeHolder = R.drawable.ic_placeholder;
                        Glide.with(mContext).load(placeHolder).placeholder(placeHolder).into(holder.source);
                    }
                }
            } else {
                holder.set(getItem(position), position);
            }

            // The check mark must be reset on every bind, or a recycled row would keep the state
            // of the row it showed before.
            if (lastSelected == position) {
                holder.selected.setVisibility(View.VISIBLE);
            } else {
                holder.selected.setVisibility(View.INVISIBLE);
            }
        }
        return view;
    }

    public void setData(List<Gallery> dataList) {
        // Replaced with a fresh list; null or empty input leaves only the all-images row.
        mSimpleGalleryList = new ArrayList<>();
        if (dataList != null && dataList.size() > 0) {
            for (Gallery gallery : dataList) {
                SimpleGallery simpleGallery = new SimpleGallery();
                simpleGallery.name = gallery.name;
                simpleGallery.path = gallery.path;
                // An album whose image list is null counts as 0.
                simpleGallery.count = gallery.images == null ? 0 : gallery.images.size();
                // A new ImageFile is built from the source cover instead of keeping the Gallery's
                // own object.
                simpleGallery.cover = gallery.cover != null ? new ImageFile(gallery.cover) : null;
                mSimpleGalleryList.add(simpleGallery);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * manage item holder.
     */
    class ViewHolder {
        ImageView source;
        ImageView selected;
        TextView name;
        TextView count;

        ViewHolder(View view) {
            this.source = view.findViewById(R.id.source);
            this.name = view.findViewById(R.id.name);
            this.count = view.findViewById(R.id.count);
            this.selected = view.findViewById(R.id.checked);

            // Storing the holder in the tag lets getView retrieve it when convertView is recycled.
            view.setTag(this);
        }

        void set(SimpleGallery gallery, int position) {
            // Only position 0 maps to null, and getView handles that position itself, so this
            // guard just leaves the row untouched.
            if (gallery == null) {
                return;
            }

            this.name.setText(gallery.name);

            // Without a cover, the placeholder is loaded so a recycled row drops its old image.
            int placeHolder = R.drawable.ic_placeholder;
            if (gallery.cover != null) {
                final File file = new File(gallery.cover.path);

                RequestBuilder<Drawable> r = Glide.with(mContext)
                        .load(file)
                        .signature(new ObjectKey(String.valueOf(file.lastModified())));
                r.error(placeHolder).placeholder(placeHolder).into(this.source);
            } else {
                Glide.with(mContext).load(placeHolder).placeholder(placeHolder).into(this.source);
            }

            this.count.setText(String.valueOf(gallery.count));

            if (lastSelected == position) {
                this.selected.setVisibility(View.VISIBLE);
            } else {
                this.selected.setVisibility(View.INVISIBLE);
            }
        }
    }
}
