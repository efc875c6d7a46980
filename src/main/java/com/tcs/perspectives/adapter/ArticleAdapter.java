/*
 * Feeds a RecyclerView with article summary cards and, when requested, one invisible footer row
 * after the last card. Binding fills a card's text fields, loads its thumbnail through Glide and
 * attaches click handlers to the card and the thumbnail. A click opens a detail screen chosen by
 * the article's category when the network is available. When it is not, the click opens the
 * article only if the content fragment is shown and the article is found in the Room database, and
 * otherwise shows a no-connection snackbar. openArticle and openSavedArticle map categories to
 * screens in the same way.
 */
package com.tcs.perspectives.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.GlideException;
import com.tcs.perspectives.R;
import com.tcs.perspectives.activity.AEMAuthorArticlesDetailsActivity;
import com.tcs.perspectives.activity.AuthorsActivity;
import com.tcs.perspectives.activity.InfographicsActivity;
import com.tcs.perspectives.activity.NotificationActivity;
import com.tcs.perspectives.activity.SearchActivity;
import com.tcs.perspectives.activity.SimpleVideoActivity;
import com.tcs.perspectives.activity.YouTubeActivity;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.model.ArticleSummary;
import com.tcs.perspectives.room.PerspectiveAppDatabase;
import com.tcs.perspectives.room.PerspectiveDatabaseProvider;

import java.util.List;

public class ArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The footer type is returned only for the row just past the last item, and only when
     * showFooter is set.
     */
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_EMPTY_FOOTER = 2;
    private static final String TAG = ArticleAdapter.class.getSimpleName();
    private final Context context;
    private final List<ArticleSummary> items;
    private final HelperUtils helper;
    /**
     * Every holder shares this one field, and each new holder reloads it in its constructor.
     */
    Animation animation;
    private final boolean showFooter;
    private final Activity activity;

    public ArticleAdapter(Context context, List<ArticleSummary> items, Boolean fromAllActivity, boolean showFooter, Activity activity) {
        this.context = context;
        // Stored by reference, so changes the caller makes to the list show up in the counts and
        // bindings here.
        this.items = items;
        this.helper = new HelperUtils(context);
        this.showFooter = showFooter;
        this.activity = activity;

    }

    /**
     * Runs a DAO lookup on the calling thread. From a click it runs on the UI thread. An article
     * counts as saved only when the lookup returns a non-null row.
     */
    private boolean isSaved(String assetId) {
        PerspectiveAppDatabase db = PerspectiveDatabaseProvider.getInstance(context).getDatabase();
        return db.aemDetailsDao().findByArticleId(assetId) != null;
    }

    public class ArticleViewHolder extends RecyclerView.ViewHolder {
        public final TextView description;
        public final ImageView thumbnail;
        public final ProgressBar progress;
        public final TextView date;
        public final TextView likeCount;
        public final TextView topic;
        public final TextView viewCount;
        public final RelativeLayout container;

        public ArticleViewHolder(View view) {
            super(view);
            description = (TextView) view.findViewById(R.id.description);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            progress = (ProgressBar) view.findViewById(R.id.progress);
            date = (TextView) view.findViewById(R.id.date);
            likeCount = (TextView) view.findViewById(R.id.txt_like_count);
            topic = (TextView) view.findViewById(R.id.topic);
            viewCount = (TextView) view.findViewById(R.id.txt_view_count);
            container = view.findViewById(R.id.lyt);
            // Loaded again for every view holder inflated, overwriting the adapter's shared field.
            animation = AnimationUtils.loadAnimation(context, R.anim.list_anim);

        }
    }

    /**
     * The order of checks matters: the network is tested first, then the offline path through
     * saved articles, and every remaining branch shows the same snackbar. The cast in the second
     * test means activity must be an AppCompatActivity, or null, whenever the network is down.
     */
    private void handleClick(ArticleViewHolder holder, ArticleSummary articleSummary) {
        if (helper.isNetworkAvailable()) {
            openArticle(articleSummary);
        } else if (!helper.isNetworkAvailable() && HelperUtils.isContentFragmentShown((AppCompatActivity) activity)) {
            openSavedArticle(articleSummary);
        } else if ((activity != null) && ((activity instanceof NotificationActivity) ||
                (activity instanceof SearchActivity))) {
            showSnackbarMessage(holder);
        } else if ((activity != null && (activity instanceof AuthorsActivity))) {
            showSnackbarMessage(holder);
        } else if (activity != null) {
            showSnackbarMessage(holder);
        } else {
            showSnackbarMessage(holder);
        }
    }

    /**
     * Example in portrait with width 1080: the integer division 1080 / 2 = 540 runs first, then
     * 540 * 0.5253 = 283.662, which is truncated to 283 px. Landscape uses a third of the width
     * instead.
     */
    private void adjustThumbnailHeight(ArticleViewHolder holder) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        double thumbnailHeight = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? displayMetrics.widthPixels / 2 : displayMetrics.widthPixels / 3) * 0.5253;
        // The chained assignment sets the thumbnail's layout height and keeps the same value for
        // the landscape container height below.
        int imageHeight = holder.thumbnail.getLayoutParams().height = (int) thumbnailHeight;
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Integer division. For example, a screen height of 1920 with a 200 px bar dimension
            // gives (1920 - 200) / 3 = 573 px for the card.
            holder.container.getLayoutParams().height = (displayMetrics.heightPixels - context.getResources().getDimensionPixelSize(R.dimen.actionbar_status_bar)) / 3;
        } else {
            // For example, a 336 px image (1920 / 3 = 640, 640 * 0.5253 = 336.192, truncated) plus
            // the text-area dimension gives the card height.
            holder.container.getLayoutParams().height = imageHeight + context.getResources().getDimensionPixelSize(R.dimen.height_grid_text);
        }
    }

    private void loadThumbnail(ArticleViewHolder holder, ArticleSummary articleSummary) {
        com.bumptech.glide.RequestBuilder builder;
        com.bumptech.glide.request.RequestListener<Drawable> glideListener;
        // Portrait-only configurations keep the layout heights and crop the image to fill the
        // view. Others resize the holder first and load without centerCrop.
        if (context.getResources().getBoolean(R.bool.portrait_only)) {
            // thumbnail(0.5f) shows a half-size load first, and DiskCacheStrategy.ALL caches both
            // the source and the transformed image.
            builder = com.bumptech.glide.Glide.with(context)
                    .load(articleSummary.getAssetThumbnail())
                    .centerCrop()
                    .thumbnail(0.5f)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.no_image);
            glideListener = new com.bumptech.glide.request.RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                    // Returning false lets Glide go on with its default handling, setting the
                    // image or error state on the target, while the spinner is hidden on failure
                    // and on success alike.
                    holder.progress.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                    holder.progress.setVisibility(View.GONE);
                    return false;
                }
            };

        } else {
            adjustThumbnailHeight(holder);
            builder = com.bumptech.glide.Glide.with(context).load(articleSummary.getAssetThumbnail()).thumbnail(0.5f).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).placeholder(R.drawable.no_image);
            glideListener = new com.bumptech.glide.request.RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                    holder.progress.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                    holder.progress.setVisibility(View.GONE);
                    return false;
                }
            };
        }
        // into() replaces any earlier request on the same ImageView, so a recycled holder doesn't
        // receive a previous row's image.
        builder.listener(glideListener)
                .into(holder.thumbnail);
    }

    /**
     * Anchored to the activity's drawer_layout, so this message belongs to the whole screen,
     * unlike showSnackbarMessage, which anchors to a card.
     */
    private void showNoInternetSnackbar() {
        HelperUtils.showSnackbar(
                activity.findViewById(R.id.drawer_layout),
                activity.getResources().getString(R.string.msg_no_internet_connection),
                activity.getResources().getColor(R.color.snackbarBackGround),
                activity.getResources().getColor(R.color.snackBartext));
    }

    /**
     * Every branch shows the same message and colour on the card itself, in white text.
     */
    private void showSnackbarMessage(ArticleViewHolder holder) {
        if ((activity != null) && ((activity instanceof NotificationActivity) ||
                (activity instanceof SearchActivity))) {
            HelperUtils.showSnackbar(holder.container,
                    context.getString(R.string.msg_no_internet_connection), Color.parseColor("#dd8b3a"), Color.WHITE);
        } else if ((activity != null && (activity instanceof AuthorsActivity))) {
            HelperUtils.showSnackbar(holder.container,
                    context.getString(R.string.msg_no_internet_connection), Color.parseColor("#dd8b3a"), Color.WHITE);
        } else if (activity != null) {
            HelperUtils.showSnackbar(holder.container,
                    context.getString(R.string.msg_no_internet_connection), Color.parseColor("#dd8b3a"), Color.WHITE);
        } else {
            HelperUtils.showSnackbar(holder.container,
                    context.getString(R.string.msg_no_internet_connection), Color.parseColor("#dd8b3a"), Color.WHITE);
        }
    }

    private class EmptyFooterViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout footerRoot;

        public EmptyFooterViewHolder(View view) {
            super(view);
            this.footerRoot = view.findViewById(R.id.empty_footer_root_view_ll);
        }
    }

    /**
     * Categories match case-insensitively. A null category matches none of the literals, because
     * equalsIgnoreCase(null) returns false, so it falls through to the final return and nothing
     * opens. Article and blog open the detail screen with the article id and UNID, and
     * infographics passes the asset link.
     */
    public void openArticle(ArticleSummary articleSummary) {
        Intent intent;
        if ("article".equalsIgnoreCase(articleSummary.getCategory()) ||
                "blog".equalsIgnoreCase(articleSummary.getCategory())) {
            intent = new Intent(context, AEMAuthorArticlesDetailsActivity.class);
            intent.putExtra("AUTHOR_ARTICLE_DETAIL", articleSummary.getArticleId());
            intent.putExtra("UNID", articleSummary.getUnId());
            Log.e("AEMArticleAdapter", articleSummary.getArticleId() + "..............");
        } else if ("video".equalsIgnoreCase(articleSummary.getCategory())) {
            Intent intVideo = null;
            String[] youtubelink = context.getResources().getStringArray(R.array.youtube_links_array);
            boolean youTubeStatus = false;
            // No break, so if several prefixes in youtube_links_array match, each match rebuilds
            // an identical YouTube intent.
            for (int i = 0; i < youtubelink.length; i++) {
                Log.d("TAG", articleSummary.getDownloadLink());
                if (articleSummary.getDownloadLink().startsWith(youtubelink[i])) {
                    intVideo = new Intent(context, YouTubeActivity.class);
                    intVideo.putExtra("YOUTUBELINK", articleSummary.getDownloadLink());
                    intVideo.putExtra("ASSET_ID", articleSummary.getArticleId());
                    intVideo.putExtra("UNID", articleSummary.getUnId());
                    youTubeStatus = true;

                }
            }
            // Reached when no prefix matched, including when the array is empty. The link then
            // goes to the plain video player.
            if (!youTubeStatus) {
                intVideo = new Intent(context, SimpleVideoActivity.class);
                intVideo.putExtra("SIMPLEVIDEOLINK", articleSummary.getDownloadLink());
                intVideo.putExtra("UNID", articleSummary.getUnId());
            }
            // The video branch builds its own intent, so it starts the activity here and returns
            // before the shared startActivity below.
            context.startActivity(intVideo);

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

    public void openSavedArticle(ArticleSummary articleSummary) {
        // The database check comes before any category check, so an unsaved article of any
        // category shows the screen-level snackbar and opens nothing.
        if (!isSaved(articleSummary.getArticleId())) {
            showNoInternetSnackbar();
            return;
        }
        Intent intent;
        if ("article".equalsIgnoreCase(articleSummary.getCategory()) || "blog".equalsIgnoreCase(articleSummary.getCategory())) {
            intent = new Intent(context, AEMAuthorArticlesDetailsActivity.class);
            intent.putExtra("AUTHOR_ARTICLE_DETAIL", articleSummary.getArticleId());
            intent.putExtra("UNID", articleSummary.getUnId());
            Log.e("AEMArticleAdapter", articleSummary.getArticleId() + "..............");
        } else if ("video".equalsIgnoreCase(articleSummary.getCategory())) {
            String[] youtubelink = context.getResources().getStringArray(R.array.youtube_links_array);
            boolean youTubeStatus = false;
            // Initialised to null so the variable is definitely assigned before the loop, whose
            // body might never run.
            intent = null;
            for (int i = 0; i < youtubelink.length; i++) {
                Log.d("TAG", articleSummary.getDownloadLink());
                if (articleSummary.getDownloadLink().startsWith(youtubelink[i])) {
                    intent = new Intent(context, YouTubeActivity.class);
                    intent.putExtra("YOUTUBELINK", articleSummary.getDownloadLink());
                    intent.putExtra("ASSET_ID", articleSummary.getArticleId());
                    intent.putExtra("UNID", articleSummary.getUnId());
                    youTubeStatus = true;

                }
            }
            if (!youTubeStatus) {
                intent = new Intent(context, SimpleVideoActivity.class);
                intent.putExtra("SIMPLEVIDEOLINK", articleSummary.getDownloadLink());
                intent.putExtra("UNID", articleSummary.getUnId());
            }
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
        // The footer is counted only for a non-empty list. For example, 5 items with showFooter
        // give 6 rows, and an empty list gives 0, so a footer never appears alone.
        if (showFooter && !items.isEmpty() && items.size() > 0) {
            return items.size() + 1;
        } else {
            return items.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With 5 items, position 5 is the footer. The count above only reaches that position when
        // the footer is included.
        if (showFooter && items.size() == position) {
            return TYPE_EMPTY_FOOTER;
        } else {
            return TYPE_ITEM;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof ArticleViewHolder) {
            final ArticleViewHolder holder = (ArticleViewHolder) viewHolder;
            final ArticleSummary articleSummary = this.items.get(position);
            // A null entry returns before any text is set or listener attached.
            if (articleSummary == null) {
                return;
            }
            holder.description.setText(articleSummary.getTitle());
            holder.date.setText(HelperUtils.formatMonthYear(articleSummary.getPublishedDate()));
            // A null topic or "NA" in any letter case clears the field, so a recycled holder
            // doesn't keep an earlier row's topic.
            if ((articleSummary.getTopicTagged() != null) && (!articleSummary.getTopicTagged().equalsIgnoreCase("NA"))) {
                holder.topic.setText(articleSummary.getTopicTagged());
            } else {
                holder.topic.setText("");
            }
            // Appending "" turns the count into a String. Passing an int to setText would be read
            // as a string resource id.
            holder.likeCount.setText(articleSummary.getLikeCount() + "");
            holder.viewCount.setText(articleSummary.getViewCount() + "");

            Log.d(TAG, "");

            // Both listeners are recreated on every bind, so they capture this position's summary.
            // The card's handler runs the same checks as handleClick, which the thumbnail's
            // listener calls.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    if (helper.isNetworkAvailable()) {
                        openArticle(articleSummary);
                    } else if (!helper.isNetworkAvailable() && HelperUtils.isContentFragmentShown((AppCompatActivity) activity)) {
                        openSavedArticle(articleSummary);
                    } else if ((activity != null) && ((activity instanceof NotificationActivity) ||
                            (activity instanceof SearchActivity))) {
                        showSnackbarMessage(holder);
                    } else if ((activity != null && (activity instanceof AuthorsActivity))) {
                        showSnackbarMessage(holder);
                    } else if (activity != null) {
                        showSnackbarMessage(holder);
                    } else {
                        showSnackbarMessage(holder);
                    }

                }
            });
            loadThumbnail(holder, articleSummary);

            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleClick(holder, articleSummary);
                }
            });
        } else if (viewHolder instanceof EmptyFooterViewHolder) {
            ((EmptyFooterViewHolder) viewHolder).footerRoot.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // getItemViewType only ever returns these two types, so the null return below is not
        // reached through it.
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.perspectives_card, viewGroup, false);
            return new ArticleViewHolder(view);
        } else if (viewType == TYPE_EMPTY_FOOTER) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_empty_footer, viewGroup, false);
            return new EmptyFooterViewHolder(view);
        }
        return null;
    }


}
