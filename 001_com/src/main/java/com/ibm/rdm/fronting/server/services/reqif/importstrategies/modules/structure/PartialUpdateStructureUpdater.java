package com.ibm.rdm.fronting.server.services.reqif.importstrategies.modules.structure;

import com.google.common.base.Optional;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecHierarchy;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.Specification;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.IModuleUpdater;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.impl.ModuleUpdater;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDImportMapping;
import com.ibm.rdm.fronting.server.services.uid.MappingValue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;

public class PartialUpdateStructureUpdater implements IReqIfModuleStructureUpdateStrategy {
	
	//The updated artifact states are in the reqIfPackage, the map contains all the 
	//original resources ids mapped to their uris
	private Map<String, String> wrappedResourceMap = new HashMap<String, String>();
	private Map<String, String> idToUriMap = new HashMap<String, String>();
	private Map<String, BigInteger> idToResourceUriMap = new HashMap<String,BigInteger>();
	private boolean structureUpdate;
	private ReqIfPackage reqIfPackage;
	
	public PartialUpdateStructureUpdater(ReqIfPackage reqIfPackage) {
		this.reqIfPackage = reqIfPackage;
	}
	
	@Override
	public void setWrappedResourceIdToUriMap(
			Map<String, String> wrappedResourceMap) {
		this.wrappedResourceMap = wrappedResourceMap;		
	}

	@Override
	public void setIdToUriMap(Map<String, String> idToUriMap) {
		this.idToUriMap = idToUriMap;
	}
	
	@Override
	public void setIdToResourceUriMap(
			Map<String, BigInteger> idToResourceUriMap) {
		this.idToResourceUriMap = idToResourceUriMap;
	}

	/**
	 * The module uri is not used by this strategy.
	 */
	@Override
	public void setModuleUri(String moduleUri) {
	}

	//Call with a new object each time or call with a copy of the binding
	//as it has state variables.
	IAlternateIDImportMapping idMappingForImport = null;
	@Override
	public void setIdMappingForImport(
			IAlternateIDImportMapping idMappingForImport) {
		this.idMappingForImport = idMappingForImport;
	}

	@Override
	public void setImplicitDeletes(boolean implicitDeletes) {
	}
	
	public void visitBinding(Binding inBinding) {
		Binding.IBindingTreeVisitor visitor = new Binding.IBindingTreeVisitor() {
			@Override
			public void visit(Binding binding,
					com.ibm.rdm.fronting.server.common.modules.Binding.IBindingTreeVisitor.VisitorState state) {
				// Debug traversal that prints each binding url to standard output.
				System.out.println(binding.getUrl());
			}};
		inBinding.accept(visitor);
	}

	
	
	public SpecObject getSpecObjectForHierarchy(SpecHierarchy hierarchy) {
		String specHierarchyObjectRef = hierarchy.getSpecHierarchyObject();
		return reqIfPackage.getSpecObjectByIdentifier(specHierarchyObjectRef);
	}

	public Boolean isHeading(SpecObject specObject) {
		// Spec objects without extended metadata are treated as non-headings.
		Boolean isHeading = false;
		if (specObject.getExtendedMetadata() != null) {
			isHeading = specObject.getExtendedMetadata().isHeading();
		}
		return isHeading;
	}

	public Binding createBindingForSpecObject(Artifact artifact, SpecObject specObject) {
		Binding binding = new Binding();
		Model model = artifact.getModel();
		String urlForIdentifier = getUrlForIdentifier(specObject.getIdentifier());
		// The artifact url is overwritten with the mapped url, which may be null when no real
		// mapping exists.
		artifact.setUrl(urlForIdentifier);
		Binding fromModelBinding = Binding.fromModel(model, urlForIdentifier);
		binding.setUrl(fromModelBinding.getUrl());
		binding.setHeading(isHeading(specObject));
		
		// With a core spec object reference, the bound artifact comes from idToUriMap; the
		// identifier is then looked up by that artifact uri and may be null if either map lacks
		// the key.
		if ((specObject.getExtendedMetadata() != null) && (specObject.getExtendedMetadata().getCoreSpecObjectRef() != null)) {
			String coreSpecObjectRef = specObject.getExtendedMetadata().getCoreSpecObjectRef();
			String boundArtifactUri = idToUriMap.get(coreSpecObjectRef);
			binding.setBoundArtifact(boundArtifactUri);
			BigInteger uuid = idToResourceUriMap.get(boundArtifactUri);
			binding.setBoundIdentifier(uuid);
		} else {
			//no core spec ref BUT see if the spec object id is in the range of ids that are modules
			MappingValue mappedValueForID = idMappingForImport.getMappedValueForID(specObject.getIdentifier());
			if ((mappedValueForID != null) && (mappedValueForID.getBoundArtifact() != null)) {
				String boundArtifactUri = mappedValueForID.getBoundArtifact();
				binding.setBoundArtifact(boundArtifactUri);
				BigInteger uuid = idToResourceUriMap.get(boundArtifactUri);
				binding.setBoundIdentifier(uuid);
			}
		}		
		return binding;
	}
	
	String searchUrl = null;
	
	Binding storedBinding = null;

	public void visitBindingStructureAndRetrieveByBoundArtifactUrl(Binding inBinding) {
		//TODO Clearly this would not scale - consider populating the incoming repsonse data structures
		//with a map to make retrieving the binding by the bound artifact url a cheap operation
		Binding.IBindingTreeVisitor visitor = new Binding.IBindingTreeVisitor() {
			@Override
			public void visit(Binding binding,
					com.ibm.rdm.fronting.server.common.modules.Binding.IBindingTreeVisitor.VisitorState state) {
				// Bindings without a bound artifact are skipped so a null searchUrl never matches
				// them.
				if ((binding.getBoundArtifact() != null) && (binding.getBoundArtifact().equals(searchUrl))) {
					storedBinding = binding;
				}
			}};
		inBinding.accept(visitor);
	}
	
	public Optional<Binding> getExistingBinding(String url, String identifier, Binding rootBinding) {
		Optional<Binding> existingBinding = Optional.absent();
		Binding binding = rootBinding.find(url);
		if (binding != null) {
			existingBinding = Optional.of(binding);
		} else {
			// The bound-artifact tree scan runs only for wrapped resources; other urls are found
			// only by a direct find.
			if (isWrappedResource(identifier)) {
				// searchUrl and storedBinding are instance fields shared with the visitor, so
				// storedBinding is reset before every scan and the last match in visit order wins.
				searchUrl = url;
				storedBinding = null;
				visitBindingStructureAndRetrieveByBoundArtifactUrl(rootBinding);
				if (storedBinding != null) {
					existingBinding = Optional.of(storedBinding);
				}
			}
		}
		return existingBinding;
	}

	public Boolean isWrappedResource(String identifier) {
		Boolean wrappedResource = false;
		String wrapped = wrappedResourceMap.get(identifier);
		// An empty mapped value counts as not wrapped, the same as a missing key.
		if (wrapped != null && !wrapped.equals("")) {
			wrappedResource=true;
		}
		return wrappedResource;
	}

	public String getUrlForSpecObject(SpecObject specObject) {
		String url = null;
		String wrappedUri = wrappedResourceMap.get(specObject.getIdentifier());
		String reservedUri = idToUriMap.get(specObject.getIdentifier());
		// A wrapped resource uri takes precedence over the reserved uri for the same identifier.
		if (wrappedUri != null) {
			url = wrappedUri;
		} else {
			url = reservedUri;
		}
		return url;
	}

	public Artifact getLocalArtifactForSpecObject(SpecObject specObject) {
		return specObject.getArtifactModel(reqIfPackage);
	}
	
	/**
	 * Linear scan over idToUriMap; returns the key of the first entry whose value matches, or an
	 * empty string when none does. value must not be null.
	 */
	public String identifierForUri(String value) {
		Iterator<Map.Entry<String, String>> iterator = idToUriMap.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			if (value.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return "";
	}

	public void updateOrderingOfChildBindings(Binding nodeBinding, SpecHierarchy packageHierarchyNode) {
	
		List<String> childUrlList = nodeBinding.getChildUrlList(); 
		List<SpecObject> childSpecObjects = reqIfPackage.getHierarchyChildSpecObjects(packageHierarchyNode);
		
		// A child count mismatch, when both lists are non-empty, leaves the binding untouched
		// rather than reordering a partial list.
		if (childUrlList.size() > 0 && childSpecObjects.size() > 0 && childUrlList.size() != childSpecObjects.size()) {
			//Logger Warning - Critical problem with import - need to consider this some more
			return;
		}
		List<Binding> tempChildList = new ArrayList<Binding>();
		boolean reorderRequired = false;
		int packagePosition = 0;
		Iterator<SpecObject> iterator = childSpecObjects.iterator();
		while(iterator.hasNext()) {
			SpecObject specObject = iterator.next();
			String url = getUrlForIdentifier(specObject.getIdentifier());
			int index = childUrlList.indexOf(url);
			// One incoming child without a matching bound url abandons the whole reorder for this
			// node, so no children are dropped.
			if (index == -1) {
				//Logger Warning - Critical problem with import as our model objects dont match
				//reqifs model objects - need to consider this some more
				return;
			} else {
				// tempChildList is built in spec order; with childUrlList [a,b,c] and spec order
				// c,a,b it becomes [c,a,b] and reorderRequired turns true at position 0.
				tempChildList.add(packagePosition, nodeBinding.getChildren().get(index));
				if (!reorderRequired && (index != packagePosition)) {
					reorderRequired = true;
				}
				packagePosition++;
			}	
		}
		
		// Children are replaced and structureUpdate raised only when at least one child changed
		// position.
		if (reorderRequired) {
			nodeBinding.setChildren(tempChildList);
			structureUpdate = true;
		}
	}
	
	
	
	Set<String> classModuleArtifacts = new HashSet<String>();
	
	Specification specification = null;
	
	public void visitPackageHierarchyAndUpdateModuleStructure(SpecHierarchy hierarchyObject, final Binding rootBinding) {
		SpecHierarchy.ISpecHierarchyTreeVisitor visitor = new SpecHierarchy.ISpecHierarchyTreeVisitor() {
			@Override
			public void visit(
					SpecHierarchy hierarchyObject,
					com.ibm.rdm.fronting.server.common.reqif.SpecHierarchy.ISpecHierarchyTreeVisitor.VisitorState state,
					Binding rootBinding) {
				// Identifiers are compared by reference with ROOT_NODE_MARKER, so only the marker
				// instance itself selects the root branch, not an equal string.
				if (hierarchyObject.getIdentifier() == Specification.ROOT_NODE_MARKER) {
					updateOrderingOfChildBindings(rootBinding, hierarchyObject);
				} else {
					String packageParentBindingUrl = null;
					SpecObject packageParent = null;
					SpecObject packageObject = getSpecObjectForHierarchy(hierarchyObject);
					classModuleArtifacts.add(packageObject.getIdentifier());
					boolean parentIsRoot = false;
					if (state.getParent().getIdentifier() == Specification.ROOT_NODE_MARKER) {
						packageParentBindingUrl = rootBinding.getUrl();
						parentIsRoot = true;
					} else {
						packageParent = getSpecObjectForHierarchy(state.getParent());
						packageParentBindingUrl = idToUriMap.get(packageParent.getIdentifier());
					}
					String url = getUrlForSpecObject(packageObject);
					//Does a binding exist for this uri
					Optional<Binding> existingBinding = getExistingBinding(url, packageObject.getIdentifier(), rootBinding);
					if (existingBinding.isPresent()) {
						//TODO Does the parent of the incoming binding match the location of the
						//module hierarchy binding that we want to insert the current node.
						String existingParentBindingUrl = existingBinding.get().getParentBinding();
						
						// Only a binding whose recorded parent differs from the hierarchy parent
						// is a move candidate; with matching parents it falls through to
						// reordering only.
						if (packageParentBindingUrl != null && !existingParentBindingUrl.equals(packageParentBindingUrl)) {
							//The parent - does she still exist or have we imported it since
							//everywhere that it used to be is no longer in the package.
							Optional<Binding> existingParentBinding = getExistingBinding(existingParentBindingUrl,packageObject.getIdentifier(),rootBinding);
							Optional<Binding> newParentBinding = Optional.absent();
							if (parentIsRoot) {
								newParentBinding = Optional.of(rootBinding);
							} else {
								newParentBinding = getExistingBinding(packageParentBindingUrl,packageObject.getIdentifier(),rootBinding);
							}
							if (existingParentBinding.isPresent() && newParentBinding.isPresent()) {
								boolean parentIsInPackage = false;
								// The root binding always counts as still present; any other old
								// parent must still be a spec object in the incoming specification
								// before the binding is moved away from it.
								if (existingParentBindingUrl.equals(rootBinding.getUrl())) {
									parentIsInPackage = true;
								} else {
									//TODO for efficiency the key here should be the uri...and we should covert the id to uri 
									//outside of the loop
									String existingParentIdentifier = identifierForUri(existingParentBindingUrl);
									// specification is set in prepareStructureUpdate, so this
									// visitor must only run after that assignment.
									parentIsInPackage = specification.containsSpecObject(existingParentIdentifier);
								}
								if (parentIsInPackage) {
									//Move the binding to it's new parent
									existingParentBinding.get().getChildren().remove(existingBinding.get());
									// state.getChild() is treated as 1-based, so it is shifted
									// down by one to get the insertion index among the new
									// parent's children.
									newParentBinding.get().addChildAtLocation(state.getChild() -1, existingBinding.get());
									existingBinding.get().setParentBinding(newParentBinding.get().getUrl());
									structureUpdate = true;
									// After a move the visit stops here, so the moved binding's
									// own children are not reordered on this pass.
									return;
								}
							}
						}
						updateOrderingOfChildBindings(existingBinding.get(), hierarchyObject);
					} else {
						//We need to create a new binding. We need a model object in order to create it
						Artifact artifact = getLocalArtifactForSpecObject(packageObject);
						Binding newBinding = createBindingForSpecObject(artifact, packageObject);
						if (state.getParent().getIdentifier() == Specification.ROOT_NODE_MARKER) {
							rootBinding.addChildAtLocation(state.getChild() - 1, newBinding);
							structureUpdate = true;
						} else {
							SpecObject parentObject = getSpecObjectForHierarchy(state.getParent());
							Optional<Binding> existingParentBinding = getExistingBinding(getUrlForSpecObject(parentObject),parentObject.getIdentifier(),rootBinding);
							if (existingParentBinding.isPresent()) {
								existingParentBinding.get().addChildAtLocation(state.getChild() - 1, newBinding);
								structureUpdate = true;
							}
						}
					}
				}								
			}
		};
		hierarchyObject.accept(visitor, rootBinding);
	}
	
	@Override
	public Binding prepareStructureUpdate(Module incomingModule, Module existingModule, Specification incomingSpecification, Set<String> moduleArtifacts) {
		//Create a deep copy of the existing module - update will be committed later
		Binding existingRootBinding = existingModule.getRoot().deepCopy();
		this.specification = incomingSpecification;
		visitPackageHierarchyAndUpdateModuleStructure(incomingSpecification.getRootedChildren(), existingRootBinding);
		//Update modules artifacts here
		moduleArtifacts.addAll(classModuleArtifacts);
		return existingRootBinding;
	}

	//At the very end the client can use this to see if an update operations should be applied
	@Override
	public boolean structureUpdateRequired() {
		// Set by any reorder, move or insertion during prepareStructureUpdate; stays false if the
		// copy was never changed.
		return structureUpdate;
	}

	public String getUrlForIdentifier(String identifier) {
		if (identifier != null) {
			MappingValue mappedValueForID = idMappingForImport.getMappedValueForID(identifier);
			if (mappedValueForID != null) {
				// This placeholder uri marks an id mapping with no real resource behind it, so
				// callers get null as for an unmapped id.
				if ("http://dummy".equals(mappedValueForID.getUri())) {
					//This mapping doesn't really exist - Upstream code is indicating that it is a valid id/upi mapping,
					//but it is not really as the id not corresponding to a resource uri
					return null;
				} else {
					return mappedValueForID.getUri();
				}
			}
		}
		return null;
	}
	
	//At the very end of the update this will be called if structureUpdateRequired returns true.
	//Up until this point the client of this class will be performing structure updates against a 
	//copy of the the binding for the package. Each incoming hierarchy node will be processed until
	//they have all been visited. Therefore three possible operations can occur
	//  1) The hierarchy node points to a binding that already exists in the structure and its parent
	//  is still the node that was under but needs to be reordered amongst its siblings
	//  2) The hierarchy node points to a binding that already exists in the structure and its parent
	//  has changed, but its current parent is still in the hierarchy and the new parent is present so the
	//  binding needs to be moved.
	//  3) The hierarchy points to a node that doesn't already exist, so a new module and binding needs
	//     to be created and inserted in the hierarchy. 
	@Override
	public void commitStructureUpdate(InternalHttpExecutionContext context, Binding rootBinding, String jfsContext) throws Exception {
		IModuleUpdater moduleUpdater = ModuleUpdater.create(context, new NullProgressMonitor());
		// Pushes the whole prepared binding tree in one call.
		moduleUpdater.updateAllModuleBindings(rootBinding, jfsContext, false, false);
	}

}
