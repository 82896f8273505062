/*
 * Static string helpers: a blank test, UTF-8 byte-length truncation with named size classes, a
 * serializer that renders repository values and containers as readable text, and delimited
 * joining. The truncate overloads all funnel into the private byte-array version: XMLString input
 * is reduced to plain text, named types map to byte limits, and the text is encoded as UTF-8
 * before it is cut. serialize recurses through arrays, maps and collections and renders known
 * repository types by their ids.
 */
package com.ibm.rqm.service.util;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StringUtils
{
    private static final String UTF8_CHARSET = "UTF-8";

    /**
     * The private constructor blocks instantiation; every member is static.
     */
    private StringUtils() {
    }

    /**
     * Whitespace-only strings count as empty, as does null.
     */
    public static boolean isEmpty(String strValue) {
        if ((strValue == null) || (strValue.trim().length() == 0)) {
            return true;
        }
        return false;
    }

    /**
     * Named size classes map to byte limits: "string" 32768, "mediumString" 1000, "smallString"
     * 250; any other type returns an empty string instead of the text.
     */
    public static String truncate(XMLString xml, String type) {
        if ("string".equals(type))
            return truncate(xml, 32768L);
        if ("mediumString".equals(type))
            return truncate(xml, 1000L);
        if ("smallString".equals(type)) {
            return truncate(xml, 250L);
        }
        return "";
    }

    public static String truncate(XMLString xml, long maxBytes) {
        // A null XMLString becomes "", so this overload never returns null.
        return truncate(xml != null ? xml.getPlainText() : "", maxBytes);
    }

    /**
     * Same mapping as the XMLString overload; a null text with a known type returns null, while an
     * unknown type returns "".
     */
    public static String truncate(String text, String type) {
        if ("string".equals(type))
            return truncate(text, 32768L);
        if ("mediumString".equals(type))
            return truncate(text, 1000L);
        if ("smallString".equals(type)) {
            return truncate(text, 250L);
        }
        return "";
    }

    public static String truncateSmall(String text) {
        return truncate(text, 250L);
    }

    public static String truncateMedium(String text) {
        return truncate(text, 1000L);
    }

    public static String truncateLarge(String text) {
        return truncate(text, 32768L);
    }

    /**
     * Limits count UTF-8 bytes, not characters, so non-ASCII text keeps fewer characters than
     * maxBytes.
     */
    public static String truncate(String text, long maxBytes) {
        if (text == null) {
            return null;
        }
        try {
            return truncate(text.getBytes("UTF-8"), maxBytes);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * When the input is too long, the cut starts at maxBytes and moves back past UTF-8
     * continuation bytes (10xxxxxx) so no character is split. Example: "aé" encodes as 61 C3 A9;
     * with maxBytes 2, byte 2 is a continuation so the cut moves to 1, byte 1 is a lead byte, and
     * the result is "a".
     */
    private static String truncate(byte[] bytes, long maxBytes) {
        String result = null;
        try {
            if (bytes.length > maxBytes) {
                int cut = (int) maxBytes;
                // bytes[cut] is in range because this branch runs only when the array is longer
                // than maxBytes.
                while (cut > 0 && (bytes[cut] & 0xC0) == 0x80) {
                    cut--;
                }
                byte[] truncatedBytes = new byte[cut];
                System.arraycopy(bytes, 0, truncatedBytes, 0, cut);
                result = new String(truncatedBytes, "UTF-8");
            } else {
                result = new String(bytes, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }

        return result;
    }

    /**
     * Type checks run in order and the first match wins; null gives "<null>".
     */
    public static String serialize(Object object) {
        if (object != null) {
            // Arrays, maps and collections render as bracketed, comma-separated lists of their
            // serialized elements, e.g. int[]{1,2} gives "[1, 2]"; map entries appear as key=value
            // in the map's own iteration order.
            if (object.getClass().isArray()) {
                StringBuilder arrayString = new StringBuilder();
                arrayString.append("[");
                int arrayLength = Array.getLength(object);
                int arrayIndex = 0;
                while (arrayIndex < arrayLength) {
                    arrayString.append(serialize(Array.get(object, arrayIndex)));
                    if (arrayIndex + 1 < arrayLength)
                        arrayString.append(", ");
                    ++arrayIndex;
                }
                arrayString.append("]");
                return arrayString.toString();
            }
            if (object instanceof Map) {
                StringBuilder mapString = new StringBuilder();
                mapString.append("[");
                Map<?, ?> map = (Map) object;
                Iterator<?> keyIterator = map.keySet().iterator();
                while (keyIterator.hasNext()) {
                    Object key = keyIterator.next();
                    mapString.append(serialize(key));
                    mapString.append("=");
                    mapString.append(serialize(map.get(key)));
                    if (keyIterator.hasNext())
                        mapString.append(", ");
                }
                mapString.append("]");
                return mapString.toString();
            }
            if (object instanceof Collection) {
                StringBuilder collectionString = new StringBuilder();
                collectionString.append("[");
                Iterator<?> collectionIterator = ((Collection) object).iterator();
                while (collectionIterator.hasNext()) {
                    collectionString.append(serialize(collectionIterator.next()));
                    if (collectionIterator.hasNext())
                        collectionString.append(", ");
                }
                collectionString.append("]");
                return collectionString.toString();
            }
            if (object instanceof UUID) {
                return ((UUID) object).getUuidValue();
            }
            if (object instanceof Date) {
                // Dates are rendered as epoch milliseconds.
                return serialize(((Date) object).getTime());
            }
            if (object instanceof IType) {
                IType type = (IType) object;
                return type.getNamespaceURI() + "#" + type.getName();
            }
            if (object instanceof Content) {
                Content content = (Content) object;
                return "Content (" + serialize(content.getContentId()) + ")";
            }
            if (object instanceof IConfiguration) {
                IConfiguration configuration = (IConfiguration) object;
                // Configurations are labelled Baseline or Stream by isBaseline, followed by the
                // item id and the quoted name.
                if (configuration.isBaseline()) {
                    return "Baseline (" + serialize(configuration.getItemId()) + " '" + serialize(configuration.getName()) + "')";
                }
                return "Stream (" + serialize(configuration.getItemId()) + " '" + serialize(configuration.getName()) + "')";
            }

            if (object instanceof IItemHandle) {
                IItemHandle itemHandle = (IItemHandle) object;
                return serialize(itemHandle.getItemType()) + " (" + serialize(itemHandle.getItemId()) + ")";
            }
            if (object instanceof Helper) {
                Helper helper = (Helper) object;
                return serialize(helper.getHelperType()) + " (" + serialize(helper.getInternalId()) + ")";
            }

            // The fallback uses toString; a result that is blank after trimming becomes "<empty>"
            // so it stays visible in output.
            String string = String.valueOf(object);
            if (string.trim().isEmpty())
                return "<empty>";
            return string;
        }

        return "<null>";
    }

    /**
     * Copies the array into a list and delegates, e.g. {"a","b"} with "," gives "a,b".
     */
    public static String createDelimitedList(String[] items, String delimeter) {
        List<String> strings = new ArrayList<>();
        for (String text : items) {
            strings.add(text);
        }
        return createDelimitedList(strings, delimeter);
    }

    /**
     * The delimiter goes only between elements, never after the last, and an empty list gives "".
     */
    public static String createDelimitedList(List<? extends Object> items, String delimeter) {
        StringBuilder builder = new StringBuilder();
        Iterator<? extends Object> iterator = items.iterator();
        while (iterator.hasNext()) {
            builder.append(iterator.next().toString());
            if (iterator.hasNext())
                builder.append(delimeter);
        }
        return builder.toString();
    }
}
