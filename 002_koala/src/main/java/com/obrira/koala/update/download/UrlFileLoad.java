package com.obrira.koala.update.download;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * http 请求与文件下载
 */
public class UrlFileLoad {

	private static final int BUFFER_SIZE = 8192;

	/**
	 * GET 请求, 返回响应内容 (UTF-8, 去掉首尾空白); 响应码不是 200 时返回 null
	 * 
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public static String request(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * 下载 url 到文件 path, 每写入一段就记入 di 的已下载长度
	 * 
	 * @param url
	 * @param path
	 * @param di
	 * @throws Exception
	 */
	public static void copyURLToFile(String url, String path, DownloadInfo di) throws Exception {
		URLConnection connection = new URL(url).openConnection();
		di.setURLConnection(connection);
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(path)) {
			byte[] buffer = new byte[BUFFER_SIZE];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				di.setAccordingDownload(n);
			}
		}
	}

	/**
	 * 读完输入流 (如命令的输出), 按系统默认编码转为文本; 流由调用者关闭
	 * 
	 * @param input
	 * @return
	 * @throws IOException
	 */
	public static String copyLargeBuffered(InputStream input) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];
		int n;
		while ((n = input.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toString(Charset.defaultCharset());
	}
}
