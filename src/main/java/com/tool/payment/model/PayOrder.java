/*
 * A payment or refund record with status, channel and type codes held as integer constants. It
 * also carries amount, related work and operator ids, and timestamps. Constructors cover a new
 * order that is not yet paid, with or without a pay account, and a record built from an out-trade
 * number and memo. The getters, setters and toString simply expose the fields.
 */
package com.tool.payment.model;

import java.util.Date;

public class PayOrder {

	/**
	 * Values stored in payproduct: 1 WeChat, 2 Alipay, 3 account.
	 */
	public static final int PAYPRODUCT_WEIXIN = 1;
	public static final int PAYPRODUCT_ALIPAY = 2;
	public static final int PAYPRODUCT_ACCOUNT= 3;
	/**
	 * Values stored in status; the new-order constructors start at STATUS_NO (1).
	 */
	public static final int STATUS_NO = 1;
	public static final int STATUS_SUCCESS = 2;
	public static final int STATUS_CANCEL = 3;
	public static final int STATUS_FAIL = 4;
	/**
	 * Values stored in type, set apart from the other codes (100 and 200).
	 */
	public static final int TYPE_USERPAY = 100; 		//用户付款单
	public static final int TYPE_REFUNDTOUSER = 200; 	//公司退款给用户
	
	private Long id;
	private Date createtime;
	private Integer version;
	private Integer payproduct;
	private Integer status;
	private Integer type;
	private Long workid;
	/**
	 * Stored as an Integer; no unit conversion happens in this class.
	 */
	private Integer money;
	private String payaccount;
	private Long operateid;
	private Date updatetime;
	private String outtradeno;
	private String memo;
	
	
	public PayOrder() {
		super();
	}
	
	public PayOrder(Long id) {
		super();
		this.id = id;
	}

	/**
	 * Creates a fresh order stamped now, with version 0 and status STATUS_NO. Outtradeno and memo
	 * remain null.
	 */
	public PayOrder(Long id, Integer payproduct, Integer type,Long workid, Integer money, String payaccount,Long operateid) {
		super();
		this.id = id;
		this.createtime = new Date();
		// updatetime points to the same Date object as createtime, so mutating one Date in place
		// also changes the other.
		this.updatetime = createtime;
		this.version = 0;
		this.payproduct = payproduct;
		this.status = STATUS_NO;
		this.workid = workid;
		this.money = money;
		this.payaccount = payaccount;
		this.operateid = operateid;
		this.type = type;
	}
	
	/**
	 * Same as the constructor above, but payaccount is left null.
	 */
	public PayOrder(Long id, Integer payproduct, Integer type,Long workid, Integer money,Long operateid) {
		super();
		this.id = id;
		this.createtime = new Date();
		this.updatetime = createtime;
		this.version = 0;
		this.payproduct = payproduct;
		this.status = STATUS_NO;
		this.workid = workid;
		this.money = money;
		this.operateid = operateid;
		this.type = type;
	}
	
	/**
	 * Sets only id, type, outtradeno, money and memo. Status, version, timestamps and the other
	 * fields stay null. The int type is autoboxed into the Integer field.
	 */
	public PayOrder(Long id,int type,String outtradeno,Integer money,String memo) {
		super();
		this.id = id;
		this.type = type;
		this.outtradeno = outtradeno;
		this.money = money;
		this.memo = memo;
	}


	public Long getId() {
		return id;
	}


	public void setId(Long id) {
		this.id = id;
	}


	public Date getCreatetime() {
		return createtime;
	}


	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}


	public Integer getVersion() {
		return version;
	}


	public void setVersion(Integer version) {
		this.version = version;
	}


	public Integer getPayproduct() {
		return payproduct;
	}


	public void setPayproduct(Integer payproduct) {
		this.payproduct = payproduct;
	}


	public Integer getStatus() {
		return status;
	}


	public void setStatus(Integer status) {
		this.status = status;
	}


	public Long getWorkid() {
		return workid;
	}


	public void setWorkid(Long workid) {
		this.workid = workid;
	}


	public Integer getMoney() {
		return money;
	}


	public void setMoney(Integer money) {
		this.money = money;
	}


	public String getPayaccount() {
		return payaccount;
	}


	public void setPayaccount(String payaccount) {
		this.payaccount = payaccount;
	}


	public Long getOperateid() {
		return operateid;
	}


	public void setOperateid(Long operateid) {
		this.operateid = operateid;
	}


	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Date getUpdatetime() {
		return updatetime;
	}

	public void setUpdatetime(Date updatetime) {
		this.updatetime = updatetime;
	}

	public String getOuttradeno() {
		return outtradeno;
	}

	public void setOuttradeno(String outtradeno) {
		this.outtradeno = outtradeno;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	/**
	 * Lists every field, including nulls, for example "... payaccount=null ...".
	 */
	@Override
	public String toString() {
		return "PayOrder [id=" + id + ", createtime=" + createtime
				+ ", version=" + version + ", payproduct=" + payproduct
				+ ", status=" + status + ", type=" + type + ", workid="
				+ workid + ", money=" + money + ", payaccount=" + payaccount
				+ ", operateid=" + operateid + ", updatetime=" + updatetime
				+ ", outtradeno=" + outtradeno + ", memo=" + memo + "]";
	}
}
