package com.ibm.rdm.sspt.common.setting;

/**
 * Root element of the SSPT setting document (SSPTSetting.xml).
 */
public class SSPTSetting extends SSPTSettingType {
}
