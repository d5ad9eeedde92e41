import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Test helper (tests only): the test's web site on 127.0.0.1, the stub proxy in front of it, and a
 * session begun on them. One of each per JVM (surefire forks a JVM per test class).
 */
final class Site
{
	/** The site, its root address ("http://127.0.0.1:port/") and the proxy serve() started. */
	static HttpServer http;
	static String base;
	static ProxyServer proxy;

	interface Body
	{
		String get() throws Exception;
	}

	private Site()
	{
	}

	/** Makes the site on a free port of 127.0.0.1 (not started yet) and returns its root address. */
	static String create() throws IOException
	{
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		return base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	/** Serves at path the HTML the body makes for each request (an empty one if it throws). */
	static void page(String path, Body body)
	{
		http.createContext(path, ex ->
		{
			String s;
			try
			{
				s = body.get();
			}
			catch (Exception e)
			{
				s = "";
			}
			html(ex, s);
		});
	}

	/** Answers 200 with the HTML, as text/html; charset=utf-8. */
	static void html(HttpExchange ex, String html) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		send(ex, html);
	}

	/** Answers 200 with the text in UTF-8, without a Content-Type. */
	static void send(HttpExchange ex, String text) throws IOException
	{
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	/** Starts the site and a proxy on a free port whose home page is base + home; returns the proxy. */
	static ProxyServer serve(String home) throws IOException
	{
		http.start();
		proxy = new ProxyServer(0, base + home);
		proxy.start();
		return proxy;
	}

	/**
	 * serve(home), then the emulator on fs with the server setting pointed at the proxy and the terms
	 * accepted (flag 1, saved), and begins the MIDlet; returns the proxy.
	 */
	static ProxyServer open(String home, File fs) throws Exception
	{
		serve(home);
		THJava m = Emulator.start(fs);
		Emulator.setServer("127.0.0.1:" + proxy.getPort());
		Settings.flags |= 1;
		Settings.save();
		Emulator.begin(m);
		return proxy;
	}

	/** open(home, fs) on a new temporary folder. */
	static ProxyServer open(String home) throws Exception
	{
		return open(home, tempFs());
	}

	static File tempFs() throws IOException
	{
		return Files.createTempDirectory("thjava-fs").toFile();
	}

	/** Stops the proxy serve() started and the site. */
	static void stop()
	{
		proxy.stop();
		http.stop(0);
	}
}
