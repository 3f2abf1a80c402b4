/*
 * Collects static helpers used across the app's screens: view and dialog styling tinted with the
 * theme colour, network and geocoder lookups, string, byte and hex conversions, an HMAC-SHA1
 * signature over a key built at runtime, and colour buckets for schedule temperatures.
 * buildTemperatureRanges produces sorted TemperatureRange buckets, with createTemperatureRange
 * building each one, and findTemperatureRange later searches them. hmacSha1 gets its key from
 * buildHmacKey, which calls getKeyChar once per index, and encodes the digest with toHexString.
 * The three RrcGatewayManager helpers return null or -1 until a UI status has been set.
 */
package com.bosch.rrc.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceCategory;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.schedule.ScheduleManager;
import com.bosch.rrc.app.schedule.SchedulePoint;
import com.bosch.rrc.app.schedule.TemperatureRange;
import com.bosch.rrc.app.schedule.WeekProgram;
import com.bosch.rrc.wear.library.model.temperature.FixedTemperature;
import com.bosch.rrc.wear.library.model.temperature.SetpointTemperature;
import com.bosch.tt.bosch.control.R;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class UiHelper {
	/**
	 * Log tag passed to Logger.debug by the gateway status helpers.
	 */
	private static final String TAG = "h";
	/**
	 * Limits of the temperature scale. buildTemperatureRanges starts lowest at the maximum and
	 * highest at the minimum so the first point replaces both, and it stops early once the points
	 * span the whole 5 to 30 scale.
	 */
	private static final FixedTemperature maxTemperature = FixedTemperature.ofValue(30f);
	private static final FixedTemperature minTemperature = FixedTemperature.ofValue(5f);

	public static final Pattern EMAIL_PATTERN = Pattern.compile(
			"^(?!(.+\\.@.*)|(.*\\.\\..*|\\..*|.*@\\..*)|(.*@.{256,})|(.*@-.*))" +
					"[\\p{L}\\p{N}!#$%&'*+-/=?^_`{|}~\\.]{1,64}" +
					"@(?:[\\p{L}\\p{N}.-]{1,63}\\.)+" +
					"[\\p{L}]{2,63}$"
	);

	/**
	 * Hides the icon and the widget frame of the given view, if they are present.
	 */
	public static void hideIconAndFrame(View view) {
		// GONE rather than INVISIBLE, so the hidden icon and frame stop taking layout space. Views
		// lacking either id are left as they are.
		View imageView = view.findViewById(android.R.id.icon);
		if (imageView != null) {
			imageView.setVisibility(View.GONE);
		}
		View frameLayout = view.findViewById(android.R.id.widget_frame);
		if (frameLayout != null) {
			frameLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Checks whether Wi-Fi, mobile or the active network is connected
	 * (or connecting, if {@code connecting} is set)
	 * @return true if the network is connected, false if it is not
	 */
	public static boolean isNetworkConnected(Context context, boolean connecting) {
		// Checks Wi-Fi first, then mobile, then whatever network is active, and returns true at
		// the first match. With connecting set, a network that is still being brought up also
		// counts. A network type with no NetworkInfo (null) is skipped.
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiNetworkInfo != null) {
			if (wifiNetworkInfo.isConnected() || (connecting && wifiNetworkInfo.isConnectedOrConnecting())) {
				return true;
			}
		}
		NetworkInfo mobileNetworkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobileNetworkInfo != null) {
			if (mobileNetworkInfo.isConnected() || (connecting && mobileNetworkInfo.isConnectedOrConnecting())) {
				return true;
			}
		}

		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		return activeNetwork != null && (activeNetwork.isConnected() || (connecting && activeNetwork.isConnectedOrConnecting()));

	}

	/**
	 * Validate e-mail
	 * @param email
	 * @return true if email matches the pattern, false if it does not
	 */
	public static boolean isValidEmail(String email) {
		// A null address counts as invalid. Otherwise the whole string must match EMAIL_PATTERN,
		// not just a part of it.
		if (email != null) {
			return EMAIL_PATTERN.matcher(email).matches();
		} else {
			return false;
		}
	}

	public static Dialog styleDialog(Context context, Dialog dialog) {
		try {
			// Walks down the decor view through the first child of four nested groups and takes
			// the third child as the title bar. Any mismatch in this layout (wrong type, missing
			// child, null window) throws and is caught below, leaving the default title colour.
			ViewGroup titleLayout = (ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) dialog.getWindow().getDecorView()).getChildAt(0)).getChildAt(0)).getChildAt(0)).getChildAt(0);
			View titleBar = titleLayout.getChildAt(2);

			TypedArray typedArray = context.obtainStyledAttributes(R.styleable.NefitTheme);
			// index of the dialog top bar color attribute
			int dialogTitleBackgroundColor = typedArray.getColor(8, -1);
			if (dialogTitleBackgroundColor != -1) {
				titleBar.setBackgroundColor(dialogTitleBackgroundColor);
			}
			// Returns the TypedArray to the framework; it must not be used after this.
			typedArray.recycle();
		} catch (Exception e) {
			//something has gone wrong, leave the default
		}
		// Each existing button gets its own background drawable, because one drawable instance
		// keeps a single set of bounds and state and cannot serve several views. getButton returns
		// null for a button the dialog does not have, and that button is skipped.
		if (dialog instanceof AlertDialog) {
			AlertDialog alertDialog = (AlertDialog) dialog;

			Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			if (positiveButton != null) {
				positiveButton.setBackgroundDrawable(createButtonBackground(context));
			}
			Button neutralButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			if (neutralButton != null) {
				neutralButton.setBackgroundDrawable(createButtonBackground(context));
			}
			Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			if (negativeButton != null) {
				negativeButton.setBackgroundDrawable(createButtonBackground(context));
			}
		}
		return dialog;
	}

	/**
	 * Parses on/off strings to booleans
	 */
	public static boolean parseOnOff(String value) {
		// Only the exact lowercase "on" yields true. "off", "ON" or any other text yields false,
		// and a null value throws NullPointerException.
		boolean parsed = false;
		if (value.equals("off")) {
			parsed = false;
		} else if (value.equals("on")) {
			parsed = true;
		}
		return parsed;
	}

	/**
	 * Parses true/false strings to booleans
	 */
	public static boolean parseBooleanString(String value) {
		boolean parsed = false;
		// Case-sensitive: only "true" gives true, so "TRUE" or "1" gives false. Null throws
		// NullPointerException.
		if (value.equals("true")) {
			parsed = true;
		}
		return parsed;
	}

	public static String extractAfterX(String value) {
		String values = value;
		// Returns the text between the first and second "x", or the whole value when it has no
		// "x". For example, "12x34" gives "34", "1x2x3" gives "2" and "x5" gives "5". The limit of
		// -1 keeps empty trailing parts, so "12x" gives "".
		if (values.contains("x")) {
			String[] split = values.split("x", -1);
			values = split[1];
		}
		return values;
	}

	public static Drawable tintDrawable(Context context, int themeColor, int drawableResourceId) {
		// mutate() gives this drawable its own state, so the colour filter does not tint other
		// drawables loaded from the same resource. SRC_ATOP paints the colour only over the
		// drawable's non-transparent pixels, keeping its alpha.
		Drawable drawable = context.getResources().getDrawable(drawableResourceId).mutate();
		drawable.setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
		return drawable;
	}

	public static void applySelectorStyle(Context context, ListView current) {
		// Pressed overlay: the theme colour at alpha 150 of 255, so the row stays partly visible
		// through it.
		ShapeDrawable sd = new ShapeDrawable(new RectShape());
		sd.getPaint().setColor(getThemeColor(context));
		sd.getPaint().setAlpha(150);

		StateListDrawable stateListDrawable = new StateListDrawable();
		// The empty state set matches every state, so it must be added after the pressed entry,
		// because StateListDrawable uses the first entry that matches.
		stateListDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, sd);
		stateListDrawable.addState(new int[]{}, context.getResources().getDrawable(R.drawable.row_background_shape));
		current.setSelector(stateListDrawable);
		// Draws the selector over the row content so the translucent pressed colour shows above
		// it.
		current.setDrawSelectorOnTop(true);
	}

	public static Drawable tintDrawableWithThemeColor(Context context, int drawableResourceId) {
		// Same mutate step as tintDrawable, but with the theme colour and SRC_IN, which replaces
		// the drawable's colours with the theme colour while keeping its alpha.
		Drawable drawable = context.getResources().getDrawable(drawableResourceId).mutate();
		drawable.setColorFilter(getThemeColor(context), PorterDuff.Mode.SRC_IN);
		return drawable;
	}


	private static String toHexString(byte[] bytes) {
		// Writes two lowercase hex digits per byte, so a 20-byte HMAC-SHA1 digest gives 40
		// characters. Negative bytes print as their unsigned value, e.g. -1 as "ff".
		Formatter formatter = new Formatter();

		for (byte b : bytes) {
			formatter.format("%02x", b);
		}

		String result = formatter.toString();
		formatter.close();

		return result;
	}

	/**
	 * Gives every Preference of the PreferenceCategory the clickable layout
	 * and the last one the clickable bottom layout.
	 *
	 * @param parent PreferenceCategory to be changed
	 */
	public static void setClickableLayouts(PreferenceCategory parent) {
		// Expects a non-empty category, since the last line reads index count - 1. The last
		// preference first gets the plain clickable layout in the loop, and that is then
		// overwritten with the bottom layout.
		for (int i = 0; i < parent.getPreferenceCount(); i++) {
			parent.getPreference(i).setLayoutResource(R.layout.preference_layout_clickable);
		}
		parent.getPreference(parent.getPreferenceCount() - 1).setLayoutResource(R.layout.preference_layout_clickable_bottom);
	}

	/**
	 * Removes the category from its screen once no preference is left in it.
	 */
	public static void hideIfEmpty(PreferenceCategory category) {
		// A category with no parent is already detached from its screen and is left alone.
		if (category.getPreferenceCount() == 0 && category.getParent() != null) {
			category.getParent().removePreference(category);
		}
	}

	public static boolean deleteRecursive(File fileOrDirectory) {
		// Children are removed first because File.delete only removes empty directories. Their
		// results are ignored, so a child left behind makes the final delete return false.
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursive(child);
			}
		}
		return fileOrDirectory.delete();
	}

	public static String hmacSha1(String message) {
		// The key is rebuilt on each call. Both key and message are turned into bytes with the
		// platform default charset.
		String key = UiHelper.buildHmacKey();
		try {
			SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(signingKey);
			// Any failure (unavailable algorithm, bad key) returns an empty string instead of
			// throwing, so callers must treat "" as no signature.
			return toHexString(mac.doFinal(message.getBytes()));
		} catch (Exception e) {
			return "";
		}
	}

	public static byte[] concatArrays(byte[] a, byte[] b) {
		// One null input returns a copy of the other, and both null returns null. A non-null
		// result is a new array, never a or b itself.
		if (a == null) {
			return copyBytes(b);
		} else if (b == null) {
			return copyBytes(a);
		}
		byte[] concatenated = new byte[a.length + b.length];
		System.arraycopy(a, 0, concatenated, 0, a.length);
		System.arraycopy(b, 0, concatenated, a.length, b.length);
		return concatenated;
	}

	//returns TemperatureRange buckets sorted from lowest to highest
	public static TemperatureRange[] buildTemperatureRanges(SchedulePoint[] values) {
		// lowest and highest start crossed, at 30 and 5, and are then updated in place with
		// setFrom. An empty array leaves them crossed, giving a negative span and the two fixed
		// ranges below.
		SetpointTemperature lowest = SetpointTemperature.fromTemperature(maxTemperature),
				highest = SetpointTemperature.fromTemperature(minTemperature);
		for (SchedulePoint tempPoint : values) {
			if (tempPoint.temperature.compareTo(lowest) < 0) {
				lowest.setFrom(tempPoint.temperature);
			}
			if (tempPoint.temperature.compareTo(highest) > 0) {
				highest.setFrom(tempPoint.temperature);
			}

			// Once the points already cover the whole 5 to 30 scale, no later point can widen it,
			// so the loop stops.
			if (highest.compareTo(maxTemperature) == 0 && lowest.compareTo(minTemperature) == 0) {
				break;
			}
		}

		// values too close together: use two fixed ranges
		if (highest.getDisplayValue() - lowest.getDisplayValue() < 0.5) {
			// Fixed fallback of two ranges with preset bounds and the lowest and highest colours.
			TemperatureRange[] ranges = new TemperatureRange[2];
			ranges[0] = new TemperatureRange();
			ranges[0].lowerBound.setFrom(FixedTemperature.ofValue(5f));
			ranges[0].upperBound.setFrom(FixedTemperature.ofValue(12.95f));
			ranges[0].slot = R.color.lowest_temp;

			ranges[1] = new TemperatureRange();
			ranges[1].lowerBound.setFrom(FixedTemperature.ofValue(17.95f));
			ranges[1].upperBound.setFrom(FixedTemperature.ofValue(12f));
			ranges[1].slot = R.color.highest_temp;
			return ranges;
		}
		SetpointTemperature tempRange = SetpointTemperature.createDefault();
		// Splits the span into six equal steps. For example, points at 16 and 22 give a step of 1
		// and lower bounds of 16, 17, 18, 19, 20 and 21, with colours going from lowest to
		// highest.
		tempRange.setValue((highest.getValue() - lowest.getValue()) / 6.0F);
		TemperatureRange[] range = {
				createTemperatureRange(lowest, tempRange, 0, R.color.lowest_temp),
				createTemperatureRange(lowest, tempRange, 1, R.color.lowest_2_temp),
				createTemperatureRange(lowest, tempRange, 2, R.color.lowest_3_temp),
				createTemperatureRange(lowest, tempRange, 3, R.color.highest_3_temp),
				createTemperatureRange(lowest, tempRange, 4, R.color.highest_2_temp),
				createTemperatureRange(lowest, tempRange, 5, R.color.highest_temp)
		};
		return range;
	}

	private static byte[] copyBytes(byte[] a) {
		// Null stays null. Otherwise clone gives an independent copy, so later changes to either
		// array do not affect the other.
		if (a == null) {
			return null;
		}
		byte[] copy = a.clone();
		return copy;
	}

	public static String readStream(InputStream is) throws IOException {
		// A null stream reads as an empty string.
		if (is == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			// readLine drops line endings, so each line is re-terminated with "\n": "a\r\nb" comes
			// out as "a\nb\n". Bytes are decoded with the platform default charset.
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				sb.append(line).append("\n");
			}
		} finally {
			// The caller's stream is closed even when reading throws, so it cannot be reused
			// afterwards.
			is.close();
		}
		return sb.toString();
	}

	private static TemperatureRange createTemperatureRange(SetpointTemperature lowest, SetpointTemperature tempRange, int n, int color) {
		TemperatureRange rangeItem = new TemperatureRange();
		// The lower bound of bucket n is the lowest value plus n steps, so n = 0 starts exactly at
		// the lowest point.
		rangeItem.lowerBound.setValue(lowest.getDisplayValue() + n * tempRange.roundTo(1e-08));
		rangeItem.upperBound = tempRange;
		rangeItem.slot = color;
		return rangeItem;
	}

	public static ProgressDialog createProgressDialog(Activity activity) {
		TypedValue typedValue = new TypedValue();
		// Resolves the theme's defaultDialog attribute, following references, and passes its data
		// as the dialog theme.
		activity.getTheme().resolveAttribute(R.attr.defaultDialog, typedValue, true);

		return new ProgressDialog(activity, typedValue.data);
	}


	public static int dpToPx(int dp) {
		// Uses the system display metrics, so no Context is needed. The cast truncates: 3 dp at
		// density 1.5 gives 4 px, not 5.
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		int px = (int) (dp * displayMetrics.density);
		return px;
	}

	public static void setRepeatingBackground(View v) {
		Drawable background = v.getBackground();
		if (background != null) {
			// Only bitmap backgrounds are tiled; other backgrounds and a missing one are left as
			// they are. mutate() keeps the repeat mode from reaching other views that use the same
			// bitmap resource.
			if (background instanceof BitmapDrawable) {
				BitmapDrawable drawable = (BitmapDrawable) background;
				drawable.mutate();
				drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			}
		}
	}

	public static Address getAddressFromLocation(Context context, double latitude, double longitude) {
		// Asks for at most one address in the device locale, and the call blocks while the
		// geocoder looks up the position. No result or an IOException gives null.
		Geocoder gcd = new Geocoder(context, Locale.getDefault());
		List<Address> addresses = null;
		try {
			addresses = gcd.getFromLocation(latitude, longitude, 1);
			if (addresses != null && !addresses.isEmpty()) {
				return addresses.get(0);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static TemperatureRange findTemperatureRange(SchedulePoint data, TemperatureRange[] ranges) {
		// Expects ranges sorted by lower bound, as buildTemperatureRanges returns them. It returns
		// the range just before the first range whose lower bound is at or above the temperature.
		// With lower bounds 16, 17 and 18: 17.5 gives the second range, exactly 17 gives the
		// first, and anything above 18 gives the last.
		for (int i = 1; i < ranges.length; i++) {
			if (data.temperature.compareTo(ranges[i].lowerBound) <= 0) {
				return ranges[i - 1];
			}
		}
		return ranges[ranges.length - 1];
	}

	public static Locale getLocaleForLocation(Context appContext, LatLng latLng) {
		// Keeps the device language but takes the country from the address found at the position;
		// for example, an English device at a position in the Netherlands gives English with
		// country NL. Without a position or an address, the default locale is returned unchanged.
		Locale defaultLocale = Locale.getDefault();
		if (latLng != null) {
			Address address = UiHelper.getAddressFromLocation(appContext, latLng.latitude, latLng.longitude);
			if (address != null) {
				defaultLocale = new Locale(defaultLocale.getLanguage(), address.getCountryCode());
			}
		}
		return defaultLocale;
	}

	public static String getCurrencySymbol(Locale locale) {
		// The currency comes from the locale's country, so a locale built by getLocaleForLocation
		// yields the currency of the country at the position.
		return NumberFormat.getInstance(locale).getCurrency().getSymbol();
	}

	public static ScheduleManager getPrimaryStatus(RrcGatewayManager scheduleManager) {
		if (scheduleManager.getUiStatus() == null) {
			Logger.debug(TAG, "UIStatus was not set");
			return null;
		} else {
			// Program numbers 1 and 2 select the matching DHW program; 0 or any other value falls
			// back to program 0.
			int mode = scheduleManager.getProgramActive();
			return mode != 1 ? mode != 2 ? scheduleManager.getDhwProgram0()
					: scheduleManager.getDhwProgram2()
					: scheduleManager.getDhwProgram1();
		}
	}

	public static WeekProgram getStatusLevel(RrcGatewayManager scheduleManager) {
		if (scheduleManager.getUiStatus() == null) {
			Logger.debug(TAG, "UIStatus was not set");
			return null;
		} else {
			// Same selection as getPrimaryStatus, but over week programs 0, 1 and 2.
			int mode = scheduleManager.getProgramActive();
			return mode != 1 ? mode != 2 ? scheduleManager.getProgram0()
					: scheduleManager.getProgram2()
					: scheduleManager.getProgram1();
		}
	}

	public static int getStatusMode(RrcGatewayManager scheduleManager) {
		// -1 signals that no UI status is set yet. Otherwise the active program number is returned
		// as the gateway reports it.
		if (scheduleManager.getUiStatus() == null) {
			Logger.debug(TAG, "UIStatus was not set");
			return -1;
		} else {
			return scheduleManager.getProgramActive();
		}
	}

	public static DecimalFormat createDecimalFormat(Context context) {
		Locale locale = Locale.getDefault();
		// Separators come from the default locale, so 21.5 prints as "21.5" in English and "21,5"
		// in German. A minimum of one integer digit overrides the pattern's two, so 5 prints as
		// "5.0" instead of "05.0", and one decimal digit is kept.
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(locale);
		DecimalFormat decimalFormat = new DecimalFormat("00.0");
		decimalFormat.setDecimalFormatSymbols(dfs);
		decimalFormat.setMinimumIntegerDigits(1);
		return decimalFormat;
	}

	public static String buildHmacKey() {
		StringBuilder keyBuilder = new StringBuilder();
		// Builds the key one character at a time from getKeyChar for indexes 0 to 170, giving a
		// string of 171 characters.
		for (int i = 0; i < 171; i++) {
			keyBuilder.append(getKeyChar(i));
		}
		return keyBuilder.toString();
	}

	public static int getStringResourceId(Context context, String stringName) {
		String resourceName = stringName;
		String packageName = context.getApplicationContext().getPackageName();
		// getIdentifier returns 0 when no string resource has that name, so callers must check for
		// 0 before using the id.
		int resId = context.getResources().getIdentifier(resourceName, "string", packageName);
		return resId;
	}

	public static int nextCyclic(int val) {
		int value = -1;
		// Steps through 1 to 7 and wraps 7 back to 1. Any value outside 1 to 7 gives -1.
		switch (val) {
			case 1:
				value = 2;
				break;
			case 2:
				value = 3;
				break;
			case 3:
				value = 4;
				break;
			case 4:
				value = 5;
				break;
			case 5:
				value = 6;
				break;
			case 6:
				value = 7;
				break;
			case 7:
				value = 1;
				break;
		}
		return value;
	}

	public static int getThemeColor(Context context) {
		TypedValue typedValue = new TypedValue();
		// Resolves the theme's themeColor attribute, following references. When it resolves to a
		// colour, data holds that colour as an ARGB int.
		context.getTheme().resolveAttribute(R.attr.themeColor, typedValue, true);
		return typedValue.data;
	}

	public static TintStateDrawable createButtonBackground(Context context) {
		// The same pressed-and-enabled state set goes to the drawable and to the pressed shape.
		// The empty state set, added last, matches all other states.
		int[] stateSet = {android.R.attr.state_enabled, android.R.attr.state_pressed};

		TintStateDrawable stateListDrawable = new TintStateDrawable(getThemeColor(context), stateSet);
		stateListDrawable.addState(stateSet, context.getResources().getDrawable(R.drawable.row_background_shape_pressed));
		stateListDrawable.addState(new int[]{}, context.getResources().getDrawable(R.drawable.row_background_shape));
		return stateListDrawable;
	}

	public static String formatTime(int hour, int minute) {
		// Pads each part to two digits: 9 and 5 give "09:05".
		return String.format("%02d", hour) + ":" + String.format("%02d", minute);
	}

	public static byte[] hexToBytes(String bytesAsString) {
		String stringTosend = bytesAsString;

		// An odd-length string gets a leading 0 so each byte has two digits: "abc" becomes "0abc"
		// and yields bytes 0x0a and 0xbc.
		if (stringTosend.length() % 2 != 0) {
			stringTosend = "0" + stringTosend;
		}

		int len = stringTosend.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			// The first digit of each pair is the high nibble, shifted left by 4, and the second
			// is the low nibble.
			data[i / 2] = (byte) ((Character.digit(stringTosend
					.charAt(i), 16) << 4) + Character
					.digit(stringTosend.charAt(i + 1), 16));
		}

		return data;
	}

	/**
	 * Formats booleans as on/off strings
	 */
	public static String toOnOff(boolean value) {
		// Inverse of parseOnOff.
		return value ? "on" : "off";
	}

	/**
	 * Formats booleans as true/false strings
	 */
	public static String toBooleanString(boolean value) {
		// Inverse of parseBooleanString.
		return value ? "true" : "false";
	}

	private static char getKeyChar(int i) {
		// Maps an index to one character computed from 4 * i plus an offset fixed per case, with
		// some indexes sharing an offset. An index with no case returns char 0.
		char keyChar = 0;
		switch (i) {
			case 0:
				keyChar = (char) (4 * i + 81);
				break;
			case 1:
				keyChar = (char) (4 * i + 101);
				break;
			case 2:
				keyChar = (char) (4 * i + 69);
				break;
			case 3:
				keyChar = (char) (4 * i + 40);
				break;
			case 4:
				keyChar = (char) (4 * i + 54);
				break;
			case 5:
				keyChar = (char) (4 * i + 85);
				break;
			case 6:
				keyChar = (char) (4 * i + 96);
				break;
			case 7:
				keyChar = (char) (4 * i + 80);
				break;
			case 8:
				keyChar = (char) (4 * i + 35);
				break;
			case 9:
				keyChar = (char) (4 * i + 32);
				break;
			case 10:
				keyChar = (char) (4 * i + 34);
				break;
			case 11:
				keyChar = (char) (4 * i + 13);
				break;
			case 12:
				keyChar = (char) (4 * i + 31);
				break;
			case 13:
				keyChar = (char) (4 * i + 14);
				break;
			case 14:
				keyChar = (char) (4 * i + 55);
				break;
			case 15:
				keyChar = (char) (4 * i + 38);
				break;
			case 16:
				keyChar = (char) (4 * i + 37);
				break;
			case 17:
				keyChar = (char) (4 * i + 20);
				break;
			case 18:
				keyChar = (char) (4 * i - 24);
				break;
			case 19:
				keyChar = (char) (4 * i + 46);
				break;
			case 20:
				keyChar = (char) (4 * i + 17);
				break;
			case 21:
				keyChar = (char) (4 * i + 22);
				break;
			case 22:
				keyChar = (char) (4 * i + 2);
				break;
			case 23:
				keyChar = (char) (4 * i - 36);
				break;
			case 24:
				keyChar = (char) (4 * i - 10);
				break;
			case 25:
				keyChar = (char) (4 * i - 51);
				break;
			case 26:
				keyChar = (char) (4 * i - 15);
				break;
			case 27:
				keyChar = (char) (4 * i - 58);
				break;
			case 28:
				keyChar = (char) (4 * i - 40);
				break;
			case 29:
				keyChar = (char) (4 * i - 29);
				break;
			case 30:
			case 35:
				keyChar = (char) (4 * i - 72);
				break;
			case 31:
				keyChar = (char) (4 * i - 8);
				break;
			case 32:
				keyChar = (char) (4 * i - 43);
				break;
			case 33:
				keyChar = (char) (4 * i - 26);
				break;
			case 34:
				keyChar = (char) (4 * i - 70);
				break;
			case 36:
				keyChar = (char) (4 * i - 71);
				break;
			case 37:
				keyChar = (char) (4 * i - 82);
				break;
			case 38:
				keyChar = (char) (4 * i - 104);
				break;
			case 39:
				keyChar = (char) (4 * i - 84);
				break;
			case 40:
				keyChar = (char) (4 * i - 60);
				break;
			case 41:
				keyChar = (char) (4 * i - 76);
				break;
			case 42:
				keyChar = (char) (4 * i - 119);
				break;
			case 43:
				keyChar = (char) (4 * i - 123);
				break;
			case 44:
				keyChar = (char) (4 * i - 92);
				break;
			case 45:
				keyChar = (char) (4 * i - 110);
				break;
			case 46:
				keyChar = (char) (4 * i - 73);
				break;
			case 47:
				keyChar = (char) (4 * i - 140);
				break;
			case 48:
				keyChar = (char) (4 * i - 105);
				break;
			case 49:
			case 50:
				keyChar = (char) (4 * i - 131);
				break;
			case 51:
				keyChar = (char) (4 * i - 136);
				break;
			case 52:
				keyChar = (char) (4 * i - 122);
				break;
			case 53:
				keyChar = (char) (4 * i - 147);
				break;
			case 54:
			case 57:
				keyChar = (char) (4 * i - 163);
				break;
			case 55:
				keyChar = (char) (4 * i - 120);
				break;
			case 56:
				keyChar = (char) (4 * i - 158);
				break;
			case 58:
				keyChar = (char) (4 * i - 129);
				break;
			case 59:
				keyChar = (char) (4 * i - 153);
				break;
			case 60:
				keyChar = (char) (4 * i - 160);
				break;
			case 61:
				keyChar = (char) (4 * i - 177);
				break;
			case 62:
				keyChar = (char) (4 * i - 148);
				break;
			case 63:
				keyChar = (char) (4 * i - 180);
				break;
			case 64:
				keyChar = (char) (4 * i - 178);
				break;
			case 65:
				keyChar = (char) (4 * i - 155);
				break;
			case 66:
				keyChar = (char) (4 * i - 186);
				break;
			case 67:
				keyChar = (char) (4 * i - 218);
				break;
			case 68:
				keyChar = (char) (4 * i - 207);
				break;
			case 69:
				keyChar = (char) (4 * i - 192);
				break;
			case 70:
			case 72:
			case 77:
				keyChar = (char) (4 * i - 202);
				break;
			case 71:
			case 73:
				keyChar = (char) (4 * i - 185);
				break;
			case 74:
			case 90:
				keyChar = (char) (4 * i - 248);
				break;
			case 75:
				keyChar = (char) (4 * i - 212);
				break;
			case 76:
				keyChar = (char) (4 * i - 217);
				break;
			case 78:
				keyChar = (char) (4 * i - 208);
				break;
			case 79:
				keyChar = (char) (4 * i - 211);
				break;
			case 80:
				keyChar = (char) (4 * i - 239);
				break;
			case 81:
				keyChar = (char) (4 * i - 220);
				break;
			case 82:
				keyChar = (char) (4 * i - 255);
				break;
			case 83:
			case 94:
				keyChar = (char) (4 * i - 265);
				break;
			case 84:
				keyChar = (char) (4 * i - 262);
				break;
			case 85:
				keyChar = (char) (4 * i - 232);
				break;
			case 86:
				keyChar = (char) (4 * i - 288);
				break;
			case 87:
				keyChar = (char) (4 * i - 236);
				break;
			case 88:
				keyChar = (char) (4 * i - 282);
				break;
			case 89:
				keyChar = (char) (4 * i - 246);
				break;
			case 91:
				keyChar = (char) (4 * i - 260);
				break;
			case 92:
			case 102:
				keyChar = (char) (4 * i - 297);
				break;
			case 93:
				keyChar = (char) (4 * i - 285);
				break;
			case 95:
			case 97:
				keyChar = (char) (4 * i - 267);
				break;
			case 96:
				keyChar = (char) (4 * i - 302);
				break;
			case 98:
				keyChar = (char) (4 * i - 311);
				break;
			case 99:
				keyChar = (char) (4 * i - 275);
				break;
			case 100:
				keyChar = (char) (4 * i - 333);
				break;
			case 101:
				keyChar = (char) (4 * i - 294);
				break;
			case 103:
				keyChar = (char) (4 * i - 330);
				break;
			case 104:
				keyChar = (char) (4 * i - 317);
				break;
			case 105:
				keyChar = (char) (4 * i - 315);
				break;
			case 106:
				keyChar = (char) (4 * i - 316);
				break;
			case 107:
				keyChar = (char) (4 * i - 329);
				break;
			case 108:
				keyChar = (char) (4 * i - 352);
				break;
			case 109:
				keyChar = (char) (4 * i - 326);
				break;
			case 110:
				keyChar = (char) (4 * i - 363);
				break;
			case 111:
				keyChar = (char) (4 * i - 328);
				break;
			case 112:
				keyChar = (char) (4 * i - 370);
				break;
			case 113:
				keyChar = (char) (4 * i - 383);
				break;
			case 114:
				keyChar = (char) (4 * i - 382);
				break;
			case 115:
				keyChar = (char) (4 * i - 376);
				break;
			case 116:
				keyChar = (char) (4 * i - 387);
				break;
			case 117:
				keyChar = (char) (4 * i - 346);
				break;
			case 118:
				keyChar = (char) (4 * i - 365);
				break;
			case 119:
			case 130:
				keyChar = (char) (4 * i - 405);
				break;
			case 120:
				keyChar = (char) (4 * i - 397);
				break;
			case 121:
			case 133:
				keyChar = (char) (4 * i - 413);
				break;
			case 122:
			case 131:
				keyChar = (char) (4 * i - 414);
				break;
			case 123:
				keyChar = (char) (4 * i - 439);
				break;
			case 124:
				keyChar = (char) (4 * i - 418);
				break;
			case 125:
				keyChar = (char) (4 * i - 396);
				break;
			case 126:
				keyChar = (char) (4 * i - 400);
				break;
			case 127:
				keyChar = (char) (4 * i - 389);
				break;
			case 128:
				keyChar = (char) (4 * i - 424);
				break;
			case 129:
				keyChar = (char) (4 * i - 408);
				break;
			case 132:
				keyChar = (char) (4 * i - 431);
				break;
			case 134:
				keyChar = (char) (4 * i - 450);
				break;
			case 135:
				keyChar = (char) (4 * i - 456);
				break;
			case 136:
				keyChar = (char) (4 * i - 468);
				break;
			case 137:
				keyChar = (char) (4 * i - 428);
				break;
			case 138:
				keyChar = (char) (4 * i - 478);
				break;
			case 139:
				keyChar = (char) (4 * i - 451);
				break;
			case 140:
				keyChar = (char) (4 * i - 479);
				break;
			case 141:
				keyChar = (char) (4 * i - 458);
				break;
			case 142:
				keyChar = (char) (4 * i - 460);
				break;
			case 143:
				keyChar = (char) (4 * i - 504);
				break;
			case 144:
			case 150:
				keyChar = (char) (4 * i - 500);
				break;
			case 145:
				keyChar = (char) (4 * i - 495);
				break;
			case 146:
				keyChar = (char) (4 * i - 519);
				break;
			case 147:
				keyChar = (char) (4 * i - 486);
				break;
			case 148:
			case 161:
				keyChar = (char) (4 * i - 523);
				break;
			case 149:
				keyChar = (char) (4 * i - 509);
				break;
			case 151:
				keyChar = (char) (4 * i - 515);
				break;
			case 152:
				keyChar = (char) (4 * i - 526);
				break;
			case 153:
				keyChar = (char) (4 * i - 493);
				break;
			case 154:
				keyChar = (char) (4 * i - 542);
				break;
			case 155:
				keyChar = (char) (4 * i - 507);
				break;
			case 156:
			case 164:
			case 165:
				keyChar = (char) (4 * i - 557);
				break;
			case 157:
				keyChar = (char) (4 * i - 563);
				break;
			case 158:
				keyChar = (char) (4 * i - 580);
				break;
			case 159:
				keyChar = (char) (4 * i - 561);
				break;
			case 160:
				keyChar = (char) (4 * i - 541);
				break;
			case 162:
				keyChar = (char) (4 * i - 549);
				break;
			case 163:
				keyChar = (char) (4 * i - 538);
				break;
			case 166:
				keyChar = (char) (4 * i - 594);
				break;
			case 167:
				keyChar = (char) (4 * i - 556);
				break;
			case 168:
				keyChar = (char) (4 * i - 583);
				break;
			case 169:
				keyChar = (char) (4 * i - 571);
				break;
			case 170:
				keyChar = (char) (4 * i - 599);
				break;
		}
		return keyChar;
	}
}
