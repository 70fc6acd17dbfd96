/*
 * Loads the settings file once, when the class is first used. Lookups are answered from the file
 * unless a system property of the same key is set.
 */
package com.obrira.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 读取类路径上的设置文件 /koala.properties（UTF-8）。
 * 同名的 JVM 系统属性（-Dkey=value）优先于文件中的值。
 */
public class PropertyUtil {

	private static final Properties PROPERTIES = new Properties();

	static {
		// try-with-resources closes the stream once loading ends.
		try (InputStream in = PropertyUtil.class.getResourceAsStream("/koala.properties")) {
			PROPERTIES.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			// A read failure becomes an unchecked exception thrown during class initialisation, so
			// the class cannot be used afterwards.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * 无此设置时返回 null
	 */
	public static String getProperty(String key) {
		// The file's value is passed as the default, so a -D value wins even when the file has the
		// key.
		return System.getProperty(key, PROPERTIES.getProperty(key));
	}
}
