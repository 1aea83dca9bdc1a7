package com.lidroid.xutils.http.client;

/**
 * Stand-in for xUtils 2 (not served by any registry): the methods a request is sent with.
 */
public class HttpRequest {

	public enum HttpMethod {
		POST
	}
}
