/*
 * Lazily created singleton that holds a language code. The code starts as the JVM default locale's
 * language; init replaces it with the language of the Context's configuration, but keeps the old
 * value when that locale is null.
 */
package com.tormerix.language;

import android.content.Context;

import java.util.Locale;

/**
 * Holds the language of the system the SDK was started on.
 */
public class LanguageUtils {
	private static LanguageUtils instance = null;
	private String language = Locale.getDefault().getLanguage();

	public static synchronized LanguageUtils getInstanse() {
		if (instance == null) {
			instance = new LanguageUtils();
		}
		return instance;
	}

	public void init(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		if (locale != null) {
			language = locale.getLanguage();
		}
	}
}
