package jalvetec.com.ibm.rdm.fronting.server.common.comment;

/**
 * A relation, type and href triple. The values are stored as given; the href is not checked or
 * encoded here.
 */
public class Link {

    protected String rel;
    protected String type;
    protected String href;

    /**
     * Gets the value of the rel property.
     *
     */
    public String getRel() {
        return rel;
    }

    /**
     * Sets the value of the rel property.
     *
     */
    public void setRel(String value) {
        this.rel = value;
    }

    /**
     * Gets the value of the type property.
     *
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     *
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the href property.
     *
     */
    public String getHref() {
        return href;
    }

    /**
     * Sets the value of the href property.
     *
     */
    public void setHref(String value) {
        this.href = value;
    }

}
