/*
 * Builds objects and values for the rich-text model. create maps an EClass's classifier ID to a
 * no-argument method that instantiates the matching Impl class. createFromString and
 * convertToString map an EDataType's classifier ID to a parser or formatter. The static init first
 * asks EMF's global package registry for a factory already registered under the model's namespace
 * URI, and constructs a new one only when none is found. The classifier IDs in the three switches
 * must agree with RichtextPackage's numbering, because an ID missing from a switch makes that call
 * throw IllegalArgumentException.
 */
package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.AlignmentEnum;
import com.ibm.rdm.richtext.model.Anchor;
import com.ibm.rdm.richtext.model.BlockQuote;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.Bold;
import com.ibm.rdm.richtext.model.DocumentRoot;
import com.ibm.rdm.richtext.model.Heading1;
import com.ibm.rdm.richtext.model.Heading2;
import com.ibm.rdm.richtext.model.Heading3;
import com.ibm.rdm.richtext.model.Heading4;
import com.ibm.rdm.richtext.model.ImageType;
import com.ibm.rdm.richtext.model.Italics;
import com.ibm.rdm.richtext.model.Length;
import com.ibm.rdm.richtext.model.LineBreak;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.richtext.model.ListItem;
import com.ibm.rdm.richtext.model.OrderedList;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RGBColor;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.Root;
import com.ibm.rdm.richtext.model.Span;
import com.ibm.rdm.richtext.model.StrikeThrough;
import com.ibm.rdm.richtext.model.Subscript;
import com.ibm.rdm.richtext.model.Superscript;
import com.ibm.rdm.richtext.model.Table;
import com.ibm.rdm.richtext.model.TableColumn;
import com.ibm.rdm.richtext.model.TableData;
import com.ibm.rdm.richtext.model.TableRow;
import com.ibm.rdm.richtext.model.TextRun;
import com.ibm.rdm.richtext.model.Underline;
import com.ibm.rdm.richtext.model.UnorderedList;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * An implementation of the model <b>Factory</b>.
 */
public class RichtextFactoryImpl extends EFactoryImpl implements RichtextFactory {

    /**
     * Creates the default factory implementation.
     */
    public static RichtextFactory init() {
        // Reusing the registered instance keeps a single factory per namespace once the package is
        // loaded. A registry miss returns null and falls through to constructing a fresh instance
        // at the end.
        try {
            RichtextFactory theRichtextFactory = (RichtextFactory) EPackage.Registry.INSTANCE
                    .getEFactory("http://www.w3.org/TR/REC-html40"); //$NON-NLS-1$ 
            if (theRichtextFactory != null) {
                return theRichtextFactory;
            }
        } catch (Exception exception) {
            // Any failure during lookup is logged rather than rethrown, so callers still get a
            // usable factory from the line below. This includes a ClassCastException if the
            // registered factory is not a RichtextFactory.
            EcorePlugin.INSTANCE.log(exception);
        }
        return new RichtextFactoryImpl();
    }

    /**
     * Creates an instance of the factory.
     */
    public RichtextFactoryImpl() {
        super();
    }

    /**
     * Dispatches on the classifier ID of the requested EClass; for example, an EClass with ID 28
     * yields a new ParagraphImpl. IDs without a case here, such as 1 to 3 or 17, reach the default
     * branch and throw.
     */
    public EObject create(EClass eClass) {
        switch (eClass.getClassifierID()) {
        case 0:
            return createAnchor();
        case 4:
            return createBlockQuote();
        case 5:
            return createBody();
        case 6:
            return createBold();
        case 7:
            return createDocumentRoot();
        case 13:
            return createHeading1();
        case 14:
            return createHeading2();
        case 15:
            return createHeading3();
        case 16:
            return createHeading4();
        case 18:
            return createImageType();
        case 21:
            return createItalics();
        case 22:
            return createLineBreak();
        case 23:
            return createLink();
        case 25:
            return createListItem();
        case 27:
            return createOrderedList();
        case 28:
            return createParagraph();
        case 29:
            return createRoot();
        case 30:
            return createSpan();
        case 31:
            return createStrikeThrough();
        case 33:
            return createSubscript();
        case 34:
            return createSuperscript();
        case 35:
            return createTable();
        case 36:
            return createTableColumn();
        case 37:
            return createTableData();
        case 38:
            return createTableRow();
        case 39:
            return createTextRun();
        case 40:
            return createUnderline();
        case 41:
            return createUnorderedList();
        default:
            throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    @Override
    public Object createFromString(EDataType eDataType, String initialValue) {
        // Parses only the five data types with IDs 42 to 46. The EClass IDs used by create stop at
        // 41, so the two numbering ranges in this factory never collide.
        switch (eDataType.getClassifierID()) {
        case 42:
            return createAlignmentEnumFromString(eDataType, initialValue);
        case 43:
            return createAlignmentEnumObjectFromString(eDataType, initialValue);
        case 44:
            return createMultiLengthFromString(eDataType, initialValue);
        case 45:
            return createRGBColorFromString(eDataType, initialValue);
        case 46:
            return createURIFromString(eDataType, initialValue);
        default:
            throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    @Override
    public String convertToString(EDataType eDataType, Object instanceValue) {
        // Uses the same five IDs as createFromString, so both switches must be changed together
        // when a data type is added or renumbered.
        switch (eDataType.getClassifierID()) {
        case 42:
            return convertAlignmentEnumToString(eDataType, instanceValue);
        case 43:
            return convertAlignmentEnumObjectToString(eDataType, instanceValue);
        case 44:
            return convertMultiLengthToString(eDataType, instanceValue);
        case 45:
            return convertRGBColorToString(eDataType, instanceValue);
        case 46:
            return convertURIToString(eDataType, instanceValue);
        default:
            throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Each createX method in this run constructs the corresponding Impl with its default field
     * values and returns it typed as the model interface. RootImpl and SpanImpl, for instance,
     * have protected constructors, so outside their package such objects come from this factory or
     * from create(EClass).
     */
    public Anchor createAnchor() {
        AnchorImpl anchor = new AnchorImpl();
        return anchor;
    }

    public BlockQuote createBlockQuote() {
        BlockQuoteImpl blockQuote = new BlockQuoteImpl();
        return blockQuote;
    }

    public Body createBody() {
        BodyImpl body = new BodyImpl();
        return body;
    }

    public Bold createBold() {
        BoldImpl bold = new BoldImpl();
        return bold;
    }

    public DocumentRoot createDocumentRoot() {
        DocumentRootImpl documentRoot = new DocumentRootImpl();
        return documentRoot;
    }

    public Heading1 createHeading1() {
        Heading1Impl heading1 = new Heading1Impl();
        return heading1;
    }

    public Heading2 createHeading2() {
        Heading2Impl heading2 = new Heading2Impl();
        return heading2;
    }

    public Heading3 createHeading3() {
        Heading3Impl heading3 = new Heading3Impl();
        return heading3;
    }

    public Heading4 createHeading4() {
        Heading4Impl heading4 = new Heading4Impl();
        return heading4;
    }

    public ImageType createImageType() {
        ImageTypeImpl imageType = new ImageTypeImpl();
        return imageType;
    }

    public Italics createItalics() {
        ItalicsImpl italics = new ItalicsImpl();
        return italics;
    }

    public LineBreak createLineBreak() {
        LineBreakImpl lineBreak = new LineBreakImpl();
        return lineBreak;
    }

    public Link createLink() {
        LinkImpl link = new LinkImpl();
        return link;
    }

    public ListItem createListItem() {
        ListItemImpl listItem = new ListItemImpl();
        return listItem;
    }

    public OrderedList createOrderedList() {
        OrderedListImpl orderedList = new OrderedListImpl();
        return orderedList;
    }

    public Paragraph createParagraph() {
        ParagraphImpl paragraph = new ParagraphImpl();
        return paragraph;
    }

    public Root createRoot() {
        RootImpl root = new RootImpl();
        return root;
    }

    public Span createSpan() {
        SpanImpl span = new SpanImpl();
        return span;
    }

    public StrikeThrough createStrikeThrough() {
        StrikeThroughImpl strikeThrough = new StrikeThroughImpl();
        return strikeThrough;
    }

    public Subscript createSubscript() {
        SubscriptImpl subscript = new SubscriptImpl();
        return subscript;
    }

    public Superscript createSuperscript() {
        SuperscriptImpl superscript = new SuperscriptImpl();
        return superscript;
    }

    public Table createTable() {
        TableImpl table = new TableImpl();
        return table;
    }

    public TableColumn createTableColumn() {
        TableColumnImpl tableColumn = new TableColumnImpl();
        return tableColumn;
    }

    public TableData createTableData() {
        TableDataImpl tableData = new TableDataImpl();
        return tableData;
    }

    public TableRow createTableRow() {
        TableRowImpl tableRow = new TableRowImpl();
        return tableRow;
    }

    public TextRun createTextRun() {
        TextRunImpl textRun = new TextRunImpl();
        return textRun;
    }

    public Underline createUnderline() {
        UnderlineImpl underline = new UnderlineImpl();
        return underline;
    }

    public UnorderedList createUnorderedList() {
        UnorderedListImpl unorderedList = new UnorderedListImpl();
        return unorderedList;
    }

    /**
     * AlignmentEnum.get returns null for text that matches no literal. That null is turned into an
     * IllegalArgumentException naming both the rejected text and the data type, so an unknown
     * alignment word fails here instead of slipping through as null.
     */
    public AlignmentEnum createAlignmentEnumFromString(EDataType eDataType, String initialValue) {
        AlignmentEnum result = AlignmentEnum.get(initialValue);
        if (result == null) {
            throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        return result;
    }

    public String convertAlignmentEnumToString(EDataType eDataType, Object instanceValue) {
        // A null value converts to null rather than to the text "null"; every other value is
        // written in its toString form.
        return instanceValue == null ? null : instanceValue.toString();
    }

    public AlignmentEnum createAlignmentEnumObjectFromString(EDataType eDataType, String initialValue) {
        // The object variant reuses the enum parser but always passes the ALIGNMENT_ENUM literal.
        // As a result, error messages name the enum type whichever EDataType the caller supplied.
        return createAlignmentEnumFromString(RichtextPackage.Literals.ALIGNMENT_ENUM, initialValue);
    }

    public String convertAlignmentEnumObjectToString(EDataType eDataType, Object instanceValue) {
        // Same delegation for output; the eDataType argument is not used.
        return convertAlignmentEnumToString(RichtextPackage.Literals.ALIGNMENT_ENUM, instanceValue);
    }

    public Length createMultiLengthFromString(EDataType eDataType, String initialValue) {
        // Length gets no custom parsing: EFactoryImpl's generic string conversion builds the
        // value. The cast then assumes the result is a Length, and any other type surfaces as a
        // ClassCastException to the caller.
        return (Length) super.createFromString(eDataType, initialValue);
    }

    public String convertMultiLengthToString(EDataType eDataType, Object instanceValue) {
        return super.convertToString(eDataType, instanceValue);
    }

    public RGBColor createRGBColorFromString(EDataType eDataType, String initialValue) {
        // Same generic path as MultiLength, with the result cast to RGBColor.
        return (RGBColor) super.createFromString(eDataType, initialValue);
    }

    public String convertRGBColorToString(EDataType eDataType, Object instanceValue) {
        return super.convertToString(eDataType, instanceValue);
    }

    public URI createURIFromString(EDataType eDataType, String initialValue) {
        // URIs are parsed directly with EMF's URI.createURI instead of the generic conversion used
        // for Length and RGBColor. The reverse direction below still uses the generic formatter.
        return URI.createURI(initialValue, true);
    }

    public String convertURIToString(EDataType eDataType, Object instanceValue) {
        return super.convertToString(eDataType, instanceValue);
    }

    public RichtextPackage getRichtextPackage() {
        // Casts the package this factory is attached to; the cast fails if the factory was bound
        // to some EPackage other than a RichtextPackage.
        return (RichtextPackage) getEPackage();
    }

    @Deprecated
    public static RichtextPackage getPackage() {
        // Static shortcut that returns the RichtextPackage singleton directly, instead of the
        // instance-bound package that getRichtextPackage reads from the factory.
        return RichtextPackage.eINSTANCE;
    }

} //RichtextFactoryImpl
