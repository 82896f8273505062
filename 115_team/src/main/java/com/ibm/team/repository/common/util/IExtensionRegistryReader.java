package com.ibm.team.repository.common.util;

/**
 * Reads the extensions of one extension point and keeps what it made of each while it is
 * started; listeners hear of extensions as they come and go.
 * 
 * @param <T> what the reader makes of an extension
 */
public interface IExtensionRegistryReader<T> {

    void start();

    /**
     * After stop the reader no longer keeps what it made of the extensions, until it is started
     * again.
     */
    void stop();

    void addListener(ExtensionRegistryReaderListener<T> listener);

    void removeListener(ExtensionRegistryReaderListener<T> listener);
}
