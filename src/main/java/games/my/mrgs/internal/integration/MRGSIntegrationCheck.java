package games.my.mrgs.internal.integration;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGSReflection;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The integration check: one DiagnosticInfo per part of the SDK, and the modules that take part
 * in the check request sent to the MRGS server.
 */
public final class MRGSIntegrationCheck {
    static final String ACTION = "CheckIntegration";

    private static final Map<Class<?>, Object> INFOS = new LinkedHashMap<>();
    private static final List<OnIntegrationInterceptor> INTERCEPTORS = new CopyOnWriteArrayList<>();

    private MRGSIntegrationCheck() {
    }

    /** The one instance of this DiagnosticInfo class, made on first use (its constructor may be private). */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T getDiagnosticInfo(Class<T> type) {
        Object info = INFOS.get(type);
        if (info == null) {
            info = MRGSReflection.createDeclaredInstance(type.getName()).getOriginalInstance();
            INFOS.put(type, info);
        }
        return (T) info;
    }

    public static void addInterceptor(OnIntegrationInterceptor interceptor) {
        INTERCEPTORS.add(interceptor);
    }

    /**
     * Sends the check request that the interceptors fill; the answer goes to them, then each
     * part's report is logged.
     */
    public static void check() {
        MRGSTransferManager.registerHandler(ACTION, new MRGSTransferManager.ResponseHandler() {
            @Override
            public void onResponse(MRGSMap request, MRGSMap response) {
                Object result = response.get("response");
                CheckIntegrationResult checked = new CheckIntegrationResult(result instanceof MRGSMap ? (MRGSMap) result : response);
                for (OnIntegrationInterceptor interceptor : INTERCEPTORS) {
                    interceptor.onIntegrationResult(checked);
                }
                logResults();
            }

            @Override
            public void onFailure(MRGSMap request, int code, String message) {
                logResults();
            }
        });
        CheckIntegrationRequest request = new CheckIntegrationRequest();
        for (OnIntegrationInterceptor interceptor : INTERCEPTORS) {
            interceptor.onInterceptRequest(request);
        }
        MRGSTransferManager.addToSendingBuffer(request.toRequest());
    }

    /** Logs what each part reports. */
    static synchronized void logResults() {
        for (Object info : INFOS.values()) {
            if (info instanceof DiagnosticInfo) {
                DiagnosticInfo diagnostic = (DiagnosticInfo) info;
                MRGSLog.d(diagnostic.getIntegrationResult());
                if (!diagnostic.getRecommendations().isEmpty()) {
                    MRGSLog.d(diagnostic.getRecommendations());
                }
            }
        }
    }
}
