/*
 * Sends an HTTP/1.1 multipart/form-data POST by hand over a raw socket: each parameter becomes a
 * text part, the file follows as the last part, and Content-Length is computed before anything is
 * sent. Only the response status line is read, then the file stream and socket are closed.
 */
package com.velririx.android.util.uploadfile;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Posts a form with one file as multipart/form-data over a plain socket.
 */
public class SocketHttpRequester {

	private static final String BOUNDARY = "---------------------------7da2137580612";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Sends params and the file to the http URL; true when the server answers with status 200.
	 */
	public static boolean post(String path, Map<String, String> params, FormFile file) throws IOException {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			text.append("--").append(BOUNDARY).append("\r\n");
			text.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"\r\n\r\n");
			text.append(entry.getValue()).append("\r\n");
		}
		text.append("--").append(BOUNDARY).append("\r\n");
		text.append("Content-Disposition: form-data; name=\"").append(file.getParameterName())
				.append("\"; filename=\"").append(file.getFileName()).append("\"\r\n");
		text.append("Content-Type: ").append(file.getContentType()).append("\r\n\r\n");
		byte[] head = text.toString().getBytes(UTF8);
		byte[] end = ("\r\n--" + BOUNDARY + "--\r\n").getBytes(UTF8);
		// The body is streamed, so its byte count is summed up front; head is measured after UTF-8
		// encoding, so non-ASCII parameter values count their full byte length.
		long contentLength = head.length + file.getFile().length() + end.length;

		URL url = new URL(path);
		// A URL with no path gives an empty getFile(), which would leave the request line without
		// a target; any query string stays in target.
		String target = url.getFile().length() == 0 ? "/" : url.getFile();
		InputStream in = new FileInputStream(file.getFile());
		Socket socket = null;
		try {
			// A URL without a port reports -1, so 80 is used and the Host header omits the port.
			socket = new Socket(url.getHost(), url.getPort() == -1 ? 80 : url.getPort());
			OutputStream out = socket.getOutputStream();
			String request = "POST " + target + " HTTP/1.1\r\n"
					+ "Host: " + url.getHost() + (url.getPort() == -1 ? "" : ":" + url.getPort()) + "\r\n"
					+ "Content-Type: multipart/form-data; boundary=" + BOUNDARY + "\r\n"
					+ "Content-Length: " + contentLength + "\r\n"
					+ "Connection: close\r\n\r\n";
			out.write(request.getBytes(UTF8));
			out.write(head);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.write(end);
			out.flush();
			// Status line, e.g. "HTTP/1.1 200 OK".
			String status = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF8)).readLine();
			String[] parts = status == null ? new String[0] : status.split(" ");
			// Splitting "HTTP/1.1 200 OK" on spaces gives parts[1] = "200"; an empty reply or any
			// other code gives false.
			return parts.length > 1 && "200".equals(parts[1]);
		} finally {
			in.close();
			if (socket != null) {
				socket.close();
			}
		}
	}
}
