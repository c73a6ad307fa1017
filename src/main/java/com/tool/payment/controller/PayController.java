/*
 * HTTP entry points for starting a payment under pay/{product}. Each handler reads the mode
 * request parameter and asks PaymentProxyService.createOrder for a result map. That map is either
 * written as raw HTML or returned as a response body. A further endpoint renders a given code URL
 * as a QR image.
 */
package com.tool.payment.controller;

import com.tool.payment.enums.ModeEnum;
import com.tool.payment.service.PaymentProxyService;
import com.tool.payment.util.QRUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("pay/{product}")
public class PayController {
	
	@Autowired
	private PaymentProxyService proxyService;

	/**
	 * Writes output only for native mode; for other modes the service call runs and nothing is
	 * written here.
	 */
	@RequestMapping("dopay") 
	public void dopay(@PathVariable("product") String product,HttpServletRequest request,HttpServletResponse response) throws IOException{
		// Lets pages from any origin call this endpoint from a browser.
		response.setHeader("Access-Control-Allow-Origin", "*");
		String mode = request.getParameter("mode");
		Map<String,String> result = proxyService.createOrder(product, mode, request);
		// Compares against the enum's name field, so the mode parameter must match it exactly,
		// case included.
		if(mode.equals(ModeEnum.NATIVE.name)){
			PrintWriter writer = response.getWriter();
			// Sends the "html" entry of the service result unchanged as the response body.
			writer.write(result.get("html"));
			writer.close();
		}
	}
	
	@RequestMapping("notview") 
	@ResponseBody
	public Map<String,String> notview(@PathVariable("product") String product,HttpServletRequest request,HttpServletResponse response){
		response.setHeader("Access-Control-Allow-Origin", "*");
		String mode = request.getParameter("mode");
		return proxyService.createOrder(product, mode, request);
	}
	
	@RequestMapping("dopayqr") 
	public void doPayQR(String codeurl,HttpServletResponse response){
		response.setHeader("Access-Control-Allow-Origin", "*");
		// Draws the QR code at size 500 straight into the response, with null as the second
		// argument.
		QRUtil.createQRcode(codeurl, null, 500, response);
	}
	
}
