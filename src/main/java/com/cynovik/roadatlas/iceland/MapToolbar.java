/*
 * Replaces the Google map's built-in toolbar, my-location button and zoom controls with a custom
 * overlay view. The overlay has a right-aligned settings button and, beneath it, a hidden
 * Map/Hybrid selector. The owner adds getView() to its layout. The settings button shows the
 * selector, and picking a type changes the map type, moves the highlight and hides the selector
 * again. MapTypeSelectorView highlights the selected or pressed button by blending a colored
 * rectangle into its offscreen layer.
 */
package com.cynovik.roadatlas.iceland;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.cynovik.library.util.ScaleFactory;

public class MapToolbar implements View.OnClickListener {
	private View mLayout;
	private View mMapTypeSelector;
	private TextView mTypeHybrid;
	private TextView mTypeNormal;
	private ImageView mSwitchTypeBtn;
	private GoogleMap mGoogleMap;
	public MapToolbar(Activity activity, GoogleMap googleMap) {
		mGoogleMap = googleMap;
		UiSettings settings = googleMap.getUiSettings();
		// The built-in controls are turned off because this class supplies its own.
		settings.setMapToolbarEnabled(false);
		settings.setMyLocationButtonEnabled(false);
		settings.setZoomControlsEnabled(false);
		initView(activity);
	}

	private MapTypeSelectorView initSelectorView(Context context) {
		MapTypeSelectorView selector = new MapTypeSelectorView(context);
		float density = ScaleFactory.getDensity(context);
		// Seventy density-independent pixels converted to pixels. For example, at density 2.0 each
		// button is 140 px wide.
		int typeBtnWidth = (int) (70 * density);
		ColorStateList color = context.getResources().getColorStateList(R.color.map_type_text_color);
		mTypeNormal = new TextView(context);
		mTypeNormal.setGravity(Gravity.CENTER);
		mTypeNormal.setText(R.string.map);
		mTypeNormal.setTextColor(color);
		mTypeNormal.setOnClickListener(this);
		selector.addView(mTypeNormal, new LinearLayout.LayoutParams(typeBtnWidth, ViewGroup.LayoutParams.MATCH_PARENT));
		mTypeHybrid = new TextView(context);
		mTypeHybrid.setGravity(Gravity.CENTER);
		mTypeHybrid.setText(R.string.hybrid);
		mTypeHybrid.setTextColor(color);
		mTypeHybrid.setOnClickListener(this);
		// Only the highlight starts on Hybrid; the map's type is not set here.
		mTypeHybrid.setSelected(true);
		selector.addView(mTypeHybrid, new LinearLayout.LayoutParams(typeBtnWidth, ViewGroup.LayoutParams.MATCH_PARENT));
		return selector;
	}

	private void initView(Context context) {
		float density = ScaleFactory.getDensity(context);
		int padding = (int) (5 * density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout bar = new LinearLayout(context);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setBackgroundColor(0xCCffffff);
		bar.setPadding(padding, 0, padding, 0);
		ImageView switchType = new ImageView(context);
		switchType.setImageResource(R.drawable.button_map_settings);
		int iBtnWidth = (int) (32 * density);
		bar.addView(switchType, new LinearLayout.LayoutParams(iBtnWidth, iBtnWidth));
		LinearLayout.LayoutParams barLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Right gravity pins the settings bar to the right edge of the vertical layout.
		barLayout.gravity = Gravity.RIGHT;
		layout.addView(bar, barLayout);
		mMapTypeSelector = initSelectorView(context);
		// The selector stays hidden until the settings button is clicked.
		mMapTypeSelector.setVisibility(View.GONE);
		mMapTypeSelector.setPadding(0, padding, 0, 0);
		layout.addView(mMapTypeSelector, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, (int) (40 * density)));
		mSwitchTypeBtn = switchType;
		mSwitchTypeBtn.setOnClickListener(this);
		mLayout = layout;
	}

	public View getView() {
		return mLayout;
	}

	@Override
	public void onClick(View v) {
		// The settings button only shows the selector; clicking it again does not hide it.
		if (v == mSwitchTypeBtn) {
			mMapTypeSelector.setVisibility(View.VISIBLE);
		} else if (v == mTypeNormal) {
			mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			mTypeNormal.setSelected(true);
			mTypeHybrid.setSelected(false);
			mMapTypeSelector.setVisibility(View.GONE);
		} else if (v == mTypeHybrid) {
			mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			mTypeNormal.setSelected(false);
			mTypeHybrid.setSelected(true);
			mMapTypeSelector.setVisibility(View.GONE);
		}
	}

	/**
	 * Lets the owner close the selector without changing the map type.
	 */
	public void hideSelector() {
		mMapTypeSelector.setVisibility(View.GONE);
	}


	public static class MapTypeSelectorView extends LinearLayout {
		private Paint mPaint;
		public MapTypeSelectorView(Context context) {
			super(context);
			init();
		}

		private void init() {
			setOrientation(LinearLayout.HORIZONTAL);
			// Turning off clip-to-padding lets the drawing extend into the padding set in
			// initView.
			setClipToPadding(false);
			setBackgroundResource(R.drawable.bg_bubble);
			setDividerDrawable(getResources().getDrawable(R.drawable.map_type_divider));
			setShowDividers(SHOW_DIVIDER_MIDDLE);
			mPaint = new Paint();
			mPaint.setColor(0xFF1E9B82);
			// MULTIPLY darkens the pixels already drawn in the layer by this color instead of
			// covering them.
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		}

		@Override
		public void draw(Canvas canvas) {
			// An offscreen layer keeps the multiply blend limited to this view's own bubble
			// background. Without it, the rectangle would blend with whatever lies beneath the
			// view.
			int count = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
			super.draw(canvas);
			canvas.restoreToCount(count);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			// Every touch triggers a redraw so the pressed highlight follows the finger. Returning
			// false still delivers the touch to the buttons.
			invalidate();
			return false;
		}

		@Override
		protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
			// The rectangle is drawn before the child, so the text sits on top of it. It spans the
			// child's horizontal extent and the selector's full height.
			if (child.isSelected() || child.isPressed()) {
				canvas.drawRect(child.getLeft(), 0, child.getRight(), getHeight(), mPaint);
			}
			return super.drawChild(canvas, child, drawingTime);
		}
	}
}
