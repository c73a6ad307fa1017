/*
 * UTF-8 bytes of content plus "&key=" plus key, hashed with DigestUtils, which gives lower-case
 * hex.
 */
package com.tool.payment.util;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

public class MD5SignUtil {

	/**
	 * 微信签名: MD5(content&key=key), 小写十六进制
	 */
	public static String Sign(String content, String key) {
		return DigestUtils.md5DigestAsHex((content + "&key=" + key).getBytes(StandardCharsets.UTF_8));
	}
}
