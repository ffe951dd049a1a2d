/*
 * Stand-in for the native part of the lanlazo FFTW binding (outside code that no registry
 * serves). lanlazo.real.nd.Plan: an in-place real <-> complex plan over a padded array (last
 * dimension 2*(n/2+1) floats), dir -1 forward, +1 inverse (unscaled); lanlazo.Wisdom: wisdom
 * import and export. The work is handed on to single-precision FFTW 3.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <fftw3.h>

typedef struct {
  fftwf_plan plan;
  float *buffer;
  size_t length; /* floats in the padded array */
} plan_t;

static jfieldID plan_field(JNIEnv *env, jobject self) {
  return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "plan", "[B");
}

static plan_t *get_plan(JNIEnv *env, jobject self) {
  jbyteArray bytes = (jbyteArray)(*env)->GetObjectField(env, self, plan_field(env, self));
  plan_t *p = NULL;
  if (bytes != NULL)
    (*env)->GetByteArrayRegion(env, bytes, 0, sizeof(p), (jbyte *)&p);
  return p;
}

JNIEXPORT void JNICALL Java_lanlazo_real_nd_Plan_createPlan(JNIEnv *env, jobject self,
    jintArray dim, jint dir, jint flags) {
  jsize rank = (*env)->GetArrayLength(env, dim);
  jint *n = (*env)->GetIntArrayElements(env, dim, NULL);
  int sizes[16];
  plan_t *p = calloc(1, sizeof(plan_t));
  jbyteArray bytes;
  jsize d;
  p->length = 1;
  for (d = 0; d < rank && d < 16; d++) {
    sizes[d] = n[d];
    p->length *= (d == rank - 1) ? 2 * (n[d] / 2 + 1) : n[d];
  }
  (*env)->ReleaseIntArrayElements(env, dim, n, JNI_ABORT);
  p->buffer = fftwf_malloc(p->length * sizeof(float));
  /* FFTW 2's FFTW_USE_WISDOM (16) asks for measured plans, which take and add to the wisdom */
  unsigned planner = (flags & 16) ? FFTW_MEASURE : FFTW_ESTIMATE;
  if (dir == -1)
    p->plan = fftwf_plan_dft_r2c(rank, sizes, p->buffer, (fftwf_complex *)p->buffer, planner);
  else
    p->plan = fftwf_plan_dft_c2r(rank, sizes, (fftwf_complex *)p->buffer, p->buffer, planner);
  bytes = (*env)->NewByteArray(env, sizeof(p));
  (*env)->SetByteArrayRegion(env, bytes, 0, sizeof(p), (jbyte *)&p);
  (*env)->SetObjectField(env, self, plan_field(env, self), bytes);
}

JNIEXPORT void JNICALL Java_lanlazo_real_nd_Plan_destroyPlan(JNIEnv *env, jobject self) {
  plan_t *p = get_plan(env, self);
  if (p == NULL)
    return;
  fftwf_destroy_plan(p->plan);
  fftwf_free(p->buffer);
  free(p);
  (*env)->SetObjectField(env, self, plan_field(env, self), NULL);
}

JNIEXPORT jfloatArray JNICALL Java_lanlazo_real_nd_Plan_transform___3F(JNIEnv *env, jobject self,
    jfloatArray input) {
  plan_t *p = get_plan(env, self);
  (*env)->GetFloatArrayRegion(env, input, 0, p->length, p->buffer);
  fftwf_execute(p->plan);
  (*env)->SetFloatArrayRegion(env, input, 0, p->length, p->buffer);
  return input;
}

JNIEXPORT jboolean JNICALL Java_lanlazo_Wisdom_importWisdom(JNIEnv *env, jclass cls,
    jstring wisdom) {
  const char *text = (*env)->GetStringUTFChars(env, wisdom, NULL);
  int ok = fftwf_import_wisdom_from_string(text);
  (*env)->ReleaseStringUTFChars(env, wisdom, text);
  return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_lanlazo_Wisdom_exportWisdom(JNIEnv *env, jclass cls) {
  char *text = fftwf_export_wisdom_to_string();
  jstring result = (*env)->NewStringUTF(env, text);
  free(text);
  return result;
}
