package app.ordering;

import af.l_2;

import java.util.Comparator;

/**
 * Every method only delegates to ComparatorImpl. This class adds no behaviour.
 */
public final class Ordering extends OrderingBase {
  public static Comparator orderBy(l_2... orderListForRuntimeComparator) {
    return ComparatorImpl.orderBy(orderListForRuntimeComparator);
  }

  public static int compare(Comparable comparable1, Comparable comparable2) {
    return ComparatorImpl.compare(comparable1, comparable2);
  }

  public static Comparator naturalOrder() {
    return ComparatorImpl.naturalOrder();
  }
}
