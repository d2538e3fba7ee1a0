/*
 * Stand-in for the native library upgradejni (libupgradejni.so; not served by any registry) behind
 * com.fenverio.endoscope.utils.NativeUpgrade.SendUpgradeFile(ip, fileName): it sends a firmware
 * file to the board over TCP port 8899 and returns the board's verdict as a status
 * (wire: the line "UPGRADE <size> <file base name>\n", then exactly <size> raw bytes of the file;
 * the board answers one line, "OK\n" once all bytes are in or "ERR <reason>\n", and closes).
 *   0 the board answered OK, -1 the file cannot be read, -2 no connection to the board,
 *  -3 sending failed, -4 no answer or another answer than OK.
 */
#include <jni.h>

#include <netdb.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>

#define UPGRADE_PORT "8899"

static int send_all(int fd, const char *buf, size_t len)
{
    while (len > 0) {
        ssize_t n = send(fd, buf, len, MSG_NOSIGNAL);
        if (n <= 0)
            return -1;
        buf += n;
        len -= (size_t) n;
    }
    return 0;
}

static int connect_board(const char *host)
{
    struct addrinfo hints, *res, *ai;
    int fd = -1;
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, UPGRADE_PORT, &hints, &res) != 0)
        return -1;
    for (ai = res; ai != NULL; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0)
            continue;
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0)
            break;
        close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    return fd;
}

static int send_file(const char *host, const char *path)
{
    FILE *file = fopen(path, "rb");
    struct stat st;
    char buf[8192];
    const char *name;
    size_t n, got = 0;
    int fd, status = 0;

    if (file == NULL || fstat(fileno(file), &st) != 0) {
        if (file != NULL)
            fclose(file);
        return -1;
    }
    fd = connect_board(host);
    if (fd < 0) {
        fclose(file);
        return -2;
    }
    struct timeval timeout = {30, 0};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof(timeout));
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof(timeout));

    name = strrchr(path, '/');
    name = name != NULL ? name + 1 : path;
    snprintf(buf, sizeof(buf), "UPGRADE %lld %s\n", (long long) st.st_size, name);
    if (send_all(fd, buf, strlen(buf)) != 0)
        status = -3;
    while (status == 0 && (n = fread(buf, 1, sizeof(buf), file)) > 0) {
        if (send_all(fd, buf, n) != 0)
            status = -3;
    }
    fclose(file);

    if (status == 0) {
        /* one answer line */
        while (got < sizeof(buf) - 1) {
            ssize_t r = recv(fd, buf + got, 1, 0);
            if (r <= 0 || buf[got] == '\n')
                break;
            got++;
        }
        buf[got] = '\0';
        status = strcmp(buf, "OK") == 0 ? 0 : -4;
    }
    close(fd);
    return status;
}

JNIEXPORT jint JNICALL
Java_com_fenverio_endoscope_utils_NativeUpgrade_SendUpgradeFile(JNIEnv *env, jobject thiz, jstring ip,
        jstring fileName)
{
    if (ip == NULL || fileName == NULL) {
        return -1; /* no file to send */
    }
    const char *host = (*env)->GetStringUTFChars(env, ip, NULL);
    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    jint status = send_file(host, path);
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    (*env)->ReleaseStringUTFChars(env, ip, host);
    return status;
}
