/*
 * Exposes a work item's complexity value as a numeric child resource when an OSLC request asks for
 * the complexity property. getChildResource only answers LQE requests; every other request gets
 * null, so other code handles it. It looks up the project area's configured complexity attribute
 * through the iteration plan service and resolves it to a work item attribute through the work
 * item server. It then converts whatever value type the work item holds into a double via
 * createValue. Both services come from AbstractService.getService on each call, so the class keeps
 * no state beyond its constant.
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

public class ComplexityAttributeWorkItemResourceExtender extends AbstractService implements IWorkItemResourceExtender {

    /** Maximum value before displaying the numerical value as 0 (infinite) */
    private static final double MAX_DOUBLE_VALUE = 1.0E24;

    /**
     * Delegates to ResourceUtils; because the method is protected, a subclass can override the LQE
     * check that gates getChildResource.
     */
    protected boolean isLQERequest(RequestParameters parameters) {
        return ResourceUtils.isLQERequest(parameters);
    }
    
    /**
     * Returns null at each early exit (wrong property, non-LQE request, no work item, no
     * configured complexity attribute, attribute absent or an unhandled value type), so a null
     * result means "not handled here" rather than an error.
     */
    public IResource getChildResource(WorkItemResource workItemReource, IAttributeResource attributeResource, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {

        IAttributeDescriptor attribute = attributeResource.getDescriptor();
        
        Property property = attribute.getProperty(parameters.getOSLCVersion());
        // The null check comes first so a descriptor with no property for this OSLC version is
        // skipped rather than compared.
        if (property == null || !RTCIdentifiers.COMPLEXITY.equals(property)) {
            return null;
        }
    
        if(!isLQERequest(parameters)){
        	return null;
        }

        IWorkItem workItem = (IWorkItem) workItemReource.findItem();
        if (workItem == null) {
            return null;
        }        
        
        // Complexity is configured per project area, so the lookup uses the work item's own
        // project area rather than anything from the request.
        IComplexityAttribute complexityAttribute = getIterationPlanService().findComplexityAttribute2(workItem.getProjectArea(), getIterationPlanService().getItemStore(), null);
        if (complexityAttribute == null) {
            return null;
        }
        // Two-step resolution: the plan attribute id leads to an attribute definition descriptor
        // in the process store, and that descriptor gives the string id the work item server uses
        // to find the real IAttribute.
        IAttributeDefinitionDescriptor attributeDesc = getIterationPlanService().findConfigurationElement2(IAttributeDefinitionDescriptor.class, complexityAttribute.getAttributeId(), getIterationPlanService().getItemStore().getProcessStore(workItem.getProjectArea(), null), null);
        IAttribute attr = getWorkItemServer().findAttribute(workItem.getProjectArea(), PlanItemAttributes.getAttributeId(attributeDesc).getStringIdentifier(), null);

        // Guards getValue, since the work item type may not carry the configured complexity
        // attribute.
        if (workItem.hasAttribute(attr)) {
            Object object = workItem.getValue(attr);

            // Each branch widens the stored number to double, so the resource always carries a
            // double whatever the attribute's storage type.
            if (object instanceof Integer) {
                Integer integerValue = (Integer) object;
                return createValue(workItemReource, attribute.getPublicIdentifier(), attribute.getAttributeType(), integerValue.doubleValue());
            } else if (object instanceof Long) {
                Long longValue = (Long) object;
                return createValue(workItemReource, attribute.getPublicIdentifier(), attribute.getAttributeType(), longValue.doubleValue());
            } else if (object instanceof Double) {
                Double doubleValue = (Double) object;
                return createValue(workItemReource, attribute.getPublicIdentifier(), attribute.getAttributeType(), doubleValue.doubleValue());
            } else if (object instanceof Boolean) {
                Boolean boolValue = (Boolean) object;
                return createValue(workItemReource, attribute.getPublicIdentifier(), attribute.getAttributeType(), (boolValue.booleanValue() ? 0.0 : 1.0));
            } else if (object instanceof String) {
                return createValue(workItemReource, attribute.getPublicIdentifier(), attribute.getAttributeType(), stringToDouble((String)object));
            } else if (object instanceof Float) {
                Float floatValue = (Float) object;
                return createValue(workItemReource, attribute.getPublicIdentifier(), attribute.getAttributeType(), floatValue.doubleValue());
            } else if (object instanceof Short) {
                Short shortValue = (Short) object;
                return createValue(workItemReource, attribute.getPublicIdentifier(), attribute.getAttributeType(), shortValue.doubleValue());
            } else if (object instanceof Byte) {
                Byte byteValue = (Byte) object;
                return createValue(workItemReource, attribute.getPublicIdentifier(), attribute.getAttributeType(), byteValue.doubleValue());
            } else if (object instanceof Identifier) {
                Identifier<?> identifier = (Identifier<?>) object;
                String str = identifier.getStringIdentifier();
                if (str != null) {
                    return createValue(workItemReource, attribute.getPublicIdentifier(), attribute.getAttributeType(), stringToDouble(identifier.getStringIdentifier()));
                }
            }
        }
        return null;
    }
    
    /**
     * Scopes a child context under the work item's context with the public attribute id, so the
     * value resource is addressed as a child of that work item resource.
     */
    private IResource createValue(WorkItemResource workItemReource, String attributeId, String attributeType, Object value) {
        ResourceContext childContext = workItemReource.getContext().createChildContext(attributeId);
        return new ValueResource(childContext, attributeType, value);
    }

    /**
     * Parses only the leading run of digits, '.' and ',' after trimming, ignoring any trailing
     * text. Examples: " 3.5 pts" gives prefix "3.5" and 3.5; "abc" or "-2" leaves i at -1 and
     * gives 0.0; "1,5" passes the scan but parseDouble rejects the comma, so the catch returns
     * 0.0.
     */
    private static double stringToDouble(String s) {
        double d;

        if (s == null) {
            d = 0.0;
        } else {
            int i;
            s = s.trim();
            // i is the index of the last accepted character, starting at -1 so that "no accepted
            // characters" can be detected after the loop; the loop peeks at i+1 and stops at the
            // first other character.
            for (i = -1; i < s.length() - 1;) {
                char c = s.charAt(i+1);
                if (Character.isDigit(c)) {
                    i++;
                    continue;
                }
                if (c == '.') {
                    i++;
                    continue;
                }
                if (c == ',') {
                    i++;
                    continue;
                }
                break;
            }
            /*
            * Only try to convert this if there is at least one digit,
            * '.' or ',' at the beginning of the string. Otherwise, the
            * represented value is 0.
            */
            if (i != -1) {
                try {
                    d = Double.parseDouble(s.substring(0, i+1));
                    // Values above MAX_DOUBLE_VALUE or infinite are reported as 0.0 instead of
                    // being passed on.
                    if (Double.isInfinite(d) || d > MAX_DOUBLE_VALUE) d = 0.0;
                } catch (NumberFormatException nfe) {
                    d = 0.0;
                }
            } else {
                d = 0.0;
            }
        }

        return d;
    }

    /**
     * Looked up on each call rather than cached, so every use goes through the service registry of
     * AbstractService.
     */
    private IIterationPlanService getIterationPlanService() {
        return (IIterationPlanService) getService(IIterationPlanService.class);
    }
    
    private IWorkItemServer getWorkItemServer() {
        return (IWorkItemServer) getService(IWorkItemServer.class);
    }
}
