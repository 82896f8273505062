package com.ibm.rdm.ba.infra.ui.editparts;

/**
 * Marks the edit parts that stand for a whole diagram element (a shape or a connection), as
 * opposed to their labels and compartments.
 */
public interface IPrimaryEditPart {
}
