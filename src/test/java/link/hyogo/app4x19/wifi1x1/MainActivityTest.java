/*
 * Drives MainActivity in Robolectric over the shadow Wi-Fi that WifiTestBase sets up. It checks
 * the info line, the rows of the network list, the action bar switch, taps, long presses and the
 * settings menu. Each test calls start() first so that the activity is built on that fixture.
 * Later changes go through connect() and refresh(), which rescans and advances the main looper one
 * second so the activity's periodic refresh runs. Rows are read as freshly made adapter views, so
 * they show the adapter's current data.
 */
package link.hyogo.app4x19.wifi1x1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.provider.Settings;
import android.util.Pair;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends WifiTestBase {

	/** The screen opens with the list, and refreshes every second. */
	@Test
	public void startListsSavedThenNearbyNetworks() throws Exception {
		start();

		// Address and speed come from connect(). The separator is a full-width space and must
		// match exactly.
		assertEquals("IP: 192.168.1.5　速度: 72 Mbps", ((TextView) activity.findViewById(R.id.wifi_info)).getText().toString());
		// Three saved networks plus guest, the one unsaved scan result. Home and office are
		// scanned too but get one row each.
		assertEquals(4, list().getAdapter().getCount());
		View home = row(0);
		// Home is CURRENT in its config, office ENABLED and cafe DISABLED, which gives three
		// different status texts.
		assertEquals("接続中", text(home, R.id.txtStatus));
		assertEquals("home", text(home, R.id.txtSSID));
		assertEquals("[WPA2]", text(home, R.id.txtSecurity));
		// Channel 6 follows from home's 2437 MHz in scan().
		assertEquals("ch 6 (2437 MHz)", text(home, R.id.txtOther));
		assertEquals("-45dBm", text(home, R.id.txtLevel));
		View office = row(1);
		assertEquals("有効", text(office, R.id.txtStatus));
		assertEquals("[WPA]", text(office, R.id.txtSecurity));
		View cafe = row(2);
		assertEquals("cafe", text(cafe, R.id.txtSSID));
		assertEquals("無効", text(cafe, R.id.txtStatus));
		assertEquals("[OPEN]", text(cafe, R.id.txtSecurity));
		// Cafe has no scan result, so the row shows out of range and a blank level.
		assertEquals("圏外", text(cafe, R.id.txtOther));
		assertEquals("", text(cafe, R.id.txtLevel));
		View guest = row(3);
		assertEquals("guest", text(guest, R.id.txtSSID));
		// Guest has no configuration, so its status is left empty.
		assertEquals("", text(guest, R.id.txtStatus));
		assertEquals("[WPA2]", text(guest, R.id.txtSecurity));

		// The next refresh, a second later, shows what Wi-Fi reports then.
		connect(HOME, "home", SupplicantState.SCANNING);
		refresh();
		// With the supplicant state now SCANNING, the status line shows that state's name.
		assertEquals("SCANNING", status().getText().toString());
	}

	/** The action bar's switch turns Wi-Fi off and on. */
	@Test
	public void switchTurnsWifiOffAndOn() {
		start();
		Switch swt = (Switch) activity.findViewById(R.id.switch1);
		assertTrue(swt.isChecked());

		swt.setChecked(false);
		assertFalse(wifi.isWifiEnabled());
		// With Wi-Fi off, the list collapses to a single message row.
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("Wi-Fiはオフです", text(row(0), R.id.txtSSID));

		swt.setChecked(true);
		assertTrue(wifi.isWifiEnabled());
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("Wi-Fiをオンにしています", text(row(0), R.id.txtSSID));
		// Red status text marks a change still in progress. tapSwitchesToSavedNetworkInRange sees
		// it turn black once the link completes.
		assertEquals(Color.RED, status().getCurrentTextColor());
	}

	/** A tap on a saved network in range switches to it; other rows change nothing. */
	@Test
	public void tapSwitchesToSavedNetworkInRange() throws Exception {
		start();
		tap(3); // guest, not saved
		tap(2); // cafe, out of range
		// Neither tap enabled any network, so the shadow has no last enabled network.
		assertNull(shadowOf(wifi).getLastEnabledNetwork());

		tap(1); // office
		// 3 is one more than home's 2, the highest priority saved in the fixture.
		assertEquals(3, config(OFFICE).priority);
		// The Pair is the network id and disableOthers, here true.
		assertEquals(new Pair<>(OFFICE, true), shadowOf(wifi).getLastEnabledNetwork());
		assertEquals(Color.RED, status().getCurrentTextColor());

		// The link completes on office, home was disabled: the next refresh enables the others.
		config(OFFICE).status = WifiConfiguration.Status.CURRENT;
		config(HOME).status = WifiConfiguration.Status.DISABLED;
		connect(OFFICE, "office", SupplicantState.COMPLETED);
		refresh();
		assertEquals(WifiConfiguration.Status.ENABLED, config(HOME).status);
		// Each re-enable passes false, so none of them disables the others. Cafe, last in order,
		// is the last call recorded.
		assertEquals(new Pair<>(CAFE, false), shadowOf(wifi).getLastEnabledNetwork());
		assertEquals(Color.BLACK, status().getCurrentTextColor());
	}

	/** A long press on a network that is not saved shows its security. */
	@Test
	public void longPressOnUnsavedNetworkShowsSecurity() {
		start();
		longPress(3);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("SSID:guest", shadowOf(dialog).getTitle().toString());
		// The dialog shows the raw capabilities string, not the short form used in the row.
		assertEquals("セキュリティ: [WPA2-PSK-CCMP][ESS]", shadowOf(dialog).getMessage().toString());
	}

	/** The menu opens the system Wi-Fi settings. */
	@Test
	public void menuOpensWifiSettings() {
		start();
		shadowOf(activity).clickMenuItem(R.id.menu1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, intent.getAction());
		// The intent names the Settings app's package explicitly.
		assertEquals("com.android.settings", intent.getComponent().getPackageName());
	}

	private TextView status() {
		return (TextView) activity.findViewById(R.id.wifi_status);
	}

	private void tap(int position) {
		// Sends a freshly made row view to the list's OnItemClickListener.
		list().performItemClick(row(position), position, 0);
	}
}
