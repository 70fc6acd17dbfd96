/*
 * Builds, once per JVM, the single Retrofit HttpService the client uses to reach the server,
 * taking the base address from the server_url setting. The public GSON instance is both that
 * service's converter and open to other code, so dates, check-box properties and LocalDate values
 * are encoded the same way everywhere. The instance is created when the class loads. getInstance
 * returns it, and getServerUrl gives the normalized base address for building plain URLs.
 */
package com.obrira.koala.rest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.obrira.core.util.PropertyUtil;

import java.io.IOException;
import java.time.LocalDate;

import javafx.beans.property.SimpleBooleanProperty;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * 访问服务器的唯一入口：按设置文件中的 server_url 建立 Retrofit 接口 HttpService。
 */
public class RestFactory {

	/**
	 * 客户端与服务器共用的 JSON 设置：日期为 "yyyy-MM-dd HH:mm:ss"；
	 * 表格勾选用的 SimpleBooleanProperty 只传其布尔值（它挂着监听器，不能按字段展开）；
	 * 查询参数里的 LocalDate 为 "yyyy-MM-dd"（Java 17 不许按字段展开 java.time 的类）。
	 */
	public static final Gson GSON = new GsonBuilder()
			.setDateFormat("yyyy-MM-dd HH:mm:ss")
			.registerTypeAdapter(SimpleBooleanProperty.class, new TypeAdapter<SimpleBooleanProperty>() {
				@Override
				public void write(JsonWriter out, SimpleBooleanProperty value) throws IOException {
					// Emits only true or false, so the property's listeners and bindings are not
					// serialized.
					out.value(value.get());
				}

				@Override
				public SimpleBooleanProperty read(JsonReader in) throws IOException {
					// Builds a fresh, unbound property from the boolean. A JSON null never reaches
					// here because of the nullSafe wrapper and decodes as a null field.
					return new SimpleBooleanProperty(in.nextBoolean());
				}
			}.nullSafe())
			.registerTypeAdapter(LocalDate.class, new TypeAdapter<LocalDate>() {
				@Override
				public void write(JsonWriter out, LocalDate value) throws IOException {
					// LocalDate.toString gives ISO form, e.g. 2024-03-05, which LocalDate.parse
					// reads back unchanged.
					out.value(value.toString());
				}

				@Override
				public LocalDate read(JsonReader in) throws IOException {
					return LocalDate.parse(in.nextString());
				}
			}.nullSafe())
			.create();

	/**
	 * Created eagerly, so the settings file is read and the Retrofit service built the first time
	 * RestFactory is touched, not on each call.
	 */
	private static final RestFactory INSTANCE = new RestFactory();

	/**
	 * 以 / 结尾，如 http://127.0.0.1:8081/koala/
	 */
	private final String serverUrl;

	private final HttpService httpService;

	private RestFactory() {
		String url = PropertyUtil.getProperty("server_url");
		// HttpService 的路径以 "/rest/..." 开头，所以 endpoint 不带末尾的 /
		String endpoint = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
		serverUrl = endpoint + "/";
		// Uses the shared GSON so request bodies and responses follow the same date and property
		// rules as the rest of the client.
		httpService = new RestAdapter.Builder()
				.setEndpoint(endpoint)
				.setConverter(new GsonConverter(GSON))
				.build()
				.create(HttpService.class);
	}

	/**
	 * Every caller gets the same instance and therefore the same HttpService.
	 */
	public static RestFactory getInstance() {
		return INSTANCE;
	}

	public HttpService getHttpService() {
		return httpService;
	}

	/**
	 * 服务器地址，以 / 结尾，调用处在其后接 "chart/"、"data/" 等
	 */
	public String getServerUrl() {
		return serverUrl;
	}
}
