package com.ibm.rdm.fronting.server.common.globalization;

import com.ibm.icu.util.ULocale;

import java.util.Locale;

public class GlobalizationUtils {
	private static final ULocale[] AVAILABLE_LOCALES = ULocale
			.getAvailableLocales();

	private static final boolean[] FALLBACK_FALSE = new boolean[] { false };

	/**
	 * @param localeId
	 *            e.g. en-US
	 * @return com.ibm.icu.util.ULocale
	 */
	public static ULocale getULocaleForIsoCode(String localeId) {
		ULocale toReturn;
		// Hyphens become underscores because ICU locale ids use underscores, so "en-US" becomes
		// "en_US" before canonicalisation. A null localeId throws NullPointerException here.
		String icu4jLocale = localeId.replaceAll("-", "_");
		toReturn = ULocale.createCanonical(icu4jLocale);
		return toReturn;
	}

	/**
	 * @param localeId
	 *            e.g. en-US
	 * @return java.util.Locale
	 */
	public static Locale getLocaleForIsoCode(String localeId) {
		ULocale ulocale = getULocaleForIsoCode(localeId);
		return ulocale.toLocale();
	}

	public static Locale getLocaleForAcceptHeader(String acceptHeader) {
		// The fallback array is shared by all calls and is also written by acceptLanguage, so its
		// content after a call depends on the last caller.
		ULocale ulocale = ULocale.acceptLanguage(acceptHeader,
				AVAILABLE_LOCALES, FALLBACK_FALSE);
		// When no available locale matches the header, acceptLanguage can return null, and null
		// is returned so that the caller can reject the header or fall back to its own default.
		if (ulocale == null) {
			return null;
		}
		return ulocale.toLocale();
	}
}
