/*
 * The default notify service. Both callbacks only log the order (and the status, where one is
 * given) and return the order's own id.
 */
package com.tool.payment.service.impl;

import com.tool.payment.model.PayOrder;
import com.tool.payment.service.NotifyService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 支付 回调通知: 嵌入本模块的应用在此得知订单已支付或已退款; 本模块单独运行时只记日志
 */
@Service
public class NotifyServiceImpl implements NotifyService {

	private static final Logger logger = LoggerFactory.getLogger(NotifyServiceImpl.class);

	@Override
	public long weixinPayNotify(PayOrder payOrder, int status) {
		logger.info("支付回调通知:" + payOrder + "-" + status);
		return payOrder.getId();
	}

	@Override
	public long weixinRefundNotify(PayOrder payOrder) {
		logger.info("退款回调通知:" + payOrder);
		return payOrder.getId();
	}
}
