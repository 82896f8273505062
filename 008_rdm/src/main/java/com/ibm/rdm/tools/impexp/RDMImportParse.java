/*
 * Reads an RDM import file into an ImportExportTable. parseInputFile picks a character set from
 * RdmUtil.textFileType and checks the marker line and the header line. parseHeader then maps each
 * header name to a known column header through checkInGroup, which appends matched headers to the
 * table in the order they appear. Each later data line starting with "1" is split on commas and
 * quotes and stored cell by cell in those columns. The method returns an int code, 0 on success,
 * that the caller turns into a message, and the filled table is then read from rdmImportTable.
 */
package com.ibm.rdm.tools.impexp;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.tivoli.twg.log.TWGRas;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class RDMImportParse implements ImportExportConst {
	//------------------------------------------------------------
	//-- INNER CLASSES
	//--
	
	//-------------------------
	// Table column group class
	//-------------------------
	private static class ColumnGroup extends ArrayList {
		boolean bValid;
		final RDMImportParse parser;
		
		void initialize(String [][] srcGroup) {
			int len = srcGroup.length;
			for (int i = 0; i < len; i++)
				add(new ColumnHeader(srcGroup[i][0], srcGroup[i][1]));
		}

		private final void initFields() {
			bValid = false;
		}
		
		ColumnGroup(final RDMImportParse owner, String [][] srcGroup) {
			parser = owner;
			initFields();
			initialize(srcGroup);
		}
	}

	//------------------------------------------------------------
	//-- PROTECTED FIELDS
	//--
	protected ColumnGroup systemGroup;
	protected ColumnGroup nicGroup;
	protected ColumnGroup biosGroup;
	protected ColumnGroup firmwareGroup;
	protected ColumnGroup cpuGroup;
	protected ColumnGroup storageGroup;
	protected ColumnGroup pciGroup;
	protected ColumnGroup netGroup;
	protected ColumnGroup rdmInfoGroup;

	protected ColumnGroup raidCtrlGroup;
	protected ColumnGroup raidDiskGroup;
	protected ColumnGroup umsUserGroup;
	protected ColumnGroup umsPersonGroup;
	protected ColumnGroup fibreGroup;
	protected ColumnGroup raidLogDriveGroup;

	protected ImportExportTable rdmImportTable;

	boolean checkInGroup(ColumnGroup importGroup, String name) {

		// The first header with this name is flagged valid, given the table's current columnCount
		// as its column number and appended to the table. Three names are also kept as the table's
		// system name, MAC and UUID headers. A repeated name matches the same header object again
		// and is added again. When no header in the group has the name, the method returns false
		// and the column gets no table slot.
		int len = importGroup.size();
		for (int i = 0; i < len; i++) {
			ColumnHeader colHdr = (ColumnHeader) importGroup.get(i);
			if (colHdr.columnName.equals(name)) {
				colHdr.bValid = true;
				colHdr.setcolumNo(rdmImportTable.columnCount);

				rdmImportTable.addColumn(colHdr);
				if (name.equals("System Name")) {
					rdmImportTable.systemNameHeader = colHdr;
				}
				if (name.equals("NIC Mac Address.0")) {
					rdmImportTable.macHeader = colHdr;
				}
				if (name.equals("System UUID")) {
					rdmImportTable.uuidHeader = colHdr;
				}

				return true;
			}
		}
		return false;
	}

	public boolean parseHeader(String strLine) {

		StringTokenizer st1 = null;
		StringTokenizer st2 = new StringTokenizer(strLine, ",");
		String token = null;
		ColumnGroup importGroup = null;

		// The first field must be exactly Valid, looked up in the system group so it is the first
		// column checkInGroup adds; any other first field rejects the whole header.
		token = st2.nextToken().trim();
		if (token.equals("Valid")) {
			checkInGroup(systemGroup, token.trim());
		} else
			return false;

		while (st2.hasMoreElements()) {
			token = st2.nextToken();
			//the first word of the column name selects the column group
			st1 = new StringTokenizer(token, " ");
			String strItem = st1.nextToken();
			// The whole trimmed field, not just its first word, must match a header name; fields
			// whose first word fits no branch, or whose name the group lacks, are skipped and get
			// no column.
			if (strItem.equals("System")) {
				checkInGroup(systemGroup, token.trim());
			} else if (strItem.equals("NIC")) {
				checkInGroup(nicGroup, token.trim());
			} else if (strItem.equals("Bios")) {
				checkInGroup(biosGroup, token.trim());
			} else if (strItem.equals("Firmware")) {
				checkInGroup(firmwareGroup, token.trim());
			} else if (strItem.equals("CPU")) {
				checkInGroup(cpuGroup, token.trim());
			} else if (strItem.equals("HDD")) {
				checkInGroup(storageGroup, token.trim());
			} else if (strItem.equals("PCI")) {
				checkInGroup(pciGroup, token.trim());
			} else if (strItem.equals("Parm")) {
				checkInGroup(rdmInfoGroup, token.trim());
			} else if (strItem.equals("Raid")) {
				// Raid names may belong to the controller, disk or logical drive group; the groups
				// are tried in that order and the first match ends the search.
				if (checkInGroup(raidCtrlGroup, token.trim()))
					continue;
				if (checkInGroup(raidDiskGroup, token.trim()))
					continue;
				if (checkInGroup(raidLogDriveGroup, token.trim()))
					continue;
			} else if (strItem.startsWith("AIA")) {
				checkInGroup(umsUserGroup, token.trim());
			} else if (strItem.equals("Personalized")) {
				checkInGroup(umsPersonGroup, token.trim());
			} else if (strItem.equals("Fibre")) {
				checkInGroup(fibreGroup, token.trim());
			}

		}
		return true;
	}

	// Inserts a blank after the first character of every occurrence of dmt, so empty fields survive tokenizing.
	private final String fixInput(String src, String dmt) {
		int endIndex = 0;
		int newEnd = src.length();

		int subloc;
		String temp;

		// Example with dmt ",,": "1,a,,b" becomes "1,a, ,b", so StringTokenizer, which skips empty
		// tokens, still sees a blank third field. The search resumes at the same index and finds
		// overlapping pairs, so "1,,,2" becomes "1, , ,2".
		while (endIndex != -1) {
			// An empty string returns a single blank so the callers' tokenizers still find one
			// token; a blank cell traced through parseInputFile thus ends as an empty string.
			if (newEnd == 0)
				return " ";
			endIndex = src.indexOf(dmt, endIndex);
			if (endIndex != -1) {
				subloc = endIndex + 1;
				temp = src.substring(endIndex + 1, newEnd);
				src = src.substring(0, subloc).concat(" ").concat(temp);
				newEnd = src.length();
				continue;
			} else
				return src;
		}
		return src;
	}

	public int parseInputFile(String fileName) {
		String importString = "\"$IBM RDM\"";

		try {
			// Based on bytes in the file, determine the character set
			int type = RdmUtil.textFileType(fileName);

			FileInputStream fis = new FileInputStream(fileName);
			BufferedReader dis = null;
			// Code 1 means no readable encoding: types 0, 5 and any value not listed return before
			// a line is read.
			switch (type)
			{
				case 0:
				    // can't parse this type
				    return 1;
				case 1:
				    dis = new BufferedReader( new InputStreamReader(fis,"ASCII"));
				    break;
				case 2:
					dis = new BufferedReader( new InputStreamReader(fis,"UTF-16"));
				    break;
				case 3:
					dis = new BufferedReader( new InputStreamReader(fis, "UTF-16BE"));
				    break;
				case 4:
					dis = new BufferedReader( new InputStreamReader(fis, "UTF-8"));
					break;
				case 5:
				    // can't parse this type
				    return 1;
				case 6:
					dis = new BufferedReader( new InputStreamReader(fis,"UTF-16BE"));
					break;
				default:
				    return 1;
			}

			//  Read the file marker line
			String strLine = null;
			if ((strLine = dis.readLine()) == null) {
				if (TWGRas.isTraceEnabled(4294967296L))
					TWGRas.debug(4294967296L, "RDMImportParse.parseInputFile() Error:empty file");
				return 2;
			}
			//strip off the first char if it is not the ascii encoding method
			switch(type) {
				case 1:
				case 2:
					// no need to strip off chars in the case of UTF-16
					// (the Java "UTF-16" encoding method is used above)
					break;
					
				case 3:
				case 6:
					//  strip off the first char for this case (read in as "UTF-16BE")
					if (strLine.length() < 1)
						return 3;
					strLine = strLine.substring(1);
					break;
				case 4:
					// strip off first char (when the encoding is read in as UTF-8)
					if (strLine.length() < 1)
						return 3;
					strLine = strLine.substring(1);
					break;
				default:
					return 1;
			}
			//checking for type of file
			if (strLine.startsWith(importString)) {
				if ((strLine = dis.readLine()) == null) {
					return 5;
				}
				strLine = strLine.trim();
				//check for first field
				if (!strLine.startsWith("Valid")) {
					return 5;
				}
				//parse header and rest of the file
			} else {
				if (TWGRas.isTraceEnabled(4294967296L))
					TWGRas.debug(4294967296L, "RDMImportParse.parseInputFile() File to be imported is not a valid file  with file marker=\"" + strLine + "\"");
				return 3;
			}

			// parseHeader checks the first field exactly after splitting on commas, so
			// "Validity,..." passes the startsWith test above but fails here with 5.
			if (!parseHeader(strLine)) {
				return 5;
			}

			while ((strLine = dis.readLine()) != null) {
				strLine = strLine.trim();

				//ignore empty lines
				if (strLine.length() == 0) {
					continue;
				}
				//Ignore comment
				if (strLine.startsWith(";")) {
					continue;
				}
				// Ignoring any line that does not start with "1"
				if (!strLine.startsWith("1")) {
					continue;
				}

				// Empty fields are kept by padding ",," pairs and a trailing comma with a blank;
				// for example "1,a,,b," becomes "1,a, ,b, " and yields the tokens "1", "a", " ",
				// "b", " ".
				String temp = "";

				//check for ,, in the input
				String strValue = fixInput(strLine, ",,");
				//keep an empty last field
				if (strValue.endsWith(","))
					strValue = strValue.concat(" ");
				//break line with delimiter
				StringTokenizer st1 = new StringTokenizer(strValue, ",");
				// Exactly columnCount fields are read per line, one per header column in header
				// order; fields beyond that are ignored.
				int columnN = rdmImportTable.columnCount;
				for (int i = 0; i < columnN; i++) {
					//break line with quote
					temp = fixInput(st1.nextToken().trim(), "\"\"");
					StringTokenizer st2 = new StringTokenizer(temp, "\"");
					String strCell = st2.nextToken().trim();

					RdmDebug.debug("strCell to be added='" + strCell + '\'');

					// Every cell goes into row rdmImportTable.rowCount, the row being built;
					// addRowsStatusList after the loop adds a status entry for that row.
					rdmImportTable.addColumnValue(i, rdmImportTable.rowCount, strCell);
				}
				rdmImportTable.addRowsStatusList();
			}
			return 0;
		} catch (FileNotFoundException ex) {
			TWGRas.error(4294967296L, "FileNotFoundException " + ex.getMessage());		
		} catch (IOException ex) {
			TWGRas.error(4294967296L, "IOException " + ex.getMessage());			
			// An IOException while reading returns 4, and rows already added stay in the table.
			return 4;
		}
		return 0;
	}

	//------------------------------------------------------------
	//-- MAIN CLASS
	//--
	public static void main(String[] args) {
		// Only builds a parser; no file is read.
		RDMImportParse rdmParser = new RDMImportParse();
	}

	private final void initFields() {
		this.systemGroup = null;
		this.nicGroup = null;
		this.biosGroup = null;
		this.firmwareGroup = null;
		this.cpuGroup = null;
		this.storageGroup = null;
		this.pciGroup = null;
		this.netGroup = null;
		this.rdmInfoGroup = null;
	
		this.raidCtrlGroup = null;
		this.raidDiskGroup = null;
		this.umsUserGroup = null;
		this.umsPersonGroup = null;
		this.fibreGroup = null;
		this.raidLogDriveGroup = null;
	
		this.rdmImportTable = null;
	}

	/**
	 * Every group is filled from its header table in ImportExportConst and an empty
	 * ImportExportTable is created, so parseInputFile can be called right after construction.
	 */
	RDMImportParse() {
		initFields();

		systemGroup = new ColumnGroup(this, ImportExportConst.RDMSystemHeader);
		nicGroup = new ColumnGroup(this, ImportExportConst.RDMNICHeader);
		biosGroup = new ColumnGroup(this, ImportExportConst.RDMBiosHeader);
		firmwareGroup = new ColumnGroup(this, ImportExportConst.RDMFirmwareHeader);
		cpuGroup = new ColumnGroup(this, ImportExportConst.RDMCPUHeader);
		storageGroup = new ColumnGroup(this, ImportExportConst.RDMStorageHeader);
		pciGroup = new ColumnGroup(this, ImportExportConst.RDMPCIHeader);
		netGroup = new ColumnGroup(this, ImportExportConst.RDMNetHeader);
		
		rdmImportTable = new ImportExportTable();
		
		rdmInfoGroup = new ColumnGroup(this, ImportExportConst.RDMInfoHeader);
		raidCtrlGroup = new ColumnGroup(this, ImportExportConst.RDMRaidCtrlHeader);
		raidDiskGroup = new ColumnGroup(this, ImportExportConst.RDMRaidDiskHeader);
		
		raidLogDriveGroup = new ColumnGroup(this, ImportExportConst.RDMRaidLogicalDriveHeader);
		umsUserGroup = new ColumnGroup(this, ImportExportConst.RDMUmsUserHeader);
		umsPersonGroup = new ColumnGroup(this, ImportExportConst.RDMUmsPersonHeader);
		fibreGroup = new ColumnGroup(this, ImportExportConst.RDMFibreHeader);
	}

}
