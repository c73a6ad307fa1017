/*
 * A HashMap of payment request parameters with fixed string keys. Each constructor always stores
 * product and mode, then adds the fields for one kind of request: a payment, an action on a work
 * item by an operator, or a bill date. The typed getters read those keys back by casting.
 */
package com.tool.payment.model;

import java.util.Date;
import java.util.HashMap;

/**
 * Because the class is a plain map, callers can also put or overwrite any key. A value of the
 * wrong type makes the matching getter throw ClassCastException.
 */
public class PayParams extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	private static final String PRODUCT = "product";
	private static final String MODE = "mode";
	private static final String MONEY = "money";
	private static final String WORKID = "workid";
	private static final String USERID = "userid";
	private static final String OPENID = "openid";
	private static final String PREURL = "preurl";
	private static final String BILLDATE = "billDate";
	
	public PayParams(String product, String mode) {
		super();
		this.put(PRODUCT, product);
		this.put(MODE, mode);
	}

	/**
	 * Stores all five extra keys even when an argument is null, so those keys exist with null
	 * values.
	 */
	public PayParams(String product, String mode, Integer money, Object workid, Long userid,String openid,String preUrl) {
		this(product, mode);
		this.put(MONEY,money);
		this.put(WORKID,workid);
		this.put(USERID,userid);
		this.put(OPENID, openid);
		this.put(PREURL,preUrl);
	}
	
	/**
	 * The operator id is stored under the userid key, so getUserid returns it for maps built this
	 * way.
	 */
	public PayParams(String product, String mode, Object workid,Long operateId) {
		this(product, mode);
		this.put(WORKID,workid);
		this.put(USERID,operateId);
	}
	
	/**
	 * Keeps only product, mode and billDate; the other getters return null because their keys are
	 * absent.
	 */
	public PayParams(String product, String mode, Date billDate) {
		this(product, mode);
		this.put(BILLDATE,billDate);
	}

	public Long getUserid() {
		return (Long) this.get(USERID);
	}

	public String getPreurl() {
		return (String) this.get(PREURL);
	}

	public String getOpenid() {
		return (String) this.get(OPENID);
	}

	/**
	 * Returned uncast because workid is accepted as any Object by the constructors.
	 */
	public Object getWorkid() {
		return this.get(WORKID);
	}

	public String getProduct() {
		return (String) this.get(PRODUCT);
	}

	public String getMode() {
		return (String) this.get(MODE);
	}

	/**
	 * The cast matches the Integer that the payment constructor stores; the map does not hold a
	 * Long here.
	 */
	public Integer getMoney() {
		return (Integer) this.get(MONEY);
	}
	
	public Date getBillDate() {
		return (Date)this.get(BILLDATE);
	}
	
}
