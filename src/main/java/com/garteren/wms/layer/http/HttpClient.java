package com.garteren.wms.layer.http;

import com.garteren.wms.layer.LayerException;

import java.util.Map;

import org.apache.http.Header;

/**
 * Implementations make at most retries + 1 attempts and repeat only on status 500 or 503. Any
 * other non-200 status throws LayerException carrying the code.
 */
public interface HttpClient {


	/**
	 * Executes the WMS request and returns the response.
	 * 
	 * @param request  the WMS request
	 * @param backendAuthorizationHeader an optional backend authorization header
	 * @param responseHeaders an optional map instance to store response header under their lowercase name.
	 * Warning: This parameter can be null!
	 * @param retries the number of tries to perform an http request in case of http errors 500 and 503.
	 * @return the WMS response
	 */
	public String runHttpRequest(String request, String backendAuthorizationHeader, Map<String, Header> responseHeaders, int retries) throws LayerException;
}
