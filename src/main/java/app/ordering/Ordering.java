/*
 * Static comparator helpers; each method forwards its arguments unchanged to ComparatorImpl and
 * returns that result.
 */
package app.ordering;

import kotlin.jvm.functions.Function1;

import java.util.Comparator;

public final class Ordering extends OrderingBase {
  public static Comparator orderBy(Function1... selectors) {
    return ComparatorImpl.orderBy(selectors);
  }

  public static int compare(Comparable comparable1, Comparable comparable2) {
    return ComparatorImpl.compare(comparable1, comparable2);
  }

  public static Comparator naturalOrder() {
    return ComparatorImpl.naturalOrder();
  }
}
