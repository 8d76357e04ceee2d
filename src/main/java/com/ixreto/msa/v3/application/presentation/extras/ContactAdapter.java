/*
 * Adapter for a filterable list of contacts identified by string keys. Rows come from
 * filteredKeys, which the inner filter replaces. Each key is lowercased to look up a MessageInfo
 * in contactsByKey, whose recipient, sender and subject fill a row's name, email and image. The
 * filter matches the constraint case-insensitively against recipient or sender, then publishes the
 * new key list, reports whether it is empty and refreshes the list. Images are decoded from Base64
 * at the size of the drawable the ImageView already shows.
 */
package com.ixreto.msa.v3.application.presentation.extras;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixreto.R;
import com.ixreto.android.uem2.application.ui.GifDecoder;
import com.ixreto.android.uem2.application.utils.ImageUtils;
import com.ixreto.account.MessageInfo;
import com.ixreto.android.uem2.folders.adapters.ToggleListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContactAdapter extends ArrayAdapter<String> implements Filterable {

    /**
     * Full key list, returned unchanged when the constraint is empty.
     */
    private List<String> allKeys;
    /**
     * Always queried with lowercased keys, so entries are found only if they are stored under
     * lowercase keys.
     */
    private Map<String, MessageInfo> contactsByKey;
    /**
     * Keys currently shown; getItem, getCount and getView all read from it.
     */
    private List<String> filteredKeys;
    private ContactFilter filter;
    /**
     * Constraint most recently passed to performFiltering.
     */
    private CharSequence lastFilterText;
    /**
     * Passed to the Base64 image decoder on each image load.
     */
    private GifDecoder thumbnailCache;
    /**
     * Told on every publish whether the filtered list is empty.
     */
    private ToggleListener emptyStateListener;
    /**
     * Helper method for applying bitmap to a given ImageView
     */
    private void applyBitmap(Bitmap bm, ImageView imageView) {
        // A null bitmap or a null view leaves the image unchanged. Otherwise any drawing-cache
        // bitmap of the view is recycled before the new bitmap is set.
        if (bm != null && imageView != null) {
            Bitmap cachedBitmap = imageView.getDrawingCache();
            if (cachedBitmap != null) {
                cachedBitmap.recycle();
            }
            imageView.setImageBitmap(bm);
        }
    }

    /**
     * Load decoded contact Image from Contact Info.
     *
     * @param photoB64Data Base64 encoded Bitmap data.
     * @param imageView    ImageView to display this image in.
     */
    private void loadContactImage(String photoB64Data, ImageView imageView) {

        // The target size is the intrinsic size of the current drawable, so nothing loads if the
        // view has no drawable. Example: a 48x48 placeholder makes the image decode at 48x48.
        if (imageView != null && imageView.getDrawable() != null) {
            int targetImgWidth = imageView.getDrawable().getIntrinsicWidth();
            int targetImgHeight = imageView.getDrawable().getIntrinsicHeight();

            // A null or empty string shows the default contact drawable. A failed decode returns
            // null and leaves the previous image in place.
            if (TextUtils.isEmpty(photoB64Data)) {
                applyBitmap(BitmapFactory.decodeResource(getContext().getResources(), (R.drawable.default_contact)), imageView);
            } else {
                Bitmap imgData = ImageUtils.decodeBase64Image(photoB64Data, targetImgWidth, targetImgHeight, thumbnailCache);
                if (imgData != null) {
                    applyBitmap(imgData, imageView);
                }
            }
        }
    }

    private void notifyEmptyState(boolean isEmpty) {
        if (emptyStateListener != null) {
            emptyStateListener.onChanged(isEmpty);

        }
    }

    @Override
    public String getItem(int position) {
        return filteredKeys.get(position);
    }

    @Override
    public int getCount() {
        return filteredKeys.size();
    }

    @Override
    public Filter getFilter() {
        // Created on first request and reused afterwards.
        if (filter == null) {
            filter = new ContactFilter();
        }
        return filter;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its child views are cached in a ViewHolder tag. A recycled row
        // gets its holder back from the tag instead.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.contact_item, parent, false);
            holder = new ViewHolder();
            holder.image = convertView.findViewById(R.id.contact_item_image);
            holder.name = convertView.findViewById(R.id.contact_item_name);
            holder.email = convertView.findViewById(R.id.contact_item_email);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Bitmap cachedBitmap = holder.image.getDrawingCache();
        if (cachedBitmap != null) {
            cachedBitmap.recycle();
        }

        // get item for selected view
        String key = this.filteredKeys.get(position);
        // A missing entry leaves the recycled row's previous text and image unchanged.
        MessageInfo item = contactsByKey.get(key.toLowerCase());
        if (item != null) {
            holder.name.setText(item.getRecipient());
            holder.email.setText(item.getSender());
            // The subject field holds the Base64 photo data passed to the image loader.
            loadContactImage(item.getSubject(), holder.image);
        }
        return convertView;
    }

    public MessageInfo findContact(String sender) {
        // A null or empty sender returns null without touching the map. Otherwise the lookup is
        // case-insensitive because the sender is lowercased.
        return (sender != null && sender.length() > 0 ? contactsByKey.get(sender.toLowerCase()) : null);
    }

    private class ContactFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            lastFilterText = constraint;

            // A non-empty constraint builds a new list. A null or empty one returns allKeys
            // itself, with a count of 0 if allKeys is null.
            if (constraint != null && constraint.length() > 0) { // Re-filter

                List<String> filteredList = new ArrayList<>();

                for (String key : allKeys) {

                    if (key != null && key.length() > 0) {

                        MessageInfo contact = contactsByKey.get(key.toLowerCase());

                        // A contact matches only if it has a non-empty sender and either its
                        // recipient or its sender contains the constraint, ignoring case. Example:
                        // constraint "ann" matches recipient "Joanna" because "JOANNA" contains
                        // "ANN".
                        if (contact != null && contact.getSender() != null && contact.getSender().length() > 0 && ((contact.getRecipient() != null && contact.getRecipient().toUpperCase().contains(constraint.toString().toUpperCase())) || (contact.getSender().toUpperCase().contains((constraint.toString().toUpperCase()))))) {
                            filteredList.add(key);
                        }
                    }
                }
                filterResults.values = filteredList;
                filterResults.count = filteredList.size();
            } else {
                filterResults.values = allKeys;
                if (allKeys != null) {
                    filterResults.count = allKeys.size();
                } else {
                    filterResults.count = 0;
                }
            }
            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Null results become an empty list, so getCount and isEmpty stay valid.
            if (results.values == null) {
                filteredKeys = new ArrayList<>();
            } else {
                filteredKeys = (List<String>) results.values;
            }
            // The empty-state listener runs before the list is told to redraw.
            notifyEmptyState(filteredKeys.isEmpty());

            notifyDataSetChanged();
        }
    }

    /**
     * Helper class that contains View declarations for optimizing view rendering speed.
     */
    private static class ViewHolder {
        public ImageView image;
        public TextView name;
        public TextView email;
    }

    protected ContactAdapter() {
        super(null, 0);
    }
}
