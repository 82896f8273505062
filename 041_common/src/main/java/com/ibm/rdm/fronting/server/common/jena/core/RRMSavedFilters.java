/*
 * Declares the saved-filter vocabulary as static Resource and Property constants built on a
 * private model from NS and fixed local names. Most selection kinds come as a pair: a class for
 * the selected item and a property linking a filter to such items, such as SelectedFolder with
 * selectedFolders. The remaining properties hold filter settings and column details. m_model and
 * NS are declared first because static fields initialise in textual order and the constants read
 * both.
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class RRMSavedFilters {
	
	private static Model m_model = ModelFactory.createDefaultModel();
	/**
	 * getURI() returns this value unchanged, so NS and getURI() can be used interchangeably when
	 * building URIs.
	 */
	public static final String NS = XmlNamespaces.RRMSavedFilters.getURL();
	public static String getURI() { return NS; }
	
	public static final Resource NAMESPACE = m_model.createResource(NS);
	
	//Saved Filter Class
	public static final Resource savedFilterClass = m_model.createResource(getURI() + "SavedFilter");
	
	//Folder selection classes
	public static final Resource folderClass = m_model.createResource(getURI() + "SelectedFolder");
	public static final Property selectedFolders = m_model.createProperty(getURI(),"selectedFolders");
	public static final Resource tagClass = m_model.createResource(getURI() + "SelectedTag");
	public static final Property selectedTags = m_model.createProperty(getURI(),"selectedTags");
	public static final Resource userClass = m_model.createResource(getURI() + "SelectedUser");
	public static final Property selectedUsers = m_model.createProperty(getURI(),"selectedUsers");
	public static final Resource mimetypeClass = m_model.createResource(getURI() + "SelectedMimeType");
	public static final Property selectedMimeTypes = m_model.createProperty(getURI(), "selectedMimeTypes");
	/**
	 * dashboardColumnClass pairs with dashboardColumns in the same class-then-property pattern as
	 * the selections.
	 */
	public static final Resource dashboardColumnClass = m_model.createResource(getURI() + "DashboardColumn");
	public static final Property dashboardColumns = m_model.createProperty(getURI(),"dashboardColumns");
	public static final Resource calmFilterClass = m_model.createResource(getURI() + "SelectedCalmFilter");
	public static final Property selectedCalmFilters = m_model.createProperty(getURI(),"selectedCalmFilters");
	public static final Resource attributeFilterClass = m_model.createResource(getURI() + "SelectedAttributeFilter");
	public static final Property selectedAttributeFilters = m_model.createProperty(getURI(),"selectedAttributeFilters");
	public static final Resource attributeGroupFilterClass = m_model.createResource(getURI() + "SelectedAttributeGroupFilter");
	public static final Property selectedAttributeGroupFilters = m_model.createProperty(getURI(),"selectedAttributeGroupFilters");
	/**
	 * Java names differ from the RDF local names here: savedFilterDateFrom and savedFilterDateTo
	 * are dateFrom and dateTo, savedFilterFilename is filterFilename, and savedFilterUsername is
	 * username.
	 */
	public static final Property savedFilterType = m_model.createProperty(getURI(), "savedFilterType");
	public static final Property savedFilterDateFrom = m_model.createProperty(getURI(),"dateFrom");
	public static final Property savedFilterDateTo = m_model.createProperty(getURI(),"dateTo");
	public static final Property savedFilterFilename = m_model.createProperty(getURI(),"filterFilename");
	public static final Property sortBy = m_model.createProperty(getURI(),"sortBy");
	public static final Property groupBy = m_model.createProperty(getURI(), "groupBy");
	public static final Property displayMode = m_model.createProperty(getURI(), "displayMode");
	public static final Property savedFilterUsername = m_model.createProperty(getURI(),"username");
	public static final Property displayName = m_model.createProperty(getURI(),"displayName");
	public static final Property extension = m_model.createProperty(getURI(),"extension");
	public static final Property mimetype = m_model.createProperty(getURI(),"mimetype");
	public static final Property filterId = m_model.createProperty(getURI(),"filterId");
	/**
	 * folderUrl and tagUrl map to the local names selectedFolderUrl and selectedTagUrl.
	 */
	public static final Property folderUrl = m_model.createProperty(getURI(),"selectedFolderUrl");
	public static final Property tagUrl = m_model.createProperty(getURI(),"selectedTagUrl");
	/**
	 * Column properties use short generic local names such as namespace, id and name, so their
	 * URIs are NS plus that word; any other NS property with the same local name would have the
	 * same URI.
	 */
	public static final Property columnNamespace = m_model.createProperty(getURI(),"namespace");
	public static final Property columnId = m_model.createProperty(getURI(),"id");
	public static final Property columnName = m_model.createProperty(getURI(),"name");
	public static final Property columnVisible = m_model.createProperty(getURI(),"visible");
	public static final Property columnAttribute = m_model.createProperty(getURI(),"attribute");
	public static final Property columnCalm = m_model.createProperty(getURI(),"calm");
	public static final Property columnReadOnly = m_model.createProperty(getURI(),"readOnly");
	public static final Property columnWidth = m_model.createProperty(getURI(),"width");
	public static final Property columnOrderNo = m_model.createProperty(getURI(),"orderNo");
	/**
	 * attributeGroupStyleKey maps to groupStyleKey, while attributeStyleKey maps to styleKey.
	 */
	public static final Property attributeGroupStyleKey = m_model.createProperty(getURI(),"groupStyleKey");
	public static final Property attributeStyleKey = m_model.createProperty(getURI(),"styleKey");
	/**
	 * value1 and value2 use their own names as local names, giving NS+value1 and NS+value2.
	 */
	public static final Property value1 = m_model.createProperty(getURI(),"value1");
	public static final Property value2 = m_model.createProperty(getURI(),"value2");


}
