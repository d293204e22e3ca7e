/*
 * Process-wide map from thread id to the ThreadController that owns that thread. Controllers
 * register themselves here, and DeferredTask uses it to find the current thread's controller.
 * Every read and write goes through one static lock. A thread has at most one controller:
 * registering again replaces the earlier entry, and unregister removes by thread id whichever
 * controller is stored.
 */
package rs.lib.thread;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.l.b.Deferrer;
import rs.lib.l.b.ThreadController;

import java.util.HashMap;

public final class ThreadControllerRegistry {
	public static final ThreadControllerRegistry instance = new ThreadControllerRegistry();
	private static final HashMap<Long, ThreadController> controllersByThreadId = new HashMap<>();
	private static final Object lock = new Object();

	private ThreadControllerRegistry() {
	}

	public final ThreadController getCurrent() {
		Thread thread = Thread.currentThread();
		Intrinsics.checkExpressionValueIsNotNull(thread, "Thread.currentThread()");
		return this.getByThread(thread);
	}

	public final Deferrer getCurrentDeferrer() {
		ThreadController controller = this.getCurrent();
		if(controller == null) {
			// Throws when no controller is registered for the calling thread.
			Intrinsics.throwNpe();
		}

		return controller.getDeferrer();
	}

	public final void register(ThreadController controller, Thread thread) {
		Intrinsics.checkParameterIsNotNull(controller, "controller");
		Intrinsics.checkParameterIsNotNull(thread, "thread");
		synchronized(lock) {
			controllersByThreadId.put(thread.getId(), controller);
		}
	}

	public final void unregister(ThreadController controller, Thread thread) {
		Intrinsics.checkParameterIsNotNull(controller, "controller");
		Intrinsics.checkParameterIsNotNull(thread, "thread");
		synchronized(lock) {
			controllersByThreadId.remove(thread.getId());
		}
	}

	public final ThreadController getByThread(Thread thread) {
		Intrinsics.checkParameterIsNotNull(thread, "thread");
		return this.getByThreadId(thread.getId());
	}

	public final ThreadController getByThreadId(long threadId) {
		synchronized(lock) {
			return controllersByThreadId.get(threadId);
		}
	}
}
