/*
 * Lists video articles as cards with title, date, fixed counts and a remote thumbnail, optionally
 * followed by one invisible footer row. getItemCount, getItemViewType and onCreateViewHolder agree
 * that the footer sits at the position just after the last video and exists only when showFooter
 * is set and the list is non-empty. Tapping a card calls openVideo. When online, it starts
 * YouTubeActivity if the download link starts with any prefix from the youtube_links_array
 * resource and SimpleVideoActivity otherwise; offline it shows a snackbar on the card.
 */
package com.tcs.perspectives.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.tcs.perspectives.R;
import com.tcs.perspectives.activity.SimpleVideoActivity;
import com.tcs.perspectives.activity.YouTubeActivity;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.model.ArticleStub;

import java.util.List;

public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final List<ArticleStub> videos;
    /**
     * Loaded once from resources in the constructor; each entry is tested as a string prefix of a
     * video's download link.
     */
    private final String[] youtubeLinks;
    private final HelperUtils connectivityHelper;
    private final boolean showFooter;


    public VideoListAdapter(Context context, List<ArticleStub> videos, boolean showFooter) {
        this.context = context;
        this.videos = videos;
        youtubeLinks = context.getResources().getStringArray(R.array.youtube_links_array);
        connectivityHelper = new HelperUtils(context);
        this.showFooter = showFooter;
    }

    private void openVideo(VideoViewHolder holder, ArticleStub video) {
        if (connectivityHelper.isNetworkAvailable()) {
            Intent intent = null;
            boolean isYoutubeLink = false;

            // There is no break, so every prefix is checked; a later match rebuilds the same
            // YouTube intent, giving the same result for one or several matches.
            for (int c = 0; c < youtubeLinks.length; c++) {
                Log.d("TAG", video.getDownloadLink());
                if (video.getDownloadLink().startsWith(youtubeLinks[c])) {
                    intent = new Intent(context, YouTubeActivity.class);
                    intent.putExtra("YOUTUBELINK", video.getDownloadLink());
                    intent.putExtra("ASSET_ID", video.getArticleId());
                    isYoutubeLink = true;
                }
            }

            // A link matching no prefix, including when the prefix array is empty, falls through
            // to the plain video player.
            if (!isYoutubeLink) {
                intent = new Intent(context, SimpleVideoActivity.class);
                intent.putExtra("SIMPLEVIDEOLINK", video.getDownloadLink());

            }

            context.startActivity(intent);

        } else {
            HelperUtils.showSnackbar(holder.container,context.getString(R.string.msg_no_internet_connection), Color.parseColor("#dd8b3a"),Color.WHITE);

        }
    }

    @Override
    public int getItemCount() {
        // Example: 3 videos with showFooter gives 4 rows with the footer at position 3, while 0
        // videos gives 0 rows, so a footer never appears alone.
        if (showFooter && (videos.size() > 0))
            return videos.size() + 1;
        else
            return videos.size();
    }

    // View type 1 is a video card, 2 is the empty footer row
    @Override
    public int getItemViewType(int position) {
        // A position equal to videos.size() is the slot after the last video, which getItemCount
        // only provides when the list is non-empty.
        if (showFooter && (videos.size() == position)) {
            return 2;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch is by holder class rather than view type, which matches what onCreateViewHolder
        // builds for each type.
        if (holder instanceof VideoViewHolder) {
            final VideoViewHolder viewHolder = (VideoViewHolder) holder;
            final ArticleStub video = videos.get(position);
            viewHolder.description.setText(video.getTitle());
            viewHolder.date.setText(video.getPublishedDate());
            // Like and view counts are shown as the fixed text "0" on every card.
            viewHolder.likeCount.setText("0");
            viewHolder.viewCount.setText("0");

            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openVideo(viewHolder, video);
                }
            });

            // Same Glide setup as ArticleAuthorsAdapter: a half-size thumbnail first, full disk
            // caching, the profile placeholder, and the progress bar hidden on success or failure.
            Glide
                    .with(context)
                    .load(video.getAssetThumbnail())
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.profile)
                    .listener(
                            new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    viewHolder.progress.setVisibility(View.GONE);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(
                                        Drawable resource,
                                        Object model,
                                        Target<Drawable> target,
                                        DataSource datassource,
                                        boolean isFirstResource) {
                                    viewHolder.thumbnail.setImageDrawable(resource);
                                    viewHolder.progress.setVisibility(View.GONE);
                                    return false;
                                }
                            })
                    .into(viewHolder.thumbnail);
        } else if (holder instanceof FooterViewHolder) {
            ((FooterViewHolder) holder).footerLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The types handled here match getItemViewType, which only yields 1 and 2.
        if (viewType == 1) {
            View view =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.perspectives_card, parent, false);
            return new VideoViewHolder(view);

        } else if (viewType == 2) {
            View view =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_empty_footer, parent, false);
            return new FooterViewHolder(view);
        }
        return null;
    }

    /**
     * Holds the footer's root layout, which binding sets INVISIBLE so it keeps its space below the
     * last card without showing content.
     */
    private class FooterViewHolder extends RecyclerView.ViewHolder {

        final LinearLayout footerLayout;

        public FooterViewHolder(View v) {
            super(v);
            footerLayout = (LinearLayout) v.findViewById(R.id.empty_footer_root_view_ll);
        }
    }

    /**
     * Looks up the card's child views once per inflated card; container is both the tap target and
     * the snackbar anchor.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder {
        public final TextView description;
        public final ProgressBar progress;
        public final ImageView thumbnail;
        public final TextView date;
        public final TextView likeCount;
        public final TextView viewCount;
        public final RelativeLayout container;

        public VideoViewHolder(View view) {
            super(view);
            description = view.findViewById(R.id.description);
            progress = view.findViewById(R.id.progress);
            thumbnail = view.findViewById(R.id.thumbnail);
            date = view.findViewById(R.id.date);
            likeCount = view.findViewById(R.id.txt_like_count);
            viewCount = view.findViewById(R.id.txt_view_count);
            container = view.findViewById(R.id.lyt);
        }
    }
}
