package com.ibm.sid.model.storyboard.internal;

import com.ibm.sid.model.storyboard.Frame;
import com.ibm.sid.model.storyboard.Storyboard;
import com.ibm.sid.model.storyboard.StoryboardFactory;
import com.ibm.sid.model.storyboard.StoryboardPackage;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * An implementation of the model <b>Factory</b>.
 * @generated
 */
public class StoryboardFactoryImpl extends EFactoryImpl implements StoryboardFactory {
	/**
	 * Creates the default factory implementation.
	 * @generated
	 */
	public static StoryboardFactory init() {
		try {
			StoryboardFactory theStoryboardFactory = (StoryboardFactory)EPackage.Registry.INSTANCE.getEFactory("http://www.ibm.com/sid/model/storyboard"); //$NON-NLS-1$
			if (theStoryboardFactory != null) {
				return theStoryboardFactory;
			}
		}
		catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new StoryboardFactoryImpl();
	}

	/**
	 * Creates an instance of the factory.
	 * @generated
	 */
	public StoryboardFactoryImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
			case StoryboardPackage.STORYBOARD: return (EObject)createStoryboard();
			case StoryboardPackage.FRAME: return (EObject)createFrame();
			default:
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @generated
	 */
	public Storyboard createStoryboard() {
		StoryboardImpl storyboard = new StoryboardImpl();
		return storyboard;
	}

	/**
	 * @generated
	 */
	public Frame createFrame() {
		FrameImpl frame = new FrameImpl();
		return frame;
	}

	/**
	 * @generated
	 */
	public StoryboardPackage getStoryboardPackage() {
		return (StoryboardPackage)getEPackage();
	}
} //StoryboardFactoryImpl
