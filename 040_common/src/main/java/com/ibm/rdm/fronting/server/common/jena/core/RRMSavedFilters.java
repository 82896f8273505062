/*
 * Defines the RDF vocabulary for saved filters as static Resource and Property constants in one
 * namespace. Each Selected* class and DashboardColumn comes with a plural property of the same
 * stem, such as selectedTags next to SelectedTag. Scalar properties describe the filter itself:
 * its type, date range, sorting, grouping, display and owner. The column properties describe a
 * single dashboard column. Several fields differ from their local names, and the serialized URI
 * always uses the local name string.
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class RRMSavedFilters
{
	/**
	 * Factory for the constants only. It must stay the first static field, because static
	 * initializers run in textual order and every constant below dereferences it.
	 */
	private static Model m_model = ModelFactory.createDefaultModel();
	
    /**
     * Has to be initialized before any class or property constant, because getURI() returns this
     * field. Placed lower, it would leave getURI() null, and "SavedFilter" would become the URI
     * "nullSavedFilter".
     */
    public static final String NS = XmlNamespaces.RRMSavedFilters.getURL();
    public static String getURI() {return NS;}
    public static final Resource NAMESPACE = m_model.createResource( NS );
    
    /* Classes */

    public static final Resource savedFilterClass = m_model.createResource(getURI() + "SavedFilter");
    /**
     * The class URI ends in "SelectedFolder", so data refers to it by that name, not by
     * folderClass.
     */
    public static final Resource folderClass = m_model.createResource(getURI() + "SelectedFolder");
    public static final Property selectedFolders = m_model.createProperty(getURI(), "selectedFolders");
    
    public static final Resource tagClass = m_model.createResource(getURI() + "SelectedTag");
    public static final Property selectedTags = m_model.createProperty(getURI(), "selectedTags");
    
    public static final Resource userClass = m_model.createResource(getURI() + "SelectedUser");
    public static final Property selectedUsers = m_model.createProperty(getURI(), "selectedUsers");

    public static final Resource mimetypeClass = m_model.createResource(getURI() + "SelectedMimeType");
    public static final Property selectedMimeTypes = m_model.createProperty(getURI(), "selectedMimeTypes");

    public static final Resource dashboardColumnClass = m_model.createResource(getURI() + "DashboardColumn");
    public static final Property dashboardColumns = m_model.createProperty(getURI(), "dashboardColumns");

    public static final Resource calmFilterClass = m_model.createResource(getURI() + "SelectedCalmFilter");
    public static final Property selectedCalmFilters = m_model.createProperty(getURI(), "selectedCalmFilters");

    public static final Resource attributeFilterClass = m_model.createResource(getURI() + "SelectedAttributeFilter");
    public static final Property selectedAttributeFilters = m_model.createProperty(getURI(), "selectedAttributeFilters");

    public static final Resource attributeGroupFilterClass = m_model.createResource(getURI() + "SelectedAttributeGroupFilter");
    public static final Property selectedAttributeGroupFilters = m_model.createProperty(getURI(), "selectedAttributeGroupFilters");

    public static final Property savedFilterType = m_model.createProperty(getURI(), "savedFilterType");
    /**
     * The field names carry a savedFilter prefix, but the URIs use the bare local names
     * "dateFrom", "dateTo" and "filterFilename", in NS.
     */
    public static final Property savedFilterDateFrom = m_model.createProperty(getURI(), "dateFrom");
    public static final Property savedFilterDateTo = m_model.createProperty(getURI(), "dateTo");
    public static final Property savedFilterFilename = m_model.createProperty(getURI(), "filterFilename");

    public static final Property sortBy = m_model.createProperty(getURI(), "sortBy");
    public static final Property sortByName = m_model.createProperty(getURI(), "sortByName");
    public static final Property sortByNamespace = m_model.createProperty(getURI(), "sortByNamespace");
    public static final Property sortByType = m_model.createProperty(getURI(), "sortByType");
    public static final Property sortByAscending = m_model.createProperty(getURI(), "sortByAscending");

    public static final Property groupBy = m_model.createProperty(getURI(), "groupBy");
    public static final Property displayMode = m_model.createProperty(getURI(), "displayMode");
    /**
     * The URI is NS + "username", and the field name's prefix is not part of it.
     * savedFilterAssociatedCollection below likewise maps to "associatedCollection".
     */
    public static final Property savedFilterUsername = m_model.createProperty(getURI(), "username");
    public static final Property displayName = m_model.createProperty(getURI(), "displayName");
    public static final Property extension = m_model.createProperty(getURI(), "extension");
    public static final Property mimetype = m_model.createProperty(getURI(), "mimetype");
    public static final Property savedFilterAssociatedCollection = m_model.createProperty(getURI(), "associatedCollection");
    public static final Property filterId = m_model.createProperty(getURI(), "filterId");
    /**
     * folderUrl and tagUrl map to "selectedFolderUrl" and "selectedTagUrl". Searching data by the
     * field names will not find them.
     */
    public static final Property folderUrl = m_model.createProperty(getURI(), "selectedFolderUrl");
    public static final Property tagUrl = m_model.createProperty(getURI(), "selectedTagUrl");

    /**
     * The generic local names here ("namespace", "id", "name", "type" and so on) are still
     * distinct from the same words in other vocabularies, because each is prefixed with NS.
     */
    public static final Property columnNamespace = m_model.createProperty(getURI(), "namespace");
    public static final Property columnId = m_model.createProperty(getURI(), "id");
    public static final Property columnName = m_model.createProperty(getURI(), "name");
    public static final Property columnType = m_model.createProperty(getURI(), "type");
    public static final Property columnVisible = m_model.createProperty(getURI(), "visible");
    public static final Property columnAttribute = m_model.createProperty(getURI(), "attribute");
    public static final Property columnCalm = m_model.createProperty(getURI(), "calm");
    public static final Property columnReadOnly = m_model.createProperty(getURI(), "readOnly");
    public static final Property columnWidth = m_model.createProperty(getURI(), "width");
    public static final Property columnOrderNo = m_model.createProperty(getURI(), "orderNo");

    /**
     * The local names are "groupStyleKey" and "styleKey", without the attribute prefix carried by
     * the field names.
     */
    public static final Property attributeGroupStyleKey = m_model.createProperty(getURI(), "groupStyleKey");
    public static final Property attributeStyleKey = m_model.createProperty(getURI(), "styleKey");
    /**
     * value1 and value2 map to the local names "value1" and "value2" in NS, like every other
     * property in this class.
     */
    public static final Property value1 = m_model.createProperty(getURI(), "value1");
    public static final Property value2 = m_model.createProperty(getURI(), "value2");
}
