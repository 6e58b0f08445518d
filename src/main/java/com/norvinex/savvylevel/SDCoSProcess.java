package com.norvinex.savvylevel;

/**
 * Joins the bytes received from the sensor into SDCoS sentences ('<' through '\r'), checks their
 * CRC and acts on them on the UI thread: readings go to the shown page, the logon sets the device
 * type (and asks for the passkey), a refused zero brings the caution. The page's LED blinks green
 * for a good sentence and red for a bad one, which is counted and dropped.
 */
public class SDCoSProcess {

	private static final byte LED_RED = 2;
	private static final byte LED_GREEN = 5;

	private final MainActivity main;
	private final StringBuilder sentence = new StringBuilder();
	private byte deviceType = 0;
	private int badCrcCounter = 0;
	/** A passkey logon is under way; the first readings after it mean the passkey was right **/
	private boolean loggingOn = false;

	public SDCoSProcess(MainActivity main) {
		this.main = main;
	}

	public byte getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(byte deviceType) {
		this.deviceType = deviceType;
	}

	/** Counts bad sentences afresh, for a new connection **/
	public void startBadCrcCounter() {
		badCrcCounter = 0;
	}

	public int getBadCrcCounter() {
		return badCrcCounter;
	}

	/**
	 * Bytes of one notification; a sentence may be split across several.
	 *
	 * @param bytes received bytes
	 */
	public synchronized void receive(byte[] bytes) {
		for (byte b : bytes) {
			char c = (char) (b & 0xFF);
			if (c == '<')
				sentence.setLength(0);
			sentence.append(c);
			if (c == '\r') {
				if (sentence.charAt(0) == '<')
					post(sentence.toString());
				sentence.setLength(0);
			}
		}
	}

	private void post(final String msg) {
		final boolean good = SDCoS.checkCRC(msg);
		if (!good)
			badCrcCounter++;
		main.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FragPage1 page = main.getFrag();
				if (page != null)
					page.setLed(good ? LED_GREEN : LED_RED);
				if (good)
					process(msg);
			}
		});
	}

	private void process(String msg) {
		switch (SDCoS.getCommand(msg).intValue()) {
			case 0: // readings
				if (loggingOn) {
					loggingOn = false;
					main.keepPasskey(MainActivity.passKey);
				}
				if (main.getFrag() != null)
					main.getFrag().readMessage(msg);
				break;
			case 1: // logon: the device type; type 1 waits for its passkey
				byte type = (byte) SDCoS.getFloatField(msg, (byte) 2);
				boolean changed = type != Attributes.getDeviceType();
				deviceType = type;
				Attributes.setDeviceType(type);
				if (changed)
					main.changeLayout();
				if (type == 1) {
					loggingOn = true;
					main.getDialogs().logonPasskeyDialog();
				}
				break;
			case 3: // zero: 1 refused
				if (SDCoS.getFloatField(msg, (byte) 2) == 1)
					main.getDialogs().zeroCautionDialog();
				break;
		}
	}
}
