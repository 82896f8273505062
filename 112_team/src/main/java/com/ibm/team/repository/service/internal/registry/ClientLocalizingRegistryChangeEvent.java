package com.ibm.team.repository.service.internal.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IExtensionDelta;
import org.eclipse.core.runtime.IRegistryChangeEvent;

/**
 * A change event of the {@link ClientLocalizingExtensionRegistry}: the event of the underlying
 * registry with each of its deltas replaced by the client-localizing delta made for it. Deltas
 * without a replacement (changes that do not concern the wrapped extensions) are left out.
 */
public class ClientLocalizingRegistryChangeEvent implements IRegistryChangeEvent {

    /**
     * The map is keyed by the underlying delta objects, so a lookup finds a replacement only for a
     * delta equal to a key.
     */
    private final Map<IExtensionDelta, ClientLocalizingExtensionDelta> wrappedDeltas;
    private final IRegistryChangeEvent underlyingEvent;

    /**
     * @param wrappedDeltas the client-localizing deltas by the underlying delta they replace
     */
    public ClientLocalizingRegistryChangeEvent(Map<IExtensionDelta, ClientLocalizingExtensionDelta> wrappedDeltas, IRegistryChangeEvent underlyingEvent) {
        this.wrappedDeltas = wrappedDeltas;
        this.underlyingEvent = underlyingEvent;
    }

    public IExtensionDelta[] getExtensionDeltas() {
        return wrap(underlyingEvent.getExtensionDeltas());
    }

    public IExtensionDelta[] getExtensionDeltas(String hostName) {
        return wrap(underlyingEvent.getExtensionDeltas(hostName));
    }

    public IExtensionDelta[] getExtensionDeltas(String hostName, String extensionPoint) {
        return wrap(underlyingEvent.getExtensionDeltas(hostName, extensionPoint));
    }

    public IExtensionDelta getExtensionDelta(String hostName, String extensionPoint, String extension) {
        IExtensionDelta delta = underlyingEvent.getExtensionDelta(hostName, extensionPoint, extension);
        // The result is null both when the underlying event has no such delta and when that delta
        // has no replacement.
        return delta == null ? null : wrappedDeltas.get(delta);
    }

    private IExtensionDelta[] wrap(IExtensionDelta[] deltas) {
        // The result can be shorter than the underlying array, down to empty, because deltas
        // without a replacement are dropped.
        List<IExtensionDelta> result = new ArrayList<IExtensionDelta>(deltas.length);
        for (IExtensionDelta delta : deltas) {
            ClientLocalizingExtensionDelta wrapped = wrappedDeltas.get(delta);
            if (wrapped != null) {
                result.add(wrapped);
            }
        }
        return result.toArray(new IExtensionDelta[result.size()]);
    }
}
