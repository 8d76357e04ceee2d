/*
 * Hosts a Summernote rich-text editor in a WebView loaded from app assets and bridges it to
 * Kotlin. Reading the body is asynchronous: requestHtmlBody runs script that passes the editor
 * content to alert(), and the chrome client hands that alert text to the BodyListener instead of
 * showing a dialog. Writing goes the other way through setHTMLBody, which encodes the text and
 * calls a script function on the page. Images referenced as cid: are served from locally stored
 * encrypted attachment files, decrypted as they are read, or else requested from the presenter on
 * the UI thread. The listeners, the presenter and the embedded-image list are lateinit or empty
 * until their setters run, so callers must set them before the page loads or raises events.
 */
package com.ixreto.msa.v3.application.gui.view.email.composer

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.core.view.children
import com.ixreto.R
import com.ixreto.android.uem2.application.rest.response.AttachmentResponse
import com.ixreto.android.uem2.application.rest.response.MessageDetailResponse
import com.ixreto.android.uem2.application.utils.CipherFileUtils
import com.ixreto.android.uem2.application.utils.MessageHtmlFormatter
import com.ixreto.compose.action.ComposerView
import com.ixreto.account.database.ImageDatabase
import com.ixreto.account.database.crypto.KeyStoreManager
import com.ixreto.android.uem2.session.AuthRegistry
import com.ixreto.account.AccountSettings
import com.ixreto.core.app.util.text.HtmlBodyEncoder
import com.ixreto.msa.v3.application.presentation.views.dialogs.MessageAlertDialog
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import javax.crypto.CipherInputStream

/**
 * JavaScript must be on for the Summernote page and for the alert-based body bridge, hence the
 * lint suppression.
 */
@SuppressLint("SetJavaScriptEnabled")
class BodyWebView: FrameLayout {
    // region INSTANCE VARIABLES AND PROPERTIES

    private lateinit var loadingProgressBar : ProgressBar
    private var webViewLoaded = false
    private var htmlBody: String? = null
    /**
     * Attachments that cid: URLs are matched against; while it is empty, every cid: request falls
     * through to the default handling.
     */
    private var embeddedImages : List<AttachmentResponse> = ArrayList()
    private lateinit var webView : WebView
    /**
     * Set on each requestHtmlBody call; it receives every alert text the page raises.
     */
    private lateinit var iBodyListener : BodyListener
    /**
     * Must be set before the editor page finishes loading, because onPageFinished calls it
     * unconditionally.
     */
    private lateinit var iSummernoteListener : SummernoteListener
    /**
     * Used only by LoadImageTask to fetch embedded images that are not stored locally.
     */
    private lateinit var iEmailComposerPresenter : ComposerView

    // endregion

    // region COMPANION OBJECT

    companion object helper {

        /**
         * Turns plain text into HTML: special characters are entity-encoded and each LF or CRLF
         * becomes <br>, so "a<b\r\nc" becomes "a&lt;b<br>c". Null yields an empty string.
         */
        fun escapeForHtml(aTextBody: String?): String {
            if (aTextBody != null) {
                var s = TextUtils.htmlEncode(aTextBody)
                s = s.replace("\\r?\\n".toRegex(), "<br>")
                // Any &apos; left in the text is written as the numeric &#39;.
                s = s.replace("&apos;".toRegex(), "&#39;")
                return s
            }
            return ""
        }

        /**
         * Delegates to HtmlBodyEncoder; setHTMLBody places this output inside a double-quoted
         * JavaScript string literal.
         */
        fun extractText(aTextBody: String): String? {
            return HtmlBodyEncoder.encode(aTextBody)
        }

        /**
         * Calls the formatter only for a non-empty HTML body and a non-null context; the
         * formatter's return value is not kept here.
         */
        fun cacheHtmlBody(aMessageResponse: MessageDetailResponse, context: Context?) {
            if (aMessageResponse.htmlBody != null && aMessageResponse.htmlBody.isNotEmpty() && context != null) {
                MessageHtmlFormatter.buildEmailHtml(context, aMessageResponse)
            }
        }
    }

    // endregion

    // region CONSTRUCTORS

    constructor(context: Context): this(context, null)
    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defAttr: Int): super(context, attrs, defAttr) {
        // Inflates into this view and attaches the result, so the lookups below find body_WV and
        // the progress bar among this view's children.
        LayoutInflater.from(context).inflate(R.layout.body_webview_layout, this, true)
        webView = findViewById(R.id.body_WV)
        loadingProgressBar = findViewById(R.id.loading_webview_RL)
        webView.isLongClickable = true
        webView.isHorizontalScrollBarEnabled = true

        // webView settings config
        val webSettings = webView.settings

        // enable javascript and zoom, disable cache
        webSettings.javaScriptEnabled = true
        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = true
        // LOAD_NO_CACHE makes the WebView fetch resources fresh instead of taking them from its
        // HTTP cache.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE

        // disable file access and content access
        webView.settings.allowFileAccess = false
        webView.settings.allowContentAccess = false

        // load the Summernote editor page
        webView.loadUrl("file:///android_asset/summernote/email_composer_body.html")
    }

    // endregion

    // region OVERRIDDEN METHODS

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The clients are installed again each time the view is attached to a window.
        webView.let {
            it.webChromeClient = object : WebChromeClient() {
                override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                    // Only ERROR-level page console messages are logged; every message is still
                    // passed on to the default handler.
                    if (consoleMessage != null && consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                        Log.e("BodyWebView", consoleMessage.message() + " -- From line "
                                + consoleMessage.lineNumber() + " of "
                                + consoleMessage.sourceId())
                    }
                    return super.onConsoleMessage(consoleMessage)
                }


                override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                    // Every alert from the page is treated as the editor body asked for by
                    // requestHtmlBody; iBodyListener is lateinit, so it must be set before the
                    // page raises any alert.
                    iBodyListener.onBodyReceived(message!!)
                    result!!.cancel() // prevent the Alert to pop up on the UI
                    return true
                }
            }

            it.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // The listener is called before the flag is set, and it must already have been
                    // set by setSummernoteListener.
                    iSummernoteListener.onSummernoteReady()
                    webViewLoaded = true
                }

                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, e: WebResourceError?) {
                    super.onReceivedError(view, request, e)
                }

                // Runs off the UI thread for every resource the page requests. Only cid: URLs are
                // handled, so "cid:logo1" looks up content ID "logo1" in embeddedImages; any other
                // URL gets the default handling.
                override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {

                    // A null request gives the string "null", which never starts with cid:.
                    val url = request?.url.toString()

                    var webResourceResponse: WebResourceResponse? = null
                    var hasResourceFile = false
                    if (url.startsWith("cid:")) {
                        val contentId = url.substring(4)
                        val embeddedImage = EmbeddedAttachments.findByContentId(contentId, embeddedImages)
                        // Attachments without an id are skipped, so neither a local file nor a
                        // presenter request is tried for them.
                        if (embeddedImage != null && embeddedImage.id.isNotEmpty()) {
                            var attachmentID = embeddedImage.id
                            try {
                                val attachment = ImageDatabase.getInstance(context).findByToken(attachmentID)
                                // prepareAttachmentFile must succeed before the file on disk is
                                // looked for.
                                if (attachment != null && CipherFileUtils.prepareAttachmentFile(context, attachment, attachment.iv)) {
                                    val attachmentIdLength = attachmentID.length
                                    // file names are limited to 127 characters
                                    if (127 < attachmentIdLength) {
                                        // An id of 200 characters keeps its first 127, which is
                                        // the same file name that rewriteEmbeddedSrc builds.
                                        attachmentID = attachmentID.substring(0, 127)
                                    }
                                    val file = File(attachment.path + "/" + attachmentID)
                                    if (file.exists()) {
                                        hasResourceFile = true

                                        embeddedImage.setAsEmbeddedImage()

                                        embeddedImage.path = attachment.path
                                        val fis = FileInputStream(file)
                                        val cipher = KeyStoreManager.getInstance(context).createDecryptCipher(attachment.iv)
                                        // The file is stored encrypted; CipherInputStream decrypts
                                        // it with the attachment's IV as the WebView reads, so no
                                        // plain copy is written.
                                        val cis = CipherInputStream(fis, cipher)
                                        webResourceResponse = WebResourceResponse(attachment.contentType, "UTF-8", cis)
                                    }
                                }
                            } catch (e: FileNotFoundException) {
                                // Only a missing file is caught here, and the image task below is
                                // still posted.
                                Log.d("EmailComposer", "FileNotFound!")
                            }

                            if (webView != null) {
                                // Posting to the WebView moves the presenter call onto the UI
                                // thread; hasResourceFile tells the task to skip the request when
                                // the image was served locally.
                                webView.post(LoadImageTask(embeddedImage.id, hasResourceFile))
                            }
                        }
                    }
                    // A null result from the default handler lets the WebView load the URL itself.
                    return webResourceResponse ?: super.shouldInterceptRequest(view, request)
                }

                // Any navigation the page starts is handed to an external app through ACTION_VIEW,
                // and returning true keeps the editor page loaded in this WebView.
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    val url = request?.url.toString()

                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        // No installed app can handle the URL, so the user is shown a message
                        // instead.
                        MessageAlertDialog.showMessage(context, resources.getString(R.string.uem_cannot_open_link))
                    }

                    return true
                }
            }
        }
    }

    // endregion

    // region SUBCLASS

    inner class LoadImageTask(private val iAttachmentId: String, private val skipImageLoad: Boolean) : java.lang.Runnable {
        /**
         * Requests the image from the presenter unless it was served locally. With no "ALL"
         * account settings the image is requested; otherwise it is requested only when load_images
         * is exactly "1", so "0" or a missing value skips it.
         */
        override fun run() {
            // loads the image if its file wasn't prepared locally
            if (!skipImageLoad) {
                val settings = AuthRegistry.getInstance().getAccountSettings()["ALL"] as AccountSettings?
                if (settings == null) {
                    // no settings for "ALL": images are loaded by default
                    iEmailComposerPresenter.requestEmbeddedImage(iAttachmentId)
                } else if ("1" == settings.getString("load_images")) {
                    iEmailComposerPresenter.requestEmbeddedImage(iAttachmentId)
                }
            }
        }
    }

    /**
     * Receives the editor HTML from requestHtmlBody through the page alert bridge.
     */
    interface BodyListener {
        fun onBodyReceived(message: String)
    }

    /**
     * Called each time the editor page finishes loading.
     */
    interface SummernoteListener {
        fun onSummernoteReady()
    }

    // endregion

    // region METHODS

    fun getHTMLBody(): String? {
        return htmlBody
    }

    /**
     * The result arrives later through onJsAlert, not as a return value. Each call replaces the
     * listener, so only the latest caller gets replies.
     */
    fun requestHtmlBody(aBodyListener: BodyListener) {
        iBodyListener = aBodyListener
        webView?.let {
            it.loadUrl("javascript:alert($('#summernote').summernote('code'))")
        }
    }

    fun setHTMLBody(body: String) {
        var newBody = extractText(body)
        // If the encoded body starts with "%0A", every "%0A" is removed, not only the leading one,
        // so "%0Aa%0Ab" becomes "ab".
        if (newBody != null && newBody.startsWith("%0A")) {
            newBody = newBody.replace("%0A".toRegex(), "")
        }
        // The body goes inside a double-quoted script string passed to the page's setHTMLBody
        // function; a null encoder result is written as the text "null".
        webView.loadUrl("javascript:setHTMLBody(\"$newBody\")")
    }

    fun hideLoading() {
        loadingProgressBar.visibility = View.GONE
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Only direct children are updated, and deeper descendants keep their own enabled state.
        this.children.forEach {
            it.isEnabled = enabled
        }
    }

    /**
     * Replaces the list that shouldInterceptRequest searches; it must be set before a body with
     * cid: images is loaded.
     */
    fun setEmbeddedImages(anAttachmentResponseList: List<AttachmentResponse>) {
        embeddedImages = anAttachmentResponseList
    }

    fun setEmailComposerPresenter(anEmailComposerPresenter : ComposerView) {
        iEmailComposerPresenter = anEmailComposerPresenter
    }

    fun setSummernoteListener(aListener: SummernoteListener) {
        iSummernoteListener = aListener
    }

    fun reset() {
    }

    // endregion
}
