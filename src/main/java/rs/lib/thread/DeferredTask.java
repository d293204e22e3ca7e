/*
 * Wraps a Runnable so it can be queued once on a ThreadController's Deferrer, and cancelled or run
 * early. The constructor takes the given controller, or the one registered for the current thread,
 * and keeps its Deferrer. scheduleOnThread, cancel and runNow each go through runOrPost before
 * touching state. The running flag is true when nothing is queued: scheduling clears it before
 * adding the callback, and the callback and cancel set it back. A second schedule before the first
 * runs therefore adds nothing.
 */
package rs.lib.thread;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.Debug;
import rs.lib.l.CrashLog;
import rs.lib.l.b.Deferrer;
import rs.lib.l.b.ThreadController;

public final class DeferredTask {
	private final Function0<Unit> callback;
	private final ThreadController requestedController;
	private ThreadController controller;
	// true while no run is pending on the deferrer
	private boolean running;
	private Deferrer deferrer;
	private final String name;
	private final Exception creationTrace;
	private Runnable action;

	public DeferredTask(Runnable run, String name, ThreadController controller) {
		Intrinsics.checkParameterIsNotNull(name, "myName");
		this.action = run;
		this.name = name;
		this.requestedController = controller;
		this.callback = () -> {
			this.running = true;
			if(this.action == null) {
				Debug.warn("myFunction is null, name=" + this.name + ", skipped");
			} else {
				try {
					this.action.run();
				} catch (Exception e) {
					if(Debug.On) {
						throw e;
					}
					CrashLog.instance.setString("name", this.name);
					CrashLog.instance.logException(e);
				}
			}
			return Unit.INSTANCE;
		};
		this.controller = this.requestedController;
		this.running = true;
		this.creationTrace = new Exception();
		// With no controller given, the current thread's registered controller is used, and
		// construction fails if there is none.
		if(this.controller == null) {
			this.controller = ThreadControllerRegistry.instance.getCurrent();
			if(this.controller == null) {
				throw new IllegalStateException("No threadController found on the current thread");
			}
		}

		ThreadController current = this.controller;
		if(current == null) {
			Intrinsics.throwNpe();
		}

		this.deferrer = current.getDeferrer();
	}

	public DeferredTask(Runnable run, String name) {
		this(run, name, null);
	}

	public final boolean isRunning() {
		return this.running;
	}

	/**
	 * After clear, scheduleOnThread, cancel and runNow throw because controller is null. A
	 * callback that is already queued skips its action and logs a warning.
	 */
	public final void clear() {
		this.deferrer = null;
		this.controller = null;
		this.action = null;
	}

	public final void scheduleOnThread() {
		ThreadController controller = this.controller;
		if(controller == null) {
			Intrinsics.throwNpe();
		}

		controller.runOrPost(() -> {
			if(this.controller == null) {
				return Unit.INSTANCE;
			}
			if(!this.isRunning()) {
				return Unit.INSTANCE;
			}
			// Nothing is queued while the controller reports ready, and running stays true.
			if(this.controller.isReady()) {
				return Unit.INSTANCE;
			}
			this.running = false;
			if(this.deferrer == null) {
				CrashLog.instance.setString("name", this.name);
				CrashLog.instance.logException(new IllegalStateException("myDeferrer is null"));
				return Unit.INSTANCE;
			}
			this.deferrer.add(this.callback, this.name);
			return Unit.INSTANCE;
		});
	}

	public final void cancel() {
		ThreadController controller = this.controller;
		if(controller == null) {
			Intrinsics.throwNpe();
		}

		controller.runOrPost(() -> {
			if(this.deferrer == null) {
				CrashLog.instance.setString("name", this.name);
				CrashLog.instance.logException(new IllegalStateException("cancel.glThread, myDeferrer is null."));
				return Unit.INSTANCE;
			}
			if(this.isRunning()) {
				return Unit.INSTANCE;
			}
			this.running = true;
			this.deferrer.remove(this.callback);
			return Unit.INSTANCE;
		});
	}

	public final void runNow() {
		ThreadController controller = this.controller;
		if(controller == null) {
			Intrinsics.throwNpe();
		}

		controller.runOrPost(() -> {
			if(this.isRunning()) {
				return Unit.INSTANCE;
			}
			this.cancel();
			this.callback.invoke();
			return Unit.INSTANCE;
		});
	}
}
