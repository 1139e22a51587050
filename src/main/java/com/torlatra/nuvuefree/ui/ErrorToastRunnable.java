/*
 * Shows a short toast saying item details could not be fetched, using the activity of the fragment
 * that owns the fetching thread.
 */
package com.torlatra.nuvuefree.ui;

import android.widget.Toast;

import com.torlatra.nuvuefree.R;

class ErrorToastRunnable implements Runnable {
    final ItemDetailsThread owner;

    ErrorToastRunnable(ItemDetailsThread owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Toast.makeText(owner.owner.getActivity(), R.string.error_getting_item_details,
                Toast.LENGTH_SHORT).show();
    }
}
