/*
 * Stand-in for libNotnolib, the native library MainActivity loads for its manifest address.
 * MainActivity.yrjrgpenkjzp answers the address held in the Java system property
 * "an1.manifest.url" (set it to the download server on this machine), or null when it is unset.
 * It decodes nothing.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_an1_unpackdata_MainActivity_yrjrgpenkjzp(JNIEnv *env, jobject self, jlong version) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
                                              "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "an1.manifest.url");
    return (jstring) (*env)->CallStaticObjectMethod(env, sys, get, key);
}
