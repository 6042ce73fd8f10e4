package com.garteren.wms;

/**
 * Thrown when the configuration of the servlet or of a layer is missing or invalid.
 */
public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 4207312264851742380L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConfigurationException(Throwable cause) {
		super(cause);
	}
}
