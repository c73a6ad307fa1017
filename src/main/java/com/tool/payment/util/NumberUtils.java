/*
 * Unboxes the Integer, so null throws. For example, 5 becomes "0.05".
 */
package com.tool.payment.util;

import java.math.BigDecimal;

public class NumberUtils {

	/**
	 * 分 转 元, 如 12345 -> "123.45"
	 */
	public static String fen2yuan(Integer fen) {
		return BigDecimal.valueOf(fen, 2).toPlainString();
	}
}
