package com.ixreto.android.uem2.application.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixreto.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Arrayadapter for suggestion items.
 * There are two views: two text lines for a suggestion, and one text
 * line for a section title.
 */
public class SuggestionAdapter extends ArrayAdapter<SuggestionItem> {
	/**
	 * The view holder for the list view elements.
	 */
	public static class ViewHolder {
		/** The container for the views. */
		public ViewGroup container;
		/** The title view. */
		public TextView title;
		/** The subtitle view. Not present in section title view. */
		public TextView subtitle;
		/** The separator view. Not present in section title view. */
		public View separator;
	}
	
	private List<SuggestionItem> items = null;
	private LayoutInflater inflater = null;
	
	/**
	 * Creates an instance of SuggestionAdapter.
	 * @param context the context
	 */
	public SuggestionAdapter(Context context) {
		super(context, 0);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = new ArrayList<SuggestionItem>();
	}
	
	/**
	 * Determines the view type of an item.
	 * @param item a suggestion item
	 * @return the view type to be used
	 */
	private int typeOf(SuggestionItem item) {
		// Type 1 is the section title layout and 0 the two-line layout; values must stay below
		// getViewTypeCount().
		return (item instanceof TextSuggestion) ? 1 : 0;
	}
	
	/**
	 * Specifies the items of this adapter.
	 * @param items a list of suggestion items
	 */
	public void setItems(List<SuggestionItem> items) {
		// Clears the ArrayAdapter's own list, which getItem reads; the items field mirrors it so
		// getCount matches.
		clear();
		if (items == null) {
			// Keep the count in line with the cleared adapter
			this.items = new ArrayList<SuggestionItem>();
			return;
		}
		
		this.items = items;
		for (SuggestionItem i:items) {
			add(i);
		}
		
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// Counts the mirrored list, so it must hold the same entries as the ArrayAdapter list.
		return items.size();
	}
	
	@Override
	public int getViewTypeCount() {
		// One type per layout; must cover every value typeOf returns.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		return typeOf(getItem(position));
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SuggestionItem item = getItem(position);
		int type = typeOf(item);
		
		// A recycled view always comes from the same view type, so its holder fits the layout.
		if (convertView == null) {
			ViewHolder holder = new ViewHolder();
			if (type == 1) {
				convertView = inflater.inflate(R.layout.suggestion_section_title, parent, false);
				holder.container = (ViewGroup) convertView.findViewById(R.id.suggetion_item);
				holder.title = (TextView) convertView.findViewById(R.id.menu_section_title_item_title);
				// Section titles have no subtitle or separator; those holder fields stay null.
				holder.subtitle = null;
			} else {
				convertView = inflater.inflate(R.layout.suggetion_item, parent, false);
				holder.container = (ViewGroup) convertView.findViewById(R.id.suggetion_section_item);
				holder.title = (TextView) convertView.findViewById(R.id.suggestion_item_text_line_1);
				holder.subtitle = (TextView) convertView.findViewById(R.id.suggestion_item_text_line_2);
				holder.separator = convertView.findViewById(R.id.suggestion_item_separator);
			}
			convertView.setTag(holder);
		}
		
		// Binds on every call, for fresh and recycled views alike; no decoder is passed.
		item.bind(convertView, null);
		return convertView;
	}
}
