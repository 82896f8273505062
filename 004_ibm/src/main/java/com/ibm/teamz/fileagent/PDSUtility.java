/*
 * Looks up z/OS data sets through the catalog and turns what it finds into PDSInfo records.
 * getPDSCharacteristics runs a catalog search for the given name or pattern, then walks the
 * dataset entries. For entries of type "A" it reads the data set control blocks from the volume to
 * fill in record and space attributes. For type "X" it records the target name and lets
 * PDSInfo.getRelatedInfo call back here to copy the target's attributes. The private converters
 * turn the raw control-block codes into the strings PDSInfo stores.
 */
package com.ibm.teamz.fileagent;

import java.util.regex.Pattern;

import com.ibm.jzos.CatalogSearch;
import com.ibm.jzos.CatalogSearchField;
import com.ibm.jzos.DSCB;
import com.ibm.jzos.Format1DSCB;
import com.ibm.jzos.Format8DSCB;
import com.ibm.jzos.RcException;
import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZFileException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.teamz.fileagent.importz.PDSInfo;
import com.ibm.teamz.fileagent.importz.PDSManagerException;
import com.ibm.teamz.fileagent.internal.messages.Messages;

public class PDSUtility
{
	/**
	 * Format pattern that wraps a name as //'NAME', so ZFile treats it as fully qualified and adds
	 * no prefix.
	 */
	private static final String QuotedDsn = "//'%1$s'"; //$NON-NLS-1$

	private PDSUtility()
	{
		// does nothing
	}
	
	public static boolean isPDSExists(String name) {
		boolean isExist = false;
		
		try {
			// A ZFileException from the check is reported as "does not exist" rather than passed
			// on.
			isExist = ZFile.dsExists(String.format(QuotedDsn, name));
		} catch (ZFileException e) {
			isExist = false;
		}
		
		return isExist;
	}

	public static PDSInfo getPDSCharacteristics(String pdsname) throws PDSManagerException
	{
		return getPDSCharacteristics(pdsname, true);
	}

	/**
	 * Each dataset entry replaces pdsInfo, so when a pattern matches several entries the last one
	 * wins. When nothing matches, an empty PDSInfo is returned, not null.
	 */
	public static PDSInfo getPDSCharacteristics(String pdsname, boolean doDSCB) throws PDSManagerException
	{
		PDSInfo pdsInfo = new PDSInfo();
		CatalogSearch catSearch = doCatalogSearch(pdsname);

		while (catSearch.hasNext())
		{
			CatalogSearch.Entry entry = (CatalogSearch.Entry) catSearch.next();
			if (entry.isDatasetEntry())
			{
				PDSInfo pds = new PDSInfo();

				CatalogSearchField field = entry.getField("ENTNAME");
				String dsn = field.getFString().trim();
				String hlq = ""; //$NON-NLS-1$
				// The dot position comes from the requested name but is applied to the cataloged
				// name. For example, "USER.SRC.*" gives index 4, and "USER.SRC.COBOL" yields hlq
				// "USER" and short name "SRC.COBOL".
				int dotIndex = pdsname.indexOf("."); //$NON-NLS-1$
				if (dotIndex > -1)
				{
					hlq = dsn.substring(0, dotIndex);
				}
				String shortDSname = removeDefaultHLQ(dsn, hlq);
				pds.setDSName(shortDSname);
				pds.setHLQ(hlq);

				field = entry.getField("ENTYPE");
				String entype = field.getFString();

				field = entry.getField("VOLSER");
				String vol = field.getFString();
				pds.setVolume(vol);

				field = entry.getField("STORCLAS");
				String storage = field.getVString();
				pds.setStorageClass(storage);

				field = entry.getField("DATACLAS");
				String dtacls = field.getVString();
				pds.setDataClass(dtacls);

				field = entry.getField("MGMTCLAS");
				String mgtcls = field.getVString();
				pds.setManagementClass(mgtcls);

				field = entry.getField("PRIMSPAC");
				int primary = field.getInt();
				pds.setPrimary(primary);

				StringBuffer bf = new StringBuffer();
				bf.append("'"); //$NON-NLS-1$
				bf.append(dsn);
				bf.append("'"); //$NON-NLS-1$
				String qdsn = bf.toString();
				if ("A".equals(entype) && doDSCB) //$NON-NLS-1$
				{
					try
					{
						// If obtainDSN returns no format-1 block, the whole chain is read. The
						// last format-8 and format-1 blocks found are kept, and format-1 takes
						// precedence in every attribute read below.
						Format1DSCB dscb = com.ibm.jzos.ZFile.obtainDSN(qdsn, vol);
						Format8DSCB dscb8 = null;

						if (dscb == null)
						{
							DSCB[] controlBlocks = ZFile.readDSCBChain(qdsn, vol);
							for (DSCB controlBlock : controlBlocks)
							{
								if (controlBlock instanceof Format8DSCB)
									dscb8 = (Format8DSCB) controlBlock;
								else if (controlBlock instanceof Format1DSCB)
									dscb = (Format1DSCB) controlBlock;
							}
						}
						if ((dscb == null) && (dscb8 == null))
						{
							// Thrown inside the try so the catch below turns it into the same
							// "invalid volume DSCB" reason as a return code of 8.
							throw new RcException(Messages.ZIMPORT_INV_VOL_DSCB_2, 8);
						}

						int blksize = dscb != null ? dscb.getDS1BLKL() : dscb8.getDS1BLKL();
						pds.setBlksize(blksize);

						int lrecl = dscb != null ? dscb.getDS1LRECL() : dscb8.getDS1LRECL();
						pds.setLrecl(lrecl);

						int recfm = dscb != null ? dscb.getDS1RECFM() : dscb8.getDS1RECFM();
						pds.setRecfm(convertRecfm(recfm));

						int space = dscb != null ? dscb.getDS1SCAL1() : dscb8.getDS1SCAL1();
						pds.setSpaceUnit(convertSpaceUnit(space));

						int secondary = dscb != null ? dscb.getDS1SCAL3() : dscb8.getDS1SCAL3();
						pds.setSecondary(secondary);
						
						int dsorg = dscb != null ? dscb.getDS1DSORG() : dscb8.getDS1DSORG();
						pds.setDsorg(convertDsorg(dsorg));
						pdsInfo = pds;
					}
					catch (RcException rce)
					{
						final String reason;
						int rc = rce.getRc();
						// Return code 4 maps to "volume not mounted" and 8 to "invalid DSCB". Any
						// other code gets an empty reason but still aborts the lookup.
						if (rc == 4)
							reason = Messages.ZIMPORT_VOL_NOT_MOUNTED;
						else if (rc == 8)
							reason = Messages.ZIMPORT_INV_VOL_DSCB_2;
						else
							reason = ""; //$NON-NLS-1$
						
						String msg = NLS.bind(Messages.ZIMPORT_DTSET_SKIP, rc, new Object[] { reason, dsn });
						throw new PDSManagerException(msg);
					}
				}
				else if ("X".equals(entype) && doDSCB) //$NON-NLS-1$
				{
					// Get actual cataloged NVSAM dataset name
					field = entry.getField("NAME");
					// The target name is stored without the default qualifier. getRelatedInfo then
					// runs a nested catalog lookup on it and copies the target's attributes into
					// pds.
					String realTargeted = field.getFString().trim();
					if (realTargeted != null && realTargeted.length() > 0)
					{
						pds.setRelated(removeDefaultHLQ(realTargeted, hlq));
						pds.getRelatedInfo();
					}
					pdsInfo = pds;
				}
				else
				{
					pdsInfo = pds;
					pdsInfo.setDSCB(doDSCB);
				}
			}
		}
		return pdsInfo;
	}

	/**
	 * Only the fields named here can be read from the entries. Asking an entry for any other field
	 * name would not return catalog data.
	 */
	private static CatalogSearch doCatalogSearch(String pdsname)
	{
		CatalogSearch catSearch = new CatalogSearch(pdsname);
		catSearch.addFieldName("ENTNAME");
		catSearch.addFieldName("NAME");
		catSearch.addFieldName("ENTYPE");
		catSearch.addFieldName("NVSMATTR");
		catSearch.addFieldName("VOLSER");
		catSearch.addFieldName("STORCLAS");
		catSearch.addFieldName("DATACLAS");
		catSearch.addFieldName("MGMTCLAS");
		catSearch.addFieldName("PRIMSPAC");
		catSearch.search();
		return catSearch;
	}

	private static String convertDsorg(int dsorg) 
	{
		String result;
		// Bits are tested in this order, so a value with both 0x0200 and 0x4000 set maps to "PO".
		if ((dsorg & 0x0200) != 0)
			result = "PO"; //$NON-NLS-1$
		else if ((dsorg & 0x4000) != 0)
			result = "PS"; //$NON-NLS-1$
		else if ((dsorg & 0x4000) != 0)
			result = "PS"; //$NON-NLS-1$
		else if ((dsorg & 0x0008) != 0)
			result = "VSAM"; //$NON-NLS-1$
		else
			result = "UNK"; //$NON-NLS-1$
		return result;
	}

	private static String convertRecfm(int recfm)
	{
		String result;
		// Flag combinations not listed map to "". For example, 0x90 | 0x04 = 0x94 maps to "FBA".
		switch (recfm)
		{
			case 0x50:
				result = "VB"; //$NON-NLS-1$
				break;
			case 0xC0:
				result = "U"; //$NON-NLS-1$
				break;
			case 0x40:
				result = "V"; //$NON-NLS-1$
				break;
			case 0x90:
				result = "FB"; //$NON-NLS-1$
				break;
			case 0x50 | 0x04:
				result = "VBA"; //$NON-NLS-1$
				break;
			case 0x40 | 0x04:
				result = "VA"; //$NON-NLS-1$
				break;
			case 0x90 | 0x04:
				result = "FBA"; //$NON-NLS-1$
				break;
			case 0x50 | 0x02:
				result = "VBM"; //$NON-NLS-1$
				break;
			case 0x40 | 0x02:
				result = "VM"; //$NON-NLS-1$
				break;
			case 0x90 | 0x02:
				result = "FBM"; //$NON-NLS-1$
				break;
			case 0x80:
				result = "F"; //$NON-NLS-1$
				break;
			case 0x80 | 0x04:
				result = "FA"; //$NON-NLS-1$
				break;
			case 0x80 | 0x02:
				result = "FM"; //$NON-NLS-1$
				break;
			default:
				result = ""; //$NON-NLS-1$
		}
		return result;
	}

	private static String convertSpaceUnit(int space)
	{
		String result;
		// Any value other than 0xC0 or 0x80 is reported as "blks".
		switch (space)
		{
			case 0xC0:
				result = "cyls"; //$NON-NLS-1$
				break;
			case 0x80:
				result = "trks"; //$NON-NLS-1$
				break;
			default:
				result = "blks"; //$NON-NLS-1$
		}
		return result;
	}

	/**
	 * Removes only the first occurrence of the qualifier followed by a dot. For example,
	 * ("USER.SRC.COBOL", "USER") gives "SRC.COBOL".
	 */
	private static String removeDefaultHLQ(String dsn, String defaultHLQ)
	{
		StringBuffer bf = new StringBuffer();
		bf.append(defaultHLQ);
		bf.append("."); //$NON-NLS-1$
		// the qualifier is matched literally, data set names may contain '$'
		return dsn.replaceFirst(Pattern.quote(bf.toString()), ""); //$NON-NLS-1$
	}
}
