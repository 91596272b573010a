/*
 * Exercises the edit dialog that a long press opens on a saved network, and the Version menu
 * dialog. Results are checked both in the Wi-Fi configs and in Data's saved values. edit() fills
 * in the dialog, and press() clicks a button and runs the main looper so the click's handler has
 * finished before the asserts. refresh() is then needed for the list to redraw with the new name
 * and icon.
 */
package link.hyogo.app4x19.wifi1x1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Pair;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The edit dialog of a saved network, and the Version dialog, with what Data keeps. */
@RunWith(RobolectricTestRunner.class)
public class SavedNetworkTest extends WifiTestBase {

	/** Set saves the name and icon, and with the box ticked the current network's priority. */
	@Test
	public void setSavesNameIconAndPriority() {
		start();
		AlertDialog dialog = edit(0, "My home", 5);
		((CheckBox) dialog.findViewById(R.id.dialog_priority)).setChecked(true);
		press(dialog, DialogInterface.BUTTON_POSITIVE);

		// Starting from the fixture's 2 and 1, home ends at 1 and office at 0.
		assertEquals(1, config(HOME).priority);
		assertEquals(0, config(OFFICE).priority);
		// Set also sends a broadcast with this app-specific action.
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
			.anyMatch(intent -> "link.hyogo.app4x19.wifi1x1.update".equals(intent.getAction())));
		refresh();
		assertEquals("My home", text(row(0), R.id.txtSSID));
		// Icon index 5, picked in the dialog, shows as ic_office2.
		assertEquals(R.drawable.ic_office2,
			shadowOf(((ImageView) row(0).findViewById(R.id.imgIcon)).getDrawable()).getCreatedFromResId());

		// Opened again, the dialog shows what was saved; an emptied name saves the SSID.
		dialog = edit(0, "", -1);
		// Radio button ids are 0x1000 plus the icon index, so the saved icon 5 checks id 0x1005.
		assertEquals(5 + 0x1000, ((RadioGroup) dialog.findViewById(R.id.dialog_radioGroup)).getCheckedRadioButtonId());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		refresh();
		assertEquals("home", text(row(0), R.id.txtSSID));
	}

	/** Set on a disabled network enables it again, without disabling the others. */
	@Test
	public void setEnablesDisabledNetwork() {
		start();
		press(edit(2, "cafe", -1), DialogInterface.BUTTON_POSITIVE);
		// This re-enable passes disableOthers false, unlike a tap.
		assertEquals(new Pair<>(CAFE, false), shadowOf(wifi).getLastEnabledNetwork());
	}

	/** Delete, then Yes, removes the network and forgets its name and icon. */
	@Test
	public void deleteRemovesNetworkAndSavedName() {
		start();
		// Saving first gives office stored name and icon entries for Delete to remove.
		press(edit(1, "Work", 4), DialogInterface.BUTTON_POSITIVE);
		// Neutral is Delete. It opens a confirmation whose positive button the next line presses.
		press(edit(1, "Work", -1), DialogInterface.BUTTON_NEUTRAL);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

		// Office is gone from the configured list, so config() finds nothing.
		assertNull(config(OFFICE));
		Data.ReturnValue value = new Data().Load(app, "office");
		// Load's defaults come back, the SSID and icon 0, which shows that both keys were removed.
		assertEquals("office", value.name);
		assertEquals(0, value.icon);
	}

	/** The Version dialog shows the app's name and version and the saved data. */
	@Test
	public void versionDialogShowsSavedData() {
		// Data is written before start() so the Version dialog reads it.
		new Data().Save(app, "home", "My home", "5");
		new Data().Save(app, "ON_Hour", 6, "ON_Min", 30);
		start();
		shadowOf(activity).clickMenuItem(R.id.menu5);
		Dialog dialog = ShadowAlertDialog.getLatestDialog();

		assertEquals("Wi-Fi 1x1: 1.0", text(dialog.getWindow().getDecorView(), R.id.dialog_set_appver));
		// After a heading line, the entries follow LoadAll's sorted key order.
		assertEquals("保存データ\nON_Hour: 6\nON_Min: 30\nhome_icon: 5\nhome_name: My home",
			text(dialog.getWindow().getDecorView(), R.id.dialog_set_savedata));
	}

	/** Long-presses the row and fills in the edit dialog: a name, and an icon unless it is -1. */
	private AlertDialog edit(int position, String name, int icon) {
		longPress(position);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.dialog_edittext)).setText(name);
		// An icon of -1 leaves the radio selection as the dialog loaded it.
		if (icon >= 0) ((RadioGroup) dialog.findViewById(R.id.dialog_radioGroup)).check(icon + 0x1000);
		return dialog;
	}
}
