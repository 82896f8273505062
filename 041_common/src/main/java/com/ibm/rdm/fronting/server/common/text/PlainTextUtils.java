/*
 * Encodes text into the charset a CharSet names, and splits text into line ranges that wrap at a
 * width counted in chars. Wrapping walks the ICU line breaks for a locale and gives each line as a
 * start index and an end index that the line leaves out.
 */
package com.ibm.rdm.fronting.server.common.text;

import com.ibm.icu.text.BreakIterator;
import com.ibm.icu.util.ULocale;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import com.ibm.rdm.fronting.server.common.CharSet;

public class PlainTextUtils {

	
	/**
	 * Throws IllegalArgumentException when the CharSet has no Java NIO name.
	 */
	public static byte[] transcode( CharSet toEncoding, byte[] content ) {
		if ( toEncoding.getJavaNioCanonicalForm( ) == null ) {
			throw new IllegalArgumentException( "Charset not supported by Java NIO: " + toEncoding.getJavaCanonicalForm( ) );
		}
		Charset charset = Charset.forName( toEncoding.getJavaNioCanonicalForm( ) );
		
		// The bytes are first decoded with the platform default charset, then encoded into the
		// target one.
		ByteBuffer transcoded = charset.encode( new String( content ) );
		//this should be valid because the strings should convert directly to the new charset.
		byte[] bytes = new byte[ transcoded.limit( ) ];
		transcoded.get( bytes, 0, transcoded.limit( ) );
		
		return bytes;
	}
	
	public static byte[] transcode( CharSet toEncoding, String content ) {
		if ( toEncoding.getJavaNioCanonicalForm( ) == null ) {
			throw new IllegalArgumentException( "Charset not supported by Java NIO: " + toEncoding.getJavaCanonicalForm( ) );
		}
		
		Charset charset = Charset.forName( toEncoding.getJavaNioCanonicalForm( ) );
		
		ByteBuffer transcoded = charset.encode( content );
		//this should be valid because the strings should convert directly to the new charset.
		byte[] bytes = new byte[ transcoded.limit( ) ];
		transcoded.get( bytes, 0, transcoded.limit( ) );
		
		return bytes;
	}
	
	public static List<Integer[]> wrapTextForLocale( String inputText, ULocale ulocale , int wrapLength ) {

		BreakIterator lineIterator = BreakIterator.getLineInstance(ulocale);
		
		lineIterator.setText( inputText );
		int curr = lineIterator.next();
		int start = 0;
		int lineStart = 0;
		int horizontal = 0;
		List<Integer[]> lines = new ArrayList<Integer[]>();
		
		while ( BreakIterator.DONE != curr) {
			int delta = curr - start;
			// A segment that would cross the width closes the current line just before it, so the
			// segment begins the next line.
			if ( horizontal + delta  > wrapLength ) {
				lines.add( new Integer[]{ lineStart, start } );
				horizontal = 0;
				lineStart = start;
			}	
			if ( inputText.charAt( curr - 1 )  == '\n' ||
				 inputText.charAt( curr - 1 )  == '\r') {
				int numChars = 1;
				while ( numChars < delta && 
			   			(inputText.charAt( curr - numChars ) == '\n' ||
					    inputText.charAt( curr - numChars )  == '\r' ) ) {
					numChars++;
				}
				// numChars ends one past the count of trailing CR and LF chars, so the end leaves
				// them out: for "ab\n" from 0, curr is 3, numChars is 2, and the line is [0, 2].
				lines.add( new Integer[]{ lineStart,  start + ( delta ) - numChars + 1 });
				lineStart = start + delta;
				// The next line starts at width 0.
				horizontal = 0;
			} else {
				horizontal += delta;
			}
			start = curr;
			curr = lineIterator.next();
		}
		// The text after the last wrap or newline is always added as the final range.
		lines.add( new Integer[]{ lineStart , start } );
		return lines;
	}
}
