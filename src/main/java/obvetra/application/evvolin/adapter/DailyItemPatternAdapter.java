/*
 * Binds each button to an icon whose on or off state is read from PatternHelper at bind time. The
 * link button reflects whether pattern types are linked, and every other button reflects whether
 * it is enabled for mCurrentPatternType. Taps and long presses go to a single listener, and the
 * adapter changes no state itself, so callers update PatternHelper or the pattern type and then
 * notify the adapter to redraw.
 */
package obvetra.application.evvolin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.model.DailyItemButtons;
import obvetra.application.evvolin.model.PatternHelper;

/**
 * Toggle strip of the pattern screen. Each record type shows its on or off icon for the current
 * pattern type; the link button (201) shows whether the pattern types are linked.
 */
public class DailyItemPatternAdapter extends RecyclerView.Adapter<DailyItemPatternAdapter.ViewHolder> {

    /**
     * Receives taps and long presses on the buttons; the return value of onLongItemClick decides
     * whether the long press is consumed.
     */
    public interface OnItemClickLIstener {
        void onItemClick(View v, DailyItemButtons.DailyItemButton item);
        boolean onLongItemClick(View v, DailyItemButtons.DailyItemButton item);
    }

    private final LayoutInflater mInflater;
    private final ArrayList<DailyItemButtons.DailyItemButton> mList;
    private final int mItemLayoutRes;
    private final PatternHelper mPatternHelper;

    /**
     * Starts at 0. Changing it does not rebind, so the icons change only when holders are bound
     * again.
     */
    private int mCurrentPatternType = 0;
    private OnItemClickLIstener mListener;

    public DailyItemPatternAdapter(Context context, ArrayList<DailyItemButtons.DailyItemButton> list, int itemLayoutRes) {
        mInflater = LayoutInflater.from(context);
        mList = list;
        mItemLayoutRes = itemLayoutRes;
        mPatternHelper = PatternHelper.getInstance(context);
    }

    public void setOnItemClickLIstener(OnItemClickLIstener listener) {
        mListener = listener;
    }

    public int getCurrentPatternType() {
        return mCurrentPatternType;
    }

    public void setCurrentPatternType(int patternType) {
        mCurrentPatternType = patternType;
    }

    /**
     * Returns the adapter's own list, so any change to it must be followed by a notify call.
     */
    public ArrayList<DailyItemButtons.DailyItemButton> getList() {
        return mList;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(mItemLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final DailyItemButtons.DailyItemButton item = mList.get(position);

        boolean isOn;
        if (item.buttonId == DailyItemButtons.SPECIAL_BUTTON_ID_LINK) {
            isOn = mPatternHelper.isLinkOtherPatternType();
        } else {
            isOn = mPatternHelper.isEnabled(mCurrentPatternType, item.buttonId);
        }
        holder.mIcon.setImageResource(DailyItemButtons.getToggleModeOnOffResId(item.buttonId, isOn));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, taps do nothing.
                if (mListener != null) {
                    mListener.onItemClick(v, item);
                }
            }
        });

        // A long press solos a record type; the link button only toggles.
        if (item.buttonId == DailyItemButtons.SPECIAL_BUTTON_ID_LINK) {
            // A recycled holder may still carry a long-press listener from a record type, so the
            // listener is removed explicitly here.
            holder.itemView.setOnLongClickListener(null);
            holder.itemView.setLongClickable(false);
        } else {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returns false when no listener is set, which leaves the long press
                    // unconsumed.
                    return mListener != null && mListener.onLongItemClick(v, item);
                }
            });
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView mIcon;

        ViewHolder(View itemView) {
            super(itemView);
            mIcon = itemView.findViewById(R.id.ivDailyItemIcon);
        }
    }
}
