/*
 * Toggles one friend's notification flag when a list row is tapped. It reads the friend by the row
 * id, flips the row's checkbox state and writes the lowest bit of the stored notification type
 * back to the friend store, leaving the other bits intact.
 */
package com.torlatra.nuvuefree;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.torlatra.nuvuefree.cache.SharedUser;

class ForwardNotificationItemClickListener implements AdapterView.OnItemClickListener {
    final ForwardNotificationActivity activity;

    ForwardNotificationItemClickListener(ForwardNotificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView l, View v, int position, long id) {
        // Toggle notification type
        SharedUser sharedUser = activity.friendStore.getFriend(id);
        CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
        // The new state is taken from the checkbox before it changes, so the store is written
        // first and the view is updated to match afterwards.
        boolean checked = !cb.isChecked();
        int currentNotificationType = sharedUser.notificationType;
        int newNotificationType;
        // Only the lowest bit changes: a type of 6 becomes 7 when checked, and 7 becomes 6 when
        // unchecked.
        if (checked) {
            // Check the bit
            newNotificationType = currentNotificationType | 1;
        } else {
            // Uncheck the bit
            newNotificationType = currentNotificationType & ~1;
        }
        activity.friendStore.setFriendNotificationType(id, newNotificationType);
        cb.setChecked(checked);
    }
}
