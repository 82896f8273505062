/*
 * Converts a package item to and from an RDF/XML string. toJFSResource decodes the string as
 * UTF-8, takes the first rdf:Description and hands it to createPackage, which rebuilds the
 * package's properties and containers. toRDFXML writes the same properties under one
 * rdf:Description, fetching the summary work item through the inherited repository service to add
 * its numeric id. It then nests the containers inside a package:manifest literal. Every failure in
 * either direction surfaces as a TeamRepositoryException.
 */
package com.ibm.team.enterprise.packaging.service.emf;

import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.build.common.model.IBuildResult;
import com.ibm.team.build.common.model.IBuildResultHandle;
import com.ibm.team.enterprise.automation.common.helper.DataTypeConverter;
import com.ibm.team.enterprise.packaging.common.jfs.PackageJFSConstants;
import com.ibm.team.enterprise.packaging.common.model.IPackage;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;

import java.io.ByteArrayInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A parser/translator between Packages and EMF documents.
 * 
 */
public class PackageEMFParser extends AbstractEMFParser implements PackageJFSConstants {

	/**
	 * The service is kept by the superclass; toRDFXML uses it to fetch the summary work item.
	 */
	public PackageEMFParser(IRepositoryItemService service) {
		super(service);
	}
	
	private IPackage createPackage(Element packageElement) {
		String buildResultUUID = getElementValue(packageElement, "package:packageResultUUID"); //$NON-NLS-1$
		String buildDefinitionUUID = getElementValue(packageElement, "package:packageDefinitionUUID"); //$NON-NLS-1$

		// Builds a fresh in-memory item; nothing is read from the repository here.
		IPackage pkg =  (IPackage)IPackage.ITEM_TYPE.createItem();
		// The handles are built from the UUIDs alone with no state, so only the item ids are
		// known.
		IBuildResultHandle buildResulthandle = (IBuildResultHandle)IBuildResult.ITEM_TYPE.createItemHandle(UUID.valueOf(buildResultUUID), null);
		pkg.setBuildResult(buildResulthandle);
		IBuildDefinitionHandle buildDefinitionHandle = (IBuildDefinitionHandle)IBuildDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(buildDefinitionUUID), null);
		pkg.setBuildDefinition(buildDefinitionHandle);
		pkg.setLabel(getElementValue(packageElement, "package:label")); //$NON-NLS-1$
		// A missing or non-numeric timestamp throws NumberFormatException, which toJFSResource
		// wraps.
		pkg.setTimestamp(Long.parseLong(getElementValue(packageElement, "package:timestamp"))); //$NON-NLS-1$
		
		String workitemUUID = getElementValue(packageElement, "package:summaryWorkItemUUID"); //$NON-NLS-1$
		UUID wrkUUID = DataTypeConverter.toUUID(workitemUUID);
		// The work item handle is set only when the converter yields a UUID; otherwise the package
		// keeps no summary work item.
		if (wrkUUID != null) {
			IWorkItemHandle workitemHandle = (IWorkItemHandle)IWorkItem.ITEM_TYPE.createItemHandle(wrkUUID, null);
			pkg.setSummaryWorkItem(workitemHandle);
		}
		// Boolean.valueOf gives true only for "true" in any case, so a missing or other value
		// yields false.
		pkg.setMarkedForDeletion(Boolean.valueOf(getElementValue(packageElement, "package:markedForDeletion"))); //$NON-NLS-1$
		pkg.setLocation(getElementValue(packageElement, "package:location")); //$NON-NLS-1$
		
		// getElementsByTagName searches all descendants in document order, so containers nested
		// inside package:manifest are found.
		NodeList containerNodes = packageElement.getElementsByTagName("manifest:container"); //$NON-NLS-1$
		for (int i =0; i < containerNodes.getLength(); ++i) {
			Element containerElement = (Element) containerNodes.item(i);
			// Each container is parsed with the package's own definition and result handles.
			pkg.getContainers().add(parseContainer(containerElement, buildDefinitionHandle, buildResulthandle));
		}
		return pkg;
	}
	
	
	/**
	 * Translates an XML document into a {@link IPackage}
	 * 
	 * @param rdfXml the RDF/XML document
	 * @return the package, or null if the document is empty or has no description
	 * @throws TeamRepositoryException
	 */
	public IPackage toJFSResource(String rdfXml) throws TeamRepositoryException {
		// Null and empty input both fall through to return null without parsing.
		if (rdfXml != null && !"".equals(rdfXml)) {
			try {
				Document doc = newDocument(new ByteArrayInputStream(rdfXml.getBytes("UTF-8")));
				NodeList rdfDescriptionElements = doc.getElementsByTagName("rdf:Description"); //$NON-NLS-1$
				
				// Only the first description is used; any further ones are ignored.
				if (rdfDescriptionElements.getLength()<=0) {
					return null;
				}
				Element rdfDescriptionElement = (Element) rdfDescriptionElements.item(0);
				return createPackage(rdfDescriptionElement);
			} catch (Exception e) {
				throw new TeamRepositoryException(e);
			}
		}
		return null;
	}

	/**
	 * Translates a {@link IPackage} into a EMF xml document
	 * 
	 * @param pkg the package to translate
	 * @return a EMF xml string
	 * @throws TeamRepositoryException
	 */
	public String toRDFXML(IPackage pkg) throws TeamRepositoryException {
		try {	
			Document doc = newDocument();
			Element rdfElement = doc.createElement("rdf:RDF"); //$NON-NLS-1$
			doc.appendChild(rdfElement);
			rdfElement.setAttribute("xmlns:rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#"); //$NON-NLS-1$ //$NON-NLS-2$
			rdfElement.setAttribute("xmlns:package", "http://www.ibm.com/team/enterprise/package/"); //$NON-NLS-1$ //$NON-NLS-2$
			rdfElement.setAttribute("xmlns:manifest", "http://www.ibm.com/team/enterprise/package/manifest/"); //$NON-NLS-1$ //$NON-NLS-2$
	
			Element rdfDescriptionElement= doc.createElement("rdf:Description"); //$NON-NLS-1$
			rdfElement.appendChild(rdfDescriptionElement);
			
			// The build result and definition must be set; a null handle throws
			// NullPointerException, which is wrapped below.
			createPropertyNode(doc, rdfDescriptionElement, "package:packageResultUUID", DataTypeConverter.toString(pkg.getBuildResult().getItemId())); //$NON-NLS-1$
			createPropertyNode(doc, rdfDescriptionElement, "package:packageDefinitionUUID", DataTypeConverter.toString(pkg.getBuildDefinition().getItemId())); //$NON-NLS-1$
			createPropertyNode(doc, rdfDescriptionElement, "package:label", pkg.getLabel()); //$NON-NLS-1$
			// Written as a decimal string so createPackage can read it back with Long.parseLong.
			createPropertyNode(doc, rdfDescriptionElement, "package:timestamp", ""+pkg.getTimestamp()); //$NON-NLS-1$ //$NON-NLS-2$
			createPropertyNode(doc, rdfDescriptionElement, "package:location", pkg.getLocation()); //$NON-NLS-1$
			// Writes "true" or "false", the form Boolean.valueOf reads back.
			createPropertyNode(doc, rdfDescriptionElement, "package:markedForDeletion", ""+pkg.isMarkedForDeletion()); //$NON-NLS-1$ //$NON-NLS-2$

			IWorkItemHandle workItemHandle = (IWorkItemHandle)pkg.getSummaryWorkItem();
			if (workItemHandle != null) {
				// A full fetch is needed because the handle carries only the UUID, not the numeric
				// id.
				IWorkItem wrk = (IWorkItem)service.fetchItem(workItemHandle, IRepositoryItemService.COMPLETE);				
				// createPackage does not read summaryWorkItemId back; only the UUID below is used
				// when parsing.
				createPropertyNode(doc, rdfDescriptionElement, "package:summaryWorkItemId", ""+wrk.getId()); //$NON-NLS-1$ //$NON-NLS-2$
				createPropertyNode(doc, rdfDescriptionElement, "package:summaryWorkItemUUID", DataTypeConverter.toString(workItemHandle.getItemId())); //$NON-NLS-1$
			} else {
				// Placeholder values keep both properties present when the package has no summary
				// work item.
				createPropertyNode(doc, rdfDescriptionElement, "package:summaryWorkItemUUID", ""); //$NON-NLS-1$ //$NON-NLS-2$
				createPropertyNode(doc, rdfDescriptionElement, "package:summaryWorkItemId", "0"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			// Containers go inside this manifest literal and are found again by the descendant
			// search in createPackage.
			Element manifestElement = createXMLLiteralElement(doc, rdfDescriptionElement, "package:manifest"); //$NON-NLS-1$
			createContainerElements(doc, pkg.getContainers(), manifestElement);
			// Serialises the built DOM to the returned string.
			return transform(doc);
			
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}
}
