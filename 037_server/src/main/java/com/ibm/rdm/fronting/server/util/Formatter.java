package com.ibm.rdm.fronting.server.util;

import com.hp.hpl.jena.datatypes.xsd.XSDDateTime;
import com.hp.hpl.jena.datatypes.xsd.impl.XSDDateTimeType;
import com.hp.hpl.jena.datatypes.xsd.impl.XSDDateType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Provides convenience methods to embedding various date and time formats into
 * RDF.
 */
public class Formatter 
{
	/**
	 * Returns a compact date representation.
	 */
	public static String formatCompactRenderDate(Date date) 
	{
		if (date == null) return null;
		return getCompactRenderDateFormat().format(date);
	}

	public static String formatCompactRenderTime(Date date)
	{
		if (date == null) return null;
		return getCompactRenderTimeFormat().format(date);
	}
	
	/**
	 * Returns a compact date time representation.
	 */
	public static String formatCompactRenderDateTime(Date date)
	{
		if (date == null) return null;
		return formatCompactRenderDate(date) + " " + formatCompactRenderTime(date);
	}
	
	private static DateFormat getCompactRenderDateFormat()
	{
		return SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);
	}

	public static DateFormat getCompactRenderTimeFormat()
	{
		return SimpleDateFormat.getTimeInstance(SimpleDateFormat.MEDIUM);
	}
	
	/**
	 * Returns a string representation of the date suitable for inclusion in a
	 * TDB.
	 */
	public static String toXsdString(Date date) 
	{
		if (date == null) return null;	
		// The calendar takes the default time zone, so the XSD string carries the offset of the
		// server running this code.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		XSDDateTime dateTime = new XSDDateTime(cal);
		return dateTime.toString();
	}
	
	/**
	 * Returns a date from the given XSD date string (e.g. "2010-07-06"). The performance
	 * of this method can be improved by using a pre-existent XSDDateType to parse the string.
	 */
	public static Date dateFromXsdString(String date) 
	{
		if (date == null) return null;
		
		XSDDateType dateType = new XSDDateType("date");
		// parseValidated throws on malformed input rather than returning null, so only a null
		// argument yields a null result.
		XSDDateTime dateTime = (XSDDateTime) dateType.parseValidated(date);
		return dateTime.asCalendar().getTime();
	}
	
	/**
	 * Returns a time since the epoch from the given XSD time string (E.g. "11:12:15.333").
	 * XSD times don't contain any date information so the date returned is only valid with respect to
	 * the time component.
	 * The performance of this method can be improved by using a pre-existent XSDDateType to parse the string.
	 */
	public static Date timeFromXsdString(String time)
	{
		//XSDDateTimeType is the only XSD datatype that can parse time values but it also
		//tries to parse the date part so we add another - hacky indeed.
		String hackDate = ("2010-09-14T");
		// The fixed date prefix makes the input a full xsd:dateTime, e.g. "11:12:15.333" becomes
		// "2010-09-14T11:12:15.333". A null time yields "...Tnull", which fails to parse rather
		// than returning null.
		Date dateWithTime = dateTimeFromXsdString(hackDate + time);
		Date justTime = null;
		if (dateWithTime != null)
		{
			Calendar c = Calendar.getInstance();
			c.setTime(dateWithTime);
			// Calendar.getInstance() uses the default time zone and locale, so the date fields
			// cleared here are in local time; the time of day is read from the parsed instant in
			// that zone.
			c.set(Calendar.DATE, 0);
			c.set(Calendar.MONTH, 0);
			// Setting YEAR to 0 on a GregorianCalendar with lenient fields rolls back into the
			// previous era, and DATE 0 rolls back into the previous month. Only the hour, minute,
			// second and millisecond fields carry meaning.
			c.set(Calendar.YEAR, 0);
			justTime = c.getTime();
		}	
		return justTime;
	}
	
	/**
	 * Returns a time since The epoch from the given XSD date time string (e.g. "2010-07-06T11:12:15.333"). The performance
	 * of this method can be improved by using a pre-existent XSDDateType to parse the string.
	 */
	public static Date dateTimeFromXsdString(String dateTime) 
	{
		if (dateTime == null) return null;
		XSDDateTimeType dateTimeType = new XSDDateTimeType("dateTime");
		XSDDateTime xsdDateTime = (XSDDateTime) dateTimeType.parseValidated(dateTime);
		return xsdDateTime.asCalendar().getTime();
	}

	/**
	 * @param datatypedProperty	a value which may be appended with an @datatype e.g. "2010-07-0112:13:54.765+02:00^^http://www.w3.org/2001/XMLSchema#dateTime"
	 * @return the untyped portion e.g. "2010-07-0112:13:54.765+02:00"
	 */
	public static String removeDataType(String datatypedProperty)
	{
		if (datatypedProperty == null) return null;
		// lastIndexOf is used so that a "^^" inside the value itself is kept, e.g. "a^^b^^type"
		// becomes "a^^b".
		int idx = datatypedProperty.lastIndexOf("^^");
		if (idx >= 0) datatypedProperty = datatypedProperty.substring(0,idx);
		return datatypedProperty;
	}
	
	/**
	 * @param langProperty	a value which may be appended with an @language e.g. "Some title@en"
	 * @return the portion without the language e.g. "Some title"
	 */
	public static String removeLanguage(String langProperty)
	{
		if (langProperty == null) return null;
		// This cuts at the last '@' only when what follows it reads as a language tag (e.g. "en" or
		// "en-GB"), so "bob@example.com" keeps its tail, though "bob@home" still loses "home".
		int idx = langProperty.lastIndexOf("@");
		if (idx >= 0 && langProperty.substring(idx + 1).matches("[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*")) langProperty = langProperty.substring(0,idx);
		return langProperty;
	}
	
	/**
	 * Strips the tags from the given XHTML and truncates the plain text.
	 * @param xhtml the XHTML to summarise
	 * @param maxLength the maximum length of the summary
	 * @return the plain text summary
	 */
	public static String summariseXhtml(String xhtml, int maxLength) 
	{
		if (xhtml == null) return null;
		String summary = stripHtmlTags(xhtml);
		// A negative maxLength makes substring throw StringIndexOutOfBoundsException. A maxLength
		// longer than the text leaves it whole.
		summary = summary.substring(0,Math.min(summary.length(), maxLength));
		return summary;
	}
	
	private static String stripHtmlTags(String html) {
		StringBuilder sb = null;
		
		// Replace non-breaking spaces with ordinary spaces
		html = html.replaceAll(new Character((char)160).toString(), " ");
		
		// Remove line breaks
		html = html.replaceAll("<br\\/?>", "\n");
		html = html.replaceAll("<BR\\/?>", "\n");
		
		// Remove end of paragraphs
		html = html.replaceAll("</p>", "\n");
		html = html.replaceAll("</P>", "\n");
		
		// Remove end of lists
		html = html.replaceAll("</li>", "\n");
		html = html.replaceAll("</LI>", "\n");
		
		// Remove headings - add \n before and \n\n after
		html = html.replaceAll("<[hH]\\d+\\s*[^>]*>", "\n");
		html = html.replaceAll("</[hH]\\d+\\s*[^>]*>", "\n\n");
		
		// Remove all other tags - replace with space (row 1) and eliminate left white spaces (row 2)
		html = html.replaceAll("\\<.*?>", " ");
		html = html.replaceAll(" +"," ");
		
		// Split into lines and eliminate empty lines from beginning and end
		
		String[] lines = html.split("\n");
		
		for (int i=0; i < lines.length; i++) {
			lines[i] = lines[i].trim();
		}
		
		int start;
		for (start = 0; start < lines.length; start++) {
			if (!lines[start].equals(""))
				break;
		}

		int end;
		// The loop stops at index 0, so when every line is empty, end stays 0 while start equals
		// lines.length, and the output loop appends nothing.
		for (end=lines.length-1; end > 0; end--) {
			if (!lines[end].equals(""))
				break;
		}
		
		sb = new StringBuilder();
		int newLinesInARow = 0;
		for (int i=start; i <= end; i++) {
			String line = lines[i];
			if (line.equals(""))
				newLinesInARow++;
			else
				newLinesInARow = 0;
			sb.append(line);
			if (i != end) {
				// Once two empty lines occur in a row, further newlines are dropped. This caps
				// runs of blank lines so heading spacing does not pile up.
				if (!line.equals("") || newLinesInARow < 2)
					sb.append("\n");
			}
		}
		
		return sb.toString();
	}

	private static final char[] HEX_CHAR;
	static{
	   // Set up the map.
	   HEX_CHAR = new char[16];
	   HEX_CHAR[00] = '0';
	   HEX_CHAR[01] = '1';
	   HEX_CHAR[02] = '2';
	   HEX_CHAR[03] = '3';
	   HEX_CHAR[04] = '4';
	   HEX_CHAR[05] = '5';
	   HEX_CHAR[06] = '6';
	   HEX_CHAR[07] = '7';
	   HEX_CHAR[8] = '8';
	   HEX_CHAR[9] = '9';
	   HEX_CHAR[10] = 'A';
	   HEX_CHAR[11] = 'B';
	   HEX_CHAR[12] = 'C';
	   HEX_CHAR[13] = 'D';
	   HEX_CHAR[14] = 'E';
	   HEX_CHAR[15] = 'F';
	}
	
	/**
	 * Replace unicode strings with encoded versions.
	 */
	public static String unicodeEscape(String s) 
	{
	     StringBuilder sb = new StringBuilder();
	     for(int i=0; i < s.length(); i++) {
	         char c = s.charAt(i);
	        if((c >> 7) > 0){
	            sb.append("\\u");
	            sb.append(HEX_CHAR[(c >> 12) & 0x0F]); // append the hex character for the left-most 4-bits
	            sb.append(HEX_CHAR[(c >> 8) & 0x0F]);  // hex for the second group of 4-bits from the left
	            sb.append(HEX_CHAR[(c >> 4) & 0x0F]);  // hex for the third group
	            sb.append(HEX_CHAR[c & 0x0F]);         // hex for the last group, e.g., the right most 4-bits
	        }
	        else{
	            sb.append(c);
	        }
	     }
	     return sb.toString();
	}
	
	/**
	 *  Replace last occurrence of toReplace with replacement in String s
	 *  @param s - String to replace in
	 *  @param toReplace - Old String to replace
	 *  @param replacement - New String to replace with
	 *  @return : Returns a new String with the last occurrence of toReplace replaced with replacement
	 */
	public static String replaceLast(String s, String toReplace, String replacement) 
	{
		StringBuilder sb = new StringBuilder( s );
		// If toReplace is absent, lastIndexOf returns -1 and StringBuilder.replace throws
		// StringIndexOutOfBoundsException.
		sb.replace(s.lastIndexOf( toReplace ), 
				s.lastIndexOf( toReplace ) + toReplace.length(),
				replacement);
		return sb.toString()		;
	}
}
