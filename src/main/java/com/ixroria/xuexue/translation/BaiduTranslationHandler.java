package com.ixroria.xuexue.translation;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;

/**
 * Baidu's translate API: gives the translation of text from one language code to another, its
 * segments joined by newlines, or "" when the service answers an error or can't be reached.
 */
public class BaiduTranslationHandler {

	private static final String URL = "http://api.fanyi.baidu.com/api/trans/vip/translate";
	private static final String APP_ID = "YOUR_BAIDU_APP_ID";
	private static final String SECRET_KEY = "YOUR_BAIDU_SECRET_KEY";

	public static String translate(String text, String from, String to)
			throws UnsupportedEncodingException, ClientProtocolException {
		String salt = String.valueOf(System.currentTimeMillis());
		String url = URL + "?q=" + URLEncoder.encode(text, "UTF-8") + "&from=" + from + "&to=" + to + "&appid="
				+ APP_ID + "&salt=" + salt + "&sign=" + md5(APP_ID + text + salt + SECRET_KEY);
		CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties().build();
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
			JSONArray results = json.optJSONArray("trans_result");
			String result = "";
			for (int i = 0; results != null && i < results.length(); i++) {
				result += (i == 0 ? "" : "\n") + results.getJSONObject(i).getString("dst");
			}
			return result;
		} catch (ClientProtocolException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static String md5(String text) throws UnsupportedEncodingException {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
