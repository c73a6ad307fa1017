/*
 * Loads a named properties file, first from the fixed configuration directory and, if that fails,
 * from the classpath root, then serves string and integer lookups with fallbacks. Read failures
 * are only logged, leaving the object empty so lookups return their defaults.
 */
package com.tool.payment.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.UrlResource;

public class ToolProperties extends Properties{

	private static final long serialVersionUID = 7889963496875417859L;

	private final static Logger logger = LoggerFactory.getLogger(ToolProperties.class);

	/**
	 * Public and mutable; the name is appended directly, so it must end with a slash and be set
	 * before construction.
	 */
	public static String confPath = "file:/datum/data/conf/";

	public ToolProperties(String name) {
		FileInputStream inputStream = null;
		try {
			inputStream = getFileInputStream(name);
			if (inputStream == null) {
				// Caught just below, so a missing file only logs and yields empty properties.
				throw new RuntimeException("读取配置文件失败");
			}
			this.load(inputStream);
		} catch (Exception e) {
			logger.info("读取配置文件错误");
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private FileInputStream getFileInputStream(String name) {
		String realPath = null;
		FileInputStream inputStream = null;
		try {
			UrlResource urlResource = new UrlResource(confPath + name);
			realPath = urlResource.getFile().getAbsolutePath();
			inputStream = new FileInputStream(new File(realPath));
		} catch (Exception e1) {
			logger.info("读取配置文件错误1", realPath);
			// fall back to the classpath root
			try {
				// Resolves the classpath root directory; the name is then appended as a plain
				// path.
				realPath =ToolProperties.class.getClassLoader().getResource("").toURI().getPath();
				inputStream = new FileInputStream(new File(realPath + name));
			} catch (Exception e2) {
				logger.info("读取配置文件错误2", realPath);
			}
		}
		return inputStream;
	}

	public String getString(String key) {
		logger.debug(key);
		if (this.getProperty(key) != null) {
			return this.getProperty(key);
		} else {
			return "";
		}
	}

	public String getString(String key, String defaultValue) {
		logger.debug(key);
		if (this.getProperty(key) != null) {
			return this.getProperty(key);
		} else {
			return defaultValue;
		}
	}

	public Integer getInt(String key, Integer defaultValue) {
		logger.debug(key);
		if (this.getProperty(key) != null) {
			// A non-numeric value throws NumberFormatException; the default applies only when the
			// key is absent.
			return Integer.valueOf(this.getProperty(key));
		} else {
			return defaultValue;
		}
	}

}
