/*
 * Normalizes SQL text into a general shape with a character-by-character state machine. It
 * uppercases the text, replaces each quoted literal with '...', collapses a parameter list
 * starting with "?" into "(?,...)" and replaces the digits after ".TEMP_" with X.
 */
package com.ibm.team.repository.service.internal.db.util;

public class SqlUtils {

    public static String toGeneralSql(String sql) {
    	StringBuilder sb = new StringBuilder(sql.length());
    		
    	final int S1 = 1;
    	final int S2 = 2;
    	final int S3 = 3;
    	final int S4 = 4;
    	final int S5 = 5;
    	
    	// S1 is normal text, S2 inside a literal, S3 just after "(", S4 inside a "?" list and S5
    	// in the digits after ".TEMP_". Text left inside an unclosed literal or list is dropped.
    	int state = S1;
    	for (int i=0; i<sql.length(); i++) {
    		
    		char c = sql.charAt(i);
    		c = Character.toUpperCase(c);
    		if (state == S1) {	
    			if (c == '\'') {
    				state = S2;
    			}
    			else   if (c=='(') {
    				state = S3;
    				sb.append(c);
    			}	 
    			else if (c=='_' && endsWith(sb, ".TEMP")) {
    				state = S5;
    				sb.append(c);
    			}
    			else {
    				sb.append(c);
    			}	
    		}	
    		else if (state == S2) {
    			if (c == '\'') {
	    			char c2 = (sql.length() > i+1 ? sql.charAt(i+1) : 0);
	    			// A doubled quote is an escaped quote inside the literal, so both characters
	    			// are skipped and the literal continues; for example, 'it''s' becomes '...'.
	    			if (c2 != '\'') {
	    				sb.append("'...'");
	    				state = S1;
	    			}
	    			else {
	    				i++;
	    			}
    			}
    		}
    		else  if (state == S3) {
    			// Only a list that starts with "?" right after "(" is collapsed. Anything else
    			// returns to normal handling of that character.
    			if (c=='?') {
    				state = S4;
    			}
    			else if (c == '\'') {
    				state = S2;
    			}
    			else  {
    				sb.append(c);
    				state = S1;
    			}
    		}
    		else if (state == S4) {
    			if (c == ')') {
    				sb.append("?,...").append(')');
    				state = S1;
    			}
    		}
    		else if (state == S5) {
    			// For example, "a.temp_42 b" becomes "A.TEMP_X B".
    			if (!Character.isDigit(c)) {
    				sb.append('X').append(c);
    				state = S1;
    			}
    		}
    	}
    	
    	if (state == S5) {
    		sb.append('X');
    	}
    	return sb.toString();
    }
    
    private static final boolean endsWith(CharSequence sb, String s) {
    	if (sb.length() < s.length()) return false;
    	
    	int x = sb.length() - s.length();
    	for (int i=0; i<s.length(); i++) {
    		if (sb.charAt(x + i) != s.charAt(i)) return false;
    	}
    	return true;
    }
}
