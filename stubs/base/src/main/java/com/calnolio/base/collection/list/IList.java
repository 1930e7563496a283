/* Stand-in for com.calnolio.base (not available): an immutable list that Scotty can beam. */
package com.calnolio.base.collection.list;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** An immutable, ordered list; equal to any RList with equal elements in the same order. */
public final class IList<T> extends BackedList<T> implements RList<T>, Beamable {

  @SuppressWarnings("rawtypes")
  public static final BeamInfo<IList> BEAM_INFO = BeamInfo.of(IList.class, 1, 2);

  private static final IList<?> EMPTY = new IList<>(List.of());

  private IList(List<T> elements) {
    super(elements);
  }

  /** A list of the given elements (the array is copied). */
  @SafeVarargs
  @NotNull
  @SuppressWarnings("unchecked")
  public static <T> IList<T> of(T @NotNull ... elements) {
    if (elements.length == 0) {
      return (IList<T>) EMPTY;
    }
    return new IList<>(Collections.unmodifiableList(new ArrayList<>(Arrays.asList(elements))));
  }

  /** A list of the given elements in their order; an IList is returned as it is. */
  @NotNull
  @SuppressWarnings("unchecked")
  public static <T> IList<T> ofAll(@NotNull ObjectIterable<? extends T> elements) {
    if (elements instanceof IList<?>) {
      // Immutable, so sharing it under a wider element type is safe.
      return (IList<T>) elements;
    }
    List<T> copy = new ArrayList<>();
    elements.forEach(copy::add);
    return copy.isEmpty() ? (IList<T>) EMPTY : new IList<>(Collections.unmodifiableList(copy));
  }

  @Override
  @NotNull
  public BeamId beamId() {
    return BEAM_INFO.beamId();
  }
}
