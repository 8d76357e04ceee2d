/*
 * Renders one account row in the navigation drawer and switches the active session when the row is
 * tapped. The constructor sizes a square avatar from a dimension resource. Only for MailAccount
 * entries, it also builds a listener that opens the account update screen. bind fills an
 * AccountViewHolder taken from the view tag with the avatar, name, address, delegate marker and
 * settings icon, using the selected flag set through setSelected. onItemClick records the chosen
 * user in the "ALL" settings and hands the session to AuthRegistry, treating TokenSession entries
 * as delegate logins that need the impersonated account found by token.
 */
package com.ixreto.navigation.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixreto.R;
import com.ixreto.account.AccountSettings;
import com.ixreto.account.MessageInfo;
import com.ixreto.android.uem2.application.ui.GifDecoder;
import com.ixreto.android.uem2.application.utils.ImageUtils;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.android.uem2.session.TokenSession;
import com.ixreto.keyboard.ParcelablePair;
import com.ixreto.msa.v3.application.presentation.MainActivity;
import com.ixreto.msa.v3.application.presentation.extras.DeviceInfo;
import com.ixreto.msa.v3.application.presentation.views.activities.ConnectableActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.UpdateAccountActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.UpdateAccountTabletActivity;
import com.ixreto.navigation.holder.AccountViewHolder;

public class AccountItem implements AccountItemRenderer {
    private Entity account;
    private Context context       = null;
    private boolean selected      = false;
    /**
     * Stays null for accounts that are not MailAccount, so the settings icon then gets no click
     * handler.
     */
    private View.OnClickListener settingsClickListener = null;
    /**
     * Profile data: its subject holds a base64 avatar image and its recipient the display name,
     * and either may be absent.
     */
    private MessageInfo profile;

    private final int avatarWidth;
    private final int avatarHeight;

    public AccountItem(Entity account, Context context, MessageInfo profile) {
        this.account = account;
        this.profile = profile;
        this.context = context;

        // Height copies width, which keeps the avatar square. The dimension is truncated to whole
        // pixels.
        avatarWidth = (int) context.getResources().getDimension(com.ixreto.R.dimen.nav_header_account_avatar);
        avatarHeight = avatarWidth;

        if (account instanceof MailAccount) {
            settingsClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clicked view stays disabled while the intent is built and the activity
                    // is started.
                    v.setEnabled(false);
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).closeDrawer();
                    }

                    Bundle bundle = new Bundle();
                    bundle.putParcelable(Entity.class.getName(), account);

                    Intent activityIntent = null;
                    if (DeviceInfo.getInstance().isTablet()) {
                        activityIntent = new Intent(context, UpdateAccountTabletActivity.class);
                    } else {
                        activityIntent = new Intent(context, UpdateAccountActivity.class);
                    }

                    // The context must be a ConnectableActivity here, otherwise the cast throws.
                    // The result comes back under request code 1003.
                    activityIntent.putExtra("service_messenger",
                            ((ConnectableActivity)context).getServiceMessenger());
                    activityIntent.putExtra("emailDetailBundleData", bundle);
                    ((ConnectableActivity) context).startActivityForResult(activityIntent, 1003);
                    v.setEnabled(true);
                }
            };
        }
    }

    private void resizeAvatar(ImageView avatar) {
        // Forces the avatar to the square size from the constructor and removes padding so the
        // bitmap fills the view.
        ViewGroup.LayoutParams params1 = avatar.getLayoutParams();
        params1.height = avatarHeight;
        params1.width = avatarWidth;
        avatar.setLayoutParams(params1);
        avatar.setPadding(0, 0, 0, 0);
    }

    private boolean loadAvatar(ImageView imageView, GifDecoder gifDecoder) {
        boolean avatarHasLoaded = false;
        Bitmap mavatar = null;
        // Only a non-empty subject is decoded, scaled to the avatar size with the given
        // GifDecoder.
        if (profile != null && profile.getSubject() != null && profile.getSubject().length() > 0) {
            mavatar = ImageUtils.decodeBase64Image(profile.getSubject(), avatarWidth, avatarHeight, gifDecoder);
        }

        // check for failed decoding
        if (mavatar != null) {
            // A null bitmap leaves the default image from bind in place. Before a decoded image
            // replaces it, the view's drawing-cache bitmap, if any, is recycled.
            Bitmap oldMavatar = imageView.getDrawingCache();

            if (oldMavatar != null) {
                oldMavatar.recycle();
            }

            imageView.setImageBitmap(mavatar);
            avatarHasLoaded = true;
        }

        return avatarHasLoaded;
    }

    @Override
    public void bind(View view, GifDecoder gifDecoder) {
        // The view's tag must be an AccountViewHolder. Each field is null-checked, so a layout may
        // omit any of them.
        AccountViewHolder holder = (AccountViewHolder)view.getTag();

        if (holder.container != null) {
            holder.container.setBackgroundResource(android.R.color.transparent);
        }

        if (holder.selectedIndicator != null) {
            holder.selectedIndicator.setVisibility(selected ? View.VISIBLE : View.GONE);
        }

        if (holder.avatar != null) {
            resizeAvatar(holder.avatar);
            // The default image is set first, so it still shows when loadAvatar cannot decode one.
            holder.avatar.setImageResource(R.drawable.default_current_account);
            loadAvatar(holder.avatar, gifDecoder);
            holder.avatar.setVisibility(View.VISIBLE);
        }

        if (holder.circleAvatar != null) {
            holder.circleAvatar.setVisibility(View.VISIBLE);
            holder.circleAvatar.setOutsideColor(context.getResources().getColor(R.color.nav_item_background_email_account));
            // Only the selected row gets a colored border; every other row gets a transparent one.
            holder.circleAvatar.setBorderColor(selected ? context.getResources().getColor(R.color.main_menu_selected_item) : Color.TRANSPARENT);
        }

        if (holder.nameLabel != null) {
            holder.nameLabel.setVisibility(View.VISIBLE);
            holder.nameLabel.setTextAppearance(context, R.style.NavigationViewItem);
            // The name falls back to the account key when the profile has no recipient, so the key
            // can then appear on both labels.
            if (profile != null && profile.getRecipient() != null && profile.getRecipient().length() > 0) {
                holder.nameLabel.setText(profile.getRecipient());
            } else {
                holder.nameLabel.setText(account.getKey());
            }
            holder.nameLabel.setTypeface(null, Typeface.NORMAL);
        }

        if (holder.emailLabel != null) {
            holder.emailLabel.setVisibility(View.VISIBLE);
            holder.emailLabel.setTextColor(context.getResources().getColor(android.R.color.white));
            holder.emailLabel.setText(account.getKey());
        }

        if (holder.delegateLabel != null) {
            if (account instanceof TokenSession) {
                // The delegate label shows only for TokenSession accounts.
                holder.delegateLabel.setVisibility(View.VISIBLE);
            } else {
                holder.delegateLabel.setVisibility(View.GONE);
            }
        }

        if (holder.settingsIcon != null) {
            holder.settingsIcon.setImageResource(R.drawable.ic_settings);
            // TokenSession rows keep the icon in the layout but hidden and unclickable. Other rows
            // show it with whatever listener the constructor built.
            holder.settingsIcon.setOnClickListener(settingsClickListener);

            // Enable settings icon for normal accounts.
            if (account instanceof TokenSession) {
                holder.settingsIcon.setVisibility(View.INVISIBLE);
                holder.settingsIcon.setClickable(false);
            } else {
                holder.settingsIcon.setVisibility(View.VISIBLE);
                holder.settingsIcon.setClickable(true);
            }
        }
    }

    @Override
    public void onAttach(ViewGroup parent) {

    }

    @Override
    public void onDetach(ViewGroup parent) {

    }

    @Override
    public void onItemClick(View view) {
        AuthRegistry authRegistry = AuthRegistry.getInstance();
        Entity currentAccount = authRegistry.getAccount();

        // A tap on an entry with no key, or on the account that is already current, does nothing.
        if (account == null || account.getKey() == null || account.getKey().length() <= 0 || account.matches(currentAccount)) {
            return;
        }

        // Get default settings instance.
        AccountSettings settings = (AccountSettings) authRegistry.getAccountSettings().get("ALL");
        // Without the "ALL" settings entry the switch is abandoned before anything is written.
        if (settings == null) {
            return;
        }

        String defaultUser = null;
        if (account instanceof TokenSession) {
            // Delegate entries look up the impersonated account by the lowercased token, and its
            // key is prefixed to the delegate key. For example, keys "a@x" and "b@y" give the
            // default user "a@xb@y". A missing impersonated account leaves defaultUser null and
            // ends the method below.
            Entity impersonated = (Entity) authRegistry.getSessionsByKey().get(((TokenSession) account).getToken().toLowerCase());

            if (impersonated != null && impersonated.getKey() != null && impersonated.getKey().length() > 0) {
                defaultUser = impersonated.getKey() + account.getKey();
            }
        } else {
            defaultUser = account.getKey();
        }

        if (defaultUser == null || defaultUser.length() <= 0) {
            return;
        }

        settings.putString("default_user", defaultUser);

        ParcelablePair<Entity, Entity> accounts = null;
        if (account instanceof TokenSession) {
            // The same lookup is repeated to build the pair. First is the delegate entry and
            // second the impersonated account, while a normal account puts null first.
            Entity impersonated = (Entity) authRegistry.getSessionsByKey().get(((TokenSession) account).getToken().toLowerCase());

            if (impersonated != null && impersonated.getKey() != null && impersonated.getKey().length() > 0) {
                accounts = new ParcelablePair<Entity, Entity>(account, impersonated);
            } else {
                Log.e("AccountItem", "delegate account principal was prematurely removed");
                accounts = null;
            }
        } else {
            accounts = new ParcelablePair<Entity, Entity>(null, account);
        }

        if (accounts != null) {
            // setSession receives the delegate entry for impersonation and the account itself
            // otherwise. The context is then cast to MainActivity to reset the fragment.
            if (accounts.first != null) {  // impersonation login
                authRegistry.setSession(accounts.first);
            } else if (accounts.second != null) {  // normal login
                authRegistry.setSession(accounts.second);
            }
        }

        ((MainActivity)context).resetToDefaultFragment();
    }

    public void setSelected(boolean selected) {
        // Must be set before bind, which uses it for the indicator visibility and the border
        // color.
        this.selected = selected;
    }
}
