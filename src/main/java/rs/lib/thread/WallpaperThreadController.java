/*
 * Forwards posted work to a WallpaperSurface's queue; timed callbacks and readiness come from
 * BaseThreadController. After dispose clears the surface, posts are dropped silently.
 */
package rs.lib.thread;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.Debug;
import rs.lib.gl.GLWallpaperService.WallpaperSurface;

public class WallpaperThreadController extends BaseThreadController {
	private WallpaperSurface surface;

	public WallpaperThreadController(WallpaperSurface surface) {
		this.surface = surface;
	}

	@Override
	public void dispose() {
		Debug.print("GLWallpaperEngineThreadController.dispose()");
		this.surface = null;
		super.dispose();
	}

	@Override
	public void post(Function0<Unit> func) {
		WallpaperSurface surface = this.surface;
		if(surface == null) {
			return;
		}

		// Wrapped because the surface queue takes a Runnable rather than a Kotlin function.
		Runnable run = new Runnable() {
			@Override
			public void run() {
				func.invoke();
			}
		};
		surface.queue(run);
	}
}
