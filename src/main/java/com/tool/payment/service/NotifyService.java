package com.tool.payment.service;

import com.tool.payment.model.PayOrder;

/**
 * 支付 回调通知
 */
public interface NotifyService {
	
	/**
	 * 微信支付回调通知
	 * @param payOrder
	 * @param status 状态
	 * @return
	 */
	public long weixinPayNotify(PayOrder payOrder, int status);
	
	/**
	 * 微信退款回调通知 
	 * @param payOrder
	 */
	public long weixinRefundNotify(PayOrder payOrder);
}
