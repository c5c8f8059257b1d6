package games.my.mrgs.advertising;

import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.internal.MRGSAdvertImpl;
import games.my.mrgs.advertising.internal.MRGSAdvertisingModule;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the adverts. Each gets its own id, which its check requests carry, so that the server's
 * answer reaches the advert that asked. The last advert made for all kinds of campaign (not only
 * video) is the app's advert, given by getMRGSAdvertising.
 */
public final class MRGSAdvertisingFactory {
    private static final AtomicInteger lastId = new AtomicInteger();
    private static volatile MRGSAdvert advertising;

    private MRGSAdvertisingFactory() {
    }

    /** Throws IllegalStateException until MRGService has started. */
    public static MRGSAdvert createMRGSAdvertising(boolean onlyVideo) {
        if (!MRGService.getInstance().isInitialized()) {
            throw new IllegalStateException("MRGService is not initialized");
        }
        int id = lastId.incrementAndGet();
        MRGSAdvertImpl advert = new MRGSAdvertImpl(MRGService.getAppContext(), onlyVideo, id);
        MRGSAdvertisingModule.addAdvert(id, advert);
        if (!onlyVideo) {
            advertising = advert;
        }
        return advert;
    }

    /** Made by the advertising module as MRGService starts; null before that. */
    public static MRGSAdvert getMRGSAdvertising() {
        return advertising;
    }
}
