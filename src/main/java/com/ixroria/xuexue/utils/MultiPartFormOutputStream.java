/*
 * Builds a multipart/form-data upload by hand. Callers open a connection with createConnection and
 * set the Content-Type header from getContentType. They then write fields and files to the
 * connection's output stream and call close last, which writes the closing boundary. Every part
 * starts with the same fixed boundary line.
 */
package com.ixroria.xuexue.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Writes a multipart/form-data request body: UTF-8 text fields and files.
 */
public class MultiPartFormOutputStream {

	private static final String BOUNDARY = "----xuexueFormBoundary20140601";
	private static final String NEWLINE = "\r\n";

	private final OutputStream out;

	public MultiPartFormOutputStream(OutputStream os) {
		out = os;
	}

	public static HttpURLConnection createConnection(URL url, String method) throws IOException {
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestMethod(method);
		con.setDoInput(true);
		con.setDoOutput(true);
		con.setUseCaches(false);
		return con;
	}

	public static String getContentType() {
		return "multipart/form-data; boundary=" + BOUNDARY;
	}

	/** A null value is sent as an empty field. */
	public void writeField(String name, String value) throws IOException {
		write("--" + BOUNDARY + NEWLINE + "Content-Disposition: form-data; name=\"" + name + "\"" + NEWLINE + NEWLINE
				+ (value == null ? "" : value) + NEWLINE);
	}

	/** Throws, having written nothing, when the file can't be read. */
	public void writeFile(String name, String mimeType, File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			write("--" + BOUNDARY + NEWLINE + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\""
					+ file.getName() + "\"" + NEWLINE + "Content-Type: " + mimeType + NEWLINE + NEWLINE);
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				// File bytes go out raw, 4096 at a time, between the part's headers and its
				// closing CRLF.
				out.write(buffer, 0, n);
			}
			write(NEWLINE);
		} finally {
			in.close();
		}
	}

	public void close() throws IOException {
		// The final boundary carries a trailing "--". Without it the body has no end marker, so
		// close must come after the last part.
		write("--" + BOUNDARY + "--" + NEWLINE);
		out.flush();
		out.close();
	}

	private void write(String text) throws IOException {
		out.write(text.getBytes("UTF-8"));
	}
}
