/*
 * Renders a change log tree as text lines. The enter/exit overrides decide which entries reach the
 * superclass's handling, and each visit method builds one line for its entry type and writes it
 * through the output given to setOutput. Boolean fields choose whether creators, dates, work
 * items, OSLC links and direction headers appear, and they are read as each line is built.
 * Contributors are formatted through a {key} template filled by substitute, and dates through a
 * SimpleDateFormat pattern. Every writer calls out.writeLine, so setOutput must be called before
 * the visit methods run.
 */
package com.ibm.team.filesystem.rcp.core.internal.changelog;

import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogBaselineEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogChangeSetEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogComponentEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogDirectionEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogOslcLinkEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogVersionableEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogWorkItemEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ContributorDTO;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.scm.common.links.ChangeSetLocationFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

/**
 * Base visitor
 */
public class BaseChangeLogEntryVisitor extends TypedChangeLogEntryVisitor {

	/**
	 * The display switches are read at the moment each line is built, so changing one between
	 * visits affects only the lines written afterwards.
	 */
	private boolean showBaselineCreator = true;
	private boolean showChangeSetCreator = true;
	/**
	 * Contributor template in which each {key} is replaced by the contributor's userid, name,
	 * email or itemid. With the default, a contributor named N with email E renders as "N <E>".
	 */
	private String contribFormat = "{name} <{email}>"; //$NON-NLS-1$
	/**
	 * SimpleDateFormat pattern. A new formatter is built for each date, so an invalid pattern only
	 * fails once a date is actually formatted.
	 */
	private String dateFormat = "yyyy/MM/dd"; //$NON-NLS-1$
	private boolean showBaselineCreationDate = true;
	private boolean showChangeSetCreationDate = true;
	private boolean showChangeSetWorkItem = false;
	private boolean showChangeSetOslcLink = false;
	/**
	 * Controls both whether direction entries pass the enter/exit filter and whether
	 * visitDirection writes its incoming/outgoing line.
	 */
	private boolean showDirectionNodes = true;

	/**
	 * @return the showBaselineCreator
	 */
	public boolean getShowBaselineCreator() {
		return showBaselineCreator;
	}

	/**
	 * @return the showChangeSetCreator
	 */
	public boolean getShowChangeSetCreator() {
		return showChangeSetCreator;
	}

	/**
	 * @return the contribFormat
	 */
	public String getContribFormat() {
		return contribFormat;
	}

	/**
	 * @return the dateFormat
	 */
	public String getDateFormat() {
		return dateFormat;
	}

	/**
	 * @return the showBaselineCreationDate
	 */
	public boolean getShowBaselineCreationDate() {
		return showBaselineCreationDate;
	}

	/**
	 * @return the showChangeSetCreationDate
	 */
	public boolean getShowChangeSetCreationDate() {
		return showChangeSetCreationDate;
	}

	/**
	 * Construct a BaseChangeLogEntryVisitor which displays all changes to output
	 */
	public BaseChangeLogEntryVisitor() {
		super(null);
	}

	/**
	 * Set the output of this visitor
	 * 
	 * @param out
	 */
	public void setOutput(IChangeLogOutput out) {
		this.out = out;
	}

	public static String sanitizeText(String text) {
		return ChangeSetLocationFactory.replaceLineEnding(text, "."); //$NON-NLS-1$
	}

	protected String findComponentName(ChangeLogComponentEntryDTO dto) {
		return dto.getEntryName();
	}

	@Override
	public boolean enter(ChangeLogEntryDTO item) {
		// Hidden entries, namely the root and direction entries when direction nodes are off,
		// return true without the superclass's handling. exit applies the same test, so enter and
		// exit stay paired for each entry.
		if (shouldShow(item))
			return super.enter(item);
		return true;
	}

	@Override
	public void exit(ChangeLogEntryDTO item) {
		if (shouldShow(item))
			super.exit(item);
	}

	private boolean shouldShow(ChangeLogEntryDTO item) {
		// The root entry is never shown, whatever the display settings.
		if ("clentry_root".equals(item.getEntryType())) { //$NON-NLS-1$
			return false;
		}
		if ("clentry_direction".equals(item.getEntryType())) { //$NON-NLS-1$
			return getShowDirectionNodes();
		}
		return true;
	}

	@Override
	protected void visitDirection(ChangeLogEntryDTO parent, ChangeLogDirectionEntryDTO dto) {
		if (getShowDirectionNodes()) {
			String s = Messages.BaseChangeLogEntryVisitor_INCOMING;
			// Any flow direction other than exactly "incoming", including null, is labelled
			// outgoing.
			if (!"incoming".equals(dto.getFlowDirection())) { //$NON-NLS-1$
				s = Messages.BaseChangeLogEntryVisitor_OUTGOING;
			}
			out.writeLine(s);
		}
	}

	@Override
	protected void visitComponent(ChangeLogEntryDTO parent, ChangeLogComponentEntryDTO dto) {
		String output;
		// Change types other than the two named ones, including null, fall through to the plain
		// component message.
		if ("addComponent".equals(dto.getChangeType())) { //$NON-NLS-1$
			output = NLS.bind(Messages.EclipseChangeLogEntryVisitor_COMPONENT_ADDED, findComponentName(dto));
		} else if ("removeComponent".equals(dto.getChangeType())) { //$NON-NLS-1$
			output = NLS.bind(Messages.EclipseChangeLogEntryVisitor_COMPONENT_REMOVED, findComponentName(dto));
		} else {
			output = NLS.bind(Messages.EclipseChangeLogEntryVisitor_COMPONENT, findComponentName(dto));
		}
		out.writeLine(output);
	}

	protected String findChangeSetName(ChangeLogChangeSetEntryDTO dto) {
		// The label is built in layers. The base is the work item numbers if there are any,
		// otherwise the OSLC link names if there are any, either one joined with the comment when
		// the comment is non-empty. With neither, the base is the comment, or a missing-comment
		// message when the comment is null or empty. Work items take precedence when both kinds of
		// link are present. The creator and the date are then bound around this text, each only
		// when enabled and present.
		String text = sanitizeText(dto.getEntryName());
		if (dto.getWorkItems().size() > 0) {
			String wiText = findMultiWorkItemName(dto.getWorkItems());
			if (text != null && !"".equals(text)) //$NON-NLS-1$
				text = NLS.bind(Messages.EclipseChangeLogEntryVisitor_WORKITEM_TEXT_AND_CHANGESET_COMMENT, wiText, sanitizeText(text));
			else
				text = wiText;
		} else if (dto.getOslcLinks().size() > 0) {
			String wiText = findMultiOslcLinkName(dto.getOslcLinks());
			if (text != null && !"".equals(text)) //$NON-NLS-1$
				text = NLS.bind(Messages.EclipseChangeLogEntryVisitor_WORKITEM_TEXT_AND_CHANGESET_COMMENT, wiText, sanitizeText(text));
			else
				text = wiText;
		} else {
			if (text == null || "".equals(text)) //$NON-NLS-1$
				text = Messages.EclipseChangeLogEntryVisitor_MISSING_CHANGESET_COMMENT;
		}
		if (showChangeSetCreator && dto.getCreator() != null) {
			text = NLS.bind(Messages.EclipseChangeLogEntryVisitor_CHANGESET_AND_CREATOR, substituteName(dto.getCreator()), text);
		}
		// A creation date of 0 counts as absent, so no date is added for it.
		if (showChangeSetCreationDate && dto.getCreationDate() != 0L) {
			text = NLS.bind(Messages.EclipseChangeLogEntryVisitor_CHANGESET_AND_DATE, text, substituteDate(new Date(dto.getCreationDate())));
		}
		return text;
	}

	private String findMultiOslcLinkName(List<ChangeLogOslcLinkEntryDTO> oslcLinks) {

		String text;
		// Reached only with a non-empty list. One link shows its own name. Two links use a message
		// holding the first name. Three or more also bind the count of the others, e.g. four links
		// bind the first name and 3.
		if (oslcLinks.size() == 1)
			text = oslcLinks.get(0).getEntryName();
		else if (oslcLinks.size() == 2)
			text = NLS.bind(Messages.BaseChangeLogEntryVisitor_1, oslcLinks.get(0).getEntryName());
		else
			text = NLS.bind(Messages.BaseChangeLogEntryVisitor_0, oslcLinks.get(0).getEntryName(), oslcLinks.size() - 1);
		return text;
	}

	private String findMultiWorkItemName(List<ChangeLogWorkItemEntryDTO> list) {
		// Reached only with a non-empty list. Numbers are folded pairwise through the
		// list-generator message, e.g. items 12, 34 and 56 bind (12, 34) and then (that result,
		// 56). The final message pairs the folded numbers with the first item's name only.
		String numbers = Long.toString(list.get(0).getWorkItemNumber());
		for (int i = 1; i < list.size(); i++) {
			numbers = NLS.bind(Messages.BaseChangeLogEntryVisitor_WORKITEM_LIST_GENERATOR, numbers, Long.toString(list.get(i).getWorkItemNumber()));
		}
		return NLS.bind(Messages.BaseChangeLogEntryVisitor_MULTIPLE_WORKITEM_NUMBERS_AND_SINGLE_NAME, numbers, list.get(0).getEntryName());
	}

	/**
	 * Replaces each {key} in format with bindings.get(key). Keys that are missing or bound to null
	 * produce nothing, and text outside braces is copied unchanged. A '{' with no later '}' is
	 * copied together with the rest of the string. Example: "{name} <{email}>" with name=N and
	 * email=E gives "N <E>", and "a{x" stays "a{x".
	 */
	private String substitute(String format, Map<String, String> bindings) {
		StringBuffer output = new StringBuffer(80);
		// i holds the index of the last consumed '}', so scanning resumes at i+1. Starting it at
		// -1 makes the first copy begin at index 0.
		int i = -1;
		int j = 0;
		int len = format.length();
		// The loop ends only through the breaks, because any '}' found lies at an index below len.
		do {
			j = format.indexOf('{', i);
			if (j == -1) {
				// no start marker, consume the rest
				output.append(format.substring(i + 1, len));
				break;
			}
			// possible start marker
			output.append(format.substring(i + 1, j));
			i = format.indexOf('}', j);
			if (i == -1) {
				// no closing marker
				output.append(format.substring(j, len));
				break;
			}
			// append the string
			String what = format.substring(j + 1, i);
			String with = bindings.get(what);
			if (with != null) {
				output.append(with);
			}
		} while (i < len);

		return output.toString();
	}

	private String substituteName(ContributorDTO contrib) {
		HashMap<String, String> bindings = new HashMap<String, String>();
		// Null contributor fields are stored as null values, which substitute then drops. A
		// contributor with no email under the default template therefore renders as "N <>".
		bindings.put("userid", contrib.getUserId()); //$NON-NLS-1$
		bindings.put("name", contrib.getFullName()); //$NON-NLS-1$
		bindings.put("email", contrib.getEmailAddress()); //$NON-NLS-1$
		bindings.put("itemid", contrib.getContributorItemId()); //$NON-NLS-1$
		return substitute(getContribFormat(), bindings);
	}

	private String substituteDate(Date time) {
		// Built on each call, so it always uses the current pattern from getDateFormat().
		SimpleDateFormat formatter = new SimpleDateFormat(getDateFormat());
		return formatter.format(time);
	}

	@Override
	protected void visitChangeSet(ChangeLogEntryDTO parent, ChangeLogChangeSetEntryDTO dto) {
		out.writeLine(findChangeSetName(dto));
	}

	protected String findBaselineName(ChangeLogBaselineEntryDTO dto) {
		String name = dto.getEntryName();
		// A null or empty name is replaced by the missing-name message before the baseline id is
		// bound in with it.
		if (name == null || "".equals(name)) { //$NON-NLS-1$
			name = Messages.EclipseChangeLogEntryVisitor_BASELINE_NAME_MISSING;
		}
		name = NLS.bind(Messages.EclipseChangeLogEntryVisitor_BASELINE_NUMBER_NAME, dto.getBaselineId(), name);
		if (getShowBaselineCreator() && dto.getCreator() != null) {
			name = NLS.bind(Messages.EclipseChangeLogEntryVisitor_BASELINE_NAME_CREATOR, name, substituteName(dto.getCreator()));
		}
		if (getShowBaselineCreationDate() && dto.getCreationDate() != 0L) {
			name = NLS.bind(Messages.EclipseChangeLogEntryVisitor_BASELINE_NAME_DATE, name, substituteDate(new Date(dto.getCreationDate())));
		}
		return name;
	}

	@Override
	protected void visitBaseline(ChangeLogEntryDTO parent, ChangeLogBaselineEntryDTO change) {
		out.writeLine(NLS.bind(Messages.EclipseChangeLogEntryVisitor_BASELINE_TITLE, findBaselineName(change)));
	}

	protected String findVersionableName(ChangeLogVersionableEntryDTO vDto) {
		return vDto.getEntryName();
	}

	@Override
	protected void visitVersionable(ChangeLogEntryDTO parent, ChangeLogVersionableEntryDTO vDto) {
		out.writeLine(findVersionableName(vDto));
	}

	protected String findWorkItemName(ChangeLogWorkItemEntryDTO dto) {
		return NLS.bind(Messages.BaseChangeLogEntryVisitor_WORKITEM_NUMBER_AND_SUMMARY, dto.getWorkItemNumber(), dto.getEntryName());
	}

	protected String findOlscLinkName(ChangeLogOslcLinkEntryDTO dto) {
		return NLS.bind(Messages.BaseChangeLogEntryVisitor_OSLC_NUMBER_AND_SUMMARY, dto.getEntryName(), dto.getTargetUri());
	}

	@Override
	protected void visitWorkItem(ChangeLogEntryDTO parent, ChangeLogWorkItemEntryDTO workItemDto, boolean inChangeSet) {
		// Work items under a change set are written only when the work-item switch is on. Work
		// items outside a change set are always written.
		if (inChangeSet && !showChangeSetWorkItem)
			return;
		out.writeLine(findWorkItemName(workItemDto));
	}

	@Override
	protected void visitOslcLink(ChangeLogEntryDTO parent, ChangeLogOslcLinkEntryDTO dto) {
		// OSLC link lines are written only when the OSLC switch is on, whatever the parent entry
		// is.
		if (showChangeSetOslcLink)
			out.writeLine(findOlscLinkName(dto));
	}

	/**
	 * set to suppress/show the creator data of a baseline
	 * 
	 * @param show
	 */
	public void setShowBaselineCreator(boolean show) {
		showBaselineCreator = show;
	}

	/**
	 * set to suppress/show the creator data of a changeset
	 * 
	 * @param show
	 */
	public void setShowChangeSetCreator(boolean show) {
		showChangeSetCreator = show;
	}

	/**
	 * set to control how a contributor is shown
	 * 
	 * @param format
	 */
	public void setContributorFormat(String format) {
		contribFormat = format;
	}

	/**
	 * set to control how a date is shown
	 * 
	 * @param format
	 */
	public void setDateFormat(String format) {
		dateFormat = format;
	}

	/**
	 * set to suppress/show the creation date of a baseline
	 * 
	 * @param show
	 */
	public void setShowBaselineCreationDate(boolean show) {
		showBaselineCreationDate = show;
	}

	/**
	 * set to suppress/show the creation date of a changeset
	 * 
	 * @param show
	 */
	public void setShowChangeSetCreationDate(boolean show) {
		showChangeSetCreationDate = show;
	}

	/**
	 * Select whether or not to show work items
	 * 
	 * @param show
	 */
	public void setShowChangeSetWorkItems(boolean show) {
		showChangeSetWorkItem = show;
	}

	public void setShowChangeSetOslcLink(boolean selection) {
		showChangeSetOslcLink = selection;
	}

	/**
	 * Get state of display workitems
	 * 
	 * @return whether work items of change sets are shown
	 */
	public boolean getShowChangeSetWorkItems() {
		return showChangeSetWorkItem;
	}

	public boolean getShowChangeSetOslcLink() {
		return showChangeSetOslcLink;
	}

	public boolean getShowDirectionNodes() {
		return showDirectionNodes;
	}

	public void setShowDirectionNodes(boolean showDirectionNodes) {
		this.showDirectionNodes = showDirectionNodes;
	}

}
