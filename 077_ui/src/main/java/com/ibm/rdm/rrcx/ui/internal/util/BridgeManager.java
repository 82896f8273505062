/*
 * Keeps one process-wide registry that maps native plug-in handles to PluginWindowBridge objects,
 * plus one bridge marked as current. Callers register and remove bridges by handle, and request
 * handlers later ask for the current bridge to reach its workbench window.
 */
package com.ibm.rdm.rrcx.ui.internal.util;

import com.ibm.rdm.rrcx.ui.npapi.PluginWindowBridge;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BridgeManager {

	private static BridgeManager instance = null;
	private static Map<Long, PluginWindowBridge> pluginBridgeMap;
	static PluginWindowBridge currentBridge;
	
	private BridgeManager() {
		pluginBridgeMap = Collections.synchronizedMap(new HashMap<Long,PluginWindowBridge>(5));
	}
	
	public static BridgeManager getInstance() {
		if (instance == null)
			instance = new BridgeManager();
		return instance;
	}
	
	public synchronized Map<Long, PluginWindowBridge> getPluginBridgeMap() {
		return pluginBridgeMap;
	}
	
	public synchronized void addBridge(long pluginHandle, PluginWindowBridge bridge) {
		pluginBridgeMap.put(pluginHandle, bridge);
	}
	
	public synchronized PluginWindowBridge removeBridge(long pluginHandle) {
		return pluginBridgeMap.remove(pluginHandle);
	}
	
	public synchronized PluginWindowBridge getBridge(long pluginHandle) {
		return pluginBridgeMap.get(pluginHandle);
	}
	
	/**
	 * The current bridge is shared by every caller of getInstance, and JavaArtifactEditorHandle
	 * reads it on each request through its own getBridge.
	 */
	public synchronized void setCurrentBridge(PluginWindowBridge bridge) {
		currentBridge = bridge;
	}
	
	public synchronized PluginWindowBridge getCurrentBridge() {
		return currentBridge;
	}
	
}
