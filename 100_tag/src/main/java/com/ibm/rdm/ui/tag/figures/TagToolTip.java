/*
 * Builds the tooltip body for a tag. A heading comes from a localized template chosen by scope and
 * filled with the tag's name and count, and the tag's description sits below it in a flow page.
 * refresh rewrites both parts in place for an updated tag.
 */
package com.ibm.rdm.ui.tag.figures;

import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.tag.TagUIMessages;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.ParagraphTextLayout;
import org.eclipse.draw2d.text.TextFlow;
import org.eclipse.osgi.util.NLS;

public class TagToolTip extends Figure {

	Label name;
    TextFlow description;
    
	public TagToolTip(Tag tag) {
		super();


        GridLayout layout = new GridLayout();
		layout.marginWidth = 3;
		layout.marginHeight = 3;
		setLayoutManager(layout);
		setBorder(new MarginBorder(0, 2, 0, 2));
		
		name = new Label(getNameLabelText(tag));
        add(name, new GridData(GridData.FILL, GridData.FILL, true, false));
        
        FlowPage fPage = new FlowPage();		
        description = new TextFlow(tag.getDescription());
        // The description wraps at word boundaries within the 250-pixel width hint, and text that
        // still does not fit is truncated.
        description.setLayoutManager(new ParagraphTextLayout(description, ParagraphTextLayout.WORD_WRAP_TRUNCATE));
        fPage.add(description);
        
		GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, false);
        gridData.widthHint=250;
		add(fPage, gridData);
        
	}
	
    public void refresh(Tag tag) {
        name.setText(getNameLabelText(tag));
        description.setText(tag.getDescription());
	}

    public String getNameLabelText(Tag tag) {
        // Public scope selects the shared template; every other scope gets the personal one.
        return NLS.bind(tag.getScope().equals(Tag.Scope.PUBLIC) ? TagUIMessages.TagToolTip_Shared
                        : TagUIMessages.TagToolTip_Personal, new String[] { tag.getName(),
                        Long.toString(tag.getCount()) });
    }

}
