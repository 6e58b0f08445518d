/*
 * Builds and shows the alert dialogs for a MainActivity: permission explanations, the licence
 * agreement, the settings and security menus, device selection, zeroing prompts, and passkey and
 * device-name entry. Most dialogs read HTML text from a raw resource, call getDialogSize before
 * show() and resizeDialog after it, then recolour the title divider. The static dialogActive flag
 * is set once a dialog is up and cleared by its dismiss listener or button handler, and
 * logonPasskeyDialog checks it so it does not stack on another dialog. Entered values go back to
 * MainActivity through its fields and request flags rather than return values.
 */
package com.norvinex.savvylevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norvinex.savvylevel.dialogs.SpanUnitsDialog;
import com.norvinex.savvylevel.dialogs.TowSpanDialog;
import com.norvinex.savvylevel.dialogs.WheelSpanDialog;

import java.util.ArrayList;

/**
 * Builds and shows the application's dialogs.
 */
public class Dialogs {
	/**
	 * When true, eulaDialog shows the agreement even if the current version was already accepted.
	 */
	public boolean debug=false;
    /**
     * True on API levels above KITKAT_WATCH (20), that is Lollipop and later. openDeviceDialog
     * uses it to choose between DeviceDialogLollipop and DeviceDialogKitKat.
     */
    private boolean atLeastLollipop = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH;
    private Context mContext = null;
    /**
     * Static, so it is shared by every Dialogs instance and by the static accessors below. The
     * constructor resets it, so creating a new Dialogs clears any state left by an earlier
     * instance.
     */
    private static boolean dialogActive;
    /**
     * Visible window size in pixels, filled by getDialogSize. It holds whatever the last call
     * measured, so each show path calls getDialogSize first and only then sizes the window.
     */
    private int displayWidth, displayHeight;
    private Attributes attributes;
    private MainActivity main;
    /**
     * The scanning dialog created by openDeviceDialog. It stays referenced until finish() releases
     * it.
     */
    private DeviceDialog deviceDialog;

    /**
     * The context must be a MainActivity, because the cast throws ClassCastException for any other
     * Context. attributes is taken from it once here, and the settings checkboxes later write
     * through it.
     */
    public Dialogs(Context context) {
        mContext = context;
        main = (MainActivity) context;
        attributes = main.getAttributes();
        Dialogs.setDialogActive(false);
    }

    /**
     * Device address and name are kept behind static accessors on DeviceDialog, so these work even
     * when no deviceDialog instance exists. newDeviceNameDialog uses getDeviceName to prefill its
     * field.
     */
    public String getDeviceAddress() {
    	return DeviceDialog.getDeviceAddress();
    }

    public void setDeviceAddress(String _deviceAddress) {
    	DeviceDialog.setDeviceAddress(_deviceAddress);
    }

    public String getDeviceName() {
    	return DeviceDialog.getDeviceName();
    }

    public void setDeviceName(String _deviceName) {
    	DeviceDialog.setDeviceName(_deviceName);
    }

    public static boolean isDialogActive() {
        return dialogActive;
    }

    public static void setDialogActive(boolean _dialogActive) {
        Dialogs.dialogActive = _dialogActive;
    }

    /**
     * Finishes the device dialog if one is open and clears the reference, so a second call does
     * nothing.
     */
    public void finish() {
    	if(deviceDialog != null) {
    		deviceDialog.finish();
    		deviceDialog = null;
    	}
    }

    /**
     * Set the divider color in the alert dialog.
     */
    public void setDialogDividerColor(AlertDialog _dialog) {
        // The framework divider has no public R constant, so it is looked up by name at runtime.
        // When the current theme has no such view, the null check skips the recolouring instead of
        // failing.
        int dividerId = main.getResources().getIdentifier("titleDivider", "id", "android");
        View divider = _dialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(main.getResources().getColor(R.color.divider_color));
        }
    }

    /*
    ** Explains the Bluetooth permission. Ok enables Bluetooth, Cancel quits the application.
    */
    public void bluetoothPermissionDialog() {
        // setCancelable(false) below means back and outside taps do nothing, so the user must pick
        // Ok or Cancel.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle(R.string.permission_ble_title);
        String ble_permission = Common.readRawTextFile(main, R.raw.permission_ble);
        alertDialog.setMessage(Html.fromHtml(ble_permission));
        alertDialog.setIcon(R.drawable.ic_dialog_bluetooth);
        alertDialog.setCancelable(false);
        alertDialog.setNegativeButton("Cancel", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Cancel quits the activity after clearing the flag and showing a toast, so the
                // app does not run without the permission.
                dialogActive = false;
                Toast.makeText(main.getApplicationContext(), R.string.quit_application, Toast.LENGTH_LONG).show();
                main.finish();
            }
        });
        alertDialog.setPositiveButton("Ok", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dialogActive = false;
                Toast.makeText(main.getApplicationContext(), R.string.enabling_bluetooth, Toast.LENGTH_LONG).show();
                // Ok only turns the adapter on. The app keeps running and no result is awaited
                // here.
                Dialogs.setBluetooth(true);
            }
        });
        // The size must be measured before show(), because resizeDialog reads displayWidth and
        // displayHeight right after.
        this.getDialogSize();
        AlertDialog dialog = alertDialog.show();
        this.resizeDialog(dialog);
        dialogActive = true;
        this.setDialogDividerColor(dialog);
	}

    /**
     * Fetches the default adapter and calls enable() only when it reports it is off. Enabling is
     * asynchronous, so the adapter may still be off when this returns.
     */
    public static void setBluetooth(boolean enable) {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isEnabled = bluetoothAdapter.isEnabled();
        if (!isEnabled)
            bluetoothAdapter.enable();
    }

    /*
    ** Explains the location permission. Ok opens the location settings and quits,
    ** Cancel quits the application.
    */
    public void locationPermissionDialog() {
        // Same layout as the Bluetooth dialog, but both buttons end the activity. Ok first
        // launches the system location-source settings so the user can switch location on before
        // starting again.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle(R.string.permission_loc_title);
        String loc_permission = Common.readRawTextFile(main, R.raw.permission_loc);
        alertDialog.setMessage(Html.fromHtml(loc_permission));
        alertDialog.setIcon(R.drawable.ic_dialog_location);
        alertDialog.setCancelable(false);
        alertDialog.setNegativeButton("Cancel", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dialogActive = false;
                Toast.makeText(main.getApplicationContext(), R.string.quit_application, Toast.LENGTH_LONG).show();
                main.finish();
            }
        });
        alertDialog.setPositiveButton("Ok", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dialogActive = false;
                Toast.makeText(main.getApplicationContext(), R.string.quit_application, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // The activity finishes right after launching, so the settings screen runs on its
                // own and the app has to be opened again afterwards.
                main.startActivityForResult(intent, 0);
                main.finish();
            }
        });
        this.getDialogSize();
        AlertDialog dialog = alertDialog.show();
        this.resizeDialog(dialog);
        dialogActive = true;
        this.setDialogDividerColor(dialog);
	}

    /**
     * Explains, using permission_app_perm text, that a permission must be granted from this app's
     * system details page. Ok opens that page and quits, and Cancel quits.
     */
    public void appSettingscreenDialog() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle(R.string.permission_loc_title);
        String loc_permission = Common.readRawTextFile(main, R.raw.permission_app_perm);
        alertDialog.setMessage(Html.fromHtml(loc_permission));
        alertDialog.setIcon(R.drawable.ic_dialog_location);
        alertDialog.setCancelable(false);
        alertDialog.setNegativeButton("Cancel", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dialogActive = false;
                Toast.makeText(main.getApplicationContext(), R.string.quit_application, Toast.LENGTH_LONG).show();
                main.finish();
            }
        });
        alertDialog.setPositiveButton("Ok", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // go to the settings screen

                dialog.dismiss();
                dialogActive = false;
                Toast.makeText(main.getApplicationContext(), R.string.quit_application, Toast.LENGTH_LONG).show();
                Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A "package:" URI with this app's package name makes the details-settings intent
                // open this app's own page.
                i.setData(Uri.fromParts("package", mContext.getPackageName(), null));
                main.startActivityForResult(i, 0);
                main.finish();
            }
        });                

                // Measures the window before show(), as in the other dialogs, so resizeDialog has
                // current sizes.
                this.getDialogSize();
        AlertDialog dialog = alertDialog.show();
        this.resizeDialog(dialog);
        dialogActive = true;
        this.setDialogDividerColor(dialog);


	}

    /* Open the device selection dialog. */
    protected void openDeviceDialog() {
        // On selection, both subclasses do the same thing: reset the process device type to 0,
        // start the bad-CRC counter, then connect. The name and address arguments are not read in
        // these overrides.
        if(atLeastLollipop)
        	deviceDialog = new DeviceDialogLollipop(mContext) {
                    @Override
                    public void onItemSelect(String name, String address) {
                        main.sdcosProcess.setDeviceType((byte) 0);
                        main.sdcosProcess.startBadCrcCounter();
                        main.connectBluetooth();
                    }
        		};
        else
        	deviceDialog = new DeviceDialogKitKat(mContext) {
        		@Override
        		public void onItemSelect(String name, String address) {
                    main.sdcosProcess.setDeviceType((byte) 0);
                    main.sdcosProcess.startBadCrcCounter();
                    main.connectBluetooth();
        		}
        	};
        this.getDialogSize();
        // Buttons exist only after show(), so the listeners below that use getButton must be
        // attached after this call.
        deviceDialog.alertDialog.show();
        this.resizeDialog(deviceDialog.alertDialog);
        // Scanning starts once the list is visible, and the positive button later toggles it.
        deviceDialog.scan(true);
        dialogActive = true;

        // Setting a View listener on the shown button replaces the default handler, which would
        // otherwise dismiss the dialog. Scan can therefore be toggled repeatedly while the list
        // stays open.
        deviceDialog.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deviceDialog.scan(!deviceDialog.isScanning());
			}});

        deviceDialog.alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The negative button connects first and then dismisses, and dismissing triggers
                // the listener below.
                main.connectBluetooth();
				deviceDialog.alertDialog.dismiss();
			}
		});

        deviceDialog.alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            	// Every way of closing, including the negative button, ends here: the device
            	// dialog is finished and the shared flag cleared. deviceDialog is kept non-null,
            	// so a later finish() call still reaches it.
            	if(deviceDialog != null)
            		deviceDialog.finish();
            	dialogActive = false;
            }});

        this.setDialogDividerColor(deviceDialog.alertDialog);
    }

    /* Open the sub-menu dialog. */
    protected void subMenuDialog() {
        // Builds the settings menu from R.layout.settings. Every control either opens another
        // dialog or applies a change, and each one then closes this menu.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle(R.string.settings_lab);
        alertDialog.setIcon(R.drawable.ic_dialog_settings);
        LayoutInflater inflater = (LayoutInflater) main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View settings = inflater.inflate(R.layout.settings, null);
        final CheckBox compassCheckbox = (CheckBox) settings.findViewById(R.id.cb_compass);
        final CheckBox batteryCheckbox = (CheckBox) settings.findViewById(R.id.cb_battery);
        final CheckBox spanCheckbox = (CheckBox) settings.findViewById(R.id.cb_span_enable);
        RadioGroup rg = (RadioGroup) settings.findViewById(R.id.rg_orientation);
        RadioButton tilt0Button = (RadioButton) settings.findViewById(R.id.rb_port);
        RadioButton tilt90Button = (RadioButton) settings.findViewById(R.id.rb_land);
        // The compass row and the battery row are collapsed by setting height 0 instead of being
        // removed. Device type 3 hides the compass row and any other type hides the battery row,
        // so exactly one of the two stays visible.
        if(main.sdcosProcess.getDeviceType() == 3) {
	        View viewCompass = settings.findViewById(R.id.cb_compass_layout);
	        ViewGroup.LayoutParams params = viewCompass.getLayoutParams();
	        params.height = 0;
	        viewCompass.setLayoutParams(params);
        }
        if(main.sdcosProcess.getDeviceType() != 3) {
	        View viewBattery = settings.findViewById(R.id.cb_battery_layout);
	        ViewGroup.LayoutParams params = viewBattery.getLayoutParams();
	        params.height = 0;
	        viewBattery.setLayoutParams(params);
        }
        // Initial states are set before any change listener is attached, so these setChecked calls
        // do not fire the handlers that would apply a change and close the menu.
        if(main.portraitOrientation)
        	tilt0Button.setChecked(true);
        else
        	tilt90Button.setChecked(true);
        // Current values are read through static Attributes getters, while changes are written
        // through the attributes instance taken in the constructor.
        spanCheckbox.setChecked(Attributes.isSpanEnable());
        compassCheckbox.setChecked(Attributes.isVisibleCompass());
        batteryCheckbox.setChecked(Attributes.isVisibleBattery());
        alertDialog.setView(settings);
        this.getDialogSize();
        // The dialog is shown before the child views are wired, so the final dialog reference can
        // be captured by the listeners that dismiss it.
        final AlertDialog dialog = alertDialog.show();
        this.resizeDialog(dialog);

        final TextView zero = (TextView) settings.findViewById(R.id.tv_zero);
        final TextView span_units = (TextView) settings.findViewById(R.id.tv_span_units);
        final TextView span_wheel1 = (TextView) settings.findViewById(R.id.tv_span_wheel1);
        final TextView span_wheel2 = (TextView) settings.findViewById(R.id.tv_span_wheel2);
        final TextView span_tow1 = (TextView) settings.findViewById(R.id.tv_span_tow1);
        final TextView span_tow2 = (TextView) settings.findViewById(R.id.tv_span_tow2);

        // Only the second view of each wheel/tow pair gets the current value. Both views in a pair
        // open the same dialog.
        span_wheel2.setText(String.valueOf(Attributes.getSpanWheel()));
        span_tow2.setText(String.valueOf(Attributes.getSpanTow()));

        // One listener serves all six text views by switching on the clicked view id. Every path,
        // including an unmatched id, ends in dismiss().
        View.OnClickListener o = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch(v.getId()) {
                case R.id.tv_zero:
                    zeroDialog();
                    break;
                case R.id.tv_span_units:
                    new SpanUnitsDialog(main);
                    // The units label is refreshed right after the units dialog is constructed,
                    // just before this menu closes.
                    span_units.setText("(" + main.getAttributes().getSpanUnitsName() + ")");
                    break;
                case R.id.tv_span_wheel1:
                case R.id.tv_span_wheel2:
                    new WheelSpanDialog(main);
                    break;
                case R.id.tv_span_tow1:
                case R.id.tv_span_tow2:
                    new TowSpanDialog(main);
                    break;
                }
                dialog.dismiss();
            }};
        zero.setOnClickListener(o);
        span_units.setOnClickListener(o);
        span_wheel1.setOnClickListener(o);
        span_wheel2.setOnClickListener(o);
        span_tow1.setOnClickListener(o);
        span_tow2.setOnClickListener(o);
        // The units label is wrapped in parentheses, for example a units name of "in" shows as
        // "(in)".
        span_units.setText("(" + main.getAttributes().getSpanUnitsName() + ")");
		
		compassCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Changing compass or battery visibility rebuilds the main layout through
				// changeLayout before the menu closes.
				attributes.setVisibleCompass(isChecked);
				main.changeLayout();
				dialog.dismiss();
			}});
		
		batteryCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				attributes.setVisibleBattery(isChecked);
				main.changeLayout();
				dialog.dismiss();
			}});

		spanCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The span toggle calls enableSpan rather than changeLayout, and then closes the
				// menu.
				attributes.setSpanEnable(isChecked);
				main.enableSpan();
				dialog.dismiss();
			}});
		
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Portrait only when rb_port is the checked id. Any other id, including rb_land,
				// stores landscape before setOrientation applies it.
				main.portraitOrientation = checkedId == R.id.rb_port;
                main.setOrientation();
                dialog.dismiss();
            }});

        // This listener is the only place the flag is cleared for the settings menu, whichever
        // control closed it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            	dialogActive = false;
            }});
        dialogActive = true;
        this.setDialogDividerColor(dialog);
    }

    /* Open the security sub-menu dialog. */
    protected void securitySubMenuDialog() {
        // The menu entries depend on the device type. Type 1 gets name and passkey, type 2 gets
        // name only, and any other type gets an empty list, leaving just the title.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle(R.string.security_lab);
        alertDialog.setIcon(R.drawable.ic_dialog_security);
        CharSequence[] items;
        if(main.sdcosProcess.getDeviceType() == 1)
        	items = new CharSequence[]{"Change Device Name", "Change Passkey"};
        else if(main.sdcosProcess.getDeviceType() == 2)
        	items = new CharSequence[]{"Change Device Name"};
        else
        	items = new CharSequence[]{};
        alertDialog.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which is the index into items, so 0 opens the name dialog and 1 opens the
                // passkey dialog. Index 1 exists only for device type 1.
                switch (which) {
                case 0: newDeviceNameDialog(); break;
                case 1: newPasskeyDialog(); break;
                }
                // The next dialog is opened before this one is dismissed, and that dialog sets the
                // shared flag as it shows.
                dialog.dismiss();
            }});
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            	dialogActive = false;
            }});
        this.getDialogSize();
        AlertDialog dialog = alertDialog.show();
        this.resizeDialog(dialog);
        dialogActive = true;
        this.setDialogDividerColor(dialog);
    }

    /* Open the zero dialog. */
    protected void zeroDialog() {
        // Asks for confirmation before zeroing. Ok appends a CRC to a fixed command string and
        // passes it with code 3 to tmfTxSdcos, while Cancel just closes.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle(R.string.caution_title);
        String zero_caution = Common.readRawTextFile(main, R.raw.zero_caution);
        alertDialog.setMessage(Html.fromHtml(zero_caution));
        alertDialog.setIcon(R.drawable.ic_dialog_caution);
        alertDialog.setNegativeButton("Cancel", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }});
        alertDialog.setPositiveButton("Ok", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The command is built on every click, so each Ok sends a new frame through
                // insertCRC.
                final String tx = SDCoS.insertCRC("<01,3,,,>\r");
                main.tmfTxSdcos(tx, 3);
                dialog.dismiss();
            }});        
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            	dialogActive = false;
            }});
        this.getDialogSize();
        AlertDialog dialog = alertDialog.show();
        this.resizeDialog(dialog);
        dialogActive = true;
        this.setDialogDividerColor(dialog);
    }

    /* Open the zero caution dialog. */
    protected void zeroCautionDialog() {
        // Has an Ok button only. Ok sends a different fixed command, with CRC added, using code 0.
        // The dialog stays cancelable, so back closes it without sending anything.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle(R.string.caution_title);
        final String zero_error = Common.readRawTextFile(main, R.raw.zero_error);
        alertDialog.setMessage(Html.fromHtml(zero_error));
        alertDialog.setIcon(R.drawable.ic_dialog_caution);
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final String tx = SDCoS.insertCRC("<01,0,,,,>\r");
                main.tmfTxSdcos(tx, 0);
                dialog.dismiss();
            }});        
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            	dialogActive = false;
            }});
        this.getDialogSize();
        AlertDialog dialog = alertDialog.show();
        this.resizeDialog(dialog);
        this.setDialogDividerColor(dialog);
        dialogActive = true;
    }

    protected void eulaDialog() {
        // The agreement key includes the version code, so each new version asks again. For
        // example, versionCode 12 gives the key "eula_12".
        PackageInfo pInfo = this.getPackageInfo();
        final String eulaKey = "eula_" + pInfo.versionCode;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if(!prefs.getBoolean(eulaKey, false) || debug) {
            String title = mContext.getString(R.string.app_name) + " v" + pInfo.versionName;
            // The four HTML resources are converted with Html.fromHtml and then toString, which
            // drops formatting. They are joined in order: privacy title, privacy, legal title,
            // legal.
            String message = Html.fromHtml(Common.readRawTextFile(main, R.raw.privacy_title)).toString() + Html.fromHtml(Common.readRawTextFile(main, R.raw.privacy)).toString();
            message += Html.fromHtml(Common.readRawTextFile(main, R.raw.legal_title)).toString() + Html.fromHtml(Common.readRawTextFile(main, R.raw.legal)).toString();

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(title);
            builder.setMessage(message);

            builder.setNegativeButton("Cancel", new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cancel closes the activity. The key stays unset, so the agreement is shown
                    // again on the next start.
                    dialog.dismiss();
                    ((Activity) mContext).finish();
                }
            });
            builder.setPositiveButton("Agree", new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Mark this version as agreed.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(eulaKey, true);
                    // commit writes synchronously, so the agreement is stored before the dialog
                    // closes.
                    editor.commit();
                    dialog.dismiss();
                }
            });
            // Closing by back also lands here without the key being written, so only Agree stops
            // the dialog from returning.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogActive = false;
                }
            });
            this.getDialogSize();
            AlertDialog dialog = builder.show();
            // Sized here instead of with resizeDialog. Width follows xDialogScale as elsewhere,
            // but height is always 90% of the visible frame; for example, a 2000 px frame gives
            // 1800 px.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            if (main.xDialogScale > 0)
                layoutParams.width = (int) (displayWidth * main.xDialogScale);
            layoutParams.height = (int) (displayHeight * 0.90f);
            dialog.getWindow().setAttributes(layoutParams);
            dialogActive = true;
            this.setDialogDividerColor(dialog);
        }
    }

    /* Process the logon passkey. */
    protected void logonPasskeyDialog() {
        // Skipped entirely while any dialog is marked active, so repeated logon requests do not
        // stack.
        if (!Dialogs.isDialogActive()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
            alertDialog.setTitle(R.string.logon_passkey_title);
            String passkey = Common.readRawTextFile(main, R.raw.update_passkey);
            alertDialog.setMessage(Html.fromHtml(passkey));
            alertDialog.setIcon(R.drawable.ic_dialog_security);
            final EditText editPasskey = new EditText(mContext);
            editPasskey.setGravity(android.view.Gravity.CENTER);
            // Prefilled with backupPasskey and fully selected, so typing replaces it.
            editPasskey.setText(MainActivity.backupPasskey);
            editPasskey.selectAll();
            // Filters run in list order. Non-alphanumeric characters are dropped first, then input
            // is capped at PASSKEY_LENGTH characters.
            ArrayList<InputFilter> inputFilters = new ArrayList<InputFilter>();
            inputFilters.add(0, new AlphaNumericFilter());
            inputFilters.add(1, new InputFilter.LengthFilter(PASSKEY_LENGTH));
            editPasskey.setFilters(inputFilters.toArray(new InputFilter[inputFilters.size()]));
            alertDialog.setView(editPasskey);
            alertDialog.setNegativeButton("Cancel", new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // An empty listener is still needed so the builder creates the Ok button. The real
            // handler is attached after show() and replaces it, so the dialog does not close on
            // its own.
            alertDialog.setPositiveButton("Ok", new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogActive = false;
                }
            });
            this.getDialogSize();
            final AlertDialog dialog = alertDialog.show();
            this.resizeDialog(dialog);
            editPasskey.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Requests that the soft keyboard always show while the field has focus.
                    if (hasFocus) {
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String pass = editPasskey.getText().toString();
                    // The length filter caps input at 6, so this check rejects only shorter
                    // entries. For example, "ab12" shows a toast and keeps the dialog open, while
                    // "ab12cd" is stored in passKey and raises passkeyLogonFlag for MainActivity
                    // to act on.
                    if (pass.length() == PASSKEY_LENGTH) {
                        MainActivity.passKey = pass;
                        main.passkeyLogonFlag = true;
                        dialog.dismiss();
                    } else {
                        Toast.makeText(mContext, R.string.passkey_error, Toast.LENGTH_SHORT).show();
                    }
                }});        
            Dialogs.setDialogActive(true);
            this.setDialogDividerColor(dialog);
        }
    }

    /* Process the new passkey. */
    protected void newPasskeyDialog() {
        // Same entry field, filters and length check as logonPasskeyDialog, without the
        // active-dialog guard. A valid value goes to reqPasskey and raises
        // executePasskeyProgramFlag.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle(R.string.change_passkey_title);
        String passkey = Common.readRawTextFile(main, R.raw.change_passkey);
        alertDialog.setMessage(Html.fromHtml(passkey));
        alertDialog.setIcon(R.drawable.ic_dialog_security);
        final EditText editPasskey = new EditText(mContext);
        editPasskey.setGravity(android.view.Gravity.CENTER);
        editPasskey.setText(MainActivity.backupPasskey);
        editPasskey.selectAll();
        ArrayList<InputFilter> inputFilters = new ArrayList<InputFilter>();
        inputFilters.add(0, new AlphaNumericFilter());
        inputFilters.add(1, new InputFilter.LengthFilter(PASSKEY_LENGTH));
        editPasskey.setFilters(inputFilters.toArray(new InputFilter[inputFilters.size()]));
        alertDialog.setView(editPasskey);
        alertDialog.setNegativeButton("Cancel", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Empty placeholder so the button exists. Validation happens in the listener attached
        // after show().
        alertDialog.setPositiveButton("Ok", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogActive = false;
            }
        });
        this.getDialogSize();
        final AlertDialog dialog = alertDialog.show();
        this.resizeDialog(dialog);
        editPasskey.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pass = editPasskey.getText().toString();
                // Exactly PASSKEY_LENGTH characters are required, and a shorter entry keeps the
                // dialog open with a toast.
                if (pass.length() == PASSKEY_LENGTH) {
                    MainActivity.reqPasskey = pass;
                    main.executePasskeyProgramFlag = true;
                    dialog.dismiss();
                } else {
                    Toast.makeText(mContext, R.string.passkey_error, Toast.LENGTH_SHORT).show();
                }
            }});        
        Dialogs.setDialogActive(true);
        this.setDialogDividerColor(dialog);
    }

    /*************
     * UTILITIES *
     *************/
    private void getDialogSize() {
        // The visible display frame excludes areas such as the status bar, so dialog sizes are
        // fractions of the usable area only.
        Rect scope = new Rect();
        main.getWindow().getDecorView().getWindowVisibleDisplayFrame(scope);
        displayWidth = scope.width();
        displayHeight = scope.height();
    }
    /**
     * Starts from the window's current attributes and overrides a dimension only when its scale is
     * positive. For example, width 1080 with xDialogScale 0.9 gives 972, while a scale of 0 leaves
     * that dimension unchanged.
     */
    private void resizeDialog(AlertDialog _dialog) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(_dialog.getWindow().getAttributes());
        if(main.xDialogScale > 0) layoutParams.width = (int) (displayWidth * main.xDialogScale);
        if(main.yDialogScale > 0) layoutParams.height = (int) (displayHeight * main.yDialogScale);
        _dialog.getWindow().setAttributes(layoutParams);
    }
    /**
     * Returns this app's package info. If the lookup throws NameNotFoundException, the stack trace
     * is printed and null is returned.
     */
    private PackageInfo getPackageInfo() {
        PackageInfo pInfo = null;
        try {
            pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        return pInfo;
    }

    /**
     * Prefilled with the current device name. Input goes through NameAlphaNumericFilter and is
     * capped at DEVICE_NAME_MAX_LENGTH (11) characters.
     */
    private void newDeviceNameDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle(R.string.device_name_title);
        String devicename = Common.readRawTextFile(main, R.raw.device_name);
        alertDialog.setMessage(Html.fromHtml(devicename));
        alertDialog.setIcon(R.drawable.ic_dialog_security);
        final EditText editDeviceName = new EditText(mContext);
        editDeviceName.setGravity(android.view.Gravity.CENTER);
        editDeviceName.setText(getDeviceName());
        editDeviceName.selectAll();
        ArrayList<InputFilter> inputFilters = new ArrayList<InputFilter>();
        inputFilters.add(0, new NameAlphaNumericFilter());
        inputFilters.add(1, new InputFilter.LengthFilter(DEVICE_NAME_MAX_LENGTH));
        editDeviceName.setFilters(inputFilters.toArray(new InputFilter[inputFilters.size()]));
        alertDialog.setView(editDeviceName);
        alertDialog.setNegativeButton("Cancel", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setPositiveButton("Ok", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Dialogs.setDialogActive(false);
            }
        });
        this.getDialogSize();
        final AlertDialog dialog = alertDialog.show();
        this.resizeDialog(dialog);
        editDeviceName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No length check is made here, so any filtered text, including an empty one, is
                // stored. executeDeviceNameProgramFlag is raised for MainActivity to act on.
                main.deviceName = editDeviceName.getText().toString();
                main.executeDeviceNameProgramFlag = true;
                dialog.dismiss();
            }});
        Dialogs.setDialogActive(true);
        this.setDialogDividerColor(dialog);
    }

    /**
     * The passkey must be exactly this long, and device names may be up to DEVICE_NAME_MAX_LENGTH
     * characters.
     */
    private final static int PASSKEY_LENGTH = 6;
    private final static int DEVICE_NAME_MAX_LENGTH = 11;

    /* Keeps letters and digits; turns '_' and ' ' into '_'. */
    private static class NameAlphaNumericFilter implements InputFilter {
        /**
         * Per the InputFilter contract, returning null keeps the typed text and returning a string
         * replaces it. Letters and digits pass, space and underscore both become '_', and
         * everything else is dropped; for example, "my dev!" becomes "my_dev".
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder res = new StringBuilder();
            for (int i=start; i<end; i++) {
                char c = source.charAt(i);
                if(Character.isLetterOrDigit(c)) {
                    res.append(c);
                }
                if((c == '_') || (c == ' ')) {
                	res.append('_');
                }
            }
            // The text is compared, not the length, because a space turns into '_' without
            // changing length. Null is returned only when nothing changed, which keeps the source
            // spans.
            if(res.toString().equals(source.subSequence(start, end).toString())) return null;
            return res.toString();
        }
    }

    /* Keeps letters and digits only. */
    private static class AlphaNumericFilter implements InputFilter {
        /**
         * Keeps only characters for which Character.isLetterOrDigit is true.
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder res = new StringBuilder();
            for (int i=start; i<end; i++) {
                char c = source.charAt(i);
                if(Character.isLetterOrDigit(c)) {
                    res.append(c);
                }
            }
            // Characters are only removed here, so an equal length means nothing was dropped and
            // null keeps the input. For example, "ab-12" has length 5 but gives "ab12" with length
            // 4, so "ab12" is returned.
            if(res.length() == end-start) return null;
            return res.toString();
        }
    }
}
