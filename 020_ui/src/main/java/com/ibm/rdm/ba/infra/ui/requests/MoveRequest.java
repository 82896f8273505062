package com.ibm.rdm.ba.infra.ui.requests;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;

/**
 * A request to move model elements into a new container; each element maps to the containment
 * feature it goes into (null for the container's default one).
 */
public class MoveRequest extends AbstractEditCommandRequest {

	/** The type of move requests. */
	public static final String REQ_MOVE_ELEMENT = "move_element"; //$NON-NLS-1$

	private EObject targetContainer;

	/**
	 * A linked map, so iteration follows insertion order. A null value means the container's
	 * default containment feature.
	 */
	private final Map<EObject, EReference> elementsToMove = new LinkedHashMap<EObject, EReference>();

	public MoveRequest(TransactionalEditingDomainImpl editingDomain, EObject targetContainer, EObject elementToMove) {
		super(REQ_MOVE_ELEMENT, editingDomain);
		this.targetContainer = targetContainer;
		// A null element leaves the map empty instead of holding a null key.
		if (elementToMove != null) {
			elementsToMove.put(elementToMove, null);
		}
	}

	public MoveRequest(TransactionalEditingDomainImpl editingDomain, EObject targetContainer,
			Map<? extends EObject, ? extends EReference> elementsToMove) {
		super(REQ_MOVE_ELEMENT, editingDomain);
		this.targetContainer = targetContainer;
		// The entries are copied, so later changes to the caller's map do not reach this request.
		this.elementsToMove.putAll(elementsToMove);
	}

	public EObject getTargetContainer() {
		return targetContainer;
	}

	public void setTargetContainer(EObject targetContainer) {
		this.targetContainer = targetContainer;
	}

	/**
	 * The elements to move, each with the containment feature it goes into or null.
	 */
	public Map<EObject, EReference> getElementsToMove() {
		// The live map is returned, so callers can add or remove elements to move.
		return elementsToMove;
	}

	@Override
	protected String getDefaultLabel() {
		return "Move"; //$NON-NLS-1$
	}
}
