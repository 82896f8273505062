/*
 * Turns attribute-group XML into type-system resources during migration. Each attribute-group
 * element becomes an ObjectType, and each attribute element becomes an AttributeDefinition. An
 * enumeration attribute also gets an AttributeType whose list items are its literals. startElement
 * builds the "current" wrappers from the element's XML attributes. endElement captures those
 * wrappers and queues ModelCreateOperations on the migration resource. The operations'
 * resourceCreated callbacks later record mappings in the accessor and add each created attribute
 * to its object type. Attributes must be nested inside an attribute group, and literals inside an
 * enumeration attribute, because the builders read the enclosing current wrapper.
 */
package com.ibm.rdm.fronting.server.rrs.migration.delegate;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.vocabulary.XSD;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.ListItem;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.core.importapi.ImportAPIHeader;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalServiceContextBase;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.rrs.migration.ResourceDelta;
import com.ibm.rdm.fronting.server.rrs.migration.SoftMigrationException;
import com.ibm.rdm.fronting.server.rrs.migration.command.IDeltaOperationExecutor.DeltaOperation;
import com.ibm.rdm.fronting.server.rrs.migration.command.IDeltaOperationExecutor.IModelMaker;
import com.ibm.rdm.fronting.server.rrs.migration.command.IDeltaOperationExecutor.ModelCreateOperation;
import com.ibm.rdm.fronting.server.rrs.migration.command.RRC20toRRS30MigrationCommand.AttributeGroupMappingAccessor;
import com.ibm.rdm.fronting.server.rrs.migration.command.RRC20toRRS30MigrationCommand.RrcMigrationResource;
import com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.QName;
import com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.StyleQName;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.types.IMatchingPropertyAppenderHelper;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AttributeGroupsXMLFilter extends AbstractMigrationFilter{
	
	/**
	 * Collects character data; startElement replaces it, so it holds only the text seen since the
	 * most recent start tag.
	 */
	private StringBuilder stringBuilder = new StringBuilder();
	/**
	 * Set when an attribute or enumeration attribute element starts; endElement copies it into a
	 * final local so later elements cannot change what a queued operation uses.
	 */
	private AttributeDefinitionWrapper currentAttributeDefinition;
	/**
	 * Set by each attribute-group start tag and read by every attribute built until the next group
	 * starts.
	 */
	private ObjectTypeWrapper currentObjectType;
	private AttributeTypeWrapper currentAttributeType;
	private final AttributeGroupMappingAccessor attributeGroupMappingAccessor;
	private final IMatchingPropertyAppenderHelper matchingPropertyAppenderHelper;
	/**
	 * Returned as the creation date by every operation this filter queues.
	 */
	private String attributeGroupCreationDate;
	/**
	 * Position of the next enumeration literal within the current enumeration attribute; it
	 * becomes the literal's value.
	 */
	private int enumCount = 0;
	
	AttributeGroupsXMLFilter(AttributeGroupMappingAccessor attributeGroupMappingAccessor, IMatchingPropertyAppenderHelper matchingPropertyAppenderHelper, String attributeGroupCreationDate){
		this.attributeGroupMappingAccessor = attributeGroupMappingAccessor;
		this.matchingPropertyAppenderHelper = matchingPropertyAppenderHelper;
		this.attributeGroupCreationDate = attributeGroupCreationDate;
	}
	
	/**
	 * Queues creation operations when an element closes. The ObjectType's own operation is queued
	 * at the group's end tag, after those of its attributes. Its model is only produced later
	 * through its IModelMaker. So hasAttributes entries added by attribute callbacks reach the
	 * type model only if those callbacks run before that maker is called.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {			
		if(StyleQName.ATTRIBUTE_GROUP_STYLE.equals(qName)){
			// Anonymous classes need a final reference, and currentObjectType is overwritten by
			// the next group.
			final ObjectTypeWrapper objectTypeWrapper = currentObjectType;
			IModelMaker modelMaker = new IModelMaker() {
				@Override
				public Model makeModel() {
					return objectTypeWrapper.objectType.getModel();
				}
			};
			((RrcMigrationResource)getMigrationResource()).addDeltaOperation(new ModelCreateOperation(RRCConstants.Service.Types, modelMaker) {
				// Records the new object type URL under the project URL and the group's namespace
				// and title, so later migration steps can resolve it.
				@Override
				public void resourceCreated(IRRSResourceMapping resourceMapping) {
					attributeGroupMappingAccessor.addTypeMapping(getMigrationResource().getProjectTypeSystem().getProjectUrl(), objectTypeWrapper.namespace, resourceMapping.getRRSFrontingResourceUrl(), objectTypeWrapper.title);
				}
				
				@Override
				public String getCreated() {					
					return attributeGroupCreationDate;
				}
				
				@Override
				public String getCreatorUri() {								
					// The creator comes from the current request's creator header; if that header
					// is absent, getFirstHeader's result is dereferenced here.
					return getHttpContext().getRequest().getFirstHeader(ImportAPIHeader.X_JAZZ_CREATOR.getHeaderName()).getValue();
				}
				
			});
		}else if(StyleQName.ENUMERATION_ATTRIBUTE_STYLE.equals(qName)){						
			// Both wrappers are captured together, so the type callback can update the same
			// definition that the definition operation will serialize.
			final AttributeDefinitionWrapper attributeDefinitionWrapper = currentAttributeDefinition;
			final AttributeTypeWrapper attributeTypeWrapper = currentAttributeType;
			IModelMaker modelMaker = new IModelMaker() {
				@Override
				public Model makeModel() {										
					return AttributeGroupsXMLFilter.this.makeModel(attributeDefinitionWrapper);
				}
			};
			// The definition's model is built lazily, so it reflects any range or default set
			// beforehand by the type operation's callback.
			DeltaOperation attributeDefinitionDeltaOperation = new ModelCreateOperation(RRCConstants.Service.Types, modelMaker) {
				@Override
				public void resourceCreated(IRRSResourceMapping resourceMapping) {							
					doAttributeResourceCreated(resourceMapping, attributeDefinitionWrapper);
				}
				
				@Override
				public String getCreated() {										
					return attributeGroupCreationDate;
				}
				
				@Override
				public String getCreatorUri() {							
					return getHttpContext().getRequest().getFirstHeader(ImportAPIHeader.X_JAZZ_CREATOR.getHeaderName()).getValue();
				}
			};
			
			// The enumeration's AttributeType model holds the list items added by each literal
			// start tag.
			IModelMaker attributeModelMaker = new IModelMaker() {
				@Override
				public Model makeModel() {
					return attributeTypeWrapper.attributeType.getModel();
				}
			};
			// The type operation is added to the resource before the definition operation. Its
			// callback rewrites the definition's range and default, which the definition model
			// relies on.
			DeltaOperation attributeTypeDeltaOperation = new ModelCreateOperation(RRCConstants.Service.Types, attributeModelMaker) {
				@Override
				public void resourceCreated(IRRSResourceMapping resourceMapping) {
					// The definition's range becomes the new enumeration type, replacing the
					// Integer range set in makeAttributeDefinition.
					String typeUrl = resourceMapping.getRRSFrontingResourceUrl();
					attributeDefinitionWrapper.attributeDefinition.setRange(typeUrl);
					// For example, with type URL U and default d, the default becomes "U#d",
					// marked as a resource reference, replacing the plain string stored earlier.
					if(attributeDefinitionWrapper.defaultValue != null){
						StringBuilder defaultValueSb = new StringBuilder();
						defaultValueSb.append(typeUrl);
						defaultValueSb.append('#');
						defaultValueSb.append(attributeDefinitionWrapper.defaultValue);
						AttributeDefinition.DefaultValue defaultValue = new AttributeDefinition.DefaultValue(defaultValueSb.toString(), null);
						defaultValue.isResource = true;
						attributeDefinitionWrapper.attributeDefinition.clearDefaultValues();
						attributeDefinitionWrapper.attributeDefinition.setDefaultValue(defaultValue);
					}
					// Registers the type URL's list items so that enumeration values can later be
					// resolved against this range.
					attributeGroupMappingAccessor.addAttributeValueRange(typeUrl, attributeTypeWrapper.attributeType.getListItems());
				}
				
				@Override
				public String getCreated() {										
					return attributeGroupCreationDate;
				}
				
				@Override
				public String getCreatorUri() {										
					return getHttpContext().getRequest().getFirstHeader(ImportAPIHeader.X_JAZZ_CREATOR.getHeaderName()).getValue();
				}
			};
			((RrcMigrationResource)getMigrationResource()).addDeltaOperation(attributeTypeDeltaOperation);
			((RrcMigrationResource)getMigrationResource()).addDeltaOperation(attributeDefinitionDeltaOperation);
		}else if(StyleQName.ATTRIBUTE_STYLE.equals(qName)){				
			// A plain attribute needs only its definition operation, because its range was already
			// chosen from the well-known types.
			final AttributeDefinitionWrapper attributeDefinitionWrapper = currentAttributeDefinition;
			IModelMaker modelMaker = new IModelMaker() {
				@Override
				public Model makeModel() {										
					return AttributeGroupsXMLFilter.this.makeModel(attributeDefinitionWrapper);
				}
			};
			DeltaOperation deltaOperation = new ModelCreateOperation(RRCConstants.Service.Types, modelMaker) {
				@Override
				public void resourceCreated(IRRSResourceMapping resourceMapping) {							
					doAttributeResourceCreated(resourceMapping, attributeDefinitionWrapper);
				}
				
				@Override
				public String getCreated() {										
					return attributeGroupCreationDate;
				}
				
				@Override
				public String getCreatorUri() {										
					return getHttpContext().getRequest().getFirstHeader(ImportAPIHeader.X_JAZZ_CREATOR.getHeaderName()).getValue();
				}
			};
			((RrcMigrationResource)getMigrationResource()).addDeltaOperation(deltaOperation);
		}					
	}
	
	/**
	 * Takes the definition's model and lets the helper add a matching property to it, using a
	 * fresh internal service context. Any failure is rethrown as a SoftMigrationException in the
	 * Unknown category.
	 */
	private Model makeModel(AttributeDefinitionWrapper attributeDefinitionWrapper){		
		Model model = attributeDefinitionWrapper.attributeDefinition.getModel();
		try{
			IInternalServiceExecutionContext matchingPropertyContext = new InternalServiceContextBase(Activator.getInstance()) {};
			matchingPropertyAppenderHelper.appendMatchingProperty(matchingPropertyContext, model);			
			return model;
		}catch(Exception e){
			throw new SoftMigrationException(e, SoftMigrationException.ErrorCategory.Unknown);
		}		
	}
	
	/**
	 * The object type gets the resource name, while the mapping stores the fronting URL. The
	 * mapping also takes the definition's range, mandatory flag and default as they stand when
	 * this runs. For enumerations, that includes the type URL if the type callback already ran.
	 */
	private void doAttributeResourceCreated(IRRSResourceMapping resourceMapping, AttributeDefinitionWrapper attributeDefinitionWrapper){
		String attributeURL = resourceMapping.getFrontingResourceName();
		// This uses the object type that enclosed the attribute when it was parsed.
		attributeDefinitionWrapper.objectTypeWrapper.objectType.addHasAttributes(new String[]{attributeURL});
		attributeGroupMappingAccessor.addAttributeMapping(getMigrationResource().getProjectTypeSystem().getProjectUrl(), attributeDefinitionWrapper.objectTypeWrapper.namespace, attributeDefinitionWrapper.idValue, resourceMapping.getRRSFrontingResourceUrl(), attributeDefinitionWrapper.attributeDefinition.getRange(), attributeDefinitionWrapper.attributeDefinition.isMandatory(), attributeDefinitionWrapper.attributeDefinition.getDefaultValue());
	}
	
	/**
	 * Forwards the text and also keeps a copy in stringBuilder.
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {	
		super.characters(ch, start, length);
		stringBuilder.append(ch, start, length);
	}			
	
	/**
	 * Builds the current wrappers for the recognised element names and ignores all others. Checked
	 * exceptions are wrapped in a RuntimeException, and the text buffer is reset after every start
	 * tag.
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		try{
			if(StyleQName.ATTRIBUTE_GROUP_STYLE.equals(qName)){
				currentObjectType = makeObjectType(attributes);
			}else if (StyleQName.ENUMERATION_ATTRIBUTE_STYLE.equals(qName)){														
				// makeAttributeType reads the new definition's title, so it must run after this
				// line.
				currentAttributeDefinition = makeAttributeDefinition(attributes);
				currentAttributeType = makeAttributeType(attributes);
				// Literal numbering restarts for each enumeration attribute.
				enumCount = 0;
			}else if(StyleQName.ENUMERATION_LITERAL_STYLE.equals(qName)){
				// The post-increment numbers literals 0, 1, 2 in document order. A literal outside
				// an enumeration attribute would find currentAttributeType unset or stale.
				ListItem listItem = makeListItem(attributes, enumCount++);
				currentAttributeType.attributeType.addListItems(new ListItem[]{listItem});
			}else if(StyleQName.ATTRIBUTE_STYLE.equals(qName)){
				currentAttributeDefinition = makeAttributeDefinition(attributes);	
			}
		}catch(Exception e){				
			throw new RuntimeException(e);
		}
		stringBuilder = new StringBuilder();
	}		
	
	/**
	 * The title comes from the display name and the id from the id attribute. The value is the
	 * literal's position as a string, so the third literal gets "2".
	 */
	private ListItem makeListItem(Attributes attributes, int enumCount) throws Exception {
		String displayName = attributes.getValue(QName.DISPLAY_NAME.toString());
		String id = attributes.getValue(QName.ID.toString());
		
		ListItem listItem = new ListItem();
		listItem.setTitle(displayName);
		listItem.setId(id);		
		listItem.setValue(""+enumCount);
		return listItem;
	}
	
	/**
	 * The title is the definition title plus "/" plus the display name. Since the definition title
	 * already starts with the group title, group "G" and attribute "A" give "G/A/A". The value
	 * type is xsd:int, matching the numeric list-item values.
	 */
	private AttributeTypeWrapper makeAttributeType(Attributes attributes) throws Exception {
		String displayName = attributes.getValue(QName.DISPLAY_NAME.toString());
		AttributeType attributeType = new AttributeType();
		attributeType.setTitle(currentAttributeDefinition.attributeDefinition.getTitle()+"/"+displayName);
		attributeType.setValueType(XSD.xint);	
		return new AttributeTypeWrapper(attributeType);
	}
	
	/**
	 * Holds the enumeration's AttributeType between its start tag and end tag.
	 */
	private class AttributeTypeWrapper{
		private final AttributeType attributeType;
		
		public AttributeTypeWrapper(AttributeType attributeType) {			
			this.attributeType = attributeType;
		}
	}
	
	/**
	 * Keeps the namespace and title next to the ObjectType, because the type-mapping callback
	 * needs them.
	 */
	private class ObjectTypeWrapper{
		private final ObjectType objectType;
		private final String namespace;
		private final String title;
		public ObjectTypeWrapper(ObjectType objectType, String namespace, String title) {			
			this.objectType = objectType;
			this.namespace = namespace;
			this.title = title;
		}
	}
	
	/**
	 * Bundles a definition with its raw default and id, and with the group that was current when
	 * it was built.
	 */
	private class AttributeDefinitionWrapper{
		private final AttributeDefinition attributeDefinition;
		private final String defaultValue;
		private String idValue;
		/**
		 * This initializer runs at construction, fixing the enclosing group even though
		 * currentObjectType changes later.
		 */
		private final ObjectTypeWrapper objectTypeWrapper = AttributeGroupsXMLFilter.this.currentObjectType;
		public AttributeDefinitionWrapper(AttributeDefinition attributeDefinition, String defaultValue, String idValue) {
			this.attributeDefinition = attributeDefinition;
			this.defaultValue = defaultValue;
			this.idValue = idValue;
		}
	}
	
	/**
	 * Builds an ObjectType from the group's display name and description and attaches the
	 * project's well-known attribute definitions. Each is referenced by the segment after its
	 * URI's last '/'. With no '/', lastIndexOf returns -1 and the whole URI is kept.
	 */
	private ObjectTypeWrapper makeObjectType(Attributes attributes) throws Exception {
		String displayName = attributes.getValue(QName.DISPLAY_NAME.toString());
		String namespace = attributes.getValue(QName.NAMESPACE.toString());
		String description = attributes.getValue(QName.DESCRIPTION.toString());
		ObjectType objectType = new ObjectType();
		objectType.setTitle(displayName);
		objectType.setDescription(description);		
		// The identifier is set to an empty string.
		objectType.setIdentifier("");
		
		String primaryTextAttributeDefinitionName = getMigrationResource().getProjectTypeSystem().getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.PrimaryText, getHttpContext()).getURI();
		primaryTextAttributeDefinitionName = primaryTextAttributeDefinitionName.substring(primaryTextAttributeDefinitionName.lastIndexOf('/')+1);
		
		String creator = getMigrationResource().getProjectTypeSystem().getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Creator, getHttpContext()).getURI();
		creator = creator.substring(creator.lastIndexOf('/')+1);
		
		String created = getMigrationResource().getProjectTypeSystem().getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.CreatedOn, getHttpContext()).getURI();
		created = created.substring(created.lastIndexOf('/')+1);
		
		String contributor = getMigrationResource().getProjectTypeSystem().getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Contributor, getHttpContext()).getURI();
		contributor = contributor.substring(contributor.lastIndexOf('/')+1);
		
		String modified = getMigrationResource().getProjectTypeSystem().getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ModifiedOn, getHttpContext()).getURI();
		modified = modified.substring(modified.lastIndexOf('/')+1);
		
		String title = getMigrationResource().getProjectTypeSystem().getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title, getHttpContext()).getURI();
		title = title.substring(title.lastIndexOf('/')+1);
		
		String identifier = getMigrationResource().getProjectTypeSystem().getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Identifier, getHttpContext()).getURI();
		identifier = identifier.substring(identifier.lastIndexOf('/')+1);
		
		// doubleSpace takes the last segment of the Description definition's URI.
		String doubleSpace = getMigrationResource().getProjectTypeSystem().getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Description, getHttpContext()).getURI();
		doubleSpace = doubleSpace.substring(doubleSpace.lastIndexOf('/')+1);
		
		String format = getMigrationResource().getProjectTypeSystem().getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat, getHttpContext()).getURI();
		format = format.substring(format.lastIndexOf('/')+1);
		
		// Primary text, title, description and format go to hasAttributes; creator, created,
		// contributor, modified and identifier go to hasSystemAttributes.
		objectType.addHasAttributes(new String[]{primaryTextAttributeDefinitionName});
		
		objectType.addHasSystemAttributes(new String[]{creator});
		objectType.addHasSystemAttributes(new String[]{created});
		objectType.addHasSystemAttributes(new String[]{contributor});
		objectType.addHasSystemAttributes(new String[]{modified});
		
		objectType.addHasAttributes(new String[]{title});
		objectType.addHasSystemAttributes(new String[]{identifier});
		objectType.addHasAttributes(new String[]{doubleSpace});
		objectType.addHasAttributes(new String[]{format});
		
		// New artifacts of this type default to the project's Text artifact format, referenced by
		// its last URI segment.
		String defaultFormat = getMigrationResource().getProjectTypeSystem().getWellKnownArtifactFormat(RRMType.ArtifactFormats.Text, getHttpContext()).getURI();
		defaultFormat = defaultFormat.substring(defaultFormat.lastIndexOf('/')+1);
		
		objectType.setDefaultFormat(defaultFormat);
				
		// Offers the type in the creation menu.
		objectType.setInCreationMenu("true");
		return new ObjectTypeWrapper(objectType, namespace, displayName);
	}
	
	/**
	 * Builds a single-valued AttributeDefinition titled "group title/display name". It is
	 * mandatory only when the required attribute parses as true; null or any other text gives
	 * false.
	 */
	private AttributeDefinitionWrapper makeAttributeDefinition(Attributes attributes) throws Exception{
		String type = attributes.getValue(QName.TYPE.toString());
		String required = attributes.getValue(QName.REQUIRED.toString());
		String displayName = attributes.getValue(QName.DISPLAY_NAME.toString());		
		displayName = currentObjectType.objectType.getTitle()+"/"+displayName;
		
		String idValue = attributes.getValue(QName.ID.toString());
		
		AttributeDefinition attributeDefinition = new AttributeDefinition();
		attributeDefinition.setTitle(displayName);
		boolean requiredValue = Boolean.parseBoolean(required == null ? "false" : required);
		attributeDefinition.setMandatory(requiredValue);
		attributeDefinition.setMultiValued(false);
		
		String defaultValue;
		
		// Date defaults are not applied; the value is recorded as an unparseable-date delta
		// instead.
		if(QName.DATE.equals(type)){
			defaultValue = attributes.getValue(QName.DEFAULT_VALUE.toString());
			if(defaultValue != null){			
				getMigrationResource().addThisDelta(ResourceDelta.unparseableDate, defaultValue, false);
			}
		}else{
			// Enumerations read their default from the DEFAULT attribute, other types from
			// DEFAULT_VALUE.
			if(QName.ENUM.equals(type)){
				defaultValue = attributes.getValue(QName.DEFAULT.toString());				
			}else{
				defaultValue = attributes.getValue(QName.DEFAULT_VALUE.toString());												
			}
			
			if(defaultValue != null){
				attributeDefinition.setDefaultValue(defaultValue);
			}
		}
		
		// Decimal maps to Float, URI to String and enumeration to Integer. Any other type is
		// matched case-insensitively against the well-known attribute type names. If nothing
		// matches, the range is left unset, and a null type fails at toLowerCase.
		if(QName.DECIMAL.equals(type)){
			attributeDefinition.setRange(getMigrationResource().getProjectTypeSystem().getWellKnownAttributeType(RRMType.WellKnownAttributeType.Float, getHttpContext()).getURI());	
		}else if (QName.URI.equals(type)){
			attributeDefinition.setRange(getMigrationResource().getProjectTypeSystem().getWellKnownAttributeType(RRMType.WellKnownAttributeType.String, getHttpContext()).getURI());
		}else if(QName.ENUM.equals(type)){
			attributeDefinition.setRange(getMigrationResource().getProjectTypeSystem().getWellKnownAttributeType(RRMType.WellKnownAttributeType.Integer, getHttpContext()).getURI());
		}else{
			for(RRMType.WellKnownAttributeType wellKnownAttributeType : RRMType.WellKnownAttributeType.values()){
				if(type.toLowerCase().equals(wellKnownAttributeType.name().toLowerCase())){					
					attributeDefinition.setRange(getMigrationResource().getProjectTypeSystem().getWellKnownAttributeType(wellKnownAttributeType, getHttpContext()).getURI());
					break;
				}
			}			
		}
		// The raw default is kept separately so the enumeration type callback can turn it into a
		// reference into the created type.
		return new AttributeDefinitionWrapper(attributeDefinition, defaultValue, idValue);
	}
}
