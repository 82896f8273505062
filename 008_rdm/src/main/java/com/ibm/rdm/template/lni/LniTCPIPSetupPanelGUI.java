/*
 * Builds and validates a Swing panel for TCP/IP settings: a DHCP check box above three titled
 * sub-panels for an address range, router settings and DNS settings. The GUI constructor builds
 * the three sub-panels from a data object that supplies the stored values, fonts, colors and
 * message bundle. Selecting the DHCP box disables every sub-panel, and the getters return null for
 * disabled fields, so the DHCP choice decides what values are reported and which checks run.
 * isValidationOK checks the on-screen fields and returns an error message or null. The second
 * constructor builds no components and only supports isCliValidationOK, which applies similar
 * checks to task parameters read from a data manager.
 */
package com.ibm.rdm.template.lni;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.template.base.ParamValidator;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.uicontrols.IPSubnetMaskTextField;
import com.ibm.rdm.uicontrols.IPTextField;
import com.ibm.rdm.uicontrols.TitledBorder2;
import com.tivoli.twg.log.TWGRas;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Registers itself as the ItemListener of its own two check boxes: the DHCP box and the DNS
 * domain-name box.
 */
public class LniTCPIPSetupPanelGUI extends JPanel implements ItemListener {
  /**
   * Inverse master switch for the page: when it is selected, itemStateChanged disables every
   * sub-panel through enablePanels.
   */
  private JCheckBox     useDHCPServerJCheckBox;

  /**
   * Titled border of the range sub-panel. enablePanels toggles its enabled state, and its title
   * fills %1 in the range error messages of isValidationOK.
   */
  private TitledBorder2  tb_Range;
  private JLabel          ipRangeStartLabel;
  private IPTextField     ipRangeStart;
  private JLabel          ipRangeEndLabel;
  private IPTextField     ipRangeEnd;

  private TitledBorder2  tb_Router;
  private JLabel          subnetMaskLabel;
  private IPSubnetMaskTextField     subnetMask;
  private JLabel          gatewayIPLabel;
  private IPTextField     gatewayIP;

  private TitledBorder2  tb_DNSSetup;
  private JCheckBox       useDNSDomainNameJCheckBox;
  private JTextField      dnsDomainNameTextField;
  private JLabel          primaryDNSIPLabel;
  private IPTextField     primaryDNSIP;
  private JLabel          secondaryDNSIPLabel;
  private IPTextField     secondaryDNSIP;

  /**
   * Preferred pixel width shared by every IP entry field. clearFields sets it to 110 before any
   * build method reads it.
   */
  private int              WIDTH_OF_IP_FIELDS;

  /**
   * Source of initial values, colors, fonts, indents and the message bundle for the GUI
   * constructor. It stays null after the CLI constructor, so GUI-only methods cannot run on such
   * an instance.
   */
  private LniTCPIPSetupPanelData lniTCPIPSetupPanelData;

  /**
   * Stays false until the constructor has created all three sub-panels and their borders.
   * enablePanels touches every one of them, so it does nothing while this is false.
   */
  private boolean          pageFinishedBeingBuilt;

  /**
   * Set only by the CLI constructor. Used only by isCliValidationOK, which reads its task
   * parameters from this manager and its messages from thisRB.
   */
  private LniDataManager       dataManager;
  private RDMResourceBundle    thisRB;



  /**
   * Creates the range labels and fields and fills the fields from the data object when values are
   * stored. Places them in one row: start label, start field, end label, end field. Each mnemonic
   * uses the first character of its bundle message, so every mnemonic key must map to a non-empty
   * string, or toCharArray()[0] throws.
   */
  private final JPanel buildRangePanel() {
    if(TWGRas.isTraceRDM) RdmDebug.entry("LniTCPIPSetupPanel.buildRangePanel()");

    JPanel rangePanel = new JPanel();
    rangePanel.setLayout(new GridBagLayout());
    rangePanel.setBackground(lniTCPIPSetupPanelData.panelBackgroundColor);
   
    GridBagConstraints constraint = new GridBagConstraints();

    ipRangeStartLabel = new JLabel(lniTCPIPSetupPanelData.nlsBundle.getMessage("LNI_TCPIP_Setup_Information_Range_Start"));
    ipRangeStartLabel.setFont(lniTCPIPSetupPanelData.generalTextFont);
    ipRangeStartLabel.setBackground(lniTCPIPSetupPanelData.panelBackgroundColor);
    ipRangeStartLabel.setForeground(lniTCPIPSetupPanelData.textColor);
    // The same mnemonic key is shown on the label and set as the field's focus accelerator, so the
    // underlined letter on the label, pressed with Alt, moves focus into the matching field.
    ipRangeStartLabel.setDisplayedMnemonic(lniTCPIPSetupPanelData.nlsBundle.getMessage("LNI_TCPIP_Setup_Information_Range_Start_Mnemonic").toCharArray()[0]);

    ipRangeStart = new IPTextField();
    // When no value is stored, the field keeps the default content of IPTextField instead of being
    // set to null.
    if(lniTCPIPSetupPanelData.ipRangeStart != null) ipRangeStart.setText(lniTCPIPSetupPanelData.ipRangeStart);
    ipRangeStart.setBackground(lniTCPIPSetupPanelData.textInputAreaBackgroundColor);
    ipRangeStart.setForeground(lniTCPIPSetupPanelData.textColor);
    ipRangeStart.setFocusAccelerator(lniTCPIPSetupPanelData.nlsBundle.getMessage("LNI_TCPIP_Setup_Information_Range_Start_Mnemonic").toCharArray()[0]);
    // The width is fixed to the shared IP field width, while the height comes from the component's
    // own preferred size, so all IP fields line up at the same width.
    Dimension ipRangeStartSize = new Dimension(WIDTH_OF_IP_FIELDS,ipRangeStart.getPreferredSize().height);
    ipRangeStart.setPreferredSize(ipRangeStartSize);

    ipRangeEndLabel = new JLabel(lniTCPIPSetupPanelData.nlsBundle.getMessage("LNI_TCPIP_Setup_Information_Range_End"));
    ipRangeEndLabel.setFont(lniTCPIPSetupPanelData.generalTextFont);
    ipRangeEndLabel.setBackground(lniTCPIPSetupPanelData.panelBackgroundColor);
    ipRangeEndLabel.setForeground(lniTCPIPSetupPanelData.textColor);
    ipRangeEndLabel.setDisplayedMnemonic(lniTCPIPSetupPanelData.nlsBundle.getMessage("LNI_TCPIP_Setup_Information_Range_End_Mnemonic").toCharArray()[0]);
    ipRangeEnd = new IPTextField();
    if(lniTCPIPSetupPanelData.ipRangeEnd != null) ipRangeEnd.setText(lniTCPIPSetupPanelData.ipRangeEnd);
    ipRangeEnd.setBackground(lniTCPIPSetupPanelData.textInputAreaBackgroundColor);
    ipRangeEnd.setForeground(lniTCPIPSetupPanelData.textColor);
    ipRangeEnd.setFocusAccelerator(lniTCPIPSetupPanelData.nlsBundle.getMessage("LNI_TCPIP_Setup_Information_Range_End_Mnemonic").toCharArray()[0]);
    Dimension ipRangeEndSize = new Dimension(WIDTH_OF_IP_FIELDS,ipRangeEnd.getPreferredSize().height);
    ipRangeEnd.setPreferredSize(ipRangeEndSize);

    // One constraints object is reused for every cell. GridBagLayout copies the constraints on
    // add, so changing them after each add does not affect cells already placed.
    constraint.anchor = GridBagConstraints.NORTHWEST;
    constraint.fill   = GridBagConstraints.NONE;
    constraint.weightx = 0;
    constraint.weighty = 0;
    constraint.gridheight = 1;
    constraint.gridx = 0;
    constraint.gridy = 0;
    // The first cell uses the shared inside-border indent, so this label lines up with the labels
    // in the other sub-panels.
    constraint.insets = new Insets(0,
                                   lniTCPIPSetupPanelData.INDENT_FROM_LEFT_FOR_INSIDE_BORDERS,
                                   5,
                                   0);
    rangePanel.add(ipRangeStartLabel, constraint);
    constraint.gridx++;
    constraint.weightx = 0;
    constraint.insets = new Insets(0,15,5,5);
    rangePanel.add(ipRangeStart, constraint);
    constraint.gridx++;
    constraint.insets = new Insets(0,20,5,0);
    rangePanel.add(ipRangeEndLabel, constraint);
    constraint.gridx++;
    // Only the last column gets a non-zero weightx, so it takes all surplus width. With fill NONE
    // and a NORTHWEST anchor, the row stays packed to the left.
    constraint.weightx = 1.0;
    constraint.insets = new Insets(0,15,5,5);
    rangePanel.add(ipRangeEnd, constraint);
    
    if(TWGRas.isTraceRDM) RdmDebug.exit("LniTCPIPSetupPanel.buildRangePanel(), value returned = '" +rangePanel+ "'");
    return rangePanel;
  }



  /**
   * Builds the router sub-panel in the same way as the range panel, but as two rows, subnet mask
   * then gateway, each with a label in column 0 and a field in column 1.
   */
  private final JPanel buildRouterPanel() {
    if(TWGRas.isTraceRDM) RdmDebug.entry("LniTCPIPSetupPanel.buildRouterPanel()");

    JPanel routerPanel = new JPanel();
    routerPanel.setLayout(new GridBagLayout());
    routerPanel.setBackground(lniTCPIPSetupPanelData.panelBackgroundColor);

    GridBagConstraints constraint = new GridBagConstraints();

    subnetMaskLabel = new JLabel(lniTCPIPSetupPanelData.nlsBundle.getMessage("LNI_TCPIP_Setup_Information_Subnet_Mask"));
    subnetMaskLabel.setFont(lniTCPIPSetupPanelData.generalTextFont);
    subnetMaskLabel.setBackground(lniTCPIPSetupPanelData.panelBackgroundColor);
    subnetMaskLabel.setForeground(lniTCPIPSetupPanelData.textColor);
    subnetMaskLabel.setDisplayedMnemonic(lniTCPIPSetupPanelData.nlsBundle.getMessage("LNI_TCPIP_Setup_Information_Subnet_Mask_Mnemonic").toCharArray()[0]);

    subnetMask = new IPSubnetMaskTextField();
    if(lniTCPIPSetupPanelData.subnetMask != null) subnetMask.setText(lniTCPIPSetupPanelData.subnetMask);
    subnetMask.setBackground(lniTCPIPSetupPanelData.textInputAreaBackgroundColor);
    subnetMask.setForeground(lniTCPIPSetupPanelData.textColor);
    subnetMask.setFocusAccelerator(lniTCPIPSetupPanelData.nlsBundle.getMessage("LNI_TCPIP_Setup_Information_Subnet_Mask_Mnemonic").toCharArray()[0]);
    Dimension ipSubnetMaskSize = new Dimension(WIDTH_OF_IP_FIELDS,subnetMask.getPreferredSize().height);
    subnetMask.setPreferredSize(ipSubnetMaskSize);

    gatewayIPLabel = new JLabel(lniTCPIPSetupPanelData.nlsBundle.getMessage("LNI_TCPIP_Setup_Information_Gateway_IP"));
    gatewayIPLabel.setFont(lniTCPIPSetupPanelData.generalTextFont);
    gatewayIPLabel.setBackground(lniTCPIPSetupPanelData.panelBackgroundColor);
    gatewayIPLabel.setForeground(lniTCPIPSetupPanelData.textColor);
    gatewayIPLabel.setDisplayedMnemonic(lniTCPIPSetupPanelData.nlsBundle.getMessage("LNI_TCPIP_Setup_Information_Gateway_IP_Mnemonic").toCharArray()[0]);
    gatewayIP = new IPTextField();
    if(lniTCPIPSetupPanelData.gatewayIP != null) gatewayIP.setText(lniTCPIPSetupPanelData.gatewayIP);
    gatewayIP.setBackground(lniTCPIPSetupPanelData.textInputAreaBackgroundColor);
    gatewayIP.setForeground(lniTCPIPSetupPanelData.textColor);
    gatewayIP.setFocusAccelerator(lniTCPIPSetupPanelData.nlsBundle.getMessage("LNI_TCPIP_Setup_Information_Gateway_IP_Mnemonic").toCharArray()[0]);
    Dimension ipGatewaySize = new Dimension(WIDTH_OF_IP_FIELDS,gatewayIP.getPreferredSize().height);
    gatewayIP.setPreferredSize(ipGatewaySize);

    constraint.anchor = GridBagConstraints.NORTHWEST;
    constraint.fill   = GridBagConstraints.NONE;
    constraint.weightx = 0;
    constraint.weighty = 0;
    constraint.gridheight = 1;
    constraint.gridx = 0;
    constraint.gridy = 0;
    constraint.insets = new Insets (0,
                                    lniTCPIPSetupPanelData.INDENT_FROM_LEFT_FOR_INSIDE_BORDERS,
                                    0, 0);
    routerPanel.add(subnetMaskLabel, constraint);
    constraint.gridx++;
    // The field column takes the surplus width in both rows, which keeps both labels at their
    // preferred width.
    constraint.weightx = 1.0;
    constraint.insets = new Insets (0,15,0,5);
    routerPanel.add(subnetMask, constraint);
    constraint.gridx = 0;
    constraint.gridy++;
    constraint.weightx = 0;
    // The second row starts back at column 0. Its 5-pixel top inset separates it from the subnet
    // mask row.
    constraint.insets = new Insets (5,
                                    lniTCPIPSetupPanelData.INDENT_FROM_LEFT_FOR_INSIDE_BORDERS,
                                    5,0);
    routerPanel.add(gatewayIPLabel, constraint);
    constraint.gridx++;
    constraint.weightx = 1.0;
    constraint.insets = new Insets (5,15,5,5);
    routerPanel.add(gatewayIP, constraint);

    if(TWGRas.isTraceRDM) RdmDebug.exit("LniTCPIPSetupPanel.buildRouterPanel(), value returned = '" +routerPanel+ "'");
    return routerPanel;
  }



  /**
   * Builds the DNS sub-panel. A check box and the domain-name text field each span both columns,
   * followed by label-and-field rows for the primary and secondary DNS addresses. The check box
   * controls whether the domain-name field is enabled.
   */
  private final JPanel buildDNSSetupParametersPanel() {
    if(TWGRas.isTraceRDM) RdmDebug.entry("LniTCPIPSetupPanel.buildDNSSetupParametersPanel()");

    JPanel dnsSetupParameterPanel = new JPanel();
    dnsSetupParameterPanel.setLayout(new GridBagLayout());
    dnsSetupParameterPanel.setBackground(lniTCPIPSetupPanelData.panelBackgroundColor);

    GridBagConstraints constraint = new GridBagConstraints();

    useDNSDomainNameJCheckBox = new JCheckBox(lniTCPIPSetupPanelData.nlsBundle.getMessage("LNI_TCPIP_Setup_Information_Use_DNS_Domain_Name"));
    useDNSDomainNameJCheckBox.setFont(lniTCPIPSetupPanelData.generalTextFont);
    useDNSDomainNameJCheckBox.setBackground(lniTCPIPSetupPanelData.panelBackgroundColor);
    useDNSDomainNameJCheckBox.setForeground(lniTCPIPSetupPanelData.textColor);
    useDNSDomainNameJCheckBox.setSelected(lniTCPIPSetupPanelData.useDNSDomainName);
    useDNSDomainNameJCheckBox.setMnemonic(lniTCPIPSetupPanelData.nlsBundle.getMessage("LNI_TCPIP_Setup_Information_Use_DNS_Domain_Name_Mnemonic").toCharArray()[0]);
    // The listener is added after setSelected, so the stored initial value fires no item event.
    // The domain field's first enabled state is set by enablePanels at the end of the constructor.
    useDNSDomainNameJCheckBox.addItemListener(this);

    // A null stored domain name becomes empty text, which JTextField accepts.
    dnsDomainNameTextField = new JTextField((lniTCPIPSetupPanelData.dNSDomainName == null) ? "" : lniTCPIPSetupPanelData.dNSDomainName);
    dnsDomainNameTextField.setFont(lniTCPIPSetupPanelData.generalTextFont);
    dnsDomainNameTextField.setBackground(lniTCPIPSetupPanelData.textInputAreaBackgroundColor);
    dnsDomainNameTextField.setForeground(lniTCPIPSetupPanelData.textColor);
    dnsDomainNameTextField.setFocusAccelerator(lniTCPIPSetupPanelData.nlsBundle.getMessage("LNI_TCPIP_Setup_Information_DNS_Domain_Name_Mnemonic").toCharArray()[0]);
    // A preferred width of 1 stops the field's width from depending on its initial text. Its real
    // width comes from the HORIZONTAL fill across both columns.
    Dimension textFieldSize = new Dimension(1,dnsDomainNameTextField.getPreferredSize().height);
    dnsDomainNameTextField.setPreferredSize(textFieldSize);

    primaryDNSIPLabel = new JLabel(lniTCPIPSetupPanelData.nlsBundle.getMessage("LNI_TCPIP_Setup_Information_Primary_DNS_IP"));
    primaryDNSIPLabel.setFont(lniTCPIPSetupPanelData.generalTextFont);
    primaryDNSIPLabel.setBackground(lniTCPIPSetupPanelData.panelBackgroundColor);
    primaryDNSIPLabel.setForeground(lniTCPIPSetupPanelData.textColor);
    primaryDNSIPLabel.setDisplayedMnemonic(lniTCPIPSetupPanelData.nlsBundle.getMessage("LNI_TCPIP_Setup_Information_Primary_DNS_IP_Mnemonic").toCharArray()[0]);
    primaryDNSIP = new IPTextField();
    if(lniTCPIPSetupPanelData.primaryDNSIP != null) primaryDNSIP.setText(lniTCPIPSetupPanelData.primaryDNSIP);
    primaryDNSIP.setBackground(lniTCPIPSetupPanelData.textInputAreaBackgroundColor);
    primaryDNSIP.setForeground(lniTCPIPSetupPanelData.textColor);
    primaryDNSIP.setFocusAccelerator(lniTCPIPSetupPanelData.nlsBundle.getMessage("LNI_TCPIP_Setup_Information_Primary_DNS_IP_Mnemonic").toCharArray()[0]);
    Dimension ipPrimaryDNSIPSize = new Dimension(WIDTH_OF_IP_FIELDS,primaryDNSIP.getPreferredSize().height);
    primaryDNSIP.setPreferredSize(ipPrimaryDNSIPSize);

    secondaryDNSIPLabel = new JLabel(lniTCPIPSetupPanelData.nlsBundle.getMessage("LNI_TCPIP_Setup_Information_Secondary_DNS_IP"));
    secondaryDNSIPLabel.setFont(lniTCPIPSetupPanelData.generalTextFont);
    secondaryDNSIPLabel.setBackground(lniTCPIPSetupPanelData.panelBackgroundColor);
    secondaryDNSIPLabel.setForeground(lniTCPIPSetupPanelData.textColor);
    secondaryDNSIPLabel.setDisplayedMnemonic(lniTCPIPSetupPanelData.nlsBundle.getMessage("LNI_TCPIP_Setup_Information_Secondary_DNS_IP_Mnemonic").toCharArray()[0]);
    secondaryDNSIP = new IPTextField();
    if(lniTCPIPSetupPanelData.secondaryDNSIP != null) secondaryDNSIP.setText(lniTCPIPSetupPanelData.secondaryDNSIP);
    secondaryDNSIP.setBackground(lniTCPIPSetupPanelData.textInputAreaBackgroundColor);
    secondaryDNSIP.setForeground(lniTCPIPSetupPanelData.textColor);
    secondaryDNSIP.setFocusAccelerator(lniTCPIPSetupPanelData.nlsBundle.getMessage("LNI_TCPIP_Setup_Information_Secondary_DNS_IP_Mnemonic").toCharArray()[0]);
    Dimension secondaryDNSIPSize = new Dimension(WIDTH_OF_IP_FIELDS,secondaryDNSIP.getPreferredSize().height);
    secondaryDNSIP.setPreferredSize(secondaryDNSIPSize);

    constraint.anchor = GridBagConstraints.NORTHWEST;
    // HORIZONTAL fill stretches the check box and domain field across the panel. The fill is
    // switched to NONE before each IP field is added, so those fields keep WIDTH_OF_IP_FIELDS.
    constraint.fill   = GridBagConstraints.HORIZONTAL;
    constraint.weightx = 0;
    constraint.weighty = 0;
    constraint.gridheight = 1;
    constraint.gridx = 0;
    constraint.gridy = 0;
    constraint.weightx = 1;
    constraint.gridwidth = 2;
    constraint.insets = new Insets(0,
                                   lniTCPIPSetupPanelData.INDENT_FROM_LEFT_FOR_INSIDE_BORDERS,
                                   0,0);
    dnsSetupParameterPanel.add(useDNSDomainNameJCheckBox, constraint);
    constraint.gridy++;
    constraint.weightx = 1.0;
    constraint.gridwidth = 2;
    constraint.insets = new Insets(0,
                                   lniTCPIPSetupPanelData.INDENT_FROM_LEFT_FOR_INSIDE_BORDERS + 17,
                                   0,5);
    dnsSetupParameterPanel.add(dnsDomainNameTextField, constraint);
    constraint.gridx = 0;
    constraint.gridy++;
    constraint.weightx = 0;
    constraint.gridwidth = 1;
    constraint.insets = new Insets(13,
                                   lniTCPIPSetupPanelData.INDENT_FROM_LEFT_FOR_INSIDE_BORDERS,
                                   0,0);
    dnsSetupParameterPanel.add(primaryDNSIPLabel, constraint);
    constraint.gridx++;
    // The field column carries the weight, so labels stay at their preferred width and the
    // fill-NONE IP fields sit left-aligned in the wide column.
    constraint.weightx = 10.0;
    constraint.insets = new Insets(13,15,0,0);
    constraint.fill = GridBagConstraints.NONE;
    dnsSetupParameterPanel.add(primaryDNSIP, constraint);
    constraint.gridx = 0;
    constraint.gridy++;
    constraint.weightx = 0;
    constraint.insets = new Insets (5,
                                    lniTCPIPSetupPanelData.INDENT_FROM_LEFT_FOR_INSIDE_BORDERS,
                                    5,0);
    dnsSetupParameterPanel.add(secondaryDNSIPLabel, constraint);
    constraint.gridx++;
    constraint.weightx = 10.0;
    // weighty 1 on the last row absorbs spare vertical space, which keeps all rows pinned to the
    // top of the bordered panel.
    constraint.weighty = 1.0;
    constraint.insets = new Insets(5,15,5,0);
    constraint.fill = GridBagConstraints.NONE;
    dnsSetupParameterPanel.add(secondaryDNSIP, constraint);

    if(TWGRas.isTraceRDM) RdmDebug.exit("LniTCPIPSetupPanel.buildDNSSetupParametersPanel(), value returned = '" +dnsSetupParameterPanel+ "'");
    return dnsSetupParameterPanel;
  }



  /**
   * Enables or disables all three borders and every label, field and check box together. The
   * domain-name field is enabled only when enableAll is true and the DNS check box is also
   * selected. The getters report null for disabled components, so this method decides which values
   * the validation sees.
   */
  private final void enablePanels(boolean enableAll) {
    if(TWGRas.isTraceRDM) RdmDebug.entry("LniTCPIPSetupPanel.enablePanels(boolean), enable = '" +enableAll+ "'");

    // The guard prevents null dereferences if this runs before the constructor has created all
    // components.
    if(pageFinishedBeingBuilt) {
      tb_Range.setEnabled(enableAll);
      ipRangeStartLabel.setEnabled(enableAll);
      ipRangeStart.setEnabled(enableAll);
      ipRangeEndLabel.setEnabled(enableAll);
      ipRangeEnd.setEnabled(enableAll);

      tb_Router.setEnabled(enableAll);
      subnetMaskLabel.setEnabled(enableAll);
      // Disabling the subnet mask makes getSubnetMask return null and skips its check in
      // isValidationOK.
      subnetMask.setEnabled(enableAll);;
      gatewayIPLabel.setEnabled(enableAll);
      gatewayIP.setEnabled(enableAll);

      tb_DNSSetup.setEnabled(enableAll);
      useDNSDomainNameJCheckBox.setEnabled(enableAll);
      // Re-enabling the page restores the domain field to whatever the DNS check box currently
      // says, instead of forcing it on.
      if(enableAll) dnsDomainNameTextField.setEnabled(useDNSDomainNameJCheckBox.isSelected());
      else dnsDomainNameTextField.setEnabled(false);
      primaryDNSIPLabel.setEnabled(enableAll);
      primaryDNSIP.setEnabled(enableAll);
      secondaryDNSIPLabel.setEnabled(enableAll);
      secondaryDNSIP.setEnabled(enableAll);
    }

    if(TWGRas.isTraceRDM) RdmDebug.exit("LniTCPIPSetupPanel.enablePanels(boolean)");
  }



  /**
   * Handles both registered check boxes by comparing the event item. Selecting DHCP disables the
   * whole page. The DNS box only toggles the domain field. While the page is disabled, the DNS box
   * is disabled too, so its branch cannot override enablePanels.
   */
  public void itemStateChanged(ItemEvent e) {
    if(TWGRas.isTraceRDM) RdmDebug.entry("LniTCPIPSetupPanel.itemStateChanged(ItemEvent), e = '" +e+ "'");

    if(e.getItem() == useDHCPServerJCheckBox) enablePanels(!useDHCPServerJCheckBox.isSelected());
    else if(e.getItem() == useDNSDomainNameJCheckBox) dnsDomainNameTextField.setEnabled(useDNSDomainNameJCheckBox.isSelected());

    if(TWGRas.isTraceRDM) RdmDebug.exit("LniTCPIPSetupPanel.itemStateChanged(ItemEvent)");
  }



  /**
   * Returns the DHCP check box state boxed as a Boolean. Unlike the other getters, it does not
   * depend on an enabled state.
   */
  public Boolean useDHCPServer() {
    return new Boolean(useDHCPServerJCheckBox.isSelected());
  }



  /**
   * Each field getter below returns null when its component is disabled, such as when DHCP is
   * selected, and the field text otherwise. Callers can therefore tell an unused field from an
   * empty one.
   */
  public String getIpRangeStart() {
    return (ipRangeStart.isEnabled()) ? ipRangeStart.getText() : null;
  }



  public String getIpRangeEnd() {
    return (ipRangeEnd.isEnabled()) ? ipRangeEnd.getText() : null;
  }



  public String getSubnetMask() {
    return (subnetMask.isEnabled()) ? subnetMask.getText() : null;
  }



  public String getGatewayIP() {
    return (gatewayIP.isEnabled()) ? gatewayIP.getText() : null;
  }



  /**
   * Returns null when the DNS box is disabled. Otherwise it returns its selection boxed as a
   * Boolean.
   */
  public Boolean getDNSDomainNameFlag() {
    return (useDNSDomainNameJCheckBox.isEnabled()) ? new Boolean(useDNSDomainNameJCheckBox.isSelected()) : null;
  }



  /**
   * Returns null when DHCP is on or when the DNS box is unchecked. This null is what makes
   * validate_DNS_Setup_Parameters skip the domain-name checks.
   */
  public String getDNSDomainName() {
    return (dnsDomainNameTextField.isEnabled()) ? dnsDomainNameTextField.getText() : null;
  }



  public String getPrimaryDNSIP() {
    return (primaryDNSIP.isEnabled()) ? primaryDNSIP.getText() : null;
  }



  public String getSecondaryDNSIP() {
    return (secondaryDNSIP.isEnabled()) ? secondaryDNSIP.getText() : null;
  }



  /**
   * Collects every DNS problem found, not just the first, as localized messages built from the
   * given keys and labels. It returns null when there is nothing to report, and never a
   * zero-length array. Example: with no domain name, a blank primary and a non-blank secondary, it
   * reports the secondary-without-primary message, plus a bad-IP message if the secondary fails
   * the format check.
   */
  public static String[] validate_DNS_Setup_Parameters(String dnsDomainName,
                                                       String primaryDNSIP,
                                                       String secondaryDNSIP,
                                                       RDMResourceBundle nlsBundle_,
                                                       String invalidDNSDomainNameMsgKey,
                                                       String primaryDNSIPErrorMsgKey,
                                                       String badIPErrorMsgKey,
                                                       String secondaryDNSIPWithoutPrimaryDNSIPMsgKey,
                                                       String primaryDNSIPLabel,
                                                       String secondaryDNSIPLabel) {
    String[] value = null;
    Vector messageVector = new Vector();

    // A null primary address means the DNS fields are disabled, so no checks run and null is
    // returned. When the primary is non-null, the secondary must also be non-null, because its
    // length is read below.
    if(primaryDNSIP != null) {
      if((dnsDomainName != null)
                      && !validate_DNS_Domain_Name(dnsDomainName)) {
        // The domain name is checked only when one is supplied, which in the GUI means the domain
        // field is enabled.
        messageVector.add(nlsBundle_.getMessage(invalidDNSDomainNameMsgKey));
      }//end if

      if((dnsDomainName != null)
                      && (primaryDNSIP.length() == 0)) {
        // A supplied domain name requires a primary DNS address. %1 in the message is replaced by
        // the primary label text.
        messageVector.add(RdmUtil.substituteSubstring(nlsBundle_.getMessage(primaryDNSIPErrorMsgKey),
                                                      "%1",
                                                      primaryDNSIPLabel));
      }//end if

      if(primaryDNSIP.length() > 0) {
        boolean isValidPrimaryDNSIP = true;
        try {
          // An address counts as invalid both when verifyFormatIpString returns null and when it
          // throws InvalidIpException. Both cases give the same bad-IP message.
          if(RdmUtil.verifyFormatIpString(primaryDNSIP) == null) {
            isValidPrimaryDNSIP = false;
          }//end if
        }
        catch(com.ibm.rdm.InvalidIpException e) {
          isValidPrimaryDNSIP = false;
        }//end try-catch

        if(!isValidPrimaryDNSIP) {
          messageVector.add(RdmUtil.substituteSubstring(nlsBundle_.getMessage(badIPErrorMsgKey),
                                                        "%1",
                                                        primaryDNSIPLabel));
        }//end if
      }//end if

      // A secondary address without a primary is an error on its own. The secondary's format is
      // still checked separately below.
      if((secondaryDNSIP.length() > 0)
                      && (primaryDNSIP.length() == 0)) {
          // Two nested substitutions fill %1 with the primary label and then %2 with the secondary
          // label.
          messageVector.add(RdmUtil.substituteSubstring(RdmUtil.substituteSubstring(nlsBundle_.getMessage(secondaryDNSIPWithoutPrimaryDNSIPMsgKey),
                                                                                    "%1", primaryDNSIPLabel),
                                                        "%2", secondaryDNSIPLabel));
      }//end if
    
      if(secondaryDNSIP.length() > 0) {
        boolean isValidSecondaryDNSIP = true;
        try {
          if(RdmUtil.verifyFormatIpString(secondaryDNSIP) == null) {
            isValidSecondaryDNSIP = false;
          }//end if
        }
        catch(com.ibm.rdm.InvalidIpException e) {
          isValidSecondaryDNSIP = false;
        }//end try-catch

        if(!isValidSecondaryDNSIP) {
          messageVector.add(RdmUtil.substituteSubstring(nlsBundle_.getMessage(badIPErrorMsgKey),
                                                        "%1",
                                                        secondaryDNSIPLabel));
        }//end if
      }//end if


      // Copies the collected messages into an array of exactly that size, keeping the order in
      // which they were added.
      if(messageVector.size() > 0) {
        value = new String[messageVector.size()];
        int i=0;
        Enumeration en = messageVector.elements();
        while(en.hasMoreElements()) {
          value[i++] = (String)en.nextElement();
        }//end while
      }//end if
    }//end if

    return value;
  }



  /**
   * Checks the GUI fields in the order range, subnet mask, gateway, DNS, and returns a localized
   * message string or null when everything passes. The first three checks each run only while no
   * message has been found yet, so only the first failure among them is kept.
   */
  public Object isValidationOK() {
    if(TWGRas.isTraceRDM) RdmDebug.entry("LniTCPIPSetupPanel.isValidationOK()");

    String value = null;

    // The range is checked only when its fields are enabled, that is, when DHCP is not selected.
    if(value == null
                 && ipRangeStart.isEnabled()) {
      String range = ipRangeStart.getText();
      // domainNameSetup is read from the range-end field and holds the end of the range.
      String domainNameSetup = ipRangeEnd.getText();

      // IP Ranges
      if(((range != null) && (range.length() != 0))
                      || ((domainNameSetup != null) && (domainNameSetup.length() != 0))) {
        if(((range == null) || (range.length() == 0))
                        || ((domainNameSetup == null) || (domainNameSetup.length() == 0))) {
          value = RdmUtil.substituteSubstring(lniTCPIPSetupPanelData.nlsBundle.getMessage("LNI_TCPIP_Setup_Information_Validation_Missing_Range"),
                                              "%1",
                                              tb_Range.getTitle());
        }
        else if(!ipRangeStart.isValueValid()) {
          // Labels passed to the messages have their last character removed by
          // stripOffLastCharacter.
          value = RdmUtil.substituteSubstring(lniTCPIPSetupPanelData.nlsBundle.getMessage("LNI_TCPIP_Setup_Information_Validation_Bad_IP"),
                                              "%1",
                                              stripOffLastCharacter(ipRangeStartLabel.getText()));
        }
        else if(!ipRangeEnd.isValueValid()) {
          value = RdmUtil.substituteSubstring(lniTCPIPSetupPanelData.nlsBundle.getMessage("LNI_TCPIP_Setup_Information_Validation_Bad_IP"),
                                              "%1",
                                              stripOffLastCharacter(ipRangeEndLabel.getText()));
        }
        else {
          // Both ends have passed isValueValid here. They are compared as the long values from
          // getLong: a start greater than the end fails, and equal values form a valid one-address
          // range.
          long rangeStart = ipRangeStart.getLong();
          long rangeEnd   = ipRangeEnd.getLong();
          if(rangeStart > rangeEnd) {
            value = RdmUtil.substituteSubstring(lniTCPIPSetupPanelData.nlsBundle.getMessage("LNI_TCPIP_Setup_Information_Validation_Range_Start_Bigger_Than_End"),
                                                "%1",
                                                 tb_Range.getTitle());
          }//end if
        }//end if
      }//end if
    }//end if

    // Unlike the gateway, the subnet mask is not exempt when blank. Whether empty text passes
    // depends only on its isValueValid.
    if((value == null)
                 && subnetMask.isEnabled()
                 && !subnetMask.isValueValid()) {
      value = RdmUtil.substituteSubstring(lniTCPIPSetupPanelData.nlsBundle.getMessage("LNI_TCPIP_Setup_Information_Validation_Bad_IP"),
                                          "%1",
                                          stripOffLastCharacter(subnetMaskLabel.getText()));
    }//end if

    if(value == null
                 && gatewayIP.isEnabled()) {
      String gateway = gatewayIP.getText();

      // The gateway is optional: blank or null text skips its format check.
      if(gateway != null  && gateway.length() > 0) {
        if(!gatewayIP.isValueValid()) {
          value = RdmUtil.substituteSubstring(lniTCPIPSetupPanelData.nlsBundle.getMessage("LNI_TCPIP_Setup_Information_Validation_Bad_IP"),
                                             "%1",
                                             stripOffLastCharacter(gatewayIPLabel.getText()));
        }//end if
      }//end if
    }//end if

    // The DNS arguments come from the getters, so they are null when the fields are disabled, and
    // the static check then returns null.
    String[] messages = validate_DNS_Setup_Parameters(getDNSDomainName(),
                                                      getPrimaryDNSIP(),
                                                      getSecondaryDNSIP(),
                                                      lniTCPIPSetupPanelData.nlsBundle,
                                                      "LNI_TCPIP_Setup_Information_Validation_DNS_Domain_Name_Invalid",
                                                      "LNI_TCPIP_Setup_Information_Validation_Primary_DNS_IP_Required_If_DNS_Domain_Name_Specified",
                                                      "LNI_TCPIP_Setup_Information_Validation_Bad_IP",
                                                      "LNI_TCPIP_Setup_Information_Validation_Secondary_DNS_IP_Without_Primary",
                                                      stripOffLastCharacter(primaryDNSIPLabel.getText()),
                                                      stripOffLastCharacter(secondaryDNSIPLabel.getText()));
    // When the DNS check finds problems, its first message becomes the returned value.
    if(messages != null) value = messages[0];

    if(TWGRas.isTraceRDM) RdmDebug.exit("LniTCPIPSetupPanel.isValidationOK(), value returned = '" +value+ "'");
    return value;
  }



  /**
   * Validates the same settings for the command-line form, using task parameters from dataManager
   * and messages from thisRB instead of components. Each check runs only while no message has been
   * found, so at most one message is returned. It needs the CLI constructor to have set
   * dataManager, and it may write DNSDomainNameFlag back.
   */
  public Object isCliValidationOK() {
    if(TWGRas.isTraceRDM) RdmDebug.entry("LniTCPIPSetupPanel.isCliValidationOK()");

    String value = null;
    String DHCPFlag = "DHCPFlag";
    // The DHCP flag is compared with the string "1". When it matches, no other parameter is
    // validated and null is returned at once. The flag parameter must yield a non-null string,
    // because equals is called on it.
    if(dataManager.getPureTaskParameterValue(DHCPFlag).equals(String.valueOf(1))) {
      return null;
    }
    // The range is checked only when an IPStart task value exists. IPEnd is read without an
    // existence check.
    if(value == null
                 && dataManager.cliIsTaskValueExist("IPStart")) {
      String range = dataManager.getPureTaskParameterValue("IPStart");
      String domainNameSetup = dataManager.getPureTaskParameterValue("IPEnd");


      // IP Ranges
      if(((range != null) && (range.length() != 0))
                      || ((domainNameSetup != null) && (domainNameSetup.length() != 0))) {
        // This follows the same blank and one-sided rules as the GUI check. The %1 title comes
        // from the bundle key for the range border's title.
        if(((range == null) || (range.length() == 0))
                        || ((domainNameSetup == null) || (domainNameSetup.length() == 0))) {
          value = RdmUtil.substituteSubstring(thisRB.getMessage("LNI_TCPIP_Setup_Information_Validation_Missing_Range"),
                                              "%1",
                                              thisRB.getMessage("LNI_TCPIP_Setup_Information_Range_Parameters"));
        }
        else if(!ParamValidator.isValidIP(range)) {
          value = RdmUtil.substituteSubstring(thisRB.getMessage("LNI_TCPIP_Setup_Information_Validation_Bad_IP"),
                                              "%1",
                                              stripOffLastCharacter(thisRB.getMessage("LNI_TCPIP_Setup_Information_Range_Start")));
        }
        else if(!ParamValidator.isValidIP(domainNameSetup)) {
          value = RdmUtil.substituteSubstring(thisRB.getMessage("LNI_TCPIP_Setup_Information_Validation_Bad_IP"),
                                              "%1",
                                              stripOffLastCharacter(thisRB.getMessage("LNI_TCPIP_Setup_Information_Range_End")));
        }
        else {
          // Both strings passed isValidIP above before being converted to longs for the order
          // comparison.
          long rangeStart = RdmUtil.ipStringToLongValue(range);
          long rangeEnd   = RdmUtil.ipStringToLongValue(domainNameSetup);

          if(rangeStart > rangeEnd) {
            value = RdmUtil.substituteSubstring(thisRB.getMessage("LNI_TCPIP_Setup_Information_Validation_Range_Start_Bigger_Than_End"),
                                                "%1",
                                                 thisRB.getMessage("LNI_TCPIP_Setup_Information_Range_Parameters"));
          }//end if
        }//end if
      }//end if
    }//end if

    // The subnet mask is validated unconditionally here, with no check that the parameter exists.
    if((value == null)
                 && !ParamValidator.isValidSubnetIP(dataManager.getPureTaskParameterValue("SubnetMask"))) {
      value = RdmUtil.substituteSubstring(thisRB.getMessage("LNI_TCPIP_Setup_Information_Validation_Bad_IP"),
                                          "%1",
                                          stripOffLastCharacter(thisRB.getMessage("LNI_TCPIP_Setup_Information_Subnet_Mask")));
    }//end if

    // The gateway is checked only when the parameter exists and is non-blank, which mirrors the
    // GUI's optional gateway.
    if(value == null
                 && dataManager.cliIsTaskValueExist("GatewayIP")) {
      String gateway = dataManager.getPureTaskParameterValue("GatewayIP");

      if(gateway != null  && gateway.length() > 0) {
        if(!ParamValidator.isValidIP(gateway)) {
          value = RdmUtil.substituteSubstring(thisRB.getMessage("LNI_TCPIP_Setup_Information_Validation_Bad_IP"),
                                             "%1",
                                             stripOffLastCharacter(thisRB.getMessage("LNI_TCPIP_Setup_Information_Gateway_IP")));
        }//end if
      }//end if
    }//end if

    if(value == null) {
      String domainName = dataManager.getPureTaskParameterValue("DNSDomainName");
      String primaryDNSIP = dataManager.getPureTaskParameterValue("PrimaryDNSIP");
      String secondaryDNSIP = dataManager.getPureTaskParameterValue("SecondaryDNSIP");
      String DNSDomainNameFlag = "DNSDomainNameFlag";

      // A flag of "1" makes the domain name subject to the fully-qualified-name check. Any other
      // flag value is stored back as "0".
      if(dataManager.getPureTaskParameterValue(DNSDomainNameFlag).equals(String.valueOf(1))) {
        if(!ParamValidator.validate_Fully_Qualified_TCPIP_Domain_Name(domainName)) {
          value = thisRB.getMessage("LNI_TCPIP_Setup_Information_Validation_DNS_Domain_Name_Invalid");
        }
      } else {
        dataManager.setParameterValue(DNSDomainNameFlag, String.valueOf(0));
      }
    
      // The primary DNS address is required whenever the domain-name parameter is non-null,
      // whatever the flag says. primaryDNSIP and secondaryDNSIP must be non-null here, because
      // their lengths are read.
      if(value == null
                      && (domainName != null)
                      && (primaryDNSIP.length() == 0)) {
        value = RdmUtil.substituteSubstring(thisRB.getMessage("LNI_TCPIP_Setup_Information_Validation_Primary_DNS_IP_Required_If_DNS_Domain_Name_Specified"),
                                                      "%1",
                                                      stripOffLastCharacter(thisRB.getMessage("LNI_TCPIP_Setup_Information_Primary_DNS_IP")));
     
      }
  
      // Unlike the static method, these DNS checks stop at the first failure. The primary is
      // format-checked only when non-blank.
      if(value == null
                      && (primaryDNSIP.length() > 0)
                      && !ParamValidator.isValidIP(primaryDNSIP)) {
        value = RdmUtil.substituteSubstring(thisRB.getMessage("LNI_TCPIP_Setup_Information_Validation_Bad_IP"),
                                                      "%1",
                                                      stripOffLastCharacter(thisRB.getMessage("LNI_TCPIP_Setup_Information_Primary_DNS_IP")));
      }
  
      // A secondary address without a primary is reported before the secondary's own format is
      // checked.
      if(value == null
                      && (secondaryDNSIP.length() > 0)
                      && (primaryDNSIP.length() == 0)) {
          value = RdmUtil.substituteSubstring(RdmUtil.substituteSubstring(thisRB.getMessage("LNI_TCPIP_Setup_Information_Validation_Secondary_DNS_IP_Without_Primary"),
                                                                                    "%1",
                                                                                    stripOffLastCharacter(thisRB.getMessage("LNI_TCPIP_Setup_Information_Primary_DNS_IP"))),
                                                        "%2",
                                                        stripOffLastCharacter(thisRB.getMessage("LNI_TCPIP_Setup_Information_Secondary_DNS_IP")));
      }
      
      if(value == null
                      && (secondaryDNSIP.length() > 0)
                      && !ParamValidator.isValidIP(secondaryDNSIP)) {
        value = RdmUtil.substituteSubstring(thisRB.getMessage("LNI_TCPIP_Setup_Information_Validation_Bad_IP"),
                                                      "%1",
                                                      stripOffLastCharacter(thisRB.getMessage("LNI_TCPIP_Setup_Information_Secondary_DNS_IP")));
      }
    }//end if

    if(TWGRas.isTraceRDM) RdmDebug.exit("LniTCPIPSetupPanel.isCliValidationOK(), value returned = '" +value+ "'");
    return value;
  }



  /**
   * Delegates to ParamValidator's fully-qualified-name check and adds entry and exit tracing. The
   * static DNS validation calls it for domain names.
   */
  public static boolean validate_DNS_Domain_Name(String s) {
    if(TWGRas.isTraceRDM) RdmDebug.entry("LniTCPIPSetupPanel.validate_DNS_Domain_Name(String), s = '" +s+ "'");
    boolean value = ParamValidator.validate_Fully_Qualified_TCPIP_Domain_Name(s);
    if(TWGRas.isTraceRDM) RdmDebug.exit("LniTCPIPSetupPanel.validate_DNS_Domain_Name(String), value returned = '" +value+ "'");
    return value;
  }



  /**
   * Returns the string without its final character, for example "Abc:" becomes "Abc". Null, empty
   * or one-character input returns null instead of an empty string, so a one-character label would
   * put null into a message substitution.
   */
  private final String stripOffLastCharacter(String s) {
    String value = null;

    if((s != null) && (s.length() > 1)) value = s.substring(0,s.length()-1);

    return value;
  }



  /**
   * Resets every component reference to null, the IP field width to 110 and the build flag to
   * false. Both constructors call it first, so WIDTH_OF_IP_FIELDS is set before the build methods
   * read it. It leaves dataManager and thisRB unchanged.
   */
  private final void clearFields() {
    useDHCPServerJCheckBox = null;

    tb_Range = null;
    ipRangeStartLabel = null;
    ipRangeStart = null;
    ipRangeEndLabel = null;
    ipRangeEnd = null;

    tb_Router = null;
    subnetMaskLabel = null;
    subnetMask = null;
    gatewayIPLabel = null;
    gatewayIP = null;

    tb_DNSSetup = null;
    useDNSDomainNameJCheckBox = null;
    dnsDomainNameTextField = null;
    primaryDNSIPLabel = null;
    primaryDNSIP = null;
    secondaryDNSIPLabel = null;
    secondaryDNSIP = null;

    WIDTH_OF_IP_FIELDS = 110;

    lniTCPIPSetupPanelData = null;

    pageFinishedBeingBuilt = false;
  }


  /**
   * The order matters: reset the fields, store the data object, create the DHCP box, then build
   * each sub-panel before wrapping it in its titled border, since the border takes the panel.
   * After that it stacks the panels, marks the page built, and only then runs enablePanels.
   */
  public LniTCPIPSetupPanelGUI(LniTCPIPSetupPanelData lniTCPIPSetupPanelData_) {
    clearFields();

    if(TWGRas.isTraceRDM) RdmDebug.entry("LniTCPIPSetupPanelGUI.LniTCPIPSetupPanelGUI(LniTCPIPSetupPanelData), lniTCPIPSetupPanelData_ = '" +lniTCPIPSetupPanelData_+ "'");

    lniTCPIPSetupPanelData = lniTCPIPSetupPanelData_;

    // create the user interface objects
    GridBagConstraints c = new GridBagConstraints();
    GridBagLayout panelLayoutManager = new GridBagLayout();
    this.setLayout(panelLayoutManager);

    this.setBackground(lniTCPIPSetupPanelData.panelBackgroundColor);

    useDHCPServerJCheckBox = new JCheckBox(lniTCPIPSetupPanelData.nlsBundle.getMessage("LNI_TCPIP_Setup_Information_Use_DHCP_Server"));
    useDHCPServerJCheckBox.setFont(lniTCPIPSetupPanelData.generalTextFont);
    useDHCPServerJCheckBox.setBackground(lniTCPIPSetupPanelData.panelBackgroundColor);
    useDHCPServerJCheckBox.setForeground(lniTCPIPSetupPanelData.textColor);
    useDHCPServerJCheckBox.setSelected(lniTCPIPSetupPanelData.useDHCPServer);
    useDHCPServerJCheckBox.setMnemonic(lniTCPIPSetupPanelData.nlsBundle.getMessage("LNI_TCPIP_Setup_Information_Use_DHCP_Server_Mnemonic").toCharArray()[0]);
    // The listener is added after the initial selection, so no event fires during construction.
    // The matching enabled state is applied by the enablePanels call at the end.
    useDHCPServerJCheckBox.addItemListener(this);

    JPanel rangePanel = buildRangePanel();
    // TitledBorder2 receives both text colors, both borders and the panel it decorates.
    // enablePanels switches it between the enabled and disabled look through setEnabled.
    tb_Range = new TitledBorder2(lniTCPIPSetupPanelData.nlsBundle.getMessage("LNI_TCPIP_Setup_Information_Range_Parameters"),
                                 lniTCPIPSetupPanelData.generalTextFont,
                                lniTCPIPSetupPanelData.textColor,
                                lniTCPIPSetupPanelData.textDisabledColor,
                                lniTCPIPSetupPanelData.enabledBorder,
                                lniTCPIPSetupPanelData.disabledBorder,
                                rangePanel);
    rangePanel.setBorder(tb_Range);

    JPanel routerPanel = buildRouterPanel();
    tb_Router = new TitledBorder2(lniTCPIPSetupPanelData.nlsBundle.getMessage("LNI_TCPIP_Setup_Information_Router_Parameters"),
                                 lniTCPIPSetupPanelData.generalTextFont,
                                lniTCPIPSetupPanelData.textColor,
                                lniTCPIPSetupPanelData.textDisabledColor,
                                lniTCPIPSetupPanelData.enabledBorder,
                                lniTCPIPSetupPanelData.disabledBorder,
                                routerPanel);
    routerPanel.setBorder(tb_Router);

    JPanel dnsSetupParametersPanel = buildDNSSetupParametersPanel();
    tb_DNSSetup = new TitledBorder2(lniTCPIPSetupPanelData.nlsBundle.getMessage("LNI_TCPIP_Setup_Information_DNS_Setup_Parameters"),
                                 lniTCPIPSetupPanelData.generalTextFont,
                                lniTCPIPSetupPanelData.textColor,
                                lniTCPIPSetupPanelData.textDisabledColor,
                                lniTCPIPSetupPanelData.enabledBorder,
                                lniTCPIPSetupPanelData.disabledBorder,
                                dnsSetupParametersPanel);
    dnsSetupParametersPanel.setBorder(tb_DNSSetup);

    ///////////////////////////////////////////////////
    // add objects to panel using GridBagConstraints
    ///////////////////////////////////////////////////
    c.anchor = GridBagConstraints.NORTHWEST;
    c.fill   = GridBagConstraints.HORIZONTAL;
    c.weightx = 1.0;
    c.weighty = 0.0;
    c.gridheight = 1;
    c.gridwidth = 1;
    // RELATIVE is -1 in GridBagConstraints, so the increments below turn these into column 0 and
    // row 0. The following increments place the three sub-panels in rows 1, 2 and 3.
    c.gridx = GridBagConstraints.RELATIVE;
    c.gridy = GridBagConstraints.RELATIVE;

    c.gridx++;
    c.gridy++;
    c.insets = new Insets (0, 0,0, 0);
    add(useDHCPServerJCheckBox, c);

    c.gridy++;
    c.insets = new Insets(10,10,0,0);
    add(rangePanel, c);

    c.gridy++;
    c.insets = new Insets(10,10,0,0);
    add(routerPanel, c);

    c.gridx = 0;
    c.gridy++;
    // The DNS panel in the last row takes all spare vertical height, which keeps the rows above it
    // at the top.
    c.weighty = 1.0;
    c.insets = new Insets(10,10,0,0);
    add(dnsSetupParametersPanel, c);

    // The flag must be set before the next call, or enablePanels would skip everything.
    pageFinishedBeingBuilt = true;

    // This applies the stored DHCP choice: a selected DHCP box starts the page disabled, so every
    // field getter then returns null.
    enablePanels(!lniTCPIPSetupPanelData.useDHCPServer);

    if(TWGRas.isTraceRDM) RdmDebug.exit("LniTCPIPSetupPanelGUI.LniTCPIPSetupPanelGUI(LniTCPIPSetupPanelData)");
  }//end ctor

  /**
   * for CLI window
   */
   LniTCPIPSetupPanelGUI(LniDataManager dm){
    // The CLI constructor creates no components. Only isCliValidationOK and the static methods
    // work on the resulting object, and the component-based methods would dereference null fields.
    clearFields();
    dataManager = dm;
    // The message bundle is fetched once, and every CLI validation message uses it.
    thisRB  = dataManager.getThisRB();
   }
}//end class
