/*
 * Maps several element kinds to a shared item and to a short name and icon: repository file
 * component nodes, component wrappers, workspace component wrappers, raw components and baseline
 * wrappers. getSharedItemFor and doUpdateLabel both first unwrap a RepositoryFilesComponentNode
 * into its wrapper. They then test the types in the same order, so the item and the label follow
 * the same dispatch.
 */
package com.ibm.team.internal.filesystem.ui.labelproviders;

import com.ibm.team.filesystem.ui.wrapper.BaselineWrapper;
import com.ibm.team.filesystem.ui.wrapper.ComponentWrapper;
import com.ibm.team.filesystem.ui.wrapper.WorkspaceComponentWrapper;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.views.repositoryfiles.RepositoryFilesComponentNode;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.rcp.ui.internal.viewers.ISetWithListeners;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.scm.common.IComponent;

import org.eclipse.jface.viewers.ViewerLabel;
import org.eclipse.swt.graphics.Image;

/**
 * A shorter version of the {@link ComponentWrapperLabelProvider} that does not show any qualification
 * information like the owner and so on.
 */
public class ComponentShortLabelProvider extends SharedItemLabelProvider {

    public ComponentShortLabelProvider() {
    }

    /**
     * Passes the known elements and the runner for background work straight to the shared-item
     * base class.
     */
    public ComponentShortLabelProvider(ISetWithListeners knownElements, IOperationRunner operationRunner) {
        super(knownElements, operationRunner);
    }

    /**
     * Returns the component behind the element, or the baseline itself for a BaselineWrapper.
     * Returns null for any type not listed.
     */
    protected IItem getSharedItemFor(Object element) {
        if (element instanceof RepositoryFilesComponentNode) {
            RepositoryFilesComponentNode node = (RepositoryFilesComponentNode) element;
            // Reassigning element lets the checks below treat a node the same way as the wrapper
            // it holds.
            element = node.getWrapper();
        }
        if (element instanceof ComponentWrapper) {
            ComponentWrapper componentWrapper = (ComponentWrapper) element;
            return componentWrapper.getComponent();
        }
        if (element instanceof WorkspaceComponentWrapper) {
            WorkspaceComponentWrapper componentWrapper = (WorkspaceComponentWrapper) element;
            return componentWrapper.getComponent();
        }
        if (element instanceof IComponent) {
            return (IComponent) element;
        }
        if (element instanceof BaselineWrapper) {
            BaselineWrapper wrapper = (BaselineWrapper) element;
            return wrapper.getBaseline();
        }
        return null;
    }

    /**
     * For an element of an unlisted type the label is left unchanged.
     */
    protected void doUpdateLabel(ViewerLabel label, Object element) {
        if (element instanceof RepositoryFilesComponentNode) {
            RepositoryFilesComponentNode node = (RepositoryFilesComponentNode) element;
            element = node.getWrapper();
        }
        if (element instanceof ComponentWrapper) {
            ComponentWrapper componentWrapper = (ComponentWrapper) element;
            label.setText(ComponentWrapperLabelProvider.computeShortLabel(componentWrapper));
            // Images are fetched through getResources() by descriptor rather than created here.
            label.setImage((Image) getResources().get(ComponentWrapperLabelProvider.computeImage(componentWrapper)));
        } else 
        if (element instanceof WorkspaceComponentWrapper) {
            WorkspaceComponentWrapper componentWrapper = (WorkspaceComponentWrapper) element;
            label.setText(WorkspaceComponentLabelProvider.computeShortLabel(componentWrapper));
            label.setImage((Image) getResources().get(WorkspaceComponentLabelProvider.computeImage(componentWrapper)));
        } else 
        if (element instanceof IComponent) {
            IComponent component = (IComponent) element;
            // A raw component shows only its name, with the generic component icon.
            label.setText(component.getName());
            label.setImage((Image) getResources().get(ImagePool.COMPONENT));
        } else
        if (element instanceof BaselineWrapper) {
            BaselineWrapper wrapper = (BaselineWrapper) element;
            label.setText(wrapper.getLabel());
            label.setImage((Image) getResources().get(ImagePool.BASELINE));
        }
    }
}
