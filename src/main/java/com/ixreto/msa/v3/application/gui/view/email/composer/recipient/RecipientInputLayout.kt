/*
 * Lays out a recipient field made of a flex group of RecipientChips with a text input, a hint
 * label and a suggestion list. Typed text either filters the ContactListAdapter and shows the
 * list, or is passed to a RecipientPresenterImpl once it ends in whitespace or the done action
 * fires. The presenter validates the email, then calls onRecipientUpdated to add a chip and
 * onRecipientsCleared to empty the input. Picking a suggestion takes the same addRecipient path.
 * setRecipientGroupListener must be called before the list is shown or hidden.
 */
package com.ixreto.msa.v3.application.gui.view.email.composer.recipient

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayout
import com.ixreto.R
import com.ixreto.recipient.callback.RecipientSelectionListener
import com.ixreto.msa.v3.application.gui.view.email.composer.recipient.contact.Contact
import com.ixreto.msa.v3.application.gui.view.email.composer.recipient.contact.ContactListAdapter

/**
 * Implementation of [LinearLayout]
 * that contains [RecipientChip]s and the current typed email
 */
class RecipientInputLayout : LinearLayout, RecipientChangeListener, TextView.OnEditorActionListener, TextWatcher,
        RecipientSelectionListener, RecipientChip.OnRemoveListener {

    /**
     * hideList and showList read this without an initialization check, while onRecipientUpdated
     * and onRemove check isInitialized first.
     */
    private lateinit var groupListener: RecipientInputListener

    private lateinit var recyclerView: RecyclerView
    private var presenter: RecipientStore? = null
    /**
     * When true, onRecipientUpdated and onRemove do nothing, so a recipient added meanwhile still
     * enters the presenter's map but gets no chip.
     */
    private var readOnly: Boolean = false
    private var adapter: ContactListAdapter? = null
    /**
     * These getters run findViewById on every access, so they only work once the constructor has
     * inflated the layout.
     */
    private val recipient_input: EditText get() = findViewById(R.id.recipient_input)
    private val recipient_input_layout: TextView get() = findViewById(R.id.recipient_input_layout)
    private val recipient_group_FL: FlexboxLayout get() = findViewById(R.id.recipient_group_FL)


    constructor(context: Context) : this(context, null)


    constructor(
            context: Context,
            attributeSet: AttributeSet?) : this(context, attributeSet, 0)

    constructor(
            context: Context,
            attributeSet: AttributeSet?,
            defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {

        LayoutInflater.from(context).inflate(R.layout.recipient_input_layout, this, true)

        orientation = VERTICAL

        val typedArray = context.obtainStyledAttributes(
                attributeSet, R.styleable.RecipientInputLayout, 0, 0)

        // recipientHint is read as the hint and recipientDescription as the content
        // description; a missing or empty description keeps the input's own.
        val hint = typedArray.getString(R.styleable.RecipientInputLayout_recipientHint)
        if (typedArray.hasValue(R.styleable.RecipientInputLayout_recipientDescription)) {
            val descAttr = typedArray.getString(R.styleable.RecipientInputLayout_recipientDescription)
            if (!descAttr.isNullOrEmpty()) {
                recipient_input.contentDescription = descAttr
            }
        }
        typedArray.recycle()

        recipient_input_layout.text = hint

        recyclerView = findViewById(R.id.recipients_list_RV)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // The presenter keeps this layout as its view, so the recipientMap getter, which uses !!,
        // works once construction ends.
        presenter = RecipientPresenterImpl(this)
    }

    /**
     * Recipients currently added, by email
     */
    val recipientMap: HashMap<String, Contact>
        get() = presenter!!.getRecipients()


    /**
     * Routes suggestion picks to onRecipientSelected and hands aContactList to the presenter,
     * which keeps it indexed by email, and adds no chips.
     */
    fun setContactListAdapter(aContactListAdapter: ContactListAdapter, aContactList: ArrayList<Contact>) {
        adapter = aContactListAdapter
        adapter?.setListener(this)
        recyclerView.adapter = adapter
        presenter?.setRecipients(aContactList)
    }

    /**
     * Disabling also makes the layout read-only, so chips can neither be added nor removed until
     * it is enabled again.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        setReadOnly(!enabled)
        children.forEach { it.isEnabled = enabled }
    }

    override fun onRecipientSelected(contact: Contact) {
        presenter?.addRecipient(contact)
    }

    val contactListRecyclerView: RecyclerView
        get() = recyclerView

    fun setRecipientGroupListener(aListener: RecipientInputListener) {
        groupListener = aListener
    }

    /**
     * Each contact goes through addRecipient, so entries with an invalid or already added email
     * are skipped without notice.
     */
    fun setRecipients(list: List<Contact>?){
        list?.apply{
            if (isNotEmpty()) {
                forEach { contact ->
                    presenter?.addRecipient(contact)
                }
            }
        }
    }

    fun isListVisible() = recyclerView.visibility == View.VISIBLE
    fun setReadOnly(aReadOnly: Boolean) {
        readOnly = aReadOnly
    }

    /**
     * The visibility check keeps the listener from being told twice in a row, and showList works
     * the same way.
     */
    fun hideList() {
        if (recyclerView.visibility != View.GONE) {
            recyclerView.visibility = View.GONE
            groupListener.onSuggestionsHidden(this)
        }
    }


    fun showList() {
        if (recyclerView.visibility != View.VISIBLE) {
            recyclerView.visibility = View.VISIBLE
            groupListener.onSuggestionsShown(this)
        }
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        recipient_input.setOnEditorActionListener(this)
        recipient_input.addTextChangedListener(this)
    }


    /**
     * The raw text becomes both name and email, without the lowercase and trim done in
     * afterTextChanged, and an invalid address leaves the text in place. Only the done action is
     * consumed.
     */
    override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        return if (actionId == EditorInfo.IME_ACTION_DONE) {
            val email = view?.text.toString()
            val contact = Contact("", email, email)
            presenter?.addRecipient(contact)
            true
        } else false
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // do nothing
    }


    override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // do nothing
    }


    /**
     * A trailing whitespace completes the typed address,
     * any other text filters the contact list
     */
    override fun afterTextChanged(editable: Editable?) {
        val email = editable.toString()
        if (email.isEmpty()) {
            hideList()
        } else if ("\\s+$".toRegex().containsMatchIn(email)) {
            presenter?.addRecipient(Contact("", email.lowercase().trim(), email.lowercase().trim()))
        } else {
            if (adapter != null) {
                adapter?.filter(email)
                showList()
            }
        }
    }


    override fun onRecipientsCleared() {
        recipient_input.text?.clear()
    }

    override fun onRecipientUpdated(contact: Contact) {
        if (!readOnly) {
            hideList()
            val group = findViewById<FlexboxLayout>(R.id.recipient_group_FL)
            val chip = RecipientChip(context)
            chip.contact = contact
            chip.setOnRemoveListener(this@RecipientInputLayout)
            // Inserting at childCount - 1 puts the chip before the group's last child, so chips
            // stay in the order they were added.
            group.addView(chip, group.childCount - 1)
            if (::groupListener.isInitialized) {
                groupListener.onRecipientAdded()
            }
        }
    }


    override fun onRemove(recipientChip: RecipientChip) {
        if (!readOnly) {
            // removeRecipient drops the contact from the store before the chip goes, so the
            // emptiness check below sees the updated map.
            presenter!!.removeRecipient(recipientChip.contact)
            recipient_group_FL.removeView(recipientChip)
            // Only the removal that leaves the map empty tells the group listener.
            if (recipientMap.isEmpty()) {
                if (::groupListener.isInitialized) {
                    groupListener.onLastRecipientRemoved()
                }
            }
        }
    }


}
