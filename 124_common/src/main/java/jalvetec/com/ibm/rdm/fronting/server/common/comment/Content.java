package jalvetec.com.ibm.rdm.fronting.server.common.comment;

/**
 * Pairs a Comment with a type and a language. All three are stored as given, with no checks.
 */
public class Content {

    protected Comment comment;
    protected String type;
    protected String lang;

    /**
     * Gets the value of the comment property.
     *
     */
    public Comment getComment() {
        return comment;
    }

    /**
     * Sets the value of the comment property.
     *
     */
    public void setComment(Comment value) {
        this.comment = value;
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
     * Gets the value of the lang property.
     *
     */
    public String getLang() {
        return lang;
    }

    /**
     * Sets the value of the lang property.
     *
     */
    public void setLang(String value) {
        this.lang = value;
    }

}
