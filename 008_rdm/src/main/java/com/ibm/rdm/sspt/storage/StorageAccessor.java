/*
 * Abstract base for storage back-ends: subclasses implement discovery, connectivity checks, and
 * creating and deleting logical drives, pools, host groups, hosts, ports and mappings, each
 * reporting an int result. The shared save() takes every connection in the SANStorage singleton
 * whose type equals this accessor's accessorType and writes it to one fixed file. The constructor
 * sets accessorType and failureReason to null, so save() writes no records until a subclass sets
 * accessorType.
 */
package com.ibm.rdm.sspt.storage;

import com.ibm.rdm.sspt.log.SSPTLogFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;

abstract public class StorageAccessor
{

    private static Log log = SSPTLogFactory.getLog( StorageAccessor.class.getName() );    
    /**
     * The target path is built in save() as this prefix, File.separator, then FILENAME_STR.
     */
    private static final String FILE_PATH_STR = "C:";
    private static String FILENAME_STR = "storage_info.dat";

    /**
     * These type strings are what save() compares with StorageConnection.getType() when picking
     * records.
     */
    public static String ACCESSOR_TYPE_iSCSI = "iSCSI";
    public static String ACCESSOR_TYPE_FAStT = "FAStT";

    /**
     * Left for subclasses to set, and read back through getFailureReason(); it stays null until a
     * subclass sets it.
     */
    protected String failureReason;
    public String accessorType;
    
    /**
     * The base version does nothing and returns 0.
     */
    public int init()
    {
        return 0;
    }
    public StorageAccessor()
    {
        initFields();
    }
    
    public String getFailureReason()
    {
        return failureReason;
    }

    /**
     * Opening a FileOutputStream replaces any existing file, so after a save the file holds only
     * this accessor type's connections. It returns 0 even when writing fails; an I/O error is only
     * logged.
     */
    public int save(){
		
		StringBuffer fileName = new StringBuffer();
		fileName.append(FILE_PATH_STR);
		fileName.append(File.separator);
		fileName.append(FILENAME_STR);
		    	
		log.debug("save FAStT Storage:to file: " + fileName.toString());
		File f = new File(fileName.toString());
		FileOutputStream stream = null;
		
		try
		{
			stream = new FileOutputStream(f);
							
			Iterator connectionItr = SANStorage.getInstance().getConnectionsIterator();
			StorageConnection connection = null;
			while (connectionItr.hasNext())
			{
				connection = (StorageConnection) connectionItr.next();
				// getType() may return null; such a connection matches nothing, and a null
				// accessorType also matches nothing.
				if( connection.getType() != null && connection.getType().equals(accessorType) ){
					// Each connection writes its own serialized record, and one zero byte follows
					// it, so records sit back to back separated by that byte.
					connection.save(stream);
					stream.write(0);
				}
			}
			stream.flush();
			stream.close();
		}
		catch (FileNotFoundException e)
		{
			// Raised when the file cannot be created or opened for writing; nothing is written and
			// save still returns 0.
			log.debug("StorageAccessor: save FAStT Storage:No Previus connections were found." + e );
		}
		catch (IOException e)
		{
			log.warn("StorageAccessor:save FAStT Storage:Unable to flush data." + e);
		}
		return 0;
	}

    abstract public int discoverSystem(StorageConnection storageSystemInfo);

    abstract public int checkConnectivity(StorageConnection storageSystemInfo);
    
    abstract public int createLD(StorageSystem storageSupport, StoragePool pool, SCSIController feature, String arrayName, long id);

    abstract public int createHostGroup(StorageSystem storageSupport, String hostGroupName, HostGroup hostGroup);

    abstract public int createHostAndPorts(StorageSystem storageSupport, String hostGroupName, Vector ports, String hostName, HostType hostType, Host host,
            boolean isHostCluster);

    abstract public int createMapping(StorageSystem storageSupport, String hostGroupName, String LDName, String hostName, int iLUN);

    abstract public int createLDAndPool(StorageSystem storageSupport, String ldName, String poolName, int imgid, long ldSizeMB, SCSIController feature);

    abstract public int createLDAndPool(StorageSystem storageSupport, String ldName, String poolName, Vector extents, long ldSizeMB, SCSIController feature);
    
    abstract public int deleteLD(StorageSystem storageSupport, String ldName);

    abstract public int deleteHost(StorageSystem storageSupport, String hostName);

    abstract public int deleteHostGroup(StorageSystem storageSupport, String hostGroupName);

    abstract public int deleteHostPort(StorageSystem storageSupport, String hostPortName, String hostGroupName);

    abstract public int deleteMapping(StorageSystem storageSupport, String hostName, String tmpLDname, String hostGroupName);
    
    /**
     * Called from the constructor, so both fields start null for every subclass.
     */
    private final void initFields()
    {
      this.accessorType = null ;
      this.failureReason = null ;
    }
}
