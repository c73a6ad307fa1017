/*
 * Handles WeChat Pay orders: creating a prepay order, processing its payment notice, refunding,
 * querying refunds, and downloading and parsing the daily bill. Each request to WeChat starts from
 * getWeiXinCommonParam, adds its own fields, signs the whole map with PaymentConfig.getSignStr,
 * serializes it to XML and parses the XML reply into a map. Orders are stored through
 * payOrderService and status changes are passed to notifyService.
 */
package com.tool.payment.service.impl;

import com.tool.payment.PaymentConfig;
import com.tool.payment.billparser.WeixinBillParser;
import com.tool.payment.enums.ModeEnum;
import com.tool.payment.exception.SDKRuntimeException;
import com.tool.payment.model.PayOrder;
import com.tool.payment.model.PayParams;
import com.tool.payment.service.AbstractPaymentService;
import com.tool.payment.service.PaymentService;
import com.tool.payment.util.DateUtil;
import com.tool.payment.util.HttpRequest;
import com.tool.payment.util.HttpsRequest;
import com.tool.payment.util.IdWorkerUtil;
import com.tool.payment.util.XMLParser;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WeixinPaymentServiceImpl extends AbstractPaymentService implements PaymentService {
	
	private static final Logger logger = LoggerFactory.getLogger(WeixinPaymentServiceImpl.class);
	
	@Override
	public Map<String, String> createOrder(String product, String mode, String notifyUrl,HttpServletRequest request) {
		// openid is read from the request because JSAPI payments send it to WeChat. money and
		// userid must be numeric, or parsing throws before anything is saved.
		PayParams params = new PayParams(product, mode, 
				Integer.valueOf(request.getParameter("money")),
				request.getParameter("workid"),
				Long.valueOf(request.getParameter("userid")),
				request.getParameter("openid")	,
				getUrl(request)
				);
		
		return createOrder(notifyUrl, params, request);
	}

	@Override
	public Map<String, String> createOrder(String notifyUrl, PayParams params, HttpServletRequest request) {
		Map<String, String> resultMap = new HashMap<String, String>();
		try {
			// 获取参数
			long workid =Long.parseLong(String.valueOf(params.getWorkid()));
			int money =params.getMoney();
			long operateid =params.getUserid();
			String mode = params.getMode();
			String openid =params.getOpenid();
		
			// The order is saved before WeChat is called so that its id can serve as out_trade_no;
			// if the prepay call then fails, the saved order has no prepay result.
			PayOrder payOrder = new PayOrder(IdWorkerUtil.getId(), PayOrder.PAYPRODUCT_WEIXIN, PayOrder.TYPE_USERPAY, workid, money, openid, operateid);
			// 保存订单
			payOrderService.savePayOrder(payOrder);
			// 记录请求日志
			logger.info("开始创建微信预支付单:"+payOrder+"-"+request.getRemoteAddr()+"-"+mode+"-"+money);
			// 组建 异步通知 地址
			notifyUrl = params.getPreurl()+notifyUrl;
			Map<String, String> weixinPreorderMap = getWeiXinPreOrder(request, mode, notifyUrl, payOrder);
			if (weixinPreorderMap != null) {
				// paySign is computed over exactly these five fields, so it has to be added after
				// the signature is taken. Adding any other field before getSignStr would change
				// the signature.
				resultMap.put("appId", weixinPreorderMap.get("appid").toString());
				resultMap.put("timeStamp", PaymentConfig.getInstance().getApiWeixinTimeStamp());
				resultMap.put("nonceStr", weixinPreorderMap.get("nonce_str"));
				resultMap.put("package", "prepay_id=" + weixinPreorderMap.get("prepay_id"));
				resultMap.put("signType", PaymentConfig.getInstance().getSignType());
				String paySign = PaymentConfig.getInstance().getSignStr(resultMap);
				resultMap.put("paySign", paySign);
			}

			// NATIVE mode also returns code_url and an HTML snippet whose image source is the
			// dopayqr page under preurl, with code_url as a query parameter.
			if (mode.equalsIgnoreCase(ModeEnum.NATIVE.name)) {
				resultMap.put("code_url", weixinPreorderMap.get("code_url"));
				String url = params.getPreurl()+"pay/weixin/dopayqr?codeurl=" + weixinPreorderMap.get("code_url");
				StringBuffer sb = new StringBuffer();
				sb.append("<img id='tempContainer' src='' />");
				sb.append("<script>document.getElementById('tempContainer').src='" +url + "';</script>");
				resultMap.put("html", sb.toString());
			}
		} catch (Exception e) {
			logger.error("处理微信 订单状态失败",e);
			// Any failure, including a bad workid, is wrapped in a RuntimeException, so the caller
			// never receives a partial map.
			throw new RuntimeException("处理微信 订单状态失败", e);
		}
		return resultMap;
	}
	
	/**
	 * 获取微信预订单
	 * @param request
	 * @param mode
	 * @param notifyUrl
	 * @param payOrder
	 * @return
	 */
	private Map<String, String> getWeiXinPreOrder(HttpServletRequest request, String mode,
			String notifyUrl, PayOrder payOrder){
		PaymentConfig config = PaymentConfig.getInstance();
		Map<String, String> readySignMap = getWeiXinCommonParam(config);
		Map<String, String> resultMap = new HashMap<String, String>();

		// 组装预订单数据
		readySignMap.put("device_info", "WEB");
		// trade_type is the mode in upper case, and openid is added only in JSAPI mode.
		readySignMap.put("body", config.getApiWeixinBody());
		readySignMap.put("out_trade_no", payOrder.getId().toString());
		readySignMap.put("total_fee", payOrder.getMoney().toString());
		readySignMap.put("spbill_create_ip", request.getRemoteAddr());
		readySignMap.put("notify_url", notifyUrl);
		readySignMap.put("trade_type", mode.toUpperCase());
		if (mode.equalsIgnoreCase(ModeEnum.JSAPI.name)) {
			readySignMap.put("openid", payOrder.getPayaccount());
		}
		try {
			// The sign is computed last, over every field put above. A signing error is only
			// logged, and the request is then sent without a sign.
			readySignMap.put("sign", config.getSignStr(readySignMap));
		} catch (SDKRuntimeException e) {
			logger.error("生成微信预订单签名失败"+e.getMessage());
		}
		String xmlInfo = XMLParser.getXmlStrFromMap(readySignMap);
		logger.info("requestxmlInfo："+xmlInfo);
		String postResult = HttpRequest.sendPost(config.getWeixinPreorderUrl(), xmlInfo);
		logger.info("postResutl: " + postResult);
		// 转换为map
		try {
			// If the reply cannot be parsed, the empty map created above is returned rather than
			// null.
			resultMap = XMLParser.parseXml(postResult);
		} catch (Exception e) {
			logger.info("获取微信预订单xmlstr 转换Map<String, String>失败: " + e.getMessage());
		}
		return resultMap;
	}

	/**
	 * Reads the raw XML body and verifies it with weixinVerify; only a verified notice reaches
	 * handleWeiXinNotify, which decides success. The order is then updated with WeChat's
	 * transaction_id and forwarded to notifyService inside one transaction. The reply is "SUCCESS"
	 * only when handling succeeds, and an unverified notice changes nothing.
	 */
	@Override
	@Transactional
	public String payNotify(HttpServletRequest request) {
		// 返回状态
		String result = "FAIL";
		// 支付状态
		int status = PayOrder.STATUS_FAIL;
		// 转换签名
		Map<String, String> requestParams = null;
		try {
			String xmlinfo = HttpRequest.requestToString(request);
			logger.info("支付回调通知:"+xmlinfo);
			requestParams = XMLParser.parseXml(xmlinfo);
        } catch (Exception e) {
        	// A body that cannot be read or parsed leaves requestParams null, and that null is
        	// what weixinVerify receives.
        	logger.error("处理 微信payNotify xml信息失败");
        }
		// 验证签名
		boolean flag = weixinVerify(requestParams);
		if (flag) {
			// 业务处理 true 支付成功
			boolean resultflag = handleWeiXinNotify(requestParams);
			if (resultflag) {
				result = "SUCCESS";
				status = PayOrder.STATUS_SUCCESS;
			}
			// A verified notice whose handling fails still updates the order, with STATUS_FAIL.
			Object payorderid = requestParams.get("out_trade_no");
			// 更新订单状态
			PayOrder payOrder = updatePayOrder(payorderid, status, requestParams.get("transaction_id").toString(), flag);
			// 回调
			notifyService.weixinPayNotify(payOrder, status);
		}
		return result;
	}
	
	@Override
	public Map<String, String> refundOrder(PayParams params) {
		// workid is parsed from its string form, so a non-numeric workid throws
		// NumberFormatException.
		long workid =Long.valueOf(String.valueOf(params.getWorkid()));
		long userid =params.getUserid();
		return refundOrder(workid, userid);
	}
	
	/**
	 * 订单退款入口
	 * @param workid 关联id是任务id， 用于 支付订单的关联
	 * @param userid 操作用户id
	 */
	private Map<String, String> refundOrder(long workid,long userid) {
		// 获取支付订单
		PayOrder zhifuOrder =payOrderService.getSuccessPayOrderByWorkid(workid, PayOrder.PAYPRODUCT_WEIXIN, PayOrder.TYPE_USERPAY);
		// Only a user payment already marked successful for this workid can be refunded; otherwise
		// the call fails before anything is sent.
		if(zhifuOrder == null){
			throw new RuntimeException("微信退款参数->该微信支付订单不存在，或者订单尚未支付成功");
		}
		// 创建退款金额订单
		PayOrder refundOrder = new PayOrder(IdWorkerUtil.getId(), PayOrder.PAYPRODUCT_WEIXIN, PayOrder.TYPE_REFUNDTOUSER, workid, zhifuOrder.getMoney() * -1, "", userid);

		// 获取config
		PaymentConfig config = PaymentConfig.getInstance();
		// The refund record carries the negated original amount, so a 500 payment gives -500. The
		// original payment is named by WeChat's transaction_id when one was stored, and otherwise
		// by this system's id as out_trade_no.
		Map<String, String> paramMap = getWeiXinCommonParam(config);
		if (StringUtils.isEmpty(zhifuOrder.getOuttradeno())) {
			paramMap.put("out_trade_no", String.valueOf(zhifuOrder.getId()));
		} else {
			paramMap.put("transaction_id", zhifuOrder.getOuttradeno());
		}
		paramMap.put("out_refund_no", String.valueOf(refundOrder.getId()));	// 退款订单号
		paramMap.put("total_fee", String.valueOf(zhifuOrder.getMoney()));
		// refund_fee equals total_fee, so each refund returns the whole payment.
		paramMap.put("refund_fee", String.valueOf(zhifuOrder.getMoney()));	// 退款金额
		paramMap.put("op_user_id", config.getApiWeixinMchId());
		try {
			paramMap.put("sign", config.getSignStr(paramMap));
		} catch (SDKRuntimeException e) {
			logger.error("生成微信预订单签名失败"+e.getMessage());
		}
		String xmlInfo = XMLParser.getXmlStrFromMap(paramMap);
		logger.info("微信退款请求参数："+xmlInfo);
		Map<String, String> refunded = new HashMap<String, String>();
		try {
			// Refunds are sent over HTTPS with the merchant certificate path and password from
			// config.
			HttpsRequest request = new HttpsRequest(config.getApiWeixinCertLocalPath(), config.getApiWeixinCertPassword());
			String result = request.post(config.getWeixinRefundUrl(), xmlInfo, config.getApiWeixinCertLocalPath(), config.getApiWeixinCertPassword());
			logger.info("微信退款响应结果："+result);
			Map<String, String> resultMap = new HashMap<String, String>();
			if(result!= null && !"".equals(result)){
				resultMap = XMLParser.parseXml(result);
			}
			// code is set only after the HTTPS call returns, so if the call throws, the map holds
			// just message. A SUCCESS result_code marks the refund successful and stores WeChat's
			// refund_id; anything else marks it failed and returns err_code_des.
			refunded.put("code", "fail");
			if("SUCCESS".equals(resultMap.get("result_code"))){
				refundOrder.setStatus(PayOrder.STATUS_SUCCESS);
				refunded.put("code", "success");
				refundOrder.setOuttradeno(resultMap.get("refund_id"));
			}else {
				refundOrder.setStatus(PayOrder.STATUS_FAIL);
				refunded.put("message", resultMap.get("err_code_des"));
			}	
			// notifyService is told before the refund order is saved. The order is saved in both
			// outcomes, but not when an exception occurs earlier.
			refundOrder.setUpdatetime(new Date());
			// 回调
			this.notifyService.weixinRefundNotify(refundOrder);
			// 保存退款订单
			payOrderService.savePayOrder(refundOrder);
			
		} catch (Exception e) {
			logger.info("微信退款请求异常：", e);
			refunded.put("message",e.getMessage());
		}
		return refunded;
	}
	
	/**
	 * 查询退款信息
	 * @param payorderid
	 * @return
	 */
	public Map<String, String> refundQuery(Long payorderid) {
		// Queries by WeChat's refund_id when the stored order has one, and otherwise by this
		// system's id as out_refund_no. The stored order is read here but never updated.
		PayOrder payOrder =payOrderService.getPayOrderById(payorderid);
		// 获取config
		PaymentConfig config = PaymentConfig.getInstance();
		Map<String, String> paramMap = getWeiXinCommonParam(config);
		if (StringUtils.isEmpty(payOrder.getOuttradeno())) {
			paramMap.put("out_refund_no", String.valueOf(payorderid));
		} else {
			paramMap.put("refund_id", payOrder.getOuttradeno());
		}
		try {
			paramMap.put("sign", config.getSignStr(paramMap));
		} catch (SDKRuntimeException e) {
			logger.error("生成微信退款状态查询签名失败"+e.getMessage());
		}
		String xmlInfo = XMLParser.getXmlStrFromMap(paramMap);
		logger.info("微信退款查询请求参数："+xmlInfo);
		Map<String, String> refunded = new HashMap<String, String>();
		try {
			int status = PayOrder.STATUS_FAIL;
			HttpsRequest request = new HttpsRequest(config.getApiWeixinCertLocalPath(), config.getApiWeixinCertPassword());
			String result = request.post(config.getWeixinRefundQueryUrl(), xmlInfo, config.getApiWeixinCertLocalPath(), config.getApiWeixinCertPassword());
			logger.info("微信退款响应结果："+result);
			Map<String, String> resultMap = new HashMap<String, String>();
			if(result!= null && !"".equals(result)){
				resultMap = XMLParser.parseXml(result);
			}
			refunded.put("code", "fail");
			if("SUCCESS".equals(resultMap.get("result_code"))){
				// Only the first refund record, with suffix _0, is read. SUCCESS maps to
				// STATUS_SUCCESS, PROCESSING to STATUS_NO and any other value to STATUS_FAIL,
				// returned as a string under "status".
				String refundStatus = resultMap.get("refund_status_0");
				if(refundStatus.equals("SUCCESS")){
					status = PayOrder.STATUS_SUCCESS;
				}else if(refundStatus.equals("PROCESSING")){
					status = PayOrder.STATUS_NO;
				}else{
					status = PayOrder.STATUS_FAIL;
				}
				refunded.put("code", "success");
				refunded.put("status", String.valueOf(status));
			}else {
				refunded.put("message", resultMap.get("err_code_des"));
			}	
		} catch (Exception e) {
			logger.info("微信退款查询请求异常：", e);
			refunded.put("message",e.getMessage());
		}
		return refunded;
	}

	@Override
	public Map<String, PayOrder> reconciliation(PayParams params) {
		// The date is formatted by DateUtil.getDate, and the downloaded file is parsed into
		// orders. A parse IOException is logged and yields null.
		String billDateStr = DateUtil.getDate(params.getBillDate());
		// 下载对账文件
		File file = getBillFile(billDateStr);
		// 解析结果
		try {
			return WeixinBillParser.parser(file);
		} catch (IOException e) {
			logger.info("微信解析异常：", e);
			return null;
		}
	}

	private File getBillFile(String billDate){
		PaymentConfig config =PaymentConfig.getInstance();
		Map<String,String> map = getWeiXinCommonParam(config);
		// bill_type ALL requests every transaction of that date. The file is written under
		// billPath, so a date string D gives weixin_D.txt.
		map.put("bill_date", billDate);
		map.put("bill_type", "ALL");
		try {
			map.put("sign",config.getSignStr(map));
		} catch (SDKRuntimeException e) {
			logger.error("生成微信预订单签名失败"+e.getMessage());
		}
		String xmlInfo = XMLParser.getXmlStrFromMap(map);
		String filePath =config.getBillPath()+"weixin_"+ billDate+".txt";
		return HttpRequest.downFile(config.getWeixinDownLoadBillUrl(), filePath, xmlInfo);
	}
	
	private Map<String, String> getWeiXinCommonParam(PaymentConfig config){
		// A new map is built on every call, so each request can add its own fields and sign
		// without affecting another request.
		Map<String, String> map = new HashMap<String, String>();
		map.put("appid", config.getApiWeixinAppId());
		map.put("mch_id", config.getApiWeixinMchId());
		map.put("nonce_str", config.getApiWeixinNonceStr());
		return map;
	}
}
