package com.ibm.rdm.ba.bpmn.extensions.validation;

import com.ibm.rdm.base.Annotation;
import com.ibm.rdm.richtext.model.Link;

import org.eclipse.emf.common.util.EList;
import org.eclipse.gmf.runtime.notation.Diagram;

/**
 * Contract for checking the values held by BPMN extension elements; each method reports validity
 * as a boolean rather than throwing.
 */
public interface ExtensionsValidator {

	
	/**
	 * @return true if all the validations pass
	 */
	public boolean validate();

	/**
	 * Validates a list of diagrams
	 * 
	 * @param value
	 *            list of diagrams
	 * @return true if the list is valid
	 */
	public boolean validateDiagram(
			EList<Diagram> value);

	/**
	 * Validates a single diagram
	 */
	public boolean validateDiagram(Diagram value);

	/**
	 * Validates a list of tag strings.
	 */
	public boolean validateTags(
			EList<String> value);

	/**
	 * Validates a list of rich text links.
	 */
	public boolean validateLink(EList<Link> value);

	/**
	 * Validates a list of annotations.
	 */
	public boolean validateAnnotation(
			EList<Annotation> value);

	public boolean validateDescription(String value);

	public boolean validateName(String value);

	public boolean validateID(String value);

}
