package com.tool.payment.util.alipay;

import java.util.Map;

/**
 * 支付宝 通知验证
 */
public class AlipayNotify {

	/**
	 * 通知的 sign 与其余参数的签名一致时为 true
	 */
	public static boolean verify(Map<String, String> params) {
		return AlipaySubmit.buildMysign(params).equals(params.get("sign"));
	}
}
