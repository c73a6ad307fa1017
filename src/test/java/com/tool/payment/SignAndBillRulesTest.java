/*
 * Unit tests without Spring. One checks both signing rules against MD5 strings built by hand,
 * using keys from the loaded configuration. The other feeds a hand-written bill file through
 * WeixinBillParser.
 */
package com.tool.payment;

import static org.junit.Assert.assertEquals;

import com.tool.payment.billparser.WeixinBillParser;
import com.tool.payment.model.PayOrder;
import com.tool.payment.util.alipay.AlipaySubmit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.util.DigestUtils;
import org.springframework.util.FileCopyUtils;

public class SignAndBillRulesTest {

	/**
	 * 按参数名排序, 不含 sign 和 空值; 微信接 &key= 后大写, 支付宝 (另不含 sign_type) 直接接 key 后小写
	 */
	@Test
	public void signRules() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("b", "2");
		params.put("a", "1");
		params.put("empty", "");
		// Keys go in unsorted, with one empty value and a sign, so the expected string "a=1&b=2"
		// shows sorting and both exclusions.
		params.put("sign", "x");
		// WeChat appends "&key=" plus the key and expects upper-case hex.
		assertEquals(md5("a=1&b=2&key=devpartnerkey0000000000000000001").toUpperCase(), PaymentConfig.getInstance().getSignStr(params));
		params.put("sign_type", "MD5");
		// sign_type is now present but still left out. The key follows with no separator, and the
		// hex is lower case.
		assertEquals(md5("a=1&b=2devalipaykey00000000000000000001"), AlipaySubmit.buildMysign(params));
	}

	@Test
	public void billParserSkipsHeaderAndSummary() throws Exception {
		File file = File.createTempFile("weixin_bill", ".txt");
		file.deleteOnExit();
		// The %s slots fill the status, the WeChat refund id, the merchant refund number and the
		// refund amount. %% gives a literal %.
		String row = "`2026-12-17 10:00:00,`wx1,`1900000001,`0,`WEB,`4200,`101,`o1,`JSAPI,`%s,`CFT,`CNY,`1.50,`0.00,`%s,`%s,`%s,`0.00,`ORIGINAL,`SUCCESS,`payment,`,`0.00,`0.60%%\n";
		// A header line, a SUCCESS row for 101, a REFUND row for 102, then the summary header and
		// totals row, which must not become orders.
		FileCopyUtils.copy(("交易时间,公众账号ID,商户号\n" + String.format(row, "SUCCESS", "0", "0", "0.00") + String.format(row, "REFUND", "5000", "102", "1.50")
				+ "总交易单数,总交易额,总退款金额,总代金券或立减优惠退款金额,手续费总金额\n`2,`1.50,`1.50,`0.00,`0.00\n").getBytes(StandardCharsets.UTF_8), file);
		Map<String, PayOrder> orders = WeixinBillParser.parser(file);
		assertEquals(2, orders.size());
		// 1.50 yuan becomes 150 fen, and the WeChat order id 4200 becomes outtradeno.
		assertEquals(150, (int) orders.get("101").getMoney());
		assertEquals("4200", orders.get("101").getOuttradeno());
		// The refund keeps its amount negated, and takes its WeChat refund id 5000 as outtradeno.
		assertEquals(-150, (int) orders.get("102").getMoney());
		assertEquals("5000", orders.get("102").getOuttradeno());
	}

	private String md5(String text) {
		return DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8));
	}
}
