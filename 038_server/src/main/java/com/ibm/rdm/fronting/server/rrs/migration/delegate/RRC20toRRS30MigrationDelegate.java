/*
 * Migrates RRC 2.0 resources to RRS 3.0 form by streaming each resource's XML through a chain of
 * SAX filters into an identity Transformer, then storing the rewritten bytes as the resource's
 * replacement body. Each process*Stream override builds its chain from createMigrationPipeline,
 * which is a fresh non-namespace-aware parser feeding a ContextFilter. It stacks type-specific
 * filters on top and calls doSAXTransformation, which adds AttributeValueUriFilter so href, src,
 * rdf:resource and rdf:about values pass through urlFixer. Link streams are not stored back; their
 * source, target and type go into the concurrent maps glossaryToTermMapping,
 * resourceIdToOslcLinkInfo and resourceIdToDoorsLinkInfo, which persist across calls on one
 * delegate. When a comment or resource fails to parse, it is retried once after replaceNBSP and
 * replaceInvalidChars repair its bytes.
 */
package com.ibm.rdm.fronting.server.rrs.migration.delegate;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownLinkType;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.core.importapi.ImportAPIHeader;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.request.xhtml.internal.RrsXhtmlProcessor;
import com.ibm.rdm.fronting.server.core.request.xhtml.internal.XmlProcessingErrorListener;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.rrs.migration.ResourceDelta;
import com.ibm.rdm.fronting.server.rrs.migration.command.BaseMigrationCommand.MigrationResource;
import com.ibm.rdm.fronting.server.rrs.migration.command.BaseMigrationCommand.MigrationResource.Action;
import com.ibm.rdm.fronting.server.rrs.migration.command.IDeltaOperationExecutor;
import com.ibm.rdm.fronting.server.rrs.migration.command.RRC20toRRS30MigrationCommand;
import com.ibm.rdm.fronting.server.rrs.migration.command.RRC20toRRS30MigrationCommand.AttributeGroupMappingAccessor;
import com.ibm.rdm.fronting.server.rrs.migration.command.RRC20toRRS30MigrationCommand.BinaryResourceMimeTypeAccessor;
import com.ibm.rdm.fronting.server.rrs.migration.command.RRC20toRRS30MigrationCommand.BookmarksPendingDeleteAccessor;
import com.ibm.rdm.fronting.server.rrs.migration.command.RRC20toRRS30MigrationCommand.RrcMigrationResource;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.comments.ICommentsFeedHelper;
import com.ibm.rdm.fronting.server.services.requirements.IAttributeDenormalizerHelper;
import com.ibm.rdm.fronting.server.services.requirements.IGlossaryWriteExternalTermsHelper;
import com.ibm.rdm.fronting.server.services.types.IMatchingPropertyAppenderHelper;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.migration.IDataMigrationTransformer.RevisionInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Holds helper services taken from the execution context, plus link and glossary data that
 * accumulate over every stream this instance processes. The framework picks the matching
 * process*Stream override for each resource; each one either sets a replacement object, sets an
 * Action, or only records data.
 */
public class RRC20toRRS30MigrationDelegate extends BaseMigrationDelegate {

    /**
     * Each of these name enums stores the prefixed qName that the non-namespace-aware parser
     * reports, e.g. ACTOR holds "actor:actor". Their equals(String) is an overload, not
     * Object.equals, so a caller must pass a String to get the literal comparison. A null argument
     * throws NullPointerException, because the call is made on the argument.
     */
    enum ActorQName {
		ACTOR("actor");
		
		private final String qnameLiteral;  
		ActorQName(String qnameLiteral) {
			this.qnameLiteral ="actor:" + qnameLiteral;
		}
		
		@Override
		public String toString() {
			return qnameLiteral;
		}
		
		public boolean equals(String qname) {
			return qname.equals(qnameLiteral);
		}
	}
	
	enum AttributeQName {
		ATTRIBUTE_GROUP("attributeGroup");
		
		private final String qnameLiteral;  
		AttributeQName(String qnameLiteral) {
			this.qnameLiteral = "attribute:" + qnameLiteral;
		}
		
		@Override
		public String toString() {
			return qnameLiteral;
		}
		
		public boolean equals(String qname) {
			return qname.equals(qnameLiteral);
		}
	}
	
	enum AttributeValueQName {
		ENUMERATION_ATTRIBUTE("enumerationAttribute"),
		STRING_ATTRIBUTE("stringAttribute"),
		INGETER_ATTRIBUTE("integerAttribute"),
		BOOLEAN_ATTRIBUTE("booleanAttribute"),
		DECIMAL_ATTRIBUTE("decimalAttribute"),
		URI_ATTRIBUTE("URIAttribute"),
		DATE_ATTRIBUTE("dateAttribute");
		
		private final String qnameLiteral;  
		AttributeValueQName(String qnameLiteral) {
			this.qnameLiteral = "attribute:" + qnameLiteral;
		}
		
		@Override
		public String toString() {
			return qnameLiteral;
		}
		
		public boolean equals(String qname) {
			return qname.equals(qnameLiteral);
		}
	}
	
	enum CollectionQName {
	    COLLECTION("Collection"),
		ARTIFACT("artifact"),
		SNAPSHOT("snapshot");
		
		private final String qnameLiteral;  
		CollectionQName(String qnameLiteral) {
			// The prefix is read from XmlNamespaces when the enum is initialized, so the literal
			// follows whatever prefix that enum defines, e.g. "<prefix>:artifact".
			this.qnameLiteral = XmlNamespaces.RRMCollection.getPrefix() + ":" + qnameLiteral;
		}
		
		@Override
		public String toString() {
			return qnameLiteral;
		}
		
		public boolean equals(String qname) {
			return qname.equals(qnameLiteral);
		}
	}
	
	enum DCQName {
		TITLE("title"),
		DESCRIPTION("description");
		
		private final String qnameLiteral;  
		DCQName(String qnameLiteral) {
			this.qnameLiteral = "dc:" + qnameLiteral;
		}
		
		@Override
		public String toString() {
			return qnameLiteral;
		}
		
		public boolean equals(String qname) {
			return qname.equals(qnameLiteral);
		}
	}
	
	enum GlossaryQName {
		GLOSSARY("glossary"),
		LINK("link");
		
		private final String qnameLiteral;  
		GlossaryQName(String qnameLiteral) {
			// The prefix depends on the literal: GLOSSARY becomes "glossary:glossary" and LINK
			// becomes "base:link", which is the element processGlossaryStream turns into a
			// contained artifact.
			String prefix = "";
			if (qnameLiteral.equals("glossary")) {
				prefix = "glossary";
			} else if (qnameLiteral.equals("link")) {
				prefix = "base";
			}
			this.qnameLiteral = prefix + ":" + qnameLiteral;
		}
		
		@Override
		public String toString() {
			return qnameLiteral;
		}
		
		public boolean equals(String qname) {
			return qname.equals(qnameLiteral);
		}
	}
	
	enum LinkQName {
	    LINK("Link"),
	    HASLINKTYPE("hasLinkType"),
	    LINKSOURCE("linkSource"),
	    LINKTARGET("linkTarget");
		
		private final String qnameLiteral;  
		LinkQName(String qnameLiteral) {
			this.qnameLiteral = XmlNamespaces.RRMBase.getPrefix() + ":" + qnameLiteral;
		}
		
		@Override
		public String toString() {
			return qnameLiteral;
		}
		
		public boolean equals(String qname) {
			return qname.equals(qnameLiteral);
		}
	}
	
	/**
	 * Unprefixed local names under "ns:". Of these, only PARENT is compared in the code shown, in
	 * processFolderStream.
	 */
	private enum NsQName {
		CONTAINED_FOLDER("containedFolder"),
		CONTAINED_RESOURCE("containedResource"),
		PARENT("parent"),
		TAG("tag");
		
		private final String qnameLiteral;  
		NsQName(String qnameLiteral) {
			this.qnameLiteral = "ns:" + qnameLiteral;
		}
		
		@Override
		public String toString() {
			return qnameLiteral;
		}
		
		public boolean equals(String qname) {
			return qname.equals(qnameLiteral);
		}
	}
	
	/**
	 * These literals carry no prefix, so they match unprefixed element names such as "workspace"
	 * and "collection" and attribute names such as "href" and "src". The same enum serves both
	 * element and attribute checks.
	 */
	enum QName {
		ALT("alt"),
        BORDER("border"),
        CLASS("class"),
        COMMENT("comment"),
        COUNT("count"),
        COLLECTION("collection"),
        CONTRIBUTOR("contributor"),
        DATE("Date"),
        DECIMAL("Decimal"),
        DEFAULT("default"),
        DEFAULT_VALUE("defaultValue"),
        DESCRIPTION("description"),
        DISPLAY_NAME("displayName"),
        DIRECTED_TO("directedTo"),
        ENUM("Enum"),
        FONT_FAMILY("font-family"),
		FORMAT("format"),
        HREF("href"),
        HSPACE("hspace"),
        ID("id"),
        KEY("key"),
        LINK("link"),
        LIST_STYLE_TYPE("list-style-type"),
        MARGIN_LEFT("margin-left"),
		NAME("name"),
		NAMESPACE("namespace"),
        RECENT_ARTIFACTS_FEED("recentArtifactsFeed"),
        RECENT_COMMENTS_FEED("recentCommentsFeed"),
        REQUIRED("required"),
        RESOURCE_URI("resourceUri"),
        START("start"),
		STYLE("style"),
		SRC("src"),
        TAG_COUNT("tagCount"),
        TEXT("text"),
        TITLE("title"),
        TYPE("type"),
        URI("URI"),
		VALUE("value"),
		VSPACE("vspace"),
		WORKPSACE("workspace");
		
		private final String qnameLiteral;  
		QName(String qnameLiteral) {
			this.qnameLiteral = qnameLiteral;
		}
		
		@Override
		public String toString() {
			return qnameLiteral;
		}
		
		public boolean equals(String qname) {
			return qname.equals(qnameLiteral);
		}
	}
	
	enum RdfQName {
	    ABOUT("about"),
		DESCRIPTION("description"),
		RESOURCE("resource"),
		RDF("RDF");
		
		private final String qnameLiteral;  
		RdfQName(String qnameLiteral) {
			this.qnameLiteral = XmlNamespaces.Rdf.getPrefix() + ":" + qnameLiteral;
		}
		
		@Override
		public String toString() {
			return qnameLiteral;
		}
		
		public boolean equals(String qname) {
			return qname.equals(qnameLiteral);
		}
	}
    enum RdfsQName {
        LABEL("label");
		
		private final String qnameLiteral;  
		RdfsQName(String qnameLiteral) {
			this.qnameLiteral = XmlNamespaces.Rdfs.getPrefix() + ":" + qnameLiteral;
		}
		
		@Override
		public String toString() {
			return qnameLiteral;
		}
		
		public boolean equals(String qname) {
			return qname.equals(qnameLiteral);
		}
    }
	
	enum RequirementQName {
		LINK_TO_REQPRO("linkToReqPro"),
		MANAGED_REQUIREMENT("managedRequirement");
		
		private final String qnameLiteral;  
		RequirementQName(String qnameLiteral) {
			this.qnameLiteral = "requirement:" + qnameLiteral;
		}
		
		@Override
		public String toString() {
			return qnameLiteral;
		}
		
		public boolean equals(String qname) {
			return qname.equals(qnameLiteral);
		}
	}
	
	enum ReviewQName {
	    REVIEW("Review"),
	    HASPARTICPANT("hasParticipant"),
	    ARTIFACTID("artifactId"),
	    ARTIFACT("artifact"),
	    OWNER("owner");
		
		private final String qnameLiteral;  
		ReviewQName(String qnameLiteral) {
			this.qnameLiteral = XmlNamespaces.RRMReviews.getPrefix() + ":" + qnameLiteral;
		}
		
		@Override
		public String toString() {
			return qnameLiteral;
		}
		
		public boolean equals(String qname) {
			return qname.equals(qnameLiteral);
		}
	}
	
    enum RichTextBodyQName {
    	COLLECTION("collection"),
    	DEFINITION("definition"),
    	DETAILS("details"),
    	DIAGRAM("diagram"),
    	RICHTEXT("richtext"),
    	RICHTEXTBODY("richTextBody"),
    	STORY("story"),
    	TEXT("text");
    	
		private final String qnameLiteral;
		private final String qnameLiteral2;
		
    	/**
    	 * The prefix is chosen from the literal: "requirement" for richTextBody; "rte" for
    	 * richtext, story, collection and diagram; "term" for definition. TEXT matches no branch
    	 * and becomes ":text". DETAILS is handled separately and matches two spellings.
    	 */
    	RichTextBodyQName(String qnameLiteral) {
			String prefix = "";
			if (qnameLiteral.equals("richTextBody")) {
				prefix = "requirement";
			}
			else if (qnameLiteral.equals("richtext") ||
					 qnameLiteral.equals("story") ||
					 qnameLiteral.equals("collection") ||
					 qnameLiteral.equals("diagram")) {
				prefix = "rte";
			}
			else if (qnameLiteral.equals("definition")) {
				prefix = "term";
			}

			// DETAILS accepts both "actor:details" and "usecase:details". Every other constant
			// sets the second literal to "none", so only its first literal is meant to match.
			if (qnameLiteral.equals("details")) {
				this.qnameLiteral =  "actor:" + qnameLiteral;
				this.qnameLiteral2 =  "usecase:" + qnameLiteral;
			}
			else {
				this.qnameLiteral =  prefix + ":" + qnameLiteral;
				this.qnameLiteral2 = "none";
			}
		}
		
		@Override
		public String toString() {
			return qnameLiteral;
		}
		
		public boolean equals(String qname) {
			return qname.equals(qnameLiteral) || qname.equals(qnameLiteral2);
		}
	}
    
    enum SavedFilterQName {
	    FILTERS("SelectedAttributeFilters"),
	    FILTER("SelectedAttributeFilter"),
	    VALUE2("value2"),
	    VALUE1("value1"),
	    STYLE_KEY("styleKey"),
	    TAG("selectedTagUrl"),
	    FOLDER("selectedFolderUrl"),
	    MIME_TYPE("SelectedMimeType"),
	    TYPE("mimetype"),
	    COLUMN("DashboardColumn"),
	    NAMESPACE("namespace"),
	    ID("id"),
	    WIDTH("width"),
	    VISIBLE("visible"),
	    SORT_ASCENDING("sortByAscending"),
	    SORT_NAMESPACE("sortByNamespace"),
	    SORT_NAME("sortByName"),
	    SORT("sortBy"),
	    SORT_TYPE("sortByType"),
	    MODIFIED_BEFORE("dateTo"),
	    MODIFIED_AFTER("dateFrom"),
	    MODIFIED_USER("SelectedUser"),
	    USERNAME("username"),
	    FILENAME("filterFilename"),
	    GROUP_BY("groupBy"),
	    ASSOCIATED_COLLECTION("associatedCollection");
		
		private final String qnameLiteral;  
		SavedFilterQName(String qnameLiteral) {
			// Every saved-filter name shares the "rrmSavedFilters:" prefix, whatever namespace the
			// document declares for it.
			this.qnameLiteral = "rrmSavedFilters:" + qnameLiteral;
		}
		
		@Override
		public String toString() {
			return qnameLiteral;
		}
		
		public boolean equals(String qname) {
			return qname.equals(qnameLiteral);
		}
    }
	
	enum StyleQName {
		ATTRIBUTE_GROUP_STYLE("attributeGroupStyle"),
		ATTRIBUTE_STYLE("attributeStyle"),
		ENUMERATION_ATTRIBUTE_STYLE("enumerationAttributeStyle"),
		ENUMERATION_LITERAL_STYLE("enumerationLiteralStyle");
		
		private final String qnameLiteral;  
		StyleQName(String qnameLiteral) {
			this.qnameLiteral = "style:" + qnameLiteral;
		}
		
		@Override
		public String toString() {
			return qnameLiteral;
		}
		
		public boolean equals(String qname) {
			return qname.equals(qnameLiteral);
		}
	}

	enum TermQName {
		TERM("term"),
		ABBREVIATION("abbreviation"),
		STATUS("status"),
		SYNONYM("synonym");
		
		private final String qnameLiteral;  
		TermQName(String qnameLiteral) {
			this.qnameLiteral = XmlNamespaces.RRCTerm.getPrefix() + ":" + qnameLiteral;
		}
		
		@Override
		public String toString() {
			return qnameLiteral;
		}
		
		public boolean equals(String qname) {
			return qname.equals(qnameLiteral);
		}
	}
	
	/**
	 * Pairs a content type with the RRS artifact format it migrates to. findCorrespondingMimeType
	 * reads only artifactFormat, looking it up in the project's type system to get the format URI.
	 */
	enum TypeMapping{
		TEXT_ARTIFACT(HttpContentTypes.RdfXml, RRMType.ArtifactFormats.Text),
		COLLECTION_ARTIFACT(HttpContentTypes.RdfXml,RRMType.ArtifactFormats.Collection),
		WRAPPER_RESOUCRE(HttpContentTypes.RdfXml, RRMType.ArtifactFormats.WrapperResource),
		SCREENFLOW_ARTIFACT(HttpContentTypes.RdfXml, RRMType.ArtifactFormats.ScreenFlow),
		SKETCH_ARTIFACT(HttpContentTypes.RdfXml, RRMType.ArtifactFormats.Sketch),
		STORYBOARD_ARTIFACT(HttpContentTypes.RdfXml, RRMType.ArtifactFormats.Storyboard),
		PART_ARTIFACT(HttpContentTypes.RdfXml, RRMType.ArtifactFormats.Part),
		B2B_PROCESS_DIAGRAM_ARTIFACT (HttpContentTypes.RdfXml, RRMType.ArtifactFormats.BusinessProcessDiagram),
		SIMPLE_PROCESS_DIAGRAM_ARTIFACT (HttpContentTypes.RdfXml, RRMType.ArtifactFormats.SimpleFlowDiagram),
		USE_CASE_DIAGRAM_ARTIFACT (HttpContentTypes.RdfXml, RRMType.ArtifactFormats.UseCaseDiagram);
		
	    final HttpContentTypes mimeType;
	    final RRMType.ArtifactFormats artifactFormat;
	    
		TypeMapping(HttpContentTypes mimeType,RRMType.ArtifactFormats artifactFormat){
			this.mimeType = mimeType;
			this.artifactFormat = artifactFormat;
		}
	}
	
	enum XhtmlTextQName {
		A("a"),
    	B("b"),
    	BLOCKQUOTE("blockquote"),
    	BODY("body"),
    	BR("br"),
    	COL("col"),
    	DEL("del"),
    	DIV("div"),
    	H1("h1"),
    	H2("h2"),
    	H3("h3"),
    	H4("h4"),
    	H5("h5"),
    	H6("h6"),
    	I("i"),
    	IMG("img"),
    	LI("li"),
		OL("ol"),
		P("p"),
		SPAN("span"),
		TABLE("table"),
		TD("td"),
		TR("tr"),
    	U("u"),
    	UL("ul");

		private final String qnameLiteral;
		private final String tag;

    	/**
    	 * Keeps two spellings: the "h:"-prefixed qName that equals compares, and the bare tag that
    	 * nsEquals and getTag use. For P, getEndTag gives "/p".
    	 */
    	XhtmlTextQName(String qnameLiteral) {
			this.qnameLiteral = "h:" + qnameLiteral;
			this.tag = qnameLiteral;
		}
		
		@Override
		public String toString() {
			return qnameLiteral;
		}
		
		public boolean equals(String qname) {
			return qname.equals(qnameLiteral);
		}

		public boolean nsEquals(String qname) {
			return qname.equals(tag);
		}

		public String getTag() {
			return tag;
		}

		public String getEndTag() {
			return "/" + tag;
		}
	}

	/**
	 * Reads three JVM system properties once per construction, so changing them later does not
	 * affect an existing instance. rrcTextTypes is a fixed list of five content types; the other
	 * three fields come from the properties.
	 */
	public static class TransformationConfiguration {
		
		private static final String RRC2_CONTENT_TYPES_AS_ATTRIBUTEGROUPS_SYSTEM_PROPERTY_NAME = "rrc.migration.rrc2.content.types.as.attributegroups";
		private static final String RRC2_CONTENT_TYPES_AS_ATTRIBUTEGROUPS_SYSTEM_PROPERTY_NAME_WHEN_NO_ATTRIBUTE_GROUPS_ONLY = "rrc.migration.rrc2.content.types.as.attributegroups.when.no.attribute.groups.only";
		private static final String ALL_RRC2_CONTENT_TYPES_AS_ATTRIBUTEGROUPS_SYSTEM_PROPERTY_NAME = "rrc.migration.all.rrc2.content.types.as.attributegroups";
		
		private final List<HttpContentTypes> rrcTextTypes = new ArrayList<HttpContentTypes> ();
		private final List<HttpContentTypes> enabledRrcTextTypes;
		private final boolean allRrcTextTypesEnabled;
		private final boolean onlyWhenNoAttributeGroups;
		
		public TransformationConfiguration() {
			this.rrcTextTypes.add(HttpContentTypes.RRCActor);
			this.rrcTextTypes.add(HttpContentTypes.RRCRichText);
			this.rrcTextTypes.add(HttpContentTypes.RRCUseCase);
			this.rrcTextTypes.add(HttpContentTypes.RRCUseCaseDiagram);
			this.rrcTextTypes.add(HttpContentTypes.RRCRequirement);

			// The property holds a comma-separated list of mime type literals. For example, "a ,
			// b" splits into "a " and " b", and each entry is trimmed before lookup. Entries that
			// findByMimeTypeLiteral does not recognise are dropped silently. An absent property
			// gives an empty list.
			String userValue = System.getProperty(RRC2_CONTENT_TYPES_AS_ATTRIBUTEGROUPS_SYSTEM_PROPERTY_NAME);
			List<HttpContentTypes> enabledTypes = new ArrayList<HttpContentTypes> ();
			if (userValue != null) {
				String[] values = userValue.split("\\,");
				for (String value :values) {
					value = value.trim();
					HttpContentTypes httpContentTypes = HttpContentTypes.findByMimeTypeLiteral(value);
					if (httpContentTypes != null)
						enabledTypes.add(httpContentTypes);
				}
			}
			// Wrapped as unmodifiable, so callers of getEnabledRrcTextTypes cannot change the
			// configured set.
			this.enabledRrcTextTypes = Collections.unmodifiableList(enabledTypes);

			userValue = System.getProperty(ALL_RRC2_CONTENT_TYPES_AS_ATTRIBUTEGROUPS_SYSTEM_PROPERTY_NAME);
			boolean bv = false;
			if (userValue!=null) {
				try {
					// parseBoolean returns true only for "true", so any other value present in the
					// property, including a misspelling, leaves this option off. It defaults to
					// false when the property is absent.
					bv = Boolean.parseBoolean(userValue.toLowerCase().trim());
				} catch (Exception e) {
				}
			}
			this.allRrcTextTypesEnabled = bv;

			userValue = System.getProperty(RRC2_CONTENT_TYPES_AS_ATTRIBUTEGROUPS_SYSTEM_PROPERTY_NAME_WHEN_NO_ATTRIBUTE_GROUPS_ONLY);
			// default is true
			bv = true;
			if (userValue!=null) {
				try {
					bv = Boolean.parseBoolean(userValue.toLowerCase().trim());
				} catch (Exception e) {
				}
			}
			this.onlyWhenNoAttributeGroups = bv;

		}

		public List<HttpContentTypes> getEnabledRrcTextTypes() {
			return enabledRrcTextTypes;
		}

		public boolean isAllRrcTextTypesEnabled() {
			return allRrcTextTypesEnabled;
		}

		/**
		 * Returns the internal list itself rather than a copy, so anything a caller adds or
		 * removes changes this configuration.
		 */
		public final List<HttpContentTypes> getRrcTextTypes() {
			return rrcTextTypes;
		}

		public boolean isOnlyWhenNoAttributeGroups() {
			return onlyWhenNoAttributeGroups;
		}
		
	}

	private static final Log log = LogFactory.getLog(RRC20toRRS30MigrationDelegate.class);
	
	/**
	 * Character codes that replaceNBSP matches and writes when it rewrites the named NBSP entity
	 * as its numeric form.
	 */
	private static final byte AMP = (byte)38;
	private static final byte N = (byte)110;
	private static final byte B = (byte)98;
	private static final byte S = (byte)115;
	private static final byte P = (byte)112;
	private static final byte SEMI = (byte)59;
	private static final byte HASH = (byte)35;
	private static final byte DIGIT1 = (byte)49;
	private static final byte DIGIT6 = (byte)54;
	private static final byte DIGIT0 = (byte)48;
	
	final RRC20toRRS30MigrationCommand.AttributeGroupMappingAccessor attributeGroupMappingAccessor;
	final IAttributeDenormalizerHelper attributeDenormalizerHelper;
	final IMatchingPropertyAppenderHelper matchingPropertyAppenderHelper;
	protected IGlossaryWriteExternalTermsHelper glossaryWriteExternalTermsHelper;
	final ICommentsFeedHelper commentsFeedHelper;
	final RRC20toRRS30MigrationCommand.BinaryResourceMimeTypeAccessor binaryResourceMimeTypeAccessor;
	final RRC20toRRS30MigrationCommand.BookmarksPendingDeleteAccessor bookmarksPendingDeleteAccessor;
	final IConfig config;
	/**
	 * These context roots, together with targetRepositoryBaseUri and the co-location flag, are
	 * used only to build urlFixer in the constructor. Every URL rewrite in this class goes through
	 * that urlFixer.
	 */
	private final String jazzContextRoot;
	private final String rrsContextRoot;
	private final boolean frontingAndRepositoryServersCoLocated;
	private final URL targetRepositoryUrl;
	private UrlFixer urlFixer;
	/**
	 * Filled by processLinkStream from GlossaryTerms links. The key is the last path segment of
	 * the link target, which is the glossary. Each value lists the term's source URL and the
	 * project context it came from. Terms are appended without checking for duplicates.
	 */
	public final Map<String, ArrayList<TermAndProject>> glossaryToTermMapping;

	public static class TermAndProject {
		final String termUrl;
		final String projectUrl;

		public TermAndProject(String termUrl, String projectUrl) {
			this.termUrl = termUrl;
			this.projectUrl = projectUrl;
		}

	}
	
	/**
	 * One link revision read from a link stream, with source and target already rewritten by
	 * fixUrl. Subclasses add the link type that decides which map the link is filed under.
	 */
	public static abstract class BaseLinkInfo {
		public final RevisionInfo linkRevisionInfo;
		public final String linkSourceUri;
		public final String linkTargetUri;
		public final String linkLabel;
	
		public BaseLinkInfo(RevisionInfo linkRevisionInfo, String linkSourceUri, String linkTargetUri, String linkLabel) {
			this.linkRevisionInfo = linkRevisionInfo;
			this.linkSourceUri = linkSourceUri;
			this.linkTargetUri = linkTargetUri;
			this.linkLabel = linkLabel;
		}
	}
	
	public static class OslcLinkInfo extends BaseLinkInfo{
	    public final OSLCLinkType linkType; 

		public OslcLinkInfo(RevisionInfo linkRevisionInfo, OSLCLinkType linkType, String linkSourceUri, String linkTargetUri, String linkLabel) {
		    super(linkRevisionInfo, linkSourceUri, linkTargetUri, linkLabel);
			this.linkType = linkType;
		}
	}
	
	public static class WellKnownLinkTypeTypedLinkInfo extends BaseLinkInfo{
	    public final WellKnownLinkType linkType; 

		public WellKnownLinkTypeTypedLinkInfo(RevisionInfo linkRevisionInfo, WellKnownLinkType linkType, String linkSourceUri, String linkTargetUri,
				String linkLabel) {
		    super(linkRevisionInfo, linkSourceUri, linkTargetUri, linkLabel);
			this.linkType = linkType;
		}
	}
	
    /**
     * Keyed by the last path segment of the link source URL. processLinkStream appends to these
     * lists and never removes from them, so they hold every matching link seen by this instance.
     */
    public final Map<String, List<OslcLinkInfo>> resourceIdToOslcLinkInfo = new ConcurrentHashMap<String, List<OslcLinkInfo>>();
    public final Map<String, List<WellKnownLinkTypeTypedLinkInfo>> resourceIdToDoorsLinkInfo = new ConcurrentHashMap<String, List<WellKnownLinkTypeTypedLinkInfo>>();

	/**
	 * The double-escaped form is how an NBSP entity looks after escaping twice, for example
	 * "&nbsp;" escaped two times.
	 */
	public static final String ESCAPED_NBSP = "&amp;amp;#160;";
	/**
	 * The numeric character reference that replaceNBSP produces. It parses in any XML document,
	 * whereas the named entity needs a DTD that declares it.
	 */
	public static final String REAL_NBSP = "&#160;";
	public static final String ATTRIBUTE_PREFIX = "attribute:";
	public static String ATTRIBUTE_VALUE = "attributeValue";
    /**
     * The six diagram-like RRC content types, filled in the static block below.
     */
    static final Set<HttpContentTypes> GRAPHICAL_ARTIFACT_TYPES = new HashSet<HttpContentTypes>();
	/**
	 * Maps RRC content types to their target format. A type with no entry makes
	 * findCorrespondingMimeType return null, and the feed format text is then kept as it was.
	 * RRCBusinessProcessDiagram maps to SIMPLE_PROCESS_DIAGRAM_ARTIFACT.
	 */
	static final Map<HttpContentTypes, TypeMapping> MIME_TYPE_MAPPING = new HashMap<HttpContentTypes, TypeMapping>();
	static {
		MIME_TYPE_MAPPING.put(HttpContentTypes.RRCActor, TypeMapping.TEXT_ARTIFACT);
		MIME_TYPE_MAPPING.put(HttpContentTypes.RRCRequirement, TypeMapping.TEXT_ARTIFACT);
		MIME_TYPE_MAPPING.put(HttpContentTypes.RRCCollection, TypeMapping.COLLECTION_ARTIFACT);
		MIME_TYPE_MAPPING.put(HttpContentTypes.RRCTerm, TypeMapping.TEXT_ARTIFACT);
		MIME_TYPE_MAPPING.put(HttpContentTypes.RRCUseCase, TypeMapping.TEXT_ARTIFACT);
		MIME_TYPE_MAPPING.put(HttpContentTypes.RRCGlossary, TypeMapping.COLLECTION_ARTIFACT);
		MIME_TYPE_MAPPING.put(HttpContentTypes.RRCPart, TypeMapping.PART_ARTIFACT);
		MIME_TYPE_MAPPING.put(HttpContentTypes.RRCRichText, TypeMapping.TEXT_ARTIFACT);
		MIME_TYPE_MAPPING.put(HttpContentTypes.RRCScreenFlow, TypeMapping.SCREENFLOW_ARTIFACT);
		MIME_TYPE_MAPPING.put(HttpContentTypes.RRCSketch, TypeMapping.SKETCH_ARTIFACT);
		MIME_TYPE_MAPPING.put(HttpContentTypes.RRCStoryboard, TypeMapping.STORYBOARD_ARTIFACT);
		MIME_TYPE_MAPPING.put(HttpContentTypes.RRCUseCaseDiagram, TypeMapping.USE_CASE_DIAGRAM_ARTIFACT);
		MIME_TYPE_MAPPING.put(HttpContentTypes.RRCWrapperResource, TypeMapping.WRAPPER_RESOUCRE);
		MIME_TYPE_MAPPING.put(HttpContentTypes.RRCBusinessProcessDiagram, TypeMapping.SIMPLE_PROCESS_DIAGRAM_ARTIFACT);
		
		GRAPHICAL_ARTIFACT_TYPES.add(HttpContentTypes.RRCScreenFlow);
    	GRAPHICAL_ARTIFACT_TYPES.add(HttpContentTypes.RRCSketch);
    	GRAPHICAL_ARTIFACT_TYPES.add(HttpContentTypes.RRCStoryboard);
    	GRAPHICAL_ARTIFACT_TYPES.add(HttpContentTypes.RRCPart);
    	GRAPHICAL_ARTIFACT_TYPES.add(HttpContentTypes.RRCBusinessProcessDiagram);
        GRAPHICAL_ARTIFACT_TYPES.add(HttpContentTypes.RRCUseCaseDiagram);
	}
	/**
	 * The first four bytes of an XML declaration, "<?xm". isXmlStream accepts a stream only when
	 * it starts with exactly these bytes, so content that opens directly with an element, with
	 * whitespace or with a byte-order mark is treated as non-XML.
	 */
	static final byte[] xmlSig = new byte[] { (byte) '<', (byte) '?', (byte) 'x', (byte) 'm'};	
	/**
	 * When false, processProjectResourcesStream, processFolderStream, processCommentStream and
	 * processResourceStream return early for revisions whose format marks an ATOM feed.
	 */
	public final boolean processFeeds;
	/**
	 * Left null if RrsXhtmlProcessor construction throws SAXException. It is passed to
	 * validateResourceTransform when comment text is checked.
	 */
	public RrsXhtmlProcessor xhtmlProcessor;
	public final TransformationConfiguration transformationConfiguration;

   /**
    * Looks up the helper services from httpContext, then derives the co-location flag and the
    * target repository origin before building urlFixer. The URL parsing must finish before
    * UrlFixer is created, because the fixer takes the flag. A malformed fronting or repository
    * base URI makes the constructor throw RuntimeException.
    */
   public RRC20toRRS30MigrationDelegate(IInternalHttpServiceExecutionContext httpContext,
			String sourceRepositoryBaseUri, String targetRepositoryBaseUri,
			String sourceFrontingBaseUri, String targetFrontingBaseUri,
			AttributeGroupMappingAccessor attributeGroupMappingAccessor,
			BinaryResourceMimeTypeAccessor binaryResourceMimeTypeAccessor,
			BookmarksPendingDeleteAccessor bookmarksPendingDeleteAccessor,
			boolean processFeeds, TransformationConfiguration transformationConfiguration) {
		super(httpContext, sourceRepositoryBaseUri, targetRepositoryBaseUri,
				sourceFrontingBaseUri, targetFrontingBaseUri);
		
		this.attributeGroupMappingAccessor = attributeGroupMappingAccessor;
		this.config = httpContext.getService(IConfig.class);
		this.jazzContextRoot = config.getJazzContextRoot();
		this.rrsContextRoot = config.getRDMContextRoot();
		this.attributeDenormalizerHelper = httpContext.getService(IAttributeDenormalizerHelper.class);
		this.matchingPropertyAppenderHelper = httpContext.getService(IMatchingPropertyAppenderHelper.class);
		this.glossaryWriteExternalTermsHelper = httpContext .getService(IGlossaryWriteExternalTermsHelper.class);
		this.commentsFeedHelper = httpContext.getService(ICommentsFeedHelper.class);
		this.binaryResourceMimeTypeAccessor = binaryResourceMimeTypeAccessor;
		this.bookmarksPendingDeleteAccessor = bookmarksPendingDeleteAccessor;
		this.glossaryToTermMapping = new ConcurrentHashMap<String, ArrayList<TermAndProject>>();

		String targetFrontingUrl = this.targetFrontingBaseUri;
		String repositoryFrontendUri = this.targetRepositoryBaseUri;
		try {
			URL frontingUrl = new URL(targetFrontingUrl);
			URL repositoryUrl = new URL(repositoryFrontendUri);
			this.targetRepositoryUrl = new URL(repositoryUrl.getProtocol(), repositoryUrl.getHost(), repositoryUrl.getPort(),"");
			this.frontingAndRepositoryServersCoLocated = (frontingUrl.getProtocol().equals(this.targetRepositoryUrl .getProtocol()))
						&& (frontingUrl.getHost().equals(this.targetRepositoryUrl .getHost()))
						&& (frontingUrl.getPort() == this.targetRepositoryUrl .getPort());
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
		this.urlFixer = new UrlFixer(frontingAndRepositoryServersCoLocated, jazzContextRoot, targetRepositoryBaseUri, rrsContextRoot);
		this.processFeeds = processFeeds;
		try {
			this.xhtmlProcessor = new RrsXhtmlProcessor();
		} catch (SAXException e) {
			this.xhtmlProcessor = null;
		}
		this.transformationConfiguration = transformationConfiguration;
	}   
    
    /**
     * Peeks at the first four bytes and pushes them back, so the parser still sees the whole
     * stream. This needs a pushback buffer of at least four bytes; the retries in this class use
     * 64. An IOException is reported as "not XML".
     */
    public static boolean isXmlStream(PushbackInputStream inputStream) {
		try {
			byte[] bytes = new byte[4];
			inputStream.read(bytes);
			inputStream.unread(bytes);
			return Arrays.equals(xmlSig, bytes);
		} catch (IOException e) {
			return false;
		}
    }
    
    /**
     * Expects the resource's described map to contain a "format" entry. Any format value
     * containing "feed+xml" counts as a feed.
     */
    public static boolean isATOMFeed(MigrationResource migrationResource) {
    	String format = migrationResource.describedMap.get("format").getValue();
    	return format.contains("feed+xml");
    }

	/**
	 * Stacks AttributeGroupsXMLFilter on the pipeline, passing the revision's created value, and
	 * stores the output as the replacement body. The accessor is notified only after the
	 * replacement is set. The cast requires an RrcMigrationResource. Failures from
	 * doSAXTransformation propagate as RuntimeException.
	 */
	@Override
	public void processAttributeGroupStream(InputStream inputStream,
			MigrationResource migrationResource) {
		ByteArrayOutputStream transformed = new ByteArrayOutputStream();
		StreamResult result = new StreamResult(transformed);
		AbstractMigrationFilter xmlFilter = new AttributeGroupsXMLFilter(attributeGroupMappingAccessor, matchingPropertyAppenderHelper,
				((RrcMigrationResource)migrationResource).getRevisionInfo().created);
		xmlFilter.setParent(createMigrationPipeline(migrationResource));
		doSAXTransformation(xmlFilter, inputStream, result, false);
		byte[] bytes = transformed.toByteArray();
		migrationResource.setReplacementObject(new ByteArrayInputStream(bytes), bytes.length);
		attributeGroupMappingAccessor.notifyMigrateAttributeGroup(((RrcMigrationResource)migrationResource).getRevisionInfo());
	}
	
	/**
	 * Rewrites service documents, tag counts, feeds and comments. The anonymous filter sets flags
	 * on start tags, buffers text and, at end tags, emits rewritten URLs, mime types and comment
	 * XHTML in place of the original text. Feed revisions (when processFeeds is false) and non-XML
	 * streams return without any replacement or action. A successful run always sets
	 * Action.UPDATE. Any exception is wrapped once more in RuntimeException, so a parse failure
	 * arrives as RuntimeException, then RuntimeException, then TransformerException, then
	 * SAXParseException, which is the chain processCommentStream checks.
	 */
	@Override
	public void processProjectResourcesStream(PushbackInputStream inputStream, MigrationResource migrationResource) {
		if (!this.processFeeds && isATOMFeed(migrationResource)) {
			log.info("Skipped ATOM Feed Revision: " + migrationResource.resourceHistoryUri);
			return;
		}
		if (!isXmlStream(inputStream)) {
			log.info("Non XML resource found: " + migrationResource.resourceId);
			return;
		}

		// holds the transformed comment text, substituted for the placeholder after the main transformation
		final String[] commentTextReplacement = new String[1];
		
		try {
			ByteArrayOutputStream transformed = new ByteArrayOutputStream();
			StreamResult result = new StreamResult(transformed);
			doSAXTransformation(new AbstractMigrationFilter(createMigrationPipeline(migrationResource)) {
				private StringBuilder stringBuilder = new StringBuilder();
				private boolean isProjectServices = false;
				private boolean isServiceDocument = false;
				private boolean isTagCount = false;
				// Holds the qName of the most recently started element. At a title's start it
				// shows whether the title is the first child opened after a collection, which
				// marks a collection title.
				private String currentElement = "_root_";
				private boolean isCollectionTitle = false;
				private boolean isFormat = false;
				private int titleCount = 0;
				private boolean isFeed = false;
				private boolean isUserUri = false;
				private boolean isComment = false;
				private boolean isResourceUri = false;
				private boolean isCommentText = false;


				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					if (QName.WORKPSACE.equals(qName)) {
						isServiceDocument = true;
					} else if (QName.TAG_COUNT.equals(qName)) {
						isTagCount = true;
					} else if (QName.RECENT_COMMENTS_FEED.equals(qName) || QName.RECENT_ARTIFACTS_FEED.equals(qName)) {
						isFeed = true;
					} else if (QName.COMMENT.equals(qName)) {
						isComment = true;
					} else if (QName.RESOURCE_URI.equals(qName)) {
						isResourceUri = true;
					}
					
					AttributesImpl writeableAttributes = new AttributesImpl(attributes);
					if (isProjectServices || isComment) {
						if (QName.LINK.equals(qName)) {
							fixAttributeValueUri(migrationResource, writeableAttributes, QName.HREF.toString());
						}					
					}
					if (isServiceDocument) {
						if (QName.COLLECTION.equals(qName)) {
							fixAttributeValueUri(migrationResource, writeableAttributes, QName.HREF.toString());
						} else if (QName.TITLE.equals(qName)) {
							if (QName.COLLECTION.equals(currentElement)) {
								isCollectionTitle = true;
							}
						}
					}
					if (isTagCount) {
						if (QName.COUNT.equals(qName)) {
							fixAttributeValueUri(migrationResource, writeableAttributes, RdfQName.RESOURCE.toString());
						}
					}
					if (isFeed || isComment) {
						if (QName.NAME.equals(qName) || QName.CONTRIBUTOR.equals(qName) || QName.DIRECTED_TO.equals(qName)) {
							isUserUri = true;
						}
					}
					if (isFeed) {
						if (QName.FORMAT.equals(qName)) {
							isFormat = true;
						}
					}
					if (isComment) {
						if (QName.TEXT.equals(qName)) {
							isCommentText = true;
						}
					}
					
					// Resetting the buffer around each start tag means that at endElement it holds
					// only text written after the last start tag. For a leaf element such as a
					// title or a URI element, that is the element's full text.
					this.stringBuilder = new StringBuilder();
					super.startElement(uri, localName, qName, writeableAttributes);
					this.stringBuilder = new StringBuilder();
					currentElement = qName;
				}

				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					stringBuilder.append(ch, start, length);
					// While a flagged element is open, its text is held back and emitted once,
					// rewritten, from endElement. All other text passes through unchanged.
					if (!isFormat && !isCollectionTitle && !isUserUri && !isResourceUri && !isCommentText) {
						super.characters(ch, start, length);
					}
				}

				@Override
				public void endElement(String namespaceUri, String localName, String qName) throws SAXException {
					// Every title end counts, but only the first decides isProjectServices. That
					// flag then enables href rewriting on later link elements.
					if (QName.TITLE.equals(qName)) {
						if(titleCount == 0){
							// a first title containing "Project Services" marks a project services document
							isProjectServices = stringBuilder.toString().contains("Project Services");
						}
						titleCount++;
						if (isCollectionTitle) {
							// Collection titles hold URLs, so the trimmed text is passed through
							// fixUrl and written as a single characters call before the end tag is
							// forwarded.
							char[] chars = fixUrl(stringBuilder.toString().trim()).toCharArray();
							super.characters(chars, 0, chars.length);
							isCollectionTitle = false;
						}
					} else if ((isComment || isFeed)
							&& (QName.NAME.equals(qName) || QName.CONTRIBUTOR.equals(qName) || QName.DIRECTED_TO.equals(qName))) {
						String translatedUserUri = fixUrl(stringBuilder.toString().trim());
						char[] chars = translatedUserUri.toCharArray();
						super.characters(chars, 0, chars.length);
						isUserUri = false;
					} else if (isFeed && QName.FORMAT.equals(qName)) {
						String mimeTypeLiteral = stringBuilder.toString().trim();
						// need to translate mime type
						HttpContentTypes mimeType = HttpContentTypes.findByMimeTypeLiteral(mimeTypeLiteral);
						// Returns the project's well-known artifact format URI, or null. For
						// example, a format naming the actor content type maps through
						// MIME_TYPE_MAPPING to TEXT_ARTIFACT and is replaced by the Text format
						// URI. An unmapped or unknown literal is written back as it was.
						String newMimeType = findCorrespondingMimeType(migrationResource, mimeType);
						char[] chars = (newMimeType == null) ? mimeTypeLiteral.toCharArray() : newMimeType.toCharArray();
						super.characters(chars, 0, chars.length);								
					} else if (isResourceUri && QName.RESOURCE_URI.equals(qName)) {
						String relativeUrl = fixUrl(stringBuilder.toString().trim());
						char[] chars = relativeUrl.toCharArray();
						super.characters(chars, 0, chars.length);
						isResourceUri = false;
					} else if (isComment && QName.TEXT.equals(qName)) {
						// The buffered comment text is itself markup. It is parsed as its own
						// document through a fresh pipeline plus the XHTML filters, with no XML
						// declaration, so the result can be spliced in as a fragment.
						ByteArrayOutputStream textOutput = new ByteArrayOutputStream();
						Result result = new StreamResult(textOutput);
						IResourceMigrationFilter resourceMigrationFilter = createMigrationPipeline(migrationResource);
						resourceMigrationFilter = RRC20toRRS30MigrationDelegate.this.addXhtmlFilters(resourceMigrationFilter);
						
						try {
							String untransformedText = stringBuilder.toString();;
							try
							{
								RRC20toRRS30MigrationDelegate.this.doSAXTransformation(resourceMigrationFilter,
									new ByteArrayInputStream(untransformedText.getBytes(CharSet.Utf8.getJavaCanonicalForm())),
									result,
									true);
								commentTextReplacement[0] = new String(textOutput.toByteArray());	
								String transformedStr = new String(textOutput.toByteArray());
								// A null result means the transformed XHTML passed validation.
								// Otherwise the last-resort filter is run over the already
								// transformed text, and the resource is flagged with a delta.
								String validationErrors = BaseRRC20ResourceMigrationHandler.validateResourceTransform(transformedStr, httpContext, xhtmlProcessor, migrationResource.resourceUri);
								if (validationErrors == null)
									commentTextReplacement[0] = transformedStr;
								else {
							    	InputStream is = new ByteArrayInputStream(transformedStr.getBytes(CharSet.Utf8.getJavaCanonicalForm()));
							    	IResourceMigrationFilter lastResortFilter = new LastResortXhtmlXMLFilter(RRC20toRRS30MigrationDelegate.this
							    			.createMigrationPipeline( migrationResource ) );
							    	StringWriter lastResortWriter = new StringWriter();
							    	StreamResult lastResortResult = new StreamResult(lastResortWriter);
							    	doSAXTransformation(lastResortFilter, is, lastResortResult, true);
							    	String lastResortTransformedStr = lastResortWriter.toString();
							    	migrationResource.addThisDelta(ResourceDelta.resourceLastResortTransformerUsed);
							    	String validationErrors2 = BaseRRC20ResourceMigrationHandler.validateResourceTransform(lastResortTransformedStr, httpContext, xhtmlProcessor, migrationResource.resourceUri);
							    	if (validationErrors2 == null)
							    		commentTextReplacement[0] = lastResortTransformedStr;
							    	else {
							    		// When the last-resort output also fails validation, the
							    		// first validation message becomes the comment text, and
							    		// the resource is marked failed but still updated.
							    		commentTextReplacement[0] = validationErrors;
							    		migrationResource.addThisDelta(ResourceDelta.resourceXhtmlTransformationFailed );
							    		migrationResource.setTransformSuccess(false);
							    	}
								}
							} catch (RuntimeException e) {
								// Parse errors reach here as RuntimeException, then
								// TransformerException, then SAXParseException. Such text is not
								// well-formed XML, so it is escaped and wrapped in an XHTML div
								// instead. Any other runtime failure propagates.
								if (e.getCause()  instanceof TransformerException
										&& e.getCause().getCause() instanceof SAXParseException) {
									commentTextReplacement[0] = makeXhtml(untransformedText);
								} else {
									throw e;
								}
							}
							// Writing markup through characters() would have its angle brackets
							// escaped by the serializer. So only a placeholder is written here,
							// and the real XHTML is substituted into the serialized bytes
							// afterwards.
							char[] chars = COMMENT_REPLACEMENT_PLACEHOLDER.toCharArray();
							super.characters(chars, 0, chars.length);
						} catch (UnsupportedEncodingException e) {
						}
						isCommentText = false;
					}
					super.endElement(namespaceUri, localName, qName);
				}
			}, inputStream, result, false);
			byte[] bytes = transformed.toByteArray();
			// Stays null when no comment text element was seen, and the output is then stored
			// untouched. The substitution decodes and re-encodes with the platform default
			// charset.
			if (commentTextReplacement[0]!= null) {
				bytes = new String(bytes).replace(COMMENT_REPLACEMENT_PLACEHOLDER, commentTextReplacement[0]).getBytes();
			}
			migrationResource.setReplacementObject(new ByteArrayInputStream(bytes), bytes.length);
			migrationResource.setAction(Action.UPDATE);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	private static String COMMENT_REPLACEMENT_PLACEHOLDER = "${COMMENT_REPLACEMENT_PLACEHOLDER}";
	/**
	 * Escapes the raw text and wraps it in an XHTML div. For example, "a < b" becomes a div in the
	 * XHTML namespace containing "a &lt; b".
	 */
	private String makeXhtml(String commentContent) {
		StringBuilder builder = new StringBuilder();
		builder.append("<div xmlns=\"").append(XmlNamespaces.XHTML.getURL()).append("\">").
			append(StringEscapeUtils.escapeXml(commentContent)).
			append("</div>");
		return builder.toString();
	
	}
	/**
	 * A bookmark due for deletion gets DEFERRED_DELETE and produces no output. Otherwise the empty
	 * anonymous filter passes everything through, so only the URL rewriting from the pipeline and
	 * AttributeValueUriFilter changes the content. No action is set here.
	 */
	@Override
	public void processBookmarkStream(PushbackInputStream inputStream, MigrationResource migrationResource) {
		try {
			if (bookmarksPendingDeleteAccessor.isDeleteBookmark(migrationResource)) {
				migrationResource.setAction(Action.DEFERRED_DELETE);
				return;
			}
			ByteArrayOutputStream transformed = new ByteArrayOutputStream();
			StreamResult result = new StreamResult(transformed);
			doSAXTransformation(new AbstractMigrationFilter(createMigrationPipeline(migrationResource)) {
				
			}, inputStream, result, false);
			byte[] bytes = transformed.toByteArray();
			migrationResource.setReplacementObject(new ByteArrayInputStream(bytes), bytes.length);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void processFolderStream(PushbackInputStream inputStream, MigrationResource migrationResource) {
		if (!this.processFeeds && isATOMFeed(migrationResource)) {
			log.info("Skipped ATOM Feed Revision: " + migrationResource.resourceHistoryUri);
			return;
		}
		try {
			ByteArrayOutputStream transformed = new ByteArrayOutputStream();
			StreamResult result = new StreamResult(transformed);
			doSAXTransformation(new AbstractMigrationFilter(createMigrationPipeline(migrationResource)) {

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					AttributesImpl writeableAttributes = new AttributesImpl(attributes);
					// A folder's ns:parent points to another folder, so its rdf:resource is
					// rewritten explicitly. AttributeValueUriFilter later applies fixUrl to the
					// same attribute again.
					if (NsQName.PARENT.equals(qName)) {
						fixAttributeValueUri(migrationResource, writeableAttributes, RdfQName.RESOURCE.qnameLiteral);
                    }
					
					super.startElement(uri, localName, qName, writeableAttributes);
				}
			}, inputStream, result, false);
			byte[] bytes = transformed.toByteArray();
			migrationResource.setReplacementObject(new ByteArrayInputStream(bytes), bytes.length);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * BaseResourceXMLFilter builds a MigrationArtifact model while parsing. Glossary link elements
	 * are not forwarded; their href values are recorded as contained artifacts instead. The
	 * transformer's own output is not used: the replacement body is the denormalized model,
	 * serialized as RDF/XML with the front-side URL as base.
	 */
	@Override
	public void processGlossaryStream(PushbackInputStream inputStream, MigrationResource migrationResource) {
		try {
			ByteArrayOutputStream transformed = new ByteArrayOutputStream();
			StreamResult result = new StreamResult(transformed);
			AbstractMigrationFilter filter = new BaseResourceXMLFilter(createMigrationPipeline(migrationResource));
			
			filter = new AbstractMigrationFilter(filter) {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					try {
						if (GlossaryQName.LINK.equals(qName)) {
							MigrationArtifact artifact = getMigrationArtifact();
							artifact.addContainedArtifact(attributes.getValue(QName.HREF.toString()));
						} else {
							super.startElement(uri, localName, qName, attributes);
						}
					} catch (Exception e) {
						throw new SAXException(e);
					}
				}
			};
			
			doSAXTransformation(filter, inputStream, result, false);
			MigrationArtifact artifact = filter.getMigrationArtifact();
			Model model = artifact.getModel();
			attributeDenormalizerHelper.denormalize( httpContext, model, false );
			// The abbreviated RDF/XML writer is set to write an XML declaration, to accept URIs it
			// would otherwise reject, and, with an empty relativeURIs value, to keep every URI
			// absolute.
			RDFWriter rdfWriter = model.getWriter("RDF/XML-ABBREV");
		    rdfWriter.setProperty("showXmlDeclaration",true);
		    rdfWriter.setProperty("allowBadURIs","true");
		    rdfWriter.setProperty("relativeURIs","");
			final String stringModel = RDFWriterUtil.serializeModelToString( rdfWriter, model, getFrontSideLocation(migrationResource.resourceUri));
			byte[] bytes = stringModel.getBytes(CharSet.Utf8.getJavaCanonicalForm());
			migrationResource.setReplacementObject(new ByteArrayInputStream(bytes), bytes.length);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}


	/**
	 * Only revisions whose format equals the saved-filter mime type, ignoring case, are handled;
	 * others return with no change. The current revision is rebuilt as a View model and queued for
	 * creation through the Views service, and the old resource is then deleted. Non-current
	 * revisions get DEFERRED_DELETE.
	 */
	@Override
	public void processSavedFilterStream(PushbackInputStream inputStream, MigrationResource migrationResource) {
		try {
			String format = migrationResource.getDescribeEntry("format").getValue();
			if (!HttpContentTypes.RRCSavedFilter.getMimeType().equalsIgnoreCase(format))
				return;
			
			if (((RrcMigrationResource)migrationResource).getRevisionInfo().isCurrent) {
				ByteArrayOutputStream transformed = new ByteArrayOutputStream();
				StreamResult result = new StreamResult(transformed);
				AbstractMigrationFilter filter = new SavedFilterXMLFilter(createMigrationPipeline(migrationResource), attributeGroupMappingAccessor, targetRepositoryBaseUri, urlFixer);
				doSAXTransformation(filter, inputStream, result, false);
				
	            View view = ((SavedFilterXMLFilter) filter).getView();
	            Model model = view.getModel();
	            attributeDenormalizerHelper.denormalize( httpContext, model, false );
	            
	            RDFWriter rdfWriter = model.getWriter("RDF/XML-ABBREV");
	    	    rdfWriter.setProperty("showXmlDeclaration", true);
	    	    rdfWriter.setProperty("allowBadURIs", "true");
	    	    rdfWriter.setProperty("relativeURIs", "");
	    	    String stringModel = RDFWriterUtil.serializeModelToString(rdfWriter, model, getFrontSideLocation(migrationResource.resourceUri));
				byte[] bytes = stringModel.getBytes(CharSet.Utf8.getJavaCanonicalForm());
				migrationResource.setReplacementObject(new ByteArrayInputStream(bytes), bytes.length);

				// Final local so the anonymous IModelMaker can capture it. The maker returns the
				// model already built here instead of parsing again.
				final Model model2 = model;
				IDeltaOperationExecutor.IModelMaker modelMaker = new IDeltaOperationExecutor.IModelMaker(){
					public Model makeModel() throws Exception
					{
						return model2;
					}
				};
				final IInternalHttpServiceExecutionContext httpContext = this.httpContext;
				IDeltaOperationExecutor.ICreateOperation deltaOperation = new IDeltaOperationExecutor.ModelCreateOperation( 
						RRCConstants.Service.Views, modelMaker){
					@Override
					public void resourceCreated(IRRSResourceMapping resourceMapping) {
						// do nothing
					}
					// Created and creator values are read from the request headers when the
					// operation asks for them, not when it is queued, so they come from whatever
					// request httpContext holds at that time.
					@Override
					public String getCreated() {
						return httpContext.getRequest().getFirstHeader( ImportAPIHeader.X_JAZZ_CREATED.getHeaderName() ).getValue();
					}
					@Override
					public String getCreatorUri() {
						return httpContext.getRequest().getFirstHeader( ImportAPIHeader.X_JAZZ_CREATOR.getHeaderName() ).getValue();
					}
				}; 
				((RrcMigrationResource)migrationResource).addDeltaOperation( deltaOperation );
				// DELETE applies to the saved-filter resource itself. Its content survives only
				// through the queued create operation.
				migrationResource.setAction(Action.DELETE);
			} else {
				migrationResource.setAction(Action.DEFERRED_DELETE);
			}
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void processLinkStream(PushbackInputStream inputStream, MigrationResource migrationResource) {
		try {
			// Every line containing "DOCTYPE" is dropped before parsing. readLine strips line
			// terminators and none are written back, so the remaining lines are concatenated.
			BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream, CharSet.Utf8.getJavaCanonicalForm()));
			String line = bufferedReader.readLine();
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			while(line != null){
				if(!line.contains("DOCTYPE")){
					byteArrayOutputStream.write(line.getBytes(CharSet.Utf8.getJavaCanonicalForm()));
				}
				line = bufferedReader.readLine();
			}
			ByteArrayOutputStream transformed = new ByteArrayOutputStream();
			StreamResult result = new StreamResult(transformed);
			final LinkXMLFilter filter = new LinkXMLFilter(createMigrationPipeline(migrationResource));
			doSAXTransformation(filter, new ByteArrayInputStream(byteArrayOutputStream.toByteArray()), result, false);
			// LinkXMLFilter exposes the link type, target, source and title it read. The first
			// three are rewritten with fixUrl before being classified.
			String linkTypeUri = fixUrl(filter.linkType);
			String linkTarget = fixUrl(filter.linkTarget);
			String linkSource = fixUrl(filter.linkSource);
			
            OSLCLinkType oslcLinkType = OSLCLinkType.findWellKnownType(linkTypeUri);
            if (oslcLinkType != null) {
                OslcLinkInfo linkInfo = new OslcLinkInfo( ((RrcMigrationResource)migrationResource).getRevisionInfo(), 
        				oslcLinkType, linkSource, linkTarget, filter.linkTitle);
        	    // The greedy pattern removes everything up to the last slash. For example,
        	    // ".../resources/ABC" gives "ABC", the key for this source's link list.
        	    String linkSourceId = linkSource.replaceAll(".*/", "");
                List<OslcLinkInfo> links = resourceIdToOslcLinkInfo.get(linkSourceId);
                if (links == null){
                    links = new ArrayList<OslcLinkInfo>();
                    resourceIdToOslcLinkInfo.put(linkSourceId, links);
                }
                
                // There may be duplicates in this list
                links.add(linkInfo);                
                // OSLC and DOORS-type links return without setting an action, so the resource
                // keeps its current action. GlossaryTerms links and every other type fall through
                // to DEFERRED_DELETE.
                return;
            }
		    
		    if ("GlossaryTerms".equals(linkTypeUri.replaceAll(".*/", ""))) {
            	// Term - glossary link, identified by a magic string
            	String glossary = linkTarget.replaceAll(".*/", "");
        		ArrayList<TermAndProject> terms = glossaryToTermMapping.get(glossary);
        		if(terms == null) {
        			terms = new ArrayList<RRC20toRRS30MigrationDelegate.TermAndProject>();
        			glossaryToTermMapping.put(glossary, terms);
        		}         		

        		terms.add( new TermAndProject(linkSource, migrationResource.getResourceContext()));
            } else if ("DoorsRRCLinkType".equals(linkTypeUri.replaceAll(".*/", ""))) {
            	// external links are collected per source resource
                WellKnownLinkTypeTypedLinkInfo linkInfo = new WellKnownLinkTypeTypedLinkInfo( ((RrcMigrationResource)migrationResource).getRevisionInfo(), 
    				WellKnownLinkType.External, linkSource, linkTarget, filter.linkTitle);
        	    String linkSourceId = linkSource.replaceAll(".*/", "");
                List<WellKnownLinkTypeTypedLinkInfo> links = resourceIdToDoorsLinkInfo.get(linkSourceId);
                if (links == null) {
                	links = new ArrayList<WellKnownLinkTypeTypedLinkInfo> ();
                	resourceIdToDoorsLinkInfo.put(linkSourceId, links);
                }
                
                links.add(linkInfo);
            	
            	
            	return;
			}
			migrationResource.setAction(Action.DEFERRED_DELETE);
		    
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Keeps the text after the last slash and places it under the Resources service on the
	 * front-side URL. A URI without a slash is used whole, because lastIndexOf gives -1 and the
	 * substring then starts at 0.
	 */
	protected String getFrontSideLocation(String uri) {
		String name = uri.substring( uri.lastIndexOf( "/" ) + 1 );
		return config.getRDMFrontSideURL() + "/" + RRCConstants.Service.Resources.getName() + "/" + name;
	}

	/**
	 * Delegates to processProjectResourcesStream. If that fails with a parse error, it retries
	 * once with bytes from migrationResource.asBytes() instead of the consumed stream. The named
	 * NBSP entity is rewritten, since without a DTD that declares it the parser rejects it.
	 * Invalid UTF-8 is also replaced. If the retry fails, the original failure's message is
	 * thrown, XML-escaped, with its stack trace.
	 */
	@Override
	public void processCommentStream(PushbackInputStream inputStream, MigrationResource migrationResource) {
		
		if (!this.processFeeds && isATOMFeed(migrationResource))
			return;

		try {
			processProjectResourcesStream( inputStream, migrationResource );
		} catch ( RuntimeException e ) {
			if (e.getCause()  instanceof RuntimeException) {
				if (e.getCause().getCause()  instanceof TransformerException) {
					if (e.getCause().getCause().getCause() instanceof SAXParseException) {
						try {
							byte[] content = migrationResource.asBytes();
							replaceNBSP( content );
							content = replaceInvalidChars(content);
							processProjectResourcesStream( new PushbackInputStream( new ByteArrayInputStream( content ), 64 ) ,
									migrationResource );
						} catch ( Exception e1 ) {
							// rethrow the original failure with an XML-escaped message
							Exception e2 = new Exception(XMLUtil.escapeStringForXML(e.getMessage()));
							e2.setStackTrace(e.getStackTrace());
							throw new RuntimeException( e2 );
						}
					}
				}
			}
		}

	}

	/**
	 * Stacks ReviewXMLFilter on the pipeline and stores the output as the replacement body. No
	 * action is set, and parse failures propagate as RuntimeException without a retry.
	 */
	@Override
	public void processReviewStream(PushbackInputStream inputStream, MigrationResource migrationResource) {
		ByteArrayOutputStream transformed = new ByteArrayOutputStream();
		StreamResult result = new StreamResult(transformed);
		AbstractMigrationFilter xmlFilter = new ReviewXMLFilter(urlFixer, binaryResourceMimeTypeAccessor);
		xmlFilter.setParent(createMigrationPipeline(migrationResource));
		doSAXTransformation(xmlFilter, inputStream, result, false);
		byte[] bytes = transformed.toByteArray();
		migrationResource.setReplacementObject(new ByteArrayInputStream(bytes), bytes.length);
	}

	/**
	 * A null or unmapped type returns null, since the HashMap lookup finds no entry. Errors while
	 * resolving the format through the project type system are rethrown as RuntimeException.
	 */
	private String findCorrespondingMimeType(MigrationResource migrationResource, HttpContentTypes mimeType) {
		TypeMapping typeMapping = MIME_TYPE_MAPPING.get(mimeType);
		if (typeMapping !=null && typeMapping.artifactFormat != null)
		{
			try {
				IProjectTypeSystem projectTypeSystem = migrationResource.getProjectTypeSystem();
				Resource artifactFormatResource = projectTypeSystem.getWellKnownArtifactFormat(typeMapping.artifactFormat, httpContext);
				return artifactFormatResource.getURI();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return null;
	}
	
	/**
	 * Rewrites every attribute whose qName matches. A delta is recorded only when fixUrl changes
	 * the value. The action is raised from NONE to UPDATE, and any other action, such as
	 * DEFERRED_DELETE, is left as it is.
	 */
	private void fixAttributeValueUri(MigrationResource migrationResource,
			AttributesImpl attributes, String qName) {
		for (int i= 0;i<attributes.getLength();i++) {
			if (qName.equals(attributes.getQName(i))) {
				String absoluteUri = attributes.getValue(qName);
                String fixedUri = fixUrl(absoluteUri);
                if (!fixedUri.equals(absoluteUri)) {
                	attributes.setValue(i, fixedUri);
                	migrationResource.addThisDelta(ResourceDelta.uriTransformed);
            		if (migrationResource.getAction() == Action.NONE)
            			migrationResource.setAction(Action.UPDATE);
                }
			}
		}
	}

	public String fixUrl(String rawUrl) {
		return urlFixer.fixUrl(rawUrl);
	}

 	/**
 	 * Builds a new parser for every call, so nested transformations such as comment text get their
 	 * own chain. With namespace awareness off, qNames arrive with their prefixes as written, which
 	 * is why the name enums compare prefixed strings. External general and parameter entities are
 	 * turned off. Configuration errors become RuntimeException.
 	 */
 	public IResourceMigrationFilter createMigrationPipeline(
			MigrationResource migrationResource) {
		try {
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			saxParserFactory.setNamespaceAware(false);
			// external entities are not resolved
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = saxParserFactory.newSAXParser();
			ContextFilter filter = new ContextFilter(migrationResource, httpContext, attributeGroupMappingAccessor);
			filter.setParent(saxParser.getXMLReader()); 
			return filter;
		} catch (ParserConfigurationException ex) {
			throw new RuntimeException(ex);
		} catch (SAXException ex) {
			throw new RuntimeException(ex);
		}
	}
 	
 	/**
 	 * Each new filter takes the previous one as its parent. Events therefore flow from the parser
 	 * through ContextFilter, OnlyXhtmlXMLFilter, PreXhtmlXMLFilter and XhtmlXMLFilter before
 	 * reaching the transformer.
 	 */
 	public IResourceMigrationFilter addXhtmlFilters(IResourceMigrationFilter filter) {
 		filter = new OnlyXhtmlXMLFilter(filter);
 		filter = new PreXhtmlXMLFilter(filter);
 		filter = new XhtmlXMLFilter(filter, urlFixer);
 		return filter;
 	}
	
	/**
	 * Runs an identity transform from the filter chain into result. AttributeValueUriFilter is
	 * added as the outermost filter, so every caller's output gets URL rewriting. A fragment
	 * output, such as comment XHTML, passes true to omit the XML declaration. A
	 * TransformerException is wrapped once in RuntimeException, the first link in the cause chain
	 * the retry logic inspects.
	 */
	public void doSAXTransformation(IResourceMigrationFilter xmlFilter, InputStream inputStream,
			Result result, boolean omitXMLDeclaration) {
		try {
			XmlProcessingErrorListener xmlProcessingErrorListener = new XmlProcessingErrorListener();
			SAXTransformerFactory saxTransformerFactory = (SAXTransformerFactory) TransformerFactory.newInstance();
			Transformer contentTransform = saxTransformerFactory.newTransformer();
			contentTransform.setErrorListener(xmlProcessingErrorListener);
			InputSource contentSrc = new InputSource(inputStream);
			
			AttributeValueUriFilter attributeValueUriFilter = new AttributeValueUriFilter();
			attributeValueUriFilter.setParent(xmlFilter);
			xmlFilter = attributeValueUriFilter;
			
			SAXSource transformSource = new SAXSource(xmlFilter, contentSrc);
			if (omitXMLDeclaration) {
				contentTransform.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes"); //$NON-NLS-1$
				contentTransform.setOutputProperty(OutputKeys.STANDALONE, "no"); //$NON-NLS-1$
			}
			contentTransform.transform(transformSource, result);
		} catch (TransformerException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Delegates to a new BaseRRC20ResourceMigrationHandler. On a parse failure with the nested
	 * cause chain, it retries once with repaired bytes. If the retry fails, the resource is
	 * flagged failed and the original message is thrown, XML-escaped. Any other failure is
	 * rethrown unchanged.
	 */
	@Override
	public void processResourceStream(PushbackInputStream inputStream, MigrationResource migrationResource) {
		if (!this.processFeeds && isATOMFeed(migrationResource)) {
			log.info("Skipped ATOM Feed Revision: " + migrationResource.resourceHistoryUri);
			return;
		}
		try 
		{
			new BaseRRC20ResourceMigrationHandler( this ).processResourceStream( inputStream, migrationResource );
		} catch( RuntimeException ex ) {
			if (ex.getCause()  instanceof RuntimeException) {
				if (ex.getCause().getCause()  instanceof TransformerException) {
					if (ex.getCause().getCause().getCause() instanceof SAXParseException) {
						try {
							byte[] content = migrationResource.asBytes();
							replaceNBSP( content );
							content = replaceInvalidChars(content);

							new BaseRRC20ResourceMigrationHandler( this ).processResourceStream( new PushbackInputStream( new ByteArrayInputStream( content ), 64 ) ,
									migrationResource );
							return;
						} catch ( Exception e ) {
							migrationResource.addThisDelta(ResourceDelta.resourceXhtmlTransformationFailed );
				    		migrationResource.setTransformSuccess(false);

				    		// rethrow the original failure with an XML-escaped message
							Exception e2 = new Exception(XMLUtil.escapeStringForXML(ex.getMessage()));
							e2.setStackTrace(ex.getStackTrace());
							throw new RuntimeException( e2 );
						}
					}
				}
			}
			throw ex;
		}
	}

	/**
	 * Decodes the bytes as UTF-8, turning each malformed or unmappable sequence into "?", then
	 * encodes them again as UTF-8.
	 */
	private byte[] replaceInvalidChars(final byte[] content) throws IOException {
        CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder()
		.onMalformedInput(CodingErrorAction.REPLACE)
		.onUnmappableCharacter(CodingErrorAction.REPLACE)
		.replaceWith("?");

		InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(content),decoder);	

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The output bytes are encoded as UTF-8, matching the decoder above.
		OutputStreamWriter writeOut = new OutputStreamWriter(out, CharSet.Utf8.getJavaCanonicalForm());
		StreamUtil.copyReader(reader, writeOut, -1);
		// The writer buffers encoded bytes, so it must be flushed before toByteArray, or the tail
		// of the content would be missing.
		writeOut.flush();
		return out.toByteArray();
	}


	/**
	 * Uses the same handler as processResourceStream, but without the feed check or the
	 * parse-error retry.
	 */
	@Override
	public void processTemplateStream(PushbackInputStream inputStream,
			MigrationResource migrationResource) {
		new BaseRRC20ResourceMigrationHandler( this ).processResourceStream( inputStream, migrationResource );
	}

	@Override
	public void processWrapperResourceStream(InputStream inputStream, MigrationResource migrationResource) {
		new BaseRRC20ResourceMigrationHandler( this ).processWrapperResourceStream( inputStream, migrationResource );
	}
	
	public UrlFixer getUrlFixer() {
		return urlFixer;
	}
	
	/**
	 * Non-static, so it uses the enclosing delegate's fixAttributeValueUri and urlFixer. The null
	 * checks skip the attribute scan for attributes that are absent.
	 */
	class AttributeValueUriFilter extends AbstractMigrationFilter {

		@Override
		public void startElement(String uri, String localName, String qName,Attributes attributes) throws SAXException {
			AttributesImpl writeableAttributes = new AttributesImpl(attributes);
			if (writeableAttributes.getValue(QName.HREF.toString()) != null)
                fixAttributeValueUri(getMigrationResource(), writeableAttributes, QName.HREF.toString());
			if (writeableAttributes.getValue(QName.SRC.toString()) != null)
                fixAttributeValueUri(getMigrationResource(), writeableAttributes, QName.SRC.toString());
			if (writeableAttributes.getValue(RdfQName.RESOURCE.toString()) != null)
                fixAttributeValueUri(getMigrationResource(), writeableAttributes, RdfQName.RESOURCE.toString());
			if (writeableAttributes.getValue(RdfQName.ABOUT.toString()) != null)
                fixAttributeValueUri(getMigrationResource(), writeableAttributes, RdfQName.ABOUT.toString());
			super.startElement(uri, localName, qName, writeableAttributes);
		}
		
	}

	/**
	 * Rewrites each "&nbsp;" in place as "&#160;", e.g. "a&nbsp;b" becomes "a&#160;;b". Both
	 * spellings are six bytes, so the array length never changes and the caller's buffer can be
	 * edited directly. The byte after "&#160" keeps its old value ';'. The scan moves past every
	 * byte it compares, so a mismatch skips the bytes already read rather than backing up to them.
	 */
	public static void replaceNBSP(byte[] content) {
		// index always moves forward, and each iteration starts at the byte after the last one
		// compared. A match leaves index just past the ';'.
		int index = 0;
		while (index<content.length) {
			int start = index;
			// The short-circuit && stops at the first byte that differs, so index only advances
			// over bytes that matched plus the one that failed. When "&nbsp" is the last thing in
			// the array, the following index++ reads past the end.
			if (content[index++] == AMP &&
				content[index++] == N &&
				content[index++] == B &&
				content[index++] == S &&
				content[index++] == P &&
				content[index++] == SEMI) {
				// start still points at the '&', so the pre-increments write positions start+1 to
				// start+4, replacing "nbsp" with "#160" and keeping the ';' already at start+5.
				content[++start] = HASH;
				content[++start] = DIGIT1;
				content[++start] = DIGIT6;
				content[++start] = DIGIT0;
			}
		}
	}
}
