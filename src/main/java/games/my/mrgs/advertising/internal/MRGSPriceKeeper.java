package games.my.mrgs.advertising.internal;

import games.my.mrgs.utils.MRGSPair;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The prices of the campaigns checked for ironSource instances, by instance id. */
public final class MRGSPriceKeeper {
    private static final MRGSPriceKeeper INSTANCE = new MRGSPriceKeeper();

    private final Map<String, Double> prices = new ConcurrentHashMap<>();

    private MRGSPriceKeeper() {
    }

    public static MRGSPriceKeeper getInstance() {
        return INSTANCE;
    }

    void keepPrice(String instanceId, double price) {
        prices.put(instanceId, price);
    }

    /** Any kept instance id and its price, or null when none is kept. */
    public MRGSPair<String, Double> findAnyPrice() {
        for (Map.Entry<String, Double> entry : prices.entrySet()) {
            return new MRGSPair<>(entry.getKey(), entry.getValue());
        }
        return null;
    }
}
