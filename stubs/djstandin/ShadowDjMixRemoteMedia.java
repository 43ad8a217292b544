/*
 * Stand-in for the native audio engine (not the engine): Robolectric shadow of the remote media
 * natives (streaming services: login, browse, upload). The services can't be reached from here:
 * each keeps its account and tracks on this machine (RemoteStore). Login goes through the
 * service's sign-in page (a local page with a name and a password) and its redirect back to the
 * app; the account is not premium; browsing and search list the tracks it holds, whose address
 * is the local file; an upload copies the mix into the service's uploads on the main looper in
 * ten steps, reporting progress, then completion; a cancel stops it and drops the copy.
 */
package djstandin;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.evlevan.common.djmix.api.DjMixJuce;
import com.evlevan.common.djmix.api.DjMixListening;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.djmix.api.DjMixRemoteMedia.RemoteServices;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps each service's account and tracks in a RemoteStore built on the context that
 * ShadowDjMixJuce holds. query sets currentItem to each held track in turn, from offset on, and
 * calls every "remote_item" listener by reflection; while it does, getQueryResultPropertyB reads
 * that item's fields. uploadTrack takes the details that createUploadDetails stored, and only for
 * a signed-in service. On the main looper it then copies a tenth of the mix every 200 ms into the
 * service's uploads and reports progress to the upload's own listeners. A cancel deletes the
 * partial copy, and completion saves the details beside the copy as a .properties file.
 */
@Implements(DjMixRemoteMedia.class)
public class ShadowDjMixRemoteMedia extends ShadowDjMixListening {

    static final int UPLOAD_STEPS = 10;
    static final int UPLOAD_STEP_MS = 200;

    private final Handler main = new Handler(Looper.getMainLooper());
    /** The listeners of "remote_item": the native side calls them during query(), on its thread. */
    private final List<Object[]> itemListeners = new ArrayList<>();
    private Map<String, String> currentItem;
    private final Map<RemoteServices, Properties> pendingUploads = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private Properties soundCloudExtras = new Properties();

    private static final class Upload {
        final String key;
        final RemoteServices service;
        final Properties details;
        /** {event, listener, method} of this upload's own listeners. */
        final List<Object[]> listeners = new ArrayList<>();
        boolean cancelled;
        int step;
        byte[] data;
        File target;

        Upload(String key, RemoteServices service, Properties details) {
            this.key = key;
            this.service = service;
            this.details = details;
        }
    }

    private static RemoteStore store() {
        return new RemoteStore(ShadowDjMixJuce.appContext);
    }

    @Implementation
    protected boolean registerListener(DjMixListening.CBTarget target, String eventName, String className, String method,
                                       String signature, Object listener) {
        if (target == DjMixListening.CBTarget.REMOTE_MEDIA && eventName.equals("remote_item")) {
            Method m = findMethod(listener, method, int.class);
            if (m == null) {
                return false;
            }
            synchronized (itemListeners) {
                itemListeners.add(new Object[]{listener, m});
            }
            return true;
        }
        return super.registerListener(target, eventName, className, method, signature, listener);
    }

    @Implementation
    protected boolean unRegisterListener(DjMixListening.CBTarget target, Object listener) {
        if (target == DjMixListening.CBTarget.REMOTE_MEDIA) {
            synchronized (itemListeners) {
                itemListeners.removeIf(e -> e[0] == listener);
            }
        }
        return super.unRegisterListener(target, listener);
    }

    private static Method findMethod(Object listener, String name, Class<?> param) {
        for (Class<?> c = listener.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, param);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }

    /**
     * Without a URL handler the page opens from the current activity, as the native framework does.
     */
    private static void openPage(String url) {
        if (DjMixJuce.urlHandler != null) {
            DjMixJuce.urlHandler.handleURL(url);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ShadowDjMixJuce.appContext.startActivity(intent);
    }

    @Implementation
    protected boolean anotherInstanceStarted(String url) {
        Uri uri = Uri.parse(url);
        if (!RemoteStore.REDIRECT_SCHEME.equals(uri.getScheme()) || uri.getHost() == null) {
            return false;
        }
        for (RemoteServices s : RemoteServices.values()) {
            if (s.name().equalsIgnoreCase(uri.getHost())) {
                return store().signIn(s, uri.getQueryParameter("name"), uri.getQueryParameter("password")) != null;
            }
        }
        return false;
    }

    @Implementation
    protected boolean ensureLogin(RemoteServices s) {
        if (hasAuthInfo(s)) {
            return true;
        }
        final String page = store().signInPage(s);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            openPage(page);
        } else {
            main.post(() -> openPage(page));
        }
        return false;
    }

    @Implementation
    protected String getServiceName(RemoteServices s) {
        return s == RemoteServices.SOUNDCLOUD ? "SoundCloud" : s == RemoteServices.MIXCLOUD ? "MixCloud" : "Rdio";
    }

    @Implementation
    protected String getAuthAppClientId(RemoteServices s) {
        return "local-" + s.name().toLowerCase();
    }

    @Implementation
    protected String getAuthAppClientSecret(RemoteServices s) {
        return null;
    }

    @Implementation
    protected String getAuthToken(RemoteServices s) {
        return store().token(s);
    }

    @Implementation
    protected String getAuthSecret(RemoteServices s) {
        return null;
    }

    @Implementation
    protected boolean hasAuthInfo(RemoteServices s) {
        String token = store().token(s);
        return token != null && !token.isEmpty();
    }

    @Implementation
    protected String getAuthUserName(RemoteServices s) {
        return hasAuthInfo(s) ? store().account(s).getProperty("name") : null;
    }

    @Implementation
    protected String getAuthUserImageUrl(RemoteServices s) {
        return null;
    }

    @Implementation
    protected void setRemoteMediaLogout(RemoteServices s) {
        store().signOut(s);
    }

    @Implementation
    protected String getRemoteMediaUserProperty(RemoteServices s, String fieldName) {
        if (!hasAuthInfo(s)) {
            return null;
        }
        RemoteStore store = store();
        switch (fieldName) {
            case "UserName": return getAuthUserName(s);
            case "UserImageUrl": return null;
            case "content_high_tier": return "false";
            case "track_count": return String.valueOf(store.dir(s, "uploads").list((d, n) -> !n.endsWith(".properties")).length);
            case "followers_count":
            case "public_favorites_count": return "0";
            default: return null;
        }
    }

    @Implementation
    protected void setRemoteMediaAccessToken(RemoteServices s, String accessToken) {
        RemoteStore store = store();
        Properties p = store.account(s);
        if (accessToken == null) {
            p.remove("token");
        } else {
            p.setProperty("token", accessToken);
        }
        store.saveAccount(s, p);
    }

    @Implementation
    protected String setRemoteMediaAuthCodeAndGetAccessToken(RemoteServices s, String authorizationCode) {
        return null;
    }

    /**
     * Lists the held tracks (the service's root and its search; other folders are empty), from
     * offset, at most resultCount, each handed to the "remote_item" listeners on this thread.
     */
    @Implementation
    protected boolean query(RemoteServices s, String serviceParameter, String queryStr, int resultCount, int offset, int queryId) {
        String folder = Uri.parse(serviceParameter).getPath();
        boolean search = "/search".equals(folder);
        if (!search && folder != null && !folder.isEmpty() && !folder.equals("/")) {
            return true;
        }
        List<File> tracks = store().tracks(s, search ? queryStr : null);
        List<Object[]> listeners;
        synchronized (itemListeners) {
            listeners = new ArrayList<>(itemListeners);
        }
        for (int i = offset; i < tracks.size() && i < offset + resultCount; i++) {
            File f = tracks.get(i);
            String name = f.getName().replaceFirst("\\.[^.]*$", "");
            Map<String, String> item = new HashMap<>();
            item.put("name", name);
            item.put("title", name);
            item.put("downloadID", f.getName());
            item.put("trackUniqueID", s.name().toLowerCase() + ":tracks:" + f.getName());
            item.put("id", f.getName());
            item.put("fullpath", serviceParameter + f.getName());
            item.put("mightContainSubItems", "false");
            item.put("mightContainSubFolders", "false");
            item.put("artist", getAuthUserName(s) == null ? "" : getAuthUserName(s));
            Track track = Track.load(f.getPath(), 0, Engine.get().sampleRate);
            if (track != null && track.durationMs > 0) {
                item.put("duration", String.valueOf((long) track.durationMs));
            }
            currentItem = item;
            for (Object[] l : listeners) {
                try {
                    ((Method) l[1]).invoke(l[0], queryId);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        currentItem = null;
        return true;
    }

    @Implementation
    protected void queryCanceled(RemoteServices s, boolean softCancel) {
    }

    @Implementation
    protected byte[] getQueryResultPropertyB(String fieldName) {
        Map<String, String> item = currentItem;
        String v = item == null ? null : item.get(fieldName);
        try {
            return v == null ? null : v.getBytes("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /** The address of a held track: its local file. */
    @Implementation
    protected String getUrl(RemoteServices s, String serviceParameter) {
        File f = new File(store().dir(s, "tracks"), serviceParameter);
        return f.exists() ? f.getPath() : null;
    }

    /** The last argument carries the mix's cover: ShareFragment hands the cover there, and no artist. */
    @Implementation
    protected void createUploadDetails(RemoteServices s, String trackPath, String title, String description,
                                       String tagListAttrsSeparator, String artworkPath) {
        Properties p = new Properties();
        p.setProperty("trackPath", trackPath == null ? "" : trackPath);
        p.setProperty("title", title == null ? "" : title);
        p.setProperty("description", description == null ? "" : description);
        p.setProperty("tags", tagListAttrsSeparator == null ? "" : tagListAttrsSeparator);
        p.setProperty("artwork", artworkPath == null ? "" : artworkPath);
        pendingUploads.put(s, p);
        soundCloudExtras = new Properties();
    }

    @Implementation
    protected void fillSoundCloudExtraUploadDetails(String genreName, String license, boolean isSharingPublic) {
        soundCloudExtras.setProperty("genre", genreName == null ? "" : genreName);
        soundCloudExtras.setProperty("license", license == null ? "" : license);
        soundCloudExtras.setProperty("sharing", isSharingPublic ? "public" : "private");
    }

    @Implementation
    protected void addTrackEntry(String trackPath, String trackName, long length) {
    }

    @Implementation
    protected void cancelUpload(String trackPath) {
        synchronized (uploads) {
            Upload u = uploads.get(trackPath);
            if (u != null) {
                u.cancelled = true;
            }
        }
    }

    /**
     * Starts the upload of the details given last for the service; its key is
     * "<service name>:<mix path>", as the upload events carry it.
     */
    @Implementation
    protected void uploadTrack(RemoteServices s) {
        Properties details = pendingUploads.remove(s);
        if (details == null || !hasAuthInfo(s)) {
            return;
        }
        if (s == RemoteServices.SOUNDCLOUD) {
            details.putAll(soundCloudExtras);
        }
        final Upload u = new Upload(getServiceName(s) + ":" + details.getProperty("trackPath"), s, details);
        synchronized (uploads) {
            uploads.put(u.key, u);
        }
        main.post(() -> {
            try {
                u.data = Files.readAllBytes(new File(details.getProperty("trackPath")).toPath());
            } catch (IOException e) {
                u.cancelled = true;
            }
            u.target = new File(store().dir(s, "uploads"), new File(details.getProperty("trackPath")).getName());
            Engine.get().listeners.fire("REMOTE_MEDIA", "upload_started", u.key);
            callTask(u, "upload_started", u.key);
            main.postDelayed(() -> step(u), UPLOAD_STEP_MS);
        });
    }

    private void step(Upload u) {
        if (u.cancelled) {
            u.target.delete();
            finish(u, "upload_cancelled");
            return;
        }
        u.step++;
        int from = u.data.length * (u.step - 1) / UPLOAD_STEPS;
        int to = u.data.length * u.step / UPLOAD_STEPS;
        try (OutputStream out = new FileOutputStream(u.target, u.step > 1)) {
            out.write(u.data, from, to - from);
        } catch (IOException e) {
            u.cancelled = true;
        }
        callTask(u, "upload_progress", 100f * u.step / UPLOAD_STEPS);
        if (u.step < UPLOAD_STEPS || u.cancelled) {
            main.postDelayed(() -> step(u), UPLOAD_STEP_MS);
            return;
        }
        try (OutputStream out = new FileOutputStream(new File(u.target.getPath() + ".properties"))) {
            u.details.store(out, null);
        } catch (IOException ignored) {
        }
        finish(u, "upload_terminated");
    }

    private void finish(Upload u, String event) {
        callTask(u, event, u.key);
        synchronized (uploads) {
            uploads.remove(u.key);
        }
        Engine.get().listeners.fire("REMOTE_MEDIA", event, u.key);
    }

    /** Calls the upload's own listeners of the event, here on the main looper. */
    private static void callTask(Upload u, String event, Object arg) {
        List<Object[]> listeners;
        synchronized (u.listeners) {
            listeners = new ArrayList<>(u.listeners);
        }
        for (Object[] l : listeners) {
            if (l[0].equals(event)) {
                try {
                    ((Method) l[2]).invoke(l[1], arg);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @Implementation
    protected boolean registerListenerToUploadTask(String trackFileUrl, String eventName, String className, String callbackName, String callbackSignature, Object context) {
        synchronized (uploads) {
            Upload u = uploads.get(trackFileUrl);
            Method m = findMethod(context, callbackName, callbackSignature.startsWith("(F") ? float.class : String.class);
            if (u == null || m == null) {
                return false;
            }
            synchronized (u.listeners) {
                u.listeners.add(new Object[]{eventName, context, m});
            }
            return true;
        }
    }

    @Implementation
    protected void unRegisterListenerFromUploadTask(String trackFileUrl, Object context) {
        synchronized (uploads) {
            Upload u = uploads.get(trackFileUrl);
            if (u != null) {
                synchronized (u.listeners) {
                    u.listeners.removeIf(e -> e[1] == context);
                }
            }
        }
    }

    @Implementation
    protected boolean callCallbackProgressMethod(long nativeListenerManager, long nativeParam1, int data1, int data2) {
        return false;
    }

    @Implementation
    protected String getUrlHttpHeaders(RemoteServices s) {
        return null;
    }
}
