/*
 * Turns one serialized type definition (RDF/XML) into a configuration item of the newer type
 * storage and says whether the caller should save it or skip it. migrate parses the stream into a
 * model and builds a BaseType from it. Corrupt models and system-defined types are skipped.
 * Otherwise it reuses the supplied item or creates an empty item of the matching kind, builds the
 * system properties once, and hands both to an anonymous visitor. That visitor first repairs
 * attribute ranges and attribute lists against the project's type information, then calls the
 * kind-specific converter.
 */
package com.ibm.rdm.repotools.internal.migration.m06.handlers.types;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.BaseType;
import com.ibm.rdm.fronting.server.common.types.LinkType;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.types.TypeVisitor;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.services.types.ITypeInformationProvider;
import com.ibm.rdm.fronting.server.services.types.internal.WorkflowTypeCache;
import com.ibm.rdm.fronting.server.services.types.isrs.storage06.ArtifactTypeConverter;
import com.ibm.rdm.fronting.server.services.types.isrs.storage06.AttributeDefinitionToItemConverter;
import com.ibm.rdm.fronting.server.services.types.isrs.storage06.AttributeTypeConverter;
import com.ibm.rdm.fronting.server.services.types.isrs.storage06.ConverterUtils;
import com.ibm.rdm.fronting.server.services.types.isrs.storage06.ItemSystemProperties;
import com.ibm.rdm.fronting.server.services.types.isrs.storage06.LinkTypeConverter;
import com.ibm.rdm.fronting.server.services.users.IContributorFinder;
import com.ibm.rdm.fronting.server.util.Jaf06Util;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.artifacts.MigrationUtilitiesDAO;
import com.ibm.rdm.repotools.internal.migration.m06.model.IMigrationHandler;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.IErrorContext;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.IssueMessageId;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.IssueSeverity;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.Kind;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.MigrationIssueUtils;
import com.ibm.rdm.service.core.provider.ITypeFactory;
import com.ibm.rdm.service.provider.IConfigurationItem;
import com.ibm.rdm.service.types.model.IArtifactType;
import com.ibm.rdm.service.types.model.IAttributeDefinition;
import com.ibm.rdm.service.types.model.IAttributeType;
import com.ibm.rdm.service.types.model.ILinkType;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;

import java.io.InputStream;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TypeMigrator implements ITypeMigrator {

	
	/**
	 * Only chooses which empty item kind to create for a type's kind; no type data is copied here.
	 * It is used only when migrate receives no existing item.
	 */
	static class TypeFactoryVisitor implements TypeVisitor<IConfigurationItem>{

		private final ITypeFactory typeFactory;

		TypeFactoryVisitor(ITypeFactory typeFactory) {
			this.typeFactory = typeFactory;
		}

		@Override
		public IConfigurationItem visit(AttributeType type) {
			return typeFactory.createAttributeType();
		}

		@Override
		public IConfigurationItem visit(AttributeDefinition type) {
			return typeFactory.createAttributeDefinition();
		}

		@Override
		public IConfigurationItem visit(LinkType type) {
			return typeFactory.createLinkType();
		}

		@Override
		public IConfigurationItem visit(ObjectType type) {
			return typeFactory.createArtifactType();
		}
		
	}
	

	private static final Log logger = LogFactory.getLog(TypeMigrator.class);


	private final AttributeTypeConverter attributeTypeConverter;
	private final AttributeDefinitionToItemConverter attributeDefinitionConverter;
	private final ArtifactTypeConverter artifactTypeConverter;
	private final LinkTypeConverter linkTypeConverter;
	
	/**
	 * Built once in the constructor from the type factory, which is not kept in any other field.
	 */
	private final TypeFactoryVisitor itemFactory;
	/**
	 * Resolves project attribute types and attribute definitions by URI, so ranges and attribute
	 * lists can be rewritten before conversion.
	 */
	private final ITypeInformationProvider projectTypeInfo;
	private final IContributorFinder contributorFinder;
	private final MigrationUtilitiesDAO migrationUtilitiesDAO;
	
	public TypeMigrator(IContributorFinder contributorFinder,
			ITypeInformationProvider projectTypeInfo, ITypeFactory typeFactory, AttributeTypeConverter attributeTypeConverter, AttributeDefinitionToItemConverter attributeDefinitionConverter, 
			ArtifactTypeConverter artifactTypeConverter, LinkTypeConverter linkTypeConverter, MigrationUtilitiesDAO migrationUtilitiesDAO) {
		this.contributorFinder = contributorFinder;
		this.projectTypeInfo = projectTypeInfo;
		this.attributeTypeConverter = attributeTypeConverter;
		this.attributeDefinitionConverter = attributeDefinitionConverter;
		this.artifactTypeConverter = artifactTypeConverter;
		this.linkTypeConverter = linkTypeConverter;
		this.itemFactory = new TypeFactoryVisitor(typeFactory);
		this.migrationUtilitiesDAO = migrationUtilitiesDAO;
	}


	/**
	 * The unchecked casts to T rely on the caller: a supplied item must be of the kind that
	 * matches the type in the stream. The returned item is null whenever the action is one of the
	 * ignore actions.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends IConfigurationItem> Pair<IMigrationHandler.Action, T> migrate(Optional<T> item, InputStream is, String conceptUri,
			UUID itemId, UUID contextId, UUID componentId, Timestamp created, IContributorHandle creator,
			Timestamp modified, IContributorHandle modifiedBy, IErrorContext errorContext) 
	{
		// The concept URI is passed as the base URI when the RDF/XML is parsed.
		Model model = RDFWriterUtil.deserializeModelFromUTF8(RDFWriterUtil.RDFLanguage.RDFXML, is, conceptUri); //$NON-NLS-1$
		final BaseType originalType;
		try {
			// A type that cannot be built is handled the same whether it throws or yields null.
			// The model is logged, one issue is reported and only the transformed state is
			// ignored, so the rest of the migration carries on.
			originalType = BaseType.createFromForUpgrade(model);
		} catch (Exception e) {
			logModel(model);
			logger.warn(String.format("Unable to convert model to a valid type.  The type for %s is corrupt and will be skipped.  %s", conceptUri, e.getMessage())); //$NON-NLS-1$
           MigrationIssueUtils.reportError(errorContext, IssueMessageId.UNABLE_TO_MIGRATE_TYPE_MODEL, IssueSeverity.ISSUE);
			return Pair.of(IMigrationHandler.Action.IGNORE_TRANSFORMED_STATE,(T) null);
		}
		if(originalType == null) {
			logModel(model);
			logger.warn(String.format("Unable to convert model to a valid type.  The type for %s is corrupt and will be skipped.", conceptUri)); //$NON-NLS-1$
           MigrationIssueUtils.reportError(errorContext, IssueMessageId.UNABLE_TO_MIGRATE_TYPE_MODEL, IssueSeverity.ISSUE);
		   return Pair.of(IMigrationHandler.Action.IGNORE_TRANSFORMED_STATE,(T) null);
		}
		
		// A type that is sameAs a well-known type, other than the External link type, gets no item
		// of its own. Its resource id and sameAs URI are recorded for the later upgrade step, and
		// the whole concept is ignored.
		if (!Strings.isNullOrEmpty(originalType.getSameAs()) && RRMType.isUriOfWellKnownType(originalType.getSameAs())) {
			String externalSameAs = RRMType.WellKnownLinkType.External.getResource().getURI();
			if (!((BaseType)originalType).getSameAs().equals(externalSameAs)) {
				/*Save the mapping needed by the upgrade step*/
				String resourceId = ConverterUtils.getResourceIdFromFrontingUri(conceptUri);
				migrationUtilitiesDAO.addWellKnownTypeUpgradeMapping(resourceId, originalType.getSameAs());
				return Pair.of(IMigrationHandler.Action.IGNORE_CONCEPT, (T)null);
			}
		}
		
		((BaseType)originalType).setUrl(conceptUri);
		
		// This is a second, separate check that uses a different helper. Types caught here are
		// ignored without recording any upgrade mapping.
		String systemSameAs = originalType.getSameAs();
		if (systemSameAs != null && WellKnownTypeUriHelper.isWellKnownTypeUri(systemSameAs)) {
			if (logger.isInfoEnabled()) {
				logger.info("Ignoring type " + conceptUri + " because it is a system-defined type, sameAs="+ systemSameAs); // $NON-NLS-1$ //$NON-NLS-2$
				// The debug dump is nested inside the info check, so it is written only when info
				// logging is enabled too.
				if (logger.isDebugEnabled()){
					logger.debug("System-defined type " + conceptUri + " being ignored: "+ originalType.toString()); // $NON-NLS-1$ //$NON-NLS-2$
				}
			}
			return Pair.of(IMigrationHandler.Action.IGNORE_CONCEPT,(T) null);
		}
		
		final T newItem;
		final ItemSystemProperties props;
		
		// For an existing item, both creation fallbacks are null, so getProps returns null creator
		// and creation time. Only the modification data is refreshed. The assert runs only when
		// assertions are enabled.
		if (item.isPresent()) {
			props = getProps(originalType, null, null, modifiedBy, modified, contextId, componentId);
			newItem = item.get();
			assert newItem.getItemId().equals(itemId);
		} else {
			// For a new item, the visitor supplies an empty item of the matching kind, and it
			// takes the caller's item id.
			props  = getProps(originalType, creator, created, modifiedBy, modified, contextId, componentId);
			newItem = (T) originalType.accept(itemFactory);
			newItem.setItemId(itemId);
		}
			
		try {
			// The visitor captures the final props and newItem. Each branch casts newItem to its
			// own interface, and any exception thrown here is logged and rethrown below.
			IConfigurationItem migratedItem= originalType.accept(new TypeVisitor<IConfigurationItem>() {
				
				@Override
				public IConfigurationItem visit(AttributeType type) {
					// The workflow flag is cleared on the parsed type before conversion, so the
					// converter stores a plain attribute type.
					if (type.isWorkflow()) {
						logger.warn("Workflow attribute type encountered when migrating attribute type: this " + //$NON-NLS-1$
								"type will be migrated, but not as a workflow type: " + type); //$NON-NLS-1$
						type.setWorkflow(false);
					}
					return attributeTypeConverter.update(props, type, (IAttributeType)newItem);
				}
				
				@Override
				public IConfigurationItem visit(AttributeDefinition type) {
					// Only a non-empty range that is not a well-known attribute type is looked up.
					// If the range's type is sameAs ArtifactFormats, or cannot be found, the
					// definition is skipped by returning null. If its sameAs is a well-known URI,
					// the range is replaced by that URI. For example, a range pointing at a
					// project type whose sameAs is a well-known type ends up pointing at the
					// well-known type itself.
					if (!Strings.isNullOrEmpty(type.getRange()) && !RRMType.isWellKnownAttributeType(type.getRange())) {
						AttributeType attributeType = projectTypeInfo.getAttributeType(type.getRange());
						if (attributeType != null) {
							String typeSameAs = attributeType.getSameAs();
							if (RRMType.WellKnownTypes.ArtifactFormats.getURI().equals(typeSameAs)) {
								logger.warn(String.format("User-defined attribute definition '%s' has system-defined type of 'ArtifactFormats'. It will be skipped.", type.getUrl()));
								return null;
							}
							if (RRMType.isUriOfWellKnownType(typeSameAs)) {
								type.setRange(typeSameAs);
							}
						} else {
							logger.warn("Failed to retrieve the range " + type.getRange() + " of attribute definition: " + type.getUrl()); //$NON-NLS-1$ //$NON-NLS-2$
							return null;
						}
					}
					return attributeDefinitionConverter.update(props, type, (IAttributeDefinition) newItem);
				}
				
				@Override
				public IConfigurationItem visit(LinkType type) {
					return linkTypeConverter.update(props, type, (ILinkType)newItem);
				}
				
				@Override
				public IConfigurationItem visit(ObjectType type) {
					/* get hasSystemAttributes from ArtifactType */
					List<String> systemAttributes = type.getHasSystemAttributes();
					// Each attribute list is rebuilt in its original order, and entries resolved
					// to null are dropped. For example, [a, b, c] where b cannot be found becomes
					// [resolved a, resolved c].
					List<String> newAttributes = Lists.newArrayList();
					for(int i = 0; i < type.getHasSystemAttributes().size(); i++) {
						String uri = getAttributeDefinitionUri(systemAttributes.get(i), type);
						if(uri != null)
							newAttributes.add(uri);
					}
					type.setHasSystemAttributes(newAttributes);
					
					/* get hasAttributes from ArtifactType */
					List<String> attributes = type.getHasAttributes();
					newAttributes = Lists.newArrayList();
					for(int i = 0; i < type.getHasAttributes().size(); i++) {
						String uri = getAttributeDefinitionUri(attributes.get(i), type);
						if(uri != null)
							newAttributes.add(uri);
					}
					type.setHasAttributes(newAttributes);
					
					return artifactTypeConverter.update(props, type, (IArtifactType)newItem);
				}

			
				
				
				// Maps one attribute reference to the URI the migrated type should hold. Null or
				// empty references, well-known definitions and workflow definitions are returned
				// as they are, so an empty string is kept while null is dropped by the caller. Any
				// other reference is looked up: a definition that is sameAs a well-known one
				// yields that sameAs URI, otherwise its own URL is used. A reference that cannot
				// be found yields null.
				private String getAttributeDefinitionUri(String attribute, ObjectType type) {
					if(logger.isWarnEnabled() && Strings.isNullOrEmpty(attribute))
						logger.warn("Attribute on ArtifactType is null " + type); //$NON-NLS-1$
					if (Strings.isNullOrEmpty(attribute) || RRMType.isWellKnownAttributeDefinition(attribute)) {
						return attribute;
					} else if(WorkflowTypeCache.isWorkflowAttrDefUrl(attribute))
						return attribute;
					else {
						AttributeDefinition attributeDefinition = projectTypeInfo.getAttributeDefinition(attribute);
						if (attributeDefinition != null)
						{
							if (attributeDefinition.isSameAsWellKnown()) {
								return attributeDefinition.getSameAs();
							} else {
								return attributeDefinition.getUrl();
							}
						} 
						else {
							logger.warn("Failed to retrieve attribute definition " + attribute + " of artifact type " + type.getUrl() //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
									+ ". The attribute will be ignored on this artifact type."); //$NON-NLS-1$
							// Joins the type URL and the attribute with a colon, for example
							// "T:A", so each skipped pair gets its own issue entry.
							String identifier = type.getUrl()+":"+attribute;
							IErrorContext errorContext = MigrationIssueUtils.createErrorContextForUniqueDisplayableIdentifier(identifier, Kind.ARTIFACT_TYPE);
							MigrationIssueUtils.reportError(errorContext, IssueMessageId.ATTRIBUTE_DEFINITION_SKIPPED, IssueSeverity.ISSUE);
							return null;
						}
					}
				}

			});
			
			// A null result means the visitor chose to skip the type, for instance because of an
			// unresolved or ArtifactFormats range. The transformed state is then ignored and
			// nothing is saved.
			if(migratedItem == null) {
				return Pair.of(IMigrationHandler.Action.IGNORE_TRANSFORMED_STATE,(T) null);
			}
			return Pair.of(IMigrationHandler.Action.SAVE_TRANSFORMED_STATE, (T)migratedItem);
		}catch (Exception e) {
			// Only the parsed type is logged here. The exception itself goes to the caller, so one
			// bad type can stop the migration, unlike the corrupt-model case above.
			logger.error("Unable to migrate type: " + originalType.toString()); //$NON-NLS-1$
			throw e;
		}
	}
	
	/**
	 * Does nothing unless debug logging is on. A model that cannot even be written back as
	 * abbreviated RDF/XML gets only a generic message, and the write error is swallowed.
	 */
	private void logModel(final Model model) {
		if( logger.isDebugEnabled() ) {
			try {
				StringWriter strWriter = new StringWriter();
				model.write(strWriter, "RDF/XML-ABBREV"); //$NON-NLS-1$
				logger.debug(String.format("Unable to convert model to a valid type.  The model is corrupt:%n%s.", strWriter.toString())); //$NON-NLS-1$
			} catch (Exception e) {
				logger.debug(String.format("Unable to convert model to a valid type.  The model is corrupt and cannot be serialized to XML.")); //$NON-NLS-1$
			}
		}
	}

	
	/**
	 * Each of the four audit values prefers what the parsed type records and falls back to the
	 * matching parameter. A contributor URI that the finder cannot resolve also uses the fallback.
	 * The context and component ids are passed straight through.
	 */
	private ItemSystemProperties getProps(BaseType originalType, IContributorHandle createdByFallback,
			Timestamp createdFallback, IContributorHandle modifiedByFallback,
			Timestamp modifiedFallback, UUID contextId, UUID componentId) {
		IContributorHandle createdBy;
		Timestamp created;
		IContributorHandle modifiedBy;
		Timestamp modified;
		{
			
			String modifiedByFromType = originalType.getModifiedBy();
			if (Strings.isNullOrEmpty(modifiedByFromType)) {
				modifiedBy = modifiedByFallback;
			} else {
				Optional<IContributorHandle> modifedByMaybe = contributorFinder.findByUri(modifiedByFromType);
				if (modifedByMaybe.isPresent()) {
					modifiedBy = modifedByMaybe.get();
				} else {
					modifiedBy = modifiedByFallback;
				}
			}
			
			String modifiedFromType = originalType.getModified();
			if (Strings.isNullOrEmpty(modifiedFromType)) {
				modified = modifiedFallback;
			} else {
				modified = Jaf06Util.xsdDateTimeStringToTimestamp(modifiedFromType);
			}
			
			// A null creation-time fallback means an existing item, so both creation fields are
			// left null. When a creation time is given, a creator fallback is required and its
			// absence throws NullPointerException.
			if (createdFallback != null) {
				Preconditions.checkNotNull(createdByFallback);
				String createdByFromType = originalType.getCreatedBy();
				if (Strings.isNullOrEmpty(createdByFromType)) {
					createdBy = createdByFallback;
				} else {
					Optional<IContributorHandle> createdByMaybe = contributorFinder.findByUri(createdByFromType);
					if (createdByMaybe.isPresent()) {
						createdBy = createdByMaybe.get();
					} else {
						createdBy = createdByFallback;
					}
				}
				String createdFromType = originalType.getCreated();
				if (Strings.isNullOrEmpty(createdFromType)) {
					created = createdFallback;
				} else {
					// An xsd dateTime string from the type takes precedence over the caller's
					// creation time.
					created = Jaf06Util.xsdDateTimeStringToTimestamp(createdFromType);
				}
			} else {
				createdBy = null;
				created = null;
			}
		}
		
		return new ItemSystemProperties(createdBy, created, modifiedBy, modified, contextId, componentId);
	}

}
