package com.tool.payment.enums;

/**
 * 支付方式: 扫码支付 和 公众号支付, name 即 URL 中的 mode
 */
public enum ModeEnum {
	NATIVE("native"), JSAPI("jsapi");

	public final String name;

	private ModeEnum(String name) {
		this.name = name;
	}
}
