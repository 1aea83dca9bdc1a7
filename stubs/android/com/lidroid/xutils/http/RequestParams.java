/*
 * String and file parameters share one insertion-ordered map, so a name added twice is sent once
 * with its last value. xUtils 2 keeps string parameters in a list and sends every repeat.
 */
package com.lidroid.xutils.http;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;

/**
 * Stand-in for xUtils 2 (not served by any registry): a request's headers and body. A body entity
 * is sent as it is; else the body parameters go as a form, or as multipart when one is a file.
 */
public class RequestParams {

	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private final Map<String, Object> bodyParams = new LinkedHashMap<String, Object>();
	private HttpEntity bodyEntity;
	private String contentType;

	// its callers catch this exception, as they did with the charset of older StringEntity builds
	public void setBodyEntity(HttpEntity entity) throws UnsupportedEncodingException {
		bodyEntity = entity;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	public void addBodyParameter(String name, String value) {
		bodyParams.put(name, value);
	}

	public void addBodyParameter(String name, File file) {
		bodyParams.put(name, file);
	}

	public HttpEntity getEntity() {
		HttpEntity entity = bodyEntity;
		if (entity == null && hasFile()) {
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			for (Map.Entry<String, Object> e : bodyParams.entrySet()) {
				if (e.getValue() instanceof File) {
					builder.addBinaryBody(e.getKey(), (File) e.getValue());
				} else {
					builder.addTextBody(e.getKey(), (String) e.getValue(), ContentType.create("text/plain", StandardCharsets.UTF_8));
				}
			}
			entity = builder.build();
		} else if (entity == null) {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			for (Map.Entry<String, Object> e : bodyParams.entrySet()) {
				pairs.add(new BasicNameValuePair(e.getKey(), String.valueOf(e.getValue())));
			}
			entity = new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8);
		}
		if (contentType != null && entity instanceof AbstractHttpEntity) {
			((AbstractHttpEntity) entity).setContentType(contentType);
		}
		return entity;
	}

	public void applyHeaders(HttpUriRequest request) {
		for (Map.Entry<String, String> e : headers.entrySet()) {
			request.setHeader(e.getKey(), e.getValue());
		}
	}

	private boolean hasFile() {
		for (Object value : bodyParams.values()) {
			if (value instanceof File) {
				return true;
			}
		}
		return false;
	}
}
