package com.ibm.rdm.fronting.server.services.history.internal.textdiff;

import org.eclipse.core.runtime.Assert;

/**
 * 
 * An IRangeComparator implementation which compares a portion of a String.
 * Strings are turned into tokens by grouping of white spaces, letters, and
 * digits.
 * 
 */
class TokenComparator implements IRangeComparator {

    private String fText;
    private int fCount;
    private int[] fStarts;
    private int[] fLengths;


    /**
     * Splits the given string into tokens: each token is a run of characters
     * of the same category (whitespace, digits, letters or other characters).
     * 
     * @param text
     *            the text to scan
     * @param isRichText
     *            whether ';' is grouped with letters
     */
    public TokenComparator(String text, boolean isRichText) {
        // Two temporary arrays
        Assert.isNotNull(text);
        fText = text;
        int length = fText.length();
        // Each character starts at most one token, so the text length is an upper bound on the
        // token count.
        fStarts = new int[length];
        fLengths = new int[length];
        fCount = 0;
        final char CAT_WHITESPACE = ' ';
        final char CAT_LETTER = 'a';
        final char CAT_DIGIT = '0';
        final char CAT_OTHER = '?';
        // Zero matches no category, so the first character always opens a token and fCount - 1
        // below is never negative. Empty text leaves fCount at 0.
        char lastCategory = 0;
        for (int i = 0; i < length; i++) {
            char ch = fText.charAt(i);

            char category;
            if (Character.isWhitespace(ch))
                category = CAT_WHITESPACE;
            else if (Character.isDigit(ch))
                category = CAT_DIGIT;
            else if (Character.isLetter(ch))
                category = CAT_LETTER;
            else if (isRichText && ch == ';')  //special handling for rich text entities
            	category = CAT_LETTER;  // Convert it into a letter category so it gets grouped with the words
            else
                category = CAT_OTHER;

            if (category != lastCategory) { // current token is ending
                fStarts[fCount++] = i;
                lastCategory = category;
            }
            // Example: "ab 12" gives starts {0,2,3} and lengths {2,1,2}.
            fLengths[fCount - 1]++; // one more character in the category
        }
    }

    /*
     * Returns the number of ranges this object has.
     *
     * @return the number of ranges (int)
     */
    public int getRangeCount() {
        return fCount;

    }

    /*
     * Returns the starting location of the given index
     *
     * @param index
     *            int index of range
     * @return int the starting character location of the range element.
     */
    public int getRangeStart(int i) {
        // An index at or past fCount yields the text length, so the start of the range after the
        // last one marks the end of the text.
        if (i < fCount)
            return fStarts[i];
        else
            return fText.length();
    }

    /*
     * Returns the length of the given index
     *
     * @param index
     *            int index of range
     * @return int the length of the range element.
     */
    public int getRangeLength(int i) {
        if (i < fCount)
            return fLengths[i];
        return 0;
    }
    
    /**
     * Returns the string slice representing the tokens in the given token range.
     *
     * @param start
     *            int start index of range
     * @param length
     *            int length of range
     * @return the string slice representing the tokens in the given token range
     */
    public String getText(int start, int length) {
        String result;
        
        int count = getRangeCount();
        // A non-positive length or empty text yields "", so out-of-range starts are never looked
        // up.
        if (length > 0 && count > 0) {
        	int startPos = getRangeStart(start);
        	int endPos;
        	// For several ranges, the end is the start of the range after them. When start +
        	// length equals fCount, that is the text length.
        	if(length == 1)
        		endPos = startPos + getRangeLength(start); 
        	else
        		endPos = getRangeStart(start + length); 
            result = fText.substring(startPos, endPos);
        } else {
        	result = "";
        }
        return result;
    }
    
    /*
     * @see IRangeComparator#rangesEqual(int, IRangeComparator, int)
     */
    public boolean rangesEqual(int thisIndex, IRangeComparator other, int otherIndex) {
        // Ranges from any other comparator class are never equal.
        if (other == null || getClass() != other.getClass())
            return false;
        TokenComparator tc = (TokenComparator) other;
        int thisLen = getRangeLength(thisIndex);
        int otherLen = tc.getRangeLength(otherIndex);
        if (thisLen == otherLen)
            return fText.regionMatches(false, getRangeStart(thisIndex), tc.fText, tc
                    .getRangeStart(otherIndex), thisLen);
        return false;
    }
}
