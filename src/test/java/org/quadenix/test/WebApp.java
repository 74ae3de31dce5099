package org.quadenix.test;

import java.io.IOException;
import java.net.BindException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.quadenix.sso.client.BaseUCConstant;
import org.quadenix.sso.user.SsoUser;

import standin.StandInServer;

/** The web app as Jetty runs it (src/main/webapp, web.xml), the stand-in on 8090, and a browser-like client. */
public final class WebApp {
	public static final String SIGN_IN = "http://127.0.0.1:8090/login";
	private static Server server;
	public static String base;

	public static synchronized void start() throws Exception {
		startStandIn();
		if (server != null) {
			return;
		}
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		context.setParentLoaderPriority(true);
		// a guarded page that names the user in the web session
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				resp.getWriter().print(((SsoUser) req.getSession().getAttribute(BaseUCConstant.BASEUC_SESSION_KEY)).getLoginName());
			}
		}), "/who");
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** One already running, in or out of this JVM, serves as well: its data is in api.Mem.SSO. */
	public static void startStandIn() throws IOException {
		try {
			StandInServer.start(8090);
		} catch (BindException running) {
		}
	}

	public static HttpClient browser(CookieManager cookies) {
		cookies.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		return HttpClient.newBuilder().cookieHandler(cookies).followRedirects(HttpClient.Redirect.NEVER).build();
	}

	public static HttpResponse<String> get(HttpClient client, String url) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
	}

	public static String location(HttpResponse<String> response) {
		return response.headers().firstValue("Location").orElse(null);
	}

	/** Signs loginName in at the stand-in, as its form does; returns where it sends the browser back. */
	public static String signIn(HttpClient client, String loginName, String service) throws Exception {
		HttpRequest post = HttpRequest.newBuilder(URI.create(SIGN_IN))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("loginName=" + loginName + "&service=" + service)).build();
		return location(client.send(post, HttpResponse.BodyHandlers.ofString()));
	}
}
