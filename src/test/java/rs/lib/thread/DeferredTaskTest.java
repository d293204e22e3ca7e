/*
 * Tests DeferredTask, which runs a named Runnable later through a controller's Deferrer. Repeated
 * schedules collapse into one run, and cancel and runNow consume the pending one. A failing action
 * is rethrown with Debug.On, or else reported to Crashlytics.
 */
package rs.lib.thread;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static rs.lib.thread.ThreadControllersTest.offThread;

import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import rs.lib.Debug;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeferredTaskTest {
	private final List<Thread> ran = new ArrayList<>();
	private final MainThreadController controller = new MainThreadController(new Handler(Looper.getMainLooper()));
	/**
	 * Declared after controller, so that construction finds the main controller already registered
	 * for this thread.
	 */
	private final DeferredTask task = new DeferredTask(() -> this.ran.add(Thread.currentThread()), "task");

	@After
	public void debugOff() {
		// Debug.On is static and outlives a test, so a failure mid-test must not leave it on for
		// the next.
		Debug.On = false;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void schedulesRunOnceThroughTheDeferrer() {
		this.task.scheduleOnThread();
		this.task.scheduleOnThread();
		assertEquals(0, this.ran.size());
		idle();
		assertEquals(List.of(this.controller.getMainThread()), this.ran);
		this.task.scheduleOnThread();
		idle();
		assertEquals(2, this.ran.size());
	}

	@Test
	public void aScheduleWhileReadyLeavesLaterSchedulesWorking() {
		// Runnable::run runs queued work inline. The controller is handed to the task explicitly,
		// not taken from the thread.
		WallpaperThreadController wallpaper = new WallpaperThreadController(Runnable::run);
		DeferredTask onWallpaper = new DeferredTask(() -> this.ran.add(Thread.currentThread()), "wallpaper", wallpaper);
		wallpaper.setReady(true);
		onWallpaper.scheduleOnThread();
		wallpaper.setReady(false);
		onWallpaper.scheduleOnThread();
		// Across the setReady change, the two schedules together give exactly one run and throw
		// nothing.
		assertEquals(1, this.ran.size());
	}

	@Test
	public void cancelAndRunNowTakeThePendingRun() {
		this.task.scheduleOnThread();
		this.task.cancel();
		idle();
		assertEquals(0, this.ran.size());
		this.task.scheduleOnThread();
		this.task.runNow();
		assertEquals(1, this.ran.size());
		idle();
		assertEquals(1, this.ran.size());
	}

	@Test
	public void needsAControllerOnItsThread() throws Exception {
		// On a thread with no controller, the constructor throws IllegalStateException.
		assertTrue(offThread(() -> new DeferredTask(() -> {}, "none")) instanceof IllegalStateException);
	}

	@Test
	public void actionExceptionsPropagateOnlyWithDebugOn() {
		RuntimeException failure = new RuntimeException("failed");
		DeferredTask failing = new DeferredTask(() -> {
			throw failure;
		}, "failing");
		failing.scheduleOnThread();
		Debug.On = true;
		assertSame(failure, assertThrows(RuntimeException.class, failing::runNow));
		Debug.On = false;
		failing.scheduleOnThread();
		idle();
		ShadowLog.LogItem logged = ShadowLog.getLogsForTag("Crashlytics").get(0);
		assertSame(failure, logged.throwable);
		// With Debug.On off, the deferred failure reaches the stub's log together with the keys
		// set for the task, among them name=failing.
		assertTrue(logged.msg.contains("name=failing"));
	}
}
