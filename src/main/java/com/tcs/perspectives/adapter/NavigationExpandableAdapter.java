/*
 * Backs the navigation drawer's expandable menu: groups are the children map's keys in insertion
 * order, and each group's children are Tag entries shown by their menu text. Group rows show an
 * expand arrow only when the group has children. Tapping a child while online resets the footer
 * entries' alpha, clears the logged-in flag and opens an IndustriesListFragment for that tag. It
 * then closes the drawer or the side panel depending on the portrait_only resource. groupNames is
 * built once, so keys added to the map later do not appear as groups.
 */
package com.tcs.perspectives.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.tcs.perspectives.MyApplication;
import com.tcs.perspectives.R;
import com.tcs.perspectives.activity.InFocusActivity;
import com.tcs.perspectives.author.IndustriesListFragment;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.helper.SessionState;
import com.tcs.perspectives.model.MenuGroup;
import com.tcs.perspectives.model.Tag;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class NavigationExpandableAdapter extends BaseExpandableListAdapter {
  private static final String TAG = NavigationExpandableAdapter.class.getSimpleName();

  private final Context context;
  /**
   * Keys are group titles; the LinkedHashMap's insertion order becomes the group order.
   */
  private final LinkedHashMap<String, ArrayList<Tag>> childrenByGroup;
  /**
   * Snapshot of the keys taken in the constructor; every position-to-title lookup goes through
   * this list.
   */
  private final List<String> groupNames;
  private final ExpandableListView expandableListView;
  private final DrawerLayout drawerLayout;
  private final HelperUtils connectivityHelper;
  private final LinearLayout footerLayout;
  private final RelativeLayout sidePanel;
  /**
   * Keyed by the same group titles as childrenByGroup; a child tap reads the group's id from it,
   * so each title needs an entry here.
   */
  private final LinkedHashMap<String, MenuGroup> menuGroups;

  public NavigationExpandableAdapter(
      Context ctx,
      LinkedHashMap<String, ArrayList<Tag>> children,
      ExpandableListView elv,
      DrawerLayout dl,
      LinearLayout footerLayout,
      RelativeLayout side_panel,
      LinkedHashMap<String, MenuGroup> menuGroups) {
    this.context = ctx;
    this.childrenByGroup = children;
    this.menuGroups = menuGroups;
    this.groupNames = new ArrayList<>(children.keySet());
    this.expandableListView = elv;
    this.drawerLayout = dl;
    this.connectivityHelper = new HelperUtils(ctx);
    this.footerLayout = footerLayout;
    this.sidePanel = side_panel;
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    // Position to title via groupNames, then title to child list: with keys [A, B], group 1 reads
    // childrenByGroup.get("B").get(childPosition).
    return childrenByGroup.get(groupNames.get(groupPosition)).get(childPosition);
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    // Ids are plain positions, consistent with hasStableIds returning false.
    return childPosition;
  }

  @Override
  public View getChildView(
      final int groupPosition,
      final int childPosition,
      boolean isLastChild,
      View convertView,
      ViewGroup parent) {
    final Tag tag = (Tag) this.getChild(groupPosition, childPosition);
    final String menuTitle = tag.getMenu();

    String groupTitle = (String) this.getGroup(groupPosition);
    // Runs each time a child row is built, so the count and title announcement fires once per
    // child view produced.
    drawerLayout.announceForAccessibility(
        "Total"
            + String.valueOf(getChildrenCount(groupPosition))
            + "items under"
            + groupTitle);
    // Reuses a recycled row when given one; inflating with a null parent means the root layout
    // params from the XML are not applied.
    if (convertView == null) {
      LayoutInflater infalInflater =
          (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = infalInflater.inflate(R.layout.list_item, null);
    }

    TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);
    LinearLayout linnChild = (LinearLayout) convertView.findViewById(R.id.linn_child);

    txtListChild.setText(menuTitle);

    linnChild.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Offline taps close whichever panel is in use and show a snackbar, then return before
            // any footer, session or fragment change.
            if (!connectivityHelper.isNetworkAvailable()) {
                if (context.getResources().getBoolean(R.bool.portrait_only)) {
                    drawerLayout.closeDrawer(expandableListView);
                }else{
                    drawerLayout.closeDrawer(sidePanel);
                }
              HelperUtils.showSnackbar(
                  drawerLayout,
                  context.getString(R.string.msg_no_internet_connection),
                  context.getResources().getColor(R.color.snackbarBackGround),
                  context.getResources().getColor(R.color.white));
              return;
            }

            // The home entry is only touched in portrait-only configurations, while the other
            // three footer entries are reset on every online tap.
            if (context.getResources().getBoolean(R.bool.portrait_only)) {
                footerLayout.setVisibility(View.VISIBLE);
                View home = footerLayout.findViewById(R.id.navigation_footer_home_ll);
                home.setAlpha(1.0f);
            }
            View for_you = footerLayout.findViewById(R.id.navigation_footer_for_you_ll);
            for_you.setAlpha(1.0f);
            View most_popular = footerLayout.findViewById(R.id.navigation_footer_most_popular_ll);
            most_popular.setAlpha(1.0f);
            View reading_list = footerLayout.findViewById(R.id.navigation_footer_reading_list_ll);
            reading_list.setAlpha(1.0f);

            MyApplication.getInstance().setLoggedIn(false);

            Fragment fragment = new IndustriesListFragment();
            // The group's id comes from menuGroups under this group's title; a missing entry
            // throws NullPointerException here.
            openFragment(fragment, menuTitle, tag, menuGroups.get(groupNames.get(groupPosition)).getId());

            if (context.getResources().getBoolean(R.bool.portrait_only)) {
                drawerLayout.closeDrawer(expandableListView);
            } else {
                drawerLayout.closeDrawer(sidePanel);
            }

      }
    });

    return convertView;
  }

  /**
   * Checks the network again, then sets the action bar title, stores the selection in SessionState
   * and replaces the content frame with the fragment on the back stack, so Back returns to the
   * previous screen. The context must be an InFocusActivity or the casts throw.
   */
  private void openFragment(Fragment fragment, String title, Tag tag, String menuGroupId) {
    if (connectivityHelper.isNetworkAvailable()) {
      // The only caller, getChildView, passes a new instance, so the logging branch is not reached
      // from there.
      if (fragment != null) {
        ((InFocusActivity) context).getSupportActionBar().setTitle(title);
        // SessionState is written before commit(), which only schedules the transaction, so the
        // values are in place before the fragment is attached.
        SessionState.setTagId(tag.getTagId());
        SessionState.setMenuGroupId(menuGroupId);
        SessionState.setMenuTitle(title);

        FragmentTransaction transaction = ((InFocusActivity) context).getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.addToBackStack(null);
        transaction.commit();

        HelperUtils.recordAction(context, title);
      } else {
        Log.e(TAG, "Error in creating fragment");
      }
    } else {
      HelperUtils.showSnackbar(
          drawerLayout,
          context.getString(R.string.msg_no_internet_connection),
          context.getResources().getColor(R.color.snackbarBackGround),
          context.getResources().getColor(R.color.white));
    }
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    return this.childrenByGroup.get(groupNames.get(groupPosition)).size();
  }

  @Override
  public Object getGroup(int groupPosition) {
    return this.groupNames.get(groupPosition);
  }

  @Override
  public int getGroupCount() {
    return this.groupNames.size();
  }

  @Override
  public long getGroupId(int groupPosition) {
    return groupPosition;
  }

  @Override
  public View getGroupView(
      int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    String headerTitle = (String) this.getGroup(groupPosition);

    if (convertView == null) {
      LayoutInflater infalInflater =
          (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = infalInflater.inflate(R.layout.list_group, null);
    }

    TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
    ImageView imageView = (ImageView) convertView.findViewById(R.id.group_indicator);
    imageView.setVisibility(
        this.getChildrenCount(groupPosition) > 0 ? View.VISIBLE : View.GONE);

    // Expansion state is read from the list view rather than from the isExpanded argument.
    imageView.setImageResource(
        expandableListView.isGroupExpanded(groupPosition)
            ? R.drawable.ic_arrow_drop_down_reverse
            : R.drawable.ic_arrow_drop_down);

    lblListHeader.setText(headerTitle);

    return convertView;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }
}
