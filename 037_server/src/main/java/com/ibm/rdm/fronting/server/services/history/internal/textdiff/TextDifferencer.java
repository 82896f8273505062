/*
 * Builds a word-level diff of two strings as HTML-marked text. Both strings are split into tokens
 * by TokenComparator, and RangeComparatorLCS.findRanges pairs the token ranges. Each range is then
 * copied into the output, either as plain text or as a del/ins pair.
 */
package com.ibm.rdm.fronting.server.services.history.internal.textdiff;

import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class TextDifferencer {
	
    public static String diff(String l, String r, IProgressMonitor pm, boolean isRichText)
    {
    	StringBuilder sb = new StringBuilder();
    
        TokenComparator left = new TokenComparator(l, isRichText);
        TokenComparator right = new TokenComparator(r, isRichText);
        
        // The ranges in rd come in order. leftStart and leftLength count tokens, not characters,
        // and getText turns them into a character slice.
        RangeDifference[] rd = RangeComparatorLCS.findRanges(pm, left, right);
        
        for(int i=0; i<rd.length; i++)
        {
        	RangeDifference range = rd[i];
        	// Only kinds 0 and 2 add text to the result; a range of any other kind adds nothing.
        	switch(range.kind())
        	{
        		case 0: // unchanged
        		{
        	        String diff = left.getText(range.leftStart(), range.leftLength());
        	        // Plain text is HTML-escaped so characters such as '<' are not read as markup;
        	        // rich text is appended unescaped.
        	        sb.append((isRichText ? 
        	        		diff : StringEscapeUtils.escapeHtml(diff)));
        			break;
        		}
        		case 2: // changed
        		{
        	        String diff = left.getText(range.leftStart(), range.leftLength());
        	        // A changed range writes the old tokens inside del, followed by the new tokens
        	        // inside ins. For example, 'red' against 'blue' gives
        	        // <del>red</del><ins>blue</ins>.
        	        sb.append("<del>").append((isRichText ? diff : StringEscapeUtils.escapeHtml(diff))).append("</del>");
        	        diff = right.getText(range.rightStart(), range.rightLength());
        	        sb.append("<ins>").append((isRichText ? diff : StringEscapeUtils.escapeHtml(diff))).append("</ins>");
        			break;
        		}
        	}
        }
        
        return sb.toString();
    }
}
