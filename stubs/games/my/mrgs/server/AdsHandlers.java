// Stand-in for the MRGS back end: the advertising requests (campaign checks, show and click
// reports) and the campaigns' files and tracking links, as its CDN serves them.
package games.my.mrgs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Three campaigns: 101 a video (with an end-card image), 102 a static image, 103 a playable (a zip
 * with index.html). A check for video only answers 101; another check answers the campaign the
 * device's watch history has seen least (the playable only where the app can show one). A test
 * check answers the campaign it names, or none. Files are under /ads/files/ID/, tracking links under
 * /ads/track/ (both unsigned; received() shows each call).
 */
final class AdsHandlers {
    private static final String FILES = "/ads/files/";
    private static final String TRACKING = "/ads/track/";
    private static final List<String> INTERSTITIALS = Arrays.asList("102", "103", "101");
    // the placeholder art: one solid colour per picture, landscape orange and portrait teal
    private static final byte[] LANDSCAPE = png(32, 18, 0xF57C00);
    private static final byte[] PORTRAIT = png(18, 32, 0x00897B);
    // the placeholder video: an ISO media file's type box ("ftyp", mp42), no tracks
    private static final byte[] VIDEO = {0, 0, 0, 16, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0};

    private AdsHandlers() {
    }

    static void register() {
        MRGSServer.action("AdvertisingCheck", request -> {
            if ("1".equals(request.param("onlyVideo"))) {
                return answer(campaign("101", request));
            }
            String watched = String.valueOf(request.param("watchHistory[][id]"));
            String pick = null;
            for (String id : INTERSTITIALS) {
                boolean allowed = !id.equals("103") || "1".equals(request.param("playable"));
                if (allowed && (pick == null || count(watched, id) < count(watched, pick))) {
                    pick = id;
                }
            }
            return answer(campaign(pick, request));
        });
        MRGSServer.action("AdvertisingTestCheck", request -> {
            String id = request.param("campaignId");
            boolean kindOk = !"1".equals(request.param("onlyVideo")) || "101".equals(id);
            return answer(INTERSTITIALS.contains(id) && kindOk ? campaign(id, request) : null);
        });
        MRGSServer.action("AdvertisingComplete", request -> reported(request));
        MRGSServer.action("AdvertisingClick", request -> reported(request));
        MRGSServer.files(FILES, request -> file(request.path.substring(FILES.length())));
        MRGSServer.files(TRACKING, request -> new byte[0]);
    }

    private static JSONObject answer(JSONObject campaign) throws JSONException {
        JSONObject response = new JSONObject();
        if (campaign != null) {
            response.put("campaign", campaign);
        }
        return new JSONObject().put("response", response);
    }

    private static JSONObject reported(MRGSServer.Request request) throws JSONException {
        return new JSONObject().put("response", new JSONObject().put("status", "OK")
                .put("campaignId", request.param("campaignId")));
    }

    private static int count(String text, String id) {
        return text.split("\\b" + id + "\\b", -1).length - 1;
    }

    private static JSONObject campaign(String id, MRGSServer.Request request) throws JSONException {
        String type = id.equals("101") ? "video" : id.equals("102") ? "static" : "playable";
        String track = MRGSServer.url() + TRACKING.substring(1);
        JSONObject tracking = new JSONObject();
        for (String event : new String[]{"impression", "start", "complete", "click", "companionClick",
                "firstQuartile", "midpoint", "thirdQuartile", "mute"}) {
            tracking.put(event, new JSONArray().put(track + event + "?campaign=" + id));
        }
        JSONObject campaign = new JSONObject()
                .put("id", id)
                .put("type", type)
                .put("skipSeconds", 3)
                .put("sendTime", 0.5)
                .put("clickInSeconds", 1)
                .put("link", "https://play.google.com/store/apps/details?id=ad.campaign" + id)
                .put("price", 0.25)
                .put("serverPayload", "campaign " + id + " for " + request.appId())
                .put("subId", "sub" + id)
                .put("tracking", tracking)
                .put("errorLink", track + "error?campaign=" + id + "&message=[ERRORCODE]");
        String files = FILES.substring(1) + id + "/";
        if (!type.equals("playable")) {
            campaign.put("images", new JSONArray()
                    .put(file(files + "land.png", LANDSCAPE).put("width", 32).put("height", 18))
                    .put(file(files + "port.png", PORTRAIT).put("width", 18).put("height", 32)));
        }
        if (type.equals("video")) {
            campaign.put("video", file(files + "video.mp4", VIDEO));
            campaign.put("companionClickThrough", "https://play.google.com/store/apps/details?id=ad.banner" + id);
        } else if (type.equals("playable")) {
            campaign.put("playable", file(files + "playable.zip", file(id + "/playable.zip")));
        }
        return campaign;
    }

    private static JSONObject file(String url, byte[] bytes) throws JSONException {
        return new JSONObject().put("url", url).put("hash", MRGSServer.md5(bytes));
    }

    /** The bytes of "ID/NAME", or null. */
    private static byte[] file(String path) {
        String name = path.substring(path.indexOf('/') + 1);
        switch (name) {
            case "land.png":
                return LANDSCAPE;
            case "port.png":
                return PORTRAIT;
            case "video.mp4":
                return VIDEO;
            case "playable.zip":
                return playable(path.substring(0, path.indexOf('/')));
            default:
                return null;
        }
    }

    /** The playable: a page with the campaign's store link. */
    private static byte[] playable(String id) {
        String page = "<html><body><h1>Play " + id + "</h1><a href=\"https://play.google.com/store/apps/details?id=ad.campaign"
                + id + "\">Install</a></body></html>";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry entry = new ZipEntry("index.html");
            entry.setTime(0);
            zip.putNextEntry(entry);
            zip.write(page.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** A PNG of one colour. */
    private static byte[] png(int width, int height, int rgb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            writeInt(header, width);
            writeInt(header, height);
            header.write(new byte[]{8, 2, 0, 0, 0});
            chunk(png, "IHDR", header.toByteArray());
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(data)) {
                raw.writeTo(deflater);
            }
            chunk(png, "IDAT", data.toByteArray());
            chunk(png, "IEND", new byte[0]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        out.write(name);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
