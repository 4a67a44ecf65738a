package com.ti.et.livePresenter.exception;

/**
 * Unchecked failure of a live presentation; NODE_RESPONSIVE_CODE marks a handheld that stopped
 * answering.
 */
public class LPException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * LPException(int) with this code gives the message "error code 1".
	 */
	public static final int NODE_RESPONSIVE_CODE = 1;

	public LPException(Throwable cause) {
		super(cause);
	}

	public LPException(int code) {
		super("error code " + code);
	}
}
