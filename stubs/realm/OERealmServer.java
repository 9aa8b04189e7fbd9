// Stand-in for the realm server, not the real one: answers the realm protocol from a users file.
package realm;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import com.sun.net.httpserver.HttpServer;

public class OERealmServer
{
	// users file: <name>=<id>, <id>.password=<password as sent>, <id>.<attribute>=<value>
	public static HttpServer start(int port, String usersFile) throws IOException {
		Properties users = new Properties();
		try (FileReader in = new FileReader(usersFile)) {
			users.load(in);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			String[] query = exchange.getRequestURI().getRawQuery().split("&");
			for (int i = 1; i < query.length; i++) {
				query[i] = URLDecoder.decode(query[i], "UTF-8");
			}
			String answer;
			if (query[0].equals("ValidateUser")) {
				answer = users.getProperty(query[1]);
			}
			else if (query[0].equals("ValidatePassword")) {
				answer = String.valueOf(query[2].equals(users.getProperty(query[1] + ".password")));
			}
			else {
				answer = users.getProperty(query[1] + "." + query[2], "");
			}
			byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1]);
	}
}
