package games.my.mrgs.internal.integration;

import games.my.mrgs.MRGSLog;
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

    /** Logs what each part reports. */
    public static synchronized void logResults() {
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
