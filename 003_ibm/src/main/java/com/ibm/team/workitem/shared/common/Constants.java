/*
 * Holds the work item component id and the configuration keys read under it; each @Inline
 * annotation repeats its constant's literal in quoted form, so both must change together.
 */
package com.ibm.team.workitem.shared.common;

import com.ibm.jdojo.lang.annotations.Inline;

public class Constants
{
	@Inline("\"com.ibm.team.workitem\"")
	public static final String WORKITEM_COMPONENT_ID= "com.ibm.team.workitem"; //$NON-NLS-1$
	
	@Inline("\"oldlinks.presentation\"")
	public static final String WORKITEM_CONFIGURATION_OLD_LINKS= "oldlinks.presentation"; //$NON-NLS-1$

	@Inline("\"enableVoting\"")
	public static final String WORKITEM_CONFIGURATION_ENABLE_VOTING= "enableVoting"; //$NON-NLS-1$

	@Inline("\"exportUsingUSLocale\"")
	public static final String WORKITEM_EXPORT_USING_US_LOCALE=  "exportUsingUSLocale"; //$NON-NLS-1$

	@Inline("\"enableExtendedRichTextPresentation\"")
	public static final String WORKITEM_CONFIGURATION_EXTENDED_RICH_TEXT=  "enableExtendedRichTextPresentation"; //$NON-NLS-1$

	/**
	 * Key for the contributor limit, whose stored value is parsed as a number.
	 */
	@Inline("\"contributor.limit\"")
	public static final String WORKITEM_CONFIGURATION_COMBO_CONTRIBUTOR_LIMIT= "contributor.limit"; //$NON-NLS-1$	
}
