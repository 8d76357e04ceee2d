/*
 * Shows a tree of mail folders as an indented list whose rows expand and collapse, and delivers
 * the folder picked with a row's action button. Folders are appended depth-first, both as adapter
 * items and as FolderRow entries holding a level and a collapsed flag, so both share indexes. A
 * row is visible when it is not collapsed and is at most one level below the last visible row.
 * getCount (outside flat mode), rowIndexFor, visibleSelectedIndex and updateScrollOffset repeat
 * that scan to convert between visible positions and row indexes. A pick is either returned as the
 * hosting activity's result or passed to a FolderActionListener.
 */
package com.ixreto.android.uem2.folders.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixreto.R;
import com.ixreto.android.uem2.application.rest.response.ExchangeFolderIsolatedNode;
import com.ixreto.android.uem2.application.rest.response.ExchangeFoldersResponse;
import com.ixreto.android.uem2.application.rest.response.SmartFolderResponse;
import com.ixreto.android.uem2.application.utils.ImageUtils;
import com.ixreto.msa.v3.application.presentation.extras.ResultKeys;
import com.ixreto.msa.v3.application.presentation.views.activities.ConnectableActivity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter for displaying folders as a tree, with the indentation displayed via padding.
 */
public class FoldersAdapter extends ArrayAdapter<ExchangeFoldersResponse> {
   /**
    * Cached views of one list row, stored as the row view's tag. position is the row index, not
    * the visible position, of the folder last bound to it.
    */
   public static class ViewHolder {
      public TextView titleView;
      public TextView actionView;
      public int position;
   }

   /**
    * Rank of each well-known folder type for sorting. It is static and is filled by every
    * FolderComparator constructor with the same values.
    */
   private final static Map<String, Integer> WELL_KNOWN_ORDER = new HashMap<String, Integer>();
   private final FolderComparator             folderComparator;
   /**
    * Maps a parent folder id to its MAIL child folders. It is rebuilt by setFolders and read by
    * loadChildren.
    */
   private HashMap<String, List<SmartFolderResponse>> childrenByParentId = new HashMap<String, List<SmartFolderResponse>>();
   /**
    * One entry per adapter item, in the same order, so rows.get(i) describes getItem(i).
    */
   private ArrayList<FolderRow>               rows      = null;
   /**
    * Horizontal offset computed by updateScrollOffset from the deepest visible level and read
    * through getScrollOffset.
    */
   private int                                indentOffset = 0;
   /**
    * Set by setFolders. It changes the initial collapse rule, the result the action button
    * returns, and whether the first row shows its action.
    */
   private boolean                            singleSelect = false;
   /**
    * Row index, not visible position, of the highlighted folder; -1 means none.
    */
   private int                                selectedPosition;
   private String                              userName;
   /**
    * Icon width plus padding of the last bound row, measured in getView. It stays 0 until a row
    * has been bound, and centerOffset uses whatever value it holds.
    */
   private int                                indentStep = 0;
   /** Allows delivering the selection of folders back to the caller. */
   private Bundle bundle = null;
   private FolderActionListener listener = null;
   /**
    * When true, getCount counts every item, whatever the collapsed rows.
    */
   private boolean                            flat;

   /**
    * The row of a list
    *
    */
   public class FolderRow implements Cloneable {
      /**
       * Depth in the tree, 0 for root folders.
       */
      public int       level;
      /**
       * Hides this row itself. The row's own flag says nothing about its children, whose flags are
       * toggled separately.
       */
      public boolean   collapsed;

      /**
       * Create a new row
       *
       * @param collapsed true if collapsed
       * @param level the indent level
       */
      public FolderRow(boolean collapsed, int level) {
         this.level = level;
         this.collapsed = collapsed;
      }

      /** Toggle the collapsed state */
      public void toggle() {
         collapsed = !collapsed;
      }
   }

   /**
    * Create a new folder Adapter
    *
    * @param context the activity context
    * @param userName the user name
    */
   public FoldersAdapter(Context context, String userName) {
      super(context, R.layout.folders_list_row_v2);
      rows = new ArrayList<FolderRow>();
      selectedPosition = -1;
      this.userName = userName;
      folderComparator = new FolderComparator(userName);
   }

   /**
    * Create a new folder Adapter
    *
    * @param context the activity context
    * @param userName the user name
    * @param bundle the bundle data structure
    */
   public FoldersAdapter(Context context, String userName, Bundle bundle) {
      this(context, userName);
      this.bundle = bundle;
   }

   /**
    * Create a new folder Adapter
    *
    * @param context the activity context
    * @param userName the user name
    * @param listener the list action listener
    */
   public FoldersAdapter(Context context, String userName, FolderActionListener listener) {
      this(context, userName);
      this.listener = listener;
   }

   /**
    * Returns 0 while the indent fits, checked at a fixed 60dp per level against the screen width;
    * otherwise it returns a negative shift that brings that level's indent to mid screen. For
    * example, on a 1080px screen at 3x density, level 7 gives 1260px, which exceeds the width, and
    * with an indentStep of 102 the result is -(714 - 540) = -174.
    */
   private int centerOffset(int offset) {
      int screenWidth = ImageUtils.getScreenWidth(getContext());

      int indentOffset = offset * ImageUtils.dpToPixels(getContext(),60);
      if (indentOffset > screenWidth) {
         indentOffset = (offset * indentStep - screenWidth / 2) * -1;
      } else {
         indentOffset = 0;
      }
      return indentOffset;
   }

   /**
    * Maps a visible position to a row index by counting visible rows until the count reaches
    * position. For levels 0,1,2,1 with only the level-2 row collapsed, positions 0,1,2 map to rows
    * 0,1,3. A position past the last visible row returns rows.size().
    */
   private int rowIndexFor(int position) {
      int index = -1;
      int maxLevel = 0;
      int row;
      for(row = 0; row < rows.size(); row++){
         if(!rows.get(row).collapsed && maxLevel + 1 >= rows.get(row).level) {
            index++;
            maxLevel = rows.get(row).level;
         }
         if(index == position) {
            break;
         }
      }
      return row;
   }

   /**
    * Inverse of rowIndexFor for selectedPosition: counts visible rows up to and including that
    * row. If the selected row is hidden, the result is the last visible row before it. For -1 no
    * row matches, so the index of the last visible row is returned.
    */
   private int visibleSelectedIndex(){
      int selectedPosition = this.selectedPosition;
      if(selectedPosition >= rows.size())
         return -1;
      int index = -1;
      int maxLevel = 0;

      for(int row = 0; row < rows.size(); row++){
         if(!rows.get(row).collapsed && maxLevel + 1 >= rows.get(row).level) {
            index++;
            maxLevel = rows.get(row).level;
         }
         if(row == this.selectedPosition){
            break;
         }
      }
      return index;
   }

   /**
    * Set the folders in the list. Only mail folders are used; folders without a parent become the root folders.
    *
    * @param folders the set folders
    */
   public void setFolders(List<SmartFolderResponse> folders){
      // Set before any rows are built, because addFolderWithChildren reads this flag to choose the
      // collapse rule.
      singleSelect = true;
      if (childrenByParentId != null && folders != null) {
         // Only the child map is reset. Rows and adapter items from earlier calls remain, and new
         // roots are appended after them.
         childrenByParentId.clear();
         for (SmartFolderResponse child : folders) {
            if (child != null && "MAIL".equals(child.getType())) {
               // Folders without a parent id are roots and are handled in the second pass.
               if (child.getParentId() == null || "".equals(child.getParentId()))
                  continue;
               List<SmartFolderResponse> childList = childrenByParentId.get(child.getParentId());
               if (childList == null) {
                  childList = new ArrayList<SmartFolderResponse>();
               }
               childList.add(child);
               childrenByParentId.put(child.getParentId(), childList);
            }
         }
      }

      if (folders != null && folders.size() > 0 ) {
         List<ExchangeFoldersResponse> rootFolders = new ArrayList<ExchangeFoldersResponse>();
         for (SmartFolderResponse parentFolder : folders) {
            if (parentFolder != null && "MAIL".equals(parentFolder.getType())) {
               if (parentFolder.getParentId() != null && !"".equals(parentFolder.getParentId())) {
                  continue;
               }
               ExchangeFoldersResponse rootFolder = new ExchangeFoldersResponse();
               rootFolder.setName(parentFolder.getName());
               rootFolder.setSubLevel(0);
               rootFolder.setId(parentFolder.getId());
               rootFolder.setSubFolders(new ArrayList<ExchangeFoldersResponse>());
               // Builds the whole subtree from childrenByParentId, which the first pass has
               // already filled.
               if (parentFolder.isHasChildren()) {
                  loadChildren(rootFolder);
               }
               rootFolders.add(rootFolder);
            }
         }
         addRootFolders(rootFolders);
      }
   }

   /**
    * Add a folder and its sub folders to the list, with each row collapsed or not depending on its level
    *
    * @param position the position of the folder
    * @param folder the folder to add
    * @param subLevel the indent level of the folder
    */
   public void addFolderWithChildren(int position, ExchangeFoldersResponse folder, int subLevel) {
      // In single-select mode only root rows start visible; otherwise levels 0 and 1 start
      // expanded and deeper rows collapsed.
      if(singleSelect || subLevel > 1)
         if(singleSelect && subLevel == 0) {
            rows.add(new FolderRow(false, subLevel));
         } else {
            rows.add(new FolderRow(true, subLevel));
         }
      else {
         rows.add(new FolderRow(false, subLevel));
      }
      folder.setSubLevel(subLevel);
      // Appending right after the matching rows.add keeps adapter items and rows index-aligned.
      add(folder);
      if (folder.haveSubFolders()) {
         subLevel++;
         // Children are sorted in place and added recursively, so a folder's subtree follows it in
         // pre-order.
         sortFolders(folder.getSubFolders());
         for (ExchangeFoldersResponse subFolder : folder.getSubFolders()) {
            position++;
            addFolderWithChildren(position, subFolder, subLevel);
         }
      }
   }

   /** {@inheritDoc} */
   @Override
   public int getCount() {
      // Outside flat mode the visibility rule applies. For levels 0,1,2 with the level-1 row
      // collapsed the count is 1, since the level-2 row is more than one level below the last
      // visible row.
      if(flat)
         return super.getCount();
      int count = 0;
      int maxLevel = 0;
      for(FolderRow row: rows) {
         if (row.collapsed)
            continue;
         if (maxLevel + 1 < row.level)
            continue;
         count++;
         maxLevel = row.level;
      }

      return count;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      View rowView = convertView;
      ViewHolder viewHolder = null;
      if(rowView == null){
         LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         rowView = inflater.inflate(R.layout.folders_list_row_v2, parent, false);
         viewHolder = new ViewHolder();
         viewHolder.titleView = (TextView) rowView.findViewById(R.id.uem_folders_row_item);
         viewHolder.actionView = (TextView) rowView.findViewById(R.id.uem_folders_row_action);
         rowView.setTag(viewHolder);
      } else {
         viewHolder = (ViewHolder) rowView.getTag();
      }

      // position is a visible position and has to be converted to a row index before reading items
      // and rows.
      int index = rowIndexFor(position);

      if(rows.size() > index) {
         ExchangeFoldersResponse folder = getItem(index);
         if (folder != null) {
            viewHolder.position = index;
            viewHolder.titleView.setText(folder.getName(this.userName));
            // The icon depends on the next row. If none is deeper, the row is a leaf; a deeper
            // next row shows an open folder when it is not collapsed or is two or more levels
            // deeper, and a closed folder otherwise.
            if (index == rows.size() - 1) {
               viewHolder.titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.smarticon_off, 0, 0, 0);
            } else if(folder.getSubLevel() < rows.get(index + 1).level) {
               if(folder.getSubLevel() + 1 < rows.get(index + 1).level || !rows.get(index + 1).collapsed)
                  viewHolder.titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_open, 0, 0, 0);
                else {
                  viewHolder.titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_close, 0, 0, 0);
               }
            } else {
               viewHolder.titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.smarticon_off, 0, 0, 0);
            }

            int paddingPixels = ImageUtils.dpToPixels(getContext(),10);
            // The step is the icon width plus 10dp, so a level-2 row with a 72px icon and 30px
            // padding gets 2 * 102 + 30 = 234px of left padding. centerOffset reuses this step.
            indentStep = viewHolder.titleView.getCompoundDrawables()[0].getIntrinsicWidth() + paddingPixels;
            viewHolder.titleView.setPadding(indentStep * folder.getSubLevel() + + paddingPixels, paddingPixels, 0, paddingPixels);

            if (listener != null) viewHolder.actionView.setText(listener.getActionLabel());
            // The isolated node kept in the action view's tag is what the click handler returns or
            // passes on.
            viewHolder.actionView.setTag(folder.getIsolatedNode());
            viewHolder.actionView.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                  ViewHolder vh = null;
                  ViewParent parent = v.getParent();
                  // Only when the action view's parent is a RelativeLayout tagged with a
                  // ViewHolder is the row selected and the list redrawn.
                  if (parent instanceof RelativeLayout) {
                     Object tag = ((View) parent).getTag();
                     if (tag instanceof ViewHolder) {
                        vh = (ViewHolder) tag;
                        selectedPosition = vh.position;
                        notifyDataSetInvalidated();
                     }
                  }
                  Context context = getContext();
                  // Single-select returns the row title and the node id under smartTagsKey; if no
                  // ViewHolder was found, nothing is returned.
                  if (singleSelect) {
                     if (vh != null) {
                        Bundle bundle = new Bundle();
                        if (vh.titleView.getText() != null) {
                           bundle.putString("folderName",vh.titleView.getText().toString());
                        }
                        bundle.putString("token", ((ExchangeFolderIsolatedNode)v.getTag()).getId());
                        Intent intent = new Intent();
                        intent.putExtra(ResultKeys.smartTagsKey, bundle);
                        // The cast requires the adapter's context to be a ConnectableActivity.
                        ConnectableActivity activity = (ConnectableActivity)context;
                        activity.setResult(Activity.RESULT_OK, intent);
                        activity.finish();
                     }
                  } else {
                     // Without a listener, the node goes into the constructor's bundle (or a new
                     // one) under archiveFoldersKey and the activity finishes. With a listener,
                     // the node is only passed to onAction.
                     if (listener == null) {
                        Bundle b = bundle == null ? new Bundle() : bundle;
                        ExchangeFolderIsolatedNode isolatedNode = (ExchangeFolderIsolatedNode) v.getTag();
                        b.putParcelable("selectedExchangeFolder", isolatedNode);
                        b.putString("folderName", isolatedNode.getName());

                        Intent intent = new Intent();
                        intent.putExtra(ResultKeys.archiveFoldersKey, b);
                        ConnectableActivity activity = (ConnectableActivity) context;
                        activity.setResult(Activity.RESULT_OK, intent);
                        activity.finish();
                     }
                     else {
                        listener.onAction((ExchangeFolderIsolatedNode) v.getTag());
                     }
                  }
               }
            });
            // The highlight compares row indexes, the same kind of value that selectedPosition
            // holds.
            if (index == selectedPosition) {
               viewHolder.actionView.setTextColor(getContext().getResources().getColor(R.color.uem_folders_text_selected));
               rowView.setBackgroundResource(R.color.uem_folders_selected);
            } else {
               viewHolder.actionView.setTextColor(getContext().getResources().getColor(R.color.uem_folders_text_unselected));
               rowView.setBackgroundResource(android.R.color.white);
            }
            // In multi-select mode the first row shows no action.
            if (index == 0 && !singleSelect) {
               viewHolder.actionView.setVisibility(View.INVISIBLE);
            } else  {
               viewHolder.actionView.setVisibility(View.VISIBLE);
            }
         }
      }
      return rowView;
   }

   /**
    * Set the expanded level
    *
    * @param maxLevel the max level
    */
   public void setExpandedLevel(int maxLevel) {
      // Levels up to maxLevel become visible; for example, maxLevel 1 shows roots and their direct
      // children. The selection is cleared and the scroll offset recomputed from the new depth.
      if (rows == null || rows.size() == 0) return;
      for (FolderRow row : rows) {
         if (row.level <= maxLevel) {
            row.collapsed = false;
         } else {
            row.collapsed = true;
         }
      }
      updateScrollOffset();
      selectedPosition = -1;
      notifyDataSetChanged();
      notifyDataSetInvalidated();
   }

   /**
    * Builds the subtree of folder from childrenByParentId without recursion. ArrayDeque.pop takes
    * from the head while add appends at the tail, so folders are expanded breadth-first. Only
    * children flagged as having children get a sub-folder list and are queued, and folder itself
    * needs a non-null list. Every descendant gets the starting folder's level plus one;
    * addFolderWithChildren later overwrites that with the real depth.
    */
   public void loadChildren(ExchangeFoldersResponse folder) {
      Deque<ExchangeFoldersResponse> stack = new ArrayDeque<ExchangeFoldersResponse>();
      stack.add(folder);
      while (!stack.isEmpty()) {
         ExchangeFoldersResponse folderItem = stack.pop();
         if (childrenByParentId == null || !childrenByParentId.containsKey(folderItem.getId())) continue;
         List<SmartFolderResponse> children = childrenByParentId.get(folderItem.getId());
         if (children != null && children.size() > 0) {
            for (SmartFolderResponse child : children) {
               // Skips any child whose parent id does not match the folder being expanded.
               if (child.getParentId() == null || !child.getParentId().equals(folderItem.getId())) continue;
               ExchangeFoldersResponse childFolder = new ExchangeFoldersResponse();
               childFolder.setName(child.getName());
               childFolder.setId(child.getId());
               childFolder.setSubLevel(folder.getSubLevel() + 1);
               if (child.isHasChildren()) {
                  childFolder.setSubFolders(new ArrayList<ExchangeFoldersResponse>());
                  stack.add(childFolder);
               }
               folderItem.getSubFolders().add(childFolder);
            }
         }
      }
   }
   /** Expand all */
   public void expandAll() {
      if (rows == null || rows.size() == 0) return;
      for (FolderRow row : rows) {
         row.collapsed = false;
      }
      // Recomputed because expanding every row can deepen the deepest visible level.
      updateScrollOffset();
      selectedPosition = -1;
      notifyDataSetChanged();
      notifyDataSetInvalidated();
   }
   /**
    * Get the bundle of data
    *
    * @return the bundle
    */
   public Bundle getBundle() {
      return bundle;
   }
   /**
    * Interface used to pass data back to the calling activity.
    */
   public interface FolderActionListener {
      void onAction(ExchangeFolderIsolatedNode folder);
      int getActionLabel();
   }

   public FolderActionListener getListener() {
      return listener;
   }

   /**
    * Returns new FolderRow objects, so changes to the copy leave the adapter's rows untouched.
    */
   public List<FolderRow> getRowsCopy() {
      List<FolderRow> rowsCopy = new ArrayList<FolderRow>();
      for (FolderRow row : rows) {
         rowsCopy.add(new FolderRow(row.collapsed, row.level));
      }
      return rowsCopy;
   }

   String getUserName() {
      return userName;
   }

   /** Return the indent offset for centering */
   public int getScrollOffset() {
      return indentOffset;
   }

   /**
    * Return the indent offset given a position
    *
    * @param position the position
    *
    * @return the offset for the position
    */
   public int getIndentOffsetFor(int position) {
      if (rows == null) return 0;
      int offset = 0;
      int index = rowIndexFor(position);
      if (rows.size() > index) {
         int level = rows.get(index).level;
         // When the next row is deeper, the level is raised by one so the offset also leaves room
         // for the children; centerOffset then converts it to pixels.
         if (index + 1 < rows.size() && rows.get(index+1).level > level) level++;
         offset = centerOffset(level);
      }
      return offset;
   }

  /** Return the position among the visible rows of the current selectedPosition */
  public int getVisibleSelectedIndex() {
    return visibleSelectedIndex();
  }

  /**
    * In flat mode every item is counted, whatever the collapsed state of the rows.
    * @param flat true for flat mode
    */
   public void setFlatMode(boolean flat) {
      this.flat = flat;
   }

   /**
    * Toggle the expanded state of a position
    *
    * @param position the position
    *
    * @return true if any sub rows were toggled
    */
   public boolean toggleSubRows(int position) {
      if (rows == null || rows.size() == 0) return false;
      boolean found = false;
      // position is a visible position. The row index found becomes the selection and has to be
      // below rows.size(), which holds for any position below getCount().
      selectedPosition = rowIndexFor(position);
      int reference = rows.get(selectedPosition).level;
      // Flips each row exactly one level below the reference, up to the next row at the reference
      // level. Deeper rows keep their flags but stay hidden by the visibility rule while their
      // parent is collapsed. For levels 0,1,2,1,0 and position 0, rows 1 and 3 flip and the scan
      // stops at row 4.
      for(int row = selectedPosition + 1; row < rows.size(); row++){
         if(reference + 1 == rows.get(row).level) {
            rows.get(row).toggle();
            found = true;
         } else {
            if (reference == rows.get(row).level) break;
         }
      }
      notifyDataSetChanged();
      notifyDataSetInvalidated();
      return found;
   }

   /**
    * The value of the single select member
    *
    * @return true if single selection
    */
   public boolean isSingleSelect() {
      return singleSelect;
   }
   /**
    * Sorts a collection of the given folders based on folder type and name.
    *
    * @param folders the list of folders to sort.
    */
   public void sortFolders(List<ExchangeFoldersResponse> folders) {
      // Sorts the list in place with the comparator built for userName.
      Collections.sort(folders, folderComparator);
   }

   /** Update the scroll offset base upon the expanded row depths */
   public void updateScrollOffset() {
      int maxLevel = 0;
      int level = 0;
      // Applies the visibility rule and keeps the deepest visible level in level; for levels 0,1,2
      // all expanded it ends at 2.
      for (FolderRow row : rows) {
         if (row.collapsed) continue;
         if (maxLevel + 1 < row.level) continue;
         if (level < row.level) {
            level = row.level;
            maxLevel = row.level;
         } else {
            maxLevel = row.level;
         }
      }
      indentOffset = centerOffset(level);
   }

   /**
    * Adds a folder and its children, while preserving the hierarchy. It also sorts the folders so they are in an
    * expected order.
    *
    * @param newFolders a list of parent folders that need to be sorted and added.
    */
   public void addRootFolders(List<ExchangeFoldersResponse> newFolders) {
      // Roots are sorted in place before being appended, each at level 0 with its subtree
      // following it.
      sortFolders(newFolders);
      if (newFolders != null && newFolders.size() > 0 ) {
         for (ExchangeFoldersResponse folder : newFolders) {
            addFolderWithChildren(0,folder,0);
         }
      }
   }

   /**
    * Selects a folder by id and expands the rows leading to it. If the folder is not found it will return -1,
    * if no id is given it will return 0.
    *
    * @param    foldertoSelectId    Id of folder to select.
    *
    * @return the visible position of the selected folder
    */
   public int selectById(String foldertoSelectId) {
      // A null or empty id returns 0 and changes nothing. Otherwise a match expands its row and
      // the earlier rows on its path, and after the match each later row no deeper than the last
      // expanded level opens too. For levels 0,1,2,1 all collapsed and the id on row 2, rows 2, 1
      // and 0 open, then row 3, and visible index 2 is returned. With duplicate ids the last match
      // becomes the selection.
      int rowId = 0;
      int index = 0;
      if (foldertoSelectId != null && foldertoSelectId.length() > 0) {
         rowId  = -1;
         index = -1;
         int selectedLevel = -1;
         int selectedRow = -1;
         for(int row = 0; row < rows.size(); row++){
            if(getItem(row).getId().equals(foldertoSelectId)) {
               int level = rows.get(row).level;
               selectedRow = row;
               index++;
               rows.get(row).collapsed = false;
               // Walks back and expands every earlier row at or above the current depth, which
               // includes the ancestors and their earlier siblings.
               for(int rowPath = row - 1; rowPath >= 0; rowPath--) {
                  if (rows.get(rowPath).level <= level) {
                     index++;
                     rows.get(rowPath).collapsed = false;
                     level = rows.get(rowPath).level;
                  }
               }
               selectedLevel = rows.get(row).level;

            }
            if (selectedLevel >= 0 && rows.get(row).level <= selectedLevel) {
               rows.get(row).collapsed = false;
               selectedLevel = rows.get(row).level;
            }
         }
         // index is still -1 when no folder matched; then the selection is cleared and -1 is
         // returned.
         if(index >= 0) {
            selectedPosition = selectedRow;
            index = visibleSelectedIndex();
         } else {
            selectedPosition = -1;
         }
         updateScrollOffset();
         notifyDataSetInvalidated();
         rowId = index;
      }
      return rowId;
   }

   /**
    * Orders folders by well-known type rank, so INBOX at 100 precedes SENT_ITEMS at 300 because
    * 100 - 300 = -200. Ties are broken by case-insensitive name, with null names last. Folders
    * whose type is not in the map sort after ranked ones, and null folders after non-null ones.
    * Two unranked folders compare equal, so the stable Collections.sort keeps their input order.
    */
   private final class FolderComparator implements Comparator<ExchangeFoldersResponse> {
      private String userName;
      private FolderComparator(String userName){
         this.userName = userName;
         // Refills the shared static map each time a comparator is built, with the same values on
         // every call.
         WELL_KNOWN_ORDER.put("ROOT", 0);
         WELL_KNOWN_ORDER.put("INBOX", 100);
         WELL_KNOWN_ORDER.put("DRAFTS", 200);
         WELL_KNOWN_ORDER.put("SENT_ITEMS", 300);
         WELL_KNOWN_ORDER.put("DELETED_ITEMS", 400);
         WELL_KNOWN_ORDER.put("OTHER", 500);
         WELL_KNOWN_ORDER.put("OUTBOX", 600);
         WELL_KNOWN_ORDER.put("", 700);
      }

      @Override
      public int compare(ExchangeFoldersResponse lhs, ExchangeFoldersResponse rhs) {
         int result = 0;

         if(lhs != null) {
            if(rhs != null) {
               Integer lhsOrder = null;
               // A type name missing from the map leaves the order null, which places the folder
               // after all ranked ones.
               if (lhs.getNonNullWellKnowType() != null) { lhsOrder = WELL_KNOWN_ORDER.get(lhs.getNonNullWellKnowType());}
               Integer rhsOrder = null;
               if (rhs.getNonNullWellKnowType() != null) { rhsOrder = WELL_KNOWN_ORDER.get(rhs.getNonNullWellKnowType());}
               if(lhsOrder != null) {
                  if(rhsOrder != null) {
                     result = lhsOrder - rhsOrder;
                     if(result == 0) {
                        String lhsName = lhs.getName(this.userName);
                        String rhsName = rhs.getName(this.userName);
                        if(lhsName != null){
                           if(rhsName != null){
                              result = lhsName.compareToIgnoreCase(rhsName);
                           } else {
                              result = -1;
                           }
                        } else if(rhsName != null) {
                           result = 1;
                        }
                     }
                  } else {
                     result = -1;
                  }
               } else {
                  if(rhsOrder != null) {
                     result = 1;
                  }
               }
            } else {
               result = -1;
            }
         } else {
            if(rhs != null) {
               result = 1;
            }
         }
         return result;
      }
   }
}
