/*
 * Stand-in for the support library's ArraySet (not served under this name): a Set kept in
 * insertion order, on java.util.LinkedHashSet.
 */
package android.support.v4.util;

import java.util.LinkedHashSet;

/**
 * Iterates in insertion order, unlike the library's ArraySet, which iterates in hash order.
 */
public class ArraySet<E> extends LinkedHashSet<E> {
}
