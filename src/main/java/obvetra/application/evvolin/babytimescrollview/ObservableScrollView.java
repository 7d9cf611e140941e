/*
 * Relays each scroll change of a ScrollView to every listener added through addCallbacks, calling
 * them in the order they were added. Only the vertical positions are passed on.
 */
package obvetra.application.evvolin.babytimescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * A ScrollView that forwards every scroll change to the registered callbacks.
 */
public class ObservableScrollView extends ScrollView {

    private ArrayList<ObservableScrollViewCallbacks> mCallbacks = new ArrayList<ObservableScrollViewCallbacks>();

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addCallbacks(ObservableScrollViewCallbacks callbacks) {
        // Duplicates are not filtered, so a listener added twice is called twice per change, and
        // the class offers no way to remove one.
        mCallbacks.add(callbacks);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (ObservableScrollViewCallbacks callbacks : mCallbacks) {
            // Only the new top t and the previous top oldt are passed; the horizontal values l and
            // oldl are dropped.
            callbacks.onScrollChanged(t, oldt);
        }
    }
}
