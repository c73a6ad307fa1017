/*
 * Encodes content as a QR matrix and streams it as PNG into the response. Failures are only
 * logged, so the caller gets a partial or empty response.
 */
package com.tool.payment.util;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

public class QRUtil {
	private static final Logger logger = LoggerFactory.getLogger(QRUtil.class);

	/**
	 * 把 content 的二维码 (size x size 的 PNG) 写入响应
	 * @param hints zxing 编码参数, 可为 null
	 */
	public static void createQRcode(String content, Map<EncodeHintType, ?> hints, int size, HttpServletResponse response) {
		try {
			// The content type is set before writing, because headers cannot change once the body
			// starts.
			response.setContentType("image/png");
			// size is both the width and the height in pixels, with zxing's margin included. The
			// test reads back a 500-pixel image.
			MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints),
					"png", response.getOutputStream());
		} catch (Exception e) {
			logger.error("生成二维码失败:" + content, e);
		}
	}
}
