/*
 * Turns a select expression into a tree of filters that says which attributes and which related
 * data (aggregates, relations, links, tags, stereotypes, view data, relation targets, tag values)
 * a request for architecture elements should return. The string constructor flattens grouped
 * selects such as "a/(b|c)" with the recursive decoupleMultipleSelects and wraps each flat select
 * in a SelectField. init then sorts each select by the type of its section at sectionIndex:
 * attribute selects fill the attribute list, and every other type is grouped and handed to the
 * factory registered in filterFactories, which builds a child filter that reads deeper sections.
 * FilterSupplier reads those children back by type, and the includes* checks use it, looking at
 * most one level into the aggregates child.
 */
package com.ibm.team.rmm.services.internal.reporting;

import com.ibm.team.rmm.models.utils.ModelElementWrapper;
import com.ibm.team.rmm.services.internal.reporting.SelectField.SELECT_TYPE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * class that holds information of which attributes are required for the architecture elements request extensions
 */

public class ArchitectureElementFilter {

  // regex needed to perform multiple select operation
  private static final String             OR_OPERATOR                       = "|";

  private static final String             LEFT_PARENTHESIS                  = "(";

  private static final String             RIGHT_PARENTHESIS                 = ")";

  /**
   * Matches a "/" followed by a parenthesised group; because ".*" is greedy, group 1 runs from the
   * first "(" after a "/" to the last ")" in the whole expression.
   */
  private static final Pattern            MULTIPLE_SELECTS_PATTERN          = Pattern.compile("\\/(\\(.*\\))");  //$NON-NLS-1$

  /**
   * Matches any single "|", "(" or ")" so the decoupler can walk a group one delimiter at a time
   * while tracking nesting depth.
   */
  private static final Pattern            MULTIPLE_SELECTS_DELIMITER_PATTERN = Pattern
                                                                                  .compile("\\" + OR_OPERATOR //$NON-NLS-1$
                                                                                          + "|\\" + LEFT_PARENTHESIS //$NON-NLS-1$
                                                                                          + "|\\" + RIGHT_PARENTHESIS); //$NON-NLS-1$

  protected List<String>                  attributes;
  /**
   * The index the creator passed in, kept apart from sectionIndex, which is the one actually used
   * to classify selects.
   */
  protected int                           baseSectionIndex;
  /**
   * The root filter uses 3 for both fields; a child built from the parent's sectionIndex 3 reads
   * section 5 through computeSectionIndex.
   */
  protected int                           sectionIndex;
  protected FilterSupplier                filterSupplier;
  protected ModelElementWrapper.NameOrLabel nameOrLabelState    = ModelElementWrapper.NameOrLabel.NAME;
  /**
   * Stays null until init runs, which is why every FilterSupplier getter checks for null before
   * looking up a type.
   */
  private Map<SELECT_TYPE, ArchitectureElementFilter> existingFilters; //element filters already parsed from fields

  /**
   * Types with no entry here, apart from ATTRIBUTE, which init handles itself, get no child
   * filter; four types share the plain factory and so get plain ArchitectureElementFilter
   * children.
   */
  static Map<SELECT_TYPE, IFilterFactory> filterFactories = new HashMap<SelectField.SELECT_TYPE, IFilterFactory>();

  static {
    filterFactories.put(SELECT_TYPE.AGGREGATE, new ArchitectureElementFilterFactory());
    filterFactories.put(SELECT_TYPE.RELATIONS, new ArchitectureElementFilterFactory());
    filterFactories.put(SELECT_TYPE.ARCHITECTURE_ELEMENTS_TAG_VALUES, new ArchitectureElementFilterFactory());
    filterFactories.put(SELECT_TYPE.APPLIED_STEREOTYPES, new StereotypesFilter.AppliedStereotypesFactory());
    filterFactories.put(SELECT_TYPE.VIEW_DATA, new ViewDataFilter.ViewDataFactory());
    filterFactories.put(SELECT_TYPE.LINK, new LinkFilter.LinkFilterFactory());
    filterFactories.put(SELECT_TYPE.RELATION_TARGET, new ArchitectureElementFilterFactory());
    filterFactories.put(SELECT_TYPE.TAG, new TagFilter.TagFilterFactory());
  }

  // sections of the field expression are read starting at index 3
  public ArchitectureElementFilter(String fields) {
    this.baseSectionIndex = 3;
    this.sectionIndex = this.baseSectionIndex;
    List<String> selects = null;
    if (fields != null) { // if null then only the default attrs will be requested
      selects = new ArrayList<String>();
      // A string without any "/(" group yields a single select equal to the whole string.
      decoupleMultipleSelects(fields, selects);
      if (!selects.isEmpty()) {
        List<SelectField> selectFieldsList = convertToSelectFieldsList(selects);
        if (!selectFieldsList.isEmpty()) {
          init(selectFieldsList);
        }
      }
    }
    // ensure that attributes are instantiated
    getAttributesFilter();
  }

  /**
   * Used by the factories for child filters; unlike the string constructor it leaves attributes
   * null until getAttributesFilter is first called.
   */
  public ArchitectureElementFilter(List<SelectField> selects, int baseSectionIndex) {
    this.baseSectionIndex = baseSectionIndex;
    this.sectionIndex = computeSectionIndex(baseSectionIndex);
    init(selects);
  }

  /**
   * Each nesting level skips two sections; subclasses may override this to change the step.
   */
  protected int computeSectionIndex(int baseSectionIndex) {
    return (baseSectionIndex + 2);
  }
  
  public boolean includesLinks() {
    // True when this filter has a link child, or when its aggregates child has one; deeper levels
    // are not checked.
    return !(getFilterSupplier().getLinkFilter() == null && (getFilterSupplier().getAggregatesFilter() == null || getFilterSupplier()
                    .getAggregatesFilter().getFilterSupplier().getLinkFilter() == null));
  }

  public boolean includesLinkValidity() {
    // True when the direct link child or the aggregates child's link child reports
    // includesLinksValidity; a missing filter at either level makes that branch false.
    return !(getFilterSupplier().getLinkFilter() == null || !getFilterSupplier().getLinkFilter().includesLinksValidity())
                    || !(getFilterSupplier().getAggregatesFilter() == null
                                    || getFilterSupplier().getAggregatesFilter().getFilterSupplier().getLinkFilter() == null || !getFilterSupplier()
                                    .getAggregatesFilter().getFilterSupplier().getLinkFilter().includesLinksValidity());
  }

  public boolean includesAggregates() {
    return !(getFilterSupplier().getAggregatesFilter() == null);
  }
  
  public boolean includesTags() {
    return !(getFilterSupplier().getTagFilter() == null);
  }

  /**
   * Same one-level pattern as includesLinks, applied to relations children.
   */
  public boolean includesRelations() {
    return !(getFilterSupplier().getRelationsFilter() == null && (getFilterSupplier().getAggregatesFilter() == null
                    || getFilterSupplier().getAggregatesFilter().getFilterSupplier().getRelationsFilter() == null));
  }

  public ModelElementWrapper.NameOrLabel getNameOrLabelState() {
    return this.nameOrLabelState;
  }

  private static List<SelectField> convertToSelectFieldsList(List<String> selects) {
    List<SelectField> retval = new ArrayList<SelectField>();
    for (String select : selects) {
      retval.add(new SelectField(select));
    }
    return retval;
  }

  /**
   * Decouples multiple selects ("../(../|../)") into several simple selects by recursively parsing the select expression<br>
   * Each simple select found is prefixed with the parent expression preceding the multiple selects<br>
   */
  private static void decoupleMultipleSelects(String expression, List<String> selects) {
    String parentExpression;
    String multipleSelects;
    int parenthesesCount;
    // Example: "a/(b|c/(d|e))" gives parentExpression "a/" and group "(b|c/(d|e))"; "b" becomes
    // "a/b", and the recursive call on "c/(d|e)" returns "c/d" and "c/e", which become "a/c/d" and
    // "a/c/e".
    Matcher multipleSelectsMatcher = MULTIPLE_SELECTS_PATTERN.matcher(expression);
    if (multipleSelectsMatcher.find()) { // detect multiple selects in selects expressions
      // Keeps the "/" so that prefixing a child select gives a well-formed path; text after the
      // group's last ")" is not carried into any select.
      parentExpression = expression.substring(0, multipleSelectsMatcher.start() + 1); // has to account for the "/" separating parent and child expressions
      multipleSelects = multipleSelectsMatcher.group(1);
      parenthesesCount = 0;
      // Starts past the group's opening "(".
      int selectStartIndex = 1;
      Matcher multipleSelectsDelimiterMatcher = MULTIPLE_SELECTS_DELIMITER_PATTERN.matcher(multipleSelects);
      while (multipleSelectsDelimiterMatcher.find()) {
        String delimiter = multipleSelectsDelimiterMatcher.group(0);
        if (LEFT_PARENTHESIS.equals(delimiter)) {
          parenthesesCount++;
        } else if (RIGHT_PARENTHESIS.equals(delimiter)) {
          parenthesesCount--;
        }
        // process if there's a new select field or the parenthesis is closing
        if ((OR_OPERATOR.equals(delimiter) && parenthesesCount == 1) || (RIGHT_PARENTHESIS.equals(delimiter) && parenthesesCount == 0)) {
          // Only entries added by this recursive call receive the prefix; earlier entries were
          // already prefixed.
          int selectsCount = selects.size();
          int selectEndIndex = multipleSelectsDelimiterMatcher.start();
          decoupleMultipleSelects(multipleSelects.substring(selectStartIndex, selectEndIndex), selects);
          for (int selectsIndex = selectsCount; selectsIndex < selects.size(); selectsIndex++) {
            selects.set(selectsIndex, parentExpression.concat(selects.get(selectsIndex)));
          }
          // The next alternative starts just after the delimiter that ended this one.
          selectStartIndex = selectEndIndex + 1;
        }
      }
    } else {
      // The base case of the recursion: a select with no group is kept as it is.
      selects.add(expression);
    }
  }

  /**
   * A null list does nothing and leaves existingFilters null, so every FilterSupplier getter then
   * returns null.
   */
  protected void init(List<SelectField> selects) {
    if (selects != null) {
      Map<SELECT_TYPE, List<SelectField>> filtersMap = new HashMap<SelectField.SELECT_TYPE, List<SelectField>>(6);
      for (SelectField select : selects) {
        SELECT_TYPE selectType = select.getTypeOfField(sectionIndex);
        // Selects whose section at sectionIndex has no recognised type are dropped.
        if (selectType == null) {
          continue;
        }
        if (selectType == SELECT_TYPE.ATTRIBUTE) {
          addAttribute(select.getSection(sectionIndex));
        } else {
          if (!filtersMap.containsKey(selectType)) {
            filtersMap.put(selectType, new ArrayList<SelectField>());
          }
          filtersMap.get(selectType).add(select);
        }
      }
      // Created even when no child types were found, and reused if init runs again; a later put
      // for the same type replaces the earlier child.
      if (existingFilters == null) {
        existingFilters = new HashMap<SELECT_TYPE, ArchitectureElementFilter>();
      }
      for (Entry<SELECT_TYPE, List<SelectField>> entry : filtersMap.entrySet()) {
        SELECT_TYPE type = entry.getKey();
        // Types with no registered factory are dropped without error.
        if (filterFactories.containsKey(type)) {
          existingFilters.put(type, filterFactories.get(type).getNewFilter(entry.getValue(), this.sectionIndex));
        }
      }
    }
  }

  /**
   * A null name is ignored; duplicates are kept in order.
   */
  protected void addAttribute(String attribute) {
    if (attribute == null) {
      return;
    }
    if (attributes == null) {
      attributes = new ArrayList<String>();
    }
    // Only the exact name "label" switches the state to LABEL, and nothing switches it back.
    if ("label".compareTo(attribute) == 0) {
      this.nameOrLabelState = ModelElementWrapper.NameOrLabel.LABEL;
    }
    attributes.add(attribute);
  }

  /**
   * Returns the live list rather than a copy, falling back to the defaults when no attribute
   * select was given.
   */
  public List<String> getAttributesFilter() {
    if (attributes == null) {
      attributes = getDefaultAttributes();
    }
    return attributes;
  }

  protected List<String> getDefaultAttributes() {
    return Arrays.asList("name", "label", "type", "modified", "modifiedBy", "description", "isDiagram", "isTable", "isMatrix", "image");
  }

  /**
   * Created once per filter on first use and then reused.
   */
  public FilterSupplier getFilterSupplier() {
    if (this.filterSupplier == null) {
      this.filterSupplier = new FilterSupplier();
    }
    return this.filterSupplier;
  }

  /**
   * An inner class, so each supplier reads the existingFilters of the filter that created it; each
   * cast assumes that the factory registered for that type produced that class.
   */
  class FilterSupplier {

    public ArchitectureElementFilter getAggregatesFilter() {
      return ArchitectureElementFilter.this.existingFilters != null ? (ArchitectureElementFilter) ArchitectureElementFilter.this.existingFilters.get(SELECT_TYPE.AGGREGATE)
                      : null;
    }

    public LinkFilter getLinkFilter() {
      return ArchitectureElementFilter.this.existingFilters != null ? (LinkFilter)ArchitectureElementFilter.this.existingFilters.get(SELECT_TYPE.LINK)
                      : null;
    }
    
    public TagFilter getTagFilter() {
      return ArchitectureElementFilter.this.existingFilters != null ? (TagFilter)ArchitectureElementFilter.this.existingFilters.get(SELECT_TYPE.TAG)
                      : null;
    }
    
    public StereotypesFilter getStereotypeFilter() {
      return ArchitectureElementFilter.this.existingFilters != null ? (StereotypesFilter) ArchitectureElementFilter.this.existingFilters.get(SELECT_TYPE.APPLIED_STEREOTYPES)
                      : null;
    }
    
    public ViewDataFilter getViewDataFilter() {
      return ArchitectureElementFilter.this.existingFilters != null ? (ViewDataFilter) ArchitectureElementFilter.this.existingFilters.get(SELECT_TYPE.VIEW_DATA)
                      : null;
    }

    public ArchitectureElementFilter getRelationsFilter() {
      return ArchitectureElementFilter.this.existingFilters != null ? (ArchitectureElementFilter) ArchitectureElementFilter.this.existingFilters.get(SELECT_TYPE.RELATIONS)
                      : null;
    }

    public ArchitectureElementFilter getRelationTargetFilter() {
      return ArchitectureElementFilter.this.existingFilters != null ? (ArchitectureElementFilter) ArchitectureElementFilter.this.existingFilters.get(SELECT_TYPE.RELATION_TARGET)
                      : null;
    }

    public ArchitectureElementFilter getArchitectureElementTagValuesFilter() {
      return ArchitectureElementFilter.this.existingFilters != null ? (ArchitectureElementFilter) ArchitectureElementFilter.this.existingFilters.get(SELECT_TYPE.ARCHITECTURE_ELEMENTS_TAG_VALUES)
                      : null;
    }

  }

  // creates the element filter for the select fields of one select type
  interface IFilterFactory {
    
    /**
     * Creates a filter for the given select fields
     * @return the filter for the given settings
     */
    ArchitectureElementFilter getNewFilter(List<SelectField> selects, int baseSectionIndex);

  }

  
  /**
   * Used for aggregates, relations, relation targets and tag values; the parent's sectionIndex
   * arrives as baseSectionIndex, so the child reads two sections further on.
   */
  static class ArchitectureElementFilterFactory implements IFilterFactory {

    public ArchitectureElementFilter getNewFilter(List<SelectField> selects, int baseSectionIndex) {
      return new ArchitectureElementFilter(selects, baseSectionIndex);
    }

  }

}
