/*
 * Saves the email-all checkbox state to preferences when it is clicked and redraws the recipient
 * list.
 */
package com.torlatra.nuvuefree;

import android.content.SharedPreferences;
import android.view.View;

class EmailAllClickListener implements View.OnClickListener
{
    // Members
    final SendMessageActivity activity;

    EmailAllClickListener(SendMessageActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        boolean doEmailAll = activity.emailAllCheckBox.isChecked();

        SharedPreferences.Editor editor = activity.preferences.edit();
        editor.putBoolean(activity.getString(R.string.pref_message_email_all), doEmailAll);

        // The list is redrawn after the commit because each row's delivery text reads this
        // checkbox.
        editor.commit();

        ((RecipientAdapter)activity.recipientsList.getAdapter()).notifyDataSetChanged();
    }
}
