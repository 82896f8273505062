package com.ibm.team.repository.common.serialize.internal;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.serialize.ISerializer2;
import com.ibm.team.repository.common.serialize.IURISerializer;
import com.ibm.team.repository.common.transport.HttpUtil;

import org.eclipse.emf.ecore.EObject;

/**
 * Base of the serializers: the media type, whether to pretty-print, the URI serializer for
 * references, and the rules shared by the formats.
 */
public abstract class AbstractSerializer implements ISerializer2 {

    /**
     * These are fixed at construction; subclasses read the fields directly.
     */
    protected final HttpUtil.MediaType _mediaType;
    protected final boolean _pretty;
    protected final IURISerializer _uriSerializer;

    protected AbstractSerializer(HttpUtil.MediaType mediaType, boolean pretty, IURISerializer uriSerializer) {
        _mediaType = mediaType;
        _pretty = pretty;
        _uriSerializer = uriSerializer;
    }

    /**
     * Whether the output is pretty-printed (indented, one value per line).
     */
    protected boolean format() {
        return _pretty;
    }

    /**
     * A full item is written as its handle where the model expects a handle (a reference to an
     * item, not a contained item): that is, where the expected type is not an item type.
     */
    protected boolean shouldMorphItemToHandle(EObject object, Class expectedType) {
        // With a null expected type nothing is known of the slot, so the item is written in full.
        // An item in a slot typed IItem or a subtype also stays whole.
        return object instanceof IItem && expectedType != null && !IItem.class.isAssignableFrom(expectedType);
    }

    protected EObject morphItemToHandle(EObject object) {
        // Precondition: the object is an IItem, as shouldMorphItemToHandle checks, and its handle
        // must itself be an EObject for the cast.
        return (EObject) ((IItem) object).getItemHandle();
    }

    /**
     * The text made safe for an HTML page when asked (&amp;, &lt;, &gt;, quotes become character
     * entities), as exception messages may be shown by a browser; null stays null.
     */
    protected String encode(String text, boolean escapeMarkup) {
        if (text == null || !escapeMarkup) {
            return text;
        }
        // This leaves room for a few entities without growing; a 10-character text gets capacity
        // 26.
        StringBuilder b = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            // Each character is replaced on its own, so an existing "&amp;" becomes "&amp;amp;";
            // encode a text only once.
            case '&':
                b.append("&amp;"); //$NON-NLS-1$
                break;
            case '<':
                b.append("&lt;"); //$NON-NLS-1$
                break;
            case '>':
                b.append("&gt;"); //$NON-NLS-1$
                break;
            case '"':
                b.append("&quot;"); //$NON-NLS-1$
                break;
            case '\'':
                b.append("&#39;"); //$NON-NLS-1$
                break;
            default:
                b.append(c);
            }
        }
        return b.toString();
    }
}
