/*
 * Checks the ON and OFF timer dialogs opened from the menu, the alarms they leave in the shadow
 * AlarmManager, and AlarmReceiver's response when those alarms fire. timer() clicks a menu item
 * and takes the newest dialog, so a test reopens the dialog to see what was saved. alarms()
 * inspects the same AlarmManager that SetAlarm uses. fire() delivers each matching alarm, then
 * idles the main looper so the broadcast reaches the receiver.
 */
package link.hyogo.app4x19.wifi1x1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTimePickerDialog;

import java.util.Calendar;

/** The Wi-Fi ON and OFF timers, and AlarmReceiver when their alarms fire. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest extends WifiTestBase {

	/** Set saves the time and schedules the daily alarm; Delete cancels it; Cancel changes nothing. */
	@Test
	public void onTimerSetDeleteAndCancel() {
		start();
		TimePickerDialog dialog = timer(R.id.menu3);
		// With no ON time saved, the picker starts at 7:00.
		assertEquals(7, shadow(dialog).getHourOfDay());
		dialog.updateTime(6, 30);
		press(dialog, DialogInterface.BUTTON_POSITIVE);

		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals("WIFI_ON ACTION", shadowOf(alarm.operation).getSavedIntent().getAction());
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));
		long wait = alarm.triggerAtTime - System.currentTimeMillis();
		// SetAlarm moves a past time to tomorrow, so the first run always falls within the next
		// day, whatever time the test runs at.
		assertTrue(wait > 0 && wait <= AlarmManager.INTERVAL_DAY);

		dialog = timer(R.id.menu3);
		assertEquals(6, shadow(dialog).getHourOfDay());
		assertEquals(30, shadow(dialog).getMinute());
		// Once a time is saved, the dialog shows it as the current setting, padded to two digits.
		assertEquals("現在の設定 06:30", shadow(dialog).getMessage().toString());
		// Neutral deletes both the scheduled alarm and the saved time; the next open shows 7
		// again.
		press(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertNull(alarms().peekNextScheduledAlarm());

		dialog = timer(R.id.menu3);
		assertEquals(7, shadow(dialog).getHourOfDay());
		dialog.updateTime(5, 0);
		// Negative is Cancel: the picked 5:00 is neither saved nor scheduled.
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertNull(alarms().peekNextScheduledAlarm());
		// Still the default 7, so Cancel saved nothing.
		assertEquals(7, shadow(timer(R.id.menu3)).getHourOfDay());
	}

	/** The OFF timer starts at 23:00 and sets its own alarm. */
	@Test
	public void offTimerSetsOffAlarm() {
		start();
		TimePickerDialog dialog = timer(R.id.menu4);
		assertEquals(23, shadow(dialog).getHourOfDay());
		// Pressing Set without changing the time saves 23:00.
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("WIFI_OFF ACTION",
			shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getAction());
		assertEquals(23, shadow(timer(R.id.menu4)).getHourOfDay());
		// Saving the OFF time leaves the ON default untouched, so the two kinds use separate keys.
		assertEquals(7, shadow(timer(R.id.menu3)).getHourOfDay());
	}

	/** The ON alarm turns Wi-Fi on, the OFF alarm turns it off. */
	@Test
	public void alarmsTurnWifiOnAndOff() {
		start();
		// An ON alarm must exist before fire() can find one to deliver.
		press(timer(R.id.menu3), DialogInterface.BUTTON_POSITIVE);
		// Wi-Fi is turned off by hand so that turning it on shows.
		wifi.setWifiEnabled(false);
		fire("WIFI_ON ACTION");
		assertTrue(wifi.isWifiEnabled());

		press(timer(R.id.menu4), DialogInterface.BUTTON_POSITIVE);
		// Both alarms are now scheduled, and fire() picks only the one with this action.
		fire("WIFI_OFF ACTION");
		assertFalse(wifi.isWifiEnabled());
	}

	private TimePickerDialog timer(int menu) {
		shadowOf(activity).clickMenuItem(menu);
		return (TimePickerDialog) ShadowDialog.getLatestDialog();
	}

	private ShadowTimePickerDialog shadow(TimePickerDialog dialog) {
		return Shadow.extract(dialog);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** Fires the alarm with this action and lets its broadcast arrive. */
	private void fire(String action) {
		// Alarms are matched by the action saved in their PendingIntent, the same string
		// AlarmReceiver tests.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) alarms().fireAlarm(alarm);
		// fireAlarm sends the broadcast, and idling the main looper delivers it to onReceive.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
