/*
 * Renders an EMF object graph as indented text. For each object it writes a banner line, then one
 * header per reference showing its name and containment flag, and recurses into the referenced
 * objects one tab deeper. Both public entry points build a fresh instance, so the visited set
 * starts empty on every call. One appends to the caller's buffer; the other returns a new string.
 */
package com.ibm.team.repository.service.tests.internal;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;

public class ShowEObject {

    /**
     * Appended after every banner and reference header.
     */
    public static String NL= "\n";

    /**
     * Holds objects by their equals/hashCode; filled by the trace and never cleared, so one
     * instance serves one walk.
     */
    private final Set visited= new HashSet();
    
    public static void asStringOn(StringBuffer b, EObject anItem) {
        new ShowEObject().traceObjectGraphOn(b, anItem, 0);
    }
    
    public static String asStringOn(EObject anItem) {

        StringBuffer b= new StringBuffer();
        new ShowEObject().traceObjectGraphOn(b, anItem, 0);
        return b.toString();
    }
    
    /**
     * Each object is traced only once; an object that has already been traced is not walked again,
     * so cycles and shared references end the recursion.
     */
    private void traceObjectGraphOn(StringBuffer b, EObject anItem, int indent) {
        if (!visited.add(anItem))
            return;
        
        EObject anObject= anItem;
        
        String pad= indent(indent);
        
        StringBuffer b2= new StringBuffer();

        List references= anObject.eClass().getEAllReferences();

        if (! references.isEmpty()) {
            b2.append(pad).append("====>References for ").append(anItem);
            sectionOn(b, b2.toString());
            b.append(NL);
        }
        
        for (int i= 0; i< references.size(); i++) {
            // Reuses the banner buffer for each reference header by clearing it.
            b2.setLength(0);
            
            EReference eRef= (EReference) references.get(i);
            
            Object value= anObject.eGet(eRef);
            b2.append(pad).append("==>").append(eRef.getName()).append("[containment =").append(eRef.isContainment()).append(']');
            
            sectionOn(b, b2.toString());
            b.append(NL);

            // A many-valued reference's value is cast to a List whose elements are all treated as
            // EObjects.
            if (eRef.isMany()) {

                List aList= (List) value;

                for (int j= 0; j< aList.size(); j++) {
                    EObject ref= (EObject) aList.get(j);
                    traceObjectGraphOn(b, ref, indent + 1);
                }
            }
            else {
                // A single-valued reference prints its value, and recurses only when the value is
                // non-null.
                b.append(pad).append("\tvalue: ").append(value);
                if (value != null)
                    traceObjectGraphOn(b, (EObject) value, indent + 1);
            }
        }
    }
    
    private String indent(int indent) {
        
        StringBuffer sb= new StringBuffer();
        for (int i= 0; i< indent; i++) {
            sb.append('\t');
        }
        return sb.toString();
    }
    private void sectionOn(StringBuffer b, String aTitle) {
        
        String aString= aTitle == null ? "" : aTitle;
        
        // Centres the title in 80 columns. A 30-character title gives (80-30)/2 = 25 '=' on each
        // side. A title over 80 characters gives a negative count, so no padding is added.
        int j= (80 - aString.length()) /2;
        for (int i= 0; i< j; i++)
            b.append("=");
        b.append(aString);
        for (int i= 0; i< j; i++)
            b.append("=");
    }
}
