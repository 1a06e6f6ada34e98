/*
 * Native UVC streaming transport behind UvcNative, on Linux usbdevfs: the kernel interface that
 * UsbDeviceConnection.getFileDescriptor hands out on Android as on Linux. run keeps a few URBs in
 * flight on the streaming endpoint (isochronous URBs of several packets, or bulk URBs of one
 * payload), reaps them with the blocking USBDEVFS_REAPURB, reassembles the UVC payloads into
 * frames and hands every whole frame to the Java sink on the calling thread. stop may come from
 * another thread: it sets the stop flag and discards the URBs in flight, so that the blocked reap
 * returns and run ends with 0. An Android build compiles this same file with the NDK.
 */
#include <errno.h>
#include <jni.h>
#include <linux/usbdevice_fs.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <time.h>

#define URBS 4
#define ISO_PACKETS 8
#define KIND_ISO 1
#define KIND_BULK 2
#define ENCODING_MJPEG 0
#define ENCODING_YUY2 1
#define STALL_MS 3000
#define HEADER_FID 0x01
#define HEADER_EOF 0x02
#define HEADER_ERR 0x40

typedef struct {
    int fd;
    int stop;
    pthread_mutex_t lock;
    struct usbdevfs_urb *urbs[URBS];
    int in_flight[URBS];
    uint8_t *frame;
    size_t frame_len, frame_max, raw_size;
    int encoding, fid, dropped;
} transport;

static void throw_io(JNIEnv *env, const char *message) {
    jclass type = (*env)->FindClass(env, "java/io/IOException");
    if (type != NULL) (*env)->ThrowNew(env, type, message);
}

static long long now_ms(void) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return now.tv_sec * 1000LL + now.tv_nsec / 1000000;
}

JNIEXPORT jlong JNICALL Java_art_photoui_companion_UvcNative_create(JNIEnv *env, jclass type, jint fd) {
    if (fd < 0) { throw_io(env, "UVC file descriptor missing"); return 0; }
    transport *t = calloc(1, sizeof(transport));
    if (t == NULL) { throw_io(env, strerror(ENOMEM)); return 0; }
    t->fd = fd;
    pthread_mutex_init(&t->lock, NULL);
    return (jlong) (intptr_t) t;
}

JNIEXPORT void JNICALL Java_art_photoui_companion_UvcNative_destroy(JNIEnv *env, jclass type, jlong handle) {
    transport *t = (transport *) (intptr_t) handle;
    if (t == NULL) return;
    for (int i = 0; i < URBS; i++) {
        if (t->urbs[i] != NULL) free(t->urbs[i]->buffer);
        free(t->urbs[i]);
    }
    free(t->frame);
    pthread_mutex_destroy(&t->lock);
    free(t);
}

/* Discards every URB in flight, so that their reaps return; the caller holds the lock. */
static void discard(transport *t) {
    for (int i = 0; i < URBS; i++) if (t->in_flight[i]) ioctl(t->fd, USBDEVFS_DISCARDURB, t->urbs[i]);
}

JNIEXPORT void JNICALL Java_art_photoui_companion_UvcNative_stop(JNIEnv *env, jclass type, jlong handle) {
    transport *t = (transport *) (intptr_t) handle;
    if (t == NULL) return;
    pthread_mutex_lock(&t->lock);
    t->stop = 1;
    discard(t);
    pthread_mutex_unlock(&t->lock);
}

/* Submits URB i unless stop has come; returns 0, or the errno of a failed submission. */
static int submit(transport *t, int i) {
    int error = 0;
    pthread_mutex_lock(&t->lock);
    if (!t->stop) {
        if (ioctl(t->fd, USBDEVFS_SUBMITURB, t->urbs[i]) == 0) t->in_flight[i] = 1;
        else error = errno;
    }
    pthread_mutex_unlock(&t->lock);
    return error;
}

static int pending(transport *t) {
    int count = 0;
    for (int i = 0; i < URBS; i++) count += t->in_flight[i];
    return count;
}

/* Discards what is still in flight and reaps it, so that no URB outlives the run. */
static void drain(transport *t) {
    pthread_mutex_lock(&t->lock);
    discard(t);
    pthread_mutex_unlock(&t->lock);
    while (pending(t) > 0) {
        struct usbdevfs_urb *urb = NULL;
        if (ioctl(t->fd, USBDEVFS_REAPURB, &urb) != 0) { if (errno == EINTR) continue; break; }
        pthread_mutex_lock(&t->lock);
        t->in_flight[(intptr_t) urb->usercontext] = 0;
        pthread_mutex_unlock(&t->lock);
    }
}

/* Ends the frame under way, delivering it when whole; returns 1 when it went to the sink. */
static int end_frame(JNIEnv *env, transport *t, jobject sink, jmethodID frame) {
    size_t length = t->frame_len;
    int whole = !t->dropped && length > 0 && (t->encoding == ENCODING_MJPEG
            ? length >= 2 && t->frame[0] == 0xFF && t->frame[1] == 0xD8
            : length == t->raw_size);
    t->frame_len = 0;
    t->dropped = 0;
    if (!whole) return 0;
    jbyteArray image = (*env)->NewByteArray(env, (jsize) length);
    if (image == NULL) return 0;
    (*env)->SetByteArrayRegion(env, image, 0, (jsize) length, (const jbyte *) t->frame);
    (*env)->CallVoidMethod(env, sink, frame, image);
    (*env)->DeleteLocalRef(env, image);
    return 1;
}

/*
 * One UVC payload: byte 0 is the header length, byte 1 its flags. A change of FID ends the frame
 * under way, ERR drops it, a frame that would outgrow frame_max is dropped, and EOF ends it.
 * Returns the number of frames delivered.
 */
static int payload(JNIEnv *env, transport *t, jobject sink, jmethodID frame, const uint8_t *data, size_t length) {
    if (length < 2 || data[0] < 2 || data[0] > length) return 0;
    int delivered = 0, flags = data[1], fid = flags & HEADER_FID;
    if (fid != t->fid && (t->frame_len > 0 || t->dropped)) delivered += end_frame(env, t, sink, frame);
    t->fid = fid;
    if (flags & HEADER_ERR) t->dropped = 1;
    size_t body = length - data[0];
    if (body > t->frame_max - t->frame_len) t->dropped = 1;
    else if (!t->dropped) { memcpy(t->frame + t->frame_len, data + data[0], body); t->frame_len += body; }
    if ((flags & HEADER_EOF) && !(*env)->ExceptionCheck(env)) delivered += end_frame(env, t, sink, frame);
    return delivered;
}

JNIEXPORT jint JNICALL Java_art_photoui_companion_UvcNative_run(JNIEnv *env, jclass type, jlong handle,
        jint address, jint kind, jint capacity, jint payloadSize, jint maxFrame, jint encoding, jint rawSize, jobject sink) {
    transport *t = (transport *) (intptr_t) handle;
    if (t == NULL || sink == NULL || (kind != KIND_ISO && kind != KIND_BULK) || capacity < 1 || payloadSize < 1
            || maxFrame < 1 || (encoding != ENCODING_MJPEG && encoding != ENCODING_YUY2) || rawSize < 1) {
        throw_io(env, "UVC transport parameters invalid");
        return -1;
    }
    jmethodID frame = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, sink), "frame", "([B)V");
    if (frame == NULL) return -1;
    free(t->frame);
    t->frame = malloc((size_t) maxFrame);
    t->frame_max = (size_t) maxFrame;
    t->frame_len = 0;
    t->raw_size = (size_t) rawSize;
    t->encoding = encoding;
    t->dropped = 0;
    t->fid = -1;
    int packets = kind == KIND_ISO ? ISO_PACKETS : 0;
    size_t length = kind == KIND_ISO ? (size_t) capacity * ISO_PACKETS : (size_t) payloadSize;
    for (int i = 0; i < URBS; i++) {
        if (t->urbs[i] != NULL) free(t->urbs[i]->buffer);
        free(t->urbs[i]);
        t->urbs[i] = calloc(1, sizeof(struct usbdevfs_urb) + packets * sizeof(struct usbdevfs_iso_packet_desc));
        if (t->urbs[i] == NULL || (t->urbs[i]->buffer = malloc(length)) == NULL || t->frame == NULL) {
            throw_io(env, strerror(ENOMEM));
            return -1;
        }
        struct usbdevfs_urb *urb = t->urbs[i];
        urb->type = kind == KIND_ISO ? USBDEVFS_URB_TYPE_ISO : USBDEVFS_URB_TYPE_BULK;
        urb->endpoint = (unsigned char) address;
        urb->flags = kind == KIND_ISO ? USBDEVFS_URB_ISO_ASAP : 0;
        urb->buffer_length = (int) length;
        urb->number_of_packets = packets;
        urb->usercontext = (void *) (intptr_t) i;
        for (int p = 0; p < packets; p++) urb->iso_frame_desc[p].length = (unsigned int) capacity;
    }
    for (int i = 0; i < URBS; i++) {
        int error = submit(t, i);
        if (error != 0) { drain(t); throw_io(env, strerror(error)); return -1; }
    }
    /* A stop that came before the run leaves nothing in flight to wait for. */
    if (pending(t) == 0) return 0;
    long long lastFrame = now_ms();
    while (1) {
        struct usbdevfs_urb *urb = NULL;
        if (ioctl(t->fd, USBDEVFS_REAPURB, &urb) != 0) {
            int error = errno;
            if (error == EINTR) continue;
            drain(t);
            if (t->stop) return 0;
            throw_io(env, strerror(error));
            return -1;
        }
        int i = (int) (intptr_t) urb->usercontext;
        pthread_mutex_lock(&t->lock);
        t->in_flight[i] = 0;
        int stopping = t->stop;
        pthread_mutex_unlock(&t->lock);
        if (stopping) {
            drain(t);
            return 0;
        }
        if (urb->status == -ENODEV || urb->status == -ESHUTDOWN) {
            drain(t);
            throw_io(env, strerror(-urb->status));
            return -1;
        }
        int delivered = 0;
        if (urb->status == 0 || kind == KIND_ISO) {
            if (kind == KIND_ISO) {
                for (int p = 0; p < urb->number_of_packets && !(*env)->ExceptionCheck(env); p++)
                    if (urb->iso_frame_desc[p].status == 0)
                        delivered += payload(env, t, sink, frame, (uint8_t *) urb->buffer + (size_t) p * capacity,
                                urb->iso_frame_desc[p].actual_length);
            } else {
                delivered += payload(env, t, sink, frame, urb->buffer, (size_t) urb->actual_length);
            }
        }
        /* A Java exception from the sink ends the run and goes on to the caller. */
        if ((*env)->ExceptionCheck(env)) { drain(t); return -1; }
        long long now = now_ms();
        if (delivered > 0) lastFrame = now;
        else if (now - lastFrame >= STALL_MS) { drain(t); return t->stop ? 0 : 1; }
        int error = submit(t, i);
        if (error != 0) { drain(t); throw_io(env, strerror(error)); return -1; }
    }
}
