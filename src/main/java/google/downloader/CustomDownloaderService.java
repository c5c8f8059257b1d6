/*
 * Configures the expansion-file downloader service with the public key and salt it returns, and
 * names AlarmReceiver as the receiver for its download alarms.
 */
package google.downloader;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class CustomDownloaderService extends DownloaderService {

	static String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	
	static byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0 };

	@Override
	public String getPublicKey() {
		return BASE64_PUBLIC_KEY;
	}

	@Override
	public byte[] getSALT() {
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName() {
		return AlarmReceiver.class.getName();
	}
}
