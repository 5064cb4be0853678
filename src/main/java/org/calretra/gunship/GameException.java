/*
 * Checked exception that carries an ErrorInfo built from a code and debug message, with an
 * optional cause. Both public constructors funnel into one private constructor.
 */
package org.calretra.gunship;

public final class GameException extends Exception {

    ErrorInfo error;

    public GameException(int code, String debugMessage) {
        this(new ErrorInfo(code, debugMessage));
    }

    public GameException(int code, String debugMessage, Exception inner) {
        this(new ErrorInfo(code, debugMessage), inner);
    }

    private GameException(ErrorInfo error) {
        this(error, null);
    }

    private GameException(ErrorInfo error, Exception inner) {
        // The exception's message is taken from the ErrorInfo's message field rather than passed
        // in directly.
        super(error.message, inner);
        this.error = error;
    }

    public final ErrorInfo getError() {
        return error;
    }

}
