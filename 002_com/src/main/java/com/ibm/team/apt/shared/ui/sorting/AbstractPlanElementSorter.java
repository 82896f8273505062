/*
 * Acts as both the comparator and the move and create handler for plan elements shown in a view
 * model tree, and hands itself out as each handler. canMove and canCreate check a request and pack
 * the target entry and location into response data; move and onCreate unpack that data and pass it
 * to doMoveWithRetry. doMove first looks up the entry of every element inside the sibling's group,
 * or the content root, and only then moves them into consecutive slots beside the sibling. If an
 * entry cannot be found yet, the move is tried once more from a post-update runnable. inputChanged
 * stores the model and plan in protected fields for subclasses.
 */
package com.ibm.team.apt.shared.ui.sorting;

import com.ibm.jdojo.lang.DojoObject;
import com.ibm.jdojo.lang.ScopeVariable;
import com.ibm.jdojo.util.JSArray;
import com.ibm.team.apt.api.client.IPlanElement;
import com.ibm.team.apt.api.client.IPlanModel;
import com.ibm.team.apt.api.ui.structure.IGroupElement;
import com.ibm.team.apt.shared.ui.internal.utils.CreateResponse;
import com.ibm.team.apt.shared.ui.internal.utils.MoveResponse;
import com.ibm.team.rtc.foundation.api.ui.essentials.ICreateHandler;
import com.ibm.team.rtc.foundation.api.ui.essentials.IModificationHandlerProvider;
import com.ibm.team.rtc.foundation.api.ui.essentials.IModificationPolicy;
import com.ibm.team.rtc.foundation.api.ui.essentials.IMoveHandler;
import com.ibm.team.rtc.foundation.api.ui.model.IViewEntry;
import com.ibm.team.rtc.foundation.api.ui.model.IViewEntryComparator;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModel;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelNavigator;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelReader;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelUpdateFunction;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelUpdater;

import java.util.List;

public abstract class AbstractPlanElementSorter extends DojoObject implements IViewEntryComparator, IModificationHandlerProvider,
		IMoveHandler, ICreateHandler {

	public static final int DEFAULT_PRIORITY = 20;

	protected IViewModel fViewModel= null;
	protected IPlanModel fPlan= null;

	/**
	 * The default priority for a modification handler.
	 * 
	 */
	public int getPriority() {
		return DEFAULT_PRIORITY;
	}

	public void inputChanged(IViewModel model, Object newInput) {
		fViewModel= model;
		// The input is cast without a check, so any input that is not an IPlanModel throws
		// ClassCastException here.
		fPlan= (IPlanModel) newInput;
	}
	
	/**
	 * Returns this instance, so the private response data classes below are only ever read back by
	 * the same handler that created them.
	 */
	public IMoveHandler getMoveHandler() {
		return this;
	}
	
	public ICreateHandler getCreateHandler() {
		return this;
	}
	
	/**
	 * Holds what canMove already checked, so move can act on it without checking the request
	 * again.
	 */
	private static class MoveResponseData {
		JSArray<IPlanElement> toMove;
		IViewEntry<?> targetEntry;
		IModificationPolicy.Location location;
		
		public MoveResponseData(JSArray<IPlanElement> toMove, IViewEntry<?> targetEntry, IModificationPolicy.Location location) {
			super();
			this.toMove= toMove;
			this.targetEntry= targetEntry;
			this.location= location;
		}
	}

	public IMoveResponse canMove(IMoveRequest request, IViewModelReader readAccessor) {
		IModificationPolicy.Location location= request.getLocation();
		IPlanElement targetElement= (IPlanElement) request.getTarget().getElement();
		// No move is offered unless the target is a plan element and the drop is Before or After;
		// dropping onto an element as a Child is refused.
		if (! (targetElement instanceof IPlanElement) || !(location == IModificationPolicy.Location.Before || location == IModificationPolicy.Location.After)) {
			return null;
		}

		// move elements
		JSArray<IPlanElement> toMove= null;
		List<IViewEntry<?>> sourceEntries= request.getSource();
		for (IViewEntry<?> sourceEntry : sourceEntries) {
			IPlanElement sourceElement= (IPlanElement) sourceEntry.getElement();
			// Every source plan element is collected except the drop target itself; dragging A and
			// B onto B collects only A.
			if (sourceElement instanceof IPlanElement && sourceElement.getIdentifier() != targetElement.getIdentifier()) {
				if (toMove == null) {
					toMove= new JSArray<IPlanElement>();
				}
				toMove.push(sourceElement);
			}
		}
		// toMove stays null when nothing qualifies, for example when only the target was dragged,
		// and then no move is offered.
		if (toMove != null) {
			return new MoveResponse(new MoveResponseData(toMove, request.getTarget(), location));
		}

		return null;
	}

	public void move(IMoveResponse response, IViewModelUpdater updateAccessor) {
		MoveResponseData data= (MoveResponseData) response.getData();
		doMoveWithRetry(data.toMove, data.targetEntry, data.location, updateAccessor);
	}

	/**
	 * Only Before and After are supported, which matches the checks in canMove.
	 */
	public boolean isSupported(IModificationPolicy.Location location) {
		if (location != IModificationPolicy.Location.Before && location != IModificationPolicy.Location.After) {
			return false;
		}
		return true;
	}

	
	private static class CreateResponseData {
		IViewEntry<?> targetEntry;
		IModificationPolicy.Location location;

		public CreateResponseData(IViewEntry<?> targetEntry, IModificationPolicy.Location location) {
			super();
			this.targetEntry= targetEntry;
			this.location= location;
		}
	}
	
	public ICreateHandler.ICreateResponse canCreate(ICreateRequest request, IViewModelReader readAccessor) {
		IModificationPolicy.Location location= request.getLocation();

		if (location == IModificationPolicy.Location.Before || location == IModificationPolicy.Location.After) {
			return new CreateResponse(new CreateResponseData(request.getTarget(), location));
		}
		// A Child request becomes Before on the first child, so the new item lands at the top of
		// the target's children; a target with no children gets no create response.
		if (location == IModificationPolicy.Location.Child) {
			IViewModelNavigator navigator= readAccessor.getEntryNavigator(true);
			List<IViewEntry<?>> children= navigator.childEntries(request.getTarget());
			if (children.size() == 0) {
				return null;
			} else {
				return new CreateResponse(new CreateResponseData(children.get(0), IModificationPolicy.Location.Before));
			}
		}
		return null;
	}

	public void onCreate(ICreateResponse response, Object newItem, IViewModelUpdater updateAccessor) {
		CreateResponseData data= (CreateResponseData) ((CreateResponse) response).getData();
		// The created item must be an IPlanElement and is wrapped into a one-element array so it
		// can share the move path.
		doMoveWithRetry(JSArray.create((IPlanElement) newItem), data.targetEntry, data.location, updateAccessor);
	}

	private void doMoveWithRetry(final JSArray<IPlanElement> toMove, final IViewEntry<?> siblingEntry, final IModificationPolicy.Location location, IViewModelUpdater updateAccessor) {
		// doMove fails when an entry is not yet in the tree, such as a freshly created item, so
		// the move is deferred until the next model update.
		if (!doMove(toMove, siblingEntry, location, updateAccessor)) {
			final IViewModel viewModel= siblingEntry.getModel();
			// The holder lets the anonymous runnable read the handle, which is only assigned after
			// the runnable has been registered.
			final ScopeVariable<IViewModel.IPostUpdateRunnerHandle> token= new ScopeVariable<IViewModel.IPostUpdateRunnerHandle>(null);
			token.value= viewModel.addPostUpdateRunnable(new IViewModelUpdateFunction<Void, RuntimeException>() {
				public Void run(IViewModelUpdater updateAccessor) throws RuntimeException {
					// The runnable unregisters itself first so it runs a single time; the result
					// of the second doMove is ignored, so an element still missing there is left
					// unmoved.
					viewModel.removePostUpdateRunnable(token.value);
					doMove(toMove, siblingEntry, location, updateAccessor);
					return null;
				}
			}, false);
		}
	}

	/**
	 * moves one or several plan elements based on the specified location and a sibling view that is part of the layout structure
	 * <br>
	 * If a plan element is not found anywhere in the tree, this method returns <code>false</code>, aborts the move operation and does nothing.
	 * @param elements
	 * @param siblingEntry
	 * @param location the location relative to the <code>siblingEntry</code>
	 * @param updateAccessor
	 * @return True in case the <code>elements</code> are moved, false in case they are not found
	 */
	protected boolean doMove(JSArray<IPlanElement> elements, IViewEntry<?> siblingEntry, IModificationPolicy.Location location,
	        IViewModelUpdater updateAccessor) {

		IViewModelNavigator navigator = updateAccessor.getEntryNavigator(false);
		JSArray<IViewEntry<IPlanElement>> entriesToMove = new JSArray<IViewEntry<IPlanElement>>(); 
		// find the group containing the sibling entry, falling back to the content root
		IViewEntry<?> groupEntry = navigator.parentEntryOfType(siblingEntry, IGroupElement.class);
		// Without an enclosing group, entries are searched in the whole content root.
		if (groupEntry == null) {
			groupEntry = updateAccessor.getRootEntry(IViewModel.Domain.Content);
		} 
		// movement is done in two phases: first make sure all entries exist, then move them
		IPlanElement[] planElements = (IPlanElement[]) elements.toArray();
		for (int i = 0; i < planElements.length; i++) {
			IPlanElement planElement = planElements[i];
			@SuppressWarnings("unchecked")
			IViewEntry<IPlanElement> entryToMove = (IViewEntry<IPlanElement>) navigator.findFirstEntryInSubtree(planElement, groupEntry);
			// Returns before any move happens, so a missing element never leaves a partial move
			// behind.
			if (entryToMove == null) {
				return false;
			}
			entriesToMove.push(entryToMove);
		}
		
		// do the actual moving
		for (int i = 0; i < entriesToMove.length; i++) {
			@SuppressWarnings("unchecked")
            IViewEntry<IPlanElement> entryToMove = (IViewEntry<IPlanElement>) entriesToMove.get(i);
			// The sibling's index is read again on every pass because earlier moves may shift it;
			// with the sibling at 3 and After, two entries go to 4 and 5, and with Before they go
			// to 3 and 4.
			int newIndex = navigator.index(siblingEntry) + (location == IModificationPolicy.Location.After ? 1 : 0) + i;
			if (newIndex < 0) {
				newIndex = 0;
			}
			int allSiblingCount = navigator.siblingEntries(siblingEntry).size();
			// when the entries are moved in the order as they are dropped, and newIndex after adding the index is over the
			// number of siblings, this means to just add them at the very end
			if (newIndex > allSiblingCount) {
				// With 5 siblings, a computed index of 7 is clamped to 5, which appends the entry
				// at the end.
				newIndex = allSiblingCount;
			}
			updateAccessor.move(entryToMove, newIndex);
		}
		return true;
	}

	protected ViewEntryPlanElementAdapterFactory.IViewEntryPlanElementAdapter getPlanElementAdapter(IViewEntry<?>... entries) {
		// A new factory is created on each call and adapts the given entries.
		return new ViewEntryPlanElementAdapterFactory().getAdapter(entries);
	}
}
