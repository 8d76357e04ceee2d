/*
 * Extends the stock map-backed list adapter to mark one row as selected. That row gets the
 * selected and pressed states and the selected menu color; every other row gets the light menu
 * color.
 */
package com.ixreto.msa.v3.application.presentation.menu.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.ixreto.R;

import java.util.List;
import java.util.Map;

public class HighlightAdapter extends SimpleAdapter {

    /**
     * The value -1 matches no position, because list positions start at 0, so no row is
     * highlighted until setSelectedPosition is called.
     */
    private int selectedPosition = -1;
    private Context context;

    public HighlightAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to)
    {
        super(context, data, resource, from, to);
        this.context = context;
    }

    public void setSelectedPosition(int position)
    {
        // This only stores the index; rows already on screen keep their look until the list binds
        // them again, for example after notifyDataSetChanged.
        selectedPosition = position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        View view = super.getView(position, convertView, parent);

        // Highlight state is applied to every row, whether newly created or recycled.
        if (view != null)
        {
            if (position == selectedPosition)
            {
                view.setSelected(true);
                view.setPressed(true);
                view.setBackgroundColor(context.getResources().getColor(R.color.main_menu_selected));
            }
            else
            {
                view.setSelected(false);
                view.setPressed(false);
                view.setBackgroundColor(context.getResources().getColor(R.color.main_menu_light));
            }
        }
        return view;
    }

}
