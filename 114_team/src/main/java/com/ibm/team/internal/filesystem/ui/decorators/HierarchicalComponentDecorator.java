/*
 * Adds overlays and foreground colors to component hierarchy tree elements during lightweight
 * label decoration. Elements already known to be missing get an offline overlay and the
 * missing-component color from the JFace color registry. Workspace components that carry hierarchy
 * data get the same marking when their workspace connection does not list their component. Any
 * configuration wrapper with hierarchy data is then checked separately for cycles, so one element
 * can receive both a missing overlay and a cycle overlay.
 */
package com.ibm.team.internal.filesystem.ui.decorators;

import com.ibm.team.filesystem.ui.wrapper.HierarchyData;
import com.ibm.team.filesystem.ui.wrapper.IConfigurationWrapper;
import com.ibm.team.filesystem.ui.wrapper.MissingBaselineWrapper;
import com.ibm.team.filesystem.ui.wrapper.MissingWorkspaceComponentWrapper;
import com.ibm.team.filesystem.ui.wrapper.WorkspaceComponentWrapper;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IHierarchyNode;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;

/**
 * Holds no state, so each decorate call depends only on the element and the models reachable from
 * it.
 */
public class HierarchicalComponentDecorator extends LabelProvider implements ILightweightLabelDecorator {


    public HierarchicalComponentDecorator() {
    }
    
    public void decorate(Object element, IDecoration decoration) {
        if (element instanceof MissingWorkspaceComponentWrapper || element instanceof MissingBaselineWrapper) {
            decoration.addOverlay(ImagePool.PRESENCE_OFFLINE_OVRL);
            // The color is applied only when the registry holds one under this key; without it,
            // the overlay alone marks the element.
            Color foreground = JFaceResources.getColorRegistry().get("com.ibm.team.internal.filesystem.ui.ColorDefinitions.COMPONENT_HIERARCHY_MISSING_COMPONENT");
            if (foreground != null) {
                decoration.setForegroundColor(foreground);
            }
        } else if (element instanceof WorkspaceComponentWrapper) {
            WorkspaceComponentWrapper wrapper = (WorkspaceComponentWrapper)element;
            // Only wrappers placed in a hierarchy are checked against the workspace, since the
            // check walks every component of the connection.
            if (wrapper.getHierarchyData() != null) {
                // mark it if it's missing from the workspace
                try {
                    // If getComponents throws, the catch below skips this marking entirely, but
                    // the cycle checks after it still run.
                    boolean wpHasComp = false;
                    // Entries that are not component handles are skipped, and matching is by item
                    // id, so any handle to the same component counts as present.
                    for (Object comp : wrapper.getWorkspaceConnection().getComponents()) {
                        if (!(comp instanceof IComponentHandle)) {
                            continue;
                        }
                        IComponentHandle compHandle = (IComponentHandle)comp;
                        if (compHandle.sameItemId(wrapper.getComponent())) {
                            wpHasComp = true;
                            break;
                        }
                    }
                    if (!wpHasComp) {
                        decoration.addOverlay(ImagePool.PRESENCE_OFFLINE_OVRL);
                        Color foreground = JFaceResources.getColorRegistry().get("com.ibm.team.internal.filesystem.ui.ColorDefinitions.COMPONENT_HIERARCHY_MISSING_COMPONENT");
                        if (foreground != null) {
                            decoration.setForegroundColor(foreground);
                        }
                    }
                } catch (TeamRepositoryException e) {
                    // ignore
                }
            }
        }
        if (element instanceof IConfigurationWrapper) {
            IConfigurationWrapper configWrapper = (IConfigurationWrapper)element;

            HierarchyData data = configWrapper.getHierarchyData();
            if (data != null) {
                IHierarchyNode node = data.getHierarchyNode();
                IConfigurationWrapper parent = data.getParent();
                
                // indicate configurations outside a cycle whose sub-hierarchy contains cycles
                if (data.isBranchContainsCycles() && !data.isInCycle()) {
                    decoration.addOverlay(ImagePool.COMPONENT_SUBHIERARCHY_CYCLE_OVRL);
                }
                
                if (node.isInCycle()) {
                    
                    // An element whose own item id appears in its ancestor path gets the above
                    // overlay. Otherwise a non-root element whose parent is absent, lacks
                    // hierarchy data or is itself in a cycle gets the plain cycle overlay. Roots
                    // and children of cycle-free parents get the below overlay.
                    if (node.getAncestorPath().contains(data.getHierarchyNode().getElementHandle().getItemId())) {
                        decoration.addOverlay(ImagePool.COMPONENT_HIERARCHY_CYCLE_ABOVE_OVRL);
                    } else if (!data.isRoot() && (parent == null || parent.getHierarchyData() == null || parent.getHierarchyData().isInCycle())) {
                        decoration.addOverlay(ImagePool.COMPONENT_HIERARCHY_CYCLE_OVRL);
                    } else {
                        decoration.addOverlay(ImagePool.COMPONENT_HIERARCHY_CYCLE_BELOW_OVRL);
                    }
                    
                    // The cycle color is set after any missing-component color from the branches
                    // above.
                    Color foreground = JFaceResources.getColorRegistry().get("com.ibm.team.internal.filesystem.ui.ColorDefinitions.COMPONENT_HIERARCHY_CYCLE");
                    if (foreground != null) {
                        decoration.setForegroundColor(foreground);
                    }
                }
            }
        }
    }
}
