/*
 * Owns the broadcast receiver that carries MyGames purchase results from MyGamesBillingActivity to
 * a PurchasesUpdatedListener. register and unregister are synchronized and guarded by the
 * registered flag, so repeated calls are no-ops and the receiver is never registered twice or
 * unregistered while not registered. The receiver is not exported and listens only for
 * ACTION_PURCHASES_UPDATED. BillingHelper decodes each broadcast into options and a purchase list.
 */
package games.my.mrgs.billing.internal.mygames;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import games.my.mrgs.billing.internal.PurchasesUpdatedListener;

import java.util.List;

final class PurchaseUpdatesRegistrar {

    /**
     * MyGamesBillingActivity builds its result intents with this same action string, so changing
     * one without the other breaks delivery.
     */
    static final String ACTION_PURCHASES_UPDATED = "games.my.mrgs.mygames.billing.PURCHASES_UPDATED";

    private final PurchasesUpdatedListener listener;
    private final PurchasesReceiver receiver;
    private final Context context;
    private boolean registered;

    PurchaseUpdatesRegistrar(@NonNull Context context, @NonNull PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
        this.receiver = new PurchasesReceiver();
    }

    final synchronized void unregister() {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }

    @NonNull
    final PurchasesUpdatedListener getListener() {
        return listener;
    }

    final synchronized void register() {
        if (!registered) {
            IntentFilter filter = new IntentFilter(ACTION_PURCHASES_UPDATED);
            // A receiver registered as not exported does not receive broadcasts sent by other
            // apps.
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            registered = true;
        }
    }

    private final class PurchasesReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(@NonNull Context context, @Nullable Intent intent) {
            MyGamesBillingOptions options = BillingHelper.resultFromIntent(intent);
            // purchases is null when the broadcast carries no purchase data, as after a closed
            // dialog or a page error.
            List<MyGamesBillingPurchase> purchases = BillingHelper.retrievePurchases(intent.getExtras());
            listener.onPurchasesUpdated(options, purchases);
        }
    }
}
