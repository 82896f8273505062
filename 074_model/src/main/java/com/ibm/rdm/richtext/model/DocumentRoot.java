package com.ibm.rdm.richtext.model;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.FeatureMap;

/**
 * Root in-memory EMF representation for a parsed rich text document.
 */
public interface DocumentRoot extends EObject {
	/**
	 * Returns the value of the '<em><b>Mixed</b></em>' attribute list.
	 * The list contents are of type {@link org.eclipse.emf.ecore.util.FeatureMap.Entry}.
	 * <em>This provides direct access to any mixed content, and is unlikely to be of much use
	 * in typical usage - its use id not recommended unless you know what you are doing.</em>
     * @return the value of the '<em>Mixed</em>' attribute list.
	 * 
	 */
	FeatureMap getMixed();

	/**
	 * Returns the value of the '<em><b>XMLNS Prefix Map</b></em>' map.
	 * The key is of type {@link java.lang.String},
	 * and the value is of type {@link java.lang.String},
	 * <em>This provides direct access to how namespaces are represented on the wire, 
	 * and is unlikely to be of much use in typical usage - 
	 * its use id not recommended unless you know what you are doing.</em>
	 * <br>
	 * @return the value of the '<em>XMLNS Prefix Map</em>' map.
	 * 
	 */
	EMap<String, String> getXMLNSPrefixMap();

	/**
	 * Returns the value of the '<em><b>XSI Schema Location</b></em>' map.
	 * The key is of type {@link java.lang.String},
	 * and the value is of type {@link java.lang.String},
	 * <em>This provides direct access to how namespaces are represented on the wire, 
	 * and is unlikely to be of much use in typical usage - 
	 * its use id not recommended unless you know what you are doing.</em>
	 * <br>
	 * @return the value of the '<em>XSI Schema Location</em>' map.
	 * 
	 */
	EMap<String, String> getXSISchemaLocation();

	/**
	 * Gets the root element of a rich text document. It should always be an html element.
	 * This may be null if no elements have been added.
	 * @return the root of a rich text document.
	 */
	Root getHtml();

	/**
	 * Sets the root of a rich text Document. This should typically be an html element.
	 * <em>Only set the root is if you know exactly what you are doing.</em>
	 * @param value root of rich text document
	 */
	void setHtml(Root value);
	
	/**
	 * @return get &lt;a&gt;
	 */
	Anchor getA();

	/**
	 * Each element kind has a getter and setter pair here, one per tag the model supports.
	 */
	void setA(Anchor a);

	Body getBody();

	void setBody(Body body);

	LineBreak getBr();

	void setBr(LineBreak br);

	TableColumn getCol();

	void setCol(TableColumn col);

	StrikeThrough getDel();

	void setDel(StrikeThrough del);

	Heading1 getH1();

	void setH1(Heading1 h1);

	Heading2 getH2();

	void setH2(Heading2 h2);

	Heading3 getH3();

	void setH3(Heading3 h3);

	Heading4 getH4();

	void setH4(Heading4 h4);

	/**
	 * Generic slot accepting any flow element rather than one specific tag.
	 */
	FlowType getFlowElement();

	void setFlowElement(FlowType flowElement);

	Bold getB();

	void setB(Bold b);

	BlockQuote getBlockquote();

	void setBlockquote(BlockQuote blockquote);

	Italics getI();

	void setI(Italics i);

	ImageType getImg();

	void setImg(ImageType img);

	ListItem getLi();

	void setLi(ListItem li);

	Link getLink();

	void setLink(Link link);

	OrderedList getOl();

	void setOl(OrderedList ol);

	Paragraph getP();

	void setP(Paragraph p);

	Span getSpan();

	void setSpan(Span span);

	Subscript getSub();

	void setSub(Subscript sub);

	Superscript getSup();

	void setSup(Superscript sup);

	Table getTable();

	void setTable(Table table);

	TableData getTd();

	void setTd(TableData td);

	TableRow getTr();

	void setTr(TableRow tr);

	Underline getU();

	void setU(Underline u);

	UnorderedList getUl();

	void setUl(UnorderedList ul);
}
