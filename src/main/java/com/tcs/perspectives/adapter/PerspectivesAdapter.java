/*
 * Shows article summaries with a larger featured layout at position 0, standard cards after it,
 * and, when asked for, an invisible spacer row after the last article. getItemCount and
 * getItemViewType together decide which positions are first item, card or spacer.
 * onCreateViewHolder inflates a layout for each type and onBindViewHolder fills it from the list.
 * A tap on either row kind opens the article through openItem, which chooses an activity by
 * category, but only when the network is available; otherwise a snackbar appears on the tapped
 * view. Thumbnails load through Glide, which hides each row's spinner when loading ends.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.tcs.perspectives.activity.AEMAuthorArticlesDetailsActivity;
import com.tcs.perspectives.activity.InfographicsActivity;
import com.tcs.perspectives.activity.SimpleVideoActivity;
import com.tcs.perspectives.activity.YouTubeActivity;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.model.ArticleSummary;

import java.util.List;

public class PerspectivesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final static String logTag = PerspectivesAdapter.class.getSimpleName();
    /**
     * View type values returned by getItemViewType and matched again in onCreateViewHolder; the
     * two methods must keep them in sync.
     */
    private static final int FIRST_ITEM_VIEW_TYPE = 1;
    private static final int DEFAULT_VIEW_TYPE = 2;
    private static final int VIEW_TYPE_EMPTY_FOOTER = 3;
    private final HelperUtils appHelper;
    /**
     * Reassigned by both row holder constructors; nothing in this class reads it.
     */
    Animation listAnimation;
    /**
     * Held by reference, not copied, so the caller's changes appear the next time RecyclerView
     * queries the adapter.
     */
    private final List<ArticleSummary> items;
    private final Context context;
    /**
     * When true and the list is not empty, one extra invisible row is added after the last
     * article.
     */
    private final boolean showEmptyFooter;

    /**
     * The Boolean argument is not read here. shouldAddEmptyFooter is stored to control the
     * trailing spacer row.
     */
    public PerspectivesAdapter(Context context, List<ArticleSummary> items, Boolean value, boolean shouldAddEmptyFooter) {
        super();
        this.context = context;
        this.items = items;
        this.appHelper = new HelperUtils(context);
        showEmptyFooter = shouldAddEmptyFooter;
    }

    @Override
    public int getItemCount() {
        // The spacer row is counted only for a non-empty list. With the flag on, 5 articles give 6
        // rows and 0 articles give 0 rows.
        return showEmptyFooter && items.size() > 0 ? items.size() + 1 : items.size();
    }

    @Override
    public int getItemViewType(int position) {

        // Position 0 is checked first, so the first article always uses the featured layout.
        if (position == 0) return FIRST_ITEM_VIEW_TYPE;

        // The spacer sits at index items.size(). Example: 3 articles with the flag on give
        // positions 0 (first), 1 and 2 (cards) and 3 (spacer).
        if (showEmptyFooter && items.size() == position) return VIEW_TYPE_EMPTY_FOOTER;

        return DEFAULT_VIEW_TYPE;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof CardViewHolder) {

            final CardViewHolder viewHolder = (CardViewHolder) holder;

            // Card positions run from 1 to items.size() - 1, so this index always refers to an
            // article.
            final ArticleSummary article = items.get(position);

            viewHolder.description.setText(article.getTitle());
            // The card shows the raw published date as text, while the first item formats its date
            // with formatMonthYear.
            viewHolder.dateView.setText(article.getPublishedDate() + "");

            // The topic "NA", compared case-insensitively, is displayed as an empty label.
            if (article.getTopicTagged().equalsIgnoreCase("NA")) {

                viewHolder.topicView.setText("");

            } else {

                viewHolder.topicView.setText(article.getTopicTagged());

            }

            // Appending "" makes setText receive a string, not a number.
            viewHolder.likeCountView.setText(article.getLikeCount() + "");
            viewHolder.viewCountView.setText(article.getViewCount() + "");

            Log.d(logTag, "");

            // The listener captures this row's article and holder, so the snackbar appears on the
            // card that was tapped.
            viewHolder.container.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    onItemClick(article, viewHolder);

                }
            });

            String imageThumb;

            // Featured articles ("Y", case-insensitive) load their full asset link as the card
            // image; all others use the thumbnail URL.
            if (article.getFeatured().equalsIgnoreCase("Y")) {

                imageThumb = article.getAssetLink();

            } else {
                imageThumb = article.getAssetThumbnail();
            }

            // A half-size thumbnail request shows first, and both original and transformed images
            // are kept in disk cache. The no_image placeholder fills the view until a result
            // arrives.
            Glide.with(context)
                    .load(imageThumb)
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.no_image)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            viewHolder.progressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // The drawable is set here by hand, and returning false also lets
                            // Glide deliver it to the target.
                            viewHolder.thumbnail.setImageDrawable(resource);
                            viewHolder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(viewHolder.thumbnail);

            // Tapping the image follows the same path as tapping the card.
            viewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(article, viewHolder);
                }
            });

        } else if (holder instanceof FirstViewHolder) {
            final FirstViewHolder firstViewHolder = (FirstViewHolder) holder;

            // Position 0 always holds an article here, because this holder is created only for the
            // first view type.
            final ArticleSummary article = items.get(position);

            firstViewHolder.dateView.setText(HelperUtils.formatMonthYear(article.getPublishedDate()));

            firstViewHolder.description.setText(article.getTitle());

            if (article.getTopicTagged().equalsIgnoreCase("NA")) {

                firstViewHolder.topicView.setText("");

            } else {

                firstViewHolder.topicView.setText(article.getTopicTagged());

            }

            // The first item always loads the thumbnail URL, whatever its featured flag says.
            Glide.with(context)
                    .load(article.getAssetThumbnail())
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.no_image)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            firstViewHolder.progressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            firstViewHolder.thumbnail.setImageDrawable(resource);
                            firstViewHolder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(firstViewHolder.thumbnail);

            // Only the container is clickable on the first item; its image gets no listener of its
            // own.
            firstViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onFirstItemClick(article, firstViewHolder);
                }
            });

        } else if (holder instanceof  EmptyFooterViewHolder) {

            ((EmptyFooterViewHolder) holder).emptyFooterRoot.setVisibility(View.INVISIBLE);

        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view type inflates its own layout: the featured first view, the standard card, or
        // the empty spacer.
        if (viewType == FIRST_ITEM_VIEW_TYPE) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.perspective_card_first_view, parent, false);
            return new FirstViewHolder(view);
        } else if (viewType == DEFAULT_VIEW_TYPE) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.perspectives_card, parent, false);
            return new CardViewHolder(view);

        } else if (viewType == VIEW_TYPE_EMPTY_FOOTER) {

            View emptyFooterView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_empty_footer, parent, false);
            return new EmptyFooterViewHolder(emptyFooterView);

        }

        return null;
    }

    /**
     * With a connection the article opens. Without one, the snackbar is shown on the tapped card's
     * container.
     */
    private void onItemClick(ArticleSummary article, CardViewHolder viewHolder) {
        if (appHelper.isNetworkAvailable()) {
            openItem(article);
        }
        else {
            // The snackbar is anchored to the tapped card.
            HelperUtils.showSnackbar(viewHolder.container, context.getString(R.string.msg_no_internet_connection),
                    context.getResources().getColor(R.color.snack_color), Color.WHITE);
        }
    }

    /**
     * Same gate as for cards, with the snackbar shown on the first item's container.
     */
    private void onFirstItemClick(ArticleSummary article, FirstViewHolder viewHolder) {
        if (appHelper.isNetworkAvailable()) {
            openItem(article);
        }
        else {
            HelperUtils.showSnackbar(viewHolder.container, context.getString(R.string.msg_no_internet_connection),
                    context.getResources().getColor(R.color.snack_color), Color.WHITE);
        }
    }

    /**
     * Holds the featured row's views. Its ids differ from the card layout's ids, so it cannot
     * share CardViewHolder.
     */
    public class FirstViewHolder extends RecyclerView.ViewHolder {


        public final TextView description;
        public final RelativeLayout container;
        public final ImageView thumbnail;
        public final TextView dateView;
        public final TextView topicView;
        public final ProgressBar progressBar;

        public FirstViewHolder(View v) {
            super(v);

            description = (TextView) v.findViewById(R.id.description_first);
            thumbnail = (ImageView) v.findViewById(R.id.first_image);
            progressBar = (ProgressBar) v.findViewById(R.id.progress_first);
            dateView = (TextView) v.findViewById(R.id.date_first);
            topicView = (TextView) v.findViewById(R.id.topic_first);

            container = (RelativeLayout) v.findViewById(R.id.first_view);
            listAnimation = AnimationUtils.loadAnimation(context, R.anim.list_anim);
        }
    }

    /**
     * Holds the views of a standard card, including the like and view counters that the first item
     * does not show.
     */
    public class CardViewHolder extends RecyclerView.ViewHolder {

        public final TextView description;
        public final RelativeLayout container;
        public final ImageView thumbnail;
        public final TextView dateView;
        public final TextView likeCountView;
        public final TextView topicView;
        public final TextView viewCountView;
        public final ProgressBar progressBar;

        public CardViewHolder(View v) {
            super(v);

            description = (TextView) v.findViewById(R.id.description);
            thumbnail = (ImageView) v.findViewById(R.id.thumbnail);

            progressBar = (ProgressBar) v.findViewById(R.id.progress);
            dateView = (TextView) v.findViewById(R.id.date);
            likeCountView = (TextView) v.findViewById(R.id.txt_like_count);
            topicView = (TextView) v.findViewById(R.id.topic);
            viewCountView = (TextView) v.findViewById(R.id.txt_view_count);

            container = (RelativeLayout) v.findViewById(R.id.lyt);
            listAnimation = AnimationUtils.loadAnimation(context, R.anim.list_anim);
        }
    }

    /**
     * Picks a destination screen from the article category and starts it with the article's
     * identifiers. Categories are compared case-insensitively, so "Video" and "VIDEO" both take
     * the video branch.
     */
    public void openItem(ArticleSummary article) {

        Intent intent = null;

        if ("article".equalsIgnoreCase(article.getCategory())
                || "blog".equalsIgnoreCase(article.getCategory())) {

            intent = new Intent(context, AEMAuthorArticlesDetailsActivity.class);
            intent.putExtra("AUTHOR_ARTICLE_DETAIL", article.getArticleId());

            Log.e("AEMArticleAdapter", article.getArticleId() + "..............");

        } else if ("video".equalsIgnoreCase(article.getCategory())) {

            // A video counts as YouTube when its download link starts with any prefix in the
            // youtube_links_array resource.
            String[] youtubeLinks = context.getResources().getStringArray(R.array.youtube_links_array);

            boolean isYoutubeLink = false;

            // Every prefix is checked. Each match rebuilds the same YouTube intent, so several
            // matches give the same result as one.
            for (int i = 0; i < youtubeLinks.length; i++) {
                Log.d("TAG",article.getDownloadLink());
                if (article.getDownloadLink().startsWith(youtubeLinks[i])) {
                    isYoutubeLink = true;

                    intent = new Intent(context, YouTubeActivity.class);
                    intent.putExtra("YOUTUBELINK", article.getDownloadLink());
                    intent.putExtra("ASSET_ID", article.getArticleId());

                }
            }

            // A link that matches no prefix is played by the plain video screen.
            if (!isYoutubeLink) {
                intent = new Intent(context, SimpleVideoActivity.class);
                intent.putExtra("SIMPLEVIDEOLINK", article.getDownloadLink());
            }

        } else if ("infographics".equalsIgnoreCase(article.getCategory())) {

            intent = new Intent(context, InfographicsActivity.class);
            intent.putExtra("INFOGRAPHICS", article.getAssetLink());
            intent.putExtra("ASSET_ID", article.getArticleId());

        }
        else {
            // An unrecognised category returns without starting an activity, so the code below
            // always has an intent.
            return;
        }

        // Every launched screen also receives the article's UNID.
        intent.putExtra("UNID",article.getUnId());
        context.startActivity(intent);

    }

    /**
     * Holds the spacer row's root layout, which binding sets to invisible.
     */
    private class EmptyFooterViewHolder extends RecyclerView.ViewHolder {

        final LinearLayout emptyFooterRoot;

        public EmptyFooterViewHolder(View v) {
            super(v);

            emptyFooterRoot = (LinearLayout) v.findViewById(R.id.empty_footer_root_view_ll);
        }
    }

}
