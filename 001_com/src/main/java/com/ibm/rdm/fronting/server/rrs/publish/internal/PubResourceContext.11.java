package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.core.changeevents.handlers.ProjectModificationsEventHandler;
import com.ibm.rdm.fronting.server.core.indexing.IIndexingHelper;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ReportingTracer;
import com.ibm.rdm.fronting.server.rrs.publish.utils.RequestScope;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Tracer;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts like a wrapper around some redundant calls and holds
 * data that might need to be queried more than once.
 */
public class PubResourceContext {

	private static final Log logger = LogFactory.getLog(PubResourceContext.class);

	private final RequestScope requestScope;

	private boolean buildLinksCache = true; 

	private boolean noModuleContext = false;
	
	private int indexerThreshold = 1000; // ms

	/**
	 * Shared by all instances. It must be assigned before waitForIndexer is called, since it
	 * starts as null.
	 */
	private static IIndexingHelper indexingHelper = null;

	/**
	 * Copies the text of the first source descendant named sourceNodeTagName into a new
	 * targetNodeTagName child of targetParentNode. The method returns that child, or null when it
	 * was suppressed.
	 */
	private static final Element addAndPopulateElement(Element sourceParentElement, String sourceNodeTagName, Document targetDOM, Node targetParentNode, String targetNodeTagName,
			boolean suppressEmptyElement) {
		Element childElement = null;

		NodeList nodeList = sourceParentElement.getElementsByTagName(sourceNodeTagName);

		// A target element is created when the source has a matching tag, or when empty elements
		// are not suppressed. With suppression on and no match, nothing is added and null is
		// returned.
		if ((nodeList != null && nodeList.getLength() > 0) || !suppressEmptyElement) {
			childElement = PublishServiceUtil.createElement(targetDOM, targetParentNode, null, targetNodeTagName);
			if (nodeList != null && nodeList.getLength() > 0) {
				// Only the first matching descendant is copied. Any further elements with the same
				// tag are ignored.
				Element sourceElement = (Element) sourceParentElement.getElementsByTagName(sourceNodeTagName).item(0);
				childElement.setTextContent(sourceElement.getTextContent());
			}
		}

		return childElement;
	}

	/**
     * Checks the modified projects cache for this project.
     * Returns true if the project has not been checked before, or if it was
     * modified after the ETL modified-since time.
     */
    public boolean checkCacheForNewChangesAndSyncUp(long beforeQuery) {
        String slug = requestScope.getProjectUUID();
        // The modified-since value is parsed as an xsd dateTime and used in the comparison below.
        // This happens before the lock is taken, so the parse does not run while the cache is
        // held.
        Date etlModified = getUTCTimestamp(getModifiedSince());
        // The lock returned here must be released on every path, including the early return for a
        // first check; the finally block below does this, so keep any new exit inside the try.
        Map<String, Long> modifiedProjectsCache = ProjectModificationsEventHandler.lockModifiedProjects();
        Long lastModified = modifiedProjectsCache.get(slug);
        try {
            // A project with no entry has never been checked. It is always queried, and the time
            // from before the query is stored, so a later call compares against that time rather
            // than against now.
            if (lastModified == null) {
                PublishService.logger.debug("Project " + slug + " first check");
                // Record the time before the query as the project's modification time
                ProjectModificationsEventHandler.updateModifiedProjects(slug, beforeQuery);
                return true;
            }
            // The project needs querying only when its recorded change time is strictly later than
            // the ETL modified-since time. For example, an ETL time of 1000 ms and a recorded time
            // of 1000 ms give false, so equal times count as already extracted.
            boolean projectShouldBeQueried = etlModified.getTime() < lastModified;
            PublishService.logger.debug("ETL " + etlModified.toString() + " older than " + getUTCTimestamp(lastModified) + " : " + projectShouldBeQueried);
            return projectShouldBeQueried;
        } finally {
            ProjectModificationsEventHandler.unlockModifiedProjects();
        }
    }
	
	private static Date getUTCTimestamp(String utcTS) {
		Date dt = DateFormatUtil.dateTimeFromXsdString(utcTS);
		return dt;
	}
	
	/**
	 * Wraps an epoch millisecond value as a Date; it does no time zone conversion.
	 */
	private static Date getUTCTimestamp(Long localMsTime) {
		Date dt = new Date(localMsTime);
		return dt;
	}

	public boolean shouldBuildLinksCache() {
		return this.buildLinksCache;
	}

	public boolean isNoModuleContext() {
		return this.noModuleContext;
	}

    public void waitForIndexer(ReportingTracer tracer, Timestamp timestamp) {
        String source = Tracer.getSource(this, "waitForIndexer");
        tracer.call(source, new Object[] { timestamp });
        long start = System.currentTimeMillis();
        
        // This call blocks until the indexer reaches the given timestamp. The elapsed time is
        // measured around it only so that slow waits can be logged.
        indexingHelper.waitForIndexing(timestamp, false);
        
        long stop = System.currentTimeMillis();
        long waited = stop - start;
		// Waits longer than indexerThreshold, 1000 ms, are logged as a warning. For example, a
		// 1500 ms wait logs, while a 1000 ms wait does not.
		if ( waited > indexerThreshold) {
			logger.warn(waited + " ms spent waiting for the indexer to catch up to " + timestamp);
		}
        tracer.endCall(source);
    }
    
    /**
	 * Start date, end date and comma-separated contributor URIs of a history request.
	 */
	static class HistoryInfo {

		private String startDate = null;
		private String endDate = null;
		/**
		 * Starts as "" rather than null, so getContributorURI never returns null.
		 */
		private String contributorURI = "";

		public HistoryInfo(String startDate, String endDate, String[] contributorURI) {
			this.startDate = startDate;
			this.endDate = endDate;
			// Set once any non-empty URI has been appended. It marks that the trailing comma must
			// be stripped.
			boolean hasLastComa = false;

			if (contributorURI != null) {
				for (int i = 0; i < contributorURI.length; i++) {
					// Null and empty entries are skipped, so they leave no empty slots between
					// commas.
					if (contributorURI[i] != null && !contributorURI[i].equals("")) {
						this.contributorURI += contributorURI[i] + ",";
						hasLastComa = true;
					}
				}
				if (hasLastComa) {
					// Removes the single trailing comma. For example, {"a", null, "b"} becomes
					// "a,b", while a null array or one with only blank entries leaves "".
					this.contributorURI = this.contributorURI.substring(0, this.contributorURI.length() - 1);
				}
			}
		}

		public String getStartDate() {
			return startDate;
		}

		/**
		 * A start date made only of blanks counts as absent.
		 */
		public boolean hasStartDate() {
			if (CharUtil.isNullOrBlank(startDate)) {
				return false;
			}

			return true;

		}

		public String getEndDate() {
			return endDate;
		}

		public boolean hasEndDate() {
			if (CharUtil.isNullOrBlank(endDate)) {
				return false;
			}

			return true;

		}

		public String getContributorURI() {
			return contributorURI;
		}

		public boolean hasContributorURI() {
			if (CharUtil.isNullOrBlank(contributorURI)) {
				return false;
			}

			return true;

		}

	}

    public enum InfoType {
        Core,
        Binding,
        Module
    } 

	/**
	 * Internal class representing a link type definition in the pubic API
	 * 
	 *
	 */
	static class LinkTypeInfo {
		public String uri;
		public String title;
		public String subjectToObjectLabel;
		public String objectToSubjectLabel;
		public String sameAs;
	}

	/**
	 * Simple class that holds some aspects of attibute details.
	 * 
	 *
	 */

	static class MatchingAttrDefDetails {

		private final String label;
		private final String uri;
		private final String type;
		private final boolean isMultiValued;
		private final boolean isEnum;
		private final String valueType;

		public MatchingAttrDefDetails(String label, String uri, String type, String valueType, boolean isMultiValued, boolean isEnum) {
			this.label = label;
			this.uri = uri;
			this.type = type;
			this.valueType = valueType;
			this.isMultiValued = isMultiValued;
			this.isEnum = isEnum;
		}

		public String getLabel() {
			return label;
		}

		public String getUri() {
			return uri;
		}

		public String getType() {
			return type;
		}

		public String getValueType() {
			return valueType;
		}

		public boolean isMultiValued() {
			return isMultiValued;
		}

		public boolean isEnum() {
			return isEnum;
		}

		@Override
		public String toString() {
			StringBuilder mtchingAttrDefDetails = new StringBuilder("Label:");
			mtchingAttrDefDetails.append(label);
			mtchingAttrDefDetails.append("\nURI:").append(uri);
			mtchingAttrDefDetails.append("\nType:").append(type);
			mtchingAttrDefDetails.append("\nValue Type:").append(valueType);
			mtchingAttrDefDetails.append("\nIs Enum:").append(isEnum);
			mtchingAttrDefDetails.append("\nIs Multivalued:").append(isMultiValued);
			return mtchingAttrDefDetails.toString();
		}

	}

	/**
	 * Meta information for any resource, Value objects
	 **/
	static class MetaInfo {
		public String uri;
		public String title;
		public String description;
		public String scope;
	}

	/**
	 * Internal class representing a attibute definition in the pubic API
	 * 
	 *
	 */
	static class PubAttributeDefinition {

		public String label;
		public String uri;
		public String type;

		public PubAttributeDefinition(String label, String uri, String type) {
			this.label = label;
			this.uri = uri;
			this.type = type;
		}

		@Override
		public String toString() {
			return "URI: " + uri + ", " + "Label: " + label + ", " + "Type: " + type;
		}

		public String getLabel() {
			return label;
		}

		public String getUri() {
			return uri;
		}

		public String getType() {
			return type;
		}
	}
	
	/**
	 * Simple class that returns information for one of the attribute type enumerations.
	 * 
	 *
	 */

	static class PubAttributeTypeEnum {

		private final String label;
		private final String uri;
		private final String value;

		public PubAttributeTypeEnum(String uri, String label, String value) {
			this.label = label;
			this.uri = uri;
			this.value = value;
		}

		public String getLabel() {
			return label;
		}

		public String getUri() {
			return uri;
		}

		public String getValue() {
			return value;
		}

		@Override
		public String toString() {
			StringBuilder attributeTypeEnum = new StringBuilder("Label:");
			attributeTypeEnum.append(label);
			attributeTypeEnum.append("\nURI:").append(uri);
			attributeTypeEnum.append("\nValue:").append(value);
			return attributeTypeEnum.toString();
		}

	}

	/**
	 * Internal class representing and object type as defined in the pubic API, it also 
	 * contains it's attribute definition list 
	 * 
	 *
	 */
	static class PubObjectTypes {

		public String uri;
		public String name;
		/**
		 * The three-argument constructor replaces this map with the caller's map, which may be
		 * null. The two-argument constructor keeps this empty map.
		 */
		public Map<String, PubAttributeDefinition> attributes = new HashMap<String, PubAttributeDefinition>();

		public PubObjectTypes(String objectUri, String name, Map<String, PubAttributeDefinition> attributes) {
			this.uri = objectUri;
			this.name = name;
			this.attributes = attributes;
		}

		public PubObjectTypes(String objectUri, String name) {
			this.uri = objectUri;
			this.name = name;
		}

		public String getUri() {
			return uri;
		}

		public String getName() {
			return name;
		}

		public Map<String, PubAttributeDefinition> getAttributes() {
			return attributes;
		}

	}

}
