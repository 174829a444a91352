/*
 * Stand-in for the game engine, not the engine: it renders nothing and runs no game code. Its main
 * (SDLActivity.nativeRunMain) logs the arguments and the HR_ and DXVK_ environment to stderr. It
 * keeps a scene state in MenuInput's bits that input changes: the main menu (8); Enter loads a
 * level, LOADING (16) for LOAD_MS or until skipLoadingMovie, then LOADING|LEVEL_READY (48) until
 * Enter starts play (PLAYING|LEVEL_READY, 33); Escape pauses (PAUSED|LEVEL_READY, 36) and resumes.
 * A level that starts loading hands its clip name out once through takeMovie. Capture, lighting,
 * surface and controller calls are kept and logged. ClipSound.render hands out silence: the
 * engine's audio decoder is not rebuilt.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#define MAIN_MENU 8
#define LOADING 16
#define LEVEL_READY 32
#define PLAYING 1
#define PAUSED 4
#define LOAD_MS 3000

extern char **environ;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int scene_state = MAIN_MENU;
static long long load_start;
static const char *movie;
static int capture, suspended, lighting = -1, pad_family;

static long long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativeSetupJNI(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    scene_state = MAIN_MENU;
    movie = NULL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_org_libsdl_app_SDLActivity_nativeRunMain(
        JNIEnv *env, jclass type, jobjectArray arguments) {
    jsize count = arguments ? (*env)->GetArrayLength(env, arguments) : 0;
    fprintf(stderr, "HREngine: stand-in main, %d arguments\n", (int) count);
    for (jsize i = 0; i < count; i++) {
        jstring value = (*env)->GetObjectArrayElement(env, arguments, i);
        const char *text = (*env)->GetStringUTFChars(env, value, NULL);
        fprintf(stderr, "HREngine: argv[%d] = %s\n", (int) i, text);
        (*env)->ReleaseStringUTFChars(env, value, text);
    }
    for (char **entry = environ; *entry; entry++) {
        if (!strncmp(*entry, "HR_", 3) || !strncmp(*entry, "DXVK_", 5)) {
            fprintf(stderr, "HREngine: env %s\n", *entry);
        }
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_cyretia_hrrecomp_DxvkCheckActivity_input(
        JNIEnv *env, jclass type, jint key, jint down, jint utf16) {
    pthread_mutex_lock(&lock);
    if (down == 1 && key == 13 && scene_state == MAIN_MENU) {
        scene_state = LOADING;
        load_start = now_ms();
        movie = "before_level2";
    } else if (down == 1 && key == 13 && scene_state == (LOADING | LEVEL_READY)) {
        scene_state = PLAYING | LEVEL_READY;
    } else if (down == 1 && key == 27 && scene_state == (PLAYING | LEVEL_READY)) {
        scene_state = PAUSED | LEVEL_READY;
    } else if (down == 1 && key == 27 && scene_state == (PAUSED | LEVEL_READY)) {
        scene_state = PLAYING | LEVEL_READY;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_cyretia_hrrecomp_DxvkCheckActivity_scene(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    if (scene_state == LOADING && now_ms() - load_start >= LOAD_MS) scene_state |= LEVEL_READY;
    int result = scene_state;
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void JNICALL Java_com_cyretia_hrrecomp_DxvkCheckActivity_skipLoadingMovie(
        JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    if (scene_state == LOADING) scene_state |= LEVEL_READY;
    pthread_mutex_unlock(&lock);
    fprintf(stderr, "HREngine: loading movie skipped\n");
}

JNIEXPORT jstring JNICALL Java_com_cyretia_hrrecomp_DxvkCheckActivity_takeMovie(
        JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    const char *name = movie;
    movie = NULL;
    pthread_mutex_unlock(&lock);
    return name ? (*env)->NewStringUTF(env, name) : NULL;
}

JNIEXPORT void JNICALL Java_com_cyretia_hrrecomp_DxvkCheckActivity_setMouseCapture(
        JNIEnv *env, jclass type, jboolean enabled) {
    capture = enabled;
    fprintf(stderr, "HREngine: mouse capture %d\n", capture);
}

JNIEXPORT void JNICALL Java_com_cyretia_hrrecomp_DxvkCheckActivity_suspendSurface(
        JNIEnv *env, jclass type, jboolean value) {
    suspended = value;
    fprintf(stderr, "HREngine: surface suspended %d\n", suspended);
}

JNIEXPORT void JNICALL Java_com_cyretia_hrrecomp_DxvkCheckActivity_setLighting(
        JNIEnv *env, jclass type, jint mode) {
    lighting = mode;
    fprintf(stderr, "HREngine: lighting %d\n", lighting);
}

/* The stand-in engine reads no controller natively, so the pad always falls back to input(). */
JNIEXPORT jboolean JNICALL Java_com_cyretia_hrrecomp_ControllerHints_nativeState(
        JNIEnv *env, jclass type, jint family, jint buttons, jint left_trigger,
        jint right_trigger, jint left_x, jint left_y, jint right_x, jint right_y) {
    if (family != pad_family) fprintf(stderr, "HREngine: controller family %d\n", family);
    pad_family = family;
    return JNI_FALSE;
}

/* Hands `frames` stereo frames of silence to ClipSound.write, a block at a time. */
JNIEXPORT jint JNICALL Java_com_cyretia_hrrecomp_ClipSound_render(
        JNIEnv *env, jobject sound, jbyteArray encoded, jint rate, jint frames) {
    enum { BLOCK = 4096 };
    jclass type = (*env)->GetObjectClass(env, sound);
    jmethodID write = (*env)->GetMethodID(env, type, "write", "([SI)Z");
    if (!write) return 0;
    jshortArray block = (*env)->NewShortArray(env, BLOCK);
    jint done = 0;
    while (done < frames) {
        jint count = frames - done < BLOCK / 2 ? frames - done : BLOCK / 2;
        jboolean more = (*env)->CallBooleanMethod(env, sound, write, block, count * 2);
        if ((*env)->ExceptionCheck(env)) break;
        done += count;
        if (!more) break;
    }
    return done;
}
