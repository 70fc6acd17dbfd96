/*
 * Holds the progress of one download: the expected length taken from a URLConnection, a running
 * count of bytes received, a success flag and a status number that callers set (VersionDeal sets
 * -1 on failure).
 */
package com.obrira.koala.update.download;

import java.net.URLConnection;

public class DownloadInfo {

	private URLConnection connection;

	// 内容长度
	private int contentLength;

	// 已下载的长度
	private volatile int accordingDownload;

	// 开始时间
	private long startTime = System.currentTimeMillis();

	private boolean downloadSucceed = false;

	// 下载状态
	private int downloadStat = 0;

	public void setURLConnection(URLConnection connection) {
		this.connection = connection;
		this.contentLength = connection.getContentLength();
	}

	/**
	 * Adds to the count rather than replacing it; success is flagged once the total reaches the
	 * content length, never while the length is unknown (-1) or zero.
	 */
	public void setAccordingDownload(int according) {
		this.accordingDownload += according;
		if (contentLength > 0 && this.accordingDownload >= contentLength) {
			downloadSucceed = true;
		}
	}

	/**
	 * For example 512 of 2048 bytes gives 0.25; before setURLConnection the length is 0, so the
	 * result is not a fraction.
	 */
	public double downloadRatio() {
		return this.accordingDownload / (double) this.contentLength;
	}

	public boolean getDownloadSucceed() {
		return this.downloadSucceed;
	}

	public void setDownloadSucceed(boolean downloadSucceed) {
		this.downloadSucceed = downloadSucceed;
	}

	public int getDownloadStat() {
		return downloadStat;
	}

	public void setDownloadStat(int downloadStat) {
		this.downloadStat = downloadStat;
	}

}
