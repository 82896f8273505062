/*
 * Keeps a parsed process specification document as a tree of elements and turns edits into text
 * changes against the document source. The flags given at construction decide whether the model
 * generator builds the full tree or only the iteration structure. The getters walk from the single
 * root element to the project configuration and its data element. The create methods add missing
 * elements to the tree, and the generateChanges methods compute an insertion offset plus
 * serialized text as a ProcessModelChange. changeConfigurationData and removeConfigurationData
 * produce replace or delete changes for one configuration-data entry matched by id, while
 * toXMLData serializes an element tree to a standalone XML string.
 */
package com.ibm.team.process.internal.common.model.specification;

import com.ibm.team.foundation.common.util.XMLMemento;
import com.ibm.team.process.internal.common.InternalProcessCommon;
import com.ibm.team.process.internal.common.model.AbstractElement;
import com.ibm.team.process.internal.common.model.AbstractElementBuilder;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.ElementBuilderDirectives;
import com.ibm.team.process.internal.common.model.ModelGenerator;
import com.ibm.team.process.internal.common.model.ProcessModelChange;
import com.ibm.team.process.internal.common.model.settings.RoleDefinitions;
import com.ibm.team.process.internal.common.util.XMLUtil;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProcessSpecificationModel extends AbstractModel {
	
	/**
	 * Bit flags for the constructor. createModelGenerator only tests ITERATION_STRUCTURE_ONLY;
	 * COMPLETE gets no handling of its own.
	 */
	public static final int COMPLETE= 0x0002;
	public static final int ITERATION_STRUCTURE_ONLY= 0x0004;

	/**
	 * Fixed at construction and read every time a generator is created.
	 */
	private final int fFlags;			

	public ProcessSpecificationModel() {
		this(COMPLETE); 
	}
	
	public ProcessSpecificationModel(int flags) {
		fFlags= flags;
	}
		
	@Override
	protected ModelGenerator createModelGenerator() {
		ModelGenerator generator= new ModelGenerator(this);
		
		// This is a bit test, so combined flags still set the directive: COMPLETE |
		// ITERATION_STRUCTURE_ONLY is 0x0006, and 0x0006 & 0x0004 is nonzero. With COMPLETE alone,
		// 0x0002 & 0x0004 is 0, so no directive is set.
		if ((fFlags & ITERATION_STRUCTURE_ONLY) != 0) {
			generator.setDirective(ElementBuilderDirectives.ITERATION_STRUCTURE_ONLY, Boolean.TRUE); 
		}
		return generator;
	}	
			
	@Override
	public ProcessSpecificationElement getRoot() {
		// The first child is taken as the root. An empty model returns null, so
		// createProjectConfigurationElement needs a parsed root first.
		List<AbstractElement> childElements= getChildElements();
		if (childElements.size() > 0)
			return (ProcessSpecificationElement) childElements.get(0);
		return null;
	}

	/**
	 * Builds a fresh DOM document, lets the element tree create its own DOM root, sets a default
	 * namespace attribute on it and serializes it. If the builder cannot be created or
	 * serialization fails, the error is logged and null is returned.
	 */
	public static String toXMLData(ProcessSpecificationElement settings) {
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			try {
			    // Both features are set before a builder exists. A factory that rejects either
			    // feature ends the call with a RuntimeException instead of the logged null result.
			    docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			    docBuilderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			} catch (ParserConfigurationException e) {
				throw new RuntimeException(e);
			}
			DocumentBuilder docBuilder= docBuilderFactory.newDocumentBuilder();
			Document document= docBuilder.newDocument();
			
			Element rootElement= settings.createElement(document);
			rootElement.setAttribute("xmlns", "http://com.ibm.team.process"); //$NON-NLS-1$ //$NON-NLS-2$
			
			document.appendChild(rootElement);
			return serializeDocument(document);
		} catch (ParserConfigurationException e) {
			InternalProcessCommon.log(e);
		} catch (TransformerException e) {
			InternalProcessCommon.log(e);
		} catch (IOException e) {
			InternalProcessCommon.log(e);
		}
		return null;
	}

	@Override
	public AbstractElementBuilder getRootBuilder() {
		return new ProcessSpecificationBuilder();
	}
	
	@Override
	public TeamConfigurationElement getTeamConfiguration() {
		return (TeamConfigurationElement) super.getTeamConfiguration();
	}
	
	public ProjectConfigurationElement getProjectConfiguration() {
		// Returns null when there is no root or the root has another type.
		// generateChangesForNewData treats that null as "create one".
		AbstractElement root= getRoot();
		if (root instanceof ProcessSpecificationElement) {
			return ((ProcessSpecificationElement) root).getProjectConfiguration();
		}
		return null;
	}	

	public ProjectConfigurationElement createProjectConfigurationElement() {
		AbstractElement root= getRoot();	
		// The new element takes the root's namespace URI so it matches the document. The root must
		// exist, because it is dereferenced here.
		ProjectConfigurationElement projectConfigurationElement= new ProjectConfigurationElement(root, root.getNamespaceURI(), "project-configuration", null); //$NON-NLS-1$
		root.addChildElement(projectConfigurationElement);
		return projectConfigurationElement;
	}

	/**
	 * Changes only the element tree. The text for the new element comes from
	 * generateChangesForNewData(DataElement), or from the serialized project configuration that
	 * contains it.
	 */
	public DataElement createDataElement(ProjectConfigurationElement pcElement) {
		DataElement dataElement= new DataElement(pcElement, pcElement.getNamespaceURI(), "data", null); //$NON-NLS-1$
		pcElement.addChildElement(dataElement);
		return dataElement;
	}			
		
	
	/**
	 * The insertion goes just past the specification's start tag by default, or just past the role
	 * definitions when they exist. The text starts with a line delimiter and takes the indent of
	 * the line at the offset. The change is an insertion because its start and end are equal.
	 */
	protected ProcessModelChange generateChangesForNewProjectConfiguration(ProjectConfigurationElement pcElement) {
		ProcessSpecificationElement specElement= (ProcessSpecificationElement)pcElement.getParentElement();
		// Adding 1 makes the insertion begin after the offset where the start tag ends.
		int offset= specElement.getStartTagEndOffset() + 1;
		
		// try to place it right after the role definitions
		RoleDefinitions roleDefinitionsElement= specElement.getRoleDefinitionsElement();
		if (roleDefinitionsElement != null) {
			offset= roleDefinitionsElement.getEndOffset() + 1;
		}

		StringBuilder sw= new StringBuilder(getLineDelimiter());
		// The serialized text includes every child already added to pcElement, including a data
		// element created beforehand.
		pcElement.toXML(computeLineIndent(getCurrentDocument(), offset), getLineDelimiter(), sw);
		ProcessModelChange change= new ProcessModelChange(offset, offset, sw.toString());
		
		return change;				
	}

	/**
	 * Uses the first of behavior, permissions and initialization that exists. For example, with no
	 * behavior but existing permissions, the data goes right after the end of the permissions.
	 * With none of them, it goes after the start tag. The indent is always two tabs.
	 */
	protected ProcessModelChange generateChangesForNewData(DataElement dataElement) {
		ProjectConfigurationElement pcElement= (ProjectConfigurationElement)dataElement.getParentElement();
		int offset= pcElement.getStartTagEndOffset() + 1;
		
		// place it right after the behavior, permissions or initialization element
		Object bePeInElement= pcElement.getBehavior();
		if (bePeInElement == null) {
			bePeInElement= pcElement.getPermissions();
			if (bePeInElement == null) {
				bePeInElement= pcElement.getInitialization();
			}
		}
		if (bePeInElement != null) {
			offset= ((AbstractElement) bePeInElement).getEndOffset() + 1;
		}

		StringBuilder sw= new StringBuilder(getLineDelimiter());
		// add 2 tabs
		dataElement.toXML("\t\t", getLineDelimiter(), sw);
		ProcessModelChange change= new ProcessModelChange(offset, offset, sw.toString());
		
		return change;				
	}
	
	/**
	 * Returns null when both the project configuration and its data already exist, because nothing
	 * needs inserting. Elements are added to the tree before any text is generated.
	 */
	public ProcessModelChange generateChangesForNewData() {
		ProjectConfigurationElement pcElement= getProjectConfiguration();
		DataElement dataElement= null;
		ProcessModelChange change= null;
		
		if (pcElement == null) {
			// needs to create project configuration and data
			pcElement= createProjectConfigurationElement();
			// The data element must be attached before the change is generated. That way the
			// single inserted project-configuration text already contains the data element.
			dataElement= createDataElement(pcElement);
			change= generateChangesForNewProjectConfiguration(pcElement);
		} else {
			dataElement= pcElement.getData();
			if (dataElement == null) {
				// needs to create data
				dataElement= createDataElement(pcElement);
				change= generateChangesForNewData(dataElement);
			}
		}		
		return change;
	}

	/**
	 * Builds a configuration-data entry either from the id alone (null or empty content) or from
	 * the given content, then sets its final attribute. The entry is serialized with the model's
	 * delimiter and indented, then either replaces the matching entry's range or is inserted near
	 * the end of the data element. The project configuration and its data element must already
	 * exist, since both are dereferenced without checks.
	 */
	public ProcessModelChange changeConfigurationData(String configurationDataId, String configDataContent, boolean isFinal) throws TeamRepositoryException {
		XMLMemento memento= null;
		// if configDataContent is null, it is a new ConfigurationData element
		// so we try to add it to the end of this element.
		try {
			if (configDataContent == null || configDataContent.length() == 0) {
				// new configuration data element
				memento= XMLMemento.createWriteRoot("configuration-data"); //$NON-NLS-1$
				memento.putString("id", configurationDataId); //$NON-NLS-1$
			} else {
				// changing an existing element
				memento= XMLMemento.createReadRoot(new StringReader(configDataContent));
			}
		} catch (CoreException e) {
			// A parse failure of the given content is rethrown with only its message.
			throw new TeamRepositoryException(e.getMessage());
		}		
		// Applies in both branches and overwrites any final value already present in the content.
		memento.putBoolean("final", isFinal); //$NON-NLS-1$
		
		String nl= getLineDelimiter();
		configDataContent= XMLUtil.asXMLString(memento, nl);
		// Dropping one trailing delimiter keeps the indent below from adding tabs after the last
		// line.
		if (configDataContent.endsWith(nl)) {
			configDataContent= configDataContent.substring(0, configDataContent.length() - nl.length());
		}

		String indent= "\t\t\t"; //$NON-NLS-1$
		// Only lines after the first get three tabs. The first line's indent comes from the text
		// already in front of the insertion point.
		configDataContent= configDataContent.replaceAll(nl, nl + indent);
		
		DataElement dataElement= getProjectConfiguration().getData();
		ProcessModelChange configDataChange= null;
		// The first entry whose id equals configurationDataId wins. Its whole range from start
		// offset to end offset is replaced.
		for (ConfigurationDataElement element : getProjectConfiguration().getData().getConfigurationData()) {
			if (element.getId().equals(configurationDataId)) {
				// found an existing element
				configDataChange= new ProcessModelChange(element.getStartOffset(), element.getEndOffset(), configDataContent);
				break;
			}
		}
		// The inserted text starts with one tab and ends with a delimiter plus two tabs, so the
		// text that follows keeps its indentation.
		if (configDataChange == null) { // new element
			// add after last element (or inside empty element)
			configDataChange= new ProcessModelChange(dataElement.getEndOffset() - 7, 
					dataElement.getEndOffset() - 7, "\t" + configDataContent + nl + "\t\t"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return configDataChange;
	}
	
	/**
	 * Returns null when no entry has the id. Otherwise the change replaces the entry's range with
	 * an empty string, which deletes it.
	 */
	public ProcessModelChange removeConfigurationData(String configurationDataId) throws TeamRepositoryException {
		ProcessModelChange configDataChange= null;
		for (ConfigurationDataElement element : getProjectConfiguration().getData().getConfigurationData()) {
			if (element.getId().equals(configurationDataId)) {
				// found an existing element
				configDataChange= new ProcessModelChange(element.getStartOffset(), element.getEndOffset(), ""); //$NON-NLS-1$
				break;
			}
		}
		return configDataChange;
	}
	
}
