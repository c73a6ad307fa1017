/*
 * Shared helpers for the payment services. They cover the application root URL, flattening request
 * parameters, checking the signature on a WeChat notify and its two result codes, and saving a new
 * status on an order. The helpers do not call each other. The only state is the two injected
 * services.
 */
package com.tool.payment.service;

import com.tool.payment.PaymentConfig;
import com.tool.payment.exception.SDKRuntimeException;
import com.tool.payment.model.PayOrder;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 支付实现类 的公共部分
 */
public abstract class AbstractPaymentService {
	private static final Logger logger = LoggerFactory.getLogger(AbstractPaymentService.class);

	@Autowired
	protected PayOrderService payOrderService;

	@Autowired
	protected NotifyService notifyService;

	/**
	 * 应用的根地址, 以 / 结尾, 如 http://host:8080/context/
	 */
	protected String getUrl(HttpServletRequest request) {
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath() + "/";
	}

	/**
	 * 更新订单 状态 和 第三方交易号
	 */
	protected PayOrder updatePayOrder(Object payorderid, int status, String outtradeno, boolean flag) {
		// The id can be any object whose string form is a number. getPayOrderById gives null when
		// no row matches, so an unknown id ends in a NullPointerException at setStatus.
		PayOrder payOrder = payOrderService.getPayOrderById(Long.valueOf(String.valueOf(payorderid)));
		payOrder.setStatus(status);
		payOrder.setOuttradeno(outtradeno);
		payOrder.setUpdatetime(new Date());
		// savePayOrder merges by id, so this overwrites the stored row.
		payOrderService.savePayOrder(payOrder);
		return payOrder;
	}

	/**
	 * 请求参数 转为 Map, 多个值用 "," 连接
	 * @param flag true 时把值按 ISO-8859-1 取字节 再按 UTF-8 解码
	 */
	protected Map<String, String> getParams(Map requestParams, boolean flag) {
		Map<String, String> params = new HashMap<String, String>();
		for (Object name : requestParams.keySet()) {
			// Each value is taken to be a String[], as a servlet parameter map gives. Several
			// values are joined, so {"a","b"} becomes "a,b".
			String value = StringUtils.join((String[]) requestParams.get(name), ",");
			if (flag) {
				// Each ISO-8859-1 character maps back to exactly one byte. This recovers UTF-8
				// text that was decoded with the wrong charset.
				value = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			}
			params.put((String) name, value);
		}
		return params;
	}

	/**
	 * 微信通知 签名验证
	 */
	protected boolean weixinVerify(Map<String, String> params) {
		try {
			// A signature is computed again from the parameters and compared with the sign value.
			// A missing sign compares against null and gives false.
			return params != null && PaymentConfig.getInstance().getSignStr(params).equals(params.get("sign"));
		} catch (SDKRuntimeException e) {
			logger.error("微信通知签名验证失败" + e.getMessage());
			return false;
		}
	}

	/**
	 * 微信通知 是否支付成功
	 */
	protected boolean handleWeiXinNotify(Map<String, String> params) {
		// Both codes must be SUCCESS. A correctly signed notify whose result_code is FAIL gives
		// false.
		return "SUCCESS".equals(params.get("return_code")) && "SUCCESS".equals(params.get("result_code"));
	}
}
