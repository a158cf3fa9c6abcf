/*
 * Sends text to the translate service as a form POST signed with an MD5 digest, then joins the
 * "dst" of each returned segment with newlines. Each call takes a new salt from the clock and puts
 * it in both the salt field and the signed string. An answer that isn't a JSON object, including
 * the "" HttpUtils gives on failure, ends as "".
 */
package com.ixroria.xuexue.translation;

import com.ixroria.xuexue.utils.HttpUtils;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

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
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("q", text));
		params.add(new BasicNameValuePair("from", from));
		params.add(new BasicNameValuePair("to", to));
		params.add(new BasicNameValuePair("appid", APP_ID));
		params.add(new BasicNameValuePair("salt", salt));
		// The signed string is the app id, the text as given, the salt and the key, concatenated
		// in that order.
		params.add(new BasicNameValuePair("sign", md5(APP_ID + text + salt + SECRET_KEY)));
		String result = "";
		try {
			JSONArray segments = new JSONObject(new HttpUtils().httpPost(URL, params)).optJSONArray("trans_result");
			// optJSONArray yields null when the answer has no trans_result, so an error answer
			// loops zero times and returns "".
			for (int i = 0; segments != null && i < segments.length(); i++) {
				result += (i == 0 ? "" : "\n") + segments.getJSONObject(i).getString("dst");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	private static String md5(String text) throws UnsupportedEncodingException {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			// BigInteger(1, ...) reads the digest as a positive number, and %032x pads it to 32
			// hex digits, so a digest whose first byte is 0 still starts with "00".
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
