/*
 * The message comes from the arguments. isBouncedMessage picks the layout, and the matching
 * generated binding receives the message. Missing arguments or a missing message fall through to
 * the rejection layout with a null message bound.
 */
package com.ixreto.msa.v3.application.presentation.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.ixreto.R;
import com.ixreto.android.uem2.application.rest.response.MessageBouncedRejectedResponse;
import com.ixreto.databinding.BounceDetailBinding;
import com.ixreto.databinding.BouncedRejectedBindingBase;

/**
 * Shows the details of one bounced or rejected message, handed over as the
 * "bouncedRejectedMessage" argument. Bounced messages use the bounce layout, rejected ones the
 * rejection layout.
 */
public class BouncedRejectedDetailFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // With no arguments the message is null, and the rejection branch below still runs.
        MessageBouncedRejectedResponse message = args == null ? null : (MessageBouncedRejectedResponse) args.getParcelable("bouncedRejectedMessage");

        // A null message fails this check, so it is handled as a rejection.
        if (message != null && message.isBouncedMessage()) {
            BouncedRejectedBindingBase binding = DataBindingUtil.inflate(inflater, R.layout.fragment_bounced_detail, container, false);
            binding.setMessageBounced(message);
            return binding.getRoot();
        }

        // Each layout has its own generated binding type; this one receives the message through
        // setResponse.
        BounceDetailBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_rejected_detail, container, false);
        binding.setResponse(message);
        return binding.getRoot();
    }
}
