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

import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * The <b>Switch</b> for the model's inheritance hierarchy.
 * It supports the call {@link #doSwitch(EObject) doSwitch(object)}
 * to invoke the <code>caseXXX</code> method for each class of the model,
 * starting with the actual class of the object
 * and proceeding up the inheritance hierarchy
 * until a non-null result is returned,
 * which is the result of the switch.
 * <!-- end-user-doc -->
 * @see com.ibm.rdm.richtext.model.RichtextPackage
 * @generated
 */
public class RichtextSwitch<T> {
	/**
	 * The cached model package
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected static RichtextPackage modelPackage;

	/**
	 * Creates an instance of the switch.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public RichtextSwitch() {
		if (modelPackage == null) {
			modelPackage = RichtextPackage.eINSTANCE;
		}
	}

	/**
	 * Calls <code>caseXXX</code> for each class of the model until one returns a non null result; it yields that result.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the first non-null result returned by a <code>caseXXX</code> call.
	 * @generated
	 */
	public T doSwitch(EObject theEObject) {
		return doSwitch(theEObject.eClass(), theEObject);
	}

	/**
	 * Calls <code>caseXXX</code> for each class of the model until one returns a non null result; it yields that result.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the first non-null result returned by a <code>caseXXX</code> call.
	 * @generated
	 */
	protected T doSwitch(EClass theEClass, EObject theEObject) {
		if (theEClass.eContainer() == modelPackage) {
			return doSwitch(theEClass.getClassifierID(), theEObject);
		} else {
			List<EClass> eSuperTypes = theEClass.getESuperTypes();
			return
				eSuperTypes.isEmpty() ?
					defaultCase(theEObject) :
					doSwitch(eSuperTypes.get(0), theEObject);
		}
	}

	/**
	 * Calls <code>caseXXX</code> for each class of the model until one returns a non null result; it yields that result.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the first non-null result returned by a <code>caseXXX</code> call.
	 * @generated
	 */
	protected T doSwitch(int classifierID, EObject theEObject) {
		switch (classifierID) {
			case 0: {
				Anchor anchor = (Anchor)theEObject;
				T result = caseAnchor(anchor);
				if (result == null) result = caseInlineMixedContainer(anchor);
				if (result == null) result = caseHyperlink(anchor);
				if (result == null) result = caseMixedContainer(anchor);
				if (result == null) result = caseInlineEntity(anchor);
				if (result == null) result = caseFlowContainer(anchor);
				if (result == null) result = caseFlowType(anchor);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 1: {
				BlockContainer blockContainer = (BlockContainer)theEObject;
				T result = caseBlockContainer(blockContainer);
				if (result == null) result = caseElementContainer(blockContainer);
				if (result == null) result = caseBlockEntity(blockContainer);
				if (result == null) result = caseFlowContainer(blockContainer);
				if (result == null) result = caseFlowType(blockContainer);
				if (result == null) result = caseStylable(blockContainer);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 2: {
				BlockEntity blockEntity = (BlockEntity)theEObject;
				T result = caseBlockEntity(blockEntity);
				if (result == null) result = caseFlowType(blockEntity);
				if (result == null) result = caseStylable(blockEntity);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 3: {
				BlockMixedContainer blockMixedContainer = (BlockMixedContainer)theEObject;
				T result = caseBlockMixedContainer(blockMixedContainer);
				if (result == null) result = caseMixedContainer(blockMixedContainer);
				if (result == null) result = caseBlockEntity(blockMixedContainer);
				if (result == null) result = caseFlowContainer(blockMixedContainer);
				if (result == null) result = caseFlowType(blockMixedContainer);
				if (result == null) result = caseStylable(blockMixedContainer);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 4: {
				BlockQuote blockQuote = (BlockQuote)theEObject;
				T result = caseBlockQuote(blockQuote);
				if (result == null) result = caseBlockContainer(blockQuote);
				if (result == null) result = caseElementContainer(blockQuote);
				if (result == null) result = caseBlockEntity(blockQuote);
				if (result == null) result = caseFlowContainer(blockQuote);
				if (result == null) result = caseFlowType(blockQuote);
				if (result == null) result = caseStylable(blockQuote);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 5: {
				Body body = (Body)theEObject;
				T result = caseBody(body);
				if (result == null) result = caseBlockContainer(body);
				if (result == null) result = caseElementContainer(body);
				if (result == null) result = caseBlockEntity(body);
				if (result == null) result = caseFlowContainer(body);
				if (result == null) result = caseFlowType(body);
				if (result == null) result = caseStylable(body);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 6: {
				Bold bold = (Bold)theEObject;
				T result = caseBold(bold);
				if (result == null) result = caseInlineMixedContainer(bold);
				if (result == null) result = caseMixedContainer(bold);
				if (result == null) result = caseInlineEntity(bold);
				if (result == null) result = caseFlowContainer(bold);
				if (result == null) result = caseFlowType(bold);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 7: {
				DocumentRoot documentRoot = (DocumentRoot)theEObject;
				T result = caseDocumentRoot(documentRoot);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 8: {
				ElementContainer elementContainer = (ElementContainer)theEObject;
				T result = caseElementContainer(elementContainer);
				if (result == null) result = caseFlowContainer(elementContainer);
				if (result == null) result = caseFlowType(elementContainer);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 9: {
				FlowContainer flowContainer = (FlowContainer)theEObject;
				T result = caseFlowContainer(flowContainer);
				if (result == null) result = caseFlowType(flowContainer);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 10: {
				FlowLeaf flowLeaf = (FlowLeaf)theEObject;
				T result = caseFlowLeaf(flowLeaf);
				if (result == null) result = caseInlineEntity(flowLeaf);
				if (result == null) result = caseFlowType(flowLeaf);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 11: {
				FlowType flowType = (FlowType)theEObject;
				T result = caseFlowType(flowType);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 12: {
				Heading heading = (Heading)theEObject;
				T result = caseHeading(heading);
				if (result == null) result = caseBlockMixedContainer(heading);
				if (result == null) result = caseMixedContainer(heading);
				if (result == null) result = caseBlockEntity(heading);
				if (result == null) result = caseFlowContainer(heading);
				if (result == null) result = caseFlowType(heading);
				if (result == null) result = caseStylable(heading);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 13: {
				Heading1 heading1 = (Heading1)theEObject;
				T result = caseHeading1(heading1);
				if (result == null) result = caseHeading(heading1);
				if (result == null) result = caseBlockMixedContainer(heading1);
				if (result == null) result = caseMixedContainer(heading1);
				if (result == null) result = caseBlockEntity(heading1);
				if (result == null) result = caseFlowContainer(heading1);
				if (result == null) result = caseFlowType(heading1);
				if (result == null) result = caseStylable(heading1);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 14: {
				Heading2 heading2 = (Heading2)theEObject;
				T result = caseHeading2(heading2);
				if (result == null) result = caseHeading(heading2);
				if (result == null) result = caseBlockMixedContainer(heading2);
				if (result == null) result = caseMixedContainer(heading2);
				if (result == null) result = caseBlockEntity(heading2);
				if (result == null) result = caseFlowContainer(heading2);
				if (result == null) result = caseFlowType(heading2);
				if (result == null) result = caseStylable(heading2);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 15: {
				Heading3 heading3 = (Heading3)theEObject;
				T result = caseHeading3(heading3);
				if (result == null) result = caseHeading(heading3);
				if (result == null) result = caseBlockMixedContainer(heading3);
				if (result == null) result = caseMixedContainer(heading3);
				if (result == null) result = caseBlockEntity(heading3);
				if (result == null) result = caseFlowContainer(heading3);
				if (result == null) result = caseFlowType(heading3);
				if (result == null) result = caseStylable(heading3);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 16: {
				Heading4 heading4 = (Heading4)theEObject;
				T result = caseHeading4(heading4);
				if (result == null) result = caseHeading(heading4);
				if (result == null) result = caseBlockMixedContainer(heading4);
				if (result == null) result = caseMixedContainer(heading4);
				if (result == null) result = caseBlockEntity(heading4);
				if (result == null) result = caseFlowContainer(heading4);
				if (result == null) result = caseFlowType(heading4);
				if (result == null) result = caseStylable(heading4);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 17: {
				Hyperlink hyperlink = (Hyperlink)theEObject;
				T result = caseHyperlink(hyperlink);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 18: {
				ImageType imageType = (ImageType)theEObject;
				T result = caseImageType(imageType);
				if (result == null) result = caseFlowLeaf(imageType);
				if (result == null) result = caseInlineEntity(imageType);
				if (result == null) result = caseFlowType(imageType);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 19: {
				InlineEntity inlineEntity = (InlineEntity)theEObject;
				T result = caseInlineEntity(inlineEntity);
				if (result == null) result = caseFlowType(inlineEntity);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 20: {
				InlineMixedContainer inlineMixedContainer = (InlineMixedContainer)theEObject;
				T result = caseInlineMixedContainer(inlineMixedContainer);
				if (result == null) result = caseMixedContainer(inlineMixedContainer);
				if (result == null) result = caseInlineEntity(inlineMixedContainer);
				if (result == null) result = caseFlowContainer(inlineMixedContainer);
				if (result == null) result = caseFlowType(inlineMixedContainer);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 21: {
				Italics italics = (Italics)theEObject;
				T result = caseItalics(italics);
				if (result == null) result = caseInlineMixedContainer(italics);
				if (result == null) result = caseMixedContainer(italics);
				if (result == null) result = caseInlineEntity(italics);
				if (result == null) result = caseFlowContainer(italics);
				if (result == null) result = caseFlowType(italics);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 22: {
				LineBreak lineBreak = (LineBreak)theEObject;
				T result = caseLineBreak(lineBreak);
				if (result == null) result = caseFlowLeaf(lineBreak);
				if (result == null) result = caseInlineEntity(lineBreak);
				if (result == null) result = caseFlowType(lineBreak);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 23: {
				Link link = (Link)theEObject;
				T result = caseLink(link);
				if (result == null) result = caseHyperlink(link);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 24: {
				ListEntity listEntity = (ListEntity)theEObject;
				T result = caseListEntity(listEntity);
				if (result == null) result = caseBlockContainer(listEntity);
				if (result == null) result = caseElementContainer(listEntity);
				if (result == null) result = caseBlockEntity(listEntity);
				if (result == null) result = caseFlowContainer(listEntity);
				if (result == null) result = caseFlowType(listEntity);
				if (result == null) result = caseStylable(listEntity);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 25: {
				ListItem listItem = (ListItem)theEObject;
				T result = caseListItem(listItem);
				if (result == null) result = caseBlockContainer(listItem);
				if (result == null) result = caseElementContainer(listItem);
				if (result == null) result = caseBlockEntity(listItem);
				if (result == null) result = caseFlowContainer(listItem);
				if (result == null) result = caseFlowType(listItem);
				if (result == null) result = caseStylable(listItem);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 26: {
				MixedContainer mixedContainer = (MixedContainer)theEObject;
				T result = caseMixedContainer(mixedContainer);
				if (result == null) result = caseFlowContainer(mixedContainer);
				if (result == null) result = caseFlowType(mixedContainer);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 27: {
				OrderedList orderedList = (OrderedList)theEObject;
				T result = caseOrderedList(orderedList);
				if (result == null) result = caseListEntity(orderedList);
				if (result == null) result = caseBlockContainer(orderedList);
				if (result == null) result = caseElementContainer(orderedList);
				if (result == null) result = caseBlockEntity(orderedList);
				if (result == null) result = caseFlowContainer(orderedList);
				if (result == null) result = caseFlowType(orderedList);
				if (result == null) result = caseStylable(orderedList);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 28: {
				Paragraph paragraph = (Paragraph)theEObject;
				T result = caseParagraph(paragraph);
				if (result == null) result = caseBlockMixedContainer(paragraph);
				if (result == null) result = caseMixedContainer(paragraph);
				if (result == null) result = caseBlockEntity(paragraph);
				if (result == null) result = caseFlowContainer(paragraph);
				if (result == null) result = caseFlowType(paragraph);
				if (result == null) result = caseStylable(paragraph);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 29: {
				Root root = (Root)theEObject;
				T result = caseRoot(root);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 30: {
				Span span = (Span)theEObject;
				T result = caseSpan(span);
				if (result == null) result = caseInlineMixedContainer(span);
				if (result == null) result = caseStylable(span);
				if (result == null) result = caseMixedContainer(span);
				if (result == null) result = caseInlineEntity(span);
				if (result == null) result = caseFlowContainer(span);
				if (result == null) result = caseFlowType(span);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 31: {
				StrikeThrough strikeThrough = (StrikeThrough)theEObject;
				T result = caseStrikeThrough(strikeThrough);
				if (result == null) result = caseInlineMixedContainer(strikeThrough);
				if (result == null) result = caseMixedContainer(strikeThrough);
				if (result == null) result = caseInlineEntity(strikeThrough);
				if (result == null) result = caseFlowContainer(strikeThrough);
				if (result == null) result = caseFlowType(strikeThrough);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 32: {
				Stylable stylable = (Stylable)theEObject;
				T result = caseStylable(stylable);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 33: {
				Subscript subscript = (Subscript)theEObject;
				T result = caseSubscript(subscript);
				if (result == null) result = caseInlineMixedContainer(subscript);
				if (result == null) result = caseMixedContainer(subscript);
				if (result == null) result = caseInlineEntity(subscript);
				if (result == null) result = caseFlowContainer(subscript);
				if (result == null) result = caseFlowType(subscript);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 34: {
				Superscript superscript = (Superscript)theEObject;
				T result = caseSuperscript(superscript);
				if (result == null) result = caseInlineMixedContainer(superscript);
				if (result == null) result = caseMixedContainer(superscript);
				if (result == null) result = caseInlineEntity(superscript);
				if (result == null) result = caseFlowContainer(superscript);
				if (result == null) result = caseFlowType(superscript);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 35: {
				Table table = (Table)theEObject;
				T result = caseTable(table);
				if (result == null) result = caseElementContainer(table);
				if (result == null) result = caseBlockEntity(table);
				if (result == null) result = caseFlowContainer(table);
				if (result == null) result = caseFlowType(table);
				if (result == null) result = caseStylable(table);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 36: {
				TableColumn tableColumn = (TableColumn)theEObject;
				T result = caseTableColumn(tableColumn);
				if (result == null) result = caseFlowType(tableColumn);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 37: {
				TableData tableData = (TableData)theEObject;
				T result = caseTableData(tableData);
				if (result == null) result = caseBlockContainer(tableData);
				if (result == null) result = caseElementContainer(tableData);
				if (result == null) result = caseBlockEntity(tableData);
				if (result == null) result = caseFlowContainer(tableData);
				if (result == null) result = caseFlowType(tableData);
				if (result == null) result = caseStylable(tableData);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 38: {
				TableRow tableRow = (TableRow)theEObject;
				T result = caseTableRow(tableRow);
				if (result == null) result = caseElementContainer(tableRow);
				if (result == null) result = caseStylable(tableRow);
				if (result == null) result = caseFlowContainer(tableRow);
				if (result == null) result = caseFlowType(tableRow);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 39: {
				TextRun textRun = (TextRun)theEObject;
				T result = caseTextRun(textRun);
				if (result == null) result = caseFlowLeaf(textRun);
				if (result == null) result = caseInlineEntity(textRun);
				if (result == null) result = caseFlowType(textRun);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 40: {
				Underline underline = (Underline)theEObject;
				T result = caseUnderline(underline);
				if (result == null) result = caseInlineMixedContainer(underline);
				if (result == null) result = caseMixedContainer(underline);
				if (result == null) result = caseInlineEntity(underline);
				if (result == null) result = caseFlowContainer(underline);
				if (result == null) result = caseFlowType(underline);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case 41: {
				UnorderedList unorderedList = (UnorderedList)theEObject;
				T result = caseUnorderedList(unorderedList);
				if (result == null) result = caseListEntity(unorderedList);
				if (result == null) result = caseBlockContainer(unorderedList);
				if (result == null) result = caseElementContainer(unorderedList);
				if (result == null) result = caseBlockEntity(unorderedList);
				if (result == null) result = caseFlowContainer(unorderedList);
				if (result == null) result = caseFlowType(unorderedList);
				if (result == null) result = caseStylable(unorderedList);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			default: return defaultCase(theEObject);
		}
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Anchor</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Anchor</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseAnchor(Anchor object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Block Container</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Block Container</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseBlockContainer(BlockContainer object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Block Entity</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Block Entity</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseBlockEntity(BlockEntity object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Block Mixed Container</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Block Mixed Container</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseBlockMixedContainer(BlockMixedContainer object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Block Quote</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Block Quote</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseBlockQuote(BlockQuote object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Body</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Body</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseBody(Body object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Bold</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Bold</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseBold(Bold object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Document Root</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Document Root</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseDocumentRoot(DocumentRoot object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Element Container</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Element Container</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseElementContainer(ElementContainer object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Flow Container</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Flow Container</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseFlowContainer(FlowContainer object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Flow Leaf</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Flow Leaf</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseFlowLeaf(FlowLeaf object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Flow Type</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Flow Type</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseFlowType(FlowType object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Heading</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Heading</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseHeading(Heading object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Heading1</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Heading1</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseHeading1(Heading1 object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Heading2</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Heading2</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseHeading2(Heading2 object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Heading3</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Heading3</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseHeading3(Heading3 object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Heading4</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Heading4</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseHeading4(Heading4 object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Hyperlink</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Hyperlink</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseHyperlink(Hyperlink object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Image Type</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Image Type</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseImageType(ImageType object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Inline Entity</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Inline Entity</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseInlineEntity(InlineEntity object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Inline Mixed Container</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Inline Mixed Container</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseInlineMixedContainer(InlineMixedContainer object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Italics</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Italics</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseItalics(Italics object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Line Break</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Line Break</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseLineBreak(LineBreak object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Link</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Link</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseLink(Link object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>List Entity</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>List Entity</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseListEntity(ListEntity object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>List Item</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>List Item</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseListItem(ListItem object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Mixed Container</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Mixed Container</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseMixedContainer(MixedContainer object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Ordered List</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Ordered List</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseOrderedList(OrderedList object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Paragraph</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Paragraph</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseParagraph(Paragraph object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Root</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Root</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseRoot(Root object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Span</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Span</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseSpan(Span object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Strike Through</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Strike Through</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseStrikeThrough(StrikeThrough object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Stylable</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Stylable</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseStylable(Stylable object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Subscript</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Subscript</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseSubscript(Subscript object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Superscript</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Superscript</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseSuperscript(Superscript object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Table</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Table</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseTable(Table object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Table Column</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Table Column</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseTableColumn(TableColumn object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Table Data</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Table Data</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseTableData(TableData object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Table Row</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Table Row</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseTableRow(TableRow object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Text Run</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Text Run</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseTextRun(TextRun object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Underline</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Underline</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseUnderline(Underline object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Unordered List</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Unordered List</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseUnorderedList(UnorderedList object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>EObject</em>'.
	 * <!-- begin-user-doc -->
	 * This implementation returns null;
	 * returning a non-null result will terminate the switch, but this is the last case anyway.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>EObject</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T defaultCase(EObject object) {
		return null;
	}

} //RichtextSwitch
