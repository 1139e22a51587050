/*
 * Binds now-playing sessions from a cursor into rows. Each bind builds a PlaybackSession from the
 * current row and fills whichever of the row's views exist, choosing texts, thumbnail size and
 * icons by the item's media type. getView is overridden so that a recycled row gets a freshly
 * inflated thumbnail before bindView runs, and bindView then finds that new view by
 * R.id.image_thumb. A cached thumbnail comes from the DatabaseHelper singleton; otherwise a tinted
 * type icon shows while an ImageLoadTask fetches the image. Texts go through setTextOrHide, which
 * hides a view only for null.
 */
package com.torlatra.nuvuefree.cache;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torlatra.nuvuefree.DisplayHelper;
import com.torlatra.nuvuefree.R;
import com.torlatra.nuvuefree.ui.CroppedImageView;
import com.torlatra.nuvuefree.ui.ImageLoadTask;
import com.torlatra.nuvuefree.ui.ImageType;

public class NowPlayingAdapter extends CursorAdapter {
    private DatabaseHelper imageCache = null;
    private DisplayHelper layoutHelper = null;
    private LayoutInflater inflater = null;
    /**
     * Kept from construction; bindView uses it, not its own context parameter, for the session,
     * the tint colour and the image task.
     */
    private Context context = null;

    public NowPlayingAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        imageCache = DatabaseHelper.getInstance(context);
        layoutHelper = DisplayHelper.getInstance(context);
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Only null hides the view; an empty string leaves it visible with no text, which is how the
     * switches below blank a line without collapsing it.
     */
    private void setTextOrHide(TextView textView, String text) {
        if (text != null) {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.now_playing_row_layout, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        PlaybackSession item = new PlaybackSession(this.context, cursor);
        MediaItem media = item.media;

        // Every view lookup below is null-checked, so a row layout may leave out any of them. The
        // bar shows only for non-album items with percentPlayed above 0, and is hidden at 0.
        View progressWrapper = view.findViewById(R.id.progress_bar);
        if (progressWrapper != null) {
            if (media.mediaType != MediaType.ALBUM && media.percentPlayed > 0) {
                ProgressBar progressBar = (ProgressBar) progressWrapper;
                progressBar.setProgress(media.percentPlayed);
                progressWrapper.setVisibility(View.VISIBLE);
            } else {
                progressWrapper.setVisibility(View.GONE);
            }
        }

        TextView textTitle = (TextView) view.findViewById(R.id.text_title);
        if (textTitle != null) {
            String text;
            // Picks the top line. Episodes and tracks prefer grandparentTitle and albums prefer
            // parentTitle, each falling back to title when that is null or empty. Photos take
            // parentTitle with no fallback, so a null hides the line.
            switch (media.mediaType) {
                case EPISODE:
                    if (media.grandparentTitle != null && !media.grandparentTitle.isEmpty()) {
                        text = media.grandparentTitle;
                    } else {
                        text = media.title;
                    }
                    break;
                case ALBUM:
                    if (media.parentTitle != null && !media.parentTitle.isEmpty()) {
                        text = media.parentTitle;
                    } else {
                        text = media.title;
                    }
                    break;
                case TRACK:
                    if (media.grandparentTitle != null && !media.grandparentTitle.isEmpty()) {
                        text = media.grandparentTitle;
                    } else {
                        text = media.title;
                    }
                    break;
                case PHOTO:
                    text = media.parentTitle;
                    break;
                default:
                    text = media.title;
                    break;
            }
            setTextOrHide(textTitle, text);
        }

        TextView textSubtitle = (TextView) view.findViewById(R.id.text_subtitle);
        if (textSubtitle != null) {
            String text;
            int maxLines = 1;
            // For an episode with a grandparentTitle, itemIndex 5 and parentIndex 2 fill
            // season_episode_format with 2 and 5. itemIndex 5 with parentIndex 0 fills
            // specials_episode_format with 5, and itemIndex 0 puts the title here instead.
            // Episodes, movies and clips allow two lines and the rest one; a null movie tagline
            // hides the subtitle.
            switch (media.mediaType) {
                case EPISODE:
                    if (media.grandparentTitle != null && !media.grandparentTitle.isEmpty()) {
                        if (media.itemIndex > 0) {
                            if (media.parentIndex > 0) {
                                text = String.format(context.getString(R.string.season_episode_format), media.parentIndex, media.itemIndex);
                            } else {
                                text = String.format(context.getString(R.string.specials_episode_format), media.itemIndex);
                            }
                        } else {
                            text = media.title;
                        }
                    } else {
                        text = "";
                    }
                    maxLines = 2;
                    break;
                case MOVIE:
                    text = media.tagline;
                    maxLines = 2;
                    break;
                case CLIP:
                    text = "";
                    maxLines = 2;
                    break;
                // Albums and tracks show title here only when the top line used parentTitle or
                // grandparentTitle. When the top line fell back to title, this line is blanked so
                // the title isn't shown twice.
                case ALBUM:
                    if (media.parentTitle != null && !media.parentTitle.isEmpty()) {
                        text = media.title;
                    } else {
                        text = "";
                    }
                    break;
                case TRACK:
                    if (media.grandparentTitle != null && !media.grandparentTitle.isEmpty()) {
                        text = media.title;
                    } else {
                        text = "";
                    }
                    break;
                case PHOTO:
                    text = media.title;
                    break;
                default:
                    text = "";
                    break;
            }
            textSubtitle.setMaxLines(maxLines);
            setTextOrHide(textSubtitle, text);
        }

        TextView textSubsubtitle = (TextView) view.findViewById(R.id.text_subsubtitle);
        if (textSubsubtitle != null) {
            String text;
            // Only for an episode with a grandparentTitle and itemIndex above 0 does the title
            // move here, because the subtitle then holds the season and episode text. In every
            // other case the line is blank but stays visible.
            switch (media.mediaType) {
                case EPISODE:
                    if (media.grandparentTitle != null && !media.grandparentTitle.isEmpty()) {
                        text = (media.itemIndex > 0 ? media.title : "");
                    } else {
                        text = "";
                    }
                    break;
                default:
                    text = "";
                    break;
            }
            setTextOrHide(textSubsubtitle, text);
        }

        TextView textStatus = (TextView) view.findViewById(R.id.text_status);
        if (textStatus != null) {
            setTextOrHide(textStatus, item.playerName);
        }

        TextView textSubstatus = (TextView) view.findViewById(R.id.text_substatus);
        if (textSubstatus != null) {
            setTextOrHide(textSubstatus, item.userName);
        }

        CroppedImageView imageThumb = (CroppedImageView) view.findViewById(R.id.image_thumb);
        if (imageThumb != null) {
            // Episodes, movies and clips get a portrait box whose width is two thirds of its
            // height; all other types are square. The width comes from getSizeMedium and the
            // height is width divided by aspect, truncated to int, so a width of 200 gives 300.
            float aspect;
            switch (media.mediaType) {
                case EPISODE:
                case MOVIE:
                case CLIP:
                    aspect = 0.6666667f;
                    break;
                default:
                    aspect = 1;
                    break;
            }

            ViewGroup.LayoutParams params = imageThumb.getLayoutParams();
            params.width = layoutHelper.getSizeMedium();
            params.height = (int) (params.width / aspect);
            imageThumb.setLayoutParams(params);

            if (imageCache.hasItemImage(media, false)) {
                imageCache.loadItemImage(media, false, imageThumb);
            } else {
                // Until the task delivers an image, the row shows a type icon tinted
                // holo_blue_light. Albums and tracks share one icon, and any type not listed uses
                // ic_notify.
                int errorImageRes;
                switch (media.mediaType) {
                    case EPISODE:
                        errorImageRes = R.drawable.ic_notify_episode;
                        break;
                    case MOVIE:
                        errorImageRes = R.drawable.ic_notify_movie;
                        break;
                    case ALBUM:
                    case TRACK:
                        errorImageRes = R.drawable.ic_notify_album;
                        break;
                    case CLIP:
                        errorImageRes = R.drawable.ic_notify_clip;
                        break;
                    case PHOTO:
                        errorImageRes = R.drawable.ic_notify_photos;
                        break;
                    default:
                        errorImageRes = R.drawable.ic_notify;
                        break;
                }

                imageThumb.setImageResourceWithColor(errorImageRes, this.context.getResources().getColor(android.R.color.holo_blue_light));

                // Given the same imageThumb that getView swaps out on recycling, so a bind reached
                // through getView hands its task a view no earlier bind was given.
                ImageLoadTask task = new ImageLoadTask(this.context, media, ImageType.NORMAL_THUMB, imageThumb);
                task.execute();
            }
        }

        ImageView imageTranscoding = (ImageView) view.findViewById(R.id.image_xcode);
        if (imageTranscoding != null) {
            // Visibility is set in both branches so a recycled row doesn't keep the previous
            // session's transcoding badge.
            if (item.transcoded) {
                imageTranscoding.setVisibility(View.VISIBLE);
            } else {
                imageTranscoding.setVisibility(View.GONE);
            }
        }

        ImageView imagePlayState = (ImageView) view.findViewById(R.id.image_play_state);
        if (imagePlayState != null) {
            int playIcon = R.drawable.ic_play;
            if (item.paused) {
                playIcon = R.drawable.ic_pause;
            }
            imagePlayState.setImageResource(playIcon);
        }

        ImageView imageType = (ImageView) view.findViewById(R.id.image_type);
        if (imageType != null) {
            // Starts at ic_notify, so types without a case keep the generic icon; the mapping
            // matches the placeholder icons chosen above.
            int typeIcon = R.drawable.ic_notify;
            switch (media.mediaType) {
                case MOVIE:
                    typeIcon = R.drawable.ic_notify_movie;
                    break;
                case EPISODE:
                    typeIcon = R.drawable.ic_notify_episode;
                    break;
                case ALBUM:
                case TRACK:
                    typeIcon = R.drawable.ic_notify_album;
                    break;
                case CLIP:
                    typeIcon = R.drawable.ic_notify_clip;
                    break;
                case PHOTO:
                    typeIcon = R.drawable.ic_notify_photos;
                    break;
            }
            imageType.setImageResource(typeIcon);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cursor must be valid and able to move to the requested position before binding;
        // otherwise an IllegalStateException is thrown rather than binding a wrong row.
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        View v;
        if (convertView == null) {
            v = newView(mContext, mCursor, parent);
        } else {
            // Swap the recycled thumbnail for a fresh one
            View imageResource = convertView.findViewById(R.id.image_thumb);
            // The replacement is inflated against the same parent for its layout params, then
            // added at the old child's index to keep its place among siblings. The old view, which
            // an earlier bind may have handed to an ImageLoadTask, is detached. The new layout
            // must carry R.id.image_thumb for bindView to find it.
            ViewGroup parentView = (ViewGroup) imageResource.getParent();
            int index = parentView.indexOfChild(imageResource);
            parentView.removeView(imageResource);
            View newImageWrapper = inflater.inflate(R.layout.recent_thumb_layout, parentView, false);
            parentView.addView(newImageWrapper, index);
            v = convertView;
        }
        bindView(v, mContext, mCursor);
        return v;
    }
}
