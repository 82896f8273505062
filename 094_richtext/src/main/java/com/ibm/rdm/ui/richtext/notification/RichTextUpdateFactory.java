/*
 * Turns EMF change notifications from the rich-text model into visual updates collected in an
 * UpdateMap. handle ignores notifiers that are not FlowType, then tests the notifier against a
 * chain of model types and, for chosen feature IDs of each, records which visual properties must
 * refresh. Plain property refreshes go through putUpdate, which merges them into one
 * VisualPropertyUpdate per object, while some cases add a separate RecursiveVisualUpdate carrying
 * APPEARANCE. Table column and row changes are recorded on the parent object instead of on the
 * column or row.
 */
package com.ibm.rdm.ui.richtext.notification;

import com.ibm.rdm.richtext.model.Anchor;
import com.ibm.rdm.richtext.model.BlockEntity;
import com.ibm.rdm.richtext.model.BlockQuote;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.ElementContainer;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ImageType;
import com.ibm.rdm.richtext.model.MixedContainer;
import com.ibm.rdm.richtext.model.OrderedList;
import com.ibm.rdm.richtext.model.Span;
import com.ibm.rdm.richtext.model.TableColumn;
import com.ibm.rdm.richtext.model.TableData;
import com.ibm.rdm.richtext.model.TableRow;
import com.ibm.rdm.richtext.model.TextRun;
import com.ibm.rdm.ui.gef.editparts.VisualProperty;
import com.ibm.rdm.ui.gef.notification.RecursiveVisualUpdate;
import com.ibm.rdm.ui.gef.notification.UpdateFactory;
import com.ibm.rdm.ui.gef.notification.UpdateMap;
import com.ibm.rdm.ui.gef.notification.VisualPropertyUpdate;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;

public class RichTextUpdateFactory extends UpdateFactory {

	/**
	 * The instanceof tests run in the order written and a matched case usually returns at once, so
	 * for a notifier that is an instance of several tested types the earlier block decides. Each
	 * getFeatureID call asks for the ID relative to the class being tested, so the same number
	 * names a different feature in each block.
	 */
	public void handle(Notification msg, UpdateMap updateMap) {
		Object n = msg.getNotifier();
		
		if(!(n instanceof FlowType)) //whatever this is, clearly it isn't part of the model
			return;
		
		FlowType c = (FlowType) msg.getNotifier();
		
		if(c instanceof OrderedList) {
			switch(msg.getFeatureID(OrderedList.class)) {
			case 2:
				// The list gets two separate map entries here: a merged CHILDREN refresh on itself
				// and a recursive APPEARANCE update.
				this.putUpdate(updateMap,c,VisualProperty.CHILDREN);
				RecursiveVisualUpdate rvu = new RecursiveVisualUpdate(c);
				rvu.addProperty(VisualProperty.APPEARANCE);
				updateMap.putUpdate(rvu, c);
				return;
			}
		}
		
		if(c instanceof ElementContainer) {
			switch(msg.getFeatureID(ElementContainer.class)) {
			case 2:
				this.putUpdate(updateMap,c,VisualProperty.CHILDREN);
				return;
			}
		}

		if(c instanceof TextRun) {
			switch(msg.getFeatureID(TextRun.class)) {
			case 1:
				this.putUpdate(updateMap,c,VisualProperty.APPEARANCE);
				return;
			}
		}

		if(c instanceof MixedContainer) {
			switch(msg.getFeatureID(MixedContainer.class)) {
			case 3:
				this.putUpdate(updateMap,c,VisualProperty.CHILDREN);
				return;
			}
		}

		if(c instanceof BlockEntity) {
			switch(msg.getFeatureID(BlockEntity.class)) {
			case 1:
			case 2:
				this.putUpdate(updateMap,c,VisualProperty.APPEARANCE);
				return;
			}
		}

		if(c instanceof Span) {
			switch(msg.getFeatureID(Span.class)) {
			case 5:
			case 6:
				this.putUpdate(updateMap,c,VisualProperty.APPEARANCE);
				break;			
			case 7:
			case 8:
				// Only a recursive APPEARANCE update is added for these features; no
				// VisualPropertyUpdate is recorded for the span itself.
				RecursiveVisualUpdate rvu = new RecursiveVisualUpdate(c);
				rvu.addProperty(VisualProperty.APPEARANCE);
				updateMap.putUpdate(rvu, c);
				return;
			}
		}

		if(c instanceof Anchor) {
			switch(msg.getFeatureID(Anchor.class)) {
			case 4:
				this.putUpdate(updateMap,c,VisualProperty.APPEARANCE);
				return;
			}
		}
		
		if(c instanceof Body) {
			switch(msg.getFeatureID(Body.class)) {
			case 2:
				this.putUpdate(updateMap,c,VisualProperty.CHILDREN);
				return;
			case 5:
				RecursiveVisualUpdate rvu = new RecursiveVisualUpdate(c);
				rvu.addProperty(VisualProperty.APPEARANCE);
				updateMap.putUpdate(rvu, c);
				return;
			}
		}

		if(c instanceof BlockQuote) {
			switch(msg.getFeatureID(BlockQuote.class)) {
			case 2:
				this.putUpdate(updateMap,c,VisualProperty.CHILDREN);
				return;
			}
		}

		if(c instanceof ImageType) {
			switch (msg.getFeatureID(ImageType.class)) {
			case 3:
			case 6:
				this.putUpdate(updateMap,c,VisualProperty.CONSTRAINT);
				return;
			case 5:
				this.putUpdate(updateMap,c,VisualProperty.APPEARANCE);
				return;
			
			}
		}	
		
		if(c instanceof TableColumn) {
			switch(msg.getFeatureID(TableColumn.class)) {
			case 1:
				// Both properties are recorded on the parent, and putUpdate merges them into one
				// update.
				this.putUpdate(updateMap,c.getParent(),VisualProperty.LAYOUT_PROPERTIES);
				this.putUpdate(updateMap, c.getParent(), VisualProperty.CHILDREN);
				return;
			}
		}
		
		if(c instanceof TableRow) {
			switch(msg.getFeatureID(TableRow.class)) {
			case 4:
				this.putUpdate(updateMap,c.getParent(),VisualProperty.LAYOUT_PROPERTIES);
				this.putUpdate(updateMap, c.getParent(), VisualProperty.CHILDREN);
				return;
			}
		}
		
		if(c instanceof TableData) {
			switch(msg.getFeatureID(TableData.class)) {
			case 5:
				this.putUpdate(updateMap,c,VisualProperty.APPEARANCE);
				return;
			}
		}
	}
	
	/**
	 * Creates and registers a VisualPropertyUpdate only when the map holds none for the object, so
	 * repeated calls accumulate properties instead of adding duplicates. For example, the TableRow
	 * case calls this twice with the same parent, leaving one update holding LAYOUT_PROPERTIES and
	 * CHILDREN.
	 */
	protected void putUpdate(UpdateMap updateMap, EObject n, VisualProperty vp) {
		VisualPropertyUpdate vpu = updateMap.getUpdate(VisualPropertyUpdate.class, n);
		if(vpu == null) {
			vpu = new VisualPropertyUpdate(n);
			updateMap.putUpdate(vpu, n);
		}
		vpu.addProperty(vp);
	}
	
}
