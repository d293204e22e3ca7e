/*
 * Batches callbacks so that any number of add() calls between passes cost one post: add posts the
 * pass only while passPosted is false, and the pass clears it first, so adds made while it runs
 * post the next pass.
 */
package rs.lib.l.b;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.util.ArrayList;

/**
 * Queues callbacks and runs them later on the controller's thread, in the order added, in one pass
 * that add() posts through the controller.
 */
public final class Deferrer {
	private final ThreadController controller;
	private final ArrayList<Function0<Unit>> callbacks = new ArrayList<>();
	private boolean passPosted = false;
	private final Function0<Unit> pass = () -> {
		this.passPosted = false;
		// Callbacks added during the pass wait for the next one.
		int n = this.callbacks.size();
		// The isEmpty check stops early when a callback calls remove or clear; with 3 queued and
		// the first clearing, only that one runs.
		for(int i = 0; i < n && !this.callbacks.isEmpty(); ++i) {
			this.callbacks.remove(0).invoke();
		}
		return Unit.INSTANCE;
	};

	public Deferrer(ThreadController controller) {
		this.controller = controller;
	}

	public void add(Function0<Unit> callback, String name) {
		this.callbacks.add(callback);
		if(!this.passPosted) {
			this.passPosted = true;
			this.controller.post(this.pass);
		}
	}

	public void remove(Function0<Unit> callback) {
		this.callbacks.remove(callback);
	}

	public void clear() {
		this.callbacks.clear();
	}
}
