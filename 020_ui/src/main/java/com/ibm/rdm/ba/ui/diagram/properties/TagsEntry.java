/*
 * A hyperlink row summarising an element's tags that opens a separate edit page. Clicking the link
 * or pressing the right arrow key selects the entry and pushes the page holding a TagsEditEntry
 * onto the enclosing PageBook. The key opens the page only when that page is not already visible.
 */
package com.ibm.rdm.ba.ui.diagram.properties;

import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.ui.forms.Entry;
import com.ibm.rdm.ui.forms.Page;
import com.ibm.rdm.ui.forms.PageBook;
import com.ibm.rdm.ui.forms.figures.EntryFigure;
import com.ibm.rdm.ui.forms.figures.HyperlinkValue;

import java.util.Iterator;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.KeyEvent;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.viewers.IStructuredSelection;

class TagsEntry extends Entry<HyperlinkValue> {

	Page editPage = new Page(Messages.TagsEntry_1);
	TagsEditEntry tagsEditEntry = new TagsEditEntry();
	
	public TagsEntry() {
		super(Messages.TagsEntry_0);
		editPage.add(tagsEditEntry);
	}

	@Override
	protected IFigure createPresentation() {
		HyperlinkValue hyperlink = new HyperlinkValue();
		hyperlink.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent event) {
				navigateLink();
			}
		});
		setContent(hyperlink);
		return new EntryFigure(getName(), hyperlink);
	}

	protected void navigateLink()
	{
		doSelect();
	    // getAdapter has to find a PageBook for this entry, or the push fails on null.
	    PageBook pagebook = getAdapter(PageBook.class);
	    pagebook.pushPage(editPage);
	}

	@Override
	protected void updatePresentation() {
		
		IStructuredSelection selection = this.getSelection();
		EditPart firstElement = (EditPart) selection.getFirstElement();
		
		EList<String> el = ECollections.emptyEList();
		
		Iterator<String> it = el.iterator();
		String tags ="";
		// An empty tag list shows a fixed message instead of an empty link.
		if (!it.hasNext())
			tags = Messages.TagsEntry_3;
		
		while(it.hasNext()) {
			tags = tags + it.next();
			tags = tags + ", "; //$NON-NLS-1$
		}

		getContent().setValue(tags);
		
	}
	
	@Override
	protected void handleKeyEvent(KeyEvent ke) {
		switch(ke.keycode) {
		case 16777220: // right arrow key
			if(!editPage.isVisible()) {
				navigateLink();
			}
			// The right arrow key is consumed here even when the page is already open, so it never
			// reaches the default key handling.
			return;
		}
		
		super.handleKeyEvent(ke);
	}
}
