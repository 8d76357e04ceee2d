package com.ixreto.msa.v3.application.presentation.views.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.ixreto.R;
import com.ixreto.android.uem2.application.rest.response.ExchangeFolderIsolatedNode;
import com.ixreto.android.uem2.application.rest.response.ExchangeFoldersResponse;
import com.ixreto.android.uem2.application.rest.response.SavedSearchResponse;
import com.ixreto.android.uem2.application.rest.response.SmartFolderResponse;
import com.ixreto.android.uem2.application.ui.DatePickerFragment;
import com.ixreto.android.uem2.application.ui.ListViewWithFixedPosition;
import com.ixreto.core.common.util.DeviceInfo;
import com.ixreto.search.criteria.DateRange;
import com.ixreto.search.criteria.DocsCriteria;
import com.ixreto.search.criteria.Mailbox;
import com.ixreto.search.criteria.MuseQuery;
import com.ixreto.search.criteria.Route;
import com.ixreto.search.criteria.SentItems;
import com.ixreto.search.criteria.TextQuery;
import com.ixreto.search.criteria.XmlQuery;
import com.ixreto.uem.search.recent.RecentSearches;
import com.ixreto.search.format.FolderNameComparator;
import com.ixreto.android.uem2.folders.adapters.FolderSearchAdapter;
import com.ixreto.android.uem2.folders.adapters.FoldersAdapter;
import com.ixreto.msa.v3.application.presentation.extras.ApiErrorHandler;
import com.ixreto.msa.v3.application.presentation.extras.PendingPayloadHolder;
import com.ixreto.auth.AuthManager;
import com.ixreto.auth.AuthService;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.android.uem2.session.TokenSession;
import com.ixreto.account.AccountSettings;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.data.cache.ExchangeFolderLoader;
import com.ixreto.account.async.TaskCallback;
import com.ixreto.account.async.TaskManager;
import com.ixreto.savedsearch.task.CreateSavedSearchTask;
import com.ixreto.savedsearch.task.DeleteSavedSearchTask;
import com.ixreto.android.uem2.dialogs.RetrieveSmartTagListApiCallTask;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;

/**
 * The deprecation suppression covers calls such as Resources.getColor(int) and the framework
 * getFragmentManager() used throughout. The activity implements four listener interfaces so that
 * ExchangeFolderLoader, FoldersAdapter, DatePickerFragment and the folder-search Filter call
 * straight back into it.
 */
@SuppressWarnings("deprecation")
public class AdvancedSearchActivity extends ConnectableActivity implements ExchangeFolderLoader.FoldersListener,
		FoldersAdapter.FolderActionListener, DatePickerFragment.PeriodDateListener, Filter.FilterListener {
	/**
	 * These four static maps translate the label a spinner displays (a localized string resource)
	 * into the code stored in the query, and lookups key on parent.getItemAtPosition(position).
	 * Each map is filled by its matching setup method; until that runs, a lookup returns null, and
	 * the mode field it feeds stays null. Being static, the maps are shared by every instance, and
	 * refilling them simply overwrites the same keys.
	 */
	private static final Map<String, String> sentOptions = new TreeMap<>();
	private static final Map<String, String> periodOptions = new TreeMap<>();
	private static final Map<String, String> docsOptions = new TreeMap<>();
	private static final Map<String, String> routeOptions = new TreeMap<>();
	/**
	 * The query the form was seeded from, either a pending payload or a recent search. The setup
	 * methods read it to preselect values. It is set to null once the user changes account or
	 * selector, so the stale seed is no longer applied on later reloads.
	 */
	private XmlQuery searchRequest;
	/**
	 * Result of CreateSavedSearchTask. Its id and name are copied into the result Intent after the
	 * follow-up task succeeds, and the save action resets it to null before each attempt.
	 */
	private SavedSearchResponse savedSearch;
	/**
	 * True when the mailbox to preselect is not among the account spinner's entries. The
	 * placeholder TextView then stands in for the spinner, and fillSearchRequest reads the mailbox
	 * from the placeholder's text instead of the spinner's selection.
	 */
	private boolean accountPlaceholderShown;
	/**
	 * Bounds of the "between" period. They are written by setDateLabel and the date-picker
	 * callbacks, and showDatePicker compares a date against toDate by reference to decide which
	 * field the picker edits.
	 */
	private Date fromDate;
	private Date toDate;
	/**
	 * Full month names of the default locale, indexed by the zero-based Calendar.MONTH value,
	 * filled in onCreate and read by shortMonthName.
	 */
	private String[] monthNames;
	/**
	 * Codes taken from the option maps; each stays null when its label is not found in the map.
	 */
	private String sentMode;
	private String periodMode;
	private String docsMode;
	private String routeMode;
	/**
	 * True while the form page is shown. onBackPressed uses it to choose between leaving the
	 * activity and flipping back from the folder picker.
	 */
	private boolean onMainPage;
	/**
	 * Held only after the folder-picker menu is inflated in viewMode 2, and used by the show/hide
	 * methods for its first two items.
	 */
	private Menu optionsMenu;
	/**
	 * Read from the launching Intent and echoed back unchanged in the result by
	 * returnSearchResult.
	 */
	private boolean refineSearch;
	private int recentSearchPosition;
	/**
	 * 1 means the form page and 2 the folder picker; onCreateOptionsMenu inflates a different menu
	 * for each.
	 */
	private int viewMode;
	private boolean savedSearchMode;
	private ExchangeFolderIsolatedNode selectedFolder;
	/**
	 * Chooses the row of spinnerItems shown by the mailbox/smart-folder selector.
	 * setupAccountSelector starts it at IndexLoading; after that, setupAccountSpinner and
	 * setupSmartTagSpinner only ever raise it.
	 */
	private SpinnerMode spinnerMode;
	/**
	 * Whether the search is scoped to a mailbox account or to a smart tag. It decides what
	 * fillSearchRequest writes into the query metadata.
	 */
	private SelectorType selectorType;
	/**
	 * Three rows of selector labels, one for each SpinnerMode index: loading, mailbox only, and
	 * mailbox plus smart folders.
	 */
	private String[][] spinnerItems;
	/**
	 * Two switches share one preference: one sits in the folder list header and one in the
	 * empty-results view. SwitchSyncListener keeps them in step.
	 */
	private SwitchCompat includeDeletedSwitch;
	private SwitchCompat includeDeletedEmptySwitch;
	private ListViewWithFixedPosition foldersList;
	private ListViewWithFixedPosition foldersSearchList;
	/**
	 * Kept only so onDestroy can cancel the most recent loader created by FolderLoadTask.
	 */
	private ExchangeFolderLoader folderLoader;
	private CreateSavedSearchTask savedSearchNameTask;
	private DeleteSavedSearchTask savedSearchIdTask;
	/**
	 * Index of the last account chosen while the spinner was enabled. onCreate sets it to -1, so
	 * the first enabled selection is recorded without reloading folders; any later selection
	 * reloads them. It is reset to 0 when switching to smart tags.
	 */
	private int selectedAccountIndex;
	/**
	 * TaskManager handles that onDestroy uses to cancel work still in flight.
	 */
	private String savedSearchNameHandle = null;
	private String savedSearchIdHandle = null;
	/**
	 * Smart-tag ids kept parallel to the labels in the smart-tag spinner. Index 0 may hold an
	 * empty placeholder when the seeded tag is not among the loaded tags.
	 */
	private ArrayList<String> smartTagIds = new ArrayList<>();
	private String selectedSmartTagId;
	private String smartFolderHandle = null;
	private RetrieveSmartTagListApiCallTask smartFolderTask;
	/**
	 * Mirror of the include-deleted-folders preference, written by IncludeDeletedListener and
	 * pushed to both switches by SwitchSyncListener.
	 */
	private boolean includeDeleted;

	/**
	 * A dialog appears only when showDefaultOnError is false; every call in this class passes
	 * false. The finishing state is checked again right before show(), so a dialog is not attached
	 * to a window that is closing.
	 */
	private void showErrorDialog(String errorMessage, boolean showDefaultOnError) {
		if (!isFinishing() && !showDefaultOnError) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.dialog);
			alertDialogBuilder.setMessage(errorMessage);
			// The single button only dismisses the dialog and triggers no further action.
			alertDialogBuilder.setNegativeButton(getResources().getString(R.string.uem_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog savedSearchErrorAlertDialog = alertDialogBuilder.create();
			if (!this.isFinishing()) {
				savedSearchErrorAlertDialog.show();
			}
		}
	}

	/**
	 * Second step of the save flow, run from the CreateSavedSearchTask callback. It reads
	 * SavedSearchId from the launching Intent and, if that id is present and non-empty, submits a
	 * DeleteSavedSearchTask for it. When the id is absent, nothing more happens and the activity
	 * stays open.
	 */
	private void loadSavedSearchById() {
		String savedSearchId = this.getIntent().getExtras().getString("SavedSearchId");
		if (savedSearchId != null && savedSearchId.length() > 0 && !isFinishing()) {
			TaskCallback<Void, String> savedSearchIdCallback = new TaskCallback<Void, String>() {
				@Override
				public void onTaskFinished(int result, String savedSearchId) {
					// Clears the task reference first, so the field is null however the result
					// turns out.
					AdvancedSearchActivity.this.savedSearchIdTask = null;
					// The activity finishes only when ApiErrorHandler.handleApiError returns true
					// for the result code and the activity is still alive.
					if (ApiErrorHandler.handleApiError(AdvancedSearchActivity.this, result) && !AdvancedSearchActivity.this.isFinishing()) {
						Intent pendingData = new Intent();
						// A fresh query is rebuilt from the current form state. The query itself
						// travels through PendingPayloadHolder, while the Intent carries only the
						// entry type and the saved search's id and name.
						XmlQuery searchRequest = new XmlQuery();
						MuseQuery muse = new MuseQuery();
						searchRequest.setMuse(muse);
						AdvancedSearchActivity.this.fillSearchRequest(searchRequest);
						PendingPayloadHolder.setPendingPayload(searchRequest);
						pendingData.putExtra("param", "SavedSearches");
						// savedSearch is null when the create callback received a null pair; the
						// result then carries no id or name.
						if (AdvancedSearchActivity.this.savedSearch != null) {
							pendingData.putExtra("SavedSearchId", AdvancedSearchActivity.this.savedSearch.getId());
							pendingData.putExtra("SavedSearchName", AdvancedSearchActivity.this.savedSearch.getName());
						}
						AdvancedSearchActivity.this.setResult(RESULT_OK, pendingData);
						AdvancedSearchActivity.this.finish();
					}
				}
				@Override
				public void onTaskInProgress(Void value) {}
			};
			this.savedSearchIdTask = new DeleteSavedSearchTask(this, savedSearchId);
			this.savedSearchIdHandle = TaskManager.getInstance().submitTask(this.savedSearchIdTask, savedSearchIdCallback);
		}
	}

	/**
	 * Used by reloadFolders. The loading indicator is shown while the folder lists are rebuilt or
	 * the empty state is shown, then hidden again; setupFolderLists also hides it on its own.
	 */
	private void showFolderResults(Entity account, List<ExchangeFoldersResponse> importantFolders) {
		this.showFolderLoading();

		if (importantFolders != null && importantFolders.size() > 0) {
			this.setupFolderLists(account.getKey(), importantFolders);
		} else {
			// An empty or null folder list detaches both adapters, so no stale folders from the
			// previous account stay on screen.
			if (this.foldersList != null) {
				this.foldersList.setVisibility(View.GONE);
				this.foldersList.setAdapter(null);
			}
			if (this.foldersSearchList != null) {
				this.foldersSearchList.setAdapter(null);
			}
			findViewById(R.id.layout_no_result).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_no_result_switch).setVisibility(View.VISIBLE);
		}

		this.hideFolderLoading();
	}

	/**
	 * Resets the placeholder flag before the spinner is rebuilt, then defers the work with a
	 * Handler made on the calling main thread. The posted code runs after onCreate returns, once
	 * setupAccountSelector has filled spinnerItems and spinnerMode.
	 */
	private void loadAccountSpinner() {
		this.accountPlaceholderShown = false;
		if (!this.isFinishing()) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					AuthRegistry registry = AuthRegistry.getInstance();
					List<String> accounts = new ArrayList<>();

					// Collects the keys of token sessions whose token equals the main account key
					// (ignoring case). They become extra entries in the account spinner.
					MailAccount mainAccount = (MailAccount) registry.getAccount();
					if (mainAccount != null && mainAccount.getKey() != null && mainAccount.getKey().length() > 0) {
						List<TokenSession> tokens = mainAccount.getEntries();
						if (tokens != null && tokens.size() > 0) {
							for (Entity entity : tokens) {
								if (entity instanceof TokenSession && mainAccount.getKey().equalsIgnoreCase(((TokenSession) entity).getToken())) {
									accounts.add(entity.getKey());
								}
							}
						}
					}

					// setupAccountSpinner raises spinnerMode to at least IndexAccountOnly, which
					// is why the selector adapter below is rebuilt afterwards from the newly
					// chosen row.
					AdvancedSearchActivity.this.setupAccountSpinner(accounts);

					if (!AdvancedSearchActivity.this.isFinishing()) {
						Spinner accountSpinner = AdvancedSearchActivity.this.findViewById(R.id.uem_search_drop_down_visible_spinner_selector);
						if (accountSpinner != null) {
							ArrayAdapter<String> account_adapter = new ArrayAdapter<String>(
									AdvancedSearchActivity.this, android.R.layout.simple_spinner_item,
									AdvancedSearchActivity.this.spinnerItems[AdvancedSearchActivity.this.spinnerMode.getIndex()]);
							account_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							accountSpinner.setAdapter(account_adapter);
							// setupAccountSelector left the selector disabled; it is enabled here
							// only when the chosen row offers more than one option, and it is
							// never disabled again here.
							if (1 < accountSpinner.getCount()) {
								accountSpinner.setEnabled(true);
							}
							// The current selectorType is kept only when its index exists in the
							// rebuilt adapter. For example, IndexSmartTag (1) is skipped while the
							// row has only the mailbox entry.
							if (AdvancedSearchActivity.this.selectorType.getIndex() < accountSpinner.getCount()) {
								accountSpinner.setSelection(AdvancedSearchActivity.this.selectorType.getIndex());
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Runnable posted by loadFolderList, which loads the folder tree for one account and reports
	 * it through onFoldersLoaded. A new ExchangeFolderLoader is created on each run and stored so
	 * onDestroy can cancel it.
	 */
	private class FolderLoadTask implements Runnable {
		final String account;

		FolderLoadTask(String accountId) {
			this.account = accountId;
		}

		@Override
		public void run() {
			if (!AdvancedSearchActivity.this.isFinishing()) {
				AdvancedSearchActivity.this.folderLoader = new ExchangeFolderLoader(AdvancedSearchActivity.this, AdvancedSearchActivity.this);

				AuthManager authManager = AuthManager.getInstance();
				AuthService authService = authManager.getSession();
				if (authService != null && authService instanceof AuthRegistry) {
					Entity mainAccount = authService.getAccount();
					if (mainAccount != null && mainAccount.getKey() != null && mainAccount.getKey().length() > 0) {
						Entity account;
						// An account other than the main one is looked up in getSessionsByKey
						// under the lowercased main key followed by the requested key. For
						// example, main "A@x" and requested "b@x" give the key "a@xb@x". An empty
						// or matching account uses the main account itself.
						if (this.account != null && this.account.length() > 0 && !mainAccount.getKey().equalsIgnoreCase(this.account)) {
							account = (Entity) ((AuthRegistry) authService).getSessionsByKey().get((mainAccount.getKey() + this.account).toLowerCase());
						} else {
							account = mainAccount;
						}

						// Result code 7 sends onFoldersLoaded down its non-zero branch, which
						// shows the empty-results views.
						if (account == null) {
							AdvancedSearchActivity.this.onFoldersLoaded(7, this.account, null);
						} else {
							AccountSettings accountSettings = (AccountSettings) ((AuthRegistry) authService).getAccountSettings().get(mainAccount.getKey().toLowerCase());
							// Without the Archive.Folders setting nothing is loaded and
							// onFoldersLoaded is not called. The result code 0 is passed even when
							// loadFolders returns null, and setupFolderLists then shows the empty
							// state.
							if (accountSettings.isEnabled("Archive.Folders")) {
								List<ExchangeFoldersResponse> importantFolders = AdvancedSearchActivity.this.folderLoader.loadFolders(account);
								AdvancedSearchActivity.this.onFoldersLoaded(0, account.getKey(), importantFolders);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Posting defers the folder load until the current main-thread work, such as onCreate or a
	 * spinner callback, has finished.
	 */
	private void loadFolderList(String account) {
		if (!this.isFinishing()) {
			new Handler().post(new FolderLoadTask(account));
		}
	}

	/**
	 * Smart folders are cached in AuthRegistry under the lowercased main account key. A cache hit
	 * is forwarded immediately. On a miss, RetrieveSmartTagListApiCallTask is submitted, and on
	 * success its list is cached under the lowercased user it returns. A failed task or one with
	 * no user leaves the selector in its current row.
	 */
	private void loadSmartTags() {
		if (!this.isFinishing()) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					AuthRegistry registry = AuthRegistry.getInstance();
					Entity mainAccount = registry.getAccount();
					if (mainAccount != null && mainAccount.getKey() != null) {
						List<SmartFolderResponse> smartFolders = null;
						Map<String, List<SmartFolderResponse>> accountFolders = registry.getSmartFolders();
						if (accountFolders != null) {
							smartFolders = accountFolders.get(mainAccount.getKey().toLowerCase());
						}
						if (smartFolders != null) {
							AdvancedSearchActivity.this.onSmartFoldersLoaded(0, smartFolders);
						} else {
							TaskCallback<Void, Pair<String, List<SmartFolderResponse>>> smartFolderCallback = new TaskCallback<Void, Pair<String, List<SmartFolderResponse>>>() {
								@Override
								public void onTaskFinished(int i, Pair<String, List<SmartFolderResponse>> stringListPair) {
									AdvancedSearchActivity.this.smartFolderHandle = null;
									if (i == 0 && stringListPair != null && stringListPair.first != null) {
										String user = stringListPair.first;
										AuthRegistry.getInstance().getSmartFolders().put(user.toLowerCase(), stringListPair.second);
										AdvancedSearchActivity.this.onSmartFoldersLoaded(0, stringListPair.second);
									}
								}

								@Override
								public void onTaskInProgress(Void value) {}
							};

							AdvancedSearchActivity.this.smartFolderTask = new RetrieveSmartTagListApiCallTask(AdvancedSearchActivity.this, false);
							AdvancedSearchActivity.this.smartFolderHandle = TaskManager.getInstance()
									.submitTask(AdvancedSearchActivity.this.smartFolderTask, smartFolderCallback);
						}
					}
				}
			});
		}
	}

	/**
	 * Breadth-first search of the folder tree that returns the name of the first folder whose id
	 * equals folderId. It returns null when nothing matches or the inputs are empty. A folder with
	 * an empty name or id never matches, but its subfolders are still queued. Example: roots
	 * Inbox(id 1, sub A id 3) and Sent(id 2), searching for 3, visits Inbox (queues A), then Sent,
	 * then A, which matches.
	 */
	private String findFolderName(String folderId, List<ExchangeFoldersResponse> importantFolders) {
		String folderName = null;
		if (folderId != null && folderId.length() > 0 && importantFolders != null && !importantFolders.isEmpty()) {
			Queue<ExchangeFoldersResponse> queue = new LinkedList<>();
			for (ExchangeFoldersResponse folder : importantFolders) {
				queue.add(folder);
			}
			while (null == folderName && !queue.isEmpty()) {
				ExchangeFoldersResponse folder = queue.remove();
				if (folder != null) {
					if (folder.getName() != null && folder.getName().length() > 0 && folder.getId() != null && folder.getId().length() > 0 && folder.getId().equals(folderId)) {
						folderName = folder.getName();
					}
					if (null == folderName) {
						if (folder.getSubFolders() != null) {
							for (ExchangeFoldersResponse subFolder : folder.getSubFolders()) {
								queue.add(subFolder);
							}
						}
					}
				}
			}
		}
		return folderName;
	}

	/**
	 * Cuts the locale's full month name to its first three characters and keeps shorter names
	 * whole; "September" gives "Sep". monthNo is zero-based, and monthNames must already be set by
	 * onCreate.
	 */
	private String shortMonthName(int monthNo) {
		String fullMonth = this.monthNames[monthNo];
		if (fullMonth.length() > 3) {
			return fullMonth.substring(0, 3);
		} else {
			return fullMonth;
		}
	}

	/**
	 * Rebuilds the query from the form rather than reusing the one passed to RecentSearches. The
	 * query is handed over through PendingPayloadHolder, and the Intent carries only the refine
	 * flag and the recentSearchPosition captured in onCreate.
	 */
	private void returnSearchResult() {
		Intent pendingData = new Intent();
		XmlQuery searchRequest = new XmlQuery();
		MuseQuery muse = new MuseQuery();
		searchRequest.setMuse(muse);
		this.fillSearchRequest(searchRequest);
		pendingData.putExtra("SerializedMuseXMLSearchActionRefine", this.refineSearch);
		pendingData.putExtra("RecentSearchPosition", this.recentSearchPosition);
		PendingPayloadHolder.setPendingPayload(searchRequest);
		this.setResult(RESULT_OK, pendingData);
		this.finish();
	}

	/**
	 * Fills the account drop-down and preselects the mailbox the seed points at. When the session
	 * is a TokenSession, the MailAccount key comes first, then the session key, then the extra
	 * accounts. An extra account that is already listed is moved to the end rather than repeated:
	 * [m, s] plus [s, x] gives [m, s, x].
	 */
	private void setupAccountSpinner(List<String> additionalAccounts) {
		if (!this.isFinishing()) {
			View accountNameTextbox = findViewById(R.id.uem_search_drop_down_account_placeholder);
			Spinner accountSpinner = findViewById(R.id.uem_search_drop_down_account_selector);

			if (accountSpinner != null && accountNameTextbox != null) {
				// Moves the selector from the loading row to at least the mailbox row. A higher
				// mode already set by setupSmartTagSpinner is kept.
				if (SpinnerMode.IndexAccountOnly.getIndex() > this.spinnerMode.getIndex()) {
					this.spinnerMode = SpinnerMode.IndexAccountOnly;
				}

				ArrayList<String> accounts = new ArrayList<>();
				String mainAccountKey = null;

				AuthRegistry authRegistry = AuthRegistry.getInstance();
				Entity mainAccount = authRegistry.getSession();

				if (mainAccount instanceof TokenSession) {
					MailAccount mailAccount = (MailAccount) authRegistry.getAccount();
					if (mailAccount != null) {
						accounts.add(mailAccount.getKey());
					}
				}
				if (mainAccount != null && mainAccount.getKey() != null && mainAccount.getKey().length() > 0) {
					accounts.add(mainAccount.getKey());
					mainAccountKey = mainAccount.getKey();
				}

				if (mainAccountKey != null && mainAccountKey.length() > 0) {
					// The preselected key defaults to the session key. The seed overrides it with
					// the name of the first mailbox its set iterator returns, or, when there are
					// no mailboxes, with the mailbox of its sent criteria.
					if (searchRequest != null) {
						if ((searchRequest.getMetadata().getMailboxes() != null) && (searchRequest.getMetadata().getMailboxes().size() > 0)) {
							Set<Mailbox> mailboxes = searchRequest.getMetadata().getMailboxes();
							Iterator<Mailbox> ith = mailboxes.iterator();
							if (ith.hasNext()) {
								Mailbox mailbox = ith.next();
								mainAccountKey = mailbox.getName();
							}
						} else if (searchRequest.getMuse() != null && searchRequest.getMuse().getSent() != null) {
							mainAccountKey = searchRequest.getMuse().getSent().getMailbox();
						}
					}
					if (additionalAccounts != null && additionalAccounts.size() > 0) {
						for (String idx : additionalAccounts) {
							if (accounts.contains(idx)) {
								accounts.remove(idx);
							}
							accounts.add(idx);
						}
					}
					ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, accounts);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					accountSpinner.setAdapter(adapter);
					// A single account leaves the spinner disabled. Its listener then never
					// records selectedAccountIndex, so it stays -1.
					accountSpinner.setEnabled(1 < accounts.size());

					int pos = adapter.getPosition(mainAccountKey);
					// A key missing from the adapter falls back to position 0 and sets the
					// placeholder flag. The placeholder then shows that key in place of the
					// spinner.
					if (0 > pos) {
						this.accountPlaceholderShown = true;
						pos = 0;
					}
					accountSpinner.setSelection(pos);
				}

				// Every selection clears the placeholder flag. While the spinner is enabled, a
				// change after the first recorded one clears the folder choice and the seed, then
				// reloads folders for the newly selected account when Archive.Folders is on. A
				// disabled spinner only gets the grey text colour.
				accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						AdvancedSearchActivity.this.accountPlaceholderShown = false;

						if (view instanceof TextView) {
							if (parent != null && parent.isEnabled()) {
								((TextView) view).setTextColor(AdvancedSearchActivity.this.getResources().getColor(R.color.uem_search_spinner_selection_text));

								if (selectedAccountIndex >= 0) {
									final TextView folderSelectionField = AdvancedSearchActivity.this.findViewById(R.id.uem_search_folder);
									final TextView folderSelectionFieldHeader = AdvancedSearchActivity.this.findViewById(R.id.uem_search_folder_header);
									final ImageView folderSelectionIcon = AdvancedSearchActivity.this.findViewById(R.id.uem_search_folder_selection_remove);
									final ImageView openFoldersButton = AdvancedSearchActivity.this.findViewById(R.id.uem_search_folder_arrow);

									if (folderSelectionFieldHeader != null && folderSelectionField != null
											&& folderSelectionIcon != null && openFoldersButton != null) {
										// Dropping the seed stops onFoldersLoaded from restoring
										// the previous account's folder into the new account's
										// tree.
										AdvancedSearchActivity.this.searchRequest = null;
										folderSelectionField.setText("");
										folderSelectionField.setEnabled(false);
										folderSelectionFieldHeader.setTextColor(AdvancedSearchActivity.this.getResources().getColor(R.color.uem_search_header_text_disable));
										folderSelectionIcon.setVisibility(View.GONE);
										openFoldersButton.setEnabled(false);

										AdvancedSearchActivity.this.selectedFolder = null;

										final AuthRegistry registry = AuthRegistry.getInstance();
										final Entity mainAccount = registry.getAccount();
										if (mainAccount != null && mainAccount.getKey() != null && mainAccount.getKey().length() > 0) {
											AccountSettings mainAccountSettings = (AccountSettings) registry.getAccountSettings().get(mainAccount.getKey().toLowerCase());
											if (mainAccountSettings != null && mainAccountSettings.isEnabled("Archive.Folders")) {
												AdvancedSearchActivity.this.loadFolderList((String) parent.getAdapter().getItem(position));
											}
										}
									}
								}
								AdvancedSearchActivity.this.selectedAccountIndex = position;
							} else {
								((TextView) view).setTextColor(AdvancedSearchActivity.this.getResources().getColor(R.color.uem_search_spinner_selection_text_disable));
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

				// In placeholder mode the placeholder text becomes clickable. A tap hides it for
				// good, detaches its listener, shows the real spinner and opens its drop-down.
				if (this.accountPlaceholderShown) {
					final Spinner accountSelectionList = findViewById(R.id.uem_search_drop_down_account_selector);
					if (accountSelectionList != null && accountSelectionList.getCount() > 0) {
						accountNameTextbox.setEnabled(true);
						accountNameTextbox.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								v.setVisibility(View.GONE);
								v.setEnabled(false);
								v.setOnClickListener(null);
								if (accountSelectionList != null) {
									accountSelectionList.setVisibility(View.VISIBLE);
									accountSelectionList.performClick();
								}
							}
						});
					}
				} else {
					accountNameTextbox.setVisibility(View.GONE);
					accountSpinner.setVisibility(View.VISIBLE);
					findViewById(R.id.uem_search_drop_down_account_selector).setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Builds the tree adapter from the root folders and a FolderSearchAdapter that filters over
	 * it, then re-enables the folder field. That happens only when the account spinner is really
	 * in use: there is no placeholder, and the spinner either has at most one entry or is enabled,
	 * while in account mode with Archive.Folders on.
	 */
	private void setupFolderLists(String account, List<ExchangeFoldersResponse> importantFolders) {
		if (!this.isFinishing()) {
			this.foldersList = (ListViewWithFixedPosition) findViewById(R.id.uem_folders_list);
			this.foldersSearchList = (ListViewWithFixedPosition) findViewById(R.id.uem_folders_list_search);
			if (this.foldersList != null && this.foldersSearchList != null) {
				FoldersAdapter foldersAdapter = new FoldersAdapter(this, account, this);

				// An empty list still gets an adapter attached, so the later filter and expand
				// actions find one, but the tree is hidden behind the empty-results views.
				if (importantFolders != null && !importantFolders.isEmpty()) {
					foldersAdapter.addRootFolders(importantFolders);
					this.foldersList.setVisibility(View.VISIBLE);
					findViewById(R.id.layout_no_result).setVisibility(View.GONE);
				} else {
					this.foldersList.setVisibility(View.GONE);
					findViewById(R.id.layout_no_result).setVisibility(View.VISIBLE);
					findViewById(R.id.layout_no_result_switch).setVisibility(View.VISIBLE);
				}
				this.foldersList.setAdapter(foldersAdapter);

				FolderSearchAdapter foldersSearchAdapter = new FolderSearchAdapter(this, this.foldersList, foldersAdapter);
				this.foldersSearchList.setAdapter(foldersSearchAdapter);

				Spinner accountSpinner = findViewById(R.id.uem_search_drop_down_account_selector);
				if (!this.accountPlaceholderShown && accountSpinner != null
						&& (1 >= accountSpinner.getCount() || accountSpinner.isEnabled())) {

					if (AdvancedSearchActivity.SelectorType.IndexAccount == this.selectorType) {
						boolean archiveEnabled = false;

						AuthRegistry authRegistry = AuthRegistry.getInstance();
						Entity account2 = authRegistry.getAccount();
						if (account2 != null && account2.getKey() != null && account2.getKey().length() > 0) {
							AccountSettings accountSettings2 = (AccountSettings) authRegistry.getAccountSettings().get(account2.getKey().toLowerCase());
							if (accountSettings2 != null) {
								archiveEnabled = accountSettings2.isEnabled("Archive.Folders");
							}
						}
						if (archiveEnabled) {
							TextView selectedFolders = findViewById(R.id.uem_search_folder);
							if (selectedFolders != null) {
								selectedFolders.setEnabled(true);
							}
							ImageView accessAction = findViewById(R.id.uem_search_folder_arrow);
							if (accessAction != null) {
								accessAction.setEnabled(true);
							}
							TextView header = findViewById(R.id.uem_search_folder_header);
							if (header != null) {
								header.setTextColor(this.getResources().getColor(R.color.uem_search_header_text));
							}
						}
					}
				}
			}

			this.hideFolderLoading();
		}
	}

	/**
	 * Copies the form into the query's MuseQuery and metadata and returns whether it holds enough
	 * criteria to run. It returns false with nothing filled when the activity is finishing or
	 * there is no main account key. Free text, a sent value, an attachment mode other than
	 * optional, a route other than any, and a period other than all_time or last_5_years each
	 * count as a criterion.
	 */
	private boolean fillSearchRequest(XmlQuery query) {
		MuseQuery muse = query.getMuse();
		boolean haveSearchCriteria = false;

		if (!this.isFinishing()) {
			AuthRegistry authRegistry = AuthRegistry.getInstance();
			Entity account = authRegistry.getAccount();
			String mailbox = null;
			if (account != null) {
				mailbox = account.getKey();
			}

			if (mailbox != null && mailbox.length() > 0) {
				// In account mode the mailbox comes from the placeholder text or the spinner
				// selection. Otherwise the main account key is kept; it is used for the sent
				// criteria only.
				if (AdvancedSearchActivity.SelectorType.IndexAccount == this.selectorType) {
					if (this.accountPlaceholderShown) {
						TextView accountSelectionField = findViewById(R.id.uem_search_drop_down_account_placeholder);
						if (accountSelectionField != null) {
							mailbox = accountSelectionField.getText().toString();
						}
					} else {
						Spinner accountSelectionList = findViewById(R.id.uem_search_drop_down_account_selector);
						if (accountSelectionList != null) {
							Object selection = accountSelectionList.getSelectedItem();
							if (selection != null) {
								mailbox = selection.toString();
							}
						}
					}
				}

				EditText freetextEditText = findViewById(R.id.uem_search_text);
				// The length test runs on the untrimmed text, so input made only of spaces still
				// sets an empty trimmed TextQuery and counts as a criterion.
				if (freetextEditText.getText().length() > 0) {
					TextQuery text = new TextQuery(freetextEditText.getText().toString().trim());
					muse.setText(text);
					haveSearchCriteria = true;
				}

				EditText sentEditText = findViewById(R.id.uem_search_sent_entry);
				if (this.sentMode != null && sentEditText.getText().length() > 0) {
					SentItems sentItems = new SentItems(this.sentMode, sentEditText.getText().toString(), mailbox);
					muse.setSent(sentItems);
					haveSearchCriteria = true;
				}

				EditText docsEditText = findViewById(R.id.uem_search_docs_entry);
				// Attachment criteria are always written when a mode is set. The mode "none"
				// counts as a criterion; only "optional" does not.
				if (this.docsMode != null) {
					DocsCriteria docs = new DocsCriteria(this.docsMode, docsEditText.getText().toString());
					muse.setDocs(docs);
					haveSearchCriteria |= !"optional".equals(this.docsMode);
				}

				query.setMuse(muse);
				query.getMetadata().setActive(false);

				if (this.routeMode != null) {
					Route route = new Route(this.routeMode);
					muse.setRoute(route);
					haveSearchCriteria |= !"any".equals(this.routeMode);
				}

				// Account mode scopes the search to a single Mailbox that includes aliases and,
				// when a folder was picked, that folder's id. Smart-tag mode with no tag chosen
				// writes neither a mailbox nor a smart-folder set.
				if (AdvancedSearchActivity.SelectorType.IndexAccount == this.selectorType) {
					HashSet<Mailbox> mailboxes = new HashSet<>();
					Mailbox item = new Mailbox(mailbox);
					item.setIncludeAliases(true);
					if (this.selectedFolder != null) {
						item.setExchangeFolderId(this.selectedFolder.getId());
					}
					mailboxes.add(item);
					query.getMetadata().setMailboxes(mailboxes);
				} else if (null != this.selectedSmartTagId && this.selectedSmartTagId.length() > 0) {
					HashSet<String> tagList = new HashSet<>();
					tagList.add(this.selectedSmartTagId);
					query.getMetadata().setSmartFolders(tagList);
				}

				// A reversed or equal range always counts here; the caller then rejects a to date
				// before the from date. A forward range counts only when no other criteria exist
				// and it is shorter than a year. The defaults put from one year minus one day
				// before to, so from plus a year lands a day after to and the range counts; move
				// from back two more days and it no longer counts.
				if ("between".equals(this.periodMode)) {
					if (this.fromDate != null && this.toDate != null) {
						if (!this.fromDate.before(this.toDate)) {
							haveSearchCriteria = true;
						} else if (!haveSearchCriteria) {
							Calendar oneYearLater = Calendar.getInstance();
							oneYearLater.setTime(this.fromDate);
							oneYearLater.add(Calendar.YEAR, 1);
							haveSearchCriteria |= oneYearLater.getTime().after(toDate);
						}
					}
					// The range is written even when either date is null.
					DateRange dateRange = new DateRange(this.periodMode, this.fromDate, this.toDate);
					muse.setDate(dateRange);
				} else if (this.periodMode != null) {
					if (!"all_time".equals(this.periodMode) && !"last_5_years".equals(this.periodMode)) {
						haveSearchCriteria = true;
					}
					DateRange dateRange = new DateRange(this.periodMode, null, null);
					muse.setDate(dateRange);
				}
			}
		}

		return haveSearchCriteria;
	}

	/**
	 * Sorts the list in place with FolderNameComparator. On the cached path this is the list held
	 * in AuthRegistry's smart-folder map. Only MAIL entries with both id and name reach the
	 * spinner, and their ids are appended to smartTagIds in the same order as the labels.
	 */
	private void setupSmartTagSpinner(List<SmartFolderResponse> importantFolders) {
		if (importantFolders != null && importantFolders.size() > 0 && !isFinishing()) {
			AuthRegistry authRegistry = AuthRegistry.getInstance();
			Entity account = authRegistry.getAccount();
			String accountKey = null;
			if (account != null) {
				accountKey = account.getKey();
			}
			Collections.sort(importantFolders, new FolderNameComparator(accountKey));
			ArrayList<String> tags = new ArrayList<>(importantFolders.size());
			for (SmartFolderResponse smartTag : importantFolders) {
				if (smartTag.getId() != null && smartTag.getName() != null && "MAIL".equals(smartTag.getType())) {
					tags.add(smartTag.getName());
					this.smartTagIds.add(smartTag.getId());
				}
			}
			if (tags.size() > 0) {
				Spinner accountSpinner = findViewById(R.id.uem_search_drop_down_smart_tag_selector);
				if (accountSpinner != null) {
					TextView selectedFolders = findViewById(R.id.uem_search_folder);
					ImageView accessAction = findViewById(R.id.uem_search_folder_arrow);
					if (SpinnerMode.IndexAccountAndSmartTag.getIndex() > spinnerMode.getIndex()) {
						spinnerMode = SpinnerMode.IndexAccountAndSmartTag;
					}
					String smartTagValue = null;
					// The seeded tag is the first id returned by the seed's smart-folder set.
					if (this.searchRequest != null && this.searchRequest.getMetadata().getSmartFolders() != null) {
						Set<String> smartTagSet = this.searchRequest.getMetadata().getSmartFolders();
						Iterator<String> ith = smartTagSet.iterator();
						if (ith.hasNext()) {
							smartTagValue = ith.next();
						}
					}

					int tagIndex = -1;
					if (smartTagValue != null && smartTagValue.length() > 0) {
						tagIndex = this.smartTagIds.indexOf(smartTagValue);
						// An unknown seeded tag gets an empty entry at index 0 in both lists. With
						// tagIndex left at -1, no selection is made and the spinner stays on that
						// blank entry.
						if (tagIndex < 0) {
							tags.add(0, "");
							this.smartTagIds.add(0, "");
						}
					}

					ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, tags);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					accountSpinner.setAdapter(adapter);
					accountSpinner.setEnabled(tags.size() > 0);

					// A seeded tag switches the form to smart-tag mode. The account views are
					// hidden and the folder field is cleared and disabled, because folders apply
					// only to a mailbox.
					if (smartTagValue != null && smartTagValue.length() > 0) {
						if (tagIndex >= 0 && tags.size() > tagIndex) {
							accountSpinner.setSelection(tagIndex);
						}
						this.selectorType = AdvancedSearchActivity.SelectorType.IndexSmartTag;

						View accountNameTextbox = findViewById(R.id.uem_search_drop_down_account_placeholder);
						if (accountNameTextbox != null) {
							accountNameTextbox.setVisibility(View.GONE);
						}
						View accountSelectionList = findViewById(R.id.uem_search_drop_down_account_selector);
						if (accountSelectionList != null) {
							accountSelectionList.setVisibility(View.GONE);
						}
						accountSpinner.setVisibility(View.VISIBLE);

						if (selectedFolders != null) {
							selectedFolders.setText("");
							selectedFolders.setEnabled(false);
						}
						if (accessAction != null) {
							accessAction.setEnabled(false);
						}

						TextView header = findViewById(R.id.uem_search_folder_header);
						if (header != null) {
							header.setTextColor(this.getResources().getColor(R.color.uem_search_header_text_disable));
						}

						View selectionClearAction = findViewById(R.id.uem_search_folder_selection_remove);
						if (selectionClearAction != null) {
							selectionClearAction.setVisibility(View.GONE);
						}
					}

					// A pick stores the id at the same position in smartTagIds. When a real tag is
					// picked while index 0 still holds the blank entry, the blank is dropped from
					// both lists and the selection shifts down by one. Example: ids ["", t1, t2]
					// with position 2 picked becomes [t1, t2] with position 1 selected, which is
					// still t2. If that selection fires again, it maps to the same id, finds no
					// blank, and stops.
					accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							if (view instanceof TextView) {
								if (parent != null && parent.isEnabled()) {
									((TextView) view).setTextColor(AdvancedSearchActivity.this.getResources().getColor(R.color.uem_search_spinner_selection_text));
								} else {
									((TextView) view).setTextColor(AdvancedSearchActivity.this.getResources().getColor(R.color.uem_search_spinner_selection_text_disable));
								}
							}
							if (position >= 0 && position < AdvancedSearchActivity.this.smartTagIds.size()) {
								AdvancedSearchActivity.this.selectedSmartTagId = AdvancedSearchActivity.this.smartTagIds.get(position);
								if (AdvancedSearchActivity.this.selectedSmartTagId != null
										&& AdvancedSearchActivity.this.selectedSmartTagId.length() > 0) {
									String first = AdvancedSearchActivity.this.smartTagIds.get(0);
									if (first == null || first.length() <= 0) {
										AdvancedSearchActivity.this.smartTagIds.remove(0);
										final Spinner smartTagList = AdvancedSearchActivity.this.findViewById(R.id.uem_search_drop_down_smart_tag_selector);
										if (smartTagList != null) {
											ArrayList<String> updatedTagsList = new ArrayList<>(AdvancedSearchActivity.this.smartTagIds.size());
											SpinnerAdapter oldTagAdapter = smartTagList.getAdapter();
											int j = oldTagAdapter.getCount();
											for (int i = 1; i < j; i++) {
												updatedTagsList.add(oldTagAdapter.getItem(i).toString());
											}
											ArrayAdapter<String> account_adapter = new ArrayAdapter<>(AdvancedSearchActivity.this, android.R.layout.simple_spinner_item, updatedTagsList);
											account_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
											smartTagList.setAdapter(account_adapter);
											smartTagList.setSelection(position - 1);
										}
									}
								}
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
				}
			}
		}
	}

	/**
	 * Reloads folders into the list this activity currently holds.
	 */
	private void refreshFolders() {
		this.reloadFolders(this.foldersList);
	}

	/**
	 * First step of the save flow. It needs a non-empty SavedSearchName extra; without one it does
	 * nothing and shows no message. On success the task's SavedSearchResponse is kept, and
	 * loadSavedSearchById runs the second step.
	 */
	private void saveSearch(XmlQuery query) {
		Bundle pendingData = this.getIntent().getExtras();
		final String savedSearchName = pendingData.getString("SavedSearchName");
		if (savedSearchName != null && savedSearchName.length() > 0 && !isFinishing()) {
			TaskCallback<Void, Pair<SavedSearchResponse, XmlQuery>> saveSearchCallback = new TaskCallback<Void, Pair<SavedSearchResponse, XmlQuery>>() {
				@Override
				public void onTaskFinished(int result, Pair<SavedSearchResponse, XmlQuery> r) {
					AdvancedSearchActivity.this.savedSearchNameTask = null;
					if (ApiErrorHandler.handleApiError(AdvancedSearchActivity.this, result)) {
						AdvancedSearchActivity.this.savedSearch = r != null ? r.first : null;
						AdvancedSearchActivity.this.loadSavedSearchById();
					}
				}

				@Override
				public void onTaskInProgress(Void value) {

				}
			};
			this.savedSearchNameTask = new CreateSavedSearchTask(this, query, savedSearchName);
			this.savedSearchNameHandle = TaskManager.getInstance().submitTask(this.savedSearchNameTask, saveSearchCallback);
		}
	}

	/**
	 * Stores the time of dateCal unchanged, including its time of day, and shows it as day,
	 * three-letter month and year. The date pickers instead pin the from date to the start of the
	 * day and the to date to its end.
	 */
	private void setDateLabel(Calendar dateCal, boolean isFromDate) {
		TextView dateEntryField;
		if (isFromDate) {
			dateEntryField = (TextView) findViewById(R.id.uem_search_period_betweem_from_value);
			this.fromDate = dateCal.getTime();
		} else {
			dateEntryField = (TextView) findViewById(R.id.uem_search_period_between_to_value);
			this.toDate = dateCal.getTime();
		}
		if (dateEntryField != null) {
			dateEntryField.setText(dateCal.get(Calendar.DAY_OF_MONTH) + " " + this.shortMonthName(dateCal.get(Calendar.MONTH)) + " " + dateCal.get(Calendar.YEAR));
		}
	}

	/**
	 * To is today and from is one year back plus one day. The to label is set first because
	 * setDateLabel takes a Date copy via getTime() before the same Calendar is moved back for the
	 * from date.
	 */
	private void initDefaultDates() {
		Calendar curDate = Calendar.getInstance();
		this.setDateLabel(curDate, false);
		curDate.add(Calendar.YEAR, -1);
		curDate.add(Calendar.DAY_OF_YEAR, 1);
		this.setDateLabel(curDate, true);
	}

	/**
	 * Wires the folder-picker search box. Any non-empty text switches from the tree to the
	 * filtered list, puts the tree adapter in flat mode and runs the filter with this activity as
	 * FilterListener. Clearing the text restores the tree, resets the filter and reloads folders.
	 * The Cancel action clears the text, which triggers that reset branch.
	 */
	private void setupFolderSearch() {
		EditText searchEditText = findViewById(R.id.uem_folders_search_text);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Next, Done or a hardware Enter press only hides the keyboard and consumes the
				// event; filtering already happens as the text changes.
				if (actionId == EditorInfo.IME_ACTION_NEXT ||
						actionId == EditorInfo.IME_ACTION_DONE ||
						(event != null &&
								event.getAction() == KeyEvent.ACTION_DOWN &&
								event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					if (!AdvancedSearchActivity.this.isFinishing()) {
						InputMethodManager imm = (InputMethodManager) AdvancedSearchActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					}
					return true;
				}
				return false;
			}
		});
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				ListViewWithFixedPosition folderListView = AdvancedSearchActivity.this.findViewById(R.id.uem_folders_list);
				ListViewWithFixedPosition folderSearchListView = AdvancedSearchActivity.this.findViewById(R.id.uem_folders_list_search);

				if (s.length() > 0) {
					folderListView.setVisibility(View.GONE);
					if (folderListView.getListViewFixedPositionAdapter() instanceof FoldersAdapter) {
						((FoldersAdapter) folderListView.getListViewFixedPositionAdapter()).setFlatMode(true);
					}
					folderSearchListView.setVisibility(View.VISIBLE);
					if (folderSearchListView.getListViewFixedPositionAdapter() instanceof FolderSearchAdapter) {
						((FolderSearchAdapter) folderSearchListView.getListViewFixedPositionAdapter()).getFilter().filter(s.toString(), AdvancedSearchActivity.this);
					}

					// While the empty-results view is showing, its include-deleted switch is
					// hidden during a text search.
					if (AdvancedSearchActivity.this.findViewById(R.id.layout_no_result).isShown()) {
						AdvancedSearchActivity.this.findViewById(R.id.layout_no_result_switch).setVisibility(View.GONE);
					}

					// The two menu actions are hidden during a text search and shown again when
					// the box is cleared.
					AdvancedSearchActivity.this.hideSearchMenuItems();
				} else {
					folderSearchListView.setVisibility(View.GONE);
					if (folderListView.getListViewFixedPositionAdapter() instanceof FoldersAdapter) {
						((FoldersAdapter) folderListView.getListViewFixedPositionAdapter()).setFlatMode(false);
					}
					if (folderSearchListView.getListViewFixedPositionAdapter() instanceof FolderSearchAdapter) {
						((FolderSearchAdapter) folderSearchListView.getListViewFixedPositionAdapter()).getFilter().filter("", AdvancedSearchActivity.this);
					}
					AdvancedSearchActivity.this.refreshFolders();
					AdvancedSearchActivity.this.showSearchMenuItems();
				}
			}
		});

		TextView cancel = findViewById(R.id.uem_folders_search_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!AdvancedSearchActivity.this.isFinishing()) {
					View folderSearchLayout = AdvancedSearchActivity.this.findViewById(R.id.uem_folders_list_search);
					folderSearchLayout.setVisibility(View.GONE);

					View textFoundLayout = AdvancedSearchActivity.this.findViewById(R.id.uem_no_result);
					textFoundLayout.setVisibility(View.GONE);

					EditText uem_folders_search_text = AdvancedSearchActivity.this.findViewById(R.id.uem_folders_search_text);
					uem_folders_search_text.setText("");

					InputMethodManager imm = (InputMethodManager) AdvancedSearchActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(uem_folders_search_text.getWindowToken(), 0);
					uem_folders_search_text.clearFocus();
				}
			}
		});

		ImageView searchIcon = findViewById(R.id.folder_list_search_icon);
		if (searchIcon != null) {
			searchIcon.setColorFilter(this.getResources().getColor(R.color.text_icon), PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Fills the period map, wires the two date rows to the picker, and preselects "last_year" by
	 * scanning the spinner's existing adapter labels. A seeded date choice then replaces that
	 * default. A seed whose MuseQuery has no date selects "all_time", matching fillSearchRequest,
	 * which writes a date only when a period is set.
	 */
	private void setupPeriodSpinner() {
		periodOptions.put(this.getResources().getString(R.string.uem_search_period_today), "today");
		periodOptions.put(this.getResources().getString(R.string.uem_search_period_yesterday), "yesterday");
		periodOptions.put(this.getResources().getString(R.string.uem_search_period_last_week), "last_week");
		periodOptions.put(this.getResources().getString(R.string.uem_search_period_last_month), "last_month");
		periodOptions.put(this.getResources().getString(R.string.uem_search_period_last_year), "last_year");
		periodOptions.put(this.getResources().getString(R.string.uem_search_period_last_5_years), "last_5_years");
		periodOptions.put(this.getResources().getString(R.string.uem_search_period_last_all_time), "all_time");
		periodOptions.put(this.getResources().getString(R.string.uem_search_period_between_dates), "between");

		RelativeLayout dateSelectorFrom = findViewById(R.id.uem_search_period_between_from);
		dateSelectorFrom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdvancedSearchActivity.this.showDatePicker(AdvancedSearchActivity.this.fromDate);
			}
		});
		RelativeLayout dateSelectorTo = findViewById(R.id.uem_search_period_between_to);
		dateSelectorTo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdvancedSearchActivity.this.showDatePicker(AdvancedSearchActivity.this.toDate);
			}
		});

		Spinner periodSpinner = findViewById(R.id.uem_search_drop_down_period);
		if (periodSpinner != null) {
			SpinnerAdapter listAdapter = periodSpinner.getAdapter();

			boolean set = false;
			for (int i = 0; !set && i < listAdapter.getCount(); ++i) {
				String listItem = listAdapter.getItem(i).toString();
				String periodCode = periodOptions.get(listItem);
				if ("last_year".equals(periodCode)) {
					periodSpinner.setSelection(i);
					this.periodMode = periodCode;
					set = true;
				}
			}

			periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (view instanceof TextView) {
						((TextView) view).setTextColor(AdvancedSearchActivity.this.getResources().getColor(R.color.uem_search_spinner_selection_text));
					}
					AdvancedSearchActivity.this.periodMode = periodOptions.get(parent.getItemAtPosition(position));
					if ("between".equals(AdvancedSearchActivity.this.periodMode)) {
						AdvancedSearchActivity.this.findViewById(R.id.uem_search_period_between_main).setVisibility(View.VISIBLE);
					} else {
						AdvancedSearchActivity.this.findViewById(R.id.uem_search_period_between_main).setVisibility(View.GONE);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			// Defaults are set before the seed is applied, so a seeded range only replaces the
			// dates it actually carries.
			this.initDefaultDates();

			if (this.searchRequest != null && this.searchRequest.getMuse() != null) {
				if (this.searchRequest.getMuse().getDate() != null) {
					if (this.searchRequest.getMuse().getDate().getSelect() != null && this.searchRequest.getMuse().getDate().getSelect().length() > 0) {
						set = false;
						// The scan runs only while periodMode is still the "last_year" default, so
						// it stops at the first match and does nothing when no default entry was
						// found.
						for (int i = 0; !set && "last_year".equals(this.periodMode) && i < listAdapter.getCount(); ++i) {
							String listText = listAdapter.getItem(i).toString();
							String periodCode = periodOptions.get(listText);
							if (searchRequest.getMuse().getDate().getSelect().equals(periodCode)) {
								this.periodMode = searchRequest.getMuse().getDate().getSelect();
								periodSpinner.setSelection(i);
								set = true;
							}
						}

						if ("between".equals(this.periodMode)) {
							Calendar dateCal = Calendar.getInstance();
							Date fromDate = this.searchRequest.getMuse().getDate().getFrom();
							if (fromDate != null) {
								dateCal.setTime(fromDate);
								this.setDateLabel(dateCal, true);
							}
							Date toDate = this.searchRequest.getMuse().getDate().getTo();
							if (toDate != null) {
								dateCal.setTime(toDate);
								this.setDateLabel(dateCal, false);
							}
							this.findViewById(R.id.uem_search_period_between_main).setVisibility(View.VISIBLE);
						}
					}
				} else {
					set = false;
					for (int i = 0; !set && i < listAdapter.getCount(); ++i) {
						String listItem = listAdapter.getItem(i).toString();
						String periodCode = periodOptions.get(listItem);
						if ("all_time".equals(periodCode)) {
							periodSpinner.setSelection(i);
							this.periodMode = periodCode;
							set = true;
						}
					}
				}
			}
		}
	}

	/**
	 * Enter in the attachment text field is consumed. A mode of "optional" or "none" disables and
	 * empties that field; any other mode enables it for a file-name filter.
	 */
	private void setupDocsSpinner() {
		EditText docsText = findViewById(R.id.uem_search_docs_entry);
		if (docsText != null) {
			docsText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					return event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
				}
			});
		}

		Spinner docsSpinner = findViewById(R.id.uem_search_drop_down_docs);
		if (docsSpinner != null) {
			docsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (view instanceof TextView) {
						((TextView) view).setTextColor(AdvancedSearchActivity.this.getResources().getColor(R.color.uem_search_spinner_selection_text));
					}
					AdvancedSearchActivity.this.docsMode = docsOptions.get(parent.getItemAtPosition(position));
					if ("optional".equals(AdvancedSearchActivity.this.docsMode) ||
							"none".equals(AdvancedSearchActivity.this.docsMode)) {
						EditText docsEditText = AdvancedSearchActivity.this.findViewById(R.id.uem_search_docs_entry);
						docsEditText.setEnabled(false);
						docsEditText.setText("");
						docsEditText.setHint(AdvancedSearchActivity.this.getResources().getString(R.string.uem_search_docs_hint1));
						docsEditText.setBackgroundColor(Color.TRANSPARENT);
					} else {
						EditText docsEditText = AdvancedSearchActivity.this.findViewById(R.id.uem_search_docs_entry);
						docsEditText.setEnabled(true);
						docsEditText.setHint(AdvancedSearchActivity.this.getResources().getString(R.string.uem_search_docs_hint2));
						docsEditText.setBackgroundColor(Color.WHITE);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			docsOptions.put(this.getResources().getString(R.string.uem_search_docs_optional), "optional");
			docsOptions.put(this.getResources().getString(R.string.uem_search_docs_any_attachment), "any");
			docsOptions.put(this.getResources().getString(R.string.uem_search_docs_none), "none");
			docsOptions.put(this.getResources().getString(R.string.uem_search_docs_documents), "documents");
			docsOptions.put(this.getResources().getString(R.string.uem_search_docs_spreadsheets), "spreadsheets");
			docsOptions.put(this.getResources().getString(R.string.uem_search_docs_presentations), "presentations");
			docsOptions.put(this.getResources().getString(R.string.uem_search_docs_text), "text");
			docsOptions.put(this.getResources().getString(R.string.uem_search_docs_images), "images");
			docsOptions.put(this.getResources().getString(R.string.uem_search_docs_media), "media");
			docsOptions.put(this.getResources().getString(R.string.uem_search_docs_zips), "zips");

			// The default is "optional", which counts as no criterion. A seeded mode is restored
			// by matching its code against each label's mapped code.
			this.docsMode = "optional";

			if (searchRequest != null && searchRequest.getMuse() != null) {
				if (searchRequest.getMuse().getDocs() != null && searchRequest.getMuse().getDocs().getSelect() != null) {
					boolean set = false;
					for (int i = 0; !set && "optional".equals(this.docsMode) && i < docsSpinner.getAdapter().getCount(); ++i) {
						final String listItem = docsSpinner.getAdapter().getItem(i).toString();
						final String docsItemId = docsOptions.get(listItem);
						if (searchRequest.getMuse().getDocs().getSelect().equals(docsItemId)) {
							this.docsMode = searchRequest.getMuse().getDocs().getSelect();
							docsSpinner.setSelection(i);
							set = true;
						}
					}
					// Seeded text is restored only for modes that use the text field.
					if (docsText != null) {
						if (!"optional".equals(this.docsMode) && !"none".equals(this.docsMode)) {
							docsText.setEnabled(true);
							docsText.setHint(this.getResources().getString(R.string.uem_search_docs_hint2));
							if (searchRequest.getMuse().getDocs().getText() != null) {
								docsText.setText(searchRequest.getMuse().getDocs().getText());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * A tap on a folder row toggles its child rows and snaps to the row when the adapter reports a
	 * change. The header count is subtracted so positions line up with the adapter, since
	 * setupFolderSelector adds the include-deleted header to the list.
	 */
	private void setupFolderClick() {
		ListViewWithFixedPosition folderList = findViewById(R.id.uem_folders_list);
		if (folderList != null) {
			folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (parent instanceof ListViewWithFixedPosition) {
						ListViewWithFixedPosition listWithFixedPosition = ((ListViewWithFixedPosition) parent);
						if (listWithFixedPosition.getListViewFixedPositionAdapter() instanceof FoldersAdapter) {
							FoldersAdapter adapter = (FoldersAdapter) listWithFixedPosition.getListViewFixedPositionAdapter();
							if (adapter.toggleSubRows(position - listWithFixedPosition.getHeaderViewsCount())) {
								listWithFixedPosition.snapToPosition(position - listWithFixedPosition.getHeaderViewsCount());
							}
						}
					}
				}
			});
		}

		this.setupFolderSearch();
	}

	/**
	 * Resets the folder field to empty and disabled, then shows and enables it again only when a
	 * folder with both name and id is selected and Archive.Folders is on. It is called again after
	 * each folder pick and folder load. Tapping the field or its arrow opens the folder picker
	 * page.
	 */
	private void setupFolderSelector() {
		boolean archiveEnabled = false;

		AuthRegistry authRegistry = AuthRegistry.getInstance();
		Entity account = authRegistry.getAccount();
		if (account != null && account.getKey() != null && account.getKey().length() > 0) {
			AccountSettings accountSettings2 = (AccountSettings) authRegistry.getAccountSettings().get(account.getKey().toLowerCase());
			if (accountSettings2 != null) {
				archiveEnabled = accountSettings2.isEnabled("Archive.Folders");
			}
		}

		TextView selectionField = findViewById(R.id.uem_search_folder);
		ImageView actionArrow = findViewById(R.id.uem_search_folder_arrow);

		if (selectionField != null) {
			selectionField.setText("");
			selectionField.setEnabled(false);
			actionArrow.setEnabled(false);
			TextView headerField = findViewById(R.id.uem_search_folder_header);
			if (headerField != null) {
				headerField.setTextColor(this.getResources().getColor(R.color.uem_search_header_text_disable));
			}
			// Opens the picker: it switches to viewMode 2 so the menu changes, flips to the folder
			// list, clears the search box, adds the include-deleted header only once, and wires
			// both switches. Because their listeners are attached before setChecked, loading a
			// stored value that differs from a switch's current state calls
			// IncludeDeletedListener, which rewrites the same preference and reloads folders. The
			// tree is then collapsed to its first level.
			View.OnClickListener accessBefriendAction = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!AdvancedSearchActivity.this.isFinishing()) {
						ViewFlipper vf = findViewById(R.id.uem_search_advanced_view_flipper_layout);
						if (vf != null) {
							AdvancedSearchActivity.this.setViewMode(2);
							AdvancedSearchActivity.this.onMainPage = false;
							vf.setInAnimation(AdvancedSearchActivity.this, R.anim.search_advanced_from_right);
							vf.setOutAnimation(AdvancedSearchActivity.this, R.anim.search_advanced_to_left);
							vf.setDisplayedChild(vf.indexOfChild(AdvancedSearchActivity.this.findViewById(R.id.uem_folders_list_layout)));

							EditText searchText = vf.findViewById(R.id.uem_folders_search_text);
							if (searchText != null) {
								searchText.setText("");
							}
							AdvancedSearchActivity.this.foldersList = vf.findViewById(R.id.uem_folders_list);
							ViewGroup setPermissionsLayout = (ViewGroup) AdvancedSearchActivity.this.getLayoutInflater()
									.inflate(R.layout.include_deleted_folder_header, AdvancedSearchActivity.this.foldersList, false);
							if (AdvancedSearchActivity.this.foldersList.getHeaderViewsCount() == 0) {
								AdvancedSearchActivity.this.foldersList.addHeaderView(setPermissionsLayout);
							}
							AdvancedSearchActivity.this.includeDeletedSwitch = AdvancedSearchActivity.this.findViewById(R.id.id_check_include_delete);
							AdvancedSearchActivity.this.includeDeletedSwitch.setOnCheckedChangeListener(new IncludeDeletedListener());
							AdvancedSearchActivity.this.includeDeletedEmptySwitch = AdvancedSearchActivity.this.findViewById(R.id.id_check_include_delete_empty_view);
							AdvancedSearchActivity.this.includeDeletedEmptySwitch.setOnCheckedChangeListener(new IncludeDeletedListener());
							SwitchSyncListener switchSyncListener = new SwitchSyncListener();
							AdvancedSearchActivity.this.includeDeletedSwitch.getViewTreeObserver().addOnGlobalLayoutListener(switchSyncListener);
							AdvancedSearchActivity.this.includeDeletedEmptySwitch.getViewTreeObserver().addOnGlobalLayoutListener(switchSyncListener);
							SharedPreferences preferences = AdvancedSearchActivity.this.getSharedPreferences(
									DeviceInfo.archiveFolderPreference, Context.MODE_PRIVATE);
							AdvancedSearchActivity.this.includeDeleted = preferences.getBoolean(DeviceInfo.includeDeletedFoldersPreference, false);
							AdvancedSearchActivity.this.includeDeletedSwitch.setChecked(AdvancedSearchActivity.this.includeDeleted);
							AdvancedSearchActivity.this.includeDeletedEmptySwitch.setChecked(AdvancedSearchActivity.this.includeDeleted);

							if (AdvancedSearchActivity.this.foldersList != null) {
								if (AdvancedSearchActivity.this.foldersList.getListViewFixedPositionAdapter() instanceof FoldersAdapter) {
									((FoldersAdapter) AdvancedSearchActivity.this.foldersList.getListViewFixedPositionAdapter()).setExpandedLevel(1);
									LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) AdvancedSearchActivity.this.foldersList.getLayoutParams();
									params.leftMargin = 0;
									AdvancedSearchActivity.this.foldersList.setLayoutParams(params);
									AdvancedSearchActivity.this.foldersList.smoothScrollToPosition(1);
									AdvancedSearchActivity.this.foldersList.invalidate();
								}
							}
						}
					}
				}
			};

			selectionField.setOnClickListener(accessBefriendAction);
			actionArrow.setOnClickListener(accessBefriendAction);

			// The field is re-enabled only for a folder with both name and id and only when
			// Archive.Folders is on.
			if (null != selectedFolder && selectedFolder.getName() != null && selectedFolder.getId() != null
					&& selectedFolder.getName().length() > 0 && selectedFolder.getId().length() > 0 && archiveEnabled) {
				selectionField.setText(selectedFolder.getName());
				selectionField.setEnabled(true);
				if (headerField != null) {
					headerField.setTextColor(this.getResources().getColor(R.color.uem_search_header_text));
				}
				actionArrow.setEnabled(true);
			}
		}

		ImageView selectionRemoval = findViewById(R.id.uem_search_folder_selection_remove);
		if (selectionRemoval != null) {
			// Removing the choice hides the icon and clears the text and selectedFolder, but it
			// leaves the field enabled so another folder can be picked.
			selectionRemoval.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final TextView selectionField = AdvancedSearchActivity.this.findViewById(R.id.uem_search_folder);
					if (selectionField != null) {
						v.setVisibility(View.GONE);
						selectionField.setText("");
						AdvancedSearchActivity.this.selectedFolder = null;
					}
				}
			});
			if (null != selectedFolder && selectedFolder.getName() != null && selectedFolder.getId() != null
					&& selectedFolder.getName().length() > 0 && selectedFolder.getId().length() > 0 && archiveEnabled) {
				selectionRemoval.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Same pattern as the other criteria spinners: the default is "any", which adds no criterion,
	 * and a seeded route is restored by matching its code against each label's mapped code.
	 */
	private void setupRouteSpinner() {
		Spinner routeSpinner = findViewById(R.id.uem_search_drop_down_route);
		if (routeSpinner != null) {
			routeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (view instanceof TextView) {
						((TextView) view).setTextColor(AdvancedSearchActivity.this.getResources().getColor(R.color.uem_search_spinner_selection_text));
					}
					AdvancedSearchActivity.this.routeMode = routeOptions.get(parent.getItemAtPosition(position));
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			routeOptions.put(this.getResources().getString(R.string.uem_search_route_any), "any");
			routeOptions.put(this.getResources().getString(R.string.uem_search_route_inbound), "inbound");
			routeOptions.put(this.getResources().getString(R.string.uem_search_route_outbound), "outbound");
			routeOptions.put(this.getResources().getString(R.string.uem_search_route_internal), "internal");

			this.routeMode = "any";

			if (searchRequest != null && searchRequest.getMuse() != null && searchRequest.getMuse().getRoute() != null
					&& searchRequest.getMuse().getRoute().getSelect() != null && searchRequest.getMuse().getRoute().getSelect().length() > 0) {
				boolean set = false;
				for (int i = 0; !set && "any".equals(this.routeMode) && i < routeSpinner.getAdapter().getCount(); ++i) {
					String listItem = routeSpinner.getAdapter().getItem(i).toString();
					String routeItemId = routeOptions.get(listItem);
					if (searchRequest.getMuse().getRoute().getSelect().equals(routeItemId)) {
						this.routeMode = searchRequest.getMuse().getRoute().getSelect();
						routeSpinner.setSelection(i);
						set = true;
					}
				}
			}
		}
	}

	/**
	 * Enter in the sender/recipient text is consumed. The default mode is "from". A seeded sent
	 * choice restores both the spinner position and the text, and fillSearchRequest uses the text
	 * only when it is non-empty.
	 */
	private void setupSentSpinner() {
		EditText sentText = findViewById(R.id.uem_search_sent_entry);
		if (sentText != null) {
			sentText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					return event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
				}
			});
		}
		Spinner sentSpinner = findViewById(R.id.uem_search_drop_down_sent);
		sentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (view instanceof TextView) {
					((TextView) view).setTextColor(AdvancedSearchActivity.this.getResources().getColor(R.color.uem_search_spinner_selection_text));
				}
				AdvancedSearchActivity.this.sentMode = sentOptions.get(parent.getItemAtPosition(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		sentOptions.put(this.getResources().getString(R.string.uem_search_sent_from), "from");
		sentOptions.put(this.getResources().getString(R.string.uem_search_sent_to), "to");
		sentOptions.put(this.getResources().getString(R.string.uem_search_sent_with), "with");

		this.sentMode = "from";
		if (searchRequest != null && searchRequest.getMuse() != null && searchRequest.getMuse().getSent() != null
				&& searchRequest.getMuse().getSent().getSelect() != null && searchRequest.getMuse().getSent().getSelect().length() > 0) {
			boolean set = false;
			for (int i = 0; !set && "from".equals(this.sentMode) && i < sentSpinner.getAdapter().getCount(); ++i) {
				String listItem = sentSpinner.getAdapter().getItem(i).toString();
				String sentItemId = sentOptions.get(listItem);
				if (searchRequest.getMuse().getSent().getSelect().equals(sentItemId)) {
					this.sentMode = searchRequest.getMuse().getSent().getSelect();
					sentSpinner.setSelection(i);
					if (sentText != null) {
						sentText.setText(searchRequest.getMuse().getSent().getText());
					}
					set = true;
				}
			}
		}
	}

	/**
	 * Sets up the mailbox versus smart-folder selector in its disabled loading row and returns the
	 * mailbox the form should start with. That is the first mailbox named in the seed, or else
	 * defaultAccount, and it is also shown in the placeholder text. It returns null when the
	 * selector or placeholder view is missing; onCreate then loads no folders, because
	 * equalsIgnoreCase(null) is false.
	 */
	private String setupAccountSelector(String defaultAccount) {
		String selectedMailbox = null;
		if (!this.isFinishing()) {
			final Spinner accountSpinner = findViewById(R.id.uem_search_drop_down_visible_spinner_selector);
			if (accountSpinner != null) {
				this.spinnerItems = new String[][]{
						{this.getResources().getString(R.string.global_loading)},
						{this.getResources().getString(R.string.uem_search_mailbox_mailbox)},
						{this.getResources().getString(R.string.uem_search_mailbox_mailbox), this.getResources().getString(R.string.uem_search_mailbox_smart_folders)}
				};
				this.spinnerMode = SpinnerMode.IndexLoading;
				ArrayAdapter<String> account_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this.spinnerItems[this.spinnerMode.getIndex()]);
				account_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				accountSpinner.setAdapter(account_adapter);
				accountSpinner.setEnabled(false);
				accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						if (view instanceof TextView) {
							if (parent != null && parent.isEnabled()) {
								((TextView) view).setTextColor(AdvancedSearchActivity.this.getResources().getColor(R.color.uem_search_spinner_selection_text));
							} else {
								((TextView) view).setTextColor(AdvancedSearchActivity.this.getResources().getColor(R.color.uem_search_spinner_selection_text_disable));
							}
						}
						// Positions 0 and 1 map to account and smart-tag mode. This also runs for
						// the programmatic selection of the loading row, which yields account
						// mode.
						AdvancedSearchActivity.this.selectorType = AdvancedSearchActivity.SelectorType.fromIndex(position);

						View smartTagSelector = AdvancedSearchActivity.this.findViewById(R.id.uem_search_drop_down_smart_tag_selector);
						Spinner accountDropDown = AdvancedSearchActivity.this.findViewById(R.id.uem_search_drop_down_account_selector);
						View textSelector = AdvancedSearchActivity.this.findViewById(R.id.uem_search_drop_down_account_placeholder);
						TextView selectionField = AdvancedSearchActivity.this.findViewById(R.id.uem_search_folder);
						TextView selectionFieldHeader = AdvancedSearchActivity.this.findViewById(R.id.uem_search_folder_header);
						ImageView openFoldersButton = AdvancedSearchActivity.this.findViewById(R.id.uem_search_folder_arrow);

						if (AdvancedSearchActivity.SelectorType.IndexAccount == AdvancedSearchActivity.this.selectorType) {
							if (smartTagSelector != null) {
								smartTagSelector.setVisibility(View.GONE);
							}

							if (AdvancedSearchActivity.this.accountPlaceholderShown) {
								if (textSelector != null) {
									textSelector.setVisibility(View.VISIBLE);
								}
							} else if (accountDropDown != null && accountDropDown.getCount() > 0) {
								accountDropDown.setVisibility(View.VISIBLE);
							}

							// Returning to account mode after a recorded account choice clears the
							// folder choice and the seed, then reloads folders for the account at
							// selectedAccountIndex.
							if (AdvancedSearchActivity.this.selectedAccountIndex >= 0) {
								final ImageView folderSelectionIcon = AdvancedSearchActivity.this.findViewById(R.id.uem_search_folder_selection_remove);
								if (selectionFieldHeader != null && selectionField != null && folderSelectionIcon != null && openFoldersButton != null) {
									selectionField.setText("");
									folderSelectionIcon.setVisibility(View.GONE);
									selectionField.setEnabled(false);
									openFoldersButton.setEnabled(false);
									AdvancedSearchActivity.this.searchRequest = null;
									selectionFieldHeader.setTextColor(AdvancedSearchActivity.this.getResources().getColor(R.color.uem_search_header_text_disable));

									AuthRegistry authRegistry = AuthRegistry.getInstance();
									Entity account = authRegistry.getAccount();
									if (account != null && account.getKey() != null && account.getKey().length() > 0) {
										AccountSettings accountSettings2 = (AccountSettings) authRegistry.getAccountSettings().get(account.getKey().toLowerCase());
										if (accountSettings2 != null && accountSettings2.isEnabled("Archive.Folders") && accountDropDown != null) {
											AdvancedSearchActivity.this.loadFolderList(accountDropDown.getAdapter().getItem(AdvancedSearchActivity.this.selectedAccountIndex).toString());
										}
									}
								}
							}
						} else {
							// Setting the index to 0 makes a later return to account mode reload
							// folders, because the check there is only for a non-negative index.
							AdvancedSearchActivity.this.selectedAccountIndex = 0;
							AdvancedSearchActivity.this.selectedFolder = null;
							if (accountDropDown != null) {
								accountDropDown.setVisibility(View.GONE);
								accountDropDown.setSelection(0);
							}
							if (textSelector != null) {
								textSelector.setVisibility(View.GONE);
							}
							if (smartTagSelector != null) {
								smartTagSelector.setVisibility(View.VISIBLE);
							}
							if (selectionField != null) {
								selectionField.setText("");
								selectionField.setEnabled(false);
							}
							if (openFoldersButton != null) {
								openFoldersButton.setEnabled(false);
							}
							if (selectionFieldHeader != null) {
								selectionFieldHeader.setTextColor(AdvancedSearchActivity.this.getResources().getColor(R.color.uem_search_header_text_disable));
							}
							View folderSelectionIcon = AdvancedSearchActivity.this.findViewById(R.id.uem_search_folder_selection_remove);
							if (folderSelectionIcon != null) {
								folderSelectionIcon.setVisibility(View.GONE);
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

				// Tags are cleared here, before loadSmartTags posts its work, so
				// setupSmartTagSpinner appends to an empty list.
				this.smartTagIds.clear();
				this.selectedSmartTagId = null;
				TextView accountNameTextbox = findViewById(R.id.uem_search_drop_down_account_placeholder);
				if (accountNameTextbox != null) {
					String selectedAccount = null;
					if (null != this.searchRequest && this.searchRequest.getMetadata() != null && this.searchRequest.getMetadata().getMailboxes() != null && !this.searchRequest.getMetadata().getMailboxes().isEmpty()) {
						Set<Mailbox> mailboxes = this.searchRequest.getMetadata().getMailboxes();
						Iterator<Mailbox> ith = mailboxes.iterator();
						if (ith.hasNext()) {
							Mailbox mailbox = ith.next();
							if (mailbox != null && mailbox.getName() != null && mailbox.getName().length() > 0) {
								selectedAccount = mailbox.getName();
							}
						}
					}

					if (selectedAccount == null) {
						accountNameTextbox.setText(defaultAccount);
						selectedAccount = defaultAccount;
					} else {
						accountNameTextbox.setText(selectedAccount);
					}
					accountNameTextbox.setTextColor(this.getResources().getColor(R.color.uem_search_spinner_selection_text_disable));
					selectedMailbox = selectedAccount;
				}
			}
		}
		return selectedMailbox;
	}

	/**
	 * The picker edits the to date only when currentDate is the same object as toDate; any other
	 * date, including an equal copy, targets the from field. The chosen field's view id is passed
	 * as the "resourceId" argument.
	 */
	private void showDatePicker(Date currentDate) {
		if (!isFinishing()) {
			DatePickerFragment newFragment = new DatePickerFragment();
			newFragment.setDateSetListener(this);
			Bundle args = new Bundle();
			args.putInt("resourceId", currentDate == this.toDate ? R.id.uem_search_period_between_to_value : R.id.uem_search_period_betweem_from_value);
			Calendar nextDate = Calendar.getInstance();
			nextDate.setTime(currentDate);
			newFragment.setDate(nextDate);
			newFragment.setArguments(args);
			newFragment.show(this.getFragmentManager(), "datePicker");
		}
	}

	/**
	 * Runs only when the list sits inside a LinearLayout. Folders are loaded for the AuthManager
	 * session's account. A null result leaves the loading indicator up instead of showing an empty
	 * state.
	 */
	private void reloadFolders(ListViewWithFixedPosition accessList) {
		if (accessList != null && accessList.getParent() instanceof LinearLayout) {
			AuthManager authManager = AuthManager.getInstance();
			AuthService authService = authManager.getSession();

			if (authService != null) {
				Entity account = authService.getSession();
				if (account != null && account.getKey() != null && account.getKey().length() > 0) {
					ExchangeFolderLoader folderLoader = new ExchangeFolderLoader(this, this);

					List<ExchangeFoldersResponse> importantFoldersList = folderLoader.loadFolders(account);
					if (importantFoldersList != null) {
						this.showFolderResults(account, importantFoldersList);
					} else {
						this.showFolderLoading();
					}
				}
			}
		}
	}

	/**
	 * The loading indicator is optional in the layout, so both helpers ignore a missing view.
	 */
	private void showFolderLoading() {
		View waiter = findViewById(R.id.uem_folder_list_loading);
		if (waiter != null) {
			waiter.setVisibility(View.VISIBLE);
		}
	}

	private void hideFolderLoading() {
		View waiter = findViewById(R.id.uem_folder_list_loading);
		if (waiter != null) {
			waiter.setVisibility(View.GONE);
		}
	}

	/**
	 * Collapses the tree to its first level, clears the left margin and scrolls back to the top.
	 * This is the same reset the picker applies when it opens.
	 */
	public void collapseAllFoldersAction() {
		ListViewWithFixedPosition accessList = this.findViewById(R.id.uem_folders_list);
		if (accessList != null) {
			if (accessList.getListViewFixedPositionAdapter() instanceof FoldersAdapter) {
				((FoldersAdapter) accessList.getListViewFixedPositionAdapter()).setExpandedLevel(1);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) accessList.getLayoutParams();
				params.leftMargin = 0;
				accessList.setLayoutParams(params);
				accessList.smoothScrollToPosition(0);
				accessList.invalidate();
			}
		}
	}

	//ExchangeFolders list listener callback.
	@Override
	public void onFoldersLoaded(int result, String accountKey, List<ExchangeFoldersResponse> importantFolders) {
		// Result 0 builds the folder lists. If a seed still exists, the folder id of its first
		// mailbox is searched for in the tree, and a match becomes selectedFolder, restoring the
		// earlier folder choice. Without a seed, a folder passed in the Intent is shown. Any other
		// result clears both lists and shows the empty-results views.
		if (result == 0) {
			this.setupFolderLists(accountKey, importantFolders);
			if (null != this.searchRequest) {
				Set<Mailbox> mailboxes = this.searchRequest.getMetadata().getMailboxes();
				if (null != mailboxes && mailboxes.size() > 0) {
					Mailbox mailbox = mailboxes.iterator().next();
					if (null != mailbox) {
						String selectedFolderName = this.findFolderName(mailbox.getExchangeFolderId(), importantFolders);
						if (null != selectedFolderName && selectedFolderName.length() > 0) {
							this.selectedFolder = new ExchangeFolderIsolatedNode();
							this.selectedFolder.setId(mailbox.getExchangeFolderId());
							this.selectedFolder.setName(selectedFolderName);
							this.setupFolderSelector();
						}
					}
				}
			} else if (null != this.selectedFolder) {
				this.setupFolderSelector();
			}
		} else {
			this.hideFolderLoading();
			if (this.foldersList != null) {
				this.foldersList.setVisibility(View.GONE);
				this.foldersList.setAdapter(null);
			}
			if (this.foldersSearchList != null) {
				this.foldersSearchList.setAdapter(null);
			}

			findViewById(R.id.layout_no_result).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_no_result_switch).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Expands every folder level through the tree adapter.
	 */
	public void expandAllFolders() {
		ListViewWithFixedPosition accessList = this.findViewById(R.id.uem_folders_list);
		if (accessList != null) {
			if (accessList.getListViewFixedPositionAdapter() instanceof FoldersAdapter) {
				((FoldersAdapter) accessList.getListViewFixedPositionAdapter()).expandAll();
			}
		}
	}

	//DatePickerFragment.PeriodDateListener
	@Override
	public void onToDateSet(int year, int monthOfYear, int dayOfMonth) {
		// The to date is pinned to 23:59:59 so the whole chosen day is included; milliseconds keep
		// the current value because Calendar.set leaves that field alone. monthOfYear serves as
		// the zero-based Calendar month both here and for the label.
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
		TextView dateEntryField = findViewById(R.id.uem_search_period_between_to_value);
		this.toDate = calendar.getTime();
		if (dateEntryField != null) {
			dateEntryField.setText(dayOfMonth + " " + this.shortMonthName(monthOfYear) + " " + year);
		}
	}

	@Override
	public void onFromDateSet(int year, int monthOfYear, int dayOfMonth) {
		// The from date is pinned to midnight at the start of the chosen day, using the same
		// zero-based month as the label.
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
		TextView dateEntryField = findViewById(R.id.uem_search_period_betweem_from_value);
		this.fromDate = calendar.getTime();
		if (dateEntryField != null) {
			dateEntryField.setText(dayOfMonth + " " + this.shortMonthName(monthOfYear) + " " + year);
		}
	}

	/**
	 * Acts only after the folder-picker menu has been stored and holds at least two items, which
	 * are its first two actions.
	 */
	public void showSearchMenuItems() {
		if (this.optionsMenu != null && this.optionsMenu.size() >= 2) {
			MenuItem searchItem = this.optionsMenu.getItem(0);
			if (searchItem != null) {
				searchItem.setVisible(true);
			}
			MenuItem saveItem = this.optionsMenu.getItem(1);
			if (saveItem != null) {
				saveItem.setVisible(true);
			}
		}
	}

	/**
	 * Both smart-tag paths pass result 0. After the tag spinner is built, the selector is rebuilt
	 * from the row chosen by spinnerMode, which moves to the mailbox-plus-smart-folders row when
	 * any MAIL tag loaded. It is enabled once it offers more than one option.
	 */
	public void onSmartFoldersLoaded(int result, List<SmartFolderResponse> importantFolders) {
		if (ApiErrorHandler.handleApiError(this, result)) {
			this.setupSmartTagSpinner(importantFolders);
			Spinner accountSpinner = findViewById(R.id.uem_search_drop_down_visible_spinner_selector);
			if (accountSpinner != null && !isFinishing()) {
				ArrayAdapter<String> account_adapter = new ArrayAdapter<>(AdvancedSearchActivity.this, android.R.layout.simple_spinner_item, AdvancedSearchActivity.this.spinnerItems[AdvancedSearchActivity.this.spinnerMode.getIndex()]);
				account_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				accountSpinner.setAdapter(account_adapter);
				accountSpinner.setSelection(AdvancedSearchActivity.this.selectorType.getIndex());
				if (1 < accountSpinner.getCount()) {
					accountSpinner.setEnabled(true);
				}
			}
		}
	}

	public void hideSearchMenuItems() {
		if (this.optionsMenu != null && this.optionsMenu.size() >= 2) {
			MenuItem searchItem = this.optionsMenu.getItem(0);
			if (searchItem != null) {
				searchItem.setVisible(false);
			}
			MenuItem saveItem = this.optionsMenu.getItem(1);
			if (saveItem != null) {
				saveItem.setVisible(false);
			}
		}
	}

	/**
	 * Only 1 and 2 are accepted and anything else is ignored. Each accepted value sets the title
	 * and invalidates the menu, so onCreateOptionsMenu runs again for the new page.
	 */
	public void setViewMode(int viewMode) {
		if (viewMode == 1) {
			this.viewMode = 1;
			this.getSupportActionBar().setTitle(R.string.uem_search_header_advanced);
			this.invalidateOptionsMenu();
		} else if (viewMode == 2) {
			this.viewMode = 2;
			this.getSupportActionBar().setTitle(R.string.uem_search_folder_title);
			this.invalidateOptionsMenu();
		}
	}

	/**
	 * From the folder picker, Back flips to the form and restores viewMode 1 instead of leaving
	 * the activity.
	 */
	@Override
	public void onBackPressed() {
		if (this.onMainPage) {
			super.onBackPressed();
		} else {
			ViewFlipper viewFlipper = findViewById(R.id.uem_search_advanced_view_flipper_layout);
			if (viewFlipper != null && !this.isFinishing()) {
				this.setViewMode(1);
				this.onMainPage = true;
				viewFlipper.setInAnimation(this, R.anim.search_advanced_from_left);
				viewFlipper.setOutAnimation(this, R.anim.search_advanced_to_right);
				viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(this.findViewById(R.id.uem_search_advanced_layout)));
			}
		}
	}

	//Activity
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// All form setup happens only on a fresh start with no saved state, and only when a main
		// account with a key exists. Otherwise just the toolbar is set up.
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_advanced_search);
		Toolbar toolbar = findViewById(R.id.advancedsearch_toolbar);
		this.setSupportActionBar(toolbar);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setTitle(R.string.uem_search_header_advanced);

		if (savedInstanceState == null) {
			this.viewMode = 1;
			this.onMainPage = true;

			DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
			this.monthNames = dfs.getMonths();

			String entry = "";
			int queryPosition = -1;
			Bundle extras = this.getIntent().getExtras();
			if (extras != null) {
				// "param" tells a launch from recent searches apart from one from saved searches.
				entry = extras.getString("param");
				queryPosition = extras.getInt("RecentSearchPosition", -1);
				this.refineSearch = extras.getBoolean("SerializedMuseXMLSearchActionRefine", false);
				// Unlike queryPosition, this defaults to 0 when the extra is absent, and it is
				// what returnSearchResult sends back.
				this.recentSearchPosition = extras.getInt("RecentSearchPosition");
			}

			this.searchRequest = null;
			// A pending payload takes precedence. A recent search is used only for a launch from
			// RecentSearches with an in-range position.
			if (PendingPayloadHolder.hasPendingPayload()) {
				this.searchRequest = PendingPayloadHolder.takePendingPayload();
			} else if ("RecentSearches".equals(entry) && -1 != queryPosition) {
				List<XmlQuery> recentSearches = RecentSearches.forCurrentUser();
				if (null != recentSearches && recentSearches.size() > queryPosition && queryPosition >= 0) {
					this.searchRequest = recentSearches.get(queryPosition);
				}
			}

			boolean smartFolderEnabled = false;
			AuthRegistry authRegistry = AuthRegistry.getInstance();
			Entity mainAccount = authRegistry.getAccount();
			boolean archiveFolderEnabled = false;
			String currentAccount = null;
			if (mainAccount != null && mainAccount.getKey() != null && mainAccount.getKey().length() > 0) {
				AccountSettings accountSettings2 = (AccountSettings) authRegistry.getAccountSettings().get(mainAccount.getKey().toLowerCase());
				if (accountSettings2 != null) {
					smartFolderEnabled = accountSettings2.isEnabled("Archive.Search.SmartTags");
					archiveFolderEnabled = accountSettings2.isEnabled("Archive.Folders");
					// Folders are loaded for the session's account, which can differ from the main
					// account used for the settings lookup.
					Entity archiveAccount = authRegistry.getSession();
					if (archiveAccount != null) {
						currentAccount = archiveAccount.getKey();
					}
				}

				this.selectorType = SelectorType.IndexAccount;
				this.spinnerMode = SpinnerMode.IndexLoading;

				if (currentAccount != null && currentAccount.length() > 0) {
					if (extras != null) {
						// Sets the class loader before getParcelable so the Bundle can rebuild
						// ExchangeFolderIsolatedNode.
						extras.setClassLoader(ExchangeFolderIsolatedNode.class.getClassLoader());
						this.selectedFolder = extras.getParcelable("selectedExchangeFolder");
					}

					// -1 keeps the first recorded account selection from clearing the seed and
					// reloading folders.
					this.selectedAccountIndex = -1;
					// This must run before loadSmartTags and loadAccountSpinner, because their
					// posted work reads spinnerItems and spinnerMode and appends to the
					// smartTagIds list cleared here.
					currentAccount = this.setupAccountSelector(currentAccount);

					if (smartFolderEnabled) {
						this.loadSmartTags();
					}

					this.loadAccountSpinner();

					// Folders load only when the starting mailbox is the main account or one of
					// its token sessions, compared ignoring case.
					if (archiveFolderEnabled) {
						MailAccount account = (MailAccount) authRegistry.getAccount();
						if (account != null) {
							if (account.getKey().equalsIgnoreCase(currentAccount)) {
								this.loadFolderList(currentAccount);
							} else {
								Iterator<TokenSession> ith = account.getEntries().iterator();
								while (ith.hasNext()) {
									TokenSession session = ith.next();
									if (session.getKey().equalsIgnoreCase(currentAccount)) {
										this.loadFolderList(currentAccount);
										break;
									}
								}
							}
						}
					}
				}

				if ("SavedSearches".equals(entry)) {
					this.savedSearchMode = true;
				} else {
					this.savedSearchMode = false;
				}

				// These setup calls read the seed synchronously. The posted loads and the
				// selection callbacks that can null searchRequest run only after onCreate returns.
				this.setupSentSpinner();
				this.setupPeriodSpinner();
				this.setupDocsSpinner();
				this.setupRouteSpinner();
				this.setupFolderSelector();
				this.setupFolderClick();

				EditText freetextEditText = findViewById(R.id.uem_search_text);
				freetextEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Enter in the free-text field is consumed, so the search runs only from
						// the toolbar action.
						return event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
					}
				});
				if (this.searchRequest != null && this.searchRequest.getMuse() != null) {
					if (this.searchRequest.getMuse().getText() != null) {
						if (this.searchRequest.getMuse().getText().getText() != null && this.searchRequest.getMuse().getText().getText().length() > 0) {
							freetextEditText.setText(this.searchRequest.getMuse().getText().getText());
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The form page uses the save-mode menu when launched from saved searches and the search
		// menu otherwise. Only the folder-picker menu is kept in optionsMenu, and that menu is
		// expected to have at least two items.
		if (this.viewMode == 1) {
			if (this.savedSearchMode) {
				getMenuInflater().inflate(R.menu.activity_advancedsearch_savemode_toolbar, menu);
			} else {
				getMenuInflater().inflate(R.menu.activity_advancedsearch_toolbar, menu);
			}
		} else if (this.viewMode == 2) {
			getMenuInflater().inflate(R.menu.activity_smarttags_toolbar, menu);
			this.optionsMenu = menu;
			this.optionsMenu.getItem(0).setVisible(true);
			this.optionsMenu.getItem(1).setVisible(true);
		}
		return true;
	}

	/**
	 * Cancels the folder loader and any task still registered by handle, then drops the tag ids
	 * and the seed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.folderLoader != null) {
			this.folderLoader.cancel();
			this.folderLoader = null;
		}

		if (this.savedSearchNameHandle != null) {
			TaskManager.getInstance().cancelTask(this.savedSearchNameHandle);
			this.savedSearchNameTask = null;
		}

		if (this.savedSearchIdHandle != null) {
			TaskManager.getInstance().cancelTask(this.savedSearchIdHandle);
			this.savedSearchIdTask = null;
		}

		if (this.smartFolderHandle != null) {
			TaskManager.getInstance().cancelTask(this.smartFolderHandle);
			this.smartFolderTask = null;
			this.smartFolderHandle = null;
		}

		this.smartTagIds.clear();
		this.searchRequest = null;
	}

	//Filter.FilterListener
	@Override
	public void onFilterComplete(int count) {
		// The no-results view appears only for a non-empty search with zero matches.
		View no_result = findViewById(R.id.uem_no_result);
		EditText searchEditText = findViewById(R.id.uem_folders_search_text);

		if (no_result != null && searchEditText != null) {
			String searchedText = searchEditText.getText().toString();
			if (searchedText.isEmpty() || count > 0) {
				no_result.setVisibility(View.GONE);
			} else {
				no_result.setVisibility(View.VISIBLE);
			}
		}
	}

	//Activity
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Search and save both build a fresh query and reject it with error_between when the to
		// date falls before the from date, or with error_no_search when it has too few criteria. A
		// search that passes replaces any recent entry at the launching position, adds itself to
		// RecentSearches and returns the result. A save that passes starts the two-step
		// saved-search flow.
		int id = item.getItemId();

		if (id == R.id.action_search) {
			View focus = this.findViewById(R.id.uem_search_text);
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
			focus.clearFocus();

			String errMsg = null;

			XmlQuery searchRequest = new XmlQuery();
			MuseQuery muse = new MuseQuery();
			searchRequest.setMuse(muse);

			boolean canSearch = this.fillSearchRequest(searchRequest);
			if (canSearch && searchRequest.getMuse() != null
					&& searchRequest.getMuse().getDate() != null) {
				if ("between".equals(searchRequest.getMuse().getDate().getSelect())
						&& searchRequest.getMuse().getDate().getFrom() != null
						&& searchRequest.getMuse().getDate().getTo() != null
						&& searchRequest.getMuse().getDate().getTo().before(searchRequest.getMuse().getDate().getFrom())) {
					errMsg = this.getResources().getString(R.string.uem_search_error_between);
					canSearch = false;
				}
			}

			if (!canSearch && errMsg == null) {
				errMsg = this.getResources().getString(R.string.uem_search_error_no_search);
			}

			if (canSearch) {
				// The old entry is removed before the new one is added, so the refined search is
				// not listed twice.
				if (this.getIntent().getExtras().containsKey("RecentSearchPosition")) {
					RecentSearches.removeAt(this.getIntent().getExtras().getInt("RecentSearchPosition"));
					this.getIntent().getExtras().remove("RecentSearchPosition");
				}
				RecentSearches.add(searchRequest);
				this.getIntent().getExtras().putInt("RecentSearchPosition", 0);
				this.returnSearchResult();
			}

			if (errMsg != null) {
				this.showErrorDialog(errMsg, false);
			}
			return true;
		} else if (id == R.id.action_save) {
			View focus = this.findViewById(R.id.uem_search_text);
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
			focus.clearFocus();

			XmlQuery searchRequest = new XmlQuery();
			MuseQuery muse = new MuseQuery();
			searchRequest.setMuse(muse);

			String errMsg = null;

			boolean canSave = this.fillSearchRequest(searchRequest);
			if (canSave && searchRequest.getMuse() != null
					&& searchRequest.getMuse().getDate() != null) {
				if ("between".equals(searchRequest.getMuse().getDate().getSelect())
						&& searchRequest.getMuse().getDate().getFrom() != null
						&& searchRequest.getMuse().getDate().getTo() != null
						&& searchRequest.getMuse().getDate().getTo().before(searchRequest.getMuse().getDate().getFrom())) {
					errMsg = this.getResources().getString(R.string.uem_search_error_between);
					canSave = false;
				}
			}

			// Cleared before saving so the result never carries a previous attempt's id or name.
			this.savedSearch = null;
			if (canSave) {
				this.saveSearch(searchRequest);
			} else if (errMsg == null) {
				errMsg = this.getResources().getString(R.string.uem_search_error_no_search);
			}

			if (errMsg != null) {
				this.showErrorDialog(errMsg, false);
			}
			return true;
		} else if (id == R.id.action_close_all) {
			this.collapseAllFoldersAction();
			return true;
		} else if (id == R.id.action_expand_all) {
			this.expandAllFolders();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	//FoldersAdapter.FolderActionListener
	@Override
	public void onAction(ExchangeFolderIsolatedNode folder) {
		// Called when a folder is picked in the picker. The folder field is refreshed first, then
		// the flip back to the form is posted on the flipper 50 ms later. The search box is
		// cleared and the tree collapsed so the picker reopens in its default state.
		this.selectedFolder = folder;
		this.setupFolderSelector();
		if (!this.isFinishing()) {
			final ViewFlipper vf = findViewById(R.id.uem_search_advanced_view_flipper_layout);
			if (vf != null) {
				vf.postDelayed(new Runnable() {
					@Override
					public void run() {
						AdvancedSearchActivity.this.setViewMode(1);
						AdvancedSearchActivity.this.onMainPage = true;
						vf.setInAnimation(AdvancedSearchActivity.this, R.anim.search_advanced_from_left);
						vf.setOutAnimation(AdvancedSearchActivity.this, R.anim.search_advanced_to_right);
						vf.setDisplayedChild(vf.indexOfChild(AdvancedSearchActivity.this.findViewById(R.id.uem_search_advanced_layout)));

						EditText searchText = vf.findViewById(R.id.uem_folders_search_text);
						if (searchText != null) {
							searchText.setText("");
						}
					}
				}, 50);

				View mailboxListView = vf.findViewById(R.id.uem_folders_list);
				if (mailboxListView != null && mailboxListView instanceof ListViewWithFixedPosition) {
					ListViewWithFixedPosition accessList = (ListViewWithFixedPosition) mailboxListView;
					if (accessList.getListViewFixedPositionAdapter() instanceof FoldersAdapter) {
						((FoldersAdapter) accessList.getListViewFixedPositionAdapter()).setExpandedLevel(1);
					}
				}
			}
		}
	}

	/**
	 * Returns the string resource for the select action to FoldersAdapter.FolderActionListener
	 * callers.
	 */
	@Override
	public int getActionLabel() {
		return R.string.file_explorer_select;
	}

	/**
	 * Shared by both include-deleted switches. It stores the choice with a synchronous commit,
	 * updates the mirror field and reloads the folder list.
	 */
	private class IncludeDeletedListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (!AdvancedSearchActivity.this.isFinishing()) {
				SharedPreferences preferences = AdvancedSearchActivity.this.getSharedPreferences(
						DeviceInfo.archiveFolderPreference, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(DeviceInfo.includeDeletedFoldersPreference, isChecked);
				editor.commit();

				AdvancedSearchActivity.this.includeDeleted = isChecked;
				AdvancedSearchActivity.this.reloadFolders(AdvancedSearchActivity.this.foldersList);
			}
		}
	}

	/**
	 * Registered on both switches' layout passes. It forces each switch back to includeDeleted so
	 * the header switch and the empty-view switch always agree; setting an unchanged value does
	 * not call the change listener again.
	 */
	private class SwitchSyncListener implements ViewTreeObserver.OnGlobalLayoutListener {
		@Override
		public void onGlobalLayout() {
			if (null != AdvancedSearchActivity.this.includeDeletedSwitch) {
				AdvancedSearchActivity.this.includeDeletedSwitch.setChecked(AdvancedSearchActivity.this.includeDeleted);
			}

			if (null != AdvancedSearchActivity.this.includeDeletedEmptySwitch) {
				AdvancedSearchActivity.this.includeDeletedEmptySwitch.setChecked(AdvancedSearchActivity.this.includeDeleted);
			}
		}
	}

	/**
	 * Indexes match the positions of the selector spinner's rows. fromIndex returns null for any
	 * other position.
	 */
	private enum SelectorType {
		IndexAccount(0), IndexSmartTag(1);

		private final int index;

		SelectorType(int index) {
			this.index = index;
		}

		static SelectorType fromIndex(int index) {
			if (index == 0) {
				return IndexAccount;
			} else if (index == 1) {
				return IndexSmartTag;
			}

			return null;
		}

		public int getIndex() {
			return this.index;
		}
	}

	/**
	 * Each index selects a row of spinnerItems: 0 the loading label, 1 the mailbox option, and 2
	 * mailbox plus smart folders.
	 */
	private enum SpinnerMode {
		IndexLoading(0), IndexAccountOnly(1), IndexAccountAndSmartTag(2);

		private final int index;

		SpinnerMode(int index) {
			this.index = index;
		}

		public int getIndex() {
			return this.index;
		}
	}
}
