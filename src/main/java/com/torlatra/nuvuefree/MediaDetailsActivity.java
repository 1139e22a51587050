/*
 * Shows the details of one media item from a Plex or MediaBrowser server and lets the user start
 * or control playback of it on a remote player. onCreate finds the item in the local database in
 * one of two ways: through a now-playing session ID, which also fills playerSession, or through a
 * browse mode plus an item ID. It then looks up the item's server, fills the layout in updateViews
 * and starts a background thread for that server type through loadServerContent. The
 * package-private fields devices, sessions, selectedIndex, castAvailable and browserSession are
 * state that those threads and the helper listener classes, each built with this activity, can
 * read and set. The cast and playback-control menu entries open dialogs that list devices (Plex)
 * or sessions (MediaBrowser), and the header image moves at half the scroll rate.
 */
package com.torlatra.nuvuefree;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.torlatra.nuvuefree.api.ServerApi;
import com.torlatra.nuvuefree.api.Session;
import com.torlatra.nuvuefree.cache.BrowseMode;
import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.cache.Library;
import com.torlatra.nuvuefree.cache.MediaItem;
import com.torlatra.nuvuefree.cache.MediaType;
import com.torlatra.nuvuefree.cache.PlaybackSession;
import com.torlatra.nuvuefree.cache.Server;
import com.torlatra.nuvuefree.cache.ServerType;
import com.torlatra.nuvuefree.plex.PlexConnector;
import com.torlatra.nuvuefree.plex.ServerInfo;
import com.torlatra.nuvuefree.ui.CroppedImageView;
import com.torlatra.nuvuefree.ui.ImageLoadTask;
import com.torlatra.nuvuefree.ui.ImageType;
import com.torlatra.nuvuefree.ui.ObservableScrollView;
import com.torlatra.nuvuefree.ui.SizeChangeListener;

import java.util.Locale;

/**
 * Implements SizeChangeListener so the scroll view registered in onCreate can report scroll
 * changes to onSizeChanged, which drives the header parallax.
 */
public class MediaDetailsActivity extends AppCompatActivity implements SizeChangeListener {

    /**
     * Supplies the poster width through getSizeLarge in updateViews.
     */
    private DisplayHelper displaySizer = null;
    /**
     * Database singleton that provides the media item, its server, cached bitmaps, library
     * sections and the server count.
     */
    DatabaseHelper mediaLibrary = null;
    PlexConnector castDeviceManager = null;
    /**
     * Used in onDestroy to release browserSession.
     */
    ServerApi serverApi = null;
    SharedPreferences preferences = null;
    /**
     * Non-null only when the activity was started with a NOW_PLAYING_ID that the database
     * resolved. In that case mediaItem comes from it, and updateViews shows the playback layout.
     */
    private PlaybackSession playerSession = null;
    /**
     * Stays null when neither intent path finds an item, and then onCreate fills no views and
     * starts no loading.
     */
    MediaItem mediaItem = null;
    /**
     * Looked up from mediaItem.serverId. Its type chooses between the Plex and MediaBrowser
     * branches in rating display, loading, resume math, menus and dialogs.
     */
    Server server = null;
    boolean serverSupportsCast = false;
    String userName = null;
    /**
     * Captured when the menu is created; made visible only if castAvailable is already true at
     * that moment.
     */
    MenuItem castMenuItem = null;
    MenuItem playbackMenuItem = null;
    private CroppedImageView headerImage = null;
    /**
     * Vertical offset in pixels last applied to the header. scrollHeader needs it because
     * offsetTopAndBottom moves the view relative to where it is now.
     */
    private int headerOffset = 0;
    /**
     * Read only when the options menu is built, so a later change shows up only once the menu is
     * created again.
     */
    boolean castAvailable = false;
    /**
     * Plex players used as dialog adapter data. selectedIndex points into this array when the Plex
     * dialogs show a fixed device.
     */
    ServerInfo[] devices = null;
    /**
     * MediaBrowser sessions used as adapter data. selectedIndex points into this array in
     * showSessionDialog when startFresh is false.
     */
    Session[] sessions = null;
    /**
     * One index shared by the devices and sessions arrays. It preselects the spinner and picks the
     * labels in the fixed-device view, so it must be within the bounds of whichever array the
     * dialog uses.
     */
    int selectedIndex = 0;
    /**
     * MediaBrowser server session. onDestroy releases it only when the server type is
     * MEDIABROWSER.
     */
    Server browserSession = null;
    /**
     * A single listener instance shared by the play, pause, stop, rewind and fast-forward buttons
     * of every session dialog. It tells them apart by the clicked view.
     */
    private View.OnClickListener sessionControlListener = new MediaControlClickListener(this);
    /**
     * Counterpart of sessionControlListener for the Plex device dialogs.
     */
    private View.OnClickListener deviceControlListener = new TransportClickListener(this);

    /**
     * Moves the header by half the scroll position. For example, position 100 gives change 50;
     * with a previous offset of 0, delta is -50 and the header moves down 50 px. A later position
     * 60 gives change 30 and delta 20, so it moves up 20. The net offset always equals the latest
     * change.
     */
    private void scrollHeader(int position) {
        // The int cast truncates, so odd positions lose half a pixel. An offset of 0 happens only
        // at position 0 or 1.
        int change = (int) (position * 0.5f);
        int delta = headerOffset - change;
        headerImage.offsetTopAndBottom(-delta);
        headerOffset = change;
    }

    /**
     * Shows non-empty text, otherwise hides the view with GONE. A view hidden here is never made
     * visible again by this method, even if a later call brings text.
     */
    private void setTextOrHide(TextView title, String input) {
        if (input != null && !input.isEmpty()) {
            title.setText(input);
        } else {
            title.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the playback start workflow off the UI thread. The resume flag is passed through to
     * StartPlaybackThread, which gets this activity to reach the shared state.
     */
    final void startSessionThread(boolean resume) {
        // start thread to begin playback session workflow
        Thread thread = new StartPlaybackThread(this, resume);
        thread.start();
    }

    /**
     * Plex counterpart of startSessionThread. It hands the resume flag and this activity to
     * PlayStateThread.
     */
    final void startDeviceThread(boolean resume) {
        // start thread to begin playback device playback
        Thread thread = new PlayStateThread(this, resume);
        thread.start();
    }

    /**
     * Builds the playback-control dialog for MediaBrowser sessions. With startFresh the user picks
     * a session from a spinner preselected at selectedIndex. Otherwise the device and client of
     * sessions[selectedIndex] are shown as fixed text.
     */
    final void showSessionDialog(boolean startFresh) {
        // show dialog of player(s) available to play back on
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();

        builder.setIcon(R.drawable.ic_cast);
        builder.setView(inflater.inflate(R.layout.dialog_playback_control, null));
        AlertDialog alertDialog = builder.create();
        // The dialog is shown before its views are searched, because AlertDialog installs the
        // custom view only as part of showing. Called earlier, findViewById would return null.
        alertDialog.show();

        View layout = alertDialog.findViewById(R.id.layout_playback_session);
        Spinner playerSpinner = (Spinner) alertDialog.findViewById(R.id.spinner_playback_session);
        if (startFresh) {
            MediaBrowserItemAdapter playerAdapter = new MediaBrowserItemAdapter(this, this, R.layout.playback_row_layout, sessions);
            layout.setVisibility(View.GONE);
            playerSpinner.setVisibility(View.VISIBLE);
            playerSpinner.setAdapter(playerAdapter);
            // SessionSelectListener gets this activity so a spinner choice can update the shared
            // selection.
            playerSpinner.setOnItemSelectedListener(new SessionSelectListener(this));
            playerSpinner.setSelection(selectedIndex);
        } else {
            TextView deviceNameText = (TextView) layout.findViewById(R.id.text_device_name);
            TextView clientText = (TextView) layout.findViewById(R.id.text_client);
            layout.setVisibility(View.VISIBLE);
            playerSpinner.setVisibility(View.GONE);
            deviceNameText.setText(sessions[selectedIndex].deviceName);
            clientText.setText(sessions[selectedIndex].clientName);
        }
        // locate playback control buttons and add click listeners
        ImageButton playButton = (ImageButton) alertDialog.findViewById(R.id.btn_play);
        ImageButton pauseButton = (ImageButton) alertDialog.findViewById(R.id.btn_pause);
        ImageButton stopButton = (ImageButton) alertDialog.findViewById(R.id.btn_stop);

        playButton.setOnClickListener(sessionControlListener);
        pauseButton.setOnClickListener(sessionControlListener);
        stopButton.setOnClickListener(sessionControlListener);
        // Only albums get seek controls here. For any other type the rewind and fast-forward
        // buttons are hidden and get no listener.
        if (mediaItem.mediaType == MediaType.ALBUM) {
            // show rewind and fast forward buttons
            ImageButton rewindButton = (ImageButton) alertDialog.findViewById(R.id.btn_rewind);
            ImageButton fastForwardButton = (ImageButton) alertDialog.findViewById(R.id.btn_fast_forward);
            rewindButton.setOnClickListener(sessionControlListener);
            fastForwardButton.setOnClickListener(sessionControlListener);
        } else {
            // hide rewind and fast forward buttons
            ImageButton rewindButton = (ImageButton) alertDialog.findViewById(R.id.btn_rewind);
            ImageButton fastForwardButton = (ImageButton) alertDialog.findViewById(R.id.btn_fast_forward);
            rewindButton.setVisibility(View.GONE);
            fastForwardButton.setVisibility(View.GONE);
        }
    }

    /**
     * Plex version of showSessionDialog. It takes its rows from devices and, in the fixed view,
     * shows the name and product of devices[selectedIndex].
     */
    final void showDeviceDialog(boolean startFresh) {
        // show dialog of player(s) available to play back on
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();

        builder.setIcon(R.drawable.ic_cast);
        builder.setView(inflater.inflate(R.layout.dialog_playback_control, null));
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        View layout = alertDialog.findViewById(R.id.layout_playback_session);
        Spinner playerSpinner = (Spinner) alertDialog.findViewById(R.id.spinner_playback_session);
        if (startFresh) {
            PlexItemAdapter playerAdapter = new PlexItemAdapter(this, this, R.layout.playback_row_layout, devices);
            layout.setVisibility(View.GONE);
            playerSpinner.setVisibility(View.VISIBLE);
            playerSpinner.setAdapter(playerAdapter);
            playerSpinner.setOnItemSelectedListener(new DeviceSelectListener(this));
            playerSpinner.setSelection(selectedIndex);
        } else {
            TextView deviceNameText = (TextView) layout.findViewById(R.id.text_device_name);
            TextView clientText = (TextView) layout.findViewById(R.id.text_client);
            layout.setVisibility(View.VISIBLE);
            playerSpinner.setVisibility(View.GONE);
            deviceNameText.setText(devices[selectedIndex].name);
            clientText.setText(devices[selectedIndex].product);
        }
        // locate playback control buttons and add click listeners
        ImageButton playButton = (ImageButton) alertDialog.findViewById(R.id.btn_play);
        ImageButton pauseButton = (ImageButton) alertDialog.findViewById(R.id.btn_pause);
        ImageButton stopButton = (ImageButton) alertDialog.findViewById(R.id.btn_stop);
        // Unlike the session dialog, all five buttons stay visible and wired whatever the media
        // type.
        ImageButton rewindButton = (ImageButton) alertDialog.findViewById(R.id.btn_rewind);
        ImageButton fastForwardButton = (ImageButton) alertDialog.findViewById(R.id.btn_fast_forward);

        playButton.setOnClickListener(deviceControlListener);
        pauseButton.setOnClickListener(deviceControlListener);
        stopButton.setOnClickListener(deviceControlListener);
        rewindButton.setOnClickListener(deviceControlListener);
        fastForwardButton.setOnClickListener(deviceControlListener);
    }

    /**
     * Fills the whole details layout from mediaItem, server and playerSession. It must run after
     * setContentView, since every view is found by ID, and it dereferences server.type and
     * mediaItem without null checks.
     */
    private void updateViews() {
        // The server count decides later whether the server name is added to the library section
        // line.
        int mediaServerCount = mediaLibrary.countServers();
        String title = "";
        String tagline = "";
        String secondTitle = "";
        String date = "";
        String duration = "";
        String section = "";
        String network = "";
        String notes = "";
        CroppedImageView poster = (CroppedImageView) findViewById(R.id.image_thumb);
        ImageView rating = (ImageView) findViewById(R.id.image_content_rating);
        ProgressBar progress = (ProgressBar) findViewById(R.id.progress_bar);
        TextView titleText = (TextView) findViewById(R.id.text_title);
        TextView taglineText = (TextView) findViewById(R.id.text_subtitle);
        TextView secondTitleText = (TextView) findViewById(R.id.text_subsubtitle);
        TextView ratingText = (TextView) findViewById(R.id.text_content_rating);
        TextView durationText = (TextView) findViewById(R.id.text_duration);
        TextView dateText = (TextView) findViewById(R.id.text_date);
        TextView networkText = (TextView) findViewById(R.id.text_server);
        TextView notesText = (TextView) findViewById(R.id.text_summary);
        ViewGroup.LayoutParams params = poster.getLayoutParams();

        ViewGroup playback = (ViewGroup) findViewById(R.id.layout_playback);
        headerImage = (CroppedImageView) findViewById(R.id.image_header);
        // Some layouts have no header image. A null here also keeps scrollHeader from ever
        // running, through the check in onSizeChanged.
        if (headerImage != null) {
            // calculate size
            ViewGroup.LayoutParams headerParams = headerImage.getLayoutParams();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // header height follows a 64:27 aspect ratio
            headerParams.width = metrics.widthPixels;
            // A 64:27 header at full screen width: 1080 px wide gives 1080 × 27 / 64 = 455.625,
            // rounded to 456 px high.
            headerParams.height = Math.round((headerParams.width * 27.0f) / 64.0f);
            // set header details
            headerImage.setLayoutParams(headerParams);
            // populate poster with background artwork
            Bitmap bmp = mediaLibrary.getItemBitmap(mediaItem);
            if (bmp != null) {
                headerImage.setImageBitmap(bmp);
            } else {
                // load artwork
                new ImageLoadTask(this, mediaItem, ImageType.ART, headerImage).execute();
            }
        }
        // calculate poster dimensions
        params.width = displaySizer.getSizeLarge();
        switch (mediaItem.mediaType) {
            case EPISODE:
            case MOVIE:
            case CLIP: {
                // set height to poster for 2:3 ratio
                params.height = (int) (params.width / 0.666666667f);
                break;
            }
            default: {
                // set height to poster for square aspect ratio
                params.height = (int) (params.width / 1.0f);
                break;
            }
        }
        // update image details
        poster.setLayoutParams(params);

        // If the poster bitmap is not cached, a tinted placeholder icon chosen by media type is
        // shown while ImageLoadTask fetches DETAILS_THUMB into the same view.
        Bitmap bmp = mediaLibrary.getItemBitmap(mediaItem, true);
        if (bmp != null) {
            poster.setImageBitmap(bmp);
        } else {
            int resId;
            switch (mediaItem.mediaType) {
                case MOVIE: {
                    resId = R.drawable.ic_notify_movie;
                    break;
                }
                case EPISODE: {
                    resId = R.drawable.ic_notify_episode;
                    break;
                }
                case ALBUM:
                case TRACK: {
                    resId = R.drawable.ic_notify_album;
                    break;
                }
                case PHOTO: {
                    resId = R.drawable.ic_notify_photos;
                    break;
                }
                case CLIP: {
                    resId = R.drawable.ic_notify_clip;
                    break;
                }
                default: {
                    resId = R.drawable.ic_notify;
                    break;
                }
            }
            // replace default image
            poster.setImageResourceWithColor(resId, getResources().getColor(android.R.color.holo_blue_light));
            // load poster artwork
            new ImageLoadTask(this, mediaItem, ImageType.DETAILS_THUMB, poster).execute();
        }
        // Plex shows the content rating as an image, cached by server ID under the "contentRating"
        // key or fetched, and hides the text. MediaBrowser hides the image and shows the rating as
        // text. A Plex item with no rating keeps whatever the image view held from the layout.
        if (server.type == ServerType.PLEX) {
            // plex server
            ratingText.setVisibility(View.GONE);
            // check for content rating
            if (mediaItem.contentRating != null && !mediaItem.contentRating.isEmpty()) {
                // check for content rating in database
                bmp = mediaLibrary.loadSystemBitmap(mediaItem.serverId, "contentRating", mediaItem.contentRating);
                if (bmp != null) {
                    rating.setImageBitmap(bmp);
                } else {
                    new ImageLoadTask(this, mediaItem, ImageType.CONTENT_RATING, rating).execute();
                }
            }
        } else if (server.type == ServerType.MEDIABROWSER) {
            // media browser server
            rating.setVisibility(View.GONE);
            setTextOrHide(ratingText, mediaItem.contentRating);
        }
        // Maps item fields onto the three heading lines by type. A type not listed here, and any
        // empty field, leaves its line empty, and setTextOrHide then hides it.
        switch(mediaItem.mediaType) {
            case ALBUM: {
                // album details
                title = mediaItem.parentTitle;
                tagline = mediaItem.title;
                if (mediaItem.childCount > 0) {
                    // For example, childCount 12 gives "12 " followed by the songs string. With
                    // zero children the line stays empty.
                    secondTitle = Integer.toString(mediaItem.childCount) + " " + getString(R.string.songs);
                } else {
                    // leave hidden
                }
                break;
            }
            case TRACK: {
                // track details
                title = mediaItem.grandparentTitle;
                tagline = mediaItem.parentTitle;
                secondTitle = mediaItem.title;
                break;
            }
            case MOVIE: {
                // movie details
                title = mediaItem.title;
                tagline = mediaItem.tagline;
                break;
            }
            case EPISODE: {
                // tv episode details
                if (mediaItem.grandparentTitle != null && !mediaItem.grandparentTitle.isEmpty()) {
                    title = mediaItem.grandparentTitle;
                    // With grandparentTitle set, itemIndex 3 and parentIndex 2, the tagline is the
                    // season format filled with 2 and 3, and the episode title moves to the third
                    // line. parentIndex 0 uses the specials format with just 3. itemIndex 0 puts
                    // the episode title in the tagline and leaves the third line empty.
                    if (mediaItem.itemIndex > 0) {
                        if (mediaItem.parentIndex > 0) {
                            tagline = String.format(Locale.US, getString(R.string.season_episode_format), mediaItem.parentIndex, mediaItem.itemIndex);
                        } else {
                            // occurred outside of a season
                            tagline = String.format(Locale.US, getString(R.string.specials_episode_format), mediaItem.itemIndex);
                        }
                        secondTitle = mediaItem.title;
                    } else {
                        // leave hidden
                        tagline = mediaItem.title;
                    }
                } else {
                    // use episode's name only
                    title = mediaItem.title;
                }
                break;
            }
            case CLIP: {
                // clip details
                title = mediaItem.title;
                break;
            }
            case PHOTO: {
                // photo details
                title = mediaItem.parentTitle;
                tagline = mediaItem.title;
                break;
            }
        }
        date = mediaItem.getReleaseDate();
        duration = mediaItem.getDurationText();
        // check for media library
        if (mediaItem.librarySectionTitle != null && !mediaItem.librarySectionTitle.isEmpty()) {
            // use media library section title from item
            section = mediaItem.librarySectionTitle;
        } else {
            if (mediaItem.librarySectionId > 0) {
                // fetch media library section title from database
                Library mediaSection = mediaLibrary.getSectionByKey(mediaItem.librarySectionId);
                if (mediaSection != null) {
                    // update library section details
                    section = mediaSection.title;
                } else {
                    // leave library section empty
                }
            } else {
                // leave media library section empty
            }
        }
        // With more than one server, section "Films" on server "Den" becomes "Films | Den", and an
        // empty section becomes just the server name. With a single server an empty section turns
        // into null, which hides the line.
        if (mediaServerCount > 1 && server != null && section != null && !section.isEmpty()) {
            // append server name to section title
            section += " | " + server.name;
        } else if (mediaServerCount > 1 && server != null) {
            // use server name for section
            section = server.name;
        } else if (section == null || section.isEmpty()) {
            section = null;
        }
        notes = mediaItem.summary;

        setTextOrHide(titleText, title);
        setTextOrHide(taglineText, tagline);
        setTextOrHide(secondTitleText, secondTitle);
        setTextOrHide(durationText, duration);
        setTextOrHide(dateText, date);
        setTextOrHide(networkText, section);
        setTextOrHide(notesText, notes);
        // The progress bar is optional in the layout. It shows only for non-album items with a
        // positive percentPlayed.
        if (progress != null) {
            // check for viewed state
            if (mediaItem.mediaType != MediaType.ALBUM && mediaItem.percentPlayed > 0) {
                // update media watched state
                progress.setProgress(mediaItem.percentPlayed);
                progress.setVisibility(View.VISIBLE);
            } else {
                progress.setVisibility(View.GONE);
            }
        }
        // The playback panel shows only when the activity was opened for a now-playing session. It
        // shows the play or pause state, the player and product, and the user.
        if (playerSession != null) {
            // update views to display playback session
            ViewGroup videoLayout = (ViewGroup) findViewById(R.id.layout_video);
            ImageView playerState = (ImageView) findViewById(R.id.image_play_state);

            if (playerSession.paused) {
                playerState.setImageResource(R.drawable.ic_pause);
            } else {
                playerState.setImageResource(R.drawable.ic_play);
            }
            TextView player = (TextView) findViewById(R.id.text_player);
            player.setText(playerSession.playerName + " (" + playerSession.playerProduct + ")");
            TextView user = (TextView) findViewById(R.id.text_user);
            user.setText(playerSession.userName);
            // mark which elements are hidden
            if (mediaItem.mediaType == MediaType.ALBUM || mediaItem.mediaType == MediaType.TRACK) {
                // hide video transcoding information
                videoLayout.setVisibility(View.GONE);
            } else {
                // show video transcoding information
                TextView video = (TextView) findViewById(R.id.text_video);
                String videoLabel = "";
                if (playerSession.transcodedVideo) {
                    videoLabel = getString(R.string.transcode);
                } else {
                    videoLabel = getString(R.string.direct);
                }
                // Codec and resolution are appended only when the video is transcoded and codec,
                // width and height are all present. For example, h264 at 1280 by 720 gives the
                // transcode label followed by "(h264 / 1280x720)". Direct play always shows only
                // the label.
                if (!playerSession.transcodedVideo || (playerSession.videoCodec == null || playerSession.videoCodec.isEmpty() || playerSession.videoWidth <= 0 || playerSession.videoHeight <= 0)) {
                    video.setText(videoLabel);
                } else {
                    video.setText(videoLabel + " (" + playerSession.videoCodec + " / " + Integer.toString(playerSession.videoWidth) + "x" + Integer.toString(playerSession.videoHeight) + ")");
                }
                videoLayout.setVisibility(View.VISIBLE);
            }
            // show audio transcoding information
            TextView audio = (TextView) findViewById(R.id.text_audio);
            String audioLabel = "";
            if (playerSession.transcodedAudio) {
                audioLabel = getString(R.string.transcode);
            } else {
                audioLabel = getString(R.string.direct);
            }
            // The same rule applied to audio, with the channel count in place of the resolution. A
            // transcoded stream with no codec or 0 channels shows only the label.
            if (!playerSession.transcodedAudio || (playerSession.audioCodec == null || playerSession.audioCodec.isEmpty() || playerSession.audioChannels <= 0)) {
                audio.setText(audioLabel);
            } else {
                audio.setText(audioLabel + " (" + playerSession.audioCodec + " / " + Integer.toString(playerSession.audioChannels) + " " + getString(R.string.channels) + ")");
            }
            // show playback layout
            playback.setVisibility(View.VISIBLE);
        } else {
            // hide playback layout
            playback.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the background loader that matches the server type. A null server or a type other
     * than PLEX or MEDIABROWSER starts nothing.
     */
    private void loadServerContent() {
        if (server != null) {
            switch(server.type) {
                case PLEX: {
                    // plex player details
                    // load resources from server
                    Thread resourceLoadThread = new ResourceLoadThread(this);
                    resourceLoadThread.start();
                    break;
                }
                case MEDIABROWSER: {
                    // media browser player details
                    Thread mediaBrowserLoadThread = new MediaBrowserLoadThread(this);
                    mediaBrowserLoadThread.start();
                    break;
                }
            }
        }
    }

    /**
     * Offers two choices, resuming at the stored position or starting over, and hands the chosen
     * index (0 resume, 1 beginning) to SourceChoiceListener.
     */
    final void showResumeDialog() {
        // show dialog to choose the playback start position
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        CharSequence[] options = new CharSequence[2];
        long resumeHour = 0;
        long resumeMin = 0;
        long resumeSec = 0;
        long resumeTimeSec = 0;

        // convert stored position to seconds
        switch (server.type) {
            case PLEX: {
                // plex player details
                resumeTimeSec = mediaItem.playPosition / 1000;
                break;
            }
            case MEDIABROWSER: {
                // media browser player details
                resumeTimeSec = (mediaItem.playPosition / 10000) / 1000;
                break;
            }
        }
        // calculate progress
        String progressTime;
        // 3725 s splits into 1 h, (3725 % 3600) / 60 = 2 min and 3725 % 60 = 5 s, which gives
        // "01:02:05". Under an hour the hours are dropped, so 60 s gives "01:00". Zero or a
        // negative value shows the current-position string.
        if (resumeTimeSec > 0) {
            resumeHour = resumeTimeSec / 3600;
            resumeMin = (resumeTimeSec % 3600) / 60;
            resumeSec = resumeTimeSec % 60;

            if (resumeHour > 0) {
                progressTime = String.format(Locale.US, "%02d:%02d:%02d", resumeHour, resumeMin, resumeSec);
            } else {
                progressTime = String.format(Locale.US, "%02d:%02d", resumeMin, resumeSec);
            }
        } else {
            progressTime = getString(R.string.current_position);
        }
        // present resume or beginning choices
        options[0] = String.format(getString(R.string.resume_from), progressTime);
        options[1] = getString(R.string.play_from_beginning);
        builder.setItems(options, new SourceChoiceListener(this));
        builder.setIcon(R.drawable.ic_cast);
        // build and show new dialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The scroll view registered in onCreate reports through this callback. The h value is used as
     * the scroll position for the header parallax.
     */
    @Override
    public void onSizeChanged(int w, int h) {
        if (headerImage != null) {
            scrollHeader(h);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent source = getIntent();
        // The browse mode arrives as an enum ordinal. UNKNOWN is the default, and it blocks the
        // database lookup below.
        int recentTypeId = source.getIntExtra("RECENT_TYPE", BrowseMode.UNKNOWN.ordinal());
        BrowseMode recentType = BrowseMode.values()[recentTypeId];
        long mediaId = source.getLongExtra("RECENT_ID", 0);
        // now playing session, if any
        long nowPlayingId = source.getLongExtra("NOW_PLAYING_ID", 0);

        displaySizer = DisplayHelper.getInstance(this);
        mediaLibrary = DatabaseHelper.getInstance(this);
        castDeviceManager = PlexConnector.getInstance(this);
        serverApi = ServerApi.getInstance(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A now-playing ID takes priority over the browse mode and item ID. If the session is not
        // found, mediaItem stays null.
        if (nowPlayingId > 0) {
            // read playback state from database
            playerSession = mediaLibrary.getNowPlayingItem(nowPlayingId);
            if (playerSession != null) {
                mediaItem = playerSession.media;
            }
        } else {
            // read media item from database ID
            if (recentType != BrowseMode.UNKNOWN && mediaId != 0) {
                mediaItem = mediaLibrary.getItem(recentType, mediaId);
            }
        }
        // The item and the singletons are resolved before the layout exists. Views are looked up
        // only after setContentView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ObservableScrollView scrollView = (ObservableScrollView) findViewById(R.id.scroll_view);
        // Registers this activity for the onSizeChanged parallax callbacks.
        scrollView.setOnScrollChangedCallback(this);

        // update view contents
        if (mediaItem != null) {
            // fetch server
            server = mediaLibrary.getServer(mediaItem.serverId);
            updateViews();
            // load details from server
            if (server != null) {
                // The server-type loader starts only after the views are filled.
                loadServerContent();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_media_details, menu);

        castMenuItem = menu.findItem(R.id.menu_cast);
        playbackMenuItem = menu.findItem(R.id.menu_playback_control);

        // Visibility is set only to true here. When castAvailable is false the items keep the
        // visibility they were inflated with.
        if (castAvailable) {
            castMenuItem.setVisible(true);
            playbackMenuItem.setVisible(true);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // The session is released before super.onDestroy, and only for MediaBrowser servers. This
        // reads server.type whenever browserSession is set.
        if (browserSession != null && server.type == ServerType.MEDIABROWSER) {
            // release server session
            serverApi.releaseSession(browserSession);
            browserSession = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Lists the current devices (Plex) or sessions (MediaBrowser) as a pick list. The
            // choice goes to PlayChoiceListener or StartPlaybackListener, each given this
            // activity. The event counts as handled even when server is null and no dialog
            // appears.
            case R.id.menu_cast: {
                if (server != null) {
                    // locate player details
                    switch (server.type) {
                        case PLEX: {
                            // plex player details
                            // display player selection dialog
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);

                            // create and set player selection adapter
                            ListAdapter playerAdapter = new PlexItemAdapter(this, this, R.layout.playback_row_layout, devices);
                            builder.setAdapter(playerAdapter, new PlayChoiceListener(this));
                            builder.setIcon(R.drawable.ic_cast);
                            builder.setTitle(R.string.start_playback_on);
                            // build and show new dialog
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                            break;
                        }
                        case MEDIABROWSER: {
                            // media browser player details
                            // display player selection dialog
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);

                            // create and set player selection adapter
                            ListAdapter playerAdapter = new MediaBrowserItemAdapter(this, this, R.layout.playback_row_layout, sessions);
                            builder.setAdapter(playerAdapter, new StartPlaybackListener(this));
                            builder.setIcon(R.drawable.ic_cast);
                            builder.setTitle(R.string.start_playback_on);
                            // build and show new dialog
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                            break;
                        }
                    }
                }
                handled = true;
                break;
            }
            // Opens the control dialog in its spinner form, so the user can choose which device or
            // session to control. This branch reads server.type without a null check.
            case R.id.menu_playback_control: {
                // locate player details
                switch (server.type) {
                    case PLEX: {
                        // plex player details
                        showDeviceDialog(true);
                        break;
                    }
                    case MEDIABROWSER: {
                        // media browser player details
                        showSessionDialog(true);
                        break;
                    }
                }
                handled = true;
                break;
            }
        }
        // Items this activity does not consume, such as the home-as-up button enabled in onCreate,
        // fall through to the default handling.
        if (!handled) {
            // call superclass for default handling
            return super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
