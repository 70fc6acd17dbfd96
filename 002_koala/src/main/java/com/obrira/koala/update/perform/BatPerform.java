/*
 * Handles the file side of the self-update next to the running jar. The jar's directory is worked
 * out once at class load, and fixed paths are built from it for the executable, update.xml, the
 * update.txt log and the koala jars; the log is also opened for appending then. Instance methods
 * check running tasks through tasklist, read or promote the version in update.xml, swap the
 * current and new jars, and run commands whose output goes to the shared log. The static logStr
 * methods write to the same stream, so other classes can log without an instance.
 */
package com.obrira.koala.update.perform;

import com.obrira.koala.update.download.UrlFileLoad;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class BatPerform {
	// 可执行本地代码 exe
	private static final String KOALA_EXE = "codeKocla.exe";
	// 启动 exe 的 bat 脚本
	private static final String KOALA_BAT = "update.bat";
	// 版本信息
	private static final String UPDATE_XML = "update.xml";
	// 自更新jar 名字
	private static final String APP_UDATE_JAR = "/appUpdate.jar";
	// 任务栏 koala
	private static final String KOALA_TASK = "kocla.exe";

	private static FileOutputStream fos;

	private static String JAR_PATH_NO = "";
	static {
		try {
			// The code source path with "/appUpdate.jar" removed, so a jar at
			// /C:/app/appUpdate.jar gives /C:/app; on failure the path stays empty.
			JAR_PATH_NO = BatPerform.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath()
					.replace(APP_UDATE_JAR, "");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	public static final String JAR_PATH = JAR_PATH_NO;
	// 用引号括起的 exe 完整路径 (去掉开头的 /)
	private static final String KOALA_EXE_PATH = "\"" + JAR_PATH.substring(1, JAR_PATH.length()) + "\\" + KOALA_EXE
			+ "\"";
	private static final String START_KOALA_BAT = JAR_PATH + "\\" + KOALA_BAT;
	private static final String UPDATE_XML_PATH = JAR_PATH + "\\" + UPDATE_XML;
	private static final String UPDATE_LOG_TXT = JAR_PATH + "\\" + "update.txt";
	// koala JAR路径
	private static final String KOALA_JAR = JAR_PATH + "\\" + "koala.jar";
	// 新 JAR路径
	private static final String KOALA_NEW_JAR = JAR_PATH + "\\" + "koala-new.jar";
	// 旧 JAR路径
	private static final String KOALA_OLD_JAR = JAR_PATH + "\\" + "koala-old.jar";

	private static final String CHAR_SET = "UTF-8";

	private static File file;

	static {
		try {

			// This local shadows the static field, which is set to update.xml after the try; any
			// failure here leaves fos null, after which every log call silently does nothing.
			File file = new File(UPDATE_LOG_TXT);
			boolean b = file.createNewFile();
			System.out.print(b);

			// Opened in append mode, so each run adds the jar directory as a new line to the
			// existing log.
			fos = new FileOutputStream(file, true);
			fos.write(JAR_PATH.getBytes());
			fos.write("\n".getBytes());
		} catch (Exception e) {
		}
		file = new File(UPDATE_XML_PATH);
	}

	public BatPerform(boolean inInWtr) {

	}

	private boolean isInWtri = false;

	public BatPerform() {

	}

	/**
	 * 启动 koala
	 */
	public void startKoala() {
		String results = cmdResultsNoEx(KOALA_EXE);
		log("KOALA_EXE : " + KOALA_EXE);
		log("startKoala" + results);

	}

	/**
	 * 返回 tasklist 的输出
	 */
	public String checkKoalaTask() {
		String cmd = "tasklist";
		String results = cmdResultsNoEx(cmd);
		return results;
	}

	/**
	 * 检测true 存在 false 不存在
	 */
	public boolean isKoalaTask() {
		String results = checkKoalaTask();

		// Position just past the first kocla.exe match; only a second match after it counts as
		// already running, so a single entry returns false. With no match the index is -1 + 9 = 8
		// and the search still finds nothing. A null tasklist result throws NullPointerException
		// here.
		int koala = results.indexOf(KOALA_TASK) + KOALA_TASK.length();

		logStr("koala :" + koala);
		logStr("koala : " + results.substring(koala));
		if (results.indexOf(KOALA_TASK, koala) > -1) {
			logStr("  已经存在 " + KOALA_TASK);
			return true;
		}
		return false;
	}

	/**
	 * 检测是否存在 koala
	 * 
	 * @param results
	 *            cmd 运行结构
	 * @return true 存在 false 不存在
	 */
	public boolean updateCheckKoalTashResults(String results) {

		// Unlike the check below, one codeKocla.exe match in the output is enough.
		if (results.indexOf(KOALA_EXE) > -1) {
			// 存在 新更新的 koala 已经启动
			return true;
		}
		return false;
	}

	/**
	 * 主程序结构 检测
	 */
	public boolean mianCheckKoalaTaskResults(String results) {
		// Needs two codeKocla.exe matches: the second search starts 13 characters, the name's
		// length, past the first.
		int koala = results.indexOf(KOALA_EXE);
		if (results.indexOf(KOALA_EXE, koala + KOALA_EXE.length()) > -1) {
			// 存在 新更新的 koala 已经启动
			return true;
		}
		return false;
	}

	/**
	 * 用新版本 替换旧版本
	 */
	public void updateVersionData() {
		// Moves the text of updateNew into update, blanks updateNew to two spaces, then rewrites
		// update.xml in place; a missing tag raises NullPointerException, which is only printed,
		// and the file is left unchanged.
		if (file.isFile()) {
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();

				Document document = db.parse(file);

				Node updateNew = document.getElementsByTagName("updateNew").item(0);
				Node update = document.getElementsByTagName("update").item(0);
				update.setTextContent(updateNew.getTextContent());

				updateNew.setTextContent("  ");
				// 更新完成后
				TransformerFactory factory = TransformerFactory.newInstance();// 创建转换器工厂的实例
				Transformer former = factory.newTransformer();// 创建转换器实例
				former.transform(new DOMSource(document), new StreamResult(file));

			} catch (Exception e) {
				e.printStackTrace();

			}
		}
	}

	/**
	 * 版本检测
	 * 
	 * @return
	 */
	public String detectionVersion() {
		// Stays null when update.xml is missing, cannot be parsed or has no update element.
		String str = null;
		if (file.isFile()) {
			try {
				// 创建解析器工厂
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// 解析器工厂创建解析器
				DocumentBuilder db = dbf.newDocumentBuilder();
				// 等待解析文档
				Document document = db.parse(file);
				// 获取 update 标签
				Node update = document.getElementsByTagName("update").item(0);

				if (update != null) {

					str = update.getTextContent();
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
		return str;

	}

	/**
	 * 删除更新文件
	 */
	public void deleteUpdateFile() {
		// Deletes koala-new.jar if present and logs the path with the result of delete.
		File old = new File(KOALA_NEW_JAR);
		if (old.exists()) {
			boolean db = old.delete();
			log("\u027e\ufffd\ufffd\ufffd\u013c\ufffd\ufffd\ufffd" + KOALA_NEW_JAR + "  \u03aa:" + db);
		}
	}

	/**
	 * 更新失败
	 */
	public void updateFailure() {
		String cmd = "";
		cmdResultsNoEx(cmd);
	}

	/**
	 * 回滚版本 返回 0 完成, 1 koala.jar 不存在, 2 新 jar 不存在
	 */
	public int rollbackVersion() {
		// Swaps koala.jar and koala-new.jar through koala-old.jar in three renames; 0 is returned
		// whenever both files exist, whatever the renames return.
		File old = new File(KOALA_JAR);
		log("");
		if (old.exists() && old.isFile()) {

			File newJar = new File(KOALA_NEW_JAR);
			if (newJar.isFile()) {

				File oldJar = new File(KOALA_OLD_JAR);
				if (old.renameTo(oldJar))// 当前 jar 改名为 old
				{
					oldJar = new File(KOALA_JAR);
					if (newJar.renameTo(oldJar))// 重命名新文件
					{
						oldJar = new File(KOALA_NEW_JAR);
						old = new File(KOALA_OLD_JAR);
						old.renameTo(oldJar);// 重命名旧文件
						log("rollbackVersion");
					}
				}
				return 0;
			} else {
				return 2;
			}
		} else {
			return 1;
		}
	}

	/**
	 * 运行命令并返回标准输出, 出错时返回 null
	 * 
	 * @param cmd
	 * @return
	 * @throws Exception
	 */
	public String cmdResults(String cmd) throws Exception {
		InputStream is = null;
		try {
			// Runtime.exec splits the string on whitespace and runs it directly, without a shell.
			Process ps = Runtime.getRuntime().exec(cmd);

			is = ps.getInputStream();

			// Standard output is read to its end before standard error, and both are logged before
			// waiting for the process to exit.
			String str = UrlFileLoad.copyLargeBuffered(is);

			log(str);
			String strE = UrlFileLoad.copyLargeBuffered(ps.getErrorStream());

			log(strE);
			ps.waitFor();

			return str;
		} catch (Exception ioe) {
			ioe.printStackTrace();
			log("message : " + ioe.getMessage());
			return null;
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 有的情况不处理异常
	 * 
	 * @param cmd
	 * @return
	 */
	public String cmdResultsNoEx(String cmd)

	{
		try {
			// cmdResults already returns null on its own failures, so callers of either method
			// must handle null.
			return cmdResults(cmd);
		} catch (Exception ioe) {

			ioe.printStackTrace();
		}

		return null;
	}

	/**
	 * @return the jarPath
	 */
	public static String getJarPath() {
		return JAR_PATH;
	}

	/**
	 * Writes the text in UTF-8 with a trailing newline to update.txt; any failure, including a
	 * null stream or a null str, is ignored.
	 */
	public void log(String str) {
		try {
			fos.write(str.getBytes(CHAR_SET));
			fos.write("\n".getBytes());
		} catch (Exception e) {
		}

	}

	/**
	 * log 堆栈信息
	 */
	public void log(Exception e) {

		// A null message writes nothing; one line then follows per stack frame.
		log(e.getMessage());

		for (StackTraceElement s : e.getStackTrace()) {
			log(s.toString());
		}
	}

	/**
	 * 静态写日志
	 * 
	 * @param str
	 */
	public static void logStr(String str) {
		// Static twin of log on the same stream, used where no instance exists, such as in
		// VersionDeal.
		try {
			fos.write(str.getBytes(CHAR_SET));
			fos.write("\n".getBytes());
		} catch (Exception e) {
		}

	}

	/**
	 * 日志 堆栈信息
	 */
	public static void logStr(Exception e) {

		logStr(e.getMessage());

		for (StackTraceElement s : e.getStackTrace()) {
			logStr(s.toString());
		}
	}

	/**
	 * Running the class only loads it, which runs the static blocks that create update.txt and
	 * write the jar directory into it.
	 */
	public static void main(String[] args) {

		new BatPerform();

	}

}
