/*
 * Shows a baseline's requirements as a dashboard artifact list. applyDefaultFilter limits queries
 * to the requirement MIME type, and the factory overrides supply requirement-specific entry parts,
 * detail parts, thumbnails, header figure and list controls. The constructor registers one extra
 * "requirement type" column, and refresh pushes it to the controls figure. primProcessResults
 * writes each result entry's requirement type property by matching the entry's first attribute
 * group namespace against the page's attribute group styles.
 */
package com.ibm.rdm.baseline.ui.editor;

import com.ibm.rdm.attribute.style.AttributeGroupStyle;
import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.integration.calm.CalmLinkUtil.CalmFilter;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.QueryNamespace;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.query.model.properties.RequirementProperties;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.dashboard.common.AbstractArtifactsPage;
import com.ibm.rdm.ui.explorer.dashboard.common.ArtifactsPageFilterCriteria;
import com.ibm.rdm.ui.explorer.dashboard.common.RequirementsEntryDetailsPart;
import com.ibm.rdm.ui.explorer.dashboard.common.RequirementsEntryHeaderFigure;
import com.ibm.rdm.ui.explorer.dashboard.common.RequirementsEntryPart;
import com.ibm.rdm.ui.explorer.dashboard.common.RequirementsEntryThumbnailPart;
import com.ibm.rdm.ui.search.RDMUISearchMessages;
import com.ibm.rdm.ui.search.editparts.EntryDetailsPart;
import com.ibm.rdm.ui.search.editparts.EntryPart;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.DisplayMode;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.GroupBy;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.SortBy;
import com.ibm.rdm.ui.search.figures.ArtifactListControlsFigure;
import com.ibm.rdm.ui.search.figures.EntryHeaderFigure;
import com.ibm.rdm.ui.search.utils.ColumnIdentifier;
import com.ibm.rdm.ui.search.utils.DashboardColumn;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.SimpleRootEditPart;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class BaselineRequirementsPage extends BaselineArtifactsPage {

	/**
	 * Memento key returned by primGetViewCustomizationsMemento, so this page's view customizations
	 * are stored under their own key.
	 */
	private static final String MEM_VIEW_CUSTOMIZATIONS = "batViewCust";
	/**
	 * Extra columns, mapping column identifier to header label. Filled once in the constructor and
	 * handed to the list controls figure on every refresh.
	 */
	private Map<ColumnIdentifier, String> customColumns = new HashMap<ColumnIdentifier, String>();
   
	public BaselineRequirementsPage(BaselineEditor baselineEditor, ResourceManager resManager) {
		
        super(baselineEditor, resManager);
		
		// Column built from the REQ namespace URL plus the requirementType sort field name, typed
		// as a string. It lines up with the REQTYPE_PROPERTY value that primProcessResults writes.
		ColumnIdentifier colIdentifier = new ColumnIdentifier(QueryNamespace.REQ.getNamespaceUrl(),ArtifactControlListEvent.SortBy.requirementType.getFieldName(), AttributeType.STRING);
		customColumns.put(colIdentifier, RDMUISearchMessages.RequirementType);
	}
	
	@Override
	protected boolean applyDefaultFilter(ArtifactsPageFilterCriteria searchCriteria) {
		// Superclass defaults are applied first and mimeTypes is then replaced by a one-element
		// list. Only requirements are queried, whatever MIME types the superclass set.
		super.applyDefaultFilter(searchCriteria);
		searchCriteria.mimeTypes = Arrays.asList (new MimeType[] { MimeTypeRegistry.REQUIREMENT });
		return true;
	}

	/**
	 * Returns false. The MIME type is already fixed to requirements by applyDefaultFilter.
	 */
	protected boolean showTypeFilter() {
		return false;
	}
	
	@Override
	protected void createFilterByFolderArea(Composite form, FormToolkit formToolkit) {
		// No folder filter area on this page
	}
	
   @Override
   protected String getShowingXofYMessage(int selectedNumber) {
      // selectedNumber is the single argument substituted into the message pattern.
      return MessageFormat.format(ExplorerMessages.ProjectEditor_18, selectedNumber);
   }
   
   @Override
   protected EditPart createEntryPart(Entry ent,
   		Map<String, FolderTag> folders, Map<String, Tag> tags, GroupBy groupBy, Map<CalmFilter, List<ClientLink>> linkFilters) {
       EntryPart part = new RequirementsEntryPart(ent, folders, tags, groupBy, linkFilters);
       // Gives the entry part the page's attribute groups helper, so entry parts work from the
       // same attribute group data as the page.
       part.setAttributeGroupsHelper(primGetAttributeGroupsHelper());
       return part;
   }
   
   @Override
   protected String primGetViewCustomizationsMemento(){
	   return BaselineRequirementsPage.MEM_VIEW_CUSTOMIZATIONS;   
   }
   
   @Override
   protected EntryDetailsPart primCreateEntryDetailsPart(Entry ent,
		   Map<String, FolderTag> folders, Map<String, Tag> tags, GroupBy groupBy, Map<CalmFilter, List<ClientLink>> linkFilters) {
	   // The three null arguments are values this page does not supply to the details part.
	   return new RequirementsEntryDetailsPart(ent, folders, tags, groupBy, null, null, null, linkFilters);
   }
   
   
   @Override
   protected EditPart createArtifactListControlsPart (SimpleRootEditPart rootEditPart,
	   	      AbstractArtifactsPage artPg,
	   	      SortBy sortField,
	   	      GroupBy groupBy,
	   	      DisplayMode dm,
	   	      ResourceManager resMgr){
	   // Passes the inherited baseline field, so the list controls part is bound to the baseline
	   // this page shows.
	   return new BaselineRequirementListControlsPart(baseline, rootEditPart, artPg, sortField,
			   groupBy,
			   dm,
			   resMgr);
   }
   
   @Override
   protected EditPart createEntryThumbnailsPart(Entry ent, GroupBy groupBy) {
       return new RequirementsEntryThumbnailPart(ent, groupBy);
   }
   
   @Override
   protected EntryHeaderFigure createEntryHeaderFigure(GroupBy groupBy,
   		ArtifactListControlsFigure artListControlsFigure,
   		ResourceManager resourceMngr,
   		Map<ColumnIdentifier, String> attributeDescriptors,
   		Map<ColumnIdentifier, DashboardColumn> calmAttributes,
   		Map<ColumnIdentifier, String> baseColumns) {
   	
   	// Anonymous subclass that asks the page for the width adjustment, so the header's available
   	// width follows the page's own adjustment.
   	return new RequirementsEntryHeaderFigure(groupBy, artListControlsFigure, resourceMngr,
   			attributeDescriptors, calmAttributes, baseColumns) {
   		@Override
   		protected int doGetAvailableWidthAdjustment() {
   			return BaselineRequirementsPage.this.getHeaderAvailableWidthAdjustment();
   		}
   	};
   }
   
   @Override
   public void refresh() {
	   super.refresh();
	   // Applied after super.refresh, so whichever controls figure is current once the refresh
	   // ends receives the requirement type column.
	   this.getArtifactListControlsFigure().setCustomColumns(customColumns);   
   }
   
   @Override
	protected void primProcessResults(Results results){	   
	   super.primProcessResults(results);
	   // Entries are updated in place; the superclass processing runs first.
	   List<Entry> entries = results.getEntries();
	   // organize the attribute group styles by group namespace
	   Map<String,AttributeGroupStyle> attrID = new HashMap<String, AttributeGroupStyle>();

	   for(Entry ent : entries){
		   String attrGoupName = "";
		   // Entries with no attribute group list are skipped and get no requirement type
		   // property. Only the first element is used, and a non-String element leaves the context
		   // as the empty string.
		   List l = (List)ent.getProperty(ResourceProperties.ATTRIBUTE_GROUPS);
		   if(l != null){
			   Object groupKey = l.get(0);
			   String context = "";
			   if(groupKey instanceof String){
				   context = (String)groupKey;
			   }
			   // check to see if the style with the given namespace
			   // has already been looked up
			   AttributeGroupStyle group = attrID.get(context);
			   if(group != null){
				   ent.setProperty(RequirementProperties.REQTYPE_PROPERTY, group.getDisplayName());
				   continue;
			   }
			   // iterate through the attribute group styles to match
			   // the given context(namespace) with the local name
			   for(AttributeGroupStyle attr : this.attributeGroups){
				   if(context.equals(attr.getNamespace())){
					   attrGoupName = attr.getDisplayName();
					   attrID.put(context, attr);
					   break;
				   }
			   }
			   // When no style matches, the property is set to the empty string. The miss is not
			   // cached, so the next entry with that namespace scans again.
			   ent.setProperty(RequirementProperties.REQTYPE_PROPERTY, attrGoupName);
		   }
	   }
   }  
}
