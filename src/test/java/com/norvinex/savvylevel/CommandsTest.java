/*
 * Drives MainActivity against a StandInSensor under Robolectric to check the zero, security and
 * passkey commands from both ends. Each test calls start, which connects to a sensor at pitch 2°
 * and roll -2°, then works menus and dialogs through Host. It checks the sentences the sensor
 * received with heard, and the readings on the page with shows.
 */
package com.norvinex.savvylevel;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.Html;
import android.widget.EditText;

import com.norvinex.savvylevel.standin.Host;
import com.norvinex.savvylevel.standin.StandInSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10, 11 and 12: zero, security, passkey logon **/
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

	private StandInSensor sensor;
	private MainActivity main;

	/** Connects to a sensor tilted 2° each way **/
	private void start(int type) {
		// There is no @Before here, so start is what prepares Host for each test.
		Host.prepare(RuntimeEnvironment.getApplication());
		sensor = new StandInSensor(type, "Level", "00:11:22:33:44:55", -60, "123456");
		sensor.pitch = 2;
		sensor.roll = -2;
		main = Host.startAndPick(sensor);
	}

	private void heard(String sentence) {
		// The expected sentence gets its CRC from SDCoS.insertCRC, just as it is sent; on failure
		// the message lists every sentence the sensor heard.
		assertTrue(sensor.heard.toString(), sensor.heard.contains(SDCoS.insertCRC(sentence)));
	}

	private void shows(String pitch) {
		Host.idle(2000);
		String page = Host.describe(main);
		assertTrue(page, page.contains("pitch: " + pitch));
	}

	private String message() {
		return shadowOf(Host.dialog()).getMessage().toString();
	}

	private String raw(int id) {
		// Html.fromHtml turns the raw HTML file into the plain text a dialog message holds, so the
		// two compare as strings.
		return Html.fromHtml(Common.readRawTextFile(main, id)).toString();
	}

	@Test
	public void zeroLevelsOrCautions() {
		start(2);
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		Host.dialog().findViewById(R.id.tv_zero).performClick();
		Host.idle(300);
		Host.press(BUTTON_POSITIVE);
		heard("<01,3,,,>\r");
		// After zeroing, the 2° pitch reads 0.0°, and the next check shows the roll was zeroed
		// too.
		shows("0.0°");
		assertTrue(Host.describe(main).contains("roll: 0.0°"));
		// 20° off: refused, readings stop until the caution's Ok
		sensor.pitch = 20;
		// This is still counted from the 2° zero: 20 − 2 = 18.0°.
		shows("18.0°");
		main.getDialogs().zeroDialog();
		Host.press(BUTTON_POSITIVE);
		assertEquals(raw(R.raw.zero_error), message());
		sensor.pitch = 21;
		// The pitch moved to 21°, but the page still shows 18.0° because readings are held while
		// the caution is open.
		shows("18.0°");
		Host.press(BUTTON_POSITIVE);
		heard("<01,0,,,,>\r");
		// Readings resume from the kept zero: 21 − 2 = 19.0°.
		shows("19.0°");
	}

	@Test
	public void passkeyLogon() {
		start(1);
		AlertDialog logon = Host.dialog();
		assertEquals(raw(R.raw.update_passkey), message());
		// Five characters is one short of the sensor's six: it is refused with a toast and the
		// dialog stays open.
		Host.type("12345");
		assertEquals(main.getString(R.string.passkey_error), ShadowToast.getTextOfLatestToast());
		assertTrue(logon.isShowing());
		Host.type("654321");
		// A six-figure passkey other than the sensor's is still sent on, and a new dialog then
		// replaces the first.
		heard("<01,1,654321,>\r");
		assertNotSame(logon, Host.dialog());
		assertTrue(Host.dialog().isShowing());
		Host.type("123456");
		shows("2.0°");
		assertEquals("123456", MainActivity.backupPasskey);
		// the next start offers the passkey kept
		MainActivity.backupPasskey = "";
		// The static field was cleared, so the passkey filled into this start's dialog must come
		// from a copy kept elsewhere.
		Robolectric.buildActivity(MainActivity.class).setup();
		Host.idle(1000);
		assertEquals("123456", Host.find(Host.dialog().getWindow().getDecorView(), EditText.class).getText().toString());
	}

	@Test
	public void securityRenamesAndChangesPasskey() {
		start(1);
		Host.type("123456");
		shadowOf(main).clickMenuItem(R.id.menu_security);
		shadowOf(Host.dialog()).clickOnItem(0);
		Host.type("Van 1");
		// The space in the typed name arrives as an underscore.
		assertEquals("Van_1", sensor.name);
		shadowOf(main).clickMenuItem(R.id.menu_security);
		shadowOf(Host.dialog()).clickOnItem(0);
		Host.type("Van_2");
		assertEquals("Van_2", sensor.name);
		shadowOf(main).clickMenuItem(R.id.menu_security);
		shadowOf(Host.dialog()).clickOnItem(1);
		Host.type("abc123");
		assertEquals("abc123", sensor.passkey);
		assertEquals("abc123", MainActivity.backupPasskey);
		// both are kept for the next start
		DeviceDialog.setDeviceName(null);
		MainActivity.backupPasskey = "";
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("Van_2", DeviceDialog.getDeviceName());
		assertEquals("abc123", MainActivity.backupPasskey);
	}
}
