package com.ibm.sid.model.storyboard;

import com.ibm.sid.model.storyboard.internal.StoryboardFactoryImpl;
import org.eclipse.emf.ecore.EFactory;

/**
 * The <b>Factory</b> for the model.
 * @generated
 */
public interface StoryboardFactory extends EFactory {
	/**
	 * The singleton instance of the factory.
	 * @generated
	 */
	StoryboardFactory eINSTANCE = StoryboardFactoryImpl.init();

	/**
	 * Returns a new object of class '<em>Storyboard</em>'.
	 * @generated
	 */
	Storyboard createStoryboard();

	/**
	 * Returns a new object of class '<em>Frame</em>'.
	 * @generated
	 */
	Frame createFrame();

	/**
	 * Returns the package supported by this factory.
	 * @generated
	 */
	StoryboardPackage getStoryboardPackage();
} //StoryboardFactory
