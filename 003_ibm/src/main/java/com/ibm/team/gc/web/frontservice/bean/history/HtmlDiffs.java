/*
 * Builds HTML fragments that show what an audit event changed on an artifact: attribute values,
 * link URIs and bindings, plus added branches and tags. Each diffAuditEvent overload splits the
 * event's values into marked entries (added, removed, unmodified and, for bindings, reordered). It
 * wraps each entry in a MarkedValue subclass and turns it into markup through that subclass's
 * getMarkedHtml. Attribute and link entries are sorted by lowercased text and joined with
 * line-break elements, while binding entries keep list order and are joined with no separator. The
 * shared helpers ins, del and unchanged wrap a value in a tag element, or emit a localized not-set
 * hint when the value is empty.
 */
package com.ibm.team.gc.web.frontservice.bean.history;

import com.ibm.juno.core.utils.StringUtils;
import com.ibm.team.foundation.common.textdifferencer.IDiffFormat;
import com.ibm.team.foundation.common.textdifferencer.TextDifferencer;
import com.ibm.team.gc.service.audit.IAuditBindingInfo;
import com.ibm.team.gc.service.audit.IAuditEventAttribute;
import com.ibm.team.gc.service.audit.IAuditEventBinding;
import com.ibm.team.gc.service.audit.IAuditEventLink;
import com.ibm.team.gc.service.resource.IUserInfo;
import com.ibm.team.gc.service.typedef.IAttributeTypeEnumerationMember;
import com.ibm.team.gc.service.typedef.OslcOccurs;
import com.ibm.team.gc.service.typedef.internal.AttributeTypeEnumerationMember;
import com.ibm.team.gc.web.frontservice.nls.Messages;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.service.IServerDescriptionService;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.galbenia.ajax.model.WebBundle;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class HtmlDiffs
{
    /**
     * Change kind of one rendered value; each MarkedValue subclass picks its markup by switching
     * on it.
     */
    enum Mark {
        ADDED,
        REMOVED,
        MODIFIED,
        REORDERED,
        UNMODIFIED
    }

    /**
     * Pairs a raw value with its change kind; compareTo orders by toSortableString, so
     * Collections.sort arranges values by text regardless of their mark.
     */
    abstract static class MarkedValue implements Comparable<MarkedValue>
    {
        protected Object value;
        protected Mark mark;

        public abstract String toSortableString();

        public abstract String getMarkedHtml();

        public MarkedValue(Object value, Mark mark) {
            this.value = value;
            this.mark = mark;
        }

        @Override
        public int compareTo(MarkedValue o) {

            // Plain case-sensitive String ordering on whatever the subclass returns; the attribute
            // and link subclasses lowercase first, so 'beta' sorts after 'Alpha' because the keys
            // become 'alpha' and 'beta'.
            return this.toSortableString().compareTo(o.toSortableString());
        }
    }

    private final static Log LOG = LogFactory.getLog(HtmlDiffs.class);

    /**
     * A branch addition is shown as a single insertion of its label; an empty label yields the
     * not-set hint instead, through ins.
     */
    public static String diffAddBranch(IAttributeTypeEnumerationMember branchMember) {

        return ins(branchMember.getLabel());
    }

    /**
     * Each tag becomes its own insertion, joined with a comma and space in the set's iteration
     * order, so {a, b} gives the insertion for a, then ', ', then the insertion for b.
     */
    public static String diffAddTags(Set<String> tags) {

        List<String> tagsHtml = new ArrayList<>(tags.size());
        for(String tag : tags) {
            tagsHtml.add(ins(tag));
        }
        return StringUtils.join(tagsHtml, ", ");
    }

    /**
     * Diff format whose text callback HTML-escapes every fragment whether or not it is marked
     * changed, so characters such as < and & in compared values appear literally instead of acting
     * as markup.
     */
    private static final IDiffFormat HTML_FORMAT =
        new TextDifferencer.DefaultFormat()
    {
        @Override
        protected String text(String text, boolean changed) {

            return StringEscapeUtils.escapeHtml(text);
        }
    };

    private static String diffTextHtml(String oldText, String newText) {

        return TextDifferencer.diff(oldText, newText, HTML_FORMAT, null);
    }

    /**
     * Chooses among three renderings: a character diff for a single-valued string replacement, a
     * checkbox for a single-valued boolean, and otherwise a sorted list of marked values.
     */
    public static String diffAuditEvent(IAuditEventAttribute attributeEvent) {

        Set<Object> removedValues = attributeEvent.getRemovedValues();
        Set<Object> addedValues = attributeEvent.getAddedValues();
        Set<Object> newValues = attributeEvent.getNewValues();
        OslcOccurs oslcOccurs = attributeEvent.getOccurs();


        // If the attribute is single-valued and exactly one value was replaced
        // by another, render a text character-based diff (if string values).
        if (oslcOccurs == OslcOccurs.EXACTLY_ONE || oslcOccurs == OslcOccurs.ZERO_OR_ONE) {
            // Both sets must hold exactly one value; clearing a value (one removed, none added)
            // falls through to the list rendering below.
            if (removedValues.size() == 1 && addedValues.size() == 1) {

                Iterator<Object> oldIter = removedValues.iterator();
                Object oldSingle = oldIter.hasNext() ? oldIter.next() : null;
                Iterator<Object> newIter = addedValues.iterator();
                Object newSingle = newIter.hasNext() ? newIter.next() : null;

                // Values of other types, such as enumeration members or users, skip the text diff
                // and are handled by the later branches.
                if (oldSingle != null && newSingle != null
                        && oldSingle instanceof String && newSingle instanceof String) {

                    return diffTextHtml((String) oldSingle, (String) newSingle);
                }
            }
        }

        // If the attribute is single-valued and has a single new value,
        // render the boolean value (if a boolean).
        if (oslcOccurs == OslcOccurs.EXACTLY_ONE || oslcOccurs == OslcOccurs.ZERO_OR_ONE) {
            // Checks only the resulting value, so a boolean change shows just the new state as a
            // checkbox, not the old state next to the new one.
            if (newValues.size() == 1) {

                Iterator<Object> newIter = newValues.iterator();
                Object newSingle = newIter.hasNext() ? newIter.next() : null;

                if (newSingle instanceof Boolean) {
                    return booleanHtml(newSingle);
                }
            }
        }

        // Unmodified values are those present after the change that were not added, and removed
        // values are listed separately. Example: new {A, C}, added {C}, removed {B} gives
        // unmodified {A}, rendered sorted as A unchanged, B deleted, C inserted.
        Set<Object> unmodifiedValues = new LinkedHashSet<>(newValues);
        unmodifiedValues.removeAll(addedValues);

        List<MarkedAttributeValue> allValues = new ArrayList<>(addedValues.size() + removedValues.size() + unmodifiedValues.size());
        for (Object addedValue: addedValues) {
            allValues.add(new MarkedAttributeValue(addedValue, Mark.ADDED));
        }
        for (Object removedValue: removedValues) {
            allValues.add(new MarkedAttributeValue(removedValue, Mark.REMOVED));
        }
        for (Object unmodifiedValue: unmodifiedValues) {
            allValues.add(new MarkedAttributeValue(unmodifiedValue, Mark.UNMODIFIED));
        }

        // Sorting interleaves added, removed and unmodified values by text; the insertion order
        // above only settles ties, because Collections.sort is stable.
        Collections.sort(allValues);

        Collection<String> diffAttributes = new ArrayList<>();
        for (MarkedAttributeValue markedValue : allValues) {
            diffAttributes.add(markedValue.getMarkedHtml());
        }

        // Each value lands on its own line.
        return joinAndLinebreakValues(diffAttributes);
    }

    /**
     * Same partition as the attribute overload, but over URI strings and without the single-value
     * shortcuts; each URI is shown as a link that opens in a new tab.
     */
    public static String diffAuditEvent(IAuditEventLink linkEvent) {

        Set<String> removedValues = linkEvent.getRemovedUris();
        Set<String> addedValues = linkEvent.getAddedUris();
        Set<String> newValues = linkEvent.getNewUris();

        Set<String> unmodifiedValues = new LinkedHashSet<>(newValues);
        unmodifiedValues.removeAll(addedValues);

        List<MarkedLinkValue> allValues = new ArrayList<>(addedValues.size() + removedValues.size() + unmodifiedValues.size());
        for (String addedValue: addedValues) {
            allValues.add(new MarkedLinkValue(addedValue, Mark.ADDED));
        }
        for (String removedValue: removedValues) {
            allValues.add(new MarkedLinkValue(removedValue, Mark.REMOVED));
        }
        for (String unmodifiedValue: unmodifiedValues) {
            allValues.add(new MarkedLinkValue(unmodifiedValue, Mark.UNMODIFIED));
        }

        // Ordered by the lowercased raw URI, not by any title.
        Collections.sort(allValues);

        Collection<String> diffLinks = new ArrayList<>();
        for (MarkedLinkValue markedValue : allValues) {
            diffLinks.add(markedValue.getMarkedHtml());
        }

        return joinAndLinebreakValues(diffLinks);
    }

    /**
     * Keeps list order instead of sorting and recognizes four shapes: pure additions drawn on the
     * new list, pure removals drawn on the old list, and same-size lists with no adds or removes,
     * read as one replaced binding or as moved entries. Anything else is logged and yields no
     * entries.
     */
    public static String diffAuditEvent(IAuditEventBinding bindingEvent) {

        List<? extends IAuditBindingInfo> removedBindings = bindingEvent.getRemovedBindings();
        List<? extends IAuditBindingInfo> addedBindings = bindingEvent.getAddedBindings();
        List<? extends IAuditBindingInfo> modifiedBindings = bindingEvent.getModifiedBindings();

        List<? extends IAuditBindingInfo> oldBindings = bindingEvent.getOriginalBindings();
        List<? extends IAuditBindingInfo> newBindings = bindingEvent.getNewBindings();

        List<MarkedBindingValue> allValues = new ArrayList<>();

        // A change that both adds and removes bindings matches none of these branches and reaches
        // the warning.
        if ((addedBindings.size() > 0) && removedBindings.isEmpty()) {

            // If binding has been added to the artifact then draw new list of
            // bindings and include marker for the new binding(s).
            for (int i = 0; i < newBindings.size(); i++) {
                IAuditBindingInfo newBinding = newBindings.get(i);
                // Membership relies on IAuditBindingInfo equality between the added list and the
                // new list.
                if (addedBindings.contains(newBinding)) {
                    allValues.add(new MarkedBindingValue(newBinding, Mark.ADDED));
                }
                else {
                    allValues.add(new MarkedBindingValue(newBinding, Mark.UNMODIFIED));
                }
            }
        }
        else if (addedBindings.isEmpty() && (removedBindings.size() > 0)) {

            // If binding has been removed from the artifact then draw the old list of
            // bindings and include a marker for the removed binding(s).
            for (int i = 0; i < oldBindings.size(); i++) {
                IAuditBindingInfo oldBinding = oldBindings.get(i);
                if (removedBindings.contains(oldBinding)) {
                    allValues.add(new MarkedBindingValue(oldBinding, Mark.REMOVED));
                }
                else {
                    allValues.add(new MarkedBindingValue(oldBinding, Mark.UNMODIFIED));
                }
            }
        }
        else if ((oldBindings.size() == newBindings.size()) && addedBindings.isEmpty() && removedBindings.isEmpty()) {

            // Check if a single binding has been modified. If that's the case
            // draw markers for the new and previous bindings at their order
            // indices.
            if (modifiedBindings.size() == 1) {

                // The single modified entry is treated as the new binding; the old one it replaced
                // is whatever in the old list is absent from the rest of the new list.
                IAuditBindingInfo addedBinding = modifiedBindings.get(0);

                Set<IAuditBindingInfo> unmodifiedNewBindings = new LinkedHashSet<>(newBindings);
                unmodifiedNewBindings.remove(addedBinding);

                Set<IAuditBindingInfo> modifiedOldBindings = new LinkedHashSet<>(oldBindings);
                // Example: old [A, B, C], new [A, X, C], modified [X] gives unmodified new {A, C},
                // leaving {B} here, so removedBinding is B.
                modifiedOldBindings.removeAll(unmodifiedNewBindings);

                Iterator<IAuditBindingInfo> iter = modifiedOldBindings.iterator();
                // Null when every old binding still appears among the other new bindings; in that
                // case the modified binding is drawn as unmodified.
                IAuditBindingInfo removedBinding = iter.hasNext() ? iter.next() : null;

                for (int i = 0; i < newBindings.size(); i++) {
                    IAuditBindingInfo newBinding = newBindings.get(i);
                    // The removed-then-added pair is emitted at the new binding's position, so the
                    // example above renders A, B removed, X added, C.
                    if (newBinding.equals(addedBinding) && (removedBinding != null)) {
                        allValues.add(new MarkedBindingValue(removedBinding, Mark.REMOVED));
                        allValues.add(new MarkedBindingValue(addedBinding, Mark.ADDED));
                    }
                    else {
                        allValues.add(new MarkedBindingValue(newBinding, Mark.UNMODIFIED));
                    }
                }
            }
            else {
                // With zero or several modified entries, each modified binding is marked as
                // reordered at its position in the new list, and the rest are drawn unmodified.
                for (int i = 0; i < newBindings.size(); i++) {
                    IAuditBindingInfo newBinding = newBindings.get(i);
                    if (modifiedBindings.contains(newBinding)) {
                        allValues.add(new MarkedBindingValue(newBinding, Mark.REORDERED));
                    }
                    else {
                        allValues.add(new MarkedBindingValue(newBinding, Mark.UNMODIFIED));
                    }
                }
            }
        }
        else {

            // The audit history should conform to the supported formats above.
            // If it does not then log a warning and do not draw a diff.
            LOG.warn("An audit history entry was found in an unexpected and unsupported format.");
        }

        Collection<String> diffBindings = new ArrayList<>();
        for (MarkedBindingValue markedValue : allValues) {
            diffBindings.add(markedValue.getMarkedHtml());
        }

        // Each binding row carries its own div, so rows are concatenated without a separator,
        // unlike attribute and link values.
        return StringUtils.join(diffBindings, "");
    }

    /**
     * Builds one row: an outer div tinted with backgroundColor, holding a custom rl element of
     * type binding. An empty color leaves the background-color declaration without a value.
     */
    private static String bindingResource(IAuditBindingInfo binding, String backgroundColor) {

        // Use nested flex containers to render the binding resource in a compact header style.
        return new StringBuilder()

        .append("<div style=\"display: flex; padding-left: 2px; margin-bottom: 1px; background-color: ").append(backgroundColor).append(";\">")

            .append("<div style=\"display: flex;\">")

                .append(resourceLinkHtml(binding.getBoundResourceUri(), nullSafeTitle(binding), "binding"))

            .append("</div>")

        .append("</div>")

        .toString()
        ;
    }

    private static String nullSafeTitle(IAuditBindingInfo binding) {
        String title = binding.getTitle();
        // Falls back to a localized not-available message when the binding has no title, so the
        // link text is never null.
        return (title == null) ? Messages.GET.clientString("HtmlDiffs.AuditHistoryConfigTitleNotAvailable") : title;
    }

    /**
     * Emits a custom rl element rather than an anchor; the URI and text are escaped, but rlType is
     * inserted as given, so callers pass fixed words such as binding or user.
     */
    private static String resourceLinkHtml(String rlUri, String rlText, String rlType) {

        return new StringBuilder()
            .append("<rl uri=\"").append(StringEscapeUtils.escapeHtml(rlUri)).append("\" type=\"").append(rlType).append("\">")
                .append(StringEscapeUtils.escapeHtml(rlText))
            .append("</rl>")
        .toString()
        ;
    }

    /**
     * The URI serves as both href and visible text and is escaped in both places.
     */
    private static String linkHtml(String linkUri) {

        return new StringBuilder()
            .append("<a href=\"").append(StringEscapeUtils.escapeHtml(linkUri)).append("\" target=\"_blank\">")
                .append(StringEscapeUtils.escapeHtml(linkUri))
            .append("</a>")
        .toString()
        ;
    }

    /**
     * Localized hint shown in place of a value that is empty, wrapped in an em element with the
     * j-hint class.
     */
    private static String emptyValueHtml() {

        return new StringBuilder()
            .append("<em class=\"j-hint\">")
                .append(Messages.GET.clientString("AttributeDetails.NotSetValueHint"))
            .append("</em>")
        .toString()
        ;
    }

    /**
     * Empty values are not wrapped, so an empty insertion looks the same as an empty deletion or
     * empty unchanged value: just the hint. The same rule holds in del and unchanged.
     */
    private static String ins(String value, Flavor flavor) {

        if (StringUtils.isEmpty(value)) {
            return emptyValueHtml();
        }

        return new StringBuilder()
            .append("<ins>")
                .append(flavor.toHtml(value))
            .append("</ins>")
        .toString()
        ;
    }

    private static String ins(String value) {
        return ins(value, Flavor.PLAIN);
    }

    private static String del(String value, Flavor flavor) {

        if (StringUtils.isEmpty(value)) {
            return emptyValueHtml();
        }

        return new StringBuilder()
            .append("<del>")
                .append(flavor.toHtml(value))
            .append("</del>")
        .toString()
        ;
    }

    private static String unchanged(String value, Flavor flavor) {

        if (StringUtils.isEmpty(value)) {
            return emptyValueHtml();
        }

        return new StringBuilder()
            .append("<unchanged>")
                .append(flavor.toHtml(value))
            .append("</unchanged>")
        .toString()
        ;
    }

    private static String unchanged(String value) {
        return unchanged(value, Flavor.PLAIN);
    }

    /**
     * The caller must pass a Boolean, as diffAuditEvent ensures with its instanceof check, or the
     * cast fails. The checkbox is disabled so it only displays state, and the localized label
     * fills both aria-label and title.
     */
    private static String booleanHtml(Object boolValue) {

        boolean bool = (Boolean) boolValue;

        String ariaLabel = bool
            ? Messages.GET.clientString("AttributeDetails.CheckboxChecked")
            : Messages.GET.clientString("AttributeDetails.CheckboxUnchecked")
        ;

        return new StringBuilder()
            .append("<div>")
                .append("<input type=\"checkbox\" aria-label=\"").append(ariaLabel).append("\" ")
                    .append("title=\"").append(ariaLabel).append("\" ")
                    .append(bool ?"checked " : " ")
                    .append("disabled>")
            .append("</div>")
        .toString()
        ;
    }

    /**
     * Puts a break element with the gc-AuditEventBatch-lineBreak class between values; nothing
     * follows the last one.
     */
    private static String joinAndLinebreakValues(Collection<?> values) {

        return StringUtils.join(values, "<br class=\"gc-AuditEventBatch-lineBreak\">");
    }

    /**
     * Renders one binding row: an icon image plus the bindingResource row, wrapped in an element
     * named after its mark. Its sort key is the raw title, but the binding overload keeps list
     * order and never sorts these.
     */
    static class MarkedBindingValue extends MarkedValue
    {
        public MarkedBindingValue(Object value, Mark mark) {
            super(value, mark);
        }

        @Override
        public String toSortableString() {

            return ((IAuditBindingInfo)value).getTitle();
        }

        @Override
        public String getMarkedHtml() {

            IAuditBindingInfo binding = (IAuditBindingInfo) value;
            // MODIFIED and REORDERED share the modified wrapper and tint but use different icons
            // and titles; default cannot be reached with the five current marks.
            switch(mark) {
            case ADDED:
                return addedBinding(binding);
            case REMOVED:
                return removedBinding(binding);
            case MODIFIED:
                return modifiedBinding(binding);
            case REORDERED:
                return reorderedBinding(binding);
            case UNMODIFIED:
                return unchangedBinding(binding);
            default:
                return unchangedBinding(binding);
            }
        }

        /**
         * Still emits an icon image, but with an empty extra class and title, and the row has no
         * background tint.
         */
        private static String unchangedBinding(IAuditBindingInfo binding) {

            return new StringBuilder()

            .append("<unchanged>")

                // The binding resource icon.
                .append(icon("", ""))
                .append(bindingResource(binding, ""))

            .append("</unchanged>")

            .toString()
            ;

        }

        /**
         * Added, removed and modified rows each get their own wrapper element, icon class,
         * localized title and background tint.
         */
        private static String addedBinding(IAuditBindingInfo binding) {

            return new StringBuilder()

            .append("<added>")

                // The binding resource icon.
                .append(
                    icon("gc-icon-added", Messages.GET.clientString("BindingDetails.BindingAdded"))
                )
                .append(bindingResource(binding, "#e5f2e5"))

            .append("</added>")

            .toString()
            ;
        }

        private static String removedBinding(IAuditBindingInfo binding) {

            return new StringBuilder()

            .append("<removed>")

                // The binding resource icon.
                .append(
                    icon("gc-icon-removed", Messages.GET.clientString("BindingDetails.BindingRemoved"))
                )
                .append(bindingResource(binding, "#ffe5e5"))

            .append("</removed>")

            .toString();
        }

        private static String modifiedBinding(IAuditBindingInfo binding) {

            return new StringBuilder()

            .append("<modified>")

                // The binding resource icon.
                .append(
                    icon("gc-icon-changed", Messages.GET.clientString("BindingDetails.BindingChanged"))
                )
                .append(bindingResource(binding, "#e6f2f7"))

            .append("</modified>")

            .toString();
        }

        private static String reorderedBinding(IAuditBindingInfo binding) {

            return new StringBuilder()

            .append("<modified>")

                // The binding resource icon.
                .append(
                    icon("gc-icon-reorder", Messages.GET.clientString("BindingDetails.BindingReordered"))
                )
                .append(bindingResource(binding, "#e6f2f7"))

            .append("</modified>")

            .toString();
        }

        /**
         * Builds the img placed before each binding row; its src points at a blank image, and the
         * class and title vary by mark.
         */
        private static String icon(String iconClass, String titleText) {

            // Falls back to an empty image source if the blank image URL cannot be resolved.
            String blankSrc;
            // Any exception while looking up the service or building the URI leaves src empty
            // instead of failing the whole diff.
            try {
                // The service lookup and URI resolution run on every call, once per rendered
                // binding.
                OsgiServicesManager osgiServicesManager = OsgiServicesManager.INSTANCE;
                IServerDescriptionService serverDescriptionService = (IServerDescriptionService) osgiServicesManager.getServiceByClass(IServerDescriptionService.class);
                String publicRootUri = serverDescriptionService.getPublicUriRoot();

                String blankResource = WebBundle.resourceUrl("dojo/resources/blank.gif");

                blankSrc = URI.create(publicRootUri).resolve(blankResource).toString();
            } catch (Exception e) {
                blankSrc = "";
            }

            String iconHtml = new StringBuilder()

            .append("<img src=\"").append(blankSrc).append("\" ")
                .append("style=\"margin-right: 3px;\" ")
                .append("alt=\"").append(titleText).append("\"")
                .append("title=\"").append(titleText).append("\"")
                .append("class=\"gc-icon gc-left ").append(iconClass).append("\">")

            .toString();

            return iconHtml;
        }
    }

    /**
     * Renders one attribute value: enumeration members by label, users as rl user links, anything
     * else by toString, all escaped before marking. The lowercased form of that same string is the
     * sort key, so users sort by URI because the key starts with the rl markup.
     */
    static class MarkedAttributeValue extends MarkedValue
    {

        public MarkedAttributeValue(Object value, Mark mark) {
            super(value, mark);
        }

        @Override
        public String toSortableString() {

            return getHtmlAttributeString().toLowerCase();
        }

        @Override
        public String getMarkedHtml() {

            String valueHtml = getHtmlAttributeString();

            // Any mark other than ADDED or REMOVED renders as unchanged; the string handed on is
            // already escaped text or built markup.
            switch (mark) {
            case ADDED:
                return ins(valueHtml, Flavor.HTML);
            case REMOVED:
                return del(valueHtml, Flavor.HTML);
            default:
                return unchanged(valueHtml, Flavor.HTML);
            }
        }

        private String getHtmlAttributeString() {

            // Tests the concrete implementation class, so other implementations of
            // IAttributeTypeEnumerationMember fall through to toString.
            if (value instanceof AttributeTypeEnumerationMember) {
                String label = ((AttributeTypeEnumerationMember)value).getLabel();
                return StringEscapeUtils.escapeHtml(label);
            } else if (value instanceof IUserInfo) {

                IUserInfo user = (IUserInfo) value;
                return resourceLinkHtml(user.getUri(), user.getName(), "user");
            }

            // Requires a non-null value, since toString is called on it directly.
            return StringEscapeUtils.escapeHtml(value.toString());
        }
    }

    /**
     * Renders one link URI; value must be a String, and the sort key is the lowercased URI.
     */
    static class MarkedLinkValue extends MarkedValue
    {
        public MarkedLinkValue(Object value, Mark mark) {
            super(value, mark);
        }

        @Override
        public String toSortableString() {

            return getLinkValue().toLowerCase();
        }

        @Override
        public String getMarkedHtml() {

            String valueString = getLinkValue();
            switch (mark) {
            case ADDED:
                return ins(linkHtml(valueString), Flavor.HTML);
            case REMOVED:
                return del(linkHtml(valueString), Flavor.HTML);
            case UNMODIFIED:
                return unchanged(linkHtml(valueString), Flavor.HTML);
            // Covers MODIFIED and REORDERED, which the link overload never assigns; it shows the
            // bare URI with the plain flavor rather than as a link.
            default:
                return unchanged(valueString);
            }
        }

        private String getLinkValue() {
            return (String)value;
        }
    }
}
