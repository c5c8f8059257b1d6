/*
 * Fetches the profile for an access token from the same mygamesauth.php endpoint and delivers an
 * MRGSUser to a callback. The constructor fixes the URL. getUser runs executeRequest in the
 * background, and its network, status and "error"-key handling matches RefreshTokenRequest.
 * Getting the request through is not enough: the body must also hold a non-empty "user" object,
 * which ParseUtils.parseUser converts.
 */
package games.my.mrgs.authentication.mygames.internal.request;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.internal.api.NoSslTrustingFactory;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

public class UserRequest {

    /**
     * Same layout as the refresh request, except that the access token fills the third slot under
     * access_token.
     */
    private static final String BASE_PATH = "%spub/mygamesauth.php?mrgs_id=%s&access_token=%s%s%s";

    private static final String J_USER = "user";

    private final String path;

    public UserRequest(final String mrgsId, final String accessToken, final String host, final boolean isDevEnvironment) {
        final MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        final String devEnv = isDevEnvironment ? "&dev_env=1" : "";
        final String hostParam = "&host=" + host;
        path = String.format(BASE_PATH, service.getHost().getMRGSHost(), mrgsId, accessToken, devEnv, hostParam);
    }

    /**
     * The first branch always ends in onSuccess or onError. Otherwise executeRequest has set an
     * error, so each call fires exactly one callback.
     */
    public void getUser(MRGSAuthentication.UserCallback callback) {
        ThreadUtils.invokeInBackground(() -> {
            final MRGSPair<String, MRGSError> data = executeRequest();
            if (!MRGSStringUtils.isEmpty(data.first)) {
                // A body that is not a JSON object becomes an empty map, and the user check below
                // then reports it as an error.
                MRGSMap responseMap = MRGSJson.mapWithString(data.first);
                if (responseMap == null) {
                    responseMap = new MRGSMap();
                }
                // Unlike the refresh flow, where the user is optional, a missing or empty "user"
                // object here fails the whole request.
                final MRGSMap userMap = responseMap.get(J_USER, new MRGSMap());
                if (userMap != null && !userMap.isEmpty()) {
                    final MRGSUser user = ParseUtils.parseUser(userMap);
                    callback.onSuccess(user);
                } else {
                    callback.onError(AuthErrors.apiError("Can not get user info from request"));
                }
            } else if (data.second != null) {
                callback.onError(data.second);
            }
        });
    }

    /**
     * Returns either the response body or an error, never both. Checks run in order: reachability,
     * 200 with a body free of "error", 200 with an empty body, timeout, other status, and any
     * thrown Throwable.
     */
    private MRGSPair<String, MRGSError> executeRequest() {
        final MRGSDevice device = MRGSDevice.getInstance();
        if (device.getReachability() <= 0) {
            return new MRGSPair<>(null, AuthErrors.noInternetConnection());
        }

        try {
            final MRGSRestClient request = createRequest();
            request.Execute(MRGSRestClient.RequestMethod.POST);
            if (request.getResponseCode() == 200) {
                final String response = request.getResponse();
                // An empty 200 body is reported as "Data is empty" rather than passed on.
                if (!MRGSStringUtils.isEmpty(response)) {
                    final Optional<MRGSError> error = tryParseAsError(response);
                    if (error.isPresent()) {
                        return new MRGSPair<>(null, error.get());
                    }
                    return new MRGSPair<>(response, null);
                }
                return new MRGSPair<>(null, AuthErrors.apiError("Data is empty"));
            } else if (request.isTimeout()) {
                return new MRGSPair<>(null, AuthErrors.timeoutError());
            } else {
                return new MRGSPair<>(null, new MRGSError(request.getResponseCode(), "HTTP Response error"));
            }
        } catch (Throwable error) {
            return new MRGSPair<>(null, AuthErrors.apiError(error.getMessage()));
        }
    }

    private MRGSRestClient createRequest() {
        // The factory comes from NoSslTrustingFactory.provide() only when MRGS.isISRGSupported()
        // is false.
        final NoSslTrustingFactory factory = MRGS.isISRGSupported() ? null : NoSslTrustingFactory.provide();
        final HostProvider hostProvider = HostProvider.getInstance();
        final MRGSRestClient request = new MRGSRestClient(path, factory, hostProvider);
        request.setConnectionTimeout(30000);
        request.setSocketTimeout(30000);
        return request;
    }

    /**
     * Only a JSON object with an "error" key is treated as an error; its value becomes the API
     * error message.
     */
    private Optional<MRGSError> tryParseAsError(String data) {
        final MRGSMap errorMap = MRGSJson.mapWithString(data);
        if (errorMap == null || !errorMap.containsKey("error")) {
            return Optional.empty();
        }
        return Optional.of(AuthErrors.apiError((String) errorMap.get("error")));
    }
}
