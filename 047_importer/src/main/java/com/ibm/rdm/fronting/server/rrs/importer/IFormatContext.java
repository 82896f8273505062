/*
 * Format-specific import settings that render themselves as XML and report a locale.
 */
package com.ibm.rdm.fronting.server.rrs.importer;

import java.util.Locale;

public interface IFormatContext {

	StringBuffer asXml();

	Locale getLocale();
}
