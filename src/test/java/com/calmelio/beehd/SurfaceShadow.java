/*
 * Replaces SurfaceView.getHolder so that each view returns its own FakeSurfaceHolder. That
 * holder's getSurface returns a Surface made once through Shadow.newInstanceOf. Because the holder
 * belongs to the shadow instance, the local and remote views each report a distinct, non-null
 * surface.
 */
package com.calmelio.beehd;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Robolectric's SurfaceView holder has no surface (getSurface() is null), and the call screen waits
 * for both surfaces before it reports ready. With this shadow (named in robolectric.properties)
 * each holder has one, as a phone's window system gives; a test still calls surfaceCreated itself.
 */
@Implements(SurfaceView.class)
public class SurfaceShadow extends ShadowSurfaceView {
	private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		private final Surface surface = Shadow.newInstanceOf(Surface.class);

		@Override
		public Surface getSurface() {
			return surface;
		}
	};

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}
}
