package com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer;

import com.hp.hpl.jena.datatypes.xsd.impl.XSDBaseStringType;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.Literal;

/**
 * Base for transformers that rewrite a link-direction URI binding into a literal "in" or "out".
 */
public abstract class LinkDirTransformer implements ViewQuerySolutionTransformer {

	/**
	 * IN and OUT are shared instances reused by every transformed binding, so changing one alters
	 * all of them.
	 */
	protected static Literal IN = new Literal();
	static {
		IN.setContent("in"); //$NON-NLS-1$
		IN.setDatatype(XSDBaseStringType.XSDstring.getURI());
	}
	
	protected static Literal OUT = new Literal();
	static {
		OUT.setContent("out"); //$NON-NLS-1$
		OUT.setDatatype(XSDBaseStringType.XSDstring.getURI());
	}
	
	private static final String SUBJECT = "#subject"; //$NON-NLS-1$

	private static final String OBJECT = "#object"; //$NON-NLS-1$
	
	/**
	 * Replaces from target/source with in/out
	 * @param swapDir - value when the URIs are swapped
	 * @param dirBinding - input binding 
	 * @return - the same binding, holding an in/out literal if it had a URI
	 */
	protected Binding transformBinding(boolean swapDir, Binding dirBinding) {	
		
		String dirUrl = dirBinding.getUri();
		if (dirUrl != null) {
			String subObj = swapDir ? SUBJECT : OBJECT;
			Literal dir;
			if (dirUrl.endsWith(subObj)) {
					dir = IN;
			} else {
				dir = OUT;
			} 
			dirBinding.setBindingType(Binding.BINDING_TYPE.LITERAL);
			dirBinding.setUri(null);
			dirBinding.setLiteral(dir);
		}
		return dirBinding;
	}
	
}
