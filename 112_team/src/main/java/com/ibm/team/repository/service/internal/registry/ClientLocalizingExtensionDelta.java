package com.ibm.team.repository.service.internal.registry;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionDelta;
import org.eclipse.core.runtime.IExtensionPoint;

/**
 * A change of the {@link ClientLocalizingExtensionRegistry}: an extension added or removed, given
 * as the registry's client-localizing wrappers.
 */
public class ClientLocalizingExtensionDelta implements IExtensionDelta {

    /**
     * The kind is stored unchecked and reported as given.
     */
    private final int kind;
    private final ClientLocalizingExtensionPoint extensionPoint;
    private final ClientLocalizingExtension extension;

    /**
     * @param kind {@link IExtensionDelta#ADDED} or {@link IExtensionDelta#REMOVED}
     */
    public ClientLocalizingExtensionDelta(int kind, ClientLocalizingExtensionPoint extensionPoint, ClientLocalizingExtension extension) {
        this.kind = kind;
        this.extensionPoint = extensionPoint;
        this.extension = extension;
    }

    public int getKind() {
        return kind;
    }

    /**
     * This returns the wrapper, not the underlying extension, so listeners read values translated
     * for the client.
     */
    public IExtension getExtension() {
        return extension;
    }

    public IExtensionPoint getExtensionPoint() {
        return extensionPoint;
    }
}
