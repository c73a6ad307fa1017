/*
 * Receives asynchronous payment notifications at /notify/{product}/{mode}. It hands the raw
 * request to PaymentProxyService.payNotify and writes whatever text the service returns back as a
 * plain-text UTF-8 body.
 */
package com.tool.payment.controller;

import com.tool.payment.service.PaymentProxyService;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/notify/{product}/{mode}")
public class NotifyController {

	@Autowired
	private PaymentProxyService proxyService;
	
	@RequestMapping("")
	public String notify(@PathVariable("product") String product, 
			@PathVariable("mode")String mode,HttpServletRequest request, HttpServletResponse response){
		// The service parses the request for the given product and mode and returns the reply text
		// for the caller.
		String msg = proxyService.payNotify(product, mode, request);
		// A null or empty reply means nothing is written to the response.
		if(StringUtils.isNotEmpty(msg)){
			try {
				response.setContentType("text/plain");
				response.setCharacterEncoding("utf-8");
				PrintWriter out = response.getWriter();
				out.println(msg);
				// Flushing commits the response, so the body is already sent before the method
				// returns.
				response.flushBuffer();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The empty string is returned in both branches.
		return "";
	}
	
}
