/*
 * Only a FileLoader callback whose campaign id matches loadingCampaignId changes contentAvailable
 * or reaches the delegate. loadContent sets that id before it starts the task. removeContent
 * clears the id when it deletes that campaign's folder, so later callbacks for it are ignored.
 */
package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads one campaign's files at a time with FileLoader (a playable's zip is unpacked) and tells
 * its delegate how that ended; the result of an earlier campaign's download is dropped.
 */
public class MRGSAdvertisingLoader implements FileLoader.FileLoadingDelegate {

    public interface MRGSAdvertisingLoadingDelegate {
        void onContentLoaded();

        void onContentLoadingFailed(FileLoader.LoadingStatus status);
    }

    private final MRGSAdvertisingLoadingDelegate delegate;
    /**
     * Volatile so a value written on one thread is seen by reads on another.
     */
    private volatile String loadingCampaignId;
    private volatile boolean contentAvailable;

    public MRGSAdvertisingLoader(MRGSAdvertisingLoadingDelegate delegate) {
        this.delegate = delegate;
    }

    /** Whether the last campaign's files have all been loaded. */
    public boolean isContentAvailable() {
        return contentAvailable;
    }

    /** Whether the campaign's files are on the device. */
    public boolean exists(File cacheDir, MRGSAdvertisingCampaign campaign) {
        // An empty list, such as a static campaign with no image, counts as present.
        for (File file : localFiles(cacheDir, campaign)) {
            if (!file.exists()) {
                return false;
            }
        }
        return true;
    }

    public void loadContent(MRGSAdvertisingCampaign campaign, File cacheDir) {
        // Cleared before the new id is set, so isContentAvailable is false for the whole download.
        contentAvailable = false;
        loadingCampaignId = campaign.getId();
        File dir = MRGSAdvertisingUtils.campaignDir(cacheDir, campaign);
        List<FileLoader.Job> jobs = new ArrayList<>();
        for (MRGSMap file : files(campaign)) {
            // Each job carries the url, its target file in the campaign's folder (named after the
            // url's last path segment), and the expected hash.
            jobs.add(new FileLoader.Job(file.get("url", ""), new File(dir, MRGSAdvertisingUtils.fileName(file)), file.get("hash", "")));
        }
        if (campaign.getType() == MRGSAdvertisingCampaign.ContentType.PLAYABLE) {
            new FileLoader.ZipLoadingTask(campaign.getId(), jobs, this).execute();
        } else {
            new FileLoader.LoadingTask(campaign.getId(), jobs, this).execute();
        }
    }

    public void removeContent(MRGSAdvertisingCampaign campaign, File cacheDir) {
        // Only the campaign being loaded clears the state; removing any other campaign just
        // deletes its folder.
        if (campaign.getId().equals(loadingCampaignId)) {
            contentAvailable = false;
            loadingCampaignId = null;
        }
        delete(MRGSAdvertisingUtils.campaignDir(cacheDir, campaign));
    }

    @Override
    public void onContentLoaded(String campaignId) {
        // loadingCampaignId may be null after removeContent; equals(null) is false, so the
        // callback is dropped.
        if (campaignId.equals(loadingCampaignId)) {
            contentAvailable = true;
            delegate.onContentLoaded();
        }
    }

    @Override
    public void onContentLoadingFailed(String campaignId, FileLoader.LoadingStatus status) {
        // Counted before the id check, so a failure of a dropped campaign still reaches the
        // metrics.
        AdvertisingMetrics.contentLoadingError(campaignId);
        if (campaignId.equals(loadingCampaignId)) {
            contentAvailable = false;
            delegate.onContentLoadingFailed(status);
        }
    }

    /** The files to download: the video or the playable's zip, and the screen's image. */
    private static List<MRGSMap> files(MRGSAdvertisingCampaign campaign) {
        List<MRGSMap> files = new ArrayList<>();
        // For a static campaign getVideo is null, so only the image is downloaded.
        MRGSMap main = campaign.getType() == MRGSAdvertisingCampaign.ContentType.PLAYABLE ? campaign.getPlayable() : campaign.getVideo();
        if (main != null) {
            files.add(main);
        }
        MRGSMap image = MRGSAdvertisingUtils.screenImage(campaign);
        if (image != null) {
            files.add(image);
        }
        return files;
    }

    private static List<File> localFiles(File cacheDir, MRGSAdvertisingCampaign campaign) {
        List<File> files = new ArrayList<>();
        if (campaign.getType() == MRGSAdvertisingCampaign.ContentType.PLAYABLE) {
            // A playable is checked by its unpacked index.html, not by the zip.
            files.add(new File(MRGSAdvertisingUtils.getPlayableLocalFilePath(cacheDir, campaign)));
        } else if (campaign.getType() == MRGSAdvertisingCampaign.ContentType.VIDEO) {
            files.add(new File(MRGSAdvertisingUtils.getVideoLocalFilePath(cacheDir, campaign)));
        }
        String image = MRGSAdvertisingUtils.getImageLocalFilePath(cacheDir, campaign);
        if (image != null) {
            files.add(new File(image));
        }
        return files;
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        // Children are deleted first because File.delete fails on a folder that isn't empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
