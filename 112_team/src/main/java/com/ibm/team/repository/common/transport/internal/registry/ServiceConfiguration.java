/*
 * Resolves, validates and stores the configuration property values that one service declares in
 * its descriptor. Raw override strings are looked up through the ConfigurationManager under a key
 * qualified by component id. Legacy keys are tried first, and sensitive values are decrypted. The
 * strings are cached per descriptor, parsed into typed values with defaults applied, and handed to
 * the service's optional validator. Static helpers wrap encrypted values in square brackets and
 * unwrap them again. Queries that read the override cache synchronize on the instance.
 */
package com.ibm.team.repository.common.transport.internal.registry;

import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.nls.Messages;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.util.ObfuscationHelper;
import com.ibm.team.repository.service.IConfigurationPropertyValidator;
import com.ibm.team.repository.service.IConfigurationPropertyValidator2;
import com.ibm.team.repository.service.IConfigurationPropertyValidator3;
import com.ibm.team.repository.service.InvalidConfigurationPropertyException;
import com.ibm.team.repository.service.internal.Adoptions;
import com.ibm.team.repository.service.internal.RepoServiceBundleActivator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Each instance is bound to one service descriptor; every property lookup goes through the
 * configuration-properties element taken from that descriptor's prerequisites, which may be
 * absent.
 */
public class ServiceConfiguration {
	
	private static final String NLS_PROPERTY_KEY_CHANGED = "ServiceConfiguration.PropertyKeyChanged"; //$NON-NLS-1$

	private static final String NLS_INVALID_PROPERTY_TYPE_AND_VALID = "ServiceConfiguration.InvalidPropertyTypeAndValid"; //$NON-NLS-1$

	private static final String NLS_PROPERTY_KEY_IS_NOT_REGISTERED_FOR_SERVICE = "ServiceConfiguration.PropertyKeyIsNotRegisteredForService"; //$NON-NLS-1$

	private static final String NLS_PROPERTY_VALUE_IS_NOT_VALID = "ServiceConfiguration.PropertyValueIsNotValid"; //$NON-NLS-1$

	private static final String NLS_SERVICE_IMPLEMENTATION_HAS_INVALID_PROPERTIES = "ServiceConfiguration.ServiceImplementationHasInvalidProperties"; //$NON-NLS-1$

	private static final String NLS_SERVICE_IS_MISSING_THE_REQUIRED_PROPERTY = "ServiceConfiguration.ServiceIsMissingTheRequiredProperty"; //$NON-NLS-1$

	/**
	 * Cache of raw override strings keyed by property descriptor, filled only by a refreshing call
	 * to getOverrides and read under the instance lock; a descriptor with no override maps to
	 * null.
	 */
	private Map<IConfigurationPropertyElementDescriptor, String> overrides;
	
	/**
	 * Null when the service has no prerequisites element or that element has no configuration
	 * properties; public entry points check for this before walking the descriptor list.
	 */
	private final IConfigurationPropertiesElementDescriptor configurationProperties;
	private final IAbstractServiceElementDescriptor descriptor;
	private final ConfigurationManager manager;
	private static Log LOGGER = LogFactory.getLog(ServiceConfiguration.class);
	/**
	 * Markers that frame an encrypted value, so "[xyz]" is treated as the encrypted text xyz; both
	 * the encode and decode paths depend on them.
	 */
	private final static String OPEN_ENCODING = "["; //$NON-NLS-1$
	private final static String CLOSE_ENCODING = "]"; //$NON-NLS-1$
	/**
	 * The same charset is used to turn plain text into bytes before encryption and the encrypted
	 * bytes back into a String, so the two directions stay symmetric.
	 */
	private final static String ENCRYPTION_ENCODING = HttpUtil.CharsetEncoding.UTF8.toString();
	
	public ServiceConfiguration(IAbstractServiceElementDescriptor descriptor, ConfigurationManager manager) {
		if (descriptor == null) {
			throw new IllegalArgumentException("descriptor must not be null"); //$NON-NLS-1$
		}
		this.descriptor = descriptor;
		// A missing prerequisites element leaves configurationProperties null rather than failing,
		// so services without properties can still be configured.
		IPrerequisitesElementDescriptor prerequisitesElementDescriptor = descriptor.getPrerequisitesElementDescriptor();
		configurationProperties = prerequisitesElementDescriptor != null ? prerequisitesElementDescriptor.getConfigurationPropertiesElementDescriptor() 
				: null;
		this.manager = manager;
	}

	/**
	 * Records a change for this service in the given update. The key must be the bare property
	 * name as declared, not the component-qualified key. The value is passed through unchecked and
	 * may be null.
	 */
	public void addUpdate(ServiceConfigurationUpdate update, String key, String value) {
		if (update == null) {
			throw new IllegalArgumentException("update must not be null"); //$NON-NLS-1$
		}
		if (key == null) {
			throw new IllegalArgumentException("key must not be null"); //$NON-NLS-1$
		}

		// Unknown names are rejected here with a localized message naming the key and
		// implementation class, so an update never carries a property the service does not
		// declare.
		IConfigurationPropertyElementDescriptor desc = findDescriptor(key);
		if (desc != null) {
			update.addUpdate(descriptor, desc, value);
		}
		else {			
			String pattern = Messages.getServerString(NLS_PROPERTY_KEY_IS_NOT_REGISTERED_FOR_SERVICE);
			String message = NLS.bind(pattern, key, descriptor.getImplementationClassAttribute());
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * Sizes a HashMap so that capacity entries fit under the default 0.75 load factor without a
	 * resize; for example, 6 entries give 6*4/3+1 = 9, and zero or negative input gives 0.
	 */
	private int estimateHashedCollectionSize(int capacity) {
		if (capacity <= 0) {
			return 0;
		}
		return (capacity * 4 / 3) + 1;
	}

	/**
	 * Returns the raw override string for one property, or null if none is set. The key is
	 * qualified as componentId.propertyName; a component "c" and property "port" give "c.port".
	 */
	private String fetchPropertyOverride(
			IConfigurationPropertyElementDescriptor descriptor,
			String propertyName) {
		String key = getQualifiedKey(propertyName);
		
		// check the keys the property was previously known by
    	Set<String> oldKeys = OldPropertyKeys.get(key);
    	String value = null;
    	// Legacy keys take precedence: the first former key that still has a value wins, and a
    	// warning reports the rename. Only when none has a value is the current key consulted.
    	if (oldKeys != null) {
    		for (String oldKey : oldKeys) {
    			if (key.equals(oldKey)) {
    				// the current key is looked up below
        			continue;
        		}
    			value = manager.getOverrideString(oldKey);
        		if (value != null) {
        			String message = NLS.bind(Messages.getServerString(NLS_PROPERTY_KEY_CHANGED), oldKey, key);
        			Adoptions.LOGGER.warn(message);
        			break;
        		}
    		}
    	}
    	if (value == null) {
    		value = manager.getOverrideString(key);
    	}
		// Only SENSITIVE properties are decoded, and only when a value was found; decodeValue
		// leaves unbracketed text as it is.
		if (descriptor.getAccessPolicy() == IConfigurationPropertyElementDescriptor.AccessPolicy.SENSITIVE && value != null) {
			value = decodeValue(propertyName, value);
		}
		return value;
	}

	/**
	 * Linear search by declared name that returns the first match, or null when there is no match
	 * or no properties element; callers treat null as an unregistered property.
	 */
	private IConfigurationPropertyElementDescriptor findDescriptor(String propertyName) {
		if (configurationProperties != null) {
    		for (Iterator i = configurationProperties.getConfigurationPropertyElementDescriptors().iterator(); i.hasNext();) {
    			IConfigurationPropertyElementDescriptor desc = (IConfigurationPropertyElementDescriptor) i.next();
    			String name = desc.getNameAttribute();
    			if (name.equals(propertyName)) {
    				return desc;
    			}
    		}
		}
		return null;
	}
	
	/**
	 * Turns one raw override into a typed value. The override wins over the default, and the
	 * result may be null when neither exists. The default is parsed even when an override is
	 * present, so a malformed default throws in either case.
	 */
	private Object getConfigurationPropertyValue(
			IConfigurationPropertyElementDescriptor configDescriptor, String overrideString)
			throws TeamServiceRegistryException {
		String propertyName = configDescriptor.getNameAttribute();
		String type = configDescriptor.getTypeAttribute();
		String defaultAttribute = configDescriptor.getDefaultAttribute();
		boolean hasDefault = defaultAttribute != null;
		Object defaultValue = null;
		if (hasDefault) {
			defaultValue = parseConfigurationValue(defaultAttribute, type);
		}
		boolean hasOverride = overrideString != null;
		Object overrideValue = null;
		if (hasOverride) {
			overrideValue = parseConfigurationValue(
					overrideString, type);
		}
		// Boolean.parseBoolean makes only a case-insensitive "true" count as required here; any
		// other text, or null, means optional.
		boolean required = Boolean.parseBoolean(configDescriptor.getRequiredAttribute());
		// A required property needs either a default or an override; otherwise the exception names
		// the implementation class and the qualified key.
		if (required && !hasDefault && !hasOverride) {
			String fullyQualifiedPropertyName = getQualifiedKey(propertyName);
			String implementationClassName = descriptor.getImplementationClassAttribute();
			String pattern = Messages.getServerString(NLS_SERVICE_IS_MISSING_THE_REQUIRED_PROPERTY);
			String message = NLS.bind(pattern, implementationClassName, fullyQualifiedPropertyName);
			throw new TeamServiceRegistryException(
					message);
		}
		Object value = defaultValue;
		if (hasOverride) {
			value = overrideValue;
		}
		return value;
	}
	
	/**
	 * Builds the name-to-typed-value map from the raw overrides, dropping properties whose value
	 * resolves to null. The flag chooses between refreshing the cache and reusing it.
	 */
	private Map<String, Object> getConfigurationValues(boolean updateProperties) throws TeamServiceRegistryException {
		int numberOfProperties = getNumberOfProperties();
		Map<String, Object> configuration = new HashMap<String, Object>(numberOfProperties);
		// Any parse or required-property failure for one property propagates and aborts the whole
		// map.
		Map<IConfigurationPropertyElementDescriptor, String> propValues = getOverrides(updateProperties);
		for (Map.Entry<IConfigurationPropertyElementDescriptor, String> prop : propValues.entrySet()) {
			IConfigurationPropertyElementDescriptor propConfig = prop.getKey();
			Object value = getConfigurationPropertyValue(propConfig, prop.getValue());
			if (value != null) {
				configuration.put(propConfig.getNameAttribute(), value);
			}
		}
		return configuration;
	}

	private int getNumberOfProperties() {
		if (configurationProperties == null) {
			return 0;
		}
		return configurationProperties.getConfigurationPropertyElementDescriptors().size();
	}
	
	/**
	 * Returns the raw values of the property keys
	 */
	public Map<IConfigurationPropertyElementDescriptor, String> getOverrides() {
		if (configurationProperties == null) {
			return Collections.emptyMap();
		}
		return getOverrides(false);
	}
	
	/**
	 * By default, uses the previously parsed values and returns them.  When
	 * refreshAndSave is set, the values are read again and remembered.
	 */
	private Map<IConfigurationPropertyElementDescriptor, String> getOverrides(boolean refreshAndSave) {
		// The lock keeps a refresh from interleaving with a reader of the cached map.
		synchronized (this) {
			// A non-refreshing call with an empty cache rebuilds the map but does not store it, so
			// such calls repeat the lookups until a refreshing call fills the cache.
			if (refreshAndSave || overrides == null) {
				List<IConfigurationPropertyElementDescriptor> configurationDescriptors = configurationProperties
						.getConfigurationPropertyElementDescriptors();
				int size = estimateHashedCollectionSize(configurationDescriptors.size());
				// This local shadows the field; only the refresh branch copies it into
				// this.overrides.
				Map<IConfigurationPropertyElementDescriptor, String> overrides = new HashMap<IConfigurationPropertyElementDescriptor, String>(
						size);
				for (IConfigurationPropertyElementDescriptor propertyDescriptor : configurationDescriptors) {
					String propertyName = propertyDescriptor.getNameAttribute();
					String overrideString = fetchPropertyOverride(
							propertyDescriptor, propertyName);
					overrides.put(propertyDescriptor, overrideString);
				}
				if (refreshAndSave) {
					this.overrides = overrides;
				}
				return overrides;
			}
			return overrides;
		}
	}

	/**
	 * Reads the overrides afresh and caches them, so values changed in the manager since the last
	 * refresh are picked up.
	 */
	public Map<String, Object> getPropertiesMap() throws TeamServiceRegistryException {
		IConfigurationPropertiesElementDescriptor propertiesDescriptor = configurationProperties;
		if (propertiesDescriptor == null) {
			return Collections.EMPTY_MAP;
		}
		return getConfigurationValues(true);
	}

	/**
	 * Asserts that the properties are valid for the service implementation or
	 * throws a TeamServiceRegistryException
	 * 
	 * @param configuration
	 *            the property values keyed by property name
	 * @param dependencies
	 *            the service dependencies passed to the validator
	 */
	public void assertValidProperties(
			Map<String, Object> configuration, Map<String, Object> dependencies)
			throws TeamServiceRegistryException {
		// Without a validator class the properties are accepted as they are. A validator that
		// implements IConfigurationPropertyValidator2 also receives the dependencies map.
		IConfigurationPropertyValidator validator = getPropertiesValidator();
		if (validator != null) {
			final Map<String, IStatus> validationResults;
			if (validator instanceof IConfigurationPropertyValidator2) {
				IConfigurationPropertyValidator2 validator2 = (IConfigurationPropertyValidator2) validator;
				validationResults = validator2.validateProperties(configuration, true, dependencies);
			} else {
				validationResults = validator.validateProperties(configuration, true);
			}
			StringBuilder errorMessage = null;
			for (Map.Entry<String, IStatus> validationResult : validationResults.entrySet()) {
				IStatus status = validationResult.getValue();
				// Only ERROR severity fails the assertion; warnings and info statuses from the
				// validator are ignored.
				if (status.getSeverity() == IStatus.ERROR) {
					String propertyName = validationResult.getKey();
					Object propertyValue = configuration.get(propertyName);
					// The header naming the implementation class is written once, before the first
					// failing property, and each failure follows on its own tab-indented line.
					if (errorMessage == null) {
						errorMessage = new StringBuilder(500);
						String pattern = Messages.getServerString(NLS_SERVICE_IMPLEMENTATION_HAS_INVALID_PROPERTIES);
						String message = NLS.bind(pattern, getServiceImplementationClassName());
						errorMessage.append(message);
						errorMessage.append('\n');
					}
					String pattern = Messages.getServerString(NLS_PROPERTY_VALUE_IS_NOT_VALID);
					String message = NLS.bind(pattern, propertyValue, propertyName);
					errorMessage.append('\t');
					errorMessage.append(message);
					// The status text and any nested exception message are appended after the
					// generic message, so every detail from the validator reaches the thrown
					// exception.
					String statusMessage = status.getMessage();
					if (statusMessage != null) {
						errorMessage.append(' ');
						errorMessage.append(statusMessage);
					}
					if (status.getException() != null) {
						String nestedExceptionMessage = status.getException().getMessage();
						if (nestedExceptionMessage != null) {
							errorMessage.append(' ');
							errorMessage.append(nestedExceptionMessage);
						}
					}
					errorMessage.append('\n');
				}
			}
			// All invalid properties are gathered into one exception rather than failing on the
			// first.
			if (errorMessage != null) {
				String message = errorMessage.toString();
				throw new TeamServiceRegistryException(
					message);
			}
		}
	}

	private IConfigurationPropertyValidator getPropertiesValidator()
			throws TeamServiceRegistryException {
		IConfigurationPropertyValidator validator = null;
		// A validator instance is created on each call, and only when the properties element names
		// a validator class.
		if (configurationProperties != null && configurationProperties.getValidatorClassAttribute() != null) {
			validator = configurationProperties
					.createValidatorInstance();
		}
		return validator;
	}

	private String getQualifiedKey(String propertyName) {
		// String.valueOf turns a null component id into the text "null" instead of throwing, so
		// the key becomes "null.name".
		return new StringBuilder(String.valueOf(descriptor.getComponentIdAttribute())).append('.').append(propertyName).toString();
	}

	public String getServiceImplementationClassName() {
		return descriptor.getImplementationClassAttribute();
	}

	/**
	 * Converts text to the declared type. STRING is trimmed, but INTEGER and LONG are parsed
	 * untrimmed, so " 5" fails as an INTEGER. BOOLEAN accepts only the exact lowercase "true" or
	 * "false". Any other type name yields null.
	 */
	private Object parseConfigurationValue(String configurationValue,
			String type) throws InvalidConfigurationPropertyException {
		String pattern = Messages.getServerString(NLS_INVALID_PROPERTY_TYPE_AND_VALID);
		Object object = null;
		if ("STRING".equals(type)) { //$NON-NLS-1$
			object = configurationValue.trim();
		} else if ("INTEGER".equals(type)) { //$NON-NLS-1$
			try {
				object = Integer.parseInt(configurationValue);
			} catch (NumberFormatException e) {
				String message = NLS.bind(pattern, "INTEGER", configurationValue); //$NON-NLS-1$
				throw new InvalidConfigurationPropertyException(
						message, e);
			}
		} else if ("LONG".equals(type)) { //$NON-NLS-1$
			try {
				object = Long.parseLong(configurationValue);
			} catch (NumberFormatException e) {
				String message = NLS.bind(pattern, "LONG", configurationValue); //$NON-NLS-1$
				throw new InvalidConfigurationPropertyException(
						message, e);
			}
		} else if ("BOOLEAN".equals(type)) { //$NON-NLS-1$
			// Checked first because Boolean.parseBoolean would silently map "yes" or "TRUE" to
			// false; here "TRUE" is rejected.
			if (!configurationValue.equals(Boolean.TRUE.toString())
					&& !configurationValue.equals(Boolean.FALSE.toString())) {
				String message = NLS.bind(pattern, "BOOLEAN", configurationValue); //$NON-NLS-1$
				throw new InvalidConfigurationPropertyException(
						message);
			}
			object = Boolean.parseBoolean(configurationValue);
		}
		return object;
	}

	public Map<String, IStatus> validateProperties(
			Map<String, String> overriddenValues, boolean fast)
			throws TeamServiceRegistryException {
		// Passing null for allProperties means this overload never takes the
		// IConfigurationPropertyValidator3 path.
		return validateProperties(overriddenValues, null, fast);
	}
	
	/**
	 * 
	 * @param overriddenValues
	 *            the overridden property values of this service as strings
	 * @param allProperties
	 *            the values of all properties, passed to the validator when it supports them
	 * @param fast
	 * @return the validation results
	 * @throws TeamServiceRegistryException
	 */
	public Map<String, IStatus> validateProperties(
			Map<String, String> overriddenValues, final Map<String, Map<String, String>> allProperties, boolean fast)
			throws TeamServiceRegistryException {
		// Starts from the currently configured typed values, without refreshing the cache, so
		// candidate values are checked alongside the unchanged ones. getConfigurationValues
		// returns a fresh map, so the puts below leave the cache untouched.
		final Map<String, Object> configurationValues = configurationProperties == null ? new HashMap<String, Object>() : getConfigurationValues(false);
		if (overriddenValues != null) {
			int size = estimateHashedCollectionSize(overriddenValues.size());
			Map<String, IStatus> status = new HashMap<String, IStatus>(size);
			for (Map.Entry<String, String> overriddenValue : overriddenValues.entrySet()) {
				String overriddenName = overriddenValue.getKey();
				IConfigurationPropertyElementDescriptor desc = findDescriptor(overriddenName);
				if (desc != null) {
					String overriddenString = overriddenValue.getValue();
					try {
						// A successfully parsed candidate replaces the configured value under the
						// same bare name.
						Object obj = parseConfigurationValue(overriddenString, desc.getTypeAttribute());
						configurationValues.put(overriddenName, obj);
					}
					catch (InvalidConfigurationPropertyException e) {
						// an empty value of an optional property is accepted
						if (propertyIsRequired(desc) || !"".equals(overriddenString.trim())) { //$NON-NLS-1$
							IStatus newStatus = new Status(
									IStatus.ERROR,
									RepoServiceBundleActivator.getBundleSymbolicName(),
									e.getMessage()
									);
							status.put(overriddenName, newStatus);
						}
					}
				}
				else {
					// A name the service does not declare becomes an ERROR status instead of an
					// exception, so every bad entry is reported together.
					String pattern = Messages.getServerString(NLS_PROPERTY_KEY_IS_NOT_REGISTERED_FOR_SERVICE);
					String message = NLS.bind(pattern, overriddenName, descriptor.getImplementationClassAttribute());
					IStatus newStatus = new Status(
							IStatus.ERROR,
							RepoServiceBundleActivator.getBundleSymbolicName(),
							message						
					);
					status.put(overriddenName, newStatus);
				}
			}
			// Parse and registration errors are returned before the validator runs, because the
			// validator would otherwise see a partly parsed map.
			if (!status.isEmpty()) {
				// already invalid. no need to continue.
				return status;
			}
		}
		final IConfigurationPropertyValidator validator = getPropertiesValidator();
		if (validator != null) {
			// IConfigurationPropertyValidator3 is used only when the caller supplied the
			// properties of all services; otherwise dispatch falls through to the
			// IConfigurationPropertyValidator2 and plain checks.
			if (validator instanceof IConfigurationPropertyValidator3
					&& allProperties != null) {
				IConfigurationPropertyValidator3 validator3 = (IConfigurationPropertyValidator3) validator;
				return validator3.validateAllProperties(
						configurationValues, fast, allProperties);
			} else if (validator instanceof IConfigurationPropertyValidator2) {
				// The IConfigurationPropertyValidator2 call runs inside withServiceDependencies,
				// which supplies the dependencies map the validator receives.
				return OsgiServicesManager.INSTANCE.withServiceDependencies(descriptor,
					new OsgiServicesManager.RunnableWithServiceDependencies<Map<String, IStatus>>() {

						@Override
						public Map<String, IStatus> run(
								Map<String, Object> serviceDependencies) {
							IConfigurationPropertyValidator2 validator2  = (IConfigurationPropertyValidator2)validator;
							return validator2.validateProperties(
									configurationValues, fast, serviceDependencies);
						}
							
				});
			} else {
				return validator.validateProperties(configurationValues, fast);
			}
		}
		// No validator means nothing beyond parsing is checked, reported as an empty status map.
		return Collections.emptyMap();
	}

	private boolean propertyIsRequired(
			IConfigurationPropertyElementDescriptor desc) {
		// Only an exact match with the FALSE constant makes a property optional, and any other
		// value, null included, is treated as required.
		if (IConfigurationPropertyElementDescriptor.FALSE.equals(desc.getRequiredAttribute())) {
			return false;
		}
		return true;
	}

	/**
	 * Encrypts a property's value and surrounds the value with square brackets
	 * 
	 * @param name the property's name
	 * @param value the property's value
	 * @return the encoded value or null if the value could not be encoded.
	 */
	protected static String encodeValue(String name, String value) {
		if (name == null) {
			throw new IllegalArgumentException("name must not be null"); //$NON-NLS-1$
		}
		if (value == null) {
			throw new IllegalArgumentException("value must not be null"); //$NON-NLS-1$
		}
		String encodedValue = null;
		try{
			// The value is encrypted from its UTF-8 bytes and the result is framed by the bracket
			// markers, giving "[" + text + "]".
			byte[] encodedBytes = ObfuscationHelper.encrypt(value.getBytes(ENCRYPTION_ENCODING));
			encodedValue = String.format("%s%s%s", OPEN_ENCODING, //$NON-NLS-1$
					new String(encodedBytes, ENCRYPTION_ENCODING), CLOSE_ENCODING);
		}
		catch(Exception e){
			String msg = NLS.bind(Messages.getServerString("ServiceConfiguration.ErrorDataEncryption"), //$NON-NLS-1$
					name, e.getMessage());
			LOGGER.error(msg, e);
		}
		return encodedValue;
	}

	/**
	 * Decrypts a property's value if it is surrounded by the encoding markers.
	 * 
	 * @param propName the property's name
	 * @param propValue the property's value
	 * @return the decrypted value, or the value unchanged if it carries no encoding markers.
	 */
	protected static String decodeValue(String propName, String propValue) {
		if (propName == null) {
			throw new IllegalArgumentException("name must not be null"); //$NON-NLS-1$
		}
		if (propValue == null) {
			throw new IllegalArgumentException("value must not be null"); //$NON-NLS-1$
		}
		String decodedValue = propValue;
		// Values must be framed and longer than the two markers, so "[]" and plain text are
		// returned unchanged.
		if (propValue.startsWith(OPEN_ENCODING) && propValue.endsWith(CLOSE_ENCODING) &&
				propValue.length() > (OPEN_ENCODING.length() + CLOSE_ENCODING.length())) {
			try {
				// The markers are stripped before decryption. If decryption then fails, the
				// stripped inner text is returned, not the original: "[abc]" comes back as "abc".
				decodedValue = propValue.substring(OPEN_ENCODING.length(), propValue.length()
						- CLOSE_ENCODING.length());
				byte[] decodedBytes = decodedValue.getBytes(ENCRYPTION_ENCODING);
				decodedBytes = ObfuscationHelper.decrypt(decodedBytes);
				decodedValue = new String(decodedBytes, ENCRYPTION_ENCODING);
			} catch (Exception e) {
				String msg = NLS.bind(Messages.getServerString("ServiceConfiguration.ErrorDataDecryption"), //$NON-NLS-1$
						propName, e.getMessage());
				LOGGER.error(msg, e);
			}
		}
		return decodedValue;		
	}
	
	/**
	 * Reports true only when the value is framed and its inner text decrypts without an exception.
	 * The decrypted text is discarded, and null gives false.
	 */
	public static boolean isEncoded(String value) {
		if (value == null) {
			return false;
		}
		boolean isEncoded = false;
		if (value.startsWith(OPEN_ENCODING) && value.endsWith(CLOSE_ENCODING) &&
				value.length() > (OPEN_ENCODING.length() + CLOSE_ENCODING.length())) {
			try {
				String decodedValue = value.substring(OPEN_ENCODING.length(), value.length()
						- CLOSE_ENCODING.length());
				byte[] decodedBytes = decodedValue.getBytes(ENCRYPTION_ENCODING);
				decodedBytes = ObfuscationHelper.decrypt(decodedBytes);
				decodedValue = new String(decodedBytes, ENCRYPTION_ENCODING);
				isEncoded = true;
			} catch (Exception e) {
			}
		}
		return isEncoded;		
	}

	/**
	 * Removes every descriptor with this name from the descriptor list, which requires
	 * configurationProperties to be non-null. Cached overrides keep their entry for a removed
	 * descriptor until the next refreshing read.
	 */
	public void removeProperty(String propertyName) {
		for (Iterator<IConfigurationPropertyElementDescriptor> ii = configurationProperties.getConfigurationPropertyElementDescriptors().iterator(); ii.hasNext();) {
			if (ii.next().getNameAttribute().equals(propertyName)) {
				ii.remove();
			}
		}
	}
}
