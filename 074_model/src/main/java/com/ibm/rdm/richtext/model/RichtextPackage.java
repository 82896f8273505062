/*
 * Describes a rich-text document model as an Eclipse Modeling Framework package: paragraphs,
 * headings, lists, tables, spans, links, images and text runs, with document-root features named
 * after HTML elements. Each class gets an integer ID, and each of its structural features gets an
 * integer index, and matching getters return the reflective EClass, EAttribute, EReference, EEnum
 * and EDataType objects. The single package instance eINSTANCE is built by
 * RichtextPackageImpl.init() when this interface is first initialized. The nested Literals
 * interface then reads that instance to hold the same metaobjects as constants. The int IDs suit
 * switches and indexing, while Literals gives the metaobjects themselves for reflective calls.
 */
package com.ibm.rdm.richtext.model;

import com.ibm.rdm.richtext.model.impl.RichtextPackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

public interface RichtextPackage extends EPackage {

	/**
	 * Package name reported through the EPackage metadata.
	 */
	String eNAME = "model";

	/**
	 * Namespace URI that identifies this package's model, distinct from the URI data type further
	 * down.
	 */
	String eNS_URI = "http://www.w3.org/TR/REC-html40";

	/**
	 * Short prefix paired with eNS_URI.
	 */
	String eNS_PREFIX = "h";

	/**
	 * This value is not a compile-time constant. Its first use, directly or through Literals,
	 * therefore initializes this interface and runs RichtextPackageImpl.init() once. An exception
	 * thrown there surfaces as an ExceptionInInitializerError rather than at the caller's line.
	 */
	RichtextPackage eINSTANCE = RichtextPackageImpl.init();

	/**
	 * Class IDs run from 0 to 41 in alphabetical order of class name. Within each class, feature
	 * IDs start again at 0, and the FEATURE_COUNT constant is one past the last index, so ANCHOR's
	 * slots 0 to 6 give a count of 7. These are compile-time int constants, so they are inlined
	 * into every class that uses them, and changing a value needs all of those users recompiled.
	 */
	int ANCHOR = 0;
	/**
	 * ANCHOR keeps the mixed-container layout in slots 0 to 3 and puts its link features after it.
	 * HREF, PERSISTED_HREF and RELATIONSHIP sit at 4 to 6, whereas HYPERLINK has them at 0 to 2. A
	 * feature number is therefore only meaningful together with its class ID.
	 */
	int ANCHOR__ID = 0;
	int ANCHOR__MIXED = 1;
	int ANCHOR__CHILDREN_GROUP = 2;
	int ANCHOR__CHILDREN = 3;
	int ANCHOR__HREF = 4;
	int ANCHOR__PERSISTED_HREF = 5;
	int ANCHOR__RELATIONSHIP = 6;
	int ANCHOR_FEATURE_COUNT = 7;
	/**
	 * BLOCK_CONTAINER has no MIXED slot, so CHILDREN_GROUP moves up to 1, and STYLE and ALIGNMENT
	 * land at 3 and 4. BLOCK_MIXED_CONTAINER keeps MIXED at 1, which pushes the same two features
	 * to 4 and 5.
	 */
	int BLOCK_CONTAINER = 1;
	int BLOCK_CONTAINER__ID = 0;
	int BLOCK_CONTAINER__CHILDREN_GROUP = 1;
	int BLOCK_CONTAINER__CHILDREN = 2;
	int BLOCK_CONTAINER__STYLE = 3;
	int BLOCK_CONTAINER__ALIGNMENT = 4;
	int BLOCK_CONTAINER_FEATURE_COUNT = 5;
	/**
	 * BLOCK_ENTITY has no children at all, so STYLE is at 1 and ALIGNMENT at 2.
	 */
	int BLOCK_ENTITY = 2;
	int BLOCK_ENTITY__ID = 0;
	int BLOCK_ENTITY__STYLE = 1;
	int BLOCK_ENTITY__ALIGNMENT = 2;
	int BLOCK_ENTITY_FEATURE_COUNT = 3;
	int BLOCK_MIXED_CONTAINER = 3;
	int BLOCK_MIXED_CONTAINER__ID = 0;
	int BLOCK_MIXED_CONTAINER__MIXED = 1;
	int BLOCK_MIXED_CONTAINER__CHILDREN_GROUP = 2;
	int BLOCK_MIXED_CONTAINER__CHILDREN = 3;
	int BLOCK_MIXED_CONTAINER__STYLE = 4;
	int BLOCK_MIXED_CONTAINER__ALIGNMENT = 5;
	int BLOCK_MIXED_CONTAINER_FEATURE_COUNT = 6;
	int BLOCK_QUOTE = 4;
	int BLOCK_QUOTE__ID = 0;
	int BLOCK_QUOTE__CHILDREN_GROUP = 1;
	int BLOCK_QUOTE__CHILDREN = 2;
	int BLOCK_QUOTE__STYLE = 3;
	int BLOCK_QUOTE__ALIGNMENT = 4;
	int BLOCK_QUOTE_FEATURE_COUNT = 5;
	/**
	 * BODY repeats the block-container layout and appends DEBUG at slot 5, giving 6 features.
	 */
	int BODY = 5;
	int BODY__ID = 0;
	int BODY__CHILDREN_GROUP = 1;
	int BODY__CHILDREN = 2;
	int BODY__STYLE = 3;
	int BODY__ALIGNMENT = 4;
	int BODY__DEBUG = 5;
	int BODY_FEATURE_COUNT = 6;
	int BOLD = 6;
	int BOLD__ID = 0;
	int BOLD__MIXED = 1;
	int BOLD__CHILDREN_GROUP = 2;
	int BOLD__CHILDREN = 3;
	int BOLD_FEATURE_COUNT = 4;
	/**
	 * DOCUMENT_ROOT has no ID slot. Slots 0 to 2 hold the mixed content, the namespace prefix map
	 * and the schema location. Slots 3 to 29 hold 27 references, one per element name, which makes
	 * a count of 30.
	 */
	int DOCUMENT_ROOT = 7;
	int DOCUMENT_ROOT__MIXED = 0;
	int DOCUMENT_ROOT__XMLNS_PREFIX_MAP = 1;
	int DOCUMENT_ROOT__XSI_SCHEMA_LOCATION = 2;
	/**
	 * FLOW_ELEMENT takes slot 4 between A and B, so these slots are not in alphabetical order of
	 * name.
	 */
	int DOCUMENT_ROOT__A = 3;
	int DOCUMENT_ROOT__FLOW_ELEMENT = 4;
	int DOCUMENT_ROOT__B = 5;
	int DOCUMENT_ROOT__BLOCKQUOTE = 6;
	int DOCUMENT_ROOT__BODY = 7;
	int DOCUMENT_ROOT__BR = 8;
	int DOCUMENT_ROOT__COL = 9;
	int DOCUMENT_ROOT__DEL = 10;
	int DOCUMENT_ROOT__H1 = 11;
	int DOCUMENT_ROOT__H2 = 12;
	int DOCUMENT_ROOT__H3 = 13;
	int DOCUMENT_ROOT__H4 = 14;
	int DOCUMENT_ROOT__HTML = 15;
	int DOCUMENT_ROOT__I = 16;
	int DOCUMENT_ROOT__IMG = 17;
	int DOCUMENT_ROOT__LI = 18;
	int DOCUMENT_ROOT__LINK = 19;
	int DOCUMENT_ROOT__OL = 20;
	int DOCUMENT_ROOT__P = 21;
	int DOCUMENT_ROOT__SPAN = 22;
	int DOCUMENT_ROOT__SUB = 23;
	int DOCUMENT_ROOT__SUP = 24;
	int DOCUMENT_ROOT__TABLE = 25;
	int DOCUMENT_ROOT__TD = 26;
	int DOCUMENT_ROOT__TR = 27;
	int DOCUMENT_ROOT__U = 28;
	int DOCUMENT_ROOT__UL = 29;
	int DOCUMENT_ROOT_FEATURE_COUNT = 30;
	int ELEMENT_CONTAINER = 8;
	int ELEMENT_CONTAINER__ID = 0;
	int ELEMENT_CONTAINER__CHILDREN_GROUP = 1;
	int ELEMENT_CONTAINER__CHILDREN = 2;
	int ELEMENT_CONTAINER_FEATURE_COUNT = 3;
	/**
	 * FLOW_CONTAINER, FLOW_LEAF, FLOW_TYPE, INLINE_ENTITY and LINE_BREAK each carry only ID at
	 * slot 0, with a feature count of 1.
	 */
	int FLOW_CONTAINER = 9;
	int FLOW_CONTAINER__ID = 0;
	int FLOW_CONTAINER_FEATURE_COUNT = 1;
	int FLOW_LEAF = 10;
	int FLOW_LEAF__ID = 0;
	int FLOW_LEAF_FEATURE_COUNT = 1;
	int FLOW_TYPE = 11;
	int FLOW_TYPE__ID = 0;
	int FLOW_TYPE_FEATURE_COUNT = 1;
	int HEADING = 12;
	int HEADING__ID = 0;
	int HEADING__MIXED = 1;
	int HEADING__CHILDREN_GROUP = 2;
	int HEADING__CHILDREN = 3;
	int HEADING__STYLE = 4;
	int HEADING__ALIGNMENT = 5;
	int HEADING_FEATURE_COUNT = 6;
	/**
	 * HEADING1 to HEADING4 repeat HEADING's six slots exactly, and PARAGRAPH uses the same six as
	 * well. Code indexing by feature number can therefore use the same offsets for all of them, as
	 * long as the class ID is checked first.
	 */
	int HEADING1 = 13;
	int HEADING1__ID = 0;
	int HEADING1__MIXED = 1;
	int HEADING1__CHILDREN_GROUP = 2;
	int HEADING1__CHILDREN = 3;
	int HEADING1__STYLE = 4;
	int HEADING1__ALIGNMENT = 5;
	int HEADING1_FEATURE_COUNT = 6;
	int HEADING2 = 14;
	int HEADING2__ID = 0;
	int HEADING2__MIXED = 1;
	int HEADING2__CHILDREN_GROUP = 2;
	int HEADING2__CHILDREN = 3;
	int HEADING2__STYLE = 4;
	int HEADING2__ALIGNMENT = 5;
	int HEADING2_FEATURE_COUNT = 6;
	int HEADING3 = 15;
	int HEADING3__ID = 0;
	int HEADING3__MIXED = 1;
	int HEADING3__CHILDREN_GROUP = 2;
	int HEADING3__CHILDREN = 3;
	int HEADING3__STYLE = 4;
	int HEADING3__ALIGNMENT = 5;
	int HEADING3_FEATURE_COUNT = 6;
	int HEADING4 = 16;
	int HEADING4__ID = 0;
	int HEADING4__MIXED = 1;
	int HEADING4__CHILDREN_GROUP = 2;
	int HEADING4__CHILDREN = 3;
	int HEADING4__STYLE = 4;
	int HEADING4__ALIGNMENT = 5;
	int HEADING4_FEATURE_COUNT = 6;
	/**
	 * HYPERLINK has no ID slot. LINK repeats its three features at the same slots 0 to 2 and adds
	 * TITLE at 3.
	 */
	int HYPERLINK = 17;
	int HYPERLINK__HREF = 0;
	int HYPERLINK__PERSISTED_HREF = 1;
	int HYPERLINK__RELATIONSHIP = 2;
	int HYPERLINK_FEATURE_COUNT = 3;
	int IMAGE_TYPE = 18;
	int IMAGE_TYPE__ID = 0;
	int IMAGE_TYPE__ALT = 1;
	int IMAGE_TYPE__BORDER = 2;
	int IMAGE_TYPE__HEIGHT = 3;
	int IMAGE_TYPE__RELATIVE_PATH = 4;
	int IMAGE_TYPE__URI = 5;
	int IMAGE_TYPE__WIDTH = 6;
	int IMAGE_TYPE_FEATURE_COUNT = 7;
	int INLINE_ENTITY = 19;
	int INLINE_ENTITY__ID = 0;
	int INLINE_ENTITY_FEATURE_COUNT = 1;
	int INLINE_MIXED_CONTAINER = 20;
	int INLINE_MIXED_CONTAINER__ID = 0;
	int INLINE_MIXED_CONTAINER__MIXED = 1;
	int INLINE_MIXED_CONTAINER__CHILDREN_GROUP = 2;
	int INLINE_MIXED_CONTAINER__CHILDREN = 3;
	int INLINE_MIXED_CONTAINER_FEATURE_COUNT = 4;
	int ITALICS = 21;
	int ITALICS__ID = 0;
	int ITALICS__MIXED = 1;
	int ITALICS__CHILDREN_GROUP = 2;
	int ITALICS__CHILDREN = 3;
	int ITALICS_FEATURE_COUNT = 4;
	int LINE_BREAK = 22;
	int LINE_BREAK__ID = 0;
	int LINE_BREAK_FEATURE_COUNT = 1;
	int LINK = 23;
	int LINK__HREF = 0;
	int LINK__PERSISTED_HREF = 1;
	int LINK__RELATIONSHIP = 2;
	int LINK__TITLE = 3;
	int LINK_FEATURE_COUNT = 4;
	int LIST_ENTITY = 24;
	int LIST_ENTITY__ID = 0;
	int LIST_ENTITY__CHILDREN_GROUP = 1;
	int LIST_ENTITY__CHILDREN = 2;
	int LIST_ENTITY__STYLE = 3;
	int LIST_ENTITY__ALIGNMENT = 4;
	int LIST_ENTITY_FEATURE_COUNT = 5;
	int LIST_ITEM = 25;
	int LIST_ITEM__ID = 0;
	int LIST_ITEM__CHILDREN_GROUP = 1;
	int LIST_ITEM__CHILDREN = 2;
	int LIST_ITEM__STYLE = 3;
	int LIST_ITEM__ALIGNMENT = 4;
	int LIST_ITEM_FEATURE_COUNT = 5;
	int MIXED_CONTAINER = 26;
	int MIXED_CONTAINER__ID = 0;
	int MIXED_CONTAINER__MIXED = 1;
	int MIXED_CONTAINER__CHILDREN_GROUP = 2;
	int MIXED_CONTAINER__CHILDREN = 3;
	int MIXED_CONTAINER_FEATURE_COUNT = 4;
	int ORDERED_LIST = 27;
	int ORDERED_LIST__ID = 0;
	int ORDERED_LIST__CHILDREN_GROUP = 1;
	int ORDERED_LIST__CHILDREN = 2;
	int ORDERED_LIST__STYLE = 3;
	int ORDERED_LIST__ALIGNMENT = 4;
	int ORDERED_LIST_FEATURE_COUNT = 5;
	int PARAGRAPH = 28;
	int PARAGRAPH__ID = 0;
	int PARAGRAPH__MIXED = 1;
	int PARAGRAPH__CHILDREN_GROUP = 2;
	int PARAGRAPH__CHILDREN = 3;
	int PARAGRAPH__STYLE = 4;
	int PARAGRAPH__ALIGNMENT = 5;
	int PARAGRAPH_FEATURE_COUNT = 6;
	/**
	 * ROOT has a single BODY reference at slot 0 and, unlike most classes here, no ID.
	 */
	int ROOT = 29;
	int ROOT__BODY = 0;
	int ROOT_FEATURE_COUNT = 1;
	/**
	 * SPAN has STYLE at 4 but no ALIGNMENT, so BACKGROUND_COLOR takes slot 5.
	 * SPAN__BACKGROUND_COLOR and PARAGRAPH__ALIGNMENT share the number 5 yet name different
	 * features.
	 */
	int SPAN = 30;
	int SPAN__ID = 0;
	int SPAN__MIXED = 1;
	int SPAN__CHILDREN_GROUP = 2;
	int SPAN__CHILDREN = 3;
	int SPAN__STYLE = 4;
	int SPAN__BACKGROUND_COLOR = 5;
	int SPAN__FONT_COLOR = 6;
	int SPAN__FONT_HEIGHT = 7;
	int SPAN__FONT_NAME = 8;
	int SPAN_FEATURE_COUNT = 9;
	int STRIKE_THROUGH = 31;
	int STRIKE_THROUGH__ID = 0;
	int STRIKE_THROUGH__MIXED = 1;
	int STRIKE_THROUGH__CHILDREN_GROUP = 2;
	int STRIKE_THROUGH__CHILDREN = 3;
	int STRIKE_THROUGH_FEATURE_COUNT = 4;
	/**
	 * STYLABLE holds only STYLE, at 0. In the other classes STYLE sits at 1, 3 or 4, depending on
	 * which features come before it.
	 */
	int STYLABLE = 32;
	int STYLABLE__STYLE = 0;
	int STYLABLE_FEATURE_COUNT = 1;
	int SUBSCRIPT = 33;
	int SUBSCRIPT__ID = 0;
	int SUBSCRIPT__MIXED = 1;
	int SUBSCRIPT__CHILDREN_GROUP = 2;
	int SUBSCRIPT__CHILDREN = 3;
	int SUBSCRIPT_FEATURE_COUNT = 4;
	int SUPERSCRIPT = 34;
	int SUPERSCRIPT__ID = 0;
	int SUPERSCRIPT__MIXED = 1;
	int SUPERSCRIPT__CHILDREN_GROUP = 2;
	int SUPERSCRIPT__CHILDREN = 3;
	int SUPERSCRIPT_FEATURE_COUNT = 4;
	/**
	 * TABLE and TABLE_DATA both append one extra attribute at slot 5. TABLE_ROW puts HEIGHT at
	 * slot 4, where most block classes keep ALIGNMENT.
	 */
	int TABLE = 35;
	int TABLE__ID = 0;
	int TABLE__CHILDREN_GROUP = 1;
	int TABLE__CHILDREN = 2;
	int TABLE__STYLE = 3;
	int TABLE__ALIGNMENT = 4;
	int TABLE__BORDER = 5;
	int TABLE_FEATURE_COUNT = 6;
	int TABLE_COLUMN = 36;
	int TABLE_COLUMN__ID = 0;
	int TABLE_COLUMN__WIDTH = 1;
	int TABLE_COLUMN_FEATURE_COUNT = 2;
	int TABLE_DATA = 37;
	int TABLE_DATA__ID = 0;
	int TABLE_DATA__CHILDREN_GROUP = 1;
	int TABLE_DATA__CHILDREN = 2;
	int TABLE_DATA__STYLE = 3;
	int TABLE_DATA__ALIGNMENT = 4;
	int TABLE_DATA__BACKGROUND_COLOR = 5;
	int TABLE_DATA_FEATURE_COUNT = 6;
	int TABLE_ROW = 38;
	int TABLE_ROW__ID = 0;
	int TABLE_ROW__CHILDREN_GROUP = 1;
	int TABLE_ROW__CHILDREN = 2;
	int TABLE_ROW__STYLE = 3;
	int TABLE_ROW__HEIGHT = 4;
	int TABLE_ROW_FEATURE_COUNT = 5;
	/**
	 * TEXT_RUN pairs ID with the TEXT attribute at slot 1.
	 */
	int TEXT_RUN = 39;
	int TEXT_RUN__ID = 0;
	int TEXT_RUN__TEXT = 1;
	int TEXT_RUN_FEATURE_COUNT = 2;
	int UNDERLINE = 40;
	int UNDERLINE__ID = 0;
	int UNDERLINE__MIXED = 1;
	int UNDERLINE__CHILDREN_GROUP = 2;
	int UNDERLINE__CHILDREN = 3;
	int UNDERLINE_FEATURE_COUNT = 4;
	int UNORDERED_LIST = 41;
	int UNORDERED_LIST__ID = 0;
	int UNORDERED_LIST__CHILDREN_GROUP = 1;
	int UNORDERED_LIST__CHILDREN = 2;
	int UNORDERED_LIST__STYLE = 3;
	int UNORDERED_LIST__ALIGNMENT = 4;
	int UNORDERED_LIST_FEATURE_COUNT = 5;
	/**
	 * IDs 42 to 46 continue the numbering after the last class, 41, and name the enum and data
	 * types. These have no features, so no counts follow.
	 */
	int ALIGNMENT_ENUM = 42;
	int ALIGNMENT_ENUM_OBJECT = 43;
	int MULTI_LENGTH = 44;
	int RGB_COLOR = 45;
	int URI = 46;

	/**
	 * Each getter returns the package's metaobject for one class or feature. The Literals
	 * constants below hold these same results, read once.
	 */
	EClass getAnchor();

	EClass getBlockContainer();

	EClass getBlockEntity();

	EAttribute getBlockEntity_Alignment();

	EClass getBlockMixedContainer();

	EClass getBlockQuote();

	EClass getBody();

	EAttribute getBody_Debug();

	EClass getBold();

	/**
	 * The order in which the DocumentRoot getters are declared does not follow their numeric
	 * slots. FlowElement is declared after H4 here, but its ID is 4, so the ID constants are the
	 * reference for slot order.
	 */
	EClass getDocumentRoot();

	EAttribute getDocumentRoot_Mixed();

	EReference getDocumentRoot_XMLNSPrefixMap();

	EReference getDocumentRoot_XSISchemaLocation();

	EReference getDocumentRoot_A();

	EReference getDocumentRoot_Body();

	EReference getDocumentRoot_Br();

	EReference getDocumentRoot_Col();

	EReference getDocumentRoot_Del();

	EReference getDocumentRoot_H1();

	EReference getDocumentRoot_H2();

	EReference getDocumentRoot_H3();

	EReference getDocumentRoot_H4();

	EReference getDocumentRoot_FlowElement();

	EReference getDocumentRoot_B();

	EReference getDocumentRoot_Blockquote();

	EReference getDocumentRoot_Html();

	EReference getDocumentRoot_I();

	EReference getDocumentRoot_Img();

	EReference getDocumentRoot_Li();

	EReference getDocumentRoot_Link();

	EReference getDocumentRoot_Ol();

	EReference getDocumentRoot_P();

	EReference getDocumentRoot_Span();

	EReference getDocumentRoot_Sub();

	EReference getDocumentRoot_Sup();

	EReference getDocumentRoot_Table();

	EReference getDocumentRoot_Td();

	EReference getDocumentRoot_Tr();

	EReference getDocumentRoot_U();

	EReference getDocumentRoot_Ul();

	/**
	 * ElementContainer and MixedContainer each expose a ChildrenGroup attribute and a Children
	 * reference. MixedContainer adds a Mixed attribute as well.
	 */
	EClass getElementContainer();

	EAttribute getElementContainer_ChildrenGroup();

	EReference getElementContainer_Children();

	EClass getFlowContainer();

	EClass getFlowLeaf();

	EClass getFlowType();

	EAttribute getFlowType_Id();

	EClass getHeading();

	EClass getHeading1();

	EClass getHeading2();

	EClass getHeading3();

	EClass getHeading4();

	EClass getHyperlink();

	EAttribute getHyperlink_Href();

	EAttribute getHyperlink_PersistedHref();

	EAttribute getHyperlink_Relationship();

	EClass getImageType();

	EAttribute getImageType_Alt();

	EAttribute getImageType_Border();

	EAttribute getImageType_Height();

	EAttribute getImageType_RelativePath();

	EAttribute getImageType_Uri();

	EAttribute getImageType_Width();

	EClass getInlineEntity();

	EClass getInlineMixedContainer();

	EClass getItalics();

	EClass getLineBreak();

	EClass getLink();

	EAttribute getLink_Title();

	EClass getListEntity();

	EClass getListItem();

	EClass getMixedContainer();

	EAttribute getMixedContainer_Mixed();

	EAttribute getMixedContainer_ChildrenGroup();

	EReference getMixedContainer_Children();

	EClass getOrderedList();

	EClass getParagraph();

	EClass getRoot();

	EReference getRoot_Body();

	EClass getSpan();

	EAttribute getSpan_BackgroundColor();

	EAttribute getSpan_FontColor();

	EAttribute getSpan_FontHeight();

	EAttribute getSpan_FontName();

	EClass getStrikeThrough();

	EClass getStylable();

	EAttribute getStylable_Style();

	EClass getSubscript();

	EClass getSuperscript();

	EClass getTable();

	EAttribute getTable_Border();

	EClass getTableColumn();

	EAttribute getTableColumn_Width();

	EClass getTableData();

	EAttribute getTableData_BackgroundColor();

	EClass getTableRow();

	EAttribute getTableRow_Height();

	EClass getTextRun();

	EAttribute getTextRun_Text();

	EClass getUnderline();

	EClass getUnorderedList();

	/**
	 * Alignment is exposed twice: once as an EEnum, and once as a separate EDataType for the
	 * object form.
	 */
	EEnum getAlignmentEnum();

	EDataType getAlignmentEnumObject();

	EDataType getMultiLength();

	EDataType getRGBColor();

	EDataType getURI();

	/**
	 * Returns the factory paired with this package, used to create instances of the model classes.
	 */
	RichtextFactory getRichtextFactory();

	/**
	 * Names inside this interface hide the outer int constants with the same names.
	 * RichtextPackage.ANCHOR is the int 0, while RichtextPackage.Literals.ANCHOR is the EClass.
	 * Initializing Literals reads eINSTANCE, so the package is always built before any literal is
	 * assigned.
	 */
	public interface Literals {

		/**
		 * Each literal stores the getter's result once, when Literals is initialized, and is not
		 * refreshed after that.
		 */
		EClass ANCHOR = eINSTANCE.getAnchor();

		EClass BLOCK_CONTAINER = eINSTANCE.getBlockContainer();

		EClass BLOCK_ENTITY = eINSTANCE.getBlockEntity();

		EAttribute BLOCK_ENTITY__ALIGNMENT = eINSTANCE.getBlockEntity_Alignment();

		EClass BLOCK_MIXED_CONTAINER = eINSTANCE.getBlockMixedContainer();

		EClass BLOCK_QUOTE = eINSTANCE.getBlockQuote();

		EClass BODY = eINSTANCE.getBody();

		EAttribute BODY__DEBUG = eINSTANCE.getBody_Debug();

		EClass BOLD = eINSTANCE.getBold();

		EClass DOCUMENT_ROOT = eINSTANCE.getDocumentRoot();

		EAttribute DOCUMENT_ROOT__MIXED = eINSTANCE.getDocumentRoot_Mixed();

		EReference DOCUMENT_ROOT__XMLNS_PREFIX_MAP = eINSTANCE.getDocumentRoot_XMLNSPrefixMap();

		EReference DOCUMENT_ROOT__XSI_SCHEMA_LOCATION = eINSTANCE.getDocumentRoot_XSISchemaLocation();

		EReference DOCUMENT_ROOT__A = eINSTANCE.getDocumentRoot_A();

		EReference DOCUMENT_ROOT__BODY = eINSTANCE.getDocumentRoot_Body();

		EReference DOCUMENT_ROOT__BR = eINSTANCE.getDocumentRoot_Br();

		EReference DOCUMENT_ROOT__COL = eINSTANCE.getDocumentRoot_Col();

		EReference DOCUMENT_ROOT__DEL = eINSTANCE.getDocumentRoot_Del();

		EReference DOCUMENT_ROOT__H1 = eINSTANCE.getDocumentRoot_H1();

		EReference DOCUMENT_ROOT__H2 = eINSTANCE.getDocumentRoot_H2();

		EReference DOCUMENT_ROOT__H3 = eINSTANCE.getDocumentRoot_H3();

		EReference DOCUMENT_ROOT__H4 = eINSTANCE.getDocumentRoot_H4();

		EReference DOCUMENT_ROOT__FLOW_ELEMENT = eINSTANCE.getDocumentRoot_FlowElement();

		EReference DOCUMENT_ROOT__B = eINSTANCE.getDocumentRoot_B();

		EReference DOCUMENT_ROOT__BLOCKQUOTE = eINSTANCE.getDocumentRoot_Blockquote();

		EReference DOCUMENT_ROOT__HTML = eINSTANCE.getDocumentRoot_Html();

		EReference DOCUMENT_ROOT__I = eINSTANCE.getDocumentRoot_I();

		EReference DOCUMENT_ROOT__IMG = eINSTANCE.getDocumentRoot_Img();

		EReference DOCUMENT_ROOT__LI = eINSTANCE.getDocumentRoot_Li();

		EReference DOCUMENT_ROOT__LINK = eINSTANCE.getDocumentRoot_Link();

		EReference DOCUMENT_ROOT__OL = eINSTANCE.getDocumentRoot_Ol();

		EReference DOCUMENT_ROOT__P = eINSTANCE.getDocumentRoot_P();

		EReference DOCUMENT_ROOT__SPAN = eINSTANCE.getDocumentRoot_Span();

		EReference DOCUMENT_ROOT__SUB = eINSTANCE.getDocumentRoot_Sub();

		EReference DOCUMENT_ROOT__SUP = eINSTANCE.getDocumentRoot_Sup();

		EReference DOCUMENT_ROOT__TABLE = eINSTANCE.getDocumentRoot_Table();

		EReference DOCUMENT_ROOT__TD = eINSTANCE.getDocumentRoot_Td();

		EReference DOCUMENT_ROOT__TR = eINSTANCE.getDocumentRoot_Tr();

		EReference DOCUMENT_ROOT__U = eINSTANCE.getDocumentRoot_U();

		EReference DOCUMENT_ROOT__UL = eINSTANCE.getDocumentRoot_Ul();

		EClass ELEMENT_CONTAINER = eINSTANCE.getElementContainer();

		EAttribute ELEMENT_CONTAINER__CHILDREN_GROUP = eINSTANCE.getElementContainer_ChildrenGroup();

		EReference ELEMENT_CONTAINER__CHILDREN = eINSTANCE.getElementContainer_Children();

		EClass FLOW_CONTAINER = eINSTANCE.getFlowContainer();

		EClass FLOW_LEAF = eINSTANCE.getFlowLeaf();

		EClass FLOW_TYPE = eINSTANCE.getFlowType();

		EAttribute FLOW_TYPE__ID = eINSTANCE.getFlowType_Id();

		EClass HEADING = eINSTANCE.getHeading();

		EClass HEADING1 = eINSTANCE.getHeading1();

		EClass HEADING2 = eINSTANCE.getHeading2();

		EClass HEADING3 = eINSTANCE.getHeading3();

		EClass HEADING4 = eINSTANCE.getHeading4();

		EClass HYPERLINK = eINSTANCE.getHyperlink();

		EAttribute HYPERLINK__HREF = eINSTANCE.getHyperlink_Href();

		/**
		 * LINK__HREF and ANCHOR__HREF refer to the very same EAttribute as HYPERLINK__HREF, even
		 * though their int counterparts differ: LINK__HREF is 0 and ANCHOR__HREF is 4. These
		 * aliases must stay below HYPERLINK__HREF, because a simple-name forward reference in an
		 * interface field initializer does not compile.
		 */
		@Deprecated
		EAttribute LINK__HREF = HYPERLINK__HREF;

		@Deprecated
		EAttribute ANCHOR__HREF = HYPERLINK__HREF;

		EAttribute HYPERLINK__PERSISTED_HREF = eINSTANCE.getHyperlink_PersistedHref();

		EAttribute HYPERLINK__RELATIONSHIP = eINSTANCE.getHyperlink_Relationship();

		/**
		 * LINK__RELATION and ANCHOR__REL alias HYPERLINK__RELATIONSHIP. Their int counterparts use
		 * the longer names, LINK__RELATIONSHIP (2) and ANCHOR__RELATIONSHIP (6).
		 */
		@Deprecated
		EAttribute LINK__RELATION = HYPERLINK__RELATIONSHIP;

		@Deprecated
		EAttribute ANCHOR__REL = HYPERLINK__RELATIONSHIP;

		EClass IMAGE_TYPE = eINSTANCE.getImageType();

		EAttribute IMAGE_TYPE__ALT = eINSTANCE.getImageType_Alt();

		EAttribute IMAGE_TYPE__BORDER = eINSTANCE.getImageType_Border();

		EAttribute IMAGE_TYPE__HEIGHT = eINSTANCE.getImageType_Height();

		EAttribute IMAGE_TYPE__RELATIVE_PATH = eINSTANCE.getImageType_RelativePath();

		EAttribute IMAGE_TYPE__URI = eINSTANCE.getImageType_Uri();

		EAttribute IMAGE_TYPE__WIDTH = eINSTANCE.getImageType_Width();

		EClass INLINE_ENTITY = eINSTANCE.getInlineEntity();

		EClass INLINE_MIXED_CONTAINER = eINSTANCE.getInlineMixedContainer();

		EClass ITALICS = eINSTANCE.getItalics();

		EClass LINE_BREAK = eINSTANCE.getLineBreak();

		EClass LINK = eINSTANCE.getLink();

		EAttribute LINK__TITLE = eINSTANCE.getLink_Title();

		EClass LIST_ENTITY = eINSTANCE.getListEntity();

		EClass LIST_ITEM = eINSTANCE.getListItem();

		EClass MIXED_CONTAINER = eINSTANCE.getMixedContainer();

		EAttribute MIXED_CONTAINER__MIXED = eINSTANCE.getMixedContainer_Mixed();

		EAttribute MIXED_CONTAINER__CHILDREN_GROUP = eINSTANCE.getMixedContainer_ChildrenGroup();

		EReference MIXED_CONTAINER__CHILDREN = eINSTANCE.getMixedContainer_Children();

		EClass ORDERED_LIST = eINSTANCE.getOrderedList();

		EClass PARAGRAPH = eINSTANCE.getParagraph();

		EClass ROOT = eINSTANCE.getRoot();

		EReference ROOT__BODY = eINSTANCE.getRoot_Body();

		EClass SPAN = eINSTANCE.getSpan();

		EAttribute SPAN__BACKGROUND_COLOR = eINSTANCE.getSpan_BackgroundColor();

		EAttribute SPAN__FONT_COLOR = eINSTANCE.getSpan_FontColor();

		EAttribute SPAN__FONT_HEIGHT = eINSTANCE.getSpan_FontHeight();

		EAttribute SPAN__FONT_NAME = eINSTANCE.getSpan_FontName();

		EClass STRIKE_THROUGH = eINSTANCE.getStrikeThrough();

		EClass STYLABLE = eINSTANCE.getStylable();

		EAttribute STYLABLE__STYLE = eINSTANCE.getStylable_Style();

		EClass SUBSCRIPT = eINSTANCE.getSubscript();

		EClass SUPERSCRIPT = eINSTANCE.getSuperscript();

		EClass TABLE = eINSTANCE.getTable();

		EAttribute TABLE__BORDER = eINSTANCE.getTable_Border();

		EClass TABLE_COLUMN = eINSTANCE.getTableColumn();

		EAttribute TABLE_COLUMN__WIDTH = eINSTANCE.getTableColumn_Width();

		EClass TABLE_DATA = eINSTANCE.getTableData();

		EAttribute TABLE_DATA__BACKGROUND_COLOR = eINSTANCE.getTableData_BackgroundColor();

		EClass TABLE_ROW = eINSTANCE.getTableRow();

		EAttribute TABLE_ROW__HEIGHT = eINSTANCE.getTableRow_Height();

		EClass TEXT_RUN = eINSTANCE.getTextRun();

		EAttribute TEXT_RUN__TEXT = eINSTANCE.getTextRun_Text();

		EClass UNDERLINE = eINSTANCE.getUnderline();

		EClass UNORDERED_LIST = eINSTANCE.getUnorderedList();

		/**
		 * This literal is the EEnum, while ALIGNMENT_ENUM_OBJECT below is a plain EDataType, so
		 * code expecting enum literals must use this one.
		 */
		EEnum ALIGNMENT_ENUM = eINSTANCE.getAlignmentEnum();

		EDataType ALIGNMENT_ENUM_OBJECT = eINSTANCE.getAlignmentEnumObject();

		EDataType MULTI_LENGTH = eINSTANCE.getMultiLength();

		EDataType RGB_COLOR = eINSTANCE.getRGBColor();

		/**
		 * Literals.URI is this EDataType, which differs from both the outer int URI (46) and the
		 * eNS_URI string.
		 */
		EDataType URI = eINSTANCE.getURI();
	}

}
