/*
 * When a pool is destroyed, its process is added to the referenced elements destroyed along with
 * it, after those the superclass lists. Non-pool elements, and pools without a process, get just
 * the superclass list.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.policies;

import com.ibm.bpmn20.BaseElement;
import com.ibm.bpmn20.Pool;
import com.ibm.rdm.ba.infra.ui.requests.DestroyElementRequest;

import java.util.ArrayList;
import java.util.List;

public class PoolSemanticEditPolicy extends BPMNElementItemSemanticEditPolicy {

	@Override
	protected List<? extends BaseElement> getExtraReferencedElementsToDestroy(
			DestroyElementRequest req) {
		if ( ! (req.getElementToDestroy() instanceof Pool) )
			return super.getExtraReferencedElementsToDestroy(req);
		
		Pool pool = (Pool) req.getElementToDestroy();
		com.ibm.bpmn20.Process process = pool.getProcess();
		if (process != null) {
			// The superclass result is copied into a new list before the process is appended.
			List<BaseElement> list = new ArrayList<BaseElement>(super.getExtraReferencedElementsToDestroy(req));
			list.add(process);
			return list;
		}
		return super.getExtraReferencedElementsToDestroy(req);
	}
	
}
