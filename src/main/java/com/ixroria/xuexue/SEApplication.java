package com.ixroria.xuexue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Arrays;
import java.util.Locale;

/**
 * The application: keeps the app's values in one SharedPreferences file, readable from anywhere
 * through the static getValues/saveValues, and sets up the image loader and the WeChat API.
 */
public class SEApplication extends Application {

	private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

	public static IWXAPI api;

	private static SharedPreferences preferences;

	@Override
	public void onCreate() {
		super.onCreate();
		// Application.onCreate runs before any activity, so the static helpers below have their
		// preferences by then.
		preferences = getSharedPreferences("se", Context.MODE_PRIVATE);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		api = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
		api.registerApp(WX_APP_ID);
		// Saved at every start from the device locale; AppInstructionFragment picks its text file
		// by it.
		saveValues("local_lan", Locale.getDefault().getLanguage());
	}

	/** A key never saved gives "". */
	public static String getValues(String key) {
		return preferences.getString(key, "");
	}

	/** Whether I blocked this user: "block_list" joins the blocked users' ids with commas. */
	public static boolean isBlocked(String user_id) {
		// Whole ids are compared, so "7" does not match a list holding "17".
		return Arrays.asList(getValues("block_list").split(",")).contains(user_id);
	}

	public static boolean getValues(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	public static int getValues(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	public static void saveValues(String key, String value) {
		// commit() writes before returning, so a value saved here can be read back at once.
		preferences.edit().putString(key, value).commit();
	}

	public static void saveValues(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}

	public static void saveValues(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}
}
