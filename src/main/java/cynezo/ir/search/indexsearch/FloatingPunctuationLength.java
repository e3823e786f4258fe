/*
 * Describes a required punctuation count that is either exact or a minimum, tests counts against
 * it, and gives it value equality, hashing and a short text form such as 2 or 2+.
 */
package cynezo.ir.search.indexsearch;

import java.util.Objects;

public class FloatingPunctuationLength {

  public final int length;

  /**
   * Whether punctuation counts greater than {@link #length} also match.
   */
  public final boolean allowsMore;

  public FloatingPunctuationLength(int length) {
    this(length, false);
  }

  public FloatingPunctuationLength(int length, boolean allowsMore) {
    // A zero length may not allow more, so a length of zero only ever matches a count of exactly
    // zero.
    if (length == 0 && allowsMore) {
      throw new IllegalArgumentException("Cannot allow more punctuation when there is none to begin with.");
    }
    this.length = length;
    this.allowsMore = allowsMore;
  }

  public boolean matches(int punctuationCount) {
    // For length 2 with allowsMore, counts 2 and 5 match but 1 does not; without allowsMore only 2
    // matches.
    return this.length == punctuationCount || (this.length < punctuationCount && allowsMore);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null || getClass() != other.getClass()) return false;
    FloatingPunctuationLength otherPunctuationLength = (FloatingPunctuationLength) other;
    return length == otherPunctuationLength.length && allowsMore == otherPunctuationLength.allowsMore;
  }

  @Override
  public int hashCode() {
    return Objects.hash(length, allowsMore);
  }

  @Override
  public String toString() {
    return this.length + (this.allowsMore ? "+" : "");
  }
}
