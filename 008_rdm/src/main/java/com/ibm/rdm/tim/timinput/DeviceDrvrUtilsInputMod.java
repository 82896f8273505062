package com.ibm.rdm.tim.timinput;

import com.ibm.rdm.Assert;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmSystemValues;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.template.wni.PanelDrivers;
import com.tivoli.twg.libs.FileSysFuncs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

public class DeviceDrvrUtilsInputMod {
	// module global byte buffer for copy file data to destination file
	protected static byte[] bFileBuffer = null;

	private static ArrayList arrlDir1Colm = new ArrayList();
	private static ArrayList arrlDir2Colm = new ArrayList();

	private String sRootPath;
	private String sRepositoryRoot;

	DeviceDrvTxtmodeEditInputMod dvTxtEdit;
	ParseKeyValuePairFile parseFile;
	private HashMap hmOEMMfg;

	private String sDrvrSrcPath;
	private ArrayList arrlDrvRecordInf;

	private TemplateManager tmMgr;
	private PanelDrivers panelDrivers;

	public static ArrayList buildList(String sBasePath){
		ArrayList arrlPaths = new ArrayList();
		String sPath = new StringBuffer().append("c:").append(File.separator).append(
			"rdm").append(File.separator).append(
			"source").append(File.separator).append(
			"drivers").append(File.separator).append(
			"d1").toString();

		// grab all contents of this directory to get a base dir
		// listing
		arrlPaths = InputModuleJarBuilder.gobuildList(sPath);

		return ( arrlPaths );
	}

	public static ArrayList buildList( String sBasePath, ArrayList arrlDirs ) {
		ArrayList arrlNew = new ArrayList();
		ArrayList arrlCurrent = new ArrayList();
		String sPath;

		if ( arrlDirs == null || arrlDirs.isEmpty() ) {
			// return master core list
			arrlNew = buildList(sBasePath);
		} else {
			//loop thru list of Strings containing other Directories
			for( int ii = 0; ii < arrlDirs.size(); ++ii ) {
				sPath = new StringBuffer().append( sBasePath ).append(
					File.separator).append(
					arrlDirs.get(ii).toString()).toString();
				arrlCurrent=InputModuleJarBuilder.gobuildList(sPath);
				if ( !arrlCurrent.isEmpty() ) {
					// add these to one new list
					for ( int jj = 0; jj < arrlCurrent.size(); ++jj ) {
						arrlNew.add(arrlCurrent.get(jj));
					}
				}
			}
		}

		return ( arrlNew );
	} // buildList( String, ArrayList ) method

	/**
	*	build destination file paths using base dest path string
	*/
	public String bldDestPath( String sSrcPath, String sFilePathname, String sDestPath ){
		String sPath = null;
		String sDestFilePath;

		if ( sSrcPath != null ) {
			// The base path length is cut from the front of the file path, so the file path must
			// start with that base.
			sPath = stripOffFront( sSrcPath, sFilePathname);
		}

		// With a null source path, sPath stays null and the string "null" is appended.
		sDestFilePath = new StringBuffer().append(sDestPath).append(sPath).toString();
		return ( sDestFilePath );
	}

	/**
	* this returns the filename of a fully qualified pathname
	*	i.e. c:\temp\sourc\filename.ext
	*/
	public static String parseFileNameOnly( String sPath ) {
		String sPathFile = null;
		// A separator at position 0 is not counted, so "\file" gives null; the result keeps the
		// leading separator.
		if ( sPath.lastIndexOf( File.separator) > 0 ) {
			sPathFile = sPath.substring(sPath.lastIndexOf(File.separator), sPath.length());
			RdmDebug.debug( sPathFile );
		}

		return ( sPathFile );
	}

	public boolean copyTxtDriverFiles( String sSrcPath, String sDestPath, boolean bType ) {
		ArrayList arrlSrcFiles = null;
		String sSrcFile = null;
		String sBasePath = null;
		String sDestFile = null;

		String sSrc = appendBackSlash( sSrcPath );

		// The true flag is passed through to listAllFilesRecursive; its effect is defined there.
		arrlSrcFiles = IMFileSystem.listAllFilesRecursive( sSrc, true );
		if ( !IMFileSystem.assertNotNull(arrlSrcFiles)||
			arrlSrcFiles.isEmpty() ) {
				return ( false );
		}

		// grab the base path of the source files
		sBasePath = appendBackSlash(sSrc);

		// The caller's source path is reused here to hold the textmode or PnP base; the
		// destination becomes a sub-path of that base.
		if (bType)
			sSrcPath = mkTxtPath();
		else
			sSrcPath = mkPnPPath();

		// Example: base "x" and destination "b" give "x" + separator + "b" + separator.
		sDestPath = appendBackSlash(appendBackSlash(sSrcPath).concat(sDestPath));

		// loop from beginning to end to preserve any dependencies in the list
		for( int ii = 0; ii < arrlSrcFiles.size(); ++ii ) {
			sSrcFile = (String) arrlSrcFiles.get(ii);

			// build the destination file path
			sDestFile = bldDestPath(sBasePath, sSrcFile, sDestPath);
			// copy the source file to the destination path
			if ( copyFile( sSrcFile, sDestFile ) == false ) {
				RdmDebug.debug( new StringBuffer().append("Error copying file...").append(sDestFile).toString() );
				return( false );
			}
		} // loop thru array list of files

		return ( true );
	} //copyTxtDriverFiles method

	/**
	* find next available dir for new driver in repository
	* return single letter string if available
	* return double letter string if single letter range is exhausted
	* falls back to "a" when no name could be determined
	*/
	public String findNextAvailableDir( boolean bType ) {
		String sPath = "a";
		String sDirsAndFiles;
		ArrayList arrlSortedDirs = new ArrayList();
		ArrayList arrlDirsAndFiles = new ArrayList();
		ArrayList arrlDirs = new ArrayList();

		String sBasePath;
		if (bType)
			sBasePath = mkTxtPath();
		else
			sBasePath = mkPnPPath();

		arrlDirsAndFiles = listDir(sBasePath);
		Assert.assertNotNull( arrlDirsAndFiles );
		if ( arrlDirsAndFiles.isEmpty() ) {
			// means return default single 'a' as path
			return ( sPath );
		}

		// Textmode sub-directories share the base path but are not driver slots, so they must not
		// take part in the letter numbering.
		ArrayList arrlNoTxtmode = new ArrayList();
		// filter txtmode(s) from list
		for( int ii = 0; ii < arrlDirsAndFiles.size(); ++ii ) {
			sDirsAndFiles = (String) arrlDirsAndFiles.get(ii);
			if ( sDirsAndFiles.indexOf(InputModConstants.DRVR_LOCAL_TXTMODE_W2K) < 0 &&
				sDirsAndFiles.indexOf(InputModConstants.DRVR_LOCAL_TXTMODE_XP) < 0   &&
				sDirsAndFiles.indexOf(InputModConstants.DRVR_LOCAL_TXTMODE_NET) < 0  &&
				sDirsAndFiles.indexOf(InputModConstants.DRVR_TXTMODE_LCA_PATH) < 0 ) {
					arrlNoTxtmode.add(sDirsAndFiles);
			}
		}

		// strip of leading base path
		arrlDirs = stripLeadingPath(arrlNoTxtmode, sBasePath);

		arrlSortedDirs = sortArray(arrlDirs);

		if ( arrlSortedDirs == null ) {
			sPath = null;
		} else {
			sPath = firstAvailableDir(arrlSortedDirs);
		}

		if (sPath == null) {
				sPath = "a";
		}

		return ( sPath );
	} // findNextAvailableDir method

	/**
	* parse through the list of available dirs to find the first empty
	*/
	public String firstAvailableDir( ArrayList arrlSortedDirs ) {
		int iRegualar=97;
		int iDirHiRange=97;

		boolean bFoundLetter = false;
		boolean b2Colm = false;

		String sTemp;
		String sDirName = null;

		for ( int ii=0; ii < arrlSortedDirs.size(); ++ii  ) {
			sTemp = arrlSortedDirs.get(ii).toString();
			if ( sTemp.length() == 1 ) {
				// A one-letter name is free when it differs from the expected next letter;
				// iRegualar starts at 'a' (97) and steps once per occupied letter, so "a","b","d"
				// yields "c".
				if ( sTemp.charAt(0) != iRegualar || iRegualar >=123) {
					bFoundLetter = true;
					sDirName = String.valueOf( (char) ((int) iRegualar) );
					break;
				} else {
					iRegualar += 1;
				}
			} else if ( sTemp.length() == 2 ) {
				b2Colm = true; // means something is in the colm
				// Any single letter still unused ('a'..'z', i.e. up to 122) is chosen before any
				// two-letter name.
				if ( iRegualar <=122 ) {
					b2Colm = false;
					bFoundLetter = true;
					sDirName = String.valueOf( (char) ((int) iRegualar) );
					break;
				}

				// The second letter of a two-letter name is compared against iDirHiRange, which
				// walks 'a'..'z' and wraps to 'a' at 123.
				int jj = sTemp.charAt(1);
				sDirName = null;

				// A match means this two-letter slot is taken, so the next expected second letter
				// moves up by one.
				if ( jj == iDirHiRange && iDirHiRange < 123 ) {
					iDirHiRange += 1;	  // found an occupier, skip
				} else if ( iDirHiRange == 123 ) {
					iDirHiRange = 97;
					if ( jj != iDirHiRange ) {
						bFoundLetter = true;
						sDirName = new StringBuffer().append(String.valueOf(sTemp.charAt(0))).append(String.valueOf((char) ((int) iDirHiRange))).toString();
						break;
					} else {
						iDirHiRange += 1;
					}
				} else {
					bFoundLetter = true;
					sDirName = new StringBuffer().append(String.valueOf(sTemp.charAt(0))).append(String.valueOf((char) ((int) iDirHiRange))).toString();
					break;
				}
			} // determine whether 1 or 2 colm query
		} // for loop going thru array of dirs

		// Reached when the list held no gap; the fallback builds a name from the counters left by
		// the loop.
		if ( bFoundLetter == false ) {
			if ( b2Colm == false ) {
				// put on single letter
				if (  arrlSortedDirs.size() == 26 ) {
					// set to two letters
					sDirName = "aa";
				} else {
					sDirName = String.valueOf( (char) ((int) iRegualar) );
				}
			} else {
				// take highest letter
				if ( arrlSortedDirs.size() >=78 ) {
					// no more letters left, abort
					return ( null );
				} else if ( arrlSortedDirs.size() >=53 ) {
					// put on b first letter
					sDirName =  new StringBuffer().append("b").append(
						String.valueOf( (char) ((int) iDirHiRange))).toString();
				} else if ( arrlSortedDirs.size()==52 ) {
					sDirName =  "ba";
				} else {
					sDirName = new StringBuffer().append("a").append(
						String.valueOf( (char) ((int) iDirHiRange))).toString();
				}
			}
		}
		// May be null only when all 78 names are taken.
		return ( sDirName );
	} //firstAvailableDir method

	/**
	* sort the array in two columns asc order
	*/
	public ArrayList sortArray( ArrayList arrlDirs ) {
		if ( !IMFileSystem.assertNotNull( arrlDirs )) {
			return ( null );
		}

		ArrayList arrlNewArray = new ArrayList();
		String sTemp=null;
		int ii=0;
		int iSize = arrlDirs.size();
		int iCounterFirst = 0;
		int iCounterSecond = 0;

		// arrays for sorting directory list
		String[] sFirstColm = new String[26];
		// Sized to the whole list because every entry could be a two-letter name.
		String[] sSecondColm = new String[arrlDirs.size()];

		//loop thru array, create two arrays
		for(  ii = 0; ii < iSize; ++ii ) {
			sTemp = (String)arrlDirs.get(ii);

			// Names of any other length are dropped from the result.
			if ( sTemp.length() == 1 ) {
				sFirstColm[iCounterFirst] = sTemp;
				iCounterFirst+=1;
			}

			if ( sTemp.length() == 2 ) {
				sSecondColm[iCounterSecond] = sTemp;
				iCounterSecond += 1;
			}
		}

		// arrays for temp sorting
		String[] sFirstTemp = new String[0];
		String[] sSecondTemp = new String[0];

		// determine if sort is required on first column
		if ( iCounterFirst > 1 ) {
			sFirstTemp = new String[iCounterFirst];
			for ( int jj=0; jj < iCounterFirst; ++jj ) {
				sFirstTemp[jj] = sFirstColm[jj];
			}

			Arrays.sort(sFirstTemp);
			sFirstColm = sFirstTemp;
		}

		// determine if sort is required on second column
		if ( iCounterSecond > 1 ) {
			sSecondTemp = new String[iCounterSecond];
			for ( int jj=0; jj < iCounterSecond; ++jj ) {
				sSecondTemp[jj] = sSecondColm[jj];
			}

			Arrays.sort(sSecondTemp);
			sSecondColm = sSecondTemp;
		}

		// All one-letter names come before two-letter names, which is the order firstAvailableDir
		// relies on.
		if ( arrlNewArray != null ) {
			arrlNewArray.clear();

			for( ii = 0; ii < iCounterFirst; ++ii ) {
				arrlNewArray.add( sFirstColm[ii] );
				// These static lists are shared by every instance and only grow; they are never
				// cleared here.
				DeviceDrvrUtilsInputMod.arrlDir1Colm.add(sFirstColm[ii]);
			}

			for( ii = 0; ii < iCounterSecond; ++ii ) {
				arrlNewArray.add( sSecondColm[ii] );
				DeviceDrvrUtilsInputMod.arrlDir2Colm.add(sSecondColm[ii]);
			}
		}
		return ( arrlNewArray );
	}

	public boolean xcopyFiles( String sSrcPath, String sDestPath ) {
		ArrayList arrlSrcFiles = null;
		String sSrcFile = null;
		String sBasePath = null;
		String sDestFile = null;

		String sSrc = appendBackSlash( sSrcPath );

		// Called with false here, unlike copyTxtDriverFiles which passes true.
		arrlSrcFiles = IMFileSystem.listAllFilesRecursive( sSrc, false );
		if ( !IMFileSystem.assertNotNull(arrlSrcFiles)||
			arrlSrcFiles.isEmpty() ) {
				return ( false );
		}

		// grab the base path of the source files
		sBasePath = appendBackSlash(sSrc);

		// loop from beginning to end to preserve any dependencies in the list
		for( int ii = 0; ii < arrlSrcFiles.size(); ++ii ) {
			sSrcFile = (String) arrlSrcFiles.get(ii);

			// build the destination file path
			sDestFile = bldDestPath(sBasePath, sSrcFile, sDestPath);
			// copy the source file to the destination path
			if ( !copyFile( sSrcFile, sDestFile ) ) {
				RdmDebug.debug( new StringBuffer().append("Error copying file...").append( sDestFile ).toString() );
				return( false );
			}
		} // loop thru array list of files

		return ( true );
	} //xcopyFiles method

	/**
	* copyfile method - copies a file from source to destination path
	* and carries the source timestamp over to the copy
	*/
	public boolean copyFile(File srcFile, String sDestFile) {
		// A new 1 MB buffer is made on each call and stored in the shared static field, so
		// concurrent copies share it.
		bFileBuffer = new byte[0x100000];

		try{
			long lDateTime = srcFile.lastModified();
			FileInputStream srcInputstream = new FileInputStream(srcFile);

			FileOutputStream destOutStream = new FileOutputStream(sDestFile);

			// Reads until end of stream; read may return fewer bytes than the buffer holds, so
			// only inLength bytes are written.
			while(true) {
				int inLength = srcInputstream.read(bFileBuffer);
				if (inLength == -1) {
					break;
				}
				destOutStream.write(bFileBuffer, 0, inLength);
				Thread.yield();
			}
			// Streams are closed only on success; an exception leaves them open.
			srcInputstream.close();
			destOutStream.close();
			// The timestamp is set after closing, since writing would otherwise update it again.
			File resetDate = new File(sDestFile);
			resetDate.setLastModified( lDateTime );
			return true;
		} catch( FileNotFoundException ex ) {
			RdmDebug.error( "File not found..." );
			return false;
		} catch( IOException ex	) {
			return false;
		}
	} // copyFile method signature File source String destination file path

	/**
	*	copyFile method signture of String source path, String destination path
	*	this method calls copyFile ( File, String )
	*	other responsibilities - check to see if destination path is dir, makedir if not
	*/
	public boolean copyFile(String sSrcFile, String sDestFile) {
		File file = null;
		File srcFile = new File(sSrcFile);
		File destFile = new File(sDestFile);
		String sPath = null;

		// Directories in the source list are recreated, not copied, so the list must present
		// parents before their files.
		if( srcFile.isDirectory() ) {
			// just make the dir, don't copy src
			destFile.mkdir();
			return ( true );
		}

		// Needs a separator in the destination path; without one lastIndexOf is -1 and substring
		// throws.
		sPath = sDestFile.substring(0, sDestFile.lastIndexOf(File.separator)) ;
		file = new File(sPath);

		if( !file.isDirectory() ) {
			// mkdirs failing, e.g. because the directory already exists, falls back to a single
			// mkdir.
			if( !file.mkdirs() ) {
				file.mkdir();
			}
		}
		return ( copyFile( srcFile, sDestFile ) );
	}

	/**
	* this returns the path portion of a fully qualified pathname
	*	i.e. c:\temp\sourc\filename.ext
	*/
	public static String fndPathOnly( String sPath ) {
		String sPathOnly = null;
		// A separator only at position 0 gives null.
		if ( sPath.lastIndexOf( File.separator) > 0 ) {
			sPathOnly = sPath.substring(0, sPath.lastIndexOf(File.separator));
		}

		return ( sPathOnly );
	}

 /**
  * stripOffFront, removes a substring from the front of a string
  * removes the base source path from the fully qualified pathname
  * returns only path and file i.e. /d4/iomaps/p15l32.map
  */

	public String stripOffFront( String sSrcBasePath, String sFilePathname ) {
		int iSrcLength = sSrcBasePath.length();
		// Removes by length only and does not check that the prefix actually matches.
		return( sFilePathname.substring(iSrcLength) );
	}

	/**
	* stripOffBack, removes the substring from the end of a string
	* this is used to strip off a set of paths from the end of a
	* string containing a number of paths.
	*/

	public String stripOffBack( String sSubString, String sPath ) {
		String sReturnedString = sPath;

		if ( sPath.endsWith(sSubString) ) {
			// lastIndexOf, so only the trailing occurrence is removed even when the substring
			// repeats earlier.
			sReturnedString = sPath.substring(0, sPath.lastIndexOf(sSubString));
		}

		return ( sReturnedString );
	}

	public String appendBackSlash(String sPath) {
		if ( sPath != null && !sPath.endsWith(File.separator) ) {
			sPath = new StringBuffer().append(sPath).append(File.separator).toString();
		}

		return ( sPath );
	}

	public String prependBackSlash(String sPath) {
		if ( sPath != null && !sPath.startsWith(File.separator) ) {
			sPath = new StringBuffer().append(File.separator).append(sPath).toString();
		}

		return ( sPath );
	}

	/**
	* returns the last path component including its leading separator,
	* or null when the path is null or has no separator after the first character.
	*/

	public static String stripOffFrontEndOfPath(String sPath) {
		String sStripOffFrontEndOfPath = null;

		if ( sPath != null ) {
			// A separator at index 0 counts as absent.
			if ( sPath.lastIndexOf(File.separator) > 0 ) {
				sStripOffFrontEndOfPath = sPath.substring(sPath.lastIndexOf(File.separator));
			}
		}

		return ( sStripOffFrontEndOfPath );
	}

	public ArrayList deConstructOSList( int iOSList ) {
		ArrayList arrlList = new ArrayList();
		final int FILTER = 0x00000001;
		int iClone = 0;
		Integer iValue = null;

		iClone = iOSList;

		// Bit 0 maps to 1, bit 1 to 2, bit 2 to 4; higher bits are ignored, so 7 gives [1,2,4].
		if ( (iClone & FILTER) == FILTER ) {
			iValue = new Integer(FILTER);
			arrlList.add( iValue );
		}

		// Shifting iClone before each test checks the next bit in place.
		if ( ((iClone >>= 1) & FILTER) == FILTER ) {
			iValue = new Integer(0x00000002);
			arrlList.add( iValue );
		}

		if ( ((iClone >>= 1) & FILTER) == FILTER ) {
			iValue = new Integer(0x00000004);
			arrlList.add( iValue );
		}

		return( arrlList );
	} // deConstructOSList method

	public ArrayList bitWisePermutations( int iSupport ) {
		ArrayList arrlPermutations = new ArrayList();
		int iClone = 0;
		int ii = 0;
		Integer in = null;

		iClone = iSupport;

		// Lists every value 0..14 that contains all bits of iSupport; for 5 that is 5, 7, 13. 15
		// itself is never included.
		for ( ii=0; ii <15; ++ii ) {
			if ( (iClone & ii) == iClone  ) {
				in = new Integer(ii);
				arrlPermutations.add(in);
			}
		}

		return ( arrlPermutations );
	}

	/**
	* valueOfSupportedOS
	* This method is called to interpret the os support boolean flags based
	* on a combination of values.
	* @param bOS2k, true means driver is supported in Win2k otherwise false
	* @param bXP, true means driver is supported in WinXP otherwise false
	* @param bNet, true means driver is supported in Win.Net otherwise false
	* returns the driver mask with bit 1 set for Win2k, bit 2 for XP
	* and bit 4 for .Net
	*/
	public static int valueOfSupportedOS( boolean bOS2k, boolean bXP, boolean bNet ) {
		// initialize to default value for driver bitmask
		int iReturn = InputModConstants.OS_TYPE_DRVR_MASK;

		if (bOS2k)
			iReturn |= 1;
		if (bXP)
			iReturn |= 2;
		if (bNet)
			iReturn |= 4;

		return( iReturn );
	} // valueOfSupportedOS method

	/**
	* this returns the path portion of a fully qualified pathname
	*	i.e. c:\temp\sourc\filename.ext
	*/
	public String fndPath( String sPath ) {
		File file = null;
		String sNewPath = sPath;
		int ii = -1;

		if ( sPath != null ) {
			file = new File( sPath );
			if ( file != null ) {
				String s = file.getName();
				if ( s != null ) {
					// lastIndexOf finds the name at the end of the path, so a repeated name
					// elsewhere in the path is not cut.
					ii = sPath.lastIndexOf( s );
					if ( ii >= 0 ) {
						sNewPath = sPath.substring(0, ii );
					}
				}
			}
		}

		return ( sNewPath );
	}

	public String fndFile( String sPath ) {
		if ( sPath == null ) {
			return ( null );
		}

		RdmDebug.debug( new StringBuffer().append("in dvUTil.fndFile.... ").append( sPath ).toString() );

		File file = null;
		String sNewPath = null;
		// File.pathSeparator is the list separator (';' or ':'), not the directory separator; this
		// branch is taken only for strings containing it.
		if ( sPath.indexOf(File.pathSeparator) > -1 ) {
			file = new File( sPath );
			sNewPath = file.getName();
			RdmDebug.debug( new StringBuffer().append("Matched File.PathSeparator ... ").append(sNewPath).toString() );
		} else if ( sPath.indexOf("\\") > -1 ) {
			sNewPath = sPath.substring(sPath.lastIndexOf("\\")+ 1 );
			RdmDebug.debug( new StringBuffer().append("PathSeparator not found ...indext of \\ ").append(sNewPath).toString() );
		} else { // assume Unix path
			sNewPath = sPath.substring(sPath.lastIndexOf("/")+ 1 );
			RdmDebug.debug( new StringBuffer().append("PathSeparator not found ...indext of / ").append(sNewPath).toString() );
		}

		return ( sNewPath );
	}

	/**
	* returns the lower cased file name when it names a .sys or .dll file, otherwise null
	*/
	public String fndSysOrDllFileInTxt( String sPath ) {
		final String sSys=".sys";
		final String sDll=".dll";
		int iIndexSys=-1;
		int iIndexDll=-1;

		File file = null;
		String sNewPath = null;

		if ( sPath != null ) {
			sPath = sPath.trim();
			file = new File( sPath );
			sNewPath = file.getName();
			if ( sNewPath != null ) {
				sPath = sNewPath.toLowerCase();
				iIndexSys = sPath.indexOf(sSys);
				iIndexDll = sPath.indexOf(sDll);
				// The extension must follow at least one character; a bare ".sys" is rejected.
				// indexOf also accepts ".sys" in the middle of the name.
				if ( iIndexSys > 0 || iIndexDll > 0 ) {
					return ( sPath );
				}
			}
		}

		return ( null );
	}

	public boolean delDir( String sPath ) {
		ArrayList arrlDirs = null;
		ArrayList arrlDeletedFiles = null;

		if ( sPath == null ) {
			return ( false );
		}

		// Files go first; the directories listed afterwards, plus the root, are removed after
		// them.
		if ( IMFileSystem.delAllFilesRecursive(sPath) ) {
			arrlDirs = new ArrayList();
			arrlDeletedFiles = IMFileSystem.listAllFilesRecursive(sPath, true);

			// remove the remaining directories and the root itself
			if ( arrlDeletedFiles != null ) {
				// The root is appended last so it is deleted after its sub-directories.
				arrlDeletedFiles.add(sPath);
			} else {
				return (true);
			}

			for( int ii = 0; ii < arrlDeletedFiles.size(); ++ii ) {
				IMFileSystem.deleteFile( (String) arrlDeletedFiles.get(ii) );
			}
		} else {
			return ( false );
		}

		return ( true );
	} // delDir method

	public DeviceDrvrUtilsInputMod() {
		initFields();
	}

	public DeviceDrvrUtilsInputMod( TemplateManager tmMgrVal ) {
		initFields();
		tmMgr = tmMgrVal;
	}

	private final void initFields() {
		sRootPath = null;
		sRepositoryRoot = null;
		dvTxtEdit = new DeviceDrvTxtmodeEditInputMod();
		parseFile = new ParseKeyValuePairFile();
		hmOEMMfg = new HashMap();
		sDrvrSrcPath = null;
		arrlDrvRecordInf = new ArrayList();
	}

	private final void setSrcRoot(String sValue) {
		sRootPath = sValue;
	}

	public String getSrcRoot() {
		String sSrcRoot = sRootPath;
		String sBasePath = null;

		// The root is computed once, from panelDrivers when set, and cached for all later calls.
		if ( sSrcRoot == null ) {
			if(panelDrivers == null) {
				sBasePath = RdmSystemValues.getBase();
			} else {
				sBasePath = panelDrivers.getBaseFromRdmSystemValues();
			}
			sSrcRoot = new StringBuffer().append(sBasePath).append(InputModConstants.DRVR_LOCAL_DIR).toString();
			setSrcRoot(sSrcRoot);
		}

		return ( sSrcRoot );
	}

	/**
	* method called to retrieve the base for a driver repository candidate
	*/
	public String geBaseFromPanelDrivers() {
		String sBasePath = null;

		if(panelDrivers == null) {
			sBasePath = RdmSystemValues.getBase();
		} else {
			sBasePath = panelDrivers.getBaseFromRdmSystemValues();
		}

		return ( sBasePath );
	} // geBaseFromPanelDrivers method

	/**
	* get the dir for the image of the driver source directory in repository.
	* avoids extra method call to get subdir off of repository base.
	*/
	public String getImageRoot() {
		String sImageRoot = getRepository();
		if ( sImageRoot != null ) {
			sImageRoot = new StringBuffer().append( sImageRoot ).append( InputModConstants.DRVR_REPOSITORY_IMAGE ).toString();
		}
		return ( sImageRoot );
	}

	public String getRepository() {
		String sRep = null;
		if ( panelDrivers == null ) {
			sRep = RdmSystemValues.getRepository();
		} else {
			RdmDebug.debug( "dvUtils.getBaseFromRdmSystemValues" );
			sRep = panelDrivers.getBaseFromRdmSystemValues();
			// With a panel, the repository is the base path plus "repository"; without one it
			// comes straight from the system values.
			sRep = appendBackSlash( sRep );
			sRep = new StringBuffer().append(sRep).append("repository").toString();
		}

		return ( sRep );
	}

	/**
	* mkTxtPath method is to be used to create the base path dir where all
	* textmode source drivers go
	*/
	public String mkTxtPath() {
		StringBuffer sbPath = new StringBuffer();

		// sRepositoryRoot is cached on first use, so a panel set later does not change it.
		if ( sRepositoryRoot == null ) {
			sRepositoryRoot = getSrcRoot();
		}

		sbPath.append(sRepositoryRoot);
		sbPath.append(InputModConstants.DRVR_LOCAL_W32DRIVERS).append(InputModConstants.DRVR_LOCAL_TXTMODE);
		return ( sbPath.toString() );
	}

	public String mkPnPPath() {
		StringBuffer sbPath = new StringBuffer();

		if ( sRepositoryRoot == null ) {
			sRepositoryRoot = getSrcRoot();
		}

		sbPath.append(sRepositoryRoot);
		sbPath.append(InputModConstants.DRVR_LOCAL_W32DRIVERS).append(InputModConstants.DRVR_LOCAL_PNP);
		return ( sbPath.toString() );
	}

	/**
	* - has same base path as mkTxtPath save, one parameter, iOSType
	* - the passed iOSType is used to build the lowest level of the resulting directory
	*/
	public String mkTxtPath( int iOSType ) {
		String sTxtModePost = dvTxtEdit.getOSDir( iOSType );
		String sTxtModeDir = mkTxtPath();
		return( new StringBuffer().append(sTxtModeDir).append(sTxtModePost).toString() );
	}

	public String mkTempTextmodePath() {
		// The first call only fills the cache; its result is discarded.
		getSrcRoot();
		StringBuffer sbPath = new StringBuffer( getSrcRoot() );
		sbPath.append(new StringBuffer().append(File.separator).append("temp").append(File.separator).append("textmode").toString());
		return( sbPath.toString() );
	}

	/**
	* mkAlternateTxtPath method is to be called to create a base path for an alternate
	* directory.
	*/
	public String mkAlternateTxtPath() {
		StringBuffer sbPath = new StringBuffer();

		if ( sRepositoryRoot == null ) {
			sRepositoryRoot = getSrcRoot();
		}

		sbPath.append(sRepositoryRoot);
		sbPath.append(InputModConstants.DRIVER_ALTERNATIVE_PATH).append(InputModConstants.DRVR_LOCAL_TXTMODE);

		return ( sbPath.toString() );
	} // mkAlternateTxtPath method

	/**
	* retrieves the first directory name of a path that starts with a
	* separator, i.e. the text between the leading and the next separator
	*/
	public String getFirstDirFromPathString( String sPath ) {
		String sDirName = sPath;
		int iEndIndex = 0;

		// Paths that do not start with a separator are returned unchanged.
		if ( sDirName.startsWith(File.separator )) {
			sDirName = stripOffFront( File.separator, sPath );
			// now we can index on File.separator, and retrieve first string
			iEndIndex = sDirName.indexOf(File.separator);
			// With no further separator the whole remainder is the first directory name.
			if ( iEndIndex > 0 ) {
				sDirName = sDirName.substring( 0, iEndIndex );
			}
		}

		return ( sDirName );
	}

	/**
	* collects the valid key value lines that follow the given index
	* up to the next section header.
	*/
	public ArrayList readValueKeys( ArrayList arrlPairs, int iIndex ) {
		ArrayList arrlPairKeys = new ArrayList();
		String sArrayElement = null;

		// The pre-increment makes the scan start after iIndex; if iIndex is the last index the
		// loop does not run and an empty list is returned, not null.
		if ( !arrlPairs.isEmpty() && arrlPairs.size() >= ++iIndex ) {
			for (int ii = iIndex; ii < arrlPairs.size(); ++ii) {
				sArrayElement = (String) arrlPairs.get(ii);
				// A line starting with "[" is the next section header and ends collection.
				if ( sArrayElement.startsWith("[") ) {
					break;
				} else if ( DeviceDrvTxtmodeInputMod.isValidLine(sArrayElement) ) {
					arrlPairKeys.add(sArrayElement);
				}
			}

			return (arrlPairKeys);
		} else {
			return ( null );
		}
	}

	public String getDateFromVersionString( String sVerString ) {
		if ( sVerString != null ) {
			// A comma at index 0 is ignored. Example: "\"1/1/2004\",5.0" gives the date part with
			// quotes stripped.
			if ( sVerString.indexOf(",") > 0 ) {
				sVerString = sVerString.substring(0, sVerString.indexOf(","));
				sVerString = new ParseKeyValuePairFile().stripOffExtraChars(sVerString, "\"" );
			} // end if no comma in verstring
		}

		return ( sVerString );

	} // getDateFromVersionString method

	public String cleanVer( String sFullVer ) {
		String sVerPart = null;

		sVerPart = getDateFromVersionString(sFullVer);
		// The concatenation is never null, so the check below never triggers; a null input gives
		// "null null".
		sVerPart = sVerPart + " " + getVersionFromVersionString(sFullVer);
		if ( sVerPart == null ) {
			sVerPart = sFullVer;
		}

		return ( sVerPart );
	}

	public String getVersionFromVersionString( String sVerString ) {
		if ( sVerString != null )  {
			if ( sVerString.indexOf(",") > 0 ) {
				// Without a comma the whole string is taken as the version.
				sVerString = sVerString.substring(sVerString.indexOf(",")+1);
			}
			sVerString = new ParseKeyValuePairFile().stripOffExtraChars(sVerString, "\"" );
		}

		return ( sVerString );
	} // getVersionFromVersionString method

	/**
	* <p>Description: This is a database related method</p>
	* <p>This method is called to build the statement inserting a new driver mfg into database</p>
	* <p>Note: this method does not trap errors, expected the calling context to do this</p>
	* @param  sMfg - string value of the oem mfg
	* @param  arrlMfg - array of all mfgs currently in database
	* @param  lMfgID - database id of the mfg
	* @return String of an SQL insert statement
	*/
	public String addDriverMfgToDb( String sMfg, ArrayList arrlMfg, long lMfgID ) {
		String sInsert = null;

		sInsert = InputModConstants.INSERT_DRIVER_MFG_STATEMENT;
		sInsert = RdmUtil.sqlSubstituteSubstring( sInsert, "%1",  (new Long(lMfgID)).toString() );
		sInsert = RdmUtil.sqlSubstituteSubstring( sInsert, "%2",  RdmUtil.verifyFormatSqlString( sMfg ) );

		return( sInsert );
	}

	/**
	* <p>Description: This is a local method -</p>
	* <p>This method is called to verify if the mfg string is already in the list</p>
	* @param  sMfg - string value of the oem mfg
	* @param  arrlMfgAll - array of all mfgs currently in database
	* @return true or false in reference to driver exists not
	*/
	private final boolean isDrvMfgExists( String sMfg, ArrayList arrlMfgAll ) {
		if ( arrlMfgAll == null || arrlMfgAll.isEmpty() ) {
			return ( false );
		}

		if ( arrlMfgAll.contains( sMfg )) {
			return ( true );
		} else {
			return ( false );
		}
	} // isDrvMfgExists method

	/**
	* <p>Description: This method is called to create an arraylist of Strings of </p>
	* <p>all MFGs currently in the database and stores their ids by name.</p>
	* @param  arrlMfgAll - array of all mfgs currently in database
	* @return list of the mfg names
	*/
	public ArrayList listAllMfg( ArrayList arrlMfgAll ) {
		ArrayList arrlMfgAllShort = new ArrayList();
		DBGetOEM_Mfg dbgetMfg = null;
		String sMfg = null;
		int iMfg = 0;
		Integer iValue = null;

		for ( Iterator iMfgAll = arrlMfgAll.iterator(); iMfgAll.hasNext();  ) {
			dbgetMfg = ((DBGetOEM_Mfg)iMfgAll.next());
			iMfg = dbgetMfg.getMfg_ID();
			iValue = new Integer(iMfg);

			sMfg = dbgetMfg.getMfgName();
			if ( sMfg != null ) {
				hmOEMMfg.put(sMfg, iValue);
				arrlMfgAllShort.add(sMfg);
			}
		}

		return ( arrlMfgAllShort );
	} // listAllMfg method

	/**
	* <p>Description: This method is called to retrieve the database id for</p>
	* <p>a given mfgname from among stored hashmap table.</p>
	* @param  sMfg
	* @return long
	*/

	public long getMfgID_FromStoredHashMap( String sMfg ) {
		long lValue = 0;
		Integer iMfgID = new Integer(0);

		if ( sMfg == null ) {
			return ( lValue );
		}

		// Unknown names keep the default 0, which is also returned for ids that are not positive.
		if ( hmOEMMfg.containsKey(sMfg) ) {
			iMfgID = (Integer) hmOEMMfg.get( sMfg );
		}

		if ( (lValue=iMfgID.longValue()) <= 0 ) {
			lValue=0;
		}

		return ( lValue );
	}

	public void putNewMfgIn_HashMap( String sMfg, long ldbID ) {
		Integer iValue = new Integer(0);
		Long lValue = new Long(0);

		// An existing name keeps its first id; later puts do not overwrite it.
		if ( hmOEMMfg.containsKey(sMfg) == false ) {
			lValue = new Long(ldbID);
			// The long id is narrowed to int, so ids above the int range wrap.
			iValue = new Integer(lValue.intValue());
			hmOEMMfg.put( sMfg, iValue );
		}
	}

	public ArrayList stripLeadingPath( ArrayList arrlPaths, String sStripFromPaths ) {
		ArrayList arrlProcessed = null;
		String sPath = null;
		int iStartStringIndex = 0;

		if ( arrlPaths != null && !arrlPaths.isEmpty() && sStripFromPaths != null ) {
			iStartStringIndex = sStripFromPaths.length();
			arrlProcessed = new ArrayList();
			for ( int ii=0; ii < arrlPaths.size(); ++ii ) {
				sPath = (String) arrlPaths.get(ii);
				// The +1 also drops the separator that follows the base path, so each path must be
				// longer than the base.
				sPath = sPath.substring(iStartStringIndex+1);
				// Lower case makes the single-letter comparisons independent of the directory name
				// case.
				sPath = sPath.toLowerCase();
				arrlProcessed.add(sPath);
			}
		}

		return ( arrlProcessed );
	} // stripLeadingPath method

	public static int dirLetterToInteger( String sValue ) {
		int iVal = 0;

		if ( sValue == null ) {
			return ( iVal );
		}

		switch ( sValue.length() ) {
			case 1:
				iVal = sValue.charAt(0);
			break;
			// Weighting by ten keeps every two-letter value above every single letter: "aa" =
			// 97*10+97 = 1067, while 'z' is 122.
			case 2: // first letter weighted by ten, i.e. "aa" = 97*10+97
				iVal = sValue.charAt(0) * 10 + sValue.charAt(1);
			break;
			default:
				iVal = 0;
			break;
		}

		return( iVal );
	} // dirLetterToInteger method

	/**
	* <p>Description: returns the first free directory name in a sorted list</p>
	* <p>of directory names, or null when the list is empty or holds 26 names.</p>
	* @param  arrlDirsSorted
	* @return String
	*/

	public static String nextDirLetter( ArrayList arrlDirsSorted ) {
		String sAlphNext = null;  // could return a two letter name
		int iStartDirHiRange = 0;

		int iDirHiRange = 0;

		boolean b2Colm = false;

		// A list of 26 means every single letter is taken and null is returned.
		if (arrlDirsSorted.isEmpty() || arrlDirsSorted.size() == 26) {
			return( sAlphNext );
		}

		String sStart = arrlDirsSorted.get(0).toString();
		// Reads the second entry, so the list must hold at least two names.
		String sF = arrlDirsSorted.get(1).toString();

		int iCharVal = 0;
		iCharVal = dirLetterToInteger( sStart );
		// 'z' itself is excluded, so a list starting with "z" is treated as two-letter.
		if ( iCharVal >= 'a' && iCharVal < 'z' ) {
			iStartDirHiRange = 97;
			b2Colm = true;
		}

		if ( iCharVal >= (('a' * 10)+'a') ) {
			iStartDirHiRange = ((('a' * 10)+'a'));
		}

		int ii=0;
		for ( ii=0; ii < arrlDirsSorted.size(); ++ii ) {
			// a gap in the sequence marks the free name
			iDirHiRange = 0;
			String sJ = arrlDirsSorted.get(ii).toString();
			// A value further from the start than its position marks a gap; for "a","b","d" the
			// third entry gives 100-97 = 3 > 2, so the result is "c".
			if ( (dirLetterToInteger( sJ )-iStartDirHiRange) > ii ) {
				iDirHiRange = iStartDirHiRange+ii;
				break;
			}
		}

		if ( b2Colm ) {
			if ( iDirHiRange == 0 ) {
				// No gap found, so the next name follows the last one: start plus list size.
				iDirHiRange = iStartDirHiRange+ii;
			}

			sAlphNext = String.valueOf((char) iDirHiRange);
		} else {
			if ( iDirHiRange == 0 ) {
				iDirHiRange = iStartDirHiRange+ii;
			}

			// Removes the first letter's weight, leaving the second letter's code; 1067+2 = 1069
			// gives 1069-970 = 99, i.e. "ac".
			iDirHiRange = iDirHiRange - ( 'a' * 10);

			sAlphNext = new StringBuffer().append("a").append(String.valueOf((char)iDirHiRange)).toString();
		}

		return( sAlphNext );
	} // nextDirLetter method

	public ArrayList listDir( String sParentDir ) {
		ArrayList arrlDirs = null;
		String[] sDirs = null;
		int iCount = 0;

		if ( sParentDir == null ) {
			return ( null );
		}

		File DirObj = new File(sParentDir);
		arrlDirs = new ArrayList();
		sDirs = DirObj.list();

		if ( sDirs != null ) {
			for ( int ii=0; ii < sDirs.length; ++ii ) {
				sDirs[ii] = new StringBuffer().append(sParentDir).append(File.separator).append(sDirs[ii]).toString();
				File ChildFile = new File(sDirs[ii]);
				if ( ChildFile.isDirectory() ) {
					arrlDirs.add(sDirs[ii]);
					++iCount;
				}
			}
		}
		return ( arrlDirs );
	}

	/**
	* <p>Description: This method is called to rebuild the lines of a txtsetup.oem</p>
	* <p>so that only the driver whose [scsi] description contains sFindString</p>
	* <p>is kept and its disk entries are reduced to d1.</p>
	* @param  arrlEntireFile lines of the original txtsetup.oem
	* @param  sFindString description of the driver to keep
	* @return the rebuilt lines
	*/
	public ArrayList rebuildTxtsetupOEMForXP( ArrayList arrlEntireFile, String sFindString  ) {
		ArrayList arrlFile = null;
		XPTextSetupDotOEMFileData txtsetDotOEMData = new XPTextSetupDotOEMFileData();
		String sKey = null;

		String sSectionName = null;
		String sSDValues = null;

		for ( int ii=0; ii < arrlEntireFile.size(); ++ii ) {
			sKey = (String) arrlEntireFile.get(ii);
			if (DeviceDrvTxtmodeInputMod.isValidLine(sKey)) {
				// indexOf > 0 requires the description after the first character, i.e. somewhere
				// in the value part of a key = value line.
				if ( sKey.indexOf( sFindString ) > 0 ) {
					StringTokenizer stkKeyValueLine = new StringTokenizer(sKey, "=");
					if ( stkKeyValueLine.hasMoreTokens() ) {
						sKey = stkKeyValueLine.nextToken();
						sKey = sKey.trim();
						sSectionName = sKey;
						if ( sKey != null && sKey.length() > 0 ) {
							// now fall thru to a loop through the entire text setup find the Dvalue
							txtsetDotOEMData = findDValue( arrlEntireFile, sKey );
							// Stops at the first driver whose files section yields a D value;
							// otherwise later matches overwrite the earlier data.
							if ( (sSDValues = txtsetDotOEMData.getSDValues()) != null ) {
								break;
							}
						} // found keywords
					} // found key valueline
				} // found match to value we searched for
			} // not a comment or empty
		} // got whole array of file / loop through keys

		// If nothing matched, the section name stays null and the rebuild below receives null.
		txtsetDotOEMData.setArrlEntireFileArray(arrlEntireFile);
		txtsetDotOEMData.setSDescription(sFindString);
		txtsetDotOEMData.setSectionName(sSectionName);
		arrlFile = composeXPTxtsetupFile( txtsetDotOEMData );

		return ( arrlFile );
	} // rebuildTxtsetupOEMForXP method

	/**
	* <p>Description: Looks for the [files.scsi.&lt;key&gt;] section and collects its</p>
	* <p>entries rewritten to d1, the D value of the entries and the config</p>
	* <p>names they refer to.</p>
	*/

	private static final XPTextSetupDotOEMFileData findDValue( ArrayList arrlFile, String sKey ) {
		String sKeyVal = null;
		String sTemp1 = null;
		String sTemp2 = null;
		String sConfig = null;
		String sSDValue = null;

		XPTextSetupDotOEMFileData obj = new XPTextSetupDotOEMFileData();
		ArrayList arrlSection = new ArrayList();
		ArrayList arrlConfigSection = new ArrayList();

		String sSearchKey = null;
		String sSearchKeyHead = "[files.scsi.";

		boolean bDone = false;

		sSearchKey = new StringBuffer().append(sSearchKeyHead).append(sKey).toString();
		sSearchKey = sSearchKey.trim();
		sSearchKey = sSearchKey.toLowerCase();

		for ( int ii = 0; ii < arrlFile.size(); ++ii ) {
			sKeyVal = (String) arrlFile.get(ii);
			if ( DeviceDrvTxtmodeInputMod.isValidLine(sKeyVal) ) {
				sTemp1 = sKeyVal.toLowerCase();
				// Matching is on lower case, so header case in the file does not matter.
				if ( sTemp1.indexOf(sSearchKey) >=0 ) {
					bDone = false;
					// found files area, rewrite each entry of the section
					for ( int jj=ii+1; jj < arrlFile.size(); ++jj ) {
						StringBuffer sbKeyVal = new StringBuffer();
						sKeyVal = (String) arrlFile.get(jj);
						if ( sKeyVal.startsWith("[") ) {
							break;
						}
						if ( DeviceDrvTxtmodeInputMod.isValidLine(sKeyVal) ) {
							StringTokenizer st = new StringTokenizer( sKeyVal, "," );
							if ( st.hasMoreTokens() ) {
								sTemp1 = st.nextToken(); // key = D value
								// Assumes a comma in each entry; with only one token nextToken
								// throws.
								sTemp2 = st.nextToken(); // file name
								sConfig = null;
								// optional config name
								if ( st.hasMoreTokens() == true ) {
									sConfig = st.nextToken();
									arrlConfigSection.add(sConfig.trim ());
								}
								// split key and D value
								st = new StringTokenizer(sTemp1, "=");

								if ( st.hasMoreTokens() ) {
									sbKeyVal.append(st.nextToken());
									// Assumes an '=' in the first token; without it nextToken
									// throws.
									sSDValue = st.nextToken().trim();
									sSDValue = sSDValue.toLowerCase();
									if (sSDValue.startsWith("d") ) {
										bDone = true;
									}
								}

								// Every entry is rewritten to disk d1 while keeping file name and
								// optional config name.
								sbKeyVal.append(" = ").append("d1").append(",").append(sTemp2);
								if ( sConfig != null ) {
									sbKeyVal.append(",").append(sConfig);
								}
							} // end of more tokens
							arrlSection.add(sbKeyVal.toString());
						} // skip to the next
					} // loop thru and append adding as we go
					// The search ends only after a section whose entries referenced a D value;
					// otherwise later matching headers are scanned too.
					if ( bDone ) {
						break;
					} // D value found, end search from rest of file
				} // found match - descript - key value attached
			} // sKeyVal is valid line
		} // loop thru big arrayList and match

		obj.setArrlFileScsiSection(arrlSection);
		obj.setSDValues(sSDValue);
		obj.setArrlConfigSection(arrlConfigSection);

		return( obj );
	} // findDValue method

	/**
	* <p>makeConfigSection method</p>
	* <p>This method is called to append a [Config.&lt;name&gt;] header followed by an
	* empty line for every config name that is not yet in the file.</p>
	* <p>It is called by composeXPTxtsetupFile.</p>
	*/

	private static final ArrayList makeConfigSection( ArrayList arrlFile, ArrayList arrlConfigSection ) {
		StringBuffer sNewLine = null;

		for ( int ii=0; ii < arrlConfigSection.size(); ++ii ) {
			sNewLine = new StringBuffer();
			sNewLine.append("[Config.");
			sNewLine.append((String) arrlConfigSection.get(ii));
			sNewLine.append("]");
			// Uses exact string matching, so a header written in another case is added again.
			if ( arrlFile.contains( sNewLine.toString() ) == false ) {
				arrlFile.add(sNewLine.toString());
				arrlFile.add("");
			}
		}

		return( arrlFile );
	}

	/**
	* <p>Description: This is a local method for rebuilding the txtsetup.oem</p>
	* <p>lines from the data collected by rebuildTxtsetupOEMForXP</p>
	* @param txtsetDotOEMData collected sections of the original file
	* @return arrayList of file in form ready to write to destination
	*/

	private final ArrayList composeXPTxtsetupFile( XPTextSetupDotOEMFileData txtsetDotOEMData ) {
		ArrayList arrlFile = new ArrayList();
		ArrayList arrlEntireFileArray = null;
		ArrayList arrlFileScsiSection = null;

		String sKeyVal = null;
		String sDescription = txtsetDotOEMData.getSDescription();

		String sSDValues = null;
		String sSectionName = null;

		int ii = 0;
		int iEntireFileArrayStart = ii;

		arrlEntireFileArray = txtsetDotOEMData.getArrlEntireFileArray();
		sSDValues = txtsetDotOEMData.getSDValues();
		arrlFileScsiSection = txtsetDotOEMData.getArrlFileScsiSection();
		sSectionName = txtsetDotOEMData.getSSectionName();

		// Disks section edit, create arrlFile
		arrlFile.add( "[Disks]" );
		// [Disks] - step one for loop through entire file to find d1 value, 1 occurrance only
		for ( ; ii < arrlEntireFileArray.size(); ++ii ) {
			sKeyVal = (String) arrlEntireFileArray.get(ii);
			if ( DeviceDrvTxtmodeInputMod.isValidLine(sKeyVal) ) {
				// Relies on sSDValues being non-null; a file without a matching files section
				// makes startsWith throw.
				if ( sKeyVal.startsWith( sSDValues ) ) {
					StringTokenizer stkCommaLine = new StringTokenizer(sKeyVal, "=");
					String sTempKeyVal = "d1" + "  = ";
					// Drops the original disk key; the value part is kept and its path rewritten.
					stkCommaLine.nextToken(); // skip the original D value key
					sKeyVal = stkCommaLine.nextToken();

					arrlFile.add(new StringBuffer().append(sTempKeyVal).append(fixPathLineInTxtsetup(sKeyVal)).toString());
					// The scan for the [scsi] entry resumes after the disk line, assuming the file
					// lists [Disks] before [scsi].
					iEntireFileArrayStart = ii + 1;
					sKeyVal = null;
					break;
				}
			}
		}
		arrlFile.add(""); // add early, mimic format of source
		arrlFile.add("[Defaults]");
		arrlFile.add(new StringBuffer().append("scsi  = ").append(sSectionName).toString());
		arrlFile.add("");
		arrlFile.add("[scsi]");

		// [scsi] - step two

		for ( ii=iEntireFileArrayStart; ii < arrlEntireFileArray.size(); ++ii ) {
			sKeyVal = (String) arrlEntireFileArray.get(ii);
			if ( DeviceDrvTxtmodeInputMod.isValidLine(sKeyVal) ) {
				if ( sKeyVal.startsWith( sSectionName ) ) {
					sKeyVal = new StringBuffer().append(sSectionName).append(" = ").append(DeviceDrvTxtmodeInputMod.removeString(sDescription)).toString();
					arrlFile.add( sKeyVal );
					// Stopping on the kept entry makes step three start from here and skip the
					// other [scsi] entries.
					iEntireFileArrayStart=ii;
					break;
				}
			} // if line not blank
		}

		// [scsi] - step three
		// advance to the next section header
		for ( ii=iEntireFileArrayStart; ii < arrlEntireFileArray.size(); ++ii ) {
			sKeyVal = (String) arrlEntireFileArray.get(ii);
			if ( DeviceDrvTxtmodeInputMod.isValidLine(sKeyVal) ) {
				if ( sKeyVal.startsWith( "[" ) ) {
					iEntireFileArrayStart=ii;
					break;
				}
			}
		}

		// [files.scsi.??? - step four
		int iEmptyLineCount = 0;
		arrlFile.add("");

		String sFilesScsiHead = "[files.scsi.";

		// header of the section of the kept driver
		String sFilesScsiSection = new StringBuffer().append(sFilesScsiHead).append(sSectionName.toLowerCase()).toString();

		for ( ii=iEntireFileArrayStart; ii < arrlEntireFileArray.size(); ++ii ) {
			sKeyVal = (String) arrlEntireFileArray.get(ii);
			if ( DeviceDrvTxtmodeInputMod.isValidLine(sKeyVal) ) {
				String sLowerKeyVal = sKeyVal.toLowerCase();
				// Only headers beginning with "[files.scsi." are handled here; all other valid
				// lines are copied unchanged.
				if ( sLowerKeyVal.indexOf(sFilesScsiHead) == 0 ) {
					// count the lines not holding entries right after the header
					iEmptyLineCount = 0;
					for ( int jj = ii+1; jj < arrlEntireFileArray.size(); ++jj ) {
						String sNext = (String) arrlEntireFileArray.get(jj);
						if ( DeviceDrvTxtmodeInputMod.isValidLine(sNext) ) {
							// Reading jj+1 throws when the last line of the file is reached in
							// this branch.
							if ( sNext.length() != 0 || DeviceDrvTxtmodeInputMod.isValidLine((String)arrlEntireFileArray.get(jj+1)) ) {
								break;
							}
							++iEmptyLineCount;
						} else { // .. line not valid
							++iEmptyLineCount;
						}
					}

					if ( sLowerKeyVal.indexOf(sFilesScsiSection) == 0 ) {
						// replace the section body by the rebuilt d1 entries
						arrlFile.add( sKeyVal );
						arrlFile.addAll( txtsetDotOEMData.getArrlFileScsiSection() );
						arrlFile.add("");
						// Jumps past the original body assuming it had as many lines as the
						// rebuilt section plus the counted empty lines.
						ii = txtsetDotOEMData.getArrlFileScsiSection().size() + ii + iEmptyLineCount;
						continue;
					}

					// files section of another driver, skip to the next section header
					int iNextSection = arrlEntireFileArray.size();
					for ( int jj = ii+1; jj < arrlEntireFileArray.size(); ++jj ) {
						String sNext = (String) arrlEntireFileArray.get(jj);
						if ( DeviceDrvTxtmodeInputMod.isValidLine(sNext) && sNext.startsWith("[") ) {
							iNextSection = jj;
							break;
						}
					}
					// Minus one because the loop increment then lands exactly on the next header.
					ii = iNextSection - 1; // loop increment lands on the header
					continue;
				}
				arrlFile.add(sKeyVal);
			} else if ( sKeyVal.length() == 0 ) {
				arrlFile.add(sKeyVal);
			}
		} // end entire filearray process and copy loop [filescsi step four]

		// append the stored [Config.<value>] sections
		arrlFile = makeConfigSection( arrlFile, txtsetDotOEMData.getArrlConfigSection() );
		return ( arrlFile );
	} // composeXPTxtsetupFile method

	// rewrites a [Disks] value so that the path points at the root and only the file name is kept
	private final String fixPathLineInTxtsetup(String sModPath) {
		String sCleanEntryTail = null;

		StringBuffer sbFixedEntryToTxtsetup = new StringBuffer();
		StringTokenizer stKeyLine = null;

		if ( sModPath == null || sModPath.length() <= 0 ) {
			return ( sModPath );
		}

		sCleanEntryTail = sModPath;
		// Text up to the last quote, i.e. a quoted description, is kept as is; only the tail after
		// it is rewritten.
		if ( sModPath.lastIndexOf("\"") > 0 ) {
			sbFixedEntryToTxtsetup.append(sModPath.substring( 0, sModPath.lastIndexOf("\"")));
			sCleanEntryTail = sModPath.substring(sModPath.lastIndexOf("\""));
		}

		stKeyLine = new StringTokenizer(sCleanEntryTail, ",");
		if ( stKeyLine.hasMoreTokens() ) {
			sModPath = stKeyLine.nextToken();
			// The directory becomes the root "\", followed by only the file name from the next
			// token.
			sModPath = sModPath + ", " + "\\";
			sbFixedEntryToTxtsetup.append(sModPath);
			// Requires a second comma token after the quote; otherwise nextToken throws.
			sModPath = stKeyLine.nextToken();
			sModPath = fndFile(sModPath);
			sbFixedEntryToTxtsetup.append(sModPath);
			sbFixedEntryToTxtsetup.append(", ");
		}
		sbFixedEntryToTxtsetup.append("\\");

		sModPath = sbFixedEntryToTxtsetup.toString();

		return ( sModPath );
	}

	public boolean checkCapacity( long lDiskSpace ) {
		boolean bDiskOkay = true;   // presume all is good
		long lAvailableSpace = FileSysFuncs.GetVolumeFreeSpace(
			RdmSystemValues.getRepository().substring(0, 3));

		// Twice the size is required, leaving room for the copy and a second image.
		if ( lAvailableSpace < (lDiskSpace*2) ) {
			bDiskOkay = false;
		}

		return ( bDiskOkay );
	}

	public boolean checkCapacity( String sSrcDirectory ) {
		boolean bDiskOkay = true;   // presume all is good
		long lAvailableSpace = FileSysFuncs.GetVolumeFreeSpace(
			RdmSystemValues.getRepository().substring(0, 3));
		long lDiskSpace = getSizeOfSrcPath(sSrcDirectory);

		if ( lAvailableSpace < (lDiskSpace*2) ) {
			bDiskOkay = false;
		}

		return ( bDiskOkay );
	}

	public long getSizeOfSrcPath( String sSrcDirectory ) {
		long lTotal = 0;
		ArrayList arrlFiles = new ArrayList();
		boolean bDirsOnly = false;
		String sFilePath = null;

		arrlFiles = IMFileSystem.listAllFilesRecursive( sSrcDirectory, bDirsOnly );

		// if failed here then a bogus path was passed in
		if ( arrlFiles == null ) {
			return( lTotal );
		}

		for ( int ii=0; ii < arrlFiles.size(); ++ii ) {
			sFilePath = (String) arrlFiles.get(ii);
			if ( sFilePath != null && sFilePath.length() > 0 ) {
				lTotal += IMFileSystem.fileSize((String) arrlFiles.get(ii));
			}
		}

		return ( lTotal );
	}

	public ArrayList bldCompletPath( String sAbsPath, ArrayList arrlFileOrDirs ) {
		ArrayList arrlAbsPath = new ArrayList();
		String sFileOrDirPath = null;
		String sTemp = null;
		StringBuffer sbPath = null;

		if ( !IMFileSystem.assertNotNull(arrlFileOrDirs) ) {
			return (arrlAbsPath);
		}

		if ( sAbsPath == null || sAbsPath.length() <= 0 ) {
			arrlAbsPath = arrlFileOrDirs;
		} else {
			sTemp = appendBackSlash(sAbsPath);
			for ( int ii=0; ii < arrlFileOrDirs.size(); ++ii ) {
				sFileOrDirPath = (String) arrlFileOrDirs.get(ii);
				sbPath = new StringBuffer(sTemp);
				sbPath.append(sFileOrDirPath);
				arrlAbsPath.add(sbPath.toString());
			}
		}

		return ( arrlAbsPath );
	} // bldCompletPath

	/**
	* <p>Deletes every directory under the textmode or PnP base path</p>
	* <p>that is not in the list of directories to keep.</p>
	*/
	public void purgeDirs( ArrayList arrlKeepTheseDirs, boolean bType ) {
		ArrayList arrlCurrentLeafs = null;
		ArrayList arrlTemp = null;
		String sCp = null;
		String sIndex = null;

		// An empty keep list returns without deleting anything, rather than deleting everything.
		if ( arrlKeepTheseDirs.isEmpty() ) {
			return;
		}

		String sBasePath;

		if (bType)
			sBasePath = mkTxtPath();
		else
			sBasePath = mkPnPPath();

		arrlCurrentLeafs = IMFileSystem.listDirFile( sBasePath );

		if ( arrlCurrentLeafs == null || arrlCurrentLeafs.isEmpty() ) {
			return;
		}

		arrlTemp = forceToLowerCase( bldCompletPath( appendBackSlash(sBasePath), arrlKeepTheseDirs ) );

		for ( int ii=0; ii < arrlCurrentLeafs.size(); ++ii ) {
			sIndex = (String) arrlCurrentLeafs.get(ii);
			// Comparison is case-insensitive because both sides are lower-cased full paths.
			if ( arrlTemp.contains(sIndex.toLowerCase()) == false ) {
				sCp = sIndex;
				RdmUtil.deleteTree( sCp );
			}
		}
	} // purgeDirs method

	private final ArrayList forceToLowerCase( ArrayList arrlNames ) {
		ArrayList arrlGetOut = new ArrayList();

		for ( int ii=0; ii < arrlNames.size(); ++ii ) {
			arrlGetOut.add(((String) arrlNames.get(ii)).toLowerCase());
		}

		return ( arrlGetOut );
	}

	/**
	* <p>Deletes the listed directories under the textmode or PnP base path.</p>
	*/
	public boolean removeDirs( ArrayList arrlKeepTheseDirs, boolean bType ) {
		String sCp = null;
		String sBasePath;

		if (bType)
			sBasePath = mkTxtPath();
		else
			sBasePath = mkPnPPath();

		sBasePath = appendBackSlash( sBasePath );
		String sIndex;

		for ( int ii=0; ii < arrlKeepTheseDirs.size(); ++ii ) {
			sIndex = (String) arrlKeepTheseDirs.get(ii);
			// Despite the parameter name, every listed directory is deleted.
			sCp = sBasePath + sIndex;
			RdmUtil.deleteTree( sCp );
		}

		return ( true );
	} // removeDirs method

	public boolean readDrvRecordInf( boolean bAlt ) {
		ArrayList arrValidEntries = new ArrayList();
		String sSrcRoot = getSrcRoot();

		ArrayList arrlDrvSrc = new ArrayList();

		if (bAlt)
			sSrcRoot = (new StringBuffer()).append(sSrcRoot).append(InputModConstants.DRIVER_ALTERNATIVE_PATH).toString();
		else
			sSrcRoot = (new StringBuffer()).append(sSrcRoot).append(InputModConstants.DRVR_LOCAL_W32DRIVERS).toString();

		setDrvrSrcPath(sSrcRoot);

		// get the name of the src inf file
		String sFullPath;

		sFullPath = (new StringBuffer()).append(sSrcRoot).append(File.separator).append("drvRecord.inf").toString();

		arrlDrvSrc = IMFileSystem.readFile(sFullPath);

		if (arrlDrvSrc == null || arrlDrvSrc.isEmpty()) {
			return false;
		}

		for (int i = 0; i < arrlDrvSrc.size(); i++) {
			String sLine = (String) arrlDrvSrc.get(i);
			if (isValidLine(sLine))
				arrValidEntries.add(sLine);
		}

		setArrlRecordInf( arrValidEntries );

		return true;
	}

	private final void setDrvrSrcPath( String sPathVal ) {
		sDrvrSrcPath = sPathVal;
	}

	public String getSDrvrSrcPath() {
		return( sDrvrSrcPath );
	}

	public boolean isValidLine( String sLine ) {
		if ( sLine != null ) {
			if ( !sLine.startsWith("#") ) {
				if ( !sLine.startsWith(";") ) {
					if ( sLine.length() != 0 ) {
						return ( true );
					}
				}
			}
		}

		return ( false );
	}

	public ArrayList getArrlDrvRecordInf() {
		return ( arrlDrvRecordInf );
	}

	public void setArrlRecordInf( ArrayList arrlVal ) {
		arrlDrvRecordInf = arrlVal;
	}

	public void removeFiles( ArrayList arrlFile, String sSubDir, boolean bType ) {
		String sFile = null;
		String sRemoveOneFile = null;
		String sBasePath;

		if (bType)
			sBasePath = mkTxtPath();
		else
			sBasePath = mkPnPPath();

		sBasePath = appendBackSlash( sBasePath );

		if ( sSubDir != null && sSubDir.length() > 0 ) {
			sBasePath = appendBackSlash(sBasePath+sSubDir);
		}

		for ( int ii=0; ii < arrlFile.size(); ++ii ) {
			sFile = (String) arrlFile.get(ii);
			sRemoveOneFile = sBasePath + sFile;
			if ( IMFileSystem.isFile(sRemoveOneFile) ) {
				IMFileSystem.deleteFile(sRemoveOneFile);
			}
		}
	}

	public String subSpaceWithDots( String sVal ) {
		String sNewValue = sVal;

		try {
			if ( sVal != null && sVal.length() > 0 ) {
				StringTokenizer st = new StringTokenizer( sVal, " " );
				StringBuffer sbTemp = new StringBuffer();
				while ( st.hasMoreTokens() ) {
					sbTemp.append(st.nextToken()).append(".");
				}
				sNewValue = sbTemp.toString();
			}
		} catch (RuntimeException exRun) {
			RdmDebug.debug("error occurred in sbSpaceWithDots.... txtmodeUtils");
		}

		// Cuts back to the input length, which removes the trailing dot added after the last
		// token; "a b" becomes "a.b.", then "a.b". A null input throws here.
		return ( sNewValue.substring(0, sVal.length()) );
	} // subSpaceWithDots method

	public String cleanQuotesFromDescription( String sVal ) {
		String sClean = sVal.trim();

		// clean the start
		if ( sClean.startsWith("\"") ) {
			sClean = sClean.substring(1);
		}

		// clean the end
		if ( sClean.endsWith("\"") ) {
			sClean = sClean.substring(0, sClean.length() -1);
		}

		return ( sClean );
	} // cleanQuotesFromDescription

	public boolean findOccurranceInAnArray( String sFind, ArrayList arrlOccurances ) {
		int iOccurance = 0;
		String sFoundEntry = null;
		String sLookFor = null;
		String sOccurance = null;

		if ( sFind != null) {
			sLookFor = sFind.toLowerCase();
			for ( int ii=0; ii < arrlOccurances.size(); ++ii ) {
				sFoundEntry = (String) arrlOccurances.get(ii);
				sOccurance = sFoundEntry.toLowerCase();
				// The prefix test is followed by an exact case-insensitive check, so only equal
				// strings count.
				if ( sLookFor.indexOf(sOccurance) == 0 ) {
					if ( sLookFor.equalsIgnoreCase(sOccurance) ) {
						++iOccurance;
					}
				}
			}
		}

		if ( iOccurance >= 1 ) {
			return ( true );
		} else {
			return ( false );
		}
	}

	public boolean findSimilarOccurranceInAnArray( String sFind, ArrayList arrlOccurances ) {
		int iOccurance = 0;
		String sFoundEntry = null;
		String sLookFor = null;
		String sOccurance = null;

		if ( sFind != null) {
			sLookFor = sFind.toLowerCase();
			for ( int ii=0; ii < arrlOccurances.size(); ++ii ) {
				sFoundEntry = (String) arrlOccurances.get(ii);
				sOccurance = sFoundEntry.toLowerCase();
				if ( sOccurance.indexOf(sLookFor) >= 0 ) {
					++iOccurance;
				}
			}
		}

		if ( iOccurance >= 1 ) {
			return ( true );
		} else {
			return ( false );
		}
	}

	public ArrayList findMultiplesInAnArray( String sFind, ArrayList arrlOccurances ) {
		ArrayList arrl = new ArrayList();
		int iOccurance = 0;
		String sFoundEntry = null;
		String sLookFor = null;
		String sOccurance = null;

		if ( sFind != null) {
			sLookFor = sFind.toLowerCase();
			for ( int ii=0; ii < arrlOccurances.size(); ++ii ) {
				sFoundEntry = (String) arrlOccurances.get(ii);
				sOccurance = sFoundEntry.toLowerCase();
				// An entry matches when it is a prefix of sFind; the result holds the indexes of
				// the matches.
				if ( sLookFor.indexOf(sOccurance) == 0 ) {
					arrl.add(new Integer(ii));
					++iOccurance;
				}
			}
		}

		return ( arrl);
	}

	/**
	* Alphabetic sorting of a list of names.
	*/
	public static ArrayList sortListNames( ArrayList arrlNames ) {
		ArrayList arrlNamesSorted = arrlNames;

		if ( !IMFileSystem.assertNotNull(arrlNames) ) {
			return ( arrlNames );
		}

		arrlNamesSorted = new ArrayList();
		String sTemp = null;

		int ii = 0;
		int iSize = arrlNames.size();

		String[] sNames = new String[arrlNames.size()];

		//loop thru array, create index
		for( ii = 0; ii < iSize; ++ii ) {
			sTemp = (String)arrlNames.get(ii);
			sNames[ii] = sTemp;
		}

		Arrays.sort(sNames);

		for ( ii=0; ii < iSize; ++ii ) {
			arrlNamesSorted.add(sNames[ii]);
		}

		return ( arrlNamesSorted );
	} // sortListNames method

	/**
	* This method will create the DrvInfo.ini file in the driver sub directory
	* of the textmode or PnP base path.
	*/
	public boolean makeDrvInfo_iniFile( String sSubDir, DrvInfo_Ini_Data dbDriverProps, boolean bType ) {
	int ii = 0;

	ArrayList arrlNewDrvInfIni = new ArrayList();
	String sCommentChar = ";";

	StringBuffer sbDivider = new StringBuffer();
	sbDivider.append( ";" );
	for ( ii=0; ii < 40; ++ii ) {
		sbDivider.append( "/" );
	}

	arrlNewDrvInfIni.add(sbDivider.toString());
	arrlNewDrvInfIni.add(new StringBuffer().append(sCommentChar).append("  ").append("Driver Information File").toString());
	arrlNewDrvInfIni.add(new StringBuffer().append(sCommentChar).append("  ").append("Generated by Remote Deployment Manager").toString());
	arrlNewDrvInfIni.add(new StringBuffer().append(sCommentChar).append("  ").append("(C) Copyright IBM Corp.  2004 All rights reserved.").toString());
	arrlNewDrvInfIni.add(sbDivider.toString());
	arrlNewDrvInfIni.add(" ");
	arrlNewDrvInfIni.add("[Driver Information]");

	arrlNewDrvInfIni.add(new StringBuffer().append("Installation Mode = ").append(dbDriverProps.getSInstallMode()).toString());
	arrlNewDrvInfIni.add(new StringBuffer().append("Path = ").append(dbDriverProps.getSPath()).toString());
	arrlNewDrvInfIni.add(new StringBuffer().append("Parameters = ").append(dbDriverProps.getSParameters()).toString());
	arrlNewDrvInfIni.add(new StringBuffer().append("Automatically Reboots = ").append(dbDriverProps.getSAutoReboots()).toString());
	arrlNewDrvInfIni.add(new StringBuffer().append("Reboot Required = ").append(dbDriverProps.getSRebootRequired()).toString());
	arrlNewDrvInfIni.add(new StringBuffer().append("Time Delay After = ").append(dbDriverProps.getSTimeDelayAfter()).toString());
	arrlNewDrvInfIni.add(new StringBuffer().append("PCIVenDevId = ").append(dbDriverProps.getSPCIVenDevId()).toString());
	arrlNewDrvInfIni.add(new StringBuffer().append("Order Before = ").append(dbDriverProps.getSOrderBefore()).toString());
	arrlNewDrvInfIni.add(new StringBuffer().append("Supported Systems = ").append(dbDriverProps.getSSupportSystems()).toString());
	arrlNewDrvInfIni.add(new StringBuffer().append("Unsupported Systems = ").append(dbDriverProps.getSUnsupportedSystems()).toString());
	arrlNewDrvInfIni.add(new StringBuffer().append("Supported Locales = ").append(dbDriverProps.getSSupportedLocals()).toString());
	arrlNewDrvInfIni.add(new StringBuffer().append("Unsupported Locales = ").append(dbDriverProps.getSUnsupportedLocals()).toString());

	String sBasePath;

		// Note the inverted test: false selects the textmode path and true the PnP path, the
		// reverse of the other methods.
		if (!bType)
			sBasePath = mkTxtPath();
		else
			sBasePath = mkPnPPath();

	sBasePath = appendBackSlash( sBasePath );

	String sDrvInfIniPath = appendBackSlash( sBasePath.concat(sSubDir) );
	sDrvInfIniPath = (new StringBuffer( sDrvInfIniPath )).append("DrvInfo.ini").toString();

	return (  IMFileSystem.writeArrayToTxtFile( sDrvInfIniPath, arrlNewDrvInfIni ) );
	} // makeDrvInfo_iniFile method

	/**
	* replaces every backslash in the path by the platform file separator
	*/
	public String substitueWithForwardSlash( String sPath ) {
		String sTemp = "";

		if ( sPath != null ) {
			for(int ii = 0; ii < sPath.length(); ii++) {
				if ( sPath.charAt(ii) == '\\' ) {
					// Each backslash becomes the platform separator, so on Windows the string is
					// unchanged.
					sTemp = sTemp + File.separatorChar;
				} else {
					sTemp = sTemp + sPath.charAt(ii);
				}
			} // end outer for
		}

		return ( sTemp );
	}

	public String findBestFitDescription( ArrayList arrlDesc, int iSupportedOS ) {
		ArrayList arrlOSSet = null;
		String sDesc = null;
		int iOSType = 0;

		arrlOSSet = deConstructOSList( iSupportedOS );
		if ( arrlOSSet != null ) {
			for ( int ii=0; ii < arrlOSSet.size(); ++ii ) {
				iOSType = ((Integer) arrlOSSet.get(ii)).intValue();
				switch (iOSType) {
					case 1:
						if ( (sDesc=gofindStringW2k( arrlDesc )) != null ) {
							return ( sDesc );
						}
					break;
					case 2:
						if ( (sDesc=gofindStringXP( arrlDesc )) != null ) {
							return ( sDesc );
						}
					break;
					case 4:
						if ( (sDesc=gofindStringW2k3( arrlDesc )) != null ) {
							return ( sDesc );
						}
					break;
				} // switch
			}
		} // null check for arrlOS
		return ( null );
	}

	public ArrayList findArrayOfBestFitDescriptions( ArrayList arrlDesc, int iSupportedOS ) {
		ArrayList arrlOSSet = null;
		ArrayList arrlReturn = new ArrayList();
		String sDesc = null;
		int iOSType = 0;

		arrlOSSet = deConstructOSList( iSupportedOS );
		if ( arrlOSSet != null ) {
			for ( int ii=0; ii < arrlOSSet.size(); ++ii ) {
				iOSType = ((Integer) arrlOSSet.get(ii)).intValue();
				switch (iOSType) {
					case 1:
						if ( (sDesc=gofindStringW2k( arrlDesc )) != null ) {
							arrlReturn.add(sDesc);
							sDesc = null;
						}
					break;
					case 2:
						if ( (sDesc=gofindStringXP( arrlDesc )) != null ) {
							arrlReturn.add(sDesc);
							sDesc = null;
						}
					break;
					case 4:
						if ( (sDesc=gofindStringW2k3( arrlDesc )) != null ) {
							arrlReturn.add(sDesc);
							sDesc = null;
						}
					break;
				} // switch
			}
		} // null check for arrlOS
		return ( arrlReturn );
	}

	/**
	* method called to pick the first WinXP description
	*/
	private final String gofindStringXP( ArrayList arrlCandidates ) {
		String sString = null;
		if ( arrlCandidates == null || arrlCandidates.isEmpty() ) {
			return ( sString );
		}

		for ( int ii=0; ii < arrlCandidates.size(); ++ii ) {
			sString = (String) arrlCandidates.get(ii);

			// do filter catch out nt first
			if ( sString.toLowerCase().indexOf("windows nt") < 0 ) {
				if (
					sString.toLowerCase().indexOf("windows xp") > -1  ||
					sString.toLowerCase().indexOf("winxp") > -1       ||
					sString.toLowerCase().indexOf("xp") > -1 ) {
						return ( sString );
				}
			}
		}

		return ( null );
	}

	/**
	* Method called to pick the first Win2k description
	*/
	private final String gofindStringW2k( ArrayList arrlCandidates ) {
		String sString = null;

		if ( arrlCandidates == null || arrlCandidates.isEmpty() ) {
			return ( sString );
		}

		for ( int ii=0; ii < arrlCandidates.size(); ++ii ) {
			sString = (String) arrlCandidates.get(ii);

			// do filter catch out nt first
			if ( sString.toLowerCase().indexOf("windows nt") < 0 ) {
				if (
					sString.toLowerCase().indexOf("2000") > -1       ||
					sString.toLowerCase().indexOf("w2k") > -1        ||
					sString.toLowerCase().indexOf("windows 2000") > -1  ||
					sString.toLowerCase().indexOf("2k") > -1 ) {
						return ( sString );
					}
			}
		}
		return ( null );
	}

	/**
	* Method called to pick the first Win2k3 description
	*/
	private final String gofindStringW2k3( ArrayList arrlCandidates ) {
		String sString = null;

		if ( arrlCandidates == null || arrlCandidates.isEmpty() ) {
			return ( sString );
		}

		for ( int ii=0; ii < arrlCandidates.size(); ++ii ) {
			sString = (String) arrlCandidates.get(ii);

			// do filter catch out nt first
			if ( sString.toLowerCase().indexOf("windows nt") < 0 ) {
				if (
					sString.toLowerCase().indexOf("2003") > -1       ||
					sString.toLowerCase().indexOf("w2k3") > -1       ||
					sString.toLowerCase().indexOf("windows 2003") > -1  ||
					sString.toLowerCase().indexOf("2k3") > -1 ) {
						return ( sString );
					}
			}
		}
		return ( null );
	}

	public String cleanDescription( String sDescText ) {
		String sNewDesc = sDescText.trim();

		// clean the start
		if ( sNewDesc.startsWith("\"") ) {
			sNewDesc = sNewDesc.substring(1);
		}

		// clean the end
		if ( sNewDesc.endsWith("\"") ) {
			sNewDesc = sNewDesc.substring(0, sNewDesc.length() -1);
		}
		return ( sNewDesc );
	}

	// method to return the string enclosed in quotes
	public String putQuotesOn( String sOldStringtoChange ) {
		String sNewString = null;

		sNewString = cleanDescription( sOldStringtoChange );

		sNewString = new StringBuffer().append( sNewString ).append( '"' ).toString();
		sNewString = new StringBuffer( "\"" ).append( sNewString ).toString();

		return ( sNewString );
	}

	public String fixPathSeparator( String sPathName ) {
		String sSpecialCasePath = null;
		// Compares references, not contents; it relies on serverFileSeparator returning this same
		// literal.
		if ( RdmUtil.serverFileSeparator() == "/" ) {
			// linuxize it
			sSpecialCasePath = RdmUtil.pathStringToLinux( sPathName );
		} else {
			// windowize it
			sSpecialCasePath = RdmUtil.pathStringToWindows( sPathName );
		}

		return( sSpecialCasePath );
	}

	public String bldLinuxCaseSensivtivePath( String fileName, String filePath ) {
		String sPath = null;
		String sName = null;
		String sFound = null;
		ArrayList arrlListDirFiles;

		sPath = appendBackSlash( filePath );
		sPath = sPath + fileName;
		sFound = sPath;

		if ( filePath != null ) {
			arrlListDirFiles = new ArrayList();
			arrlListDirFiles = IMFileSystem.listDirFile( filePath );
			if ( arrlListDirFiles == null || arrlListDirFiles.isEmpty() == true ) {
				sFound = sPath;
			} else {
				for (int ii=0; ii < arrlListDirFiles.size(); ++ii) {
					sName = (String) arrlListDirFiles.get( ii );
					RdmDebug.debug( new StringBuffer().append("In bldLinuxCaseSensitivePath.... sName = ").append(sName).append("==").append( fileName ).toString() );
					// Substring matching, case-insensitive; the last match in the listing wins.
					if(sName.toLowerCase().indexOf(fileName.toLowerCase())>=0) {
						// the last match wins
						sPath = sName;
						sFound = sPath;
						RdmDebug.debug( new StringBuffer().append("In bldLinuxCaseSensitivePath.... Found File. Path = ").append( sPath ).toString() );
					}
				} // end if loop thru files in directory
			}
		} // null or directory not found check

		return ( sFound );
	} // bldLinuxCaseSensivtivePath method

	/**
	* method iterates from a starting point going back up the tree
	* until either the target file is found, or a stop point is reached.
	*/
	public String findLinuxCaseSensivtivePathRecursively( String sFileName, String sPath, String sEndPath ) {
		String sTarget = null;
		String sOriginalPath = null;
		File f = null;

		sOriginalPath = appendBackSlash( sPath );
		sOriginalPath = sOriginalPath + sFileName;

		if ( sPath != null ) {
			f = new File(sPath);
			sPath = f.getPath();
			RdmDebug.debug( new StringBuffer().append("In findLinuxCaseSensivtivePathRecursively....1st sPath = ").append(sPath).toString() );
		} else {
			return( sOriginalPath );
		}

		// loop thru path components until nothing left or file found
		while( sPath.equalsIgnoreCase( sEndPath ) != true ) {
			sTarget = bldLinuxCaseSensivtivePath( sFileName, sPath );
			RdmDebug.debug( new StringBuffer().append("In findLinuxCaseSensivtivePathRecursively....sFound = ").append(sTarget).toString() );
			if ( IMFileSystem.isFile(sTarget) ) {
				return( sTarget );
			}

			// Uses the path-list separator (';' or ':') to walk up the tree, not the directory
			// separator.
			if ( sPath.indexOf( File.pathSeparatorChar ) < 0 ) {
				RdmDebug.debug( new StringBuffer().append("In findLinuxCaseSensivtivePathRecursively....sPath ran out of / = ").append(sPath).toString() );
				break;
			} // done!  Nowhere left to go
			sPath = sPath.substring( 0, sPath.lastIndexOf( File.pathSeparatorChar ) );
			RdmDebug.debug( new StringBuffer().append("In findLinuxCaseSensivtivePathRecursively....sPath = ").append(sPath).toString() );
		}
		return ( sOriginalPath );
	} // findLinuxCaseSensivtivePathRecursively method

	/**
	*	Method is called to update values in a file where the keys and values
	*	are given as "key:value" pairs separated by '-'. The file is only
	*	rewritten in append mode.
	*/
	public boolean updateFileString( String sFile, String sKeysValues, boolean bModeDependentArrayAppend ) {
		boolean bUpdate = false;
		boolean bSuccessful = false;

		ArrayList arrlOrder = new ArrayList();
		HashMap hmKeyValue = new HashMap();

		if ( sFile == null || sKeysValues == null ) {
			return ( false );
		}

		// Changes are written back only in append mode; in replace mode bSuccessful stays false
		// and the file is left untouched.
		if ( bModeDependentArrayAppend == true ) {
			bUpdate = bModeDependentArrayAppend;
		}

		StringTokenizer st = new StringTokenizer( sKeysValues, "-" );
		if ( st.hasMoreTokens() ) {
			while ( st.hasMoreTokens() ) {
				String sKey = null;
				String sValue = null;
				String sTempKeyVal = st.nextToken().trim();
				// Example: "a:1 - b:2" gives a=1 and b=2; a token with ':' at index 0 is skipped.
				if ( sTempKeyVal.indexOf(":") > 0 ) {
					sKey = sTempKeyVal.substring( 0, sTempKeyVal.indexOf(":") );
					// Takes the text after the last colon, so "k:x:y" stores "y".
					sValue = sTempKeyVal.substring( sTempKeyVal.lastIndexOf(":") + 1 );
					RdmDebug.debug( new StringBuffer().append("in updateFileString Key = ").append( sKey ).append("  sValue = ").append( sValue ).toString() );
					hmKeyValue.put( sKey, sValue );
					arrlOrder.add(sKey);
				}
			} // end keyval parse loop
		}

		if ( IMFileSystem.isFileReadable( sFile ) ) {
			ArrayList arrlInstFile = new ArrayList();
			arrlInstFile = IMFileSystem.readFile( sFile );

			if ( arrlInstFile == null ) {
				return ( false );
			} else {

				int ii = 0;

				for ( ii=0; ii < arrlOrder.size(); ++ii ) {
					String sKey = (String) arrlOrder.get(ii);
					String sFound = foundKey( sKey, arrlInstFile );

					if ( sFound != null ) {
						if ( bUpdate == true ) {
							// sFound is the line to change, the new value is appended to it
							arrlInstFile = modifyLineInArray( sFound, arrlInstFile, hmKeyValue, sKey, bUpdate);
							if ( arrlInstFile == null ) {
								return ( false );
							} else {
								bSuccessful = true;
							}
						} else {
							arrlInstFile = modifyLineInArray( sFound, arrlInstFile, hmKeyValue, sKey, bUpdate);
							if ( arrlInstFile == null ) {
								return ( false );
							}
						}
					}
				} // end for loop thru array of keys

				if ( bSuccessful == true ) {
					// The file is deleted before rewriting; a failed write leaves no file.
					IMFileSystem.deleteFile(sFile);
					IMFileSystem.writeArrayToTxtFile(sFile, arrlInstFile );
				}
			} // end if arrlInstFile null check
		} else {
			// An unreadable file returns false, while a readable file returns true even if nothing
			// changed.
			return ( bSuccessful );
		}
		return ( true );
	} // end updateFileString method

	private final ArrayList modifyLineInArray( String sLine, ArrayList arrlFile, HashMap hm, String sKeyValue, boolean bConditionForAppend ) {
		ArrayList arrlGoodLines = new ArrayList();
		String sValue = null;
		String sNewVal = null;

		if ( sLine == null || arrlFile == null || hm == null ) {
			return ( null );
		}

		for ( int ii=0; ii < arrlFile.size(); ++ii ) {
			sValue = (String) arrlFile.get(ii);

			// Every line that starts with sLine is changed, not only the first.
			if ( sValue.indexOf( sLine ) != 0 ) {
				arrlGoodLines.add( sValue );
			} else {
				sNewVal = (String) hm.get(sKeyValue);
				if ( sNewVal != null ) {
					if ( bConditionForAppend == true ) {
						sValue = new StringBuffer().append(sValue).append( ',' ).append(sNewVal).toString();
					} else {
						sValue = sNewVal; // replace with new text
					}
				}

				arrlGoodLines.add( sValue );
			}
		}

		return ( arrlGoodLines );
	} // mod-in-place method

	private final String foundKey( String sKey, ArrayList arrl ) {
		String sCurrent = null;
		String sFound = null;

		if ( arrl == null || sKey == null ) {
			return ( null );
		}

		for ( int ii=0; ii < arrl.size(); ++ii ) {
			sCurrent = (String) arrl.get(ii);

			// > 0 means the key must follow at least one character; a line starting with the key
			// is not found.
			if ( sCurrent.indexOf( sKey ) > 0 ) {
				sFound = sCurrent;
				break;
			}
		}

		return( sFound );
	}

	public ArrayList getOSDescs( ArrayList arrlListDescs, String sRegexBasedOsName ) {
		String sCurrentDesc = null;
		ArrayList arrlBestFits = new ArrayList();

		if ( arrlListDescs == null || arrlListDescs.isEmpty() ) {
			return ( arrlBestFits );
		} else {

			for ( int ii=0; ii < arrlListDescs.size(); ++ii ) {
				sCurrentDesc = (String) arrlListDescs.get(ii);

				if ( sCurrentDesc.toLowerCase().indexOf("windows nt") < 0 ) {
					if ( sCurrentDesc.toLowerCase().indexOf(" nt ") < 0 ) {
						if ( sCurrentDesc.toLowerCase().indexOf(" 4.0") < 0 ) {
							// Entries before the first matching one are kept too; the match ends
							// the scan.
							if ( sCurrentDesc.toLowerCase().indexOf( sRegexBasedOsName ) > -1 ) {
								arrlBestFits.add(sCurrentDesc);
								break; // only one match this is as enough
							} else {
								arrlBestFits.add(sCurrentDesc);
							}
						}
					}
				}
			}
		}
		return( arrlBestFits );
	} // getOSDescs method

	/**
	* <p>Description: setPanelDrvr method</p>
	* <p>Stores the panel whose base path is used instead of the system values.</p>
	* @param  panelDrivers
	*/
	public void setPanelDrvr( PanelDrivers panelDrivers ) {
		this.panelDrivers = panelDrivers;
	} // setPanelDrvr method

}
