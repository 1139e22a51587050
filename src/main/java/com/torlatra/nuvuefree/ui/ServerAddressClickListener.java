/*
 * Checks the typed server address and port, then builds the server URL on the preference, closes
 * the dialog and fetches the user list; if either field is missing, it shows a toast instead.
 */
package com.torlatra.nuvuefree.ui;

import android.view.View;
import android.widget.Toast;

import com.torlatra.nuvuefree.R;

class ServerAddressClickListener implements View.OnClickListener {
    final MediaBrowserLoginPreference preference;

    ServerAddressClickListener(MediaBrowserLoginPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onClick(View view) {
        String address = preference.serverIpField.getText().toString();
        String portString = preference.serverPortField.getText().toString();
        // -1 marks an empty port field, and a typed -1 is rejected the same way.
        long port = -1;
        if (!portString.isEmpty()) {
            port = Long.parseLong(portString);
        }

        if (!address.isEmpty() && port != -1) {
            preference.serverDialog.dismiss();
            preference.serverUrl = "http://" + address + ":" + Long.toString(port) + "/";
            preference.fetchUserList();
        } else {
            Toast.makeText(preference.activity, R.string.enter_address_and_port, Toast.LENGTH_SHORT).show();
        }
    }
}
