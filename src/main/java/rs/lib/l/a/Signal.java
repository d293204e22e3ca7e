/*
 * Listeners are kept in an ArrayList, duplicates allowed. dispatch walks a snapshot copy, so
 * listeners added or removed during a dispatch only affect the next one.
 */
package rs.lib.l.a;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;

/**
 * Calls each listener with the dispatched value.
 */
public class Signal<T> {
	private final ArrayList<Function1<T, Unit>> listeners = new ArrayList<>();

	public void add(Function1<T, Unit> listener) {
		this.listeners.add(listener);
	}

	public void remove(Function1<T, Unit> listener) {
		this.listeners.remove(listener);
	}

	public void dispatch(T value) {
		for(Function1<T, Unit> listener : new ArrayList<>(this.listeners)) {
			listener.invoke(value);
		}
	}
}
