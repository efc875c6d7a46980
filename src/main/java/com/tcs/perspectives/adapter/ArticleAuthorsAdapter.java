/*
 * Lists article authors as cards with name, designation and a remote photo, optionally in a
 * highlighted color scheme. Each bind sets the texts, starts a Glide image load that hides the
 * row's progress bar when it finishes or fails, and installs a click handler. When the network is
 * available, the click opens AuthorDetailsActivity with the author's id and name and records the
 * action. Otherwise it shows a no-connection snackbar on the row.
 */
package com.tcs.perspectives.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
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
import com.tcs.perspectives.activity.AuthorDetailsActivity;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.model.Author;

import java.util.ArrayList;
import java.util.List;

public class ArticleAuthorsAdapter extends RecyclerView.Adapter<ArticleAuthorsAdapter.AuthorViewHolder> {

    private final Context context;
    private final List<Author> authors;
    private final HelperUtils connectivityHelper;
    Animation animation;
    /**
     * Fixed at construction; when true every bound row gets a white background and primary-colored
     * name and designation.
     */
    private boolean highlighted;

    public ArticleAuthorsAdapter(Context context, ArrayList<Author> authors, boolean highlighted) {
        this.context = context;
        this.authors = authors;
        connectivityHelper = new HelperUtils(context);
        this.highlighted = highlighted;
    }

    @Override
    public int getItemCount() {
        return authors.size();
    }

    @Override
    public void onBindViewHolder(final AuthorViewHolder holder, int position) {
        // Colors are set only in the highlighted case and never reset otherwise, so unhighlighted
        // rows keep whatever the inflated layout defines.
        if (highlighted) {
            holder.layout.setBackgroundColor(context.getResources().getColor(R.color.white));
            holder.authorName.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            holder.designation.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        }

        final Author author = authors.get(position);
        holder.authorName.setText(author.getName());

        holder.designation.setText(author.getDesignation());

        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Connectivity is checked at tap time, not bind time, so a row bound while offline
                // still opens details once the network is back.
                if (connectivityHelper.isNetworkAvailable()) {
                    Intent intent = new Intent(context, AuthorDetailsActivity.class);
                    intent.putExtra("AUTHOR_ID", author.getAuthorId());
                    intent.putExtra("AUTHOR_NAME", author.getName());
                    context.startActivity(intent);
                    // The action is recorded only on the online path, after startActivity returns.
                    HelperUtils.recordAction(context,"articleAuthor");
                } else {
                    // White is passed as the text color argument, as in
                    // VideoListAdapter.
                    connectivityHelper.showSnackbar(holder.layout, context.getString(R.string.msg_no_internet_connection), Color.parseColor("#dd8b3a"),Color.WHITE);
                }
            }
        });


        // thumbnail(0.5f) first shows a half-size load while the full image arrives,
        // DiskCacheStrategy.ALL caches both original and transformed data, and the profile
        // drawable shows until either is ready.
        Glide
                .with(context)
                .load(author.getImageUrl())
                .thumbnail(0.5f)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.profile)
                .listener(
                        new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                holder.progress.setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(
                                    Drawable resource,
                                    Object model,
                                    Target<Drawable> target,
                                    DataSource datassource,
                                    boolean isFirstResource) {
                                // Because false is returned, Glide also sets the drawable on the
                                // target, which is this same thumbnail view.
                                holder.thumbnail.setImageDrawable(resource);
                                holder.progress.setVisibility(View.GONE);
                                return false;
                            }
                        })
                .into(holder.thumbnail);


    }

    @Override
    public AuthorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.article_authors_card, parent, false);
        return new AuthorViewHolder(view);
    }

    /**
     * Inner rather than static so the constructor can reach the adapter's context; it looks up the
     * card's child views once per inflated card.
     */
    public class AuthorViewHolder extends RecyclerView.ViewHolder {
        public final TextView authorName;
        public final TextView designation;
        public final ImageView thumbnail;
        public final ProgressBar progress;
        private final RelativeLayout layout;

        public AuthorViewHolder(View view) {
            super(view);
            authorName = view.findViewById(R.id.author_name);
            designation = view.findViewById(R.id.author_designation);
            thumbnail = view.findViewById(R.id.thumbnail);
            progress = view.findViewById(R.id.progress);
            layout = view.findViewById(R.id.relative_lyt);
            animation = AnimationUtils.loadAnimation(context, R.anim.list_item_anim);
        }
    }
}
