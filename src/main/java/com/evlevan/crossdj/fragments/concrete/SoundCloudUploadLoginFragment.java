package com.evlevan.crossdj.fragments.concrete;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.crossdj.R;

/**
 * The share screen's SoundCloud login: as MixCloudLoginFragment, the button asks the engine to log
 * in, which opens the service's sign-in page; ShareActivity gets the redirect back.
 */
public class SoundCloudUploadLoginFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.simple_login_layout, container, false);
        ImageView logo = (ImageView) rootView.findViewById(R.id.logoService);
        logo.setImageResource(R.drawable.soundcloud_logo);

        View loginButton = rootView.findViewById(R.id.loginBtn);
        loginButton.setBackgroundResource(R.drawable.btn_soundcloud_gray);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MixSession.getInstance().remoteMedia().ensureLogin(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD);
            }
        });

        return rootView;
    }
}
