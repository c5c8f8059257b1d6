package games.my.mrgs;

import games.my.mrgs.internal.MRGSTransferManager;

/**
 * The game's data and promo banners from the MRGS server, handed to the delegate once MRGService
 * has started (see internal.serverdata.MRGSServerDataModule), and the bonus informer sent to it.
 */
public class MRGSServerData {
    public static final String ACTION_SERVER_DATA = "GetServerData";
    public static final String ACTION_PROMO_BANNERS = "GetPromoBanners";
    public static final String ACTION_BONUS_INFORMER = "BonusInformer";

    private static final MRGSServerData INSTANCE = new MRGSServerData();

    private MRGSServerDataDelegate delegate;

    public static MRGSServerData getInstance() {
        return INSTANCE;
    }

    public MRGSServerDataDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(MRGSServerDataDelegate delegate) {
        this.delegate = delegate;
    }

    /** Asks the server for the game's data and promo banners; the answers go to the delegate. */
    public void loadData() {
        send(ACTION_SERVER_DATA, null);
        send(ACTION_PROMO_BANNERS, null);
    }

    /** Sends the game's bonus informer data (the game's own text) to the server. */
    public void bonusInformer(String data) {
        send(ACTION_BONUS_INFORMER, new MRGSMap("data", data == null ? "" : data));
    }

    private static void send(String action, MRGSMap post) {
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", action))
                .addObject("SENDING_PARAMS", new MRGSMap("SEND_NOW", true));
        if (post != null) {
            request.put("POST", post);
        }
        MRGSTransferManager.addToSendingBuffer(request);
    }

    public interface MRGSServerDataDelegate {
        void loadServerDataDidFinished(MRGSMap serverData);

        void loadPromoBannersDidFinished(MRGSMap promoBanners);
    }
}
