/*
 * Shows a list of ArticleSummary entries as article cards (title, date, topic, like and view
 * counts, Glide thumbnail) and can add one blank footer row after them. RecyclerView first asks
 * getItemCount and getItemViewType, then onCreateViewHolder inflates the card or footer layout for
 * that type, and onBindViewHolder fills the card and wires its taps. A tap checks the network
 * through the shared HelperUtils, and openAsset picks the screen to start from the item's
 * category; when offline, a snackbar is shown instead.
 */
package com.tcs.perspectives.adapter;

import android.app.Activity;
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

public class RelatedAssetsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String LOG_TAG = RelatedAssetsAdapter.class.getSimpleName();

    private final Context context;
    private final List<ArticleSummary> items;
    /**
     * When true and the list is non-empty, one footer row of view type 2 follows the items.
     */
    private boolean showFooter;
    private final HelperUtils sessionHelper;
    /**
     * Fixed for the adapter's life, so every card gets the same styling from applyHighlightStyle.
     */
    private final boolean highlighted;
    Animation animation;
    private Activity activity;

    public RelatedAssetsAdapter(Context context, List<ArticleSummary> items, Boolean showFooter, boolean highlighted) {
        this.context = context;
        this.items = items;
        this.sessionHelper = new HelperUtils(context);
        this.highlighted = highlighted;
    }

    /**
     * Changes colours only when highlighted: white container, colorPrimary topic and description;
     * otherwise the card keeps the colours from its layout.
     */
    private void applyHighlightStyle(ArticleViewHolder holder) {

        if (highlighted) {
            int colorWhite = context.getResources().getColor(R.color.white);

            holder.container.setBackgroundColor(colorWhite);
            holder.topic.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            holder.description.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        }
    }

    /**
     * The "relatedassets" action is recorded after openAsset returns, even when the category
     * matched nothing. Offline, the snackbar goes to the activity's drawer layout when an activity
     * is set, otherwise to the card's own container.
     */
    private void onItemClick(ArticleViewHolder holder, ArticleSummary item) {
        if (sessionHelper.isNetworkAvailable()) {
            openAsset(item);
            HelperUtils.recordAction(context, "relatedassets");
        } else {
            HelperUtils.showSnackbar((this.activity != null ? this.activity.findViewById(R.id.drawer_layout) : holder.container), context.getString(R.string.msg_no_internet_connection), Color.parseColor("#dd8b3a"), Color.WHITE);
        }
    }


    /**
     * Categories match case-insensitively: "article" and "blog" open the article details with the
     * article id and unid, "video" opens a YouTube or plain video player, and "infographics" opens
     * the infographics screen with the asset link. Any other category, null included, starts
     * nothing.
     */
    public void openAsset(ArticleSummary articleSummary) {

        Intent intent = null;
        if ("article".equalsIgnoreCase(articleSummary.getCategory()) || "blog".equalsIgnoreCase(articleSummary.getCategory())) {

            intent = new Intent(context, AEMAuthorArticlesDetailsActivity.class);
            intent.putExtra("AUTHOR_ARTICLE_DETAIL", articleSummary.getArticleId());
            intent.putExtra("UNID", articleSummary.getUnId());

            Log.e("AEMArticleAdapter", articleSummary.getArticleId() + "..............");
        } else if ("video".equalsIgnoreCase(articleSummary.getCategory())) {
            intent = null;
            String[] youtube_links_array = context.getResources().getStringArray(R.array.youtube_links_array);
            boolean isYoutubeVideo = false;
            for (int i = 0; i < youtube_links_array.length; i++) {
                Log.d("TAG", articleSummary.getDownloadLink());
                // Each array entry is tried as a prefix of the download link; any match builds the
                // YouTube intent, and a later match rebuilds the same intent.
                if (articleSummary.getDownloadLink().startsWith(youtube_links_array[i])) {
                    isYoutubeVideo = true;
                    intent = new Intent(context, YouTubeActivity.class);
                    intent.putExtra("YOUTUBELINK", articleSummary.getDownloadLink());
                    intent.putExtra("ASSET_ID", articleSummary.getArticleId());
                    intent.putExtra("UNID", articleSummary.getUnId());
                }
            }
            // No prefix matched, so the link plays in SimpleVideoActivity with only the link and
            // unid.
            if (!isYoutubeVideo) {
                intent = new Intent(context, SimpleVideoActivity.class);
                intent.putExtra("SIMPLEVIDEOLINK", articleSummary.getDownloadLink());
                intent.putExtra("UNID", articleSummary.getUnId());
            }
            // The video branch starts its own activity and returns, so it never reaches the shared
            // startActivity below.
            context.startActivity(intent);
            return;
        } else if ("infographics".equalsIgnoreCase(articleSummary.getCategory())) {
            intent = new Intent(context, InfographicsActivity.class);
            intent.putExtra("INFOGRAPHICS", articleSummary.getAssetLink());
            intent.putExtra("ASSET_ID", articleSummary.getArticleId());
            intent.putExtra("UNID", articleSummary.getUnId());
        } else {
            return;
        }
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // Example: 5 items with showFooter true give 6 rows; 0 items give 0 rows, so an empty list
        // never shows a lone footer.
        return (showFooter && items.size() > 0) ? items.size() + 1 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The footer sits at position items.size(), one past the last item; every other position
        // is a card (type 1), the two types onCreateViewHolder inflates.
        if (showFooter && items.size() == position) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof ArticleViewHolder) {
            final ArticleViewHolder holder = (ArticleViewHolder) viewHolder;
            applyHighlightStyle(holder);
            // Only card holders reach here, and they sit at positions below items.size(), so get
            // stays in range.
            final ArticleSummary item = items.get(position);
            holder.description.setText(item.getTitle());
            holder.date.setText("" + item.getPublishedDate());
            // A topic of "NA" in any case shows as empty text; both branches set the text because
            // holders are reused for other items.
            if (item.getTopicTagged().equalsIgnoreCase("NA")) {
                holder.topic.setText("");
            } else {
                holder.topic.setText(item.getTopicTagged());
            }
            holder.likeCount.setText("" + item.getLikeCount());
            holder.viewCount.setText("" + item.getViewCount());

            Log.d(LOG_TAG, "");

            // Each bind sets a new listener that captures this position's item, replacing the one
            // from the holder's previous item.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(holder, item);
                }
            });
            // Glide first shows a half-size version, caches both the original and the resized data
            // on disk, and shows no_image while loading.
            Glide.with(context).load(item.getAssetThumbnail()).thumbnail(0.5f).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.no_image).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    // Both callbacks hide the progress spinner; returning false lets Glide still
                    // set the image or handle the failure itself.
                    holder.progressBar.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource
                        , boolean isFirstResource) {
                    holder.thumbnail.setImageDrawable(resource);
                    holder.progressBar.setVisibility(View.GONE);
                    return false;
                }
            }).into(holder.thumbnail);
            // Same network check and asset opening as the card tap, but this tap records no
            // "relatedassets" action.
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (sessionHelper.isNetworkAvailable()) {
                        openAsset(item);
                    } else {
                        HelperUtils.showSnackbar((activity != null ? activity.findViewById(R.id.drawer_layout) : holder.container), context.getString(R.string.msg_no_internet_connection), Color.parseColor("#dd8b3a"), Color.WHITE);
                    }
                }
            });

        } else if (viewHolder instanceof EmptyFooterViewHolder) {
            ((EmptyFooterViewHolder) viewHolder).footerLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        // Types 1 and 2 are the values getItemViewType returns.
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article_list_card, parent, false);
            return new ArticleViewHolder(itemView);
        } else if (viewType == 2) {
            View footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_empty_footer, parent, false);
            return new EmptyFooterViewHolder(footerView);
        }
        return null;
    }

    public class ArticleViewHolder extends RecyclerView.ViewHolder {
        public final TextView description;
        public final TextView date;
        public final ImageView thumbnail;
        public final RelativeLayout container;
        public final ProgressBar progressBar;
        public final TextView topic;
        public final TextView likeCount;
        public final TextView viewCount;

        public ArticleViewHolder(View view) {
            super(view);
            description = (TextView) view.findViewById(R.id.description);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            progressBar = (ProgressBar) view.findViewById(R.id.progress);
            date = (TextView) view.findViewById(R.id.date);
            likeCount = (TextView) view.findViewById(R.id.txt_like_count);
            topic = (TextView) view.findViewById(R.id.topic);
            viewCount = (TextView) view.findViewById(R.id.txt_view_count);
            container = (RelativeLayout) view.findViewById(R.id.lyt);
            animation = AnimationUtils.loadAnimation(context, R.anim.list_anim);
        }
    }

    private class EmptyFooterViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout footerLayout;

        public EmptyFooterViewHolder(View itemView) {
            super(itemView);
            footerLayout = (LinearLayout) itemView.findViewById(R.id.empty_footer_root_view_ll);
        }
    }


}
