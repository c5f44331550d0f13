// Stand-in server (see StandInServer): HTTP on 127.0.0.1:80 for the upload hosts (api.example, files.example).
// POST /upload/upload (multipart) stores each file and answers their URLs, comma-separated in posted
// order, as ImgHttpUtils/AudioHttpUtils hand them on; GET /upload/files/<name> serves a stored file.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class UploadFiles {

	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	static HttpServer start(final StandInState state) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/upload/upload", exchange -> upload(state, exchange));
		server.createContext("/upload/files/", exchange -> download(state, exchange));
		server.start();
		return server;
	}

	private static void upload(StandInState state, HttpExchange exchange) throws IOException {
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		byte[] body = exchange.getRequestBody().readAllBytes();
		List<String> urls = new ArrayList<String>();
		int at = type.indexOf("boundary=");
		if ("POST".equals(exchange.getRequestMethod()) && at >= 0) {
			String boundary = "--" + type.substring(at + 9).replace("\"", "");
			// ISO-8859-1 maps each byte to one char, so string offsets are byte offsets
			String text = new String(body, StandardCharsets.ISO_8859_1);
			int part = text.indexOf(boundary);
			while (part >= 0 && !text.startsWith("--", part + boundary.length())) {
				int content = text.indexOf("\r\n\r\n", part);
				int next = text.indexOf("\r\n" + boundary, content);
				if (content < 0 || next < 0) {
					break;
				}
				Matcher filename = FILENAME.matcher(text.substring(part, content));
				if (filename.find()) {
					String name = filename.group(1);
					String stored = state.nextId.incrementAndGet() + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
					state.files.put(stored, Arrays.copyOfRange(body, content + 4, next));
					urls.add("http://" + exchange.getRequestHeaders().getFirst("Host") + "/upload/files/" + stored);
				}
				part = next + 2;
			}
		}
		StandInServer.log("upload " + urls);
		answer(exchange, urls.isEmpty() ? 400 : 200, String.join(",", urls).getBytes(StandardCharsets.UTF_8));
	}

	private static void download(StandInState state, HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] file = state.files.get(path.substring(path.lastIndexOf('/') + 1));
		answer(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
	}

	private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
