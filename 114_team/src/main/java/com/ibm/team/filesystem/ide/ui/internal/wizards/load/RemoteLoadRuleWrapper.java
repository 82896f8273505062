/*
 * Holds one load-rule file per component, as a map from component handle to file item handle. It
 * can be built from such a map or parsed from a dialog-setting string. getDialogSettingProperty
 * writes the same "component=<uuid> fileitem=<uuid> " pairs back out, so a setting round-trips.
 * The getLoadRules and getLoadRule methods turn the pairs into ILoadRule2 objects through
 * ILoadRuleFactory. They first open a workspace connection when they are given only a repository
 * and a workspace.
 */
package com.ibm.team.filesystem.ide.ui.internal.wizards.load;

import com.ibm.team.filesystem.client.ILoadRuleFactory;
import com.ibm.team.filesystem.client.operations.ILoadRule2;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Wrapper for remote load rule files, one per component.
 * The component/file item pairs are converted into {@link ILoadRule2} objects
 * and can be stored in and restored from a dialog setting string.
 */
public class RemoteLoadRuleWrapper {

	/**
	 * Each entry is one pair. Both constructors fill it and nothing changes it afterwards.
	 */
	Map<IComponentHandle, IFileItemHandle> fLoadRuleFile;
	
	public RemoteLoadRuleWrapper(Map<IComponentHandle, IFileItemHandle> files) {
		 fLoadRuleFile=new HashMap<IComponentHandle, IFileItemHandle>();
		 if(files != null)
		 {
			 // Duplicates are detected by item id rather than by key object, so two distinct
			 // handles for the same component ID throw IllegalArgumentException. A null or empty
			 // map leaves the wrapper empty.
			 HashSet<UUID> componentIds = new HashSet<UUID>();
			 for (Entry<IComponentHandle, IFileItemHandle> entry : files.entrySet()) {
				 if(!componentIds.add(entry.getKey().getItemId()))
					 throw new IllegalArgumentException();
				 fLoadRuleFile.put(entry.getKey(), entry.getValue());				
			}
		 }
	}

	private static final String COMPONENT = "component="; //$NON-NLS-1$
	private static final String FILEITEM = "fileitem="; //$NON-NLS-1$
	
	/**
	 * Parses blocks of the form "component=<uuid> fileitem=<uuid>" one after another. A null or
	 * empty string gives an empty wrapper. Text that does not start a block with "component=",
	 * lacks "fileitem=", or holds a bad UUID throws IllegalArgumentException with the whole
	 * setting in the message. When a component ID repeats, the later block replaces the earlier
	 * one.
	 */
	public RemoteLoadRuleWrapper(String propertySetting) {
		fLoadRuleFile=new HashMap<IComponentHandle, IFileItemHandle>();
		if(propertySetting != null && propertySetting.length() != 0 ){
			// The outer trim drops the trailing space that getDialogSettingProperty leaves after
			// the last file ID. The last file ID below is not trimmed, so this trim is what keeps
			// it parseable.
			String UUIDs = propertySetting.trim();
			while(UUIDs.length()>0){
				if( ! UUIDs.startsWith(COMPONENT) )
					throw new IllegalArgumentException(NLS.bind("Malformed load rules property setting {0}", propertySetting)); //$NON-NLS-1$
					
				UUIDs = UUIDs.substring(COMPONENT.length());
				
				int idx = UUIDs.indexOf(FILEITEM);
				if( idx == -1 )
					throw new IllegalArgumentException(NLS.bind("Malformed load rules property setting {0}", propertySetting)); //$NON-NLS-1$
				// This is the text between "component=" and "fileitem=", such as "A" from
				// "component=A fileitem=B", with the separating space trimmed off.
				String componentID = UUIDs.substring(0,idx).trim();
				UUID componentUUID ;
				try {
					componentUUID = UUID.valueOf(componentID);
				}
				catch (IllegalArgumentException e){
					throw new IllegalArgumentException(NLS.bind("Malformed UUID {0} in load rules parameter {1}", componentID, propertySetting)); //$NON-NLS-1$
				}
				// At least one character must follow "fileitem=". "component=A fileitem=" is
				// rejected here, before any file UUID is parsed.
				if( (idx+FILEITEM.length()+1) > UUIDs.length()) 
					throw new IllegalArgumentException(NLS.bind("Malformed load rules property setting {0}", propertySetting)); //$NON-NLS-1$
				UUIDs = UUIDs.substring(idx+FILEITEM.length());
				idx = UUIDs.indexOf(COMPONENT);
				String fileID; 
				if( idx == -1 ){
					fileID = UUIDs;
					UUIDs = "";// no more UUIDs //$NON-NLS-1$
				}
				else{ //There is more, set UUIDs to point to the next block and set the fileID
					fileID = UUIDs.substring(0, idx).trim();
					UUIDs = UUIDs.substring(idx);
				}
				UUID fileUUID;
				try {
					fileUUID = UUID.valueOf(fileID);
				}
				catch (IllegalArgumentException e){
					throw new IllegalArgumentException(NLS.bind("Malformed File UUID {0} in load rules parameter {1}", fileID, propertySetting)); //$NON-NLS-1$
				}
				
				// The handles are made from item IDs alone, with no state ID.
				fLoadRuleFile.put((IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(componentUUID, null), 
								(IFileItemHandle)IFileItem.ITEM_TYPE.createItemHandle(fileUUID, null));
				
			}
		}
	}
	
	public Collection<ILoadRule2> getLoadRules(ITeamRepository teamRepository, IWorkspace workspace, IProgressMonitor progress) throws TeamRepositoryException{		
		// Ten of the hundred ticks go to opening the workspace connection and ninety go to
		// building the rules.
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		
		IWorkspaceConnection workspaceConnection = SCMPlatform.getWorkspaceManager(teamRepository).getWorkspaceConnection(workspace
		        , monitor.newChild(10));
				
		return getLoadRules(workspaceConnection, monitor.newChild(90));
	}
	
	public Collection<ILoadRule2> getLoadRules(IWorkspaceConnection workspaceConnection, IProgressMonitor progress) throws TeamRepositoryException{		
		// One tick per entry. Each rule is resolved separately, so the result holds one rule per
		// component in map iteration order.
		SubMonitor monitor = SubMonitor.convert(progress, fLoadRuleFile.size());
		
		Collection<ILoadRule2> loadRules = new ArrayList<ILoadRule2>(fLoadRuleFile.size());
		
		for (Entry<IComponentHandle, IFileItemHandle> entry : fLoadRuleFile.entrySet()) {
			ILoadRule2 rule = ILoadRuleFactory.loadRuleFactory.getLoadRule(workspaceConnection
	            , entry.getKey() /*component*/
	            , entry.getValue() /*load rule file*/, monitor.newChild(1));
			loadRules.add(rule);
		}
		return loadRules;
	}
	
	public ILoadRule2 getLoadRule(ITeamRepository teamRepository, IWorkspace workspace, IProgressMonitor progress) throws TeamRepositoryException{
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		
		IWorkspaceConnection workspaceConnection = SCMPlatform.getWorkspaceManager(teamRepository).getWorkspaceConnection(workspace
		        , monitor.newChild(10));
				
		// This overload always allows nested shares.
		return getLoadRule(workspaceConnection, true, monitor.newChild(90));
	}
	
	/**
	 * Returns null when the wrapper is empty. With several entries it uses only the first one in
	 * HashMap iteration order, so which component's file is used is not defined.
	 */
	public ILoadRule2 getLoadRule(IWorkspaceConnection workspaceConnection, boolean allowNestedShares, IProgressMonitor progress) throws TeamRepositoryException{		
		SubMonitor monitor = SubMonitor.convert(progress, fLoadRuleFile.size());
		ILoadRule2 loadRule = null;
		if( fLoadRuleFile.size() > 0 )
		{
			Entry<IComponentHandle, IFileItemHandle> entry = fLoadRuleFile.entrySet().iterator().next();
			loadRule = ILoadRuleFactory.loadRuleFactory.getLoadRule(workspaceConnection
	            , entry.getKey() /*component*/
	            , entry.getValue() /*load rule file*/
	            , allowNestedShares
	            , monitor.newChild(1));
		}
		return loadRule;
	}

	public Map<IComponentHandle, IFileItemHandle> getLoadRuleFiles(){
		// Callers get a read-only view and cannot change the pairs through it.
		return Collections.unmodifiableMap(fLoadRuleFile);
	}

	public String getDialogSettingProperty(){
    	StringBuilder builder = new StringBuilder();
    	for (Entry<IComponentHandle, IFileItemHandle> entry : fLoadRuleFile.entrySet()) {
			builder.append(COMPONENT);
			builder.append(entry.getKey().getItemId().getUuidValue());
			// Each ID is followed by a space, which the parsing constructor uses as separator. The
			// result ends with a space and is empty when there are no pairs.
			builder.append(' ');
			builder.append(FILEITEM);
			builder.append(entry.getValue().getItemId().getUuidValue());
			builder.append(' ');
		}
    	return builder.toString();
    }
	
}
