package com.norvinex.savvylevel;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Shared helpers.
 */
public class Common {

	/**
	 * Text of a raw resource, read as UTF-8 with its line breaks kept. A read error gives what was
	 * read so far.
	 */
	public static String readRawTextFile(Context context, int resId) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = context.getResources().openRawResource(resId);
		try {
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
		} catch (IOException e) {
		} finally {
			try {
				in.close();
			} catch (IOException e) {}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
