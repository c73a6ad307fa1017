/*
 * Routes each payment call to the Weixin or Alipay service bean chosen by product name, which is
 * looked up from the Spring context on every call. The create methods first build the relative
 * notify path "notify/<product>/<mode>", and the chosen service prefixes it with the caller's base
 * URL. The notice therefore arrives carrying the same product and mode that payNotify needs to
 * pick the service again.
 */
package com.tool.payment.service.impl;

import com.tool.payment.enums.ProductEnum;
import com.tool.payment.model.PayOrder;
import com.tool.payment.model.PayParams;
import com.tool.payment.service.PaymentProxyService;
import com.tool.payment.service.PaymentService;
import com.tool.payment.spring.SpringContextHolder;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PaymentProxyServiceImpl implements PaymentProxyService{

	private static final Logger logger = LoggerFactory.getLogger(PaymentProxyServiceImpl.class);

	@Override
	public Map<String, String> createOrder(String product, String mode, HttpServletRequest request) {
		// For example, product "p" and mode "m" give "notify/p/m".
		String notifyUrl = "notify/"+product+"/"+mode;
		return getPaymentService(product, mode).createOrder(product, mode, notifyUrl, request);
	}

	@Override
	public Map<String, String> createOrder(PayParams params, HttpServletRequest request) {
		String product =params.getProduct();
		String mode =params.getMode();
		String notifyUrl = "notify/"+product+"/"+mode;
		return getPaymentService(product, mode).createOrder(notifyUrl, params, request);
	}

	@Override
	public String payNotify(String product, String mode, HttpServletRequest request) {
		return getPaymentService(product, mode).payNotify(request);
	}

	@Override
	public Map<String, String> refundOrder(PayParams params, HttpServletRequest request) {
		String product =params.getProduct();
		String mode =params.getMode();
		return getPaymentService(product, mode).refundOrder(params);
	}

	@Override
	public Map<String, PayOrder> reconciliation(PayParams params) {
		String product =params.getProduct();
		String mode =params.getMode();
		return getPaymentService(product, mode).reconciliation(params);
	}	
	
	/**
	 * Only product selects the bean; mode is passed in but never read. A null product throws
	 * NullPointerException, and an unmatched one is logged and throws RuntimeException.
	 */
	private PaymentService getPaymentService(String product,String mode){
		PaymentService paymentService = null;
		if (product.equals(ProductEnum.WEIXIN.name)) {
			paymentService = SpringContextHolder.getBean(WeixinPaymentServiceImpl.class);
		} else if (product.equals(ProductEnum.ALIPAY.name)) {
			paymentService = SpringContextHolder.getBean(AlipayPaymentServiceImpl.class);
		}
		if (paymentService == null) {
			logger.error("ProxyServiceImpl 没有匹配到代理的支付实现");
			throw new RuntimeException("ProxyServiceImpl 没有匹配到代理的支付实现: " + product);
		}
		return paymentService;
	}
}
