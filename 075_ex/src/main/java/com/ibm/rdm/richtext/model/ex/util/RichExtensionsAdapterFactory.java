/*
 * Builds EMF adapters for objects of the rich extensions package by passing each target through a
 * RichExtensionsSwitch whose case methods call a matching create method. Every create method here
 * returns null, so a subclass overrides the ones it needs. Because the switch moves on to
 * supertype cases while results are null, an override for a base type such as FlowType also serves
 * its subtypes. The package singleton is kept in a static field set on first construction, and
 * isFactoryForType uses it to accept the package itself or any object whose class belongs to it.
 */
package com.ibm.rdm.richtext.model.ex.util;

import com.ibm.rdm.base.ArtifactRoot;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.base.TitledElement;
import com.ibm.rdm.richtext.model.BlockEntity;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ImageType;
import com.ibm.rdm.richtext.model.InlineEntity;
import com.ibm.rdm.richtext.model.Root;
import com.ibm.rdm.richtext.model.Stylable;
import com.ibm.rdm.richtext.model.ex.DocumentRoot;
import com.ibm.rdm.richtext.model.ex.Embed;
import com.ibm.rdm.richtext.model.ex.EmbeddedCollection;
import com.ibm.rdm.richtext.model.ex.EmbeddedDiagram;
import com.ibm.rdm.richtext.model.ex.EmbeddedRichtext;
import com.ibm.rdm.richtext.model.ex.EmbeddedStory;
import com.ibm.rdm.richtext.model.ex.RichExtensionsPackage;
import com.ibm.rdm.richtext.model.ex.Text;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.EObject;

public class RichExtensionsAdapterFactory extends AdapterFactoryImpl {

	/**
	 * Shared by all instances and filled once from the package singleton by the first constructor
	 * call.
	 */
	protected static RichExtensionsPackage modelPackage;

	public RichExtensionsAdapterFactory() {
		if (modelPackage == null) {
			modelPackage = RichExtensionsPackage.eINSTANCE;
		}
	}

	/**
	 * Matches by identity, so it answers true only for the package object itself or an EObject
	 * whose EClass is owned by that same instance; any other value, including non-EObjects, gets
	 * false.
	 */
	@Override
	public boolean isFactoryForType(Object object) {
		if (object == modelPackage) {
			return true;
		}
		if (object instanceof EObject) {
			if (((EObject)object).eClass().getEPackage() == modelPackage) {
				return true;
			}
			return false;
		}
		return false;
	}


	/**
	 * Routes each object to the create method for its most specific type; a null return lets the
	 * switch try the next supertype case and, in the end, defaultCase, which calls
	 * createEObjectAdapter.
	 */
	protected RichExtensionsSwitch<Adapter> modelSwitch = new RichExtensionsSwitch<Adapter>()
	{
		public Adapter caseDocumentRoot(DocumentRoot object)
		{
			return createDocumentRootAdapter();
		}
		public Adapter caseEmbed(Embed object)
		{
			return createEmbedAdapter();
		}
		public Adapter caseEmbeddedCollection(EmbeddedCollection object)
		{
			return createEmbeddedCollectionAdapter();
		}
		public Adapter caseEmbeddedDiagram(EmbeddedDiagram object)
		{
			return createEmbeddedDiagramAdapter();
		}
		public Adapter caseEmbeddedRichtext(EmbeddedRichtext object)
		{
			return createEmbeddedRichtextAdapter();
		}
		public Adapter caseEmbeddedStory(EmbeddedStory object)
		{
			return createEmbeddedStoryAdapter();
		}
		public Adapter caseText(Text object)
		{
			return createTextAdapter();
		}
		public Adapter caseFlowType(FlowType object)
		{
			return createFlowTypeAdapter();
		}
		public Adapter caseFlowContainer(FlowContainer object)
		{
			return createFlowContainerAdapter();
		}
		public Adapter caseStylable(Stylable object)
		{
			return createStylableAdapter();
		}
		public Adapter caseBlockEntity(BlockEntity object)
		{
			return createBlockEntityAdapter();
		}
		public Adapter caseInlineEntity(InlineEntity object)
		{
			return createInlineEntityAdapter();
		}
		public Adapter caseFlowLeaf(FlowLeaf object)
		{
			return createFlowLeafAdapter();
		}
		public Adapter caseImageType(ImageType object)
		{
			return createImageTypeAdapter();
		}
		public Adapter caseRoot(Root object)
		{
			return createRootAdapter();
		}
		public Adapter caseElement(Element object)
		{
			return createElementAdapter();
		}
		public Adapter caseTitledElement(TitledElement object)
		{
			return createTitledElementAdapter();
		}
		public Adapter caseArtifactRoot(ArtifactRoot object)
		{
			return createArtifactRootAdapter();
		}
		public Adapter defaultCase(EObject object)
		{
			return createEObjectAdapter();
		}
	};


	/**
	 * The target must be an EObject, since the cast throws ClassCastException for any other
	 * Notifier.
	 */
	@Override
	public Adapter createAdapter(Notifier target) {
		return modelSwitch.doSwitch((EObject)target);
	}


	/**
	 * Each create method returns null by default, meaning no adapter for that type. For example,
	 * if only createImageTypeAdapter is overridden, an EmbeddedDiagram target gets null from
	 * createEmbeddedDiagramAdapter and then receives the ImageType adapter.
	 */
	public Adapter createDocumentRootAdapter() {
		return null;
	}

	public Adapter createEmbedAdapter() {
		return null;
	}


	public Adapter createEmbeddedCollectionAdapter() {
		return null;
	}


	public Adapter createEmbeddedDiagramAdapter() {
		return null;
	}


	public Adapter createEmbeddedRichtextAdapter() {
		return null;
	}


	public Adapter createEmbeddedStoryAdapter() {
		return null;
	}


	public Adapter createTextAdapter() {
		return null;
	}


	public Adapter createFlowTypeAdapter() {
		return null;
	}

	public Adapter createInlineEntityAdapter() {
		return null;
	}

	public Adapter createFlowContainerAdapter() {
		return null;
	}


	public Adapter createStylableAdapter() {
		return null;
	}


	public Adapter createBlockEntityAdapter() {
		return null;
	}

	public Adapter createFlowLeafAdapter() {
		return null;
	}

	public Adapter createImageTypeAdapter() {
		return null;
	}

	public Adapter createRootAdapter() {
		return null;
	}



	public Adapter createElementAdapter() {
		return null;
	}

	public Adapter createTitledElementAdapter() {
		return null;
	}

	public Adapter createArtifactRootAdapter() {
		return null;
	}

	/**
	 * Reached through defaultCase when no more specific create method yields an adapter, including
	 * for package classes that have no case of their own.
	 */
	public Adapter createEObjectAdapter() {
		return null;
	}

}
