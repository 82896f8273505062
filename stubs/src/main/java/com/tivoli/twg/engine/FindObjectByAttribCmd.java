/*
 * Stand-in for com.tivoli.twg.engine.FindObjectByAttribCmd of the systems-management server, which
 * can't be had: the command that finds the managed objects of a class whose attribute has one of
 * the given values. The stand-in's objects live in this process, so the command searches them
 * itself when it completes, whether or not a server node took it.
 */
package com.tivoli.twg.engine;

import com.tivoli.twg.libs.Command;
import com.tivoli.twg.libs.DataValue;
import com.tivoli.twg.libs.LongValueSet;

import java.util.Iterator;

public class FindObjectByAttribCmd extends Command {
	public static final long COMMAND_CODE = 0x10000L + 12;
	private final String className;
	private final String[] attribNames;
	private final DataValue[] attribValues;
	private LongValueSet matchingIDs;

	public FindObjectByAttribCmd(String className, String[] attribNames, DataValue[] attribValues) {
		super(COMMAND_CODE);
		SetDestinationAddress("TWGServer");
		this.className = className;
		this.attribNames = attribNames;
		this.attribValues = attribValues;
	}

	public void CommandComplete() {
		LongValueSet ids = new LongValueSet();
		for (int n = 0; n < attribNames.length; n++) {
			for (int v = 0; v < attribValues.length; v++) {
				if (attribValues[v] == null)
					continue;
				for (Iterator it = TWGManagedObject.FindByAttributeValue(className, attribNames[n], attribValues[v].toString()).iterator(); it.hasNext();) {
					try {
						ids.InsertValue(((TWGManagedObject) it.next()).ObjectID());
					} catch (InvalidObjectIDException e) {
						// gone since it was found
					}
				}
			}
		}
		matchingIDs = ids;
		SetReturnCode(0);
		super.CommandComplete();
	}

	public LongValueSet getMatchingIDs() {
		return matchingIDs;
	}
}
