package com.ibm.rdm.fronting.server.common.query;

/**
 * An RDF literal value with its optional datatype URI and language tag.
 */
public class Literal {

	/**
	 * Binding.toString prints only the content, not datatype or language.
	 */
	protected String content;
	/**
	 * The datatype is a URI string. It may be null, as may lang. Each setter stores its value as
	 * given, null included, and nothing ties datatype and lang together.
	 */
	protected String datatype;
	protected String lang;

	/**
	 * Gets the value of the content property.
	 * @see #setContent(String)
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getContent() {
		return content;
	}

	/**
	 * Sets the value of the content property.
	 * @see #getContent()
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setContent(String value) {
		this.content = value;
	}

	/**
	 * Gets the value of the datatype property.
	 * @see #setDatatype(String)
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getDatatype() {
		return datatype;
	}

	/**
	 * Sets the value of the datatype property.
	 * @see #getDatatype()
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setDatatype(String value) {
		this.datatype = value;
	}

	/**
	 * Gets the value of the lang property.
	 * @see #setLang(String)
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getLang() {
		return lang;
	}

	/**
	 * Sets the value of the lang property.
	 * @see #getLang()
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setLang(String value) {
		this.lang = value;
	}

}
