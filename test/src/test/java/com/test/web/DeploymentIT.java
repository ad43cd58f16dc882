/*
 * Runs the packaged web application in a separate server process for the whole test class and
 * checks what that process writes to its log. startServer picks a port, launches the server and
 * blocks until the log shows it is ready. The tests then read the log, drive the page's form over
 * HTTP and wait for the worker's message. The static log file, process and page URL are set only
 * in startServer, so every helper relies on it having run first.
 */
package com.test.web;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Deploys the packaged WAR on Payara Micro, the host, on a free port of 127.0.0.1, and reads what
 * the server prints.
 */
public class DeploymentIT {

	private static final File LOG = new File("target/payara-micro.log");
	private static Process server;
	private static String page;

	@BeforeClass
	public static void startServer() throws Exception {
		int port;
		// Binding to port 0 makes the system choose a free loopback port; the socket is closed
		// again so the server can bind that same number.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		page = "http://127.0.0.1:" + port + "/test/index.xhtml";
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", "target/payara-micro.jar",
				"--nocluster", "--disablephonehome", "--port", String.valueOf(port), "--deploy", "target/test.war")
				.redirectErrorStream(true).redirectOutput(LOG).start();
		awaitOutput(" ready in ", 1);
	}

	@AfterClass
	public static void stopServer() throws InterruptedException {
		server.destroy();
		// The process gets up to 60 seconds to stop after the normal stop request before it is
		// killed.
		if (!server.waitFor(60, TimeUnit.SECONDS)) {
			server.destroyForcibly();
		}
	}

	@Test
	public void extensionRegistersTheWorkerBeanAtDeployment() throws IOException {
		String output = output();
		for (String line : new String[] { "ABD adding WorkerImpl as the default implementation of WorkerInterface",
				"PMB called for class com.test.web.IndexPage", "PSB called for class com.test.worker.WorkerEjb" }) {
			assertTrue(line, output.contains(line));
		}
	}

	@Test
	public void eachPressOfTheButtonRunsTheWorker() throws Exception {
		// Keeping cookies carries the session from the first GET into each POST, which the view
		// state belongs to.
		CookieHandler.setDefault(new CookieManager());
		String html = request(null);
		for (int press = 0; press < 2; press++) {
			// Each response carries a new view state, so it is read again before every press.
			Matcher viewState = Pattern.compile("name=\"javax.faces.ViewState\"[^>]* value=\"([^\"]+)\"").matcher(html);
			assertTrue(html, viewState.find());
			// %3A is the encoded colon of the button's field name.
			html = request("form=form&form%3AdoWork=Do+work&javax.faces.ViewState="
					+ URLEncoder.encode(viewState.group(1), "UTF-8"));
		}
		// Two presses must give two worker lines in the log.
		awaitOutput("WorkerImpl doing work", 2);
	}

	private static String request(String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
		// A null form sends a GET; writing a body turns the request into a POST.
		if (form != null) {
			connection.setDoOutput(true);
			try (OutputStream body = connection.getOutputStream()) {
				body.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
			// The \A delimiter makes the whole body a single token; an empty body makes next()
			// throw.
			return scanner.useDelimiter("\\A").next();
		}
	}

	private static String output() throws IOException {
		return new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8);
	}

	private static void awaitOutput(String text, int times) throws Exception {
		long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5);
		// Splitting with limit -1 keeps trailing empty pieces, so n matches give n+1 pieces; for
		// times 2 the loop ends once the text appears twice, giving 3 pieces.
		while (output().split(Pattern.quote(text), -1).length <= times) {
			// Polling stops with a failure if the process has exited or five minutes have passed.
			if (!server.isAlive() || System.currentTimeMillis() > deadline) {
				fail("the server did not print \"" + text + "\" " + times + " times; see " + LOG);
			}
			Thread.sleep(500);
		}
	}
}
