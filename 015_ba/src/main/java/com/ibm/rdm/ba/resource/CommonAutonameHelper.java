package com.ibm.rdm.ba.resource;

import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.base.TitledElement;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.richtext.model.RichtextPackage;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Gives unset name features a default of the object's EClass name plus the first free number among
 * its siblings.
 */
public class CommonAutonameHelper implements IAutonameHelper {
	
	public static final CommonAutonameHelper INSTANCE = new CommonAutonameHelper();

	private static final String AUTONAME_PREFIX = "";
	private static final String AUTONAME_POSTFIX = "";
	
	protected CommonAutonameHelper() {
		// Only create a single one
	}
	
	/**
	 * Returns null for objects that are neither Element nor Link, which makes autoname skip them.
	 */
	protected EStructuralFeature getNameFeature(EObject object) {
		if (object instanceof Element) {
			return BasePackage.eINSTANCE.getElement_Name();
		} 
		else if(object instanceof Link) {
			return RichtextPackage.eINSTANCE.getLink_Title();
		}
		else {
			//For anything else, don't autoname
			return null; 
		}
	}

	public void autoname(EObject object) {
		assert object != null;

		// Titled elements take the last URI segment as name when no title is set and never go
		// through numbered autonaming.
		if(object instanceof TitledElement) {
			if(!object.eIsSet(BasePackage.eINSTANCE.getTitledElement_Title())) {
				//Default the name to the lastSegment of the URI, if the title is not set
				((Element)object).setName(object.eResource().getURI().lastSegment());
			}
			return;
		}

		EStructuralFeature nameFeature = getNameFeature(object);
		if(nameFeature == null) {
			//We have no name feature for this object, don't autoname
			return;
		}
		//We have a name feature, autoname appropriately
		autoname(object, nameFeature);

	}
	
	/**
	 * Auto name the given object as appropriate.
	 *
	 * @param object the object to name
	 */
	private void autoname(EObject object, EStructuralFeature nameFeature) {
		//Find the container list to check for matching names
		EStructuralFeature containmentFeature = object.eContainmentFeature();
		// A single-valued or absent containment has no siblings, so the empty list makes the first
		// proposal win.
		List<? extends EObject> containment = Collections.emptyList();
		if (containmentFeature != null && containmentFeature.isMany()) {
			containment = (List<? extends EObject>) object.eContainer().eGet(containmentFeature);
		}
		
		autoname(containment, object, nameFeature);
	}

	/**
	 * Auto name where a specific list of contained items is checked for
	 * existing names
	 * 
	 * @param containmentList
	 *            list of referenced items to check for existing names
	 * @param newObject
	 *            the new object to name
	 */
	protected void autoname(List<? extends EObject> containmentList,
			EObject newObject, EStructuralFeature nameFeature) {
		// An explicitly set name is never overwritten.
		if (!newObject.eIsSet(nameFeature)) {
			String autoname = getAutoname(containmentList,newObject, nameFeature);
			newObject.eSet(nameFeature, autoname);
		}

	}

	/**
	 * Generate an autoname, ensuring it does not clash within the supplied list
	 * 
	 * @param containmentList
	 *            the list of references to check the name against
	 * @param newObject
	 *            the new object for which the name is being generated
	 * @return
	 */
	protected String getAutoname(List<? extends EObject> containmentList, EObject newObject,
			EStructuralFeature nameFeature) {
		String baseName = getBaseName(newObject);
		return getAutonameRecursive(containmentList, newObject, nameFeature, 1, baseName);
	}

	/**
	 * Recursively generates an autoname, ensuring it does not conflict with
	 * those in a supplied list. By recursively searching we ensure the name
	 * is unique in the list
	 * 
	 * @param containmentList
	 *            existing names
	 * @param newObject
	 *            object to name
	 * @param postfix
	 *            the postfix for this attempt at autonaming
	 * @param baseName
	 * @return
	 */
	protected String getAutonameRecursive(List<? extends EObject> containmentList,
			EObject newObject, EStructuralFeature nameFeature, int postfix,
			String baseName) {
		// With a class named Task and siblings Task1 and Task2, this yields Task3 on the third
		// attempt.
		String proposedName = baseName + postfix;
		boolean matched = false;

		for (Iterator<? extends EObject> iterator = containmentList.iterator(); iterator
				.hasNext();) {
			EObject obj = iterator.next();
			String name = getName(obj,nameFeature);
			// Siblings whose name is null never count as a clash.
			if (name != null && name.equals(proposedName)) {
				matched = true;
				break;
			}
		}

		if (!matched) {
			return proposedName;
		} else {
			// Each clash adds one call level, so a list with n consecutive taken names recurses n
			// deep.
			return getAutonameRecursive(containmentList,newObject,nameFeature, postfix + 1, baseName);
		}

	}

	/**
	 * Output the base name for the new object, according to its eClass.
	 * A number, increasing up from 1 in case the name is already in use,
	 * is appended to it when autonaming.
	 * 
	 * @return
	 */
	protected String getBaseName(EObject newObject) {
		StringBuffer nameValue = new StringBuffer();

		nameValue.append(AUTONAME_PREFIX);

		nameValue.append(newObject.eClass().getName());

		nameValue.append(AUTONAME_POSTFIX);

		return nameValue.toString();
	}


	
	protected String getName(EObject object, EStructuralFeature nameFeature) {
		// The cast assumes the name feature holds a String.
		return (String) object.eGet(nameFeature);
	}
}
