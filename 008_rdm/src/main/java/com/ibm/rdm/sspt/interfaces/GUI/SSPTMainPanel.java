/*
 * Builds a fixed-position Swing form where the user picks hosts, a host group, a storage target, a
 * LUN size and an existing logical disk to copy. Callers fill the form through the add methods,
 * which write into list and combo models shared with the components, and read choices back through
 * the getSelected methods and getLUNSize. The constructor must run initFields before jbInit,
 * because each lazy getter in jbInit builds its component around a model that initFields creates.
 * The panel handles the All and Clear buttons itself and passes every other button event to the
 * listener set through setCommActionListener.
 */
package com.ibm.rdm.sspt.interfaces.GUI;

import com.ibm.rdm.sspt.log.SSPTLogFactory;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

import org.apache.commons.logging.Log;

/**
 * Main panel contains the Hosts, Host group, Storage Target, LUN size
 * @nojavadoc
 */
public class SSPTMainPanel
    extends JPanel
    implements ActionListener {

  private static Log log = SSPTLogFactory.getLog(SSPTMainPanel.class.getName());

  /**
   * With the layout set to null, each component keeps the position and size given by its getter's
   * setBounds. Within each add call the getter runs before the field it sets is read for getName,
   * so the field is never null at that point.
   */
  private final void jbInit() throws Exception {
    setLayout(null);
    this.add(getJServerList(), jServerList.getName());
    this.add(getJButton(), jButton.getName());
    this.add(getJLabel1(), null);
    this.add(getJLabel(), null);
    this.add(getJStorageCombo(), null);
    this.add(getJLabel2(), null);
    this.add(getJProvisionBtn(), null);
    this.add(getJButton1(), null);
    this.add(getJTextField4(), null);
    this.add(getJLabel3(), null);
    this.add(getJExitBtn(), null);
    // With no layout manager, the preferred size is what frame.pack in main uses to size the
    // window.
    this.setPreferredSize(new Dimension(563, 308));
    this.add(getJHostGroupcombo(), jHostGroupcombo.getName());
    this.add(getJTextField4(), null);
    this.add(getJLabel4(), null);
    this.add(getJCheckBox(), null);
    this.add(getJLabel5(), null);
    // The second argument is a layout constraint, and with a null layout it has no effect on
    // placement.
    this.add(getJComboBox2(), jHostGroupcombo.getName());
    this.setBackground(Color.lightGray);
    this.setForeground(Color.lightGray);
    this.setBorder(BorderFactory.createLineBorder(Color.lightGray, 0));
    this.setSize(563, 308);
    // The buttons exist at this point because the getters above created them. Registering the
    // panel here sends every button click to actionPerformed.
    jButton.addActionListener(this);
    jButton1.addActionListener(this);
    jExitBtn.addActionListener(this);
    jProvisionBtn.addActionListener(this);
  }

  private JList jServerList;

  /**
   * bladeModel must already exist, so this getter depends on initFields having run. Hosts added to
   * bladeModel later show up in the list without further calls.
   */
  private final JList getJServerList() {
    if (jServerList == null) {
      jServerList = new JList(bladeModel);
      jServerList.setBounds(23, 78, 140, 145);
      jServerList.setBorder(BorderFactory.createLineBorder(Color.black, 1));
    }
    return jServerList;
  }

  private JButton jButton;

  private final JButton getJButton() {
    if (jButton == null) {
      jButton = new JButton();
      jButton.setBounds(23, 233, 49, 25);
      jButton.setText("All");
    }
    return jButton;
  }

  private JComboBox jHostGroupcombo;

  private final JComboBox getJHostGroupcombo() {
    if (jHostGroupcombo == null) {
      jHostGroupcombo = new JComboBox(hgroupModel);
      jHostGroupcombo.setBounds(398, 42, 145, 24);
      jHostGroupcombo.setName("Host Group");
      jHostGroupcombo.setToolTipText("Host Group");
    }
    return jHostGroupcombo;
  }

  private JComboBox jStorageCombo;

  private final JComboBox getJStorageCombo() {
    if (jStorageCombo == null) {
      jStorageCombo = new JComboBox(storageModel);
      jStorageCombo.setBounds(397, 74, 145, 25);
      jStorageCombo.setPopupVisible(false);
      jStorageCombo.setName("Storage Target");
      jStorageCombo.setToolTipText("Storage Target");
    }
    return jStorageCombo;
  }

  private JButton jButton1;

  private final JButton getJButton1() {
    if (jButton1 == null) {
      jButton1 = new JButton();
      jButton1.setBounds(80, 233, 84, 26);
      jButton1.setText("Clear");
    }
    return jButton1;
  }

  private JTextField jTextField4;

  private final JTextField getJTextField4() {
    if (jTextField4 == null) {
      jTextField4 = new JTextField();
      jTextField4.setBounds(396, 111, 146, 26);
      // Starts at 4, so getLUNSize returns 4 unless the user edits the field.
      jTextField4.setText("4");
      jTextField4.setHorizontalAlignment(SwingConstants.TRAILING);
    }
    return jTextField4;
  }

  private JLabel jLabel;

  private final JLabel getJLabel() {
    if (jLabel == null) {
      jLabel = new JLabel();
      jLabel.setBounds(195, 109, 172, 28);
      jLabel.setText("LUN size (GB)");
      jLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      jLabel.setForeground(new Color(102, 102, 153));
    }
    return jLabel;
  }

  private JLabel jLabel1;

  private final JLabel getJLabel1() {
    if (jLabel1 == null) {
      jLabel1 = new JLabel();
      jLabel1.setBounds(196, 72, 170, 31);
      jLabel1.setText("Storage target");
      jLabel1.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 0, Color.black));
      jLabel1.setForeground(new Color(102, 102, 153));
    }
    return jLabel1;
  }

  private JLabel jLabel2;

  private final JLabel getJLabel2() {
    if (jLabel2 == null) {
      jLabel2 = new JLabel();
      jLabel2.setBounds(196, 44, 169, 23);
      jLabel2.setText("Host group");
      jLabel2.setBorder(BorderFactory.createLineBorder(Color.lightGray, 0));
      jLabel2.setForeground(new Color(102, 102, 153));
      jLabel2.setHorizontalAlignment(SwingConstants.LEADING);
    }
    return jLabel2;
  }

  private JLabel jLabel3;

  private final JLabel getJLabel3() {
    if (jLabel3 == null) {
      jLabel3 = new JLabel();
      jLabel3.setBounds(23, 41, 138, 28);
      jLabel3.setText("Hosts");
      jLabel3.setHorizontalAlignment(SwingConstants.CENTER);
      jLabel3.setForeground(new Color(102, 102, 153));
    }
    return jLabel3;
  }

  private JButton jExitBtn;

  private final JButton getJExitBtn() {
    if (jExitBtn == null) {
      jExitBtn = new JButton();
      jExitBtn.setBounds(445, 232, 101, 30);
      jExitBtn.setText("Exit");
    }
    return jExitBtn;
  }

  private JButton jProvisionBtn;

  private final JButton getJProvisionBtn() {
    if (jProvisionBtn == null) {
      jProvisionBtn = new JButton();
      jProvisionBtn.setBounds(216, 232, 196, 31);
      jProvisionBtn.setText("Provision new storage");
    }
    return jProvisionBtn;
  }

  private JLabel jLabel4;

  private final JLabel getJLabel4() {
    if (jLabel4 == null) {
      jLabel4 = new JLabel();
      jLabel4.setBounds(22, 14, 522, 21);
      jLabel4.setText("Server Storage Provisioning Tool");
      jLabel4.setHorizontalTextPosition(SwingConstants.CENTER);
      jLabel4.setComponentOrientation(ComponentOrientation.UNKNOWN);
      jLabel4.setHorizontalAlignment(SwingConstants.CENTER);
      jLabel4.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
      jLabel4.setForeground(new Color(102, 102, 153));
    }
    return jLabel4;
  }

  private JCheckBox jCheckBox;

  private final JCheckBox getJCheckBox() {
    if (jCheckBox == null) {
      jCheckBox = new JCheckBox();
      jCheckBox.setBounds(196, 150, 15, 19);
      jCheckBox.setBackground(Color.lightGray);
      jCheckBox.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
    }
    return jCheckBox;
  }

  private JLabel jLabel5;

  private final JLabel getJLabel5() {
    if (jLabel5 == null) {
      jLabel5 = new JLabel();
      jLabel5.setBounds(220, 147, 155, 25);
      jLabel5.setText("Copy existing LUN");
      jLabel5.setForeground(new Color(102, 102, 153));
    }
    return jLabel5;
  }

  private JComboBox jComboBox2;

  private final JComboBox getJComboBox2() {
    if (jComboBox2 == null) {
      jComboBox2 = new JComboBox(logicalDiskModel);
      jComboBox2.setBounds(397, 149, 146, 26);
    }
    return jComboBox2;
  }

  /**
   * These models are shared with the list and combo boxes, so adding an element to a model updates
   * the matching component.
   */
  DefaultListModel bladeModel;
  DefaultComboBoxModel storageModel;
  DefaultComboBoxModel hgroupModel;
  DefaultComboBoxModel logicalDiskModel;
  /**
   * The logger is built in initFields and written to only through addLog.
   */
  SSPTLogger loggerPane;
  /**
   * Stays null until setCommActionListener is called. While it is null, actions other than All and
   * Clear only print a message.
   */
  ActionListener interfaceAL;

  public void setChassis(long i, String s) {
    // Only the string reaches the label, shown after a "Hosts: " prefix. The jLabel3 field must
    // exist, which the constructor ensures through jbInit.
    jLabel3.setText("Hosts: " + s);
  }

  public void addBlade(long i, String s) {
    // Duplicates are checked by equals, so adding "blade1" twice leaves a single entry and list
    // indices stay unique per name.
    if (!bladeModel.contains(s)) {
      bladeModel.addElement(s);
    }
  }

  public void addStorage(long i, String s) {
    // Entries are not checked for duplicates, so getSelectedStorage's index matches the order of
    // addStorage calls.
    storageModel.addElement(s);
  }

  /**
   * Adds a host group to the host group list
   * @param hgroupName String
   */
  public void addHostGroup(String hgroupName) {
       hgroupModel.addElement(hgroupName);
  }

  public void addLUs(String s) {
    logicalDiskModel.addElement(s);
  }

  public int[] getSelectedBlades() {
    // Returns indices into bladeModel in ascending order, or an empty array when nothing is
    // selected.
    return jServerList.getSelectedIndices();
  }

  public int getSelectedStorage() {
    // Returns -1 when no storage target is selected, for example while storageModel is still
    // empty.
    return jStorageCombo.getSelectedIndex();
  }

  public String getSelectedHostGroup() {
    // With no host group selected, the name "General" is returned instead of null.
    if (jHostGroupcombo.getSelectedIndex() == -1) {
      return "General";
    }
    else {
      return jHostGroupcombo.getSelectedItem().toString();
    }
  }

  public int getLUNSize() {
    int lunsize;
    try {
      // Whole-number text only: "4" gives 4, while "", "4.5" or "4 GB" throw and fall through to
      // the catch.
      lunsize = Integer.valueOf(jTextField4.getText()).intValue();
    }
    catch (NumberFormatException e) {
      log.error("SSPTMainPanel:getLUNsize error" + e);
      // Uses -1 to mark text that did not parse. A field that actually holds "-1" returns the same
      // value.
      lunsize = -1;
    }
    return lunsize;
  }

  // For testing using a straight jPanel.
  public static void main(String[] args) {
    JFrame frame = new JFrame("SSPTMainPanelTest");
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {System.exit(0);}
    });
    // The panel starts with empty models, so the lists and combo boxes open blank.
    frame.setContentPane(new SSPTMainPanel());

    frame.pack();
    frame.setVisible(true);
  }

  public void addLog(String msg) {
    // Goes through SSPTLogger.addLogg, which appends the line to its text area and also sends it
    // to TWGRas debug output.
    loggerPane.addLogg(msg);
  }

  void setCommActionListener(ActionListener al) {
    interfaceAL = al;
  }

  public void actionPerformed(ActionEvent e) {
    System.out.println("SSPTMainPanel.actionPerformed()");
    // The All and Clear buttons set no action command, so Swing uses their button text as the
    // command and it is matched here.
    if (e.getActionCommand() == "All") {
      if (bladeModel.getSize() > 0) {
        // Builds every index from 0 to size-1. With three hosts the array is {0, 1, 2}, which
        // selects the whole list. An empty model skips the block.
        int[] selectedIndex = new int[bladeModel.getSize()];
        int index = 0;
        while (index < bladeModel.getSize()) {
          selectedIndex[index] = index;
          index++;
        }
        jServerList.setSelectedIndices(selectedIndex);
      }
    }
    else if (e.getActionCommand() == "Clear") {
      jServerList.clearSelection();
    }
    else {
      // Events from the Provision and Exit buttons reach this branch and are handled by the
      // outside listener.
      if (interfaceAL != null) {
        interfaceAL.actionPerformed(e);
      }
      else {
        System.out.println("SSPTMainPanel - unsupported action");
      }
    }
  }

  /**
   * Every component field is reset to null here so that its getter creates it on first use. The
   * models and logger are built before jbInit because the getters pass the models into their
   * components.
   */
  private final void initFields() {
      jServerList = null;
      jButton = null;
      jHostGroupcombo = null;
      jStorageCombo = null;
      jButton1 = null;
      jTextField4 = null;
      jLabel = null;
      jLabel1 = null;
      jLabel2 = null;
      jLabel3 = null;
      jExitBtn = null;
      jProvisionBtn = null;
      jLabel4 = null;
      jCheckBox = null;
      jLabel5 = null;
      jComboBox2 = null;
      bladeModel = new DefaultListModel();
      storageModel = new DefaultComboBoxModel();
      hgroupModel = new DefaultComboBoxModel();
      logicalDiskModel = new DefaultComboBoxModel();
      loggerPane = new SSPTLogger();
      interfaceAL = null;
  }

  public SSPTMainPanel() {
    super();
    initFields();
    try {
    	jbInit();
    }
    catch (Exception e) {
    	// A failure in jbInit is only logged at debug level, so the panel can be left partly
    	// built.
    	log.debug("SSPTMainPanel:" + e);	
    }
    // Multiple-interval selection lets a user select hosts that are not next to each other, and it
    // lets the All button select the whole list.
    jServerList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
  }
}
