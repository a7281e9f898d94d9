// Stand-in for the game's update server, which is not rebuilt here: it answers
// /mobile/android/update.php on 127.0.0.1 with the latest version that versions.txt
// (beside this file) holds for the request's gameid, encoded as GBK, as the update checker reads it.
package update;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer {
	static final String[] TAGS = {"VersionID", "FileURL", "FileSize", "HashCode", "Compulsory", "Comment"};

	public final HttpServer http;
	public volatile String lastQuery;

	public UpdateServer(Path versions) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/mobile/android/update.php", exchange -> {
			lastQuery = exchange.getRequestURI().getRawQuery();
			String gameId = "";
			for (String pair : String.valueOf(lastQuery).split("&")) {
				if (pair.startsWith("gameid=")) gameId = URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8);
			}
			StringBuilder xml = new StringBuilder("<Versions>");
			for (String line : Files.readAllLines(versions, StandardCharsets.UTF_8)) {
				String[] fields = line.split("\t");
				if (!fields[0].equals(gameId)) continue;
				xml.append("<LastVersion>");
				for (int i = 0; i < TAGS.length; i++) {
					xml.append('<').append(TAGS[i]).append('>').append(fields[i + 1]).append("</").append(TAGS[i]).append('>');
				}
				xml.append("</LastVersion>");
			}
			byte[] body = xml.append("</Versions>").toString().getBytes(Charset.forName("GBK"));
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=GBK");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		http.start();
	}
}
