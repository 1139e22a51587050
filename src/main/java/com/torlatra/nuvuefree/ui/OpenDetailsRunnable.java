/*
 * Runs on the UI thread to open the details activity for a now-playing entry, animating the
 * clicked row's thumbnail into it as the shared element "poster_thumb".
 */
package com.torlatra.nuvuefree.ui;

import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.app.ActivityOptions;
import android.view.View;

import com.torlatra.nuvuefree.MediaDetailsActivity;
import com.torlatra.nuvuefree.R;

class OpenDetailsRunnable implements Runnable {
    final ItemDetailsThread thread;

    private final View view;
    private final long id;

    OpenDetailsRunnable(ItemDetailsThread thread, View view, long id) {

        this.thread = thread;
        this.view = view;
        this.id = id;
    }

    @Override
    public void run() {
        Intent intent = new Intent(thread.owner.getActivity(), MediaDetailsActivity.class);

        // create scene transition animation
        View thumbView = view.findViewById(R.id.image_thumb);
        ActivityOptions options =
                ActivityOptions.makeSceneTransitionAnimation(thread.owner.getActivity(), thumbView, "poster_thumb");

        // start activity
        intent.putExtra("NOW_PLAYING_ID", id);
        ActivityCompat.startActivity(thread.owner.getActivity(), intent, options.toBundle());
    }
}
