/*
 * Stand-in for the build extensions toolkit's common message texts (com.ibm.team.build.extensions.common.nls.Common).
 */
package com.ibm.team.build.extensions.common.nls;

public class Common {

	public static String COMMON_REQUIRED_PROPERTY = "The required attribute \"property\" is missing or blank."; //$NON-NLS-1$
}
