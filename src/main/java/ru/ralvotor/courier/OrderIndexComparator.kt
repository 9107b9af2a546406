/*
 * Comparator that orders OrderPoint values by ascending orderIndex, for sorting a route's points.
 */
package ru.ralvotor.courier

class OrderIndexComparator : Comparator<OrderPoint> {
    /**
     * Sorts points by ascending orderIndex; equal indexes compare equal.
     */
    override fun compare(o1: OrderPoint, o2: OrderPoint): Int =
        compareValues(o1.orderIndex, o2.orderIndex)
}
