/*
 * Flips a friend row's checkbox, stores the change as bit value 4 of the friend's notification
 * type and marks the activity's filters as changed.
 */
package com.torlatra.nuvuefree;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.torlatra.nuvuefree.cache.SharedUser;

class MonitorUserClickListener implements AdapterView.OnItemClickListener {
    final MonitorUsersActivity activity;

    MonitorUserClickListener(MonitorUsersActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        SharedUser friend = activity.dbHelper.getFriend(id);
        CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
        boolean isChecked = !checkbox.isChecked();
        // Toggle notification flag bit 4 for this user
        int newValue = isChecked ? friend.notificationType | 4 :
                friend.notificationType & ~4;
        // For example, type 3 becomes 7 when checked and 7 returns to 3 when unchecked; all other
        // bits are kept.
        activity.dbHelper.setFriendNotificationType(id, newValue);
        checkbox.setChecked(isChecked);
        activity.markFiltersChanged();
    }
}
