/*
 * Shows temperature, pressure, humidity, wind speed and wind direction received over Bluetooth
 * (read from RxData), and lets the user replace each reading with a phone-entered value, type a
 * wind speed, pick a wind direction by touching a clock-face image, and send everything to the
 * connected device as one ":AE" message. Views and state are static so that the static
 * refreshDisplay, which a background thread started in onResume calls every 100 ms, can reach
 * them. refreshDisplay posts its work to the main looper and does nothing unless
 * Global.ActivityNumber marks this screen as current. Wind speed is kept in mph internally. The
 * flags wind_has_been_edited and editingWindSpeed decide whether received values or user values
 * are written into the wind box.
 */
package com.telmerel.kilo2400.ab;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class Environment extends AppCompatActivity {
	private BroadcastReceiver mHeadphonesReceiver;
	private final static String HEADSET_ACTION = "android.intent.action.HEADSET_PLUG";
	static public View activityRootView;
	static public TextView tv_device_name;
	static public TextView tv_connected;
    static public TextView tv_wd;
    static public TextView tv_wsu;
    static public ImageView iv_temp;
    static public ImageView iv_pres;
    static public ImageView iv_hum;
    static public ImageView iv_wind;
	static public EditText et_ws;
	static public EditText et_temp;
	static public EditText et_pres;
	static public EditText et_hum;
	static public TextView tv_temp;
	static public TextView tv_pres;
	static public SharedPreferences prefs;

	/**
	 * When true, the next connected refresh writes all three edit boxes even if an override is on,
	 * so an overridden box starts out holding the current value. onResume and every disconnected
	 * refresh set it, and the connected refresh clears it after that one write.
	 */
	public static boolean need_refresh = true;
	public static int created = 0;
	/**
	 * Both values are in mph. curr_ws is the speed that sync sends and that onPause saves into
	 * Preferences.ws. last_ws is the reference for the 0.1 mph change threshold in the watcher.
	 */
	public static double last_ws = 0.0;
	public static double curr_ws = 0.0;

	static Activity thisActivity;
	/**
	 * While this is true, the disconnected refresh leaves the wind speed box text as it is instead
	 * of showing "---".
	 */
	public static boolean weatherFlowConnected = false;

	/**
	 * Bound to the main looper so that the background refresh thread can post view updates to the
	 * UI thread.
	 */
	public static Handler UIHandler = new Handler(Looper.getMainLooper());
	/**
	 * Once true, received wind speed and direction no longer overwrite curr_ws and Preferences.wd.
	 * It is set by a typed change larger than 0.1 mph or by a touch on the wind image.
	 */
	public static boolean wind_has_been_edited = false;

	//region Text Box Editing TextWatcher
	//-----------------------------------------------------------------
	// Text Box Editing for Edit Boxes used by the User to edit the Wind Speed
	//-----------------------------------------------------------------
	public static boolean editingWindSpeed = false;
	/**
	 * Runs on every change to et_ws, including the setText calls made by refreshDisplay. The
	 * before and on callbacks set editingWindSpeed, so afterTextChanged always gets past its
	 * editing check; the 0.1 mph threshold is what stops those refresh round trips from counting
	 * as edits.
	 */
	private TextWatcher etWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			editingWindSpeed = true;
		}
		public void beforeTextChanged(CharSequence s, int start, int before, int count) {
			editingWindSpeed = true;
		}
		public void afterTextChanged(Editable s) {
			double ws = 0.0;
			if (!Global.btConnected)
				return;
			if (editingWindSpeed == false)
				return;
			// User edited the Wind Speed Text
			try {
				// Text that does not parse, such as the "---" placeholder or an empty box, throws
				// and returns without changing anything. Values entered in m/s are converted to
				// mph before the clamp, and the result is capped at 40 mph, so a typed "55" is
				// stored as 40.0.
				ws = Double.parseDouble(et_ws.getText().toString());
				if (!prefs.getString("wind_speed_units","mph").equals("mph"))
					ws = Convert.mps2mph(ws);
				if (ws > 40.0)
					ws = 40.0;
			}catch (Exception e) {
				return;
			}
			// Only a change of more than 0.1 in the shown unit counts as an edit, so the rounding of
			// a refresh never does. With last_ws at 10.0 mph, a new value of 10.05 is ignored and
			// 10.2 is accepted.
			if (Math.abs(ws-last_ws) > (prefs.getString("wind_speed_units","mph").equals("mph") ? 0.1 : Convert.mps2mph(0.1))) {
				curr_ws = ws;
				wind_has_been_edited = true;
				System.out.println("Wind Speed Entered: " + ws);
				last_ws = ws;
			}
		}
	};
	//-----------------------------------------------------------------
	// End Text Box Editing for Edit Boxes used by the User to edit the Wind Speed
	//-----------------------------------------------------------------
	//endregion

	@Override
	protected void onCreate(Bundle savedInstanceState){

		// Set before super.onCreate so that showToast and refreshDisplay can see a non-null
		// activity from this point on.
		thisActivity = this;
		created = 1;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.environment);

		// The keep-screen-on setting is stored as the string "Yes" or "No", and any value other
		// than "Yes" leaves the flag off.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String keepScreenOn = prefs.getString("keep_screen_on", "No");
		if (keepScreenOn.equals("Yes"))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Set all the Fonts in the Activity
		Typeface typeFace = Typeface.createFromAsset(getAssets(), "texgyreheros_regular.otf");
		final ViewGroup viewGroup = findViewById(R.id.environmentLayout);
		Utilities.applyCustomFont(viewGroup, typeFace);
		// end - Set all the Fonts in the Activity

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// This second typeface, together with the 30 sp size below, is applied only to the wind
		// speed and direction fields; every other view keeps the font set above.
		Typeface bebas_neue_book = Typeface.createFromAsset(getAssets(), "bebas_neue_book.ttf");

		et_ws = findViewById(R.id.et_ws);
		tv_wd = findViewById(R.id.tv_wd);
		tv_wd.setTypeface(bebas_neue_book);
		et_ws.setTypeface(bebas_neue_book);
		et_ws.setTextSize(30.0f);
		tv_wd.setTextSize(30.0f);
		tv_device_name = findViewById(R.id.tv_device_name);
		tv_connected = findViewById(R.id.tv_connected);
		et_temp = findViewById(R.id.et_temp);
		et_pres = findViewById(R.id.et_pres);
		et_hum  = findViewById(R.id.et_hum);
		tv_temp = findViewById(R.id.tv_temp);
		tv_pres = findViewById(R.id.tv_pres);
		iv_temp = findViewById(R.id.iv_temp);
		iv_pres = findViewById(R.id.iv_pres);
		iv_hum = findViewById(R.id.iv_hum);
		iv_wind = findViewById(R.id.iv_wind);
		activityRootView = findViewById(R.id.environmentLayout);

        tv_wsu = findViewById(R.id.tv_wsu);


		tv_device_name.setText(Global.btName);
		tv_device_name.setTextSize(14.0f);

		// The watcher is attached only after et_ws is found, because it reads et_ws and prefs
		// directly.
		et_ws.addTextChangedListener(etWatcher);
		// Add A Global Listener to detect if the user is editing the Wind Speed Text Box.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				activityRootView.getWindowVisibleDisplayFrame(r);

				// Compares the root view height with the visible frame. For example, a root of
				// 1920 px and a visible height of 1200 px give 720, which is over 100, so a
				// keyboard is assumed to be open. While this flag is true, refreshDisplay does not
				// overwrite et_ws, and any open keyboard counts, not only one opened for the wind
				// box.
				int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
					if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
					editingWindSpeed = true;
				}else
					editingWindSpeed = false;
			}
		});
		// end -  Add A Global Listener to detect if the user is editing the Wind Speed Text Box.

		iv_temp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap toggles the temperature override. A value of 1 means the phone-entered
				// value is used, shown by a gray icon and an enabled box; 0 hands the box back to
				// the device reading. The new state is saved on every toggle, and taps do nothing
				// while disconnected.
				Global.resetHeartBeatCounter();
				if (!Global.btConnected)
					return;
				if (Preferences.overrideTemp == 1) {
					iv_temp.setImageResource(R.mipmap.icon_kilo_front);
					et_temp.setEnabled(false);
					Preferences.overrideTemp = 0;
				} else {
					iv_temp.setImageResource(R.mipmap.device_gray);
					et_temp.setEnabled(true);
					Preferences.overrideTemp = 1;
				}
				Preferences.saveSettings();
			}
		});

		iv_pres.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same toggle as temperature, applied to pressure and Preferences.overridePres.
				Global.resetHeartBeatCounter();
				if (!Global.btConnected)
					return;
				if (Preferences.overridePres == 1) {
					iv_pres.setImageResource(R.mipmap.icon_kilo_front);
					et_pres.setEnabled(false);
					Preferences.overridePres = 0;
				} else {
					iv_pres.setImageResource(R.mipmap.device_gray);
					et_pres.setEnabled(true);
					Preferences.overridePres = 1;
				}
				Preferences.saveSettings();
			}
		});

		iv_hum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same toggle as temperature, applied to humidity and Preferences.overrideHum.
				Global.resetHeartBeatCounter();
				if (!Global.btConnected)
					return;
				if (Preferences.overrideHum == 1) {
					iv_hum.setImageResource(R.mipmap.icon_kilo_front);
					et_hum.setEnabled(false);
					Preferences.overrideHum = 0;
				} else {
					iv_hum.setImageResource(R.mipmap.device_gray);
					et_hum.setEnabled(true);
					Preferences.overrideHum = 1;
				}
				Preferences.saveSettings();
			}
		});



		//----------------------------------------------------------------------------------
		// Lets the user set the wind direction by touching the wind image; the touched
		// point is mapped to the nearest clock position.
		iv_wind.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				double midPtX;
				double midPtY;
				double xFromCtr;
				double yFromCtr;
				double touchedDistance = 0.0;
				double touchedAngle = 0.0;
				Global.resetHeartBeatCounter();
				if (!Global.btConnected)
					return true;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Calculate the midpoint of the image
					wind_has_been_edited = true;
					// The width is halved with integer division before it becomes a double, so a
					// 301 px wide image gives a midpoint of 150.
					midPtX = iv_wind.getWidth() / 2;
					midPtY = iv_wind.getHeight() / 2;
					// Calculates the X and Y relative to the center of the image.
					// Note that the Y screen coordinates have the origin on the top and Y positive going down.
					xFromCtr = event.getX() - midPtX;
					yFromCtr = event.getY() - midPtY;
					touchedDistance = Math.sqrt(xFromCtr * xFromCtr + yFromCtr * yFromCtr);
					// Using absolute values gives an angle of 0 to 90 degrees from the horizontal
					// axis, and the quadrant tests below pick the side. For example, a touch 50 px
					// right of and 50 px above the center gives 45 degrees in the 12-to-3
					// quadrant, which sets direction 2. A touch 100 px right and 17 px up gives
					// about 9.6 degrees, which sets 3.
					touchedAngle = Math.toDegrees(Math.atan(Math.abs(yFromCtr) / Math.abs(xFromCtr) ) );
					if (xFromCtr >= 0.0 && yFromCtr <= 0.0) {
						// Deal with the 12 o'clock to 3 o'clock Quadrant
						if (touchedAngle >= 0.0 && touchedAngle <= 15.0)
							Preferences.wd = 3.0;
						else if (touchedAngle > 15.0 && touchedAngle <= 45.0)
							Preferences.wd = 2.0;
						else if (touchedAngle > 45.0 && touchedAngle <= 75.0)
							Preferences.wd = 1.0;
						else
							Preferences.wd = 12.0;
					} else if (xFromCtr >= 0.0 && yFromCtr > 0.0) {
						// Deal with the 3 o'clock to 6 o'clock Quadrant
						if (touchedAngle > 0.0 && touchedAngle <= 15.0)
							Preferences.wd = 3.0;
						else if (touchedAngle > 15.0 && touchedAngle <= 45.0)
							Preferences.wd = 4.0;
						else if (touchedAngle > 45.0 && touchedAngle <= 75.0)
							Preferences.wd = 5.0;
						else
							Preferences.wd = 6.0;
					} else if (xFromCtr < 0.0 && yFromCtr > 0.0) {
						// Deal with the 6 o'clock to 9 o'clock Quadrant
						if (touchedAngle > 0.0 && touchedAngle <= 15.0)
							Preferences.wd = 9.0;
						else if (touchedAngle > 15.0 && touchedAngle <= 45.0)
							Preferences.wd = 8.0;
						else if (touchedAngle > 45.0 && touchedAngle <= 75.0)
							Preferences.wd = 7.0;
						else
							Preferences.wd = 6.0;
					} else {
						// Deal with the 9 o'clock to 12 o'clock Quadrant
						if (touchedAngle >= 0.0 && touchedAngle <= 15.0)
							Preferences.wd = 9.0;
						else if (touchedAngle > 15.0 && touchedAngle <= 45.0)
							Preferences.wd = 10.0;
						else if (touchedAngle > 45.0 && touchedAngle <= 75.0)
							Preferences.wd = 11.0;
						else
							Preferences.wd = 12.0;
					}
				}
				// Runs for every touch event, not only ACTION_DOWN, and redraws from the current
				// Preferences.wd. Returning true consumes the event, so later events of the same
				// gesture keep arriving here.
				refreshWindDisplay();
				return true;
			}
		});

	}
	//-----------------------------------------------------------------------------
	// This function suppresses the KeyDown of the volume buttons.
	//-----------------------------------------------------------------------------
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed here so they have no effect on this screen. Every other key is
		// passed to super, but the method still reports it as handled.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			return true;
		}
		super.onKeyDown(keyCode, event);
		return true;
	}
	//-----------------------------------------------------------------------------
	// END This function suppresses the KeyDown of the volume buttons.
	//-----------------------------------------------------------------------------

	@Override
	public void onStart(){
		super.onStart();
	}


	@Override
	public void onResume() {
		// Forces a full refill of the edit boxes, clears the editing state, and marks this screen
		// as current so that refreshDisplay acts. It also seeds both wind speed values from the
		// saved Preferences.ws.
		need_refresh = true;
		editingWindSpeed = false;
		Global.ActivityNumber = Global.ENVIRONMENT_ACTIVITY;
		last_ws = Preferences.ws;
		curr_ws = Preferences.ws;

		// Start the display refresh thread if it is not already running
		if (Global.refreshEnv == false) {
			// The thread checks Global.refreshEnv again before setting it, then loops for as long
			// as the process lives, posting a refresh every 100 ms. After leaving this screen it
			// keeps running, and refreshDisplay simply returns while another screen is current.
			Thread refreshThread = new Thread(new Runnable() {
				public void run() {
					if (Global.refreshEnv == true)
						return;
					// If we get here, we can enable Global.refreshEnv and refresh...
					Global.refreshEnv =  true;
					Looper.prepare();
					while(true) {
						try {
							refreshDisplay();
							Thread.sleep(100);
						}catch (InterruptedException e) {
							e.printStackTrace();
						}

					}
				}
			});
			refreshThread.start();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
			// Saves the current wind speed in mph so that onResume can restore it.
			Preferences.ws = curr_ws;
			Preferences.saveSettings();
		editingWindSpeed = false;
	}
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_envrionment, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			int id = item.getItemId();

			//noinspection SimplifiableIfStatement
			if (id == R.id.action_environment_sync) {
				// Sync requires a connection. Parsing a "---" placeholder throws, and the outer
				// catch then tells the user and falls back to the default menu handling.
				if (!Global.btConnected) {
					showToast("Error: You must be connected to the Kilo to sync...");
					return true;
				}
				showToast("Syncing environmental data to Kilo...");

				double wind_speed = curr_ws;
				double wind_direction = Preferences.wd;
				int overrideLocalTemp = Preferences.overrideTemp;
				int overrideLocalPres = Preferences.overridePres;
				int overrideLocalHum = Preferences.overrideHum;
				double localTemp = Double.parseDouble(et_temp.getText().toString());
				// The device message always carries °F, inHg and mph, so temperature and pressure
				// entered in other units are converted here first; humidity is sent as entered.
				if (!prefs.getString("temperature_units", "F").equals("F"))
					localTemp = Convert.celsius2fahr(localTemp);
				double localPres = Double.parseDouble(et_pres.getText().toString());
				if (!prefs.getString("pressure_units", "inHg").equals("inHg"))
					localPres = Convert.hpa2inhg(localPres);
				double localHum = Double.parseDouble(et_hum.getText().toString());

				// The fields are temperature, pressure, humidity, wind speed, wind direction and
				// the three override flags. For example, 70, 29.92, 45, 5, 3 with no overrides
				// gives ":AE,70.000,29.920,45.000,5.000,3.000,0,0,0\r".
				String strAE = String.format(Locale.US, ":AE,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%d,%d,%d\r", localTemp, localPres, localHum,
						wind_speed, wind_direction, overrideLocalTemp, overrideLocalPres, overrideLocalHum);
				// The heartbeat is paused while the message is resent. The ack flag is cleared
				// first so that only an ack arriving after this send can end the loop.
				Global.send_heartbeat = false;
				RxData.kilo_ack_received = false;
				// Each pass sends the message and then waits 500 ms. The loop stops once the ack
				// flag is true, or after the pass where n reaches 11, which makes at most 12
				// sends, about 6 seconds, on a thread of its own so the screen stays responsive.
				new Thread(new Runnable() { public void run() {
				int n = 0;
				while (!RxData.kilo_ack_received) {
					Global.mBluetoothLeService.serial_send_msg(strAE.getBytes());
					try {
						Thread.sleep(500);
					} catch (Exception e) {
					}
					if (n > 10)
						break;
					n++;
				}
				;
				Global.send_heartbeat = true;
				}}).start();
				// The values are stored in °F and inHg so that overridden readings show these
				// phone values on later refreshes.
				Preferences.phoneTemp = localTemp;
				Preferences.phonePres = localPres;
				Preferences.phoneHum = localHum;
				Preferences.saveSettings();
				return true;
			}
		}catch(Exception e) {
			showToast("Error: Every field must hold a number to sync...");
			return super.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}

	public static void showToast(final String msg) {
		// Does nothing until onCreate has set thisActivity.
		if (thisActivity != null) {
			Toast.makeText(thisActivity, msg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Can be called from any thread, because all of its work is posted to the main looper. The
	 * NullPointerException catch covers runs that happen before the views or prefs have been
	 * assigned.
	 */
	public static  void refreshDisplay() {
		UIHandler.post(new Runnable() {
			public void run() {
				if (thisActivity == null)
					return;
				try {
					if (Global.ActivityNumber != Global.ENVIRONMENT_ACTIVITY)
						return;
					// While disconnected, every reading shows a placeholder and every box is
					// disabled, but the unit labels still follow the current preferences.
					if (Global.btConnected == false) {
						tv_connected.setText("DISCONNECTED");
						iv_temp.setImageResource(R.mipmap.icon_kilo_front_blank);
						iv_pres.setImageResource(R.mipmap.icon_kilo_front_blank);
						iv_hum.setImageResource(R.mipmap.icon_kilo_front_blank);
						iv_wind.setImageResource(R.mipmap.wind_000);
						et_temp.setText("---");
						et_pres.setText("---");
						et_hum.setText("---");
						// The boxes are filled anew once the link is back, overridden ones included.
						need_refresh = true;
						if (weatherFlowConnected == false)
							et_ws.setText("---");
						tv_wd.setText("--:--");
						et_ws.setEnabled(false);
						et_temp.setEnabled(false);
						et_hum.setEnabled(false);
						et_pres.setEnabled(false);
						if (prefs.getString("temperature_units", "F").equals("F"))
							tv_temp.setText("F");
						else
							tv_temp.setText("C");
						if (prefs.getString("pressure_units", "inHg").equalsIgnoreCase("inHg"))
							tv_pres.setText("INHG");
						else
							tv_pres.setText("MBAR");
						if (prefs.getString("wind_speed_units", "mph").equals("mph"))
							tv_wsu.setText("MPH");
						else
							tv_wsu.setText("M/S");
					} else {
						tv_connected.setText("CONNECTED");
						// A box takes typing only while its override is on; the wind box always does.
						et_ws.setEnabled(true);
						et_temp.setEnabled(Preferences.overrideTemp == 1);
						et_hum.setEnabled(Preferences.overrideHum == 1);
						et_pres.setEnabled(Preferences.overridePres == 1);
						String str_temp = "";
						String str_units = prefs.getString("temperature_units", "F");
						// When the override is on, the phone value replaces RxData.temp itself, so
						// the formatted text and anything else reading RxData.temp see the phone
						// value.
						if (Preferences.overrideTemp == 1)
							RxData.temp = Preferences.phoneTemp;
						if (str_units.equals("F")) {
							str_temp = String.format(Locale.US, "%3.0f", RxData.temp);
							tv_temp.setText("F");
						} else {
							str_temp = String.format(Locale.US, "%3.0f", Convert.fahr2celsius(RxData.temp));
							tv_temp.setText("C");
						}


						str_units = prefs.getString("pressure_units", "inHg");
						if (Preferences.overridePres == 1)
							RxData.pres = Preferences.phonePres;
						String str_pres = "";
						if (str_units.equalsIgnoreCase("inHg")) {
							tv_pres.setText("INHG");
							str_pres = String.format(Locale.US, "%3.2f", RxData.pres);
						} else {
							tv_pres.setText("MBAR");
							// Pressure is kept in inHg and is converted to hPa only for display,
							// with no decimals, under the "MBAR" label.
							str_pres = String.format(Locale.US, "%4.0f", Convert.inhg2hpa(RxData.pres));
						}

						if (Preferences.overrideHum == 1)
							RxData.hum = Preferences.phoneHum;
						String str_hum = String.format(Locale.US, "%2.0f", RxData.hum);

						if (need_refresh) {
							et_temp.setText(str_temp);
							et_pres.setText(str_pres);
							et_hum.setText(str_hum);
							need_refresh = false;
						}

						// When an override is off, the box is rewritten on every refresh with the
						// received value. When an override is on, the box keeps whatever the user
						// typed.
						if (Preferences.overrideTemp == 0)
							et_temp.setText(str_temp);
						if (Preferences.overridePres == 0)
							et_pres.setText(str_pres);
						if (Preferences.overrideHum == 0)
							et_hum.setText(str_hum);

						tv_device_name.setText(Global.btName);
						if (Preferences.overrideTemp == 1)
							iv_temp.setImageResource(R.mipmap.device_gray);
						else
							iv_temp.setImageResource(R.mipmap.icon_kilo_front);
						if (Preferences.overridePres == 1)
							iv_pres.setImageResource(R.mipmap.device_gray);
						else
							iv_pres.setImageResource(R.mipmap.icon_kilo_front);
						if (Preferences.overrideHum == 1)
							iv_hum.setImageResource(R.mipmap.device_gray);
						else
							iv_hum.setImageResource(R.mipmap.icon_kilo_front);
						if (wind_has_been_edited == false) {
							// Until the user edits the wind, direction and speed follow the
							// device, so a received direction of 3.0 is formatted as "03:00".
							tv_wd.setText(String.format("%02.0f:00", RxData.wd));
							Preferences.wd = RxData.wd;
							curr_ws = RxData.ws1;
							last_ws = curr_ws;
							System.out.println("Received WS: " + RxData.ws1);
						}else {
							// WindSpeed has been edited by the user, so don't update it again until they are done with it.
							if (!editingWindSpeed) {
								if (prefs.getString("wind_speed_units", "mph").equals("mph"))
									et_ws.setText(String.format(Locale.US, "%2.1f",curr_ws));
								else
									et_ws.setText(String.format(Locale.US, "%3.1f",Convert.mph2mps(curr_ws)));
							}

						}
						// While no keyboard is detected, the wind box shows curr_ws with one
						// decimal, in mph or converted to m/s.
						if (!editingWindSpeed) {
							if (prefs.getString("wind_speed_units", "mph").equals("mph"))
								et_ws.setText(String.format(Locale.US, "%2.1f",curr_ws));
							else
								et_ws.setText(String.format(Locale.US, "%3.1f",Convert.mph2mps(curr_ws)));
						}
						// A user-chosen direction is written back into RxData.wd so that received
						// and displayed directions agree.
						if (wind_has_been_edited)
							RxData.wd = Preferences.wd;
						refreshWindDisplay();
						if (prefs.getString("wind_speed_units", "mph").equals("mph"))
							tv_wsu.setText("MPH");
						else
							tv_wsu.setText("M/S");
					}
				}catch (NullPointerException e) {}
			}
		});
	}

	//----------------------------------------------------------------------------------
	// Updates the images in the wind direction box based on Preferences.wd
	//----------------------------------------------------------------------------------
	static public void refreshWindDisplay() {
		// Rounds the direction to the nearest hour; each hour matches a 30-degree image. For
		// example, 2.6 becomes 3 and shows "03:00", and 11.6 becomes 12, which is stored as 0.0.
		// Any value outside 0 to 12 also falls to 12:00 and 0.0.
		switch ((int)Math.round(Preferences.wd)) {
			case 0:
			case 12:
				iv_wind.setImageResource(R.mipmap.wind_000);
				tv_wd.setText("12:00");
				Preferences.wd = 0.0;
				break;

			case 1:
				iv_wind.setImageResource(R.mipmap.wind_030);
				tv_wd.setText("01:00");
				Preferences.wd = 1.0;
				break;
			case 2:
				iv_wind.setImageResource(R.mipmap.wind_060);
				tv_wd.setText("02:00");
				Preferences.wd = 2.0;
				break;
			case 3:
				iv_wind.setImageResource(R.mipmap.wind_090);
				tv_wd.setText("03:00");
				Preferences.wd = 3.0;
				break;
			case 4:
				iv_wind.setImageResource(R.mipmap.wind_120);
				tv_wd.setText("04:00");
				Preferences.wd = 4.0;
				break;
			case 5:
				iv_wind.setImageResource(R.mipmap.wind_150);
				tv_wd.setText("05:00");
				Preferences.wd = 5.0;
				break;
			case 6:
				iv_wind.setImageResource(R.mipmap.wind_180);
				tv_wd.setText("06:00");
				Preferences.wd = 6.0;
				break;
			case 7:
				iv_wind.setImageResource(R.mipmap.wind_210);
				tv_wd.setText("07:00");
				Preferences.wd = 7.0;
				break;
			case 8:
				iv_wind.setImageResource(R.mipmap.wind_240);
				tv_wd.setText("08:00");
				Preferences.wd = 8.0;
				break;
			case 9:
				iv_wind.setImageResource(R.mipmap.wind_270);
				tv_wd.setText("09:00");
				Preferences.wd = 9.0;
				break;
			case 10:
				iv_wind.setImageResource(R.mipmap.wind_300);
				tv_wd.setText("10:00");
				Preferences.wd = 10.0;
				break;
			case 11:
				iv_wind.setImageResource(R.mipmap.wind_330);
				tv_wd.setText("11:00");
				Preferences.wd = 11.0;
				break;
			default:
				iv_wind.setImageResource(R.mipmap.wind_000);
				tv_wd.setText("12:00");
				Preferences.wd = 0.0;
				break;
		}
	}





}
