/*
 * Turns conflicts, logical changes, local changes and component sync contexts into user-facing
 * label strings, picking a localized message from Messages by numeric kind and type codes and,
 * when asked, escaping angle brackets through html. Conflict items are unwrapped to their
 * ILogicalChange and handed to the logical-change overloads, while move and rename labels both
 * rely on getDescription to classify an old and a new path segment array. The nested
 * ContentDescription totals counts across sync contexts into a SyncStatusDTO and then joins the
 * nonzero counts into one summary line. All methods are static and keep no state of their own;
 * they only read ComponentSyncModel's degraded flags.
 */
package com.ibm.team.filesystem.rcp.core.internal.rest.util;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflict;
import com.ibm.team.filesystem.common.internal.rest.client.sync.FilesystemRestClientDTOsyncFactory;
import com.ibm.team.filesystem.common.internal.rest.client.sync.SyncStatusDTO;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IConflictItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncModel;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

public class LabelsUtil {

    public static final String CONTENT_THREADS_PREFERENCE = "content_threads"; //$NON-NLS-1$
    public static final String AUTO_COMMIT_PREFERENCE = "auto commit"; //$NON-NLS-1$
    public static final boolean AUTO_COMMIT_PREFERENCE_DEFAULT = false;
    public static final String FILESYSTEM_IDE_UI_PLUGIN_ID = "com.ibm.team.filesystem.ide.ui"; //$NON-NLS-1$
    
    /**
     * Picks a heading message from two levels of codes: the item's getType() first and, only when
     * that is 1 and the logical change's kind() is 1, the ILogicalConflict's conflictType().
     * Conflict types 1 through 8 and 10 share one message, 9 has its own, and any other value gets
     * a third.
     */
    public static String getConflictType(IConflictItem conflict, boolean html) {
    	ILogicalChange logicalChange = conflict.getLogicalChange();
    	String type = null;

    	switch (conflict.getType()) {
    	case 1:
    		switch (logicalChange.kind()) {
    		case 1: {
    			// The cast relies on kind() being 1; getConflictInformation, getDetails and
    			// getResolveHint make the same assumption before casting.
    			switch (((ILogicalConflict) logicalChange).conflictType()) {
    			case 1:
    			case 2:
    			case 3:
    			case 4:
    			case 5:
    			case 6:
    			case 7:
    			case 8:
    			case 10:
    				type = Messages.FilesystemHTMLGenerator_111;
    				break;
    			case 9:
    				type = Messages.FilesystemHTMLGenerator_0;
    				break;
    			default:
    				type = Messages.FilesystemHTMLGenerator_112;
    				break;
    			}
    		}
    		}
    		// Reached with type still null when the item type is 1 but kind() is not 1, so such
    		// items share the message used for item type 3.
    		if (type == null)
    			type = Messages.FilesystemHTMLGenerator_113;
    		break;
    	case 2:
    		type = Messages.FilesystemHTMLGenerator_114;
    		break;
    	case 3:
    		type = Messages.FilesystemHTMLGenerator_113;
    		break;
    	default:
    		type = Messages.FilesystemHTMLGenerator_115;
    		break;
    	}

    	return type;
    }

    /**
     * Delegates to the ILogicalChange overload, so both entry points give the same text for the
     * same change.
     */
    public static String getConflictInformation(IConflictItem conflict, boolean mine, boolean html) {
    	return getConflictInformation(conflict.getLogicalChange(), mine, html);
    }
    
    /**
     * Each code maps to a fixed message; where two are given, mine true selects the first of the
     * pair and false the second, and codes with a single message ignore mine. Kinds other than 1,
     * 2 and 3 all get one generic message.
     */
    public static String getConflictInformation(ILogicalChange logicalChange, boolean mine, boolean html) {
    	if (logicalChange.kind() == 1) {
    		ILogicalConflict conflict = (ILogicalConflict) logicalChange;
    		switch (conflict.conflictType()) {
    		case 1:
    			return Messages.FilesystemHTMLGenerator_116;
    		case 2:
    			return mine ? Messages.FilesystemHTMLGenerator_117 : Messages.FilesystemHTMLGenerator_118;
    		case 3:
    			return mine ? Messages.FilesystemHTMLGenerator_119 : Messages.FilesystemHTMLGenerator_120;
    		case 4:
    			return mine ? Messages.FilesystemHTMLGenerator_123 : Messages.FilesystemHTMLGenerator_124;
    		case 5:
    			return mine ? Messages.FilesystemHTMLGenerator_121 : Messages.FilesystemHTMLGenerator_122;
    		case 6:
    			return Messages.FilesystemHTMLGenerator_132;
    		case 7:
    			return mine ? Messages.FilesystemHTMLGenerator_128 : Messages.FilesystemHTMLGenerator_129;
    		case 8:
    			return mine ? Messages.FilesystemHTMLGenerator_130 : Messages.FilesystemHTMLGenerator_131;
    		case 9:
    			return Messages.FilesystemHTMLGenerator_127;
    		case 10:
    			return mine ? Messages.FilesystemHTMLGenerator_125 : Messages.FilesystemHTMLGenerator_126;
    		default:
    			return Messages.FilesystemHTMLGenerator_133;
    		}
    	}
    	// For kinds 2 and 3 the isChangeType tests run in a fixed order and the first that holds
    	// returns, so a change answering true for both 1 and 2 gets the message for 1; reordering
    	// these checks changes the labels.
    	if (logicalChange.kind() == 2) {
    		if (logicalChange.isChangeType(1))
    			return mine ? Messages.FilesystemHTMLGenerator_134 : Messages.FilesystemHTMLGenerator_135;
    		if (logicalChange.isChangeType(2))
    			return mine ? Messages.FilesystemHTMLGenerator_136 : Messages.FilesystemHTMLGenerator_137;
    		if (logicalChange.isChangeType(12))
    			return mine ? Messages.FilesystemHTMLGenerator_138 : Messages.FilesystemHTMLGenerator_139;
    		if (logicalChange.isChangeType(4))
    			return Messages.FilesystemHTMLGenerator_140; 
    		if (logicalChange.isChangeType(8))
    			return mine ? Messages.FilesystemHTMLGenerator_141 : Messages.FilesystemHTMLGenerator_142;
    		if (logicalChange.isChangeType(16))
    			return Messages.FilesystemHTMLGenerator_143;
    		// Reached when none of the listed change types matched.
    		return mine ? Messages.FilesystemHTMLGenerator_144 : Messages.FilesystemHTMLGenerator_145;
    	}
    	if (logicalChange.kind() == 3) {
    		if (logicalChange.isChangeType(1))
    			return mine ? Messages.FilesystemHTMLGenerator_146 : Messages.FilesystemHTMLGenerator_147;
    		if (logicalChange.isChangeType(2))
    			return mine ? Messages.FilesystemHTMLGenerator_148 : Messages.FilesystemHTMLGenerator_149;
    		if (logicalChange.isChangeType(12))
    			return mine ? Messages.FilesystemHTMLGenerator_150 : Messages.FilesystemHTMLGenerator_151;
    		if (logicalChange.isChangeType(4))
    			return mine ? Messages.FilesystemHTMLGenerator_152 : Messages.FilesystemHTMLGenerator_153;
    		if (logicalChange.isChangeType(8))
    			return mine ? Messages.FilesystemHTMLGenerator_154 : Messages.FilesystemHTMLGenerator_155;
    		if (logicalChange.isChangeType(16))
    			return mine ? Messages.FilesystemHTMLGenerator_156 : Messages.FilesystemHTMLGenerator_157;
    		return mine ? Messages.FilesystemHTMLGenerator_158 : Messages.FilesystemHTMLGenerator_159;
    	}
    	return Messages.FilesystemHTMLGenerator_160;
    }

    /**
     * Both resource helpers escape the returned path text only when html is true.
     */
    public static String getConflictLocalResource(IConflictItem conflict, boolean html, IProgressMonitor monitor) {
    	return html(conflict.getLocalPath(monitor), html);
    }

    public static String getConflictAcceptedResource(IConflictItem conflict, boolean html, IProgressMonitor monitor) {
    	return html(conflict.getFullPath(true, monitor), html);
    }


    public static String getDetails(IConflictItem conflictItem, boolean mine, boolean html) {
        return getDetails(conflictItem.getLogicalChange(), mine, html);
    }

    /**
     * On the mine side only a conflict (kind 1) can report anything, through
     * isSelectedModificationChange; for other kinds both flags stay false and the result is the
     * empty string. On the other side isModificationChange is asked of any kind, with 27 feeding
     * the properties flag and 4 the content flag.
     */
    public static String getDetails(ILogicalChange logicalChange, boolean mine, boolean html) {
        boolean properties = false;
        boolean content = false;
        if (mine) {
            if (logicalChange.kind() == 1) {
                ILogicalConflict conflict = (ILogicalConflict) logicalChange;
                properties = conflict.isSelectedModificationChange(27);
                content = conflict.isSelectedModificationChange(4);
            }
        } else {
            properties = logicalChange.isModificationChange(27);
            content = logicalChange.isModificationChange(4);
        }
        return formatDetails(properties, content, html);
    }

    /**
     * Both flags give the combined message, a single flag gives its own message, and neither gives
     * the empty string, which html passes through unchanged.
     */
    private static String formatDetails(boolean properties, boolean content, boolean html) {
        String details = ""; //$NON-NLS-1$
        if (properties && content)
            details = Messages.FilesystemHTMLGenerator_162;
        else if (properties)
            details = Messages.FilesystemHTMLGenerator_163;
        else if (content)
            details = Messages.FilesystemHTMLGenerator_164;
        return html(details, html);
    }

    /**
     * Answers in two passes over change.getType(): the first handles codes whose message needs
     * only the changed item's own name, the second handles 8 and 9, 40, 41, whose message depends
     * on where the item came from. Any other code falls through to the generic message bound with
     * the current name.
     */
    public static String getLocalChangeInformation(ILocalChange change, boolean html) {

        // handle generic cases
        switch(change.getType()) {
            case 1:
            case 32:
            case 33:
                return html(NLS.bind(Messages.FilesystemHTMLGenerator_173, change.getPath().getName()), html);
            case 2:
                return html(NLS.bind(Messages.FilesystemHTMLGenerator_171, change.getPath().getName()), html);
            case 4:
                return html(NLS.bind(Messages.FilesystemHTMLGenerator_172, change.getPath().getName()), html);
        }

        // handle move/renames
        switch(change.getType()) {
            case 8: {
                // The counterpart's path is treated as the earlier location and getResultingPath
                // as the new one; both must have at least one segment, since the last segment is
                // read without a length check.
                String[] pathHint = change.getCounterpart().getPath().segments();
                String[] newPathHint = change.getResultingPath().segments();
                String oldName = pathHint[pathHint.length -1];
                // getDescription returns only 1, 2 or 3, so one of the cases below returns for
                // every input.
                int type = getDescription(pathHint, newPathHint);
                
                switch (type) {
                    case 1: /* move */
                        return html(NLS.bind(Messages.FilesystemHTMLGenerator_165, ComponentSyncUtil.toString(pathHint, true)), html);
                    case 2: /* rename */
                        return html(NLS.bind(Messages.FilesystemHTMLGenerator_166, oldName), html);
                    case 3: /* move and rename */
                        return html(NLS.bind(Messages.FilesystemHTMLGenerator_167, ComponentSyncUtil.toString(pathHint, true), oldName), html);
                }
                
                return html(NLS.bind(Messages.FilesystemHTMLGenerator_174, change.getPath().getName()), html);
            }
            case 9:
            case 40:
            case 41: {
                // Same classification as code 8, but codes 9, 40 and 41 draw from their own
                // messages, FilesystemHTMLGenerator_168 to _170.
                String[] pathHint = change.getCounterpart().getPath().segments();
                String[] newPathHint = change.getResultingPath().segments();
                String oldName = pathHint[pathHint.length -1];
                int type = getDescription(pathHint, newPathHint);
                
                switch (type) {
                    case 1: /* move */
                        return html(NLS.bind(Messages.FilesystemHTMLGenerator_168, ComponentSyncUtil.toString(pathHint, true)), html);
                    case 2: /* rename */
                        return html(NLS.bind(Messages.FilesystemHTMLGenerator_169, oldName), html);
                    case 3: /* move and rename */
                        return html(NLS.bind(Messages.FilesystemHTMLGenerator_170, ComponentSyncUtil.toString(pathHint, true), oldName), html);
                }
                
                return html(NLS.bind(Messages.FilesystemHTMLGenerator_174, change.getPath().getName()), html);
            }
        }

        return html(NLS.bind(Messages.FilesystemHTMLGenerator_174, change.getPath().getName()), html);
    }

    /**
     * Switch used throughout the class: the string comes back untouched when html is false.
     */
    static String html(String string, boolean html) {
        return html? html(string) : string;
    }

    /**
     * Replaces each < with &lt; and each > with &gt;; every other character stays as it is.
     * Calling it with null throws NullPointerException from String.replace.
     */
    public static String html(String string) {
        return string.replace("<", "&lt;").replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    /**
     * Builds a resolution hint by joining a conflict-specific lead message with shared fragments
     * for structure, for content with multiple resolutions, and for applying to another component.
     * Example: conflictType 4 yields _96 + _86 + _185. Item types other than 1, 2 and 3, or item
     * type 1 with kind() other than 1, leave the result empty.
     */
    public static String getResolveHint(IConflictItem conflict, boolean html) {
    	String result = ""; //$NON-NLS-1$
    	
    	ILogicalChange logicalChange = conflict.getLogicalChange();
    	// Only read for conflictType 1, where a file item gets the extra _89 text appended.
    	boolean fileChange = logicalChange.item() instanceof IFileItemHandle;

    	String structureResolution = Messages.FilesystemHTMLGenerator_85;
    	String contentMultipleResolution = Messages.FilesystemHTMLGenerator_86;
    	String applyToOtherComponentResolution = Messages.FilesystemHTMLGenerator_185;
    	
    	switch (conflict.getType()) {
    	case 1:
    		switch (logicalChange.kind()) {
    		case 1: {
    			switch (((ILogicalConflict) logicalChange).conflictType()) {
    			case 1:
    				result = Messages.FilesystemHTMLGenerator_88 + structureResolution;
    				if (fileChange)
    					result += Messages.FilesystemHTMLGenerator_89;
    				break;
    			case 2:
    				result = Messages.FilesystemHTMLGenerator_91 + structureResolution + applyToOtherComponentResolution;
    				break;
    			case 3:
    				result = Messages.FilesystemHTMLGenerator_90 + structureResolution + applyToOtherComponentResolution;
    				break;
    			case 4:
    				result = Messages.FilesystemHTMLGenerator_96 + contentMultipleResolution + applyToOtherComponentResolution;
    				break;
    			case 5:
    				result = Messages.FilesystemHTMLGenerator_94 + contentMultipleResolution + applyToOtherComponentResolution;
    				break;
    			case 6:
    				result = Messages.FilesystemHTMLGenerator_97 + contentMultipleResolution;
    				break;
    			case 7:
    				result = Messages.FilesystemHTMLGenerator_95 + structureResolution;
    				break;
    			case 8:
    				result = Messages.FilesystemHTMLGenerator_93 + contentMultipleResolution + applyToOtherComponentResolution;
    				break;
    			case 9:
    				result = Messages.FilesystemHTMLGenerator_87;
    				break;
    			case 10:
    				result = Messages.FilesystemHTMLGenerator_92 + contentMultipleResolution + applyToOtherComponentResolution;
    				break;
    			case 11:
    				result = Messages.FilesystemHTMLGenerator_184;
    				break;
    			default:
    				result = Messages.FilesystemHTMLGenerator_98;
    				break;
    			}
    		}
    		}
    		break;
    	case 2:
    		result = Messages.FilesystemHTMLGenerator_100;
    		break;
    	case 3:
    		result = Messages.FilesystemHTMLGenerator_99;
    		break;
    	}
    	return result;
    }
    
    /**
     * Classifies a path change from the old and new segment arrays as 1, 2 or 3. A matching last
     * segment returns 1 whatever the parents are; otherwise 2 if both arrays have the same length
     * and equal parent segments, else 3. Examples: [a, b, x] to [a, c, x] gives 1; [a, x] to [a,
     * y] gives 2; [a, x] to [b, c, y] gives 3 because the lengths differ. An empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int getDescription(String[] pathHint, String[] newPathHint) {
        String oldName = pathHint[pathHint.length - 1];
        String newName = newPathHint[newPathHint.length - 1];

        boolean sameName = oldName.equals(newName);

        boolean sameLocation = false;
        if (pathHint.length == newPathHint.length) {
            sameLocation = true;
            // Stops before the last index because the names were compared already; only parent
            // segments decide the location.
            for (int i= 0; i < pathHint.length - 1; i++) {
                if (!pathHint[i].equals(newPathHint[i])) {
                    sameLocation = false;
                    break;
                }
            }
        }
        
        // sameName is tested first, so identical paths also return 1.
        if (sameLocation || sameName) {
            if (sameName)
                return 1;
            return 2;
        }

        return 3;
    }

    /**
     * Text for a summary line over a set of sync contexts: getSyncStatus totals the counts, and
     * the getChangesCountDescription overloads render the nonzero counts in a fixed order.
     */
    public static class ContentDescription {

        public static final String NO_CONTEXT = ""; //$NON-NLS-1$

        /**
         * An empty array returns NO_CONTEXT at once without counting, so noChangesMessage has no
         * effect in that case.
         */
        public static String getDescription(IComponentSyncContext[] contexts, boolean noChangesMessage) {
            if(contexts.length == 0){
                return noContextsDescription();
            }
            return getChangesCountDescription(contexts, noChangesMessage);
        }

        public static String noContextsDescription() {
            return NO_CONTEXT;
        }

        /**
         * A count of 1 uses a singular message and larger counts bind the number into a plural
         * one; zero counts are left out. Example: 2 baselines and 1 change give
         * LocalConfiguration_7 bound with 2, then " + ", then LocalConfiguration_10. With both
         * zero the result is empty unless noChangesMessage asks for LocalConfiguration_12.
         */
        public static String getChangesCountDescription(int nBaselines, int nChanges, boolean noChangesMessage) {
            String result= ""; //$NON-NLS-1$
            boolean addSep= false;

            if (nBaselines != 0) {
                result += (nBaselines == 1 ? Messages.LocalConfiguration_6 : NLS.bind(Messages.LocalConfiguration_7, nBaselines));
                addSep= true;
            }
            if (nChanges != 0) {
                if (addSep)
                    result += (nBaselines != 0 ? " + " : ", "); //$NON-NLS-1$ //$NON-NLS-2$

                result += (nChanges == 1 ? Messages.LocalConfiguration_10 : NLS.bind(Messages.LocalConfiguration_11, nChanges));
                addSep= true;
            }

            if (noChangesMessage && result.length() == 0)
                result= Messages.LocalConfiguration_12;

            return result;
        }

        /**
         * Appends parts in this order, each only when nonzero: degraded notice, local, incoming
         * baselines, incoming, outgoing baselines, outgoing, conflicts, collisions, component
         * changes. A change count right after its own baseline count is joined by " + ", other
         * parts by ", ". Example: nIncomingBaselines 1, nIncoming 3, nConflict 2 gives
         * LocalConfiguration_16, " + ", LocalConfiguration_21 bound with 3, ", ",
         * LocalConfiguration_31 bound with 2.
         */
        public static String getChangesCountDescription(int nLocal, int nIncomingBaselines, int nIncoming, int nOutgoingBaselines, int nOutgoing, int nConflict,
                int nCollision, int nComponentChanges, boolean noChangesMessage) {
            String result= ""; //$NON-NLS-1$
            boolean addSep= false;

            // The degraded flags are static fields read at each call, so the notice leads the text
            // whenever either is set, even with every count zero, and then the no-changes message
            // at the end is not used.
            if (ComponentSyncModel.DEGRADED_NOCHANGES || ComponentSyncModel.DEGRADED_NOWORKITEMS) {
                result += Messages.LocalConfiguration_39;
                addSep= true;
            }

            if (nLocal != 0) {
                result += NLS.bind(Messages.LocalConfiguration_14, nLocal);
                addSep= true;
            }
            if (nIncomingBaselines != 0) {
                if (addSep)
                    result += ", "; //$NON-NLS-1$
                result += (nIncomingBaselines == 1 ? Messages.LocalConfiguration_16 : NLS.bind(Messages.LocalConfiguration_17, nIncomingBaselines));
                addSep= true;
            }
            if (nIncoming != 0) {
                if (addSep)
                    result += (nIncomingBaselines != 0 ? " + " : ", "); //$NON-NLS-1$ //$NON-NLS-2$

                result += (nIncoming == 1 ? Messages.LocalConfiguration_20 : NLS.bind(Messages.LocalConfiguration_21, nIncoming));
                addSep= true;
            }
            if (nOutgoingBaselines != 0) {
                if (addSep)
                    result += ", "; //$NON-NLS-1$

                result += (nOutgoingBaselines == 1 ? Messages.LocalConfiguration_23 : NLS.bind(Messages.LocalConfiguration_24, nOutgoingBaselines));
                addSep= true;
            }
            if (nOutgoing != 0) {
                if (addSep)
                    result += (nOutgoingBaselines != 0 ? " + " : ", "); //$NON-NLS-1$ //$NON-NLS-2$

                result += (nOutgoing == 1 ? Messages.LocalConfiguration_27 : NLS.bind(Messages.LocalConfiguration_28, nOutgoing));
                addSep= true;
            }
            if (nConflict != 0) {
                if (addSep)
                    result += ", "; //$NON-NLS-1$

                result += (nConflict == 1 ? Messages.LocalConfiguration_30 : NLS.bind(Messages.LocalConfiguration_31, nConflict));
                addSep= true;
            }
            if (nCollision != 0) {
                if (addSep)
                    result += ", "; //$NON-NLS-1$

                result += (nCollision == 1 ? Messages.LocalConfiguration_33 : NLS.bind(Messages.LocalConfiguration_34, nCollision));
                addSep= true;
            }

            if (nComponentChanges != 0) {
                if (addSep)
                    result += ", "; //$NON-NLS-1$

                result += (nComponentChanges == 1 ? Messages.LocalConfiguration_36 : NLS.bind(Messages.LocalConfiguration_37, nComponentChanges));
                addSep= true;
            }

            if (noChangesMessage && result.length() == 0)
                result= Messages.LocalConfiguration_38;

            return result;
        }

        /**
         * Totals the contexts through getSyncStatus and formats them with the count overload, so
         * both paths share one ordering of fields.
         */
        public static String getChangesCountDescription(IComponentSyncContext[] contexts, boolean noChangesMessage) {
            SyncStatusDTO status = getSyncStatus(contexts);
            return getChangesCountDescription(status.getNLocal(), status.getNIncomingBaselines(),
                    status.getNIncoming(), status.getNOutgoingBaselines(),
                    status.getNOutgoing(), status.getNConflict(), status.getNCollision(),
                    status.getNComponentChanges(), noChangesMessage);
        }

    
        /**
         * Walks every context once, sums into local counters, then copies the totals into a
         * SyncStatusDTO made by the factory. An empty array yields a status with every count zero.
         */
        public static SyncStatusDTO getSyncStatus(IComponentSyncContext[] contexts) {
            int nIncoming = 0;
            int nIncomingBaselines = 0;
            int nComponentChanges = 0;
            
            int nOutgoingBaselines= 0;
            int nOutgoing = 0;

            int nLocal = 0;
    
            int nConflict = 0;
            int nCollision = 0;
    
            for (int i= 0; i < contexts.length; i++) {
                IComponentSyncContext context = contexts[i];
                int type = context.getType();
                // Incoming activities and baselines are counted for every context type except 1.
                if (type != 1) {
                    nIncoming += context.getIncomingActivitySource().getActivities().size();
                    nIncomingBaselines+= context.getIncomingActivitySource().getBaselines().size();
                }
                
                // Each context of type 3, 4, 5 or 6 adds exactly one component change, however
                // many activities it has.
                if (type == 3
                    || type == 4
                    || type == 5
                    || type == 6)
                    nComponentChanges++;
    
                nOutgoingBaselines += context.getOutgoingActivitySource().getBaselines().size();
                List outgoing = context.getOutgoingActivitySource().getActivities();
                nOutgoing += outgoing.size();
    
                // Local changes are left out for a context whose local change source is both in
                // auto-checkin mode and armed; otherwise all of its local changes are added.
                if (context.getLocalChangeSource().getAutoCheckinMode() && context.getLocalChangeSource().isAutoCheckinArmed())
                    ; // not considered
                else
                    nLocal += context.getLocalChangeSource().getLocalChanges().size();
    
                // nConflict counts the outgoing source's conflict items, while the loop below
                // counts outgoing activities for which hasConflict is true as collisions, one per
                // such activity.
                nConflict += context.getOutgoingActivitySource().getConflictItems().size();
                Iterator iOutgoing = outgoing.iterator();
                while (iOutgoing.hasNext()) {
                    IRemoteActivity activity= (IRemoteActivity) iOutgoing.next();
                    if (context.hasConflict(activity))
                        nCollision++;
                }
            }
            
            SyncStatusDTO status = FilesystemRestClientDTOsyncFactory.eINSTANCE.createSyncStatusDTO();
            status.setNCollision(nCollision);
            status.setNComponentChanges(nComponentChanges);
            status.setNConflict(nConflict);
            status.setNIncoming(nIncoming);
            status.setNIncomingBaselines(nIncomingBaselines);
            status.setNLocal(nLocal);
            status.setNOutgoing(nOutgoing);
            status.setNOutgoingBaselines(nOutgoingBaselines);
            
            return status;
        }

    }

    /**
     * Builds a decoration for a moved or renamed item from its old and new segments; since
     * getDescription returns only 1, 2 or 3, one of the cases always appends text.
     */
    public static String getTextDecoration(String[] pathHint, String[] newPathHint) {
        String decoratedText = ""; //$NON-NLS-1$
        int type = getDescription(pathHint, newPathHint);
        String oldName = pathHint[pathHint.length - 1];
        switch (type) {
        case 1: /* move */
            // A single old segment means no parent folder, so LabelUtil_Decorator_4 is bound in
            // place of a path. Example: [x] to [a, x] has the same name, gives 1, and takes this
            // branch.
            if (pathHint.length == 1) // in root folder
                decoratedText += NLS.bind(Messages.LabelUtil_Decorator_1, Messages.LabelUtil_Decorator_4);
            else
                decoratedText += NLS.bind(Messages.LabelUtil_Decorator_1, ComponentSyncUtil.toString(pathHint, true));
            break;
        case 2: /* rename */
            decoratedText += NLS.bind(Messages.LabelUtil_Decorator_2, oldName);
            break;
        case 3: /* move and rename */
            // Same root handling as the move case, with the old name bound as the second argument.
            if (pathHint.length == 1) // in root folder
                decoratedText += NLS.bind(Messages.LabelUtil_Decorator_3, Messages.LabelUtil_Decorator_4, oldName);
            else
                decoratedText += NLS.bind(Messages.LabelUtil_Decorator_3, ComponentSyncUtil.toString(pathHint, true), oldName);
            break;
        }
        return decoratedText;
    }

}
