package com.ibm.team.enterprise.dependencyset.service;

import com.ibm.team.enterprise.build.buildmap.common.IBuildMapService;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMap;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMapHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFileHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFile;
import com.ibm.team.enterprise.dependencyset.common.IDependencySet;
import com.ibm.team.enterprise.dependencyset.common.impl.DependencySet;
import com.ibm.team.enterprise.internal.dependencyset.service.utils.Namespace;
import com.ibm.team.enterprise.internal.dependencyset.service.utils.TagWithNS;
import com.ibm.team.enterprise.services.common.IBuildableFile;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DependencySetUtil {

	public final static String DEPENDENCY_NS = "http://www.ibm.com/team/enterprise/build/dependencyset/1.0/"; //$NON-NLS-1$
	public final static String DS_PREFIX = "ds:"; //$NON-NLS-1$

	public final static Namespace BUILDMAP_NAMESPACE = new Namespace("http://www.ibm.com/team/enterprise/build/buildmap/1.0/", "buildmap"); //$NON-NLS-1$ //$NON-NLS-2$

	public final static Namespace INPUTS_NAMESPACE = new Namespace("http://www.ibm.com/team/enterprise/build/buildmap/inputs/1.0/", "inputs"); //$NON-NLS-1$ //$NON-NLS-2$

	public final static Namespace OUTPUTS_NAMESPACE = new Namespace("http://www.ibm.com/team/enterprise/build/buildmap/outputs/1.0/", "outputs"); //$NON-NLS-1$ //$NON-NLS-2$

	public final static Namespace PARSER_OUTPUTS_NAMESPACE = new Namespace("http://www.ibm.com/team/enterprise/build/buildmap/parserOutputs/1.0/", "parserOutputs"); //$NON-NLS-1$ //$NON-NLS-2$

	public final static Namespace RDF_NAMESPACE = new Namespace("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "rdf"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Shared by every file element to add rdf:parseType; the prefix comes from RDF_NAMESPACE.
	 */
	private final static TagWithNS RDF_PARSETYPE_TAG = new TagWithNS(RDF_NAMESPACE, "parseType"); //$NON-NLS-1$

	// Dependency types
	public final static String TYPE_SELF = "SELF";	//$NON-NLS-1$
	public final static String TYPE_COPY = "COPY";	//$NON-NLS-1$
	public final static String TYPE_OUTPUT = "OUTPUT";	//$NON-NLS-1$
	public final static String TYPE_OBJ = "OBJ";	//$NON-NLS-1$

	public static Log logger = LogFactory.getLog(DependencySetUtil.class);

	/**
	 * Enumeration of supported file types
	 */
	public enum FileType {
		INPUTS, OUTPUTS, PARSER_OUTPUTS
	}

	/**
	 * Generate Dependency Set Element
	 * <ds:dependency-set>
	 *   <inputs:file rdf:parseType="Resource">
	 *      <module>MODULE1</module>
	 *       :  
	 *       :
	 *      <componentUUID>UUID1</componentUUID>
	 *       :
	 *   </inputs:file>
     *   :
	 *   :
	 * </ds:dependency-set>
	 * 

	 * @param bFile	IBuildableFile to generate Document
	 * @param buildableFilesDoc Document to add Buildable files Element to 
	 * @param repositoryItemService service used to fetch components
	 * @return the dependency set element
	 * @throws TeamRepositoryException THrown if any repository errors
	 */
	static public Element getDependencySetElement(IBuildableFile bFile, Document buildableFilesDoc,IRepositoryItemService repositoryItemService) throws TeamRepositoryException
	{
		// Each physical dependency becomes one inputs:file child in iteration order; an empty
		// dependency list gives an empty dependency-set element.
		Element dependencySetElement = buildableFilesDoc.createElementNS(DEPENDENCY_NS, DS_PREFIX+"dependency-set"); //$NON-NLS-1$
		for (IInputBuildFile p : ((IBuildableFile) bFile).getPhysicalDependencies()) {
			Element pElement = DependencySetUtil.getFileElement((IBuildFile) p, buildableFilesDoc, DependencySetUtil.FileType.INPUTS,repositoryItemService);
			dependencySetElement.appendChild(pElement);
		}
		return dependencySetElement;
	}

	/**
	 * Generate Dependency Set Element from a dependency set
	 * <ds:dependency-set>
	 *   <inputs:file rdf:parseType="Resource">
	 *      <module>MODULE1</module>
	 *       :
	 *       :
	 *      <componentUUID>UUID1</componentUUID>
	 *       :
	 *   </inputs:file>
	 *     :
	 *     :
	 * </ds:dependency-set>
	 *

	 * @param depSet	IDependencySet to generate the element from
	 * @param buildableFilesDoc Document to add Buildable files Element to
	 * @param repositoryItemService service used to fetch components
	 * @return the dependency set element
	 * @throws TeamRepositoryException THrown if any repository errors
	 */
	static public Element getDependencySetElement(IDependencySet depSet, Document buildableFilesDoc,IRepositoryItemService repositoryItemService) throws TeamRepositoryException
	{
		Element dependencySetElement = buildableFilesDoc.createElementNS(DEPENDENCY_NS, DS_PREFIX+"dependency-set"); //$NON-NLS-1$
		Iterator<IInputBuildFile> iter = depSet.getPhysicalDependencies().iterator();
		while (iter.hasNext()) {
			// Same output as the IBuildableFile variant but without changed markers; the element
			// is created in buildableFilesDoc but not attached to it, which the caller must do.
			Element pElement = DependencySetUtil.getFileElement((IBuildFile) iter.next(), buildableFilesDoc, DependencySetUtil.FileType.INPUTS, repositoryItemService);
			dependencySetElement.appendChild(pElement);
		}
		return dependencySetElement;
	}

	/**
	 * Generate Dependency Set Element with check on changed UUIDs
	 * <ds:dependency-set>
	 *   <inputs:file rdf:parseType="Resource">
	 *      <module>MODULE1</module>
	 *       :
	 *       :
	 *      <componentUUID>UUID1</componentUUID>
	 *       :
	 *      <changed> true | false </changed>
	 *   </inputs:file>
	 *     :
	 *     :
	 * </ds:dependency-set>
	 *

	 * @param bFile	IBuildableFile to generate Document
	 * @param buildableFilesDoc Document to add Buildable files Element to
	 * @param changeFilesUUIDs Set of UUIDs of items that changed
	 * @param changedDependencyUUIDs Receives a comma delimited list of UUIDs of the dependencies that changed
	 * @param repositoryItemService service used to fetch components
	 * @return the dependency set element
	 * @throws TeamRepositoryException THrown if any repository errors
	 */
	static public Element getDependencySetElement(IBuildableFile bFile, Document buildableFilesDoc, Set<UUID> changeFilesUUIDs, StringBuilder changedDependencyUUIDs, IRepositoryItemService repositoryItemService) throws TeamRepositoryException
	{
		Element dependencySetElement = buildableFilesDoc.createElementNS(DEPENDENCY_NS, DS_PREFIX+"dependency-set"); //$NON-NLS-1$
		// The bFile parameter is already an IBuildableFile, so the cast changes nothing;
		// dependencies keep the order getPhysicalDependencies returns them in.
		for (IInputBuildFile p : ((IBuildableFile) bFile).getPhysicalDependencies()) {
			Element pElement = DependencySetUtil.getFileElement((IBuildFile) p, buildableFilesDoc, DependencySetUtil.FileType.INPUTS, repositoryItemService);

			// determine if the uuid changed
			boolean changed=false;
			// A null change set, or a dependency without a versionable file, counts as unchanged,
			// so the changed element is then "false".
			if  (changeFilesUUIDs != null && p.getFile() != null) {
				changed = changeFilesUUIDs.contains(p.getFile().getItemId());
			}

			// If changed, the add to the changed Dependency list
			if (changed) {
				// A comma goes before every UUID but the first; if the caller passes a builder
				// that already holds text, the first UUID found here is also preceded by a comma,
				// e.g. "a" then "a,b".
				if (changedDependencyUUIDs.length() != 0) {
					changedDependencyUUIDs.append(","); //$NON-NLS-1$
				}
				changedDependencyUUIDs.append(p.getFile().getItemId().getUuidValue());
			}

			// Set the changed attribute
			pElement.appendChild(getFileChangeElement(buildableFilesDoc, changed));
			dependencySetElement.appendChild(pElement);
		}
		return dependencySetElement;
	}

	/**
	 * Create IDependencySet from buildmap 
	 * @param buildmapHandle	handle of buildmap to create from
	 * @param buildmapService	buildmapService handle
	 * @return  IDependencySet, or null if no buildmap handle is given
	 * @throws TeamRepositoryException If error fetching buildmap
	 */
	@SuppressWarnings("restriction")
	static public IDependencySet createDependencySetFromBuildMap(IBuildMapHandle buildmapHandle, IBuildMapService buildmapService) throws TeamRepositoryException
	{
		List<IInputBuildFileHandle> inputs; 
		ArrayList<IInputBuildFile> physicalDependencies = new ArrayList<IInputBuildFile>();
		
		// The null check comes before fetchComplete so a missing handle returns null without
		// touching the service.
		if (buildmapHandle == null) {
			return null;
		}
		IBuildMap buildmap = buildmapService.fetchComplete(buildmapHandle);
		inputs = buildmap.getInputs();
		Iterator<IInputBuildFileHandle> iter = inputs.iterator();
		while (iter.hasNext()) {
			IInputBuildFileHandle iter2 = iter.next();
			// Each input handle is cast directly to IInputBuildFile; this relies on fetchComplete
			// having returned full items in the inputs list, and a bare handle would throw
			// ClassCastException.
			physicalDependencies.add((IInputBuildFile)iter2);
		}
		return new DependencySet(physicalDependencies);
	}

	/**
	 * Compare two IInputBuildFiles
	 * @param ibf1 IbuildInputFile to compare
	 * @param ibf2 IbuildInputFile to compare
	 * @return boolean
	 */
	static public  boolean isDependencyMatch(IInputBuildFile ibf1, IInputBuildFile ibf2) 
	{
		if (ibf1 == null || ibf2 == null) {
			return false;
		}
		// Two dependencies match when buildFile and buildPath are equal or both null and both
		// versionables are null or share an item id; type, timestamp, module and state UUID are
		// not compared.
		if (compareObjects(ibf1.getBuildFile(), ibf2.getBuildFile()) &&
				compareObjects(ibf1.getBuildPath(), ibf2.getBuildPath()) &&
				(((ibf1.getFile() == null && ibf2.getFile() == null)) ||
						(ibf1.getFile() != null && ((ibf1.getFile().sameItemId(ibf2.getFile())))))) {
			return true;
		}
		return false;
	}

	/**
	 * @param o1	First object to compare
	 * @param o2	Second object to compare
	 * @return true if both objects are null or equal
	 */
	static public  boolean compareObjects(Object o1 , Object o2)
	{
		// Equality is taken from o1.equals, so the result follows o1's equals and may differ from
		// compareObjects(o2, o1) when the equals methods disagree.
		if ((o1 == null && o2 == null) ||
				(o1 != null && (o1.equals(o2)))) {
			return true;
		}
		return false; 
	}

	/**
	 * @param document public Document used to get Element
	 * @param changed true if item changed, false otherwise
	 * @return the changed element
	 */
	public static Element getFileChangeElement(Document document, boolean changed)
	{
		// The changed element always uses the inputs namespace, whatever fileType the surrounding
		// file element was built with.
		Element element = document.createElementNS(DependencySetUtil.INPUTS_NAMESPACE.getNamespace(), "changed"); //$NON-NLS-1$
		element.setPrefix(DependencySetUtil.INPUTS_NAMESPACE.getPrefix());
		element.setTextContent(Boolean.toString(changed));
		return element;
	}

	/**
	 * Generate Not Equal status with the passed message
	 * @param message Message to add to status
	 * @return an info status carrying the message
	 */
	public static IStatus generateNotEqualStatus(String message)
	{
		// The status is INFO rather than an error, so a mismatch reported this way is
		// informational, not a failure.
		return  new Status(IStatus.INFO, "com.ibm.team.enterprise.dependencyset.common", message); //$NON-NLS-1$
	}

	/**
	 * Create a file Element
	 * <inputs:file rdf:parseType="Resource">
	 *    <buildFile>...</buildFile>
	 *     :
	 *     :
	 *    <componentUUID>UUID1</componentUUID>
	 *     :
	 * </inputs:file>

	 *
	 * @param file	input or output build file to describe
	 * @param document	Document used to create the elements
	 * @param fileType	file type selecting the namespace of the elements
	 * @param repositoryItemService	service used to fetch components
	 * @return the file element
	 * @throws TeamRepositoryException for any repository errors
	 */
	public static Element getFileElement(IBuildFile file, Document document, FileType fileType, IRepositoryItemService repositoryItemService) throws TeamRepositoryException
	{
		Node parent;
		Element element;

		IInputBuildFile inputFile =  null;
		IOutputBuildFile outputFile = null;
		
		// Any IBuildFile that is not an IInputBuildFile is cast to IOutputBuildFile, so a file of
		// a third kind fails here with a ClassCastException; a null file also takes this branch
		// and then fails at its first getter below.
		if (file instanceof IInputBuildFile) {
			inputFile = (IInputBuildFile)file;
		} else {
			outputFile = (IOutputBuildFile)file;
		}

		// The element carries no text; its namespace and prefix come from fileType, so the same
		// field names land under inputs:, outputs: or parserOutputs: depending on the caller.
		element = getElement("file", null, fileType, document); //$NON-NLS-1$

		// Set Resource parseType Attr
		//   rdf:parseType="Resource"
		Attr attr = document.createAttributeNS(RDF_PARSETYPE_TAG.getNamespace(), RDF_PARSETYPE_TAG.getTagName());
		attr.setPrefix(RDF_PARSETYPE_TAG.getPrefix());
		attr.setValue("Resource"); //$NON-NLS-1$
		// rdf:parseType="Resource" marks the child elements as properties of one unnamed resource,
		// which is why each field becomes a sibling element rather than an attribute.
		attr = element.setAttributeNodeNS(attr);
		
		parent = (Node) element;

		// parent starts as the file element and is only reassigned to the child each appendChild
		// returns, so every "parent != null" guard holds unless an append yields null; children
		// are always appended to element itself, never nested under parent.
		if (parent != null && file.getBuildFile() != null && file.getBuildFile().length() > 0) {
			parent = element.appendChild(DependencySetUtil.getElement("buildFile", file.getBuildFile(), fileType, document)); //$NON-NLS-1$
		}

		if (parent != null && file.getBuildPath() != null && file.getBuildPath().length() > 0) {
			parent = element.appendChild(DependencySetUtil.getElement("buildPath", file.getBuildPath(), fileType, document)); //$NON-NLS-1$
		}

		if (parent != null && file.getPromotionBuildPath() != null && file.getPromotionBuildPath().length() > 0) {
			parent = element.appendChild(DependencySetUtil.getElement("promotionBuildPath", file.getPromotionBuildPath(), fileType, document)); //$NON-NLS-1$
		}

		if (inputFile != null) {
			if (parent != null && inputFile.getType() != null && inputFile.getType().length() > 0) {
				parent = element.appendChild(DependencySetUtil.getElement("type", inputFile.getType(), fileType, document)); //$NON-NLS-1$
			}

			if (parent != null && inputFile.getTimestamp() != null) {
				// Timestamp is written as epoch milliseconds, e.g. a date of one second past the
				// epoch gives "1000".
				parent = element.appendChild(DependencySetUtil.getElement("timestamp", Long.toString(inputFile.getTimestamp().getTime()), fileType, document)); //$NON-NLS-1$
			}

			if (parent != null && inputFile.getInputType() != null && inputFile.getInputType().length() > 0) {
				parent = element.appendChild(DependencySetUtil.getElement("inputType", inputFile.getInputType(), fileType, document)); //$NON-NLS-1$
			}

			if (parent != null && inputFile.getFile() != null) {
				// Only the item id of the versionable is written here; the exact file state goes
				// into stateUuid below.
				parent = element.appendChild(DependencySetUtil.getElement("uuid", inputFile.getFile().getItemId().getUuidValue(), fileType, document)); //$NON-NLS-1$
			}

			if (parent != null && inputFile.getFileStateUUID() != null) {
				parent = element.appendChild(DependencySetUtil.getElement("stateUuid", inputFile.getFileStateUUID().getUuidValue(), fileType, document)); //$NON-NLS-1$
			}

			if (parent != null && inputFile.getModule() != null && inputFile.getModule().length() > 0) {
				parent = element.appendChild(DependencySetUtil.getElement("module", inputFile.getModule(), fileType, document)); //$NON-NLS-1$
			}
			if (parent != null && inputFile.getServiceProgram() != null && inputFile.getServiceProgram().length() > 0) {
				parent = element.appendChild(DependencySetUtil.getElement("serviceProgram", inputFile.getServiceProgram(), fileType, document)); //$NON-NLS-1$
			}

			if (parent != null && inputFile.getComponent() != null) {
				IComponentHandle componentHandle = inputFile.getComponent();

				parent = element.appendChild(DependencySetUtil.getElement("componentUUID", componentHandle.getItemId().getUuidValue(), fileType, document)); //$NON-NLS-1$

                // Fetch the component to add its name
				IComponent component = (IComponent) repositoryItemService.fetchItem(componentHandle,  IRepositoryItemService.COMPLETE);
				if (component != null && component.getName() != null) {
					parent = element.appendChild(DependencySetUtil.getElement("componentName", component.getName(), fileType, document)); //$NON-NLS-1$
				}
			}

			if (parent != null  && inputFile.getPathName() != null && inputFile.getPathName().length() > 0) {
				parent = element.appendChild(DependencySetUtil.getElement("pathName", inputFile.getPathName(), fileType, document)); //$NON-NLS-1$
			}

			if (parent != null && inputFile.getResourceDefinitionUUID() != null) {
				parent = element.appendChild(DependencySetUtil.getElement("resourceDefinitionID", inputFile.getResourceDefinitionUUID().getUuidValue(), fileType, document)); //$NON-NLS-1$
			}

			if (parent != null && inputFile.getResourceDefinitionStateUUID() != null) {
				parent = element.appendChild(DependencySetUtil.getElement("resourceDefinitionStateID", inputFile.getResourceDefinitionStateUUID().getUuidValue(), fileType, document)); //$NON-NLS-1$
			}

			if (parent != null && inputFile.getSCMLocation() !=  null && inputFile.getSCMLocation().length() > 0) {
				parent = element.appendChild(DependencySetUtil.getElement("scmLocation", inputFile.getSCMLocation(), fileType, document)); //$NON-NLS-1$
			}

			// Check if this is a HFS Dependency
			if (parent != null && inputFile.isHFS()) {
				// hfs is written only when true; a missing hfs element means false, unlike
				// sequential which is always written.
				parent = element.appendChild(DependencySetUtil.getElement("hfs", "true", fileType, document)); //$NON-NLS-1$
			}

			if (parent != null && inputFile.getParserOutputBuildPath() != null && inputFile.getParserOutputBuildPath().length() > 0) {
				parent = element.appendChild(DependencySetUtil.getElement("parserOutputBuildPath", inputFile.getParserOutputBuildPath(), fileType, document)); //$NON-NLS-1$
			}
		} 

		if (outputFile != null) {
			if (parent != null && outputFile.getType() != null && outputFile.getType().length() > 0) {
				parent = element.appendChild(DependencySetUtil.getElement("type", outputFile.getType(), fileType, document)); //$NON-NLS-1$
			}

			if (parent != null && outputFile.getTimestamp() != null) {
				parent = element.appendChild(DependencySetUtil.getElement("timestamp", Long.toString(outputFile.getTimestamp().getTime()), fileType, document)); //$NON-NLS-1$
			}

			if (parent != null && outputFile.getOutputType() != null && outputFile.getOutputType().length() > 0) {
				parent = element.appendChild(DependencySetUtil.getElement("outputType", outputFile.getOutputType(), fileType, document)); //$NON-NLS-1$
			}

			if (parent != null && outputFile.getResourceDefinitionUUID() != null) {
				parent = element.appendChild(DependencySetUtil.getElement("resourceDefinitionID", outputFile.getResourceDefinitionUUID().getUuidValue(), fileType, document)); //$NON-NLS-1$
			}

			if (parent != null && outputFile.getResourceDefinitionStateUUID() != null) {
				parent = element.appendChild(DependencySetUtil.getElement("resourceDefinitionStateID", outputFile.getResourceDefinitionStateUUID().getUuidValue(), fileType, document)); //$NON-NLS-1$
			}

			// Force 'true' or 'false'
			if (parent != null) {
				String seq = Boolean.FALSE.toString();
				if (outputFile.isSequential()) {
					seq = Boolean.TRUE.toString();
				}
				parent = element.appendChild(DependencySetUtil.getElement("sequential", seq, fileType, document)); //$NON-NLS-1$
			}

			// Check if this is a HFS Dependency
			if (parent != null && outputFile.isHFS()) {
				parent = element.appendChild(DependencySetUtil.getElement("hfs", "true", fileType, document)); //$NON-NLS-1$
			}

		}

		// parent is null only if some appendChild returned null; the trace is printed and the
		// partially filled element is still returned, nothing is thrown.
		if (parent == null) {
			// An error was encountered
			new Throwable().printStackTrace();
		}
		return element;
	}

	/**
	 * Create an Element
	 * @param name	Element name
	 * @param value	Element value
	 * @param fileType	file type selecting the namespace
	 * @param document	Document used to create the element
	 * @return Element
	 */
	private static Element getElement(String name, String value, FileType fileType, Document document)
	{
		TagWithNS tagWithNS = null;

		// Any fileType other than INPUTS or OUTPUTS, today only PARSER_OUTPUTS, falls to the
		// parserOutputs namespace; a new enum value would silently land there too.
		switch (fileType) {
		case INPUTS:
			tagWithNS = new TagWithNS(INPUTS_NAMESPACE, name);;
			break;
		case OUTPUTS:
			tagWithNS = new TagWithNS(OUTPUTS_NAMESPACE,  name);
			break;
		default:
			tagWithNS = new TagWithNS(PARSER_OUTPUTS_NAMESPACE, name);
		}

		Element element = document.createElementNS(tagWithNS.getNamespace(), tagWithNS.getTagName());
		element.setPrefix(tagWithNS.getPrefix());
		// A null value leaves the element empty, which getFileElement uses for the bare file
		// element.
		if (value != null) {
			element.setTextContent(value);
		}
		return element;
	}
}
