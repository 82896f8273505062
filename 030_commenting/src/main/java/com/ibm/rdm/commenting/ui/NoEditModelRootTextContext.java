/*
 * Shows a single rich-text body read-only by nesting a RichTextContext under a root context that
 * has no edit model. init must run before createPartControl. init takes the Text from the
 * resource, passes its Body to the nested context and re-publishes that context's ActionRegistry.
 * createPartControl then builds the viewer and exposes it under two viewer adapter keys. Viewer
 * refresh and spell checking listen to the root's domain notifications instead of an edit model.
 * After each completed edit notification, every action that was ever registered gets updated.
 */
package com.ibm.rdm.commenting.ui;

import com.ibm.rcp.textanalyzer.TextAnalyzerFactory;
import com.ibm.rdm.base.resource.BaseResource;
import com.ibm.rdm.commenting.actions.CommentingRichTextActionFactory;
import com.ibm.rdm.gef.text.GraphicalTextViewer;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.ex.Text;
import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.gef.contexts.NoEditModelRootContext;
import com.ibm.rdm.ui.gef.contexts.UpdatingActionService;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.notification.ViewerUpdateStrategy;
import com.ibm.rdm.ui.richtext.contexts.RichTextContext;
import com.ibm.rdm.ui.richtext.spelling.SpellCheckService;
import com.ibm.rdm.ui.richtext.spelling.SpellCheckUtil;
import com.ibm.rdm.ui.richtext.spelling.SpellingMarkerManager;

import java.util.Collection;
import java.util.HashSet;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Gives the user a read only view of the text with no edit mode. This
 * should be used where a single text element is displayed and the user
 * cannot edit it inline.
 * 
 * @see RichTextContext
 */
public class NoEditModelRootTextContext extends NoEditModelRootContext {
	
	/**
	 * Remembers the id of every registered action, so that updateActions() with no arguments can
	 * refresh all of them at once. Because the ids are kept in a set, registering the same id
	 * twice adds no second entry.
	 */
	private final class ExternalUpdatingActionService extends
			UpdatingActionService {

		private Collection<String> allActions = new HashSet<String>();


		@Override
		public void registerAction(IAction action, int actionType, boolean bind) {
			super.registerAction(action, actionType, bind);
			// The id is recorded only after the superclass accepts the registration.
			allActions.add(action.getId());
		}
		
		protected void updateActions() {
			updateActions(allActions);
		}
	}

	private final class NoEditModelRichTextContext extends RichTextContext {
		
		/**
		 * A spell-check service that runs without an edit model. It overrides init and dispose to
		 * listen to the enclosing root context's domain notifications and to the user dictionary.
		 */
		private class NoEditModelSpellCheckService extends SpellCheckService {
			public NoEditModelSpellCheckService(Body body) {
				// The cast selects the superclass constructor that takes an EditModel, which this
				// service passes as null.
				super((EditModel)null, body);
			}
			public void dispose() {
				// Undoes exactly the two listener registrations made in init, in the same pairing.
				NoEditModelRootTextContext.this.removeDomainListener(changeListener);
				TextAnalyzerFactory.getUserDictionaryManager().removeUserDictionaryListener(dictListener);
				// help clear out memory
				listeners = null;
				map = null;
			}
			
			public EditModel getEditModel() {
				// No edit model exists in this context, so any caller that asks for one fails
				// fast.
				throw new UnsupportedOperationException();
			}
			protected void init() {
				NoEditModelRootTextContext.this.addDomainListener(changeListener);
				TextAnalyzerFactory.getUserDictionaryManager().addUserDictionaryListener(dictListener);
				// With no body there is nothing to queue. Checking then starts only from later
				// domain notifications.
				if (body != null) {
					queueAllContents(body);
				}
			}
		}
		
		private NoEditModelSpellCheckService service;
		
		protected void buildActions(ActionService service) {
			CommentingRichTextActionFactory.contributeCommentingActions(service);
		}

		protected ActionService createActionService() {
			return new ExternalUpdatingActionService();
		}

		/**
		 * Returning false means this read-only view registers no context menu.
		 */
		protected boolean doRegisterContextMenu() {
			return false;
		}

		public String getContextId() {
			return null;
		}

		protected EditPartFactory getEditPartFactory() {
			return new RPCProxyRichTextEditPartFactory();
		}

		/**
		 * The null check on service makes repeated calls install only one service and one marker
		 * manager. When no dictionary is available, nothing is installed, and a later call can
		 * still hook spell checking.
		 */
		public void hookSpellChecking() {
          // spell checking is turned on whenever a dictionary is available
          if (SpellCheckUtil.isDictionaryAvailable() && service == null) {
              // install the spell check markers
              service = new NoEditModelSpellCheckService(getInput());
              GraphicalTextViewer viewer = getGraphicalViewer();
              SpellingMarkerManager markerMgr = new SpellingMarkerManager(
                              service, viewer);
              // The marker manager is stored as an adapter so that unhookSpellChecking can find it
              // and dispose it.
              putAdapter(SpellingMarkerManager.class, markerMgr);
          }
        }

		protected void hookViewer() {
			super.hookViewer();
			// Redraws the graphical viewer whenever the root context reports a domain change to
			// the body.
			ViewerUpdateStrategy graphicalUpdate = new ViewerUpdateStrategy(getGraphicalViewer());
			NoEditModelRootTextContext.this.addDomainListener(graphicalUpdate);
			configureUpdateStrategy(graphicalUpdate);
			NoEditModelRootTextContext.this.addDomainListener(graphicalUpdate);
		}
		public void unhookSpellChecking() {
          // The adapter is cleared before the markers are disposed, then the service is disposed
          // and dropped. When nothing was hooked, both checks skip and the call does nothing.
          SpellingMarkerManager markers = findAdapter(SpellingMarkerManager.class);
          if (markers != null) {
              putAdapter(SpellingMarkerManager.class, null);
              markers.dispose();
          }
          if (service != null) {
              service.dispose();
              service = null;
          }
        }
		
		protected void updateActions() 
		{
			// The cast holds only because createActionService always returns an
			// ExternalUpdatingActionService.
			ExternalUpdatingActionService service = (ExternalUpdatingActionService) findService(ActionService.class);
			service.updateActions();	
		}
	}

	private NoEditModelRichTextContext text;

	/**
	 * The nested text context is added as a child at construction, so it exists before init or
	 * createPartControl forward work to it.
	 */
	public NoEditModelRootTextContext() {
		// add the rich text context, no rich text edit context
		// the root context provides the listen from the input to the
		// text user compartment
		add(text = new NoEditModelRichTextContext());
	}

	public Control createPartControl(Composite parent) {
		Control control = text.createPartControl(parent);
		// The same viewer is registered under both the text-viewer and the generic GEF viewer
		// keys, so a lookup by either type finds it.
		putAdapter(GraphicalTextViewer.class, text.getGraphicalViewer());
		putAdapter(GraphicalViewer.class, text.getGraphicalViewer());
		return control;
	}

	/**
	 * Assumes init has run, because the input is cast to Body and the domain notifier is detached
	 * from it before the superclass disposes the rest.
	 */
	public void dispose() {
		((Body)getInput()).eAdapters().remove(domainNotifier);
		super.dispose();
	}

	public RichTextContext getRichTextContext() {
		return text;
	}

	public void init(Resource resource) {
		// These checks run only when assertions are enabled. Otherwise a wrong resource fails
		// later with a cast or index exception.
		assert resource != null;
		assert resource instanceof BaseResource;
		super.init(resource);
		// Expects the resource's first root object to hold a Text as its first contained object.
		// Empty contents throw IndexOutOfBoundsException, and any other type throws
		// ClassCastException.
		Text textElement = (Text) resource.getContents().get(0).eContents().get(0);
		text.init(textElement.getBody());
		// provide the ActionRegistry to the NoEditModelRootContext
		putAdapter(ActionRegistry.class,
				text.findAdapter(ActionRegistry.class));
	}

	/**
	 * Refreshes every recorded action before the superclass propagates the edit-complete
	 * notification.
	 */
	protected void notifyEditComplete() {
		text.updateActions();
		super.notifyEditComplete();
	}

}
