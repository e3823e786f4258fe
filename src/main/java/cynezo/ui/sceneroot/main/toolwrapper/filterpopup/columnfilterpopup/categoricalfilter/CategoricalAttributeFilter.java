/*
 * Keeps the rows of a column whose attribute value belongs to a fixed set of strings, handing an
 * AttributeValueTree and a set-membership test to AttributeFilter. The same set drives the short
 * display text and the quoted listing from toString, and, together with the tree, equality and
 * hashing.
 */
package cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.categoricalfilter;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import cynezo.corpus.AttributeValueTree;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.AttributeFilter;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.Escaper;

/**
 * A filter which limits a corpus data table column to tokens with a set of given attribute values.
 */
public class CategoricalAttributeFilter extends AttributeFilter {

  public final Set<String> values;

  public CategoricalAttributeFilter(AttributeValueTree attributeValues, Set<String> values) {
    // The membership test is bound to the set object passed in, not to the unmodifiable view
    // stored below.
    super(attributeValues, values::contains);
    this.values = Collections.unmodifiableSet(values);
  }

  @Override
  public String getDisplayString() {
    if (values.size() == 1) {
      // With exactly one value, findFirst never comes back empty; for {"noun"} this gives " =
      // noun".
      return " = " + values.stream().findFirst().get();
    }
    // Any other size, including zero, falls back to a localized message carrying the count.
    return ": " + I18n.getMessage("categoricalFilter.displayString.plural", values.size());
  }

  @Override
  public String toString() {
    return "values(" +
        values.stream()
            .map(value -> '"' + Escaper.escapeDoubleQuotes(value) + '"')
            .collect(Collectors.joining(", "))
        + ")";
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other == null || getClass() != other.getClass()) {
      return false;
    }
    CategoricalAttributeFilter otherFilter = (CategoricalAttributeFilter) other;
    return Objects.equals(attributeValues, otherFilter.attributeValues)
        && Objects.equals(values, otherFilter.values);
  }

  @Override
  public int hashCode() {
    return Objects.hash(attributeValues, values);
  }

}
