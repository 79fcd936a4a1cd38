/*
 * Shows the stored gun profiles as a list of rows, lets the user open, delete or mark them for
 * sync, and shows whether the device link is up. Profiles are kept as JSON strings in the default
 * shared preferences under the keys "profile0" up to "profile" + (Global.MAX_PROFILES - 1).
 * listProfiles clears the old rows, decodes each key into Global.curProfile and inflates a row for
 * every valid one; each row handler writes changed JSON back and calls listProfiles again to
 * rebuild. All state sits in static fields set in onCreate, so the static methods only work once
 * an instance has been created. onResume starts a background thread that posts refreshDisplay
 * every 100 ms; refreshDisplay updates the link label and closes the sync spinner once
 * Global.send_profiles is false again, with the link up or lost.
 */
package com.telmerel.kilo2400.ab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Field;

public class ProfileListActivity extends AppCompatActivity
	{
	/**
	 * Set to 1 once onCreate has run.
	 */
	public static int		        created = 0;
	public static SharedPreferences 	prefs;
	/**
	 * Static handle to the most recently created instance; the static helpers and every row
	 * listener find views and show dialogs through it.
	 */
	public static Activity 		    thisActivity;
	/**
	 * Count of valid profiles from the last listProfiles pass; onOptionsItemSelected compares it
	 * with Global.MAX_PROFILES before allowing a new profile.
	 */
	public static int					tot_counter;
	/**
	 * Count of profiles marked checked, rebuilt by every listProfiles pass; it numbers the PRO
	 * labels in slot order, and the sync icon handler caps it at 4.
	 */
	public static int					pro_counter;
	/**
	 * Bound to the main looper so that code running on other threads can post view updates safely.
	 */
	public static Handler			    UIHandler = new Handler(Looper.getMainLooper());
	public static TextView             tv_device_name;
	public static TextView             tv_connected;
	/**
	 * Spinner shown during a sync; a non-null value means a dialog is open, and
	 * hideSyncProfilesProgress relies on that.
	 */
	public static ProgressDialog       progress;

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		thisActivity = this;    // Global pointer to this activity.
		created = 1;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.profile_list);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Loads the bundled font and applies it to every view under the root layout.
		Typeface tf = Typeface.createFromAsset(getAssets(), "texgyreheros_regular.otf");
		ViewGroup vg = findViewById(R.id.id_rel_layout);
		Utilities.applyCustomFont(vg, tf);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey to false so the
		// action bar shows its overflow menu even on devices with a hardware menu key; if the
		// field is missing, the exception is swallowed and the default behaviour stays.
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
				}
		} catch (Exception ex) {
			}

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The setting is stored as a string, and only the exact value "Yes" keeps the screen on;
		// the default is "No".
		String keep_screen_on = prefs.getString("keep_screen_on", "No");
		if (keep_screen_on.equals("Yes")) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		tv_device_name = findViewById(R.id.tv_device_name);
		tv_connected = findViewById(R.id.tv_connected);

		tv_device_name.setText(Global.btName);

		tv_device_name.setTextSize(14);
		}

    /**
     * Looks up a view with the row id again and again and detaches it from its parent until none
     * is found, so rows from the previous listing are gone before a rebuild.
     */
    public static void removeList()
		{
		View rowLayout = thisActivity.findViewById(R.id.profile_row_ll);

		while (rowLayout != null)
			{
			rowLayout = thisActivity.findViewById(R.id.profile_row_ll);

			if (rowLayout != null)
				{
				final ViewGroup parent = (ViewGroup) rowLayout.getParent();

				if (parent != null) parent.removeView(rowLayout);
				}
			}

		}
		
	/**
	 * Rebuilds the list from preferences and must run on the main thread. It resets both counters,
	 * then for each slot i decodes "profile" + i into the shared Global.curProfile, so after the
	 * loop that object holds the last slot's data rather than any profile the user picked.
	 */
	public static void listProfiles()
		{
		removeList();
		tot_counter = 0;
		pro_counter = 0;
		
		for (int i = 0; i < Global.MAX_PROFILES; i++)
			{
			LinearLayout llInsert = thisActivity.findViewById(R.id.llInsert);

			LayoutInflater inflater = thisActivity.getLayoutInflater();
			// Inflated without attaching, so only slots that turn out to be valid get added to the
			// list.
			final View profileRow = inflater.inflate(R.layout.profile_row, llInsert, false);

			String row = prefs.getString("profile" + i, null);
			Global.curProfile.JSONToProfile(row);
			
			TextView idNum = profileRow.findViewById(R.id.idNum);
			// The slot index goes into the row's idNum text; the click handlers parse it back to
			// rebuild the preference key, e.g. "3" becomes "profile3".
			idNum.setText(String.format("%d", i));
			
			// Deleted profiles stay stored with valid set to 0 and are skipped here.
			if (Global.curProfile.valid == 1)
				{
				tot_counter++;

				llInsert.addView(profileRow);
	
				Typeface tf = Typeface.createFromAsset(thisActivity.getAssets(), "texgyreheros_regular.otf");
				
				TextView tv_profile		= profileRow.findViewById(R.id.tv_profile);
				tv_profile.setTypeface(tf);
	
				TextView profileName	= profileRow.findViewById(R.id.profileName);
				profileName.setTypeface(tf);
				
				TextView bulletName		= profileRow.findViewById(R.id.bulletName);
				bulletName.setTypeface(tf);
	
				TextView bcText			= profileRow.findViewById(R.id.bcText);
				bcText.setTypeface(tf);
	
				TextView mvText			= profileRow.findViewById(R.id.mvText);
				mvText.setTypeface(tf);
	
				TextView id01			= profileRow.findViewById(R.id.id01);
				id01.setTypeface(tf);
	
				TextView id02			= profileRow.findViewById(R.id.id02);
				id02.setTypeface(tf);
	
				TextView id03			= profileRow.findViewById(R.id.id03);
				id03.setTypeface(tf);

				profileName.setText(Global.curProfile.pro);
				
				final ImageView iv_checked	= profileRow.findViewById(R.id.iv_checked);
	
				// Checked rows get the synced icon and a running number; if only slots 2 and 5 are
				// checked, they read PRO1 and PRO2.
				if (Global.curProfile.checked == 1)
					{
					iv_checked.setImageResource(R.mipmap.profile_synced);
					tv_profile.setText(String.format("PROFILE (PRO%d)", ++pro_counter));
					tv_profile.setTypeface(tf);
					}
				else
					{
					iv_checked.setImageResource(R.mipmap.profile_unsynced);
					tv_profile.setText(String.format("PROFILE", pro_counter));
					tv_profile.setTypeface(tf);
					}

                // The unit setting affects only the display; stored diameters are in inches and
                // velocities in feet per second.
                String gun_parameter_units = prefs.getString("gun_parameter_units", "English");

                // In English units, a diameter of 0.308 and a weight of 168 give 0.308" 168 gr.
                // Otherwise the diameter goes through Convert.in2cm, while the weight stays in
                // grains.
                if (gun_parameter_units.equals("English")) bulletName	.setText(String.format("%1.3f\" %3.0f gr %s", Global.curProfile.bd, Global.curProfile.bw, ""));
                else bulletName	.setText(String.format("%1.3f cm %3.0f gr %s", Convert.in2cm(Global.curProfile.bd), Global.curProfile.bw, ""));

                // A ballistic coefficient of exactly 1.000 is shown as Custom; any other value is
                // shown to three decimals.
                if (Global.curProfile.bc == 1.000) bcText.setText("Custom");

                else bcText.setText(String.format("%1.3f", Global.curProfile.bc));

                if (gun_parameter_units.equals("English")) mvText.setText(String.format("%3.0f fps", Global.curProfile.mv));
                else mvText.setText(String.format("%3.0f m/s", Convert.feet2meters(Global.curProfile.mv)));

                LinearLayout idClicker	= profileRow.findViewById(R.id.idClicker);
				
				// A tap records the row's slot in Global.saveProfileNumber, which is -1 when a new
				// profile is created from the menu. It then reloads that slot into
				// Global.curProfile, because the listing loop left it holding a later slot, and
				// opens the editor.
				idClicker.setOnClickListener(new View.OnClickListener()
					{
                        public void onClick(View v)
                            {
                            Global.resetHeartBeatCounter();
                            TextView idNum = profileRow.findViewById(R.id.idNum);
                            Global.saveProfileNumber = Integer.parseInt(idNum.getText().toString());

                            String row = prefs.getString("profile" + idNum.getText().toString(), null);
                            Global.curProfile.JSONToProfile(row);

                            Intent pei = new Intent(thisActivity, ProfileEditorActivity.class);
                            thisActivity.startActivity(pei);
                            }

					});
				
				// A long press asks for confirmation before deleting. Returning true consumes the
				// gesture, so the plain tap handler does not also fire.
				idClicker.setOnLongClickListener(new View.OnLongClickListener()
					{
						public boolean onLongClick(View view)
							{
							Global.resetHeartBeatCounter();
							
							AlertDialog.Builder deleteProfileDialog = new AlertDialog.Builder(thisActivity);
							
							deleteProfileDialog.setTitle("Delete Profile?");

							deleteProfileDialog.setPositiveButton("Delete",
									new DialogInterface.OnClickListener()
										{
                                        public void onClick(DialogInterface dialog, int which)
											{
											System.out.println("Deleting the profile...");
						
											TextView idNum = profileRow.findViewById(R.id.idNum);
                                            Global.saveProfileNumber = Integer.parseInt(idNum.getText().toString());

                                            String row = prefs.getString("profile" + idNum.getText().toString(), null);
                                            Global.curProfile.JSONToProfile(row);
						
											// Deletion is soft: the JSON stays under the same key,
											// marked invalid and unchecked, and that slot becomes
											// free for reuse.
											Global.curProfile.valid		= 0;
											Global.curProfile.checked	= 0;
						
											SharedPreferences.Editor	prefEditor = prefs.edit();
									
											prefEditor.putString("profile" + idNum.getText().toString(), Global.curProfile.ProfileToJson());
									
                                            prefEditor.apply();
						
											// Rebuilding drops the deleted row and recounts
											// tot_counter and pro_counter.
											listProfiles();
											}
										});
							
							deleteProfileDialog.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener()
										{
                                        public void onClick(DialogInterface dialog, int which)
											{
											}
										});
	
							deleteProfileDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
								{
                                public void onCancel(DialogInterface dialog)
									{
									}
								});
							
							AlertDialog alertDialog = deleteProfileDialog.create();
							alertDialog.show();
								
							return true;
							}
	
						});
				
				// Tapping the sync icon toggles the checked flag on a separate GunProfile, so
				// Global.curProfile is left alone. When 4 are already checked, an unchecked
				// profile stays unchecked and a toast explains the limit.
				iv_checked.setOnClickListener(new View.OnClickListener()
					{
                        public void onClick(View v)
                            {
                            Global.resetHeartBeatCounter();
                            TextView profileNum = profileRow.findViewById(R.id.profileNum);
                            TextView idNum = profileRow.findViewById(R.id.idNum);

                            GunProfile sgp = new GunProfile();
                            sgp.InitGunProfile();

                            // Concatenating the CharSequence gives the same key as the string form
                            // used by the other handlers.
                            String row = prefs.getString("profile" + idNum.getText(), null);
                            sgp.JSONToProfile(row);

                            if (sgp.checked == 1)
                                {
                                sgp.checked = 0;
                                iv_checked.setImageResource(R.mipmap.profile_unsynced);
                                pro_counter--;
                                }
                            else if (pro_counter >= 4)
                                {
                                showToast("You can only select up to 4 profiles...");
                                }
                            else if (pro_counter < 4)
                                {
                                sgp.checked = 1;
                                iv_checked.setImageResource(R.mipmap.profile_synced);
                                pro_counter++;
                                }

                            // The profile is written back in all three branches, unchanged in the
                            // limit case.
                            SharedPreferences.Editor prefEditor = prefs.edit();
                            prefEditor.putString("profile" + idNum.getText(), sgp.ProfileToJson());
                            prefEditor.apply();

                            // The rebuild recounts pro_counter from the stored flags, so the ++
                            // and -- above only bridge the time until then.
                            listProfiles();
                            }

					});
	
				}
			}
		}

	/**
	 * Soft-deletes every checked profile by clearing valid and checked and writing it back,
	 * leaving unchecked slots untouched. One GunProfile is reused, and each decode overwrites it.
	 */
	public void deleteProfiles()
        {
        SharedPreferences.Editor prefEditor = prefs.edit();

        GunProfile profile = new GunProfile();
        profile.InitGunProfile();

        for (int i = 0; i < Global.MAX_PROFILES; i++)
            {
            String row = prefs.getString("profile" + i, null);
            profile.JSONToProfile(row);

            if (profile.checked == 1)
                {
                profile.valid = 0;
                profile.checked = 0;

                prefEditor.putString("profile" + i, profile.ProfileToJson());
                prefEditor.apply();
                }
            }
        }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
	    {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.menu_profile_list, menu);
	    return super.onCreateOptionsMenu(menu);
	    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		// Handle item selection
		switch (item.getItemId())
			{
			// Creation is refused once every slot holds a valid profile. Otherwise the slot is set
			// to -1, Global.curProfile is reset with a default name, and the editor opens.
			case R.id.action_create_profile :
				if(tot_counter >= Global.MAX_PROFILES)
					{
					showToast("You cannot add any more profiles.  Either edit a current profile or delete a profile to create a new profile...");
					}
				else
					{
					Global.saveProfileNumber = -1;
					Global.curProfile.InitGunProfile();
					Global.curProfile.pro = String.format("New Profile");

					Intent pei = new Intent(this, ProfileEditorActivity.class);
					this.startActivity(pei);
					}
				return true;

            // Sync needs a live link. It clears the failure flag, stops heartbeats and raises
            // Global.send_profiles, then shows the spinner. refreshDisplay closes the spinner once
            // that flag is false again.
            case R.id.action_sync_profiles :
				if (Global.btConnected)
			        {
                    Global.sync_failed = false;
                    Global.send_heartbeat = false;
				    Global.send_profiles = true;
                    showSyncProfilesProgress();
			        }
                else
			        {
			        showToast("Error: You must be connected to the Kilo to sync...");
			        }
                return true;
			case R.id.action_settings :
				Intent psi = new Intent(this, QuickPrefsActivity.class);
				this.startActivity(psi);
				return true;

			default:
				return super.onOptionsItemSelected(item);
			}
		}

    @Override
    public void onResume()
        {
		// Listing on every resume picks up changes made in the editor.
		listProfiles();

		// refreshDisplay touches this screen's views only while this marker is current.
		Global.ActivityNumber = Global.PROFILE_LIST_ACTIVITY;
		
        // Start the display refresh thread unless one is already running.
        if (!Global.refreshGun)
            {
            new Thread(new Runnable()
                {
                public void run()
                    {
                    // The flag is checked again inside the thread before it is set. The loop never
                    // exits: an interrupt is only printed and the 100 ms cycle goes on.
                    if (Global.refreshGun) return;

                    Global.refreshGun = true;
                    // Gives this thread its own looper; the actual view work is posted to the main
                    // looper by refreshDisplay.
                    Looper.prepare();

                    while (true)
                        {
                        try
                            {
						    refreshDisplay();
						    Thread.sleep(100);
                            }
                        catch (InterruptedException e)
                            {
                            e.printStackTrace();
                            }
                        }
                    }
                }).start();
            }

        super.onResume();
        }

    @Override
	public void onPause()
		{
		super.onPause();
		}

    @Override
    public void onDestroy()
        {
        super.onDestroy();
        }

	/**
	 * Shows the toast directly, so it must be called on the main thread; showExternalToast is the
	 * version that posts from other threads.
	 */
	public static void showToast(String message)
        {
		if (thisActivity != null)
		    {
			Toast.makeText(thisActivity, message, Toast.LENGTH_SHORT).show();
		    }
	    }

    /**
     * Posted to the main thread so any thread can call it. The dialog cannot be cancelled, so it
     * stays up until hideSyncProfilesProgress closes it.
     */
    public void showSyncProfilesProgress()
        {
        UIHandler.post(new Runnable()
            {
            public void run()
                {
                // Create the progress dialog
                if (thisActivity != null)
                    {
                    progress = new ProgressDialog(thisActivity);
                    progress.setMessage("Syncing gun profiles...");
                    progress.setCancelable(false);
                    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progress.show();
                    }
                }
            });
        }

    /**
     * Acts only while a spinner exists and clears the field afterwards, so the calls repeated
     * every 100 ms by refreshDisplay do nothing after the first. It reports the result from
     * Global.sync_failed and then resets that flag for the next sync.
     */
    public static void hideSyncProfilesProgress()
        {
        UIHandler.post(new Runnable()
            {
            public void run()
                {
                if (progress != null)
                    {
                    progress.dismiss();
                    progress = null;
                    if (Global.sync_failed)
                        {
                        showExternalToast("Error: Sync failed.  Please place the mobile device closer to the Kilo and try again...");
                        }
                    else
                        {
                        showExternalToast("Success! Gun profiles are synchronized...");
                        }
                    Global.sync_failed = false;
                    }
                }
            });
        }

    /**
     * Posts the toast to the main thread, so it is safe to call from background threads; nothing
     * is shown if no instance has been created yet.
     */
    static public void showExternalToast(String toast)
        {
        UIHandler.post(new Runnable()
            {
            public void run()
                {
                if (thisActivity != null)
                    {
                    Toast.makeText(thisActivity, toast, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

	/**
	 * Runs once per 100 ms cycle of the resume thread. A NullPointerException, such as one from a
	 * label not yet looked up, is swallowed, and that refresh is skipped.
	 */
	public static void refreshDisplay()
		{
		UIHandler.post(new Runnable()
            {
            public void run()
                {
                try
                    {
                    if (thisActivity != null)
                        {
                        if (Global.ActivityNumber == Global.PROFILE_LIST_ACTIVITY)
                            {
                            if (!Global.btConnected)
                                {
                                tv_connected.setText("DISCONNECTED");
                                }
                            else
                                {
                                tv_connected.setText("CONNECTED");
                                }
                            // A sync that ended, with the link up or lost, closes its spinner.
                            if (!Global.send_profiles) hideSyncProfilesProgress();
                            }
                        }
                    }
                catch (NullPointerException npe) { }
                }
            });
		}

	}
