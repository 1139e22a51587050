/*
 * Click listener that looks up the preference screen registered under the preference's own key and
 * dismisses its dialog, closing that nested settings screen.
 */
package com.torlatra.nuvuefree.ui;

import android.preference.PreferenceScreen;
import android.view.View;

class ToolbarDismissListener implements View.OnClickListener {
    final ToolbarPreference preference;

    ToolbarDismissListener(ToolbarPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onClick(View v) {
        PreferenceScreen screen =
                (PreferenceScreen)preference.getPreferenceManager().
                        findPreference(preference.getKey());
        screen.getDialog().dismiss();
    }
}
