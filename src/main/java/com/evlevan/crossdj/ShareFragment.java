/*
 * Lets the user review and edit a mix's upload details (cover, title, description, tags) for one
 * remote service, then queues and launches the upload through SessionManager. onCreate reads the
 * mix and the service from the fragment arguments, restores any pending cover Uri, and for
 * MIXCLOUD trims a tracklist section out of the comments. onCreateView builds the form, adds
 * SoundCloud-only fields, shows a no-internet banner when offline, and otherwise starts a
 * RetrieveUserInfoTask whose result comes back through userInfoRetrieved. Cover changes go out
 * through CrossUtils.launchImagePickIntent and come back through onActivityResult, which updates
 * mCoverPath and redraws mCoverImageView.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.evlevan.common.controllers.MobileServices;
import com.evlevan.common.db.SessionManager;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.utils.FileUtils;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.RetrieveUserInfoTask;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class ShareFragment extends Fragment implements RetrieveUserInfoTask.UserInfoRetrievalListener {

    /**
     * Argument keys read in onCreate; the service name is read under the separate literal key
     * "upload_service".
     */
    public static final String MIX_COMMENT_KEY = "mix_comment";
    public static final String MIX_PATH_KEY = "mix_path";
    public static final String MIX_TITLE_KEY = "mix_title";
    public static final String MIX_ID_KEY = "mix_id";
    public static final String MIX_COVER_KEY = "mix_cover";

    int mShareServiceIndex;

    /**
     * Either a URL or a local file path, chosen per load with URLUtil.isValidUrl; may stay null if
     * the default artwork cannot be copied, and is passed to preparedUpload as is.
     */
    private String mCoverPath;
    private String mMixComments;
    private String mMixTitle;
    private String mMixPath;
    private long mMixId;
    /**
     * Uri returned by the image-pick launcher, kept so request codes 1 and 2 in onActivityResult
     * can read it; it survives recreation through onSaveInstanceState and onCreate.
     */
    private Uri mUriAvailableForCover;
    /**
     * Parsed from the arguments in onCreate; every service-specific branch in this class switches
     * on it.
     */
    DjMixRemoteMedia.RemoteServices mUploadService;
    private ViewGroup mUploadFrame;

    /**
     * Assigned in constructUploadDetails and used as the Picasso target whenever onActivityResult
     * changes the cover.
     */
    ImageView mCoverImageView;

    public ShareFragment() {
        //empty constructor.
    }

    /**
     * Inflates the extra fields straight into the extraFields container (attachToRoot true), so
     * the privacy group and track-list checkbox exist when manageSpecificUploadDetails looks them
     * up; shareAction opens the service's connection settings page in a browser.
     */
    private void constructSpecificLayoutForSouncloud(LayoutInflater li, ViewGroup rootView) {
        li.inflate(R.layout.soundcloud_extra_upload_details, (ViewGroup) rootView.findViewById(R.id.extraFields), true);

        rootView.findViewById(R.id.shareAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://soundcloud.com/settings/connections"));
                startActivity(browserIntent);
            }
        });
    }

    /**
     * Binds the stored mix values to the form and wires the buttons. With an empty cover path the
     * default artwork file is only recorded in mCoverPath; nothing is loaded into the image view
     * for it.
     */
    private void constructUploadDetails(View uploadDetailLayout) {

        mCoverImageView = uploadDetailLayout.findViewById(R.id.cover);
        if (!TextUtils.isEmpty(mCoverPath)) {
            if (URLUtil.isValidUrl(mCoverPath))
                Picasso.get().load(mCoverPath).resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium).centerCrop().into(mCoverImageView);
            else {
                Picasso.get().load(new File(mCoverPath)).resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium).centerCrop().into(mCoverImageView);
            }
        } else {
            mCoverPath = getDefaultArtworkUploadFile();
        }
        mCoverImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The returned Uri is stored, not used here: onActivityResult reads it once the
                // picker returns.
                mUriAvailableForCover = CrossUtils.launchImagePickIntent(getActivity(), mMixId, ShareFragment.this);
            }
        });

        final TextView mTitleTextView = uploadDetailLayout.findViewById(R.id.mixTitle);

        mTitleTextView.setText(mMixTitle);


        final EditText mDescriptionEditText = uploadDetailLayout.findViewById(R.id.mixComments);
        mDescriptionEditText.setText(mMixComments);
        mDescriptionEditText.setVerticalScrollBarEnabled(true);


        final TextView mTagLabelTextView = uploadDetailLayout.findViewById(R.id.mixTagsLabel);

        // MIXCLOUD only gets a hint about the four-tag limit in the label; the tag count itself is
        // not checked anywhere in this class.
        String baseString = getResources().getString(R.string.tags_comma_separated);
        String finalString = null;
        if(mUploadService == DjMixRemoteMedia.RemoteServices.MIXCLOUD)
            finalString = baseString+" / Only 4 tags allowed.";
        else
            finalString = baseString;

        mTagLabelTextView.setText(finalString);


        final TextView mTagsTextView = uploadDetailLayout.findViewById(R.id.mixTags);

        Button mConfirmUploadButton = uploadDetailLayout.findViewById(R.id.confirmPublishButton);
        View mCancelUploadButton = uploadDetailLayout.findViewById(R.id.cancelPublishButton);


        // Order matters: preparedUpload records the main details, manageSpecificUploadDetails then
        // adds SoundCloud extras read from getView(), and only then is the upload launched and the
        // activity finished, which tears down the view those extras come from.
        mConfirmUploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mUploadService == DjMixRemoteMedia.RemoteServices.MIXCLOUD)
                    MobileServices.Analytics.INSTANCE.logEvent(getContext(), "click_MixcloudShare", null);
                else MobileServices.Analytics.INSTANCE.logEvent(getContext(), "click_SoundCloudShare", null);

                SessionManager sessionManager = SessionManager.getInstance(getActivity().getApplicationContext());
                sessionManager.preparedUpload(mUploadService, mMixId,
                        mTitleTextView.getText().toString(),
                        mDescriptionEditText.getText().toString(),
                        mMixPath, mTagsTextView.getText().toString(),
                        mCoverPath);

                manageSpecificUploadDetails();

                SessionManager.getInstance(getActivity().getApplicationContext()).launchUpload(mUploadService);

                getActivity().finish();
            }
        });

        mCancelUploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    /**
     * Confirming logs out of the current service only; the negative button has no listener, so it
     * just closes the dialog.
     */
    private void generateLogoutConfirmDialog() {
        final AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(getActivity());
        mDialogBuilder.setMessage(R.string.ask_log_out);

        mDialogBuilder.setPositiveButton(R.string.log_out, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MixSession.getInstance().remoteMedia().setRemoteMediaLogout(mUploadService);
                dialog.dismiss();
            }
        });
        mDialogBuilder.setNegativeButton(R.string.cancel, null);
        mDialogBuilder.show();
    }

    /**
     * Copies the bundled default artwork from assets to the external "upload" directory once and
     * returns its path. Returns null when that directory is unavailable or the copy fails.
     */
    private String getDefaultArtworkUploadFile() {
        AssetManager assetManager = getActivity().getAssets();

        File outFile;
        String uploadDirPath = FileUtils.getDirExternal(getActivity(), "upload");

        if (uploadDirPath == null)
            return null;

        File uploadDir = new File(uploadDirPath);

        outFile = new File(uploadDir, "defaultArtwork.png");

        // An existing copy is reused, so the asset is copied at most once per directory.
        if (outFile.exists())
            return outFile.getPath();

        try (InputStream in = assetManager.open("upload/defaultArtwork.png");
             FileOutputStream out = new FileOutputStream(outFile)) {
            FileUtils.copyFile(in, out);
        } catch (IOException e) {
            e.printStackTrace();
            // A partial file is removed so the exists check above does not later hand out a
            // truncated image.
            outFile.delete();
            return null;
        }

        return outFile.getPath();
    }

    /**
     * Only SOUNDCLOUD has extra fields; the privacy value sent is the tag of the checked radio
     * button, and the first argument is always an empty string.
     */
    private void manageSpecificUploadDetails() {
        if (mUploadService == DjMixRemoteMedia.RemoteServices.SOUNDCLOUD) {
            RadioGroup mPrivacyRadioGroup = getView().findViewById(R.id.privacyField);

            int selectedId = mPrivacyRadioGroup.getCheckedRadioButtonId();

            RadioButton mRadioButton = getView().findViewById(selectedId);


            CheckBox mPostTrackListCheckBox = getView().findViewById(R.id.postTrackListCheckBox);

            SessionManager sessionManager = SessionManager.getInstance(getActivity().getApplicationContext());
            sessionManager.fillExtraDetailsForSoundcloud("", mRadioButton.getTag().toString(), mPostTrackListCheckBox.isChecked());
        }
    }

    public DjMixRemoteMedia.RemoteServices getRemoteService() {
        return mUploadService;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast assumes the host activity is an AppCompatActivity.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.upload_mix);
            actionBar.setSubtitle("");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is ignored and leaves the current cover as it was.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Resolves the picked content Uri to a file path through the MediaStore DATA
                // column; a null cursor shows a toast and returns, and an empty cursor leaves
                // mCoverPath unchanged.
                case 0:
                    Uri dataUri = data.getData();
                    final String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    ContentResolver contentResolver = getActivity().getContentResolver();

                    Cursor cursor = contentResolver.query(dataUri, filePathColumn, null, null, null);
                    if (cursor == null) {
                        Toast.makeText(getActivity(), R.string.failed_to_retrieve_picture_please_try_with_another_picture_chooser, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                        mCoverPath = cursor.getString(columnIndex);
                        // Same URL-or-file choice as in constructUploadDetails: a valid URL is
                        // loaded as a URL string, anything else as a File.
                        if (!TextUtils.isEmpty(mCoverPath)) {
                            if (URLUtil.isValidUrl(mCoverPath))
                                Picasso.get().load(mCoverPath).resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium).centerCrop().into(mCoverImageView);
                            else {
                                Picasso.get().load(new File(mCoverPath)).resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium).centerCrop().into(mCoverImageView);
                            }
                        }
                    }

                    cursor.close();
                    break;
                // If the result carries data and no stored Uri exists, the path comes from the
                // data Uri or else the EXTRA_OUTPUT extra; otherwise the stored Uri is used as its
                // full string rather than its path.
                case 1:
                    if (data != null && mUriAvailableForCover == null) {
                        Bundle extras = data.getExtras();
                        Uri mUri = data.getData();

                        if (mUri == null)
                            mUri = (Uri) extras.get(MediaStore.EXTRA_OUTPUT);

                        if (mUri == null) {
                            Toast.makeText(getActivity(), R.string.cannot_load_picture, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        mCoverPath = mUri.getPath();
                    } else {
                        if (mUriAvailableForCover == null) {
                            Toast.makeText(getActivity(), R.string.cannot_load_picture, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        mCoverPath = mUriAvailableForCover.toString();
                    }
                    if (!TextUtils.isEmpty(mCoverPath)) {
                        if (URLUtil.isValidUrl(mCoverPath))
                            Picasso.get().load(mCoverPath).resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium).centerCrop().into(mCoverImageView);
                        else {
                            Picasso.get().load(new File(mCoverPath)).resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium).centerCrop().into(mCoverImageView);
                        }
                    }
                    break;
                // Uses the path of the stored Uri; if the file does not exist yet, a FileObserver
                // waits for the first event on that path, stops watching, and applies the cover on
                // the UI thread.
                case 2:
                    String tmpPath = mUriAvailableForCover.getPath();
                    if (TextUtils.isEmpty(tmpPath))
                        return;

                    final File file = new File(tmpPath);

                    if (!file.exists()) {

                        FileObserver observer = new FileObserver(tmpPath) { // wait until the picked image file gets written
                            @Override
                            public void onEvent(int event, String file) {
                                stopWatching();
                                // The fragment may have been detached by the time the event
                                // arrives, so nothing is updated without an activity.
                                if (getActivity() == null)
                                    return;

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mCoverPath = tmpPath;
                                        if (!TextUtils.isEmpty(mCoverPath))
                                            Picasso.get().load(new File(mCoverPath)).resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium).centerCrop().into(mCoverImageView);
                                    }
                                });
                            }
                        };
                        observer.startWatching();
                    } else {
                        mCoverPath = tmpPath;
                        if (!TextUtils.isEmpty(mCoverPath))
                            Picasso.get().load(new File(mCoverPath)).resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium).centerCrop().into(mCoverImageView);

                    }
                    break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending Uri across recreation while the picker is open, so request codes 1 and
        // 2 can still find it.
        outState.putParcelable("uri_available_for_cover", mUriAvailableForCover);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be present; they are read without a null check, and valueOf throws if
        // "upload_service" is missing or is not a RemoteServices name.
        Bundle uploadArgs = getArguments();
        if (savedInstanceState != null)
            mUriAvailableForCover = savedInstanceState.getParcelable("uri_available_for_cover");

        mCoverPath = uploadArgs.getString(MIX_COVER_KEY);

        mMixComments = uploadArgs.getString(MIX_COMMENT_KEY);

        mMixTitle = uploadArgs.getString(MIX_TITLE_KEY);

        mMixPath = uploadArgs.getString(MIX_PATH_KEY);
        mMixId = uploadArgs.getLong(MIX_ID_KEY);
        mUploadService = DjMixRemoteMedia.RemoteServices.valueOf(uploadArgs.getString("upload_service"));


        // For MIXCLOUD, deletes from "Tracklist:" up to, but not including, the closing credit
        // line, only when both markers are found in that order. Example: "Hi\nTracklist:
        // A\nPerformed with…" gives start 3 and end 16, and delete(3, 16) leaves "Hi\nPerformed
        // with…".
        if (mUploadService == DjMixRemoteMedia.RemoteServices.MIXCLOUD) {
            if(!TextUtils.isEmpty(mMixComments)) {
                int indexStartOfTracklist = mMixComments.indexOf("Tracklist:");
                int indexEndOfTracklist = mMixComments.indexOf("Performed with Evlevan Cross DJ for Android");
                StringBuilder stringBuilder = new StringBuilder(mMixComments);
                if (indexStartOfTracklist >= 0 && indexEndOfTracklist > 0 && indexEndOfTracklist > indexStartOfTracklist)
                    stringBuilder.delete(indexStartOfTracklist, indexEndOfTracklist);
                mMixComments = stringBuilder.toString();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.share_fragment_layout, container, false);
        constructUploadDetails(rootView);

        mUploadFrame = rootView.findViewById(R.id.uploadFrame);

        // Offline, the banner is shown and the user-info task below is skipped, but the upload
        // form stays visible.
        boolean weHaveInternet = CrossUtils.doWeHaveInternet(getActivity());

        View noInternetView = rootView.findViewById(R.id.noInternetLayout);
        if (!weHaveInternet)
            noInternetView.setVisibility(View.VISIBLE);
        else noInternetView.setVisibility(View.GONE);

        String mAuthToken = MixSession.getDjMixInstance().remoteMedia().getAuthToken(mUploadService);
        // These two keys are requested from the task and read back by name in userInfoRetrieved.
        String keys[] = {"UserName", "UserImageUrl"};

        // Services other than these two get no title and no extra fields.
        switch (mUploadService) {
            case SOUNDCLOUD:
                getActivity().setTitle("SoundCloud");
                constructSpecificLayoutForSouncloud(inflater, rootView);
                break;
            case MIXCLOUD:
                getActivity().setTitle("MixCloud");
                break;
        }

        mUploadFrame.setVisibility(View.VISIBLE);

        // Runs on the thread-pool executor so the lookup does not wait behind other AsyncTasks on
        // the default serial executor; the task reports back to this fragment.
        if (weHaveInternet)
            new RetrieveUserInfoTask(rootView.findViewById(R.id.userInfoProgress), mUploadService, keys, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mAuthToken);

        rootView.findViewById(R.id.logoutBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateLogoutConfirmDialog();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    /**
     * Ignores results that arrive after the view is gone, are null, or hold fewer than two
     * entries; otherwise fills the logged-in name and avatar from the two requested keys.
     */
    @Override
    public void userInfoRetrieved(HashMap<String, String> result) {
        if (getView() == null || result == null)
            return;

        if (result.size() < 2)
            return;

        TextView mUserName = getView().findViewById(R.id.loggedName);
        mUserName.setText(result.get("UserName"));

        ImageView mUserAvatar = getView().findViewById(R.id.loggedAvatar);
        Picasso.get().load(result.get("UserImageUrl")).into(mUserAvatar);
    }
}
