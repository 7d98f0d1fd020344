/*
 * libserial_port: the SDK's JNI library. openPort opens a serial device raw at a baud rate and
 * hands back a java.io.FileDescriptor; closePort closes the descriptor in the object's mFd.
 * Shared by com.landetia.sdk.STSerialPort and com.landetia.sdk.UniversalSerialPort.
 */
#include <fcntl.h>
#include <jni.h>
#include <termios.h>
#include <unistd.h>

static speed_t to_speed(jint baudrate)
{
    switch (baudrate) {
    case 0: return B0;
    case 50: return B50;
    case 75: return B75;
    case 110: return B110;
    case 134: return B134;
    case 150: return B150;
    case 200: return B200;
    case 300: return B300;
    case 600: return B600;
    case 1200: return B1200;
    case 1800: return B1800;
    case 2400: return B2400;
    case 4800: return B4800;
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    case 230400: return B230400;
    case 460800: return B460800;
    case 500000: return B500000;
    case 576000: return B576000;
    case 921600: return B921600;
    case 1000000: return B1000000;
    case 1152000: return B1152000;
    case 1500000: return B1500000;
    case 2000000: return B2000000;
    case 2500000: return B2500000;
    case 3000000: return B3000000;
    case 3500000: return B3500000;
    case 4000000: return B4000000;
    default: return (speed_t) -1;
    }
}

/* Returns null when the path can't be opened, is not a terminal or the rate is not known. */
static jobject open_port(JNIEnv *env, jstring path, jint baudrate, jint flags)
{
    speed_t speed = to_speed(baudrate);
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    int fd;
    struct termios cfg;

    if (name == NULL)
        return NULL;
    fd = open(name, O_RDWR | O_NOCTTY | flags);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (fd < 0)
        return NULL;
    if (speed == (speed_t) -1 || tcgetattr(fd, &cfg) != 0) {
        close(fd);
        return NULL;
    }
    cfmakeraw(&cfg);
    cfsetispeed(&cfg, speed);
    cfsetospeed(&cfg, speed);
    if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
        close(fd);
        return NULL;
    }

    jclass fd_class = (*env)->FindClass(env, "java/io/FileDescriptor");
    jmethodID init = (*env)->GetMethodID(env, fd_class, "<init>", "()V");
    jfieldID descriptor = (*env)->GetFieldID(env, fd_class, "fd", "I");
    jobject result = (*env)->NewObject(env, fd_class, init);
    (*env)->SetIntField(env, result, descriptor, fd);
    return result;
}

static void close_port(JNIEnv *env, jobject thiz)
{
    jclass own_class = (*env)->GetObjectClass(env, thiz);
    jfieldID mFd = (*env)->GetFieldID(env, own_class, "mFd", "Ljava/io/FileDescriptor;");
    jobject fd_object = (*env)->GetObjectField(env, thiz, mFd);
    if (fd_object == NULL)
        return;
    jclass fd_class = (*env)->FindClass(env, "java/io/FileDescriptor");
    jfieldID descriptor = (*env)->GetFieldID(env, fd_class, "fd", "I");
    close((*env)->GetIntField(env, fd_object, descriptor));
}

JNIEXPORT jobject JNICALL Java_com_landetia_sdk_STSerialPort_openPort(
        JNIEnv *env, jclass clazz, jstring path, jint baudrate, jint flags)
{
    return open_port(env, path, baudrate, flags);
}

JNIEXPORT void JNICALL Java_com_landetia_sdk_STSerialPort_closePort(JNIEnv *env, jobject thiz)
{
    close_port(env, thiz);
}

JNIEXPORT jobject JNICALL Java_com_landetia_sdk_UniversalSerialPort_openPort(
        JNIEnv *env, jclass clazz, jstring path, jint baudrate, jint flags)
{
    return open_port(env, path, baudrate, flags);
}

JNIEXPORT void JNICALL Java_com_landetia_sdk_UniversalSerialPort_closePort(JNIEnv *env, jobject thiz)
{
    close_port(env, thiz);
}
