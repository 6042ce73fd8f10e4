/*
 * Pairs each OGC service exception code with a fixed description. getCode picks the spelling that
 * suits the requested WMS version.
 */
package com.garteren.wms;

/**
 * The OGC service exception codes this server reports.
 */
public enum OGCErrorCode {
	OPERATION_NOT_SUPPORTED("OperationNotSupported", "the requested operation is not supported"),
	INVALID_FORMAT("InvalidFormat", "the requested format is not supported"),
	INVALID_DIMENSION_VALUE("InvalidDimensionValue", "the requested dimension value is invalid"),
	INVALID_CRS("InvalidCRS", "the requested CRS is not supported"),
	LAYER_NOT_DEFINED("LayerNotDefined", "the requested layer is not defined"),
	STYLE_NOT_DEFINED("StyleNotDefined", "the requested style is not defined");

	private final String code;

	private final String description;

	private OGCErrorCode(String code, String description) {
		this.code = code;
		this.description = description;
	}

	/**
	 * The code written into the report; WMS 1.1.1 calls InvalidCRS InvalidSRS.
	 */
	public String getCode(String version) {
		// Only the exact string "1.1.1" switches; null, "1.3.0" or any other version keeps
		// "InvalidCRS".
		return this == INVALID_CRS && "1.1.1".equals(version) ? "InvalidSRS" : code;
	}

	public String getDescription() {
		return description;
	}
}
