/*
 * Binds shared users from a cursor into rows. Each bind builds a SharedUser, shows a cached avatar
 * or starts an ImageLoadTask behind a default placeholder, and fills a summary of libraries
 * shared, an optional label and an optional checkbox. The constructor flags decide whether the
 * label and checkbox appear. selectionMask decides which bits of a user's notificationType tick
 * the checkbox. setDisabled turns isEnabled and areAllItemsEnabled off for every row together.
 */
package com.torlatra.nuvuefree.cache;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlatra.nuvuefree.R;
import com.torlatra.nuvuefree.ui.ImageLoadTask;

public class FriendAdapter extends CursorAdapter {
    private DatabaseHelper imageCache = null;
    private LayoutInflater inflater = null;
    private boolean showNuvueLabel = false;
    private boolean showCheckbox = false;
    private int selectionMask = 0;
    private boolean disabled = false;

    public FriendAdapter(Context context, Cursor cursor, boolean showNuvueLabel, boolean showCheckbox, int selectionMask) {
        super(context, cursor);
        imageCache = DatabaseHelper.getInstance(context);
        inflater = LayoutInflater.from(context);
        this.showNuvueLabel = showNuvueLabel;
        this.showCheckbox = showCheckbox;
        this.selectionMask = selectionMask;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.friend_row_layout, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        SharedUser sharedUser = new SharedUser(cursor);

        ImageView imageThumb = (ImageView) view.findViewById(R.id.image_thumb);
        TextView textName = (TextView) view.findViewById(R.id.text_name);
        TextView textSummary = (TextView) view.findViewById(R.id.text_summary);
        TextView textDelivery = (TextView) view.findViewById(R.id.text_delivery);
        CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);

        // A null or empty thumbUrl goes straight to the placeholder. Otherwise a cached image is
        // loaded, and only on a cache miss is the placeholder set and a load task started for this
        // view.
        if (sharedUser.thumbUrl != null && !sharedUser.thumbUrl.isEmpty()) {
            if (imageCache.hasUserImage(sharedUser.serverType, sharedUser.userId)) {
                imageCache.loadUserImage(sharedUser.serverType, sharedUser.userId, imageThumb);
            } else {
                ImageLoadTask task = new ImageLoadTask(context, sharedUser, imageThumb);
                imageThumb.setImageResource(R.drawable.ic_default_user);
                task.execute();
            }
        } else {
            imageThumb.setImageResource(R.drawable.ic_default_user);
        }

        textName.setText(sharedUser.name);

        if (sharedUser.isSelf) {
            textSummary.setVisibility(View.VISIBLE);
            textSummary.setText(R.string.self);
        } else {
            // Plex rows carry their share count in the cursor, while Media Browser rows query it
            // through DatabaseHelper on every bind. Any other server type counts 0, which hides
            // the summary.
            int librariesShared = 0;
            if (sharedUser.serverType == ServerType.PLEX) {
                librariesShared = sharedUser.ownLibrariesShared;
            } else if (sharedUser.serverType == ServerType.MEDIABROWSER) {
                librariesShared = imageCache.countSharesForFriend(sharedUser.serverType, sharedUser.userId);
            }
            if (librariesShared > 0) {
                textSummary.setVisibility(View.VISIBLE);
                textSummary.setText(String.format(context.getString(R.string.sharing_libraries_with), librariesShared));
            } else {
                textSummary.setVisibility(View.GONE);
            }
        }

        // The label needs all three: the constructor flag, a user other than self, and a nonzero
        // licenseType; otherwise it is hidden, which also clears it on a recycled row.
        if (showNuvueLabel && !sharedUser.isSelf && sharedUser.licenseType != 0) {
            textDelivery.setVisibility(View.VISIBLE);
            textDelivery.setText(R.string.nuvue_user);
        } else {
            textDelivery.setVisibility(View.GONE);
        }

        if (showCheckbox) {
            // Checked when notificationType shares any bit with selectionMask. For example, mask 2
            // with type 3 is checked, but mask 2 with type 1 is not; a mask of 0 leaves every box
            // unchecked.
            checkbox.setChecked((sharedUser.notificationType & selectionMask) != 0);
            checkbox.setVisibility(View.VISIBLE);
        } else {
            checkbox.setVisibility(View.GONE);
        }
    }

    /**
     * Only stores the flag; nothing here refreshes the list.
     */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return !disabled;
    }

    @Override
    public boolean isEnabled(int position) {
        return !disabled;
    }
}
