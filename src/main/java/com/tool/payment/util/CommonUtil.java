/*
 * Makes random nonces, and builds the sorted, filtered parameter string used for signing.
 */
package com.tool.payment.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class CommonUtil {

	/**
	 * 32 位随机字符串
	 */
	public static String CreateNoncestr() {
		// A UUID string has 36 characters. Taking out the four hyphens leaves 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * 按参数名排序 拼成 k=v&k=v, 不含 sign 和 空值
	 * @param urlencode 值是否 URL 编码
	 */
	public static String FormatBizQueryParaMap(Map<String, String> paraMap, boolean urlencode) {
		StringBuffer sb = new StringBuffer();
		try {
			// The TreeMap copy sorts keys in String order, so {b=2, a=1, empty=, sign=x} gives
			// "a=1&b=2".
			for (Map.Entry<String, String> entry : new TreeMap<String, String>(paraMap).entrySet()) {
				String value = entry.getValue();
				if ("sign".equals(entry.getKey()) || StringUtils.isEmpty(value)) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append("&");
				}
				// URLEncoder uses form encoding, so a space becomes "+".
				sb.append(entry.getKey()).append("=").append(urlencode ? URLEncoder.encode(value, "utf-8") : value);
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported in Java, so this branch does not happen in practice.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
