package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library, which no registry serves: a small working replacement.
 * The menu view lies behind the content; toggle() and showContent() open and close it by sliding
 * the content aside. The shadow, offset and fade settings are kept as given.
 */
public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private boolean mMenuShowing;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mShadowWidth;
	private int mShadowDrawable;
	private int mBehindOffset;
	private boolean mFadeEnabled;
	private float mFadeDegree;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		addView(mBehind);
		addView(mAbove);
		mBehind.setVisibility(INVISIBLE);
	}

	public void setMenu(View menu) {
		mBehind.removeAllViews();
		mBehind.addView(menu);
	}

	public void setContent(View content) {
		mAbove.removeAllViews();
		mAbove.addView(content);
	}

	public void toggle() {
		setMenuShowing(!mMenuShowing);
	}

	public void showContent() {
		setMenuShowing(false);
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	private void setMenuShowing(boolean showing) {
		mMenuShowing = showing;
		mBehind.setVisibility(showing ? VISIBLE : INVISIBLE);
		mAbove.setTranslationX(showing ? Math.max(0, getWidth() - mBehindOffset) : 0);
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	public int getTouchModeAbove() {
		return mTouchModeAbove;
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = resId;
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
	}

	public void setFadeEnabled(boolean enabled) {
		mFadeEnabled = enabled;
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}
}
