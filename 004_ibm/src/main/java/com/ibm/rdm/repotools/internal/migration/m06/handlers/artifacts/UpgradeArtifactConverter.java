/*
 * Converts artifacts during migration by overriding hooks of the storage converter. It sets no
 * uid. Workflow attributes take their sameAs and type info from WorkflowTypeCache rather than the
 * superclass lookup. Four Dublin Core system properties (created, creator, contributor, modified)
 * are written straight onto the item. When primary text or diagram XML fails validation, the
 * failure is reported as a migration issue and the content is reset to null instead of the
 * exception propagating. Primary text first gets one repair attempt that escapes its body text.
 */
package com.ibm.rdm.repotools.internal.migration.m06.handlers.artifacts;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.core.artifacts.isrs.storage06.ArtifactConverter;
import com.ibm.rdm.fronting.server.exception.ForbiddenException;
import com.ibm.rdm.fronting.server.services.types.ITypeInformationProvider;
import com.ibm.rdm.fronting.server.services.types.internal.WorkflowTypeCache;
import com.ibm.rdm.fronting.server.services.uid.ICorrelator;
import com.ibm.rdm.fronting.server.services.uri.IModelItemHandleToUriConverter;
import com.ibm.rdm.fronting.server.services.uri.IUriToModelItemHandleConverter;
import com.ibm.rdm.fronting.server.services.users.IContributorFinder;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.Migration06PerfMetrics;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.IErrorContext;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.IssueMessageId;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.IssueSeverity;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.Kind;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.MigrationIssueUtils;
import com.ibm.rdm.service.artifacts.model.IArtifact;
import com.ibm.rdm.service.content.IContentConverter;
import com.ibm.rdm.service.core.provider.IArtifactFactory;
import com.ibm.rdm.service.core.provider.IFolderFactory;
import com.ibm.rdm.service.core.provider.ITypeFactory;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;

import java.text.ParseException;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpgradeArtifactConverter extends ArtifactConverter {

	private static final Log log = LogFactory.getLog(UpgradeArtifactConverter.class);
	/**
	 * Collects parse failures from setSystemProperty alongside the migration issue report.
	 */
	private final Migration06PerfMetrics migrationMetrics;

	public UpgradeArtifactConverter(ICorrelator<String, String> uriCorrelator,
			IModelItemHandleToUriConverter uriConverter,
			IUriToModelItemHandleConverter uriToHandle,
			IContributorFinder contributorFinder,
			ITypeInformationProvider typeInfo,
			IArtifactFactory artifactFactory,
			ITypeFactory typeFactory,
			IFolderFactory folderFactory,
			Function<String, UUID> getUuidFromEnumerationUri,
			IContentConverter contentConverter, String baseUri,
			Migration06PerfMetrics migrationMetrics) {
		// The superclass takes these arguments in a different order from this constructor:
		// contentConverter, typeInfo and getUuidFromEnumerationUri are moved, so check positions
		// when changing either signature.
		super(uriCorrelator, uriConverter, uriToHandle, contributorFinder, artifactFactory, 
				typeFactory, folderFactory, contentConverter, typeInfo, getUuidFromEnumerationUri, baseUri);
		this.migrationMetrics = migrationMetrics;
	}

	// Intentionally sets no uid on the migrated item
	protected void setUid(Artifact artifact, IArtifact item) {} 
	
	
	/**
	 * Workflow properties take their attrDefSameAs value from the workflow type cache.
	 */
	@Override
	protected String getSameAs(Attribute attr) {
		String attrDefUrl = attr.getAttrDef();
		// A workflow attribute definition never reaches the superclass lookup.
		if(WorkflowTypeCache.isWorkflowAttrDefUrl(attrDefUrl)) {
			return WorkflowTypeCache.getWorkflowAttrDefSameAs(attrDefUrl);
		}
		return super.getSameAs(attr);
	}
	
	/**
	 * Dispatches on the resolved sameAs URI. Dates are parsed as XSD time, and contributor URIs
	 * are resolved through contributorFinder. An unresolved contributor or an unknown property is
	 * only logged, and the item is left unchanged. Only a date ParseException is reported as a
	 * migration issue.
	 */
	protected void setSystemProperty(IArtifact item, String attrDefSameAs,
			String attrValue, Artifact artifact) {
		try {
			if(DCTerms.created.getURI().equals(attrDefSameAs)) {
				item.setCreated(DateFormatterUtil.parseTimeXSD(attrValue));
			} else if(DCTerms.creator.getURI().equals(attrDefSameAs)) {
				Optional<IContributorHandle> creator = contributorFinder.findByUri(attrValue);
				if(creator.isPresent()) {
					item.setCreatedBy(creator.get());
				} else {
					log.error("Creator not found for: " + attrValue);
				}
			} else if(DCTerms.contributor.getURI().equals(attrDefSameAs)) {
				// Dublin Core contributor is stored as the last modifier, not as a creator.
				Optional<IContributorHandle> modifier = contributorFinder.findByUri(attrValue);
				if(modifier.isPresent()) {
					item.setModifiedBy(modifier.get());
				} else {
					log.error("Contributor not found for: " + attrValue);
				}
			} else if(DCTerms.modified.getURI().equals(attrDefSameAs)) {
				item.setModified(DateFormatterUtil.parseTimeXSD(attrValue));
			} else {
				log.error("Unexpected system property attrDefSameAs: " + attrDefSameAs + ", attrValue: " + attrValue);
			}
		} catch (ParseException e) {			
			String msg = "Couldn't parse attrValue into XSD time: " + attrValue;
			log.error(msg);
			// The artifact id and the raw value are joined so that each bad value gives its own
			// issue; for example, id "42" with value "yesterday" gives "42:yesterday".
			final String identifier = artifact.getId() + ":" + attrValue;
			IErrorContext errorContext = MigrationIssueUtils.createErrorContextForUniqueDisplayableIdentifier(identifier, Kind.UNKNOWN);
			MigrationIssueUtils.reportError(
				errorContext, IssueMessageId.PARSE_ATTR_TO_TIMESTAMP_FAILED,
				IssueSeverity.ERROR);
			migrationMetrics.captureProblem(msg, e);
		}
	}
	
	/**
	 * Resolves through getSameAs, so workflow attributes are matched on their cached sameAs. The
	 * four URIs tested here must stay the same set that setSystemProperty handles.
	 */
	protected boolean isSystemProperty(Attribute attr) {
		String attrDefSameAs = getSameAs(attr);
		
		if (   DCTerms.created.getURI().equals(attrDefSameAs) 
			|| DCTerms.creator.getURI().equals(attrDefSameAs)
			|| DCTerms.contributor.getURI().equals(attrDefSameAs) 
			|| DCTerms.modified.getURI().equals(attrDefSameAs) ) {
			return true;
		} 

		return false;
	}

	@Override
	protected Optional<AttrTypeInfo> getTypeInfo(Attribute attr) {
	    // Workflow attributes get a fixed type info instead of the one looked up by the
		// superclass.
	    String attrDefUrl = attr.getAttrDef();
		if(WorkflowTypeCache.isWorkflowAttrDefUrl(attrDefUrl)) {
	    	// Workflow attributes always get a present type info, so the superclass's absent case
	    	// cannot occur for them.
	    	return Optional.of(new AttrTypeInfo(true, null, null));
	    }
		
		return super.getTypeInfo(attr);
	}

	
	@Override
	protected String normalizePrimaryTextXhtml(String artifactUri, String primaryTextValue) {
		try {
			// A ForbiddenException from the superclass is taken to mean the content is invalid.
			return super.normalizePrimaryTextXhtml(artifactUri, primaryTextValue);
		} catch(ForbiddenException e) {
			Optional<String> repair = correctPrimaryTextXhtml(artifactUri, primaryTextValue);
			// A successful repair is returned without any issue being reported.
			if(repair.isPresent()) {
				return repair.get();
			} 
			final IErrorContext errorContext = MigrationIssueUtils.createErrorContextForUniqueDisplayableIdentifier(
					artifactUri, Kind.CONCEPT);
			MigrationIssueUtils.reportError(errorContext, IssueMessageId.INVALID_CONTENT_RESET, IssueSeverity.ISSUE);
			log.warn("Unable to parse primary text of artifact " + artifactUri + ".  The primary text content will be reset.");
		}
		// Reached only through the catch path; null tells the caller to reset the content.
		return null;
	}
	
	@Override
	protected String normalizeDiagramXmlForRepository(ICorrelator<String, String> uriCorrelator, String artifactUri, String diagramXml) {
		try {
			// Diagram XML gets no repair attempt; a failure is reported, and null is returned
			// immediately.
			return super.normalizeDiagramXmlForRepository(uriCorrelator, artifactUri, diagramXml);
		} catch(ForbiddenException e) {
			final IErrorContext errorContext = MigrationIssueUtils.createErrorContextForUniqueDisplayableIdentifier(
					artifactUri, Kind.CONCEPT);
			MigrationIssueUtils.reportError(errorContext, IssueMessageId.INVALID_CONTENT_RESET, IssueSeverity.ISSUE);
			log.warn("Unable to parse diagram XML of artifact " + artifactUri + ".  The diagram XML content will be reset.");
		}
		return null;
	}
	
	private Optional<String> correctPrimaryTextXhtml(String originalUri, String xml) {
		// Null or empty text has nothing to escape, so it goes straight to the reset report.
		if(Strings.isNullOrEmpty(xml)) {
			return Optional.absent();
		}
		try {
			return Optional.of(repairByEscapingBody(originalUri, xml));
		} catch(ForbiddenException e) {
			// The escaped text was still rejected, so the caller falls back to resetting.
			return Optional.absent();
		}
	}
	
	// Strips <div> and <p> tags, replaces the remaining text inside the original XML with its
	// escaped form, then parses to confirm.
	private String repairByEscapingBody(String originalUri, String xml) {
		// Validation at the end calls the superclass directly, so a failed repair throws back to
		// correctPrimaryTextXhtml instead of re-entering the override's catch and recursing.
		String ret = xml;
		for(String element : new String[] { "div", "p" }) {
			// Matches opening or closing tags with optional whitespace before the slash and any
			// attributes, e.g. "< /p>" or "<div class=x>".
			Pattern p = Pattern.compile("\\<[\\s]*/?" + element + "[^>]*>");
			ret = p.matcher(ret).replaceAll("");
		}
		// Replaces the tag-stripped text, taken as a single substring, with its escaped form. For
		// example, "<div>a<b</div>" strips to "a<b", which becomes "a&lt;b" inside the div. If the
		// stripped text does not occur contiguously in the original, as when tags sit between text
		// runs, nothing changes and the validation below fails again.
		ret = xml.replace(ret, XMLUtil.escapeStringForXML(ret));
		
		// validate correction
		return super.normalizePrimaryTextXhtml(originalUri, ret);
	}
	
}
