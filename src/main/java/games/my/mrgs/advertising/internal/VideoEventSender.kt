/*
 * Turns player callbacks for one video campaign into tracking traffic, sending each kind of event
 * at most once per instance. Start, completion, mute, error, quartile and click events hand
 * campaign tracking links to AdTrackingLinkManager. Show completion and the first click build
 * requests that go into MRGSTransferManager's sending buffer. The start time and pause count are
 * shared state: onStartVideo and onPauseVideo set them, and onShowCompleted reads them, so they
 * must be called before the show completes to be reported.
 */
package games.my.mrgs.advertising.internal

import android.content.Context
import games.my.mrgs.MRGSLog
import games.my.mrgs.advertising.internal.history.AdvertHistoryManager
import games.my.mrgs.advertising.internal.requests.AdvertisingClickAction
import games.my.mrgs.advertising.internal.requests.AdvertisingCompleteRequest
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.utils.DeviceUtils
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean

internal class VideoEventSender(private val campaign: MRGSAdvertisingCampaign, private val payload: String?) {
    /**
     * Each flag guards one event: getAndSet(true) returns the old value, so only the first call
     * sends and every later call is a no-op.
     */
    private val isStartEventAlreadySent = AtomicBoolean(false)
    private val isShowEventAlreadySent = AtomicBoolean(false)
    private val isCompletedEventAlreadySent = AtomicBoolean(false)
    private val isErrorEventAlreadySent = AtomicBoolean(false)
    private val isClickEventAlreadySent = AtomicBoolean(false)
    private val isClickVideoEventAlreadySent = AtomicBoolean(false)
    private val isClickBannerEventAlreadySent = AtomicBoolean(false)
    private val isMuteEventAlreadySent = AtomicBoolean(false)
    private val isFirstQuartileAlreadySent = AtomicBoolean(false)
    private val isMidpointAlreadySent = AtomicBoolean(false)
    private val isThirdQuartileAlreadySent = AtomicBoolean(false)
    /**
     * Reported as the number of pauses in the show request.
     */
    private var pausedTimes = 0
    /**
     * Holds -1 until the first onStartVideo and then keeps that first time, even if the video is
     * started again.
     */
    private var atStartWatchingTime: Long = -1L

    fun onStartVideo(context: Context) {
        if (atStartWatchingTime == -1L) {
            atStartWatchingTime = System.currentTimeMillis()
        }
        if (!isStartEventAlreadySent.getAndSet(true)) {
            MRGSLog.d("Cross-promo startTrackingLinks.")
            AdTrackingLinkManager.getInstance().addLinks(context, campaign.startTrackingLinks)
        }
    }

    fun onPauseVideo() {
        pausedTimes++
    }

    fun onVideoCompleted(context: Context) {
        if (!isCompletedEventAlreadySent.getAndSet(true)) {
            MRGSLog.d("Cross-promo completeTrackingLinks.")
            AdTrackingLinkManager.getInstance().addLinks(context, campaign.completeTrackingLinks)
        }
    }

    /**
     * The message is URL-encoded into the [ERRORCODE] placeholder, so "timed out" becomes
     * "timed+out". The flag is set before the link is checked, so a campaign with no error link
     * also blocks later error calls.
     */
    fun onVideoError(context: Context, message: String) {
        if (!isErrorEventAlreadySent.getAndSet(true)) {
            campaign.getErrorLink()?.let {
                var url = it
                if (url.isNotEmpty()) {
                    if (url.contains("[ERRORCODE]")) {
                        val encodedMessage = URLEncoder.encode(message, "UTF-8")
                        url = url.replace("[ERRORCODE]", encodedMessage)
                    }

                    if (url.isNotEmpty()) {
                        val links = listOf(url)
                        AdTrackingLinkManager.getInstance().addLinks(context, links)
                    }
                }
            }
        }
    }

    fun onMuteVideo(context: Context) {
        if (!isMuteEventAlreadySent.getAndSet(true)) {
            MRGSLog.d("Cross-promo muteTrackingLinks.")
            AdTrackingLinkManager.getInstance().addLinks(context, campaign.getMuteTrackingLinks())
        }
    }

    /**
     * The request carries the watched position, whether a timer sent it, the queue time, the start
     * time, the pause count, the price, the server payload and the user agent. Once it is queued,
     * the campaign is saved to the advert history.
     */
    fun onShowCompleted(context: Context, currentVideoTime: Long, fromTimer: Boolean) {
        if (isShowEventAlreadySent.getAndSet(true)) {
            MRGSLog.d("MRGSAdvertisingEvent - show event has already been sent, id: " + campaign.id)
            return
        }

        val payload = payload ?: ""
        val userAgent = DeviceUtils.getUserAgent(context).orElse("")
        // If onStartVideo never ran, the start time falls back to now, so it matches the queue
        // time.
        val startWatchingTime = atStartWatchingTime.takeIf { it != -1L } ?: System.currentTimeMillis()
        val addAction: AdvertisingCompleteRequest = AdvertisingCompleteRequest.createVideoRequest(campaign.id, false, payload)
            .setWatchedTill(currentVideoTime)
            .sentByTimer(fromTimer)
            .queueAddingDate(System.currentTimeMillis())
            .startWatchTime(startWatchingTime)
            .numberOfPauses(pausedTimes)
            .price(campaign.getPrice())
            .serverPayload(campaign.serverPayload)
            .withUserAgent(userAgent)
        // When the price keeper has a price pair, both values are attached to the request.
        MRGSPriceKeeper.getInstance().findAnyPrice()?.let { priceData ->
            addAction.ironSource(priceData.first, priceData.second)
        }
        MRGSTransferManager.addToSendingBuffer(addAction.build())
        AdvertHistoryManager.getInstance().saveCampaign(campaign)
    }

    /**
     * Video and banner clicks have separate guards, so each sends its own tracking links once.
     * Both also go through onClick, which queues only one click request between them.
     */
    fun onClickVideo(context: Context) {
        if (isClickVideoEventAlreadySent.getAndSet(true)) {
            MRGSLog.d("MRGSAdvertisingEvent - click event has already been sent, id: " + campaign.id)
            return
        }
        onClick(context)
        MRGSLog.d("Cross-promo clickTrackingLinks.")
        AdTrackingLinkManager.getInstance().addLinks(context, campaign.clickTrackingLinks)
    }

    fun onClickBanner(context: Context) {
        if (isClickBannerEventAlreadySent.getAndSet(true)) {
            MRGSLog.d("MRGSAdvertisingEvent - click event has already been sent, id: " + campaign.id)
            return
        }
        onClick(context)
        MRGSLog.d("Cross-promo companionClickTracking.")
        AdTrackingLinkManager.getInstance().addLinks(context, campaign.companionClickTrackingLinks)
    }

    /**
     * Each threshold is checked on every call, so a single jump also sends skipped ones: progress
     * 0.8 on a first call sends the first quartile, midpoint and third quartile links, in that
     * order.
     */
    fun onPlayerProgress(context: Context, progress: Double) {
        if (!isFirstQuartileAlreadySent.get() && progress >= 0.25) {
            isFirstQuartileAlreadySent.set(true)
            AdTrackingLinkManager.getInstance().addLinks(context, campaign.firstQuartileTrackingLinks)
            MRGSLog.d("Progress observing: first quartile tracking sent")
        }

        if (!isMidpointAlreadySent.get() && progress >= 0.5) {
            isMidpointAlreadySent.set(true)
            AdTrackingLinkManager.getInstance().addLinks(context, campaign.midpointTrackingLinks)
            MRGSLog.d("Progress observing: midpoint tracking sent")
        }

        if (!isThirdQuartileAlreadySent.get() && progress >= 0.75) {
            isThirdQuartileAlreadySent.set(true)
            AdTrackingLinkManager.getInstance().addLinks(context, campaign.thirdQuartileTrackingLinks)
            MRGSLog.d("Progress observing: third quartile tracking sent")
        }
    }

    /**
     * compareAndSet on the shared flag means only the first click, from either the video or the
     * banner, queues a click request with price, payload and optional price pair.
     */
    private fun onClick(context: Context) {
        val firstClick = isClickEventAlreadySent.compareAndSet(false, true)
        if (firstClick) {
            val userAgent = DeviceUtils.getUserAgent(context).orElse("")
            val addAction = AdvertisingClickAction.createRequest(campaign.id, campaign.subId, userAgent)
            addAction.setPrice(campaign.getPrice())
            addAction.setServerPayload(campaign.serverPayload)
            val priceData = MRGSPriceKeeper.getInstance().findAnyPrice()
            if (priceData != null) {
                addAction.ironSource(priceData.first, priceData.second)
            }
            MRGSTransferManager.addToSendingBuffer(addAction.build())
        }
    }
}
