/*
 * Stand-in for the nkf32 library, for Linux: not the real library. It exports only the two
 * functions that NCMJParser's NKF interface calls, and hands each conversion on to the nkf
 * program (Debian's package nkf), which does the real work.
 */
#include <fcntl.h>
#include <spawn.h>
#include <string.h>
#include <sys/wait.h>
#include <wchar.h>
#include <stdlib.h>

extern char **environ;

static char nkf_option[1024];

/* Keeps the options for the conversions that follow. */
void SetNkfOption(const char *option)
{
	strncpy(nkf_option, option, sizeof(nkf_option) - 1);
}

/*
 * Runs nkf with the kept options (split at spaces) on the file in and writes its output to the
 * file out. Returns 1 on success, 0 on failure.
 */
int NkfFileConvert2SafeW(const wchar_t *in, int inLen, const wchar_t *out, int outLen)
{
	char in_path[4096] = "", out_path[4096] = "", options[sizeof(nkf_option)];
	char *argv[64];
	int argc = 0, status;
	pid_t pid;
	posix_spawn_file_actions_t actions;

	if (wcstombs(in_path, in, sizeof(in_path) - 1) == (size_t)-1
			|| wcstombs(out_path, out, sizeof(out_path) - 1) == (size_t)-1) {
		return 0;
	}
	strcpy(options, nkf_option);
	argv[argc++] = "nkf";
	for (char *opt = strtok(options, " "); opt != NULL && argc < 62; opt = strtok(NULL, " ")) {
		argv[argc++] = opt;
	}
	argv[argc++] = in_path;
	argv[argc] = NULL;

	posix_spawn_file_actions_init(&actions);
	posix_spawn_file_actions_addopen(&actions, 1, out_path, O_WRONLY | O_CREAT | O_TRUNC, 0644);
	status = posix_spawnp(&pid, "nkf", &actions, NULL, argv, environ);
	posix_spawn_file_actions_destroy(&actions);
	if (status != 0 || waitpid(pid, &status, 0) < 0) {
		return 0;
	}
	return WIFEXITED(status) && WEXITSTATUS(status) == 0;
}
