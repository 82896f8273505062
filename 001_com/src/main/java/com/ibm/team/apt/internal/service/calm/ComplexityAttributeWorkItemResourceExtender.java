/*
 * Supplies a numeric value for a work item's complexity attribute, but only when the LQE asks for
 * it; the returned resource overrides the attribute's stored value. getChildResource checks the
 * requested property and where the request came from. It then finds the project area's complexity
 * attribute through the iteration plan service and resolves it to a work item attribute. Whatever
 * boxed type that attribute holds is converted to a double. Strings and identifiers go through
 * stringToDouble, which keeps only the leading run of digits, dots and commas.
 */
package com.ibm.team.apt.internal.service.calm;

import com.ibm.team.apt.internal.common.PlanItemAttributes;
import com.ibm.team.apt.internal.common.duration.IComplexityAttribute;
import com.ibm.team.apt.internal.common.plantype.IAttributeDefinitionDescriptor;
import com.ibm.team.apt.internal.common.rcp.IIterationPlanService;
import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.internal.oslc.RTCIdentifiers;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.IWorkItemResourceExtender;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.resources.ValueResource;
import com.ibm.team.workitem.service.internal.oslc.resources.WorkItemResource;

public class ComplexityAttributeWorkItemResourceExtender extends
		AbstractService implements IWorkItemResourceExtender {
	
	/**
	 * Upper bound for parsed values; stringToDouble returns 0 for anything above it.
	 */
	private final static double MAX_DOUBLE_VALUE = 1e+24d;

	/**
	 * Returns whether the request was made by LQE.
	 */
	protected boolean isLQERequest(RequestParameters parameters) {
		return ResourceUtils.isLQERequest(parameters);
	}
	
	
	/**
	 * Returns null unless every step succeeds and the value has one of the handled types: property
	 * is complexity, request is from LQE, work item, complexity attribute and attribute found.
	 * Otherwise it returns a ValueResource holding a double under the attribute's public
	 * identifier.
	 */
	public IResource getChildResource(WorkItemResource workItemResource,
			IAttributeResource attributeResource,
			RequestParameters requestParameters) throws TeamRepositoryException,
			BadRequestException {
		IResource result = null;
		IAttributeDescriptor attributeDescriptor = attributeResource.getDescriptor();
		// The property depends on the request's OSLC version and can be null, so it is checked
		// before the equals test.
		Property property = attributeDescriptor.getProperty(requestParameters.getOSLCVersion());
		//We only calculate the value when it is being queried by the LQE
		if (null != property && RTCIdentifiers.COMPLEXITY.equals(property) && isLQERequest(requestParameters)) {
			IWorkItem workitem = (IWorkItem) workItemResource.findItem();
			if (null != workitem) {
				// Complexity is configured per project area; when none is configured, no resource
				// is produced.
				IComplexityAttribute complexityAttribute = getIterationPlanService().findComplexityAttribute2(workitem.getProjectArea(), getIterationPlanService().getItemStore(), null);

				if (null != complexityAttribute) {
					// The definition descriptor supplies the attribute id string that the work
					// item server then resolves to an IAttribute in the same project area.
					IAttributeDefinitionDescriptor descriptor = getIterationPlanService().findConfigurationElement2(
						IAttributeDefinitionDescriptor.class, 
						complexityAttribute.getAttributeId(),
						getIterationPlanService().getItemStore().getProcessStore(workitem.getProjectArea(), null),
						null);
					
					IAttribute attr = getWorkItemServer().findAttribute(
							workitem.getProjectArea(),
							PlanItemAttributes.getAttributeId(descriptor).getStringIdentifier(),
							null);
					
					// Guards getValue for work item types that do not carry this attribute.
					if (workitem.hasAttribute(attr)) {
						Object value = workitem.getValue(attr);
						if (value instanceof Integer) {
							Integer intValue = (Integer)value;
							result = createValue(workItemResource, attributeDescriptor.getPublicIdentifier(), attributeDescriptor.getAttributeType(), intValue.doubleValue());
						} else if (value instanceof Long) {
							Long longValue = (Long)value;
							result = createValue(workItemResource, attributeDescriptor.getPublicIdentifier(), attributeDescriptor.getAttributeType(), longValue.doubleValue());
						} else if (value instanceof Double) {
							Double doubleValue = (Double)value;
							result = createValue(workItemResource, attributeDescriptor.getPublicIdentifier(), attributeDescriptor.getAttributeType(), doubleValue);
						} else if (value instanceof Boolean) {
							Boolean booleanValue = (Boolean)value;
							// A Boolean maps true to 0 and false to 1.
							result = createValue(workItemResource, attributeDescriptor.getPublicIdentifier(), attributeDescriptor.getAttributeType(), booleanValue ? 0d : 1d);
						} else if (value instanceof String) {
							result = createValue(workItemResource, attributeDescriptor.getPublicIdentifier(), attributeDescriptor.getAttributeType(), stringToDouble((String)value));
						} else if (value instanceof Float) {
							Float floatValue = (Float)value;
							result = createValue(workItemResource, attributeDescriptor.getPublicIdentifier(), attributeDescriptor.getAttributeType(), floatValue.doubleValue());
						} else if (value instanceof Short) {
							Short shortValue = (Short)value;
							result = createValue(workItemResource, attributeDescriptor.getPublicIdentifier(), attributeDescriptor.getAttributeType(), shortValue.doubleValue());
						} else if (value instanceof Byte) {
							Byte byteValue = (Byte)value;
							result = createValue(workItemResource, attributeDescriptor.getPublicIdentifier(), attributeDescriptor.getAttributeType(), byteValue.doubleValue());
						} else if (value instanceof Identifier) {
							@SuppressWarnings("rawtypes")
							Identifier identifier = (Identifier)value;
							// An identifier without a string form yields no resource, not a value
							// of 0.
							if (identifier.getStringIdentifier() != null) {
								result = createValue(workItemResource, attributeDescriptor.getPublicIdentifier(), attributeDescriptor.getAttributeType(), stringToDouble(identifier.getStringIdentifier()));
							}
						}
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * @param workItemResource the parent resource
	 * @param attributeID the identifier of the attribute that will have the value
	 * @param attributeType the type of the attribute
	 * @param value the value for the attribute
	 * @return A value resource that will override work item's actual attribute values. 
	 */
	private IResource createValue(WorkItemResource workItemResource,
			String attributeID, String attributeType, Object value) {
		ResourceContext childContext = workItemResource.getContext().createChildContext(attributeID);
		return new ValueResource(childContext, attributeType, value);
	}

	/**
	 * Parse the leading part of a string to double.
	 * 
	 * @param value
	 *            The attribute's value to be parsed
	 * @return Parsed out double value. When there is not a part of the string that can be parsed, 0 is returned. NaN/Infinity value is not included. Values > 10^24 will also be set to 0.
	 */
	private static double stringToDouble(String value) {
		// Null input returns 0.
		if (value != null) {
			value = value.trim();
			//Parse out a bit of the string
			int end = -1;
			// For "12.5 pts" the characters 1, 2, dot and 5 are accepted (end = 3) and the space
			// stops the scan, so "12.5" is parsed.
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				if (Character.isDigit(c))
				{
					end++;
				}
				else if(c == '.')
				{
					end++;
				}
				else if(c == ',')
				{
					// Commas are accepted into the prefix, but Double.parseDouble rejects them:
					// "1,000" throws NumberFormatException and the result stays 0. Likewise
					// "1.2.3" gives 0.
					end++;
				}
				else {
					break;
				}
			}
			double result = 0d;
			if (end != -1) {
				try {
					// The try covers malformed prefixes; on failure result keeps its initial 0.
					double toReturn = Double.parseDouble(value.substring(0, end + 1));
					// A very long digit run can parse to Infinity, and a 30-digit string parses to
					// about 1e29, above the cap; both return 0.
					result = Double.isInfinite(toReturn) || toReturn > MAX_DOUBLE_VALUE  ? 0d : toReturn;
				} catch (NumberFormatException e)
				{
				}
			}

			return result;
		}
		return 0d;
	}

	/**
	 * The service is looked up through AbstractService on every call rather than stored in a
	 * field.
	 */
	private IIterationPlanService getIterationPlanService() {
		return (IIterationPlanService) getService(IIterationPlanService.class);
	}

	private IWorkItemServer getWorkItemServer() {
		return (IWorkItemServer) getService(IWorkItemServer.class);
	}
}
