/*
 * Controller for the Android main thread, built on a Handler. post and runLater wrap each lambda
 * in a Runnable and record it in pendingRunnables, keyed by the lambda. This lets removeCallbacks
 * withdraw the exact Runnable from the Handler. isOnThread compares only against the main looper's
 * thread. The ready field is never assigned here, so isReady returns false.
 */
package rs.lib.thread;

import android.os.Handler;
import android.os.Looper;

import com.crashlytics.android.Crashlytics;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.l.a.Signal;
import rs.lib.l.b.Deferrer;
import rs.lib.l.b.ThreadController;

import java.util.concurrent.ConcurrentHashMap;

public final class MainThreadController implements ThreadController {
	private boolean ready;
	private final Handler handler;
	/**
	 * Holds one entry per lambda. Posting the same lambda again replaces its entry, so
	 * removeCallbacks then withdraws only the latest Runnable.
	 */
	private final ConcurrentHashMap<Function0<Unit>, Runnable> pendingRunnables;
	private final Deferrer deferrer;

	public MainThreadController(Handler myHandler) {
		Intrinsics.checkParameterIsNotNull(myHandler, "myHandler");
		this.handler = myHandler;
		this.pendingRunnables = new ConcurrentHashMap<>();
		Looper mainLooper = Looper.getMainLooper();
		Intrinsics.checkExpressionValueIsNotNull(mainLooper, "Looper.getMainLooper()");
		Thread thread = mainLooper.getThread();
		Intrinsics.checkExpressionValueIsNotNull(thread, "Looper.getMainLooper().thread");
		// Registered under the main looper's thread rather than the constructing thread, so
		// getCurrent on the main thread finds this controller.
		ThreadControllerRegistry.instance.register(this, thread);
		this.deferrer = new Deferrer(this);
	}

	@Override
	public boolean isReady() {
		return this.ready;
	}

	@Override
	public Deferrer getDeferrer() {
		return this.deferrer;
	}

	public final Thread getMainThread() {
		Looper mainLooper = Looper.getMainLooper();
		Intrinsics.checkExpressionValueIsNotNull(mainLooper, "Looper.getMainLooper()");
		Thread thread = mainLooper.getThread();
		Intrinsics.checkExpressionValueIsNotNull(thread, "Looper.getMainLooper().thread");
		return thread;
	}

	@Override
	public void runOrPost(Function0<Unit> runnable) {
		Intrinsics.checkParameterIsNotNull(runnable, "runnable");
		if(this.isOnThread()) {
			runnable.invoke();
		} else {
			this.post(runnable);
		}
	}

	@Override
	public void post(Function0<Unit> lambda) {
		Intrinsics.checkParameterIsNotNull(lambda, "lambda");
		Runnable runnable = new Runnable() {
			@Override
			public final void run() {
				lambda.invoke();
				// Dropping the entry once the lambda has run stops removeCallbacks from
				// withdrawing a Runnable that has already executed.
				MainThreadController.this.pendingRunnables.remove(lambda);
			}
		};
		this.pendingRunnables.put(lambda, runnable);
		this.handler.post(runnable);
	}

	@Override
	public void removeCallbacks(Function0<Unit> lambda) {
		Intrinsics.checkParameterIsNotNull(lambda, "lambda");
		Runnable r = this.pendingRunnables.remove(lambda);
		if(r == null) {
			return;
		}
		this.handler.removeCallbacks(r);
	}

	@Override
	public void runLater(Function0<Unit> lambda, long delay) {
		Intrinsics.checkParameterIsNotNull(lambda, "lambda");
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				lambda.invoke();
			}
		};
		this.pendingRunnables.put(lambda, runnable);
		// The Handler takes the delay in milliseconds and runs the Runnable on its looper's
		// thread.
		this.handler.postDelayed(runnable, delay);
	}

	@Override
	public boolean isOnThread() {
		Thread thread = Thread.currentThread();
		Looper mainLooper = Looper.getMainLooper();
		Intrinsics.checkExpressionValueIsNotNull(mainLooper, "Looper.getMainLooper()");
		return Intrinsics.areEqual(thread, mainLooper.getThread());
	}

	@Override
	public void checkThread() {
		if(!this.isOnThread()) {
			// Records the offending thread in the Crashlytics report before throwing.
			Crashlytics.setString("current thread", Thread.currentThread().toString());
			throw new IllegalThreadStateException("Not main thread");
		}
	}

	@Override
	public Signal<?> getFrameListeners() {
		return null;
	}
}
