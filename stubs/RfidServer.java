// Stand-in for the RFID server behind https://<ServerIP>/BTRFID/Request.asp, which is not part of this project.
// It answers BTRFID's requests from a plain data file read at start (rfid-data.txt) and serves HTTPS on
// 127.0.0.1 with the self-signed certificate in rfid.keystore, beside the data file.
// Run: java stubs/RfidServer.java [port] [data file]   (port 0 takes a free port; it prints the port)
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RfidServer {
	static Map<String, String[]> readers = new LinkedHashMap<>(), units = new HashMap<>(), patterns = new HashMap<>();

	public static void main(String[] args) throws Exception {
		Path data = Path.of(args.length > 1 ? args[1] : "stubs/rfid-data.txt");
		for (String line : Files.readAllLines(data)) {
			String[] f = line.split("\\|");
			Map<String, String[]> table = f[0].equals("reader") ? readers : f[0].equals("unit") ? units : f[0].equals("pattern") ? patterns : null;
			if (table != null) table.put(f[1], f);
		}
		char[] password = "btrfid".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(data.resolveSibling("rfid.keystore").toFile()), password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/BTRFID/Request.asp", exchange -> {
			byte[] body = answer(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("RfidServer listening on port " + server.getAddress().getPort());
	}

	// reqParam: BTRFID|TYPE|1|READERID|IDS|NOTE|PATTERN|LAT|LON|PROVIDER
	static synchronized String answer(String query) {
		String param = "";
		for (String pair : query.split("&"))
			if (pair.startsWith("reqParam=")) param = URLDecoder.decode(pair.substring(9), StandardCharsets.UTF_8);
		System.out.println("request " + param);
		String[] p = param.split("\\|", -1);
		String type = p[1], readerId = p[3];
		String[] reader = readers.get(readerId);
		if (reader == null) return "Error: unknown reader " + readerId + "\n";
		List<String> known = new ArrayList<>();
		for (String id : p[4].split("~")) {
			String[] unit = units.get(id);
			if (unit != null) known.add(id + "_" + unit[2] + (unit.length > 3 ? "_" + unit[3] : ""));
		}
		String found = known.size() + "," + String.join(";", known) + "\n";
		switch (type) {
		case "INIT":
			List<String> all = new ArrayList<>();
			for (String[] r : readers.values()) all.add(r[1] + ":" + r[2] + ":" + r[3]);
			return "INIT," + readerId + "," + String.join("|", all) + "," + found;
		case "RFIDLIST":
			return "RFIDLIST," + readerId + "," + reader[3] + "," + found;
		case "PATTERNCODE":
			String[] pattern = patterns.get(p[6]);
			return "PATTERNCODE," + readerId + "," + reader[3] + ",_,_," + (pattern == null ? "Unknown pattern," : pattern[2] + "," + pattern[3]) + "\n";
		default:
			String[] unit = units.get(p[4]);
			System.out.println(reader[3] + ": " + (unit == null ? p[4] : unit[2]) + " " + type);
			return type + "," + readerId + "," + reader[3] + ",_\n";
		}
	}
}
