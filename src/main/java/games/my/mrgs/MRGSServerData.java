package games.my.mrgs;

/**
 * The game's data and promo banners from the MRGS server, handed to the delegate. (The server
 * data part completes this class.)
 */
public class MRGSServerData {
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

    public interface MRGSServerDataDelegate {
        void loadServerDataDidFinished(MRGSMap serverData);

        void loadPromoBannersDidFinished(MRGSMap promoBanners);
    }
}
