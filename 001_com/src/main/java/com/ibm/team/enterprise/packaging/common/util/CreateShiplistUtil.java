package com.ibm.team.enterprise.packaging.common.util;

import com.ibm.team.enterprise.automation.manifest.Container;
import com.ibm.team.enterprise.automation.manifest.Manifest;
import com.ibm.team.enterprise.automation.manifest.ManifestReader;
import com.ibm.team.enterprise.automation.manifest.ManifestWriter;
import com.ibm.team.enterprise.automation.manifest.Resource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class CreateShiplistUtil {

    /**
     * Creates a ZOS manifest file from the supplied delimited lists of MVS
     * data set names and HFS file names, encoded as IBM-1047.
     * 
     * @param mvsShiplistToUse
     * @param hfsShiplistToUse
     * @param delimiter
     * @param outputFile
     * @throws Exception
     */
    public static void createZOSShiplistFromString(String mvsShiplistToUse, String hfsShiplistToUse, String delimiter, File outputFile)
            throws Exception {
        // The default output encoding for the z/OS string path is IBM-1047.
        createZOS_ccsid_ShiplistFromString(mvsShiplistToUse, hfsShiplistToUse, delimiter, "IBM-1047", outputFile);
    }

    /**
     * Creates a ZOS manifest file using for a specific CCSID a supplied delimited lists of MVS data set names and HFS file names.
     * 
     * @param mvsShiplist
     * @param hfsShiplist
     * @param delimiter
     * @param outputCCSID
     * @param outputFile
     * @throws Exception
     */
    public static void createZOS_ccsid_ShiplistFromString(String mvsShiplist, String hfsShiplist, String delimiter,
            String outputCCSID, File outputFile) throws Exception {
        // Local PDS names and corresponding list of PDS member names
        Map<String, List<String>> pdsToMembers = new HashMap<String, List<String>>();
        // Sequential data set names
        List<String> sequentials = new ArrayList<String>();

        if (mvsShiplist != null) {
            StringTokenizer tokenizer = new StringTokenizer(mvsShiplist, delimiter);
            while (tokenizer.hasMoreElements()) {
                String token = tokenizer.nextToken();

                int index = token.indexOf("(");
                if (index < 0) {
                    // sequential files
                    sequentials.add(token);
                } else {
                    // members in a PDS
                    String pds = token.substring(0, index);
                    // This assumes the token ends with ")". For example, "A.B(MEM1)" gives the PDS
                    // "A.B" and the member "MEM1". The last character is dropped whatever it is.
                    String member = token.substring(index + 1, token.length() - 1);

                    List<String> members = pdsToMembers.get(pds);
                    if (members == null) {
                        members = new ArrayList<String>();
                    }

                    members.add(member);
                    // The put is needed because a newly created list is not yet stored in the map.
                    // Members are not de-duplicated, so a repeated token adds a second resource.
                    pdsToMembers.put(pds, members);
                }
            }
        }

        // Manifest that will be written to the file
        Manifest manifest = new Manifest();
        manifest.setType("MANIFEST_SHIPLIST");
        
        ManifestWriter writer = ManifestWriter.getInstance();

        // Process PDS members for this unique data set name
        Set<String> pdss = pdsToMembers.keySet();
        // Containers are emitted in HashMap key order, not in input order.
        for (String pds : pdss) {
            Container container = new Container();
            container.setType("PDS");
            container.setName(pds.toUpperCase());
            
            List<String> members = pdsToMembers.get(pds);
            for (String member : members) {
                Resource resource = new Resource();
                resource.setName(member.toUpperCase());
                resource.setType("PDSMember");
                container.addResource(resource);
            }
            
            manifest.addContainer(container);
        }

        // Process sequential data set names
        for (String s : sequentials) {
            Container container = new Container();
            container.setType("sequential");
            // Sequential names are written as given. PDS names at line 90 are uppercased.
            container.setName(s);
            manifest.addContainer(container);
        }

        // HFS directory containers are always added after all MVS containers.
        processHFSResources(manifest, hfsShiplist);

        writer.write(outputFile, outputCCSID, manifest);
    }

    private static void processHFSResources(Manifest manifest, String hfsShiplist) {
        // Local HFS directory names and corresponding list of pattern
        Map<String, List<String>> hfsDirsToPatterns = new HashMap<String, List<String>>();
        if (hfsShiplist != null) {
            List<String> segments = parseHFSEntries(hfsShiplist);
            // Segments come in directory/pattern pairs; an unpaired trailing segment is ignored
            for (int idx = 0; idx + 1 < segments.size(); idx += 2) {
                String dir = segments.get(idx);
                String pattern = segments.get(idx + 1);
                if (dir.isEmpty()) {
                    // An empty directory segment is treated as the current directory.
                    dir = ".";
                }
                if (pattern.isEmpty()) {
                    // An empty pattern means every file under the directory.
                    pattern = "**";
                }
                List<String> patterns = hfsDirsToPatterns.get(dir);
                if (patterns == null) {
                    patterns = new ArrayList<String>();
                    // Unlike the PDS map, the new list is stored immediately, so adding to it
                    // later updates the map entry.
                    hfsDirsToPatterns.put(dir, patterns);
                }
                // Duplicate patterns for the same directory are dropped, so "src:**:src:**:"
                // yields one resource.
                if (!patterns.contains(pattern)) {
                    patterns.add(pattern);
                }
            }
        }
        // Process HFS directories for this unique data set name
        for (String dir : hfsDirsToPatterns.keySet()) {
            Container container = new Container();
            container.setType("directory");
            container.setName(dir);
            List<String> patterns = hfsDirsToPatterns.get(dir);
            for (String pattern : patterns) {
                Resource resource = new Resource();
                resource.setName(pattern);
                resource.setType("file");
                container.addResource(resource);
            }
            manifest.addContainer(container);
        }
    }

    /**
     * Creates an IBM i manifest file from the supplied delimited lists of IBM i
     * library names and HFS file names.
     * 
     * @param libraryShiplist
     * @param hfsShiplist
     * @param delimiter
     * @param outputFile
     * @throws Exception
     */
    public static void createIBMiShiplistFromString(String libraryShiplist, String hfsShiplist, String delimiter, File outputFile)
            throws Exception {
        // Local library names and corresponding list of object names and their
        // object types
        Map<String, List<String>> librariesToObjects = new HashMap<String, List<String>>();

        if (libraryShiplist != null) {
            StringTokenizer tokenizer = new StringTokenizer(libraryShiplist, delimiter);
            while (tokenizer.hasMoreElements()) {
                String token = tokenizer.nextToken();

                int index = token.indexOf("(");
                // Every IBM i token must contain "(" and end with ")", as in
                // LIB(OBJ)OBJTYPE(TYPE). Unlike the z/OS parser, there is no sequential branch
                // here.
                String library = token.substring(0, index);
                String object = token.substring(index + 1, token.length() - 1);
                
                List<String> objects = librariesToObjects.get(library);
                if (objects == null) {
                    objects = new ArrayList<String>();
                }

                objects.add(object);
                librariesToObjects.put(library, objects);
            }
        }

        // Manifest that will be written to the file
        Manifest manifest = new Manifest();
        manifest.setType("MANIFEST_SHIPLIST");

        ManifestWriter writer = ManifestWriter.getInstance();

        // Process IBM i resources for this unique library
        Set<String> libraries = librariesToObjects.keySet();
        for (String library : libraries) {
            Container container = new Container();
            container.setType("IBMiLibrary");
            container.setName(library);
            
            List<String> objects = librariesToObjects.get(library);
            for (String object : objects) {
                Resource resource = new Resource();
                int ind = object.indexOf(")");
                int ind2 = object.indexOf("OBJTYPE(");
                String objectName = object.substring(0, ind);
                // The +8 skips the length of "OBJTYPE(". For the token "LIB(PGM1)OBJTYPE(*PGM)",
                // line 180 gives the object "PGM1)OBJTYPE(*PGM". That yields the name "PGM1" and
                // the type "*PGM". The trailing ")" was already removed at line 180.
                String objectType = object.substring(ind2+8, object.length());
                resource.setName(objectName);
                resource.setIbmiType(objectType);
                resource.setType("IBMiObject");
                container.addResource(resource);
            }
            
            manifest.addContainer(container);
        }

        // Process HFS resources for IBM i 
        processHFSResources(manifest, hfsShiplist);

        // The IBM i manifest is always written as UTF-8, whatever the caller's platform.
        writer.write(outputFile, "UTF-8", manifest);
    }

    /**
     * Creates a ZOS manifest file from outputs
     * @param outputs
     * @param outputFile
     * @throws Exception
     */
    public static void createZOSShiplistFromWorkItems(Map<String, List<Output>> outputs, File outputFile)
            throws Exception {
        // z/OS names are uppercased because isIBMiTemplate is false. The ibmiType is not set.
        createShiplistFromWorkItems("PDS", "PDSMember", false, "IBM-1047", outputs, outputFile);
    }
    
    /**
     * Creates a ZOS manifest file from outputs using UTF-8 as coded characterset
     * @param outputs
     * @param outputFile
     * @throws Exception
     */
    public static void createZOS_UTF8_ShiplistFromWorkItems(Map<String, List<Output>> outputs, File outputFile)
            throws Exception {
        createShiplistFromWorkItems("PDS", "PDSMember", false, "UTF-8", outputs, outputFile);
    }

    /**
     * Creates an IBMi manifest file from outputs, encoded as UTF-8.
     * @param outputs
     * @param outputFile
     * @throws Exception
     */
    public static void createIBMiShiplistFromWorkItems(Map<String, List<Output>> outputs, File outputFile)
            throws Exception {
        // With isIBMiTemplate true, names keep their case and each resource also carries the
        // output type as its ibmiType.
        createShiplistFromWorkItems(
                "IBMiLibrary", 
                "IBMiObject",
                true, 
                "UTF-8",
                outputs, 
                outputFile);
    }
    /**
     * Converts the outputs to a Manifest object and writes it to the file
     */
    @SuppressWarnings("deprecation")
    private static void createShiplistFromWorkItems(
            String containerType, 
            String resourceType, 
            boolean isIBMiTemplate, 
            String outputCCSID, 
            Map<String, List<Output>> outputs, 
            File outputFile)
            throws Exception {

        // Manifest that will be written to the file
        Manifest manifest = new Manifest();
        manifest.setType("MANIFEST_SHIPLIST");

        ManifestWriter writer = ManifestWriter.getInstance();

        Set<String> datasets = outputs.keySet();

        List<Output> sequentialOutputs = new ArrayList<Output>();
        List<Output> sequentialDeletions = new ArrayList<Output>();
        // datasets contains z/OS PDS(MEMBER) names, z/OS sequential file names, or IBM i library names
        for (String dataSet : datasets) {

            List<Output> dsOutputs = outputs.get(dataSet);
            // The first output decides how the whole entry is handled, so every list in outputs
            // must be non-empty. A non-HFS first output with an empty member marks the entry as
            // sequential.
            Output sOut = dsOutputs.get(0);

            // If the first output is HFS or has a member, every output in the list goes through
            // the HFS/member split below, including outputs with empty members.
            if (sOut.isHFS() || sOut.getMember().length() > 0) {
                // Handle HFS files or z/OS PDS members or IBM i objects
                List<Output> hfsOutputs = new ArrayList<Output>();
                List<Output> nonHfsOutputs = new ArrayList<Output>();

                // Separate the HFS and non-HFS files
                for (Output output : dsOutputs) {
                    if (output.isHFS()) {
                        hfsOutputs.add(output);
                    } else {
                        nonHfsOutputs.add(output);
                    }
                }

                if (!nonHfsOutputs.isEmpty()) {
                    // Process IBM i or z/OS resources
                    Container container = new Container();
                    Container deletedContainer = null;
                    container.setType(containerType);
                    if (isIBMiTemplate) {
                        container.setName(dataSet);
                    } else {
                        // z/OS data set and member names are uppercased. IBM i names keep their
                        // case as supplied.
                        container.setName(dataSet.toUpperCase());
                    }
                    for (Output output : nonHfsOutputs) {
                        Resource resource = new Resource();
                        // The output's properties are copied first. The setters that follow then
                        // set the resource's own fields.
                        resource.getProperties().putAll(output.getProperties());
                        if (isIBMiTemplate) {
                            resource.setName(output.getMember());
                        } else {
                            resource.setName(output.getMember().toUpperCase());
                        }
                        resource.setType(resourceType);
                        resource.setLastModifiedTimestamp(output.getTimestamp());
                        // set the work item id in the manifest resource.
                        resource.setWorkItemId(output.getWorkItem());
                        // set the work item UUID in the resource.
                        resource.setWorkitemUUID(output.getWorkItemUUID());
                        // set the language definition's UUID and name
                        resource.setLanguageDefinitionUUID(output.getLanguageDefUUID());
                        resource.setLanguageDefinitionName(output.getLanguageDefName());
                        resource.setDeployType(output.getDeployType());
                        // set the version id in the manifest resource
                        resource.setVersionId(output.getVersionId());
                        if (isIBMiTemplate) {
                            resource.setIbmiType(output.getOutputType());
                        }

                        // resources marked as deleted need to be placed in a separate container
                        if (output.isDeletion()) {
                            if (deletedContainer == null) {
                                deletedContainer = new Container();
                                deletedContainer.setType(containerType);
                                if (isIBMiTemplate) {
                                    deletedContainer.setName(dataSet);
                                } else {
                                    deletedContainer.setName(dataSet.toUpperCase());
                                }
                            }
                            deletedContainer.addResource(resource);
                        } else {
                            container.addResource(resource);
                        }
                    }

                    // The container is added even when every resource went to deletedContainer. In
                    // that case it is added with no resources.
                    manifest.addContainer(container);
                    if (deletedContainer != null) {
                        // A deleted container with the same name and type is added only when at
                        // least one output is a deletion.
                        manifest.addDeletedContainer(deletedContainer);
                    }

                }

                if (!hfsOutputs.isEmpty()) {
                    Container container = new Container();
                    Container deletedContainer = null;
                    container.setType("directory");
                    container.setName(dataSet);

                    for (Output output : hfsOutputs) {
                        Resource resource = new Resource();
                        resource.getProperties().putAll(output.getProperties());
                        if (output.getMember().isEmpty()) {
                            // An empty member means the whole directory. "**" matches the default
                            // pattern used in processHFSResources.
                            resource.setName("**");
                        } else {
                            resource.setName(output.getMember());
                        }
                        resource.setType("file");
                        resource.setLastModifiedTimestamp(output.getTimestamp());
                        // set the work item id in the manifest resource.
                        resource.setWorkItemId(output.getWorkItem());
                        // set the work item UUID in the resource.
                        resource.setWorkitemUUID(output.getWorkItemUUID());
                        // set the language definition's UUID and name
                        resource.setLanguageDefinitionUUID(output.getLanguageDefUUID());
                        resource.setLanguageDefinitionName(output.getLanguageDefName());
                        resource.setDeployType(output.getDeployType());
                        // set the version id in the manifest resource
                        resource.setVersionId(output.getVersionId());
                        
                        // resources marked as deleted need to be placed in a separate container
                        if (output.isDeletion()) {
                            if (deletedContainer == null) {
                                deletedContainer = new Container();
                                deletedContainer.setType("directory");
                                deletedContainer.setName(dataSet);
                            }
                            deletedContainer.addResource(resource);
                        } else {
                            container.addResource(resource);
                        }
                    }

                    manifest.addContainer(container);
                    if (deletedContainer != null) {
                        manifest.addDeletedContainer(deletedContainer);
                    }
                }
            }
            else {
                // outputs are all sequential data sets
                if (sOut.isDeletion()) {
                    // Only the first output of a sequential entry is kept. Any other outputs under
                    // the same key are not written.
                    sequentialDeletions.add(sOut);
                } else {
                    sequentialOutputs.add(sOut);
                }
            }
        }

        // Process sequential data set names
        if (sequentialOutputs.size() >0) {
            for (Output output : sequentialOutputs) {
                Container container = new Container();
                container.setType("sequential");
                // Sequential data set names are uppercased here, unlike the string-based path at
                // line 107.
                container.setName(output.getDataSetName().toUpperCase());
                container.setWorkItemId(output.getWorkItem());
                container.setWorkitemUUID(output.getWorkItemUUID());
                container.getProperties().putAll(output.getProperties());
                manifest.addContainer(container);
            }
        }

        // Process sequential data set names to be deleted
        if (!sequentialDeletions.isEmpty()) {
            for (Output output : sequentialDeletions) {
                Container container = new Container();
                container.setType("sequential");
                container.setName(output.getDataSetName().toUpperCase());
                container.setWorkItemId(output.getWorkItem());
                container.setWorkitemUUID(output.getWorkItemUUID());
                container.getProperties().putAll(output.getProperties());
                manifest.addDeletedContainer(container);
            }
        }

        writer.write(outputFile, outputCCSID, manifest);
    }

    /**
     * Clears the last modified timestamps of all non-sequential resources in a ShipList and sets the rootDir
     * of directory containers. The Manifest file is written in the output encoding.
     * @param shipListFile
     * @param outputFile
     * @param outputCCSID
     * @param rootDir can be used to update the rootDir, that is component's working directory
     * @throws Exception
     */
    public static void removeUcdAttributesFromManifest(File shipListFile, File outputFile, String outputCCSID, String rootDir) throws Exception {
        Manifest manifest = ManifestReader.getInstance().getManifest(shipListFile);

        // Process all containers and resources to remove UCD attributes
        removeUcdAttributesFromContainers(manifest.getContainers(), rootDir);        
        // Deleted containers are processed the same way, so their timestamps are cleared and the
        // directory rootDir is set there as well.
        removeUcdAttributesFromContainers(manifest.getDeletedContainers(), rootDir);

        // Write results
        ManifestWriter.getInstance().write(outputFile, outputCCSID, manifest);
    }

    private static void removeUcdAttributesFromContainers(List<Container> containers, String rootDir) {
        for (Container container : containers) {
            // Sequential containers are left untouched. They get no rootDir and their resources
            // keep their timestamps.
            if ("sequential".equals(container.getType())) {
                continue;
            }
            if ("directory".equals(container.getType())) {
                // Only directory containers receive rootDir. PDS and IBMiLibrary containers only
                // have their timestamps cleared.
                container.setRootDir(rootDir);
            }
            Iterator<Resource> resourceIterator = container.getResourcesIterator();
            while (resourceIterator.hasNext()) {
                Resource resource = resourceIterator.next();
                // A null timestamp removes the last-modified value from every resource that is
                // written back.
                resource.setLastModifiedTimestamp(null);
            }
        }
    }

    /**
     * Converts a list of HFS directory and pattern pairs into a formatted property string,
     * escaping '%' and ':' and terminating each element with ':'
     * @param segments containing pairs of elements where the first element is the HFS directory and
     *    the second element is the HFS pattern
     * @return the converted list of HFS strings
     */
    public static String convertHFSEntriesToProperty(Collection<String> segments) {
        // Each element is terminated by ':', including the last one. This is why parseHFSEntries
        // sees one trailing empty element.
        StringBuilder buf = new StringBuilder();
        for (String segment : segments) {
            // '%' must be escaped before ':'. Otherwise the "%" in a freshly written "%3A" would
            // be escaped again. For example, "a:b%" becomes "a%3Ab%25", and the element is written
            // as "a%3Ab%25:".
            segment = segment.replaceAll("%", "%25").replaceAll(":", "%3A");
            buf.append(segment);
            buf.append(':');
        }
        return buf.toString();
    }

    /**
     * Parse a formatted property value as a list of HFS directory
     * and pattern pairs. The parsed elements are decoded for the meaning of '%' and ':'.
     * @param propertyValue the formatted property value
     * @return a list of the decoded, parsed HFS directory and pattern elements
     */
    public static List<String> parseHFSEntries(String propertyValue) {
        List<String> segments = new ArrayList<String>();
        // caution: split has odd behavior, see String.split javadoc 
        String[] tokens = propertyValue.split(":", -1); // -1 is "all fields", including empty trailing "" yields odd number of elements
        for (String token : tokens) {
            // Decoding runs in the reverse order of encoding: "%3A" first, then "%25". This way a
            // literal "%3A" that was stored as "%253A" comes back as "%3A" and not as ":".
            token = token.replaceAll("%3A", ":").replaceAll("%25", "%");
            segments.add(token);
        }
        return segments;
    }

    /**
     * Joins the directory and pattern segments, such that the U+002F forward slash is a delimiter
     * @param directory such as a folder, either relative or absolute, or an empty string
     * @param pattern such as a list of zero or more files
     * @return the result or an empty string if both arguments are null or an empty string
     *   example: "code/**" is result from "code" and "**"; "/usr/lpp/unixapps/progs/MyInvEx/**" is result from "/usr/lpp/unixapps/progs/MyInvEx" and "**",
     *   "/usr/lpp/unixapps/progs/MyInvEx/**" is result from "/usr/lpp/unixapps/progs/MyInvEx/" and "**",
     *   "/IBM-1047/cobol/**" is result from "/IBM-1047/cobol" and "**". 
     * The input "/a/b/" and "**" yield "/a/b/**" (ie do not change input result) and is preferred to alternative "/a/b//**".
     */
    public static String joinHFSSegments(String directory, String pattern) {
        // both encoded and decoded may be empty segments, in which case result is empty string anyway
        StringBuilder joined = new StringBuilder(directory == null ? "" : directory);
        // A null or empty pattern returns the directory unchanged, with no trailing "/" added.
        if (pattern != null && !pattern.isEmpty()) {
            // Do not add a separator when the directory already ends with one
            if (joined.length() > 0 && joined.charAt(joined.length()-1) != '/') {
                joined.append('/');
            }
            joined.append(pattern);
        }
        return joined.toString();
    }

}
