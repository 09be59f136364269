/*
 * Wraps a Play Billing client for one-time ("inapp") products. initBilling connects, loads product
 * details into a map keyed by product id, marks the manager READY and, unless the listener already
 * reports a purchase, queries owned purchases. launchPurchase opens the purchase screen only once
 * details are loaded and the state is READY. New purchases arrive through the client's update
 * listener, which acknowledges unacknowledged ones before calling onPurchaseFound. The state moves
 * from UNINITIALIZED to INITIALIZING and then to READY or ERROR, and destroy resets it to
 * UNINITIALIZED so initBilling can run again.
 */
package app.ads;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager {

    /**
     * Lifecycle of the connection. Only UNINITIALIZED lets initBilling start, and only READY lets
     * a purchase launch.
     */
    private enum BillingState {
        UNINITIALIZED, INITIALIZING, READY, ERROR
    }

    /**
     * Callback supplied by the owner. hasPurchase lets initialization skip the owned-purchase
     * query. onPurchaseFound can be reached from the purchase update listener as well as from that
     * startup query.
     */
    public static interface PurchaseListener {
        boolean hasPurchase();
        void onPurchaseFound();
    }

    private final Activity activity;
    private final PurchaseListener listener;

    private BillingClient billingClient;
    /**
     * Product id to details, filled once the details query succeeds. It stays null until then,
     * which isReadyForPurchase checks.
     */
    Map<String, ProductDetails> productDetails;

    /**
     * volatile because the billing callbacks assign it without holding the monitor that the
     * synchronized methods use.
     */
    private volatile BillingState state = BillingState.UNINITIALIZED;
    private String pendingProduct = "";

    public BillingManager(Activity activity, PurchaseListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    private synchronized void onError(String e) {
    }

    /**
     * Logs the debug message with the readable response-code name and the raw number. For example,
     * code 7 gives "... (ITEM_ALREADY_OWNED : 7)".
     */
    private synchronized void logResult(String fn, BillingResult br) {
        int code = br.getResponseCode();
        String detail = br.getDebugMessage() + " (" + responseCodeName(code) + " : " + code + ")";
        Log.d("@@@@INAPPv6", fn + ":" + detail);

    }

    /**
     * Opens the purchase screen for one product id. It returns without action when not READY, when
     * no details are loaded, or when the id was not in the details result.
     */
    public synchronized void launchPurchase(String product, boolean canQuit) {
        if (!isReady()) return;
        if (!isReadyForPurchase()) {
            return;
        }
        try {
            // An id the details query did not return yields null, and the call ends silently.
            ProductDetails productDetail = productDetails.get(product);
            if (productDetail == null) return;

            List<BillingFlowParams.ProductDetailsParams> productParams =
                    Collections.singletonList(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetail)
                                    .build()
                    );

            BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productParams);
            // The outcome of the flow is reported later through the PurchasesUpdatedListener set
            // in initBilling, not here.
            billingClient.launchBillingFlow(activity, flowBuilder.build());

        } catch (Exception e) {
            // ERROR blocks further launches. Only destroy followed by initBilling brings the
            // manager back to a usable state.
            state = BillingState.ERROR;
            onError(e.getLocalizedMessage());
        }
    }

    public synchronized boolean isReadyForPurchase() {
        return productDetails != null && state == BillingState.READY;
    }

    /**
     * Ends the connection and resets to UNINITIALIZED so a later initBilling can build a new
     * client. The productDetails map is left as it is.
     */
    public synchronized void destroy() {
        try {
            if (billingClient != null) {
                billingClient.endConnection();
            }
            billingClient = null;
            state = BillingState.UNINITIALIZED;
        } catch (Exception e) {
            Log.d("@@@@INAPPv6", "Inapp.OnDestroy.Error:" + e.getLocalizedMessage());
        }
    }

    /**
     * Convenience for one product id: "x" becomes the list ["x"] passed to initBilling.
     */
    public synchronized void initWithProduct(String product) {
        ArrayList<String> a = new ArrayList<>();
        a.add(product);
        initBilling(a);
    }

    /**
     * Runs only from UNINITIALIZED; a call while INITIALIZING, READY or ERROR returns at once. The
     * work is a chain of asynchronous steps: startConnection, then product details, then owned
     * purchases, each started from the previous callback.
     */
    public synchronized void initBilling(ArrayList<String> products) {
        if (state != BillingState.UNINITIALIZED) {
            return;
        }

        // Set before any asynchronous work, so overlapping calls are turned away by the check
        // above.
        state = BillingState.INITIALIZING;

        try {
            // Every id is queried as an in-app (non-subscription) product.
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (String product : products) {
                productList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(product)
                                .setProductType("inapp")
                                .build()
                );
            }

            // Definimos qué productos vamos a consultar.
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

            // Listener global, responde a las compras nuevas.
            PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult billingResult,
                                  List<Purchase> purchases) {
                    // Results with a non-zero code are ignored. Only PURCHASED entries are
                    // handled, so pending purchases wait for a later update.
                    if (isBillingOk(billingResult)) {
                        if (purchases != null) {
                            for (Purchase purchase : purchases) {
                                int state = purchase.getPurchaseState();
                                switch (state) {
                                    case Purchase.PurchaseState.PURCHASED:
                                        // An unacknowledged purchase is acknowledged first. The
                                        // owner is notified inside the acknowledgement callback,
                                        // whatever that result is.
                                        if (!purchase.isAcknowledged()) {
                                            AcknowledgePurchaseParams ackParams =
                                                    AcknowledgePurchaseParams.newBuilder()
                                                            .setPurchaseToken(purchase.getPurchaseToken())
                                                            .build();
                                            billingClient.acknowledgePurchase(ackParams, new AcknowledgePurchaseResponseListener() {
                                                @Override
                                                public void onAcknowledgePurchaseResponse(BillingResult acknowledgePurchaseResult) {
                                                    listener.onPurchaseFound();
                                                }
                                            });

                                        }
                                        else {
                                            listener.onPurchaseFound();
                                        }
                                        break;
                                }
                            }
                        }
                    }
                }
            };


            // Builds the client with pending purchases enabled and with the update listener above
            // receiving purchase changes.
            billingClient = BillingClient.newBuilder(activity)
                    .enablePendingPurchases()
                    .setListener(purchasesUpdatedListener)
                    .build();

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // A failed setup leaves the state at INITIALIZING. Launches are then refused,
                    // and initBilling returns early until destroy is called.
                    if (isBillingOk(billingResult)) {
                        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                                new ProductDetailsResponseListener() {
                                    @Override
                                    public void onProductDetailsResponse(BillingResult billingResult,
                                                                     List<ProductDetails> productDetailsList) {
                                        if (isBillingOk(billingResult)) {
                                            // A fresh map replaces any earlier one. Products the
                                            // store did not return are simply absent.
                                            productDetails = new HashMap<>();
                                            for (ProductDetails productDetail : productDetailsList) {
                                                productDetails.put(productDetail.getProductId(), productDetail);
                                            }
                                            // READY is set before the purchase query, so a
                                            // purchase can be launched while ownership is still
                                            // being checked.
                                            state = BillingState.READY;
                                            // Skips the owned-purchase query when the owner
                                            // already knows of a purchase.
                                            if(!listener.hasPurchase()) {
                                                billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                                                        .setProductType("inapp")
                                                        .build(), new PurchasesResponseListener() {
                                                    @Override
                                                    public void onQueryPurchasesResponse(BillingResult purchaseResult,
                                                                                          List<Purchase> purchaseList) {
                                                        // Code 0 is OK in responseCodeName. The loop breaks
                                                        // at the first matching entry, so this query
                                                        // notifies the owner at most once.
                                                        if (purchaseResult.getResponseCode() == 0) {
                                                            for(Purchase purchase : purchaseList) {
                                                                if(purchase.getPurchaseState() == 1) {//PURCHASED
                                                                    listener.onPurchaseFound();
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                            else {
                                                logResult("billingClient.queryPurchasesAsync", billingResult);
                                            }

                                        }
                                        else {
                                            logResult("billingClient.queryProductDetailsAsync", billingResult);
                                            // A failed details query ends in ERROR, which blocks
                                            // launches until destroy is called.
                                            state = BillingState.ERROR;
                                        }
                                    }
                                });
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {

                }
            });

        } catch (Exception e) {
            // Exceptions while building the client or starting the connection also end in ERROR.
            state = BillingState.ERROR;
            onError(e.getLocalizedMessage());
        }
    }

    public synchronized boolean isReady() {
        return state == BillingState.READY;
    }

    /**
     * A null result counts as failure; only code 0 (OK) counts as success.
     */
    private boolean isBillingOk(BillingResult br) {
        if (br == null) return false;
        return br.getResponseCode() == 0;
    }

    /**
     * Maps response codes to names for logging. Unknown codes come back as the number followed by
     * "?"; for example, 12 gives "12?".
     */
    private String responseCodeName(int code) {
        switch (code) {
            case -3: return "SERVICE_TIMEOUT";
            case -2: return "FEATURE_NOT_SUPPORTED";
            case -1: return "SERVICE_DISCONNECTED";
            case 0: return "OK";
            case 1: return "USER_CANCELED";
            case 2: return "SERVICE_UNAVAILABLE";
            case 3: return "BILLING_UNAVAILABLE";
            case 4: return "ITEM_UNAVAILABLE";
            case 5: return "DEVELOPER_ERROR";
            case 6: return "ERROR";
            case 7: return "ITEM_ALREADY_OWNED";
            case 8: return "ITEM_NOT_OWNED";
        }
        return code + "?";
    }

}
