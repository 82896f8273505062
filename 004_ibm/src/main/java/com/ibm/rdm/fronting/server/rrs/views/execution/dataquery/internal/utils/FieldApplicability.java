/*
 * Encodes where a field applies as bit flags packed into one int, so a mask can combine several
 * flags with bitwise OR. Each predicate ANDs the mask with one flag, or with a union of flags, and
 * reports whether any bit remains set.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils;

public class FieldApplicability {

	private static final int Reusable               = 0x01;
	public static final int  Resource               = 0x02;
	private static final int ArtifactResource       = 0x04;
	public static final int  BindingResource        = 0x08;
	public static final int  BindingContainer       = 0x10;
	public static final int  Link                   = 0x20;
	public static final int  Link_Incoming          = 0x40;
	public static final int  Link_Outgoing          = 0x80;
	private static final int ALL                    = 0xFF;

	// flag combinations
	public static final int	 ArtifactResourceReusable = ArtifactResource | Reusable;
	/**
	 * ALL covers the eight flag bits, so this is 0xFF - 0x01 = 0xFE, which is every flag except
	 * Reusable.
	 */
	public static final int	 NotReusable            = ALL - Reusable;
	
	public static boolean reusable( int nApplicability )
		{
		if( (nApplicability & Reusable) > 0 )
			return true;
		return false;
		}

	public static boolean artifact( int nApplicability )
		{
		if( (nApplicability & ArtifactResource) > 0 )
			return true;
		return false;
		}

	public static boolean binding( int nApplicability )
		{
		// Either binding bit is enough, e.g. 0x10 & (0x08 | 0x10) = 0x10 > 0 gives true.
		if( (nApplicability & (BindingResource | BindingContainer)) > 0 )
			return true;
		return false;
		}
	
	public static boolean link( int nApplicability )
		{
		// Any of the three link bits counts, so a mask with only Link_Incoming (0x40) is still a
		// link.
		if( (nApplicability & (Link | Link_Incoming | Link_Outgoing)) > 0 )
			return true;
		return false;
		}

	public static boolean linkIncoming( int nApplicability )
		{
		if( (nApplicability & Link_Incoming) > 0 )
			return true;
		return false;
		}

	public static boolean linkOutgoing( int nApplicability )
		{
		if( (nApplicability & Link_Outgoing) > 0 )
			return true;
		return false;
		}
	}
