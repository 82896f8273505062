/*
 * Simulates z/OS dataset access on the local file system: a dataset becomes a directory under
 * SCMEEFileStorage.SIMULER_AREA and a member becomes a file inside it, and the constructor fixes
 * which one an instance targets. Allocation methods bind DD names to paths in a static map shared
 * by all instances, and getSimulerFile resolves "//DD:" references back through that map, so a DD
 * name must be allocated before it is resolved and stops resolving once freed. Most read, write
 * and delete calls act on the target file and ignore the formatted member and options passed to
 * them.
 */
package com.ibm.teamz.fileagent.internal.extensions.impl;

import com.ibm.jzos.ZFileException;
import com.ibm.team.enterprise.scmee.common.SCMEEFileStorage;
import com.ibm.team.enterprise.scmee.common.SCMEELoadTracing;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.teamz.dsdef.common.model.IDataSetDefinition;
import com.ibm.teamz.fileagent.importz.PDSInfo;
import com.ibm.teamz.fileagent.importz.PDSManagerException;
import com.ibm.teamz.fileagent.internal.binary.BinaryConverterException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimulatedZFileInterface extends ZFileInterface {

    /**
     * Maps a DD name to the canonical path it was allocated to; being static, a name registered by
     * one instance resolves in every other until freed, and allocating the same name again
     * overwrites the earlier path.
     */
    private static Map<String, String> ddNameToCanonicalPathMap = new HashMap<String, String>();

    private File file;

    /**
     * Turns a formatted dataset reference into a local file: quoted names map under SIMULER_AREA,
     * for example //'A.B(MEM)' becomes SIMULER_AREA/A.B/MEM, while //DD: names go through the
     * registered DD paths; any other form raises ZFileException.
     */
    public static File getSimulerFile(String formattedMember) throws ZFileException {
        int indexOfParen = formattedMember.indexOf("("); //$NON-NLS-1$

        if (formattedMember.startsWith("//'") && formattedMember.endsWith("'")) { //$NON-NLS-1$ //$NON-NLS-2$

            if (indexOfParen < 0) {
                // Without a member the leading //' and trailing quote are stripped, so //'A.B'
                // gives SIMULER_AREA/A.B.
                return new File(SCMEEFileStorage.SIMULER_AREA, formattedMember.substring(3, formattedMember.length() - 1));
            } else {
                return new File(new File(SCMEEFileStorage.SIMULER_AREA, formattedMember.substring(3, indexOfParen)), formattedMember
                        .substring(indexOfParen + 1, formattedMember.indexOf(")"))); //$NON-NLS-1$
            }
        } else if (formattedMember.startsWith("//DD:") && indexOfParen > 0) { //$NON-NLS-1$

            // The text between //DD: and the parenthesis is the DD name, so //DD:SYSIN(MEM) gives
            // DD name SYSIN and member MEM.
            String ddname = formattedMember.substring(5, indexOfParen);
            String memberName = formattedMember.substring(indexOfParen + 1, formattedMember.indexOf(")")); //$NON-NLS-1$
            String canonicalPath = ddNameToCanonicalPathMap.get(ddname);

            return new File(canonicalPath, memberName);
        } else if (formattedMember.startsWith("//DD:") && indexOfParen == -1) {
            String ddname = formattedMember.substring(5, formattedMember.length());
            String canonicalPath = ddNameToCanonicalPathMap.get(ddname);
            // Without a member the registered path itself is the target, split at its last
            // backslash, so a registered path x\A.B gives parent x\ and name A.B.
            String memberName = canonicalPath.substring((canonicalPath.lastIndexOf("\\") + 1), canonicalPath.length());
            String parent = canonicalPath.substring(0, (canonicalPath.lastIndexOf("\\") + 1));
            return new File(parent, memberName);
        } else {
            throw new ZFileException(formattedMember, "Unexpected formattedMember " + formattedMember, 0);
        }
    }

    /**
     * Only builds the target path from the dataset name and optional member; nothing is created on
     * disk here.
     */
    public SimulatedZFileInterface(DataSetLocation fullPath, IFileStorage storage, SCMEELoadTracing lt) throws FileSystemException {
        super(fullPath, storage, lt);
        file = new File(SCMEEFileStorage.SIMULER_AREA, fullPath.getDatasetName());
        String member = fullPath.getMember();
        if (member != null) {
            file = new File(file, member);
        }
    }

    /**
     * Allocation is modelled as creating the dataset directory, optionally binding ddName to its
     * canonical path.
     */
    @Override
    public void allocateDatasetByDDname(IDataSetDefinition dsdef, String ddName) throws ZFileException {

        // A path that already exists as a directory is left as it is.
        if (file.isFile()) {
            throw new ZFileException(file.getAbsolutePath(), "Tried to allocated dataset on a file", 0);
        } else if (!file.exists() && !file.mkdirs()) {
            throw new ZFileException(file.getAbsolutePath(), "Failed to mkdirs", 0);
        } else if (ddName != null) {
            try {
                // The DD name is registered whether or not the directory was newly created.
                ddNameToCanonicalPathMap.put(ddName, file.getCanonicalPath());
            } catch (IOException e) {
                throw new ZFileException(file.getAbsolutePath(), e.getMessage(), 0);
            }
        }

    }

    @Override
    public void allocateDataset(IDataSetDefinition dsdef) throws ZFileException {
        allocateDatasetByDDname(dsdef, null);
    }

    /**
     * Registers a fresh name from getUniqueDD against the parent of the target, which is the
     * dataset directory when a member is set, and returns it for later //DD: references.
     */
    @Override
    protected String instantAllocateByDDName() throws FileSystemException, ZFileException {
        String tempDDName = getUniqueDD();

        try {
            ddNameToCanonicalPathMap.put(tempDDName, file.getParentFile().getCanonicalPath());
            return tempDDName;
        } catch (IOException e) {
            throw new ZFileException(file.getParentFile().getAbsolutePath(), e.getMessage(), 0);
        }
    }

    @Override
    protected PDSInfo getPDSInfo() throws PDSManagerException {
        return new PDSInfo();
    }

    @Override
    protected OutputStream getOutputStream(String formattedMember, String options) throws ZFileException {
        try {
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            throw new ZFileException(file.getAbsolutePath(), e.getMessage(), 0);
        }
    }

    @Override
    protected Reader getRemoveLastNLInputStreamReader(Reader wrapped, char lineSeparator) {
        return wrapped;
    }

    @Override
    public void remove() throws ZFileException {
        if (!file.delete()) {
            throw new ZFileException(file.getAbsolutePath(), "Delete failed", 0);
        }
    }

    @Override
    protected IZFile createZFile(String formattedMember, String options) throws ZFileException {
        return new SimulatedZFile(formattedMember, options);
    }

    @Override
    public void freeByDDname(String ddName) {
        ddNameToCanonicalPathMap.remove(ddName);
    }

    @Override
    protected void convertXMITFile(String xmitFile) throws BinaryConverterException {
        FileOutputStream outFos = null;
        FileInputStream inFos = null;
        FileChannel out = null;
        FileChannel in = null;

        try {
            try {

                final File parent = file.getParentFile();

                if (!parent.exists() && !parent.mkdirs()) {
                    throw new BinaryConverterException("Failed to mkdirs for " + parent.getAbsolutePath());
                }

                outFos = new FileOutputStream(file);
                out = outFos.getChannel();

                inFos = new FileInputStream(new File(SCMEEFileStorage.SIMULER_AREA, xmitFile));
                in = inFos.getChannel();
                // transferFrom writes in.size() bytes from output position 0 into the freshly
                // truncated target.
                out.transferFrom(in, 0, in.size());
            } catch (IOException e) {
                throw new BinaryConverterException(e);
            }
        } finally {
            // Streams are closed before their channels, and an IOException from a close is
            // rethrown as BinaryConverterException.
            try {
                if (outFos != null) {
                    outFos.close();
                }
                if (inFos != null) {
                    inFos.close();
                }
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                throw new BinaryConverterException(e);
            }

        }

    }

    @Override
    protected void removeZFile(String formatted) throws ZFileException {
        getSimulerFile(formatted).delete();
    }

    @Override
    protected InputStream getInputStream(String member, String options) throws ZFileException {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new ZFileException(file.getAbsolutePath(), e.getMessage(), 0);
        }
    }

    @Override
    public InputStream getBinaryContents() throws ZFileException {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new ZFileException(file.getAbsolutePath(), e.getMessage(), 0);
        }
    }

    @Override
    public InputStream transmitBinaryContents() throws BinaryConverterException, ZFileException {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new ZFileException(file.getAbsolutePath(), e.getMessage(), 0);
        }

    }

    @Override
    public ArrayList<String> getMemberNames() throws IOException {
        return new ArrayList<String>(Arrays.asList(file.list()));
    }

    /**
     * Builds one HFSMemberInfo per directory entry, each with statistics taken from that child
     * file.
     */
    public HashSet<MemberInfo> getMemberInfos() {
        File[] children = file.listFiles();

        HashSet<MemberInfo> set = new HashSet<MemberInfo>();
        for (File child : children) {
            set.add(new HFSMemberInfo(child.getName(), new SimulatedISPFStatistics(child)));
        }

        return set;
    }

    @Override
    public void rename(ZFileInterface target) throws ZFileException {
        // Moves this target onto the target of another simulated interface; target must be a
        // SimulatedZFileInterface or the cast fails, and the renameTo result is not checked.
        file.renameTo(((SimulatedZFileInterface) target).file);
    }

    @Override
    protected IISPFStatistics getMemberStatistics() {
        return new SimulatedISPFStatistics(file);
    }

    @Override
    protected long getNumberOfLine(String formattedMember) throws ZFileException {
        // No line count is computed; the value is always -1.
        return -1;
    }

    @Override
    protected boolean ddExists(String ddName) {
        // Always reports the DD name as absent, whatever the map holds.
        return false;
    }

    @Override
    protected boolean allocate(String cmd) {
        Pattern p = Pattern.compile(".*fi\\(([^)]*)\\).*"); //$NON-NLS-1$

        Matcher m = p.matcher(cmd);

        // This pattern has exactly one group, so the test reduces to whether find matched; a
        // command without fi(...) still returns true, and only a failed canonical path lookup
        // returns false.
        if (m.find() & m.groupCount() > 0) {
            String ddName = m.group(1);
            if (ddName != null) {
                try {
                    ddNameToCanonicalPathMap.put(ddName, file.getCanonicalPath());
                } catch (IOException e) {
                    e.printStackTrace();
                    logLoadTrace(e.getMessage());
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    protected void freePF(String ddName) {
        ddNameToCanonicalPathMap.remove(ddName);
    }
}
