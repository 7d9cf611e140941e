/*
 * Shows the growth report's weight range and status. The constructor inflates the layout and keeps
 * its five views, and init fills them in a single call. init writes both weights into formatted
 * strings and maps the status to a colour and a text. That colour is applied to both the bar
 * background and the status text. The baby's photo is loaded last, circle-cropped by Glide, with a
 * default profile icon when loading fails.
 */
package obvetra.application.evvolin.ui.growth;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.backend.api.Group;

/**
 * Bar of the growth report from the birth weight to the latest weight, with the baby's photo at
 * its end. The bar and the status text take the colour of the report status.
 */
public class GrowthStatusBar extends LinearLayout {

    private TextView mTvBirthWeight;
    private TextView mTvLatestWeight;
    private TextView mTvStatus;
    private View mStatusBar;
    private ImageView mIvBaby;

    public GrowthStatusBar(Context context) {
        this(context, null);
    }

    public GrowthStatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_growth_status_bar, this, true);

        mTvBirthWeight = (TextView) findViewById(R.id.tvBirthWeight);
        mTvLatestWeight = (TextView) findViewById(R.id.tvLatestWeight);
        mTvStatus = (TextView) findViewById(R.id.tvStatus);
        mStatusBar = findViewById(R.id.vStatusBar);
        mIvBaby = (ImageView) findViewById(R.id.ivBaby);
    }

    /**
     * status is one of Group.STATUS_GOOD, STATUS_ATTENTION, STATUS_CAUTION; anything else shows
     * as unknown.
     */
    public void init(Activity activity, int status, String birthWeightText, String latestWeightText, File babyImage) {
        // The weights arrive already formatted as text and are only placed into the string
        // resources.
        mTvBirthWeight.setText(activity.getString(R.string.growth_status_birth_weight, birthWeightText));
        mTvLatestWeight.setText(activity.getString(R.string.growth_status_latest_weight, latestWeightText));

        int colorResId;
        int statusResId;
        // Each known status chooses a colour and a text together, so the bar and the label always
        // agree.
        if (status == Group.STATUS_GOOD) {
            colorResId = R.color.hungry_status_2_text;
            statusResId = R.string.growth_report_content_desc_status_good;
        } else if (status == Group.STATUS_ATTENTION) {
            colorResId = R.color.hungry_status_3_text;
            statusResId = R.string.growth_report_content_desc_status_attention;
        } else if (status == Group.STATUS_CAUTION) {
            colorResId = R.color.hungry_status_4_text;
            statusResId = R.string.growth_report_content_desc_status_caution;
        } else {
            colorResId = R.color.textLightGrey;
            statusResId = R.string.growth_report_content_desc_status_unknown;
        }
        // The colour is resolved once and used twice, so the bar and the text cannot show
        // different shades.
        int color = getResources().getColor(colorResId);
        mStatusBar.setBackgroundColor(color);
        mTvStatus.setTextColor(color);
        mTvStatus.setText(statusResId);

        // Loading with the activity ties the request to its lifecycle; a missing or unreadable
        // file shows the default profile icon.
        Glide.with(activity)
                .load(babyImage)
                .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                .error(R.drawable.icn_profile_default)
                .into(mIvBaby);
    }
}
