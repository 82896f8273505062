/*
 * Bundles one recorded storage action as an integer opcode and a Properties bag of arguments keyed
 * by the SSPTParam_ names. Nothing checks that the opcode is one of the constants below.
 */
package com.ibm.rdm.sspt.logic;

import java.util.Properties;

public class SSPTStep {

	//---------------------------------------------------------------------------
	//Steps used to restore the SSPT TRANSACTION
	//---------------------------------------------------------------------------
	public static final int SSPTStep_NOP = 0;
	/**
	 * Create codes run from 1 to 6 and delete codes from 7 to 12, but not in matching order:
	 * adding 6 to CREATE_PORT (4) gives 10, which is DELETE_LD, not DELETE_PORT (12).
	 */
	public static final int SSPTStep_CREATE_POOL = 1;
	public static final int SSPTStep_CREATE_HOST = 2;
	public static final int SSPTStep_CREATE_HOST_GROUP = 3;
	public static final int SSPTStep_CREATE_PORT = 4;
	public static final int SSPTStep_CREATE_LD = 5;
	public static final int SSPTStep_CREATE_MAPPING = 6;
	
	public static final int SSPTStep_DELETE_POOL = 7;
	public static final int SSPTStep_DELETE_HOST = 8;
	public static final int SSPTStep_DELETE_HOST_GROUP = 9;
	public static final int SSPTStep_DELETE_LD = 10;
	public static final int SSPTStep_DELETE_MAPPING = 11;
	public static final int SSPTStep_DELETE_PORT = 12;
	
	//---------------------------------------------------------------------------
	//PARAMETERs used to restore the SSPT TRANSACTION
	//---------------------------------------------------------------------------	
	public static final String SSPTParam_UNKNOWN_PROP = "UNKNOWN";
	public static final String SSPTParam_STORAGE_NAME = "STORAGE_NAME";
	public static final String SSPTParam_POOL_NAME = "POOL_NAME";
	public static final String SSPTParam_GROUP_NAME = "GROUP_NAME";
	public static final String SSPTParam_HOST_NAME = "HOST_NAME";
	public static final String SSPTParam_PORT_NAME = "PORT_NAME";
	public static final String SSPTParam_LD_NAME = "LD_NAME";
	public static final String SSPTParam_LUN_NUMBER = "LUN_NUMBER";
	public static final String SSPTParam_WWPN = "WWPN";
	
	//Step attributes.
	private int stepOpcode;
	/**
	 * Kept by reference: the constructor stores the caller's object and getParams returns that
	 * same object, so later changes on either side are seen by both.
	 */
	private Properties stepProperties;
	
	//APIs for step
	public int getOpcode(){
		return stepOpcode;
	}
	public String getParam(String key){
		// Returns null when the key is absent, after any defaults inside the Properties are
		// consulted. It throws NullPointerException if the step was built with null params.
		return stepProperties.getProperty(key,null);
	}
	public Properties getParams(){
		return stepProperties;
	}
	
	//Create one step object
	public SSPTStep(int op, Properties params){
		stepOpcode = op;
		stepProperties = params;
	}
	
}
