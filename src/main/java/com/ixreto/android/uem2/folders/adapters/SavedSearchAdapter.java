package com.ixreto.android.uem2.folders.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixreto.R;
import com.ixreto.android.uem2.application.rest.response.ExchangeFoldersResponse;
import com.ixreto.android.uem2.application.rest.response.SavedSearchResponse;
import com.ixreto.gesture.SwipeListener;
import com.ixreto.gesture.SwipeTouchListener;
import com.ixreto.search.criteria.SearchXmlBuilder;
import com.ixreto.search.criteria.XmlQuery;
import com.ixreto.search.format.SearchDescriber;
import com.ixreto.core.common.util.date.DateUtils.DateDisplayMode;
import com.ixreto.msa.v3.application.gui.view.util.adapter.SortedInsertHelper;

import java.io.IOException;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

/**
 * The <code>SavedSearch</code> adapter.
 */
public class SavedSearchAdapter extends ArrayAdapter<SavedSearchResponse> {

  /**
   * The ViewHolder definition
   *
   */
  public static class SavedSearchViewHolder {

    /**
     * Command buttons of one row. They are kept so that a click on one command can disable the
     * conflicting commands in the same row.
     */
    private View deleteView;
    private View editView;
    private View refineView;
    private View renameView;
    private View saveView;

    /**
     * Only the adapter creates holders, one per row view, in getView.
     */
    private SavedSearchViewHolder() {
      // hide the constructor
    }

    /**
     * @return the deleteView
     */
    public View getDeleteView() {
      return deleteView;
    }

    /**
     * @return the editView
     */
    public View getEditView() {
      return editView;
    }

    /**
     * @param deleteView the deleteView to set
     */
    private void setDeleteView(View deleteView) {
      this.deleteView = deleteView;
    }

    /**
     * @param editView the editView to set
     */
    private void setEditView(View editView) {
      this.editView = editView;
    }

    /**
     * @return the refineView
     */
    public View getRefineView() {
      return refineView;
    }

    /**
     * @return the renameView
     */
    public View getRenameView() {
      return renameView;
    }

    /**
     * @param refineView the refineView to set
     */
    private void setRefineView(View refineView) {
      this.refineView = refineView;
    }

    /**
     * @param renameView the renameView to set
     */
    private void setRenameView(View renameView) {
      this.renameView = renameView;
    }

    /**
     * @return the saveView
     */
    public View getSaveView() {
      return saveView;
    }

    /**
     * @param saveView the saveView to set
     */
    private void setSaveView(View saveView) {
      this.saveView = saveView;
    }
  }

  /**
   * The listener to the saved search rows' control events
   *
   */
  public static interface SavedSearchListener extends SwipeListener {

    /**
     * Child of the row's ViewFlipper shown for rows other than the selected one.
     */
    public int getDefaultChild();

    public Animation getInAnimation();

    public Animation getOutAnimation();

    /**
     * Flipper child shown for the row at getSelectedPosition.
     */
    public int getSelectedChild();

    public int getSelectedPosition();

    /**
     * Criteria keyed by saved search id. getView describes a row only when its id has an entry
     * here. addSearches writes into this map, so it must not be null there.
     */
    public Map<String, XmlQuery> getSearchCriteriaMap();

    public boolean isSaveAvailable();

    public void onDeleteRequested();

    public void onEditRequested();

    public void onRefineRequested();

    public void onRenameRequested();

    public void onSaveRequested(CharSequence shortDescription);
  }

  /**
   * The formatter up creating text descriptions from search models and filter/query objects
   */
  private final SearchDescriber formatter;

  /**
   * The map of folder names
   */
  private Map<String, Map<String, String>> folderNames = new TreeMap<String, Map<String, String>>();

  /**
   * The in animation
   */
  private final Animation slideInAnimation;

  /**
   * The out animation
   */
  private final Animation slideOutAnimation;

  /**
   * The swipe touch listener to transform swipe gestures to click on buttons.
   */
  private final OnTouchListener swipeListener;

  /**
   * The listener to actions preformed inside the saved search rows
   */
  private SavedSearchListener listener;

  /**
   * The click listener to handle the 'Refine' command
   */
  private final OnClickListener refineClickListener;

  /**
   * The click listener to handle the 'Save' command
   */
  private final OnClickListener saveClickListener;

  /**
   * The click listener to handle the 'Edit' command
   */
  private final OnClickListener editClickListener;

  /**
   * The click listener to handle the 'Rename' command
   */
  private final OnClickListener renameClickListener;

  /**
   * The click listener to handle the 'Delete' command
   */
  private final OnClickListener deleteClickListener;

  /**
   * <code>ArrayAdapter</code> constructor with initialization.
   *
   * @param context The {@link Context} to use when inflating the layout.
   * @param item The {@link SavedSearchListener} to notify of the rows' commands.
   */
  public SavedSearchAdapter(Context context, SavedSearchListener item) {
    // getView inflates the row itself; this resource only supplies ArrayAdapter's default.
    super(context, R.layout.search_saved_list_row);

    // store the container listener
    listener = item;

    // create accessories required to format the search descriptions
    formatter = new SearchDescriber(context);

    // create Animation objects.
    slideInAnimation = AnimationUtils.loadAnimation(context, R.anim.search_saved_row_swipe_from_right_instant);
    slideOutAnimation = AnimationUtils.loadAnimation(context, R.anim.search_saved_row_swipe_to_left_instant);

    // setup swipe listener
    swipeListener = new SwipeTouchListener(item, null);

    // setup command click listeners
    refineClickListener = new OnClickListener() {

      @Override
      public void onClick(View v) {
        if (v != null) {
          v.setEnabled(false);
          v.setOnClickListener(null);
          if (v.getParent() != null && v.getParent().getParent() instanceof View) {
            View parentView = (View) v.getParent().getParent();
            Object tag = parentView.getTag(R.id.uem_search_saved_list_row_tag_view_holder);
            if (tag instanceof SavedSearchViewHolder) {
              View saveView = ((SavedSearchViewHolder) tag).getSaveView();
              if (saveView != null) {
                saveView.setEnabled(false);
                saveView.setOnClickListener(null);
              }
            }
          }
          // forward the click event to listener
          if (listener != null) {
            listener.onRefineRequested();
          }
        }
      }
    };

    // Without a listener at construction there is no save handler. In that case
    // getSaveClickListener returns null, and the save button is bound to null.
    if (listener != null) {
      saveClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
          if (v != null) {
            v.setEnabled(false);
            v.setOnClickListener(null);
            CharSequence shortDescription = null;
            if (v.getParent() != null && v.getParent().getParent() instanceof View) {
              View parentView = (View) v.getParent().getParent();
              Object tag = parentView.getTag(R.id.uem_search_saved_list_row_tag_view_holder);
              if (tag instanceof SavedSearchViewHolder) {
                View refineView = ((SavedSearchViewHolder) tag).getRefineView();
                if (refineView != null) {
                  refineView.setEnabled(false);
                  refineView.setOnClickListener(null);
                }
              }
              // The short description shown in the same row is passed on with the save request. It
              // is null when the row has no such text view.
              TextView descriptionText = (TextView) parentView
                  .findViewById(R.id.uem_search_saved_row_description_short);
              if (descriptionText != null) {
                shortDescription = descriptionText.getText();
              }
            }
            // forward the click event to listener
            if (listener != null) {
              listener.onSaveRequested(shortDescription);
            }
          }
        }
      };
    } else {
      saveClickListener = null;
    }

    // Edit, rename and delete exclude one another: each one disables the other two.
    editClickListener = new OnClickListener() {

      @Override
      public void onClick(View v) {
        if (v != null) {
          v.setEnabled(false);
          v.setOnClickListener(null);
          if (v.getParent() != null && v.getParent().getParent() instanceof View) {
            View parentView = (View) v.getParent().getParent();
            Object tag = parentView.getTag(R.id.uem_search_saved_list_row_tag_view_holder);
            if (tag instanceof SavedSearchViewHolder) {
              SavedSearchViewHolder holder = (SavedSearchViewHolder) tag;
              View renameView = holder.getRenameView();
              if (renameView != null) {
                renameView.setEnabled(false);
                renameView.setOnClickListener(null);
              }
              View deleteView = holder.getDeleteView();
              if (deleteView != null) {
                deleteView.setEnabled(false);
                deleteView.setOnClickListener(null);
              }
            }
          }
          // forward the click event to listener
          if (listener != null) {
            listener.onEditRequested();
          }
        }
      }
    };

    renameClickListener = new OnClickListener() {

      @Override
      public void onClick(View v) {
        if (v != null) {
          v.setEnabled(false);
          v.setOnClickListener(null);
          if (v.getParent() != null && v.getParent().getParent() instanceof View) {
            View parentView = (View) v.getParent().getParent();
            Object tag = parentView.getTag(R.id.uem_search_saved_list_row_tag_view_holder);
            if (tag instanceof SavedSearchViewHolder) {
              SavedSearchViewHolder holder = (SavedSearchViewHolder) tag;
              View editView = holder.getEditView();
              if (editView != null) {
                editView.setEnabled(false);
                editView.setOnClickListener(null);
              }
              View deleteView = holder.getDeleteView();
              if (deleteView != null) {
                deleteView.setEnabled(false);
                deleteView.setOnClickListener(null);
              }
            }
          }
          // forward the click event to listener
          if (listener != null) {
            listener.onRenameRequested();
          }
        }
      }
    };

    deleteClickListener = new OnClickListener() {

      @Override
      public void onClick(View v) {
        if (v != null) {
          v.setEnabled(false);
          v.setOnClickListener(null);
          if (v.getParent() != null && v.getParent().getParent() instanceof View) {
            View parentView = (View) v.getParent().getParent();
            Object tag = parentView.getTag(R.id.uem_search_saved_list_row_tag_view_holder);
            if (tag instanceof SavedSearchViewHolder) {
              SavedSearchViewHolder holder = (SavedSearchViewHolder) tag;
              View editView = holder.getEditView();
              if (editView != null) {
                editView.setEnabled(false);
                editView.setOnClickListener(null);
              }
              View renameView = holder.getRenameView();
              if (renameView != null) {
                renameView.setEnabled(false);
                renameView.setOnClickListener(null);
              }
            }
          }
          // forward the click event to listener
          if (listener != null) {
            listener.onDeleteRequested();
          }
        }
      }
    };
  }

  /**
   * @return a {@link View.OnClickListener} registered for 'Delete' Saved Search commands
   */
  public OnClickListener getDeleteClickListener() {
    return deleteClickListener;
  }

  /**
   * @return a {@link View.OnClickListener} registered for 'Edit' Saved Search commands
   */
  public OnClickListener getEditClickListener() {
    return editClickListener;
  }

  /**
   * @return a {@link View.OnClickListener} registered for 'Refine' Saved Search commands
   */
  public OnClickListener getRefineClickListener() {
    return refineClickListener;
  }

  /**
   * @return a {@link View.OnClickListener} registered for 'Rename' Saved Search commands
   */
  public OnClickListener getRenameClickListener() {
    return renameClickListener;
  }

  /**
   * @return a {@link View.OnClickListener} registered for 'Save' Saved Search commands
   */
  public OnClickListener getSaveClickListener() {
    return saveClickListener;
  }

  /**
   * Adds the {@link SavedSearchResponse} item to the {@link ArrayAdapter} using the ordering scheme
   *
   * @param item The {@link SavedSearchResponse} object to store.
   */
  public void addSorted(SavedSearchResponse item) {
    // use the sorted add implementation
    SortedInsertHelper.insertSorted(this, item, new Comparator<SavedSearchResponse>() {

      @Override
      public int compare(SavedSearchResponse object1, SavedSearchResponse object2) {
        // Names are compared in lower case using the English locale. Items that are null or have
        // no name go first: null vs "a" gives -1, "a" vs null gives 1, and two nameless items
        // compare equal. An empty but non-null name compared with a real name goes through the
        // string comparison, which also sorts it first.
        int nullOrder = 0;
        if (object1 == null || object1.getName() == null || object1.getName().length() <= 0) {
          nullOrder--;
        }
        if (object2 == null || object2.getName() == null || object2.getName().length() <= 0) {
          nullOrder++;
        }
        // check for nulls
        if (object1 != null && object1.getName() != null && object2 != null
            && object2.getName() != null) {
          return object1.getName().toLowerCase(Locale.ENGLISH)
              .compareTo(object2.getName().toLowerCase(Locale.ENGLISH));
        } else {
          return nullOrder;
        }
      }
    });
  }

  /*
   * (non-Javadoc)
   *
   * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    if (view == null) {
      LayoutInflater inflater = (LayoutInflater) getContext()
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      view = inflater.inflate(R.layout.search_saved_list_row, parent, false);
    } else if (listener != null && listener.getSelectedPosition() != position
        && view instanceof ViewFlipper) {
      // reset animations that could have been started instantly
      ViewFlipper flipper = (ViewFlipper) view;
      // A recycled view that is not the selected row is reset to the listener's animations and
      // default child. This keeps a command panel opened with the instant animations from carrying
      // over to another item.
      flipper.setInAnimation(listener.getInAnimation());
      flipper.setOutAnimation(listener.getOutAnimation());
      flipper.setDisplayedChild(listener.getDefaultChild());
    }
    // get the item from the array
    SavedSearchResponse item = getItem(position);
    // Nothing is bound unless the item's id has criteria in the listener's map. Otherwise the view
    // is returned as inflated or recycled.
    if (item != null && listener != null) {
      // get the saved criteria set
      XmlQuery query = listener.getSearchCriteriaMap() == null ? null : listener
          .getSearchCriteriaMap().get(item.getId());
      // fill the view
      if (query != null) {
        TextView descriptionText = (TextView) view
            .findViewById(R.id.uem_search_saved_row_description_short);
        if (descriptionText != null) {
          // make short description
          descriptionText.setText(formatter.describeOrName(item, query,
              DateDisplayMode.EDatesByName));
        }
        // find the long description
        descriptionText = (TextView) view
            .findViewById(R.id.uem_search_saved_row_description_long);
        if (descriptionText != null) {
          // create additional description
          descriptionText.setText(formatter.describe(item, query, folderNames));
        }
        // set tag as search item
        view.setTag(R.id.uem_search_saved_list_row_tag_response, item);
        view.setTag(R.id.uem_search_saved_list_row_tag_position, new Integer(position));
        // setup command listeners
        view.setOnTouchListener(swipeListener);
        // getting the ViewFlipper from the view-group
        if (view instanceof ViewFlipper) {
          ViewFlipper flipper = (ViewFlipper) view;
          // Only the selected row uses the instant slide animations and shows the selected child.
          if (listener.getSelectedPosition() == position) {
            // set slide in\out animations
            flipper.setInAnimation(slideInAnimation);
            flipper.setOutAnimation(slideOutAnimation);
            flipper.setDisplayedChild(listener.getSelectedChild());
          }
          // get the associated to the row ViewHolder object
          Object tag = view.getTag(R.id.uem_search_saved_list_row_tag_view_holder);
          // The holder is created once per row view and reused on later binds.
          SavedSearchViewHolder holder;
          if (tag instanceof SavedSearchViewHolder) {
            holder = (SavedSearchViewHolder) tag;
          } else {
            holder = new SavedSearchViewHolder();
            view.setTag(R.id.uem_search_saved_list_row_tag_view_holder, holder);
          }
          // supply command handlers
          View commandView = view.findViewById(R.id.uem_search_saved_row_command_refine);
          if (commandView != null) {
            commandView.setTag(R.id.uem_search_saved_list_row_tag_view_flipper, view);
            commandView.setOnClickListener(refineClickListener);
            commandView.setOnTouchListener(swipeListener);
            commandView.setEnabled(true);
            holder.setRefineView(commandView);
          }
          commandView = view.findViewById(R.id.uem_search_saved_row_command_save);
          if (commandView != null) {
            // When save is unavailable, the button text is blanked and the button is not stored in
            // the holder. It still gets the save handler and stays enabled.
            if (listener.isSaveAvailable()) {
              commandView.setTag(R.id.uem_search_saved_list_row_tag_view_flipper, view);
              holder.setSaveView(commandView);
            } else if (commandView instanceof TextView) {
              // clear the command button
              ((TextView) commandView).setText("");
            }
            commandView.setOnClickListener(saveClickListener);
            commandView.setOnTouchListener(swipeListener);
            commandView.setEnabled(true);
          }
          commandView = view.findViewById(R.id.uem_search_saved_row_command_edit);
          if (commandView != null) {
            commandView.setTag(R.id.uem_search_saved_list_row_tag_view_flipper, view);
            commandView.setOnClickListener(editClickListener);
            commandView.setOnTouchListener(swipeListener);
            commandView.setEnabled(true);
            holder.setEditView(commandView);
          }
          commandView = view.findViewById(R.id.uem_search_saved_row_command_rename);
          if (commandView != null) {
            commandView.setTag(R.id.uem_search_saved_list_row_tag_view_flipper, view);
            commandView.setOnClickListener(renameClickListener);
            commandView.setOnTouchListener(swipeListener);
            commandView.setEnabled(true);
            holder.setRenameView(commandView);
          }
          commandView = view.findViewById(R.id.uem_search_saved_row_command_delete);
          if (commandView != null) {
            commandView.setTag(R.id.uem_search_saved_list_row_tag_view_flipper, view);
            commandView.setOnClickListener(deleteClickListener);
            commandView.setOnTouchListener(swipeListener);
            commandView.setEnabled(true);
            holder.setDeleteView(commandView);
          }
        }
      }
    }

    return view;
  }

  /**
   * Removes the {@link SavedSearchResponse} item with the supplied identifier from the
   * {@link ArrayAdapter}
   *
   * @param id The identifier of the {@link SavedSearchResponse} object to remove.
   */
  public void removeById(String id) {
    // Null or empty ids are ignored. Only the first item with a matching id is removed.
    if (id != null && id.length() > 0) {
      int position = 0;
      while (position < getCount()) {
        SavedSearchResponse item = getItem(position);
        if (item != null && id.equals(item.getId())) {
          remove(item);
          break;
        }
        position++;
      }
    }
  }

  /**
   * Sets additional folder informaton that is required for the adapter to build nice looking search descriptions
   *
   * @param folderTree Mapping account names to folder lists
   */
  public void setFolderTree(Map<String, List<ExchangeFoldersResponse>> folderTree) {
    // Fills folderNames. A null or empty tree changes nothing and does not refresh the list.
    if (folderTree != null && folderTree.size() > 0) {
      // The queue is shared across accounts, but the traversal empties it before the next account
      // starts.
      Queue<ExchangeFoldersResponse> queue = new LinkedList<ExchangeFoldersResponse>();
      for (String account : folderTree.keySet()) {
        // Lists are looked up by the lower-cased account. An account key with upper-case letters
        // is therefore skipped unless its lower-case form is also a key.
        List<ExchangeFoldersResponse> folders = folderTree.get(account.toLowerCase());
        if (folders != null && folders.size() > 0) {
          Map<String, String> local = new TreeMap<String, String>();
          for (ExchangeFoldersResponse folder : folderTree.get(account.toLowerCase())) {
            queue.add(folder);
          }
          // continue with breadth-first traversal to get all folder IDs flattened
          while (!queue.isEmpty()) {
            // dequeue next entry
            ExchangeFoldersResponse folder = queue.remove();
            // pick its children
            if (folder.getSubFolders() != null) {
              List<ExchangeFoldersResponse> children = folder.getSubFolders();
              for (ExchangeFoldersResponse child : children) {
                queue.add(child);
              }
            }
            // Folders lacking a name or an id are still traversed for their children but are not
            // recorded.
            if (folder.getName() != null && folder.getName().length() > 0 && folder.getId() != null
                && folder.getId().length() > 0) {
              local.put(folder.getId(), folder.getName());
            }
          }

          // This replaces only this account's map. Accounts missing from the new tree keep entries
          // from earlier calls.
          folderNames.put(account.toLowerCase(), local);
        }
      }
      notifyDataSetInvalidated();
    }
  }

  /**
   * Adds a List of reified {@link XmlQuery} to the end of the {@link List} of
   * {@link SavedSearchResponse} items.
   * <p>
   * The original {@link XmlQuery} objects are stored in the map with IDs generated after each
   * item's index in the Array list.
   *
   * @param searchCriteria The List of {@link XmlQuery} objects to associate with saved searches.
   */
  public void addSearches(List<XmlQuery> searchCriteria) {
    // Does nothing without a listener.
    if (listener != null) {
      int index = 0;
      for (XmlQuery search : searchCriteria) {
        // generate the ID
        String id = Integer.toString(index++);
        // create the model obejct
        SavedSearchResponse item = new SavedSearchResponse();
        item.setId(id);
        // set the criteria
        try {
          // On a conversion failure the error is logged. The item is still added without search
          // XML, and its criteria are still stored.
          item.setSearch(SearchXmlBuilder.toXml(search));
        } catch (TransformerException e) {
            Log.e("SavedAdapter", "Exception occurred: "+e.getMessage());
        } catch (ParserConfigurationException e) {
          Log.e("SavedAdapter", "Exception occurred: "+e.getMessage());
        } catch (IOException e) {
          Log.e("SavedAdapter", "Exception in closing stream: "+e.getMessage());
        } catch (IllegalArgumentException e) {
          Log.e("SavedAdapter", "Exception in closing stream: "+e.getMessage());
        }
        // add to list
        add(item);
        // store the search object
        listener.getSearchCriteriaMap().put(id, search);
      }
    }
  }

  /**
   * Adds all the supplied {@link SavedSearchResponse} items to the end of the list.
   *
   * @param searches The {@link SavedSearchResponse} items to add.
   */
  public void addAllSearches(List<SavedSearchResponse> searches) {
    // Appends in the given order, without the sorting that addSorted applies.
    for(SavedSearchResponse item : searches) {
      add(item);
    }
  }
}
