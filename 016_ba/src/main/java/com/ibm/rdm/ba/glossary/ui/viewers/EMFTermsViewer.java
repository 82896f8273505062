package com.ibm.rdm.ba.glossary.ui.viewers;

import com.ibm.rdm.ba.glossary.ui.editor.EMFGlossaryEditor;
import com.ibm.rdm.ba.glossary.ui.factories.EMFTermsPartFactory;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryUtil;
import com.ibm.rdm.ba.term.Term;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.editparts.ScalableRootEditPart;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;

/**
 * a viewer for an EMF based glossary editor
 */
@SuppressWarnings("restriction")
public class EMFTermsViewer extends ScrollingGraphicalViewer{

	
	private URI glossaryURI;
	private List<String> resultSet;
	private ResourceSet resourceSet;
	
	public EMFTermsViewer(final EMFGlossaryEditor glossaryEditor){
		super();
		// Resource set and glossary URI are captured once; getCurrentContent resolves term URIs
		// against them.
		this.resourceSet = glossaryEditor.getResourceSet();
		this.glossaryURI=glossaryEditor.getGlossaryModel().eResource().getURI();
		DefaultEditDomain domain = new DefaultEditDomain(glossaryEditor);
		setEditDomain(domain);
		setEditPartFactory(new EMFTermsPartFactory(glossaryEditor));
		setRootEditPart(new ScalableRootEditPart());
	}

	
    /**
     * Sets the Control for this EditPartViewer and lets it fill the available space.
     * 
     * @param control the Control
     */
    public void setControl(Control control) {
        super.setControl(control);
        if (control != null) {
            GridData gd=new GridData(GridData.FILL_BOTH);
            gd.grabExcessHorizontalSpace=true;
            gd.grabExcessVerticalSpace=true;
            control.setLayoutData(gd);
        }
    }

    /**
     * Sets the contents for this viewer
     * 
     * @param contents
     *  a List of String objects containing the URIs for the terms to be displayed 
     */
    public void setContents(Object contents) {
        if(contents instanceof List){
        	// Only a List is remembered as the result set; other contents are passed to the
        	// superclass but leave resultSet unchanged, possibly null.
        	resultSet=(List)contents;
        }
        super.setContents(contents);
    }

    /**
     * @return a list of Term objects currently managed by this viewer.
     * Consult this for currently displayed content.
     */
    public List<Term> getCurrentContent(){
    	List<Term> terms = new ArrayList<Term>();

    	URI newTermURI=GlossaryUtil.getNewTermURITemplate(this.glossaryURI);
    	// Throws NullPointerException if setContents has not yet been called with a List.
    	for (String termURI : resultSet) {
    		// Normalizing first lets the comparison with the new-term template and the resource
    		// lookup use the same form of URI.
    		URI uri = resourceSet.getURIConverter().normalize(URI.createURI(termURI));
			boolean load=true;
			if(uri.equals(newTermURI)) {
	    		//don't load the resource for active glossary , 
	    		//every resource open and load interacts with the transaction manager
				load=false;
	    	}
    		// With load false, getResource returns null unless the resource is already in the set,
    		// so an unloaded new term is skipped.
    		Resource resource = resourceSet.getResource(uri, load);
    		if(resource!=null) {
    			// Assumes the first root object is a Term; an empty resource would throw here.
    			Term term = (Term)resource.getContents().get(0);
    			terms.add(term);
    		}
		}
    	return terms;
    }   
}
