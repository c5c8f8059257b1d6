/*
 * Fetches the MyGames product catalogue off the main thread and reports back on the main thread.
 * loadProducts queues a task on a three-thread pool. The task posts a form body with each SKU plus
 * appVersion to the host's products URL for the app id, then parses response.products into
 * MyGamesBillingProduct objects along with an optional windowTitle. Any failure, whether HTTP
 * status, empty body, missing keys, bad JSON or any other Throwable, becomes code 6 with the
 * exception message and null title and products. Each call ends in exactly one listener callback.
 */
package games.my.mrgs.billing.internal.mygames;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.billing.internal.ProductsListener;
import games.my.mrgs.billing.internal.ProductsRequest;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProductsRequester {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Up to three loads run at once, so callbacks for overlapping calls may arrive in a different
     * order from the calls.
     */
    private final Executor executor = Executors.newFixedThreadPool(3);

    private final RestClient restClient;
    private final MRGSHost host;

    ProductsRequester(RestClient restClient, MRGSHost host) {
        this.restClient = restClient;
        this.host = host;
    }

    void loadProducts(@NonNull final ProductsRequest productsRequest, @NonNull final ProductsListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final StringBuilder builder = new StringBuilder();

                    for (final String sku : productsRequest.getSkus()) {
                        // The separator goes only between SKUs. Example: SKUs a and b with version
                        // 1.2 give "productIds[]=a&productIds[]=b&appVersion=1.2"; with no SKUs
                        // the body is "&appVersion=1.2".
                        if (builder.length() != 0) {
                            builder.append("&");
                        }

                        builder.append("productIds").append("[]=").append(sku);
                    }

                    final String version = MRGSApplication.getInstance().getApplicationVersion();
                    builder.append("&")
                            .append("appVersion")
                            .append("=")
                            .append(version);

                    final HttpRequest request = new HttpRequest.Builder()
                            .url(host.mygamesProducts(productsRequest.getAppId()))
                            .post(HttpRequest.Body.create(MediaType.APPLICATION_FORM, builder.toString()))
                            .build();
                    final HttpResponse response = restClient.newCall(request).execute();

                    // Each failed check below throws, so the single catch block builds every error
                    // result in the same way.
                    if (!response.isSuccessful()) {
                        throw new IllegalArgumentException("Http request failed, code: " + response.code() + " message: " + response.message());
                    }

                    final String resultBody = response.body();
                    if (MRGSStringUtils.isEmpty(resultBody)) {
                        throw new IllegalArgumentException("Http body is empty");
                    }

                    final JSONObject body = new JSONObject(resultBody);
                    if (!body.has("response")) {
                        throw new IllegalArgumentException("Response is null");
                    }

                    final JSONObject responseData = body.getJSONObject("response");
                    if (!responseData.has("products")) {
                        throw new IllegalArgumentException("Products is null");
                    }

                    final JSONArray productsArray = responseData.getJSONArray("products");
                    final List<MyGamesBillingProduct> products = new ArrayList<>(productsArray.length());

                    for (int index = 0; index < productsArray.length(); index++) {
                        // Each array element is read as a string and parsed by the product
                        // constructor; one bad element fails the whole load.
                        products.add(new MyGamesBillingProduct(productsArray.getString(index)));
                    }

                    // optString yields "" when windowTitle is absent, so a successful load always
                    // passes a non-null title.
                    final String windowTitle = responseData.optString("windowTitle");
                    final MyGamesBillingOptions options = MyGamesBillingOptions.newBuilder()
                            .setMessage("OK")
                            .setResultCode(0)
                            .build();

                    // Posting to the main looper makes the listener run on the main thread in both
                    // the success and error paths.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProductsLoaded(options, windowTitle, products);
                        }
                    });
                } catch (Throwable throwable) {
                    final String message = throwable.getMessage();
                    // Some exceptions have no message, so the listener falls back to "Unknown
                    // error" and always gets text.
                    final String cause = message != null ? message : "Unknown error";
                    final MyGamesBillingOptions options = MyGamesBillingOptions.newBuilder()
                            .setMessage(cause)
                            .setResultCode(6)
                            .build();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProductsLoaded(options, null, null);
                        }
                    });
                }
            }
        });
    }
}
