package com.ibm.rqm.planning.service.internal.rest;
import com.ibm.rqm.common.IPagedSearchParticipant;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.planning.common.IAttachmentHandle;
import com.ibm.rqm.planning.common.IExecutionElement;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.ISectionEnabledItem;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.internal.registry.ExecutionElementTypeRegistry;
import com.ibm.rqm.planning.common.service.IExecutionElement2Service;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptService;
import com.ibm.rqm.planning.common.service.rest.IManualExecutionScriptRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.SimpleExtensionType;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.rqm.template.common.ITemplate;
import com.ibm.team.foundation.common.internal.text.HTML2TextReader;
import com.ibm.team.foundation.common.text.PlainTextHandler;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handler for REST services on the IManualExecutionScript item
 * 
 */
public class ManualExecutionScriptRestService extends TestArtifactCountRestCommon implements
		IManualExecutionScriptRestService, IPagedSearchParticipant {

	private List<IExecutionElement2> getScriptStepsFromDraftItem(IVersionedExecutionScriptHandle vScriptH,
			IManualExecutionScript manual, IProjectAreaHandle projArea) throws TeamRepositoryException {
		IExecutionElement2Service elem2Svc = (IExecutionElement2Service)getService(IExecutionElement2Service.class);
		List<IExecutionElement2> elem2s = new ArrayList<IExecutionElement2>();
		List<IExecutionElement> elems = manual.getElements();
		for (IExecutionElement elem : elems) {
			// Each manual element is copied into a new IExecutionElement2 that belongs to
			// vScriptH. Attachment handles are shared between the two, not copied.
			IExecutionElement2 newElem2 = elem2Svc.createExecutionElement2(vScriptH, "", elem.getSummary(), "", "",
					elem.getComment(), elem.getCompare(), elem.getKeyword().getItemId(), null, projArea);
			newElem2.setElementType(elem.getElementType());
			newElem2.setContent(elem.getContent());
			newElem2.setExpectedResult(elem.getExpectedResult());
			List<IAttachmentHandle> attachments = elem.getAttachments();
			for (IAttachmentHandle attachH : attachments) {
				newElem2.getAttachments().add(attachH);
			}
			elem2s.add(newElem2);
		}
		return elem2s;
	}

	@SuppressWarnings("deprecation")
	private void putScriptStepsIntoDraftItem(IManualExecutionScript manual, IProjectAreaHandle projArea,
			List<IExecutionElement2> element2s) throws TeamRepositoryException {
		if (element2s == null) {
			return;
		}
		IManualExecutionScriptService manualScriptSvc = (IManualExecutionScriptService)getService(IManualExecutionScriptService.class);
		// A null element list counts as zero here, but the add at the end of the loop still calls
		// getElements(), so it must return a list whenever newSteps is not empty.
		int existingElemSize = manual.getElements() != null ? manual.getElements().size() : 0;
		// Only the steps past the ones the draft already has are copied, so the existing elements
		// stay as they are. This needs element2s to hold at least as many items as the manual
		// elements, or subList throws.
		List<IExecutionElement2> newSteps = element2s.subList(existingElemSize, element2s.size());
		for (IExecutionElement2 elem2 : newSteps) {
			UUID keywordUUID = null;
			if (elem2.getKeyword() != null) {
				keywordUUID = elem2.getKeyword().getItemId();
			}
			IExecutionElement newElem = manualScriptSvc.createExecutionElement("", elem2.getSummary(), "", "", elem2
					.getComment(), elem2.getCompare(), keywordUUID, null, projArea);
			newElem.setElementType(elem2.getElementType());
			newElem.setContent(elem2.getContent());
			newElem.setExpectedResult(elem2.getExpectedResult());
			List<IAttachmentHandle> attachments = elem2.getAttachments();
			for (IAttachmentHandle attachH : attachments) {
				newElem.getAttachments().add(attachH);
			}
			manual.getElements().add(newElem);
		}
	}

	private IVersionedExecutionScript helperGetScript(final IProcessArea processArea,
			final ParamsPostExecutionScript params) throws TeamRepositoryException {
		IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);

		IVersionedExecutionScript vScript = null;
		IManualExecutionScript script = null;

		IProjectAreaHandle projectArea = processArea.getProjectArea();

		// A new script takes its originator from originatorId when that parameter is given, and
		// otherwise from the calling user.
		if (params.newScript) {
			vScript = ((IManualExecutionScriptService)getService(IManualExecutionScriptService.class))
					.createExecutionScript(params.name, params.type, projectArea);

			vScript.setProcessArea(processArea);
			script = (IManualExecutionScript)vScript.getExecutionScript().getFullState();
			if (RestUtils.isParameterSet(params.originatorId)) {
				script.setOriginator((IContributorHandle)getItemHandle(IContributor.ITEM_TYPE, params.originatorId));
			} else {
				script.setOriginator(getAuthenticatedContributor());
			}
			script.setProcessArea(processArea);
		} else {
			// Lookup keys are checked in a fixed order: draftId, id, externalId, itemId,
			// versionableItemId. Only the first key that is set is used. If none is set, vScript
			// is still null at the setExecutionScript call.
			if (RestUtils.isParameterSet(params.draftId)) {
				vScript = getDraftItem(projectArea, params.draftId, null);

				script = (IManualExecutionScript)vScript.getExecutionScript().getFullState();
			} else if (RestUtils.isParameterSet(params.id)) {
				boolean includeArchived = params.archive;
				vScript = getExecutionScriptService().findExecutionScriptWithIdAsVersionable(Integer.parseInt(params.id),
						includeArchived, projectArea);
				if (vScript == null) {
					throw new ItemNotFoundException(Messages.getClientString("Planning_Internal_Error"));
				}
				String itemId = vScript.getExecutionScript().getItemId().getUuidValue();

				// The manual script is fetched again at the requested stateId, so a caller can
				// read an older state while vScript stays the current versionable.
				IItemHandle itemHandle = getItemHandle(IManualExecutionScript.ITEM_TYPE, itemId, params.stateId);
				script = (IManualExecutionScript)rSvc.fetchState((IAuditableHandle)itemHandle,
						IRepositoryItemService.COMPLETE).getWorkingCopy();
				vScript = (IVersionedExecutionScript)vScript.getWorkingCopy();
			} else if (RestUtils.isParameterSet(params.externalId)) {
				boolean includeArchived = params.archive;
				vScript = ((IManualExecutionScriptService)getService(IManualExecutionScriptService.class))
						.findManualScriptByExternalId(params.externalId, includeArchived, projectArea);
				if (vScript == null) {
					throw new ItemNotFoundException(Messages.getClientString("Planning_Internal_Error"));
				}
				String itemId = vScript.getExecutionScript().getItemId().getUuidValue();

				IItemHandle itemHandle = getItemHandle(IManualExecutionScript.ITEM_TYPE, itemId, params.stateId);
				script = (IManualExecutionScript)rSvc.fetchState((IAuditableHandle)itemHandle,
						IRepositoryItemService.COMPLETE).getWorkingCopy();
				vScript = (IVersionedExecutionScript)vScript.getWorkingCopy();
			} else if (RestUtils.isParameterSet(params.itemId)) {
				IItemHandle itemHandle = getItemHandle(IManualExecutionScript.ITEM_TYPE, params.itemId, params.stateId);
				IItem item = getUnknownItemTypeItem(itemHandle);

				// itemId can name either the versioned wrapper or the manual script itself, so the
				// real type decides which of the two is resolved from the other.
				if (item.getItemType().equals(IVersionedExecutionScript.ITEM_TYPE)) {
					vScript = (IVersionedExecutionScript)item.getWorkingCopy();
					itemHandle = vScript.getExecutionScript();
					itemHandle = getItemHandle(IManualExecutionScript.ITEM_TYPE, itemHandle.getItemId().getUuidValue(),
							params.stateId);
					script = (IManualExecutionScript)rSvc.fetchItem(itemHandle, IRepositoryItemService.COMPLETE)
							.getWorkingCopy();
				} else {
					script = (IManualExecutionScript)item.getWorkingCopy();
					vScript = (IVersionedExecutionScript)getExecutionScriptService().findVersionedTestScriptCurrentState(
							script, true).getWorkingCopy();
				}
			} else if (RestUtils.isParameterSet(params.versionableItemId)) {
				IItemHandle itemHandle = getItemHandle(IVersionedExecutionScript.ITEM_TYPE, params.versionableItemId,
						params.versionableStateId);
				IItem item = getUnknownItemTypeItem(itemHandle);
				vScript = (IVersionedExecutionScript)item.getWorkingCopy();
				itemHandle = vScript.getExecutionScript();

				itemHandle = getItemHandle(IManualExecutionScript.ITEM_TYPE, itemHandle.getItemId().getUuidValue(), null);
				script = (IManualExecutionScript)rSvc.fetchItem(itemHandle, IRepositoryItemService.COMPLETE)
						.getWorkingCopy();
			}
			// The versioned wrapper is made to point at the working copy fetched above, so changes
			// to the script travel with vScript.
			vScript.setExecutionScript(script);
		}
		return vScript;
	}

	private List<IExecutionElement2> convertTestCaseDesignToScriptElements(IVersionedExecutionScriptHandle vScriptH,
			String testCaseDesignHTML,
			String dictionaryJsonString,
			IProjectAreaHandle projectArea) throws TeamRepositoryException {
		if (testCaseDesignHTML == null) {
			return null;
		}

		String summary;
		SimpleExtensionType type;
		List<IExecutionElement2> elements = new ArrayList<IExecutionElement2>();
		String[][] steps = findStepTypeUsingDictionary(testCaseDesignHTML, dictionaryJsonString);
		if (steps != null && steps.length > 0) {
			for (int i = 0; i < steps.length; i++) {
				// Rows with no type, or with a blank description, are skipped. This covers the
				// unused tail of the mapping array, which stays null.
				if (steps[i] != null && steps[i][0] != null && steps[i][1] != null && steps[i][1].trim().length() > 0) {
					summary = "";
					type = ExecutionElementTypeRegistry.getInstance().getTypeByName(steps[i][0]);

					PlainTextHandler textHandler = new PlainTextHandler();
					HTML2TextReader.parse(XMLString.createFromXMLText(steps[i][1]), textHandler);
					String plainText = textHandler.getText();

					// The summary is at most 50 characters of the plain text, cut back to the last
					// space so it does not end in the middle of a word. Example: a 60-character
					// sentence is cut to 50 characters and then ends at the last space inside
					// them.
					summary = plainText.length() <= 50 ? plainText : plainText.substring(0, 50);
					summary = summary.trim();

					int indexOfSpace = summary.lastIndexOf(" ");
					if (indexOfSpace > -1) {
						summary = summary.substring(0, summary.lastIndexOf(" "));
					}
					// If the cut leaves nothing, the summary falls back to the first 50 characters
					// of the raw HTML.
					if (summary.length() == 0) {
						summary = steps[i][1].length() <= 50 ? steps[i][1] : steps[i][1].substring(0, 50);
					}

					IExecutionElement2 element2 = ((IExecutionElement2Service)getService(IExecutionElement2Service.class))
							.createExecutionElement2(vScriptH, type.getId(), summary, steps[i][1], null, null, null,
									null, null, projectArea);
					element2.setContextId(IContext.PUBLIC);
					elements.add(element2);
				}
			}
			return elements;
		}
		return elements;
	}

	/**
	 * Normalizes the given step description by handling missing formatting. If
	 * it cannot normalize the text, the original HTML is returned.
	 * 
	 * @param stepDescription
	 * @return The String array of copies of strings stepDescription. When an
	 *         element of stepDescription could not be normalized, the array
	 *         element will have the value of the unchanged stepDescription
	 *         element.
	 */
	private String[] handleMissingFormatingTags(String[] stepDescription) {
		for (int i = 0; i < stepDescription.length; i++) {
			String normalizedText = stepDescription[i];

			try {
				normalizedText = cleanXml(stepDescription[i]);
			} catch (Exception e) {
				log.trace(Messages.getClientString("ManualExecutionScriptRestService.31",
						new Object[] { stepDescription[i] }), e);
			}
			stepDescription[i] = normalizedText;
		}

		return stepDescription;
	}

	/*
	 * Normalizes dirtyXml by inserting closing tags when necessary. If no
	 * normalization is possible, dirtyXml is returned.
	 */
	private String cleanXml(String dirtyHtml) throws TeamRepositoryException {
		List<Insertion> insertions = new ArrayList<Insertion>();
		Stack<String> tags = new Stack<String>();

		String startTag = "<\\s*\\w.*?>";
		// a tag of the form <p />
		String startAndEndTag = "<\\s*\\w.*?/>";
		String endTag = "</\\s*\\w.*?>";
		String anyTag = "</?\\s*\\w.*?>";
		Pattern pattern = Pattern.compile(anyTag);
		Matcher matcher = pattern.matcher(dirtyHtml);

		while (matcher.find()) {
			String tag = matcher.group();

			// Do nothing if <img .. />
			if (tag.matches(startAndEndTag)) {
				// NO OP
				continue;
			}
			// add start tags to stack for later analysis
			else if (tag.matches(startTag)) {
				tags.push(tag);
			}
			// check for a corresponding start tag and correct if needed
			else if (tag.matches(endTag)) {
				normalizeRec(tags, tag, insertions, matcher);
			}
		}

		// Close the start tags that have not found their closing tag.
		while (!tags.empty()) {
			insertions.add(new Insertion(dirtyHtml.length(), tags.pop().replace("<", "</")));
		}

		// Sorting puts the insertions in position order. Applying them from the last to the first
		// means an edit at a later offset never moves the offsets of the edits before it, and
		// those offsets all refer to the unmodified dirtyHtml.
		Collections.sort(insertions);

		// Modify the input based on the collected insertions and deletions
		StringBuilder sb = new StringBuilder(dirtyHtml);
		for (int j = insertions.size() - 1; j >= 0; j--) {
			Insertion ins = insertions.get(j);
			if (ins.isRemoval) {
				sb.delete(ins.startPosition, ins.startPosition + ins.literal.length());
			} else {
				sb.insert(ins.startPosition, ins.literal);
			}
		}
		return sb.toString();
	}

	/*
	 * Fixes the normalization of catastrophic end tags For example: a tag that
	 * closes the most recently opened tag is not a problem. The abnormal case is
	 * a closing tag that jumps across other open tags. For example, the
	 * </someOpenTag> below jumps across the open font, strong and table tags
	 * before it:
	 * 
	 * <pre><code>
	 * a jump  -> <table> 
	 *              <tr><td>
	 *              <strong>
	 *              <font color="red">
	 *                Text in red inside a strong inside a table
	 *              </someOpenTag>
	 *              </strong></table></td></tr>
	 * </code></pre>
	 */
	private void normalizeRec(Stack<String> tags, String tag, List<Insertion> insertions, Matcher matcher) {
		// An end tag with no open start tag is marked for removal, so the output does not gain an
		// orphan closing tag.
		if (tags.isEmpty()) {
			// The input is not well normalized after this error.
			insertions.add(new Insertion(matcher.start(), tag, true));
			return;
		}

		boolean startTagFound = false;
		String lastStartTag = tags.peek();
		String possibleStartTag = tag.replace("</", "<");

		// Example: '<a href="#foo" class="moo">' will be treated as '<a href="#foo"
		// class="moo"' which should be sufficient
		possibleStartTag = possibleStartTag.replace(">", "");

		for (String tagElement : tags.toArray(new String[] {})) {
			// This is a substring test against every open tag, so "</b" also matches an open "<br"
			// or "<body". The loop visits the stack from its bottom, but a hit here only decides
			// whether to unwind. The unwinding always starts from the top.
			if (tagElement.indexOf(possibleStartTag) < 0) {
				continue;
			}
			startTagFound = true;

			// Possibly fix an inner jump.
			if (!lastStartTag.regionMatches(1, tag, 2, tag.length() - 3)) {
				String possibleEndTag = lastStartTag.replace("<", "</");
				insertions.add(new Insertion(matcher.start(), possibleEndTag));

				tags.pop();
				// handle rare case of a catastrophic closing tag that is
				// the
				// closing of more than one pair of open and close tag
				// with inner jumps in between them.
				normalizeRec(tags, tag, insertions, matcher);
			} else {
				tags.pop();
			}
			break;
		}
		// The end tag matches no open start tag at all. It is marked for removal and the stack is
		// left as it is.
		if (!startTagFound) {
			// The input is not well normalized after this error.
			insertions.add(new Insertion(matcher.start(), tag, true));
			return;
		}
	}

	/**
	 * Breaks up the the inputed text got formatted into different sections
	 * 
	 */
	private String[] separateStringUsingP(String text) {
		String[] pArray = new String[0];
		String[] finalArray;
		ArrayList<String> finalList = new ArrayList<String>();
		// Text with no closing paragraph tag gives an empty array here.
		if (text.contains("</p>") || text.contains("</P>")) {
			pArray = text.split("</p>|</P>");
			if (pArray.length > 1) {
				for (String line : pArray) {
					// Splitting drops the closing tag, so "</p>" is added back to each piece,
					// including the last piece, which may not have had one. Each piece is then
					// split again on br tags.
					line = line + "</p>";
					String brTag = "</?br((\\s+\\w+(\\s*=\\s*(?:\".*?\"|'.*?'|[^'\">\\s]+))?)+\\s*|\\s*)/?>";
					String[] brArray = line.split(brTag);
					if (brArray.length > 1) {
						for (String brLine : brArray) {
							finalList.add(brLine);
						}
					} else {
						finalList.add(line);
					}
				}
			} else {
				finalList.add(text);
			}
		}
		finalArray = finalList.toArray(new String[finalList.size()]);
		return finalArray;
	}

	private String[][] findStepTypeUsingDictionary(String testCaseDesignHTML, String dictionaryJsonString)
		throws TeamRepositoryException {
		if (log.isTraceEnabled()) {
			log.trace(new StringBuilder("ENTRY:").append(ManualExecutionScriptRestService.class)
					.append("findStepTypeUsingDictionary(testCaseDesignHTML::>").append(testCaseDesignHTML)
					.append("<::dictionaryJsonString::>").append(dictionaryJsonString).append("<:: ").append(")")
					.toString());
		}

		String[] reportingPoints = dictionaryJsonString == null ? new String[0] : stepTypeFindersFromJSONString(
				dictionaryJsonString, "rpValues");

		String[] descriptions = null;
		// Remove empty paragraph tags because we don't want empty steps
		testCaseDesignHTML = testCaseDesignHTML.replaceAll("<p><br(/>|>)</p>", "");
		String brTag = "</?br((\\s+\\w+(\\s*=\\s*(?:\".*?\"|'.*?'|[^'\">\\s]+))?)+\\s*|\\s*)/?>";

		// The splitting order is paragraphs first, then line breaks, then Word-generated HTML
		// split by lines. If none of these applies, the whole text becomes one step.
		if (testCaseDesignHTML.contains("</p>") || testCaseDesignHTML.contains("</P>")) {
			descriptions = separateStringUsingP(testCaseDesignHTML);
		} else if (testCaseDesignHTML.split(brTag).length > 1) {
			descriptions = testCaseDesignHTML.split(brTag);
		} else if ((testCaseDesignHTML.contains("<w:WordDocument>") || testCaseDesignHTML
				.contains("content=\"Word.Document\""))) {
			// For Word HTML, everything before the first "<p" is dropped, which removes the head
			// markup. A "<p" at index 0 leaves the text as it is.
			if (testCaseDesignHTML.indexOf("<p") > 0) {
				testCaseDesignHTML = testCaseDesignHTML.substring(testCaseDesignHTML.indexOf("<p"), testCaseDesignHTML
						.length());
			}
			descriptions = testCaseDesignHTML.split("\n");
		}

		PlainTextHandler textHandler = new PlainTextHandler();
		if (descriptions != null && descriptions.length != 0) {
			handleMissingFormatingTags(descriptions);
		} else {
			descriptions = new String[1];
			descriptions[0] = testCaseDesignHTML;
		}

		// The array has one row per description, but rows are filled in order only for non-blank
		// descriptions, so any trailing rows stay null.
		String[][] stepTypeDescriptionMapping = new String[descriptions.length][2];
		boolean foundMatch = false;

		int stepNum = 0;
		for (int i = 0; i < descriptions.length; i++) {
			// One textHandler is shared across all descriptions. The text from one parse may carry
			// into the next, which the reporting-point match below would see.
			HTML2TextReader.parse(XMLString.createFromXMLText(descriptions[i]), textHandler);
			String plainText = textHandler.getText().toLowerCase(Locale.ROOT);

			if (!(plainText.trim().length() == 0 && descriptions[i].toString().trim().length() == 0)) {
				foundMatch = false;

				if (!foundMatch) {
					// if it contains a reporting point keyword
					for (int j = 0; j < reportingPoints.length; j++) {
						// Matching is case-insensitive, because both the plain text and the
						// dictionary values are lowercased with Locale.ROOT. The first keyword
						// that matches marks the step as a Reporting Step.
						if (plainText.contains(reportingPoints[j])) {
							foundMatch = true;
							stepTypeDescriptionMapping[stepNum][0] = "Reporting Step";
							break;
						}
					}
				}
				if (!foundMatch) {
					stepTypeDescriptionMapping[stepNum][0] = "Execution Step";
				}
				stepTypeDescriptionMapping[stepNum][1] = descriptions[i];
				stepNum++;
			}

		}

		return stepTypeDescriptionMapping;
	}

	@Override
	protected ISection findSection(ISectionEnabledItem item, String id) throws TeamRepositoryException {
		IManualExecutionScript testscript = (IManualExecutionScript)item;
		List<ISection> sections = testscript.getManualScriptSections();
		// If the script has no sections of its own, the sections come from its template. Null is
		// returned when no section has the given id.
		if (sections == null || sections.isEmpty()) {
			IManualExecutionScriptService msSvc = (IManualExecutionScriptService)getService(IManualExecutionScriptService.class);
			ITemplate template = msSvc.getTemplateFromScript(testscript);
			sections = ((IManualExecutionScriptService)getService(IManualExecutionScriptService.class))
					.getSectionFromScriptTemplate(template);
		}
		for (ISection section : sections) {
			if (section.getId().equals(id)) {
				return section;
			}
		}
		return null;
	}

	private String[] stepTypeFindersFromJSONString(String dictionaryJsonString, String type)
		throws TeamRepositoryException {
		JSONArray jsArray = JSONUtil.toJSONArray(dictionaryJsonString);
		// The dictionary is expected to be a JSON array whose first object holds type -> {"value":
		// [...]}. Any other shape fails with a cast or null error.
		JSONObject data = (JSONObject)jsArray.get(0);
		JSONObject itemObject = (JSONObject)data.get(type);
		JSONArray values = (JSONArray)itemObject.get("value");
		String[] arrayvalues = new String[values.size()];
		int i = 0;
		for (Iterator<?> iterator = values.iterator(); iterator.hasNext();) {
			String object = iterator.next().toString();
			arrayvalues[i++] = object.toLowerCase(Locale.ROOT);

		}
		return arrayvalues;
	}

	private IVersionedExecutionScript createSnapshot(final ParamsPostExecutionScript params,
			IVersionedExecutionScript vScript) throws TeamRepositoryException {

		ProcessAreaRepository processRepository = makeProcessAreaRepository();
		IPermissionService perm = (IPermissionService)this.getService(IPermissionService.class);
		// The caller must hold the snapshot create permission in the request's process context
		// before any snapshot is made.
		perm.assertPermissionProcessArea(ProcessUtil.getProcessContext(params).getUuidValue(),
				"com.ibm.rqm.planning.testscript.snapshot", "create");
		IProjectAreaHandle projectArea = processRepository.readProjectAreaProperty(vScript.getProcessArea());

		return ((IExecutionScriptService)getService(IExecutionScriptService.class)).createSnapshot(vScript,
				params.snapshotName, params.snapshotDescription, projectArea, null);
	}

}
