/*
 * Formats a date as yyyyMMdd in the JVM's default time zone.
 */
package com.tool.payment.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/**
	 * yyyyMMdd, 微信账单日期
	 */
	public static String getDate(Date date) {
		return new SimpleDateFormat("yyyyMMdd").format(date);
	}
}
