/*
 * Builds the process diagram's tool palette: fillPalette lets the base factory add its own
 * entries, then appends one drawer of creation tools for annotations, groups, messages, data
 * objects, pools, lanes, tasks, call activities, events and three gateways. Most entries pair a
 * CombinedTemplateCreationEntry with an EMFCreationFactory for one BPMN class and the generic
 * NotationCreationTool. Text annotation, group and lane entries instead use a
 * NotationDnDCreationFactory keyed by a view-type string, plus a nested tool subclass that writes
 * that same string into every creation request. getPaletteImageDescriptor maps those same strings
 * or BPMN classes back to the small palette icons.
 */
package com.ibm.rdm.ba.process.ui.diagram.part;

import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.bpmn20.CallActivity;
import com.ibm.bpmn20.DataObject;
import com.ibm.bpmn20.EndEvent;
import com.ibm.bpmn20.ExclusiveGateway;
import com.ibm.bpmn20.InclusiveGateway;
import com.ibm.bpmn20.Message;
import com.ibm.bpmn20.ParallelGateway;
import com.ibm.bpmn20.Pool;
import com.ibm.bpmn20.SequenceFlow;
import com.ibm.bpmn20.StartEvent;
import com.ibm.bpmn20.Task;
import com.ibm.rdm.ba.process.ui.ProcessUIPlugin;
import com.ibm.rdm.ba.ui.diagram.util.BasePaletteFactory;
import com.ibm.rdm.ba.ui.diagram.util.NotationConnectionCreationTool;
import com.ibm.rdm.ba.ui.diagram.util.NotationCreationTool;
import com.ibm.rdm.ba.ui.diagram.util.NotationDnDCreationFactory;
import com.ibm.rdm.ui.gef.palette.EMFCreationFactory;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.gef.Request;
import org.eclipse.gef.palette.CombinedTemplateCreationEntry;
import org.eclipse.gef.palette.ConnectionCreationToolEntry;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.PaletteDrawer;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.palette.PaletteSeparator;
import org.eclipse.gef.palette.PaletteStack;
import org.eclipse.gef.palette.SelectionToolEntry;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gef.tools.AbstractTool;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * The palette built here is the base palette with the process drawer added after it; the selection
 * tool and connector tool hooks are replaced with process-specific versions.
 */
public class ProcessPaletteFactory extends BasePaletteFactory {

	/**
	 * Used as the id of the pool entry through setId, so the entry can be found by this fixed
	 * value rather than by its localized label.
	 */
	public static final String POOL_TOOL_ENTRY = "Pool Creation Tool";
	/**
	 * Id given to the message entry, for the same reason as the pool id above.
	 */
	public static final String MESSAGE_TOOL_ENTRY = "Message Creation Tool";

	/**
	 * The superclass call comes first so its entries sit above the process drawer; swapping the
	 * two lines would put the drawer first.
	 */
	public void fillPalette(PaletteRoot paletteRoot) {
		super.fillPalette(paletteRoot);
		paletteRoot.add(createProcessDrawer());
	}
	
	/**
	 * Overrides the base hook so preferences are read from the process UI plug-in's store.
	 */
	protected IPreferenceStore getPreferenceStore() {
		return ProcessUIPlugin.getInstance().getPreferenceStore();
	}

	/**
	 * Same localized title and description as a standard selection entry, but the tool class is
	 * ProcessSelectionTool, which applies its own targeting rule to group edit parts.
	 */
	protected ToolEntry createSelectTool() {
		ToolEntry entry = new SelectionToolEntry(Messages.SelectionTool_title, Messages.SelectionTool_description);
		entry.setToolClass(ProcessSelectionTool.class);
		entry.setId("selectionTool");
		return entry;

	}
	
	/**
	 * Resolves an icon from a view-type string first and a BPMN class second, so a known type wins
	 * even when eClass is also given. Because equals is called on each literal, a null type just
	 * falls through to the class checks. For example, ("Lane", null) gives lane_pal16.png, and
	 * (null, SEQUENCE_FLOW) gives Flow_16.gif.
	 */
	public static ImageDescriptor getPaletteImageDescriptor(String type, EClass eClass) {
		if ("TextAnnotation".equals(type))
			return ProcessUIPlugin.findImageDescriptor("icons/pal/text-annotation_pal16.png"); //$NON-NLS-1$
		if ("Group".equals(type))
			return ProcessUIPlugin.findImageDescriptor("icons/pal/Group16.png"); //$NON-NLS-1$
		if ("Lane".equals(type))
			return ProcessUIPlugin.findImageDescriptor("icons/pal/lane_pal16.png"); //$NON-NLS-1$
		if ("Association".equals(type)) //$NON-NLS-1$
			return ProcessUIPlugin.findImageDescriptor("icons/pal/Flow_16.gif");
		// Past the string checks, a missing class yields the missing-image placeholder rather than
		// null, so callers always get a descriptor.
		if (eClass==null)
			return ImageDescriptor.getMissingImageDescriptor();
		// The three flow kinds share the flow icon, which the "Association" type string above also
		// uses.
		if (Bpmn20Package.Literals.SEQUENCE_FLOW== eClass
				|| Bpmn20Package.Literals.MESSAGE_FLOW == eClass
				|| Bpmn20Package.Literals.DATA_ASSOCIATION == eClass)
			return ProcessUIPlugin.findImageDescriptor("icons/pal/Flow_16.gif");
		if (Bpmn20Package.Literals.CALL_ACTIVITY == eClass)
			return ProcessUIPlugin.findImageDescriptor("icons/pal/sub_process16.png");
		if (Bpmn20Package.Literals.DATA_OBJECT == eClass)
			return ProcessUIPlugin.findImageDescriptor("icons/pal/data_object_pal16.png");
		if (Bpmn20Package.Literals.EXCLUSIVE_GATEWAY == eClass)
			return ProcessUIPlugin.findImageDescriptor("icons/pal/gateway_databased_exclusive16.png");
		if (Bpmn20Package.Literals.END_EVENT == eClass)
			return ProcessUIPlugin.findImageDescriptor("icons/pal/end_pal16.png");
		// Receive and send intermediate events share one icon; their palette entries use it as
		// well.
		if (Bpmn20Package.Literals.INTERMEDIATE_RECEIVE_EVENT == eClass
				|| Bpmn20Package.Literals.INTERMEDIATE_SEND_EVENT == eClass)
			return ProcessUIPlugin.findImageDescriptor("icons/pal/intermediate_pal16.png"); //$NON-NLS-1$ 
		if (Bpmn20Package.Literals.START_EVENT == eClass)
			return ProcessUIPlugin.findImageDescriptor("icons/pal/start_pal16.png"); //$NON-NLS-1$ 
		if (Bpmn20Package.Literals.INCLUSIVE_GATEWAY == eClass)
			return ProcessUIPlugin.findImageDescriptor("icons/pal/gateway_databased_inclusive16.png");
		if (Bpmn20Package.Literals.MESSAGE == eClass)
			return ProcessUIPlugin.findImageDescriptor("icons/pal/message_pal16.png"); 
		if (Bpmn20Package.Literals.PARALLEL_GATEWAY == eClass)
			return ProcessUIPlugin.findImageDescriptor("icons/pal/gateway_parallel16.png"); 
		if (Bpmn20Package.Literals.POOL == eClass)
			return ProcessUIPlugin.findImageDescriptor("icons/pal/role_pal16.png"); //$NON-NLS-1$ 
		if (Bpmn20Package.Literals.TASK == eClass)
			return ProcessUIPlugin.findImageDescriptor("icons/pal/task_pal16.png"); 
		
		
		// Any class not listed above, such as an event kind without its own entry, also gets the
		// placeholder.
		return ImageDescriptor.getMissingImageDescriptor();
	}


	/**
	 * Add order is the order users see. Separators split the tools into bands: annotation and
	 * group; message; data object; pool and lane; task and sub-process; the four events; and the
	 * gateways.
	 */
	private PaletteContainer createProcessDrawer() {

		PaletteDrawer drawer = new PaletteDrawer(Messages.ProcessGroup_Title); 

		drawer.add(createTextAnnotationCreationTool());
		drawer.add(createGroupCreationTool());
		drawer.add(new PaletteSeparator());

		drawer.add(createMessageCreationTool());
		drawer.add(new PaletteSeparator());
		
		drawer.add(createDataObjectTool());
		drawer.add(new PaletteSeparator());
		
		drawer.add(createPoolCreationTool());
		drawer.add(createLaneCreationTool());
		drawer.add(new PaletteSeparator());

	
		
		drawer.add(createTaskCreationTool());
		drawer.add(createSubProcessCreationTool());

		drawer.add(new PaletteSeparator());

		drawer.add(createEmptyStartEventCreationTool());
		drawer.add(createEmptyIntermediateReceiveEventCreationTool());
		drawer.add(createEmptyIntermediateSendEventCreationTool());
		drawer.add(createEmptyEndEventCreationTool());

		drawer.add(new PaletteSeparator());

		// The three gateway tools share one palette slot in a stack. It is built with a null icon.
		PaletteStack gatewayPaletteStack = new PaletteStack(Messages.GatewayPaletteStack_title, Messages.GatewayPaletteStack_description,
				null);

		// Stack order puts the exclusive gateway first, then inclusive, then parallel.
		gatewayPaletteStack.add(createDataBasedExclusiveGatewayCreationTool());
		gatewayPaletteStack.add(createInclusiveGatewayCreationTool());
		gatewayPaletteStack.add(createParallelGatewayCreationTool());
		drawer.add(gatewayPaletteStack);

		drawer.add(new PaletteSeparator());

		return drawer;

	}
	
	/**
	 * The drag-and-drop factory for this entry only carries the "TextAnnotation" string. This tool
	 * also puts that string under the view type key in the request's extended data, so creation
	 * knows which notation view to build.
	 */
	public static class TextAnnotationCreationTool extends NotationCreationTool {

		public TextAnnotationCreationTool(CreationFactory factory) {
			super(factory);
		}
		
		@Override
		protected Request createTargetRequest() {
			// The key is added right after the superclass builds the request, so it is there from
			// the first targeting step.
			Request request = super.createTargetRequest();
			request.getExtendedData().put(NotationPackage.Literals.VIEW__TYPE, "TextAnnotation"); //$NON-NLS-1$
			return request;
		}
		
		@Override
		protected void updateTargetRequest() {
			// The key is put back after every update, so it is present whatever the superclass
			// update did to the extended data.
			super.updateTargetRequest();
			Request request = getTargetRequest();
			// Skips the write when no target request exists yet.
			if (request!=null)
				request.getExtendedData().put(NotationPackage.Literals.VIEW__TYPE, "TextAnnotation"); //$NON-NLS-1$
		}
	}

	/**
	 * The string passed to the factory must match the one GroupCreationTool's siblings and
	 * getPaletteImageDescriptor use ("TextAnnotation"); a mismatch would leave the request, view
	 * and icon disagreeing.
	 */
	private ToolEntry createTextAnnotationCreationTool() {
		ToolEntry entry = new CombinedTemplateCreationEntry(
				Messages.TextAnnotationTool_title, Messages.TextAnnotationTool_desc,
				new NotationDnDCreationFactory("TextAnnotation"), //$NON-NLS-1$
				ProcessUIPlugin.findImageDescriptor("icons/pal/text-annotation_pal16.png"), //$NON-NLS-1$
				ProcessUIPlugin.findImageDescriptor("icons/pal/text-annotation_pal24.png")); //$NON-NLS-1$
		entry.setToolClass(TextAnnotationCreationTool.class);
		return entry;
	}

	
	/**
	 * Same pattern as TextAnnotationCreationTool, but it stamps the "Group" view type into the
	 * creation request on creation and after each update.
	 */
	public static class GroupCreationTool extends NotationCreationTool {

		public GroupCreationTool(CreationFactory factory) {
			super(factory);
		}
		
		@Override
		protected Request createTargetRequest() {
			Request request = super.createTargetRequest();
			request.getExtendedData().put(NotationPackage.Literals.VIEW__TYPE, "Group"); //$NON-NLS-1$
			return request;
		}
		
		@Override
		protected void updateTargetRequest() {
			super.updateTargetRequest();
			Request request = getTargetRequest();
			if (request!=null)
				request.getExtendedData().put(NotationPackage.Literals.VIEW__TYPE, "Group"); //$NON-NLS-1$
		}
	}

	/**
	 * Pairs the "Group" drag-and-drop factory with GroupCreationTool so both agree on the view
	 * type.
	 */
	private ToolEntry createGroupCreationTool() {
		ToolEntry entry = new CombinedTemplateCreationEntry(
				Messages.GroupTool_title, Messages.GroupTool_desc,
				new NotationDnDCreationFactory("Group"), //$NON-NLS-1$
				ProcessUIPlugin.findImageDescriptor("icons/pal/Group16.png"), //$NON-NLS-1$
				ProcessUIPlugin.findImageDescriptor("icons/pal/Group24.png")); //$NON-NLS-1$
		entry.setToolClass(GroupCreationTool.class);
		return entry;
	}
	

	
	/**
	 * Draws sequence flows. Setting PROPERTY_UNLOAD_WHEN_FINISHED to false keeps the tool active
	 * after a connection is made, so several flows can be drawn without picking it again. This
	 * method is not called in this class's drawer; it overrides the base factory's connector hook.
	 */
	protected ToolEntry createConnectorCreationTool() {
		ToolEntry entry = new ConnectionCreationToolEntry(
			Messages.ConnectorTool_title, Messages.ConnectorTool_description,
			new EMFCreationFactory(Bpmn20Package.Literals.SEQUENCE_FLOW) {
				// The cast fails with a ClassCastException if the factory ever produces anything
				// but a SequenceFlow, so it works as a type check on each new object. Every cast
				// override below follows the same pattern.
				public Object getNewObject() {
					return (SequenceFlow) super.getNewObject();
				}
			},
			ProcessUIPlugin.findImageDescriptor("icons/pal/Flow_16.gif"),
			ProcessUIPlugin.findImageDescriptor("icons/pal/Flow_24.gif"));
		entry.setToolProperty(AbstractTool.PROPERTY_UNLOAD_WHEN_FINISHED, Boolean.FALSE);
		entry.setToolClass(NotationConnectionCreationTool.class);
		return entry;
	}

	

	/**
	 * A message node made through the generic notation tool. Its fixed id is MESSAGE_TOOL_ENTRY.
	 */
	private ToolEntry createMessageCreationTool() {
		ToolEntry entry = new CombinedTemplateCreationEntry(
				Messages.MessageTool_title, Messages.MessageTool_description,
				new EMFCreationFactory(Bpmn20Package.Literals.MESSAGE) {
					public Object getNewObject() {
						return (Message) super.getNewObject();
					}
				},
				ProcessUIPlugin.findImageDescriptor("icons/pal/message_pal16.png"), //$NON-NLS-1$
				ProcessUIPlugin.findImageDescriptor("icons/pal/message_pal24.png")); //$NON-NLS-1$
		entry.setToolClass(NotationCreationTool.class);
		entry.setId(MESSAGE_TOOL_ENTRY);
		return entry;
	}
	/**
	 * Creates DataObject elements; its icons match the DATA_OBJECT case in
	 * getPaletteImageDescriptor.
	 */
	private ToolEntry createDataObjectTool() {
		ToolEntry entry = new CombinedTemplateCreationEntry(
				Messages.DataObjectTool_title, Messages.DataObjectTool_description,
				new EMFCreationFactory(Bpmn20Package.Literals.DATA_OBJECT) {
					public Object getNewObject() {
						return (DataObject) super.getNewObject();
					}
				},
				ProcessUIPlugin.findImageDescriptor("icons/pal/data_object_pal16.png"), //$NON-NLS-1$
				ProcessUIPlugin.findImageDescriptor("icons/pal/data_object_pal24.png")); //$NON-NLS-1$
		entry.setToolClass(NotationCreationTool.class);
		return entry;
	}
	/**
	 * Creates BPMN Pool elements, shown with the role icon. The entry gets the fixed id
	 * POOL_TOOL_ENTRY.
	 */
	private ToolEntry createPoolCreationTool() {
		ToolEntry entry = new CombinedTemplateCreationEntry(
				Messages.PoolCreationTool_title, Messages.PoolCreationTool_desc,
				new EMFCreationFactory(Bpmn20Package.Literals.POOL) {
					public Object getNewObject() {
						return (Pool) super.getNewObject();
					}
				},
				ProcessUIPlugin.findImageDescriptor("icons/pal/role_pal16.png"), //$NON-NLS-1$
				ProcessUIPlugin.findImageDescriptor("icons/pal/role_pal24.png")); //$NON-NLS-1$
		entry.setToolClass(NotationCreationTool.class);
		entry.setId(POOL_TOOL_ENTRY);
		return entry;
	}
	
	/**
	 * Lane counterpart of the text annotation tool, writing "Lane" as the view type. Lanes use a
	 * notation-only factory, unlike pools, which build a model Pool.
	 */
	public static class LaneCreationTool extends NotationCreationTool {
		public LaneCreationTool(CreationFactory factory) {
			super(factory);
		}
		
		@Override
		protected Request createTargetRequest() {
			Request request = super.createTargetRequest();
			request.getExtendedData().put(NotationPackage.Literals.VIEW__TYPE, "Lane"); //$NON-NLS-1$
			return request;
		}
		
		@Override
		protected void updateTargetRequest() {
			super.updateTargetRequest();
			Request request = getTargetRequest();
			if (request!=null)
				request.getExtendedData().put(NotationPackage.Literals.VIEW__TYPE, "Lane"); //$NON-NLS-1$
		}
	}
	/**
	 * Lane entry; it sits right after the pool entry in the drawer.
	 */
	private ToolEntry createLaneCreationTool() {
		ToolEntry entry = new CombinedTemplateCreationEntry(
				Messages.LaneCreationTool_title, Messages.LaneCreationTool_desc,
				new NotationDnDCreationFactory("Lane"), //$NON-NLS-1$
				ProcessUIPlugin.findImageDescriptor("icons/pal/lane_pal16.png"), //$NON-NLS-1$
				ProcessUIPlugin.findImageDescriptor("icons/pal/lane_pal24.png")); //$NON-NLS-1$
		entry.setToolClass(LaneCreationTool.class);
		return entry;
	}
	
	/**
	 * Creates BPMN Task elements with the generic notation tool.
	 */
	private ToolEntry createTaskCreationTool() {
		ToolEntry entry = new CombinedTemplateCreationEntry(
				Messages.TaskCreationTool_title, Messages.TaskCreationTool_desc,
				new EMFCreationFactory(Bpmn20Package.Literals.TASK) {
					public Object getNewObject() {
						return (Task) super.getNewObject();
					}
				},
				ProcessUIPlugin.findImageDescriptor("icons/pal/task_pal16.png"), //$NON-NLS-1$
				ProcessUIPlugin.findImageDescriptor("icons/pal/task_pal24.png")); //$NON-NLS-1$
		entry.setToolClass(NotationCreationTool.class);
		return entry;
	}
	/**
	 * Labelled as a sub-process but creates a CallActivity. This is why the CALL_ACTIVITY case in
	 * getPaletteImageDescriptor returns the sub_process icon.
	 */
	private ToolEntry createSubProcessCreationTool() {
		ToolEntry entry = new CombinedTemplateCreationEntry(
				Messages.SubProcessCreationTool_title, Messages.SubProcessCreationTool_desc,
				new EMFCreationFactory(Bpmn20Package.Literals.CALL_ACTIVITY) {
					public Object getNewObject() {
						return (CallActivity) super.getNewObject();
					}
				},
				ProcessUIPlugin.findImageDescriptor("icons/pal/sub_process16.png"), //$NON-NLS-1$
				ProcessUIPlugin.findImageDescriptor("icons/pal/sub_process24.png")); //$NON-NLS-1$
		entry.setToolClass(NotationCreationTool.class);
		return entry;
	}
	/**
	 * This factory has no cast override, so it returns whatever EMFCreationFactory makes for the
	 * class.
	 */
	private ToolEntry createEmptyIntermediateReceiveEventCreationTool() {
		ToolEntry entry = new CombinedTemplateCreationEntry(
				Messages.IntermediateReceiveEvent_Empty_CreationTool_title, Messages.IntermediateReceiveEvent_Empty_CreationTool_desc,
				new EMFCreationFactory(Bpmn20Package.Literals.INTERMEDIATE_RECEIVE_EVENT),
				ProcessUIPlugin.findImageDescriptor("icons/pal/intermediate_pal16.png"), //$NON-NLS-1$
				ProcessUIPlugin.findImageDescriptor("icons/pal/intermediate_pal24.png")); //$NON-NLS-1$
		entry.setToolClass(NotationCreationTool.class);
		return entry;
	}
	/**
	 * Mirrors the receive event entry, with the send event class and the same intermediate icons.
	 */
	private ToolEntry createEmptyIntermediateSendEventCreationTool() {
		ToolEntry entry = new CombinedTemplateCreationEntry(
				Messages.IntermediateSendEvent_Empty_CreationTool_title, Messages.IntermediateSendEvent_Empty_CreationTool_desc,
				new EMFCreationFactory(Bpmn20Package.Literals.INTERMEDIATE_SEND_EVENT),
				ProcessUIPlugin.findImageDescriptor("icons/pal/intermediate_pal16.png"), //$NON-NLS-1$
				ProcessUIPlugin.findImageDescriptor("icons/pal/intermediate_pal24.png")); //$NON-NLS-1$
		entry.setToolClass(NotationCreationTool.class);
		return entry;
	}
	/**
	 * Creates an ExclusiveGateway. The "databased" label and icon names come from the message keys
	 * and files, but the model class is plain ExclusiveGateway.
	 */
	private ToolEntry createDataBasedExclusiveGatewayCreationTool() {
		ToolEntry entry = new CombinedTemplateCreationEntry(
				Messages.DataBasedExclusiveGatewayCreationTool_title, Messages.DataBasedExclusiveGatewayCreationTool_desc,
				new EMFCreationFactory(Bpmn20Package.Literals.EXCLUSIVE_GATEWAY) {
					public Object getNewObject() {
						return (ExclusiveGateway) super.getNewObject();
					}
				},
				ProcessUIPlugin.findImageDescriptor("icons/pal/gateway_databased_exclusive16.png"), //$NON-NLS-1$
				ProcessUIPlugin.findImageDescriptor("icons/pal/gateway_databased_exclusive24.png")); //$NON-NLS-1$
		entry.setToolClass(NotationCreationTool.class);
		return entry;
	}
	/**
	 * Inclusive gateway, second in the gateway stack.
	 */
	private ToolEntry createInclusiveGatewayCreationTool() {
		ToolEntry entry = new CombinedTemplateCreationEntry(
			Messages.InclusiveGatewayTool_title, Messages.InclusiveGatewayTool_desc,
			new EMFCreationFactory(Bpmn20Package.Literals.INCLUSIVE_GATEWAY) {
				public Object getNewObject() {
					return (InclusiveGateway) super.getNewObject();
				}
			},
			ProcessUIPlugin.findImageDescriptor("icons/pal/gateway_databased_inclusive16.png"), //$NON-NLS-1$
			ProcessUIPlugin.findImageDescriptor("icons/pal/gateway_databased_inclusive24.png")); //$NON-NLS-1$
		entry.setToolClass(NotationCreationTool.class);
		return entry;
	}
	/**
	 * Parallel gateway, last in the gateway stack.
	 */
	private ToolEntry createParallelGatewayCreationTool() {
		ToolEntry entry = new CombinedTemplateCreationEntry(
			Messages.ParallelGatewayTool_title, Messages.ParallelGatewayTool_desc,
			new EMFCreationFactory(Bpmn20Package.Literals.PARALLEL_GATEWAY) {
				public Object getNewObject() {
					return (ParallelGateway) super.getNewObject();
				}
			},
			ProcessUIPlugin.findImageDescriptor("icons/pal/gateway_parallel16.png"), //$NON-NLS-1$
			ProcessUIPlugin.findImageDescriptor("icons/pal/gateway_parallel24.png")); //$NON-NLS-1$
		entry.setToolClass(NotationCreationTool.class);
		return entry;
	}
	/**
	 * Start event with no trigger settings beyond what a new StartEvent has; the end event entry
	 * below follows the same shape.
	 */
	private ToolEntry createEmptyStartEventCreationTool() {
		ToolEntry entry = new CombinedTemplateCreationEntry(
				Messages.StartEvent_Empty_CreationTool_title, Messages.StartEvent_Empty_CreationTool_desc,
				new EMFCreationFactory(Bpmn20Package.Literals.START_EVENT) {
					public Object getNewObject() {
						return (StartEvent) super.getNewObject();
					}
				},
				ProcessUIPlugin.findImageDescriptor("icons/pal/start_pal16.png"), //$NON-NLS-1$
				ProcessUIPlugin.findImageDescriptor("icons/pal/start_pal24.png")); //$NON-NLS-1$
		entry.setToolClass(NotationCreationTool.class);
		return entry;
	}

	/**
	 * Last event tool in the drawer, placed after both intermediate events.
	 */
	private ToolEntry createEmptyEndEventCreationTool() {
		ToolEntry entry = new CombinedTemplateCreationEntry(
				Messages.EndEvent_Empty_CreationTool_title, Messages.EndEvent_Empty_CreationTool_desc,
				new EMFCreationFactory(Bpmn20Package.Literals.END_EVENT) {
					public Object getNewObject() {
						return (EndEvent) super.getNewObject();
					}
				},
				ProcessUIPlugin.findImageDescriptor("icons/pal/end_pal16.png"), //$NON-NLS-1$
				ProcessUIPlugin.findImageDescriptor("icons/pal/end_pal24.png")); //$NON-NLS-1$
		entry.setToolClass(NotationCreationTool.class);
		return entry;
	}
}
