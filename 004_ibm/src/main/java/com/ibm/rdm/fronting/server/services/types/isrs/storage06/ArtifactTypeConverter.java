/*
 * Converts artifact types both ways between the repository item model (IArtifactType) and the
 * fronting ObjectType. The outbound convert resolves handles and contributors to URIs and appends
 * the well-known system and content attributes. The inbound convert and update check their
 * required ItemSystemProperties and then share modify. modify strips the workflow and well-known
 * attribute URIs that the outbound direction added, resolves the remaining URIs to handles, and
 * sorts them by the ObjectType's attribute ordering. Workflow state round-trips as a workflow id
 * on the item and as a workflow attribute URL on the ObjectType.
 */
package com.ibm.rdm.fronting.server.services.types.isrs.storage06;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.types.IWorkflowResolver;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.types.PreferredArtifactTypes;
import com.ibm.rdm.fronting.server.common.types.PreferredModuleContent;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.services.types.internal.ArtifactTypeLargeAttributeRetrieve;
import com.ibm.rdm.fronting.server.services.types.internal.WorkflowTypeCache;
import com.ibm.rdm.fronting.server.services.uri.IModelItemHandleToUriConverter;
import com.ibm.rdm.fronting.server.services.uri.IUriToModelItemHandleConverter;
import com.ibm.rdm.fronting.server.services.users.IContributorFinder;
import com.ibm.rdm.fronting.server.util.FrontingUriHandleUtil;
import com.ibm.rdm.fronting.server.util.Jaf06Util;
import com.ibm.rdm.fronting.server.util.UriUtil;
import com.ibm.rdm.service.content.IContentConverter;
import com.ibm.rdm.service.core.provider.ITypeFactory;
import com.ibm.rdm.service.types.model.ArtifactFormat;
import com.ibm.rdm.service.types.model.IArtifactType;
import com.ibm.rdm.service.types.model.IArtifactTypeHandle;
import com.ibm.rdm.service.types.model.IAttributeDefinitionHandle;
import com.ibm.team.repository.common.UUID;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no mutable state; every field is set once in a constructor, so one instance can serve
 * repeated conversions.
 */
public class ArtifactTypeConverter {

    private static final Log log = LogFactory.getLog(ArtifactTypeConverter.class);

    private final ITypeFactory factory;
    private final IContributorFinder contributorFinder;
	private final IContentConverter contentConverter;
    private final IWorkflowResolver workflowResolver;
    private final IUriToModelItemHandleConverter uriToHandle;
    private final IModelItemHandleToUriConverter itemToUri;
    /**
     * Turns an ObjectType sameAs string into the URI stored on the item; only modify uses it.
     */
    private final Function<String, URI> sameAsUriFromString;


    /**
     * @param uriToHandle
     * @param itemToUri
     * @param typeFactory
     * @param finder
     * @param contentConverter
     * @param resolver
     */
    public ArtifactTypeConverter(IUriToModelItemHandleConverter uriToHandle, IModelItemHandleToUriConverter itemToUri, ITypeFactory typeFactory, IContributorFinder finder, IContentConverter contentConverter, IWorkflowResolver resolver) {
        factory = typeFactory;
        contributorFinder = finder;
        workflowResolver = resolver;
		this.contentConverter = contentConverter;
        this.uriToHandle = uriToHandle;
        this.itemToUri = itemToUri;
        // Default conversion, used when no custom sameAs function is supplied.
        this.sameAsUriFromString = sameAs -> UriUtil.uriOrNull(sameAs);
    }
    
    /**
     * @param uriToHandle
     * @param itemToUri
     * @param typeFactory
     * @param finder
     * @param contentConverter
     * @param resolver
     * @param sameAsUriFromString Use a custom same as conversion
     */
    public ArtifactTypeConverter(IUriToModelItemHandleConverter uriToHandle, IModelItemHandleToUriConverter itemToUri, ITypeFactory typeFactory, IContributorFinder finder, IContentConverter contentConverter, IWorkflowResolver resolver, Function<String, URI>sameAsUriFromString) {
        factory = typeFactory;
        contributorFinder = finder;
        workflowResolver = resolver;
		this.contentConverter = contentConverter;
        this.uriToHandle = uriToHandle;
        this.itemToUri = itemToUri;
        this.sameAsUriFromString = sameAsUriFromString;
    }

    /**
     * Builds an ObjectType from a stored artifact type; throws IllegalStateException when a
     * creator or modifier is set but the contributor finder yields no URI for it.
     */
    public ObjectType convert(final IArtifactType item) {
        ObjectType objType = new ObjectType();
        objType.setUrl(this.itemToUri.getFrontingUri(item));
        
        /*
         * Modified
         */
        if (item.getModifiedBy() != null) {
            Optional<String> contributor = contributorFinder.getUri(item.getModifiedBy());
            if (!contributor.isPresent()) {
                throw new IllegalStateException("Cannot set Modified By user due to no contributor found during Artifact Type conversion for user " + item.getModifiedBy() + " in type " + item.getItemId());
            }
            objType.setModifiedBy(contributor.get());
        }
        if (item.getModified()!=null) {
        	objType.setModified(Jaf06Util.timestampToXsdDateTimeString(item.getModified()));
        }

        /*
         * Created
         */
        if (item.getCreatedBy() != null) {
            Optional<String> creator = contributorFinder.getUri(item.getCreatedBy());
            if (!creator.isPresent()) {
                throw new IllegalStateException("Cannot set Created By user due to no creator found during Artifact Type conversion for user " + item.getCreatedBy() + " in type " + item.getItemId());
            }
            objType.setCreatedBy(creator.get());
        }
        if (item.getCreated()!=null) {
        	objType.setCreated(Jaf06Util.timestampToXsdDateTimeString(item.getCreated()));
        }
        
        // Title and description are read through the large-attribute helper, which gets the
        // content converter, rather than taken from plain item fields.
        ArtifactTypeLargeAttributeRetrieve lvc = new ArtifactTypeLargeAttributeRetrieve(contentConverter, item);
        objType.setTitle(lvc.getTitle());
        objType.setDescription(lvc.getDescription());
        
        for (IAttributeDefinitionHandle thisAttribute : item.getSystemAttributes()) {
            objType.addHasSystemAttributes(this.itemToUri.getFrontingUri(thisAttribute));
        }

        // These five well-known URIs are added after the item's own system attributes on every
        // conversion; modify discards them again on the way back.
        objType.addHasSystemAttributes(RRMType.WellKnownAttributeDefinition.Creator.getResource().getURI());
        objType.addHasSystemAttributes(RRMType.WellKnownAttributeDefinition.CreatedOn.getResource().getURI());
        objType.addHasSystemAttributes(RRMType.WellKnownAttributeDefinition.Contributor.getResource().getURI());
        objType.addHasSystemAttributes(RRMType.WellKnownAttributeDefinition.ModifiedOn.getResource().getURI());
        objType.addHasSystemAttributes(RRMType.WellKnownAttributeDefinition.Identifier.getResource().getURI());

        // The ordering string lists only the item's own attribute URIs, comma separated, in item
        // order; e.g. attributes A then B give "A,B". The well-known and workflow URIs added later
        // stay out of it.
        StringBuffer ordering = new StringBuffer();
        for (IAttributeDefinitionHandle thisHandle : item.getAttributes()) {
            String attrDef = itemToUri.getFrontingUri(thisHandle);
            objType.addHasAttributes(attrDef);
            // The comma goes before every URI except the first, while each URI is appended
            // whatever the length.
            if (ordering.length() >0) {
                ordering.append(",");}
                ordering.append(attrDef);
        }
        
        objType.addHasAttributes(RRMType.WellKnownAttributeDefinition.Title.getResource().getURI());
        objType.addHasAttributes(RRMType.WellKnownAttributeDefinition.Description.getResource().getURI());
        objType.addHasAttributes(RRMType.WellKnownAttributeDefinition.ArtifactFormat.getResource().getURI());
        objType.addHasAttributes(RRMType.WellKnownAttributeDefinition.PrimaryText.getResource().getURI());
        
    	/*
    	 * If this artifact type is a glossary term, add Alternate Spelling to the list of
    	 * well known attributes
    	 */
    	if (item.getRoles().contains(IArtifactType.Role.GlossaryTerm)) {
    		objType.addHasAttributes(RRMType.WellKnownAttributeDefinition.AlternateSpelling.getResource().getURI());
    	}
    	
        //set the ordering string
        objType.setAttributeOrdering(ordering.toString());        
       
        //if the type has a workflow state then add that to the type
        if (!Strings.isNullOrEmpty(item.getWorkflowId())) {
            // The workflow URL is looked up from the item's context id and workflow id, and
            // recorded both as the workflow attribute and as an ordinary attribute; modify skips
            // it in the attribute list and reads it back from the workflow attribute.
            String workflowAttrUrl =  workflowResolver.getWorkflowUrlById(item.getContextId(), item.getWorkflowId());
            objType.setHasWorkflowAttribute(workflowAttrUrl);
            objType.addHasAttributes(workflowAttrUrl);
        }
        
        objType.setSameAs(UriUtil.stringOrNull(item.getSameAs()));

        List<IArtifactType.Role> artifactTypeRoles = item.getRoles();
        for (IArtifactType.Role thisRole : artifactTypeRoles) {
        	objType.addObjectTypeRoles(thisRole.getRoleId());
        }
        
        objType.setIconReference(item.getIcon());
        // Stored as the string "true" or "false"; modify reads it back with Boolean.parseBoolean.
        objType.setInCreationMenu(item.isInCreationMenu() ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
        objType.setDefaultFormat(getOldFromNew(item.getDefaultFormat()));
        
        List<IArtifactTypeHandle> preferredModuleContentTypes = item.getPreferredModuleContent();
        // Preferred module content is set only when the item has at least one preferred type;
        // otherwise the ObjectType field is left untouched.
        if (preferredModuleContentTypes != null && !preferredModuleContentTypes.isEmpty()) {
        	List<String> artifactTypesList = Lists.newArrayList();
        	for (IArtifactTypeHandle thisPreferredType : preferredModuleContentTypes) {
        		artifactTypesList.add(itemToUri.getFrontingUri(thisPreferredType));
        	}
        	
	        PreferredModuleContent preferredModuleContent = new PreferredModuleContent();
	        PreferredArtifactTypes pat = new PreferredArtifactTypes();
	    	pat.setArtifactTypes(artifactTypesList);
	    	preferredModuleContent.setPreferredArtifactTypes(pat);
	    	objType.setPreferredModuleContent(preferredModuleContent);
        }
    	
    	objType.setActionId(item.getActionId());
        return objType;
    }

    /**
     * Maps a new style artifact format to the name of the matching well known format.
     */
    private String getOldFromNew(ArtifactFormat defaultFormat) {
        RRMType.ArtifactFormats format = null;
        
        if (ArtifactFormat.WrapperResource == defaultFormat) {
            format = RRMType.ArtifactFormats.WrapperResource;
        } else {
            format = RRMType.ArtifactFormats.valueOf(defaultFormat.getName());
        }
        return format.getName();
    }

    /**
     * Creation path: a fresh item comes from the type factory, and creator and creation time must
     * be present, since setSystemProperties copies them only when non-null.
     */
    public IArtifactType convert(ItemSystemProperties props, ObjectType oldArtifactType) {
        Preconditions.checkNotNull(props);
        Preconditions.checkNotNull(props.getCreated());
        Preconditions.checkNotNull(props.getCreatedBy());
        IArtifactType item = factory.createArtifactType();
        return modify(props, oldArtifactType, item);
    }

    /**
     * Update path: context, component, modifier and modification time are mandatory, while created
     * fields may be null so the item keeps its existing creation data.
     */
    public IArtifactType update(ItemSystemProperties props, ObjectType type, IArtifactType item) {
        Preconditions.checkNotNull(props);
        Preconditions.checkNotNull(props.getContextId());
        Preconditions.checkNotNull(props.getComponentId());
        Preconditions.checkNotNull(props.getModifiedBy());
        Preconditions.checkNotNull(props.getModified());
        return modify(props, type, item);
    }

    /**
     * Shared by convert and update; writes every mapped ObjectType field onto the given item,
     * replacing roles, attributes, workflow id and preferred module content as a whole.
     */
    private IArtifactType modify(final ItemSystemProperties props, ObjectType type, IArtifactType item) {
        setSystemProperties(props, item);
        
		if (type.getUrl() != null) {
			/*
			 * Placeholder types keep no item id; URLs that cannot be
			 * converted to an item id are ignored.
			 */
			try {
				// A URL without a last segment yields null here, which differs from the
				// placeholder literal, so conversion is still attempted for it.
				if (! "EMPTY_TYPE_PLACEHOLDER".equals(ConverterUtils.getLastSegmentFromUri(type.getUrl()).orNull())) {
					UUID uuid = uriToHandle.getItemIdFromFrontingUri(type.getUrl());
					item.setItemId(uuid);
				}
			} catch (IllegalArgumentException e) {}
		}

		// Handle large text values (title/description) elsewhere.
		ArtifactTypeLargeAttributeRetrieve lvc = new ArtifactTypeLargeAttributeRetrieve(contentConverter, item);
		// Title and description go back through the same large-attribute helper used when reading,
		// keeping both directions symmetric.
		lvc.setTitle(type.getTitle());
		lvc.setDescription(type.getDescription());

        if (type.getDefaultFormat() != null) {
            // An unknown or empty format leaves the item's current default format in place instead
            // of clearing it.
            Optional<ArtifactFormat> format = getNewFormatFromOld(type.getDefaultFormat());
            if (format.isPresent()) {
                item.setDefaultFormat(format.get());
            }
        }

        item.setIcon(type.getIconReference());
        item.setInCreationMenu(Boolean.parseBoolean(type.getInCreationMenu()));
        item.setActionId(type.getActionId());
        item.setSameAs(this.sameAsUriFromString.apply(type.getSameAs()));

        List<String> roles = type.getObjectTypeRoles();
        List<IArtifactType.Role> typeRoles = Lists.newArrayList();
        // Role ids with no matching IArtifactType.Role are logged at debug level and dropped, so
        // the item ends up holding only the recognised roles.
        for (String thisRole : roles) {
        	IArtifactType.Role role = IArtifactType.Role.findById(thisRole);
        	
        	if (role == null) {
            	log.debug("Unrecognised role " + thisRole + " on " + type.getUrl() + ".  This role will be ignored.");
        	} else {
        		typeRoles.add(role);
        	}
        }
        item.setRoles(typeRoles);

        List<String> attributes = new ArrayList<String>();
        // Only custom attribute definitions survive this filter; empty entries, workflow URLs and
        // well-known URIs, the latter two added by the outbound convert, are left off the item.
        for (String uri : type.getHasAttributes()) {
            if (Strings.isNullOrEmpty(uri)) {
                // Trace that an empty URI came up.
                log.warn("Attribute definition URI in artefact type RDF is null.  This attrdef will be skipped.");
            } else if (WorkflowTypeCache.isWorkflowUrl(uri)) {
            	// Workflow attributes are stored through the workflow id.
            } else if (RRMType.isUriOfWellKnownType(uri)) {
				// Well known attributes are not stored on the item.
            } else {
            	attributes.add(uri);
            }
        }

        // Maps each item id back to its URI so the comparator below can rank handles, which carry
        // ids and not URIs; when two URIs share an id the merge keeps the first.
        Map<UUID, String> idToUri = attributes.stream().collect(Collectors.toMap(uri->uriToHandle.getItemIdFromFrontingUri(uri), uri->uri, (first, second) -> first));
		// Lazy Guava view: each URI is resolved only when the list is copied below, and
		// Optional.get throws if the URI does not resolve to an attribute definition handle.
		List<IAttributeDefinitionHandle> unorderedHandles = Lists.transform(attributes, new Function<String, IAttributeDefinitionHandle>() {
			@Override
			public IAttributeDefinitionHandle apply(String uri) {
				return uriToHandle.getExpectedHandleFromFrontingUri(IAttributeDefinitionHandle.class, uri, null).get();
			}
		});
        List<String> attrIds = Lists.newArrayList(attributes);
		List<String> allOrderedIds = type.getAttributeOrderingAsList();
		List<String> validOrderedAttrIds = Lists.newArrayList();
		List<String> validUnorderedAttrIds = Lists.newArrayList(attrIds);
		
		// Ordered URIs that are also attributes come first, in ordering order, followed by the
		// remaining attributes in list order; e.g. attributes [A,B,C] with ordering [C,X,A] give
		// [C,A] plus [B], so [C,A,B]. remove drops only the first occurrence.
		for (String attrId : allOrderedIds) {			
			if (attrIds.contains(attrId)) {
				validOrderedAttrIds.add(attrId);
				validUnorderedAttrIds.remove(attrId);
			}
		}
		
		validOrderedAttrIds.addAll(validUnorderedAttrIds);
		
		/*
		 * Remove duplicates from validOrderedAttrIds
		 */
		removeDuplicates(validOrderedAttrIds);

		// Ranks each handle by the position of its URI in the deduplicated list; a handle whose
		// URI is not in that list makes the comparison throw.
		Ordering<IAttributeDefinitionHandle> explicit = Ordering.explicit(validOrderedAttrIds).onResultOf(new Function<IAttributeDefinitionHandle, String>() {
			@Override
			public String apply(IAttributeDefinitionHandle input) {
				return idToUri.get(input.getItemId());
			}
		});
		// Copying materialises the lazy view, resolving every handle, before the in-place sort.
		List<IAttributeDefinitionHandle> handles = Lists.newArrayList(unorderedHandles);
		Collections.sort(handles, explicit);
		item.setAttributes(handles);

        
    	// A missing workflow attribute clears any workflow id the item already had.
    	String workflow = type.getHasWorkflowAttribute();
    	if (workflow != null) {
    		item.setWorkflowId(WorkflowTypeCache.getWorkflowIdFromWorkflowTypeUrl(workflow));
    	} else {
    		item.setWorkflowId(null);
    	}
    	
    	PreferredModuleContent moduleContent = type.getPreferredModuleContent();
    	// Every preferred type URI must resolve, otherwise getOrThrow fails the conversion; with
    	// no preferred types the item's list is replaced by an empty one.
    	if (moduleContent != null && !moduleContent.getPreferredArtifactTypes().getArtifactTypes().isEmpty()) {
    		List<String> artifactTypeUris = moduleContent.getPreferredArtifactTypes().getArtifactTypes();
    		List<IArtifactTypeHandle> typeHandles = new ArrayList<>(artifactTypeUris.size());
    		for (String typeUri : artifactTypeUris) {
    			IArtifactTypeHandle handle = FrontingUriHandleUtil.getOrThrow(uriToHandle.getExpectedHandleFromFrontingUri(IArtifactTypeHandle.class, 
    					typeUri, null), typeUri, ArtifactTypeConverter.log);  
    			
    			typeHandles.add(handle);
    		}
    		item.setPreferredModuleContent(typeHandles);
    	} else {
    		/* Put in an empty list */
    		item.setPreferredModuleContent(Collections.emptyList());
    	}
    	
        return item;
    }
    
    /**
     * Removes later repeats in place and keeps each first occurrence, e.g. [a,b,a,c,b] becomes
     * [a,b,c]; it returns the same list and needs an iterator that supports remove.
     */
    public static <E> List<E> removeDuplicates(List<E> list) {
        Set<E> alreadySeen = Sets.newHashSet();
        Iterator<E> i = list.iterator();
        while(i.hasNext()) {
          if (!alreadySeen.add(i.next())) {
            i.remove();
          }
        }
        return list;
      }

    /**
     * Modification fields are always copied, even null ones, while creation fields are copied only
     * when present, so an update keeps the item's original creator and creation time.
     */
    private void setSystemProperties(ItemSystemProperties props, IArtifactType item) {
		item.setContextId(props.getContextId());
		item.setComponentId(props.getComponentId());
		item.setModified(props.getModified());
		item.setModifiedBy(props.getModifiedBy());
		if (props.getCreated() != null) {
		    item.setCreated(props.getCreated());
		}
		if (props.getCreatedBy()!= null) {
		    item.setCreatedBy(props.getCreatedBy());
		}
    }    
    

    /**
     * Accepts either form of format reference: text after the last '#' (a value ending in "#Text"
     * gives "Text"), or else the last URI path segment; an empty input or an unknown name yields
     * absent.
     */
    private Optional<ArtifactFormat> getNewFormatFromOld(String defaultFormat) {
        if (Strings.isNullOrEmpty(defaultFormat)) {
            return Optional.absent();
        }
        
        if (defaultFormat.contains("#")) {
        	String format = defaultFormat.substring(defaultFormat.lastIndexOf("#") + 1);
        	return ArtifactFormat.findArtifactFormat(format);
        } else {
        	String format = URIUtil.parse(defaultFormat).toLastSegment();
        	return ArtifactFormat.findArtifactFormat(format);
        }
    }

}
