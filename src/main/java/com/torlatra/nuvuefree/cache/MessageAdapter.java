/*
 * Binds notification messages from a cursor into rows of sender, text and time, greying all three
 * once a message is read. The thumbnail is a fixed icon for userId "0", a cached avatar from
 * DatabaseHelper, or a default placeholder while an ImageLoadTask fetches the avatar from
 * thumbUrl.
 */
package com.torlatra.nuvuefree.cache;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlatra.nuvuefree.R;
import com.torlatra.nuvuefree.ui.CroppedImageView;
import com.torlatra.nuvuefree.ui.ImageLoadTask;

import java.text.DateFormat;

public class MessageAdapter extends CursorAdapter {
    private DatabaseHelper imageCache = null;
    private LayoutInflater inflater = null;

    public MessageAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        imageCache = DatabaseHelper.getInstance(context);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.message_row_layout, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        NotificationMessage notification = new NotificationMessage(cursor);

        TextView textName = (TextView) view.findViewById(R.id.text_name);
        TextView textSummary = (TextView) view.findViewById(R.id.text_summary);
        TextView textDate = (TextView) view.findViewById(R.id.text_date);
        CroppedImageView imageThumb = (CroppedImageView) view.findViewById(R.id.image_thumb);

        textName.setText(notification.username);
        textSummary.setText(notification.message);
        // Formatted with DateFormat's default-style date and time in the device's default locale.
        textDate.setText(DateFormat.getDateTimeInstance().format(notification.time));

        // All three colours are set in both branches because rows are recycled; setting them for
        // one state only would leave a reused row with the previous message's colours.
        if (!notification.isRead) {
            textName.setTextColor(context.getResources().getColor(R.color.primary_text));
            textSummary.setTextColor(context.getResources().getColor(R.color.secondary_text));
            textDate.setTextColor(context.getResources().getColor(R.color.primary_text));
        } else {
            textName.setTextColor(context.getResources().getColor(R.color.disabled_text));
            textSummary.setTextColor(context.getResources().getColor(R.color.disabled_text));
            textDate.setTextColor(context.getResources().getColor(R.color.disabled_text));
        }

        // userId "0" is checked first, so such a message shows ic_nuvue_user even when it has a
        // thumbUrl.
        if (notification.userId.equals("0")) {
            imageThumb.setImageResource(R.drawable.ic_nuvue_user);
        } else if (notification.thumbUrl != null && !notification.thumbUrl.isEmpty()) {
            if (imageCache.hasUserImage(notification.serverType, notification.userId)) {
                imageCache.loadUserImage(notification.serverType, notification.userId, imageThumb);
            } else {
                // On a cache miss the placeholder is shown first, and the task, given the server
                // type, user id and URL, loads into the same view.
                ImageLoadTask task = new ImageLoadTask(context, notification.serverType, notification.userId, notification.thumbUrl, imageThumb);
                imageThumb.setImageResource(R.drawable.ic_default_user);
                task.execute();
            }
        } else {
            imageThumb.setImageResource(R.drawable.ic_default_user);
        }
    }
}
