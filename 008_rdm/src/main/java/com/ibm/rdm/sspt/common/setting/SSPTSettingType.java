/*
 * Typed accessors over the generic element store inherited from ComplexType, one group per setting
 * element of the configuration document. Each group's setter, getter and remover pass the same
 * literal element name, so a rename must change all three together. Text values go through
 * getElementValue, while flags and counts use the boolean and integer variants. Nested lists are
 * fetched with both an element name and a type name and then cast to the expected list class.
 * SSPTSettingManager reads these getters once at startup to validate names and build its lookup
 * tables.
 */
package com.ibm.rdm.sspt.common.setting;

import com.ibm.etools.xmlschema.beans.ComplexType;

public class SSPTSettingType extends ComplexType
{

    public void setHostGroupName(String value)
    {
        setElementValue("HostGroupName", value);
    }

    public String getHostGroupName()
    {
        return getElementValue("HostGroupName");
    }

    /**
     * The boolean result is whatever removeElement reports for this element name.
     */
    public boolean removeHostGroupName()
    {
        return removeElement("HostGroupName");
    }

    public void setDeviceNamePrefix(String value)
    {
        setElementValue("DeviceNamePrefix", value);
    }

    public String getDeviceNamePrefix()
    {
        return getElementValue("DeviceNamePrefix");
    }

    public boolean removeDeviceNamePrefix()
    {
        return removeElement("DeviceNamePrefix");
    }

    /**
     * The RAID level is stored as a string here, whereas per-device RAID levels are read from the
     * storage setting list as integers.
     */
    public void setDeviceRAIDLevel(String value)
    {
        setElementValue("DeviceRAIDLevel", value);
    }

    public String getDeviceRAIDLevel()
    {
        return getElementValue("DeviceRAIDLevel");
    }

    public boolean removeDeviceRAIDLevel()
    {
        return removeElement("DeviceRAIDLevel");
    }

    public void setPoolAllocationPolicy(String value)
    {
        setElementValue("PoolAllocationPolicy", value);
    }

    /**
     * SSPTSettingManager compares this text to "MINIMAL" ignoring case, so "minimal" and "Minimal"
     * both select the minimal policy.
     */
    public String getPoolAllocationPolicy()
    {
        return getElementValue("PoolAllocationPolicy");
    }

    public boolean removePoolAllocationPolicy()
    {
        return removeElement("PoolAllocationPolicy");
    }
    
    public void setUseOfDifferentSizedDevicesEnabled(boolean value)
    {
        setElementValue("UseOfDifferentSizedDevicesEnabled", value);
    }

    /**
     * Read through the boolean variant, so the element's text is converted rather than returned as
     * a string.
     */
    public boolean getUseOfDifferentSizedDevicesEnabled()
    {
        return getElementBooleanValue("UseOfDifferentSizedDevicesEnabled");
    }

    public boolean removeUseOfDifferentSizedDevicesEnabled()
    {
        return removeElement("UseOfDifferentSizedDevicesEnabled");
    }
    
    public void setFabricZoningEnabled(boolean value)
    {
        setElementValue("FabricZoningEnabled", value);
    }

    public boolean getFabricZoningEnabled()
    {
        return getElementBooleanValue("FabricZoningEnabled");
    }

    public boolean removeFabricZoningEnabled()
    {
        return removeElement("FabricZoningEnabled");
    }

    
    public void setFabricNumberOfZones(int value)
    {
        setElementValue("FabricNumberOfZones", value);
    }

    /**
     * SSPTSettingManager rejects a value of zero or below at startup with an initialization error.
     */
    public int getFabricNumberOfZones()
    {
        return getElementIntegerValue("FabricNumberOfZones");
    }

    public boolean removeFabricNumberOfZones()
    {
        return removeElement("FabricNumberOfZones");
    }
    
    
    public void setFabricZoneName(String value)
    {
        setElementValue("FabricZoneName", value);
    }

    /**
     * This name, the install zone name, the zone set name, the host group name and the device
     * prefix must all pass the alphanumeric check in SSPTSettingManager, or startup fails.
     */
    public String getFabricZoneName()
    {
        return getElementValue("FabricZoneName");
    }

    public boolean removeFabricZoneName()
    {
        return removeElement("FabricZoneName");
    }
    
    
    public void setFabricInstallZoneName(String value)
    {
        setElementValue("FabricInstallZoneName", value);
    }

    public String getFabricInstallZoneName()
    {
        return getElementValue("FabricInstallZoneName");
    }

    public boolean removeFabricInstallZoneName()
    {
        return removeElement("FabricInstallZoneName");
    }
    
    
    public void setFabricZoneSetName(String value)
    {
        setElementValue("FabricZoneSetName", value);
    }

    public String getFabricZoneSetName()
    {
        return getElementValue("FabricZoneSetName");
    }

    public boolean removeFabricZoneSetName()
    {
        return removeElement("FabricZoneSetName");
    }
    
    

    public void setStorageSetting(StorageSettingListType value)
    {
        setElementValue("StorageSetting", value);
    }

    public StorageSettingListType getStorageSetting()
    {
        // The second argument names the schema type of the nested element; if the returned object
        // is not a StorageSettingListType, the cast throws ClassCastException.
        return (StorageSettingListType) getElementValue("StorageSetting", "StorageSettingListType");
    }

    public boolean removeStorageSetting()
    {
        return removeElement("StorageSetting");
    }

    public void setSupportedStorageList(SupportedStorageListType value)
    {
        // This element name starts lowercase, unlike the scalar elements above, and must match the
        // configuration file's spelling exactly.
        setElementValue("supportedStorageList", value);
    }

    public SupportedStorageListType getSupportedStorageList()
    {
        return (SupportedStorageListType) getElementValue("supportedStorageList", "SupportedStorageListType");
    }

    public boolean removeSupportedStorageList()
    {
        return removeElement("supportedStorageList");
    }
    
    public void setSupportedSwitchesList(SupportedSwitchesListType value)
    {
        setElementValue("supportedSwitchesList", value);
    }

    public SupportedSwitchesListType getSupportedSwitchesList()
    {
        // SSPTSettingManager keys its switch table by each entry's model name, so a duplicate
        // model name keeps only the later entry.
        return (SupportedSwitchesListType) getElementValue("supportedSwitchesList", "SupportedSwitchesListType");
    }

    public boolean removeSupportedSwitchesList()
    {
        return removeElement("supportedSwitchesList");
    }
    
}
