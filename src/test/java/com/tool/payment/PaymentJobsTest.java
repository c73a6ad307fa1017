/*
 * End-to-end tests through MockMvc with the project's Spring configuration and an H2 database. A
 * WeChat Pay stub server is started once, as a separate process on port 8090. Each test uses its
 * own workid, so rows from different tests never mix in the shared table, and lastOrder picks the
 * newest row per workid. Payments are made at the stub server, and the signed notify XML it
 * returns is replayed into the application through MockMvc.
 */
package com.tool.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.tool.payment.model.PayOrder;
import com.tool.payment.model.PayParams;
import com.tool.payment.service.PayOrderService;
import com.tool.payment.service.PaymentProxyService;
import com.tool.payment.service.impl.WeixinPaymentServiceImpl;
import com.tool.payment.util.DateUtil;
import com.tool.payment.util.XMLParser;
import com.tool.payment.util.alipay.AlipaySubmit;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.StreamUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * 每个任务一个测试: 项目自己的 Spring 配置 (MockMvc), 内存 H2, 和 stubs/ 的微信支付替身
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("file:src/main/webapp/WEB-INF/payment-servlet.xml")
public class PaymentJobsTest {

	private static final String STUB = "http://localhost:8090";
	private static Process stub;

	@Autowired
	private WebApplicationContext context;
	@Autowired
	private PaymentProxyService proxyService;
	@Autowired
	private WeixinPaymentServiceImpl weixinService;
	@Autowired
	private PayOrderService payOrderService;
	@Autowired
	private JdbcTemplate jdbcTemplate;
	private MockMvc mvc;

	@BeforeClass
	public static void startStub() throws Exception {
		// The java launcher runs the .java source file directly. Output goes to target/stub.log.
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/WeixinPayStub.java")
				.redirectErrorStream(true).redirectOutput(new File("target/stub.log")).start();
		// Polls up to 150 times, 200 ms apart, for about 30 seconds. If the port never opens, the
		// loop ends quietly and later calls fail.
		for (int i = 0; i < 150; i++) {
			try {
				new Socket("localhost", 8090).close();
				return;
			} catch (IOException e) {
				Thread.sleep(200);
			}
		}
	}

	@AfterClass
	public static void stopStub() {
		stub.destroy();
	}

	@Before
	public void setUp() {
		// A new MockMvc is built before every test, on the shared context.
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	@Test
	public void weixinJsapiOrder() throws Exception {
		String json = call(get("/pay/weixin/notview?mode=jsapi&money=1&workid=7&userid=3&openid=o1"));
		// The stub server returns prepay ids made of "wx" plus a counter, hence wx followed by
		// digits.
		assertTrue(json, json.matches(".*\"package\":\"prepay_id=wx\\d+\".*"));
		PayOrder order = lastOrder(7);
		assertEquals("o1", order.getPayaccount());
		// A WeChat order is stored with payproduct 1; the Alipay test expects 2.
		assertEquals(1, (int) order.getPayproduct());
		// The order stays unpaid until a notify arrives.
		assertEquals(PayOrder.STATUS_NO, (int) order.getStatus());
	}

	@Test
	public void weixinNativeOrder() throws Exception {
		String html = call(get("/pay/weixin/dopay?mode=native&money=2&workid=9&userid=3"));
		// MockMvc requests default to localhost port 80, and getUrl writes the port, so the link
		// holds localhost:80.
		assertTrue(html, html.contains("'http://localhost:80/pay/weixin/dopayqr?codeurl=weixin://wxpay/bizpayurl?pr="));
	}

	@Test
	public void qrImage() throws Exception {
		byte[] png = mvc.perform(get("/pay/weixin/dopayqr").param("codeurl", "weixin://wxpay/bizpayurl?pr=abc")).andReturn().getResponse().getContentAsByteArray();
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
		// Decoding the PNG back to its text proves the image size and the QR content.
		assertEquals(500, image.getWidth());
		assertEquals("weixin://wxpay/bizpayurl?pr=abc", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)))).getText());
	}

	@Test
	public void weixinNotify() throws Exception {
		PayOrder order = payWeixinOrder(11);
		assertEquals(PayOrder.STATUS_SUCCESS, (int) order.getStatus());
		// The stub server makes transaction ids from "42" plus a counter.
		assertTrue(order.getOuttradeno().startsWith("42"));
	}

	@Test
	public void alipayOrder() throws Exception {
		String html = call(get("/pay/alipay/dopay?mode=native&money=150&workid=8&userid=3"));
		assertTrue(html, html.contains("action=\"https://mapi.alipay.com/gateway.do?_input_charset=utf-8\""));
		// 150 fen is written as "1.50".
		assertTrue(html, html.contains("name=\"total_fee\" value=\"1.50\""));
		assertTrue(html, html.contains("name=\"sign\" value=\""));
		assertEquals(2, (int) lastOrder(8).getPayproduct());
	}

	@Test
	public void alipayNotify() throws Exception {
		call(get("/pay/alipay/notview?mode=native&money=150&workid=12&userid=3"));
		Map<String, String> params = alipayNotify(lastOrder(12).getId());
		// The sign is made with the same buildMysign that verification uses, so it matches.
		params.put("sign", AlipaySubmit.buildMysign(params));
		assertEquals("success", call(form("/notify/alipay/native", params)));
		PayOrder order = lastOrder(12);
		assertEquals(PayOrder.STATUS_SUCCESS, (int) order.getStatus());
		// Alipay's trade_no T1 becomes the order's outtradeno.
		assertEquals("T1", order.getOuttradeno());
	}

	@Test
	public void notifyWithWrongSignOrFailedPayment() throws Exception {
		call(get("/pay/weixin/notview?mode=jsapi&money=1&workid=13&userid=3&openid=o1"));
		Long id = lastOrder(13).getId();
		String xml = payAtStub(id);
		// A wrong sign, and then no sign at all, must both be rejected.
		assertEquals("FAIL", call(post("/notify/weixin/jsapi").content(xml.replaceAll("<sign>.*</sign>", "<sign><![CDATA[0]]></sign>"))));
		assertEquals("FAIL", call(post("/notify/weixin/jsapi").content(xml.replaceAll("<sign>.*</sign>", ""))));
		Map<String, String> params = alipayNotify(id);
		// Alipay parameters without a sign, and then with a wrong sign, must both be rejected.
		assertEquals("fail", call(form("/notify/alipay/native", params)));
		params.put("sign", "0");
		assertEquals("fail", call(form("/notify/alipay/native", params)));
		// None of the rejected notifies changed the order.
		assertEquals(PayOrder.STATUS_NO, (int) payOrderService.getPayOrderById(id).getStatus());
		// 签名正确 但 支付失败的通知
		Map<String, String> failed = XMLParser.parseXml(xml);
		failed.put("result_code", "FAIL");
		// The XML is signed again after result_code changes, so it passes the signature check and
		// only the result check fails, which marks the order as failed.
		failed.put("sign", PaymentConfig.getInstance().getSignStr(failed));
		assertEquals("FAIL", call(post("/notify/weixin/jsapi").content(XMLParser.getXmlStrFromMap(failed))));
		assertEquals(PayOrder.STATUS_FAIL, (int) payOrderService.getPayOrderById(id).getStatus());
	}

	@Test
	public void weixinRefund() throws Exception {
		payWeixinOrder(14);
		// The refund is stored as a new row for the same workid. It has the refund type, the
		// negative of the 1-fen amount, and success status.
		assertEquals("{code=success}", proxyService.refundOrder(new PayParams("weixin", "jsapi", 14L, 3L), null).toString());
		PayOrder refund = lastOrder(14);
		assertEquals(PayOrder.TYPE_REFUNDTOUSER, (int) refund.getType());
		assertEquals(-1, (int) refund.getMoney());
		assertEquals(PayOrder.STATUS_SUCCESS, (int) refund.getStatus());
	}

	@Test
	public void refundWithoutPaidOrderThrows() throws Exception {
		call(get("/pay/weixin/notview?mode=jsapi&money=1&workid=15&userid=3&openid=o1"));
		try {
			// The order exists but was never paid, so the refund must throw.
			proxyService.refundOrder(new PayParams("weixin", "jsapi", 15L, 3L), null);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("尚未支付成功"));
		}
	}

	@Test
	public void weixinRefundQuery() throws Exception {
		payWeixinOrder(16);
		proxyService.refundOrder(new PayParams("weixin", "jsapi", 16L, 3L), null);
		// The query is keyed by the refund row's id. The test expects status "2".
		Map<String, String> query = weixinService.refundQuery(lastOrder(16).getId());
		assertEquals("success", query.get("code"));
		assertEquals("2", query.get("status"));
	}

	@Test
	public void weixinReconciliation() throws Exception {
		PayOrder paid = payWeixinOrder(17);
		proxyService.refundOrder(new PayParams("weixin", "jsapi", 17L, 3L), null);
		PayOrder refund = lastOrder(17);
		// Today's bill is downloaded from the stub server and parsed. The payment is keyed by its
		// order id, and the refund by its refund row id with -1 fen.
		Map<String, PayOrder> bill = proxyService.reconciliation(new PayParams("weixin", "jsapi", new Date()));
		assertEquals(paid.getOuttradeno(), bill.get(paid.getId().toString()).getOuttradeno());
		assertEquals(refund.getOuttradeno(), bill.get(refund.getId().toString()).getOuttradeno());
		assertEquals(-1, (int) bill.get(refund.getId().toString()).getMoney());
		// The downloaded bill is also kept on disk under data/bill.
		assertTrue(new File("data/bill/weixin_" + DateUtil.getDate(new Date()) + ".txt").isFile());
	}

	/**
	 * 下微信单, 在替身处支付, 把替身的通知交给应用
	 */
	private PayOrder payWeixinOrder(long workid) throws Exception {
		call(get("/pay/weixin/notview?mode=jsapi&money=1&workid=" + workid + "&userid=3&openid=o1"));
		Long id = lastOrder(workid).getId();
		// The application must answer SUCCESS to a correctly signed, successful notify.
		assertEquals("SUCCESS", call(post("/notify/weixin/jsapi").content(payAtStub(id))));
		return payOrderService.getPayOrderById(id);
	}

	private String payAtStub(Long id) throws IOException {
		String reply = StreamUtils.copyToString(new URL(STUB + "/stub/pay?out_trade_no=" + id).openStream(), StandardCharsets.UTF_8);
		// The stub server answers "notify_url -> reply" on one line and the XML after it, so only
		// the XML from "<xml>" on is kept.
		return reply.substring(reply.indexOf("<xml>"));
	}

	/**
	 * Builds an unsigned Alipay notify. sign_type is present but is left out of signing.
	 */
	private Map<String, String> alipayNotify(Long id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("out_trade_no", id.toString());
		params.put("trade_no", "T1");
		params.put("trade_status", "TRADE_SUCCESS");
		params.put("subject", "支付");
		params.put("sign_type", "MD5");
		return params;
	}

	private MockHttpServletRequestBuilder form(String url, Map<String, String> params) {
		MockHttpServletRequestBuilder request = post(url);
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// Each entry becomes a request parameter, as a posted form sends them.
			request.param(entry.getKey(), entry.getValue());
		}
		return request;
	}

	private String call(MockHttpServletRequestBuilder request) throws Exception {
		// Trimmed, so a trailing newline in a reply does not break the equality checks.
		return mvc.perform(request).andReturn().getResponse().getContentAsString().trim();
	}

	private PayOrder lastOrder(long workid) {
		// MAX(id) is the newest order for the workid, because ids increase.
		return payOrderService.getPayOrderById(jdbcTemplate.queryForObject("SELECT MAX(id) FROM pay_order WHERE workid = ?", Long.class, workid));
	}
}
