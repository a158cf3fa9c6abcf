package com.ixroria.xuexue.utils;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;

/**
 * GET and form POST to the server. Each gives the response body, or "" when the request fails.
 */
public class HttpUtils {

	public String httpGet(String url) {
		return request(url, null);
	}

	public String httpPost(String url, List<NameValuePair> params) {
		// The same UTF-8 charset the POST declares in its Content-Type.
		return request(url, URLEncodedUtils.format(params, "UTF-8"));
	}

	private String request(String address, String body) {
		try {
			// Callers put raw values into the query; this quotes what a URL can't hold, such as
			// spaces and Chinese or Japanese text. A "%" stays as written, so a value that its
			// caller encoded (a typed keyword) arrives as it was typed.
			URL url = new URL(address);
			URI uri = new URI(url.getProtocol(), null, url.getHost(), url.getPort(), url.getPath(), url.getQuery(), null);
			// With a space and an encoded "&": "q=a b&k=x%26y" is sent as "q=a%20b&k=x%26y".
			HttpURLConnection con = (HttpURLConnection) new URL(uri.toASCIIString().replace("%25", "%")).openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			// Only a null body makes a GET; a POST with no parameters sends an empty body.
			if (body != null) {
				con.setDoOutput(true);
				con.setRequestMethod("POST");
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = con.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// This throws for HTTP error statuses, so those give "" like a network failure.
			InputStream in = con.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			con.disconnect();
			// Read as UTF-8 whatever charset the response declares.
			return bytes.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
