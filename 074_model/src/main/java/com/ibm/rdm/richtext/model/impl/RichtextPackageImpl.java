package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.AlignmentEnum;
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
import com.ibm.rdm.richtext.model.Length;
import com.ibm.rdm.richtext.model.LineBreak;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.richtext.model.ListEntity;
import com.ibm.rdm.richtext.model.ListItem;
import com.ibm.rdm.richtext.model.MixedContainer;
import com.ibm.rdm.richtext.model.OrderedList;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RGBColor;
import com.ibm.rdm.richtext.model.RichtextFactory;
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

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model <b>Package</b>.
 * <!-- end-user-doc -->
 * @generated
 */
public class RichtextPackageImpl extends EPackageImpl implements RichtextPackage {
	private EClass anchorEClass = null;

	private EClass blockContainerEClass = null;

	private EClass blockEntityEClass = null;

	private EClass blockMixedContainerEClass = null;

	private EClass blockQuoteEClass = null;

	private EClass bodyEClass = null;

	private EClass boldEClass = null;

	private EClass documentRootEClass = null;

	private EClass elementContainerEClass = null;

	private EClass flowContainerEClass = null;

	private EClass flowLeafEClass = null;

	private EClass flowTypeEClass = null;

	private EClass headingEClass = null;

	private EClass heading1EClass = null;

	private EClass heading2EClass = null;

	private EClass heading3EClass = null;

	private EClass heading4EClass = null;

	private EClass hyperlinkEClass = null;

	private EClass imageTypeEClass = null;

	private EClass inlineEntityEClass = null;

	private EClass inlineMixedContainerEClass = null;

	private EClass italicsEClass = null;

	private EClass lineBreakEClass = null;

	private EClass linkEClass = null;

	private EClass listEntityEClass = null;

	private EClass listItemEClass = null;

	private EClass mixedContainerEClass = null;

	private EClass orderedListEClass = null;

	private EClass paragraphEClass = null;

	private EClass rootEClass = null;

	private EClass spanEClass = null;

	private EClass strikeThroughEClass = null;

	private EClass stylableEClass = null;

	private EClass subscriptEClass = null;

	private EClass superscriptEClass = null;

	private EClass tableEClass = null;

	private EClass tableColumnEClass = null;

	private EClass tableDataEClass = null;

	private EClass tableRowEClass = null;

	private EClass textRunEClass = null;

	private EClass underlineEClass = null;

	private EClass unorderedListEClass = null;

	private EEnum alignmentEnumEEnum = null;

	private EDataType alignmentEnumObjectEDataType = null;

	private EDataType multiLengthEDataType = null;

	private EDataType rgbColorEDataType = null;

	private EDataType uriEDataType = null;

	/**
	 * Creates an instance of the model <b>Package</b>, registered with
	 * {@link org.eclipse.emf.ecore.EPackage.Registry EPackage.Registry} by the package
	 * package URI value.
	 * <p>Note: the correct way to create the package is via the static
	 * factory method {@link #init init()}, which also performs
	 * initialization of the package, or returns the registered package,
	 * if one already exists.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see org.eclipse.emf.ecore.EPackage.Registry
	 * @see #init()
	 * @generated
	 */
	private RichtextPackageImpl() {
		super("http://www.w3.org/TR/REC-html40", RichtextFactory.eINSTANCE);
	}

	/**
	 * <!-- begin-user-doc -->
	 * Flag indicating whether the package has been initialized.
	 * <p>This flag is set true when the package has been initialized
	 * and false before.
	 * <!-- end-user-doc -->
	 * @generated
	 */
	private static boolean isInited = false;

	/**
	 * Creates, registers, and initializes the <b>Package</b> for this
	 * model, and for any others upon which it depends.  Simple
	 * dependencies are satisfied before doing anything else.
	 * <p>If the package has already been initialized, the registered
	 * package is returned.  Otherwise it is initialized in two steps:
	 * meta-model objects are created before any are initialized.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #createPackageContents()
	 * @see #initializePackageContents()
	 * @generated
	 */
	public static RichtextPackage init() {
		if (isInited)
			return (RichtextPackage) EPackage.Registry.INSTANCE
					.getEPackage("http://www.w3.org/TR/REC-html40");

		// Obtain or create and register package
		RichtextPackageImpl theRichtextPackage = (RichtextPackageImpl) (EPackage.Registry.INSTANCE
				.getEPackage("http://www.w3.org/TR/REC-html40") instanceof RichtextPackageImpl ? EPackage.Registry.INSTANCE
				.getEPackage("http://www.w3.org/TR/REC-html40")
				: new RichtextPackageImpl());

		isInited = true;

		// Initialize simple dependencies
		EcorePackage.eINSTANCE.eClass();
		XMLTypePackage.eINSTANCE.eClass();

		// Create package meta-data objects
		theRichtextPackage.createPackageContents();

		// Initialize created meta-data
		theRichtextPackage.initializePackageContents();

		// Mark meta-data to indicate it can't be changed
		theRichtextPackage.freeze();

		return theRichtextPackage;
	}

	public EClass getAnchor() {
		return anchorEClass;
	}

	public EClass getBlockContainer() {
		return blockContainerEClass;
	}

	public EClass getBlockEntity() {
		return blockEntityEClass;
	}

	public EAttribute getBlockEntity_Alignment() {
		return (EAttribute)blockEntityEClass.getEStructuralFeatures().get(0);
	}

	public EClass getBlockMixedContainer() {
		return blockMixedContainerEClass;
	}

	public EClass getBlockQuote() {
		return blockQuoteEClass;
	}

	public EClass getBody() {
		return bodyEClass;
	}

	public EAttribute getBody_Debug() {
		return (EAttribute)bodyEClass.getEStructuralFeatures().get(0);
	}

	public EClass getBold() {
		return boldEClass;
	}

	public EClass getDocumentRoot() {
		return documentRootEClass;
	}

	public EAttribute getDocumentRoot_Mixed() {
		return (EAttribute)documentRootEClass.getEStructuralFeatures().get(0);
	}

	public EReference getDocumentRoot_XMLNSPrefixMap() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(1);
	}

	public EReference getDocumentRoot_XSISchemaLocation() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(2);
	}

	public EReference getDocumentRoot_A() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(3);
	}

	public EReference getDocumentRoot_Body() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(7);
	}

	public EReference getDocumentRoot_Br() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(8);
	}

	public EReference getDocumentRoot_Col() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(9);
	}

	public EReference getDocumentRoot_Del() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(10);
	}

	public EReference getDocumentRoot_H1() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(11);
	}

	public EReference getDocumentRoot_H2() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(12);
	}

	public EReference getDocumentRoot_H3() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(13);
	}

	public EReference getDocumentRoot_H4() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(14);
	}

	public EReference getDocumentRoot_FlowElement() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(4);
	}

	public EReference getDocumentRoot_B() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(5);
	}

	public EReference getDocumentRoot_Blockquote() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(6);
	}

	public EReference getDocumentRoot_Html() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(15);
	}

	public EReference getDocumentRoot_I() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(16);
	}

	public EReference getDocumentRoot_Img() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(17);
	}

	public EReference getDocumentRoot_Li() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(18);
	}

	public EReference getDocumentRoot_Link() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(19);
	}

	public EReference getDocumentRoot_Ol() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(20);
	}

	public EReference getDocumentRoot_P() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(21);
	}

	public EReference getDocumentRoot_Span() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(22);
	}

	public EReference getDocumentRoot_Sub() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(23);
	}

	public EReference getDocumentRoot_Sup() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(24);
	}

	public EReference getDocumentRoot_Table() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(25);
	}

	public EReference getDocumentRoot_Td() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(26);
	}

	public EReference getDocumentRoot_Tr() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(27);
	}

	public EReference getDocumentRoot_U() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(28);
	}

	public EReference getDocumentRoot_Ul() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(29);
	}

	public EClass getElementContainer() {
		return elementContainerEClass;
	}

	public EAttribute getElementContainer_ChildrenGroup() {
		return (EAttribute)elementContainerEClass.getEStructuralFeatures().get(0);
	}

	public EReference getElementContainer_Children() {
		return (EReference)elementContainerEClass.getEStructuralFeatures().get(1);
	}

	public EClass getFlowContainer() {
		return flowContainerEClass;
	}

	public EClass getFlowLeaf() {
		return flowLeafEClass;
	}

	public EClass getFlowType() {
		return flowTypeEClass;
	}

	public EAttribute getFlowType_Id() {
		return (EAttribute)flowTypeEClass.getEStructuralFeatures().get(0);
	}

	public EClass getHeading() {
		return headingEClass;
	}

	public EClass getHeading1() {
		return heading1EClass;
	}

	public EClass getHeading2() {
		return heading2EClass;
	}

	public EClass getHeading3() {
		return heading3EClass;
	}

	public EClass getHeading4() {
		return heading4EClass;
	}

	public EClass getHyperlink() {
		return hyperlinkEClass;
	}

	public EAttribute getHyperlink_Href() {
		return (EAttribute)hyperlinkEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getHyperlink_PersistedHref() {
		return (EAttribute)hyperlinkEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getHyperlink_Relationship() {
		return (EAttribute)hyperlinkEClass.getEStructuralFeatures().get(2);
	}

	public EClass getImageType() {
		return imageTypeEClass;
	}

	public EAttribute getImageType_Alt() {
		return (EAttribute)imageTypeEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getImageType_Border() {
		return (EAttribute)imageTypeEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getImageType_Height() {
		return (EAttribute)imageTypeEClass.getEStructuralFeatures().get(2);
	}

	public EAttribute getImageType_RelativePath() {
		return (EAttribute)imageTypeEClass.getEStructuralFeatures().get(3);
	}

	public EAttribute getImageType_Uri() {
		return (EAttribute)imageTypeEClass.getEStructuralFeatures().get(4);
	}

	public EAttribute getImageType_Width() {
		return (EAttribute)imageTypeEClass.getEStructuralFeatures().get(5);
	}

	public EClass getInlineEntity() {
		return inlineEntityEClass;
	}

	public EClass getInlineMixedContainer() {
		return inlineMixedContainerEClass;
	}

	public EClass getItalics() {
		return italicsEClass;
	}

	public EClass getLineBreak() {
		return lineBreakEClass;
	}

	public EClass getLink() {
		return linkEClass;
	}

	public EAttribute getLink_Title() {
		return (EAttribute)linkEClass.getEStructuralFeatures().get(0);
	}

	public EClass getListEntity() {
		return listEntityEClass;
	}

	public EClass getListItem() {
		return listItemEClass;
	}

	public EClass getMixedContainer() {
		return mixedContainerEClass;
	}

	public EAttribute getMixedContainer_Mixed() {
		return (EAttribute)mixedContainerEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getMixedContainer_ChildrenGroup() {
		return (EAttribute)mixedContainerEClass.getEStructuralFeatures().get(1);
	}

	public EReference getMixedContainer_Children() {
		return (EReference)mixedContainerEClass.getEStructuralFeatures().get(2);
	}

	public EClass getOrderedList() {
		return orderedListEClass;
	}

	public EClass getParagraph() {
		return paragraphEClass;
	}

	public EClass getRoot() {
		return rootEClass;
	}

	public EReference getRoot_Body() {
		return (EReference)rootEClass.getEStructuralFeatures().get(0);
	}

	public EClass getSpan() {
		return spanEClass;
	}

	public EAttribute getSpan_BackgroundColor() {
		return (EAttribute)spanEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getSpan_FontColor() {
		return (EAttribute)spanEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getSpan_FontHeight() {
		return (EAttribute)spanEClass.getEStructuralFeatures().get(2);
	}

	public EAttribute getSpan_FontName() {
		return (EAttribute)spanEClass.getEStructuralFeatures().get(3);
	}

	public EClass getStrikeThrough() {
		return strikeThroughEClass;
	}

	public EClass getStylable() {
		return stylableEClass;
	}

	public EAttribute getStylable_Style() {
		return (EAttribute)stylableEClass.getEStructuralFeatures().get(0);
	}

	public EClass getSubscript() {
		return subscriptEClass;
	}

	public EClass getSuperscript() {
		return superscriptEClass;
	}

	public EClass getTable() {
		return tableEClass;
	}

	public EAttribute getTable_Border() {
		return (EAttribute)tableEClass.getEStructuralFeatures().get(0);
	}

	public EClass getTableColumn() {
		return tableColumnEClass;
	}

	public EAttribute getTableColumn_Width() {
		return (EAttribute)tableColumnEClass.getEStructuralFeatures().get(0);
	}

	public EClass getTableData() {
		return tableDataEClass;
	}

	public EAttribute getTableData_BackgroundColor() {
		return (EAttribute)tableDataEClass.getEStructuralFeatures().get(0);
	}

	public EClass getTableRow() {
		return tableRowEClass;
	}

	public EAttribute getTableRow_Height() {
		return (EAttribute)tableRowEClass.getEStructuralFeatures().get(0);
	}

	public EClass getTextRun() {
		return textRunEClass;
	}

	public EAttribute getTextRun_Text() {
		return (EAttribute)textRunEClass.getEStructuralFeatures().get(0);
	}

	public EClass getUnderline() {
		return underlineEClass;
	}

	public EClass getUnorderedList() {
		return unorderedListEClass;
	}

	public EEnum getAlignmentEnum() {
		return alignmentEnumEEnum;
	}

	public EDataType getAlignmentEnumObject() {
		return alignmentEnumObjectEDataType;
	}

	public EDataType getMultiLength() {
		return multiLengthEDataType;
	}

	public EDataType getRGBColor() {
		return rgbColorEDataType;
	}

	public EDataType getURI() {
		return uriEDataType;
	}

	public RichtextFactory getRichtextFactory() {
		return (RichtextFactory)getEFactoryInstance();
	}

	private boolean isCreated = false;

	/**
	 * Creates the meta-model objects for the package.  This method is
	 * guarded to have no affect on any invocation but its first.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void createPackageContents() {
		if (isCreated) return;
		isCreated = true;

		// Create classes and their features
		anchorEClass = createEClass(0);

		blockContainerEClass = createEClass(1);

		blockEntityEClass = createEClass(2);
		createEAttribute(blockEntityEClass, 2);

		blockMixedContainerEClass = createEClass(3);

		blockQuoteEClass = createEClass(4);

		bodyEClass = createEClass(5);
		createEAttribute(bodyEClass, 5);

		boldEClass = createEClass(6);

		documentRootEClass = createEClass(7);
		createEAttribute(documentRootEClass, 0);
		createEReference(documentRootEClass, 1);
		createEReference(documentRootEClass, 2);
		createEReference(documentRootEClass, 3);
		createEReference(documentRootEClass, 4);
		createEReference(documentRootEClass, 5);
		createEReference(documentRootEClass, 6);
		createEReference(documentRootEClass, 7);
		createEReference(documentRootEClass, 8);
		createEReference(documentRootEClass, 9);
		createEReference(documentRootEClass, 10);
		createEReference(documentRootEClass, 11);
		createEReference(documentRootEClass, 12);
		createEReference(documentRootEClass, 13);
		createEReference(documentRootEClass, 14);
		createEReference(documentRootEClass, 15);
		createEReference(documentRootEClass, 16);
		createEReference(documentRootEClass, 17);
		createEReference(documentRootEClass, 18);
		createEReference(documentRootEClass, 19);
		createEReference(documentRootEClass, 20);
		createEReference(documentRootEClass, 21);
		createEReference(documentRootEClass, 22);
		createEReference(documentRootEClass, 23);
		createEReference(documentRootEClass, 24);
		createEReference(documentRootEClass, 25);
		createEReference(documentRootEClass, 26);
		createEReference(documentRootEClass, 27);
		createEReference(documentRootEClass, 28);
		createEReference(documentRootEClass, 29);

		elementContainerEClass = createEClass(8);
		createEAttribute(elementContainerEClass, 1);
		createEReference(elementContainerEClass, 2);

		flowContainerEClass = createEClass(9);

		flowLeafEClass = createEClass(10);

		flowTypeEClass = createEClass(11);
		createEAttribute(flowTypeEClass, 0);

		headingEClass = createEClass(12);

		heading1EClass = createEClass(13);

		heading2EClass = createEClass(14);

		heading3EClass = createEClass(15);

		heading4EClass = createEClass(16);

		hyperlinkEClass = createEClass(17);
		createEAttribute(hyperlinkEClass, 0);
		createEAttribute(hyperlinkEClass, 1);
		createEAttribute(hyperlinkEClass, 2);

		imageTypeEClass = createEClass(18);
		createEAttribute(imageTypeEClass, 1);
		createEAttribute(imageTypeEClass, 2);
		createEAttribute(imageTypeEClass, 3);
		createEAttribute(imageTypeEClass, 4);
		createEAttribute(imageTypeEClass, 5);
		createEAttribute(imageTypeEClass, 6);

		inlineEntityEClass = createEClass(19);

		inlineMixedContainerEClass = createEClass(20);

		italicsEClass = createEClass(21);

		lineBreakEClass = createEClass(22);

		linkEClass = createEClass(23);
		createEAttribute(linkEClass, 3);

		listEntityEClass = createEClass(24);

		listItemEClass = createEClass(25);

		mixedContainerEClass = createEClass(26);
		createEAttribute(mixedContainerEClass, 1);
		createEAttribute(mixedContainerEClass, 2);
		createEReference(mixedContainerEClass, 3);

		orderedListEClass = createEClass(27);

		paragraphEClass = createEClass(28);

		rootEClass = createEClass(29);
		createEReference(rootEClass, 0);

		spanEClass = createEClass(30);
		createEAttribute(spanEClass, 5);
		createEAttribute(spanEClass, 6);
		createEAttribute(spanEClass, 7);
		createEAttribute(spanEClass, 8);

		strikeThroughEClass = createEClass(31);

		stylableEClass = createEClass(32);
		createEAttribute(stylableEClass, 0);

		subscriptEClass = createEClass(33);

		superscriptEClass = createEClass(34);

		tableEClass = createEClass(35);
		createEAttribute(tableEClass, 5);

		tableColumnEClass = createEClass(36);
		createEAttribute(tableColumnEClass, 1);

		tableDataEClass = createEClass(37);
		createEAttribute(tableDataEClass, 5);

		tableRowEClass = createEClass(38);
		createEAttribute(tableRowEClass, 4);

		textRunEClass = createEClass(39);
		createEAttribute(textRunEClass, 1);

		underlineEClass = createEClass(40);

		unorderedListEClass = createEClass(41);

		// Create enums
		alignmentEnumEEnum = createEEnum(42);

		// Create data types
		alignmentEnumObjectEDataType = createEDataType(43);
		multiLengthEDataType = createEDataType(44);
		rgbColorEDataType = createEDataType(45);
		uriEDataType = createEDataType(46);
	}

	private boolean isInitialized = false;

	/**
	 * Complete the initialization of the package and its meta-model.  This
	 * method is guarded to have no affect on any invocation but its first.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void initializePackageContents() {
		if (isInitialized) return;
		isInitialized = true;

		// Initialize package
		setName("model");
		setNsPrefix("h");
		setNsURI("http://www.w3.org/TR/REC-html40");

		// Obtain other dependent packages
		XMLTypePackage theXMLTypePackage = (XMLTypePackage)EPackage.Registry.INSTANCE.getEPackage(XMLTypePackage.eNS_URI);

		// Add supertypes to classes
		anchorEClass.getESuperTypes().add(this.getInlineMixedContainer());
		anchorEClass.getESuperTypes().add(this.getHyperlink());
		blockContainerEClass.getESuperTypes().add(this.getElementContainer());
		blockContainerEClass.getESuperTypes().add(this.getBlockEntity());
		blockEntityEClass.getESuperTypes().add(this.getFlowType());
		blockEntityEClass.getESuperTypes().add(this.getStylable());
		blockMixedContainerEClass.getESuperTypes().add(this.getMixedContainer());
		blockMixedContainerEClass.getESuperTypes().add(this.getBlockEntity());
		blockQuoteEClass.getESuperTypes().add(this.getBlockContainer());
		bodyEClass.getESuperTypes().add(this.getBlockContainer());
		boldEClass.getESuperTypes().add(this.getInlineMixedContainer());
		elementContainerEClass.getESuperTypes().add(this.getFlowContainer());
		flowContainerEClass.getESuperTypes().add(this.getFlowType());
		flowLeafEClass.getESuperTypes().add(this.getInlineEntity());
		headingEClass.getESuperTypes().add(this.getBlockMixedContainer());
		heading1EClass.getESuperTypes().add(this.getHeading());
		heading2EClass.getESuperTypes().add(this.getHeading());
		heading3EClass.getESuperTypes().add(this.getHeading());
		heading4EClass.getESuperTypes().add(this.getHeading());
		imageTypeEClass.getESuperTypes().add(this.getFlowLeaf());
		inlineEntityEClass.getESuperTypes().add(this.getFlowType());
		inlineMixedContainerEClass.getESuperTypes().add(this.getMixedContainer());
		inlineMixedContainerEClass.getESuperTypes().add(this.getInlineEntity());
		italicsEClass.getESuperTypes().add(this.getInlineMixedContainer());
		lineBreakEClass.getESuperTypes().add(this.getFlowLeaf());
		linkEClass.getESuperTypes().add(this.getHyperlink());
		listEntityEClass.getESuperTypes().add(this.getBlockContainer());
		listItemEClass.getESuperTypes().add(this.getBlockContainer());
		mixedContainerEClass.getESuperTypes().add(this.getFlowContainer());
		orderedListEClass.getESuperTypes().add(this.getListEntity());
		paragraphEClass.getESuperTypes().add(this.getBlockMixedContainer());
		spanEClass.getESuperTypes().add(this.getInlineMixedContainer());
		spanEClass.getESuperTypes().add(this.getStylable());
		strikeThroughEClass.getESuperTypes().add(this.getInlineMixedContainer());
		subscriptEClass.getESuperTypes().add(this.getInlineMixedContainer());
		superscriptEClass.getESuperTypes().add(this.getInlineMixedContainer());
		tableEClass.getESuperTypes().add(this.getElementContainer());
		tableEClass.getESuperTypes().add(this.getBlockEntity());
		tableColumnEClass.getESuperTypes().add(this.getFlowType());
		tableDataEClass.getESuperTypes().add(this.getBlockContainer());
		tableRowEClass.getESuperTypes().add(this.getElementContainer());
		tableRowEClass.getESuperTypes().add(this.getStylable());
		textRunEClass.getESuperTypes().add(this.getFlowLeaf());
		underlineEClass.getESuperTypes().add(this.getInlineMixedContainer());
		unorderedListEClass.getESuperTypes().add(this.getListEntity());

		// Initialize classes and features
		initEClass(anchorEClass, Anchor.class, "Anchor", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(blockContainerEClass, BlockContainer.class, "BlockContainer", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(blockEntityEClass, BlockEntity.class, "BlockEntity", IS_ABSTRACT, IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getBlockEntity_Alignment(), this.getAlignmentEnum(), "alignment", "left", 0, 1, BlockEntity.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(blockMixedContainerEClass, BlockMixedContainer.class, "BlockMixedContainer", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(blockQuoteEClass, BlockQuote.class, "BlockQuote", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(bodyEClass, Body.class, "Body", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getBody_Debug(), theXMLTypePackage.getBoolean(), "debug", null, 0, 1, Body.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(boldEClass, Bold.class, "Bold", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(documentRootEClass, DocumentRoot.class, "DocumentRoot", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getDocumentRoot_Mixed(), ecorePackage.getEFeatureMapEntry(), "mixed", null, 0, -1, null, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_XMLNSPrefixMap(), ecorePackage.getEStringToStringMapEntry(), null, "xMLNSPrefixMap", null, 0, -1, null, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_XSISchemaLocation(), ecorePackage.getEStringToStringMapEntry(), null, "xSISchemaLocation", null, 0, -1, null, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_A(), this.getAnchor(), null, "a", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_FlowElement(), this.getFlowType(), null, "flowElement", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_B(), this.getBold(), null, "b", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_Blockquote(), this.getBlockQuote(), null, "blockquote", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_Body(), this.getBody(), null, "body", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_Br(), this.getLineBreak(), null, "br", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_Col(), this.getTableColumn(), null, "col", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_Del(), this.getStrikeThrough(), null, "del", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_H1(), this.getHeading1(), null, "h1", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_H2(), this.getHeading2(), null, "h2", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_H3(), this.getHeading3(), null, "h3", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_H4(), this.getHeading4(), null, "h4", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_Html(), this.getRoot(), null, "html", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_I(), this.getItalics(), null, "i", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_Img(), this.getImageType(), null, "img", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_Li(), this.getListItem(), null, "li", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_Link(), this.getLink(), null, "link", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_Ol(), this.getOrderedList(), null, "ol", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_P(), this.getParagraph(), null, "p", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_Span(), this.getSpan(), null, "span", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_Sub(), this.getSubscript(), null, "sub", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_Sup(), this.getSuperscript(), null, "sup", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_Table(), this.getTable(), null, "table", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_Td(), this.getTableData(), null, "td", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_Tr(), this.getTableRow(), null, "tr", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_U(), this.getUnderline(), null, "u", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_Ul(), this.getUnorderedList(), null, "ul", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);

		initEClass(elementContainerEClass, ElementContainer.class, "ElementContainer", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getElementContainer_ChildrenGroup(), ecorePackage.getEFeatureMapEntry(), "childrenGroup", null, 0, -1, ElementContainer.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getElementContainer_Children(), this.getFlowType(), null, "children", null, 0, -1, ElementContainer.class, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);

		initEClass(flowContainerEClass, FlowContainer.class, "FlowContainer", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(flowLeafEClass, FlowLeaf.class, "FlowLeaf", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(flowTypeEClass, FlowType.class, "FlowType", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getFlowType_Id(), theXMLTypePackage.getID(), "id", null, 0, 1, FlowType.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(headingEClass, Heading.class, "Heading", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(heading1EClass, Heading1.class, "Heading1", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(heading2EClass, Heading2.class, "Heading2", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(heading3EClass, Heading3.class, "Heading3", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(heading4EClass, Heading4.class, "Heading4", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(hyperlinkEClass, Hyperlink.class, "Hyperlink", IS_ABSTRACT, IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getHyperlink_Href(), this.getURI(), "href", null, 0, 1, Hyperlink.class, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getHyperlink_PersistedHref(), this.getURI(), "persistedHref", null, 0, 1, Hyperlink.class, !IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEAttribute(getHyperlink_Relationship(), theXMLTypePackage.getString(), "relationship", null, 0, 1, Hyperlink.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(imageTypeEClass, ImageType.class, "ImageType", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getImageType_Alt(), theXMLTypePackage.getString(), "alt", null, 0, 1, ImageType.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getImageType_Border(), theXMLTypePackage.getInt(), "border", null, 0, 1, ImageType.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getImageType_Height(), theXMLTypePackage.getInt(), "height", null, 0, 1, ImageType.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getImageType_RelativePath(), this.getURI(), "relativePath", null, 0, 1, ImageType.class, !IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getImageType_Uri(), this.getURI(), "uri", null, 0, 1, ImageType.class, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getImageType_Width(), theXMLTypePackage.getInt(), "width", null, 0, 1, ImageType.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(inlineEntityEClass, InlineEntity.class, "InlineEntity", IS_ABSTRACT, IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(inlineMixedContainerEClass, InlineMixedContainer.class, "InlineMixedContainer", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(italicsEClass, Italics.class, "Italics", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(lineBreakEClass, LineBreak.class, "LineBreak", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(linkEClass, Link.class, "Link", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getLink_Title(), theXMLTypePackage.getString(), "title", null, 0, 1, Link.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(listEntityEClass, ListEntity.class, "ListEntity", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(listItemEClass, ListItem.class, "ListItem", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(mixedContainerEClass, MixedContainer.class, "MixedContainer", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getMixedContainer_Mixed(), ecorePackage.getEFeatureMapEntry(), "mixed", null, 0, -1, MixedContainer.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getMixedContainer_ChildrenGroup(), ecorePackage.getEFeatureMapEntry(), "childrenGroup", null, 0, -1, MixedContainer.class, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getMixedContainer_Children(), this.getFlowType(), null, "children", null, 0, -1, MixedContainer.class, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);

		initEClass(orderedListEClass, OrderedList.class, "OrderedList", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(paragraphEClass, Paragraph.class, "Paragraph", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(rootEClass, Root.class, "Root", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getRoot_Body(), this.getBody(), null, "body", null, 1, 1, Root.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(spanEClass, Span.class, "Span", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getSpan_BackgroundColor(), this.getRGBColor(), "backgroundColor", null, 0, 1, Span.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getSpan_FontColor(), this.getRGBColor(), "fontColor", null, 0, 1, Span.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getSpan_FontHeight(), theXMLTypePackage.getInt(), "fontHeight", null, 0, 1, Span.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getSpan_FontName(), theXMLTypePackage.getString(), "fontName", null, 0, 1, Span.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(strikeThroughEClass, StrikeThrough.class, "StrikeThrough", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(stylableEClass, Stylable.class, "Stylable", IS_ABSTRACT, IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getStylable_Style(), theXMLTypePackage.getString(), "style", null, 0, 1, Stylable.class, !IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, IS_DERIVED, IS_ORDERED);

		initEClass(subscriptEClass, Subscript.class, "Subscript", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(superscriptEClass, Superscript.class, "Superscript", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(tableEClass, Table.class, "Table", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getTable_Border(), theXMLTypePackage.getInt(), "border", "1", 0, 1, Table.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(tableColumnEClass, TableColumn.class, "TableColumn", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getTableColumn_Width(), theXMLTypePackage.getString(), "width", null, 0, 1, TableColumn.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(tableDataEClass, TableData.class, "TableData", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getTableData_BackgroundColor(), this.getRGBColor(), "backgroundColor", null, 0, 1, TableData.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(tableRowEClass, TableRow.class, "TableRow", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getTableRow_Height(), theXMLTypePackage.getString(), "height", null, 0, 1, TableRow.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(textRunEClass, TextRun.class, "TextRun", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getTextRun_Text(), theXMLTypePackage.getString(), "text", null, 0, 1, TextRun.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(underlineEClass, Underline.class, "Underline", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(unorderedListEClass, UnorderedList.class, "UnorderedList", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		// Initialize enums and add enum literals
		initEEnum(alignmentEnumEEnum, AlignmentEnum.class, "AlignmentEnum");
		addEEnumLiteral(alignmentEnumEEnum, AlignmentEnum.CENTER);
		addEEnumLiteral(alignmentEnumEEnum, AlignmentEnum.LEFT);
		addEEnumLiteral(alignmentEnumEEnum, AlignmentEnum.RIGHT);

		// Initialize data types
		initEDataType(alignmentEnumObjectEDataType, AlignmentEnum.class, "AlignmentEnumObject", IS_SERIALIZABLE, IS_GENERATED_INSTANCE_CLASS);
		initEDataType(multiLengthEDataType, Length.class, "MultiLength", IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS);
		initEDataType(rgbColorEDataType, RGBColor.class, "RGBColor", IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS);
		initEDataType(uriEDataType, URI.class, "URI", IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS);

		// Create resource
		createResource("http://www.w3.org/TR/REC-html40");

		// Create annotations
		// http:///org/eclipse/emf/ecore/util/ExtendedMetaData
		createExtendedMetaDataAnnotations();
	}

	/**
	 * Initializes the annotations for <b>http:///org/eclipse/emf/ecore/util/ExtendedMetaData</b>.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected void createExtendedMetaDataAnnotations() {
		String source = "http:///org/eclipse/emf/ecore/util/ExtendedMetaData";
		addAnnotation
		  (alignmentEnumEEnum, 
		   source, 
		   new String[] {
			 "name", "AlignmentEnum"
		   });
		addAnnotation
		  (alignmentEnumObjectEDataType, 
		   source, 
		   new String[] {
			 "name", "AlignmentEnum:Object",
			 "baseType", "AlignmentEnum"
		   });
		addAnnotation
		  (anchorEClass, 
		   source, 
		   new String[] {
			 "name", "Anchor",
			 "kind", "mixed"
		   });
		addAnnotation
		  (blockContainerEClass, 
		   source, 
		   new String[] {
			 "name", "BlockContainer",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (blockEntityEClass, 
		   source, 
		   new String[] {
			 "name", "BlockEntity",
			 "kind", "empty"
		   });
		addAnnotation
		  (getBlockEntity_Alignment(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "alignment"
		   });
		addAnnotation
		  (blockMixedContainerEClass, 
		   source, 
		   new String[] {
			 "name", "BlockMixedContainer",
			 "kind", "mixed"
		   });
		addAnnotation
		  (blockQuoteEClass, 
		   source, 
		   new String[] {
			 "name", "BlockQuote",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (bodyEClass, 
		   source, 
		   new String[] {
			 "name", "Body",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (getBody_Debug(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "debug"
		   });
		addAnnotation
		  (boldEClass, 
		   source, 
		   new String[] {
			 "name", "Bold",
			 "kind", "mixed"
		   });
		addAnnotation
		  (documentRootEClass, 
		   source, 
		   new String[] {
			 "name", "",
			 "kind", "mixed"
		   });
		addAnnotation
		  (getDocumentRoot_Mixed(), 
		   source, 
		   new String[] {
			 "kind", "elementWildcard",
			 "name", ":mixed"
		   });
		addAnnotation
		  (getDocumentRoot_XMLNSPrefixMap(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "xmlns:prefix"
		   });
		addAnnotation
		  (getDocumentRoot_XSISchemaLocation(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "xsi:schemaLocation"
		   });
		addAnnotation
		  (getDocumentRoot_A(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "a",
			 "namespace", "##targetNamespace",
			 "affiliation", "FlowElement"
		   });
		addAnnotation
		  (getDocumentRoot_FlowElement(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "FlowElement",
			 "namespace", "##targetNamespace"
		   });
		addAnnotation
		  (getDocumentRoot_B(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "b",
			 "namespace", "##targetNamespace",
			 "affiliation", "FlowElement"
		   });
		addAnnotation
		  (getDocumentRoot_Blockquote(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "blockquote",
			 "namespace", "##targetNamespace",
			 "affiliation", "FlowElement"
		   });
		addAnnotation
		  (getDocumentRoot_Body(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "body",
			 "namespace", "##targetNamespace"
		   });
		addAnnotation
		  (getDocumentRoot_Br(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "br",
			 "namespace", "##targetNamespace",
			 "affiliation", "FlowElement"
		   });
		addAnnotation
		  (getDocumentRoot_Col(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "col",
			 "namespace", "##targetNamespace",
			 "affiliation", "FlowElement"
		   });
		addAnnotation
		  (getDocumentRoot_Del(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "del",
			 "namespace", "##targetNamespace",
			 "affiliation", "FlowElement"
		   });
		addAnnotation
		  (getDocumentRoot_H1(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "h1",
			 "namespace", "##targetNamespace",
			 "affiliation", "FlowElement"
		   });
		addAnnotation
		  (getDocumentRoot_H2(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "h2",
			 "namespace", "##targetNamespace",
			 "affiliation", "FlowElement"
		   });
		addAnnotation
		  (getDocumentRoot_H3(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "h3",
			 "namespace", "##targetNamespace",
			 "affiliation", "FlowElement"
		   });
		addAnnotation
		  (getDocumentRoot_H4(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "h4",
			 "namespace", "##targetNamespace",
			 "affiliation", "FlowElement"
		   });
		addAnnotation
		  (getDocumentRoot_Html(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "html",
			 "namespace", "##targetNamespace"
		   });
		addAnnotation
		  (getDocumentRoot_I(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "i",
			 "namespace", "##targetNamespace",
			 "affiliation", "FlowElement"
		   });
		addAnnotation
		  (getDocumentRoot_Img(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "img",
			 "namespace", "##targetNamespace",
			 "affiliation", "FlowElement"
		   });
		addAnnotation
		  (getDocumentRoot_Li(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "li",
			 "namespace", "##targetNamespace",
			 "affiliation", "FlowElement"
		   });
		addAnnotation
		  (getDocumentRoot_Link(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "link",
			 "namespace", "##targetNamespace"
		   });
		addAnnotation
		  (getDocumentRoot_Ol(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "ol",
			 "namespace", "##targetNamespace",
			 "affiliation", "FlowElement"
		   });
		addAnnotation
		  (getDocumentRoot_P(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "p",
			 "namespace", "##targetNamespace",
			 "affiliation", "FlowElement"
		   });
		addAnnotation
		  (getDocumentRoot_Span(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "span",
			 "namespace", "##targetNamespace",
			 "affiliation", "FlowElement"
		   });
		addAnnotation
		  (getDocumentRoot_Sub(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "sub",
			 "namespace", "##targetNamespace",
			 "affiliation", "FlowElement"
		   });
		addAnnotation
		  (getDocumentRoot_Sup(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "sup",
			 "namespace", "##targetNamespace",
			 "affiliation", "FlowElement"
		   });
		addAnnotation
		  (getDocumentRoot_Table(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "table",
			 "namespace", "##targetNamespace",
			 "affiliation", "FlowElement"
		   });
		addAnnotation
		  (getDocumentRoot_Td(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "td",
			 "namespace", "##targetNamespace",
			 "affiliation", "FlowElement"
		   });
		addAnnotation
		  (getDocumentRoot_Tr(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "tr",
			 "namespace", "##targetNamespace",
			 "affiliation", "FlowElement"
		   });
		addAnnotation
		  (getDocumentRoot_U(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "u",
			 "namespace", "##targetNamespace",
			 "affiliation", "FlowElement"
		   });
		addAnnotation
		  (getDocumentRoot_Ul(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "ul",
			 "namespace", "##targetNamespace",
			 "affiliation", "FlowElement"
		   });
		addAnnotation
		  (elementContainerEClass, 
		   source, 
		   new String[] {
			 "name", "ElementContainer",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (getElementContainer_ChildrenGroup(), 
		   source, 
		   new String[] {
			 "kind", "group",
			 "name", "FlowElement:group",
			 "namespace", "##targetNamespace"
		   });
		addAnnotation
		  (getElementContainer_Children(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "FlowElement",
			 "namespace", "##targetNamespace",
			 "group", "FlowElement:group"
		   });
		addAnnotation
		  (flowContainerEClass, 
		   source, 
		   new String[] {
			 "name", "FlowContainer",
			 "kind", "empty"
		   });
		addAnnotation
		  (flowLeafEClass, 
		   source, 
		   new String[] {
			 "name", "FlowLeaf",
			 "kind", "empty"
		   });
		addAnnotation
		  (flowTypeEClass, 
		   source, 
		   new String[] {
			 "name", "FlowType",
			 "kind", "empty"
		   });
		addAnnotation
		  (getFlowType_Id(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "id"
		   });
		addAnnotation
		  (headingEClass, 
		   source, 
		   new String[] {
			 "name", "Heading",
			 "kind", "mixed"
		   });
		addAnnotation
		  (heading1EClass, 
		   source, 
		   new String[] {
			 "name", "Heading1",
			 "kind", "mixed"
		   });
		addAnnotation
		  (heading2EClass, 
		   source, 
		   new String[] {
			 "name", "Heading2",
			 "kind", "mixed"
		   });
		addAnnotation
		  (heading3EClass, 
		   source, 
		   new String[] {
			 "name", "Heading3",
			 "kind", "mixed"
		   });
		addAnnotation
		  (heading4EClass, 
		   source, 
		   new String[] {
			 "name", "Heading4",
			 "kind", "mixed"
		   });
		addAnnotation
		  (hyperlinkEClass, 
		   source, 
		   new String[] {
			 "name", "Hyperlink",
			 "kind", "empty"
		   });
		addAnnotation
		  (getHyperlink_Href(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "absoluteHref"
		   });
		addAnnotation
		  (getHyperlink_PersistedHref(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "href"
		   });
		addAnnotation
		  (getHyperlink_Relationship(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "rel"
		   });
		addAnnotation
		  (imageTypeEClass, 
		   source, 
		   new String[] {
			 "name", "ImageType",
			 "kind", "empty"
		   });
		addAnnotation
		  (getImageType_Alt(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "alt"
		   });
		addAnnotation
		  (getImageType_Border(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "border"
		   });
		addAnnotation
		  (getImageType_Height(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "height"
		   });
		addAnnotation
		  (getImageType_RelativePath(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "src"
		   });
		addAnnotation
		  (getImageType_Uri(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "uri"
		   });
		addAnnotation
		  (getImageType_Width(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "width"
		   });
		addAnnotation
		  (inlineEntityEClass, 
		   source, 
		   new String[] {
			 "name", "InlineEntity",
			 "kind", "empty"
		   });
		addAnnotation
		  (inlineMixedContainerEClass, 
		   source, 
		   new String[] {
			 "name", "InlineMixedContainer",
			 "kind", "mixed"
		   });
		addAnnotation
		  (italicsEClass, 
		   source, 
		   new String[] {
			 "name", "Italics",
			 "kind", "mixed"
		   });
		addAnnotation
		  (lineBreakEClass, 
		   source, 
		   new String[] {
			 "name", "LineBreak",
			 "kind", "empty"
		   });
		addAnnotation
		  (linkEClass, 
		   source, 
		   new String[] {
			 "name", "Link",
			 "kind", "empty"
		   });
		addAnnotation
		  (getLink_Title(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "title"
		   });
		addAnnotation
		  (listEntityEClass, 
		   source, 
		   new String[] {
			 "name", "ListEntity",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (listItemEClass, 
		   source, 
		   new String[] {
			 "name", "ListItem",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (mixedContainerEClass, 
		   source, 
		   new String[] {
			 "name", "MixedContainer",
			 "kind", "mixed"
		   });
		addAnnotation
		  (getMixedContainer_Mixed(), 
		   source, 
		   new String[] {
			 "kind", "elementWildcard",
			 "name", ":mixed"
		   });
		addAnnotation
		  (getMixedContainer_ChildrenGroup(), 
		   source, 
		   new String[] {
			 "kind", "group",
			 "name", "FlowElement:group",
			 "namespace", "##targetNamespace"
		   });
		addAnnotation
		  (getMixedContainer_Children(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "FlowElement",
			 "namespace", "##targetNamespace",
			 "group", "FlowElement:group"
		   });
		addAnnotation
		  (multiLengthEDataType, 
		   source, 
		   new String[] {
			 "name", "MultiLength"
		   });
		addAnnotation
		  (orderedListEClass, 
		   source, 
		   new String[] {
			 "name", "OrderedList",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (paragraphEClass, 
		   source, 
		   new String[] {
			 "name", "Paragraph",
			 "kind", "mixed"
		   });
		addAnnotation
		  (rgbColorEDataType, 
		   source, 
		   new String[] {
			 "name", "RGBColor"
		   });
		addAnnotation
		  (rootEClass, 
		   source, 
		   new String[] {
			 "name", "Root",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (getRoot_Body(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "body",
			 "namespace", "##targetNamespace"
		   });
		addAnnotation
		  (spanEClass, 
		   source, 
		   new String[] {
			 "name", "Span",
			 "kind", "mixed"
		   });
		addAnnotation
		  (getSpan_BackgroundColor(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "backgroundColor"
		   });
		addAnnotation
		  (getSpan_FontColor(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "fontColor"
		   });
		addAnnotation
		  (getSpan_FontHeight(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "fontHeight"
		   });
		addAnnotation
		  (getSpan_FontName(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "fontName"
		   });
		addAnnotation
		  (strikeThroughEClass, 
		   source, 
		   new String[] {
			 "name", "StrikeThrough",
			 "kind", "mixed"
		   });
		addAnnotation
		  (stylableEClass, 
		   source, 
		   new String[] {
			 "name", "Stylable",
			 "kind", "empty"
		   });
		addAnnotation
		  (getStylable_Style(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "style"
		   });
		addAnnotation
		  (subscriptEClass, 
		   source, 
		   new String[] {
			 "name", "Subscript",
			 "kind", "mixed"
		   });
		addAnnotation
		  (superscriptEClass, 
		   source, 
		   new String[] {
			 "name", "Superscript",
			 "kind", "mixed"
		   });
		addAnnotation
		  (tableEClass, 
		   source, 
		   new String[] {
			 "name", "Table",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (getTable_Border(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "border"
		   });
		addAnnotation
		  (tableColumnEClass, 
		   source, 
		   new String[] {
			 "name", "TableColumn",
			 "kind", "empty"
		   });
		addAnnotation
		  (getTableColumn_Width(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "width"
		   });
		addAnnotation
		  (tableDataEClass, 
		   source, 
		   new String[] {
			 "name", "TableData",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (getTableData_BackgroundColor(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "backgroundColor"
		   });
		addAnnotation
		  (tableRowEClass, 
		   source, 
		   new String[] {
			 "name", "TableRow",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (getTableRow_Height(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "height"
		   });
		addAnnotation
		  (textRunEClass, 
		   source, 
		   new String[] {
			 "name", "TextRun",
			 "kind", "empty"
		   });
		addAnnotation
		  (getTextRun_Text(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "text"
		   });
		addAnnotation
		  (underlineEClass, 
		   source, 
		   new String[] {
			 "name", "Underline",
			 "kind", "mixed"
		   });
		addAnnotation
		  (unorderedListEClass, 
		   source, 
		   new String[] {
			 "name", "UnorderedList",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (uriEDataType, 
		   source, 
		   new String[] {
			 "name", "URI"
		   });
	}

	/**
	 * Forces the mixed and childrenGroup feature maps of the containers
	 * to be derived.
	 */
	@Override
	protected EAttribute initEAttribute(EAttribute eAttribute,
			EClassifier eType, String name, String defaultValue,
			int lowerBound, int upperBound, Class<?> instanceClass,
			boolean isTransient, boolean isVolatile, boolean isChangeable,
			boolean isUnsettable, boolean isID, boolean isUnique,
			boolean isDerived, boolean isOrdered) {
		if (eAttribute == getMixedContainer_Mixed() || eAttribute == getElementContainer_ChildrenGroup() || eAttribute == getMixedContainer_ChildrenGroup()) {
			isDerived = true;
		}
		return super.initEAttribute(eAttribute, eType, name, defaultValue,
				lowerBound, upperBound, instanceClass, isTransient,
				isVolatile, isChangeable, isUnsettable, isID, isUnique,
				isDerived, isOrdered);
	}

        
        /**
         * Reset isDerived to false for children.
         */
        @Override
        protected EReference initEReference(EReference eReference,
                EClassifier eType, EReference eOpposite, String name,
                String defaultValue, int lowerBound, int upperBound,
                Class<?> instanceClass, boolean isTransient, boolean isVolatile,
                boolean isChangeable, boolean isContainment,
                boolean isResolveProxies, boolean isUnsettable, boolean isUnique,
                boolean isDerived, boolean isOrdered) {
            if (eReference == getElementContainer_Children() || eReference == getMixedContainer_Children()) {
                isDerived = false;
            }
            return super.initEReference(eReference, eType, eOpposite, name, defaultValue, lowerBound, upperBound,
                    instanceClass, isTransient, isVolatile, isChangeable, isContainment, isResolveProxies,
                    isUnsettable, isUnique, isDerived, isOrdered);
        }        
} //RichtextPackageImpl
