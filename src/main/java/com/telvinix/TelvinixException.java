package com.telvinix;

/**
 * Checked failure of a wrapper or manager step; callers turn it into their own error reports.
 */
public class TelvinixException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries no message or cause; the caller's log line gives the context.
	 */
	public TelvinixException() {
		super();
	}
}
