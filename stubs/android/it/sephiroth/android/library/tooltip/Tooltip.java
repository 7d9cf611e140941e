// Stand-in for the it.sephiroth tooltip API, written for this project from the app's calls; not the library.
package it.sephiroth.android.library.tooltip;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A plain tooltip: Tooltip.make(activity, new Builder(id)....build()).show() puts a text bubble
 * below the anchor view on a transparent layer over the activity's content. The layer takes every
 * touch (TOUCH_ANYWHERE_CONSUME); once activateDelay has passed a touch closes the tooltip and the
 * callback gets onTooltipClose(view, fromUser = true, containsTouch) and onTooltipHidden(view).
 * Arrow, overlay and floating animation are kept as settings but not drawn.
 */
public final class Tooltip {

    private Tooltip() {
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipView(context, builder);
    }

    public enum Gravity {
        BOTTOM
    }

    public enum ClosePolicy {
        TOUCH_ANYWHERE_CONSUME
    }

    public static final class AnimationBuilder {

        public static final AnimationBuilder DEFAULT = new AnimationBuilder();

        private AnimationBuilder() {
        }
    }

    public interface Callback {

        void onTooltipClose(TooltipView view, boolean fromUser, boolean containsTouch);

        void onTooltipFailed(TooltipView view);

        void onTooltipShown(TooltipView view);

        void onTooltipHidden(TooltipView view);
    }

    public static final class Builder {

        private final int mId;
        private int mStyleId;
        private int mMaxWidth;
        private View mAnchor;
        private Gravity mGravity;
        private ClosePolicy mClosePolicy;
        private long mShowDuration;
        private long mShowDelay;
        private long mFadeDuration;
        private long mActivateDelay;
        private CharSequence mText;
        private boolean mArrow;
        private boolean mOverlay;
        private AnimationBuilder mFloatingAnimation;
        private Callback mCallback;

        public Builder(int id) {
            mId = id;
        }

        public Builder withStyleId(int styleId) {
            mStyleId = styleId;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            mMaxWidth = maxWidth;
            return this;
        }

        public Builder anchor(View view, Gravity gravity) {
            mAnchor = view;
            mGravity = gravity;
            return this;
        }

        /**
         * duration 0 keeps the tooltip until it is closed by a touch.
         */
        public Builder closePolicy(ClosePolicy policy, long duration) {
            mClosePolicy = policy;
            mShowDuration = duration;
            return this;
        }

        public Builder showDelay(long millis) {
            mShowDelay = millis;
            return this;
        }

        public Builder fadeDuration(long millis) {
            mFadeDuration = millis;
            return this;
        }

        /**
         * Touches within this time after showing do not close the tooltip.
         */
        public Builder activateDelay(long millis) {
            mActivateDelay = millis;
            return this;
        }

        public Builder text(CharSequence text) {
            mText = text;
            return this;
        }

        public Builder withArrow(boolean arrow) {
            mArrow = arrow;
            return this;
        }

        public Builder withOverlay(boolean overlay) {
            mOverlay = overlay;
            return this;
        }

        public Builder floatingAnimation(AnimationBuilder animation) {
            mFloatingAnimation = animation;
            return this;
        }

        public Builder withCallback(Callback callback) {
            mCallback = callback;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    public static final class TooltipView {

        private final Context mContext;
        private final Builder mBuilder;
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private FrameLayout mLayer;
        private TextView mBubble;
        private long mShownAt;

        private TooltipView(Context context, Builder builder) {
            mContext = context;
            mBuilder = builder;
        }

        public void show() {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    attach();
                }
            }, mBuilder.mShowDelay);
        }

        private void attach() {
            View anchor = mBuilder.mAnchor;
            if (anchor == null || anchor.getWindowToken() == null || ((Activity) mContext).isFinishing()) {
                if (mBuilder.mCallback != null) {
                    mBuilder.mCallback.onTooltipFailed(this);
                }
                return;
            }
            final ViewGroup content = ((Activity) mContext).findViewById(android.R.id.content);
            float density = mContext.getResources().getDisplayMetrics().density;

            mLayer = new FrameLayout(mContext);
            mBubble = new TextView(mContext);
            if (mBuilder.mMaxWidth > 0) {
                mBubble.setMaxWidth(mBuilder.mMaxWidth);
            }
            mBubble.setText(mBuilder.mText);
            int padding = (int) (10 * density);
            mBubble.setPadding(padding, padding, padding, padding);
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xE6333333);
            background.setCornerRadius(6 * density);
            mBubble.setBackground(background);
            mBubble.setTextColor(0xFFFFFFFF);
            // The style acts as the bubble's text appearance (text colour, size).
            if (mBuilder.mStyleId != 0) {
                mBubble.setTextAppearance(mContext, mBuilder.mStyleId);
            }
            mLayer.addView(mBubble, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            mLayer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN
                            && SystemClock.uptimeMillis() - mShownAt >= mBuilder.mActivateDelay) {
                        boolean containsTouch = event.getX() >= mBubble.getX()
                                && event.getX() <= mBubble.getX() + mBubble.getWidth()
                                && event.getY() >= mBubble.getY()
                                && event.getY() <= mBubble.getY() + mBubble.getHeight();
                        hide(true, containsTouch);
                    }
                    return true;
                }
            });

            content.addView(mLayer, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Placed below the anchor, centred on it, once the bubble has been measured.
            mBubble.setAlpha(0f);
            mBubble.post(new Runnable() {
                @Override
                public void run() {
                    int[] anchorPos = new int[2];
                    int[] layerPos = new int[2];
                    mBuilder.mAnchor.getLocationInWindow(anchorPos);
                    mLayer.getLocationInWindow(layerPos);
                    float x = anchorPos[0] - layerPos[0] + (mBuilder.mAnchor.getWidth() - mBubble.getWidth()) / 2f;
                    x = Math.max(0, Math.min(x, mLayer.getWidth() - mBubble.getWidth()));
                    float y = anchorPos[1] - layerPos[1] + mBuilder.mAnchor.getHeight();
                    mBubble.setX(x);
                    mBubble.setY(y);
                    mBubble.animate().alpha(1f).setDuration(mBuilder.mFadeDuration);
                }
            });

            mShownAt = SystemClock.uptimeMillis();
            if (mBuilder.mCallback != null) {
                mBuilder.mCallback.onTooltipShown(this);
            }
            if (mBuilder.mShowDuration > 0) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hide(false, false);
                    }
                }, mBuilder.mShowDuration);
            }
        }

        private void hide(boolean fromUser, boolean containsTouch) {
            if (mLayer == null) {
                return;
            }
            final FrameLayout layer = mLayer;
            mLayer = null;
            mHandler.removeCallbacksAndMessages(null);
            layer.setOnTouchListener(null);
            if (mBuilder.mCallback != null) {
                mBuilder.mCallback.onTooltipClose(this, fromUser, containsTouch);
            }
            mBubble.animate().alpha(0f).setDuration(mBuilder.mFadeDuration).withEndAction(new Runnable() {
                @Override
                public void run() {
                    ((ViewGroup) layer.getParent()).removeView(layer);
                    if (mBuilder.mCallback != null) {
                        mBuilder.mCallback.onTooltipHidden(TooltipView.this);
                    }
                }
            });
        }
    }
}
