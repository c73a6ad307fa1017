package com.tool.payment.service;

import com.tool.payment.model.PayOrder;
import com.tool.payment.model.PayParams;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface PaymentProxyService {
	
	/**
	 * 创建支付订单，用于第三方创建
	 * @param product
	 * @param mode
	 * @param request
	 * @return
	 */
	public Map<String, String> createOrder(String product,String mode,HttpServletRequest request);
	
	/**
	 * 创建支付订单，用于 第三方创建
	 * @param params 支付订单参数 
	 * @param request
	 * @return
	 */
	public Map<String, String> createOrder(PayParams params,HttpServletRequest request);
	
	/**
	 * 支付回调通知，用于 第三方创建回调方法
	 * @param request
	 * @return
	 */
	public String payNotify(String product,String mode,HttpServletRequest request);
	
	/**
	 * 退款订单
	 * @param params
	 * @param request
	 * @return
	 */
	public Map<String, String> refundOrder(PayParams params, HttpServletRequest request);
	
	/**
	 * 支付平台 对账
	 * @param params
	 * @return Map<String, PayOrder> 对账成功订单 集合
	 */
	public Map<String,PayOrder> reconciliation(PayParams params);
	
}
