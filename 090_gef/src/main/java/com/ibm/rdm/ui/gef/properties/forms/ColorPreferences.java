/*
 * Keeps up to eight recently used colors, newest first, in the plugin preferences as one string
 * such as "255,0,0;0,0,0". getRecentColors parses that string. saveRGB parses it, moves the given
 * color to the front, trims the list and writes it back.
 */
package com.ibm.rdm.ui.gef.properties.forms;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.gef.Messages;
import com.ibm.rdm.ui.gef.RDMUIGEFPlugin;

import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.swt.graphics.RGB;

public class ColorPreferences {
	public static final String RECENT_COLORS = Messages.ColorPreferences_RecentColorsProperty;
	public static final int MAX_COLORS = 8;
	
	public static Vector<RGB> getRecentColors(){
		String recentColors = getPreferenceString();
		return convertStringToRGB(recentColors);
	}
	
	/**
	 * An empty stored string splits into one empty entry, so this returns null rather than an
	 * empty vector. Entries that don't have exactly three parts are dropped.
	 */
	private static Vector<RGB> convertStringToRGB(String colors){
		String[] rgbTriplets = colors.split(";");
		if(rgbTriplets[0].length() == 0)return null;
		Vector<RGB> rgbs = new Vector<RGB>();
		for(int i = 0; i<rgbTriplets.length;i++){
			String[] rgbString = rgbTriplets[i].split(",");
			RGB rgb = stringToRGB(rgbString);
			if(rgb != null){
				rgbs.add(rgb);
			}
		}
		return rgbs;
	}
	
	private static RGB stringToRGB(String[] rgbString){
		if(rgbString.length != 3) return null;
		try{
			int r = Integer.parseInt(rgbString[0]);
			int g = Integer.parseInt(rgbString[1]);
			int b = Integer.parseInt(rgbString[2]);
			return new RGB(r, g, b);
		}catch(NumberFormatException e){
			// Logs the error and skips this entry instead of failing the whole list.
			RDMPlatform.log(RDMUIGEFPlugin.getPluginId(), e);
		}
		return null;
	}
	
	private static String convertRGBToString(Vector<RGB> rgbs){
		if(rgbs == null )return "";
		StringBuilder rgbString = new StringBuilder();
		Iterator<RGB> it = rgbs.iterator();
		int counter = 0;
		while(it.hasNext()){
			RGB rgb = it.next();
			if(counter != 0){
				rgbString.append(';');
			}
			rgbString.append(rgb.red + "," + rgb.green + "," + rgb.blue);
			counter++;
		}
		return rgbString.toString();
	}
	
	/**
	 * Removes the first equal entry before inserting at index 0, so a reused color moves to the
	 * front instead of appearing twice. The oldest entry falls off once the list passes
	 * MAX_COLORS. Example: saving 0,0,0 into "255,0,0;0,0,0" gives "0,0,0;255,0,0".
	 */
	public static void saveRGB(RGB rgb) {
		String prefString = getPreferenceString();
		Vector<RGB> rgbs = convertStringToRGB(prefString);
		if(rgbs == null){
			rgbs = new Vector<RGB>();
		}
		//TODO what to do if more then one color match for a change of the equals method
		rgbs.remove(rgb);
		rgbs.add(0, rgb);
		if(rgbs.size() > MAX_COLORS){
			rgbs.remove(rgbs.size()-1);
		}
		String rgbString = convertRGBToString(rgbs);
		setPreferenceString(rgbString);
	}
	
	private static String getPreferenceString(){
		Preferences prefs = RDMUIGEFPlugin.getDefault().getPluginPreferences();
		return prefs.getString(RECENT_COLORS);
	}
	
	private static void setPreferenceString(String prefString){
		Preferences prefs = RDMUIGEFPlugin.getDefault().getPluginPreferences();
		prefs.setValue(RECENT_COLORS, prefString);
	}
	
}
