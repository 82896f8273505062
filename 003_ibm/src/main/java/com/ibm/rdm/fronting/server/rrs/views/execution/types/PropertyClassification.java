package com.ibm.rdm.fronting.server.rrs.views.execution.types;

import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.OSLCModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMAggregate;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.jena.core.Suspect;
import com.ibm.rdm.fronting.server.common.locks.Lock;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.rql.expr.value.FieldValue;
import com.ibm.rdm.rql.expr.value.UriValue;
import com.ibm.rdm.rql.expr.visitor.Context;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Knows about different types of properties - e.g, derived link types, aggregates, predefined properties etc.
 */
public class PropertyClassification {
	
	/**
	 * Used only for link type resolution in isDerivedLinkType and isExtrinsic; the set checks do
	 * not touch it.
	 */
	private IViewExecutionTypeModel typeModel;
	
    public PropertyClassification(IViewExecutionTypeModel typeModel) {
    	this.typeModel = typeModel;
	}

    /* pre-defined property lists */
    
	private static final Set<String> MODULES_ENABLED_PROPERTIES = new HashSet<String>(Arrays.asList(
	        RRMModules.module.getURI(),
            RRMModules.composite.getURI(),
            RRMModules.bookOrder.getURI(),
            RRMModules.childNumber.getURI(),
            RRMModules.nodeType.getURI(),
            RRMModules.isExpanded.getURI(),
            RRMModules.section.getURI(),
            RRMModules.depth.getURI(),
            RRMModules.isHeading.getURI(),
            RRMModules.boundArtifact.getURI(),
            RRMModules.parentBinding.getURI(),
            RRMModules.boundIdentifier.getURI(),

            //Aggregates
            RRMAggregate.reuseCount.getURI(),
            RRMAggregate.linkCount.getURI(),
            RRMAggregate.tagCount.getURI(),
            RRMAggregate.commentCount.getURI(),
            RRMAggregate.resolvedCommentCount.getURI(),
            RRMAggregate.unresolvedCommentCount.getURI(),
            RRMAggregate.recentCommentCount.getURI(),
            RRMAggregate.recentResolvedCommentCount.getURI(),
            RRMAggregate.recentUnresolvedCommentCount.getURI(),
            RRMAggregate.mostRecentComment.getURI(),
            RRMAggregate.mostRecentResolvedComment.getURI(),
            RRMAggregate.mostRecentUnresolvedComment.getURI()
	));
	
	private static final Set<String> ALWAYS_PRESENT_ON_BINDING_PROPERTIES = new HashSet<String>(Arrays.asList(
            RRMModules.module.getURI(),
            RRMModules.bookOrder.getURI(),
            RRMModules.childNumber.getURI(),
            RRMModules.nodeType.getURI(),
            RRMModules.isExpanded.getURI(),
            RRMModules.section.getURI(),
            RRMModules.depth.getURI(),
            JFSFoundationVocabulary.etag.getURI(),
            JFSFoundationVocabulary.resourceContext.getURI(),
            DCTerms.created.getURI(),
            DCTerms.creator.getURI()
    ));

    private static final Set<String> ALWAYS_PRESENT_ON_COMPOSITE_BINDING_PROPERTIES = new HashSet<String>(Arrays.asList(
            RRMModules.composite.getURI(),
            RRMModules.bookOrder.getURI(),
            RRMModules.childNumber.getURI(),
            RRMModules.nodeType.getURI(),
            RRMModules.isExpanded.getURI(),
            RRMModules.section.getURI(),
            RRMModules.depth.getURI(),
            JFSFoundationVocabulary.etag.getURI(),
            JFSFoundationVocabulary.resourceContext.getURI(),
            DCTerms.created.getURI(),
            DCTerms.creator.getURI()
    ));

    private static final Set<String> ALWAYS_PRESENT_ON_REUSE_PROPERTIES = new HashSet<String>(Arrays.asList(
            RRMModules.module.getURI(),
            RRMModules.bookOrder.getURI(),
            RRMModules.childNumber.getURI(),
            RRMModules.nodeType.getURI(),
            RRMModules.isExpanded.getURI(),
            RRMModules.section.getURI(),
            RRMModules.depth.getURI(),
            JFSFoundationVocabulary.etag.getURI(),
            JFSFoundationVocabulary.resourceContext.getURI(),
            DCTerms.created.getURI(),
            DCTerms.creator.getURI()
    ));
	
    private static final Set<String> BINDING_ONLY_PROPERTIES = new HashSet<String>(Arrays.asList(
            RRMModules.module.getURI(),
            RRMModules.bookOrder.getURI(),
            RRMModules.boundArtifact.getURI(),
            RRMModules.childNumber.getURI(),
            RRMModules.nodeType.getURI(),
            RRMModules.isExpanded.getURI(),
            RRMModules.parentBinding.getURI(),
            RRMModules.section.getURI(),
            RRMModules.depth.getURI(),
            RRMModules.boundIdentifier.getURI(),
            RRMModules.isHeading.getURI(),
            RRMModules.composite.getURI()
    ));
    
    /**
     * The only reuse-specific property is the well-known PARENT constant.
     */
    private static final Set<String> REUSE_ONLY_PROPERTIES = new HashSet<String>(Arrays.asList(
            ViewExecutionWellKnownTypeModel.PARENT
    ));

    private static final Set<String> COMMON_BINDING_AND_REUSE_PROPERTIES = new HashSet<String>(Arrays.asList(
            DCTerms.created.getURI(),
            DCTerms.creator.getURI(),
            DCTerms.modified.getURI(),
            DCTerms.contributor.getURI(),
            JFSFoundationVocabulary.etag.getURI()
    ));
    
	
    private static final Set<String> DYNAMICALLY_COMPUTED_MODULE_STRUCTURE_PROPERTIES = new HashSet<String>(Arrays.asList(
    	RRMModules.childNumber.getURI(),
        RRMModules.bookOrder.getURI(),
        RRMModules.section.getURI(),
        RRMModules.depth.getURI(),
        RRMModules.parentBinding.getURI()
    ));
    
    /**
     * Holds a two-step path in "<lock>.<persistent>" form rather than a plain URI, so it is only
     * meaningful through the suffix match in isInDynamicPropertySet, never through contains().
     */
    private static final Set<String> DYNAMICALLY_COMPUTED_LOCK_PROPERTIES = new HashSet<String>(Arrays.asList(
    	    "<" + Lock.LOCK.getURI() + ">.<" + Lock.PERSISTENT + ">"
    ));

    private static final Set<String> DYNAMICALLY_COMPUTED_REVISION_PROPERTIES = new HashSet<String>(Arrays.asList(
    	    RRS30.contentLocation.getURI()
    ));
    
    private static final Set<String> DYNAMICALLY_COMPUTED_OSLC_PROPERTIES = new HashSet<String>(Arrays.asList(
    	    OSLCModel.accessControl.getURI()
    ));
	
    /**
     * Public, so it is wrapped unmodifiable; each link type appears bare and with "#in" and "#out"
     * suffixes, matching the URL built in isDerivedLinkType when a direction is given.
     */
    public static final Set<String> DERIVED_LINK_TYPES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
    		OSLCLinkType.References.getWellKnownURI(),
    		OSLCLinkType.References.getWellKnownURI() + "#" + "in",
    		OSLCLinkType.References.getWellKnownURI() + "#" + "out",
            OSLCLinkType.Derives.getWellKnownURI(),
            OSLCLinkType.Derives.getWellKnownURI() + "#" + "in",
            OSLCLinkType.Derives.getWellKnownURI() + "#" + "out",
            OSLCLinkType.Trace.getWellKnownURI(),
            OSLCLinkType.Trace.getWellKnownURI() + "#" + "in",
            OSLCLinkType.Trace.getWellKnownURI() + "#" + "out",
            OSLCLinkType.Refines.getWellKnownURI(),
            OSLCLinkType.Refines.getWellKnownURI() + "#" + "in",
            OSLCLinkType.Refines.getWellKnownURI() + "#" + "out",
            OSLCLinkType.Satisfy.getWellKnownURI(),
            OSLCLinkType.Satisfy.getWellKnownURI() + "#" + "in",
            OSLCLinkType.Satisfy.getWellKnownURI() + "#" + "out"
	)));
    
    
	/**
	 * Filled once in the static block below from DERIVED_LINK_TYPES, giving one
	 * "<linkType>.<linkObject>.<rdf:type>" path per entry, 15 in all including the "#in" and
	 * "#out" variants.
	 */
	private static final Set<String> DYNAMICALLY_COMPUTED_LINK_PROPERTIES = new HashSet<String>();
	static {
		for(String derivedLinkType :DERIVED_LINK_TYPES) {
			DYNAMICALLY_COMPUTED_LINK_PROPERTIES.add("<" + derivedLinkType +">.<" +RRS30.linkObject +
		    		">.<" + DoorsRdfConstants.RDF.TYPE.getLongTerm() +
		    		">" );
		}
	}
    
	/**
	 * Union of the five dynamic sets; this static block must stay after the blocks that fill them,
	 * since static initialisers run in textual order and an earlier union would copy an empty link
	 * set.
	 */
	private static final Set<String> DYNAMICALLY_COMPUTED_PROPERTIES = new HashSet<String>();
	static {
		DYNAMICALLY_COMPUTED_PROPERTIES.addAll(DYNAMICALLY_COMPUTED_MODULE_STRUCTURE_PROPERTIES);
		DYNAMICALLY_COMPUTED_PROPERTIES.addAll(DYNAMICALLY_COMPUTED_LOCK_PROPERTIES);
		DYNAMICALLY_COMPUTED_PROPERTIES.addAll(DYNAMICALLY_COMPUTED_LINK_PROPERTIES);
		DYNAMICALLY_COMPUTED_PROPERTIES.addAll(DYNAMICALLY_COMPUTED_REVISION_PROPERTIES);
		DYNAMICALLY_COMPUTED_PROPERTIES.addAll(DYNAMICALLY_COMPUTED_OSLC_PROPERTIES);
	}
	
    private static final Set<String> DERIVED_AGGREGATE_PROPERTIES = new HashSet<String>(Arrays.asList(
            RRMAggregate.reuseCount.getURI(),
            RRMAggregate.linkCount.getURI(),
            RRMAggregate.tagCount.getURI(),
            RRMAggregate.commentCount.getURI(),
            RRMAggregate.resolvedCommentCount.getURI(),
            RRMAggregate.unresolvedCommentCount.getURI(),
            RRMAggregate.recentCommentCount.getURI(),
            RRMAggregate.recentResolvedCommentCount.getURI(),
            RRMAggregate.recentUnresolvedCommentCount.getURI(),
            RRMAggregate.mostRecentComment.getURI(),
            RRMAggregate.mostRecentResolvedComment.getURI(),
            RRMAggregate.mostRecentUnresolvedComment.getURI()
    ));
    
    
    /**
     * Nested fields that must always be supported; membership is exact after normalising, unlike
     * the suffix match used for dynamic properties.
     */
    private static final Set<String> MANDATORY_NESTED_FIELDS = new HashSet<String>(Arrays.asList(
            Suspect.suspectProfile.getURI(),
            RRMModules.structure.getURI(),
            RRMModules.module.getURI(),
            DCTerms.creator.getURI(),
            DCTerms.created.getURI(),
            DCTerms.modified.getURI(),
            DCTerms.contributor.getURI()
    ));
    
    /**
     * Returns true if the property is modules enabled - i.e, it
     * should only be returned when viewing in modules context
     */
    public boolean isModulesEnabledProperty(String property) {
    	// Null is treated as "not in the set" rather than passed to normalise, which would throw
    	// on indexOf.
    	if(property == null) return false;
    	return MODULES_ENABLED_PROPERTIES.contains(normalise(property));
    }
    
    /**
     * Returns true if the property is one that is only available on bindings
     */
    public boolean isBindingOnlyProperty(String property) {
    	if(property == null) return false;
    	return BINDING_ONLY_PROPERTIES.contains(normalise(property));
    }
    
    /**
     * Returns true if the property is one that is only available on reuses
     */
    public boolean isReuseOnlyProperty(String property) {
    	if(property == null) return false;
    	return REUSE_ONLY_PROPERTIES.contains(normalise(property));
    }
    
    /**
     * Returns true if the property is one that is available on both bindings and reuses
     */
    public boolean isCommonBindingAndReuseProperty(String property) {
    	if(property == null) return false;
    	return COMMON_BINDING_AND_REUSE_PROPERTIES.contains(normalise(property));
    }
    
    /**
     * Returns true if the property is a derived aggregate
     */
    public boolean isDerivedAggregateProperty(String property) {
    	if(property == null) return false;
    	return DERIVED_AGGREGATE_PROPERTIES.contains(normalise(property));
    }

    /**
     * Returns true if the property is one that is always present in bindings
     */
    public boolean isAlwaysPresentOnBinding(boolean compositeView, String property) {
    	if(property == null) return false;
    	
    	return (compositeView ? ALWAYS_PRESENT_ON_COMPOSITE_BINDING_PROPERTIES : ALWAYS_PRESENT_ON_BINDING_PROPERTIES).contains(normalise(property));
    }

    /**
     * Returns true if the property is always present in reuses
     */
    public boolean isAlwaysPresentOnReuse(String property) {
    	if(property == null) return false;
    	return ALWAYS_PRESENT_ON_REUSE_PROPERTIES.contains(normalise(property));
    }

    /**
     * Returns true if the property is a nested field property and is mandatory to support
     */
    public boolean isMandatoryNestedField(String property) {
    	if(property == null) return false;
    	return MANDATORY_NESTED_FIELDS.contains(normalise(property));    	
    }
    
    /**
     * Returns true if the property is a dynamically computed property.
     * @param property the property to test
     * @return true if the property is dynamically computed (modules structure only)
     */
    public boolean isDynamicallyComputedForModuleStructure(String property) {
    	return isInDynamicPropertySet(property, DYNAMICALLY_COMPUTED_MODULE_STRUCTURE_PROPERTIES);    	
    }
    
    /**
     * Returns true if the property is a dynamic lock property
     */
    public boolean isDynamicallyComputedLockProperty(String property) {
    	return isInDynamicPropertySet(property, DYNAMICALLY_COMPUTED_LOCK_PROPERTIES);
    }

    /**
     * Returns true if the property is a dynamically computed property.
     * @param property the property to test
     * @return true if the property is dynamically computed
     */
    public boolean isDynamicallyComputed(String property) {
    	return isInDynamicPropertySet(property, DYNAMICALLY_COMPUTED_PROPERTIES);    	
    }
    
    /**
     * Matches by suffix, not equality, after normalising: a property path whose tail equals an
     * entry (e.g. "<a>.<" + depth URI + ">") counts as dynamic. An empty entry in dynamicSet would
     * make every property match.
     */
    private boolean isInDynamicPropertySet(String property, Collection<String> dynamicSet) {
    	if(property == null) return false;
    	
    	property = normalise(property);
    	for (String prop : dynamicSet) {
    		// Because of endsWith, a longer URI that merely ends with an entry's text also
    		// matches; keep entries full URIs or bracketed paths to limit that.
    		if(property.endsWith(prop)) {
    			return true;
    		}
    	}
    	return false;
    }

    /**
     * Returns true if the property is a derived link type.
     * @param context the evaluation context
     * @param property the property to test
     * @return true if it is a derived link type, false otherwise
     */
    public boolean isDerivedLinkType(Context context, String property, String dir) {
    	// With a direction, the lookup key is "normalised#dir", e.g. Trace URI plus "in" gives
    	// "<trace>#in". If the exact key is not listed, the type model maps it to its most
    	// well-known type and that is checked instead, so custom link types specialising a derived
    	// one also qualify.
    	if(property == null) return false;
    	
    	String url = normalise(property);
    	if(dir != null) {
    		url += "#" + dir;
    	}
    	if(DERIVED_LINK_TYPES.contains(url)) {
    		return true;
    	}

    	String mostWellKnownLinkType = typeModel.getMostWellKnownType(context, url);
		// Returns false when the type model yields a type outside the set; the result may be null,
		// and contains(null) on this HashSet is simply false.
		return DERIVED_LINK_TYPES.contains(mostWellKnownLinkType);
    }
    
    /**
     * Returns true if any of the fieldvalues are an extrinsic field (e.g. a link, tag, suspect)
     * @param genContext the evaluation context
     * @param fields the field to test
     * @return true if it is an extrinsic, false otherwise
     */
    public boolean hasExtrinsic(GenContext genContext, Collection<FieldValue> fields) {
    	// Stops at the first extrinsic value; an empty collection yields false. The collection
    	// itself must not be null.
    	for(FieldValue fv : fields) {
    		if(isExtrinsic(genContext, fv)) {
    			return true;
    		}
    	}
    	return false;
    }
    
    
    /**
     * Returns true if any of the field parts are an extrinsic field (e.g. a link, tag, suspect)
     * @param genContext the evaluation context
     * @param fv the value to test
     * @return true if it is an extrinsic, false otherwise
     */
    public boolean isExtrinsic(GenContext genContext, FieldValue fv) {
    	// A null value is not extrinsic; a non-null value is extrinsic if any one of its field
    	// parts is a tag, a suspect entry or profile, or a link type known to the type model.
    	if(fv == null) return false;

    	for(FieldValue fp :fv.getFieldParts()) {
        	String field = fp.getField();
    		// Parts without a field name are skipped and never make the value extrinsic.
    		if(field != null) {
        		// Comparison uses the field URI with its suffix removed, so suffixed forms of the
        		// same field classify the same way as the bare URI.
        		UriValue fieldUri = new UriValue(field);
        		field = fieldUri.getWithoutSuffix();
            	if (field.equals(ViewExecutionWellKnownTypeModel.TAG)) {
            		return true;
            	} else if(field.equals(Suspect.suspectEntry.getURI())) {
            		return true;
            	} else if(field.equals(Suspect.suspectProfile.getURI())) {
            		return true;
            	} else {
            		// Checked last, after the cheap constant comparisons, since it consults the
            		// type model with the generation context.
            		if(typeModel.isLinkType(field, genContext)) {
            			return true;
            		}
            	}    			
    		}
    	}
    	return false;
    }
    
    /**
     * Strips everything from the first '?' onward, so "uri?x=1" matches as "uri"; a string without
     * '?' is returned unchanged. Every lookup below goes through this, so the sets must hold URIs
     * without any query part.
     */
    private String normalise(String property) {
    	int idx = property.indexOf("?");
    	if(idx >= 0) {
    		property = property.substring(0,idx);
    	}
    	return property;
    }
}
