/*
 * Shows the device's saved and nearby Wi-Fi networks in a list that refreshes once a second, and
 * lets the user turn Wi-Fi on or off, switch to a saved network, rename it, give it an icon, set
 * its priority, delete it, and set or clear daily Wi-Fi on and off alarms. The activity runs
 * itself as a Runnable on a Handler: each tick calls ListChange, which rebuilds the shared items
 * list from WifiManager data and tells ListViewAdapter to redraw. Clicks and dialogs change
 * network settings through WifiManager and save names, icons and alarm times through Data. After a
 * switch, the ChangeConfiguration flag stays up until the next tick that sees a completed
 * connection, and that tick re-enables the other networks.
 */
package link.hyogo.app4x19.wifi1x1;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements Runnable {

	/**
	 * Icon choices for a saved network, indexed by the number stored through Data. Index 0 means
	 * no chosen icon, so BindData then falls back to an icon chosen by status. The long-click
	 * dialog builds one radio button per entry, so adding an entry here adds a choice there.
	 */
	static final int[] array_icon = { 
		R.drawable.none, //default
		R.drawable.ic_house, //1
		R.drawable.ic_house2, //2
		R.drawable.ic_house3, //3
		R.drawable.ic_office, //4
		R.drawable.ic_office2, //5
		R.drawable.ic_map, //6
		R.drawable.ic_pc, //7
		R.drawable.ic_pc2, //8
		R.drawable.ic_mobile1, //9
		R.drawable.ic_mobile2, //10
		R.drawable.ic_mobile3, //11
		R.drawable.ic_player, //12
		R.drawable.ic_router, //13
		R.drawable.ic_wifi, //14
		R.drawable.ic_shark, //15
		R.drawable.ic_coffee, //16
		R.drawable.ic_beer, //17
		R.drawable.ic_cat, //18
		R.drawable.ic_tree, //19
		R.drawable.ic_rainbow //20
	};

	/**
	 * Backs the ListView. It reads items directly, so notifyDataSetChanged must follow every
	 * change to items.
	 */
	private ArrayAdapter adapter;
	/**
	 * Rows in display order: saved networks first, then unsaved networks from the scan. It can
	 * also hold a single placeholder row while Wi-Fi is off or turning on.
	 */
	private List<BindData> items = new ArrayList<BindData>();
	private Handler handler = new Handler();

	/**
	 * Raised after a network is enabled with the others disabled. ListChange clears it once a
	 * connection completes, re-enabling the other networks at that point.
	 */
	private boolean ChangeConfiguration = false;
	/**
	 * Tells the shared time listeners which alarm the open time dialog edits: true for Wi-Fi on,
	 * false for Wi-Fi off.
	 */
	private boolean Wifi_Save = false;
	/**
	 * Delay between list refreshes, in milliseconds.
	 */
	private int run_loop = 1000;

	private BindData select_msg;
	/**
	 * Gate checked by TimeSetListener so that one time dialog saves and schedules at most once.
	 */
	private final Boolean[] flagOk = new Boolean[1];

	/**
	 * Name colour by WifiConfiguration.Status value: 0 (CURRENT) is orange, 1 (DISABLED) is gray
	 * and 2 (ENABLED) is black.
	 */
	final int[] def_color = { Color.rgb(0xff, 0x7f, 0x00), Color.GRAY, Color.BLACK };
	/**
	 * Signal bar images for the four levels that calculateSignalLevel(level, 4) returns, 0 to 3.
	 */
	final int[] def_level = { R.drawable.level1, R.drawable.level2, R.drawable.level3, R.drawable.level4 };

	/**
	 * Removing any pending post before reposting keeps a single refresh chain alive, even if run
	 * is also started from onResume.
	 */
	@Override
	public void run() {
		handler.removeCallbacks(this);
		handler.postDelayed(this, run_loop);
		ListChange();
	}

	/**
	 * Stops the once-a-second refresh while the activity is not in the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(this);
	}

	/**
	 * Refreshes at once so the list is current on return, then restarts the periodic chain.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ListChange();
		handler.removeCallbacks(this);
		handler.postDelayed(this, run_loop);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		//AD Banner
		AdView adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);


		ListView listView = (ListView) findViewById(R.id.list1);
		adapter = new ListViewAdapter(this.getApplicationContext(), R.layout.list_item, items);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(mOnItemClickListener);
		listView.setOnItemLongClickListener(mOnItemLongClickListener);
	}

    /**
     * The switch is set from the current Wi-Fi state before its listener is attached. As a result,
     * that first setChecked call does not call setWifiEnabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
		Switch swt = (Switch) menu.findItem(R.id.switch1).getActionView();

		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (wifi.isWifiEnabled())
			swt.setChecked(true);
		else
			items_view(0);
		swt.setOnCheckedChangeListener(mOnCheckedChangeListener);
        return true;
    }

	/**
	 * Turning Wi-Fi on shows the "turning on" placeholder (index 1) and raises the pending flag,
	 * so the first completed connection re-enables networks. Turning it off shows placeholder 0
	 * until the switch changes again.
	 */
	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wifi.setWifiEnabled(isChecked);
			if (isChecked)
			{
				items_view(1);
				ChangeConfiguration();
			}
			else
				items_view(0);
		}
	};

	/**
	 * menu1 opens the system Wi-Fi settings screen by explicit class name; menu3 and menu4 edit
	 * the on and off alarm times; menu5 shows version and saved data.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu1:
				Intent intent = new Intent( Settings.ACTION_WIFI_SETTINGS);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setClassName("com.android.settings", "com.android.settings.Settings$WifiSettingsActivity");
				startActivity(intent);
				break;
			case R.id.menu3:
				TimeDialog(true);
				break;
			case R.id.menu4:
				TimeDialog(false);
				break;
			case R.id.menu5:
				VerDialog();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tapping switches only to a saved network (networkId not -1) that the last scan saw (level
	 * not 0). Unsaved networks and networks out of range are ignored.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			BindData msg = null;
			try { msg = items.get(position); }
			catch (Exception e) { }
			if (msg == null) { return; }
			if (msg.networkId != -1)
			{
				if (msg.level != 0)
				{
					ChangeAccess(msg.networkId);
				}
			}
		}
	};

	/**
	 * Placeholder rows have null capabilities and get no dialog. Unsaved networks get a read-only
	 * security message. Saved networks get an edit dialog whose buttons are handled by
	 * dialogOnClickListener.
	 */
	private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
		{
			BindData msg = null;
			try { msg = items.get(position); }
			catch (Exception e) { }
			if (msg == null) { return true; }
			if (msg.capabilities == null) { return true; }
			// Kept for the dialog buttons, which act on this row even after the list is rebuilt.
			select_msg = msg;
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
			alertDialogBuilder.setTitle("SSID:" + msg.SSID);
			if (msg.networkId==-1)
			{
				alertDialogBuilder.setMessage(Html.fromHtml(String.format(getString(R.string.dialog_security), msg.capabilities)));
				showDialog(alertDialogBuilder);
			} else {
				// Loads the name and icon number stored for this SSID to prefill the dialog.
				final Data.ReturnValue value = new Data().Load(getApplicationContext(), msg.SSID);
				LayoutInflater factory = LayoutInflater.from(MainActivity.this);
				final View inputView = factory.inflate(R.layout.dialog_save, null);
				EditText edittext = (EditText)inputView.findViewById(R.id.dialog_edittext);
				edittext.setText(value.name);

				final RadioGroup radioGroup = (RadioGroup)inputView.findViewById(R.id.dialog_radioGroup);
				// Each button carries its icon index as invisible text, which the Set handler
				// reads back. Its id is the index plus 0x1000, so check(value.icon + 0x1000)
				// selects the saved icon.
				for (int i = 0; i < array_icon.length; i++) {
					RadioButton radioButton = new RadioButton(MainActivity.this);
					radioButton.setId(i + 0x1000);
					radioButton.setText(String.valueOf(i));
					radioButton.setBackgroundResource(array_icon[i]);
					radioButton.setButtonDrawable(R.drawable.icon_button);
					radioButton.setTextColor(Color.TRANSPARENT);
					radioButton.setPadding(0, 0, 0, 0);
					ViewGroup.LayoutParams lp = new RadioGroup.LayoutParams(
						getResources().getDimensionPixelSize(R.dimen.icon_size),
						getResources().getDimensionPixelSize(R.dimen.icon_size));
					((ViewGroup.MarginLayoutParams)lp).setMargins(
						getResources().getDimensionPixelSize(R.dimen.icon_margin),
						getResources().getDimensionPixelSize(R.dimen.icon_margin),
						getResources().getDimensionPixelSize(R.dimen.icon_margin),
						getResources().getDimensionPixelSize(R.dimen.icon_margin)
					);
					radioButton.setLayoutParams(lp);
					radioGroup.addView(radioButton);
				}
				radioGroup.check(value.icon + 0x1000);

				TextView textview = (TextView) inputView.findViewById(R.id.dialog_security);
				textview.setText(msg.capabilities);

				CheckBox chkbox = (CheckBox) inputView.findViewById(R.id.dialog_priority);
				chkbox.setText(String.valueOf(msg.priority).concat(" ").concat(getString(R.string.dialog_doc_priority)));

				alertDialogBuilder.setView(inputView);

				final HorizontalScrollView hScroll = (HorizontalScrollView) inputView.findViewById(R.id.HorizontalScrollView);
				final int icon_numb = value.icon;
				// Scrolling is posted so it runs after the dialog is laid out, when scrollTo has
				// an effect.
				hScroll.post(new Runnable()
				{
				    @Override
				    public void run()
					{
						// Width of one icon slot, with margins on both sides. For example, on a
						// 1080-pixel screen with 120-pixel slots, 9 slots fit and half is 4. Icon
						// 10 then gives begin 6 and a scroll of 720, which puts the chosen icon
						// near the middle; low icons clamp to 0.
						int size = getResources().getDimensionPixelSize(R.dimen.icon_margin) * 2
						+ getResources().getDimensionPixelSize(R.dimen.icon_size);
						WindowManager wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
						android.view.Display disp = wm.getDefaultDisplay();
						int begin = icon_numb - (disp.getWidth() / size / 2);
						if (begin < 0) begin = 0;
						hScroll.scrollTo(size * begin, 0);
					}
				});

				alertDialogBuilder.setPositiveButton(getString(R.string.dialog_set), dialogOnClickListener);
				alertDialogBuilder.setNeutralButton(getString(R.string.dialog_delete), dialogOnClickListener);

				showDialog(alertDialogBuilder);
			}
			return true;
		}
	};

	/**
	 * Handles Delete and Set for the saved-network dialog. Both act on select_msg and only while
	 * Wi-Fi is enabled.
	 */
	private DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			switch (which)
			{
				// Delete asks again before removing the network from the system, saving the
				// configuration, and dropping the stored name and icon.
				case DialogInterface.BUTTON_NEUTRAL:
				{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
					alertDialogBuilder.setTitle(getString(R.string.dialog_delete_check));
					alertDialogBuilder.setPositiveButton(getString(R.string.dialog_yes),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
							if (wifi == null) { return; }
							if (wifi.isWifiEnabled())
							{
								BindData msg = select_msg;
								if (msg == null) { return; }
								wifi.removeNetwork(msg.networkId);
								wifi.saveConfiguration();
								new Data().Del(getApplicationContext(), msg.SSID);
							}
						}
					});
					showDialog(alertDialogBuilder);
				}
				break;
				// Set re-enables a disabled network without disabling others and stores the name
				// and icon, with an empty name replaced by the SSID. It then broadcasts the update
				// action, applies the priority option, saves, and raises the pending flag.
				case DialogInterface.BUTTON_POSITIVE:
				{
					WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					if (wifi == null) { return; }
					if (wifi.isWifiEnabled())
					{
						BindData msg = select_msg;
						if (msg == null) { return; }
						if (msg.status == WifiConfiguration.Status.DISABLED)
							wifi.enableNetwork(msg.networkId, false);
						Dialog dialogView = (Dialog) dialog;
						RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.dialog_radioGroup);
						// The checked button's text is its icon index, so the index is saved as a
						// string.
						String icon = (((RadioButton)dialogView.findViewById(radioGroup.getCheckedRadioButtonId())).getText()).toString();
						EditText edittext = (EditText)dialogView.findViewById(R.id.dialog_edittext);
						String name = edittext.getText().toString();
						if (name.equals("")) name = msg.SSID;
						new Data().Save(getApplicationContext(), msg.SSID, name, icon);

						sendBroadcast(new Intent("link.hyogo.app4x19.wifi1x1.update"));

						List<WifiConfiguration> cfgList = wifi.getConfiguredNetworks();
						if (cfgList == null)
						{
							return;
						}

						CheckBox cBox = (CheckBox) dialogView.findViewById(R.id.dialog_priority);
						// With the box ticked, the connected network gets priority 1 and every
						// other saved network gets 0. Configurations already at their target are
						// skipped.
						if (cBox.isChecked())
						{
							for (WifiConfiguration cfg : cfgList)
							{
								if (cfg.status == WifiConfiguration.Status.CURRENT)
								{
									if (cfg.priority == 1) { continue; }
									cfg.priority = 1;
								} else {
									if (cfg.priority == 0) { continue; }
									cfg.priority = 0;
								}
								// updateNetwork returns -1 on failure. The loop stops at the first
								// failure, so later networks keep their old priority.
								if (wifi.updateNetwork(cfg) == -1)
								{
									Toast.makeText(getApplicationContext(), "Error5 " + cfg.SSID, Toast.LENGTH_LONG).show();
									break;
								}
							}
						}

						wifi.saveConfiguration();
						ChangeConfiguration();
					}
				}
				break;
			}
		}
	};

	/**
	 * Every dialog gets a Cancel button and can be dismissed by Back.
	 */
	private void showDialog(AlertDialog.Builder alertDialogBuilder)
	{
		alertDialogBuilder.setNegativeButton(getString(R.string.dialog_cancel), null);
		alertDialogBuilder.setCancelable(true);

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Falls back to the bare app name if the package lookup throws.
	 */
	private void VerDialog()
	{
		PackageManager pm = getApplicationContext().getPackageManager();
		String					viewName		= getString(R.string.app_name);
		try {
			PackageInfo packageInfo = pm.getPackageInfo(getApplicationContext().getPackageName(), 0);
			viewName = viewName + ": " + packageInfo.versionName;
		} catch (Exception e) { }

		// A fixed label followed by everything Data holds, for display only.
		String savedata = "保存データ" + new Data().LoadAll(getApplicationContext());

		LayoutInflater factory = LayoutInflater.from(this);
		View inputView = factory.inflate(R.layout.dialog_version, null);
		TextView textview = (TextView) inputView.findViewById(R.id.dialog_set_appver);
		textview.setText(viewName);
		textview = (TextView) inputView.findViewById(R.id.dialog_set_savedata);
		textview.setText(savedata);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.action_version);
		alertDialogBuilder.setView(inputView);
		showDialog(alertDialogBuilder);
	}

	/**
	 * Data.Load returns -1 as the hour when no time is stored. The hour then defaults to 7 for on
	 * or 23 for off, and the "current setting" message is left out.
	 */
	private void TimeDialog(boolean wifi_on_off)
	{
		Wifi_Save = wifi_on_off;
		int title;
		int[] time = null;
		// Raised as the dialog opens: from Android 8 (API 26) on, only the Set button calls
		// onTimeSet, and it does so without calling the listener given to that button below.
		flagOk[0] = true;
		boolean saved = true;
		if (wifi_on_off)
		{
			title = R.string.action_alarm_on;
			time = new Data().Load(getApplicationContext(), "ON_Hour", "ON_Min");
			if (time[0] == -1) { time[0] = 7;  saved = false; }
		}
		else
		{
			title = R.string.action_alarm_off;
			time = new Data().Load(getApplicationContext(), "OFF_Hour", "OFF_Min");
			if (time[0] == -1) { time[0] = 23;  saved = false; }
		}

		// The final true selects the 24-hour picker.
		TimePickerDialog timePickerDialog = new TimePickerDialog(this, TimeSetListener, time[0], time[1], true);
		timePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.dialog_delete), TimeClickListener);
		timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_cancel), new android.content.DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				}
		});

		timePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_set), new android.content.DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				flagOk[0] = true;
			}
		});

		timePickerDialog.setTitle(title);
		if (saved) timePickerDialog.setMessage(String.format(getString(R.string.dialog_msg_setting), time[0], time[1]));
		timePickerDialog.show();
	}

	/**
	 * Stores the chosen time under the on or off keys picked by Wi-Fi_Save, then asks
	 * AlarmReceiver to schedule that alarm.
	 */
	private TimePickerDialog.OnTimeSetListener TimeSetListener = new TimePickerDialog.OnTimeSetListener()
	{
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			// onTimeSet is acted on only while the flag raised when the dialog opened is up. The
			// flag is cleared at once, so any further onTimeSet call saves nothing and schedules
			// no alarm.
			if (flagOk[0] == true)
			{
				flagOk[0] = false;
				if (Wifi_Save)
				{
					new Data().Save(getApplicationContext(), "ON_Hour", hourOfDay, "ON_Min", minute);
					AlarmReceiver.SetAlarm(getApplicationContext(), "ON");
				}
				else
				{
					new Data().Save(getApplicationContext(), "OFF_Hour", hourOfDay, "OFF_Min", minute);
					AlarmReceiver.SetAlarm(getApplicationContext(), "OFF");
				}
			}
		}
	};

	/**
	 * Delete in the time dialog cancels the alarm and removes its stored time. AlarmManager.cancel
	 * only matches a PendingIntent with the same action, target class and request code 0.
	 */
	private DialogInterface.OnClickListener TimeClickListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			Intent bootIntent = new Intent(getApplicationContext(), AlarmReceiver.class);
			if (Wifi_Save)
				bootIntent.setAction("WIFI_ON ACTION");
			else
				bootIntent.setAction("WIFI_OFF ACTION");

			PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 0, bootIntent, 0);
			AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			alarm.cancel(sender);

			if (Wifi_Save)
				new Data().Del(getApplicationContext(), "ON_Hour", "ON_Min");
			else
				new Data().Del(getApplicationContext(), "OFF_Hour", "OFF_Min");

		}
	};

	/**
	 * Switching is done only in the COMPLETED, SCANNING or ASSOCIATING states, and only to a
	 * network other than the connected one.
	 */
	private void ChangeAccess(int next_networkId)
	{
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (wifi == null) { return; }
		if (wifi.isWifiEnabled())
		{
			WifiInfo info = wifi.getConnectionInfo();
			if (info == null) { return; }
			
			SupplicantState state = info.getSupplicantState();
			if (!(
				state == SupplicantState.COMPLETED
				|| state == SupplicantState.SCANNING
				|| state == SupplicantState.ASSOCIATING)
				|| next_networkId == info.getNetworkId())
			{
				return;
			}
			List<WifiConfiguration> cfgList = wifi.getConfiguredNetworks();
			if (cfgList == null) { return; }
			// Stays 0 when no saved network is CURRENT, so the target's priority is left alone in
			// that case.
			int new_priority = 0;
			for (WifiConfiguration cfg : cfgList)
			{
				if (cfg.status != WifiConfiguration.Status.CURRENT) { continue; }
				// One above the connected network's priority, so the target outranks it. For
				// example, current priority 3 gives the target 4.
				if (next_networkId != cfg.networkId) { new_priority = cfg.priority + 1; }
				break;
			}

			boolean flag = false;
			for (WifiConfiguration cfg : cfgList)
			{
				if (next_networkId != cfg.networkId) { continue; }
				if (new_priority != 0) {
					cfg.priority = new_priority;
					wifi.updateNetwork(cfg);
				}
				// true disables all other networks so the system joins this one. The pending flag
				// lets ListChange re-enable the rest later.
				flag = wifi.enableNetwork(cfg.networkId, true);
				break;
			}
			if (flag) { ChangeConfiguration(); }
		}
	}

	/**
	 * Red status text marks that other networks are disabled until a connection completes.
	 */
	private void ChangeConfiguration()
	{
		((TextView) findViewById(R.id.wifi_status)).setTextColor(Color.RED);
		ChangeConfiguration = true;
	}

	/**
	 * Runs each refresh tick. Nothing changes while Wi-Fi is off, and in states other than
	 * COMPLETED, SCANNING or ASSOCIATING only the status text is updated.
	 */
	private void ListChange()
	{
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (wifi == null) { return; }
		if (wifi.isWifiEnabled())
		{
			List<WifiConfiguration> cfgList = wifi.getConfiguredNetworks();
			if (cfgList == null) { return; }
			WifiInfo info = wifi.getConnectionInfo();
			if (info == null) { return; }
			if (info.getSupplicantState() == SupplicantState.COMPLETED)
			{
				((TextView) findViewById(R.id.wifi_status)).setText("");
				// Once connected after a switch, every non-current network is re-enabled without
				// disabling others. The status colour is then reset and the flag lowered.
				if (ChangeConfiguration)
				{
					for (int i = 0; i < cfgList.size(); i++)
					{
						if (cfgList.get(i).status != WifiConfiguration.Status.CURRENT)
						{
							wifi.enableNetwork(cfgList.get(i).networkId, false);
							cfgList.get(i).status = WifiConfiguration.Status.ENABLED;
						}
					}
					((TextView) findViewById(R.id.wifi_status)).setTextColor(Color.BLACK);
					ChangeConfiguration = false;
				}
			} else {
				((TextView) findViewById(R.id.wifi_status)).setText(info.getSupplicantState().name());
				if (
					(info.getSupplicantState() != SupplicantState.SCANNING)
					&& (info.getSupplicantState() != SupplicantState.ASSOCIATING))
				{ return; }
			}

			int ipAddress = info.getIpAddress();
			((TextView) findViewById(R.id.wifi_info)).setText(
				String.format(
					getString(R.string.list_ip_speed),
					(ipAddress >> 0) & 0xFF,
					(ipAddress >> 8) & 0xFF,
					(ipAddress >> 16) & 0xFF,
					(ipAddress >> 24) & 0xFF,
					info.getLinkSpeed()));

			// If startScan returns false, the list keeps its previous rows and is only redrawn.
			if (wifi.startScan())
			{
				List<ScanResult> scnList = wifi.getScanResults();
				if (scnList == null)
				{
				return;
				}

				items.clear();
				for (WifiConfiguration cfg : cfgList)
				{
					int frequency = 0;
					int level = 0;
					// Saved SSIDs are stored in quotes, while scan SSIDs are not. The quotes are
					// stripped so the two compare equal.
					String cfg_SSID = cfg.SSID.replace("\"", "");
					String cfg_security = getWifiConfigurationSecurity(cfg);
					String capabilities = cfg_security;
					// Only the first scan result with a matching SSID gives frequency, level and
					// capabilities. Without a match, level stays 0 and the row shows as out of
					// range.
					for (int i = 0; i < scnList.size(); i++)
					{
						if (!scnList.get(i).SSID.equals(cfg_SSID)) { continue; }
						frequency = scnList.get(i).frequency;
						level = scnList.get(i).level;
						capabilities = scnList.get(i).capabilities;
						// Matched results are removed, so the later loop adds only networks that
						// have no saved configuration.
						scnList.remove(i);
						break;
					}
					// The connected network is marked CURRENT. The adapter uses the status to pick
					// the status text, colour and icon.
					if (info.getSSID().equals(cfg_SSID)) { cfg.status = WifiConfiguration.Status.CURRENT; }

					items.add(new BindData(
					cfg_SSID, cfg.networkId,
					cfg_security, capabilities, frequency, level,
					cfg.priority, cfg.status));
				}

				// Unsaved networks get networkId, priority and status of -1. The -1 status gives
				// them plain text, and they are not switched to on click.
				for (ScanResult scn : scnList)
				{
					items.add(new BindData(
					scn.SSID, -1,
					getScanResultSecurity(scn.capabilities), scn.capabilities,
					scn.frequency, scn.level,
					-1, -1));
				}
			}
			if (adapter != null) { adapter.notifyDataSetChanged(); }
		}
	}

	/**
	 * Replaces the list with one message row. Index 0 is Wi-Fi off and index 1 is turning on; the
	 * IP and speed line shows zeros and -1.
	 */
	private void items_view(int _status)
	{
		String[] def_title = getResources().getStringArray(R.array.msg_title);
		String[] def_message = getResources().getStringArray(R.array.msg_desc);
		((TextView) findViewById(R.id.wifi_info)).setText(
			String.format(
				getString(R.string.list_ip_speed),
				0, 0, 0, 0, -1));

		items.clear();
		items.add(new BindData(def_title[_status], def_message[_status], _status));
		if (adapter != null) { adapter.notifyDataSetChanged(); }
	}

	/**
	 * Checks from the end of the array so longer names win. For example, "[WPA2-PSK-CCMP]"
	 * contains both WPA and WPA2 and returns WPA2. No match gives OPEN.
	 */
	private String getScanResultSecurity(String capabilities)
	{
		final String[] securityModes = { "WEP", "WPA", "WPA2", "WPA_EAP", "IEEE8021X" };

		for (int i = securityModes.length - 1; i >= 0; i--) {
		if (capabilities.contains(securityModes[i])) {
			return securityModes[i];
		}}
		return "OPEN";
	}

	/**
	 * Key management is checked before protocol: NONE with WEP group ciphers and no CCMP is WEP,
	 * otherwise OPEN; then EAP and 802.1X; then RSN as WPA2 and WPA.
	 */
	private String getWifiConfigurationSecurity(WifiConfiguration wifiConfig)
	{
		if (wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
			if (!wifiConfig.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.CCMP)
			&& (wifiConfig.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP40)
			|| wifiConfig.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP104))) {
				return "WEP";
			}
			return "OPEN";
		} else if (wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)) {
			return "WPA_EAP";
		} else if (wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
			return "IEEE8021X";
		} else if (wifiConfig.allowedProtocols.get(WifiConfiguration.Protocol.RSN)) {
			return "WPA2";
		} else if (wifiConfig.allowedProtocols.get(WifiConfiguration.Protocol.WPA)) {
			return "WPA";
		}
		return "OPEN";
	}

    /**
     * Holds one row's display values, already resolved. frequency is HTML text and icon is a
     * drawable resource id.
     */
    private class BindData {
		String SSID;
		String frequency;
		String capabilities;

		String security;
		String name;
		int networkId;
		int priority;
		int icon;
		int status;
		int level;
        
        /**
         * Builds a network row. status uses WifiConfiguration.Status values, or -1 for unsaved
         * networks.
         */
        public BindData(
		String _SSID, int _networkId,
		String _security, String _capabilities,
		int _frequency, int _level,
		int _priority, int _status) {
			networkId = _networkId;
			SSID = _SSID;
			priority = _priority;
			capabilities = _capabilities;
			status = _status;
			level = _level;
			security = "[" + _security + "]";
			// Channel from MHz: 2484 is channel 14, above 5000 it is (f - 5000) / 5 so 5180 gives
			// 36, and otherwise it is (f - 2412) / 5 + 1 so 2437 gives 6. A frequency of 0 means
			// the network was not seen in the scan.
			if (_frequency != 0)
				frequency = String.format(
					getString(R.string.list_freq),
					_frequency == 2484 ? 14
					: _frequency > 5000 ? (_frequency - 5000) / 5
					: (_frequency - 2412) / 5 + 1,
					_frequency);
			else
				frequency = getString(R.string.status_NONE);
			// Unsaved networks show their SSID and no icon. Saved ones read their custom name and
			// icon number from Data on every refresh.
			if (_networkId == -1)
			{
				name = _SSID;
				icon = 0;
			} else {
				Data.ReturnValue value = new Data().Load(getApplicationContext(), _SSID);
				name = value.name;
				icon = value.icon;
			}
			// Valid icon numbers 1 to 20 map to array_icon. Otherwise the icon is chosen by
			// status: connected, unsaved, or none.
			if (icon > 0 && icon < array_icon.length)
				icon = array_icon[icon];
			else
			{
				if (_status == WifiConfiguration.Status.CURRENT)
					icon = android.R.drawable.ic_menu_mylocation;
				else if  (_status == -1)
					icon = android.R.drawable.ic_menu_close_clear_cancel;
				else
					icon = R.drawable.none;
			}
		}

        /**
         * Builds a placeholder message row. Its capabilities stay null, which is what the
         * long-click handler checks to skip it.
         */
        public BindData(String _SSID, String _security, int _status) {
			networkId = -1;
			SSID = _SSID;
			name = _SSID;
			security = _security;
			status = -1;
			level = 0;
			frequency = "";
			if (_status == 1)
				icon = android.R.drawable.ic_menu_rotate;
			else
				icon = R.drawable.none;
		}
    }

	private class ViewHolder {
		ImageView imgLevel;
		ImageView imgIcon;
		TextView[] textView;
	}

    /**
     * Uses the activity's items list directly rather than the adapter's own copy. getCount and
     * getItem read it, so rows match items after any clear or add.
     */
    private class ListViewAdapter extends ArrayAdapter {

		BindData data;
        private LayoutInflater inflater;

        public ListViewAdapter(Context context, int layoutId, List<BindData> itemList) {
            super(context, layoutId, itemList);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

		@Override
        public int getCount() {
            return items.size();
        }

        @Override
        public BindData getItem(int position) {
            return items.get(position);
        }

		@Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses row views through ViewHolder, so every field is set on each call to avoid stale
         * values from a recycled row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item, parent, false);

				holder = new ViewHolder();
				holder.imgLevel = (ImageView) convertView.findViewById(R.id.imgLevel);
				holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
				holder.textView = new TextView[] {
                    (TextView) convertView.findViewById(R.id.txtStatus),
					(TextView) convertView.findViewById(R.id.txtSSID),
					(TextView) convertView.findViewById(R.id.txtSecurity),
					(TextView) convertView.findViewById(R.id.txtOther),
					(TextView) convertView.findViewById(R.id.txtLevel)
				};
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            data = getItem(position);

            holder.imgIcon.setImageResource(data.icon);

			// Negative status (unsaved or placeholder) shows plain black text and no status label.
			// Saved networks get a bold name coloured by status.
			if (data.status < 0)
			{
				holder.textView[0].setText("");
				holder.textView[1].setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
				holder.textView[1].setTextColor(Color.BLACK);
			} else {
				String[] def_status = getResources().getStringArray(R.array.status_DEF);
				holder.textView[0].setText(def_status[data.status % 3]);
				holder.textView[1].setTypeface(Typeface.DEFAULT, Typeface.BOLD);
				holder.textView[1].setTextColor(def_color[data.status % 3]);
			}
			// A level of 0 means no scan result, so the bars and dBm text are blanked.
			if (data.level == 0)
			{
				holder.imgLevel.setImageResource(R.drawable.none);
				holder.textView[4].setText("");
			} else {
				// calculateSignalLevel(level, 4) gives 0 to 3, which indexes the four bar images.
				holder.imgLevel.setImageResource(
					def_level[WifiManager.calculateSignalLevel(data.level, 4) % 5]);
				holder.textView[4].setText(String.valueOf(data.level).concat("dBm"));
			}

			holder.textView[1].setText(data.name);
			holder.textView[2].setText(data.security);
			holder.textView[3].setText(Html.fromHtml(data.frequency));

            return convertView;
        }
    }

}
