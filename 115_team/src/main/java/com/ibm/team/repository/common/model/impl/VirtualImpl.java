package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.IVirtualType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.Virtual;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Virtual</b></em>'.
 * @generated
 */
public abstract class VirtualImpl extends EObjectImpl implements Virtual {

	/**
	 * @generated
	 */
	protected VirtualImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.VIRTUAL;
	}

	/**
	 * A virtual keeps no location; its service computes it.
	 * @generated NOT
	 */
	public String getLocation() {
		return null;
	}

	/**
	 * A virtual keeps no entity tag.
	 * @generated NOT
	 */
	public String getEtag() {
		return null;
	}

	/**
	 * The type named by the model class of the virtual.
	 * @generated NOT
	 */
	public IVirtualType getVirtualType() {
		final EClass eClass = eClass();
		return new IVirtualType() {
			public String getName() {
				return eClass.getName();
			}

			public String getNamespaceURI() {
				return eClass.getEPackage().getNsURI();
			}
		};
	}

	/**
	 * @generated NOT
	 */
	public Object getAdapter(Class adapter) {
		return adapter != null && adapter.isInstance(this) ? this : null;
	}


} //VirtualImpl
