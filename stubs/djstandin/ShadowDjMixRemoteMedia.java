/*
 * Stand-in for the native audio engine (not the engine): Robolectric shadow of the remote media
 * natives (streaming services, login, browse, upload). No service is reachable here: nobody is
 * logged in, a query finds nothing, nothing uploads.
 */
package djstandin;

import com.evlevan.common.djmix.api.DjMixRemoteMedia;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DjMixRemoteMedia.class)
public class ShadowDjMixRemoteMedia extends ShadowDjMixListening {

    @Implementation
    protected boolean anotherInstanceStarted(String url) {
        return false;
    }

    @Implementation
    protected boolean ensureLogin(DjMixRemoteMedia.RemoteServices s) {
        return false;
    }

    @Implementation
    protected String getServiceName(DjMixRemoteMedia.RemoteServices s) {
        return s.name();
    }

    @Implementation
    protected String getAuthAppClientId(DjMixRemoteMedia.RemoteServices s) {
        return null;
    }

    @Implementation
    protected String getAuthAppClientSecret(DjMixRemoteMedia.RemoteServices s) {
        return null;
    }

    @Implementation
    protected String getAuthToken(DjMixRemoteMedia.RemoteServices s) {
        return null;
    }

    @Implementation
    protected String getAuthSecret(DjMixRemoteMedia.RemoteServices s) {
        return null;
    }

    @Implementation
    protected boolean hasAuthInfo(DjMixRemoteMedia.RemoteServices s) {
        return false;
    }

    @Implementation
    protected String getAuthUserName(DjMixRemoteMedia.RemoteServices s) {
        return null;
    }

    @Implementation
    protected String getAuthUserImageUrl(DjMixRemoteMedia.RemoteServices s) {
        return null;
    }

    @Implementation
    protected void setRemoteMediaLogout(DjMixRemoteMedia.RemoteServices s) {
    }

    @Implementation
    protected String getRemoteMediaUserProperty(DjMixRemoteMedia.RemoteServices s, String fieldName) {
        return null;
    }

    @Implementation
    protected void setRemoteMediaAccessToken(DjMixRemoteMedia.RemoteServices s, String accessToken) {
    }

    @Implementation
    protected String setRemoteMediaAuthCodeAndGetAccessToken(DjMixRemoteMedia.RemoteServices s, String authorizationCode) {
        return null;
    }

    @Implementation
    protected boolean query(DjMixRemoteMedia.RemoteServices s, String serviceParameter, String queryStr, int resultCount, int offset, int queryId) {
        return false;
    }

    @Implementation
    protected void queryCanceled(DjMixRemoteMedia.RemoteServices s, boolean softCancel) {
    }

    @Implementation
    protected byte[] getQueryResultPropertyB(String fieldName) {
        return null;
    }

    @Implementation
    protected String getUrl(DjMixRemoteMedia.RemoteServices s, String serviceParameter) {
        return null;
    }

    @Implementation
    protected void createUploadDetails(DjMixRemoteMedia.RemoteServices s, String trackPath, String title, String description, String tags, String artistName) {
    }

    @Implementation
    protected void fillSoundCloudExtraUploadDetails(String genreName, String license, boolean isSharingPublic) {
    }

    @Implementation
    protected void addTrackEntry(String trackPath, String trackName, long length) {
    }

    @Implementation
    protected void cancelUpload(String trackPath) {
    }

    @Implementation
    protected void uploadTrack(DjMixRemoteMedia.RemoteServices s) {
    }

    @Implementation
    protected boolean registerListenerToUploadTask(String trackFileUrl, String eventName, String className, String callbackName, String callbackSignature, Object context) {
        return false;
    }

    @Implementation
    protected void unRegisterListenerFromUploadTask(String trackFileUrl, Object context) {
    }

    @Implementation
    protected boolean callCallbackProgressMethod(long nativeListenerManager, long nativeParam1, int data1, int data2) {
        return false;
    }

    @Implementation
    protected String getUrlHttpHeaders(DjMixRemoteMedia.RemoteServices s) {
        return null;
    }
}
