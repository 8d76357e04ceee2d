/*
 * Hosts the email composer fragment and connects the toolbar's send, attach, policies and Up
 * actions to it. onCreate installs a fragment factory that carries a ComposerController and the
 * policy presenter, adds the fragment, and registers itself as the fragment's
 * ActivityStateListener. The fragment then drives the send and attach menu states through
 * setLoading and setEnabled. Attaching runs through a permission check, then a file picker or the
 * camera, and each flow uses one request code for both the permission request and the activity
 * result. The photo path and URI are stored before the camera starts and are read back when its
 * result arrives.
 */
package com.ixreto.msa.v3.application.presentation.views.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.TooltipCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import com.ixreto.R
import com.ixreto.android.uem2.application.utils.FileDialog
import com.ixreto.composer.controller.ComposerController
import com.ixreto.compose.action.MailActionTypes.ActionType
import com.ixreto.ui.menu.MenuItemStyler
import com.ixreto.keyboard.attachKeyboardListener
import com.ixreto.msa.v3.application.gui.view.email.composer.policy.PoliciesView
import com.ixreto.msa.v3.application.gui.view.email.fragment.EmailComposerFragmentV2
import com.ixreto.msa.v3.application.gui.view.email.fragment.EmailComposerFragmentV2Factory
import com.ixreto.msa.v3.application.presentation.extras.DeviceInfo
import com.ixreto.msa.v3.application.presentation.extras.ResultKeys
import com.ixreto.msa.v3.application.presentation.views.activities.listeners.ActivityStateListener
import com.ixreto.msa.v3.application.presentation.views.custom.DebouncedPopupMenu
import com.ixreto.msa.v3.application.presentation.views.dialogs.MessageAlertDialog
import java.io.File
import java.io.IOException

class EmailComposerActivityV2: ConnectableActivity(), DebouncedPopupMenu.OnMenuItemClickListener, ActivityStateListener {
    private val logTag = "EmailComposer"
    /**
     * Cached states of the send and attach items; onPrepareOptionsMenu reapplies them whenever the
     * menu is rebuilt.
     */
    private var sendEnabled: Boolean = false
    private var attachEnabled: Boolean = true
    private var policiesEnabled: Boolean = true
    /**
     * Set by takePhoto before the camera starts. They are read back on result 1008 because the
     * camera writes the image to the EXTRA_OUTPUT URI.
     */
    private var photoPath: String? = null
    private var photoUri: Uri? = null
    /**
     * Stays null until onCreateOptionsMenu runs, so the menu callbacks below only store their flag
     * until then.
     */
    private var optionsMenu: Menu? = null
    /**
     * Stays -1 until onCreate reads the device density; onConfigurationChanged compares against
     * it.
     */
    private var densityDpi: Int = -1
    private lateinit var composerFragment: EmailComposerFragmentV2

    /**
     * createTempFile adds its own random part to the millisecond-stamped prefix. If it throws,
     * image stays null and only a log entry is written.
     */
    private fun takePhoto() {
        val timeStamp = System.currentTimeMillis()
        val imageFileName = "imgnm_$timeStamp"
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        var image: File? = null
        try {
            image = File.createTempFile(imageFileName, ".jpg", storageDir)
            photoPath = image.absolutePath
        } catch (e: IOException) {
            Log.e(logTag, "IOException take photo")
        }
        if (image != null) {
            // This authority has to match a FileProvider declared for this package, or
            // getUriForFile cannot build the URI.
            val authority = packageName + ".fileprovider"
            val fileUri = FileProvider.getUriForFile(applicationContext, authority, image)
            if (fileUri != null) {
                photoUri = fileUri
                val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
                takePictureIntent.putExtra("return-data", true)
                // 1008 is the code that onActivityResult matches for a camera result.
                startActivityForResult(takePictureIntent, 1008)
            } else {
                Log.e(logTag, "File URI for taking picture cannot be created")
            }
        } else {
            Log.e(logTag, "File for taking picture cannot be created")
        }
    }

    /**
     * Uses 1009, the same code as the storage permission request, so a granted permission can
     * resume straight into this picker.
     */
    private fun launchFilePicker() {
        intent = Intent(this, FileDialog::class.java)
        intent.putExtra("CAN_SELECT_DIR", true)
        intent.putExtra("SELECTION_MODE", 1)
        startActivityForResult(intent, 1009)
    }

    private fun requestStoragePermissionAndPick() {
        // When the permission is missing, the picker opens later from onRequestPermissionsResult,
        // and only if the permission is granted.
        if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE), 1009)
        } else {
            launchFilePicker()
        }
    }

    private fun requestCameraPermissionAndCapture() {
        // Same pattern for the camera: a grant arrives in onRequestPermissionsResult with code
        // 1008, which then calls takePhoto.
        if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(android.Manifest.permission.CAMERA), 1008)
        } else {
            takePhoto()
        }
    }

    private fun trySend() {
        hideKeyboard()
        // With a subject the mail goes out at once. Without one the user has to confirm, and the
        // negative button leaves the composer open with nothing sent.
        if (composerFragment.hasSubject()) {
            composerFragment.sendEmail(false)
        } else {
            MessageAlertDialog.showDialog(
                this@EmailComposerActivityV2,
                getString(R.string.uem_composer_no_subject_question),
                null,
                getString(R.string.uem_composer_no_subject_send),
                { _, _ ->
                    composerFragment.sendEmail(false)
                },
                { _, _ -> },
                true,
                null
            )
        }
    }

    private fun setupToolbar(toolbarTitle: String) {
        // All three forward variants share one title. An empty or unknown value, such as the ""
        // that onCreate passes when the extra is missing, falls through to the new-message header.
        val title = when (toolbarTitle) {
            ActionType.EMPTY.value -> resources.getString(R.string.uem_composer_header_new_message)
            ActionType.REPLY.value -> resources.getString(R.string.uem_email_details_reply_reply)
            ActionType.REPLY_ALL.value -> resources.getString(R.string.uem_email_details_reply_replyall)
            ActionType.FORWARD.value -> resources.getString(R.string.uem_email_details_reply_forward)
            ActionType.FORWARD_AS_ATTACHMENT.value -> resources.getString(R.string.uem_email_details_reply_forward)
            ActionType.FORWARD_HELD.value -> resources.getString(R.string.uem_email_details_reply_forward)
            else -> resources.getString(R.string.uem_composer_header_new_message)
        }
        val mToolbar = findViewById<View>(R.id.email_composer_toolbar) as Toolbar
        setSupportActionBar(mToolbar)
        // The !! depends on setSupportActionBar having just installed the toolbar as the action
        // bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = title
    }

    private fun showAttachMenu() {
        val attachButton: View = findViewById(R.id.action_attach)
        // The popup anchors to the attach action view and reports back through onItemSelected on
        // this activity.
        DebouncedPopupMenu(this, attachButton, R.menu.attachment_popup, this).showMenu()
    }

    /**
     * Shared by back press and Up. Discarding returns RESULT_CANCELED, and the negative button
     * keeps the draft open.
     */
    private fun confirmDiscard() {
        hideKeyboard()
        MessageAlertDialog.showResMessageWithButtonListeners(
            this,
            R.string.uem_composer_dismiss_question,
            R.string.uem_composer_dismiss_title,
            R.string.uem_composer_dismiss_discard,
            { _, _ ->
                setResult(RESULT_CANCELED)
                finish()
            },
            { _, _ -> }
        )
    }

    override fun setLoading(isLoading: Boolean) {
        // The item is restyled only when the value changes. If the menu does not exist yet, the
        // stored value is applied in onPrepareOptionsMenu.
        if (sendEnabled != isLoading) {
            sendEnabled = isLoading
            optionsMenu?.let {
                val sendButton = it.findItem(R.id.action_send)
                MenuItemStyler.applyMenuItemState(resources, sendButton, sendEnabled)
            }
        }
    }

    /**
     * Before onCreateOptionsMenu runs this does nothing, and no flag is stored for a later
     * rebuild.
     */
    override fun showContent() {
        optionsMenu?.let {
            val attachButton = it.findItem(R.id.action_attach)
            MenuItemStyler.applyMenuItemVisibility(resources, attachButton, false)
        }
    }

    override fun hideContent() {
        optionsMenu?.let {
            val policiesButton = it.findItem(R.id.action_policies)
            MenuItemStyler.applyMenuItemVisibility(resources, policiesButton, false)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // The fragment sees every touch before normal dispatch, and the super result is still
        // returned.
        composerFragment.handleTouchOutside(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onItemSelected(item: MenuItem?): Boolean {
        // Only the two popup entries are handled, and every selection reports as consumed.
        when (item!!.itemId) {
            R.id.msa_id_composer_attach_choose -> requestStoragePermissionAndPick()
            R.id.msa_id_composer_attach_take_photo -> requestCameraPermissionAndCapture()
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1008 -> {
                // The picture is handed over only when the camera reports RESULT_OK and takePhoto
                // managed to create a URI.
                if (resultCode == RESULT_OK) photoUri?.let { uri ->
                    composerFragment.addCameraPicture(uri, photoPath)
                }
            }
            1009 -> {
                // Any non-null data is forwarded, whatever the resultCode is.
                data?.let {
                    composerFragment.onAttachmentPicked(it)
                }
            }
            1003 -> {
                // Only result 1214 carrying the account-deleted flag takes the early exit. The
                // return skips clearCredentialError, and every other outcome clears the error and
                // finishes.
                if (1214 == resultCode) {
                    if (null != data && data.getBooleanExtra("BUNDLE_IS_ACCOUNT_DELETED", false)) {
                        // The account was deleted; report it to the caller
                        val extras = Bundle()
                        val intent = Intent()
                        intent.putExtra(ResultKeys.reloadAppKey, extras)
                        setResult(1101, intent)
                        finish()
                        return
                    }
                }
                clearCredentialError()
                finish()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        confirmDiscard()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // This only applies in multi-window mode on API 24+. Storing the new density means that
        // repeated changes at the same density do not set inBackground again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode) {
            val currentDensityDpi = newConfig.densityDpi
            if (currentDensityDpi != densityDpi) {
                densityDpi = currentDensityDpi
                inBackground = true
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate restores the composer fragment through the fragment manager's factory, so
        // it is set first; SecureActivity.onCreate then finishes the recreated activity.
        if (savedInstanceState != null) {
            supportFragmentManager.fragmentFactory = EmailComposerFragmentV2Factory(ComposerController(this), PoliciesView(this).iPolicyPresenter)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email_composer)
        val deviceInfo = DeviceInfo.getInstance()
        densityDpi = deviceInfo.getScreenDensity(this)

        // On a fresh start the emailDetailBundleData extra is required, and the !! throws if it is
        // missing.
        if (savedInstanceState == null) {
            val emailDetailBundleData = intent?.extras?.getBundle("emailDetailBundleData")!!
            val toolbarTitle = emailDetailBundleData.getString("composerToolbarTitle")
            setupToolbar(toolbarTitle ?: "")

            val composerController = ComposerController(this)
            val policiesView = findViewById<PoliciesView>(R.id.policy_dashboard)
            val fragmentFactory = EmailComposerFragmentV2Factory(
                composerController,
                policiesView.iPolicyPresenter
            )

            supportFragmentManager.apply {
                // The factory has to be in place before add so that the fragment is built with
                // this controller and presenter. commitNow runs the transaction synchronously, so
                // the tag lookup below finds it.
                setFragmentFactory(fragmentFactory)
                beginTransaction()
                    .add(R.id.email_composer_container, EmailComposerFragmentV2::class.java, emailDetailBundleData, "ComposerFragmentV2")
                    .commitNow()
                val fragment = findFragmentByTag("ComposerFragmentV2") as EmailComposerFragmentV2?
                fragment?.let {
                    // composerFragment is assigned only here. The touch, keyboard, send and result
                    // handlers all read it.
                    composerFragment = it
                    it.setActivityListener(this@EmailComposerActivityV2)
                }
            }
        }

        // Forward keyboard visibility changes to the composer fragment
        attachKeyboardListener { visible ->
            composerFragment.collapseRecipientInputs(visible)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.composer_action_menu, menu)
        // Kept so the ActivityStateListener callbacks can restyle items after the menu exists.
        optionsMenu = menu
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            android.R.id.home -> {
                confirmDiscard()
                true
            }

            R.id.action_attach -> {
                showAttachMenu()
                true
            }

            R.id.action_policies -> {
                // Toggles the policy dashboard that is already in the layout, the same view whose
                // presenter was passed to the fragment factory.
                val policiesView = findViewById<PoliciesView>(R.id.policy_dashboard)
                policiesView.toggleVisibility()
                true
            }

            R.id.action_send -> {
                trySend()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val policiesMenu = menu!!.findItem(R.id.action_policies)
        // An item with its own action view does not route clicks to onOptionsItemSelected by
        // itself, so the click is forwarded by hand.
        policiesMenu.actionView.setOnClickListener { onOptionsItemSelected(policiesMenu) }
        val policyPresenter = findViewById<PoliciesView>(R.id.policy_dashboard).iPolicyPresenter
        // Gives the presenter the policies item so it can update that item directly.
        policyPresenter.iPoliciesActionItem = policiesMenu
        TooltipCompat.setTooltipText(policiesMenu.actionView, getString(R.string.uem_command_policies))

        val attachButton = menu.findItem(R.id.action_attach)
        // Reapplies the cached flags, because a rebuilt menu starts from its XML defaults.
        MenuItemStyler.applyMenuItemState(resources, attachButton, attachEnabled)

        val sendButton = menu.findItem(R.id.action_send)
        MenuItemStyler.applyMenuItemState(resources, sendButton, sendEnabled)

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked. An empty array, as on a cancelled request, or a denial
        // returns without doing anything.
        if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) return
        when(requestCode) {
            1009 -> launchFilePicker()
            1008 -> takePhoto()
        }
    }

    override fun setEnabled(isEnabled: Boolean) {
        // Mirrors setLoading for the attach item: it acts only on change, and the flag is kept for
        // onPrepareOptionsMenu if the menu is not built yet.
        if (attachEnabled != isEnabled) {
            attachEnabled = isEnabled
            optionsMenu?.let {
                val attachButton = it.findItem(R.id.action_attach)
                MenuItemStyler.applyMenuItemState(resources, attachButton, attachEnabled)
            }
        }
    }
}
