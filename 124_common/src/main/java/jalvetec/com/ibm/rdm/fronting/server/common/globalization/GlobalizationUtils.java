/*
 * Turns an ISO locale code into a canonical ICU ULocale, then converts that to a java.util.Locale
 * for JDK APIs.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.globalization;

import com.ibm.icu.util.ULocale;

import java.util.Locale;

public class GlobalizationUtils {

	public static ULocale getULocaleForIsoCode(String isoCode) {
		return ULocale.createCanonical(isoCode);
	}

	public static Locale getLocaleForIsoCode(String isoCode) {
		ULocale ulocale = getULocaleForIsoCode(isoCode); 
		return ulocale.toLocale();
	}
	
}
