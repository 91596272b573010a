/*
 * Reads and writes all of the app's data in one private SharedPreferences file named "Data".
 * Network entries use the SSID with "_name" or "_icon" appended as keys. Timer entries use
 * whatever hour and minute keys the caller passes, such as "ON_Hour", so both kinds share one flat
 * key space. Every write ends in commit, which writes synchronously before returning.
 */
package link.hyogo.app4x19.wifi1x1;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.TreeMap;

/**
 * The app's own saved data, kept in its SharedPreferences: the display name and icon of each
 * saved network, keyed by SSID, and the hour and minute of the Wi-Fi ON and OFF timers.
 */
public class Data {

	private static final String NAME = "_name";
	private static final String ICON = "_icon";

	public static class ReturnValue {
		String name;
		int icon;
	}

	/**
	 * Looked up again on every call rather than cached, so each method needs only a Context.
	 */
	private SharedPreferences pref(Context ctx)
	{
		return ctx.getSharedPreferences("Data", Context.MODE_PRIVATE);
	}

	/**
	 * Nothing saved gives the SSID as the name and icon 0, the default of array_icon.
	 */
	public ReturnValue Load(Context ctx, String ssid)
	{
		ReturnValue value = new ReturnValue();
		value.name = pref(ctx).getString(ssid + NAME, ssid);
		value.icon = pref(ctx).getInt(ssid + ICON, 0);
		return value;
	}

	/**
	 * The icon arrives as the text of the picked RadioButton, which is its index in array_icon.
	 */
	public void Save(Context ctx, String ssid, String name, String icon)
	{
		pref(ctx).edit()
			.putString(ssid + NAME, name)
			.putInt(ssid + ICON, Integer.parseInt(icon))
			.commit();
	}

	public void Del(Context ctx, String ssid)
	{
		// Removing keys that were never saved does nothing. Afterwards Load falls back to the SSID
		// and icon 0.
		pref(ctx).edit().remove(ssid + NAME).remove(ssid + ICON).commit();
	}

	/**
	 * Returns {hour, minute}. Nothing saved gives hour -1, read as "no time stored", and minute 0.
	 */
	public int[] Load(Context ctx, String hourKey, String minuteKey)
	{
		return new int[] { pref(ctx).getInt(hourKey, -1), pref(ctx).getInt(minuteKey, 0) };
	}

	public void Save(Context ctx, String hourKey, int hour, String minuteKey, int minute)
	{
		pref(ctx).edit().putInt(hourKey, hour).putInt(minuteKey, minute).commit();
	}

	public void Del(Context ctx, String hourKey, String minuteKey)
	{
		pref(ctx).edit().remove(hourKey).remove(minuteKey).commit();
	}

	/**
	 * Everything saved, one "key: value" item a line, each line starting with a line break.
	 */
	public String LoadAll(Context ctx)
	{
		StringBuilder all = new StringBuilder();
		// Copying into a TreeMap sorts the lines by key, case-sensitively: ON_Hour comes before
		// ON_Min, and both come before home_icon and home_name, as the Version dialog test
		// expects.
		for (Map.Entry<String, ?> item : new TreeMap<String, Object>(pref(ctx).getAll()).entrySet())
		{
			all.append("\n").append(item.getKey()).append(": ").append(item.getValue());
		}
		// Nothing saved returns an empty string.
		return all.toString();
	}
}
