/*
 * Shows one email message in full: subject, sender, To and Cc rows, attachment chips, a WebView
 * body and, for secure messages, a dashboard for recall and expiry extension. onCreateView takes
 * the message list and position from BatchResultHolder, then loadMessageBody submits a body task
 * through TaskManager, and MessageBodyHtmlCallback loads the result into the WebView. The WebView
 * client serves cid: images from the image cache or queues them in pendingDownloads for
 * scheduleAttachmentDownloads, whose callbacks reload the body once images arrive. The header
 * spinner is driven by shared state (pendingTaskCount, pendingDownloads, bodyLoading,
 * failedDownloads) that the task callbacks change before calling updateProgressBar. resetState
 * must run before a different message is shown, because it cancels the body, avatar and save tasks
 * and clears the per-message download bookkeeping; MessageRefreshRunnable does this whenever
 * onFetched or a retry replaces the message.
 */
package com.ixreto.android.uem2.email.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.FileUriExposedException;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixreto.AppConstants;
import com.ixreto.R;
import com.ixreto.android.uem2.application.rest.response.AddressResponse;
import com.ixreto.android.uem2.application.rest.response.AllowedActions;
import com.ixreto.android.uem2.application.rest.response.AttachmentResponse;
import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;
import com.ixreto.android.uem2.application.rest.response.LinkResponse;
import com.ixreto.android.uem2.application.rest.response.MessageDetailResponse;
import com.ixreto.android.uem2.application.rest.response.RecipientsStatus;
import com.ixreto.android.uem2.application.rest.response.UserPolicyTag;
import com.ixreto.android.uem2.application.ui.AttachmentView;
import com.ixreto.android.uem2.application.ui.GifDecoder;
import com.ixreto.android.uem2.application.ui.HeuveticBoldTextView;
import com.ixreto.android.uem2.application.ui.HeuveticRomanTextView;
import com.ixreto.android.uem2.application.ui.NotifyingScrollView;
import com.ixreto.android.uem2.application.ui.RecipientView;
import com.ixreto.android.uem2.application.ui.ZoomWebView;
import com.ixreto.android.uem2.application.utils.AttachmentFileWriter;
import com.ixreto.android.uem2.application.utils.CipherFileUtils;
import com.ixreto.android.uem2.application.utils.EmailValidator;
import com.ixreto.android.uem2.application.utils.FileDialog;
import com.ixreto.android.uem2.application.utils.ImageUtils;
import com.ixreto.android.uem2.application.utils.PolicyContext;
import com.ixreto.android.uem2.email.ui.AttachmentWrappingGroupView;
import com.ixreto.android.uem2.email.ui.EmailFullViewRowTitle;
import com.ixreto.android.uem2.email.ui.RecipientWrappingGroupView;
import com.ixreto.android.uem2.email.ui.WrappingGroupController;
import com.ixreto.core.clipboard.ClipboardHelper;
import com.ixreto.api.task.AbuseReportApiCallTask;
import com.ixreto.api.task.DownloadMessageEmlTask;
import com.ixreto.api.task.RetrieveEmailSenderAvatarApiCallTask;
import com.ixreto.api.task.RetrieveMessageAttachmentApiCallTask;
import com.ixreto.api.task.RetrieveMessageBodyApiCallTask;
import com.ixreto.api.task.RetrieveMessageDeliveryStatusApiCallTask;
import com.ixreto.api.secure.ExtendSecureMessageExpiryTask;
import com.ixreto.api.secure.RecallSecureMessageTask;
import com.ixreto.api.onhold2.OnHoldBulkRejectTask;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.account.async.AsyncTaskBase;
import com.ixreto.account.async.TaskCallback;
import com.ixreto.account.async.TaskManager;
import com.ixreto.account.database.ImageDatabase;
import com.ixreto.account.database.crypto.KeyStoreManager;
import com.ixreto.compose.action.MailActionTypes;
import com.ixreto.ui.menu.MenuItemStyler;
import com.ixreto.auth.AuthManager;
import com.ixreto.auth.AuthProvider;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.device.DevicePlatform;
import com.ixreto.storage2.AppDirectory;
import com.ixreto.storage2.AppFileInputStream;
import com.ixreto.account.AccountSettings;
import com.ixreto.account.DeliveryReceipt;
import com.ixreto.account.ReportType;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.keyboard.ManagedAppConfig;
import com.ixreto.keyboard.PermissionHelper;
import com.ixreto.util.text.TokenReplacer;
import com.ixreto.msa.gui.views.BaseActivity;
import com.ixreto.msa.v3.application.presentation.MainActivity;
import com.ixreto.msa.v3.application.presentation.extras.ApiErrorHandler;
import com.ixreto.msa.v3.application.presentation.extras.BatchResultHolder;
import com.ixreto.msa.v3.application.presentation.extras.DeviceInfo;
import com.ixreto.msa.v3.application.presentation.extras.PendingMessageDetail;
import com.ixreto.msa.v3.application.presentation.extras.PendingPayloadHolder;
import com.ixreto.msa.v3.application.presentation.views.activities.AdvancedSearchActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.ApiActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.ConnectableActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.EmailComposerActivityV2;
import com.ixreto.msa.v3.application.presentation.views.activities.EmailDetailActivity;
import com.ixreto.msa.v3.application.presentation.views.custom.DebouncedPopupMenu;
import com.ixreto.msa.v3.application.presentation.views.custom.MessageDeliveryStatusDashboard;
import com.ixreto.msa.v3.application.presentation.views.custom.ToastUtils;
import com.ixreto.msa.v3.application.presentation.views.dialogs.MessageAlertDialog;
import com.ixreto.msa.v3.common.json.sender.JSONAddManagedSenderRequest;
import com.ixreto.attachment.embedded.EmbeddedImageDownloadTask;
import com.ixreto.search.criteria.Mailbox;
import com.ixreto.search.criteria.XmlQuery;
import com.ixreto.core.common.util.date.DateUtils;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.CipherInputStream;

/**
 * Implements three listener interfaces: BatchResultHolder calls onResultReady and onRefresh with
 * list results, DebouncedPopupMenu calls onItemSelected for the reply and options popups, and the
 * delivery status dashboard calls onExpand and onCollapse.
 */
public class EmailFullViewFragment extends Fragment implements BatchResultHolder.BatchResultListener,
        DebouncedPopupMenu.OnMenuItemClickListener, MessageDeliveryStatusDashboard.OnDashboardClickListener {

    /**
     * Tag for android.util.Log calls; the LogManager logger uses logTag instead.
     */
    private final static String TAG = EmailFullViewFragment.class.getSimpleName();
    /**
     * Reply type strings are handed to the composer both as messageType and as its toolbar title;
     * the forward-as-attachment type also depends on emlPath having been set by the EML download.
     */
    private static final String REPLY_TYPE_FORWARD_ATTACHMENT = "forward_as_attachment";
    private static final String REPLY_TYPE_REPLY = "reply";
    /**
     * Static, so the open or closed state of the secure dashboard carries over to every later
     * message and fragment instance; the more button flips it and setDashboardExpanded applies it.
     */
    private static boolean expandedDashboard = false;

    /**
     * Request code for the FileDialog folder picker used before Android R; onActivityResult
     * matches it and saves into the returned RESULT_PATH.
     */
    private final int REQUEST_CODE_ATTACHMENT = 1009;
    /**
     * Request code for the ACTION_CREATE_DOCUMENT picker; onActivityResult matches it and streams
     * the attachment into the returned Uri.
     */
    private final int WRITE_REQUEST_CODE = 1018;

    private ImageView lockIcon;
    /**
     * Address last tapped in the sender or recipient rows; the copy, compose and block actions
     * read it, and the composer openers set it back to null.
     */
    private String recipientAddress;
    /**
     * Cached picker dialog: showExpiryDatePicker builds it only while this is null, and cancelling
     * or a successful extension clears it so the next open recomputes the minimum and maximum
     * dates.
     */
    private DatePickerDialog expiryDatePicker;
    /**
     * Folder token from the fragment arguments; openAdvancedSearch uses it to limit the search to
     * the current folder.
     */
    private String token;
    protected WebView bodyWebView;
    private RetrieveMessageBodyApiCallTask messageLoadTask;
    private MessageDeliveryStatusDashboard deliveryStatusDashboard;
    public View navigationBackButton;
    /**
     * Set when the body request fails with a code that is not handled as a special error;
     * updateProgressBar then shows the warning icon and the body area shows a not-loaded message.
     */
    private boolean messageLoadFailed;
    public View navigationNextButton;
    /**
     * loadSenderAvatar starts a request only while this is null; the avatar callback clears it.
     */
    private AsyncTask<Void, Void, Void> asyncTask;
    private Menu optionsMenu;
    private RetrieveEmailSenderAvatarApiCallTask senderAvatarApiTask;
    private RecallSecureMessageTask recallTask;
    /**
     * Makes the avatar request happen at most once per message, even when it fails; resetState
     * clears it for the next message.
     */
    private boolean senderAvatarDone;
    private String downloadEmlTaskId;
    private ExtendSecureMessageExpiryTask extendExpiryTask;
    /**
     * Last failure code from the body request or an embedded image download;
     * showImageDownloadFailDialog appends its text to the dialog message, and zero means nothing
     * to add.
     */
    private int lastErrorCode;
    /**
     * Number of body and avatar requests still running: raised on submit and lowered in their
     * callbacks. loadMessageBody may also set it to 1 as a placeholder for a message that is not
     * yet complete, which onRefresh or onFetched later releases.
     */
    private int pendingTaskCount;
    private RetrieveMessageDeliveryStatusApiCallTask deliveryStatusTask;
    /**
     * True from the moment HTML is handed to the WebView until onPageFinished, keeping the spinner
     * visible during rendering.
     */
    protected boolean bodyLoading;
    /**
     * Whether the secure dashboard may appear; read from the arguments and recomputed in onFetched
     * when checkCcm is set.
     */
    private boolean ccmAllowed;
    private OnHoldBulkRejectTask managedSenderTask;
    private boolean checkCcm;
    /**
     * Pending delayed reload of the body after embedded images arrive; non-null means one is
     * already created, so onAttachmentDownloadFinished does not schedule a second one. The
     * runnable clears it when it runs.
     */
    HtmlBodyUpdateRunnable htmlBodyUpdateRunnable;
    protected boolean oneButtonExperience;
    private boolean isTablet;
    /**
     * When false, cid: images are not served and the load-images bar is offered instead; it comes
     * from the load_images account setting or from tapping that bar.
     */
    protected boolean loadImages;
    /**
     * Stops showLoadImagesOverride from posting a second runnable; only onDestroyView clears it.
     */
    private boolean overridePostScheduled;
    /**
     * Folder where attachments are saved without asking; empty or null makes
     * saveAttachmentToDefaultLocation open the folder picker.
     */
    protected String autoSaveLocation;
    /**
     * Local path of the EML downloaded for forwarding as attachment; passed to the composer and
     * deleted in onDestroyView.
     */
    private String emlPath;
    protected View rootView;
    protected Entity currentUser;
    protected MessageDetailResponse messageDetail;
    protected String messageId;
    private LinearLayout secureDashboardContainer;
    private NavigationScrollListener navigationScrollListener;
    private HeuveticRomanTextView moreSecureMessageButton;
    private String messageException;
    private LinearLayout secureActionContainer;
    private TableLayout secureTable;
    /**
     * Size of the message list this message belongs to; zero hides the navigation bar.
     */
    private int messageCount;
    private HeuveticRomanTextView recallButton;
    private String listTitle;
    private AlertDialog recallDialog;
    private WrappingGroupController attachmentGroupView;
    private HeuveticRomanTextView extendExpiryButton;
    private WrappingGroupController toRecipientGroupView;
    private HeuveticBoldTextView secureStatusText;
    private WrappingGroupController ccRecipientGroupView;
    /**
     * Tracks whether the navigation bar is currently slid into view, so the scroll listener
     * animates only on a change of direction.
     */
    private boolean navigationBarVisible = true;
    private String recallTaskId = null;
    private String extendExpiryTaskId = null;
    private String deliveryStatusTaskId = null;
    private String managedSenderTaskId = null;
    protected boolean showReportAction = true;
    /**
     * Attachment the user last asked to save; kept across the permission request and the document
     * picker, whose results arrive in separate callbacks.
     */
    private String pendingAttachmentId = null;
    private String writeStoragePermission = "android.permission.WRITE_EXTERNAL_STORAGE";
    public int storagePermissionRequestCode = 18;
    public String permissionPrefsName = "IXRETO_PERMISSION";
    /**
     * SharedPreferences flag recording that the storage permission was refused with no rationale;
     * onRequestPermissionsResult shows the settings dialog only once this is already set.
     */
    public String permissionDeniedForeverKey = "preference_access_external_permission_denied_forever";
    protected String listTypeEvent = "Unknown";
    /**
     * Ids of embedded images already submitted for download; scheduleAttachmentDownloads skips
     * these so an image is not fetched twice while its task runs.
     */
    protected ArrayList<String> queuedDownloads = new ArrayList<>();
    /**
     * Running embedded-image tasks with their callbacks, keyed by attachment id; entries are
     * removed when the download finishes or onDestroyView cancels it.
     */
    protected HashMap<String, Pair<AsyncTaskBase, TaskCallback<Void, AttachmentResponse>>> downloadTasks = new HashMap<>();
    protected HashMap<String, String> downloadTaskIds = new HashMap<>();
    /**
     * Number of embedded-image tasks running; scheduleAttachmentDownloads raises it per submission
     * and onAttachmentDownloadFinished lowers it, keeping it at or below maxConcurrentDownloads.
     */
    protected AtomicInteger activeDownloads = new AtomicInteger();
    protected int maxConcurrentDownloads = 10;
    private final String logTag = LogManager.stripPackage(EmailFullViewFragment.class.getName());
    private Logger logger = LogManager.getLogger();
    protected NavigationClickHandler clickHandler = new NavigationClickHandler();
    private int messageIndex = -1;
    private String messageLoadTaskId = null;
    private String senderAvatarTaskId = null;
    /**
     * User-started attachment save tasks keyed by attachment id; resetState cancels them and
     * onAttachmentDownloaded or onAttachmentOpened drops finished ones.
     */
    protected Map<String, BaseActivityTask<Void, Pair<String, Pair<String, Uri>>>> attachmentTasks = new HashMap<>();
    /**
     * Listed attachments, i.e. those not shown inline in the body, keyed by id;
     * loadAttachmentViews rebuilds it and clicks and picker results look attachments up here.
     */
    protected Map<String, AttachmentResponse> attachmentsById = new HashMap<>();

    // These collections are accessed on the UI and download task threads and so need to be thread-safe.
    protected Collection<String> failedDownloads = new HashSet<>();
    /**
     * Insertion-ordered ids of images and attachments waiting for or in download; a non-empty set
     * keeps the spinner on. Its own monitor also guards downloadRetryCounts and queuedDownloads in
     * the blocks that synchronize on it, and iteration must hold that monitor.
     */
    protected Collection<String> pendingDownloads = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * Accessed only inside the pendingDownloads lock.
     */
    private final Map<String, Integer> downloadRetryCounts = new HashMap<>();
    /**
     * Second lookup for embedded images in getEmbeddedImageResponse, consulted when ImageDatabase
     * has no entry for the id.
     */
    protected Map<String, AttachmentResponse> embeddedAttachments = Collections.synchronizedMap(new HashMap<>());

    /**
     * Opens the address menu for a tapped sender or recipient, but not while the inline recipient
     * menu view is showing.
     */
    private RecipientView.AddressClickListener recipientClickListener = new RecipientView.AddressClickListener() {
        @Override
        public void onAddressClick(String address, String text, View view) {
            if (null != rootView) {
                View menuView = rootView.findViewById(R.id.uem_email_details_recipient_menu);
                if ((null != menuView) && (View.VISIBLE != menuView.getVisibility())) {
                    Activity activity = getActivity();
                    if ((null != activity) && !activity.isFinishing() && isAdded()) {
                        // Refreshes currentUser first because the menu decides blocking by
                        // comparing the address with the user's own key.
                        saveCurrentUser(activity);
                        if (null != currentUser) {
                            // An empty address keeps the previously stored recipientAddress; the
                            // menu still opens with the empty title.
                            if ((null != address) && (address.length() > 0)) {
                                recipientAddress = address;
                            }
                            showRecipientMenu(address, text);
                        }
                    }
                }
            }
        }
    };

    /**
     * Saves a tapped attachment when the account allows exporting files, otherwise reports that
     * exporting is not permitted.
     */
    private AttachmentView.OnAttachmentClickListener attachmentClickListener = new AttachmentView.OnAttachmentClickListener() {
        @Override
        public void onAttachmentClick(String id) {
            Activity activity = getActivity();
            if ((null != activity) && !activity.isFinishing() && isAdded()) {
                hideMoreMenu();

                // Account settings are looked up by the lower-cased account key; a missing
                // account, empty key or missing settings entry all mean no export.
                Entity account = AuthManager.getInstance().getSession().getAccount();
                AccountSettings settings;
                boolean canExport;
                if ((null != account) && (null != account.getKey()) && (account.getKey().length() > 0)
                        && (settings = (AccountSettings) ((AuthRegistry) AuthManager.getInstance().getSession())
                        .getAccountSettings().get(account.getKey().toLowerCase())) != null) {
                    canExport = settings.isEnabled(ManagedAppConfig.getInstance(activity).getExportFilesScope());
                    // On the EGood platform exporting also needs the hosting BaseActivity to have
                    // no pending authentication.
                    if (AppConstants.platform == DevicePlatform.EGood && activity instanceof BaseActivity) {
                        canExport &= !((BaseActivity) activity).isAuthRequired();
                    }
                } else {
                    canExport = false;
                }

                // Three routes: with storage permission the file goes to the default location and
                // the denied-forever flag is cleared; from Android R on without it the document
                // picker is used, which needs no permission; below R the permission is requested
                // and onRequestPermissionsResult resumes with pendingAttachmentId.
                if (canExport) {
                    pendingAttachmentId = id;
                    if (PermissionHelper.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE", activity)) {
                        SharedPreferences.Editor editor = getActivity()
                                .getSharedPreferences(permissionPrefsName, Context.MODE_PRIVATE).edit();
                        editor.putBoolean(permissionDeniedForeverKey, false);
                        editor.commit();
                        saveAttachmentToDefaultLocation(id);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        AttachmentResponse attachment = attachmentsById.get(id);
                        saveAttachmentWithPicker(attachment);
                    } else {
                        String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
                        requestPermissions(permissions, storagePermissionRequestCode);
                    }
                } else {
                    showErrorResource(R.string.uem_no_permission_export_file);
                }
            }
        }
    };

    /**
     * Receives the sender avatar as a base64 string; result code 0 with a non-empty string means
     * success.
     */
    private TaskCallback<Void, String> senderAvatarCallback = new TaskCallback<Void, String>() {
        @Override
        public void onTaskFinished(int resultCode, String avatar) {
            asyncTask = null;
            senderAvatarApiTask = null;
            // Counterpart of the increment in loadSenderAvatar, made before any view check so the
            // spinner count stays correct even after the view is gone.
            --pendingTaskCount;
            // Set on failure too, so a failed avatar is not requested again for this message.
            senderAvatarDone = true;
            if (null != rootView) {
                if ((resultCode == 0) && (null != avatar) && (avatar.length() > 0)) {
                    ImageView avatarImageView = rootView.findViewById(R.id.uem_email_details_sender_avatar);
                    if (null != avatarImageView) {
                        // The avatar is decoded to the intrinsic size of the placeholder drawable
                        // already shown; a zero width or height skips decoding and leaves the
                        // placeholder.
                        int width = avatarImageView.getDrawable().getIntrinsicWidth();
                        int height = avatarImageView.getDrawable().getIntrinsicHeight();
                        if ((height > 0) && (width > 0)) {
                            Bitmap bm = ImageUtils.decodeBase64Image(avatar, width, height, new GifDecoder());
                            if (null != bm) {
                                // Recycles the bitmap held in the view's drawing cache before the
                                // new one replaces it.
                                Bitmap previous = avatarImageView.getDrawingCache();
                                if (null != previous) {
                                    previous.recycle();
                                }
                                avatarImageView.setImageBitmap(bm);
                            }
                        }
                    }
                }
                updateProgressBar();
            }
        }

        @Override
        public void onTaskInProgress(Void value) {
        }
    };

    /**
     * Flips the attachment group between expanded and collapsed; the state lives statically in
     * AttachmentWrappingGroupView, so it also applies to messages shown later.
     */
    private WrappingGroupController.OnToggleListener attachmentGroupListener = new WrappingGroupController.OnToggleListener() {
        @Override
        public void onToggle() {
            AttachmentWrappingGroupView.toggleExpanded();
            if (attachmentGroupView != null) {
                if (AttachmentWrappingGroupView.isExpanded()) {
                    attachmentGroupView.setExpandedVisibility(View.VISIBLE);
                } else {
                    attachmentGroupView.setCollapsedVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Flips the shared recipient expanded state; expanding shows the Cc row and both groups in
     * full, collapsing hides the Cc row and shows the To group collapsed.
     */
    private WrappingGroupController.OnToggleListener recipientGroupListener = new WrappingGroupController.OnToggleListener() {
        @Override
        public void onToggle() {
            if (rootView != null) {
                RecipientWrappingGroupView.toggleExpanded();
                View ccLayout = rootView.findViewById(R.id.uem_email_details_cc_row);
                if (RecipientWrappingGroupView.isExpanded()) {
                    if (toRecipientGroupView != null) {
                        toRecipientGroupView.setExpandedVisibility(View.VISIBLE);
                    }
                    if (ccRecipientGroupView != null && ccLayout != null) {
                        ccLayout.setVisibility(View.VISIBLE);
                        ccRecipientGroupView.setExpandedVisibility(View.VISIBLE);
                    }
                } else {
                    if (toRecipientGroupView != null && ccLayout != null) {
                        ccLayout.setVisibility(View.GONE);
                        toRecipientGroupView.setCollapsedVisibility(View.VISIBLE);
                    }
                    if (ccRecipientGroupView != null && ccLayout != null) {
                        // The Cc group takes the visibility of its row, which was just set to
                        // GONE, so its collapsed form stays hidden too.
                        ccRecipientGroupView.setCollapsedVisibility(ccLayout.getVisibility());
                    }
                }
            }
        }
    };

    /**
     * Opens the composer with a single To recipient; the draft travels through the static
     * PendingMessageDetail holder and the bundle carries only the action type.
     */
    private void openComposerWithRecipient(String recipient) {
        Activity activity = getActivity();
        if (activity != null && recipient != null && recipient.length() > 0) {
            MessageDetailResponse newMessageDetailResponse = new MessageDetailResponse();
            ArrayList<AddressResponse> to = new ArrayList<>();
            to.add(new AddressResponse(recipient, null));
            newMessageDetailResponse.setTo(to);
            Bundle bundle = new Bundle();
            PendingMessageDetail.setMessageDetail(newMessageDetailResponse);
            bundle.putString("messageType", MailActionTypes.ActionType.EMPTY_WITH_RECIPIENT.getValue());
            if (!activity.isFinishing() && isAdded()) {
                Intent emailComposerIntent = new Intent(activity, EmailComposerActivityV2.class);
                emailComposerIntent.putExtra("emailDetailBundleData", bundle);
                startActivity(emailComposerIntent);
            }
        }
        // Cleared even when no composer was started, so a later menu action cannot reuse a stale
        // address.
        recipientAddress = null;
    }

    /**
     * Makes the spacer under the body exactly as tall as the navigation bar so the end of the body
     * can scroll clear of the bar; called after each page load.
     */
    private void updateBodyPaddingHeight() {
        if (null != rootView) {
            View navigationLayout = rootView.findViewById(R.id.uem_email_details_navigation_layout);
            View bodyPadding = rootView.findViewById(R.id.uem_email_details_body_scroll_padding);
            if ((null != navigationLayout) && (null != bodyPadding)) {
                bodyPadding.getLayoutParams().height = navigationLayout.getHeight();
                bodyPadding.invalidate();
            }
        }
    }

    /**
     * Turns plain text from a mailto body parameter into an HTML fragment for the composer.
     */
    private String htmlEncodeBody(String content) {
        if (content != null) {
            // Line breaks become <br> and apostrophes are written as &#39;: "a\r\nb's" becomes
            // "a<br>b&#39;s". Null input gives an empty string.
            return TextUtils.htmlEncode(content).replaceAll("\\r?\\n", "<br>").replaceAll("&apos;", "&#39;");
        }
        return "";
    }

    /**
     * Starts advanced search restricted to the current folder: the folder token becomes the
     * mailbox's folder id and the query is handed over through PendingPayloadHolder. Requires
     * currentUser to be set; without a token or account key nothing starts.
     */
    private void openAdvancedSearch() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && isAdded()) {
            if (token != null && token.length() > 0) {
                String accountKey = currentUser.getKey();
                if (accountKey != null && accountKey.length() > 0) {
                    Mailbox mailbox = new Mailbox(accountKey);
                    mailbox.setExchangeFolderId(token);
                    HashSet<Mailbox> mailboxes = new HashSet<>();
                    mailboxes.add(mailbox);
                    XmlQuery query = new XmlQuery();
                    query.getMetadata().setMailboxes(mailboxes);
                    PendingPayloadHolder.setPendingPayload(query);
                    Intent intent = new Intent(activity, AdvancedSearchActivity.class);
                    intent.putExtra("param", "AdvancedSearch");
                    // Started from the activity with request code 1005, so the activity, not this
                    // fragment, receives the search result.
                    getActivity().startActivityForResult(intent, 1005);
                }
            }
        }
    }

    /**
     * Marks the secure message expired: both action buttons are disabled and the status text and
     * lock icon turn red. The dashboard views must already be bound by onCreateView.
     */
    private void showExpiredStatus() {
        Activity activity = getActivity();
        if ((null != activity) && !activity.isFinishing() && isAdded()) {
            disableRecallButton();
            disableExtendButton();
            secureStatusText.setText(getResources().getString(R.string.secure_message_status_expired));
            secureStatusText.setTextColor(getResources().getColor(R.color.expired_red));
            lockIcon.setColorFilter(getActivity().getResources().getColor(R.color.expired_red));
        }
    }

    /**
     * Same as showExpiredStatus but with the recalled text and brown colour.
     */
    private void showRecalledStatus() {
        Activity activity = getActivity();
        if ((activity != null) && !activity.isFinishing() && isAdded()) {
            disableRecallButton();
            disableExtendButton();
            secureStatusText.setText(getResources().getString(R.string.secure_message_status_recalled));
            secureStatusText.setTextColor(getResources().getColor(R.color.recalled_brown));
            lockIcon.setColorFilter(getActivity().getResources().getColor(R.color.recalled_brown));
        }
    }

    /**
     * Explains why the warning icon is showing; Retry reloads the whole message, which resets
     * state and fetches the body and images again.
     */
    private void showImageDownloadFailDialog() {
        Activity activity = getActivity();
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.dialog);
            StringBuilder buffer = new StringBuilder();
            buffer.append(getResources().getString(R.string.uem_email_details_embedded_image_download_fail_dialog_message));
            // Appends the reason in brackets only when errorMessageForCode gives non-empty text;
            // codes it maps to "" add nothing.
            if (lastErrorCode != 0) {
                String text = errorMessageForCode(lastErrorCode);
                if ((null != text) && (text.length() > 0)) {
                    buffer.append(" (");
                    buffer.append(text);
                    buffer.append(')');
                }
            }
            builder.setMessage(buffer.toString());
            builder.setTitle(getResources().getString(R.string.uem_email_details_embedded_image_download_fail_dialog_title));
            builder.setNegativeButton(getResources().getString(R.string.uem_email_details_embedded_image_download_fail_dialog_ignore),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.setPositiveButton(getResources().getString(R.string.uem_email_details_embedded_image_download_fail_dialog_retry),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    reloadMessage(messageDetail, null);
                }
            });
            AlertDialog dlg = builder.create();
            // The warning icon disabled itself when tapped; refreshing the progress bar on
            // dismissal enables it again if failures remain.
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    updateProgressBar();
                }
            });
            if (!activity.isFinishing() && isAdded()) {
                dlg.show();
            }
        }
    }

    /**
     * Shows or hides the recall and extend buttons and switches the toggle text between its more
     * and hide forms.
     */
    private void setDashboardExpanded(boolean expanded) {
        secureActionContainer.setVisibility(expanded ? View.VISIBLE : View.GONE);
        int textId = expanded ? R.string.hide_secure_message_sent_dashboard : R.string.more_secure_message_sent_dashboard;
        moreSecureMessageButton.setText(getResources().getString(textId));
    }

    private void disableExtendButton() {
        Activity activity = getActivity();
        if ((activity != null) && !activity.isFinishing() && isAdded()) {
            extendExpiryButton.setTextColor(getResources().getColor(R.color.uem_secure_message_header_button_disabled_text));
            extendExpiryButton.setEnabled(false);
        }
    }

    private void disableRecallButton() {
        Activity activity = getActivity();
        if ((activity != null) && !activity.isFinishing() && isAdded()) {
            recallButton.setTextColor(getResources().getColor(R.color.uem_secure_message_header_button_disabled_text));
            recallButton.setEnabled(false);
        }
    }

    /**
     * Saves an attachment where the user configured or chose; a second tap while it is still
     * downloading only shows a toast.
     */
    private void saveAttachmentToDefaultLocation(String attachmentId) {
        Activity activity = getActivity();
        if (attachmentId != null && attachmentId.length() > 0) {
            AttachmentResponse attachment = attachmentsById.get(attachmentId);
            if (attachment != null) {
                if (pendingDownloads.contains(attachmentId)) {
                    ToastUtils.showToast(activity, getResources().getString(R.string.uem_download_still_downloading), false);
                } else {
                    // A new attempt clears an earlier failure so the warning icon does not stay on
                    // for it.
                    failedDownloads.remove(attachmentId);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        saveAttachmentWithPicker(attachment);
                    } else {
                        // Below Android R the auto-save folder is read from the shared settings
                        // stored under "ALL" each time, replacing any value cached in
                        // autoSaveLocation.
                        AccountSettings settings = (AccountSettings) AuthRegistry.getInstance().getAccountSettings().get("ALL");
                        if (settings != null) {
                            autoSaveLocation = settings.getString("auto_saving_location");
                        }
                        if (autoSaveLocation != null && autoSaveLocation.length() > 0) {
                            saveAttachmentToPath(autoSaveLocation, attachment);
                        } else {
                            // Without a configured folder the user picks one; the id travels in
                            // the intent so onActivityResult can resolve the attachment again.
                            Intent imageDialog = new Intent(activity, FileDialog.class);
                            imageDialog.putExtra("IxretoMessageAttachmentId", attachmentId);
                            imageDialog.putExtra("CAN_SELECT_DIR", true);
                            imageDialog.putExtra("SELECTION_MODE", 1);
                            activity.startActivityForResult(imageDialog, REQUEST_CODE_ATTACHMENT);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the previous/next bar only when the message's position in a list is known, and sets
     * the buttons and the position text.
     */
    private void updateNavigationBar() {
        if (rootView != null) {
            View navigationLayout = rootView.findViewById(R.id.uem_email_details_navigation_layout);
            if (navigationLayout != null) {
                // Index -1 means the message was not opened from a list, and messageCount 0 means
                // there is no list.
                if (messageCount > 0 && -1 != messageIndex) {
                    navigationLayout.setVisibility(View.VISIBLE);
                    NotifyingScrollView scrollView = rootView.findViewById(R.id.uem_email_details_navigation_scrollview);
                    if (scrollView != null) {
                        if (navigationScrollListener == null) {
                            navigationScrollListener = new NavigationScrollListener(rootView, navigationLayout);
                        }
                        scrollView.setOnScrollChangedListener(navigationScrollListener);
                    }
                    View backButton = navigationLayout.findViewById(R.id.uem_email_details_navigation_back_button);
                    navigationBackButton = backButton;
                    if (backButton != null) {
                        // First message: back is disabled; last message: next is disabled. Both
                        // set a listener only when enabled.
                        if (messageIndex <= 0) {
                            backButton.setEnabled(false);
                        } else {
                            backButton.setOnClickListener(clickHandler);
                            navigationBackButton.setEnabled(true);
                        }
                    }
                    View nextButton = navigationLayout.findViewById(R.id.uem_email_details_navigation_next_button);
                    navigationNextButton = nextButton;
                    if (nextButton != null) {
                        if (messageIndex >= messageCount - 1) {
                            nextButton.setEnabled(false);
                        } else {
                            nextButton.setOnClickListener(clickHandler);
                            navigationNextButton.setEnabled(true);
                        }
                    }
                    TextView indexView = navigationLayout.findViewById(R.id.uem_email_details_navigation_message_index_textview);
                    if (indexView != null) {
                        // Shows a 1-based position, e.g. index 2 in a list of 7 reads 3, the
                        // separator string, then 7.
                        indexView.setText("" + (messageIndex + 1) + " "
                                + getResources().getString(R.string.uem_email_navigation_range_separator) + " " + messageCount);
                    }
                    TextView titleView = navigationLayout.findViewById(R.id.uem_email_details_navigation_message_list_title_textview);
                    if (titleView != null) {
                        titleView.setText(listTitle != null ? listTitle : "");
                    }
                } else {
                    navigationLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Downloads the message as an EML file and opens the composer with it attached; the loading
     * overlay and disabled menu items stay until the composer starts or the download fails.
     */
    private void forwardAsAttachment() {
        final Activity activity = getActivity();
        if ((activity != null) && !activity.isFinishing() && isAdded()) {
            setLoadingVisible(true);
            setMenuItemEnabled(R.id.action_reply, false);
            setMenuItemEnabled(R.id.action_options, false);
            setMenuItemEnabled(R.id.action_report_one_button, false);

            if (messageId != null && !messageId.isEmpty() && messageDetail != null) {
                String id = messageId;
                String subject = messageDetail.getSubject();
                // The subject is sanitized and cut to 123 characters so that with ".eml" the file
                // name has at most 127; an empty subject becomes "<no subject>".
                String filename = TokenReplacer.sanitizeAndTruncate(
                        (subject == null || subject.isEmpty()) ? "<no subject>" : subject, 123) + ".eml";

                TaskCallback<Void, String> callback = new TaskCallback<Void, String>() {
                    @Override
                    public void onTaskFinished(int result, String filePath) {
                        // A true return from handleApiError is treated as success here.
                        boolean handled = ApiErrorHandler.handleApiError(activity, result);
                        if (handled) {
                            if (filePath != null) {
                                emlPath = filePath;
                                // emlPath is stored before the existence check so onDestroyView
                                // can delete it either way.
                                if (new File(filePath).exists()) {
                                    composeFromMessage(REPLY_TYPE_FORWARD_ATTACHMENT);
                                }
                            } else {
                                logger.error("File path is null after Download eml.", logTag);
                                setLoadingVisible(false);
                                setMenuItemEnabled(R.id.action_reply, true);
                                setMenuItemEnabled(R.id.action_options, true);
                                // The one-button report item is re-enabled only outside Sent Items
                                // and when managed-sender blocking is allowed.
                                setMenuItemEnabled(R.id.action_report_one_button,
                                        !listTitle.equals(getResources().getString(R.string.uem_sent_items_title))
                                        && AuthRegistry.getInstance().isAllowed("Gateway.Block.ManagedSenders"));
                                MessageAlertDialog.showResMessage(activity, R.string.error_general);
                            }
                        } else {
                            logger.error("Failed in download eml: " + result, logTag);
                            setLoadingVisible(false);
                            setMenuItemEnabled(R.id.action_reply, true);
                            setMenuItemEnabled(R.id.action_options, true);
                            setMenuItemEnabled(R.id.action_report_one_button,
                                    !listTitle.equals(getResources().getString(R.string.uem_sent_items_title))
                                    && AuthRegistry.getInstance().isAllowed("Gateway.Block.ManagedSenders"));
                        }
                    }

                    @Override
                    public void onTaskInProgress(Void value) {
                    }
                };
                // The task id is kept so onDestroyView can cancel a download still running.
                downloadEmlTaskId = TaskManager.getInstance().submitTask(new DownloadMessageEmlTask(activity, id, filename), callback);
            }
        }
    }

    /**
     * Rebuilds the To and Cc rows from the current message; the group controllers are cleared
     * first so toggles reach only the new rows.
     */
    private void buildRecipientRows() {
        toRecipientGroupView = null;
        ccRecipientGroupView = null;
        Activity activity = getActivity();
        if (rootView != null && activity != null && !activity.isFinishing() && isAdded() && messageDetail != null) {
            List<AddressResponse> to = messageDetail.getTo();
            View ccRow = rootView.findViewById(R.id.uem_email_details_cc_row);
            ViewGroup ccLayout;
            int ccCount;
            // Cc is built before To because the To group is given the Cc count as its initial
            // count; e.g. three Cc addresses give the To group an initial count of 3.
            if (ccRow != null && (ccLayout = (ViewGroup) ccRow.findViewById(R.id.uem_email_details_cc)) != null) {
                ccLayout.removeAllViews();
                List<AddressResponse> cc = messageDetail.getCc();
                if (cc != null) {
                    ccCount = cc.size();
                    if (ccCount > 0) {
                        // With no To recipients the Cc group carries the expand toggle itself and
                        // its row is always shown.
                        boolean noToRecipients = !(to != null && to.size() > 0);
                        ccRecipientGroupView = new WrappingGroupController(activity, noToRecipients ? recipientGroupListener : null);
                        ccRecipientGroupView.setTitle(new EmailFullViewRowTitle(activity, R.string.uem_email_details_cc, -1));
                        ccRecipientGroupView.setInitialCount(0);
                        if (RecipientWrappingGroupView.isExpanded()) {
                            ccRecipientGroupView.setExpandedVisibility(View.GONE);
                        } else {
                            ccRecipientGroupView.setCollapsedVisibility(View.GONE);
                        }
                        RecipientWrappingGroupView wrapper = new RecipientWrappingGroupView(activity, ccRecipientGroupView);
                        ccRecipientGroupView.setWrappingView(wrapper, noToRecipients);
                        ccLayout.addView(wrapper, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        // When collapsed and there are To recipients, the Cc row is hidden until
                        // the To toggle expands it.
                        if (!RecipientWrappingGroupView.isExpanded() && !noToRecipients) {
                            ccRow.setVisibility(View.GONE);
                        } else {
                            ccRow.setVisibility(View.VISIBLE);
                        }
                        // The row visibility is passed on so the items start hidden whenever the
                        // row is.
                        ccRecipientGroupView.setItems(buildRecipientViews(activity, cc), ccRow.getVisibility());
                    } else {
                        ccRow.setVisibility(View.GONE);
                    }
                } else {
                    ccCount = 0;
                    ccRow.setVisibility(View.GONE);
                }
            } else {
                ccCount = 0;
            }

            // The To row appears only when there is at least one To address.
            View toRow = rootView.findViewById(R.id.uem_email_details_to_row);
            if (toRow != null) {
                ViewGroup toLayout = toRow.findViewById(R.id.uem_email_details_to);
                if (toLayout != null) {
                    toLayout.removeAllViews();
                    if (to != null && to.size() > 0) {
                        toRecipientGroupView = new WrappingGroupController(activity, recipientGroupListener);
                        toRecipientGroupView.setTitle(new EmailFullViewRowTitle(activity, R.string.uem_email_details_to, -1));
                        toRecipientGroupView.setInitialCount(ccCount);
                        if (RecipientWrappingGroupView.isExpanded()) {
                            toRecipientGroupView.setExpandedVisibility(View.GONE);
                        } else {
                            toRecipientGroupView.setCollapsedVisibility(View.GONE);
                        }
                        RecipientWrappingGroupView wrapper = new RecipientWrappingGroupView(activity, toRecipientGroupView);
                        toRecipientGroupView.setWrappingView(wrapper, true);
                        toLayout.addView(wrapper, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        toRow.setVisibility(View.VISIBLE);
                        toRecipientGroupView.setItems(buildRecipientViews(activity, to), 0);
                    } else {
                        toRow.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    private void enableExtendButton() {
        Activity activity = getActivity();
        if ((activity != null) && !activity.isFinishing() && isAdded()) {
            extendExpiryButton.setTextColor(getResources().getColor(R.color.uem_secure_message_header_button_text));
            extendExpiryButton.setEnabled(true);
        }
    }

    /**
     * Builds the secure message dashboard when the message is a CCM message and CCM is allowed,
     * otherwise hides it. The views bound in onCreateView must exist. Listeners are set again on
     * each call, so calling it after a status change is how the dashboard is refreshed.
     */
    private void updateSecureMessageDashboard() {
        if (messageDetail != null && messageDetail.isCcm() && ccmAllowed) {
            secureTable.removeAllViews();
            TableRow header = (TableRow) getActivity().getLayoutInflater()
                    .inflate(R.layout.recipient_table_header_secure_message, null);
            secureTable.addView(header);
            // Status checks run in priority order: recalled, then expired, then no expiry date,
            // then no maximum expiry. The last two only disable extending; no branch here
            // re-enables a button.
            if (messageDetail.getUserStatus().isRecalled()) {
                showRecalledStatus();
            } else if (messageDetail.getUserStatus().isExpired()) {
                showExpiredStatus();
            } else if (TextUtils.isEmpty(messageDetail.getUserStatus().getExpiryDate())) {
                disableExtendButton();
            } else if (messageDetail.getAllowedActions() == null
                    || TextUtils.isEmpty(messageDetail.getAllowedActions().getMaxExpiryDate())) {
                disableExtendButton();
            }
            // The recall dialog is created on first use and reused afterwards.
            recallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (recallDialog == null) {
                        recallDialog = createRecallDialog();
                    }
                    recallDialog.show();
                }
            });
            // Tapping the recipient table shows the first user policy tag in words; it assumes the
            // message has at least one tag.
            secureTable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PolicyContext formatter = new PolicyContext(getActivity());
                    MessageAlertDialog.showMessage(getActivity(),
                            formatter.formatUserPolicy((UserPolicyTag) messageDetail.getUserPolicyTags().get(0)));
                }
            });
            extendExpiryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showExpiryDatePicker();
                }
            });
            secureDashboardContainer.setVisibility(View.VISIBLE);
            // Applies the static expanded state, so the dashboard opens as it was left on the
            // previous message.
            setDashboardExpanded(expandedDashboard);
            moreSecureMessageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The toggle writes the static field, affecting messages opened later as well.
                    expandedDashboard = !expandedDashboard;
                    setDashboardExpanded(expandedDashboard);
                }
            });
            // One table row per recipient status, added under the header row inflated above.
            if (messageDetail.getRecipientsStatus() != null && !messageDetail.getRecipientsStatus().isEmpty()) {
                int size = messageDetail.getRecipientsStatus().size();
                for (int index = 0; index < size; index++) {
                    RecipientsStatus status = (RecipientsStatus) messageDetail.getRecipientsStatus().get(index);
                    TableRow row = (TableRow) getActivity().getLayoutInflater()
                            .inflate(R.layout.recipient_table_row_secure_message, null);
                    if (row != null && status != null) {
                        TextView recipientView = (HeuveticRomanTextView) row.findViewById(R.id.recipient_secure_message_dashboard);
                        ImageView readReceiptView = row.findViewById(R.id.read_receipt_secure_message_dashboard);
                        ImageView expiredView = row.findViewById(R.id.expired_secure_message_dashboard);
                        TextView expiryDateView = (HeuveticRomanTextView) row.findViewById(R.id.expiry_date_secure_message_dashboard);
                        String displayName = status.getDisplayName();
                        // Rows show "Name <address>" when both exist, else just the address; if
                        // neither exists the row keeps its layout text.
                        if (displayName != null && displayName.length() > 0) {
                            if (status.getEmailAddress() != null && status.getEmailAddress().length() > 0) {
                                displayName = displayName + " <" + status.getEmailAddress() + ">";
                            }
                        } else {
                            displayName = status.getEmailAddress();
                        }
                        if (displayName != null && displayName.length() > 0) {
                            recipientView.setText(displayName);
                        }
                        if (status.isUnread()) {
                            readReceiptView.setImageResource(R.drawable.sm_dash);
                            readReceiptView.setContentDescription("Recipient Status: Unread");
                        } else {
                            readReceiptView.setImageResource(R.drawable.sm_tick);
                            readReceiptView.setContentDescription("Recipient Status: Read");
                        }
                        if (status.isRecalled()) {
                            expiredView.setImageResource(R.drawable.sm_recalled);
                            expiredView.setContentDescription("Recipient Status: Recalled");
                        } else if (status.isExpired()) {
                            expiredView.setImageResource(R.drawable.sm_cross);
                            expiredView.setContentDescription("Recipient Status: Expired");
                        } else {
                            expiredView.setContentDescription("Recipient Status: Active");
                        }
                        String expiryDate = status.getExpiryDate();
                        // Recalled recipients show the placeholder instead of an expiry date.
                        if (!TextUtils.isEmpty(expiryDate) && !status.isRecalled()) {
                            expiryDateView.setText(DateUtils.formatRelativeString(getActivity(), expiryDate,
                                    DateUtils.DateDisplayMode.EAsRegularDate, false));
                        } else {
                            expiryDateView.setText(getResources().getString(R.string.empty_expiry_date_secure_message_dashboard));
                        }
                        row.setTag(status);
                        secureTable.addView(row);
                    }
                }
            } else {
                // With no recipient statuses there is nothing to show or extend, so the table is
                // hidden and extending disabled.
                secureTable.setVisibility(View.GONE);
                disableExtendButton();
            }
        } else {
            secureDashboardContainer.setVisibility(View.GONE);
        }
    }

    private void enableRecallButton() {
        Activity activity = getActivity();
        if ((activity != null) && !activity.isFinishing() && isAdded()) {
            recallButton.setTextColor(getResources().getColor(R.color.uem_secure_message_header_button_text));
            recallButton.setEnabled(true);
        }
    }

    /**
     * Handles the result of an expiry extension: on success the new date is written to every
     * recipient and the next earliest date is computed; on failure the extend button, disabled
     * when the request was sent, is enabled again.
     */
    private void onExpiryExtended(String date, int resultCode) {
        if (handleActionResult(resultCode)) {
            Log.d(TAG, "message date extended successfully");
            Log.d(TAG, "date " + date);
            Log.d(TAG, "formatted date " + DateUtils.formatRelativeString(getActivity(), date,
                    DateUtils.DateDisplayMode.EAsRegularDate, false));
            for (RecipientsStatus rs : messageDetail.getRecipientsStatus()) {
                rs.setExpiryDate(date);
            }
            Date newExpiryDate = DateUtils.parseIsoUtc(date);
            String maxExpiry = messageDetail.getAllowedActions().getMaxExpiryDate();
            Date maxExpiryDate;
            // Extending stays possible only while the maximum lies after the new date; otherwise
            // the maximum is cleared so the refreshed dashboard disables extending.
            if (!TextUtils.isEmpty(maxExpiry)) {
                maxExpiryDate = DateUtils.parseIsoWithOffset(maxExpiry);
                if (maxExpiryDate.compareTo(newExpiryDate) > 0) {
                    enableExtendButton();
                } else {
                    messageDetail.getAllowedActions().setMaxExpiryDate(null);
                }
            } else {
                maxExpiryDate = null;
            }
            // the next possible expiry date is one day after the new one, capped at the maximum
            Date nextDay = new Date(newExpiryDate.getTime() + 86400000L);
            // Example: new expiry at the end of day D and maximum at D+10 gives earliest D+1; a
            // maximum half a day after the new expiry is earlier than the next day, so the maximum
            // itself becomes the earliest date.
            Date earliestNewExpiryDate = (maxExpiryDate == null || maxExpiryDate.compareTo(nextDay) >= 0) ? nextDay : maxExpiryDate;
            // Dropped so the next showExpiryDatePicker builds a picker with the new minimum date.
            expiryDatePicker = null;
            String earliest = DateUtils.formatIsoWithOffset(earliestNewExpiryDate);
            messageDetail.getAllowedActions().setEarliestNewExpiryDatePossible(earliest);
            updateSecureMessageDashboard();
        } else {
            enableExtendButton();
        }
    }

    /**
     * Shows the bar that lets the user load blocked images; called from shouldInterceptRequest,
     * which runs off the UI thread, so the view work is posted to rootView.
     */
    private void showLoadImagesOverride() {
        // only one Runnable may be posted until the WebView has loaded
        if (!overridePostScheduled) {
            if (null != rootView) {
                overridePostScheduled = true;
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != rootView) {
                            View loadImagesOverride = rootView.findViewById(R.id.uem_email_details_load_images_override);
                            TextView onHoldReasonView = rootView.findViewById(R.id.uem_email_details_on_hold_reason);
                            if (null != loadImagesOverride) {
                                loadImagesOverride.setVisibility(View.VISIBLE);
                                // Pixel padding values; when the on-hold reason bar is also
                                // visible the two bars share a reduced gap.
                                if ((null != onHoldReasonView) && (onHoldReasonView.getVisibility() == View.VISIBLE)) {
                                    // asymmetric padding separates the two top bars
                                    loadImagesOverride.setPadding(8, 4, 8, 8);
                                    onHoldReasonView.setPadding(8, 8, 8, 4);
                                } else {
                                    loadImagesOverride.setPadding(8, 8, 8, 8);
                                }
                                loadImagesOverride.setOnClickListener(clickHandler);
                                loadImagesOverride.setEnabled(true);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Requests the sender avatar only after all downloads and body requests have finished, so the
     * avatar is fetched last; it is called from several completion points and runs once per
     * message.
     */
    private void loadSenderAvatar() {
        if ((pendingDownloads.size() <= 0) && (pendingTaskCount <= 0) && (null == asyncTask) && !senderAvatarDone) {
            Activity activity = getActivity();
            if ((null != rootView) && (null != messageDetail) && (activity != null) && !activity.isFinishing() && isAdded()) {
                String address = messageDetail.getBestFromEmailAddressString();
                if ((pendingTaskCount <= 0) && (null != address) && (address.length() > 0)) {
                    senderAvatarApiTask = new RetrieveEmailSenderAvatarApiCallTask(activity, address);
                    senderAvatarTaskId = TaskManager.getInstance().submitTask(senderAvatarApiTask, senderAvatarCallback);
                    ++pendingTaskCount;
                }
            }
        }
    }

    /**
     * Shows a dialog of address actions: copy always, new message when composing is allowed, and
     * blocking the address or its domain only for a blockable sender with the matching permission.
     */
    private void showRecipientMenu(String address, String name) {
        Activity activity = getActivity();
        if (null != activity) {
            AuthRegistry registry = AuthRegistry.getInstance();
            boolean canCompose = registry.isAllowed("Gateway.Email.Compose");
            boolean isBlockable = isBlockableSender(address);
            boolean canBlockAddress = isBlockable && registry.isAllowed("Gateway.Block.Address");
            boolean canBlockDomain = isBlockable && registry.isAllowed("Gateway.Block.Domain");

            if (!activity.isFinishing() && isAdded()) {
                List<String> options = new ArrayList<>();
                options.add(getString(R.string.uem_email_details_recipient_menu_copy));
                if (canCompose) {
                    options.add(getString(R.string.uem_composer_header_new_message));
                }
                if (isBlockable) {
                    if (canBlockAddress) {
                        options.add(getString(R.string.uem_email_details_recipient_menu_block_sender));
                    }
                    if (canBlockDomain) {
                        options.add(getString(R.string.uem_email_details_recipient_menu_block_domain));
                    }
                }
                // The labels are captured in an array so the click can map the chosen index back
                // to its label.
                final String[] items = options.toArray(new String[options.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(true).setTitle(address).setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // items are optional, so the action is chosen by the selected label
                        String selected = items[which];
                        if (selected.equals(getString(R.string.uem_email_details_recipient_menu_copy))) {
                            copyAddressToClipboard();
                        } else if (selected.equals(getString(R.string.uem_composer_header_new_message))) {
                            composeToRecipient();
                        } else if (selected.equals(getString(R.string.uem_email_details_recipient_menu_block_sender))) {
                            blockSenderConfirm();
                        } else if (selected.equals(getString(R.string.uem_email_details_recipient_menu_block_domain))) {
                            blockDomainConfirm();
                        }
                    }
                });
                // show() creates its own dialog, so the dialog built by create() is not the one
                // displayed.
                builder.create();
                builder.show();
            }
        }
    }

    /**
     * Builds the recall confirmation; the positive button disables recall at once and submits
     * RecallSecureMessageTask, whose result goes to onRecallFinished.
     */
    private AlertDialog createRecallDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialog);
        builder.setMessage(getResources().getString(R.string.recall_message_dialog_content)).setCancelable(false);
        builder.setTitle(R.string.recall_message_dialog_title);
        builder.setNegativeButton(R.string.recall_message_dialog_negative_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.recall_message_dialog_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "recalling");
                onRecallStarted();
                TaskCallback<Void, Void> callback = new TaskCallback<Void, Void>() {
                    @Override
                    public void onTaskFinished(int resultCode, Void value) {
                        onRecallFinished(resultCode);
                        recallTask = null;
                    }

                    @Override
                    public void onTaskInProgress(Void value) {
                    }
                };
                // The task is built from the session account and the current message id at the
                // moment of confirmation.
                recallTask = new RecallSecureMessageTask(getActivity(),
                        AuthManager.getInstance().getSession().getAccount(), messageDetail.getId());
                recallTaskId = TaskManager.getInstance().submitTask(recallTask, callback);
            }
        });
        return builder.create();
    }

    /**
     * Shows the reply popup anchored on the toolbar reply item; each entry is visible only with
     * its compose permission, and forward as attachment uses the forward permission.
     */
    private void showReplyPopup() {
        Activity activity = getActivity();
        if ((null != activity) && !activity.isFinishing() && isAdded()) {
            View anchor = getActivity().findViewById(R.id.action_reply);
            if (anchor != null) {
                DebouncedPopupMenu popup = new DebouncedPopupMenu(activity, anchor, R.menu.reply_popup, this);
                popup.showMenu();
                popup.setItemVisible(R.id.msa_id_email_details_reply_reply,
                        AuthRegistry.getInstance().isAllowed("Gateway.Email.Compose.Reply"));
                popup.setItemVisible(R.id.msa_id_email_details_reply_replyall,
                        AuthRegistry.getInstance().isAllowed("Gateway.Email.Compose.ReplyAll"));
                popup.setItemVisible(R.id.msa_id_email_details_reply_forward,
                        AuthRegistry.getInstance().isAllowed("Gateway.Email.Compose.Forward"));
                popup.setItemVisible(R.id.msa_id_email_details_reply_forward_as_attachment,
                        AuthRegistry.getInstance().isAllowed("Gateway.Email.Compose.Forward"));
            }
        }
    }

    /**
     * Finds the attachment a cid: reference points at, accepting a stored content id with or
     * without angle brackets; e.g. "img1" matches "img1" or "<img1>".
     */
    private AttachmentResponse findAttachmentByContentId(String contentId) {
        if (contentId != null && contentId.length() > 0 && messageDetail != null) {
            List<AttachmentResponse> attachments = messageDetail.getAttachments();
            if (attachments != null) {
                for (AttachmentResponse attachment : attachments) {
                    if (contentId.equals(attachment.getContentId())
                            || ("<" + contentId + ">").equals(attachment.getContentId())) {
                        return attachment;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Linear search by attachment id that stops at the first match; messageDetail must be set.
     */
    private AttachmentResponse findAttachmentById(String id) {
        AttachmentResponse found = null;
        if (id != null && id.length() > 0) {
            List<AttachmentResponse> attachments = messageDetail.getAttachments();
            if (attachments != null) {
                Iterator<AttachmentResponse> iterator = attachments.iterator();
                while (found == null && iterator.hasNext()) {
                    AttachmentResponse attachment = iterator.next();
                    if (attachment != null && id.equals(attachment.getId())) {
                        found = attachment;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Returns the attachments shown inline: flagged as embedded and actually referenced by a cid:
     * in the HTML body. An embedded attachment the body never references stays in the attachment
     * list.
     */
    private List<AttachmentResponse> getEmbeddedAttachments() {
        List<AttachmentResponse> inline = new ArrayList<>();
        List<AttachmentResponse> attachments = messageDetail.getAttachments();
        String body = messageDetail.getHtmlBody();
        if (body != null) {
            for (AttachmentResponse attachment : attachments) {
                if (attachment.isEmbedded() && containsCidReference(body, attachment.getContentId())) {
                    inline.add(attachment);
                }
            }
        }
        return inline;
    }

    /**
     * Opens the composer prefilled from a mailto link when composing is allowed, otherwise shows
     * the composer error dialog.
     */
    private void composeFromMailTo(String url) {
        if (AuthRegistry.getInstance().isAllowed("Gateway.Email.Compose")) {
            MessageDetailResponse prefilledMessageDetail = new MessageDetailResponse();
            // Splits at the first '?' only, e.g. "mailto:ann,bob?subject=Hi%20there" gives
            // "ann,bob" and "subject=Hi%20there".
            String[] parts = url.replaceFirst("mailto:", "").split("\\?", 2);
            try {
                if (1 <= parts.length) {
                    // The To part is split on commas without URL decoding, unlike cc, bcc, subject
                    // and body.
                    String[] addresses = parts[0].split(",");
                    ArrayList<AddressResponse> toList = new ArrayList<>();
                    for (String address : addresses) {
                        toList.add(new AddressResponse(address, null));
                    }
                    prefilledMessageDetail.setTo(toList);
                }
                if (2 <= parts.length) {
                    String[] params = parts[1].split("&");
                    if (1 <= params.length) {
                        for (int index = 0; index < params.length; index++) {
                            // Only exact name=value pairs are used: "subject=a=b" splits into
                            // three parts and "subject=" into one, and both are skipped.
                            String[] keyValue = params[index].split("=");
                            if (2 == keyValue.length) {
                                String key = keyValue[0];
                                if (key.equals("bcc")) {
                                    // URLDecoder also turns '+' into a space, so "cc=ann%2Cbob"
                                    // gives two addresses.
                                    String[] addresses = URLDecoder.decode(keyValue[1], "UTF-8").split(",");
                                    ArrayList<AddressResponse> bccList = new ArrayList<>();
                                    for (String address : addresses) {
                                        bccList.add(new AddressResponse(address, null));
                                    }
                                    prefilledMessageDetail.setBcc(bccList);
                                }
                                if (key.equals("cc")) {
                                    String[] addresses = URLDecoder.decode(keyValue[1], "UTF-8").split(",");
                                    ArrayList<AddressResponse> ccList = new ArrayList<>();
                                    for (String address : addresses) {
                                        ccList.add(new AddressResponse(address, null));
                                    }
                                    prefilledMessageDetail.setCc(ccList);
                                }
                                if (key.equals("subject")) {
                                    prefilledMessageDetail.setSubject(URLDecoder.decode(keyValue[1], "UTF-8"));
                                }
                                if (key.equals("body")) {
                                    String body = URLDecoder.decode(keyValue[1], "UTF-8");
                                    if (body != null && !body.isEmpty()) {
                                        prefilledMessageDetail.setHtmlBody(htmlEncodeBody(body));
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Unsupported encoding mail to");
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Invalid escape in mail to");
            }
            // Also reached after a bad escape sequence; fields parsed before the error are kept
            // and the composer still opens.
            composeMailTo(prefilledMessageDetail);
        } else {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                MessageAlertDialog.showResMessageWithButton(getActivity(), R.string.msa_error_composer, R.string.uem_alert, R.string.uem_ok);
            }
        }
    }

    /**
     * The three hide helpers only hide their inline menu view and do nothing when the view is
     * gone.
     */
    private void hideFolderMenu() {
        if (null != rootView) {
            View menu = rootView.findViewById(R.id.uem_email_details_folder_menu);
            if (null != menu) {
                menu.setVisibility(View.GONE);
            }
        }
    }

    private void hideRecipientMenu() {
        if (null != rootView) {
            View menu = rootView.findViewById(R.id.uem_email_details_recipient_menu);
            if (null != menu) {
                menu.setVisibility(View.GONE);
            }
        }
    }

    private void hideReplyMenu() {
        if (null != rootView) {
            View menu = rootView.findViewById(R.id.uem_email_details_reply_menu);
            if (null != menu) {
                menu.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps a task result code to user text for the image failure dialog.
     */
    private String errorMessageForCode(int result) {
        switch (result) {
            // Codes in this group yield an empty string, so no bracketed reason is added for them.
            case 0:
            case 4:
            case 5:
            case 12:
            case 23:
            case 26:
            case 27:
                return "";
            case 1:
            case 34:
                return getResources().getString(R.string.error_no_connection);
            case 9:
                return getResources().getString(R.string.error_connection_timeout);
            case 10:
                return getResources().getString(R.string.error_connection_general);
            case 14:
                return getResources().getString(R.string.error_wrong_date);
            case 15:
            case 16:
                return getResources().getString(R.string.error_invalid_email);
            case 20:
                return getResources().getString(R.string.error_invalid_ip);
            case 22:
                return getResources().getString(R.string.uem_download_error);
            case 35:
                return getResources().getString(R.string.error_binding_not_found);
            case 40:
                return getResources().getString(R.string.error_expired_message);
            // Any code not listed falls back to the general error text.
            default:
                return getResources().getString(R.string.error_general);
        }
    }

    /**
     * Addresses without an email address get no view.
     */
    private List<View> buildRecipientViews(Context context, List<AddressResponse> addresses) {
        List<View> views = new ArrayList<>();
        for (AddressResponse address : addresses) {
            String emailAddress = address.getEmailAddress();
            if (emailAddress != null && emailAddress.length() > 0) {
                views.add(new RecipientView(context, emailAddress, address.getDisplayableName(), recipientClickListener));
            }
        }
        return views;
    }

    /**
     * Disabling first prevents a second recall while the request is running.
     */
    private void onRecallStarted() {
        disableRecallButton();
    }

    /**
     * On success the user status and every recipient status are marked recalled and the dashboard
     * rebuilt; on failure recall is enabled again.
     */
    private void onRecallFinished(int resultCode) {
        if (handleActionResult(resultCode)) {
            showRecalledStatus();
            messageDetail.getUserStatus().setIsRecalled(true);
            for (RecipientsStatus status : messageDetail.getRecipientsStatus()) {
                status.setIsRecalled(true);
            }
            updateSecureMessageDashboard();
            FragmentActivity activity = getActivity();
            // On tablets the sent list shown beside the message is refreshed to reflect the
            // recall.
            if (activity instanceof MainActivity && DeviceInfo.getInstance().isTablet()) {
                ((MainActivity) activity).refreshSentItems();
            }
        } else {
            enableRecallButton();
        }
    }

    /**
     * Block results only go through the error handling; success shows nothing.
     */
    private void onManagedSenderFinished(int resultCode) {
        handleActionResult(resultCode);
    }

    /**
     * Lets images load: the flag is set first so the reload that follows serves cid: images.
     */
    private void hideLoadImagesOverride() {
        loadImages = true;
        if (null != rootView) {
            View loadImagesOverride = rootView.findViewById(R.id.uem_email_details_load_images_override);
            if (null != loadImagesOverride) {
                loadImagesOverride.setVisibility(View.GONE);
                loadImagesOverride.setEnabled(true);
                TextView onHoldReasonView = rootView.findViewById(R.id.uem_email_details_on_hold_reason);
                // With the load-images bar gone, the on-hold reason bar gets even padding back.
                if ((null != onHoldReasonView) && (onHoldReasonView.getVisibility() == View.VISIBLE)) {
                    onHoldReasonView.setPadding(8, 8, 8, 8);
                }
            }
            // the WebView has to be reloaded for the images to be shown
            rootView.post(new HtmlBodyUpdateRunnable());
        }
    }

    /**
     * Adds the sender's address to the blocked senders with email address scope.
     */
    private void blockSender(String address) {
        Activity activity = getActivity();
        if ((activity != null) && !activity.isFinishing() && messageDetail != null && isAdded()
                && address != null && address.length() > 0) {
            Set<String> addresses = new HashSet<>();
            addresses.add(address);
            TaskCallback<Void, Void> callback = new TaskCallback<Void, Void>() {
                @Override
                public void onTaskFinished(int result, Void value) {
                    onManagedSenderFinished(result);
                }

                @Override
                public void onTaskInProgress(Void value) {
                }
            };
            // A one-element set; the task id is kept so onDestroyView can cancel it.
            managedSenderTask = new OnHoldBulkRejectTask(activity, JSONAddManagedSenderRequest.EManagementScope.EEmailAddress, null, addresses);
            managedSenderTaskId = TaskManager.getInstance().submitTask(managedSenderTask, callback);
        }
    }

    /**
     * Sends the same whole address as blockSender, but with the domain scope.
     */
    private void blockDomain(String address) {
        Activity activity = getActivity();
        if ((activity != null) && !activity.isFinishing() && messageDetail != null && isAdded()
                && address != null && address.length() > 0) {
            Set<String> addresses = new HashSet<>();
            addresses.add(address);
            TaskCallback<Void, Void> callback = new TaskCallback<Void, Void>() {
                @Override
                public void onTaskFinished(int result, Void value) {
                    onManagedSenderFinished(result);
                }

                @Override
                public void onTaskInProgress(Void value) {
                }
            };
            managedSenderTask = new OnHoldBulkRejectTask(activity, JSONAddManagedSenderRequest.EManagementScope.EEMailDomain, null, addresses);
            managedSenderTaskId = TaskManager.getInstance().submitTask(managedSenderTask, callback);
        }
    }

    /**
     * Clears per-message state before a message is shown: cancels the body, avatar and save tasks,
     * zeroes counters and clears pending and failed downloads. Running embedded-image tasks are
     * not cancelled here, so queuedDownloads keeps just their ids and their late callbacks still
     * find them.
     */
    private void resetState() {
        if (messageLoadTaskId != null) {
            TaskManager.getInstance().cancelTask(messageLoadTaskId);
            messageLoadTask = null;
            messageLoadTaskId = null;
        }
        messageLoadFailed = false;
        if (senderAvatarTaskId != null) {
            TaskManager.getInstance().cancelTask(senderAvatarTaskId);
            senderAvatarApiTask = null;
            senderAvatarTaskId = null;
        }
        senderAvatarDone = false;
        bodyLoading = false;
        pendingTaskCount = 0;
        pendingDownloads.clear();
        // Save tasks are cancelled through their instance ids; the map is cleared afterwards.
        Iterator<BaseActivityTask<Void, Pair<String, Pair<String, Uri>>>> iterator = attachmentTasks.values().iterator();
        while (iterator.hasNext()) {
            AsyncTaskBase task = iterator.next();
            if (task != null) {
                TaskManager.getInstance().cancelTask(task.getInstanceId());
            }
        }
        attachmentTasks.clear();
        failedDownloads.clear();
        // Retry counts restart at zero for the next message.
        synchronized (pendingDownloads) {
            // Ids whose download has ended may be submitted again for the reloaded body.
            queuedDownloads.retainAll(downloadTaskIds.keySet());
            downloadRetryCounts.clear();
        }
        attachmentsById.clear();
        lastErrorCode = 0;
    }

    /**
     * Reads the current account from the session; the context argument is not needed.
     */
    private void saveCurrentUser(Context context) {
        currentUser = AuthManager.getInstance().getSession().getAccount();
    }

    /**
     * Opens the composer for reply, reply all or forward; only a full message is passed, through
     * the static PendingMessageDetail holder.
     */
    private void composeFromMessage(String messageType) {
        setMenuItemEnabled(R.id.action_reply, false);
        setMenuItemEnabled(R.id.action_options, false);
        setMenuItemEnabled(R.id.action_report_one_button, false);
        // For a message that is not full, the menu items stay disabled.
        if (messageDetail != null && messageDetail.isFullMessage()) {
            Bundle bundle = new Bundle();
            PendingMessageDetail.setMessageDetail(messageDetail);
            bundle.putString("messageType", messageType);
            bundle.putString("eml_path", emlPath);
            Activity activity = getActivity();
            if ((null != activity) && !activity.isFinishing() && isAdded()) {
                Intent emailComposerIntent = new Intent(activity, EmailComposerActivityV2.class);
                bundle.putString("composerToolbarTitle", messageType);
                emailComposerIntent.putExtra("emailDetailBundleData", bundle);
                startActivity(emailComposerIntent);
            }
            // The menu items and loading overlay are restored right after the composer starts,
            // also closing the state set by forwardAsAttachment.
            setLoadingVisible(false);
            setMenuItemEnabled(R.id.action_reply, true);
            setMenuItemEnabled(R.id.action_options, true);
            setMenuItemEnabled(R.id.action_report_one_button,
                    !listTitle.equals(getResources().getString(R.string.uem_sent_items_title))
                    && AuthRegistry.getInstance().isAllowed("Gateway.Block.ManagedSenders"));
        }
    }

    /**
     * Starts the composer with an empty bundle for a new message.
     */
    private void composeNewMessage() {
        Activity activity = getActivity();
        if ((null != activity) && !activity.isFinishing() && isAdded()) {
            Intent emailComposerIntent = new Intent(activity, EmailComposerActivityV2.class);
            emailComposerIntent.putExtra("emailDetailBundleData", new Bundle());
            startActivity(emailComposerIntent);
        }
    }

    /**
     * The prefilled draft is published before the activity check, so it is set even if no composer
     * starts.
     */
    private void composeMailTo(MessageDetailResponse prefilledMessageDetail) {
        Activity activity = getActivity();
        Bundle bundle = new Bundle();
        PendingMessageDetail.setMessageDetail(prefilledMessageDetail);
        bundle.putString("messageType", MailActionTypes.ActionType.MAIL_TO.getValue());
        if ((null != activity) && !activity.isFinishing() && isAdded()) {
            Intent emailComposerIntent = new Intent(activity, EmailComposerActivityV2.class);
            emailComposerIntent.putExtra("emailDetailBundleData", bundle);
            startActivity(emailComposerIntent);
        }
        recipientAddress = null;
    }

    /**
     * Resolves a string resource and shows it in the single-button dialog.
     */
    protected void showErrorResource(int resource) {
        Activity activity = getActivity();
        if ((activity != null) && !activity.isFinishing() && isAdded()) {
            showMessageDialog(getResources().getString(resource));
        }
    }

    /**
     * Empty or null messages show nothing. The finishing check is repeated right before showing
     * the dialog.
     */
    public void showMessageDialog(String message) {
        Activity activity = getActivity();
        if ((activity != null) && !activity.isFinishing() && isAdded() && (null != message) && (message.length() > 0)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.dialog);
            builder.setMessage(message);
            builder.setNegativeButton(getResources().getString(R.string.uem_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog dlg = builder.create();
            if (!activity.isFinishing() && isAdded()) {
                dlg.show();
            }
        }
    }

    /**
     * Shows a two-button dialog; the negative button defaults to a cancelling handler and the OK
     * label, and a positive button appears only with both a label and a handler.
     */
    public void showConfirmDialog(String title, String message, String positiveButton,
            DialogInterface.OnClickListener positiveButtonClickHandler, String negativeButton,
            DialogInterface.OnClickListener negativeButtonClickHandler) {
        Activity activity = getActivity();
        if ((activity != null) && !activity.isFinishing() && isAdded() && (null != message) && (message.length() > 0)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.dialog);
            builder.setTitle(title);
            builder.setMessage(message);
            DialogInterface.OnClickListener negativeHandler = negativeButtonClickHandler == null
                    ? new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            } : negativeButtonClickHandler;
            builder.setNegativeButton((null == negativeButton) ? getResources().getString(R.string.uem_ok) : negativeButton, negativeHandler);
            if ((null != positiveButton) && (null != positiveButtonClickHandler)) {
                builder.setPositiveButton(positiveButton, positiveButtonClickHandler);
            }
            AlertDialog dlg = builder.create();
            if (!activity.isFinishing() && isAdded()) {
                dlg.show();
            }
        }
    }

    /**
     * Shows text in the plain body view; the WebView is hidden only for non-empty text, while an
     * empty string is still set and shown.
     */
    public void showPlainBody(String message) {
        if (null != rootView) {
            if ((null != message) && (message.length() > 0)) {
                if (null != bodyWebView) {
                    bodyWebView.setVisibility(View.GONE);
                }
            }
            TextView plainBodyView = rootView.findViewById(R.id.uem_email_details_plain_body);
            if ((null != plainBodyView) && (null != message)) {
                plainBodyView.setText(message);
                plainBodyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rebuilds the attachment chips from the current message; embedded images are left out, and
     * the row and separator hide when no chip remains.
     */
    protected synchronized void loadAttachmentViews() {
        attachmentGroupView = null;
        if ((null != rootView) && (null != messageDetail)) {
            View groupLayout = rootView.findViewById(R.id.uem_email_details_attach_row);
            if (groupLayout != null) {
                ViewGroup attachmentsLayout = groupLayout.findViewById(R.id.uem_email_details_attachment);
                View separator = rootView.findViewById(R.id.uem_email_details_attachment_separator);
                if ((null != attachmentsLayout) && (null != separator)) {
                    attachmentsLayout.removeAllViews();
                    List<AttachmentResponse> attachments = messageDetail.getAttachments();
                    if ((null != attachments) && attachments.size() > 0) {
                        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        int margin = ImageUtils.dpToPixels(getActivity().getBaseContext(), 4);
                        params.setMargins(margin, margin, margin, margin);
                        // attachmentsById is refilled here, so it only holds attachments from the
                        // most recent build.
                        attachmentsById.clear();

                        // embedded images are not listed as attachments
                        List<AttachmentResponse> embedded = getEmbeddedAttachments();
                        for (AttachmentResponse attachment : attachments) {
                            if (!embedded.contains(attachment)) {
                                String id = attachment.getId();
                                attachmentsById.put(id, attachment);
                            }
                        }

                        List<View> attachmentViews = new ArrayList<>();
                        for (AttachmentResponse attachment : attachments) {
                            String id = attachment.getId();
                            String fileName = attachment.getFileName();
                            // A chip needs a file name and id and must be a listed attachment.
                            if ((null != fileName) && (fileName.length() > 0) && (null != id) && (id.length() > 0)
                                    && attachmentsById.get(id) != null) {
                                AttachmentView attachmentView = new AttachmentView(getActivity(), id, fileName,
                                        attachment.getSize(), attachmentClickListener);
                                attachmentView.setLayoutParams(params);
                                attachmentViews.add(attachmentView);
                            }
                        }

                        // The group uses the shared expanded state and, like the recipient rows,
                        // starts with its other form hidden.
                        if (attachmentViews.size() > 0 && attachmentsById.size() > 0) {
                            attachmentGroupView = new WrappingGroupController(getActivity(), attachmentGroupListener);
                            EmailFullViewRowTitle title = new EmailFullViewRowTitle(getActivity(), ":", R.drawable.email_attachment_grey);
                            attachmentGroupView.setTitle(title);
                            attachmentGroupView.setInitialCount(0);
                            if (AttachmentWrappingGroupView.isExpanded()) {
                                attachmentGroupView.setExpandedVisibility(View.GONE);
                            } else {
                                attachmentGroupView.setCollapsedVisibility(View.GONE);
                            }
                            AttachmentWrappingGroupView wrapper = new AttachmentWrappingGroupView(getActivity(), attachmentGroupView);
                            attachmentGroupView.setWrappingView(wrapper, true);
                            attachmentsLayout.addView(wrapper, new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            groupLayout.setVisibility(View.VISIBLE);
                            separator.setVisibility(View.VISIBLE);
                            attachmentGroupView.setItems(attachmentViews, 0);
                        } else {
                            groupLayout.setVisibility(View.GONE);
                            separator.setVisibility(View.GONE);
                        }
                    } else {
                        groupLayout.setVisibility(View.GONE);
                        separator.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Handles the downloaded body: on success loads it into the WebView with a client that serves
     * embedded images and routes links; on failure records the error and shows a not-loaded
     * message.
     */
    private class MessageBodyHtmlCallback implements TaskCallback<Void, String> {
        @Override
        public void onTaskFinished(int resultCode, String html) {
            // Cleared first so onFetched and resetState no longer try to cancel a finished task.
            messageLoadTask = null;
            messageLoadTaskId = null;
            --pendingTaskCount;
            if ((null != rootView) && (null != messageDetail)) {
                Activity activity = getActivity();
                if ((activity != null) && !activity.isFinishing() && isAdded()) {
                    // The account is refreshed because a null currentUser is treated as failure
                    // below.
                    saveCurrentUser(activity);
                    boolean bodyShown = false;
                    if (resultCode == 0 && currentUser != null) {
                        if ((null != html) && html.length() > 0) {
                            // Keeping the HTML in the message lets HtmlBodyUpdateRunnable reload
                            // the same body once images arrive.
                            if (messageDetail.isHasHtmlBody()) {
                                messageDetail.setHtmlBody(html);
                            }
                            // The WebView is used only when the files directory exists, because it
                            // becomes the page's base URL.
                            if ((null != bodyWebView) && (null != activity.getFilesDir())
                                    && (null != activity.getFilesDir().getAbsolutePath())
                                    && (activity.getFilesDir().getAbsolutePath().length() > 0)) {
                                View plainBodyView = rootView.findViewById(R.id.uem_email_details_plain_body);
                                if (null != plainBodyView) {
                                    plainBodyView.setVisibility(View.GONE);
                                }
                                // Any chrome client left from a previous message is removed before
                                // the new client is set.
                                bodyWebView.setWebChromeClient(null);
                                bodyWebView.setWebViewClient(new WebViewClient() {
                                    @Override
                                    public void onPageFinished(WebView view, String url) {
                                        // The page has rendered, so attachments, progress and the
                                        // spacer are brought up to date.
                                        bodyLoading = false;
                                        loadAttachmentViews();
                                        updateProgressBar();
                                        updateBodyPaddingHeight();
                                    }

                                    /**
                                     * Returns an embedded image for a 'cid:' URL when images may be loaded, otherwise
                                     * offers the option to load them.
                                     */
                                    @Override
                                    public WebResourceResponse shouldInterceptRequest(WebView webView, String urlString) {
                                        // The reference is looked up with the first four
                                        // characters cut off, which removes the "cid:" prefix when
                                        // the URL begins with it.
                                        if (urlString.contains("cid:")) {
                                            AttachmentResponse attachment = findAttachmentByContentId(urlString.substring(4));
                                            if (null != attachment) {
                                                if (loadImages) {
                                                    WebResourceResponse response = getEmbeddedImageResponse(attachment);
                                                    if (null != response) {
                                                        return response;
                                                    }
                                                } else {
                                                    showLoadImagesOverride();
                                                }
                                            }
                                        }
                                        // Unmatched or unavailable images fall back to WebView's
                                        // default handling.
                                        return super.shouldInterceptRequest(webView, urlString);
                                    }

                                    @Override
                                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                        Activity currentActivity = getActivity();
                                        if ((currentActivity != null) && !currentActivity.isFinishing() && isAdded()) {
                                            // Links are handed to openUrl and true is returned so
                                            // the WebView itself never navigates away from the
                                            // message.
                                            openUrl(url);
                                        }
                                        return true;
                                    }
                                });
                                bodyWebView.setLongClickable(true);
                                WebSettings settings = bodyWebView.getSettings();
                                settings.setSupportZoom(true);
                                settings.setBuiltInZoomControls(true);
                                settings.setDisplayZoomControls(false);
                                // No caching and no file or content access; the body can reach
                                // local images only through shouldInterceptRequest.
                                settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                                settings.setAppCacheEnabled(false);
                                settings.setAllowFileAccess(false);
                                settings.setAllowFileAccessFromFileURLs(false);
                                settings.setAllowUniversalAccessFromFileURLs(false);
                                settings.setAllowContentAccess(false);
                                // Stays true until onPageFinished, keeping the spinner on while
                                // the page renders.
                                bodyLoading = true;
                                if (messageDetail.isHasHtmlBody()) {
                                    bodyWebView.loadDataWithBaseURL("file://" + activity.getBaseContext().getFilesDir().getAbsolutePath(),
                                            html, "text/html", "utf-8", "");
                                } else if (messageDetail.isHasHtmlBody()) {
                                    bodyWebView.loadDataWithBaseURL("file://" + activity.getBaseContext().getFilesDir().getAbsolutePath(),
                                            html, "text/html", "utf-8", "");
                                } else {
                                    // A body that is not HTML is shown as plain text and stored as
                                    // the message's text body.
                                    bodyWebView.loadDataWithBaseURL("file://" + activity.getBaseContext().getFilesDir().getAbsolutePath(),
                                            html, "text/plain", "utf-8", "");
                                    messageDetail.setTextBody(html);
                                }
                                // Recomputes showReportAction now that the message is shown.
                                updateBlockOptions();
                                bodyWebView.setVisibility(View.VISIBLE);
                                bodyShown = true;
                            }
                        } else {
                            // Even without body text the attachments are listed.
                            loadAttachmentViews();
                        }
                        // The body request is no longer pending, so the avatar may now be fetched
                        // if nothing else is running.
                        loadSenderAvatar();
                    } else if (28 == resultCode) {
                        if (activity instanceof ApiActivity) {
                            ((ApiActivity) activity).handleSpecialError("actionSystemPermissionError", false);
                        }
                    } else if (37 == resultCode) {
                        if (activity instanceof ApiActivity) {
                            ((ApiActivity) activity).handleSpecialError("actionInValidCredential", false);
                        }
                    } else {
                        // Other failures keep the code for the warning dialog and mark the load
                        // failed.
                        messageLoadFailed = true;
                        lastErrorCode = resultCode;
                    }

                    // When the body could not be shown, block options are still updated and a
                    // failed load shows the not-loaded text.
                    if (!bodyShown) {
                        updateBlockOptions();
                        if (messageLoadFailed) {
                            showPlainBody(getResources().getString(R.string.uem_email_details_message_not_loaded));
                        }
                    }
                    updateProgressBar();
                }
            }
        }

        @Override
        public void onTaskInProgress(Void value) {
        }
    }

    /**
     * Chooses how to show the body and fills in the header. An exception for the message shows the
     * not-in-archive text; otherwise the HTML link is used if the message has an HTML body, else
     * the text link, and the body request is submitted.
     */
    protected void loadMessageBody() {
        if (null != messageDetail) {
            Activity activity = getActivity();
            LinkResponse htmlBodyViewLink = messageDetail.getHTMLBodyLink();
            String htmlBodyViewUri = (null != htmlBodyViewLink) ? htmlBodyViewLink.getUri() : null;
            LinkResponse textBodyViewLink = messageDetail.getTextBodyLink();
            String textBodyViewUri = (null != textBodyViewLink) ? textBodyViewLink.getUri() : null;

            if ((null != activity) && !activity.isFinishing() && isAdded()) {
                String uri = null;
                if ((messageException == null) || (messageException.length() <= 0)) {
                    if (messageDetail.isHasHtmlBody() && (null != htmlBodyViewUri) && (htmlBodyViewUri.length() > 0)) {
                        uri = htmlBodyViewUri;
                    } else {
                        uri = textBodyViewUri;
                    }
                }

                if (messageException != null && messageException.length() > 0) {
                    showPlainBody(getResources().getString(R.string.uem_email_not_in_archive));
                } else if ((uri != null) && (uri.length() > 0)) {
                    TaskCallback<Void, String> callback = new MessageBodyHtmlCallback();
                    messageLoadTask = new RetrieveMessageBodyApiCallTask(activity, uri, true);
                    pendingTaskCount++;
                    messageLoadTaskId = TaskManager.getInstance().submitTask(messageLoadTask, callback);
                } else if (!messageDetail.isFullMessage() && pendingTaskCount <= 0) {
                    Bundle bundleData = getArguments();
                    if (bundleData != null && !bundleData.getBoolean("emailFullViewMessageListErrorHappened", false)) {
                        pendingTaskCount = 1;
                    }
                } else {
                    // A full message without a body link just shows its attachments.
                    loadAttachmentViews();
                }

                // The warning icon opens the image failure dialog through clickHandler.
                View baseSubjectLayout = rootView.findViewById(R.id.uem_email_details_subject_layout);
                if (null != baseSubjectLayout) {
                    View warning = baseSubjectLayout.findViewById(R.id.uem_email_details_warning_image);
                    if (null != warning) {
                        warning.setOnClickListener(clickHandler);
                        warning.setEnabled(true);
                    }
                    TextView subject = baseSubjectLayout.findViewById(R.id.uem_email_details_subject);
                    if (null != subject) {
                        String messageSubject = messageDetail.getSubject();
                        subject.setText((messageSubject == null || messageSubject.length() <= 0)
                                ? getResources().getString(R.string.uem_email_no_subject) : messageSubject);
                    }
                    baseSubjectLayout.setVisibility(View.VISIBLE);
                }

                View subjectSeparator = rootView.findViewById(R.id.uem_email_details_subject_separator);
                if (null != subjectSeparator) {
                    subjectSeparator.setVisibility(View.VISIBLE);
                }

                TextView dateView = rootView.findViewById(R.id.uem_email_details_receive_date);
                if (null != dateView) {
                    String formattedDates = DateUtils.formatRelativeString(getActivity(), messageDetail.getDateReceived(),
                            DateUtils.DateDisplayMode.ETodayAsHourOthersRelativeDatesByName, true);
                    if ((null != formattedDates) && (formattedDates.length() > 0)) {
                        dateView.setText(formattedDates);
                    }
                }

                View senderRowLayout = rootView.findViewById(R.id.uem_email_details_sender_layout);
                if (null != senderRowLayout) {
                    // Tapping the sender name or avatar opens the same address menu as a recipient
                    // chip.
                    View.OnClickListener senderClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (null != messageDetail) {
                                String address = messageDetail.getBestFromEmailAddressString();
                                if ((null != address) && (address.length() > 0)) {
                                    recipientClickListener.onAddressClick(address, messageDetail.getBestFromDisplayAddressString(), view);
                                }
                            }
                        }
                    };

                    TextView senderRowTextView = senderRowLayout.findViewById(R.id.uem_email_details_sender_name);
                    if (null != senderRowTextView) {
                        String address = messageDetail.getBestFromEmailAddressString();
                        String displayAddress = messageDetail.getBestFromDisplayAddressString();
                        // The display name is used when present, otherwise the address appears in
                        // both roles.
                        String fromAddress = EmailValidator.formatAddress(
                                (null == displayAddress || displayAddress.length() <= 0) ? address : displayAddress, address);
                        senderRowTextView.setText((null != fromAddress) ? fromAddress : "");
                        senderRowTextView.setOnClickListener(senderClickListener);
                    }

                    View avatar = senderRowLayout.findViewById(R.id.uem_email_details_sender_avatar_layout);
                    if (null != avatar) {
                        avatar.setOnClickListener(senderClickListener);
                    }
                    senderRowLayout.setVisibility(View.VISIBLE);
                }

                View senderSeparator = rootView.findViewById(R.id.uem_email_details_sender_separator);
                if (null != senderSeparator) {
                    senderSeparator.setVisibility(View.VISIBLE);
                }
                // Reached before the body request finishes, so this call starts the avatar only
                // when no request is pending.
                loadSenderAvatar();
            }
        }
    }

    // Opens the document picker so that the user chooses where the attachment is saved.
    @TargetApi(Build.VERSION_CODES.R)
    protected void saveAttachmentWithPicker(AttachmentResponse attachment) {
        if (attachment != null) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(attachment.getContentType());
            intent.putExtra(Intent.EXTRA_TITLE, attachment.getFileName());
            intent.putExtra("IxretoMessageAttachmentId", attachment.getId());
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Remembered because the picker result arrives later in onActivityResult.
            pendingAttachmentId = attachment.getId();
            getActivity().startActivityForResult(intent, WRITE_REQUEST_CODE);
        }
    }

    /**
     * Recomputes showReportAction from the account's report-spam setting and the address-block
     * permission. Spam reporting is off when the sender is the user; blocking is off in Sent
     * Items. messageDetail must be set.
     */
    protected void updateBlockOptions() {
        AuthRegistry registry = AuthRegistry.getInstance();
        Entity registryEntity = registry.getAccount();
        AccountSettings settings;
        if ((null != registryEntity) && (null != registryEntity.getKey()) && (registryEntity.getKey().length() > 0)) {
            settings = (AccountSettings) registry.getAccountSettings().get(registryEntity.getKey().toLowerCase());
        } else {
            settings = null;
        }
        // A missing account settings entry is checked against an empty AccountSettings instead.
        boolean spamAvailable = (settings == null ? new AccountSettings(null) : settings).isEnabled("Gateway.Block.ReportSpam");
        boolean isSentItems = listTitle.equals(getResources().getString(R.string.uem_sent_items_title));
        boolean blockAvailable = !isSentItems && registry.isAllowed("Gateway.Block.Address");
        String fromAddress = messageDetail.getBestFromEmailAddressString();
        // Without a current user showReportAction keeps its previous value.
        if (currentUser != null) {
            String email = currentUser.getKey();
            // own messages cannot be reported as spam
            boolean canReportSpam = (email != null && email.length() > 0 && email.equalsIgnoreCase(fromAddress)) ? false : spamAvailable;
            showReportAction = blockAvailable || canReportSpam;
        }
    }

    /**
     * Downloads an attachment into a folder path and opens it when done; onAttachmentDownloaded
     * gets the id, path and Uri from the result pair.
     */
    protected void downloadAttachment(AttachmentResponse attachment, String path, String fileName) {
        Activity activity = getActivity();
        // Marks pendingAttachmentId as pending before starting, so the spinner shows at once.
        pendingDownloads.add(pendingAttachmentId);
        updateProgressBar();
        if ((activity != null) && !activity.isFinishing() && isAdded()) {
            TaskCallback<Void, Pair<String, Pair<String, Uri>>> callback = new TaskCallback<Void, Pair<String, Pair<String, Uri>>>() {
                @Override
                public void onTaskFinished(int result, Pair<String, Pair<String, Uri>> pair) {
                    // The result pair is unpacked into id, then path and Uri; missing parts arrive
                    // as nulls.
                    if (pair == null) {
                        onAttachmentDownloaded(result, null, null, null);
                    } else if (pair.second == null) {
                        onAttachmentDownloaded(result, pair.first, null, null);
                    } else {
                        onAttachmentDownloaded(result, pair.first, pair.second.first, pair.second.second);
                    }
                }

                @Override
                public void onTaskInProgress(Void value) {
                }
            };
            RetrieveMessageAttachmentApiCallTask task = new RetrieveMessageAttachmentApiCallTask(activity, attachment, path, fileName);
            // Registered so resetState can cancel it and the completion handler can drop it.
            attachmentTasks.put(attachment.getId(), task);
            TaskManager.getInstance().submitTask(task, callback);
        }
    }

    /**
     * Three states: busy (tasks, downloads or rendering) shows the spinner; idle without failures
     * hides the warning and makes the spinner invisible, keeping its space; idle with a failed
     * load or download shows the warning instead.
     */
    public void updateProgressBar() {
        if (null != rootView) {
            View subjectLayout = rootView.findViewById(R.id.uem_email_details_subject_layout);
            if (null != subjectLayout) {
                View progressBar = subjectLayout.findViewById(R.id.uem_email_details_progress_bar);
                View warning = subjectLayout.findViewById(R.id.uem_email_details_warning_image);
                if ((null != progressBar) && (null != warning)) {
                    // Example: one image still downloading keeps the spinner; after its fifth
                    // failure it moves to failedDownloads and the warning appears.
                    if ((pendingTaskCount <= 0) && (pendingDownloads.size() <= 0) && !bodyLoading) {
                        if (!messageLoadFailed && (failedDownloads.size() <= 0)) {
                            warning.setVisibility(View.GONE);
                            progressBar.setVisibility(View.INVISIBLE);
                        } else {
                            progressBar.setVisibility(View.GONE);
                            warning.setEnabled(true);
                            warning.setVisibility(View.VISIBLE);
                        }
                    } else {
                        warning.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Fills the delivery status dashboard when it is expanded: one receipt per recipient with an
     * address, then a task that reports each receipt as it arrives.
     */
    @Override
    public void onExpand() {
        TaskCallback<Pair<String, DeliveryReceipt>, Map<String, DeliveryReceipt>> callback =
                new TaskCallback<Pair<String, DeliveryReceipt>, Map<String, DeliveryReceipt>>() {
            @Override
            public void onTaskFinished(int result, Map<String, DeliveryReceipt> receipts) {
                deliveryStatusTask = null;
            }

            @Override
            public void onTaskInProgress(Pair<String, DeliveryReceipt> progress) {
                // Each progress pair carries one receipt, which updates the matching dashboard
                // row.
                deliveryStatusDashboard.updateReceipt(progress.second);
            }
        };
        LinkedHashMap<String, AddressResponse> allRecipients = messageDetail.getAllRecipients();
        List<DeliveryReceipt> receipts = new ArrayList<>();
        // getAllRecipients is keyed by address, so each address gets one receipt.
        for (AddressResponse address : allRecipients.values()) {
            if (address != null && !address.getEmailAddress().isEmpty()) {
                receipts.add(new DeliveryReceipt().setAddress(address.getEmailAddress())
                        .setTitle(address.getDisplayableName()));
            }
        }
        deliveryStatusDashboard.setReceiptListAdapter(receipts);
        deliveryStatusTask = new RetrieveMessageDeliveryStatusApiCallTask(getActivity(), messageDetail.getId(), receipts);
        deliveryStatusTaskId = TaskManager.getInstance().submitTask(deliveryStatusTask, callback);
    }

    /**
     * Does nothing until onPrepareOptionsMenu has stored the menu.
     */
    public void setMenuItemEnabled(int itemId, boolean enabled) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && isAdded() && optionsMenu != null) {
            MenuItemStyler.applyMenuItemState(getResources(), optionsMenu.findItem(itemId), enabled);
        }
    }

    /**
     * Shows the date picker for extending a secure message, limited to the earliest new and the
     * maximum expiry dates. The dialog is built once and reused until it is cancelled or an
     * extension succeeds.
     */
    public void showExpiryDatePicker() {
        // The picker opens on today's date.
        if (expiryDatePicker == null) {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            expiryDatePicker = new DatePickerDialog(getActivity(), null, year, month, day);
            expiryDatePicker.setCancelable(true);
            expiryDatePicker.getDatePicker().setCalendarViewShown(false);
            expiryDatePicker.setCanceledOnTouchOutside(true);

            String earliestNewExpiryDatePossible;
            if (messageDetail != null && messageDetail.getAllowedActions() != null) {
                earliestNewExpiryDatePossible = messageDetail.getAllowedActions().getEarliestNewExpiryDatePossible();
            } else {
                earliestNewExpiryDatePossible = "";
            }
            if (!TextUtils.isEmpty(earliestNewExpiryDatePossible)) {
                Log.d(TAG, "earliestNewExpiryDatePossible " + earliestNewExpiryDatePossible);
                Date minDate = DateUtils.parseIsoWithOffset(earliestNewExpiryDatePossible);
                expiryDatePicker.getDatePicker().setMinDate(minDate.getTime());
            } else {
                // Without an earliest date the minimum is one second before now, which allows
                // today.
                expiryDatePicker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000L);
            }

            String maxExpiryDate = "";
            if (messageDetail != null && messageDetail.getAllowedActions() != null) {
                maxExpiryDate = messageDetail.getAllowedActions().getMaxExpiryDate();
            }
            if (!TextUtils.isEmpty(maxExpiryDate)) {
                Log.d(TAG, "maxExpiryDate " + maxExpiryDate);
                Date maxDate = DateUtils.parseIsoWithOffset(maxExpiryDate);
                expiryDatePicker.getDatePicker().setMaxDate(maxDate.getTime());
            }

            // The chosen day becomes an ISO date at the end of that day; DatePicker months start
            // at zero, so index 2 becomes month 3.
            DialogInterface.OnClickListener extendListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int selectedYear = expiryDatePicker.getDatePicker().getYear();
                    int selectedMonth = expiryDatePicker.getDatePicker().getMonth();
                    int selectedDay = expiryDatePicker.getDatePicker().getDayOfMonth();
                    Log.d(TAG, String.format("onDateSet year %d month %d day %d", Integer.valueOf(selectedYear),
                            Integer.valueOf(selectedMonth), Integer.valueOf(selectedDay)));
                    String selectedDate = DateUtils.toIsoEndOfDay(selectedYear, selectedMonth + 1, selectedDay);
                    Date selected = DateUtils.parseIsoUtc(selectedDate);
                    String maxExpiry;
                    if (messageDetail != null && messageDetail.getAllowedActions() != null) {
                        maxExpiry = messageDetail.getAllowedActions().getMaxExpiryDate();
                    } else {
                        maxExpiry = "";
                    }
                    Date maxDate;
                    String newExpiryDate;
                    // A selection after the maximum is replaced by the maximum itself.
                    if (!TextUtils.isEmpty(maxExpiry)
                            && (maxDate = DateUtils.parseIsoWithOffset(maxExpiry)).compareTo(selected) < 0) {
                        newExpiryDate = DateUtils.formatIsoUtc(maxDate);
                    } else {
                        newExpiryDate = selectedDate;
                    }
                    if (!TextUtils.isEmpty(newExpiryDate)) {
                        // Extending is disabled while the request runs; onExpiryExtended enables
                        // it again as needed.
                        disableExtendButton();
                        final String expiry = newExpiryDate;
                        TaskCallback<Void, Void> callback = new TaskCallback<Void, Void>() {
                            @Override
                            public void onTaskFinished(int resultCode, Void value) {
                                onExpiryExtended(expiry, resultCode);
                                extendExpiryTask = null;
                            }

                            @Override
                            public void onTaskInProgress(Void value) {
                            }
                        };
                        extendExpiryTask = new ExtendSecureMessageExpiryTask(getActivity(),
                                AuthManager.getInstance().getSession().getAccount(), messageDetail.getId(), expiry);
                        extendExpiryTaskId = TaskManager.getInstance().submitTask(extendExpiryTask, callback);
                    }
                }
            };
            // Cancelling drops the dialog so the next open builds it afresh.
            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    expiryDatePicker = null;
                }
            };
            expiryDatePicker.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.uem_cancel), cancelListener);
            expiryDatePicker.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.uem_extend), extendListener);
        }
        expiryDatePicker.show();
    }

    /**
     * Hides the navigation bar, subject, sender and recipient rows; used on tablets when there is
     * no message or no sender.
     */
    protected void hideMessageHeader() {
        View navigationLayout = rootView.findViewById(R.id.uem_email_details_navigation_layout);
        if (navigationLayout != null) {
            navigationLayout.setVisibility(View.GONE);
        }
        View subjectLayout = rootView.findViewById(R.id.uem_email_details_subject_layout);
        if (subjectLayout != null) {
            subjectLayout.setVisibility(View.GONE);
        }
        View subjectSeparator = rootView.findViewById(R.id.uem_email_details_subject_separator);
        if (subjectSeparator != null) {
            subjectSeparator.setVisibility(View.GONE);
        }
        View senderLayout = rootView.findViewById(R.id.uem_email_details_sender_layout);
        if (senderLayout != null) {
            senderLayout.setVisibility(View.GONE);
        }
        View toRow = rootView.findViewById(R.id.uem_email_details_to_row);
        if (toRow != null) {
            toRow.setVisibility(View.GONE);
        }
        View ccRow = rootView.findViewById(R.id.uem_email_details_cc_row);
        if (ccRow != null) {
            ccRow.setVisibility(View.GONE);
        }
        View senderSeparator = rootView.findViewById(R.id.uem_email_details_sender_separator);
        if (senderSeparator != null) {
            senderSeparator.setVisibility(View.GONE);
        }
    }

    // Starts downloads of pending embedded images, limited to maxConcurrentDownloads at a time.
    public void scheduleAttachmentDownloads() {
        FragmentActivity activity = getActivity();
        // The synchronized-set wrapper requires holding its monitor while iterating, which also
        // guards queuedDownloads.
        synchronized (pendingDownloads) {
            for (String attachmentId : pendingDownloads) {
                // An id already in queuedDownloads has a task running or finished, so it is not
                // submitted again. It can return only after a failed attempt or resetState takes
                // it out of queuedDownloads. The active count caps running tasks: with
                // maxConcurrentDownloads at 10, an eleventh pending image waits for a slot.
                if (activeDownloads.get() < maxConcurrentDownloads && !queuedDownloads.contains(attachmentId)) {
                    activeDownloads.getAndIncrement();
                    queuedDownloads.add(attachmentId);
                    // A missing attachment still keeps its slot and queued entry.
                    AttachmentResponse attachment = findAttachmentById(attachmentId);
                    if (attachment != null) {
                        TaskCallback<Void, AttachmentResponse> callback = new TaskCallback<Void, AttachmentResponse>() {
                            @Override
                            public void onTaskFinished(int result, AttachmentResponse downloaded) {
                                onAttachmentDownloadFinished(result, downloaded);
                            }

                            @Override
                            public void onTaskInProgress(Void value) {
                            }
                        };
                        EmbeddedImageDownloadTask task = new EmbeddedImageDownloadTask(activity, attachment,
                                AuthManager.getInstance().getSession().getAccount());
                        String taskId = TaskManager.getInstance().submitTask(task, callback);
                        // Task and callback are kept with the task id so onDestroyView can cancel
                        // downloads still running.
                        downloadTasks.put(attachmentId, new Pair<>(task, callback));
                        downloadTaskIds.put(attachmentId, taskId);
                    }
                }
            }
        }
    }

    /**
     * Shows the options popup with report spam and report phishing items. Spam reporting is hidden
     * when the sender is the session account or, for a MailAccount user, the user's own key;
     * phishing follows blockAvailable.
     */
    protected void showOptionsPopup() {
        Activity activity = getActivity();
        if ((null != activity) && !activity.isFinishing() && isAdded()
                && ((ConnectableActivity) activity).getSupportFragmentManager() != null) {
            AuthRegistry registry = AuthRegistry.getInstance();
            boolean spamAvailable = registry.isAllowed("Gateway.Block.ReportSpam");
            boolean isSentItems = listTitle != null && listTitle.equals(getResources().getString(R.string.uem_sent_items_title));
            boolean blockAvailable = !isSentItems && registry.isAllowed("Gateway.Block.Address");
            // Without a current user only the permission checks apply.
            if (currentUser != null) {
                String accountKey = AuthManager.getInstance().getSession().getAccount().getKey();
                if (messageDetail != null) {
                    String fromAddress = messageDetail.getBestFromEmailAddressString();
                    spamAvailable = spamAvailable && accountKey != null && accountKey.length() > 0
                            && !accountKey.equalsIgnoreCase(fromAddress);
                }
                if (currentUser instanceof MailAccount) {
                    String userKey = currentUser.getKey();
                    if (messageDetail != null) {
                        String fromAddress = messageDetail.getBestFromEmailAddressString();
                        spamAvailable = spamAvailable && userKey != null && userKey.length() > 0
                                && !userKey.equalsIgnoreCase(fromAddress);
                    }
                }
            }
            // The popup also refreshes showReportAction, used by the options menu state.
            showReportAction = blockAvailable || spamAvailable;
            View anchor = getActivity().findViewById(R.id.action_options);
            if (anchor != null) {
                DebouncedPopupMenu popup = new DebouncedPopupMenu(activity, anchor, R.menu.more_popup, this);
                popup.showMenu();
                // The item with id msa_id_email_details_more_block follows spamAvailable and calls
                // reportSpam in onItemSelected.
                popup.setItemVisible(R.id.msa_id_email_details_more_block, spamAvailable);
                popup.setItemVisible(R.id.msa_id_email_details_more_report_phishing, blockAvailable);
            }
        }
    }

    /**
     * Shows or hides the full-screen loading overlay used during forward as attachment.
     */
    public void setLoadingVisible(boolean visible) {
        if (null != rootView) {
            View progressLayout = rootView.findViewById(R.id.email_detail_loading_progressbar_layout);
            if (progressLayout != null) {
                progressLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Returns a stream for an embedded image if a cached copy exists and can be prepared;
     * otherwise queues its download and returns null so the WebView falls back to default
     * handling. Runs on the WebView's request thread, which is why the download collections are
     * synchronized.
     */
    public WebResourceResponse getEmbeddedImageResponse(AttachmentResponse attachment) {
        String id = attachment.getId();
        boolean fileMissing = false;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The image database is checked first, then the in-memory map.
            AttachmentResponse cached = ImageDatabase.getInstance(getActivity()).findByToken(id);
            if (cached == null) {
                Map<String, AttachmentResponse> embedded = embeddedAttachments;
                if (embedded != null) {
                    cached = embedded.get(id);
                }
            }
            if (cached != null) {
                DevicePlatform platform = AppConstants.platform;
                boolean cacheValid;
                // Outside EGood the cached file is prepared for decryption with its IV; on EGood
                // it is written through AttachmentFileWriter.
                if (platform != DevicePlatform.EGood) {
                    cacheValid = CipherFileUtils.prepareAttachmentFile(getActivity(), cached, cached.getIV());
                } else {
                    cacheValid = AttachmentFileWriter.cacheAttachment(activity, cached);
                }
                if (cacheValid) {
                    try {
                        // File names are limited to 127 characters: a 200-character id uses only
                        // its first 127.
                        if (127 < id.length()) {
                            id = id.substring(0, 127);
                        }
                        AppDirectory file = new AppDirectory(cached.getPath() + "/" + id);
                        if (file.exists()) {
                            attachment.setAsEmbeddedImage();
                            attachment.setPath(cached.getPath());
                            // files are encrypted except on the EGood platform
                            FilterInputStream stream = platform == DevicePlatform.EGood
                                    ? new BufferedInputStream(new AppFileInputStream(file))
                                    : new CipherInputStream(new AppFileInputStream(file),
                                    KeyStoreManager.getInstance(getActivity()).createDecryptCipher(cached.getIV()));
                            // Marks the attachment embedded and points it at the cached folder
                            // before streaming it.
                            return new WebResourceResponse(cached.getContentType(), "UTF-8", stream);
                        }
                    } catch (FileNotFoundException e) {
                        fileMissing = true;
                        Log.d("EmailFullViewFragment", "FileNotFound!");
                    }
                }
            }
        }
        // A missing file triggers no new download; any other miss queues one.
        if (!fileMissing) {
            Activity currentActivity = getActivity();
            if (currentActivity != null && !currentActivity.isFinishing() && isAdded()) {
                pendingDownloads.add(id);
                scheduleAttachmentDownloads();
            }
        }
        return null;
    }

    /**
     * Posting makes the refresh run on the UI thread after the current event has finished.
     */
    void reloadMessage(MessageDetailResponse messageDetail, String exception) {
        if (rootView != null) {
            rootView.post(new MessageRefreshRunnable(messageDetail, exception));
        }
    }

    /**
     * Opens a downloaded file in another app, retrying Word files with the other Word content type
     * before showing the no-app error.
     */
    protected void viewFile(String contentType, Uri fileUri) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && isAdded() && contentType != null) {
            boolean noAppError = false;
            Intent view = new Intent();
            view.setAction(Intent.ACTION_VIEW);
            // The older Word type is normalised first.
            if (contentType.equals("application/vnd.ms-word")) {
                contentType = "application/msword";
            }
            DevicePlatform platform = AppConstants.platform;
            // From Android M on, except on two excluded platforms, the file is shared through the
            // app's FileProvider with a read grant rather than as a file Uri.
            if (platform != DevicePlatform.EBlackBerry10 && platform != DevicePlatform.EBlackBerry10Pro
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                view.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                fileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider",
                        new AppDirectory(fileUri.getPath()));
            }
            view.setDataAndType(fileUri, contentType);
            try {
                activity.startActivity(view);
            } catch (ActivityNotFoundException e) {
                // Example: "application/vnd.ms-word" is tried as "application/msword" first and,
                // if no app accepts it, again as "application/vnd.ms-word".
                if (contentType.equals("application/msword")) {
                    // retry with the alternative Word content type
                    Intent retry = new Intent();
                    retry.setAction(Intent.ACTION_VIEW);
                    retry.setDataAndType(fileUri, "application/vnd.ms-word");
                    retry.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        activity.startActivity(retry);
                    } catch (ActivityNotFoundException e2) {
                        noAppError = true;
                    }
                } else {
                    noAppError = true;
                }
            }
            if (noAppError) {
                showErrorResource(R.string.uem_download_no_app_to_open);
            }
        }
    }

    /**
     * Sends mailto links to the composer and other links to the system.
     */
    public void openUrl(String url) {
        try {
            // Both the prefix and MailTo.isMailTo must agree before the composer handles the link.
            if (url.startsWith("mailto:") && MailTo.isMailTo(url)) {
                composeFromMailTo(url);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (FileUriExposedException e) {
                    logger.errorWithThrowable("Cannot open the url because has file:// schema", logTag, e);
                }
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        } catch (ActivityNotFoundException e) {
            // No app can handle the link; the user is told.
            logger.errorWithThrowable("Cannot open the url", logTag, e);
            showErrorResource(R.string.uem_cannot_open_link);
        }
    }

    /**
     * Hides the inline more menu if present.
     */
    protected void hideMoreMenu() {
        if (null != rootView) {
            View menu = rootView.findViewById(R.id.uem_email_details_more_menu);
            if (null != menu) {
                menu.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Releases the placeholder count that loadMessageBody sets for a message that is not yet full.
     */
    @Override
    public void onRefresh() {
        if ((1 == pendingTaskCount) && (null != messageDetail) && !messageDetail.isFullMessage()) {
            pendingTaskCount--;
        }
        updateProgressBar();
    }

    public boolean containsCidReference(String body, String contentId) {
        // The cid attribute may occasionally contain the delimiters '<' and '>', so the check is
        // repeated with these characters removed.
        String matchString = "cid:" + contentId;
        // Example: content id "<img1>" is searched as "cid:<img1>" and then as "cid:img1".
        return (body.indexOf(matchString) != -1) || (body.indexOf(matchString.replaceAll("[<>]", "")) != -1);
    }

    /**
     * Returns true for a successful result code, otherwise handles the failure.
     */
    protected boolean handleActionResult(int resultCode) {
        // Result code 0 is success.
        boolean result = resultCode == 0;
        Activity activity = getActivity();
        // Only an ApiActivity host gets error handling; with any other host a failure simply
        // returns false.
        if (!result && activity instanceof ApiActivity && !activity.isFinishing() && isAdded()) {
            // Code 28 is passed on as a named special error and the result stays false.
            if (28 == resultCode) {
                ((ApiActivity) activity).handleSpecialError("actionSystemPermissionError", false);
            } else {
                // For other codes the handler's return value decides the result.
                result = ApiErrorHandler.handleApiError(getActivity(), resultCode);
            }
        }
        return result;
    }

    /**
     * Phones consume a new batch result and switch to it; tablets do not register for it.
     */
    @Override
    public void onResultReady() {
        if (!DeviceInfo.getInstance().isTablet()) {
            onFetched(BatchResultHolder.consumeResult());
        }
    }

    /**
     * Handles the reply and options popups; unknown items return false so others may handle them.
     */
    @Override
    public boolean onItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.msa_id_email_details_more_block:
                reportSpam();
                break;
            case R.id.msa_id_email_details_more_report_phishing:
                reportPhishing();
                break;
            case R.id.msa_id_email_details_reply_forward:
                composeFromMessage("forward");
                break;
            case R.id.msa_id_email_details_reply_forward_as_attachment:
                forwardAsAttachment();
                break;
            case R.id.msa_id_email_details_reply_reply:
                composeFromMessage(REPLY_TYPE_REPLY);
                break;
            case R.id.msa_id_email_details_reply_replyall:
                composeFromMessage("reply_all");
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Completes a folder-path save: clears its pending state, opens the file on success, and then
     * lets the avatar and progress bar catch up.
     */
    protected void onAttachmentDownloaded(int result, String attachmentId, String filePath, Uri fileUri) {
        Activity activity = getActivity();
        if ((null != activity) && !activity.isFinishing() && isAdded()) {
            AttachmentResponse attachment;
            if ((null != attachmentId) && (attachmentId.length() > 0)) {
                // Only a non-empty id can be cleared or resolved; otherwise nothing is opened.
                pendingDownloads.remove(attachmentId);
                attachmentTasks.remove(attachmentId);
                attachment = attachmentsById.get(attachmentId);
            } else {
                attachment = null;
            }
            if (attachment != null && rootView != null) {
                // An empty path means the file was not written; the auto-save folder is dropped
                // and a file error shown.
                if (filePath != null && filePath.length() > 0) {
                    if (handleActionResult(result)) {
                        viewFile(attachment.getContentType(), fileUri);
                    }
                } else {
                    autoSaveLocation = null;
                    showErrorResource(R.string.error_file_io);
                }
            }
            // Downloads may have been holding back the avatar.
            loadSenderAvatar();
            updateProgressBar();
        }
    }

    /**
     * Completes a document-picker save by opening the written Uri in another app, with the same
     * Word type fallback as viewFile.
     */
    @TargetApi(Build.VERSION_CODES.R)
    protected void onAttachmentOpened(int result, String attachmentId, Uri fileUri) {
        Activity activity = getActivity();
        if ((null != activity) && !activity.isFinishing() && isAdded()) {
            AttachmentResponse attachment = null;
            if ((null != attachmentId) && (attachmentId.length() > 0)) {
                pendingDownloads.remove(attachmentId);
                attachmentTasks.remove(attachmentId);
                attachment = attachmentsById.get(attachmentId);
            }
            // Failures go through handleActionResult; nothing opens without a known attachment.
            if (handleActionResult(result) && null != attachment) {
                String contentType = attachment.getContentType();
                if (null != contentType) {
                    boolean noAppError = false;
                    Intent view = new Intent();
                    view.setAction(Intent.ACTION_VIEW);
                    if (contentType.equals("application/vnd.ms-word")) {
                        contentType = "application/msword";
                    }
                    // The picker's Uri is used as it is, with a read grant.
                    view.setDataAndType(fileUri, contentType);
                    view.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        activity.startActivity(view);
                    } catch (ActivityNotFoundException e) {
                        if (contentType.equals("application/msword")) {
                            // retry with the alternative Word content type
                            Intent retry = new Intent();
                            retry.setAction(Intent.ACTION_VIEW);
                            retry.setDataAndType(fileUri, "application/vnd.ms-word");
                            retry.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            try {
                                activity.startActivity(retry);
                            } catch (ActivityNotFoundException e2) {
                                noAppError = true;
                            }
                        } else {
                            noAppError = true;
                        }
                    }
                    if (noAppError) {
                        showErrorResource(R.string.uem_download_no_app_to_open);
                    }
                }
            }
        }
    }

    /**
     * Asks for confirmation before blocking the recipient's domain; the confirm button goes to
     * clickHandler, which reads dialogType.
     */
    public void blockDomainConfirm() {
        Activity activity = getActivity();
        if ((null != activity) && !activity.isFinishing() && isAdded()) {
            // The domain is the text after the first '@', e.g. "user@host" gives "host"; without
            // '@' the whole address is used.
            String domain = recipientAddress.substring(recipientAddress.indexOf('@') + 1);
            showConfirmDialog(
                    getResources().getString(R.string.uem_block_domain_confirm_title),
                    getResources().getString(R.string.uem_block_domain_confirm_body).replace("$DOMAIN$", domain),
                    getResources().getString(R.string.uem_block_domain_confirm_button_text),
                    clickHandler,
                    getResources().getString(R.string.uem_cancel),
                    clickHandler);
            // Set after showing the dialog, but before any button can be pressed.
            clickHandler.dialogType = DialogType.DIALOG_TYPE_CONFIRM_BLOCK_DOMAIN;
        }
    }

    public void blockSenderConfirm() {
        Activity activity = getActivity();
        if ((null != activity) && !activity.isFinishing() && isAdded()) {
            showConfirmDialog(
                    getResources().getString(R.string.uem_block_sender_confirm_title),
                    getResources().getString(R.string.uem_block_sender_confirm_body).replace("$EMAIL$", recipientAddress),
                    getResources().getString(R.string.uem_block_sender_confirm_button_text),
                    clickHandler,
                    getResources().getString(R.string.uem_cancel),
                    clickHandler);
            clickHandler.dialogType = DialogType.DIALOG_TYPE_CONFIRM_BLOCK_SENDER;
        }
    }

    /**
     * Copies the stored recipient address as plain text.
     */
    public void copyAddressToClipboard() {
        Activity activity = getActivity();
        if ((null != activity) && !activity.isFinishing()) {
            new ClipboardHelper(activity).setClip(ClipData.newPlainText("EmailAddress", recipientAddress));
        }
    }

    /**
     * Completes an embedded image download: on success the body is reloaded to show it, on failure
     * it is retried up to five attempts, and then further downloads are scheduled.
     */
    public void onAttachmentDownloadFinished(int result, AttachmentResponse attachment) {
        logger.info("EmailFullViewFragment.onDownloadFinished", logTag);
        // The slot is freed even if the fragment is detached, keeping the concurrency count
        // correct.
        activeDownloads.getAndDecrement();
        Activity activity = getActivity();
        if ((null != rootView) && (null != messageDetail) && (activity != null) && !activity.isFinishing() && isAdded()) {
            if (attachment != null) {
                String attachmentId = attachment.getId();
                downloadTasks.remove(attachmentId);
                downloadTaskIds.remove(attachmentId);
                if ((attachmentId != null) && (attachmentId.length() > 0)) {
                    logger.info("onDownloadFinished removing attachment " + attachmentId + " while it is in the set "
                            + pendingDownloads.contains(attachmentId), logTag);
                    // Retry counts and queuedDownloads are changed under the pendingDownloads
                    // monitor.
                    synchronized (pendingDownloads) {
                        pendingDownloads.remove(attachmentId);
                        if (result == 0) {
                            failedDownloads.remove(attachmentId);
                            // images arriving in quick succession are shown together by a delayed reload
                            if (null == htmlBodyUpdateRunnable) {
                                htmlBodyUpdateRunnable = new HtmlBodyUpdateRunnable();
                                if (pendingDownloads.size() > 0) {
                                    logger.info("scheduling iHTMLBodyViewUpdateRunnable", logTag);
                                    rootView.postDelayed(htmlBodyUpdateRunnable, 2000L);
                                }
                            }
                        } else {
                            // Failures 1 to 4 requeue the id; the fifth marks it failed, which
                            // shows the warning icon.
                            lastErrorCode = result;
                            Integer retryCount = downloadRetryCounts.get(attachmentId);
                            if (null == retryCount) {
                                retryCount = 1;
                            } else {
                                retryCount = retryCount + 1;
                            }
                            downloadRetryCounts.put(attachmentId, retryCount);
                            if (5 <= retryCount) {
                                failedDownloads.add(attachmentId);
                            } else {
                                // Removing it from queuedDownloads and adding it back to pending
                                // lets scheduleAttachmentDownloads submit it again.
                                queuedDownloads.remove(attachmentId);
                                pendingDownloads.add(attachmentId);
                            }
                        }
                    }
                }
            }
            // After the last pending download, a scheduled reload is cancelled and run at once.
            if (pendingDownloads.size() <= 0) {
                HtmlBodyUpdateRunnable runnable = htmlBodyUpdateRunnable;
                if (runnable != null && attachment != null) {
                    rootView.removeCallbacks(runnable);
                    logger.info("last image downloaded. run iHTMLBodyViewUpdateRunnable", logTag);
                    htmlBodyUpdateRunnable.run();
                }
            }
            // Called after the bookkeeping so freed slots and requeued ids are used straight away.
            scheduleAttachmentDownloads();
            updateProgressBar();
        }
    }

    /**
     * Handles the result of both save pickers: the document picker streams into the chosen Uri,
     * the folder picker saves into the chosen path.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The document picker branch requires a stored pendingAttachmentId and a Uri in the
        // result.
        if (requestCode == WRITE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (pendingAttachmentId != null && !pendingAttachmentId.isEmpty()) {
                AttachmentResponse attachment = attachmentsById.get(pendingAttachmentId);
                Uri data = intent.getData();
                if (attachment != null && data != null) {
                    Activity activity = getActivity();
                    // Marked pending before the task starts so the spinner shows immediately.
                    pendingDownloads.add(pendingAttachmentId);
                    updateProgressBar();
                    if (activity != null && !activity.isFinishing() && isAdded()) {
                        TaskCallback<Void, Pair<String, Pair<String, Uri>>> callback = new TaskCallback<Void, Pair<String, Pair<String, Uri>>>() {
                            @Override
                            public void onTaskFinished(int result, Pair<String, Pair<String, Uri>> pair) {
                                // A result without id or Uri is logged to Crashlytics and reported
                                // as a download error.
                                if (pair != null && pair.first != null && pair.second != null && pair.second.second != null) {
                                    onAttachmentOpened(result, pair.first, pair.second.second);
                                    return;
                                }
                                FirebaseCrashlytics.getInstance().log("Unfortunately something went wrong when downloading the file");
                                showErrorResource(R.string.uem_download_error);
                            }

                            @Override
                            public void onTaskInProgress(Void value) {
                            }
                        };
                        // The task writes to the Uri and is registered for cancellation by
                        // resetState.
                        RetrieveMessageAttachmentApiCallTask task = new RetrieveMessageAttachmentApiCallTask(activity, attachment, data);
                        attachmentTasks.put(attachment.getId(), task);
                        TaskManager.getInstance().submitTask(task, callback);
                    }
                }
            }
        } else if (intent != null) {
            String attachmentId = intent.getStringExtra("IxretoMessageAttachmentId");
            if (rootView != null && attachmentId != null && attachmentId.length() > 0) {
                // A cancelled or failed folder pick drops the id from pending so the spinner can
                // stop.
                if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_ATTACHMENT) {
                    String path = intent.getStringExtra("RESULT_PATH");
                    if (path != null && path.length() > 0) {
                        AttachmentResponse attachment = attachmentsById.get(attachmentId);
                        if (attachment != null) {
                            saveAttachmentToPath(path, attachment);
                        }
                    }
                } else {
                    pendingDownloads.remove(attachmentId);
                }
                updateProgressBar();
            }
        }
    }

    /**
     * Rebuilds the recipient rows and attachment chips after a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (rootView != null && messageDetail != null) {
            // Runs 100 ms later so the rows are built after the new configuration has been laid
            // out.
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    buildRecipientRows();
                    loadAttachmentViews();
                }
            }, 100L);
        }
    }

    /**
     * On tablets the message actions go into the main activity's secondary toolbar, which is
     * cleared and refilled here.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (DeviceInfo.getInstance().isTablet()) {
            FragmentActivity activity = getActivity();
            if (activity != null && activity instanceof MainActivity) {
                Toolbar toolbar = ((MainActivity) activity).getSecondaryToolbar();
                if (toolbar != null) {
                    if (toolbar.getMenu() != null) {
                        toolbar.getMenu().clear();
                    }
                    toolbar.inflateMenu(R.menu.activity_emaildetail_toolbar);
                    toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int itemId = item.getItemId();
                            if (itemId == R.id.action_reply) {
                                showReplyPopup();
                                return true;
                            }
                            if (itemId == R.id.action_options) {
                                showOptionsPopup();
                                return true;
                            }
                            if (itemId == R.id.action_report_one_button) {
                                reportOneButton();
                                return true;
                            }
                            return false;
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds the view and loads the message chosen in the list. The instance is retained across
     * configuration changes and per-message state is reset first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);
        resetState();
        rootView = inflater.inflate(R.layout.email_details_v2, container, false);
        LinearLayout bodyLayout = rootView.findViewById(R.id.uem_ll_child_scroll_view);
        String fromAddress = null;
        // The WebView is built with the application context and added at child index 12 of the
        // body layout.
        bodyWebView = new ZoomWebView(getActivity().getApplicationContext(), null);
        bodyWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        bodyWebView.setLongClickable(true);
        bodyWebView.setVisibility(View.GONE);
        bodyWebView.setHorizontalScrollBarEnabled(true);
        bodyLayout.addView(bodyWebView, 12);
        setHasOptionsMenu(true);

        // Arguments are required; getArguments() must not be null here.
        Bundle bundle = getArguments();
        token = bundle.getString("token");
        listTitle = bundle.getString("emailFullViewMessageListTitle", "");
        ccmAllowed = bundle.getBoolean("BUNDLE_KEY_IS_CCM_ALLOWED", false);
        checkCcm = bundle.getBoolean("BUNDLE_KEY_CHECK_CCM");
        listTypeEvent = bundle.getString("emailFullViewMessageListTypeFabricEvent");

        // consumeResult hands over the list and position; the index selects this fragment's
        // message, e.g. position 2 in a list of 5 shows the third entry.
        Pair<Integer, List<FetchMessageBatchResponse>> result = BatchResultHolder.consumeResult();
        int position = -1;
        if (result != null && result.first != null) {
            position = result.first;
        }
        messageIndex = position;
        messageCount = (result != null && result.second != null) ? result.second.size() : 0;
        if (messageIndex >= 0 && messageIndex < messageCount && result != null) {
            FetchMessageBatchResponse fetchResult = result.second.get(messageIndex);
            if (fetchResult != null) {
                messageDetail = fetchResult.getMessage();
                messageException = fetchResult.getException();
                messageId = fetchResult.getId();
            }
        }

        // Phones listen for later batch results and remove the listener again in onDestroyView.
        if (!DeviceInfo.getInstance().isTablet()) {
            BatchResultHolder.addListener(this);
        }

        AuthProvider session = AuthManager.getInstance().getSession();
        if (session != null) {
            currentUser = session.getAccount();
            AccountSettings settings = (AccountSettings) AuthRegistry.getInstance().getAccountSettings().get("ALL");
            if (settings != null) {
                // The shared settings store flags as "1" strings; any other value means off.
                isTablet = "1".equals(settings.getString("isTablet"));
                loadImages = "1".equals(settings.getString("load_images"));
            }
            Entity account = session.getAccount();
            if (account != null && account.getKey() != null && account.getKey().length() > 0) {
                // The auto-save folder is used only when exporting is allowed and, on EGood, no
                // authentication is pending.
                if (settings != null && settings.isEnabled(ManagedAppConfig.getInstance(getActivity()).getExportFilesScope())) {
                    if (AppConstants.platform != DevicePlatform.EGood) {
                        autoSaveLocation = settings.getString("auto_saving_location");
                    } else if (getActivity() instanceof BaseActivity && !((BaseActivity) getActivity()).isAuthRequired()) {
                        autoSaveLocation = settings.getString("auto_saving_location");
                    }
                }
            } else {
                // Without a signed-in account key no message is shown.
                messageDetail = null;
                messageId = null;
            }
        }

        if (rootView != null) {
            // On tablets the header is hidden when there is no message or no sender address.
            if (isTablet) {
                if (messageDetail != null) {
                    fromAddress = messageDetail.getBestFromEmailAddressString();
                }
                if (messageDetail == null || fromAddress == null || fromAddress.length() <= 0) {
                    hideMessageHeader();
                }
            }
            if (messageDetail != null) {
                updateNavigationBar();
                loadMessageBody();
                updateProgressBar();
                updateBlockOptions();
                buildRecipientRows();
            }
            // The secure dashboard views are bound before updateSecureMessageDashboard, which
            // relies on them.
            secureDashboardContainer = (LinearLayout) rootView.findViewById(R.id.secure_message_sent_dashboard_container);
            moreSecureMessageButton = (HeuveticRomanTextView) secureDashboardContainer.findViewById(R.id.more_secure_message);
            secureActionContainer = (LinearLayout) secureDashboardContainer.findViewById(R.id.secure_message_sent_action_container);
            secureStatusText = (HeuveticBoldTextView) secureDashboardContainer.findViewById(R.id.secure_message_status);
            lockIcon = (ImageView) secureDashboardContainer.findViewById(R.id.lockIcon);
            recallButton = (HeuveticRomanTextView) secureDashboardContainer.findViewById(R.id.recall_message_sent_dashboard);
            extendExpiryButton = (HeuveticRomanTextView) secureDashboardContainer.findViewById(R.id.extend_expiry_sent_dashboard);
            secureTable = (TableLayout) secureDashboardContainer.findViewById(R.id.secure_message_sent_table);
            updateSecureMessageDashboard();
        }

        if (rootView != null) {
            deliveryStatusDashboard = (MessageDeliveryStatusDashboard) rootView.findViewById(R.id.email_details_message_delivery_status_dashboard);
        }
        if (deliveryStatusDashboard != null && messageDetail != null) {
            LinkedHashMap<String, AddressResponse> addresses = messageDetail.getAllRecipients();
            // The delivery dashboard appears only in Sent Items for messages without CCM and with
            // recipients.
            if (listTypeEvent != null && listTypeEvent.equals("Sent Items") && !ccmAllowed
                    && addresses != null && !addresses.isEmpty()) {
                deliveryStatusDashboard.setOnDashboardClickListener(this);
                deliveryStatusDashboard.setVisibility(View.VISIBLE);
            } else {
                deliveryStatusDashboard.setVisibility(View.GONE);
            }
        }
        return rootView;
    }

    /**
     * Tears down the view: removes the WebView, cancels running tasks and downloads, deletes the
     * EML file and clears view state.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null && bodyWebView != null) {
            if (rootView instanceof ViewGroup) {
                ((ViewGroup) rootView).removeView(bodyWebView);
            }
            // The WebView is destroyed only after the zoom-controls timeout plus 100 ms has
            // passed.
            bodyWebView.postDelayed(new WebViewCleanupRunnable(bodyWebView), ViewConfiguration.getZoomControlsTimeout() + 100L);
        }

        // Reset before the other cancellations so the body and avatar tasks stop first.
        resetState();

        if (managedSenderTaskId != null) {
            TaskManager.getInstance().cancelTask(managedSenderTaskId);
            managedSenderTask = null;
        }
        if (recallTaskId != null) {
            TaskManager.getInstance().cancelTask(recallTaskId);
            recallTask = null;
        }
        if (extendExpiryTaskId != null) {
            TaskManager.getInstance().cancelTask(extendExpiryTaskId);
            extendExpiryTask = null;
        }
        if (deliveryStatusTaskId != null) {
            TaskManager.getInstance().cancelTask(deliveryStatusTaskId);
            deliveryStatusTask = null;
        }
        if (downloadEmlTaskId != null) {
            TaskManager.getInstance().cancelTask(downloadEmlTaskId);
            downloadEmlTaskId = null;
        }
        // The downloaded EML is deleted with the view; a failure is only logged.
        if (emlPath != null && emlPath.length() > 0) {
            File file = new File(emlPath);
            if (file.exists() && !file.delete()) {
                Log.e("EmailFullView", "File Deletion Failed");
            }
        }
        // Clearing rootView makes task callbacks that arrive later skip their view work.
        rootView = null;
        navigationScrollListener = null;
        autoSaveLocation = null;
        loadImages = false;
        overridePostScheduled = false;

        // cancel the embedded image downloads still running
        Iterator<Map.Entry<String, String>> it = downloadTaskIds.entrySet().iterator();
        // Embedded image tasks still running are cancelled and dropped from both maps.
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String attachmentId = entry.getKey();
            String taskId = entry.getValue();
            TaskManager.getInstance().cancelTask(taskId);
            downloadTasks.remove(attachmentId);
            it.remove();
        }
        downloadTaskIds.clear();

        if (!DeviceInfo.getInstance().isTablet()) {
            BatchResultHolder.removeListener(this);
        }
    }

    /**
     * Routes the toolbar items; on phones the menu comes from the fragment's options menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_reply) {
            showReplyPopup();
            return true;
        }
        if (itemId == R.id.action_options) {
            showOptionsPopup();
            return true;
        }
        if (itemId == R.id.action_report_one_button) {
            reportOneButton();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the state of the toolbar items by position: 0 is reply, 1 is options and 2 is the
     * one-button report.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Activity activity = getActivity();
        if ((activity != null) && !activity.isFinishing() && isAdded()) {
            optionsMenu = menu;
            if (DeviceInfo.getInstance().isTablet()) {
                // On tablets the items live in MainActivity's secondary toolbar menu.
                optionsMenu = ((MainActivity) activity).getSecondaryToolbar().getMenu();
            }

            boolean hasMessageId = (messageId != null) && (messageId.length() > 0);
            AuthRegistry registry = AuthRegistry.getInstance();
            // Reply needs a message id, compose permission and at least one of reply, reply all or
            // forward.
            boolean composeEnabled = hasMessageId && registry.isAllowed("Gateway.Email.Compose");
            if (composeEnabled) {
                boolean replyEnabled = registry.isAllowed("Gateway.Email.Compose.Reply")
                        || registry.isAllowed("Gateway.Email.Compose.ReplyAll");
                composeEnabled = replyEnabled || registry.isAllowed("Gateway.Email.Compose.Forward");
            }

            MenuItemStyler.applyMenuItemState(getResources(), optionsMenu.getItem(0), composeEnabled);
            MenuItemStyler.applyMenuItemState(getResources(), optionsMenu.getItem(1), showReportAction);

            oneButtonExperience = AuthRegistry.getInstance().isAllowed("Gateway.SpamPhishing.OneButtonExperience");
            // With the one-button experience the options item is hidden and the report item shown,
            // enabled outside Sent Items with managed-sender permission.
            if (oneButtonExperience) {
                MenuItemStyler.applyMenuItemVisibility(getResources(), optionsMenu.getItem(1), false);
                MenuItemStyler.applyMenuItemVisibility(getResources(), optionsMenu.getItem(2), true);
                MenuItemStyler.applyMenuItemState(getResources(), optionsMenu.getItem(2),
                        !listTitle.equals(getResources().getString(R.string.uem_sent_items_title))
                        && AuthRegistry.getInstance().isAllowed("Gateway.Block.ManagedSenders"));
            }
        }
    }

    /**
     * Handles the storage permission answer for an attachment save.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        SharedPreferences prefs = getActivity().getSharedPreferences(permissionPrefsName, Context.MODE_PRIVATE);
        if (storagePermissionRequestCode == requestCode) {
            // Granted: the pending save continues and the denied-forever flag is cleared.
            if (PermissionHelper.allGranted(grantResults)) {
                saveAttachmentToDefaultLocation(pendingAttachmentId);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(permissionDeniedForeverKey, false);
                editor.commit();
            } else if (!shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Refused with no rationale: the first time only the flag is set; a later refusal
                // with the flag already set shows the settings dialog.
                if (prefs.getBoolean(permissionDeniedForeverKey, false)) {
                    PermissionHelper.showPermissionDialog(getActivity(), getString(R.string.missing_external_storage_permission), false);
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(permissionDeniedForeverKey, true);
                editor.commit();
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(permissionDeniedForeverKey, false);
                editor.commit();
            }
        }
    }

    /**
     * Switches to the message at a new list position: cancels a body request in flight, updates
     * position and count, and either reloads or applies the message directly.
     */
    public void onFetched(Pair<Integer, List<FetchMessageBatchResponse>> result) {
        MessageDetailResponse newMessage = null;
        if (messageLoadTaskId != null) {
            TaskManager.getInstance().cancelTask(messageLoadTaskId);
            messageLoadTask = null;
            // Releases the count that the cancelled body request held.
            if ((1 == pendingTaskCount) && (null != messageLoadTaskId) && (messageLoadTaskId.length() > 0)) {
                pendingTaskCount--;
            }
            messageLoadTaskId = null;
        }

        String previousMessageId = (messageDetail == null) ? null : messageDetail.getId();
        messageIndex = (result != null && result.first != null) ? result.first : -1;
        messageCount = (result != null && result.second != null) ? result.second.size() : 0;

        String exception;
        boolean needsReload;
        if ((messageIndex >= 0) && (messageIndex < messageCount)) {
            if (result != null) {
                FetchMessageBatchResponse fetchResult = result.second.get(messageIndex);
                if (null != fetchResult) {
                    messageId = fetchResult.getId();
                    newMessage = fetchResult.getMessage();
                    exception = fetchResult.getException();
                } else {
                    exception = null;
                }
                // A reload is needed unless there was no previous message and the new one has no
                // id.
                needsReload = (newMessage != null && newMessage.getId() != null && !newMessage.getId().equals(previousMessageId))
                        || previousMessageId != null;
            } else {
                exception = null;
                needsReload = false;
            }
        } else {
            // A position outside the list clears the message id and reloads with no message.
            messageId = null;
            needsReload = true;
            exception = null;
        }

        // CCM is allowed when the message can be extended or recalled, or its user status is
        // already recalled or expired.
        if (checkCcm && newMessage != null) {
            AllowedActions allowedActions = newMessage.getAllowedActions();
            ccmAllowed = (allowedActions != null && (allowedActions.isCanExtend() || allowedActions.isCanRecall()))
                    || (newMessage.getUserStatus() != null
                    && (newMessage.getUserStatus().isRecalled() || newMessage.getUserStatus().isExpired()));
        }

        // Reloading resets state on the UI thread; the direct path keeps current state and only
        // loads the body and header.
        if (needsReload) {
            reloadMessage(newMessage, exception);
        } else {
            messageDetail = newMessage;
            messageException = exception;
            loadMessageBody();
            getActivity().invalidateOptionsMenu();
            updateNavigationBar();
        }
    }

    /**
     * Opens the composer for the address stored by the last address tap.
     */
    public void composeToRecipient() {
        openComposerWithRecipient(recipientAddress);
    }

    // True when the address is the sender of the message and is not the user's own address.
    protected boolean isBlockableSender(String address) {
        boolean blockable = false;
        if (messageDetail != null) {
            String fromAddress = messageDetail.getBestFromEmailAddressString();
            boolean isSender = fromAddress != null ? fromAddress.equalsIgnoreCase(address) : false;
            // Compared case-insensitively against both the current user and the session account.
            boolean isCurrentUser = currentUser != null && currentUser.getKey().equalsIgnoreCase(address);
            Entity account = AuthManager.getInstance().getSession().getAccount();
            boolean isAccount = account != null ? account.getKey().equalsIgnoreCase(address) : false;
            if (isSender && !isCurrentUser && !isAccount) {
                blockable = true;
            }
        }
        return blockable;
    }

    /**
     * The toast appears only when the error handler reports success.
     */
    public void showReportedToast(int result) {
        Activity activity = getActivity();
        if ((activity != null) && !activity.isFinishing() && isAdded() && ApiErrorHandler.handleApiError(activity, result)) {
            ToastUtils.showToast(activity, getResources().getString(R.string.action_one_button_message_reported), true);
        }
    }

    public void showPhishingReported(int result) {
        Activity activity = getActivity();
        if ((activity != null) && !activity.isFinishing() && isAdded() && ApiErrorHandler.handleApiError(activity, result)) {
            ToastUtils.showToast(activity, getResources().getString(R.string.uem_phishing_reported), false);
        }
    }

    /**
     * Saves an attachment into a folder, keeping its name within 127 characters and asking what to
     * do when a file of that name exists.
     */
    protected void saveAttachmentToPath(String path, AttachmentResponse attachment) {
        Activity activity = getActivity();
        if (attachment != null && activity != null && !activity.isFinishing() && isAdded()) {
            // The name is stripped of unsafe characters before its length is checked.
            String fileName = AttachmentFileWriter.stripUnsafeChars(attachment.getValidFileName());
            String extension = attachment.getExtension();
            int extensionLength;
            // The extension length counts its dot, e.g. "pdf" counts 4.
            if (extension != null && extension.length() > 0) {
                extensionLength = extension.length() + 1;
            } else {
                extensionLength = 0;
            }
            // If the name does not contain the extension, the whole name is truncated instead.
            if (extension == null || !fileName.contains(extension)) {
                extensionLength = 0;
            }
            // keep the file name within 127 characters, preserving the extension
            if (extensionLength > 0) {
                // Example: a 140-character name ending ".pdf" keeps 123 characters before ".pdf",
                // giving 127.
                if (fileName.length() > 0 && fileName.length() - extensionLength > 0) {
                    fileName = TokenReplacer.sanitizeAndTruncate(fileName.substring(0, fileName.length() - extensionLength),
                            127 - extensionLength) + "." + extension;
                }
            } else {
                fileName = TokenReplacer.sanitizeAndTruncate(fileName, 127);
            }
            final String targetName = fileName;
            // An existing file offers to replace it or create a numbered copy.
            if (new File(path + "/" + targetName).exists()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.dialog);
                builder.setMessage(Html.fromHtml(getResources().getString(R.string.file_explorer_duplicate_message)
                        + " <b>" + attachment.getFileName() + "</b> "
                        + getResources().getString(R.string.file_explorer_prepand_folder) + " <u>" + path + "</u> ?"));
                builder.setPositiveButton(getResources().getText(R.string.file_explorer_replace_file),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Replace overwrites by downloading to the same name.
                        downloadAttachment(attachment, path, targetName);
                        dialog.cancel();
                    }
                });
                builder.setNegativeButton(getResources().getText(R.string.file_explorer_create_file),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // find a free name by adding a counter before the extension
                        int extensionIndex;
                        // The counter goes before the first occurrence of the extension, e.g.
                        // "report.pdf" becomes "report(1).pdf", then "report(2).pdf".
                        if (extension != null && extension.length() > 0) {
                            extensionIndex = targetName.indexOf(extension);
                        } else {
                            extensionIndex = -1;
                        }
                        int counter = 0;
                        String newName;
                        File file;
                        do {
                            counter++;
                            if (extensionIndex > 0) {
                                int dotIndex = extensionIndex - 1;
                                newName = targetName.substring(0, dotIndex) + "(" + counter + ")"
                                        + targetName.substring(dotIndex, targetName.length());
                            } else if (extensionIndex == 0 && extension != null && extension.length() == targetName.length()) {
                                // A name that is only the extension gets an "m" prefix, e.g.
                                // "m(1)pdf".
                                newName = "m(" + counter + ")" + targetName;
                            } else {
                                // Without an extension the counter is appended, e.g. "notes(1)".
                                newName = targetName + "(" + counter + ")";
                            }
                            file = new File(path + "/" + newName);
                        } while (file.exists() && !file.isDirectory());
                        // The loop stops at the first name that does not exist or is a directory.
                        downloadAttachment(attachment, path, newName);
                        dialog.cancel();
                    }
                });
                builder.create().show();
            } else {
                downloadAttachment(attachment, path, targetName);
            }
        }
    }

    public void showSpamReported(int result) {
        Activity activity = getActivity();
        if ((activity != null) && !activity.isFinishing() && isAdded() && ApiErrorHandler.handleApiError(activity, result)) {
            ToastUtils.showToast(activity, getResources().getString(R.string.uem_spam_reported), false);
        }
    }

    /**
     * Reports the message in one step; the result shows the reported toast.
     */
    protected void reportOneButton() {
        Activity activity = getActivity();
        if ((activity != null) && isAdded() && !activity.isFinishing()) {
            if ((messageDetail != null) && (messageDetail.getId() != null) && (messageDetail.getId().length() > 0)) {
                TaskCallback<Void, Void> taskCallback = new TaskCallback<Void, Void>() {
                    @Override
                    public void onTaskFinished(int resultCode, Void result) {
                        showReportedToast(resultCode);
                    }

                    @Override
                    public void onTaskInProgress(Void value) {
                    }
                };
                // Reports under ReportType.EMESSAGE; the task needs a message id.
                TaskManager.getInstance().submitTask(new AbuseReportApiCallTask(activity, messageDetail.getId(), ReportType.EMESSAGE),
                        taskCallback);
            }
        }
    }

    /**
     * Reports the message as phishing; the result toast comes from PhishingReportCallback.
     */
    protected void reportPhishing() {
        Activity activity = getActivity();
        if ((activity != null) && isAdded() && !activity.isFinishing()) {
            if ((messageDetail != null) && (messageDetail.getId() != null) && (messageDetail.getId().length() > 0)) {
                PhishingReportCallback callback = new PhishingReportCallback();
                AbuseReportApiCallTask task = new AbuseReportApiCallTask(activity, messageDetail.getId(), ReportType.EPHISHING);
                TaskManager.getInstance().submitTask(task, callback);
            }
        }
    }

    /**
     * Reports the message as spam; the result toast comes from SpamReportCallback.
     */
    protected void reportSpam() {
        Activity activity = getActivity();
        if ((activity != null) && isAdded() && !activity.isFinishing()) {
            if ((messageDetail != null) && (messageDetail.getId() != null) && (messageDetail.getId().length() > 0)) {
                SpamReportCallback callback = new SpamReportCallback();
                AbuseReportApiCallTask task = new AbuseReportApiCallTask(activity, messageDetail.getId(), ReportType.ESPAM);
                TaskManager.getInstance().submitTask(task, callback);
            }
        }
    }

    /**
     * Nothing happens when the delivery dashboard collapses; running tasks keep going.
     */
    @Override
    public void onCollapse() {
    }

    /**
     * Forwards the spam report result to showSpamReported.
     */
    class SpamReportCallback implements TaskCallback<Void, Void> {
        @Override
        public void onTaskFinished(int resultCode, Void result) {
            showSpamReported(resultCode);
        }

        @Override
        public void onTaskInProgress(Void value) {
        }
    }

    class PhishingReportCallback implements TaskCallback<Void, Void> {
        @Override
        public void onTaskFinished(int resultCode, Void result) {
            showPhishingReported(resultCode);
        }

        @Override
        public void onTaskInProgress(Void value) {
        }
    }

    /**
     * Destroys a WebView after it has been removed from the layout; any error is logged.
     */
    private class WebViewCleanupRunnable implements Runnable {
        private WebView webView;

        WebViewCleanupRunnable(WebView webView) {
            this.webView = webView;
        }

        @Override
        public void run() {
            // Cache clearing, child removal and destroy run in that order.
            try {
                webView.clearCache(true);
                webView.removeAllViews();
                webView.destroy();
            } catch (Throwable t) {
                logger.errorWithThrowable("WebView cleanup Runnable", logTag, t);
            }
        }
    }

    // Hides the navigation bar while scrolling down and shows it again while scrolling up.
    private class NavigationScrollListener implements ZoomWebView.OnScrollChangedListener {
        /**
         * rootView here is the view passed at creation; the scroll handler checks the fragment's
         * own rootView instead.
         */
        View rootView;
        View navigationLayout;
        View extraView;

        @Override
        public void onScrollChanged(int x, int y, int oldx, int oldy) {
            if (EmailFullViewFragment.this.rootView != null) {
                if (navigationLayout != null) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) navigationLayout.getLayoutParams();
                    // Movements under 5 pixels are ignored, e.g. from 100 to 103, but 100 to 110
                    // counts.
                    final int SCROLL_THRESHOLD = 5;
                    if (Math.abs(y - oldy) < SCROLL_THRESHOLD) {
                        return;
                    }
                    // Scrolling down slides the bar out by its height and scrolling up brings it
                    // back, each over 200 ms.
                    boolean scrollingDown = y > oldy;
                    if (scrollingDown) {
                        if (navigationBarVisible) {
                            navigationBarVisible = false;
                            navigationLayout.animate().translationY(navigationLayout.getHeight())
                                    .setInterpolator(new AccelerateInterpolator()).setDuration(200L);
                        }
                    } else if (!navigationBarVisible) {
                        navigationBarVisible = true;
                        navigationLayout.animate().translationY(0.0f)
                                .setInterpolator(new AccelerateInterpolator()).setDuration(200L);
                    }
                }
            }
        }

        /**
         * The extra view is optional and null here.
         */
        private NavigationScrollListener(View rootView, View navigationLayout) {
            this(rootView, navigationLayout, null);
        }

        private NavigationScrollListener(View rootView, View navigationLayout, View extraView) {
            this.rootView = rootView;
            this.navigationLayout = navigationLayout;
            this.extraView = extraView;
        }
    }

    /**
     * Reloads the stored HTML body so the WebView requests its cid: images again and now finds the
     * downloaded ones.
     */
    public class HtmlBodyUpdateRunnable implements Runnable {
        @Override
        public void run() {
            logger.info("UpdateHTMLBodyViewEmbeddedImageRunnable.run", logTag);
            // Cleared first so the next finished download may schedule a new reload.
            htmlBodyUpdateRunnable = null;
            Activity activity = getActivity();
            if ((null != rootView) && (null != messageDetail) && (null != activity) && !activity.isFinishing() && isAdded()) {
                if (null != bodyWebView) {
                    logger.info("bodyWebView.loadDataWithBaseURL", logTag);
                    // bodyLoading is set again until onPageFinished.
                    bodyLoading = true;
                    bodyWebView.loadDataWithBaseURL("file://" + activity.getBaseContext().getFilesDir().getAbsolutePath(),
                            messageDetail.getHtmlBody(), "text/html", "utf-8", "");
                }
            }
            // Attachment chips are rebuilt even when the view is gone.
            loadAttachmentViews();
        }
    }

    /**
     * Replaces the shown message on the UI thread: stores it, resets state, then reloads body,
     * recipients, attachments, dashboard and menu.
     */
    private class MessageRefreshRunnable implements Runnable {
        private final MessageDetailResponse messageDetail;
        private final String messageException;

        @Override
        public void run() {
            // The fields are set before resetState, which does not touch them.
            EmailFullViewFragment.this.messageDetail = messageDetail;
            EmailFullViewFragment.this.messageException = messageException;
            resetState();
            if (null != rootView) {
                loadMessageBody();
                buildRecipientRows();
                loadAttachmentViews();
                updateSecureMessageDashboard();
                getActivity().invalidateOptionsMenu();
            }
        }

        private MessageRefreshRunnable(MessageDetailResponse messageDetail, String messageException) {
            this.messageDetail = messageDetail;
            this.messageException = messageException;
        }
    }

    /**
     * Handles clicks on the interactive views and on the block confirmation dialogs.
     */
    protected class NavigationClickHandler implements DialogInterface.OnClickListener, View.OnClickListener {
        /**
         * Which confirmation dialog is showing; set by the confirm helpers and read when a dialog
         * button is pressed.
         */
        private DialogType dialogType = DialogType.DIALOG_TYPE_NONE;

        @Override
        public void onClick(View v) {
            if (null != rootView) {
                // The position is read before it is set to -1, so a second tap acts on -1 and does
                // nothing.
                int messageIndex = EmailFullViewFragment.this.messageIndex;
                Activity activity = getActivity();
                switch (v.getId()) {
                    case R.id.uem_email_details_load_images_override:
                        v.setEnabled(false);
                        hideLoadImagesOverride();
                        break;
                    case R.id.uem_email_details_navigation_back_button:
                        // The batch listener is removed so results arriving during the switch do
                        // not reach this fragment.
                        BatchResultHolder.removeListener(EmailFullViewFragment.this);
                        v.setEnabled(false);
                        hideMoreMenu();
                        EmailFullViewFragment.this.messageIndex = -1;
                        if (-1 != messageIndex) {
                            // The detail activity changes messages itself; on a tablet
                            // MainActivity is given the new index.
                            if (activity instanceof EmailDetailActivity && !activity.isFinishing() && isAdded()) {
                                ((EmailDetailActivity) activity).showPreviousMessage();
                                break;
                            }
                            if (activity instanceof MainActivity && DeviceInfo.getInstance().isTablet()
                                    && !activity.isFinishing() && isAdded()) {
                                --messageIndex;
                                ((MainActivity) activity).refreshListFragment(messageIndex);
                            }
                        }
                        break;
                    case R.id.uem_email_details_navigation_next_button:
                        BatchResultHolder.removeListener(EmailFullViewFragment.this);
                        v.setEnabled(false);
                        hideMoreMenu();
                        EmailFullViewFragment.this.messageIndex = -1;
                        if (-1 != messageIndex) {
                            if (activity instanceof EmailDetailActivity && !activity.isFinishing() && isAdded()) {
                                ((EmailDetailActivity) activity).showNextMessage();
                                break;
                            }
                            if (activity instanceof MainActivity && DeviceInfo.getInstance().isTablet()
                                    && !activity.isFinishing() && isAdded()) {
                                ++messageIndex;
                                ((MainActivity) activity).refreshListFragment(messageIndex);
                            }
                        }
                        break;
                    // Inline recipient menu buttons; the confirm dialog uses this handler for its
                    // buttons.
                    case R.id.uem_email_details_recipient_menu_block_domain: {
                        v.setEnabled(false);
                        hideRecipientMenu();
                        dialogType = DialogType.DIALOG_TYPE_CONFIRM_BLOCK_DOMAIN;
                        // The domain is the text after the first '@'.
                        String domain = recipientAddress.substring(recipientAddress.indexOf('@') + 1);
                        showConfirmDialog(
                                getResources().getString(R.string.uem_block_domain_confirm_title),
                                getResources().getString(R.string.uem_block_domain_confirm_body).replace("$DOMAIN$", domain),
                                getResources().getString(R.string.uem_block_domain_confirm_button_text),
                                clickHandler,
                                getResources().getString(R.string.uem_cancel),
                                clickHandler);
                        break;
                    }
                    case R.id.uem_email_details_recipient_menu_block_sender:
                        v.setEnabled(false);
                        hideRecipientMenu();
                        dialogType = DialogType.DIALOG_TYPE_CONFIRM_BLOCK_SENDER;
                        showConfirmDialog(
                                getResources().getString(R.string.uem_block_sender_confirm_title),
                                getResources().getString(R.string.uem_block_sender_confirm_body).replace("$EMAIL$", recipientAddress),
                                getResources().getString(R.string.uem_block_sender_confirm_button_text),
                                clickHandler,
                                getResources().getString(R.string.uem_cancel),
                                clickHandler);
                        break;
                    case R.id.uem_email_details_recipient_menu_cancel:
                        v.setEnabled(false);
                        hideRecipientMenu();
                        break;
                    case R.id.uem_email_details_recipient_menu_copy:
                        v.setEnabled(false);
                        hideRecipientMenu();
                        if ((null != activity) && !activity.isFinishing()) {
                            new ClipboardHelper(activity).setClip(ClipData.newPlainText("EmailAddress", recipientAddress));
                        }
                        break;
                    case R.id.uem_email_details_recipient_menu_new_message:
                        v.setEnabled(false);
                        hideRecipientMenu();
                        openComposerWithRecipient(recipientAddress);
                        break;
                    case R.id.uem_email_details_reply_cancel:
                        v.setEnabled(false);
                        hideReplyMenu();
                        break;
                    case R.id.uem_email_details_reply_forward:
                        v.setEnabled(false);
                        hideReplyMenu();
                        composeFromMessage("forward");
                        break;
                    case R.id.uem_email_details_reply_reply:
                        v.setEnabled(false);
                        hideReplyMenu();
                        composeFromMessage(REPLY_TYPE_REPLY);
                        break;
                    case R.id.uem_email_details_reply_replyall:
                        v.setEnabled(false);
                        hideReplyMenu();
                        composeFromMessage("reply_all");
                        break;
                    case R.id.uem_email_details_report_phishing:
                        v.setEnabled(false);
                        hideMoreMenu();
                        reportPhishing();
                        break;
                    case R.id.uem_email_details_report_spam:
                        v.setEnabled(false);
                        hideMoreMenu();
                        reportSpam();
                        break;
                    // Disabled until the dialog is dismissed and updateProgressBar enables it
                    // again.
                    case R.id.uem_email_details_warning_image:
                        v.setEnabled(false);
                        showImageDownloadFailDialog();
                        break;
                    case R.id.uem_folders_menu_cancel:
                        v.setEnabled(false);
                        hideFolderMenu();
                        break;
                    case R.id.uem_folders_menu_new_message:
                        v.setEnabled(false);
                        hideFolderMenu();
                        composeNewMessage();
                        break;
                    case R.id.uem_folders_menu_search:
                        v.setEnabled(false);
                        hideFolderMenu();
                        openAdvancedSearch();
                        break;
                    case R.id.uem_more_menu_cancel:
                        v.setEnabled(false);
                        hideMoreMenu();
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button acts; any button clears dialogType and closes the dialog.
            if (DialogInterface.BUTTON_POSITIVE == which) {
                switch (dialogType) {
                    case DIALOG_TYPE_CONFIRM_BLOCK_SENDER:
                        blockSender(recipientAddress);
                        break;
                    case DIALOG_TYPE_CONFIRM_BLOCK_DOMAIN:
                        blockDomain(recipientAddress);
                        break;
                    default:
                        break;
                }
            }
            dialogType = DialogType.DIALOG_TYPE_NONE;
            dialog.cancel();
        }
    }

    /**
     * Identifies which block confirmation a dialog click belongs to.
     */
    private enum DialogType {
        DIALOG_TYPE_CONFIRM_BLOCK_SENDER,
        DIALOG_TYPE_CONFIRM_BLOCK_DOMAIN,
        DIALOG_TYPE_NONE
    }
}
