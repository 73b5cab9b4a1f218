// Stand-in for the support library's ArraySet (not served by Maven Central): a set with the members
// this app calls, kept in insertion order.
package android.support.v4.util;

import java.util.LinkedHashSet;

/**
 * The real ArraySet iterates in hash order.
 */
public class ArraySet<E> extends LinkedHashSet<E> {
}
