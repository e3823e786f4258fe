/*
 * Keeps column cells whose string value is in a given set by passing a membership test to
 * PredicateFilter. The same set supplies the display text and the quoted, escaped listing from
 * toString, and it is the only state used for equality and hashing.
 */
package cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.categoricalfilter;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.PredicateFilter;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.Escaper;
import cynezo.util.collection.CollectionUtil;

/**
 * A filter which limits a corpus data table column to tokens with a set of given string values.
 */
public class CategoricalFilter extends PredicateFilter<String> {

  public final Set<String> values;

  public CategoricalFilter(Set<String> values) {
    super(values::contains);
    // Stored as given, not wrapped, so the field and the test share one set and any change to it
    // alters matching and equality alike.
    this.values = values;
  }

  @Override
  public String getDisplayString() {
    if (values.size() == 1) {
      return " = " + CollectionUtil.getAny(values);
    }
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
    CategoricalFilter otherFilter = (CategoricalFilter) other;
    return Objects.equals(values, otherFilter.values);
  }

  @Override
  public int hashCode() {
    return Objects.hash(values);
  }

}
