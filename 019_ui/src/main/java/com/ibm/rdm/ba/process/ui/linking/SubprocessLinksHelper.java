/*
 * Manages the links of a diagram edit part whose semantic element is a call activity, and treats
 * the activity's called element as one extra link. Generic link requests go to the inherited
 * LinksHelper. Requests tagged with LINK_CREATOR_KEY instead point the activity at the first
 * process in the target resource, and a delete unsets that reference. Both changes run as GEF
 * commands on the viewer's command stack. A modify is a delete followed by a tagged create.
 */
package com.ibm.rdm.ba.process.ui.linking;

import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.bpmn20.CallActivity;
import com.ibm.bpmn20.CallableElement;
import com.ibm.bpmn20.Definitions;
import com.ibm.bpmn20.ReusableElement;
import com.ibm.rdm.ba.process.ui.ProcessUIPlugin;
import com.ibm.rdm.ba.ui.util.LinksHelper;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.richtext.model.RichtextPackage;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.commands.Command;

public class SubprocessLinksHelper extends LinksHelper {

	/**
	 * Any non-null value under this key sends doCreateLink down the call-activity path.
	 * doModifyLink stores LINK_CREATOR_VALUE here.
	 */
	public final static String LINK_CREATOR_KEY = "LINK_CREATOR"; //$NON-NLS-1$
	public final static String LINK_CREATOR_VALUE = "CALL ACTIVITY"; //$NON-NLS-1$
	
	//cache the activity
	private CallActivity activity;	

	public SubprocessLinksHelper(GraphicalEditPart editPart) {
		super(editPart);
	}
	
	/**
	 * Resolves the edit part's semantic element once and caches it. It returns null while that
	 * element is not a CallActivity, and repeats the lookup on each call until one is found.
	 */
	protected CallActivity getActivity() {
		if (activity != null) {
			return activity;
		}
		Object element = getPart().getAdapter(Element.class);
		if (element instanceof CallActivity) {
			activity = (CallActivity)element;	
		}
		return activity;
	}

	public ILink doCreateLink(final Map<Object, Object> options) {
		
		//if we are asked to create a generic link
		if (options.get(LINK_CREATOR_KEY) == null) {
			return super.doCreateLink(options);
		}
		
		//Otherwise update the called element of the call activity
		Command cmd = new Command("CreateLinkCommand") { //$NON-NLS-1$
			public void execute() {
				// The target may come as a String or a URI. A String is parsed, so the later cast
				// to URI holds in both cases.
				Object href = options.get(RichtextPackage.Literals.LINK__HREF);
				if (href == null) {
					return;
				}
				if (href instanceof String) {
					href = URI.createURI((String)href);
				}
				// Loads the target into the activity's own resource set, so the called element is
				// resolved alongside the activity.
				Resource resource = getActivity().eResource().getResourceSet().getResource((URI)href, true);
				if (resource == null) {
					return;
				}
				Definitions def = (Definitions)resource.getContents().get(0);
				if (def == null) {
					return;
				}
				// Only the first Process among the root's reusable elements becomes the called
				// element. If there is none, the activity stays unchanged.
				for (ReusableElement element : def.getReusableElement()) {
					if (element instanceof com.ibm.bpmn20.Process) {
						getActivity().setCalledElement((CallableElement)element);
						break;
					}
				}
			}
		};
		try {
			getPart().getViewer().getEditDomain().getCommandStack().execute(cmd);
		}
		catch(Exception e) {
			RDMPlatform.log(ProcessUIPlugin.getPluginId(), e);
			return null;
		}
		return ProcessILinkAdapterFactory.INSTANCE.adapt(getActivity());
	}

	public ILink doModifyLink(ILink link, Map<Object, Object> options) {
		//check if we wanna modify a call activity
		if (link.getLinkObject() instanceof CallActivity) {
			// The delete runs first, so a failed unset stops before any new reference is set. The
			// put below also changes the caller's options map.
			if (!doDeleteLink(link)) return null;//error in delete
			
			//we're good, we've removed, now lets add
			options.put(LINK_CREATOR_KEY, LINK_CREATOR_VALUE);
			return doCreateLink(options);
		}
		
		//get the super to handle
		return super.doModifyLink(link, options);
	}

	public boolean doDeleteLink(ILink link) {
		if (!(link.getLinkObject() instanceof CallActivity)) {
			return super.doDeleteLink(link);
		}
		
		if (getActivity() == null) {
			return false;
		}

		Command cmd = new Command("DeleteLinkCommand") { //$NON-NLS-1$
			public void execute() {
				getActivity().eUnset(Bpmn20Package.Literals.CALL_ACTIVITY__CALLED_ELEMENT);
			}
		};
		try {
			getPart().getViewer().getEditDomain().getCommandStack().execute(cmd);
		}
		catch(Exception e) {
			RDMPlatform.log(ProcessUIPlugin.getPluginId(), e);
			return false;
		}
		return true;
	}
	
	/**
	 * Appends to the inherited list, so the call-activity link comes last.
	 */
	public List<ILink> getLinks() {
		if (getActivity() == null) {
			return super.getLinks();
		}
		List<ILink> linx = super.getLinks();
		ILink callActivityLink = ProcessILinkAdapterFactory.INSTANCE.adapt(getActivity());
		if (callActivityLink != null) {
			linx.add(callActivityLink);
		}
		return linx;
	}
}
