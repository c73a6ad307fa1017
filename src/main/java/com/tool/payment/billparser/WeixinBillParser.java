/*
 * Reads a WeChat Pay bill file and turns it into a map of orders. The first line is the header and
 * is skipped. Each row after it becomes a PayOrder: a payment row, or a refund row with a negative
 * amount. Reading stops at the summary header.
 */
package com.tool.payment.billparser;

import com.tool.payment.model.PayOrder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * 微信对账单 解析: 首行为表头, 之后每行一笔交易 (各字段以 ` 开头, 逗号分隔), 以 "总交易单数" 开头的汇总表头及其后一行不是订单
 */
public class WeixinBillParser {

	/**
	 * @return 以商户订单号 (退款为商户退款单号) 为键的订单, 金额为分, 退款为负
	 */
	public static Map<String, PayOrder> parser(File file) throws IOException {
		Map<String, PayOrder> orders = new HashMap<String, PayOrder>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
		try {
			// This first read takes the header line and discards it, so the loop starts on the
			// first data row.
			String line = reader.readLine();
			// Stopping at the summary header also skips the totals row under it, because the loop
			// ends there and never reads it.
			while ((line = reader.readLine()) != null && !line.startsWith("总交易单数")) {
				// The -1 limit keeps trailing empty fields, so column positions stay fixed when
				// later columns are blank.
				String[] f = line.replace("`", "").split(",", -1);
				PayOrder payOrder;
				if ("REFUND".equals(f[9])) {
					payOrder = new PayOrder(Long.valueOf(f[15]), PayOrder.TYPE_REFUNDTOUSER, f[14], -yuan2fen(f[16]), f[9]);
				} else {
					payOrder = new PayOrder(Long.valueOf(f[6]), PayOrder.TYPE_USERPAY, f[5], yuan2fen(f[12]), f[9]);
				}
				// Two rows with the same key leave only the later row in the map.
				orders.put(String.valueOf(payOrder.getId()), payOrder);
			}
		} finally {
			reader.close();
		}
		return orders;
	}

	private static int yuan2fen(String yuan) {
		// For example, "1.50" becomes 150. Any digits past two decimals are cut off by intValue.
		return new BigDecimal(yuan).movePointRight(2).intValue();
	}
}
