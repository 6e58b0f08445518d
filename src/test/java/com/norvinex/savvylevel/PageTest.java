/*
 * Exercises the gauge pages through MainActivity, the real dialogs and a StandInSensor at pitch
 * 2.5° and roll -1°. It covers toggling the view, setting and clearing the hitch, settings, spans,
 * night colours and zoom. NATIVE graphics mode makes drawing real, which inked needs in order to
 * read pixels. start connects and draws a frame. menu, settings and unlock drive the page, and
 * each click is followed by a short idle so dialogs and fades run before the next check.
 */
package com.norvinex.savvylevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norvinex.savvylevel.controls.HitchSeeThroughText;
import com.norvinex.savvylevel.standin.Host;
import com.norvinex.savvylevel.standin.StandInSensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Jobs 6, 7, 8, 9 and 13 through MainActivity, the stand-in sensor and the real dialogs **/
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageTest {

	private StandInSensor sensor;
	private MainActivity main;

	@Before
	public void setUp() {
		Host.prepare(RuntimeEnvironment.getApplication());
	}

	private void start(int type) {
		sensor = new StandInSensor(type, "Level", "00:11:22:33:44:55", -60, "123456");
		sensor.pitch = 2.5f;
		sensor.roll = -1f;
		main = Host.startAndPick(sensor);
		frame();
	}

	/** Draws a frame (which starts the fades and attaches the span texts) and lets a second pass **/
	private void frame() {
		Host.draw(main);
		Host.idle(1000);
	}

	private View view(int id) {
		// Looks up views inside the current fragment, so after a page change the search covers the
		// new fragment.
		return main.getFrag().getView().findViewById(id);
	}

	private void menu(int id) {
		shadowOf(main).clickMenuItem(id);
		Host.idle(300);
	}

	/** Opens the settings dialog and clicks one of its views **/
	private void settings(int id) {
		menu(R.id.menu_settings);
		Host.dialog().findViewById(id).performClick();
		Host.idle(300);
	}

	private void unlock() {
		// Sends an ACTION_DOWN at (0,0) straight to the lock button's onTouchEvent; the tests
		// below need this before Set or Clear take effect.
		view(R.id.lock_button).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	@Test
	public void nextViewTogglesOnlyWhileDataArrives() {
		start(2);
		assertTrue(Host.shown(view(R.id.default_view)));
		assertFalse(Host.shown(view(R.id.hitch_view)));
		menu(R.id.menu_next_view);
		frame();
		assertEquals(1, Attributes.getPage());
		assertTrue(Host.shown(view(R.id.hitch_view)));
		assertFalse(Host.shown(view(R.id.default_view)));
		menu(R.id.menu_next_view);
		frame();
		assertEquals(0, Attributes.getPage());
		assertTrue(Host.shown(view(R.id.default_view)));
		// The link is lost: after the watchdog the no-data view shows and the menu does nothing
		for (BluetoothGatt gatt : shadowOf(sensor.device()).getBluetoothGatts())
			gatt.close();
		// 11 s without data lets the watchdog show the no-data view before the menu is tried.
		Host.idle(11000);
		frame();
		assertTrue(Host.shown(view(R.id.no_data_view)));
		menu(R.id.menu_next_view);
		frame();
		// While no data arrives, the page index stays 0 and the hitch view stays hidden.
		assertEquals(0, Attributes.getPage());
		assertFalse(Host.shown(view(R.id.hitch_view)));
	}

	/** Whether the view draws anything well inside its edges **/
	private static boolean inked(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// A quarter of the height is skipped on every side. For a 200×80 view only x 20 to 179 and
		// y 20 to 59 are scanned, so a border near the edge does not count as ink.
		int inset = view.getHeight() / 4;
		for (int x = inset; x < view.getWidth() - inset; x++)
			for (int y = inset; y < view.getHeight() - inset; y++)
				if (Color.alpha(bitmap.getPixel(x, y)) > 0)
					return true;
		return false;
	}

	@Test
	public void hitchSetClearAndKept() {
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Collects every MediaPlayer created, so the sound played by Set is found as the first.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		start(2);
		menu(R.id.menu_next_view);
		frame();
		// The unpressed button shows its label inside the outline
		assertTrue(inked(view(R.id.button1)));
		// Locked: Set does nothing
		view(R.id.button1).performClick();
		// While locked, the click sets no hitch and shows no toast.
		assertFalse(Attributes.isHitched());
		assertEquals(0, ShadowToast.shownToastCount());
		unlock();
		view(R.id.button1).performClick();
		assertTrue(players.get(0).isPlaying());
		assertEquals("Hitch set", ShadowToast.getTextOfLatestToast());
		assertTrue(Attributes.isHitched());
		// The hitched value is the pitch at the moment of Set.
		assertEquals(2.5f, Attributes.getHitchedValue(), 0.01f);
		assertEquals(View.VISIBLE, view(R.id.hitch_arrow).getVisibility());
		Host.idle(500);
		// The idle lets the hitch setting row update to the span at that pitch, the same 130 mm
		// shown in spansReachTheGauges.
		assertEquals("HITCH 130 mm", Host.texts(view(R.id.hitch_setting)));
		// A new page shows the hitch; Clear there removes it
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.idle(1000);
		// The new activity still shows the arrow, so the hitch outlived the old one; it must be
		// unlocked again before Clear.
		assertEquals(View.VISIBLE, view(R.id.hitch_arrow).getVisibility());
		unlock();
		view(R.id.button2).performClick();
		assertEquals("Hitch cleared", ShadowToast.getTextOfLatestToast());
		assertFalse(Attributes.isHitched());
		assertEquals(View.INVISIBLE, view(R.id.hitch_arrow).getVisibility());
	}

	@Test
	public void settingsCompassSpanAndOrientation() {
		start(2);
		settings(R.id.cb_span_enable);
		// Clicking the span box hides the span rows on both pitch and roll.
		assertEquals(View.INVISIBLE, Host.find(view(R.id.pitch), HitchSeeThroughText.class).getVisibility());
		assertEquals(View.INVISIBLE, Host.find(view(R.id.roll), HitchSeeThroughText.class).getVisibility());
		settings(R.id.rb_land);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
		settings(R.id.cb_compass);
		assertTrue(main.getFrag() instanceof FragPage3);
		// Landscape and the compass page both survive a new start.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
		assertTrue(main.getFrag() instanceof FragPage3);
	}

	@Test
	public void noCompassDeviceShowsBatteryRow() {
		start(3);
		assertTrue(main.getFrag() instanceof FragPage2);
		menu(R.id.menu_settings);
		// With a type-3 sensor the compass row is collapsed to zero height and the battery row is
		// shown instead.
		assertEquals(0, Host.dialog().findViewById(R.id.cb_compass_layout).getLayoutParams().height);
		assertNotEquals(0, Host.dialog().findViewById(R.id.cb_battery_layout).getLayoutParams().height);
		Host.dialog().findViewById(R.id.cb_battery).performClick();
		assertTrue(main.getFrag() instanceof FragPage3);
	}

	@Test
	public void spansReachTheGauges() {
		start(2);
		assertEquals("2.5° 130 mm", Host.texts(view(R.id.pitch)));
		assertEquals("-1.0° -30 mm", Host.texts(view(R.id.roll)));
		settings(R.id.tv_span_units);
		// Picks the second choice in the units radio group; the spans below then show in inches.
		Host.find(Host.dialog().getWindow().getDecorView(), RadioGroup.class).getChildAt(1).performClick();
		Host.press(DialogInterface.BUTTON_POSITIVE);
		settings(R.id.tv_span_wheel1);
		Host.type("100");
		settings(R.id.tv_span_tow1);
		Host.type("120");
		settings(R.id.tv_span_tow1);
		// A fractional span is refused, so the tow span stays 120, as the next check shows.
		Host.type("12.5");
		Host.idle(1000);
		assertEquals(120, Attributes.getSpanTow());
		assertEquals("2.5° 5.0 in", Host.texts(view(R.id.pitch)));
		assertEquals("-1.0° -1.8 in", Host.texts(view(R.id.roll)));
		menu(R.id.menu_next_view);
		frame();
		assertEquals("VAN 5.0 in", Host.texts(view(R.id.pitch_setting)));
	}

	@Test
	public void nightColoursAndZoom() {
		start(2);
		TextView angle = Host.find(view(R.id.pitch), TextView.class);
		int day = main.getResources().getColor(R.color.night_green);
		assertEquals(day, angle.getCurrentTextColor());
		menu(R.id.menu_night);
		assertEquals(main.getResources().getColor(R.color.pitch_black), angle.getCurrentTextColor());
		// Night mode also dims the window to 100 of 255.
		assertEquals(100 / 255f, main.getWindow().getAttributes().screenBrightness, 0.001f);
		menu(R.id.menu_night);
		assertEquals(day, angle.getCurrentTextColor());
		View image = ((ViewGroup) view(R.id.pitch)).getChildAt(0);
		// Child 0 of the pitch gauge is its turning image, standing at the 2.5° pitch.
		assertEquals(2.5f, image.getRotation(), 0.01f);
		menu(R.id.menu_zoom);
		Host.idle(1000);
		assertEquals(View.VISIBLE, view(R.id.x10).getVisibility());
		// Zoom turns it ten times as far, 2.5 × 10 = 25°; the idle before this lets the turn
		// animation finish.
		assertEquals(25f, image.getRotation(), 0.01f);
	}
}
