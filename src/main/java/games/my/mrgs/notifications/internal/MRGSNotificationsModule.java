/*
 * Hooks notifications into MRGService's module startup. init passes every stored local push back
 * through MRGSNotificationCenter.addLocalPush. Each remote config update asks NotificationHelper
 * to send any stored notification errors. The remaining methods report the module's name and
 * version.
 */
package games.my.mrgs.notifications.internal;

import java.util.Map;

import org.json.JSONObject;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSPushNotification;

/**
 * Sets the pending local pushes' alarms again (a restart of the device clears them) and, once the
 * remote config allows it, sends the notification errors that were kept.
 */
final class MRGSNotificationsModule implements MRGSModule, MRGSRemoteConfig.OnUpdateConfigListener {

    @Override
    public boolean init(MRGService mrgService, MRGServiceParams mrgsServiceParams,
                        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams,
                        Map<String, JSONObject> unknownParams) {
        MRGSNotificationCenter center = MRGSNotificationCenter.getInstance();
        // Each stored push goes back through addLocalPush so its alarm is set again; an empty
        // store does nothing.
        for (MRGSPushNotification push : center.getAllLocalPushes()) {
            center.addLocalPush(push);
        }
        // init reports success whatever the number of stored pushes.
        return true;
    }

    @Override
    public void onConfigUpdated(MRGSConfig config) {
        // Called on every config update; whether any errors are kept is checked inside the helper.
        NotificationHelper.checkAndSendNotificationErrorToServerIfExist();
    }

    @Override
    public String getName() {
        return MRGSModules.NOTIFICATIONS.moduleName;
    }

    @Override
    public String getVersion() {
        return "6.19.1";
    }

    @Override
    public String getBuild() {
        return String.valueOf(11412);
    }

    @Override
    public String getVersionString() {
        // Joins version and build with a colon, giving "6.19.1:11412".
        return getVersion() + ":" + getBuild();
    }
}
