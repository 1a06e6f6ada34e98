/*
 * Stand-in for the kernel's usbdevfs, the device side of a USB capture device that these machines
 * lack. Loaded into the test JVM with LD_PRELOAD, its ioctl() takes the usbdevfs requests and hands
 * every other request to the real ioctl. The capture-device stand-in (CaptureDevice.java) writes
 * its UVC payloads into a pipe, one record a payload (a 4-byte little-endian length, then the
 * bytes), and the pipe's read end is the connection's file descriptor: SUBMITURB queues a URB,
 * REAPURB blocks until the oldest URB on that descriptor can complete (an isochronous URB gets one
 * record a packet, and its packets complete empty after about 100 ms without a record; a bulk URB
 * gets one record), REAPURBNDELAY answers EAGAIN when none can complete now, a discarded URB
 * completes at once with -ENOENT, and a pipe whose write end is closed (the device unplugged) fails
 * with ENODEV. It also gives CaptureDevice its pipe.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <linux/usbdevice_fs.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <unistd.h>

#define EMPTY_AFTER_MS 100
#define POLL_MS 20

typedef struct queued {
    struct usbdevfs_urb *urb;
    int fd, discarded;
    struct queued *next;
} queued;

static queued *urbs;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static queued *oldest(int fd) {
    for (queued *q = urbs; q != NULL; q = q->next) if (q->fd == fd) return q;
    return NULL;
}

static void unlink_urb(queued *done) {
    for (queued **q = &urbs; *q != NULL; q = &(*q)->next) if (*q == done) { *q = done->next; break; }
    free(done);
}

static int discarded(queued *q) {
    pthread_mutex_lock(&lock);
    int result = q->discarded;
    pthread_mutex_unlock(&lock);
    return result;
}

/* Reads exactly length bytes; 0 on success, -1 at the end of the pipe or on an error. */
static int read_fully(int fd, uint8_t *into, size_t length) {
    while (length > 0) {
        ssize_t got = read(fd, into, length);
        if (got < 0 && (errno == EINTR || errno == EAGAIN)) {
            struct pollfd wait = {fd, POLLIN, 0};
            poll(&wait, 1, POLL_MS);
            continue;
        }
        if (got <= 0) return -1;
        into += got;
        length -= (size_t) got;
    }
    return 0;
}

/*
 * Waits for the next record and copies up to room bytes of it; returns its copied length, -2 when
 * limit_ms passed without one (limit_ms < 0 waits on), -3 when the URB was discarded, -1 at the
 * end of the pipe.
 */
static int next_record(queued *q, uint8_t *into, size_t room, int limit_ms) {
    int waited = 0;
    while (1) {
        if (discarded(q)) return -3;
        struct pollfd wait = {q->fd, POLLIN, 0};
        int ready = poll(&wait, 1, POLL_MS);
        if (ready < 0 && errno != EINTR) return -1;
        if (ready > 0) break;
        waited += POLL_MS;
        if (limit_ms >= 0 && waited >= limit_ms) return -2;
    }
    uint8_t header[4];
    if (read_fully(q->fd, header, 4) != 0) return -1;
    size_t length = header[0] | header[1] << 8 | header[2] << 16 | (size_t) header[3] << 24;
    size_t kept = length < room ? length : room;
    if (read_fully(q->fd, into, kept) != 0) return -1;
    uint8_t rest[512];
    for (size_t left = length - kept; left > 0;) {
        size_t part = left < sizeof rest ? left : sizeof rest;
        if (read_fully(q->fd, rest, part) != 0) return -1;
        left -= part;
    }
    return (int) kept;
}

/* Whether the pipe's write end is closed with nothing left to read: the device is gone. */
static int gone(int fd) {
    struct pollfd wait = {fd, POLLIN, 0};
    return poll(&wait, 1, 0) > 0 && (wait.revents & (POLLHUP | POLLERR | POLLNVAL)) && !(wait.revents & POLLIN);
}

/* The device is gone: its URBs go with it, and reaping fails with ENODEV. */
static int unplugged(int fd) {
    pthread_mutex_lock(&lock);
    for (queued *q; (q = oldest(fd)) != NULL;) unlink_urb(q);
    pthread_mutex_unlock(&lock);
    errno = ENODEV;
    return -1;
}

/*
 * Completes the oldest URB on fd; blocks while there is none, or with nodelay answers EAGAIN when
 * it can't complete now.
 */
static int reap(int fd, void *arg, int nodelay) {
    pthread_mutex_lock(&lock);
    queued *q;
    while ((q = oldest(fd)) == NULL) {
        pthread_mutex_unlock(&lock);
        if (gone(fd)) return unplugged(fd);
        if (nodelay) { errno = EAGAIN; return -1; }
        struct pollfd none = {-1, 0, 0};
        poll(&none, 1, POLL_MS);
        pthread_mutex_lock(&lock);
    }
    int waiting = !q->discarded;
    pthread_mutex_unlock(&lock);
    struct pollfd ready = {fd, POLLIN, 0};
    if (nodelay && waiting && poll(&ready, 1, 0) < 1) { errno = EAGAIN; return -1; }
    struct usbdevfs_urb *urb = q->urb;
    int status = 0, ended = 0;
    urb->actual_length = 0;
    if (urb->type == USBDEVFS_URB_TYPE_ISO) {
        size_t offset = 0;
        int empty = 0;
        for (int p = 0; p < urb->number_of_packets; p++) {
            struct usbdevfs_iso_packet_desc *packet = &urb->iso_frame_desc[p];
            int got = empty || status ? 0 : next_record(q, (uint8_t *) urb->buffer + offset, packet->length, EMPTY_AFTER_MS);
            if (got == -2) { empty = 1; got = 0; }
            if (got == -3) { status = -ENOENT; got = 0; }
            if (got == -1) { ended = 1; break; }
            packet->actual_length = (unsigned int) got;
            packet->status = 0;
            urb->actual_length += got;
            offset += packet->length;
        }
    } else {
        int got = next_record(q, urb->buffer, (size_t) urb->buffer_length, -1);
        if (got == -3) status = -ENOENT;
        else if (got == -1) ended = 1;
        else urb->actual_length = got;
    }
    pthread_mutex_lock(&lock);
    if (!ended && q->discarded) status = -ENOENT;
    unlink_urb(q);
    pthread_mutex_unlock(&lock);
    if (ended) return unplugged(fd);
    urb->status = status;
    *(struct usbdevfs_urb **) arg = urb;
    return 0;
}

static int usbdevfs(int fd, unsigned long request, void *arg) {
    if (request == USBDEVFS_SUBMITURB) {
        queued *q = calloc(1, sizeof(queued));
        if (q == NULL) { errno = ENOMEM; return -1; }
        q->urb = arg;
        q->fd = fd;
        pthread_mutex_lock(&lock);
        queued **tail = &urbs;
        while (*tail != NULL) tail = &(*tail)->next;
        *tail = q;
        pthread_mutex_unlock(&lock);
        return 0;
    }
    if (request == USBDEVFS_REAPURB) return reap(fd, arg, 0);
    if (request == USBDEVFS_REAPURBNDELAY) return reap(fd, arg, 1);
    if (request == USBDEVFS_DISCARDURB) {
        int found = 0;
        pthread_mutex_lock(&lock);
        for (queued *q = urbs; q != NULL; q = q->next) if (q->urb == arg) { q->discarded = 1; found = 1; }
        pthread_mutex_unlock(&lock);
        if (!found) { errno = EINVAL; return -1; }
        return 0;
    }
    return 0;
}

int ioctl(int fd, unsigned long request, ...) {
    static int (*real)(int, unsigned long, ...);
    va_list list;
    va_start(list, request);
    void *arg = va_arg(list, void *);
    va_end(list);
    if (_IOC_TYPE(request) == 'U') return usbdevfs(fd, request, arg);
    if (real == NULL) real = (int (*)(int, unsigned long, ...)) dlsym(RTLD_NEXT, "ioctl");
    return real(fd, request, arg);
}

/* The pipe of a plugged-in CaptureDevice: [read end, write end], the read end non-blocking. */
JNIEXPORT jintArray JNICALL Java_art_photoui_companion_stubs_CaptureDevice_pipe(JNIEnv *env, jclass type) {
    int ends[2];
    if (pipe(ends) != 0) return NULL;
    fcntl(ends[0], F_SETFL, fcntl(ends[0], F_GETFL) | O_NONBLOCK);
    jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, ends);
    return result;
}

/*
 * Writes one record; false when the pipe had no room for 100 ms (the reader took nothing), or the
 * read end is closed. A record once begun is written whole, so the reader never loses its place.
 */
JNIEXPORT jboolean JNICALL Java_art_photoui_companion_stubs_CaptureDevice_write(JNIEnv *env, jclass type, jint fd, jbyteArray data) {
    jsize length = (*env)->GetArrayLength(env, data);
    uint8_t *record = malloc((size_t) length + 4);
    if (record == NULL) return JNI_FALSE;
    record[0] = length; record[1] = length >> 8; record[2] = length >> 16; record[3] = length >> 24;
    (*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) record + 4);
    size_t done = 0, total = (size_t) length + 4;
    while (done < total) {
        struct pollfd wait = {fd, POLLOUT, 0};
        int ready = poll(&wait, 1, EMPTY_AFTER_MS);
        if (ready < 0 && errno != EINTR) break;
        if (ready == 0 && done == 0) break;
        if (ready <= 0) continue;
        if (wait.revents & (POLLERR | POLLHUP)) break;
        ssize_t put = write(fd, record + done, total - done);
        if (put < 0 && errno == EINTR) continue;
        if (put <= 0) break;
        done += (size_t) put;
    }
    free(record);
    return done == total;
}

JNIEXPORT void JNICALL Java_art_photoui_companion_stubs_CaptureDevice_close(JNIEnv *env, jclass type, jint fd) {
    close(fd);
}
