/*
 * Stand-in for the source-control common library's ChangeSetLocationFactory: the text helper the change log uses,
 * replacing each line ending (\r\n, \r or \n) in a text with the given replacement.
 */
package com.ibm.team.scm.common.links;

public class ChangeSetLocationFactory {

	public static String replaceLineEnding(String text, String replacement) {
		if (text == null) {
			return null;
		}
		return text.replaceAll("\r\n|\r|\n", replacement); //$NON-NLS-1$
	}
}
