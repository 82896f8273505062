package jalvetec.com.ibm.rdm.fronting.server.common.comment;

/**
 * A scheme and term pair for a comment entry's category; both fields start null and are stored as
 * given.
 */
public class Category {

    protected String scheme;
    protected String term;

    /**
     * Gets the value of the scheme property.
     *
     */
    public String getScheme() {
        return scheme;
    }

    /**
     * Sets the value of the scheme property.
     *
     */
    public void setScheme(String value) {
        this.scheme = value;
    }

    /**
     * Gets the value of the term property.
     *
     */
    public String getTerm() {
        return term;
    }

    /**
     * Sets the value of the term property.
     *
     */
    public void setTerm(String value) {
        this.term = value;
    }

}
