/*
 * Native methods of ru.tallevik.eventsviewercontrol.ItemDetailFragment (library "onvif"), over
 * Debian's libonvif. anUrl is the device's address (host[:port]); its device service is the
 * ONVIF entry point http://<anUrl>/onvif/device_service.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <libxml/tree.h>
#include <onvif.h>

/* Exported by libonvif, but its header leaves them out (they take libxml2 types). */
xmlDocPtr sendCommandToCamera(char *cmd, char *xaddrs);
void addUsernameDigestHeader(xmlNodePtr root, xmlNsPtr ns_env, char *user, char *password, time_t offset);
void addHttpHeader(xmlDocPtr doc, xmlNodePtr root, char *xaddrs, char *post_type, char cmd[], int cmd_length);
int getXmlValue(xmlDocPtr doc, xmlChar *xpath, char buf[], int buf_length);
int checkForXmlErrorMsg(xmlDocPtr doc, char error_msg[1024]);

#define CLASS "ru/tallevik/eventsviewercontrol/ItemDetailFragment"

static void copy(JNIEnv *env, jstring js, char *buf, size_t size)
{
    const char *s = (*env)->GetStringUTFChars(env, js, NULL);
    snprintf(buf, size, "%s", s);
    (*env)->ReleaseStringUTFChars(env, js, s);
}

/* Logs in: the device clock (for the digest), then the service addresses. NULL when refused. */
static struct OnvifData *open_device(JNIEnv *env, jstring url, jstring user, jstring password)
{
    struct OnvifData *d = calloc(1, sizeof(struct OnvifData));
    char host[512];
    copy(env, url, host, sizeof host);
    snprintf(d->xaddrs, sizeof d->xaddrs, "http://%s/onvif/device_service", host);
    copy(env, user, d->username, sizeof d->username);
    copy(env, password, d->password, sizeof d->password);
    strcpy(d->device_service, d->xaddrs);
    extractOnvifService(d->device_service, true);
    if (getTimeOffset(d) != 0) d->time_offset = 0;
    if (getCapabilities(d) != 0) {
        free(d);
        return NULL;
    }
    return d;
}

/* Selects profile pos and reads its configuration tokens. */
static int open_profile(struct OnvifData *d, int pos)
{
    d->profileToken[0] = '\0';
    return getProfileToken(d, pos) == 0 && d->profileToken[0] && getProfile(d) == 0;
}

static jboolean is_available(JNIEnv *env, jstring url, jstring user, jstring password)
{
    struct OnvifData *d = open_device(env, url, user, password);
    free(d);
    return d != NULL;
}

static jobjectArray get_streams(JNIEnv *env, jstring url, jstring user, jstring password)
{
    jclass cls = (*env)->FindClass(env, CLASS "$StreamInfo");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;Ljava/lang/String;III)V");
    jobject streams[16];
    int n = 0;
    struct OnvifData *d = open_device(env, url, user, password);
    while (d && n < 16 && open_profile(d, n) && getStreamUri(d) == 0 && getVideoEncoderConfiguration(d) == 0) {
        /* codec 0 is MJPEG, anything else H264 (StreamInfo.toString) */
        streams[n++] = (*env)->NewObject(env, cls, init, (*env)->NewStringUTF(env, d->stream_uri),
                (*env)->NewStringUTF(env, d->profileToken), d->width, d->height, strcmp(d->encoding, "JPEG") != 0);
    }
    free(d);
    jobjectArray result = (*env)->NewObjectArray(env, n, cls, NULL);
    for (int i = 0; i < n; i++) (*env)->SetObjectArrayElement(env, result, i, streams[i]);
    return result;
}

static jobject get_image_info(JNIEnv *env, jstring url, jstring user, jstring password)
{
    struct OnvifData *d = open_device(env, url, user, password);
    if (!d) return NULL;
    /* -1 marks a value the device did not give */
    d->brightness = d->brightness_min = d->brightness_max = -1;
    d->contrast = d->contrast_min = d->contrast_max = -1;
    if (open_profile(d, 0)) {
        getOptions(d);
        getImagingSettings(d);
    }
    jclass cls = (*env)->FindClass(env, CLASS "$ImageInfo");
    jobject info = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(IIIIII)V"),
            d->brightness, d->brightness_min, d->brightness_max, d->contrast, d->contrast_min, d->contrast_max);
    free(d);
    return info;
}

/* type 0 sets the brightness, 1 the contrast; the other imaging values are written back as read. */
static jboolean set_brightness_contrast(JNIEnv *env, jstring url, jstring user, jstring password, jint type, jint value)
{
    struct OnvifData *d = open_device(env, url, user, password);
    int ok = d && open_profile(d, 0) && getImagingSettings(d) == 0;
    if (ok) {
        if (type == 0) d->brightness = value; else d->contrast = value;
        ok = setImagingSettings(d) == 0;
    }
    free(d);
    return ok;
}

/* libonvif has no GetSnapshotUri: the request is built the way the library builds its own. */
static jstring get_snapshot_uri(JNIEnv *env, jstring url, jstring user, jstring password, jint pos)
{
    char uri[1024] = "";
    struct OnvifData *d = open_device(env, url, user, password);
    if (d && open_profile(d, pos)) {
        xmlDocPtr doc = xmlNewDoc(BAD_CAST "1.0");
        xmlNodePtr root = xmlNewDocNode(doc, NULL, BAD_CAST "Envelope", NULL);
        xmlDocSetRootElement(doc, root);
        xmlNsPtr ns_env = xmlNewNs(root, BAD_CAST "http://www.w3.org/2003/05/soap-envelope", BAD_CAST "SOAP-ENV");
        xmlNsPtr ns_trt = xmlNewNs(root, BAD_CAST "http://www.onvif.org/ver10/media/wsdl", BAD_CAST "trt");
        xmlSetNs(root, ns_env);
        addUsernameDigestHeader(root, ns_env, d->username, d->password, d->time_offset);
        xmlNodePtr body = xmlNewTextChild(root, ns_env, BAD_CAST "Body", NULL);
        xmlNodePtr request = xmlNewTextChild(body, ns_trt, BAD_CAST "GetSnapshotUri", NULL);
        xmlNewTextChild(request, ns_trt, BAD_CAST "ProfileToken", BAD_CAST d->profileToken);
        char cmd[4096] = {0};
        addHttpHeader(doc, root, d->xaddrs, d->media_service, cmd, sizeof cmd);
        xmlDocPtr reply = sendCommandToCamera(cmd, d->xaddrs);
        if (reply) {
            if (checkForXmlErrorMsg(reply, d->last_error) == 0)
                getXmlValue(reply, BAD_CAST "//s:Body//trt:GetSnapshotUriResponse//trt:MediaUri//tt:Uri", uri, sizeof uri);
            xmlFreeDoc(reply);
        }
    }
    free(d);
    return (*env)->NewStringUTF(env, uri);
}

/* The ...GC forms (the maker's own stream servers) take the same ONVIF requests. */
#define JNI(type, name) JNIEXPORT type JNICALL Java_ru_tallevik_eventsviewercontrol_ItemDetailFragment_##name

JNI(jboolean, isDeviceAvailable)(JNIEnv *env, jobject thiz, jstring url, jstring user, jstring pw)
{ return is_available(env, url, user, pw); }
JNI(jboolean, isDeviceAvailableGC)(JNIEnv *env, jobject thiz, jstring url, jstring user, jstring pw)
{ return is_available(env, url, user, pw); }
JNI(jobjectArray, getStreams)(JNIEnv *env, jobject thiz, jstring url, jstring user, jstring pw)
{ return get_streams(env, url, user, pw); }
JNI(jobjectArray, getStreamsGC)(JNIEnv *env, jobject thiz, jstring url, jstring user, jstring pw)
{ return get_streams(env, url, user, pw); }
JNI(jobject, getImageInfo)(JNIEnv *env, jobject thiz, jstring url, jstring user, jstring pw)
{ return get_image_info(env, url, user, pw); }
JNI(jobject, getImageInfoGC)(JNIEnv *env, jobject thiz, jstring url, jstring user, jstring pw)
{ return get_image_info(env, url, user, pw); }
JNI(jboolean, setBrightnessContrast)(JNIEnv *env, jobject thiz, jstring url, jstring user, jstring pw, jint type, jint value)
{ return set_brightness_contrast(env, url, user, pw, type, value); }
JNI(jboolean, setBrightnessContrastGC)(JNIEnv *env, jobject thiz, jstring url, jstring user, jstring pw, jint type, jint value)
{ return set_brightness_contrast(env, url, user, pw, type, value); }
JNI(jstring, getSnapshotUri)(JNIEnv *env, jobject thiz, jstring url, jstring user, jstring pw, jint pos)
{ return get_snapshot_uri(env, url, user, pw, pos); }
JNI(jstring, getSnapshotUriGC)(JNIEnv *env, jobject thiz, jstring url, jstring user, jstring pw, jint pos)
{ return get_snapshot_uri(env, url, user, pw, pos); }
