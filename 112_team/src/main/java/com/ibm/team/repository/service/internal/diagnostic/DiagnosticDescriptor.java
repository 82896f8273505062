/*
 * Describes one diagnostic contribution read from a plugin configuration element. It exposes the
 * title, description, id, period and visibility, and wraps the nested service element.
 * checkElement validates attributes and the single-child rule, throwing IllegalArgumentException
 * with the bundle name in the message. When the service's implementation class extends
 * AbstractDiagnostic, that class's required prerequisite services are added to the service
 * descriptor.
 */
package com.ibm.team.repository.service.internal.diagnostic;

import com.ibm.team.repository.common.transport.registry.ExtensionServiceContainerElementDescriptor;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.diagnostic.AbstractDiagnostic;
import com.ibm.team.repository.service.diagnostic.IDiagnostic;

import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;

public class DiagnosticDescriptor extends ExtensionServiceContainerElementDescriptor<IDiagnostic> {
	
	private static final String NAME = "diagnostic"; //$NON-NLS-1$
	private static final String TITLE_ATTRIBUTE = "title"; //$NON-NLS-1$
	private static final String DESCRIPTION_ATTRIBUTE = "description"; //$NON-NLS-1$
	private static final String ID_ATTRIBUTE = "id"; //$NON-NLS-1$
	private static final String PERIOD_ATTRIBUTE = "period"; //$NON-NLS-1$
	private static final String VISIBLE_ATTRIBUTE = "visible"; //$NON-NLS-1$
	
	private static final String PERIOD_NOT_INTEGER_ERROR = "The bundle \"{0}\" has a diagnostic extension with id \"{1}\" whose period ({2}) is an illegal value.  It must be an integer."; //$NON-NLS-1$
	private static final String VISIBLE_NOT_BOOLEAN_ERROR = "The bundle \"{0}\" has a diagnostic extension with id \"{1}\" whose visible attribute ({2}) is an illegal value.  It must be true or false."; //$NON-NLS-1$
	
    public DiagnosticDescriptor(final IConfigurationElement element) {
        super(element, NAME);
    }

    @Override
    protected void checkElement() {
        // The superclass checks run first, then the attribute checks, then the nested-child count.
        // The first failure throws and stops the remaining checks.
        super.checkElement();
        checkTitleAttribute();
        checkDescriptionAttribute();
        checkPeriodAttribute();
        checkVisibleAttribute();
        checkChildren();
    }

    private void checkTitleAttribute() {
        final String title = getTitle();
        checkAttributeIsSet(title, TITLE_ATTRIBUTE);
    }

    private void checkDescriptionAttribute() {
        final String description = getDescription();
        checkAttributeIsSet(description, DESCRIPTION_ATTRIBUTE);
    }
    
    private void checkPeriodAttribute() {
        // The period is optional. When present it must parse as a Java int, so "60" passes while
        // "1.5" and "abc" throw.
        final String periodString = getAttribute(PERIOD_ATTRIBUTE);
        if (periodString != null) {
            try {
                Integer.valueOf(periodString);
            } catch(final NumberFormatException e) {
                final String bundleSymbolicName = getBundleSymbolicName();
                final String id = getId();
                // NLS.bind takes the bundle name as the first argument and the array as the rest,
                // filling {0} with the bundle, {1} with the id and {2} with the bad value.
                final String message = NLS.bind(PERIOD_NOT_INTEGER_ERROR, bundleSymbolicName, new Object[] { id, periodString });
                throw new IllegalArgumentException(message);
            }
        }
    }
    
    private void checkVisibleAttribute() {
        final String visibleString = getAttribute(VISIBLE_ATTRIBUTE);
        if (visibleString != null) {
            // Matching ignores case, so "TRUE" and "False" are accepted. Any other text, such as
            // "yes", throws.
            if (!visibleString.equalsIgnoreCase("true") && !visibleString.equalsIgnoreCase("false")) {  //$NON-NLS-1$ //$NON-NLS-2$
                final String bundleSymbolicName = getBundleSymbolicName();
                final String id = getId();
                final String message = NLS.bind(VISIBLE_NOT_BOOLEAN_ERROR, bundleSymbolicName, new Object[] { id, visibleString });
                throw new IllegalArgumentException(message);
            }
        }
    }
    
    public String getTitle() {
        return getAttribute(TITLE_ATTRIBUTE);
    }

    public String getDescription() {
        return getAttribute(DESCRIPTION_ATTRIBUTE);
    }
    
    /**
     * An explicit id attribute wins. Otherwise the nested service's implementation class attribute
     * serves as the id.
     */
    public String getId() {
        if (getAttribute(ID_ATTRIBUTE) != null) {
            return getAttribute(ID_ATTRIBUTE);
        }
        return getExtensionServiceElementDescriptor().getImplementationClassAttribute();
    }
    
    public int getPeriod() {
        final String periodString = getAttribute(PERIOD_ATTRIBUTE);
        // An absent period yields -1. Any value present has already passed checkPeriodAttribute.
        if (periodString == null) return -1;
        return Integer.valueOf(periodString);
    }
    
    public boolean isVisible() {
        final String visibleString = getAttribute(VISIBLE_ATTRIBUTE);
        // An absent visible attribute means visible. Boolean.valueOf ignores case, matching the
        // check above.
        if (visibleString == null) return true;
        return Boolean.valueOf(visibleString);
    }

    private void checkChildren() {
        final int children = getNumberOfChildren();
        // Zero children and two or more children both fail. The message names the expected
        // extensionService child.
        if (children != 1) {
            final String pattern = "The bundle \"{0}\" has a <{1}> element that does not contain exactly one nested <{2}> element"; //$NON-NLS-1$
            final String bundleSymbolicName = getBundleSymbolicName();
            final String elementName = getElementName();
            final String childName = "extensionService"; //$NON-NLS-1$
            final String message = NLS.bind(pattern, bundleSymbolicName, new Object[] { elementName, childName });
            throw new IllegalArgumentException(message);
        }
    }

    @Override
	protected IExtensionServiceElementDescriptor<IDiagnostic> createExtensionServiceElementDescriptor(IConfigurationElement element) {
		// Builds the service descriptor typed to IDiagnostic for the nested element before its
		// prerequisites are adjusted.
		IExtensionServiceElementDescriptor<IDiagnostic> serviceDescriptor = new ExtensionServiceElementDescriptor<IDiagnostic>(element, IDiagnostic.class);
		addRequiredPrerequisiteServicesOfAbstractDiagnostic(serviceDescriptor);
		return serviceDescriptor;
	}
	
	private void addRequiredPrerequisiteServicesOfAbstractDiagnostic(IExtensionServiceElementDescriptor<IDiagnostic> descriptor) {
		boolean add = false;
		try {
			Class<IDiagnostic> implementationClass = descriptor.getImplementationClass();
			add = AbstractDiagnostic.class.isAssignableFrom(implementationClass);
		} catch (ClassNotFoundException exception) {
	    	String message = exception.getMessage();
	    	logError(message, exception);
		}
		if (!add) return;
		// The prerequisites come from AbstractDiagnostic itself, so every subclass gets the same
		// list added.
		List<Class<?>> requiredPrerequisiteServiceClasses = AbstractDiagnostic.getRequiredPrerequisiteServiceClasses();
		for (Class requiredPrerequisiteServiceClass : requiredPrerequisiteServiceClasses) {
			descriptor.addRequiredPrerequisiteService(requiredPrerequisiteServiceClass);
		}
	}
}
