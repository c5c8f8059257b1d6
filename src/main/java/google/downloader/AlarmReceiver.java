package google.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * This is used for the downloads' alarm.  This may get called by the
 * alarm manager.
 */

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        
        // We just need to instruct the downloader service to check on
        // the state of the downloads when we get an alarm, so we'll start
        // up the service here.
        
        try {
            // This starts the download service only when the downloader finds work still pending.
            // A NameNotFoundException means the package could not be resolved, and it is only
            // logged.
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent,
                    CustomDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    

}
