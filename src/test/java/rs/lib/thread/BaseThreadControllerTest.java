/*
 * Tests BaseThreadController's delayed-callback list, its thread rule and the per-thread registry.
 * It uses a WallpaperThreadController whose surface queue drops every runnable, so nothing runs
 * except what a test runs itself through runDueCallbacks.
 */
package rs.lib.thread;

import static org.junit.Assert.*;
import static rs.lib.thread.ThreadControllersTest.offThread;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseThreadControllerTest {
	private final List<String> ran = new ArrayList<>();

	private Function0<Unit> record(String name) {
		return ThreadControllersTest.record(this.ran, name);
	}

	/**
	 * Built per test on the test thread, which makes it that thread's current controller for the
	 * registry test.
	 */
	private final BaseThreadController controller = new WallpaperThreadController(run -> {});

	@Test
	public void runsDueCallbacksInOrderThenFrameListeners() {
		this.controller.getFrameListeners().add(value -> {
			this.ran.add("frame");
			return Unit.INSTANCE;
		});
		// Negative delays are already due, so the real clock need not move.
		Function0<Unit> twice = record("removed");
		this.controller.runLater(twice, -300);
		this.controller.runLater(record("a100"), -100);
		this.controller.runLater(record("b200"), -200);
		this.controller.runLater(record("c100"), -100);
		this.controller.runLater(twice, -50);
		this.controller.runLater(record("notDue"), 60000);
		// Both runLater entries of twice are removed, not just one.
		this.controller.removeCallbacks(twice);
		this.controller.runDueCallbacks();
		// Earliest due runs first: -200 runs before the two -100s, which keep the order they were
		// added. The 60 s one does not run, and the frame listener comes last.
		assertEquals(List.of("b200", "a100", "c100", "frame"), this.ran);
	}

	@Test
	public void offTheOwningThreadOnlyOnceReady() throws Exception {
		Runnable later = () -> this.controller.runLater(record("later"), 0);
		assertTrue(offThread(later) instanceof RuntimeException);
		assertTrue(offThread(() -> this.controller.removeCallbacks(record("x"))) instanceof RuntimeException);
		assertTrue(offThread(this.controller::runDueCallbacks) instanceof RuntimeException);
		// Off the owning thread these calls throw. setReady(true) lets runLater through, and
		// setReady(false) makes it throw again.
		this.controller.setReady(true);
		assertNull(offThread(later));
		this.controller.setReady(false);
		assertFalse(this.controller.isReady());
		assertTrue(offThread(later) instanceof RuntimeException);
	}

	@Test
	public void registryHoldsOneControllerPerThread() throws Exception {
		ThreadControllerRegistry registry = ThreadControllerRegistry.instance;
		assertSame(this.controller, registry.getCurrent());
		assertSame(this.controller.getDeferrer(), registry.getCurrentDeferrer());
		BaseThreadController later = new WallpaperThreadController(run -> {});
		assertSame(later, registry.getByThread(Thread.currentThread()));
		later.dispose();
		assertNull(registry.getCurrent());
		// A later controller on the same thread takes over the registry entry and dispose leaves
		// none. A thread with no controller gets a NullPointerException from getCurrentDeferrer.
		assertTrue(offThread(registry::getCurrentDeferrer) instanceof NullPointerException);
	}
}
