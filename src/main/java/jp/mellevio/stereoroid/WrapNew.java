/*
 * Static helpers that read a MotionEvent's pointer count and the first two pointers' coordinates.
 * The second-pointer getters return 0 if reading pointer index 1 throws.
 */
package jp.mellevio.stereoroid;

import android.view.MotionEvent;

class WrapNew {

	static int getPointerCount(MotionEvent event) {
		return event.getPointerCount();
	}

	static float getX0(MotionEvent event) {
		return event.getX(0);
	}

	static float getX1(MotionEvent event) {
		float x = 0;
		try {
			x = event.getX(1);
		} catch (Exception e) {
		}
		return x;
	}

	static float getY0(MotionEvent event) {
		return event.getY(0);
	}

	static float getY1(MotionEvent event) {
		float y = 0;
		try {
			y = event.getY(1);
		} catch (Exception e) {
		}
		return y;
	}
}
