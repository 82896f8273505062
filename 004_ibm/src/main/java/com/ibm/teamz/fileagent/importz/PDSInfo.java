/*
 * Holds the catalog and control-block attributes of one data set, as filled in by PDSUtility. For
 * an entry that points to another data set, getRelatedInfo looks up the target through PDSUtility
 * and copies the target's space, record and class attributes into this object. As a result,
 * callers can read the same getters whether or not the entry is an alias. getPrimary substitutes a
 * default allocation when none was recorded.
 */
package com.ibm.teamz.fileagent.importz;

import com.ibm.teamz.fileagent.PDSUtility;
import com.ibm.teamz.fileagent.internal.extensions.impl.DataSetLocation;

public class PDSInfo
{
	private String dsname;
	private String hlq;
	private String related;
	private String volume;
	private String storageClass;
	private String dataClass;
	private String managementClass;
	private int primary;
	private int secondary;
	private String spaceUnit;
	private String dsorg;
	private int blksize;
	private int lrecl;
	private String recfm;
	/**
	 * False for entries whose control blocks were not read. PDSUtility sets it only on entries
	 * that are neither "A" nor "X".
	 */
	private boolean dscb;
	/**
	 * Cached result of the target lookup. It stays null until a lookup returns a matching name.
	 */
	private PDSInfo relatedInfo;

	public boolean hasDSCB()
	{
		return dscb;
	}
	public void setDSCB(boolean dscb)
	{
		this.dscb = dscb;
	}
	public int getBlksize()
	{
		return blksize;
	}
	public void setBlksize(int blksize)
	{
		this.blksize = blksize;
	}
	public int getLrecl()
	{
		return lrecl;
	}
	public void setLrecl(int lrecl)
	{
		this.lrecl = lrecl;
	}
	public String getDataClass()
	{
		return dataClass;
	}
	public void setDataClass(String dataClass)
	{
		this.dataClass = dataClass;
	}
	public String getDSName()
	{
		return dsname;
	}
	public void setDSName(String dsname)
	{
		this.dsname = dsname;
	}
	public String getDsorg()
	{
		return dsorg;
	}
	public void setDsorg(String dsorg)
	{
		this.dsorg = dsorg;
	}
	public String getHLQ()
	{
		return hlq;
	}
	public void setHLQ(String hlq)
	{
		this.hlq = hlq;
	}
	public String getManagementClass()
	{
		return managementClass;
	}
	public void setManagementClass(String managementClass)
	{
		this.managementClass = managementClass;
	}
	public int getPrimary()
	{
		// A recorded primary of 0 is replaced and stored: 500 for "blks", 100 for "trks", 5 for
		// "cyls". With any other unit, or none, it stays 0.
		if (primary == 0)
		{
			if ("blks".equals(getSpaceUnit())) //$NON-NLS-1$
			{
				primary = 500;
			}
			else if ("trks".equals(getSpaceUnit())) //$NON-NLS-1$
			{
				primary = 100;
			}
			else if ("cyls".equals(getSpaceUnit())) //$NON-NLS-1$
			{
				primary = 5;
			}
		}
		return primary;
	}
	public void setPrimary(int primary)
	{
		this.primary = primary;
	}
	public String getRecfm()
	{
		return recfm;
	}
	public void setRecfm(String recfm)
	{
		this.recfm = recfm;
	}
	public String getRelated()
	{
		return related;
	}
	public void setRelated(String related)
	{
		this.related = related;
	}
	public int getSecondary()
	{
		return secondary;
	}
	public void setSecondary(int secondary)
	{
		this.secondary = secondary;
	}
	public String getSpaceUnit()
	{
		return spaceUnit;
	}
	public void setSpaceUnit(String spaceUnit)
	{
		this.spaceUnit = spaceUnit;
	}
	public String getStorageClass()
	{
		return storageClass;
	}
	public void setStorageClass(String storageClass)
	{
		this.storageClass = storageClass;
	}
	public String getVolume()
	{
		return volume;
	}
	public void setVolume(String volume)
	{
		this.volume = volume;
	}

	public String displayString()
	{
		StringBuffer ret = new StringBuffer();
		ret.append("HLQ: "); //$NON-NLS-1$
		ret.append(getHLQ());

		ret.append(" DSName: "); //$NON-NLS-1$
		ret.append(getDSName());

		if (getRelated() != null && getRelated().length() > 0)
		{
			ret.append(" RealDSName: "); //$NON-NLS-1$
			ret.append(getRelated());
		}

		return ret.toString();
	}

	/**
	 * Builds the fully qualified form, for example //'USER.SRC.COBOL' from hlq "USER" and name
	 * "SRC.COBOL".
	 */
	public String getQuoteDSName()
	{
		StringBuffer bf = new StringBuffer();
		bf.append("//'"); //$NON-NLS-1$
		bf.append(getHLQ());
		bf.append("."); //$NON-NLS-1$
		bf.append(getDSName());
		bf.append("'"); //$NON-NLS-1$
		return bf.toString();
	}

	/**
	 * A failed lookup throws PDSManagerException. When the returned name does not match the
	 * target, nothing is cached, the method returns null and the next call searches again.
	 */
	public PDSInfo getRelatedInfo() throws PDSManagerException
	{
		// when real dsname is present, but no related information yet
		if (relatedInfo == null && isAlias())
		{
			DataSetLocation location = new DataSetLocation(getHLQ(), getRelated(), null);
			// Get info for real data set.
			PDSInfo info = PDSUtility.getPDSCharacteristics(location.getDatasetName());
			// The catalog search may return an empty PDSInfo or a different entry. Only a result
			// whose name equals the target, ignoring case, is accepted.
			if (info.getDSName() != null && info.getDSName().equalsIgnoreCase(getRelated()))
			{
				this.relatedInfo = info;
				this.setBlksize(info.getBlksize());
				this.setDataClass(info.getDataClass());
				this.setDsorg(info.getDsorg());
				this.setLrecl(info.getLrecl());
				this.setManagementClass(info.getManagementClass());
				// getPrimary here returns the target's default-filled value, so a target with no
				// recorded primary still gives this object a nonzero primary when the unit is
				// known.
				this.setPrimary(info.getPrimary());
				this.setRecfm(info.getRecfm());
				this.setSecondary(info.getSecondary());
				this.setSpaceUnit(info.getSpaceUnit());
				this.setStorageClass(info.getStorageClass());
				this.setVolume(info.getVolume());
			}
		}
		return relatedInfo;
	}

	public boolean isAlias()
	{
		// Any non-null related name counts, including an empty one. PDSUtility sets it only when
		// the target name is non-empty.
		if (this.getRelated() != null)
		{
			return true;
		}
		return false;
	}
	
	public boolean isPds()
	{
		return "PO".equals(getDsorg()); //$NON-NLS-1$
	}
	
	public boolean isPO()
	{
		return "PO".equals(getDsorg()); //$NON-NLS-1$
	}
	
	public boolean isPS()
	{
		return "PS".equals(getDsorg()); //$NON-NLS-1$
	}
	
	public boolean isSEQ()
	{
		return "PS".equals(getDsorg()); //$NON-NLS-1$
	}
}
