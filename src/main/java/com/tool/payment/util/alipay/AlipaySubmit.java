/*
 * Makes Alipay MD5 signatures and an HTML form that submits itself to the gateway. buildRequest
 * drops empty values, signs what is left, adds sign and sign_type, and writes hidden inputs plus a
 * script that submits the form on load.
 */
package com.tool.payment.util.alipay;

import com.tool.payment.PaymentConfig;
import com.tool.payment.util.CommonUtil;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.DigestUtils;
import org.springframework.web.util.HtmlUtils;

/**
 * 支付宝 请求表单
 */
public class AlipaySubmit {

	private static final String ALIPAY_GATEWAY = "https://mapi.alipay.com/gateway.do?_input_charset=utf-8";

	/**
	 * 支付宝 MD5 签名: 按参数名排序 拼成 k=v&k=v (不含 sign, sign_type 和 空值), 直接接上 key, 小写十六进制
	 */
	public static String buildMysign(Map<String, String> params) {
		// Works on a copy, so the caller's map keeps its sign_type.
		Map<String, String> para = new HashMap<String, String>(params);
		para.remove("sign_type");
		// Example: {a=1, b=2, sign=x, sign_type=MD5} gives md5("a=1&b=2" + key). sign is dropped
		// by FormatBizQueryParaMap.
		String content = CommonUtil.FormatBizQueryParaMap(para, false) + PaymentConfig.getInstance().getAlipayKey();
		return DigestUtils.md5DigestAsHex(content.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 自动提交到支付宝网关的 HTML 表单, 含非空参数 和 签名
	 */
	public static String buildRequest(Map<String, String> params, String method, String buttonName) {
		StringBuffer sb = new StringBuffer();
		// method is written into the attribute without escaping.
		sb.append("<form id=\"alipaysubmit\" name=\"alipaysubmit\" action=\"" + ALIPAY_GATEWAY + "\" method=\"" + method + "\">");
		Map<String, String> para = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (StringUtils.isNotEmpty(entry.getValue())) {
				para.put(entry.getKey(), entry.getValue());
			}
		}
		// The sign is computed before sign_type is added, and buildMysign drops sign_type anyway.
		para.put("sign", buildMysign(para));
		para.put("sign_type", PaymentConfig.getInstance().getAlipaySignType());
		for (Map.Entry<String, String> entry : para.entrySet()) {
			// HashMap order makes the input order arbitrary. Values are escaped, names are not.
			sb.append("<input type=\"hidden\" name=\"" + entry.getKey() + "\" value=\"" + HtmlUtils.htmlEscape(entry.getValue(), "utf-8") + "\"/>");
		}
		// The button is hidden. The script that follows submits the form without a click.
		sb.append("<input type=\"submit\" value=\"" + buttonName + "\" style=\"display:none;\"></form>");
		sb.append("<script>document.forms['alipaysubmit'].submit();</script>");
		return sb.toString();
	}
}
