/*
 * Checks the Bluetooth link of MainActivity under Robolectric. It covers which devices the device
 * dialog lists and whether the pick is remembered, how readings reach the page and a bad CRC is
 * dropped, and when the no-data view appears. setUp prepares Host before each test. When has
 * fails, it shows the full page description so the missing line can be seen.
 */
package com.norvinex.savvylevel;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.text.Html;
import android.view.View;
import android.widget.ListView;

import com.norvinex.savvylevel.standin.Host;
import com.norvinex.savvylevel.standin.StandInSensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 3, 4 and 5: find and connect, live readings, the no-data watchdog **/
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

	@Before
	public void setUp() {
		Host.prepare(RuntimeEnvironment.getApplication());
	}

	private static String raw(MainActivity main, int id) {
		return Html.fromHtml(Common.readRawTextFile(main, id)).toString();
	}

	/** Draws a frame, which starts the page's fades, and lets them run **/
	private static void frame(MainActivity main) {
		Host.draw(main);
		Host.idle(600);
	}

	private static void has(MainActivity main, String... lines) {
		String page = Host.describe(main);
		for (String line : lines)
			assertTrue(page, page.contains(line));
	}

	@Test
	public void deviceDialogListsThreeStrongestAndPickIsRemembered() {
		StandInSensor[] sensors = new StandInSensor[4];
		for (int i = 0; i < 4; i++) {
			// RSSI runs -70, -60, -50 and -40 from L0 to L3, so L3 is the strongest and L0 the
			// weakest.
			sensors[i] = new StandInSensor(2, "L" + i, "00:11:22:33:44:5" + i, -70 + 10 * i, "123456");
			sensors[i].switchOn();
		}
		sensors[3].pitch = 3;
		Robolectric.buildActivity(MainActivity.class).setup();
		// Gets past the first dialog on start so that the device dialog follows.
		Host.press(BUTTON_POSITIVE);
		// the strongest advertisement is of another service (0x180F)
		ScanResult other = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"),
				ScanRecord.parseFromBytes(new byte[] {3, 0x03, 0x0F, 0x18}), -30, 0);
		ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
		// This result goes to every registered scan callback; at -30 it is stronger than all four
		// sensors.
		for (ScanCallback scan : scanner.getScanCallbacks())
			scan.onScanResult(0, other);
		Host.idle(1000);
		ListView list = (ListView) Host.dialog().findViewById(R.id.list_devices);
		String rows = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows += Host.texts(list.getAdapter().getView(i, null, list)).split(" ")[0] + " ";
		// Three rows, strongest first: L3 (-40), L2 (-50), L1 (-60). L0 at -70 falls out, and the
		// -30 device of the other service is never listed.
		assertEquals("L3 L2 L1 ", rows);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Host.press(BUTTON_POSITIVE);
		// Stop leaves no scan callback registered and relabels the button Start.
		assertEquals("Start", Host.dialog().getButton(BUTTON_POSITIVE).getText().toString());
		assertTrue(scanner.getScanCallbacks().isEmpty());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Host.press(BUTTON_POSITIVE);
		// Start registers exactly one scan callback again.
		assertEquals(1, scanner.getScanCallbacks().size());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Host.idle(1000);
		// Row 0 is L3, the strongest.
		list.performItemClick(null, 0, 0);
		Host.idle(2000);
		assertFalse(Dialogs.isDialogActive());
		// Picking opened one GATT connection to L3.
		assertEquals(1, shadowOf(sensors[3].device()).getBluetoothGatts().size());
		// the next start connects to it without asking
		ShadowAlertDialog.reset();
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.idle(2000);
		assertNull(Host.dialog());
		// A second GATT to the same device shows the new start connected on its own, with no
		// dialog and its 3° pitch shown.
		assertEquals(2, shadowOf(sensors[3].device()).getBluetoothGatts().size());
		has(next, "pitch: 3.0°");
	}

	@Test
	public void readingsReachTheGaugesAndBadOnesAreDropped() {
		StandInSensor sensor = new StandInSensor(2, "Level", "00:11:22:33:44:55", -60, "123456");
		sensor.pitch = 2.5f;
		sensor.roll = -1;
		sensor.heading = 90;
		MainActivity main = Host.startAndPick(sensor);
		Host.idle(3000);
		// a reading is over 20 bytes, so each comes in two notifications
		has(main, "pitch: 2.5°", "roll: -1.0°", "compass: 90°");
		assertEquals(raw(main, R.raw.blank2), Host.texts(main.getFrag().getView().findViewById(R.id.blank_text)));
		// The CRC is computed first, and then the first "20", in the pitch field, becomes "21", so
		// the sentence fails its check.
		main.sdcosProcess.receive(SDCoS.insertCRC("<01,0,90.00,20.00,20.00,>\r").replaceFirst("20", "21").getBytes());
		assertEquals(1, main.sdcosProcess.getBadCrcCounter());
		has(main, "pitch: 2.5°", "LED: led_red");
	}

	@Test
	public void noDataViewAfterTenQuietSeconds() {
		// after its logon a type-1 sensor sends nothing until it gets its passkey
		MainActivity main = Host.startAndPick(new StandInSensor(1, "Level", "00:11:22:33:44:55", -60, "123456"));
		Host.idle(8000);
		frame(main);
		has(main, "no-data view: hidden");
		// The view was still hidden after 8 s; 3 s more takes the silence past ten seconds.
		Host.idle(3000);
		frame(main);
		has(main, "no-data view: shown");
		View page = main.getFrag().getView();
		assertFalse(Host.shown(page.findViewById(R.id.default_view)));
		assertEquals(raw(main, R.raw.blank1), Host.texts(page.findViewById(R.id.blank_text)));
		Host.type("123456");
		Host.idle(1000);
		frame(main);
		has(main, "no-data view: hidden");
		assertTrue(Host.shown(page.findViewById(R.id.default_view)));
	}
}
