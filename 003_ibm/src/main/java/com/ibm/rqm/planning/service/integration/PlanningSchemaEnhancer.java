/*
 * Extends an XML Schema document with an optional element for each rich text section defined for
 * the test plan, test case, test script, test suite and keyword editors. enhance collects every
 * project area id from the permission service. For each editor, it then finds the artifact's
 * xs:sequence by XPath. It queries the non-archived sections that allow that editor in those
 * project areas and classifies each as rich text or not. For each rich text section, it inserts an
 * xs:element typed qm:richTextSection, first removing any earlier element with the same name.
 */
package com.ibm.rqm.planning.service.integration;

import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.integration.common.ISchemaEnhancer;
import com.ibm.rqm.integration.common.RqmNamespaceContext;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.planning.common.editor.EditorExtensionRegistry;
import com.ibm.rqm.planning.service.internal.Messages;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.template.common.IDynamicSection;
import com.ibm.rqm.template.common.ISection;
import com.ibm.rqm.template.common.model.Attribute;
import com.ibm.rqm.template.common.model.query.BaseSectionQueryModel;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PlanningSchemaEnhancer extends AbstractService implements ISchemaEnhancer {
    /**
     * A fresh XPath is created on every call. It is bound to the RQM namespace context so that the
     * xs: prefixes in findElement resolve.
     */
    public void enhance(Document schema) throws TeamRepositoryException {
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(RqmNamespaceContext.instance());

        IPermissionService permissionSvc = getService(IPermissionService.class);
        final List<UUID> projectAreaIds = new ArrayList<>();

        // The callback runs once per project area and only records its UUID, so the section
        // queries cover all project areas together.
        permissionSvc.forEachProjectArea2(new IPermissionService.IProjectAreaCallback2() {
            public void handle(UUID projectAreaUuid,
                    String projectAreaName) throws TeamRepositoryException {
                projectAreaIds.add(projectAreaUuid);
            }
        });

        // The list is copied into an array because the query helpers bind UUID arrays as IN-list
        // arguments.
        enhanceForSections(projectAreaIds.toArray(new UUID[projectAreaIds.size()]), schema, xpath);
    }

    /**
     * XPath failures are wrapped in TeamRepositoryException and end the whole pass. An artifact
     * element missing from the schema is only logged, and the loop moves on to the next editor.
     */
    private void enhanceForSections(UUID[] projectAreaUuids,
            Document schema,
            XPath xpath) throws TeamRepositoryException {

        String[] editorIds = {"com.ibm.rqm.planning.editor.testplan",
            "com.ibm.rqm.planning.editor.testcase", "com.ibm.rqm.planning.editor.testScript",
            "com.ibm.rqm.planning.editor.testsuite", "com.ibm.rqm.keyword.editor.keyword"};

        // For each editor id: find the schema element, find the associated sections, add
        // an element for each section
        for (String editorId : editorIds) {

            // The name in the schema may not be the same as the name inferred from the
            // editor id, so do a manual hard-coded mapping
            String schemaElementName = null;
            if ("com.ibm.rqm.planning.editor.testplan".equals(editorId)) {
                schemaElementName = "testplan";
            } else if ("com.ibm.rqm.planning.editor.testcase".equals(editorId)) {
                schemaElementName = "testcase";
            } else if ("com.ibm.rqm.planning.editor.testScript".equals(editorId)) {
                schemaElementName = "testscript";
            } else if ("com.ibm.rqm.planning.editor.testsuite".equals(editorId)) {
                schemaElementName = "testsuite";
            } else if ("com.ibm.rqm.keyword.editor.keyword".equals(editorId)) {
                schemaElementName = "keyword";
            }
            // Unreachable for the fixed ids above, but it keeps an unmapped id from reaching
            // findElement with a null name.
            if (schemaElementName == null)
                continue;

            try {
                Element e = findElement(schemaElementName, schema, xpath);
                if (e == null) {
                    getLog().debug("Cannot resolve element '" + schemaElementName
                            + "' from the schema using XPath.");
                    continue;
                }
                // Sections are fetched for each editor. A section that allows several of these
                // editors can therefore receive an element under each of their artifacts.
                IItem[] sections = getSections(projectAreaUuids, editorId);
                for (IItem item : sections) {
                    ISection section = (ISection) item;
                    // The check compares item type names rather than using instanceof, so it can
                    // differ from the instanceof branch below.
                    boolean dynamicConditional =
                            IDynamicSection.ITEM_TYPE.getName().equals(
                                    section.getItemType().getName());
                    boolean gridConditional = false;
                    boolean richTextConditional = false;
                    // A dynamic section counts as a grid if any one of its attributes has type
                    // GRID.
                    if (section instanceof IDynamicSection) {
                        IDynamicSection ds = (IDynamicSection) section;
                        List<Attribute> attributes = ds.getAttributes();
                        for (Attribute a : attributes) {
                            String attributeType = a.getAttributeType().getName();
                            if ("GRID".equals(attributeType)) {
                                gridConditional = true;
                            }
                        }
                    } else {
                        // Non-dynamic section:
                        // Inspect the section configuration in the editor
                        EditorExtensionRegistry.SectionDef def =
                                EditorExtensionRegistry.getInstance().getSectionExtensionConfiguration(
                                        section.getId());
                        // A non-dynamic section is rich text only if its registered configuration
                        // has an attribute named "content" of type "richtext". Sections with no
                        // registered configuration are logged and never added.
                        if (def != null) {
                            List<EditorExtensionRegistry.ConfiguraionAttribute> attributeDefs = def.attributes;
                            for (EditorExtensionRegistry.ConfiguraionAttribute attributeDef : attributeDefs) {
                                String attributeType = attributeDef.type;
                                String attributeName = attributeDef.name;
                                if ("content".equals(attributeName)
                                        && "richtext".equals(attributeType)) {
                                    richTextConditional = true;
                                }
                            }
                        } else {
                            getLog().info(
                                    "Skipped unsupported section: " + section.getId());
                        }
                    }
                    // Example: a dynamic section whose attributes are TEXT and GRID gives
                    // dynamicConditional true and gridConditional true, so isRichtext is false.
                    // The same section without the GRID attribute gives true. A non-dynamic
                    // section qualifies only through richTextConditional.
                    boolean isRichtext =
                            richTextConditional || (dynamicConditional && !gridConditional);

                    if (isRichtext) {
                        addSectionElement(section, e);
                    }
                }
            } catch (XPathExpressionException ex) {
                throw new TeamRepositoryException(ex);
            }
        }
    }

    /**
     * Each call inserts at the front of the sequence, so the section added last ends up first
     * among the added elements.
     */
    private void addSectionElement(ISection section,
            Element schemaElement) {
        // New nodes are created from the schema element's owner document so that they can be
        // inserted under it.
        Document document = schemaElement.getOwnerDocument();

        // Make idempotent: remove existing elements with the same name.
        removeElements(section.getId(), schemaElement);

        Element sectionElement =
                document.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:element");
        // The section id is used as the element name. This is also the key that removeElements
        // matches, which lets repeated runs replace the element instead of duplicating it.
        sectionElement.setAttribute("name", section.getId());
        // minOccurs 0 and maxOccurs 1 make the section optional and single-valued in instance
        // documents.
        sectionElement.setAttribute("minOccurs", "0");
        sectionElement.setAttribute("maxOccurs", "1");

        Element annotationElement =
                document.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:annotation");
        sectionElement.appendChild(annotationElement);

        Element documentationElement =
                document.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:documentation");
        // The documentation element is always appended. It is left empty when the section has no
        // description.
        String description = section.getDescription();
        if (description != null) {
            documentationElement.setTextContent(Util.escapeXML(description));
        }
        annotationElement.appendChild(documentationElement);
        // The appinfo label is produced only for named sections. A name that is a message key is
        // replaced by its localized text, and any other name is used as written.
        String name = section.getName();
        if (name != null) {
            Element appinfoElement =
                    document.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:appinfo");
            annotationElement.appendChild(appinfoElement);

            // The label is created without a namespace, unlike the xs: elements around it.
            Element labelElement = document.createElement("label");
            if (Messages.hasKey(name)) {
                labelElement.setTextContent(Util.escapeXML(Messages.getClientString(name)));
            } else {
                labelElement.setTextContent(Util.escapeXML(name));
            }

            appinfoElement.appendChild(labelElement);
        }

        // All sections added here are treated as rich text
        sectionElement.setAttribute("type", "qm:richTextSection");
        // Add it to the beginning of the sequence
        schemaElement.insertBefore(sectionElement, schemaElement.getFirstChild());
    }

    /**
     * The method removeElements will remove all the child elements of parentElement whose name
     * attribute equals the specified elementName
     */
    private void removeElements(String elementName,
            Element parentElement) {
        // A null name matches nothing, so the method returns before scanning.
        if (elementName == null)
            return;

        // Only direct children are checked. Matching elements nested deeper in the sequence are
        // left in place.
        NodeList childNodes = parentElement.getChildNodes();

        for (int i = 0; i < childNodes.getLength(); i++) {
            Node childNode = childNodes.item(i);
            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                if (elementName.equals(((Element) childNode).getAttribute("name"))) {
                    parentElement.removeChild(childNode);
                    // The node list is live, so the next node now sits at index i
                    i--;
                }
            }
        }
    }

    /**
     * Note: The XPaths in this method will have to change if the definitions in the XSD change
     * 
     * @param schemaElementName name of the artifact element in the schema
     * @param schema the schema document
     * @param xpath the XPath used to evaluate the expression
     * @return the sequence element of the artifact, or null if it cannot be resolved
     * @throws XPathExpressionException
     */
    private Element findElement(String schemaElementName,
            Document schema,
            XPath xpath) throws XPathExpressionException {
        // The three union branches cover an inline complexType sequence, a sequence inside a
        // complexContent extension, and a named abstract-<name> complexType. Example: for
        // "testcase", the last branch looks for complexType[@name='abstract-testcase']. With
        // XPathConstants.NODE, the first match in document order is returned, or null when no
        // branch matches.
        StringBuffer sb = new StringBuffer();
        sb.append("/xs:schema/xs:element[@name='");
        sb.append(schemaElementName);
        sb.append("']/xs:complexType/xs:sequence");
        sb.append("|/xs:schema/xs:element[@name='");
        sb.append(schemaElementName);
        sb.append("']/xs:complexType/xs:complexContent/xs:extension/xs:sequence");
        sb.append("|/xs:schema/xs:complexType[@name='abstract-");
        sb.append(schemaElementName);
        sb.append("']/xs:complexContent/xs:extension/xs:sequence");
        XPathExpression xpathExpression = xpath.compile(sb.toString());
        return (Element) xpathExpression.evaluate(schema, XPathConstants.NODE);
    }

    private IItem[] getSections(UUID[] projectAreaIds,
            String editorId) throws TeamRepositoryException {
        // This is done in two steps: first the distinct item ids, then a second query over those
        // ids that loads the full section items.
        UUID[] sectionItemIds = getSectionItemIds(projectAreaIds, editorId);

        BaseSectionQueryModel.SectionQueryModel queryModel = BaseSectionQueryModel.SectionQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
        List<Object> args = new ArrayList<>();
        IPredicate predicate =
                CommonUtils.getBoundInListUUIDPredicate(queryModel.itemId(),
                        sectionItemIds,
                        args,
                        query);

        // The archived filter is repeated here, on top of the one applied while collecting ids.
        IPredicate excludeArchivedPredicate = queryModel.archived()._eq(false);
        predicate = predicate._and(excludeArchivedPredicate);

        // Results are returned distinct and newest-modified first. This sets the order in which
        // the handles are collected for fetching.
        query.distinct();
        query.orderByDsc(queryModel.modified());
        query.filter(predicate);

        // The first page holds up to 512 handles. Any further pages are fetched with
        // Integer.MAX_VALUE as the size, and all handles are collected before a single fetchItems
        // call.
        IItemQueryPage page =
                getService(IQueryService.class).queryItems(query,
                        args.toArray(new Object[args.size()]),
                        512);

        List<IItemHandle> results = page.getItemHandles();
        while (page.hasNext()) {
            page =
                    (IItemQueryPage) getService(IQueryService.class).fetchPage(page.getToken(),
                            page.getNextStartPosition(),
                            Integer.MAX_VALUE);
            results.addAll(page.getItemHandles());
        }

        // COMPLETE loads full item state, which the caller needs for casting to ISection and
        // reading attributes, names and descriptions.
        IItem[] items =
                getService(IRepositoryItemService.class).fetchItems(results.toArray(new IItemHandle[results.size()]),
                        IRepositoryItemService.COMPLETE);
        return items;
    }

    /*
     * Query the database for ids that correspond to editors-allowed section items having a specific
     * editor id. These items can be section or dynamic sections.
     */
    private UUID[] getSectionItemIds(UUID[] projectAreaIds,
            String editorId) throws TeamRepositoryException {
        BaseSectionQueryModel.SectionQueryModel queryModel = BaseSectionQueryModel.SectionQueryModel.ROOT;
        IDataQuery dQuery = IDataQuery.FACTORY.newInstance(queryModel);
        List<Object> args = new ArrayList<>();
        // Restricts the query to sections whose project area is one of the given ids. CommonUtils
        // adds the bound values to args, in order.
        IPredicate predicate =
                CommonUtils.getBoundInListUUIDPredicate(queryModel.projectArea().itemId(),
                        projectAreaIds,
                        args,
                        dQuery);
        IPredicate excludeArchivedPredicate = queryModel.archived()._isFalse();

        predicate = predicate._and(excludeArchivedPredicate);
        // The editor id is added to args right after the project area values because its string
        // argument follows them in the predicate.
        predicate =
                predicate._and(queryModel.editorsAllowed().id()._eq(dQuery.newStringArg()));

        // Set the argument value
        args.add(editorId);

        // Column 0 holds the section id string and column 1 holds the item UUID. The loop below
        // reads them by these positions.
        dQuery.select(queryModel.id());
        dQuery.select(queryModel.itemId());
        dQuery.orderByAsc(queryModel.id());
        dQuery.filter(predicate);

        // Pages of 512 rows are read until hasNext is false. Every page is processed before the
        // method returns.
        IDataQueryPage page =
                getService(IQueryService.class).queryData(dQuery,
                        args.toArray(new Object[args.size()]),
                        512);

        // Use a map to remove duplicate ids
        Map<String, UUID> idmap = new TreeMap<>();

        for (;;) {
            for (int i = 0; i < page.getSize(); i++) {
                IDataRow row = page.getRow(i);
                String id = row.getString(0);
                if (!idmap.containsKey(id)) {
                    idmap.put(id, row.getUUID(1));
                }
            }
            // The result is built only after the last page, so ids from all pages are merged into
            // one array.
            if (!page.hasNext()) {
                return idmap.values().toArray(new UUID[idmap.values().size()]);
            }
            page =
                    (IDataQueryPage) getService(IQueryService.class).fetchPage(page.getToken(),
                            page.getNextStartPosition(),
                            512);
        }
    }
}
