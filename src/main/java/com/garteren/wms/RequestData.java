package com.garteren.wms;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The client request a layer renders for, with the id used in the logs.
 */
public class RequestData {

	private final HttpServletRequest request;

	private final HttpServletResponse response;

	private final String id;

	public RequestData(HttpServletRequest request, HttpServletResponse response, String id) {
		this.request = request;
		this.response = response;
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * A part of this request, e.g. one tile, identified as "<id>.<subId>".
	 */
	public RequestData subRequest(String subId) {
		return new RequestData(request, response, id + "." + subId);
	}

	/**
	 * The client's address, null without a request.
	 */
	public String getClient() {
		return request == null ? null : request.getRemoteAddr();
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	/**
	 * The client's Authorization header, handed on to the backend; null when absent.
	 */
	public String getBackendAuthorizationHeader() {
		return request == null ? null : request.getHeader("Authorization");
	}
}
