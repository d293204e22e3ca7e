/*
 * Hands work to one thread: the one that constructs the controller, which registers itself in
 * ThreadControllerRegistry under that thread. runLater keeps callbacks and callbackTimes as
 * parallel lists sorted by due time, with one shared index per entry. runDueCallbacks drains the
 * due entries on the owning thread and then dispatches frameListeners. Subclasses supply post to
 * reach their thread, and runOrPost runs a callback inline when allowed and posts it otherwise.
 * After setReady(true), the thread checks in runLater, removeCallbacks, runOrPost and isOnThread
 * accept any calling thread.
 */
package rs.lib.thread;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.Debug;
import rs.lib.l.a.Signal;
import rs.lib.l.b.Deferrer;
import rs.lib.l.b.ThreadController;

import java.util.ArrayList;

abstract public class BaseThreadController implements ThreadController {
	private boolean ready = false;
	private Signal frameListeners = new Signal();
	protected Deferrer deferrer = new Deferrer(this);
	protected ArrayList<Function0<Unit>> callbacks = new ArrayList<>();
	protected ArrayList<Long> callbackTimes = new ArrayList<>();
	/**
	 * Set by the field initializer, so this is the thread that ran the constructor; dispose
	 * unregisters the same thread.
	 */
	private final Thread thread = Thread.currentThread();

	public BaseThreadController() {
		ThreadControllerRegistry.instance.register(this, this.thread);
	}

	public void dispose() {
		this.deferrer.clear();
		this.callbackTimes.clear();
		// With the lists nulled, removeCallbacks returns early after dispose.
		this.callbackTimes = null;
		this.callbacks.clear();
		this.callbacks = null;
		ThreadControllerRegistry.instance.unregister(this, this.thread);
	}

	@Override
	public void runOrPost(Function0<Unit> callback) {
		if(this.ready) {
			callback.invoke();
		} else if(this.isOnThread()) {
			callback.invoke();
		} else {
			this.post(callback);
		}
	}

	@Override
	public synchronized void runLater(Function0<Unit> lambda, long delay) {
		// Calls from other threads are rejected until ready is set.
		if(Thread.currentThread() != this.thread && !this.ready) {
			throw new RuntimeException("Bad thread, thread=" + Thread.currentThread());
		} else {
			long time = System.currentTimeMillis() + delay;
			int i = 0;
			int n = this.callbackTimes.size();

			// Keep the callbacks ordered by their due time
			for(i = 0; i < n; ++i) {
				long t = this.callbackTimes.get(i);
				// The strict comparison puts a new entry after any entry with the same due time,
				// so equal times run in the order they were added. For example, times [100, 200,
				// 200] plus a new 200 gives i = 3, which appends it at the end.
				if(time < t) {
					break;
				}
			}

			this.callbacks.add(i, lambda);
			this.callbackTimes.add(i, time);
		}
	}

	@Override
	public synchronized void removeCallbacks(Function0<Unit> lambda) {
		if(this.callbacks == null) {
			return;
		}

		if(Thread.currentThread() != this.thread && !this.ready) {
			throw new RuntimeException("Bad thread, thread=" + Thread.currentThread());
		} else {
			// Removes every queued copy of the lambda, up to 1000. Both lists drop the same index,
			// so they stay aligned. A warning is logged once the 1000th copy is removed.
			for(int i = 0; i < 1000; ++i) {
				int k = this.callbacks.indexOf(lambda);
				if(k == -1) {
					break;
				}

				this.callbacks.remove(k);
				this.callbackTimes.remove(k);
				if(i == 999) {
					Debug.warn("removeCallbacks(), semms like an infinite loop");
				}
			}

		}
	}

	public void runDueCallbacks() {
		if(Thread.currentThread() != this.thread) {
			throw new RuntimeException("Bad thread, thread=" + Thread.currentThread());
		} else {
			while(true) {
				Function0<Unit> callback;
				// Each due entry is taken under the lock that runLater and removeCallbacks hold, as
				// other threads may call them once ready. It runs outside the lock, after its
				// removal, so a callback may call them without disturbing this loop.
				synchronized(this) {
					if(this.callbackTimes.size() == 0 || this.callbackTimes.get(0) > System.currentTimeMillis()) {
						break;
					}
					this.callbackTimes.remove(0);
					callback = this.callbacks.remove(0);
				}
				callback.invoke();
			}

			// Fires once per call, after all due callbacks have run, including ones that a
			// callback queued with zero delay.
			this.frameListeners.dispatch(null);
		}
	}

	public Thread getThread() {
		return this.thread;
	}

	@Override
	public Deferrer getDeferrer() {
		return this.deferrer;
	}

	@Override
	public Signal getFrameListeners() {
		return this.frameListeners;
	}

	public synchronized void setReady(boolean value) {
		this.ready = value;
	}

	@Override
	public synchronized boolean isReady() {
		return this.ready;
	}

	@Override
	public boolean isOnThread() {
		return this.isReady() || Thread.currentThread() == this.thread;
	}

	@Override
	public void checkThread() {
		if(!this.isOnThread()) {
			throw new IllegalThreadStateException("Not GL thread");
		}
	}
}
