package obvetra.application.evvolin.ui;

import androidx.viewpager.widget.ViewPager;

/**
 * Page listener that remembers the selected page. Subclasses override onPageSelected to resume
 * the new page and pause getCurrentPage(), then call super to record the new page.
 */
public class ViewPagerFragmentPageChangeListener implements ViewPager.OnPageChangeListener {

    private int mCurrentPage = 0;

    /**
     * Starts over at page 0 and reports page 0 as selected, so the first page gets resumed once the
     * adapter is attached.
     */
    public void init() {
        mCurrentPage = 0;
        onPageSelected(0);
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
