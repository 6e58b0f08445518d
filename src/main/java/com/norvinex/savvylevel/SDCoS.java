package com.norvinex.savvylevel;

import java.util.Locale;

/**
 * SDCoS sentences: '<', fields joined by ',', '>', '\r'. Field 0 is the unit's address ("01"),
 * field 1 the command, the last field the CRC: two upper-case hex digits of CRC-8 (polynomial
 * 0x07, start 0) over every character from '<' through the comma before it.
 * Commands: 0 readings (sensor: F2 compass degrees or battery volts, pitch, roll; app, empty:
 * resume readings), 1 logon (sensor: device type; app: passkey), 2 device name,
 * 3 zero (answer 0 done, 1 refused), 4 new passkey.
 * Example: "<01,3,,,XX>\r".
 */
public class SDCoS {

	/** Command number, field 1 **/
	public static Integer getCommand(String sentence) {
		return Integer.valueOf(getField(sentence, 1).trim());
	}

	/** Field as a float; an empty or missing field gives 0 **/
	public static float getFloatField(String sentence, byte field) {
		String f = getField(sentence, field).trim();
		return f.length() == 0 ? 0 : Float.parseFloat(f);
	}

	/** Fills the last field with the CRC: "<01,3,,,>\r" becomes "<01,3,,,XX>\r" **/
	public static String insertCRC(String sentence) {
		int close = sentence.lastIndexOf('>');
		int comma = sentence.lastIndexOf(',', close);
		return sentence.substring(0, comma + 1) + crc(sentence, comma) + sentence.substring(close);
	}

	/** True when the last field is the sentence's CRC **/
	public static boolean checkCRC(String sentence) {
		int open = sentence.indexOf('<');
		int close = sentence.lastIndexOf('>');
		int comma = sentence.lastIndexOf(',', close);
		if (open < 0 || close < 0 || comma < open)
			return false;
		return sentence.substring(comma + 1, close).equals(crc(sentence, comma));
	}

	/** Field N: field 0 starts after '<', the last ends at '>' **/
	private static String getField(String sentence, int n) {
		int start = sentence.indexOf('<') + 1;
		int end = sentence.indexOf('>', start);
		if (end < 0) end = sentence.length();
		String[] fields = sentence.substring(start, end).split(",", -1);
		return n < fields.length ? fields[n] : "";
	}

	/** CRC-8 over '<' through index last, as two upper-case hex digits **/
	private static String crc(String sentence, int last) {
		int crc = 0;
		for (int i = sentence.indexOf('<'); i <= last; i++) {
			crc ^= sentence.charAt(i) & 0xFF;
			for (int b = 0; b < 8; b++)
				crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
		}
		return String.format(Locale.US, "%02X", crc);
	}
}
