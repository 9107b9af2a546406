package ru.ralvotor.courier

/**
 * Split an order list into grouped blocks (by GroupId asc; inside a block by GroupPriority asc,
 * missing priority last, then by id) and the loose orders (GroupId == null).
 */
fun splitOrderGroups(list: List<Order>): Pair<List<OrderGroupInfo>, List<Order>> {
    val grouped = LinkedHashMap<Int, MutableList<Order>>()
    // Loose orders keep their input order and are never sorted.
    val loose = mutableListOf<Order>()
    for (o in list) {
        val gid = o.groupId
        if (gid != null) grouped.getOrPut(gid) { mutableListOf() }.add(o) else loose.add(o)
    }
    // Null priority maps to Int.MAX_VALUE and sorts last. Equal priorities fall back to id.
    val blocks = grouped.entries.sortedBy { it.key }.map { (gid, list) ->
        OrderGroupInfo(
            id = gid,
            orders = list.sortedWith(
                compareBy<Order> { it.groupPriority ?: Int.MAX_VALUE }.thenBy { it.id }
            )
        )
    }
    return blocks to loose
}
