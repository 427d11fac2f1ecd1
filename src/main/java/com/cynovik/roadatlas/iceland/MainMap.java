/*
 * A MapView that passes every touch event to one optional listener before the map handles it. The
 * listener only observes, because the event is always dispatched to the map as well.
 */
package com.cynovik.roadatlas.iceland;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.MapView;

public class MainMap extends MapView {
	private MapTouchListener mListener;
	public MainMap(Context context) {
		super(context);
	}

	public MainMap(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MainMap(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mListener != null)
			mListener.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	public interface MapTouchListener {
		void onTouchEvent(MotionEvent ev);
	}
	public void setMapTouchListener(MapTouchListener listener) {
		// Passing null removes the listener.
		mListener = listener;
	}
}
