/*
 * Stand-in for the school's server: the files that the client loads from <server_url>data/...
 * (faces, charge and feedback images, the client jar), kept in the store.
 */
package com.obrira.koala.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLConnection;

/**
 * Serves store.files by path below the context, e.g. data/face/manager_1.png; 404 for any
 * other.
 */
class DataFiles implements HttpHandler {

	private final String context;

	private final Store store;

	DataFiles(String context, Store store) {
		this.context = context;
		this.store = store;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(context.length() + 1);
		byte[] file = store.files.get(path);
		if (file == null) {
			Dispatcher.send(exchange, 404, "No file " + path);
			return;
		}
		String type = URLConnection.guessContentTypeFromName(path);
		Dispatcher.send(exchange, 200, type == null ? "application/octet-stream" : type, file);
	}
}
