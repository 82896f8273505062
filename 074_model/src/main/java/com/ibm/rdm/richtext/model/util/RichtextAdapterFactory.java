/*
 * Maps each object of the rich text model to an adapter chosen by its type. createAdapter hands
 * the target to modelSwitch, whose case method for the object's model type calls the matching
 * create method, and defaultCase calls createEObjectAdapter. Every create method here returns
 * null, so a subclass supplies real adapters by overriding only the create methods for the types
 * it needs. isFactoryForType limits the factory to the package held in the static modelPackage
 * field, or to objects whose class belongs to that package. That field is shared by all instances
 * and is filled on first construction.
 */
package com.ibm.rdm.richtext.model.util;

import com.ibm.rdm.richtext.model.Anchor;
import com.ibm.rdm.richtext.model.BlockContainer;
import com.ibm.rdm.richtext.model.BlockEntity;
import com.ibm.rdm.richtext.model.BlockMixedContainer;
import com.ibm.rdm.richtext.model.BlockQuote;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.Bold;
import com.ibm.rdm.richtext.model.DocumentRoot;
import com.ibm.rdm.richtext.model.ElementContainer;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.Heading;
import com.ibm.rdm.richtext.model.Heading1;
import com.ibm.rdm.richtext.model.Heading2;
import com.ibm.rdm.richtext.model.Heading3;
import com.ibm.rdm.richtext.model.Heading4;
import com.ibm.rdm.richtext.model.Hyperlink;
import com.ibm.rdm.richtext.model.ImageType;
import com.ibm.rdm.richtext.model.InlineEntity;
import com.ibm.rdm.richtext.model.InlineMixedContainer;
import com.ibm.rdm.richtext.model.Italics;
import com.ibm.rdm.richtext.model.LineBreak;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.richtext.model.ListEntity;
import com.ibm.rdm.richtext.model.ListItem;
import com.ibm.rdm.richtext.model.MixedContainer;
import com.ibm.rdm.richtext.model.OrderedList;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.Root;
import com.ibm.rdm.richtext.model.Span;
import com.ibm.rdm.richtext.model.StrikeThrough;
import com.ibm.rdm.richtext.model.Stylable;
import com.ibm.rdm.richtext.model.Subscript;
import com.ibm.rdm.richtext.model.Superscript;
import com.ibm.rdm.richtext.model.Table;
import com.ibm.rdm.richtext.model.TableColumn;
import com.ibm.rdm.richtext.model.TableData;
import com.ibm.rdm.richtext.model.TableRow;
import com.ibm.rdm.richtext.model.TextRun;
import com.ibm.rdm.richtext.model.Underline;
import com.ibm.rdm.richtext.model.UnorderedList;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.EObject;

/**
 * This is the default adapter factory to create an adapter for every model data object.
 * Override this factory when you need specific functionality for adapting the model item.
 * 
 */
public class RichtextAdapterFactory extends AdapterFactoryImpl {
	/**
	 * Metaobjects for the package of this factory
	 */
	protected static RichtextPackage modelPackage;
	
	
	/**
	 * Constructs the RichtextAdapterFactory with the metaobject
	 */
	public RichtextAdapterFactory() {
		// modelPackage is static, so every instance and every subclass shares it. Only the first
		// construction assigns it; later constructions keep whatever value is already there,
		// including one a subclass set earlier through the protected field.
		if (modelPackage == null) {
			// eINSTANCE is the package instance that the identity checks in isFactoryForType
			// compare against.
			modelPackage = RichtextPackage.eINSTANCE;
		}
	}

	/**
	 * Returns whether this factory is applicable for the type of the 
	 * given object
	 * 
	 * @param object the object to test
	 * @return true if a factory exists for the given object 
	 */
	public boolean isFactoryForType(Object object) {
		// This is an identity comparison, so the package object itself counts as a type this
		// factory handles. For example, isFactoryForType(RichtextPackage.eINSTANCE) returns true
		// once the constructor has stored that instance.
		if (object == modelPackage) {
			return true;
		}
		// A model object qualifies only when its class's owning package is the very same instance
		// as modelPackage. An EObject from any other package returns false, even if that package
		// looks alike.
		if (object instanceof EObject) {
			if (((EObject) object).eClass().getEPackage() == modelPackage) {
				return true;
			}
			else {
				return false;
			}
		}
		// Anything that is neither the package nor an EObject, such as a plain String, is not
		// handled.
		return false;
	}

	/**
	 * The switch, which does the delegation to the create methods
	 */
	protected RichtextSwitch<Adapter> modelSwitch = new RichtextSwitch<Adapter>() {
		// Every case method ignores its argument and returns the result of the create method named
		// after the same model type. Adapter creation therefore depends only on the type the
		// switch selects, not on the object's contents.
		public Adapter caseAnchor(Anchor object) {
			return createAnchorAdapter();
		}
		public Adapter caseBlockContainer(BlockContainer object) {
			return createBlockContainerAdapter();
		}
		public Adapter caseBlockEntity(BlockEntity object) {
			return createBlockEntityAdapter();
		}
		public Adapter caseBlockMixedContainer(BlockMixedContainer object) {
			return createBlockMixedContainerAdapter();
		}
		public Adapter caseBlockQuote(BlockQuote object) {
			return createBlockQuoteAdapter();
		}
		public Adapter caseBody(Body object) {
			return createBodyAdapter();
		}
		public Adapter caseBold(Bold object) {
			return createBoldAdapter();
		}
		public Adapter caseDocumentRoot(DocumentRoot object) {
			return createDocumentRootAdapter();
		}
		public Adapter caseElementContainer(ElementContainer object) {
			return createElementContainerAdapter();
		}
		public Adapter caseFlowContainer(FlowContainer object) {
			return createFlowContainerAdapter();
		}
		public Adapter caseFlowLeaf(FlowLeaf object) {
			return createFlowLeafAdapter();
		}
		public Adapter caseFlowType(FlowType object) {
			return createFlowTypeAdapter();
		}
		public Adapter caseHeading(Heading object) {
			return createHeadingAdapter();
		}
		// Heading1 through Heading4 each have their own case and create method, separate from
		// caseHeading and createHeadingAdapter.
		public Adapter caseHeading1(Heading1 object) {
			return createHeading1Adapter();
		}
		public Adapter caseHeading2(Heading2 object) {
			return createHeading2Adapter();
		}
		public Adapter caseHeading3(Heading3 object) {
			return createHeading3Adapter();
		}
		public Adapter caseHeading4(Heading4 object) {
			return createHeading4Adapter();
		}
		public Adapter caseHyperlink(Hyperlink object) {
			return createHyperlinkAdapter();
		}
		public Adapter caseImageType(ImageType object) {
			return createImageTypeAdapter();
		}
		public Adapter caseInlineEntity(InlineEntity object) {
			return createInlineEntityAdapter();
		}
		public Adapter caseInlineMixedContainer(InlineMixedContainer object) {
			return createInlineMixedContainerAdapter();
		}
		public Adapter caseItalics(Italics object) {
			return createItalicsAdapter();
		}
		public Adapter caseLineBreak(LineBreak object) {
			return createLineBreakAdapter();
		}
		public Adapter caseLink(Link object) {
			return createLinkAdapter();
		}
		public Adapter caseListEntity(ListEntity object) {
			return createListEntityAdapter();
		}
		public Adapter caseListItem(ListItem object) {
			return createListItemAdapter();
		}
		public Adapter caseMixedContainer(MixedContainer object) {
			return createMixedContainerAdapter();
		}
		public Adapter caseOrderedList(OrderedList object) {
			return createOrderedListAdapter();
		}
		public Adapter caseParagraph(Paragraph object) {
			return createParagraphAdapter();
		}
		public Adapter caseRoot(Root object) {
			return createRootAdapter();
		}
		public Adapter caseSpan(Span object) {
			return createSpanAdapter();
		}
		public Adapter caseStrikeThrough(StrikeThrough object) {
			return createStrikeThroughAdapter();
		}
		public Adapter caseStylable(Stylable object) {
			return createStylableAdapter();
		}
		public Adapter caseSubscript(Subscript object) {
			return createSubscriptAdapter();
		}
		public Adapter caseSuperscript(Superscript object) {
			return createSuperscriptAdapter();
		}
		public Adapter caseTable(Table object) {
			return createTableAdapter();
		}
		public Adapter caseTableColumn(TableColumn object) {
			return createTableColumnAdapter();
		}
		public Adapter caseTableData(TableData object) {
			return createTableDataAdapter();
		}
		public Adapter caseTableRow(TableRow object) {
			return createTableRowAdapter();
		}
		public Adapter caseTextRun(TextRun object) {
			return createTextRunAdapter();
		}
		public Adapter caseUnderline(Underline object) {
			return createUnderlineAdapter();
		}
		public Adapter caseUnorderedList(UnorderedList object) {
			return createUnorderedListAdapter();
		}
		
		// This fallback case delegates to createEObjectAdapter, the only create method not named
		// after a model type.
		public Adapter defaultCase(EObject object) {
			return createEObjectAdapter();
		}
	};
	
	/**
	 * {@inheritDoc}
	 */
	public Adapter createAdapter(Notifier target) {
		// The cast requires target to be an EObject; any other Notifier throws ClassCastException
		// here. The result is whatever modelSwitch yields, which is null unless a subclass
		// overrides the create method that the chosen case calls.
		return modelSwitch.doSwitch((EObject)target);
	}		

	/**
	 * Create a new adapter for each object the factory adapts
	 * 
	 * @return	the newly created Adapter
	 */
	public Adapter createAnchorAdapter() {
		// Returning null means no adapter is produced for this type. The same holds for every
		// create method below, and a subclass may override any of them to return an Adapter for
		// objects of that type.
		return null;
	}
	public Adapter createBlockContainerAdapter() {
		return null;
	}
	public Adapter createBlockEntityAdapter() {
		return null;
	}
	public Adapter createBlockMixedContainerAdapter() {
		return null;
	}
	public Adapter createBlockQuoteAdapter() {
		return null;
	}
	public Adapter createBodyAdapter() {
		return null;
	}
	public Adapter createBoldAdapter() {
		return null;
	}
	public Adapter createDocumentRootAdapter() {
		return null;
	}
	public Adapter createElementContainerAdapter() {
		return null;
	}
	public Adapter createFlowContainerAdapter() {
		return null;
	}
	public Adapter createFlowLeafAdapter() {
		return null;
	}
	public Adapter createFlowTypeAdapter() {
		return null;
	}
	public Adapter createHeadingAdapter() {
		return null;
	}
	public Adapter createHeading1Adapter() {
		return null;
	}
	public Adapter createHeading2Adapter() {
		return null;
	}
	public Adapter createHeading3Adapter() {
		return null;
	}
	public Adapter createHeading4Adapter() {
		return null;
	}
	public Adapter createHyperlinkAdapter() {
		return null;
	}
	public Adapter createImageTypeAdapter() {
		return null;
	}
	public Adapter createInlineEntityAdapter() {
		return null;
	}
	public Adapter createInlineMixedContainerAdapter() {
		return null;
	}
	public Adapter createItalicsAdapter() {
		return null;
	}
	public Adapter createLineBreakAdapter() {
		return null;
	}
	public Adapter createLinkAdapter() {
		return null;
	}
	public Adapter createListEntityAdapter() {
		return null;
	}
	public Adapter createListItemAdapter() {
		return null;
	}
	public Adapter createMixedContainerAdapter() {
		return null;
	}
	public Adapter createOrderedListAdapter() {
		return null;
	}
	public Adapter createParagraphAdapter() {
		return null;
	}
	public Adapter createRootAdapter() {
		return null;
	}
	public Adapter createSpanAdapter() {
		return null;
	}
	public Adapter createStrikeThroughAdapter() {
		return null;
	}
	public Adapter createStylableAdapter() {
		return null;
	}
	public Adapter createSubscriptAdapter() {
		return null;
	}
	public Adapter createSuperscriptAdapter() {
		return null;
	}
	public Adapter createTableAdapter() {
		return null;
	}
	public Adapter createTableColumnAdapter() {
		return null;
	}
	public Adapter createTableDataAdapter() {
		return null;
	}
	public Adapter createTableRowAdapter() {
		return null;
	}
	public Adapter createTextRunAdapter() {
		return null;
	}
	public Adapter createUnderlineAdapter() {
		return null;
	}
	public Adapter createUnorderedListAdapter() {
		return null;
	}
	
	/**
	 * Create a new adapter for the default case
	 * 
	 * @return	the newly created Adapter
	 */
	public Adapter createEObjectAdapter() {
		// Like the type-specific methods, this returns null. Overriding it gives an adapter to the
		// objects that reach defaultCase in modelSwitch.
		return null;
	}	

}
