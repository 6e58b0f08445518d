/*
 * Shows pitch, roll, compass and battery readings from the device and lets the user store a hitch
 * height. Each message passes through readMessage, which resets a watchdog counter and, for
 * command 0, hands the message to doNormalOperation, which parses fields, smooths them with
 * Statistic filters and updates the gauges. A watchdog runnable ticks every second, counts down
 * and cross-fades between the data layouts and the no-data layout. The set and clear buttons
 * change the hitch only while the lock toggle is unlocked, and they write the result to the static
 * Attributes store. The handlers, counters and haveData flag are static, so all instances of this
 * class and its subclasses share them.
 */
package com.norvinex.savvylevel;

import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.norvinex.savvylevel.controls.CompassGauge;
import com.norvinex.savvylevel.controls.HitchSeeThroughText;
import com.norvinex.savvylevel.controls.MultiSeeThroughText;
import com.norvinex.savvylevel.controls.ScaleTextView;
import com.norvinex.savvylevel.controls.SeeThroughButton;
import com.norvinex.savvylevel.controls.SeeThroughToggleButton;
import com.norvinex.savvylevel.controls.TiltGauge;
import com.norvinex.savvylevel.controls.UpDownArrow;

public class FragPage1 extends Fragment {

	/** Constants **/
	private static final int WATCHDOG_RESET = 10;
	private static final byte COMPASS = 0x02;
	private static final byte BATTERY = 0x02;
	/**
	 * Field positions passed to SDCoS.getFloatField in doNormalOperation.
	 */
	private static final byte PITCH = 0x03;
	private static final byte ROLL = 0x04;
	/**
	 * Passed as the constructor argument of each Statistic filter below.
	 */
	private static final int DAMP = 4;
	/**
	 * Page ids stored through Attributes.setPage; nextView toggles between exactly these two.
	 */
	private static final int DEFAULT_VIEW = 0;
	private static final int HITCH_VIEW = 1;

	/** Members **/
	static long accTimeStart;
	/**
	 * Counts messages since accTimeStart so doNormalOperation can derive the average message
	 * interval.
	 */
	static int accIntervalCtr = 0;
	/**
	 * The handlers are static, but the runnables posted to them are instance fields, so onDestroy
	 * removes only this instance's callbacks.
	 */
	private static Handler watchdogHandler = new Handler();
	private static Handler ledOffHandler = new Handler();
	private static Handler postResumeHandler = new Handler();
	/**
	 * Seconds of grace before the no-data panel shows: each message resets it to WATCHDOG_RESET
	 * and each watchdog tick lowers it by one.
	 */
	private static int watchdogCtr = WATCHDOG_RESET;
	/**
	 * True while a data layout, not the no-data layout, is shown; nextView does nothing while it
	 * is false.
	 */
	private static boolean haveData = false;
	
	private Attributes attributes;
	private MainActivity main;
	
	/** Controls **/ 
	private TiltGauge pitchGauge;
	private TiltGauge rollGauge;
	private CompassGauge compassGauge;
	private UpDownArrow hitchArrow;
	private SeeThroughButton setHitchButton;
	private SeeThroughButton clearHitchButton;
	private SeeThroughToggleButton lockButton;
	private HitchSeeThroughText pitchHeightIndicator;
	private HitchSeeThroughText hitchSetIndicator;
	private MultiSeeThroughText batteryIndicator;
	private ImageView led;
	private ImageView x10;
	/** Padlock **/
	private ScaleTextView hitchLockedText; 
	/** "Hitch Set" label **/
	private ScaleTextView hitchTitle;
	/** Filters **/
	private Statistic fCompass = new Statistic(DAMP);
	/**
	 * The compass filter is read with getAverageAngle while pitch and roll use getAverage.
	 */
	private Statistic fPitch = new Statistic(DAMP);
	private Statistic fRoll = new Statistic(DAMP);
	/** No data group **/
	private FrameLayout defaultLayout;
	private FrameLayout hitchLayout;
	private FrameLayout noDataLayout;
	private TextView noDataTitle;
	private TextView noDataText;

	
	/**
	 * Fragment Lifecycle
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.frag_page1, container, false);
		createViews(view);
		return view;
	}
	
	/**
	 * Create views 
	 * 
	 * @param parent parent view
	 */
	public void createViews(View parent) {
		
		// Getters
		main = (MainActivity) getActivity();
		// The cast above needs the host activity to be a MainActivity, and main is then used for
		// resources, fonts and settings throughout.
		attributes = main.getAttributes();
		
		// Containers
		defaultLayout = (FrameLayout) parent.findViewById(R.id.default_view);
		hitchLayout  = (FrameLayout) parent.findViewById(R.id.hitch_view);
		noDataLayout =(FrameLayout) parent.findViewById(R.id.no_data_view);
		
		// Controls
		pitchGauge = initTiltGauge(parent, R.id.pitch);
		// initTiltGauge also applies the app typeface to each gauge.
		rollGauge = initTiltGauge(parent, R.id.roll);	
		batteryIndicator = (MultiSeeThroughText) parent.findViewById(R.id.battery);
		Typeface font = main.getAppTypeface();
		batteryIndicator.setWidthAspectRatioToHeight((float)2.5, (float)1.8, 1);
		batteryIndicator.setIndicatorTypeface(font);
		compassGauge = (CompassGauge) parent.findViewById(R.id.compass);
		x10 = (ImageView) parent.findViewById(R.id.x10);
		led = (ImageView) parent.findViewById(R.id.led);
		hitchTitle = (ScaleTextView) parent.findViewById(R.id.hitch_title);
		hitchLockedText = (ScaleTextView) parent.findViewById(R.id.hitch_locked_text);
		hitchArrow = (UpDownArrow) parent.findViewById(R.id.hitch_arrow);
		hitchSetIndicator = (HitchSeeThroughText) parent.findViewById(R.id.hitch_setting);
		pitchHeightIndicator = (HitchSeeThroughText) parent.findViewById(R.id.pitch_setting);
		setHitchButton = (SeeThroughButton) parent.findViewById(R.id.button1);
		setHitchButton.setOnClickListener(setClickListener);
		clearHitchButton = (SeeThroughButton) parent.findViewById(R.id.button2);
		clearHitchButton.setOnClickListener(clearClickListener);
		lockButton = (SeeThroughToggleButton) parent.findViewById(R.id.lock_button);
		lockButton.setOnClickListener(lockClickListener);
		hitchSetIndicator.setWidthAspectRatioToHeight(3, (float)2.5, 2);
		hitchSetIndicator.setTitleText("HITCH");
		pitchHeightIndicator.setWidthAspectRatioToHeight(3, (float)2.5, 2);
		pitchHeightIndicator.setTitleText("VAN");
		// Spans and units come from the static Attributes getters, so the gauges start with the
		// stored settings.
		setWheelSpan(Attributes.getSpanWheel());
		setTowSpan(Attributes.getSpanTow());
		setSpanUnits(Attributes.getSpanUnits());
		// Restores the hitch arrow, hitch indicator and pitch gauge hitch marker from the saved
		// hitch state.
		initHitching();
		hitchLockedText.setText("Locked");
		
		// No data group
		noDataTitle = (TextView) parent.findViewById(R.id.blank_title);
		noDataText = (TextView) parent.findViewById(R.id.blank_text);
		// Device type 1 fills the no-data panel with the HTML from raw blank1, and any other type
		// uses blank2.
		if (Attributes.getDeviceType() == 1) {
			noDataText.setText(Html.fromHtml(Common.readRawTextFile(main, R.raw.blank1)));
		}
		else {
			noDataText.setText(Html.fromHtml(Common.readRawTextFile(main, R.raw.blank2)));
		}
	
		// Set watchdog handler
		watchdogCtr = WATCHDOG_RESET;
		// The runnable reposts itself every 1000 ms until onDestroy removes it.
		watchdogHandler.postDelayed(watchdogRunnable, 1000);
		
		// Initialize views animation
		initViewAnimation();

	}
	
	@Override
	public synchronized void onResume() {
		super.onResume();
		// Brightness, graphic, zoom and span visibility are reapplied from MainActivity and
		// Attributes on every resume.
		setBrightness(main.gaugeGraphic, main.brightness);	
		setZoom(main.zoom);
		enableSpan();
		// The lock button is invalidated 500 ms after resume so it redraws its current state.
		postResumeHandler.postDelayed(postResumeRunnable, 500);
	}
	
	@Override
	public void onDestroy() {
		// Pending runnables are removed first so none touches the recycled bitmaps or the nulled
		// led after destroy.
		watchdogHandler.removeCallbacks(watchdogRunnable);
		ledOffHandler.removeCallbacks(ledOffRunnable);
		postResumeHandler.removeCallbacks(postResumeRunnable);
		
		// Recycle bitmaps
		pitchGauge.recycleBitmaps();
		rollGauge.recycleBitmaps();
		compassGauge.recycleBitmaps();
		hitchArrow.recycleBitmaps();
		lockButton.recycleBitmap();
		
		led = null;
		super.onDestroy();
	}
	
	/**
	 * Parse SDC message
	 * 
	 * @param msg SDC sentence
	 */
	protected void readMessage(String msg) {
		
		// Any message, whatever its command, keeps the no-data panel hidden.
		watchdogCtr = WATCHDOG_RESET;
		
		// Only command 0 is handled; other commands only reset the watchdog.
		int cmd = SDCoS.getCommand(msg).intValue();
		switch(cmd) {
			case 0: // normal operation
				doNormalOperation(msg);
				break;
		}
	}
	
	/**
	 * Change views based on user brightness selection
	 * 
	 */
	protected void setBrightness(String base, int brightness) {

		// Drawable names are built from the base name; for a base g the roll gauge uses g_rd,
		// pitch uses g_sd and compass uses g_td. getIdentifier returns 0 when no drawable has that
		// name.
		int rollHr = main.getResources().getIdentifier(base+"_rd", "drawable", main.getPackageName()); 
		int pitchHr = main.getResources().getIdentifier(base+"_sd", "drawable", main.getPackageName());
		int compassHr = main.getResources().getIdentifier(base+"_td", "drawable", main.getPackageName());
		int x10Hr = main.getResources().getIdentifier("x10_d", "drawable", main.getPackageName());

		int styleColor; 
		// Brightness below 170 selects pitch_black, and 170 or more selects night_green.
		if (brightness < 170)
			styleColor = main.getResources().getColor(R.color.pitch_black);
		else
			styleColor =  main.getResources().getColor(R.color.night_green);
		
		rollGauge.setImage(rollHr);
		pitchGauge.setImage(pitchHr);
		compassGauge.setImage(compassHr);
		x10.setImageResource(x10Hr);
		
		// A multiply of 0xFFFFFFFF leaves the image's own colours unchanged, and styleColor is
		// added on top as a tint.
		LightingColorFilter filter = new LightingColorFilter(0xFFFFFFFF, styleColor);
		x10.setColorFilter(filter);
		rollGauge.setStyleColor(styleColor);
		pitchGauge.setStyleColor(styleColor);
		compassGauge.setStyleColor(styleColor);
		batteryIndicator.setStyleColor(styleColor);
		hitchTitle.setTextColor(styleColor);
		hitchLockedText.setTextColor(styleColor);
		hitchArrow.setStyleColor(styleColor);
		hitchSetIndicator.setStyleColor(styleColor);
		pitchHeightIndicator.setStyleColor(styleColor);
		// The buttons take the style colour as their background rather than as a tint.
		setHitchButton.setBackgroundColor(styleColor);
		clearHitchButton.setBackgroundColor(styleColor);
		lockButton.setStyleColor(styleColor);
		
		// The no-data texts get the same colour so all three layouts match.
		noDataTitle.setTextColor(styleColor);
		noDataText.setTextColor(styleColor);
	}
	
	/**
	 * Enable/disable x10 array
	 * 
	 * @param zoom enable
	 */
	protected void setZoom(boolean zoom) {
		// Zoom changes only the two tilt gauges; the compass is unaffected. INVISIBLE keeps the
		// x10 image's layout space.
		if (zoom) { 
			rollGauge.setZoom((char)1);
			pitchGauge.setZoom((char)1);
			x10.setVisibility(View.VISIBLE);
		}
		else {
			rollGauge.setZoom((char)0);
			pitchGauge.setZoom((char)0);
			x10.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Change LED color
	 * 
	 * @param ledColor LED color
	 */
	protected void setLed(byte ledColor) {
		try {
			// led_blank is the default, so any colour code outside 0 to 5 shows a blank LED.
			int id = main.getResources().getIdentifier("led_blank", "drawable", main.getPackageName());
			switch(ledColor) {
				case 0:
					id =  main.getResources().getIdentifier("led_grey", "drawable", main.getPackageName());
					break;
				case 2:
					id =  main.getResources().getIdentifier("led_red", "drawable", main.getPackageName());
					break;
				case 1:
					id =  main.getResources().getIdentifier("led_magenta", "drawable", main.getPackageName());
					break;
				case 3:
					id =  main.getResources().getIdentifier("led_amber", "drawable", main.getPackageName());
					break;	
				case 4:
					id =  main.getResources().getIdentifier("led_blue", "drawable", main.getPackageName());
					break;
				case 5:
					id =  main.getResources().getIdentifier("led_green", "drawable", main.getPackageName());
					break;
			}		
			led.setImageResource(id);
			// Each call makes a 200 ms flash: ledOffRunnable blanks the LED again. A
			// NullPointerException, such as from led being null after onDestroy, makes the call do
			// nothing.
			ledOffHandler.postDelayed(ledOffRunnable, 200);
		} catch (NullPointerException e) {}
	}
	
	/**
	 * Enable wheel/tow span indicator
	 *
	 */
	public void enableSpan() {
		// One stored flag shows or hides the span text on both tilt gauges.
		boolean state = Attributes.isSpanEnable();
		pitchGauge.setSecondaryTextVisibility(state);
		rollGauge.setSecondaryTextVisibility(state);
	}
	
	/**
	 * Wheel span setter
	 * 
	 * @param value wheel span value
	 */
	public void setWheelSpan(int value) {
		// Wheel span affects only the roll gauge, while tow span also feeds both hitch indicators.
		rollGauge.setSecondaryTextSpan(value);
	}
	
	/**
	 * Tow span setter
	 * 
	 * @param value tow span value
	 */
	public void setTowSpan(int value) {
		pitchGauge.setSecondaryTextSpan(value);
		pitchHeightIndicator.setSpan(value);
		hitchSetIndicator.setSpan(value);
	}
	
	/**
	 * Span units setter
	 * 
	 * @param c span units
	 */
	public void setSpanUnits(char c) {
		pitchGauge.setSecondaryTextUnits(c);
		pitchHeightIndicator.setSpanUnits(c);
		hitchSetIndicator.setSpanUnits(c);
		rollGauge.setSecondaryTextUnits(c);
	}
	
	/**
	 * Switch view
	 */
	public void nextView() {
		// Switching is ignored while the no-data panel is shown, so it can never hide that panel.
		// The page lives in Attributes, so the choice survives new views.
		if (haveData) {
			if (Attributes.getPage() == DEFAULT_VIEW) {
				animateChangedView(defaultLayout, hitchLayout);
				// The hitch buttons are usable only while the hitch page is shown.
				hitchControlsEnable(true);
				Attributes.setPage(HITCH_VIEW);
			}
			else if (Attributes.getPage() == HITCH_VIEW) {
				animateChangedView(hitchLayout, defaultLayout);
				hitchControlsEnable(false);
				Attributes.setPage(DEFAULT_VIEW);
			}
		}
	}
	
	/**
	 * Initialize tilt gauge
	 */
	private TiltGauge initTiltGauge(View parent, int id) {
		// Looks up the gauge and gives it the app typeface.
		TiltGauge tiltGauge = (TiltGauge) parent.findViewById(id);
		Typeface font = main.getAppTypeface();
		tiltGauge.setIndicatorTypeface(font);
		return tiltGauge;
	}
	
	/**
	 * Initialize view animation
	 */
	private void initViewAnimation() {
		// Duration 0 with fill-after hides the no-data layout at once, before any tick.
		animateViewAlpha(noDataLayout, 0, 0, 0);
		// A stored HITCH_VIEW page is restored. Any other value falls back to the default page and
		// is written back, so later checks see one of the two known ids.
		if (Attributes.getPage() == HITCH_VIEW) {
			animateViewAlpha(defaultLayout, 0, 0, 0);
			animateViewAlpha(hitchLayout, 0, 1, 800);
		}
		else {
			animateViewAlpha(hitchLayout, 0, 0, 0);
			animateViewAlpha(defaultLayout, 0, 1, 800);
			Attributes.setPage(DEFAULT_VIEW);
		}
	}
	
	/**
	 * Initialize hitching
	 */
	private void initHitching() {
		// The arrow and hitch marker show only when a hitch is stored, and the saved value is
		// applied only then.
		if (Attributes.isHitched()) {
			hitchArrow.setVisibility(View.VISIBLE);
		}
		else {
			hitchArrow.setVisibility(View.INVISIBLE);
		}
		hitchSetIndicator.setEnabled(Attributes.isHitched());
		pitchGauge.setHitchEnabled(Attributes.isHitched());
		if (Attributes.isHitched()) {
			hitchSetIndicator.setValue(Attributes.getHitchedValue());
			pitchGauge.setHitchAngle(Attributes.getHitchedValue());
		}	
	}
	
	/**
	 * Animate view 
	 */
	private void animateViewAlpha(View view, float startAlpha, float endAlpha, long duration) {
		// Fill-after keeps the end alpha; without it the view would snap back to full opacity. The
		// animation only changes drawing, so faded views still get touches, and callers disable
		// the hitch buttons separately.
		AlphaAnimation alpha = new AlphaAnimation(startAlpha, endAlpha);
		alpha.setDuration(duration); 
		alpha.setFillAfter(true); 
		view.startAnimation(alpha);
	}
	
	/**
	 * Animate changed views 
	 * 
	 * @param viewOut view to fade out
	 * @param viewIn view to fade in
	 */
	private void animateChangedView(View viewOut, View viewIn) {
		// Both 500 ms fades start together, giving a cross-fade between the two layouts.
		AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setDuration(500); 
		fadeOut.setFillAfter(true); 
		AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(500); 
		fadeIn.setFillAfter(true);
		viewOut.startAnimation(fadeOut);
		viewIn.startAnimation(fadeIn);
	}
	
	/**
	 * Set no data view 
	 */
	private void noDataView() {
		// Zero means roughly 11 s without a message. The haveData flag makes each direction of the
		// switch happen only once per change.
		if (watchdogCtr == 0)  {
			if (haveData) {
				if (Attributes.getPage() == DEFAULT_VIEW) { 
					animateChangedView(defaultLayout, noDataLayout);
				}
				else if (Attributes.getPage() == HITCH_VIEW) {
					animateChangedView(hitchLayout, noDataLayout);
				}
				haveData = false;
				hitchControlsEnable(false);
			}
		}
		else {
			if (!haveData) {
				if (Attributes.getPage() == DEFAULT_VIEW) { 
					animateChangedView(noDataLayout, defaultLayout);
					// Returning to the default page keeps the hitch buttons disabled, and
					// returning to the hitch page enables them.
					hitchControlsEnable(false);
				}
				else if (Attributes.getPage() == HITCH_VIEW) {
					animateChangedView(noDataLayout, hitchLayout);
					hitchControlsEnable(true);
				}
				haveData = true;
			}	
		}
	}
	
	/**
	 * Enable/disable hitch controls 
	 * 
	 * @param state enable state
	 */
	private void hitchControlsEnable(boolean state) {
		// All three hitch buttons are always toggled together.
		lockButton.setEnabled(state);
		setHitchButton.setEnabled(state);
		clearHitchButton.setEnabled(state);	
	}
	
	/**
	 * Handles normal operation messages
	 * 
	 * @param msg unparsed message
	 */
	private void doNormalOperation(String msg) {
		
		/** Parse and filter **/
		float battery = SDCoS.getFloatField(msg, BATTERY);
		// Compass values are smoothed as angles, pitch and roll as plain averages, and battery is
		// shown unfiltered.
		float compass = SDCoS.getFloatField(msg, COMPASS);
		float compassAverage = fCompass.getAverageAngle(compass);
		float pitch = SDCoS.getFloatField(msg, PITCH);
		float pitchAverage = fPitch.getAverage(pitch);
		float roll = SDCoS.getFloatField(msg, ROLL);
		float rollAverage = fRoll.getAverage(roll);

		/** Set animation speed **/
		long interval;
		// The counter is incremented before the division, so it is never zero there. Example: 10
		// messages over 1200 ms give an interval of 120 ms. The first message sees accTimeStart at
		// 0, so its interval is capped at 500 ms.
		accIntervalCtr++;
		long timeNow = System.currentTimeMillis();
		long deltaTime = timeNow-accTimeStart;
		if (deltaTime > 1000) {
			interval = deltaTime/accIntervalCtr;
			if (interval > 500) interval = 500;
			if (pitchGauge != null) pitchGauge.setAnimationSpeed((int)interval);
			if (pitchHeightIndicator != null) pitchHeightIndicator.setAnimationSpeed((int)interval);
			if (rollGauge != null) rollGauge.setAnimationSpeed((int)interval);
			if (compassGauge != null) compassGauge.setAnimationSpeed((int)interval);
			accTimeStart = timeNow;
			accIntervalCtr = 0;
		}		
		
		/** Set gauges **/
		if (pitchGauge != null) pitchGauge.setValue(pitchAverage);
		if (pitchHeightIndicator != null) pitchHeightIndicator.setValue(pitchAverage);
		if (rollGauge != null) rollGauge.setValue(rollAverage);
		if (compassGauge != null) compassGauge.setRotate(compassAverage);
		// One decimal place, so 12.345 shows as 12.3. String.format uses the default locale, so
		// the decimal separator may be a comma.
		if (batteryIndicator != null) batteryIndicator.setValueText(String.format("%.1f", battery));
		// The arrow direction is smoothed pitch minus the stored hitch, so pitch 3.5 with hitch
		// 2.0 gives 1.5.
		if (hitchArrow != null) hitchArrow.setDirection(pitchAverage -Attributes.getHitchedValue());
		
	}

	View.OnClickListener setClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Set works only while the lock toggle is unlocked. It stores the current pitch height
			// as the hitch in Attributes and in the pitch gauge marker.
			if (lockButton.isState()) {
				// Beep
				MediaPlayer mp = MediaPlayer.create(main, R.raw.tick);
				// The player releases itself when the tick sound finishes.
				mp.setOnCompletionListener(MediaPlayer::release);
				mp.start();

				// Set hitch
				hitchSetIndicator.setEnabled(true);
				hitchSetIndicator.setValue(pitchHeightIndicator.getValue());
				Attributes.setHitched(true);
				Attributes.setHitchedValue(pitchHeightIndicator.getValue());
				hitchArrow.setVisibility(View.VISIBLE);	
				pitchGauge.setHitchEnabled(true);
				pitchGauge.setHitchAngle(pitchHeightIndicator.getValue());

				// Toast
				Toast toast = Toast.makeText(main, R.string.hitch_set, Toast.LENGTH_LONG);
				toast.show();

				// Set view
				lockButton.setState(false);
				// The button relocks after every set, so each further change needs another unlock.
				hitchLockedText.setText("Locked");
			}
		}
	};

	View.OnClickListener clearClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clear has the same unlock guard. It zeroes the stored hitch and hides the arrow and
			// marker.
			if (lockButton.isState()) {
				// Beep
				MediaPlayer mp = MediaPlayer.create(main, R.raw.tick);
				mp.setOnCompletionListener(MediaPlayer::release);
				mp.start();

				// Clear hitch
				hitchSetIndicator.setEnabled(false);
				Attributes.setHitched(false);
				Attributes.setHitchedValue(0);
				hitchArrow.setVisibility(View.INVISIBLE);
				pitchGauge.setHitchEnabled(false);

				// Toast
				Toast toast = Toast.makeText(main, R.string.hitch_clear, Toast.LENGTH_LONG);
				toast.show();

				// Set view
				lockButton.setState(false);
				hitchLockedText.setText("Locked");

			}
		}
	};

	View.OnClickListener lockClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The label follows the toggle's state as read when the click arrives.
			if (lockButton.isState())
				hitchLockedText.setText("Unlocked");
			else
				hitchLockedText.setText("Locked");
		}
	};

	/** "No data" watchdog **/
	Runnable watchdogRunnable = new Runnable() {
		// noDataView runs before the decrement. In debug mode the counter never falls, so the
		// no-data panel never appears.
		public void run() {
			noDataView();
			if (!main.debug && watchdogCtr > 0) 
				watchdogCtr--;
			watchdogHandler.postDelayed(this, 1000);
		}
	};

	/**
	 * LED off after timeout runnable
	 */
	Runnable ledOffRunnable = new Runnable() {
		@Override
		public void run() {
			// Blanks the LED that setLed lit 200 ms earlier.
			int idOff =  main.getResources().getIdentifier("led_blank", "drawable", main.getPackageName());
			led.setImageResource(idOff);
		}
	};

	/**
	 * Post resume runnable
	 * Refreshes hitch lock button view
	 */
	Runnable postResumeRunnable = new Runnable() {
		@Override
		public void run() {
			// Refresh button view
			lockButton.invalidate();
		}
	};

};
