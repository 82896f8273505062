package com.ibm.rdm.ba.bpmn.extensions.util;

import com.ibm.rdm.ba.resource.CommonAutonameHelper;

import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Names new process elements by their kind plus the first number free among their siblings (Task1,
 * Task2, ...); the process diagrams also ask it for names before the elements are created.
 */
public class ProcessAutonameHelper extends CommonAutonameHelper {

	/**
	 * This is the shared helper the process document resource factory gives each resource it
	 * makes.
	 */
	public static final ProcessAutonameHelper PROCESS_INSTANCE = new ProcessAutonameHelper();

	protected ProcessAutonameHelper() {
		super();
	}

	/**
	 * Both overrides hand on to the common helper unchanged; the naming rule lives there.
	 */
	@Override
	public EStructuralFeature getNameFeature(EObject object) {
		return super.getNameFeature(object);
	}

	@Override
	public String getAutoname(List<? extends EObject> containmentList, EObject newObject, EStructuralFeature nameFeature) {
		return super.getAutoname(containmentList, newObject, nameFeature);
	}
}
