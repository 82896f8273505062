/*
 * Supplies the English user-interface text of the Wakeup tool as a list resource bundle, mapping
 * string keys to labels, button texts, status words and error messages. The two entries ending in
 * HK hold single letters that are the first letters of the Close and Help texts. The import-parse
 * error message also tells the user the three accepted line layouts of an import file.
 */
package com.ibm.rdm.tools.wakeuptool;

import java.util.ListResourceBundle;

// Resource bundle for the Wakeup tool
public class WakeupToolResources extends ListResourceBundle
{
    /**
     * Returns the static table itself; ListResourceBundle builds its key lookup from this array.
     */
    public Object[][] getContents()
	{
		return contents;
	}

	/**
	 * Each row is a key and its text; a duplicate key or a row that is not a pair would break
	 * bundle loading.
	 */
	private static final Object[][] contents =
	{
		{ "WakeupTool", "Wakeup Tool..." },
		{ "RDM", "Remote Deployment Manager Tools" },

		{ "wol.Wakeup_Tool", "Wakeup Tool" },
		{ "wol.System", "System" },
		{ "wol.Broadcast_Address", "Broadcast Address" },
		{ "wol.Current_Status", "Current Status" },

		{ "wol.Input_systems", "Input systems" },
		{ "wol.Import_systems", "Import systems" },

		{ "wol.MAC_Address:", "MAC Address:" },
		{ "wol.Add", "Add" },

		{ "wol.File_to_Import:", "File to Import:" },
		{ "wol.Browse", "Browse..." },
		{ "wol.Import", "Import..." },
		{ "wol.Import_File", "Import File" },

		{ "wol.Retries", "Retries" },
		{ "wol.Remove_from_List", "Remove from List" },
		{ "wol.Send_Wakeups", "Start Waking" },
		{ "wol.Stop_Waking", "Stop Waking" },

		{ "wol.Cancel", "Close" },
		{ "wol.CancelHK", "C" },
		{ "wol.Help", "Help" },
		{ "wol.HelpHK", "H" },

		{ "wol.Invalid_MAC_Address", "Invalid MAC Address" },
		{ "wol.Error", "Error" },
		{ "wol.Invalid_Broadcast_Address", "Invalid Broadcast Address" },
		{ "wol.Failure_while_parsing_import_file", "Failure while parsing import file\nFile format must contain one of the following formats on each line:\n   [MAC]\n   [MAC] [Broadcast]\n   [MAC] [IP Address] [Subnet Mask]" },
		{ "wol.Error_opening_import_file", "Error opening import file" },
		{ "wol.Not_authorized_to_open_import_file_on_server", "Not authorized to open import file on server" },
		{ "wol.Error_opening_import_file_on_server", "Error opening import file on server" },
		{ "wol.Error_opening_import_file_on_console", "Error opening import file on console" },

		{ "wol.Waking...", "Waking..." },

		{ "wol.Ready", "Ready" }
	};
}
