package com.ibm.rdm.ba.term.util;

import com.ibm.rdm.ba.term.DocumentRoot;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.term.TermPackage;
import com.ibm.rdm.base.ArtifactRoot;
import com.ibm.rdm.base.Element;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.EObject;

/**
 * The <b>Adapter Factory</b> for the model.
 * It provides an adapter <code>createXXX</code> method for each class of the model.
 * @see com.ibm.rdm.ba.term.TermPackage
 */
public class TermAdapterFactory extends AdapterFactoryImpl {
	/**
	 * Static and filled on first construction, so every factory instance compares against the same
	 * package.
	 */
	protected static TermPackage modelPackage;

	public TermAdapterFactory() {
		if (modelPackage == null) {
			modelPackage = TermPackage.eINSTANCE;
		}
	}

	public boolean isFactoryForType(Object object) {
		// Both the package itself and any object whose class belongs to this package count as
		// supported types.
		if (object == modelPackage) {
			return true;
		}
		if (object instanceof EObject) {
			if (((EObject)object).eClass().getEPackage() == modelPackage)
				return true;
			else
				return false;
		}
		return false;
	}

	/**
	 * The switch that delegates to the <code>createXXX</code> methods.
	 */
	protected TermSwitch<Adapter> modelSwitch = new TermSwitch<Adapter>() {
			public Adapter caseDocumentRoot(DocumentRoot object) {
				return createDocumentRootAdapter();
			}
			// The switch tries the most specific case first; when one returns null it falls back
			// to the supertype cases and finally to defaultCase.
			public Adapter caseTerm(Term object) {
				return createTermAdapter();
			}
			public Adapter caseElement(Element object) {
				return createElementAdapter();
			}
			public Adapter caseArtifactRoot(ArtifactRoot object) {
				return createArtifactRootAdapter();
			}
			public Adapter defaultCase(EObject object) {
				return createEObjectAdapter();
			}
		};

	public Adapter createAdapter(Notifier target) {
		// The target is cast to EObject; isFactoryForType accepts only objects of this package's
		// classes.
		return modelSwitch.doSwitch((EObject)target);
	}

	/**
	 * Creates a new adapter for an object of class {@link com.ibm.rdm.ba.term.DocumentRoot <em>Document Root</em>}.
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * @return the new adapter.
	 * @see com.ibm.rdm.ba.term.DocumentRoot
	 */
	public Adapter createDocumentRootAdapter() {
		// Returning null lets the switch fall through to a supertype case.
		return null;
	}

	/**
	 * Creates a new adapter for an object of class {@link com.ibm.rdm.ba.term.Term <em>Term</em>}.
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * @return the new adapter.
	 * @see com.ibm.rdm.ba.term.Term
	 */
	public Adapter createTermAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class {@link com.ibm.rdm.base.Element <em>Element</em>}.
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * @return the new adapter.
	 * @see com.ibm.rdm.base.Element
	 */
	public Adapter createElementAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class {@link com.ibm.rdm.base.ArtifactRoot <em>Artifact Root</em>}.
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * @return the new adapter.
	 * @see com.ibm.rdm.base.ArtifactRoot
	 */
	public Adapter createArtifactRootAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for the default case.
	 * This default implementation returns null.
	 * @return the new adapter.
	 */
	public Adapter createEObjectAdapter() {
		return null;
	}

} //TermAdapterFactory
