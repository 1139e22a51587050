package com.torlatra.nuvuefree.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.torlatra.nuvuefree.DisplayHelper;
import com.torlatra.nuvuefree.api.ServerApi;
import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.cache.MediaItem;
import com.torlatra.nuvuefree.cache.Server;
import com.torlatra.nuvuefree.cache.ServerType;
import com.torlatra.nuvuefree.cache.SharedUser;
import com.torlatra.nuvuefree.plex.PlexConnector;

import java.lang.ref.SoftReference;

/**
 * Provides an asynchronous method to retrieve images. This can be used together with screens
 * that show lots of images at once such as the content picker screen.
 */
public class ImageLoadTask extends AsyncTask {
    //Instance Variables
    private Context context = null;
    private PlexConnector plexCache = null;
    private ServerApi mediaBrowserCache = null;
    private DatabaseHelper artStore = null;
    private MediaItem mediaItem = null;
    private String url = null;
    /**
     * Only the user-image constructors set this; a media-item task keeps UNKNOWN and takes the
     * server type from the item's Server record instead.
     */
    private ServerType serverType = ServerType.UNKNOWN;
    private String key = null;
    private int resourceId = 0;
    /**
     * Held softly so a pending task does not keep a scrolled-away or destroyed view alive; the
     * view may be gone by the time the bitmap arrives.
     */
    private SoftReference<ImageView> imageViewRef = null;
    private ImageType imageType = ImageType.UNKNOWN;

    /**
     * Called when retrieving an image for a media item.
     *
     * @param context   The current application context.
     * @param item      The media item setup for using with this task.
     * @param imageType The kind of image to retrieve for the media item.
     * @param imgView   The image view that will be updated with the image. This is held in a soft
     *                  reference.
     */
    public ImageLoadTask(Context context, MediaItem item, ImageType imageType, ImageView imgView) {
        //Copy parameters into instance variables.
        this.context = context;

        //Get access to the caches we're going to be using for this task.
        this.plexCache = PlexConnector.getInstance(context);
        // The three helpers are fetched by getInstance here, so every task uses them instead of
        // creating its own.
        this.mediaBrowserCache = ServerApi.getInstance(context);
        this.artStore = DatabaseHelper.getInstance(context);

        //Copy parameters into instance variables.
        this.mediaItem = item;
        this.imageType = imageType;
        this.imageViewRef = new SoftReference<ImageView>(imgView);
    }

    /**
     * Called when retrieving images for an item represented by a shared user.
     *
     * @param context   The current application context.
     * @param sharedUser The shared user associated with this task.
     * @param imgView   The image view that will be updated with the image. This is held in a soft
     *                  reference.
     */
    public ImageLoadTask(Context context, SharedUser sharedUser, ImageView imgView) {
        //Copy parameters into instance variables.
        this.context = context;

        //Get access to the caches we're going to be using for this task.
        this.plexCache = PlexConnector.getInstance(context);
        this.mediaBrowserCache = ServerApi.getInstance(context);
        this.artStore = DatabaseHelper.getInstance(context);

        //Copy parameters into instance variables.
        this.serverType = sharedUser.serverType;
        this.key = sharedUser.userId;
        this.url = sharedUser.thumbUrl;
        // The type is fixed to USER_IMAGE and mediaItem stays null, so loadBitmap takes the direct
        // avatar download path, keyed by serverType and key.
        this.imageType = ImageType.USER_IMAGE;
        this.imageViewRef = new SoftReference<ImageView>(imgView);
    }

    /**
     * Called when retrieving images for an item represented by a shared user.
     *
     * @param context    The current application context.
     * @param serverType The type of server to which the associated user belongs.
     * @param key        The item key represented by this item.
     * @param url        The URL where the image has been saved.
     * @param imgView    The image view that will be updated with the image. This is held in a soft
     *                   reference.
     */
    public ImageLoadTask(Context context,
            ServerType serverType,
            String key,
            String url,
            ImageView imgView) {
        //Copy parameters into instance variables.
        this.context = context;

        //Get access to the caches we're going to be using for this task.
        this.plexCache = PlexConnector.getInstance(context);
        this.mediaBrowserCache = ServerApi.getInstance(context);
        this.artStore = DatabaseHelper.getInstance(context);

        //Copy parameters into instance variables.
        this.serverType = serverType;
        this.key = key;
        this.url = url;
        // Same as the shared-user constructor. The key and URL are supplied directly, so mediaItem
        // stays null and the avatar path is used.
        this.imageType = ImageType.USER_IMAGE;
        this.imageViewRef = new SoftReference<ImageView>(imgView);
    }

    /**
     * Called in order to retrieve the image associated with this object.
     *
     * @param params A list of string parameters. Not used.
     * @return The bitmap associated with this image.
     */
    protected Bitmap loadBitmap(String... params) {
        //Variables
        Bitmap bitmap = null;

        //Stop prematurely if the image type was not provided.
        if (this.imageType == ImageType.UNKNOWN) {
            // No type means no cache key and no server call, so a null result leaves the view
            // unchanged in showBitmap.
            return bitmap;
        }

        //Attempt to fetch from the cache.
        switch (this.imageType) {
            // The cache is checked first. The boolean picks the normal or details thumbnail and
            // must match the flag used when saving, or later lookups miss.
            case NORMAL_THUMB:
                bitmap = this.artStore.getItemBitmap(this.mediaItem, false);
                break;

            case DETAILS_THUMB:
                bitmap = this.artStore.getItemBitmap(this.mediaItem, true);
                break;

            case ART:
                bitmap = this.artStore.getItemBitmap(this.mediaItem);
                break;

            case CONTENT_RATING:
                // Rating images are keyed by server id, the "contentRating" category and the
                // rating value. The save below uses the same triple.
                bitmap = this.artStore.loadSystemBitmap(this.mediaItem.serverId, "contentRating",
                                                        this.mediaItem.contentRating);
                break;

            case USER_IMAGE:
                // Avatars are keyed by server type plus user id, the same pair saveUserBitmap
                // writes below.
                bitmap = this.artStore.getUserBitmap(this.serverType, this.key);
                break;

            default:
                break;
        }

        //Were we found in cache?
        if (bitmap == null) {
            //Nope. Attempt to fetch from a URL on the Internet.
            if (this.imageType == ImageType.URL) {
                //Attempt to fetch the actual bitmap from the URL that was provided.
                bitmap = DisplayHelper.fetchBitmap(this.url);

                //Did we get anything?
                if (bitmap == null) {
                    //Nothing was downloaded. Use the default image from the resource ID. Note that
                    //we only load whatever is provided without caching it for future lookups.
                    bitmap = BitmapFactory.decodeResource(this.context.getResources(), this.resourceId);
                }

            } else {
                //Not a URL. Attempt to fetch from the appropriate server.
                if (this.mediaItem != null) {
                    //Find out which server object this media item is linked to.
                    Server server = this.artStore.getServer(mediaItem.serverId);

                    //Depending on the server type, retrieve an open communication with it.
                    if (server.type == ServerType.PLEX) {
                        //Open a connection to the server if one isn't available already.
                        boolean bSuccess = this.plexCache.isCached(server);
                        // An existing connection is reused; acquire is only tried when none is
                        // cached. If both fail, bitmap stays null and nothing is saved.
                        if (!bSuccess) {
                            //Connect using the server's access token.
                            bSuccess = this.plexCache.acquire(server, server.accessToken, null);
                        }

                        if (bSuccess) {
                            // This runs on the AsyncTask worker thread, so these blocking server
                            // fetches do not hold up the UI thread.
                            switch (this.imageType) {
                                case NORMAL_THUMB:
                                    bitmap = this.plexCache.fetchThumbnail(this.mediaItem, server, false);
                                    break;

                                case DETAILS_THUMB:
                                    bitmap = this.plexCache.fetchThumbnail(this.mediaItem, server, true);
                                    break;

                                case ART:
                                    bitmap = this.plexCache.fetchPhoto(this.mediaItem, server);
                                    break;

                                case CONTENT_RATING:
                                    bitmap = this.plexCache.fetchFlag("contentRating",
                                                                      mediaItem.contentRating, server);
                                    break;

                                default:
                                    break;
                            }
                        }

                    } else if (server.type == ServerType.MEDIABROWSER) {
                        //Open a session with the server if one isn't available already.
                        boolean bSuccess = this.mediaBrowserCache.hasSession(server);
                        // Same pattern as Plex: an open session is reused, and a new one is opened
                        // only when missing.
                        if (!bSuccess) {
                            //Connect without a callback.
                            bSuccess = this.mediaBrowserCache.openSession(server, null, false, null);
                        }

                        if (bSuccess) {
                            // There is no CONTENT_RATING case here, so for this server type rating
                            // images come only from the cache.
                            switch (this.imageType) {
                                case NORMAL_THUMB:
                                    bitmap = this.mediaBrowserCache.getPrimaryImage(this.mediaItem,
                                                                                    server, false);
                                    break;

                                case DETAILS_THUMB:
                                    bitmap = this.mediaBrowserCache.getPrimaryImage(this.mediaItem,
                                                                                    server, true);
                                    break;

                                case ART:
                                    bitmap = this.mediaBrowserCache.getBackdropImage(this.mediaItem, server);
                                    break;

                                default:
                                    break;
                            }
                        }
                    }

                    //Did we get anything from the servers either?
                    if (bitmap != null) {
                        //Save to the cache.
                        switch (this.imageType) {
                            // Only bitmaps actually fetched from a server reach this point, so the
                            // cache never receives a null entry.
                            case NORMAL_THUMB:
                                this.artStore.saveItemBitmap(this.mediaItem, bitmap, false, true);
                                break;

                            case DETAILS_THUMB:
                                this.artStore.saveItemBitmap(this.mediaItem, bitmap, true, true);
                                break;

                            case ART:
                                this.artStore.saveItemBitmap(this.mediaItem, bitmap, true);
                                break;

                            case CONTENT_RATING:
                                this.artStore.saveSystemBitmap(this.mediaItem.serverId, "contentRating",
                                                               this.mediaItem.contentRating, bitmap, true);
                                break;

                            default:
                                break;
                        }
                    }

                } else if (this.imageType == ImageType.USER_IMAGE) {
                    //This is a user's avatar. Download from a URL directly.
                    bitmap = DisplayHelper.fetchBitmap(this.url);

                    //If the fetch succeeded, save to the data store.
                    if (bitmap != null) {
                        // Saved under the same server type and key as the lookup above, so the
                        // next load for this user is served from the cache.
                        this.artStore.saveUserBitmap(this.serverType, this.key, bitmap, true);
                    }
                }
            }
        }

        // This is null when the cache, the server and the download all came up empty.
        return bitmap;
    }

    /**
     * Called in order to display the bitmap inside this task.
     *
     * @param bitmap The bitmap that was fetched.
     */
    protected void showBitmap(Bitmap bitmap) {
        //Do we have us a bitmap and an image view to update?
        if ((bitmap != null) && (this.imageViewRef != null)) {
            // get() returns null once the view has been collected, in which case the bitmap is
            // dropped.
            ImageView imgView = this.imageViewRef.get();
            if (imgView != null) {
                //Yup. Update the bitmap now.
                imgView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Called by the framework in order to perform actual image loading work.
     *
     * @param params A list of string parameters. Not used.
     * @return The bitmap that was loaded. Can be null if load failed for whatever reason.
     */
    @Override
    protected Object doInBackground(Object... params) {
        //Call the implementation method to get our work done.
        return this.loadBitmap();
    }

    /**
     * Called by the framework after doInBackground to complete the job.
     *
     * @param result The result returned by loadBitmap. We assume that it is of the Bitmap type.
     */
    @Override
    protected void onPostExecute(Object result) {
        //Call our routine to display this image.
        this.showBitmap((Bitmap)result);
    }
}
