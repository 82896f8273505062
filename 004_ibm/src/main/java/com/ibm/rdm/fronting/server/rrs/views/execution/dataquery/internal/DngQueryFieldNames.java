/*
 * Computes, once while the class initializes, the path strings that name fields and related models
 * in the DNG query models, and publishes them as public static final constants grouped by record
 * kind in nested classes. Each constant is filled by passing a node reached from a model's ROOT to
 * one of three helpers, which return a field path, a model path or a "(namespace#name)" prefix.
 * Classes extending DB_CAA inherit its shared audit fields. An exception thrown by a helper here
 * surfaces as an ExceptionInInitializerError when the class first loads.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal;

import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBArtifactQueryModel;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBBindingQueryModel;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBTextQueryModel;
import com.ibm.rdm.service.links.internal.dnglinks.query.BaseDBLinkQueryModel;
import com.ibm.rdm.service.views.internal.dngviews.query.BaseDBViewQueryModel;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.internal.querypath.AbstractQueryModelField;
import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.model.query.BaseConfigurationAwareAuditableQueryModel;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IQueryModel;

/**
 * Field names pulled from the DNG View Query Model
 */
public class DngQueryFieldNames {
    /**
     * Casts to AbstractQueryModelField to reach toPathString. An IField of any other
     * implementation throws ClassCastException, and because every caller is a static initializer,
     * that failure prevents the enclosing class from loading.
     */
    protected static String fieldPath(IField field) {
    	return ((AbstractQueryModelField)field).toPathString();
    }
	    
    /**
     * Resolves the implementation behind the query model and returns its path. The REF classes use
     * this because they name a whole related model reached through a reference, not a single
     * column.
     */
    protected static String modelPath(IQueryModel queryModel) {
    	return AbstractQueryPathModel.getImplementation(queryModel).toPathString();
    }
    
    /**
     * Builds the text from the model's item type, for example namespace URI N and type name T give
     * "(N#T)". The namespace and name are appended unchanged, with no escaping.
     */
    protected static String modelTargetPrefix(IQueryModel queryModel) {
		IItemType itemType = AbstractQueryPathModel.getImplementation(queryModel).getItemType();
        StringBuilder strb = new StringBuilder();
		strb.append("(").append(itemType.getNamespaceURI()).append("#").append(itemType.getName()).append(")");
		return strb.toString();
    }
	    
	/**
	 * Only artifact and binding prefixes are defined. Link and view models have no prefix constant
	 * here.
	 */
	public static final String TARGETPREFIX_DBArtifact = modelTargetPrefix(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT);
	public static final String TARGETPREFIX_DBBinding = modelTargetPrefix(BaseDBBindingQueryModel.DBBindingQueryModel.ROOT);
	
    /**
     * Fields common to configuration-aware auditable records. Because static fields are inherited,
     * a reference such as DBLINK.itemId resolves to the constant declared here.
     */
    public static class DB_CAA {
	    public static final String itemId = fieldPath(BaseConfigurationAwareAuditableQueryModel.ConfigurationAwareAuditableQueryModel.ROOT.itemId());
	    public static final String stateId = fieldPath(BaseConfigurationAwareAuditableQueryModel.ConfigurationAwareAuditableQueryModel.ROOT.stateId());
	    public static final String modified = fieldPath(BaseConfigurationAwareAuditableQueryModel.ConfigurationAwareAuditableQueryModel.ROOT.modified());
	    /**
	     * The path runs through modifiedBy to its itemId, so it names the referenced item's id
	     * rather than the reference node. Every _ref constant in this class follows the same
	     * pattern.
	     */
	    public static final String modifiedBy_ref = fieldPath(BaseConfigurationAwareAuditableQueryModel.ConfigurationAwareAuditableQueryModel.ROOT.modifiedBy().itemId());
    }
    
    /**
     * Artifact fields taken from the artifact model's ROOT, plus the audit fields inherited from
     * DB_CAA.
     */
    public static class DBARTIFACT extends DB_CAA {
	    public static final String processAreaId = fieldPath(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.processAreaId());
	    public static final String contextId = fieldPath(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.contextId());
	    public static final String componentId = fieldPath(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.componentId());
	    public static final String artifactFormat = fieldPath(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.artifactFormat());
	    public static final String id = fieldPath(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.id());
	    public static final String title = fieldPath(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT._title());
	    public static final String description = fieldPath(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT._description());
	    public static final String created = fieldPath(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.created());
	    public static final String hasServerGeneratedTitle = fieldPath(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.hasServerGeneratedTitle());
	    public static final String workflowIdAndState = fieldPath(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.workflowIdAndState());
	    public static final String alternateSpelling = fieldPath(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT._alternateSpelling());
	    
	    /**
	     * Taken from the text query model's ROOT, not the artifact model, although it is grouped
	     * with the artifact fields.
	     */
	    public static final String primaryText = fieldPath(BaseDBTextQueryModel.DBTextQueryModel.ROOT.primaryText());

	    public static final String artifactType_ref = fieldPath(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.artifactType().itemId());
	    public static final String createdBy_ref = fieldPath(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.createdBy().itemId());
	    public static final String parentFolder_ref = fieldPath(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.parentFolder().itemId());
	    /**
	     * The definition reference and the value below both go through enumAttrValue, so together
	     * they locate an enumeration attribute entry by its definition and its value.
	     */
	    public static final String enumAttrValue_definition_ref = fieldPath(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.enumAttrValue().attributeDefinition().itemId());
	    public static final String enumAttrValue_value = fieldPath(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.enumAttrValue().value());    	
    }
    
    /**
     * Binding fields. Its nested REF holds model paths to the module, parent binding and bound
     * artifact that a binding refers to.
     */
    public static class DBBINDING extends DB_CAA {
    	public static final String isHeading = fieldPath(BaseDBBindingQueryModel.DBBindingQueryModel.ROOT.isHeading());
    	
    	public static class REF {
			/**
			 * Uses modelPath, so each value is the path of the related model itself and can serve
			 * as a starting point for further navigation.
			 */
			public static final String associatedModule = modelPath(BaseDBBindingQueryModel.DBBindingQueryModel.ROOT._module());
			public static final String associatedParentBinding = modelPath(BaseDBBindingQueryModel.DBBindingQueryModel.ROOT._parentBinding());	
			public static final String associatedBoundArtifact = modelPath(BaseDBBindingQueryModel.DBBindingQueryModel.ROOT._boundArtifact());
		}
    }
    
    /**
     * Link fields. created and title are declared here from the link model, because DB_CAA has
     * neither of them.
     */
    public static class DBLINK extends DB_CAA {
	    public static final String created = fieldPath(BaseDBLinkQueryModel.DBLinkQueryModel.ROOT.created());
	    public static final String title = fieldPath(BaseDBLinkQueryModel.DBLinkQueryModel.ROOT.title());
	    public static final String subjectElementId = fieldPath(BaseDBLinkQueryModel.DBLinkQueryModel.ROOT.subjectElementId());
	    public static final String subjectElementLabel = fieldPath(BaseDBLinkQueryModel.DBLinkQueryModel.ROOT.subjectElementLabel());
	    public static final String objectElementId = fieldPath(BaseDBLinkQueryModel.DBLinkQueryModel.ROOT.objectElementId());
	    public static final String objectElementLabel = fieldPath(BaseDBLinkQueryModel.DBLinkQueryModel.ROOT.objectElementLabel());
    	
    	public static final String createdBy_ref = fieldPath(BaseDBLinkQueryModel.DBLinkQueryModel.ROOT.createdBy().itemId());
    	
    	/**
    	 * Model paths for the link's subject item, object item and predicate, built the same way
    	 * as the binding references.
    	 */
    	public static class REF {
			public static final String _subjectItem = modelPath(BaseDBLinkQueryModel.DBLinkQueryModel.ROOT._subjectItem());
			public static final String _objectItem = modelPath(BaseDBLinkQueryModel.DBLinkQueryModel.ROOT._objectItem());	
			public static final String _predicate = modelPath(BaseDBLinkQueryModel.DBLinkQueryModel.ROOT._predicate());
		}
	}
    
    /**
     * Does not extend DB_CAA. Each nested class pairs the key path with the value path of one
     * typed extension collection on the artifact model, so a filter can match a key and test its
     * value together.
     */
    public static class DB_EXTENSIONS {
    	public static class XBigDecimal {
    		public static final String Key = fieldPath(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.bigDecimalExtensions().key());
    		public static final String Value = fieldPath(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.bigDecimalExtensions().value());
    	}
    	
    	public static class XFloat {
    		public static final String Key = fieldPath(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.floatExtensions().key());
    		public static final String Value = fieldPath(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.floatExtensions().value());
    	}
    	
    	public static class XBoolean {
    		public static final String Key = fieldPath(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.booleanExtensions().key());
    		public static final String Value = fieldPath(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.booleanExtensions().value());
    	}
    	
    	public static class XInt {
    		public static final String Key = fieldPath(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.intExtensions().key());
    		public static final String Value = fieldPath(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.intExtensions().value());
    	}
    	
    	public static class XLong {
    		public static final String Key = fieldPath(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.longExtensions().key());
    		public static final String Value = fieldPath(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.longExtensions().value());
    	}
    	
    	/**
    	 * String extensions are read from the mediumStringExtensions collection.
    	 */
    	public static class XString {
    		public static final String Key = fieldPath(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.mediumStringExtensions().key());
    		public static final String Value = fieldPath(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.mediumStringExtensions().value());
    	}

    	public static class XTimestamp {
    		public static final String Key = fieldPath(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.timestampExtensions().key());
    		public static final String Value = fieldPath(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.timestampExtensions().value());
    	}
    }
    
    /**
     * View fields: only the scope path is added to the inherited audit fields, taken from the view
     * model's ROOT.
     */
    public static class DBVIEW extends DB_CAA {
    	public static final String scope = fieldPath(BaseDBViewQueryModel.DBViewQueryModel.ROOT._scope());
    }
}
