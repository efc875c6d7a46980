/*
 * Generic RecyclerView adapter over a list: the view type is ignored and creation goes to
 * createViewHolder, while onBindViewHolder looks up the item at the position and hands it to
 * bindItem.
 */
package com.tcs.perspectives.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public abstract class AbstractListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * Held by reference, so changes the caller makes are seen by getItemCount and binding.
   */
  private ArrayList<T> items;

  public AbstractListAdapter(Context context, ArrayList<T> items) {
    this.items = items;
  }



  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createViewHolder(parent);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindItem(holder, this.items.get(position));
  }

  public abstract RecyclerView.ViewHolder createViewHolder(ViewGroup parent);

  public abstract void bindItem(RecyclerView.ViewHolder holder, T item);

  @Override
  public int getItemCount() {
    return this.items.size();
  }
}
