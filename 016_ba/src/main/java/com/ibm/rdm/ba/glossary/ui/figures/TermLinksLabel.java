package com.ibm.rdm.ba.glossary.ui.figures;

import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryColorConstants;
import com.ibm.rdm.core.util.RDMConstants;
import com.ibm.rdm.richtext.model.Link;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.swt.graphics.Color;

/**
 *  A label that displays a title followed by a list of links.
 *  Has the main Label and the list of HyperLinkLabel (links) that is displayed.
 *
 */

public class TermLinksLabel extends Figure{
	
	/**
	 * Up to 4 links are shown when collapsed; the fifth label becomes "More..." and any further
	 * labels are never added.
	 */
	private static final int MAX_TERMS = 4;
	
	private boolean isExpanded = false;
	private Color labelFontColor;	
	private String labelName;	
	private Collection<Link> links;
	List<HyperLinkLabel> linksLabelList = new ArrayList<HyperLinkLabel>();
	private List<MouseListener> listenerList;
	private boolean isUnderline;

	/**
	 * Constructor, sets up layoutmanager, labelname, labelfontcolor and initialise mouse listen list
	 * @param labelName - the name of the label to be displayed
	 */
	public TermLinksLabel(String labelName) {
		
		ToolbarLayout toolbarLayout = new ToolbarLayout(true);
		toolbarLayout.setSpacing(3);
		setLayoutManager(toolbarLayout);
		
		labelFontColor = GlossaryColorConstants.LIST_ITEM_TEXT_FOREGROUND;		
		this.labelName = labelName;
		
		listenerList = new ArrayList<MouseListener>();
		
	}
	
	/**
	 * 
	 * @param listener - the mouse listener to be added
	 */
	public void addMoreMouseListener(MouseListener listener){		
		// "More" listeners are attached only when labels are rebuilt, so each addition forces a
		// rebuild.
		listenerList.add(listener);		
		// create it here to make sure that the listenerList always
		// have correct size for the "more" label
		createLinksFigures(); 
	}
	
	
	/**
	 * Removes all the linked labels and create them again
	 */
	private void createLinksFigures() {
		
		//remove linked name labels
		removeLinksLabels();
		
		if (labelName != null) {
			Label linksTitleLabel = new Label();
			linksTitleLabel.setText(labelName);
			linksTitleLabel.setForegroundColor(GlossaryColorConstants.DETAIL_LABEL_TEXT_FOREGROUND);
			add(linksTitleLabel);
		}
		
		if (links == null || links.size() == 0) {
			Label noneLabel = new Label(Messages.NONE_LABEL);
			noneLabel.setForegroundColor(labelFontColor);					
			add(noneLabel);
		} else {
			createLinksLabels(links); 
		}
	}


	/**
	 * 
	 * @param links - A collection of links to be created and added into the figure
	 */
	private void createLinksLabels(Collection<Link> links) {
		for (final Link link : links) {
			final HyperLinkLabel newLabel = new HyperLinkLabel();
			
			newLabel.setUnderline(isUnderline);
			
			newLabel.setLink(link);
			
			//Ctrl+click navigates
			newLabel.addMouseListener(new MouseListener.Stub() {
				/**
		         * @return true if <i>me</i> corresponds to Ctrl+Button1
		         */
				private boolean isCtrlButton1(MouseEvent me) {
		            int state = me.getState();
		            boolean isCtrlButton1 = (state & MouseEvent.CONTROL) != 0;
		            isCtrlButton1 &= (state & MouseEvent.BUTTON1) != 0;  
		            // Exact Ctrl+Button1: Shift, Alt and any other mouse button rule the gesture
		            // out.
		            isCtrlButton1 &= (state & (MouseEvent.SHIFT | MouseEvent.ALT | (MouseEvent.ANY_BUTTON ^ MouseEvent.BUTTON1)))== 0;
					return isCtrlButton1;
		        }
				public void mousePressed(MouseEvent me) {
					
		            // Any Ctrl press is consumed, so the edit part does not act on it; navigation
		            // happens only on release.
		            if ((me.getState() & MouseEvent.CONTROL) != 0 ) {
		                me.consume();
		            }
		        }
				public void mouseReleased(MouseEvent me) {
					if (isCtrlButton1(me)) {
		                me.consume();
		                HyperLinkLabel label = (HyperLinkLabel) me.getSource();
		                label.navigateToLink();
		            }				
				}				
			});				
			linksLabelList.add(newLabel);
			if (isExpanded || (linksLabelList.size() <= MAX_TERMS)) {
				// adds the proper label except the 'More..' label
				if (linksLabelList.size() != links.size()) { // not the last
					newLabel.setText(link.getTitle() + RDMConstants.COMMA);
				}	
				else { // last
					newLabel.setText(link.getTitle());
				}				
	
				add(newLabel);
			}			
			
			// create the 'More..' label and add it after the
			// link is added.
			if (!isExpanded && (linksLabelList.size()== MAX_TERMS+1)) {
				newLabel.setText(Messages.MORE_LABEL);
				// The "More.." label carries no link, so Ctrl+click on it has nothing to navigate
				// to.
				newLabel.setLink(null);
				for (MouseListener listener : listenerList) {
					newLabel.addMouseListener(listener);
				}				
				add(newLabel);
			}			
		}		
	}	 

	/**
	 * Create a new list of HyperLinkLabel & remove all current figure from
	 * the main figure
	 */	
	private void removeLinksLabels() {		
		// Remove all the existing labels 
		removeAll();
		// Create a new list holder
		linksLabelList = new ArrayList<HyperLinkLabel>();
	}

	/**
	 * 
	 * @param bool - true to show all links, false to show only the first ones and a 'More' label
	 */
	public void setExpanded(boolean bool) {
		isExpanded = bool;
		createLinksFigures();		
	}
	
	/**
	 * Adds a link to the collection of links and create its figure
	 * @param link
	 */
	public void addLink(Link link) {
		// Throws if setLinks has not been called, because links starts out null.
		links.add(link);
		createLinksFigures();
	}
	
	/**
	 * 
	 * @param c sets c as the collection of links
	 */
	public void setLinks(Collection<Link> c) {
		links = c;		
		createLinksFigures();
	}
	
	public Collection<Link> getLinks() {
		return links;
	}

	public void setUnderLine(boolean underline) {
		// Takes effect only on the next rebuild; current labels keep their old underline.
		isUnderline = underline;		
	}
	
}
