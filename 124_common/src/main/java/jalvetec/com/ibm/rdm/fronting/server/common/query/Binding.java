package jalvetec.com.ibm.rdm.fronting.server.common.query;

/**
 * One variable binding of a query result row, holding a URI, a blank node id or a literal under a
 * name.
 */
public class Binding {

	public enum BINDING_TYPE { URI, LITERAL, BNODE };

	protected String uri;
	protected String bnode;
	protected Literal literal;
	protected String name;
	/**
	 * Set independently of which value field is filled; nothing here keeps the two in step.
	 */
	protected BINDING_TYPE bindingType;

	/**
	 * Gets the value of the uri property.
	 * @see #setUri(String)
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getUri() {
		return uri;
	}

	/**
	 * Sets the value of the uri property.
	 * @see #getUri()
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setUri(String value) {
		this.uri = value;
	}

	/**
	 * Gets the value of the bnode property.
	 * @see #setBnode(String)
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getBnode() {
		return bnode;
	}

	/**
	 * Sets the value of the bnode property.
	 * @see #getBnode()
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setBnode(String value) {
		this.bnode = value;
	}

	/**
	 * Gets the value of the literal property.
	 * @see #setLiteral(Literal)
	 * 
	 * @return
	 *     possible object is
	 *     {@link Literal }
	 *     
	 */
	public Literal getLiteral() {
		return literal;
	}

	/**
	 * Sets the value of the literal property.
	 * @see #getLiteral()
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link Literal }
	 *     
	 */
	public void setLiteral(Literal value) {
		this.literal = value;
	}

	/**
	 * Gets the value of the name property.
	 * @see #setName(String)
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the value of the name property.
	 * @see #getName()
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setName(String value) {
		this.name = value;
	}

	public BINDING_TYPE getBindingType() {
		return bindingType;
	}

	public void setBindingType(BINDING_TYPE bindingType) {
		this.bindingType = bindingType;
	}

	@Override
	public String toString() {
		
		// The URI wins over the literal when both are set; a binding with neither, such as a blank
		// node, falls back to the default object text.
		if (uri != null) {
			return name + "=" + uri;
		} else if (literal != null) {
			return name + "=" + literal.getContent();
		} else {
			return super.toString();
		}
	}
}
