package games.my.mrgs.advertising.internal;

import android.content.Context;
import android.net.Uri;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSPair;

import java.io.File;

/** Where a campaign's files are kept: one folder per campaign in the cache. */
public final class MRGSAdvertisingUtils {
    static final String PLAYABLE_INDEX = "index.html";

    private MRGSAdvertisingUtils() {
    }

    public static File getCacheDir(Context context) {
        return new File(context.getCacheDir(), "MRGSAdvertising");
    }

    /**
     * The image for a screen of width x height: of the same orientation and the nearest size, else
     * the first. Its url and local file name; both null when the campaign has no image.
     */
    public static MRGSPair<String, String> getSuitableImagePath(MRGSAdvertisingCampaign campaign, int width, int height) {
        MRGSMap image = suitableImage(campaign, width, height);
        return image == null ? new MRGSPair<>(null, null) : new MRGSPair<>(image.get("url", ""), fileName(image));
    }

    /** Whether the link is a whole http(s) URL (else it is a path on the MRGS host). */
    public static boolean validateLink(String link) {
        if (link == null) {
            return false;
        }
        Uri uri = Uri.parse(link);
        return ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) && uri.getHost() != null;
    }

    public static String getVideoLocalFilePath(File cacheDir, MRGSAdvertisingCampaign campaign) {
        MRGSMap video = campaign.getVideo();
        return video == null ? null : new File(campaignDir(cacheDir, campaign), fileName(video)).getAbsolutePath();
    }

    /** Null when the campaign has no image. */
    public static String getImageLocalFilePath(File cacheDir, MRGSAdvertisingCampaign campaign) {
        MRGSMap image = screenImage(campaign);
        return image == null ? null : new File(campaignDir(cacheDir, campaign), fileName(image)).getAbsolutePath();
    }

    /** The playable's page, unpacked from its zip. */
    public static String getPlayableLocalFilePath(File cacheDir, MRGSAdvertisingCampaign campaign) {
        return new File(campaignDir(cacheDir, campaign), PLAYABLE_INDEX).getAbsolutePath();
    }

    /** The image for the app's screen, or null. */
    static MRGSMap screenImage(MRGSAdvertisingCampaign campaign) {
        MRGSDevice device = MRGSDevice.getInstance();
        return suitableImage(campaign, device.getApplicationWidth(), device.getApplicationHeight());
    }

    static File campaignDir(File cacheDir, MRGSAdvertisingCampaign campaign) {
        return new File(cacheDir, campaign.getId());
    }

    static String fileName(MRGSMap file) {
        String name = Uri.parse(file.get("url", "")).getLastPathSegment();
        return name == null ? "file" : name;
    }

    private static MRGSMap suitableImage(MRGSAdvertisingCampaign campaign, int width, int height) {
        MRGSMap best = null;
        long bestScore = Long.MAX_VALUE;
        for (MRGSMap image : campaign.getImages()) {
            int w = image.get("width", 0);
            int h = image.get("height", 0);
            long score = Math.abs((long) w - width) + Math.abs((long) h - height)
                    + ((w >= h) == (width >= height) ? 0 : Integer.MAX_VALUE);
            if (best == null || score < bestScore) {
                best = image;
                bestScore = score;
            }
        }
        return best;
    }
}
