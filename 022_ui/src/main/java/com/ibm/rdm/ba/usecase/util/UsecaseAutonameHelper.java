package com.ibm.rdm.ba.usecase.util;

import com.ibm.rdm.ba.resource.CommonAutonameHelper;

import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Names new use case diagram elements by their kind plus the first number free among their
 * siblings (ActorRef1, UsecaseRef1, ...); the use case diagrams also ask it for names before the
 * elements are created.
 */
public class UsecaseAutonameHelper extends CommonAutonameHelper {

	/**
	 * The one instance given to the use case diagram resources; the protected constructor limits
	 * new instances to subclasses and this package.
	 */
	public static final UsecaseAutonameHelper HELPER_INSTANCE = new UsecaseAutonameHelper();

	protected UsecaseAutonameHelper() {
		super();
	}

	/**
	 * These overrides only delegate, so naming follows CommonAutonameHelper exactly.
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
