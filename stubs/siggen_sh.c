/*
 * Stand-in for the IFSK transmitter lib_siggen_sh.so, the device's sound generator that the app starts.
 * It plays no sound: it binds the abstract datagram socket the app sends to, writes a line to
 * siggen_sh.log in its working directory when it listens and one for each command it receives
 * (its size and its text up to the NUL),
 * and ends on the exit command, when the name is already bound, or when the process that started it is gone.
 */
#include <stddef.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <sys/un.h>
#include <unistd.h>

#define SOCKET_NAME "ru.pelrevel.siggen.rx.in"
#define EXIT_CMD "ru.pelrevel.siggen.exit"

int main(void)
{
	struct sockaddr_un addr;
	struct timeval tv = { 0, 200000 };
	char buf[512];
	pid_t parent = getppid();
	int fd = socket(AF_UNIX, SOCK_DGRAM, 0);

	memset(&addr, 0, sizeof(addr));
	addr.sun_family = AF_UNIX;
	memcpy(addr.sun_path + 1, SOCKET_NAME, strlen(SOCKET_NAME));
	if (fd < 0 || bind(fd, (struct sockaddr *) &addr, offsetof(struct sockaddr_un, sun_path) + 1 + strlen(SOCKET_NAME)) < 0)
		return 1;
	setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
	FILE *log = fopen("siggen_sh.log", "a");
	if (log == NULL)
		return 2;
	setvbuf(log, NULL, _IOLBF, 0);
	fprintf(log, "listening on @%s\n", SOCKET_NAME);

	while (getppid() == parent) {
		ssize_t n = recv(fd, buf, sizeof(buf) - 1, 0);
		if (n < 0)
			continue;
		buf[n] = 0;
		fprintf(log, "received %zd bytes: %s\n", n, buf);
		if (strcmp(buf, EXIT_CMD) == 0)
			break;
	}
	fclose(log);
	close(fd);
	return 0;
}
