/*
 * Binds ArticleSummary items to feature cards that show title, month-year date, topic and a Glide
 * image, and opens the matching detail screen on a tap. Online, a tap goes straight to
 * launchItemIntent. Offline, openItem first checks the local database and either opens the same
 * screen or shows a snackbar. Both use one category-to-screen mapping: articles and blogs, videos
 * split by YouTube prefix, and infographics. Image sizing depends on the portrait_only resource,
 * and each bind sets listeners and heights anew so recycled holders carry nothing over.
 */
package com.tcs.perspectives.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.tcs.perspectives.activity.SimpleVideoActivity;
import com.tcs.perspectives.activity.YouTubeActivity;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.model.ArticleSummary;
import com.tcs.perspectives.room.PerspectiveDatabaseProvider;

import java.util.List;

public class InFocusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, and it must not be null because getItemCount reads its size directly.
     */
    private final List<ArticleSummary> items;
    /**
     * Used as the Context for Glide, resources, intents and the database, and for window metrics
     * and findViewById. The host must therefore contain R.id.drawer_layout for the offline
     * snackbar.
     */
    private final Activity activity;

    public InFocusAdapter(Activity activity, List<ArticleSummary> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast always holds because onCreateViewHolder ignores viewType and builds only
        // FeatureViewHolder.
        bindItem((FeatureViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_infocus_feature, parent, false);
        return new FeatureViewHolder(itemView);
    }

    private void bindItem(FeatureViewHolder featureViewHolder, int position) {
        ArticleSummary item = items.get(position);
        featureViewHolder.descriptionText.setText(item.getTitle());
        featureViewHolder.dateText.setText(HelperUtils.formatMonthYear(item.getPublishedDate()));

        // Topic "NA" clears the label. Both branches set text so a recycled card keeps no old
        // topic, and getTopicTagged must not be null.
        if (item.getTopicTagged().equalsIgnoreCase("NA")) {
            featureViewHolder.topicText.setText("");
        } else {
            featureViewHolder.topicText.setText(item.getTopicTagged());
        }

        // Online, the item opens without a database check. Offline, openItem opens it only if it
        // is stored locally and otherwise shows the snackbar.
        featureViewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (HelperUtils.isNetworkAvailable(activity)) {
                    launchItemIntent(item);
                } else {
                    openItem(item);
                }
            }
        });

        String itemImage;
        // Featured items (flag "Y", any case) load the full asset link as a banner, and all others
        // load the thumbnail. getFeatured must not be null.
        if(item.getFeatured().equalsIgnoreCase("Y")) {
            itemImage = item.getAssetLink();
        } else {
            itemImage = item.getAssetThumbnail();
        }

        RequestBuilder<Drawable> mLoad;
        // In portrait_only mode the view keeps its layout size and Glide center-crops into it with
        // a half-size preview. Otherwise the view is resized first and the image loads with
        // neither crop nor preview.
        if (activity.getResources().getBoolean(R.bool.portrait_only)) {
            mLoad = Glide.with(activity)
                    .load(itemImage)
                    .centerCrop()
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.no_image_banner)
                    .listener(new RequestListener<Drawable>() {

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            featureViewHolder.progressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Setting the drawable here and returning false means Glide also sets
                            // the same drawable on the target.
                            featureViewHolder.thumbnailImage.setImageDrawable(resource);
                            featureViewHolder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    });
        } else {
            // Runs before the request is built so the load sees the new view height.
            setThumbnailHeight(featureViewHolder);
            mLoad = Glide.with(activity)
                    .load(itemImage)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.no_image_banner)
                    .listener(new RequestListener<Drawable>() {

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            featureViewHolder.progressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            featureViewHolder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    });
        }

        mLoad.into(featureViewHolder.thumbnailImage);
        // The image gets the same listener as the card body, so a tap on either behaves the same.
        featureViewHolder.thumbnailImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (HelperUtils.isNetworkAvailable(activity)) {
                    launchItemIntent(item);
                } else {
                    openItem(item);
                }
            }
        });
    }

    // True when the asset has been stored locally for offline reading
    private boolean isSaved(String id) {
        // Queries the database on the calling thread, here the UI thread during a click. A null
        // row means the item is not stored.
        return PerspectiveDatabaseProvider.getInstance(activity.getApplicationContext()).getDatabase()
                .aemDetailsDao().findByArticleId(id) != null;
    }

    /**
     * Offline path. An item that is not in the database gets the snackbar, while a stored item
     * with an unknown category opens nothing and shows nothing.
     */
    public void openItem(ArticleSummary item) {
        if (isSaved(item.getArticleId())) {
            Intent iLoadArticle = null;
            if ("article".equalsIgnoreCase(item.getCategory()) || ("blog".equalsIgnoreCase(item.getCategory()))) {
                iLoadArticle = new Intent(activity, AEMAuthorArticlesDetailsActivity.class);
                iLoadArticle.putExtra("AUTHOR_ARTICLE_DETAIL", item.getArticleId());
            } else if ("video".equalsIgnoreCase(item.getCategory())) {

                boolean isYoutubeLink = false;
                String videoLink = item.getDownloadLink();
                String[] youtubeLinksArray = activity.getResources().getStringArray(R.array.youtube_links_array);

                // Every prefix is tested without breaking early. A match builds the YouTube intent
                // and sets the flag, and with no match the plain video player gets the link.
                // getDownloadLink must be non-null for videos.
                for (int i = 0; i < youtubeLinksArray.length; i++) {
                    if (videoLink.startsWith(youtubeLinksArray[i])) {
                        iLoadArticle = new Intent(activity, YouTubeActivity.class);
                        iLoadArticle.putExtra("YOUTUBELINK", item.getDownloadLink());
                        iLoadArticle.putExtra("ASSET_ID", item.getArticleId());
                        iLoadArticle.putExtra("UNID", item.getUnId());

                        isYoutubeLink = true;
                    }
                }
                if (!isYoutubeLink) {
                    iLoadArticle = new Intent(activity, SimpleVideoActivity.class);
                    iLoadArticle.putExtra("SIMPLEVIDEOLINK", item.getDownloadLink());
                    iLoadArticle.putExtra("UNID", item.getUnId());
                }
            } else if ("infographics".equalsIgnoreCase(item.getCategory())) {
                iLoadArticle = new Intent(activity, InfographicsActivity.class);
                iLoadArticle.putExtra("INFOGRAPHICS", item.getAssetLink());
                iLoadArticle.putExtra("ASSET_ID", item.getArticleId());
            }
            // Null only for categories other than article, blog, video and infographics.
            if (iLoadArticle != null) {
                iLoadArticle.putExtra("UNID", item.getUnId());
                activity.startActivity(iLoadArticle);
            }
        } else {
            showNoInternetSnackbar();
        }
    }

    /**
     * Same mapping as openItem without the database check, used when the network is available.
     */
    public void launchItemIntent(ArticleSummary item) {
        Intent iLoadArticle = null;
        if ("article".equalsIgnoreCase(item.getCategory()) || ("blog".equalsIgnoreCase(item.getCategory()))) {
            iLoadArticle = new Intent(activity, AEMAuthorArticlesDetailsActivity.class);
            iLoadArticle.putExtra("AUTHOR_ARTICLE_DETAIL", item.getArticleId());
        } else if ("video".equalsIgnoreCase(item.getCategory())) {

            boolean isYoutubeLink = false;
            String videoLink = item.getDownloadLink();
            String[] youtubeLinksArray = activity.getResources().getStringArray(R.array.youtube_links_array);

            for (int i = 0; i < youtubeLinksArray.length; i++) {
                if (videoLink.startsWith(youtubeLinksArray[i])) {
                    iLoadArticle = new Intent(activity, YouTubeActivity.class);
                    iLoadArticle.putExtra("YOUTUBELINK", item.getDownloadLink());
                    iLoadArticle.putExtra("ASSET_ID", item.getArticleId());
                    iLoadArticle.putExtra("UNID", item.getUnId());

                    isYoutubeLink = true;
                }
            }
            if (!isYoutubeLink) {
                iLoadArticle = new Intent(activity, SimpleVideoActivity.class);
                iLoadArticle.putExtra("SIMPLEVIDEOLINK", item.getDownloadLink());
                iLoadArticle.putExtra("UNID", item.getUnId());
            }
        } else if ("infographics".equalsIgnoreCase(item.getCategory())) {
            iLoadArticle = new Intent(activity, InfographicsActivity.class);
            iLoadArticle.putExtra("INFOGRAPHICS", item.getAssetLink());
            iLoadArticle.putExtra("ASSET_ID", item.getArticleId());
        }
        if (iLoadArticle != null) {
            iLoadArticle.putExtra("UNID", item.getUnId());
            activity.startActivity(iLoadArticle);
        }
    }

    private void setThumbnailHeight(FeatureViewHolder featureViewHolder) {
        double thumbnailHeight;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        // For example, a 1080 px real screen width gives 1080 * 0.39 = 421.2. The image is then
        // 421 px tall and, in portrait, the card is 421 px plus height_feature_text.
        thumbnailHeight = displayMetrics.widthPixels * 0.39;
        // In landscape the root keeps its layout height and only the image height changes.
        if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            featureViewHolder.rootLayout.getLayoutParams().height = (int) thumbnailHeight +
                    activity.getResources().getDimensionPixelSize(R.dimen.height_feature_text);
        }
        // Layout params are changed in place with no requestLayout call, so the height applies at
        // the view's next layout pass.
        featureViewHolder.thumbnailImage.getLayoutParams().height = (int) thumbnailHeight;
    }

    private void showNoInternetSnackbar() {
        // Shown on the activity's drawer layout rather than on the card, with color resources for
        // background and text.
        HelperUtils.showSnackbar(activity.findViewById(R.id.drawer_layout),
                activity.getResources().getString(R.string.msg_no_internet_connection),
                activity.getResources().getColor(R.color.snackbarBackGround),
                activity.getResources().getColor(R.color.snackBartext));
    }

    public class FeatureViewHolder extends RecyclerView.ViewHolder {

        final RelativeLayout rootLayout;
        final ImageView thumbnailImage;
        final ProgressBar progressBar;
        final TextView descriptionText;
        final TextView topicText;
        final TextView dateText;

        /**
         * Resolves the six views once per holder. The ids must exist in item_infocus_feature, or
         * the fields are null and binding fails.
         */
        FeatureViewHolder(View thumbnailView) {
            super(thumbnailView);

            rootLayout = thumbnailView.findViewById(R.id.item_thumbnail_root_rl);
            thumbnailImage = thumbnailView.findViewById(R.id.item_thumbnail_img);
            progressBar = thumbnailView.findViewById(R.id.item_thumbnail_progress);
            descriptionText = thumbnailView.findViewById(R.id.item_thumbnail_description_txt);
            topicText = thumbnailView.findViewById(R.id.item_thumbnail_topic_txt);
            dateText = thumbnailView.findViewById(R.id.item_thumbnail_date_txt);
        }
    }
}
