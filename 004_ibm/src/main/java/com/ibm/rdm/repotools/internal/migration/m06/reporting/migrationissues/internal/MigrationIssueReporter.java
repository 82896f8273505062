/*
 * Collects migration issues reported against error objects, logs each one as it arrives, and at
 * the end renders a report of them. Issues are keyed by the error object's identifier in a shared
 * map, and both the log summary and the file report read that map. reportIssue fills the map and
 * logs each issue at once. issuesSummary renders the report through writeIssueReport into a log
 * buffer at the requested severity, then writes a full INFO-level report to a file. The report has
 * a header, then per-message counts, then details grouped by project, component and module.
 * Display titles come from a TitleCache that cacheArtifactTitle fills.
 */
package com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.internal;

import com.google.common.base.Optional;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.Jaf06Util;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.Migration06PerfMetrics;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.IErrorMessage;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.IErrorObject;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.IMigrationIssueReporter;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.IssueMessageId;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.IssueSeverity;
import com.ibm.rdm.repotools.nls.Messages;
import com.ibm.rdm.service.artifacts.model.IArtifact;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reporting and summarising share the issues map and the title cache; a summary reflects whatever
 * has been stored at the moment it runs.
 */
@SuppressWarnings("nls")
public final class MigrationIssueReporter implements IMigrationIssueReporter {

	// Cache that stores the issues of each error object by its identifier.
	// This is populated during reportIssue().
	private ConcurrentHashMap<String, HashSet<Issue>> issues = new ConcurrentHashMap<String, HashSet<Issue>>();

	/**
	 * Shared by all instances; carries both the per-issue messages and the final summary.
	 */
	private static Log logger = LogFactory.getLog(MigrationIssueReporter.class);
	/**
	 * Supplies display names and the sort key used when listing error objects; entries are added
	 * through cacheArtifactTitle.
	 */
	private TitleCache titleCache = new TitleCache();

	/**
	 * Placed between a message's text and its count in the per-message totals.
	 */
	private static final String SEPARATOR = ": ";

	/**
	 * One indent level is four spaces, so indent(3) yields twelve spaces.
	 */
	private static final String INDENT = "    ";
	/**
	 * Used as map keys when a context Optional is null or absent, and compared against when
	 * printing, so a real project or component carrying this exact text is handled the same as a
	 * missing one.
	 */
	private static final String UNDEFINEDPROJECT = "undefinedProject";
	private static final String UNDEFINEDCOMPONENT = "undefinedComponent";

	/*
	 * An immutable container object representing an issue reported against an
	 * artifact during the migration.
	 */
	private static class Issue {
		private final IErrorObject errorObject;
		private final IErrorMessage errorMessage;
		private final IssueSeverity severity;

		public Issue(IErrorObject errorObject, IErrorMessage errorMessage, IssueSeverity severity) {
			this.errorObject = errorObject;
			this.errorMessage = errorMessage;
			this.severity = severity;
		}

		public IErrorObject getErrorObject() {
			return errorObject;
		}

		public IErrorMessage getErrorMessage() {
			return errorMessage;
		}

		public IssueSeverity getErrorSeverity() {
			return severity;
		}

		/**
		 * Equality and hash use only the error object and message, not severity, so reporting the
		 * same object and message again at another severity keeps the first stored Issue and its
		 * severity.
		 */
		@Override
		public boolean equals(Object o) {
			if (o == null) {
				return false;
			}
			if (!(o instanceof Issue)) {
				return false;
			}

			Issue issue = (Issue) o;
			if (Objects.equals(issue.errorObject, this.errorObject) && Objects.equals(issue.errorMessage, this.errorMessage)) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			return Objects.hash(this.errorObject, this.errorMessage);
		}
	}

	/**
	 * Saves reported issue to the issue cache - Each error object identifier
	 * can have multiple issues; an issue already stored is not added again.
	 * 
	 * 
	 * @param issue
	 */
	private void saveIssue(Issue issue) {
		// Two different IErrorObject instances with the same identifier share one set of issues.
		IErrorObject errorObject = issue.getErrorObject();
		String objectKey = errorObject.getIdentifier(); // Use the identifier as the key
		// The first report for an identifier creates its set, and the add below follows, so every
		// stored set holds at least one issue.
		HashSet<Issue> issueList = issues.computeIfAbsent(objectKey, key -> new HashSet<Issue>());
		if (!issueList.contains(issue)) {
			issueList.add(issue);
		}
		issues.put(objectKey, issueList);
	}

	/**
	 * Appends level copies of INDENT; a level of zero or less gives an empty builder.
	 */
	private StringBuilder indent(int level) {
		StringBuilder indentString = new StringBuilder();

		for (int i = 0; i < level; i++) {
			indentString.append(INDENT);
		}

		return indentString;
	}

	/*
	 * Writes an error message to the output log.
	 */
	private void reportError(Issue issue) {
		// Logged at info for every severity, binding the object identifier and the message text
		// into the error template.
		String errorString = RRSNLS.bind(((Messages) RRSNLS.getNLS(Messages.class)).migrationIssueReporting_errorMsgTemplate,
				new Object[] { issue.getErrorObject().getIdentifier(), issue.getErrorMessage().getMessage() });
		logger.info(errorString);
	}

	/*
	 * Returns a formatted issue description, including a recommendation if
	 * appropriate.
	 */
	private StringBuilder getFormattedIssueInformation(Issue issue, int baseIndent) {
		StringBuilder issueString = new StringBuilder();
		// Message at the base indent; the explanation goes one level deeper and is itself passed
		// through bind with no arguments before being placed in the explanation template.
		issueString.append(indent(baseIndent) + issue.getErrorMessage().getMessage() + System.lineSeparator());
		issueString.append(indent(baseIndent + 1) + RRSNLS.bind(((Messages) RRSNLS.getNLS(Messages.class)).migrationIssueReporting_explanation,
				new Object[] { RRSNLS.bind(issue.errorMessage.getExplanation(), new Object[0]) }) + System.lineSeparator());
		String userAction = issue.errorMessage.getUserAction();
		// The recommendation line is added only when the user action is neither null nor empty.
		if (userAction != null && !userAction.isEmpty()) {
			issueString.append(indent(baseIndent + 1) + RRSNLS.bind(((Messages) RRSNLS.getNLS(Messages.class)).migrationIssueReporting_recommendation, new Object[] { userAction })
					+ System.lineSeparator());
		}
		return issueString;
	}

	/*
	 * Returns the opening text of the issue summary report, including the
	 * number of issues reported.
	 */
	private StringBuilder getSummaryHeader(Duration elapsedTime, Migration06PerfMetrics metrics, int artifactFailures, IssueSeverity severity) {
		StringBuilder header = new StringBuilder();
		header.append(System.lineSeparator());
		// Elapsed time is rendered in hours, minutes and seconds from its millisecond value.
		header.append(RRSNLS.bind(((Messages) RRSNLS.getNLS(Messages.class)).migrationIssueReporting_migrationDuration,
				new Object[] { DurationFormatUtils.formatDurationHMS(elapsedTime.toMillis()) }));
		header.append(System.lineSeparator());
		// The outcome line is chosen as follows: problems detected gives the failure text;
		// otherwise any stored error object of any severity gives the no-failure text; otherwise
		// the no-issues text. The whole metrics block is skipped when metrics is null.
		if (metrics != null) {
			if (metrics.getProblemsDetected() != null) {
				header.append(((Messages) RRSNLS.getNLS(Messages.class)).migrationIssueReporting_migrationFailure);
			} else if (issues.keySet().size() > 0) {
				header.append(((Messages) RRSNLS.getNLS(Messages.class)).migrationIssueReporting_migrationNoFailure);
			} else {
				header.append(((Messages) RRSNLS.getNLS(Messages.class)).migrationIssueReporting_noIssues);
			}
			header.append(System.lineSeparator());
			header.append(RRSNLS.bind(((Messages) RRSNLS.getNLS(Messages.class)).migrationIssueReporting_perfOutput, new Object[] { metrics.getConceptsSaved(),
					metrics.getConceptsSkipped(), metrics.getTotalStatesProcessed(), metrics.getTotalFailures() }));
		}
		header.append(System.lineSeparator());
		// Only exactly one issue uses the singular heading; zero uses the plural one, for example
		// "0".
		if (artifactFailures == 1) {
			header.append(RRSNLS.bind(((Messages) RRSNLS.getNLS(Messages.class)).migrationIssueReporting_oneIssueHeading, new Object[] { severity.getDisplayName() }));
		} else {
			header.append(RRSNLS.bind(((Messages) RRSNLS.getNLS(Messages.class)).migrationIssueReporting_multipleIssueHeading, new Object[] { String.valueOf(artifactFailures),
					severity.getDisplayName() }));
		}
		header.append(System.lineSeparator());
		return header;
	}

	/*
	 * Returns the heading of the artifact list section of the summary report.
	 */
	private String getErrorObjectHeading() {
		return ((Messages) RRSNLS.getNLS(Messages.class)).migrationIssueReporting_errorObjectsHeading;
	}

	private String getDetailsHeader() {
		return RRSNLS.bind(((Messages) RRSNLS.getNLS(Messages.class)).migrationIssueReporting_detailsHeading, new Object[0]);
	}

	/**
	 * The identifier fills the third slot only when it differs from the display name; when they
	 * match, a single space is bound there instead, so it is not shown twice.
	 */
	private String getResourceDetails(String message, String displayName, String info, String identifier) {
		String identifierReplace = " ";

		if (!displayName.equals(identifier)) {
			identifierReplace = identifier;
		}

		return RRSNLS.bind(message, new Object[] { displayName, info, identifierReplace });
	}

	/**
	 * Combines the cached display for the object with the issue's severity name.
	 */
	private String getErrorObjectDisplay(Issue issue) {
		return RRSNLS.bind(((Messages) RRSNLS.getNLS(Messages.class)).migrationIssueReporting_errorObjects,
				new Object[] { titleCache.getCachedDisplay(issue.getErrorObject()), issue.getErrorSeverity().getDisplayName() });
	}

	/**
	 * Lets writeIssueReport write either into a StringBuilder or a file writer; append may throw
	 * IOException for the file case.
	 */
	@FunctionalInterface
	private interface SummaryWriter {
		void append(String string) throws IOException;
	}

	/*
	 * Counts the stored issues whose severity value is at most the given
	 * level.
	 */
	private int getTotalNumberOfIssuesForSeverityLevel(IssueSeverity severity) {
		// Counts issues, not objects: an object with two qualifying issues adds two.
		Set<String> errorObjectIds = issues.keySet();
		int totalIssues = 0;
		for (String errorObjectId : errorObjectIds) {
			for (Issue issue : issues.get(errorObjectId)) {
				if (issue.severity.getSeverity() <= severity.getSeverity()) {
					++totalIssues;
				}
			}
		}
		return totalIssues;
	}

	/**
	 * Reads every project area, archived ones included, and keeps the name of each whose URL is in
	 * the set; URLs with no match are left out of the map. Any service failure propagates to the
	 * caller.
	 */
	private Map<String, String> findProjectNames(Set<String> projectUrls) throws Exception {
		IProjectAreaService projectAreaService = (IProjectAreaService) ServiceManager.getService(this, IProjectAreaService.class);
		List<IJAFProjectArea> projectAreas = projectAreaService.getProjectAreasIncludeArchived();

		Map<String, String> nameMap = new HashMap<String, String>();

		for (IJAFProjectArea projectArea : projectAreas) {
			if (projectUrls.contains(projectArea.getUrl())) {
				nameMap.put(projectArea.getUrl(), projectArea.getName());
			}
		}
		return nameMap;
	}

	/**
	 * Looks up the component by the last segment of its URI; null or empty input, or any failure
	 * during lookup, gives null, and the caller then keeps the cached title.
	 */
	private String getComponentName(String componentUri) {
		if (componentUri == null || componentUri.isEmpty()) {
			return null;
		}

		try {
			return Jaf06Util.getComponent(Jaf06Util.uriToLastSegment(componentUri)).getName();
		} catch (Exception e) {
			// No name if the component lookup fails.
		}

		return null;
	}

	/**
	 * All issues in a set share this identifier, so whichever the iterator yields first supplies
	 * the object for it.
	 */
	private IErrorObject getErrorObject(String errorObjectId) {
		HashSet<Issue> errorList = issues.get(errorObjectId);
		if (errorList != null) {
			Issue firstIssue = errorList.iterator().next();
			if (firstIssue != null) {
				return firstIssue.getErrorObject();
			}
		}

		return null;
	}

	/**
	 * A null Optional is treated the same as an absent one and gives the default value.
	 */
	private String getContext(String initialValue, Optional<String> context) {
		if (context == null || !context.isPresent()) {
			return initialValue;
		} else {
			return context.get();
		}
	}

	private String getProject(Optional<String> project) {
		return getContext(UNDEFINEDPROJECT, project);
	}

	private String getComponent(Optional<String> component) {
		return getContext(UNDEFINEDCOMPONENT, component);
	}

	/**
	 * The empty-string default is what getIssuesAndModule reads as "no module", so no module
	 * heading is printed.
	 */
	private String getModule(Optional<String> module) {
		return getContext("", module);
	}

	/**
	 * Builds project, then component, then module, then a queue of error objects, using only
	 * issues within the severity level. An object with two qualifying issues is added twice to the
	 * same queue, so that queue's size is 2 for one context pair.
	 */
	private Map<String, Map<String, Map<String, Queue<IErrorObject>>>> groupByProjectComponentModule(IssueSeverity severity) {
		Set<String> errorObjectIds = issues.keySet();
		Map<String, Map<String, Map<String, Queue<IErrorObject>>>> projectList = new ConcurrentHashMap<String, Map<String, Map<String, Queue<IErrorObject>>>>();

		for (String errorObjectId : errorObjectIds) {
			for (Issue issue : issues.get(errorObjectId)) {
				if (issue.getErrorSeverity().getSeverity() <= severity.getSeverity()) {
					IErrorObject errorObject = getErrorObject(errorObjectId);
					if (errorObject == null) {
						continue;
					}

					// Each project/component pair in the context yields its own leaf, so an object
					// with two pairs appears under both.
					Set<Pair<Optional<String>, Optional<String>>> configs = errorObject.getErrorContext().getProjectComponentContexts();

					for (Pair<Optional<String>, Optional<String>> config : configs) {
						String project = getProject(config.getLeft());
						Map<String, Map<String, Queue<IErrorObject>>> componentList = projectList.computeIfAbsent(project,
								key -> new ConcurrentHashMap<String, Map<String, Queue<IErrorObject>>>());

						String component = getComponent(config.getRight());
						Map<String, Queue<IErrorObject>> moduleList = componentList.computeIfAbsent(component,
								key -> new ConcurrentHashMap<String, Queue<IErrorObject>>());

						String module = getModule(errorObject.getErrorContext().getModule());
						Queue<IErrorObject> issueList = moduleList.computeIfAbsent(module, key -> new ConcurrentLinkedQueue<IErrorObject>());

						issueList.add(errorObject);

						moduleList.put(module, issueList);

						componentList.put(component, moduleList);

						projectList.put(project, componentList);
					}
				}
			}
		}
		return projectList;
	}

	private Iterable<IErrorObject> sortUniqueQueue(Collection<IErrorObject> thisModule) {
		// Duplicates are removed through a HashSet first, then the list is ordered by the value
		// titleCache returns for each identifier.
		ArrayList<IErrorObject> arrayList = new ArrayList<IErrorObject>(new HashSet<IErrorObject>(thisModule));
		Comparator<IErrorObject> byIdAndUri = (o1, o2) -> {
			return titleCache.getCachedId(o1.getIdentifier()).compareTo(titleCache.getCachedId(o2.getIdentifier()));
		};
		arrayList.sort(byIdAndUri);
		return arrayList;
	}

	/**
	 * For one message id, prints the formatted issue once, taken from the first match, with the
	 * objects heading beneath it. It then adds one line per matching issue. When nothing matches,
	 * the builder stays empty and the id prints nothing.
	 */
	private StringBuilder getIssueDetailsWithinModule(IssueMessageId messageId, Queue<IErrorObject> thisModule, IssueSeverity severity) {
		StringBuilder issueDetails = new StringBuilder();
		boolean firstOfThisError = true;
		for (IErrorObject errorObject : sortUniqueQueue(thisModule)) {
			for (Issue unreported : issues.get(errorObject.getIdentifier())) {
				if ((unreported.getErrorSeverity().getSeverity() <= severity.getSeverity())
						&& (unreported.errorMessage.getMessageId().equals(messageId.getMessageId()))) {
					// For each issue reported in this component we have to add
					// the issue and affected artifacts.
					if (firstOfThisError) {
						issueDetails.append(getFormattedIssueInformation(unreported, 3));
						// For the first artifact we add the message
						issueDetails.append(indent(4) + getErrorObjectHeading() + System.lineSeparator());
						firstOfThisError = false;
					}

					issueDetails.append(indent(4) + getErrorObjectDisplay(unreported) + System.lineSeparator());
				}
			}
		}
		return issueDetails;
	}

	/**
	 * The module heading goes at indent 2 only for a non-empty module name, and its count is the
	 * queue size. Details then follow for each IssueMessageId in enum order.
	 */
	private StringBuilder getIssuesAndModule(String module, Queue<IErrorObject> thisModule, IssueSeverity severity) {
		StringBuilder issueDetails = new StringBuilder();

		if (module != null && !module.isEmpty()) {
			String moduleTitle = titleCache.getCachedDisplayName(module);
			issueDetails.append(indent(2)
					+ getResourceDetails(((Messages) RRSNLS.getNLS(Messages.class)).migrationIssueReporting_module, moduleTitle, String.valueOf(thisModule.size()), module)
					+ System.lineSeparator());
		}

		for (IssueMessageId id : IssueMessageId.values()) {
			issueDetails.append(getIssueDetailsWithinModule(id, thisModule, severity));
		}
		return issueDetails;
	}

	private StringBuilder getIssuesInComponent(String component, Map<String, Queue<IErrorObject>> thisComponent, Integer componentIssueCount,
			IssueSeverity severity) {
		StringBuilder issueDetails = new StringBuilder();
		Set<String> moduleKeys = thisComponent.keySet();
		// The cached title is replaced by the looked-up component name whenever that lookup
		// returns a non-empty value.
		String componentTitle = titleCache.getCachedDisplayName(component);
		String lookupTitle = getComponentName(component);
		if (lookupTitle != null && !lookupTitle.isEmpty()) {
			componentTitle = lookupTitle;
		}

		// Don't print the component heading if the component isn't defined
		if (!UNDEFINEDCOMPONENT.equals(componentTitle)) {
			issueDetails.append(indent(1)
					+ getResourceDetails(((Messages) RRSNLS.getNLS(Messages.class)).migrationIssueReporting_component, componentTitle, String.valueOf(componentIssueCount), component)
					+ System.lineSeparator());
		}

		for (String module : moduleKeys) {
			Queue<IErrorObject> thisModule = thisComponent.get(module);
			issueDetails.append(getIssuesAndModule(module, thisModule, severity));
		}

		return issueDetails;
	}

	/**
	 * Joining with a newline keeps same-named components in different projects apart, for example
	 * "p1\nc" and "p2\nc".
	 */
	private static String componentCountKey(String project, String component) {
		return project + "\n" + component;
	}

	/**
	 * Returns an empty string when the project has no entry; otherwise the heading is followed by
	 * each of its components.
	 */
	private String detailsByProject(String project, String projectHeading, IssueSeverity severity, Map<String, Integer> eachComponentIssues,
			Map<String, Map<String, Map<String, Queue<IErrorObject>>>> componentList) {
		// Iterate over components and modules in each project to organise
		// artifact failures by component/ module.
		Map<String, Map<String, Queue<IErrorObject>>> componentsInProject = componentList.get(project);

		StringBuilder issueDetails = new StringBuilder();
		if (componentsInProject != null) {
			issueDetails.append(projectHeading + System.lineSeparator());
			for (Map.Entry<String, Map<String, Queue<IErrorObject>>> entry : componentsInProject.entrySet()) {
				String component = entry.getKey();
				Map<String, Queue<IErrorObject>> thisComponent = entry.getValue();
				issueDetails.append(getIssuesInComponent(component, thisComponent, eachComponentIssues.get(componentCountKey(project, component)), severity));
			}
		}
		return issueDetails.toString();
	}

	private String getDetailsByProjectComponentModule(IssueSeverity severity) {
		Map<String, Map<String, Map<String, Queue<IErrorObject>>>> projectList = groupByProjectComponentModule(severity);
		StringBuilder issueDetails = new StringBuilder();
		Map<String, String> projectNames = null;

		try {
			// On any failure projectNames stays null, and project URLs are shown in place of
			// names.
			projectNames = findProjectNames(projectList.keySet());
		} catch (Exception e) {
			// project names can't be found
		}

		Set<String> projectKeys = projectList.keySet();

		issueDetails.append(getDetailsHeader() + System.lineSeparator());

		// Determine how many issues there are for each project and component.
		Map<String, Integer> eachProjectIssues = new HashMap<String, Integer>();
		Map<String, Integer> eachComponentIssues = new HashMap<String, Integer>();

		// A component's count is the sum of its module queue sizes, and a project's count is the
		// sum of its component counts. For example, modules of sizes 2 and 3 give a component 5,
		// and adding a component of 1 gives the project 6.
		for (String project : projectKeys) {
			Map<String, Map<String, Queue<IErrorObject>>> componentsInProject = projectList.get(project);

			for (Map.Entry<String, Map<String, Queue<IErrorObject>>> entry : componentsInProject.entrySet()) {
				String component = entry.getKey();
				Map<String, Queue<IErrorObject>> thisComponent = entry.getValue();
				String componentKey = componentCountKey(project, component);
				Set<String> moduleKeys = thisComponent.keySet();

				for (String module : moduleKeys) {
					Queue<IErrorObject> thisModule = thisComponent.get(module);
					Integer currentComponentIssues = eachComponentIssues.get(componentKey);
					if (currentComponentIssues == null) {
						currentComponentIssues = 0;
					}

					eachComponentIssues.put(componentKey, currentComponentIssues + thisModule.size());
				}

				Integer currentProjectIssues = eachProjectIssues.get(project);
				if (currentProjectIssues == null) {
					currentProjectIssues = 0;
				}

				Integer totalComponentIssues = eachComponentIssues.get(componentKey);
				if (totalComponentIssues == null) {
					totalComponentIssues = 0;
				}

				eachProjectIssues.put(project, currentProjectIssues + totalComponentIssues);
			}
		}

		// Defined projects come first, each with its resolved name; the undefined project is
		// printed last under the no-context heading.
		for (String project : projectKeys) {
			if (!UNDEFINEDPROJECT.equals(project)) {
				String projectName = projectNames != null ? projectNames.getOrDefault(project, project) : project;
				issueDetails.append(detailsByProject(project, getResourceDetails(((Messages) RRSNLS.getNLS(Messages.class)).migrationIssueReporting_issueInProject, projectName,
						String.valueOf(eachProjectIssues.get(project)), project), severity, eachComponentIssues, projectList));
			}
		}

		if (projectList.containsKey(UNDEFINEDPROJECT)) {
			issueDetails.append(detailsByProject(UNDEFINEDPROJECT, RRSNLS.bind(((Messages) RRSNLS.getNLS(Messages.class)).migrationIssueReporting_noContext,
					new Object[] { String.valueOf(eachProjectIssues.get(UNDEFINEDPROJECT)) }), severity, eachComponentIssues, projectList));
		}

		return issueDetails.toString();
	}

	/**
	 * Writes the header, then for each message id the first matching message text followed by the
	 * number of matches across all objects, then a blank line and the grouped details.
	 */
	private void writeIssueReport(Duration elapsedTime, Migration06PerfMetrics metrics, IssueSeverity severity, SummaryWriter summaryWriter)
			throws IOException {
		Set<String> errorObjectIds = issues.keySet();

		int totalIssues = getTotalNumberOfIssuesForSeverityLevel(severity);

		// Output a header
		summaryWriter.append(getSummaryHeader(elapsedTime, metrics, totalIssues, severity).toString());

		for (IssueMessageId id : IssueMessageId.values()) {
			int countIssues = 0;
			boolean firstOfThisError = true;

			for (String errorObjectId : errorObjectIds) {
				for (Issue storedIssue : issues.get(errorObjectId)) {
					if ((storedIssue.getErrorSeverity().getSeverity() <= severity.getSeverity())
							&& (storedIssue.errorMessage.getMessageId().equals(id.getMessageId()))) {
						if (firstOfThisError) {
							// For the first artifact we add the message
							summaryWriter.append(indent(1) + storedIssue.errorMessage.getMessage() + SEPARATOR);
							firstOfThisError = false;
						}
						++countIssues;
					}
				}
			}

			// The count, and so the end of the line, is written only when the message text above
			// was opened.
			if (countIssues > 0) {
				summaryWriter.append(countIssues + System.lineSeparator());
			}
		}

		summaryWriter.append(System.lineSeparator());
		summaryWriter.append(getDetailsByProjectComponentModule(severity));
	}

	private void printFullSummary(Duration elapsedTime, Migration06PerfMetrics metrics) {
		// Write the report of all issues encountered to the log file, if any
		// issues were reported.
		if (!issues.isEmpty()) {

			// The path is relative to the working directory; an existing file is removed before
			// writing. If the directory is absent, opening the stream fails and the catch below
			// logs it.
			File summaryOutputFile = new File("logs/migrationOutput.log");
			if (summaryOutputFile.exists()) {
				summaryOutputFile.delete();
			}

			// The writers are closed in reverse order when the block exits, which flushes the
			// buffered text to the file.
			try (OutputStream fileOutputStream = new FileOutputStream(summaryOutputFile);
					Writer outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
					BufferedWriter writer = new BufferedWriter(outputStreamWriter)) {

				writer.write(((Messages) RRSNLS.getNLS(Messages.class)).migrationIssueReporting_issueReportUpgrade);
				writer.newLine();
				writer.write(((Messages) RRSNLS.getNLS(Messages.class)).migrationIssueReporting_issueReportDesc);
				writer.newLine();

				// The file report always uses INFO level, whatever severity was passed to
				// issuesSummary.
				writeIssueReport(elapsedTime, metrics, IssueSeverity.INFO, text -> writer.write(text));
			} catch (Exception e) {
				// Any failure is only logged, so the summary call still completes.
				logger.info(RRSNLS.bind(((Messages) RRSNLS.getNLS(Messages.class)).migrationIssueReporting_fileGenerationFailed, new Object[] { e.getLocalizedMessage() }));
			}
		}
	}

	@Override
	public void reportIssue(IErrorObject artifact, IErrorMessage errorMessage, IssueSeverity severity) {
		Issue issueToStore = new Issue(artifact, errorMessage, severity);
		saveIssue(issueToStore);
		// Issue summary is printed at the end of migration but
		// error messages should be reported whilst the migration is running
		reportError(issueToStore);
	}

	/**
	 * Logs a summary of issues detected and writes a more in depth report of
	 * issues to file.
	 *
	 */
	@Override
	public void issuesSummary(Duration elapsedTime, Migration06PerfMetrics metrics, IssueSeverity severity) {
		// Summary of full issue report for this object. Text file output
		// is written after this summary information.
		StringBuilder logSummary = new StringBuilder();

		// Appending to the builder cannot fail, so the IOException catch only covers the writer's
		// declared signature.
		try {
			writeIssueReport(elapsedTime, metrics, severity, text -> logSummary.append(text));

			// Compares the number of stored error objects with the number of ERROR-level issues.
			// For example, three objects and one error issue give 3 > 1, which adds the upgrade
			// note and, since 1 > 0, the error note.
			int totalIssues = getTotalNumberOfIssuesForSeverityLevel(IssueSeverity.ERROR);

			if (issues.size() > totalIssues) {
				logSummary.append(System.lineSeparator());
				logSummary.append(((Messages) RRSNLS.getNLS(Messages.class)).migrationIssueReporting_issueReportUpgrade);
				logSummary.append(System.lineSeparator());
				if (totalIssues > 0) {
					logSummary.append(((Messages) RRSNLS.getNLS(Messages.class)).migrationIssueReporting_errorReportUpgrade);
					logSummary.append(System.lineSeparator());
				}
			}
			logger.info(logSummary);
		} catch (IOException e) {
			logger.warn("Migration summary output failed: " + e.getMessage());
		}
		// The file report is written after the log summary and runs even when the log summary
		// failed.
		printFullSummary(elapsedTime, metrics);
	}

	/**
	 * Forwards to titleCache, whose entries the summary later uses for display names and ordering.
	 */
	@Override
	public void cacheArtifactTitle(String uri, IArtifact artifact) {
		titleCache.cacheArtifactTitle(uri, artifact);
	}
}
