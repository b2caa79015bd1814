/*
 * Stand-in for libfc3engine, the game's native engine. It runs no game: it keeps the input that
 * Fc3Input sends and reports it back through fc3Hud as "key=value" lines (pause from the
 * pause/resume commands, held bits, move, sprint, walk, crouch, summed look, overlay, the last
 * command), followed by the game's own HUD lines read from the file named by the Java system
 * property "fc3.hud.file" (whoever plays the game's part writes it). Save slots are the
 * save*.json files under the root LauncherActivity hands in, listed as a JSON array.
 */
#include <jni.h>
#include <dirent.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int held, sprint, walk, crouch, overlay, paused;
static float move_x, move_y, look_x, look_y;
static char last_command[256];

JNIEXPORT void JNICALL
Java_org_fc3_engine_Fc3Input_fc3State(JNIEnv *env, jclass c, jint h, jfloat dx, jfloat dy,
                                      jboolean s, jboolean w, jboolean cr) {
    pthread_mutex_lock(&lock);
    held = h; move_x = dx; move_y = dy; sprint = s; walk = w; crouch = cr;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_org_fc3_engine_Fc3Input_fc3Press(JNIEnv *env, jclass c, jint bit) {
    pthread_mutex_lock(&lock);
    snprintf(last_command, sizeof last_command, "press %d", bit);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_org_fc3_engine_Fc3Input_fc3Look(JNIEnv *env, jclass c, jfloat dx, jfloat dy) {
    pthread_mutex_lock(&lock);
    look_x += dx; look_y += dy;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_org_fc3_engine_Fc3Input_fc3Overlay(JNIEnv *env, jclass c, jboolean on) {
    overlay = on;
}

JNIEXPORT void JNICALL
Java_org_fc3_engine_Fc3Input_fc3Command(JNIEnv *env, jclass c, jstring cmd) {
    const char *s = (*env)->GetStringUTFChars(env, cmd, NULL);
    pthread_mutex_lock(&lock);
    snprintf(last_command, sizeof last_command, "%s", s);
    if (strcmp(s, "pause") == 0) paused = 1;
    if (strcmp(s, "resume") == 0) paused = 0;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, cmd, s);
}

/* The value of a Java system property as a malloc'ed C string, or NULL. */
static char *property(JNIEnv *env, const char *name) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
                                              "(Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (jstring) (*env)->CallStaticObjectMethod(env, sys, get,
                                                         (*env)->NewStringUTF(env, name));
    if (v == NULL) return NULL;
    const char *s = (*env)->GetStringUTFChars(env, v, NULL);
    char *out = strdup(s);
    (*env)->ReleaseStringUTFChars(env, v, s);
    return out;
}

JNIEXPORT jstring JNICALL
Java_org_fc3_engine_Fc3Input_fc3Hud(JNIEnv *env, jclass c) {
    char buf[8192];
    pthread_mutex_lock(&lock);
    int n = snprintf(buf, sizeof buf,
                     "pause=%d\nheld=%d\nmove=%.3f,%.3f\nsprint=%d\nwalk=%d\ncrouch=%d\n"
                     "look=%.3f,%.3f\noverlay=%d\ncommand=%s\n",
                     paused, held, move_x, move_y, sprint, walk, crouch, look_x, look_y,
                     overlay, last_command);
    pthread_mutex_unlock(&lock);
    char *path = property(env, "fc3.hud.file");
    if (path != NULL) {
        FILE *f = fopen(path, "r");
        if (f != NULL) {
            n += fread(buf + n, 1, sizeof buf - 1 - n, f);
            fclose(f);
        }
        free(path);
    }
    buf[n] = 0;
    return (*env)->NewStringUTF(env, buf);
}

static int is_slot(const char *name) {
    size_t len = strlen(name);
    return strncmp(name, "save", 4) == 0 && len > 9 && strcmp(name + len - 5, ".json") == 0
           && strchr(name, '/') == NULL && strchr(name, '"') == NULL && strchr(name, '\\') == NULL;
}

JNIEXPORT jbyteArray JNICALL
Java_org_fc3_engine_LauncherActivity_slotList(JNIEnv *env, jclass c, jstring jroot) {
    const char *root = (*env)->GetStringUTFChars(env, jroot, NULL);
    size_t cap = 4096, len = 0;
    char *out = malloc(cap);
    len += snprintf(out, cap, "[");
    DIR *d = opendir(root);
    struct dirent *e;
    while (d != NULL && (e = readdir(d)) != NULL) {
        if (!is_slot(e->d_name)) continue;
        char path[4096];
        struct stat st;
        snprintf(path, sizeof path, "%s/%s", root, e->d_name);
        if (stat(path, &st) != 0) continue;
        if (cap - len < 512) out = realloc(out, cap *= 2);
        len += snprintf(out + len, cap - len, "%s{\"id\":\"%.*s\",\"size\":%lld,\"time\":%lld}",
                        len > 1 ? "," : "", (int) (strlen(e->d_name) - 5), e->d_name,
                        (long long) st.st_size, (long long) st.st_mtime * 1000);
    }
    if (d != NULL) closedir(d);
    len += snprintf(out + len, cap - len, "]");
    (*env)->ReleaseStringUTFChars(env, jroot, root);
    jbyteArray arr = (*env)->NewByteArray(env, (jsize) len);
    (*env)->SetByteArrayRegion(env, arr, 0, (jsize) len, (const jbyte *) out);
    free(out);
    return arr;
}

JNIEXPORT jboolean JNICALL
Java_org_fc3_engine_LauncherActivity_eraseSlot(JNIEnv *env, jclass c, jstring jroot, jstring jslot) {
    if (jroot == NULL || jslot == NULL) return JNI_FALSE;
    const char *root = (*env)->GetStringUTFChars(env, jroot, NULL);
    const char *slot = (*env)->GetStringUTFChars(env, jslot, NULL);
    char name[1024], path[4096];
    snprintf(name, sizeof name, "%s.json", slot);
    int ok = 0;
    if (is_slot(name)) {
        snprintf(path, sizeof path, "%s/%s", root, name);
        ok = unlink(path) == 0;
    }
    (*env)->ReleaseStringUTFChars(env, jslot, slot);
    (*env)->ReleaseStringUTFChars(env, jroot, root);
    return ok ? JNI_TRUE : JNI_FALSE;
}
