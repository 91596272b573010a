/*
 * Before every test, builds a Robolectric Wi-Fi fixture, and offers helpers for driving
 * MainActivity on it. setUpWifi adds three saved configurations, sets the current connection and
 * sets a scan. Subclasses call start() after any extra setup, then use refresh() and press() to
 * run the work the activity posts on the main looper. Every view helper reads the activity field,
 * so start() must come first.
 */
package link.hyogo.app4x19.wifi1x1;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The Wi-Fi that the tests start MainActivity on: connected (COMPLETED) to the saved "home",
 * the saved "office" in range, the saved "cafe" out of range, and "guest", not saved, nearby.
 */
public abstract class WifiTestBase {

	/**
	 * The network ids the tests expect the saved networks to have, in the order setUpWifi adds
	 * them; changing that order breaks config() lookups.
	 */
	static final int HOME = 0, OFFICE = 1, CAFE = 2;

	Application app;
	WifiManager wifi;
	MainActivity activity;

	@Before
	public void setUpWifi() throws Exception {
		app = RuntimeEnvironment.getApplication();
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Priorities 2, 1, 0 and statuses CURRENT, ENABLED, DISABLED give each saved row a
		// different state.
		saved("home", WifiConfiguration.Status.CURRENT, 2, WifiConfiguration.Protocol.RSN);
		saved("office", WifiConfiguration.Status.ENABLED, 1, WifiConfiguration.Protocol.WPA);
		saved("cafe", WifiConfiguration.Status.DISABLED, 0, -1);
		connect(HOME, "home", SupplicantState.COMPLETED);
		scan();
	}

	private void saved(String ssid, int status, int priority, int protocol) {
		WifiConfiguration cfg = new WifiConfiguration();
		// WifiConfiguration keeps the SSID in double quotes, while the scan results and WifiInfo
		// here carry it bare.
		cfg.SSID = "\"" + ssid + "\"";
		cfg.status = status;
		cfg.priority = priority;
		// A negative protocol marks an open network, which gets key management NONE instead of a
		// protocol bit.
		if (protocol < 0) cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		else cfg.allowedProtocols.set(protocol);
		wifi.addNetwork(cfg);
	}

	/**
	 * Replaces only the connection info the activity reads. No config's status is changed.
	 */
	void connect(int networkId, String ssid, SupplicantState state) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setNetworkId(networkId);
		shadowOf(info).setSupplicantState(state);
		// The fixed address and speed give the info line its expected text.
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.5"));
		shadowOf(info).setLinkSpeed(72);
		shadowOf(wifi).setConnectionInfo(info);
	}

	/** A new list each time: the app removes the saved networks' results from the one it gets. */
	void scan() {
		// Cafe is left out, so it reads as out of range.
		shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(
			result("home", 2437, -45, "[WPA2-PSK-CCMP][ESS]"),
			result("office", 2412, -80, "[WPA-PSK-TKIP][ESS]"),
			result("guest", 2462, -60, "[WPA2-PSK-CCMP][ESS]"))));
	}

	private static ScanResult result(String ssid, int frequency, int level, String capabilities) {
		ScanResult scn = new ScanResult();
		scn.SSID = ssid;
		scn.frequency = frequency;
		scn.level = level;
		scn.capabilities = capabilities;
		return scn;
	}

	void start() {
		// setup() runs create, start and resume, so the list is filled before the test reads it.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	ListView list() {
		return (ListView) activity.findViewById(R.id.list1);
	}

	/** The row's view as the list's adapter makes it. */
	View row(int position) {
		// A null convertView makes the adapter inflate a new view, so each call reflects its
		// current data.
		return list().getAdapter().getView(position, null, list());
	}

	void longPress(int position) {
		// Calls the listener directly rather than simulating a touch.
		list().getOnItemLongClickListener().onItemLongClick(list(), row(position), position, 0);
	}

	/** Runs the refresh that comes a second later, on a new scan. */
	void refresh() {
		scan();
		// Advancing the clock one second runs the activity's refresh that is due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Presses a dialog's button; the dialog hands the press on through the main looper. */
	void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	WifiConfiguration config(int networkId) {
		// Returns null when no configuration has that id, as after a delete.
		for (WifiConfiguration cfg : wifi.getConfiguredNetworks())
			if (cfg.networkId == networkId) return cfg;
		return null;
	}
}
