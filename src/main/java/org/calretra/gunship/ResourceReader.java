/*
 * Reads a raw Android resource into one string, line by line, and returns null if reading fails.
 */
package org.calretra.gunship;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class ResourceReader {
	public static String readRawResource(final Context context, final int resourceId) {
		final InputStream inputStream = context.getResources().openRawResource(resourceId);
		final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

		String nextLine;
		final StringBuilder body = new StringBuilder();

		try {
			while ((nextLine = bufferedReader.readLine()) != null) {
				body.append(nextLine);
				// A '\n' follows every line, so any original line ending becomes '\n' and a
				// non-empty result always ends with one.
				body.append('\n');
			}
		} catch (final IOException e) {
			return null;
		} finally {
			try {
				// Closing the outer reader also closes the wrapped stream; this runs on both the
				// normal path and the null-return path.
				bufferedReader.close();
			} catch (final IOException e) {
				Log.e("RawResourceReader", "bufferedReader failed to close");
			}
		}

		return body.toString();
	}
}
