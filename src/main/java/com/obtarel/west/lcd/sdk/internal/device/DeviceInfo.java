/*
 * Collects device, app and configuration facts once into a process-wide singleton and exposes them
 * through static accessors. init builds the instance, whose constructor reads the asset lcd.json
 * for flags, host and referrer receivers, then queries the package manager, telephony,
 * connectivity and window services. Every instance-backed getter returns a fixed fallback (false,
 * true for fullScreen, null, -1 or an empty list) until init has run, and each setter silently
 * does nothing before then. The registration ID and referrer live in a private SharedPreferences
 * file rather than in fields, so they outlast the process.
 */
package com.obtarel.west.lcd.sdk.internal.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.obtarel.west.lcd.sdk.internal.logging.Logger;
import com.obtarel.west.lcd.sdk.user.StoreAccount;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class DeviceInfo {
	/**
	 * The single shared instance, set once by init and null until then.
	 */
	private static DeviceInfo instance;
	private static String TAG = DeviceInfo.class.getSimpleName();
	/**
	 * SDK identifier used by toString and getSdkVersion; fixed at class load and available before
	 * init.
	 */
	private static final String VERSION = String.format("Android-%s-%s", "2.0.0.459", "146bdf4");

	/**
	 * These four defaults stand when lcd.json is missing or omits a key; fullScreen alone starts
	 * as true.
	 */
	private boolean sandbox = false;
	private boolean staging = false;
	private boolean debugLog = false;
	private boolean fullScreen = true;
	private String bundleId;
	private String signatureHash;
	/**
	 * storeType, googleClientId, googleSenderId and advertisingId are never set by the
	 * constructor; they stay null until the matching setter runs after init.
	 */
	private StoreAccount.StoreType storeType;
	private String googleClientId;
	private String googleSenderId;
	private String advertisingId;
	private String appVersion;
	private String carrier;
	private String networkType;
	private int deviceWidth;
	private int deviceHeight;
	private boolean developer;
	/**
	 * Initialised here, so once init has run getReferrerReceivers returns this list even if
	 * lcd.json has no such key.
	 */
	private ArrayList<String> referrerReceivers = new ArrayList<>();
	private Context context;
	/**
	 * Set only from a session response, through setPublishedAppVersion.
	 */
	private String publishedAppVersion;
	private String host;

	/**
	 * Runs once, from init. A missing or unreadable lcd.json is caught as IOException and leaves
	 * the defaults, but malformed JSON, a value of the wrong type, an unknown package or a missing
	 * digest algorithm throws out of the constructor, and init then leaves instance null.
	 */
	private DeviceInfo(Context context) throws JSONException,
	    PackageManager.NameNotFoundException, NoSuchAlgorithmException, NoSuchMethodException, IllegalAccessException,
	    IllegalArgumentException, InvocationTargetException {
		this.context = context;

		try {
			// Lines are appended without their newlines; the JSON parser does not need them.
			InputStream is = context.getResources().getAssets().open("lcd.json");
			InputStreamReader isr = new InputStreamReader(is);
			StringBuilder sb = new StringBuilder();
			BufferedReader br = new BufferedReader(isr);
			String readLine;

			readLine = br.readLine();
			while (readLine != null) {
				sb.append(readLine);
				readLine = br.readLine();
			}
			br.close();

			JSONObject config = new JSONObject(sb.toString());

			if (config.has("sandbox")) {
				sandbox = config.getBoolean("sandbox");
			}

			if (config.has("staging")) {
				staging = config.getBoolean("staging");
			}

			if (config.has("debugLog")) {
				debugLog = config.getBoolean("debugLog");
			}

			if (config.has("fullScreen")) {
				fullScreen = config.getBoolean("fullScreen");
			}

			// debugLog survives only when sandbox or staging is also true: a config of just
			// {"debugLog":true} ends with debugLog false.
			if (!sandbox && !staging) {
				debugLog = false;
			}

			// Optional: the server's host (port included) in place of the SDK's own hosts
			if (config.has("host")) {
				host = config.getString("host");
			}

			if (config.has("referrerReceivers")) {
				JSONArray array = config.getJSONArray("referrerReceivers");
				for (int i = 0; i < array.length(); i++) {
					referrerReceivers.add(array.getString(i));
				}
			}
		} catch (IOException e) {
			Logger.info(TAG, "Error reading lcd.json! Loading default config!");
		}
		Logger.info(TAG, "sandbox : " + sandbox);
		Logger.info(TAG, "staging : " + staging);

		// Get bundle ID
		bundleId = this.context.getPackageName();

		// Get AppVersion
		PackageManager pkgMgr = this.context.getPackageManager();
		// The app's own package, so its versionName is read; it may be null if the manifest
		// declares none.
		appVersion = pkgMgr.getPackageInfo(bundleId, PackageManager.GET_ACTIVITIES).versionName;
		// Fingerprints only the first signing certificate: its encoded bytes hashed by computeSha1
		// into 40 lowercase hex digits.
		signatureHash = computeSha1(pkgMgr.getPackageInfo(bundleId, PackageManager.GET_SIGNATURES).signatures[0].toByteArray());

		// Get Carrier name
		TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
		carrier = tm.getNetworkOperatorName();
		// A null or empty operator name, as when the phone is not registered on a network, is
		// reported as UNKNOWN.
		if (carrier == null || "".equals(carrier)) {
			carrier = "UNKNOWN";
		}

		// Get Network type
		ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// wifi is the default and is kept when the connectivity service is unavailable.
		networkType = "wifi";
		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			// Only a connected, non-Wi-Fi network counts as wwan; no active network or a
			// disconnected one is also reported as wifi.
			if (ni == null || !ni.isConnected() || ni.getType() == ConnectivityManager.TYPE_WIFI) {
				networkType = "wifi";
			} else {
				networkType = "wwan";
			}
		}

		// Get Device width and height
		Display display = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Sizes from the older getters serve as a fallback; they can leave out system decorations
		// and are replaced below when a raw size can be read.
		int displayWidth = display.getWidth();
		int displayHeight = display.getHeight();

		// Real metrics give the full display size, system bars included.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			DisplayMetrics metrics = new DisplayMetrics();
			display.getRealMetrics(metrics);
			displayWidth = metrics.widthPixels;
			displayHeight = metrics.heightPixels;
		} else {
			// older devices: raw size through hidden Display methods
			try {
				// If any reflective step fails, the empty catch blocks leave the getWidth and
				// getHeight values in place.
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				displayWidth = (Integer) mGetRawW.invoke(display);
				displayHeight = (Integer) mGetRawH.invoke(display);
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
			}
		}

		// Set device width and height
		deviceWidth = displayWidth;
		deviceHeight = displayHeight;

		// Get List of installed applications
		developer = false;
		// developer turns true when one specific package is installed on the device; the loop
		// keeps scanning after a match, which does not change the result.
		List<ApplicationInfo> installedApps = pkgMgr.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo app : installedApps) {
			if (app.packageName.equals("com.obtarel.west.lcd.LCDSampleApp")) {
				developer = true;
			}
		}

		Logger.debug(TAG, toString());
	}

	/**
	 * Includes fields filled later by setters, so the text reflects state at call time; the
	 * constructor's own log shows them still null.
	 */
	@Override
	public String toString() {
		return "Capabilities: " + "[SDK_VERSION=" + VERSION + ", sandbox="
		    + sandbox + ", staging=" + staging + ", debugLog=" + debugLog + ", fullScreen=" + fullScreen+ ", bundleId=" + bundleId
		    + ", storeType=" + storeType + ", googleClientId=" + googleClientId + ", googleSenderId=" + googleSenderId
            + ", advertisingId=" + advertisingId + ", appVersion=" + appVersion + ", carrier="
		    + carrier + ", networkType=" + networkType + ", deviceWidth=" + deviceWidth + ", deviceHeight="
		    + deviceHeight + ", developer=" + developer + ", publishedAppVersion=" + publishedAppVersion + ", referrerReceivers=[" + referrerReceivers + "]";
	}

	/**
	 * Only the first successful call builds the instance; later calls ignore their Context. If the
	 * constructor throws, instance stays null and a later call tries again.
	 */
	public static void init(Context context) throws JSONException, PackageManager.NameNotFoundException,
	    NoSuchAlgorithmException, NoSuchMethodException, IllegalAccessException, IllegalArgumentException,
	    InvocationTargetException {
		if (instance == null) {
			instance = new DeviceInfo(context);
		}
	}

	public static boolean isSandbox() {
		return instance == null ? false : instance.sandbox;
	}

	public static boolean isStaging() {
		return instance == null ? false : instance.staging;
	}

	public static boolean isDebugLog() {
		return instance == null ? false : instance.debugLog;
	}

	public static boolean isFullScreen() {
		// Unlike the other flags, fullScreen reads as true before init, matching the field
		// default.
		return instance == null ? true : instance.fullScreen;
	}

	public static String getHost() {
		return instance == null ? null : instance.host;
	}

	public static String getBundleId() {
		return instance == null ? null : instance.bundleId;
	}

	public static String getSignatureHash() {
		return instance == null ? null : instance.signatureHash;
	}

	public static StoreAccount.StoreType getStoreType() {
		return instance == null ? null : instance.storeType;
	}
	
	public static void setStoreType(StoreAccount.StoreType storeType) {
		if (instance != null) {
			instance.storeType = storeType;
		}
	}

	public static String getGoogleClientId() {
		return instance == null ? null : instance.googleClientId;
	}
	
	public static void setGoogleClientId(String googleClientId) {
		if (instance != null) {
			instance.googleClientId = googleClientId;
		}
	}

	public static String getGoogleSenderId() {
		return instance == null ? null : instance.googleSenderId;
	}
	
	public static void setGoogleSenderId(String googleSenderId) {
		if (instance != null) {
			instance.googleSenderId = googleSenderId;
		}
	}

	public static String getAppVersion() {
		return instance == null ? null : instance.appVersion;
	}

	public static String getSdkVersion() {
		return VERSION;
	}

    public static String getAdvertisingId() {
		return instance == null ? null : instance.advertisingId;
	}
	
	public static void setAdvertisingId(String advertisingId) {
		if (instance != null) {
			instance.advertisingId = advertisingId;
		}
	}

	/**
	 * Null or empty IDs are ignored, so they never overwrite a stored value; commit writes
	 * synchronously.
	 */
	public static void saveRegistrationId(String registrationId) {
		if (registrationId == null || instance == null || registrationId.isEmpty()) {
			return;
		}
		// Same file and key that getRegistrationId reads; SessionManager sends the value as a
		// device-token header.
		SharedPreferences prefs = instance.context.getSharedPreferences("StoreHelper.DeviceInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", registrationId);
		editor.commit();
	}

	public static String getRegistrationId() {
		if (instance == null) {
			return null;
		}
		SharedPreferences prefs = instance.context.getSharedPreferences("StoreHelper.DeviceInfo", Context.MODE_PRIVATE);
		return prefs.getString("registration_id", null);
	}

	/**
	 * Codename then release, e.g. "REL 10" on a release build.
	 */
	public static String getOsVersion() {
		return android.os.Build.VERSION.CODENAME + " " + android.os.Build.VERSION.RELEASE;
	}

	public static String getDeviceModel() {
		return android.os.Build.MODEL;
	}

	public static String getDeviceManufacturer() {
		return android.os.Build.MANUFACTURER;
	}

	public static String getLocale() {
		return Locale.getDefault().toString();
	}

	public static String getCarrier() {
		return instance == null ? null : instance.carrier;
	}

	public static String getNetworkType() {
		return instance == null ? null : instance.networkType;
	}

	public static int getDeviceWidth() {
		// -1 marks the size as unknown before init.
		return instance == null ? -1 : instance.deviceWidth;
	}

	public static int getDeviceHeight() {
		return instance == null ? -1 : instance.deviceHeight;
	}

	public static String getTimeZoneId() {
		return TimeZone.getDefault().getID();
	}

	public static int getTimeZoneOffset() {
		// Adds the zone's daylight-saving amount at all times of year: a zone at +1h with 1h of
		// DST yields 7200000 ms in winter and summer alike.
		return TimeZone.getDefault().getRawOffset() + TimeZone.getDefault().getDSTSavings();
	}

	public static List<String> getReferrerReceivers() {
		// After init this is the live field, not a copy, so a caller's changes show in later
		// reads; before init each call returns a new empty list.
		return instance == null ? new ArrayList<String>() : instance.referrerReceivers;
	}

	/**
	 * Same rules as saveRegistrationId: null or empty values are dropped, and the value goes under
	 * key referrer in the same file.
	 */
	public static void saveReferrer(String referrer) {
		if (referrer == null || instance == null || referrer.isEmpty()) {
			return;
		}
		SharedPreferences prefs = instance.context.getSharedPreferences("StoreHelper.DeviceInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("referrer", referrer);
		editor.commit();
	}

	public static String getReferrer() {
		if (instance == null) {
			return null;
		}
		SharedPreferences prefs = instance.context.getSharedPreferences("StoreHelper.DeviceInfo", Context.MODE_PRIVATE);
		return prefs.getString("referrer", null);
	}

	public static boolean isDeveloper() {
		return instance == null ? false : instance.developer;
	}

	public static String getPublishedAppVersion() {
		return instance == null ? null : instance.publishedAppVersion;
	}

    public static void setPublishedAppVersion(String publishedAppVersion) {
		if (instance != null) {
			instance.publishedAppVersion = publishedAppVersion;
		}
	}

	/**
	 * BigInteger with signum 1 reads the digest as unsigned, and %040x pads with leading zeros, so
	 * a digest that begins with a zero byte still gives 40 hex characters.
	 */
	private static String computeSha1(byte[] raw) throws NoSuchAlgorithmException {
		final MessageDigest md = MessageDigest.getInstance("SHA-1");

		md.reset();
		md.update(raw);
		final byte[] digest = md.digest();

		return String.format("%040x", new BigInteger(1, digest));
	}
}
