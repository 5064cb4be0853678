/*
 * Adds nothing to Exception but its own type, carrying an optional detail message.
 */
package org.calretra.gunship;

/**
 * A checked exception, so callers must catch or declare it. Both constructors leave the cause
 * unset.
 */
public final class GraphicsLoadException extends Exception {

	/**
	 * Constructs a new exception with {@code null} as its detail message.
	 * The cause is not initialized, and may subsequently be initialized by a
	 * call to {@link #initCause}.
	 */
	public GraphicsLoadException() {
		super();
	}

	/**
	 * Constructs a new {@code GraphicsLoadException} with the current stack trace and
	 * the specified detail message.
	 *
	 * @param detailMessage the detail message for this exception.
	 */
	public GraphicsLoadException(String detailMessage) {
		// Passing null also leaves the message null.
		super(detailMessage);
	}

}
