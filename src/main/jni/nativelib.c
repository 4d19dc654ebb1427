#include <jni.h>
#include <stddef.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

/* Sends the first length bytes as one datagram to the Unix socket socket_name; a leading '@' names the abstract namespace. */
JNIEXPORT void JNICALL Java_ru_pelrevel_siggen_NativeLib_sendBytesToUnixSocket(JNIEnv *env, jclass cls, jstring socket_name, jbyteArray bytes, jint length)
{
	struct sockaddr_un addr;
	const char *name = (*env)->GetStringUTFChars(env, socket_name, NULL);
	size_t len = strlen(name);
	if (len > sizeof(addr.sun_path)) len = sizeof(addr.sun_path);
	memset(&addr, 0, sizeof(addr));
	addr.sun_family = AF_UNIX;
	memcpy(addr.sun_path, name, len);
	if (name[0] == '@') addr.sun_path[0] = 0;
	(*env)->ReleaseStringUTFChars(env, socket_name, name);

	jbyte *b = (*env)->GetByteArrayElements(env, bytes, NULL);
	int fd = socket(AF_UNIX, SOCK_DGRAM, 0);
	if (fd >= 0) {
		sendto(fd, b, length, 0, (struct sockaddr *) &addr, offsetof(struct sockaddr_un, sun_path) + len);
		close(fd);
	}
	(*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
}
