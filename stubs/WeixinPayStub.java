/*
 * 微信支付的替身 (stand-in), 只供开发和测试: 微信支付的服务器在此不可达。它不是微信支付。
 * 一个 JDK HttpServer, 服务真实接口的路径 /pay/unifiedorder, /secapi/pay/refund, /pay/refundquery 和
 * /pay/downloadbill: 校验 mch_id 和签名, 按收到的订单作答, 订单只存在内存里。
 * 订单在有人支付前一直未支付: GET /stub/pay?out_trade_no=<商户订单号> 支付它, 替身随即把签名的通知 xml
 * POST 到该订单的 notify_url, 并回答 "notify_url -> 应用的回复" 和 该 xml。
 * 启动时生成商户证书 (PKCS12, 路径 api.weixin.certlocalpath, 密码 api.weixin.certpassword), 不校验它。
 * 运行 (在项目根目录): java stubs/WeixinPayStub.java [payment.properties], 端口取自 api.weixin.preorderurl
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WeixinPayStub {

	private static final Properties conf = new Properties();
	private static final Map<String, Map<String, String>> orders = new LinkedHashMap<>(); // 商户订单号 -> 预订单
	private static final Map<String, Map<String, String>> refunds = new LinkedHashMap<>(); // 商户退款单号 -> 退款
	private static long seq = System.currentTimeMillis();

	public static void main(String[] args) throws Exception {
		conf.load(new FileInputStream(args.length > 0 ? args[0] : "src/main/resources/payment.properties"));
		File cert = new File(conf.getProperty("api.weixin.certlocalpath"));
		if (!cert.exists()) {
			cert.getAbsoluteFile().getParentFile().mkdirs();
			String pass = conf.getProperty("api.weixin.certpassword");
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "apiclient",
					"-keyalg", "RSA", "-dname", "CN=" + conf.getProperty("api.weixin.mchid"), "-validity", "3650",
					"-storetype", "PKCS12", "-keystore", cert.getPath(), "-storepass", pass, "-keypass", pass).inheritIO().start().waitFor();
		}
		int port = new URL(conf.getProperty("api.weixin.preorderurl")).getPort();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", WeixinPayStub::handle);
		server.start();
		System.out.println("微信支付替身 运行在 http://localhost:" + port);
	}

	private static synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String reply;
		try {
			if (path.equals("/stub/pay")) {
				reply = pay(ex.getRequestURI().getQuery().replace("out_trade_no=", ""));
			} else {
				Map<String, String> req = parseXml(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				Map<String, String> res = new TreeMap<>();
				if (!conf.getProperty("api.weixin.mchid").equals(req.get("mch_id")) || !sign(req).equals(req.get("sign"))) {
					res.put("return_code", "FAIL");
					res.put("return_msg", "商户号或签名错误");
				} else if (path.equals("/pay/downloadbill")) {
					// bill_type is ignored here: every payment and refund of the date is listed.
					// WeChat Pay can limit a bill to payments or to refunds.
					res = null;
				} else if (path.equals("/pay/unifiedorder")) {
					unifiedorder(req, res);
				} else if (path.equals("/secapi/pay/refund")) {
					refund(req, res);
				} else {
					refundquery(req, res);
				}
				reply = res == null ? bill(req.get("bill_date")) : toXml(res);
			}
		} catch (Exception e) {
			reply = "<xml><return_code>FAIL</return_code><return_msg>" + e + "</return_msg></xml>";
		}
		System.out.println(path + " -> " + reply);
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	/**
	 * In this stub any correctly signed request creates an order. WeChat Pay also checks required
	 * fields such as total_fee and body.
	 */
	private static void unifiedorder(Map<String, String> req, Map<String, String> res) {
		orders.put(req.get("out_trade_no"), req);
		res.put("result_code", "SUCCESS");
		res.put("prepay_id", "wx" + (++seq));
		res.put("trade_type", req.get("trade_type"));
		if ("NATIVE".equals(req.get("trade_type"))) {
			res.put("code_url", "weixin://wxpay/bizpayurl?pr=" + Long.toString(++seq, 36));
		}
		success(res);
	}

	private static void refund(Map<String, String> req, Map<String, String> res) {
		Map<String, String> order = null;
		for (Map<String, String> o : orders.values()) {
			if (o.get("transaction_id") != null && (o.get("transaction_id").equals(req.get("transaction_id")) || o.get("out_trade_no").equals(req.get("out_trade_no")))) {
				order = o;
			}
		}
		int refunded = order == null ? 0 : Integer.parseInt(order.getOrDefault("refunded", "0")) + Integer.parseInt(req.get("refund_fee"));
		if (order == null) {
			fail(res, "订单不存在或尚未支付");
		} else if (refunded > Integer.parseInt(order.get("total_fee"))) {
			fail(res, "退款金额大于可退金额");
		} else {
			Map<String, String> refund = new TreeMap<>();
			refund.put("refund_id", "50" + (++seq));
			refund.put("out_refund_no", req.get("out_refund_no"));
			refund.put("out_trade_no", order.get("out_trade_no"));
			refund.put("transaction_id", order.get("transaction_id"));
			refund.put("refund_fee", req.get("refund_fee"));
			order.put("refunded", String.valueOf(refunded));
			res.putAll(refund);
			res.put("result_code", "SUCCESS");
			refund.put("time", now());
			refunds.put(req.get("out_refund_no"), refund);
			success(res);
		}
	}

	private static void refundquery(Map<String, String> req, Map<String, String> res) {
		for (Map<String, String> r : refunds.values()) {
			// Only out_refund_no and refund_id are matched in this stub. WeChat Pay also accepts
			// out_trade_no or transaction_id.
			if (r.get("out_refund_no").equals(req.get("out_refund_no")) || r.get("refund_id").equals(req.get("refund_id"))) {
				res.put("result_code", "SUCCESS");
				res.put("out_trade_no", r.get("out_trade_no"));
				res.put("transaction_id", r.get("transaction_id"));
				res.put("refund_count", "1");
				res.put("out_refund_no_0", r.get("out_refund_no"));
				res.put("refund_id_0", r.get("refund_id"));
				res.put("refund_fee_0", r.get("refund_fee"));
				// Refunds in this stub always report SUCCESS at once. WeChat Pay can report a
				// refund as still processing.
				res.put("refund_status_0", "SUCCESS");
				success(res);
				return;
			}
		}
		fail(res, "退款单不存在");
	}

	/**
	 * 支付订单, 并把签名的通知 POST 到它的 notify_url
	 */
	private static String pay(String outTradeNo) throws Exception {
		Map<String, String> order = orders.get(outTradeNo);
		if (order == null) {
			return "订单不存在: " + outTradeNo;
		}
		if (order.get("transaction_id") == null) {
			order.put("transaction_id", "42" + (++seq));
			order.put("time", now());
		}
		Map<String, String> notify = new TreeMap<>(order);
		notify.keySet().removeAll(Arrays.asList("sign", "notify_url", "spbill_create_ip", "body", "time", "refunded"));
		notify.put("result_code", "SUCCESS");
		notify.put("time_end", order.get("time").replaceAll("\\D", ""));
		success(notify);
		String xml = toXml(notify);
		String answer;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(order.get("notify_url")).openConnection();
			conn.setDoOutput(true);
			conn.getOutputStream().write(xml.getBytes(StandardCharsets.UTF_8));
			answer = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		} catch (IOException e) {
			answer = e.toString();
		}
		return order.get("notify_url") + " -> " + answer + "\n" + xml;
	}

	/**
	 * 某天 (yyyyMMdd) 的对账单: 表头, 当天支付和退款的每笔一行, 汇总表头 和 汇总行
	 */
	private static String bill(String date) {
		StringBuilder sb = new StringBuilder("交易时间,公众账号ID,商户号,子商户号,设备号,微信订单号,商户订单号,用户标识,交易类型,交易状态,付款银行,货币种类,总金额,"
				+ "代金券或立减优惠金额,微信退款单号,商户退款单号,退款金额,代金券或立减优惠退款金额,退款类型,退款状态,商品名称,商户数据包,手续费,费率\n");
		int count = 0;
		long total = 0, refunded = 0;
		for (Map<String, String> o : orders.values()) {
			if (o.get("time") != null && o.get("time").replace("-", "").startsWith(date)) {
				sb.append(row(o, o.get("time"), "SUCCESS", "0", "0", "0"));
				count++;
				total += Long.parseLong(o.get("total_fee"));
			}
		}
		for (Map<String, String> r : refunds.values()) {
			if (r.get("time").replace("-", "").startsWith(date)) {
				sb.append(row(orders.get(r.get("out_trade_no")), r.get("time"), "REFUND", r.get("refund_id"), r.get("out_refund_no"), r.get("refund_fee")));
				count++;
				refunded += Long.parseLong(r.get("refund_fee"));
			}
		}
		return sb.append("总交易单数,总交易额,总退款金额,总代金券或立减优惠退款金额,手续费总金额\n`" + count + ",`" + yuan(String.valueOf(total))
				+ ",`" + yuan(String.valueOf(refunded)) + ",`0.00,`0.00\n").toString();
	}

	private static String row(Map<String, String> o, String time, String status, String refundId, String outRefundNo, String refundFee) {
		return "`" + String.join(",`", time, o.get("appid"), o.get("mch_id"), "0", o.getOrDefault("device_info", ""), o.get("transaction_id"),
				o.get("out_trade_no"), o.getOrDefault("openid", ""), o.get("trade_type"), status, "CFT", "CNY", yuan(o.get("total_fee")), "0.00",
				refundId, outRefundNo, yuan(refundFee), "0.00", "ORIGINAL", "SUCCESS", o.getOrDefault("body", ""), "", "0.00", "0.60%") + "\n";
	}

	private static void fail(Map<String, String> res, String message) {
		res.put("result_code", "FAIL");
		res.put("err_code_des", message);
		success(res);
	}

	/**
	 * 补上通信成功的公共字段 和 签名
	 */
	private static void success(Map<String, String> res) {
		res.put("return_code", "SUCCESS");
		res.put("appid", conf.getProperty("api.weixin.appid"));
		res.put("mch_id", conf.getProperty("api.weixin.mchid"));
		res.put("nonce_str", Long.toString(++seq, 36));
		res.put("sign", sign(res));
	}

	/**
	 * 微信 MD5 签名: 按参数名排序 的非空参数 (不含 sign) 拼成 k=v&k=v, 接上 &key=商户密钥, 大写十六进制
	 */
	private static String sign(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
			if (!e.getKey().equals("sign") && e.getValue() != null && !e.getValue().isEmpty()) {
				sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
			}
		}
		sb.append("key=").append(conf.getProperty("api.weixin.partnerkey"));
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
			return String.format("%032X", new java.math.BigInteger(1, md5));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String yuan(String fen) {
		return new BigDecimal(fen).movePointLeft(2).setScale(2).toPlainString();
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static String toXml(Map<String, String> map) {
		StringBuilder sb = new StringBuilder("<xml>");
		for (Map.Entry<String, String> e : map.entrySet()) {
			sb.append('<').append(e.getKey()).append("><![CDATA[").append(e.getValue()).append("]]></").append(e.getKey()).append('>');
		}
		return sb.append("</xml>").toString();
	}

	private static Map<String, String> parseXml(String xml) throws Exception {
		Map<String, String> map = new TreeMap<>();
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				map.put(nodes.item(i).getNodeName(), nodes.item(i).getTextContent());
			}
		}
		return map;
	}
}
