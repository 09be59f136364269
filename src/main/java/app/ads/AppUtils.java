package app.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Time;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Window;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Locale;
import java.util.zip.CRC32;

// Static helpers shared by the game, the online client and the ads/licence code.
public class AppUtils {

	// ---- server replies: records "KEY=value;KEY2=value|KEY=..." ----

	// Index where the value of key starts, or -1. A key only counts at the start of a field (start of s, after ';'
	// or '|', or after the '.' that g12 error details begin with), so "ID=" never matches inside "GAMEID=".
	private static int valueStart(String s, String key) {
		if (s == null || key == null || key.length() == 0) return -1;
		for (int i = s.indexOf(key); i >= 0; i = s.indexOf(key, i + 1)) {
			char c = i == 0 ? ';' : s.charAt(i - 1);
			if (c == ';' || c == '|' || (c == '.' && i == 1)) return i + key.length();
		}
		return -1;
	}

	// The integer after key (optional sign, then digits); 0 if the key or the digits are missing.
	public static int getIntAfter(String s, String key) {
		int start = valueStart(s, key);
		if (start < 0) return 0;
		int end = start;
		if (end < s.length() && (s.charAt(end) == '-' || s.charAt(end) == '+')) end++;
		while (end < s.length() && Character.isDigit(s.charAt(end))) end++;
		try {
			return Integer.parseInt(s.substring(start, end));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// The text after key up to the next ';' or '|' (or the end); "" if the key is missing.
	public static String getStringAfter(String s, String key) {
		int start = valueStart(s, key);
		if (start < 0) return "";
		int end = start;
		while (end < s.length() && s.charAt(end) != ';' && s.charAt(end) != '|') end++;
		return s.substring(start, end);
	}

	// Everything after key (fields like DATA= and MOVES= that may hold ';' and '|'); "" if the key is missing.
	public static String getRestAfter(String s, String key) {
		int start = valueStart(s, key);
		return start < 0 ? "" : s.substring(start);
	}

	// ---- checksums, tokens, ids ----

	// Small stable checksum in 0..8999 (request URLs, anonymous player numbers).
	public static int checksum(String s) {
		if (s == null) return 0;
		int h = 7;
		for (int i = 0; i < s.length(); i++) h = (h * 31 + s.charAt(i)) % 9000;
		return h;
	}

	private static String sha256Hex(String s) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return Integer.toHexString(s.hashCode());
		}
	}

	// One-way token of a password (lower-case hex SHA-256), safe in a URL path; the clear password is never sent.
	public static String buildToken(String password) {
		return sha256Hex(password == null ? "" : password);
	}

	// Id of this device, the same on every run: a hash of the build's identity.
	public static String getDeviceId() {
		return sha256Hex(Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.DEVICE + "/" + Build.FINGERPRINT).substring(0, 16);
	}

	@SuppressWarnings("deprecation")
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	// ---- stored records: licence (AdManager) and seat wins (GameStats) ----

	private static byte[] xor(byte[] data, String key) {
		byte[] k = key == null ? new byte[0] : key.getBytes(StandardCharsets.UTF_8);
		if (k.length > 0)
			for (int i = 0; i < data.length; i++) data[i] ^= k[i % k.length];
		return data;
	}

	// data XOR the key's bytes, then Base64; decodeSecure is its inverse.
	public static String encodeSecure(String data, String key) {
		if (data == null) return "";
		return Base64.encodeToString(xor(data.getBytes(StandardCharsets.UTF_8), key), Base64.NO_WRAP);
	}

	// Inverse of encodeSecure; "" for null or malformed input.
	public static String decodeSecure(String data, String key) {
		if (data == null) return "";
		try {
			return new String(xor(Base64.decode(data, Base64.NO_WRAP), key), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	private static String crcHex(String payload) {
		CRC32 crc = new CRC32();
		crc.update(("brisca#" + payload).getBytes(StandardCharsets.UTF_8));
		return String.format("%08x", crc.getValue());
	}

	// payload + "#" + 8 hex digits of a CRC32 of it.
	public static String appendChecksum(String payload) {
		if (payload == null) return null;
		return payload + "#" + crcHex(payload);
	}

	// The payload of appendChecksum's result, or null when the suffix is missing or does not match.
	public static String verifyAndStrip(String s) {
		if (s == null || s.length() < 9) return null;
		int p = s.length() - 9;
		if (s.charAt(p) != '#') return null;
		String payload = s.substring(0, p);
		return crcHex(payload).equals(s.substring(p + 1)) ? payload : null;
	}

	// ---- dates as yyyymmdd ints ----

	// Calendar at the given yyyymmdd, or null if it is no real date.
	private static Calendar toCalendar(int date) {
		if (date <= 0) return null;
		Calendar c = Calendar.getInstance();
		c.clear();
		c.setLenient(false);
		c.set(date / 10000, date / 100 % 100 - 1, date % 100);
		try {
			c.getTimeInMillis();
		} catch (IllegalArgumentException e) {
			return null;
		}
		c.setLenient(true);
		return c;
	}

	private static int toDateInt(Calendar c) {
		return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
	}

	public static Time parseDate(int date) {
		Calendar c = toCalendar(date);
		if (c == null) return null;
		Time t = new Time(Time.getCurrentTimezone());
		t.set(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
		t.normalize(true);
		return t;
	}

	public static int toDateInt(Time t) {
		return t == null ? 0 : t.year * 10000 + (t.month + 1) * 100 + t.monthDay;
	}

	public static int getTodayDate() {
		return toDateInt(Calendar.getInstance());
	}

	// The date moved by the given days, months and years (any sign); 0 if date is no real date.
	public static int offsetDate(int date, int days, int months, int years) {
		Calendar c = toCalendar(date);
		if (c == null) return 0;
		c.add(Calendar.YEAR, years);
		c.add(Calendar.MONTH, months);
		c.add(Calendar.DAY_OF_MONTH, days);
		return toDateInt(c);
	}

	// ---- chat transport: Unicode code points joined by '.', free of the protocol's separators ----

	public static String toDottedCodes(String text) {
		if (text == null) return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); ) {
			int cp = text.codePointAt(i);
			if (sb.length() > 0) sb.append('.');
			sb.append(cp);
			i += Character.charCount(cp);
		}
		return sb.toString();
	}

	// Inverse of toDottedCodes; malformed codes are skipped.
	public static String fromDottedCodes(String codes) {
		if (codes == null) return "";
		StringBuilder sb = new StringBuilder();
		for (String p : codes.split("\\.")) {
			try {
				sb.appendCodePoint(Integer.parseInt(p.trim()));
			} catch (IllegalArgumentException e) {
				// not a number or not a code point
			}
		}
		return sb.toString();
	}

	// ---- integer-array resources (the *_codes arrays) ----

	public static int getValueFromArray(Context context, int index, int arrayRes) {
		int[] codes = context.getResources().getIntArray(arrayRes);
		return index >= 0 && index < codes.length ? codes[index] : 0;
	}

	// Index of value in the array, or -1.
	public static int indexOfValue(Context context, int value, int arrayRes) {
		int[] codes = context.getResources().getIntArray(arrayRes);
		for (int i = 0; i < codes.length; i++)
			if (codes[i] == value) return i;
		return -1;
	}

	// The name paired with code (same index in the two arrays), or "" if the code is not listed.
	public static String lookupLabel(Context context, int code, int namesArrayRes, int codesArrayRes) {
		int i = indexOfValue(context, code, codesArrayRes);
		CharSequence[] names = context.getResources().getTextArray(namesArrayRes);
		return i >= 0 && i < names.length ? names[i].toString() : "";
	}

	// ---- UI ----

	// Toasts may be asked for from any thread (the game's render thread, network tasks): shown on the main thread.
	private static void showToast(final Context context, final String text, final int length) {
		if (context == null || text == null) return;
		Runnable show = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, length).show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) show.run();
		else new Handler(Looper.getMainLooper()).post(show);
	}

	public static void showLongToast(Context context, String text) {
		showToast(context, text, Toast.LENGTH_LONG);
	}

	public static void showShortToast(Context context, String text) {
		showToast(context, text, Toast.LENGTH_SHORT);
	}

	public static void showToastRes(Context context, int resId) {
		if (context != null) showToast(context, context.getString(resId), Toast.LENGTH_SHORT);
	}

	public static float mmToPixels(Context context, int mm) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, mm, context.getResources().getDisplayMetrics());
	}

	public static boolean isLargeScreen(Activity activity) {
		if (activity == null) return false;
		int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	// Spanish locales get the Spanish privacy link.
	public static boolean isSpanish() {
		return "es".equals(Locale.getDefault().getLanguage());
	}

	// The legacy "needs menu key" window flag (an options-menu key for full-screen windows) has had no public
	// API since Android 4.4 (its old bit now means FLAG_TRANSLUCENT_NAVIGATION) and is gone from current
	// platforms; the game draws its own menus, so nothing is left to switch on here.
	public static void enableOverflowMenuKey(Window window) {
	}
}
