/*
 * Draws a ReqPro connection as a stacked panel. It has a server row with a label, the value and an
 * edit link, a project row with a label and the value, then manage, import and sync links. The two
 * rows share one ColumnLayout, which places children side by side at percentage widths. The three
 * action links are enabled only when both server and project are non-empty. Getters expose the
 * links so callers can attach actions. Each ConnectionLink passes mouse motion on to its parent.
 */
package com.ibm.rdm.integration.ui.widget;

import com.ibm.rdm.integration.common.ReqProConnection;
import com.ibm.rdm.integration.ui.Messages;
import com.ibm.rdm.integration.ui.RequisiteProConnectionSection;
import com.ibm.rdm.ui.figures.HyperlinkLabel;

import java.util.List;

import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.ui.PlatformUI;

public class ConnectionFigure extends RectangleFigure {
	
	/**
	 * Foreground color given to every ConnectionLink label.
	 */
	static final Color DEFAULT_LINK_COLOR = new Color(null, 49, 106, 197);
   
    /**
     * Inner rectangle holding the rows and links; it is inserted as child 0 of this figure.
     */
    protected RectangleFigure contentsFigure;
   
    private ConnectionLink editLink;
    private ConnectionLink manageLink;
    private ConnectionLink importLink;
    private ConnectionLink syncLink;
	private ResourceManager resourceManager;

	public ConnectionFigure(ReqProConnection connection, ResourceManager resourceManager) {
      super();
      this.resourceManager = resourceManager;
      setFill(true);
      setOpaque(true);
      setOutline(false);
      // The same ToolbarLayout object is set on this figure and on contentsFigure. Its default
      // orientation stacks children vertically, stretched to full width, with 5 pixels between
      // them.
      ToolbarLayout layout = new ToolbarLayout();
      layout.setStretchMinorAxis(true);
      layout.setSpacing(5);      
      setLayoutManager(layout);
     
      contentsFigure = new RectangleFigure();
      contentsFigure.setBackgroundColor(RequisiteProConnectionSection.CONTENT_COLOR);
      contentsFigure.setFill(true);
      contentsFigure.setOpaque(true);
      contentsFigure.setOutline(false);
      contentsFigure.setLayoutManager(layout);
      
      // row split into 20% / 60% / 20% columns
	  Figure serverFigure = new Figure();
      // One instance serves both rows, so their columns line up. The project row has only two
      // children, so it uses only the 20 and 60 percent columns.
      ColumnLayout columnLayout = new ColumnLayout(20, 60, 20);
	  serverFigure.setLayoutManager(columnLayout);

	  // first label - server
      Label serverLabel = new Label();
      serverLabel.setText(Messages.Login_serverLabel);
      // Created once and reused for the server and project titles.
      Font titleFont = getTitleFont();
      serverLabel.setFont(titleFont);
      serverLabel.setLabelAlignment(PositionConstants.LEFT);
      serverFigure.add(serverLabel);
      
      // second label
      Label labelServerValue = new Label();
	  labelServerValue.setLabelAlignment(PositionConstants.LEFT);
	  serverFigure.add(labelServerValue);

      // third link - edit
	  editLink = new ConnectionLink(Messages.Connection_edit_text, true);
	  editLink.setLabelAlignment(PositionConstants.CENTER);
	  serverFigure.add(editLink);
      contentsFigure.add(serverFigure);
      
      
      Figure projectFigure = new Figure();
      projectFigure.setLayoutManager(columnLayout);
      
      Label projectLabel = new Label();
      projectLabel.setText(Messages.Login_projectLabel);
      projectLabel.setFont(titleFont);
      projectLabel.setLabelAlignment(PositionConstants.LEFT);
      projectFigure.add(projectLabel);

	  Label labelProjectValue = new Label();
	  labelProjectValue.setLabelAlignment(PositionConstants.LEFT);
	  projectFigure.add(labelProjectValue);

      contentsFigure.add(projectFigure);
      
      // A null or empty server shows the "not defined" text instead.
      String server = connection.getReqProServer();
      if (notNull(server))
         labelServerValue.setText(connection.getReqProServer());
      else
         labelServerValue.setText(Messages.Connection_not_defined_title);
      
      String project = connection.getReqProProject();
      if (notNull(project))
         labelProjectValue.setText(connection.getReqProProject());
      else
         labelProjectValue.setText(Messages.Connection_not_defined_title);
      
      // True only when server and project are both non-empty. For example, server "host" with
      // project "" gives false, so all three links are disabled and get no hand cursor.
      boolean enabled = isConnectionPopulated(connection);
      manageLink = new ConnectionLink(Messages.Connection_manage_text, enabled);
      contentsFigure.add(manageLink);
      importLink = new ConnectionLink(Messages.Connection_import_text, enabled);
      contentsFigure.add(importLink);
      syncLink = new ConnectionLink(Messages.Connection_sync_text, enabled);
      contentsFigure.add(syncLink);      
      
      // The constructor flag only chooses the cursor; setEnabled sets the Clickable's actual
      // enabled state.
      syncLink.setEnabled(enabled);
      manageLink.setEnabled(enabled);
      importLink.setEnabled(enabled);
      
      add(contentsFigure, 0);
      
      
   }
   
   private Font getTitleFont() {
	   // Uses the first FontData of the active workbench window's shell font, so an active window
	   // must exist. A 9-point normal font yields 10-point bold.
	   FontData fd = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getFont().getFontData()[0];
	   FontData newData = new FontData(fd.getName(), fd.getHeight()+1, fd.getStyle()|SWT.BOLD);
	   // The resource manager owns the font and frees it when it is disposed.
	   return resourceManager.createFont(FontDescriptor.createFrom(newData));
   }

   private boolean isConnectionPopulated(ReqProConnection connection )
   {
      if (notNull(connection.getReqProServer()) && 
           notNull(connection.getReqProProject()))
      {
         return true;         
      }
      
      return false;
   }
   
   private boolean notNull(String value)
   {
      // Treats null and the empty string alike as "not set".
      if ((value != null) && (value.length() > 0))
         return true;
      else
         return false;
   }
   
   public RectangleFigure getContentsFigure()
   {
     return contentsFigure;
   }
   
   /**
    * Clickable wrapping a HyperlinkLabel. It never takes focus and shows rollover feedback.
    */
   public class ConnectionLink extends Clickable
   {
     private HyperlinkLabel label;

public ConnectionLink(String name, boolean enabled)
     {
       label = new HyperlinkLabel(name);
       label.setOpaque(false);
       label.setLabelAlignment(PositionConstants.LEFT);
       label.setForegroundColor(DEFAULT_LINK_COLOR);
       setOpaque(false);
       setContents(label);
       // The hand cursor marks only links created as enabled.
       if (enabled)
          setCursor(Cursors.HAND);
       setRequestFocusEnabled(false);
       setFocusTraversable(false);
       setRolloverEnabled(true);
       
       // forward mouse motion to the parent figure
       addMouseMotionListener(new MouseMotionListener() {

          public void mouseDragged(MouseEvent me) {
             ConnectionLink.this.getParent().handleMouseDragged(me);
          }

          public void mouseEntered(MouseEvent me) {
             ConnectionLink.this.getParent().handleMouseEntered(me);
          }

          public void mouseExited(MouseEvent me) {
             ConnectionLink.this.getParent().handleMouseExited(me);
          }

          public void mouseHover(MouseEvent me) {
             ConnectionLink.this.getParent().handleMouseHover(me);
          }

          public void mouseMoved(MouseEvent me) {
             ConnectionLink.this.getParent().handleMouseMoved(me);
          }});
     }
     
     /**
      * Aligns the text inside the wrapped label rather than the Clickable itself.
      */
     public void setLabelAlignment(int align) {
    	 this.label.setLabelAlignment(align);
     }
   }


public ConnectionLink getEditLink() {
	return editLink;
}

public ConnectionLink getManageLink() {
	return manageLink;
}

public ConnectionLink getImportLink() {
	return importLink;
}

public ConnectionLink getSyncLink() {
	return syncLink;
}

static class ColumnLayout extends AbstractLayout {

	private int[] percent;

	public ColumnLayout(int... percent) {
		this.percent = percent;
	}
	
	@Override
	protected Dimension calculatePreferredSize(IFigure container, int hint,
			int hint2) {
		Dimension result = new Dimension();
		// Preferred size is the largest width and largest height of any child, not their sum, plus
		// insets.
		for (IFigure child: (List<IFigure>) container.getChildren()) {
			result.union(child.getPreferredSize());
		}
		result.expand(container.getInsets().getWidth(), container.getInsets().getHeight());
		return result.union(getBorderPreferredSize(container));
	}

	@Override
	public void layout(IFigure container) {
		Rectangle rect = container.getClientArea();
		// A precondition is that the container has no more children than the layout has
		// percentages, because each child i reads percent[i].
		int count = container.getChildren().size();
		int allocatedWidth = 0;
		for (int i = 0; i < count; i++) {
			IFigure figure = (IFigure)container.getChildren().get(i);
			// Every column after the first is shifted 5 pixels past the previous widths. With a
			// client width of 200 and 20/60/20, widths are 40, 120 and 40, at x offsets 0, 45 and
			// 165.
			int pad = i == 0 ? 0 : 5;
			// Integer division truncates; for example, a width of 199 at 20 percent gives 39.
			int width = rect.width * percent[i] / 100;
			figure.setBounds(new Rectangle(rect.x + allocatedWidth + pad, rect.y, width, rect.height));
			allocatedWidth = allocatedWidth + width;
		}		
	}
	
}
}
