package com.ibm.rdm.ui.projects;

/**
 * The factory for a {@link ILinkFixer}.
 * 
 * @see ILinkFixer
 */
public interface ILinkFixerFactory {

    /**
     * Returns the link fixer for a given element. This link fixer
     * is used for the core resource object. This is where
     * the links embedded in the resource are converted to links
     * in a manifest.
     * 
     * @param element the element in which links will be converted
     * @return the link fixer
     */
    public ILinkFixer getFixer(Object element);
    
    /**
     * Returns the link fixer for any data files associated with
     * the core resource. 
     * 
     * @param contentType the content type associated with the data file.
     * @return the link fixer, or null if the link fixer does not apply.
     */
    public ILinkFixer getDocumentFixer(String contentType);
    
    /**
     * Returns the priority associated with this link fixer. Link fixers are
     * applied in descending order by priority.
     * @return the priority associated with this link fixer.
     */ 
    public int getPriority();
    
    


}
