/*
 * Edit model for one term resource, loaded into the glossary editor's shared resource set and
 * registered with TermUtil when constructed. Disposal unregisters it, unloads the resource and
 * removes it from the set. Registration doubles as the disposed flag, so a second dispose does
 * nothing. Read-only and revision status are both worked out from the resource URI.
 */
package com.ibm.rdm.ba.glossary.ui.editmodel;

import com.ibm.rdm.ba.glossary.ui.editor.EMFGlossaryEditor;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.term.ui.util.TermUtil;
import com.ibm.rdm.base.resource.BaseResource;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editmodel.EditModelEvent;
import com.ibm.rdm.ui.utils.EditorUtil;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

public class TermEditModel  extends EditModel 
{

	/**
	 * Set on the first getResource call so the term's list features are touched only once per
	 * instance.
	 */
	private boolean accessedModelLists = false;
	public TermEditModel(URI resourceURI)
	{
		super(resourceURI);
		TermUtil.getInstance().addTermEditModel(this);
	}
	
	protected ResourceSet createResourceSet() {
		return EMFGlossaryEditor.EDITING_DOMAIN.getResourceSet();
	}
	protected boolean calculateIsRevision(URI resourceURI) {
		if (resourceURI == null) return false;
		
		return ResourceUtil.isRevision(resourceURI.toString());

	}

	private boolean isDisposed() {
		// The model counts as disposed once TermUtil has no edit model for this URI.
		if(TermUtil.getInstance().getTermEditModel(getURI()) == null)
		{
			return true;
		}
		return false;
	}	
	
	@Override
	public void dispose() 
	{
		if (isDisposed()) return;
		TermUtil.getInstance().removeTermEditModel(this);
		Resource resource = getResource();
		resource.unload();
		getResourceSet().getResources().remove(resource);
		super.dispose();
	}
	
	@Override
	public Resource getResource()
	{
		Resource res = super.getResource();
		if(!accessedModelLists)
		{
			accessedModelLists = true;
			// The resource's root element is expected to be a Term; its annotation, link,
			// related-term and synonym lists are fetched once here.
			Term term = (Term) ((BaseResource) res).getRootElement();
			term.getAnnotations();
			term.getLinks();
			term.getRelatedTerms();
			term.getSynonyms();
		}
		return res;		
	}
	
	public Term getTerm()
	{
		return (Term) ((BaseResource) getResource()).getRootElement();
	}
	
	public void fireEditModelEvent(int eventType)
	{
		fireEvent(new EditModelEvent(this, eventType));
	}
	
	protected boolean calculateIsReadOnly(URI resourceURI) {
		return EditorUtil.calculateIsReadOnly(resourceURI);
	}
}
