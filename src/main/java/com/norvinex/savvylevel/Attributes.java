package com.norvinex.savvylevel;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * Application settings, kept in the default SharedPreferences so they outlive the app.
 * The constructor must run first (MainActivity.onCreate); the static accessors use its store.
 */
public class Attributes {

	/** Service advertised by the sensor, and the second service the scan accepts **/
	public static final UUID UUID_HM11_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_HM11_SERVICE_SAVVY4 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	/** Characteristic that notifies the sensor's bytes and takes the app's writes **/
	public static final UUID UUID_HM11_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/** Span units: '\0' millimetres, '\1' inches **/
	public static final char MILLIMETERS = '\0';
	public static final char INCHES = '\1';

	private static final String SPAN_WHEEL = "span_wheel";
	private static final String SPAN_TOW = "span_tow";
	private static final String SPAN_UNITS = "span_units";
	private static final String SPAN_ENABLE = "span_enable";
	private static final String DEVICE_TYPE = "device_type";
	private static final String PAGE = "page";
	private static final String HITCHED = "hitched";
	private static final String HITCHED_VALUE = "hitched_value";
	private static final String VISIBLE_COMPASS = "visible_compass";
	private static final String VISIBLE_BATTERY = "visible_battery";

	private static SharedPreferences prefs;

	public Attributes(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** Spans, in the current units **/
	public static int getSpanWheel() {
		return prefs.getInt(SPAN_WHEEL, 1800);
	}

	public static int getSpanTow() {
		return prefs.getInt(SPAN_TOW, 3000);
	}

	/**
	 * Takes the typed text; text that is not a whole number keeps the old value.
	 */
	public static void setSpanWheel(String text) {
		putSpan(SPAN_WHEEL, text);
	}

	public static void setSpanTow(String text) {
		putSpan(SPAN_TOW, text);
	}

	private static void putSpan(String key, String text) {
		try {
			prefs.edit().putInt(key, Integer.parseInt(text.trim())).apply();
		} catch (NumberFormatException e) {}
	}

	public static char getSpanUnits() {
		return (char) prefs.getInt(SPAN_UNITS, MILLIMETERS);
	}

	public static void setSpanUnits(char units) {
		prefs.edit().putInt(SPAN_UNITS, units).apply();
	}

	/** "mm" or "inches" **/
	public String getSpanUnitsName() {
		return getSpanUnits() == MILLIMETERS ? "mm" : "inches";
	}

	public static boolean isSpanEnable() {
		return prefs.getBoolean(SPAN_ENABLE, true);
	}

	public void setSpanEnable(boolean enable) {
		prefs.edit().putBoolean(SPAN_ENABLE, enable).apply();
	}

	/** Type from the sensor's logon; 0 until known **/
	public static int getDeviceType() {
		return prefs.getInt(DEVICE_TYPE, 0);
	}

	public static void setDeviceType(int type) {
		prefs.edit().putInt(DEVICE_TYPE, type).apply();
	}

	/** Page view: 0 default, 1 hitch **/
	public static int getPage() {
		return prefs.getInt(PAGE, 0);
	}

	public static void setPage(int page) {
		prefs.edit().putInt(PAGE, page).apply();
	}

	public static boolean isHitched() {
		return prefs.getBoolean(HITCHED, false);
	}

	public static void setHitched(boolean hitched) {
		prefs.edit().putBoolean(HITCHED, hitched).apply();
	}

	public static float getHitchedValue() {
		return prefs.getFloat(HITCHED_VALUE, 0);
	}

	public static void setHitchedValue(float value) {
		prefs.edit().putFloat(HITCHED_VALUE, value).apply();
	}

	public static boolean isVisibleCompass() {
		return prefs.getBoolean(VISIBLE_COMPASS, true);
	}

	public void setVisibleCompass(boolean visible) {
		prefs.edit().putBoolean(VISIBLE_COMPASS, visible).apply();
	}

	public static boolean isVisibleBattery() {
		return prefs.getBoolean(VISIBLE_BATTERY, true);
	}

	public void setVisibleBattery(boolean visible) {
		prefs.edit().putBoolean(VISIBLE_BATTERY, visible).apply();
	}
}
