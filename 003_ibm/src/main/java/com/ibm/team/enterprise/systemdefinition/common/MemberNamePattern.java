package com.ibm.team.enterprise.systemdefinition.common;

import com.ibm.team.enterprise.systemdefinition.common.helper.Messages;
import com.ibm.team.enterprise.systemdefinition.common.model.IIBMiPlatformObject;
import com.ibm.team.enterprise.systemdefinition.common.model.IPlatformObject;
import com.ibm.team.enterprise.systemdefinition.common.model.IZosPlatformObject;

import org.eclipse.osgi.util.NLS;

/**
 * Represents a pattern element for member names.
 */
public class MemberNamePattern {

	/**
	 * Only the z/OS and IBM i platforms set a limit. Any other platform leaves it unbounded, so
	 * the length checks never trigger there.
	 */
	protected int maxMemberNameLength = Integer.MAX_VALUE;

	/**
	 * These three arrays are parallel: index 0 is date, 1 is time and 2 is millisecond. Their
	 * order must be kept in step.
	 */
	static String[] currentVarNames = { "@{current.date}", //$NON-NLS-1$
										"@{current.time}", //$NON-NLS-1$
										"@{current.millisecond}" //$NON-NLS-1$
										};
	
    /**
     * These are the regex-escaped forms of currentVarNames, because replaceAll treats its first
     * argument as a regular expression.
     */
    static String[] currentVarPatterns = { "@\\{current.date\\}", //$NON-NLS-1$ 
  										   "@\\{current.time\\}", //$NON-NLS-1$
  										   "@\\{current.millisecond\\}" //$NON-NLS-1$
  										 };
  
    /**
     * Fixed sample values used for previews, in the same order as the names.
     */
    static String[] currentVarSamples  = { "140811", //$NON-NLS-1$
  										   "151845", //$NON-NLS-1$
  										   "123456" //$NON-NLS-1$
    									 };
  
    static String[] currentVarValues   = new String[3];

	
	/**
	 * Replaces the variables @{current.*} in name with their corresponding sample values.
	 * @param name
	 * @return the name with the variables replaced
	 */
    public String substituteDateVars(String name) {
    	// Sample substitution gives a name of realistic length without reading the clock.
    	return substituteDateVars(name, currentVarSamples[0], currentVarSamples[1], currentVarSamples[2]);
    }
	
    
	/**
	 * Replaces the variables @{current.*} in name with the given values.
	 * @param name
	 * @return the name with the variables replaced
	 */
    public String substituteDateVars(String name, String date, String time, String millisecond) {

    	// A null name throws here. Values are passed to replaceAll as replacement strings, so '$'
    	// or '\' in them has special meaning.
    	String substituted = name;
    	
    	// The plain contains test skips the regex work when the variable is absent.
    	if(substituted.contains(currentVarNames[0])) {
	    	substituted = substituted.replaceAll(currentVarPatterns[0], date);
	    }
	    
	    if(substituted.contains(currentVarNames[1])) {
	    	substituted = substituted.replaceAll(currentVarPatterns[1], time);
	    }
	    
	    if(substituted.contains(currentVarNames[2])) {
			substituted = substituted.replaceAll(currentVarPatterns[2], millisecond);
	    }
	    
	return substituted;
    }
    
    /**
     * Determine if name contains any of the variables @{current.*}
     * @param name
     * @return true if a variable is contained
     */
    public boolean containsDateVars(String name) {

    	// A null name counts as having no variables.
    	if(name == null) return false;
    	
    	for(int i = 0; i < currentVarNames.length; i++) {
    		if(name.contains(currentVarNames[i])) {
    			return true;
    		}
    	}
    	
    	return false;
    }

	public MemberNamePattern(Class<? extends IPlatformObject> cls) {

	    // The match is an exact class match. Any other class, including a subtype, keeps the
	    // unbounded length.
	    if (cls.equals(IZosPlatformObject.class)) {
	    	maxMemberNameLength = 8;
	    } else if (cls.equals(IIBMiPlatformObject.class)) {
	    	maxMemberNameLength = 10;
	    }
	}

	/** @deprecated use ctor that takes a concrete platform class
	 *
	 * @param platform
	 */
	@Deprecated
	public MemberNamePattern(ISystemDefinition.Platform platform) {

	    if (platform == ISystemDefinition.Platform.zos) {
	        maxMemberNameLength = 8;
	    } else if (platform == ISystemDefinition.Platform.ibmi) {
	        maxMemberNameLength = 10;
	    }
	}

	/**
	 * Validation of a member's pattern
	 * @param aPattern should consist of alphanumeric, * or = and have at most one * and not both * and =.
	 * @throws IllegalArgumentException
	 */
	public void validate(String aPattern) throws IllegalArgumentException {
	    validate(aPattern, false);
	}

	/**
	 * Validation of a Packaging's pattern
	 * @param aPattern should consist of alphanumeric, * or = and have at most one * and not both * and =.
	 * @throws IllegalArgumentException
	 */
	public void validate(String aPattern, boolean acceptEmptyMember) throws IllegalArgumentException {

	    // Null is always rejected. A blank pattern is allowed only when acceptEmptyMember is set.
	    if (aPattern == null || (aPattern.trim().equals("") && !acceptEmptyMember)) //$NON-NLS-1$
	        throw new IllegalArgumentException(Messages.getCommonString("InvalidPatternError.1")); //$NON-NLS-1$

	    String pattern = aPattern;
	    
	    // Patterns that hold a variable skip the length limit, because their final length is known
	    // only after substitution.
	    if (!pattern.contains("@{")&& pattern.length() > maxMemberNameLength) { //$NON-NLS-1$
	    	throw new IllegalArgumentException(NLS.bind(Messages.getCommonString("InvalidPatternError.2"), Integer.valueOf(maxMemberNameLength))); //$NON-NLS-1$
		}

	    int countAsterisk = 0;
	    int countEqual = 0;
	    int countChar = 0;

	    // countChar is the index of c here, before the increment. So '*' passes only at index 0 or
	    // at the last index: "*AB" and "AB*" pass, while "A*B" fails.
	    for (char c : pattern.toCharArray()) {
	        if (c == '*') {
	            // * is only allowed at the start or the end
	            if (countChar > 0 && countChar < pattern.length() - 1) {
	                throw new IllegalArgumentException(Messages.getCommonString("InvalidPatternError.4")); //$NON-NLS-1$
	            }
	            countAsterisk++;
	        }
	        else if (c == '=') {
	            countEqual++;
	        }
	        // can't have both = and *
	        countChar++;
	        // Both rules are checked on every character, so the error is raised at the first
	        // character that breaks one.
	        if (countAsterisk > 0 && countEqual > 0) {
	            throw new IllegalArgumentException(Messages.getCommonString("InvalidPatternError.3")); //$NON-NLS-1$
	        }
	        if (countAsterisk > 1) { // can't have more than one *
	            throw new IllegalArgumentException(Messages.getCommonString("InvalidPatternError.4")); //$NON-NLS-1$
	        }
	    }

	    // check short pattern
	    if (!acceptEmptyMember && countChar < maxMemberNameLength && !pattern.equals("*") && !pattern.startsWith("*") && !pattern.endsWith("*") &&  //$NON-NLS-1$ //$NON-NLS-2$
	        pattern.indexOf('=') != -1) {
	        // An '=' pattern without '*' must reach the full member length. On z/OS, "AB=" (3
	        // chars) is rejected, while "AB======" is accepted.
	        throw new IllegalArgumentException(NLS.bind(Messages.getCommonString("InvalidPatternError.5"), Integer.valueOf(maxMemberNameLength))); //$NON-NLS-1$
	    }
	}

	/**
	 * Convert the member name of a Source Entity to a proposed member name
	 * @param aPattern Member Naming Pattern
	 * @param composed Source Entity Member name
	 * @return Proposed member name
	 * @throws IllegalArgumentException thrown if pattern is not of the correct signature
	 */
	public String convert(final String aPattern, final String composed) throws IllegalArgumentException  {
	    // The pattern is trimmed before it is validated, with empty members not accepted. A null
	    // pattern or composed name throws.
	    final String pattern = aPattern.trim();

	    // throws IllegalArgumentException
	    validate(pattern);

	    int l = pattern.length();
	    int nameLen = composed.length();
	    // A lone '*' returns the name unchanged, with no cut to the maximum length.
	    if (pattern.equals("*")) { //$NON-NLS-1$ 
	        return composed;
	    }
	    int i;
	    // Leading '*' keeps the name and appends the rest of the pattern. The name is cut so the
	    // total fits: on z/OS, "*X" with "ABCDEFGHIJ" gives "ABCDEFGX".
	    if (pattern.startsWith("*")) { //$NON-NLS-1$ 
	        l -= 1;
	        String replace = pattern.substring(1, 1+l);
	        if (nameLen + l <= maxMemberNameLength) {
	            return composed + replace;
	        } else {
	            return composed.substring(0, maxMemberNameLength - l) + replace;
	        }
	    } else if (pattern.endsWith("*")) { //$NON-NLS-1$
	        l -= 1;
	        String head = pattern.substring(0, l);
	        if (nameLen + l <= maxMemberNameLength) {
	            return head + composed;
	        } else {
	            return head + composed.substring(0, maxMemberNameLength - l);
	        }
	    } else {
	        // The array has one slot per pattern character, however large the platform limit.
	        char[] pcs = new char[Math.min(maxMemberNameLength, l)];
	        for (i = 0; i < l; i++) {
	            char p = pattern.charAt(i);
	            // '=' copies the name character at the same position. Past the end of the name it
	            // writes a blank, which is also removed below.
	            if (p == '=') {
	                if (nameLen > i) {
	                    pcs[i] = composed.charAt(i);
	                } else {
	                    pcs[i] = ' ';
	                }
	            }
	            else {
	                pcs[i] = pattern.charAt(i);
	            }
	        }
	        String ret = new String(pcs);
	        // All blanks are removed, including any from the pattern or the name. For example,
	        // "AB======" with "PAY" gives "ABY".
	        ret = ret.replaceAll(" ", ""); //$NON-NLS-1$ //$NON-NLS-2$
	        ret = ret.replaceAll("\0", ""); //$NON-NLS-1$ //$NON-NLS-2$
	        return ret;
	    }    
	}
}
