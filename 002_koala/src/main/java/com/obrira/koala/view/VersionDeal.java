/*
 * Checks for a newer version and, when one is offered, downloads it in the background over the
 * current koala.jar. getNewVersion reads the request address and current version from update.xml
 * beside the jar, asks the server, and answers OK, kocla, Yes or No; only Yes starts a download.
 * The download thread renames the current jar to .old, fetches the new one, records the new
 * version in the same parsed document and writes it back, restoring the .old file on failure.
 * Progress goes to one shared DownloadInfo that callers read through getDownloadInfo.
 */
package com.obrira.koala.view;

import com.obrira.koala.update.download.DownloadInfo;
import com.obrira.koala.update.download.UrlFileLoad;
import com.obrira.koala.update.perform.BatPerform;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * 版本管理 ,读取配置文件,解析版本号
 * 
 */
public class VersionDeal {
	/**
	 * Replaced in getNewVersion by requestUrl followed by version from update.xml before http()
	 * uses it.
	 */
	private static String url = "http://localhost:8081/koala/rest/getNewVersion.do?versionNo=1";
	private static final DownloadInfo di = new DownloadInfo();

	static class ReadConfig {
		private File file;
		private DocumentBuilderFactory dbf;
		private DocumentBuilder db;
		private Document document;

		public ReadConfig() throws Exception {
			this(BatPerform.getJarPath() + "/update.xml");
		}

		/**
		 * A missing file is reported as a NullPointerException carrying the path.
		 */
		public ReadConfig(String url) throws Exception {
			file = new File(url);
			if (!file.exists()) {
				throw new NullPointerException("update.xml不存在" + url);
			}

		}

		public Document intoXML() throws Exception {

			dbf = DocumentBuilderFactory.newInstance();
			db = dbf.newDocumentBuilder();
			document = db.parse(file);
			return document;
		}

		/**
		 * Must follow intoXML, which sets the document this writes back to the same file.
		 */
		public void flushXML() throws Exception {
			TransformerFactory factory = TransformerFactory.newInstance();// 创建转换器工厂的实例
			Transformer former = factory.newTransformer();// 创建转换器实例
			former.transform(new DOMSource(document), new StreamResult(file));
		}
	}

	/**
	 * 获取最新版本
	 */
	public static String getNewVersion() {
		try {
			ReadConfig readConfig = new ReadConfig();
			Document dom = readConfig.intoXML();
			Node updateNew = dom.getElementsByTagName("requestUrl").item(0);
			Node update = dom.getElementsByTagName("version").item(0);
			// The version text is appended directly, so a requestUrl ending in versionNo= and
			// version 1 gives an address ending in versionNo=1.
			url = updateNew.getTextContent()
					+ update.getTextContent();
			BatPerform.logStr(url);
			String re = http();
			BatPerform.logStr(re);
			// 没有升级
			if (re == null)
				return "OK";
			else if (re.equals("1"))
				return "OK";
			// 存在升级但 koala 还是运行
			else {
				BatPerform bp = new BatPerform();
				// kocla is returned when tasklist shows kocla.exe at least twice, and nothing is
				// downloaded.
				if (bp.isKoalaTask())
					return "kocla";
				// 开始下载
				else {
					updateExist(re, readConfig, update);
					return "Yes";
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			BatPerform.logStr(e);
		}
		return "No";
	}

	/**
	 * 下载策略
	 * 
	 * @param re
	 * @param readConfig
	 * @param update
	 * @throws Exception
	 */
	private static void updateExist(String re, ReadConfig readConfig, Node update) throws Exception {

		Thread th = new Thread(new Runnable() {

			@Override
			public void run() {
				KoalaFile kf = null;
				try {
					// A reply of 2.0,X gives version 2.0 and download address X; a reply without a
					// comma fails at index 1 and triggers the rollback.
					String[] arryStr = re.split(",");
					String jarPath = BatPerform.getJarPath();
					jarPath += "/koala.jar";
					KoalaFile k = new KoalaFile(jarPath);

					k.nowFileOld();
					// Set only after the rename succeeds, so a failed rename leaves nothing to
					// roll back.
					kf = k;
					BatPerform.logStr(jarPath);
					UrlFileLoad.copyURLToFile(arryStr[1], jarPath, di);

					// 更新 update.xml 中的版本号
					update.setTextContent(arryStr[0]);
					readConfig.flushXML();
					kf.deleteOldFile();
				} catch (Exception e) {
					BatPerform.logStr(e);
					e.printStackTrace();

					di.setDownloadStat(-1);
					if (kf != null)
						kf.rollbackOldFile();
				}
			}

		});
		th.start();
	}

	/**
	 * koala.jar 新旧文件处理
	 */
	static class KoalaFile {
		private String filePath;
		private String oldFilePath;

		public KoalaFile(String filePath) throws Exception {
			// 旧名称 koala.jar.old
			this.filePath = filePath;
			oldFilePath = filePath + ".old";

		}

		/**
		 * 
		 * 当前版本改名为 .old
		 */
		public void nowFileOld() throws Exception {

			File file = new File(filePath);

			// A missing jar is not an error: nothing is renamed and no exception is thrown.
			if (file.exists() && file.isFile()) {

				File old = new File(oldFilePath);

				if (!file.renameTo(old))// 改名为 .old
					throw new Exception();
				else {
					BatPerform.logStr("nowFileOld ： 文件修改成功 。 now : " + filePath + "，：old : " + oldFilePath);
				}

			}

		}

		/**
		 * 回退 恢复执行版本
		 */
		public void rollbackOldFile() {
			// Removes whatever partial download sits at the jar path, then puts the .old file back
			// under that name.
			File file = new File(filePath);
			file.delete();
			file = new File(filePath);
			File old = new File(oldFilePath);
			old.renameTo(file);// 重命名旧文件

		}

		/**
		 * 删除旧 koala.jar.old 文件
		 */
		public void deleteOldFile() {
			File old = new File(oldFilePath);
			old.delete();
			BatPerform.logStr("deleteOldFile : " + oldFilePath);
		}
	}

	/**
	 * 开始http 请求
	 * 
	 * @return
	 * @throws Exception
	 */
	private static String http() throws Exception {
		String result = UrlFileLoad.request(url);
		return result;
	}
	
	/**
	 * The same instance every download updates; callers poll it to follow progress.
	 */
	public static DownloadInfo getDownloadInfo(){
		return di;
	}

}
