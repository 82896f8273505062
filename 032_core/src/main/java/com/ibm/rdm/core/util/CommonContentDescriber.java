/*
 * Decides whether XML text belongs to a content type. The first line must be the XML declaration,
 * which can also supply the charset. The root tag that follows is checked against an optional
 * namespace prefix, namespace URI and local name, all taken from extension parameters. describe on
 * a stream wraps it in a reader and reuses the same logic, and any failed check yields INVALID.
 */
package com.ibm.rdm.core.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.content.IContentDescriber;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.core.runtime.content.ITextContentDescriber;

public class CommonContentDescriber implements ITextContentDescriber, IExecutableExtension {
	protected static final QualifiedName[] SUPPORTED_OPTIONS = { IContentDescription.CHARSET };
	
	/**
	 * Each field stays null unless setInitializationData finds it, and a null value switches off
	 * that part of the check.
	 */
	String nsPrefix = null;
	String rootTag = null;
	String nsURI = null;

	/**
	 * Returns the text between the first matching pair of quotes after "encoding", trying double
	 * quotes first. For example, <?xml version="1.0" encoding='UTF-8'?> has no double quote after
	 * "encoding", so single quotes are used and the result is UTF-8. It returns null when there is
	 * no encoding or no closing quote.
	 */
	protected String getCharset(String openLine) {
		int pos = openLine.indexOf("encoding"); //$NON-NLS-1$
		if (pos != -1) {
			char quote = '"';
			int start = openLine.indexOf(quote, pos);
			if (start == -1) {
				quote = '\'';
				start = openLine.indexOf(quote, pos);
			}
			if (start != -1 && start < openLine.length()) {
				int end = openLine.indexOf(quote, start + 1);
				if (end != -1) {
					return openLine.substring(start+1, end);
				}
			}
		}
		return null;
	}
	
	public int describe(Reader input, IContentDescription description) throws IOException {
		BufferedReader reader = new BufferedReader(input);
		String line = reader.readLine();
		// The declaration must be the very first line, so leading blank lines make the text
		// INVALID.
		if(line != null && line.startsWith("<?xml ")) { //$NON-NLS-1$
			// matches <?xml
			
			// check the charset
			if(description != null && description.isRequested(IContentDescription.CHARSET)) {				
				// A declaration without an encoding sets the charset property to null.
				description.setProperty(IContentDescription.CHARSET, getCharset(line));
			}
			line = reader.readLine();
			if(line != null) {
				// A root tag that spans several lines is read up to its '>' and joined, so its
				// namespace may sit on any of them.
				for (String next; line.indexOf('>') == -1 && (next = reader.readLine()) != null; ) {
					line += ' ' + next;
				}
				// The root element must start on the second line. A null prefix or URI matches any
				// value.
				if ((nsPrefix == null || line.startsWith('<' + nsPrefix + ':')) &&
						(nsURI == null || line.contains("=\"" + nsURI + "\""))) { //$NON-NLS-1$ //$NON-NLS-2$
					// require node's prefix and namespace
					if (rootTag != null) {
						// match tag					
						int idx = line.indexOf(' ');
						// The tag name ends at the first space, else at '>', else at the end of
						// the line; "<req:doc xmlns:req=..." gives "<req:doc".
						if(idx == -1) {
							idx = line.indexOf('>');
							if(idx == -1) {
								idx = line.length();
							}
						}
						String subStr = line.substring(0, idx);
						// The local name follows the first colon. With no colon, index 0 drops
						// only the leading '<', so "<doc>" also gives "doc".
						idx = subStr.indexOf(':');
						if(idx == -1) {
							idx = 0;
						}
						subStr = subStr.substring(idx + 1);
						
						if(rootTag.equals(subStr)) {
							return IContentDescriber.VALID;								
						} else {
							return IContentDescriber.INVALID;								
						}
					}
					// With no rootTag configured, passing the prefix and URI tests is enough.
					return IContentDescriber.VALID;								
				}
			}
		}
		// Reached when the declaration is missing, there is no second line, or the namespace tests
		// fail.
		return IContentDescriber.INVALID;
	}
	

	public int describe(InputStream input, IContentDescription description) throws IOException {
		// The stream is decoded with the platform default charset, not the encoding declared in
		// the text.
		return describe(new InputStreamReader(input), description);
	}
	
	public QualifiedName[] getSupportedOptions() {
		return SUPPORTED_OPTIONS;
	}
	
	/**
	 * Only a Map is read, and a key missing from it resets that field to null, replacing any
	 * earlier value.
	 */
	public void setInitializationData(IConfigurationElement cfg, String property, Object data) throws CoreException {
		if(data instanceof Map) {
			Map<String,String> params = (Map<String,String>)data;
			nsPrefix = params.get("nsPrefix"); //$NON-NLS-1$
			rootTag = params.get("rootTag"); //$NON-NLS-1$
			nsURI = params.get("nsURI"); //$NON-NLS-1$
		}		
	}
}
