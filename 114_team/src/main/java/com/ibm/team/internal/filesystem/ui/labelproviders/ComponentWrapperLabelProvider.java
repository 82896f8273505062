/*
 * Labels component wrappers with the component name, optionally followed by an owner or visibility
 * hint, and with an icon chosen by who owns the component. Owner and visibility come from a
 * ComponentDetailsFunction built over the known elements. Its results feed ownerLabelProvider,
 * whose change events are forwarded as label changes. A listener on the local synchronization
 * manager's loadedComponents events refreshes every known element. Both listeners are registered
 * in the constructor and removed in dispose. When details for a wrapper are missing, the helpers
 * fall back to null, false or the plain component icon.
 */
package com.ibm.team.internal.filesystem.ui.labelproviders;

import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.ILocalSynchronizationManager;
import com.ibm.team.filesystem.ui.wrapper.AbstractWrapper;
import com.ibm.team.filesystem.ui.wrapper.ComponentWrapper;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.search.component.ComponentDetails;
import com.ibm.team.internal.filesystem.ui.views.search.component.ComponentDetailsFunction;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.repository.rcp.ui.internal.viewers.ConvertingLabelProvider;
import com.ibm.team.repository.rcp.ui.internal.viewers.ISetWithListeners;
import com.ibm.team.repository.rcp.ui.labelproviders.LabelProviders;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.JobRunner;
import com.ibm.team.scm.client.IReadScopeDescriber;
import com.ibm.team.scm.common.dto.IPublicScope;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.internal.dto.TeamAreaPrivateScope;

import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.jface.viewers.ViewerLabel;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Image;

public class ComponentWrapperLabelProvider extends SharedItemLabelProvider {

    private ConvertingLabelProvider ownerLabelProvider;
    /**
     * Any batch of loadedComponents events refreshes every known element rather than only those
     * named. The refresh is handed to SWTUtil.greedyExec with this provider's display.
     */
    private IListener sharedComponentsListener = new IListener() {
        public void handleEvents(List events) {
            SWTUtil.greedyExec(getDisplay(), new Runnable() {
                public void run() {
                    fireChangeEvent(getKnownElements().toCollection());
                }
            });
        }
    };

    /**
     * Forwards the elements from owner label changes as this provider's own change event, so
     * labels that depend on owner data are redrawn.
     */
    private ILabelProviderListener ownerListener = new ILabelProviderListener() {
        public void labelProviderChanged(LabelProviderChangedEvent event) {
            fireChangeEvent(event.getElements());
        }
    };
    private ComponentDetailsFunction componentsToOwnersFunction;
    private boolean showOwnerHint;

    /**
     * Uses no known-element set and a new JobRunner for background work.
     */
    public ComponentWrapperLabelProvider() {
        this(null, new JobRunner(false));
    }

    public ComponentWrapperLabelProvider(ISetWithListeners knownElements, IOperationRunner runner) {
        super(knownElements, runner);
        // The details function covers the same known elements as this provider, so owner and
        // visibility are looked up for each displayed wrapper.
        componentsToOwnersFunction = new ComponentDetailsFunction(getKnownElements(), runner);
        ownerLabelProvider = new ConvertingLabelProvider(LabelProviders.create(componentsToOwnersFunction.getRange()),
                componentsToOwnersFunction);
        ILocalSynchronizationManager mgr = FileSystemResourcesPlugin.getComponentSyncModel()
                .getLocalSynchronizationManager();
        // This registration must be undone in dispose, which removes the same listener under the
        // same event name.
        mgr.addGenericListener("loadedComponents", sharedComponentsListener); //$NON-NLS-1$
        ownerLabelProvider.addListener(ownerListener);
    }

    public void setShowOwnerHint(boolean showOwnerHint) {
        this.showOwnerHint = showOwnerHint;
    }

    public void dispose() {
        ILocalSynchronizationManager mgr = FileSystemResourcesPlugin.getComponentSyncModel()
                .getLocalSynchronizationManager();
        mgr.removeGenericListener("loadedComponents", sharedComponentsListener); //$NON-NLS-1$
        // The listener is removed before the owner provider is disposed, and both happen before
        // the base class is disposed.
        ownerLabelProvider.removeListener(ownerListener);
        ownerLabelProvider.dispose();
        super.dispose();
    }

    protected void doUpdateLabel(ViewerLabel label, Object element) {
        String ownerText = null;
        String vizText = null;
        ImageDescriptor image = null;
        String componentLabel = null;
        if (element instanceof ComponentWrapper) {
            ComponentWrapper wrapper = (ComponentWrapper) element;
            // Only ComponentWrapper elements get a label. For any other element componentLabel
            // stays null and the label is not touched.
            componentLabel = computeShortLabel(wrapper);
            ownerText = getOwnerText(wrapper);
            image = computeDynImage(wrapper);
            vizText = getVisibility(wrapper);
        }

        if (componentLabel != null) {
            String text = componentLabel;
            if (ownerText != null || vizText != null) {
                // The owner text wins over the visibility text when both exist. Example: with
                // showOwnerHint set and a team area owner, the area's name goes into the message.
                // Without the hint, the visibility short description is used instead.
                text = NLS.bind(Messages.ComponentWrapperLabelProvider_0, text, ownerText == null ? vizText : ownerText);
            }
            label.setText(text);
            if (image != null)
                label.setImage((Image) getResources().get(image));
        }
    }

    public static String computeShortLabel(ComponentWrapper element) {
        return element.getComponent().getName();
    }

    public static ImageDescriptor computeImage(ComponentWrapper element) {
        return ImagePool.COMPONENT;
    }

    /**
     * Picks the icon from the owner. A contributor gets the self icon when it matches the
     * logged-in contributor and the private icon otherwise. A team area or project area gets its
     * own icon, and no known owner gets the plain component icon.
     */
    public ImageDescriptor computeDynImage(ComponentWrapper element) {
        IItem owner = getOwner(element);
        if (owner instanceof IContributorHandle) {
            IContributor loggedInContributor = element.getRepository().loggedInContributor();
            if (owner.sameItemId(loggedInContributor)) {
                return ImagePool.SELF_COMPONENT;
            }
            return ImagePool.PRIVATE_COMPONENT;
        }
        if (owner instanceof ITeamAreaHandle) {
            return ImagePool.TEAM_COMPONENT;
        }
        if (owner instanceof IProjectAreaHandle) {
            return ImagePool.PROJECT_COMPONENT;
        }
        return ImagePool.COMPONENT;
    }

    private String getVisibility(ComponentWrapper wrapper) {
        ComponentDetails details = (ComponentDetails) componentsToOwnersFunction.computeResult(wrapper);
        if (details != null) {
            IReadScope viz = details.getVisibility();
            boolean personalPublic = isPersonal(wrapper) && viz instanceof IPublicScope;
            // The hint is dropped only for a personally owned component with public scope, unless
            // the team-private test also holds. Example: a contributor owner with public scope
            // returns null, while a team area owner with team-private scope returns the scope's
            // short description.
            if (!personalPublic || isTeamPrivate(wrapper)) {
                return IReadScopeDescriber.FACTORY.shortDescription(viz);
            }
        }
        return null;
    }

    /**
     * True only when details exist, the owner item is an ITeamArea and the visibility is a
     * TeamAreaPrivateScope.
     */
    private boolean isTeamPrivate(ComponentWrapper wrapper) {
        ComponentDetails details = (ComponentDetails) componentsToOwnersFunction.computeResult(wrapper);
        if (details != null) {
            AbstractWrapper owner = details.getOwner();
            IReadScope viz = details.getVisibility();
            boolean restrictToTeam = viz instanceof TeamAreaPrivateScope;
            if (owner != null && owner.getItem() instanceof ITeamArea && restrictToTeam) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * True only when details exist and the owner item is an IContributorHandle.
     */
    private boolean isPersonal(ComponentWrapper wrapper) {
        ComponentDetails details = (ComponentDetails) componentsToOwnersFunction.computeResult(wrapper);
        if (details != null) {
            AbstractWrapper owner = details.getOwner();
            if (owner != null && owner.getItem() instanceof IContributorHandle) {
                return true;
            }
            return false;
        }
        return false;
    }

    private IItem getOwner(ComponentWrapper wrapper) {
        ComponentDetails details = (ComponentDetails) componentsToOwnersFunction.computeResult(wrapper);
        if (details != null) {
            AbstractWrapper owner = details.getOwner();
            if (owner != null) {
                return owner.getItem();
            }
        }
        return null;
    }

    /**
     * Returns the process area's name only when showOwnerHint is set and the owner is a process
     * area, so contributor owners never produce owner text.
     */
    private String getOwnerText(ComponentWrapper wrapper) {
        ComponentDetails details = (ComponentDetails) componentsToOwnersFunction.computeResult(wrapper);
        if (details != null) {
            IItem owner = details.getOwner() == null ? null : details.getOwner().getItem();
            if (owner instanceof IProcessArea && showOwnerHint) {
                return ((IProcessArea) owner).getName();
            }
        }
        return null;
    }

    /**
     * Assumes every element is an AbstractWrapper; other types throw ClassCastException.
     */
    public IItem getSharedItemFor(Object element) {
        return ((AbstractWrapper) element).getItem();
    }

}
