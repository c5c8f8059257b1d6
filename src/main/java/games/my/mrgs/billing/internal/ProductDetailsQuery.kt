/*
 * Queries store purchases for one product type, or for in-app and then subscription types when
 * asked for "all", starting each asynchronous query from the previous one's callback. A queue of
 * types and one shared list pass through every step. The listener is called once: with the first
 * failure and only that call's list, or with everything gathered once the queue is empty.
 */
package games.my.mrgs.billing.internal

import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.PurchaseClient
import com.gaa.sdk.iap.PurchaseData
import com.gaa.sdk.iap.QueryPurchasesListener
import java.util.LinkedList
import java.util.Queue

// "all" queries in-app products and subscriptions one after another and reports the combined result.
fun PurchaseClient.queryPurchases(productType: String, callback: QueryPurchasesListener) {
    val types: Queue<String> = if (productType == "all") {
        LinkedList(listOf("inapp", "subscription"))
    } else {
        LinkedList(listOf(productType))
    }
    queryNextType(types, this, callback, ArrayList())
}

private fun queryNextType(
    types: Queue<String>,
    client: PurchaseClient,
    listener: QueryPurchasesListener,
    list: MutableList<PurchaseData>
) {
    client.queryPurchasesAsync(types.poll()) { result, purchases ->
        onQueryPurchasesResult(listener, list, types, client, result, purchases)
    }
}

private fun onQueryPurchasesResult(
    callback: QueryPurchasesListener,
    allPurchases: MutableList<PurchaseData>,
    queue: Queue<String>,
    client: PurchaseClient,
    result: IapResult,
    list: List<PurchaseData>?
) {
    if (result.isFailure) {
        callback.onPurchasesResponse(result, list)
        return
    }
    // A successful result must carry a non-null list; a null here throws.
    allPurchases.addAll(list!!)
    if (queue.isEmpty()) {
        callback.onPurchasesResponse(result, allPurchases)
    } else {
        queryNextType(queue, client, callback, allPurchases)
    }
}
