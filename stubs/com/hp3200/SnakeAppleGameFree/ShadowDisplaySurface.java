package com.hp3200.SnakeAppleGameFree;

import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the display surface, for tests only: Robolectric's SurfaceView holder gives no
 * canvas, so this one hands out a new canvas for each frame and keeps the last one posted, whose
 * shadow records what was drawn where. The canvas has no bitmap: Robolectric's legacy bitmaps fail
 * on art drawn partly off their edge, as the level clear blast is.
 */
@Implements(SurfaceView.class)
public class ShadowDisplaySurface extends ShadowSurfaceView {

	public static class Holder extends FakeSurfaceHolder {
		public volatile Canvas frame;
		public volatile int posted;

		@Override
		public Canvas lockCanvas() {
			return new Canvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			frame = canvas;
			posted++;
		}
	}

	private final Holder holder = new Holder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}
}
