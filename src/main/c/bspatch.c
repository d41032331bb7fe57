/*
 * libm4399OperateSDKNative: the operations SDK's native part.
 * BSpatch.applyPatch rebuilds a new file from an old one and a BSDIFF40 patch
 * (header, then the bzip2-compressed control, diff and extra blocks).
 */
#include <jni.h>
#include <bzlib.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static long long offtin(const unsigned char *buf) {
    long long y = buf[7] & 0x7F;
    for (int i = 6; i >= 0; i--) {
        y = y * 256 + buf[i];
    }
    return (buf[7] & 0x80) ? -y : y;
}

static unsigned char *read_file(const char *path, long *size) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) return NULL;
    fseek(f, 0, SEEK_END);
    *size = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *buf = malloc(*size + 1);
    if (buf != NULL && fread(buf, 1, *size, f) != (size_t) *size) {
        free(buf);
        buf = NULL;
    }
    fclose(f);
    return buf;
}

/* Decompresses exactly len bytes from the stream into out; 0 when they all came. */
static int bz_read(bz_stream *s, unsigned char *out, long long len) {
    s->next_out = (char *) out;
    s->avail_out = (unsigned int) len;
    while (s->avail_out > 0) {
        int ret = BZ2_bzDecompress(s);
        if (ret != BZ_OK && ret != BZ_STREAM_END) return -1;
        if (ret == BZ_STREAM_END && s->avail_out > 0) return -1;
    }
    return 0;
}

static int open_block(bz_stream *s, unsigned char *data, long long len) {
    memset(s, 0, sizeof(*s));
    if (BZ2_bzDecompressInit(s, 0, 0) != BZ_OK) return -1;
    s->next_in = (char *) data;
    s->avail_in = (unsigned int) len;
    return 0;
}

static int bspatch(const char *old_path, const char *patch_path, const char *new_path) {
    long old_size, patch_size;
    unsigned char *old = read_file(old_path, &old_size);
    unsigned char *patch = read_file(patch_path, &patch_size);
    unsigned char *out = NULL;
    bz_stream ctrl, diff, extra;
    int result = -1;

    if (old == NULL || patch == NULL || patch_size < 32 || memcmp(patch, "BSDIFF40", 8) != 0) goto done;
    long long ctrl_len = offtin(patch + 8), diff_len = offtin(patch + 16), new_size = offtin(patch + 24);
    if (ctrl_len < 0 || diff_len < 0 || new_size < 0 || 32 + ctrl_len + diff_len > patch_size) goto done;

    open_block(&ctrl, patch + 32, ctrl_len);
    open_block(&diff, patch + 32 + ctrl_len, diff_len);
    open_block(&extra, patch + 32 + ctrl_len + diff_len, patch_size - 32 - ctrl_len - diff_len);
    out = malloc(new_size + 1);
    if (out == NULL) goto close;

    long long old_pos = 0, new_pos = 0;
    unsigned char buf[24];
    while (new_pos < new_size) {
        if (bz_read(&ctrl, buf, 24) != 0) goto close;
        long long add = offtin(buf), copy = offtin(buf + 8), seek = offtin(buf + 16);
        if (add < 0 || new_pos + add > new_size || bz_read(&diff, out + new_pos, add) != 0) goto close;
        for (long long i = 0; i < add; i++) {
            if (old_pos + i >= 0 && old_pos + i < old_size) out[new_pos + i] += old[old_pos + i];
        }
        new_pos += add;
        old_pos += add;
        if (copy < 0 || new_pos + copy > new_size || bz_read(&extra, out + new_pos, copy) != 0) goto close;
        new_pos += copy;
        old_pos += seek;
    }

    FILE *f = fopen(new_path, "wb");
    if (f != NULL) {
        result = fwrite(out, 1, new_size, f) == (size_t) new_size ? 0 : -1;
        fclose(f);
    }
close:
    BZ2_bzDecompressEnd(&ctrl);
    BZ2_bzDecompressEnd(&diff);
    BZ2_bzDecompressEnd(&extra);
done:
    free(old);
    free(patch);
    free(out);
    return result;
}

JNIEXPORT jint JNICALL Java_cn_m4399_operate_control_update_BSpatch_applyPatch(
        JNIEnv *env, jclass clazz, jstring old_apk, jstring patch_file, jstring new_apk) {
    const char *old_path = (*env)->GetStringUTFChars(env, old_apk, NULL);
    const char *patch_path = (*env)->GetStringUTFChars(env, patch_file, NULL);
    const char *new_path = (*env)->GetStringUTFChars(env, new_apk, NULL);
    int result = bspatch(old_path, patch_path, new_path);
    (*env)->ReleaseStringUTFChars(env, old_apk, old_path);
    (*env)->ReleaseStringUTFChars(env, patch_file, patch_path);
    (*env)->ReleaseStringUTFChars(env, new_apk, new_path);
    return result;
}
