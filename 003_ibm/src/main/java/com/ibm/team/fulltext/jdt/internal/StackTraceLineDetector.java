package com.ibm.team.fulltext.jdt.internal;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Detects lines of text which match the pattern specified.
 */
public class StackTraceLineDetector {

	private final Pattern fLinePattern;
	
	private final int fTypeGroup, fMethodGroup;
	
	private final char fSeparator;
	
	//Logger
	private static final Log logger = LogFactory.getLog(StackTraceLineDetector.class);
	
	/**
	 * Specifies the maximum length of the line to be checked for
	 * stacks in the error logs.
	 * For example, if the value for the MAXIMUM_STACK_TRACE_LINE_LENGTH
	 * is 20. The stacks in the standard error/ output log lines of
	 * length upto 20 characters will be found, analyzed and the 
	 * in the line are determined.
	 * 
	 * But in case where the line length is more than 20 characters it will
	 * not be checked by the default Pattern Matcher for stacks.
	 */
	private static final int MAXIMUM_STACK_TRACE_LINE_LENGTH = 2000;
	
	/**
	 * This will be used to check if the above rule of restricting the 
	 * stacktrace line length to be parsed is user enabled.
	 * The System property value will decide.
	 */
	private static final String RESTRICT_STACKTRACE_LINE_LENGTH = "com.ibm.team.repository.restrictStackTraceLineLength";  // $NON-NLS-1$

	/**
	 * Can be used if the restriction mentioned in 
	 * {@link #MAXIMUM_STACK_TRACE_LINE_LENGTH}
	 * is set. In case if the default System property value of 2000 is not adequate for the installation,
	 * The System property value can be set with the desired length of the stacktrace line.
	 */
	private static final String STACKTRACE_LINE_LENGTH = "com.ibm.team.repository.stackTraceLineLength";  // $NON-NLS-1$

	/**
	 * Read once when the class loads. A missing property means true, so the line-length limit is
	 * on by default and a later property change has no effect.
	 */
	static boolean restrictStackTraceLength = booleanValue(RESTRICT_STACKTRACE_LINE_LENGTH, true);
	
	/**
	 * Falls back to 2000 when the property is absent or not a valid integer.
	 */
	static int lineLength = Integer.getInteger(STACKTRACE_LINE_LENGTH, MAXIMUM_STACK_TRACE_LINE_LENGTH);
	
	public StackTraceLineDetector(Pattern linePattern, char separator, int typeGroup) {
		this(linePattern, separator, typeGroup, -1);
	}
	
	public StackTraceLineDetector(Pattern linePattern, char separator, int typeGroup, int methodGroup) {
		fLinePattern= linePattern;
		fTypeGroup= typeGroup;
		fMethodGroup= methodGroup;
		fSeparator= separator;
		
	}
	
	public Collection<StackTraceElement> getMatches(String line) {
		List<StackTraceElement> matches = new LinkedList<StackTraceElement>();
		// Lines longer than the limit are never matched, so they yield an empty collection rather
		// than a partial one.
		if (restrictStackTraceLength) {
			if (line.length() <= lineLength)
				getMatches(line, matches);
			else {
				if (logger.isDebugEnabled()) {
					// Logs at most the first 49 characters, so a huge line does not flood the log.
					logger.debug("Skipping the regex matching for line : " //$NON-NLS-1$
							+ line.substring(0, Math.min(49, line.length())) + "... ; of length : " + line.length()); //$NON-NLS-1$
				}
			}
		}
		else {
			getMatches(line, matches);
		}
		return matches;
	}
	
	/**
	 * On a stack overflow while matching, retries with identifier classes
	 * replaced by a simpler non-whitespace class.
	 */
	private Collection<StackTraceElement> getMatches(String line , List<StackTraceElement> matches) {
		Matcher matcher= createMatcher(line);
		try {
			while (matcher.find()) {
				int start= matcher.start();
				int end= matcher.end();
				
				String methodReference= getMethodReference(line, matcher);
				String unqualifiedTypeReference= getUnqualifiedMethodReference(line, matcher);
				matches.add(new StackTraceElement(start, end, methodReference, unqualifiedTypeReference));
			}
		} catch (StackOverflowError e) {
			Pattern oldPattern= matcher.pattern();
			try {

				final String JAVA_IDENTIFIER="[\\w\\p{Sc}<>]"; //$NON-NLS-1$
				final String JAVA_IDENTIFIER2="[\\S]"; //$NON-NLS-1$
				String pattern= oldPattern.pattern();
				// Retries only when the pattern contains this exact identifier class text;
				// otherwise the original error is rethrown.
				if (!pattern.contains(JAVA_IDENTIFIER)) {
					throw e;
				}
				
				// Replaces every occurrence of the class with a non-whitespace class, which may
				// match more than an identifier would.
				String newPatternString= pattern.replace(JAVA_IDENTIFIER, JAVA_IDENTIFIER2);
				matcher.usePattern(Pattern.compile(newPatternString));
				
				matcher.reset();

				boolean found= false;
				while (matcher.find()) {
					found= true;
					int start= matcher.start();
					int end= matcher.end();
					
					String methodReference= getMethodReference(line, matcher);
					String unqualifiedTypeReference= getUnqualifiedMethodReference(line, matcher);
					matches.add(new StackTraceElement(start, end, methodReference, unqualifiedTypeReference));
				}
				// A retry that finds nothing is reported as the original overflow, not as "no
				// matches".
				if (!found) {
					throw e;
				}
			} finally {
				// Restores the pattern so the matcher is left as it was created, whether the retry
				// succeeded or threw.
				matcher.usePattern(oldPattern);
				matcher.reset();
			}
		
		}
		return matches;
	}
	
	protected Matcher createMatcher(String line) {
		return fLinePattern.matcher(line);
	}


	private String getMethodReference(String line, Matcher matcher) {
		// With no method group, the reference is just the type text, e.g. "a.b.C".
		if (fMethodGroup == -1)
			return line.substring(matcher.start(getTypeGroup()), matcher.end(getTypeGroup()));
		StringBuilder	buffer= new StringBuilder();
		buffer.append(line.substring(matcher.start(getTypeGroup()), matcher.end(getTypeGroup())));
		buffer.append(fSeparator);	
		buffer.append(line.substring(matcher.start(getMethodGroup()), matcher.end(getMethodGroup())));	
		return buffer.toString();

	}
	
	private String getUnqualifiedTypeReference(String line, Matcher matcher) {
		int start= matcher.start(getTypeGroup());
		int end= matcher.end(getTypeGroup());
		// Drops the qualifier after the last separator inside the type group; for "a.b.C" with '.'
		// this gives "C". A '\0' separator leaves the text unchanged.
		if (end > 0 && fSeparator != '\0') {
			int index= line.lastIndexOf(fSeparator, end - 1);
			if (index > -1 
				&& start < index 
				&& index < end) {
				start= index + 1;
			}
		}	
		return line.substring(start, end);	
		
	}

	private String getUnqualifiedMethodReference(String line, Matcher matcher) {
		StringBuilder	buffer= new StringBuilder();
		// Without a method group this returns an empty string, not the type.
		if (fMethodGroup > -1) {
			buffer.append(getUnqualifiedTypeReference(line, matcher));
			buffer.append(fSeparator);
			buffer.append(line.substring(matcher.start(getMethodGroup()), matcher.end(getMethodGroup())));
		}
		return buffer.toString();

	}
	
	protected int getTypeGroup() {
		return fTypeGroup;
	}
	
	protected int getMethodGroup() {
		return fMethodGroup;
	}

	private static boolean booleanValue(String propName, boolean defaultValue) {
		boolean val;
		String prop = System.getProperty(propName);
		if (prop == null) {
			val = defaultValue;
		} else {
			// Any value other than a case-insensitive "true" after trimming counts as false.
			val = Boolean.valueOf(prop.trim()).booleanValue();
		}
		return val;
	}
}
