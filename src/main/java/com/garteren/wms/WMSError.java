package com.garteren.wms;

/**
 * One entry of a service exception report; the error code may be null.
 */
public class WMSError {

	private final OGCErrorCode errorCode;

	private final String message;

	public WMSError(OGCErrorCode errorCode, String message) {
		this.errorCode = errorCode;
		this.message = message;
	}

	public OGCErrorCode getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}
}
