/*
 * Labels placeholder components that a workspace or stream lists but that cannot be shown
 * normally, always with the unloaded-component image. A component that is available gets its name
 * plus a stream or workspace decorator. An inaccessible component gets a label built from its
 * handle's UUID.
 */
package com.ibm.team.internal.filesystem.ui.labelproviders;

import com.ibm.team.filesystem.ui.wrapper.MissingWorkspaceComponentWrapper;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.rcp.ui.internal.utils.BaseLabelProvider;
import com.ibm.team.scm.common.IComponent;

import org.eclipse.jface.viewers.ViewerLabel;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Image;

public class MissingWorkspaceComponentLabelProvider extends BaseLabelProvider{

	@Override
	public void updateLabel(ViewerLabel label, Object element) {
		// Elements of any other type leave the label unchanged.
		if (element instanceof MissingWorkspaceComponentWrapper) {
			MissingWorkspaceComponentWrapper wrapper = (MissingWorkspaceComponentWrapper) element;
			if (wrapper.getComponent() != null){
				IComponent component =  wrapper.getComponent();
				String decorator;
				// The decorator text depends only on whether the owning workspace is a stream.
				if (wrapper.getWorkspace().isStream()){
					decorator = Messages.MissingWorkspaceComponentLabelProvider_NOT_IN_STREAM_DECORATOR;
				}
				else{
					decorator = Messages.MissingWorkspaceComponentLabelProvider_NOT_IN_WORKSPACE_DECORATOR;
				}
				
				label.setText(NLS.bind(Messages.MissingWorkspaceComponentLabelProvider_LABEL_DECORATOR_SUBSTITUTION, 
										component.getName(), decorator));
			}
			else {
				// With no component, only the handle is left, so the label shows its UUID value
				// instead of a name.
				label.setText(NLS.bind(Messages.MissingWorkspaceComponentLabelProvider_INACCESSIBLE_COMPONENT_LABEL, 
										wrapper.getComponentHandle().getItemId().getUuidValue()));
			}
			label.setImage((Image)getResources().get(ImagePool.COMPONENT_UNLOADED));
		}
	}
}
