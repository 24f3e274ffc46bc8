/*
 * Keeps registered listeners in a copy-on-write list and hands each notification to every one in
 * registration order. A listener that throws is logged, and the rest still run. Registering the
 * same listener twice makes it run twice.
 */
package com.zoho.instrument;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Listeners in the application that receive each recorded query. */
public class RequestSubscriber {

	private static final Logger logger = Logger.getLogger(RequestSubscriber.class.getName());
	/**
	 * Copy-on-write, so a registration made during a notification does not disturb the loop in
	 * progress.
	 */
	private static final List<Consumer<Object>> listeners = new CopyOnWriteArrayList<>();

	public static void register(Consumer<Object> listener) {
		listeners.add(listener);
	}

	public static boolean getISListenerRegistered() {
		return !listeners.isEmpty();
	}

	public static void notifyListeners(Object data) {
		for (Consumer<Object> listener : listeners) {
			try {
				listener.accept(data);
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception in request listener", e);
			}
		}
	}
}
