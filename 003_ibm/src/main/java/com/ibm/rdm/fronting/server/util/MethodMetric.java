/*
 * Builds a metrics report, as plain text or HTML, and wraps it in a REST response, while
 * MethodMetric pairs a method name with one duration so lists of methods can be sorted longest
 * first. prepareMetricsResponse calls createResponseContent, which writes three sections through a
 * TextResponseBuilder in fixed order: project area cache statistics, per-service call metrics from
 * VersionedMetrics, and per-method metrics when the configuration enables them. The method section
 * uses listMethodsByAvgDesc and listMethodsByTotalTimeDesc, which copy the method map into
 * MethodMetric lists, sort them with compareTo and append each name with its duration.
 */
package com.ibm.rdm.fronting.server.util;

import com.google.common.cache.CacheStats;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.RMRestResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsStatus;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Used primarily in sorting.
 * 
 */
public class MethodMetric implements Comparable<MethodMetric> {
	/**
	 * May be null; equals and hashCode both handle a null name.
	 */
	private String name;
	private long   duration = 0;
	
	public MethodMetric(String name, long duration) {
		this.name = name;
		this.duration = duration;
	}

	@Override
	public int compareTo(MethodMetric mm) {
		// Sorts by descending duration, so the longest comes first. The durations are compared as
		// longs, so the order holds for any two durations.
		return Long.compare(mm.getDuration(), getDuration());
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MethodMetric)) {
			return false;
		}
		
		MethodMetric mm = (MethodMetric)o;
		if (getName() == null &&
			mm.getName() != null) {
			return false;
		}
		
		// Objects.equals treats two null names as equal, so a null name matches only another null
		// name, and the durations must then also match.
		boolean equal = Objects.equals(getName(), mm.getName());
		equal &= (getDuration() == mm.getDuration());
		
		return equal;
	}
	
	/**
	 * Mixes the same two fields that equals compares, so equal metrics get equal hashes; the cast
	 * keeps only the low 32 bits of the duration. Example: null name, duration 5 gives 31*13 =
	 * 403, then 31*403 + 5 = 12498.
	 */
	@Override
	public int hashCode() {
		int seed = 13;
		int multiplier = 31;
		seed = multiplier * seed + ( getName() == null ? 0 : getName().hashCode() );
		seed = multiplier * seed + (int) duration;
		
		return seed;
	}
	public synchronized String getName() {
		return name;
	}

	public synchronized long getDuration() {
		return duration;
	}
	
	/**
	 * Section headers use level 2 and entries use level 3, or level 4 for each method in the
	 * detailed list; the builder must be begun before appending and completed before toString.
	 */
	private static String createResponseContent(boolean asHtml) {
		
		TrsStatus.TextResponseBuilder response = new TrsStatus.TextResponseBuilder(asHtml);
		response.begin();
		
		Map<String, CallMetrics> serviceMetrics = VersionedMetrics.getServiceMetrics();

		//cache stats
		int level = 2;
		response.headerStart(level).appendMessage("Cache Metrics").headerEnd(level);
		level = 3;
		response.headerStart(level).appendMessage("Project Area Status Cache").headerEnd(level);
		CacheStats stats = ProjectAreaService.getCacheStats();
		response.paragraphStart().appendProperty("Hit Count", stats.hitCount()).paragraphEnd();
		response.paragraphStart().appendProperty("Hit Rate", stats.hitRate()).paragraphEnd();
		response.paragraphStart().appendProperty("Miss Rate", stats.missRate()).paragraphEnd();
		// Guava reports load time in nanoseconds; integer division turns it into whole
		// milliseconds, truncating, so 2,500,000 ns prints as 2.
		long totalLoad = stats.totalLoadTime();
		if (0 < totalLoad){
			//time in nanoseconds
			totalLoad = totalLoad/1000000;
		}
		response.paragraphStart().appendProperty("Total Load Time", totalLoad).paragraphEnd();
		
		//service stats
		level = 2;
		response.headerStart(level).appendMessage("Service Level Metrics").headerEnd(level);
		level = 3;

		// An empty map gets a single notice header, and the loop below then adds nothing.
		if (serviceMetrics.keySet().isEmpty()){
			response.headerStart(level).appendMessage("No metrics available at this time").headerEnd(level);
		}

		// Services appear in the map's key iteration order, not ranked.
		for (String service : serviceMetrics.keySet()){
			response.headerStart(level).appendMessage(service).headerEnd(level);
			
			CallMetrics metrics = serviceMetrics.get(service);
			
			response.paragraphStart().appendProperty("Total Requests", metrics.getCount()).paragraphEnd();
			response.paragraphStart().appendProperty("Max response time", metrics.getMax()).paragraphEnd();
			response.paragraphStart().appendProperty("Min response time", metrics.getMin()).paragraphEnd();
			response.paragraphStart().appendProperty("Average response time", metrics.getAvg()).paragraphEnd();
			response.paragraphStart().appendProperty("Total response time", metrics.getTotal()).paragraphEnd();
		}

		//method stats
		level = 2;
		response.headerStart(level).appendMessage("Method Level Metrics").headerEnd(level);
		level = 3;
		
		// When disabled, the method section holds only this notice and
		// VersionedMetrics.getMethodMetrics is not read.
		if (!Config.getInstance().enableVersionedMethodMetrics()){
			response.headerStart(level).appendMessage("Method Level Metrics Disabled (control with TRS Enable Versioned Method Metrics advanced property").headerEnd(level);
		} else {
			Map<String, CallMetrics> methodStats = VersionedMetrics.getMethodMetrics();
			if (!methodStats.keySet().isEmpty()){
				response.headerStart(level).appendMessage("Most Expensive Methods (by average response time)").headerEnd(level);
				// The two ranked lists come first, then the unranked per-method details, all drawn
				// from the same map fetched once above.
				listMethodsByAvgDesc(methodStats, response);
				response.headerStart(level).appendMessage("Most Expensive Methods (by total response time)").headerEnd(level);
				listMethodsByTotalTimeDesc(methodStats, response);

				response.headerStart(level).appendMessage("Detailed Method Metrics").headerEnd(level);
				level = 4;
				for (String method : methodStats.keySet()){
					response.headerStart(level).appendMessage(method).headerEnd(level);

					CallMetrics metrics = methodStats.get(method);

					response.paragraphStart().appendProperty("Total Requests", metrics.getCount()).paragraphEnd();
					response.paragraphStart().appendProperty("Max response time", metrics.getMax()).paragraphEnd();
					response.paragraphStart().appendProperty("Min response time", metrics.getMin()).paragraphEnd();
					response.paragraphStart().appendProperty("Average response time", metrics.getAvg()).paragraphEnd();
					response.paragraphStart().appendProperty("Total response time", metrics.getTotal()).paragraphEnd();
				}
			} else {
				response.headerStart(level).appendMessage("No method metrics available at this time").headerEnd(level);
			}
		}

		response.complete();
		return response.toString();
	}
	
	/**
	 * Ranks by total time. Example: totals a=50 and b=120 print b then a; Collections.sort is
	 * stable, so methods with equal totals keep the map's key order.
	 */
	private static void listMethodsByTotalTimeDesc(Map<String, CallMetrics> methodMetrics, TrsStatus.TextResponseBuilder response){
		List<MethodMetric> orderedMetrics = new ArrayList<MethodMetric>(methodMetrics.size());
		for (String key: methodMetrics.keySet()){
			CallMetrics metric = methodMetrics.get(key);
			orderedMetrics.add(new MethodMetric(key, metric.getTotal()));
		}

		Collections.sort(orderedMetrics);
		
		for (MethodMetric methodMetric: orderedMetrics){
			response.paragraphStart().appendProperty(methodMetric.getName(), methodMetric.getDuration()).paragraphEnd();
		}
	}
	
	/**
	 * Same ranking as by total, but each method's average is stored as the MethodMetric duration.
	 */
	private static void listMethodsByAvgDesc(Map<String, CallMetrics> methodMetrics, TrsStatus.TextResponseBuilder response){
		List<MethodMetric> orderedMetrics = new ArrayList<MethodMetric>(methodMetrics.size());
		for (String key: methodMetrics.keySet()){
			CallMetrics metric = methodMetrics.get(key);
			orderedMetrics.add(new MethodMetric(key, metric.getAvg()));
		}

		Collections.sort(orderedMetrics);
		
		for (MethodMetric methodMetric: orderedMetrics){
			response.paragraphStart().appendProperty(methodMetric.getName(), methodMetric.getDuration()).paragraphEnd();
		}
	}
	
	/**
	 * When logging is on, a plain-text report is built and logged first. An Accept header
	 * containing the HTML type gets a fresh HTML build, replacing that text; any other Accept
	 * reuses the logged text, so the report is built only once.
	 */
	public static IServiceResponse prepareMetricsResponse(RestParams params) throws UnsupportedEncodingException {
		RMRestResponse response = new RMRestResponse();
		String content = null;
		
		if(VersionedMetrics.shouldLog()){
			content = createResponseContent(false);
			VersionedMetrics.log(content);
		}
		
		String mime = params.getAccept();
		if (mime != null && mime.contains(HttpContentTypes.HTML.getMimeType())){
			content = createResponseContent(true);
			response.setContentType(HttpContentTypes.HTML.getMimeType());
		} else {
			if (content == null){
				content = createResponseContent(false);
			}
			response.setContentType(HttpContentTypes.TextPlain.getMimeType());
		}
		
		if (content!=null){
			// The body is the report encoded as UTF-8.
			ByteArrayInputStream stream = new ByteArrayInputStream(content.getBytes(CharSet.Utf8.getJavaCanonicalForm()));
			response.setStream(stream);				
		}
		
		return response;
	}
}
