/*
 * EditText whose left and right compound drawables are drawn as 30dp squares. When a
 * RightClickListener is set, a tap on the right drawable calls it, toggles the input type between
 * visible and hidden password, and swaps the drawable between rightClickDrawableId and
 * rightDrawableId. Without a listener the right drawable is only decoration. The focus and
 * text-change callbacks are registered but store at most the focus state.
 */
package com.example.dengxiaoqing.hydrologyweather.CustomView;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixtanix.bixin.interfaces.UiUtils;
import androidx.core.content.ContextCompat;

public class ClearEditText extends AppCompatEditText implements View.OnFocusChangeListener, TextWatcher {
	private Drawable rightDrawable, leftDrawable; 
	private boolean hasFocus;  
	/**
	 * In these ids, -1 means no resource, so the current drawable is kept.
	 */
	private int rightDrawableId = -1;
	private int leftDrawableId = -1;
	private int rightClickDrawableId = -1;
    private Context context;

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
        setupListeners(attrs);
	}

	private void setupListeners(AttributeSet attrs) {
		setOnFocusChangeListener(this);
		addTextChangedListener(this);
	}
	/**
	 * 设置右侧文本删除按钮点击事件
	 */
	private boolean passwordVisible = false;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (getCompoundDrawables()[2] != null) {
				// The hit zone runs from the start of the drawable's padding to the right edge:
				// with width 300, totalPaddingRight 60 and paddingRight 10, x must lie between 250
				// and 300.
				boolean isX = event.getX() > (getWidth() - getTotalPaddingRight() + getPaddingRight()) && event.getX() < getWidth();
				boolean isClearButton = isX;
				if (isClearButton ) {
					// With no listener the tap falls through to the normal EditText handling and
					// nothing toggles.
					if(rightImgClickListener != null){
						rightImgClickListener.onRightClick();
						if (!passwordVisible) {
							passwordVisible = true;

							this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
							setRightDrawable(rightClickDrawableId);
						} else {
							this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
							passwordVisible = false;
							setRightDrawable(rightDrawableId);
						}
						// Consuming the event keeps the tap from also moving the cursor.
						return true;
					}
				}
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		this.hasFocus = hasFocus;
		if (hasFocus) {
			getText().length();
		}
	}

	private RightClickListener rightImgClickListener;

	/**
	 * A resource is loaded only when the id is not -1 and the leftDrawable field is still null.
	 * Later calls, or -1, keep whatever left drawable is currently set, re-sized to 30dp.
	 */
	public void setLeftDrawableVisible(final int leftDrawableId) {
		this.leftDrawableId = leftDrawableId;
		Drawable lastDrawable = null;
		if (leftDrawableId != -1)
			lastDrawable = leftDrawable;
		leftDrawable = getCompoundDrawables()[0];
		if (lastDrawable == null && this.leftDrawableId != -1) {
			leftDrawable = ContextCompat.getDrawable(getContext(), this.leftDrawableId);
		}
		if(leftDrawable != null)
		    leftDrawable.setBounds(0, 0, UiUtils.dp2px(context, 30.0F), UiUtils.dp2px(context, 30.0F));
        setCompoundDrawables(leftDrawable, getCompoundDrawables()[1],
                             getCompoundDrawables()[2], getCompoundDrawables()[3]);
	}

	public void setRightDrawableVisible(final int rightDrawableId) {
		this.rightDrawableId = rightDrawableId;
		setRightDrawable(rightDrawableId);
	}

	/**
	 * With -1 the current right drawable is kept and re-sized. Otherwise the resource is loaded.
	 * Unlike setRightDrawableVisible, it does not change the stored rightDrawableId.
	 */
	public void setRightDrawable(final int rightDrawableId) {
		int rd = rightDrawableId;
		if(rightDrawableId == -1)
			rd = -1;
		rightDrawable = getCompoundDrawables()[2];
		if (rd != -1) {
			rightDrawable = ContextCompat.getDrawable(getContext(), rd);
		}
		if(rightDrawable != null)
		    rightDrawable.setBounds(0, 0, UiUtils.dp2px(context, 30.0F), UiUtils.dp2px(context, 30.0F));
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1],
                             rightDrawable, getCompoundDrawables()[3]);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
								  int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	/**
	 * The drawable shown while the password is visible; it is used on the next toggle.
	 */
	public void setRightClickDrawableId(int rightClickDrawableId) {
		this.rightClickDrawableId = rightClickDrawableId;
	}

	public void setRightImgClick(RightClickListener rightImgClick) {
		this.rightImgClickListener = rightImgClick;
	}

	public interface RightClickListener {
		public void onRightClick();

	}

}
