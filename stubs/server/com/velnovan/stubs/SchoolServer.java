package com.velnovan.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.common.util.Md5Utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Stand-in for the school's server (SSO login, the "bxsys" data service, files) and for WeChat's
 * unified order, which cannot be had here: one in-memory HTTP server on loopback that does the
 * work for real on rows and files its caller seeds. See ../shared/SERVER.md.
 */
public class SchoolServer {

	private static final SecureRandom RANDOM = new SecureRandom();
	private final HttpServer server;
	private final Map<String, List<JsonObject>> tables = new ConcurrentHashMap<>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/** session id → [user_number or null, check code or null] */
	private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
	/** mch_id → merchant key: orders of a known merchant must carry its MD5 sign */
	public final Map<String, String> merchantKeys = new ConcurrentHashMap<>();
	/** out_trade_no → "NOTPAY" or "SUCCESS" */
	public final Map<String, String> orders = new ConcurrentHashMap<>();
	/** out_trade_no → the order's total_fee (fen) */
	public final Map<String, String> fees = new ConcurrentHashMap<>();
	public volatile String lastCode;

	public SchoolServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void seed(String table, String jsonRows) {
		for (JsonElement row : JsonParser.parseString(jsonRows).getAsJsonArray()) {
			rows(table).add(row.getAsJsonObject());
		}
	}

	public List<JsonObject> rows(String table) {
		return tables.computeIfAbsent(table, t -> Collections.synchronizedList(new ArrayList<>()));
	}

	public void seedFile(String path, byte[] data) {
		files.put(path, data);
	}

	public byte[] file(String path) {
		return files.get(path);
	}

	/** Only a test's own call marks an order paid. */
	public void markPaid(String outTradeNo) {
		orders.put(outTradeNo, "SUCCESS");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String[] session = session(ex, path.endsWith("/imgcode") || path.equals("/bxsyslogin"));
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (path.endsWith("/imgcode")) {
				session[1] = lastCode = String.valueOf(1000 + RANDOM.nextInt(9000));
				BufferedImage img = new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB);
				for (int x = 0; x < 60; x++) {
					for (int y = 0; y < 20; y++) {
						img.setRGB(x, y, Integer.parseInt(lastCode) * 1237);
					}
				}
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(img, "png", png);
				send(ex, 200, "image/png", png.toByteArray());
			} else if (path.equals("/download")) {
				byte[] data = files.get(query(ex, "filePath"));
				send(ex, data == null ? 404 : 200, "application/octet-stream", data == null ? new byte[0] : data);
			} else if (path.endsWith("/unifiedorder")) {
				send(ex, 200, "text/xml", unifiedOrder(body).getBytes(StandardCharsets.UTF_8));
			} else if (type.startsWith("multipart/form-data")) {
				sendJson(ex, upload(type, body));
			} else {
				JsonObject req = type.startsWith("application/x-www-form-urlencoded") ? form(body)
						: JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
				sendJson(ex, bxsys(path, req, session));
			}
		} catch (RuntimeException | SAXException | ParserConfigurationException e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private JsonObject bxsys(String path, JsonObject req, String[] session) {
		String service = req.has("serviceName") ? req.get("serviceName").getAsString() : "";
		String table = service.replaceAll("_select$", "");
		if (path.equals("/bxsyslogin")) {
			String user = req.get("user_number").getAsString();
			boolean codeOk = !req.has("verificationCode")
					|| req.get("verificationCode").getAsString().equalsIgnoreCase(String.valueOf(session[1]));
			boolean known = !select(rows("userService"), JsonParser.parseString("{\"condition\":[{\"colName\":\"user_number\",\"value\":"
					+ new JsonPrimitive(user) + "},{\"colName\":\"pwd\",\"value\":" + req.get("pwd") + "}]}").getAsJsonObject()).isEmpty();
			if (known && codeOk && forcedUpgrade()) {
				return failure("FORCED_UPGRADE", "请升级到最新版本");
			}
			if (!known || !codeOk) {
				return failure("LOGIN_FAILED", codeOk ? "用户名或密码错误" : "验证码错误");
			}
			session[0] = user;
			return success(null);
		}
		if (path.startsWith("/bxsys/select") || path.equals("/bxsys/anonymous/select")) {
			if (!path.contains("anonymous") && session[0] == null) {
				return failure("NOT_LOGIN", "未登录或登录已过期");
			}
			if (path.equals("/bxsys/selectByUser") && table.equals("userService")) {
				req.add("condition", JsonParser.parseString("[{\"colName\":\"user_number\",\"value\":"
						+ new JsonPrimitive(session[0]) + "}]"));
			}
			List<JsonObject> rows = select(rows(table), req);
			rows.forEach(r -> r.remove("pwd"));
			JsonArray data = new JsonArray();
			rows.forEach(data::add);
			return success(data);
		}
		if (session[0] == null) {
			return failure("NOT_LOGIN", "未登录或登录已过期");
		}
		JsonArray data = req.getAsJsonArray("data");
		if (path.equals("/bxsys/add") || path.equals("/bxsys/commonAdd")) {
			data.forEach(r -> rows(table).add(r.getAsJsonObject()));
		} else if (path.equals("/bxsys/commonUpdate")) {
			synchronized (rows(table)) {
				for (JsonObject row : rows(table)) {
					for (JsonElement fields : matches(row, req) ? data : new JsonArray()) {
						fields.getAsJsonObject().entrySet().forEach(e -> row.add(e.getKey(), e.getValue()));
					}
				}
			}
		} else {
			return failure("NOT_FOUND", "没有这个接口: " + path);
		}
		return success(null);
	}

	/** Rows matching every "eq" condition, ordered, paged, with the asked columns; copies. */
	private List<JsonObject> select(List<JsonObject> all, JsonObject req) {
		List<JsonObject> out = new ArrayList<>();
		synchronized (all) {
			for (JsonObject row : all) {
				if (matches(row, req)) {
					out.add(row.deepCopy());
				}
			}
		}
		if (req.has("order")) {
			JsonObject order = req.getAsJsonArray("order").get(0).getAsJsonObject();
			String col = order.get("colName").getAsString();
			int sign = "desc".equalsIgnoreCase(order.get("orderType").getAsString()) ? -1 : 1;
			out.sort((a, b) -> sign * compare(a.get(col), b.get(col)));
		}
		if (req.has("page")) {
			JsonObject page = req.getAsJsonObject("page");
			int size = page.get("rownumber").getAsInt();
			int from = Math.min(out.size(), (page.get("pageNo").getAsInt() - 1) * size);
			out = new ArrayList<>(out.subList(from, Math.min(out.size(), from + size)));
		}
		JsonArray cols = req.getAsJsonArray("colNames");
		if (cols != null && !cols.contains(new JsonPrimitive("*"))) {
			for (JsonObject row : out) {
				new ArrayList<>(row.keySet()).stream().filter(k -> !cols.contains(new JsonPrimitive(k))).forEach(row::remove);
			}
		}
		return out;
	}

	private static boolean matches(JsonObject row, JsonObject req) {
		boolean match = true;
		for (JsonElement c : req.has("condition") ? req.getAsJsonArray("condition") : new JsonArray()) {
			JsonElement v = row.get(c.getAsJsonObject().get("colName").getAsString());
			match &= v != null && !v.isJsonNull() && v.getAsString().equals(c.getAsJsonObject().get("value").getAsString());
		}
		return match;
	}

	private static int compare(JsonElement a, JsonElement b) {
		String x = a == null ? "" : a.getAsString(), y = b == null ? "" : b.getAsString();
		try {
			return Double.compare(Double.parseDouble(x), Double.parseDouble(y));
		} catch (NumberFormatException e) {
			return x.compareTo(y);
		}
	}

	/** The newest Android version row marks a forced upgrade for clients that log in. */
	private boolean forcedUpgrade() {
		List<JsonObject> versions = select(rows("srv_app_version_control"), JsonParser.parseString(
				"{\"order\":[{\"colName\":\"version_code\",\"orderType\":\"desc\"}]}").getAsJsonObject());
		return !versions.isEmpty() && versions.get(0).has("forced_upgrade")
				&& "1".equals(versions.get(0).get("forced_upgrade").getAsString());
	}

	private JsonObject upload(String type, byte[] body) {
		byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
		Map<String, String> fields = new ConcurrentHashMap<>();
		byte[] content = null;
		String fileName = "";
		int at = indexOf(body, boundary, 0);
		while (at >= 0) {
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
			int next = indexOf(body, boundary, headEnd < 0 ? body.length : headEnd);
			if (headEnd < 0 || next < 0) {
				break;
			}
			String head = new String(body, at, headEnd - at, StandardCharsets.UTF_8);
			byte[] value = Arrays.copyOfRange(body, headEnd + 4, next - 2);
			String name = head.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
			if (head.contains("filename=\"")) {
				fileName = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
				content = value;
			} else {
				fields.put(name, new String(value, StandardCharsets.UTF_8));
			}
			at = next;
		}
		if (content == null) {
			return failure("NO_FILE", "没有上传文件");
		}
		String fileNo = fields.getOrDefault("file_no", "F" + System.nanoTime());
		files.put(fileNo, content);
		JsonObject row = new JsonObject();
		row.addProperty("file_no", fileNo);
		row.addProperty("file_name", fileName);
		JsonArray data = new JsonArray();
		data.add(row);
		return success(data);
	}

	/**
	 * WeChat's unified order, replaced: checks the fields, and the MD5 sign (fields sorted by name,
	 * "k=v&" joined, "key=" and the merchant key) where the merchant key is known; records the
	 * order unpaid and answers a prepay id.
	 */
	private String unifiedOrder(byte[] body) throws SAXException, IOException, ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
		// Only appid, mch_id and total_fee are checked. WeChat's unified order also requires
		// nonce_str, sign, body, out_trade_no, spbill_create_ip, notify_url and trade_type, and
		// answers FAIL when any of them is missing.
		for (String need : new String[] { "appid", "mch_id", "total_fee" }) {
			if (doc.getElementsByTagName(need).getLength() == 0
					|| doc.getElementsByTagName(need).item(0).getTextContent().isEmpty()) {
				return "<xml><return_code>FAIL</return_code><return_msg>缺少参数" + need + "</return_msg></xml>";
			}
		}
		String key = merchantKeys.get(doc.getElementsByTagName("mch_id").item(0).getTextContent());
		// The sign is checked only for a merchant whose key a test has put in merchantKeys. WeChat
		// checks the sign on every order.
		if (key != null) {
			TreeMap<String, String> fields = new TreeMap<>();
			NodeList nodes = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				// Every element except sign goes into the string to be signed, empty ones
				// included, and MD5 is always used. WeChat leaves empty values out and signs with
				// HMAC-SHA256 when sign_type asks for it.
				if (nodes.item(i) instanceof Element && !nodes.item(i).getNodeName().equals("sign")) {
					fields.put(nodes.item(i).getNodeName(), nodes.item(i).getTextContent());
				}
			}
			StringBuilder text = new StringBuilder();
			fields.forEach((k, v) -> text.append(k).append('=').append(v).append('&'));
			String sign = Md5Utils.md5(text + "key=" + key).toUpperCase();
			if (!sign.equals(doc.getElementsByTagName("sign").item(0).getTextContent())) {
				return "<xml><return_code>FAIL</return_code><return_msg>签名错误</return_msg></xml>";
			}
		}
		String outTradeNo = doc.getElementsByTagName("out_trade_no").item(0).getTextContent();
		// A repeated out_trade_no simply resets the order to NOTPAY with the new fee. WeChat
		// refuses an order number that is already paid or reused with different fields.
		orders.put(outTradeNo, "NOTPAY");
		fees.put(outTradeNo, doc.getElementsByTagName("total_fee").item(0).getTextContent());
		// This answer carries no appid, mch_id, nonce_str or sign, and trade_type is always APP
		// whatever the request asked. WeChat's signed answer includes those fields and echoes the
		// requested trade type.
		return "<xml><return_code>SUCCESS</return_code><result_code>SUCCESS</result_code><prepay_id>wx"
				+ Long.toHexString(RANDOM.nextLong()) + "</prepay_id><trade_type>APP</trade_type></xml>";
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static JsonObject form(byte[] body) {
		JsonObject req = new JsonObject();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			if (pair.contains("=")) {
				String value = URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8);
				String name = URLDecoder.decode(pair.substring(0, pair.indexOf('=')), StandardCharsets.UTF_8);
				req.add(name, value.startsWith("[") || value.startsWith("{") ? JsonParser.parseString(value)
						: new JsonPrimitive(value));
			}
		}
		return req;
	}

	/** The client's session; a new one (and its cookie) only where one is needed. */
	private String[] session(HttpExchange ex, boolean create) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String part : header.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("SESSIONID") && sessions.containsKey(kv[1])) {
					return sessions.get(kv[1]);
				}
			}
		}
		String sid = Long.toHexString(RANDOM.nextLong());
		if (create) {
			sessions.put(sid, new String[2]);
			ex.getResponseHeaders().add("Set-Cookie", "SESSIONID=" + sid + "; Path=/");
		}
		return create ? sessions.get(sid) : new String[2];
	}

	private static String query(HttpExchange ex, String name) {
		String q = ex.getRequestURI().getRawQuery();
		for (String pair : q == null ? new String[0] : q.split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return "";
	}

	private static JsonObject success(JsonArray data) {
		JsonObject res = new JsonObject();
		res.addProperty("state", "SUCCESS");
		res.addProperty("resultCode", "SUCCESS");
		if (data != null) {
			res.add("data", data);
		}
		return res;
	}

	private static JsonObject failure(String code, String message) {
		JsonObject res = new JsonObject();
		res.addProperty("state", "FAILURE");
		res.addProperty("resultCode", code);
		res.addProperty("resultMessage", message);
		return res;
	}

	private static void sendJson(HttpExchange ex, JsonObject res) throws IOException {
		send(ex, 200, "application/json;charset=UTF-8", res.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}
}
