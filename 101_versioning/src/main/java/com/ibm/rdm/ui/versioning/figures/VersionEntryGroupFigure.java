/*
 * Builds one column of a version history view: a title label at the bottom and, above it, either a
 * placeholder or, when active, a horizontally scrolling row with one VersionEntryFigure per
 * collected entry. Callers add entries with addEntry and then call allEntriesAdded, which installs
 * the first placeholder and gives the label the entry count. setActive switches mode and calls
 * refreshFigure, which rebuilds the top area only when active differs from wasActive and otherwise
 * just recomputes sizes. Each entry figure calls back into getEditPart, getEntries and
 * getImageHelper for its menus, colors and gradient position.
 */
package com.ibm.rdm.ui.versioning.figures;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.ResourceProperties;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.ui.figures.UserHoverFigure;
import com.ibm.rdm.ui.gef.figures.TooltipFigure;
import com.ibm.rdm.ui.versioning.CenterLayout;
import com.ibm.rdm.ui.versioning.Messages;
import com.ibm.rdm.ui.versioning.VersionColors;
import com.ibm.rdm.ui.versioning.VersionImageHelper;

import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;

@SuppressWarnings("restriction")
public class VersionEntryGroupFigure extends Figure
{
   /**
    * URL of the version currently open; an entry whose getUrl equals it is selected when the row
    * is built, and it makes containsCurrentVersion return true.
    */
   private URL                openVersionUrl;
   private String             title;
   private Figure             top;
   private Figure             bottom;
   private EditPart           editPart;
   private List<Entry>        entries;
   private boolean            active;
   private ScrollingFigure              scrollingFigure;
   /**
    * Width reserved for the entries, set from outside through setEntriesWidth; refreshFigure caps
    * the top's width at this plus the label width.
    */
   private int                entriesWidth;
   private VersionLabelFigure titleFigure;
   
   private VersionPlaceholderFigure placeholder;
   private VersionImageHelper imageHelper;
   /**
    * Active state at the last rebuild; refreshFigure compares it with active to choose between
    * rebuilding and only resizing.
    */
   private boolean            wasActive;
   /**
    * When set, paintFigure also draws the stroke pair at the right edge.
    */
   private boolean            isLastFigure;

   public VersionEntryGroupFigure(URL openVersionUrl, String title, EditPart editPart, VersionImageHelper imageHelper) {
      super();
      this.openVersionUrl = openVersionUrl;
      this.title = title;
      this.editPart = editPart;
      this.imageHelper = imageHelper;
      entries = new Vector<Entry>();
      active = false;
      scrollingFigure = null;
      entriesWidth = 0;
      wasActive = false;
      isLastFigure = false;
      initLayout();
   }

   /**
    * BorderLayout stacks top above bottom, and CenterLayout centers the title label within bottom.
    */
   protected void initLayout() {
      BorderLayout layout = new BorderLayout();
      setLayoutManager(layout);

      titleFigure = new VersionLabelFigure(title);
      bottom = new Figure();
      bottom.setLayoutManager(new CenterLayout());      
      bottom.add(titleFigure);
      
      top = new Figure();
      top.setLayoutManager(new StackLayout());

      add(top, BorderLayout.TOP);
      add(bottom, BorderLayout.BOTTOM);
   }

   public void addEntry(Entry entry) {      
      entries.add(entry);
   }

   public void refreshFigure() {
      if (active == wasActive) {
         /*
          * Reset preferred size to recompute.
          */
         top.setPreferredSize(null);
         // For example, with top preferring 500, entriesWidth 200 and a label width of 80,
         // min(500, 280) gives 280 and max with 80 keeps 280; if top preferred only 50, max raises
         // it to 80, so the column is never narrower than its title.
         int preferredWidth = Math.min(top.getPreferredSize().width, entriesWidth + bottom.getPreferredSize().width);
         preferredWidth = Math.max(preferredWidth, bottom.getPreferredSize().width);
         // Each half gets half the control's height; integer division means an odd height such as
         // 301 gives each half 150.
         int figuresHeight = editPart.getViewer().getControl().getBounds().height;
         top.setPreferredSize(preferredWidth, figuresHeight / 2);
         bottom.setPreferredSize(bottom.getPreferredSize().width, figuresHeight / 2);

         return;
      }

      // Recording the new state first means the next call with an unchanged active flag only
      // resizes.
      wasActive = active;
      // Clears whatever top holds, either the placeholder or an earlier scrolling figure.
      top.removeAll();
      if (active) {
         // setActive has already removed the placeholder before calling here, so only the
         // reference is dropped.
         placeholder = null;
         scrollingFigure = new ScrollingFigure();

         /*
          * Set a border around the active group.
          */
         setBorder(new MarginBorder(0, 2, 0, 2));
         Figure scrollingContent = new Figure();

         // numEntry is the entry's position in the group; each entry figure uses it together with
         // the entry count to pick its gradient colors.
         int numEntry = 0;
         FlowLayout flowLayout = new FlowLayout(true);
         flowLayout.setMinorSpacing(0);
         scrollingContent.setLayoutManager(flowLayout);
         
         Iterator<Entry> iter = entries.iterator();
         while (iter.hasNext()) {
            Entry tempEntry = iter.next();
            VersionEntryFigure versionEntry = createEntryFigure(tempEntry, numEntry);
            TooltipFigure tooltip = createEntryTooltipFigure(tempEntry);
            versionEntry.setToolTip(tooltip);
            // getUrl is called on every entry, so each entry needs a non-null URL here.
            if (tempEntry.getUrl().equals(openVersionUrl)) {
               versionEntry.select();
            }
            
            scrollingContent.add(versionEntry);
            numEntry++;
         }
         scrollingFigure.getContentPane().add(scrollingContent);
         top.add(scrollingFigure);

         /*
          * Reset preferred size to recompute.
          */
         top.setPreferredSize(null);
         int preferredWidth = Math.min(top.getPreferredSize().width, entriesWidth + bottom.getPreferredSize().width);
         preferredWidth = Math.max(preferredWidth, bottom.getPreferredSize().width);
         int figuresHeight = editPart.getViewer().getControl().getBounds().height;
         top.setPreferredSize(preferredWidth, figuresHeight / 2);
         bottom.setPreferredSize(bottom.getPreferredSize().width, figuresHeight / 2);

         return;
      }

      // Inactive path: the border is removed, the scrolling row is discarded and a placeholder
      // sized to the title takes its place.
      setBorder(null);
      if (scrollingFigure != null)
         scrollingFigure.removeAll();
      scrollingFigure = null;
      setPlaceholder();
   }

   protected TooltipFigure createEntryTooltipFigure(Entry entry) {

      TooltipFigure fig = new TooltipFigure(getEditPart().getViewer().getResourceManager());

      String date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(
            entry.getLastModifiedDate());
      
      // The user is looked up from the LAST_MODIFIED_BY property; if no user is found, no picture
      // is fetched and the tooltip line has no image.
      Project project = ProjectUtil.getInstance().getProject(entry);
      User u = project.getUser((String) entry.getProperty(ResourceProperties.LAST_MODIFIED_BY));
      ImageDescriptor jrsImageDescriptor = null;
      
      // A failure while loading the user image is logged, and the tooltip is still built without
      // the image.
      try {
         if (u != null)
            jrsImageDescriptor = UserHoverFigure.getJRSUserImage(u, project.getRepository(), 36, 36);
      } catch (IOException e) {
         RDMPlatform.log("com.ibm.rdm.ui.versioning", e);
      }
      fig.clearLines();

      fig.addLine(jrsImageDescriptor, "", NLS.bind(Messages.VersionEntryGroupFigure_LastModifiedDateAndByWhom, date, entry.getProperty(ResourceProperties.LAST_MODIFIED_BY)));
      return fig;
   }

   protected VersionEntryFigure createEntryFigure(Entry entry, int numEntry) {
      return new VersionEntryFigure(entry, this, numEntry);
   }

   public boolean hasChildren() {
      if (entries.size() > 0) {
         return true;
      }

      return false;
   }

   public EditPart getEditPart() {
      return editPart;
   }

   public boolean isActive() {
      return active;
   }

   /**
    * Returning early when nothing changes means refreshFigure only rebuilds on a real transition;
    * any placeholder is removed and forgotten first, so the active path starts without it.
    */
   public void setActive(boolean active) {
      if (this.active == active)
         return;

      this.active = active;

      if (placeholder != null) {
         placeholder.removePlaceholder();
         placeholder = null;
      }
      
      refreshFigure();
   }

   public Dimension getLabelSize() {
      return titleFigure.getPreferredSize();
   }

   public void setEntriesWidth(int entriesWidth) {
      this.entriesWidth = entriesWidth;
   }

   /**
    * Check if one of the entries of this group has the same URL as
    * openVersionUrl.
    * 
    * @return whether there's an entry in this Group whose URL
    *         is the same as openVersionUrl.
    */
   public boolean containsCurrentVersion() {
      Iterator<Entry> iter = entries.iterator();
      while (iter.hasNext()) {
         Entry tempEntry = iter.next();
         if (tempEntry.getUrl().equals(openVersionUrl)) {
            return true;
         }
      }      
      return false;
   }

   /**
    * Used when switching to inactive: creates, adds and initializes a placeholder, then sizes both
    * halves to the title width and half the control height.
    */
   protected void setPlaceholder() {
      placeholder = new VersionPlaceholderFigure(this, titleFigure);
      top.add(placeholder);
      placeholder.initialize();
      
      int figuresHeight = editPart.getViewer().getControl().getBounds().height;
      top.setPreferredSize(titleFigure.getPreferredSize().width, figuresHeight / 2);
      bottom.setPreferredSize(titleFigure.getPreferredSize().width, figuresHeight / 2);
   }
   
   /**
    * Adds the placeholder without initializing or sizing it; allEntriesAdded initializes it once
    * the label knows the version count.
    */
   protected void setInitPlaceholder() {
      placeholder = new VersionPlaceholderFigure(this, titleFigure);
      top.add(placeholder);
   }

   /**
    * Call once every entry has been added, so the label receives the final count before the
    * placeholder is initialized.
    */
   public void allEntriesAdded(){
      setInitPlaceholder();
      titleFigure.setNumVersions(entries.size());
      if(placeholder != null) placeholder.initialize();
   }
   
   public VersionImageHelper getImageHelper() {
      return imageHelper;
   }

   public List<Entry> getEntries() {
      return entries;
   }
   
   public Figure getTop() {
      return top;
   }
   
   public Figure getBottom() {
      return bottom;
   }
   
   /**
    * Draws a one-pixel dark vertical line at the left edge with a light line just to its right;
    * the last group repeats the pair mirrored at its right edge.
    */
   protected void paintFigure(Graphics g) {
      super.paintFigure(g);
      
      g.setBackgroundColor(VersionColors.MEDIUMBLUESTROKE);
      
      Rectangle r = getBounds().getCopy();
      // The stroke is one pixel wide and one pixel shorter than the figure.
      r = new Rectangle(r.getTopLeft(), new Dimension(1, r.height-1));
      
      g.fillRectangle(r);     
      
      Rectangle otherR = null;
      if (isLastFigure) {
            otherR = new Rectangle(r);
            // Moves the copy to the rightmost pixel column; it is later shifted one pixel left for
            // the light stroke, mirroring the left side.
            otherR.translate(getBounds().width-1, 0);
            g.fillRectangle(otherR);
      }
      g.setBackgroundColor(VersionColors.LIGHTSTROKE);
      r.translate(1, 0);
      g.fillRectangle(r);
      if (isLastFigure) {
         otherR.translate(-1, 0);
         g.fillRectangle(otherR);
      }
   }

   public void setLastFigure(boolean isLastFigure) {
      this.isLastFigure = isLastFigure;
   }
}
