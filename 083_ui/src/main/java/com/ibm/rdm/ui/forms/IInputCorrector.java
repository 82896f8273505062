package com.ibm.rdm.ui.forms;

/**
 * Implementations can 
 *   * convert the value into another form (e.g. auto prepend a '>')
 *   * verify it is in an acceptable format (e.g. IntCorrector)
 *   * do both (e.g. trims whitespace on Strings, if it is empty return null, otherwise convert to an int and then back to string to verify it is a number)
 *
 */
public interface IInputCorrector<T> {

	/**
	 * Returns the corrected value, or null to reject it. CellEditorEntry then keeps the
	 * uncorrected value.
	 */
	public T correctInput(T input);
			
}
