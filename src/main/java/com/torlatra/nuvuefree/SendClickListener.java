package com.torlatra.nuvuefree;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Splits the checked recipients into in-app messaging and email lists, then starts sending.
 */
class SendClickListener implements View.OnClickListener
{
    final SendMessageActivity activity;

    SendClickListener(SendMessageActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        // Get the message
        EditText editMessage = (EditText)activity.findViewById(R.id.edit_message);
        activity.pendingMessage = editMessage.getText().toString().trim();

        // An empty or whitespace-only message sends nothing and shows no feedback.
        if (activity.pendingMessage == null || activity.pendingMessage.isEmpty()) return;

        // Figure out who to send to based on the list.
        activity.selectedFriends.clear();
        activity.allFriends.clear();

        // List over the boolean flags in the array and add those that are not false.
        int selected = 0;
        // selectedFlags is walked in step with friends; 'selected' is the shared index, so both
        // arrays must have the same length and order.
        for (boolean flag : activity.selectedFlags)
        {
            if (flag)
            {
                // Separate between NUVue and non-NUVue users.
                if (!activity.hasGcmRegistration || activity.friends[selected].licenseType == 0)
                {
                    activity.allFriends.add(activity.friends[selected]);
                }
                else
                {
                    activity.selectedFriends.add(activity.friends[selected]);
                    // With "email all" checked, a messaging recipient also gets an email, so one
                    // friend can appear in both lists.
                    if (activity.emailAllCheckBox.isChecked()) activity.allFriends.add(activity.friends[selected]);
                }
            }

            selected++;
        }

        // Only reached when nothing was checked, since every checked friend lands in at least one
        // list.
        if (activity.selectedFriends.isEmpty() && activity.allFriends.isEmpty())
        {
            Toast.makeText(activity.getBaseContext(), R.string.no_recipients_selected, Toast.LENGTH_SHORT).show();
        }
        else
        {
            activity.sendMessage();
        }
    }
}
