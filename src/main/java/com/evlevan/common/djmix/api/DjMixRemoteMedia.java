/*
 * Gives Java access to native remote media operations: login and auth data for each RemoteServices
 * value, search queries and their result fields, URL lookup and track uploads. Most methods are
 * native. The Java code turns the bytes of a query result field into text. It also maps each
 * ListenableParam to an event name and a JVM method descriptor, then hands registration to the
 * inherited registerListener with the REMOTE_MEDIA target.
 */
package com.evlevan.common.djmix.api;

import android.content.Context;

/**
 * DjMixRemoteMedia is for remote media sources like Soundcloud...
 */
public class DjMixRemoteMedia extends DjMixListening {

    public enum ListenableParam {
        REMOTE_ITEM,
        QUERY_PROGRESS,
        GLOBAL_UPLOAD_STARTED,
        GLOBAL_UPLOAD_CANCELLED,
        GLOBAL_UPLOAD_TERMINATED
    }

    public static final int NO_URL_HANDLING = -1;
    public static final int HANDLE_URL_FROM_COLLECTION = 0;
    public static final int HANDLE_URL_FROM_SHARE = 1;

    /**
     * Holds one of the three constants above. It starts as NO_URL_HANDLING (-1) until a caller
     * sets 0 (collection) or 1 (share).
     */
    public int handleUrlFromActivityId = NO_URL_HANDLING;

    /**
     * Indexed by ListenableParam.ordinal(), in parallel with callbackSignature, so entry i in both
     * arrays belongs to the i-th enum constant. Adding or reordering a constant needs the same
     * edit in both arrays, or lookups pick the wrong entry or throw
     * ArrayIndexOutOfBoundsException.
     */
    private String[] ListenableParamName = {
            "remote_item",
            "query_progress",
            "upload_started",
            "upload_cancelled",
            "upload_terminated"
    };

    /**
     * JVM method descriptors: REMOTE_ITEM callbacks take one int, QUERY_PROGRESS callbacks take
     * one double, and the three upload events take one String. All return void.
     */
    private String[] callbackSignature = {
            "(I)V",
            "(D)V",
            "(Ljava/lang/String;)V",
            "(Ljava/lang/String;)V",
            "(Ljava/lang/String;)V"
    };

    public enum RemoteServices {
        SOUNDCLOUD,
        MIXCLOUD,
        RDIO
    }

    public void init(Context context) {
    }

    public native boolean anotherInstanceStarted(String url);

    public native boolean ensureLogin(RemoteServices remoteService);

    public native String getServiceName(RemoteServices remoteService);

    public native String getAuthAppClientId(RemoteServices remoteService);

    public native String getAuthAppClientSecret(RemoteServices remoteService);

    public native String getAuthToken(RemoteServices remoteService);

    public native String getAuthSecret(RemoteServices remoteService);

    public native boolean hasAuthInfo(RemoteServices remoteService);

    public native String getAuthUserName(RemoteServices remoteService);

    public native String getAuthUserImageUrl(RemoteServices remoteService);

    public native void setRemoteMediaLogout(RemoteServices remoteService);

    public native String getRemoteMediaUserProperty(RemoteServices remoteService, String fieldName);

    public native void setRemoteMediaAccessToken(RemoteServices remoteMedia,
                                                 String accessToken);

    public native String  setRemoteMediaAuthCodeAndGetAccessToken(RemoteServices remoteMedia,
                                                      String authorizationCode);


    public native boolean query(RemoteServices remoteService, String serviceParameter,
                                String queryStr, int resultCount, int offset, int queryId);

    public native void queryCanceled(RemoteServices remoteService, boolean softCancel);

    public String getQueryResultProperty(String fieldName) {
        // A null array from native code becomes an empty string. An exception while decoding as
        // UTF-8 returns null instead, so callers can see either value.
        byte[] result = getQueryResultPropertyB(fieldName);
        if (result == null) {
            return "";
        }
        try {
            return new String(result, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public native byte[] getQueryResultPropertyB(String fieldName);

    public native String getUrl(RemoteServices remoteService, String serviceParameter);

    public native void createUploadDetails(RemoteServices remoteService, String trackPath,
                                           String title, String description,
                                           String tagListAttrsSeparator, String artistName);

    public native void fillSoundCloudExtraUploadDetails(String genreName, String license, boolean isSharingPublic);

    public native void addTrackEntry(String trackPath, String trackName, long length);

    public native void cancelUpload(String trackPath);

    public native void uploadTrack(RemoteServices remoteService);

    public native boolean registerListenerToUploadTask(String trackFileUrl, String eventName, String className, String callbackName, String callbackSignature, Object context);

    public native void unRegisterListenerFromUploadTask(String trackFileUrl, Object context);

    public native boolean callCallbackProgressMethod(long nativeListenerManager, long nativeParam1, int data1, int data2);

    public native String getUrlHttpHeaders(RemoteServices serviceName);

    /**
     * The enum ordinal picks the name and descriptor. For example, QUERY_PROGRESS has ordinal 1,
     * so it registers "query_progress" with "(D)V".
     */
    public boolean registerListener(ListenableParam param, String callbackName, Object context) {
        String className = getClassName(context);
        return registerListener(CBTarget.REMOTE_MEDIA, ListenableParamName[param.ordinal()], className, callbackName, callbackSignature[param.ordinal()], context);
    }

    /**
     * Drops every registration this context holds under the REMOTE_MEDIA target, whichever
     * ListenableParam it was made for.
     */
    public boolean unRegisterListener(Object context) {
        return unRegisterListener(CBTarget.REMOTE_MEDIA, context);
    }
}
