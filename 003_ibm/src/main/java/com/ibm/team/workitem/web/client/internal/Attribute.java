/*
 * Wraps an attribute description received from the server and attaches script providers to it. The
 * constructor turns each value provider entry into a ScriptProvider keyed by its type, and only
 * the "valueProvider" and "validator" keys are read back. getValue and validate instantiate the
 * provider synchronously and fall back to the work item's own value or an OK status. validateValue
 * loads the provider asynchronously through _fetchProviders, fetching the project area's provider
 * scripts when the class is not yet known, and reports through the given response handler.
 */
package com.ibm.team.workitem.web.client.internal;

import com.ibm.jdojo.base.dojo;
import com.ibm.jdojo.lang.Console;
import com.ibm.jdojo.lang.DojoObject;
import com.ibm.jdojo.lang.JSError;
import com.ibm.jdojo.lang.reflection.Types;
import com.ibm.jdojo.promise.Promise;
import com.ibm.jdojo.repository.web.rest.TeamRepositoryExceptionData;
import com.ibm.jdojo.repository.web.transport.ServiceResponseHandler;
import com.ibm.jdojo.util.JSMap;
import com.ibm.jdojo.util.JSStrings;
import com.ibm.team.rtc.foundation.api.common.IStatus;
import com.ibm.team.rtc.foundation.api.common.Status;
import com.ibm.team.workitem.api.common.providers.IValidator;
import com.ibm.team.workitem.api.common.providers.IValueProvider;
import com.ibm.team.workitem.web.client.dtos.query.AttributeDTO;
import com.ibm.team.workitem.web.client.dtos.query.Property;
import com.ibm.team.workitem.web.client.dtos.query.UIItemDTO;
import com.ibm.team.workitem.web.client.dtos.query.ValueProviderDTO;
import com.ibm.team.workitem.web.model.types.AttributeTypes;

public class Attribute extends DojoObject {
	
	private static final String VALUE_PROVIDER = "valueProvider";
	private static final String VALIDATOR = "validator";
    
    public static final int CONTRIBUTOR_LIMIT = -2;
	
	private AttributeDTO _attribute;
	/**
	 * Script providers keyed by the provider type from the DTO.
	 */
	private JSMap<ScriptProvider<?>> _descriptors;

	public Attribute(AttributeDTO attribute) {
		super();
		this._attribute = attribute;
		this._descriptors = new JSMap<ScriptProvider<?>>();

		// Without value provider entries the map stays empty, so every provider lookup returns
		// null and the fallbacks below apply.
		if (attribute.valueProvider != null) {
			// register a script provider descriptor per provider type
			for (int x = 0; x < attribute.valueProvider.length; x++) {
				ValueProviderDTO valueProvider = attribute.valueProvider[x];
				// The "configuration" property holds JSON that becomes the provider's context;
				// findPropertyValue returns null when no property carries that key.
				String propertyString = findPropertyValue(valueProvider.properties, "configuration");
				Context cfg = new Context(dojo.fromJson(propertyString), null);
				ScriptProvider<?> descriptor = new ScriptProvider(cfg, valueProvider.scriptClass);
				// Entries of the same type overwrite each other, so the last one in the array
				// wins.
				_descriptors.put(valueProvider.type, descriptor);
			}
		}
	}

	/**
	 * Linear scan returning the value of the first property whose key matches, or null when none
	 * does.
	 */
	private String findPropertyValue(Property[] properties, String propertyKey) {
		for (Property property : properties) {
			if (property.key == propertyKey) {
				return property.value;
			}
		}
		return null;
	}

	public String getIdentifier() {
		return _attribute.id;
	}

	public String getLabel() {
		return _attribute.label;
	}

	public String getAttributeTypeId() {
		return _attribute.attributeTypeId;
	}

	public boolean dependsOn(String attributeId) {
		String[] dependencies = _attribute.dependentAttributes;
		if (dependencies != null) {
			// dojo.indexOf yields -1 when the id is absent, so any non-negative index means this
			// attribute depends on attributeId.
			if (dojo.indexOf(dependencies, attributeId) > -1) {
				return true;
			}
		}
		return false;
	}

	public ScriptProvider<IValueProvider<?>> getValueProvider() {
		return (ScriptProvider) _descriptors.get(VALUE_PROVIDER);
	}

	public ScriptProvider<IValidator> getValidatorProvider() {
		return (ScriptProvider) _descriptors.get(VALIDATOR);
	}

	public boolean hasValueProvider() {
		if (_descriptors.get(VALUE_PROVIDER) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the value of the attribute in the given work item.
	 * 
	 * If a value provider is configured, its value is returned; otherwise, or
	 * if the provider fails, {@link IWorkItem#getValue(String)} of the
	 * corresponding work item instance is returned.
	 * 
	 * @param workItem
	 *            the work item this operation queries
	 * @return the value
	 */
	public Object getValue(IWorkItem workItem) {
		String attributeId = getIdentifier();
		ScriptProvider<?> descriptor = (ScriptProvider) _descriptors.get(VALUE_PROVIDER);
		try {
			// _createProvider yields null when no descriptor exists, which skips the provider and
			// reaches the work item fallback.
			IValueProvider<?> valueProvider = (IValueProvider<?>) _createProvider(descriptor);
			if (valueProvider != null) {
				return valueProvider.getValue(attributeId, workItem,
						descriptor.getContext());
			}
		} catch (Exception e) {
			// Any failure while creating or running the provider is logged and swallowed, so the
			// work item's own value is returned instead.
			ExceptionHelper.logException(JSStrings.substitute("Problems executing value provider {0}", new String[]{descriptor.getScriptClass()}), e);
		}
		return workItem.getValue(attributeId);
	}

	/**
	 * Validates the work item (attribute) and returns a status object
	 * indicating whether the work item is valid or invalid.
	 * <p>
	 * A status severity of <code>IStatus.ERROR</code> means that the value is
	 * invalid. A status severity of <code>IStatus.OK</code> means that the value
	 * valid.
	 * <p>
	 * 
	 * @param workItem
	 *            the work item this operation queries
	 * @return a status whose severity specifies the validity of the attribute
	 *         value of the query attribute
	 * @see IStatus#getSeverity
	 */
	public IStatus validate(IWorkItem workItem) {
		String attributeId = getIdentifier();
		ScriptProvider<?> descriptor = (ScriptProvider) _descriptors.get(VALIDATOR);
		try {
			IValidator validator = (IValidator) _createProvider(descriptor);
			if (validator != null)
				return validator.validate(attributeId, workItem,
						descriptor.getContext());
		} catch (Exception e) {
			ExceptionHelper.logException(JSStrings.substitute("Problems executing validator {0}", new String[]{descriptor.getScriptClass()}), e);
		}
		// Reached both when no validator is configured and when it throws, so a failing validator
		// never marks the value invalid.
		return Status.OK_STATUS;
	}

	public boolean hasValueSet() {
		return this._attribute.hasValueSet;
	}

	public Object getNullValue() {
		return this._attribute.nullValue;
	}

	public String[] getDependentAttributes() {
		String[] dependencies = this._attribute.dependentAttributes;
		// Callers always get an array, empty when the DTO has no dependencies.
		return dependencies != null ? dependencies : new String[0];
	}

	public void getValueSet(WorkItem workItem,
			ServiceResponseHandler<UIItemDTO[]> responseHandler) {
		workItem.getValueSet(getIdentifier(), responseHandler);
	}

	public boolean isEnumeration() {
		return this._attribute.isEnumeration;
	}

	public String[] _getPath() {
		// Addresses this attribute under the "attributes" segment, e.g. ["attributes", "summary"]
		// for an attribute with id summary.
		return new String[] { "attributes", getIdentifier() };
	}

	private Object _createProvider(ScriptProvider<?> descriptor) throws Exception {
		// Instantiation may throw; callers catch it and use their fallback.
		if (descriptor != null)
			return descriptor.instantiate();
		return null;
	}

	/**
	 * Resolves a provider instance in up to three steps: the constructor cached on the descriptor,
	 * then a global lookup of the script class name, then fetching the project area's provider
	 * scripts and looking the name up again. Each success calls responseHandler.doCallback with a
	 * fresh instance made with no arguments.
	 */
	private void _fetchProviders(String projectAreaId,
			final ScriptProvider<?> descriptor,
			final ServiceResponseHandler<Object> responseHandler) {
		Class<?> ctor = descriptor.getConstructor();
		if (ctor != null) {
			Object instance = Types.newInstance(descriptor.getConstructor(),
					new Object[] {});
			responseHandler.doCallback(instance);
		} else {
			String clazz = descriptor.getScriptClass();
			// With no cached constructor and no script class name, neither callback of
			// responseHandler is invoked.
			if (clazz != null) {
				ctor = (Class<?>) dojo.getObject(clazz);
				if (ctor != null) {
					Object instance = Types.newInstance(
							ctor, new Object[] {});
					responseHandler.doCallback(instance);
				} else {
					ScriptProviderClient
							.fetchProviderScripts(projectAreaId)
							.then(new Promise.IDeferredHandler<Void>() {
						public Void handle(Void v) {
							// The classloader will have added our class to the
							// global namespace, following the predetermined
							// convention of "package.ClassName", so we are safe
							// to ask dojo for the handle to the constructor.
							Class<?> ctor = (Class<?>) dojo.getObject(clazz);
							// Storing the constructor on the descriptor lets later calls take the
							// first branch without fetching the scripts again.
							descriptor.setConstructor(ctor);
							// The fetch succeeded but did not define the class, so this is
							// reported as a load failure.
							if (descriptor.getConstructor() == null) {
								String errorMessage = JSStrings.substitute(
										"Failed to load ${0}",
										new Object[] { clazz });
								Console.error(errorMessage);
								TeamRepositoryExceptionData exception = new TeamRepositoryExceptionData();
								exception.message = errorMessage;
								responseHandler
										.doErrorCallback(exception);
							} else {
								Object instance = Types
										.newInstance(
												descriptor.getConstructor(),
												new Object[] {});
								responseHandler.doCallback(instance);
							}
							return v;
						}
					}).otherwise(
							new Promise.IDeferredHandler<JSError>() {
								// A failed fetch is logged and reported to the response handler
								// as an error.
								public JSError handle(JSError object) {
									Console.error(object);
									TeamRepositoryExceptionData exception = new TeamRepositoryExceptionData();
									exception.message = JSStrings.substitute(
											"Failed to load ${0}",
											new Object[] { clazz });
									responseHandler.doErrorCallback(exception);
									return null;
								}
							});
				}

			}
		}
	}

	public void validateValue(WorkItem workItem,
			final ServiceResponseHandler<IStatus> responseHandler) {
		final ScriptProvider<?> descriptor = (ScriptProvider) _descriptors.get(VALIDATOR);
		// No validator means the value is valid; the handler is called at once and nothing is
		// fetched.
		if (descriptor == null) {
			responseHandler.doCallback(Status.OK_STATUS);
			return;
		}

		ServiceResponseHandler<Object> providerCreationHandler = new ServiceResponseHandler<Object>(
				new ServiceResponseHandler.IServiceResponseCallback<Object>() {
					// Runs once _fetchProviders has produced an instance; its status or any
					// exception goes to the caller's handler.
					public void invoke(Object provider) {
						IValidator validator = (IValidator) provider;
						try {
							IStatus status = validator.validate(getIdentifier(),
									workItem, descriptor.getContext());
							responseHandler.doCallback(status);
						} catch (Exception e) {
							String errorMessage = JSStrings.substitute("Failed to validate",
									e);
							TeamRepositoryExceptionData exception = new TeamRepositoryExceptionData();
							exception.message = errorMessage;
							responseHandler.doErrorCallback(exception);
						}

					}
				},
				new ServiceResponseHandler.IServiceResponseCallback<TeamRepositoryExceptionData>() {

					// Load failures from _fetchProviders are passed through unchanged.
					@Override
					public void invoke(TeamRepositoryExceptionData result) {
						responseHandler.doErrorCallback(result);
					}
				});
		// Completion is asynchronous when the scripts must be fetched; the handler may run after
		// this method returns.
		_fetchProviders(workItem.getProjectAreaItemId(), descriptor,
				providerCreationHandler);
	}

	public String getIdSegment() {
		String type = getAttributeTypeId();
		// String-based types give "content", except for the internalState and internalResolution
		// attributes, which fall through to the list check; list types give "items" and all others
		// "id".
		if (AttributeTypes.isStringBasedType(type)
				&& !getIdentifier().equals("internalState")
				&& !getIdentifier().equals("internalResolution"))
			return "content";
		else if (AttributeTypes.isListType(type))
			return "items";
		else
			return "id";
	}
}
