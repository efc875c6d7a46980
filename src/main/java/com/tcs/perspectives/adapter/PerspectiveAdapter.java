/*
 * Shows article briefs as cards with title and publish date, and opens an article's infographic
 * when its card or thumbnail is tapped. Rows are counted and typed the same way for the optional
 * empty footer: when the list is non-empty and the footer is on, one blank row follows the last
 * article. Taps first check the network, then pass the article's asset link and id to
 * InfographicsActivity, or show a no-connection snackbar. Thumbnails load through Glide with a
 * placeholder, and the row's spinner is hidden once the load ends either way.
 */
package com.tcs.perspectives.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import com.tcs.perspectives.activity.InfographicsActivity;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.model.ArticleBrief;

import java.util.List;

public class PerspectiveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    /**
     * Held by reference, so the caller's later changes appear after a notify call.
     */
    private final List<ArticleBrief> perspectives;
    private final HelperUtils sessionHelper;
    private final boolean showFooter;

    public PerspectiveAdapter(Context context, List<ArticleBrief> items, boolean showFooter) {
        this.context = context;
        this.perspectives = items;
        this.sessionHelper = new HelperUtils(context);
        this.showFooter = showFooter;
    }

    /**
     * InfographicsActivity receives the asset link under "INFOGRAPHICS" and the article id under
     * "ASSET_ID".
     */
    private void openInfographics(ArticleBrief item) {
        Intent intent = new Intent(context, InfographicsActivity.class);
        intent.putExtra("INFOGRAPHICS", item.getAssetLink());
        intent.putExtra("ASSET_ID", item.getArticleId());
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // Two articles with the footer on give 3 rows; an empty list gives 0, so the footer never
        // appears alone.
        return (showFooter && perspectives.size() > 0) ? perspectives.size() + 1 : perspectives.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The footer takes index perspectives.size(): with 2 articles, position 2 is type 2.
        if (showFooter && perspectives.size() == position) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof PerspectiveViewHolder) {
            final PerspectiveViewHolder holder = (PerspectiveViewHolder) viewHolder;

            final ArticleBrief item = perspectives.get(position);
            holder.description.setText(item.getTitle());
            holder.date.setText(item.getPublishedDate());
            // Like and view counts are fixed at zero
            holder.likeCount.setText("0");
            holder.viewCount.setText("0");

            // The container and the thumbnail get the same handler, so tapping either one opens
            // the infographic. The snackbar is anchored to whichever view was tapped.
            holder.container.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (sessionHelper.isNetworkAvailable()) {
                        openInfographics(item);
                    } else {
                        HelperUtils.showSnackbar(holder.container, context.getString(R.string.msg_no_internet_connection), Color.parseColor("#dd8b3a"), Color.WHITE);
                    }
                }
            });
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (sessionHelper.isNetworkAvailable()) {
                        openInfographics(item);
                    } else {
                        HelperUtils.showSnackbar(holder.thumbnail, context.getString(R.string.msg_no_internet_connection), Color.parseColor("#dd8b3a"), Color.WHITE);
                    }
                }
            });
            // Loads a half-size thumbnail first and shows the profile drawable until the image
            // arrives. Success and failure both hide the spinner, and returning false leaves Glide
            // to finish with its target.
            Glide.with(context).load(item.getAssetThumbnail()).thumbnail(0.5f).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.profile).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    holder.progressBar.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    holder.thumbnail.setImageDrawable(resource);
                    holder.progressBar.setVisibility(View.GONE);
                    return false;
                }
            }).into(holder.thumbnail);

        } else if (viewHolder instanceof EmptyFooterViewHolder) {
            ((EmptyFooterViewHolder) viewHolder).footerLayout.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Type 1 is an article card and type 2 is the footer, matching getItemViewType.
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.perspectives_card, parent, false);
            return new PerspectiveViewHolder(itemView);
        } else if (viewType == 2) {
            View footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_empty_footer, parent, false);
            return new EmptyFooterViewHolder(footerView);
        }
        return null;
    }

    /**
     * Looks up the card's views once when its layout is inflated, so binding does not search the
     * view tree again.
     */
    public class PerspectiveViewHolder extends RecyclerView.ViewHolder {
        public final TextView description;
        public final TextView date;
        public final ImageView thumbnail;
        public RelativeLayout container;
        public final ProgressBar progressBar;
        public final TextView likeCount;
        public final TextView viewCount;

        public PerspectiveViewHolder(View view) {
            super(view);
            description = (TextView) view.findViewById(R.id.description);
            progressBar = (ProgressBar) view.findViewById(R.id.progress);
            container = (RelativeLayout) view.findViewById(R.id.lyt);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            date = (TextView) view.findViewById(R.id.date);
            likeCount = (TextView) view.findViewById(R.id.txt_like_count);
            viewCount = (TextView) view.findViewById(R.id.txt_view_count);
            container = (RelativeLayout) view.findViewById(R.id.lyt);
        }
    }

    /**
     * Blank trailing row; binding sets it INVISIBLE so it takes up space without showing content.
     */
    private class EmptyFooterViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout footerLayout;

        public EmptyFooterViewHolder(View itemView) {
            super(itemView);
            footerLayout = (LinearLayout) itemView.findViewById(R.id.empty_footer_root_view_ll);
        }
    }
}
