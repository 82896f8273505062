package com.ibm.team.repository.service.mqtt.internal;

import com.ibm.team.repository.service.internal.AbstractRepositoryConfigurationPropertyValidator;
import com.ibm.team.repository.service.mqtt.IMqttServiceConstants;
import com.ibm.team.repository.service.mqtt.nls.Messages;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Validates the MQTT configuration properties and returns a status per property key; an empty map
 * means every property checked out.
 */
public class MqttServiceValidator extends AbstractRepositoryConfigurationPropertyValidator {

	@Override
	public Map<String, IStatus> validateProperties(Map<String, Object> properties, boolean fast) {
        Map<String, IStatus> status = new HashMap<String, IStatus>();
        // Just start validating the mqtt url, since this is the absolute minimum, and need to not check
        // other properties if this is not even set
        String value = (String) properties.get(IMqttServiceConstants.CONFIG_PROPERTY_MQTT_BROKER_ADDRESS);
        // If there is no broker address, MQTT is treated as unused and nothing at all is
        // validated.
        if (value != null && value.trim().length() != 0) {
        	// Lets check the cluster name
        	value = (String) properties.get(IMqttServiceConstants.CLUSTER_NAME_PROPERTY);
        	if (value != null) {
        		// '/', '#' and '+' are MQTT topic level separator and wildcard characters, so a
        		// cluster name containing them would break any topic built from it.
        		if (value.indexOf('/') != -1 || value.indexOf('#') != -1 || value.indexOf('+') != -1 ) {
					// unsupported MQTT cluster name character found
                    status.put(IMqttServiceConstants.CLUSTER_NAME_PROPERTY, createError(Messages.getClientString("mqtt.cluster.name")));
                }        		
        	}
        	
            Integer maxSizeInKB = (Integer) properties.get(IMqttServiceConstants.CONFIG_PROPERTY_MAX_MSG_SIZE_IN_KB);
            // Accepts 1 to 4096 KB, so the largest allowed message is 4 MB.
            if (maxSizeInKB == null || maxSizeInKB <= 0 || maxSizeInKB > 4096) {
                status.put(IMqttServiceConstants.CONFIG_PROPERTY_MAX_MSG_SIZE_IN_KB, createError(Messages.getClientString("mqtt.max.msg.size.kb")));
            }

            Integer minValue = (Integer) properties.get(IMqttServiceConstants.CONFIG_PROPERTY_MIN_CALLBACK_THREADS);
            if (minValue == null) {
            	status.put(IMqttServiceConstants.CONFIG_PROPERTY_MIN_CALLBACK_THREADS, createError(Messages.getClientString("mqtt.min.threads")));
            } else {
            	// The max thread check only runs once a valid minimum exists, since its bound
            	// depends on the minimum.
            	if (minValue <= 0 || minValue > 50) {
            		status.put(IMqttServiceConstants.CONFIG_PROPERTY_MIN_CALLBACK_THREADS, createError(Messages.getClientString("mqtt.min.threads")));
            	} else {
                    Integer maxValue = (Integer) properties.get(IMqttServiceConstants.CONFIG_PROPERTY_MAX_CALLBACK_THREADS);
                    if (maxValue == null) {
                    	status.put(IMqttServiceConstants.CONFIG_PROPERTY_MAX_CALLBACK_THREADS, createError(Messages.getClientString("mqtt.max.threads")));
                    } else if (maxValue <= (minValue + 1) || maxValue > 100) {
                    	status.put(IMqttServiceConstants.CONFIG_PROPERTY_MAX_CALLBACK_THREADS, createError(Messages.getClientString("mqtt.max.threads")));
                    }
            	}
            }
            
            // The queue size must lie in 10 to 1000, and a missing value is also an error.
            Integer qSize = (Integer) properties.get(IMqttServiceConstants.CONFIG_PROPERTY_CALLBACK_QSIZE);
            if (qSize == null) {
            	status.put(IMqttServiceConstants.CONFIG_PROPERTY_CALLBACK_QSIZE, createError(Messages.getClientString("mqtt.qsize")));
            } else if (qSize < 10 || qSize > 1000) {
            	status.put(IMqttServiceConstants.CONFIG_PROPERTY_CALLBACK_QSIZE, createError(Messages.getClientString("mqtt.qsize")));
            }
            if (!status.isEmpty()) {
            	// We have an invalid value for some other mqtt value such as cluster name, max message size, or callback threads.
            	// Don't continue with the extra validation that will try and connect to a broker so that the user can fix the
            	// bad values not related to the MQTT broker.
            	return status;
            }
            
            value = (String) properties.get(IMqttServiceConstants.CONFIG_PROPERTY_MQTT_BROKER_ADDRESS);
        	checkAddressValue(status, value);
        	
            // check for connections as well
            if (!fast) {
                // If were not doing a fast validation, attempt to connect to the MQTT broker. This
                // exposes errors that only show when connecting, reported as a warning
            	attemptToConnect(status, value);
            }
            
            // A missing persistence flag is treated as false, so memory persistence is
            // used.
            if (Boolean.TRUE.equals(properties.get(IMqttServiceConstants.CONFIG_PROPERTY_MQTT_FILE_PERSISTENCE))) {
                value = (String) properties.get(IMqttServiceConstants.CONFIG_PROPERTY_MQTT_PERSISTENCE_LOCATION);
                if (value != null) {
					value = checkLocationValue(status, value);
                    // This checks the whole map, so an error or connection warning on the broker
                    // address also stops the info entry for the resolved path.
                    if (status.isEmpty()) {
                    	// report the resolved persistence location
                        status.put(IMqttServiceConstants.CONFIG_PROPERTY_MQTT_PERSISTENCE_LOCATION, createInfo(value));
                    }
                }
            } else {
                // Since the user specified to use memory persistence, add a note about it
            	status.put(IMqttServiceConstants.CONFIG_PROPERTY_MQTT_PERSISTENCE_LOCATION, createInfo(Messages.getClientString("mqtt.memory.persistence")));
            }
        }
        
        return status;
    }
 
    /**
     * Failures are stored as warnings rather than errors, because the broker may be down only for
     * now while the address is still valid.
     */
    private void attemptToConnect(Map<String, IStatus> status, String value) {
    	MqttAsyncClient mqttClient = null;
        try {
			mqttClient = new MqttAsyncClient(value,
					MqttServiceValidator.class.getName(), new MemoryPersistence());
			MqttConnectOptions connOpts = new MqttConnectOptions();
			connOpts.setCleanSession(true);
			IMqttToken connToken = mqttClient.connect(connOpts);
			connToken.waitForCompletion();
			// If this disconnect succeeds, the finally block calls disconnect again and the
			// MqttException it throws is swallowed.
			mqttClient.disconnect();
		} catch (MqttException e) {
			status.put(IMqttServiceConstants.CONFIG_PROPERTY_MQTT_BROKER_ADDRESS, createWarning(NLS.bind(Messages.getClientString("mqtt.invalid.connection.error"), new Object[] {value, e.getLocalizedMessage()})));
		}
        finally {
            if (mqttClient != null) {
                try {
                	mqttClient.disconnect();
                } catch (MqttException e) { }
            }
        }
    }
    
    /**
     * Returns the canonical path when it can be resolved, and otherwise the path as given, with
     * errors put into the status map.
     */
    String checkLocationValue(Map<String, IStatus> status, String path) {
        try {
			File dataDir = new File(path).getCanonicalFile();
			String absPath = dataDir.getAbsolutePath();
			// An existing path that is not a directory is an error; a path that does not exist yet
			// is created along with its parents.
			if (dataDir.exists() && !dataDir.isDirectory()) {
				// location is not a directory, return an error
				status.put(IMqttServiceConstants.CONFIG_PROPERTY_MQTT_PERSISTENCE_LOCATION, createError(NLS.bind(Messages.getClientString("mqtt.invalid.loc.file"), absPath)));
			} else if (!dataDir.exists()) {
				// attempt to create directory
				boolean success = dataDir.mkdirs();
				if (!success) {
					// directory creation failed, return an error.
					status.put(IMqttServiceConstants.CONFIG_PROPERTY_MQTT_PERSISTENCE_LOCATION, createError(NLS.bind(Messages.getClientString("mqtt.invalid.loc.create"), absPath)));
				}
			}
			// The write check only runs when no earlier error exists in the map, so a failed
			// create is not reported twice.
			if (status.isEmpty()) {
				if (dataDir.isDirectory() && !dataDir.canWrite()) {
					// location exists but is read only
					status.put(IMqttServiceConstants.CONFIG_PROPERTY_MQTT_PERSISTENCE_LOCATION, createError(NLS.bind(Messages.getClientString("mqtt.invalid.loc.read-only"), absPath)));
				}
			}
			return absPath;
		} catch (IOException e) {
			status.put(IMqttServiceConstants.CONFIG_PROPERTY_MQTT_PERSISTENCE_LOCATION, createError(NLS.bind(Messages.getClientString("mqtt.invalid.loc.canonical"), path)));
			return path;
		}
    }
 
    private void checkAddressValue(Map<String, IStatus> status, String srvURI) {
    	try {
			URI vURI = new URI(srvURI);
			if (vURI.getPath() != null && !vURI.getPath().equals("")) {
				status.put(IMqttServiceConstants.CONFIG_PROPERTY_MQTT_BROKER_ADDRESS, createError(NLS.bind(Messages.getClientString("mqtt.invalid.url.path"), vURI.getPath())));
			} else {
				String scheme = vURI.getScheme();
				// Only the tcp, ssl and local schemes are accepted. A URI with no scheme gives a
				// null scheme here, which throws NullPointerException.
				if (!(scheme.equals("tcp") || scheme.equals("ssl") || scheme.equals("local"))) {
					status.put(IMqttServiceConstants.CONFIG_PROPERTY_MQTT_BROKER_ADDRESS, createError(Messages.getClientString("mqtt.invalid.url.scheme")));
				}
			}
		} catch (URISyntaxException ex) {
			// A URI that cannot be parsed reuses the path message, with no argument bound into it.
			status.put(IMqttServiceConstants.CONFIG_PROPERTY_MQTT_BROKER_ADDRESS, createError(Messages.getClientString("mqtt.invalid.url.path")));
		}
    }
}
