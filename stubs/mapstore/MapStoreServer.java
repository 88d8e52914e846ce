// Stand-in for the map store server: a small HTTP server on 127.0.0.1 answering the requests the
// app builds in milator.storage.RestUrls, from the files of a data folder (see MapStoreSampleData).
// As a licence server it always refuses: no activation key is valid, no subscription or trial is
// granted, and map parts go only to requests whose orders show a purchase.
package mapstore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Data folder: maps/KEY.zip (a map in one zip) or maps/KEY/*.zip (a map in several zips, one per
 * round, each a multipart), maps/KEY.properties (partsize, tokens=0, backoff=N), static/ (files of
 * get_static_file_hunting), files/ (plain files under /files/), dsn_to_map.txt ("dsn mapKey" lines),
 * places.txt ("name|lat|lon" lines, for the chart search and, at /api, the place suggestions of
 * the search host). In text files ${BASE} becomes this server's URL base.
 */
public class MapStoreServer {
	private static final String PART_LIST_FILE = "map.xml";
	private static final String TOKEN_PATH = "/stores/map_token/";

	private final File _dataDir;
	private final HttpServer _server;
	private final ExecutorService _executor = Executors.newCachedThreadPool();
	/** token -> {zip path, part index, part size} */
	private final Map<String, Object[]> _tokens = new ConcurrentHashMap<String, Object[]>();
	/** device + map key -> part-list requests answered so far */
	private final Map<String, Integer> _requestCounts = new ConcurrentHashMap<String, Integer>();

	public MapStoreServer(File dataDir, int port) throws IOException {
		_dataDir = dataDir;
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		_server.createContext("/", this::handle);
		_server.setExecutor(_executor);
	}

	public void start() {
		_server.start();
	}

	public void stop() {
		_server.stop(0);
		_executor.shutdownNow();
	}

	public int getPort() {
		return _server.getAddress().getPort();
	}

	/** What RestUrls.setBaseDomain takes. */
	public String getDomain() {
		return "127.0.0.1:" + getPort();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: java mapstore.MapStoreServer DATA_DIR [PORT]");
			System.exit(2);
		}
		MapStoreServer s = new MapStoreServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		s.start();
		System.out.println("http://" + s.getDomain());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, List<String>> p = readParams(ex);
			String path = ex.getRequestURI().getPath();
			String base = "http://" + ex.getRequestHeaders().getFirst("Host");
			if (path.equals("/stores/get_new_map_file_hunting/")) {
				mapFile(ex, p, base);
			} else if (path.startsWith(TOKEN_PATH)) {
				Object[] t = _tokens.get(path.substring(TOKEN_PATH.length()));
				if (t == null) {
					send(ex, 404, "unknown token");
				} else {
					send(ex, 200, part((File) t[0], (Integer) t[1], (Integer) t[2]));
				}
			} else if (path.equals("/stores/get_maps_status/")) {
				xml(ex, "<error>The activation key " + esc(one(p, "k")) + " is not valid.</error>");
			} else if (path.equals("/stores/get_subscriptions_hunting/")) {
				xml(ex, "<subscriptions></subscriptions>");
			} else if (path.equals("/stores/get_static_file_hunting/")) {
				sendFile(ex, new File(_dataDir, "static"), one(p, "f"), base);
			} else if (path.startsWith("/files/")) {
				sendFile(ex, new File(_dataDir, "files"), path.substring("/files/".length()), base);
			} else if (path.equals("/stores/hunting_dsn_to_map_id")) {
				dsnToMap(ex, p);
			} else if (path.equals("/stores/searchhunting")) {
				search(ex, p);
			} else if (path.equals("/api")) {
				suggest(ex, p);
			} else if (path.equals("/main/update_event/")) {
				synchronized (this) {
					FileWriter w = new FileWriter(new File(_dataDir, "events.log"), true);
					w.write(ex.getRequestURI().getRawQuery() + "\n");
					w.close();
				}
				xml(ex, "<ok/>");
			} else {
				send(ex, 404, "not found: " + path);
			}
		} catch (Exception e) {
			send(ex, 500, e.toString());
		} finally {
			ex.close();
		}
	}

	// ---- maps ----

	private void mapFile(HttpExchange ex, Map<String, List<String>> p, String base) throws IOException {
		String orders = one(p, "orders").trim();
		if (orders.replace(",", "").trim().isEmpty()) {
			// the reason that sends the app to its purchase screen
			String reason = "1".equals(one(p, "inapp")) ? "prompt_in_app" : "trial_expired";
			xml(ex, "<error reason=\"" + reason + "\">A purchase is needed to download this map.</error>");
			return;
		}
		String key = one(p, "r");
		File single = new File(_dataDir, "maps/" + key + ".zip");
		File multi = new File(_dataDir, "maps/" + key);
		if (!safeName(key) || !(single.isFile() || multi.isDirectory())) {
			xml(ex, "<error>No map named " + esc(key) + ".</error>");
			return;
		}
		Properties props = new Properties();
		File pf = new File(_dataDir, "maps/" + key + ".properties");
		if (pf.isFile()) {
			InputStream is = Files.newInputStream(pf.toPath());
			props.load(is);
			is.close();
		}
		int partSize = Integer.parseInt(props.getProperty("partsize", "65536"));
		String f = one(p, "f");
		if (!f.equals(PART_LIST_FILE)) {
			// one part, asked for by name: pNN of the map zip, or of multipart p
			String mp = one(p, "p");
			File zip = mp.isEmpty() ? single : new File(multi, mp + ".zip");
			if (!f.matches("p\\d+") || (!mp.isEmpty() && !safeName(mp)) || !zip.isFile()) {
				send(ex, 404, "no part " + f);
				return;
			}
			send(ex, 200, part(zip, Integer.parseInt(f.substring(1)), partSize));
			return;
		}
		String countKey = one(p, "i") + "/" + key;
		int count = _requestCounts.merge(countKey, 1, Integer::sum);
		if (count <= Integer.parseInt(props.getProperty("backoff", "0"))) {
			xml(ex, "<info backoff=\"30\">" + esc(key) + "</info>");
			return;
		}
		boolean tokens = "1".equals(one(p, "tokenurls")) && !"0".equals(props.getProperty("tokens"));
		StringBuilder sb = new StringBuilder("<resort mapkey=\"" + esc(key) + "\"");
		if (tokens) {
			sb.append(" usetoken=\"1\"");
		}
		if (single.isFile()) {
			sb.append(" size=\"" + single.length() + "\">");
			appendParts(sb, single, partSize, tokens, base);
		} else {
			String[] zips = multi.list((d, n) -> n.endsWith(".zip"));
			Arrays.sort(zips);
			List<String> names = new ArrayList<String>();
			for (String z : zips) {
				names.add(z.substring(0, z.length() - 4));
			}
			String n = one(p, "n");
			int idx = n.isEmpty() ? 0 : names.indexOf(n);
			if (idx < 0) {
				xml(ex, "<resort partnotexists=\"" + esc(n) + "\"></resort>");
				return;
			}
			File zip = new File(multi, zips[idx]);
			sb.append(" type=\"multipartzip\" size=\"" + zip.length() + "\"");
			if (idx + 1 < names.size()) {
				sb.append(" nextpart=\"" + esc(names.get(idx + 1)) + "\"");
			}
			sb.append("><multipart val=\"" + esc(names.get(idx)) + "\">");
			appendParts(sb, zip, partSize, tokens, base);
			sb.append("</multipart>");
		}
		sb.append("</resort>");
		xml(ex, sb.toString());
	}

	private void appendParts(StringBuilder sb, File zip, int partSize, boolean tokens, String base) {
		int n = (int) ((zip.length() + partSize - 1) / partSize);
		for (int i = 0; i < n; i++) {
			sb.append("<part val=\"" + String.format("p%02d", i) + "\"");
			if (tokens) {
				String t = UUID.randomUUID().toString();
				_tokens.put(t, new Object[] { zip, i, partSize });
				sb.append(" tokenurl=\"" + base + TOKEN_PATH + t + "\"");
			}
			sb.append("/>");
		}
	}

	private static byte[] part(File zip, int index, int partSize) throws IOException {
		byte[] all = Files.readAllBytes(zip.toPath());
		int from = Math.min(all.length, index * partSize);
		return Arrays.copyOfRange(all, from, Math.min(all.length, from + partSize));
	}

	// ---- lookups ----

	private void dsnToMap(HttpExchange ex, Map<String, List<String>> p) throws IOException {
		Map<String, String> table = new HashMap<String, String>();
		for (String line : lines("dsn_to_map.txt")) {
			String[] kv = line.trim().split("\\s+");
			if (kv.length == 2) {
				table.put(kv[0], kv[1]);
			}
		}
		StringBuilder sb = new StringBuilder();
		Set<String> named = new HashSet<String>();	// each map once, however many of its quads were asked for
		for (String dsn : all(p, "dsn")) {
			if (table.containsKey(dsn) && named.add(table.get(dsn))) {
				sb.append("<keydsn key=\"" + esc(table.get(dsn)) + "\" dsn=\"" + esc(dsn) + "\"/>");
			}
		}
		xml(ex, sb.length() == 0 ? "<error>No maps cover the selected area.</error>"
			: "<DOWNLOAD_DSNS>" + sb + "</DOWNLOAD_DSNS>");
	}

	private void search(HttpExchange ex, Map<String, List<String>> p) throws IOException {
		String q = one(p, "fname").replace("'", "").trim().toLowerCase();
		StringBuilder sb = new StringBuilder();
		for (String line : lines("places.txt")) {
			String[] f = line.split("\\|");
			if (f.length == 3 && !q.isEmpty() && f[0].toLowerCase().contains(q)) {
				sb.append("<place display_name=\"" + esc(f[0]) + "\" lat=\"" + f[1].trim() + "\" lon=\"" + f[2].trim() + "\"/>");
			}
		}
		xml(ex, sb.length() == 0 ? "<error>Nothing found for " + esc(q) + ".</error>" : "<places>" + sb + "</places>");
	}

	/** Place suggestions as the search host answers them: a GeoJSON FeatureCollection of points. */
	private void suggest(HttpExchange ex, Map<String, List<String>> p) throws IOException {
		String q = one(p, "q").trim().toLowerCase();
		StringBuilder sb = new StringBuilder();
		for (String line : lines("places.txt")) {
			String[] f = line.split("\\|");
			if (f.length == 3 && !q.isEmpty() && f[0].toLowerCase().contains(q)) {
				sb.append(sb.length() == 0 ? "" : ",").append("{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\","
					+ "\"coordinates\":[" + f[2].trim() + "," + f[1].trim() + "]},\"properties\":{\"name\":\""
					+ f[0].replace("\"", "") + "\"}}");
			}
		}
		ex.getResponseHeaders().set("Content-Type", "application/json");
		send(ex, 200, "{\"type\":\"FeatureCollection\",\"features\":[" + sb + "]}");
	}

	// ---- plumbing ----

	private List<String> lines(String name) throws IOException {
		File f = new File(_dataDir, name);
		return f.isFile() ? Files.readAllLines(f.toPath()) : new ArrayList<String>();
	}

	private void sendFile(HttpExchange ex, File dir, String rel, String base) throws IOException {
		File f = new File(dir, rel);
		if (rel.isEmpty() || rel.contains("..") || rel.startsWith("/") || !f.isFile()) {
			send(ex, 404, "no file " + rel);
			return;
		}
		byte[] b = Files.readAllBytes(f.toPath());
		if (rel.matches(".*\\.(txt|json|xml|gpx|kml)")) {
			b = new String(b, "UTF-8").replace("${BASE}", base).getBytes("UTF-8");
		}
		send(ex, 200, b);
	}

	private static boolean safeName(String s) {
		return s.matches("[A-Za-z0-9_.-]+") && !s.contains("..");
	}

	private static Map<String, List<String>> readParams(HttpExchange ex) throws IOException {
		Map<String, List<String>> p = new HashMap<String, List<String>>();
		addParams(p, ex.getRequestURI().getRawQuery());
		if ("POST".equals(ex.getRequestMethod())) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ex.getRequestBody().transferTo(bos);
			addParams(p, bos.toString("UTF-8"));
		}
		return p;
	}

	private static void addParams(Map<String, List<String>> p, String form) throws IOException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String kv : form.split("&")) {
			int eq = kv.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8");
			String v = eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8");
			p.computeIfAbsent(k, x -> new ArrayList<String>()).add(v);
		}
	}

	private static String one(Map<String, List<String>> p, String k) {
		List<String> v = p.get(k);
		return (v == null || v.isEmpty()) ? "" : v.get(0);
	}

	private static List<String> all(Map<String, List<String>> p, String k) {
		List<String> v = p.get(k);
		return v == null ? new ArrayList<String>() : v;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void xml(HttpExchange ex, String body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		send(ex, 200, body.getBytes("UTF-8"));
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		send(ex, code, body.getBytes("UTF-8"));
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
