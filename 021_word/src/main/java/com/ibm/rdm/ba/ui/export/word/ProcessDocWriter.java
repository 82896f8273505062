/*
 * Exports a process diagram as an image drawn by a process image provider. The outgoing links
 * found in the process definitions are added to the links the superclass reports.
 */
package com.ibm.rdm.ba.ui.export.word;

import com.ibm.bpmn20.Definitions;
import com.ibm.rdm.ba.process.ui.diagram.part.ProcessOutgoingLinksHelper;
import com.ibm.rdm.ba.process.ui.image.ProcessDiagramImageProvider;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.ui.export.word.provider.ImageExportProvider;
import com.ibm.rdm.ui.image.ImageProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

public class ProcessDocWriter extends ImageExportProvider {
	@Override
	public List<ILink> getOutgoingLinks(Entry entry) {		
		// Keyed by link, so a link found twice in the definitions is added once.
		Map<ILink, EObject> linksTable = new HashMap<ILink, EObject>();
		// Expects the entry's element to be Definitions.
		Definitions definitions = (Definitions)getElement(entry);
		ProcessOutgoingLinksHelper.gatherLinks(linksTable, definitions);
		if (linksTable.size() > 0){
			// The superclass list must accept addAll; links gathered here are appended after its
			// own.
			List<ILink> linx = super.getOutgoingLinks(entry);
			linx.addAll(linksTable.keySet());
			return linx;
		}
		
		// No process links were found, so the superclass result is returned unchanged.
		return super.getOutgoingLinks(entry);
	}

	protected ImageProvider getImageProvider() {
		return new ProcessDiagramImageProvider();
	}
}
