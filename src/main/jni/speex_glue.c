/*
 * JNI glue of SpeexEncoder and SpeexDecoder over the Speex codec (libspeex).
 * Each codec state lives in a slot; Java keeps the slot's number, which also counts the slot's uses, so that
 * a late finalize of a closed codec frees nothing when its slot serves a newer one. PCM is 16-bit little-endian mono.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <speex/speex.h>

#define SLOTS 32

struct slot {
    int used;
    int uses;
    void *state;
    SpeexBits bits;
    int frame_size;   /* samples in one frame */
    int coded_size;   /* bytes of one encoded frame */
};

static struct slot encoders[SLOTS], decoders[SLOTS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct slot *get(struct slot *table, jint n) {
    return n >= 0 && table[n % SLOTS].used && table[n % SLOTS].uses == n / SLOTS ? &table[n % SLOTS] : NULL;
}

static jint allocate(struct slot *table, jint band, jint quality, int encoder) {
    const SpeexMode *mode = band >= 0 && band <= 2 ? speex_lib_get_mode(band) : NULL;
    jint n = -1;
    if (mode == NULL)
        return -1;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < SLOTS && n < 0; i++) {
        if (!table[i].used) {
            table[i].used = 1;
            table[i].uses = (table[i].uses + 1) & 0xffffff;
            n = table[i].uses * SLOTS + i;
        }
    }
    pthread_mutex_unlock(&lock);
    if (n < 0)
        return -1;
    struct slot *s = &table[n % SLOTS];
    speex_bits_init(&s->bits);
    s->coded_size = 0;
    if (encoder) {
        s->state = speex_encoder_init(mode);
        speex_encoder_ctl(s->state, SPEEX_SET_QUALITY, &quality);
        speex_encoder_ctl(s->state, SPEEX_GET_FRAME_SIZE, &s->frame_size);
        /* without VBR every frame takes the same bits: measure one silent frame */
        spx_int16_t silence[s->frame_size];
        memset(silence, 0, sizeof silence);
        speex_encode_int(s->state, silence, &s->bits);
        s->coded_size = speex_bits_nbytes(&s->bits);
        speex_bits_reset(&s->bits);
        speex_encoder_ctl(s->state, SPEEX_RESET_STATE, NULL);
    } else {
        s->state = speex_decoder_init(mode);
        speex_decoder_ctl(s->state, SPEEX_GET_FRAME_SIZE, &s->frame_size);
    }
    return n;
}

static void deallocate(struct slot *table, jint n, int encoder) {
    pthread_mutex_lock(&lock);
    struct slot *s = get(table, n);
    if (s != NULL) {
        if (encoder)
            speex_encoder_destroy(s->state);
        else
            speex_decoder_destroy(s->state);
        speex_bits_destroy(&s->bits);
        s->used = 0;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_anywheresoftware_b4a_speex_SpeexEncoder_allocate(JNIEnv *env, jclass c, jint band, jint quality) {
    return allocate(encoders, band, quality, 1);
}

JNIEXPORT void JNICALL Java_anywheresoftware_b4a_speex_SpeexEncoder_deallocate(JNIEnv *env, jclass c, jint n) {
    deallocate(encoders, n, 1);
}

JNIEXPORT jint JNICALL Java_anywheresoftware_b4a_speex_SpeexEncoder_getInputFrameSize(JNIEnv *env, jclass c, jint n) {
    struct slot *s = get(encoders, n);
    return s ? s->frame_size * 2 : 0;
}

JNIEXPORT jint JNICALL Java_anywheresoftware_b4a_speex_SpeexEncoder_getOutputFrameSize(JNIEnv *env, jclass c, jint n) {
    struct slot *s = get(encoders, n);
    return s ? s->coded_size : 0;
}

JNIEXPORT void JNICALL Java_anywheresoftware_b4a_speex_SpeexEncoder_refreshEncoder(JNIEnv *env, jclass c, jint n) {
    struct slot *s = get(encoders, n);
    if (s)
        speex_encoder_ctl(s->state, SPEEX_RESET_STATE, NULL);
}

JNIEXPORT jbyteArray JNICALL Java_anywheresoftware_b4a_speex_SpeexEncoder_encode(JNIEnv *env, jclass c, jint n, jbyteArray pcm) {
    struct slot *s = get(encoders, n);
    if (s == NULL || pcm == NULL)
        return NULL;
    jsize len = (*env)->GetArrayLength(env, pcm);
    int frames = len / (s->frame_size * 2);
    jbyteArray out = (*env)->NewByteArray(env, frames * s->coded_size);
    jbyte *in = (*env)->GetByteArrayElements(env, pcm, NULL);
    char coded[s->coded_size > 0 ? s->coded_size : 1];
    spx_int16_t samples[s->frame_size];
    for (int f = 0; f < frames; f++) {
        const unsigned char *b = (const unsigned char *) in + f * s->frame_size * 2;
        for (int i = 0; i < s->frame_size; i++)
            samples[i] = (spx_int16_t) (b[2 * i] | (b[2 * i + 1] << 8));
        speex_bits_reset(&s->bits);
        speex_encode_int(s->state, samples, &s->bits);
        memset(coded, 0, sizeof coded);
        speex_bits_write(&s->bits, coded, s->coded_size);
        (*env)->SetByteArrayRegion(env, out, f * s->coded_size, s->coded_size, (jbyte *) coded);
    }
    (*env)->ReleaseByteArrayElements(env, pcm, in, JNI_ABORT);
    return out;
}

JNIEXPORT jint JNICALL Java_anywheresoftware_b4a_speex_SpeexDecoder_allocate(JNIEnv *env, jclass c, jint band) {
    return allocate(decoders, band, 0, 0);
}

JNIEXPORT void JNICALL Java_anywheresoftware_b4a_speex_SpeexDecoder_deallocate(JNIEnv *env, jclass c, jint n) {
    deallocate(decoders, n, 0);
}

JNIEXPORT void JNICALL Java_anywheresoftware_b4a_speex_SpeexDecoder_setInputFrameSize(JNIEnv *env, jclass c, jint n, jint size) {
    struct slot *s = get(decoders, n);
    if (s)
        s->coded_size = size;
}

JNIEXPORT void JNICALL Java_anywheresoftware_b4a_speex_SpeexDecoder_refreshDecoder(JNIEnv *env, jclass c, jint n) {
    struct slot *s = get(decoders, n);
    if (s)
        speex_decoder_ctl(s->state, SPEEX_RESET_STATE, NULL);
}

JNIEXPORT jbyteArray JNICALL Java_anywheresoftware_b4a_speex_SpeexDecoder_decode(JNIEnv *env, jclass c, jint n, jbyteArray data) {
    struct slot *s = get(decoders, n);
    if (s == NULL || data == NULL)
        return NULL;
    jsize len = (*env)->GetArrayLength(env, data);
    int frames = s->coded_size > 0 ? len / s->coded_size : 0;
    jbyteArray out = (*env)->NewByteArray(env, frames * s->frame_size * 2);
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    spx_int16_t samples[s->frame_size];
    unsigned char pcm[s->frame_size * 2];
    for (int f = 0; f < frames; f++) {
        speex_bits_read_from(&s->bits, (char *) in + f * s->coded_size, s->coded_size);
        speex_decode_int(s->state, &s->bits, samples);
        for (int i = 0; i < s->frame_size; i++) {
            pcm[2 * i] = samples[i] & 0xff;
            pcm[2 * i + 1] = (samples[i] >> 8) & 0xff;
        }
        (*env)->SetByteArrayRegion(env, out, f * s->frame_size * 2, s->frame_size * 2, (jbyte *) pcm);
    }
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    return out;
}
