/*
 * Stores PayOrder rows in pay_order through JdbcTemplate. A write is an upsert by id. A read maps
 * columns to bean properties by name and returns the first row, or null if there is none.
 */
package com.tool.payment.service.impl;

import com.tool.payment.model.PayOrder;
import com.tool.payment.service.PayOrderService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 支付订单 存取, 表 pay_order
 */
@Service
public class PayOrderServiceImpl implements PayOrderService {

	/**
	 * Shared by all queries. Column names are matched to PayOrder setters.
	 */
	private static final BeanPropertyRowMapper<PayOrder> MAPPER = new BeanPropertyRowMapper<PayOrder>(PayOrder.class);

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Override
	public void savePayOrder(PayOrder o) {
		// H2 MERGE ... KEY (id) updates the row with this id or inserts a new one. Every column is
		// written, so null fields overwrite stored values.
		jdbcTemplate.update("MERGE INTO pay_order (id, createtime, version, payproduct, status, type, workid, money, payaccount, operateid, updatetime, outtradeno, memo) KEY (id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
				o.getId(), o.getCreatetime(), o.getVersion(), o.getPayproduct(), o.getStatus(), o.getType(), o.getWorkid(),
				o.getMoney(), o.getPayaccount(), o.getOperateid(), o.getUpdatetime(), o.getOuttradeno(), o.getMemo());
	}

	@Override
	public PayOrder getSuccessPayOrderByWorkid(long workid, int payproduct, int type) {
		// ORDER BY id DESC picks the newest of several successful orders, because ids grow over
		// time.
		return queryOne("SELECT * FROM pay_order WHERE workid = ? AND payproduct = ? AND type = ? AND status = ? ORDER BY id DESC",
				workid, payproduct, type, PayOrder.STATUS_SUCCESS);
	}

	@Override
	public PayOrder getPayOrderById(Long id) {
		return queryOne("SELECT * FROM pay_order WHERE id = ?", id);
	}

	private PayOrder queryOne(String sql, Object... args) {
		List<PayOrder> list = jdbcTemplate.query(sql, MAPPER, args);
		// An empty result gives null rather than an exception.
		return list.isEmpty() ? null : list.get(0);
	}
}
