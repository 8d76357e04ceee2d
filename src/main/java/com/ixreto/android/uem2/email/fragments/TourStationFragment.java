package com.ixreto.android.uem2.email.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixreto.R;

/**
 * Shows a station in viewpager with image, text and title
 * This is a shared, reusable screen that is used in the viewpager (a.k.a Tour)
 */
public class TourStationFragment extends Fragment {
    private int   imageRes;
    private int   bodyRes;
    private int   titleRes;
    private ImageView imageView;
    private TextView  bodyText;
    private TextView  titleText;

    /**
     * Ids are kept in plain fields, not arguments. A zero id leaves that view as the layout
     * defines it.
     */
    public static TourStationFragment newInstance(int titleRsid, int bodyRsid, int imageRsid) {
        TourStationFragment fragment = new TourStationFragment();
        fragment.bodyRes = bodyRsid;
        fragment.imageRes = imageRsid;
        fragment.titleRes = titleRsid;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true); // allows us to maintain this fragment when orientation changes

        // setup the layout
        View view = inflater.inflate(R.layout.tourstation, container, false);
        imageView = (ImageView) view.findViewById(R.id.tourStationImage);
        bodyText = (TextView) view.findViewById(R.id.tourStationText);
        titleText = (TextView) view.findViewById(R.id.tourStationTitle);

        //set the image, text and title of this screen
        if (imageRes != 0) {
            imageView.setImageResource(imageRes);
        }

        if (bodyRes != 0) {
            // The body resource is parsed as HTML, so markup in it is rendered rather than shown.
            bodyText.setText(Html.fromHtml(getString(bodyRes)));
        }

        // Lets a long body scroll within its TextView.
        bodyText.setMovementMethod(new ScrollingMovementMethod());

        if (titleRes != 0) {
            titleText.setText(getString(titleRes));
        }

        return view;
    }
}
