/*
 * Stand-in for the school's server: the REST calls of the client's HttpService, the files under
 * data/ and getNewVersion.do, answered from in-memory data loaded from seed.json.
 */
package com.obrira.koala.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.Properties;

/**
 * Settings come from standin.properties (host, port, context); a system property of the same key
 * wins. Each calls object answers its area's HttpService calls; registering one is one line in
 * start.
 */
public class StandInServer {

	private final HttpServer server;

	private final Store store;

	private StandInServer(HttpServer server, Store store) {
		this.server = server;
		this.store = store;
	}

	public static void main(String[] args) throws IOException {
		StandInServer standIn = start(Integer.parseInt(setting("port")));
		System.out.println("Stand-in server listening at http://" + setting("host") + ":"
				+ standIn.server.getAddress().getPort() + setting("context") + "/");
	}

	/**
	 * Starts on the given port (0 picks a free one) with a fresh store loaded from the seed.
	 */
	public static StandInServer start(int port) throws IOException {
		String context = setting("context");
		Store store = Store.load();
		Dispatcher dispatcher = new Dispatcher(context,
				new ShellCalls(store),
				new DashboardCalls(store),
				new RecruitCalls(store),
				new StudentCalls(store),
				new CurriculumCalls(store),
				new TeachClassCalls(store),
				new ConsumeCalls(store),
				new MoneyCalls(store),
				new TuitionCalls(store),
				new ReportCalls(store),
				new EvaluationCalls(store),
				new ClassroomCalls(store));
		HttpServer server = HttpServer.create(new InetSocketAddress(setting("host"), port), 0);
		server.createContext(context + "/", exchange -> {
			store.settle();
			dispatcher.handle(exchange);
		});
		server.createContext(context + "/data/", new DataFiles(context, store));
		ChartPages charts = new ChartPages(store, dispatcher);
		server.createContext(context + "/chart/", charts);
		server.createContext(context + "/newModule/client/test.htm", charts::courseConsumes);
		server.createContext(context + "/chart//chartEvaluaTion.do", new EvaluationChart(store));
		server.createContext(context + "/pay/", new MoneyCalls.PayPage(store));
		server.createContext(context + "/rest/getNewVersion.do", new NewVersion(context, store));
		server.createContext(context + "/ruanko/", new KoclaServices(store));
		server.createContext(context + "/kocla/", new KoclaServices(store));
		server.start();
		return new StandInServer(server, store);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public Store getStore() {
		return store;
	}

	public void stop() {
		server.stop(0);
	}

	static String setting(String key) {
		Properties settings = new Properties();
		try (InputStream in = StandInServer.class.getResourceAsStream("/standin.properties")) {
			settings.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return System.getProperty(key, settings.getProperty(key));
	}
}
