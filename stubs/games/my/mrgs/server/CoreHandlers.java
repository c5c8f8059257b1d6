// Stand-in for the MRGS back end: the core requests (metrics, SDK settings, integration check).
package games.my.mrgs.server;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class CoreHandlers {
    private static final Map<String, Integer> METRICS = new ConcurrentHashMap<>();

    private CoreHandlers() {
    }

    static void register() {
        // counts the metrics of each app and type
        MRGSServer.action("AddMetric", request -> {
            int count = METRICS.merge(request.appId() + "/" + request.param("type"), 1, Integer::sum);
            return new JSONObject().put("response", new JSONObject().put("status", "OK").put("count", count));
        });
        // the SDK settings that the back office holds for the app: none set here, so the defaults
        MRGSServer.action("GetConfig", request -> new JSONObject().put("response", new JSONObject()));
        // each param that the modules sent is checked for a value ("invalid_" + its name)
        MRGSServer.action("CheckIntegration", request -> {
            JSONObject result = new JSONObject();
            for (Map.Entry<String, String> param : request.form.entrySet()) {
                result.put("invalid_" + param.getKey(), param.getValue().trim().isEmpty());
            }
            return new JSONObject().put("response", result);
        });
    }
}
