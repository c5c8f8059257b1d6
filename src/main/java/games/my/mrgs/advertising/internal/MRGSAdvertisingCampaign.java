package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A campaign as the MRGS server describes it: "id", "type" (video, playable or static), its files
 * ("video", "playable" (a zip with index.html), "images": each {"url", "hash"[, "width",
 * "height"]}), the video settings, the store "link", the tracking links ("tracking": lists named
 * impression, start, complete, click, companionClick, firstQuartile, midpoint, thirdQuartile,
 * mute; "errorLink") and what the reports carry back ("price", "serverPayload", "subId").
 */
public final class MRGSAdvertisingCampaign {

    public enum ContentType {
        VIDEO, PLAYABLE, STATIC
    }

    private final MRGSMap map;
    private final ContentType type;

    private MRGSAdvertisingCampaign(MRGSMap map, ContentType type) {
        this.map = map;
        this.type = type;
    }

    /** Null when the map isn't a campaign: no id, an unknown type, or the type's file missing. */
    public static MRGSAdvertisingCampaign fromMRGSMap(MRGSMap map) {
        if (map == null || MRGSStringUtils.isEmpty(map.get("id", ""))) {
            return null;
        }
        ContentType type;
        try {
            type = ContentType.valueOf(map.get("type", "").toUpperCase(java.util.Locale.ENGLISH));
        } catch (IllegalArgumentException e) {
            return null;
        }
        MRGSAdvertisingCampaign campaign = new MRGSAdvertisingCampaign(map, type);
        boolean hasFile = type == ContentType.VIDEO ? campaign.getVideo() != null
                : type == ContentType.PLAYABLE ? campaign.getPlayable() != null : !campaign.getImages().isEmpty();
        return hasFile ? campaign : null;
    }

    public MRGSMap toMRGSMap() {
        return new MRGSMap(map);
    }

    public String getId() {
        return map.get("id", "");
    }

    public ContentType getType() {
        return type;
    }

    public int getSkipSeconds() {
        return map.get("skipSeconds", 0);
    }

    /** The part of the skip time after which the show is reported. */
    public double getSendTime() {
        return map.get("sendTime", 0d);
    }

    public int getClickInSeconds() {
        return map.get("clickInSeconds", 0);
    }

    public String getLink() {
        return map.get("link", "");
    }

    public String getCompanionClickThrough() {
        return map.get("companionClickThrough", "");
    }

    public double getPrice() {
        return map.get("price", 0d);
    }

    public String getServerPayload() {
        return map.get("serverPayload", "");
    }

    public String getSubId() {
        return map.get("subId", "");
    }

    /** {"url", "hash"} of the video, or null. */
    MRGSMap getVideo() {
        return file(map.get("video"));
    }

    /** {"url", "hash"} of the playable's zip, or null. */
    MRGSMap getPlayable() {
        return file(map.get("playable"));
    }

    /** {"url", "hash", "width", "height"} of each image. */
    List<MRGSMap> getImages() {
        List<MRGSMap> images = new ArrayList<>();
        Object list = map.get("images");
        if (list instanceof List) {
            for (Object item : (List<?>) list) {
                MRGSMap image = file(item);
                if (image != null) {
                    images.add(image);
                }
            }
        }
        return images;
    }

    private static MRGSMap file(Object value) {
        return value instanceof MRGSMap && MRGSStringUtils.isNotEmpty(((MRGSMap) value).get("url", "")) ? (MRGSMap) value : null;
    }

    public List<String> getImpressionLinks() {
        return links("impression");
    }

    public List<String> getStartTrackingLinks() {
        return links("start");
    }

    public List<String> getCompleteTrackingLinks() {
        return links("complete");
    }

    public List<String> getClickTrackingLinks() {
        return links("click");
    }

    public List<String> getCompanionClickTrackingLinks() {
        return links("companionClick");
    }

    public List<String> getFirstQuartileTrackingLinks() {
        return links("firstQuartile");
    }

    public List<String> getMidpointTrackingLinks() {
        return links("midpoint");
    }

    public List<String> getThirdQuartileTrackingLinks() {
        return links("thirdQuartile");
    }

    public List<String> getMuteTrackingLinks() {
        return links("mute");
    }

    /** Null when the campaign has none. */
    public String getErrorLink() {
        return map.get("errorLink", (String) null);
    }

    private List<String> links(String name) {
        List<String> links = new ArrayList<>();
        Object list = map.getFromPath("tracking", name);
        if (list instanceof List) {
            for (Object link : (List<?>) list) {
                links.add(String.valueOf(link));
            }
        }
        return links;
    }
}
