/*
 * Converts flat WeChat XML: getXmlStrFromMap writes one child element per map entry, and parseXml
 * reads the root's direct child elements back into a map.
 */
package com.tool.payment.util;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.web.util.HtmlUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 微信接口的 xml 报文 与 Map 互转
 */
public class XMLParser {

	public static String getXmlStrFromMap(Map<String, String> map) {
		StringBuffer sb = new StringBuffer("<xml>");
		for (Map.Entry<String, String> entry : map.entrySet()) {
			// A null value becomes an empty element. HTML escaping covers &, <, > and quotes in
			// values, but keys are written as they are.
			String value = entry.getValue() == null ? "" : HtmlUtils.htmlEscape(entry.getValue(), "utf-8");
			// Elements follow the map's iteration order.
			sb.append("<").append(entry.getKey()).append(">").append(value).append("</").append(entry.getKey()).append(">");
		}
		return sb.append("</xml>").toString();
	}

	/**
	 * 根元素下各子元素的 名称 和 文本
	 */
	public static Map<String, String> parseXml(String xml) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Whitespace text between elements is skipped. getTextContent unwraps CDATA, so
			// <sign><![CDATA[AB]]></sign> gives "AB". A repeated name keeps the last value.
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				map.put(node.getNodeName(), node.getTextContent());
			}
		}
		return map;
	}
}
