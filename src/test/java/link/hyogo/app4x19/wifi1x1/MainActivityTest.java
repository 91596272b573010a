package link.hyogo.app4x19.wifi1x1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.SupplicantState;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends WifiTestBase {

	/** Jobs 1 and 2: the screen opens with the list, and refreshes every second. */
	@Test
	public void startListsSavedThenNearbyNetworks() throws Exception {
		start();

		assertEquals("IP: 192.168.1.5　速度: 72 Mbps", text(activity.getWindow().getDecorView(), R.id.wifi_info));
		assertEquals(4, list().getAdapter().getCount());
		View home = row(0);
		assertEquals("接続中", text(home, R.id.txtStatus));
		assertEquals("home", text(home, R.id.txtSSID));
		assertEquals("[WPA2]", text(home, R.id.txtSecurity));
		assertEquals("ch 6 (2437 MHz)", text(home, R.id.txtOther));
		assertEquals("-45dBm", text(home, R.id.txtLevel));
		View office = row(1);
		assertEquals("有効", text(office, R.id.txtStatus));
		assertEquals("[WPA]", text(office, R.id.txtSecurity));
		View cafe = row(2);
		assertEquals("cafe", text(cafe, R.id.txtSSID));
		assertEquals("無効", text(cafe, R.id.txtStatus));
		assertEquals("[OPEN]", text(cafe, R.id.txtSecurity));
		assertEquals("圏外", text(cafe, R.id.txtOther));
		assertEquals("", text(cafe, R.id.txtLevel));
		View guest = row(3);
		assertEquals("guest", text(guest, R.id.txtSSID));
		assertEquals("", text(guest, R.id.txtStatus));
		assertEquals("[WPA2]", text(guest, R.id.txtSecurity));

		// The next refresh, a second later, shows what Wi-Fi reports then.
		connect(HOME, "home", SupplicantState.SCANNING);
		scan();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("SCANNING", text(activity.getWindow().getDecorView(), R.id.wifi_status));
	}
}
