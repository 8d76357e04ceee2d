/*
 * Builds the navigation drawer header: the current account's name, address and avatar, plus a
 * collapsible list of the primary account and each of its sessions. The constructor inflates the
 * layout and looks up the views. It then builds the list items, which fills the header texts and
 * avatar as a side effect, and sizes the list to the summed height of its rows. The open button
 * toggles the list container between shown and gone, and expand drives that same toggle by
 * simulating a click.
 */
package com.ixreto.msa.v3.application.presentation.views.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixreto.R;
import com.ixreto.android.uem2.application.ui.GifDecoder;
import com.ixreto.android.uem2.application.utils.ImageUtils;
import com.ixreto.android.uem2.email.ui.CustomCircleImageView;
import com.ixreto.account.MessageInfo;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.android.uem2.session.TokenSession;
import com.ixreto.msa.v3.application.presentation.menu.adapters.MenuItemAdapter;
import com.ixreto.navigation.account.AccountItem;
import com.ixreto.navigation.account.AccountItemRenderer;
import com.ixreto.navigation.account.LabelAccountItem;

import java.util.ArrayList;

public class NavigationViewHeader extends LinearLayout implements View.OnClickListener {

	/**
	 * Both are set from the one avatar dimension, so avatars are square.
	 */
	private final int avatarHeight;
    private final int avatarWidth;
    private boolean expanded = false;

	private ImageView openButton;
	private LinearLayout accountsContainer;
	private ListView accountsList;
	/// default account
    private ImageView defaultAvatar;
    private CustomCircleImageView defaultAvatarCircle;
    private TextView nameText;
    private TextView emailText;
    private Context context;

    public NavigationViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.nav_header_drawer, this, true);

        avatarWidth = (int) getContext().getResources().getDimension(R.dimen.nav_header_account_avatar);
        avatarHeight = avatarWidth;

        accountsContainer = (LinearLayout) findViewById(R.id.header_list_accounts_container);
        openButton = (ImageView) findViewById(R.id.nav_header_openBT);
        openButton.setOnClickListener(this);

        // These views must be found before buildAccountItems runs below, because it writes to
        // them.
        defaultAvatar = (ImageView) findViewById(R.id.defaultAccountAvatarIV);
        defaultAvatarCircle = (CustomCircleImageView) findViewById(R.id.menu_item_image_left_circleView);
        nameText = (TextView) findViewById(R.id.defaultAccountNameTV);
        emailText = (TextView) findViewById(R.id.defaultAccountEmailTV);

        MenuItemAdapter adapter = new MenuItemAdapter(context);
        adapter.setItems(buildAccountItems(context));

        accountsList = (ListView) findViewById(R.id.header_list_accounts);
        accountsList.setAdapter(adapter);
        accountsList.setClickable(true);
        accountsList.setFocusable(true);
        accountsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Called after setAdapter because it measures the rows through the list's adapter and
        // returns at once if none is set.
        NavigationViewHeader.setListViewHeightBasedOnChildren(accountsList);
        accountsList.setItemsCanFocus(false);
	}

    /**
     * Returns a single label item when there is no session, leaving the header texts and avatar as
     * the layout sets them. Otherwise it fills the header for the session account and lists the
     * primary account followed by each of its entries, marking the one that matches the session as
     * selected. Server info is looked up by the account key in lower case.
     */
    private ArrayList<AccountItemRenderer> buildAccountItems(Context context) {
        ArrayList<AccountItemRenderer> items = new ArrayList<AccountItemRenderer>();
        final AuthRegistry   registry   = AuthRegistry.getInstance();
        final Entity         selected   = registry.getSession();

        if (selected == null) {
        	items.add(new LabelAccountItem(context, getResources().getString(R.string.uem_menu_section_title_account)));
        	return items;
        }

        final MessageInfo    msgInfo    = (MessageInfo) registry.getServers().get(selected.getKey().toLowerCase());

        // The recipient is shown as the name when it is present and non-empty; otherwise the key
        // is used, and the key is also shown as the address.
        if (msgInfo != null && msgInfo.getRecipient() != null && msgInfo.getRecipient().length() > 0) {
        	nameText.setText(msgInfo.getRecipient());
        } else {
        	nameText.setText(selected.getKey());
        }

        emailText.setText(selected.getKey());

        // setLayoutParams
        setAccountImageLayoutParams(defaultAvatar);
        // The default image is set first, so it stays if loadAvatar finds nothing to decode.
        defaultAvatar.setImageResource(R.drawable.default_current_account);

        GifDecoder gifDecoder = new GifDecoder();

        loadAvatar(defaultAvatar, gifDecoder, msgInfo);

        defaultAvatarCircle.setOutsideColor(context.getResources().getColor(R.color.nav_item_background));
        defaultAvatarCircle.setBorderColor(Color.TRANSPARENT);

        Entity primary = registry.getAccount();

        if (registry.getAccount() != null) {
            MessageInfo info  = (MessageInfo) registry.getServers().get(primary.getKey().toLowerCase());

            AccountItem launchItem = new AccountItem(primary, context, info);
            launchItem.setSelected(primary.matches(selected));
            items.add(launchItem);

            // Assumes the primary account is a MailAccount; any other Entity type throws
            // ClassCastException here.
            MailAccount mailAccount = (MailAccount) primary;
            for(TokenSession session : mailAccount.getEntries()) {
            	MessageInfo msgInfoSession    = (MessageInfo) registry.getServers().get(session.getKey().toLowerCase());
                AccountItem item = new AccountItem(session, context, msgInfoSession);
                item.setSelected(session.matches(selected));
                items.add(item);
            }
        }

        return items;
    }

    /**
     * Decodes the info's subject as a Base64 image scaled to the avatar size and shows it,
     * returning true only then. A missing or empty subject, a null decode or an
     * IllegalArgumentException from decoding leaves the current image and returns false.
     */
    private boolean loadAvatar(ImageView imageView, GifDecoder gifDecoder, MessageInfo msgInfo) {

        boolean imgFound = false;

        try {
            // Decode the avatar image if one is available
        	Bitmap bitmap = null;

        	if (msgInfo != null && msgInfo.getSubject() != null && msgInfo.getSubject().length() > 0) {
        		bitmap = ImageUtils.decodeBase64Image(msgInfo.getSubject(), avatarWidth, avatarHeight, gifDecoder);
        	}

            if (bitmap != null) {
                Bitmap recycle = imageView.getDrawingCache();

                if (recycle != null) {
                	recycle.recycle();
                }

                // Then set the Bitmap
                imageView.setImageBitmap(bitmap);
                imgFound = true;
            }
        }
        catch(IllegalArgumentException e) {
        	Log.e("NavigationViewHeader", "Exception do nothing");
        }

        return imgFound;
    }

    /**
     * Forces the view to the square avatar size with no padding; the view must already have layout
     * params.
     */
    private void setAccountImageLayoutParams(ImageView imageView) {

        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.height = avatarHeight;
        params.width = avatarWidth;
        imageView.setLayoutParams(params);
        imageView.setPadding(0, 0, 0, 0);
    }

    /**
     * Sets the list's height to the sum of its rows' measured heights plus one divider between
     * each pair. Example: three rows of 48 px with a 2 px divider give 144 + 2 × 2 = 148 px.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        // Both dimensions are measured UNSPECIFIED (the height spec passed is 0, which is
        // UNSPECIFIED with size 0), so each row takes its natural height.
        int widthSpec = MeasureSpec.makeMeasureSpec(listView.getWidth(), MeasureSpec.UNSPECIFIED);
        int heightSpec = LayoutParams.WRAP_CONTENT;

        View itemView = null;

        for (int i = 0; i < listAdapter.getCount(); ++i) {
            // The previous row is passed back as the convert view, so the adapter can reuse one
            // view for every measurement.
            itemView = listAdapter.getView(i, itemView, listView);

            if (i == 0) {
            	itemView.setLayoutParams(new ViewGroup.LayoutParams(widthSpec, heightSpec));
            }

            itemView.measure(widthSpec, MeasureSpec.UNSPECIFIED);
            totalHeight += itemView.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1)) ;
        listView.setLayoutParams(params);
    }

    public boolean isExpanded() { return expanded; }

    /**
     * Goes through performClick so that the flag, the visibility and the arrow change together in
     * onClick; does nothing when already expanded.
     */
    public void expand() {
    	if (!expanded) openButton.performClick();
    }

	@Override
	public void onClick(View v) {

		if(v.getId() == openButton.getId()){

			// Collapsing hides the container and shows the down arrow, and expanding shows it with
			// the up arrow; the flag flips afterwards.
			if(expanded){
				accountsContainer.setVisibility(View.GONE);
				openButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_drop_down));
			} else {
				accountsContainer.setVisibility(View.VISIBLE);
				openButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_drop_up));
			}
			expanded = !expanded;
		}
	}
}
