package rs.lib.gl;

import android.service.wallpaper.WallpaperService;

/**
 * A wallpaper service whose surfaces render on threads of their own.
 */
public abstract class GLWallpaperService extends WallpaperService {
	/**
	 * Implemented by the app's wallpaper.
	 */
	public interface WallpaperSurface {
		/**
		 * Queues the runnable onto this surface's rendering thread.
		 */
		void queue(Runnable run);
	}
}
