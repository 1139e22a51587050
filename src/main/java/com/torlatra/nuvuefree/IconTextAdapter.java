/*
 * Array adapter that renders each MenuEntry as an icon_text_row_layout row, with the text from
 * titleResId and the image from iconResId.
 */
package com.torlatra.nuvuefree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

class IconTextAdapter extends ArrayAdapter {
    final MainActivity activity;
    
    public IconTextAdapter(final MainActivity mainActivity,
            final Context context, MenuEntry[] menuEntries) {
        super(context, R.layout.icon_text_row_layout, menuEntries);
        this.activity = mainActivity;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        // The raw ArrayAdapter returns Object, so every item must be a MenuEntry or this cast
        // throws.
        MenuEntry entry = (MenuEntry)getItem(position);
        LayoutInflater inflater = this.activity.getLayoutInflater();
        
        // A recycled row is reused and only its text and icon are reset; inflating with
        // attachToRoot false leaves adding the row to the list view.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.icon_text_row_layout, parent, false);
        
        TextView textView = (TextView)convertView.findViewById(R.id.text_name);
        ImageView imageView = (ImageView)convertView.findViewById(R.id.image_icon);
        
        textView.setText(entry.titleResId);
        imageView.setImageResource(entry.iconResId);
        
        return convertView;
    }
}
