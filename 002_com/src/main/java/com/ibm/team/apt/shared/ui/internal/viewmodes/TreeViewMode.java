/*
 * Shows plan elements as a tree whose parent links come from a configurable reference attribute
 * (the parent link by default), with an inverse attribute for children and optional OSLC link
 * attributes. GraphNodeCreator builds and caches GraphElementInfo nodes, links each one to the
 * parents that analyzeParents accepts, and queues referenced children missing from the model for
 * background or on-demand loading. GraphElementInfo.computePaths walks parent links breadth-first
 * to get every root-to-element path, and picks a preferred root when only loops remain.
 * TreeViewMode reads the configuration, declares the attributes the model must load, and rebuilds
 * the view structure on each delta. MoveHandler and CreateHandler turn drops and item creation
 * into edits of the reference attributes.
 */
package com.ibm.team.apt.shared.ui.internal.viewmodes;

import com.ibm.jdojo.base.dojo;
import com.ibm.jdojo.lang.DojoObject;
import com.ibm.jdojo.lang.annotations.Inline;
import com.ibm.jdojo.lang.reflection.Undefined;
import com.ibm.jdojo.repository.web.client.init.InitializationData;
import com.ibm.jdojo.util.IMappable;
import com.ibm.jdojo.util.JSArrays;
import com.ibm.jdojo.util.JSMap;
import com.ibm.jdojo.util.JSNumbers;
import com.ibm.jdojo.util.JSSet;
import com.ibm.jdojo.util.NLS;
import com.ibm.team.apt.api.client.IPlanElement;
import com.ibm.team.apt.api.client.IPlanElementDelta;
import com.ibm.team.apt.api.client.IPlanItem;
import com.ibm.team.apt.api.client.IPlanModel;
import com.ibm.team.apt.api.client.IPlanningAttributeDelta;
import com.ibm.team.apt.api.client.IPlanningAttributeIdentifier;
import com.ibm.team.apt.api.client.IReferenceCreator;
import com.ibm.team.apt.api.client.internal.IExecutionEnvironment;
import com.ibm.team.apt.api.client.internal.IFuture;
import com.ibm.team.apt.api.client.internal.IPlanningClient;
import com.ibm.team.apt.api.client.internal.PlanningAttributeIdentifierImpl;
import com.ibm.team.apt.api.client.util.Flag;
import com.ibm.team.apt.api.common.IUIItem;
import com.ibm.team.apt.api.common.IUIItemHandle;
import com.ibm.team.apt.api.common.ItemType;
import com.ibm.team.apt.api.common.Severity;
import com.ibm.team.apt.api.common.UIItemHandle;
import com.ibm.team.apt.api.common.planning.IConfigurationElement;
import com.ibm.team.apt.api.common.planning.IPlanInclusion;
import com.ibm.team.apt.api.common.planning.IProgressMonitor;
import com.ibm.team.apt.api.common.planning.NullProgressMonitor;
import com.ibm.team.apt.api.common.repository.Endpoint;
import com.ibm.team.apt.api.common.repository.ILinkType;
import com.ibm.team.apt.api.common.repository.IReference;
import com.ibm.team.apt.api.common.repository.IReferences;
import com.ibm.team.apt.api.common.workitem.IWorkItem;
import com.ibm.team.apt.api.common.workitem.IWorkItemType;
import com.ibm.team.apt.api.ui.essentials.tags.CustomMarkerTag;
import com.ibm.team.apt.api.ui.structure.GroupElementIdentifier;
import com.ibm.team.apt.api.ui.structure.IConfigurationElementFactory;
import com.ibm.team.apt.api.ui.structure.IGroupProvider;
import com.ibm.team.apt.shared.client.internal.model.PlanElement;
import com.ibm.team.apt.shared.client.internal.model.attributes.HumanReadableNewRankingAttribute;
import com.ibm.team.apt.shared.client.internal.util.Future;
import com.ibm.team.apt.shared.client.internal.util.PlanLoadingState;
import com.ibm.team.apt.shared.ui.internal.columns.PlanColumnProvider;
import com.ibm.team.apt.shared.ui.internal.utils.CreateResponse;
import com.ibm.team.apt.shared.ui.internal.utils.MoveResponse;
import com.ibm.team.apt.shared.ui.structure.UIItemGroupElement;
import com.ibm.team.rtc.foundation.api.ui.essentials.ICreateHandler;
import com.ibm.team.rtc.foundation.api.ui.essentials.IModificationPolicy;
import com.ibm.team.rtc.foundation.api.ui.essentials.IMoveHandler;
import com.ibm.team.rtc.foundation.api.ui.internal.util.CompositeCreateHandler;
import com.ibm.team.rtc.foundation.api.ui.internal.util.CompositeMoveHandler;
import com.ibm.team.rtc.foundation.api.ui.model.IViewEntry;
import com.ibm.team.rtc.foundation.api.ui.model.IViewEntryTag;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModel;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelReader;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelUpdater;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration is read once in the constructor, but the reference creators are set only when
 * inputChanged runs with a model; until then isOslcLinkType reports false. Move and create
 * handlers are built on first request and then reused.
 */
public class TreeViewMode extends CommonViewMode {

	/**
	 * Extends the base element-info cache with graph links and holds state shared by every node it
	 * creates: the chosen roots, the loop markers, the pending handles to load and a token counter
	 * that lets only the latest scheduled load run.
	 */
	public static class GraphNodeCreator extends ElementInfoCreator {

		/**
		 * Result of analyzeParents: the parents to link this node to, and whether the element's
		 * inverse references must be checked for children that are not yet in the model.
		 */
		public static class ParentInfo {
			public IPlanElement[] parentsInHierarchy;
			public boolean hasToFetchHierarchy;
		}

		protected static final int tokenPoolBeforeCreateElements = 0;

		protected final TreeViewMode fViewMode;

		/**
		 * Nodes that computePaths picked to break a loop; isRoot treats them as roots even though
		 * they have parents, and they stay chosen for the life of this creator.
		 */
		protected TypedJSSet<GraphElementInfo> fPreferredRoots = new TypedJSSet<GraphElementInfo>();
		/**
		 * Maps a node to the search path on which a repeated edge was found; computeTags reads it
		 * to add the loop marker to that node's entry.
		 */
		protected TypedJSMap<GraphElementInfo, IPlanElement[]> fNodesOnLoops = new TypedJSMap<GraphElementInfo, IPlanElement[]>();

		/**
		 * Taken from the first load's monitor and reused by every later load, so beginTask runs
		 * once and later batches report to the same task.
		 */
		IProgressMonitor fAdditionalItemMonitor;

		/**
		 * Split into two halves: one half is reported when the items have been fetched, the other
		 * when their plan elements have been created.
		 */
		private final int ADDITIONAL_ITEM_TOTAL_TICKS = 10;

		/**
		 * When true, missing children found for an existing node are loaded only once that node's
		 * children are resolved, instead of being queued for a background load at once.
		 */
		public boolean fFetchOutplacedChildrenOnDemand;

		public GraphNodeCreator(TreeViewMode creator) {
			fViewMode = creator;
			// Both conditions must hold: no shown column depends on accumulated time, and the
			// initialization data sets the flag. This runs from inside the TreeViewMode
			// constructor, so it may read only state set by the base constructor.
			fFetchOutplacedChildrenOnDemand = fViewMode.viewModeSupportsOutplacedChildrenOnDemand()
					&& getFetchingChildrenOnDemandProperty();
		}

		/**
		 * Reads the initialization data registered globally under the class name; the result stays
		 * false when that data or its planning entry is absent.
		 */
		private boolean getFetchingChildrenOnDemandProperty() {
			Object initDataObject = dojo.getObject(InitializationData.class.getName());
			InitializationData initData = (InitializationData) initDataObject;
			boolean fetchOnDemand = false;
			if (initData != null)
			{
				JSMap<?> planning = (JSMap<?>) initData.get("com.ibm.team.apt.service.planningWebUIInitializer"); //$NON-NLS-1$
				if (planning != null) {
					fetchOnDemand = (Boolean) planning.get("fetchOutplacedChildrenOnDemand");
				}
			}
			return fetchOnDemand;
		}

		@Override
		public GraphElementInfo createElementInfo(IPlanElement planElement, IPlanningAttributeIdentifier[] attributes) {
			// A cached node is returned unchanged, so parents and child queries are set up only
			// the first time an element's node is built.
			GraphElementInfo result = (GraphElementInfo) fromCache(planElement);
			if (result == null) {
				result = (GraphElementInfo) super.createElementInfo(planElement, attributes);
				IReferences references = (IReferences) planElement.getAttributeValue(fViewMode.fReferenceAttribute);
				IReferences inverseReferences = (IReferences) planElement
						.getAttributeValue(fViewMode.fInversedReferenceAttribute);

				// Each accepted parent is built through this same method, recursing up the
				// hierarchy, and addParent also records this node among that parent's children.
				IPlanElement[] referencedElements = analyzeParents(result, references.getReferences()).parentsInHierarchy;
				for (IPlanElement referencedElement : referencedElements) {
					GraphElementInfo otherNode = createElementInfo(referencedElement, attributes);
					result.addParent(otherNode);
				}
				// Missing children are looked for only when the element is included or one of its
				// parents leads to an included element within the configured depth; passing false
				// lets them be deferred until the children are resolved on demand.
				if (analyzeParents(result, references.getReferences()).hasToFetchHierarchy) {
					traverseChildren(result, inverseReferences.getReferences(), false);
				}
			}
			return result;
		}

		@Override
		public ElementInfo update(IPlanElementDelta delta, boolean _new) {
			// Links are rebuilt only for a node the base update returned and only when the
			// reference or inverse reference attribute changed.
			GraphElementInfo elementInfo = (GraphElementInfo) super.update(delta, _new);
			if (elementInfo != null) {
				IPlanningAttributeDelta attributeDelta = delta.getAttributeDelta(fViewMode.fReferenceAttribute);
				IPlanningAttributeDelta inverseAttributeDelta = delta
						.getAttributeDelta(fViewMode.fInversedReferenceAttribute);

				if (attributeDelta != null || (inverseAttributeDelta != null)) {
					elementInfo.removeAllParents();
					IReferences references = (IReferences) delta.getPlanElement().getAttributeValue(
							fViewMode.fReferenceAttribute);
					// The _new flag picks the delta's new or old value, so one method can set up
					// either the new or the old parent links; when the old value is Undefined the
					// element's current value is used in both cases.
					if (attributeDelta != null && (attributeDelta.getOldValue() != Undefined.VALUE())) {
						references = (IReferences) (_new ? attributeDelta.getNewValue() : attributeDelta
								.getOldValue());
					}

					IReferences inverseReferences = (IReferences) delta.getPlanElement().getAttributeValue(
							fViewMode.fInversedReferenceAttribute);
					if (inverseAttributeDelta != null && (inverseAttributeDelta.getOldValue() != Undefined.VALUE())) {
						inverseReferences = (IReferences) (_new ? inverseAttributeDelta.getNewValue()
								: inverseAttributeDelta.getOldValue());
					}

					// Passing _new as newOutPlacedChildCreated means that when the new state is
					// being linked, missing children are queued at once rather than deferred to
					// on-demand loading.
					ParentInfo parentInfo = analyzeParents(elementInfo, references.getReferences());
					if (parentInfo.hasToFetchHierarchy) {
						traverseChildren(elementInfo, inverseReferences.getReferences(), _new);
					}

					// Parents are linked through the cache only, so a parent without a cached info
					// is skipped.
					for (IPlanElement planElement : parentInfo.parentsInHierarchy) {
						GraphElementInfo node = (GraphElementInfo) fromCache(planElement);
						if (node != null) {
							elementInfo.addParent(node);
						}
					}
				}
			}
			return elementInfo;
		}

		@Override
		public void removeElementInfo(IPlanElement planElement) {
			// Links are cut in both directions before the base removal, so no parent keeps the
			// removed node in its children list.
			GraphElementInfo fromCache = (GraphElementInfo) fromCache(planElement);
			if (fromCache != null) {
				fromCache.removeAllParents();
			}
			super.removeElementInfo(planElement);
		}

		@Override
		protected GraphElementInfo newInstance(IPlanElement planElement, JSMap<Object> attributeValues) {
			// Hook the base creator calls to build each cached info, so every node this creator
			// caches is a GraphElementInfo.
			return new GraphElementInfo(this, planElement, attributeValues);
		}

		boolean isPreferredRootNode(GraphElementInfo node) {
			return fPreferredRoots.contains(node);
		}

		void makePreferredRootNode(GraphElementInfo node) {
			fPreferredRoots.add(node);
		}

		/**
		 * computeTags treats a null result as not being on a loop.
		 */
		IPlanElement[] isPartOfLoop(GraphElementInfo node) {
			return fNodesOnLoops.get1(node);
		}

		void markNodeAsPartOfLoop(GraphElementInfo node, IPlanElement[] loop) {
			fNodesOnLoops.put(node, loop);
		}

		/**
		 * Walks up the reference attribute depth first and stops at the first included element.
		 * The processed set holds visited identifiers, so a cycle of references ends instead of
		 * recursing forever. Example: A and B not included, C included, A→B→C gives true; A→B→A
		 * gives false.
		 */
		private boolean findAnyIncludedParentElement(IPlanElement element, JSSet processed) {
			boolean includeElement = false;
			String id = element.getIdentifier();

			if (!processed.contains(id)) {
				processed.add(id);
				includeElement = isIncluded(element);
				if (!includeElement) {
					IReferences refs = (IReferences) element.getAttributeValue(fViewMode.fReferenceAttribute);
					if (refs != null) {
						IReference[] references = refs.getReferences();
						for (int i = 0; i < references.length && !includeElement; i++) {
							IReference reference = references[i];
							IUIItemHandle<IUIItem> handle = reference.getItemHandle();

							String uri = reference.getUri();

							IPlanElement parentInHierarchy = null;
							// A reference is resolved by its item handle's id; a reference with
							// only a URI is looked up by URI and then by using the URI as an
							// identifier.
							if (handle != null) {
								parentInHierarchy = fViewMode.fInput.getPlanElement(handle.getItemId());
							} else if (uri != null) {
								parentInHierarchy = fViewMode.fInput.getPlanElementByUri(uri);
								if (parentInHierarchy == null) {
									parentInHierarchy = fViewMode.fInput.getPlanElement(uri);
								}
							}
							if (parentInHierarchy != null) {
								includeElement = findAnyIncludedParentElement(parentInHierarchy, processed);
							}
						}
					}
				}
			}
			return includeElement;

		}

		/**
		 * With the plain parent attribute every resolved parent is accepted; for other link types
		 * a parent is kept only when it or one of its ancestors is included in the plan.
		 */
		public boolean elementShouldBeIncluded(IPlanElement element) {
			// for the parent hierarchy every parent is included; otherwise some ancestor
			// has to be included in the plan
			boolean includeElement = IPlanItem.PARENT.getId() == fViewMode.fReferenceAttribute.getId();

			if (!includeElement) {
				JSSet processed = new JSSet();
				includeElement = findAnyIncludedParentElement(element, processed);
			}
			return includeElement;
		}

		/**
		 * hasToFetchHierarchy starts as whether the element itself is included. Every resolved
		 * parent can turn it on through the depth check, even a parent that is not collected
		 * because it has no included ancestor.
		 */
		public ParentInfo analyzeParents(ElementInfo elementInfo, IReference[] parentReferences) {
			IPlanElement planElement = elementInfo.getPlanElement();
			ParentInfo result = new ParentInfo();
			result.parentsInHierarchy = JSArrays.create();
			// Kept across iterations, so after the loop it holds the result of the last lookup
			// made; the OSLC fallback below runs only when that is null, for example when the
			// element has no references.
			IPlanElement parentInHierarchy = null;
			result.hasToFetchHierarchy = isIncluded(planElement);

			for (int i = 0; i < parentReferences.length; i++) {
				IReference reference = parentReferences[i];
				IUIItemHandle<IUIItem> handle = reference.getItemHandle();
				String uri = reference.getUri();

				if (handle != null) 
				{
					parentInHierarchy = fViewMode.fInput.getPlanElement(handle.getItemId());
				} 
				else if (uri != null) 
				{
					//It is possible when you put in the tracks list an item that is not in the plan, the parent handler is null but only the uri is defined
					parentInHierarchy = fViewMode.fInput.getPlanElementByUri(uri);
					if (parentInHierarchy == null) {
						parentInHierarchy = fViewMode.fInput.getPlanElement(uri);
					}
				}

				if (parentInHierarchy != null) {
					if (elementShouldBeIncluded(parentInHierarchy)) {
						JSArrays.push(result.parentsInHierarchy, parentInHierarchy, new IPlanElement[0]);
					}

					result.hasToFetchHierarchy = result.hasToFetchHierarchy
							|| hasToFetchHierarchyForOutPlacedElement(parentInHierarchy);
				}

			}
			// in case the primary link direction is used (for tracks etc.) we need
			// to query the inverse link (contributes to)
			if (fViewMode.fOslcReferenceAttribute != null && parentInHierarchy == null) {
				@SuppressWarnings("unchecked")
				IUIItemHandle<IUIItem>[] oslcInverseHandles = ((IUIItemHandle<IUIItem>[]) planElement
						.getAttributeValue(fViewMode.fOslcInversedReferenceAttribute));
				if (oslcInverseHandles != null && oslcInverseHandles.length > 0) {
					for (IUIItemHandle<IUIItem> oslcInverseHandle : oslcInverseHandles) {
						parentInHierarchy = fViewMode.fInput.getPlanElement(oslcInverseHandle.getItemId());
						if (parentInHierarchy != null) {
							JSArrays.push(result.parentsInHierarchy, parentInHierarchy, new IPlanElement[0]);
							result.hasToFetchHierarchy = result.hasToFetchHierarchy
									|| hasToFetchHierarchyForOutPlacedElement(parentInHierarchy);
						}
					}
				}
			}

			return result;
		}

		/**
		 * Collects handles for child references that do not resolve to a plan element, then either
		 * defers them to on-demand loading or queues them for a background load.
		 */
		private void traverseChildren(ElementInfo elementInfo, IReference[] childReferences, boolean newOutPlacedChildCreated) {
			IUIItemHandle<IUIItem>[] missingInverseHandles = (IUIItemHandle<IUIItem>[]) JSArrays.create();

			for (int i = 0; i < childReferences.length; i++) {
				IReference reference = childReferences[i];

				IPlanElement element = null;
				IUIItemHandle<IUIItem> handle = reference.getItemHandle();
				if (handle != null) {
					element = fViewMode.fInput.getPlanElement(handle.getItemId());
				} else {
					String uri = reference.getUri();
					element = fViewMode.fInput.getPlanElementByUri(uri);
					if (element == null) {
						element = fViewMode.fInput.getPlanElement(uri);
						// A URI-only reference that resolves to nothing gets a change-request
						// handle built from its URI, so the item store can fetch it; a URI
						// reference found by URI keeps a null handle and is not collected.
						Object object = UIItemHandle.itemHandleFrom(ItemType.CmChangeRequest, uri);
						handle = (IUIItemHandle<IUIItem>) object;
					}
				}

				if (element == null) {
					JSArrays.push(missingInverseHandles, handle, new IUIItemHandle[0]);
				}
			}

			// in case the primary link direction is used (for tracks etc.) we need
			// to query the inverse link (contributes to)
			if (fViewMode.fOslcReferenceAttribute != null) {
				IPlanElement planElement = elementInfo.getPlanElement();
				@SuppressWarnings("unchecked")
				IUIItemHandle<IUIItem>[] oslcHandles = (IUIItemHandle<IUIItem>[]) planElement
						.getAttributeValue(fViewMode.fOslcReferenceAttribute);
				if (oslcHandles != null && oslcHandles.length > 0) {
					for (IUIItemHandle<IUIItem> oslcHandle : oslcHandles) {
						IPlanElement oslcReference = fViewMode.fInput.getPlanElement(oslcHandle.getHandleValue());
						if (oslcReference == null) {
							oslcReference = fViewMode.fInput.getPlanElement(oslcHandle.getItemId());
							if (oslcReference == null) {
								JSArrays.push(missingInverseHandles, oslcHandle, new IUIItemHandle[0]);
							}
						}
					}
				}
			}

			// Deferred only when on-demand fetching is enabled and this call is not setting up a
			// new state; otherwise the handles go to the background queue.
			if (missingInverseHandles.length != 0) {
				if (fFetchOutplacedChildrenOnDemand && !newOutPlacedChildCreated) {
					setChildrenResolveCallback(elementInfo, missingInverseHandles);
				} else {
					queue(missingInverseHandles);
				}
			}

		}

		/**
		 * Checks if has to get the hierarchy corresponding to parentOfOutPlacedItem upgin the links. Basically and by
		 * default has to get the hierarchy corresponding to the new element added.
		 */
		public boolean hasToFetchHierarchyForOutPlacedElement(IPlanElement parentOfOutPlacedItem) {

			int level = getLevel(parentOfOutPlacedItem);
			// an element whose fetched hierarchy doesn't pass through any included element doesn't need to be shown,
			// therefore doesn't need fetch the hierarchy.
			if (level == 0) {
				return false;
			}

			if (fViewMode.fDepth == -1) {
				return true;
			}

			return (level + 1 >= fViewMode.fDepth) ? false : true;
		}

		/**
		 * Follows only the first cached parent of each node. Example: an element that is not
		 * included whose first parent is included yields 2; reaching an element without a cached
		 * node or without parents before any included one yields 0.
		 */
		public int getLevel(IPlanElement planElement) {
			// keep moving up, within the cache, until finds an included element or find that there is no more outplaced elements. Returns the level calculated 
			// to check if the element really has to be included (the new planElement) and fetched and setted with its parents
			boolean foundIncludedElement = false;
			int level = 1;
			while (planElement != null && !(foundIncludedElement = isIncluded(planElement))) {
				level++;
				GraphElementInfo node = (GraphElementInfo) fromCache(planElement);
				planElement = (node != null && node.getParents().length > 0) ? node.getParents()[0].getPlanElement()
						: null;
			}

			return (foundIncludedElement) ? level : 0;
		}

		/**
		 * Elements reached through the OSLC inverse link count as included whatever their
		 * inclusion attribute says.
		 */
		protected boolean isIncluded(IPlanElement planElement) {
			/*
			 * elements which are returned based on the OSLC selector are first-class citizens, inclusion attribute
			 * doesn't matter
			 */
			if (fViewMode.isOslcLinkType() && fViewMode.isOslcElement(planElement)) {
				return true;
			}
			return ((IPlanInclusion) planElement.getAttributeValue(IPlanItem.INCLUSION)).isIncluded();
		}


		/**
		 * Token counter for the scheduled loads of queued items.
		 */
		int fTokenPool = 0;

		/**
		 * Queues a set of work items for loading. Queued items are later loaded by {@link #load(IProgressMonitor)}
		 */
		private void queue(IUIItemHandle<IUIItem>[] additionalPlanElements) {
			// Handles accumulate across queue calls until load takes and clears them, so workers
			// skipped for an old token lose nothing.
			if (fAdditionalPlanElements == null) {
				fAdditionalPlanElements = JSArrays.create();
			}
			JSArrays.pushArray(fAdditionalPlanElements, additionalPlanElements);
			schedule(++fTokenPool);
		}

		private void schedule(final int token) {
			IExecutionEnvironment env = fViewMode.fPlanningClient.getExecutionEnvironment();
			// The token is captured at scheduling time and compared when the worker runs; the
			// delay is 0.
			env.newWorkerWithProgress(new WorkerWithProgress() {
				public void run(IProgressMonitor monitor) {
					if (token == fTokenPool) {
						GraphNodeCreator.this.load(monitor);
					}
				}
			}).schedule(0);
		}

		/**
		 * Loads the queue with additional items
		 * 
		 * @param monitor
		 *            the progress monitor to report to
		 */
		final void load(IProgressMonitor monitor) {

			// setup progress monitor
			if (fAdditionalItemMonitor == null) {
				// beginTask is called only for the first monitor handed in; later loads keep
				// reporting to it even if they were given another monitor.
				fAdditionalItemMonitor = monitor;
				fAdditionalItemMonitor.beginTask("The plan is ready to use. Loading additional child items",
						ADDITIONAL_ITEM_TOTAL_TICKS);
			}

			// The pending handles are taken and cleared before fetching, so handles queued while
			// this fetch runs start a new batch.
			IUIItemHandle<IUIItem>[] itemHandles = fAdditionalPlanElements;
			fAdditionalPlanElements = null;

			// Failures from fetching or creating are swallowed here; its success branch ends the
			// shared monitor.
			final IFuture.IResultCallback<Object> onError = new IFuture.IResultCallback<Object>() {
				public void onThrowable(Throwable throwable) {
					// errors are ignored here
				}

				public void onSuccess(Object result) {
					fAdditionalItemMonitor.done();
					// this is the regular exit
				}
			};

			// After the fetch half the ticks are reported and plan elements are created for the
			// returned items.
			IFuture.IResultCallback<IUIItem[]> onItems = new IFuture.IResultCallback<IUIItem[]>() {
				public void onSuccess(IUIItem[] planItems) {
					fAdditionalItemMonitor.worked(ADDITIONAL_ITEM_TOTAL_TICKS / 2);
					createPlanElements(planItems, onError);
				}

				public void onThrowable(Throwable throwable) {
					onError.onThrowable(throwable);
				}
			};
			// The background progress indicator is turned off before the fetch starts.
			PlanLoadingState.setShowBackgroundProgress(false);
			IFuture<IUIItem[], Object> future = Future.newInstance(onItems, onError, new NullProgressMonitor());
			fViewMode.fPlanningClient.getItemStore().withItems(itemHandles, future, Flag.IgnoreNotFoundItem);
		}

		final void createPlanElements(IUIItem[] planItems, final IFuture.IResultCallback<Object> onError) {
			// Snapshot of the token: the monitor is finished here only if no queue call happened
			// meanwhile, otherwise the later load is left to finish it.
			final int tokenPoolBeforeCreateElements = fTokenPool;
			final IFuture.IResultCallback<IPlanElement[]> onNewPlanElements = new IFuture.IResultCallback<IPlanElement[]>() {
				public void onSuccess(IPlanElement[] planElements) {
					fAdditionalItemMonitor.worked(ADDITIONAL_ITEM_TOTAL_TICKS / 2);

					if (tokenPoolBeforeCreateElements == fTokenPool) {
						fAdditionalItemMonitor.done();
					}
				}

				public void onThrowable(Throwable throwable) {
				}
			};

			IFuture.IResultCallback<Object> onNewPlanElementsError = new IFuture.IResultCallback<Object>() {
				public void onSuccess(Object result) {
				}

				public void onThrowable(Throwable throwable) {
					onError.onThrowable(throwable);
				}
			};

			IFuture<IPlanElement[], Object> future = Future.newInstance(onNewPlanElements, onNewPlanElementsError,
					new NullProgressMonitor());
			// Elements are created with the view's dependent attributes, so their references and
			// inclusion are loaded for createElementInfo and analyzeParents.
			fViewMode.fInput.createPlanElements(planItems, fViewMode.getDependentAttributes(), future);
		}

		private IUIItemHandle<IUIItem>[] fAdditionalPlanElements;

		/**
		 * Stores a callback on the node instead of loading now; when the node's children are
		 * resolved the callback loads these handles and completes the given future.
		 */
		private void setChildrenResolveCallback(ElementInfo elementInfo, final IUIItemHandle<IUIItem>[] additionalHandles) {
			elementInfo.setChildrenResolveCallback(new IPlanElementCallback() {

				@Override
				public void translateCallback(Future<Void, Void> future) {
					loadDelayedItems(additionalHandles, future);
				}
			});
		}

		/**
		 * Loads the given items when the children of an element are resolved on demand and completes the future
		 * once their plan elements are created.
		 */
		final void loadDelayedItems(final IUIItemHandle<IUIItem>[] additionalHandles,
				final Future<Void, Void> future) {
			final IFuture.IResultCallback<Object> onError = new IFuture.IResultCallback<Object>() {
				public void onThrowable(Throwable throwable) {
				}

				public void onSuccess(Object result) {
				}
			};

			IFuture.IResultCallback<IUIItem[]> onItems = new IFuture.IResultCallback<IUIItem[]>() {
				public void onSuccess(IUIItem[] planItems) {
					createPlanElements2(planItems, onError, future);
				}

				public void onThrowable(Throwable throwable) {
					onError.onThrowable(throwable);
				}
			};
			PlanLoadingState.setShowBackgroundProgress(false);
			IFuture<IUIItem[], Object> future2 = Future.newInstance(onItems, onError, new NullProgressMonitor());
			fViewMode.fPlanningClient.getItemStore().withItems(additionalHandles, future2, Flag.IgnoreNotFoundItem);
		}

		/**
		 * Emitted inline as a call to success(null) on the future, completing the on-demand
		 * request without a value.
		 */
		@Inline("${future}.success(null)")
		public native void translateCallback(Object future);

		/**
		 * same as 'createPlanElements' but used only for delayed childret loadings
		 */
		final void createPlanElements2(IUIItem[] planItems, final IFuture.IResultCallback<Object> onError,
				final Future<Void, Void> future) {

			// The on-demand future completes only after the plan elements have been created, so
			// the children are in the model when it resolves.
			IFuture.IResultCallback<IPlanElement[]> onNewPlanElements = new IFuture.IResultCallback<IPlanElement[]>() {
				public void onSuccess(IPlanElement[] planElements) {
					translateCallback(future);
				}

				public void onThrowable(Throwable throwable) {
				}
			};

			IFuture<IPlanElement[], Object> future2 = Future.newInstance(onNewPlanElements, onError,
					new NullProgressMonitor());
			fViewMode.fInput.createPlanElements(planItems, fViewMode.getDependentAttributes(), future2);
		}

	}

	/**
	 * Graph node holding parent and child arrays; addParent and removeParent always change both
	 * sides, so each parent link has a matching child link.
	 */
	public static class GraphElementInfo extends ElementInfo {
		/**
		 * The array is never replaced; it is filled and emptied in place only through other nodes'
		 * addParent and removeParent.
		 */
		private final GraphElementInfo[] fChildren = new GraphElementInfo[0];
		protected GraphElementInfo[] fParents = new GraphElementInfo[0];
		protected final GraphNodeCreator fCreator;

		public GraphElementInfo(GraphNodeCreator creator, IPlanElement planElement, JSMap<Object> attributeValues) {
			super(planElement, attributeValues);
			fCreator = creator;
		}

		/**
		 * No duplicate check: adding the same parent twice stores two links, and removeParent
		 * later removes every copy.
		 */
		public void addParent(GraphElementInfo node) {
			JSArrays.push(fParents, node, new GraphElementInfo[0]);
			JSArrays.push(node.fChildren, this, new GraphElementInfo[0]);
		}

		public void removeAllParents() {
			if (fParents.length > 0) {
				// Iterates over a copy, because removeParent splices fParents while the loop runs.
				for (GraphElementInfo info : JSArrays.slice(fParents, 0)) {
					removeParent(info);
				}
			}
		}

		public void removeParent(GraphElementInfo node) {
			for (int i = 0; i < node.fChildren.length; i++) {
				if (node.fChildren[i] == this) {
					JSArrays.splice(node.fChildren, i, 1);
					// Stepping back after a splice re-checks the same index, so every occurrence
					// is removed, not just the first.
					i--;
				}
			}

			for (int i = 0; i < fParents.length; i++) {
				if (fParents[i] == node) {
					JSArrays.splice(fParents, i, 1);
					i--;
				}
			}
		}

		/**
		 * A node is a root when it has no parents or was picked as preferred root to break a loop.
		 */
		public boolean isRoot() {
			if (fParents.length != 0 && !isChosenRoot()) {
				return false;
			}
			return true;
		}

		public boolean isChosenRoot() {
			return fCreator.isPreferredRootNode(this);
		}

		public GraphElementInfo[] getParents() {
			return fParents;
		}

		public GraphElementInfo[] getChildren() {
			return fChildren;
		}

		/**
		 * Keyed by the node the search leaves, so the visited set records nodes already climbed
		 * from; visitNeighbours checks it with a fresh instance, so matching depends on this
		 * identifier.
		 */
		private static class SearchStateEdge extends DojoObject implements IMappable {
			private final String key;

			public SearchStateEdge(GraphElementInfo source) {
				this.key = source.getIdentifier();
			}

			public String getIdentifier() {
				return key;
			}
		}

		/**
		 * One partial path of the search: the node reached, the elements from the start node up to
		 * it, and the edges taken on this path only.
		 */
		private static class SearchState extends DojoObject {
			GraphElementInfo fCurrentNode;
			IPlanElement[] fPath;
			TypedJSSet<SearchStateEdge> fVisited;

			SearchState(GraphElementInfo currentNode, IPlanElement[] path, TypedJSSet<SearchStateEdge> visited) {
				fCurrentNode = currentNode;
				fPath = path;
				fVisited = visited;
			}

			/**
			 * Copies the path and the visited set so branches after a fork do not share them; the
			 * current node is shared and replaced by the caller.
			 */
			SearchState doClone() {
				IPlanElement[] newPath = JSArrays.slice(fPath, 0);
				TypedJSSet<SearchStateEdge> newVisited = new TypedJSSet<SearchStateEdge>();
				newVisited.addAll(fVisited.toArray());
				return new SearchState(fCurrentNode, newPath, newVisited);
			}
		}

		@Override
		public IPlanElement[][] computePaths() {
			SearchState[] statesQueue = new SearchState[0];
			SearchState[] loopingStates = new SearchState[0];
			SearchState[] finishedStates = new SearchState[0];
			SearchState currentState = new SearchState(this, new IPlanElement[] { getPlanElement() },
					new TypedJSSet<SearchStateEdge>());

			// a chosen root also continues to its parents
			if (currentState.fCurrentNode.isChosenRoot()) {
				visitNeighbours(statesQueue, loopingStates, currentState);
			}
			JSArrays.push(statesQueue, currentState, new SearchState[0]);

			// search for more roots
			while (statesQueue.length > 0) {
				currentState = (SearchState) JSArrays.shift(statesQueue);
				if (currentState.fCurrentNode.isRoot()) {
					JSArrays.push(finishedStates, currentState, new SearchState[0]);
				} else {
					visitNeighbours(statesQueue, loopingStates, currentState);
				}
			}

			// Only when no root was reached at all is the first looping node made a preferred
			// root; loops found beside a real root are only marked.
			if (finishedStates.length == 0 && loopingStates.length > 0) {
				currentState = (SearchState) JSArrays.shift(loopingStates);
				fCreator.makePreferredRootNode(currentState.fCurrentNode);
				return computePaths();
			} else {
				IPlanElement[][] paths = new IPlanElement[0][];
				for (SearchState s : finishedStates) {
					// Each path starts at this element, and paths are kept when depth is
					// unlimited, the element is not reached through the OSLC inverse link, or its
					// included element lies within the configured depth; kept paths are reversed
					// to run root first.
					PlanElement pathElement = (PlanElement) s.fPath[0];
					//consider if pathElement is included on all levels.  OSLC element are not included
					//in the plan and their parentes are located between the top level iems and the 
					//path element. The parents, if defined are only included on leve depth.
					boolean isIncludedInAllDepths = !fCreator.fViewMode.isOslcElement(pathElement);
					int depth = getDepthOfPlanElement(s.fPath);
					if (fCreator.fViewMode.fDepth == -1 || isIncludedInAllDepths || (depth <= fCreator.fViewMode.fDepth)) {
						JSArrays.reverse(s.fPath);
						JSArrays.push(paths, s.fPath, new IPlanElement[0][]);
					}
				}
				return paths;
			}

		}

		/**
		 * Without an OSLC link type, returns the 1-based position of the first included element in
		 * the path, or 0; for path X, Y, Z with only Y included that is 2. For OSLC it counts from
		 * the first included element to the end: 4 elements with the second included give 3.
		 */
		protected int getDepthOfPlanElement(IPlanElement[] parents) {
			int level = 1;
			boolean isIncluded = false;
			if (fCreator.fViewMode.isOslcLinkType()) {
				level = parents.length;
				for (int i = 0; i < parents.length; i++) {
					IPlanElement element = parents[i];
					isIncluded = fCreator.isIncluded(element);
					if (isIncluded) {
						break;
					} else {
						level--;
					}
				}
			} else {
				while (level <= parents.length && !(isIncluded = fCreator.isIncluded(parents[level - 1]))) {
					level++;
				}

			}
			return (isIncluded) ? level : 0;
		}

		/**
		 * For each parent: if the current node was already left on this path the state is set
		 * aside as looping and the node is marked; otherwise a clone moves to the parent, records
		 * the edge and extends the path.
		 */
		private void visitNeighbours(SearchState[] statesQueue, SearchState[] loopingStates, SearchState currentState) {
			for (GraphElementInfo nextNode : currentState.fCurrentNode.fParents) {
				SearchStateEdge nextEdge = new SearchStateEdge(currentState.fCurrentNode);
				if (currentState.fVisited.contains(nextEdge)) {
					JSArrays.push(loopingStates, currentState, new SearchState[0]);
					fCreator.markNodeAsPartOfLoop(currentState.fCurrentNode, currentState.fPath);
				} else {
					SearchState nextState = currentState.doClone();
					nextState.fCurrentNode = nextNode;
					nextState.fVisited.add(nextEdge);
					JSArrays.push(nextState.fPath, nextNode.getPlanElement(), new IPlanElement[0]);
					JSArrays.push(statesQueue, nextState, new SearchState[0]);
				}
			}
		}

	}

	public static class TreeViewModeAttrs {
		public IPlanningAttributeIdentifier fReferenceAttribute;
		public IMoveHandler fMoveHandler;
		public ICreateHandler fCreateHandler;
		public IReferenceCreator fReferenceCreator;

		public native TreeViewModeAttrs fReferenceAttribute(IPlanningAttributeIdentifier attr);

		public native TreeViewModeAttrs fMoveHandler(IMoveHandler attr);

		public native TreeViewModeAttrs fCreateHandler(ICreateHandler attr);

		public native TreeViewModeAttrs fReferenceCreator(IReferenceCreator attr);
	}

	/**
	 * Attribute holding an element's parent references; taken from the attribute parameter, else
	 * the plain parent attribute.
	 */
	public final IPlanningAttributeIdentifier fReferenceAttribute;
	/**
	 * Attribute read for children: the children attribute by default, the reference attribute
	 * itself when configured as none, else the configured attribute.
	 */
	public final IPlanningAttributeIdentifier fInversedReferenceAttribute;
	/**
	 * Forward OSLC attribute; null unless configured or the reference attribute is tracks, and
	 * null turns off all OSLC handling here.
	 */
	public final IPlanningAttributeIdentifier fOslcReferenceAttribute;
	public final IPlanningAttributeIdentifier fOslcInversedReferenceAttribute;
	/**
	 * Number of levels shown; -1 stands for all. Example: all gives -1, "3" gives 3, no parameter
	 * gives 2.
	 */
	private final int fDepth;
	private IMoveHandler fMoveHandler;
	private ICreateHandler fCreateHandler;
	protected IReferenceCreator fReferenceCreator;
	private IReferenceCreator fInverseReferenceCreator;
	private final TreeViewConfiguration fConfig;
	/**
	 * Descoped filter handed to each model set through setInput or inputChanged.
	 */
	private IPlanModel.IDescopedFilter fOutplacedFilter;

	public TreeViewMode(IPlanningClient planningClient, IConfigurationElement config, IGroupProvider groupProvider,
			PlanColumnProvider columnProvider, IConfigurationElementFactory configurationElementFactory) {
		super(planningClient, config, groupProvider, columnProvider);
		// The creator is built before the attribute fields below are assigned; its constructor
		// reads only the column provider, and the attributes are read later when elements are
		// built.
		setElementInfoCreator(new GraphNodeCreator(this));
		this.fReferenceAttribute = getReferenceAttribute(config);
		this.fInversedReferenceAttribute = getInverseReferenceAttribute(config, fReferenceAttribute);
		this.fOslcReferenceAttribute = getOslcReferenceAttribute(config, fReferenceAttribute);
		this.fOslcInversedReferenceAttribute = getOslcInverseReferenceAttribute(config, fOslcReferenceAttribute);
		String levelsValue = config.getParameter("depth");
		this.fDepth = levelsValue != null ? ("all".equals(levelsValue) ? -1
				: JSNumbers.parseInt(levelsValue)) : 2;
		this.fMoveHandler = null;
		this.fCreateHandler = null;
		this.fConfig = createTreeConfiguration(config);
	}

	/**
	 * Children can not be fetched on demand when an accumulated time column is shown.
	 */
	protected boolean viewModeSupportsOutplacedChildrenOnDemand() {
		if (fColumnProvider != null) {
			IPlanningAttributeIdentifier[] dependentAttributes = fColumnProvider.getDependentAttributes();
			for (IPlanningAttributeIdentifier dependentAttribute : dependentAttributes) {
				if (dependentAttribute.getId() == IPlanItem.ACCUMULATED_TIME.getId()
						|| dependentAttribute.getId() == IPlanItem.ACCUMULATED_TIME_READ_ONLY.getId()) {
					return false;
				}
			}
			return true;
		}
		return true;
	}

	private TreeViewConfiguration createTreeConfiguration(IConfigurationElement configuration) {
		return new TreeViewConfiguration(configuration);
	}

	public IPlanningAttributeIdentifier getReferenceAttribute(IConfigurationElement config) {
		String attributeId = config.getParameter("attribute");
		return attributeId != null ? new PlanningAttributeIdentifierImpl(attributeId) : IPlanItem.PARENT;
	}

	private IPlanningAttributeIdentifier getInverseReferenceAttribute(IConfigurationElement config,
			IPlanningAttributeIdentifier referenceAttribute) {
		String inversedAttributeId = config.getParameter("inversedAttribute");
		if (inversedAttributeId == null) {
			return IPlanItem.CHILDREN;
		} else if ("none".equals(inversedAttributeId)) {
			return referenceAttribute;
		} else {
			return new PlanningAttributeIdentifierImpl(inversedAttributeId);
		}
	}

	public TreeViewConfiguration getConfiguration() {
		return fConfig;
	}

	/**
	 * Returns the attribute for accessing the OSLC link in the direction that would be used for a TrackView. In the
	 * case of an essential attribute we assume the corresponding oslc_tracks attribute, otherwise no OSLC attribute if
	 * defined.
	 */
	private IPlanningAttributeIdentifier getOslcReferenceAttribute(IConfigurationElement config,
			IPlanningAttributeIdentifier referenceAttribute) {
		String oslcAttributeId = config.getParameter("oslcAttribute");

		if (oslcAttributeId != null) {
			return new PlanningAttributeIdentifierImpl(oslcAttributeId);
		} else if (IPlanItem.TRACKS.getId().equals(referenceAttribute.getId())) {
			return IPlanItem.OSLC_TRACKS;
		} else {
			return null;
		}
	}

	/**
	 * Returns the attribute for accessing the OSLC inverse link corresponding to the OSLC link in the primary
	 * direction, if such exists otherwise null.
	 */
	private IPlanningAttributeIdentifier getOslcInverseReferenceAttribute(IConfigurationElement config,
			IPlanningAttributeIdentifier oslcReferenceAttribute) {
		if (oslcReferenceAttribute == null) {
			return null;
		}

		String oslcInverseAttributeId = config.getParameter("oslcInversedAttribute");

		if (oslcInverseAttributeId != null) {
			return new PlanningAttributeIdentifierImpl(oslcInverseAttributeId);
		} else if (IPlanItem.OSLC_TRACKS.getId().equals(oslcReferenceAttribute.getId())) {
			return IPlanItem.OSLC_CONTRIBUTES_TO;
		} else {
			return null;
		}
	}

	@Override
	public IPlanningAttributeIdentifier[] getDependentAttributes() {
		IPlanningAttributeIdentifier[] dependentAttributes = JSArrays.concat(super.getDependentAttributes(),
				fReferenceAttribute, new IPlanningAttributeIdentifier[] { fInversedReferenceAttribute,
						IPlanItem.INCLUSION, IPlanItem.ID, IPlanItem.ITEM_TYPE });

		if (fColumnProvider != null) {
			dependentAttributes = JSArrays.concat(dependentAttributes, fColumnProvider.getDependentAttributes(),
					new IPlanningAttributeIdentifier[0][]);
		}
		if (IPlanItem.PARENT.getId() == fReferenceAttribute.getId()
				|| IPlanItem.PARENT.getId() == fInversedReferenceAttribute.getId()) {
			dependentAttributes = JSArrays.concat(dependentAttributes, IPlanModel.PARENTS_INCLUSION_ATTRIBUTE,
					new IPlanningAttributeIdentifier[0]);
		}
		if (fOslcReferenceAttribute != null) {
			dependentAttributes = JSArrays.concat(dependentAttributes, fOslcReferenceAttribute,
					new IPlanningAttributeIdentifier[] { fOslcInversedReferenceAttribute });
		}
		return dependentAttributes;
	}

	@Override
	public void inputChanged(IViewModel viewModel, Object planModel) {
		super.inputChanged(viewModel, planModel);
		if (fInput != null) {
			fInput.setDescopedFilter(fOutplacedFilter);
			fReferenceCreator = (IReferenceCreator) fInput.findAttribute(fReferenceAttribute).getAdapter(
					IReferenceCreator.class);
			fInverseReferenceCreator = (IReferenceCreator) fInput.findAttribute(fInversedReferenceAttribute).getAdapter(
					IReferenceCreator.class);
			notifyHierarchyChanged();
		}
	}

	/**
	 * Tells the ranking attribute which reference attribute forms the hierarchy; skipped when the
	 * model lacks that attribute or a subclass reports no tree hierarchy.
	 */
	protected void notifyHierarchyChanged() {
		Object attribute = fInput.findAttribute(IPlanItem.HUMAN_READABLE_NEW_RANKING);
		if (attribute != null && isTreeHierarchy()) {
			HumanReadableNewRankingAttribute readableRankingAttribute = (HumanReadableNewRankingAttribute) attribute;
			readableRankingAttribute.setReferenceAttribute(fReferenceAttribute);
		}
	}

	protected boolean isTreeHierarchy() {
		return true;
	}

	/**
	 * Returns <code>true</code> if this model is disposed <code>false</code> otherwise.
	 * 
	 * @return true or false.
	 */
	final boolean isDisposed() {
		if (fViewModel == null) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the model and its filter but, unlike inputChanged, does not resolve the reference
	 * creators.
	 */
	public void setInput(IPlanModel model) {
		fInput = model;
		if (fInput != null) {
			fInput.setDescopedFilter(fOutplacedFilter);
		}
	}

	public void setOutplacedItemMarker(IPlanModel.IDescopedFilter outplacedItemMarker) {
		fOutplacedFilter = outplacedItemMarker;
	}

	/**
	 * Built once: a base handler, if any, is combined with this tree's handler in a composite,
	 * base first; otherwise the tree handler is used alone.
	 */
	@Override
	public IMoveHandler getMoveHandler() {
		if (fMoveHandler == null) {
			IMoveHandler upper = super.getMoveHandler();
			if (upper == null) {
				fMoveHandler = createMoveHandler();
			} else {
				CompositeMoveHandler composite = new CompositeMoveHandler();
				composite.add(upper);
				composite.add(createMoveHandler());
				fMoveHandler = composite;
			}
		}
		return fMoveHandler;
	}

	@Override
	public ICreateHandler getCreateHandler() {
		if (fCreateHandler == null) {
			ICreateHandler upper = super.getCreateHandler();
			if (upper == null) {
				fCreateHandler = createCreateHandler();
			} else {
				CompositeCreateHandler composite = new CompositeCreateHandler();
				composite.add(upper);
				composite.add(createCreateHandler());
				fCreateHandler = composite;
			}
		}
		return fCreateHandler;
	}

	/**
	 * Adds only the infos that includeInView accepts; the rest get no view entry here.
	 */
	protected void doRefreshContent(IViewModelUpdater updateAccessor, ElementInfo[] elementInfos) {
		ElementInfo[] infos = elementInfos;
		ElementInfo treeNode = null;
		int length = elementInfos.length;
		for (int i = 0; i < length; i++) {
			treeNode = infos[i];
			if (includeInView(treeNode)) {
				doAddElement(updateAccessor, treeNode);
			}
		}
	}

	/**
	 * True when the element has at least one inverse OSLC handle; always false without an inverse
	 * OSLC attribute.
	 */
	protected boolean isOslcElement(IPlanElement element) {
		if (fOslcInversedReferenceAttribute == null) {
			return false;
		}
		@SuppressWarnings("unchecked")
		IUIItemHandle<IUIItem>[] oslcInverseHandles = ((IUIItemHandle<IUIItem>[]) element
				.getAttributeValue(fOslcInversedReferenceAttribute));
		return oslcInverseHandles != null && oslcInverseHandles.length > 0;
	}

	/**
	 * Hides an element only when it is not included and has no parent references; for OSLC link
	 * types elements reached through the inverse OSLC link are also shown. Example: an element not
	 * in the plan with one parent link is shown.
	 */
	protected boolean includeInView(ElementInfo treeNode) {
		IPlanInclusion inclusion = (IPlanInclusion) treeNode.getAttributeValue(IPlanItem.INCLUSION);
		IReferences references = (IReferences) treeNode.getAttributeValue(fReferenceAttribute);

		// for OSLC elements the parents are not always set
		if (isOslcLinkType()) {
			if (!isOslcElement(treeNode.getPlanElement()) && !inclusion.isIncluded() && references.getReferences().length <= 0) {
				return false;
			} else {
				return true;
			}
		} else {
			if (!inclusion.isIncluded() && references.getReferences().length <= 0) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Adds (remove == false) or removes (remove == true) the queued elements and all their descendants in the view.
	 * 
	 * @param queue
	 *            the elements to start from
	 * @param updateAccessor
	 *            the update accessor
	 * @param remove
	 *            whether to remove instead of add
	 */
	private void modifyTree(IPlanElement[] queue, IViewModelUpdater updateAccessor, boolean remove) {
		TypedJSSet<ElementInfo> visited = new TypedJSSet<ElementInfo>();
		while (queue.length > 0) {
			IPlanElement head = queue[0];
			JSArrays.splice(queue, 0, 1);

			GraphElementInfo elementInfo = (GraphElementInfo) getElementInfoCreator().fromCache(head);
			if (elementInfo != null && !visited.contains(elementInfo)) {
				visited.add(elementInfo);
				if (remove) {
					doRemoveElement(updateAccessor, elementInfo);
				} else {
					doAddElement(updateAccessor, elementInfo);
				}
				for (GraphElementInfo info : elementInfo.getChildren()) {
					JSArrays.push(queue, info.getPlanElement(), new IPlanElement[0]);
				}
			}
		}
	}

	/**
	 * Adapt structure on change.
	 * 
	 * @param delta
	 *            the delta
	 * @param updateAccessor
	 *            the update accessor
	 */
	protected void onChangeUpdateStructure(IPlanElementDelta delta, IViewModelUpdater updateAccessor) {
		// add the element below its new parents
		getElementInfoCreator().update(delta, true);
		modifyTree(new IPlanElement[] { delta.getPlanElement() }, updateAccessor, false);

		// remove the element from below its old parents
		getElementInfoCreator().update(delta, false);
		modifyTree(new IPlanElement[] { delta.getPlanElement() }, updateAccessor, true);

		// reestablish the links to the new parents
		getElementInfoCreator().update(delta, true);
	}

	/**
	 * Adds an information marker for nodes on a loop, listing each loop element as type label and
	 * id; for example two items give "Task 12, Story 7", and an element without a type gives an
	 * empty label.
	 */
	@Override
	protected IViewEntryTag<?>[] computeTags(GroupElementIdentifier groupId, ElementInfo elementInfo) {

		IViewEntryTag<?>[] result = super.computeTags(groupId, elementInfo);

		GraphElementInfo node = (GraphElementInfo) elementInfo;
		IPlanElement[] loop = ((GraphNodeCreator) getElementInfoCreator()).isPartOfLoop(node);
		if (loop != null) {
			String msg = "";
			int len = loop.length;
			for (int i = 0; i < len; i++) {
				IWorkItemType type = (IWorkItemType) loop[i].getAttributeValue(IPlanItem.ITEM_TYPE);
				String label = type == null ? ""
						: NLS.bind("${0} ${1}", ((IWorkItemType) loop[i].getAttributeValue(IPlanItem.ITEM_TYPE))
								.getLabel(), loop[i].getAttributeValue(IPlanItem.ID));
				if (i + 1 < len) {
					msg += NLS.bind("${0}, ", label);
				} else {
					msg += label;
				}
			}
			JSArrays.push(
					result,
					new CustomMarkerTag(new Object(), Severity.INFO, NLS.bind(
							"This work item is part of a loop: ${0}", msg)), new IViewEntryTag[0]);
			return result;
		}

		return result;

	}

	protected IMoveHandler createMoveHandler() {
		return new MoveHandler(this);
	}

	public static class MoveHandler extends DojoObject implements IMoveHandler {

		final TreeViewMode fViewMode;

		public MoveHandler(TreeViewMode viewMode) {
			fViewMode = viewMode;
		}

		/**
		 * Returns null when the target or any source is not a plan item or no parent changes, and
		 * DENY when the link is not user modifiable, the target lies in a moved subtree, or a new
		 * work item would be moved under an OSLC link.
		 */
		public IMoveResponse canMove(IMoveRequest request, IViewModelReader readAccessor) {
			if (!(request.getTarget().getElement() instanceof IPlanElement)) {
				return null;
			}
			if (!fViewMode.isUserModifiableType()) {
				// The tree views that have a reference attribute which is not modifiable by the
				// user must refuse any attempt to move planItems:
				return MoveResponse.DENY;
			}
			IPlanElement newParent = null;
			// A drop onto the target makes the target the new parent; a drop before or after makes
			// the target's parent the new parent, which stays null at top level.
			if (request.getLocation() == IModificationPolicy.Location.Child) {
				// dropped ON target:
				newParent = (IPlanElement) request.getTarget().getElement();
			} else {
				// dropped BEFORE or AFTER target:
				IViewEntry<?> parent = readAccessor.getParent(request.getTarget());
				if (parent.getElement() instanceof IPlanElement || parent.getElement() instanceof UIItemGroupElement) {
					newParent = (IPlanElement) parent.getElement();
				}
			}

			MoveResponseData[] data = new MoveResponseData[0];
			// Only topmost selected entries are moved, so selected descendants travel with their
			// selected ancestor.
			List<IViewEntry<?>> source = selectSourceRoots(request.getSource(), readAccessor);
			for (IViewEntry<?> viewEntry : source) {
				if (!(viewEntry.getElement() instanceof IPlanElement)) {
					return null;
				}
				IPlanElement oldParent = null;
				IPlanItem planItem = (IPlanItem) ((IPlanElement) viewEntry.getElement()).getAdapter(IPlanItem.class);
				if (planItem == null) {
					return null;
				}

				IViewEntry<?> parent = readAccessor.getParent(viewEntry);
				if (parent.getElement() instanceof IPlanElement) {
					oldParent = (IPlanElement) parent.getElement();
				}
				IViewEntry<?> candidate = request.getTarget();
				// Walks up from the target; meeting the moved element means the drop lands on it
				// or in its own subtree.
				while (candidate.getElement() instanceof IPlanElement) {
					if (candidate.getElement() == viewEntry.getElement()) {
						return MoveResponse.DENY;
					}
					candidate = readAccessor.getParent(candidate);
				}
				// Parents are compared by identity, and an entry whose parent does not change adds
				// no move data.
				if (oldParent != newParent) {
					if (fViewMode.isOslcLinkType() && planItem.getWorkItem().isNew()) {
						return MoveResponse.DENY;
					} else {
						JSArrays.push(data,
								new MoveResponseData(newParent, oldParent, (IPlanElement) viewEntry.getElement()),
								new MoveResponseData[0]);
					}
				}
			}
			if (data.length == 0) {
				return null;
			}
			return new MoveResponse(data);
		}

		/**
		 * Each move runs in its own compound change: moving from top level notifies the view of
		 * the element, moving to top level removes the old entry, and then the reference
		 * attributes are rewritten.
		 */
		public void move(IMoveResponse response, final IViewModelUpdater updateAccessor) {
			assert response instanceof MoveResponse;

			final MoveResponseData[] data = (MoveResponseData[]) ((MoveResponse) response).getData();
			final JSMap<MoveResponseData> dataMap = new JSMap<MoveResponseData>();
			// maps the id of each moved element to its move data
			for (int i = 0; i < data.length; i++) {
				MoveResponseData moveResponseData = data[i];
				dataMap.put(moveResponseData.fPlanElement.getIdentifier(), moveResponseData);
			}

			for (final MoveResponseData responseData : data) {
				responseData.fPlanElement.getPlanModel().compoundChange(new ICommand() {

					@SuppressWarnings({ "unchecked", "rawtypes" })
					public <R> ICommandResult<R> doExecute() {
						CompoundCommandResult<R> compoundResult = new CompoundCommandResult<R>();
						if (responseData.fOldParent == null && responseData.fNewParent != null) {
							fViewMode.notifyEntry(new CommonViewMode.ElementInfo(responseData.fPlanElement, null));
						} else if (responseData.fNewParent == null && responseData.fOldParent != null) {
							MoveHandler.this.removeEntryFromOldParent(
									fViewMode.viewEntryMap.get(responseData.fPlanElement.getIdentifier()),
									updateAccessor);
						}

						MoveHandler.this.updateItemReferences(responseData);
						if (fViewMode.isOslcLinkType()) {
							MoveHandler.this.updateOslcReferences(responseData);
						}

						// Each command's result merges the nested results of every moved element
						// in the batch, not only its own.
						compoundResult = compoundResult.merge(new CompoundCommandResult<R>((ICommandResult[]) null));
						compoundResult.add((ICommandResult<R>) ICommandResult.NO_OP);

						for (int i = 0; i < data.length; i++) {
							MoveResponseData moveResponseData = data[i];
							compoundResult = compoundResult.merge(new CompoundCommandResult<R>(
									moveResponseData.fPlanElement.registerNestedCommandResults(null)));
						}

						return ICommandResult.cast(compoundResult);

					}

					public void onCommandExecuted() {

					}

				});
			}
		}

		/**
		 * Only a visible entry is removed from the view.
		 */
		final void removeEntryFromOldParent(IViewEntry<?> entry, IViewModelUpdater updateAccessor) {
			if (entry.isVisible()) {
				updateAccessor.removeEntry(entry);
			}

		}

		/**
		 * Select the top items from the source selection. Select the items whose parent is not in the source selection.
		 * 
		 * @param selection
		 * @param readAccessor
		 * @return a List corresponding the top items of the selected hierarchy.
		 */
		private List<IViewEntry<?>> selectSourceRoots(List<IViewEntry<?>> selection, IViewModelReader readAccessor) {
			List<IViewEntry<?>> roots = new ArrayList<IViewEntry<?>>();

			for (IViewEntry<?> entry : selection) {
				IViewEntry<?> parent = readAccessor.getParent(entry);
				if (selection.indexOf(parent) == -1) {
					roots.add(entry);
				}
			}
			return roots;
		}

		/**
		 * Establishes the references for the new parent, according to the response data.
		 */
		final void updateItemReferences(MoveResponseData responseData) {
			IReferences references = (IReferences) responseData.fPlanElement.getAttributeValue(fViewMode.fReferenceAttribute);
			IReference[] currentReferences = references.getReferences();
			if (responseData.fOldParent != null) {
				for (IReference oldReference : currentReferences) {
					if (oldReference.getItemHandle() != null
							&& oldReference.getItemHandle().getItemId() == responseData.fOldParent.getIdentifier()) {
						references = references.remove(oldReference);
					}
				}
			}
			if (responseData.fNewParent != null && !(responseData.fNewParent instanceof UIItemGroupElement)) {
				IWorkItem sourceItem = ((IPlanItem) responseData.fPlanElement.getAdapter(IPlanItem.class))
						.getWorkItem();
				IWorkItem targetItem = ((IPlanItem) responseData.fNewParent.getAdapter(IPlanItem.class)).getWorkItem();
				IReference newReference = fViewMode.fReferenceCreator.createWithComments(sourceItem,
						sourceItem.getLabel(), targetItem, targetItem.getLabel());
				boolean found = false;
				for (int i = 0; !found && i < currentReferences.length; i++) {
					found = currentReferences[i].isEqual(newReference);
				}
				if (!found) {
					references = references.add(newReference);
				}
			}

			responseData.fPlanElement.setAttributeValue(fViewMode.fReferenceAttribute, references);
		}

		/**
		 * In order to create a bi-directional oslc link you need to set the contributes to (resp. track) attribute on
		 * the source element and the inverse tracks (resp. contributed by) attribute on the target element.
		 */

		final void updateOslcReferences(MoveResponseData responseData) {

			IPlanItem draggedItem = (IPlanItem) responseData.fPlanElement.getAdapter(IPlanItem.class);

			if (responseData.fOldParent != null && draggedItem != null) {
				IReferences oldParentReferences = (IReferences) responseData.fOldParent
						.getAttributeValue(fViewMode.fInversedReferenceAttribute);
				for (IReference reference : oldParentReferences.getReferences()) {
					boolean isReferenceToDraggedItem = (reference.getItemHandle() != null) ? (reference
							.getItemHandle().getItemId() == draggedItem.getUuid()) : (reference.getUri() == draggedItem
							.getUri());
					if (isReferenceToDraggedItem) {
						oldParentReferences = oldParentReferences.remove(reference);
						break;
					}
				}
				responseData.fOldParent.setAttributeValue(fViewMode.fInversedReferenceAttribute, oldParentReferences);
			}

			if (responseData.fNewParent != null && !(responseData.fNewParent instanceof UIItemGroupElement)) {
				IReferences newParentReferences = (IReferences) responseData.fNewParent
						.getAttributeValue(fViewMode.fInversedReferenceAttribute);
				boolean newParentExists = false;

				for (IReference reference : newParentReferences.getReferences()) {
					if (reference.getItemHandle() != null
							&& reference.getItemHandle().getItemId() == responseData.fNewParent.getIdentifier()) {
						newParentExists = true;
						break;
					}
				}
				if (!newParentExists) {
					IPlanItem source = (IPlanItem) responseData.fNewParent.getAdapter(IPlanItem.class);
					IReference newParentReference = fViewMode.fInverseReferenceCreator.createWithComments(
							source.getWorkItem(), source.getWorkItem().getLabel(), draggedItem.getUri(),
							draggedItem.getWorkItem().getLabel());
					responseData.fNewParent.setAttributeValue(fViewMode.fInversedReferenceAttribute,
							newParentReferences.add(newParentReference));
				}

			}
		}

		public boolean isSupported(IModificationPolicy.Location location) {
			return true;
		}
	}

	/**
	 * A null new parent means a move to top level; a null old parent means a move from top level.
	 */
	public static class MoveResponseData extends DojoObject {
		public final IPlanElement fNewParent;
		public final IPlanElement fOldParent;
		public final IPlanElement fPlanElement;

		public MoveResponseData(IPlanElement newParent, IPlanElement oldParent, IPlanElement planElement) {
			fNewParent = newParent;
			fOldParent = oldParent;
			fPlanElement = planElement;
		}

	}

	protected ICreateHandler createCreateHandler() {
		return new CreateHandler(this);
	}

	/**
	 * False until inputChanged has set the reference creator; true when the link's target endpoint
	 * refers to an OSLC resource.
	 */
	protected boolean isOslcLinkType() {
		if (fReferenceCreator == null) {
			return false;
		}
		ILinkType linkType = fReferenceCreator.getLinkType();
		return linkType.getEndpointDescriptor(Endpoint.Target).getReferencedItemType().isOslcResource();
	}

	protected boolean isUserModifiableType() {
		return fReferenceCreator.isUserModifiable();
	}

	private static class CreateHandler extends DojoObject implements ICreateHandler {

		private final TreeViewMode fViewMode;

		public CreateHandler(TreeViewMode viewMode) {
			fViewMode = viewMode;
		}

		/**
		 * Resolves the parent as canMove does but accepts only plan elements; without a parent it
		 * returns null, leaving top-level creation to other handlers.
		 */
		public ICreateResponse canCreate(ICreateRequest request, IViewModelReader readAccessor) {
			if (!(request.getTarget().getElement() instanceof IPlanElement)) {
				return null;
			}
			IPlanElement newParent = null;
			if (request.getLocation() == IModificationPolicy.Location.Child) {
				// dropped ON target:
				newParent = (IPlanElement) request.getTarget().getElement();
			} else {
				// dropped BEFORE or AFTER target:
				IViewEntry<?> parent = readAccessor.getParent(request.getTarget());
				if (parent.getElement() instanceof IPlanElement) {
					newParent = (IPlanElement) parent.getElement();
				}
			}
			if (newParent == null) {
				return null;
			}
			return new CreateResponse(newParent);
		}

		/**
		 * Adds a link from the new element to the parent stored in the response; it returns
		 * without change when either side is not a plan element, there is no work item, or the
		 * parent is not a plan item, and it does not check for an existing link.
		 */
		public void onCreate(ICreateResponse response, Object newItem, IViewModelUpdater updateAccessor) {
			Object data = response.getData();
			if (!(data instanceof IPlanElement && newItem instanceof IPlanElement)) {
				return;
			}
			IPlanElement newPlanElement = (IPlanElement) newItem;
			IWorkItem sourceItem = ((IPlanItem) newPlanElement.getAdapter(IPlanItem.class)).getWorkItem();
			if (sourceItem == null) {
				return;
			}
			IPlanItem parentItem = (IPlanItem) ((IPlanElement) data).getAdapter(IPlanItem.class);
			if (parentItem == null) {
				return;
			}

			IReferences references = (IReferences) newPlanElement.getAttributeValue(fViewMode.fReferenceAttribute);
			IReference newReference = fViewMode.fReferenceCreator.createWithComments(sourceItem, sourceItem.getLabel(),
					parentItem.getWorkItem(), parentItem.getWorkItem().getLabel());
			IReferences newReferences = references.add(newReference);
			newPlanElement.setAttributeValue(fViewMode.fReferenceAttribute, newReferences);
		}

	}

}
