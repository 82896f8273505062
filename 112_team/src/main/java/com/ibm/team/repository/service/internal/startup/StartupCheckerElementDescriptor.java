/*
 * Describes one startupChecker configuration element: it builds the checker object named by its
 * class attribute and decides whether that checker is enabled. The checker is created lazily on
 * first request. An enablement child element, if recorded, is converted to an expression and
 * evaluated once when isEnabled is first called. The result is cached for later calls.
 */
package com.ibm.team.repository.service.internal.startup;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.Expression;
import org.eclipse.core.expressions.ExpressionConverter;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.osgi.util.NLS;

public class StartupCheckerElementDescriptor extends AbstractElementDescriptor implements IStartupCheckerElementDescriptor {

    private static final Log LOGGER = LogFactory.getLog(StartupCheckerElementDescriptor.class);

    public static final String CLASS_ATT = "class"; //$NON-NLS-1$
    public static final String ELEMENT = "startupChecker"; //$NON-NLS-1$
    public static final String ENABLEMENT = "enablement"; //$NON-NLS-1$
    
    private IStartupChecker checker = null;
    private Boolean enabled;
    private IConfigurationElement enablementExpression;
    
    public StartupCheckerElementDescriptor(IConfigurationElement e) {
        super(e, ELEMENT);
    }
    
    /**
     * The checker is only cached on success. If creation throws, or the object is not an
     * IStartupChecker, this returns null, and the next call tries again.
     */
    public IStartupChecker getChecker(){
        if(checker == null){
            try {
                Object obj = getElement().createExecutableExtension(CLASS_ATT);
                if(obj instanceof IStartupChecker){
                    checker = (IStartupChecker) obj;
                }
            } catch (CoreException ex){
                LOGGER.error("Error creating startup checker", ex);
            }
        }
        return checker;
    }
        
    
    private boolean evaluateExpression(IConfigurationElement exp){
        try {
            Expression expression = ExpressionConverter.getDefault().perform(exp);
            // Evaluates against an empty context. Only TRUE enables; FALSE and NOT_LOADED both
            // yield false.
            EvaluationResult result = expression.evaluate(new EvaluationContext( null, "")); //$NON-NLS-1$
            if(result == EvaluationResult.TRUE)
                return true;
            else return false;
        } catch (CoreException e) {
            // A conversion or evaluation failure is logged and treated as disabled.
            LOGGER.error(NLS.bind("Error parsing expression for startup checker: \"{0}\"", getElement().getAttribute(CLASS_ATT)));
        }
        return false;
    }
    
    @Override
    protected void processChild(IConfigurationElement child) {
        // If several enablement children arrive, the last one wins.
        if(child.getName().equals(ENABLEMENT)){
            enablementExpression = child;
        }
    }

    public boolean isEnabled() {
        if(enabled == null){
            // The Boolean field stays null until computed. No enablement element means enabled.
            enabled = enablementExpression != null ? evaluateExpression(enablementExpression) : true;
        }
        return enabled;
    }

}
