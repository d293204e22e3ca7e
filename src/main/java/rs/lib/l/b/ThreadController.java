/*
 * Declares how Kotlin Function0 callbacks are handed to the thread a controller owns, plus its
 * Deferrer, frame-listener Signal and thread checks.
 */
package rs.lib.l.b;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.l.a.Signal;

/**
 * Runs work on the thread that it owns.
 */
public interface ThreadController {
	void runOrPost(Function0<Unit> callback);

	void post(Function0<Unit> callback);

	void runLater(Function0<Unit> callback, long delay);

	void removeCallbacks(Function0<Unit> callback);

	Deferrer getDeferrer();

	Signal<?> getFrameListeners();

	boolean isReady();

	boolean isOnThread();

	void checkThread();
}
