/*
 * Groups the corpus extents at which a collocate occurs by their signed position relative to the
 * search node, in a map from position to the extents seen there. Callers build it with add, or
 * hand in a ready map. They then read frequencies per position or in total, narrow it to a window
 * with crop, and order distributions by a left/right balance score. Equality and hash code depend
 * only on the map contents.
 */
package cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import cynezo.ir.search.indexsearch.CorpusExtent;

@SuppressWarnings({"PMD.AvoidFieldNameMatchingMethodName", "PMD.LoggerIsNotStaticFinal"})
public class CollocateDistribution
    implements Comparable<CollocateDistribution>, Serializable {
  // Keys are signed window positions. Negative keys count as left of the node and zero or above as
  // right. Each list holds the extents found at that position, and duplicates are kept as separate
  // occurrences.
  private final Map<Integer, List<CorpusExtent>> positionExtents;

  public CollocateDistribution() {
    this.positionExtents = new HashMap<>();
  }

  public CollocateDistribution(final Map<Integer, List<CorpusExtent>> positionExtents) {
    // A map that is already Serializable is kept as the same instance, so later changes by the
    // caller show up here. Any other map is copied into a HashMap so the object as a whole stays
    // serializable.
    this.positionExtents = positionExtents instanceof Serializable 
                           ? positionExtents 
                           : new HashMap<>(positionExtents);
  }

  public void add(int position, CorpusExtent extent) {
    // Creates the list for a position on its first use, so a position key only exists once at
    // least one extent has been added for it.
    positionExtents.computeIfAbsent(position, key -> new ArrayList<>()).add(extent);
  }

  public int getFrequencyAt(int position) {
    // A position that has never been added reads as frequency 0 rather than failing.
    return positionExtents.getOrDefault(position, List.of()).size();
  }

  // Returns the live backing map, so changes made through it alter this distribution, its equality
  // and its hash code.
  public Map<Integer, List<CorpusExtent>> getMap() {
    return positionExtents;
  }

  public double getAverage() {
    // Each entry adds plus or minus its extent count, by side only, so the distance from the node
    // does not matter. With 3 extents at -2 and 1 at +1 the sum is -3 + 1 = -2, and over 4 extents
    // the result is -0.5. The result always lies between -1 (all left) and +1 (all right).
    double weightedSum = positionExtents.entrySet().stream().mapToInt(
        (Map.Entry<Integer, List<CorpusExtent>> entry) -> 
        (entry.getKey() < 0 ? -1 : +1) * entry.getValue().size()).sum();
    return weightedSum / getTotalFrequency();
  }

  public int getTotalFrequency() {
    return positionExtents.values().stream().mapToInt(List::size).sum();
  }

  public List<CorpusExtent> getExtents() {
    return positionExtents.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
  }

  public CollocateDistribution crop(int minPosition, int maxPosition) {
    Map<Integer, List<CorpusExtent>> croppedDistribution = new HashMap<>();
    for (Map.Entry<Integer, List<CorpusExtent>> positionAndExtents : positionExtents.entrySet()) {
      int position = positionAndExtents.getKey();
      if (minPosition <= position && position <= maxPosition) {
        // Both bounds are inclusive. The cropped result puts the same list objects under each kept
        // position, so it shares its extent lists with this distribution.
        croppedDistribution.put(position,positionAndExtents.getValue());
      }
    }
    return new CollocateDistribution(croppedDistribution);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {return true;}
    if (other == null || getClass() != other.getClass()) {return false;}
    CollocateDistribution otherDistribution = (CollocateDistribution)other;
    return Objects.equals(positionExtents, otherDistribution.positionExtents);
  }

  @Override
  public int hashCode() {
    return Objects.hash(positionExtents);
  }

  @Override
  public int compareTo(CollocateDistribution otherDistribution) {
    // Orders by the side balance alone, so two distributions with different contents can compare
    // as 0 while equals still reports them as different.
    return Double.compare(this.getAverage(), otherDistribution.getAverage());
  }
}
