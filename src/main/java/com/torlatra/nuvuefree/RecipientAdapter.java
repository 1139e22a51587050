/*
 * Builds each row of the recipient list from a SharedUser, showing the name, an optional
 * library-sharing line, the delivery method and a checkbox. The sharing line and the delivery text
 * both depend on state held by SendMessageActivity: the chosen recipient type, whether messaging
 * is registered, and the email-all checkbox. Rows must therefore be redrawn when that state
 * changes. The avatar comes from the database cache when present; otherwise an ImageLoadTask
 * fetches it while a default image shows.
 */
package com.torlatra.nuvuefree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlatra.nuvuefree.cache.ServerType;
import com.torlatra.nuvuefree.cache.SharedUser;
import com.torlatra.nuvuefree.ui.ImageLoadTask;

class RecipientAdapter extends ArrayAdapter
{
    final SendMessageActivity activity;

    public RecipientAdapter(SendMessageActivity activity, Context context, int resource, SharedUser[] objects)
    {
        super(context, resource, objects);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Load up all of the properties we need from the view
        SharedUser item = (SharedUser)getItem(position);
        int num_shares = 0;
        // Share counts come from the user record for PLEX and from a database count for
        // MEDIABROWSER; any other type stays at 0.
        if (item.serverType == ServerType.PLEX) num_shares = item.ownLibrariesShared;
        else if (item.serverType == ServerType.MEDIABROWSER) num_shares = activity.dbHelper.countSharesForFriend(item.serverType, item.userId);

        // Figure out the text for the second line
        String libraryText = null;
        // The second line shows only for the matching recipient type with a positive count, so a
        // zero count hides it.
        if (activity.selectedRecipientType.equals(activity.getString(R.string.shared_library_owners)) && item.theirLibrariesShared > 0)
        {
            libraryText = String.format(activity.getString(R.string.shares_libraries_with_you), item.theirLibrariesShared);
        }
        else if (activity.selectedRecipientType.equals(activity.getString(R.string.shared_library_users)) && num_shares > 0)
        {
            libraryText = String.format(activity.getString(R.string.sharing_libraries_with), num_shares);
        }

        // Figure out the delivery text
        String deliveryText;
        // Without messaging registration, or for a user with licenseType 0, email is the only
        // route, which matches how SendClickListener splits recipients.
        if (!activity.hasGcmRegistration || item.licenseType == 0) deliveryText = activity.getString(R.string.send_via_email);
        else if (activity.emailAllCheckBox.isChecked()) deliveryText = activity.getString(R.string.send_via_messaging_and_email);
        else deliveryText = activity.getString(R.string.send_via_messaging);

        // Inflate layout if necessary
        View rowView = convertView;
        // Recycled rows are reused as they are, so every field below is reset on each call to
        // avoid showing a previous user's data.
        if (rowView == null)
        {
            LayoutInflater inflater = activity.activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.friend_row_layout, parent, false);
        }

        // Update view contents
        // Find image and set to default.  Will get set again later.
        ImageView image = (ImageView)rowView.findViewById(R.id.image_thumb);
        TextView name = (TextView)rowView.findViewById(R.id.text_name);
        TextView stats = (TextView)rowView.findViewById(R.id.text_summary);
        TextView deliveryLabel = (TextView)rowView.findViewById(R.id.text_delivery);
        CheckBox checkbox = (CheckBox)rowView.findViewById(R.id.checkbox);

        if (item.thumbUrl == null || item.thumbUrl.isEmpty())
        {
            image.setImageResource(R.drawable.ic_default_user);
        }
        else
        {
            // Check to see if we already have it in the database.
            if (activity.dbHelper.hasUserImage(item.serverType, item.userId))
            {
                activity.dbHelper.loadUserImage(item.serverType, item.userId, image);
            }
            else
            {
                // Start a thread to load the image.
                ImageLoadTask loadTask = new ImageLoadTask(activity.activity, item, image);
                // The default image shows until the task finishes loading.
                image.setImageResource(R.drawable.ic_default_user);
                loadTask.execute();
            }
        }

        name.setText(item.name);
        deliveryLabel.setText(deliveryText);

        // Display (or hide) the libraries label.
        if (libraryText != null)
        {
            stats.setVisibility(View.VISIBLE);
            stats.setText(libraryText);
        }
        else
        {
            stats.setVisibility(View.GONE);
        }

        // selectedFlags is indexed by adapter position, so it must hold one entry per item.
        checkbox.setChecked(activity.selectedFlags[position]);

        // Return the new view.
        return rowView;
    }
}
