/*
 * Holds one parsed SPECIFICATION: its resource URI, its folders, its top-level SpecHierarchy
 * children and the identifiers of the attribute definitions that carry its title and description.
 * getArtifactModel builds a Module from the typeable attributes and then writes the long name and
 * description into those definitions. containsSpecObject searches the child hierarchies for a
 * given spec object.
 */
package com.ibm.rdm.fronting.server.common.reqif;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.reqif.graph.GraphableVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Specification represents the SPECIFICATION ReqIF element
 */
public class Specification extends Typeable implements IFolderable {

	/**
	 * Identifier of the artificial root SpecHierarchy that holds the top-level children.
	 */
	public static String ROOT_NODE_MARKER = "FAKE-ROOT";

	private String resourceUri;
	private List<SpecHierarchy> children = new ArrayList<SpecHierarchy>();
	private String titleAttDef;
	private String descriptionAttDef;
	private boolean nameFilteredOut;
	private String parentFolderUri;
	private String assetFolderUri;

	public List<SpecHierarchy> getChildren() {
		return this.children;
	}

	/**
	 * Wraps the top-level children in a new hierarchy marked with ROOT_NODE_MARKER so they can be
	 * walked as a single tree. A fresh wrapper is built on every call.
	 */
	public SpecHierarchy getRootedChildren() {
		final SpecHierarchy rootHierarchy = new SpecHierarchy();
		rootHierarchy.setIdentifier(ROOT_NODE_MARKER);
		rootHierarchy.setChildren(children);
		return rootHierarchy;
	}

	/**
	 * IFolderable
	 */
	@Override
	public String getParentFolderUri() {
		return parentFolderUri;
	}

	public void setParentFolderUri(final String parentFolderUri) {
		this.parentFolderUri = parentFolderUri;
	}

	public void addChild(final SpecHierarchy specHierarchy) {
		this.children.add(specHierarchy);
	}

	@Override
	public Module getArtifactModel(final ReqIfPackage reqifPackage) {
		final Module module = new Module();

		// Without a resource URI, no URL is set here.
		if (resourceUri != null) {
			module.setUrl(resourceUri);
		}
		addTypeableElements(module, reqifPackage);

		// Removing first lets the long name replace any title value that addTypeableElements
		// already wrote. An empty name or an unset title definition keeps that earlier value.
		if (this.getLongName() != null && this.getLongName().length() > 0 && titleAttDef != null) {
			module.removeAttribute(titleAttDef);
			module.addAttrVal(titleAttDef, this.getLongName(), XSDDatatype.XSDstring);
		}
		// The description is added without first removing an earlier value for the same
		// definition.
		if (this.getDescription() != null && this.getDescription().length() > 0 && descriptionAttDef != null) {
			module.addAttrVal(descriptionAttDef, this.getDescription(), XSDDatatype.XSDstring);
		}
		return module;
	}

	public void setResourceUri(final String resourceUri) {
		this.resourceUri = resourceUri;
	}

	public String getResourceUri() {
		return resourceUri;
	}

	public void setTitleAttributeDefinition(final String titleAttDef) {
		this.titleAttDef = titleAttDef;
	}

	public void setDescriptionAttributeDefinition(final String descriptionAttDef) {
		this.descriptionAttDef = descriptionAttDef;
	}

	public String getAssetFolderUri() {
		return assetFolderUri;
	}

	public void setAssetFolderUri(final String assetFolder) {
		this.assetFolderUri = assetFolder;
	}

	/**
	 * Asks each top-level hierarchy in turn and stops at the first match; with no children, the
	 * result is false.
	 */
	public boolean containsSpecObject(String specObjectIdentifier) {
		boolean contains = false;
		for (SpecHierarchy specHierarchyObject : children) {
			if (specHierarchyObject.containsSpecObject(specObjectIdentifier)) {
				contains = true;
				break;
			}
		}
		return contains;
	}

	public void accept(final GraphableVisitor visitor) {
		visitor.visit(this);
	}

	public void setNameFilteredOut(boolean nameFilteredOut) {
		this.nameFilteredOut = nameFilteredOut;
	}

	public boolean isNameFilteredOut() {
		return nameFilteredOut;
	}

}
