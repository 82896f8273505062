package com.ibm.team.enterprise.build.ant.internal.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 *
 * Utility class with values used by build engine generated scripts to do variable-substition.
 *
 */
public class VariableUtil {

	/**
	 * Prefix marking a builder variable
	 */
	private static final String VARIABLE_FLAG = "&";
	
	/**
	 * Confirms if the variable conforms to Ant property notation e.g. "${myproperty}"
	 * @param value
	 * @return boolean
	 */
	public static boolean isAntProperty(String value){
		if (value.startsWith("${") && value.endsWith("}")) { //$NON-NLS-1$
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Strip out the "${" and "}" characters from value such as "${myproperty}" 
	 * @param value
	 * @return String value of the ant property such as "myproperty"
	 */
	public static String extractAntPropertyName(String value){
		if (!isAntProperty(value)) {
			return value;
		}
		if (value.trim().equals("${}")) { //$NON-NLS-1$
			return ""; //$NON-NLS-1$
		}
		// Ends at the trimmed length but starts at the untrimmed value, so leading spaces are not
		// expected.
		return value.substring(2,value.trim().length()-1);
	}
	
	/**
	 * Confirms if the variable conforms to builder variable notation for substituion
	 * e.g. "&myproperty"
	 * Note: Only checks to see if it starts with a "&" 
	 * @param value
	 * @return boolean
	 */
	public static boolean isVariable(String value){
		if (value.startsWith(VARIABLE_FLAG)) {
			return true;
		}else{
			return false;
		}
	}
	
	
	
	/**
	 * Confirms if a given character is in the valid variable name range
	 * Allowable characters
	 *  A-Z  uppercase alphabet
	 *  a-z  lowercase alphabet
	 *  0-9  digits 
	 *   _   underscore
	 *   
	 * Returns true if character is one of the above
	 * @param value
	 * @return
	 */
	public static boolean isValidNameChar( char value ){
		if (('A'<=value && value<='Z') ||
				('a'<=value && value<='z') ||
				(Character.isDigit(value)) || ('_'==value) ) {
			return true;
		}
		return false;
	}
	
	/**
	 * @param theString
	 * @param map
	 * @param task
	 * @return
	 */
	public static String substituteVars(String theString, HashMap<String, String> map, Task task)
	{
		String result = theString;
		String previousResult = result;
		// The caller's map is copied because passes remove used keys.
		HashMap<String, String> tempMap = new HashMap<String, String>(map);
		int mapCount = tempMap.size();
		task.log("substituteVars - map size: " + mapCount, Project.MSG_DEBUG); //$NON-NLS-1$
		// Passes repeat at most once per map entry so values that contain other variables resolve,
		// stopping early when a pass changes nothing.
		for (int i=0;i<mapCount;i++) {
			task.log("substituteVars - loop # : " + (i+1) + " - number of elements: " + tempMap.size(), Project.MSG_DEBUG); //$NON-NLS-1$ //$NON-NLS-2$
			result = internalSubstituteVars(result, tempMap, task);
			task.log("substituteVars - result=" + result, Project.MSG_DEBUG); //$NON-NLS-1$
			task.log("substituteVars - previous result=" + previousResult, Project.MSG_DEBUG); //$NON-NLS-1$
			if (result.equals(previousResult)) {
				break;
			}
			previousResult = result;
		}
		return result;
	}
	
	private static String internalSubstituteVars(String theString, HashMap<String, String> map, Task task)
	{
		String result = theString;
		Set<String> keys = map.keySet();
		Iterator<String> iterKey = keys.iterator();

		while (iterKey != null && iterKey.hasNext()) {
			String currKey = iterKey.next();
			String currValue = map.get(currKey);

			// The key is used as a regex without quoting, so metacharacters in a key change what
			// matches; matching ignores case and takes one trailing dot, so "&HLQ." is replaced
			// along with its dot.
			Pattern regExPattern = Pattern.compile(currKey + "\\.?", Pattern.UNICODE_CASE + Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
			Matcher regExMatcher = regExPattern.matcher(result);
			StringBuffer sb = new StringBuffer();
			boolean didAntSubstitution = false;
			boolean foundMatch = false;
			 
			while (regExMatcher.find()) {
				foundMatch = true;

				//check to make sure match does not fall in the middle of a word
				int lastIndex = regExMatcher.end();
				if(lastIndex < result.length()) {
					char followOnCharacter = result.charAt(lastIndex);
					// A match followed by a name character is skipped unless the match ended in a
					// dot, so "&A" does not replace the start of "&AB".
					if(isValidNameChar(followOnCharacter) && result.charAt(lastIndex -1) != '.') {
						continue;
					}
				}

				if (!isAntProperty(currValue)) {
					regExMatcher.appendReplacement(sb, Matcher.quoteReplacement(currValue));
				} else {
					//need to find the Ant property value
					String property = task.getProject().getProperty(extractAntPropertyName(currValue));
					if (property != null) {
						// An Ant-valued key replaces every occurrence at once, including ones the
						// word check above would have skipped, then stops scanning for this key.
						result = regExMatcher.replaceAll(Matcher.quoteReplacement(property));
					} else {
						task.log("ERROR: Ant property not set: " + currValue, Project.MSG_ERR); //$NON-NLS-1$
						result = regExMatcher.replaceAll(Matcher.quoteReplacement("")); //$NON-NLS-1$
					}
					didAntSubstitution = true;
					break;
				}
			}
			// After replaceAll the buffer holds only part of the text, so appending the tail would
			// corrupt the result.
			if (!didAntSubstitution) {
				regExMatcher.appendTail(sb);
				result = sb.toString();
			}
			if (foundMatch) {
				// A key that matched is dropped from the working copy so each variable is used in
				// one pass only.
				iterKey.remove();
			}
		}
		return result;
	}
	
	/**
	    * Get the final value for string with job proeprties
	    * @param pro  - a value maybe link other properties
	    * @param level - the reference level
	    * @param resolvedProperties - the job properties
	    * @param project - ant project
	    * @return String - the final value of the input pro
	    * @throws Exception 
	    */
	public static String getValueWithVariables(String pro,int level,
					Map<String,String> resolvedProperties,Project project) throws Exception {
		String returnValue = null;
		if(pro == null || pro.length() == 0) {
			return returnValue;
		}
		if(project == null || resolvedProperties == null) {
			return returnValue;
		}
		//if there are no variables in the value, just return it
		if(!pro.contains("@{") && !pro.contains("${")) {  //$NON-NLS-1$  //$NON-NLS-2$
			return pro;
		}
		// Each nesting step uses one level; at level 1 referenced values are inserted without
		// further expansion.
		level--;
		Matcher paraMatch = getMatcher(pro,"@\\{([-0-9a-zA-Z_.]+)\\}|\\$\\{([-0-9a-zA-Z_.]+)\\}");  //$NON-NLS-1$
		StringBuffer sb = new StringBuffer();
		while(paraMatch.find()) {
			String jobProName = paraMatch.group(1);
			if(jobProName!=null) {
				// Job property names are looked up in lower case, so the map must use lower-case
				// keys.
				returnValue = resolvedProperties.get(jobProName.toLowerCase());
				if(level>-1) {
					returnValue = getValueWithVariables(returnValue,level,resolvedProperties,project);
				}
				// An unresolved name gives a null value here, which quoteReplacement does not
				// accept.
				paraMatch.appendReplacement(sb,Matcher.quoteReplacement(returnValue));
			}
			String antProNAme = paraMatch.group(2);
			if(antProNAme!=null) {
				returnValue = project.getProperty(antProNAme);
				if(level>-1) {
					returnValue = getValueWithVariables(returnValue,level,resolvedProperties,project);
				}
				paraMatch.appendReplacement(sb,Matcher.quoteReplacement(returnValue));
			}
		}
		paraMatch.appendTail(sb);
		returnValue = sb.toString();
		return returnValue;
	}
	
	public static Matcher getMatcher(String listStr,String pattern) {
		Pattern patt = Pattern.compile(pattern,Pattern.DOTALL + Pattern.CASE_INSENSITIVE);    
		return patt.matcher(listStr);
	}
	
}
