/*
 * Supplies WCI-specific data for the client-setting notebook grids. It builds three value mappers:
 * timezone (1003), locale (1004) and SMA image (1602). Each maps an internal id string to a
 * display string, and the helper records the grid column position for each. setToid resets all
 * fields and refills the mappers from the database. getNotebookGridList, computeDerivedValues and
 * updateClientMachineAttributes read that state, so they see empty mappers and null arrays until
 * setToid has run. postProcessNgl replaces each grid's name key with localized text and sets its
 * help id.
 */
package com.ibm.rdm.template.wci;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.datacommon.OSLocaleInfo;
import com.ibm.rdm.template.datacommon.OSTimezoneInfo;
import com.ibm.rdm.template.datacommon.RdmImageInfo;
import com.ibm.rdm.template.stc.ClientMachine;
import com.ibm.rdm.template.stc.ClientMachineAttribute;
import com.ibm.rdm.template.stc.ColumnPosition;
import com.ibm.rdm.template.stc.GridColumnList;
import com.ibm.rdm.template.stc.NotebookGridList;
import com.ibm.rdm.template.stc.SqlExecutorException;
import com.ibm.rdm.template.stc.StcHelperOSBase;
import com.ibm.rdm.template.stc.TaskImageResult;
import com.ibm.rdm.template.stc.ValueMapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

public class WciStcHelper extends StcHelperOSBase implements Serializable, WciTemplateConstants {
	/**
	 * Maps a timezone index, as a string, to its display string.
	 */
	private ValueMapper valMapperTimezone;

	private ValueMapper valMapperLocale;

	private ValueMapper valMapperSma;

	/**
	 * Null when no timezones were found; the grid and derived-value helpers receive that null as
	 * is.
	 */
	private OSTimezoneInfo[] arrTimezones;

	private OSLocaleInfo[] arrLocales;

	private RdmImageInfo[] arrSmaImages;

	/**
	 * Grid column of parameter 1003; stays 0 when no matching ColumnPosition exists.
	 */
	private int iColPosTimezone;

	private int iColPosLocale;

	private int iColPosSma;

	/**
	 * Resets fields before filling the mappers, so calling it again with another toid drops the
	 * previous mappings.
	 */
	public void setToid(long lToid) {
		super.setToid(lToid);
		initFields();
		createValueMappers(lToid);
	}

	private final void createValueMappers(long lToid) {
		try {
			// 13 is passed as the task type to every lookup below, and 1601 as the parameter id
			// for the timezone lookup.
			final int wciTaskTypeId = 13;
			String internalName;
			String externalName;
			RdmDebug.debug("Toid is " + lToid);
			RdmDebug.debug("Wci param id is " + 1601);
			RdmDebug.debug("Wci Template id is " + wciTaskTypeId);

			ArrayList arrlTimezone = getTimezoneByOSType(lToid, 1601, wciTaskTypeId, true);

			// Initialize Time Zones
			if (arrlTimezone != null && arrlTimezone.size() > 0) {
				RdmDebug.debug("In value mapper w/the size of timezones != 0");
				arrTimezones = new OSTimezoneInfo[arrlTimezone.size()];
				arrlTimezone.toArray(arrTimezones);

				for (int idx = 0; idx < arrTimezones.length; idx++) {
					internalName = String.valueOf(arrTimezones[idx].getTimezoneIndex());
					RdmDebug.debug("Timezone internal string is " + internalName);
					externalName = arrTimezones[idx].getDisplayString();
					RdmDebug.debug("Timezone external is " + externalName);
					valMapperTimezone.addMapping(internalName, externalName);
				}
				// Column positions are read only when timezones exist; the first entry with
				// parameter 1003 wins.
				ArrayList arrlColPos = getColumnPositionByToid(lToid, wciTaskTypeId);

				if (arrlColPos != null && arrlColPos.size() != 0) {
					Iterator iterColPos = arrlColPos.iterator();
					ColumnPosition colPos;
					while (iterColPos.hasNext()) {
						colPos = (ColumnPosition) iterColPos.next();
						if (colPos.getParmId() == 1003) {
							iColPosTimezone = colPos.getPosition();
							break;
						}
					}
				}
			}

			// Initialize Locales
			ArrayList arrlLocale = getLocale();

			if (arrlLocale != null && arrlLocale.size() > 0) {
				RdmDebug.debug("arrlLocales size is " + arrlLocale.size());
				arrLocales = new OSLocaleInfo[arrlLocale.size()];
				arrlLocale.toArray(arrLocales);
				for (int idx = 0; idx < arrLocales.length; idx++) {
					internalName = String.valueOf(arrLocales[idx].getLocaleLangId());
					RdmDebug.debug("Locale internal string is [" + internalName + ']');
					externalName = arrLocales[idx].getDisplayString();
					RdmDebug.debug("Locale external is [" + externalName + ']');
					valMapperLocale.addMapping(internalName, externalName);
					RdmDebug.debug("In createValueMappers.  External name is ["
							+ valMapperLocale.getExternalName(internalName) + ']');
				}
				// The same column-position list is fetched again here; the first entry with
				// parameter 1004 sets the locale column.
				ArrayList arrlColPos = getColumnPositionByToid(lToid, wciTaskTypeId);

				if (arrlColPos != null && arrlColPos.size() != 0) {
					Iterator iterColPos = arrlColPos.iterator();
					ColumnPosition colPos;
					while (iterColPos.hasNext()) {
						colPos = (ColumnPosition) iterColPos.next();
						if (colPos.getParmId() == 1004) {
							iColPosLocale = colPos.getPosition();
							break;
						}
					}
				}
			}

			// Initialize SMA images
			ArrayList arrlSmaImages = getImageInfoByType(wciTaskTypeId, 3);

			if (arrlSmaImages != null && arrlSmaImages.size() > 0) {
				RdmDebug.debug("In value mapper w/the size of sma images != 0");
				arrSmaImages = new RdmImageInfo[arrlSmaImages.size()];
				arrlSmaImages.toArray(arrSmaImages);

				for (int idx = 0; idx < arrSmaImages.length; idx++) {
					internalName = String.valueOf(arrSmaImages[idx].getInternalName());
					RdmDebug.debug("Sma images internal string is " + internalName);
					externalName = arrSmaImages[idx].getExternalName();
					RdmDebug.debug("Sma images external is " + externalName);
					valMapperSma.addMapping(internalName, externalName);
				}
				// The SMA column comes from task image rows with parameter 1602, not from the
				// column-position list.
				ArrayList arrlTaskImage = getTaskImageInfoByToid(lToid, wciTaskTypeId);

				if (arrlTaskImage != null && arrlTaskImage.size() != 0) {
					Iterator iterTaskImage = arrlTaskImage.iterator();
					TaskImageResult taskImg;
					while (iterTaskImage.hasNext()) {
						taskImg = (TaskImageResult) iterTaskImage.next();
						if (taskImg.getParmId() == 1602) {
							iColPosSma = taskImg.getTaskColPos();
							break;
						}
					}
				}
			}
		} catch (SqlExecutorException sqlee) {
			RdmDebug.error(sqlee);
		}
	}

	/**
	 * The SMA grid is added first and only when images exist. Locale and timezone grids are always
	 * added, even with null arrays. The TCP/IP grid is added only when it has columns.
	 */
	public NotebookGridList getNotebookGridList() {
		String gridPanelGeneral = "REGIONAL_SETTINGS";
		String gridPanelImages = "IMAGES";
		String gridPanelTcp = "TCPIP_CONFIGURATION";
		GridColumnList gridTcp;
		NotebookGridList nglReturn = new NotebookGridList();
		GridColumnList gridSma;
		GridColumnList gridTimezone;
		GridColumnList gridLocale;

		// REGIONAL_SETTINGS panel
		gridTimezone = buildOSTimezoneGcl(1003, "Timezone", gridPanelGeneral, valMapperTimezone, arrTimezones,
				iColPosTimezone);
		gridLocale = buildOSLocaleGcl(1004, "LocaleLanguage", gridPanelGeneral, valMapperLocale, arrLocales,
				iColPosLocale);
		if (arrSmaImages != null) {
			gridSma = buildGcl(1602, "SMAImage", gridPanelImages, valMapperSma, arrSmaImages, iColPosSma);
			nglReturn.addGrid(gridSma);
		}
		// TCP/IP grid built from the task's NICs for task type 13 and the current toid.
		gridTcp = buildTaskNicGcl(gridPanelTcp, 13, lToid);

		nglReturn.addGrid(gridLocale);
		nglReturn.addGrid(gridTimezone);
		if (gridTcp != null && gridTcp.getNumColumns() != 0) {
			nglReturn.addGrid(gridTcp);
		}
		return nglReturn;
	}

	/**
	 * Each derived value is resolved through its mapper, whether it is the default or a value the
	 * user set. SMA is skipped when no images were loaded.
	 */
	public void computeDerivedValues(ClientMachine[] arrClients) {
		// Update timezone to its index in the mapper (default or user set).
		computeDerivedValuesForTimezone(arrClients, 1003, valMapperTimezone, arrTimezones);

		// Update locale to its index in the mapper (default or user set).
		computeDerivedValuesForLocale(arrClients, 1004, valMapperLocale, arrLocales);

		// Update SMA image to its index in the mapper (default or user set).
		if (arrSmaImages == null) {
			RdmDebug.debug("No sma images");
		} else {
			computeDerivedValuesForParameter(arrClients, 1602, valMapperSma, arrSmaImages, 13,
					true);
		}
	}

	/**
	 * Each step takes the previous step's result, so all three updates land in the returned array.
	 */
	public ClientMachineAttribute[] updateClientMachineAttributes(ClientMachineAttribute[] arrCmAttributes) {
		// Set the timezone info to that of the current client
		ClientMachineAttribute[] arrCmAttributesReturn = updateClientMachineAttributesForParameter(arrCmAttributes,
				valMapperTimezone);

		// Set the locale parameter to that of the current client
		arrCmAttributesReturn = updateClientMachineAttributesForLocale(arrCmAttributesReturn, valMapperLocale,
				arrLocales);

		// Set the sma image parameter to that of the current client
		if (arrSmaImages != null) {
			arrCmAttributesReturn = updateClientMachineAttributesForParameter(arrCmAttributesReturn, valMapperSma);
		}
		return arrCmAttributesReturn;
	}

	/**
	 * The bundle is loaded on every call. Keys outside this list get a localized name but no help
	 * id here.
	 */
	public void postProcessNgl(NotebookGridList ngl) {
		RDMResourceBundle wciResourceBundle = (RDMResourceBundle) ResourceBundle
				.getBundle("com.ibm.rdm.template.wci.nls.WciNLS");
		int numGrids = ngl.getNumGrids();

		for (int i = 0; i < numGrids; i++) {
			GridColumnList grid = ngl.getGridColumnList(i);
			String bundleKey = grid.getNameKey();
			grid.setName(wciResourceBundle.getMessage(bundleKey));
			// panel help ids are hard coded
			if (bundleKey.equals("GENERAL")) {
				grid.setHelp("Wci.StcPanelGeneral");
			} else if (bundleKey.equals("TCPIP_CONFIGURATION")) {
				grid.setHelp("Wci.StcPanelTcpIpConfig");
			} else if (bundleKey.equals("REGIONAL_SETTINGS")) {
				grid.setHelp("Wci.StcPanelRegionalSettings");
			} else if (bundleKey.equals("SERVER_CONFIGURATION")) {
				grid.setHelp("Wci.StcPanelServerConfig");
			} else if (bundleKey.equals("MISCELLANEOUS")) {
				grid.setHelp("Wci.StcPanelMiscellaneous");
			} else if (bundleKey.equals("IMAGES")) {
				grid.setHelp("Wci.StcPanelImages");
			} else if (bundleKey.equals("USER_PARAMETERS")) {
				grid.setHelp("Wci.StcPanelUserParam");
			}
		}
	}

	/**
	 * Each mapper is tied to its parameter id. Arrays are null and column positions 0 until
	 * createValueMappers fills them.
	 */
	private final void initFields() {
		// Class specific fields
		valMapperTimezone = new ValueMapper(1003);
		valMapperLocale = new ValueMapper(1004);
		valMapperSma = new ValueMapper(1602);

		arrTimezones = null;
		arrLocales = null;
		arrSmaImages = null;

		iColPosTimezone = 0;
		iColPosLocale = 0;
		iColPosSma = 0;
	}

	/**
	 * Leaves the mappers empty; setToid fills them.
	 */
	public WciStcHelper() {
		initFields();
	}
}
