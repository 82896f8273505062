package com.ibm.team.repository.migration.internal.impl;

import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.internal.nls.Messages;
import com.ibm.team.repository.service.AbstractService;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.ecore.xml.type.AnyType;
import org.eclipse.emf.mapping.ecore2xml.Ecore2XMLFactory;
import org.eclipse.emf.mapping.ecore2xml.XMLInfo;

/**
 * <p>
 *         Abstract superclass of all migration handlers. The default
 *         implementation provides setting and getting of from and to versions
 *         and of the namespaces.
 * </p>        
 */

public abstract class InternalAbstractMigrationHandler extends AbstractService implements IMigrationHandler {	
	
	/**
	 * These are keys into the server message bundle, not message text. This one is used when the
	 * registered storage model has no version.
	 */
	private static final String PACKAGE_MUST_NOT_BE_NULL = "InternalAbstractMigrationHandler.PackageMustNotBeNull"; //$NON-NLS-1$
	private static final String NAMESPACE_URI_NOT_INITIALIZED  = "InternalAbstractMigrationHandler.NamespaceURINotInitialized"; //$NON-NLS-1$
	
	/**
	 * The logger is static, so all subclasses share a single logger named after this class.
	 */
	protected static Logger logger = Logger.getLogger(InternalAbstractMigrationHandler.class);
	private String modelVersionThatCanBeMigrated;
	private String versionOfExportedModel;
	/**
	 * Filled lazily by doGetCurrentVersion. Once it holds a non-null value it is never looked up
	 * again, even if the namespace changes later.
	 */
	private String currentVersion;
	/**
	 * The old namespace and prefix are set only by subclasses through the protected setters, and
	 * stay null otherwise.
	 */
	private String oldNamespaceURI = null;
	private String oldNamespacePrefix = null;
	private String namespaceURI = null;
	private String name = null;
	
	/**
	 * Get the name of this migration handler
	 * @return the name
	 */
	public final String doGetName() {
		return name;
	}
	
	/**
	 * Sets the nmae of this migration handler
	 * @param name, the name
	 */
	public final void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Get the namespace of the new model
	 * @return the namespaceURI
	 */
	public final String doGetNamespaceURI() {
		return namespaceURI;
	}
	
	/**
	 * Sets the namespace of the new model
	 * @param namespace
	 */
	public final void setNamespaceURI(String namespace) {
		this.namespaceURI = namespace;
	}
	
	/**
	 * Get the version of the model whch can be migrated with this migration handler
	 * @return the migrateFromVersion
	 */
	public final String doGetMigrateFromVersion() {
		return modelVersionThatCanBeMigrated;
	}
	
	/**
	 * Sets the version of the model whch can be migrated with this migration handler
	 * @param modelVersionThatCanBeMigrated the migrateFromVersion
	 */
	public final void setMigrateFromVersion(String modelVersionThatCanBeMigrated) {
		this.modelVersionThatCanBeMigrated = modelVersionThatCanBeMigrated;
	}
	
	/**
	 * Get the version of the exported data migration
	 * @return the versionOfExportedData
	 */
	public String doGetVersionOfExportedData() {
		return versionOfExportedModel;
	}
	
	/**
	 * Set the version of the exported data
	 * @param previousVersion
	 */
	public final void setVersionOfExportedData(String previousVersion) {
		this.versionOfExportedModel = previousVersion;
	}
	
	/**
	 * Get the current version of the storage model for the current namespace.
	 * The value is looked up in the component registry on first use.
	 * @return the version
	 */
	public final String doGetCurrentVersion() {
		// The check calls getNamespaceURI rather than reading the field, so whatever
		// implementation of it is in force decides the namespace. It must be non-null before the
		// first call.
		if(getNamespaceURI() == null) {
			throw new IllegalStateException(Messages.getServerString(NAMESPACE_URI_NOT_INITIALIZED));
		}
		if(currentVersion == null) {
			boolean isValidComponent = ComponentRegistry.INSTANCE.isValidComponent(getNamespaceURI());
			// For an unregistered namespace the cache stays null, so the registry is queried again
			// on the next call.
			if(isValidComponent) {
				currentVersion = ComponentRegistry.INSTANCE.getModelVersion(getNamespaceURI());
				// check if the storage model inlcuded a version
				if(currentVersion == null || currentVersion.length() == 0) {
					// An empty version is cached, so this message is logged once. A null version
					// is looked up again and logged on every call.
					logStorageModelNotSetWarningMessage();
				}
			}
		}
		return currentVersion;
	}
	
	/* Log an error that the storage model has no version
	 * 
	 */
	private void logStorageModelNotSetWarningMessage() {
		// NLS.bind inserts the namespace into the template's placeholder.
		String messageTemplate = Messages.getServerString(PACKAGE_MUST_NOT_BE_NULL);
		String message = NLS.bind(messageTemplate, getNamespaceURI());
		logger.error(message);
	}

	/**
	 * Get the old namespace of the migrateded model
	 * @return the oldNamespaceURI
	 */
	public String doGetOldNamespaceURI() {
		return oldNamespaceURI;
	}
	
	/**
	 * Set the old namespace of the model
	 * @param oldNamespaceURI the oldNamespaceURI to set
	 */
	protected final void setOldNamespaceURI(String oldNamespaceURI) {
		this.oldNamespaceURI = oldNamespaceURI;
	}
	
	/**
	 * Get the old namespace prefix of the migrated model
	 * @return the oldNamespacePrefix
	 */
	public String doGetOldNamespacePrefix() {
		return oldNamespacePrefix;
	}
	
	/**
	 * Default no-op, so subclasses override this only when they need it.
	 */
	public void postProcessChangeEvents() {
		// do nothing
	}
	
	/**
	 * Set the old namespace prefix of the model
	 * @param oldNamespacePrefix the oldNamespacePrefix to set
	 */
	protected final void setOldNamespacePrefix(String oldNamespacePrefix) {
		this.oldNamespacePrefix = oldNamespacePrefix;
	}
	
	
	/**
	 * Get a strucutural feature of an item
	 * @param nsURI the namespace URI of the class
	 * @param className  the class name
	 * @param attributeName the feature to get
	 * @return the EStructuralFeature for the class and feature or null if the 
	 * feature or class is not found
	 */
	protected final EStructuralFeature getStructuralFeature(String nsURI, String className, String attributeName) {
		// An unknown class gives null here rather than an exception. An unknown feature on a known
		// class also gives null.
		EClass eClass = getEClass(nsURI, className);
		if(eClass != null) {
			return eClass.getEStructuralFeature(attributeName);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Get the EClass for a named class in the given namespaces
	 * @param nsURI the namespace of the class
	 * @param className the name of the class in the namespace
	 * @return the EClass or null if the class is not found
	 */
	protected final EClass getEClass(String nsURI, String className) {
		// ItemUtil takes the class name first and the namespace second, the reverse of this
		// method's parameters.
		return ItemUtil.getEClass(className, nsURI);
	}
	/**
	 * Create an XML info class for the supplied atribre name 
	 * @param oldAttributeName the name
	 * @return the new class
	 */
	protected final XMLInfo createXMLInfoForAttribute(String oldAttributeName) {
		// Only the name is set; unlike createXMLInfoForClass, no target namespace is set.
		XMLInfo attributeInfo = Ecore2XMLFactory.eINSTANCE.createXMLInfo();
		attributeInfo.setName(oldAttributeName);
		return attributeInfo;
	}
	
	/**
	 * Create an XML info class for the supplied namespace and class name
	 * @param nsURI the namespace
	 * @param oldClassName the class name
	 * @return the clas info
	 */
	protected final XMLInfo createXMLInfoForClass(String nsURI, String oldClassName) {
		XMLInfo classInfo = Ecore2XMLFactory.eINSTANCE.createXMLInfo();
		classInfo.setName(oldClassName);
		classInfo.setTargetNamespace(nsURI);
		return classInfo;
	}
	
	
	/**
	 * Get the primitive feature value from an value of type AnyType's feature map
	 * @param fromValue the value that is the any type to get the value from
	 * @return the primitive value in the anytype
	 */
	protected final String getPrimitiveFeatureValue(AnyType fromValue) {
		// A missing value maps to null rather than an exception.
		if(fromValue == null) {
			return null;
		}
		
		// Entries in the AnyType's feature map are of the form
		// (EStructuralFeature, Value).
		// For a primitive type the feature is named "text" and
		// the value is the primitive value.
		FeatureMap fromValueFmap = fromValue.getMixed();
		Iterator fmapIter = fromValueFmap.iterator();
		
		// Only entries whose feature is named "text" count. The first such entry with a non-null
		// value wins. Text entries holding null are skipped, and with no usable entry the method
		// returns null.
		while( fmapIter.hasNext()) {
			FeatureMap.Entry tmEntry = (FeatureMap.Entry) fmapIter.next();
			EStructuralFeature feature = tmEntry.getEStructuralFeature();
			String featureName = feature.getName();
			if (featureName.equals("text")) { //$NON-NLS-1$
				Object entryValue = tmEntry.getValue();
				if (entryValue != null) {
					// The value is turned into a string with toString, whatever its runtime type.
					return entryValue.toString();
				}
			}
		}
		return null;
	}


	
}
