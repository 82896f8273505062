/*
 * Accumulates repository-wide counts of projects, components, configurations, and artifact, link
 * and type versions during a counting run, and renders them as a plain-text or HTML report. Each
 * counter starts at -1, meaning not yet counted; the first increment turns it into 0 before
 * adding, and resetMetrics puts them all back to -1. A run flips setCountInProgress, reports its
 * position through setCurrentStep and setProjectProgress, and stamps the time with
 * resetLastCountTS. prepareCountsResponse then reads every value through the synchronized getters
 * one at a time, so a single report can mix values read at different moments.
 */
package com.ibm.rdm.fronting.server.util;

import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.RMRestResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsStatus;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

public class CountMetrics {
	/**
	 * While true, the report opens with a "Counting is in progress" banner that shows the current
	 * project and step.
	 */
	private boolean countInProgress = false;
	/**
	 * Holds null until setCountInProgress or setCurrentStep first assigns it.
	 */
	private String currentStep;
	private String crtProject;
	
	/**
	 * The value -1 is printed as "UNKNOWN" by format. A counter brought back to exactly -1 by
	 * negative increments would therefore also read as uncounted.
	 */
	private int totalProjects = -1;
	private int archivedProjects = -1;
	private int activeProjects = -1;
	private int activeOptInProjects = -1;
	private int totalComponents = -1;
	private int archivedComponents = -1;
	private int activeComponents = -1;
	private int totalActiveConfigurations = -1;
	private int activeStreams = -1;
	private int activeBaselines = -1;
	private int activeOptOutBaselines = -1;
	private int totalArchivedConfigurations = -1;
	private int archivedBaselines = -1;
	private int archivedStreams = -1;
	private int totalArtifactVersions = -1;
	private int mappedArtifactVersions = -1;
	private int totalLinkVersions = -1;
	private int mappedLinkVersions = -1;
	private int totalTypeVersions = -1;
	private int mappedTypeVersions = -1;
	/**
	 * Epoch milliseconds of the last stamp, or -1 if resetLastCountTS has never run; resetMetrics
	 * does not clear it.
	 */
	private long lastCountTS = -1;
	
	/**
	 * Despite the name, this records the current time rather than clearing the stamp; the report
	 * shows it as "Last successful count date".
	 */
	public synchronized void resetLastCountTS() {
		lastCountTS = System.currentTimeMillis();
	}

	public synchronized boolean isCountInProgress() {
		return countInProgress;
	}

	/**
	 * Both starting and stopping a run blank the step and project text, so a new run never shows
	 * the previous run's progress.
	 */
	public synchronized void setCountInProgress(boolean countInProgress) {
		this.countInProgress = countInProgress;
		this.currentStep = "";
		this.crtProject = "";
	}

	/**
	 * When VersionedMetrics.shouldLog() is true, the plain-text rendering is logged first and
	 * reused as the body for non-HTML clients; HTML clients get a second, HTML rendering. For
	 * example, a null Accept header yields a text/plain body, and cancelled=true adds " -
	 * CANCELLED" to the Repository Info header. The body is encoded as UTF-8.
	 */
	public IServiceResponse prepareCountsResponse(RestParams p, boolean cancelled) throws UnsupportedEncodingException {
		RMRestResponse response = new RMRestResponse();
		String content = null;
		if (VersionedMetrics.shouldLog()) {
			content = createResponseContent(false, cancelled);
			VersionedMetrics.log(content);
		}
		
		String mime = p.getAccept();
		// This is a substring test, so an Accept value that lists the HTML type anywhere among
		// several types selects HTML.
		if(mime != null && mime.contains(HttpContentTypes.HTML.getMimeType())) {
			content = createResponseContent(true, cancelled);
			response.setContentType(HttpContentTypes.HTML.getMimeType());
		} else  {
			// Reusing the already logged text avoids building the same plain report twice.
			if (content == null)
				content = createResponseContent(false, cancelled);
			response.setContentType(HttpContentTypes.TextPlain.getMimeType());
		}
		
		if(content != null){
			ByteArrayInputStream stream = new ByteArrayInputStream(content.getBytes(CharSet.Utf8.getJavaCanonicalForm()));
			response.setStream(stream);
		}
		return response;
	}
	
	/**
	 * Header levels nest the output: level 2 for the progress banner, level 3 for Repository Info,
	 * and level 4 for the current project and each counter section. TextResponseBuilder(asHtml)
	 * decides whether these come out as markup or text.
	 */
	private String createResponseContent(boolean asHtml, boolean cancelled) {
		TrsStatus.TextResponseBuilder response = new TrsStatus.TextResponseBuilder(asHtml);
		response.begin();
		
		int level = 2;
		// The flag is read once here, but the step and project are read again separately, so they
		// may already belong to a later state.
		if (isCountInProgress()) {
			response.headerStart(level).appendMessage("Counting is in progress...").headerEnd(level);
			
			level = 4;
			// The Project header is added only when some project text is set; the Current step
			// line is always printed while counting.
			if (!CharUtil.isNullOrBlank(getProjectProgress())) {
				response.headerStart(level).appendMessage(new StringBuilder("Project ").append(getProjectProgress()).toString()).headerEnd(level);
			}
			response.paragraphStart().appendProperty("Current step", getCurrentStep()).paragraphEnd();
		}
		level = 3;
		response.headerStart(level).appendMessage(new StringBuilder("Repository Info").append(cancelled ? " - CANCELLED" : "").toString()).headerEnd(level);
		response.paragraphStart().appendProperty("Last successful count date", format(getLastCountTS())).paragraphEnd();
		
		level = 4;
		response.headerStart(level).appendMessage("Projects Info").headerEnd(level);
		response.paragraphStart().appendProperty("Total projects", format(getTotalProjects())).paragraphEnd();
		response.paragraphStart().appendProperty("Archived projects", format(getArchivedProjects())).paragraphEnd();
		response.paragraphStart().appendProperty("Active projects", format(getActiveProjects())).paragraphEnd();
		response.paragraphStart().appendProperty("Active projects with CM on", format(getActiveOptInProjects())).paragraphEnd();
		response.headerStart(level).appendMessage("Components Info").headerEnd(level);
		response.paragraphStart().appendProperty("Total components", format(getTotalComponents())).paragraphEnd();
		response.paragraphStart().appendProperty("Archived components", format(getArchivedComponents())).paragraphEnd();
		response.paragraphStart().appendProperty("Active components", format(getActiveComponents())).paragraphEnd();
		response.headerStart(level).appendMessage("Configurations Info").headerEnd(level);
		response.paragraphStart().appendProperty("Total archived configurations", format(getTotalArchivedConfigurations())).paragraphEnd();
		response.paragraphStart().appendProperty("Archived baselines", format(getArchivedBaselines())).paragraphEnd();
		response.paragraphStart().appendProperty("Archived streams", format(getArchivedStreams())).paragraphEnd();
		response.paragraphStart().appendProperty("Total active configurations", format(getTotalActiveConfigurations())).paragraphEnd();
		response.paragraphStart().appendProperty("Active baselines", format(getActiveBaselines())).paragraphEnd();
		response.paragraphStart().appendProperty("Active streams", format(getActiveStreams())).paragraphEnd();
		
		response.headerStart(level).appendMessage("Versions Info").headerEnd(level);
		response.paragraphStart().appendProperty("Total artifact versions", format(getTotalArtifactVersions())).paragraphEnd();
		// Under each version section, "Active versions" prints the mapped count next to the total.
		response.paragraphStart().appendProperty("Active versions", format(getMappedArtifactVersions())).paragraphEnd();
		response.headerStart(level).appendMessage("Link Versions Info").headerEnd(level);
		response.paragraphStart().appendProperty("Total link versions", format(getTotalLinkVersions())).paragraphEnd();
		response.paragraphStart().appendProperty("Active versions", format(getMappedLinkVersions())).paragraphEnd();
		response.headerStart(level).appendMessage("Type Versions Info").headerEnd(level);
		response.paragraphStart().appendProperty("Type versions in storage", format(getTotalTypeVersions())).paragraphEnd();
		response.paragraphStart().appendProperty("Active versions (includes workflow types)", format(getMappedTypeVersions())).paragraphEnd();
		response.complete();
		
		return response.toString();
	}
    
    /**
     * Renders a counter. For example, -1 becomes "UNKNOWN", 0 becomes "0" and 42 becomes "42".
     */
    private static String format(int value) {
    	return -1 == value ? "UNKNOWN" : new StringBuilder().append(value).toString();
    }
    
    /**
     * Renders a timestamp as a Date string in the JVM default time zone, or "UNKNOWN" for -1.
     */
    private static String format(long value) {
    	return -1 == value ? "UNKNOWN" : new Date(value).toString();
    }

    //
    // Projects section
    //
    
	public synchronized int getTotalProjects() {
		return totalProjects;
	}

	public synchronized int getArchivedProjects() {
		return archivedProjects;
	}

	public synchronized int getActiveProjects() {
		return activeProjects;
	}

	public synchronized int getActiveOptInProjects() {
		return activeOptInProjects;
	}

	//
	// Components section
	//
	
	public synchronized int getTotalComponents() {
		return totalComponents;
	}

	public synchronized int getArchivedComponents() {
		return archivedComponents;
	}

	public synchronized int getActiveComponents() {
		return activeComponents;
	}

	//
	// Configurations section
	//
	
	public synchronized int getTotalActiveConfigurations() {
		return totalActiveConfigurations;
	}

	public synchronized int getActiveStreams() {
		return activeStreams;
	}

	public synchronized int getActiveBaselines() {
		return activeBaselines;
	}

	public synchronized int getActiveOptOutBaselines() {
		return activeOptOutBaselines;
	}
	
	public synchronized int getTotalArchivedConfigurations() {
		return totalArchivedConfigurations;
	}
	
	public synchronized int getArchivedBaselines() {
		return archivedBaselines;
	}

	public synchronized int getArchivedStreams() {
		return archivedStreams;
	}
	
	//
	// Artifact versions section
	//
	
	public synchronized int getTotalArtifactVersions() {
		return totalArtifactVersions;
	}
	
	public synchronized int getMappedArtifactVersions() {
		return mappedArtifactVersions;
	}
	
	//
	// Link versions section
	//
	
	public synchronized int getTotalLinkVersions() {
		return totalLinkVersions;
	}

	public synchronized int getMappedLinkVersions() {
		return mappedLinkVersions;
	}

	//
	// Type versions section
	//
	
	public synchronized int getTotalTypeVersions() {
		return totalTypeVersions;
	}

	public synchronized int getMappedTypeVersions() {
		return mappedTypeVersions;
	}

	/**
	 * Every inc method follows this pattern: the unknown value -1 first becomes 0, and then the
	 * argument is added. For example, starting at -1, inc(5) gives 5 and inc(3) then gives 8.
	 * inc(0) turns UNKNOWN into 0. The sum is plain int addition with no overflow check.
	 */
	public synchronized void incTotalProjects(int totalProjects) {
		if (-1 == this.totalProjects)
			this.totalProjects = 0;
		this.totalProjects+= totalProjects;
	}

	public synchronized void incArchivedProjects(int archivedProjects) {
		if (-1 == this.archivedProjects)
			this.archivedProjects = 0;
		this.archivedProjects += archivedProjects;
	}

	public synchronized void incActiveProjects(int activeProjects) {
		if (-1 == this.activeProjects)
			this.activeProjects = 0;
		this.activeProjects += activeProjects;
	}

	public synchronized void incActiveOptInProjects(int activeOptInProjects) {
		if (-1 == this.activeOptInProjects)
			this.activeOptInProjects = 0;
		this.activeOptInProjects += activeOptInProjects;
	}

	public synchronized void incTotalComponents(int totalComponents) {
		if (-1 == this.totalComponents)
			this.totalComponents = 0;
		this.totalComponents += totalComponents;
	}

	public synchronized void incArchivedComponents(int archivedComponents) {
		if (-1 == this.archivedComponents)
			this.archivedComponents = 0;
		this.archivedComponents += archivedComponents;
	}

	public synchronized void incActiveComponents(int activeComponents) {
		if (-1 == this.activeComponents)
			this.activeComponents = 0;
		this.activeComponents += activeComponents;
	}

	public synchronized void incTotalActiveConfigurations(int totalActiveConfigurations) {
		if (-1 == this.totalActiveConfigurations)
			this.totalActiveConfigurations = 0;
		this.totalActiveConfigurations += totalActiveConfigurations;
	}

	public synchronized void incActiveStreams(int activeStreams) {
		if (-1 == this.activeStreams)
			this.activeStreams = 0;
		this.activeStreams += activeStreams;
	}

	public synchronized void incActiveBaselines(int activeBaselines) {
		if (-1 == this.activeBaselines)
			this.activeBaselines = 0;
		this.activeBaselines += activeBaselines;
	}

	public synchronized void incActiveOptOutBaselines(int activeOptOutBaselines) {
		if (-1 == this.activeOptOutBaselines)
			this.activeOptOutBaselines = 0;
		this.activeOptOutBaselines += activeOptOutBaselines;
	}

	public synchronized void incTotalArchivedConfigurations(int totalArchivedConfigurations) {
		if (-1 == this.totalArchivedConfigurations)
			this.totalArchivedConfigurations = 0;
		this.totalArchivedConfigurations += totalArchivedConfigurations;
	}

	public synchronized void incArchivedBaselines(int archivedBaselines) {
		if (-1 == this.archivedBaselines)
			this.archivedBaselines = 0;
		this.archivedBaselines += archivedBaselines;
	}

	public synchronized void incArchivedStreams(int archivedStreams) {
		if (-1 == this.archivedStreams)
			this.archivedStreams = 0;
		this.archivedStreams += archivedStreams;
	}

	public synchronized void incTotalArtifactVersions(int totalArtifactVersions) {
		if (-1 == this.totalArtifactVersions)
			this.totalArtifactVersions = 0;
		this.totalArtifactVersions += totalArtifactVersions;
	}

	public synchronized void incMappedArtifactVersions(int mappedArtifactVersions) {
		if (-1 == this.mappedArtifactVersions)
			this.mappedArtifactVersions = 0;
		this.mappedArtifactVersions += mappedArtifactVersions;
	}

	public synchronized void incTotalLinkVersions(int totalLinkVersions) {
		if (-1 == this.totalLinkVersions)
			this.totalLinkVersions = 0;
		this.totalLinkVersions += totalLinkVersions;
	}

	public synchronized void incMappedLinkVersions(int mappedLinkVersions) {
		if (-1 == this.mappedLinkVersions)
			this.mappedLinkVersions = 0;
		this.mappedLinkVersions += mappedLinkVersions;
	}

	public synchronized void incTotalTypeVersions(int totalTypeVersions) {
		if (-1 == this.totalTypeVersions)
			this.totalTypeVersions = 0;
		this.totalTypeVersions += totalTypeVersions;
	}

	public synchronized void incMappedTypeVersions(int mappedTypeVersions) {
		if (-1 == this.mappedTypeVersions)
			this.mappedTypeVersions = 0;
		this.mappedTypeVersions += mappedTypeVersions;
	}
	
	/**
	 * Returns every counter to -1 but leaves lastCountTS, the progress flag and the step and
	 * project texts as they are. Until new increments arrive, the report therefore shows the
	 * previous count date beside UNKNOWN counts.
	 */
	public void resetMetrics() {
		totalProjects = -1;
		archivedProjects = -1;
		activeProjects = -1;
		activeOptInProjects = -1;
		totalComponents = -1;
		archivedComponents = -1;
		activeComponents = -1;
		totalActiveConfigurations = -1;
		activeStreams = -1;
		activeBaselines = -1;
		activeOptOutBaselines = -1;
		totalArchivedConfigurations = -1;
		archivedBaselines = -1;
		archivedStreams = -1;
		totalArtifactVersions = -1;
		mappedArtifactVersions = -1;
		totalLinkVersions = -1;
		mappedLinkVersions = -1;
		totalTypeVersions = -1;
		mappedTypeVersions = -1;
	}

	public synchronized String getCurrentStep() {
		return currentStep;
	}

	public synchronized void setCurrentStep(String currentStep) {
		// A null step is stored as an empty string, so the report prints an empty value instead of
		// null.
		this.currentStep = null == currentStep ? "" : currentStep;
	}

	public synchronized String getProjectProgress() {
		return crtProject;
	}

	public synchronized void setProjectProgress(String crtProject) {
		// The value is stored exactly as given, including null; createResponseContent tests it
		// with CharUtil.isNullOrBlank before adding the Project header.
		this.crtProject = crtProject;
	}

	/**
	 * Returns -1 until resetLastCountTS has run at least once.
	 */
	public synchronized long getLastCountTS() {
		return lastCountTS;
	}

}
