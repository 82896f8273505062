/*
 * Sets up the RS input-module panel. It reports that no setup panel is wanted, seeds its
 * executable name and parameter fields from base-class strings, applies base colors and sets a
 * help context.
 */
package com.ibm.rdm.template.rs;

import com.ibm.rdm.tim.timinput.InputModuleBasePanel;

import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;

public class InputModuleRsPanel extends InputModuleBasePanel
{

    public boolean displaySetupPanel()
    {
        return false;
    }

    public void initPanelLayout()
    {
        // Each layout call builds fresh fields, replacing any earlier ones.
        tfExeName = new JTextField();
        tfExeName.setText(getExeNameString());

        tfExeParms = new JTextField();
        tfExeParms.setText(getExeParmsString());

        setBaseColors();
        
        timMainPanel.setHelpContext("Rs.InputModulePanelGeneral");
    }

    public void initPanelInEditMode()
    {
    }

    public void stateChanged(ChangeEvent e)
    {
    }
}
