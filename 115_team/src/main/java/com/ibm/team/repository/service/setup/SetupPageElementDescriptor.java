/*
 * Builds a tree of typed descriptors from the configuration element of a setup page and its nested
 * children, with one inner class for each element kind. Each descriptor wraps an
 * IConfigurationElement and reads its attributes through getAttribute. In processChild, each
 * descriptor turns the child names it recognizes into nested descriptors, held in single fields,
 * ordered lists or maps keyed by id or server mode, and passes every other child to the base
 * class. Visitors walk the tree through accept: container elements report visitEnter before their
 * children and visitLeave after them, and leaf elements report a single visit. Each element walks
 * its children in a fixed order. The nested descriptor classes are inner classes, so each one
 * exists only within an enclosing SetupPageElementDescriptor, whose attributes some of them read.
 */
package com.ibm.team.repository.service.setup;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Represents:
 * <ul>
 * <li><code>&lt;setupPageDescriptor&gt;</code></li>
 * <li><code>&lt;services&gt;</code></li>
 * <li><code>&lt;service&gt;</code></li>
 * <li><code>&lt;context&gt;</code></li>
 * <li><code>&lt;target&gt;</code></li>
 * <li><code>&lt;progress&gt;</code></li>
 * <li><code>&lt;filterSet&gt;</code></li>
 * <li><code>&lt;filter&gt;</code></li>
 * <li><code>&lt;option&gt;</code></li>
 * <li><code>&lt;selectionGroup&gt;</code></li>
 * <li><code>&lt;arguments&gt;</code></li>
 * <li><code>&lt;argument&gt;</code></li>
 * <li><code>&lt;properties&gt;</code></li>
 * <li><code>&lt;configurationChange&gt;</code></li>
 * <li><code>&lt;selection&gt;</code></li>
 * <li><code>&lt;choices&gt;</code></li>
 * <li><code>&lt;confirmation&gt;</code></li>
 * <li><code>&lt;configArguments&gt;</code></li>
 * <li><code>&lt;configArgument&gt;</code></li>
 * <li><code>&lt;global&gt;</code></li>
 * <li><code>&lt;test&gt;</code></li>
 * <li><code>&lt;testResult&gt;</code></li>
 * <li><code>&lt;restrictions&gt;</code></li>
 * <li><code>&lt;restriction&gt;</code></li>
 * <li><code>&lt;parameters&gt;</code></li>
 * <li><code>&lt;parameter&gt;</code></li>
 * </ul>
 *
 */
public class SetupPageElementDescriptor extends AbstractElementDescriptor {

    /**
     * Callbacks for walking the descriptor tree. Container elements call visitEnter before
     * forwarding to their children and visitLeave afterwards, so an implementation can keep a
     * stack of the current context. Leaf elements (global, argument, configArgument, restriction,
     * selectionGroup, parameter and progress) get only a single visit call. The element kinds
     * configArguments, properties, filterSet, context and target have no callback here.
     */
    public static interface ISetupPageElementDescriptorVisitor {
        void visitEnter(ConfigurationChangeElementDescriptor descriptor);
        void visitLeave(ConfigurationChangeElementDescriptor descriptor);
        void visitEnter(SelectionElementDescriptor descriptor);
        void visitLeave(SelectionElementDescriptor descriptor);
        void visit(GlobalElementDescriptor descriptor);
        void visitEnter(ConfirmationElementDescriptor descriptor);
        void visitLeave(ConfirmationElementDescriptor descriptor);
        void visit(ArgumentElementDescriptor descriptor);
        void visit(ConfigArgumentElementDescriptor descriptor);
        void visitEnter(PropertyElementDescriptor descriptor);
        void visitLeave(PropertyElementDescriptor descriptor);
        void visitEnter(RestrictionsElementDescriptor descriptor);
        void visitLeave(RestrictionsElementDescriptor descriptor);
        void visit(RestrictionElementDescriptor descriptor);
        void visitEnter(OptionElementDescriptor descriptor);
        void visitLeave(OptionElementDescriptor descriptor);
        void visitEnter(ChoicesElementDescriptor descriptor);
        void visitLeave(ChoicesElementDescriptor descriptor);
        void visit(SelectionGroupElementDescriptor descriptor);
        void visitEnter(ServicesElementDescriptor descriptor);
        void visitLeave(ServicesElementDescriptor descriptor);
        void visitEnter(ServiceElementDescriptor descriptor);
        void visitLeave(ServiceElementDescriptor descriptor);
        void visitEnter(SetupPageElementDescriptor descriptor);
        void visitLeave(SetupPageElementDescriptor descriptor);
        void visitEnter(ParametersElementDescriptor descriptor);
        void visitLeave(ParametersElementDescriptor descriptor);
        void visitEnter(ArgumentsElementDescriptor descriptor);
        void visitLeave(ArgumentsElementDescriptor descriptor);
        void visit(ParameterElementDescriptor descriptor);
        void visit(ProgressElementDescriptor descriptor);
        void visitEnter(TestResultElementDescriptor descriptor);
        void visitLeave(TestResultElementDescriptor descriptor);
        void visitEnter(TestableElementDescriptor descriptor);
        void visitLeave(TestableElementDescriptor descriptor);
    }

    /*package*/ static interface IVisitableElementDescriptor {
        /**
         * AbstractSetupPageChildElementDescriptor implements this with an empty body. Subclasses
         * override it to report themselves and then forward to their children, so a type without
         * an override is silently skipped during a walk.
         */
        void accept(ISetupPageElementDescriptorVisitor visitor);
    }

    /**
     * Represents <code>&lt;parameter&gt;</code>.
     *
     */
    public static interface IParameterDescriptor {
        String getName();
        String getDisplayName();
        String getDefaultValue();
        String getDescription();
        /**
         * The shown implementation reads a missing validationOnly attribute as false.
         */
        boolean getValidationOnly();
        /**
         * The shown implementation returns notSensitive when the sensitivity attribute is absent.
         */
        String getSensitivity();
    }

    /**
     * Represents <code>&lt;property&gt;</code>.
     *
     */
    public static interface IPropertyDescriptor extends IParameterDescriptor {
        /**
         * Reads the serviceImpl attribute. AbstractPropertyDescriptor checks it as set unless the
         * element is marked validation-only.
         */
        String getServiceImplementation();
    }

    /**
     * Collects the filter children of a filterSet element. It extends AbstractElementDescriptor
     * directly and has no accept method, so visitor walks never reach it; callers get it through
     * getClientFilter on the page descriptor.
     */
    public class FilterSetElementDescriptor extends AbstractElementDescriptor {

        protected FilterSetElementDescriptor(
                final IConfigurationElement element) {
            super(element, ELEMENT_FILTER_SET);
        }

        /**
         * Filters in document order. The list stays null until the first filter child arrives or
         * getFilters is first called.
         */
        private List<FilterElementDescriptor> clients;

        @Override
        protected void checkElement() {
            super.checkElement();
            // Adds the base class children check on top of the standard element check.
            checkHasChildren();
        }

        @Override
        protected void processChild(final IConfigurationElement child) {
            final String name = child.getName();
            // Only children named filter become FilterElementDescriptors, appended in the order
            // they appear. Any other child name goes to the base class.
            if (name.equals(SetupPageElementDescriptor.ELEMENT_FILTER)) {
                getFilters().add(
                        new FilterElementDescriptor(child));
            } else {
                super.processChild(child);
            }
        }

        /**
         * Never returns null: an empty list is created on the first call and the same mutable list
         * is returned afterwards, so anything a caller adds changes this descriptor's contents.
         */
        public List<FilterElementDescriptor> getFilters() {
            if (clients == null) {
                clients = new ArrayList<FilterElementDescriptor>();
            }
            return clients;
        }
    }

    /**
     * A single filter entry whose only data is its name attribute, which checkElement passes to
     * checkAttributeIsSet.
     */
    public class FilterElementDescriptor extends AbstractElementDescriptor {

        protected FilterElementDescriptor(final IConfigurationElement element) {
            super(element, ELEMENT_FILTER);
        }

        public String getName() {
            return getAttribute(ATTRIBUTE_NAME);
        }

        protected void checkElement() {
            super.checkElement();
            checkAttributeIsSet(getName(), ATTRIBUTE_NAME);
        }

    }

    /**
     * Represents <code>&lt;parameters&gt;</code>.
     *
     */
    public class ParametersElementDescriptor extends AbstractSetupPageChildElementDescriptor {
        /**
         * Parameter children in document order, created lazily by getParameterDescriptors.
         */
        private List<ParameterElementDescriptor> parameters;

        protected ParametersElementDescriptor(final IConfigurationElement element) {
            super(element, ELEMENT_PARAMETERS);
        }

        @Override
        protected void processChild(final IConfigurationElement child) {
            final String name = child.getName();
            // Each parameter child is appended in order, and duplicates by name are kept as
            // separate entries.
            if (name.equals(ELEMENT_PARAMETER)) {
                getParameterDescriptors().add(new ParameterElementDescriptor(child));
            } else {
                super.processChild(child);
            }
        }

        /**
         * Creates the list on first use, so accept can iterate even when no parameter child was
         * seen.
         */
        public List<ParameterElementDescriptor> getParameterDescriptors() {
            if (parameters == null) {
                parameters = new ArrayList<ParameterElementDescriptor>();
            }
            return parameters;
        }

        @Override
        protected void checkElement() {
            super.checkElement();
            checkHasChildren();
        }

        /**
         * Order of calls: enter, then each parameter in document order, then leave. With no
         * parameters, enter and leave still fire back to back.
         */
        public void accept(final ISetupPageElementDescriptorVisitor visitor) {
            visitor.visitEnter(this);
            for (final ParameterElementDescriptor parm : getParameterDescriptors()){
                parm.accept(visitor);
            }
            visitor.visitLeave(this);
        }
    }

    /**
     * Represents <code>&lt;parameter&gt;</code>.
     *
     */
    public class ParameterElementDescriptor extends AbstractSetupPageChildElementDescriptor implements IParameterDescriptor{

        /**
         * This public two-argument form lets subclasses reuse the parameter attribute readers
         * under another element name. AbstractPropertyDescriptor uses it for property and
         * selection elements.
         */
        public ParameterElementDescriptor(final IConfigurationElement element, final String name) {
            super(element, name);
        }

        protected ParameterElementDescriptor(final IConfigurationElement element) {
            this(element, ELEMENT_PARAMETER);
        }

        public String getName() {
            return getAttribute(ATTRIBUTE_NAME);
        }

        public String getDisplayName() {
            return getAttribute(ATTRIBUTE_DISPLAYNAME);
        }

        public String getDefaultValue() {
            return getAttribute(ATTRIBUTE_DEFAULT);
        }

        public String getDescription() {
            return getAttribute(ATTRIBUTE_DESCRIPTION);
        }

        /**
         * A missing attribute defaults to the string false. Boolean.parseBoolean yields true only
         * for true in any letter case, so validationOnly="True" reads as true, while "yes" reads
         * as false.
         */
        public boolean getValidationOnly() {
            final String validationOnlyString = getAttribute(ATTRIBUTE_VALIDATION_ONLY, Boolean.toString(false));
            return Boolean.parseBoolean(validationOnlyString);
        }

        /**
         * Sensitivity falls back to notSensitive when the attribute is absent.
         */
        public String getSensitivity() {
            return getAttribute("sensitivity", "notSensitive"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        @Override
        protected void checkElement() {
            super.checkElement();
            checkAttributeIsSet(getName(), ATTRIBUTE_NAME);
        }

        /**
         * A parameter is a leaf, so it gets a single visit(ParameterElementDescriptor). Subclasses
         * that need a different callback override this.
         */
        public void accept(final ISetupPageElementDescriptorVisitor visitor) {
            visitor.visit(this);
        }

        @Override
        public void printOn(final StringBuffer buffer) {
            // Appends this element's fields before the base class output. Sensitivity is not
            // included in this output.
            buffer.append(String.format("[name: %s, displayName: %s, defaultValue: %s, description: %s, validationOnly: %s]", getName(), getDisplayName(), getDefaultValue(), getDescription(), getValidationOnly()));
            super.printOn(buffer);
        }
    }

    /**
     * Represents <code>&lt;services&gt;</code>.
     *
     */
    public class ServicesElementDescriptor extends AbstractSetupPageChildElementDescriptor {

        /**
         * Service children in document order, created lazily by getServiceDescriptors.
         */
        private List<SetupPageElementDescriptor.ServiceElementDescriptor> svcs;
        /**
         * At most one configuration change is held. A second configurationChange child replaces
         * the first.
         */
        private SetupPageElementDescriptor.ConfigurationChangeElementDescriptor configChange;

        protected ServicesElementDescriptor(final IConfigurationElement element) {
            super(element, ELEMENT_SERVICES);
        }

        @Override
        protected void checkElement() {
            super.checkElement();
            checkHasChildren();
        }

        @Override
        protected void processChild(final IConfigurationElement child) {
            final String name = child.getName();
            // Each service child is appended in order, but each configurationChange child
            // overwrites the field, so only the last one survives.
            if (name.equals(ELEMENT_SERVICE)) {
                getServiceDescriptors().add(
                        new SetupPageElementDescriptor.ServiceElementDescriptor(child));
            } else if (name.equals(ELEMENT_CONFIGURATION_CHANGE)) {
                configChange = new SetupPageElementDescriptor.ConfigurationChangeElementDescriptor(
                        child);
            } else {
                super.processChild(child);
            }
        }

        public List<SetupPageElementDescriptor.ServiceElementDescriptor> getServiceDescriptors() {
            if (svcs == null) {
                svcs = new ArrayList<SetupPageElementDescriptor.ServiceElementDescriptor>();
            }

            return svcs;
        }

        /**
         * Walks all services in document order and then the optional configuration change. The
         * configuration change is always visited after the services, wherever it appeared in the
         * XML.
         */
        public void accept(final ISetupPageElementDescriptorVisitor visitor) {
            visitor.visitEnter(this);
            for (final SetupPageElementDescriptor.ServiceElementDescriptor service : getServiceDescriptors()) {
                service.accept(visitor);
            }
            if (configChange != null) {
                configChange.accept(visitor);
            }
            visitor.visitLeave(this);
        }

        /**
         * Returns null when the services element had no configurationChange child.
         * AbstractServicesElementContainer.hasConfigurationChange relies on this.
         */
        public SetupPageElementDescriptor.ConfigurationChangeElementDescriptor getConfigurationChangeDescriptor() {
            return configChange;
        }

    }

    /**
     * Represents <code>&lt;service&gt;</code>.
     *
     */
    public class ServiceElementDescriptor extends AbstractSetupPageChildElementDescriptor {

        /**
         * Attribute names local to the service element; the shared attribute names are the
         * constants on the enclosing class.
         */
        public final static String ATTRIBUTE_METHOD = "method"; //$NON-NLS-1$
        public final static String ATTRIBUTE_EXPECTED_RESPONSE = "expectedResponse"; //$NON-NLS-1$

        /**
         * Each of these three fields holds at most one child, and a repeated child element
         * replaces the earlier one.
         */
        private ParametersElementDescriptor parameters;
        private ArgumentsElementDescriptor arguments;
        private ProgressElementDescriptor progress;

        protected ServiceElementDescriptor(final IConfigurationElement element) {
            super(element, ELEMENT_SERVICE);
        }

        @Override
        protected void checkElement() {
            super.checkElement();
            // Of the service attributes, only url is passed to checkAttributeIsSet here; method,
            // expectedResponse and validationUrl get no check.
            checkAttributeIsSet(getUrl(), ATTRIBUTE_URL);
        }

        public String getMethod() {
            return getAttribute(ATTRIBUTE_METHOD);
        }

        public String getUrl() {
            return getAttribute(ATTRIBUTE_URL);
        }

        public String getExpectedResponse() {
            return getAttribute(ATTRIBUTE_EXPECTED_RESPONSE);
        }

        public String getDescription() {
            return getAttribute(ATTRIBUTE_DESCRIPTION);
        }

        public String getValidationUrl() {
            return getAttribute(ATTRIBUTE_VALIDATION_URL);
        }

        /**
         * When the attribute is absent the answer is true. Otherwise it is parsed, so "false"
         * gives false, and any value other than true in some letter case (for example "no") also
         * gives false.
         */
        public boolean mustPassValidation() {
            final String answer = getAttribute(ATTRIBUTE_MUST_PASS_VALIDATION);
            return answer == null ? true : Boolean.parseBoolean(answer);
        }

        @Override
        protected void processChild(final IConfigurationElement child) {
            final String name = child.getName();
            if (name.equals(ELEMENT_ARGUMENTS)) {
                arguments = new ArgumentsElementDescriptor(child);
            } else if (name.equals(ELEMENT_PARAMETERS)) {
                parameters = new ParametersElementDescriptor(child);
            } else if (name.equals(ELEMENT_PROGRESS)) {
                progress = new ProgressElementDescriptor(child);
            } else {
                super.processChild(child);
            }
        }

        public ArgumentsElementDescriptor getArgumentsDescriptor() {
            return arguments;
        }

        /**
         * Despite its name, this returns the parameters child, because a service nests parameters
         * rather than properties. It returns null when that child is absent.
         */
        public ParametersElementDescriptor getPropertiesDescriptor() {
            return parameters;
        }

        /**
         * Order of calls: enter, then arguments, parameters and progress when present, then leave,
         * with trace logging before and after. A service with none of those children still
         * produces the enter and leave pair.
         */
        public void accept(final ISetupPageElementDescriptorVisitor visitor) {
            LOGGER.trace(String.format(
                    "Entering ServiceElementDescriptor#accept -%nvisitor: %s%nthis: %s",
                    visitor, toString()));
            visitor.visitEnter(this);
            if (arguments != null) {
                arguments.accept(visitor);
            }
            if (parameters != null) {
                parameters.accept(visitor);
            }
            if (progress != null) {
                progress.accept(visitor);
            }
            visitor.visitLeave(this);
            LOGGER.trace(String.format(
                    "Leaving ServiceElementDescriptor#accept -%nvisitor: %s",
                    visitor));
        }
    }

    /**
     * Represents <code>&lt;configArguments&gt;</code>.
     *
     */
    public class ConfigArgumentsElementDescriptor extends AbstractSetupPageChildElementDescriptor {

        /**
         * configArgument children in document order, created lazily by
         * getConfigArgumentDescriptors.
         */
        private List<ConfigArgumentElementDescriptor> arguments;

        protected ConfigArgumentsElementDescriptor(final IConfigurationElement element) {
            super(element, ELEMENT_CONFIG_ARGUMENTS);
        }

        @Override
        protected void processChild(final IConfigurationElement child) {
            final String name = child.getName();
            if (name.equals(ELEMENT_CONFIG_ARGUMENT)) {
                getConfigArgumentDescriptors().add(new ConfigArgumentElementDescriptor(child));
            } else {
                super.processChild(child);
            }
        }

        /**
         * Creates the list on first use, so callers and accept never see null.
         */
        public List<ConfigArgumentElementDescriptor> getConfigArgumentDescriptors() {
            if (arguments == null) {
                arguments = new ArrayList<ConfigArgumentElementDescriptor>();
            }
            return arguments;
        }

        /**
         * There is no enter or leave call, because the visitor has no configArguments callbacks.
         * Each configArgument is reported as if it sat directly inside the enclosing
         * configurationChange.
         */
        public void accept(final ISetupPageElementDescriptorVisitor visitor) {
            for (final ConfigArgumentElementDescriptor argument : getConfigArgumentDescriptors()) {
                argument.accept(visitor);
            }
        }

    }
    /**
     * Represents <code>&lt;arguments&gt;</code>.
     *
     */
    public class ArgumentsElementDescriptor extends AbstractSetupPageChildElementDescriptor {

        /**
         * Argument children in document order, created lazily by getArgumentDescriptors.
         */
        private List<ArgumentElementDescriptor> arguments;

        protected ArgumentsElementDescriptor(final IConfigurationElement element) {
            super(element, ELEMENT_ARGUMENTS);
        }

        @Override
        protected void processChild(final IConfigurationElement child) {
            final String name = child.getName();
            // Only argument children are collected here. A configArgument is handled by
            // ConfigArgumentsElementDescriptor instead.
            if (name.equals(ELEMENT_ARGUMENT)) {
                getArgumentDescriptors().add(new ArgumentElementDescriptor(child));
            } else {
                super.processChild(child);
            }
        }

        public List<ArgumentElementDescriptor> getArgumentDescriptors() {
            if (arguments == null) {
                arguments = new ArrayList<ArgumentElementDescriptor>();
            }
            return arguments;
        }

        /**
         * Order of calls: enter, then each argument in document order, then leave.
         */
        public void accept(final ISetupPageElementDescriptorVisitor visitor) {
            visitor.visitEnter(this);
            for (final ArgumentElementDescriptor argument : getArgumentDescriptors()){
                argument.accept(visitor);
            }
            visitor.visitLeave(this);
        }
    }

    /**
     * Represents <code>&lt;configArgument&gt;</code>.
     *
     */
    public class ConfigArgumentElementDescriptor extends ArgumentElementDescriptor {

        /**
         * Reuses the argument constructor with the configArgument element name, so it inherits the
         * name check and getArgValue, which maps a missing value to the empty string.
         */
        protected ConfigArgumentElementDescriptor(final IConfigurationElement element) {
            super(element, ELEMENT_CONFIG_ARGUMENT);
        }

        public String getServiceImplementation() {
            return getAttribute(ATTRIBUTE_SERVICE_IMPL);
        }

        /**
         * Uses the same rule as parameters: an absent attribute means false, and only true in any
         * letter case gives true.
         */
        public boolean getValidationOnly() {
            return Boolean.parseBoolean(getAttribute(ATTRIBUTE_VALIDATION_ONLY, Boolean.toString(false)));
        }

        @Override
        protected void checkElement() {
            // The inherited name check runs first. serviceImpl is then checked only for elements
            // that are not validation-only. For example, validationOnly="true" with no serviceImpl
            // passes this step, while a configArgument with no validationOnly attribute must have
            // serviceImpl set.
            super.checkElement();
            if (!getValidationOnly()) {
                checkAttributeIsSet(getServiceImplementation(), ATTRIBUTE_SERVICE_IMPL);
            }
        }

        /**
         * This override is needed because Java picks the visit overload from the compile-time type
         * of this. Without it, the inherited accept would call visit(ArgumentElementDescriptor).
         */
        @Override
        public void accept(final ISetupPageElementDescriptorVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * Represents <code>&lt;argument&gt;</code>.
     *
     */
    public class ArgumentElementDescriptor extends AbstractSetupPageChildElementDescriptor {

        protected ArgumentElementDescriptor(final IConfigurationElement element) {
            this(element, ELEMENT_ARGUMENT);
        }

        protected ArgumentElementDescriptor(final IConfigurationElement element, final String name) {
            super(element, name);
        }

        public String getName() {
            return getAttribute(ATTRIBUTE_NAME);
        }

        /**
         * Callers never get null from here. A missing value attribute comes back as the empty
         * string.
         */
        public String getArgValue() {
            String argValue = getAttribute(ATTRIBUTE_VALUE);
            if (argValue == null) {
                // The attribute "value" is optional.
                // Convert a null value to the empty string.
                argValue = ""; //$NON-NLS-1$
            }
            return argValue;
        }

        @Override
        protected void checkElement() {
            super.checkElement();
            checkAttributeIsSet(getName(), ATTRIBUTE_NAME);
        }

        @Override
        public void accept(final ISetupPageElementDescriptorVisitor visitor) {
            visitor.visit(this);
        }

        @Override
        protected void printOn(final StringBuffer buffer) {
            // Unlike most printOn overrides in this class, this one writes the base output first
            // and its own fields afterwards.
            super.printOn(buffer);
            buffer.append(String.format("name: %s, value: %s", getName(), getValue()));
        }
    }

    /**
     * Common base for the visitable child descriptors. It passes the element and its expected
     * element name to AbstractElementDescriptor and supplies an empty accept. Context and target
     * do not override accept, so a walk never reaches them.
     */
    abstract class AbstractSetupPageChildElementDescriptor extends AbstractElementDescriptor implements
            IVisitableElementDescriptor {

        protected AbstractSetupPageChildElementDescriptor(final IConfigurationElement element, final String name) {
            super(element, name);
        }

        public void accept(final ISetupPageElementDescriptorVisitor visitor) {
        }

        @Override
        protected void printOn(final StringBuffer stringBuffer) {
            // Prefixes every child descriptor's printed form with its wrapped configuration
            // element. Subclass overrides call this through super.
            stringBuffer.append(String.format("[element: %s]", getElement()));
            super.printOn(stringBuffer);
        }
    }

    /**
     * Represents <code>&lt;configurationChange&gt;</code>.
     *
     */
    public class ConfigurationChangeElementDescriptor extends AbstractSetupPageChildElementDescriptor {
        /**
         * Attribute name local to configurationChange; getType reads it and returns null when it
         * is absent.
         */
        public final static String ATTRIBUTE_TYPE = "type"; //$NON-NLS-1$

        /**
         * Each of these fields holds at most one child of its kind. A repeated element replaces
         * the earlier one, and an absent element leaves the field null.
         */
        private PropertiesElementDescriptor properties;
        private SelectionElementDescriptor selection;
        private ConfigArgumentsElementDescriptor arguments;
        private GlobalElementDescriptor global;
        private TestableElementDescriptor test;

        protected ConfigurationChangeElementDescriptor(final IConfigurationElement element) {
            super(element, ELEMENT_CONFIGURATION_CHANGE);
        }

        public String getType() {
            return getAttribute(ATTRIBUTE_TYPE);
        }

        /**
         * True exactly when a selection child was processed, which is the same as
         * getSelectionElementDescriptor returning a non-null value.
         */
        public boolean isSelection() {
            if (selection != null) {
                return true;
            }
            return false;
        }

        @Override
        protected void processChild(final IConfigurationElement child) {
            final String name = child.getName();
            if (name.equals(SetupPageElementDescriptor.ELEMENT_PROPERTIES)) {
                properties = new PropertiesElementDescriptor(child);
            } else if (name.equals(SetupPageElementDescriptor.ELEMENT_SELECTION)) {
                selection = new SelectionElementDescriptor(child);
            } else if (name.equals(SetupPageElementDescriptor.ELEMENT_CONFIG_ARGUMENTS)) {
                arguments = new ConfigArgumentsElementDescriptor(child);
            } else if(name.equals(SetupPageElementDescriptor.ELEMENT_GLOBAL)) {
                global = new GlobalElementDescriptor(child);
            } else if(name.equals(SetupPageElementDescriptor.ELEMENT_TEST)) {
                test = new TestableElementDescriptor(child);
            } else {
                super.processChild(child);
            }
        }

        public SelectionElementDescriptor getSelectionElementDescriptor() {
            return selection;
        }

        public PropertiesElementDescriptor getPropertiesElementDescriptor() {
            return properties;
        }

        public ConfigArgumentsElementDescriptor getConfigArgumentsDescriptor() {
            return arguments;
        }

        public GlobalElementDescriptor getGlobalDescriptor() {
            return global;
        }

        /**
         * Looks up a selection that the global element registered under the given id. It returns
         * null both when there is no global child and when no selection has that id.
         */
        public SelectionElementDescriptor getGlobalSelectionGroup(final String id) {
            return global != null ? global.getSelectionDescriptor(id) : null;
        }

        public TestableElementDescriptor getTestableDescriptor() {
            return test;
        }

        public String getValidationUrlOverride() {
            return getAttribute(ATTRIBUTE_VALIDATION_URL_OVERRIDE);
        }

        /**
         * Fixed order of calls: enter, then configArguments, properties, global, test and
         * selection (each only when present), then leave. configArguments and properties add no
         * enter or leave calls of their own, so their children appear directly between this
         * element's enter and leave.
         */
        @Override
        public void accept(final ISetupPageElementDescriptorVisitor visitor) {
            visitor.visitEnter(this);
            if (arguments != null) {
                arguments.accept(visitor);
            }
            if (properties != null) {
                properties.accept(visitor);
            }
            if(global != null) {
                global.accept(visitor);
            }
            if (test != null) {
                test.accept(visitor);
            }
            if (selection != null) {
                selection.accept(visitor);
            }
            visitor.visitLeave(this);
        }

    }

    /**
     * A parameter that also carries a serviceImpl attribute. It is shared by property and
     * selection elements.
     */
    public abstract class AbstractPropertyDescriptor extends ParameterElementDescriptor implements IPropertyDescriptor{

        protected AbstractPropertyDescriptor(final IConfigurationElement element, final String name) {
            super(element, name);
        }

        public String getServiceImplementation() {
            return getAttribute(ATTRIBUTE_SERVICE_IMPL);
        }

        @Override
        protected void checkElement() {
            super.checkElement();
            // The check runs only when the validationOnly string is exactly "false", and an absent
            // attribute defaults to that string. For example, no attribute means serviceImpl is
            // checked, and "true" means it is skipped. Because the comparison is case-sensitive,
            // "FALSE" also skips the check, whereas ConfigArgumentElementDescriptor parses the
            // value with parseBoolean.
            if (getAttribute(ATTRIBUTE_VALIDATION_ONLY, Boolean.toString(false)).equals(Boolean.toString(false))) {
                checkAttributeIsSet(getServiceImplementation(), ATTRIBUTE_SERVICE_IMPL);
            }
        }

        @Override
        public void printOn(final StringBuffer buffer) {
            // Writes serviceImpl first, then the parameter fields and the base output through
            // super.
            buffer.append(String.format("[serviceImplementation: %s]", getServiceImplementation()));
            super.printOn(buffer);
        }
    }

    public class PropertyElementDescriptor extends AbstractPropertyDescriptor implements IPropertyDescriptor {

        /**
         * The optional restrictions child, null when absent. A second restrictions element
         * replaces the first.
         */
        private RestrictionsElementDescriptor restrictions;

        protected PropertyElementDescriptor(final IConfigurationElement element) {
            super(element, ELEMENT_PROPERTY);
        }

        @Override
        protected void processChild(final IConfigurationElement child) {
            final String name = child.getName();
            if (name.equals(ELEMENT_RESTRICTIONS)) {
                restrictions = new RestrictionsElementDescriptor(child);
            } else {
                super.processChild(child);
            }
        }

        /**
         * Overrides the parameter leaf behaviour so that a property is a container: enter, then
         * its restrictions when present, then leave.
         */
        public void accept(final ISetupPageElementDescriptorVisitor visitor) {
            visitor.visitEnter(this);
            if (restrictions != null) {
                restrictions.accept(visitor);
            }
            visitor.visitLeave(this);
        }

        public RestrictionsElementDescriptor getRestrictions() {
            return restrictions;
        }

        @Override
        public void printOn(final StringBuffer buffer) {
            // restrictions is printed through its own toString and shows as null when absent.
            buffer.append(String.format("[restrictions: %s]", restrictions));
            super.printOn(buffer);
        }
    }

    /**
     * Represents <code>&lt;selection&gt;</code>.
     *
     */
    public class SelectionElementDescriptor extends AbstractPropertyDescriptor {

        /**
         * Both children are optional and single. A repeated choices or confirmation element
         * replaces the earlier one.
         */
        private ChoicesElementDescriptor choices;
        private ConfirmationElementDescriptor confirmation;

        protected SelectionElementDescriptor(final IConfigurationElement element) {
            super(element, ELEMENT_SELECTION);
        }

        @Override
        protected void checkElement() {
            super.checkElement();
            // Besides the serviceImpl rule inherited from AbstractPropertyDescriptor, a selection
            // also goes through the base class children check.
            checkHasChildren();
        }

        @Override
        protected void processChild(final IConfigurationElement child) {
            final String name = child.getName();
            if (name.equals(SetupPageElementDescriptor.ELEMENT_CONFIRMATION)) {
                confirmation = new ConfirmationElementDescriptor(child);
            } else if (name.equals(SetupPageElementDescriptor.ELEMENT_CHOICES)) {
                choices = new ChoicesElementDescriptor(child);
            } else {
                super.processChild(child);
            }
        }

        public ChoicesElementDescriptor getChoicesElementDescriptor() {
            return choices;
        }

        public ConfirmationElementDescriptor getConfirmationElementDescriptor() {
            return confirmation;
        }

        /**
         * Order of calls: enter, then choices, then confirmation, then leave. The confirmation's
         * true and false descriptors are reported through the option callbacks.
         */
        @Override
        public void accept(final ISetupPageElementDescriptorVisitor visitor) {
            visitor.visitEnter(this);
            if (choices != null) {
                choices.accept(visitor);
            }
            if (confirmation != null) {
                confirmation.accept(visitor);
            }
            visitor.visitLeave(this);
        }

        /**
         * A selection inside global is stored under this id, and one without an id is dropped
         * there.
         */
        public String getId() {
            return getAttribute(ATTRIBUTE_ID);
        }
    }

    /**
     * Represents <code>&lt;choices&gt;</code>.
     *
     */
    public class ChoicesElementDescriptor extends AbstractSetupPageChildElementDescriptor {

        /**
         * Option children in document order, created lazily by getOptionElementDescriptors.
         */
        private List<OptionElementDescriptor> options;

        protected ChoicesElementDescriptor(final IConfigurationElement element) {
            super(element, ELEMENT_CHOICES);
        }

        @Override
        protected void checkElement() {
            super.checkElement();
            checkHasChildren();
        }

        @Override
        protected void processChild(final IConfigurationElement child) {
            final String name = child.getName();
            if (name.equals(SetupPageElementDescriptor.ELEMENT_OPTION)) {
                // Each option child is appended in the order it appears, so a walk sees options in
                // the same order as the XML.
                getOptionElementDescriptors().add(
                        new OptionElementDescriptor(child));
            } else {
                super.processChild(child);
            }
        }

        public List<SetupPageElementDescriptor.OptionElementDescriptor> getOptionElementDescriptors() {
            if (options == null) {
                options = new ArrayList<SetupPageElementDescriptor.OptionElementDescriptor>();
            }
            return options;
        }

        /**
         * Order of calls: enter, each option in order (each with its own enter and leave), then
         * leave.
         */
        @Override
        public void accept(final ISetupPageElementDescriptorVisitor visitor) {
            visitor.visitEnter(this);
            for (final OptionElementDescriptor option : getOptionElementDescriptors()) {
                option.accept(visitor);
            }
            visitor.visitLeave(this);
        }
    }

    /**
     * Represents <code>&lt;confirmation&gt;</code>.
     *
     */
    public class ConfirmationElementDescriptor extends AbstractSetupPageChildElementDescriptor {
        @Override
        protected void processChild(final IConfigurationElement child) {
            final String name = child.getName();
            if (name.equals(SetupPageElementDescriptor.ELEMENT_TRUE)) {
                // The true and false children become option descriptors whose option value is
                // fixed. A repeated true or false element replaces the earlier one.
                trueChoice = new TrueConfirmationPropertyDescriptor(child);
            } else if (name.equals(SetupPageElementDescriptor.ELEMENT_FALSE)) {
                falseChoice = new FalseConfirmationPropertyDescriptor(child);
            } else {
                super.processChild(child);
            }
        }

        /**
         * These fields are declared after processChild, but they are still ordinary instance
         * fields that start out null.
         */
        private TrueConfirmationPropertyDescriptor trueChoice;
        private FalseConfirmationPropertyDescriptor falseChoice;

        protected ConfirmationElementDescriptor(final IConfigurationElement element) {
            super(element, ELEMENT_CONFIRMATION);
        }

        public TrueConfirmationPropertyDescriptor getTrueDescriptor() {
            return trueChoice;
        }

        public FalseConfirmationPropertyDescriptor getFalseDescriptor() {
            return falseChoice;
        }

        /**
         * Walks the true choice and then the false choice, each when present. Neither overrides
         * accept, so both reach the visitor as OptionElementDescriptor enter and leave calls.
         */
        @Override
        public void accept(final ISetupPageElementDescriptorVisitor visitor) {
            visitor.visitEnter(this);
            if (trueChoice != null) {
                trueChoice.accept(visitor);
            }
            if (falseChoice != null) {
                falseChoice.accept(visitor);
            }
            visitor.visitLeave(this);
        }
    }

    /**
     * A container holding a nested <code>&lt;services&gt;</code> element, used by
     * <code>&lt;option&gt;</code> and <code>&lt;testResult&gt;</code>.
     *
     */
    public abstract class AbstractServicesElementContainer extends AbstractSetupPageChildElementDescriptor {

        /**
         * The nested services element, null when absent. A second services child replaces the
         * first.
         */
        private ServicesElementDescriptor svcs;

        protected AbstractServicesElementContainer(
                final IConfigurationElement element, final String name) {
            super(element, name);
        }

        @Override
        protected void processChild(final IConfigurationElement child) {
            final String name = child.getName();
            if (name.equals(SetupPageElementDescriptor.ELEMENT_SERVICES)) {
                svcs = new ServicesElementDescriptor(child);
            } else {
                super.processChild(child);
            }
        }

        public ServicesElementDescriptor getServicesDescriptor() {
            return svcs;
        }

        /**
         * Only forwards to the nested services and adds no enter or leave calls of its own.
         * OptionElementDescriptor and TestResultElementDescriptor wrap this call with their own
         * callbacks.
         */
        @Override
        public void accept(final ISetupPageElementDescriptorVisitor visitor) {
            if (svcs != null) {
                svcs.accept(visitor);
            }
        }

        /**
         * True only when a services child exists and that services element itself held a
         * configurationChange.
         */
        public boolean hasConfigurationChange() {
            if (svcs != null &&
                    svcs.getConfigurationChangeDescriptor() != null) {
                return true;
            }

            return false;
        }
    }

    /**
     * Represents <code>&lt;true&gt;</code>.
     *
     */
    public class TrueConfirmationPropertyDescriptor extends OptionElementDescriptor {

        protected TrueConfirmationPropertyDescriptor(
                final IConfigurationElement element) {
            super(element, ELEMENT_TRUE);
        }

        /**
         * Always returns "true" and ignores any value attribute on the element, so the
         * confirmation's answer does not depend on the XML.
         */
        @Override
        public String getOptionValue() {
            return Boolean.TRUE.toString();
        }
    }

    /**
     * Represents <code>&lt;false&gt;</code>.
     *
     */
    public class FalseConfirmationPropertyDescriptor extends OptionElementDescriptor {

        protected FalseConfirmationPropertyDescriptor(
                final IConfigurationElement element) {
            super(element, ELEMENT_FALSE);
        }

        /**
         * Always returns "false", whatever the element's value attribute says.
         */
        @Override
        public String getOptionValue() {
            return Boolean.FALSE.toString();
        }
    }

    /**
     * Represents <code>&lt;selectionGroup&gt;</code>.
     *
     */
    public class SelectionGroupElementDescriptor extends
            AbstractSetupPageChildElementDescriptor {

        protected SelectionGroupElementDescriptor(
                final IConfigurationElement element) {
            super(element, ELEMENT_SELECTION_GROUP);
        }

        /**
         * The id attribute, which can be matched against the ids of selections registered under
         * global.
         */
        public String getId() {
            return getAttribute(ATTRIBUTE_ID);
        }

        @Override
        public void accept(final ISetupPageElementDescriptorVisitor visitor) {
            // A selectionGroup is a leaf and gets a single visit.
            visitor.visit(this);
        }
    }

    /**
     * Represents <code>&lt;option&gt;</code>.
     *
     */
    public class OptionElementDescriptor extends AbstractServicesElementContainer {

        /**
         * The optional selectionGroup child. A repeated one replaces the earlier one.
         */
        private SelectionGroupElementDescriptor selectionGroup;

        protected OptionElementDescriptor(final IConfigurationElement element) {
            this(element, ELEMENT_OPTION);
        }

        /**
         * This form is used by the true and false confirmation descriptors to reuse option
         * handling under their own element names.
         */
        protected OptionElementDescriptor(final IConfigurationElement element, final String name) {
            super(element, name);
        }

        @Override
        protected void processChild(final IConfigurationElement child) {
            // Only selectionGroup is captured here. A services child travels through
            // super.processChild to AbstractServicesElementContainer, which stores it.
            final String name = child.getName();
            if (name.equals(SetupPageElementDescriptor.ELEMENT_SELECTION_GROUP)) {
                selectionGroup = new SelectionGroupElementDescriptor(child);
            } else {
                super.processChild(child);
            }
        }

        public String getDisplayName() {
            return getAttribute(ATTRIBUTE_DISPLAYNAME);
        }

        public String getOptionValue() {
            return getAttribute(ATTRIBUTE_VALUE);
        }

        public SelectionGroupElementDescriptor getSelectionGroupDescriptor() {
            return selectionGroup;
        }

        /**
         * parseBoolean of a missing attribute is false, so an option without exit="true" (in any
         * letter case) never reports exit.
         */
        public boolean getExit() {
            return Boolean.parseBoolean(getAttribute(ATTRIBUTE_EXIT));
        }

        @Override
        public void accept(final ISetupPageElementDescriptorVisitor visitor) {
            // Order of calls: enter, then the selectionGroup when present, then the nested
            // services through super.accept, then leave.
            visitor.visitEnter(this);
            if (selectionGroup != null) {
                selectionGroup.accept(visitor);
            }
            super.accept(visitor);
            visitor.visitLeave(this);
        }
    }

    /**
     * Represents <code>&lt;properties&gt;</code>.
     *
     */
    public class PropertiesElementDescriptor extends AbstractSetupPageChildElementDescriptor {

        /**
         * Property children in document order, created lazily by getPropertyDescriptors.
         */
        private List<PropertyElementDescriptor> properties;

        protected PropertiesElementDescriptor(final IConfigurationElement element) {
            super(element, ELEMENT_PROPERTIES);
        }

        @Override
        protected void processChild(final IConfigurationElement child) {
            final String name = child.getName();
            if (name.equals(SetupPageElementDescriptor.ELEMENT_PROPERTY)) {
                getPropertyDescriptors().add(
                        new PropertyElementDescriptor(child));
            } else {
                super.processChild(child);
            }
        }

        public List<SetupPageElementDescriptor.PropertyElementDescriptor> getPropertyDescriptors() {
            if (properties == null) {
                properties = new ArrayList<SetupPageElementDescriptor.PropertyElementDescriptor>();
            }
            return properties;
        }

        @Override
        public void accept(final ISetupPageElementDescriptorVisitor visitor) {
            // There is no enter or leave here because the visitor has no properties callbacks.
            // Each property appears directly inside the enclosing configurationChange, with its
            // own enter and leave.
            for (final PropertyElementDescriptor property : getPropertyDescriptors()) {
                property.accept(visitor);
            }
        }
    }

    /**
     * Represents <code>&lt;global&gt;</code>.
     *
     */
    public class GlobalElementDescriptor extends AbstractSetupPageChildElementDescriptor {

        /**
         * Selections keyed by their id attribute. The map is created lazily and has no defined
         * iteration order.
         */
        private Map<String, SelectionElementDescriptor> selections;

        protected GlobalElementDescriptor(final IConfigurationElement element) {
            super(element, ELEMENT_GLOBAL);
        }

        @Override
        protected void processChild(final IConfigurationElement child) {
            final String name = child.getName();
            if (name.equals(SetupPageElementDescriptor.ELEMENT_SELECTION)) {
                final SelectionElementDescriptor desc = new SelectionElementDescriptor(child);
                // A selection without an id is built but then discarded, and a later selection
                // with the same id replaces the earlier entry in the map.
                final String id = desc.getId();
                if (id != null) {
                    getSelectionDescriptorMap().put(id, desc);
                }
            } else {
                super.processChild(child);
            }
        }

        public Map<String, SelectionElementDescriptor> getSelectionDescriptorMap() {
            if (selections == null) {
                selections = new HashMap<String, SelectionElementDescriptor>();
            }

            return selections;
        }

        /**
         * Returns null for an unknown id. Null is never used as a key, because selections without
         * an id are never stored.
         */
        public SelectionElementDescriptor getSelectionDescriptor(final String id) {
            return getSelectionDescriptorMap().get(id);
        }

        @Override
        public void accept(final ISetupPageElementDescriptorVisitor visitor) {
            // global is reported as a leaf, so the selections it holds are not walked. Visitors
            // that need them read getSelectionDescriptorMap or getSelectionDescriptor.
            visitor.visit(this);
        }
    }

    /**
     * Represents <code>&lt;restrictions&gt;</code>.
     *
     */
    public class RestrictionsElementDescriptor extends AbstractSetupPageChildElementDescriptor {

        /**
         * Restriction children in document order, created lazily by getRestrictionDescriptors.
         */
        private List<RestrictionElementDescriptor> restrictions;

        protected RestrictionsElementDescriptor(final IConfigurationElement element) {
            super(element, ELEMENT_RESTRICTIONS);
        }

        @Override
        protected void processChild(final IConfigurationElement child) {
            final String name = child.getName();
            if (name.equals(SetupPageElementDescriptor.ELEMENT_RESTRICTION)) {
                getRestrictionDescriptors().add(
                        new RestrictionElementDescriptor(child));
            } else {
                super.processChild(child);
            }
        }

        public List<SetupPageElementDescriptor.RestrictionElementDescriptor> getRestrictionDescriptors() {
            if (restrictions == null) {
                restrictions = new ArrayList<SetupPageElementDescriptor.RestrictionElementDescriptor>();
            }
            return restrictions;
        }

        @Override
        public void accept(final ISetupPageElementDescriptorVisitor visitor) {
            // Order of calls: enter, then each restriction in order as a leaf visit, then leave.
            visitor.visitEnter(this);
            for (final RestrictionElementDescriptor restriction : getRestrictionDescriptors()) {
                restriction.accept(visitor);
            }
            visitor.visitLeave(this);
        }
    }

    /**
     * Represents <code>&lt;restriction&gt;</code>.
     *
     */
    public class RestrictionElementDescriptor extends AbstractSetupPageChildElementDescriptor {
        protected RestrictionElementDescriptor(final IConfigurationElement element) {
            super(element, ELEMENT_RESTRICTION);
        }

        /**
         * Reads the shared value attribute and returns null when it is absent.
         */
        public String getRestrictedValue() {
            return getAttribute(ATTRIBUTE_VALUE);
        }

        public String getDisplayName() {
            return getAttribute(ATTRIBUTE_DISPLAYNAME);
        }

        /**
         * Returns false when the exit attribute is absent or holds anything other than true in
         * some letter case.
         */
        public boolean getExit() {
            return Boolean.parseBoolean(getAttribute(ATTRIBUTE_EXIT));
        }

        @Override
        public void accept(final ISetupPageElementDescriptorVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * Represents <code>&lt;progress&gt;</code>.
     *
     */
    public class ProgressElementDescriptor extends AbstractSetupPageChildElementDescriptor {

        /**
         * Attribute names local to progress. Their values are returned as raw strings and are not
         * parsed as numbers.
         */
        public final static String ATTRIBUTE_IN_PROGRESS_CODE = "inProgressCode"; //$NON-NLS-1$
        public final static String ATTRIBUTE_COMPLETION_CODE = "completionCode"; //$NON-NLS-1$

        protected ProgressElementDescriptor(final IConfigurationElement element) {
            super(element, ELEMENT_PROGRESS);
        }

        public String getUrl() {
            return getAttribute(ATTRIBUTE_URL);
        }

        public String getInProgressCode() {
            return getAttribute(ATTRIBUTE_IN_PROGRESS_CODE);
        }

        public String getCompletionCode() {
            return getAttribute(ATTRIBUTE_COMPLETION_CODE);
        }

        @Override
        public void accept(final ISetupPageElementDescriptorVisitor visitor) {
            // progress is a leaf and is visited once, after the service's arguments and
            // parameters.
            visitor.visit(this);
        }

    }

    /**
     * Represents <code>&lt;test&gt;</code>.
     *
     */
    public class TestableElementDescriptor  extends AbstractSetupPageChildElementDescriptor {

        protected TestableElementDescriptor(final IConfigurationElement element) {
            super(element, ELEMENT_TEST);
        }

        /**
         * testResult children in document order. They are reachable only through a visitor walk,
         * because their getter is private.
         */
        private List<TestResultElementDescriptor> results;

        @Override
        protected void processChild(final IConfigurationElement child) {
            final String name = child.getName();
            if (name.equals(SetupPageElementDescriptor.ELEMENT_TEST_RESULT)) {
                getTestResults().add(new TestResultElementDescriptor(child));
            } else {
                super.processChild(child);
            }
        }

        /**
         * Creates the list on first use, so accept can iterate even when no testResult child
         * appeared.
         */
        private List<TestResultElementDescriptor> getTestResults() {
            if (results == null) {
                results = new ArrayList<SetupPageElementDescriptor.TestResultElementDescriptor>();
            }
            return results;
        }

        @Override
        public void accept(final ISetupPageElementDescriptorVisitor visitor) {
            // Order of calls: enter, then each test result in order, then leave.
            visitor.visitEnter(this);
            for (final TestResultElementDescriptor result : getTestResults()) {
                result.accept(visitor);
            }
            visitor.visitLeave(this);
        }
    }

    /**
     * Represents <code>&lt;testResult&gt;</code>.
     *
     */
    public class TestResultElementDescriptor extends AbstractServicesElementContainer {

        private static final String STATUS_CODES_ATTRIBUTE = "statusCodes"; //$NON-NLS-1$

        protected TestResultElementDescriptor(final IConfigurationElement element) {
            super(element, ELEMENT_TEST_RESULT);
        }

        public String getStatusCodes() {
            return getAttribute(STATUS_CODES_ATTRIBUTE);
        }

        @Override
        protected void checkElement() {
            // The statusCodes attribute is checked before the base class checks, unlike the other
            // overrides here, which call super first.
            checkAttributeIsSet(getAttribute(STATUS_CODES_ATTRIBUTE), STATUS_CODES_ATTRIBUTE);
            super.checkElement();
        }

        @Override
        public void accept(final ISetupPageElementDescriptorVisitor visitor) {
            // Wraps the inherited services walk in this element's own enter and leave, so a
            // visitor sees which test result owns the nested services.
            visitor.visitEnter(this);
            super.accept(visitor);
            visitor.visitLeave(this);
        }
    }

    /**
     * Shared by the whole tree. ServiceElementDescriptor.accept logs trace messages through it.
     */
    public static final Log LOGGER = LogFactory
    .getLog(SetupPageElementDescriptor.class);

    public static final String ELEMENT_SETUP_PAGE_DESCRIPTOR = "setupPageDescriptor"; //$NON-NLS-1$

    public static final String ATTRIBUTE_DISPLAYNAME = "displayName"; //$NON-NLS-1$
    public static final String ATTRIBUTE_SERVERMODE = "serverMode"; //$NON-NLS-1$
    public static final String ATTRIBUTE_STEPNUMBER = "stepNumber"; //$NON-NLS-1$
    public static final String ATTRIBUTE_STEPURL = "stepURL"; //$NON-NLS-1$
    public static final String ATTRIBUTE_NAME = "name"; //$NON-NLS-1$
    public static final String ATTRIBUTE_DEFAULT = "default"; //$NON-NLS-1$
    public static final String ATTRIBUTE_VALUE = "value"; //$NON-NLS-1$
    public static final String ATTRIBUTE_ID = "id"; //$NON-NLS-1$
    public static final String ATTRIBUTE_SERVICE_IMPL = "serviceImpl"; //$NON-NLS-1$
    public static final String ATTRIBUTE_AFTER_PAGE = "afterPage"; //$NON-NLS-1$
    public static final String ATTRIBUTE_BEFORE_PAGE = "beforePage"; //$NON-NLS-1$
    public static final String ATTRIBUTE_DESCRIPTION = "description"; //$NON-NLS-1$
    /**
     * Optional and defaults to false.
     */
    public static final String ATTRIBUTE_RUN_LAST = "runLast"; //$NON-NLS-1$
    /**
     * Optional and defaults to false.
     */
    public static final String ATTRIBUTE_PROXY = "proxy"; //$NON-NLS-1$
    public static final String ATTRIBUTE_URL = "url"; //$NON-NLS-1$
    public static final String ATTRIBUTE_MUST_PASS_VALIDATION = "mustPassValidation";//$NON-NLS-1$
    public static final String ATTRIBUTE_IS_TRUE = "isTrue"; //$NON-NLS-1$
    public static final String ATTRIBUTE_ACTION_NAME = "actionName"; //$NON-NLS-1$
    public static final String ATTRIBUTE_VALIDATION_URL = "validationUrl"; //$NON-NLS-1$
    public static final String ATTRIBUTE_VALIDATION_URL_OVERRIDE = "validationUrlOverride"; //$NON-NLS-1$
    public static final String ATTRIBUTE_VALIDATION_ONLY = "validationOnly"; //$NON-NLS-1$
    public static final String ATTRIBUTE_EXIT = "exit"; //$NON-NLS-1$
    public static final String ATTRIBUTE_FETCH_MESSAGE = "fetchMessage"; //$NON-NLS-1$
    public static final String ELEMENT_CONFIGURATION_CHANGE = "configurationChange"; //$NON-NLS-1$

    public static final String ELEMENT_OPTION = "option"; //$NON-NLS-1$
    public static final String ELEMENT_CONFIRMATION = "confirmation"; //$NON-NLS-1$
    /**
     * Element names for the two confirmation children. They are element names, not boolean values.
     */
    public static final String ELEMENT_TRUE = "true"; //$NON-NLS-1$
    public static final String ELEMENT_FALSE = "false"; //$NON-NLS-1$
    public static final String ELEMENT_SELECTION = "selection"; //$NON-NLS-1$
    public static final String ELEMENT_CHOICES = "choices"; //$NON-NLS-1$
    public static final String ELEMENT_SERVICES = "services"; //$NON-NLS-1$
    public static final String ELEMENT_SERVICE = "service"; //$NON-NLS-1$
    public static final String ELEMENT_CONFIG_ARGUMENTS= "configArguments"; //$NON-NLS-1$
    public static final String ELEMENT_CONFIG_ARGUMENT = "configArgument"; //$NON-NLS-1$
    public static final String ELEMENT_DEPENDENCIES = "dependencies"; //$NON-NLS-1$
    public static final String ELEMENT_SERVICE_CONFIGURATION = "serviceConfiguration"; //$NON-NLS-1$
    public static final String ELEMENT_GLOBAL = "global"; //$NON-NLS-1$
    public static final String ELEMENT_SELECTION_GROUP = "selectionGroup"; //$NON-NLS-1$
    public static final String ELEMENT_RESTRICTIONS = "restrictions"; //$NON-NLS-1$
    public static final String ELEMENT_RESTRICTION = "restriction"; //$NON-NLS-1$
    public static final String ELEMENT_PROPERTIES = "properties"; //$NON-NLS-1$
    public static final String ELEMENT_PROPERTY = "property"; //$NON-NLS-1$
    public static final String ELEMENT_PARAMETERS = "parameters"; //$NON-NLS-1$
    public static final String ELEMENT_PARAMETER = "parameter"; //$NON-NLS-1$
    public static final String ELEMENT_ARGUMENTS = "arguments"; //$NON-NLS-1$
    public static final String ELEMENT_ARGUMENT = "argument"; //$NON-NLS-1$
    public static final String ELEMENT_CONTEXT = "context"; //$NON-NLS-1$
    public static final String ELEMENT_TARGET = "target"; //$NON-NLS-1$
    public static final String ELEMENT_PROGRESS = "progress"; //$NON-NLS-1$
    public static final String ELEMENT_TEST = "test"; //$NON-NLS-1$
    public static final String ELEMENT_TEST_RESULT = "testResult"; //$NON-NLS-1$
    public static final String ELEMENT_FILTER_SET = "filterSet"; //$NON-NLS-1$
    public static final String ELEMENT_FILTER = "filter"; //$NON-NLS-1$

    /**
     * The only serverMode values that TargetElementDescriptor passes to checkAttributeIsLegal.
     * They also serve as the keys of the context's target map.
     */
    public static final String SERVERMODE_APPLICATION = "APPLICATION";
    public static final String SERVERMODE_JTS = "JTS";

    /**
     * Optional children of the page element. Each is null until a matching child is processed, and
     * a repeated child replaces the earlier one.
     */
    private IExtensionServiceElementDescriptor<ISetupPageDescriptor>     extensionServiceDescriptor;
    private SetupPageElementDescriptor.ServicesElementDescriptor         services;
    private SetupPageElementDescriptor.ContextElementDescriptor          context;
    private SetupPageElementDescriptor.FilterSetElementDescriptor  filter;

    protected SetupPageElementDescriptor(final IConfigurationElement element) {
        super(element,
                ELEMENT_SETUP_PAGE_DESCRIPTOR);
    }

    @Override
    protected void checkElement() {
        super.checkElement();
        // displayName is the only page attribute passed to checkAttributeIsSet here.
        checkAttributeIsSet(getAttribute(ATTRIBUTE_DISPLAYNAME),
                ATTRIBUTE_DISPLAYNAME);
    }

    @Override
    protected void processChild(final IConfigurationElement child) {
        final String name = child.getName();
        // extensionService is matched ignoring case, while every other child name here must match
        // exactly.
        if (name.equalsIgnoreCase("extensionService")) { //$NON-NLS-1$
            extensionServiceDescriptor = new ExtensionServiceElementDescriptor<ISetupPageDescriptor>(child, ISetupPageDescriptor.class);
        } else if (name.equals(SetupPageElementDescriptor.ELEMENT_SERVICES)) {
            services = new ServicesElementDescriptor(child);
        } else if (name.equals(SetupPageElementDescriptor.ELEMENT_CONTEXT)) {
            context = new ContextElementDescriptor(child);
        } else if (name.equals(SetupPageElementDescriptor.ELEMENT_FILTER_SET)) {
            filter = new FilterSetElementDescriptor(child);
        } else {
            super.processChild(child);
        }
    }

    public String getDisplayName() {
        return getAttribute(ATTRIBUTE_DISPLAYNAME);
    }

    public String getStepURL() {
        return getAttribute(ATTRIBUTE_STEPURL);
    }

    public String getId() {
        return getAttribute(ATTRIBUTE_ID);
    }

    public String getDescription() {
        return getAttribute(ATTRIBUTE_DESCRIPTION);
    }

    public String getActionName() {
        return getAttribute(ATTRIBUTE_ACTION_NAME);
    }

    public boolean isRunLast() {
        // Defaults to false when the attribute is absent; only true in some letter case gives
        // true.
        return Boolean.parseBoolean(getAttribute(ATTRIBUTE_RUN_LAST,
                Boolean.FALSE.toString()));
    }

    public String getFetchMessage() {
        // Passes null as the default, so an absent fetchMessage attribute returns null.
        return getAttribute(ATTRIBUTE_FETCH_MESSAGE, null);
    }

    public String getIsTrue() {
        String attributeIsTrue = getAttribute(ATTRIBUTE_IS_TRUE);

        if (attributeIsTrue != null) {
            /*
             * The attribute value uses the @ character in place of %.
             */
            attributeIsTrue = attributeIsTrue.replace('@', '%');
        }

        return attributeIsTrue;
    }

    public boolean isProxy() {
        final String answer = getAttribute(ATTRIBUTE_PROXY);
        // An absent proxy attribute means false.
        return answer != null ? Boolean.parseBoolean(answer) : false;
    }

    public FilterSetElementDescriptor getClientFilter() {
        return filter;
    }

    /**
     * Returns null when there is no context, when no target was registered for this mode, or when
     * the target has no afterPage.
     */
    public String getAfterPage(final String mode) {
        final TargetElementDescriptor target = getTarget(mode);
        return target != null ? target.getAfterPage() : null;
    }

    /**
     * Follows the same lookup as getAfterPage, so it also returns null when the target or its
     * beforePage attribute is missing.
     */
    public String getBeforePage(final String mode) {
        final TargetElementDescriptor target = getTarget(mode);
        return target != null ? target.getBeforePage() : null;
    }

    public TargetElementDescriptor getTarget(final String serverMode) {
        TargetElementDescriptor target = null;

        // Without a context child there are no targets, so every server mode resolves to null.
        if (context != null) {
            target = context.getTarget(serverMode);
        }

        return target;
    }

    public ISetupPageDescriptor getSetupPageDescriptorImplementation() throws TeamServiceRegistryException {
        // Returns null when the page has no extensionService child. Otherwise it hands off to the
        // extension service descriptor, which can throw TeamServiceRegistryException.
        if (extensionServiceDescriptor != null) {
            return extensionServiceDescriptor.getImplementation();
        }
        return null;
    }

    public IExtensionServiceElementDescriptor<ISetupPageDescriptor> getExtensionServiceElementDescriptor() {
        return extensionServiceDescriptor;
    }

    public ServicesElementDescriptor getServicesElementDescriptor() {
        return services;
    }

    public ContextElementDescriptor getContextDescriptor() {
        return context;
    }

    public void accept(final ISetupPageElementDescriptorVisitor visitor) {
        // Only the services subtree is walked. Context, filter set and extension service are never
        // passed to the visitor.
        visitor.visitEnter(this);
        if (services != null) {
            services.accept(visitor);
        }
        visitor.visitLeave(this);
    }

    @Override
    protected void printOn(final StringBuffer buffer)
    {
        // Prints the element and its displayName, id, stepNumber and fetchMessage before the base
        // class output. stepNumber is read only here, as a raw attribute.
        buffer.append(String.format("[element: %s, %s=%s,%s=%s,%s=%s, %s=%s]", getElement(),
                ATTRIBUTE_DISPLAYNAME, getDisplayName(),
                ATTRIBUTE_ID, getId(),
                ATTRIBUTE_STEPNUMBER, getAttribute(ATTRIBUTE_STEPNUMBER),
                ATTRIBUTE_FETCH_MESSAGE, getFetchMessage()));
        super.printOn(buffer);
    }

    /**
     * Represents <code>&lt;context&gt;</code>.
     *
     */
    public class ContextElementDescriptor extends AbstractSetupPageChildElementDescriptor {

        /**
         * Targets keyed by their serverMode attribute, created lazily by getTargetsMap.
         */
        private Map<String, TargetElementDescriptor> targets;

        protected ContextElementDescriptor(final IConfigurationElement element) {
            super(element, ELEMENT_CONTEXT);
        }

        @Override
        protected void processChild(final IConfigurationElement child) {
            final String name = child.getName();
            if (name.equals(SetupPageElementDescriptor.ELEMENT_TARGET)) {
                final TargetElementDescriptor target = new TargetElementDescriptor(child);
                // A target without a serverMode is discarded, and a second target for the same
                // mode replaces the first, so each mode keeps only its last target.
                final String serverMode = target.getServerMode();
                if (serverMode != null) {
                    getTargetsMap().put(serverMode, target);
                }
            } else {
                super.processChild(child);
            }
        }

        private Map<String, TargetElementDescriptor> getTargetsMap() {
            if (targets == null) {
                targets = new HashMap<String, TargetElementDescriptor>();
            }

            return targets;
        }

        public TargetElementDescriptor getTarget(final String serverMode) {
            // Returns null for a server mode that no target registered, including any value other
            // than the two recognized modes.
            return getTargetsMap().get(serverMode);
        }
    }

    /**
     * Represents <code>&lt;target&gt;</code>.
     *
     * Provides the information for the pre-page or post-page to be included
     * during setup
     */
    public class TargetElementDescriptor extends AbstractSetupPageChildElementDescriptor {

        protected TargetElementDescriptor(final IConfigurationElement element) {
            super(element, ELEMENT_TARGET);
        }

        public String getServerMode() {
            return getAttribute(ATTRIBUTE_SERVERMODE);
        }

        public String getAfterPage() {
            return getAttribute(ATTRIBUTE_AFTER_PAGE);
        }
        public String getBeforePage() {
            return getAttribute(ATTRIBUTE_BEFORE_PAGE);
        }

        @Override
        protected void checkElement() {
            super.checkElement();
            // serverMode is checked against the list holding APPLICATION and JTS, and afterPage is
            // checked as set. beforePage gets no check.
            checkAttributeIsLegal(
                    getAttribute(ATTRIBUTE_SERVERMODE),
                    ATTRIBUTE_SERVERMODE,
                    new String[] { SERVERMODE_APPLICATION, SERVERMODE_JTS });
            checkAttributeIsSet(getAttribute(ATTRIBUTE_AFTER_PAGE),
                    ATTRIBUTE_AFTER_PAGE);
        }

        @Override
        protected void printOn(final StringBuffer buffer)
        {
            // Because this class declares no getIsTrue, the isTrue value printed here comes from
            // the enclosing page descriptor, with '@' already replaced by '%'.
            buffer.append(String.format("[%s=%s, %s=%s, %s=%s]", ATTRIBUTE_AFTER_PAGE, getAfterPage(),
                    ATTRIBUTE_IS_TRUE, getIsTrue(),
                    ATTRIBUTE_SERVERMODE, getServerMode()));
            super.printOn(buffer);
        }
    }
}
