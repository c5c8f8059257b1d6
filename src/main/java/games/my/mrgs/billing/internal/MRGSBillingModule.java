/*
 * Sets up billing when MRGService starts. At init it resolves the build's billing type and creates
 * the matching store by reflection. It then installs that store in the BillingWrapper that
 * MRGSBilling returns and starts it. Store classes are looked up by name in STORES, so a build can
 * leave out any of them. Receipt-check answers from the transfer manager become success or failure
 * calls on the same wrapper.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.BillingWrapper;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSSamsungBillingParams;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import global.utility.AppUtility;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.json.JSONObject;

/**
 * Installs the store of the build's billing type behind MRGSBilling when MRGService starts, and
 * hands the MRGS server's answers to purchase receipts (BankCheckReceipt) to it.
 */
final class MRGSBillingModule implements MRGSModule {

    /**
     * Billing type, the store's class and its factory (null: the no-argument constructor). A store
     * absent from the build is skipped.
     */
    private static final String[][] STORES = {
            {MRGSBilling.BILLING_GOOGLE, "games.my.mrgs.billing.GoogleBilling", "create"},
            {MRGSBilling.BILLING_AMAZON, "games.my.mrgs.billing.AmazonBilling", "create"},
            {MRGSBilling.BILLING_HUAWEI, "games.my.mrgs.billing.HuaweiBilling", "newInstance"},
            {MRGSBilling.BILLING_SAMSUNG, "games.my.mrgs.billing.SamsungBilling", "create"},
            {MRGSBilling.BILLING_ONE_STORE, "games.my.mrgs.billing.OneStoreBilling", "newInstance"},
            {MRGSBilling.BILLING_FACEBOOK_CLOUD, "games.my.mrgs.billing.FacebookCloudBilling", "create"},
            {"mygames", "games.my.mrgs.billing.MyGamesBillingImpl", null},
    };

    @Override
    public boolean init(@NonNull MRGService mrgService, @NonNull MRGServiceParams mrgsServiceParams,
                        @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams,
                        @NonNull Map<String, JSONObject> unknownParams) {
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class);
        // The receipt handler is registered before a store is chosen, so it is in place even when
        // init later returns false.
        MRGSTransferManager.registerHandler(MRGSRequest.BankCheckReceipt.ACTION, new ReceiptHandler());
        // the "billing-type" asset, else the platform of build.properties
        String billingType = AppUtility.billingType(MRGService.getAppContext());
        // An empty billing type falls back to the platform name; either value must match a type in
        // STORES exactly, since matching uses equals.
        if (MRGSStringUtils.isEmpty(billingType)) {
            billingType = AppUtility.getPlatform(MRGService.getAppContext());
        }
        MRGSBilling store = createStore(billingType, modulesParams);
        // Reached when no entry matches, when the store's class is missing from the build, or when
        // every factory failed. The wrapper's base is then left unchanged and the module reports
        // that init failed.
        if (store == null) {
            MRGSLog.error("MRGSBilling: the build holds no store for billing type " + billingType);
            return false;
        }
        // The cast needs MRGSBilling.getInstance to return a BillingWrapper; any other instance
        // throws ClassCastException here.
        BillingWrapper billing = (BillingWrapper) MRGSBilling.getInstance();
        billing.setBase(store);
        billing.onStart();
        billing.startConnection();
        return true;
    }

    static MRGSBilling createStore(String billingType, Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams) {
        for (String[] store : STORES) {
            // Entries are tried in table order; an entry with a different type or an absent class
            // is skipped without error.
            if (!store[0].equals(billingType) || !MRGSReflection.isClassExists(store[1])) {
                continue;
            }
            try {
                if (store[2] == null) {
                    // A null factory name means the class is built through its declared
                    // no-argument constructor.
                    return (MRGSBilling) MRGSReflection.createDeclaredInstance(store[1]).getOriginalInstance();
                }
                // The first static method found under the factory's name is invoked; if there is
                // none, the search goes on with later entries.
                for (Method factory : Class.forName(store[1]).getDeclaredMethods()) {
                    if (factory.getName().equals(store[2]) && Modifier.isStatic(factory.getModifiers())) {
                        // Lets a non-public factory be invoked, which would otherwise throw
                        // IllegalAccessException into the catch below.
                        factory.setAccessible(true);
                        // a factory that takes the store's params gets those the app gave MRGService
                        Object[] args = factory.getParameterCount() == 0 ? new Object[0]
                                : new Object[]{storeParams(factory.getParameterTypes()[0], modulesParams)};
                        return (MRGSBilling) factory.invoke(null, args);
                    }
                }
            } catch (Exception e) {
                // A failing store is logged and the loop continues, so the result is null unless a
                // later entry matches and builds.
                MRGSLog.error("MRGSBilling: store " + store[1] + " not created", e);
            }
        }
        return null;
    }

    /** The Samsung store sells for real unless the app gave it another operation mode. */
    private static MRGSModuleParams storeParams(Class<?> type, Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams) {
        // Looked up by the factory's exact parameter class; any type other than the Samsung params
        // is returned as found, null included.
        MRGSModuleParams params = modulesParams.get(type);
        if (params == null && type == MRGSSamsungBillingParams.class) {
            params = MRGSSamsungBillingParams.init(MRGSSamsungBillingParams.OperationMode.PRODUCTION);
        }
        return params;
    }

    @NonNull
    @Override
    public String getName() {
        return MRGSModules.BILLING.moduleName;
    }

    @NonNull
    @Override
    public String getVersion() {
        return "6.19.1";
    }

    @NonNull
    @Override
    public String getBuild() {
        return String.valueOf(11412);
    }

    @NonNull
    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    /**
     * The server's validation of a receipt: an answer with "error" or "errorText" is a refusal
     * (code 5), no answer a failure to reach the server (code 4).
     */
    private static final class ReceiptHandler implements MRGSTransferManager.ResponseHandler {
        @Override
        public void onResponse(MRGSMap request, MRGSMap response) {
            BillingWrapper billing = (BillingWrapper) MRGSBilling.getInstance();
            ValidationResult result;
            // The response map is rebuilt as JSON for ValidationResult; a map that fails to
            // convert or parse is reported with code 1, not as a refusal.
            try {
                result = new ValidationResult(new JSONObject(MRGSJson.stringWithMap(response)));
            } catch (Exception e) {
                billing.requestFail(1, "Couldn't read the server's answer: " + e, sku(request), request);
                return;
            }
            // A validated receipt goes to the wrapper with the queued request; otherwise the
            // server's error text goes out with code 5.
            if (result.isSuccessful()) {
                billing.requestSuccess(result, request);
            } else {
                billing.requestFail(5, result.getError(), sku(request), request);
            }
        }

        /**
         * A transfer failure becomes code 4 with the transport code in brackets, e.g. 404 and "Not
         * Found" give "[404] Not Found".
         */
        @Override
        public void onFailure(MRGSMap request, int code, String message) {
            ((BillingWrapper) MRGSBilling.getInstance()).requestFail(4, "[" + code + "] " + message, sku(request), request);
        }

        private static String sku(MRGSMap request) {
            // The sku is the "sq" value of the request's GET map as a string; without that value
            // the failure carries a null sku.
            Object sku = ((MRGSMap) request.get("GET")).get("sq");
            return sku != null ? String.valueOf(sku) : null;
        }
    }
}
