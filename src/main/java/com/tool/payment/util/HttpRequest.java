/*
 * A small POST client on HttpURLConnection. post sends the body as UTF-8 text/xml and returns the
 * raw response bytes. sendPost decodes those bytes as text, and downFile writes them to a file.
 * Both log and return null on IOException. HttpsRequest reuses post with its own socket factory.
 */
package com.tool.payment.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.FileCopyUtils;
import org.springframework.util.StreamUtils;

public class HttpRequest {
	private static final Logger logger = LoggerFactory.getLogger(HttpRequest.class);

	/**
	 * POST 请求, 返回响应文本; 失败时为 null
	 */
	public static String sendPost(String url, String body) {
		try {
			// The response is decoded as UTF-8 whatever charset the server declares.
			return new String(post(url, body, null), StandardCharsets.UTF_8);
		} catch (IOException e) {
			logger.error("POST 请求失败:" + url, e);
			return null;
		}
	}

	/**
	 * 请求体 文本
	 */
	public static String requestToString(HttpServletRequest request) throws IOException {
		// Reads the whole request body. The servlet input stream can be read only once.
		return StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8);
	}

	/**
	 * POST 请求, 把响应写入 filePath; 失败时为 null
	 */
	public static File downFile(String url, String filePath, String body) {
		File file = new File(filePath);
		try {
			// The whole response is held in memory first. An error status makes getInputStream
			// throw, so no file is written then.
			byte[] content = post(url, body, null);
			// getAbsoluteFile ensures there is a parent even for a bare file name. Any missing
			// folders are created.
			file.getAbsoluteFile().getParentFile().mkdirs();
			FileCopyUtils.copy(content, file);
			return file;
		} catch (IOException e) {
			logger.error("下载文件失败:" + url, e);
			return null;
		}
	}

	/**
	 * POST UTF-8 请求体; https 地址使用 socketFactory (可为 null)
	 */
	static byte[] post(String url, String body, SSLSocketFactory socketFactory) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// A factory passed with a plain http URL is ignored.
		if (socketFactory != null && conn instanceof HttpsURLConnection) {
			((HttpsURLConnection) conn).setSSLSocketFactory(socketFactory);
		}
		// Without doOutput the connection refuses getOutputStream, so no body could be sent.
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		OutputStream out = conn.getOutputStream();
		out.write(body.getBytes(StandardCharsets.UTF_8));
		out.close();
		// This is read only after the request body is closed, which completes the request.
		return StreamUtils.copyToByteArray(conn.getInputStream());
	}
}
