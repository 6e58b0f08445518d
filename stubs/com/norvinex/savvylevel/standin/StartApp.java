package com.norvinex.savvylevel.standin;

import com.norvinex.savvylevel.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command: runs MainActivity under Robolectric with the stand-in sensor
 * (-Dsensor.type, .name, .pitch, .roll, .heading, .battery, .passkey; -Dpasskey is what the user
 * types for a type-1 sensor), does the host's and the user's part, then prints what the page
 * shows and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.prepare(RuntimeEnvironment.getApplication());
		StandInSensor sensor = new StandInSensor(Integer.getInteger("sensor.type", 2), System.getProperty("sensor.name", "Level"),
				"00:11:22:33:44:55", -60, System.getProperty("sensor.passkey", "123456"));
		sensor.pitch = Float.parseFloat(System.getProperty("sensor.pitch", "0"));
		sensor.roll = Float.parseFloat(System.getProperty("sensor.roll", "0"));
		sensor.heading = Float.parseFloat(System.getProperty("sensor.heading", "0"));
		sensor.battery = Float.parseFloat(System.getProperty("sensor.battery", "12.6"));
		MainActivity main = Host.startAndPick(sensor);
		if (sensor.type == 1)
			Host.type(System.getProperty("passkey", sensor.passkey));
		Host.idle(3000);
		File png = new File("target/screen.png");
		Host.screenshot(main, png);
		// Fades start on the first frame drawn
		Host.idle(1000);
		Host.screenshot(main, png);
		System.out.println(Host.describe(main) + "\nscreen: " + png.getAbsolutePath());
	}
}
