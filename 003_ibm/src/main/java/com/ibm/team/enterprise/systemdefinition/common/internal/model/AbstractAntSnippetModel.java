/*
 * Parses a text snippet of Ant XML into one AntSnippetTarget holding a tree of AntSnippetNode
 * tasks, and reports problems through the collector and the subclass's handleError. Subclasses
 * supply the document and reconcile, and call parseAntDocument or parseRawSnippet. Both trim the
 * text and pass it to parseDocument, which wraps it in a fake root element so a snippet with
 * several top-level elements still parses as one XML document. The inner SAX handler builds the
 * tree with a stack of open elements, and any element that closes with nothing left open becomes a
 * task of fTarget. fTarget is shared between the handler and the model and is read back through
 * getTargetNode, which reconciles first when asked.
 */
package com.ibm.team.enterprise.systemdefinition.common.internal.model;

import com.ibm.team.enterprise.systemdefinition.common.model.IAntSnippetDocument;
import com.ibm.team.enterprise.systemdefinition.common.model.IAntSnippetModel;
import com.ibm.team.enterprise.systemdefinition.common.model.IAntSnippetNode;
import com.ibm.team.enterprise.systemdefinition.common.model.IAntSnippetTarget;
import com.ibm.team.enterprise.systemdefinition.common.model.ISnippetProblemCollector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.osgi.util.NLS;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class AbstractAntSnippetModel implements IAntSnippetModel {

    /**
     * These line endings are checked by equality before the whitespace regex in characters; a
     * chunk matching either test is dropped.
     */
    private static final String[] DELIMITERS = new String[] { "\n", "\r", "\r\n" };//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    protected static final String XML_ROOT_FAKE_START = "<rtcee>";//$NON-NLS-1$

    /**
     * Equals the character length of XML_ROOT_FAKE_START, the number of characters the wrapper
     * adds before the snippet's first character.
     */
    protected static final int XML_ROOT_FAKE_START_LOCATOR_DEV = 7;

    protected static final String XML_ROOT_FAKE_END = "</rtcee>";//$NON-NLS-1$

    protected static final String XML_ROOT_FAKE_NAME = "rtcee";//$NON-NLS-1$

    /**
     * May be null, and every use checks for that; collect runs once at the end of each
     * parseDocument call, including the empty-snippet path where prepare is never called.
     */
    protected ISnippetProblemCollector fCollector;

    /**
     * Created by the handler, from the first target element or, for a bare task, as a target named
     * default; a parse builds at most one.
     */
    protected AntSnippetTarget fTarget;

    /**
     * Reported only when one of these opens while the target still has no child nodes, that is,
     * before any top-level task has closed.
     */
    private static final String[] forbiddenTopElements = new String[] { "project", "description", "taskdef" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    private boolean fShouldReconcile = true;

    protected AbstractAntSnippetModel() {
    }

    private void beginReporting() {
        if (fCollector != null) {
            fCollector.prepare();
        }
    }

    public abstract void dispose();

    public abstract Object getSnippetDocument();

    /**
     * Calls getTargetNode twice, so with waitForReconcile true reconcile runs before both the
     * check and the lookup; returns null when no target has been built.
     */
    public IAntSnippetNode getNode(int offset, boolean waitForReconcile) {
        if (getTargetNode(waitForReconcile) != null) {
            return getTargetNode(waitForReconcile).getNode(offset);
        }

        return null;
    }

    public IAntSnippetTarget getTargetNode() {
        return (getTargetNode(true));
    }

    public AntSnippetTarget getTargetNode(boolean doReconcile) {
        if (doReconcile) {
            reconcile();
        }
        return fTarget;
    }

    public abstract String getText(int offset, int length);

    private void handleError(Exception e) {
        handleError(e.getMessage(), null);
    }

    protected abstract void handleError(String message, Locator locator);

    private boolean isForbiddenTopElem(String elemName) {
        for (String forbiddenElemen : forbiddenTopElements) {
            if (forbiddenElemen.equals(elemName)) {
                return true;
            }
        }
        return false;
    }

    protected final void parseAntDocument(IAntSnippetDocument input) {
        // A zero-length document returns without touching the collector, while whitespace-only
        // text reaches parseDocument and is reported as an empty snippet.
        if (input.getLength() == 0) { // empty
            return;
        }
        parseDocument(input.get().trim());
    }

    private void parseDocument(String inputText) {
        if (inputText != null && !inputText.isEmpty()) {
            // Example: "  <echo/>\n" trims to "<echo/>", and the parser reads
            // "<rtcee><echo/></rtcee>", so several sibling tasks still form one well-formed
            // document.
            Enumeration<InputStream> streams = Collections.enumeration(
                    Arrays.asList(new InputStream[] { new ByteArrayInputStream(XML_ROOT_FAKE_START.getBytes()), new ByteArrayInputStream(inputText.getBytes()),
                            new ByteArrayInputStream(XML_ROOT_FAKE_END.getBytes()) }));

            SequenceInputStream seqStream = new SequenceInputStream(streams);

            try {
                SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                parserFactory.setValidating(false);
                // do not resolve external entities
                parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
                parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
                SAXParser parser = parserFactory.newSAXParser();
                // Runs after the parser is built, so a configuration failure goes to handleError
                // without prepare; the finally block calls collect in either case.
                beginReporting();
                parser.parse(seqStream, new AntSnippetHandler());
            } catch (ParserConfigurationException | SAXException | IOException e) {
                // Exceptions thrown out of the handler, such as the wrongly closed element error
                // from endElement, end up here and are reported with a null locator.
                handleError(e);
            } finally {
                if (fCollector != null) {
                    fCollector.collect();
                }
            }
        } else {
            handleError("A non-empty snippet is expected", null);
            if (fCollector != null) {
                fCollector.collect();
            }
        }
    }

    protected final void parseRawSnippet(String inputText) {
        parseDocument(inputText.trim());
    }

    public abstract void reconcile();

    /**
     * Turning reconciliation on triggers a reconcile at once; turning it off only stores the flag.
     */
    public void setShouldReconcile(boolean shouldReconcile) {
        fShouldReconcile = shouldReconcile;
        if (fShouldReconcile) {
            reconcile();
        }
    }

    /**
     * Holds per-parse state: elements is the stack of open non-target nodes, and elementText
     * gathers character data until the next start or end tag flushes it into the node on top.
     */
    private class AntSnippetHandler extends DefaultHandler {

        private Stack<AntSnippetNode> elements = new Stack<AntSnippetNode>();

        private StringBuilder elementText = new StringBuilder();

        private Locator locator;

        public AntSnippetHandler() {
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // The fake root wrapper adds no node and is skipped at both its start and its end.
            if (qName.equals(XML_ROOT_FAKE_NAME)) {
                return;
            }

            // if we have some text accumulated - add it
            accumulateText();

            AntSnippetNode node = null;
            // error only reports the problem, so the element is still built and added below.
            if (isForbiddenTopElem(qName) && (fTarget == null || fTarget.getChildrenNodes().isEmpty())) {
                SAXParseException e = new SAXParseException(Messages.AbstractAntSnippetModel_FORBIDDEN_SNIPPET_CONTENT_ERROR, locator);
                error(e);
            }

            if (!qName.equals("target")) { //$NON-NLS-1$
                if (fTarget == null) {
                    fTarget = new AntSnippetTarget("default", true); //$NON-NLS-1$
                }
                node = new AntSnippetNode(qName, false);

                // Attributes are copied by qualified name in document order.
                for (int i = 0; i < attributes.getLength(); i++) {
                    String attName = attributes.getQName(i);
                    String attValue = attributes.getValue(i);
                    node.addAttribute(attName, attValue);
                }
            } else {
                if (fTarget == null) {

                    // A target without a name attribute gets the name default, the same name an
                    // implicit target gets.
                    String name = attributes.getValue(null, "name"); //$NON-NLS-1$
                    String targetName = name == null ? "default" : name;//$NON-NLS-1$
                    fTarget = new AntSnippetTarget(targetName, false);
                } else {
                    // A second target element is reported, but fTarget stays as it is, so later
                    // tasks still join the first target.
                    SAXParseException e = new SAXParseException(Messages.AbstractAntSnippetModel_SEVERAL_TARGETS_ERROR, locator);
                    error(e);
                }
            }
            // A target element pushes no node, so its end tag is skipped in endElement.
            if (node == null) {
                if (fTarget == null) {
                    SAXParseException e = new SAXParseException(Messages.AbstractAntSnippetModel_ORPHANED_ELEMENT_ERROR, locator);
                    fatalError(e);
                }
            } else {
                elements.push(node);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // SAX may deliver one text run in several chunks, so the pieces are appended here and
            // joined later in accumulateText.
            String readStr = new String(ch, start, length);
            if (Arrays.asList(DELIMITERS).contains(readStr) || readStr.matches("\\s+")) {// $NON-NLS-1$
                // ignore delimiters
                return;
            }
            elementText.append(readStr);
            if (elements.isEmpty()) {
                // fatalError here only reports the problem, so the parse goes on.
                SAXParseException e = new SAXParseException(Messages.AbstractAntSnippetModel_ORPHANED_TEXTELEMENT_ERROR, locator);
                fatalError(e);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (qName.equals(XML_ROOT_FAKE_NAME)) {
                return;
            }

            // if we have some text accumulated - add it
            accumulateText();

            if (fTarget != null) {
                if (!fTarget.getName().equals(qName)) {
                    // nothing to do
                }
            }

            // Target end tags pop nothing because their start tags pushed nothing.
            if (qName.equals("target")) { //$NON-NLS-1$
                return;
            }

            AntSnippetNode self;
            if (elements.empty()) {
                // Unlike error and fatalError, this throws and aborts the parse; parseDocument
                // catches it.
                throw new SAXParseException(NLS.bind(Messages.AbstractAntSnippetModel_WRONG_CLOSED_ELEMENT, qName), locator);
            }
            self = elements.pop();
            // Example: in <echo><arg/></echo>, arg closes with echo still open and becomes echo's
            // child; echo then closes with an empty stack and is added as a task of fTarget, which
            // is non-null because its node was only pushed after a target existed.
            if (!elements.isEmpty() && !elements.peek().getName().equals(XML_ROOT_FAKE_NAME)) {
                if (!elements.empty()) {
                    AntSnippetNode parent = elements.peek();
                    parent.addChildNode(self);
                }
            } else {
                self.setIsTask(true);
                fTarget.addChildNode(self);
            }
        }

        /**
         * Sets the buffered text on the innermost open node and clears the buffer; with no node
         * open, the text stays buffered.
         */
        private void accumulateText() {
            if (elementText.length() > 0 && !elements.isEmpty()) {
                AntSnippetNode node = elements.peek();
                node.setText(elementText.toString());
                elementText.delete(0, elementText.length());
            }
        }

        @Override
        public void error(SAXParseException e) {
            // Uses the handler's current locator rather than the exception's, and returns
            // normally.
            handleError(e.getMessage(), locator);
        }

        @Override
        public void fatalError(SAXParseException e) {
            handleError(e.getMessage(), locator);
        }

        @Override
        public void setDocumentLocator(Locator locator) {
            this.locator = locator;
        }
    }
}
