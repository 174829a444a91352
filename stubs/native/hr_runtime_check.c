/*
 * Stand-in for the x86 loader check, not the loader: it opens the game folder, makes the data
 * folder and writes hrredux-recomp.log there saying that the loader is a stand-in. It returns 66
 * when a folder can't be opened or made and 67 (hr.Win32.exe not loaded) otherwise; it never
 * writes the PASS line.
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

static void path(JNIEnv *env, jbyteArray bytes, char *out, size_t size) {
    jsize length = (*env)->GetArrayLength(env, bytes);
    if ((size_t) length >= size) length = (jsize) size - 1;
    (*env)->GetByteArrayRegion(env, bytes, 0, length, (jbyte *) out);
    out[length] = 0;
}

JNIEXPORT jint JNICALL Java_com_cyretia_hrrecomp_RuntimeCheckActivity_nativeCheck(
        JNIEnv *env, jclass type, jbyteArray game_dir, jbyteArray data_dir) {
    char game[4096], data[4096], log[4200];
    path(env, game_dir, game, sizeof game);
    path(env, data_dir, data, sizeof data);
    DIR *folder = opendir(game);
    if (!folder) return 66;
    closedir(folder);
    if (mkdir(data, 0700) != 0 && errno != EEXIST) return 66;
    snprintf(log, sizeof log, "%s/hrredux-recomp.log", data);
    FILE *out = fopen(log, "w");
    if (!out) return 66;
    fprintf(out, "game folder: %s\nx86 loader: stand-in, hr.Win32.exe was not loaded\n", game);
    fclose(out);
    return 67;
}
