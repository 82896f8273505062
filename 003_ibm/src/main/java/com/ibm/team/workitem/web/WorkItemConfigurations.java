/*
 * Static helpers that read work item feature switches from the shared Configurations singleton
 * under the work item component id, turning stored entries into booleans or a number for the web
 * UI.
 */
package com.ibm.team.workitem.web;

import com.ibm.jdojo.lang.DojoObject;
import com.ibm.jdojo.util.JSNumbers;
import com.ibm.team.rtc.foundation.web.Configurations;
import com.ibm.team.rtc.foundation.web.InitializationDataTypes;
import com.ibm.team.rtc.foundation.web.ui.util.HTML5Features;
import com.ibm.team.workitem.shared.common.Constants;

public class WorkItemConfigurations extends DojoObject {

	public static boolean showNewLinks() {
		boolean supportDragAndDrop = HTML5Features.FileApi.isSupported();
		// New links are shown only when the browser supports the File API and the old links switch
		// is not enabled.
		if (supportDragAndDrop && !Configurations.getInstance().isEnabled(
				Constants.WORKITEM_COMPONENT_ID,
				Constants.WORKITEM_CONFIGURATION_OLD_LINKS, true)) {
			return true;
		}
		return false;
	}

	public static boolean isVotingEnabled() {
		return Configurations.getInstance().isEnabled(
				Constants.WORKITEM_COMPONENT_ID,
				Constants.WORKITEM_CONFIGURATION_ENABLE_VOTING);
	}

	public static boolean isExportUsingUSLocale() {
		return Configurations.getInstance().isEnabled(
				Constants.WORKITEM_COMPONENT_ID,
				Constants.WORKITEM_EXPORT_USING_US_LOCALE);
	}

	public static boolean isExtendedRichTextEnabled() {
		return Configurations.getInstance().isEnabled(
				Constants.WORKITEM_COMPONENT_ID,
				Constants.WORKITEM_CONFIGURATION_EXTENDED_RICH_TEXT);
	}

	public static int getComboContributorLimit() {
		InitializationDataTypes.Configuration configuration = Configurations.getInstance()
				.getConfiguration(Constants.WORKITEM_COMPONENT_ID,
						Constants.WORKITEM_CONFIGURATION_COMBO_CONTRIBUTOR_LIMIT);
		// Without a stored entry the limit falls back to 50; a present value is parsed from its
		// string form.
		if (configuration != null) {
			return (int) JSNumbers.parseInt(configuration.value);
		}
		return 50;
	}

}
