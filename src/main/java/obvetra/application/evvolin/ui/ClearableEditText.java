/*
 * An edit text that shows a clear icon in its right compound-drawable slot while it is focused and
 * non-empty, and empties its text when that icon area is tapped. It makes itself its own touch,
 * focus and text listener in init. The overridden listener setters only store outside listeners in
 * fields, so onTouch and onFocusChange run first and then forward to them. Whether the icon shows
 * is tracked only by whether the right drawable slot is null, and setClearIconVisible is the one
 * switch that the callbacks use to change it.
 */
package obvetra.application.evvolin.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;

public class ClearableEditText extends AppCompatEditText implements
		View.OnTouchListener, View.OnFocusChangeListener, TextWatcher{

	private Drawable drawableX;
	private View.OnTouchListener onTouchListener;
	private View.OnFocusChangeListener onFocusChangeListener;

	public ClearableEditText(Context context) {
		super(context);
		init();
	}

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * Calls super's listener setters so the view itself becomes the listener; calling the
	 * overridden setters here would only store this in the forwarding fields.
	 */
	private void init() {
		// Set the drawable
		drawableX = getCompoundDrawables()[2];
		// When the layout gives no right drawable, a built-in close icon tinted primaryBlue is
		// used.
		if (drawableX == null) {
			drawableX = getResources().getDrawable(R.drawable.ic_close_white_24dp);
			drawableX.setColorFilter(getResources().getColor(R.color.primaryBlue),
					PorterDuff.Mode.SRC_ATOP);
		}
		// Bounds must be set before setCompoundDrawables will draw the icon; a 24px icon gets
		// bounds of (int) 21.12 = 21px.
		float scale = 0.88f;
		drawableX.setBounds(0, 0,
				(int) (drawableX.getIntrinsicWidth() * scale),
				(int) (drawableX.getIntrinsicHeight() * scale));
		// Remove clear button
		setClearIconVisible(false);
		// Set the new touch listener
		super.setOnTouchListener(this);
		// Set the new focus listener
		super.setOnFocusChangeListener(this);
		addTextChangedListener(this);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The icon is only updated while focused, so text set in code on an unfocused field does
		// not show it.
		if (isFocused()) {
			setClearIconVisible(isNotEmpty(s.toString()));
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { }

	/**
	 * Check if empty string,
	 * return false if String is null or String().emtpy
	 *
	 * @param text sequence of char for check
	 * @return boolean
	 */
	private boolean isNotEmpty(CharSequence text) {
		if (text == null || text.length() == 0) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// Gaining focus shows the icon only for non-empty text, and losing focus always hides it,
		// before the outside listener is told.
		if (hasFocus) {
			setClearIconVisible(isNotEmpty(getText()));
		} else {
			setClearIconVisible(false);
		}
		if (onFocusChangeListener != null) {
			onFocusChangeListener.onFocusChange(view, hasFocus);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (getCompoundDrawables()[2] != null) {
			// The hit zone uses the unscaled intrinsic width, so it is slightly wider than the
			// drawn icon; with width 300, right padding 16 and a 24px icon, any x above 260
			// counts.
			boolean tappedX = event.getX() > (getWidth() - getPaddingRight() - drawableX.getIntrinsicWidth());
			if (tappedX) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					setText("");
				}
				// Every event in the icon zone is consumed, down and move included, so the outside
				// listener never sees them; the text is cleared only on ACTION_UP, and
				// afterTextChanged then hides the icon.
				return true;
			}
		}
		if (onTouchListener != null) {
			return onTouchListener.onTouch(v, event);
		} else {
			return false;
		}
	}

	protected void setClearIconVisible(boolean visible) {
		// Index 2 of getCompoundDrawables is the right slot; returning early when the state is
		// unchanged avoids resetting the drawables.
		boolean wasVisible = (getCompoundDrawables()[2] != null);	// 2 : Right, 0:Left, 3:Bottom
		if (visible != wasVisible) {
			Drawable x = visible ? drawableX : null;
			setCompoundDrawablePadding((int) Util.dpToPx(getContext(), 16));
			setCompoundDrawables(getCompoundDrawables()[0],
					getCompoundDrawables()[1], x, getCompoundDrawables()[3]);
		}
	}

	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
		// Kept in a field, not passed to super, so onFocusChange still runs first and forwards
		// here.
		this.onFocusChangeListener = onFocusChangeListener;
	}

	@Override
	public void setOnTouchListener(OnTouchListener onTouchListener) {
		// Kept in a field so onTouch can consume icon taps before forwarding other events here.
		this.onTouchListener = onTouchListener;
	}
}
