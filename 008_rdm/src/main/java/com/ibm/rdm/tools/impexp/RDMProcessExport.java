/*
 * Exports system and client records to a UTF-16 comma-separated file while a small progress window
 * is shown. The frame is built around an RDMExportClientsMainPanel, which supplies the target file
 * name, the message bundle and an initial row count. run() then drives ExportHandler on whichever
 * thread starts it. ExportHandler gathers PMO and LMO IDs from a new PMOMgr and fetches their
 * properties, then asks setupExportFile to open the file and write the header line, and hands the
 * open writer to writeToFile for one line per record. The per-section counts held by pmoMgr decide
 * how many columns each section gets, and the header and the rows both read them, which keeps the
 * two aligned.
 */
package com.ibm.rdm.tools.impexp;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.base.PMOMgr;
import com.tivoli.twg.libs.LongValueSet;
import com.tivoli.twg.log.TWGRas;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * A frame that is also a Runnable, so the caller can construct it, which shows the progress window
 * at once, and then run the export on a separate thread. Header tables such as RDMSystemHeader
 * come from ImportExportConst: column 0 of each table row is the header text and column 1 is the
 * property key.
 */
public class RDMProcessExport extends JFrame implements Runnable,
        ImportExportConst {

    /**
     * Progress bar whose maximum ExportHandler resets to the record count plus 4 once the ID lists
     * are known.
     */
    private JProgressBar pa;

    private JLabel lb;

    private JPanel panel;

    /**
     * Set to this same object during construction and kept so the export thread can dispose the
     * window at the end of ExportHandler.
     */
    private JFrame myframe;

    /**
     * Source of the export file name, the message bundle and the initial row count. It must be set
     * before Initialize runs, because Initialize reads from it.
     */
    private RDMExportClientsMainPanel rc;

    /**
     * Loads the window icon from a classpath resource. Any failure is printed and the frame keeps
     * its default icon. That includes a missing resource, where getResourceAsStream returns null
     * and the next call throws.
     */
    protected void setIcon() {
        try {
            final InputStream is = this.getClass()
                    .getResourceAsStream("/com/ibm/rdm/template/base/rdm.gif");
            // The whole image is read with a single read call into a buffer sized by available().
            final byte data[] = new byte[is.available()];

            is.read(data);
            setIconImage(new ImageIcon(data).getImage());
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Created fresh by each ExportHandler call that has a file name. Its count fields
     * (adapterCount, biosCount and the others) are read by both setupExportFile and writeToFile to
     * size the repeated column groups.
     */
    protected PMOMgr pmoMgr;

    /**
     * Runs the whole export: collect IDs, fetch properties, write the header, write the rows, then
     * release the service node and close the window. The window is disposed on every path,
     * including when nothing was exported.
     */
    private final void ExportHandler() {
        int rcount = 0;
        LongValueSet pmoids = null;
        ArrayList pmoprop = null;
        BufferedWriter bw = null;
        // A null or empty file name skips the whole query and write phase.
        if ((rc.strFileName != null)
                && (rc.strFileName.equals("") == false)) {
            LongValueSet lmoids = null;
            pmoMgr = new PMOMgr();
            RdmDebug.debug("ExportHandler");
            /**
             * Get a list of all the PMO IDs ( subsystem managed objects )
             */
            pmoids = pmoMgr.getListOfPMOs();
            // A null or empty PMO list leaves rcount at 0, and pmoids may stay null; the LMO step
            // below can still supply IDs.
            if ((pmoids == null) || (pmoids.Length() == 0)) {
                RdmDebug.debug("no PMO in the database");
            } else {
                rcount = pmoids.Length();
            }
            /**
             * Get all the LMO Ids (Client/Agents )
             */
            lmoids = pmoMgr.getListOfLMOs();
            if ((lmoids == null) || (lmoids.Length() == 0)) {
                RdmDebug.debug("no LMO in the database");
            } else {
                // LMO IDs are merged into the PMO set, or become the set when the PMO list was
                // null, so one getPropOfPMOs call returns properties for both kinds. Example: 3
                // PMOs and 2 LMOs give rcount 5.
                rcount += lmoids.Length();
                if (pmoids == null) {
                    pmoids = lmoids;
                } else {
                    pmoids.InsertSet(lmoids);
                }
            }
            // The four extra steps cover the initial, property-fetch and header stages. With
            // rcount 5 the maximum is 9 and the bar stands at 4 after the header. If one property
            // set comes back per ID, rows 0 to 4 then set it to 4 through 8.
            pa.setMaximum(rcount + 4);
            setProgress(1);// initialize
            {
                RdmDebug.debug("getProperties of all ID's");
                // With no IDs at all, no property query is made and pmoprop stays null, which is
                // why the write step below is also guarded on rcount.
                if (rcount != 0) {
                    pmoprop = pmoMgr.getPropOfPMOs(pmoids);
                }
                setProgress(2);
            }
            // setupExportFile returns null when the file cannot be opened or the header cannot be
            // written. In that case the LABEL_ERROR1 message from the bundle is shown instead of
            // writing rows.
            if ((bw = setupExportFile()) != null) {
                setProgress(4);
                // The header is already in the file at this point, so an export with no records
                // still leaves the identification line and the column-name line.
                if (rcount != 0) {
                    writeToFile(bw, pmoprop);
                }
            } else
                JOptionPane
                        .showMessageDialog(
                                null,
                                rc.importBundle
                                        .getMessage("LABEL_ERROR1"),
                                "RDM Export",
                                JOptionPane.ERROR_MESSAGE);
        }
        // delete the service node of all the subsystems
        if (pmoMgr != null) {
            // Runs whenever pmoMgr is non-null, whether or not the export succeeded. When this
            // call had no file name, pmoMgr still holds any value set earlier.
            pmoMgr.deleteServiceNode();
        }
        // throw away the progress bar Dialog
        myframe.dispose();
    }

    /**
     * Writes one line per Properties object in pmoprop, in list order. Each line starts with the
     * row marker 1 and the system columns. The repeated sections follow in the same order that
     * setupExportFile wrote their headers. A present value is written in double quotes followed by
     * a comma. A missing property, or a table entry whose key is empty, gives " ,". On an
     * IOException the error is logged and the remaining rows are skipped.
     */
    private final void writeToFile(final BufferedWriter bw,
            final ArrayList pmoprop) {
        int i = 0;
        Properties prop = null;

        RdmDebug.debug("in writeToFile with size ="
                + pmoprop.size());
        try {
            // Iterate through the rows for exporting the data into it
            for (i = 0; i < pmoprop.size(); i++) {
                prop = (Properties) pmoprop.get(i);
                // Each row's properties are also listed on standard output for tracing.
                System.out.print("properties for row=" + i + " is ");
                prop.list(System.out);
                // write row marker
                bw.write("1" + ",");

                // write data for client agent
                RdmDebug.debug("printing System Entry");
                // write each column of the row
                for (int n = 1; n < SystemHeader.length; n++) {
                    // handle empty column
                    if (RDMSystemHeader[n][1].equals("")) {
                        // Table entries with an empty key have no backing property, but they still
                        // emit a placeholder so that every later column keeps its place.
                        bw.write(" ,");
                    } else {
                        // get property for column n
                        final Object obj = prop
                                .getProperty(RDMSystemHeader[n][1]);
                        // handle empty column
                        if (obj == null) {
                            bw.write(" ,");
                        } else {
                            bw
                                    .write("\"" + (String) obj + "\""
                                            + ",");
                        }
                    }
                }
                bw.flush();
                // write data for NIC
                RdmDebug
                        .debug("printing NIC Entry with adapterCount="
                                + pmoMgr.adapterCount + " and nicSize=8");
                // A section repeats its column block once per item. With adapterCount 2 and a
                // NICHeader of length k, indices 0 to 2k-1 of RDMNICHeader are read, so that table
                // must hold at least that many entries. A count of 0 writes no NIC columns.
                for (int ind = 0; ind < (pmoMgr.adapterCount * NICHeader.length); ind++) {
                    if (RDMNICHeader[ind][1].equals("")) {
                        bw.write(" ,");
                    } else {
                        final Object obj = prop
                                .getProperty(RDMNICHeader[ind][1]);
                        // handle empty column
                        if (obj == null) {
                            bw.write(" ,");
                        } else {
                            bw
                                    .write("\"" + (String) obj + "\""
                                            + ",");
                        }
                    }
                }
                bw.flush();
                // write data for BIOS
                RdmDebug
                        .debug("printing BIOS Entry with biosCount="
                                + pmoMgr.biosCount + " and biosSize=5");
                for (int ind = 0; ind < (pmoMgr.biosCount * BiosHeader.length); ind++) {
                    if (RDMBiosHeader[ind][1].equals("")) {
                        bw.write(" ,");
                    } else {
                        final Object obj = prop
                                .getProperty(RDMBiosHeader[ind][1]);
                        // handle empty column
                        if (obj == null) {
                            bw.write(" ,");
                        } else {
                            // BIOS values, like firmware values, are followed by a space before
                            // the comma; most other sections write the comma straight after the
                            // closing quote.
                            bw
                                    .write("\"" + (String) obj + "\""
                                            + " ,");
                        }
                    }
                }
                bw.flush();
                // write data for Firmware
                RdmDebug
                        .debug("printing Firmware Entry with FirmwareCount="
                                + pmoMgr.firmwareCount + " and firmwareSize=8");
                // Firmware columns use firmwareCount times FirmwareHeader.length entries of
                // RDMFirmwareHeader, the same range as the firmware header loop.
                for (int ind = 0; ind < (pmoMgr.firmwareCount * FirmwareHeader.length); ind++) {
                    if (RDMFirmwareHeader[ind][1].equals("")) {
                        bw.write(" ,");
                    } else {
                        final Object obj = prop
                                .getProperty(RDMFirmwareHeader[ind][1]);
                        // handle empty column
                        if (obj == null) {
                            bw.write(" ,");
                        } else {
                            bw
                                    .write("\"" + (String) obj + "\""
                                            + " ,");
                        }
                    }
                }
                bw.flush();
                // write data for CPU
                RdmDebug.debug("printing CPU  Entry with procCount="
                        + pmoMgr.procCount + " and cpuSize=32");
                for (int ind = 0; ind < (pmoMgr.procCount * CPUHeader.length); ind++) {
                    if (RDMCPUHeader[ind][1].equals("")) {
                        bw.write(" ,");
                    } else {
                        final Object obj = prop
                                .getProperty(RDMCPUHeader[ind][1]);
                        // handle empty column
                        if (obj == null) {
                            bw.write(" ,");
                        } else {
                            bw
                                    .write("\"" + (String) obj + "\""
                                            + ",");
                        }
                    }
                }
                bw.flush();
                // write data for Storage
                RdmDebug.debug("printing Storage  Entry with diskCount="
                        + pmoMgr.diskCount + " and storageSize=32");
                for (int ind = 0; ind < (pmoMgr.diskCount * StorageHeader.length); ind++) {
                    if (RDMStorageHeader[ind][1].equals("")) {
                        bw.write(" ,");
                    } else {
                        final Object obj = prop
                                .getProperty(RDMStorageHeader[ind][1]);
                        // handle empty column
                        if (obj == null) {
                            bw.write(" ,");
                        } else {
                            bw
                                    .write("\"" + (String) obj + "\""
                                            + ",");
                        }
                    }
                }
                bw.flush();
                // write data for PCI
                RdmDebug
                        .debug("printing PCI Entry with dpciCount="
                                + pmoMgr.pciCount + " and pciSize=16");
                for (int ind = 0; ind < (pmoMgr.pciCount * PCIHeader.length); ind++) {
                    if (RDMPCIHeader[ind][1].equals("")) {
                        bw.write(" ,");
                    } else {
                        final Object obj = prop.getProperty(RDMPCIHeader[ind][1]);
                        // handle empty column
                        if (obj == null) {
                            bw.write(" ,");
                        } else {
                            bw
                                    .write("\"" + (String) obj + "\""
                                            + ",");
                        }
                    }
                }
                bw.flush();
                // write data for Raid Ctrl
                RdmDebug.debug("printing Raid Ctrl Entry with raidCount="
                        + pmoMgr.raidCount + " and raidCtrlSize=5");
                // RAID controller, RAID disk and logical drive blocks follow one another in this
                // fixed order, matching the header loops.
                for (int ind = 0; ind < (pmoMgr.raidCount * RaidCtrlHeader.length); ind++) {
                    if (RDMRaidCtrlHeader[ind][1].equals("")) {
                        bw.write(" ,");
                    } else {
                        final Object obj = prop
                                .getProperty(RDMRaidCtrlHeader[ind][1]);
                        // handle empty column
                        if (obj == null) {
                            bw.write(" ,");
                        } else {
                            bw
                                    .write("\"" + (String) obj + "\""
                                            + ",");
                        }
                    }
                }
                bw.flush();
                // write data for Raid Disk
                RdmDebug
                        .debug("printing Raid Disk Entry with ipCount="
                                + pmoMgr.raidDiskCount + " and raidDiskSize=32");
                for (int ind = 0; ind < (pmoMgr.raidDiskCount * RaidDiskHeader.length); ind++) {
                    if (RDMRaidDiskHeader[ind][1].equals("")) {
                        bw.write(" ,");
                    } else {
                        final Object obj = prop
                                .getProperty(RDMRaidDiskHeader[ind][1]);
                        // handle empty column
                        if (obj == null) {
                            bw.write(" ,");
                        } else {
                            bw
                                    .write("\"" + (String) obj + "\""
                                            + ",");
                        }
                    }
                }
                bw.flush();
                // write data for Raid Logical Drive
                RdmDebug.debug("printing Raid Logical Drive Entry with raidLogicalCount="
                        + pmoMgr.raidLogicalCount + " and raidLogicalDriveSize=32");
                for (int ind = 0; ind < (pmoMgr.raidLogicalCount * RaidLogicalDriveHeader.length); ind++) {
                    if (RDMRaidLogicalDriveHeader[ind][1].equals("")) {
                        bw.write(" ,");
                    } else {
                        final Object obj = prop
                                .getProperty(RDMRaidLogicalDriveHeader[ind][1]);
                        // handle empty column
                        if (obj == null) {
                            bw.write(" ,");
                        } else {
                            bw
                                    .write("\"" + (String) obj + "\""
                                            + ",");
                        }
                    }
                }
                bw.flush();
                // write data for UmsUser
                RdmDebug
                        .debug("printing UMS User Entry with umsUserCount="
                                + pmoMgr.umsUserCount + " and umsUserSize=1");
                // A UMS user block appears only when umsUserCount is above 0; a count of 0 drops
                // these columns from both header and rows.
                for (int ind = 0; ind < (pmoMgr.umsUserCount * UmsUserHeader.length); ind++) {
                    if (RDMUmsUserHeader[ind][1].equals("")) {
                        bw.write(" ,");
                    } else {
                        final Object obj = prop
                                .getProperty(RDMUmsUserHeader[ind][1]);
                        // handle empty column
                        if (obj == null) {
                            bw.write(" ,");
                        } else {
                            bw
                                    .write("\"" + (String) obj + "\""
                                            + ",");
                        }
                    }
                }
                bw.flush();
                // write data for UmsPerson
                RdmDebug
                        .debug("printing Net Entry with ipCount="
                                + pmoMgr.ipCount + " and umsPersonSize=1");
                for (int ind = 0; ind < (pmoMgr.umsPersonCount * UmsPersonHeader.length); ind++) {
                    if (RDMUmsPersonHeader[ind][1].equals("")) {
                        bw.write(" ,");
                    } else {
                        final Object obj = prop
                                .getProperty(RDMUmsPersonHeader[ind][1]);
                        // handle empty column
                        if (obj == null) {
                            bw.write(" ,");
                        } else {
                            bw
                                    .write("\"" + (String) obj + "\""
                                            + ",");
                        }
                    }
                }
                bw.flush();
                // write data for RDM info
                RdmDebug.debug("printing RDMInfo Entry with infoCount="
                        + pmoMgr.infoCount + " and infoSize=20");
                // Info columns are keyed per item in the same way; infoCount 0 leaves them out of
                // both header and rows.
                for (int ind = 0; ind < (pmoMgr.infoCount * InfoHeader.length); ind++) {
                    if (RDMInfoHeader[ind][1].equals("")) {
                        bw.write(" ,");
                    } else {
                        final Object obj = prop
                                .getProperty(RDMInfoHeader[ind][1]);
                        // handle empty column
                        if (obj == null) {
                            bw.write(" ,");
                        } else {
                            bw
                                    .write("\"" + (String) obj + "\""
                                            + ",");
                        }
                    }
                }
                RdmDebug.debug("printing Fibre Entry with FibreAdapterCount="
                        + pmoMgr.fibreAdapterCount + " and fibreSize=17");
                // The fibre block is the last group on each line, matching the last header loop in
                // setupExportFile.
                for (int ind = 0; ind < (pmoMgr.fibreAdapterCount * FibreAdapterHeader.length); ind++) {
                    if (RDMFibreHeader[ind][1].equals("")) {
                        bw.write(" ,");
                    } else {
                        final Object obj = prop
                                .getProperty(RDMFibreHeader[ind][1]);
                        // handle empty column
                        if (obj == null) {
                            bw.write(" ,");
                        } else {
                            bw
                                    .write("\"" + (String) obj + "\""
                                            + ",");
                        }
                    }
                }
                // Flushing after each section and each row pushes data to the file as it goes. The
                // line break then ends the record.
                bw.flush();
                // end of row
                bw.newLine();
                bw.flush();
                // Row i sets the bar to i + 4, continuing from the 4 set after the header.
                setProgress(i + 4);
            }
            // The writer is closed here after the last row; ExportHandler does not close it
            // itself.
            bw.flush();
            bw.close();
        }
        catch (final IOException ioe) {
            // The caller gets no signal of the failure, and ExportHandler goes on to release the
            // service node and dispose the window as usual.
            TWGRas.error(4294967296L, "IOException " + ioe.getMessage());
            return;
        }
    }

    /**
     * Opens rc.strFileName for writing and writes two lines: the quoted identification string,
     * then the column names. It returns the open writer positioned after the header. It returns
     * null if an existing file is not writable, which is not logged, or if opening or writing
     * throws, which is logged through TWGRas.
     */
    private final BufferedWriter setupExportFile() {
        int i = 0;
        RdmDebug.debug("in setupExportFile");
        final String idsn = "\"$IBM" + " RDM" + "\"";
        final String fn = rc.strFileName;
        File wfile = null; // write file object
        // open the file for writing
        try {
            BufferedWriter bw = null;
            wfile = new File(fn);
            // An existing file that can't be written is rejected; a new file is created below.
            if (wfile.exists() && !wfile.canWrite()) {
                return null;
            }
            // Opening an existing file this way truncates it, so an earlier export at the same
            // path is replaced.
            final FileOutputStream wfis = new FileOutputStream(wfile); // open file for writing
            // first entry is $IBM RDM, followed by the column names
            final OutputStreamWriter wrw = new OutputStreamWriter(wfis, "UTF-16");
            // Java's UTF-16 encoder writes a byte order mark first, so readers of the file must
            // decode it as UTF-16.
            bw = new BufferedWriter(wrw);
            bw.write(idsn);
            bw.newLine();
            bw.flush();
            // write the header for data,
            RdmDebug.debug("printing System Header");
            // The system header starts at index 0, so its first name sits above the row marker 1
            // that writeToFile writes in place of entry 0.
            for (i = 0; i < RDMSystemHeader.length; i++) {
                bw.write(RDMSystemHeader[i][0]);
                bw.write(",");
            }
            RdmDebug.debug("printing NIC Header");
            // Each repeated section writes count times table-length names. It uses the same count
            // fields and tables as writeToFile, so header and data columns line up. Every name,
            // including the last, is followed by a comma.
            for (i = 0; i < (pmoMgr.adapterCount * NICHeader.length); i++) {
                bw.write(RDMNICHeader[i][0]);
                bw.write(",");
            }
            RdmDebug.debug("printing BIOS Header");
            for (i = 0; i < (pmoMgr.biosCount * BiosHeader.length); i++) {
                bw.write(RDMBiosHeader[i][0]);
                bw.write(",");
            }
            RdmDebug.debug("printing Firmware Header");
            for (i = 0; i < (pmoMgr.firmwareCount * FirmwareHeader.length); i++) {
                bw.write(RDMFirmwareHeader[i][0]);
                bw.write(",");
            }
            RdmDebug.debug("printing CPU Header");
            for (i = 0; i < (pmoMgr.procCount * CPUHeader.length); i++) {
                bw.write(RDMCPUHeader[i][0]);
                bw.write(",");
            }
            RdmDebug.debug("printing Storage Header");
            for (i = 0; i < (pmoMgr.diskCount * StorageHeader.length); i++) {
                bw.write(RDMStorageHeader[i][0]);
                bw.write(",");
            }
            RdmDebug.debug("printing PCI Header");
            for (i = 0; i < (pmoMgr.pciCount * PCIHeader.length); i++) {
                bw.write(RDMPCIHeader[i][0]);
                bw.write(",");
            }
            RdmDebug.debug("printing Raid Ctrl Header");
            for (i = 0; i < (pmoMgr.raidCount * RaidCtrlHeader.length); i++) {
                bw.write(RDMRaidCtrlHeader[i][0]);
                bw.write(",");
            }
            RdmDebug.debug("printing Raid Disk Header");
            for (i = 0; i < (pmoMgr.raidDiskCount * RaidDiskHeader.length); i++) {
                bw.write(RDMRaidDiskHeader[i][0]);
                bw.write(",");
            }
            RdmDebug.debug("printing RDM_LogicalDrive Header");
            for (i = 0; i < (pmoMgr.raidLogicalCount * RaidLogicalDriveHeader.length); i++) {
                bw.write(RDMRaidLogicalDriveHeader[i][0]);
                bw.write(",");
            }
            RdmDebug.debug("printing UMS_USER Header");
            for (i = 0; i < (pmoMgr.umsUserCount * UmsUserHeader.length); i++) {
                bw.write(RDMUmsUserHeader[i][0]);
                bw.write(",");
            }
            RdmDebug.debug("printing UMS_USER Header");
            for (i = 0; i < (pmoMgr.umsPersonCount * UmsPersonHeader.length); i++) {
                bw.write(RDMUmsPersonHeader[i][0]);
                bw.write(",");
            }
            RdmDebug.debug("printing RDM_Info Header");
            for (i = 0; i < (pmoMgr.infoCount * InfoHeader.length); i++) {
                bw.write(RDMInfoHeader[i][0]);
                bw.write(",");
            }
            RdmDebug.debug("printing FibreChannel Header");
            for (i = 0; i < (pmoMgr.fibreAdapterCount * FibreAdapterHeader.length); i++) {
                bw.write(RDMFibreHeader[i][0]);
                bw.write(",");
            }
            bw.newLine();
            bw.flush();
            // The writer is returned still open; writeToFile writes the rows and closes it.
            return bw;
        } catch (final FileNotFoundException fnfe) {
            TWGRas.error(4294967296L, "FileNotFoundException " + fnfe.getMessage());
        } catch (final UnsupportedEncodingException uee) {
            TWGRas.error(4294967296L, "UnsupportedEncodingException " + uee.getMessage());
        } catch (final IOException ioe) {
            TWGRas.error(4294967296L, "IOException " + ioe.getMessage());
        }
        return null;
    }

    /**
     * Entry point for the export thread; all the work, including disposing the window, happens in
     * ExportHandler.
     */
    public void run() {
        final long rrtime = System.currentTimeMillis();
        RdmDebug.debug("Running new thread ...");
        ExportHandler();
    }

    /**
     * Sets the bar's value directly; the bar's default range model keeps the value within the
     * current minimum and maximum.
     */
    public void setProgress(final int n) {
        pa.setValue(n);
    }

    /**
     * Builds the progress window with the icon, a label from LABEL_PROGRESS_EXP and a bar that
     * paints its percentage, then packs and shows it. The constructor calls it after rc is
     * assigned.
     */
    public void Initialize() {
        setIcon();
        panel = new JPanel();
        lb = new JLabel(rc.importBundle
                .getMessage("LABEL_PROGRESS_EXP"));

        // This maximum lasts only until ExportHandler replaces it with the record count plus 4.
        pa = new JProgressBar(0, rc.rowCount);
        pa.setValue(0);
        pa.setStringPainted(true);

        panel.add(lb);
        panel.add(pa);

        myframe.getContentPane().add(panel);
        myframe.pack();
        myframe.setVisible(true);

    }

    /**
     * Clears every reference before the constructor assigns myframe and rc.
     */
    private final void resetFields() {
        pa = null;
        lb = null;
        panel = null;
        myframe = null;
        rc = null;
    }

    /**
     * The window appears during construction, since Initialize packs and shows it. The export
     * itself starts only when run() is called.
     */
    public RDMProcessExport(final RDMExportClientsMainPanel irc) {
        resetFields();
        myframe = this;
        rc = irc;
        Initialize();
    }
}
