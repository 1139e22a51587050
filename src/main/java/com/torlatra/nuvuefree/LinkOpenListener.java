/*
 * Opens the social link picked in the drawer's web dialog. It tries the link's url first, then its
 * fallbackUrl, and shows an error toast when neither can be opened.
 */
package com.torlatra.nuvuefree;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

class LinkOpenListener implements DialogInterface.OnClickListener {
    final DrawerItemClickListener adapterListener;

    LinkOpenListener(DrawerItemClickListener parent) {
        adapterListener = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the dialog row; it matches the list index because the adapter was built from
        // socialLinks in order.
        MenuEntry clickedSocialLink = adapterListener.activity.socialLinks.get(which);
        boolean opened = false;
        try {
            adapterListener.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickedSocialLink.url)));
            opened = true;
        } catch (Exception ignore) {}

        // The fallback is tried only when the first launch threw and a non-empty fallback exists.
        if (!opened && clickedSocialLink.fallbackUrl != null && !clickedSocialLink.fallbackUrl.isEmpty()) {
            try {
                adapterListener.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickedSocialLink.fallbackUrl)));
                opened = true;
            } catch (Exception ignore) {}
        }

        if (!opened) {
            Toast.makeText(adapterListener.activity, R.string.error_opening_url, Toast.LENGTH_SHORT).show();
        }
    }
}
