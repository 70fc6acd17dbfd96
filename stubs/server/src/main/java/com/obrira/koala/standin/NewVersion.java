/*
 * Stand-in for the school's server: rest/getNewVersion.do, which the updater (002_koala
 * VersionDeal) asks with its installed version.
 */
package com.obrira.koala.standin;

import com.obrira.koala.entity.VersionInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Answers "1" when versionNo is the seed's latest version or newer, else
 * "latestVersion,downloadUrl" of the jar under data/.
 */
class NewVersion implements HttpHandler {

	private final String context;

	private final Store store;

	NewVersion(String context, Store store) {
		this.context = context;
		this.store = store;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String versionNo = Dispatcher.form(exchange.getRequestURI().getRawQuery()).get("versionNo").get(0);
		VersionInfo latest = store.versionInfo;
		if (Integer.parseInt(versionNo) >= Integer.parseInt(latest.getViVersionNo())) {
			Dispatcher.send(exchange, 200, "text/plain", "1".getBytes());
		} else {
			String answer = latest.getViVersionNo() + ",http://" + exchange.getRequestHeaders().getFirst("Host")
					+ context + "/" + latest.getViDownloadPath() + latest.getViDownloadFileName();
			Dispatcher.send(exchange, 200, "text/plain", answer.getBytes());
		}
	}
}
