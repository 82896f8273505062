/*
 * A mutable data holder with no validation or defaults: each setter stores its argument as given
 * and each getter hands it back, so any field may be null until it is set. The updated time is
 * kept as a plain string and never parsed. Its string form is the link's href, so toString works
 * only once a link has been set.
 */
package com.ibm.rdm.fronting.server.common.comment;

import com.ibm.rdm.fronting.server.common.recentartifact.Artifact;

public class CommentEntry {

	protected String title;

    protected Category category;

    protected Content content;

    protected Artifact artifact;

    protected String updated;

    protected Author author;

    protected Link link;
    

    public String getTitle() {
    	return title;
    }
    
    public void setTitle(String value) {
    	title = value;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category value) {
        this.category = value;
    }

    public Content getContent() {
        return content;
    }

    public void setContent(Content value) {
        this.content = value;
    }

    public Artifact getArtifact() {
        return artifact;
    }

    public void setArtifact(Artifact value) {
        this.artifact = value;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String value) {
        this.updated = value;
    }

    public Author getAuthor() {
        return author;
    }

    public void setAuthor(Author value) {
        this.author = value;
    }

    public Link getLink() {
        return link;
    }

    public void setLink(Link value) {
        this.link = value;
    }
    
    /**
     * Throws NullPointerException when no link has been set, because it calls getHref directly on
     * whatever getLink returns.
     */
    @Override
    public String toString()
    {
    	return getLink().getHref();
    }
}
