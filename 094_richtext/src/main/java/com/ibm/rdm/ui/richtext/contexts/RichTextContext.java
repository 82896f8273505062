package com.ibm.rdm.ui.richtext.contexts;

import com.ibm.rdm.gef.text.GraphicalTextViewer;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.ui.forms.view.PropertySheetPage;
import com.ibm.rdm.ui.gef.actions.StyleActionFactory;
import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.gef.contexts.GraphicalViewerContext;
import com.ibm.rdm.ui.gef.contexts.RootContext;
import com.ibm.rdm.ui.gef.contexts.SelectionService;
import com.ibm.rdm.ui.gef.contexts.StyleService;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editmodel.EditModelEvent;
import com.ibm.rdm.ui.gef.editparts.EMFEditPart;
import com.ibm.rdm.ui.gef.figures.CustomGraphicsSource;
import com.ibm.rdm.ui.gef.find.IFindReplaceTarget;
import com.ibm.rdm.ui.gef.notification.ViewerUpdateStrategy;
import com.ibm.rdm.ui.richtext.RichTextFindReplaceTarget;
import com.ibm.rdm.ui.richtext.RichTextPlugin;
import com.ibm.rdm.ui.richtext.actions.CycleBlockStyleAction;
import com.ibm.rdm.ui.richtext.actions.ExTextTool;
import com.ibm.rdm.ui.richtext.actions.RichTextActionFactory;
import com.ibm.rdm.ui.richtext.actions.RichTextContextMenu;
import com.ibm.rdm.ui.richtext.actions.SpellCheckAction;
import com.ibm.rdm.ui.richtext.editparts.RichTextEditPartFactory;
import com.ibm.rdm.ui.richtext.notification.RichTextUpdateFactory;
import com.ibm.rdm.ui.richtext.properties.RichtextProperties;
import com.ibm.rdm.ui.richtext.spelling.SpellCheckPreferences;
import com.ibm.rdm.ui.richtext.spelling.SpellCheckService;
import com.ibm.rdm.ui.richtext.spelling.SpellCheckServiceManager;
import com.ibm.rdm.ui.richtext.spelling.SpellCheckUtil;
import com.ibm.rdm.ui.richtext.spelling.SpellingMarkerManager;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.KeyHandler;
import org.eclipse.gef.KeyStroke;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.views.properties.IPropertySheetPage;

/**
 * The context for a Richtext model. This is a central class responsible for
 * initializing services and state for the editor.
 */
public class RichTextContext extends GraphicalViewerContext<Body> {

	private SpellCheckPreferences.SpellingSettingsChangeListener enablementListener = new SpellCheckPreferences.SpellingSettingsChangeListener() {
		public void settingsChanged(Object[] names, Object[] values) {
			for(int i = 0; i < names.length; i++){
				if(names[i].equals("com.ibm.rdm.ui.richtext.spelling.enable")){
					Boolean enabled = (Boolean)values[i];
					if (enabled)
						hookSpellChecking();
					else
						unhookSpellChecking();

					// update the SpellCheckAction
					ActionService service = RichTextContext.this.getService(ActionService.class);
					SpellCheckAction action = (SpellCheckAction)service.findAction("com.ibm.rdm.richtext.spelling");
					if (action != null) {
						action.update();
					}					
				}
			}
		}
	};
	private IPropertyChangeListener fontPreferenceListener = new IPropertyChangeListener() {

		public void propertyChange(PropertyChangeEvent event) {
			if(event.getProperty().startsWith("com.ibm.rdm.ui.richtext.font")){
				if(getGraphicalViewer().getContents() instanceof EMFEditPart)
					((EMFEditPart)getGraphicalViewer().getContents()).recursiveRefresh(null);
			}
		}
		
	};
	
	static final String CONTEXT_RICHTEXT = "rdm.context.richtext";
	private ExTextTool tool = new ExTextTool();
	
	protected void buildActions(ActionService actions) {
		RichTextActionFactory.contributeActions(actions);
		StyleActionFactory.contributeActions(actions);
	}
	
	protected void configureUpdateStrategy(ViewerUpdateStrategy strategy) {
		strategy.addFactory(new RichTextUpdateFactory());
	}
	
	protected MenuManager createContextMenu(ActionRegistry registry) {
		return new RichTextContextMenu(getGraphicalViewer(), registry);
	}
	
	protected GraphicalViewer createGraphicalViewer() {
		return new GraphicalTextViewer();
	}
	
	protected SelectionService createSelectionService() {
		return new SelectionService(getGraphicalViewer());
	}
	
	protected StyleService createStyleService() {
		return new StyleService(tool);
	}
	
	@Override
	public void dispose(){
		SpellCheckPreferences.getInstance().removeSettingsChangeListener(enablementListener);
		RichTextPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(fontPreferenceListener);
		unhookSpellChecking();
		super.dispose();
	}
	
	public String getContextId() {
		return CONTEXT_RICHTEXT;
	}

	protected EditPartFactory getEditPartFactory() {
		return new RichTextEditPartFactory();
	}
	
	@Override
	public GraphicalTextViewer getGraphicalViewer(){
		return (GraphicalTextViewer)super.getGraphicalViewer();
	}
	
	@Override
	protected void handleEditModelChanged(EditModelEvent e) {
		super.handleEditModelChanged(e);
		if (e.type == 16)
			tool.fireStyleChanged(null);
	}

	@Override
	protected void hookControl(Control c) {

		FigureCanvas canvas = (FigureCanvas)getGraphicalViewer().getControl();
		canvas.setBackground(ColorConstants.listBackground);

		canvas.getViewport().setContentsTracksWidth(true);
		canvas.getLightweightSystem().getUpdateManager().setGraphicsSource(new CustomGraphicsSource(canvas));
		
		super.hookControl(c);
		
		if(RichTextPlugin.getDefault().getPluginPreferences().getBoolean("com.ibm.rdm.ui.richtext.spelling.enable")){
			hookSpellChecking();
		}
	}

	public void hookSpellChecking(){
		
		SpellCheckService service;
		SpellingMarkerManager manager;
		EditModel model;
		
		if(SpellCheckUtil.isDictionaryAvailable()){
			
			manager = findAdapter(SpellingMarkerManager.class);
			
			if(manager == null){
				model = findAdapter(EditModel.class);
				if(model != null){
					service = SpellCheckServiceManager.getInstance().checkOut(model, getInput());
					manager = new SpellingMarkerManager(service, getGraphicalViewer());
					putAdapter(SpellingMarkerManager.class, manager);
				}
			}
		}
	}
	
	@Override
	protected void hookViewer() {
		super.hookViewer();
		GraphicalViewer v = getGraphicalViewer();
		v.setEditPartFactory(getEditPartFactory());
		EditDomain domain = findAdapter(EditDomain.class);
		domain.setDefaultTool(tool);
		domain.loadDefaultTool();
		putAdapter(ExTextTool.class, tool);
		
		RootContext rootContext = findAdapter(RootContext.class);		
		if(rootContext != null) {
			rootContext.putAdapter(IPropertySheetPage.class, new PropertySheetPage(new RichtextProperties(findAdapter(IEditorPart.class).getSite().getPart())));
		}
		
		KeyHandler keyHandler = new KeyHandler();
		keyHandler.put(KeyStroke.getPressed('\u0007', 103, SWT.MOD1), new CycleBlockStyleAction(tool, true));
		keyHandler.put(KeyStroke.getPressed('\u0007', 103, SWT.MOD1 | SWT.MOD2), new CycleBlockStyleAction(tool, false));
		v.setKeyHandler(keyHandler);
		
	}
	
	@Override
	public void init(Body input) {
		installService(StyleService.class, createStyleService());

		super.init(input);
		SpellCheckPreferences.getInstance().addSettingsChangeListener(enablementListener);
		RichTextPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(fontPreferenceListener);
		
		RootContext rootContext = findAdapter(RootContext.class);		
		if(rootContext != null) {
			rootContext.putAdapter(IFindReplaceTarget.class, new RichTextFindReplaceTarget(input.getDocumentAsString(), getGraphicalViewer()));
		}
	}

	public void unhookSpellChecking(){		
		SpellingMarkerManager manager = findAdapter(SpellingMarkerManager.class);
		if(manager != null){
			putAdapter(SpellingMarkerManager.class, null);
			manager.dispose();
			EditModel editModel = findAdapter(EditModel.class);
			SpellCheckServiceManager.getInstance().checkIn(editModel);
		}
	}
}
