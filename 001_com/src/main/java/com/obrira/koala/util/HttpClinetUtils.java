/*
 * Sends form-encoded POST requests through one shared HTTP/1.1 client and returns the response
 * body decoded as UTF-8.
 */
package com.obrira.koala.util;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * HTTP 请求
 */
public class HttpClinetUtils {

	private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	/**
	 * 以表单（application/x-www-form-urlencoded，UTF-8）POST 参数，返回响应正文
	 */
	public static String post(String url, Map<String, String> params) throws IOException, InterruptedException {
		// Percent-encodes each key and value in UTF-8, turning a space into '+'; the pairs follow
		// the map's iteration order, and an empty map sends an empty body.
		String form = params.entrySet().stream()
				.map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
				.collect(Collectors.joining("&"));
		HttpRequest request = HttpRequest.newBuilder(URI.create(url))
				.header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
				.POST(HttpRequest.BodyPublishers.ofString(form))
				.build();
		// Blocks until the whole body has been read; the status code is not checked, so an error
		// response's body comes back like any other.
		return CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
	}
}
