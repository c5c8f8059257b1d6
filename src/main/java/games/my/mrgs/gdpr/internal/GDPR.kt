/*
 * Decides whether the user must see a consent agreement, shows it, and records the answer. Setup
 * stores projectId and starts a compliance update. Later checks go through checkCompliance, which
 * returns fresh or cached ComplianceInfo, and shouldShowInternal, which turns that info into an
 * MRGSGDPRShowReason. Three chained showAgreementInternal overloads then pick the agreement file,
 * build ShowOptions and open MRGSGDPRDialog; acceptance is stored in the ComplianceCenter and
 * reported through the eventManager. projectId, defaultShowParams, isEUOnly and onShowListener are
 * shared across these paths. The non-deprecated entry points require setup first, while the
 * deprecated ones assign projectId themselves.
 */
package games.my.mrgs.gdpr.internal

import android.app.Activity
import android.content.Context
import android.util.Log

import games.my.mrgs.MRGSApplication
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGService
import games.my.mrgs.ccpa.MRGSCCPA
import games.my.mrgs.ccpa.internal.MRGSCCPAImpl
import games.my.mrgs.coppa.MRGSCOPPA
import games.my.mrgs.coppa.internal.CoppaIml
import games.my.mrgs.gdpr.MRGSGDPR
import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement
import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.MRGSGDPRLocalization
import games.my.mrgs.gdpr.MRGSGDPRShowParams
import games.my.mrgs.gdpr.MRGSGDPRShowReason
import games.my.mrgs.gdpr.MRGSGDRPShowResult
import games.my.mrgs.gdpr.internal.statistics.GDPREventManager
import games.my.mrgs.gdpr.internal.ui.MRGSGDPRDialog
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.utils.MRGSStreamUtils
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer

import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray

/**
 * showAgreement uses defaultShowParams when it is given no params, and the deprecated setters
 * change this object in place, so their changes reach every later show that relies on the
 * defaults.
 */
class GDPR(
    private val defaultShowParams: MRGSGDPRShowParams,
    private val eventManager: GDPREventManager,
    private val complianceCenter: ComplianceCenter
) : MRGSGDPR() {

    /**
     * Hears every accept or error outcome of every show path, in addition to any per-call
     * callback; when null, only the callback learns the result.
     */
    private var onShowListener: MRGSGDPR.OnShowListener? = null
    /**
     * Written by setup, showAgreementAtActivityInternal and setUserHasAcceptedAgreement, and read
     * with !! by the show and accept paths, so one of those writers must have run first.
     */
    private var projectId: String? = null
    /**
     * Lets the deprecated show path keep a file given to setPublisherUpdateFile instead of
     * replacing it with its own filePath argument.
     */
    private var wasPublisherUpdateFileCalled = false
    /**
     * When true, a user who has never accepted sees the agreement only if compliance info is
     * missing or reports GDPR or PIPA; when false, such a user always gets INITIAL. shouldShowGDPR
     * ignores this field and uses its own argument.
     */
    private var isEUOnly = true
    /**
     * Language code that the deprecated show path looks up in the localization asset, falling back
     * to the "en" entry.
     */
    private var localizationLanguage = "en"
    /**
     * Set once by setup; later setup calls skip all work, so the first projectId stays in force.
     */
    private val isInitialized = AtomicBoolean(false)

    /**
     * Builds default show params and a new event manager, then goes through the private
     * constructor so the ComplianceCenter gets that same event manager.
     */
    constructor() : this(MRGSGDPRShowParams(), GDPREventManager())

    // The compliance center shares the same event manager instance.
    private constructor(defaultShowParams: MRGSGDPRShowParams, eventManager: GDPREventManager) : this(
        defaultShowParams,
        eventManager,
        ComplianceCenter(VersionHandler(), eventManager)
    )

    /**
     * The empty-string checks run on every call and throw IllegalArgumentException even after
     * initialization; only the first valid call stores projectId, sets the app context, gives
     * COPPA the same credentials and starts a compliance update.
     */
    override fun setup(context: Context, projectId: String, projectSecret: String) {
        require(projectId.isNotEmpty()) { "ProjectId cannot be null or empty" }
        require(projectSecret.isNotEmpty()) { "ProjectSecret cannot be null or empty" }
        if (!isInitialized.get()) {
            this.projectId = projectId
            MRGServiceImpl.setAppContext(context)
            MRGSCOPPA.getInstance().setUp(projectId, projectSecret)
            complianceCenter.update(context, projectId)
            // Set only after the calls above return, so if one of them throws, the flag stays
            // false and setup can be called again.
            isInitialized.set(true)
        }
    }

    /**
     * Guards the entry points that read projectId with !!, turning a missing setup into an
     * IllegalStateException with a message instead of a NullPointerException.
     */
    private fun checkInitialization() {
        if (!isInitialized.get()) {
            throw IllegalStateException("Setup must be called before call this method")
        }
    }

    /**
     * This query and the two below pass straight to the ComplianceCenter and do not check for
     * setup.
     */
    fun hasNewAgreementVersion(context: Context) = complianceCenter.hasNewAgreementVersion(context)

    fun hasNewPublisher(context: Context) = complianceCenter.hasNewPublisher(context)

    fun hasAgreementAcceptedAtLeastOnce(context: Context) = complianceCenter.hasAgreementAcceptedAtLeastOnce(context)

    @Deprecated("Deprecated in Java")
    override fun setPublisherUpdateFile(fileName: String?) {
        // The flag is set even for a null fileName, so a later deprecated show uses the null
        // stored here instead of its filePath argument.
        wasPublisherUpdateFileCalled = true
        defaultShowParams.publisherUpdateFile = fileName
    }

    override fun onlyEU(value: Boolean) {
        isEUOnly = value
    }

    @Deprecated("Deprecated in Java")
    override fun setDelegate(delegate: MRGSGDPR.MRGSGDPRDelegate?) {
        // Wraps the legacy delegate in OnShowListenerAdapter and replaces any current listener; a
        // null delegate clears the listener.
        setOnShowListener(delegate?.let { OnShowListenerAdapter(it) })
    }

    override fun setOnShowListener(listener: MRGSGDPR.OnShowListener?) {
        onShowListener = listener
    }

    @Deprecated("Deprecated in Java")
    override fun setBackgroundColor(red: Int, green: Int, blue: Int) {
        defaultShowParams.setBackgroundColor(red, green, blue)
    }

    @Deprecated("Deprecated in Java")
    override fun setBackgroundColor(red: Float, green: Float, blue: Float) {
        // Alpha is fixed at 1f, which gives an opaque background.
        defaultShowParams.setBackgroundColor(red, green, blue, 1f)
    }

    @Deprecated("Deprecated in Java")
    override fun setBackgroundColor(red: Float, green: Float, blue: Float, alpha: Float) {
        defaultShowParams.setBackgroundColor(red, green, blue, alpha)
    }

    @Deprecated("Deprecated in Java")
    override fun setUseWebViewForExternalLinks(value: Boolean) {
        defaultShowParams.setUseWebViewForExternalLinks(value)
    }

    @Deprecated("Deprecated in Java")
    override fun withAdvertising(value: Boolean) {
        defaultShowParams.withAdvertising(value)
    }

    @Deprecated("Deprecated in Java")
    override fun enableAutomaticCOPPAFlow(appId: String, appSecret: String) {
        // Turns on the COPPA step for shows that use the default params, and calls COPPA setUp
        // again with these credentials, separate from the ones setup passed.
        defaultShowParams.setAutomaticCOPPAFlowEnabled(true)
        MRGSCOPPA.getInstance().setUp(appId, appSecret)
    }

    @Deprecated("Deprecated in Java")
    override fun getAgreementTime(context: Context): Int {
        // toInt converts the ComplianceCenter value to the legacy Int return type.
        return complianceCenter.getAgreementTime(context).toInt()
    }

    @Deprecated("Deprecated in Java")
    override fun getAgreedVersion(context: Context): Int {
        return complianceCenter.getAgreedVersion(context)
    }

    fun getAgreement(context: Context): MRGSGDPRAgreement = complianceCenter.getAgreement(context)

    override fun getAcceptedAgreement(context: Context): MRGSGDPRAcceptedAgreement? {
        return complianceCenter.getAcceptedAgreement(context)
    }

    @Deprecated("Deprecated in Java")
    override fun setLocalizationLanguage(language: String?) {
        // Both null and "" become "en", so the field is never empty.
        localizationLanguage = language.takeIf { !it.isNullOrEmpty() } ?: "en"
    }

    @Deprecated("Deprecated in Java")
    override fun getSupportedLocalizations(context: Context): List<String> {
        // Keeps the order of the asset file and drops entries with an empty language; if the file
        // can't be read, the result is an empty list.
        val languages = ArrayList<String>()
        for (localization in getLocalizations(context)) {
            if (localization.language.isNotEmpty()) {
                languages.add(localization.language)
            }
        }
        return languages
    }

    /**
     * Reads and parses the asset on every call, with no caching. If the file is missing,
     * unreadable or empty, the error is logged and an empty list is returned. A bad entry is
     * skipped on its own: with three entries where the second is malformed, the result holds two.
     */
    override fun getLocalizations(context: Context): List<MRGSGDPRLocalization> {
        val localizations = ArrayList<MRGSGDPRLocalization>()
        try {
            val stream = context.assets.open("mrgsgdpr_langs.json")
            val json = MRGSStreamUtils.streamToString(stream)
            if (json.isNullOrEmpty()) {
                // This throw is caught by the outer catch below, so an empty file gives an empty
                // list rather than an exception to the caller.
                throw IllegalStateException("Localization json is empty.")
            }
            val array = JSONArray(json)
            for (i in 0 until array.length()) {
                try {
                    localizations.add(MRGSGDPRLocalization(array.getJSONObject(i)))
                } catch (e: Exception) {
                    Log.e("MRGSGDPR", "Couldn't parse localization, cause: ${e.message}", e)
                }
            }
        } catch (e: Exception) {
            Log.e("MRGSGDPR", "Couldn't open localizations: mrgsgdpr_langs.json", e)
        }
        return localizations
    }

    override fun openLinkInWebView(context: Context, title: String?, url: String) {
        MRGSWebViewActivity.start(context, title, url)
    }

    /**
     * Asks the ComplianceCenter for fresh info. If the update reports an error but still supplies
     * info, the info is used and the error is only logged. If no fresh info arrives, the cached
     * value is used instead. The callback receives null only when both sources are empty.
     */
    fun checkCompliance(context: Context, projectId: String, callback: Consumer<ComplianceInfo?>) {
        complianceCenter.update(context, projectId) { complianceInfo, e ->
            var compliance = complianceInfo
            if (e != null) {
                Log.d("MRGSGDPR", "Couldn't get compliance info cause: ${e.message}", e)
            }

            if (compliance == null) {
                Log.w("MRGSGDPR", "Couldn't get compliance info from the internet. Looking for cache.")
                compliance = complianceCenter.getLatestComplianceInfo(context)
                if (compliance == null) {
                    Log.w("MRGSGDPR", "Couldn't get compliance info from the cache.")
                }
            }

            Log.d("MRGSGDPR", "#checkCompliance result: $compliance")
            callback.accept(compliance)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun checkIfUserGetsUnderGDPR(
        activity: Activity?,
        projectId: String?,
        callback: MRGSGDPR.MRGSGDPRAsyncStatus?
    ) {
        // The app context is set before the null check, so it receives the activity even when the
        // activity is null.
        MRGServiceImpl.setAppContext(activity)
        // When the activity or projectId is missing, the method returns without ever calling the
        // callback.
        if (activity == null || projectId.isNullOrEmpty()) {
            val cause = "failed, cause: activity - $activity, project - $projectId"
            Log.d("MRGSGDPR", "#checkIfUserGetsUnderGDPR $cause")
            return
        }

        (MRGSCCPA.getInstance(activity) as MRGSCCPAImpl).fetchCountyIfNeeded(activity, projectId)

        // Without a callback, the country fetch above still runs, but no compliance check is made.
        callback?.let { outerCallback ->
            checkCompliance(activity, projectId) {
                Log.d("MRGSGDPR", "#checkIfUserGetsUnderGDPR result: $it")
                // Missing compliance info counts as being under GDPR, so a user with no network
                // and no cache gets true.
                outerCallback.onAsyncStatus(if (it == null) { true } else { it.isUnderGDPR() } )
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun shouldShowGDPR(
        activity: Activity,
        appId: String,
        isEUOnly: Boolean,
        callback: MRGSGDPR.MRGSGDPRAsyncStatus?
    ) {
        MRGServiceImpl.setAppContext(activity)

        (MRGSCCPA.getInstance(activity) as MRGSCCPAImpl).fetchCountyIfNeeded(activity, appId)

        // The callback gets true for INITIAL, VERSION_UPDATE or PUBLISHER_UPDATE, and false only
        // for NONE.
        if (callback != null) {
            shouldShowInternal(activity, appId, isEUOnly) { reason, agreement ->
                Log.d("MRGSGDPR", "#shouldShowGDPR: reason - $reason, agreement - $agreement")
                callback.onAsyncStatus(reason != MRGSGDPRShowReason.NONE)
            }
        }
    }

    /**
     * Needs setup, and uses the stored projectId and the isEUOnly field rather than arguments.
     */
    override fun shouldShowAgreement(activity: Activity, callback: BiConsumer<MRGSGDPRShowReason, MRGSGDPRAgreement?>) {
        checkInitialization()

        (MRGSCCPA.getInstance(activity) as MRGSCCPAImpl).fetchCountyIfNeeded(activity, projectId!!)
        shouldShowInternal(activity, projectId!!, isEUOnly, callback)
    }

    /**
     * Returning users are checked for a publisher change, then a version change, and otherwise get
     * NONE with a null agreement. Users who never accepted get INITIAL, unless isEUOnly is set and
     * the info says neither GDPR nor PIPA applies. Returning users get an Agreement built from the
     * fresh info; first-time users get complianceCenter.getAgreement.
     */
    private fun shouldShowInternal(
        context: Context,
        projectId: String,
        isEUOnly: Boolean,
        callback: BiConsumer<MRGSGDPRShowReason, MRGSGDPRAgreement?>
    ) {
        checkCompliance(context, projectId) { info ->
            if (complianceCenter.hasAgreementAcceptedAtLeastOnce(context)) {
                Log.d("MRGSGDPR", "#shouldShowInternal user has accepted agreement.")
                // A returning user with no info, neither fresh nor cached, gets NONE, because no
                // update can be detected.
                if (info == null) {
                    callback.accept(
                        MRGSGDPRShowReason.NONE,
                        null
                    )
                    Log.d("MRGSGDPR", "#shouldShowInternal return: NONE")
                    return@checkCompliance
                }

                val showReason: MRGSGDPRShowReason
                val agreement = Agreement(info)
                // The publisher check runs first, so a user whose publisher and version both
                // changed gets PUBLISHER_UPDATE.
                if (complianceCenter.hasNewPublisher(context)) {
                    Log.d(
                        "MRGSGDPR",
                        "#shouldShowInternal return: PUBLISHER_UPDATE, agreement: $agreement"
                    )
                    showReason = MRGSGDPRShowReason.PUBLISHER_UPDATE
                    callback.accept(showReason, agreement)
                    return@checkCompliance
                }
                if (complianceCenter.hasNewAgreementVersion(context)) {
                    showReason = MRGSGDPRShowReason.VERSION_UPDATE
                    callback.accept(showReason, agreement)
                    Log.d(
                        "MRGSGDPR",
                        "#shouldShowInternal return: VERSION_UPDATE, agreement: $agreement"
                    )
                } else {
                    showReason = MRGSGDPRShowReason.NONE
                    callback.accept(showReason, null)
                    Log.d("MRGSGDPR", "#shouldShowInternal return: NONE")
                }
            } else {
                Log.d("MRGSGDPR", "#shouldShowInternal user has never accepted agreements.")
                val showReason: MRGSGDPRShowReason
                val agreement = complianceCenter.getAgreement(context)
                // With isEUOnly false, the info is not consulted at all, and a first-time user
                // always gets INITIAL.
                if (!isEUOnly) {
                    Log.d(
                        "MRGSGDPR",
                        "#shouldShowInternal with ignore EU return: INITIAL, agreement: $agreement"
                    )
                    callback.accept(MRGSGDPRShowReason.INITIAL, agreement)
                    return@checkCompliance
                }
                // Example: offline with no cache, info is null, so the reason is INITIAL; missing
                // info is handled as if regulation applies.
                if (info == null || info.isUnderGDPR() || info.isUnderPIPA()) {
                    Log.d(
                        "MRGSGDPR",
                        "#shouldShowInternal under GDPR return: INITIAL, agreement: $agreement"
                    )
                    showReason = MRGSGDPRShowReason.INITIAL
                    callback.accept(showReason, agreement)
                } else {
                    Log.d("MRGSGDPR", "#shouldShowInternal return: NONE, agreement: $agreement")
                    showReason = MRGSGDPRShowReason.NONE
                    // Unlike the returning-user NONE branch, this NONE still carries the agreement
                    // object.
                    callback.accept(showReason, agreement)
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun showDefaultAgreementAtActivity(activity: Activity?, appId: String) {
        // A null activity is reported to the listener with code -1, and nothing else runs.
        if (activity == null) {
            val cause = "Activity cannot be null"
            Log.e("MRGSGDPR", "showDefaultAgreementAtActivity failed, cause: $cause")
            onShowListener?.onAgreementError(MRGSError(-1, cause))
            return
        }

        MRGServiceImpl.setAppContext(activity)
        // Passes "" as the file path, which the internal method writes into the initial and update
        // file slots of its params copy.
        showAgreementAtActivity(activity, appId, "")
    }

    @Deprecated("Deprecated in Java")
    override fun showAgreementAtActivity(activity: Activity, appId: String, filePath: String) {
        MRGServiceImpl.setAppContext(activity)
        // All work, including the COPPA step, runs on the UI thread. The COPPA step follows the
        // default params, and a COPPA error goes to the listener only, since this path has no
        // callback.
        MRGSThreadUtil.runOnUiThread {
            if (defaultShowParams.isAutomaticCOPPAFlowEnabled) {
                MRGSCOPPA.getInstance().showCoppaFlowIfNeed(activity) { result, e ->
                    if (e === null) {
                        Log.d("MRGSGDPR", "Received COPPA result - $result")
                        showAgreementAtActivityInternal(activity, appId, filePath)
                    } else {
                        Log.d("MRGSGDPR", "Received COPPA error - $e")
                        onShowListener?.onAgreementError(e)
                    }
                }
            } else {
                showAgreementAtActivityInternal(activity, appId, filePath)
            }
        }
    }

    private fun showAgreementAtActivityInternal(activity: Activity?, appId: String, filename: String) {
        // Assigned before the null check, so even a call that fails still replaces the stored
        // projectId; this is how the deprecated flow gets a projectId without setup.
        projectId = appId

        if (activity == null) {
            val cause = "Activity cannot be null"
            Log.e("MRGSGDPR", "showDefaultAgreementAtActivity failed, cause: $cause")
            onShowListener?.onAgreementError(MRGSError(-1, cause))
            return
        }

        (MRGSCCPA.getInstance(activity) as MRGSCCPAImpl).fetchCountyIfNeeded(activity, appId)

        // Indexes localizations by language; with duplicate codes the last entry wins. If
        // localizationLanguage is missing, for example "de" when the file has no "de" entry, the
        // "en" entry is used; if that is also missing, the result is null.
        val localization = getLocalizations(activity).associateBy({ it.language }) { it }.let {
            it[localizationLanguage] ?: it["en"]
        }
        // The per-call file names are written to the result of copy(), not to defaultShowParams
        // itself.
        val showParams = defaultShowParams.copy()
        showParams.setInitialAgreementFile(filename)
        showParams.setUpdateAgreementFile(filename)
        // Keeps a file set through setPublisherUpdateFile; otherwise the publisher file is the
        // same filename as the other two slots.
        showParams.publisherUpdateFile = if (wasPublisherUpdateFileCalled) defaultShowParams.publisherUpdateFile else filename
        showParams.setLocalization(localization)

        showAgreementInternal(activity, showParams)
    }

    override fun showAgreement(activity: Activity) {
        // This overload and the next two pass nulls on to the three-argument showAgreement.
        showAgreement(activity, null, null)
    }

    override fun showAgreement(activity: Activity, params: MRGSGDPRShowParams?) {
        showAgreement(activity, params, null)
    }

    override fun showAgreement(activity: Activity, callback: BiConsumer<MRGSGDRPShowResult?, MRGSError?>?) {
        showAgreement(activity, null, callback)
    }

    override fun showAgreement(
        activity: Activity,
        params: MRGSGDPRShowParams?,
        callback: BiConsumer<MRGSGDRPShowResult?, MRGSError?>?
    ) {
        // Checked on the caller's thread, so a missing setup throws before any UI work is
        // scheduled.
        checkInitialization()
        MRGSThreadUtil.runOnUiThread {
            // Null params means defaultShowParams is used directly, and its COPPA setting decides
            // whether the COPPA step runs first.
            val showParams = params ?: defaultShowParams
            if (showParams.isAutomaticCOPPAFlowEnabled) {
                MRGSCOPPA.getInstance().showCoppaFlowIfNeed(activity) { result, e ->
                    if (e === null) {
                        Log.d("MRGSGDPR", "Received COPPA result - $result")
                        showAgreementInternal(activity, showParams, callback)
                    } else {
                        Log.d("MRGSGDPR", "Received COPPA error - $e")
                        onShowListener?.onAgreementError(e)
                        // A COPPA error reaches both the listener and the callback, and the
                        // agreement is not shown.
                        callback?.accept(null, e)
                    }
                }
            } else {
                showAgreementInternal(activity, showParams, callback)
            }
        }
    }

    /**
     * First stage: decides the reason. For NONE, it finishes at once without a dialog, giving
     * NO_AGREEMENT_UPDATES to users who accepted before and NOT_COMPLIANT to the rest. In both
     * cases the listener's onAgreementAccepted is called.
     */
    private fun showAgreementInternal(
        activity: Activity,
        params: MRGSGDPRShowParams,
        callback: BiConsumer<MRGSGDRPShowResult?, MRGSError?>? = null
    ) {
        shouldShowInternal(activity, projectId!!, isEUOnly) { reason, agreement ->
            if (reason === MRGSGDPRShowReason.NONE) {
                val result: ShowResult
                if (hasAgreementAcceptedAtLeastOnce(activity)) {
                    Log.d("MRGSGDPR", "#showAgreement: No need to show agreement, cause: All up-to-date.")
                    result = ShowResult(MRGSGDRPShowResult.Reason.NO_AGREEMENT_UPDATES)
                } else {
                    Log.d("MRGSGDPR", "#showAgreement: No need to show agreement, cause: User is not under GDPR.")
                    result = ShowResult(MRGSGDRPShowResult.Reason.NOT_COMPLIANT)
                }
                onShowListener?.onAgreementAccepted(result)
                callback?.accept(result, null)
                return@shouldShowInternal
            }

            // The compliance value comes from getLatestComplianceInfo and may be null; later
            // stages use it only for the publisher and the country.
            val compliance: ComplianceInfo? = complianceCenter.getLatestComplianceInfo(activity)
            Log.d("MRGSGDPR", "#showAgreement with reason: $reason and compliance: $compliance")
            showAgreementInternal(
                activity,
                params,
                reason!!,
                agreement,
                compliance,
                callback
            )
        }
    }

    /**
     * Second stage: picks the XML file from the reason, the agreement and the stored advertising
     * choice. An empty or null file name ends with an error. It then resolves localization and
     * host and builds ShowOptions.
     */
    private fun showAgreementInternal(
        activity: Activity,
        params: MRGSGDPRShowParams,
        reason: MRGSGDPRShowReason,
        agreement: MRGSGDPRAgreement? = null,
        complianceInfo: ComplianceInfo? = null,
        callback: BiConsumer<MRGSGDRPShowResult?, MRGSError?>? = null
    ) {
        val fileName = params.findSuitableXmlFile(
            reason,
            agreement,
            complianceCenter.isAdvertisingAccepted(activity)
        )
        if (fileName.isNullOrEmpty()) {
            val cause = "File name can't be null or empty: $fileName"
            Log.e("MRGSGDPR", "#showAgreement failed, cause: $cause")
            val error = MRGSError(-1, cause)
            onShowListener?.onAgreementError(error)
            callback?.accept(null, error)
            return
        }

        var localization = params.localization
        if (localization == null) {
            // When params carry no localization, findSuitableLocalization is applied to the asset
            // list; if that yields null, the options carry no Localization.
            localization = getLocalizations(activity).findSuitableLocalization()
        }

        // The host goes into the options only when a non-default host is in use; otherwise it is
        // null.
        val host = (MRGService.getInstance() as MRGServiceImpl).host.let {
            if (!it.isUsingDefaultHost) it.host else null
        }
        // With no compliance info the publisher is "", while the third stage stores a null
        // publisher on accept.
        val publisher = complianceInfo?.publisher ?: ""
        val options = ShowOptions(
            projectId!!,
            fileName,
            publisher,
            params.backgroundColor,
            params.isExternalLinksInWebViewAllowed,
            host,
            if (localization != null) Localization(localization.toJson()) else null,
        )

        showAgreementInternal(activity, options, complianceInfo, callback)
    }

    /**
     * Third stage: refuses an activity that is finishing or destroyed, checks the asset, sends the
     * open event, and shows the dialog. Exceptions thrown here before or during the show are
     * caught and reported with code -1.
     */
    private fun showAgreementInternal(
        activity: Activity,
        options: ShowOptions,
        complianceInfo: ComplianceInfo? = null,
        callback: BiConsumer<MRGSGDRPShowResult?, MRGSError?>? = null
    ) {
        if (activity.isFinishing || activity.isDestroyed) {
            val cause = "Couldn't attach an agreement window to dying Activity: $activity"
            Log.d("MRGSGDPR", cause)
            val error = MRGSError(-1, cause)
            onShowListener?.onAgreementError(error)
            callback?.accept(null, error)
            return
        }

        try {
            activity.checkAssets(options.fileName)

            val currentProjectId = options.projectId
            // Read before the dialog opens, and the open event, the stored acceptance and the
            // accept event all reuse this captured value.
            val agreementVersion = complianceCenter.getAgreementVersion(activity)
            val publisher = complianceInfo?.publisher
            eventManager.sendOpenAgreementEvent(currentProjectId, agreementVersion)

            Log.d("MRGSGDPR", "#show dialog with options: $options")
            MRGSGDPRDialog.show(activity, options, object : GDPRDialogResultReceiver() {
                override fun onAgreementAccepted(isAccepted: Boolean, withAdvertising: Boolean) {
                    Log.d(
                        "MRGSGDPR",
                        "MRGSGDPDialog#onAgreementAccepte: isAccepted: $isAccepted, withAdvertising: $withAdvertising"
                    )
                    if (isAccepted) {
                        // An earlier advertising consent is never withdrawn here: for example, if
                        // the user unticks advertising now (false) but accepted it before (true),
                        // true is stored.
                        val advertisingAllowed =
                            withAdvertising || complianceCenter.isAdvertisingAccepted(activity)
                        complianceCenter.setAgreedVersion(
                            activity,
                            agreementVersion,
                            publisher,
                            advertisingAllowed
                        )
                        // Without compliance info, the country comes from the device locale; for
                        // example, the en_US locale gives "US".
                        val country = complianceInfo?.country ?: Locale.getDefault().country
                        eventManager.sendAcceptAgreementEvent(
                            currentProjectId,
                            agreementVersion,
                            country,
                            advertisingAllowed
                        )
                        // getAcceptedAgreement is called only after setAgreedVersion, so the
                        // result is read after the new acceptance is stored.
                        val result = ShowResult(MRGSGDRPShowResult.Reason.AGREEMENT_ACCEPTED, getAcceptedAgreement(activity))
                        onShowListener?.onAgreementAccepted(result)
                        callback?.accept(result, null)
                    } else {
                        // Declining the dialog counts as an error with the message "Canceled" and
                        // code -1, and nothing is stored.
                        val error = MRGSError(-1, "Canceled")
                        onShowListener?.onAgreementError(error)
                        callback?.accept(null, error)
                    }
                }
            })
        } catch (e: Exception) {
            Log.e("MRGSGDPR", "#showAgreement failed, cause: ${e.message}", e)
            val error = MRGSError(-1, "Couldn't showAgreement cause: ${e.message}")
            onShowListener?.onAgreementError(error)
            callback?.accept(null, error)
        }
    }

    /**
     * Always replaces projectId, but records acceptance only when fromDialog is true; when it is
     * false, the call changes nothing else.
     */
    @Deprecated("Deprecated in Java")
    override fun setUserHasAcceptedAgreement(
        context: Context,
        advertising: Boolean,
        fromDialog: Boolean,
        appId: String
    ) {
        projectId = appId
        if (fromDialog) {
            complianceCenter.acceptCurrentAgreement(context, appId, advertising)
        }
    }

    /**
     * Needs setup, records acceptance of the current agreement for the stored projectId, and does
     * not notify onShowListener.
     */
    override fun onAgreementAccepted(context: Context, withAdvertising: Boolean) {
        checkInitialization()
        complianceCenter.acceptCurrentAgreement(context, projectId!!, withAdvertising)
    }

    fun onAppStart(activity: Activity) {
        // Runs before the projectId check, so unsent events are resent even when no projectId is
        // known.
        eventManager.resendUnsentEvents()

        @Suppress("NAME_SHADOWING")
        val projectId = if (projectId.isNullOrEmpty()) MRGSApplication.getInstance().appId else projectId
        if (projectId.isNullOrEmpty()) return

        (MRGSCCPA.getInstance(activity) as MRGSCCPAImpl).fetchCountyIfNeeded(activity, projectId)
    }

    fun onStart(activity: Activity) {
        @Suppress("NAME_SHADOWING")
        val projectId = if (projectId.isNullOrEmpty()) MRGSApplication.getInstance().appId else projectId
        // With no projectId from setup or the application, no compliance update is started.
        if (!projectId.isNullOrEmpty()) {
            complianceCenter.update(activity, projectId, 3)
        }
    }

    override fun shouldShowCCPAButton(activity: Activity): Boolean {
        val ccpa = MRGSCCPA.getInstance(activity)
        // The button shows when NOT_SHARING is stored or the user falls under CCPA.
        return ccpa.getCCPAUserPreference() == MRGSCCPA.USER_PREFERENCE_NOT_SHARING
                || ccpa.isUnderCCPA
    }

    override fun getCurrentCCPAUserPreference(activity: Activity): Int {
        return MRGSCCPA.getInstance(activity).getCCPAUserPreference()
    }

    /**
     * The preference value is passed on to CCPA unchecked.
     */
    override fun setUserChangedCCPAPreferences(activity: Activity, preference: Int) {
        MRGSCCPA.getInstance(activity).setCCPAUserPreference(preference)
    }

    /**
     * Resets CCPA and COPPA only when they are the concrete implementations, and always resets the
     * ComplianceCenter. It leaves this object's fields as they are, so isInitialized, projectId,
     * the listener and the default params stay in effect.
     */
    override fun resetModule(context: Context) {
        val ccpa: MRGSCCPA = MRGSCCPA.getInstance(context)
        if (ccpa is MRGSCCPAImpl) {
            ccpa.reset(context)
        }

        val coppa = MRGSCOPPA.getInstance()
        if (coppa is CoppaIml) {
            coppa.reset()
        }

        complianceCenter.reset(context)
    }
}
