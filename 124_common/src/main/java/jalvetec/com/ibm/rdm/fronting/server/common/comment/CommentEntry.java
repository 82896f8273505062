package jalvetec.com.ibm.rdm.fronting.server.common.comment;

/**
 * One entry that wraps a comment with its title, category, update time, author and link. Every
 * part is optional and starts null.
 */
public class CommentEntry {

    protected String title;
    protected Category category;
    protected Content content;
    /**
     * The update time is held as a plain String; nothing here parses or checks its format.
     */
    protected String updated;
    protected Author author;
    protected Link link;

    /**
     * Gets the value of the title property.
     *
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the value of the title property.
     *
     */
    public void setTitle(String value) {
        this.title = value;
    }

    /**
     * Gets the value of the category property.
     *
     */
    public Category getCategory() {
        return category;
    }

    /**
     * Sets the value of the category property.
     *
     */
    public void setCategory(Category value) {
        this.category = value;
    }

    /**
     * Gets the value of the content property.
     *
     */
    public Content getContent() {
        return content;
    }

    /**
     * Sets the value of the content property.
     *
     */
    public void setContent(Content value) {
        this.content = value;
    }

    /**
     * Gets the value of the updated property.
     *
     */
    public String getUpdated() {
        return updated;
    }

    /**
     * Sets the value of the updated property.
     *
     */
    public void setUpdated(String value) {
        this.updated = value;
    }

    /**
     * Gets the value of the author property.
     *
     */
    public Author getAuthor() {
        return author;
    }

    /**
     * Sets the value of the author property.
     *
     */
    public void setAuthor(Author value) {
        this.author = value;
    }

    /**
     * Gets the value of the link property.
     *
     */
    public Link getLink() {
        return link;
    }

    /**
     * Sets the value of the link property.
     *
     */
    public void setLink(Link value) {
        this.link = value;
    }

}
