/*
 * Spinner adapter that shows each user with a name and an avatar, taking the avatar from a
 * thumbnail array that lines up with the user array by position. The closed spinner and its
 * dropdown rows are both built by one item method.
 */
package com.torlatra.nuvuefree.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlatra.nuvuefree.R;
import com.torlatra.nuvuefree.api.User;

class UserSpinnerAdapter extends ArrayAdapter {
    /**
     * Indexed by the same position as the users; a null entry falls back to the default user icon.
     */
    private Bitmap[] thumbnails = null;
    final MediaBrowserLoginPreference preference;

    public UserSpinnerAdapter(final MediaBrowserLoginPreference preference, final Context context, final int id, final User[] users, final Bitmap[] bitmaps) {
        super(context, id, users);
        this.preference = preference;

        thumbnails = bitmaps;
    }

    public View createItemView(int position, View convertView, ViewGroup parent) {
        // The cast relies on the adapter being built from a User array.
        final User item = (User) getItem(position);
        final View view = preference.activity.getLayoutInflater().inflate(R.layout.user_spinner_layout, parent, false);

        ImageView thumb = (ImageView) view.findViewById(R.id.image_thumb);
        TextView textView = (TextView) view.findViewById(R.id.text_name);

        textView.setText(item.name);
        // thumbnails must have at least as many entries as there are users, or this index throws.
        if (thumbnails[position] != null) {
            thumb.setImageBitmap(thumbnails[position]);
        } else {
            thumb.setImageResource(R.drawable.ic_default_user);
        }

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }
}
