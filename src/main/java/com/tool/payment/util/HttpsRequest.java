/*
 * Loads a PKCS12 keystore once, in the constructor, into a TLS SSLContext that presents its
 * certificate as the client. post sends requests through HttpRequest.post using that context's
 * socket factory.
 */
package com.tool.payment.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * 带商户证书 (PKCS12) 的 POST 请求, 微信退款接口需要
 */
public class HttpsRequest {

	private SSLContext sslContext;

	public HttpsRequest(String certPath, String certPassword) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(certPath);
		try {
			// The same password opens both the store and the key (see kmf.init), so the key entry
			// must share the store password.
			keyStore.load(in, certPassword.toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, certPassword.toCharArray());
		sslContext = SSLContext.getInstance("TLS");
		// Null trust managers and null randomness mean the JVM defaults: the default trust store
		// and the default random source.
		sslContext.init(kmf.getKeyManagers(), null, null);
	}

	/**
	 * 证书已在构造时载入, certPath 和 certPassword 不再使用
	 */
	public String post(String url, String xml, String certPath, String certPassword) throws Exception {
		// With a non-https url the socket factory is ignored and the certificate is never sent.
		return new String(HttpRequest.post(url, xml, sslContext.getSocketFactory()), StandardCharsets.UTF_8);
	}
}
