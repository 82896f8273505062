package com.ibm.rdm.fronting.server.rrs.importer.utils;

/**
 * this class tracks a series of elements with same name and generates unique ids, one per element.
 * note not thread safe
 *
 */
public class XHTMLElementGenerator {
    
    protected String element;
    protected String base;
    protected int counter;
    
    /**
     * @param element 'p' for paragraph for example
     */
    public XHTMLElementGenerator(String element){
    
        this.element = element;
        // Ids share one millisecond timestamp prefix per generator, e.g. base "<p id=\"_1700\""
        // gives ids _17000, _17001; separate generators in the same millisecond can repeat ids.
        this.base = new StringBuilder().append("<").append(element).append(" id=\"_").append(System.currentTimeMillis()).toString();
    }
    
    String generateElement(){
        
        // counter starts at zero and post-increments, so the first element gets suffix 0.
        return new StringBuilder().append(base).append(counter++).append("\">").toString();
    }

}
