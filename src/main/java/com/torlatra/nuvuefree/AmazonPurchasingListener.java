package com.torlatra.nuvuefree;

import android.widget.Toast;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.List;

/**
 * Purchasing listener that handles responses from Amazon's in-app purchase system
 */
public class AmazonPurchasingListener implements PurchasingListener {
    /**
     * Shared purchase state that this listener reads and updates.
     */
    final Flags manager;

    public AmazonPurchasingListener(Flags fg) {
        manager = fg;
    }

    @Override
    public void onProductDataResponse(ProductDataResponse productDataResponse) {
        // No product data to be processed. The method is defined here to satisfy the PurchasingListener contract.
    }

    /**
     * ALREADY_PURCHASED is handled like SUCCESSFUL so that a purchase made earlier is still
     * restored locally.
     */
    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
        switch (status) {
            // In both cases, a new purchase has been made. Invalidate the cache flags and let the API get the correct settings
            case SUCCESSFUL:
            case ALREADY_PURCHASED:
                Receipt purchaseReceipt = purchaseResponse.getReceipt();
                // A cancelled receipt revokes the SKU. Only a live receipt clears the forward
                // flags.
                if (purchaseReceipt.isCanceled()) {
                    manager.purchasedSkus.remove(purchaseReceipt.getSku());
                } else {
                    manager.purchasedSkus.add(purchaseReceipt.getSku());
                    manager.unlockManager.clearForwardFlags();
                }
                // Saving starts a token refresh only when the pay-it-forward state actually
                // changed.
                manager.savePurchaseState();
                break;
            // Other statuses, such as FAILED, change nothing and show nothing.
            case INVALID_SKU:
                Toast t = Toast.makeText(manager.context.getApplicationContext(), R.string.invalid_inapp_item, Toast.LENGTH_SHORT);
                t.show();
                break;
        }
    }

    /**
     * Receipts arrive in pages. They add to purchasedSkus, which refreshPurchases has already
     * cleared, so the list holds every page seen so far.
     */
    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                List<Receipt> receipts = response.getReceipts();
                String sku = null;
                for (Receipt rec : receipts) {
                    if (!rec.isCanceled()) {
                        sku = rec.getSku();
                        manager.purchasedSkus.add(sku);
                    }
                }

                // Ask for the next page with false. State is saved only after the last page, so a
                // partial list is never persisted.
                if (response.hasMore()) {
                    PurchasingService.getPurchaseUpdates(false);
                } else {
                    manager.savePurchaseState();
                }
                break;
            case FAILED:
            case NOT_SUPPORTED:
                // Store no purchases in this case so the app keeps working normally.
                Toast.makeText(manager.context.getApplicationContext(), R.string.error_getting_iaps, Toast.LENGTH_SHORT).show();
                // Saving the cleared list stores the pay-it-forward flag as not purchased.
                manager.savePurchaseState();
                break;
        }
    }

    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {
        // Do nothing. Not used.
    }
}
