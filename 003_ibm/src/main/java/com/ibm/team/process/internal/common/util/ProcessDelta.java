/*
 * Merges a configuration-data delta made of add-element, modify-element and remove-element
 * instructions into base configuration data and builds a fresh merged tree. The constructor first
 * resolves every instruction's path against the unmodified base and records the result in fAddMap,
 * fModifyMap and fRemoveSet, all keyed by base element identity. It then copies the base tree node
 * by node, inserting additions, applying modifications and skipping removed nodes as each node is
 * copied. Problems are collected as error statuses instead of being thrown, so callers read
 * getMergedConfigurationData and getProblemStatus after construction. The static
 * computeEffectiveConfigurationData chains provider data, provider delta, consumer data and
 * consumer delta, stopping early at data marked final.
 */
package com.ibm.team.process.internal.common.util;

import com.ibm.team.process.common.IAddition;
import com.ibm.team.process.common.IAddition.Location;
import com.ibm.team.process.common.IRemoveAttribute;
import com.ibm.team.process.common.ISetAttribute;
import com.ibm.team.process.internal.common.InternalProcessCommon;
import com.ibm.team.process.internal.common.model.AbstractElement;
import com.ibm.team.process.internal.common.model.settings.ProcessConfigurationElement;
import com.ibm.team.process.internal.common.model.specification.AddElement;
import com.ibm.team.process.internal.common.model.specification.AdditionElement;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataDeltaElement;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.process.internal.common.model.specification.ModifyElement;
import com.ibm.team.process.internal.common.model.specification.PathElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * Merges a configuration data delta with its base data.
 * 
 * Attention: This class uses object identity (==) quite extensively.
 * In particular, AbstractElement doesn't implement <code>equals()</code>
 * and relies on its realization of <code>Object.equals()</code>.
 */
public class ProcessDelta {

    /**
     * One pending insertion under a model parent: the elements to insert, the base sibling they
     * are placed next to (null for FIRST_CHILD and LAST_CHILD) and the merge depth still allowed.
     */
    private static final class AddElementInfo {
        private AbstractElement fSibling;
        private List<AbstractElement> fNewElements;
        /**
         * Zero means the elements are inserted as given; a positive value lets registerAddition
         * fold them into earlier pending additions with identical name, attributes and text, one
         * level less per step down.
         */
        private int fMergeDepth;
        private Location fLocation;

        public AddElementInfo(AbstractElement sibling, List<AbstractElement> newElements, int mergeDepth, Location location) {
            this.fSibling = sibling;
            this.fNewElements = newElements;
            this.fMergeDepth = mergeDepth;
            this.fLocation = location;
        }

        public AbstractElement getSibling() {
            return fSibling;
        }

        public List<AbstractElement> getNewElements() {
            return fNewElements;
        }

        public int getMergeDepth() {
            return fMergeDepth;
        }

        public Location getLocation() {
            return fLocation;
        }
        
    }

    /**
     * Computes the effective configuration data from provider and consumer data and deltas.
     * @param providerData Data from the provider (can be null)
     * @param providerDelta How to modify the provider data (can be null)
     * @param consumerData Data from the consumer (can be null)
     * @param consumerDelta How to modify the data from the provider, i.e. for the consumer (can be null)
     */
    public static ConfigurationDataElement computeEffectiveConfigurationData(ConfigurationDataElement providerData, ConfigurationDataDeltaElement providerDelta, ConfigurationDataElement consumerData, ConfigurationDataDeltaElement consumerDelta) {
    	// toBeDuplicated is true while data still points at the caller's provider element, which
    	// must be copied before the inherited flag is set; ProcessDelta output and consumerData
    	// are never copied. Final provider data wins outright: a marked copy is returned and both
    	// deltas and consumer data are ignored.
    	ConfigurationDataElement data = providerData;
    	boolean toBeDuplicated = true, inherited = false;
    	if (data != null && data.isFinal()) {
    		data = data.duplicate();
    		data.setIsInheritedFromProcessProvider(true);
    		return data;
    	}
    	// A delta applies even to null provider data, because ProcessDelta then starts from an
    	// empty configuration-data element; its result is never null.
    	if (providerDelta != null) {
    		toBeDuplicated = false;
    		ProcessDelta providerProcessDelta = new ProcessDelta(data, providerDelta);
    		data = providerProcessDelta.getMergedConfigurationData();
    		for (IStatus status : providerProcessDelta.getProblemStatus()) {
    			InternalProcessCommon.log(status);
    		}
    	}
    	if (data != null) {
    		inherited = true;
    	}
    	// Consumer data replaces whatever came from the provider, including a merged provider
    	// delta, and is returned without copying or the inherited flag.
    	if (consumerData != null) {
    		data = consumerData;
    		toBeDuplicated = false;
    		inherited = false;
    	}
    	// Final data at this point stops the consumer delta from applying; inherited can only be
    	// true here when no consumer data was given.
    	if (data != null && data.isFinal()) {
    		if (toBeDuplicated)
    			data = data.duplicate();
    		if (inherited)
    			data.setIsInheritedFromProcessProvider(inherited);
    		return data;
    	}
    	// Example: provider data only, with no deltas: toBeDuplicated and inherited both stay
    	// true, so the result is a copy of the provider data flagged as inherited.
    	if (consumerDelta != null) {
    		toBeDuplicated = false;
    		ProcessDelta consumerProcessDelta = new ProcessDelta(data, consumerDelta);
    		data = consumerProcessDelta.getMergedConfigurationData();
    		for (IStatus status : consumerProcessDelta.getProblemStatus()) {
    			InternalProcessCommon.log(status);
    		}
    	}
    	if (data != null) {
    		if (toBeDuplicated)
    			data = data.duplicate();
    		if (inherited)
    			data.setIsInheritedFromProcessProvider(true);
    	}
    	return data;
    }
	
	/**
	 * fConfigData is the base that paths resolve against, or a synthesized empty element when no
	 * base was given; fMergedConfigData is the separate output tree.
	 */
	private ConfigurationDataElement fConfigData;
	private String fDeltaID;
	private ConfigurationDataElement fMergedConfigData;
	
	private List<IStatus> fProblems = new ArrayList<IStatus>();
	
	/**
	 * Keys are base-tree elements compared by identity, so a lookup during copying hits only the
	 * exact node objects that deepMatch or shallowMatch returned from fConfigData.
	 */
	private Map<AbstractElement, List<AddElementInfo>> fAddMap = new HashMap<AbstractElement, List<AddElementInfo>>();
	private Map<AbstractElement, List<ModifyElement>> fModifyMap = new HashMap<AbstractElement, List<ModifyElement>>();
	private Set<AbstractElement> fRemoveSet = new HashSet<AbstractElement>();
	
	private static final String REMOVE_ELEMENT_TAG = "remove-element"; //$NON-NLS-1$
	
	private static final Log log = LogFactory.getLog(ProcessDelta.class);
	
	/**
	 * @param configData the base configuration data; may be <code>null</code>
	 * @param configDelta the delta specification
	 */
	public ProcessDelta(ConfigurationDataElement configData, 
			ConfigurationDataDeltaElement configDelta) {
		// fDeltaID only feeds the error messages.
		fDeltaID = configDelta.getConfigurationDataId();
		
		if (configData == null) {
			configData = new ConfigurationDataElement(null, null, "configuration-data", null); //$NON-NLS-1$
			configData.modifyAttribute("id", configDelta.getConfigurationDataId()); //$NON-NLS-1$
		}
		fConfigData = configData;
		
		// Instructions with any other name are silently ignored; add-element is handled only when
		// the object is an AddElement, while modify-element is cast without a check.
		for (Object deltaObject : configDelta.getChildElements()) {
			AbstractElement delta = (AbstractElement) deltaObject;
			if (delta.getName().equals("add-element") && delta instanceof AddElement) { //$NON-NLS-1$
				processAdd((AddElement) delta);
			} else if (delta.getName().equals("modify-element")) { //$NON-NLS-1$
				processModify((ModifyElement) delta);
			} else if (delta.getName().equals(REMOVE_ELEMENT_TAG)) {
				processRemove(delta);
			}
		}
		
		// merge delta
		fMergedConfigData = new ConfigurationDataElement(null, configData.getNamespaceURI(), configData.getName(), null);
		// The root is always a fresh element whose attributes are copied from the base, so no
		// element in the result is a base element.
		for (String attributeName : configData.getAttributeNames()) {
			fMergedConfigData.modifyAttribute(attributeName, configData.getAttribute(attributeName));
		}
		copyChildrenAndApplyDeltas(configData, fMergedConfigData);
		
		if (log.isTraceEnabled()) {
			log.trace("Delta config: Merging delta:\n" + configDelta.toXML("", "\n")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			log.trace("Delta config: Configuration data after merge:\n" + fMergedConfigData.toXML("", "\n")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
	
	public ConfigurationDataElement getMergedConfigurationData() {
		return fMergedConfigData;
	}
	
	public IStatus[] getProblemStatus() {
		return fProblems.toArray(new IStatus[fProblems.size()]);
	}
	
	/**
	 * The path element acts as a pattern: its name must be equal, each attribute it carries must
	 * have the same value in the model, and its character data is compared only if it has some.
	 * E.g. path <action id="x"/> matches model <action id="x" name="y">, but not the reverse.
	 */
	static boolean nameAndAttributesMatch(AbstractElement model, AbstractElement path) {
		if (!model.getName().equals(path.getName()))
			return false;
		for (String attributeName : path.getAttributeNames()) {
			if (!path.getAttribute(attributeName).equals(model.getAttribute(attributeName)))
				return false;
		}
		String pathCData = path.getCharacterData();
		if (pathCData != null && !pathCData.equals(model.getCharacterData()))
			return false;
		return true;
	}
	
	/**
	 * Returns the first child in document order that the pattern matches, or null.
	 */
	private static AbstractElement shallowMatch(AbstractElement modelParent, AbstractElement pathChild) {
		for (Object childObject : modelParent.getChildElements()) {
			AbstractElement child = (AbstractElement) childObject;
			if ( nameAndAttributesMatch(child, pathChild) )
				return child;
		}
		return null;
	}
	
	/**
	 * Resumes the scan just after startSearchingAt; if that element is not among modelParent's
	 * children, the result is null.
	 */
	private static AbstractElement shallowMatch(AbstractElement modelParent, AbstractElement startSearchingAt, AbstractElement pathChild) {
		if (startSearchingAt == null)
			return shallowMatch(modelParent, pathChild);
		boolean startSearching = false;
		for (Object childObject : modelParent.getChildElements()) {
			AbstractElement child = (AbstractElement) childObject;
			if (startSearching && nameAndAttributesMatch(child, pathChild))
				return child;
			if (!startSearching && child.equals(startSearchingAt)) // Caution: object identity
				startSearching = true;
		}
		return null;
	}
	
	// Resolves the path below the model, backtracking over siblings that match by name and attributes
	private static AbstractElement deepMatch(AbstractElement model, AbstractElement path) {
		// A path with no children resolves to the model itself, so an empty <path> names the node
		// it was checked against.
		if (path.getChildElements().size() == 0)
			return model;
		AbstractElement result = null, currentModelChild = null;
		// currentModelChild is not reset between path children, so a later path child is searched
		// only among model children after the previous match, and the result is the one for the
		// last path child. E.g. <path><x><y n="1"/></x></path> picks the first x that has a y with
		// n="1", moving on to the next x when one fails.
		for (Object pathChildObject : path.getChildElements()) {
			AbstractElement pathChild = (AbstractElement) pathChildObject;
			do {
				currentModelChild = shallowMatch(model, currentModelChild, pathChild);
				if (currentModelChild == null)
					return null;
				result = deepMatch(currentModelChild, pathChild);
			} while (result == null);
		}
		return result;
	}
	
	/**
	 * Path resolution happens here, against the unmodified base, so an addition never targets
	 * elements added or changed by another instruction.
	 */
	private void processAdd(AddElement addElement) {
		PathElement pathElement = addElement.getPathElement();
		AbstractElement pathReference;
		if (pathElement == null) {
			pathReference = fConfigData;
		} else {
			pathReference = deepMatch(fConfigData, pathElement);
			if (pathReference == null) {
				foundError(NLS.bind(Messages.getCommonString("ProcessDelta.UnresolvedPath"), pathAsShortString(pathElement), fDeltaID)); //$NON-NLS-1$
				return;
			}
		}
		// An empty add-element is reported but not fatal; the loop below simply does nothing.
		if (addElement.getAdditions().isEmpty())
			foundError(NLS.bind(Messages.getCommonString("ProcessDelta.NoAddition"), fDeltaID)); //$NON-NLS-1$
		for (IAddition iAddition : addElement.getAdditions()) {
			AdditionElement addition = (AdditionElement) iAddition;
			int mergeDepth = addition.getMergeDepth();
			// Integer.MIN_VALUE is the value getMergeDepth gives back for an unusable raw value;
			// after the error the addition proceeds with depth 0.
			if (mergeDepth == Integer.MIN_VALUE) {
				foundError(NLS.bind(Messages.getCommonString("ProcessDelta.BadMergeDepth"), addition.getRawMergeDepth())); //$NON-NLS-1$
				mergeDepth = 0;
			}
			Location location = addition.getLocation();
			if (location == Location.UNKNOWN) {
				foundError(NLS.bind(Messages.getCommonString("ProcessDelta.BadLocation"), addition.getRawLocation())); //$NON-NLS-1$
				location = Location.LAST_CHILD;
			}
			AbstractElement parent = pathReference, sibling = null;
			// For BEFORE and AFTER the path names the sibling and the insertion goes under its
			// parent; the configuration-data root has no parent to insert into, so it falls back
			// to LAST_CHILD under itself.
			if (location == Location.BEFORE || location == Location.AFTER) {
				if (pathReference.getName().equals("configuration-data")) { //$NON-NLS-1$
					foundError(NLS.bind(Messages.getCommonString("ProcessDelta.ConfigDataSibling"), addition.getRawLocation())); //$NON-NLS-1$
					location = Location.LAST_CHILD;
				} else {
					sibling = pathReference;
					parent = sibling.getParentElement();
				}
			}
			handleMergesWhileAdding(parent, sibling, addition.getChildElements(), mergeDepth, location);
		}
	}
	
	/**
	 * With merge depth 0 the whole list is queued as one group in its order. Otherwise each
	 * addition used as a pattern is matched against the existing children; a match is not added
	 * but its children are merged one level down. E.g. depth 1, base <a id="1"><b/></a>, addition
	 * <a id="1"><c/></a> queues c as last child of the existing a.
	 */
	private void handleMergesWhileAdding(AbstractElement modelParent, AbstractElement sibling, List<AbstractElement> additions, int mergeDepth, Location location) {
		if (additions.isEmpty())
			return;
		// A negative depth never reaches zero by decrementing, so merging then continues at every
		// level.
		if (mergeDepth == 0) {
			addToMap(fAddMap, modelParent, new AddElementInfo(sibling, additions, mergeDepth, location));
			return;
		}
		for (AbstractElement addition : additions) {
		    AbstractElement mergeInto = shallowMatch(modelParent, addition);

		    if (mergeInto == null) {
		        AddElementInfo addInfo = new AddElementInfo(sibling, Collections.singletonList(addition),
		            mergeDepth, location);
                registerAddition(modelParent, addInfo);
            } else {
				// recurse for children
				handleMergesWhileAdding(mergeInto, null, addition.getChildElements(), mergeDepth - 1, Location.LAST_CHILD); // obviously, sibling = null
			}
		}
	}

	/**
	 * Registers an addition to a model parent.  If any of the model parent's children already have been added
	 * and the mergeDepth is greater than zero and the new code can be merged with one of those additions
	 * then the new addition is first merged with the existing addition and the result is used to later construct
	 * the new children for the model parent.  These new children can have several places in the child list
	 * of the model parent depending on the location of their siblings.
	 *
	 * @param modelParent  the parent that gets some new children
	 * @param addition  the new potential addition to the model parent
	 */
    private void registerAddition(AbstractElement modelParent, AddElementInfo addition) {
        // Each new element is folded into the first earlier pending element under the same parent
        // with the same name, attributes and text; its children move there, and whatever is left
        // is queued as a new addition.
        if (addition.getMergeDepth() == 0) {
            addToMap(fAddMap, modelParent, addition);
        } else {
            // Find out to which additions the new addition we want to merge could be added
            List<AddElementInfo> existing = fAddMap.get(modelParent);

            if (existing != null) {
                Set<AbstractElement> mergedElements = new HashSet<AbstractElement>();

                for (AbstractElement newElement : addition.getNewElements()) {
                    boolean wasMerged = false;

                    for (AddElementInfo existingAddition : existing) {
                        if (existingAddition.getMergeDepth() == 0) {
                            continue;
                        }

                        for (AbstractElement existingElement : existingAddition.getNewElements()) {
                            // Checking both directions demands identical attribute sets and equal
                            // or both-absent character data, not just a pattern match.
                            if (nameAndAttributesMatch(newElement, existingElement)
                                && nameAndAttributesMatch(existingElement, newElement)) {

                                mergeElements(existingElement, newElement,
                                    minMergeDepth(existingAddition.getMergeDepth() - 1,
                                        addition.getMergeDepth() - 1));
                                mergedElements.add(newElement);
                                wasMerged = true;
                                break;
                            }
                        }

                        if (wasMerged) {
                            break;
                        }
                    }
                }

                // If every new element was merged, nothing is queued; if only some were, a reduced
                // AddElementInfo replaces the original, keeping its sibling and location.
                if (mergedElements.size() != addition.getNewElements().size()) {
                    if (!mergedElements.isEmpty()) {
                        List<AbstractElement> remainingNewElements =
                            new ArrayList<AbstractElement>(addition.getNewElements());

                        remainingNewElements.removeAll(mergedElements);
                        addition = new AddElementInfo(addition.getSibling(), remainingNewElements,
                            addition.getMergeDepth(), addition.getLocation());
                    }
                    addToMap(fAddMap, modelParent, addition);
                }
            } else {
                addToMap(fAddMap, modelParent, addition);
            }
        }
    }
	
	/**
	 * Moves copyFrom's children under mergeInto and reparents them. Then, while depth remains,
	 * each child that has a later identical sibling is merged into that sibling and dropped, so
	 * the later position survives. E.g. children [x1, x2], both <x id="1">: x1's children go to x2
	 * and x1 is removed.
	 */
	private void mergeElements(AbstractElement mergeInto, AbstractElement copyFrom, int mergeDepth) {
		for (Object childObject : copyFrom.getChildElements()) {
			AbstractElement child = (AbstractElement) childObject;
			mergeInto.addChildElement(child);
			child.setParent(mergeInto);
		}
		
		// Depth is counted down one per level and only zero stops here, so a negative depth keeps
		// collapsing duplicates at every level.
		if (mergeDepth == 0)
			return;
		for (Iterator<AbstractElement> childIterator = mergeInto.getChildElements().iterator(); childIterator.hasNext();) {
			AbstractElement child = childIterator.next();
			AbstractElement potentialMatch = shallowMatch(mergeInto, child, child);	
			if ((potentialMatch != null) && nameAndAttributesMatch(child, potentialMatch)) {
				mergeElements(potentialMatch, child, mergeDepth - 1);
				childIterator.remove();
			}
		}
	}
	
	/**
	 * Only the first child named "path" is used; several modify-elements may resolve to the same
	 * node and are kept in their order.
	 */
	private void processModify(ModifyElement modifyElement) {
		AbstractElement pathElement = getChild(modifyElement, "path"); //$NON-NLS-1$
		if (pathElement == null) {
			foundError(NLS.bind(Messages.getCommonString("ProcessDelta.NoPath"), "modify-element", fDeltaID)); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		AbstractElement toBeModified = deepMatch(fConfigData, pathElement);
		if (toBeModified == null) {
			foundError(NLS.bind(Messages.getCommonString("ProcessDelta.UnresolvedPath"), pathAsShortString(pathElement), fDeltaID)); //$NON-NLS-1$
			return;
		}
		addToMap(fModifyMap, toBeModified, modifyElement);
	}
	
	private void processRemove(AbstractElement removeElement) {
		AbstractElement pathElement = getChild(removeElement, "path"); //$NON-NLS-1$
		if (pathElement == null) {
			foundError(NLS.bind(Messages.getCommonString("ProcessDelta.NoPath"), REMOVE_ELEMENT_TAG, fDeltaID)); //$NON-NLS-1$
			return;
		}
		AbstractElement toBeRemoved = deepMatch(fConfigData, pathElement);
		if (toBeRemoved == null) {
			foundError(NLS.bind(Messages.getCommonString("ProcessDelta.UnresolvedPath"), pathAsShortString(pathElement), fDeltaID)); //$NON-NLS-1$
			return;
		}
		// A removed node's subtree is never copied, so modifications or child additions resolved
		// inside it are not applied, though BEFORE and AFTER additions next to it still are.
		fRemoveSet.add(toBeRemoved);
	}
	
	/**
	 * Output order per parent: FIRST_CHILD groups, then for each base child its BEFORE groups, the
	 * child itself unless removed, and its AFTER groups, then the LAST_CHILD groups, each in
	 * registration order. E.g. base <p><a/></p> with X first, Y after a, Z last gives X, a, Y, Z.
	 */
	private void copyChildrenAndApplyDeltas(AbstractElement source, AbstractElement target) {
		List<AddElementInfo> additions = fAddMap.get(source);
		if (additions == null)
			additions = Collections.emptyList();
		for (AddElementInfo addition : additions) {
			if (addition.getLocation() == Location.FIRST_CHILD)
				applyAddition(target, addition);
		}
		for (Object childObject : source.getChildElements()) {
			AbstractElement child = (AbstractElement) childObject;
			for (AddElementInfo addition : additions) {
				if (child.equals(addition.getSibling()) && addition.getLocation() == Location.BEFORE)
					applyAddition(target, addition);
			}
			if (!fRemoveSet.contains(child))
				copyElementAndApplyDeltas(target, child);
			for (AddElementInfo addition : additions) {
				if (child.equals(addition.getSibling()) && addition.getLocation() == Location.AFTER)
					applyAddition(target, addition);
			}
		}
		for (AddElementInfo addition : additions) {
			if (addition.getLocation() == Location.LAST_CHILD)
				applyAddition(target, addition);
		}
	}
	
	private void applyAddition(AbstractElement parent, AddElementInfo addition) {
		for (AbstractElement newElement : addition.getNewElements()) {
			copyElementAndApplyDeltas(parent, newElement);
		}
	}
	
	/**
	 * The copy takes the parent's namespace rather than the source's, and is built fresh, so base
	 * and addition elements are never placed in the output themselves.
	 */
	private void copyElementAndApplyDeltas(AbstractElement parent, AbstractElement source) {
		ProcessConfigurationElement createdElement = new ProcessConfigurationElement(parent, parent.getNamespaceURI(), source.getName(), null);
		String characterData = source.getCharacterData();
		List<ModifyElement> modifications = fModifyMap.get(source);
		if (modifications == null)
			modifications = Collections.emptyList();
		Set<String> removedAttributes = new HashSet<String>();
		// Attribute removals from all modifications are gathered first, and the last set-text
		// replaces the character data.
		for (ModifyElement modifyElement : modifications) {
			for (IRemoveAttribute removeAttribute : modifyElement.getRemoveAttributes()) {
				removedAttributes.add(removeAttribute.getAttributeName());
			}
			if (modifyElement.getSetText() != null) {
				characterData = modifyElement.getSetText().getText();
			}
		}
		for (String attributeName : source.getAttributeNames()) {
			if (!removedAttributes.contains(attributeName))
				createdElement.modifyAttribute(attributeName, source.getAttribute(attributeName));
		}
		if (characterData != null)
			createdElement.setCharacterData(characterData);
		// Set-attributes run after the copy and the removals, so an attribute that is both removed
		// and set ends up with the set value.
		for (ModifyElement modifyElement : modifications) {
			for (ISetAttribute setAttribute : modifyElement.getSetAttributes()) {
				createdElement.modifyAttribute(setAttribute.getAttributeName(), setAttribute.getAttributeValue());
			}
		}
		parent.addChildElement(createdElement);
		// The new element is attached before its own children are built, and the source element is
		// the key for any nested deltas.
		copyChildrenAndApplyDeltas(source, createdElement);
	}
	
	/**
	 * Returns the first direct child with that name, or null.
	 */
	private static AbstractElement getChild(AbstractElement parent, String name) {
		for (Object childObject : parent.getChildElements()) {
			AbstractElement child = (AbstractElement) childObject;
			if (child.getName().equals(name))
				return child;
		}
		return null;
	}
	
	/**
	 * Problems are only collected; processing continues with the next instruction or with a
	 * fallback value.
	 */
	private void foundError(String message) {
		fProblems.add(new Status(IStatus.ERROR, "com.ibm.team.process.common", message)); //$NON-NLS-1$
	}
	
	
	/**
	 * A negative depth stands for no limit, so only the non-negative one counts: (-2, 3) gives 3,
	 * (1, 4) gives 1, and two negatives give the second.
	 */
	private int minMergeDepth(int a, int b) {
		if (a < 0)
			return b;
		if (b < 0)
			return a;
		return Math.min(a, b);
	}
	
	/**
	 * The list keeps insertion order, which fixes the output order of additions that share a
	 * parent and location.
	 */
	private static <T> void addToMap(Map<AbstractElement, List<T>> map, AbstractElement key, T newValue) {
		List<T> existing = map.get(key);
		if (existing == null) {
			existing = new ArrayList<T>();
			map.put(key, existing);
		}
		existing.add(newValue);
	}
	
	/**
	 * Returns null for an element without children.
	 */
	private static AbstractElement lastChild(AbstractElement element) {
		List<AbstractElement> children = element.getChildElements();
		if (children.isEmpty())
			return null;
		return children.get(children.size() - 1);
	}

	/**
	 * Follows only the last child at each level for the message, e.g. <path><a
	 * id="1"><b/></a></path> gives a[id="1"]/b; a path without children gives "[empty]".
	 */
	private static String pathAsShortString(AbstractElement root) {
		if (root.getChildElements().isEmpty())
			return "[empty]"; //$NON-NLS-1$
		StringBuilder result = new StringBuilder();
		pathAsShortString(result, lastChild(root));
		return result.toString();
	}
	
	private static void pathAsShortString(StringBuilder buffer, AbstractElement element) {
		buffer.append(element.getName());
		String[] attributeNames = element.getAttributeNames();
		if (attributeNames.length > 0) {
			buffer.append('[');
			for (String name : attributeNames) {
				buffer.append(name).append("=\"").append(element.getAttribute(name)).append("\","); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			// Drops the trailing comma left after the last attribute.
			buffer.deleteCharAt(buffer.length() - 1);
			buffer.append(']');
		}
		if (!element.getChildElements().isEmpty()) {
			buffer.append('/');
			pathAsShortString(buffer, lastChild(element));
		}
	}

}
