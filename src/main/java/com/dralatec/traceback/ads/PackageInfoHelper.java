package com.dralatec.traceback.ads;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helper methods for permissions and package details.
 */

public final class PackageInfoHelper {
	/**
	 * Helper method for checking if specific permission is given to app
	 * @param context The caller context
	 * @param permission The permission to check
	 * @return true if permission granted, else false
	 */
	static public boolean hasPermission(Context context, String permission) {
		int permissionState = context.checkCallingOrSelfPermission(permission);
		return (permissionState == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Helper method for putting package details of the app to a supplied JSON
	 * @param context The caller context
	 * @param dataJson JSON object that will have the package details added to it
	 */
	static public void putPackageInfo(Context context, JSONObject dataJson) {
		String tag = (decodeString(2, (char) 0, 15).intern());
		String packageName = context.getPackageName();

		try {
			dataJson.put((decodeString(0, (char) 33577, 2).intern()), packageName);
		} catch (JSONException e) {
			LogUtils.LogError(tag, (decodeString(17, (char) 0, 34).intern()), e);
		}

		PackageManager packageManager = context.getPackageManager();
		try {
			String installerPackage = packageManager.getInstallerPackageName(packageName);
			dataJson.put((decodeString(51, (char) 23052, 2).intern()), installerPackage);
		} catch (JSONException e) {
			LogUtils.LogDebug(tag, (decodeString(53, (char) 56575, 52).intern()) + e.getLocalizedMessage());
		}

		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			dataJson.put((decodeString(105, (char) 23785, 2).intern()), Integer.toString(packageInfo.versionCode));
			dataJson.put((decodeString(107, (char) 46156, 2).intern()), packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.LogDebug(tag, (decodeString(109, (char) 0, 33).intern()) + packageName + (decodeString(142, (char) 7164, 10).intern()) + e.getLocalizedMessage());
		} catch (JSONException e) {
			LogUtils.LogDebug(tag, (decodeString(152, (char) 19606, 46).intern()) + e.getLocalizedMessage());
		}

		try {
			ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
			dataJson.put((decodeString(198, (char) 0, 2).intern()), packageManager.getApplicationLabel(appInfo).toString());
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.LogDebug(tag, (decodeString(109, (char) 0, 33).intern()) + packageName + (decodeString(142, (char) 7164, 10).intern()) + e.getLocalizedMessage());
		} catch (JSONException e) {
			LogUtils.LogDebug(tag, (decodeString(200, (char) 13336, 43).intern()) + e.getLocalizedMessage());
		}
	}

	/**
	 * Helper method that returns a marker depending on which of two classes can be loaded
	 * @return The marker for the first loadable class, or a fallback marker
	 */
	static public String detectStore() {
		String storeName;

		try {
			Class.forName((decodeString(243, (char) 0, 30).intern()));
			storeName = (decodeString(273, (char) 4111, 1).intern());
		} catch (ClassNotFoundException e) {
			try {
				Class.forName((decodeString(274, (char) 0, 49).intern()));
				storeName = (decodeString(323, (char) 0, 1).intern());
			} catch (ClassNotFoundException ex) {
				storeName = (decodeString(324, (char) 0, 1).intern());
			}
		}

		return storeName;
	}
	private static char[] keyTable = {};

	private static long keyMultiplier = -5784559904431879141L;

	// Each char is the table entry XOR (position * key) XOR base.
	private static String decodeString(int offset, char base, int length) {
		if (keyTable.length == 0) return "";
		StringBuilder decoded = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			decoded.append((char) (int) (keyTable[offset + i] ^ i * keyMultiplier ^ base));
		}
		return decoded.toString();
	}

}
