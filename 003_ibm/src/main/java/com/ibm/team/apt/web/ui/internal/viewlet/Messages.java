/*
 * Holds the user-visible strings for the plan dashboard widgets, marked as a localization bundle
 * so the strings can be translated. Some values contain HTML markup or a ${0} placeholder that
 * callers must fill in or render as HTML.
 */
package com.ibm.team.apt.web.ui.internal.viewlet;

import com.ibm.jdojo.lang.DojoObject;
import com.ibm.jdojo.lang.annotations.LocalizationBundle;

@LocalizationBundle
public class Messages extends DojoObject {

    public static final String ItemPreferenceWidget_NONE= "<i>None</i>";
    /**
     * The ${0} placeholder is replaced with the iteration name by whoever formats this string.
     */
    public static final String PlanChooserWidget_ITERATION = "[${0}]";
    public static final String PlanChooserWidget_PLAN_CHOOSER_TITLE = "Select a Plan";
    public static final String PlanModeChooserWidget_PLAN_MODE_CHOOSER_TITLE = "Select Plan Mode";
    /**
     * Contains an anchor element, so it must be inserted as HTML rather than plain text.
     */
    public static final String PlanModeViewlet_SETTINGS_HINT = "You must select a plan in the widget <a href=\"#\">settings</a>.";
    public static final String PlanModeViewlet_SETTINGS_MISCONFIG = "There seems to be a misconfiguration on the widget <a href=\"#\">settings</a>, please check.";
    

    public static final String PlanStatisticsViewlet_TITLE = "Plan Statistics"; 
    public static final String PlanStatisticsViewlet_SECONDARY_TITLE = " Statistics";
    public static final String PlanStatisticsViewlet_SETTINGS_HINT = "You must select a plan in the widget <a href=\"#\">settings</a>.";
    public static final String PlanStatisticsViewlet_SETTINGS_MISCONFIG = "There seems to be a misconfiguration on the widget <a href=\"#\">settings</a>, please check.";
    public static final String PlanStatisticsViewlet_INVALID_PLAN ="The selected plan is deleted or not accessible. Select a different plan in the widget settings.";
	/**
	 * Describes the case ChartViewer records in its exceeded-groups flag when it stops adding
	 * groups past its limit.
	 */
	public static final String PlanStatisticsViewlet_MAXIMUM_GROUPS_EXCEEDED = "Some groups are not being shown because the maximum number of groups for this chart was exceeded. Excluding empty groups, if any, will allow you to see additional non-empty groups, if any.";
    
    public static final String ColorFiltersChooserWidget_COLOR_FILTERS_CHOOSER_TITLE = "Color Filters";
    public static final String ColorFiltersChooserWidget_COLOR_FILTERS_NOT_DEFINED = "No color filters defined";
    
    public static final String Viewlet_Loading = "Loading...";

}
