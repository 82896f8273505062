/*
 * Holds the top-level content of a rich-text document as an EMF object: a feature map records
 * content in order, and two string-to-string maps back the XMLNSPrefixMap and XSISchemaLocation
 * features. None of the 27 element features (getA through getUl) has a field of its own. Each of
 * their getter, basicSet and set methods reads or writes the entry for its feature literal inside
 * the mixed feature map. The reflective methods eGet, eSet, eUnset, eIsSet and eInverseRemove
 * switch on integer feature IDs 0 to 29 and route each ID to the matching accessor or collection.
 * The three backing collections are created lazily by their getters, so most code reaches them
 * only through those getters.
 */
package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.Anchor;
import com.ibm.rdm.richtext.model.BlockQuote;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.Bold;
import com.ibm.rdm.richtext.model.DocumentRoot;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.Heading1;
import com.ibm.rdm.richtext.model.Heading2;
import com.ibm.rdm.richtext.model.Heading3;
import com.ibm.rdm.richtext.model.Heading4;
import com.ibm.rdm.richtext.model.ImageType;
import com.ibm.rdm.richtext.model.Italics;
import com.ibm.rdm.richtext.model.LineBreak;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.richtext.model.ListItem;
import com.ibm.rdm.richtext.model.OrderedList;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.Root;
import com.ibm.rdm.richtext.model.Span;
import com.ibm.rdm.richtext.model.StrikeThrough;
import com.ibm.rdm.richtext.model.Subscript;
import com.ibm.rdm.richtext.model.Superscript;
import com.ibm.rdm.richtext.model.Table;
import com.ibm.rdm.richtext.model.TableColumn;
import com.ibm.rdm.richtext.model.TableData;
import com.ibm.rdm.richtext.model.TableRow;
import com.ibm.rdm.richtext.model.Underline;
import com.ibm.rdm.richtext.model.UnorderedList;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.impl.EStringToStringMapEntryImpl;
import org.eclipse.emf.ecore.util.BasicFeatureMap;
import org.eclipse.emf.ecore.util.EcoreEMap;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Document Root</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.DocumentRootImpl#getMixed <em>Mixed</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.DocumentRootImpl#getXMLNSPrefixMap <em>XMLNS Prefix Map</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.DocumentRootImpl#getXSISchemaLocation <em>XSI Schema Location</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.DocumentRootImpl#getA <em>A</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.DocumentRootImpl#getBody <em>Body</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.DocumentRootImpl#getBr <em>Br</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.DocumentRootImpl#getCol <em>Col</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.DocumentRootImpl#getDel <em>Del</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.DocumentRootImpl#getH1 <em>H1</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.DocumentRootImpl#getH2 <em>H2</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.DocumentRootImpl#getH3 <em>H3</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.DocumentRootImpl#getH4 <em>H4</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.DocumentRootImpl#getFlowElement <em>Flow Element</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.DocumentRootImpl#getB <em>B</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.DocumentRootImpl#getBlockquote <em>Blockquote</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.DocumentRootImpl#getHtml <em>Html</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.DocumentRootImpl#getI <em>I</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.DocumentRootImpl#getImg <em>Img</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.DocumentRootImpl#getLi <em>Li</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.DocumentRootImpl#getLink <em>Link</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.DocumentRootImpl#getOl <em>Ol</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.DocumentRootImpl#getP <em>P</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.DocumentRootImpl#getSpan <em>Span</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.DocumentRootImpl#getSub <em>Sub</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.DocumentRootImpl#getSup <em>Sup</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.DocumentRootImpl#getTable <em>Table</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.DocumentRootImpl#getTd <em>Td</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.DocumentRootImpl#getTr <em>Tr</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.DocumentRootImpl#getU <em>U</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.DocumentRootImpl#getUl <em>Ul</em>}</li>
 * </ul>
 */
public class DocumentRootImpl extends EObjectImpl implements DocumentRoot {
	/**
	 * The cached value of the '{@link #getMixed() <em>Mixed</em>}' attribute list.
	 * @see #getMixed()
	 */
	protected FeatureMap mixed;

	/**
	 * The cached value of the '{@link #getXMLNSPrefixMap() <em>XMLNS Prefix Map</em>}' map.
	 * @see #getXMLNSPrefixMap()
	 */
	protected EMap<String, String> xMLNSPrefixMap;

	/**
	 * The cached value of the '{@link #getXSISchemaLocation() <em>XSI Schema Location</em>}' map.
	 * @see #getXSISchemaLocation()
	 */
	protected EMap<String, String> xSISchemaLocation;

	/**
	 * Protected, so only this package and subclasses can call it. It allocates nothing: mixed and
	 * both maps stay null until a getter first asks for them.
	 */
	protected DocumentRootImpl() {
		super();
	}

	/**
	 * EObjectImpl uses this class literal as the metaclass when no dynamic class has been set, so
	 * feature IDs passed to the reflective methods are resolved against DOCUMENT_ROOT.
	 */
	@Override
	protected EClass eStaticClass() {
		return RichtextPackage.Literals.DOCUMENT_ROOT;
	}

	/**
	 * Every element accessor goes through here, so the first get or set of any element also
	 * allocates the feature map. Callers always receive the same instance afterwards.
	 */
	public FeatureMap getMixed() {
		if (mixed == null) {
			// The owner and feature ID 0 are handed to the map so that its notifications and
			// inverse updates report this object and the mixed feature; 0 is the same ID handled
			// by case 0 in every reflective switch below.
			mixed = new BasicFeatureMap(this, 0);
		}
		return mixed;
	}

	/**
	 * Entries are EStringToStringMapEntryImpl objects of the ESTRING_TO_STRING_MAP_ENTRY class, so
	 * the EMap is at once a list of entry objects and a key-to-value map.
	 */
	public EMap<String, String> getXMLNSPrefixMap() {
		if (xMLNSPrefixMap == null) {
			// Feature ID 1 ties this map's notifications to case 1 in the reflective switches;
			// changing one without the other would misreport changes.
			xMLNSPrefixMap = new EcoreEMap<String,String>(EcorePackage.Literals.ESTRING_TO_STRING_MAP_ENTRY, EStringToStringMapEntryImpl.class, this, 1);
		}
		return xMLNSPrefixMap;
	}

	public EMap<String, String> getXSISchemaLocation() {
		if (xSISchemaLocation == null) {
			// Same construction as the prefix map but with feature ID 2, matching case 2 in eGet,
			// eSet, eUnset, eIsSet and eInverseRemove.
			xSISchemaLocation = new EcoreEMap<String,String>(EcorePackage.Literals.ESTRING_TO_STRING_MAP_ENTRY, EStringToStringMapEntryImpl.class, this, 2);
		}
		return xSISchemaLocation;
	}

	/**
	 * Looks up the entry for DOCUMENT_ROOT__A in the mixed map with resolve set to true, so a
	 * proxy value is resolved before it is returned. With no such entry the result is null, which
	 * eIsSet case 3 relies on. The cast assumes the map only ever stores Anchor values under this
	 * feature.
	 */
	public Anchor getA() {
		return (Anchor)getMixed().get(RichtextPackage.Literals.DOCUMENT_ROOT__A, true);
	}

	/**
	 * Adds the value under DOCUMENT_ROOT__A through the internal view's basicAdd, passing the
	 * caller's notification chain along and returning it so the caller can dispatch all
	 * notifications together. eInverseRemove calls it with null for feature ID 3.
	 */
	public NotificationChain basicSetA(Anchor newA, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RichtextPackage.Literals.DOCUMENT_ROOT__A, newA, msgs);
	}

	/**
	 * Goes through FeatureMap.Internal.set, which replaces whatever entry the feature already has
	 * and sends its own notifications. eSet case 3 and eUnset case 3 (with null) both end up here.
	 */
	public void setA(Anchor newA) {
		((FeatureMap.Internal)getMixed()).set(RichtextPackage.Literals.DOCUMENT_ROOT__A, newA);
	}

	/**
	 * Body is declared second among the accessors but has feature ID 7 in the switches. The
	 * accessors key only on the DOCUMENT_ROOT__BODY literal, never on the number, so reordering
	 * methods changes nothing.
	 */
	public Body getBody() {
		return (Body)getMixed().get(RichtextPackage.Literals.DOCUMENT_ROOT__BODY, true);
	}

	/**
	 * Like every basicSet method here, this adds to mixed without calling setBody, so no second
	 * notification is sent for the same change.
	 */
	public NotificationChain basicSetBody(Body newBody, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RichtextPackage.Literals.DOCUMENT_ROOT__BODY, newBody, msgs);
	}

	/**
	 * Because the element lives in mixed, after setBody(b) both eIsSet(7) and eIsSet(0) return
	 * true, and eUnset(0) removes the body along with everything else.
	 */
	public void setBody(Body newBody) {
		((FeatureMap.Internal)getMixed()).set(RichtextPackage.Literals.DOCUMENT_ROOT__BODY, newBody);
	}

	/**
	 * Feature ID 8; returns null when mixed holds no DOCUMENT_ROOT__BR entry.
	 */
	public LineBreak getBr() {
		return (LineBreak)getMixed().get(RichtextPackage.Literals.DOCUMENT_ROOT__BR, true);
	}

	public NotificationChain basicSetBr(LineBreak newBr, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RichtextPackage.Literals.DOCUMENT_ROOT__BR, newBr, msgs);
	}

	public void setBr(LineBreak newBr) {
		((FeatureMap.Internal)getMixed()).set(RichtextPackage.Literals.DOCUMENT_ROOT__BR, newBr);
	}

	/**
	 * Feature ID 9. The cast to TableColumn holds as long as only values of that type are stored
	 * under DOCUMENT_ROOT__COL.
	 */
	public TableColumn getCol() {
		return (TableColumn)getMixed().get(RichtextPackage.Literals.DOCUMENT_ROOT__COL, true);
	}

	public NotificationChain basicSetCol(TableColumn newCol, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RichtextPackage.Literals.DOCUMENT_ROOT__COL, newCol, msgs);
	}

	public void setCol(TableColumn newCol) {
		((FeatureMap.Internal)getMixed()).set(RichtextPackage.Literals.DOCUMENT_ROOT__COL, newCol);
	}

	/**
	 * Feature ID 10; a StrikeThrough value read from the DOCUMENT_ROOT__DEL entry of mixed.
	 */
	public StrikeThrough getDel() {
		return (StrikeThrough)getMixed().get(RichtextPackage.Literals.DOCUMENT_ROOT__DEL, true);
	}

	public NotificationChain basicSetDel(StrikeThrough newDel, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RichtextPackage.Literals.DOCUMENT_ROOT__DEL, newDel, msgs);
	}

	public void setDel(StrikeThrough newDel) {
		((FeatureMap.Internal)getMixed()).set(RichtextPackage.Literals.DOCUMENT_ROOT__DEL, newDel);
	}

	/**
	 * H1 to H4 occupy feature IDs 11 to 14 in that order, each with its own literal and its own
	 * entry in mixed.
	 */
	public Heading1 getH1() {
		return (Heading1)getMixed().get(RichtextPackage.Literals.DOCUMENT_ROOT__H1, true);
	}

	public NotificationChain basicSetH1(Heading1 newH1, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RichtextPackage.Literals.DOCUMENT_ROOT__H1, newH1, msgs);
	}

	public void setH1(Heading1 newH1) {
		((FeatureMap.Internal)getMixed()).set(RichtextPackage.Literals.DOCUMENT_ROOT__H1, newH1);
	}

	public Heading2 getH2() {
		return (Heading2)getMixed().get(RichtextPackage.Literals.DOCUMENT_ROOT__H2, true);
	}

	public NotificationChain basicSetH2(Heading2 newH2, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RichtextPackage.Literals.DOCUMENT_ROOT__H2, newH2, msgs);
	}

	public void setH2(Heading2 newH2) {
		((FeatureMap.Internal)getMixed()).set(RichtextPackage.Literals.DOCUMENT_ROOT__H2, newH2);
	}

	public Heading3 getH3() {
		return (Heading3)getMixed().get(RichtextPackage.Literals.DOCUMENT_ROOT__H3, true);
	}

	public NotificationChain basicSetH3(Heading3 newH3, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RichtextPackage.Literals.DOCUMENT_ROOT__H3, newH3, msgs);
	}

	public void setH3(Heading3 newH3) {
		((FeatureMap.Internal)getMixed()).set(RichtextPackage.Literals.DOCUMENT_ROOT__H3, newH3);
	}

	public Heading4 getH4() {
		return (Heading4)getMixed().get(RichtextPackage.Literals.DOCUMENT_ROOT__H4, true);
	}

	public NotificationChain basicSetH4(Heading4 newH4, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RichtextPackage.Literals.DOCUMENT_ROOT__H4, newH4, msgs);
	}

	public void setH4(Heading4 newH4) {
		((FeatureMap.Internal)getMixed()).set(RichtextPackage.Literals.DOCUMENT_ROOT__H4, newH4);
	}

	/**
	 * FlowElement has feature ID 4, placed between A (3) and B (5) in every switch even though its
	 * accessors appear after H4 here. Any change to the numbering must update all five reflective
	 * methods together.
	 */
	public FlowType getFlowElement() {
		return (FlowType)getMixed().get(RichtextPackage.Literals.DOCUMENT_ROOT__FLOW_ELEMENT, true);
	}

	/**
	 * Returns the chain from basicAdd; eInverseRemove case 4 passes null here to drop the entry.
	 */
	public NotificationChain basicSetFlowElement(FlowType newFlowElement, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RichtextPackage.Literals.DOCUMENT_ROOT__FLOW_ELEMENT, newFlowElement, msgs);
	}

	public void setFlowElement(FlowType newFlowElement) {
		((FeatureMap.Internal)getMixed()).set(RichtextPackage.Literals.DOCUMENT_ROOT__FLOW_ELEMENT, newFlowElement);
	}

	/**
	 * Feature ID 5; a Bold value stored under DOCUMENT_ROOT__B.
	 */
	public Bold getB() {
		return (Bold)getMixed().get(RichtextPackage.Literals.DOCUMENT_ROOT__B, true);
	}

	public NotificationChain basicSetB(Bold newB, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RichtextPackage.Literals.DOCUMENT_ROOT__B, newB, msgs);
	}

	public void setB(Bold newB) {
		((FeatureMap.Internal)getMixed()).set(RichtextPackage.Literals.DOCUMENT_ROOT__B, newB);
	}

	/**
	 * Feature ID 6; returns the resolved BlockQuote entry or null.
	 */
	public BlockQuote getBlockquote() {
		return (BlockQuote)getMixed().get(RichtextPackage.Literals.DOCUMENT_ROOT__BLOCKQUOTE, true);
	}

	public NotificationChain basicSetBlockquote(BlockQuote newBlockquote, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RichtextPackage.Literals.DOCUMENT_ROOT__BLOCKQUOTE, newBlockquote, msgs);
	}

	public void setBlockquote(BlockQuote newBlockquote) {
		((FeatureMap.Internal)getMixed()).set(RichtextPackage.Literals.DOCUMENT_ROOT__BLOCKQUOTE, newBlockquote);
	}

	/**
	 * Feature ID 15. The value is typed as Root, and eSet case 15 casts to that same type.
	 */
	public Root getHtml() {
		return (Root)getMixed().get(RichtextPackage.Literals.DOCUMENT_ROOT__HTML, true);
	}

	public NotificationChain basicSetHtml(Root newHtml, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RichtextPackage.Literals.DOCUMENT_ROOT__HTML, newHtml, msgs);
	}

	public void setHtml(Root newHtml) {
		((FeatureMap.Internal)getMixed()).set(RichtextPackage.Literals.DOCUMENT_ROOT__HTML, newHtml);
	}

	/**
	 * Feature ID 16; Italics value under DOCUMENT_ROOT__I.
	 */
	public Italics getI() {
		return (Italics)getMixed().get(RichtextPackage.Literals.DOCUMENT_ROOT__I, true);
	}

	public NotificationChain basicSetI(Italics newI, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RichtextPackage.Literals.DOCUMENT_ROOT__I, newI, msgs);
	}

	public void setI(Italics newI) {
		((FeatureMap.Internal)getMixed()).set(RichtextPackage.Literals.DOCUMENT_ROOT__I, newI);
	}

	/**
	 * Feature ID 17; ImageType value under DOCUMENT_ROOT__IMG.
	 */
	public ImageType getImg() {
		return (ImageType)getMixed().get(RichtextPackage.Literals.DOCUMENT_ROOT__IMG, true);
	}

	public NotificationChain basicSetImg(ImageType newImg, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RichtextPackage.Literals.DOCUMENT_ROOT__IMG, newImg, msgs);
	}

	public void setImg(ImageType newImg) {
		((FeatureMap.Internal)getMixed()).set(RichtextPackage.Literals.DOCUMENT_ROOT__IMG, newImg);
	}

	/**
	 * Feature ID 18, one ahead of Link at 19; the two are kept apart only by their distinct
	 * feature literals.
	 */
	public ListItem getLi() {
		return (ListItem)getMixed().get(RichtextPackage.Literals.DOCUMENT_ROOT__LI, true);
	}

	public NotificationChain basicSetLi(ListItem newLi, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RichtextPackage.Literals.DOCUMENT_ROOT__LI, newLi, msgs);
	}

	public void setLi(ListItem newLi) {
		((FeatureMap.Internal)getMixed()).set(RichtextPackage.Literals.DOCUMENT_ROOT__LI, newLi);
	}

	public Link getLink() {
		return (Link)getMixed().get(RichtextPackage.Literals.DOCUMENT_ROOT__LINK, true);
	}

	public NotificationChain basicSetLink(Link newLink, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RichtextPackage.Literals.DOCUMENT_ROOT__LINK, newLink, msgs);
	}

	public void setLink(Link newLink) {
		((FeatureMap.Internal)getMixed()).set(RichtextPackage.Literals.DOCUMENT_ROOT__LINK, newLink);
	}

	/**
	 * Feature ID 20, an OrderedList value; Ul, with its own literal, is the last ID, 29.
	 */
	public OrderedList getOl() {
		return (OrderedList)getMixed().get(RichtextPackage.Literals.DOCUMENT_ROOT__OL, true);
	}

	public NotificationChain basicSetOl(OrderedList newOl, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RichtextPackage.Literals.DOCUMENT_ROOT__OL, newOl, msgs);
	}

	public void setOl(OrderedList newOl) {
		((FeatureMap.Internal)getMixed()).set(RichtextPackage.Literals.DOCUMENT_ROOT__OL, newOl);
	}

	/**
	 * Feature ID 21; Paragraph value read through the shared mixed map.
	 */
	public Paragraph getP() {
		return (Paragraph)getMixed().get(RichtextPackage.Literals.DOCUMENT_ROOT__P, true);
	}

	public NotificationChain basicSetP(Paragraph newP, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RichtextPackage.Literals.DOCUMENT_ROOT__P, newP, msgs);
	}

	public void setP(Paragraph newP) {
		((FeatureMap.Internal)getMixed()).set(RichtextPackage.Literals.DOCUMENT_ROOT__P, newP);
	}

	/**
	 * Feature ID 22; Span value.
	 */
	public Span getSpan() {
		return (Span)getMixed().get(RichtextPackage.Literals.DOCUMENT_ROOT__SPAN, true);
	}

	public NotificationChain basicSetSpan(Span newSpan, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RichtextPackage.Literals.DOCUMENT_ROOT__SPAN, newSpan, msgs);
	}

	public void setSpan(Span newSpan) {
		((FeatureMap.Internal)getMixed()).set(RichtextPackage.Literals.DOCUMENT_ROOT__SPAN, newSpan);
	}

	/**
	 * Sub and Sup are IDs 23 and 24 and are stored as separate entries of mixed.
	 */
	public Subscript getSub() {
		return (Subscript)getMixed().get(RichtextPackage.Literals.DOCUMENT_ROOT__SUB, true);
	}

	public NotificationChain basicSetSub(Subscript newSub, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RichtextPackage.Literals.DOCUMENT_ROOT__SUB, newSub, msgs);
	}

	public void setSub(Subscript newSub) {
		((FeatureMap.Internal)getMixed()).set(RichtextPackage.Literals.DOCUMENT_ROOT__SUB, newSub);
	}

	public Superscript getSup() {
		return (Superscript)getMixed().get(RichtextPackage.Literals.DOCUMENT_ROOT__SUP, true);
	}

	public NotificationChain basicSetSup(Superscript newSup, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RichtextPackage.Literals.DOCUMENT_ROOT__SUP, newSup, msgs);
	}

	public void setSup(Superscript newSup) {
		((FeatureMap.Internal)getMixed()).set(RichtextPackage.Literals.DOCUMENT_ROOT__SUP, newSup);
	}

	/**
	 * Feature ID 25; Table value. Td and Tr follow as 26 and 27 in the switches.
	 */
	public Table getTable() {
		return (Table)getMixed().get(RichtextPackage.Literals.DOCUMENT_ROOT__TABLE, true);
	}

	public NotificationChain basicSetTable(Table newTable, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RichtextPackage.Literals.DOCUMENT_ROOT__TABLE, newTable, msgs);
	}

	public void setTable(Table newTable) {
		((FeatureMap.Internal)getMixed()).set(RichtextPackage.Literals.DOCUMENT_ROOT__TABLE, newTable);
	}

	public TableData getTd() {
		return (TableData)getMixed().get(RichtextPackage.Literals.DOCUMENT_ROOT__TD, true);
	}

	public NotificationChain basicSetTd(TableData newTd, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RichtextPackage.Literals.DOCUMENT_ROOT__TD, newTd, msgs);
	}

	public void setTd(TableData newTd) {
		((FeatureMap.Internal)getMixed()).set(RichtextPackage.Literals.DOCUMENT_ROOT__TD, newTd);
	}

	public TableRow getTr() {
		return (TableRow)getMixed().get(RichtextPackage.Literals.DOCUMENT_ROOT__TR, true);
	}

	public NotificationChain basicSetTr(TableRow newTr, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RichtextPackage.Literals.DOCUMENT_ROOT__TR, newTr, msgs);
	}

	public void setTr(TableRow newTr) {
		((FeatureMap.Internal)getMixed()).set(RichtextPackage.Literals.DOCUMENT_ROOT__TR, newTr);
	}

	/**
	 * Feature ID 28; Underline value under DOCUMENT_ROOT__U.
	 */
	public Underline getU() {
		return (Underline)getMixed().get(RichtextPackage.Literals.DOCUMENT_ROOT__U, true);
	}

	public NotificationChain basicSetU(Underline newU, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RichtextPackage.Literals.DOCUMENT_ROOT__U, newU, msgs);
	}

	public void setU(Underline newU) {
		((FeatureMap.Internal)getMixed()).set(RichtextPackage.Literals.DOCUMENT_ROOT__U, newU);
	}

	/**
	 * Feature ID 29, the highest ID handled here; any larger ID falls through to the superclass in
	 * each switch.
	 */
	public UnorderedList getUl() {
		return (UnorderedList)getMixed().get(RichtextPackage.Literals.DOCUMENT_ROOT__UL, true);
	}

	public NotificationChain basicSetUl(UnorderedList newUl, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RichtextPackage.Literals.DOCUMENT_ROOT__UL, newUl, msgs);
	}

	public void setUl(UnorderedList newUl) {
		((FeatureMap.Internal)getMixed()).set(RichtextPackage.Literals.DOCUMENT_ROOT__UL, newUl);
	}

	/**
	 * Runs when an object at the other end of a relationship with this one is detached and this
	 * side must drop its reference without firing a second inverse update. The collections use
	 * basicRemove on the removed object; the element features reuse their basicSet methods with
	 * null. IDs outside 0 to 29 go to the superclass.
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 0:
				// otherEnd is the content object being removed; the list removes that exact entry
				// and appends its notification to msgs.
				return ((InternalEList<?>)getMixed()).basicRemove(otherEnd, msgs);
			case 1:
				// Casting the EMap to InternalEList works because the EMap is also a list of entry
				// objects; otherEnd here is one of those entries.
				return ((InternalEList<?>)getXMLNSPrefixMap()).basicRemove(otherEnd, msgs);
			case 2:
				return ((InternalEList<?>)getXSISchemaLocation()).basicRemove(otherEnd, msgs);
			case 3:
				// Clears the A entry in mixed through basicSetA rather than setA, so the chain
				// collected by the caller is extended instead of notifications being sent
				// immediately.
				return basicSetA(null, msgs);
			case 4:
				return basicSetFlowElement(null, msgs);
			case 5:
				return basicSetB(null, msgs);
			case 6:
				return basicSetBlockquote(null, msgs);
			case 7:
				return basicSetBody(null, msgs);
			case 8:
				return basicSetBr(null, msgs);
			case 9:
				return basicSetCol(null, msgs);
			case 10:
				return basicSetDel(null, msgs);
			case 11:
				return basicSetH1(null, msgs);
			case 12:
				return basicSetH2(null, msgs);
			case 13:
				return basicSetH3(null, msgs);
			case 14:
				return basicSetH4(null, msgs);
			case 15:
				return basicSetHtml(null, msgs);
			case 16:
				return basicSetI(null, msgs);
			case 17:
				return basicSetImg(null, msgs);
			case 18:
				return basicSetLi(null, msgs);
			case 19:
				return basicSetLink(null, msgs);
			case 20:
				return basicSetOl(null, msgs);
			case 21:
				return basicSetP(null, msgs);
			case 22:
				return basicSetSpan(null, msgs);
			case 23:
				return basicSetSub(null, msgs);
			case 24:
				return basicSetSup(null, msgs);
			case 25:
				return basicSetTable(null, msgs);
			case 26:
				return basicSetTd(null, msgs);
			case 27:
				return basicSetTr(null, msgs);
			case 28:
				return basicSetU(null, msgs);
			case 29:
				return basicSetUl(null, msgs);
		}
		// Unknown IDs belong to the superclass; it must still see them so its own features keep
		// working.
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * coreType chooses between the EMF collection types and plain views of them. For IDs 3 to 29
	 * the resolve flag is not consulted, because each getter always passes true to the feature
	 * map.
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 0:
				// With coreType the FeatureMap itself is returned; otherwise the wrapper view from
				// getWrapper is returned instead.
				if (coreType) return getMixed();
				return ((FeatureMap.Internal)getMixed()).getWrapper();
			case 1:
				// map() yields a java.util.Map view of the same entries, used when coreType is
				// false.
				if (coreType) return getXMLNSPrefixMap();
				else return getXMLNSPrefixMap().map();
			case 2:
				if (coreType) return getXSISchemaLocation();
				else return getXSISchemaLocation().map();
			case 3:
				// Returns null when no A entry exists; callers cannot tell "never set" from "set
				// to null" through this value alone.
				return getA();
			case 4:
				return getFlowElement();
			case 5:
				return getB();
			case 6:
				return getBlockquote();
			case 7:
				return getBody();
			case 8:
				return getBr();
			case 9:
				return getCol();
			case 10:
				return getDel();
			case 11:
				return getH1();
			case 12:
				return getH2();
			case 13:
				return getH3();
			case 14:
				return getH4();
			case 15:
				return getHtml();
			case 16:
				return getI();
			case 17:
				return getImg();
			case 18:
				return getLi();
			case 19:
				return getLink();
			case 20:
				return getOl();
			case 21:
				return getP();
			case 22:
				return getSpan();
			case 23:
				return getSub();
			case 24:
				return getSup();
			case 25:
				return getTable();
			case 26:
				return getTd();
			case 27:
				return getTr();
			case 28:
				return getU();
			case 29:
				return getUl();
		}
		// IDs the switch does not know, such as those of features added by a subclass, reach
		// EObjectImpl here.
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * newValue arrives as Object, so each case casts it to the target type; a wrong type throws
	 * ClassCastException before any content changes.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 0:
				((FeatureMap.Internal)getMixed()).set(newValue);
				return;
			case 1:
				((EStructuralFeature.Setting)getXMLNSPrefixMap()).set(newValue);
				return;
			case 2:
				((EStructuralFeature.Setting)getXSISchemaLocation()).set(newValue);
				return;
			case 3:
				// For example, eSet(3, anchor) becomes setA(anchor), replacing any earlier A entry
				// in mixed.
				setA((Anchor)newValue);
				return;
			case 4:
				setFlowElement((FlowType)newValue);
				return;
			case 5:
				setB((Bold)newValue);
				return;
			case 6:
				setBlockquote((BlockQuote)newValue);
				return;
			case 7:
				// ID 7 goes to setBody, not to the eighth-declared accessor; the case number, not
				// declaration order, decides the target.
				setBody((Body)newValue);
				return;
			case 8:
				setBr((LineBreak)newValue);
				return;
			case 9:
				setCol((TableColumn)newValue);
				return;
			case 10:
				setDel((StrikeThrough)newValue);
				return;
			case 11:
				setH1((Heading1)newValue);
				return;
			case 12:
				setH2((Heading2)newValue);
				return;
			case 13:
				setH3((Heading3)newValue);
				return;
			case 14:
				setH4((Heading4)newValue);
				return;
			case 15:
				setHtml((Root)newValue);
				return;
			case 16:
				setI((Italics)newValue);
				return;
			case 17:
				setImg((ImageType)newValue);
				return;
			case 18:
				setLi((ListItem)newValue);
				return;
			case 19:
				setLink((Link)newValue);
				return;
			case 20:
				setOl((OrderedList)newValue);
				return;
			case 21:
				setP((Paragraph)newValue);
				return;
			case 22:
				setSpan((Span)newValue);
				return;
			case 23:
				setSub((Subscript)newValue);
				return;
			case 24:
				setSup((Superscript)newValue);
				return;
			case 25:
				setTable((Table)newValue);
				return;
			case 26:
				setTd((TableData)newValue);
				return;
			case 27:
				setTr((TableRow)newValue);
				return;
			case 28:
				setU((Underline)newValue);
				return;
			case 29:
				setUl((UnorderedList)newValue);
				return;
		}
		// IDs above 29 or below 0 are left to the superclass.
		super.eSet(featureID, newValue);
	}

	/**
	 * IDs 0 to 2 are emptied; IDs 3 to 29 are set to null, which removes that one element from
	 * mixed and leaves the rest alone.
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 0:
				// Calling getMixed here allocates an empty map if none existed, so unsetting a
				// never-used root still ends with an empty, non-null map.
				getMixed().clear();
				return;
			case 1:
				getXMLNSPrefixMap().clear();
				return;
			case 2:
				getXSISchemaLocation().clear();
				return;
			case 3:
				// The typed null selects the setA overload and matches the value eIsSet case 3
				// tests for.
				setA((Anchor)null);
				return;
			case 4:
				setFlowElement((FlowType)null);
				return;
			case 5:
				setB((Bold)null);
				return;
			case 6:
				setBlockquote((BlockQuote)null);
				return;
			case 7:
				setBody((Body)null);
				return;
			case 8:
				setBr((LineBreak)null);
				return;
			case 9:
				setCol((TableColumn)null);
				return;
			case 10:
				setDel((StrikeThrough)null);
				return;
			case 11:
				setH1((Heading1)null);
				return;
			case 12:
				setH2((Heading2)null);
				return;
			case 13:
				setH3((Heading3)null);
				return;
			case 14:
				setH4((Heading4)null);
				return;
			case 15:
				setHtml((Root)null);
				return;
			case 16:
				setI((Italics)null);
				return;
			case 17:
				setImg((ImageType)null);
				return;
			case 18:
				setLi((ListItem)null);
				return;
			case 19:
				setLink((Link)null);
				return;
			case 20:
				setOl((OrderedList)null);
				return;
			case 21:
				setP((Paragraph)null);
				return;
			case 22:
				setSpan((Span)null);
				return;
			case 23:
				setSub((Subscript)null);
				return;
			case 24:
				setSup((Superscript)null);
				return;
			case 25:
				setTable((Table)null);
				return;
			case 26:
				setTd((TableData)null);
				return;
			case 27:
				setTr((TableRow)null);
				return;
			case 28:
				setU((Underline)null);
				return;
			case 29:
				setUl((UnorderedList)null);
				return;
		}
		// Unknown IDs fall back to EObjectImpl's default handling.
		super.eUnset(featureID);
	}

	/**
	 * An element feature counts as set exactly when its getter finds a non-null entry, and mixed
	 * counts as set when it has any entry at all. So setting one element makes both its own ID and
	 * ID 0 report true.
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 0:
				// Reads the field directly so that asking whether mixed is set never allocates it;
				// null and empty both count as unset.
				return mixed != null && !mixed.isEmpty();
			case 1:
				// The same null-or-empty rule applies to both string maps, again without creating
				// them.
				return xMLNSPrefixMap != null && !xMLNSPrefixMap.isEmpty();
			case 2:
				return xSISchemaLocation != null && !xSISchemaLocation.isEmpty();
			case 3:
				// Unlike cases 0 to 2, the element checks go through getters, so eIsSet(3) on a
				// fresh object creates an empty mixed map before returning false.
				return getA() != null;
			case 4:
				return getFlowElement() != null;
			case 5:
				return getB() != null;
			case 6:
				return getBlockquote() != null;
			case 7:
				return getBody() != null;
			case 8:
				return getBr() != null;
			case 9:
				return getCol() != null;
			case 10:
				return getDel() != null;
			case 11:
				return getH1() != null;
			case 12:
				return getH2() != null;
			case 13:
				return getH3() != null;
			case 14:
				return getH4() != null;
			case 15:
				return getHtml() != null;
			case 16:
				return getI() != null;
			case 17:
				return getImg() != null;
			case 18:
				return getLi() != null;
			case 19:
				return getLink() != null;
			case 20:
				return getOl() != null;
			case 21:
				return getP() != null;
			case 22:
				return getSpan() != null;
			case 23:
				return getSub() != null;
			case 24:
				return getSup() != null;
			case 25:
				return getTable() != null;
			case 26:
				return getTd() != null;
			case 27:
				return getTr() != null;
			case 28:
				return getU() != null;
			case 29:
				return getUl() != null;
		}
		// Any ID outside 0 to 29 is answered by the superclass.
		return super.eIsSet(featureID);
	}

	/**
	 * Only mixed is printed; the string maps and element features appear only inside mixed's own
	 * text, if at all.
	 */
	@Override
	public String toString() {
		// A proxy gets only the base description, with no content appended.
		if (eIsProxy()) return super.toString();

		// Appends mixed directly, so an object whose map was never created prints as the base text
		// followed by " (mixed: null)".
		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (mixed: ");
		result.append(mixed);
		result.append(')');
		return result.toString();
	}

} //DocumentRootImpl
