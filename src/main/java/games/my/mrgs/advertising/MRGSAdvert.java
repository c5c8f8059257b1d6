package games.my.mrgs.advertising;

/**
 * One MRGS advert (made by MRGSAdvertisingFactory): loads a campaign from the MRGS server with its
 * files, then shows it once.
 */
public interface MRGSAdvert {

    /** Hears how a load ended, on the main thread. */
    interface LoadDelegate {
        void onAdvertisingLoaded();

        void onAdvertisingLoadingError();
    }

    /** Hears that a shown advert was closed. */
    interface ShowDelegate {
        void onAdvertisingFinished(boolean skipped);
    }

    void setLoadDelegate(LoadDelegate delegate);

    void setShowDelegate(ShowDelegate delegate);

    void loadContent();

    boolean canShowContent();

    void showContent();

    void showContent(String placement);
}
