/*
 * Turns GEF editor events into asynchronous requests sent through a PluginWindowBridge to the
 * hosting plugin window, and applies toolbar values back to the editor's StyleProvider. The bridge
 * comes either from an IAdaptable request dispatcher or from a shell's data under the BRIDGE key,
 * and each request method returns without sending when no bridge is found. Request payloads are
 * maps and lists made by Request and keyed by the REQUEST_PARAMETER constants, with font names and
 * sizes built once in static initializers. Revision lookups read the first entry returned by
 * RevisionUtil, and highlighting is passed to the editor's IGotoFragment on the display thread.
 */
package com.ibm.rdm.rrcx.ui.facade.impl.ui.gef;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.linking.ui.HighlightCountProvider;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.repository.client.utils.RevisionUtil;
import com.ibm.rdm.richtext.model.RGBColor;
import com.ibm.rdm.rrcx.ui.npapi.PluginWindowBridge;
import com.ibm.rdm.rrcx.ui.npapi.Request;
import com.ibm.rdm.ui.gef.Messages;
import com.ibm.rdm.ui.gef.actions.StyleProvider;
import com.ibm.rdm.ui.gef.actions.StyleValue;
import com.ibm.rdm.ui.gef.actions.SystemFonts;
import com.ibm.rdm.ui.gef.base.facade.GEFFacade;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editor.IFragment;
import com.ibm.rdm.ui.gef.editor.IGotoFragment;
import com.ibm.rdm.ui.gef.highlight.Highlight;
import com.ibm.rdm.ui.gef.highlight.HighlightEntry;
import com.ibm.rdm.ui.gef.highlight.IHighlightCountProvider;
import com.ibm.rdm.ui.gef.operations.IResourceSaveable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Provide an implementation of a GEF Facade for the RRCX UI viewer.
 */
public class RRCEditorGEFFacadeImpl extends GEFFacade {

	
	/**
	 * Shell data key holding the PluginWindowBridge; editorSelectionChanged, handleEditPartHover
	 * and fragmentSelected read the bridge through Shell.getData with this key.
	 */
	private static final String BRIDGE = "bridge"; //$NON-NLS-1$

	/**
	 * Text forms of the hover flag, because the hover request carries "true" or "false" as strings
	 * rather than a Boolean.
	 */
	private static final String TRUE = "true"; //$NON-NLS-1$
	private static final String FALSE = "false"; //$NON-NLS-1$

	/**
	 * Request names passed as the first argument of sendAsyncRequest; each one is sent by exactly
	 * one method of this class.
	 */
	private static final String SAVE_EDITOR_REQUEST = "saveEditorShortcut"; //$NON-NLS-1$
	private static final String SELECTION_CHANGED_REQUEST = "editorSelectionChanged";	 //$NON-NLS-1$
	private static final String CONTRIBUTE_STYLES_REQUEST = "contributeFontItems";	 //$NON-NLS-1$
	private static final String UPDATE_STYLES_REQUEST = "updateStyleButtons";		 //$NON-NLS-1$
	private static final String UPDATE_STORYBOARD_FRAME_REQUEST = "updateStoryboardFrame";	 //$NON-NLS-1$
	private static final String UPDATE_REMOVE_MASTER_ACTION_REQUEST = "updateRemoveMasterAction";	 //$NON-NLS-1$
	private static final String FRAGMENT_SELECTED_REQUEST = "fragmentSelected";
	private static final String HANDLE_ELEMENT_HOVER_REQUEST = "handleElementHover";
	
	/**
	 * Keys used inside request maps, or alternated with values in the argument array, as in
	 * {"names", fontNames, "sizes", fontSizes}; some are typed Object but all hold strings.
	 */
	private static final String REQUEST_PARAMETER_STYLE_VALUES = "items"; //$NON-NLS-1$
	private static final String REQUEST_PARAMETER_FONT_NAMES = "names";	 //$NON-NLS-1$
	private static final String REQUEST_PARAMETER_FONT_SIZES = "sizes";	 //$NON-NLS-1$
	private static final String REQUEST_PARAMETER_SIZE = "size";	 //$NON-NLS-1$
	private static final Object REQUEST_PARAMETER_UPDATE_STYLES = "buttons"; //$NON-NLS-1$
	private static final Object REQUEST_PARAMETER_ID = "id"; //$NON-NLS-1$
	private static final Object REQUEST_PARAMETER_VALUE = "value"; //$NON-NLS-1$
	private static final Object REQUEST_PARAMETER_CHECKED = "checked"; //$NON-NLS-1$
	private static final Object REQUEST_PARAMETER_ENABLED = "enabled"; //$NON-NLS-1$
	private static final Object REQUEST_PARAMETER_SHOW_FRAME_LIST = "showFrameList"; //$NON-NLS-1$
	private static final Object REQUEST_PARAMETER_FRAME_INFO = "frameInfo"; //$NON-NLS-1$
	private static final Object REQUEST_PARAMETER_NEW_SELECTION = "selection";	 //$NON-NLS-1$
	private static final Object REQUEST_PARAMETER_LOCATION_ID = "locationId";
	private static final Object REQUEST_PARAMETER_RESOURCE_URI = "resourceUri";
	private static final Object REQUEST_PARAMETER_X = "x";
	private static final Object REQUEST_PARAMETER_Y = "y";
	private static final Object REQUEST_PARAMETER_HEIGHT = "height";
	private static final Object REQUEST_PARAMETER_WIDTH = "width";
	private static final Object REQUEST_PARAMETER_SHOW = "show";
	private static final Object REQUEST_PARAMETER_NAME = "name";
	private static final Object REQUEST_PARAMETER_DESCRIPTION = "description";
	private static final Object REQUEST_PARAMETER_FRAGMENT_INFO = "fragmentInfo";
	private static final Object REQUEST_PARAMETER_ELEMENT_ID = "elementId";
	private static final Object REQUEST_PARAMETER_ELEMENT_DESCRIPTION = "elementDescription";
	
	/**
	 * Create a new instance of this facade
	 */
	public RRCEditorGEFFacadeImpl() {
		super();
	}
	
	/**
	 * Builds a URL from the saveable's resource URI and reads the first revision entry; the last
	 * modifier's user name is returned when that entry names one, and the generic message is
	 * returned when it does not or when the URI is not a valid URL.
	 */
	public String getUserLastModified(IResourceSaveable model){
		Entry entry = null;	
		try {
			URL url = new URL(model.getResource().getURI().toString());
			List<Entry> entries = RevisionUtil.getRevisions(url);
			entry = entries.get(0);		
		} catch (MalformedURLException e) {

		}
		// entry stays null when the URL could not be built, which selects the message fallback.
		return (entry != null && entry.getLastModifiedBy() != null) ?
			RepositoryUtil.getInstance().getLastModifiedByUserName(entry): Messages.ResourceMergeHandler_ModifiedByAnotherPerson;
	}

	/**
	 * Same first-revision lookup as getUserLastModified, but returns that entry's URL as a string
	 * and lets MalformedURLException reach the caller instead of falling back.
	 */
	public String getLatestRevisionUrl(EditModel editModel) throws MalformedURLException {
		URL url = new URL(editModel.getURI().toString());
		List<Entry> entries = RevisionUtil.getRevisions(url);
		Entry revisionEntry = entries.get(0);
		return revisionEntry.getUrl().toString();
	}

	/**
	 * Sends the prebuilt fontNames and fontSizes maps together in one request; the static
	 * initializers below fill both before any instance exists.
	 */
	public void contributeStyleItems(IAdaptable requestDispatcher){
		if (requestDispatcher != null ){ 
			PluginWindowBridge bridge = requestDispatcher.getAdapter(PluginWindowBridge.class);
			if( null != bridge){
				// Send an async request to contribute the font names and sizes to a font
				// combo box and dialog.
				bridge.sendAsyncRequest(CONTRIBUTE_STYLES_REQUEST, new Object[] {REQUEST_PARAMETER_FONT_NAMES,fontNames,REQUEST_PARAMETER_FONT_SIZES, fontSizes});
			}
		}
	}
	
	/** Fonts sizes to be used in requests */
	private static final String[] INIT_SIZES = {
		Messages.FontHeightContributionItem_8,
		Messages.FontHeightContributionItem_9,
		Messages.FontHeightContributionItem_10,
		Messages.FontHeightContributionItem_11,
		Messages.FontHeightContributionItem_12,
		Messages.FontHeightContributionItem_14,
		Messages.FontHeightContributionItem_16,
		Messages.FontHeightContributionItem_18,
		Messages.FontHeightContributionItem_20,
		Messages.FontHeightContributionItem_22,
		Messages.FontHeightContributionItem_24,
		Messages.FontHeightContributionItem_26,
		Messages.FontHeightContributionItem_28,
		Messages.FontHeightContributionItem_36,
		Messages.FontHeightContributionItem_48,
		Messages.FontHeightContributionItem_72
	};
	
	/** List of font sizes to be used in requests */
	private static final Map fontSizes;
		
	// Static initialization for font sizes and names
	static {
		// One map per INIT_SIZES string, {"size": s}, is added to the list in array order.
		Collection items = Request.createRequestParameterList();
		for (String entry:INIT_SIZES){
			Map item = Request.createRequestParameterObject();
			item.put(REQUEST_PARAMETER_SIZE, entry);
			items.add(item);
		}

		// Result shape: {"id": "ibm.rdm.style.fontSize", "items": [{"size": ...}, ...]}.
		fontSizes = Request.createRequestParameterObject();
		fontSizes.put(REQUEST_PARAMETER_ID, "ibm.rdm.style.fontSize"); //$NON-NLS-1$
		fontSizes.put(REQUEST_PARAMETER_STYLE_VALUES, items);		
	}

	/** Font names to be used in requests */
	private static final Map fontNames;
	static {
		// Same shape as fontSizes but each item uses the "name" key and the list follows
		// SystemFonts.FONT_NAMES order.
		Collection items = Request.createRequestParameterList();
		for (String entry:SystemFonts.FONT_NAMES){
			Map item = Request.createRequestParameterObject();
			item.put(REQUEST_PARAMETER_NAME, entry); 
			items.add(item);
		}
		fontNames = Request.createRequestParameterObject();
		fontNames.put(REQUEST_PARAMETER_ID, "ibm.rdm.style.fontName"); //$NON-NLS-1$
		fontNames.put(REQUEST_PARAMETER_STYLE_VALUES, items);		
	}
	
	/**
	 * For each style ID, reads its value from the StyleProvider and adds a state map with the ID,
	 * the value's string form, checked and enabled; styles with no StyleValue or a null value are
	 * left out, and the request is sent even when the list ends up empty.
	 */
	public void updateStyleActions(Collection<String> styles,StyleProvider styleProvider, IAdaptable requestDispatcher){
		if (requestDispatcher != null){
			PluginWindowBridge bridge = requestDispatcher.getAdapter(PluginWindowBridge.class);
			if (bridge!=null) {
				Collection styles_state= Request.createRequestParameterList();
				for( String styleID:styles){
					Map state = Request.createRequestParameterObject();
					StyleValue style = styleProvider.getStyle(styleID);
					Object value =  style != null ? style.getValue() : null;
					if (value != null){
						state.put(REQUEST_PARAMETER_ID, styleID);
						state.put(REQUEST_PARAMETER_VALUE, value.toString() );	
						// checked is true only for a Boolean.TRUE value, so a non-boolean value
						// such as a font size always sends false.
						state.put(REQUEST_PARAMETER_CHECKED,value.equals(Boolean.TRUE));
						// enabled is the inverse of the style's read-only flag.
						state.put(REQUEST_PARAMETER_ENABLED,!style.isReadOnly());
						styles_state.add(state);
					}
				}
				bridge.sendAsyncRequest(UPDATE_STYLES_REQUEST, new Object[]{REQUEST_PARAMETER_UPDATE_STYLES,styles_state});
			}
		}
	}
	
	/**
	 * Applies one toolbar value to the editor's style, but only when the editor adapts to a
	 * StyleProvider and its ActionRegistry holds the updateStyles action; otherwise nothing
	 * happens.
	 */
	public void handleToolbarEvent(String actionID,IEditorPart editor,Object value){
		StyleProvider styleService = editor.getAdapter(StyleProvider.class);

		// disable the update styles action until the style has been applied
		ActionRegistry registry = editor.getAdapter(ActionRegistry.class);
		IAction updateStylesAction = registry!=null?registry.getAction("com.ibm.rdm.rrcx.ui.updateStyles"):null;
		if (styleService != null && updateStylesAction!=null){
			// The updateStyles action stays disabled while the new style is applied and each
			// branch below enables it again.
			updateStylesAction.setEnabled(false);
			// Font size arrives as a string and is parsed to an Integer: current 12 with value
			// "14" sets 14, value "12" changes nothing, and a non-numeric value throws
			// NumberFormatException, which is caught so the style stays as it was.
			if ("ibm.rdm.style.fontSize".equals(actionID)) { //$NON-NLS-1$
				try {
					StyleValue styleValue = styleService.getStyle(actionID);
					if (styleValue != null) {
						Integer currentFontSize = (Integer) styleValue.getValue();
						Integer fontSize = value != null ? new Integer((String) value) : null;
						
						// only set the style if the font size changes
						if (currentFontSize == null || fontSize != null && !currentFontSize.equals(fontSize))
							styleService.setStyle(actionID, fontSize);
					}
				} catch (NumberFormatException e) {
					// ignore non-numeric font sizes
				}
				// Placed after the try so a parse failure still re-enables the action.
				updateStylesAction.setEnabled(true);
			} else if ("ibm.rdm.style.background".equals(actionID) || "ibm.rdm.style.lineColor".equals(actionID) || "ibm.rdm.style.fontBrush".equals(actionID)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// Color arrives as a collection of three Long components, copied in order into
				// red, green and blue.
				Long[] rgb = new Long[3];
				((Collection) value).toArray(rgb);
				Object currentColor = styleService.getStyle(actionID).getValue();
				RGBColor color = new RGBColor(rgb[0].intValue(), rgb[1].intValue(), rgb[2].intValue());
				// With no current color the empty string is kept and the new color is always set;
				// otherwise string forms are compared so an equal color skips setStyle.
				String currentColorString = "";
				if (currentColor != null)
					currentColorString = currentColor.toString();
				
				String colorString = color.toString();
				// only set the style if the color changes
				if (currentColor == null || currentColorString != null && !currentColorString.equals(colorString))
					styleService.setStyle(actionID, color);
				
				updateStylesAction.setEnabled(true);
			} else {
				// only set the style if the value changes
				StyleValue styleValue = styleService.getStyle(actionID);
				Object currentValue = styleValue != null ? styleValue.getValue() : null;
				if (currentValue == null || value != null && ! currentValue.equals(value)) 
					styleService.setStyle(actionID,value);
				
				updateStylesAction.setEnabled(true);
			}
		}
	}

	/**
	 * The bridge is read from the workbench window's shell; the argument array holds only the map
	 * {"selection": targetURL}, not the key/value pairs other requests use.
	 */
	public void editorSelectionChanged(IWorkbenchPart part, String targetURL){

		Shell shell = part.getSite().getWorkbenchWindow().getShell();
		PluginWindowBridge bridge = (PluginWindowBridge) shell.getData(BRIDGE);
		if (bridge==null)
			return;
		
		Map parameter = Request.createRequestParameterObject();
		parameter.put(REQUEST_PARAMETER_NEW_SELECTION, targetURL);
		bridge.sendAsyncRequest(SELECTION_CHANGED_REQUEST, new Object[] {parameter	});
	}
	
	/**
	 * Save request with an empty argument array.
	 */
	public void  saveEditor(IAdaptable requestDispatcher){
		if (requestDispatcher != null){
			PluginWindowBridge bridge = requestDispatcher.getAdapter(PluginWindowBridge.class);
			if( null != bridge){
				bridge.sendAsyncRequest(SAVE_EDITOR_REQUEST, new Object[]{});
			}
		}
	}
	/**
	 * Sends hover information only for edit parts that adapt to IFragment and have a resource URI,
	 * using the bridge stored on the viewer control's shell.
	 */
	public void handleEditPartHover(EditPart selected, IFigure figure, boolean show ){

		if (selected != null){
			IFragment adaptable = selected.getAdapter(IFragment.class);
			if (adaptable!=null){
				PluginWindowBridge bridge = (PluginWindowBridge) selected.getViewer().getControl().getShell().getData(BRIDGE);
				if( null != bridge && adaptable.getResourceURI()!=null){
					Map parameters = Request.createRequestParameterObject();
					parameters.put(REQUEST_PARAMETER_LOCATION_ID, adaptable.getLocationId());
					parameters.put(REQUEST_PARAMETER_RESOURCE_URI, adaptable.getResourceURI().toString());
					// Copying the bounds into a PrecisionRectangle lets translateToAbsolute
					// convert it to absolute coordinates without changing the figure's own bounds.
					final PrecisionRectangle rectangle = new PrecisionRectangle(figure.getBounds());
					figure.translateToAbsolute(rectangle);
					parameters.put(REQUEST_PARAMETER_X, rectangle.x);
					parameters.put(REQUEST_PARAMETER_Y, rectangle.y);
					parameters.put(REQUEST_PARAMETER_WIDTH, rectangle.width);
					parameters.put(REQUEST_PARAMETER_HEIGHT, rectangle.height);
					// show is sent as "true" or "false" text.
					parameters.put(REQUEST_PARAMETER_SHOW, show ? TRUE: FALSE);
					parameters.put(REQUEST_PARAMETER_NAME, adaptable.getLocationDescription());
					// A description is added only when the edit part's model is an Element, so for
					// other models the key is absent.
					if (selected.getModel() instanceof Element ) {
						Element element = (Element)selected.getModel();
						parameters.put(REQUEST_PARAMETER_DESCRIPTION, element.getDescriptionAsText());
					}
					bridge.sendAsyncRequest(HANDLE_ELEMENT_HOVER_REQUEST, new Object[]{REQUEST_PARAMETER_FRAGMENT_INFO,parameters});
				}
			}
		}
	}
	
	/**
	 * Unlike handleEditPartHover the fragment is supplied by the caller, and its location ID goes
	 * under "elementId".
	 */
	public void fragmentSelected(EditPart selected, IFragment locator)  {
  	    // Any Throwable raised while building or sending the request is caught and its stack trace
  	    // printed, so it does not propagate to the caller.
  	    try {
			if (selected != null && locator!=null && locator.getResourceURI()!=null){
				PluginWindowBridge bridge = (PluginWindowBridge) selected.getViewer().getControl().getShell().getData(BRIDGE);
				if( null != bridge){
					Map parameters = Request.createRequestParameterObject();
					parameters.put(REQUEST_PARAMETER_ELEMENT_ID, locator.getLocationId());
					parameters.put(REQUEST_PARAMETER_RESOURCE_URI, locator.getResourceURI().toString());
					parameters.put(REQUEST_PARAMETER_ELEMENT_DESCRIPTION, locator.getLocationDescription());
					bridge.sendAsyncRequest(FRAGMENT_SELECTED_REQUEST, new Object[]{REQUEST_PARAMETER_FRAGMENT_INFO,parameters});
				}
			}
		} catch (Throwable e) {
			// print the stack trace so these exceptions are not swallowed
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the showFrameList flag together with every entry of currentFrameParams in a single
	 * frameInfo map.
	 */
	public void updateStoryboardFrame(boolean showFrameList, Map<String, String> currentFrameParams, IAdaptable requestDispatcher) {
		if (requestDispatcher != null) {
			PluginWindowBridge bridge = requestDispatcher.getAdapter(PluginWindowBridge.class);
			if (null != bridge){
				Map frameInfo = Request.createRequestParameterObject();
				frameInfo.put(REQUEST_PARAMETER_SHOW_FRAME_LIST, showFrameList);
				
				// Caller entries are copied after the flag, so a "showFrameList" key in
				// currentFrameParams would replace the boolean with its string value.
				if (currentFrameParams != null) 
					for (String keyId : currentFrameParams.keySet())
						frameInfo.put(keyId, currentFrameParams.get(keyId));
				
				bridge.sendAsyncRequest(UPDATE_STORYBOARD_FRAME_REQUEST, new Object[] {REQUEST_PARAMETER_FRAME_INFO, frameInfo});
			}
		}
	}
	
	/**
	 * Converts each element-ID-to-count pair into a HighlightEntry, then has the editor's
	 * IGotoFragment apply them; elementCounts must be non-null whenever editor is non-null.
	 */
	public void highlightElements(IEditorPart editor, final Highlight highlight, final Map<String, Integer> elementCounts) {
		if (editor != null) {
			final Set<HighlightEntry> entries = new HashSet<HighlightEntry>();
			for (String elementId : elementCounts.keySet())
				entries.add(new HighlightEntry(elementId, elementCounts.get(elementId).intValue()));
			
			final IGotoFragment fragment = editor.getAdapter(IGotoFragment.class);
			if (fragment != null) {
				// asyncExec queues the call on the display thread and returns at once, so the
				// highlight is applied later; highlight and entries are final so the Runnable can
				// capture them.
				Display.getDefault().asyncExec(new Runnable() {

					public void run() {
						fragment.highlightElements(highlight, entries);
					}
				});
			}
		}
	}
	
	/**
	 * Notifies the highlight count provider of the first selected element; a null editor, a
	 * selection that is not a StructuredSelection, an empty selection or an element that is not
	 * IAdaptable does nothing.
	 */
	public void fireHighlightCountChanged(IEditorPart editor, Highlight highlight) {
		if (editor != null) {
			ISelection selection = editor.getEditorSite().getSelectionProvider().getSelection();
			if (selection instanceof StructuredSelection) {
				if (!selection.isEmpty()) {
					Object firstElement = ((StructuredSelection) selection).getFirstElement();
					if (firstElement instanceof IAdaptable) {
						// The adapter returned for IHighlightCountProvider must be a
						// HighlightCountProvider instance, or the cast throws ClassCastException.
						HighlightCountProvider highlightCountProvider = (HighlightCountProvider) ((IAdaptable) firstElement).getAdapter(IHighlightCountProvider.class);
						if (highlightCountProvider != null)
							highlightCountProvider.fireHighlightCountChanged(highlight);
					}
				}
			}
		}
	}
	
	/**
	 * The flag is sent under the "enabled" key.
	 */
	public void updateRemoveMasterAction(boolean showRemoveMasterAction, IAdaptable requestDispatcher){
		if (requestDispatcher != null){
			PluginWindowBridge bridge = requestDispatcher.getAdapter(PluginWindowBridge.class);
			if( null != bridge){
				bridge.sendAsyncRequest(UPDATE_REMOVE_MASTER_ACTION_REQUEST, new Object[] {REQUEST_PARAMETER_ENABLED,showRemoveMasterAction});
			}
		}
	}
}
