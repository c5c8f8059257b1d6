/*
 * Provides a shared base for store-specific billing backends, which checks a purchase on a server
 * before reporting it as successful. Public MRGSBilling calls check their input and then hand off
 * to abstract hooks for loading products, running the purchase flow and restoring. Subclasses
 * report store results back through the on* methods. Products must be cached by
 * requestProductsInfo before buyItem or restoreTransaction can use them. A completed transaction
 * either reuses a stored validation result or is sent to the server, and every delegate callback
 * is posted to the UI thread.
 */
package games.my.mrgs.billing.internal

import android.app.Activity
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.BankProductsResponse
import games.my.mrgs.billing.BankPurchaseResult
import games.my.mrgs.billing.BillingMetrics
import games.my.mrgs.billing.BillingProduct
import games.my.mrgs.billing.MRGSBilling
import games.my.mrgs.billing.MRGSBillingDelegate
import games.my.mrgs.billing.MRGSBillingEntities
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.billing.MRGSBillingProduct
import games.my.mrgs.billing.internal.utils.BillingUtils
import games.my.mrgs.internal.TransferManager
import games.my.mrgs.internal.api.Call
import games.my.mrgs.internal.api.Callback
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.HttpResponse
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.utils.MRGSPair
import games.my.mrgs.utils.MRGSThreadUtil
import java.io.IOException
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Product is the store's product type, cached by sku, and Purchase is the store's transaction type
 * passed through validation and restore.
 */
abstract class ValidatedBilling<Product : MRGSBillingProduct, Purchase : Transaction>(
    private val billingName: String
) : MRGSBilling() {
    private var delegate: MRGSBillingDelegate? = null
    /**
     * Read on the UI thread after each successful product load; when true, a restore starts right
     * after the delegate receives the products.
     */
    private var autoRestore = false
    /**
     * Claimed atomically by restoreTransaction and cleared only in finishRestore, once the current
     * batch has no outstanding ids.
     */
    private val restoring = AtomicBoolean(false)
    private val loadedProducts = ConcurrentHashMap<String, Product>()
    /**
     * Holds the transaction ids whose server validation is in flight, so a repeated completion for
     * the same id does not send a second request.
     */
    private val validatingTransactionIds: MutableList<String> = Collections.synchronizedList(ArrayList<String>())
    /**
     * Holds the ids from the current restore batch that have not yet reached a final callback;
     * restore completes when this list is empty.
     */
    private val restoredTransactionIds: MutableList<String> = Collections.synchronizedList(ArrayList<String>())
    /**
     * Keeps validated non-consumable results per transaction and user, so a transaction seen again
     * skips the network.
     */
    private val pendingStore = PendingPurchaseStore()
    /**
     * Entries are dropped by sku on success or on error code 5; subclasses reach it through
     * getPayloadStorage.
     */
    private val payloadStorage = PayloadStorageV2()

    abstract fun requestProducts(items: Set<MRGSPair<String, String>>)
    abstract fun startRestoreTransactions()
    @Throws(Exception::class)
    abstract fun createValidationRequest(product: Product, transaction: Purchase): HttpRequest
    abstract fun startPurchaseFlow(activity: Activity, purchaseFlowRequest: PurchaseFlowRequest<Product>)
    /**
     * Called on the UI thread only after the server reports successful validation.
     */
    abstract fun processValidatedPurchase(product: Product, transaction: Purchase, validationResult: ValidationResult)

    final override fun getBillingName(): String {
        return billingName
    }

    final override fun autoRestoreTransactions(autoRestore: Boolean) {
        MRGSLog.d("MRGSBilling#autoRestoreTransactions: $autoRestore")
        this.autoRestore = autoRestore
    }

    final override fun buyItem(productRequestId: String?) {
        MRGSLog.d("MRGSBilling#buyItem: $productRequestId")
        buyItem(productRequestId, null)
    }

    /**
     * A null or empty id does not throw; it fails with code 3 against a placeholder product named
     * "unknown".
     */
    final override fun buyItem(productRequestId: String?, developerPayload: String?) {
        MRGSLog.d("MRGSBilling#buyItem: productId - $productRequestId, payload: $developerPayload")
        if (productRequestId.isNullOrEmpty()) {
            val error = MRGSBillingError.MRGSBillingError(
                3,
                "Sku/ProductId can not be null or empty."
            )
            val product = BillingProduct("unknown")
            onPurchaseFailed(error, product)
        } else {
            val request = MRGSBillingEntities.MRGSBankPurchaseRequest(productRequestId, developerPayload)
            buyItem(request)
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, each reported through
     * onPurchaseFailed: null request, empty id, uncached product, no activity, no user, and an
     * oversized payload.
     */
    final override fun buyItem(productRequest: MRGSBillingEntities.MRGSBankPurchaseRequest?) {
        MRGSLog.d("MRGSBilling#buyItem: $productRequest")
        if (productRequest == null) {
            val error = MRGSBillingError.MRGSBillingError(
                3,
                "MRGSBankPurchaseRequest can not be null."
            )
            val product = BillingProduct("unknown")
            onPurchaseFailed(error, product)
            return
        }
        val sku = productRequest.productId
        if (sku.isNullOrEmpty()) {
            val error = MRGSBillingError.MRGSBillingError(
                3,
                "MRGSBankPurchaseRequest#productId can not be null or empty."
            )
            val product = BillingProduct("unknown")
            onPurchaseFailed(error, product)
            return
        }
        val product = findCachedProduct(productRequest.productId)
        if (product == null) {
            val error = MRGSBillingError.MRGSBillingError(
                1,
                "Couldn't find ${productRequest.productId} in cache. Make sure you requested it by MRGSBilling#requestProductsInfo before to buy it."
            )
            val product = BillingProduct(productRequest.productId)
            onPurchaseFailed(error, product)
            return
        }
        val activity = MRGService.getInstance().currentActivity
        if (activity == null) {
            val error = MRGSBillingError.MRGSBillingError(
                1,
                "Couldn't start purchasing, cause: activity is null."
            )
            onPurchaseFailed(error, product)
            return
        }
        val userId = MRGSUsers.getInstance().currentUserId
        if (userId.isNullOrEmpty()) {
            val error = MRGSBillingError.unknownUser()
            onPurchaseFailed(error, product)
            return
        }
        // An absent payload skips the size check entirely.
        val payload = productRequest.developerPayload.orElse(null)
        if (payload != null) {
            // The limit applies to encoded bytes, not characters: with UTF-8, 127 two-byte
            // characters make 254 bytes and pass, while 128 make 256 and fail.
            val payloadBytes = payload.toByteArray()
            if (payloadBytes.size > 255) {
                val error = MRGSBillingError.MRGSBillingError(
                    1,
                    "Couldn't start purchasing, cause: developerPayload length exceeded (MAX ${255})"
                )
                onPurchaseFailed(error, product)
                return
            }
        }
        val diagnostic = MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java)
        diagnostic.buyProduct()
        // Carries the user, the cached product and the caller's original request into the
        // store-specific flow.
        val purchaseFlowRequest = PurchaseFlowRequest(userId, product, productRequest)
        startPurchaseFlow(activity, purchaseFlowRequest)
    }

    final override fun getProductInfo(sku: String?): MRGSBillingProduct? {
        MRGSLog.d("MRGSBilling#getProductInfo: $sku")
        // A null or empty sku returns null without touching the cache.
        if (sku.isNullOrEmpty()) return null
        return loadedProducts[sku]
    }

    final override fun getLoadedProducts(): List<MRGSBillingProduct> {
        MRGSLog.d("MRGSBilling#getLoadedProducts")
        // Returns a snapshot copy, so later loads do not change a list the caller already holds.
        return ArrayList(loadedProducts.values)
    }

    override fun redeemPromoCode(promocode: String?) {
        MRGSLog.d("$billingName doesn't support redeemPromoCode feature.")
    }

    override fun openSubscriptionManager(activity: Activity) {
        MRGSLog.d("$billingName doesn't support openSubscriptionManager feature.")
    }

    final override fun requestProductsInfo(productsRequest: MRGSBillingEntities.MRGSBankProductsRequest?) {
        MRGSLog.d("MRGSBilling#requestProductsInfo: $productsRequest")
        // A missing or empty request reaches the delegate as a products error, because
        // onProductsRequestFailed posts it to the UI thread.
        if (productsRequest == null || productsRequest.isEmpty) {
            val error = MRGSBillingError.MRGSBillingError(
                3,
                "productsRequest with empty products"
            )
            onProductsRequestFailed(error)
            return
        }
        val diagnostic = MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java)
        diagnostic.loadProducts()
        val items = productsRequest.items
        requestProducts(items)
    }

    final override fun restoreTransaction() {
        MRGSLog.d("MRGSBilling#restoreTransaction")
        // Restored transactions are matched against the product cache, so with an empty cache this
        // returns without calling the delegate.
        if (loadedProducts.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty")
            return
        }
        if (restoring.getAndSet(true)) {
            MRGSLog.d("restoreTransaction is already running")
            return
        }
        val diagnostic = MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java)
        diagnostic.restoreTransactions()
        // Clears ids left from any earlier batch before the subclass starts reporting a new one.
        restoredTransactionIds.clear()
        BillingMetrics.logRestoredEvent()
        startRestoreTransactions()
    }

    final override fun setDelegate(delegate: MRGSBillingDelegate?) {
        MRGSLog.d("MRGSBilling#setDelegate: $delegate")
        this.delegate = delegate
    }

    /**
     * Merges into the cache instead of replacing it: a sku loaded again overwrites its old entry,
     * and other entries stay.
     */
    fun onProductsLoaded(products: List<Product>, invalidProducts: List<String>) {
        MRGSLog.d("MRGSBilling#requestProductsInfo success: loaded products: ${products.size}, invalid products: ${invalidProducts.size}")
        products.forEach {
            MRGSLog.d(it.toString())
            loadedProducts[it.sku] = it
        }
        MRGSLog.d("total loaded products: ${loadedProducts.size}")

        val response = BankProductsResponse.newInstance(products, invalidProducts)
        MRGSThreadUtil.runOnUiThread {
            delegate?.onReceiveProductsResponse(response)
            if (autoRestore) {
                restoreTransaction()
            }
        }
    }

    fun onProductsRequestFailed(error: MRGSError) {
        MRGSLog.d("MRGSBilling#requestProductsInfo failed: $error")
        BillingMetrics.logProductsLoadingFailedEvent()
        MRGSThreadUtil.runOnUiThread {
            delegate?.onReceiveProductsError(BankProductsResponse.newInstance(error))
        }
    }

    fun onPurchaseCanceled(product: MRGSBillingProduct, transaction: Purchase? = null) {
        MRGSLog.d("MRGSBilling#purchaseCanceled: product: $product, transaction: $transaction")
        // Falls back to an empty order id when the cancel is not tied to a transaction.
        val orderId = transaction?.getOrderId().orEmpty()
        val error = MRGSBillingError.MRGSBillingError(
            0, "User canceled purchase"
        )
        val purchaseResult = BankPurchaseResult(product, error, orderId)
        MRGSThreadUtil.runOnUiThread {
            delegate?.onReceiveCancelledPurchase(purchaseResult)
        }
    }

    fun onPurchasePending(product: MRGSBillingProduct, transaction: Purchase? = null) {
        MRGSLog.d("MRGSBilling#purchasePending: product: $product, transaction: $transaction")
        val purchaseResult = BillingUtils.toPurchaseResult(product, transaction, null)
        MRGSThreadUtil.runOnUiThread {
            delegate?.onReceivePendingPurchase(purchaseResult)
            // Runs after the delegate callback, so the restore-completed notice always comes after
            // the last transaction's own callback.
            finishRestore(transaction)
        }
    }

    /**
     * Resolves a finished store transaction in three ways: it reuses a stored result, skips a
     * duplicate that is already being validated, or starts server validation whose outcome ends in
     * processValidatedPurchase or onPurchaseFailed.
     */
    fun onPurchaseCompleted(product: Product, transaction: Purchase) {
        MRGSLog.d("MRGSBilling#purchaseCompleted: product: $product, transaction: $transaction")

        val transactionId = transaction.getTransactionId()
        val userId = MRGSUsers.getInstance().currentUserId.orEmpty()

        val pendingPurchase = pendingStore.find(transactionId, userId)
        if (pendingPurchase != null) {
            // Marked as cached, so onPurchaseSuccess does not save it to the pending store again.
            val validationResult = ValidationResult(pendingPurchase.validationResult, true)
            onPurchaseSuccess(product, transaction, validationResult)
            return
        }

        if (validatingTransactionIds.contains(transactionId)) {
            // A skipped duplicate gets no delegate callback of its own.
            val message = "skip validation, cause: validation is already running for $transactionId"
            MRGSLog.d("MRGSBilling#purchaseCompleted: $message")
            return
        }

        validatingTransactionIds.add(transactionId)

        BillingMetrics.logStartValidationEvent()

        val request = createValidationRequest(product, transaction)
        TransferManager.requestAsync(request, object : Callback {
            override fun onFailure(call: Call, exception: IOException) {
                // The id is released first in both callbacks, so a later retry for the same
                // transaction can validate again.
                validatingTransactionIds.remove(transactionId)
                BillingMetrics.logUnreachableServerEvent()
                val error = MRGSBillingError.unreachableServer(exception.message)
                onPurchaseFailed(error, product, transaction)
            }

            override fun onResponse(call: Call, response: HttpResponse) {
                validatingTransactionIds.remove(transactionId)

                // Only a failed status with an empty body counts as a server error. A failed
                // status with a body still goes to JSON parsing, so an error response can carry a
                // validation result.
                if (!response.isSuccessful && (response.body().isNullOrEmpty())) {
                    BillingMetrics.logServerErrorEvent()
                    val error = MRGSBillingError.unreachableServer(response.message())
                    onPurchaseFailed(error, product, transaction)
                } else {
                    try {
                        // A successful status with an empty body makes the JSON constructor throw,
                        // and a null body makes the not-null assertion throw; both end in the
                        // parse-error branch below.
                        val json = JSONObject(response.body()!!)
                        val validationResult = ValidationResult(json)
                        if (validationResult.isSuccessful) {
                            BillingMetrics.logSuccessfulValidationEvent()
                            MRGSThreadUtil.runOnUiThread {
                                processValidatedPurchase(product, transaction, validationResult)
                            }
                        } else {
                            BillingMetrics.logFailedValidationEvent()
                            // The server's own error from the validation result is passed on to
                            // the delegate.
                            val error = MRGSBillingError.validationFailed(validationResult.error)
                            onPurchaseFailed(error, product, transaction)
                        }
                    } catch (e: Exception) {
                        BillingMetrics.logFailedValidationEvent()
                        val error = MRGSBillingError.MRGSBillingError(
                            1,
                            "Couldn't parse server response: ${e.message}"
                        )
                        onPurchaseFailed(error, product, transaction)
                    }
                }
            }
        })
    }

    /**
     * Saves the result to the pending store only when it came fresh from the server and the
     * product type is not "cons". It then clears the sku's payload and notifies the delegate.
     */
    fun onPurchaseSuccess(product: MRGSBillingProduct, transaction: Purchase, validationResult: ValidationResult) {
        MRGSLog.d("MRGSBilling#purchaseSuccess: product: $product, transaction: $transaction, validationResult: $validationResult")
        // consumable purchases are not kept in the pending store
        if (!validationResult.isCache && product.type != "cons") {
            val transactionId = transaction.getTransactionId()
            val userId = MRGSUsers.getInstance().currentUserId.orEmpty()
            val purchase = PendingPurchase(transactionId, userId, validationResult.originalJson)

            pendingStore.save(purchase)
        }

        payloadStorage.remove(product.sku)

        val purchaseResult = BillingUtils.toPurchaseResult(product, transaction, validationResult)
        MRGSThreadUtil.runOnUiThread {
            delegate?.onReceiveSuccessfulPurchase(purchaseResult)
            finishRestore(transaction)
        }
    }

    fun onPurchaseFailed(
        error: MRGSError,
        product: MRGSBillingProduct,
        transaction: Purchase? = null,
        validationResult: ValidationResult? = null
    ) {
        MRGSLog.d("MRGSBilling#purchaseFailed: product: $product, transaction: $transaction, error: $error")
        // The error text is logged locally and also sent to the server.
        MRGSPayLog.log("PurchaseFailed", "message: ${error.errorText}", product)
        MRGSPayLog.instance().sendToServer(error.errorText)

        // Only code 5 drops the stored payload for the sku; with any other code the payload is
        // kept.
        if (error.errorCode == 5) {
            payloadStorage.remove(product.sku)
        }

        val purchaseResult = BillingUtils.toPurchaseResult(product, transaction, validationResult, error)
        MRGSThreadUtil.runOnUiThread {
            delegate?.onReceiveFailedPurchase(purchaseResult)
            finishRestore(transaction)
        }
    }

    /**
     * Dispatches each restored transaction to the matching completion, pending or failure path,
     * and records the batch ids so completion waits for all of them.
     */
    fun onTransactionsRestored(transactions: List<Purchase>) {
        if (transactions.isEmpty()) {
            MRGSLog.d("MRGSBilling#restoreTransaction: transactions list is empty.")
            // An empty batch finishes the restore at once, so the delegate still gets the
            // restore-completed callback.
            finishRestore()
            return
        }

        val ids = transactions.map { it.getTransactionId() }
        // All ids are added before any dispatch, so an early callback cannot empty the list and
        // end the restore too soon.
        restoredTransactionIds.addAll(ids)

        transactions.forEach {
            val productId = it.getSku()
            val product = findCachedProduct(productId)
            if (product == null) {
                // A transaction whose sku is not cached fails as an unknown product; the product
                // is not requested from the store.
                val unknownProduct = BillingProduct(productId)
                val error = MRGSBillingError.unknownProduct(productId)
                onPurchaseFailed(error, unknownProduct, it)
                return@forEach
            }

            when (it.getStatus()) {
                // A purchased transaction goes through validation, so its id leaves the batch only
                // after the server answers or a stored result is reused.
                Transaction.TransactionStatus.PURCHASED -> onPurchaseCompleted(product, it)
                Transaction.TransactionStatus.PENDING -> onPurchasePending(product, it)
                Transaction.TransactionStatus.FAILED -> {
                    val status = it.getOriginalStatus()
                    val error = MRGSBillingError.MRGSBillingError(
                        0, "Transaction failed with status: $status"
                    )
                    onPurchaseFailed(error, product, it)
                }
                else -> {}
            }
        }
    }

    protected fun getPayloadStorage(): PayloadStorageV2 {
        return payloadStorage
    }

    /**
     * Unlike getProductInfo, this returns the typed Product that subclasses need for requests and
     * validation.
     */
    fun findCachedProduct(productId: String?): Product? {
        if (productId.isNullOrEmpty()) return null
        return loadedProducts[productId]
    }

    /**
     * Called after every purchase outcome, whether or not a restore is running. Outside a restore
     * it only removes the id, and removing an id that is not in the list does nothing. Example:
     * for a batch of 3 ids, the first two calls leave one id and the restore continues; the third
     * call empties the list, clears the flag and notifies the delegate.
     */
    private fun finishRestore(transaction: Transaction? = null) {
        if (transaction != null) {
            restoredTransactionIds.remove(transaction.getTransactionId())
        }

        if (restoring.get() && restoredTransactionIds.isEmpty()) {
            // restore is finished
            restoring.set(false)
            MRGSThreadUtil.runOnUiThread {
                delegate?.onTransactionsRestoreCompleted()
            }
        }
    }
}
