package com.tool.payment.enums;

/**
 * 支付平台, name 即 URL 中的 product
 */
public enum ProductEnum {
	WEIXIN("weixin"), ALIPAY("alipay");

	public final String name;

	private ProductEnum(String name) {
		this.name = name;
	}
}
