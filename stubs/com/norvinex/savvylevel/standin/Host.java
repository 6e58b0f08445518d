package com.norvinex.savvylevel.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvinex.savvylevel.MainActivity;
import com.norvinex.savvylevel.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Robolectric as the app's host: the phone's part (permissions granted, Bluetooth on, the tick
 * sound registered), the user's part (agreeing, picking the sensor, typing into a dialog) and a
 * reading of what the page shows.
 */
public class Host {

	public static void prepare(Application app) {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.tick),
				new ShadowMediaPlayer.MediaInfo(30, 0));
	}

	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	public static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a button (DialogInterface.BUTTON_*) of the dialog on top **/
	public static void press(int which) {
		dialog().getButton(which).performClick();
		idle(300);
	}

	/** Types into the dialog on top and presses its Ok **/
	public static void type(String text) {
		find(dialog().getWindow().getDecorView(), EditText.class).setText(text);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Starts the app, agrees, and picks the sensor in the device dialog that opens **/
	public static MainActivity startAndPick(StandInSensor sensor) {
		sensor.switchOn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		press(DialogInterface.BUTTON_POSITIVE);
		idle(1000);
		ListView list = (ListView) dialog().findViewById(R.id.list_devices);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idle(1000);
		return main;
	}

	/** Draws a frame of the screen, which also starts the page's fades **/
	public static Bitmap draw(MainActivity main) {
		View screen = main.getWindow().getDecorView();
		// A real frame sets the drawing time that the page's fades read; a direct draw must too
		ReflectionHelpers.setField(ReflectionHelpers.getField(screen, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Saves a frame as a PNG (needs GraphicsMode NATIVE) **/
	public static void screenshot(MainActivity main, File png) throws IOException {
		Bitmap bitmap = draw(main);
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** What the page shows, a line each **/
	public static String describe(MainActivity main) {
		View page = main.getFrag().getView();
		StringBuilder s = new StringBuilder("page: " + main.getFrag().getClass().getSimpleName());
		s.append("\npitch: ").append(texts(page.findViewById(R.id.pitch)));
		s.append("\nroll: ").append(texts(page.findViewById(R.id.roll)));
		ViewGroup compass = (ViewGroup) page.findViewById(R.id.compass);
		if (compass.getVisibility() == View.VISIBLE)
			s.append("\ncompass: ").append(Math.round((360 - compass.getChildAt(0).getRotation()) % 360)).append('°');
		if (page.findViewById(R.id.battery).getVisibility() == View.VISIBLE)
			s.append("\nbattery: ").append(texts(page.findViewById(R.id.battery)));
		int led = shadowOf(((ImageView) page.findViewById(R.id.led)).getDrawable()).getCreatedFromResId();
		s.append("\nLED: ").append(led == 0 ? "none" : main.getResources().getResourceEntryName(led));
		s.append("\nno-data view: ").append(shown(page.findViewById(R.id.no_data_view)) ? "shown" : "hidden");
		s.append("\nhitch view: ").append(shown(page.findViewById(R.id.hitch_view)) ? "shown" : "hidden");
		return s.toString();
	}

	/** The texts of a view and its children **/
	public static String texts(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		StringBuilder s = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				s.append(' ').append(texts(((ViewGroup) view).getChildAt(i)));
		return s.toString().trim();
	}

	/** Whether the page's fade animations leave the view showing **/
	public static boolean shown(View view) {
		Animation fade = view.getAnimation();
		if (fade == null)
			return true;
		Transformation t = new Transformation();
		fade.getTransformation(AnimationUtils.currentAnimationTimeMillis(), t);
		return t.getAlpha() > 0.5f;
	}

	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}
}
