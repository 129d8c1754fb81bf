/*
 * Generic stream helper: distinctByKey yields a filter that passes only the first element seen for
 * each extracted key.
 */
package ch.sytavia.intros_oev_radar.app.android.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

public class JavaUtils {
  // remove duplicates from list
  public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
    // Every test of one returned predicate shares this map, so each stream needs a new predicate.
    Map<Object, Boolean> map = new ConcurrentHashMap<>();
    return t -> map.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
  }
}
