/*
 * Takes a one-time snapshot of TRS 1.0 and TRS 2.0 rebase progress and of pending event counts,
 * then renders it as plain text, HTML or JSON. The constructor reads every value from the two base
 * services, TrsEnvironment and TrackedResourceSetEventHandler. The numbers and flags are fixed at
 * that moment, and the three project maps are kept as the services returned them.
 * createTextResponse drives the nested TextResponseBuilder from begin, through paragraphs, to
 * complete, while createJsonResponse and toString share one private serializer that differs only
 * in its verbosity flag. A time of 0 means no rebase and -1 means one is running, both in the date
 * formatter and in the status banner.
 */
package com.ibm.rdm.fronting.server.services.trs.internal;

import com.ibm.icu.text.DateFormat;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.trs.internal.feed.Trs20BaseService;
import com.ibm.rdm.fronting.server.services.trs.internal.feed.TrsBaseServiceAbs;
import com.ibm.team.json.JSONObject;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

public class TrsStatus {

	private final long startTimeOfTrs1Rebase;
	private final long endTimeOfTrs1Rebase;
	private final int trs1ActivityCount;
	
	private final long startTimeOfTrs2Rebase;
	private final long endTimeOfTrs2Rebase;
	private final int trs2ActivityCount;
	
	private final boolean areTherePendingDispatcherEvents;
	private final int unprocessedTrsEventsTotal;
	private final Map<String, String> activeProjectsInTrs2Rebase;
	private final Map<String, String> completedProjectsInTrs2Rebase;
	private final Map<String, String> failedProjectsInTrs2Rebase;
	
	private final long trs20TotalBaseSetMembers;
	private final boolean hasResetRebaseBlockers;
	
	/**
	 * Both services must be non-null, and each getter is called exactly once. bReset is not
	 * derived from the services; it is only echoed as a notice in the text output.
	 */
	public TrsStatus(TrsBaseServiceAbs trs10BaseService, Trs20BaseService trs20BaseService, boolean bReset)
	{
		this.areTherePendingDispatcherEvents = TrsEnvironment.instance().getAreTherePendingEvents();
		this.unprocessedTrsEventsTotal = TrackedResourceSetEventHandler.getNumberOfUnprocessedEvents();
		
		this.trs1ActivityCount = trs10BaseService.getActivityCount();
		this.trs2ActivityCount = trs20BaseService.getActivityCount();
		
		this.startTimeOfTrs1Rebase = trs10BaseService.getStartTime();
		this.endTimeOfTrs1Rebase  = trs10BaseService.getEndTime();
		this.startTimeOfTrs2Rebase = trs20BaseService.getStartTime();
		this.endTimeOfTrs2Rebase  = trs20BaseService.getEndTime();
		this.trs20TotalBaseSetMembers = trs20BaseService.getTotalMembers();
		this.activeProjectsInTrs2Rebase = trs20BaseService.getActiveProjectsInRebase();
		this.completedProjectsInTrs2Rebase = trs20BaseService.getCompletedProjectsInRebase();
		this.failedProjectsInTrs2Rebase = trs20BaseService.getFailedProjectsInRebase();
		
		this.hasResetRebaseBlockers = bReset; // Report whether we have reset blockers s.t. client can see that in the response		
	}

	
	/**
	 * A rebase counts as in progress when either activity count is non-zero. For example, counts
	 * of 0 and 3 give true, and only 0 and 0 give false.
	 */
	public boolean isRebaseInProgress() {
		if ((trs2ActivityCount == 0) && ((trs1ActivityCount == 0)))
			return false;
		else 
			return true;
	}
	
	/**
	 * The order of the calls below fixes the order of the output. In HTML mode each paragraph is
	 * wrapped in p tags; in plain mode each paragraph ends with a newline. Server time is read
	 * when this method runs, while every other value comes from the constructor snapshot.
	 */
	public String createTextResponse(
			boolean bAsHtml) {
		
		TextResponseBuilder  response	= new TextResponseBuilder(bAsHtml);
		
		response.begin();
		
		// Current time
		response.paragraphStart().appendProperty("Server time", getDateTimeFormatted(System.currentTimeMillis())).paragraphEnd();
		
		// Current Rebase status: ongoing TRS 1.0, ongoing TRS 2.0, no rebase
		response.appendRebaseHtmlStatus(this.endTimeOfTrs1Rebase, this.endTimeOfTrs2Rebase);
	
		// Rebase blocker
		response.paragraphStart().appendProperty("Is rebase in progress (blocking)", isRebaseInProgress()).paragraphEnd();
		// Two properties share one paragraph here. In HTML the second one is preceded by a br tag,
		// because the first one set the builder's line-break flag.
		response.paragraphStart().appendProperty("Dispatcher events pending", areTherePendingDispatcherEvents).appendProperty("Unprocessed TRS events total", unprocessedTrsEventsTotal).paragraphEnd();
		
		// TRS 1.0 data
		response.paragraphStart().appendProperty("TRS 1.0 activity count", trs1ActivityCount).paragraphEnd();
		response.paragraphStart().appendProperty("TRS 1.0 rebase start time", getDateTimeFormatted(this.startTimeOfTrs1Rebase)).appendProperty("TRS 1.0 rebase end time", getDateTimeFormatted(this.endTimeOfTrs1Rebase)).paragraphEnd();
		
		// TRS 2.0 data
		response.paragraphStart().appendProperty("TRS 2.0 activity count", trs2ActivityCount).paragraphEnd();
		response.paragraphStart().appendProperty("TRS 2.0 rebase start time", getDateTimeFormatted(this.startTimeOfTrs2Rebase)).appendProperty("TRS 2.0 rebase end time", getDateTimeFormatted(this.endTimeOfTrs2Rebase)).paragraphEnd();
		response.paragraphStart().appendProperty("TRS 2.0 base set members", trs20TotalBaseSetMembers).paragraphEnd();
		
		// Each map produces a count paragraph followed by the map's values, not its keys. A null
		// map shows a count of 0 and no list.
		response.appendListPropertyInParagraph("TRS 2.0 Projects expected in the full rebase", this.activeProjectsInTrs2Rebase)
				.appendListPropertyInParagraph("TRS 2.0 Projects already completed in the full rebase", this.completedProjectsInTrs2Rebase)
				.appendListPropertyInParagraph("TRS 2.0 Projects that encountered errors in the full rebase", this.failedProjectsInTrs2Rebase);
		
		 
		// The reset notice appears only in the text output; the JSON form does not carry
		// hasResetRebaseBlockers.
		if (this.hasResetRebaseBlockers)
			response.paragraphStart().appendProperty("INFO: Resetting rebase blockers", true).paragraphEnd();
		
		// complete must run before toString, or the HTML body and html tags are left open.
		response.complete();
		
		return response.toString();
	}
		
	/**
	 * Public callers get the verbose serialization, while toString passes false to the same
	 * private method.
	 */
	public String createJsonResponse() {
		return createJsonResponse(true);
	}
	
	/**
	 * Unlike the text form, times are written as raw millisecond values, so the 0 and -1 markers
	 * pass through unchanged. The project maps are reduced to their sizes, and a null map counts
	 * as 0.
	 */
	private String createJsonResponse(final boolean bVerbose) {
		
		JSONObject json = new JSONObject();
		
		json.put("rebaseInProgress", isRebaseInProgress());
		json.put("areTherePendingDispatcherEvents", areTherePendingDispatcherEvents);
		json.put("unprocessedTrsEventsTotal", unprocessedTrsEventsTotal);
		
		json.put("trs10ActivityCount", trs1ActivityCount);
		json.put("trs10RebaseStartTime", startTimeOfTrs1Rebase);
		json.put("trs10RebaseEndTime",endTimeOfTrs1Rebase);
		json.put("trs20ActivityCount", trs2ActivityCount);
		json.put("trs20RebaseStartTime", startTimeOfTrs2Rebase);
		json.put("trs20RebaseEndTime", endTimeOfTrs2Rebase);
		json.put("trs20ActiveProjectsInRebase", (this.activeProjectsInTrs2Rebase == null ? 0 : this.activeProjectsInTrs2Rebase.size()));
		json.put("trs20CompleteProjectsInRebase", (this.completedProjectsInTrs2Rebase == null ? 0 : this.completedProjectsInTrs2Rebase.size()));
		json.put("trs20FailedProjectsInRebase", (this.failedProjectsInTrs2Rebase == null ? 0 : this.failedProjectsInTrs2Rebase.size()));
		json.put("trs20TotalBaseSetMembers", trs20TotalBaseSetMembers);
		
		StringWriter	stringWriter	= new StringWriter();
    	
    	try
    	{
    		json.serialize(stringWriter, bVerbose);
    	}
    	catch (IOException e)
    	{
    		// The only checked failure of serialization is turned into an internal-server-error
    		// RRSException that keeps the IOException as its cause.
    		throw RRSException.newInternalServerErrorException().initCause(e);
    	}
    	
    	return stringWriter.toString();
	}
	
	/**
	 * 0 becomes "N/A" and -1 becomes "running...". Any other value is formatted by ICU with LONG
	 * date and LONG time styles in the default locale and time zone, using a new formatter on each
	 * call.
	 */
	private static String getDateTimeFormatted(long dateTime) {
		if (dateTime == 0)
			return "N/A";
		else if (dateTime == -1)
			return "running...";
		
		DateFormat	dateTimeFormat	= com.ibm.icu.text.DateFormat.getDateTimeInstance(com.ibm.icu.text.DateFormat.LONG,
																						  com.ibm.icu.text.DateFormat.LONG);
		return dateTimeFormat.format(dateTime);
	}
	
	@Override
	public String toString() {
		return createJsonResponse(false);
	}
	
	/**
	 * Builds text or HTML in one StringBuilder. bNeedLineBreak records whether something has
	 * already been written in the current block, so that in HTML mode consecutive properties are
	 * separated by br tags. Each paragraph or header boundary clears the flag, so the first entry
	 * after a boundary gets no br.
	 */
	public static final class TextResponseBuilder
	{
		private final StringBuilder sb;
		private final boolean bAsHtml;
		private boolean bNeedLineBreak = false;
 
		public TextResponseBuilder(boolean bAsHtml) {
			this.sb = new StringBuilder();
			this.bAsHtml = bAsHtml;
		}
		
		public TextResponseBuilder begin() {
			if (this.bAsHtml) {
				sb.append("<html>\n");
				sb.append("<body>\n");
			}
			return this;
		}

		public TextResponseBuilder complete() {
			if (this.bAsHtml) {
				sb.append("</body>\n");
				sb.append("</html>\n");
			}
			return this;
		}
		
		public TextResponseBuilder paragraphStart() {
			bNeedLineBreak = false;
			if (this.bAsHtml)
				sb.append("<p>\n");
			
			return this;
		}
		
		/**
		 * A level outside 0 to 6 falls back to 1, so 9 gives an h1 tag. In plain mode nothing is
		 * written here.
		 */
		public TextResponseBuilder headerStart(int level) {
			bNeedLineBreak = false;
			if (this.bAsHtml)
				sb.append("<h").append(((level >= 0) && (level <= 6)) ? level : 1).append(">\n");
			
			return this;
		}
		
		/**
		 * Uses the same level fallback as headerStart, so the start and end tags match for any
		 * level. Plain mode writes only a newline.
		 */
		public TextResponseBuilder headerEnd(int level) {
			bNeedLineBreak = false;
			if (this.bAsHtml)
				sb.append("</h").append(((level >= 0) && (level <= 6)) ? level : 1).append(">\n");
			else
				sb.append("\n");
			
			return this;
		}

		public TextResponseBuilder paragraphEnd() {
			bNeedLineBreak = false;
			if (this.bAsHtml)
				sb.append("</p>\n");
			else
				sb.append("\n");
			
			return this;
		}

		/**
		 * Works like appendProperty but writes the text alone, with no " = value" part.
		 */
		public TextResponseBuilder appendMessage(String sProperty) {
			if (this.bAsHtml && bNeedLineBreak)
				sb.append("<br/>\n");
			sb.append(sProperty).append("\n");
			bNeedLineBreak = true;
			return this;
		}
		
		public TextResponseBuilder appendProperty(String sProperty, Object value) {
			if (this.bAsHtml && bNeedLineBreak)
				sb.append("<br/>\n");
			// The value goes through StringBuilder.append(Object), so a null value prints as
			// "null".
			sb.append(sProperty).append(" = ").append(value).append("\n");
			bNeedLineBreak = true;
			return this;
		}
		
		/**
		 * Writes nothing in plain mode. The checks run in order, so a running TRS 2.0 rebase (-1)
		 * wins over a running TRS 1.0 rebase, and both at 0 means no rebase. Otherwise the later
		 * end time decides: end times of 500 for TRS 1.0 and 900 for TRS 2.0 report TRS 2.0
		 * complete. A tie, or a TRS 2.0 end time of 0 with a TRS 1.0 end time of 700, reports TRS
		 * 1.0 complete.
		 */
		protected TextResponseBuilder appendRebaseHtmlStatus(
				final long endTimeOfTrs1Rebase,
				final long endTimeOfTrs2Rebase) {
			
			if (this.bAsHtml) {
				sb.append("<hr/>\n");
				sb.append("<p style=\"padding-left: 20px;\">\n");
				sb.append("Current Rebase Status:\n").append("<br/>\n");
				sb.append("<span style=\"font-size: large; font-weight: bold;\">\n");
				if (endTimeOfTrs2Rebase == -1) sb.append("TRS 2.0 Rebase is ongoing");
				else if (endTimeOfTrs1Rebase == -1) sb.append("TRS 1.0 Rebase is ongoing");
				else if (endTimeOfTrs2Rebase == 0 && endTimeOfTrs1Rebase == 0) sb.append("No Rebase");
				else if (endTimeOfTrs2Rebase > endTimeOfTrs1Rebase) sb.append("TRS 2.0 Rebase is complete");
				else sb.append("TRS 1.0 Rebase is complete");
				sb.append("\n").append("</span>\n");
				sb.append("</p>\n");
				sb.append("<hr/>\n");
			}			
			return this;
		}
		
		/**
		 * The count paragraph is always written, even for a null map. The list follows only when
		 * there are entries: HTML uses ul and li tags, and plain text indents each value with a
		 * tab. Entries come out in the map's iteration order.
		 */
		protected TextResponseBuilder appendListPropertyInParagraph(String sProperty, Map<String, String> map) { 


			int nListSize =  0;
			if (map != null)
				nListSize = map.size();
			
			this.paragraphStart();
			this.appendProperty(sProperty, nListSize);
			this.paragraphEnd();
			
			if (map != null && nListSize > 0) {
				if (this.bAsHtml)
					sb.append("<ul>\n");
				
				for (Map.Entry<String, String> project : map.entrySet()) {
					if (this.bAsHtml) sb.append("<li>\n");
					else sb.append("\t");
					
					sb.append(project.getValue()).append("\n");
					
					if (this.bAsHtml) sb.append("</li>\n");
				}
				
				if (this.bAsHtml)
					sb.append("</ul>\n");
			}			
			return this;
		}
				
		/**
		 * Returns whatever has been built so far, so it can be called at any point, even before
		 * complete.
		 */
		@Override
		public String toString() {
			return sb.toString();
		}
	}
}
