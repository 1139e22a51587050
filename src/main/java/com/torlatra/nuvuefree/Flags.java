/*
 * Holds the app-wide purchase state and turns it into the purchase flags used when identities are
 * registered. A single shared instance binds either the Google billing service or the Amazon
 * purchasing listener, keeps the bought SKUs in purchasedSkus, and stores in preferences whether
 * the pay-it-forward SKU is owned. When that stored value flips, savePurchaseState starts a
 * TokenRefreshThread, which re-registers the Plex and media browser identities with
 * getPurchaseFlags. bindBillingService must run before purchases can be launched or refreshed, and
 * it releases initLatch so waiting threads can go on. Trial data is loaded into preferences
 * separately.
 */
package com.torlatra.nuvuefree;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingService;
import com.android.vending.billing.IInAppBillingService;
import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.cache.SharedUser;
import com.torlatra.nuvuefree.api.ServerApi;
import com.torlatra.nuvuefree.plex.PlexConnector;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class Flags {
    /**
     * Counted down by bindBillingService on every branch, so threads awaiting it are released even
     * when no billing backend is set up. It signals that binding was attempted, not that purchases
     * are loaded.
     */
    public CountDownLatch initLatch = new CountDownLatch(1);

    Context context = null;
    private DisplayHelper displayHelper = null;
    private PlexConnector plexStore = null;
    private ServerApi mediaBrowserStore = null;
    DatabaseHelper unlockManager = null;
    /**
     * Raw list of owned SKU strings. refreshPurchases clears and refills it,
     * AmazonPurchasingListener also adds and removes entries, and isPurchased reads it.
     */
    ArrayList purchasedSkus = null;
    /**
     * Stays null until loadTrialInfo gets a result; until then getTrialInfo finds nothing.
     */
    private Trial[] trialInfos = null;

    // Google in-app billing service connection
    IInAppBillingService billingService = null;
    private ServiceConnection billingConnection = null;

    // Amazon in-app purchase manager
    private AmazonPurchasingListener amazonListener = null;

    private static Flags instance = null;
    /**
     * Only the Context passed on the first call is kept; later calls return the same instance
     * whatever they pass.
     */
    public static Flags getInstance(Context c) {
        if (instance == null) {
            instance = new Flags(c);
        }
        return instance;
    }

    private Flags(Context c) {
        context = c;

        displayHelper = DisplayHelper.getInstance(c);
        plexStore = PlexConnector.getInstance(c);
        mediaBrowserStore = ServerApi.getInstance(c);
        unlockManager = DatabaseHelper.getInstance(c);
        purchasedSkus = new ArrayList<>();
    }

    /**
     * Joins the hex hashCodes of the ANDROID_ID, the package name and the SKU with underscores.
     * Integer.toHexString writes a negative hash as eight hex digits in two's complement, so -1
     * becomes ffffffff. Because the device id is part of the payload, the same purchase checked on
     * another device yields a different value.
     */
    private static String buildDeveloperPayload(Activity activity, String packageName, String skuName) {
        // Build a developer payload from hashes of the device id, the package name and the SKU.
        final String payload;
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        String androidHash = Integer.toHexString(androidId.hashCode());
        String packageHash = Integer.toHexString(packageName.hashCode());
        String skuHash = Integer.toHexString(skuName.hashCode());
        payload = androidHash + "_" + packageHash + "_" + skuHash;
        return payload;
    }

    /**
     * True only for a valid flag set that shares a bit with filter. matchesFlags(128, 0x2480) is
     * true. matchesFlags(0, 0x2480) is false because 0 & filter is 0. matchesFlags(0x81, 0x80) is
     * false because bit 0x1 makes the flags invalid.
     */
    public static boolean matchesFlags(int flags, int filter) {
        return isValidFlags(flags) && (flags & filter) != 0;
    }

    /** Verifies that the developer payload of a purchase matches the one built on this device. */
    public static boolean verifyDeveloperPayload(Activity activity, String packageName, String skuName, String payload) {
        // The expected payload is rebuilt from the given values rather than stored, so a null
        // payload or one built differently returns false.
        return payload != null && payload.equals(buildDeveloperPayload(activity, packageName, skuName));
    }

    /**
     * The flags == 0 test is already covered by the mask check, since 0 & ~0x2480 is 0. The three
     * allowed bits are exactly the values getPurchaseFlags returns: 8192, 1024 and 128.
     */
    public static boolean isValidFlags(int flags) {
        // Only the purchase flag bits 0x2000, 0x400 and 0x80 may be set
        return flags == 0 || ((flags & ~0x2480) == 0);
    }

    /**
     * Compares the stored pay-it-forward flag with the in-memory purchase list and writes the new
     * value synchronously with commit. Only a change, such as false becoming true after a
     * purchase, starts a TokenRefreshThread, so repeated calls with the same state register
     * nothing.
     */
    final void savePurchaseState() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();

        String forwardSku = context.getString(R.string.PRODUCT_ID_PAY_IT_FORWARD);
        boolean oldVal = prefs.getBoolean(forwardSku, false);
        boolean newVal = isPurchased(forwardSku);
        edit.putBoolean(forwardSku, newVal);

        edit.commit();

        // If the purchase flags have changed, invoke the API to update user privileges
        if (newVal != oldVal) {
            TokenRefreshThread refreshThread = new TokenRefreshThread(this);
            refreshThread.start();
        }
    }

    /**
     * Scans the trials in order and returns the first one whose feature equals trialFlag. Returns
     * null when nothing matches or no trials have been loaded.
     */
    public Trial getTrialInfo(int trialFlag) {
        Trial ret = null;
        if (trialInfos != null) {
            for (Trial t : trialInfos) {
                if (t.feature == trialFlag) {
                    ret = t;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Binds only in FULL cache mode, and only while no connection or listener exists; the null
     * checks block a second bind until unbindBilling resets the fields. Returns true only when the
     * Google bindService call succeeds. The Amazon branch, a thrown exception and any other mode
     * all return false.
     */
    public boolean bindBillingService() {
        boolean bound = false;
        if (DisplayHelper.imageSource == StoreVendor.GOOGLE) {
            if (DisplayHelper.cacheMode == FilterMode.FULL && billingConnection == null) {
                Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");
                billingConnection = new BillingServiceConnection(this);
                try {
                    // Binding completes asynchronously: BillingServiceConnection stores
                    // billingService and calls refreshPurchases once the service connects.
                    bound = context.getApplicationContext().bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
                } catch (Exception ignore) {}
            }
        } else if (DisplayHelper.imageSource == StoreVendor.AMAZON) {
            if (DisplayHelper.cacheMode == FilterMode.FULL && amazonListener == null) {
                amazonListener = new AmazonPurchasingListener(this);
                // Amazon needs no connection, so purchases are requested right away. The results
                // arrive in AmazonPurchasingListener.onPurchaseUpdatesResponse.
                PurchasingService.registerListener(context.getApplicationContext(), amazonListener);
                refreshPurchases();
            }
        }
        initLatch.countDown();
        return bound;
    }

    /**
     * Handles only request code 1010, which launchPurchase passes to startIntentSenderForResult. A
     * result other than RESULT_OK returns false with no toast. An OK result with a non-zero
     * RESPONSE_CODE, empty data, unparsable JSON or a payload mismatch shows the error toast.
     */
    public boolean onActivityResult(Activity mainActivity, int requestCode, int resultCode, Intent data) {
        boolean ret = false;
        if (requestCode == 1010) {
            if (resultCode == Activity.RESULT_OK) {
                int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                if (responseCode == 0 && purchaseData != null && !purchaseData.isEmpty()) {
                    ret = true;
                    try {
                        JSONObject purchaseJson = new JSONObject(purchaseData);
                        int purchaseState = purchaseJson.getInt("purchaseState");
                        // In the Google billing data, purchaseState 0 means purchased; only then
                        // is the payload checked and the purchase list reloaded.
                        if (purchaseState == 0) {
                            ret = verifyDeveloperPayload(mainActivity,
                                    purchaseJson.getString("packageName"),
                                    purchaseJson.getString("productId"),
                                    purchaseJson.getString("developerPayload"));
                            if (ret) {
                                // Follows the same steps as the Amazon purchase path:
                                // clearForwardFlags, then a reload of the purchase list, which
                                // goes on to call savePurchaseState.
                                unlockManager.clearForwardFlags();
                                refreshPurchases();
                            }
                        }
                    } catch (JSONException ignore) {
                        ret = false;
                    }
                }
                if (!ret) {
                    Toast.makeText(mainActivity, R.string.error_completing_purchase, Toast.LENGTH_SHORT).show();
                }
            }
        }
        return ret;
    }

    /**
     * Google purchases use a buy intent from billing API version 3 carrying this device's payload,
     * and the result comes back through onActivityResult. Amazon purchases report to
     * AmazonPurchasingListener.onPurchaseResponse. False means nothing was launched: no bound
     * service or listener, an error response, or an exception while building the intent.
     */
    public boolean launchPurchase(Activity mainActivity, String sku) {
        if (DisplayHelper.imageSource == StoreVendor.GOOGLE) {
            if (billingService != null) {
                try {
                    String packageName = mainActivity.getPackageName();
                    String developerPayload = buildDeveloperPayload(mainActivity, packageName, sku);
                    Bundle buyIntentBundle = billingService.getBuyIntent(3, packageName, sku, "inapp", developerPayload);

                    if (buyIntentBundle != null
                            && buyIntentBundle.containsKey("RESPONSE_CODE")
                            && buyIntentBundle.getInt("RESPONSE_CODE") == 0
                            && buyIntentBundle.containsKey("BUY_INTENT")) {
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        mainActivity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                                1010, new Intent(), 0, 0, 0);
                        return true;
                    }
                } catch (Exception ignore) {}
            }
            return false;
        } else if (DisplayHelper.imageSource == StoreVendor.AMAZON) {
            if (amazonListener != null) {
                PurchasingService.purchase(sku);
                return true;
            }
            return false;
        }

        // This should not happen
        return false;
    }

    public boolean isPurchased(String sku) {
        return purchasedSkus.contains(sku);
    }

    /**
     * Uses the same mode checks as bindBillingService and nulls the fields it set, so a later bind
     * can run again. Registering a null listener detaches the Amazon one.
     */
    public void unbindBilling() {
        if (DisplayHelper.imageSource == StoreVendor.GOOGLE) {
            if (DisplayHelper.cacheMode == FilterMode.FULL && billingConnection != null) {
                context.getApplicationContext().unbindService(billingConnection);
                billingConnection = null;
                billingService = null;
            }
        } else if (DisplayHelper.imageSource == StoreVendor.AMAZON) {
            if (DisplayHelper.cacheMode == FilterMode.FULL && amazonListener != null) {
                PurchasingService.registerListener(context.getApplicationContext(), null);
                amazonListener = null;
            }
        }
    }

    /**
     * Because the list is cleared first, a missing or failed Google response leaves it empty and
     * skips savePurchaseState, so the stored flag keeps its old value. The Google branch reads
     * synchronously with a null continuation token. The Amazon branch only starts an asynchronous
     * reset request, whose pages AmazonPurchasingListener collects.
     */
    public void refreshPurchases() {
        // First, regardless of source, clear the current list of purchases in memory.
        purchasedSkus.clear();

        if (DisplayHelper.imageSource == StoreVendor.GOOGLE) {
            if (billingService != null) {
                String packageName = context.getPackageName();
                try {
                    Bundle skuDetails = billingService.getPurchases(3, packageName, "inapp", (String) null);
                    if (skuDetails != null && !skuDetails.isEmpty()) {
                        int response = -1;
                        if (skuDetails.containsKey("RESPONSE_CODE")) {
                            response = skuDetails.getInt("RESPONSE_CODE");
                            if (response == 0 && skuDetails.containsKey("INAPP_PURCHASE_ITEM_LIST")) {
                                // The field is replaced with the list from the bundle, not filled
                                // from it.
                                purchasedSkus = skuDetails.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                                savePurchaseState();
                            }
                        }
                    }
                } catch (RemoteException ignored) {}
            }
        } else if (DisplayHelper.imageSource == StoreVendor.AMAZON) {
            PurchasingService.getPurchaseUpdates(true);
        }
    }

    /**
     * If the trial lookup throws, any earlier trialInfos are kept. Feature 128 is the
     * pay-it-forward purchase flag. Its end time is multiplied by 1000L in long arithmetic to get
     * milliseconds (ends 90 gives 90000). When there is no trial, 0 is written. The key is the SKU
     * name plus _trial.
     */
    public void loadTrialInfo() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        try {
            trialInfos = NuvueApi.getTrials(displayHelper.getAndroidId());
        } catch (Exception ignore) {}

        // Always set purchase flags from trials. If this device does not have a valid trial,
        // the trial info will be cleared
        Trial ft = getTrialInfo(128);
        long trialEnd = 0;
        if (ft != null) {
            trialEnd = ft.ends * 1000L;
        }
        edit.putLong(context.getString(R.string.PRODUCT_ID_PAY_IT_FORWARD) + "_trial", trialEnd);
        edit.commit();
    }

    /**
     * Called from TokenRefreshThread. For each enabled login it builds an Identity with the
     * current purchase flags, saves it as a SharedUser, registers it with NuvueApi and stores the
     * returned token. A null, empty or failed registration leaves the old token in place.
     */
    public void refreshLoginTokens() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean plexEnabled = prefs.getBoolean(context.getString(R.string.pref_plex_login), false);
        boolean mbEnabled = prefs.getBoolean(context.getString(R.string.pref_mediabrowser_login), false);
        String nuvueToken = null;

        int flags = getPurchaseFlags();

        if (plexEnabled) {
            Identity commonId = plexStore.getAccount(flags);
            SharedUser su = new SharedUser(commonId);
            unlockManager.saveFriend(su);

            try {
                nuvueToken = NuvueApi.registerIdentity(commonId);
            } catch (Exception ignore) {}

            if (nuvueToken != null && !nuvueToken.isEmpty()) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString(context.getString(R.string.pref_plex_nuvue_token), nuvueToken);
                edit.commit();
            }
        }

        if (mbEnabled) {
            Identity commonId = mediaBrowserStore.getStoredUser(flags);
            SharedUser su = new SharedUser(commonId);
            unlockManager.saveFriend(su);

            // Reset so that a Plex token from the block above is never stored under the media
            // browser key.
            nuvueToken = null;
            try {
                nuvueToken = NuvueApi.registerIdentity(commonId);
            } catch (Exception ignore) {}

            if (nuvueToken != null && !nuvueToken.isEmpty()) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString(context.getString(R.string.pref_mediabrowser_nuvue_token), nuvueToken);
                edit.commit();
            }
        }
    }

    /**
     * Shared-only mode takes priority over purchases: in SHARED_ONLY the result is 1024 even when
     * pay-it-forward is owned. Otherwise owning it gives 128, and anything else gives 8192.
     */
    public int getPurchaseFlags() {
        // Exactly one purchase flag is returned: shared-only, pay it forward, or the default
        int flags = 8192;
        if (DisplayHelper.cacheMode == FilterMode.SHARED_ONLY) {
            flags = 1024;
        } else if (isPurchased(context.getString(R.string.PRODUCT_ID_PAY_IT_FORWARD))) {
            flags = 128;
        }
        return flags;
    }
}
