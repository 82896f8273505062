/*
 * Sets the text and image of baseline entries in a tree. An inaccessible baseline shows the UUID
 * of its component context; a readable one shows the component name, the baseline id and the
 * baseline name, with subcomponent cycle text appended when there is any. Both kinds use the
 * baseline image, and any other element leaves the label unchanged.
 */
package com.ibm.team.filesystem.ide.ui.internal.properties;

import com.ibm.team.filesystem.ui.wrapper.BaselineWrapper;
import com.ibm.team.filesystem.ui.wrapper.MissingBaselineWrapper;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.labelproviders.WorkspaceComponentLabelProvider;
import com.ibm.team.jface.JazzResources;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.rcp.ui.internal.utils.BaseLabelProvider;

import org.eclipse.jface.viewers.ViewerLabel;

public class BaselinePropertyTreeLabelProvider extends BaseLabelProvider {

    public void updateLabel(ViewerLabel label, Object element) {
        if (element instanceof MissingBaselineWrapper) {
            MissingBaselineWrapper wrapper = (MissingBaselineWrapper)element;
            // Only the UUID string of the component context is available here, so it is bound into
            // the inaccessible-baseline message.
            label.setText(NLS.bind(Messages.BaselinePropertyTreeLabelProvider_INACCESSIBLE_BASELINE, wrapper.getComponentContext().getItemId().getUuidValue()));
            label.setImage(JazzResources.getImageWithDefault(getResources(), ImagePool.BASELINE));
        } else if (element instanceof BaselineWrapper) {
            BaselineWrapper baselineWrapper = (BaselineWrapper) element;
            String text = NLS.bind(Messages.BaselinePropertyTreeLabelProvider_COMPONENT_BASELINE, 
                    baselineWrapper.getComponent().getName(),
                    baselineWrapper.getBaseline().getId(),
                    baselineWrapper.getBaseline().getName()
                    );
            // A null result means no cycle text; otherwise the text built so far is combined with
            // it in a second message.
            String subcomponentCycleText = WorkspaceComponentLabelProvider.getSubcomponentCycleText(baselineWrapper);
            if (subcomponentCycleText != null) {
                text = NLS.bind(Messages.WorkspaceComponentLabelProvider_0, text, subcomponentCycleText);
            }
            label.setText(text);
            label.setImage(JazzResources.getImageWithDefault(getResources(), ImagePool.BASELINE));
        }
    }
}
