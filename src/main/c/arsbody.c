/*
 * Request bodies of the rating protocol, for the native makeBodyJNI methods of Rating, ServerTime,
 * UseTimeTask and Auth (package jp.co.obranix.consumer.ifilter.ars3client).
 *
 * Body: "<protocol>\r\n" + 4-byte big-endian plaintext size n + data. The plaintext is one
 * "name:value\r\n" line per argument, UTF-8, with '%', CR and LF in a value written as %25, %0D
 * and %0A. data is, as in crypto.Cryptor: encode type 0, plaintext + check; type 1,
 * AES-256-CBC(key, iv, salt + plaintext + check + zero padding to 16 bytes), iv = AES_key(0^16),
 * salt = 16 random bytes. check = 4 bytes big-endian of c: c = E mod D, then
 * c = (c * B + byte) mod D over the plaintext.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* ---- AES-256, encryption only (FIPS-197) ---- */

static const uint8_t SBOX[256] = {
    0x63,0x7c,0x77,0x7b,0xf2,0x6b,0x6f,0xc5,0x30,0x01,0x67,0x2b,0xfe,0xd7,0xab,0x76,
    0xca,0x82,0xc9,0x7d,0xfa,0x59,0x47,0xf0,0xad,0xd4,0xa2,0xaf,0x9c,0xa4,0x72,0xc0,
    0xb7,0xfd,0x93,0x26,0x36,0x3f,0xf7,0xcc,0x34,0xa5,0xe5,0xf1,0x71,0xd8,0x31,0x15,
    0x04,0xc7,0x23,0xc3,0x18,0x96,0x05,0x9a,0x07,0x12,0x80,0xe2,0xeb,0x27,0xb2,0x75,
    0x09,0x83,0x2c,0x1a,0x1b,0x6e,0x5a,0xa0,0x52,0x3b,0xd6,0xb3,0x29,0xe3,0x2f,0x84,
    0x53,0xd1,0x00,0xed,0x20,0xfc,0xb1,0x5b,0x6a,0xcb,0xbe,0x39,0x4a,0x4c,0x58,0xcf,
    0xd0,0xef,0xaa,0xfb,0x43,0x4d,0x33,0x85,0x45,0xf9,0x02,0x7f,0x50,0x3c,0x9f,0xa8,
    0x51,0xa3,0x40,0x8f,0x92,0x9d,0x38,0xf5,0xbc,0xb6,0xda,0x21,0x10,0xff,0xf3,0xd2,
    0xcd,0x0c,0x13,0xec,0x5f,0x97,0x44,0x17,0xc4,0xa7,0x7e,0x3d,0x64,0x5d,0x19,0x73,
    0x60,0x81,0x4f,0xdc,0x22,0x2a,0x90,0x88,0x46,0xee,0xb8,0x14,0xde,0x5e,0x0b,0xdb,
    0xe0,0x32,0x3a,0x0a,0x49,0x06,0x24,0x5c,0xc2,0xd3,0xac,0x62,0x91,0x95,0xe4,0x79,
    0xe7,0xc8,0x37,0x6d,0x8d,0xd5,0x4e,0xa9,0x6c,0x56,0xf4,0xea,0x65,0x7a,0xae,0x08,
    0xba,0x78,0x25,0x2e,0x1c,0xa6,0xb4,0xc6,0xe8,0xdd,0x74,0x1f,0x4b,0xbd,0x8b,0x8a,
    0x70,0x3e,0xb5,0x66,0x48,0x03,0xf6,0x0e,0x61,0x35,0x57,0xb9,0x86,0xc1,0x1d,0x9e,
    0xe1,0xf8,0x98,0x11,0x69,0xd9,0x8e,0x94,0x9b,0x1e,0x87,0xe9,0xce,0x55,0x28,0xdf,
    0x8c,0xa1,0x89,0x0d,0xbf,0xe6,0x42,0x68,0x41,0x99,0x2d,0x0f,0xb0,0x54,0xbb,0x16
};

/* 15 round keys of 16 bytes. */
static void aes256_expand(const uint8_t key[32], uint8_t rk[240]) {
    uint8_t rcon = 1;
    memcpy(rk, key, 32);
    for (int i = 8; i < 60; i++) {
        uint8_t t[4];
        memcpy(t, rk + 4 * (i - 1), 4);
        if (i % 8 == 0) {
            uint8_t first = t[0];
            t[0] = SBOX[t[1]] ^ rcon;
            t[1] = SBOX[t[2]];
            t[2] = SBOX[t[3]];
            t[3] = SBOX[first];
            rcon = (uint8_t) ((rcon << 1) ^ ((rcon & 0x80) ? 0x1b : 0));
        } else if (i % 8 == 4) {
            for (int j = 0; j < 4; j++) t[j] = SBOX[t[j]];
        }
        for (int j = 0; j < 4; j++) rk[4 * i + j] = rk[4 * (i - 8) + j] ^ t[j];
    }
}

static uint8_t xtime(uint8_t x) {
    return (uint8_t) ((x << 1) ^ ((x & 0x80) ? 0x1b : 0));
}

static void aes256_block(const uint8_t rk[240], uint8_t s[16]) {
    for (int j = 0; j < 16; j++) s[j] ^= rk[j];
    for (int round = 1; round <= 14; round++) {
        uint8_t t[16];
        /* SubBytes and ShiftRows: column c, row r takes the byte of column c + r. */
        for (int c = 0; c < 4; c++)
            for (int r = 0; r < 4; r++) t[4 * c + r] = SBOX[s[4 * ((c + r) % 4) + r]];
        if (round < 14) {
            for (int c = 0; c < 4; c++) {
                uint8_t *a = t + 4 * c;
                uint8_t all = a[0] ^ a[1] ^ a[2] ^ a[3], first = a[0];
                a[0] ^= all ^ xtime(a[0] ^ a[1]);
                a[1] ^= all ^ xtime(a[1] ^ a[2]);
                a[2] ^= all ^ xtime(a[2] ^ a[3]);
                a[3] ^= all ^ xtime(a[3] ^ first);
            }
        }
        for (int j = 0; j < 16; j++) s[j] = t[j] ^ rk[16 * round + j];
    }
}

/* ---- growing byte buffer ---- */

typedef struct {
    uint8_t *data;
    size_t len, cap;
    int failed;
} buf_t;

static void put(buf_t *b, const void *p, size_t n) {
    if (b->failed) return;
    if (b->len + n > b->cap) {
        size_t cap = b->cap ? b->cap : 256;
        while (cap < b->len + n) cap *= 2;
        uint8_t *d = realloc(b->data, cap);
        if (!d) { b->failed = 1; return; }
        b->data = d;
        b->cap = cap;
    }
    memcpy(b->data + b->len, p, n);
    b->len += n;
}

static void put_text(buf_t *b, const char *s) {
    put(b, s, strlen(s));
}

static void put_be32(buf_t *b, uint32_t v) {
    uint8_t x[4] = { (uint8_t) (v >> 24), (uint8_t) (v >> 16), (uint8_t) (v >> 8), (uint8_t) v };
    put(b, x, 4);
}

/* One escaped UTF-8 byte of a value. */
static void put_value_byte(buf_t *b, uint8_t c) {
    if (c == '%' || c == '\r' || c == '\n') {
        char e[4];
        snprintf(e, sizeof e, "%%%02X", c);
        put(b, e, 3);
    } else {
        put(b, &c, 1);
    }
}

/* The Java string as escaped UTF-8 (not JNI's modified UTF-8); null is empty. */
static void put_value(JNIEnv *env, buf_t *b, jstring value) {
    if (value != NULL) {
        jsize n = (*env)->GetStringLength(env, value);
        const jchar *u = (*env)->GetStringChars(env, value, NULL);
        if (u == NULL) { b->failed = 1; return; }
        for (jsize i = 0; i < n; i++) {
            uint32_t cp = u[i];
            if (cp >= 0xd800 && cp < 0xdc00 && i + 1 < n && u[i + 1] >= 0xdc00 && u[i + 1] < 0xe000) {
                cp = 0x10000 + ((cp - 0xd800) << 10) + (u[i + 1] - 0xdc00);
                i++;
            }
            if (cp < 0x80) {
                put_value_byte(b, (uint8_t) cp);
            } else if (cp < 0x800) {
                put_value_byte(b, (uint8_t) (0xc0 | (cp >> 6)));
                put_value_byte(b, (uint8_t) (0x80 | (cp & 0x3f)));
            } else if (cp < 0x10000) {
                put_value_byte(b, (uint8_t) (0xe0 | (cp >> 12)));
                put_value_byte(b, (uint8_t) (0x80 | ((cp >> 6) & 0x3f)));
                put_value_byte(b, (uint8_t) (0x80 | (cp & 0x3f)));
            } else {
                put_value_byte(b, (uint8_t) (0xf0 | (cp >> 18)));
                put_value_byte(b, (uint8_t) (0x80 | ((cp >> 12) & 0x3f)));
                put_value_byte(b, (uint8_t) (0x80 | ((cp >> 6) & 0x3f)));
                put_value_byte(b, (uint8_t) (0x80 | (cp & 0x3f)));
            }
        }
        (*env)->ReleaseStringChars(env, value, u);
    }
}

static void put_line(JNIEnv *env, buf_t *b, const char *name, jstring value) {
    put_text(b, name);
    put_text(b, ":");
    put_value(env, b, value);
    put_text(b, "\r\n");
}

static void put_int_line(buf_t *b, const char *name, jint value) {
    char num[16];
    snprintf(num, sizeof num, "%d", (int) value);
    put_text(b, name);
    put_text(b, ":");
    put_text(b, num);
    put_text(b, "\r\n");
}

/* ---- the frame ---- */

typedef struct {
    uint8_t key[32];
    uint8_t iv[16];
    uint8_t salt[16];
    int e, d, b;
} cipher_t;

static int random_bytes(uint8_t *p, size_t n) {
    FILE *f = fopen("/dev/urandom", "rb");
    if (!f) return 0;
    size_t got = fread(p, 1, n, f);
    fclose(f);
    return got == n;
}

/* Key, E, D and B as the ARS builders get them; the IV is derived and the salt drawn here. */
static int cipher_from_params(JNIEnv *env, cipher_t *c, jint encodeType, jbyteArray key,
                              jint e, jint d, jint b) {
    c->e = e;
    c->d = d;
    c->b = b;
    if (encodeType != 1) return 1;
    if (key == NULL || (*env)->GetArrayLength(env, key) != 32) return 0;
    (*env)->GetByteArrayRegion(env, key, 0, 32, (jbyte *) c->key);
    uint8_t rk[240];
    aes256_expand(c->key, rk);
    memset(c->iv, 0, 16);
    aes256_block(rk, c->iv);
    return random_bytes(c->salt, 16);
}

/* Builds the Java byte[] of a body; null on an unknown encode type or a failure. */
static jbyteArray frame(JNIEnv *env, jstring protocol, buf_t *plain, jint encodeType, const cipher_t *c) {
    jbyteArray result = NULL;
    buf_t out = {0}, data = {0};
    if (plain->failed || (encodeType != 0 && encodeType != 1) || c->d <= 0) goto done;

    uint32_t check = (uint32_t) c->e % (uint32_t) c->d;
    for (size_t i = 0; i < plain->len; i++)
        check = (uint32_t) (((uint64_t) check * (uint32_t) c->b + plain->data[i]) % (uint32_t) c->d);

    if (encodeType == 1) put(&data, c->salt, 16);
    put(&data, plain->data, plain->len);
    put_be32(&data, check);
    if (encodeType == 1) {
        static const uint8_t zeros[16] = {0};
        put(&data, zeros, (16 - data.len % 16) % 16);
        if (data.failed) goto done;
        uint8_t rk[240], chain[16];
        aes256_expand(c->key, rk);
        memcpy(chain, c->iv, 16);
        for (size_t off = 0; off < data.len; off += 16) {
            for (int j = 0; j < 16; j++) chain[j] ^= data.data[off + j];
            aes256_block(rk, chain);
            memcpy(data.data + off, chain, 16);
        }
    }

    put_value(env, &out, protocol);
    put_text(&out, "\r\n");
    put_be32(&out, (uint32_t) plain->len);
    put(&out, data.data, data.len);
    if (out.failed || data.failed) goto done;

    result = (*env)->NewByteArray(env, (jsize) out.len);
    if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, (jsize) out.len, (const jbyte *) out.data);
done:
    free(out.data);
    free(data.data);
    free(plain->data);
    return result;
}

/* ---- the four natives ---- */

JNIEXPORT jbyteArray JNICALL Java_jp_co_obranix_consumer_ifilter_ars3client_Rating_makeBodyJNI(
        JNIEnv *env, jobject self, jstring arid, jstring uuid, jint urlFlag, jstring url,
        jstring userAgent, jint versionCode, jstring versionName, jstring pageTitle,
        jstring modelInfo, jstring storeId, jint encodeType, jbyteArray key, jint e, jint d, jint b) {
    cipher_t c;
    if (!cipher_from_params(env, &c, encodeType, key, e, d, b)) return NULL;
    buf_t p = {0};
    put_line(env, &p, "arid", arid);
    put_line(env, &p, "uuid", uuid);
    put_int_line(&p, "url_flag", urlFlag);
    put_line(env, &p, "url", url);
    put_line(env, &p, "user_agent", userAgent);
    put_int_line(&p, "version_code", versionCode);
    put_line(env, &p, "version_name", versionName);
    put_line(env, &p, "page_title", pageTitle);
    put_line(env, &p, "model_info", modelInfo);
    put_line(env, &p, "store_id", storeId);
    return frame(env, modelInfo, &p, encodeType, &c);
}

JNIEXPORT jbyteArray JNICALL Java_jp_co_obranix_consumer_ifilter_ars3client_ServerTime_makeBodyJNI(
        JNIEnv *env, jobject self, jstring arid, jstring settingBitmap, jstring modelInfo,
        jint encodeType, jbyteArray key, jint e, jint d, jint b) {
    cipher_t c;
    if (!cipher_from_params(env, &c, encodeType, key, e, d, b)) return NULL;
    buf_t p = {0};
    put_line(env, &p, "arid", arid);
    put_line(env, &p, "setting_bitmap", settingBitmap);
    put_line(env, &p, "model_info", modelInfo);
    return frame(env, modelInfo, &p, encodeType, &c);
}

JNIEXPORT jbyteArray JNICALL Java_jp_co_obranix_consumer_ifilter_ars3client_UseTimeTask_makeBodyJNI(
        JNIEnv *env, jobject self, jstring arid, jstring time, jstring uuid, jint useTime,
        jstring pageTitle, jstring modelInfo, jint encodeType, jbyteArray key, jint e, jint d, jint b) {
    cipher_t c;
    if (!cipher_from_params(env, &c, encodeType, key, e, d, b)) return NULL;
    buf_t p = {0};
    put_line(env, &p, "arid", arid);
    put_line(env, &p, "time", time);
    put_line(env, &p, "uuid", uuid);
    put_int_line(&p, "use_time", useTime);
    put_line(env, &p, "page_title", pageTitle);
    put_line(env, &p, "model_info", modelInfo);
    return frame(env, modelInfo, &p, encodeType, &c);
}

/* Auth takes the IV, salt and 4-byte check key from the Cryptor; E, B and D come from the check key. */
JNIEXPORT jbyteArray JNICALL Java_jp_co_obranix_consumer_ifilter_ars3client_Auth_makeBodyJNI(
        JNIEnv *env, jclass cls, jstring arid, jstring replyKey, jstring params, jstring protocol,
        jstring serialId, jint encodeType, jbyteArray iv, jbyteArray key, jbyteArray salt, jbyteArray mac) {
    cipher_t c;
    uint8_t m[4];
    if (mac == NULL || (*env)->GetArrayLength(env, mac) != 4) return NULL;
    (*env)->GetByteArrayRegion(env, mac, 0, 4, (jbyte *) m);
    c.e = (m[0] << 8) | m[1];
    c.b = 256 + m[2];
    c.d = 65521 - m[3];
    if (encodeType == 1) {
        if (key == NULL || (*env)->GetArrayLength(env, key) != 32 || iv == NULL
                || (*env)->GetArrayLength(env, iv) != 16 || salt == NULL
                || (*env)->GetArrayLength(env, salt) != 16) return NULL;
        (*env)->GetByteArrayRegion(env, key, 0, 32, (jbyte *) c.key);
        (*env)->GetByteArrayRegion(env, iv, 0, 16, (jbyte *) c.iv);
        (*env)->GetByteArrayRegion(env, salt, 0, 16, (jbyte *) c.salt);
    }
    buf_t p = {0};
    put_line(env, &p, "arid", arid);
    put_line(env, &p, "key", replyKey);
    put_line(env, &p, "params", params);
    put_line(env, &p, "protocol", protocol);
    put_line(env, &p, "serial_id", serialId);
    return frame(env, protocol, &p, encodeType, &c);
}
