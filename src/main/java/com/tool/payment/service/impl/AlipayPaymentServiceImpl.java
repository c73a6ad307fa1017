/*
 * Builds Alipay direct-pay requests and handles Alipay's asynchronous payment notices. The
 * request-based createOrder wraps the money, workid, userid and base URL in PayParams and
 * delegates to the PayParams overload. That overload saves a PayOrder first and then returns the
 * HTML form from AlipaySubmit under the "html" key. payNotify checks the notice signature, marks
 * the stored order successful on a finished or successful trade, and forwards it to notifyService.
 */
package com.tool.payment.service.impl;

import com.tool.payment.PaymentConfig;
import com.tool.payment.model.PayOrder;
import com.tool.payment.model.PayParams;
import com.tool.payment.service.AbstractPaymentService;
import com.tool.payment.service.PaymentService;
import com.tool.payment.util.IdWorkerUtil;
import com.tool.payment.util.NumberUtils;
import com.tool.payment.util.alipay.AlipayNotify;
import com.tool.payment.util.alipay.AlipaySubmit;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 支付宝 支付实现类
 */
@Service
public class AlipayPaymentServiceImpl extends AbstractPaymentService implements PaymentService {
	private static final Logger logger = LoggerFactory.getLogger(AlipayPaymentServiceImpl.class);

	@Override
	public Map<String, String> createOrder(String product, String mode, String notifyUrl, HttpServletRequest request) {
		// money and userid are parsed from request parameters, so a missing or non-numeric value
		// throws before any order is saved; openid is passed as null for Alipay.
		PayParams params = new PayParams(product, mode, 
				Integer.valueOf(request.getParameter("money")),
				request.getParameter("workid"),
				Long.valueOf(request.getParameter("userid")),
				null,
				getUrl(request)
				);
		return createOrder(notifyUrl, params, request);
	}

	@Override
	public Map<String, String> createOrder(String notifyUrl, PayParams params, HttpServletRequest request) {
		// 获取参数
		long workid =Long.parseLong(String.valueOf(params.getWorkid()));
		int money =params.getMoney();
		long operateid =params.getUserid();
		// 创建订单
		PayOrder payOrder = new PayOrder(IdWorkerUtil.getId(), PayOrder.PAYPRODUCT_ALIPAY, PayOrder.TYPE_USERPAY, workid, money, operateid);
		// 保存订单
		payOrderService.savePayOrder(payOrder);
		String mode =params.getMode();
		// 记录请求日志
		logger.info("开始创建支付宝支付单:"+payOrder+"-"+request.getRemoteAddr()+"-"+mode+"-"+money);
		// 组建 异步通知 地址
		notifyUrl = params.getPreurl()+notifyUrl;
		// 获取参数
		PaymentConfig config = PaymentConfig.getInstance();
		// 把请求参数打包成数组
		Map<String, String> sParaTemp = new HashMap<String, String>();
		// The order is saved before the form is built, so a failure below leaves a saved order
		// with no Alipay request. out_trade_no is that order's id, which lets the notice find it
		// again.
		sParaTemp.put("service", "create_direct_pay_by_user");
		// 商户号
		sParaTemp.put("partner", config.getAlipayPartner());
		sParaTemp.put("_input_charset", config.getAlipayInputCharset());
		//支付类型
		sParaTemp.put("payment_type", "1");
		//服务器异步通知页面路径
		sParaTemp.put("notify_url", notifyUrl);
		//页面跳转同步通知页面路径
		sParaTemp.put("return_url", params.getPreurl()+"alipay/directpay/returnurl");
		//卖家支付宝帐户
		sParaTemp.put("seller_email", config.getAlipaySellerEmail());
		//商户订单号
		sParaTemp.put("out_trade_no", String.valueOf(payOrder.getId()));
		//订单名称
		sParaTemp.put("subject", "");
		//付款金额
		sParaTemp.put("total_fee",NumberUtils.fen2yuan(payOrder.getMoney()));
		//订单描述
		sParaTemp.put("body", "");
		//商品展示地址
		sParaTemp.put("show_url", "");
		//防钓鱼时间戳
		sParaTemp.put("anti_phishing_key", "");
		//客户端的IP地址
		sParaTemp.put("exter_invoke_ip", "");
		// 请求结果集
		try {
			Map<String, String> result = new HashMap<String, String>();
			// buildRequest renders the parameters as a form using method "get" and the given
			// button text. Any exception is logged and turned into the RuntimeException below.
			String shtmlText = AlipaySubmit.buildRequest(sParaTemp, "get", "确认");
			result.put("html", shtmlText);
			return result;
		} catch (Exception e) {
			logger.error("生成支付宝订单失败：",e);
		}
		throw new RuntimeException("生成支付宝订单失败");
	}

	@Override
	public String payNotify(HttpServletRequest request) {
		try {
			// The signature is first checked on parameters built with getParams(..., true) and
			// rechecked with false only if that fails; a notice failing both checks returns
			// "fail".
			Map requestParams = request.getParameterMap();
			Map<String, String> params = getParams(requestParams, true);
			// 判断是否有签名
			boolean flag = AlipayNotify.verify(params);
			if(!flag){
				params = getParams(requestParams, flag);
				// 判断是否有签名
				flag = AlipayNotify.verify(params);
			}

			//获取支付宝返回参数
			String outTradeNo = request.getParameter("out_trade_no");
			String tradeNo = request.getParameter("trade_no");
			String tradeStatus = request.getParameter("trade_status");
			if(!flag){
				return "fail";
			}
			//直接保存支付宝的状态参数
			if(tradeStatus.equals("TRADE_FINISHED") || tradeStatus.equals("TRADE_SUCCESS")){
				// 支付成功
				int status = PayOrder.STATUS_SUCCESS;
				// Only TRADE_FINISHED and TRADE_SUCCESS update the order, and the shared
				// weixinPayNotify callback is used for Alipay orders too. Any other status falls
				// through to "success" unchanged, while a missing status throws and yields "fail".
				PayOrder payOrder = updatePayOrder(outTradeNo, status, tradeNo, flag);
				// 回调
				notifyService.weixinPayNotify(payOrder, status);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "fail";
		}
		return "success";
	}

	@Override
	public Map<String, String> refundOrder(PayParams params) {
		return null;
	}

	@Override
	public Map<String, PayOrder> reconciliation(PayParams params) {
		return null;
	}

}
