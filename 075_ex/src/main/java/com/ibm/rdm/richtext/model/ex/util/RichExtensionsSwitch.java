/*
 * Dispatches an EObject to type-specific case methods and returns the first non-null result,
 * trying the most specific case first, then its supertypes, then defaultCase. doSwitch(EObject)
 * starts from the object's EClass. Classes owned by the package go straight to the numeric
 * classifier switch, while classes from other packages climb their first supertype until one
 * belongs to the package or none remain. Every case method returns null here, so subclasses
 * override the ones they handle, as RichExtensionsAdapterFactory does.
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

import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

public class RichExtensionsSwitch<T>
{
	/**
	 * Static and shared across instances; it is compared by identity with each EClass's container.
	 */
	protected static RichExtensionsPackage modelPackage;
	public RichExtensionsSwitch() {
		if (modelPackage == null) {
			modelPackage = RichExtensionsPackage.eINSTANCE;
		}
	}
	public T doSwitch(EObject theEObject)
	{
		return doSwitch(theEObject.eClass(), theEObject);
	}
	/**
	 * Walks only the first supertype: for a class outside this package with supertypes A then B,
	 * only A's chain is tried, and a class with no supertypes goes to defaultCase.
	 */
	protected T doSwitch(EClass theEClass, EObject theEObject)
	{
		// The container of an EClass is its owning EPackage, so this tests whether the class
		// belongs to this package.
		if (theEClass.eContainer() == modelPackage)
		{
			return doSwitch(theEClass.getClassifierID(), theEObject);
		}
		else
		{
			List<EClass> eSuperTypes = theEClass.getESuperTypes();
			return
				eSuperTypes.isEmpty() ?
					defaultCase(theEObject) :
					doSwitch(eSuperTypes.get(0), theEObject);
		}
	}
	/**
	 * Classifier IDs 0 to 6 map to the cases below, and any other ID goes to defaultCase. For an
	 * EmbeddedDiagram (ID 3) with only caseFlowLeaf overridden, caseEmbeddedDiagram, caseImageType
	 * and caseEmbed return null, and caseFlowLeaf's value is returned.
	 */
	protected T doSwitch(int classifierID, EObject theEObject)
	{
		switch (classifierID)
		{
			// DocumentRoot and Embed have no package supertypes in this chain, so a null result
			// goes straight to defaultCase.
			case 0:
			{
				DocumentRoot documentRoot = (DocumentRoot)theEObject;
				T result = caseDocumentRoot(documentRoot);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 1:
			{
				Embed embed = (Embed)theEObject;
				T result = caseEmbed(embed);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			// The chain runs from the class itself through its supertypes: EmbeddedCollection
			// tries EmbeddedRichtext before FlowContainer, BlockEntity, Embed, FlowType and
			// Stylable. So overriding caseEmbeddedRichtext also catches collections unless
			// caseEmbeddedCollection returns non-null.
			case 2:
			{
				EmbeddedCollection embeddedCollection = (EmbeddedCollection)theEObject;
				T result = caseEmbeddedCollection(embeddedCollection);
				if (result == null) result = caseEmbeddedRichtext(embeddedCollection);
				if (result == null) result = caseFlowContainer(embeddedCollection);
				if (result == null) result = caseBlockEntity(embeddedCollection);
				if (result == null) result = caseEmbed(embeddedCollection);
				if (result == null) result = caseFlowType(embeddedCollection);
				if (result == null) result = caseStylable(embeddedCollection);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}			
			// EmbeddedDiagram and EmbeddedStory (ID 5) use the same fallback chain: ImageType,
			// Embed, FlowLeaf, InlineEntity, then FlowType.
			case 3:
			{
				EmbeddedDiagram embeddedDiagram = (EmbeddedDiagram)theEObject;
				T result = caseEmbeddedDiagram(embeddedDiagram);
				if (result == null) result = caseImageType(embeddedDiagram);
				if (result == null) result = caseEmbed(embeddedDiagram);
				if (result == null) result = caseFlowLeaf(embeddedDiagram);
				if (result == null) result = caseInlineEntity(embeddedDiagram);
				if (result == null) result = caseFlowType(embeddedDiagram);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 4:
			{
				EmbeddedRichtext embeddedRichtext = (EmbeddedRichtext)theEObject;
				T result = caseEmbeddedRichtext(embeddedRichtext);
				if (result == null) result = caseFlowContainer(embeddedRichtext);
				if (result == null) result = caseBlockEntity(embeddedRichtext);
				if (result == null) result = caseEmbed(embeddedRichtext);
				if (result == null) result = caseFlowType(embeddedRichtext);
				if (result == null) result = caseStylable(embeddedRichtext);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 5:
			{
				EmbeddedStory embeddedStory = (EmbeddedStory)theEObject;
				T result = caseEmbeddedStory(embeddedStory);
				if (result == null) result = caseImageType(embeddedStory);
				if (result == null) result = caseEmbed(embeddedStory);
				if (result == null) result = caseFlowLeaf(embeddedStory);
				if (result == null) result = caseInlineEntity(embeddedStory);
				if (result == null) result = caseFlowType(embeddedStory);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			// Text falls through to base-model cases, in the order ArtifactRoot, Root,
			// TitledElement, Element.
			case 6:
			{
				Text text = (Text)theEObject;
				T result = caseText(text);
				if (result == null) result = caseArtifactRoot(text);
				if (result == null) result = caseRoot(text);
				if (result == null) result = caseTitledElement(text);
				if (result == null) result = caseElement(text);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			default: return defaultCase(theEObject);
		}
	}
	/**
	 * Each case returns null by default, which makes dispatch continue to the next case in the
	 * chain.
	 */
	public T caseDocumentRoot(DocumentRoot object)
	{
		return null;
	}
	public T caseEmbed(Embed object)
	{
		return null;
	}
	public T caseEmbeddedCollection(EmbeddedCollection object)
	{
		return null;
	}
	public T caseEmbeddedDiagram(EmbeddedDiagram object)
	{
		return null;
	}
	public T caseEmbeddedRichtext(EmbeddedRichtext object)
	{
		return null;
	}
	public T caseEmbeddedStory(EmbeddedStory object)
	{
		return null;
	}
	public T caseText(Text object)
	{
		return null;
	}
	public T caseFlowType(FlowType object)
	{
		return null;
	}
	public T caseInlineEntity(InlineEntity object)
	{
		return null;
	}
	public T caseFlowContainer(FlowContainer object)
	{
		return null;
	}
	public T caseStylable(Stylable object)
	{
		return null;
	}
	public T caseBlockEntity(BlockEntity object)
	{
		return null;
	}
	public T caseFlowLeaf(FlowLeaf object)
	{
		return null;
	}
	public T caseImageType(ImageType object)
	{
		return null;
	}
	public T caseRoot(Root object)
	{
		return null;
	}
	public T caseElement(Element object)
	{
		return null;
	}
	public T caseTitledElement(TitledElement object)
	{
		return null;
	}
	public T caseArtifactRoot(ArtifactRoot object)
	{
		return null;
	}
	/**
	 * Last resort for every chain, and reached directly for classes outside the package that have
	 * no supertypes.
	 */
	public T defaultCase(EObject object)
	{
		return null;
	}

}
