/*
 * Keeps a Windows unattended answer file in memory as named sections of key-value pairs, rewrites
 * its settings as quoted %Name% placeholders from task flags, parameters and NIC data, and writes
 * it back. readInAnswerFile must run first, because it is the only place that creates the section
 * table and the ordering list. loadFromTaskParamTable then calls the manage methods, which create
 * their section when it is absent and set or remove keys through updateSectionKeyValue and
 * removeSectionKeyValue. writeOutAnswerFile prints the sections in the recorded order. Most
 * helpers reassign the shared htKeyValueTable field to the section they last touched, and the NIC
 * code removes adapter entries for unconfigured NICs before rebuilding them.
 */
package com.ibm.rdm.template.wincommon;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.RdmReposFileOutputStream;
import com.ibm.rdm.base.TaskNicStatic;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.base.TaskUpdateManager;
import com.ibm.rdm.template.datacommon.TaskNicInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class WinAnswerFileManager implements WinAnswerFileConstants, WinConstants, TaskCommonConstants
{
	/**
	 * NIC descriptions last handed to manageNicSections. isKeyBeyondConfiguredNicNumber and the
	 * AdapterSections splice both read this list, so it must be assigned before either runs.
	 */
	protected ArrayList arrlTaskNic;

	/**
	 * Flags that steer the manage methods: server licensing, domain versus workgroup, default
	 * versus explicit locales, file system conversion and the service pack logon count, with
	 * iOSType choosing the product key name. This class reads them but never assigns them.
	 */
	protected boolean bInstallServer;
	protected boolean bDomain;
	protected boolean bUseDefaultLocale;
	protected boolean bConvertPrimaryToNTFS;
	protected boolean bInstallSP;
	protected int iOSType;
	protected boolean bHasSpBefore;

	/**
	 * AutoLogonCount as found in GuiUnattended before manageGuiUnattendedSection adjusts it, or 0
	 * when the key was missing.
	 */
	protected int savedAutoLogonCount;

	/**
	 * Section names in write order. writeOutAnswerFile walks only this list, so a section held in
	 * htSectionTable but not listed here is never written.
	 */
	private ArrayList arrlSectionOrdering;
	/**
	 * Maps a section name to that section's key-value Hashtable. Only readInAnswerFile creates
	 * this table, together with the ordering list.
	 */
	private Hashtable htSectionTable;
	/**
	 * Shared working table. readInAnswerFile fills it for the section being parsed, and the lookup
	 * and update helpers reassign it to the section they last fetched, so between calls it holds
	 * whichever section was touched last.
	 */
	private Hashtable htKeyValueTable;

	/**
	 * Supplies the TCPIP, NWIPX, NETBEUI and LicenseType parameters and the NIC list. Only the
	 * one-argument constructor sets it, and manageNetProtocolSection and manageServerSection call
	 * through it.
	 */
	private TaskUpdateManager taskUpdate;

	// Return -1 if section name doesn't exist. Else 1
	protected int getSectionName(String sectionName)
	{
		if ( htSectionTable.containsKey(sectionName) )
			return 1;
		else
			return -1;
	}

	/**
	 * Starts an empty table for the name and appends the name to the ordering without checking for
	 * it first. Callers therefore test getSectionName before calling, because on an existing name
	 * this would drop the old keys and list the name twice. It also leaves htKeyValueTable
	 * pointing at the new table.
	 */
	protected void putSectionName(String sectionName)
	{
		htKeyValueTable = new Hashtable();
		htSectionTable.put(sectionName, htKeyValueTable);
		arrlSectionOrdering.add(sectionName);
	}

	/**
	 * Clears the table, drops the mapping, then removes the name from the ordering by its index so
	 * the section is no longer written. A name absent from the table is ignored.
	 */
	protected void removeSectionName(String sectionName)
	{
		if ( htSectionTable.containsKey(sectionName) )
		{
			htKeyValueTable = (Hashtable)( htSectionTable.get(sectionName) );
			htKeyValueTable.clear();
			htSectionTable.remove(sectionName);
			// Remove it from our ordering list also. 
			int i = arrlSectionOrdering.indexOf(sectionName);
			arrlSectionOrdering.remove(i);
		}
	}

	// Return -1 if the section or the key doesn't exist, 2 if the key already
	// holds the given value, 0 if it holds a different value containing '%',
	// else 1.
	protected int getSectionKeyValue(String sectionName, String keyName, String keyValue)
	{
		int retCode;
		String currentValue = new String();

		retCode = -1;

		if ( htSectionTable.containsKey(sectionName) )
		{
			htKeyValueTable = (Hashtable)( htSectionTable.get(sectionName) );
			if ( htKeyValueTable.containsKey(keyName) )
			{
				currentValue = (String)( htKeyValueTable.get(keyName) );
				// The match is exact and case-sensitive. A null keyValue, as passed by
				// removeSectionKeyValue, never matches, so a present key then reports 0 or 1.
				if ( currentValue.equals(keyValue) )
				{
					retCode = 2;
				}
				else
				{
					// Values holding a '%' placeholder are reported separately.
					if ( currentValue.indexOf("%") != -1 )
					{
						retCode = 0;
					}
					else
					{
						retCode = 1;
					}
				}
			}
		}
		return retCode;
	}


	protected String getSectionKeyValueString(String sectionName, String keyName)
	{
		String retStr;
		String currentValue = new String("");

		retStr = "";

		if ( htSectionTable.containsKey(sectionName) )
		{
			htKeyValueTable = (Hashtable)( htSectionTable.get(sectionName) );
			if ( htKeyValueTable.containsKey(keyName) )
			{
				currentValue = (String)( htKeyValueTable.get(keyName) );
				retStr = currentValue;
			}
		}
		return retStr;
	}


	/**
	 * Precondition: the section must already exist, because htKeyValueTable is fetched directly
	 * and is null for an unknown section, so the put would fail. In every case except 2 the key
	 * ends up holding keyValue, and for 2 nothing is written; for example, a key already holding
	 * "%Timezone%" in quotes and asked for the same string is left untouched.
	 */
	protected void updateSectionKeyValue(String sectionName, String keyName, String keyValue)
	{

		int code = 0;
		htKeyValueTable = (Hashtable)( htSectionTable.get(sectionName) );
		code = getSectionKeyValue(sectionName, keyName, keyValue);

		if ( code != 2 )
		{
			if ( code == 1 )
			{
				// remove and put
				htKeyValueTable.remove(keyName);
				htKeyValueTable.put(keyName, keyValue);
			}
			else
			{
				// Missing or holding a placeholder. put
				htKeyValueTable.put(keyName, keyValue);
			}
		}
	}


	/**
	 * Unlike updateSectionKeyValue, this accepts a missing section or key: getSectionKeyValue then
	 * returns -1 and nothing is removed.
	 */
	protected void removeSectionKeyValue(String sectionName, String keyName)
	{
		int code = 0;
		htKeyValueTable = (Hashtable)( htSectionTable.get(sectionName) );
		code = getSectionKeyValue(sectionName, keyName, null);

		if ( code != -1 )
			htKeyValueTable.remove(keyName);
	}


	// loadFromTaskParamTable - This will examine the
	// attributes of this object and populate the
	// answerFile values accordingly, creating any
	// missing sections in memory.
	public void loadFromTaskParamTable()
	{
		// Sections these calls create are appended to the ordering in this sequence, so a file
		// that lacked them gets them at its end in this order.
		manageUnattendedSection();
		manageGuiUnattendedSection();
		manageUserDataSection();
		manageRegionalSection();
		manageIdentificationSection();
		manageServerSection();
		manageNetworkingSection();
		manageNetProtocolSection();
	}

	/**
	 * FileSystem becomes ConvertNTFS when bConvertPrimaryToNTFS is set and LeaveAlone otherwise.
	 * Any other keys already in Unattended are kept.
	 */
	protected void manageUnattendedSection()
	{
		int i;
		String sectionName;
		String keyName;
		String keyValue;

		sectionName = "Unattended";
		keyName = "FileSystem";
		i = getSectionName(sectionName);
		if ( i == -1 )
		{
			putSectionName(sectionName);
		}

		if ( bConvertPrimaryToNTFS )
		{
			keyValue = "ConvertNTFS";
		}
		else
		{
			keyValue = "LeaveAlone";
		}
		updateSectionKeyValue(sectionName, keyName, keyValue);
	}

	/**
	 * Sets TimeZone to the quoted %Timezone% placeholder and adjusts AutoLogonCount for a change
	 * in service pack installation.
	 */
	protected void manageGuiUnattendedSection()
	{
		int i;
		String sectionName;
		String keyName;
		String keyValue;

		sectionName = "GuiUnattended";
		i = getSectionName(sectionName);
		if ( i == -1 )
		{
			putSectionName(sectionName);
		}

		keyName = "TimeZone";
		keyValue = "\"%Timezone%\"";
		updateSectionKeyValue(sectionName, keyName, keyValue);

		// autologon stuff
		keyName = "AutoLogonCount";
		keyValue = getSectionKeyValueString(sectionName, keyName);
		// A missing key reads as an empty string and counts as 0. A non-numeric value makes the
		// Integer constructor throw NumberFormatException.
		Integer integerAutoLogonCount = new Integer(keyValue.length() == 0 ? "0" : keyValue);
		int intAutoLogonCount = integerAutoLogonCount.intValue();
		savedAutoLogonCount = intAutoLogonCount;
		// The count goes up by one when a service pack is installed now but was not before, down
		// by one in the reverse case, and is otherwise written back unchanged. For example, a
		// stored 2 with bInstallSP true and bHasSpBefore false becomes 3, and a missing key in the
		// reverse case becomes -1.
		if ( (bInstallSP) && !(bHasSpBefore) )
		{
			intAutoLogonCount++;
			keyValue = String.valueOf(intAutoLogonCount);
		}
		else
		if ( (bHasSpBefore) && !(bInstallSP) )
		{
			intAutoLogonCount--;
			keyValue = String.valueOf(intAutoLogonCount);
		}
		else
		{
			// same either way
			keyValue = String.valueOf(savedAutoLogonCount);
		}
		updateSectionKeyValue(sectionName, keyName, keyValue);
	}

	/**
	 * Fills the company, user and computer names with quoted placeholders, and writes the CD key
	 * under a key name chosen by iOSType.
	 */
	protected void manageUserDataSection()
	{
		int i;
		String sectionName;
		String keyName;
		String keyValue;

		sectionName = "UserData";
		i = getSectionName(sectionName);
		if ( i == -1 )
		{
			putSectionName(sectionName);
		}

		keyName = "OrgName";
		keyValue = "\"%CompanyName%\"";
		updateSectionKeyValue(sectionName, keyName, keyValue);

		keyName = "FullName";
		keyValue = "\"%UserName%\"";
		updateSectionKeyValue(sectionName, keyName, keyValue);

		keyName = "ComputerName";
		keyValue = "\"%ComputerName%\"";
		updateSectionKeyValue(sectionName, keyName, keyValue);

		// ProductKey or ProductId, based on OSType.
		if ( iOSType >= 4 )
		{
			keyName = "ProductKey";
		}
		else
		{
			keyName = "ProductId";
		}
		keyValue = "\"%CDKey%\"";
		updateSectionKeyValue(sectionName, keyName, keyValue);
	}

	/**
	 * Language excludes the three explicit locale keys, and the reverse also holds. With
	 * bUseDefaultLocale only Language is kept; otherwise only SystemLocale, UserLocale and
	 * InputLocale are kept, and InputLocale takes the %KeyboardLocale% placeholder.
	 */
	protected void manageRegionalSection()
	{
		int i;
		String sectionName;
		String keyName;
		String keyValue;

		sectionName = "RegionalSettings";
		i = getSectionName(sectionName);
		if ( i == -1 )
		{
			putSectionName(sectionName);
		}

		if ( bUseDefaultLocale )
		{
			keyName = "Language";
			keyValue = "\"%LocaleLanguage%\"";
			updateSectionKeyValue(sectionName, keyName, keyValue);

			keyName = "SystemLocale";
			removeSectionKeyValue(sectionName, keyName);

			keyName = "UserLocale";
			removeSectionKeyValue(sectionName, keyName);

			keyName = "InputLocale";
			removeSectionKeyValue(sectionName, keyName);
		}
		else
		{
			keyName = "Language";
			removeSectionKeyValue(sectionName, keyName);

			keyName = "SystemLocale";
			keyValue = "\"%SystemLocale%\"";
			updateSectionKeyValue(sectionName, keyName, keyValue);

			keyName = "UserLocale";
			keyValue = "\"%UserLocale%\"";
			updateSectionKeyValue(sectionName, keyName, keyValue);

			keyName = "InputLocale";
			keyValue = "\"%KeyboardLocale%\"";
			updateSectionKeyValue(sectionName, keyName, keyValue);
		}
		// Gotta set this one here regardless
		keyName = "LanguageGroup";
		keyValue = "\"%LocaleLanguageGroup%\"";
		updateSectionKeyValue(sectionName, keyName, keyValue);
	}

	/**
	 * Joining a domain and joining a workgroup exclude each other. With bDomain set, the domain
	 * name and admin credential placeholders are written and JoinWorkgroup is removed; otherwise
	 * JoinWorkgroup is written and the three domain keys are removed.
	 */
	protected void manageIdentificationSection()
	{
		int i;
		String sectionName;
		String keyName;
		String keyValue;

		sectionName = "Identification";
		i = getSectionName(sectionName);
		if ( i == -1 )
		{
			putSectionName(sectionName);
		}

		if ( bDomain )
		{
			keyName = "JoinDomain";
			keyValue = "\"%DomainName%\"";
			updateSectionKeyValue(sectionName, keyName, keyValue);

			keyName = "DomainAdmin";
			keyValue = "\"%DomainAdminUser%\"";
			updateSectionKeyValue(sectionName, keyName, keyValue);

			keyName = "DomainAdminPassword";
			keyValue = "\"%DomainAdminPassword%\"";
			updateSectionKeyValue(sectionName, keyName, keyValue);

			// And remove workgroup
			keyName = "JoinWorkgroup";
			removeSectionKeyValue(sectionName, keyName);
		}
		else
		{
			keyName = "JoinWorkgroup";
			keyValue = "\"%WorkgroupName%\"";
			updateSectionKeyValue(sectionName, keyName, keyValue);

			// and remove domain stuff
			keyName = "JoinDomain";
			removeSectionKeyValue(sectionName, keyName);

			keyName = "DomainAdminPassword";
			removeSectionKeyValue(sectionName, keyName);

			keyName = "DomainAdmin";
			removeSectionKeyValue(sectionName, keyName);
		}
	}

	/**
	 * Only makes sure the Networking section exists; no keys are set in it here.
	 */
	private final void manageNetworkingSection()
	{
		int i;
		String sectionName;

		sectionName = "Networking";
		i = getSectionName(sectionName);
		if ( i == -1 )
		{
			putSectionName(sectionName);
		}
	}

	/**
	 * Creates the empty params.MS_NWIPX section that the MS_NWIPX entry in NetProtocols names. It
	 * is called only when NWIPX is enabled.
	 */
	protected void manageNWIPXSection()
	{
		int i;
		String sectionName;

		sectionName = "params.MS_NWIPX";
		i = getSectionName(sectionName);
		if ( i == -1 )
		{
			putSectionName(sectionName);
		}
	}

	/**
	 * Creates the empty params.MS_Netbeui section that the MS_NetBEUI entry in NetProtocols points
	 * to. It is called only when NETBEUI is enabled.
	 */
	protected void manageNETBEUISection()
	{
		int i;
		String sectionName;

		sectionName = "params.MS_Netbeui";
		i = getSectionName(sectionName);
		if ( i == -1 )
		{
			putSectionName(sectionName);
		}
	}

	/**
	 * Each of TCPIP, NWIPX and NETBEUI is turned on only when its task parameter parses to 1;
	 * NetProtocols then maps the protocol key to its params section. Any other number removes that
	 * key and that params section. A non-numeric parameter value makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	protected void manageNetProtocolSection()
	{
		int i;
		String sectionName;
		String keyName;
		String keyValue;
		int intValue;

		sectionName = "NetProtocols";
		i = getSectionName(sectionName);
		if ( i == -1 )
		{
			putSectionName(sectionName);
		}

		keyValue = taskUpdate.getParameterValue("TCPIP");
		intValue = Integer.parseInt(keyValue);
		if ( intValue == 1 )
		{
			keyName = "MS_TCPIP";
			keyValue = "params.MS_TCPIP";
			updateSectionKeyValue(sectionName, keyName, keyValue);

			// With TCP/IP on, the NIC list from taskUpdate drives the per-adapter sections and
			// AdapterSections. params.MS_TCPIP itself is created in manageNicSections when
			// missing.
			ArrayList arrl = taskUpdate.getTaskNicInfoArrayList();
			manageNicSections(arrl);
		}
		else
		{
			removeSectionKeyValue(sectionName, "MS_TCPIP");
			removeSectionName("params.MS_TCPIP");
			removeSectionName("params.mstcpip.adapter");
		}

		keyValue = taskUpdate.getParameterValue("NWIPX");
		intValue = Integer.parseInt(keyValue);
		if ( intValue == 1 )
		{
			keyName = "MS_NWIPX";
			keyValue = "params.MS_NWIPX";
			updateSectionKeyValue(sectionName, keyName, keyValue);
			manageNWIPXSection();
		}
		else
		{
			keyName = "MS_NWIPX";
			removeSectionKeyValue(sectionName, keyName);
			removeSectionName("params.MS_NWIPX");
		}

		keyValue = taskUpdate.getParameterValue("NETBEUI");
		intValue = Integer.parseInt(keyValue);
		if ( intValue == 1 )
		{
			keyName = "MS_NetBEUI";
			keyValue = "params.MS_Netbeui";
			updateSectionKeyValue(sectionName, keyName, keyValue);
			manageNETBEUISection();
		}
		else
		{
			keyName = "MS_NetBEUI";
			removeSectionKeyValue(sectionName, keyName);
			removeSectionName("params.MS_Netbeui");
		}
	}

	/**
	 * For a server install, AutoMode takes the LicenseType parameter as is. When not installing a
	 * server, the whole LicenseFilePrintData section is dropped and so is not written.
	 */
	protected void manageServerSection()
	{
		int i;
		String sectionName;
		String keyName;
		String keyValue;

		Object retVal = null;

		sectionName = "LicenseFilePrintData";

		// Whether we are a server or not, find out if it's here
		// already.
		i = getSectionName(sectionName);

			if ( bInstallServer )
			{
				// We are a server
				if ( i == -1 )
				{
					putSectionName(sectionName);
				}
				keyName = "AutoMode";
				keyValue = taskUpdate.getParameterValue("LicenseType");
				updateSectionKeyValue(sectionName, keyName, keyValue);
	
				// equals is case-sensitive, so only the exact text PERSERVER gets the unquoted
				// %LicenseCount% placeholder; any other license type, perserver included, has
				// AutoUsers removed.
				if ( keyValue.equals("PERSERVER") )
				{
					keyName = "AutoUsers";
					keyValue = "%LicenseCount%";
					updateSectionKeyValue(sectionName, keyName, keyValue);
				}
				else
				{
					keyName = "AutoUsers";
					removeSectionKeyValue(sectionName, keyName);
				}
			} // We are a server
			else
			{
				// we aint a server
				removeSectionName(sectionName);
			} // We aint a server
	}


	// Throws WinAnswerFileException if the file doesn't exist or
	// has format problems.
	public void readInAnswerFile(String answerFileName) throws WinAnswerFileException, IOException
	{
		BufferedReader br = null;
		int formatProblems = 0;
		int i = 0;
		String tempKey = null;
		String tempValue = null;
		String currentSectionName = null;

		RdmDebug.entry("WinAnswerFileManager.readInAnswerFile");

		File fileObj;
		FileReader fhFileObj;

		Object retVal = null;

		// A missing file throws before any table is touched. Otherwise the ordering and tables are
		// rebuilt from scratch, which discards anything held from an earlier read or edit.
		fileObj = new File(answerFileName);
		if ( fileObj.exists() )
		{
			fhFileObj = new FileReader(answerFileName);	
			br = new BufferedReader(fhFileObj);
	
			String tempStr = null;
			String tmpStr = null;
			int openBracketIndex = -1;
			int equalSignIndex = -1;
	
			//
			// Walk the anwerFile doing useful things here..
			//
			// 1.) Put section names in arrlSectionOrdering.
			// 2. Put the key-value into the hashtable that 
			// 	is associated with the section name.
		
			// section names, in file order
			arrlSectionOrdering = new ArrayList();
			// section name -> key-value Hashtable
			htSectionTable = new Hashtable();
			// key-value pairs of the current section
			htKeyValueTable = new Hashtable();
	
			// Lines are read while the reader reports ready. Each trimmed line is tested, in this
			// order, as a header, a semicolon comment, a blank line, a bare word, or key=value.
			while ( (br != null) && (br.ready()) )
			{
				tempStr = br.readLine();
				i++;				// line counter
				tmpStr = tempStr.trim();
	
				if ( tmpStr.startsWith("[") )
				{
					// a section name has been started. Close up shop for this section.
					if ( currentSectionName != null )
					{
						// before closing up, store previous settings.
						htSectionTable.put(currentSectionName, htKeyValueTable);
						arrlSectionOrdering.add(currentSectionName);
						currentSectionName = null;
						htKeyValueTable = new Hashtable();
					}
					else
					{
						// There was an earlier chunk of key-value pairs that 
						// were not preceded by a section name.
						if ( htKeyValueTable.size() > 0 )
						{
							// there is a "no section name here" block. Put it away.
							htSectionTable.put("NoSectionNameBlock", htKeyValueTable);
							arrlSectionOrdering.add("NoSectionNameBlock");
							htKeyValueTable = new Hashtable();
						}
					}

					// start a new section
					openBracketIndex = tmpStr.indexOf("]");
					// A header with no closing bracket is logged and flagged, but parsing
					// continues with no current section, so the lines after it collect into a
					// headerless block. The exception is thrown only after the whole file has been
					// read.
					if ( openBracketIndex == -1 )
					{
						// where's the right end of the section?
						RdmDebug.debug(answerFileName + " NO_ENDBRACKET; line " + String.valueOf(i));
						formatProblems = 1;
						continue;
					}

					// The name is the text between the opening bracket and the first closing
					// bracket, and anything after that bracket is dropped; "[UserData] ;x" gives
					// UserData.
					currentSectionName = tmpStr.substring(1, openBracketIndex);
					continue;
				}
	
				// not section here - check for comment
				if ( tmpStr.startsWith(";") )
				{
					// got comment (semicolon)
					tempKey = new StringBuffer("Comment").append(String.valueOf(i)).toString();
					// Each comment is keyed as Comment plus its 1-based line number, such as
					// Comment7, so several comments in one section stay distinct. The value keeps
					// the whole line including the semicolon, and writeOutAnswerFile prints it
					// unchanged.
					tempValue = tmpStr;
					htKeyValueTable.put(tempKey, tempValue);
					RdmDebug.debug(new StringBuffer("Reading answerFile Key-Value is ").append(tempKey).append(":").append(tempValue).toString());
					continue;
				}

				if ( tmpStr.equals("") )
				{
					// it's a blank line. Just ignore it
					continue;
				}

				equalSignIndex = tmpStr.indexOf("=");
				if ( equalSignIndex == -1 )
				{
					// There is no equal sign here; store the line
					// as a key with a blank value.
					tempKey = tmpStr;
					// A single space marks the line as having no value. writeOutAnswerFile prints
					// such a key on its own because the value trims to empty.
					tempValue = " "; 
					htKeyValueTable.put(tempKey, tempValue);
					RdmDebug.debug(new StringBuffer("Reading answerFile Key With No Value is ").append(tempKey).append(":").append(tempValue).toString());
					continue;
				}

				// strip out 'key' and 'value'
				tempKey = tmpStr.substring(0, equalSignIndex);
				// The split is at the first equals sign with both sides trimmed, so "A = b=c"
				// gives key A and value b=c. A key repeated within one section keeps its later
				// value.
				tempKey = tempKey.trim();
				tempValue = tmpStr.substring(equalSignIndex + 1);
				tempValue = tempValue.trim();
	
				htKeyValueTable.put(tempKey, tempValue);
				RdmDebug.debug(new StringBuffer("Reading answerFile Key-Value is ").append(tempKey).append(":").append(tempValue).toString());
			}
	
			br.close();
	
			// Close up shop; store anything hopefully interesting.
			if ( currentSectionName != null )
			{
				// store section-kvTable pair.
				htSectionTable.put(currentSectionName, htKeyValueTable);
				// The last section has no header after it, so it is stored here.
				arrlSectionOrdering.add(currentSectionName);
			}
			else
			{
				if ( htKeyValueTable.size() > 0 )
				{
					// there is a 'no sect name here block' that needs to 
					// be stored. 
					htSectionTable.put("NoSectionNameBlock", htKeyValueTable);
				}
			}
		} // if file exists.
		else
       	{
			// file doesn't exist
			throw new WinAnswerFileException("File Not Exists");
        }

		// Format problems are reported only after the tables are built, so a caller that catches
		// WinAnswerFileException still holds the parsed content.
		if ( formatProblems != 0 )
		{
			throw new WinAnswerFileException("Found File Format Problems");
		}
   		RdmDebug.exit("WinAnswerFileManager.readInAnswerFile");	
	}


	/**
	 * Sections are written in ordering order. Keys inside a section follow Hashtable enumeration
	 * order, which is not the order they were read in. Each named section is preceded by a blank
	 * line and its bracketed header.
	 */
	public void writeOutAnswerFile(String answerFileName) throws IOException
	{
		String sName;
		String worker;

		RdmDebug.entry("WinAnswerFileManager.writeOutAnswerFile");

		RdmReposFileOutputStream fos = new RdmReposFileOutputStream(answerFileName);
		PrintStream ps = new PrintStream(fos);
			
		// Walk arrlSectionOrdering, doing gets on htSectionTable, for kv-htables.
		// walk kv-htable, appropriately.


		arrlSectionOrdering.trimToSize();
		for ( int i = 0; i < arrlSectionOrdering.size(); i++ )
		{
			sName = (String)( arrlSectionOrdering.get(i) );
			htKeyValueTable = (Hashtable)( htSectionTable.get(sName) );

			// The headerless block is written without a header and prints only its stored values.
			// Its comments come back whole, while a key=value line comes back as its value alone.
			if ( sName.equals("NoSectionNameBlock") )
			{
				Enumeration e = htKeyValueTable.elements();
				while ( e.hasMoreElements() )
				{
					worker = (String)( e.nextElement() );
					RdmUtil.doPSPrintLine(ps, worker);
				}
			}
			else
			{
				RdmUtil.doPSPrintLine(ps, "");
				worker = "[" + sName + "]";
				RdmUtil.doPSPrintLine(ps, worker);
				Enumeration k = htKeyValueTable.keys();

					while ( k.hasMoreElements() )
					{
						String key = (String)( k.nextElement() );
						String value;

						// A key that contains Comment anywhere is treated as a stored comment line
						// and printed as its value. Other keys print as key=value, or as the key
						// alone when the value is blank, such as the single space stored for a
						// bare word.
						if ( key.indexOf("Comment") == -1 )
						{
							value = (String)( htKeyValueTable.get(key) );

							if ( value.trim().length() > 0 )
							{
								worker = key + "=" + value;
							}
							else
							{
								worker = key;
							}
						}
						else
						{
							worker = (String)( htKeyValueTable.get(key) );
						}
						RdmUtil.doPSPrintLine(ps, worker);
					}
			}
		}

		ps.close();
		RdmDebug.exit("WinAnswerFileManager.writeOutAnswerFile()");
	}




	// Remove adapter sections and NetAdapters entries that don't belong to
	// a configured NIC.
	private final void doCleaningOfExcessAdapters()
	{
		String str;

		// Example with NICs numbered 1 and 2: the sections params.adapter3 and
		// params.mstcpip.adapter3 and the NetAdapters key Adapter3 are removed, while
		// params.adapter1 and Adapter2 stay. With an empty NIC list, every matching section and
		// key is removed.
		Enumeration e = htSectionTable.keys();
		while ( e.hasMoreElements() )
		{
			str = (String)( e.nextElement() );

			if ( str.startsWith("params.adapter") || str.startsWith("params.mstcpip.adapter") )
			{
				if ( isKeyBeyondConfiguredNicNumber(str) )
				{
					// remove the section
					removeSectionName(str);
				}
			}
		}
		// Also get rid of cruff found in the NetAdapters section
		String sectionName = "NetAdapters";
		// A file without NetAdapters has nothing more to clean here; manageNicSections creates
		// that section afterwards.
		htKeyValueTable = (Hashtable)( htSectionTable.get(sectionName) );
		if ( htKeyValueTable == null )
		{
			return;
		}
		String keyName;
		Enumeration k = htKeyValueTable.keys();
		while ( k.hasMoreElements() )
		{
			keyName = (String)( k.nextElement() );
			if ( keyName.startsWith("Adapter") )
			{
				if ( isKeyBeyondConfiguredNicNumber(keyName) )
				{
					removeSectionKeyValue(sectionName, keyName);
				} // is beyond
			} // adapter*
		} // k
	}


	/**
	 * Returns true unless the name equals params.adapter, params.mstcpip.adapter or Adapter
	 * followed by the number of some NIC in arrlTaskNic. The match is on the whole string, so NIC
	 * 1 does not keep params.adapter12.
	 */
	private final boolean isKeyBeyondConfiguredNicNumber(String key)
	{
		boolean areWe = true;
		TaskNicInfo taskNic;
		for ( int i = 0; i < arrlTaskNic.size(); i++ )
		{
			taskNic = (TaskNicInfo)( arrlTaskNic.get(i) );
			if ( key.equals("params.adapter" + taskNic.getNicNum()) )
			{
				areWe = false;
				break;
			}
			if ( key.equals("params.mstcpip.adapter" + taskNic.getNicNum()) )
			{
				areWe = false;
				break;
			}
			if ( key.equals("Adapter" + taskNic.getNicNum()) )
			{
				areWe = false;
				break;
			}
		}
		return areWe;
	}




	// Returns the current AdapterSections value of params.MS_TCPIP with the
	// configured adapters spliced out, ending in a comma if not empty.
	private final String doCleanupAndGetAdapterSectionValue()
	{
		String adapterSections = "";
		TaskNicInfo taskNic;
		int i;
		int s;
		int xAdapterSections = 0;
		String sectionName;
		String keyValue;
		String leftStr;
		String rightStr;

		// Adapter sections for unconfigured NICs are dropped before AdapterSections is read. A
		// missing params.MS_TCPIP section or key yields an empty string here.
		doCleaningOfExcessAdapters();

		sectionName = "params.MS_TCPIP";
		keyValue = getSectionKeyValueString(sectionName, "AdapterSections");
		keyValue.trim();

		// Splice each configured adapter section out of the field
		// (AdapterSections); the caller appends them again.
		for ( i = 0; i < arrlTaskNic.size(); i++ )
		{
			taskNic = (TaskNicInfo)( arrlTaskNic.get(i) );
			sectionName = "params.mstcpip.adapter" + taskNic.getNicNum();
	
			// Example with NICs 1 and 2 and the stored value
			// "params.mstcpip.adapter1,params.mstcpip.adapter2": NIC 1 matches with its comma at
			// index 0, which leaves "params.mstcpip.adapter2". NIC 2 then matches only without a
			// comma, in the else branch, which cuts the value at that point and leaves an empty
			// string.
			if ( (s = keyValue.indexOf(sectionName + ",")) >= 0 )
			{
				// Found one, and it's not the last.
				xAdapterSections = 0;
				if ( s > 0 )
				{
					xAdapterSections = s;	// left bound (inclusive)
				}
	
				leftStr = keyValue.substring(0, xAdapterSections);
				rightStr = keyValue.substring(xAdapterSections + sectionName.length() + 1);
				leftStr = leftStr.trim();
				rightStr = rightStr.trim();
				keyValue = leftStr + rightStr;
			}
			else
			{
				// Look for last one
				if ( (s = keyValue.indexOf(sectionName)) >= 0 )
				{
					xAdapterSections = 0;
					if ( s > 0 )
					{
						xAdapterSections = s;	// left bound (inclusive)
					}
					keyValue = keyValue.substring(0, xAdapterSections);
					keyValue = keyValue.trim();
				}
			}
		}

		// A non-empty remainder gets a trailing comma so the caller can append the configured
		// entries after it, turning "x" into "x,". An empty remainder stays empty, so the list
		// does not start with a comma.
		if ( keyValue.length() > 0 )
		{
			if ( keyValue.endsWith(",") )
			{
				adapterSections = keyValue;
			}
			else
			{
				adapterSections = keyValue + ",";
			}
		}

		return adapterSections;
	}



	/**
	 * For each NIC in list order, this builds both adapter sections, adds Adapter<n> =
	 * params.adapter<n> to NetAdapters, and appends params.mstcpip.adapter<n> to the remainder
	 * left by the cleanup. With NICs 1 and 2 and no earlier value, AdapterSections becomes
	 * params.mstcpip.adapter1,params.mstcpip.adapter2.
	 */
	public void manageNicSections(ArrayList arrlTaskNic)
	{
		String adapterSectionList = "";
		// The list must be stored before the cleanup call below, because
		// isKeyBeyondConfiguredNicNumber and the splice read it through the field.
		this.arrlTaskNic = arrlTaskNic;

		// Make sure that "NetAdapters" entries match those in Nic, otherwise
		// removed NICs would leave stale adapter definitions behind.
		adapterSectionList = doCleanupAndGetAdapterSectionValue();

		TaskNicInfo taskNic;
		int i;
		String sectionName;
		String keyName;
		String keyValue;

        sectionName = "NetAdapters";
        i = getSectionName(sectionName);
        if ( i == -1 )
        {
            putSectionName(sectionName);
        }

		String seperator = "";
		for ( i = 0; i < arrlTaskNic.size(); i++ )
		{
			taskNic = (TaskNicInfo)( arrlTaskNic.get(i) );

			manage_NIC_MSTCPIP_ADAPTER_Section(taskNic);
			manage_NIC_ADAPTER_Section(taskNic);

			// The separator starts empty because the remainder from
			// doCleanupAndGetAdapterSectionValue already ends in a comma whenever it is not empty.
			adapterSectionList = adapterSectionList + seperator + "params.mstcpip.adapter" + taskNic.getNicNum();
			seperator = ",";

			// Adapter<n> = params.adapter<n>
			sectionName = "NetAdapters";
			keyName = "Adapter" + taskNic.getNicNum();
			keyValue = "params.adapter" + taskNic.getNicNum();
			updateSectionKeyValue(sectionName, keyName, keyValue);
		}

		sectionName = "params.MS_TCPIP";
        i = getSectionName(sectionName);
        if ( i == -1 )
        {
            putSectionName(sectionName);
        }

		keyName = "AdapterSections";
		keyValue = adapterSectionList;
		updateSectionKeyValue(sectionName, keyName, keyValue);
	}


	/**
	 * For NIC n, params.adapter<n> gets INFID as the quoted %PCI_ID_n% placeholder and the PCI
	 * bus, device and function numbers as unquoted placeholders; for example, NIC 2 gets
	 * PciBusNumber=%PCI_BUSNUM_2%.
	 */
	private final void manage_NIC_ADAPTER_Section(TaskNicInfo taskNic)
	{
		String sectionName;
		String keyName;
		String keyValue;

		sectionName = "params.adapter" + taskNic.getNicNum();
		int i;
		i = getSectionName(sectionName);
		if ( i == -1 )
		{
			putSectionName(sectionName);
		}

		keyName = "INFID";
		keyValue = "\"%PCI_ID_" + taskNic.getNicNum() + "%\"";
		updateSectionKeyValue(sectionName, keyName, keyValue);

		keyName = "PciBusNumber";
		keyValue = "%PCI_BUSNUM_" + taskNic.getNicNum() + "%";
		updateSectionKeyValue(sectionName, keyName, keyValue);

		keyName = "PciDeviceNumber";
		keyValue = "%PCI_DEVNUM_" + taskNic.getNicNum() + "%";
		updateSectionKeyValue(sectionName, keyName, keyValue);

		keyName = "PciFunctionNumber";
		keyValue = "%PCI_FUNCNUM_" + taskNic.getNicNum() + "%";
		updateSectionKeyValue(sectionName, keyName, keyValue);
	}


	private final void manage_NIC_MSTCPIP_ADAPTER_Section(TaskNicInfo taskNic)
	{
		// This is the "params.mstcpip.adapter" section, not params.adapter*

		String sectionName;
		String keyName;
		String keyValue;
		int i;

		sectionName = "params.mstcpip.adapter" + taskNic.getNicNum();
		i = getSectionName(sectionName);
		if ( i == -1 )
		{
			putSectionName(sectionName);
		}

		String yesNoValue;
		// Only a DHCP value of 1 gives Yes. Any other value, 0 included, writes No along with the
		// static address settings.
		int mightBeDhcp = taskNic.getDHCP();

		if ( mightBeDhcp == 1 )
			yesNoValue = "Yes";
		else
			yesNoValue = "No";
		keyName = "DHCP";
		keyValue = yesNoValue;
		updateSectionKeyValue(sectionName, keyName, keyValue);

		// SpecificTo ties this protocol section to the NetAdapters key Adapter<n> that
		// manageNicSections writes for the same NIC.
		keyName = "SpecificTo";
		keyValue = "Adapter" + taskNic.getNicNum();
		updateSectionKeyValue(sectionName, keyName, keyValue);

		// If it is dhcp, then none of the below can be present.
		if ( yesNoValue.equals("No") )
		{
			keyName = "IPAddress";
			keyValue = "\"%" + TaskNicStatic.getComputerIPParmName(taskNic) + "%\"";
			updateSectionKeyValue(sectionName, keyName, keyValue);

			keyName = "DefaultGateway";
			keyValue = "\"%" + TaskNicStatic.getDefaultGatewayParmName(taskNic) + "%\"";
			updateSectionKeyValue(sectionName, keyName, keyValue);

			keyName = "SubnetMask";
			keyValue = "\"%" + TaskNicStatic.getSubnetMaskParmName(taskNic) + "%\"";
			updateSectionKeyValue(sectionName, keyName, keyValue);

			// WINS and DNS keys are managed only for static addresses. The DHCP branch below
			// removes the static, WINS and DNS keys, so switching a NIC to DHCP strips all of
			// them.
			manage_NIC_WINS_KeyValueLines(taskNic);
			manage_NIC_DNS_KeyValueLines(taskNic);
		}
		else
		{
			removeSectionKeyValue(sectionName, "IPAddress");
			removeSectionKeyValue(sectionName, "DefaultGateway");
			removeSectionKeyValue(sectionName, "SubnetMask");
			removeSectionKeyValue(sectionName, "WINS");
			removeSectionKeyValue(sectionName, "WINSServerList");
			removeSectionKeyValue(sectionName, "DNS");
			removeSectionKeyValue(sectionName, "DNSDomain");
			removeSectionKeyValue(sectionName, "DNSServerSearchOrder");
		}
	}


	private final void manage_NIC_DNS_KeyValueLines(TaskNicInfo taskNic)
	{
		String sectionName;
		String keyName;
		String keyValue;

		sectionName = "params.mstcpip.adapter" + taskNic.getNicNum();

		String yesNoValue = "";
		// DNS is Yes only when getDNS() returns 1. With No, the domain and server order keys are
		// removed, so no stale DNS details remain.
		if ( taskNic.getDNS() == 1 )
			yesNoValue = "Yes";
		else
			yesNoValue = "No";
		keyName = "DNS";
		keyValue = yesNoValue;
		updateSectionKeyValue(sectionName, keyName, keyValue);

		// Only provide the DNS details if DNS is Yes.
		if ( yesNoValue.equals("Yes") )
		{
			keyName = "DNSDomain";
			keyValue = "\"%" + TaskNicStatic.getDNSDomainNameParmName(taskNic) + "%\"";
			updateSectionKeyValue(sectionName, keyName, keyValue);

			keyName = "DNSServerSearchOrder";
			keyValue = "\"%" + TaskNicStatic.getDNSPreferredIPParmName(taskNic) + "%\"";
			// DNSServerSearchOrder lists the quoted preferred-server placeholder, followed by a
			// comma and the quoted alternate placeholder only when the NIC's alternate IP is not
			// null, giving "%<preferred>%","%<alternate>%".
			if ( taskNic.getDNSAlternateIP() != null )
			{
				keyValue = keyValue + ",\"%" + TaskNicStatic.getDNSAlternateIPParmName(taskNic) + "%\"";
			}
			updateSectionKeyValue(sectionName, keyName, keyValue);
		}
		else
		{
			removeSectionKeyValue(sectionName, "DNSDomain");
			removeSectionKeyValue(sectionName, "DNSServerSearchOrder");
		}
	}


	private final void manage_NIC_WINS_KeyValueLines(TaskNicInfo taskNic)
	{
		String sectionName;
		String keyName;
		String keyValue;

		sectionName = "params.mstcpip.adapter" + taskNic.getNicNum();

		String yesNoValue = "";
		// WINS is Yes only when getWINS() returns 1. With No, WINSServerList is removed.
		if ( taskNic.getWINS() == 1 )
			yesNoValue = "Yes";
		else
			yesNoValue = "No";
		keyName = "WINS";
		keyValue = yesNoValue;
		updateSectionKeyValue(sectionName, keyName, keyValue);

		// Only process next part if WINS=yes.
		if ( yesNoValue.equals("Yes") )
		{
			keyName = "WINSServerList";
			keyValue = "\"%" + TaskNicStatic.getWINSPrimaryIPParmName(taskNic) + "%\"";
			// The server list is built like DNSServerSearchOrder: the quoted primary placeholder,
			// then a comma and the quoted secondary placeholder only when the secondary IP is not
			// null.
			if ( taskNic.getWINSSecondaryIP() != null )
			{
				keyValue = keyValue + ",\"%" + TaskNicStatic.getWINSSecondaryIPParmName(taskNic) + "%\"";
			}
			updateSectionKeyValue(sectionName, keyName, keyValue);
		}
		else
		{
			removeSectionKeyValue(sectionName, "WINSServerList");
		}
	}


	/**
	 * Moves the params.mstcpip.all table to the name params.mstcpip.adapter1 and to the end of the
	 * ordering, so it is written last under the new name. The old entry stays in htSectionTable
	 * but is no longer written. If params.mstcpip.all is absent, Hashtable.put of the resulting
	 * null table throws NullPointerException.
	 */
	public void replaceNicSectionName()
	{
		String oldName;
		String newName;

		newName = "params.mstcpip.adapter1";
		oldName = "params.mstcpip.all";

		htKeyValueTable = (Hashtable)( htSectionTable.get(oldName) );
		htSectionTable.put(newName, htKeyValueTable);
		arrlSectionOrdering.add(newName);
		int i = arrlSectionOrdering.indexOf(oldName);
		arrlSectionOrdering.remove(i);
	}


	// Set refresh rate to 60 if there is a Display section.
	public void replaceRefreshRate()
	{
		String sectionName = "Display";

		int i;
		// A file without a Display section is left untouched rather than gaining one.
		i = getSectionName(sectionName);
		if ( i == -1 )
		{
			return;
		}

		String keyName = "VRefresh";
		String keyValue = "60";
		updateSectionKeyValue(sectionName, keyName, keyValue);
	}


	// Replace a literal "TimeZone" value in GuiUnattended with the
	// %Timezone% placeholder.
	public void fixTimezone()
	{
		String sectionName = "GuiUnattended";

		int i;
		i = getSectionName(sectionName);
		if ( i == -1 )
		{
			return;
		}

		// Got something to do
		String currentTz = getSectionKeyValueString(sectionName, "TimeZone");
		// Only the literal word TimeZone in quotes, in any letter case, is replaced. The
		// replacement is unquoted, unlike the quoted placeholder that manageGuiUnattendedSection
		// writes.
		if ( currentTz.equalsIgnoreCase("\"TimeZone\"") )
		{
			updateSectionKeyValue(sectionName, "TimeZone", "%Timezone%");
		}
	}
	

	/**
	 * Unlike manageGuiUnattendedSection, the increment does not depend on bInstallSP or
	 * bHasSpBefore, and nothing happens when GuiUnattended is absent.
	 */
	public void addOneCountToAutologon()
	{
		String sectionName = "GuiUnattended";

		int i;
		i = getSectionName(sectionName);
		if ( i == -1 )
		{
			return;
		}

		int count;
		// A missing AutoLogonCount counts as 0; a present one must be numeric, otherwise new
		// Integer throws. For example, 3 becomes 4.
		String countAsStr = getSectionKeyValueString(sectionName, "AutoLogonCount");
		Integer countAsInt = new Integer(countAsStr.length() == 0 ? "0" : countAsStr);
		count = countAsInt.intValue();
		count = count + 1;
		countAsStr = "" + count;
		updateSectionKeyValue(sectionName, "AutoLogonCount", countAsStr);
	}


	private final void initFields()
	{
		taskUpdate = null;
	}


	public WinAnswerFileManager(TaskUpdateManager tum)
	{
		initFields();
		taskUpdate = tum;
	}


	/**
	 * taskUpdate stays null here, so loadFromTaskParamTable, which reaches taskUpdate through
	 * manageServerSection and manageNetProtocolSection, needs the other constructor. Reading and
	 * writing the file do not use taskUpdate.
	 */
	public WinAnswerFileManager()
	{
		initFields();
	}
}
