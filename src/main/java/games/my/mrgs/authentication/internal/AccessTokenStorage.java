/*
 * Persists one MRGSAccessToken per storage file under the auth directory, encoded with a
 * caller-supplied key, and reads it back in either of two on-disk layouts. save writes the token
 * as JSON, Base64-encodes the text and passes the bytes through MRGS.encode with the key.
 * readToken first tries that JSON layout and, if it yields nothing, reads the same MRGS.decode
 * output as a parcel-marshalled TokenData. The factory methods fix which file name is used, so
 * storages with different file names keep separate data; clear deletes the file.
 */
package games.my.mrgs.authentication.internal;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSParcelableUtil;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class-helper to store access token to disk in secure mode.
 **/
public final class AccessTokenStorage {

    /**
     * JSON keys of the current layout; J_REFRESH_TOKEN holds whatever getTokenSecret returns and
     * is read back into withTokenSecret.
     */
    private static final String J_ACCESS_TOKEN = "access_token";
    private static final String J_GRANTED_SCOPES = "granted_scopes";
    private static final String J_REFRESH_TOKEN = "refresh_token";
    private static final String J_SOCIAL_ID = "social_id";
    private static final String J_EXPIRED_TIME = "expired_time";

    private static final String MYGAMES = "mygames.dat";
    private static final String AMAZON = "amzn.dat";

    /**
     * Passed as bytes to MRGS.encode and MRGS.decode, so save and both loaders must use the same
     * value for a file to be read back.
     */
    private final String encryptString;
    private final String fileName;

    public static AccessTokenStorage createAmazonStorage(String encryptString) {
        return new AccessTokenStorage(encryptString, AMAZON);
    }

    public static AccessTokenStorage createMyGamesStorage(String encryptString) {
        return new AccessTokenStorage(encryptString, MYGAMES);
    }

    /**
     * Creates storage with default encrypt string for MRGSMyGames.
     * @return MyGames storage
     */
    public static AccessTokenStorage createMyGamesStorageDefault() {
        // MRGSAuthenticationModule derives the identical value with the same call and passes it to
        // MyGamesImpl.
        String encryptionKey = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
        return new AccessTokenStorage(encryptionKey, MYGAMES);
    }

    private AccessTokenStorage(String encryptString, String fileName) {
        this.encryptString = encryptString;
        this.fileName = fileName;
    }

    /**
     * Resolved on each call, so the file follows whatever MRGSFileManager.getAuthPath returns at
     * the moment of use.
     */
    private File getTokenFile() {
        File directory = new File(MRGSFileManager.getAuthPath());
        return new File(directory, fileName);
    }

    /**
     * Saves token to disk in secure mode.
     * @param token AuthToken for save
     */
    public void save(@Nullable MRGSAccessToken token) {
        // Any exception thrown while building, encoding or writing is logged and swallowed, so
        // callers cannot tell whether the save succeeded.
        try {
            JSONArray jGrantedScopes = new JSONArray();
            for (String scope : token.getGrantedScopes()) {
                jGrantedScopes.put(scope);
            }

            JSONObject json = new JSONObject();
            json.put(J_SOCIAL_ID, token.getSocialId());
            json.put(J_ACCESS_TOKEN, token.getAccessToken());
            json.put(J_REFRESH_TOKEN, token.getTokenSecret());
            // Stored as a long; load reads it with optLong, so a missing value comes back as 0.
            json.put(J_EXPIRED_TIME, token.getExpirationDate());
            json.put(J_GRANTED_SCOPES, jGrantedScopes);

            // Order is JSON text, then Base64 without line breaks, then MRGS.encode; load undoes
            // these steps in reverse.
            byte[] encoded = Base64.encode(json.toString().getBytes(), Base64.NO_WRAP);
            encoded = MRGS.encode(encoded, encryptString.getBytes());
            MRGSFileManager.writeFile(encoded, getTokenFile());
        } catch (Exception e) {
            MRGSLog.error("TokenStorage couldn't save token to storage, cause: " + e);
        }
    }

    /**
     * Prefers the JSON layout and falls back to the parcel layout only when load() returns null;
     * socialId is used only by that fallback, because the parcel layout stores no social id.
     * Example: a file written by save with social id A returns A even if socialId is B.
     */
    public MRGSAccessToken readToken(String socialId) {
        MRGSAccessToken token = load();
        return token == null ? load(socialId) : token;
    }

    /**
     * Loads token from storage.
     * @return AuthToken, decrypted from storage, null if storage is empty or broken
     */
    @Nullable
    private MRGSAccessToken load() {
        File file = getTokenFile();
        byte[] fileBytes = MRGSFileManager.readFile(file);
        if (fileBytes == null) {
            return null;
        }
        byte[] decoded = MRGS.decode(fileBytes, encryptString.getBytes(), false);
        if (decoded == null) {
            MRGSLog.error("TokenStorage couldn't decode token");
            return null;
        }

        try {
            // If these bytes are not Base64 text of a JSON object, the exception is caught below
            // and null is returned, which makes readToken try the parcel layout.
            String jsonStr = new String(Base64.decode(decoded, Base64.NO_WRAP));
            if (MRGSStringUtils.isEmpty(jsonStr)) {
                MRGSLog.error("TokenStorage couldn't decode token");
                return null;
            }

            JSONObject json = new JSONObject(jsonStr);
            List<String> permissions = new ArrayList<>();
            final JSONArray scopes = json.optJSONArray(J_GRANTED_SCOPES);
            // Empty scope entries are dropped, and a missing array gives an empty list rather than
            // null.
            if (scopes != null && scopes.length() > 0) {
                for (int i = 0; i < scopes.length(); i++) {
                    if (!MRGSStringUtils.isEmpty(scopes.optString(i))) {
                        permissions.add(scopes.optString(i));
                    }
                }
            }

            // access_token and refresh_token are required, since getString throws when either is
            // absent and the method then returns null; social id and expiration fall back to an
            // empty string and 0.
            return AuthToken.builder(json.optString(J_SOCIAL_ID))
                    .withAccessToken(json.getString(J_ACCESS_TOKEN))
                    .withTokenSecret(json.getString(J_REFRESH_TOKEN))
                    .withExpirationDate(json.optLong(J_EXPIRED_TIME))
                    .withGrantedScopes(permissions)
                    .build();
        } catch (Exception e) {
            MRGSLog.error("TokenStorage couldn't restore token from storage, cause: " + e);
        }
        return null;
    }

    /**
     * Loads token stored in the old parcel format.
     *
     * @return AuthToken, decrypted from storage, null if storage is empty or broken
     */
    @Nullable
    public MRGSAccessToken load(String socialId) {
        // Trying to load using the old method
        final File f = getTokenFile();
        // Same file read and key decode as load(), but the result is unmarshalled directly as a
        // parcel with no Base64 step.
        byte[] encoded = MRGSFileManager.readFile(f);
        if (encoded == null) {
            return null;
        }
        byte[] decoded = MRGS.decode(encoded, encryptString.getBytes(), false);
        if (decoded == null) {
            MRGSLog.error("TokenStorage can not decode old token.");
            return null;
        }
        try {
            // TokenData.CREATOR reads fields in a fixed order; bytes that do not fit that order
            // raise an exception here, which gives a null result.
            final TokenData data = MRGSParcelableUtil.unmarshall(decoded, TokenData.CREATOR);

            // The social id comes from the caller because TokenData carries none.
            return AuthToken.builder(socialId)
                    .withAccessToken(data.accessToken)
                    .withTokenSecret(data.tokenSecret)
                    .withExpirationDate(data.expirationDate)
                    .withGrantedScopes(data.grantedScopes)
                    .build();
        } catch (Exception e) {
            MRGSLog.error(e);
            return null;
        }
    }

    public void clear() {
        // The boolean result of delete is ignored, so clearing a missing file does nothing and
        // reports nothing.
        getTokenFile().delete();
    }

    /**
     * Read-only mirror of the parcel layout: fields are restored in the exact order they were
     * stored, and writeToParcel writes nothing, so this type serves only for reading.
     */
    private static final class TokenData implements Parcelable {

        private final String accessToken;
        private final String tokenSecret;
        private final long expirationDate;
        private final ArrayList<String> grantedScopes;

        public static final Creator<TokenData> CREATOR = new Creator<TokenData>() {
            @Override
            public TokenData createFromParcel(Parcel source) {return new TokenData(source);}

            @Override
            public TokenData[] newArray(int size) {return new TokenData[size];}
        };

        private TokenData(Parcel source) {
            accessToken = source.readString();
            tokenSecret = source.readString();
            expirationDate = source.readLong();
            // An int sitting between the expiration date and the scope list is read and discarded
            // so the scope list is read from the right offset.
            source.readInt(); //hasParcel
            grantedScopes = source.createStringArrayList();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Not used now
        }
    }
}
