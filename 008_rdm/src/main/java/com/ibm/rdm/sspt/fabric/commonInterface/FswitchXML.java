/*
 * Builds XML request documents for fabric switch operations by joining strings. xTag makes one
 * opening or closing tag, and xNode wraps text in a pair of them with an optional indent and
 * newlines. xmlSwitch, xmlSwitchList and xmlPortList build on those to make Switch, Switches and
 * port-list elements. Each public request builder puts its operation element between an XML
 * declaration and the FabricExec root, and appends the instance field config, if set, just before
 * the closing root tag. Data passed to xmlSetFabricConfig therefore shows up in every later
 * request from the same instance.
 */
package com.ibm.rdm.sspt.fabric.commonInterface;

import com.ibm.rdm.sspt.fabric.Switch;

public class FswitchXML {

    private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    private static final String XML_SCHEMA_BEGIN = "<FabricExec xmlns=\"http://www.ibm.com\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.ibm.com FabricExec.xsd\">";

    private static final String XML_SCHEMA_END = "</FabricExec>";

    /**
     * Extra XML placed inside the root of each request; null adds nothing.
     */
    private String config = null;

    /**
     * Named values for the boolean arguments of xTag and xNode: an opening or closing tag, a
     * two-space indent or none, and newlines around the content or none.
     */
    private static boolean topen = true;

    private static boolean tclose = false;

    private static boolean indent1 = true;

    private static boolean indent0 = false;

    private static boolean newln = true;

    private static boolean nonewln = false;

    /**
     * The parameter shadows the static topen flag. xTag(false, "IP") gives "</IP>" and xTag(true,
     * "IP") gives "<IP>".
     */
    private final String xTag(boolean topen, String tag) {
        String result = new String();
        result = "<";
        if (topen == false)
            result = result.concat("/");
        result = result.concat(tag).concat(">");
        return result;
    }

    /**
     * The indent goes only before the opening tag. ln adds a newline after the opening tag, after
     * the text and after the closing tag. xNode("a", "Port", nonewln, indent1) gives "
     * <Port>a</Port>", and xNode("a", "Port", newln, indent0) gives "<Port>\na\n</Port>\n". Null
     * text drops the text and the newline that would follow it.
     */
    private final String xNode(String text, String tag, boolean ln, boolean indent) {
        String result = new String();
        if (indent)
            result = "  ".concat(xTag(topen, tag));
        else
            result = xTag(topen, tag);
        if (ln)
            result = result.concat("\n");
        if (text != null) {
            result = result.concat(text);
            if (ln)
                result = result.concat("\n");
        }
        result = result.concat(xTag(tclose, tag));
        if (ln)
            result = result.concat("\n");
        return result;
    }

    /**
     * Finds only the first occurrence of each tag and returns text from the start of fromTag up
     * to, but not including, toTag. If a tag is missing, toTag comes first, or text is null, the
     * exception is caught and the result is null.
     */
    public String xmlGetSubString(String text, String fromTag, String toTag) {
        int beginIndex;
        int endIndex;
        try {
            beginIndex = text.indexOf(fromTag);
            endIndex = text.indexOf(toTag);
            return text.substring(beginIndex, endIndex);
        } catch (Exception sioobe) {
            return null;
        }
    }

    /**
     * Cuts from the first occurrence of tag through the next '>': with tag "<b", the text "<a><b
     * x>c" becomes "<a>c". If no match or no '>' follows it, the text comes back unchanged, and a
     * null text comes back as null.
     */
    public String xmlRemoveTag(String text, String tag) {
        int beginIndex;
        int endIndex;
        String result1;
        String result2;
        try {
            beginIndex = text.indexOf(tag);
            if (beginIndex < 0)
                return text;
            endIndex = text.indexOf(">", beginIndex);
            if (endIndex < 0)
                return text;
            result1 = text.substring(0, beginIndex);
            result2 = new String(result1.concat(text.substring(endIndex + 1)));
            return result2;
        } catch (Exception sioobe) {
            return text;
        }
    }

    /**
     * Each field becomes an indented child on its own line, and a null field gives an empty
     * element. The Switch wrapper uses newlines, so the next switch starts on a fresh line.
     */
    private final String xmlSwitch(Switch so) {
        String swName = "Switch";

        String swModel = so.getModel();
        String swModelXML = xNode(swModel, "Model", nonewln, indent1);

        String swIP = so.getIpAddress();
        String swIPXML = xNode(swIP, "IP", nonewln, indent1);

        String swLogin = so.getUserId();
        String swLoginXML = xNode(swLogin, "Login", nonewln, indent1);

        String swPwd = so.getPassWord();
        String swPwdXML = xNode(swPwd, "Password", nonewln, indent1);

        String swXML = swModelXML.concat("\n").concat(swIPXML).concat("\n").concat(swLoginXML).concat("\n").concat(
                swPwdXML);
        return xNode(swXML, swName, newln, indent0);

    }

    /**
     * Null entries are skipped. The leading newline puts the first Switch on its own line, and the
     * wrapper adds no trailing newline, so an empty array gives "<Switches>\n</Switches>".
     */
    private final String xmlSwitchList(Switch[] swList) {
        String swListName = "Switches";
        String swLXML = "\n";
        for (int i = 0; i < swList.length; i++) {
            if (swList[i] == null)
                continue;
            swLXML = swLXML.concat(xmlSwitch(swList[i]));
        }
        return xNode(swLXML, swListName, nonewln, indent0);
    }

    private final String xmlPort(String p) {
        return xNode(p, "Port", nonewln, indent1);
    }

    /**
     * A newline follows each non-null port except the one at the final index. For {"a", "b"} with
     * "HostPorts" the result is "<HostPorts>\n  <Port>a</Port>\n  <Port>b</Port>\n</HostPorts>\n".
     */
    private final String xmlPortList(String[] pList, String rootTag) {
        String result = new String();
        for (int i = 0; i < pList.length; i++) {
            if (pList[i] == null)
                continue;
            result = result.concat(xmlPort(pList[i]));
            if (i != (pList.length - 1))
                result = result.concat("\n");
        }
        result = xNode(result, rootTag, newln, indent0);
        return result;
    }

    /**
     * This builder wraps the operation element with newln, so it already ends in a newline before
     * config is added.
     */
    public String xmlGetFabricProfile(Switch[] swList) {
        String result = XML_HEAD.concat("\n").concat(XML_SCHEMA_BEGIN).concat("\n").concat(
                xNode(xmlSwitchList(swList), "GetFabricProfile", newln, indent0));

        if (config != null) {
            result = result.concat(config);
        }
        result = result.concat(XML_SCHEMA_END).concat("\n");
        return result;

    }

    public String xmlConnectHostStorage(Switch[] swList, String losId, String[] hostPorts, String[] storagePorts) {

        // Each port list ends in a newline, so the closing operation tag starts a fresh line.
        String text = "\n".concat(xmlSwitchList(swList)).concat("\n").concat(xmlPortList(hostPorts, "HostPorts"))
                .concat(xmlPortList(storagePorts, "StoragePorts"));

        String result = XML_HEAD.concat("\n").concat(XML_SCHEMA_BEGIN).concat("\n").concat(
                xNode(text, "ConnectHostStorage", nonewln, indent0)).concat("\n");
        if (config != null) {
            result = result.concat(config);
        }
        result = result.concat(XML_SCHEMA_END).concat("\n");
        return result;
    }

    public String xmlDisconnectHostStorage(Switch[] swList, String[] hostPorts, String[] storagePorts) {

        String text = "\n".concat(xmlSwitchList(swList)).concat("\n").concat(xmlPortList(hostPorts, "HostPorts"))
                .concat(xmlPortList(storagePorts, "StoragePorts"));

        String result = XML_HEAD.concat("\n").concat(XML_SCHEMA_BEGIN).concat("\n").concat(
                xNode(text, "DisconnectHostStorage", nonewln, indent0)).concat("\n");
        if (config != null) {
            result = result.concat(config);
        }
        result = result.concat(XML_SCHEMA_END).concat("\n");
        return result;
    }

    public String xmlIsolatePathHostStorage(Switch[] swList, String hostPort, String storagePort) {

        // Each port goes into a one-element array so xmlPortList can format it; a null port leaves
        // a list element with no Port child.
        String[] hostPorts = new String[1];
        hostPorts[0] = hostPort;

        String[] storagePorts = new String[1];
        storagePorts[0] = storagePort;

        String text = "\n".concat(xmlSwitchList(swList)).concat("\n").concat(xmlPortList(hostPorts, "HostPorts"))
                .concat(xmlPortList(storagePorts, "StoragePorts"));

        String result = XML_HEAD.concat("\n").concat(XML_SCHEMA_BEGIN).concat("\n").concat(
                xNode(text, "IsolatePathHostStorage", nonewln, indent0)).concat("\n");
        if (config != null) {
            result = result.concat(config);
        }
        result = result.concat(XML_SCHEMA_END).concat("\n");
        return result;
    }

    public String xmlSwapPorts(Switch[] swList, String[] oldPorts, String[] newPorts) {

        String text = "\n".concat(xmlSwitchList(swList)).concat("\n").concat(xmlPortList(oldPorts, "OldPorts")).concat(
                xmlPortList(newPorts, "NewPorts"));

        String result = XML_HEAD.concat("\n").concat(XML_SCHEMA_BEGIN).concat("\n").concat(
                xNode(text, "SwapPorts", nonewln, indent0)).concat("\n");
        if (config != null) {
            result = result.concat(config);
        }
        result = result.concat(XML_SCHEMA_END).concat("\n");
        return result;
    }

    /* The result contains a root tag: <FabricConfig> */
    public String xmlFabricConfig(String profData) {
        // Null input gives null rather than an empty element. The result ends in a newline, so
        // when it is passed to xmlSetFabricConfig the closing root tag stays on its own line.
        String text = profData;
        if (text == null) {
            return null;
        }
        return xNode(text, "FabricConfig", newln, indent0);

    }

    /* Set configuration data to Fabric Exec info, null is legal data */
    public void xmlSetFabricConfig(String data) {
        // Stores a new String with the same characters. It lasts until it is replaced or cleared
        // with null.
        if (data != null) {
            config = new String(data);
        } else {
            config = null;
        }

    }

    /* for information only */
    public static void main(String[] arg) {

        FswitchXML fswt = new FswitchXML();

        Switch[] swList = new Switch[2];
        swList[0] = new Switch();
        swList[0].setIpAddress("203.0.113.29");
        swList[0].setModel("QLogic");
        swList[0].setUserId("admin");
        swList[0].setPassWord("password");
        swList[1] = new Switch();
        swList[1].setIpAddress("203.0.113.33");
        swList[1].setModel("Brocade");
        swList[1].setUserId("admin");
        swList[1].setPassWord("password");

        String[] hostPorts = { "1020304050607080", "deadbeeffeedbeef", "dabababafafaf0f0" };

    }

}
