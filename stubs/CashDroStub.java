/*
 * Stand-in for the CashDro cash machine's web service (/Cashdro3WS/index.php), for running and
 * testing the CashDro payment without the device. It is not the device: it keeps operations in
 * memory and an acknowledged operation reports itself finished at once.
 *
 * Start: java stubs/CashDroStub.java PORT NAME PASSWORD
 * It serves HTTPS on 127.0.0.1 with a self-signed certificate made by keytool at start.
 */

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Serves one request per connection, then closes it: the path must start with the web service's
 * path, and the query's name and password must match the start arguments, before answer dispatches
 * on the operation parameter. Every answer that gets sent goes out as HTTP 200, with its outcome
 * in the JSON code field. Each started operation takes the next counter value as its id and the
 * digits of its parameters as its amount, kept in a map that later requests read on the same
 * single thread.
 */
public class CashDroStub {

	/** An operation: its amount in cents, pos id, user and state ("P" pending, "F" finished). */
	record Operation(String amount, String posId, String posUser, String state) {
	}

	private static final Map<String, Operation> operations = new HashMap<>();

	private static int nextId = 1;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		String name = args[1];
		String password = args[2];

		SSLServerSocket server = (SSLServerSocket) selfSignedContext().getServerSocketFactory()
				.createServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("CashDro stand-in on https://127.0.0.1:" + port + "/Cashdro3WS/index.php");
		while (true) {
			try (Socket socket = server.accept()) {
				// The request line is read as it comes: the CashDro client sends braces and quotes
				// in the query unencoded.
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				String[] requestLine = String.valueOf(in.readLine()).split(" ");
				String header;
				while ((header = in.readLine()) != null && !header.isEmpty()) {
					// the headers are not needed
				}
				String target = requestLine.length > 1 ? requestLine[1] : "";
				Map<String, String> query = parseQuery(target.contains("?") ? target.substring(target.indexOf('?') + 1) : null);
				String answer;
				if (!target.startsWith("/Cashdro3WS/index.php")) {
					answer = "{\"code\":-4,\"data\":\"Recurso desconocido\"}";
				} else if (!name.equals(query.get("name")) || !password.equals(query.get("password"))) {
					answer = "{\"code\":-1,\"data\":\"Usuario o contraseña incorrectos\"}";
				} else {
					answer = answer(query);
				}
				System.out.println(query.get("operation") + " -> " + answer);
				send(socket.getOutputStream(), answer);
			} catch (IOException ex) {
				System.out.println("connection: " + ex.getMessage());
			}
		}
	}

	private static String answer(Map<String, String> query) {
		String id = query.getOrDefault("operationId", "");
		Operation op = operations.get(id);
		switch (String.valueOf(query.get("operation"))) {
		case "doTest":
			return "{\"code\":1,\"data\":\"\"}";
		case "startOperation":
			String amount = String.valueOf(query.get("parameters")).replaceAll("\\D", "");
			String newId = String.valueOf(nextId++);
			operations.put(newId, new Operation(amount, query.get("posid"), query.get("posuser"), "P"));
			System.out.println("sale " + newId + ": " + amount + " cents, pos " + query.get("posid") + ", user " + query.get("posuser"));
			return "{\"code\":1,\"data\":\"" + newId + "\"}";
		case "acknowledgeOperationId":
			if (op == null) {
				return "{\"code\":-2,\"data\":\"Operacion desconocida\"}";
			}
			operations.put(id, new Operation(op.amount(), op.posId(), op.posUser(), "F"));
			return "{\"code\":1,\"data\":\"" + id + "\"}";
		case "askOperation":
			if (op == null) {
				return "{\"code\":-2,\"data\":\"Operacion desconocida\"}";
			}
			return "{\"code\":1,\"data\":\"\",\"operation\":{\"operationId\":\"" + id + "\",\"state\":\"" + op.state()
					+ "\",\"total\":\"" + op.amount() + "\"}}";
		default:
			return "{\"code\":-3,\"data\":\"Operacion no soportada\"}";
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private static void send(OutputStream out, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		String head = "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
				+ "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.US_ASCII));
		out.write(bytes);
		out.flush();
	}

	/** Makes a self-signed certificate with the JDK's keytool and returns a TLS context serving it. */
	private static SSLContext selfSignedContext() throws Exception {
		Path dir = Files.createTempDirectory("cashdro-stub");
		Path keystore = dir.resolve("cashdro.p12");
		char[] pass = "cashdro".toCharArray();
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "cashdro", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
				"-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", keystore.toString(),
				"-storepass", "cashdro", "-keypass", "cashdro").inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IllegalStateException("keytool failed");
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore.toFile())) {
			ks.load(in, pass);
		}
		Files.delete(keystore);
		Files.delete(dir);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}
}
