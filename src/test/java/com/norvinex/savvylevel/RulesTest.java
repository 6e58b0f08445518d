/*
 * Checks, without any connection, the rules the app rests on. These are SDCoS sentence CRCs and
 * field parsing, the moving averages of Statistic, how Attributes accepts and keeps spans and the
 * hitch, and how UpDownArrow draws on either side of the hitch.
 */
package com.norvinex.savvylevel;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.norvinex.savvylevel.controls.UpDownArrow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rules the page and the protocol rest on: sentences, filters, settings, the hitch arrow **/
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void sentences() {
		assertEquals("<01,3,,,3D>\r", SDCoS.insertCRC("<01,3,,,>\r"));
		// Changing any field, here an empty one to 1, makes the same CRC fail.
		assertTrue(SDCoS.checkCRC("<01,3,,,3D>\r"));
		assertFalse(SDCoS.checkCRC("<01,3,,1,3D>\r"));
		String reading = "<01,0,90.00,2.50,-1.00,XX>\r";
		assertEquals(0, SDCoS.getCommand(reading).intValue());
		// Fields count from 0 at "<01", so field 2 is 90.00, field 3 is 2.50 and field 4 is -1.00;
		// the XX in the CRC place does not stop parsing.
		assertEquals(2.5f, SDCoS.getFloatField(reading, (byte) 3), 0);
		assertEquals(-1f, SDCoS.getFloatField(reading, (byte) 4), 0);
		// An empty field reads as 0.
		assertEquals(0f, SDCoS.getFloatField("<01,0,,2.50,-1.00,XX>\r", (byte) 2), 0);
	}

	@Test
	public void averages() {
		Statistic s = new Statistic(4);
		s.getAverage(100);
		s.getAverage(0);
		s.getAverage(0);
		// With a window of four, (100 + 0 + 0 + 0) / 4 = 25, and the next 0 pushes the 100 out,
		// giving 0.
		assertEquals(25f, s.getAverage(0), 0.001f);
		assertEquals(0f, s.getAverage(0), 0.001f);
		Statistic a = new Statistic(4);
		a.getAverageAngle(359);
		float mean = a.getAverageAngle(1);
		// 359° and 1° must average near 0° or 360°, not 180°; the min accepts either form.
		assertEquals(0f, Math.min(mean, 360 - mean), 0.01f);
	}

	@Test
	public void settingsKeepWholeSpansAndOutliveTheInstance() {
		Context context = RuntimeEnvironment.getApplication();
		new Attributes(context);
		Attributes.setSpanTow("2500");
		// 25.5 is not whole, so 2500 stays; "abc" likewise leaves the wheel span at 1800.
		Attributes.setSpanTow("25.5");
		Attributes.setSpanWheel("abc");
		Attributes.setHitched(true);
		Attributes.setHitchedValue(1.5f);
		// A second instance reloads the values, so they outlive the first.
		new Attributes(context);
		assertEquals(2500, Attributes.getSpanTow());
		assertEquals(1800, Attributes.getSpanWheel());
		assertTrue(Attributes.isHitched());
		assertEquals(1.5f, Attributes.getHitchedValue(), 0);
	}

	/** Above the hitch: the styleColor arrow with its tip at the bottom; below: red, tip at the top **/
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void hitchArrow() {
		UpDownArrow arrow = new UpDownArrow(RuntimeEnvironment.getApplication(), null);
		int size = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
		arrow.measure(size, size);
		arrow.layout(0, 0, 100, 100);
		arrow.setStyleColor(Color.BLUE);
		arrow.setDirection(0.5f);
		Bitmap above = draw(arrow);
		// getPixel compares the full ARGB value, so these pixels must be opaque and exactly that
		// colour; 0 means fully transparent.
		assertEquals(Color.BLUE, above.getPixel(50, 50));
		assertEquals(Color.BLUE, above.getPixel(50, 85));
		assertEquals(0, above.getPixel(50, 15));
		arrow.setDirection(-0.5f);
		Bitmap below = draw(arrow);
		assertEquals(Color.RED, below.getPixel(50, 50));
		assertEquals(Color.RED, below.getPixel(50, 15));
		assertEquals(0, below.getPixel(50, 85));
	}

	private static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
