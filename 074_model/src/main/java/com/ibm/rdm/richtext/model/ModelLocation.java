package com.ibm.rdm.richtext.model;

/**
 * A location in the model: a flow element and a non-negative offset within it.
 */
public class ModelLocation {
	/**
	 * Never null, enforced by the constructor.
	 */
	public final FlowType model;
	/**
	 * Never negative, enforced by the constructor; for example 0 is the start of the model.
	 */
	public final int offset;

	/**
	 * Throws IllegalArgumentException on a null model or a negative offset.
	 */
	public ModelLocation(FlowType model, int offset) {
		// Rejecting bad input here lets readers of both fields skip null and range checks.
		if (model == null || offset < 0)
			throw new IllegalArgumentException();
		// Both fields are final, so a location cannot change once built.
		this.model = model;
		this.offset = offset;
	}
}
