package com.torlatra.nuvuefree;

import android.database.Cursor;

import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.cache.OwnershipFilter;
import com.torlatra.nuvuefree.cache.ServerType;

/**
 * Runs on the UI thread after recipients load to pick the initial recipient type and refresh the
 * list.
 */
class SelectionUpdateRunnable implements Runnable
{
    final LoadRecipientsThread thread;

    SelectionUpdateRunnable(LoadRecipientsThread thread)
    {
        this.thread = thread;
    }

    @Override
    public void run()
    {
        int selectedPosition = 0;
        // Only FULL mode offers the choice; otherwise the first spinner entry stays selected.
        if (DisplayHelper.cacheMode == FilterMode.FULL)
        {
            // Figure out if there are any friends who are sharing with us so that we know which
            // recipient type to select
            Cursor cursor = thread.activity.dbHelper.queryFriends(DatabaseHelper.NOT_SELF_FILTER, ServerType.UNKNOWN, OwnershipFilter.OWN);
            // Position 1 is used only when friends exist for the OWN filter and no preselected
            // friend points away from it.
            if (cursor.getCount() > 0)
            {
                // If the selected friend is null or it is sharing with us then select the second entry
                if (thread.activity.preselectedFriend == null || thread.activity.preselectedFriend.sharingType == OwnershipFilter.OWN ||
                    thread.activity.preselectedFriend.sharingType == OwnershipFilter.BOTH) selectedPosition = 1;
            }

            // Closed on every path through this block so the cursor is not leaked.
            cursor.close();
        }

        thread.activity.recipientsSpinner.setSelection(selectedPosition);

        // Update our flag to indicate that we have completed loading.
        thread.activity.recipientsLoaded = true;

        // Force the recipients list to update.
        thread.activity.updateRecipients();
    }
}
