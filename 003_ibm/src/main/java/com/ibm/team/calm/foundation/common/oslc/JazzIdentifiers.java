/*
 * Holds shared identifier constants: Property values that pair a namespace string with a local
 * name, plus a few plain strings, for compact rendering, tracked resource sets and access control.
 * The class has no methods or instance state. Each constant is public static final and is created
 * once when the class loads. Code elsewhere reads the constants directly instead of rebuilding the
 * same namespace and name pairs. Two constants in the access-control group are built from a single
 * name with no namespace, and three change-event types are plain strings rather than Property
 * values.
 */
package com.ibm.team.calm.foundation.common.oslc;

import com.ibm.team.calm.foundation.common.Property;

/**
 * Adding an identifier means adding another static final constant here; existing values are fixed
 * for the life of the class.
 */
public class JazzIdentifiers {

    // ******************************
    // Ids for Compact Rendering
    // ******************************

    public static final Property COMPACT_RENDERING      = new Property( "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "CompactRendering" ); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Each compact-rendering property repeats the same presentation namespace literal rather than
     * sharing one constant. Changing that namespace therefore means editing every line in this
     * group, including COMPACT_RENDERING.
     */
    public static final Property PROPERTY_CR_ABBREVIATION  = new Property( "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/","abbreviation" ); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * The second constructor argument is the local name, used verbatim. Renaming the Java constant
     * leaves the identifier itself unchanged.
     */
    public static final Property PROPERTY_CR_ICON          = new Property( "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/","icon" ); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * The small and large preview properties differ only in their local name; both sit in the same
     * namespace as the icon and abbreviation.
     */
    public static final Property PROPERTY_CR_SMALL_PREVIEW = new Property( "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/","smallPreview" ); //$NON-NLS-1$ //$NON-NLS-2$
    public static final Property PROPERTY_CR_LARGE_PREVIEW = new Property( "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/","largePreview" ); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * The local names here keep their underscores (preferred_width, preferred_height), unlike the
     * camelCase names above. They must be matched exactly as written.
     */
    public static final Property PROPERTY_CR_PREFERRED_WIDTH = new Property( "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/","preferred_width" ); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Height is paired with width at 18; both are looked up by exact local name within the shared
     * presentation namespace.
     */
    public static final Property PROPERTY_CR_PREFERRED_HEIGHT = new Property( "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/","preferred_height" ); //$NON-NLS-1$ //$NON-NLS-2$
    
    // ******************************
    // Ids for Tracked Resource Set
    // ******************************

    public static final Property TRACKED_RESOURCE_SET_RESOURCE                                  = new Property( "http://galbenia.net/ns/trs#", "TrackedResourceSet" );  public static final Property TRS_PROPERTY_BASE                               = new Property( "http://galbenia.net/ns/trs#", "base" );                public static final Property TRS_PROPERTY_CHANGE_LOG                        = new Property( "http://galbenia.net/ns/trs#", "changeLog" );           public static final Property TRS_BASE_PROPERTY_CUTOFF_EVENT                = new Property( "http://galbenia.net/ns/trs#", "cutoffEvent" );         public static final Property TRS_BASE_PROPERTY_NEXT_PAGE                    = new Property( "http://galbenia.net/ns/trs#", "nextPage" );            public static final Property CHANGE_LOG_PROPERTY_CHANGES                    = new Property( "http://galbenia.net/ns/trs#", "changes" );             public static final Property CHANGE_LOG_PROPERTY_PREVIOUS                   = new Property( "http://galbenia.net/ns/trs#", "previous" );           public static final Property CHANGE_EVENT_PROPERTY_CHANGED                  = new Property( "http://galbenia.net/ns/trs#", "changed" );             public static final Property CHANGE_EVENT_PROPERTY_ORDER                    = new Property( "http://galbenia.net/ns/trs#", "order" );               public static final String CHANGE_EVENT_TYPE_CREATION                     = "http://galbenia.net/ns/trs#Creation";                                public static final String CHANGE_EVENT_TYPE_MODIFICATION                 = "http://galbenia.net/ns/trs#Modification";                            public static final String CHANGE_EVENT_TYPE_DELETION                     = "http://galbenia.net/ns/trs#Deletion";

    // ******************************
    // Ids for Access Control
    // ******************************
    public static final Property PROPERTY_ACCESS_CONTROL          = new Property( "http://galbenia.net/ns/acp#", "accessControl" );   public static final Property ACCESS_CONTROL_PROPERTY_AUTHORIZED     = new Property( "http://galbenia.net/ns/acp#", "authorized" );      public static final Property ACCESS_CONTROL_PARAM_USER_ID             = new Property( "user_id" );                                            public static final String LQE_USER_AGENT                                 = "LQE/1.0";                                                            public static final Property USER_AGENT                               = new Property("User Agent");                                         public static final String LQE_PATH_SEGMENT = "lqe";                                                                      public static final Property LQE_PATH_SEGMENT_PARAMETER               = new Property("LQEPathSegment");
    
}
