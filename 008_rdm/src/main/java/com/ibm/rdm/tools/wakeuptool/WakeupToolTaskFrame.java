package com.ibm.rdm.tools.wakeuptool;

import com.tivoli.twg.console.TWGTaskFrame;
import com.tivoli.twg.engine.TWGTaskActivator;
import com.tivoli.twg.libs.LongValueSet;
import com.tivoli.twg.libs.ServiceNode;
import com.tivoli.twg.libs.ServiceNodeException;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JScrollPane;

public class WakeupToolTaskFrame extends TWGTaskFrame implements ActionListener
{
    // TWGTaskFrame implementation

    public boolean pInit() 
    {
        DBG.DEBUG_PRINT("WakeupToolTaskFrame pInit\n");
        return (true);
    }

    public java.awt.Container buildView() 
    {
        // This must be set before the first DEBUG_PRINT so that output goes to this log.
        DBG.logfile = "TWGRAS"; // Need to override default.
        DBG.DEBUG_PRINT("WakeupToolTaskFrame buildView\n");

        try {
            // Open the ServiceNode that will be used to talk to the service
            closeServiceNode();
            sn = new ServiceNode("WakeupToolServiceNode"+(System.currentTimeMillis()));
        }
        catch (Exception e) {
            // This means that we were unable to establish connection
            // with the ServiceNode!
            DBG.DEBUG_PRINT("WakeupPanel: Exception encountered while creating service node\n");
            e.printStackTrace();
        }

        panel = new WakeupPanel (this);

        Dimension d = getFrameSize();
        javax.swing.JScrollPane p = new javax.swing.JScrollPane (panel);

        // 640x500 from getFrameSize becomes 600x340, so the panel fits inside the frame while the
        // scroll pane takes any overflow.
        d.setSize (d.getWidth() - 40, d.getHeight() - 160);
        panel.setMinimumSize(d);
        panel.setPreferredSize(d);
        panel.setActionListener (this);

        TWGTaskActivator ta = getTaskActivator ();
        // Without an activator or moid there is nothing to query, so the empty scroll pane is
        // returned without sending a command.
        if (ta == null) {
            DBG.DEBUG_PRINT("WakeupToolTaskFrame.buildView(): TaskActivator is null\n");
            // and don't send an invalid moid
            return p;
        }
        LongValueSet lvs = ta.getMoid();
        if (lvs == null) {
            DBG.DEBUG_PRINT("WakeupToolTaskFrame.buildView(): lvs is null\n");
            // and don't send an invalid moid
            return p;
        }

        WakeupCommand command;
        try {
            // send the wakeup command to get the data from the server.
            command = new WakeupCommand(lvs);
            sn.SendCommand(command);

            // On a nonzero return code the panel stays empty and the ServiceNode stays open until cleanup.
            if ( (int) command.ReturnCode() == 0) { // success!

                // get the data from the command
                String []systemNames = (String []) command.GetObjectFromOutputParm(0);
                String []wakeCounts = (String []) command.GetObjectFromOutputParm(1);

                // The two output arrays are read as parallel lists, so entry i of wakeCounts
                // belongs to systemNames[i].
                for (int i = 0; i < systemNames.length; i++) {
                    panel.addSystem(systemNames[i], wakeCounts[i]);
                }
            } 

        } catch(Exception e) {
            DBG.DEBUG_PRINT( String.valueOf(e) + '\n' );
            // The ServiceNode is closed here when sending or reading the command throws.
            closeServiceNode();
        }

        return p;
    }
    
    public void actionPerformed (java.awt.event.ActionEvent event)
    {
        DBG.DEBUG_PRINT("WakeupToolTaskFrame actionPerformed\n");
        // Close the task when the panel's Cancel action fires
        if ( event.getActionCommand().equals("WakeupPanelCancel") ) {
            consoleCancel(1);
            return;
        }
    }

    public java.awt.Dimension getFrameSize() 
    {
        DBG.DEBUG_PRINT("WakeupToolTaskFrame getFrameSize\n");
        return new java.awt.Dimension(640,500);

    }

    public void pCleanup() 
    {
        DBG.DEBUG_PRINT("WakeupToolTaskFrame pCleanup\n");
        // Clean up any resources we may have.  This is called just before
        // the task is terminated.
        panel.cleanup ();
        panel = null;
        closeServiceNode();
    }

    private static void closeServiceNode ()
    {
        if (sn != null) {
            try {
                sn.Close();
            } catch (ServiceNodeException snex) {
                DBG.DEBUG_PRINT( String.valueOf(snex) + '\n' );
            }
            sn = null;
        }
    }

    WakeupPanel panel;

    /**
     * Called from the constructor so that panel is null until buildView creates it.
     */
    private final void initPanel ()
    {
        panel = null;
    }

    public WakeupToolTaskFrame ()
    {
        initPanel ();
        DBG.DEBUG_PRINT("WakeupToolTaskFrame constructor\n");
    }

    /**
     * This is static, so every frame shares one ServiceNode. The earlier one is closed before a
     * new one is made; if creating the new one throws, sn stays null.
     */
    static private ServiceNode sn = null; // for the ServiceNode
}
