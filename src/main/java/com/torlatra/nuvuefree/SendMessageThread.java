/*
 * Delivers the pending message on a background thread in two passes: a messaging call per server
 * type for the recipients in selectedFriends, then one HTML email for each entry in allFriends,
 * built from a localized template. A failure in either pass sets errorOccurred and appends a line
 * to errorMessage rather than stopping the send. At the end the progress dialog is dismissed, and
 * either SendSuccessRunnable or SendErrorRunnable is posted to the UI thread. It expects
 * pendingMessage, selectedFriends and allFriends to be filled before start, as SendClickListener
 * does.
 */
package com.torlatra.nuvuefree;

import com.torlatra.nuvuefree.cache.ServerType;
import com.torlatra.nuvuefree.cache.SharedUser;
import com.mailer.client.Mail;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

class SendMessageThread extends Thread
{
    final SendMessageActivity activity;

    SendMessageThread(SendMessageActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        // Send the message to any selected NUVue recipients that are NUVue recipients.
        String errorMessage = null;
        // Set by any failure; errorMessage grows as newline-joined lines, so two failed friends
        // give two lines.
        boolean errorOccurred = false;
        // Each server type's recipients get the message from that type's account, sent with its token.
        for (ServerType type : new ServerType[] { ServerType.PLEX, ServerType.MEDIABROWSER })
        {
            ArrayList<SharedUser> recipients = new ArrayList<SharedUser>();
            for (SharedUser friend : activity.selectedFriends)
            {
                if (friend.serverType == type)
                    recipients.add(friend);
            }
            // Skipping an empty type avoids a call with no recipients.
            if (recipients.isEmpty())
                continue;

            // Send the message
            String nuvueToken = activity.preferences.getString(activity.getString(type == ServerType.PLEX ?
                R.string.pref_plex_nuvue_token : R.string.pref_mediabrowser_nuvue_token), null);
            // Stays null if sendMessage throws, so an exception and a null result are reported the
            // same way.
            String[] response = null;
            try
            {
                response = NuvueApi.sendMessage(nuvueToken, activity.pendingMessage,
                    recipients.toArray(new SharedUser[recipients.size()]));
            }
            catch (Exception e) { }

            if (response == null)
            {
                errorOccurred = true;
                // A failed call adds one general line for the whole type instead of naming each
                // recipient.
                errorMessage = (errorMessage == null ? "" : errorMessage + "\n") + activity.getString(R.string.messaging_delivery_failed);
            }
            else
            {
                // Look through response to figure out all of those that did not get message.
                int recipient = 0;
                // The response is matched by index to recipients, so it must keep the same
                // order; any value other than "OK" counts as a failure for that friend.
                for (String success : response)
                {
                    if (!success.equals("OK"))
                    {
                        errorOccurred = true;
                        if (errorMessage == null)
                        {
                            errorMessage = String.format(activity.getString(R.string.delivery_to_failed),
                                recipients.get(recipient).username);
                        }
                        else
                        {
                            errorMessage += "\n" + String.format(activity.getString(R.string.delivery_to_failed),
                                recipients.get(recipient).username);
                        }
                    }

                    // The index advances for every entry, OK or not, so it stays aligned with the
                    // recipients list.
                    recipient++;
                }
            }
        }

        // Send the email to all selected recipients
        if (!activity.allFriends.isEmpty())
        {
            // Load the template
            String message = null;
            // A null stream leaves message null, which leads to the template error below.
            InputStream stream = DisplayHelper.openLocalizedAsset(activity.getAssets(), "email/email_message_template.html");
            if (stream != null)
            {
                // Load the string
                try
                {
                    // Reads the whole asset into one buffer and decodes it with the platform
                    // default charset.
                    byte[] buffer = new byte[stream.available()];
                    stream.read(buffer);
                    stream.close();
                    message = new String(buffer);
                }
                catch (IOException e)
                {
                    message = null;
                }
            }

            // With no usable template no email is sent, and one template error line is added.
            if (message == null || message.isEmpty())
            {
                errorOccurred = true;
                if (errorMessage == null)
                {
                    errorMessage = activity.getString(R.string.error_loading_email_template);
                }
                else
                {
                    errorMessage += "\n" + activity.getString(R.string.error_loading_email_template);
                }
            }
            else
            {
                // One Mail object is reused for every friend; the recipient, subject and body are
                // reset before each send.
                Mail mail = new Mail(activity.activity);
                mail.setUsername(activity.getString(R.string.GMAIL_USERNAME));
                mail.setPassword(activity.getString(R.string.GMAIL_PASSWORD));
                mail.setDebug(false);

                for (SharedUser friend : activity.allFriends)
                {
                    // Determine the username and avatar URL
                    String displayName;
                    String avatarUrl;
                    // The sender name and avatar come from the preferences for the friend's server
                    // type, with built-in defaults when unset; any other type uses a generic name
                    // and a default avatar.
                    if (friend.serverType == ServerType.PLEX)
                    {
                        displayName = activity.preferences.getString(activity.getString(R.string.pref_plex_username),
                            activity.getString(R.string.plex_user));

                        avatarUrl = activity.preferences.getString(activity.getString(R.string.pref_plex_avatar),
                            "http://www.gravatar.com/avatar/0?d=mm&f=y");
                    }
                    else if (friend.serverType == ServerType.MEDIABROWSER)
                    {
                        displayName = activity.preferences.getString(activity.getString(R.string.pref_mediabrowser_displayname),
                            activity.getString(R.string.mb_user));

                        avatarUrl = activity.preferences.getString(activity.getString(R.string.pref_mediabrowser_avatar),
                            "http://www.gravatar.com/avatar/0?d=mm&f=y");
                    }
                    else
                    {
                        displayName = activity.getString(R.string.nuvue_user);
                        avatarUrl = "http://www.gravatar.com/avatar/0?d=mm&f=y";
                    }

                    // The user's message is HTML-escaped before it replaces {MESSAGE}; the other
                    // placeholders get the sender name, the avatar and fixed strings.
                    String personalizedMessage = String.format(activity.getString(R.string.message_from), displayName);

                    // Insert the username and message into the template
                    String finalHtml = message.replace("{MESSAGE_FROM}", personalizedMessage)
                        .replace("{USERNAME}", displayName)
                        .replace("{AVATAR}", avatarUrl)
                        .replace("{MESSAGE}", DisplayHelper.escapeHtml(activity.pendingMessage))
                        .replace("{ON_BEHALF_OF}", String.format(activity.getString(R.string.on_behalf_of_format), displayName))
                        .replace("{DO_NOT_REPLY}", activity.getString(R.string.do_not_reply));

                    // Just send the message.
                    mail.setTo(friend.email);
                    // The subject is the app name in brackets followed directly by the
                    // personalized line, with no space between them.
                    mail.setSubject("[" + activity.getString(R.string.app_name) + "]" + personalizedMessage);
                    mail.setBody(finalHtml);

                    // A failed send names that friend and moves on to the next one.
                    if (!mail.send())
                    {
                        errorOccurred = true;
                        if (errorMessage == null)
                        {
                            errorMessage = String.format(activity.getString(R.string.email_delivery_to_failed), friend.name);
                        }
                        else
                        {
                            errorMessage += "\n" + String.format(activity.getString(R.string.email_delivery_to_failed), friend.name);
                        }
                    }
                }
            }
        }

        // Close the progress dialog
        if (activity.progressDialog != null)
        {
            // Dismissed before the result is posted, so the dialog is gone by the time the toast
            // or alert appears.
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }

        // Show the success/error message on the UI thread, finish activity if it was successful
        if (!errorOccurred)
        {
            // Success finishes the activity; any error keeps it open and shows the collected
            // lines.
            activity.activity.runOnUiThread(new SendSuccessRunnable(this));
        }
        else
        {
            activity.activity.runOnUiThread(new SendErrorRunnable(this, errorMessage));
        }
    }
}
