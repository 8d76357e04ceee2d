/*
 * Shows a searchable, flat view of the folder rows held by a FoldersAdapter, listing only the rows
 * whose names contain the typed text. Each row's collapsed flag doubles as a visibility mark: the
 * filter sets it false for matches, and getCount, getItem, getItemId and getView skip rows by that
 * flag. They turn a visible position into an index in the full row list, which is also the index
 * used with the data source. Tapping a result clears the search box and scrolls the main list to
 * the folder. It then either returns the folder to the calling activity or hands it to the data
 * source's listener.
 */
package com.ixreto.android.uem2.folders.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixreto.R;
import com.ixreto.android.uem2.application.rest.response.ExchangeFolderIsolatedNode;
import com.ixreto.android.uem2.application.rest.response.ExchangeFoldersResponse;
import com.ixreto.android.uem2.application.ui.ListViewWithFixedPosition;
import com.ixreto.msa.v3.application.presentation.extras.ResultKeys;
import com.ixreto.msa.v3.application.presentation.views.activities.ConnectableActivity;

import java.util.List;

public class FolderSearchAdapter extends BaseAdapter implements Filterable {

  /**
   * The holder is stored as the row view's tag, and the click handler reads isolatedNode from it,
   * so it must be refreshed on every bind.
   */
  public static class FolderViewHolder {

    public TextView nameView;
    public TextView locationView;
    public ExchangeFolderIsolatedNode isolatedNode;
  }

  private Context context;
  /**
   * Full row list mirrored from the data source; indices here match dataSource.getItem indices,
   * and collapsed true means hidden from the results.
   */
  private List<FoldersAdapter.FolderRow> folders = null;
  private FoldersAdapter dataSource = null;

  private FolderFilter filter;

  private ListView listView;

  /**
   * Starts with every row hidden, so the list stays empty until the filter runs with non-empty
   * text.
   */
  public FolderSearchAdapter(Context context, ListView listView, FoldersAdapter source) {
    this.context = context;
    this.listView = listView;
    dataSource = source;
    setFolders(this.dataSource.getRowsCopy());
    this.filter = new FolderFilter();
  }

  /**
   * Takes a full-list index. With Inbox at level 0, Projects at level 1 and Drafts at level 2 in
   * rows 0 to 2, index 2 stops the loop at row 1 because 2 > 1. Recursion then yields "Inbox >
   * Projects", giving "Inbox > Projects > Drafts". Out-of-range indices give "".
   */
  private String buildFolderPath(int position) {
    String path = "";
    if (position >= 0 && position < folders.size()) {
      if (folders.get(position).level == 0) {
        path = dataSource.getItem(position).getName();
      } else {
        int parent = position - 1;
        // Walks back to the nearest earlier row with a lower level; the parent > 0 bound makes row
        // 0 the fallback parent.
        while (parent > 0 && folders.get(position).level <= folders.get(parent).level) {
          parent--;
        }
        String parentPath = buildFolderPath(parent);
        if (parentPath != null && parentPath.length() > 0) {
          parentPath += " > ";
          path = parentPath + dataSource.getItem(position).getName();
        } else {
          path = dataSource.getItem(position).getName();
        }
      }
    }
    return path;
  }

  /**
   * Maps a visible position to the full-list index of the position-th non-collapsed row. Flags
   * hidden, shown, hidden, shown with position 1 return 3. When no visible row has that position,
   * the result is folders.size().
   */
  private int toListIndex(int position) {
    // Starts at -1 so the first visible row becomes visible position 0.
    int normalizedPosition = -1;
    int result = 0;
    for (result = 0; result < folders.size(); result++) {
      if (!folders.get(result).collapsed) {
        normalizedPosition++;
      }
      if(normalizedPosition == position) {
        break;
      }
    }
    return result;
  }

  private void setFolders(List<FoldersAdapter.FolderRow> folders) {
    this.folders = folders;
    for (FoldersAdapter.FolderRow folder : this.folders) {
      // Hides every row so nothing is listed before a search.
      folder.collapsed = true;
    }
    notifyDataSetChanged();
  }

  @Override
  public ExchangeFoldersResponse getItem(int position) {
    return dataSource.getItem(toListIndex(position));
  }

  @Override
  public int getCount() {
    int count = 0;
    if (folders == null) {
      return 0;
    }
    for (FoldersAdapter.FolderRow item : folders) {
      // Only shown rows count, matching the numbering used by toListIndex.
      count += item.collapsed ? 0 : 1;
    }
    return count;
  }

  @Override
  public Filter getFilter() {
    return filter;
  }

  @Override
  public long getItemId(int position) {
    return toListIndex(position);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    FolderViewHolder holder;
    View rowView = convertView;

    if (rowView == null) {
      LayoutInflater inflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      rowView = inflater.inflate(R.layout.folders_list_search_row, parent, false);
      holder = new FolderViewHolder();

      holder.nameView = (TextView) rowView.findViewById(R.id.uem_folders_search_row_name);
      holder.locationView = (TextView) rowView.findViewById(R.id.uem_folders_search_row_location);
      rowView.setTag(holder);
    } else {
      holder = (FolderViewHolder) rowView.getTag();
    }

    // Both lookups go through toListIndex because position counts visible rows only, while the
    // data source and buildFolderPath take full-list indices.
    ExchangeFoldersResponse folder = dataSource.getItem(toListIndex(position));
    if (folder != null) {
      holder.nameView.setText(folder.getName(dataSource.getUserName()));
      holder.locationView.setText(buildFolderPath(toListIndex(position)));
      // Stored so the click handler, which receives only the row view, knows which folder the row
      // currently shows.
      holder.isolatedNode = folder.getIsolatedNode();

      // A new listener is attached on every bind, replacing the previous one.
      rowView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          if (v.getTag() instanceof FolderViewHolder) {
            FolderViewHolder searchHolder = (FolderViewHolder) v.getTag();
            // hide keyboard
            InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            // clear the search text
            if (listView.getParent() instanceof LinearLayout) {
              // Relies on the search EditText and the main folder list being siblings of this list
              // inside a LinearLayout; otherwise clearing and scrolling are skipped.
              EditText searchText = (EditText) ((LinearLayout) listView.getParent())
                  .findViewById(R.id.uem_folders_search_text);
              searchText.setText("");

              // select the found item in the list
              int position = dataSource.selectById(searchHolder.isolatedNode.getId());
              ListViewWithFixedPosition fldList = (ListViewWithFixedPosition) ((LinearLayout) listView
                  .getParent()).findViewById(R.id.uem_folders_list);
              // selectById returns the folder's position in the main list, which is then scrolled
              // into place.
              fldList.snapToPosition(position);
            }
            // Both finishing branches cast the context to ConnectableActivity, so these paths need
            // the adapter built with such an activity.
            if (dataSource.isSingleSelect()) {
              // there is a calling Activity which has to be finished
              Bundle b = new Bundle();
              if (searchHolder.nameView.getText() != null) {
                b.putString("folderName", searchHolder.nameView.getText().toString());
              }
              b.putString("token", searchHolder.isolatedNode.getId());
              Intent returnIntent = new Intent();
              returnIntent.putExtra(ResultKeys.smartTagsKey, b);
              ((ConnectableActivity) context).setResult(Activity.RESULT_OK, returnIntent);
              ((ConnectableActivity) context).finish();
            } else if (dataSource.getListener() == null) {
              // return the selected folder to the calling activity and finish it
              Bundle b;
              // Reuses the data source's bundle when present, so its existing extras travel back
              // with the result.
              if (dataSource.getBundle() == null) {
                b = new Bundle();
              } else {
                b = dataSource.getBundle();
              }
              b.putParcelable("selectedExchangeFolder", searchHolder.isolatedNode);
              b.putString("folderName", searchHolder.isolatedNode.getName());
              Intent returnIntent = new Intent();
              returnIntent.putExtra(ResultKeys.archiveFoldersKey, b);
              ((ConnectableActivity) context).setResult(Activity.RESULT_OK, returnIntent);
              ((ConnectableActivity) context).finish();
            } else {
              // hand the selected folder to the data source's listener
              dataSource.getListener().onAction(searchHolder.isolatedNode);
            }
          }

        }
      });
    }
    return rowView;
  }

  /**
   * Per the Android Filter contract, performFiltering runs on a worker thread and publishResults
   * on the UI thread.
   */
  private class FolderFilter extends Filter {

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {

      FilterResults results = new FilterResults();

      // Each pass sets the flags on a fresh row list taken from the data source.
      List<FoldersAdapter.FolderRow> origList = dataSource.getRowsCopy();
      int matches = 0;
      // Do a case insensitive search.
      if (constraint == null || constraint.length() == 0) {
        // Null or empty text hides all rows, so the list shows nothing and getCount returns zero.
        if (origList != null) {
          for (FoldersAdapter.FolderRow item : origList) {
            item.collapsed = true;
          }
        }
      } else {

        for (int i = 0; i < origList.size(); i++) {
          // Rows beyond the data source's current count, or without a name, stay hidden.
          if (i < dataSource.getCount()) {
            ExchangeFoldersResponse folder = (ExchangeFoldersResponse) dataSource.getItem(i);
            if (folder != null && folder.getName() != null) {

              // Compare upper case strings.
              String str = folder.getName().toUpperCase();
              // Upper-casing both sides makes the substring test case-insensitive, so "inb"
              // matches "Inbox".
              String filterStr = constraint.toString().toUpperCase();
              if (str.contains(filterStr)) {
                origList.get(i).collapsed = false;
                matches++;
              } else {
                origList.get(i).collapsed = true;
              }
            } else {
              origList.get(i).collapsed = true;
            }
          } else {
            origList.get(i).collapsed = true;
          }
        }

      }
      // Set results model.
      results.values = origList;
      // Holds only the match count; getCount recomputes visibility from the flags anyway.
      results.count = matches;
      return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      if (folders != null) {
        // Empties the previous list before the filtered list takes its place.
        folders.clear();
      }
      folders = (List<FoldersAdapter.FolderRow>) results.values;
      notifyDataSetChanged();
      if (dataSource != null) {
        dataSource.notifyDataSetChanged();
      }
    }
  }

}
