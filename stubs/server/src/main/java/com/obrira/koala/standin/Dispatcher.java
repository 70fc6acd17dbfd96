/*
 * Stand-in for the school's server: binds each HTTP request to the HttpService call of the same
 * path and answers it through the calls object that has a method of the same name and parameter
 * types.
 */
package com.obrira.koala.standin;

import com.obrira.koala.rest.HttpService;
import com.obrira.koala.rest.RestFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

/**
 * How Retrofit 1.9 sends each parameter, and how it is bound here:
 * <ul>
 * <li>@Query: the URL query string, also on POST; @Field: the form body. Each value went through
 * toString() (a Date as Date.toString(), an enum as its toString()); arrays and lists are repeated
 * names; a null value is left out, so a missing one binds null (0 or false for a primitive).</li>
 * <li>@Body: JSON read with RestFactory.GSON into the answering method's generic parameter type.</li>
 * <li>@Part: a part of the multipart body, handed on as a TypedFile over a temporary file.</li>
 * </ul>
 * The result is written with RestFactory.GSON as the call's generic return type. A path of no call,
 * or a call that no calls object answers yet, gets 404 naming it.
 */
class Dispatcher implements HttpHandler {

	private static final String[] DATE_FORMATS = {"EEE MMM dd HH:mm:ss zzz yyyy", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

	private record Route(Method call, Object calls, Method answer) {
	}

	private final Map<String, Route> routes = new HashMap<>();

	Dispatcher(String context, Object... callsObjects) {
		for (Method call : HttpService.class.getMethods()) {
			GET get = call.getAnnotation(GET.class);
			String path = context + (get != null ? get.value() : call.getAnnotation(POST.class).value());
			Route route = new Route(call, null, null);
			for (Object calls : callsObjects) {
				Method answer = answer(calls.getClass(), call);
				if (answer != null) {
					route = new Route(call, calls, answer);
					break;
				}
			}
			routes.put(path, route);
		}
	}

	/**
	 * The public method of the same name whose parameters are those of the call, or subclasses
	 * of them (a body sent as a subclass of the declared type, such as a query that extends
	 * PageRequest, is then read as that subclass).
	 */
	private static Method answer(Class<?> calls, Method call) {
		for (Method method : calls.getMethods()) {
			Class<?>[] params = method.getParameterTypes();
			if (method.getName().equals(call.getName()) && params.length == call.getParameterCount()) {
				boolean fits = true;
				for (int i = 0; i < params.length; i++) {
					fits &= call.getParameterTypes()[i].isAssignableFrom(params[i]);
				}
				if (fits) {
					return method;
				}
			}
		}
		return null;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Route route = routes.get(path);
		if (route == null || route.answer() == null) {
			send(exchange, 404, "No stand-in for " + (route == null ? path : route.call().getName()));
			return;
		}
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			Map<String, List<String>> query = form(exchange.getRequestURI().getRawQuery());
			Map<String, List<String>> fields = contentType.startsWith("application/x-www-form-urlencoded")
					? form(new String(body, StandardCharsets.UTF_8)) : Map.of();
			Map<String, TypedFile> parts = contentType.startsWith("multipart/")
					? parts(body, contentType.substring(contentType.indexOf("boundary=") + 9)) : Map.of();

			Method call = route.call();
			Type[] types = call.getGenericParameterTypes();
			Annotation[][] annotations = call.getParameterAnnotations();
			Object[] args = new Object[types.length];
			for (int i = 0; i < types.length; i++) {
				for (Annotation a : annotations[i]) {
					if (a instanceof Query q) {
						args[i] = values(types[i], query.get(q.value()));
					} else if (a instanceof Field f) {
						args[i] = values(types[i], fields.get(f.value()));
					} else if (a instanceof Body) {
						args[i] = RestFactory.GSON.fromJson(new String(body, StandardCharsets.UTF_8),
								route.answer().getGenericParameterTypes()[i]);
					} else if (a instanceof Part p) {
						args[i] = parts.get(p.value());
					}
				}
			}
			Object result = route.answer().invoke(route.calls(), args);
			send(exchange, 200, RestFactory.GSON.toJson(result, call.getGenericReturnType()));
		} catch (InvocationTargetException e) {
			e.getCause().printStackTrace();
			send(exchange, 500, route.call().getName() + ": " + e.getCause());
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, route.call().getName() + ": " + e);
		}
	}

	static void send(HttpExchange exchange, int status, String text) throws IOException {
		send(exchange, status, (status == 200 ? "application/json" : "text/plain") + "; charset=UTF-8",
				text.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Name=value pairs of a query string or form body, each name with all its values in order.
	 */
	static Map<String, List<String>> form(String encoded) {
		Map<String, List<String>> values = new HashMap<>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				values.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
			}
		}
		return values;
	}

	private static Object values(Type type, List<String> values) throws ParseException {
		Class<?> raw = (Class<?>) (type instanceof ParameterizedType p ? p.getRawType() : type);
		if (raw.isArray()) {
			int n = values == null ? 0 : values.size();
			Object array = Array.newInstance(raw.getComponentType(), n);
			for (int i = 0; i < n; i++) {
				Array.set(array, i, value(raw.getComponentType(), values.get(i)));
			}
			return array;
		}
		if (List.class.isAssignableFrom(raw)) {
			Class<?> element = type instanceof ParameterizedType p ? (Class<?>) p.getActualTypeArguments()[0] : String.class;
			List<Object> list = new ArrayList<>();
			if (values != null) {
				for (String v : values) {
					list.add(value(element, v));
				}
			}
			return list;
		}
		return value(raw, values == null || values.isEmpty() ? null : values.get(0));
	}

	private static Object value(Class<?> type, String v) throws ParseException {
		if (v == null) {
			// the default of a primitive (0, false), else null
			return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null;
		}
		if (type == String.class) {
			return v;
		}
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(v);
		}
		if (type == long.class || type == Long.class) {
			return Long.valueOf(v);
		}
		if (type == double.class || type == Double.class) {
			return Double.valueOf(v);
		}
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(v);
		}
		if (type == Date.class) {
			for (String format : DATE_FORMATS) {
				try {
					return new SimpleDateFormat(format, Locale.US).parse(v);
				} catch (ParseException e) {
					// try the next format
				}
			}
			throw new ParseException("Not a date: " + v, 0);
		}
		if (type.isEnum()) {
			for (Object constant : type.getEnumConstants()) {
				if (((Enum<?>) constant).name().equals(v) || constant.toString().equals(v)) {
					return constant;
				}
			}
		}
		throw new IllegalArgumentException("Cannot bind " + v + " to " + type.getName());
	}

	/**
	 * The named parts of a multipart body, each saved to a temporary file.
	 */
	private static Map<String, TypedFile> parts(byte[] body, String boundary) throws IOException {
		Map<String, TypedFile> parts = new HashMap<>();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headersStart = start + delimiter.length + 2; // past CRLF, or "--" after the last delimiter
			int next = indexOf(body, delimiter, headersStart);
			if (next < 0) {
				break;
			}
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			String name = attribute(headers, "name");
			String mimeType = "application/octet-stream";
			for (String header : headers.split("\r\n")) {
				if (header.toLowerCase(Locale.ROOT).startsWith("content-type:")) {
					mimeType = header.substring(13).trim();
				}
			}
			// the content ends with the CRLF before the next delimiter
			File file = File.createTempFile("standin-part", ".tmp");
			file.deleteOnExit();
			Files.write(file.toPath(), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
			parts.put(name, new TypedFile(mimeType, file));
			start = next;
		}
		return parts;
	}

	private static String attribute(String headers, String key) {
		int i = headers.indexOf(" " + key + "=\"");
		int from = i + key.length() + 3;
		return headers.substring(from, headers.indexOf('"', from));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
