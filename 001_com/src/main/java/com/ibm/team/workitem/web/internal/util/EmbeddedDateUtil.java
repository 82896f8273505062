package com.ibm.team.workitem.web.internal.util;

import com.ibm.jdojo.dojo.date.locale.Stamp;
import com.ibm.jdojo.jazz.app.i18n.date.locale.Locale;
import com.ibm.jdojo.jazz.util.Html;
import com.ibm.jdojo.lang.DojoObject;
import com.ibm.jdojo.util.JSArray;
import com.ibm.jdojo.util.JSDate;

/**
 * Utility class to resolve dates embedded in HTML
 * to the correct dates in the client timezone
 */
public class EmbeddedDateUtil extends DojoObject {

	private static final String EMBEDDED_DATE_START = "EmbeddedDateStart_"; //$NON-NLS-1$
	private static final String EMBEDDED_DATE_END = "EmbeddedDateEnd"; //$NON-NLS-1$
	
	private static final String COMMENT_START = "<!--";
	private static final String COMMENT_END = "-->";
	
	private static final String DATE_PREFIX = COMMENT_START + EMBEDDED_DATE_START;
	private static final String DATE_SUFFIX = COMMENT_START + EMBEDDED_DATE_END + COMMENT_END;
	
	/***
	 * This method looks for patterns for dates and resolves those patterns to the 
	 *      medium format of the date in the clients local time zone.
	 *      
	 * Patterns supported: <!--EmbeddedDateStart_<ISO_UTC_DATE_STRING>--><DATE CONTENTS><!--EmbeddedDateEnd-->
	 * 
	 *************************************************************************/
	
	public static String resolveEmbeddedDates(String html) {
		
		if (html == null)
			return html;
		
		int startOfEmbeddedDate = 0;
		int endOfEmbeddedDate = 0;
		

		Locale.FormatOptions options = new Locale.FormatOptions();
		options.fullYear = true;
		options.formatLength = "medium";
		
		JSArray<String> sb = new JSArray<String>();
		
		//Loop through the string looking for date start/end patterns		
		for (;;) {
			
			// Searching from the previous end marker's start is correct because that marker is
			// skipped by adding DATE_SUFFIX length when slicing.
			startOfEmbeddedDate = html.indexOf(DATE_PREFIX, endOfEmbeddedDate);
			if (startOfEmbeddedDate < 0) {
				// endOfEmbeddedDate greater than zero means a date was already replaced, so the
				// tail starts after its end marker; zero means no date was found and the whole
				// input is kept.
				if (endOfEmbeddedDate > 0) {
					sb.push(html.substring(endOfEmbeddedDate+DATE_SUFFIX.length()));
				} else {
					sb.push(html.substring(endOfEmbeddedDate));
				}
				break;
			}
			
			// if a previous embedded date was found, skip its end marker
			if (endOfEmbeddedDate > 0) {
			    sb.push(html.substring(endOfEmbeddedDate+DATE_SUFFIX.length(), startOfEmbeddedDate));
			} else {
			    sb.push(html.substring(endOfEmbeddedDate, startOfEmbeddedDate));
			}		
			
			// The first comment end after the prefix closes the ISO timestamp; the text between
			// the two markers is dropped and replaced by the formatted date.
			int endOfUniversalDate = html.indexOf(COMMENT_END, startOfEmbeddedDate); 
			
			endOfEmbeddedDate = html.indexOf(DATE_SUFFIX, startOfEmbeddedDate); 
			
			//We have a malformed embedded date... stopping
			if (endOfUniversalDate < 0 || endOfEmbeddedDate < 0) {
				// On a malformed date the loop stops without appending the rest of the input, so
				// everything from the unmatched prefix onward is missing from the result.
				break;
			}
			
			//We have a successfully detected embedded date... formatting
			int startOfUniversalDate = startOfEmbeddedDate + DATE_PREFIX.length();
			String universalTime = html.substring(startOfUniversalDate, endOfUniversalDate);
			JSDate date= Stamp.fromISOString(universalTime);
			String localDate = Locale.format(date,options);
			// The formatted date is escaped because it is spliced into HTML.
			String formattedDate = Html.escape(localDate);
		
			sb.push(formattedDate);
		
		}
		
		// Pieces are collected in an array and joined once instead of concatenating strings in the
		// loop.
		return sb.join("");
	}	

}
