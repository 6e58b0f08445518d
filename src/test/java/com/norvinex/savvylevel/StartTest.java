/*
 * Follows what MainActivity asks for on start. The agreement comes first, and it returns when the
 * app's version code changes; then come Bluetooth being off and permissions being refused.
 * positive tells the top dialog by its Ok label. message checks the dialog text against a raw file
 * before returning that label.
 */
package com.norvinex.savvylevel;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.Html;
import android.view.View;

import com.norvinex.savvylevel.standin.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 1 and 2: the page and the agreement; Bluetooth and permissions at start **/
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Host.prepare(app);
	}

	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Tells the dialog on top by its Ok: Agree (agreement), Stop (device scan), Ok **/
	private static String positive() {
		return Host.dialog().getButton(BUTTON_POSITIVE).getText().toString();
	}

	private String message(int raw) {
		assertEquals(Html.fromHtml(Common.readRawTextFile(app, raw)).toString(), shadowOf(Host.dialog()).getMessage().toString());
		return positive();
	}

	@Test
	public void pageAndAgreementPerVersion() {
		MainActivity main = start();
		// The first page is FragPage1, with pitch, roll and compass all visible.
		assertEquals(FragPage1.class, main.getFrag().getClass());
		for (int id : new int[] {R.id.pitch, R.id.roll, R.id.compass})
			assertEquals(View.VISIBLE, main.getFrag().getView().findViewById(id).getVisibility());
		assertEquals("Agree", positive());
		Host.press(BUTTON_NEGATIVE);
		// Declining the agreement finishes the activity, and the next start asks again.
		assertTrue(main.isFinishing());
		start();
		assertEquals("Agree", positive());
		Host.press(BUTTON_POSITIVE);
		// agreed: the next start goes straight on to the device dialog
		start();
		Host.idle(500);
		assertEquals("Stop", positive());
		// Raising the installed version code makes the next start ask for agreement again.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode++;
		start();
		assertEquals("Agree", positive());
	}

	@Test
	public void bluetoothOffIsTurnedOn() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Bluetooth is off before start; after the agreement's Ok, the permission_ble message
		// explains this.
		shadowOf(adapter).setEnabled(false);
		start();
		Host.press(BUTTON_POSITIVE);
		assertEquals("Ok", message(R.raw.permission_ble));
		Host.press(BUTTON_POSITIVE);
		// Ok turns the adapter on, and the device scan dialog follows.
		assertTrue(adapter.isEnabled());
		assertEquals("Stop", positive());
	}

	@Test
	public void refusedPermissionLeadsToAppSettings() {
		shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		MainActivity main = start();
		Host.press(BUTTON_POSITIVE);
		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		// Both permissions are answered as denied, in the order they were asked.
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		message(R.raw.permission_app_perm);
		Host.press(BUTTON_POSITIVE);
		// Ok opens this app's details settings and ends the activity.
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		assertTrue(main.isFinishing());
	}
}
