// Stand-in for Google Play's side of Play Billing (no part of the library): the app's catalogue
// (catalogue.properties beside this class), the device user's purchases and the app's licence key.
// Every purchase is answered unpaid; nothing in the program changes that, only a test may.
package com.android.billingclient.api;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.NumberFormat;
import java.util.Base64;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public final class PlayStore {
    /** How the store answers a purchase flow. */
    public enum Answer { UNPAID, CANCELED, PENDING, PAID }

    /** UNPAID: the user pays nothing here; a test may set another answer. */
    public static volatile Answer answer = Answer.UNPAID;

    private static Map<String, JSONObject> catalogue;
    private static KeyPair keys;

    private PlayStore() {
    }

    /** The app's licence key (base64 RSA public key), which the developer gives the server to check purchases. */
    public static String licenseKey() {
        return Base64.getEncoder().encodeToString(keys().getPublic().getEncoded());
    }

    /** Product id to its details JSON; each line is "id=type|price micros|currency|title|description". */
    static synchronized Map<String, JSONObject> catalogue() {
        if (catalogue == null) {
            Properties lines = new Properties();
            try (InputStream in = PlayStore.class.getResourceAsStream("catalogue.properties")) {
                lines.load(in);
                catalogue = new HashMap<>();
                for (String id : lines.stringPropertyNames()) {
                    String[] field = lines.getProperty(id).split("\\|");
                    long micros = Long.parseLong(field[1]);
                    NumberFormat price = NumberFormat.getCurrencyInstance(Locale.US);
                    price.setCurrency(Currency.getInstance(field[2]));
                    catalogue.put(id, new JSONObject().put("productId", id).put("type", field[0])
                            .put("price_amount_micros", micros).put("price_currency_code", field[2])
                            .put("price", price.format(micros / 1e6)).put("title", field[3]).put("description", field[4]));
                }
            } catch (Exception e) {
                throw new IllegalStateException("Play catalogue not read", e);
            }
        }
        return catalogue;
    }

    /** The purchases of the device's user: purchase token to purchase JSON. */
    static SharedPreferences purchases(Context context) {
        return context.getSharedPreferences("play-billing-purchases", Context.MODE_PRIVATE);
    }

    /** The purchase as the store hands it out, signed with the app's key. */
    static Purchase purchase(String json) throws JSONException {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keys().getPrivate());
            signature.update(json.getBytes("UTF-8"));
            return new Purchase(json, Base64.getEncoder().encodeToString(signature.sign()));
        } catch (JSONException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized KeyPair keys() {
        if (keys == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                keys = generator.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return keys;
    }
}
