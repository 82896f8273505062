package jalvetec.com.ibm.rdm.fronting.server.common.comment;

/**
 * Holds only the author's name for a comment entry; the value is stored and returned as given,
 * including null.
 */
public class Author {

    protected String name;

    /**
     * Gets the value of the name property.
     *
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     */
    public void setName(String value) {
        this.name = value;
    }

}
