package com.ibm.rdm.repository.client.utils;

import com.ibm.rdm.repository.client.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * List of lists of known mime types
 */
public final class MimeTypeRegistry {

	/* fallback when no known mime type matches */
	public static final MimeType DEFAULT_MIME_TYPE = new MimeType(Messages.MimeTypeRegistry_0, "", "application/octet-stream"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/* text */
	public static final MimeType HTML = new MimeType(Messages.MimeTypeRegistry_1, "html", "text/html"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType HTM = new MimeType(Messages.MimeTypeRegistry_3, "htm", "text/html");  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType XML = new MimeType(Messages.MimeTypeRegistry_6, "xml", "text/xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType TXT = new MimeType(Messages.MimeTypeRegistry_9, "txt", "text/plain"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	// Artifact Content Support
	public static final MimeType RICHTEXT = new MimeType(Messages.MimeTypeRegistry_12, "rtxt", "application/x-com.ibm.rdm.richtext+xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType ATTRIBUTEGROUPSTYLE = new MimeType(Messages.MimeTypeRegistry_15, "agstyle", "application/x-com.ibm.rdm.attributegroupstyle+xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType DOCTYPE = new MimeType(Messages.MimeTypeRegistry_18, "doctype", "application/x-com.ibm.rdm.doctype+xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType FLOW = new MimeType(Messages.MimeTypeRegistry_21, "flow", "application/x-com.ibm.sid.screenFlow+xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType PART = new MimeType(Messages.MimeTypeRegistry_24, "part", "application/x-com.ibm.sid.part+xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType SKETCH = new MimeType(Messages.MimeTypeRegistry_27, "sketch", "application/x-com.ibm.sid.sketch+xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType STORY = new MimeType(Messages.MimeTypeRegistry_30, "story", "application/x-com.ibm.sid.storyboard+xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType REQDOCTYPE = new MimeType(Messages.MimeTypeRegistry_33, "reqdoctype", "application/x-com.ibm.rdm.doctype.requirement+xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	
	//Indexing Rule
	public static final MimeType INDEXING_RULE = new MimeType(Messages.MimeTypeRegistry_36, "indexing-rule", "application/xml");
		
	// Business Analysis Support
	public static final MimeType GLOSSARY = new MimeType(Messages.MimeTypeRegistry_42,  "glossary", "application/x-com.ibm.rdm.ba.glossary+xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType PROCESS = new MimeType(Messages.MimeTypeRegistry_45,  "process", "application/x-com.ibm.rdm.ba.process+xml");   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType SIMPLE_FLOW = new MimeType(Messages.MimeTypeRegistry_46,  "simpleFlow", "application/x-com.ibm.rdm.ba.process+xml");   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType USECASE_DIAGRAM = new MimeType(Messages.MimeTypeRegistry_48,  "usecase_diagram", "application/x-com.ibm.rdm.ba.usecase.diagram+xml");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType USECASE = new MimeType(Messages.MimeTypeRegistry_51,  "usecase", "application/x-com.ibm.rdm.ba.usecase+xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType ACTOR = new MimeType(Messages.MimeTypeRegistry_54,  "actor", "application/x-com.ibm.rdm.ba.actor+xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType REQUIREMENT = new MimeType(Messages.MimeTypeRegistry_57,  "requirement", "application/x-com.ibm.rdm.requirement+xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType TERM = new MimeType(Messages.MimeTypeRegistry_60,  "term", "application/x-com.ibm.rdm.ba.term+xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	
	/* file containment type */
	public static final MimeType DOC = new MimeType(Messages.MimeTypeRegistry_63, "doc", "application/msword"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType RTF = new MimeType(Messages.MimeTypeRegistry_66, "rtf", "application/msword"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType TAR = new MimeType(Messages.MimeTypeRegistry_69, "tar", "application/x-tar");  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType TEX = new MimeType(Messages.MimeTypeRegistry_72, "tex", "application/x-tec"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType PDF = new MimeType(Messages.MimeTypeRegistry_75, "pdf", "application/pdf"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType XLS = new MimeType(Messages.MimeTypeRegistry_78, "xls", "application/vnd.ms-excel"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType PPT = new MimeType(Messages.MimeTypeRegistry_81, "ppt", "application/vnd.ms-powerpoint"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType PRJ = new MimeType(Messages.MimeTypeRegistry_84, "prj", "application/vnd.ms-project"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType RTP = new MimeType(Messages.MimeTypeRegistry_87, "rtp", "application/rtf"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType ZIP = new MimeType(Messages.MimeTypeRegistry_90, "zip", "application/zip"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType JS = new MimeType(Messages.MimeTypeRegistry_93, "js", "application/x-javascript");  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType IRIS = new MimeType(Messages.MimeTypeRegistry_96, "irise", "application/x-irise+html"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType RAVENFLOW = new MimeType(Messages.MimeTypeRegistry_99, "raven", "application/x-ravenflow+html"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	
	/* file containment type - OpenDocument */	
	public static final MimeType ODT = new MimeType(Messages.MimeTypeRegistry_166, "odt", "application/vnd.oasis.opendocument.text");
	public static final MimeType ODP = new MimeType(Messages.MimeTypeRegistry_167, "odp", "application/vnd.oasis.opendocument.presentation");
	public static final MimeType ODS = new MimeType(Messages.MimeTypeRegistry_168, "ods", "application/vnd.oasis.opendocument.spreadsheet");
	
	/* image */
	public static final MimeType JPG = new MimeType(Messages.MimeTypeRegistry_102, "jpg", "image/jpeg"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType JPEG = new MimeType(Messages.MimeTypeRegistry_105, "jpeg", "image/jpeg"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType JPE = new MimeType(Messages.MimeTypeRegistry_108, "jpe", "image/jpeg"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType GIF = new MimeType(Messages.MimeTypeRegistry_111, "gif", "image/gif"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType PNG = new MimeType(Messages.MimeTypeRegistry_114, "png", "image/png"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType ICO = new MimeType(Messages.MimeTypeRegistry_117, "ico", "image/x-icon");  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType BMP = new MimeType(Messages.MimeTypeRegistry_120, "bmp", "image/bmp");  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$

	/* video */
	public static final MimeType MP4 = new MimeType(Messages.MimeTypeRegistry_123, "mp4", "video/mp4");  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType AVI = new MimeType(Messages.MimeTypeRegistry_126, "avi", "video/x-msvideo"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType MV = new MimeType(Messages.MimeTypeRegistry_129, "mv", "video/x-sgi-movie"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType MOV = new MimeType(Messages.MimeTypeRegistry_132, "mov", "video/quicktime"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType QT = new MimeType(Messages.MimeTypeRegistry_135, "qt", "video/quicktime"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType MPEG = new MimeType(Messages.MimeTypeRegistry_138, "mpeg", "video/mpeg"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType MPG = new MimeType(Messages.MimeTypeRegistry_141, "mpg", "video/mpeg"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/* rdm types */
	public static final MimeType FOLDER = new MimeType(Messages.MimeTypeRegistry_144, "folder", "application/x-com.ibm.rdm.folder"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType PROJECT = new MimeType(Messages.MimeTypeRegistry_147, "project", "application/x-com.ibm.rdm.folder.project"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType WRAPPER = new MimeType(Messages.MimeTypeRegistry_150, "reference", "x-com.ibm.rdm.reference/rdf+xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final MimeType UPLOAD = new MimeType(Messages.MimeTypeRegistry_153, "upload", "application/x-com.ibm.rdm.upload+xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    public static final MimeType EXTENDED_RESOURCE = new MimeType(Messages.MimeTypeRegistry_156, "extended-resource", "application/x-com.ibm.rdm.resource.extension+xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    
	/* dashboard sources */
	public static final MimeType RECENT_EVENTS_COMMENTS = new MimeType(Messages.MimeTypeRegistry_159, "recent-comments", "application/x-com.ibm.rdm.recentevents.comments+xml");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    public static final MimeType RECENT_EVENTS_ARTIFACTS = new MimeType(Messages.MimeTypeRegistry_162, "recent-artifacts", "application/x-com.ibm.rdm.recentevents.artifacts+xml");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    /* tag tree */
    public static final MimeType TAG_TREE = new MimeType(Messages.MimeTypeRegistry_165, "tag-tree", "application/x-com.ibm.rdm.navigation.extension+xml");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	
    /* baseline */
	public static final MimeType BASELINE = new MimeType(Messages.MimeTypeRegistry_Baseline, "baseline", "application/x-com.ibm.rdm.baseline+xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	
	/* review */
	public static final MimeType REVIEW = new MimeType(Messages.MimeTypeRegistry_Review, "review", "x-com.ibm.rdm.review/rdf+xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	
	/* collection */
	public static final MimeType COLLECTION = new MimeType(Messages.MimeTypeRegistry_11, "collection", "x-com.ibm.rdm.collection/rdf+xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * The arrays are public and mutable. The *_LIST views below wrap these same arrays, so writing
	 * into an array element would also change what its list shows.
	 */
	public static final MimeType[] TEXT_TYPES = new MimeType[] { HTML, HTM, XML, TXT };
	public static final MimeType[] APPLICATION_TYPES = new MimeType[] { DOC, RTF, TAR, TEX, PDF, XLS, PPT, PRJ, RTP, ZIP, JS, IRIS, RAVENFLOW, ODT, ODP, ODS};
	public static final MimeType[] IMAGE_TYPES = new MimeType[] { JPG, JPEG, JPE, GIF, PNG, ICO, BMP };
	public static final MimeType[] VIDEO_TYPES = new MimeType[] { MP4, AVI, MV, MOV, QT, MPEG, MPG };
	public static final MimeType[] RDM_TYPES = new MimeType[] {RICHTEXT, ATTRIBUTEGROUPSTYLE, DOCTYPE, FLOW, PART, SKETCH, STORY, REQDOCTYPE, INDEXING_RULE, BASELINE, REVIEW, COLLECTION};
	
	// RICHTEXT ("rtxt") is included so that its extension is accepted for attribute groups.
	public static final MimeType[] ATTRIBUTE_GROUP_VALID_TYPES = new MimeType[] {ACTOR, COLLECTION, GLOSSARY, PART, PROCESS, SIMPLE_FLOW, REQUIREMENT, RICHTEXT, FLOW, SKETCH, STORY, TERM, USECASE, USECASE_DIAGRAM, WRAPPER};
	// Artifact Types should include all the following types including GLOSSARY
	public static final MimeType[] ARTIFACT_TYPES = new MimeType[] {RICHTEXT, FLOW, PART, SKETCH, STORY, GLOSSARY, TERM, PROCESS, SIMPLE_FLOW, USECASE_DIAGRAM, ACTOR, USECASE, REQUIREMENT, COLLECTION};
	/**
	 * Same members as ARTIFACT_TYPES, in an explicit order that is kept because this list is never
	 * sorted.
	 */
	public static final MimeType[] ARTIFACT_TYPES_ORDERED = new MimeType[] {GLOSSARY, PROCESS, SIMPLE_FLOW, USECASE_DIAGRAM, USECASE, ACTOR,TERM, COLLECTION,REQUIREMENT, PART, SKETCH, STORY, FLOW, RICHTEXT};
	public static final MimeType[] BAW_TYPES = new MimeType[] { GLOSSARY, PROCESS, SIMPLE_FLOW, USECASE_DIAGRAM, ACTOR, USECASE, REQUIREMENT, TERM };
	/**
	 * These types are excluded from the displayable list, so only findNameForMimeType and
	 * findMimeTypeForMimeTypeString can resolve them.
	 */
	public static final MimeType[] INTERNAL_TYPES = new MimeType[] { FOLDER, PROJECT, WRAPPER, UPLOAD, EXTENDED_RESOURCE, BASELINE, REVIEW};
	
	/** all displayable mime types, sorted */
	public static final List<MimeType> ALL_DISPLAYABLE_MIMETYPES_LIST;
	public static final List<MimeType> TEXT_TYPES_LIST;
	public static final List<MimeType> APPLICATION_TYPES_LIST;
	public static final List<MimeType> IMAGE_TYPES_LIST;
	public static final List<MimeType> VIDEO_TYPES_LIST;

	public static final List<MimeType> RDM_TYPES_LIST;

	public static final List<MimeType> ATTRIBUTE_GROUP_VALID_TYPES_LIST;
	public static final List<MimeType> ARTIFACT_TYPES_LIST;
	public static final List<MimeType> ARTIFACT_TYPES_ORDERED_LIST;
	public static final List<MimeType> BAW_TYPES_LIST;
	
	public static final List<MimeType> ALL_NON_FOREIGN_MIMETYPES_LIST;
	
	static {
		/* all */
		ALL_DISPLAYABLE_MIMETYPES_LIST = new ArrayList<MimeType>();
		// The fallback type is added first, but the sort below decides its final position, so it
		// is not guaranteed to stay at index zero.
		ALL_DISPLAYABLE_MIMETYPES_LIST.add(DEFAULT_MIME_TYPE);
		ALL_DISPLAYABLE_MIMETYPES_LIST.addAll(Collections.unmodifiableList(Arrays.asList(TEXT_TYPES)));
		ALL_DISPLAYABLE_MIMETYPES_LIST.addAll(Collections.unmodifiableList(Arrays.asList(APPLICATION_TYPES)));
		ALL_DISPLAYABLE_MIMETYPES_LIST.addAll(Collections.unmodifiableList(Arrays.asList(IMAGE_TYPES)));
		ALL_DISPLAYABLE_MIMETYPES_LIST.addAll(Collections.unmodifiableList(Arrays.asList(VIDEO_TYPES)));
		ALL_DISPLAYABLE_MIMETYPES_LIST.addAll(Collections.unmodifiableList(Arrays.asList(RDM_TYPES)));
		// RDM_TYPES and BAW_TYPES are disjoint, so this pass adds no duplicates from these two
		// arrays.
		ALL_DISPLAYABLE_MIMETYPES_LIST.addAll(Collections.unmodifiableList(Arrays.asList(BAW_TYPES)));
		// The lookups below return the first match in this sorted order. Several entries share a
		// mime type, for example "html" and "htm" are both "text/html", and "doc" and "rtf" are
		// both "application/msword". The extension or name returned for such a mime type therefore
		// depends on how MimeType orders itself, not on declaration order.
		Collections.sort(ALL_DISPLAYABLE_MIMETYPES_LIST);
		
		/* text */
		TEXT_TYPES_LIST = Collections.unmodifiableList(Arrays.asList(TEXT_TYPES));
	
		/* application */
		APPLICATION_TYPES_LIST = Collections.unmodifiableList(Arrays.asList(APPLICATION_TYPES));
		
		/* image */
		IMAGE_TYPES_LIST = Collections.unmodifiableList(Arrays.asList(IMAGE_TYPES));
	
		/* video */
		VIDEO_TYPES_LIST = Collections.unmodifiableList(Arrays.asList(VIDEO_TYPES));
		
		/* rdm types */
		RDM_TYPES_LIST =  Collections.unmodifiableList(Arrays.asList(RDM_TYPES));
	
		/* attribute group support */
		ATTRIBUTE_GROUP_VALID_TYPES_LIST = Collections.unmodifiableList(Arrays.asList(ATTRIBUTE_GROUP_VALID_TYPES));
		
		ARTIFACT_TYPES_LIST = Collections.unmodifiableList(Arrays.asList(ARTIFACT_TYPES));
		
		ARTIFACT_TYPES_ORDERED_LIST = Collections.unmodifiableList(Arrays.asList(ARTIFACT_TYPES_ORDERED));
		BAW_TYPES_LIST = Collections.unmodifiableList(Arrays.asList(BAW_TYPES));
		
		// This list stays mutable and may hold duplicates: GLOSSARY, PROCESS, SIMPLE_FLOW,
		// USECASE_DIAGRAM, ACTOR, USECASE, REQUIREMENT and TERM come in through both
		// BAW_TYPES_LIST and ARTIFACT_TYPES_LIST. Callers testing membership with contains are
		// unaffected.
		ALL_NON_FOREIGN_MIMETYPES_LIST = new ArrayList<MimeType>();
		ALL_NON_FOREIGN_MIMETYPES_LIST.addAll(BAW_TYPES_LIST);
		ALL_NON_FOREIGN_MIMETYPES_LIST.add(FOLDER);
		ALL_NON_FOREIGN_MIMETYPES_LIST.add(UPLOAD);
		ALL_NON_FOREIGN_MIMETYPES_LIST.addAll(ARTIFACT_TYPES_LIST);
		ALL_NON_FOREIGN_MIMETYPES_LIST.add(ATTRIBUTEGROUPSTYLE);
		ALL_NON_FOREIGN_MIMETYPES_LIST.add(BASELINE);
		ALL_NON_FOREIGN_MIMETYPES_LIST.add(REVIEW);
	}

	/**
	 * Look for the presence of a mime type in a list of mime types
	 * 
	 * @param mimetype - test mime type
	 * @param list - a list to check for presence of mime type
	 * @return true if list contains mime type
	 */
	public static boolean contains(String mimetype, List<MimeType> list) {
		for (MimeType mt : list) {
			// Throws NullPointerException when mimetype is null, unlike the find methods. The
			// argument is trimmed and compared case-insensitively, so " TEXT/HTML " matches HTML.
			if (mt.getMimeType().equalsIgnoreCase(mimetype.trim())) {
				return true;
			}
		}
		return false;
	}
		
	
	/**
	 * Finds a file extension for a proposed mime type of a file.
	 * 
	 * @param mimetype full mime type
	 * @return extension corresponding to the given file mime type
	 */
	public static String findExtensionForMimeType(String mimetype) {
		if (mimetype != null) {
			// Only displayable types are searched, so INTERNAL_TYPES such as FOLDER or PROJECT
			// yield "" here even though findNameForMimeType knows them.
			for (MimeType mt : ALL_DISPLAYABLE_MIMETYPES_LIST) {
				if (mt.getMimeType().equalsIgnoreCase(mimetype.trim())) {
					return mt.getExtension();
				}
			}
		}
		// Returned for null, unknown or internal mime types. The same value is DEFAULT_MIME_TYPE's
		// extension, so a caller cannot tell a miss from the default type.
		return ""; //$NON-NLS-1$
	}

	/**
	 * Finds a mime type for a proposed file extension of a file.
	 * 
	 * @param fileExtension extension without a leading dot (e.g "doc" )
	 * @return mime type corresponding to the given file extension
	 */
	public static MimeType findMimeTypeForExtension(String fileExtension) {
		if (fileExtension != null) {
			for (MimeType mt : ALL_DISPLAYABLE_MIMETYPES_LIST) {
				// An empty or blank extension matches DEFAULT_MIME_TYPE, whose extension is "",
				// and PROCESS and SIMPLE_FLOW share a mime type but are told apart here by their
				// distinct extensions.
				if (mt.getExtension().equalsIgnoreCase(fileExtension.trim())) {
					return mt;
				}
			}
		}
		// Never returns null. An unknown extension maps to "application/octet-stream".
		return DEFAULT_MIME_TYPE;
	}
	
	/**
	 * Find mime type by mime type name
	 * 
	 * @param name the user-visible mime type name of a mime type
	 * @return MimeType with the given user-visible name
	 */
	public static MimeType findMimeTypeForName(String name) {
		for (MimeType mt : ALL_DISPLAYABLE_MIMETYPES_LIST) {
			// There is no null check here, so a null name throws NullPointerException. Matching
			// uses the localized display names from Messages, so a name only resolves in the
			// locale that produced it.
			if (mt.getDisplayName().equalsIgnoreCase(name.trim())) {
				return mt;
			}
		}
		return DEFAULT_MIME_TYPE;
	}

	/**
	 * Finds a mime type name for a full mime type string of a file.
	 * 
	 * @param mimetype full mime type
	 * @return name corresponding to the given file mime type
	 */
	public static String findNameForMimeType(String mimetype) {
		// The list is rebuilt on every call so that the internal types can be appended without
		// changing the shared list. Displayable types come first, so they win when a mime type
		// appears in both.
		List<MimeType> allTypes = new ArrayList<MimeType>(ALL_DISPLAYABLE_MIMETYPES_LIST);
		allTypes.addAll(Collections.unmodifiableList(Arrays.asList(INTERNAL_TYPES)));
		if (mimetype != null) {
			for (MimeType mt : allTypes) {
				if (mt.getMimeType().equalsIgnoreCase(mimetype.trim())) {
					return mt.getDisplayName();
				}
			}
		}
		return ""; //$NON-NLS-1$
	}
	
	/**
	 * Finds the MimeType whose mime type string matches, trimmed and case-insensitive, searching
	 * displayable types and then INTERNAL_TYPES. Unlike the other finders it returns null for a
	 * null or unknown string instead of DEFAULT_MIME_TYPE.
	 */
	public static MimeType findMimeTypeForMimeTypeString(String mimetype) {
		List<MimeType> allTypes = new ArrayList<MimeType>(ALL_DISPLAYABLE_MIMETYPES_LIST);
		allTypes.addAll(Collections.unmodifiableList(Arrays.asList(INTERNAL_TYPES)));
		if (mimetype != null) {
			for (MimeType mt : allTypes) {
				if (mt.getMimeType().equalsIgnoreCase(mimetype.trim())) {
					return mt;
				}
			}
		}
		return null;
	}

	/**
	 * @return the display names of all displayable mime types
	 */
	public static List<String> getAllNames() {
		// The names follow the sorted order of the displayable list and include the fallback
		// type's name. The result is a new mutable list that callers may change.
		final List<String> names = new ArrayList<String>(ALL_DISPLAYABLE_MIMETYPES_LIST.size());
		for (MimeType mimetype : ALL_DISPLAYABLE_MIMETYPES_LIST) {
			names.add(mimetype.getDisplayName());
		}
		return names;
	}
}
