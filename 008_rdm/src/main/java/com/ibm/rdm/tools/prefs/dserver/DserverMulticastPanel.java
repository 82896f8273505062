/*
 * A Swing preference page that edits the multicast (MTFTP) settings of one DserverTableRow. The
 * constructor builds four titled sub-panels, and their builders create the checkbox and text
 * fields and store them in fields. displaySettings copies a row's values into those controls and
 * updateSettings copies them back. isValidationOK checks the controls and returns a localized
 * message for the first failure, or null if all pass. isRestartableChange compares the controls
 * with a row; none of these methods work until setupPanel has created the controls during
 * construction.
 */
package com.ibm.rdm.tools.prefs.dserver;

import com.ibm.rdm.template.base.PageImplementorBase;
import com.ibm.rdm.uicontrols.IPAddressTextField;
import com.ibm.rdm.uicontrols.LayoutTools;
import com.ibm.rdm.uicontrols.NumericTextField;
import com.ibm.rdm.uicontrols.RdmColor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DserverMulticastPanel extends PageImplementorBase implements DserverConstants{

	protected JCheckBox ckMulticastEnabled;
	
	protected IPAddressTextField ipMtftpStart;
	protected NumericTextField ntfMtftpPool;
	protected NumericTextField ntfMtftpPort;
	
	protected NumericTextField ntfTimeoutMtftpListen;
	protected NumericTextField ntfTimeoutMtftpDelay;
	
	protected NumericTextField ntfMtftpServerPort;
	protected NumericTextField ntfMtftpServerPortRange;
	
	protected NumericTextField ntfMtftpGetBlocksize;
	protected NumericTextField ntfMtftpPutBlocksize;
	
	/**
	 * Reached in isValidationOK to get the HTTP port from the connections page, so the two pages
	 * cannot claim the same port.
	 */
	protected DserverDataManager dataManager;
	
	/**
	 * Holds the row most recently passed to displaySettings.
	 */
	protected DserverTableRow dserverCurrent;
	
	/**
	 * Built in the constructor; every panel builder reads its background colour, so it must exist
	 * before setupPanel runs.
	 */
	protected RdmColor rdmColor;
	
	private final void setupPanel(){
		
		GridBagLayout gbl = new GridBagLayout(); // Layout of the panel
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets ( 4, 4, 4, 4 );
		
		this.setLayout(gbl);
		this.setBackground(rdmColor.getColorPanelBackground());
		
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		
		JPanel mainPanel = new JPanel(); 
		mainPanel.setLayout(new GridBagLayout());
		mainPanel.setBackground(rdmColor.getColorPanelBackground());
					
		// The four sub-panels form a 2x2 grid: MTFTP info top-left, checkbox plus block sizes
		// top-right, server ports bottom-left, timeouts bottom-right. The one constraints object
		// is reused and only gridx/gridy change, so all four keep fill BOTH, weight 1.0 and
		// 4-pixel insets.
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.BOTH;	
		mainPanel.add(createMtftpInfoPanel(),gbc);
	
		gbc.gridx = 1;
		gbc.gridy = 0;	
		mainPanel.add(createServerEnabledPanel(),gbc);
		
		gbc.gridx = 0;
		gbc.gridy = 1;
		mainPanel.add(createMtftpServerPanel(),gbc);
	    
		gbc.gridx = 1;
		gbc.gridy = 1;	
		mainPanel.add(createMtftpTimeoutPanel(),gbc);
	   	    
		// Constraints for the outer page: mainPanel sits in cell 0,0 and only stretches sideways;
		// with weights still 1.0 and a NORTHWEST anchor, it stays pinned to the top-left when the
		// page is taller than its content.
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;		
		gbc.gridx = 0;
		gbc.gridy = 0;		
		this.add(mainPanel,gbc);
		
	}
	
	/**
	 * Stacks the multicast checkbox above the block-size panel so both share one grid cell of the
	 * main panel.
	 */
	private final JPanel createServerEnabledPanel(){
	
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBackground(rdmColor.getColorPanelBackground());
		
		GridBagConstraints gbc = new GridBagConstraints();
		
		gbc.insets = new Insets ( 0, 0, 4, 0 ); 
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill =  GridBagConstraints.BOTH;		
		gbc.gridx = 0;
		gbc.gridy = 0;
		
		// Starts unchecked; displaySettings sets the real state. The mnemonic is the first
		// character of the localized string, so an empty mnemonic message would throw
		// StringIndexOutOfBoundsException.
		ckMulticastEnabled = new JCheckBox(nlsBundle.getMessage("Multicast_ckMulticastEnabled"), false);
		ckMulticastEnabled.setBackground(rdmColor.getColorPanelBackground());
		ckMulticastEnabled.setMnemonic(nlsBundle.getMessage("Multicast_ckMulticastEnabled_Mnemonic").charAt(0));
		
		panel.add(ckMulticastEnabled,gbc);
		
		
		// Weights are set only for row 1, so the block-size panel takes any extra height and the
		// checkbox row keeps its preferred size.
		gbc.insets = new Insets ( 4, 0, 0, 0 ); 		
		gbc.fill =  GridBagConstraints.BOTH;			
		gbc.gridy = 1;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		
		panel.add(createMtftpBlocksizePanel(),gbc);
					
		return panel;
	}
	
	private final JPanel createMtftpInfoPanel(){
		
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createTitledBorder(nlsBundle.getMessage("Multicast_MtftpSettings")));
		panel.setBackground(rdmColor.getColorPanelBackground());
		
		ipMtftpStart = new IPAddressTextField(); 
		// The first argument equals the digit count of the largest value isValidationOK accepts:
		// 255 has 3 digits, 65535 has 5.
		ntfMtftpPool = new NumericTextField(3,true);
		ntfMtftpPort = new NumericTextField(5,true);
		
		JLabel ipLabel = new JLabel(nlsBundle.getMessage("Multicast_lbMtftpStartIp"));
		JLabel poolLabel = new JLabel(nlsBundle.getMessage("Multicast_lbMtftpPoolSize"));
		JLabel portLabel = new JLabel(nlsBundle.getMessage("Multicast_lbMtftpPort"));
		
		ipLabel.setDisplayedMnemonic(nlsBundle.getMessage("Multicast_lbMtftpStartIp_Mnemonic").charAt(0));
		poolLabel.setDisplayedMnemonic(nlsBundle.getMessage("Multicast_lbMtftpPoolSize_Mnemonic").charAt(0));
		portLabel.setDisplayedMnemonic(nlsBundle.getMessage("Multicast_lbMtftpPort_Mnemonic").charAt(0));
		
		// Labels and components are paired by array index, so both arrays must keep the same
		// length and order.
		LayoutTools.addLabelComponentRows(new JLabel[]{ipLabel,poolLabel,portLabel},new JComponent[]{ipMtftpStart,ntfMtftpPool,ntfMtftpPort},panel);
		
		
		return panel;
	}
	
	private final JPanel createMtftpBlocksizePanel(){
		
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createTitledBorder(nlsBundle.getMessage("Multicast_MtftpBlocksize")));
		panel.setBackground(rdmColor.getColorPanelBackground());
		
		// Four digits match the largest allowed get block size, 8192.
		ntfMtftpGetBlocksize = new NumericTextField(4,true);
		ntfMtftpPutBlocksize = new NumericTextField(4,true);
		
		JLabel getLabel = new JLabel(nlsBundle.getMessage("Multicast_lbMtftpGetBlocksize"));
		JLabel putLabel = new JLabel(nlsBundle.getMessage("Multicast_lbMtftpPutBlocksize"));
		
		getLabel.setDisplayedMnemonic(nlsBundle.getMessage("Multicast_lbMtftpGetBlocksize_Mnemonic").charAt(0));
		putLabel.setDisplayedMnemonic(nlsBundle.getMessage("Multicast_lbMtftpPutBlocksize_Mnemonic").charAt(0));
		
		LayoutTools.addLabelComponentRows(new JLabel[]{getLabel,putLabel},new JComponent[]{ntfMtftpGetBlocksize,ntfMtftpPutBlocksize},panel);
		
		return panel;
	}
	
	private final JPanel createMtftpTimeoutPanel(){
		
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createTitledBorder(nlsBundle.getMessage("Multicast_tbMtftpTimeouts")));
		panel.setBackground(rdmColor.getColorPanelBackground());
		
		ntfTimeoutMtftpListen = new NumericTextField(3,true);
		ntfTimeoutMtftpDelay = new NumericTextField(3,true);
		
		JLabel listenLabel = new JLabel(nlsBundle.getMessage("Multicast_lbMtftpListen"));
		JLabel delayLabel = new JLabel(nlsBundle.getMessage("Multicast_lbMtftpDelay"));
		
		delayLabel.setDisplayedMnemonic(nlsBundle.getMessage("Multicast_lbMtftpDelay_Mnemonic").charAt(0));
		listenLabel.setDisplayedMnemonic(nlsBundle.getMessage("Multicast_lbMtftpListen_Mnemonic").charAt(0));
		
		LayoutTools.addLabelComponentRows(new JLabel[]{listenLabel,delayLabel},new JComponent[]{ntfTimeoutMtftpListen,ntfTimeoutMtftpDelay},panel);
		
		return panel;
	}

	
	private final JPanel createMtftpServerPanel(){
		
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createTitledBorder(nlsBundle.getMessage("Multicast_MtftpServer")));
		panel.setBackground(rdmColor.getColorPanelBackground());
		
		ntfMtftpServerPort = new NumericTextField(5,true);
		// Four digits match the largest allowed port range, 1000.
		ntfMtftpServerPortRange = new NumericTextField(4,true);
		
		JLabel portLabel = new JLabel(nlsBundle.getMessage("Multicast_lbMtftpServerPort"));
		JLabel portRangeLabel = new JLabel(nlsBundle.getMessage("Multicast_lbMtftpServerPortRange"));
			
		portLabel.setDisplayedMnemonic(nlsBundle.getMessage("Multicast_lbMtftpServerPort_Mnemonic").charAt(0));
		portRangeLabel.setDisplayedMnemonic(nlsBundle.getMessage("Multicast_lbMtftpServerPortRange_Mnemonic").charAt(0));
				
		LayoutTools.addLabelComponentRows(new JLabel[]{portLabel,portRangeLabel},new JComponent[]{ntfMtftpServerPort,ntfMtftpServerPortRange},panel);
		
		return panel;
	}
	
	/**
	 * Writes all ten controls into the row, the reverse of displaySettings. It does no checking,
	 * so out-of-range values are written as read.
	 */
	protected void updateSettings(DserverTableRow dserver){
		
		dserver.setMulticastEnabled(ckMulticastEnabled.isSelected());
		
		dserver.setTransTimeoutSecMtftpClntListen(ntfTimeoutMtftpListen.getLong());
		dserver.setTransTimeoutSecMtftpClntDelay(ntfTimeoutMtftpDelay.getLong());
		
		dserver.setMtftpIpRangeStart(ipMtftpStart.getText());
		dserver.setMtftpPoolSize(ntfMtftpPool.getLong());
		dserver.setMtftpPortNumber(ntfMtftpPort.getLong());
		
		dserver.setMtftpServerPort(ntfMtftpServerPort.getLong());
		dserver.setMtftpServerPortRange(ntfMtftpServerPortRange.getLong());
						
		dserver.setBlocksizeMtftpGet(ntfMtftpGetBlocksize.getLong());
		dserver.setBlocksizeMtftpPut(ntfMtftpPutBlocksize.getLong());
		
	}
	
	/**
	 * Loads the same ten values that updateSettings writes back, and remembers the row in
	 * dserverCurrent.
	 */
	protected void displaySettings(DserverTableRow dserver){
		
		dserverCurrent = dserver;
		
		ckMulticastEnabled.setSelected(dserver.getMulticastEnabled());
		
		ntfTimeoutMtftpListen.setLong(dserver.getTransTimeoutSecMtftpClntListen());
		ntfTimeoutMtftpDelay.setLong(dserver.getTransTimeoutSecMtftpClntDelay());
		
		ipMtftpStart.setText(dserver.getMtftpIpRangeStart());
		ntfMtftpPool.setLong(dserver.getMtftpPoolSize());
		ntfMtftpPort.setLong(dserver.getMtftpPortNumber());
		
		ntfMtftpServerPort.setLong(dserver.getMtftpServerPort());
		ntfMtftpServerPortRange.setLong(dserver.getMtftpServerPortRange());
		
		ntfMtftpGetBlocksize.setLong(dserver.getBlocksizeMtftpGet());
		ntfMtftpPutBlocksize.setLong(dserver.getBlocksizeMtftpPut());

	}
	
	
	public void setupPageData(){
		// Shows a freshly constructed row, so the controls display whatever defaults that
		// constructor sets.
		displaySettings(new DserverTableRow());
	}
	
	/**
	 * Checks run in a fixed order and only the first failure is reported. For example, MTFTP port
	 * 69 returns the port message even if other fields are also invalid. A null result means every
	 * check passed.
	 */
	public Object isValidationOK(){
		
		String error = null;
		
		if(outOfRangeCheck(ntfMtftpPort.getLong(),70,65535)){ // port must be >=70
			error = nlsBundle.getMessage("Invalid_msgMtfpPort");
		}else if(ntfMtftpPort.getLong() == dataManager.mainPanel.connectionsPanel.ntfHttpPort.getLong()){
			error = nlsBundle.getMessage("Invalid_msgSamePorts");
		}else if (outOfRangeCheck(ntfMtftpPool.getLong(),10,255)){
			error = nlsBundle.getMessage("Invalid_msgMtftpPoolSize");			
		}else if (!DserverDataManager.validMcastStartIp(ipMtftpStart.getText())){
			error = nlsBundle.getMessage("Invalid_msgMtfpIp");			
		}else if(outOfRangeCheck(ntfMtftpServerPort.getLong(),4016,65535)){ // port must be >= 4016
			error = nlsBundle.getMessage("Invalid_msgMtftpServerPort");
		}else if(outOfRangeCheck(ntfMtftpServerPortRange.getLong(),10,1000)){ 
			error = nlsBundle.getMessage("Invalid_msgMtftpServerPortRange");			
		}else if(outOfRangeCheck(ntfMtftpGetBlocksize.getLong(),512,8192)){ 
			error = nlsBundle.getMessage("Invalid_msgMtftpGetBlocksize");			
		}else if(outOfRangeCheck(ntfMtftpPutBlocksize.getLong(),512,2560)){ 
			error = nlsBundle.getMessage("Invalid_msgMtftpPutBlocksize");			
		}else if ((ntfMtftpPutBlocksize.getLong() % 512 != 0) || (ntfMtftpGetBlocksize.getLong() % 512 !=0) ){ 
			error = nlsBundle.getMessage("Invalid_msgMtftpBlocksizeMultiple");	
		}else if (ntfTimeoutMtftpListen.getLong() <=0){ 
			error = nlsBundle.getMessage("Invalid_msgTimeoutMtftpListen");			
		}else if (ntfTimeoutMtftpDelay.getLong() <=0){ 
			error = nlsBundle.getMessage("Invalid_msgTimeoutMtftpDelay");		
		}
		
		return error;
	}
	
	/**
	 * Bounds are inclusive: with min 70 and max 65535, both 70 and 65535 pass, while 69 returns
	 * true.
	 */
	public boolean outOfRangeCheck(long value, long min, long max){
		
		boolean error = false;
		
		if(value < min || value > max)
				error = true;
		
		return error;
	}
	
	/**
	 * Returns true at the first difference between the row and the controls, checking IP start,
	 * pool size, port, server port, port range and enabled flag. Timeouts and block sizes are not
	 * compared, so changing only those returns false. The row's IP start must be non-null, or
	 * equals throws.
	 */
	public boolean isRestartableChange(DserverTableRow dserver){
		
		boolean restart = false;
				
		if (!dserver.getMtftpIpRangeStart().equals( ipMtftpStart.getText()))
			restart = true;
		else if (dserver.getMtftpPoolSize() != ntfMtftpPool.getLong())
			restart = true;
		else if (dserver.getMtftpPortNumber() != ntfMtftpPort.getLong())
			restart = true;
		else if (dserver.getMtftpServerPort() != ntfMtftpServerPort.getLong())
			restart = true;
		else if (dserver.getMtftpServerPortRange() != ntfMtftpServerPortRange.getLong())
			restart = true;
		else if (dserver.getMulticastEnabled() != ckMulticastEnabled.isSelected())
			restart = true;
		
		return restart;
		
	}
	
	public DserverMulticastPanel(DserverDataManager manager){
		
		// The base constructor must set the inherited containingFrame, which is read on the next
		// line.
		super(manager.templateManager);
		
		dataManager = manager;
		
		// Must come before setupPanel, because every panel builder reads rdmColor.
		rdmColor = new RdmColor(containingFrame.getTaskActivator().getMainConsole().getWindowAttributes());
		
		
		setupPanel();
	}
	

	
	
}
