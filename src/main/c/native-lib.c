/*
 * native-lib: the RTSP client behind ru.tallevik.eventsviewer.MainActivity, over libavformat.
 * setupCamera(idx, url, user, pw) stores a source; startStreaming() opens each stored source over
 * TCP on its own thread and hands the SPS/PPS (from the stream's extradata, else from the first
 * packets that carry them) to onSpsPpsPacket, then every H.264 packet to onCompressedFrame, with
 * idx as the cookie; a failure goes to onMessage. stopStreaming() stops and joins the threads.
 * The class and method IDs are taken on the calling thread, so the callbacks work from the
 * streaming threads whatever class loader holds the activity.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <libavformat/avformat.h>

#define MAXCAM 16

struct cam {
    char *url;              /* with "user:pw@" when a user is given */
    pthread_t thread;
    int started;
    volatile int stop;
};

static JavaVM *g_vm;
static jobject g_act;
static jclass g_bytebuffer;
static jmethodID g_wrap, g_onSpsPps, g_onFrame, g_onMessage;
static struct cam g_cams[MAXCAM];

static void clear_exception(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void message(JNIEnv *env, const char *url, const char *what)
{
    char text[512];
    const char *at = strrchr(url, '@');     /* no credentials in the message */
    snprintf(text, sizeof text, "%s: %s", at ? at + 1 : url, what);
    jstring s = (*env)->NewStringUTF(env, text);
    (*env)->CallVoidMethod(env, g_act, g_onMessage, s);
    clear_exception(env);
    (*env)->DeleteLocalRef(env, s);
}

/* A heap ByteBuffer holding start code + NAL, so the MediaFormat may keep it. */
static jobject nal_buffer(JNIEnv *env, const uint8_t *nal, int len)
{
    static const jbyte start[4] = {0, 0, 0, 1};
    jbyteArray a = (*env)->NewByteArray(env, len + 4);
    (*env)->SetByteArrayRegion(env, a, 0, 4, start);
    (*env)->SetByteArrayRegion(env, a, 4, len, (const jbyte *)nal);
    jobject b = (*env)->CallStaticObjectMethod(env, g_bytebuffer, g_wrap, a);
    (*env)->DeleteLocalRef(env, a);
    return b;
}

static const uint8_t *next_start_code(const uint8_t *p, const uint8_t *end)
{
    for (; p + 3 <= end; p++)
        if (p[0] == 0 && p[1] == 0 && p[2] == 1)
            return p;
    return end;
}

/* Finds the first SPS and PPS in Annex-B data and hands them on; returns 1 if it did. */
static int send_sps_pps(JNIEnv *env, int idx, const uint8_t *p, int size)
{
    const uint8_t *sps = NULL, *pps = NULL, *end;
    int sps_len = 0, pps_len = 0;
    if (!p)
        return 0;
    end = p + size;
    for (const uint8_t *s = next_start_code(p, end); s < end; ) {
        const uint8_t *nal = s + 3, *e;
        s = next_start_code(nal, end);
        for (e = s; e > nal && e[-1] == 0; e--)     /* zero byte of a 4-byte start code */
            ;
        if (e > nal && (nal[0] & 0x1f) == 7 && !sps) { sps = nal; sps_len = e - nal; }
        if (e > nal && (nal[0] & 0x1f) == 8 && !pps) { pps = nal; pps_len = e - nal; }
    }
    if (!sps || !pps)
        return 0;
    jobject a = nal_buffer(env, sps, sps_len), b = nal_buffer(env, pps, pps_len);
    (*env)->CallVoidMethod(env, g_act, g_onSpsPps, idx, a, b);
    clear_exception(env);
    (*env)->DeleteLocalRef(env, a);
    (*env)->DeleteLocalRef(env, b);
    return 1;
}

static int interrupted(void *opaque)
{
    return ((struct cam *)opaque)->stop;
}

static void *stream(void *arg)
{
    int idx = (int)(intptr_t)arg;
    struct cam *c = &g_cams[idx];
    JNIEnv *env;
    if ((*g_vm)->AttachCurrentThread(g_vm, (void **)&env, NULL) != JNI_OK)
        return NULL;

    AVFormatContext *fc = avformat_alloc_context();
    AVDictionary *opts = NULL;
    AVPacket *pkt = av_packet_alloc();
    char err[AV_ERROR_MAX_STRING_SIZE] = "";
    fc->interrupt_callback.callback = interrupted;
    fc->interrupt_callback.opaque = c;
    av_dict_set(&opts, "rtsp_transport", "tcp", 0);
    av_dict_set(&opts, "timeout", "5000000", 0);     /* socket I/O, microseconds */
    int r = avformat_open_input(&fc, c->url, NULL, &opts);
    av_dict_free(&opts);
    if (r < 0) {
        if (!c->stop)
            message(env, c->url, av_make_error_string(err, sizeof err, r));
        goto out;
    }
    int vs = av_find_best_stream(fc, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
    if (vs < 0 || fc->streams[vs]->codecpar->codec_id != AV_CODEC_ID_H264) {
        message(env, c->url, "no H.264 video stream");
        goto out;
    }
    AVStream *st = fc->streams[vs];
    int have_sps_pps = send_sps_pps(env, idx, st->codecpar->extradata, st->codecpar->extradata_size);
    while (!c->stop) {
        r = av_read_frame(fc, pkt);
        if (r < 0) {
            if (!c->stop)
                message(env, c->url, av_make_error_string(err, sizeof err, r));
            break;
        }
        if (pkt->stream_index == vs) {
            if (!have_sps_pps)
                have_sps_pps = send_sps_pps(env, idx, pkt->data, pkt->size);
            int64_t ts = pkt->pts != AV_NOPTS_VALUE ? pkt->pts : pkt->dts;
            jlong us = ts == AV_NOPTS_VALUE ? 0 : av_rescale_q(ts, st->time_base, AV_TIME_BASE_Q);
            /* The Java side copies the data before it returns. */
            jobject b = (*env)->NewDirectByteBuffer(env, pkt->data, pkt->size);
            (*env)->CallIntMethod(env, g_act, g_onFrame, idx, b, us);
            clear_exception(env);
            (*env)->DeleteLocalRef(env, b);
        }
        av_packet_unref(pkt);
    }
out:
    av_packet_free(&pkt);
    avformat_close_input(&fc);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static void stop_all(void)
{
    for (int i = 0; i < MAXCAM; i++) {
        if (g_cams[i].started) {
            g_cams[i].stop = 1;
            pthread_join(g_cams[i].thread, NULL);
            g_cams[i].started = 0;
        }
    }
}

JNIEXPORT jint JNICALL
Java_ru_tallevik_eventsviewer_MainActivity_setupCamera(JNIEnv *env, jobject thiz, jint idx,
                                                       jstring url, jstring user, jstring pw)
{
    if (idx < 0 || idx >= MAXCAM)
        return -1;
    if (!g_vm) {
        (*env)->GetJavaVM(env, &g_vm);
        avformat_network_init();
        jclass bb = (*env)->FindClass(env, "java/nio/ByteBuffer");
        g_bytebuffer = (*env)->NewGlobalRef(env, bb);
        g_wrap = (*env)->GetStaticMethodID(env, bb, "wrap", "([B)Ljava/nio/ByteBuffer;");
    }
    if (!g_act || !(*env)->IsSameObject(env, g_act, thiz)) {
        stop_all();
        if (g_act)
            (*env)->DeleteGlobalRef(env, g_act);
        g_act = (*env)->NewGlobalRef(env, thiz);
        jclass cls = (*env)->GetObjectClass(env, thiz);
        g_onSpsPps = (*env)->GetMethodID(env, cls, "onSpsPpsPacket", "(ILjava/nio/ByteBuffer;Ljava/nio/ByteBuffer;)V");
        g_onFrame = (*env)->GetMethodID(env, cls, "onCompressedFrame", "(ILjava/nio/ByteBuffer;J)I");
        g_onMessage = (*env)->GetMethodID(env, cls, "onMessage", "(Ljava/lang/String;)V");
    }
    const char *u = (*env)->GetStringUTFChars(env, url, NULL);
    const char *us = (*env)->GetStringUTFChars(env, user, NULL);
    const char *p = (*env)->GetStringUTFChars(env, pw, NULL);
    struct cam *c = &g_cams[idx];
    free(c->url);
    c->url = malloc(strlen(u) + strlen(us) + strlen(p) + 3);
    const char *rest = strstr(u, "://");
    if (*us && rest) {
        rest += 3;
        sprintf(c->url, "%.*s%s:%s@%s", (int)(rest - u), u, us, p, rest);
    } else {
        strcpy(c->url, u);
    }
    (*env)->ReleaseStringUTFChars(env, url, u);
    (*env)->ReleaseStringUTFChars(env, user, us);
    (*env)->ReleaseStringUTFChars(env, pw, p);
    return 0;
}

JNIEXPORT jint JNICALL
Java_ru_tallevik_eventsviewer_MainActivity_startStreaming(JNIEnv *env, jobject thiz)
{
    for (int i = 0; i < MAXCAM; i++) {
        struct cam *c = &g_cams[i];
        if (c->url && !c->started) {
            c->stop = 0;
            if (pthread_create(&c->thread, NULL, stream, (void *)(intptr_t)i) != 0)
                return -1;
            c->started = 1;
        }
    }
    return 0;
}

JNIEXPORT jint JNICALL
Java_ru_tallevik_eventsviewer_MainActivity_stopStreaming(JNIEnv *env, jobject thiz)
{
    stop_all();
    return 0;
}
