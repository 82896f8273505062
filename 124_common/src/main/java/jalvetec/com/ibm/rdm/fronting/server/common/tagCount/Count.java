package jalvetec.com.ibm.rdm.fronting.server.common.tagCount;

/**
 * One tag resource and its count, held as a plain bean; TagCountUtil reads and writes it as a
 * count element.
 */
public class Count {

    /**
     * Written into the XML with String.valueOf, so a negative value appears with its minus sign.
     */
    protected long value;
    protected String resource;

    /**
     * Gets the value of the value property.
     * 
     */
    public long getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     */
    public void setValue(long value) {
        this.value = value;
    }

    /**
     * Gets the value of the resource property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getResource() {
        return resource;
    }

    /**
     * Sets the value of the resource property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setResource(String value) {
        this.resource = value;
    }

}
