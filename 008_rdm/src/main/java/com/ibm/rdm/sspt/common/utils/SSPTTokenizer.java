/*
 * Splits a string into the non-empty pieces between delimiters and returns them in order as an
 * array, or null for a null input. The char overload treats a run of delimiter characters as one
 * separator and drops leading and trailing delimiters. The String overload scans with indexOf and
 * drops the empty pieces that adjacent delimiters would leave.
 */
package com.ibm.rdm.sspt.common.utils;

import java.util.Vector;

public class SSPTTokenizer {
    
    public static String[] tokenize(String s, char delim) {
        Vector elements = new Vector();
        int eleStartPos = 0;
        int delimPos = 0;
        if (s == null) {
            return null;
        } else {
            int maxPos = s.length() - 1;
            // skip chars at start which are delimiters
            while ((eleStartPos <= maxPos)
                    && (s.charAt(eleStartPos) == delim)) {
                ++eleStartPos;
            }
            // The scan starts one past the element start, because that character is known not to
            // be a delimiter or lies past the end.
            delimPos = eleStartPos + 1;
            while (delimPos <= maxPos) {
                if (s.charAt(delimPos) == delim) {
                    // got an element
                    elements.add(s.substring(eleStartPos, delimPos));
                    // move over delims for the next element
                    while ((delimPos <= maxPos)
                            && (s.charAt(delimPos) == delim)) {
                        ++delimPos;
                    }
                    // delimPos points at first non-delim char.
                    eleStartPos = delimPos;
                } // if
                // After a delimiter run, this step skips the first character of the next element,
                // which is already known to be a non-delimiter.
                ++delimPos;
            } // while
            if (delimPos > eleStartPos) {
                // Handles trailing delimiters: for "ab  ", the last run leaves eleStartPos at 4,
                // past maxPos 3, so nothing is added. For "fie fie    foe fum", the final "fum" is
                // added here, giving four elements.
                if (eleStartPos <= maxPos) {
                    elements.add(s.substring(eleStartPos, delimPos));
                }
            }
        }
        
        String[] retStrArr = new String[elements.size()];
        for (int ii = 0; ii < elements.size(); ++ii) {
            retStrArr[ii] = (String) elements.elementAt(ii);
        } // for ii
        
        return retStrArr;
    }
    
    /*
     * tokenize( String, String delim)
     * tokenizes the string using the string delimiter. It uses the indexOf
     * method of the String class so it can be used for delimitiers: 
     *     /, \, var$test$blah
     */
    public static String[] tokenize(String s, String delim) {
        Vector elements = new Vector();
        int nextPos = 0, prevPos = 0;
        if (s == null) {
            return null;
        }
        for ( ; ; ) {
            nextPos = s.indexOf(delim, prevPos);
            if (nextPos != -1) {
                // Equal positions mean an empty piece. For example, ", , fie" split on ", " skips
                // the matches at 0 and 2 and yields only "fie".
                if (nextPos != prevPos) {
                    elements.add(s.substring(prevPos,nextPos));
                }
                prevPos = nextPos + delim.length();
            }
            else {
                // Adds the tail after the last delimiter unless the string ends with one; if the
                // delimiter never occurs, the whole string becomes the single element.
                if (prevPos != s.length()) {
                    elements.add(s.substring(prevPos,s.length()));
                }
                break;
            }
        }
        String[] retStrArr = new String[elements.size()];
        for (int ii = 0; ii < elements.size(); ++ii) {
            retStrArr[ii] = (String) elements.elementAt(ii);
        } // for ii
        return (retStrArr);
    }
    
    public static void main (String[] args) {
        SSPTTokenizer.tokenize("fie fie foe fum", ' ');
        SSPTTokenizer.tokenize("   fie fie foe fum", ' ');
        SSPTTokenizer.tokenize("fie fie    foe fum", ' ');
        SSPTTokenizer.tokenize("fie fie foe fum    ", ' ');
        SSPTTokenizer.tokenize(null, ' ');
        SSPTTokenizer.tokenize("   ", ' ');
        SSPTTokenizer.tokenize("fie, fie, foe, fum, ", ", ");
        SSPTTokenizer.tokenize(", fie, fie foe fum", ", ");
        SSPTTokenizer.tokenize("fie fie    foe fum", ", ");
        SSPTTokenizer.tokenize(", , fie fie foe fum    ", ", ");
    }
}
