/*
 * Wraps a request so its parameters show one extra name with its values, replacing any values the
 * client sent under that name. Every parameter accessor below reads the merged copy instead of the
 * wrapped request.
 */
package com.garteren.wms;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request with one parameter added to those the client sent.
 */
public class ExtendedHttpServletRequest extends HttpServletRequestWrapper {

	private final Map<String, String[]> parameters;

	public ExtendedHttpServletRequest(HttpServletRequest request, String name, String[] values) {
		super(request);
		// Copies the client's map first, so the put below changes only this copy and replaces an
		// entry of the same name.
		parameters = new HashMap<String, String[]>(request.getParameterMap());
		parameters.put(name, values);
	}

	@Override
	public String getParameter(String name) {
		String[] values = parameters.get(name);
		// An empty array counts as absent, just like a missing name.
		return values == null || values.length == 0 ? null : values[0];
	}

	@Override
	public String[] getParameterValues(String name) {
		return parameters.get(name);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(parameters.keySet());
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		// Callers get a read-only view; the extra parameter cannot be changed after construction.
		return Collections.unmodifiableMap(parameters);
	}
}
