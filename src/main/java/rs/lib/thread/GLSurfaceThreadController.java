/*
 * Runs posted work on a GLSurfaceView's render thread through queueEvent. Once dispose drops the
 * view, posts are discarded with a warning that carries the caller's stack trace.
 */
package rs.lib.thread;

import android.opengl.GLSurfaceView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.Debug;
import rs.lib.util.ExceptionUtils;

public class GLSurfaceThreadController extends BaseThreadController {
	private GLSurfaceView view;

	public GLSurfaceThreadController(GLSurfaceView view) {
		Debug.print("GLSurfaceViewThreadController()");
		this.view = view;
	}

	@Override
	public void dispose() {
		Debug.print("GLSurfaceViewThreadController.dispose()");
		this.view = null;
		super.dispose();
	}

	@Override
	public void post(Function0<Unit> run) {
		// Read once into a local, so the null check and queueEvent use the same reference.
		GLSurfaceView view = this.view;
		if(view == null) {
			Debug.warnWithTrace("GLSurfaceViewThreadController.queueEvent(), myView is null", ExceptionUtils.stackTraceOf(new RuntimeException()));
			return;
		}
		view.queueEvent(() -> {
			run.invoke();
		});
	}
}
