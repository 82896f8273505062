/*
 * Declares the calls a fabric back end must provide: reading a fabric profile from switches,
 * connecting, disconnecting or isolating host and storage ports, swapping ports, and applying an
 * XML configuration.
 */
package com.ibm.rdm.sspt.fabric;

public abstract class FabricAccessor 
{	
	public abstract String getFabricProfile(Switch aSwitch[]) throws FabricException;
	public abstract int connectHostStorage(Switch[] aSwitch, String mode, String[] hbaWwpn, String[] storageWwpn) throws FabricException;
	public abstract int disconnectHostStorage(Switch[] aSwitch, String[] hbaWwpn, String[] storageWwpn) throws FabricException;
	public abstract int isolatePathHostStorage(Switch[] aSwitch, String hbaWwpn, String storageWwpn) throws FabricException;
	public abstract int swapPorts(Switch[] aSwitch, String[] storageWwpn, String[] hbaWwpn) throws FabricException;
	public abstract int fabricConfig(String xmlFile) throws FabricException;
	/**
	 * FabricManager checks this before each other call and throws FabricLibraryLoadException when
	 * it is false.
	 */
	public abstract boolean libraryLoaded();
	public abstract boolean libraryLoaded(String switchLibraryName);
}
