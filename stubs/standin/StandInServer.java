package standin;

import api.Mem;

import com.css.apps.base.dict.model.SDict;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.quadenix.sso.user.SsoUser;

/**
 * Stand-in for the sign-in server, not a sign-in service: a one-field login form that signs in
 * any name, and the REST endpoints SsoClientHttp calls. Users and tickets are kept where this
 * project's SSO client reads them, api.Mem.SSO (ticket → session id, session id → SsoUser).
 * It also stands in for the dictionary REST service (/sdict/...), answering from the data file
 * stubs/standin/sdict.json (system property standin.dict) as SDict JSON, in orderNum order; its
 * top entries have parentId "d_root".
 * Start: mvn compile exec:java (port 8090, or the first argument).
 */
public class StandInServer {
	static final int SESSION_SECONDS = 3600;
	static final int TICKET_SECONDS = 300;
	private static final Gson GSON = new Gson();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		start(port);
		System.out.println("stand-in server on http://127.0.0.1:" + port + "/");
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/login", StandInServer::login);
		server.createContext("/rest/info/", StandInServer::info);
		server.createContext("/sdict/", StandInServer::dict);
		server.start();
		return server;
	}

	/** GET: the form; POST: signs the name in and sends the browser back with a ticket. */
	static void login(HttpExchange ex) throws IOException {
		Map<String, String> params = params(ex);
		String service = params.getOrDefault("service", "");
		String loginName = params.get("loginName");
		if (!"POST".equals(ex.getRequestMethod()) || loginName == null || loginName.trim().isEmpty()) {
			String form = "<!DOCTYPE html><html><body><h1>Sign in (stand-in)</h1><form method=\"post\" action=\"/login\">"
					+ "<input type=\"hidden\" name=\"service\" value=\"" + service.replace("\"", "&quot;") + "\">"
					+ "Login name <input name=\"loginName\"> <button>Sign in</button></form></body></html>";
			send(ex, 200, "text/html", form);
			return;
		}
		SsoUser user = new SsoUser();
		user.setLoginName(loginName.trim());
		user.setUserId("u-" + user.getLoginName());
		user.setUserName(user.getLoginName());
		user.setSessionId(UUID.randomUUID().toString());
		String ticket = UUID.randomUUID().toString();
		Mem.SSO.set(user.getSessionId(), user, SESSION_SECONDS);
		Mem.SSO.set(ticket, user.getSessionId(), TICKET_SECONDS);
		ex.getResponseHeaders().set("Location", service + (service.contains("?") ? "&" : "?") + "cssSsoTicket=" + ticket);
		send(ex, 302, "text/plain", "");
	}

	/** rest/info/*: the JSON SsoClientHttp.parseSsoUser reads, result "0" with info, else "1". */
	static void info(HttpExchange ex) throws IOException {
		Map<String, String> params = params(ex);
		String path = ex.getRequestURI().getPath().substring("/rest/info/".length());
		SsoUser user = null;
		switch (path) {
		case "getSsoUserByTicket":
		case "getSsoUserJwtByTicket":
			user = userByTicket(params.get("ticket"));
			break;
		case "getSsoUserBySessionId":
			user = userBySession(params.get("sessionId"));
			break;
		case "quitSso":
			user = userBySession(params.get("sessionId"));
			if (user != null) {
				Mem.SSO.delete(user.getSessionId());
			}
			break;
		default:
			send(ex, 404, "text/plain", "not found");
			return;
		}
		if ("getSsoUserJwtByTicket".equals(path)) {
			send(ex, user == null ? 404 : 200, "text/plain", user == null ? "" : jwt(user));
			return;
		}
		Map<String, Object> answer = new HashMap<>();
		answer.put("result", user == null ? "1" : "0");
		if (user != null && !"quitSso".equals(path)) {
			answer.put("info", user);
		}
		send(ex, 200, "application/json", GSON.toJson(answer));
	}

	/** Refuses a request without the slw.jwt.token header. */
	static void dict(HttpExchange ex) throws IOException {
		String token = ex.getRequestHeaders().getFirst("slw.jwt.token");
		if (token == null || token.isEmpty()) {
			send(ex, 401, "text/plain", "slw.jwt.token missing");
			return;
		}
		Map<String, String> params = params(ex);
		Map<String, List<SDict>> tables;
		try (Reader in = new InputStreamReader(new FileInputStream(System.getProperty("standin.dict", "stubs/standin/sdict.json")), StandardCharsets.UTF_8)) {
			tables = GSON.fromJson(in, new TypeToken<Map<String, List<SDict>>>() {}.getType());
		}
		String path = ex.getRequestURI().getPath().substring("/sdict/".length());
		String tableName = params.containsKey("table") ? params.get("table") : params.get("tableName");
		List<SDict> table = tables.getOrDefault(tableName, Collections.emptyList());
		Object answer;
		if ("queryDictByTableCode".equals(path)) {
			answer = table.stream().filter(d -> d.getCode().equals(params.get("code"))).findFirst().orElse(null);
		} else if ("queryDictListByTable".equals(path) || "getDictsByDictCode".equals(path)) {
			String parentId = "queryDictListByTable".equals(path) ? "d_root"
					: table.stream().filter(d -> d.getCode().equals(params.get("parentCode"))).map(SDict::getUuid).findFirst().orElse(null);
			answer = table.stream().filter(d -> d.getParentId().equals(parentId)).sorted(Comparator.comparing(SDict::getOrderNum)).collect(Collectors.toList());
		} else {
			send(ex, 404, "text/plain", "not found");
			return;
		}
		send(ex, 200, "application/json", GSON.toJson(answer));
	}

	/** A ticket is used once. */
	static SsoUser userByTicket(String ticket) {
		String sessionId = ticket == null ? null : (String) Mem.SSO.get(ticket);
		if (sessionId == null) {
			return null;
		}
		Mem.SSO.delete(ticket);
		return userBySession(sessionId);
	}

	static SsoUser userBySession(String sessionId) {
		return sessionId == null ? null : (SsoUser) Mem.SSO.get(sessionId);
	}

	/** An unsigned JWT ("alg":"none") whose claims are the user. */
	static String jwt(SsoUser user) {
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		return b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ b64.encodeToString(GSON.toJson(user).getBytes(StandardCharsets.UTF_8)) + ".";
	}

	/** Query string and, for a form post, its body. */
	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> params = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				body.write(buf, 0, n);
			}
		}
		for (String part : ((query == null ? "" : query) + "&" + body.toString("UTF-8")).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				params.put(decode(part.substring(0, eq)), decode(part.substring(eq + 1)));
			}
		}
		return params;
	}

	static String decode(String s) throws UnsupportedEncodingException {
		return URLDecoder.decode(s, "UTF-8");
	}

	static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
