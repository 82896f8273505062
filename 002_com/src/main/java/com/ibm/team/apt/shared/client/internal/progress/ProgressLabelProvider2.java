/*
 * Turns an IProgressInformation into the numbers, short texts and HTML tooltip of a progress bar,
 * mixing two units: complexity, whose label and short unit come from the options, and time in
 * hours. The constructor reads the options once into final fields; mentionComplexity then decides,
 * per element, whether complexity figures are shown beside time. Fill level and done range average
 * the two units, while projection and delta direction compare step progress with real-time
 * progress. getAllDescriptions briefly turns off the inherited _showLabels flag, which
 * getOpenCloseText and getQualityText read, and restores it afterwards.
 */
package com.ibm.team.apt.shared.client.internal.progress;

import com.ibm.jdojo.util.JSArray;
import com.ibm.jdojo.util.JSMath;
import com.ibm.jdojo.util.JSStrings;
import com.ibm.jdojo.util.NLS;
import com.ibm.team.apt.api.common.planning.IProgressInformation;
import com.ibm.team.apt.api.common.planning.IProgressInformation.Unit;
import com.ibm.team.apt.api.common.planning.IProgressLabelProvider;

public class ProgressLabelProvider2 extends AbstractProgressLabelProvider implements IProgressLabelProvider {

	private static final String EMPTY = "";

	// fields for what entity does the progress object
	private final boolean fForTopLevelWorkItemType;

	// configuration fields for how to label the units
	private final String fComplexityLabel;
	private final String fComplexityUnit;

	public ProgressLabelProvider2(final LabelProviderOptions options) {
		super(options);

		// configure label for what the milestone applies to
		fForTopLevelWorkItemType = getParameterValue(options, "topLevelWorkItemType", String.valueOf(false)) == String.valueOf(true);

		// configure complexity units
		fComplexityLabel = getParameterValue(options, "complexityLabel", EMPTY);
		fComplexityUnit = getParameterValue(options, "complexityUnit", EMPTY);
	}

	/**
	 * The default is used only for a null options object or a null parameter; an empty parameter
	 * value is returned unchanged.
	 */
	private String getParameterValue(final LabelProviderOptions option, final String name, final String defaultValue) {
		if (option == null) {
			return defaultValue;
		}
		String value = option.getParameter(name);
		if (value == null) {
			value = defaultValue;
		}
		return value;
	}

	/**
	 * Both units weigh the same even when one has no estimates, e.g. complexity 0.4 and time 0.8
	 * give 0.6.
	 */
	public double getFillLevel(final IProgressInformation element) {
		return avg(_getFillLevelForUnit(Unit.COMPLEXITY, element), _getFillLevelForUnit(Unit.TIME, element));
	}

	/**
	 * When complexity is in play, the result always starts at 0 and only the end is derived; the
	 * time-only case returns the inherited time range as it is.
	 */
	public double[] getDoneRange(final IProgressInformation element) {
		double[] rangeTime = _getDoneRangeForUnit(Unit.TIME, element);
		if (!mentionComplexity(element)) {
			// complexity values is not in use. earn based on time only.
			return rangeTime;
		}
		double[] rangeComplexity = _getDoneRangeForUnit(Unit.COMPLEXITY, element);
		// No time steps done or left means time carries no information, so the complexity end
		// stands alone. Otherwise both ends are averaged, e.g. 0.5 and 0.7 give {0, 0.6}.
		if (element.getStepsDone(Unit.TIME) == 0 && element.getStepsLeft(Unit.TIME) == 0) {
			// complexity values is in use but time values is not. earn based on
			// complexity only.
			return new double[] { 0d, rangeComplexity[1] };
		}
		return new double[] { 0d, avg(rangeComplexity[1], rangeTime[1]) };
	}

	public double[] getProjectionRange(final IProgressInformation element) {
		if (element != null && element.isRealTimeSpecified()) {
			double stepsProgress = mentionComplexity(element) ? element.getStepsProgress(Unit.COMPLEXITY) : element.getStepsProgress(Unit.TIME);

			// The first element is the smaller of step progress and real-time progress, the second
			// their gap: steps 0.6 against real 0.4 gives {0.4, 0.2}, steps 0.3 against real 0.5
			// gives {0.3, 0.2}.
			double ratio = stepsProgress - element.getRealTimeProgress();
			if (ratio > 0) {
				return new double[] { stepsProgress - ratio, ratio };
			} else {
				return new double[] { stepsProgress, -ratio };
			}
		} else {
			// {-1, -1} marks that there is no projection, either because there is no element or
			// because no real time is given.
			return new double[] { -1d, -1d };
		}
	}

	/**
	 * Same difference as the projection ratio, so a positive result means step progress leads
	 * real-time progress; 0 without real time.
	 */
	public double getDeltaDirection(final IProgressInformation element) {
		if (element != null && element.isRealTimeSpecified()) {
			return (mentionComplexity(element) ? element.getStepsProgress(Unit.COMPLEXITY) : element.getStepsProgress(Unit.TIME)) - element.getRealTimeProgress();
		} else {
			return 0d;
		}
	}

	/**
	 * Checked in order, so a missing configuration hides "No Work"; null means none of these
	 * conditions applies.
	 */
	public String getMessage(final IProgressInformation element) {
		// handling the familiar conditions and the mix of units (complexity and
		// time)
		if (element == null) {
			return EMPTY;
		} else if (!hasUnitsConfigured()) {
			return "Complexity Attribute Not Defined";
		} else if (element.getCount() == 0) {
			return "No Work";
		} else if (element.getOpenCount() > 0 && element.getEstimatedCount(Unit.TIME) + element.getEstimatedCount(Unit.COMPLEXITY) == 0) {
			return "No Work Estimated";
		}
		return null;
	}

	public String getQualityText(final IProgressInformation element) {
		String result = "--"; // default
		// for no
		// data
		if (element != null && element.getCount() != 0 && !element.isAllWorkDone()) {
			boolean noComplexity = element.getEstimatedCount(Unit.COMPLEXITY) == 0;
			boolean noTime = element.getEstimatedCount(Unit.TIME) == 0;
			double value;
			// Exactly one unit estimated uses that unit's quality alone; otherwise the two are
			// averaged, since the sum times 50 is their mean in percent, e.g. 0.8 and 0.6 give
			// 70%.
			if (noComplexity ^ noTime) {
				// handling the various combinations not yet done
				value = noComplexity ? element.getQualityOfPlanning(Unit.TIME) * 100 : element.getQualityOfPlanning(Unit.COMPLEXITY) * 100;
			} else {
				value = (element.getQualityOfPlanning(Unit.COMPLEXITY) + element.getQualityOfPlanning(Unit.TIME)) * 50;
			}
			result = NLS.bind("${0}%", JSMath.round(value));
		}

		// The prefix is added even to the "--" placeholder.
		if (_showLabels) {
			result = NLS.bind("Estimated: ${0}", result);
		}

		return result;
	}

	@Override
	public String getProgressText(final IProgressInformation element) {
		if (element == null) {
			return "--";
		}

		String complexityPart = null;
		String timePart = null;

		// Complexity appears when mentioned even with zero steps, whereas time needs a positive
		// step count.
		if (mentionComplexity(element)) {
			complexityPart = NLS.bind("${0}/${1}${2}", element.getStepsDone(Unit.COMPLEXITY), element.getSteps(Unit.COMPLEXITY), getUnitsShortLabel(Unit.COMPLEXITY));
		}
		if (element.getSteps(Unit.TIME) > 0) {
			timePart = NLS.bind("${0}/${1}${2}", _toHours(element.getStepsDone(Unit.TIME)), _toHours(element.getSteps(Unit.TIME)), getUnitsShortLabel(Unit.TIME));
		}

		// Exactly one part present is returned alone; both are joined with a bar; neither gives
		// "--".
		if (complexityPart != null ^ timePart != null) {
			return complexityPart != null ? complexityPart : timePart;
		} else if (complexityPart != null && timePart != null) {
			// both part exist
			return NLS.bind("${0} | ${1}", complexityPart, timePart);
		} else {
			return "--";
		}
	}

	public String getTooltipText(final IProgressInformation element) {
		if (element == null) {
			return EMPTY;
		} else {
			JSArray<String> lines = JSArray.create();
			// The header comes first, then the description table, all joined by newlines inside
			// the tooltip div.
			lines.push(NLS.bind("<span class=\"header\">${0}</span>", "Progress Report"));
			renderDescriptionsAsTable(new JSArray<IDescription>(getAllDescriptions(element)), lines);
			return JSStrings.substitute("<div class=\"com-ibm-team-apt-progressTooltip\">${0}</div>", lines.join("\n")); //$NON-NLS-1$
		}
	}

	/**
	 * Order is complexity progress and expectation, time progress and expectation, the qualities,
	 * then items completed; expectation entries are null without real time and are skipped.
	 */
	public IDescription[] getAllDescriptions(final IProgressInformation element) {
		// list descriptions for all parts which was described in work item
		// estimate
		JSArray<IDescription> result = new JSArray<IDescription>();
		if (element != null) {
			if (mentionComplexity(element)) {
				pushIfNotNull(result, getWorkProgressTextForUnit(Unit.COMPLEXITY, element));
				pushIfNotNull(result, getWorkExpectedTextForUnit(Unit.COMPLEXITY, element));
			}
			pushIfNotNull(result, getWorkProgressTextForUnit(Unit.TIME, element));
			pushIfNotNull(result, getWorkExpectedTextForUnit(Unit.TIME, element));

			if (mentionComplexity(element)) {
				pushIfNotNull(result, getQualityTextForUnit(Unit.COMPLEXITY, element));
			}
			pushIfNotNull(result, getQualityTextForUnit(Unit.TIME, element));

			Description desc = new Description();
			desc.label = "Items Completed:";

			// With labels off, getOpenCloseText yields the bare percentage instead of "Closed: …";
			// the finally block puts the old value back even if a call throws.
			boolean oldShowLabel = _showLabels;
			_showLabels = false;
			try {
				desc.value = NLS.bind("${0} of ${1} (${2})", element.getCloseCount(), element.getCount(), getOpenCloseText(element));
			} finally {
				_showLabels = oldShowLabel;
			}
			pushIfNotNull(result, desc);
		}

		return (IDescription[]) result.toArray();
	}

	@Override
	public String getOpenCloseText(final IProgressInformation element) {
		String result = "--";
		if (element != null) {
			// The closed ratio is scaled and rounded, e.g. 0.375 becomes 38%.
			result = NLS.bind("${0}%", JSMath.round(element.getClosedRatio() * 100));
		}
		if (_showLabels) {
			result = NLS.bind("Closed: ${0}", result);
		}
		return result;
	}

	/**
	 * Returns HTML only while the complexity settings are incomplete, otherwise null.
	 */
	public String getConfigurationMissingMessage() {
		if (!hasUnitsConfigured()) {
			JSArray<String> lines = JSArray.create();
			lines.push(JSStrings.substitute("<span class=\"header\">${0}</span>", "Missing Configuration"));
			lines.push("Complexity Attribute is not defined. Open the <strong><!--INSERT(PROJECT_AREA_LINK)-->Project Area<!--INSERT_END--></strong> editor, select the <strong>Process Configuration</strong> tab, and navigate to <strong>Project Configuration &gt; Iteration Plan &gt; Work Item Complexity Attribute</strong> to select a work item attribute which stands for complexity.");
			return lines.join("<br />"); //$NON-NLS-1$
		}
		return null;
	}

	// units available?
	private boolean hasUnitsConfigured() {
		// A label without a unit, or the reverse, still counts as not configured.
		return fComplexityLabel != null && fComplexityLabel.length() > 0 && fComplexityUnit != null && fComplexityUnit.length() > 0;
	}

	private boolean mentionComplexity(final IProgressInformation element) {
		// The top-level flag forces complexity figures even when no complexity steps exist.
		return fForTopLevelWorkItemType || element.getSteps(Unit.COMPLEXITY) > 0;
	}

	@Override
	protected Description getQualityTextForUnit(final Unit unit, final IProgressInformation element) {
		Description desc = new Description();
		desc.label = NLS.bind("Items with '${0}':", getUnitsLabel(unit));
		desc.value = _getQualityTextForUnit(unit, element);
		return desc;
	}

	@Override
	protected Description getWorkProgressTextForUnit(final Unit unit, final IProgressInformation element) {
		Description desc = new Description();
		desc.label = NLS.bind("${0} Done:", getUnitsLabel(unit));
		desc.value = NLS.bind("${0} of ${1} (${2}%)", formatByUnit(unit, element.getStepsDone(unit)), formatByUnit(unit, element.getSteps(unit)), JSMath.round(element.getStepsProgress(unit) * 100));
		return desc;
	}

	@Override
	protected Description getWorkExpectedTextForUnit(final Unit unit, final IProgressInformation element) {
		if (element != null && element.isRealTimeSpecified()) {
			// The sign of the per-unit direction picks the wording, while the amount is the
			// absolute done delta rounded first, e.g. -2.4 becomes "Behind by 2" plus the unit's
			// short label.
			double dir = _getDeltaDirectionForUnit(unit, element);
			String pattern = dir > 0 ? "Ahead by ${0}${1}" : dir < 0 ? "Behind by ${0}${1}" : "On Time";
			String message = NLS.bind(pattern, formatByUnit(unit, JSMath.round(JSMath.abs(element.getStepsDoneDelta(unit)))), getUnitsShortLabel(unit));
			Description desc = new Description();
			desc.label = NLS.bind("Expected ${0}:", getUnitsLabel(unit));
			// The expected amount is shown first, with the ahead or behind message in parentheses.
			desc.value = JSStrings.substitute("${0} (${1})", formatByUnit(unit, element.getStepsDoneExpected(unit)), message);
			return desc;
		}
		return null;
	}

	/**
	 * Time goes through the hours formatter and complexity through the general one; any other unit
	 * falls back to plain number text.
	 */
	private String formatByUnit(final Unit unit, final double value) {
		switch (unit) {
		case TIME:
			return _toHours(value);
		case COMPLEXITY:
			return _format(value);
		default:
			return String.valueOf(value);
		}
	}

	public String getUnitsLabel(final Unit unit) {
		return unit == Unit.COMPLEXITY ? fComplexityLabel : "Hours";
	}

	public String getUnitsShortLabel(final Unit unit) {
		return unit == Unit.COMPLEXITY ? fComplexityUnit : "hrs";
	}

	public Unit getSizingUnit() {
		// Always throws, so callers cannot ask this provider for a single sizing unit.
		throw new RuntimeException("not supported");
	}

	private static <T> void pushIfNotNull(final JSArray<T> array, final T element) {
		if (element != null) {
			array.push(element);
		}
	}

	/**
	 * An empty argument list would give 0 divided by 0; every call here passes two values.
	 */
	private static double avg(final double... values) {
		double result = 0;
		for (int i = 0; i < values.length; i++) {
			result += values[i];
		}
		return result / values.length;
	}

}
