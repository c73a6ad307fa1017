package com.tool.payment.service;

import com.tool.payment.model.PayOrder;

/**
 * 支付订单 存取
 */
public interface PayOrderService {

	/**
	 * 保存订单: 新订单插入, 已有订单更新
	 * @param payOrder
	 */
	public void savePayOrder(PayOrder payOrder);

	/**
	 * 获取关联id的支付成功订单
	 * @param workid 关联id
	 * @param payproduct 支付平台
	 * @param type 订单类型
	 * @return 没有时为 null
	 */
	public PayOrder getSuccessPayOrderByWorkid(long workid, int payproduct, int type);

	public PayOrder getPayOrderById(Long id);
}
