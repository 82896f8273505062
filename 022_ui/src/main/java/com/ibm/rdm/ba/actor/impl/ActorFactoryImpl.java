package com.ibm.rdm.ba.actor.impl;

import com.ibm.rdm.ba.actor.Actor;
import com.ibm.rdm.ba.actor.ActorFactory;
import com.ibm.rdm.ba.actor.ActorPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * An implementation of the model <b>Factory</b>.
 * @generated
 */
public class ActorFactoryImpl extends EFactoryImpl implements ActorFactory {
	/**
	 * Creates the default factory implementation.
	 * @generated
	 */
	public static ActorFactory init() {
		try {
			ActorFactory theActorFactory = (ActorFactory)EPackage.Registry.INSTANCE.getEFactory(ActorPackage.eNS_URI);
			if (theActorFactory != null) {
				return theActorFactory;
			}
		}
		catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new ActorFactoryImpl();
	}

	/**
	 * @generated
	 */
	public ActorFactoryImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
			case ActorPackage.ACTOR: return createActor();
			default:
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @generated
	 */
	public Actor createActor() {
		ActorImpl actor = new ActorImpl();
		return actor;
	}

	/**
	 * @generated
	 */
	public ActorPackage getActorPackage() {
		return (ActorPackage)getEPackage();
	}

} //ActorFactoryImpl
