/*
 * Connects the MRGS billing front end to the ONE store purchase client. The store connection is
 * started on a single-thread executor, and work asked for before the client is ready waits in a
 * queue until setup reports back; sign-in and store update results are handled along the way.
 * Product queries fill a SKU-keyed cache that the purchase, receipt and restore steps all read. A
 * purchase runs from launchPurchaseFlow to onPurchasesUpdated and then to a server receipt check
 * through the transfer buffer. The server answer arrives in requestSuccess or requestFail, and
 * success leads to a fresh purchase query, then a consume or acknowledge call, and only then to
 * the delegate. Error paths go through reportError, and success and failure notifications both
 * advance the restore queue, so restore completion is reported once every restored purchase has
 * been handled.
 */
package games.my.mrgs.billing

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.gaa.sdk.auth.GaaSignInClient
import com.gaa.sdk.iap.AcknowledgeParams
import com.gaa.sdk.iap.ConsumeParams
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.ProductDetailsParams
import com.gaa.sdk.iap.PurchaseClient
import com.gaa.sdk.iap.PurchaseClientStateListener
import com.gaa.sdk.iap.PurchaseData
import com.gaa.sdk.iap.PurchaseFlowParams
import com.gaa.sdk.iap.PurchasesUpdatedListener

import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.MRGSBilling.MRGSBillingAvailableCallback
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult
import games.my.mrgs.billing.internal.BillingDiagnostic
import games.my.mrgs.billing.internal.BillingRequestListener
import games.my.mrgs.billing.internal.Collector
import games.my.mrgs.billing.internal.MRGSPayLog
import games.my.mrgs.billing.internal.OneStoreProduct
import games.my.mrgs.billing.internal.PayloadStorage
import games.my.mrgs.billing.internal.PendingPurchase
import games.my.mrgs.billing.internal.PendingPurchaseStore
import games.my.mrgs.billing.internal.queryPurchases
import games.my.mrgs.billing.internal.ValidationResult
import games.my.mrgs.billing.internal.utils.BillingUtils
import games.my.mrgs.internal.MRGSRequest
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.utils.MRGSJson
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.Optional

import java.util.ArrayList
import java.util.Collections
import java.util.HashSet
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * OneStore in-app purchases integration
 */
class OneStoreBilling : MRGSBilling(), ConnectionStarter, PurchasesUpdatedListener,
    Startable, BillingRequestListener, PurchaseClientStateListener {
    /**
     * True only after a setup result with a success code, and reset by onServiceDisconnected;
     * isReady also requires the client's own ready flag.
     */
    @Volatile
    private var connected = false

    /**
     * Set while a startConnection call is outstanding, so repeated connectToService calls do not
     * start a second one; cleared by onSetupFinished and onServiceDisconnected.
     */
    @Volatile
    private var connecting = false

    /**
     * Holds off connection attempts while the store update or install flow runs; that flow's
     * callback clears it whether or not the flow succeeded.
     */
    @Volatile
    private var updatingService = false

    /**
     * Stops restoreTransaction from overlapping itself, and tells advancePurchaseQueue that
     * finished purchases belong to a restore batch.
     */
    @Volatile
    private var restoring = false

    /**
     * When set, every successful products response is followed by restoreTransaction on the UI
     * thread.
     */
    private var autoRestore = false

    /**
     * A single thread, so startConnection calls run one after another and away from the caller's
     * thread.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Work queued by runWhenReady while the client is not ready; flushPendingActions drains it
     * after every setup result, whatever the code.
     */
    private val pendingActions = ConcurrentLinkedQueue<Runnable>()
    /**
     * Purchases of the running restore; one entry is polled for each success or failure
     * notification, and an empty queue ends the restore.
     */
    private val pendingPurchases = ConcurrentLinkedQueue<PurchaseData>()
    /**
     * Keyed by SKU and filled only by addProduct from product queries; a purchase for a SKU that
     * is not here is rejected or reported as an error.
     */
    private val productCache = ConcurrentHashMap<String, OneStoreProduct>()
    /**
     * Developer payload saved per SKU when a purchase is launched, and read back when the receipt
     * is sent or an error is reported.
     */
    private val payloadStorage = PayloadStorage()
    /**
     * Acknowledged orders keyed by order ID and user; handlePurchase answers from here instead of
     * sending the receipt a second time.
     */
    private val purchaseRecords = PendingPurchaseStore()
    /**
     * SKUs whose receipt is at the server; while a SKU is listed, sendReceipt skips it, until
     * requestSuccess or requestFail removes it.
     */
    private val pendingSkus: MutableList<String> = Collections.synchronizedList(arrayListOf())

    private val billingClient: PurchaseClient
    private val signInClient: GaaSignInClient
    /**
     * Empty until setDelegate is called; every notify method checks for a delegate before calling
     * it.
     */
    private var delegate: Optional<MRGSBillingDelegate> = Optional.empty()
    /**
     * The last request given to launchPurchase; it names the product when a cancel or error
     * callback carries no purchase data.
     */
    private var currentPurchaseRequest: Optional<MRGSBankPurchaseRequest> = Optional.empty()
    /**
     * Sent as marketCode in every receipt; it stays empty until getStoreInfoAsync succeeds after
     * connection or sign-in.
     */
    private var storeCode = ""

    /**
     * The client is built with this object as its purchase listener, so purchase flow results
     * arrive in onPurchasesUpdated.
     */
    init {
        MRGSLog.d("OneStoreBilling init")

        val appContext = MRGService.getAppContext()
        billingClient = PurchaseClient.newBuilder(appContext)
            .setListener(this)
            .build()
        signInClient = GaaSignInClient.getClient(appContext)
    }

    override fun startConnection() {
        connectToService()
    }

    private fun connectToService() {
        MRGSLog.d("OneStoreBilling connectToService: connected=$connected connecting=$connecting updatingService=$updatingService")

        // Any of these states means a connection exists or is handled by its own flow, so a second
        // attempt is skipped.
        if (connected || connecting || updatingService) {
            return
        }

        // Set before handing off to the executor, so a call made in the meantime sees it and
        // returns.
        connecting = true

        MRGSLog.d("OneStoreBilling startConnection")
        executor.execute { billingClient.startConnection(this) }
    }

    /**
     * Clears connecting and takes connected from the result, then branches on the response code;
     * code comments name each case.
     */
    override fun onSetupFinished(iapResult: IapResult) {
        connecting = false
        connected = iapResult.isSuccess

        when (iapResult.responseCode) {
            // connected
            0 -> {
                MRGSLog.d("OneStoreBilling onBillingSetupFinished")
                queryStoreInfo()
            }
            // store services have to be updated or installed
            11 -> {
                // Keeps connectToService returning early until the update flow's callback clears
                // this flag.
                updatingService = true
                scheduleUpdateOrInstall()
            }
            // user is not signed in to the store
            10 -> {
                MRGSLog.d("OneStoreBilling start user sign in.")
                // The sign-in flow needs a current activity and runs on the UI thread; on success
                // only the store code is fetched, and connected keeps the value set above.
                val activity = MRGService.getInstance().getCurrentActivity()
                if (activity != null) {
                    MRGSThreadUtil.runOnUiThread {
                        signInClient.launchSignInFlow(activity) { signInResult ->
                            if (signInResult.isSuccessful) {
                                queryStoreInfo()
                            } else {
                                MRGSLog.d("OneStoreBilling user not logged in in ONEstore!")
                            }
                        }
                    }
                } else {
                    MRGSLog.d("Current activity is null can't launch sign in flow!")
                }
            }
            else -> MRGSLog.d(
                "OneStoreBilling can not connect to billing service, responseCode: "
                        + iapResult.responseCode
                        + ", message: "
                        + iapResult.message
            )
        }
        // Runs for every response code, so queued actions are released even when the connection
        // failed; each one is posted to the UI thread.
        flushPendingActions()
    }

    /**
     * The activity is captured now, and the update or install flow is launched after
     * RETRY_DELAY_MS (2500 ms) on the main looper; success starts a new connection, while failure
     * ends the client connection.
     */
    private fun scheduleUpdateOrInstall() {
        val activity = MRGService.getInstance().getCurrentActivity()
        val handler = Handler(Looper.getMainLooper())

        handler.postDelayed({
            MRGSLog.d("OneStoreBilling launch update or install oneStore services.")
            billingClient.launchUpdateOrInstallFlow(activity) { iapResult ->
                updatingService = false
                if (iapResult.isSuccess) {
                    MRGSLog.d("OneStoreBilling updating success.")
                    connectToService()
                } else {
                    MRGSLog.d(
                        "OneStoreBilling can not update or install oneStore services, responseCode: "
                                + iapResult.responseCode
                                + ", message: "
                                + iapResult.message
                    )
                    billingClient.endConnection()
                }
            }
        }, RETRY_DELAY_MS)
    }

    /**
     * Asynchronous; a failed call only logs and leaves storeCode as it was.
     */
    private fun queryStoreInfo() {
        billingClient.getStoreInfoAsync { iapResult, code ->
            if (iapResult.isSuccess) {
                MRGSLog.d("OneStoreBilling store code: $code")
                storeCode = code
            } else {
                MRGSLog.d(
                    "OneStoreBilling can't get store code, responseCode: "
                            + iapResult.responseCode
                            + ", "
                            + iapResult.message
                )
            }
        }
    }

    /**
     * Both the local flag and the client's own readiness must hold; every read is logged.
     */
    private val isReady: Boolean
        get() {
            val result: Boolean = connected && billingClient.isReady
            MRGSLog.d("isBillingAvailable: $result")
            return result
        }

    /**
     * When ready, the runnable is posted to the UI thread at once; otherwise it waits in
     * pendingActions while a connection is started, and connectToService returns early if one is
     * already under way.
     */
    private fun runWhenReady(runnable: Runnable) {
        if (isReady) {
            MRGSThreadUtil.runOnUiThread(runnable)
        } else {
            pendingActions.add(runnable)
            connectToService()
        }
    }

    private fun flushPendingActions() {
        // Snapshot and clear first, so the loop runs over a fixed list and actions added
        // afterwards wait for the next setup result.
        val pending = LinkedList(pendingActions)
        pendingActions.clear()
        while (!pending.isEmpty()) {
            MRGSThreadUtil.runOnUiThread(pending.poll())
        }
    }

    /*Product requests*/
    override fun requestProductsInfo(productsRequest: MRGSBankProductsRequest?) {
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).loadProducts()

        // An empty request is answered at once with a products error and never reaches the store.
        if (productsRequest!!.isEmpty) {
            val error = "productsRequest with empty products"
            val response = BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(3, error))
            notifyProductsError(response)
            return
        }
        // A new collector is made for each request; its callback fills the cache and notifies the
        // delegate.
        runWhenReady {
            val collector = ProductDetailsCollector(billingClient, productsRequest)
            collector.collect(ProductsResultCallback(productsRequest, this))
        }
    }

    override fun onStart() {
        MRGSLog.function()
        connectToService()
    }

    /**
     * Returns a new list of the cached products, so callers cannot change the cache; the order
     * follows the map.
     */
    override fun getLoadedProducts(): List<MRGSBillingProduct> {
        MRGSLog.function()
        return ArrayList<MRGSBillingProduct>(productCache.values)
    }

    override fun getProductInfo(sku: String?): OneStoreProduct? {
        return findProduct(sku).orElse(null)
    }

    /**
     * A null SKU or a SKU missing from the cache gives an empty Optional.
     */
    private fun findProduct(sku: String?): Optional<OneStoreProduct> {
        MRGSLog.function()
        return if (sku != null && productCache.containsKey(sku)) {
            val item: OneStoreProduct? = productCache[sku]
            MRGSLog.d("getProductInfoInternal item is: $item")
            Optional.ofNullable(item)
        } else {
            MRGSLog.d("getProductInfoInternal item is null")
            Optional.empty()
        }
    }

    /**
     * The delegate is called first; auto-restore then starts, and restoreTransaction itself
     * returns early if not ready, if the cache is empty or if a restore is already running.
     */
    private fun notifyProductsResponse(response: MRGSBankProductsResponse) {
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsResponse(response)
            }
            if (autoRestore) {
                restoreTransaction()
            }
        }
    }

    private fun notifyProductsError(response: MRGSBankProductsResponse) {
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(response)
            }
        }
    }
    /*END Product requests*/

    /*Delegate*/
    override fun setDelegate(delegate: MRGSBillingDelegate?) {
        MRGSLog.function()
        this.delegate = Optional.ofNullable(delegate)
    }

    /**
     * After the delegate, the restore queue advances, so this success counts toward restore
     * completion.
     */
    private fun notifyPurchaseSuccess(result: MRGSBankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent()) {
                delegate.get().onReceiveSuccessfulPurchase(result)
            }
            advancePurchaseQueue()
        }
    }

    /**
     * Unlike success and failure, a cancellation does not advance the restore queue.
     */
    private fun notifyPurchaseCancelled(result: MRGSBankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent()) {
                delegate.get().onReceiveCancelledPurchase(result)
            }
        }
    }

    private fun notifyPurchaseFailure(result: MRGSBankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent()) {
                delegate.get().onReceiveFailedPurchase(result)
            }
            advancePurchaseQueue()
        }
    }

    /*END Delegate*/
    override fun getBillingName(): String {
        return "onestore"
    }

    /*Purchase*/
    override fun buyItem(productId: String?, developerPayload: String?) {
        MRGSLog.function()
        if (productId == null) {
            val error = MRGSBillingError.MRGSBillingError(3, "Sku can not be null")
            reportError(error, null)
        } else {
            buyItem(MRGSBankPurchaseRequest(productId, developerPayload))
        }
    }

    /**
     * Delegates with an empty developer payload.
     */
    override fun buyItem(productId: String?) {
        buyItem(productId, "")
    }

    override fun buyItem(request: MRGSBankPurchaseRequest?) {
        if (request == null) {
            val error = MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null")
            reportError(error, null)
        } else {
            launchPurchase(request)
        }
    }

    /**
     * Checks run in order: product cached, user known, current activity present, payload at most
     * 200 bytes. The first failed check is reported through reportError and stops the purchase.
     */
    private fun launchPurchase(paymentRequest: MRGSBankPurchaseRequest) {
        // Recorded before any check, so even a rejected request becomes the one used by the cancel
        // and error paths.
        this.currentPurchaseRequest = Optional.of(paymentRequest)
        val productId = paymentRequest.productId
        val billableProduct = getProductInfo(productId)
        if (billableProduct == null) {
            val error = MRGSBillingError.MRGSBillingError(3, "Invalid SKU: $productId")
            val product = BillingProduct(productId)
            reportError(error, product)
            return
        }

        val userIdOptional = MRGSUsers.getInstance().currentUserIdOptional
        if (!userIdOptional.isPresent) {
            val error = MRGSBillingError.unknownUser()
            reportError(error, billableProduct)
            return
        }

        val activity: Activity?
        activity = MRGService.getInstance().getCurrentActivity()
        if (activity == null) {
            val error =
                MRGSBillingError.OneStoreError(1, "[MRGS] BuyItem: activity is null")
            reportError(error, billableProduct)
            return
        }

        val developerPayload = paymentRequest.developerPayload.orElse(null)
        // Counts encoded bytes, not characters; with UTF-8, 100 two-byte characters give 200 bytes
        // and pass, while 201 ASCII characters fail.
        if (developerPayload != null && developerPayload.toByteArray().size > 200) {
            val exceedingLengthError = MRGSBillingError.MRGSBillingError(
                1, "[MRGS] BuyItem: developerPayload"
                        + " length exceeded (MAX 200)"
            )
            reportError(exceedingLengthError, billableProduct)
            return
        }

        // Stored before the flow starts, so sendReceipt and reportError can find the payload by
        // SKU later.
        payloadStorage.putPayload(billableProduct.sku, developerPayload)

        val purchaseFlowParams = PurchaseFlowParams.newBuilder()
            .setProductId(billableProduct.sku)
            .setProductType(billableProduct.storeProductType())
            .setQuantity(paymentRequest.quantity)
            .setDeveloperPayload(developerPayload)
            .setGameUserId(userIdOptional.get())
            .build()

        MRGSLog.d("OneStoreBilling launch purchase flow.")
        // The outcome arrives asynchronously in onPurchasesUpdated.
        billingClient.launchPurchaseFlow(activity, purchaseFlowParams)
    }
    /*END Purchase*/

    /*Callbacks*/
    override fun onPurchasesUpdated(iapResult: IapResult, list: List<PurchaseData>?) {
        // On success a null list logs the event and nothing more; code 1 is a cancel, and code 10
        // gets the fixed not-logged-in message instead of the store's.
        if (iapResult.isSuccess) {
            BillingMetrics.logPurchasedEvent()
            list?.let { processPurchases(it) }
        } else if (iapResult.responseCode == 1) {
            // user canceled
            BillingMetrics.logCanceledEvent()
            notifyUserCanceled()
        } else {
            BillingMetrics.logFailedEvent()
            var message = iapResult.message
            if (iapResult.responseCode == 10) {
                message = NOT_LOGGED_IN_MESSAGE
            }

            reportPurchasesError(Optional.ofNullable(list), iapResult.responseCode, message)
        }
    }

    /**
     * The list is copied, then each purchase is handled in turn on one background task.
     */
    private fun processPurchases(purchases: List<PurchaseData>) {
        MRGSLog.function()
        val buffer = LinkedList(purchases)

        MRGSThreadUtil.invokeInBackground {
            val purchasesResultIterator: Iterator<PurchaseData> = buffer.iterator()
            while (purchasesResultIterator.hasNext()) {
                val purchase = purchasesResultIterator.next()
                processPurchase(purchase)
            }
        }
    }

    /**
     * Any state other than purchased is reported as a failure; if the SKU is not cached, a bare
     * product carrying only the SKU is reported.
     */
    private fun processPurchase(purchase: PurchaseData) {
        MRGSLog.function()
        // 0 is the purchased state
        if (purchase.purchaseState == 0) {
            handlePurchase(purchase)
        } else {
            val error = MRGSBillingError.OneStoreError(0, "proceedPurchase state: " + purchase.purchaseState)
            val productInfo = getProductInfo(purchase.productId)
            val product: MRGSBillingProduct = productInfo ?: BillingProduct(purchase.productId)
            reportError(error, product)
        }
    }

    /**
     * A purchase already recorded for this order and user is delivered again from its stored
     * result without a server round trip; otherwise the receipt goes to the server.
     */
    private fun handlePurchase(purchaseData: PurchaseData) {
        MRGSLog.function()
        val sku = purchaseData.productId
        val productOptional = findProduct(sku)
        if (productOptional.isPresent) {
            val product = productOptional.get()
            // The product's JSON is used only for logging here.
            val purchaseInfo = product.getOriginalJson()
            val payload = payloadStorage.getPayload(sku).orElse("")
            val dataSignature = purchaseData.signature
            val purchaseInfoData = purchaseData.originalJson
            logPurchaseInfo(purchaseInfo, purchaseInfoData, dataSignature, payload)


            val orderId = purchaseData.orderId
            val currentUserId = MRGSUsers.getInstance().currentUserId
            val cachedPurchase = purchaseRecords.find(orderId, currentUserId)
            if (cachedPurchase != null) {
                val cachedResult = ValidationResult(cachedPurchase)
                notifyPurchaseSuccess(buildPurchaseResult(product, purchaseData, cachedResult))
            } else {
                sendReceipt(purchaseData, product, payload)
            }
        } else {
            val error = MRGSBillingError.MRGSBillingError(
                3, "OneStoreBilling purchaseComplete failed,"
                        + " cause. Couldn't find product in cache."
            )
            // Reached only when the SKU is not cached, so this lookup gives null and the failure
            // carries no product.
            reportError(error, getProductInfo(sku))
        }
    }

    /**
     * Builds the record with the order ID and user ID, falling back to empty strings. The record
     * is stored only once the purchase is acknowledged, either already or by the store's answer,
     * so later copies of this order are served from purchaseRecords.
     */
    private fun acknowledgeAndDeliver(product: OneStoreProduct, purchaseData: PurchaseData, validationResult: ValidationResult) {
        val orderId = purchaseData.orderId
        val record = PendingPurchase(
            orderId ?: "",
            MRGSUsers.getInstance().currentUserIdOptional.orElse(""),
            validationResult.originalJson
        )
        if (purchaseData.isAcknowledged) {
            purchaseRecords.add(record)
            notifyPurchaseSuccess(buildPurchaseResult(product, purchaseData, validationResult))
            return
        }
        val params = AcknowledgeParams.newBuilder()
            .setPurchaseData(purchaseData).build()
        billingClient.acknowledgeAsync(params) { iapResult, _ ->
            if (iapResult.isSuccess) {
                purchaseRecords.add(record)
                notifyPurchaseSuccess(buildPurchaseResult(product, purchaseData, validationResult))
            } else {
                val error = MRGSBillingError.OneStoreError(iapResult.responseCode, iapResult.message)
                reportError(error, product)
            }
        }
    }

    /**
     * Consumed purchases are not recorded in purchaseRecords, so a consumable order always goes to
     * the server.
     */
    private fun consumeProduct(
        product: OneStoreProduct,
        purchaseData: PurchaseData,
        validationResult: ValidationResult
    ) {
        val params = ConsumeParams.newBuilder()
            .setPurchaseData(purchaseData).build()
        billingClient.consumeAsync(params) { iapResult, _ ->
            if (iapResult.isSuccess) {
                notifyPurchaseSuccess(buildPurchaseResult(product, purchaseData, validationResult))
            } else {
                val error = MRGSBillingError.OneStoreError(iapResult.responseCode, iapResult.message)
                reportError(error, product)
            }
        }
    }

    /*END Callbacks*/ /*Receipt processing*/
    private fun sendReceipt(purchaseInfo: PurchaseData, billableProduct: OneStoreProduct, developerPayload: String) {
        if (pendingSkus.contains(purchaseInfo.productId)) {
            return
        }
        val receipt = MRGSJson.stringWithMap(
            MRGSMap().addObject("signature", purchaseInfo.signature)
                .addObject("data", purchaseInfo.originalJson).addObject("marketCode", storeCode)
        )
        val params = MRGSRequest.BankCheckReceipt(false)
        // Micros are converted to units only when positive and a currency is known; for example
        // 1990000 micros becomes 1.99. Otherwise the product's price value is sent as it is.
        if (billableProduct.priceMicros.toLong() > 0 && !billableProduct.currency.isEmpty()) {
            val price = billableProduct.priceMicros.toLong() * 1e-06
            params.setPrice(price, billableProduct.currency)
        } else {
            params.setPrice(billableProduct.price)
        }
        params.setProductTitle(billableProduct.title).setProductSku(billableProduct.sku)
            .setTransactionReceipt(receipt).setDeveloperPayload(developerPayload)
            .setTransactionId(purchaseInfo.orderId).setQuantity(purchaseInfo.quantity)
            .setBilling("onestore")
            .setAnalyticsPriceMicros(billableProduct.priceMicros)
            .setAnalyticsPriceCurrency(billableProduct.currency)
        // For consumables the user is taken from the payload stored for the SKU, then from the
        // current user, then an empty string; other types use the current user only.
        if (billableProduct.type == "cons") {
            params.setUserId(
                payloadStorage.retrieveUserFromPayload(billableProduct.sku)
                    .orElse(MRGSUsers.getInstance().currentUserIdOptional.orElse(""))
            )
        } else {
            params.setUserId(MRGSUsers.getInstance().currentUserIdOptional.orElse(""))
        }
        params.setProductType(billableProduct.type)
        MRGSLog.d("billing params2Send = " + params.build())
        // The SKU is marked pending just before the request is queued; requestSuccess and
        // requestFail remove it.
        pendingSkus.add(billableProduct.sku)
        MRGSTransferManager.addToSendingBuffer(params)
        MRGSLog.d("Product info was send")
    }

    /**
     * The SKU is read from validationResult.sq; an unknown SKU clears every pending SKU before the
     * error is reported.
     */
    override fun requestSuccess(validationResult: ValidationResult, originalParams: MRGSMap) {
        MRGSLog.d("OneStoreBilling requestSuccess answer: " + validationResult.error)
        val productId = validationResult.sq

        val purchasedProduct = findProduct(productId).orElse(null)
        if (purchasedProduct == null) {
            val error = MRGSBillingError.MRGSBillingError(
                3,
                "Unknown sku: $productId"
            )
            val invalidProduct = BillingProduct(productId)
            pendingSkus.clear()
            reportError(error, invalidProduct)
            return
        }
        pendingSkus.remove(productId)
        // Purchases are queried again so the validated purchase can be consumed or acknowledged
        // before the delegate is told.
        queryPurchasesInBackground(purchasedProduct, validationResult)
    }

    /**
     * Uses the sku argument, or the current request's product ID when it is null; a found product
     * frees only its own SKU, otherwise all pending SKUs are cleared.
     */
    override fun requestFail(code: Int, error: String?, sku: String?, originalParams: MRGSMap?) {
        val currentProductId = sku ?: currentPurchaseRequest.get().productId
        val productOptional = findProduct(currentProductId ?: "")
        if (productOptional.isPresent) {
            pendingSkus.remove(productOptional.get().sku)
        } else {
            pendingSkus.clear()
        }
        val currentProduct = if (productOptional.isPresent) productOptional.get() else null
        val error = MRGSBillingError.MRGSBillingError(code, error)
        reportError(error, currentProduct)
    }

    /**
     * Logs the error and sends its text to the server, then builds a failed result with the
     * product's SKU, or an empty string, and the payload stored for that SKU.
     * notifyPurchaseFailure also advances the restore queue.
     */
    private fun reportError(error: MRGSError, product: MRGSBillingProduct?) {
        MRGSLog.function(true)
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), product)
        MRGSPayLog.instance().sendToServer(error.getErrorText())

        val productIdentifier = product?.sku ?: ""
        val transaction = BillingResultFactory.createTransaction(product)
        val developerPayload = payloadStorage.getPayload(product?.sku)
        val purchaseResult = BankPurchaseResult(
            productIdentifier, product, transaction, error,
            developerPayload.orElse("")
        )
        notifyPurchaseFailure(purchaseResult)
    }

    /*Private methods*/
    private fun queryPurchasesInBackground(product: OneStoreProduct, result: ValidationResult) {
        // Subscriptions are queried as subscription and every other type as inapp; only the first
        // purchase with a matching SKU is used, then consumed when the type is cons or
        // acknowledged otherwise.
        MRGSThreadUtil.invokeInBackground {
            val productType = if (product.type == "subs")
                "subscription" else "inapp"
            billingClient.queryPurchasesAsync(productType) { iapResult, purchasesList ->
                if (iapResult.isFailure) {
                    val responseCode = iapResult.responseCode
                    val error = MRGSBillingError.OneStoreError(
                        responseCode, "OneStoreBilling#consumePurchase failed,"
                                + " cause: storeCode - " + responseCode
                                + " message - " + iapResult.message
                    )
                    reportError(error, product)
                } else {
                    val purchase = purchasesList.firstOrNull { it.productId == product.sku }
                    if (purchase == null) {
                        val notFoundError = MRGSBillingError.MRGSBillingError(
                            1,
                            "OneStoreBilling#consumePurchase failed, cause: couldn't find purchase for: " + product.sku
                        )
                        reportError(notFoundError, product)
                    } else {
                        if (product.type == "cons") {
                            consumeProduct(product, purchase, result)
                        } else {
                            acknowledgeAndDeliver(product, purchase, result)
                        }
                    }
                }
            }
        }
    }

    /**
     * Logs each value on its own debug line; purchaseInfo holds the product JSON and
     * purchaseInfoData the purchase JSON.
     */
    private fun logPurchaseInfo(
        purchaseInfo: String,
        purchaseInfoData: String,
        dataSignature: String,
        developerPayload: String
    ) {
        MRGSLog.d("purchaseInfo = $purchaseInfoData")
        MRGSLog.d("dataSignature = $dataSignature")
        MRGSLog.d("productInfo = $purchaseInfo")
        MRGSLog.d("payload = $developerPayload")
    }

    /**
     * The transaction comes from the store purchase data, and server validation data is merged in
     * when given; the payload is taken from the purchase, not from payloadStorage.
     */
    private fun buildPurchaseResult(
        product: MRGSBillingProduct,
        purchaseData: PurchaseData,
        result: ValidationResult? = null
    ): BankPurchaseResult {
        val transaction = BankTransaction()
        transaction.setTransactionId(purchaseData.orderId)
        transaction.setRawPurchaseResult(purchaseData.originalJson)
        transaction.setSignature(purchaseData.signature)
        transaction.setQuantity(purchaseData.quantity)
        transaction.setOriginalPurchaseTime(purchaseData.purchaseTime)

        if (result != null) {
            BillingUtils.mergeTransactionData(transaction, result)
        }

        val developerPayload = purchaseData.developerPayload
        return BankPurchaseResult(product, transaction, developerPayload)
    }

    /**
     * Each purchase in the list gets its own failure report; with no list, the current request's
     * product is reported, or a bare product with an empty SKU.
     */
    private fun reportPurchasesError(
        purchases: Optional<List<PurchaseData>>?,
        code: Int,
        message: String?
    ) {
        MRGSLog.function()
        MRGSLog.error("proceedPurchasesError: $message")
        if (purchases != null && purchases.isPresent) {
            for (purchase in purchases.get()) {
                val error = MRGSBillingError.OneStoreError(code, message)
                val productOptional = findProduct(purchase.productId)
                val product: MRGSBillingProduct = if (productOptional.isPresent) productOptional.get() else BillingProduct(purchase.productId)
                reportError(error, product)
            }
        } else {
            val productId = if (currentPurchaseRequest.isPresent) currentPurchaseRequest.get().productId else ""
            val productOptional = findProduct(productId)
            val product: MRGSBillingProduct = if (productOptional.isPresent) productOptional.get() else BillingProduct(productId)
            val error = MRGSBillingError.OneStoreError(code, message)
            reportError(error, product)
        }
    }

    /**
     * The result starts with an empty product ID and product, and both are filled from
     * currentPurchaseRequest when one exists.
     */
    private fun notifyUserCanceled() {
        MRGSLog.function()
        val errorDescription = "User canceled purchase"
        val error = MRGSBillingError.MRGSBillingError(0, errorDescription)
        val result = BankPurchaseResult("", BillingProduct(""), error, null)
        if (currentPurchaseRequest.isPresent) {
            val productId = currentPurchaseRequest.get().productId
            result.productIdentifier = productId
            val product = getProductInfo(productId)
            result.purchaseItem = product ?: BillingProduct(productId)
            result.developerPayload = currentPurchaseRequest.get().developerPayload.get()
        } else {
            MRGSLog.d("User canceled purchase, but currentPurchaseRequest not present")
        }
        notifyPurchaseCancelled(result)
    }

    /**
     * Polls the head entry whatever purchase finished, so only the count matters; with three
     * restored purchases, the third success or failure empties the queue and reports completion
     * once.
     */
    private fun advancePurchaseQueue() {
        if (restoring) {
            pendingPurchases.poll()
            if (pendingPurchases.isEmpty()) {
                restoring = false
                notifyRestoreCompleted()
            }
        }
    }

    private fun notifyRestoreCompleted() {
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) {
                delegate.get().onTransactionsRestoreCompleted()
            }
        }
    }

    /*END Private methods*/
    override fun isBillingAvailable(context: Context?): Boolean {
        return isReady
    }

    /**
     * The callback is called at once, on the caller's thread, with isReady.
     */
    override fun isBillingAvailable(context: Context, callback: MRGSBillingAvailableCallback?) {
        callback?.onAvailable(isReady)
    }

    /**
     * Requires a ready client, a non-empty product cache and no restore in progress; each early
     * return only logs, so the delegate hears nothing.
     */
    override fun restoreTransaction() {
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).restoreTransactions()

        if (!isReady) {
            MRGSLog.d("OneStoreBilling is not available!")
            return
        }
        if (productCache.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty")
            return
        }
        if (restoring) {
            MRGSLog.d("restoreTransaction is already running")
            return
        }
        // Set before the async work, so a second call made meanwhile returns early.
        restoring = true
        runWhenReady {
            MRGSThreadUtil.invokeInBackground {
                pendingPurchases.clear()
                billingClient.queryPurchases(
                    "all"
                ) { iapResult, purchaseList ->
                    if (iapResult.isFailure) {
                        restoring = false
                        MRGSLog.d(
                            "OneStoreBilling restoreTransaction error, cause: "
                                    + iapResult.message
                        )
                    } else {
                        if (purchaseList.isEmpty()) {
                            MRGSLog.d("restoreTransaction list is empty")
                            restoring = false
                            notifyRestoreCompleted()
                        } else {
                            // Every restored purchase goes through the normal purchase path, and
                            // each one ends in a success or failure notification that polls this
                            // queue.
                            pendingPurchases.addAll(purchaseList)
                            val purchases: Iterator<PurchaseData> =
                                pendingPurchases.iterator()
                            while (purchases.hasNext()) {
                                processPurchase(purchases.next())
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only logs; this billing has no promo code support.
     */
    override fun redeemPromoCode(promoCode: String?) {
        MRGSLog.function()
        MRGSLog.d("OneStoreBilling Not supported")
    }

    override fun openSubscriptionManager(activity: Activity) {
        MRGSLog.function()
        billingClient.launchManageSubscription(activity, null)
    }

    override fun autoRestoreTransactions(autoRestore: Boolean) {
        MRGSLog.d("OneStoreBilling autoRestoreTransactions is " + if (autoRestore) "enabled" else "disabled")
        this.autoRestore = autoRestore
    }

    /**
     * Clearing both flags lets the next runWhenReady or onStart start a new connection.
     */
    override fun onServiceDisconnected() {
        MRGSLog.d("OneStoreBilling onBillingServiceDisconnected")

        connecting = false
        connected = false
    }

    /**
     * Sends one query for all requested SKUs with type all. Each returned product is wrapped with
     * the type given for its SKU in the request, and results are passed to the callback together,
     * once per collect call.
     */
    private class ProductDetailsCollector(
        val billingClient: PurchaseClient, productsRequest: MRGSBankProductsRequest
    ) : Collector<List<OneStoreProduct>> {
        /**
         * Built from the request's SKU and type pairs; if a SKU is listed twice, the last pair's
         * type wins.
         */
        private val productTypes = productsRequest.items.associate { it.first to it.second }
        private val results = ArrayList<OneStoreProduct>(productsRequest.items.size)

        override fun collect(collectCallback: Collector.ResultCallback<List<OneStoreProduct>>) {
            val queryRequest = ProductDetailsParams.newBuilder()
                .setProductIdList(productTypes.keys.toList())
                .setProductType("all")
                .build()

            billingClient.queryProductDetailsAsync(queryRequest) { iapResult, productList ->
                if (iapResult.isSuccess) {
                    for (product in productList) {
                        val productType = productTypes[product.productId]!!
                        val oneStoreProduct = OneStoreProduct(product, productType)
                        results.add(oneStoreProduct)
                    }
                    collectCallback.onSuccess(results)
                } else {
                    MRGSLog.d(
                        "Can't get product details from store: "
                                + iapResult.responseCode
                                + " - "
                                + iapResult.message
                    )

                    // 10 means the user is not signed in to the store
                    val error =
                        if (iapResult.responseCode == 10) {
                            MRGSBillingError.OneStoreError(iapResult.responseCode, NOT_LOGGED_IN_MESSAGE)
                        } else {
                            MRGSBillingError.OneStoreError(1, iapResult.message)
                        }

                    collectCallback.onFailed(error)
                }
            }
        }
    }

    /**
     * Caches every returned product, then lists requested SKUs the store did not return as
     * invalid; for a request of a, b and c with a and c returned, b is invalid.
     */
    private class ProductsResultCallback(
        val request: MRGSBankProductsRequest, val billing: OneStoreBilling
    ) : Collector.ResultCallback<List<OneStoreProduct>> {
        override fun onSuccess(resultProductList: List<OneStoreProduct>) {
            val invalidItems: MutableList<String> = LinkedList()
            val receivedSkus: MutableSet<String> = HashSet()

            for (product in resultProductList) {
                billing.addProduct(product)
                receivedSkus.add(product.sku)
            }

            for (item in request.items) {
                if (!receivedSkus.contains(item.first)) {
                    invalidItems.add(item.first)
                }
            }

            val response = BankProductsResponse.newInstance(resultProductList, invalidItems)
            billing.notifyProductsResponse(response)
        }

        override fun onFailed(error: MRGSError) {
            val response = BankProductsResponse.newInstance(error)
            billing.notifyProductsError(response)
        }
    }

    /**
     * A product with a SKU already in the cache replaces the cached entry.
     */
    private fun addProduct(product: OneStoreProduct) {
        MRGSLog.function()
        MRGSLog.d("add item sku: " + product.sku + "; item: " + product)
        productCache[product.sku] = product
        MRGSLog.d("size: " + productCache.size)
    }

    companion object {
        /**
         * Delay before the store update or install flow is launched.
         */
        private const val RETRY_DELAY_MS: Long = 2500
        private const val TAG = "OneStoreBilling"
        /**
         * Replaces the store message when the response code is 10, both for purchases and for
         * product queries.
         */
        private const val NOT_LOGGED_IN_MESSAGE = "User is not logged in to the ONEstore. Please login to store!"

        @JvmStatic
        fun newInstance(): OneStoreBilling {
            return OneStoreBilling()
        }
    }
}
