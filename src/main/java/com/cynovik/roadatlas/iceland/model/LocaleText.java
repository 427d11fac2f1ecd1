/*
 * Holds one piece of text in several languages, keyed by language code, plus a default code. It
 * converts to and from a flat JSON array that starts with the default code and then alternates
 * code and text. toJSON writes that array for Database to store, fromJSON reads it back, and
 * getLocaleText picks the text for the language in Settings.
 */
package com.cynovik.roadatlas.iceland.model;

import android.util.JsonReader;

import com.cynovik.roadatlas.iceland.Settings;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

public final class LocaleText {
	
	public String defaultLocale;

	public Map<String, String> locales;

	public LocaleText () {
		locales = new HashMap<String, String>(5);
		defaultLocale = "en";
	}

	// appends the string as a quoted, escaped JSON string
	private void string(StringBuilder writer, final String string) {
		writer.append("\"");
		final int length = string.length();
		for (int i = 0; i < length; i++) {
			final char c = string.charAt(i);
			switch (c) {
			case '"':
			case '\\':
			case '/':
				writer.append('\\').append(c);
				break;
			case '\b':
				writer.append("\\b");
				break;
			case '\t':
				writer.append("\\t");
				break;
			case '\n':
				writer.append("\\n");
				break;
			case '\f':
				writer.append("\\f");
				break;
			case '\r':
				writer.append("\\r");
				break;
			default:
				if (c <= '\u001F') {
					writer.append(String.format("\\u%04x", (int) c));
				} else {
					writer.append(c);
				}
			}
		}
		writer.append("\"");
	}

	/**
	 * Clears and reuses the given builder. For default "en" and one entry "is" to "Vík", the
	 * output is ["en","is","Vík"]. Only the text values are escaped, and entries follow HashMap
	 * order.
	 */
	public String toJSON(StringBuilder builder) {
		builder.setLength(0); // clear the builder
		builder.append('[');
		builder.append('\"').append(defaultLocale).append('\"');
		for (Map.Entry<String, String> entry : locales.entrySet()) {
			builder.append(",\"").append(entry.getKey()).append('\"');
			builder.append(",");
			string(builder, entry.getValue());
		}
		builder.append(']');
		return builder.toString();
	}

	/**
	 * Returns null when neither the current language nor the default has an entry.
	 */
	public String getLocaleText() {
		String desiredLocale = Settings.getLocale().getLanguage();
		String result = locales.get(desiredLocale);
		return result != null ? result : locales.get(defaultLocale);
	}
	
	/**
	 * Expects the array that toJSON writes. After the default code, strings are read in pairs, so
	 * an empty array or a code with no text after it makes the reader throw.
	 */
	public static LocaleText fromJSON(String text) throws IOException {
		LocaleText result = new LocaleText();
		JsonReader reader = new JsonReader(new StringReader(text));

		reader.beginArray();

		// read the default locale string
		result.defaultLocale = reader.nextString();
	    while (reader.hasNext()) {
	    	final String locale = reader.nextString();
	    	final String name = reader.nextString();
	    	result.locales.put(locale, name);
	    }
	    reader.endArray();

		return result;
	}
}
