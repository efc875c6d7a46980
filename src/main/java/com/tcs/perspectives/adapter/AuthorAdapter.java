/*
 * Shows a list of authors as cards, with an optional empty footer row after the last author, and
 * reports the chosen author to the hosting screen. getItemCount and getItemViewType decide which
 * rows exist, onCreateViewHolder inflates them, and onBindViewHolder fills author rows and
 * installs their click handling. When the portrait_only resource is false, the row at
 * selectedPosition is highlighted, and AuthorListener is told about the author that is clicked or
 * auto-selected. When it is true, a click opens AuthorDetailsActivity instead. The hosting Context
 * must implement AuthorListener, because each AuthorViewHolder casts its view's context to it.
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
import com.tcs.perspectives.activity.AuthorDetailsActivity;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.helper.SessionState;
import com.tcs.perspectives.model.Author;

import java.util.ArrayList;
import java.util.List;

public class AuthorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    /**
     * Held by reference, not copied, so changes made by the caller show after a notify call.
     */
    private final List<Author> authors;
    private final HelperUtils sessionHelper;
    private final boolean showFooter;
    /**
     * Index into authors of the highlighted row; it is replaced on every click and read when rows
     * are bound.
     */
    private int selectedPosition = 0;
    /**
     * Set by every AuthorViewHolder constructor, so it is null until at least one author row has
     * been created.
     */
    private AuthorListener listener;

    public AuthorAdapter(Context context, ArrayList<Author> items, boolean showFooter, int selectedPosition) {
        this.context = context;
        this.authors = items;
        this.sessionHelper = new HelperUtils(context);
        this.showFooter = showFooter;
        this.selectedPosition = selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getItemCount() {
        // With the footer on, one extra row follows the authors: 3 authors give 4 rows. An empty
        // list gives 0 rows, so no footer shows on its own.
        return (showFooter && !authors.isEmpty() && authors.size() > 0) ? authors.size() + 1 : authors.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The footer sits at index authors.size(): with 3 authors, position 3 is type 2 and
        // positions 0 to 2 are type 1.
        if (showFooter && authors.size() == position) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof AuthorViewHolder) {
            final AuthorViewHolder holder = (AuthorViewHolder) viewHolder;
            final Author authorObj = authors.get(position);


            // Highlighting only applies when the portrait_only resource is false; otherwise the
            // background is left as the layout sets it.
            if (!context.getResources().getBoolean(R.bool.portrait_only)) {
                if (selectedPosition == position) {
                    holder.authorContainer.setBackgroundColor(context.getResources().getColor(R.color.color_item_author_list_selected));
                } else {
                    holder.authorContainer.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
                }
            }

            holder.authorName.setText(authorObj.getName());
            holder.authorDesignation.setText(authorObj.getDesignation());

            // Auto-selects the first author once: the session flag is cleared before the listener
            // is told, so later binds of row 0 skip this. performClick runs before this bind
            // attaches its own click listener below, so it fires whatever listener the container
            // already has.
            if (!context.getResources().getBoolean(R.bool.portrait_only) && SessionState.getInstance().isAutoSelectAuthor() && position == 0 && selectedPosition == 0) {
                SessionState.getInstance().setAutoSelectAuthor(false);
                listener.onAuthorIdChanged(authorObj.getAuthorId());
                listener.onAuthorNameChanged(authorObj.getName());
                holder.authorContainer.performClick();
            }

            // position and authorObj are captured for this bind; the listener is replaced each
            // time the holder is rebound.
            holder.authorContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sessionHelper.isNetworkAvailable()) {
                        // Storing the position and rebinding every row moves the highlight from
                        // the old row to the new one before the click is handled.
                        selectedPosition = position;
                        notifyDataSetChanged();
                        onAuthorClick(authorObj, holder);
                    } else {
                        HelperUtils.showSnackbar(holder.authorContainer, context.getString(R.string.msg_no_internet_connection), Color.parseColor("#dd8b3a"), Color.WHITE);
                    }
                }
            });

            // Shows the profile drawable while loading and loads a half-size thumbnail first. Both
            // callbacks hide the spinner, and returning false lets Glide still handle the result
            // itself.
            Glide.with(context).load(authorObj.getImageUrl()).thumbnail(0.5f).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.profile).listener(new RequestListener<Drawable>() {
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
        // Type 1 is an author card and type 2 is the footer, matching getItemViewType.
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.authors_card, parent, false);
            return new AuthorViewHolder(itemView);
        } else if (viewType == 2) {
            View footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_empty_footer, parent, false);
            return new EmptyFooterViewHolder(footerView);
        }
        return null;
    }

    /**
     * Checks the network again and takes one of three paths. In portrait_only mode it opens
     * AuthorDetailsActivity with the id and name as extras. Otherwise it notifies the listener and
     * records two actions. Without a network it shows a snackbar.
     */
    public void onAuthorClick(Author authorObj, AuthorViewHolder holder) {
        if (sessionHelper.isNetworkAvailable() && context.getResources().getBoolean(R.bool.portrait_only)) {
            Intent i = new Intent(context, AuthorDetailsActivity.class);
            i.putExtra("AUTHOR_ID", authorObj.getAuthorId());
            i.putExtra("AUTHOR_NAME", authorObj.getName());
            context.startActivity(i);
        } else if (sessionHelper.isNetworkAvailable()) {
            listener.onAuthorIdChanged(authorObj.getAuthorId());
            listener.onAuthorNameChanged(authorObj.getName());
            HelperUtils.recordAction(context, "authorDetails");
            HelperUtils.recordAction(context, "authorArticle");
        } else {
            HelperUtils.showSnackbar(holder.authorContainer, context.getString(R.string.msg_no_internet_connection), Color.parseColor("#dd8b3a"), Color.WHITE);
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Footer row; binding sets it INVISIBLE so it keeps its space but shows nothing.
     */
    private class EmptyFooterViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout footerLayout;

        public EmptyFooterViewHolder(View itemView) {
            super(itemView);
            footerLayout = (LinearLayout) itemView.findViewById(R.id.empty_footer_root_view_ll);
        }
    }

    public interface AuthorListener {
        void onAuthorNameChanged(String name);

        void onAuthorIdChanged(String authorId);
    }

    /**
     * Looks up the card's views once per inflated layout so binding does not search the view tree
     * again.
     */
    public class AuthorViewHolder extends RecyclerView.ViewHolder {
        public final TextView authorName;
        public final TextView authorDesignation;
        public final ImageView thumbnail;
        public final ProgressBar progressBar;
        private final RelativeLayout authorContainer;

        public AuthorViewHolder(View view) {
            super(view);
            authorName = (TextView) view.findViewById(R.id.author_name);
            authorDesignation = (TextView) view.findViewById(R.id.author_designation);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            progressBar = (ProgressBar) view.findViewById(R.id.progress);
            authorContainer = (RelativeLayout) view.findViewById(R.id.lyt_author_parent);
            // Throws ClassCastException if the context that inflated the view does not implement
            // AuthorListener.
            listener = (AuthorListener) view.getContext();
        }
    }
}
