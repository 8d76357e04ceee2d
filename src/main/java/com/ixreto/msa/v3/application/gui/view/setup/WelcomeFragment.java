/*
 * Builds the welcome screen, greeting the user with a name taken from the servers map that
 * LoginTaskCallback stored in AuthRegistry. The name falls back to an empty string when the
 * registry, session, key, map or entry is missing.
 */
package com.ixreto.msa.v3.application.gui.view.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixreto.R;
import com.ixreto.account.MessageInfo;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.AuthRegistry;

import java.util.Map;

public class WelcomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);
        TextView welcomeTv = view.findViewById(R.id.welcome_hi_TV);
        AuthRegistry auth = AuthRegistry.getInstance();
        String name = "";
        if (null != auth) {
            Entity entity = auth.getSession();
            Map<String,MessageInfo> messageInfoMap = auth.getServers();

            if(null != messageInfoMap && null != entity
                    && null != entity.getKey()) {
                MessageInfo messageInfo =
                        messageInfoMap.get(entity.getKey().toLowerCase());
                if (null != messageInfo){
                    name = messageInfo.getRecipient();
                    if(name.isEmpty())
                        name = "";
                }
            }
        }
        // welcome_hi_name is used as a format string, with the name as its only argument.
        welcomeTv.setText(
                String.format(getResources().getString(R.string.welcome_hi_name), name));
        return view;
    }
}
