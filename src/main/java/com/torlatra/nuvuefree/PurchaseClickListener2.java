/*
 * Starts the in-app purchase flow for the Pay It Forward product through the fragment's
 * serverDiscovery, and shows a short error toast when launchPurchase returns false.
 */
package com.torlatra.nuvuefree;

import android.content.DialogInterface;
import android.widget.Toast;

class PurchaseClickListener2 implements DialogInterface.OnClickListener
{
    final PayItForwardClickListener parent;

    PurchaseClickListener2(PayItForwardClickListener parent)
    {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Purchase feature
        if (!parent.fragment.serverDiscovery.launchPurchase(parent.fragment.getActivity(), parent.fragment.getString(R.string.PRODUCT_ID_PAY_IT_FORWARD)))
            Toast.makeText(parent.fragment.getActivity(), R.string.error_initializing_iap, Toast.LENGTH_SHORT).show();
    }
}
