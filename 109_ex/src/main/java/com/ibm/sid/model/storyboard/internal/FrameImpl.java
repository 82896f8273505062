package com.ibm.sid.model.storyboard.internal;

import com.ibm.sid.model.storyboard.Frame;
import com.ibm.sid.model.storyboard.Storyboard;
import com.ibm.sid.model.storyboard.StoryboardPackage;
import com.ibm.sid.model.widgets.internal.UIDiagramImpl;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Frame</b></em>'.
 * @generated
 */
public class FrameImpl extends UIDiagramImpl implements Frame {

	/**
	 * @generated
	 */
	protected FrameImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return StoryboardPackage.Literals.FRAME;
	}


	/**
	 * @generated NOT
	 */
	public Storyboard getStoryboard() {
		return eContainer() instanceof Storyboard ? (Storyboard)eContainer() : null;
	}
} //FrameImpl
