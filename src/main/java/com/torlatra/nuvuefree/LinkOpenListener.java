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
        MenuEntry clickedSocialLink = adapterListener.activity.socialLinks.get(which);
        Intent intent = null;
        try {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickedSocialLink.label));
        } catch (Exception ignore) {}

        if (intent == null && clickedSocialLink.id != null && !clickedSocialLink.id.isEmpty()) {
            try {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickedSocialLink.id));
            } catch (Exception ignore) {}
        }

        if (intent != null) {
            adapterListener.activity.startActivity(intent);
        } else {
            Toast.makeText(adapterListener.activity, R.string.error_opening_url, Toast.LENGTH_SHORT).show();
        }
    }
}
