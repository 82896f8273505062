/*
 * Defines a fixed catalog of MimeType constants, groups them into category arrays and list views,
 * and offers static lookups over those groups. Static initialization builds
 * ALL_DISPLAYABLE_MIMETYPES_LIST from the default entry plus the text, application, image, video,
 * RDM and BAW groups and then sorts it. ALL_NON_FOREIGN_MIMETYPES_LIST is built afterwards from
 * the list views. Every lookup trims its input, compares case-insensitively, scans in list order
 * and returns the first match. On a miss the methods differ: some return DEFAULT_MIME_TYPE, some
 * "" and one null.
 */
package com.ibm.rdm.repository.client.utils;

import com.ibm.rdm.repository.client.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * All state is static and shared; the class has no instance fields.
 */
public final class MimeTypeRegistry {

	/**
	 * Returned by findMimeTypeForExtension and findMimeTypeForName on a miss. It is the only entry
	 * added to the displayable list outside the group arrays.
	 */
	public static final MimeType DEFAULT_MIME_TYPE = new MimeType(Messages.MimeTypeRegistry_0, "", "application/octet-stream"); //$NON-NLS-1$  //$NON-NLS-2$
	/**
	 * HTML and HTM carry the same "text/html" literal, as do DOC/RTF, JPG/JPEG/JPE, MOV/QT and
	 * MPEG/MPG with their own literals, so a lookup by that string returns whichever of them comes
	 * first in the list being scanned.
	 */
	public static final MimeType HTML = new MimeType(Messages.MimeTypeRegistry_1, "html", "text/html"); //$NON-NLS-1$  //$NON-NLS-2$
	public static final MimeType HTM = new MimeType(Messages.MimeTypeRegistry_3, "htm", "text/html"); //$NON-NLS-1$  //$NON-NLS-2$
	public static final MimeType XML = new MimeType(Messages.MimeTypeRegistry_6, "xml", "text/xml"); //$NON-NLS-1$  //$NON-NLS-2$
	public static final MimeType TXT = new MimeType(Messages.MimeTypeRegistry_9, "txt", "text/plain"); //$NON-NLS-1$  //$NON-NLS-2$


	public static final MimeType RICHTEXT = new MimeType(Messages.MimeTypeRegistry_12, "rtxt", "application/x-com.ibm.rdm.richtext+xml"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType ATTRIBUTEGROUPSTYLE = new MimeType(Messages.MimeTypeRegistry_15, "agstyle", "application/x-com.ibm.rdm.attributegroupstyle+xml"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType DOCTYPE = new MimeType(Messages.MimeTypeRegistry_18, "doctype", "application/x-com.ibm.rdm.doctype+xml"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType FLOW = new MimeType(Messages.MimeTypeRegistry_21, "flow", "application/x-com.ibm.sid.screenFlow+xml"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType PART = new MimeType(Messages.MimeTypeRegistry_24, "part", "application/x-com.ibm.sid.part+xml"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType SKETCH = new MimeType(Messages.MimeTypeRegistry_27, "sketch", "application/x-com.ibm.sid.sketch+xml"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType STORY = new MimeType(Messages.MimeTypeRegistry_30, "story", "application/x-com.ibm.sid.storyboard+xml"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType REQDOCTYPE = new MimeType(Messages.MimeTypeRegistry_33, "reqdoctype", "application/x-com.ibm.rdm.doctype.requirement+xml"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType INDEXING_RULE = new MimeType(Messages.MimeTypeRegistry_36, "indexing-rule", "application/xml"); //$NON-NLS-1$ //$NON-NLS-2$

	public static final MimeType GLOSSARY = new MimeType(Messages.MimeTypeRegistry_42, "glossary", "application/x-com.ibm.rdm.ba.glossary+xml"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType PROCESS = new MimeType(Messages.MimeTypeRegistry_45, "process", "application/x-com.ibm.rdm.ba.process+xml"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType USECASE_DIAGRAM = new MimeType(Messages.MimeTypeRegistry_48, "usecase_diagram", "application/x-com.ibm.rdm.ba.usecase.diagram+xml"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType USECASE = new MimeType(Messages.MimeTypeRegistry_51, "usecase", "application/x-com.ibm.rdm.ba.usecase+xml"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType ACTOR = new MimeType(Messages.MimeTypeRegistry_54, "actor", "application/x-com.ibm.rdm.ba.actor+xml"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType REQUIREMENT = new MimeType(Messages.MimeTypeRegistry_57, "requirement", "application/x-com.ibm.rdm.requirement+xml"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType TERM = new MimeType(Messages.MimeTypeRegistry_60, "term", "application/x-com.ibm.rdm.ba.term+xml"); //$NON-NLS-1$ //$NON-NLS-2$

	public static final MimeType DOC = new MimeType(Messages.MimeTypeRegistry_63, "doc", "application/msword"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType RTF = new MimeType(Messages.MimeTypeRegistry_66, "rtf", "application/msword"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType TAR = new MimeType(Messages.MimeTypeRegistry_69, "tar", "application/x-tar"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType TEX = new MimeType(Messages.MimeTypeRegistry_72, "tex", "application/x-tec"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType PDF = new MimeType(Messages.MimeTypeRegistry_75, "pdf", "application/pdf"); //$NON-NLS-1$ //$NON-NLS-2$

	public static final MimeType XLS = new MimeType(Messages.MimeTypeRegistry_78, "xls", "application/vnd.ms-excel"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType PPT = new MimeType(Messages.MimeTypeRegistry_81, "ppt", "application/vnd.ms-powerpoint"); //$NON-NLS-1$ //$NON-NLS-2$

	public static final MimeType PRJ = new MimeType(Messages.MimeTypeRegistry_84, "prj", "application/vnd.ms-project"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType RTP = new MimeType(Messages.MimeTypeRegistry_87, "rtp", "application/rtf"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType ZIP = new MimeType(Messages.MimeTypeRegistry_90, "zip", "application/zip"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType JS = new MimeType(Messages.MimeTypeRegistry_93, "js", "application/x-javascript"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType IRIS = new MimeType(Messages.MimeTypeRegistry_96, "irise", "application/x-irise+html"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType RAVENFLOW = new MimeType(Messages.MimeTypeRegistry_99, "raven", "application/x-ravenflow+html"); //$NON-NLS-1$ //$NON-NLS-2$


	public static final MimeType ODT = new MimeType(Messages.MimeTypeRegistry_166, "odt", "application/vnd.oasis.opendocument.text"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType ODP = new MimeType(Messages.MimeTypeRegistry_167, "odp", "application/vnd.oasis.opendocument.presentation"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType ODS = new MimeType(Messages.MimeTypeRegistry_168, "ods", "application/vnd.oasis.opendocument.spreadsheet"); //$NON-NLS-1$ //$NON-NLS-2$

	public static final MimeType JPG = new MimeType(Messages.MimeTypeRegistry_102, "jpg", "image/jpeg"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType JPEG = new MimeType(Messages.MimeTypeRegistry_105, "jpeg", "image/jpeg"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType JPE = new MimeType(Messages.MimeTypeRegistry_108, "jpe", "image/jpeg"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType GIF = new MimeType(Messages.MimeTypeRegistry_111, "gif", "image/gif"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType PNG = new MimeType(Messages.MimeTypeRegistry_114, "png", "image/png"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType ICO = new MimeType(Messages.MimeTypeRegistry_117, "ico", "image/x-icon"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType BMP = new MimeType(Messages.MimeTypeRegistry_120, "bmp", "image/bmp"); //$NON-NLS-1$ //$NON-NLS-2$

	public static final MimeType MP4 = new MimeType(Messages.MimeTypeRegistry_123, "mp4", "video/mp4"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType AVI = new MimeType(Messages.MimeTypeRegistry_126, "avi", "video/x-msvideo"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType MV = new MimeType(Messages.MimeTypeRegistry_129, "mv", "video/x-sgi-movie"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType MOV = new MimeType(Messages.MimeTypeRegistry_132, "mov", "video/quicktime"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType QT = new MimeType(Messages.MimeTypeRegistry_135, "qt", "video/quicktime"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType MPEG = new MimeType(Messages.MimeTypeRegistry_138, "mpeg", "video/mpeg"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType MPG = new MimeType(Messages.MimeTypeRegistry_141, "mpg", "video/mpeg"); //$NON-NLS-1$ //$NON-NLS-2$

	public static final MimeType FOLDER = new MimeType(Messages.MimeTypeRegistry_144, "folder", "application/x-com.ibm.rdm.folder"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType PROJECT = new MimeType(Messages.MimeTypeRegistry_147, "project", "application/x-com.ibm.rdm.folder.project"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType WRAPPER = new MimeType(Messages.MimeTypeRegistry_150, "reference", "x-com.ibm.rdm.reference/rdf+xml"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType UPLOAD = new MimeType(Messages.MimeTypeRegistry_153, "upload", "application/x-com.ibm.rdm.upload+xml"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType EXTENDED_RESOURCE = new MimeType(Messages.MimeTypeRegistry_156, "extended-resource", "application/x-com.ibm.rdm.resource.extension+xml"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType RECENT_EVENTS_COMMENTS = new MimeType(Messages.MimeTypeRegistry_159, "recent-comments", "application/x-com.ibm.rdm.recentevents.comments+xml"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType RECENT_EVENTS_ARTIFACTS = new MimeType(Messages.MimeTypeRegistry_162, "recent-artifacts", "application/x-com.ibm.rdm.recentevents.artifacts+xml"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType TAG_TREE = new MimeType(Messages.MimeTypeRegistry_165, "tag-tree", "application/x-com.ibm.rdm.navigation.extension+xml"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType BASELINE = new MimeType(Messages.MimeTypeRegistry_Baseline, "baseline", "application/x-com.ibm.rdm.baseline+xml"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType REVIEW = new MimeType(Messages.MimeTypeRegistry_Review, "review", "x-com.ibm.rdm.review/rdf+xml"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final MimeType COLLECTION = new MimeType(Messages.MimeTypeRegistry_11, "collection", "x-com.ibm.rdm.collection/rdf+xml"); //$NON-NLS-1$ //$NON-NLS-2$

	
	/**
	 * These arrays are public and mutable. The _LIST views below come from Arrays.asList, which is
	 * backed by the array, so a write to an array element also shows through the matching list.
	 */
	public static final MimeType [] TEXT_TYPES = {HTML, HTM, XML, TXT};
	public static final MimeType [] APPLICATION_TYPES = {DOC, RTF, TAR, TEX, PDF, XLS, PPT, PRJ, RTP, ZIP, JS, IRIS, RAVENFLOW, ODT, ODP, ODS};
	public static final MimeType [] IMAGE_TYPES = { JPG, JPEG, JPE, GIF, PNG, ICO, BMP };
	public static final MimeType [] VIDEO_TYPES = { MP4, AVI, MV, MOV, QT, MPEG, MPG };
	/**
	 * RDM_TYPES and BAW_TYPES share no entry, so each of their members enters the displayable list
	 * once.
	 */
	public static final MimeType [] RDM_TYPES = {RICHTEXT, ATTRIBUTEGROUPSTYLE, DOCTYPE, FLOW, PART, SKETCH, STORY, REQDOCTYPE, INDEXING_RULE, BASELINE, REVIEW, COLLECTION};
	/**
	 * Includes WRAPPER, which is in no displayable group, so findExtensionForMimeType and
	 * findMimeTypeForExtension never resolve it; findNameForMimeType and
	 * findMimeTypeForMimeTypeString can, through INTERNAL_TYPES.
	 */
	public static final MimeType [] ATTRIBUTE_GROUP_VALID_TYPES = {ACTOR, COLLECTION, GLOSSARY, PART, PROCESS, REQUIREMENT, RICHTEXT, FLOW,SKETCH, STORY,TERM, USECASE, USECASE_DIAGRAM, WRAPPER};
	public static final MimeType [] ARTIFACT_TYPES = {RICHTEXT, FLOW,PART, SKETCH, STORY, GLOSSARY, TERM, PROCESS, USECASE_DIAGRAM, ACTOR, USECASE, REQUIREMENT, COLLECTION};
	/**
	 * Holds the same thirteen entries as ARTIFACT_TYPES, but in a fixed presentation order;
	 * ARTIFACT_TYPES's own order differs, so use this array where position matters.
	 */
	public static final MimeType [] ARTIFACT_TYPES_ORDERED = {GLOSSARY, PROCESS, USECASE_DIAGRAM, USECASE, ACTOR, TERM, COLLECTION, REQUIREMENT, PART, SKETCH, STORY, FLOW, RICHTEXT };
	public static final MimeType [] BAW_TYPES = {GLOSSARY, PROCESS, USECASE_DIAGRAM, ACTOR, USECASE, REQUIREMENT, TERM };
	
	/**
	 * BASELINE and REVIEW are also in RDM_TYPES, so they appear twice in the combined lists that
	 * findNameForMimeType builds. The first match wins there, so the second copy is never reached.
	 */
	public static final MimeType [] INTERNAL_TYPES = {FOLDER, PROJECT, WRAPPER, UPLOAD, EXTENDED_RESOURCE, BASELINE, REVIEW};
	/**
	 * A plain modifiable ArrayList. Any change made through this public field changes what every
	 * lookup and getAllNames see.
	 */
	public static final List<MimeType> ALL_DISPLAYABLE_MIMETYPES_LIST = new ArrayList<MimeType>();
	static {
		// Added first, but the sort below decides its final position.
		ALL_DISPLAYABLE_MIMETYPES_LIST.add(DEFAULT_MIME_TYPE);
		// The unmodifiable wrappers are only read by addAll, which copies their elements, so the
		// target list stays modifiable.
		ALL_DISPLAYABLE_MIMETYPES_LIST.addAll(Collections.unmodifiableList(Arrays.asList(TEXT_TYPES)));
		ALL_DISPLAYABLE_MIMETYPES_LIST.addAll(Collections.unmodifiableList(Arrays.asList(APPLICATION_TYPES)));
		ALL_DISPLAYABLE_MIMETYPES_LIST.addAll(Collections.unmodifiableList(Arrays.asList(IMAGE_TYPES)));
		ALL_DISPLAYABLE_MIMETYPES_LIST.addAll(Collections.unmodifiableList(Arrays.asList(VIDEO_TYPES)));
		ALL_DISPLAYABLE_MIMETYPES_LIST.addAll(Collections.unmodifiableList(Arrays.asList(RDM_TYPES)));
		ALL_DISPLAYABLE_MIMETYPES_LIST.addAll(Collections.unmodifiableList(Arrays.asList(BAW_TYPES)));
		
		// This needs MimeType to be Comparable. The sorted order, not the declaration order,
		// decides which same-literal entry a lookup finds first, and the order in which
		// getAllNames returns names.
		Collections.sort(ALL_DISPLAYABLE_MIMETYPES_LIST);
	}
	/**
	 * Fixed-size, read-only views over the arrays above. They still reflect element writes made to
	 * those arrays.
	 */
	public static final List<MimeType> TEXT_TYPES_LIST = Collections.unmodifiableList(Arrays.asList(TEXT_TYPES));
	public static final List<MimeType> APPLICATION_TYPES_LIST = Collections.unmodifiableList(Arrays.asList(APPLICATION_TYPES));
	public static final List<MimeType> IMAGE_TYPES_LIST = Collections.unmodifiableList(Arrays.asList(IMAGE_TYPES));
	public static final List<MimeType> VIDEO_TYPES_LIST = Collections.unmodifiableList(Arrays.asList(VIDEO_TYPES));
	public static final List<MimeType> RDM_TYPES_LIST = Collections.unmodifiableList(Arrays.asList(RDM_TYPES));
	public static final List<MimeType> ATTRIBUTE_GROUP_VALID_TYPES_LIST = Collections.unmodifiableList(Arrays.asList(ATTRIBUTE_GROUP_VALID_TYPES));
	public static final List<MimeType> ARTIFACT_TYPES_LIST = Collections.unmodifiableList(Arrays.asList(ARTIFACT_TYPES));
	public static final List<MimeType> ARTIFACT_TYPES_ORDERED_LIST = Collections.unmodifiableList(Arrays.asList(ARTIFACT_TYPES_ORDERED));
	public static final List<MimeType> BAW_TYPES_LIST = Collections.unmodifiableList(Arrays.asList(BAW_TYPES));


	/**
	 * BAW_TYPES_LIST is added first and ARTIFACT_TYPES_LIST then adds all seven BAW types again,
	 * so those seven appear twice. Membership checks such as contains give the same answer either
	 * way.
	 */
	public static final List<MimeType> ALL_NON_FOREIGN_MIMETYPES_LIST = new ArrayList<MimeType>();
	static {
		// This block must stay below the _LIST declarations. Static initializers run in textual
		// order, so placed above them it would pass null to addAll and fail class initialization
		// with a NullPointerException.
		ALL_NON_FOREIGN_MIMETYPES_LIST.addAll(BAW_TYPES_LIST);
		ALL_NON_FOREIGN_MIMETYPES_LIST.add(FOLDER);
		ALL_NON_FOREIGN_MIMETYPES_LIST.add(UPLOAD);
		ALL_NON_FOREIGN_MIMETYPES_LIST.addAll(ARTIFACT_TYPES_LIST);
		ALL_NON_FOREIGN_MIMETYPES_LIST.add(ATTRIBUTEGROUPSTYLE);
		ALL_NON_FOREIGN_MIMETYPES_LIST.add(BASELINE);
		ALL_NON_FOREIGN_MIMETYPES_LIST.add(REVIEW);
	}
	
	/**
	 * True if any entry's mime type equals the trimmed argument, ignoring case. An empty list
	 * gives false. Both arguments must be non-null, because mimetype is trimmed with no null
	 * check.
	 */
	public static boolean contains(String mimetype, List<MimeType> types) {
		for(MimeType mt : types){
			// Only the argument is trimmed; stored values are compared as they are. Example: "
			// TEXT/PLAIN " becomes "TEXT/PLAIN" and matches an entry whose literal is
			// "text/plain".
			if(mt.getMimeType().equalsIgnoreCase(mimetype.trim()))
				return true;
		}
		return false;
	}
	
	/**
	 * Searches only the displayable list, so internal types such as FOLDER or WRAPPER give "", as
	 * do null and unmatched input.
	 */
	public static String findExtensionForMimeType(String mimetype) {
		if (mimetype != null) {
			for (MimeType type : ALL_DISPLAYABLE_MIMETYPES_LIST) {
				if (type.getMimeType().equalsIgnoreCase(mimetype.trim())) {
					return type.getExtension();
				}
			}
		}
		return ""; //$NON-NLS-1$
	}

	/**
	 * Never returns null: null or unmatched input falls back to DEFAULT_MIME_TYPE. Example: " PDF
	 * " trims to "PDF" and matches an entry whose extension is "pdf", ignoring case.
	 */
	public static MimeType findMimeTypeForExtension(String fileExtension) {
		if (fileExtension != null) {
			for (MimeType type : ALL_DISPLAYABLE_MIMETYPES_LIST) {
				if (type.getExtension().equalsIgnoreCase(fileExtension.trim())) {
					return type;
				}
			}
		}
		return DEFAULT_MIME_TYPE;
	}


	/**
	 * Matches on display names, which come from Messages, so the result depends on the loaded
	 * message strings. name must be non-null because it is trimmed unchecked. A miss returns
	 * DEFAULT_MIME_TYPE.
	 */
	public static MimeType findMimeTypeForName(String name) {
		for (MimeType type: ALL_DISPLAYABLE_MIMETYPES_LIST) {
			if (type.getDisplayName().equalsIgnoreCase(name.trim())) {
				return type;
			}
		}		
		return DEFAULT_MIME_TYPE;
	}

	
	public static String findNameForMimeType(String mimetype) {
		// Built fresh on each call: a copy of the displayable list with INTERNAL_TYPES appended
		// after it. Displayable entries are therefore checked first, and internal ones such as
		// FOLDER are still found.
		List<MimeType> mimetypesLst = new ArrayList<MimeType>(ALL_DISPLAYABLE_MIMETYPES_LIST);
		mimetypesLst.addAll(Collections.unmodifiableList(Arrays.asList(INTERNAL_TYPES)));
		if (mimetype != null) {
			for (MimeType type : mimetypesLst) {
				if (type.getMimeType().equalsIgnoreCase(mimetype.trim())) {
					return type.getDisplayName();
				}
			}
		}
		// Reached for null input or no match; callers get "" rather than null.
		return ""; //$NON-NLS-1$
	}
	
	/**
	 * Scans the same combined list as findNameForMimeType but returns the entry itself. A miss or
	 * null input gives null, unlike findMimeTypeForExtension, so callers must null-check.
	 */
	public static MimeType findMimeTypeForMimeTypeString(String mimetype) {
		List<MimeType> mimetypesLst = new ArrayList<MimeType>(ALL_DISPLAYABLE_MIMETYPES_LIST);
		mimetypesLst.addAll(Collections.unmodifiableList(Arrays.asList(INTERNAL_TYPES)));
		if (mimetype != null) {
			for (MimeType type : mimetypesLst) {
				if (type.getMimeType().equalsIgnoreCase(mimetype.trim())) {
					return type;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns a new modifiable list with one display name per displayable entry, in the list's
	 * sorted order. It is presized to the exact count.
	 */
	public static List<String> getAllNames() {
		List<String> names = new ArrayList<String>(ALL_DISPLAYABLE_MIMETYPES_LIST.size());
		for (MimeType type : ALL_DISPLAYABLE_MIMETYPES_LIST) {
			names.add(type.getDisplayName());
		}
		
		return names;
	}
	
	

}
