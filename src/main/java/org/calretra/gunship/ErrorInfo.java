/*
 * Pairs a billing response code with a readable message.
 */
package org.calretra.gunship;

/**
 * The result of a billing operation: a response code (0 is success) and a message that names the
 * code.
 */
final class ErrorInfo {
	final int response;
	final String message;

	ErrorInfo(int response, String message) {
		this.response = response;
		// A blank message becomes the code's text alone; otherwise the code's text is appended.
		// For example, (-1005, "User canceled.") gives "User canceled. (response: -1005:User
		// cancelled)".
		if (message == null || message.trim().length() == 0) {
			this.message = BillingHelper.describeResponse(response);
		} else {
			this.message = message + " (response: " + BillingHelper.describeResponse(response) + ")";
		}
	}

	boolean isSuccess() {
		return response == 0;
	}

	boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "ErrorInfo: " + message;
	}
}
