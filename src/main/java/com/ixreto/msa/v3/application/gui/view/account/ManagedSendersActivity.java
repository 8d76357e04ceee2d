/*
 * Shows the list of managed senders. The user can filter it with a type spinner and a scope
 * spinner, select rows in an action mode, swipe rows open for per-row actions, and add senders
 * either through a dialog (trusted type) or through an add screen held in a ViewFlipper. A
 * ManagedSenderPresenter is created in onCreate, attached in onStart with the current spinner
 * selections, detached in onStop and nulled in onDestroy. Results come back into updateSenders,
 * showLoading, hideLoading and the input error methods. Spinner positions are used directly as
 * enum ordinals, so the spinner item arrays must follow the order of EManagedSenderType and
 * EManagementScope. The filter bar, both spinners and the filter button share an enabled and
 * dimmed state. clearQuery, openSearch, setFilterControlsEnabled, updateSenders and
 * exitSelectionMode each rewrite that state, several of them depending on whether the filter
 * layout is visible.
 */
package com.ixreto.msa.v3.application.gui.view.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixreto.R;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.pinlock.view.listener.ManagedSenderPresenter;
import com.ixreto.presentation.managedsenders.search.InputTextListener;
import com.ixreto.presentation.managedsenders.search.ManagedSendersActionModeCallback;
import com.ixreto.mailbox.search.SearchBar;
import com.ixreto.ui.menu.MenuItemStyler;
import com.ixreto.msa.v3.application.gui.view.email.fragment.toolbar.ToolbarButtons;
import com.ixreto.msa.v3.application.presentation.extras.ResultKeys;
import com.ixreto.msa.v3.application.presentation.extras.DividerItemDecoration;
import com.ixreto.msa.v3.application.presentation.views.activities.ConnectableActivity;
import com.ixreto.msa.v3.application.presentation.views.custom.SwipeTouchListener;
import com.ixreto.msa.v3.application.presentation.views.dialogs.MessageAlertDialog;
import com.ixreto.msa.v3.application.presentation.views.dialogs.TextInputDialogFragment;
import com.ixreto.msa.v3.common.json.sender.EManagedSenderType;
import com.ixreto.msa.v3.common.json.sender.JSONAddManagedSenderRequest;
import com.ixreto.msa.v3.common.json.sender.JSONManagedSenderResponse;

import java.util.List;

public class ManagedSendersActivity extends ConnectableActivity implements ManagedSendersAdapter.OnItemClickListener, View.OnClickListener, SearchBar, SwipeRefreshLayout.OnRefreshListener, SwipeTouchListener.SwipeCallback, DialogInterface.OnDismissListener {

    /**
     * Bundle key for text typed on the add screen. onSaveInstanceState writes it only when the
     * text is non-empty, and onStart replays it.
     */
    private final static String promptDialogInputStringBundleKey = "promptDialogInputString";

    /**
     * Bundle key for the selected position of the type spinner.
     */
    private final static String senderListType = "senderListType";

    /**
     * Bundle key for the selected position of the scope spinner.
     */
    private final static String senderListScope = "senderListScope";

    /**
     * Created in onCreate and set to null in onDestroy, which is why several callbacks check it
     * before use.
     */
    private ManagedSenderPresenter presenter;

    /**
     * Holds the rows, their selection state, a selection mode (this class sets 1, 2 or 3) and the
     * swipe anchor.
     */
    private ManagedSendersAdapter adapter;

    /**
     * Opens the filter bar through onClick. It is drawn at alpha 128 while disabled and 255 while
     * enabled.
     */
    private ImageView filterButton;

    /**
     * Switches between the list layout and the add layout. The id of the current child is how back
     * handling, menu preparation and state saving tell which screen is showing.
     */
    private ViewFlipper viewFlipper;

    /**
     * Loaded in onCreate. Right-in with left-out plays when entering the add screen; left-in with
     * right-out plays when returning to the list.
     */
    Animation slideInFromRightAnim;
    Animation slideOutToRightAnim;
    Animation slideInFromLeftAnim;
    Animation slideOutToLeftAnim;

    /**
     * Pull to refresh calls presenter.reload. Its enabled state is false only between
     * enterSelectionMode and exitSelectionMode, and the scroll listener reads it to know whether
     * row interaction may be turned back on.
     */
    private SwipeRefreshLayout refreshLayout;

    /**
     * Non-null only while the edit action mode started from the menu is running.
     * onOptionsItemSelected checks it so a second mode is never started.
     */
    private ActionMode actionMode;

    private SwipeTouchListener swipeHelper;

    private Spinner typeSpinner;

    /**
     * Holds the type position restored from the bundle in onCreate so it can be applied; onStart
     * resets it to 0.
     */
    private int typePosition;

    private Spinner scopeSpinner;

    private int scopePosition;

    private EditText filterText;

    private ImageView filterResetButton;

    /**
     * Saved add-screen text from a previous instance. onStart consumes it and then clears it.
     */
    private String pendingPromptInput;

    /**
     * Initialize the activity and its contents.
     *
     * @param savedInstanceState activity state bundle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the views but only attached in onStart, after the spinners have their
        // restored selections.
        presenter = new ManagedSenderPresenter();

        setContentView(R.layout.activity_managed_senders);

        Toolbar toolbar = findViewById(R.id.managed_senders_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle(R.string.nav_managed_senders_item);

        // Create adapter and configure list.
        viewFlipper = findViewById(R.id.msa_managed_sender_viewflipper);
        // Always starts on the list screen, whatever child the layout shows by default.
        viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(R.id.msa_managed_sender_list_layout)));
        refreshLayout = (SwipeRefreshLayout) viewFlipper.findViewById(R.id.managed_senders_swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        RecyclerView recyclerView = refreshLayout.findViewById(R.id.managed_senders_recycle_view);

        // Turning off change animations makes a rebound row, for example after a selection toggle,
        // update in place instead of cross-fading.
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        // divider decoration
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));

        // Linear layout; item changes don't affect the list's size.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Row swiping is disabled while the user drags the list, so a vertical scroll and
                // a horizontal swipe don't compete for the same gesture.
                swipeHelper.setSwipeEnabled(newState != RecyclerView.SCROLL_STATE_DRAGGING);
                // The refresh layout is disabled only in selection mode. In that mode row interaction
                // stays off, so scrolling must not turn it back on.
                if (refreshLayout.isEnabled()) {
                    // Block swipe interaction while the list is being dragged and close open rows.
                    swipeHelper.setInteractionEnabled(newState != RecyclerView.SCROLL_STATE_DRAGGING);
                    closeSwipeMenus();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        };

        // swipeHelper is assigned only on the next line. The listener reads the field when a
        // scroll event arrives, and no scroll can arrive before onCreate returns.
        recyclerView.setOnScrollListener(onScrollListener);
        // The helper is added as the list's item touch listener and reports swipe events back to
        // this activity through the callback.
        swipeHelper = new SwipeTouchListener(this, true);
        swipeHelper.setCallback(this);
        recyclerView.addOnItemTouchListener(swipeHelper);

        // The activity is passed both as the context and as the row click listener.
        adapter = new ManagedSendersAdapter(this, this);
        recyclerView.setAdapter(adapter);

        // Filter button starts disabled until senders are loaded.
        filterButton = viewFlipper.findViewById(R.id.managed_senders_filter_button);
        // Enabled only once updateSenders or openSearch sees at least one row.
        filterButton.setEnabled(false);
        filterButton.setImageAlpha(128);
        filterButton.setOnClickListener(this);

        scopeSpinner = viewFlipper.findViewById(R.id.managed_senders_spinner_list_scope);
        if (scopeSpinner != null) {
            ManagedSenderSpinnerAdapter scopeSpinnerAdapter = new ManagedSenderSpinnerAdapter(this,
                    ManagedSenderSpinnerAdapter.loadItems(this, R.array.msa_managed_senders_spinner_scope_icon,
                            R.array.msa_managed_senders_spinner_scope_text),
                    R.layout.msa_managed_sender_spinner_row,
                    new String[]{"imageResource", "textResource"},
                    new int[]{R.id.msa_managed_sender_spinner_icon, R.id.msa_managed_sender_spinner_text});
            scopeSpinner.setAdapter(scopeSpinnerAdapter);
            // A restored position is applied only when it is non-zero and in range; 0 is already
            // the default. For example, a saved value of 5 with 3 entries is ignored and the
            // spinner stays at 0.
            if (savedInstanceState != null) {
                scopePosition = savedInstanceState.getInt(senderListScope, 0);
                if (scopePosition > 0 && scopePosition < scopeSpinner.getCount()) {
                    scopeSpinner.setSelection(scopePosition);
                }
            }
            // The listener is attached after the restored selection is applied, and both spinners
            // share it.
            scopeSpinner.setOnItemSelectedListener(itemSelectedListener);
        }

        typeSpinner = viewFlipper.findViewById(R.id.managed_senders_spinner_list_type);
        if (typeSpinner != null) {
            ManagedSenderSpinnerAdapter typeSpinnerAdapter = new ManagedSenderSpinnerAdapter(this,
                    ManagedSenderSpinnerAdapter.loadItems(this, R.array.msa_managed_senders_spinner_type_icon,
                            R.array.msa_managed_senders_spinner_type_text),
                    R.layout.msa_managed_sender_spinner_row,
                    new String[]{"imageResource", "textResource"},
                    new int[]{R.id.msa_managed_sender_spinner_icon, R.id.msa_managed_sender_spinner_text});
            typeSpinner.setAdapter(typeSpinnerAdapter);
            if (savedInstanceState != null) {
                typePosition = savedInstanceState.getInt(senderListType, 0);
                if (typePosition > 0 && typePosition < typeSpinner.getCount()) {
                    typeSpinner.setSelection(typePosition);
                }
            }
            typeSpinner.setOnItemSelectedListener(itemSelectedListener);
            // Before the dropdown opens on each touch-down, the trusted entry is enabled or
            // disabled from the current AuthRegistry check, so a change in permission shows
            // without recreating the screen.
            typeSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((ManagedSenderSpinnerAdapter)typeSpinner.getAdapter()).setItemEnabled(AuthRegistry.getInstance().isAllowed("Gateway.AttachmentTrust"),
                                EManagedSenderType.ETRUSTED.ordinal());
                    }

                    // Returning false leaves the touch to the spinner, so it still opens normally.
                    return false;
                }
            });
        }

        View filterLayout = viewFlipper.findViewById(R.id.manage_sender_filter_layout);
        if (filterLayout != null) {
            // The filter bar starts hidden. clearQuery shows it and openSearch hides it again.
            filterLayout.setVisibility(View.GONE);
            filterText = filterLayout.findViewById(R.id.msa_managed_senders_filter_text);
            if (filterText != null) {
                filterText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Next, Done and a hardware Enter key press only hide the keyboard.
                        // Filtering itself runs through the watchers added in addTextWatcher.
                        if (actionId == EditorInfo.IME_ACTION_NEXT ||
                                actionId == EditorInfo.IME_ACTION_DONE ||
                                (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);

                            // Consuming the action stops the IME from also moving focus.
                            return true;
                        }
                        return false;
                    }
                });
            }

            filterResetButton = filterLayout.findViewById(R.id.msa_managed_senders_filter_reset);
        }

        slideInFromRightAnim = AnimationUtils.loadAnimation(this, R.anim.search_saved_row_swipe_from_right);
        slideOutToRightAnim = AnimationUtils.loadAnimation(this, R.anim.search_saved_row_swipe_to_right);
        slideInFromLeftAnim = AnimationUtils.loadAnimation(this, R.anim.search_saved_row_swipe_from_left);
        slideOutToLeftAnim = AnimationUtils.loadAnimation(this, R.anim.search_saved_row_swipe_to_left);

        if (savedInstanceState != null) {
            // Only read back here. The prompt is reopened in onStart, after the presenter is
            // attached.
            pendingPromptInput = savedInstanceState.getString(promptDialogInputStringBundleKey, null);
        }
    }

    /**
     * Handles onStart for the activity lifecycle.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Show current data on presenter attach.
        presenter.attach(this, EManagedSenderType.values()[typeSpinner.getSelectedItemPosition()],
                JSONAddManagedSenderRequest.EManagementScope.values()[scopeSpinner.getSelectedItemPosition()]);

        // The menu is rebuilt because whether add is enabled depends on the presenter's current
        // type.
        invalidateOptionsMenu();

        // The add screen is reopened only for non-empty saved text and only when the type isn't
        // EAUTO. This matches onPrepareOptionsMenu, which disables add for EAUTO.
        if (pendingPromptInput != null && pendingPromptInput.length() > 0 && !EManagedSenderType.EAUTO.equals(presenter.getCurrentType())) {
            showAddSenderPrompt(pendingPromptInput);
        }

        // Cleared so that a later restart, such as returning from the background, doesn't replay
        // stale positions or reopen the prompt.
        typePosition = 0;
        scopePosition = 0;
        pendingPromptInput = null;
    }

    /**
     * Closes the screen when returning from request 1003, passing on an account deletion.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1003 always finishes this screen. Result 1214 with the account-deleted flag
        // returns result 1101 with the reload key extra and skips the super call. Any other result
        // clears the credential error first.
        if (requestCode == 1003) {
            if (1214 == resultCode && data != null && data.getBooleanExtra("BUNDLE_IS_ACCOUNT_DELETED", false)) {
                Intent intent = new Intent();
                intent.putExtra(ResultKeys.reloadAppKey, new Bundle());
                setResult(1101, intent);
                finish();
                return;
            } else {
                clearCredentialError();
                finish();
            }
        }

        // Reached for every request except the account-deleted path, including the non-deleted
        // result of request 1003.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Override back button to switch view or terminate activity.
     */
    @Override
    public void onBackPressed() {
        // Back on the add screen returns to the list instead of leaving the activity.
        if (R.id.msa_managed_sender_add_layout == viewFlipper.getCurrentView().getId()) {
            showSenderList();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // This callback runs only when the activity handles the change itself instead of being
        // recreated. If a row is swiped open (mode 3), its anchor is dropped.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (adapter != null && adapter.getSelectionMode() == 3) {
                adapter.resetAnchor();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Which items are visible is decided later in onPrepareOptionsMenu.
        getMenuInflater().inflate(R.menu.activity_managed_senders_toolbar, menu);
        return true;
    }

    /**
     * Shows the confirm action on the add screen, and the edit and add actions on the list.
     *
     * @param menu the menu to prepare.
     * @return true to display the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem editItem = menu.findItem(R.id.action_edit);
        MenuItem addItem = menu.findItem(R.id.action_add);
        MenuItem confirmItem = menu.findItem(R.id.action_confirm);

        // The add screen shows only confirm; the list shows edit and add.
        if (R.id.msa_managed_sender_add_layout == viewFlipper.getCurrentView().getId()) {
            editItem.setVisible(false);
            addItem.setVisible(false);
            confirmItem.setVisible(true);
            MenuItemStyler.applyMenuItemState(getResources(), confirmItem, true);
        } else {
            editItem.setVisible(true);
            addItem.setVisible(true);
            confirmItem.setVisible(false);
            // Edit is enabled only when there is at least one row. Add is disabled for EAUTO and
            // stays enabled when there is no presenter.
            MenuItemStyler.applyMenuItemState(getResources(), editItem, adapter.getItemCount() > 0);
            MenuItemStyler.applyMenuItemState(getResources(), addItem, presenter == null || !EManagedSenderType.EAUTO.equals(presenter.getCurrentType()));
        }

        return true;
    }

    /**
     * Handles a selected menu item.
     *
     * @param item The menu entry item.
     * @return true only for the add action, otherwise the result of the default handling or false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = false;
        switch (item.getItemId()) {
            case R.id.action_edit:
                // Guards against stacking a second action mode when edit is pressed twice.
                if (actionMode == null) {
                    // Mode 2 is set before the action mode starts, so the callback and click
                    // handling already see multi-select.
                    adapter.setSelectionMode(2);
                    actionMode = startSupportActionMode(new ManagedSendersActionModeCallback(this, presenter));
                }
                break;
            case R.id.action_confirm:
                // The raw field text, which may be empty, goes to the presenter. The screen is not
                // switched back to the list here.
                presenter.addSenders(((EditText) findViewById(R.id.msa_managed_sender_add_input_text)).getText().toString());

                // Dismiss keyboard.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(findViewById(R.id.msa_managed_sender_add_input_text).getApplicationWindowToken(), 0);

                break;
            case R.id.action_add:
                // Empty input means the add screen opens with a blank field.
                showAddSenderPrompt("");
                returnVal = true;
                break;
            default:
                returnVal = super.onOptionsItemSelected(item);
        }
        return returnVal;
    }

    /**
     * Handle presentation of new senders prompt.
     */
    private void showAddSenderPrompt(String input) {
        // Does nothing if the add screen is already showing, so the animation doesn't replay and
        // typed text isn't overwritten.
        if (R.id.msa_managed_sender_add_layout == viewFlipper.getCurrentView().getId()) {
            return;
        }

        // Trusted senders are added through a modal dialog instead of the add screen. The input
        // argument is used only by the add-screen branch.
        if (presenter.getCurrentType().equals(EManagedSenderType.ETRUSTED)) {
            TextInputDialogFragment textInputDialogFragment = TextInputDialogFragment.newInstance(
                    getResources().getString(R.string.msa_managed_senders_dialog_add_new_trusted_sender_title),
                    getResources().getString(R.string.msa_managed_senders_dialog_add_new_trusted_sender_description),
                    getResources().getString(R.string.msa_managed_senders_dialog_add_new_trusted_sender_hint),
                    getResources().getString(R.string.msa_managed_senders_dialog_add_new_trusted_sender_error),
                    getResources().getString(R.string.msa_trust),
                    getResources().getString(R.string.uem_cancel)
            );

            textInputDialogFragment.setListener(new TextInputDialogFragment.TextInputListener() {

                @Override
                public void onTextEntered(String text) {
                    // Entered text goes straight to the presenter, the same path as the confirm
                    // action.
                    presenter.addSenders(text);
                }

                @Override
                public void onCancel() {
                    // Dismiss keyboard.
                    final View focused = getCurrentFocus();
                    if (focused != null) {
                        // The keyboard is hidden 50 ms later, after the dialog's own dismissal has
                        // run.
                        focused.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                            }
                        }, 50);
                    }
                }

                @Override
                public void onDismissed() {
                }
            });

            textInputDialogFragment.show(getSupportFragmentManager(), null);
        } else {
            // Open row swipes are closed before the list slides away.
            closeSwipeMenus();

            ((TextView) viewFlipper.findViewById(R.id.msa_managed_sender_add_explanation_text))
                    .setText(EManagedSenderType.EBLOCKED.equals(presenter.getCurrentType())
                            ? R.string.msa_managed_senders_add_explanation_block
                            : R.string.msa_managed_senders_add_explanation_permit);

            // With empty input the field is left as it is. showSenderList clears it when
            // returning.
            if (input != null && input.length() > 0) {
                ((TextView) viewFlipper.findViewById(R.id.msa_managed_sender_add_input_text)).setText(input);
            }

            viewFlipper.setInAnimation(slideInFromRightAnim);
            viewFlipper.setOutAnimation(slideOutToLeftAnim);
            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(R.id.msa_managed_sender_add_layout)));

            // Place cursor in edittext and show soft keyboard.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            EditText editText = findViewById(R.id.msa_managed_sender_add_input_text);
            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

            // The title and menu change so that onPrepareOptionsMenu shows only the confirm
            // action.
            getSupportActionBar().setTitle(R.string.msa_managed_senders_add_title);
            invalidateOptionsMenu();
        }
    }

    /**
     * Save the current state of the activity for restoration.
     *
     * @param outState the bundle to write state to.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Text is saved only while the add screen is showing and non-empty. Empty text is not
        // saved, so onStart will not reopen the prompt.
        if (R.id.msa_managed_sender_add_layout == viewFlipper.getCurrentView().getId()) {
            // Fetch current prompt edittext input.
            EditText editText = findViewById(R.id.msa_managed_sender_add_input_text);
            Editable editable = editText.getText();
            if (editable != null && editable.length() > 0) {
                outState.putString(promptDialogInputStringBundleKey, editable.toString());
            }
        }

        // Positions are saved only when the spinner has entries; onCreate range-checks them again
        // on restore.
        if (typeSpinner != null && typeSpinner.getCount() > 0) {
            outState.putInt(senderListType, typeSpinner.getSelectedItemPosition());
        }

        if (scopeSpinner != null && scopeSpinner.getCount() > 0) {
            outState.putInt(senderListScope, scopeSpinner.getSelectedItemPosition());
        }
    }

    /**
     * Switch back from the add prompt to the sender list.
     */
    public void showSenderList() {
        // Does nothing when the list is already shown, so calling it repeatedly is harmless.
        if (R.id.msa_managed_sender_list_layout == viewFlipper.getCurrentView().getId()) {
            return;
        }

        // Dismiss soft keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        viewFlipper.setInAnimation(slideInFromLeftAnim);
        viewFlipper.setOutAnimation(slideOutToRightAnim);
        viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(R.id.msa_managed_sender_list_layout)));

        // Clear managed sender prompt input.
        ((EditText)findViewById(R.id.msa_managed_sender_add_input_text)).setText("");

        getSupportActionBar().setTitle(R.string.nav_managed_senders_item);
        invalidateOptionsMenu();
    }

    /**
     * Handle presentation to re-show soft keyboard for user input to complete after dismissing an alert.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only dialogs closing over the add screen matter; the input error dialogs pass this
        // activity as their dismiss listener.
        if (R.id.msa_managed_sender_add_layout != viewFlipper.getCurrentView().getId()) {
            return;
        }

        EditText editText = findViewById(R.id.msa_managed_sender_add_input_text);
        if (editText != null) {
            editText.requestFocus();
            // The keyboard is not forced open on an activity that is finishing.
            if (!isFinishing()) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }

    @Override
    public void onItemClicked(View view, int position) {
        // Only acts in mode 2. For the trusted type the selection is reset before toggling, so
        // only the clicked row stays selected; other types accumulate. For example, with trusted
        // row 1 selected, clicking row 3 leaves only row 3 selected.
        if (2 == adapter.getSelectionMode()) {
            if (presenter.getCurrentType().equals(EManagedSenderType.ETRUSTED)) {
                adapter.refreshSelected();
                toggleItemSelection(position);
            } else {
                toggleItemSelection(position);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Outside multi-select, a tap records a single position in the adapter.
        if (2 == adapter.getSelectionMode()) {
            // Multiple selection mode.
            toggleItemSelection(position);
        } else {
            adapter.setSinglePosition(position);
        }
    }

    @Override
    public void onItemSwiped(View view, int position, int direction) {
        // Mode 3 with an anchor at this row and direction marks the open row;
        // onConfigurationChanged checks for mode 3.
        adapter.setSelectionMode(3);
        adapter.setAnchor(position, direction);
    }

    @Override
    public void onItemClosed(View view, int position, int oldSwipeDirection) {
        // Closing a swiped row returns the adapter to mode 1.
        adapter.setSelectionMode(1);
    }

    /**
     * Handle onStop for the activity lifecycle.
     */
    @Override
    protected void onStop() {
        // Detached before super so the presenter stops pushing updates into a stopped screen.
        // onStart attaches it again.
        presenter.detach();
        super.onStop();
    }

    /**
     * Handles onDestroy for the activity lifecycle.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulled after super so late callbacks, such as spinner selection or menu preparation,
        // find no presenter and skip their work.
        presenter = null;
    }

    /**
     * Handle behavior for managed senders buttons.
     *
     * @param view clicked View.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.managed_senders_filter_button) {
            // Each click binds a fresh InputTextListener, wired to the presenter, to this activity
            // as its SearchBar. The button is disabled while the filter bar is open, which stops
            // repeated binds until openSearch enables it again.
            InputTextListener listener = new InputTextListener(presenter);
            listener.bind(this);
        }
    }

    private void toggleItemSelection(int position) {
        adapter.toggleSelection(position);
        // The action mode title shows the number of selected rows, for example "3".
        if (2 == adapter.getSelectionMode()) {
            if (actionMode != null) {
                actionMode.setTitle(Integer.toString(adapter.getSelectedCount()));
                actionMode.invalidate();
            }
        }
    }

    public void selectAllItems() {
        // Walks every row once, toggling only the unselected ones, so the final count equals
        // total.
        int total = adapter.getItemCount();
        for (int i = 0; i < total; i++) {
            // Only toggle non selected items; toggling a selected one would deselect it.
            if (!adapter.isSelected(i)) {
                adapter.toggleSelection(i);
            }
        }

        // Update the action mode title.
        if (2 == adapter.getSelectionMode()) {
            if (actionMode != null) {
                // The title uses total directly because the loop leaves every row selected.
                actionMode.setTitle(Integer.toString(total));
                actionMode.invalidate();
            }
        }
    }

    // Disable refresh, swiping and the filter controls.
    public void enterSelectionMode() {
        // Row swiping is locked and open rows are closed before the controls are frozen.
        swipeHelper.setInteractionEnabled(false);
        closeSwipeMenus();
        // true here locks the filter controls and spinners for the length of the selection; see
        // setFilterControlsEnabled.
        setFilterControlsEnabled(true);
        // Disabling refresh also tells the scroll listener not to turn row interaction back on.
        refreshLayout.setEnabled(false);
    }

    // Re-enable refresh, swiping and the filter controls.
    public void exitSelectionMode() {
        // Undoes enterSelectionMode and leaves multi-select. The selection is reset, the adapter
        // returns to mode 1, and actionMode is dropped.
        refreshLayout.setEnabled(true);
        swipeHelper.setInteractionEnabled(true);
        adapter.refreshSelected();
        actionMode = null;
        adapter.setSelectionMode(1);
        setFilterControlsEnabled(false);

        // The trusted type keeps the scope spinner locked, as the type spinner listener does. This
        // call must follow setFilterControlsEnabled(false), which may have enabled the scope
        // spinner.
        if (presenter != null && presenter.getCurrentType().equals(EManagedSenderType.ETRUSTED)) {
            setScopeEnabled(false);
        } else {
            setScopeEnabled(true);
        }

        invalidateOptionsMenu();
    }

    /**
     * true means selection is starting and the controls are locked; false unlocks them when it
     * ends.
     */
    private void setFilterControlsEnabled(boolean enable) {
        if (enable) {
            // Filter text that is active stays on screen but is greyed out and read-only, together
            // with its reset button.
            if (filterText.getText() != null && filterText.getText().length() > 0) {
                filterText.setEnabled(false);
                filterText.setTextColor(getResources().getColor(R.color.uem_search_text_hint));
                filterResetButton.setEnabled(false);
                filterResetButton.setImageAlpha(128); // 50% opacity.
            } else {
                // An empty filter closes the bar through openSearch. The spinners and filter
                // button are disabled after this call because openSearch enables them.
                openSearch();
            }

            typeSpinner.setEnabled(false);
            scopeSpinner.setEnabled(false);
            ((ManagedSenderSpinnerAdapter) scopeSpinner.getAdapter()).setDimDisabled(false);
            ((ManagedSenderSpinnerAdapter) typeSpinner.getAdapter()).setDimDisabled(false);

            filterButton.setEnabled(false);
            filterButton.setImageAlpha(128);
        } else {
            // The filter text and reset button are always unlocked. The spinners and filter button
            // are unlocked only while the bar is hidden, because clearQuery keeps them off while
            // it is open.
            filterText.setEnabled(true);
            filterText.setTextColor(getResources().getColor(R.color.uem_search_text));
            filterResetButton.setEnabled(true);
            filterResetButton.setImageAlpha(255);

            View filterLayout = findViewById(R.id.manage_sender_filter_layout);
            if (filterLayout.getVisibility() != View.VISIBLE) {
                // The filter button is enabled only when there are rows to filter.
                if (adapter.getItemCount() > 0) {
                    filterButton.setEnabled(true);
                    filterButton.setImageAlpha(255);
                }

                typeSpinner.setEnabled(true);
                scopeSpinner.setEnabled(true);
                ((ManagedSenderSpinnerAdapter) scopeSpinner.getAdapter()).setDimDisabled(true);
                ((ManagedSenderSpinnerAdapter) typeSpinner.getAdapter()).setDimDisabled(true);
            }
        }
    }

    /**
     * The dim flag is passed the same value as the enabled state.
     */
    private void setScopeEnabled(boolean enable) {
        scopeSpinner.setEnabled(enable);
        ((ManagedSenderSpinnerAdapter) scopeSpinner.getAdapter()).setDimDisabled(enable);
    }

    public void finishSelectionMode() {
        if (actionMode != null) {
            // The field is cleared here as well, so a second call does nothing.
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public void addTextWatcher(TextWatcher watcher) {
        EditText searchText = findViewById(R.id.msa_managed_senders_filter_text);
        // A null watcher or missing field is ignored. Watchers are added, not replaced.
        if (searchText != null && watcher != null) {
            searchText.addTextChangedListener(watcher);
        }
    }

    @Override
    public void setActionClickListener(View.OnClickListener listener) {
        // The filter's reset button receives the listener.
        ImageView closeView = findViewById(R.id.msa_managed_senders_filter_reset);
        if (closeView != null) {
            closeView.setOnClickListener(listener);
        }
    }

    public void showInvalidInputError() {
        // Not shown once the activity is finishing. Passing this activity as the dismiss listener
        // lets onDismiss refocus the add field.
        if (!isFinishing()) {
            MessageAlertDialog.showResMessageWithDismissListener(this, R.string.msa_managed_senders_dialog_add_invalid_input_error_explanation, R.string.msa_managed_senders_dialog_add_input_error_title, this);
        }
    }

    public void showEmptyInputError() {
        if (!isFinishing()) {
            // Same dialog path as the invalid-input error, with a different message.
            MessageAlertDialog.showResMessageWithDismissListener(this, R.string.msa_managed_senders_dialog_add_empty_input_error_explanation, R.string.msa_managed_senders_dialog_add_input_error_title, this);
        }
    }

    public void updateSenders(List<JSONManagedSenderResponse> senders) {
        // Rows are replaced first so the item counts read by the menu and by openSearch reflect
        // the new list.
        adapter.setItems(senders);
        View filterLayout = findViewById(R.id.manage_sender_filter_layout);
        // The filter button is updated only while the bar is hidden; while it is open, clearQuery
        // keeps the button off. A null or empty list disables it.
        if (filterLayout.getVisibility() != View.VISIBLE) {
            if (senders == null || senders.isEmpty()) {
                filterButton.setEnabled(false);
                filterButton.setImageAlpha(128);
            } else {
                filterButton.setEnabled(true);
                filterButton.setImageAlpha(255);
            }
        }

        // During multi-select with an action mode, only the action mode is refreshed and the
        // options menu is left alone.
        if (2 == adapter.getSelectionMode()) {
            if (actionMode != null) {
                actionMode.invalidate();
                return;
            }
        }
        invalidateOptionsMenu();
    }

    public void showLoading() {
        refreshLayout.setRefreshing(true);
        // Shows both the pull-to-refresh indicator and the add screen's progress bar, so loading
        // is visible on either screen.
        findViewById(R.id.msa_managed_sender_add_progressbar).setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        refreshLayout.setRefreshing(false);
        // Mirrors showLoading and hides both indicators.
        findViewById(R.id.msa_managed_sender_add_progressbar).setVisibility(View.GONE);
    }

    @Override
    public void onRefresh() {
        // The reloaded list comes back through updateSenders.
        presenter.reload();
    }

    @Override
    public void clearQuery() {
        // Shows the filter bar, locks both spinners and the filter button, then focuses the filter
        // text and shows the keyboard.
        findViewById(R.id.manage_sender_filter_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.managed_sender_filter_separator).setVisibility(View.VISIBLE);

        typeSpinner.setEnabled(false);
        scopeSpinner.setEnabled(false);
        ((ManagedSenderSpinnerAdapter) scopeSpinner.getAdapter()).setDimDisabled(false);
        ((ManagedSenderSpinnerAdapter) typeSpinner.getAdapter()).setDimDisabled(false);

        filterButton.setEnabled(false);
        filterButton.setImageAlpha(128);

        View searchText = findViewById(R.id.msa_managed_senders_filter_text);
        searchText.requestFocus();
        searchText.setEnabled(true);
        filterResetButton.setEnabled(true);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Resets the selection; in multi-select the title goes back to "0".
     */
    public void resetSelectionCount() {
        adapter.refreshSelected();
        if (2 == adapter.getSelectionMode()) {
            if (actionMode != null) {
                actionMode.setTitle("0");
                actionMode.invalidate();
            }
        }
    }

    public ManagedSendersAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void closeSearch() {
        EditText et = findViewById(R.id.msa_managed_senders_filter_text);
        if (et != null) {
            // Only empties the filter text, which the added watchers see as a change. The bar's
            // visibility is left as it is.
            et.setText("");
        }
    }

    public void closeSwipeMenus() {
        // Resets both the helper's touch state and the adapter anchor so the two agree that no row
        // is open.
        swipeHelper.resetSwipe();
        adapter.resetAnchor();
    }

    @Override
    public void openSearch() {
        // Hides the filter bar and restores the controls that clearQuery locked.
        findViewById(R.id.manage_sender_filter_layout).setVisibility(View.GONE);
        findViewById(R.id.managed_sender_filter_separator).setVisibility(View.GONE);

        // With no rows the filter button stays disabled at alpha 128.
        if (adapter.getItemCount() <= 0) {
            filterButton.setEnabled(false);
            filterButton.setImageAlpha(128);
        } else {
            filterButton.setEnabled(true);
            filterButton.setImageAlpha(255);
        }

        // The trusted type keeps the scope spinner locked; a null presenter counts as not trusted.
        if (presenter != null && presenter.getCurrentType().equals(EManagedSenderType.ETRUSTED)) {
            setScopeEnabled(false);
        } else {
            setScopeEnabled(true);
        }

        typeSpinner.setEnabled(true);
        ((ManagedSenderSpinnerAdapter) typeSpinner.getAdapter()).setDimDisabled(true);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden using the filter field's window token.
        imm.hideSoftInputFromWindow(findViewById(R.id.msa_managed_senders_filter_text).getApplicationWindowToken(), 0);
    }

    /**
     * Shared by both spinners and told apart by the id of the parent view. Positions are used
     * directly as enum ordinals.
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

        /**
         * Update presenter type and scope.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Skipped once the presenter is gone, for example when a selection arrives after
            // onDestroy.
            if (parent != null && position >= 0 && presenter != null) {
                if (scopeSpinner != null && scopeSpinner.getId() == parent.getId()) {
                    // For example, position 1 becomes the second EManagementScope constant.
                    JSONAddManagedSenderRequest.EManagementScope scope = JSONAddManagedSenderRequest.EManagementScope.values()[position];
                    presenter.setScope(scope);
                } else if (typeSpinner != null && typeSpinner.getId() == parent.getId()) {
                    EManagedSenderType type = EManagedSenderType.values()[position];
                    presenter.setType(type);

                    // Choosing trusted moves the scope spinner to EEmailAddress and locks it. The
                    // presenter's scope is also set here directly, not left to the scope spinner's
                    // own callback.
                    if (type.equals(EManagedSenderType.ETRUSTED)) {
                        if (scopeSpinner != null) {
                            scopeSpinner.setSelection(JSONAddManagedSenderRequest.EManagementScope.EEmailAddress.ordinal());
                        }

                        presenter.setScope(JSONAddManagedSenderRequest.EManagementScope.EEmailAddress);
                        setScopeEnabled(false);
                    } else {
                        setScopeEnabled(true);
                    }

                    // The menu is refreshed because add is disabled for EAUTO.
                    invalidateOptionsMenu();
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    @Override
    public void onSwipeStarted(View itemView, int position, int direction) {
        // The type is read from the spinner position rather than from the presenter.
        EManagedSenderType type = EManagedSenderType.values()[typeSpinner.getSelectedItemPosition()];
        ImageButton buttonRight = itemView.findViewById(R.id.managedSenderAdapterSwipeRightIB);
        ImageButton buttonLeft = itemView.findViewById(R.id.managedSenderAdapterSwipeLeftIB);
        if (buttonRight != null && buttonLeft != null) {
            // Both buttons have their label, icon and tag rewritten on every swipe. Row views are
            // recycled, so a value left over from another type would otherwise stay.
            switch (type) {
                case EBLOCKED:
                    // Blocked rows get permit on the right and remove on the left.
                    ToolbarButtons.configure(this, buttonRight,
                            true, presenter, position, R.string.msa_permit);

                    ToolbarButtons.configure(this, buttonLeft,
                            false, presenter, position, R.string.msa_remove);

                    buttonRight.setImageResource(R.drawable.ic_permit);

                    buttonLeft.setTag(null);
                    buttonRight.setTag(null);

                    break;
                case ETRUSTED:
                    // Trusted rows get remove on both sides with a cancel icon. Only the left
                    // button is tagged.
                    ToolbarButtons.configure(this, buttonRight,
                            false, presenter, position, R.string.msa_remove);

                    ToolbarButtons.configure(this, buttonLeft,
                            true, presenter, position, R.string.msa_remove);

                    buttonLeft.setImageResource(R.drawable.ic_cancel_white_24dp);
                    buttonRight.setImageResource(R.drawable.ic_cancel_white_24dp);

                    buttonLeft.setTag("swipe_action_tag_remove_trusted");
                    buttonRight.setTag(null);

                    break;
                default:
                    // Other types get block on the left and trust on the right.
                    ToolbarButtons.configure(this, buttonLeft,
                            true, presenter, position, R.string.msa_block);

                    // The trust button's flag comes from the AuthRegistry check only for email
                    // senders; otherwise false is passed.
                    boolean senderIsEmail = presenter != null && presenter.isEmailSender(position);
                    if (senderIsEmail) {
                        ToolbarButtons.configure(this, buttonRight,
                                AuthRegistry.getInstance().isAllowed("Gateway.AttachmentTrust"), presenter, position, R.string.msa_trust);
                    } else {
                        ToolbarButtons.configure(this, buttonRight,
                                false, presenter, position, R.string.msa_trust);
                    }

                    buttonLeft.setImageResource(R.drawable.ic_block);
                    buttonRight.setImageResource(R.drawable.ic_managed_senders_trusted_swipe_24dp);

                    buttonLeft.setTag(null);
                    buttonRight.setTag("swipe_action_tag_trust");

                    break;
            }
        }
    }
}
