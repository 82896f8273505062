/*
 * Adds work-item zoom decorations on top of the local synchronize decorator. Image overlays come
 * from flag values that ZoomWorkItemUtil computes for work item roots and remote activities, and
 * label suffixes name the components involved. Each method handles its own element kinds first and
 * otherwise falls back to the superclass, so any other element keeps the base decoration. Every
 * suffix is passed through CustomTreeViewer.markupDate before it is appended.
 */
package com.ibm.team.filesystem.ui.changes.views.zoom.workitems;

import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IBaselineGroup;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.ui.changes.views.DecorationImageDescriptor;
import com.ibm.team.filesystem.ui.changes.views.LocalSynchronizeDecorator;
import com.ibm.team.filesystem.ui.changes.views.zoom.IZoomContext;
import com.ibm.team.filesystem.ui.changes.views.zoom.IZoomRoot;
import com.ibm.team.internal.filesystem.ui.changes.CustomTreeViewer;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Decorator for the work items view.
 */
public class WorkItemsZoomDecorator extends LocalSynchronizeDecorator {

    IZoomContext context;

    public WorkItemsZoomDecorator(IZoomContext context) {
        super(true);
        this.context = context;
    }

    /**
     * Work item roots are checked before remote activities. A flag value of zero falls through to
     * the superclass, so an element with nothing to show keeps the base overlay.
     */
    public ImageDescriptor decorateImageDescriptor(ImageDescriptor image, Object element) {
        // A null image returns null before any flags are computed.
        if (image == null) {
            return null;
        }
        if (element instanceof IZoomWorkItemRoot) {
            int flags = ZoomWorkItemUtil.getDecorationFlags((IZoomWorkItemRoot)element);
            if (flags != 0) {
                return new DecorationImageDescriptor(image, flags, 2);
            }
        }
        if (element instanceof IRemoteActivity) {
            int flags = ZoomWorkItemUtil.getDecorationFlags((IRemoteActivity)element);
            if (flags != 0) {
                return new DecorationImageDescriptor(image, flags, 2);
            }
        }
            
        return super.decorateImageDescriptor(image, element);
    }

    public String decorateText(String text, Object element) {
        // A zoom root's text is not passed through the superclass; only the components suffix is
        // appended to the raw text.
        if (element instanceof IZoomRoot) {
            Collection<IComponentSyncContext> contexts= ZoomWorkItemUtil.getContexts((IZoomRoot)element);
            return text + CustomTreeViewer.markupDate(ZoomWorkItemUtil.getComponentsDecoration(contexts), true);
        }
        // An activity keeps its base text decoration and adds the name of its own component.
        if (element instanceof IRemoteActivity) {
            return super.decorateText(text, element) + CustomTreeViewer.markupDate(ZoomWorkItemUtil.decorateText((IRemoteActivity)element), true);
        }
        if (element instanceof IBaselineGroup) {
            IComponentSyncContext context = ComponentSyncUtil.getContext(element);
            // A single-element list always selects the one-component message in
            // getComponentsDecoration.
            return text + CustomTreeViewer.markupDate(ZoomWorkItemUtil.getComponentsDecoration(Collections.singletonList(context)), true);
        }

        return super.decorateText(text, element);
    }
}
