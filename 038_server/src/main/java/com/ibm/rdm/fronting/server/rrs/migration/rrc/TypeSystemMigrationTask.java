package com.ibm.rdm.fronting.server.rrs.migration.rrc;

import com.hp.hpl.jena.vocabulary.XSD;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.ListItem;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.migration.Messages;
import com.ibm.rdm.fronting.server.rrs.migration.TransformationTaskException;
import com.ibm.rdm.fronting.server.services.RRCConstants;

import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Migrates the RRC attribute groups (the attribute group styles of the data provider) into the RRM
 * type system: each group becomes an object type, each of its attributes an attribute definition
 * and each enumeration also an attribute type with one list item per literal. The names of the
 * created types are kept in the attribute group map under the keys the project migration looks
 * them up by: "&lt;context id&gt;-object-type-&lt;group&gt;",
 * "&lt;context id&gt;-attribute-definition-&lt;group&gt;#&lt;attribute id&gt;" and
 * "&lt;context id&gt;-attribute-type-&lt;group&gt;#&lt;attribute id&gt;", where the group is
 * the group namespace without {@link BaseRRCMigrationTask#ATTRIBUTE_GROUPS_NAMESPACE}.
 */
public class TypeSystemMigrationTask extends BaseRRCMigrationTask implements Callable<Boolean> {

	private static final Log logger = LogFactory.getLog(TypeSystemMigrationTask.class);

	/** Type name of the link type that links to resources outside the repository. */
	public static final String BASIC_EXTERNAL_LINK = RRMType.WellKnownLinkType.External.getResource().getLocalName();

	/** Type name of the link type that links migrated resources to each other. */
	public static final String BASIC_INTERNAL_LINK = RRMType.WellKnownLinkType.Link.getResource().getLocalName();

	static final String ATTRIBUTE_GROUP_STYLE_CONTENT_TYPE = "application/x-com.ibm.rdm.attributegroupstyle+xml"; //$NON-NLS-1$

	private final Map<String, String> attributeGroupMap = new HashMap<String, String>();

	public TypeSystemMigrationTask(IInternalHttpServiceExecutionContext context, Writer statusWriter,
			RRCDataProvider rrcDataProvider) {
		super(context, statusWriter, rrcDataProvider);
	}

	/**
	 * The names of the created types by key (see the class comment).
	 */
	public Map<String, String> getAttributeGroupMap() {
		return attributeGroupMap;
	}

	public Boolean call() {
		try {
			statusWriter.append("\n\n").append(Messages.TypeSystemMigrationTask_0).append("..."); //$NON-NLS-1$ //$NON-NLS-2$
			// Each URL is one attribute group style document, and a document may hold several
			// groups.
			for (String url : rrcDataProvider.getUrls(ATTRIBUTE_GROUP_STYLE_CONTENT_TYPE)) {
				registerStatus(url);
				InputStream stream = rrcDataProvider.getResourceStream(url);
				AttributeGroupHandler handler = new AttributeGroupHandler();
				try {
					SAXParserUtil.getDocumentBuilder().parse(stream, handler);
				} finally {
					// Closed even when parsing fails.
					stream.close();
				}
				for (Group group : handler.groups) {
					migrateGroup(rrcDataProvider.getResourceContextId(url), group);
				}
			}
		} catch (Exception e) {
			// Any failure, including a TransformationTaskException from create, ends the whole
			// task. Groups and documents after it are not migrated, and types created before it
			// stay recorded.
			logger.error(e.getMessage(), e);
			addException(e);
			return false;
		}
		return true;
	}

	private void migrateGroup(String contextId, Group group) {
		// Example: ATTRIBUTE_GROUPS_NAMESPACE followed by "Risk" gives "Risk". The replace removes
		// every occurrence, not only a leading one. Without a namespace, the group title is used.
		String groupName = group.namespace == null ? group.title : group.namespace.replace(ATTRIBUTE_GROUPS_NAMESPACE, ""); //$NON-NLS-1$
		ObjectType objectType = new ObjectType();
		objectType.setTitle(group.title);
		objectType.setDescription(group.description);
		objectType.setIdentifier(""); //$NON-NLS-1$
		objectType.setInCreationMenu("true"); //$NON-NLS-1$
		for (Attribute attribute : group.attributes) {
			String attributeKey = groupName + "#" + attribute.id; //$NON-NLS-1$
			// Only enumerations get an attribute type. It is created before the definition because
			// the definition's range is the type's name.
			if (attribute.literals != null) {
				AttributeType attributeType = new AttributeType();
				attributeType.setTitle(group.title + "/" + attribute.title); //$NON-NLS-1$
				attributeType.setValueType(XSD.xint);
				// List item values count up from 0 in literal order, so the literals High, Medium
				// and Low get the values 0, 1 and 2.
				int value = 0;
				for (String literal : attribute.literals) {
					ListItem item = new ListItem();
					item.setTitle(literal);
					// the id is the literal as the migrated resources refer to it
					item.setId(literal.replace(" ", "_").replace("'", "_")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					item.setValue(String.valueOf(value++));
					attributeType.addListItems(item);
				}
				String typeName = create(attributeType.getModel(), attributeType.getTitle(), contextId + "-attribute-type-" + attributeKey); //$NON-NLS-1$
				attribute.definition.setRange(typeName);
				if (attribute.enumerationDefault != null) {
					// the default names one of the list items of the type just created
					AttributeDefinition.DefaultValue defaultValue = new AttributeDefinition.DefaultValue(
							typeName + "#" + attribute.enumerationDefault, null); //$NON-NLS-1$
					defaultValue.isResource = true;
					attribute.definition.setDefaultValue(defaultValue);
				}
			}
			attribute.definition.setTitle(group.title + "/" + attribute.title); //$NON-NLS-1$
			String definitionName = create(attribute.definition.getModel(), attribute.definition.getTitle(),
					contextId + "-attribute-definition-" + attributeKey); //$NON-NLS-1$
			// The object type lists its definitions by name, so it is created last, after all of
			// them.
			objectType.addHasAttributes(definitionName);
		}
		create(objectType.getModel(), group.title, contextId + "-object-type-" + groupName); //$NON-NLS-1$
	}

	/**
	 * Writes the type and records its name (the last segment of its location) under the key.
	 */
	private String create(com.hp.hpl.jena.rdf.model.Model model, String title, String key) {
		try {
			String location = writeRMResource(model, HttpContentTypes.RdfXml.getMimeType(), title, RRCConstants.Service.Types,
					new HashMap<String, String>());
			// Example: a location ending in "/types/abc" gives "abc"; a location without '/' is
			// kept whole.
			String name = location.substring(location.lastIndexOf('/') + 1);
			// A key that occurs twice, with the same context, group and attribute id, keeps the
			// type created later.
			attributeGroupMap.put(key, name);
			getNameToLocationMap().put(key, location);
			addCreatedResourceUrl(location);
			return name;
		} catch (RuntimeException e) {
			// Runtime failures are wrapped with the title so that the log names the type that
			// failed.
			throw new TransformationTaskException(NLS.bind(Messages.TypeSystemMigrationTask_90, new String[] { title }), e);
		}
	}

	private static class Group {
		String title;
		String namespace;
		String description;
		final List<Attribute> attributes = new ArrayList<Attribute>();
	}

	private static class Attribute {
		String id;
		String title;
		final AttributeDefinition definition = new AttributeDefinition();
		/** The literals of an enumeration; null for other attributes. */
		List<String> literals;
		/** The id of the list item that is the default of an enumeration, if any. */
		String enumerationDefault;
	}

	/**
	 * Reads the style elements of an attribute group document: style:attributeGroupStyle
	 * (displayName, namespace, description) holding style:attributeStyle and
	 * style:enumerationAttributeStyle (id, displayName, type, required, defaultValue / default), the
	 * latter holding style:enumerationLiteralStyle (displayName).
	 */
	private static class AttributeGroupHandler extends DefaultHandler {
		/**
		 * Every attributeGroupStyle in the document adds one group, in document order.
		 */
		final List<Group> groups = new ArrayList<Group>();
		private Group group;
		private Attribute attribute;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			if ("style:attributeGroupStyle".equals(qName)) { //$NON-NLS-1$
				group = new Group();
				group.title = attributes.getValue("displayName"); //$NON-NLS-1$
				group.namespace = attributes.getValue("namespace"); //$NON-NLS-1$
				group.description = attributes.getValue("description"); //$NON-NLS-1$
				groups.add(group);
			} else if (group != null && ("style:attributeStyle".equals(qName) //$NON-NLS-1$
					|| "style:enumerationAttributeStyle".equals(qName))) { //$NON-NLS-1$
				// Attribute styles met before any group are ignored.
				attribute = new Attribute();
				attribute.id = attributes.getValue("id"); //$NON-NLS-1$
				attribute.title = attributes.getValue("displayName"); //$NON-NLS-1$
				// A missing required attribute parses as false. Migrated attributes are always
				// single valued.
				attribute.definition.setMandatory(Boolean.parseBoolean(attributes.getValue("required"))); //$NON-NLS-1$
				attribute.definition.setMultiValued(false);
				String type = attributes.getValue("type"); //$NON-NLS-1$
				// An attribute is an enumeration either by its element name or by the type "Enum".
				// Its default is read from "default", not "defaultValue".
				if ("style:enumerationAttributeStyle".equals(qName) || "Enum".equals(type)) { //$NON-NLS-1$ //$NON-NLS-2$
					attribute.literals = new ArrayList<String>();
					String defaultValue = attributes.getValue("default"); //$NON-NLS-1$
					if (defaultValue != null) {
						// This is the same replacement the list item ids get, so "Won't fix"
						// becomes "Won_t_fix" on both sides and the default resolves to an item.
						attribute.enumerationDefault = defaultValue.replace(" ", "_").replace("'", "_"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					}
				} else {
					attribute.definition.setRange(range(type).getURI());
					String defaultValue = attributes.getValue("defaultValue"); //$NON-NLS-1$
					// date defaults of RRC can't be read as dates and are not carried over
					if (defaultValue != null && !"Date".equals(type)) { //$NON-NLS-1$
						attribute.definition.setDefaultValue(defaultValue);
					}
				}
				group.attributes.add(attribute);
			} else if (attribute != null && attribute.literals != null && "style:enumerationLiteralStyle".equals(qName)) { //$NON-NLS-1$
				// Literals attach to the attribute read last. Literal styles that follow a
				// non-enumeration attribute are dropped.
				attribute.literals.add(attributes.getValue("displayName")); //$NON-NLS-1$
			}
		}

		/**
		 * The well-known attribute type of an RRC attribute type: Decimal is Float, URI is String,
		 * the others are matched by name (String when unknown).
		 */
		private static com.hp.hpl.jena.rdf.model.Resource range(String type) {
			if ("Decimal".equals(type)) { //$NON-NLS-1$
				return RRMType.WellKnownAttributeType.Float.getResource();
			}
			for (RRMType.WellKnownAttributeType wellKnown : RRMType.WellKnownAttributeType.values()) {
				// The match ignores case, so "integer" matches like "Integer". A null type matches
				// nothing and falls through to String.
				if (wellKnown.name().equalsIgnoreCase(type)) {
					return wellKnown.getResource();
				}
			}
			return RRMType.WellKnownAttributeType.String.getResource();
		}
	}
}
