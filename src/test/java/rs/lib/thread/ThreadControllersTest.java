/*
 * Tests the three ThreadController kinds on real threads: a posted callback must run on the
 * controller's thread in queue order, and after dispose a post must be dropped. The static helpers
 * record and offThread are shared with the other controller tests.
 */
package rs.lib.thread;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import rs.lib.gl.GLWallpaperService.WallpaperSurface;
import rs.lib.l.b.ThreadController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class ThreadControllersTest {
	private final List<String> ran = new ArrayList<>();

	static Function0<Unit> record(List<String> ran, String name) {
		return () -> {
			ran.add(name);
			return Unit.INSTANCE;
		};
	}

	private Function0<Unit> record(String name) {
		return record(this.ran, name);
	}

	/**
	 * Runs the code on a fresh thread that has no controller or looper, waits for it, and returns
	 * what it threw, or null. join makes the array write visible here.
	 */
	static Throwable offThread(Runnable run) throws InterruptedException {
		Throwable[] thrown = new Throwable[1];
		Thread thread = new Thread(() -> {
			try {
				run.run();
			} catch(Throwable e) {
				thrown[0] = e;
			}
		});
		thread.start();
		thread.join();
		return thrown[0];
	}

	/** Posts through the controller and returns the thread that the callback ran on. */
	private static Thread postedThread(ThreadController controller) throws InterruptedException {
		ArrayBlockingQueue<Thread> ran = new ArrayBlockingQueue<>(1);
		controller.post(() -> {
			ran.add(Thread.currentThread());
			return Unit.INSTANCE;
		});
		// Gives null if the callback has not run within 10 seconds, so assertSame fails rather
		// than hangs.
		return ran.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void mainControllerRunsOnTheMainLooper() throws Exception {
		MainThreadController controller = new MainThreadController(new Handler(Looper.getMainLooper()));
		controller.post(record("post"));
		controller.runLater(record("later"), 100);
		controller.runOrPost(record("inline"));
		// From another thread runOrPost must not throw; its callback is posted and runs after
		// post.
		assertNull(offThread(() -> controller.runOrPost(record("fromOtherThread"))));
		Function0<Unit> removed = record("removed");
		controller.post(removed);
		controller.removeCallbacks(removed);
		// So far only the main-thread runOrPost has run, inline, and removeCallbacks dropped
		// removed before the looper ran.
		assertEquals(List.of("inline"), this.ran);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("inline", "post", "fromOtherThread"), this.ran);
		// later is 100 ms out, so the clock has to be advanced, not just idled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(List.of("inline", "post", "fromOtherThread", "later"), this.ran);
		controller.checkThread();
		// checkThread passes on the main thread and throws IllegalThreadStateException elsewhere.
		assertTrue(offThread(controller::checkThread) instanceof IllegalThreadStateException);
	}

	@Test
	public void glControllerPostsOntoTheGlThread() throws Exception {
		GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
		view.setRenderer(new GLSurfaceView.Renderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {}
			public void onSurfaceChanged(GL10 gl, int width, int height) {}
			public void onDrawFrame(GL10 gl) {}
		});
		ArrayBlockingQueue<Object> made = new ArrayBlockingQueue<>(1);
		// Built inside queueEvent, so it is created on the view's GL thread.
		view.queueEvent(() -> made.add(new GLSurfaceThreadController(view)));
		GLSurfaceThreadController controller = (GLSurfaceThreadController)made.poll(10, TimeUnit.SECONDS);
		assertSame(controller.getThread(), postedThread(controller));
		controller.dispose();
		controller.post(record("dropped"));
		// After dispose the post is refused with a warning under tag rs. The warning names the
		// null view and carries a stack trace whose frame lines start with a tab and at.
		assertTrue(ShadowLog.getLogsForTag("rs").stream().anyMatch(log -> log.msg.contains("myView is null") && log.msg.contains("\tat ")));
	}

	@Test
	public void wallpaperControllerPostsOntoTheSurfaceThread() throws Exception {
		HandlerThread thread = new HandlerThread("surface");
		thread.start();
		Handler handler = new Handler(thread.getLooper());
		AtomicInteger queued = new AtomicInteger();
		WallpaperSurface surface = run -> {
			queued.incrementAndGet();
			handler.post(run);
		};
		ArrayBlockingQueue<Object> made = new ArrayBlockingQueue<>(1);
		// Constructed on the surface thread through its handler.
		handler.post(() -> made.add(new WallpaperThreadController(surface)));
		WallpaperThreadController controller = (WallpaperThreadController)made.poll(10, TimeUnit.SECONDS);
		assertSame(thread, postedThread(controller));
		controller.dispose();
		controller.post(record("dropped"));
		// Only postedThread's callback went through the surface; the post after dispose never
		// reached queue.
		assertEquals(1, queued.get());
		thread.quit();
	}
}
