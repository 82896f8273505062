/*
 * Builds the properties page for process diagrams by adding five process-specific sections, in
 * this order, to the page inherited from DiagramProperties, and supplies the help context id for
 * that page.
 */
package com.ibm.rdm.ba.process.ui.diagram.properties;

import com.ibm.rdm.ba.ui.diagram.properties.DiagramProperties;

import org.eclipse.core.runtime.IAdaptable;

public class ProcessDiagramProperties extends DiagramProperties
{

	public ProcessDiagramProperties(IAdaptable element)
	{
		super(element);
		getPage().add(new SequenceFlowSection());
		getPage().add(new StartTriggerSection());
		getPage().add(new IntermediateReceiveTriggerSection());
		getPage().add(new IntermediateSendResultSection());
		getPage().add(new EndResultSection());
	}

	public String getHelpContextId()
	{
		return "com.ibm.rdm.ba.process.ui.proper0100"; //$NON-NLS-1$
	}
}
