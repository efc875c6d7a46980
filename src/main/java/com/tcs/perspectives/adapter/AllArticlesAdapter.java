/*
 * Shows article summaries as cards, followed by one footer row with a preferences button, and
 * opens the matching screen when a card is tapped. RecyclerView calls getItemCount and
 * getItemViewType, which reserve the position after the last article for the footer.
 * onCreateViewHolder then inflates the matching layout and onBindViewHolder fills it. A card tap
 * goes to onItemClicked, which uses the network state and the local Room cache to decide whether
 * to continue; openItem then picks the target activity from the article category. Thumbnails load
 * through Glide, and their views are resized to the column width unless the portrait_only resource
 * is true.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.tcs.perspectives.R;
import com.tcs.perspectives.activity.AEMAuthorArticlesDetailsActivity;
import com.tcs.perspectives.activity.InfographicsActivity;
import com.tcs.perspectives.activity.MyPreferencesActivity;
import com.tcs.perspectives.activity.SimpleVideoActivity;
import com.tcs.perspectives.activity.YouTubeActivity;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.model.ArticleSummary;
import com.tcs.perspectives.room.PerspectiveDatabaseProvider;

import java.util.List;

public class AllArticlesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final static String logTag = AllArticlesAdapter.class.getSimpleName();

    /**
     * Wraps the context so click handlers can check connectivity before opening anything.
     */
    private final HelperUtils appHelper;
    /**
     * The same object is also stored as context; the Activity type is needed for the window
     * manager, findViewById and startActivityForResult.
     */
    private final Activity activity;
    /**
     * Reassigned by every ItemViewHolder constructor; nothing in this class reads it.
     */
    Animation listAnimation;
    /**
     * Held by reference, not copied, so the caller's later changes show up the next time
     * RecyclerView queries the adapter.
     */
    private final List<ArticleSummary> items;
    private final Context context;

    public AllArticlesAdapter(Activity activity, List<ArticleSummary> items, Boolean value) {
        super();
        this.activity = activity;
        this.context = activity;
        this.items = items;
        this.appHelper = new HelperUtils(context);
    }

    /**
     * Online, any article opens. Offline, an article opens only when the content fragment is
     * showing and its details are already stored locally. In every other case a snackbar on the
     * drawer layout reports the missing connection.
     */
    private void onItemClicked(ArticleSummary article) {
        if (appHelper.isNetworkAvailable()) {
            openItem(article);
        }
        else if (!appHelper.isNetworkAvailable() && HelperUtils.isContentFragmentShown((AppCompatActivity) activity) && hasCachedItem(article.getArticleId())) {
            openItem(article);
        }
        else {
            HelperUtils.showSnackbar(activity.findViewById(R.id.drawer_layout), context.getString(R.string.msg_no_internet_connection),
                    Color.parseColor("#dd8b3a"), Color.WHITE);
        }
    }

    /**
     * A non-null row from the details DAO for this id means the article's details are saved
     * locally. The query runs synchronously on the calling thread.
     */
    private boolean hasCachedItem(String articleId) {
        return PerspectiveDatabaseProvider.getInstance(context).getDatabase().aemDetailsDao().findByArticleId(articleId) != null;
    }

    /**
     * Sets the thumbnail height from the screen width and grows the card container to fit that
     * height plus the text area below it.
     */
    private void resizeThumbnail(ItemViewHolder holder) {

        DisplayMetrics displayMetrics = new DisplayMetrics();

        // Real metrics give the full display size, not the app window size, so the column width
        // does not shrink when system bars take up space.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

        Configuration configuration = activity.getResources().getConfiguration();

        int deviceWidth;

        // Example: a 1080 px wide portrait screen gives 540 per column and a thumbnail height of
        // (int)(540 * 0.5253) = 283. A 2340 px landscape screen gives 780 and a height of 409.
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            //code for portrait mode
            deviceWidth = displayMetrics.widthPixels / 2;
        } else {
            //code for landscape mode
            deviceWidth = displayMetrics.widthPixels / 3;

        }

        // Thumbnail height keeps a fixed ratio to the column width.
        int imageHeight = (int) (deviceWidth * 0.5253);

        // The existing params objects are changed in place, so the new heights apply on the next
        // layout pass of this bind.
        ViewGroup.LayoutParams layoutParams = holder.thumbnail.getLayoutParams();
        layoutParams.height = imageHeight;

        ViewGroup.LayoutParams textParams = holder.container.getLayoutParams();
        // The container height must include the thumbnail, so the text strip height from the
        // dimension resource is added on top.
        textParams.height = imageHeight + context.getResources().getDimensionPixelSize(R.dimen.height_grid_text);

    }

    @Override
    public int getItemCount() {
        // Always one more than the list size, because the footer is always present. An empty list
        // still shows the footer at position 0.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The position just past the last article is the footer (type 1); onCreateViewHolder uses
        // the same type values to pick a layout.
        if (items.size() == position) {
            // This is where we'll add footer.
            return 1;
        }

        return 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Footer rows have no article data; binding only shows the layout and attaches the
        // preferences action.
        if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            footerViewHolder.footerLayout.setVisibility(View.VISIBLE);
            footerViewHolder.setPrefButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // Without a connection the preferences screen is not opened and a snackbar is
                    // shown instead.
                    if (!appHelper.isNetworkAvailable()) {

                        HelperUtils.showSnackbar(activity.findViewById(R.id.drawer_layout), context.getString(R.string.msg_no_internet_connection),
                                context.getResources().getColor(R.color.snackbarBackGround), context.getResources().getColor(R.color.snackBartext));

                    } else {

                        Intent i = new Intent(context, MyPreferencesActivity.class);
                        // Request code 2 comes back to the host activity's onActivityResult when
                        // the preferences screen closes.
                        activity.startActivityForResult(i, 2);

                    }
                }
            });
        } else if (holder instanceof ItemViewHolder) {
            final ItemViewHolder viewHolder = (ItemViewHolder) holder;
            if (items != null) {

                // The position here is always below items.size(), because the one position equal
                // to the size is bound as the footer.
                final ArticleSummary article = items.get(position);

                viewHolder.description.setText(article.getTitle());
                viewHolder.dateView.setText(HelperUtils.formatMonthYear(article.getPublishedDate()));

                // The topic value "NA", compared case-insensitively, is shown as an empty label.
                if (article.getTopicTagged().equalsIgnoreCase("NA")) {

                    viewHolder.topicView.setText("");

                } else {
                    viewHolder.topicView.setText(article.getTopicTagged());
                }

                // Appending "" makes setText receive a string, not a number.
                viewHolder.likeCountView.setText(article.getLikeCount() + "");
                viewHolder.viewCountView.setText(article.getViewCount() + "");

                Log.d(logTag, "");

                // The listener captures this row's article, so a recycled holder gets a new
                // listener on each bind.
                viewHolder.container.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        onItemClicked(article);
                    }
                });

                RequestListener<Drawable> requestListener;

                RequestBuilder builder;

                // The portrait_only resource selects the layout mode. In that mode the thumbnail
                // keeps its layout size and the builder adds the extra centerCrop() step. Otherwise the
                // view is resized to the column width first.
                if (context.getResources().getBoolean(R.bool.portrait_only)) {

                    // In portrait_only mode the thumbnail keeps its layout size and centerCrop
                    // fills it. The half-size thumbnail request shows first, and both the original
                    // and the transformed images go to disk cache.
                    builder = Glide.with(context).load(article.getAssetThumbnail())
                            .centerCrop()
                            .thumbnail(0.5f)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.no_image);

                    // Both outcomes only hide the row's spinner. Returning false lets Glide still
                    // put the loaded image or the placeholder into the view.
                    requestListener = new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            viewHolder.progressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            viewHolder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    };

                } else  {

                    // Resizing runs before the load starts, so Glide targets the view at its new
                    // height.
                    resizeThumbnail(viewHolder);

                    builder = Glide.with(context).load(article.getAssetThumbnail())
                            .thumbnail(0.5f)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.no_image);

                    requestListener = new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            viewHolder.progressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            viewHolder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    };
                }

                // The builder built in whichever branch ran, with its listener, is what loads into
                // the thumbnail view.
                builder.listener(requestListener)
                        .into(viewHolder.thumbnail);

                // Tapping the image follows the same path as tapping the card.
                viewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemClicked(article);
                    }
                });
            }
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 2 inflates an article card and type 1 the footer; these match the values from
        // getItemViewType.
        if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.perspectives_card, parent, false);
            return new ItemViewHolder(v);
        }
        else if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.frag_infocus_footer_view, parent, false);
            return new FooterViewHolder(v);
        }

        return null;
    }

    /**
     * Chooses a destination screen from the article category and starts it with the article's
     * identifiers as extras. Categories are compared case-insensitively, so "Blog" and "ARTICLE"
     * both open the details screen.
     */
    public void openItem(ArticleSummary article) {

        Intent intent = null;

        if ("article".equalsIgnoreCase(article.getCategory())
                || "blog".equalsIgnoreCase(article.getCategory())) {

            intent = new Intent(context, AEMAuthorArticlesDetailsActivity.class);
            intent.putExtra("AUTHOR_ARTICLE_DETAIL", article.getArticleId());

        } else if ("video".equalsIgnoreCase(article.getCategory())) {

            // A video counts as YouTube when its download link starts with any prefix in the
            // youtube_links_array resource.
            String[] youtubeLinks = context.getResources().getStringArray(R.array.youtube_links_array);

            boolean isYoutubeLink = false;

            // Every prefix is checked. Each match builds the same YouTube intent again, so the
            // loop's result is the same for one match or several.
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
            // Any other category leaves without starting an activity, so the UNID step below is
            // reached only with an intent already built.
            return;
        }

        // Every launched screen also receives the article's UNID.
        intent.putExtra("UNID",article.getUnId());
        context.startActivity(intent);

    }

    /**
     * Holds the views of one article card, looked up once when the card is inflated so binding
     * does not search the view tree again.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        public final TextView description;
        public final ImageView thumbnail;
        public final RelativeLayout container;
        public final TextView dateView;
        public final TextView likeCountView;
        public final TextView topicView;
        public final TextView viewCountView;
        public final ProgressBar progressBar;

        public ItemViewHolder(View v) {
            super(v);
            description = (TextView) v.findViewById(R.id.description);
            thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
            progressBar = (ProgressBar) v.findViewById(R.id.progress);
            dateView = (TextView) v.findViewById(R.id.date);
            likeCountView= (TextView) v.findViewById(R.id.txt_like_count);
            topicView= (TextView) v.findViewById(R.id.topic);
            viewCountView= (TextView) v.findViewById(R.id.txt_view_count);
            container = (RelativeLayout) v.findViewById(R.id.lyt);
            // As an inner class, the holder writes the adapter's shared animation field each time
            // a card is created.
            listAnimation = AnimationUtils.loadAnimation(context,R.anim.list_anim);
        }
    }

    /**
     * Holds the footer's preferences button and root layout; binding only changes their visibility
     * and click action.
     */
    private class FooterViewHolder extends RecyclerView.ViewHolder {
        final Button setPrefButton;
        final LinearLayout footerLayout;

        public FooterViewHolder(View v) {
            super(v);

            setPrefButton = (Button) v.findViewById(R.id.set_pref);
            footerLayout = (LinearLayout) v.findViewById(R.id.lyt_footer);

        }
    }

}
