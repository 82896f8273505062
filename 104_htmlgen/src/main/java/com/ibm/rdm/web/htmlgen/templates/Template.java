package com.ibm.rdm.web.htmlgen.templates;

import java.util.Set;

/**
 * Generates HTML code for a given object.
 * 
 *
 */
public interface Template
{
    /**
     * Generates HTML for the given context.
     * 
     * @param context
     * @return
     */
    public String generate(Object context);
    
    /**
     * Retrieves the set of embedded script files. Script files could be embedded in the head tag
     * of HTML.
     * 
     * @return set of embedded script files
     */
    public Set<String> getEmbedList();
    
    /**
     * Sets the set of embedded script files. Script files could be embedded in the head tag
     * of HTML.
     * 
     * @param embedList set of embedded script files
     */
    public void setEmbedList(Set<String> embedList);
}
