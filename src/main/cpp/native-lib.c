/*
 * native-lib: MainActivity.getAPIKey(). The key is no part of the code: it is the JVM's system
 * property "medrics.key", the setting that the medrics server reads as well (null when unset).
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_tr_gov_dalrolix_konyasehirhastanesi_activities_MainActivity_getAPIKey(JNIEnv *env, jobject thiz) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
                                                      "(Ljava/lang/String;)Ljava/lang/String;");
    jstring name = (*env)->NewStringUTF(env, "medrics.key");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, name);
}
