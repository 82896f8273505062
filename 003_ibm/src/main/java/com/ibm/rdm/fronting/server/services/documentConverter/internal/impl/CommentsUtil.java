/*
 * Turns an imported comment element into a stored comment on a requirement by posting it to the
 * comments service. createComment builds an XHTML div that holds a small localized header (author,
 * initials and creation time) and a horizontal rule, followed by the element's own children. It
 * serializes that div as the comment text and wraps it in an entry. The entry XML is then POSTed
 * as a preauthorized user with the import flag set, carrying the caller's project URL,
 * configuration and component.
 */
package com.ibm.rdm.fronting.server.services.documentConverter.internal.impl;

import com.ibm.icu.text.DateFormat;
import com.ibm.rdm.client.api.comments.ClientComments;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.comment.Comment;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.fronting.server.common.comment.Content;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.util.SecurityUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.comments.CommentsService;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.RichTextModel;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.repository.common.transport.UriUtil;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CommentsUtil {

    /**
     * The commentData element must carry forRichTextId, author, initials and a created attribute
     * holding epoch milliseconds. Its children are moved into the comment, not copied, so they
     * leave commentData.
     */
    public static void createComment(String requirementLocation, String pUrl,
            InternalHttpExecutionContext context, Element commentData)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException,
            UnsupportedEncodingException, Exception {
            CommentEntry entry = new CommentEntry(); 
            Comment comment = new Comment();
            comment.getResourceUri().add(requirementLocation);
            comment.setLocationId(commentData.getAttribute("forRichTextId"));
            Document doc = RichTextModel.createDivDocument();
            // Author and initials are escaped because they are spliced into a markup string that
            // is parsed as XML below; a raw '<' or '&' would make that parse fail.
            String author = XMLUtil.escapeStringForXML(commentData.getAttribute("author"));
            String initials = XMLUtil.escapeStringForXML(commentData.getAttribute("initials"));
            // A missing or non-numeric created attribute makes parseLong throw
            // NumberFormatException before anything is posted.
            Date d = new Date(Long.parseLong(commentData.getAttribute("created")));
            Locale locale = RRSNLS.getCurrentLocale();
            // Falls back to the JVM default locale when no request locale is set, so the timestamp
            // is always formatted with some locale.
            if (locale == null)
                locale = Locale.getDefault();
            String localeDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
                    locale).format(d);

            StringBuilder b = new StringBuilder();
            b.append("<p xmlns=\"http://www.w3.org/1999/xhtml\">");
            b.append("<span style=\"font-size:8pt;\"><b>");
            b.append(RRSNLS.getNLS(ServerMessages.class).CommentsUtil_imported_comment_data);
            b.append("</b></span><br/>");
            b.append("<span style=\"font-size:8pt;\">");
            b.append(NLS.bind(RRSNLS.getNLS(ServerMessages.class).CommentsUtil_author_inititals_created, new String[] {author, initials, localeDate}));
            b.append("</span>");
            b.append("</p>");
            
            DocumentFragment frag = commentData.getOwnerDocument().createDocumentFragment();
            // The header is parsed into its own Document with namespaces on, so its p element
            // stays in the XHTML namespace declared in the string.
            Document meta = XMLUtil.parse(new StringReader(b.toString()), true /*namespaceAware*/);
            Element metaElement = meta.getDocumentElement();
            
            // The parsed element belongs to a different Document, and adopting it into
            // commentData's owner document first is what allows it to be appended to the fragment
            // created there.
            commentData.getOwnerDocument().adoptNode(metaElement);
            frag.appendChild(metaElement);
            frag.appendChild(commentData.getOwnerDocument().createElement("hr"));
            
            NodeList list = commentData.getChildNodes();
            // Children are copied into a set before moving because the NodeList is live: appending
            // a child to the fragment removes it from commentData and would shift the indexes
            // mid-loop. Each child is cast to Element, so a text node here raises
            // ClassCastException.
            Set <Element> targetComments =new LinkedHashSet<Element>();
            for (int i = 0; i<list.getLength(); i++){
                targetComments.add((Element)list.item(i));
          }
                for (Element artifactComment : targetComments) {  
                    frag.appendChild(artifactComment);
                }
            // The fragment is adopted into the div document. Appending a fragment inserts its
            // children (header, rule, then the original children in order) rather than the
            // fragment itself.
            doc.adoptNode(frag); 
            doc.getDocumentElement().appendChild(frag);
            comment.setText(XMLUtil.serializeXHTML(doc));
            comment.setIsResolved("false");
            comment.setPriority("Low");
            Content entryContent = new Content();
            entryContent.setComment(comment);
            entry.setContent(entryContent);

            byte[] contents = ClientComments
                    .getCommentXML(entry).getBytes("UTF-8"); //$NON-NLS-1$

            // The target resource is the first resource URI, which is the requirementLocation
            // added above, URL-encoded as a query value; isImport=true marks the post as an
            // import.
            String url = Config.getInstance().getRDMFrontSideURL() + "/"
                    + RRCConstants.Service.Comments.getName() + "?resourceURI="
                    + UriUtil.encode(entry.getContent().getComment().getResourceUri().get(0));
            url += "&isImport=true";

            // The post runs as a preauthorized user. The project value goes through
            // sanitizeHeader, and the configuration and component are taken from the current
            // execution context.
            RestParams paramsWithPreAuth = new RestParams().setURI(url).setPreauthorizedUser();
            paramsWithPreAuth.setContentType(HttpContentTypes.Comment.getMimeType());
            paramsWithPreAuth.setStream(new ByteArrayInputStream(contents));
            paramsWithPreAuth.setProjectContext(SecurityUtil.sanitizeHeader(pUrl));
            paramsWithPreAuth.setConfigurationUri(context.getConfiguration());
            paramsWithPreAuth.setComponent(context.getRestParams().getComponent());
            new CommentsService().doPost(paramsWithPreAuth);
     
    }

}
