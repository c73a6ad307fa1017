/*
 * The method is synchronized, so ids in one JVM strictly increase. More than 4096 calls in one
 * millisecond run ahead of the clock.
 */
package com.tool.payment.util;

/**
 * 订单id: 毫秒时间左移 12 位, 同一毫秒内顺序加一, 递增且不重复
 */
public class IdWorkerUtil {

	private static long lastId;

	public static synchronized Long getId() {
		long id = System.currentTimeMillis() << 12;
		if (id <= lastId) {
			id = lastId + 1;
		}
		lastId = id;
		return id;
	}
}
