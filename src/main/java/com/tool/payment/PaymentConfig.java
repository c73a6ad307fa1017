/*
 * A single shared settings object for WeChat Pay and Alipay requests. Each getter asks
 * ToolProperties for a key from payment.properties and passes the setter-assigned field as the
 * second argument, or a built-in WeChat Pay URL for the endpoint getters. So setters affect
 * results only through that argument. The object also makes per-request values: a nonce, a Unix
 * timestamp in seconds, and an uppercased MD5 signature of a parameter map keyed with the partner
 * key.
 */
package com.tool.payment;

import com.tool.payment.exception.SDKRuntimeException;
import com.tool.payment.util.CommonUtil;
import com.tool.payment.util.MD5SignUtil;
import com.tool.payment.util.ToolProperties;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Only one instance exists, reached through getInstance, so values set through the setters are
 * seen by every caller in the class loader.
 */
public class PaymentConfig {

	/**
	 * These endpoints are what the URL getters pass to ToolProperties when asking for the
	 * api.weixin.*url keys.
	 */
	private static final String WEIXIN_PREORDER_URL = "https://api.mch.weixin.qq.com/pay/unifiedorder";   //预下微信统一单
	private static final String WEIXIN_REFUND_URL = "https://api.mch.weixin.qq.com/secapi/pay/refund";  //退款微信统一单
	private static final String WEIXIN_REFUND_QUERY_URL = "https://api.mch.weixin.qq.com/pay/refundquery";  //查询微信退款
	private static final String WEIXIN_DOWNLOAD_BILL_URL = "https://api.mch.weixin.qq.com/pay/downloadbill";  //下载微信账单
	
	/**
	 * Created before prop in textual order; this is fine because the constructor does not touch
	 * prop.
	 */
	private static PaymentConfig paymentConfig = new PaymentConfig();
    /**
     * Built once when the class is initialised and then shared by every getter and by getSignStr.
     */
    private static ToolProperties prop = new ToolProperties("payment.properties");
	
	/**
	 * Keys looked up in payment.properties, not the values themselves.
	 */
	private static final String API_WEIXIN_APPID = "api.weixin.appid"; //预支付参数
	private static final String API_WEIXIN_MCHID = "api.weixin.mchid";
	private static final String API_WEIXIN_SIGNTYPE = "api.weixin.signtype";
	private static final String API_WEIXIN_BODY = "api.weixin.body";
	private static final String API_WEIXIN_PARTNERKEY = "api.weixin.partnerkey";
	
	private static final String API_WEIXIN_CERTLOCALPATH = "api.weixin.certlocalpath"; // 证书
	private static final String API_WEIXIN_CERTPASSWORD = "api.weixin.certpassword";
	
	private static final String API_WEIXIN_PREORDERURL = "api.weixin.preorderurl"; // 微信接口地址
	private static final String API_WEIXIN_REFUNDURL = "api.weixin.refundurl";
	private static final String API_WEIXIN_REFUNDQUERYURL = "api.weixin.refundqueryurl";
	private static final String API_WEIXIN_DOWNLOADBILLURL = "api.weixin.downloadbillurl";
	
	private static final String BILL_PATH = "bill.path"; // 微信账单文件路径
	
	private static final String ALIPAY_PARTNER = "alipay.partner";  // 支付宝相关参数
	private static final String ALIPAY_KEY = "alipay.key";
	private static final String ALIPAY_SELLER_EMAIL = "alipay.selleremail";
	private static final String ALIPAY_SELLER_NAME = "alipay.sellername";
	
	
	/**
	 * These fields stay null until the matching setter runs. They are read only as the second
	 * argument of the lookups below.
	 */
	private String alipayKey;
	private String alipaySellerEmail;
	private String alipaySellerName;
	private String alipayPartner;
	private String apiWeixinCertLocalPath;
	private String apiWeixinCertPassword;
	private String apiWeixinAppId;
	private String apiWeixinMchId;
	private String apiWeixinBody;
	private String signType;
	private String apiWeixinPartnerkey;
	
	/**
	 * The private constructor keeps getInstance as the only way to reach the object.
	 */
	private PaymentConfig(){
		
	}
	
	public static PaymentConfig getInstance(){
		return paymentConfig;
	}

	public String getAlipayKey() {
		return prop.getString(ALIPAY_KEY, alipayKey);
	}

	public String getAlipaySellerEmail() {
		return prop.getString(ALIPAY_SELLER_EMAIL, alipaySellerEmail);
	}

	public String getAlipaySellerName() {
		return prop.getString(ALIPAY_SELLER_NAME, alipaySellerName);
	}

	public String getAlipayPartner() {
		return prop.getString(ALIPAY_PARTNER, alipayPartner);
	}
	
	/**
	 * Fixed and not read from the properties file.
	 */
	public String getAlipayInputCharset(){
		return "utf-8";
	}
	
	public String getAlipaySignType(){
		return "MD5";
	}
	
	public String getApiWeixinCertLocalPath(){
		return prop.getString(API_WEIXIN_CERTLOCALPATH, apiWeixinCertLocalPath);
	}
	
	public String getApiWeixinCertPassword(){
		return prop.getString(API_WEIXIN_CERTPASSWORD, apiWeixinCertPassword);
	}
	
	public String getApiWeixinAppId(){
		return prop.getString(API_WEIXIN_APPID, apiWeixinAppId);
	}
	
	public String getApiWeixinMchId(){
		return prop.getString(API_WEIXIN_MCHID, apiWeixinMchId);
	}
	
	public String getApiWeixinBody(){
		return prop.getString(API_WEIXIN_BODY, apiWeixinBody);
	}
	
	public String getSignType(){
		return prop.getString(API_WEIXIN_SIGNTYPE, signType);
	}
	
	public String getWeixinPreorderUrl(){
		return prop.getString(API_WEIXIN_PREORDERURL, WEIXIN_PREORDER_URL);
	}
	
	public String getWeixinRefundUrl(){
		return prop.getString(API_WEIXIN_REFUNDURL, WEIXIN_REFUND_URL);
	}
	
	public String getWeixinRefundQueryUrl(){
		return prop.getString(API_WEIXIN_REFUNDQUERYURL, WEIXIN_REFUND_QUERY_URL);
	}
	
	public String getWeixinDownLoadBillUrl(){
		return prop.getString(API_WEIXIN_DOWNLOADBILLURL, WEIXIN_DOWNLOAD_BILL_URL);
	}

	/**
	 * Unlike the other getters, this one passes no second argument, so the result depends only on
	 * the bill.path entry.
	 */
	public String getBillPath(){
		return prop.getString(BILL_PATH);
	}
	
	/**
	 * 随机数
	 */
	public String getApiWeixinNonceStr(){
		// A new value is produced on each call; nothing is cached on the instance.
		return CommonUtil.CreateNoncestr();
	}
	
	/**
	 * 时间戳
	 */
	public String getApiWeixinTimeStamp(){
		// Integer division truncates to whole seconds, e.g. 1234567 ms gives "1234".
		return String.valueOf(System.currentTimeMillis()/1000);
	}
	
	/**
	 * Builds the string to sign from the map, signs it with the partner key, and uppercases the
	 * digest. A null or empty key stops the call with SDKRuntimeException before any formatting is
	 * done.
	 */
	public String getSignStr(Map<String,String> parameters) throws SDKRuntimeException{
		// Uses getProperty rather than getString, unlike the other lookups; the setter-assigned
		// key is the second argument.
		String key = prop.getProperty(API_WEIXIN_PARTNERKEY, apiWeixinPartnerkey);
		if(StringUtils.isEmpty(key)){
			throw new SDKRuntimeException("密钥不能为空！");
		}
		String unSignParaString = CommonUtil.FormatBizQueryParaMap(parameters, false);
		// Uppercasing makes the hex digest match regardless of the case MD5SignUtil returns.
		return MD5SignUtil.Sign(unSignParaString, key).toUpperCase();
	}

	public void setAlipayKey(String alipayKey) {
		this.alipayKey = alipayKey;
	}

	public void setAlipaySellerEmail(String alipaySellerEmail) {
		this.alipaySellerEmail = alipaySellerEmail;
	}

	public void setAlipaySellerName(String alipaySellerName) {
		this.alipaySellerName = alipaySellerName;
	}

	public void setAlipayPartner(String alipayPartner) {
		this.alipayPartner = alipayPartner;
	}

	public void setApiWeixinCertLocalPath(String apiWeixinCertLocalPath) {
		this.apiWeixinCertLocalPath = apiWeixinCertLocalPath;
	}

	public void setApiWeixinCertPassword(String apiWeixinCertPassword) {
		this.apiWeixinCertPassword = apiWeixinCertPassword;
	}

	public void setApiWeixinAppId(String apiWeixinAppId) {
		this.apiWeixinAppId = apiWeixinAppId;
	}

	public void setApiWeixinMchId(String apiWeixinMchId) {
		this.apiWeixinMchId = apiWeixinMchId;
	}

	public void setApiWeixinBody(String apiWeixinBody) {
		this.apiWeixinBody = apiWeixinBody;
	}

	public void setSignType(String signType) {
		this.signType = signType;
	}

	/**
	 * Only this setter feeds getSignStr; the others feed the getters above.
	 */
	public void setApiWeixinPartnerkey(String apiWeixinPartnerkey) {
		this.apiWeixinPartnerkey = apiWeixinPartnerkey;
	}
}
