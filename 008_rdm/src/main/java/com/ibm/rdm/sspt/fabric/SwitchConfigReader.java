/*
 * Turns a switch configuration text file into a Vector of Switch objects, one per line.
 * ReadConfigFile opens the file given to the constructor, passes each line to parseStr and
 * collects the results in file order; main runs this on a fixed path and logs each switch's
 * address, user id and model.
 */
package com.ibm.rdm.sspt.fabric;

import com.ibm.rdm.sspt.log.SSPTLogFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;

public class SwitchConfigReader {
	
	private static Log log =SSPTLogFactory.getLog(com.ibm.rdm.sspt.fabric.SwitchConfigReader.class.getName());

 	File file;
	
	/**
	 * The line is split on whitespace, and each token is cut at its first colon into key and
	 * value, so "pwd:a:b" stores the password "a:b". Unknown keys are ignored.
	 */
	public Switch parseStr(String str)
	{
		StringTokenizer st = new StringTokenizer(str);
		Switch t_switch = new Switch();
		while (st.hasMoreTokens()) {
			String tmp = st.nextToken();
			int i = tmp.indexOf(":");
			String token = null ;
			// A token with no colon leaves token null and is skipped.
			if (i >= 0)
				token = tmp.substring(0,i);
			if (token != null)
			{
				if (token.equals("vendor"))
				{
					// The vendor value is only logged, never stored on the Switch.
					String result = tmp.substring(i+1);
					log.debug(result);
				}
				else if (token.equals("ip"))
			 	{
					String result = tmp.substring(i+1);
					t_switch.setIpAddress(result);
					log.debug(result);
				}
				else if (token.equals("uid"))
				{
	                String result = tmp.substring(i+1);
					t_switch.setUserId(result);
					log.debug(result);
				}
				else if (token.equals("pwd"))
				{
					// The password is stored but, unlike the other values, not logged.
					String result = tmp.substring(i+1);
					t_switch.setPassWord(result);
				}
				else if (token.equals("mod"))
				{
					String result = tmp.substring(i+1);
					t_switch.setModel(result);
					log.debug(result);
				}
			}
		}
		return t_switch;
	}
	
	public Vector ReadConfigFile() throws FileNotFoundException{
		
		Vector vect = new Vector();
		Switch t_Switch;
		
		try {
			FileReader fr = new FileReader(this.file);
			BufferedReader br = new BufferedReader(fr);
			String line = null;
			
			// Every line, blank ones included, adds a Switch, so a blank line yields a Switch with
			// no fields set.
			while ((line = br.readLine()) != null) {
				t_Switch = parseStr(line);
				vect.add(t_Switch);	
			}
		}
		catch(FileNotFoundException e)  {
			log.error("SwitchConfigReader: readConfigFile:file not found" + e);
			throw new FileNotFoundException("Couldn't find switch config file" + e.getMessage());
		}
		catch(IOException e){
			// Other read errors end the loop, and the switches read so far are still returned.
			log.debug("SwitchConifigReader: readConfigFile error"+ e);
		}
		return vect;
	}
	
	public static void main(String[] args){
		
		log.debug("start read");
		File mfile = new File("C:\\code\\src\\com\\ibm\\sspt\\fabric\\switch.conf");
		SwitchConfigReader reader = new SwitchConfigReader(mfile);
		Vector t_vect;
		try {
			t_vect = reader.ReadConfigFile();
			Iterator it = t_vect.iterator();
			while (it.hasNext()) {
				log.debug("switch:");
				Switch temp_switch = (Switch)it.next();
				log.debug(temp_switch.getIpAddress());
				log.debug(temp_switch.getUserId());
				log.debug(temp_switch.getModel());
			}
		}
		catch(FileNotFoundException e){
			log.trace("SwitchConfigReader:switch file not found");
		}
		
	}
	
	public SwitchConfigReader(File _file){
		this.file = _file;
	}
}
