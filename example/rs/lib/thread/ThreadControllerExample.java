/*
 * Drives each thread controller the way an app would and prints one numbered line per callback,
 * naming the thread that ran it. The main controller's queue moves only when the test idles
 * Robolectric's main looper. The GL and wallpaper controllers are each built on their own thread
 * by queueing the constructor there and blocking in on() until it has run. Calls tied to the
 * wallpaper thread, DeferredTask and runLater, are wrapped in on() as well.
 */
package rs.lib.thread;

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

import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The example: it does an app's part to set each controller going, and prints what ran, on which
 * thread and in what order. Robolectric stands for Android here. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreadControllerExample {
	/**
	 * Callbacks on three threads share this counter, so it is atomic; it numbers the printed lines
	 * in the order they actually ran.
	 */
	private final AtomicInteger step = new AtomicInteger();

	private Function0<Unit> say(Thread owner, String what) {
		return () -> {
			Thread thread = Thread.currentThread();
			System.out.println(this.step.incrementAndGet() + ". " + what + " ran on " + thread.getName() + (thread == owner ? ", its controller's thread" : ", NOT its controller's thread"));
			return Unit.INSTANCE;
		};
	}

	/** Runs the action through the queue, so after all queued before it, and waits for its result. */
	private static <T> T on(Consumer<Runnable> queue, Supplier<T> action) throws InterruptedException {
		// Capacity one suits the single add. If the action returns null, add throws on the queue's
		// thread and poll gives null after 10 seconds.
		ArrayBlockingQueue<T> result = new ArrayBlockingQueue<>(1);
		queue.accept(() -> result.add(action.get()));
		return result.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void run() throws Exception {
		MainThreadController main = new MainThreadController(new Handler(Looper.getMainLooper()));
		main.post(say(main.getMainThread(), "main post"));
		main.runLater(say(main.getMainThread(), "main runLater, 100 ms"), 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
		view.setRenderer(new GLSurfaceView.Renderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {}
			public void onSurfaceChanged(GL10 gl, int width, int height) {}
			public void onDrawFrame(GL10 gl) {}
		});
		GLSurfaceThreadController gl = on(view::queueEvent, () -> new GLSurfaceThreadController(view));
		gl.post(say(gl.getThread(), "GL post"));
		// A no-op round trip: it returns only after it has run, so the GL post queued before it
		// has already printed.
		on(view::queueEvent, () -> true);

		HandlerThread thread = new HandlerThread("wallpaper");
		thread.start();
		Handler handler = new Handler(thread.getLooper());
		WallpaperThreadController wallpaper = on(handler::post, () -> new WallpaperThreadController(handler::post));
		wallpaper.post(say(thread, "wallpaper post"));
		on(handler::post, () -> {
			DeferredTask task = new DeferredTask(() -> say(thread, "DeferredTask action, scheduled twice").invoke(), "example");
			task.scheduleOnThread();
			task.scheduleOnThread();
			wallpaper.runLater(say(thread, "wallpaper runLater, 20 ms"), 20);
			wallpaper.runLater(say(thread, "wallpaper runLater, 0 ms"), 0);
			wallpaper.runLater(say(thread, "wallpaper runLater, 1 min (not due yet)"), 60000);
			wallpaper.getFrameListeners().add(value -> say(thread, "frame listener").invoke());
			return true;
		});
		// After this sleep the 0 ms and 20 ms callbacks are both due and the 1 min one is not.
		// runDueCallbacks runs the due ones earliest first, then the frame listeners.
		Thread.sleep(20);
		on(handler::post, () -> {
			wallpaper.runDueCallbacks();
			return true;
		});
		thread.quitSafely();
		gl.dispose();
		wallpaper.dispose();
	}
}
