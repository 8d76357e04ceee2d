/*
 * Shows a list of either recent searches, read locally through RecentSearches, or saved searches
 * fetched from the server, chosen by the "param" extra when the activity is first created. Each
 * row is a ViewFlipper that a swipe turns to an action panel. The adapter calls back into the
 * row-action methods, which use openRow as the selected position and copy it into
 * requestedPosition before the row is closed. When archive folders are enabled, the account's
 * folder names are collected first. Each mailbox named in the criteria then gets a folder lookup,
 * posted one at a time through a Handler until folderResults holds no null value, and the finished
 * map goes to the adapter. Tapping a row hands its criteria back to the caller through
 * PendingPayloadHolder.
 */
package com.ixreto.msa.v3.application.presentation.views.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.Toolbar;

import com.ixreto.R;
import com.ixreto.android.uem2.application.rest.response.ExchangeFoldersResponse;
import com.ixreto.android.uem2.application.rest.response.SavedSearchResponse;
import com.ixreto.data.cache.ExchangeFolderLoader;
import com.ixreto.account.async.TaskCallback;
import com.ixreto.account.async.TaskManager;
import com.ixreto.savedsearch.task.CreateSavedSearchTask;
import com.ixreto.savedsearch.task.DeleteSavedSearchTask;
import com.ixreto.android.uem2.dialogs.RetrieveSavedSearchListApiCallTask;
import com.ixreto.auth.AuthManager;
import com.ixreto.auth.AuthService;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.android.uem2.session.TokenSession;
import com.ixreto.account.AccountSettings;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.msa.v3.application.presentation.extras.ApiErrorHandler;
import com.ixreto.msa.v3.application.presentation.extras.PendingPayloadHolder;
import com.ixreto.msa.v3.application.presentation.extras.ResultKeys;
import com.ixreto.msa.v3.application.presentation.views.dialogs.SaveSearchDialogFragment;
import com.ixreto.search.criteria.Mailbox;
import com.ixreto.search.criteria.XmlQuery;
import com.ixreto.uem.search.recent.RecentSearches;
import com.ixreto.android.uem2.folders.adapters.SavedSearchAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Displays a ListView with any saved or recent searches.
 * <p>
 * This activity requires that a user is authenticated.
 */
public class SavedSearchesListActivity extends ConnectableActivity implements ExchangeFolderLoader.FoldersListener, SavedSearchAdapter.SavedSearchListener, SaveSearchDialogFragment.SaveSearchListener {

	/**
	 * Replaced by every FolderLookupTask run and cancelled in onDestroy.
	 */
	private ExchangeFolderLoader folderLoader;
	/**
	 * Handle returned by TaskManager for the list request, kept so onDestroy can cancel it.
	 */
	private String listTaskHandle = null;
	private RetrieveSavedSearchListApiCallTask listTask;
	/**
	 * Set from the "param" extra in onCreate; picks recent-search lookups by position instead of
	 * saved-search lookups by id.
	 */
	private boolean recentMode;
	/**
	 * True only in the saved branch of onCreate; tells loadAccountFolders to request the saved
	 * searches once folder names are known.
	 */
	private boolean savedMode;
	/**
	 * Item that a delete or rename acts on; cleared after it is removed from the adapter.
	 */
	private SavedSearchResponse selectedSearch;
	private CreateSavedSearchTask createTask;
	private DeleteSavedSearchTask deleteTask;
	private Dialog dialog;
	/**
	 * Search criteria keyed by saved search id; onCreate sets it to an empty map in recent mode.
	 */
	private Map<String, XmlQuery> queriesById;
	private String createHandle = null;
	private String deleteHandle = null;
	private AdapterView.OnItemClickListener itemClickListener;
	/**
	 * When true, a successful create adds the new search and then deletes the old one, and the
	 * delete callback removes the old row by id.
	 */
	private boolean renameMode;
	/**
	 * Copy of openRow taken when an action starts, because refreshCurrentRow resets openRow to -1
	 * before the action runs.
	 */
	private int requestedPosition;
	private String pendingName;
	private List<String> accountFolderNames;
	private Entity currentAccount;
	/**
	 * Folder trees keyed by lower-cased folder name. A null value means the lookup for that name
	 * is still pending, and an empty list means it finished with no tree.
	 */
	private Map<String, List<ExchangeFoldersResponse>> folderResults;
	/**
	 * First nonzero result seen from the folder lookups; reset to 0 before each batch and reported
	 * once when the batch ends.
	 */
	private int folderLoadStatus = 0;
	private boolean archiveFoldersEnabled;
	private boolean smartTagsEnabled;
	private Animation swipeFromRight;
	private Animation swipeToRight;
	private Animation swipeFromLeft;
	private Animation swipeToLeft;
	private Animation swipeToRightInstant;
	private Animation swipeFromLeftInstant;
	/**
	 * Position of the row whose action panel is showing, or -1 when no row is open.
	 */
	private int openRow = -1;
	private boolean folderCheckEnabled;
	/**
	 * Starts true and is replaced by the "Archive.Search.Manage" setting when the account has
	 * settings.
	 */
	private boolean saveAllowed = true;

// INNER TYPES ---------------------------------------------------------------|

	private class FolderLookupTask implements Runnable {

	// PRIVATE MEMBERS -------------------------------------------------------|

		final String folderName;

	// CONSTRUCTORS ----------------------------------------------------------|

		FolderLookupTask(String folderName) {
			this.folderName = folderName;
		}

	// OVERRIDDEN METHODS ----------------------------------------------------|

		@Override
		public void run() {

			// Posted runnables can run after finish() has been called; in that case the task does
			// nothing.
			if (SavedSearchesListActivity.this.isFinishing()) {
				return;
			}

			// A fresh loader is created for each lookup, so onDestroy cancels only the most recent
			// one.
			SavedSearchesListActivity.this.folderLoader = new ExchangeFolderLoader(SavedSearchesListActivity.this);
			AuthService authService = AuthManager.getInstance().getSession();
			if (null != authService) {

				Entity masterAccount = authService.getAccount();
				if ((null != masterAccount) && (null != masterAccount.getKey()) && (masterAccount.getKey().length() > 0)) {

					Entity targetAccount = masterAccount;

					// A folder name equal to the master account key resolves to the master
					// account. Any other name is looked up in the session map under the
					// lower-cased concatenation of the master key and the folder name.
					if ((null != this.folderName) && (this.folderName.length() > 0) && (!masterAccount.getKey().equalsIgnoreCase(this.folderName))) {
						targetAccount = null;
						if (authService instanceof AuthRegistry) {
							targetAccount = (Entity) ((AuthRegistry) authService).getSessionsByKey().get((masterAccount.getKey() + this.folderName).toLowerCase());
						}
					}

					// Reports result 7 under the requested name so onFoldersLoaded gives that
					// entry an empty list and moves on to the next unresolved folder.
					if (null == targetAccount) {
						SavedSearchesListActivity.this.onFoldersLoaded(7, this.folderName, null);
					} else {
						AccountSettings settings = (AccountSettings) ((AuthRegistry) authService).getAccountSettings().get(masterAccount.getKey().toLowerCase());
						// When the setting is off, onFoldersLoaded is not called from here, so no
						// further lookup is queued by this task.
						if (settings.isEnabled("Archive.Folders")) {
							List<ExchangeFoldersResponse> loadedData = SavedSearchesListActivity.this.folderLoader.loadFolders(targetAccount);
							// The loaded tree is reported under the target account's key, which
							// onFoldersLoaded lower-cases to match the folderResults key.
							SavedSearchesListActivity.this.onFoldersLoaded(0, targetAccount.getKey(), loadedData);
						}
					}
				}
			}
		}

	}

// OVERRIDDEN METHODS --------------------------------------------------------|

	@Override
	public Animation getOutAnimation() {
		// Instant variants are the animations used to snap a row back without visible motion.
		return this.swipeToRightInstant;
	}

	@Override
	public Animation getInAnimation() {
		return this.swipeFromLeftInstant;
	}

	/**
	 * Child 0 of each row flipper is the normal row face.
	 */
	@Override
	public int getDefaultChild() {
		return 0;
	}

	/**
	 * The action panel is child 2 of the flipper in recent mode and child 1 in saved mode.
	 */
	@Override
	public int getSelectedChild() {
		return (this.recentMode ? 2 : 1);
	}

// PUBLIC METHODS ------------------------------------------------------------|

	/**
	 * Returns true if this activity lists recent searches, false if it lists saved searches.
	 * @return
	 */
	public boolean isRecentMode() { return this.recentMode; }

	/**
	 * Handles all the logic when saved searches are loaded from the server.
	 * @param result Result of the call to get saved searches from the server
	 * @param criteria List of saved searches and a map of their search criteria by saved search id
	 */
	public void onSavedSearchesLoaded(int result, Pair<List<SavedSearchResponse>, Map<String, XmlQuery>> criteria) {

		// Results can arrive after the activity has started finishing; they are then dropped.
		if (isFinishing()) {
			return;
		}

		// Replaced on every load, so a null result also clears the previous criteria.
		this.queriesById = ((null == criteria) ? null : criteria.second);

		boolean removeLoading = true;

		// The API error handler is consulted for every result, including 0. Folder checks run only
		// when it lets the load proceed, when this is not a rename, and when folder checking and
		// archive folders are both enabled.
		if (ApiErrorHandler.handleApiError(this, result) && (!this.renameMode) && this.folderCheckEnabled && this.archiveFoldersEnabled) {
			Collection<XmlQuery> criterias = null;
			if (null != this.queriesById) {
				criterias = this.queriesById.values();
			}
			// Registers every folder named by the loaded criteria with a pending null tree.
			buildFolderResults(this.accountFolderNames, criterias);
			String nextFolder = findUnresolvedFolder();
			if ((null != nextFolder) && (nextFolder.length() > 0)) {
				removeLoading = false;
				// The loading indicator stays up until onFoldersLoaded has resolved the last
				// folder.
				postFolderLookup(nextFolder);
			}
		}

		List<SavedSearchResponse> queryList = (null == criteria ? null : criteria.first);
		if ((null != queryList) && (queryList.size() > 0)) {
			ListView list = findViewById(R.id.uem_search_saved_list);
			if (null != list) {

				setListEnabled(list, true);

				ListAdapter listAdapter = list.getAdapter();
				// An adapter already on the list is reused, so newly loaded searches are added to
				// its existing rows.
				SavedSearchAdapter adapter = ((listAdapter instanceof SavedSearchAdapter) ? (SavedSearchAdapter) listAdapter : new SavedSearchAdapter(this, this));

				// The map may still hold null trees here while lookups are pending;
				// onFoldersLoaded sets it again once all are resolved.
				adapter.setFolderTree(this.folderResults);
				adapter.addAllSearches(criteria.first);
				list.setAdapter(adapter);
			}
		} else {
			// A null or empty result list shows the no-result view instead of touching the
			// adapter.
			View noResultView = findViewById(R.id.uem_search_saved_list_no_result);
			if (null != noResultView) {
				noResultView.setVisibility(View.VISIBLE);
			}
		}

		if (removeLoading) {
			hideLoading();
		}
	}

// PRIVATE METHODS -----------------------------------------------------------|

	private void buildFolderResults(List<String> accountFolderNames, Collection<XmlQuery> searchCriteria) {
		// Each call starts a new map, so folder trees resolved earlier are discarded.
		this.folderResults = new HashMap<>();
		if ((null != searchCriteria) && (searchCriteria.size() > 0)) {
			for (XmlQuery xmlQuery : searchCriteria) {

				if (null == xmlQuery.getMetadata()) {
					continue;
				}
				Set<Mailbox> mailboxes = xmlQuery.getMetadata().getMailboxes();
				if ((null == mailboxes) || (mailboxes.size() <= 0)) {
					continue;
				}

				// Only the first mailbox returned by the set's iterator is checked for each query.
				Mailbox mailbox = mailboxes.iterator().next();
				if (null == mailbox) {
					continue;
				}

				String folderId = mailbox.getExchangeFolderId();
				if ((null == folderId) || (folderId.length() <= 0)) {
					continue;
				}

				String folderName = mailbox.getName();
				// A folder is registered only if it is the current account's key or one of the
				// account's folder names, compared without case. Keys are lower-cased, so
				// "Archive" and "archive" share one entry.
				if ((null != folderName) && (folderName.length() > 0) && (null != this.currentAccount) && ((folderName.equalsIgnoreCase(this.currentAccount.getKey())) || (containsFolder(accountFolderNames, folderName)))) {
					this.folderResults.put(folderName.toLowerCase(), null);
				}
			}
		}
	}

	/**
	 * Case-insensitive linear search that stops at the first match; a null or empty list or name
	 * gives false.
	 */
	private boolean containsFolder(List<String> list, String folderName) {
		boolean foundFolder = false;
		if ((null != list) && (list.size() > 0) && (null != folderName) && (folderName.length() > 0)) {
			Iterator<String> itr = list.iterator();
			while (!foundFolder && itr.hasNext()) {
				foundFolder = folderName.equalsIgnoreCase(itr.next());
			}
		}
		return foundFolder;
	}

	private void showSaveDialog(String defaultName) {
		if (!isFinishing()) {
			SaveSearchDialogFragment dialogFragment = SaveSearchDialogFragment.newInstance(getResources().getString(R.string.uem_search_saved_name_prompt_title), defaultName);
			dialogFragment.setListener(this);
			// The tag lets onResume find the fragment again after recreation and reattach this
			// activity as its listener.
			dialogFragment.show(getSupportFragmentManager(), "TAG_DIALOG_SAVE");
		}
	}

	private void loadSavedSearches() {
		if (!isFinishing()) {

			TaskCallback<Void, Pair<List<SavedSearchResponse>, Map<String, XmlQuery>>> callback = new TaskCallback<Void, Pair<List<SavedSearchResponse>, Map<String, XmlQuery>>>() {

				@Override
				public void onTaskFinished(int result, Pair<List<SavedSearchResponse>, Map<String, XmlQuery>> searches) {
					// Clears the task reference before passing the result on, so
					// onSavedSearchesLoaded runs with no list task held.
					SavedSearchesListActivity.this.listTask = null;
					SavedSearchesListActivity.this.onSavedSearchesLoaded(result, searches);
				}

				@Override
				public void onTaskInProgress(Void aVoid) {
				}

			};

			this.listTask = new RetrieveSavedSearchListApiCallTask(this);
			// TaskManager runs the task and calls back with the result and the pair of search list
			// and criteria map.
			this.listTaskHandle = TaskManager.getInstance().submitTask(this.listTask, callback);
		}
	}

	private void deleteSavedSearch() {
		if ((!isFinishing()) && (null != this.selectedSearch)) {

			// In rename mode createSavedSearch already showed the loading view, and this delete's
			// callback hides it.
			if (!this.renameMode) {
				showLoading();
			}

			TaskCallback<Void, String> callback = new TaskCallback<Void, String>() {

				@Override
				public void onTaskInProgress(Void aVoid) {
				}

				@Override
				public void onTaskFinished(int result, String id) {
					SavedSearchesListActivity.this.deleteTask = null;
					// Loading is hidden on every outcome, which ends the rename sequence started
					// by createSavedSearch.
					hideLoading();
					if (isSuccess(result)) {
						// For a rename the old row is removed by the id the task reports, not by
						// object identity.
						if (SavedSearchesListActivity.this.renameMode) {
							ListView list = findViewById(R.id.uem_search_saved_list);
							if (null != list) {
								ListAdapter listAdapter = list.getAdapter();
								if (listAdapter instanceof SavedSearchAdapter) {
									((SavedSearchAdapter) listAdapter).removeById(id);
								}
							}
						} else if (null != SavedSearchesListActivity.this.selectedSearch) {
							ListView list = findViewById(R.id.uem_search_saved_list);
							if (null != list) {
								ListAdapter listAdapter = list.getAdapter();
								if (listAdapter instanceof ArrayAdapter) {
									((ArrayAdapter<SavedSearchResponse>) listAdapter).remove(SavedSearchesListActivity.this.selectedSearch);
								}
								SavedSearchesListActivity.this.selectedSearch = null;
								// The list was disabled by onDeleteRequested; it is re-enabled
								// only if rows remain, otherwise the no-result view is shown.
								if (list.getCount() > 0) {
									setListEnabled(list, true);
								}  else {
									View noResultView = findViewById(R.id.uem_search_saved_list_no_result);
									if (null != noResultView) {
										noResultView.setVisibility(View.VISIBLE);
									}
								}
							}
						}
					} else if (!SavedSearchesListActivity.this.renameMode) {
						ListView list = findViewById(R.id.uem_search_saved_list);
						if (null != list) {
							setListEnabled(list, true);
						}
					}
				}

			};

			this.deleteTask = new DeleteSavedSearchTask(this, this.selectedSearch.getId());
			this.deleteHandle = TaskManager.getInstance().submitTask(this.deleteTask, callback);
		}
	}

	private void refreshCurrentRow() {
		// Closes the open row with the instant animations, rebinds its actions and resets openRow
		// to -1.
		updateRowFlipper(true, false);
	}

	private void bindRowActions(ViewFlipper flipper) {

		ListView list = findViewById(R.id.uem_search_saved_list);
		if ((null == list) || !(list.getAdapter() instanceof SavedSearchAdapter)) {
			return;
		}

		SavedSearchAdapter adapter = (SavedSearchAdapter) list.getAdapter();

		// The adapter stores each row's view holder as a tag on the flipper; rows without one are
		// skipped.
		Object holder = flipper.getTag(R.id.uem_search_saved_list_row_tag_view_holder);
		if (holder instanceof SavedSearchAdapter.SavedSearchViewHolder) {
			View actionView;
			SavedSearchAdapter.SavedSearchViewHolder viewHolderTmp = (SavedSearchAdapter.SavedSearchViewHolder) holder;

			// Each action view present in the holder is re-enabled and given the adapter's
			// listener for that action.
			actionView = viewHolderTmp.getRefineView();
			if (null != actionView) {
				actionView.setEnabled(true);
				actionView.setOnClickListener(adapter.getRefineClickListener());
			}

			actionView = viewHolderTmp.getSaveView();
			if (null != actionView) {
				actionView.setEnabled(true);
				actionView.setOnClickListener(adapter.getSaveClickListener());
			}

			actionView = viewHolderTmp.getEditView();
			if (null != actionView) {
				actionView.setEnabled(true);
				actionView.setOnClickListener(adapter.getEditClickListener());
			}

			actionView = viewHolderTmp.getRenameView();
			if (null != actionView) {
				actionView.setEnabled(true);
				actionView.setOnClickListener(adapter.getRenameClickListener());
			}

			actionView = viewHolderTmp.getDeleteView();
			if (null != actionView) {
				actionView.setEnabled(true);
				actionView.setOnClickListener(adapter.getDeleteClickListener());
			}
		}
	}

	/**
	 * Disabling also removes the click listener, so taps are ignored even if the view still
	 * receives them.
	 */
	private void setListEnabled(ListView list, boolean enabled) {
		if (enabled) {
			list.setOnItemClickListener(this.itemClickListener);
			list.setEnabled(true);
		} else {
			list.setOnItemClickListener(null);
			list.setEnabled(false);
		}
	}

	private void showLoading() {
		View loadingDataView = findViewById(R.id.uem_search_saved_list_loading_data);
		if (null != loadingDataView) {
			loadingDataView.setVisibility(View.VISIBLE);
		}
	}

	private void hideLoading() {
		View loadingDataView = findViewById(R.id.uem_search_saved_list_loading_data);
		if (null != loadingDataView) {
			loadingDataView.setVisibility(View.GONE);
		}
	}

	private AdapterView.OnItemClickListener createItemClickListener() {
		return new AdapterView.OnItemClickListener() {

			@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

					if (isFinishing()) {
						return;
					}

					// Each row carries its adapter position as a tag; rows without one are
					// ignored.
					Object positionTag = itemView.getTag(R.id.uem_search_saved_list_row_tag_position);
					if (!(positionTag instanceof Integer)) {
						return;
					}

					int clickedPosition = ((Integer) positionTag).intValue();
					// A tap on the row whose action panel is open does not open the search.
					if (getSelectedPosition() == clickedPosition) {
						return;
					}

					// The list is disabled until the activity finishes or an access error is
					// shown, which prevents a second tap from starting another launch.
					parent.setEnabled(false);
					parent.setOnItemClickListener(null);

					List<XmlQuery> recentQueries;
					XmlQuery searchCriteria = null;
					SavedSearchResponse item = (SavedSearchResponse) itemView.getTag(R.id.uem_search_saved_list_row_tag_response);

					// Recent searches are matched by position in RecentSearches; saved searches
					// are matched by the item's id in queriesById.
					if (SavedSearchesListActivity.this.recentMode) {
						recentQueries = RecentSearches.forCurrentUser();
						if (null != recentQueries) {
							if ((recentQueries.size() > clickedPosition) && (clickedPosition >= 0)) {
								searchCriteria = recentQueries.get(clickedPosition);
							}
						}
					} else if ((null != SavedSearchesListActivity.this.queriesById) && (!SavedSearchesListActivity.this.queriesById.isEmpty())) {
						searchCriteria = SavedSearchesListActivity.this.queriesById.get(item.getId());
					}

					boolean allowed = false;
					boolean hasFolders = false;
					boolean hasSmartTags = false;

					if (null != SavedSearchesListActivity.this.currentAccount) {
						if (null != searchCriteria) {
							allowed = true;

							if (null != searchCriteria.getMetadata()) {
								if (null != searchCriteria.getMetadata().getMailboxes()) {
									// Stops at the first mailbox carrying a non-empty folder id.
									for (Iterator<Mailbox> mailboxIterator = searchCriteria.getMetadata().getMailboxes().iterator();
											(!hasFolders) && (mailboxIterator.hasNext());) {
										String folderId = mailboxIterator.next().getExchangeFolderId();
										if ((null != folderId) && (folderId.length() > 0)) {
											hasFolders = true;
										}
									}
								}

								if (null != searchCriteria.getMetadata().getSmartFolders()) {
									// Stops at the first non-empty smart folder id.
									for (Iterator<String> smartTagIterator = searchCriteria.getMetadata().getSmartFolders().iterator();
											(!hasSmartTags) && (smartTagIterator.hasNext());) {
										String smartTagId = smartTagIterator.next();
										if ((null != smartTagId) && (smartTagId.length() > 0)) {
											hasSmartTags = true;
										}
									}
								}
							}

							// Example: criteria with a folder id while "Archive.Folders" is
							// disabled leave allowed false and show the folder error.
							if (hasFolders && !SavedSearchesListActivity.this.archiveFoldersEnabled) {
								allowed = false;
							}

							// If folders and smart tags are both blocked, the folder message is
							// the one shown.
							if (hasSmartTags && !SavedSearchesListActivity.this.smartTagsEnabled) {
								allowed = false;
							}
						}

						if (allowed) {
							// The criteria travel through PendingPayloadHolder rather than the
							// intent; only the name, id and position go as extras.
							PendingPayloadHolder.setPendingPayload(searchCriteria);
							Intent intent = new Intent(SavedSearchesListActivity.this, AdvancedSearchActivity.class);
							// The caller's own extras are copied into the result so it receives
							// them back.
							Bundle incomingExtras = SavedSearchesListActivity.this.getIntent().getExtras();
							if (null != incomingExtras) {
								intent.putExtras(incomingExtras);
							}
							if (SavedSearchesListActivity.this.recentMode) {
								intent.putExtra("RecentSearchPosition", clickedPosition);
							}
							intent.putExtra("SavedSearchName", item.getName());
							intent.putExtra("SavedSearchId", item.getId());
							// Ends this activity with RESULT_OK, returning the chosen search to
							// whoever started it.
							setResult(Activity.RESULT_OK, intent);
							finish();
						} else {
							if (hasFolders && !SavedSearchesListActivity.this.archiveFoldersEnabled) {
								showError(R.string.uem_search_saved_access_error_folder, getResources().getString(R.string.uem_search_saved_access_error_title));
							} else {
								showError(R.string.uem_search_saved_access_error_smart_tag, getResources().getString(R.string.uem_search_saved_access_error_title));
							}
							parent.setEnabled(true);
							parent.setOnItemClickListener(SavedSearchesListActivity.this.itemClickListener);
						}
					}
				}
		};
	}

	/**
	 * Shows an error message.
	 * @param message		string resource id of the message to show
	 * @param title			string of the title of the error
	 */
	public void showError(int message, CharSequence title) {

		if (isFinishing()) {
			return;
		}

		// Only one error dialog is shown at a time; a second error while one is showing is
		// dropped.
		if ((null != dialog) && (dialog.isShowing())) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog);
		if ((null != title) && (title.length() > 0)) {
			builder.setTitle(title);
		}
		builder.setMessage(getResources().getString(message));
		builder.setNegativeButton(getResources().getString(R.string.uem_ok), new DialogInterface.OnClickListener() {

			@Override
				public void onClick(DialogInterface dialog, int which) {
					// The field is cleared before cancelling so the next error can show a new
					// dialog.
					SavedSearchesListActivity.this.dialog = null;
					dialog.cancel();
				}
		});
		AlertDialog aDialog = builder.create();
		// Checked again after building the dialog, so it is not shown once the activity is
		// finishing.
		if (!isFinishing()) {
			this.dialog = aDialog;
			aDialog.show();
		}
	}

	private String findUnresolvedFolder() {
		// Walks the keys in HashMap order and returns the first whose tree is still null, or null
		// once every folder is resolved.
		Iterator<String> folderIterator = this.folderResults.keySet().iterator();
		String unresolvedFolder = null;

		while (((null == unresolvedFolder) || (unresolvedFolder.length() <= 0)) && folderIterator.hasNext()) {

			String key = folderIterator.next();
			List<ExchangeFoldersResponse> rootFolders = this.folderResults.get(key.toLowerCase());

			if (null == rootFolders) {
				unresolvedFolder = key;
			}
		}

		return unresolvedFolder;
	}

	private void loadAccountFolders() {
		if (isFinishing()) {
			return;
		}

		// Posted to the Handler's looper so the folder scan runs after the current message has
		// finished.
		new Handler().post(new Runnable() {

			@Override
			public void run() {

				MailAccount mainAccount = (MailAccount) AuthRegistry.getInstance().getAccount();
				List<String> folderNames = new ArrayList<>();

				if ((null != mainAccount) && (null != mainAccount.getKey()) && (mainAccount.getKey().length() > 0)) {

					List<TokenSession> accountTokens = mainAccount.getEntries();
					// Folder names are gathered only when the account has more than one entry.
					// Each is the key of a TokenSession whose token equals the main account key,
					// compared without case.
					if ((null != accountTokens) && (1 < accountTokens.size())) {
						for (Entity session : accountTokens) {
							if (session instanceof TokenSession) {
								if (mainAccount.getKey().equalsIgnoreCase(((TokenSession) session).getToken())) {
									folderNames.add(session.getKey());
								}
							}
						}
					}
				}

				// Reset before a new round so only results from this round's lookups are reported.
				SavedSearchesListActivity.this.folderLoadStatus = 0;

				if (!isFinishing()) {

					boolean removeLoading = true;

					SavedSearchesListActivity.this.accountFolderNames = folderNames;

					// Saved mode requests the saved searches next, and onSavedSearchesLoaded
					// decides when to hide loading.
					if (SavedSearchesListActivity.this.savedMode) {

						loadSavedSearches();
						removeLoading = false;

					} else if (SavedSearchesListActivity.this.folderCheckEnabled && SavedSearchesListActivity.this.archiveFoldersEnabled) {

						// Recent mode builds the folder map directly from the recent searches'
						// criteria.
						SavedSearchesListActivity.this.buildFolderResults(SavedSearchesListActivity.this.accountFolderNames, RecentSearches.forCurrentUser());
						String nextFolderToValidate = findUnresolvedFolder();

						if ((null != nextFolderToValidate) && (nextFolderToValidate.length() > 0)) {
							removeLoading = false;
							postFolderLookup(nextFolderToValidate);
						}
					}

					if (removeLoading) {
						// With status 0 this returns true without calling the error handler; a
						// stored failure code is passed to the handler.
						isSuccess(SavedSearchesListActivity.this.folderLoadStatus);
						hideLoading();
					}
				}

			}
		});
	}

	private void postFolderLookup(String folderName) {
		if (!isFinishing()) {
			// Each lookup is posted as its own message; onFoldersLoaded posts the next one, so
			// lookups run one after another.
			new Handler().post(new FolderLookupTask(folderName));
		}
	}

	private boolean isSuccess(int result) {
		return checkResult(result, true);
	}

	/**
	 * Checks the outcome of a task.
	 * @param result		the outcome of the task; <code>0</code> means success
	 * @param displayMessage	<code>true</code> if a failed outcome is passed to the API error handler
	 * @return <code>true</code> if the outcome was a success; otherwise the answer of the API error handler when {@code displayMessage} is set, <code>false</code> if not
	 */
	private boolean checkResult(int result, boolean displayMessage) {
		// Example: result 0 gives true at once; result 7 with displayMessage true returns whatever
		// ApiErrorHandler decides.
		boolean success = (result == 0);
		if (displayMessage && !success) {
			success = ApiErrorHandler.handleApiError(this, result);
		}
		return success;
	}

	private void createSavedSearch() {
		if (!isFinishing()) {
			XmlQuery searchCriteria = null;
			// In recent mode the criteria come from RecentSearches at requestedPosition. In rename
			// mode they come from queriesById by the selected id. Otherwise none are found and
			// nothing is sent.
			if (isRecentMode()) {
				List<XmlQuery> recentSearches = RecentSearches.forCurrentUser();
				if ((null != recentSearches) && (recentSearches.size() > this.requestedPosition) && (this.requestedPosition >= 0)) {
					searchCriteria = recentSearches.get(this.requestedPosition);
				}
			} else if ((this.renameMode) && (null != this.selectedSearch) && (null != this.queriesById)) {
				searchCriteria = this.queriesById.get(this.selectedSearch.getId());
			}
			// A missing criteria or a null or empty name returns before any loading view or task.
			if ((null == searchCriteria) || (null == this.pendingName) || (this.pendingName.length() <= 0)) {
				return;
			}

			showLoading();
			// Reset so the status check after this request does not report an earlier folder
			// failure.
			this.folderLoadStatus = 0;

			TaskCallback<Void, Pair<SavedSearchResponse, XmlQuery>> callback = new TaskCallback<Void, Pair<SavedSearchResponse, XmlQuery>>() {
				@Override
				public void onTaskInProgress(Void aVoid) {
				}

				@Override
				public void onTaskFinished(int result, Pair<SavedSearchResponse, XmlQuery> search) {
					SavedSearchesListActivity.this.createTask = null;
					// If we are in rename mode, we wait until we delete the item to hide loading
					if (!(SavedSearchesListActivity.this.checkResult(result, false) && renameMode)) {
						hideLoading();
					}
					// A failed result is passed to the API error handler, which may show a
					// message.
					if (SavedSearchesListActivity.this.isSuccess(result)) {
						if (isRecentMode()) {
							ListView list = findViewById(R.id.uem_search_saved_list);
							if (null != list) {
								ListAdapter listAdapter = list.getAdapter();
								if (listAdapter instanceof ArrayAdapter) {
									// onSaveRequested cleared selectedSearch, so the row at
									// requestedPosition is taken as the item. That recent search
									// is also removed from RecentSearches, so saving a recent
									// search moves it off the recent list.
									if ((null == SavedSearchesListActivity.this.selectedSearch) && (SavedSearchesListActivity.this.requestedPosition >= 0) && (SavedSearchesListActivity.this.requestedPosition < list.getCount())) {
										Object tmpObject = list.getAdapter().getItem(SavedSearchesListActivity.this.requestedPosition);
										if (tmpObject instanceof SavedSearchResponse) {
											SavedSearchesListActivity.this.selectedSearch = (SavedSearchResponse) tmpObject;
										}
										RecentSearches.removeAt(SavedSearchesListActivity.this.requestedPosition);
									}

									if (null != SavedSearchesListActivity.this.selectedSearch) {
										((ArrayAdapter<SavedSearchResponse>) listAdapter).remove(SavedSearchesListActivity.this.selectedSearch);
										SavedSearchesListActivity.this.selectedSearch = null;
									}
									if (listAdapter.getCount() <= 0) {
										View noResultView = findViewById(R.id.uem_search_saved_list_no_result);
										if (null != noResultView) {
											noResultView.setVisibility(View.VISIBLE);
										}
									}
								}
							}
						} else if ((SavedSearchesListActivity.this.renameMode) && (null != SavedSearchesListActivity.this.pendingName) && (SavedSearchesListActivity.this.pendingName.length() > 0) && (null != SavedSearchesListActivity.this.selectedSearch)) {

							// The new search is kept only if the response carries a non-empty id;
							// its criteria are stored so tapping the new row can find them.
							if ((null != search) && (null != search.first) && (null != search.first.getId()) && (search.first.getId().length() > 0)) {
								if (null != search.second) {
									if (null == SavedSearchesListActivity.this.queriesById) {
										SavedSearchesListActivity.this.queriesById = new HashMap<String, XmlQuery>();
									}
									SavedSearchesListActivity.this.queriesById.put(search.first.getId(), search.second);
								}
								ListView list = findViewById(R.id.uem_search_saved_list);
								if (null != list) {
									ListAdapter listAdapter = list.getAdapter();
									if (listAdapter instanceof SavedSearchAdapter) {
										((SavedSearchAdapter) listAdapter).addSorted(search.first);
									}
								}
							}
							// Example: renaming "A" to "B" creates "B", inserts it sorted, then
							// deletes "A", whose row the delete callback removes by id.
							deleteSavedSearch();
						}
					}
				}
			};

			this.createTask = new CreateSavedSearchTask(this, searchCriteria, this.pendingName);
			this.createHandle = TaskManager.getInstance().submitTask(this.createTask, callback);
		}
	}

	private void updateRowFlipper(boolean isCurrentChild, boolean resetAnimations) {
		ListView list = findViewById(R.id.uem_search_saved_list);
		if (null != list) {
			ViewFlipper flipper = null;
			// Header views are subtracted so the visible range is in adapter positions, like
			// openRow.
			int firstVisiblePosition = list.getFirstVisiblePosition() - list.getHeaderViewsCount();
			int lastVisiblePosition = list.getLastVisiblePosition() - list.getHeaderViewsCount();
			View listView;

			if ((getSelectedPosition() >= firstVisiblePosition) && (getSelectedPosition() <= lastVisiblePosition)) {
				// Example: openRow 7 with first visible position 5 gives child 2 of the ListView.
				listView = list.getChildAt(getSelectedPosition() - firstVisiblePosition);
				if (listView instanceof ViewFlipper) {
					flipper = (ViewFlipper) listView;
					// CHECKSTYLE:OFF
				} else {
					flipper = null;
				}
				// CHECKSTYLE:ON
			}

			if (null != flipper) {
				// When isCurrentChild is false the row is not flipped back and openRow is kept;
				// only the action views are rebound.
				if (isCurrentChild) {
					// True plays the visible slide back; false snaps back with the instant
					// animations.
					if (resetAnimations) {
						flipper.setInAnimation(this.swipeFromLeft);
						flipper.setOutAnimation(this.swipeToRight);
					} else {
						flipper.setInAnimation(this.swipeFromLeftInstant);
						flipper.setOutAnimation(this.swipeToRightInstant);
					}
					flipper.setDisplayedChild(getDefaultChild());
				}

				bindRowActions(flipper);
			}

			if (isCurrentChild) {
				this.openRow = -1;
			}

		}
	}

// OVERRIDDEN METHODS (row actions) ------------------------------------------|

	@Override
	public void onEditRequested() {
		final ListView list;
		final Object tmpObject;
		XmlQuery searchCriteria = null;
		boolean allowed = false;
		boolean hasFolders = false;
		boolean hasSmartTags = false;

		// Captured before refreshCurrentRow, which resets openRow to -1.
		this.requestedPosition = getSelectedPosition();
		refreshCurrentRow();

		this.selectedSearch = null;
		this.pendingName = null;
		this.renameMode = false;

		if (isFinishing()) {
			return;
		}

		list = (ListView) findViewById(R.id.uem_search_saved_list);
		if (null == list) {
			return;
		}

		// The position is checked against the adapter count so getItem is not called out of range.
		if (null != list.getAdapter() && this.requestedPosition >= 0 && this.requestedPosition < list.getAdapter().getCount()) {
			tmpObject = list.getAdapter().getItem(this.requestedPosition);
		} else {
			tmpObject = null;
		}

		if (!(tmpObject instanceof SavedSearchResponse)) {
			return;
		}

		final SavedSearchResponse item = (SavedSearchResponse) tmpObject;

		// Criteria are looked up by saved search id, so this works only where queriesById holds
		// that id.
		if (null != this.queriesById) {
			searchCriteria = this.queriesById.get(item.getId());
		}

		if (null != this.currentAccount) {

			if (null != searchCriteria) {

				allowed = true;

				if (null != searchCriteria.getMetadata()) {

					if (null != searchCriteria.getMetadata().getMailboxes()) {

						for (Iterator<Mailbox> mailboxIterator = searchCriteria.getMetadata().getMailboxes().iterator();
								(!hasFolders) && (mailboxIterator.hasNext());) {
							String folderId = mailboxIterator.next().getExchangeFolderId();
							if ((null != folderId) && (folderId.length() > 0)) {
								hasFolders = true;
							}
						}

					}

					if (null != searchCriteria.getMetadata().getSmartFolders()) {

						for (Iterator<String> smartTagIterator = searchCriteria.getMetadata().getSmartFolders().iterator();
								(!hasSmartTags) && (smartTagIterator.hasNext());) {
							String smartTagId = smartTagIterator.next();
							if ((null != smartTagId) && (smartTagId.length() > 0)) {
								hasSmartTags = true;
							}
						}

					}

				}

				if (hasFolders && !archiveFoldersEnabled) {
					allowed = false;
				}

				if (hasSmartTags && !smartTagsEnabled) {
					allowed = false;
				}
			}

			// Opens the advanced search for editing; a RESULT_OK reply to request 1005 is passed
			// back in onActivityResult.
			if (allowed) {
				PendingPayloadHolder.setPendingPayload(searchCriteria);
				Intent intent = new Intent(this, AdvancedSearchActivity.class);
				intent.putExtra("SavedSearchName", item.getName());
				intent.putExtra("SavedSearchId", item.getId());
				intent.putExtra("param", "SavedSearches");
				startActivityForResult(intent, 1005);
			} else {
				if (hasFolders && !archiveFoldersEnabled) {
					showError(R.string.uem_search_saved_access_error_folder, getResources().getString(R.string.uem_search_saved_access_error_title));
				} else {
					showError(R.string.uem_search_saved_access_error_smart_tag, getResources().getString(R.string.uem_search_saved_access_error_title));
				}
			}
		}
	}

	@Override
	public void onFoldersLoaded(int result, String accountName, List<ExchangeFoldersResponse> folderTree) {

		// The first nonzero result is kept for the whole batch; later results never overwrite it.
		if (0 == this.folderLoadStatus) {
			this.folderLoadStatus = result;
		}

		boolean removeLoading = true;

		if (!isFinishing()) {

			// A null tree is stored as an empty list so the folder counts as resolved. Example: a
			// lookup reported with result 7 for "Archive2" stores an empty list under "archive2".
			List<ExchangeFoldersResponse> rootFolders = (null == folderTree ? new ArrayList<ExchangeFoldersResponse>() : folderTree);
			this.folderResults.put(accountName.toLowerCase(), rootFolders);

			// If another folder is still null, its lookup is queued and the loading view stays up.
			String nextFolderToValidate = findUnresolvedFolder();
			if ((null != nextFolderToValidate) && (nextFolderToValidate.length() > 0)) {
				removeLoading = false;
				postFolderLookup(nextFolderToValidate);
			}

			// The adapter gets the map only after every folder has a tree, so rows see a complete
			// map.
			if (removeLoading) {
				ListView list = findViewById(R.id.uem_search_saved_list);
				if (null != list) {
					ListAdapter adapter = list.getAdapter();
					if (adapter instanceof SavedSearchAdapter) {
						((SavedSearchAdapter) adapter).setFolderTree(this.folderResults);
					}
				}
			}

			if (removeLoading) {
				// Reports the batch's stored status once, through the API error handler if it is
				// nonzero.
				isSuccess(this.folderLoadStatus);
				hideLoading();
			}
		}

	}

	@Override
	public void onSwipeDown(View view, Map<Integer, Object> tags) { }

	@Override
	public void onSwipeRight(View view, Map<Integer, Object> tags) {
		ViewFlipper flipper = null;
		int position = -1;
		boolean isCurrentChild;
		ListView list = findViewById(R.id.uem_search_saved_list);
		if (null == list) {
			return;
		}

		// The swipe may arrive on the flipper itself or on a child view that carries the flipper
		// as a tag.
		if (view instanceof ViewFlipper) {
			flipper = (ViewFlipper) view;
		} else {
			Object tmpObject = view.getTag(R.id.uem_search_saved_list_row_tag_view_flipper);
			if (tmpObject instanceof ViewFlipper) {
				flipper = (ViewFlipper) tmpObject;
			}
		}

		if (null != flipper) {

			Object tmpObject = flipper.getTag(R.id.uem_search_saved_list_row_tag_position);
			if (tmpObject instanceof Integer) {
				position = (Integer) tmpObject;
			}

			// A row without a position tag gets -1, which matches only when no row is open.
			isCurrentChild = (getSelectedPosition() == position);

			// Another open row is snapped shut first, so at most one action panel is showing.
			if (!isCurrentChild) {
				refreshCurrentRow();
			}

			if (!isCurrentChild) {
				flipper.setInAnimation(this.swipeFromRight);
				flipper.setOutAnimation(this.swipeToLeft);
				// Shows the action panel child chosen by getSelectedChild.
				flipper.setDisplayedChild(getSelectedChild());

				this.openRow = position;
			}
		}

	}

	@Override
	public void onSwipeLeft(View view, Map<Integer, Object> tags) {
		ViewFlipper flipper = null;
		int position = -1;
		boolean isCurrentChild = false;

		if (view instanceof ViewFlipper) {
			flipper = (ViewFlipper) view;
		} else {
			Object tmpObject = view.getTag(R.id.uem_search_saved_list_row_tag_view_flipper);
			if (tmpObject instanceof ViewFlipper) {
				flipper = (ViewFlipper) tmpObject;
			}
		}

		if (null != flipper) {
			Object tmpObject = flipper.getTag(R.id.uem_search_saved_list_row_tag_position);
			position = (tmpObject instanceof Integer ? (Integer) tmpObject : -1);
			// Only the open row can be swiped closed; the -1 check stops a row without a position
			// tag from matching when nothing is open.
			isCurrentChild = (-1 != getSelectedPosition()) && (getSelectedPosition() == position);
			if (isCurrentChild) {
				flipper.setInAnimation(this.swipeFromLeft);
				flipper.setOutAnimation(this.swipeToRight);
				flipper.setDisplayedChild(getDefaultChild());
				this.openRow = -1;
				// Action listeners are rebound after the flip so the panel's controls respond
				// again when it is reopened.
				bindRowActions(flipper);
			}
		}
	}

	@Override
	public void onSwipeUp(View view, Map<Integer, Object> tags) { }

	@Override
	public void onDeleteRequested() {
		final Object tmpObject;
		// Position is captured here; openRow is reset only by refreshCurrentRow after the delete
		// is submitted.
		this.requestedPosition = getSelectedPosition();
		this.pendingName = null;
		this.renameMode = false;

		ListView list = findViewById(R.id.uem_search_saved_list);
		if (null == list) {
			return;
		}

		if (null != list.getAdapter() && this.requestedPosition >= 0 && this.requestedPosition < list.getAdapter().getCount()) {
			tmpObject = list.getAdapter().getItem(this.requestedPosition);
		} else {
			tmpObject = null;
		}

		if (!(tmpObject instanceof SavedSearchResponse)) {
			return;
		}

		this.selectedSearch = (SavedSearchResponse) tmpObject;
		// The list stays disabled until the delete callback re-enables it or shows the no-result
		// view.
		setListEnabled(list, false);
		deleteSavedSearch();
		refreshCurrentRow();
	}

	@Override
	public void onRenameRequested() {
		Object tmpObject = null;
		// The row stays open while the dialog is up; onSaveConfirmed or onDialogDismissed closes
		// or rebinds it.
		this.requestedPosition = getSelectedPosition();
		this.pendingName = null;

		ListView list = findViewById(R.id.uem_search_saved_list);
		if (null == list) {
			return;
		}

		if (null != list.getAdapter() && this.requestedPosition >= 0 && this.requestedPosition < list.getAdapter().getCount()) {
			tmpObject = list.getAdapter().getItem(this.requestedPosition);
		}

		if (tmpObject instanceof SavedSearchResponse) {
			// Rename mode makes a confirmed name create a new search and then delete this one.
			this.renameMode = true;
			this.selectedSearch = (SavedSearchResponse) tmpObject;
			showSaveDialog(this.selectedSearch.getName());
		}
	}

	@Override
	public void onRefineRequested() {
		List<XmlQuery> recentSearches;
		XmlQuery searchCriteria = null;
		boolean allowed = false;
		boolean hasFolders = false;
		boolean hasSmartTags = false;

		this.requestedPosition = getSelectedPosition();
		refreshCurrentRow();

		this.selectedSearch = null;
		this.pendingName = null;
		this.renameMode = false;

		if (isFinishing()) {
			return;
		}

		// Refine reads criteria by position from RecentSearches only, whatever the list mode.
		recentSearches = RecentSearches.forCurrentUser();
		if ((null != recentSearches) && (recentSearches.size() > this.requestedPosition) && (this.requestedPosition >= 0)) {
			searchCriteria = recentSearches.get(this.requestedPosition);
		}

		if (null != this.currentAccount) {

			if (null != searchCriteria) {

				allowed = true;

				if (null != searchCriteria.getMetadata()) {

					if (null != searchCriteria.getMetadata().getMailboxes()) {

						for (Iterator<Mailbox> mailboxIterator = searchCriteria.getMetadata().getMailboxes().iterator();
								(!hasFolders) && (mailboxIterator.hasNext());) {
							String folderId = mailboxIterator.next().getExchangeFolderId();
							if ((null != folderId) && (folderId.length() > 0)) {
								hasFolders = true;
							}
						}

					}

					if (null != searchCriteria.getMetadata().getSmartFolders()) {

						for (Iterator<String> smartTagIterator = searchCriteria.getMetadata().getSmartFolders().iterator();
								(!hasSmartTags) && (smartTagIterator.hasNext());) {
							String smartTagId = smartTagIterator.next();
							if ((null != smartTagId) && (smartTagId.length() > 0)) {
								hasSmartTags = true;
							}
						}

					}

				}

				if (hasFolders && !archiveFoldersEnabled) {
					allowed = false;
				}

				if (hasSmartTags && !smartTagsEnabled) {
					allowed = false;
				}
			}

			if (allowed) {
				// Unlike edit, no payload is set; the advanced search gets the recent position and
				// the "RecentSearches" param.
				Intent intent = new Intent(this, AdvancedSearchActivity.class);
				intent.putExtra("RecentSearchPosition", this.requestedPosition);
				intent.putExtra("param", "RecentSearches");
				startActivityForResult(intent, 1005);
			} else {
				if (hasFolders && !archiveFoldersEnabled) {
					showError(R.string.uem_search_saved_access_error_folder, getResources().getString(R.string.uem_search_saved_access_error_title));
				} else {
					showError(R.string.uem_search_saved_access_error_smart_tag, getResources().getString(R.string.uem_search_saved_access_error_title));
				}
			}
		}
	}

	@Override
	public int getSelectedPosition() {
		// The adapter uses this to know which row is open; -1 means none.
		return this.openRow;
	}

	@Override
	public Map<String, XmlQuery> getSearchCriteriaMap() {
		return this.queriesById;
	}

	@Override
	public boolean isSaveAvailable() {
		// Lets the adapter offer the save action only when the account may manage saved searches.
		return this.saveAllowed;
	}

	@Override
	public void onSaveRequested(CharSequence suggestedName) {
		// selectedSearch is cleared so createSavedSearch's callback takes the recent item at
		// requestedPosition.
		this.requestedPosition = getSelectedPosition();
		this.selectedSearch = null;
		this.pendingName = null;
		this.renameMode = false;
		// suggestedName must not be null, since it is converted with toString().
		showSaveDialog(suggestedName.toString());
	}

	@Override
	public void onActionCancelled() {
		// Rebinds the open row's actions without closing it or changing openRow.
		updateRowFlipper(false, false);
	}

// OVERRIDDEN METHODS (SaveSearchDialogFragment.SaveSearchListener interface) ------------------------|

	@Override
	public void onSaveConfirmed(String name) {
		// The row is closed before the request; requestedPosition was already captured when the
		// action started.
		dialog = null;
		refreshCurrentRow();
		this.pendingName = name;
		createSavedSearch();
	}

	@Override
	public void onDialogDismissed() {
		dialog = null;
		// Keeps the row open and rebinds its actions so they respond after the dialog.
		updateRowFlipper(false, false);
	}

// OVERRIDDEN METHODS (Activity) ---------------------------------------------|

	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean loading = false;

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_saved_search);
		setSupportActionBar((Toolbar) findViewById(R.id.savedsearch_toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// All setup runs only on first creation; a recreated activity skips it.
		if (null == savedInstanceState) {

			if (null != getIntent() && null!= getIntent().getExtras()) {
				// Any "param" value other than "RecentSearches" leaves saved mode.
				this.recentMode = "RecentSearches".equals(getIntent().getExtras().getString("param"));
			}

			AuthRegistry authRegistry = AuthRegistry.getInstance();
			this.currentAccount = authRegistry.getAccount();

			if ((null != this.currentAccount) && (null != this.currentAccount.getKey()) && (this.currentAccount.getKey().length() > 0)) {

				// Settings are keyed by the lower-cased account key. Without settings saveAllowed
				// stays true and folder and smart-tag support stay false.
				AccountSettings settings = (AccountSettings) authRegistry.getAccountSettings().get(this.currentAccount.getKey().toLowerCase());
				if (null != settings) {
					this.saveAllowed = settings.isEnabled("Archive.Search.Manage");
					this.archiveFoldersEnabled = settings.isEnabled("Archive.Folders");
					this.smartTagsEnabled = settings.isEnabled("Archive.Search.SmartTags");
				}
			}

			// Without a current account nothing is loaded and the loading view is hidden.
			loading = (null != this.currentAccount);

			this.folderLoadStatus = 0;

			if (loading) {
				this.swipeFromRight = AnimationUtils.loadAnimation(this, R.anim.search_saved_row_swipe_from_right);
				this.swipeToRight = AnimationUtils.loadAnimation(this, R.anim.search_saved_row_swipe_to_right);
				this.swipeFromLeft = AnimationUtils.loadAnimation(this, R.anim.search_saved_row_swipe_from_left);
				this.swipeToLeft = AnimationUtils.loadAnimation(this, R.anim.search_saved_row_swipe_to_left);
				this.swipeToRightInstant = AnimationUtils.loadAnimation(this, R.anim.search_saved_row_swipe_to_right_instant);
				this.swipeFromLeftInstant = AnimationUtils.loadAnimation(this, R.anim.search_saved_row_swipe_from_left_instant);

				this.itemClickListener = createItemClickListener();

				int titleRes;
				if (this.recentMode) {
					titleRes = R.string.uem_search_saved_list_dialog_title_recent;
					ListView list = findViewById(R.id.uem_search_saved_list);
					if (null != list) {
						final List<XmlQuery> recentSearches = RecentSearches.forCurrentUser();
						if (null != recentSearches && recentSearches.size() > 0) {
							setListEnabled(list, true);
							SavedSearchAdapter adapter = new SavedSearchAdapter(this,this);
							// Recent mode has no saved ids, so an empty criteria map is used.
							this.queriesById = new HashMap<String, XmlQuery>();
							adapter.addSearches(recentSearches);
							list.setAdapter(adapter);
							// Folder lookups run in recent mode only when archive folders are
							// enabled; otherwise the list is complete now.
							loading = this.archiveFoldersEnabled;
							if (loading) {
								this.folderCheckEnabled = true;
								this.savedMode = false;
								loadAccountFolders();
							}
						} else {
							loading = false;
							View noResultView = findViewById(R.id.uem_search_saved_list_no_result);
							if (null != noResultView) {
								noResultView.setVisibility(View.VISIBLE);
							}
						}
					}
				} else {
					titleRes = R.string.uem_search_saved_list_dialog_title_saved;
					// Saved mode always collects folder names first, then requests the saved
					// searches from loadAccountFolders.
					this.folderCheckEnabled = true;
					this.savedMode = true;
					loadAccountFolders();
				}

				getSupportActionBar().setTitle(titleRes);
			}

			// Shows loading whenever background work was started; the last callback of that work
			// hides it.
			if (loading) {
				showLoading();
			} else {
				hideLoading();
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

			case 1003:
				// A 1214 reply with the account-deleted flag finishes with 1101 and a reload key.
				// Any other reply to request 1003 clears the credential error and finishes.
				if ((1214 == resultCode) && (null != data) && (data.getBooleanExtra("BUNDLE_IS_ACCOUNT_DELETED", false))) {
					Intent resultIntent = new Intent();
					resultIntent.putExtra(ResultKeys.reloadAppKey, new Bundle());
					setResult(1101, resultIntent);
					finish();
					return;
				} else {
					clearCredentialError();
					finish();
				}
				break;
			case 1005:
				// An edit's RESULT_OK reply is forwarded to this activity's caller only while a
				// payload is pending.
				if (PendingPayloadHolder.hasPendingPayload() && (Activity.RESULT_OK == resultCode)) {
					setResult(Activity.RESULT_OK, data);
					finish();
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStop() {
		// On a credential error, any error dialog is cancelled when the activity stops.
		if (hasCredentialError()) {
			if (null != this.dialog) {
				this.dialog.cancel();
				this.dialog = null;
			}
		}
		super.onStop();
	}

	@Override
	protected void onResume() {
		SaveSearchDialogFragment dialogFragment;

		super.onResume();

		ListView list = findViewById(R.id.uem_search_saved_list);
		// Re-enables the list on return when it has rows, but only after onCreate has built the
		// click listener.
		if ((null != list) && (list.getCount() > 0) && (null != this.itemClickListener)) {
			setListEnabled(list, true);
		}

		// A save dialog restored by the fragment manager gets this activity as its listener again.
		dialogFragment = (SaveSearchDialogFragment) getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_SAVE");
		if (null != dialogFragment) {
			dialogFragment.setListener(this);
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		this.renameMode = false;
		this.currentAccount = null;

		// Pending list, create and delete tasks are cancelled so their callbacks do not touch this
		// activity.
		if (null != this.listTaskHandle) {
			TaskManager.getInstance().cancelTask(this.listTaskHandle);
			this.listTask = null;
			this.listTaskHandle = null;
		}

		// Cancels the most recent folder loader created by a FolderLookupTask.
		if (null != this.folderLoader) {
			this.folderLoader.cancel();
			this.folderLoader = null;
		}

		if (null != this.createHandle) {
			TaskManager.getInstance().cancelTask(this.createHandle);
			this.createTask = null;
		}

		if (null != this.deleteHandle) {
			TaskManager.getInstance().cancelTask(this.deleteHandle);
			this.deleteTask = null;
		}

		// Any error dialog still held is cancelled as the activity is destroyed.
		if (null != this.dialog) {
			this.dialog.cancel();
			this.dialog = null;
		}

	}

}
