package com.ibm.rdm.tools.wakeuptool;

import com.ibm.rdm.uicontrols.IntegerSpinner;
import com.tivoli.twg.console.TWGMainGUI;
import com.tivoli.twg.console.TWGTaskFrame;
import com.tivoli.twg.engine.UserNotAuthorizedException;
import com.tivoli.twg.filetransfer.FSServer;
import com.tivoli.twg.filetransfer.FTException;
import com.tivoli.twg.filetransfer.FileSource;
import com.tivoli.twg.guilibs.ImageLabel;
import com.tivoli.twg.guilibs.TWGFileDialog;
import com.tivoli.twg.guilibs.WindowAttributeEvent;
import com.tivoli.twg.guilibs.WindowAttributeListener;
import com.tivoli.twg.guilibs.WindowAttributes;
import com.tivoli.twg.libs.ServiceNode;
import com.tivoli.twg.libs.ServiceNodeException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 *	WakeupPanel is the main GUI for the Wakeup Tool.  It is a swing component that implements
 *	all of the GUI functionality of the wakeup tool.
 *	<p>
 *	WakeupPanel processes several user actions such as adding mac address, importing file,
 *	removing mac addresses, and starting wakes.  It handles viewing of the system list and
 *	selection options.  It displays status of wakes and a status indicator during them.
 *	<p>
 *	The API to this is WakeupPanel(frame) and WakeupPanel.addSystem(mac,broadcastaddress).
 */

public class WakeupPanel extends JPanel implements WindowAttributeListener
{
	  /** The return code for the interface defining a "success" state */
	  static final public int	ERR_NO_ERROR = 0;
	  /** The return code for the interface defining an "invalid MAC address" value */
	  static final public int	ERR_INVALID_MAC = 1;
  	/** The return code for the interface defining an "invalid network address" value */
	  static final public int	ERR_INVALID_ADDR = 2;
  	/** The return code for the interface defining an "invalid subnet mask" value */
	  static final public int	ERR_INVALID_SUBNET = 3;
  	/** The return code for the interface defining an "invalid multicast address" value */
 	  static final public int ERR_MULTICAST_NOT_VALID = 4;
  	/** The return code for a failure creating the broadcast address */
	  static final public int	ERR_CREATING_BROADCAST_ADDR = 5;
  	/** The return code for network directed broadcast failed */
 	static final public int ERR_NET_DIRECTED_FAILED = 6;
  	/** The return code for a failed send */
 	static final public int ERR_SEND_FAILED = 7;
    /** The return code for an invalid arguments value received */
 	static final public int ERR_INVALID_ARGS = 8;
    /** The return code for an import failure */
      static final public int ERR_IMPORT_FAILED = 9;

    /** The maximum number of retry attempts */
	  static final int MAX_RETRIES = 300;

	/** The default file filter of the import file dialog */
	public static final String DEFAULT_FILE_EXTENSION = "*.txt";

	private static ServiceNode sn = null;
	/** The resource bundle used to internationalize the components used in this program.
	 *  Use this bundle to get the text for any labels in the components.
	 **/
	ResourceBundle	rc;
	/** The default table model for the systems list */
	DefaultTableModel model;
	/** The displayed systems table */
	JTable	table;
	/** The filename to import text field */
	JTextField	tfName;
	/** The broadcast address text field */
	JTextField	tfBroadcast;
	/** The MAC address text field */
	JTextField	tfMac;
	/** The cancel processing button */
	JButton	jbCancel;
	/** The dialog help button */
	JButton	jbHelp;
    /** The remove selected systems button */
	JButton	jbRemove;
    /** The add system button */
	JButton	jbAddMac;
  	/** The import file button */
	JButton	jbImportFile;
	/** The do wake now (send packet) button */
	JButton	jbStartWake;
	/** The browse for import file button */
	JButton	jbBrowse;
	private JPanel sourcePanel;
	private JPanel importPanel;

	/** The retry count */
	IntegerSpinner	spinRetries;
	/** The icon image of the PMO */
	ImageIcon	pmoIcon;
	/** The icon image of the task frame icon */
	ImageIcon	taskIcon;
	/** The action listener for menu actions (cancel here) */
	ActionListener listener;
	/** The frame that this panel is within */
	Frame frame;
	/** Thread for sending wakes */
	Thread wakeThread;
	/** The location the file to import was chosen from */
	int fileLocation;
	/* The message ID of an outgoing message */
	long msgId;
	/**
	 *    The main Director console
	 *	This is used to detect attribute change 
	 */
	private TWGMainGUI directorConsole;


	/*
	* cleanup - this released and destroys the panel 
	*/
	public void cleanup()
	{
	       DBG.DEBUG_PRINT("WakeupPanel cleanup\n");
		// These keystrokes must match the ones registered in the constructor exactly, or the
		// bindings stay on the table and the panel.
		table.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
		table.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false));
          	// A running wake is cancelled on the server and the local thread is interrupted, so
          	// the send does not outlive the panel.
          	if (wakeThread != null && wakeThread.isAlive())
          	{
				// interrupt the Wake thread - we didn't complete it
           		SendCancel(msgId);
           		wakeThread.interrupt();
           	}

           	// Help registrations are removed only when the constructor added them, which happens
           	// only for a TWGTaskFrame.
           	if (frame instanceof TWGTaskFrame)
           	{
           		TWGTaskFrame	tf = (TWGTaskFrame)frame;

           		tf.getHelpContext().removeHelp(jbHelp);
           		tf.getHelpContext().removeHelp(this);
           	}
	}


	
	/*
	*	handleCancel - this routine does processing necessary when the cancel GUI
	*	event occurs.
	*/
	void handleCancel()
	{
	       DBG.DEBUG_PRINT("WakeupPanel handleCancel\n");

		ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "WakeupPanelCancel");

		// The outside listener hears about Cancel first. The command string "WakeupPanelCancel"
		// lets it tell this event apart from others.
		if (listener != null)
			listener.actionPerformed(ae);

		if (wakeThread != null && wakeThread.isAlive())
		{
			// interrupt the Wake thread - we didn't complete it
			SendCancel(msgId);
			wakeThread.interrupt();
		}
	}


	/**
	*	getDefaultBroadcastAddress -  The broadcast address that import uses for a line without
	*	one, and that the broadcast field starts at: the setting wakeuptool.broadcast, the limited
	*	broadcast address by default.
	*/
	private static String getDefaultBroadcastAddress()
	{
		return System.getProperty("wakeuptool.broadcast", "255.255.255.255");
	}


	/**
	*	isValidMac -  Validates that the format of the mac address is correct.
	*	<p>
	*	@param mac the mac address to validate
	*	@return	boolean - true if valid, otherwise false
	*	@see WakeupPanel
	*/
	boolean isValidMac(String mac)
	{
		DBG.DEBUG_PRINT("WakeupPanel isValidMac\n");

		// A MAC must be exactly 12 hex digits with no separators. For example, "0011AABBccdd"
		// passes and "00-11-AA-BB-CC-DD" fails.
		if (mac.length() != 12)
			return false;

		for (int i=0; i<mac.length(); i++)
		{
			char c = mac.charAt(i);

			if (	(Character.isDigit(c))
				||	(c >= 'a' && c <= 'f')		// allow hex chars
				||	(c >= 'A' && c <= 'F')		// allow hex chars
			)
				continue;

			return false;
		}

		return true;
	}
		

	/**
	*	isValidIP -  Validates that the format of the IP address is correct.
	*	<p>
	*	@param ip the ip address to validate
	*	@return	boolean - true if valid, otherwise false
	*	@see WakeupPanel
	*/
	boolean isValidIP(String ip)
	{
		DBG.DEBUG_PRINT("WakeupPanel isValidIP\n");

		// four numbers of up to three digits and three "." make at most 15 characters
		if (ip.length() > 15)
			return false;

		int numDots = 0;
	
		// there must be 3 dots and nothing but numbers and dots
		for (int i=0; i<ip.length(); i++)
		{
			char c = ip.charAt(i);
			
			if (Character.isDigit(c) || c == '.')
			{
				if (c == '.')
					numDots++;
			}
			else
				return false;
		}

		if (numDots != 3)
			return false;

		// there must be four numbers between "." and each of them must be between 0 and 255
		int index = 0;

		for (int i=0; i<4; i++)
		{
			// find the next period
			int endIndex = ip.indexOf('.', index);

			if (endIndex == -1)			// no more "."s in a valid one so go to end of string
				endIndex = ip.length();

			int len = endIndex - index;

			if (len < 1)				// catch leading ".", "..", "...."s
				return false;
	
			// The character loop above allows only digits and dots, so each part has no sign and
			// parseInt sees only digits.
			String part = ip.substring(index, endIndex);
	
			int num = Integer.parseInt(part);

			if (num < 0 || num > 0xff)		// catch numbers over 255
				return false;

			index = endIndex + 1;			// skip the period
		}

		// use this as a well-known way to validate names and numbers!
		try
		{
			// The syntax checks above have already passed, so this call only confirms that the
			// platform accepts the dotted literal.
			InetAddress.getByName(ip);
		}

		catch (UnknownHostException uhe)
		{
			return false;
		}

		return true;
	}


	/*
	*	handleAddMac - called when the add mac address button is pressed.  This
	*	will validate the mac address and add it to the list of systems to wake
	*	up.
	*/
	void handleAddMac()
	{
		DBG.DEBUG_PRINT("WakeupPanel handleAddMac\n");

		// get the text
		String mac = tfMac.getText();

		String bc = tfBroadcast.getText();

		if (!isValidMac(mac))
		{
			JOptionPane.showMessageDialog(this, 
										  	getTextRC("Invalid MAC Address"),
											getTextRC("Error"),
											JOptionPane.ERROR_MESSAGE);
			return;
		}

		if (!isValidIP(bc))
		{
			JOptionPane.showMessageDialog(this,
										  	getTextRC("Invalid Broadcast Address"),
										  	getTextRC("Error"),
										  	JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Only the MAC field is cleared. The broadcast address stays for the next entry.
		tfMac.setText("");

		Vector v = new Vector();
		v.add(new JLabel(mac.toUpperCase(), pmoIcon, JLabel.LEFT));
		v.add(bc);
		v.add("Unknown");
		// New systems always go at the end. The third value, "Unknown", is the initial status.
		model.insertRow(model.getRowCount(), v);
		
		// After an insert the count is always above zero, so Send Wakeups becomes enabled whenever
		// a system is added.
		if (model.getRowCount() > 0)
			jbStartWake.setEnabled(true);
	}

	/**
	*	addSystem - this routine can be used by the using application to add a system to
	*	this panel outside the GUI interaction.  This routine validates the MAC and broadcast
	*	address, and adds this to the list of systems that can be woken up.
	*	<p>
	*	@param mac the MAC address to add
	*	@param bc the broadcast address to add
	*	@see WakeupPanel
	*/
	public void addSystem(String mac, String bc)
	{
		DBG.DEBUG_PRINT("WakeupPanel addSystem\n");

		// validate mac
		if (!isValidMac(mac))
			return;

		// validate broadcast ip
		if (!isValidIP(bc))
			return;
	
		Vector v = new Vector();
		v.add(new JLabel(mac.toUpperCase(), pmoIcon, JLabel.LEFT));
		v.add(bc);
		v.add("Unknown");
		model.insertRow(model.getRowCount(), v);
		
		if (model.getRowCount() > 0)
			jbStartWake.setEnabled(true);
	}
	

	/*
	*	handleImport - implements the functionality when the user presses the
	*	Import file button.  It validates that the file is accessible and that
	*	the file format is correct.  It also adds the mac addresses and broadcast
	*	addresses into the list of systems to wake up.
	*/ 
	void handleImport()
	{
		DBG.DEBUG_PRINT("WakeupPanel handleImport\n");
		String fileName = tfName.getText();
		
		try
		{
			int error = ERR_NO_ERROR;
			
			// location 1 is a file on the server
			if (fileLocation == 1)
			{
				FileSource fs = new FSServer(true);
				InputStream is = fs.getInputStream(fileName);
				error = readInput(new BufferedReader(new InputStreamReader(is)));
				is.close();
				is = null;
			}
			else
			{
				FileReader fr = new FileReader(fileName);
				error = readInput(new BufferedReader(fr));
				fr.close();
			}
			
			// was there an error reading a line?
			if (error != ERR_NO_ERROR)
			{
		            JOptionPane.showMessageDialog(this,
		                getTextRC("Failure while parsing import file"),
		                getTextRC("Error"), JOptionPane.ERROR_MESSAGE);
			    return;
			}
		}
		
		catch (UserNotAuthorizedException ue)
		{
            JOptionPane.showMessageDialog(this,
                getTextRC("Not authorized to open import file on server"),
                getTextRC("Error"), JOptionPane.ERROR_MESSAGE);
                return;
		}
		
		catch (FTException fe)
		{
            JOptionPane.showMessageDialog(this,
                getTextRC("Error opening import file on server"),
                getTextRC("Error"), JOptionPane.ERROR_MESSAGE);
                return;
		}
		
		catch (IOException ie)
		{
            JOptionPane.showMessageDialog(this,
                getTextRC("Error opening import file on console"),
                getTextRC("Error"), JOptionPane.ERROR_MESSAGE);
                return;
		}
		
		// The name is cleared only after a successful read, which also disables Import through the
		// document listener.
		tfName.setText("");
		if (model.getRowCount() > 0)
			jbStartWake.setEnabled(true);
	}


	/*
	*	handleRemove - this routine handles the event when the remove from list button
	*	is pressed.  It removes the selected item from the table of systems to wake.
	*/
	void handleRemove()
	{
		DBG.DEBUG_PRINT("WakeupPanel handleRemove\n");
		
		int[] rows = table.getSelectedRows();
		
		// Rows are removed from the highest selected index down, so each removal leaves the lower
		// indices that are still to be removed pointing at the same rows.
		for (int i=rows.length-1; i>=0; i--)
		{
			model.removeRow(rows[i]);
		}
		
		table.clearSelection();
		jbRemove.setEnabled(false);
		
		if (model.getRowCount() == 0)
			jbStartWake.setEnabled(false);
	}


	/*
	*	handleCopy - this routine handles when the copy event occurs.  It writes a
	*	string representation of all of the selected rows into the system clipboard,
	*	ready to be pasted into another application.
	*/
	void handleCopy()
	{
		DBG.DEBUG_PRINT("WakeupPanel handleCopy\n");

		// A temporary text area is used so that its copy() puts the "MAC address" lines on the
		// system clipboard.
		JTextArea jt = new JTextArea();
		Vector data = model.getDataVector();
		int[] sels = table.getSelectedRows();

		for (int i=0; i<sels.length; i++)
		{
			Vector v = (Vector)data.elementAt(sels[i]);
			jt.append(((JLabel)v.elementAt(0)).getText());
			jt.append(" ");
			jt.append((String)v.elementAt(1));
			jt.append("\n");
		}

		jt.selectAll();
		jt.copy();
		jt = null;
	}


	/*
	*	handleBrowse - this routine handles the event when the browse for import file
	*	button is pressed.  It calls the file browse dialog (TWGFileDialog) and returns
	*	the filename chosen by the end-user.  The filename is then entered into the filename
	*	to import text field so that the user can see what filename he/she chose.
	*/
	void handleBrowse()
	{
		DBG.DEBUG_PRINT("WakeupPanel handleBrowse\n");
		TWGFileDialog fileOpenDialog = new TWGFileDialog(frame, getTextRC("Import File"), 1);
		fileOpenDialog.setInitialFileFilter(DEFAULT_FILE_EXTENSION);
		fileOpenDialog.setFileFilterChangeable(true);
		fileOpenDialog.setInitialFileSource(0);
		fileOpenDialog.setLocationChangeable(true);
		fileOpenDialog.setFilenameEditable(true);
		fileOpenDialog.showExistsWarning(false);
		fileOpenDialog.setVisible(true);
		
		// the user pressed cancel so do nothing
		if (fileOpenDialog.getFile() == null || fileOpenDialog.getDirectory() == null)
		{
			return;
		}
		String bufDir = fileOpenDialog.getDirectory();
		
		// make sure this is fully qualified
		if (!bufDir.endsWith(File.separatorChar + ""))
		{
			bufDir += File.separatorChar;
		}
		
		String fileName = bufDir + fileOpenDialog.getFile();
		// The source location is remembered so that handleImport knows whether to read from the
		// server or the console.
		fileLocation = fileOpenDialog.getSourceLocation();
		tfName.setText(fileName);
	}


	/*
	*	handleSelect - this method handles the event where a row in the table of systems is
	*	selected.  When a row is selected then the button for remove from list is enabled.
	*/
	void handleSelect()
	{
		DBG.DEBUG_PRINT("WakeupPanel handleSelect\n");

		// Remove is enabled only while at least one row is selected.
		if (table.getSelectedRowCount() > 0)
		{
			jbRemove.setEnabled(true);
		}
		else
		{
			jbRemove.setEnabled(false);
		}
	}


	/**
	*	setActionListener - this method can be called to set the action listener within this
	*	swing component.  This may be used by an outside action listener to receive some of
	*	the events that the WakeupPanel receives.  If an action listener was given then that
	*	listener could use the action command to detect the cancel button press.
	*	<p>
	*	@param al the action listener that will receive actionPerformed() notifications
	*	@see WakeupPanel
	*/
	public void setActionListener(ActionListener al)
	{
		DBG.DEBUG_PRINT("WakeupPanel setActionListener\n");

		listener = al;
	}


	/*
	*	readInput - this routine is called when reading a systems list from a file.
	*	An import file has one line per system.  Each line contains the mac address
	*	and following that is either a broadcast address or a network address and
	*	subnet mask.  If a network address and subnet mask are given then the routine
	*	creates a net-directed broadcast address from that and adds that to the list
	*	of systems to wake.  It also validates that the mac address and broadcast
	*	values are valid formats.  The broadcast address and mask are checked to be
	*	the correct format so they can be translated into the broadcast address.
	*
	*	If an error occurs then this returns an error code.
	*/
	int readInput(BufferedReader in)
		throws IOException
	{
		DBG.DEBUG_PRINT("WakeupPanel readInput\n");
		String buf;
		
		while (true)
		{
			buf = null;
			String mac = null;
			String bc = null;
			String subnet = null;
			
			buf = in.readLine();
			
			if (buf == null)
				break;

			// get rid of leading and trailing spaces
			buf = buf.trim();

			// Blank lines and lines holding only whitespace are skipped rather than reported as
			// errors.
			if (buf.equals(""))
				continue;

			// split the line into tokens to determine if it is valid
			StringReader sr = new StringReader(buf);
			StreamTokenizer st = new StreamTokenizer(sr);
			st.resetSyntax();
		
			st.wordChars('a', 'f');			// mac address characters
			st.wordChars('A', 'F');			// mac address characters
			st.whitespaceChars(0x0, 0x20);		// non-displayable characters/white space
			st.wordChars('.', '.');			// ip address characters
			st.wordChars('0', '9');			// ip address characters
		
			int type = st.nextToken();

			if (type == StreamTokenizer.TT_WORD)
			{
				mac = st.sval;
			}
			
			if (type == StreamTokenizer.TT_NUMBER)
			{
				mac = "" + st.nval;
			}
			
			type = st.nextToken();
		
			if (type == StreamTokenizer.TT_WORD)
			{
				bc = st.sval;
			}

			if (type == StreamTokenizer.TT_NUMBER)
			{
				mac = st.sval;
			}

			type = st.nextToken();
		
			if (type == StreamTokenizer.TT_WORD)
			{
				subnet = st.sval;
			}
		
			// must have a mac and so verify that
			if (mac == null || !isValidMac(mac))
				return ERR_INVALID_MAC;
		
			// default broadcast address: the setting wakeuptool.broadcast, the limited broadcast address by default
			String broadcastAddr = getDefaultBroadcastAddress(); 

			// A line with a MAC and one address uses that address as given. A line with a MAC, an
			// address and a mask gets a net-directed broadcast address computed from them. A line
			// with only a MAC keeps the default above.
			if (bc != null && subnet == null)
			{
				broadcastAddr = bc;
				if (!isValidIP(broadcastAddr))
					return ERR_INVALID_ADDR;
			}
			else
			{
				if (bc != null && subnet != null)
				{
					// check valid ip
					if (!isValidIP(bc))
						return ERR_INVALID_ADDR;

					InetAddress ia = null;
		
					try
					{
						ia = InetAddress.getByName(bc);
					}
					catch (UnknownHostException uhe)
					{
						return ERR_INVALID_ADDR;
					}
						
					// check the subnet address
					if (!isValidIP(subnet))
						return ERR_INVALID_SUBNET;
									
					InetAddress mask;
					try
					{
						mask = InetAddress.getByName(subnet);
					}
					catch (UnknownHostException he)
					{
						return ERR_INVALID_SUBNET;
					}
									
					if (ia.isMulticastAddress())
					{
						return ERR_MULTICAST_NOT_VALID;
					}

					// ip addresses have four values - need to bit-or to get the 
					// broadcast address
					String s = "";
					byte[] addr = ia.getAddress();
					byte[] submask = mask.getAddress();
					int val;
						
					for (int i=0; i<addr.length; i++)
					{
						val = ~submask[i];
						addr[i] |= val; // directed broadcasting
						// Java bytes are signed, so 255 is held as -1. Adding 256 to a negative
						// byte gives the unsigned 0..255 value that is printed in the dotted
						// string.
						val = (addr[i] < 0)?addr[i] + 256:addr[i];

						if (i == (addr.length - 1))
							s = s + Integer.toString(val);
						else
							s = s + Integer.toString(val) + '.';
					}

					broadcastAddr = s;				
				}
			}
		
			Vector v = new Vector();
			v.add(new JLabel(mac.toUpperCase(), pmoIcon, JLabel.LEFT));
			v.add(broadcastAddr);
			v.add("Unknown");
			model.insertRow(model.getRowCount(), v);
		}

		return ERR_NO_ERROR;
	}


	/*
	*	handleWake - this routine does the main module processing when the
	*	wake button is pressed.  It creates a wake thread to send the wake
	*	command so that the GUI is not tied up waiting for it to return.
	*	The wake thread will re-enable everything when it completes.
	*	If a wake thread is already running, a cancel is sent instead.
	*/
	void handleWake()
	{
		DBG.DEBUG_PRINT("WakeupPanel handleWake\n");

		// While a wake is running, the same button acts as "Stop Waking". It sends a cancel for
		// the current message id instead of starting a second thread.
		if (wakeThread != null && wakeThread.isAlive())
		{
			SendCancel(msgId);
           	return;
		}

		if (frame instanceof TWGTaskFrame)
		{
			TWGTaskFrame	tf = (TWGTaskFrame)frame;
				
			tf.setStatusText(getTextRC("Waking..."));
			tf.startStatusIndicator();
			jbStartWake.setText(getTextRC("Stop Waking"));

			// construct a message id
			msgId = System.currentTimeMillis();
		}
		
		// collect the vector of systems
		final Vector sys = model.getDataVector();

		// The row vector is the model's own data vector, not a copy. Changing the table while the
		// thread runs changes what this loop reads. The thread only builds plain string arrays and
		// sends one command, then restores the button and status.
		wakeThread = new Thread("WakeThread")
		{
			final public void run()
			{
				// bundle up the vector into mac and address lists
				String[] macList = new String[sys.size()];
				String[] addrList = new String[sys.size()];

				for (int i=0; i<sys.size(); i++)
				{
					Vector v = (Vector)sys.elementAt(i);
					
					String mac = ((JLabel)v.elementAt(0)).getText();
					macList[i] = mac;
					String addr = (String)v.elementAt(1);
					addrList[i] = addr;

					DBG.DEBUG_PRINT("Wake: |" + mac + "| |" + addr + "|\n");
				}

				// send the wake command
			    DBG.DEBUG_PRINT("Sending wakes, msgId = " + msgId + "...\n");
				int err = WakeupPanel.this.SendWakeOnLan(macList, addrList, spinRetries.getValue(), msgId);
				DBG.DEBUG_PRINT("Wakes complete, status=" + err + '\n');

				// log the result of the wakes
				if (err != ERR_NO_ERROR)
				{
					DBG.DEBUG_PRINT("Wake failed\n");

					switch (err)
					{
						case ERR_INVALID_MAC:
							DBG.DEBUG_PRINT("Invalid MAC Address \n");
							break;
						case ERR_INVALID_ADDR:
							DBG.DEBUG_PRINT("Cannot locate host \n");
							break;
						case ERR_INVALID_SUBNET:
							DBG.DEBUG_PRINT("Invalid subnet mask \n");
							break;
						case ERR_MULTICAST_NOT_VALID:
							DBG.DEBUG_PRINT("Multicast address not valid \n");
							break;
						case ERR_CREATING_BROADCAST_ADDR:
							DBG.DEBUG_PRINT("Failed to create broadcast address \n");
							break;
						case ERR_NET_DIRECTED_FAILED:
							DBG.DEBUG_PRINT("Cannot create net-directed broadcast\n");
							break;
						case ERR_SEND_FAILED:
							DBG.DEBUG_PRINT("Network error -- send failed\n");
							break;
						case ERR_INVALID_ARGS:
							DBG.DEBUG_PRINT("Invalid arguments -- both IP Address and Submask must be specified\n");
							break;
						default:
							DBG.DEBUG_PRINT("SendWakeOnLan() -- Unknown error " + err + '\n');
					}
				}
				else
				{
					DBG.DEBUG_PRINT("Wakes sent successfully\n");
				}

				// re-enable the wake button
				jbStartWake.setEnabled(true);

				if (frame instanceof TWGTaskFrame)
				{
					DBG.DEBUG_PRINT("Stopping wake indicator\n");
					TWGTaskFrame	tf = (TWGTaskFrame)frame;
					tf.setStatusText(getTextRC("Ready"));
					tf.stopStatusIndicator();
					jbStartWake.setText(getTextRC("Send Wakeups"));
				}
			}
		};

		wakeThread.start();
	}

	/**
	 * Sends a cancel command carrying the id of the wake to stop. It returns the command's return
	 * code, or -1 if sending threw. After a failure the service node is closed.
	 */
	int SendCancel(long msgId)
	{
            DBG.DEBUG_PRINT("WakeupPanel SendCancel\n");
            try {
                WakeupCommand c = new WakeupCommand(msgId);
                sn.SendCommand(c);
       
                return (int) c.ReturnCode();
            }
            catch (Exception e) {
                DBG.DEBUG_PRINT(e + "\n");
                try {
                    sn.Close();
                }
                catch (ServiceNodeException see) {
                	DBG.DEBUG_PRINT(see + "\n");
                }
                return -1;
            }
	}

	/**
	 * Sends one command holding all the MACs and addresses in matching order, plus the retry count
	 * and message id. It returns the command's return code, compared against the ERR_ constants,
	 * or -1 if sending threw. After a failure the service node is closed.
	 */
	int SendWakeOnLan(String[] macList, String[] addrList, int retries, long msgId)
	{
            DBG.DEBUG_PRINT("WakeupPanel SendWakeOnLan\n");
            try {
                WakeupCommand c = new WakeupCommand(macList, addrList, retries, msgId);
                sn.SendCommand(c);
       
                return (int) c.ReturnCode();
            }
            catch (Exception e) {
                DBG.DEBUG_PRINT(e + "\n");
                try {
                    sn.Close();
                }
                catch (ServiceNodeException see) {
                	DBG.DEBUG_PRINT(see + "\n");
                }
                return -1;
            }
	}

	String getTextRC(String key)
	{
		DBG.DEBUG_PRINT("WakeupPanel getTextRC\n");

		String s = "";

		try
		{
			// Keys are prefixed with "wol." and spaces become underscores. For example, "Invalid
			// MAC Address" is looked up as "wol.Invalid_MAC_Address". A missing key falls back to
			// the key text itself, so the English text is shown.
			s = rc.getString(("wol." + key.replace(' ', '_') ));
		}
		catch (MissingResourceException mre)
		{
			s = key;
			DBG.DEBUG_PRINT("MissingResourceException: " + mre + '\n');
		}

		return s;
	}


	/*
	*	createActionListener - this routine will help this panel get action listeners.
	*	It supports Jbuttons, JComboBoxes and JTextFields.  It can be extended to add
	*	more component types if necessary.
	*
	*	When the action listener is created it sets up the default actionPerformed()
	*	routine because the code will be similarly implemented for the buttons.  Basically
	*	the actionPerformed() routine calls the handler for each button.
	*/
	ActionListener createActionListener(JComponent c)
	{
		DBG.DEBUG_PRINT("WakeupPanel createActionListener\n");

		// use default implementation
		ActionListener al = new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				// A single dispatcher is shared by all components. The action command string
				// chooses the handler, and unknown commands such as "help" do nothing here.
				if (e.getActionCommand().equals("cancel"))
				{
					WakeupPanel.this.handleCancel();
				}
                else if (e.getActionCommand().equals("addmac"))
				{
					WakeupPanel.this.handleAddMac();
				}
				else if (e.getActionCommand().equals("browse"))
				{
					WakeupPanel.this.handleBrowse();
				}
				else if (e.getActionCommand().equals("import"))
				{
					WakeupPanel.this.handleImport();
				}
				else if (e.getActionCommand().equals("remove"))
				{
					WakeupPanel.this.handleRemove();
				}
				else if (e.getActionCommand().equals("wake"))
				{
					WakeupPanel.this.handleWake();
				}					
				else if (e.getActionCommand().equals("copy"))
				{
					WakeupPanel.this.handleCopy();
				}					
			}
		};

		// The listener is attached only to buttons, combo boxes and text fields. For other
		// components, such as the table, the caller must register the returned listener itself.
		if (c instanceof JButton)
		{
			((JButton)c).addActionListener(al);
		}
		else if (c instanceof JComboBox)
		{
			((JComboBox)c).addActionListener(al);
		}
		else if (c instanceof JTextField)
		{
			((JTextField)c).addActionListener(al);
		}
				
		return al;
	}

   /*
	*	setDisplayedMnemonic - validates the character is in the text being
	*	displayed and then sets the mnemonic for the component.
	*/
	void setDisplayedMnemonic(JComponent c, char mn)
	{
		DBG.DEBUG_PRINT("WakeupPanel setDisplayedMnemonic\n");

		// make sure the string has the mnemonic and then get it out
		String mneString = ("" + mn).toUpperCase();
		// The mnemonic is always uppercased before matching against uppercased text. If the letter
		// does not appear, the text is replaced by an uppercased copy prefixed with the letter.
		// For example, 'o' with "Broadcast Address" matches, while 'x' would give "(X) BROADCAST
		// ADDRESS".
		char mne = mneString.charAt(0);
				
		if (c instanceof JButton)
		{
			JButton jb = (JButton)c;
			String text = jb.getText().toUpperCase();

			if (text.indexOf(mne) == -1)
				jb.setText("(" + mne + ") " + text);

			jb.setMnemonic(mne);
		}
		else if (c instanceof JLabel)
		{
		
			JLabel jl = (JLabel)c;
			String text = jl.getText().toUpperCase();
				
			if (text.indexOf(mne) == -1)
				jl.setText("(" + mne + ") " + text);

			jl.setDisplayedMnemonic(mne);
		}
	}


	/***** Window Attribute Interfaces Implementations ****************************************/
	/**
	 * Notification from the window attribute event broadcaster that we need to reset our
	 * colors and fonts to a new set
	 * 
	 * @param	e	the window attribute event
	 */
	public void windowAttributesChanged(WindowAttributeEvent e) {
		  DBG.DEBUG_PRINT("WakeupPanel windowAttributesChanged\n");

	      	updateWithNewAttributes(e.getWindowAttributes());
  	 }

	/**
	 * Applies the given colors and fonts to this panel and its sub panels
	 * 
	 * @param	wa	the window attributes to apply
	 */
	 public void updateWithNewAttributes(WindowAttributes wa)
	 {
		DBG.DEBUG_PRINT("WakeupPanel updateWithNewAttributes\n");

		JComponent[]		  		rcdtComponents = new JComponent[0] ;
		ImageLabel[] 		        imgLabels = new ImageLabel[0] ;
		
		// Only this panel and its two titled sub-panels are recoloured. The other component arrays
		// are left empty.
		javax.swing.JComponent[]	twgComponents = {
			this ,  sourcePanel , importPanel
		};
               DBG.DEBUG_PRINT("WakeupPanel  updateWithNewAttributes this/sourcePanel/importPanel="
 					+this+"/"+sourcePanel+"/"+importPanel+"\n");

		wa.applyColors(rcdtComponents , imgLabels ,	twgComponents) ;
             DBG.DEBUG_PRINT("WakeupPanel  updateWithNewAttributes\n");
	     // Invalidating, validating and repainting makes the new fonts resize and redraw the
	     // layout at once.
	     this.invalidate();
	     this.validate() ;
	     this.repaint() ;
		  
	 }
	/************************************************************************************************/



	public WakeupPanel(Frame tf)
	{
		rc = ResourceBundle.getBundle("com.ibm.rdm.tools.wakeuptool.WakeupToolResources");
		DBG.logfile = "TWGRAS";
    	    DBG.DEBUG_PRINT("WakeupPanel Constructor \n");

		// Create unique ServiceNode name
		try {
			// The current time makes the service node name unique per panel. The node is held in a
			// static field, so a newer panel replaces the node that earlier ones use.
			sn = new ServiceNode("WakeupPanelServiceNode" + String.valueOf(System.currentTimeMillis()));
		}
		catch (Exception ex) {
			DBG.DEBUG_PRINT("WakeupPanel: Exception encountered while creating service node\n");
			ex.printStackTrace();
		}

		pmoIcon = null;
		taskIcon = null;

		fileLocation = 0;

		// try a load of the icons from the installed area
		try
		{
			// load the pmoIcon
			InputStream is = getClass().getResourceAsStream("images/computer.gif");
			// Each icon is read with a single read sized by available(). If either resource is
			// missing, the exception leaves the icon null and only the failure is logged.
			byte[] data = new byte[is.available()];
			is.read(data);
			pmoIcon = new ImageIcon(data);

			// load the taskIcon
			is = getClass().getResourceAsStream("images/wakeicon16.gif");
			data = new byte[is.available()];
			is.read(data);
			taskIcon = new ImageIcon(data);
		}

		catch (Exception e)
		{
			DBG.DEBUG_PRINT("WakeupPanel Constructor - failed to load icons, " + e + '\n');
		}

		jbHelp = new JButton(getTextRC("Help"));
		// The first character of the localized HelpHK text becomes the Help mnemonic.
		jbHelp.setMnemonic((getTextRC("HelpHK")).charAt(0));

		frame = tf;

		// configure the task frame's look and feel
		if (tf instanceof TWGTaskFrame)
		{
			TWGTaskFrame	taskf = (TWGTaskFrame)tf;
			taskf.setStatusPanel(true);		// add a status panel to this task frame
			taskf.setStatusText(getTextRC("Ready"));
			taskf.setTitle(getTextRC("Wakeup Tool"));
			// This dereferences taskIcon, so a failed icon load above surfaces here inside a task
			// frame.
			taskf.setIconImage(taskIcon.getImage());

			taskf.getHelpContext().addHelp(this, "WakeupTool.main");
			taskf.getHelpContext().addHelp(jbHelp, "WakeupTool.main");
		}

		// set the layout to a grid bag so stuff resizes everywhere properly
		setLayout(new GridBagLayout());

		table = new JTable();

		// handle some of the key events that will be received
		// here but not for dialog buttons
		{
			ActionListener al = createActionListener(table);

			// These bindings fire only while the table has focus. Ctrl+C copies the selected rows
			// and Delete removes them.
			table.registerKeyboardAction(al, "copy", KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK), JComponent.WHEN_FOCUSED);
			table.registerKeyboardAction(al, "remove", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), JComponent.WHEN_FOCUSED);
		}

		JScrollPane tableScroll = new JScrollPane(table);

		// create a table model that shows two columns in order to have the pmo icon on
		// the left
		String[] columnids = {
						getTextRC("System"),
						getTextRC("Broadcast Address"),
						getTextRC("Current Status")
					    };
		 
		// read-only model: the first column holds the system label, the others strings
		model = new DefaultTableModel()
		{
			final public boolean isCellEditable(int row, int col)
			{
				return false;
			}

			// Only two columns are shown even though three identifiers are set and every row holds
			// three values. The third value, the status string, stays in the row data but is never
			// displayed.
			final public int getColumnCount()
			{
				return 2;
			}

			// Column 0 reports JLabel so that the renderer registered for JLabel.class below draws
			// the icon and MAC text. The other columns fall back to the plain String renderer.
			final public Class getColumnClass(int col)
			{
				if (col == 0)
					return JLabel.class;
				else
					return String.class;
			}
		};
		model.setColumnIdentifiers(columnids);
		table.setModel(model);
		table.setShowGrid(false);
		table.getTableHeader().setReorderingAllowed(false);
		table.getTableHeader().setResizingAllowed(true);

		// allow only rows to be selected (no columns or individual cells)
		table.setColumnSelectionAllowed(false);
		table.setCellSelectionEnabled(false);
		table.setRowSelectionAllowed(true);

		DefaultListSelectionModel selModel = new DefaultListSelectionModel();
		// Multiple-interval selection lets one Remove or Copy act on several rows that need not be
		// adjacent.
		selModel.setSelectionMode(DefaultListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setSelectionModel(selModel);

		table.setPreferredScrollableViewportSize(new Dimension(600, 200));

		// create a listener for the table selections -- after the table has been created and the model
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			final public void valueChanged(ListSelectionEvent lse)
			{
				WakeupPanel.this.handleSelect();
			}
		});

		// set up the table cell renderer here for displaying the icon in the first column
		DefaultTableCellRenderer cr = new DefaultTableCellRenderer()
		{
			final public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{
				Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		
				if (value != null && comp instanceof JLabel)
				{
					// value should be a JLabel to have the pmo icon and the mac address
					JLabel jl = (JLabel)comp;
			
					if (value instanceof JLabel)
					{
						// The stored value is a JLabel that is never placed on screen. Its icon
						// and text are copied onto the shared renderer label so that selection
						// colours still come from the default renderer.
						jl.setIcon(((JLabel)value).getIcon());
						jl.setText(((JLabel)value).getText());
					}
				}
		
				return comp;
			}
		
		};

		table.setDefaultRenderer(JLabel.class, cr);
		
		GridBagConstraints c = new GridBagConstraints();

		// add the source panel
		{
			sourcePanel = new JPanel();
			sourcePanel.setLayout(new GridBagLayout());
			sourcePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), getTextRC("Input systems")));

			// MAC address 
			{
				c.insets = new Insets(0, 0, 0, 0);
				c.gridx = 0;
				c.gridy = 0;
				c.gridwidth = 1;
				c.gridheight = 1;
				c.weightx = 0.0;
				c.weighty = 0.0;
				c.anchor = GridBagConstraints.WEST;
				c.fill = GridBagConstraints.HORIZONTAL;

				String text = getTextRC("MAC Address:");
				JLabel jl = new JLabel(text);
				setDisplayedMnemonic(jl, 'm');
				sourcePanel.add(jl, c);
				
				tfMac = new JTextField(12);
				tfMac.setFocusAccelerator('m');
				
				c.insets = new Insets(8, 16, 8, 8);
				c.gridx = GridBagConstraints.RELATIVE;
				c.gridwidth = 3;
				c.gridheight = 1;
				c.weightx = 0.3;
				c.weighty = 0.0;
				c.anchor = GridBagConstraints.WEST;
				c.fill = GridBagConstraints.HORIZONTAL;
				sourcePanel.add(tfMac, c);

				// create a document listener so that the add button can be updated
				DocumentListener dl = new DocumentListener()
				{
					public final void changedUpdate(DocumentEvent de) 
					{
					}

					public final void insertUpdate(DocumentEvent de)
					{
						jbAddMac.setEnabled(true);
					}

					public final void removeUpdate(DocumentEvent de)
					{
						// Add is disabled only when the field becomes empty. Any insertion
						// re-enables it, even before the text is valid.
						if ((tfMac.getText()).equals(""))
							jbAddMac.setEnabled(false);
					}
				};
				
				tfMac.getDocument().addDocumentListener(dl);

				// broadcast address
				c.insets = new Insets(0, 0, 0, 0);
				c.gridx = GridBagConstraints.RELATIVE;
				c.gridwidth = 1;
				c.gridheight = 1;
				c.weightx = 0.0;
				c.weighty = 0.0;
				c.anchor = GridBagConstraints.EAST;
				c.fill = GridBagConstraints.HORIZONTAL;

				text = getTextRC("Broadcast Address");
				jl = new JLabel(text);
				setDisplayedMnemonic(jl, 'o');
				sourcePanel.add(jl, c);
				
				tfBroadcast = new JTextField(15);
				tfBroadcast.setFocusAccelerator('o');
				
				c.insets = new Insets(8, 16, 8, 8);
				c.gridx = GridBagConstraints.RELATIVE;
				c.gridwidth = 3;
				c.gridheight = 1;
				c.weightx = 0.3;
				c.weighty = 0.0;
				c.anchor = GridBagConstraints.WEST;
				c.fill = GridBagConstraints.HORIZONTAL;
				sourcePanel.add(tfBroadcast, c);
				// The broadcast field starts at the same default broadcast address that import uses.
				tfBroadcast.setText(getDefaultBroadcastAddress());

				text = getTextRC("Add");
				jbAddMac = new JButton(text);
				setDisplayedMnemonic(jbAddMac, 'a');
				
				c.insets = new Insets(0, 0, 0, 0);
				c.gridx = GridBagConstraints.RELATIVE;
				c.gridwidth = 1;
				c.gridheight = 1;
				c.weightx = 0.0;
				c.weighty = 0.1;
				c.fill = GridBagConstraints.HORIZONTAL;
				sourcePanel.add(jbAddMac, c);
			}
		} // end of scope brackets for source panel

		// add the importPanel panel
		{
			importPanel = new JPanel();
			importPanel.setLayout(new GridBagLayout());
			importPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), getTextRC("Import systems")));

			// text and button for importing the file
			{
				c.insets = new Insets(0, 0, 0, 0);
				c.gridx = 0;
				c.gridy = 0;
				c.gridwidth = 1;
				c.gridheight = 1;
				c.weightx = 0.0;
				c.weighty = 0.0;
				c.anchor = GridBagConstraints.WEST;
				c.fill = GridBagConstraints.HORIZONTAL;

				String text = getTextRC("File to Import:");
				JLabel jl = new JLabel(text);
				setDisplayedMnemonic(jl, 'f');
				importPanel.add(jl, c);
				
				// The 512 is a column count used for preferred width, not a limit on the path
				// length.
				tfName = new JTextField(512);
				tfName.setFocusAccelerator('f');
				
				c.insets = new Insets(8, 16, 8, 8);
				c.gridx = GridBagConstraints.RELATIVE;
				c.gridwidth = 6;
				c.gridheight = 1;
				c.weightx = 0.7;
				c.weighty = 0.0;
				c.fill = GridBagConstraints.HORIZONTAL;
				importPanel.add(tfName, c);

				// create a document listener so that the import button can be updated
				DocumentListener dl = new DocumentListener()
				{
					public final void changedUpdate(DocumentEvent de) 
					{
					}

					public final void insertUpdate(DocumentEvent de)
					{
						jbImportFile.setEnabled(true);
					}

					public final void removeUpdate(DocumentEvent de)
					{
						if ((tfName.getText()).equals(""))
							jbImportFile.setEnabled(false);
					}
				};
				
				tfName.getDocument().addDocumentListener(dl);

				text = getTextRC("Browse");
				jbBrowse = new JButton(text);
				setDisplayedMnemonic(jbBrowse, 'b');
				c.insets = new Insets(0, 0, 0, 8);
				c.gridx = GridBagConstraints.RELATIVE;
				c.gridwidth = 1;
				c.gridheight = 1;
				c.weightx = 0.1;
				c.weighty = 0.0;
				c.fill = GridBagConstraints.HORIZONTAL;
				importPanel.add(jbBrowse, c);
				
				text = getTextRC("Import");
				jbImportFile = new JButton(text);
				setDisplayedMnemonic(jbImportFile, 'i');
				c.insets = new Insets(0, 0, 0, 0);
				c.gridx = GridBagConstraints.RELATIVE;
				c.gridwidth = 1;
				c.gridheight = 1;
				c.weightx = 0.1;
				c.weighty = 0.0;
				c.fill = GridBagConstraints.HORIZONTAL;
				importPanel.add(jbImportFile, c);
			}
			
		} // End of scope
		
		// add the source panel to this panel
		c.insets = new Insets(0,0,0,0);
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 9;
		c.gridheight = 1;
		c.weightx = 1.0;
		c.weighty = 0.08;
		c.fill = GridBagConstraints.BOTH;
		add(sourcePanel, c);

		// add the importPanel panel to this panel
		c.insets = new Insets(0,0,0,0);
		c.gridx = 0;
		c.gridy = GridBagConstraints.RELATIVE;
		c.gridwidth = 9;
		c.gridheight = 1;
		c.weightx = 1.0;
		c.weighty = 0.08;
		c.fill = GridBagConstraints.BOTH;
		add(importPanel, c);

		// table and remove from list button
		{
			c.insets = new Insets(12, 2, 0, 0);
			c.gridx = 0;
			c.gridy = 2;
			c.gridwidth = 7;
			c.gridheight = 7;
			c.weightx = 0.9;
			c.weighty = 0.85;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			add(tableScroll, c);
		
			// retries attempts
			c.insets = new Insets(12,16,16,0);
			c.gridx = GridBagConstraints.RELATIVE;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.weightx = 0.05;
			c.weighty = 0.0;
			c.fill = GridBagConstraints.BOTH;
			c.anchor = GridBagConstraints.EAST;

			String text = getTextRC("Retries");
			JLabel jlRetries = new JLabel(text, JLabel.RIGHT);
			setDisplayedMnemonic(jlRetries, 'r');
			add(jlRetries, c);

			spinRetries = new IntegerSpinner();
			spinRetries.setMinimum(0);
			spinRetries.setMaximum(MAX_RETRIES);
			// Retries start at 5 and are bounded to 0..MAX_RETRIES.
			spinRetries.setValue(5);

			// assign focus to the SpinField
			Component[] comps = spinRetries.getComponents();

			// The label is tied to the spinner's inner text field, so the 'r' mnemonic moves focus
			// to where a number can be typed.
			for (int i=0; i<comps.length; i++)
			{
				if (comps[i] instanceof JTextField)
				{
					jlRetries.setLabelFor(comps[i]);
					break;
				}
			}

			c.insets = new Insets(8,16,16,8);
			c.gridx = 8;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.weightx = 0.05;
			c.weighty = 0.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.EAST;
			add(spinRetries, c);

			// fill-in
			c.insets = new Insets(8,16,16,0);
			c.gridx = 7;
			c.gridy = 3;
			c.gridwidth = 2;
			c.gridheight = 4;
			c.weightx = 0.1;
			c.weighty = 0.55;
			c.fill = GridBagConstraints.BOTH;
			add(new JLabel(""), c);

			// remove from list button
			text = getTextRC("Remove from List");
			jbRemove = new JButton(text);
			setDisplayedMnemonic(jbRemove, 'e');
			c.insets = new Insets(8,16,16,8);
			c.gridx = 7;
			c.gridy = 7;
			c.gridwidth = 2;
			c.gridheight = 1;
			c.weightx = 0.1;
			c.weighty = 0.0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(jbRemove, c);
		
			text = getTextRC("Send Wakeups");
			jbStartWake = new JButton(text);
			setDisplayedMnemonic(jbStartWake, 's');
			c.insets = new Insets(8,16,16,8);
			c.gridy = GridBagConstraints.RELATIVE;
			c.gridwidth = 2;
			c.gridheight = 1;
			c.weightx = 0.1;
			c.weighty = 0.0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(jbStartWake, c);
		}

		// select and abort button
		{
			// create the abort button
			jbCancel = new JButton(getTextRC("Cancel"));
			jbCancel.setMnemonic((getTextRC("CancelHK")).charAt(0));

			jbAddMac.setActionCommand("addmac");
			jbBrowse.setActionCommand("browse");
			jbImportFile.setActionCommand("import");
			jbRemove.setActionCommand("remove");
			jbStartWake.setActionCommand("wake");
			jbCancel.setActionCommand("cancel");
			jbHelp.setActionCommand("help");
			// Pressing Enter in the file name field imports, and Enter in either address field
			// adds the system.
			tfName.setActionCommand("import");
			tfMac.setActionCommand("addmac");
			tfBroadcast.setActionCommand("addmac");

		{
			// set the escape key for this panel
			ActionListener al = createActionListener(jbCancel);
			// Escape triggers Cancel from anywhere inside the panel, not just from the Cancel
			// button.
			registerKeyboardAction(al, "cancel", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

			// register listeners for all of the buttons and text fields
			createActionListener(jbAddMac);
			createActionListener(jbBrowse);
			createActionListener(jbImportFile);
			createActionListener(jbRemove);
			createActionListener(jbStartWake);
			createActionListener(tfName);
			createActionListener(tfMac);
			createActionListener(tfBroadcast);
		}

			// This filler label takes up the wide left columns of the bottom row, so Cancel and
			// Help are pushed to the right edge.
			c.gridx = 0;
			c.gridy = 9;
			c.gridwidth = 7;
			c.gridheight = 1;
			c.weightx = 0.9;
			c.weighty = 0.0;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			add(new JLabel(""), c);

			c.insets = new Insets(8,16,16,0);
			c.gridx = GridBagConstraints.RELATIVE;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.weightx = 0.1;
			c.weighty = 0.0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(jbCancel, c);

			// Help button
			c.insets = new Insets(8,16,16,8);
			c.gridx = GridBagConstraints.RELATIVE;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.weightx = 0.1;
			c.weighty = 0.0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(jbHelp, c);
		}

		// do the focus navigation
		{
			tfMac.setNextFocusableComponent(tfBroadcast);
			tfBroadcast.setNextFocusableComponent(jbAddMac);
			jbAddMac.setNextFocusableComponent(tfName);
			tfName.setNextFocusableComponent(jbBrowse);
			jbBrowse.setNextFocusableComponent(jbImportFile);
			jbImportFile.setNextFocusableComponent(tableScroll);
			tableScroll.setNextFocusableComponent(spinRetries);
			spinRetries.setNextFocusableComponent(jbRemove);
			jbRemove.setNextFocusableComponent(jbStartWake);
			jbStartWake.setNextFocusableComponent(jbCancel);
			jbCancel.setNextFocusableComponent(jbHelp);
			jbHelp.setNextFocusableComponent(tfMac);
		}

		{
			// Action buttons start disabled and are enabled as text is entered, rows are added or
			// rows are selected.
			jbAddMac.setEnabled(false);
			jbImportFile.setEnabled(false);
			jbRemove.setEnabled(false);
			jbStartWake.setEnabled(false);
			tfMac.requestFocus();
		}
		
		// Window Attribute Related Stuff
		directorConsole = TWGMainGUI.getMainConsole();
		
		// Console colours and fonts are applied once now, and again on every change through
		// windowAttributesChanged.
		updateWithNewAttributes(directorConsole.getWindowAttributes());
		directorConsole.addWindowAttributeChangeListener(this);
	}
}
