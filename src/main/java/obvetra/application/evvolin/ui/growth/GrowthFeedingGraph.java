/*
 * Comparison gauge of the growth report that shows the feeding type, the rate text and a baby
 * photo. The constructor inflates the layout and looks up its views, and init fills them. The rate
 * is clamped to 0–200 and rounded to the nearest step before it sets the progress bar. The photo
 * is cropped to a circle by Glide.
 */
package obvetra.application.evvolin.ui.growth;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.data.SummaryHelper;

/**
 * Gauge of the baby's total feeding against the group: the middle of the gauge is the group
 * (100 %), the full gauge 200 %. The position moves in steps of the given size.
 */
public class GrowthFeedingGraph extends LinearLayout {

    /**
     * Used as the progress bar's max, so a rate of 100 lands in the middle of the gauge.
     */
    private static final int MAX_PERCENT = 200;

    private TextView mTvFeedingType;
    private TextView mTvFeedingRate;
    private ProgressBar mPbFeedingRate;
    private ImageView mIvBaby;

    public GrowthFeedingGraph(Context context) {
        this(context, null);
    }

    public GrowthFeedingGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_growth_feeding_graph, this, true);

        mTvFeedingType = (TextView) findViewById(R.id.tvFeedingType);
        mTvFeedingRate = (TextView) findViewById(R.id.tvFeedingRate);
        mPbFeedingRate = (ProgressBar) findViewById(R.id.pbFeedingRate);
        mIvBaby = (ImageView) findViewById(R.id.ivBaby);
    }

    public void init(Activity activity, int feedingRatePercent, int step,
                     SummaryHelper.FeedingType feedingType, String babyName, File babyImage) {
        // Any type other than the two checked here, null included, is shown as mixed feeding.
        if (feedingType == SummaryHelper.FeedingType.ALL_BREASTFEEDING) {
            mTvFeedingType.setText(R.string.growth_feeding_type_breastfeeding);
        } else if (feedingType == SummaryHelper.FeedingType.ALL_DRIDMILK) {
            mTvFeedingType.setText(R.string.growth_feeding_type_formula);
        } else {
            mTvFeedingType.setText(R.string.growth_feeding_type_mixed);
        }

        // The text shows the rate as given, while the gauge below is clamped; for example, 250 is
        // written as 250 but the gauge is drawn full.
        mTvFeedingRate.setText(activity.getString(R.string.growth_feeding_graph_rate, babyName, feedingRatePercent));

        // The gauge moves to the nearest step; for example with step 10, 87 % is drawn at 90 %.
        int position = Math.max(0, Math.min(MAX_PERCENT, feedingRatePercent));
        // A step of zero or less keeps the clamped value as is. Math.round rounds halves up, so 85
        // with step 10 gives 8.5, then 9, then 90.
        if (step > 0) {
            position = Math.round(position / (float) step) * step;
        }
        mPbFeedingRate.setMax(MAX_PERCENT);
        mPbFeedingRate.setProgress(position);

        // Glide ties the load to the activity, and the default profile icon is shown when the file
        // cannot be loaded.
        Glide.with(activity)
                .load(babyImage)
                .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                .error(R.drawable.icn_profile_default)
                .into(mIvBaby);
    }
}
