package com.ibm.rqm.xml.tests;

import com.ibm.rqm.common.xml.XMLParsers;
import com.ibm.rqm.xml.bind.ApprovalComment;
import com.ibm.rqm.xml.bind.Approvals;
import com.ibm.rqm.xml.bind.Approvals.ApprovalDescriptor;
import com.ibm.rqm.xml.bind.Approvals.ApprovalDescriptor.Approval;
import com.ibm.rqm.xml.bind.CustomAttributes;
import com.ibm.rqm.xml.bind.CustomAttributes.CustomAttribute;
import com.ibm.rqm.xml.bind.Richtext;
import com.ibm.rqm.xml.tests.client.ConfigAwareJRSHttpsClient;
import com.ibm.rqm.xml.tests.client.IConfigAwareConstants;
import com.ibm.rqm.xml.tests.client.IConfigAwareConstants.Configuration;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import junit.framework.Assert;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Base class for JAXB helper tests. It resolves project resources over HTTP with the shared client
 * and builds or checks the sample approvals and custom attributes used by subclasses.
 */
public abstract class AbstractJaxbHelperTest<T> {

    /**
     * Shared by every static helper below. It must be set before any of them runs, or the first
     * executeMethod call fails.
     */
    protected static ConfigAwareJRSHttpsClient httpclient;
    
    /**
     * These user names show up inside the expected comment texts and approval owners. Changing one
     * changes both the resources that are built and the values that are asserted.
     */
    protected static String ADMINUSER = "TestJazzAdmin1";
    protected static String APPROVALUSER1 = "qmuser";
    protected static String APPROVALUSER2 = "TestJazzAdmin2";
    
    /**
     * Resolve the first team area associated with the given project and
     * return its URL.
     * 
     * @param project
     *            the project name to resolve.
     * @throws HttpException
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     * @throws XPathExpressionException
     * 
     */
    protected static URL getTeamAreaUrl(String project)
            throws HttpException, IOException, SAXException,
            ParserConfigurationException, XPathExpressionException {
        // The project areas collection is read first. Its entry for the named project gives the
        // URL of that project's team areas collection.
        URL projectsCollectionUrl = new URL(CONTEXTROOT_URL
                + "process/project-areas");
        GetMethod get = new GetMethod(projectsCollectionUrl.toString());

        int status = httpclient.executeMethod(get);
        // A Java assert is only checked when the JVM runs with -ea. Without it, a non-200 status
        // goes on to parsing whatever body came back.
        assert (status == 200);

        // The project name may be passed URL-encoded. Decoding turns "%20" and "+" into spaces, so
        // it matches the plain name attribute in the XML.
        String projectName = URLDecoder.decode(project, "UTF-8");

        Document document = XMLParsers.createDocumentBuilder(false).parse(
                get.getResponseBodyAsStream());
        XPath xpath = XPathFactory.newInstance().newXPath();

        // The name is placed inside a single-quoted XPath literal. A project name that contains an
        // apostrophe ends the literal early and the compile fails.
        XPathExpression xpathExpr = xpath
                .compile("/project-areas/project-area[@name='" + projectName
                        + "']/team-areas-url");
        // evaluate returns the string value of the first match, or "" when nothing matches. new
        // URL("") then throws MalformedURLException, which is an IOException.
        URL teamAreaCollectionUrl = new URL(xpathExpr.evaluate(document));

        get = new GetMethod(teamAreaCollectionUrl.toString());

        status = httpclient.executeMethod(get);
        assert (status == 200);

        document = XMLParsers.createDocumentBuilder(false).parse(
                get.getResponseBodyAsStream());
        xpath = XPathFactory.newInstance().newXPath();

        // XPath positions start at 1, so [1] picks the first team area in document order. Any
        // further team areas are ignored.
        xpathExpr = xpath.compile("/team-areas/team-area[1]/url");
        URL teamAreaUrl = new URL(xpathExpr.evaluate(document));
        return teamAreaUrl;
    }

    /**
     * Resolve the URL of the parent most iteration of the development timeline of
     * given project. i.e., resolve the non-archived project timeline of the
     * project and return the URL of its non-archived iteration.
     * 
     * @throws XPathExpressionException
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     * @throws HttpException
     * 
     */
    protected static URL getProjectDevelopmentTimelineParentIterationUrl(
            String project) throws HttpException, IOException, SAXException,
            ParserConfigurationException, XPathExpressionException {
        URL projectsCollectionUrl = new URL(CONTEXTROOT_URL
                + "process/project-areas");
        GetMethod get = new GetMethod(projectsCollectionUrl.toString());

        int status = httpclient.executeMethod(get);
        assert (status == 200);

        String projectName = URLDecoder.decode(project, "UTF-8");

        Document document = XMLParsers.createDocumentBuilder(false).parse(
                get.getResponseBodyAsStream());
        XPath xpath = XPathFactory.newInstance().newXPath();

        XPathExpression xpathExpr = xpath
                .compile("/project-areas/project-area[@name='" + projectName
                        + "']/timelines-url");
        URL timelineCollectionUrl = new URL(xpathExpr.evaluate(document));

        get = new GetMethod(timelineCollectionUrl.toString());

        status = httpclient.executeMethod(get);
        assert (status == 200);

        document = XMLParsers.createDocumentBuilder(false).parse(
                get.getResponseBodyAsStream());
        xpath = XPathFactory.newInstance().newXPath();

        // Both conditions compare child element text to the strings 'true' and 'false'. If several
        // timelines match, only the first in document order is used.
        xpathExpr = xpath
                .compile("/timelines/timeline[project-timeline='true' and archived='false']/iterations-url");
        URL projectDevelopmentTimelineUrl = new URL(
                xpathExpr.evaluate(document));

        get = new GetMethod(projectDevelopmentTimelineUrl.toString());

        status = httpclient.executeMethod(get);
        assert (status == 200);

        document = XMLParsers.createDocumentBuilder(false).parse(
                get.getResponseBodyAsStream());
        xpath = XPathFactory.newInstance().newXPath();

        // If more than one iteration is not archived, the first in document order is returned.
        xpathExpr = xpath
                .compile("/iterations/iteration[archived='false']/url");
        URL projectDevelopmentTimelineParentIterationUrl = new URL(
                xpathExpr.evaluate(document));

        return projectDevelopmentTimelineParentIterationUrl;
    }
    
    /**
     * Reads the configurations of the project, looked up by project UUID, and copies the item id,
     * id URL and name of the first one returned into a new Configuration.
     */
    protected static IConfigAwareConstants.Configuration get1stRootWorkspaceConfig(String project) throws HttpException, IOException, SAXException, ParserConfigurationException, XPathExpressionException {

        URL configurationURL = new URL(
                CONTEXTROOT_URL +
                    "service/com.ibm.rqm.configmanagement.service.rest.IConfigurationManagementRestService/configurations?projectArea=" + 
                        getProjectUuid(project));

        GetMethod get = new GetMethod(configurationURL.toString());

        int status = httpclient.executeMethod(get);
        assert (status == 200);

        IConfigAwareConstants.Configuration config = new IConfigAwareConstants.Configuration();
        Document document = XMLParsers.createDocumentBuilder(false).parse(
                get.getResponseBodyAsStream());
        XPath xpath = XPathFactory.newInstance().newXPath();

        // The paths start at /Envelope with no namespace prefix, so they only match if the parsed
        // document's element names carry no namespace.
        XPathExpression xpathExpr = xpath.compile("/Envelope/Body/response/returnValue/values[1]/itemId");
        config.configItemId = xpathExpr.evaluate(document);

        xpathExpr = xpath.compile("/Envelope/Body/response/returnValue/values[1]/id");
        config.configIdURL = xpathExpr.evaluate(document);

        xpathExpr = xpath.compile("/Envelope/Body/response/returnValue/values[1]/name");
        config.name = xpathExpr.evaluate(document);

        // Unlike the asserts on status, this JUnit check always runs. An empty item id means no
        // configuration came back, because evaluate yields "" on no match.
        Assert.assertTrue(
                "The 1st configuration returned does not have ItemId UUID set",
                config.configItemId.length() > 0);
        
        return config;
    }
    
    private static Configuration getDefaultWorkspaceConfig(String project) throws Exception {
        
        return null;
    }
    
    /**
     * Checks an Approvals resource against the data built by createApprovalsResourceHelper. It
     * compares list positions, so it depends on the order in which the resource lists its
     * elements.
     */
    protected void assertApprovalsResource(Approvals approvals)
            throws Exception {
        // Two general comments are expected, in creation order: first from APPROVALUSER1, then
        // from APPROVALUSER2.
        Assert.assertEquals(2, approvals.getApprovalComment().size());
        ApprovalComment generalComment = approvals.getApprovalComment().get(0);

        Assert.assertNotNull(generalComment);
        assertCreator(getCreator(APPROVALUSER1), generalComment.getCreator());
        assertXMLGregorianCalendar(generalComment.getCommentDate());
        assertRichText(APPROVALUSER1
                + " is giving general comments for this test case",
                generalComment.getComment());

        generalComment = approvals.getApprovalComment().get(1);
        Assert.assertNotNull(generalComment);
        assertCreator(getCreator(APPROVALUSER2), generalComment.getCreator());
        assertXMLGregorianCalendar(generalComment.getCommentDate());
        assertRichText(APPROVALUSER2
                + " also has something to say about this",
                generalComment.getComment());

        // The review descriptor (id 1) is expected at index 0 and the approval descriptor (id 0)
        // at index 1. That is the reverse of the order in which the helper adds them.
        Assert.assertEquals(2, approvals.getApprovalDescriptor().size());
        ApprovalDescriptor approvalDescriptor = approvals
                .getApprovalDescriptor().get(0);
        Assert.assertNotNull(approvalDescriptor);
        Assert.assertEquals("this is my review 1", approvalDescriptor.getName());
        // Uses a boxed Integer so that assertEquals compares objects with the Integer returned by
        // getId.
        Assert.assertEquals(new Integer(1), approvalDescriptor.getId());
        Assert.assertFalse(approvalDescriptor.isArchived());
        Assert.assertEquals("com.ibm.team.workitem.approvalType.review",
                approvalDescriptor.getApprovalType());
        assertXMLGregorianCalendar(approvalDescriptor.getApprovalDate());
        assertXMLGregorianCalendar(approvalDescriptor
                .getApprovalStateChangedDate());
        Assert.assertEquals(3, approvalDescriptor.getApproval().size());
        Approval approval = approvalDescriptor.getApproval().get(0);
        Assert.assertNotNull(approval);
        assertApprovalOwner(getApprovalOwner(ADMINUSER),
                approval.getApprovalOwner());
        Assert.assertEquals("com.ibm.team.workitem.approvalState.rejected",
                approval.getApprovalStatus());
        assertXMLGregorianCalendar(approval.getApprovalStateChangedDate());
        // No approval built by the helper gets a comment, so each one must come back null.
        Assert.assertNull(approval.getComment());
        approval = approvalDescriptor.getApproval().get(1);
        Assert.assertNotNull(approval);
        assertApprovalOwner(getApprovalOwner(APPROVALUSER1),
                approval.getApprovalOwner());
        Assert.assertEquals("com.ibm.team.workitem.approvalState.approved",
                approval.getApprovalStatus());
        assertXMLGregorianCalendar(approval.getApprovalStateChangedDate());
        Assert.assertNull(approval.getComment());
        approval = approvalDescriptor.getApproval().get(2);
        Assert.assertNotNull(approval);
        assertApprovalOwner(getApprovalOwner(APPROVALUSER2),
                approval.getApprovalOwner());
        Assert.assertEquals("com.ibm.team.workitem.approvalState.rejected",
                approval.getApprovalStatus());
        assertXMLGregorianCalendar(approval.getApprovalStateChangedDate());
        Assert.assertNull(approval.getComment());

        Assert.assertEquals(3, approvalDescriptor.getApprovalComment().size());
        ApprovalComment approvalComment = approvalDescriptor
                .getApprovalComment().get(0);
        Assert.assertNotNull(approvalComment);
        assertCreator(getCreator(ADMINUSER), approvalComment.getCreator());
        assertXMLGregorianCalendar(approvalComment.getCommentDate());
        assertRichText(ADMINUSER + " is commenting on review 1",
                approvalComment.getComment());
        approvalComment = approvalDescriptor.getApprovalComment().get(1);
        Assert.assertNotNull(approvalComment);
        assertCreator(getCreator(APPROVALUSER1), approvalComment.getCreator());
        assertXMLGregorianCalendar(approvalComment.getCommentDate());
        assertRichText(APPROVALUSER1 + " has a comment for review 1",
                approvalComment.getComment());
        approvalComment = approvalDescriptor.getApprovalComment().get(2);
        Assert.assertNotNull(approvalComment);
        assertCreator(getCreator(APPROVALUSER2), approvalComment.getCreator());
        assertXMLGregorianCalendar(approvalComment.getCommentDate());
        assertRichText(APPROVALUSER2 + " has a comment for review 1",
                approvalComment.getComment());

        approvalDescriptor = approvals.getApprovalDescriptor().get(1);
        Assert.assertNotNull(approvalDescriptor);
        Assert.assertEquals("this is my approval 1", approvalDescriptor
                .getName());
        Assert.assertEquals(new Integer(0), approvalDescriptor.getId());
        Assert.assertFalse(approvalDescriptor.isArchived());
        Assert.assertEquals("com.ibm.team.workitem.approvalType.approval",
                approvalDescriptor.getApprovalType());
        assertXMLGregorianCalendar(approvalDescriptor.getApprovalDate());
        assertXMLGregorianCalendar(approvalDescriptor
                .getApprovalStateChangedDate());
        Assert.assertEquals(3, approvalDescriptor.getApproval().size());
        approval = approvalDescriptor.getApproval().get(0);
        Assert.assertNotNull(approval);
        assertApprovalOwner(getApprovalOwner(ADMINUSER),
                approval.getApprovalOwner());
        Assert.assertEquals("com.ibm.team.workitem.approvalState.pending",
                approval.getApprovalStatus());
        // The pending approval has no state change yet, so its date must be null. Every approved
        // or rejected approval must carry a date.
        Assert.assertNull(approval.getApprovalStateChangedDate());
        Assert.assertNull(approval.getComment());
        approval = approvalDescriptor.getApproval().get(1);
        Assert.assertNotNull(approval);
        assertApprovalOwner(getApprovalOwner(APPROVALUSER1),
                approval.getApprovalOwner());
        Assert.assertEquals("com.ibm.team.workitem.approvalState.approved",
                approval.getApprovalStatus());
        assertXMLGregorianCalendar(approval.getApprovalStateChangedDate());
        Assert.assertNull(approval.getComment());
        approval = approvalDescriptor.getApproval().get(2);
        Assert.assertNotNull(approval);
        assertApprovalOwner(getApprovalOwner(APPROVALUSER2),
                approval.getApprovalOwner());
        Assert.assertEquals("com.ibm.team.workitem.approvalState.rejected",
                approval.getApprovalStatus());
        assertXMLGregorianCalendar(approval.getApprovalStateChangedDate());
        Assert.assertNull(approval.getComment());

        Assert.assertEquals(3, approvalDescriptor.getApprovalComment().size());
        approvalComment = approvalDescriptor.getApprovalComment().get(0);
        Assert.assertNotNull(approvalComment);
        assertCreator(getCreator(ADMINUSER), approvalComment.getCreator());
        assertXMLGregorianCalendar(approvalComment.getCommentDate());
        assertRichText(ADMINUSER + " is commenting on approval 1",
                approvalComment.getComment());
        approvalComment = approvalDescriptor.getApprovalComment().get(1);
        Assert.assertNotNull(approvalComment);
        assertCreator(getCreator(APPROVALUSER1), approvalComment.getCreator());
        assertXMLGregorianCalendar(approvalComment.getCommentDate());
        assertRichText(APPROVALUSER1
                + " is commenting why they reject approval 1",
                approvalComment.getComment());
        // The third comment on approval 1 is also by APPROVALUSER1, not APPROVALUSER2. This
        // matches what the helper builds.
        approvalComment = approvalDescriptor.getApprovalComment().get(2);
        Assert.assertNotNull(approvalComment);
        assertCreator(getCreator(APPROVALUSER1), approvalComment.getCreator());
        assertXMLGregorianCalendar(approvalComment.getCommentDate());
        assertRichText("oops, I forgot to mention another reason "
                + APPROVALUSER1 + " is rejecting approval 1",
                approvalComment.getComment());
    }

    /**
     * Builds an Approvals resource with two descriptors and two general comments. Descriptor
     * "approval 1" has id 0 and descriptor "review 1" has id 1; each has three approvals (one per
     * user) and three comments. All dates come from getCurrentDate at build time.
     */
    protected Approvals createApprovalsResourceHelper() {

        ApprovalDescriptor approvalDescriptor = new ApprovalDescriptor();
        approvalDescriptor.setName("this is my approval 1");
        approvalDescriptor.setId(0);
        approvalDescriptor.setArchived(false);
        approvalDescriptor.setApprovalType("com.ibm.team.workitem.approvalType.approval");
        approvalDescriptor.setApprovalDate(getCurrentDate());
    
        // 0. set 3 approval sub elements
        Approval approval = new Approval();
        approval.setApprovalOwner(getApprovalOwner(ADMINUSER));
        approval.setApprovalStatus("com.ibm.team.workitem.approvalState.pending");
        approvalDescriptor.getApproval().add(approval);
    
        approval = new Approval();
        approval.setApprovalOwner(getApprovalOwner(APPROVALUSER1));
        approval.setApprovalStatus("com.ibm.team.workitem.approvalState.approved");
        approvalDescriptor.getApproval().add(approval);
    
        approval = new Approval();
        approval.setApprovalOwner(getApprovalOwner(APPROVALUSER2));
        approval.setApprovalStatus("com.ibm.team.workitem.approvalState.rejected");
        // This Richtext instance gets the first comment's text a few lines below.
        Richtext commentRichText = new Richtext();
        approvalDescriptor.getApproval().add(approval);
    
        // 1. add seeded approval comment 1
        ApprovalComment approvalcomment = new ApprovalComment();
        approvalcomment.setCreator(getCreator(ADMINUSER));
        approvalcomment.setCommentDate(getCurrentDate());
        commentRichText.getContent().add(ADMINUSER + " is commenting on approval 1");
        approvalcomment.setComment(commentRichText);
        approvalDescriptor.getApprovalComment().add(approvalcomment);
    
        // 2. add approval concrete comment 2 by approver1
        approvalcomment = new ApprovalComment();
        approvalcomment.setCreator(getCreator(APPROVALUSER1));
        approvalcomment.setCommentDate(getCurrentDate());
        commentRichText = new Richtext();
        commentRichText.getContent().add(APPROVALUSER1 + " is commenting why they reject approval 1");
        approvalcomment.setComment(commentRichText);
        approvalDescriptor.getApprovalComment().add(approvalcomment);
    
        // 3. add approval concrete comment 3 by approver1
        approvalcomment = new ApprovalComment();
        approvalcomment.setCreator(getCreator(APPROVALUSER1));
        approvalcomment.setCommentDate(getCurrentDate());
        commentRichText = new Richtext();
        commentRichText.getContent().add("oops, I forgot to mention another reason " + APPROVALUSER1 + " is rejecting approval 1");
        approvalcomment.setComment(commentRichText);
        approvalDescriptor.getApprovalComment().add(approvalcomment);
    
        // The approval descriptor is added first and the review descriptor second.
        Approvals approvals = new Approvals();
        approvals.getApprovalDescriptor().add(approvalDescriptor);
    
        // instantiate reviewDescriptor
        approvalDescriptor = new ApprovalDescriptor();
        approvalDescriptor.setName("this is my review 1");
        approvalDescriptor.setId(1);
        approvalDescriptor.setArchived(false);
        approvalDescriptor.setApprovalType("com.ibm.team.workitem.approvalType.review");
        approvalDescriptor.setApprovalDate(getCurrentDate());
    
        approval = new Approval();
        approval.setApprovalOwner(getApprovalOwner(ADMINUSER));
        approval.setApprovalStatus("com.ibm.team.workitem.approvalState.rejected");
        approvalDescriptor.getApproval().add(approval);
    
        approval = new Approval();
        approval.setApprovalOwner(getApprovalOwner(APPROVALUSER1));
        approval.setApprovalStatus("com.ibm.team.workitem.approvalState.approved");
        approvalDescriptor.getApproval().add(approval);
    
        approval = new Approval();
        approval.setApprovalOwner(getApprovalOwner(APPROVALUSER2));
        approval.setApprovalStatus("com.ibm.team.workitem.approvalState.rejected");
        approvalDescriptor.getApproval().add(approval);
    
        // 1. add seeded review comment 1
        ApprovalComment approvalcomment2 = new ApprovalComment();
        approvalcomment2.setCreator(getCreator(ADMINUSER));
        approvalcomment2.setCommentDate(getCurrentDate());
        commentRichText = new Richtext();
        commentRichText.getContent().add(ADMINUSER + " is commenting on review 1");
        approvalcomment2.setComment(commentRichText);
        approvalDescriptor.getApprovalComment().add(approvalcomment2);
    
        // 2. add review concrete comment 2 by approver1
        approvalcomment2 = new ApprovalComment();
        approvalcomment2.setCreator(getCreator(APPROVALUSER1));
        approvalcomment2.setCommentDate(getCurrentDate());
        commentRichText = new Richtext();
        commentRichText.getContent().add(APPROVALUSER1 + " has a comment for review 1");
        approvalcomment2.setComment(commentRichText);
        approvalDescriptor.getApprovalComment().add(approvalcomment2);
    
        // 3. add review concrete comment 3 by approver2
        approvalcomment2 = new ApprovalComment();
        approvalcomment2.setCreator(getCreator(APPROVALUSER2));
        approvalcomment2.setCommentDate(getCurrentDate());
        commentRichText = new Richtext();
        commentRichText.getContent().add(APPROVALUSER2 + " has a comment for review 1");
        approvalcomment2.setComment(commentRichText);
        approvalDescriptor.getApprovalComment().add(approvalcomment2);
    
        approvals.getApprovalDescriptor().add(approvalDescriptor);
    
        // 1. add approvals ONLY comment 1 by approver1 (general comment)
        ApprovalComment approvalcomment1 = new ApprovalComment();
        approvalcomment1.setCreator(getCreator(APPROVALUSER1));
        approvalcomment1.setCommentDate(getCurrentDate());
        commentRichText = new Richtext();
        commentRichText.getContent().add(APPROVALUSER1 + " is giving general comments for this test case");
        approvalcomment1.setComment(commentRichText);
        approvals.getApprovalComment().add(approvalcomment1);
    
        // 2. add approvals ONLY comment 2 by approver2
        ApprovalComment approvalcomment3 = new ApprovalComment();
        approvalcomment3.setCreator(getCreator(APPROVALUSER2));
        approvalcomment3.setCommentDate(getCurrentDate());
        commentRichText = new Richtext();
        commentRichText.getContent().add(APPROVALUSER2 + " also has something to say about this");
        approvalcomment3.setComment(commentRichText);
        approvals.getApprovalComment().add(approvalcomment3);
    
        return approvals;
    }
    
    /**
     * Returns "2147483647", the largest int, as a string.
     */
    protected String getNextUnavailableInternalId() {
        // just return Integer.MAX_VALUE
        return Integer.toString(Integer.MAX_VALUE);
    }
    
    /**
     * Builds four custom attributes, one for each type: SMALL_STRING, INTEGER, MEDIUM_STRING and
     * TIMESTAMP. Each uses the same string for its first two arguments and passes true as the last
     * one.
     */
    protected CustomAttributes getCustomAttributes() {
        CustomAttributes customAttrs = new CustomAttributes();

        String value1 = "sample small string custom attr value";
        // The INTEGER attribute still takes its value as a string.
        String value2 = "100";
        String value3 = "sample median string custom attr value";
        // ISO 8601 timestamp in UTC ("Z"), with milliseconds, for the TIMESTAMP attribute.
        String value4 = "2012-12-21T02:30:00.000Z";

        CustomAttribute customAttr1 = getCustomAttribute("Sample_Custom_Attr1",
                "Sample_Custom_Attr1", value1,
                "Here goes the sample small string custom attr description",
                "SMALL_STRING", true);
        CustomAttribute customAttr2 = getCustomAttribute("Sample_Custom_Attr2",
                "Sample_Custom_Attr2", value2,
                "Here goes the sample integer custom attr description",
                "INTEGER", true);
        CustomAttribute customAttr3 = getCustomAttribute("Sample_Custom_Attr3",
                "Sample_Custom_Attr3", value3,
                "Here goes the sample median string custom attr description",
                "MEDIUM_STRING", true);
        CustomAttribute customAttr4 = getCustomAttribute("Sample_Custom_Attr4",
                "Sample_Custom_Attr4", value4,
                "Here goes the sample timestamp custom attr description",
                "TIMESTAMP", true);
        // Attributes are added in numbered order, 1 to 4.
        customAttrs.getCustomAttribute().add(customAttr1);
        customAttrs.getCustomAttribute().add(customAttr2);
        customAttrs.getCustomAttribute().add(customAttr3);
        customAttrs.getCustomAttribute().add(customAttr4);

        return customAttrs;
    }
}
