package com.teltalio.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the pay host: an HTTP server on a loopback port that the run picks. POST /pay
 * approves a deal that has a card number, an amount and a PIN and makes its order; POST /ticket
 * keeps the slip uploaded for a known order. Anything else is refused with a message. An IC
 * card's deal is answered with the issuer's cryptogram of its IC data, then a script numbered as
 * the order.
 */
public final class PayHost {
	private final HttpServer server;
	private final String issuerKey;
	public final Map<String, Map<String, String>> orders = new HashMap<String, Map<String, String>>();
	public final Map<String, String> slips = new HashMap<String, String>();

	/** issuerKey: the key the issuer answers IC cards with. */
	public PayHost(int port, String issuerKey) throws IOException {
		this.issuerKey = issuerKey;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
			}
		}
		Map<String, Object> answer = new HashMap<String, Object>();
		answer.put("code", "01");
		String path = ex.getRequestURI().getPath();
		if (path.equals("/pay")) {
			answer.put("msg", "交易被拒绝: 卡号、金额或密码为空");
			if (!empty(form.get("cardNumber")) && !empty(form.get("amount"))
					&& !empty(form.get("passwd"))) {
				answer.put("code", "00");
				answer.put("data", order(form));
			}
		} else if (path.equals("/ticket")) {
			answer.put("msg", "签购单上传失败: 订单不存在");
			if (orders.containsKey(form.get("orderId")) && !empty(form.get("ticket"))) {
				slips.put(form.get("orderId"), form.get("ticket"));
				answer.put("code", "00");
			}
		}
		byte[] out = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private Map<String, String> order(Map<String, String> form) {
		String n = String.format("%06d", orders.size() + 1);
		String card = form.get("cardNumber");
		Map<String, String> o = new HashMap<String, String>();
		o.put("orderId", "OD" + n);
		o.put("flowId", form.get("flowId"));
		o.put("money", form.get("amount"));
		o.put("cardNumber", card.substring(0, 6) + "******" + card.substring(card.length() - 4));
		o.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		o.put("dealType", "消费");
		o.put("PrintName", "充值商户");
		o.put("customerNumber", "898000000000001");
		o.put("customerID", form.get("userAccount"));
		o.put("terminalNumber", form.get("SN"));
		o.put("singleInstitution", "48000000");
		o.put("issueCardInstitution", card.substring(0, 6));
		o.put("batchNumber", "000001");
		o.put("grantNumber", "A" + n);
		o.put("referenceNumber", "R" + n);
		if (!empty(form.get("icData"))) {
			o.put("icResponse", CardReader.mac(issuerKey, form.get("icData")) + n);
		}
		orders.put(o.get("orderId"), o);
		return o;
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}
}
