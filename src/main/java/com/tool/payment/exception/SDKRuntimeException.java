/*
 * A checked exception that carries only a message. Callers catch it around getSignStr.
 */
package com.tool.payment.exception;

/**
 * 支付接口调用异常 (如签名密钥为空)
 */
public class SDKRuntimeException extends Exception {

	private static final long serialVersionUID = 1L;

	public SDKRuntimeException(String message) {
		super(message);
	}
}
