package obvetra.application.evvolin.ui.growth;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import obvetra.application.evvolin.R;

/**
 * Header of the comparison section of the growth report, with the legend of the two rows: the
 * group (first image) and the baby (second image, the baby's photo).
 */
public class StatSectionView extends LinearLayout {

    private ImageView mSecondImageView;

    public StatSectionView(Context context) {
        this(context, null);
    }

    public StatSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_stat_section, this, true);

        mSecondImageView = (ImageView) findViewById(R.id.ivSectionSecond);
    }

    public ImageView getSecondImageView() {
        return mSecondImageView;
    }
}
