/*
 * Stand-in for the publisher's server, which can't be had here: a small HTTP server on
 * 127.0.0.1 that serves the issues of a folder (one sub-folder an issue, see the README) under
 * the app's API paths, grants sessions and takes install records.
 */
package publisher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class PublisherServer {

	public static final String API = "/api/app/";
	private static final String FILES = "/files/";

	private final File issuesFolder;
	private final HttpServer server;
	private final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());
	private final List<String> installs = Collections.synchronizedList(new ArrayList<String>());

	public PublisherServer(int port, File issuesFolder) throws IOException {
		this.issuesFolder = issuesFolder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		// Requests are served side by side, as a real server does.
		server.setExecutor(Executors.newCachedThreadPool());
	}

	public static void main(String[] args) throws IOException {
		PublisherServer publisher = new PublisherServer(Integer.parseInt(args[0]),
				new File(args.length > 1 ? args[1] : "stubs/publisher/issues"));
		publisher.start();
		System.out.println(publisher.apiURL());
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String apiURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + API;
	}

	/** The stats XML of each install record taken. */
	public List<String> installs() {
		return new ArrayList<String>(installs);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.equals(API + "issues/")) {
				sendXml(exchange, 200, issuesXml());
			} else if (path.equals(API + "connectToken")) {
				Map<String, String> form = form(exchange);
				String token = form.get("token");
				if (token == null || token.isEmpty()) {
					sendXml(exchange, 200, "<response><status>0</status></response>");
				} else {
					String sessionID = UUID.randomUUID().toString();
					sessions.add(sessionID);
					sendXml(exchange, 200, "<response><status>1</status><sessionID>" + sessionID
							+ "</sessionID></response>");
				}
			} else if (path.equals(API + "appInstall")) {
				Map<String, String> form = form(exchange);
				String xml = form.get("xml");
				if (sessions.contains(form.get("sessionID")) && isStats(xml)) {
					installs.add(xml);
					sendXml(exchange, 200, "<response><status>OK</status></response>");
				} else {
					sendXml(exchange, 200, "<response><status>ERROR</status></response>");
				}
			} else if (path.startsWith(FILES) && !path.contains("..")) {
				sendFile(exchange, path.substring(FILES.length()));
			} else {
				send(exchange, 404, "text/plain", new byte[0]);
			}
		} catch (RuntimeException e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private String issuesXml() throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Issues>");
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + FILES;
		for (File issue : issues()) {
			Properties info = info(issue);
			String name = issue.getName();
			xml.append("<Issue id=\"").append(escape(info.getProperty("id")))
					.append("\" version=\"").append(escape(info.getProperty("version")))
					.append("\" name=\"").append(escape(name)).append(".zip\">");
			element(xml, "title", info.getProperty("title"));
			element(xml, "summary", info.getProperty("summary"));
			element(xml, "url", base + name + ".zip");
			element(xml, "cover_thumb", base + name + "/cover.png");
			for (int i = 1; i <= 3; i++) {
				element(xml, "urlpreview" + i, base + name + "/preview" + i + ".png");
			}
			element(xml, "summary_page", info.getProperty("summary_page"));
			element(xml, "date", info.getProperty("date"));
			element(xml, "number", info.getProperty("number"));
			xml.append("</Issue>");
		}
		return xml.append("</Issues>").toString();
	}

	private List<File> issues() {
		File[] folders = issuesFolder.listFiles(f -> new File(f, "issue.properties").isFile());
		List<File> issues = new ArrayList<File>(Arrays.asList(folders == null ? new File[0] : folders));
		Collections.sort(issues);
		return issues;
	}

	private static Properties info(File issue) throws IOException {
		Properties info = new Properties();
		try (InputStream in = new FileInputStream(new File(issue, "issue.properties"))) {
			info.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
		}
		return info;
	}

	private void sendFile(HttpExchange exchange, String name) throws IOException {
		if (name.endsWith(".zip") && !name.contains("/")) {
			File content = new File(new File(issuesFolder, name.substring(0, name.length() - 4)), "content");
			if (content.isDirectory()) {
				send(exchange, 200, "application/zip", zip(content));
				return;
			}
		} else {
			File file = new File(issuesFolder, name);
			if (file.isFile()) {
				send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
				return;
			}
		}
		send(exchange, 404, "text/plain", new byte[0]);
	}

	/** The content folder zipped, its own directory entry first. */
	private static byte[] zip(File content) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			addToZip(zip, content, content.getName() + "/");
		}
		return bytes.toByteArray();
	}

	private static void addToZip(ZipOutputStream zip, File folder, String entry) throws IOException {
		zip.putNextEntry(new ZipEntry(entry));
		zip.closeEntry();
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				addToZip(zip, file, entry + file.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(entry + file.getName()));
				zip.write(Files.readAllBytes(file.toPath()));
				zip.closeEntry();
			}
		}
	}

	private static boolean isStats(String xml) {
		if (xml == null) {
			return false;
		}
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
					.getDocumentElement().getNodeName().equals("stats");
		} catch (Exception e) {
			return false;
		}
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
						URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void element(StringBuilder xml, String name, String text) {
		xml.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append('>');
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}

	private static void sendXml(HttpExchange exchange, int status, String xml) throws IOException {
		send(exchange, status, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
