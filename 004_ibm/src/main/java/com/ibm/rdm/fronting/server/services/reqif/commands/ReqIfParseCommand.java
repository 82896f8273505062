/*
 * Parses a ReqIF XML document from an input stream into a ReqIfPackage model with Apache Commons
 * Digester, then attaches tool-extension metadata to the parsed core objects. Each execute builds
 * one Digester, creates the typed attribute-definition and value factories bound to it, and
 * registers rules. Core content rules go under both core ReqIF namespace spellings, and extension
 * rules under several extension namespaces. It then parses, post-processes the root and calls
 * linkExtendedMetadata. A SAX parse error is stored in the status list and leaves the model null,
 * while other failures are published as an error completion and rethrown. Callers read the outcome
 * through getReqIFModel and getStatusList.
 */
package com.ibm.rdm.fronting.server.services.reqif.commands;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.reqif.ApplicationInfoExtension;
import com.ibm.rdm.fronting.server.common.reqif.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.reqif.AttributeDefinitionAliasList;
import com.ibm.rdm.fronting.server.common.reqif.AttributeDefinitionExtension;
import com.ibm.rdm.fronting.server.common.reqif.CoreSpecObject;
import com.ibm.rdm.fronting.server.common.reqif.DataType;
import com.ibm.rdm.fronting.server.common.reqif.DataTypeBoolean;
import com.ibm.rdm.fronting.server.common.reqif.DataTypeDate;
import com.ibm.rdm.fronting.server.common.reqif.DataTypeEnumeration;
import com.ibm.rdm.fronting.server.common.reqif.DataTypeInt;
import com.ibm.rdm.fronting.server.common.reqif.DataTypeReal;
import com.ibm.rdm.fronting.server.common.reqif.DataTypeString;
import com.ibm.rdm.fronting.server.common.reqif.DataTypeXHTML;
import com.ibm.rdm.fronting.server.common.reqif.DatatypeDefinitionExtension;
import com.ibm.rdm.fronting.server.common.reqif.Diagram;
import com.ibm.rdm.fronting.server.common.reqif.DiagramImage;
import com.ibm.rdm.fronting.server.common.reqif.DoorsDDCDefinition;
import com.ibm.rdm.fronting.server.common.reqif.EnumValue;
import com.ibm.rdm.fronting.server.common.reqif.Folder;
import com.ibm.rdm.fronting.server.common.reqif.FolderHierarchy;
import com.ibm.rdm.fronting.server.common.reqif.LinkType;
import com.ibm.rdm.fronting.server.common.reqif.LinkTypeExtension;
import com.ibm.rdm.fronting.server.common.reqif.RelationGroup;
import com.ibm.rdm.fronting.server.common.reqif.ReqIFHeader;
import com.ibm.rdm.fronting.server.common.reqif.ReqIFView;
import com.ibm.rdm.fronting.server.common.reqif.ReqIFViewColumn;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfDataType;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecHierarchy;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectExtension;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectExtensionsExternalLinkSet;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectExternalLinkPart;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectOslcLink;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectType;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectTypeExtension;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectValue;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectValueDefault;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectValueEnum;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectValueXhtml;
import com.ibm.rdm.fronting.server.common.reqif.SpecRelation;
import com.ibm.rdm.fronting.server.common.reqif.SpecRelationExtension;
import com.ibm.rdm.fronting.server.common.reqif.Specification;
import com.ibm.rdm.fronting.server.common.reqif.SpecificationType;
import com.ibm.rdm.fronting.server.common.reqif.Tag;
import com.ibm.rdm.fronting.server.common.reqif.TagAssociation;
import com.ibm.rdm.fronting.server.common.reqif.Typeable;
import com.ibm.rdm.fronting.server.common.reqif.WrappedResource;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandBase;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.RDMStatus;
import com.ibm.rdm.fronting.server.services.reqif.commands.xml.AttributeDefinitionExtensionEscaper;
import com.ibm.rdm.fronting.server.services.reqif.commands.xml.DatatypeDefinitionExtensionEscaper;
import com.ibm.rdm.fronting.server.services.reqif.commands.xml.LinkTypeExtensionEscaper;
import com.ibm.rdm.fronting.server.services.reqif.commands.xml.SpecObjectTypeExtensionEscaper;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;
import com.ibm.rdm.fronting.server.services.reqif.internal.SetSerializedNodeRule;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.digester.AbstractObjectCreationFactory;
import org.apache.commons.digester.CallMethodRule;
import org.apache.commons.digester.CallParamRule;
import org.apache.commons.digester.Digester;
import org.apache.commons.digester.SetNestedPropertiesRule;
import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;

/**
 * Server Side Parse Command for REQIF files
 */
public class ReqIfParseCommand extends RRSCommandBase {
	/**
	 * Shared by the per-run PerfLog timers and by the SimpleProfiling counters declared below.
	 */
	private static final PerfLog.Logger logger = PerfLog
			.getLogger(ReqIfPackage.class);
	/**
	 * Read once by Digester.parse in execute; when it is null, execute throws instead of parsing.
	 */
	private final InputStream /* @NonNull */ reqIfInputStream;
	/**
	 * Null until a parse succeeds; execute resets it first, and it stays null after a SAX parse
	 * error because getRoot is never reached.
	 */
	private ReqIfPackage reqIfModel;

	// Type level implementation factories. One for each of the possible values,
	// reused every time values are read.

	/* @NonNull */private final List<RDMStatus> statusList = new ArrayList<RDMStatus>();

	/**
	 * One cache instance per command, handed to every ReqIfPackage from ReqIfPackageFactory and to
	 * every SpecObjectValueWrapper from SpecObjectValueFactory, so the root and the values it
	 * collects share it.
	 */
	private final com.ibm.rdm.fronting.server.common.reqif.Typeable.SpecObjectValueReuseCache specObjectValueReuseCache = new Typeable.SpecObjectValueReuseCache();
	/**
	 * These fourteen factory fields are reassigned at the start of each execute against that run's
	 * Digester, and they must be set before addRules, which reads their type and registers them
	 * with addFactoryCreate.
	 */
	private SpecObjectValueFactory sovFacInteger; // final but not definitely
													// assigned.
	private SpecObjectValueFactory sovFacString; // final but not definitely
													// assigned.
	private SpecObjectValueFactory sovFacReal; // final but not definitely
												// assigned.
	private SpecObjectValueFactory sovFacBoolean; // final but not definitely
													// assigned.
	private SpecObjectValueFactory sovFacDate; // final but not definitely
												// assigned.
	private SpecObjectValueFactory sovFacXhtml; // final but not definitely
												// assigned.
	private SpecObjectValueFactory sovFacEnumeration; // final but not
														// definitely
														// assigned.

	private AttributeDefinitionFactory attrDefFacInteger; // final but not
															// definitely
															// assigned.
	private AttributeDefinitionFactory attrDefFacString; // final but not
															// definitely
															// assigned.
	private AttributeDefinitionFactory attrDefFacReal; // final but not
														// definitely assigned.
	private AttributeDefinitionFactory attrDefFacBoolean; // final but not
															// definitely
															// assigned.
	private AttributeDefinitionFactory attrDefFacDate; // final but not
														// definitely assigned.
	private AttributeDefinitionFactory attrDefFacXhtml; // final but not
														// definitely assigned.
	private AttributeDefinitionFactory attrDefFacEnumeration; // final but not
																// definitely
																// assigned.

	// specObject related factories. These can be shared and are otherwise
	// constant.
	private AbstractObjectCreationFactory specObjectFactory = new AbstractObjectCreationFactory() {
		// Builds a new SpecObject from the starting element's SAX attributes; the factory keeps no
		// per-element state, so one instance serves the SPEC-OBJECT rules of both core namespaces.
		@Override
		public Object createObject(Attributes attrs) throws Exception {
			return new SpecObject(attrs);
		}
	};
	/**
	 * Shared by the core SPEC-RELATION rules and the tool-extension specification relation rules,
	 * so both kinds of element yield the same SpecRelation class.
	 */
	private AbstractObjectCreationFactory specRelationFactory = new AbstractObjectCreationFactory() {
		@Override
		public Object createObject(Attributes attrs) throws Exception {
			return new SpecRelation(attrs);
		}
	};
	/**
	 * Registered on a wildcard pattern, so it builds a SpecHierarchy for hierarchy entries at
	 * every nesting depth.
	 */
	private AbstractObjectCreationFactory specHierarchyFactory = new AbstractObjectCreationFactory() {
		@Override
		public Object createObject(Attributes attrs) throws Exception {
			return new SpecHierarchy(attrs);
		}
	};
	/**
	 * Builds the CoreSpecObject entries listed under the tool extension CORE-SPEC-OBJECTS element.
	 */
	private AbstractObjectCreationFactory coreSpecObjectFactory = new AbstractObjectCreationFactory() {
		@Override
		public Object createObject(Attributes attrs) throws Exception {
			return new CoreSpecObject(attrs);
		}
	};
	/**
	 * Owns the named counters below; their totals are written by profilers.log once parsing has
	 * finished or failed with a parse error.
	 */
	private final /* @NonNull */PerfLog.SimpleProfiling profilers = new PerfLog.SimpleProfiling(
			logger);

	// profilers to add XHTML and default values during parse
	private final /* @NonNull */PerfLog.ProfileCount prfAddDefaultXHTMLValue = profilers
			.addProfiler("addDefaultXHTMLValue", 1000);
	/**
	 * Passed to the SetSerializedNodeRule for XHTML attribute values, while
	 * prfAddDefaultXHTMLValue goes to the rule for XHTML default values.
	 */
	private final /* @NonNull */PerfLog.ProfileCount prfAddXhtml = profilers
			.addProfiler("addXhtml", 20000);

	/**
	 * Only stores the stream; nothing is read until execute runs.
	 */
	protected ReqIfParseCommand(
			/* @NonNull */InternalHttpExecutionContext context,
			/* @NonNull */InputStream reqIfInputStream) {
		super(context);
		this.reqIfInputStream = reqIfInputStream;
	}

	/**
	 * Encodes the string as UTF-8 bytes and delegates to the stream constructor; every Java
	 * platform supports UTF-8, so the declared exception is not raised for this charset.
	 */
	protected ReqIfParseCommand(
			/* @NonNull */InternalHttpExecutionContext context,
			/* @NonNull */String reqIfInputString)
			throws UnsupportedEncodingException {
		this(context, new ByteArrayInputStream(reqIfInputString
				.getBytes("UTF-8")));
	}

	/**
	 * Null before execute and after a SAX parse error; after a successful run it is the
	 * post-processed root with extension metadata linked.
	 */
	public ReqIfPackage getReqIFModel() {
		return this.reqIfModel;
	}

	@Override
	protected void execute() throws Exception {
		// One timer spans the whole run: startTiming and log mark the rule-building, parse, root
		// and linking phases, and endTiming closes it in the catch blocks and in finally.
		PerfLog perf = PerfLog.getInstanceForLogger(logger,
				"ReqIfParseCOmmand.execute", true, false);
		// Clears any model from an earlier run, so a failed parse never leaves a stale root
		// visible through getReqIFModel.
		reqIfModel = null;
		try {
			// A null stream goes to the else branch, whose exception is caught by the outer
			// handler below, published as an error and rethrown.
			if (reqIfInputStream != null) {
				try {
					//
					// Construct a digester to parse the ReqIF XML file

					Digester d = new Digester();

					// shared factory construction
					sovFacInteger = new SpecObjectValueFactory(d,
							ReqIfDataType.INTEGER);
					// Each value factory is bound to this run's Digester; they must all exist
					// before addRules, which builds patterns from their type and registers them.
					sovFacString = new SpecObjectValueFactory(d,
							ReqIfDataType.STRING);
					sovFacReal = new SpecObjectValueFactory(d, ReqIfDataType.REAL);
					sovFacBoolean = new SpecObjectValueFactory(d,
							ReqIfDataType.BOOLEAN);
					sovFacDate = new SpecObjectValueFactory(d, ReqIfDataType.DATE);
					sovFacXhtml = new SpecObjectValueFactory(d, ReqIfDataType.XHTML);
					sovFacEnumeration = new SpecObjectValueFactory(d,
							ReqIfDataType.ENUMERATION);

					// One attribute-definition factory per data type; addRulesForType registers
					// all seven under each of the three spec type kinds.
					attrDefFacInteger = new AttributeDefinitionFactory(d,
							ReqIfDataType.INTEGER);
					attrDefFacString = new AttributeDefinitionFactory(d,
							ReqIfDataType.STRING);
					attrDefFacReal = new AttributeDefinitionFactory(d,
							ReqIfDataType.REAL);
					attrDefFacBoolean = new AttributeDefinitionFactory(d,
							ReqIfDataType.BOOLEAN);
					attrDefFacDate = new AttributeDefinitionFactory(d,
							ReqIfDataType.DATE);
					attrDefFacXhtml = new AttributeDefinitionFactory(d,
							ReqIfDataType.XHTML);
					attrDefFacEnumeration = new AttributeDefinitionFactory(d,
							ReqIfDataType.ENUMERATION);

					// Sets the class loader Digester uses whenever it has to load classes by name
					// while applying rules.
					d.setClassLoader(getClass().getClassLoader());

					perf.startTiming("addRules");
					// All rules must be registered before parse, because Digester matches each
					// element only against the rules present at that point.
					addRules(d);
					perf.log("Digester.parse");
					// Builds the object tree while streaming; SetNext rules act at each element's
					// end, so every child object reaches its parent after its own children and
					// properties have been applied.
					d.parse(reqIfInputStream);
					perf.log("getRoot");
					// The root is the ReqIfPackage pushed for the outermost REQ-IF element matched
					// in one of the two core namespaces.
					reqIfModel = (ReqIfPackage) d.getRoot();

					// link the core model together.
					reqIfModel.postProcess();
				} catch (SAXParseException e) {
					// Malformed XML lands here, including a document rejected for carrying a
					// DOCTYPE; the error is logged and stored as a status instead of propagating,
					// so execute returns normally with reqIfModel still null.
					perf.logError(null, e, "During Digester.parse stream");
					// Both message texts come from the localized ReqIFServiceMessages bundle
					// together with the exception, and callers see them through getStatusList.
					statusList.add(new RDMStatus(4, 0,
							((ReqIFServiceMessages) RRSNLS
									.getNLS(ReqIFServiceMessages.class)).ReqIfParseCommand_0,
							e,
							((ReqIFServiceMessages) RRSNLS
									.getNLS(ReqIFServiceMessages.class)).ReqIfParseCommand_1));
				}
				// link up the extended metadata.
				perf.log("linkExtendedMetadata");
				// Runs after a parse error too; it does nothing when reqIfModel is null.
				linkExtendedMetadata();

				// Writes the totals of the XHTML serialization counters, then the value class's
				// own profiling data.
				profilers.log("Digester:");
				SpecObjectValue.logProfileData();

				// Only a successfully parsed model has a profiling dump to write.
				if (reqIfModel != null) {
					reqIfModel.profilingDump();
				}
			} else {
				throw new Exception(
						"Could not find a input stream containing ReqIF contents.");
			}
		} catch (Exception e) {
			// Any other failure, including one from postProcess or linkExtendedMetadata, closes
			// the timer with the exception, publishes a localized error completion and is rethrown
			// to the caller.
			perf.endTiming(logger, e, "ReqIfParseCommand digester execute failed");
			publishCompletionWithError(
					((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).ProjectTemplatePostRequest_10,
					((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).ProjectTemplatePostRequest_10,
					e);
			throw e;
		} catch (OutOfMemoryError e) {
			// OutOfMemoryError is not an Exception, so it needs its own catch; the value endTiming
			// returns is cast back to OutOfMemoryError and rethrown without publishing a
			// completion.
			throw (OutOfMemoryError) perf.endTiming(logger, e,
					"ReqIfParseCommand digester execute failed");
		} finally {
			// Runs on every path, after the catch branches have already logged their failure
			// through endTiming.
			perf.endTiming();
		}
	}

	/*
	 * if the attDef has shared ATD, depending on the alternatives, leverage on
	 * the shared
	 */
	private void updateAttributeDefinitionWithSharedInfo(
			AttributeDefinition sharingAttDef) {
		// Precondition: sharingAttDef already carries its extended metadata, as
		// linkExtendedMetadata sets it just before the call; the reference names another attribute
		// definition by identifier.
		String sharedAttributeDefinitionRef = sharingAttDef
				.getExtendedMetadata().getSharedAttributeDefinitionRef();
		if (sharedAttributeDefinitionRef != null) {
			// Spec object types are searched in model order and the first one that defines the
			// referenced identifier wins. Example: if types T1 and T2 lack it and T3 and T4 both
			// have it, only T3's definition is used.
			for (SpecObjectType specObjectType : reqIfModel.getSpecObjectTypes()) {
				final AttributeDefinition rootSharedAttDef = specObjectType
						.getAttrDefByIdentifier(sharedAttributeDefinitionRef);
				if (rootSharedAttDef != null) {
					// get shared AttReDef Information
					AttributeDefinitionExtension rootExtendedMetadata = rootSharedAttDef
							.getExtendedMetadata();
					// Only mandatory, matching and sameAs are copied over the sharing definition's
					// own values; its other extension fields are kept.
					if (rootExtendedMetadata != null) {
						sharingAttDef.getExtendedMetadata().setMandatory(
								rootExtendedMetadata.isMandatory());
						sharingAttDef.getExtendedMetadata().setMatching(
								rootExtendedMetadata.getMatching());
						sharingAttDef.getExtendedMetadata().setSameAs(
								rootExtendedMetadata.getSameAs());
					}
					// The search ends at the first match even when that definition had no
					// extension to copy, leaving the sharing definition unchanged; when nothing
					// matches it is unchanged as well.
					break;
				}
			}
		}
	}

	/**
	 * Attaches the extension objects collected during parsing to the core objects they describe,
	 * matched by identifier; a core object with no matching extension keeps its metadata as it
	 * was.
	 */
	private void linkExtendedMetadata() {
		if (reqIfModel != null) {
			PerfLog perf = PerfLog.getInstanceForLogger(logger,
					"linkExtendedMetadata", true, false);
			for (DataType dataType : reqIfModel.getDataTypes()) {
				// When the datatype extension map is null, neither data types nor enum values get
				// extension metadata.
				if (reqIfModel.getDatatypeExtension() != null) {

					if (dataType instanceof DataTypeEnumeration) {
						DataTypeEnumeration dataenum = (DataTypeEnumeration) dataType;
						// Enum values are looked up in the same map as data types, by their own
						// identifiers; the extension rules map ENUM-VALUE-REF onto the same
						// datatypeDefinitionRef property as the datatype refs.
						for (EnumValue eval : dataenum.getEnumValues()) {
							DatatypeDefinitionExtension ext = reqIfModel
									.getDatatypeExtension().get(
											eval.getIdentifier());
							if (ext != null) {
								eval.setDatatypeDefinitionExtension(ext);
							}
						}

					}
					DatatypeDefinitionExtension datatypeDefinitionExtension = reqIfModel
							.getDatatypeExtension().get(dataType.getIdentifier());
					if (datatypeDefinitionExtension != null) {
						dataType.setExtendedMetadata(datatypeDefinitionExtension);
					}
				}
			}
			// link in the attribute definitions to each specobjecttype
			for (SpecObjectType specObjectType : reqIfModel.getSpecObjectTypes()) {
				// Each attribute definition of a spec object type gets its extension by
				// identifier; when that extension names a shared definition, mandatory, matching
				// and sameAs are then taken from it.
				for (AttributeDefinition attDef : specObjectType
						.getAttributeDefinitions()) {
					// link att def to att def extension data
					AttributeDefinitionExtension attDefinitionExtension = reqIfModel
							.getAttributeDefinitionExtension(attDef.getIdentifier());
					if (attDefinitionExtension != null) {
						attDef.setExtendedMetadata(attDefinitionExtension);
						// get information of shared attDef and use
						// Shared instead
						if (attDefinitionExtension.getSharedAttributeDefinitionRef() != null) {
							updateAttributeDefinitionWithSharedInfo(attDef);
						}
					}
				}
				// link spec object type to spec object type extension data
				SpecObjectTypeExtension specObjectTypeExtensionExtension = reqIfModel
						.getSpecObjectTypeExtension(specObjectType.getIdentifier());
				// Spec object type extensions are keyed by the type's identifier, which the
				// extension carries as its SPEC-TYPE-REF.
				if (specObjectTypeExtensionExtension != null) {
					specObjectType.setExtendedMetadata(specObjectTypeExtensionExtension);
				}

			}

			// link in LinkTypeExtension
			List<LinkType> linkTypes = reqIfModel.getLinkTypes();

			// A null link type list is skipped, so documents without relation types do not stop
			// the linking of spec objects below.
			if (linkTypes != null) {
				for (LinkType linkType : linkTypes) {

					// Link type attribute definitions receive their extension, but unlike spec
					// object types they get no values from a shared definition.
					for (AttributeDefinition attDef : linkType
							.getAttributeDefinitions()) {
						// link att def to att def extension data
						AttributeDefinitionExtension attDefinitionExtension = reqIfModel
								.getAttributeDefinitionExtension(attDef.getIdentifier());
						if (attDefinitionExtension != null) {
							attDef.setExtendedMetadata(attDefinitionExtension);
						}
					}

					// The link type extension map is checked for null separately, so attribute
					// definitions are still linked when no link type extensions exist.
					if (reqIfModel.getLinkTypeExtension() != null) {
						LinkTypeExtension linkTypeExtension = reqIfModel
								.getLinkTypeExtension().get(linkType.getIdentifier());
						if (linkTypeExtension != null) {
							linkType.setExtendedMetadata(linkTypeExtension);
						}
					}
				}
			}
			// link in SpecObjectExtensionExt
			for (SpecObject specObject : reqIfModel.getSpecObjects()) {
				// Spec object extensions are found through the extension's SPEC-OBJECT-REF,
				// matched against each spec object identifier.
				SpecObjectExtension specObjectExtension = reqIfModel
						.getSpecObjectExtensionByRef(specObject.getIdentifier());
				if (specObjectExtension != null) {
					specObject.setExtendedMetadata(specObjectExtension);
				}
			}
			// The timer exists only when a model was present, so it is closed inside the null
			// check.
			perf.endTiming();
		}
	}

	/**
	 * Creates the Rules which handle specific ApplicationInfoExtension
	 * handling.
	 * 
	 * @param d
	 */
	private void addRulesApplicationInfoExtension(Digester d) {
		// Saves the caller's rule namespace and restores it at the end, so rules registered
		// afterwards are not put under the application-info namespace.
		String storedNamespaceURI = d.getRuleNamespaceURI();
		final String pattern = "REQ-IF/TOOL-EXTENSIONS/REQ-IF-TOOL-EXTENSION/APPLICATION-INFO";
		d.setRuleNamespaceURI("http://www.ibm.com/rdm/doors/REQIF/xmlns/1.0");
		// No rule creates objects for TOOL-EXTENSIONS or REQ-IF-TOOL-EXTENSION, so the object
		// below this one on the stack is the ReqIfPackage, which receives it through
		// addApplicationInfo.
		d.addObjectCreate(pattern, ApplicationInfoExtension.class);
		// Each child's body text becomes the single argument of the named setter: CallParamRule(0)
		// captures the text and CallMethodRule makes the call at the child's end.
		d.addRule(pattern + "/VERSION", new CallMethodRule(
				"setDoorsVersion", 1));
		d.addRule(pattern + "/VERSION", new CallParamRule(0));
		d.addRule(pattern + "/DOORS-REQ-IF-VERSION", new CallMethodRule(
				"setDoorsReqIfVersion", 1));
		d.addRule(pattern + "/DOORS-REQ-IF-VERSION", new CallParamRule(0));

		d.addRule(pattern + "/BUILD-NUMBER", new CallMethodRule(
				"setBuildNumber", 1));
		d.addRule(pattern + "/BUILD-NUMBER", new CallParamRule(0));
		d.addRule(pattern + "/BUILD-DATE", new CallMethodRule(
				"setBuildDate", 1));
		d.addRule(pattern + "/BUILD-DATE", new CallParamRule(0));
		d.addSetNext(pattern, "addApplicationInfo");
		d.setRuleNamespaceURI(storedNamespaceURI);
	}

	
	/**
	 * Lookup the OMG ReqIF exchange conversation identifier also called definition identifier
	 * This will be used for the lookup of the extension information.
	 * @param d
	 */
	private void addDefinitionIdentifier(Digester d){
		// Saves the current rule namespace and restores it once the identifier rules are
		// registered.
		String storedNamespaceURI = d.getRuleNamespaceURI();
		d.setRuleNamespaceURI("http://www.prostep.org/reqif");
		final String pattern = "REQ-IF/TOOL-EXTENSIONS/REQ-IF-TOOL-EXTENSION/EXCHANGE-CONVERSATION/IDENTIFIER";
		// No object is created for the IDENTIFIER element, so these attribute rules and
		// setDefinitionIdentifier act on whatever object is on top of the Digester stack at that
		// point.
		addStandardIdentifiableAttributes(d, pattern);
		// The element's own body text is passed as the single argument.
		d.addRule(pattern, new CallMethodRule(
			"setDefinitionIdentifier", 1));
		d.addRule(pattern, new CallParamRule(0));
		
		d.setRuleNamespaceURI(storedNamespaceURI);
	}
	//
	// Rules to define how to parse the ReqIF XML.
	//

	private void addRules(Digester d) throws Exception {
		// Namespace awareness makes Digester match patterns on local names and fire only the rules
		// registered under the element's namespace URI, which keeps the namespace-scoped rule sets
		// below apart.
		d.setNamespaceAware(true);

		/**
		 * Do not parse XMLs with DOCTYPE: deny DOCTYPE declarations.
		 */
		d.setFeature("http://apache.org/xml/features/disallow-doctype-decl",
				true);

		// The full core rule set is registered once per namespace spelling, with and without the
		// schema file suffix, so documents using either URI parse the same way.
		d.setRuleNamespaceURI("http://www.omg.org/spec/ReqIF/20110401/reqif.xsd");
		// Each namespace gets its own root factory; which one fires depends on the namespace of
		// the document's REQ-IF element.
		d.addFactoryCreate("REQ-IF", new ReqIfPackageFactory());
		addRulesHeader(d);
		addRulesDataTypes(d);
		addRulesSpecTypes(d);
		addRulesSpecObjects(d);
		addRulesSpecifications(d);
		addRulesSpecRelations(d);

		d.setRuleNamespaceURI("http://www.omg.org/spec/ReqIF/20110401/reqif");
		d.addFactoryCreate("REQ-IF", new ReqIfPackageFactory());
		addRulesHeader(d);
		addRulesDataTypes(d);
		addRulesSpecTypes(d);
		addRulesSpecObjects(d);
		addRulesSpecifications(d);
		addRulesSpecRelations(d);

		// Tool extension rules are registered under three extension namespaces; the specification
		// relation extension rules only under the first.
		d.setRuleNamespaceURI("http://www.ibm.com/rm");
		addRulesToolExtensions(d);
		addRulesModuleSpecRelations(d);
		d.setRuleNamespaceURI("https://www.ibm.com/rm");
		addRulesToolExtensions(d);
		d.setRuleNamespaceURI("http://www.ibm.com/rm/reqif");
		addRulesToolExtensions(d);

		// The shared public namespace receives the attribute and datatype extension rules from
		// addRulesSharedToolExtensions plus the view rules; the helpers after these set their own
		// namespaces.
		d.setRuleNamespaceURI(XmlNamespaces.IBMPublicReqIF.getURL());
		addRulesSharedToolExtensions(d);
		addRulesViews(d);
		// DdC extension
		addDdcByAttribute(d);
		// Application Info extension
		addRulesApplicationInfoExtension(d);
		// addDefinitionIdentifier sets its namespace itself, so it does not depend on the
		// namespace left current by the helpers before it.
		addDefinitionIdentifier(d);
	}

	/**
	 * Mixes namespaces within one structure: the definition object and its SetNext are matched in
	 * the extension namespace, while SPECIFICATION-REF children are matched in the first core
	 * namespace. The extension namespace is left current on return.
	 */
	private void addDdcByAttribute(Digester d) {
		String pattern = "REQ-IF/TOOL-EXTENSIONS/REQ-IF-TOOL-EXTENSION/DOORS-RIF-DEFINITION";
		d.setRuleNamespaceURI("http://www.ibm.com/rdm/doors/REQIF/xmlns/1.0");
		// A DoorsDDCDefinition is created at the definition element, and its IDENTIFIER child's
		// text becomes identifier.
		d.addObjectCreate(pattern, DoorsDDCDefinition.class);
		setNestedProperties(d, pattern, new String[] { "IDENTIFIER" },
				new String[] { "identifier" });
		// No object is created for MODULE-DEFINITION, so its SPECIFICATION-REF calls and the
		// SetNext at its end all act on the enclosing definition object, handing it to the package
		// once per MODULE-DEFINITION.
		pattern = "REQ-IF/TOOL-EXTENSIONS/REQ-IF-TOOL-EXTENSION/DOORS-RIF-DEFINITION/MODULE-DEFINITION";
		d.setRuleNamespaceURI("http://www.omg.org/spec/ReqIF/20110401/reqif.xsd");
		// Each SPECIFICATION-REF body text is passed to addSpecificationIdentifier, so several
		// refs give several calls.
		d.addRule(pattern + "/SPECIFICATION-REF",
				new CallMethodRule("addSpecificationIdentifier", 1));
		d.addRule(pattern + "/SPECIFICATION-REF", new CallParamRule(0));
		d.setRuleNamespaceURI("http://www.ibm.com/rdm/doors/REQIF/xmlns/1.0");
		d.addSetNext(pattern, "addDoorsDdcDefinition");
	}
	/**
	 * Performs no checks; a missing input stream is reported by execute itself.
	 */
	protected void validate() throws Exception {
		// Simple no need.
	}

	/**
	 * Registers creation, attachment and attribute-definition rules for the three spec type kinds,
	 * each created as its own model class and handed to the package through the add method named
	 * after it.
	 */
	private void addRulesSpecTypes(Digester d) throws ParserConfigurationException {
		// handle SpecTypes
		String specType = "SPEC-OBJECT-TYPE";
		d.addObjectCreate(
				"REQ-IF/CORE-CONTENT/REQ-IF-CONTENT/SPEC-TYPES/" + specType,
				SpecObjectType.class);
		d.addSetNext("REQ-IF/CORE-CONTENT/REQ-IF-CONTENT/SPEC-TYPES/"
				+ specType, "addSpecObjectType");
		addRulesForType(d, specType);

		// handle Link Types
		specType = "SPEC-RELATION-TYPE";
		d.addObjectCreate(
				"REQ-IF/CORE-CONTENT/REQ-IF-CONTENT/SPEC-TYPES/" + specType,
				LinkType.class);
		d.addSetNext("REQ-IF/CORE-CONTENT/REQ-IF-CONTENT/SPEC-TYPES/"
				+ specType, "addLinkType");
		addRulesForType(d, specType);

		// handle Specification Types
		specType = "SPECIFICATION-TYPE";
		d.addObjectCreate(
				"REQ-IF/CORE-CONTENT/REQ-IF-CONTENT/SPEC-TYPES/" + specType,
				SpecificationType.class);
		d.addSetNext("REQ-IF/CORE-CONTENT/REQ-IF-CONTENT/SPEC-TYPES/"
				+ specType, "addSpecObjectType");
		addRulesForType(d, specType);
	}

	/**
	 * Gives the type element the common identifiable attributes, then one attribute-definition
	 * rule set per data type, so a spec type can hold definitions of all seven kinds in any order.
	 */
	private void addRulesForType(Digester d, String specType)
			throws ParserConfigurationException {
		addStandardIdentifiableAttributes(d,
				"REQ-IF/CORE-CONTENT/REQ-IF-CONTENT/SPEC-TYPES/" + specType);

		addRulesSpecAttributesForType(d, specType, attrDefFacInteger);
		addRulesSpecAttributesForType(d, specType, attrDefFacString);
		addRulesSpecAttributesForType(d, specType, attrDefFacReal);
		addRulesSpecAttributesForType(d, specType, attrDefFacBoolean);
		addRulesSpecAttributesForType(d, specType, attrDefFacDate);
		addRulesSpecAttributesForType(d, specType, attrDefFacXhtml);
		addRulesSpecAttributesForType(d, specType, attrDefFacEnumeration);
	}

	/**
	 * Handle the SpecAttributes
	 */
	private void addRulesSpecAttributesForType(Digester d, String specType,
			AttributeDefinitionFactory factory)
			throws ParserConfigurationException {
		// The pattern ends with the factory type's attrDefName element, so each factory only fires
		// for attribute definitions of its own kind.
		String specTypeStr = "REQ-IF/CORE-CONTENT/REQ-IF-CONTENT/SPEC-TYPES/"
				+ specType + "/SPEC-ATTRIBUTES/" + factory.type.attrDefName;
		// The factory receives the element's attributes; one factory instance per data type serves
		// every spec type kind and both core namespaces.
		d.addFactoryCreate(specTypeStr, factory);

		SetNestedPropertiesRule setNestedPropertiesRule = new SetNestedPropertiesRule(
				new String[] { "ALTERNATIVE-ID", "MANDATORY", "SAME-AS",
						"MATCHING" }, new String[] { "alternativeID",
						"mandatory", "sameAs", "matching" });
		// Unknown children are allowed so that TYPE, DEFAULT-VALUE and extension elements do not
		// make this rule fail; only the four listed children set properties.
		setNestedPropertiesRule.setAllowUnknownChildElements(true);
		d.addRule(specTypeStr, setNestedPropertiesRule);

		// set DefaultValue
		switch (factory.type) {
		// XHTML default values are serialized as markup by SetSerializedNodeRule and passed to
		// addDefaultXHTMLValue, counted by prfAddDefaultXHTMLValue.
		case XHTML:
			d.addRule(specTypeStr + "/DEFAULT-VALUE/"
					+ factory.type.attrValName + "/THE-VALUE",
					new SetSerializedNodeRule("addDefaultXHTMLValue", d,
							prfAddDefaultXHTMLValue));
			break;
		case ENUMERATION:
			// Enumeration defaults are references: each ENUM-VALUE-REF body text is passed to
			// addDefaultValue, so a default of two refs makes two calls.
			d.addCallMethod(specTypeStr + "/DEFAULT-VALUE/"
					+ factory.type.attrValName + "/VALUES/ENUM-VALUE-REF",
					"addDefaultValue", 1);
			d.addCallParam(specTypeStr + "/DEFAULT-VALUE/"
					+ factory.type.attrValName + "/VALUES/ENUM-VALUE-REF", 0);
			break;
		default:
			// Other kinds carry the default in the THE-VALUE attribute of the value element, which
			// CallParamRule reads as the argument of addDefaultValue.
			d.addCallMethod(specTypeStr + "/DEFAULT-VALUE/"
					+ factory.type.attrValName, "addDefaultValue", 1);
			d.addCallParam(specTypeStr + "/DEFAULT-VALUE/"
					+ factory.type.attrValName, 0, "THE-VALUE");
			break;
		}
		// The ref element name is built from the enum constant name: for INTEGER the TYPE child
		// DATATYPE-DEFINITION-INTEGER-REF supplies typeRef.
		setNestedProperties(d, specTypeStr + "/TYPE",
				new String[] { "DATATYPE-DEFINITION-" + factory.type.name()
						+ "-REF" }, new String[] { "typeRef" });
		// At the element's end the finished definition is handed to the enclosing spec type
		// through addAttributeDefinition.
		d.addSetNext(specTypeStr, "addAttributeDefinition");
	}

	/**
	 * Handle actual Values
	 */
	private void addRulesObjectValuesForType(Digester d, String spectTypePath,
			SpecObjectValueFactory factory) throws ParserConfigurationException {

		// spectTypePath is relative to REQ-IF-CONTENT; for example SPEC-OBJECTS/SPEC-OBJECT plus
		// VALUES and the factory's attrValName gives the full pattern of a value element.
		String pattern = "REQ-IF/CORE-CONTENT/REQ-IF-CONTENT/" + spectTypePath
				+ "/VALUES/" + factory.type.attrValName;
		// The same shared value factory is registered under every owner path, spec objects, spec
		// relations and specifications, in both core namespaces.
		d.addFactoryCreate(pattern, factory);
		// The reference element name comes from the type: for ENUMERATION the DEFINITION child
		// ATTRIBUTE-DEFINITION-ENUMERATION-REF supplies typeRef.
		setNestedProperties(d, pattern + "/DEFINITION", new String[] { "ATTRIBUTE-DEFINITION-"
				+ factory.type.name() + "-REF" },
				new String[] { "typeRef" });
		// XHTML values require serialization, others special handling.
		switch (factory.type) {
		case XHTML:
			// The THE-VALUE child is serialized as markup and passed to addXhtml, counted by
			// prfAddXhtml.
			d.addRule(pattern + "/THE-VALUE",
					new SetSerializedNodeRule("addXhtml", d, prfAddXhtml));
			break;
		case ENUMERATION:
			// Each ENUM-VALUE-REF body text is passed to addEnumValue, so a value with several
			// selected literals gets one call per literal.
			d.addCallMethod(pattern + "/VALUES/ENUM-VALUE-REF", "addEnumValue",
					1);
			d.addCallParam(pattern + "/VALUES/ENUM-VALUE-REF", 0);
			break;
		// Other kinds need no extra rule; their SpecObjectValueDefault receives the element
		// attributes when the factory creates it.
		default:
			break;
		}
		// The wrapper is passed to the owner below it on the stack, the spec object, spec relation
		// or specification, through addSpecObjectValue.
		d.addSetNext(pattern, "addSpecObjectValue");

	}

	/**
	 * Handle SpecObjects
	 */
	private void addRulesSpecObjects(Digester d)
			throws ParserConfigurationException {
		// Spec objects are created by the shared attribute-based factory and handed to the package
		// through addSpecObject.
		String pattern = "REQ-IF/CORE-CONTENT/REQ-IF-CONTENT/SPEC-OBJECTS/SPEC-OBJECT";
		d.addFactoryCreate(pattern, specObjectFactory);

		// The TYPE child's SPEC-OBJECT-TYPE-REF text becomes typeRef on the spec object.
		setNestedProperties(d, pattern + "/TYPE",
				new String[] { "SPEC-OBJECT-TYPE-REF" },
				new String[] { "typeRef" });
		d.addSetNext(pattern, "addSpecObject");

		// SpecObject Values

		addRulesObjectValuesForType(d, "SPEC-OBJECTS/SPEC-OBJECT",
				sovFacString);
		addRulesObjectValuesForType(d, "SPEC-OBJECTS/SPEC-OBJECT",
				sovFacInteger);
		addRulesObjectValuesForType(d, "SPEC-OBJECTS/SPEC-OBJECT",
				sovFacReal);
		addRulesObjectValuesForType(d, "SPEC-OBJECTS/SPEC-OBJECT",
				sovFacBoolean);
		addRulesObjectValuesForType(d, "SPEC-OBJECTS/SPEC-OBJECT",
				sovFacDate);
		addRulesObjectValuesForType(d, "SPEC-OBJECTS/SPEC-OBJECT",
				sovFacXhtml);
		addRulesObjectValuesForType(d, "SPEC-OBJECTS/SPEC-OBJECT",
				sovFacEnumeration);
	}

	/**
	 * Handle SpecRelations
	 */
	private void addRulesSpecRelations(Digester d)
			throws ParserConfigurationException {
		// Core relations are created by the factory shared with the extension relation rules.
		String pattern = "REQ-IF/CORE-CONTENT/REQ-IF-CONTENT/SPEC-RELATIONS/SPEC-RELATION";
		d.addFactoryCreate(pattern, specRelationFactory);

		setNestedProperties(d, pattern + "/TYPE",
				new String[] { "SPEC-RELATION-TYPE-REF" },
				new String[] { "typeRef" });
		// The source is set as a nested property from SOURCE's SPEC-OBJECT-REF, while the TARGET
		// reference is passed to setTarget when its SPEC-OBJECT-REF ends.
		setNestedProperties(d, pattern + "/SOURCE",
				new String[] { "SPEC-OBJECT-REF" }, new String[] { "source" });
		d.addRule(pattern + "/TARGET/SPEC-OBJECT-REF", new CallMethodRule(
				"setTarget", 1));
		d.addRule(pattern + "/TARGET/SPEC-OBJECT-REF", new CallParamRule(0));

		// Values are registered after this SetNext, but they use longer patterns, so they attach
		// to the relation before the relation ends and attaches to the package.
		d.addSetNext(pattern, "addSpecRelation");

		// SpecRelation Values
		addRulesObjectValuesForType(d, "SPEC-RELATIONS/SPEC-RELATION",
				sovFacString);
		addRulesObjectValuesForType(d, "SPEC-RELATIONS/SPEC-RELATION",
				sovFacInteger);
		addRulesObjectValuesForType(d, "SPEC-RELATIONS/SPEC-RELATION",
				sovFacReal);
		addRulesObjectValuesForType(d, "SPEC-RELATIONS/SPEC-RELATION",
				sovFacBoolean);
		addRulesObjectValuesForType(d, "SPEC-RELATIONS/SPEC-RELATION",
				sovFacDate);
		addRulesObjectValuesForType(d, "SPEC-RELATIONS/SPEC-RELATION",
				sovFacXhtml);
		addRulesObjectValuesForType(d, "SPEC-RELATIONS/SPEC-RELATION",
				sovFacEnumeration);

		// relation groups
		pattern = "REQ-IF/CORE-CONTENT/REQ-IF-CONTENT/SPEC-RELATION-GROUPS/RELATION-GROUP";
		// Relation groups list their members by reference; identifiable attributes, type and the
		// source and target specifications are set on the group.
		d.addObjectCreate(pattern, RelationGroup.class);
		addStandardIdentifiableAttributes(d, pattern);
		d.addSetNext(pattern, "addRelationGroup");
		setNestedProperties(d, pattern + "/TYPE",
				new String[] { "RELATION-GROUP-TYPE-REF" },
				new String[] { "relationGroupTypeRef" });
		setNestedProperties(d, pattern + "/SOURCE-SPECIFICATION",
				new String[] { "SPECIFICATION-REF" }, new String[] { "source" });
		setNestedProperties(d, pattern + "/TARGET-SPECIFICATION",
				new String[] { "SPECIFICATION-REF" }, new String[] { "target" });
		// Each SPEC-RELATION-REF body text is passed to addSpecRelationRef, so every listed
		// relation gives one call.
		d.addRule(pattern + "/SPEC-RELATIONS/SPEC-RELATION-REF",
				new CallMethodRule("addSpecRelationRef", 1));
		d.addRule(pattern + "/SPEC-RELATIONS/SPEC-RELATION-REF",
				new CallParamRule(0));
	}

	private void addRulesModuleSpecRelations(Digester d)
			throws ParserConfigurationException {
		// Extension relations use the same factory and addSpecRelation as core relations, but
		// their endpoints are SPEC-RELATION-ENDPOINT elements and no value rules are registered
		// for them.
		String pattern = "REQ-IF/TOOL-EXTENSIONS/REQ-IF-TOOL-EXTENSION/SPECIFICATION-RELATION-EXTENSIONS/SPEC-RELATION";
		d.addFactoryCreate(pattern, specRelationFactory);

		setNestedProperties(d, pattern + "/TYPE",
				new String[] { "SPEC-RELATION-TYPE-REF" },
				new String[] { "typeRef" });
		// The source endpoint is set as a nested property, while each target endpoint's text is
		// passed to setTarget.
		setNestedProperties(d, pattern + "/SOURCE",
				new String[] { "SPEC-RELATION-ENDPOINT"},
				new String[] { "source" });
		d.addRule(pattern + "/TARGET/SPEC-RELATION-ENDPOINT", new CallMethodRule(
				"setTarget", 1));
		d.addRule(pattern + "/TARGET/SPEC-RELATION-ENDPOINT", new CallParamRule(0));

		d.addSetNext(pattern, "addSpecRelation");

	}

	/**
	 * Handle Specifications
	 */
	private void addRulesSpecifications(Digester d)
			throws ParserConfigurationException {
		// Specifications are created by class, get the common identifiable attributes and are
		// handed to the package through addSpecification.
		String pattern = "REQ-IF/CORE-CONTENT/REQ-IF-CONTENT/SPECIFICATIONS/SPECIFICATION";
		d.addObjectCreate(pattern, Specification.class);
		addStandardIdentifiableAttributes(d, pattern);
		d.addSetNext(pattern, "addSpecification");

		// Specification values.
		addRulesObjectValuesForType(d, "SPECIFICATIONS/SPECIFICATION",
				sovFacString);
		addRulesObjectValuesForType(d, "SPECIFICATIONS/SPECIFICATION",
				sovFacInteger);
		addRulesObjectValuesForType(d, "SPECIFICATIONS/SPECIFICATION",
				sovFacReal);
		addRulesObjectValuesForType(d, "SPECIFICATIONS/SPECIFICATION",
				sovFacBoolean);
		addRulesObjectValuesForType(d, "SPECIFICATIONS/SPECIFICATION",
				sovFacDate);
		addRulesObjectValuesForType(d, "SPECIFICATIONS/SPECIFICATION",
				sovFacXhtml);
		addRulesObjectValuesForType(d, "SPECIFICATIONS/SPECIFICATION",
				sovFacEnumeration);

		// The TYPE child's SPECIFICATION-TYPE-REF text becomes typeRef on the specification.
		setNestedProperties(d, pattern + "/TYPE",
				new String[] { "SPECIFICATION-TYPE-REF" },
				new String[] { "typeRef" });

		// Specification Hierarchies
		pattern = "*/CHILDREN/SPEC-HIERARCHY";
		// The leading wildcard matches CHILDREN/SPEC-HIERARCHY at any depth, so each entry is
		// added through addChild to the object beneath it, the Specification for top-level entries
		// or the enclosing SpecHierarchy for nested ones.
		d.addFactoryCreate(pattern, specHierarchyFactory);
		// link up the spec object
		d.addRule(pattern + "/OBJECT/SPEC-OBJECT-REF", new CallMethodRule(
				"setSpecHierarchyObject", 1));
		// The referenced spec object identifier is passed to setSpecHierarchyObject on the
		// hierarchy entry.
		d.addRule(pattern + "/OBJECT/SPEC-OBJECT-REF", new CallParamRule(0));
		// add the hierarchy as a child of the parent.
		d.addSetNext(pattern, "addChild");
	}

	/**
	 * Handle Tool Extensions. These can be in rm or rm/reqif namespaces.
	 */
	private void addRulesToolExtensions(Digester d) {
		// Reads back the namespace made current by addRules; every rule below is registered under
		// it.
		String namespaceURI = d.getRuleNamespaceURI();
		// only need to create DatatypeDefinitionExtension and
		// AttributeDefinitionExtension for non-ibm requif namespace
		if (!namespaceURI.equals(XmlNamespaces.IBMPublicReqIF.getURL())) {
			// When the current namespace equals the shared public namespace, these two extension
			// kinds are skipped here because addRulesSharedToolExtensions registers them under
			// that namespace.
			String pattern = "REQ-IF/TOOL-EXTENSIONS/REQ-IF-TOOL-EXTENSION/TYPE-EXTENSIONS/ATTRIBUTE-DEFINITION-EXTENSION";
			d.addObjectCreate(pattern, AttributeDefinitionExtensionEscaper.class);
			// Every typed ref element maps onto the same attributeDefinitionRef, so whichever kind
			// of ref appears sets it; with several refs present, the last one processed wins.
			setNestedProperties(
					d,
					pattern,
					new String[] { "ATTRIBUTE-DEFINITION-REF",
							"ATTRIBUTE-DEFINITION-STRING-REF",
							"ATTRIBUTE-DEFINITION-INTEGER-REF",
							"ATTRIBUTE-DEFINITION-REAL-REF",
							"ATTRIBUTE-DEFINITION-BOOLEAN-REF",
							"ATTRIBUTE-DEFINITION-DATE-REF",
							"ATTRIBUTE-DEFINITION-XHTML-REF",
							"ATTRIBUTE-DEFINITION-ENUMERATION-REF", "MANDATORY",
							"SAME-AS", "MATCHING", "SHARED-ATTRIBUTE-DEFINITION-REF" },
					new String[] { "attributeDefinitionRef",
							"attributeDefinitionRef",
							"attributeDefinitionRef",
							"attributeDefinitionRef",
							"attributeDefinitionRef",
							"attributeDefinitionRef",
							"attributeDefinitionRef",
							"attributeDefinitionRef", "mandatory", "sameAs",
							"matching", "sharedAttributeDefinitionRef" });
			// No objects are created for the enclosing extension elements, so the package receives
			// the extension through addAttributeDefinitionExtension.
			d.addSetNext(pattern, "addAttributeDefinitionExtension");

			pattern = "REQ-IF/TOOL-EXTENSIONS/REQ-IF-TOOL-EXTENSION/TYPE-EXTENSIONS/DATATYPE-DEFINITION-EXTENSION";
			d.addObjectCreate(pattern, DatatypeDefinitionExtensionEscaper.class);
			// ENUM-VALUE-REF also maps onto datatypeDefinitionRef, which is why
			// linkExtendedMetadata looks up enum values in the datatype extension map.
			setNestedProperties(
					d,
					pattern,
					new String[] { "DATATYPE-DEFINITION-REF",
							"DATATYPE-DEFINITION-INTEGER-REF",
							"DATATYPE-DEFINITION-STRING-REF",
							"DATATYPE-DEFINITION-REAL-REF",
							"DATATYPE-DEFINITION-BOOLEAN-REF",
							"DATATYPE-DEFINITION-DATE-REF",
							"DATATYPE-DEFINITION-XHTML-REF",
							"DATATYPE-DEFINITION-ENUMERATION-REF",
							"ENUM-VALUE-REF", "SAME-AS","DATETIMETYPE" },
					new String[] { "datatypeDefinitionRef",
							"datatypeDefinitionRef",
							"datatypeDefinitionRef",
							"datatypeDefinitionRef",
							"datatypeDefinitionRef",
							"datatypeDefinitionRef",
							"datatypeDefinitionRef",
							"datatypeDefinitionRef",
							"datatypeDefinitionRef", "sameAs","dateTimeType" });
			d.addSetNext(pattern, "addDatatypeDefinitionExtension");
		}

		String pattern = "REQ-IF/TOOL-EXTENSIONS/REQ-IF-TOOL-EXTENSION/TYPE-EXTENSIONS/SPEC-OBJECT-TYPE-EXTENSION";
		d.addObjectCreate(pattern, SpecObjectTypeExtensionEscaper.class);
		// Scalar children become properties, while the repeating children below call add methods
		// once per occurrence.
		setNestedProperties(d, pattern, new String[] { "SPEC-TYPE-REF",
				"SAME-AS", "IN-CREATION-MENU", "ATTRIBUTE-ORDERING",
				"DEFAULT-FORMAT", "ICON-REFERENCE" }, new String[] {
				"specTypeRef", "sameAs", "inCreationMenu", "attributeOrdering",
				"defaultFormat", "iconReference" });
		// Each OBJECT-TYPE-ROLE body text is passed to addObjectTypeRole.
		d.addCallMethod(pattern + "/OBJECT-TYPE-ROLE", "addObjectTypeRole", 1);
		d.addCallParam(pattern + "/OBJECT-TYPE-ROLE", 0);

		// Each relation type reference under CAN-BE-OBJECT-OF is passed to addCanBeObjectOf, and
		// those under CAN-BE-SUBJECT-OF to addCanBeSubjectOf.
		d.addCallMethod(pattern + "/CAN-BE-OBJECT-OF/SPEC-RELATION-TYPE-REF",
				"addCanBeObjectOf", 1);
		d.addCallParam(pattern + "/CAN-BE-OBJECT-OF/SPEC-RELATION-TYPE-REF", 0);

		d.addCallMethod(pattern + "/CAN-BE-SUBJECT-OF/SPEC-RELATION-TYPE-REF",
				"addCanBeSubjectOf", 1);
		d.addCallParam(pattern + "/CAN-BE-SUBJECT-OF/SPEC-RELATION-TYPE-REF", 0);
		d.addSetNext(pattern, "addSpecObjectTypeExtension");

		pattern = "REQ-IF/TOOL-EXTENSIONS/REQ-IF-TOOL-EXTENSION/TYPE-EXTENSIONS/SPEC-RELATION-TYPE-EXTENSION";
		// Link type extensions carry the same scalar properties as spec object type extensions
		// plus the two direction labels.
		d.addObjectCreate(pattern, LinkTypeExtensionEscaper.class);
		setNestedProperties(
				d,
				pattern,
				new String[] { "SPEC-TYPE-REF", "SAME-AS", "IN-CREATION-MENU",
						"ATTRIBUTE-ORDERING", "DEFAULT-FORMAT",
						"OBJECT-TO-SUBJECT-LABEL", "SUBJECT-TO-OBJECT-LABEL" },
				new String[] { "specTypeRef", "sameAs", "inCreationMenu",
						"attributeOrdering", "defaultFormat",
						"objectToSubjectLabel", "subjectToObjectLabel" });
		d.addSetNext(pattern, "addLinkTypeExtension");

		pattern = "REQ-IF/TOOL-EXTENSIONS/REQ-IF-TOOL-EXTENSION/SPEC-RELATION-EXTENSIONS/SPEC-RELATION-EXTENSION";
		// Relation extensions hold the relation reference and the element ids and labels of both
		// ends.
		d.addObjectCreate(pattern, SpecRelationExtension.class);
		setNestedProperties(d, pattern, new String[] { "SPEC-RELATION-REF",
				"OBJECT-ELEMENT-ID", "OBJECT-ELEMENT-LABEL",
				"SUBJECT-ELEMENT-ID", "SUBJECT-ELEMENT-LABEL" }, new String[] {
				"specRelationRef", "objectElementId", "objectElementLabel",
				"subjectElementId", "subjectElementLabel" });
		d.addSetNext(pattern, "addSpecRelationExtension");

		pattern = "REQ-IF/TOOL-EXTENSIONS/REQ-IF-TOOL-EXTENSION/ARTIFACT-EXTENSIONS/SPEC-OBJECT-EXTENSION";
		// Spec object extensions are matched to spec objects by specObjectRef later, in
		// linkExtendedMetadata.
		d.addObjectCreate(pattern, SpecObjectExtension.class);

		setNestedProperties(
				d,
				pattern,
				new String[] { "SPEC-OBJECT-REF", "HEADING", "RRC-CONTENT",
						"HAS-SERVER-GENERATED-TITLE", "CORE-SPEC-OBJECT-REF",
						"WRAPPED-RESOURCE-REF", "WRAPPER-RESOURCE-REF",
						"DIAGRAM-REF", "DIAGRAM-IMAGE-REF", "CONTAINER-NAME" },
				new String[] { "specObjectRef", "heading", "rrcContent",
						"setServerGeneratedTitle", "coreSpecObjectRef",
						"wrappedResourceID", "wrapperResourceID", "diagramRef",
						"diagramImageRef", "containerName" });
		// add resources to the COLLECTION if supplied.
		d.addRule(pattern + "/COLLECTION/SPEC-OBJECT-REF", new CallMethodRule(
				"addContainedResource", 1));
		// Each SPEC-OBJECT-REF inside COLLECTION is passed to addContainedResource on the
		// extension, one call per reference.
		d.addRule(pattern + "/COLLECTION/SPEC-OBJECT-REF", new CallParamRule(0));
		d.addSetNext(pattern, "addSpecObjectExtension");

		pattern = "REQ-IF/TOOL-EXTENSIONS/REQ-IF-TOOL-EXTENSION/CORE-SPEC-OBJECTS/CORE-SPEC-OBJECT";
		// Core spec objects are built from their element attributes by the shared factory and
		// added to the package.
		d.addFactoryCreate(pattern, coreSpecObjectFactory);
		d.addSetNext(pattern, "addCoreSpecObject");

		pattern = "REQ-IF/TOOL-EXTENSIONS/REQ-IF-TOOL-EXTENSION/FOLDERS/FOLDER";
		// Folders take the common identifiable attributes plus the SPECIFICATION-IDENTIFIER
		// attribute, mapped to the specification property.
		d.addObjectCreate(pattern, Folder.class);
		addStandardIdentifiableAttributes(d, pattern);
		d.addSetProperties(pattern, "SPECIFICATION-IDENTIFIER", "specification");
		d.addSetNext(pattern, "addFolder");

		pattern = "REQ-IF/TOOL-EXTENSIONS/REQ-IF-TOOL-EXTENSION/TAGS/TAG";
		d.addObjectCreate(pattern, Tag.class);
		addStandardIdentifiableAttributes(d, pattern);
		d.addSetNext(pattern, "addTag");

		pattern = "REQ-IF/TOOL-EXTENSIONS/REQ-IF-TOOL-EXTENSION/TAG-ASSOCIATIONS/TAG-ASSOCIATION";
		// Tag associations take a TAG-REF and any number of SPEC-OBJECT-REF children, each passed
		// to addSpecObjectRef.
		d.addObjectCreate(pattern, TagAssociation.class);
		addStandardIdentifiableAttributes(d, pattern);
		setNestedProperties(d, pattern, new String[] { "TAG-REF" },
				new String[] { "tagRef" });
		d.addRule(
				"REQ-IF/TOOL-EXTENSIONS/REQ-IF-TOOL-EXTENSION/TAG-ASSOCIATIONS/TAG-ASSOCIATION/SPEC-OBJECT-REF",
				new CallMethodRule("addSpecObjectRef", 1));
		d.addRule(
				"REQ-IF/TOOL-EXTENSIONS/REQ-IF-TOOL-EXTENSION/TAG-ASSOCIATIONS/TAG-ASSOCIATION/SPEC-OBJECT-REF",
				new CallParamRule(0));
		d.addSetNext(pattern, "addTagAssociation");

		pattern = "REQ-IF/TOOL-EXTENSIONS/REQ-IF-TOOL-EXTENSION/WRAPPED-RESOURCES/WRAPPED-RESOURCE";
		// Wrapped resources map CONTENT-TYPE and the XHTML attribute definition reference onto
		// their two properties.
		d.addObjectCreate(pattern, WrappedResource.class);
		addStandardIdentifiableAttributes(d, pattern);
		setNestedProperties(d, pattern, new String[] { "CONTENT-TYPE",
				"ATTRIBUTE-DEFINITION-XHTML-REF" }, new String[] {
				"wrappedResourceContentType", "wrappedResourceBinaryAttribute" });
		d.addSetNext(pattern, "addWrappedResource");

		pattern = "REQ-IF/TOOL-EXTENSIONS/REQ-IF-TOOL-EXTENSION/DIAGRAMS/DIAGRAM";
		// The diagram element's own body text is passed to setDiagram after its identifiable
		// attributes are set.
		d.addObjectCreate(pattern, Diagram.class);
		addStandardIdentifiableAttributes(d, pattern);
		d.addRule(pattern, new CallMethodRule("setDiagram", 1));
		d.addRule(pattern, new CallParamRule(0));
		d.addSetNext(pattern, "addDiagram");

		pattern = "REQ-IF/TOOL-EXTENSIONS/REQ-IF-TOOL-EXTENSION/DIAGRAMS/DIAGRAM-IMAGE";
		// Diagram images are handled like diagrams, with the body text passed to setDiagramImage.
		d.addObjectCreate(pattern, DiagramImage.class);
		addStandardIdentifiableAttributes(d, pattern);
		d.addRule(pattern, new CallMethodRule("setDiagramImage", 1));
		d.addRule(pattern, new CallParamRule(0));
		d.addSetNext(pattern, "addDiagramImage");

		pattern = "*/FOLDER-HIERARCHY";
		// The wildcard matches FOLDER-HIERARCHY at any depth, so each nested hierarchy reaches its
		// enclosing one through addChildFolder; spec object, specification and core spec object
		// refs all go to addChildResource.
		d.addObjectCreate(pattern, FolderHierarchy.class);
		addStandardIdentifiableAttributes(d, pattern);
		d.addRule(pattern + "/OBJECT/FOLDER-REF", new CallMethodRule(
				"setFolderRef", 1));
		d.addRule(pattern + "/OBJECT/FOLDER-REF", new CallParamRule(0));
		d.addRule(pattern + "/CHILDREN/OBJECT/SPEC-OBJECT-REF",
				new CallMethodRule("addChildResource", 1));
		d.addRule(pattern + "/CHILDREN/OBJECT/SPEC-OBJECT-REF",
				new CallParamRule(0));
		d.addRule(pattern + "/CHILDREN/OBJECT/SPECIFICATION-REF",
				new CallMethodRule("addChildResource", 1));
		d.addRule(pattern + "/CHILDREN/OBJECT/SPECIFICATION-REF",
				new CallParamRule(0));
		d.addRule(pattern + "/CHILDREN/OBJECT/CORE-SPEC-OBJECT-REF",
				new CallMethodRule("addChildResource", 1));
		d.addRule(pattern + "/CHILDREN/OBJECT/CORE-SPEC-OBJECT-REF",
				new CallParamRule(0));

		d.addSetNext(pattern, "addChildFolder");

		// Doors/Oslc links.
		pattern = "REQ-IF/TOOL-EXTENSIONS/REQ-IF-TOOL-EXTENSION/SPEC-OBJECT-EXTENSIONS/EXTERNAL-LINKS";
		// Each EXTERNAL-LINKS set names its spec object through setSpecObjectRef and collects link
		// parts; at its end the set is handed to addSpecObjectExternalLinks.
		d.addObjectCreate(pattern,
				SpecObjectExtensionsExternalLinkSet.class);
		d.addRule(pattern + "/OBJECT/SPEC-OBJECT-REF", new CallMethodRule(
				"setSpecObjectRef", 1));
		d.addRule(pattern + "/OBJECT/SPEC-OBJECT-REF", new CallParamRule(0));
		d.addSetNext(pattern, "addSpecObjectExternalLinks");

		pattern = "REQ-IF/TOOL-EXTENSIONS/REQ-IF-TOOL-EXTENSION/SPEC-OBJECT-EXTENSIONS/EXTERNAL-LINKS/OUTGOING-LINK";
		// Outgoing and incoming parts share one class and the same addExternalLink method; the two
		// rule blocks differ only in the element name.
		d.addObjectCreate(pattern,
				SpecObjectExternalLinkPart.class);
		d.addRule(pattern + "/URL", new CallMethodRule("setUrl", 1));
		d.addRule(pattern + "/URL", new CallParamRule(0));
		d.addRule(pattern + "/LONG-NAME", new CallMethodRule(
				"setLongName", 1));
		d.addRule(pattern + "/LONG-NAME", new CallParamRule(0));
		d.addRule(pattern + "/SPEC-RELATION-REF", new CallMethodRule(
				"setSpecRelationReference", 1));
		d.addRule(pattern + "/SPEC-RELATION-REF", new CallParamRule(0));
		d.addSetNext(pattern, "addExternalLink");

		pattern = "REQ-IF/TOOL-EXTENSIONS/REQ-IF-TOOL-EXTENSION/SPEC-OBJECT-EXTENSIONS/EXTERNAL-LINKS/INCOMING-LINK";
		d.addObjectCreate(pattern,
				SpecObjectExternalLinkPart.class);
		d.addRule(pattern + "/URL", new CallMethodRule("setUrl", 1));
		d.addRule(pattern + "/URL", new CallParamRule(0));
		d.addRule(pattern + "/LONG-NAME", new CallMethodRule(
				"setLongName", 1));
		d.addRule(pattern + "/LONG-NAME", new CallParamRule(0));
		d.addRule(pattern + "/SPEC-RELATION-REF", new CallMethodRule(
				"setSpecRelationReference", 1));
		d.addRule(pattern + "/SPEC-RELATION-REF", new CallParamRule(0));
		d.addSetNext(pattern, "addExternalLink");

		pattern = "REQ-IF/TOOL-EXTENSIONS/REQ-IF-TOOL-EXTENSION/SPEC-OBJECT-EXTENSIONS/EXTERNAL-LINKS/EXTERNAL-LINK";
		// LONG-NAME and DESC are read as attributes of the link element, while URL, type,
		// direction and action come from child element text.
		d.addObjectCreate(pattern, SpecObjectOslcLink.class);
		d.addSetProperties(pattern, "LONG-NAME", "longName");
		d.addSetProperties(pattern, "DESC", "desc");
		d.addRule(pattern + "/EXTERNAL-LINK-URL", new CallMethodRule(
				"setUrl", 1));
		d.addRule(pattern + "/EXTERNAL-LINK-URL", new CallParamRule(0));
		d.addRule(pattern + "/EXTERNAL-LINK-TYPE", new CallMethodRule(
				"setType", 1));
		d.addRule(pattern + "/EXTERNAL-LINK-TYPE", new CallParamRule(0));
		d.addRule(pattern + "/EXTERNAL-LINK-DIRECTION",
				new CallMethodRule("setDirection", 1));
		d.addRule(pattern + "/EXTERNAL-LINK-DIRECTION",
				new CallParamRule(0));
		d.addRule(pattern + "/EXTERNAL-LINK-ACTION", new CallMethodRule(
				"setAction", 1));
		d.addRule(pattern + "/EXTERNAL-LINK-ACTION", new CallParamRule(0));
		d.addSetNext(pattern, "addOslcLink");

		// handle special case for extension elements under SPEC-EXTENSIONS
		addSpecialRulesForD9SpecialCase(d);
		
		// Each ATTRIBUTE-DEFINITION-ALIAS body text is added to the alias list, which is handed to
		// the package at the list's end.
		pattern = "REQ-IF/TOOL-EXTENSIONS/REQ-IF-TOOL-EXTENSION/ATTRIBUTE-DEFINITION-ALIAS-LIST";
		d.addObjectCreate(pattern, AttributeDefinitionAliasList.class);
		d.addRule(pattern + "/ATTRIBUTE-DEFINITION-ALIAS", new CallMethodRule(
				"addAttributeDefinitionAlias", 1));
		d.addRule(pattern + "/ATTRIBUTE-DEFINITION-ALIAS", new CallParamRule(0));
		d.addSetNext(pattern, "addAttributeDefinitionAliasList");

	}
	
	/**
	 * Repeats the external link rules of the SPEC-OBJECT-EXTENSIONS branch for documents that
	 * place EXTERNAL-LINKS under SPEC-EXTENSIONS; both feed the same methods, so a change to one
	 * block applies to the other too.
	 */
	private void addSpecialRulesForD9SpecialCase(Digester d) {
		String pattern;
		
		// handle special case for extension elements under SPEC-EXTENSIONS
		pattern = "REQ-IF/TOOL-EXTENSIONS/REQ-IF-TOOL-EXTENSION/SPEC-EXTENSIONS/EXTERNAL-LINKS";
		// The link set and its outgoing, incoming and external link parts are built exactly as in
		// the SPEC-OBJECT-EXTENSIONS branch, only under a different parent element.
		d.addObjectCreate(pattern,
				SpecObjectExtensionsExternalLinkSet.class);
		d.addRule(pattern + "/OBJECT/SPEC-OBJECT-REF", new CallMethodRule(
				"setSpecObjectRef", 1));
		d.addRule(pattern + "/OBJECT/SPEC-OBJECT-REF", new CallParamRule(0));
		d.addSetNext(pattern, "addSpecObjectExternalLinks");

		pattern = "REQ-IF/TOOL-EXTENSIONS/REQ-IF-TOOL-EXTENSION/SPEC-EXTENSIONS/EXTERNAL-LINKS/OUTGOING-LINK";
		d.addObjectCreate(pattern,
				SpecObjectExternalLinkPart.class);
		d.addRule(pattern + "/URL", new CallMethodRule("setUrl", 1));
		d.addRule(pattern + "/URL", new CallParamRule(0));
		d.addRule(pattern + "/LONG-NAME", new CallMethodRule(
				"setLongName", 1));
		d.addRule(pattern + "/LONG-NAME", new CallParamRule(0));
		d.addRule(pattern + "/SPEC-RELATION-REF", new CallMethodRule(
				"setSpecRelationReference", 1));
		d.addRule(pattern + "/SPEC-RELATION-REF", new CallParamRule(0));
		d.addSetNext(pattern, "addExternalLink");

		pattern = "REQ-IF/TOOL-EXTENSIONS/REQ-IF-TOOL-EXTENSION/SPEC-EXTENSIONS/EXTERNAL-LINKS/INCOMING-LINK";
		d.addObjectCreate(pattern,
				SpecObjectExternalLinkPart.class);
		d.addRule(pattern + "/URL", new CallMethodRule("setUrl", 1));
		d.addRule(pattern + "/URL", new CallParamRule(0));
		d.addRule(pattern + "/LONG-NAME", new CallMethodRule(
				"setLongName", 1));
		d.addRule(pattern + "/LONG-NAME", new CallParamRule(0));
		d.addRule(pattern + "/SPEC-RELATION-REF", new CallMethodRule(
				"setSpecRelationReference", 1));
		d.addRule(pattern + "/SPEC-RELATION-REF", new CallParamRule(0));
		d.addSetNext(pattern, "addExternalLink");

		pattern = "REQ-IF/TOOL-EXTENSIONS/REQ-IF-TOOL-EXTENSION/SPEC-EXTENSIONS/EXTERNAL-LINKS/EXTERNAL-LINK";
		d.addObjectCreate(pattern, SpecObjectOslcLink.class);
		d.addSetProperties(pattern, "LONG-NAME", "longName");
		d.addSetProperties(pattern, "DESC", "desc");
		d.addRule(pattern + "/EXTERNAL-LINK-URL", new CallMethodRule(
				"setUrl", 1));
		d.addRule(pattern + "/EXTERNAL-LINK-URL", new CallParamRule(0));
		d.addRule(pattern + "/EXTERNAL-LINK-TYPE", new CallMethodRule(
				"setType", 1));
		d.addRule(pattern + "/EXTERNAL-LINK-TYPE", new CallParamRule(0));
		d.addRule(pattern + "/EXTERNAL-LINK-DIRECTION",
				new CallMethodRule("setDirection", 1));
		d.addRule(pattern + "/EXTERNAL-LINK-DIRECTION",
				new CallParamRule(0));
		d.addRule(pattern + "/EXTERNAL-LINK-ACTION", new CallMethodRule(
				"setAction", 1));
		d.addRule(pattern + "/EXTERNAL-LINK-ACTION", new CallParamRule(0));
		d.addSetNext(pattern, "addOslcLink");		
	}
	/**
	 * Handle Common Shared Atts and Data Types.
	 */
	private void addRulesSharedToolExtensions(Digester d) {
		// only need to create DatatypeDefinitionExtension and
		// AttributeDefinitionExtension
		String pattern = "REQ-IF/TOOL-EXTENSIONS/REQ-IF-TOOL-EXTENSION/TYPE-EXTENSIONS/ATTRIBUTE-DEFINITION-EXTENSION";
		// Registered only under the shared public namespace; the attribute extension mapping
		// equals the one in addRulesToolExtensions.
		d.addObjectCreate(pattern, AttributeDefinitionExtensionEscaper.class);
		setNestedProperties(
				d,
				pattern,
				new String[] { "ATTRIBUTE-DEFINITION-REF",
						"ATTRIBUTE-DEFINITION-STRING-REF",
						"ATTRIBUTE-DEFINITION-INTEGER-REF",
						"ATTRIBUTE-DEFINITION-REAL-REF",
						"ATTRIBUTE-DEFINITION-BOOLEAN-REF",
						"ATTRIBUTE-DEFINITION-DATE-REF",
						"ATTRIBUTE-DEFINITION-XHTML-REF",
						"ATTRIBUTE-DEFINITION-ENUMERATION-REF", "MANDATORY",
						"SAME-AS", "MATCHING", "SHARED-ATTRIBUTE-DEFINITION-REF" },
				new String[] { "attributeDefinitionRef",
						"attributeDefinitionRef", "attributeDefinitionRef",
						"attributeDefinitionRef", "attributeDefinitionRef",
						"attributeDefinitionRef", "attributeDefinitionRef",
						"attributeDefinitionRef", "mandatory", "sameAs",
						"matching", "sharedAttributeDefinitionRef" });
		d.addSetNext(pattern, "addAttributeDefinitionExtension");

		pattern = "REQ-IF/TOOL-EXTENSIONS/REQ-IF-TOOL-EXTENSION/TYPE-EXTENSIONS/DATATYPE-DEFINITION-EXTENSION";
		d.addObjectCreate(pattern, DatatypeDefinitionExtensionEscaper.class);
		// Unlike the variant in addRulesToolExtensions, MIN and MAX children are also mapped, onto
		// min and max.
		setNestedProperties(
				d,
				pattern,
				new String[] { "DATATYPE-DEFINITION-REF",
						"DATATYPE-DEFINITION-INTEGER-REF",
						"DATATYPE-DEFINITION-STRING-REF",
						"DATATYPE-DEFINITION-REAL-REF",
						"DATATYPE-DEFINITION-BOOLEAN-REF",
						"DATATYPE-DEFINITION-DATE-REF",
						"DATATYPE-DEFINITION-XHTML-REF",
						"DATATYPE-DEFINITION-ENUMERATION-REF", "ENUM-VALUE-REF",
						"SAME-AS", "DATETIMETYPE", "MIN", "MAX" }, new String[] {
						"datatypeDefinitionRef", "datatypeDefinitionRef",
						"datatypeDefinitionRef", "datatypeDefinitionRef",
						"datatypeDefinitionRef", "datatypeDefinitionRef",
						"datatypeDefinitionRef", "datatypeDefinitionRef",
						"datatypeDefinitionRef", "sameAs", "dateTimeType", "min", "max" });
		d.addSetNext(pattern, "addDatatypeDefinitionExtension");
	}

	/**
	 * Handle Doors Column Views.
	 */
	private void addRulesViews(Digester d) {
		// Views take identifiable attributes and the SPECIFICATION-REF text as specificationRef.
		String pattern = "REQ-IF/TOOL-EXTENSIONS/REQ-IF-TOOL-EXTENSION/VIEWS/VIEW";
		d.addObjectCreate(pattern, ReqIFView.class);
		addStandardIdentifiableAttributes(d, pattern);
		setNestedProperties(d, pattern, new String[] { "SPECIFICATION-REF" },
				new String[] { "specificationRef" });
		// handle columns of the view (can be repeated)
		addRulesViewColumn(d);
		// At each COLUMN end the column is passed to the enclosing view through addChildColumn,
		// before the view itself reaches the package through addView.
		d.addSetNext(pattern + "/COLUMNS/COLUMN", "addChildColumn");
		d.addSetNext(pattern, "addView");
	}

	/**
	 * Handle a single view column.
	 */
	private void addRulesViewColumn(Digester d) {
		// Every typed attribute definition ref maps onto attributeDefinitionRef, and
		// SPEC-RELATION-TYPE-REF onto linkTypeRef, so a column can point at an attribute or at a
		// relation type.
		String pattern = "REQ-IF/TOOL-EXTENSIONS/REQ-IF-TOOL-EXTENSION/VIEWS/VIEW/COLUMNS/COLUMN";
		d.addObjectCreate(pattern, ReqIFViewColumn.class);
		addStandardIdentifiableAttributes(d, pattern);
		setNestedProperties(d, pattern, new String[] { "COLUMN-WIDTH",
				"ATTRIBUTE-DEFINITION-REF", "ATTRIBUTE-DEFINITION-STRING-REF",
				"ATTRIBUTE-DEFINITION-INTEGER-REF",
				"ATTRIBUTE-DEFINITION-REAL-REF",
				"ATTRIBUTE-DEFINITION-BOOLEAN-REF",
				"ATTRIBUTE-DEFINITION-DATE-REF",
				"ATTRIBUTE-DEFINITION-XHTML-REF",
				"ATTRIBUTE-DEFINITION-ENUMERATION-REF", "LINK-CARDINALITY",
				"ATTRIBUTE-COMMON-NAME", "SPEC-RELATION-TYPE-REF" },
				new String[] { "columnWidth", "attributeDefinitionRef",
						"attributeDefinitionRef", "attributeDefinitionRef",
						"attributeDefinitionRef", "attributeDefinitionRef",
						"attributeDefinitionRef", "attributeDefinitionRef",
						"attributeDefinitionRef", "linkCardinality",
						"commonAttributeName", "linkTypeRef" });
	}

	/**
	 * Handle the header
	 */
	private void addRulesHeader(Digester d) {
		String pattern = "REQ-IF/THE-HEADER/REQ-IF-HEADER/";
		// The header is handed to the package through addHeader; the IDENTIFIER attribute and the
		// listed child elements set its properties.
		d.addObjectCreate(pattern, ReqIFHeader.class);
		d.addSetNext(pattern, "addHeader");
		d.addSetProperties(pattern, "IDENTIFIER", "identifier");
		setNestedProperties(d, pattern, new String[] { "COMMENT",
				"CREATION-TIME", "REPOSITORY-ID", "REQ-IF-TOOL-ID",
				"REQ-IF-VERSION", "SOURCE-TOOL-ID", "TITLE" }, new String[] {
				"comment", "creationTime", "repositoryId", "reqIFToolId",
				"reqIFVersion", "sourceToolId", "title" });
	}

	/**
	 * Handle Data Types.
	 */
	private void addRulesDataTypes(Digester d) {
		String dataTypeStr;

		// handle SpecTypes
		dataTypeStr = "REQ-IF/CORE-CONTENT/REQ-IF-CONTENT/DATATYPES/DATATYPE-DEFINITION-STRING";
		// Each data type is created by class and reads its type-specific limits from attributes,
		// such as MAX-LENGTH for strings; addRulesDataTypeCore then adds identity and attachment.
		d.addObjectCreate(dataTypeStr, DataTypeString.class);
		d.addSetProperties(dataTypeStr, "MAX-LENGTH", "maxLength");
		addRulesDataTypeCore(d, dataTypeStr);

		dataTypeStr = "REQ-IF/CORE-CONTENT/REQ-IF-CONTENT/DATATYPES/DATATYPE-DEFINITION-INTEGER";
		d.addObjectCreate(dataTypeStr, DataTypeInt.class);
		d.addSetProperties(dataTypeStr, "MIN", "min");
		d.addSetProperties(dataTypeStr, "MAX", "max");
		addRulesDataTypeCore(d, dataTypeStr);

		dataTypeStr = "REQ-IF/CORE-CONTENT/REQ-IF-CONTENT/DATATYPES/DATATYPE-DEFINITION-REAL";
		// Real types also read ACCURACY in addition to the MIN and MAX attributes.
		d.addObjectCreate(dataTypeStr, DataTypeReal.class);
		d.addSetProperties(dataTypeStr, "MIN", "min");
		d.addSetProperties(dataTypeStr, "MAX", "max");
		d.addSetProperties(dataTypeStr, "ACCURACY", "accuracy");
		addRulesDataTypeCore(d, dataTypeStr);

		dataTypeStr = "REQ-IF/CORE-CONTENT/REQ-IF-CONTENT/DATATYPES/DATATYPE-DEFINITION-BOOLEAN";
		d.addObjectCreate(dataTypeStr, DataTypeBoolean.class);
		addRulesDataTypeCore(d, dataTypeStr);

		dataTypeStr = "REQ-IF/CORE-CONTENT/REQ-IF-CONTENT/DATATYPES/DATATYPE-DEFINITION-DATE";
		d.addObjectCreate(dataTypeStr, DataTypeDate.class);
		d.addSetProperties(dataTypeStr, "MIN", "min");
		d.addSetProperties(dataTypeStr, "MAX", "max");
		addRulesDataTypeCore(d, dataTypeStr);

		dataTypeStr = "REQ-IF/CORE-CONTENT/REQ-IF-CONTENT/DATATYPES/DATATYPE-DEFINITION-XHTML";
		d.addObjectCreate(dataTypeStr, DataTypeXHTML.class);
		addRulesDataTypeCore(d, dataTypeStr);

		dataTypeStr = "REQ-IF/CORE-CONTENT/REQ-IF-CONTENT/DATATYPES/DATATYPE-DEFINITION-ENUMERATION";
		d.addObjectCreate(dataTypeStr, DataTypeEnumeration.class);
		addRulesDataTypeCore(d, dataTypeStr);
		// Each ENUM-VALUE literal is a separate object passed to the enumeration through
		// addEnumValue at its end.
		d.addObjectCreate(dataTypeStr + "/SPECIFIED-VALUES/ENUM-VALUE",
				EnumValue.class);
		d.addSetNext(dataTypeStr + "/SPECIFIED-VALUES/ENUM-VALUE",
				"addEnumValue");
		addStandardIdentifiableAttributes(d, dataTypeStr
				+ "/SPECIFIED-VALUES/ENUM-VALUE");

		// No object is created for PROPERTIES or EMBEDDED-VALUE, so the KEY and OTHER-CONTENT
		// attributes are set on the enclosing enum value.
		d.addSetProperties(dataTypeStr
				+ "/SPECIFIED-VALUES/ENUM-VALUE/PROPERTIES/EMBEDDED-VALUE",
				"KEY", "key");
		d.addSetProperties(dataTypeStr
				+ "/SPECIFIED-VALUES/ENUM-VALUE/PROPERTIES/EMBEDDED-VALUE",
				"OTHER-CONTENT", "otherContent");

		d.addSetProperties(dataTypeStr, "LAST-CHANGE", "lastChange");
	}

	/**
	 * Helper method for nested properties. Sets the allowUnknownChildElements
	 * to true.
	 * 
	 * @param d
	 * @param pattern
	 * @param elementNames
	 * @param propertyNames
	 */
	private void setNestedProperties(Digester d, String pattern,
			String[] elementNames, String[] propertyNames) {
		// Pairs element names with property names by position, so both arrays must be the same
		// length; for example the CREATION-TIME child's text sets creationTime.
		SetNestedPropertiesRule setNestedPropertiesRule = new SetNestedPropertiesRule(
				elementNames, propertyNames);
		// also Escape IBM extension elements in REQ-IF classs
		setNestedPropertiesRule.setAllowUnknownChildElements(true);
		// Allowing unknown children lets a rule map only some child elements without failing on
		// the rest.
		d.addRule(pattern, setNestedPropertiesRule);
	}

	/**
	 * Handle all core data type components.
	 */
	private void addRulesDataTypeCore(Digester d, String dataTypeStr) {
		// Every data type gets the common identifiable attributes and is handed to the package
		// through addDataType.
		addStandardIdentifiableAttributes(d, dataTypeStr);
		d.addSetNext(dataTypeStr, "addDataType");
	}

	/**
	 * Handle import of the class which implements Identifiable.
	 */
	private void addStandardIdentifiableAttributes(Digester d, String dataTypeStr) {
		// These rules act on the object on top of the stack at the element, so callers register
		// them on patterns where that object is the one meant to be identified.
		d.addSetProperties(dataTypeStr, "IDENTIFIER", "identifier");
		d.addSetProperties(dataTypeStr, "LAST-CHANGE", "lastChange");
		d.addSetProperties(dataTypeStr, "LONG-NAME", "longName");
		// DESC is mapped to the description property.
		d.addSetProperties(dataTypeStr, "DESC", "description");

		// ALTERNATIVE-ID is a child element rather than an attribute, so it is mapped as a nested
		// property.
		setNestedProperties(d, dataTypeStr,
				new String[] { "ALTERNATIVE-ID" },
				new String[] { "alternativeID" });
	}

	/**
	 * Create an instance of an {@link ReqIfParseCommand}.
	 */
	public static ReqIfParseCommand create(
			/* @NonNull */InternalHttpExecutionContext context,
			/* @NonNull */InputStream reqIfXML) {
		// Public entry point; both constructors are protected.
		return new ReqIfParseCommand(context, reqIfXML);
	}

	/**
	 * Builds a fresh root for each REQ-IF element, ignoring its attributes and sharing the
	 * command's value reuse cache.
	 */
	private class ReqIfPackageFactory extends AbstractObjectCreationFactory {
		@Override
		public Object createObject(Attributes attributes) throws Exception {
			return new ReqIfPackage(specObjectValueReuseCache);		
		}
	}

	/**
	 * Returns the live list rather than a copy; execute adds one entry for each SAX parse error it
	 * catches.
	 */
	public List<RDMStatus> getStatusList() {
		return this.statusList;
	}

	// implementation classes for building Spec Object Values.
	private abstract class TypedObjectFactory extends
			AbstractObjectCreationFactory {
		/**
		 * Decides both the element names used in the rule patterns, through attrDefName,
		 * attrValName and name(), and the kind of model object created.
		 */
		public final /* @NonNull */ReqIfDataType type;

		public TypedObjectFactory(
				/* @NonNull */Digester d,
				/* @NonNull */ReqIfDataType type) {
			this.type = type;
			// Binds the factory to the Digester of the current run.
			this.setDigester(d);
		}
	}

	private class AttributeDefinitionFactory extends TypedObjectFactory {
		public AttributeDefinitionFactory(
				/* @NonNull */Digester d,
				/* @NonNull */ReqIfDataType type) {
			super(d, type);
		}

		@Override
		public Object createObject(Attributes attrs) throws Exception {
			// Creates a typed AttributeDefinition from the element attributes; the type fixes
			// which default-value and type-reference rules apply to it.
			return new AttributeDefinition(this.type, attrs);
		}
	}

	private class SpecObjectValueFactory extends TypedObjectFactory {
		public SpecObjectValueFactory(
				/* @NonNull */Digester d,
				/* @NonNull */ReqIfDataType type) {
			super(d, type);
		}

		@Override
		public Object createObject(Attributes attrs) throws Exception {
			// Every value is wrapped with the shared reuse cache. Enumeration values are built
			// without the element attributes, their literals arriving later through addEnumValue,
			// while XHTML and all other kinds receive the attributes.
			switch (this.type) {
			case ENUMERATION:
				return new Typeable.SpecObjectValueWrapper(specObjectValueReuseCache,
						new SpecObjectValueEnum());
			case XHTML:
				return new Typeable.SpecObjectValueWrapper(specObjectValueReuseCache,
						new SpecObjectValueXhtml(attrs));
			default:
				return new Typeable.SpecObjectValueWrapper(specObjectValueReuseCache,
						new SpecObjectValueDefault(type, attrs));
			}
		}
	}

	/**
	 * execute resets this field when it starts, so a model set beforehand is replaced by the parse
	 * result or by null.
	 */
	public void setReqIFModel(ReqIfPackage reqifPackage) {
		this.reqIfModel = reqifPackage;
	}
}
