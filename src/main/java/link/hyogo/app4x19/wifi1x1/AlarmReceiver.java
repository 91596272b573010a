/*
 * Receives the daily alarm broadcasts and switches Wi-Fi to match their action, and schedules
 * those alarms. SetAlarm builds a broadcast intent whose action names the kind and asks
 * AlarmManager to repeat it every day from the saved time. When the alarm fires, onReceive reads
 * that action back, so the two action strings built and tested here must stay identical.
 */
package link.hyogo.app4x19.wifi1x1;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import java.util.Calendar;

/**
 * Turns Wi-Fi on or off when the daily timer alarm fires.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent)
	{
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// No Wi-Fi service on the device means the broadcast is ignored.
		if (wifi == null) { return; }
		// Any other action, or none, changes nothing.
		if ("WIFI_ON ACTION".equals(intent.getAction()))
			wifi.setWifiEnabled(true);
		else if ("WIFI_OFF ACTION".equals(intent.getAction()))
			wifi.setWifiEnabled(false);
	}

	/**
	 * Sets the daily alarm of kind "ON" or "OFF" at its saved time, starting at that time's next
	 * occurrence. The PendingIntent is the one that MainActivity's TimeClickListener cancels: this
	 * class, action "WIFI_ON ACTION" or "WIFI_OFF ACTION", request code 0 and flags 0.
	 */
	static void SetAlarm(Context ctx, String kind)
	{
		int[] time = new Data().Load(ctx, kind + "_Hour", kind + "_Min");

		Intent intent = new Intent(ctx, AlarmReceiver.class);
		intent.setAction("WIFI_" + kind + " ACTION");
		// Both kinds use request code 0. They stay two separate alarms only because their actions
		// differ, and setting the same kind again replaces its earlier alarm, since AlarmManager
		// treats an equal PendingIntent as the same alarm.
		PendingIntent sender = PendingIntent.getBroadcast(ctx, 0, intent, 0);

		Calendar start = Calendar.getInstance();
		start.set(Calendar.HOUR_OF_DAY, time[0]);
		start.set(Calendar.MINUTE, time[1]);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		// Example: a saved 06:30 read at 08:00 today is already past, so the first alarm is 06:30
		// tomorrow. A time equal to now also moves a day, so the first run is never immediate.
		if (start.getTimeInMillis() <= System.currentTimeMillis())
			start.add(Calendar.DAY_OF_MONTH, 1);

		AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// Wakes the device and repeats every INTERVAL_DAY from that first time.
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, start.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
	}
}
