package custom.downloader;

import android.os.StatFs;

import java.util.Locale;

/** Text forms of sizes and times for the download screen, and free space on a volume. */
public class Helper {

	/** 1536 gives "1.5 KB"; below 1 KB the bytes themselves, e.g. "512 B". */
	public static String bytesToHuman(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		int unit = (63 - Long.numberOfLeadingZeros(bytes)) / 10;
		return String.format(Locale.US, "%.1f %sB", bytes / (double) (1L << (unit * 10)), " KMGTPE".charAt(unit));
	}

	/** Milliseconds as h:mm:ss, or m:ss under an hour. */
	public static String timeToHuman(long millis) {
		long seconds = millis / 1000;
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	public static long getAvailableBytes(String path) {
		return new StatFs(path).getAvailableBytes();
	}
}
