/*
 * spkjni: SafePacker's native archive core, the C side of core/Spk.kt.
 *
 * Standard formats go through libarchive. The app's own .spk format is a gzip-compressed tar,
 * names and contents alike, sealed with AES-256-GCM under a key that PBKDF2-HMAC-SHA256 derives
 * from the password:
 *
 *   "SPK1" | salt (16) | nonce (12) | PBKDF2 iterations (4, big-endian) | ciphertext | tag (16)
 *
 * The header is authenticated as additional data. The tar is built and opened in the folder
 * given to nSetTempDir, so nothing is extracted before the tag has proved the password.
 */
#define _XOPEN_SOURCE 700
#include <jni.h>
#include <archive.h>
#include <archive_entry.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <dirent.h>
#include <ftw.h>
#include <limits.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

/* Result codes, kinds and capability bits: the constants of Spk.kt. */
enum { OK = 0, ERR_OPEN = 1, ERR_BAD_PASSWORD = 2, ERR_UNSUPPORTED = 3, ERR_IO = 4, ERR_INTERNAL = 5 };
enum {
    KIND_UNKNOWN = -1, KIND_SPK, KIND_ZIP, KIND_RAR, KIND_7Z, KIND_TAR, KIND_TARGZ, KIND_TARBZ2,
    KIND_TARXZ, KIND_TARZST, KIND_GZ, KIND_BZ2, KIND_XZ, KIND_ZST, KIND_COUNT
};
enum { CAP_COMPRESS = 1, CAP_EXTRACT = 2, CAP_ENCRYPT = 4 };

#define CORE_VERSION "1.0.0"
#define SPK_MAGIC "SPK1"
#define SALT_LEN 16
#define NONCE_LEN 12
#define TAG_LEN 16
#define HEADER_LEN (4 + SALT_LEN + NONCE_LEN + 4)
#define KDF_ITERATIONS 200000u
#define BUF_SIZE (64 * 1024)

static char g_temp_dir[PATH_MAX] = "/tmp";

static int caps_of(int kind)
{
    switch (kind) {
    case KIND_SPK:
    case KIND_ZIP: return CAP_COMPRESS | CAP_EXTRACT | CAP_ENCRYPT;
    case KIND_RAR: return CAP_EXTRACT;
    default: return kind > KIND_RAR && kind < KIND_COUNT ? CAP_COMPRESS | CAP_EXTRACT : 0;
    }
}

/* ---------------------------------------------------------------- progress */

typedef struct {
    JNIEnv *env;
    jobject cb;
    jmethodID method;
    double last;
} progress_t;

static void progress_init(progress_t *p, JNIEnv *env, jobject cb)
{
    p->env = env;
    p->cb = cb;
    p->method = NULL;
    p->last = -1;
    if (cb) {
        jclass cls = (*env)->GetObjectClass(env, cb);
        p->method = (*env)->GetMethodID(env, cls, "onProgress", "(D)V");
    }
}

/* Reports a fraction in 0..1, at most once per hundredth, and always the final 1. */
static void progress_report(progress_t *p, double f)
{
    if (f < 0) f = 0;
    if (f > 1) f = 1;
    if (!p->method || (f < 1 && f - p->last < 0.01) || f == p->last) return;
    p->last = f;
    (*p->env)->CallVoidMethod(p->env, p->cb, p->method, f);
    if ((*p->env)->ExceptionCheck(p->env)) (*p->env)->ExceptionClear(p->env);
}

/* ---------------------------------------------------------------- files */

static int remove_entry(const char *path, const struct stat *st, int flag, struct FTW *ftw)
{
    (void)st; (void)flag; (void)ftw;
    return remove(path);
}

static void remove_tree(const char *path)
{
    nftw(path, remove_entry, 16, FTW_DEPTH | FTW_PHYS);
}

/* A new empty file in the temp folder; its path goes to out. */
static int temp_file(char *out)
{
    snprintf(out, PATH_MAX, "%s/spk-XXXXXX", g_temp_dir);
    int fd = mkstemp(out);
    if (fd < 0) return ERR_IO;
    close(fd);
    return OK;
}

/* The last component of a path, trailing slashes left out. */
static void base_name(const char *path, char *out, size_t size)
{
    size_t len = strlen(path);
    while (len > 1 && path[len - 1] == '/') len--;
    size_t start = len;
    while (start > 0 && path[start - 1] != '/') start--;
    snprintf(out, size, "%.*s", (int)(len - start), path + start);
}

/* Bytes of the regular files under path; -1 when path can't be read. */
static long long tree_size(const char *path)
{
    struct stat st;
    if (lstat(path, &st) != 0) return -1;
    if (S_ISREG(st.st_mode)) return access(path, R_OK) == 0 ? st.st_size : -1;
    if (!S_ISDIR(st.st_mode)) return 0;
    DIR *dir = opendir(path);
    if (!dir) return -1;
    long long total = 0;
    struct dirent *d;
    char child[PATH_MAX];
    while ((d = readdir(dir)) != NULL) {
        if (!strcmp(d->d_name, ".") || !strcmp(d->d_name, "..")) continue;
        snprintf(child, sizeof child, "%s/%s", path, d->d_name);
        long long n = tree_size(child);
        if (n < 0) { total = -1; break; }
        total += n;
    }
    closedir(dir);
    return total;
}

/* ---------------------------------------------------------------- packing */

typedef struct {
    struct archive *a;
    progress_t *progress;
    double lo, hi;
    long long done, total;
    char buf[BUF_SIZE];
} packer_t;

static void pack_report(packer_t *k)
{
    double f = k->total > 0 ? (double)k->done / (double)k->total : 1;
    progress_report(k->progress, k->lo + (k->hi - k->lo) * f);
}

/* Writes path to the archive as name; a folder brings its whole tree. */
static int add_path(packer_t *k, const char *path, const char *name)
{
    struct stat st;
    if (lstat(path, &st) != 0) return ERR_OPEN;
    struct archive_entry *e = archive_entry_new();
    archive_entry_copy_stat(e, &st);
    archive_entry_set_pathname(e, name);
    int rc = OK;
    if (S_ISLNK(st.st_mode)) {
        char target[PATH_MAX];
        ssize_t n = readlink(path, target, sizeof target - 1);
        if (n < 0) { archive_entry_free(e); return ERR_OPEN; }
        target[n] = 0;
        archive_entry_set_symlink(e, target);
    } else if (!S_ISREG(st.st_mode) && !S_ISDIR(st.st_mode)) {
        archive_entry_free(e);
        return OK; /* devices, sockets and pipes are left out */
    }
    if (S_ISDIR(st.st_mode)) archive_entry_set_size(e, 0);
    if (archive_write_header(k->a, e) < ARCHIVE_WARN) rc = ERR_IO;
    archive_entry_free(e);
    if (rc != OK) return rc;

    if (S_ISREG(st.st_mode)) {
        FILE *in = fopen(path, "rb");
        if (!in) return ERR_OPEN;
        size_t n;
        while (rc == OK && (n = fread(k->buf, 1, sizeof k->buf, in)) > 0) {
            if (archive_write_data(k->a, k->buf, n) < 0) rc = ERR_IO;
            k->done += (long long)n;
            pack_report(k);
        }
        if (ferror(in)) rc = ERR_OPEN;
        fclose(in);
    } else if (S_ISDIR(st.st_mode)) {
        DIR *dir = opendir(path);
        if (!dir) return ERR_OPEN;
        struct dirent *d;
        char child[PATH_MAX], child_name[PATH_MAX];
        while (rc == OK && (d = readdir(dir)) != NULL) {
            if (!strcmp(d->d_name, ".") || !strcmp(d->d_name, "..")) continue;
            snprintf(child, sizeof child, "%s/%s", path, d->d_name);
            snprintf(child_name, sizeof child_name, "%s/%s", name, d->d_name);
            rc = add_path(k, child, child_name);
        }
        closedir(dir);
    }
    return rc;
}

/* Sets the archive's format and filters for a standard kind. */
static int set_write_kind(struct archive *a, int kind)
{
    int r;
    switch (kind) {
    case KIND_ZIP: return archive_write_set_format_zip(a) == ARCHIVE_OK ? OK : ERR_INTERNAL;
    case KIND_7Z: return archive_write_set_format_7zip(a) == ARCHIVE_OK ? OK : ERR_INTERNAL;
    case KIND_TAR: case KIND_TARGZ: case KIND_TARBZ2: case KIND_TARXZ: case KIND_TARZST:
        r = archive_write_set_format_pax_restricted(a);
        break;
    case KIND_GZ: case KIND_BZ2: case KIND_XZ: case KIND_ZST:
        r = archive_write_set_format_raw(a);
        break;
    default: return ERR_UNSUPPORTED;
    }
    if (r != ARCHIVE_OK) return ERR_INTERNAL;
    switch (kind) {
    case KIND_TARGZ: case KIND_GZ: r = archive_write_add_filter_gzip(a); break;
    case KIND_TARBZ2: case KIND_BZ2: r = archive_write_add_filter_bzip2(a); break;
    case KIND_TARXZ: case KIND_XZ: r = archive_write_add_filter_xz(a); break;
    case KIND_TARZST: case KIND_ZST: r = archive_write_add_filter_zstd(a); break;
    default: r = ARCHIVE_OK;
    }
    return r == ARCHIVE_OK ? OK : ERR_UNSUPPORTED;
}

/* Packs paths into dest as a standard kind; progress runs from lo to hi. */
static int write_archive(const char **paths, int count, const char *dest, int kind, const char *password,
                         progress_t *progress, double lo, double hi)
{
    if (!(caps_of(kind) & CAP_COMPRESS) || kind == KIND_SPK) return ERR_UNSUPPORTED;
    if (*password && !(caps_of(kind) & CAP_ENCRYPT)) return ERR_UNSUPPORTED;
    long long total = 0;
    for (int i = 0; i < count; i++) {
        long long n = tree_size(paths[i]);
        if (n < 0) return ERR_OPEN;
        total += n;
    }
    if (kind >= KIND_GZ) {
        /* A single-stream kind holds exactly one file. */
        struct stat st;
        if (count != 1 || stat(paths[0], &st) != 0 || !S_ISREG(st.st_mode)) return ERR_UNSUPPORTED;
    }

    packer_t *k = calloc(1, sizeof *k);
    if (!k) return ERR_INTERNAL;
    k->a = archive_write_new();
    k->progress = progress;
    k->lo = lo;
    k->hi = hi;
    k->total = total;
    int rc = set_write_kind(k->a, kind);
    if (rc == OK && *password) {
        if (archive_write_set_options(k->a, "zip:encryption=aes256") != ARCHIVE_OK
            || archive_write_set_passphrase(k->a, password) != ARCHIVE_OK) rc = ERR_INTERNAL;
    }
    if (rc == OK && archive_write_open_filename(k->a, dest) != ARCHIVE_OK) rc = ERR_IO;
    char name[PATH_MAX];
    for (int i = 0; rc == OK && i < count; i++) {
        base_name(paths[i], name, sizeof name);
        rc = add_path(k, paths[i], name);
    }
    if (archive_write_close(k->a) != ARCHIVE_OK && rc == OK) rc = ERR_IO;
    archive_write_free(k->a);
    free(k);
    if (rc != OK) unlink(dest);
    return rc;
}

/* ---------------------------------------------------------------- .spk sealing */

static int derive_key(const char *password, const unsigned char *salt, unsigned iterations, unsigned char *key)
{
    return PKCS5_PBKDF2_HMAC(password, (int)strlen(password), salt, SALT_LEN, (int)iterations,
                             EVP_sha256(), 32, key) == 1 ? OK : ERR_INTERNAL;
}

/* Streams in through the cipher into out; progress runs from lo to hi over total bytes. */
static int crypt_stream(EVP_CIPHER_CTX *ctx, int encrypt, FILE *in, FILE *out, long long total,
                        progress_t *progress, double lo, double hi)
{
    unsigned char *buf = malloc(2 * BUF_SIZE + 32), *res = buf + BUF_SIZE;
    long long done = 0;
    int rc = buf ? OK : ERR_INTERNAL;
    while (rc == OK && done < total) {
        size_t want = total - done < BUF_SIZE ? (size_t)(total - done) : BUF_SIZE;
        size_t n = fread(buf, 1, want, in);
        int len = 0;
        if (n == 0) rc = ERR_OPEN;
        else if (!(encrypt ? EVP_EncryptUpdate(ctx, res, &len, buf, (int)n) : EVP_DecryptUpdate(ctx, res, &len, buf, (int)n))) rc = ERR_INTERNAL;
        else if (fwrite(res, 1, (size_t)len, out) != (size_t)len) rc = ERR_IO;
        done += (long long)n;
        progress_report(progress, lo + (hi - lo) * (double)done / (double)total);
    }
    free(buf);
    return rc;
}

static int seal_file(const char *plain, const char *dest, const char *password, progress_t *progress,
                     double lo, double hi)
{
    unsigned char header[HEADER_LEN], key[32], tag[TAG_LEN];
    unsigned char *salt = header + 4, *nonce = salt + SALT_LEN, *iter = nonce + NONCE_LEN;
    memcpy(header, SPK_MAGIC, 4);
    if (RAND_bytes(salt, SALT_LEN + NONCE_LEN) != 1) return ERR_INTERNAL;
    for (int i = 0; i < 4; i++) iter[i] = (unsigned char)(KDF_ITERATIONS >> (24 - 8 * i));
    if (derive_key(password, salt, KDF_ITERATIONS, key) != OK) return ERR_INTERNAL;

    struct stat st;
    FILE *in = stat(plain, &st) == 0 ? fopen(plain, "rb") : NULL;
    if (!in) return ERR_IO;
    FILE *out = fopen(dest, "wb");
    if (!out) { fclose(in); return ERR_IO; }
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int len, rc = OK;
    if (!ctx || !EVP_EncryptInit_ex(ctx, EVP_aes_256_gcm(), NULL, NULL, NULL)
        || !EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_IVLEN, NONCE_LEN, NULL)
        || !EVP_EncryptInit_ex(ctx, NULL, NULL, key, nonce)
        || !EVP_EncryptUpdate(ctx, NULL, &len, header, HEADER_LEN)) rc = ERR_INTERNAL;
    if (rc == OK && fwrite(header, 1, HEADER_LEN, out) != HEADER_LEN) rc = ERR_IO;
    if (rc == OK) rc = crypt_stream(ctx, 1, in, out, st.st_size, progress, lo, hi);
    if (rc == OK && (!EVP_EncryptFinal_ex(ctx, tag, &len)
                     || !EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, TAG_LEN, tag))) rc = ERR_INTERNAL;
    if (rc == OK && fwrite(tag, 1, TAG_LEN, out) != TAG_LEN) rc = ERR_IO;
    if (fclose(out) != 0 && rc == OK) rc = ERR_IO;
    fclose(in);
    EVP_CIPHER_CTX_free(ctx);
    OPENSSL_cleanse(key, sizeof key);
    if (rc != OK) unlink(dest);
    return rc;
}

static int is_spk(const char *path)
{
    char magic[4];
    FILE *f = fopen(path, "rb");
    if (!f) return 0;
    int yes = fread(magic, 1, 4, f) == 4 && memcmp(magic, SPK_MAGIC, 4) == 0;
    fclose(f);
    return yes;
}

/* Opens an .spk into plain; a wrong password (or a damaged file) fails the tag: ERR_BAD_PASSWORD. */
static int unseal_file(const char *src, const char *plain, const char *password, progress_t *progress,
                       double lo, double hi)
{
    if (!*password) return ERR_BAD_PASSWORD;
    struct stat st;
    FILE *in = stat(src, &st) == 0 ? fopen(src, "rb") : NULL;
    if (!in) return ERR_OPEN;
    unsigned char header[HEADER_LEN], key[32], tag[TAG_LEN];
    long long body = (long long)st.st_size - HEADER_LEN - TAG_LEN;
    if (body < 0 || fread(header, 1, HEADER_LEN, in) != HEADER_LEN || memcmp(header, SPK_MAGIC, 4) != 0
        || fseek(in, -TAG_LEN, SEEK_END) != 0 || fread(tag, 1, TAG_LEN, in) != TAG_LEN
        || fseek(in, HEADER_LEN, SEEK_SET) != 0) {
        fclose(in);
        return ERR_INTERNAL;
    }
    const unsigned char *salt = header + 4, *nonce = salt + SALT_LEN, *it = nonce + NONCE_LEN;
    unsigned iterations = (unsigned)it[0] << 24 | (unsigned)it[1] << 16 | (unsigned)it[2] << 8 | it[3];
    if (iterations == 0 || iterations > 10 * KDF_ITERATIONS || derive_key(password, salt, iterations, key) != OK) {
        fclose(in);
        return ERR_INTERNAL;
    }
    FILE *out = fopen(plain, "wb");
    if (!out) { fclose(in); return ERR_IO; }
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int len, rc = OK;
    unsigned char last[32];
    if (!ctx || !EVP_DecryptInit_ex(ctx, EVP_aes_256_gcm(), NULL, NULL, NULL)
        || !EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_IVLEN, NONCE_LEN, NULL)
        || !EVP_DecryptInit_ex(ctx, NULL, NULL, key, nonce)
        || !EVP_DecryptUpdate(ctx, NULL, &len, header, HEADER_LEN)) rc = ERR_INTERNAL;
    if (rc == OK) rc = crypt_stream(ctx, 0, in, out, body, progress, lo, hi);
    if (rc == OK && (!EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, TAG_LEN, tag)
                     || EVP_DecryptFinal_ex(ctx, last, &len) <= 0)) rc = ERR_BAD_PASSWORD;
    if (fclose(out) != 0 && rc == OK) rc = ERR_IO;
    fclose(in);
    EVP_CIPHER_CTX_free(ctx);
    OPENSSL_cleanse(key, sizeof key);
    if (rc != OK) unlink(plain);
    return rc;
}

/* ---------------------------------------------------------------- reading */

/* A reader over every format and filter the core knows; raw is for single compressed streams. */
static struct archive *open_reader(const char *path, const char *password)
{
    struct archive *a = archive_read_new();
    archive_read_support_format_all(a);
    archive_read_support_format_raw(a);
    archive_read_support_filter_all(a);
    if (password && *password) archive_read_add_passphrase(a, password);
    if (archive_read_open_filename(a, path, BUF_SIZE) != ARCHIVE_OK) {
        archive_read_free(a);
        return NULL;
    }
    return a;
}

/* The kind of an opened reader, once its first header was read. */
static int reader_kind(struct archive *a)
{
    int filter = archive_filter_code(a, 0);
    switch (archive_format(a) & ARCHIVE_FORMAT_BASE_MASK) {
    case ARCHIVE_FORMAT_ZIP: return KIND_ZIP;
    case ARCHIVE_FORMAT_RAR: case ARCHIVE_FORMAT_RAR_V5: return KIND_RAR;
    case ARCHIVE_FORMAT_7ZIP: return KIND_7Z;
    case ARCHIVE_FORMAT_TAR:
        switch (filter) {
        case ARCHIVE_FILTER_NONE: return KIND_TAR;
        case ARCHIVE_FILTER_GZIP: return KIND_TARGZ;
        case ARCHIVE_FILTER_BZIP2: return KIND_TARBZ2;
        case ARCHIVE_FILTER_XZ: return KIND_TARXZ;
        case ARCHIVE_FILTER_ZSTD: return KIND_TARZST;
        }
        return KIND_UNKNOWN;
    case ARCHIVE_FORMAT_RAW:
        /* Raw takes any file: only a compressed stream makes it an archive. */
        switch (filter) {
        case ARCHIVE_FILTER_GZIP: return KIND_GZ;
        case ARCHIVE_FILTER_BZIP2: return KIND_BZ2;
        case ARCHIVE_FILTER_XZ: return KIND_XZ;
        case ARCHIVE_FILTER_ZSTD: return KIND_ZST;
        }
    }
    return KIND_UNKNOWN;
}

static int archive_kind(const char *path)
{
    if (is_spk(path)) return KIND_SPK;
    struct archive *a = open_reader(path, NULL);
    if (!a) return KIND_UNKNOWN;
    struct archive_entry *e;
    int r = archive_read_next_header(a, &e);
    int kind = r >= ARCHIVE_WARN || r == ARCHIVE_EOF ? reader_kind(a) : KIND_UNKNOWN;
    archive_read_free(a);
    return kind;
}

static int needs_password(const char *path)
{
    if (is_spk(path)) return 1;
    struct archive *a = open_reader(path, NULL);
    if (!a) return 0;
    struct archive_entry *e;
    int need = 0, r;
    while ((r = archive_read_next_header(a, &e)) != ARCHIVE_EOF) {
        if (r < ARCHIVE_WARN || archive_entry_is_encrypted(e)) {
            need = archive_entry_is_encrypted(e) || archive_read_has_encrypted_entries(a) > 0;
            break;
        }
        if (archive_read_has_encrypted_entries(a) > 0) { need = 1; break; }
        archive_read_data_skip(a);
    }
    archive_read_free(a);
    return need;
}

/* The error of a failed read: a passphrase problem, else damage. */
static int read_error(struct archive *a)
{
    const char *msg = archive_error_string(a);
    return msg && strstr(msg, "assphrase") ? ERR_BAD_PASSWORD : ERR_INTERNAL;
}

/* Moves everything in staging into dest. */
static int move_children(const char *staging, const char *dest)
{
    DIR *dir = opendir(staging);
    if (!dir) return ERR_IO;
    int rc = OK;
    struct dirent *d;
    char from[PATH_MAX], to[PATH_MAX];
    while (rc == OK && (d = readdir(dir)) != NULL) {
        if (!strcmp(d->d_name, ".") || !strcmp(d->d_name, "..")) continue;
        snprintf(from, sizeof from, "%s/%s", staging, d->d_name);
        snprintf(to, sizeof to, "%s/%s", dest, d->d_name);
        if (rename(from, to) != 0) rc = ERR_IO;
    }
    closedir(dir);
    return rc;
}

/*
 * Extracts a standard archive into dest_dir, with its folders. Entries land in a staging folder
 * first, so a failure (a wrong password above all) leaves dest_dir as it was. raw_name names the
 * file of a single compressed stream.
 */
static int extract_archive(const char *src, const char *dest_dir, const char *password, const char *raw_name,
                           progress_t *progress, double lo, double hi)
{
    struct stat st;
    if (stat(src, &st) != 0 || access(src, R_OK) != 0) return ERR_OPEN;
    struct archive *a = open_reader(src, password);
    if (!a) return ERR_OPEN;
    mkdir(dest_dir, 0755);
    char staging[PATH_MAX];
    snprintf(staging, sizeof staging, "%s/.spk-XXXXXX", dest_dir);
    if (!mkdtemp(staging)) { archive_read_free(a); return ERR_IO; }

    struct archive *w = archive_write_disk_new();
    /* Entry names are put under staging with their leading slashes dropped, so none is absolute. */
    archive_write_disk_set_options(w, ARCHIVE_EXTRACT_TIME | ARCHIVE_EXTRACT_PERM | ARCHIVE_EXTRACT_SECURE_NODOTDOT
                                      | ARCHIVE_EXTRACT_SECURE_SYMLINKS);
    struct archive_entry *e;
    char path[PATH_MAX], *buf = malloc(BUF_SIZE);
    int rc = buf ? OK : ERR_INTERNAL, first = 1, r;
    while (rc == OK && (r = archive_read_next_header(a, &e)) != ARCHIVE_EOF) {
        if (r < ARCHIVE_WARN) { rc = first ? ERR_UNSUPPORTED : read_error(a); break; }
        int kind = reader_kind(a);
        if (first && kind == KIND_UNKNOWN) { rc = ERR_UNSUPPORTED; break; }
        first = 0;
        if (archive_entry_is_encrypted(e) && !(password && *password)) { rc = ERR_BAD_PASSWORD; break; }
        const char *name = kind >= KIND_GZ ? raw_name : archive_entry_pathname(e);
        snprintf(path, sizeof path, "%s/%s", staging, name + strspn(name, "/"));
        archive_entry_set_pathname(e, path);
        if ((name = archive_entry_hardlink(e)) != NULL) {
            snprintf(path, sizeof path, "%s/%s", staging, name + strspn(name, "/"));
            archive_entry_set_hardlink(e, path);
        }
        if (archive_write_header(w, e) < ARCHIVE_WARN) { rc = ERR_IO; break; }
        la_ssize_t n;
        while ((n = archive_read_data(a, buf, BUF_SIZE)) > 0) {
            if (archive_write_data(w, buf, (size_t)n) < 0) { rc = ERR_IO; break; }
            progress_report(progress, lo + (hi - lo) * (double)archive_filter_bytes(a, -1) / (double)(st.st_size ? st.st_size : 1));
        }
        if (rc == OK && n < 0) rc = read_error(a);
        if (rc == OK && archive_write_finish_entry(w) < ARCHIVE_WARN) rc = ERR_IO;
    }
    if (rc == OK && first && archive_format(a) == 0) rc = ERR_UNSUPPORTED;
    free(buf);
    archive_write_free(w);
    archive_read_free(a);
    if (rc == OK) rc = move_children(staging, dest_dir);
    remove_tree(staging);
    return rc;
}

/* "notes.txt.gz" -> "notes.txt": the name a single compressed stream extracts to. */
static void raw_name_of(const char *archive, char *out, size_t size)
{
    base_name(archive, out, size);
    char *dot = strrchr(out, '.');
    if (dot && dot != out) *dot = 0;
    else snprintf(out, size, "data");
}

/* ---------------------------------------------------------------- JNI */

typedef struct {
    const char **paths;
    jstring *refs;
    int count;
} path_list_t;

static int paths_get(JNIEnv *env, jobjectArray array, path_list_t *list)
{
    list->count = (*env)->GetArrayLength(env, array);
    list->paths = calloc((size_t)list->count + 1, sizeof *list->paths);
    list->refs = calloc((size_t)list->count + 1, sizeof *list->refs);
    if (!list->paths || !list->refs) return ERR_INTERNAL;
    for (int i = 0; i < list->count; i++) {
        list->refs[i] = (jstring)(*env)->GetObjectArrayElement(env, array, i);
        list->paths[i] = list->refs[i] ? (*env)->GetStringUTFChars(env, list->refs[i], NULL) : NULL;
        if (!list->paths[i]) return ERR_OPEN;
    }
    return OK;
}

static void paths_release(JNIEnv *env, path_list_t *list)
{
    for (int i = 0; list->paths && list->refs && i < list->count; i++) {
        if (list->paths[i]) (*env)->ReleaseStringUTFChars(env, list->refs[i], list->paths[i]);
    }
    free(list->paths);
    free(list->refs);
}

static int pack(JNIEnv *env, jobjectArray paths, jstring dest, jint kind, jstring password, jobject cb)
{
    progress_t progress;
    progress_init(&progress, env, cb);
    path_list_t list = {0};
    const char *d = (*env)->GetStringUTFChars(env, dest, NULL);
    const char *pw = (*env)->GetStringUTFChars(env, password, NULL);
    int rc = d && pw ? paths_get(env, paths, &list) : ERR_INTERNAL;
    if (rc == OK && kind == KIND_SPK) {
        /* .spk: a tar.gz in the temp folder, then sealed into dest. */
        char plain[PATH_MAX];
        if (!*pw) rc = ERR_BAD_PASSWORD;
        else if ((rc = temp_file(plain)) == OK) {
            rc = write_archive(list.paths, list.count, plain, KIND_TARGZ, "", &progress, 0, 0.8);
            if (rc == OK) rc = seal_file(plain, d, pw, &progress, 0.8, 1);
            unlink(plain);
        }
    } else if (rc == OK) {
        rc = write_archive(list.paths, list.count, d, kind, pw, &progress, 0, 1);
    }
    if (rc == OK) progress_report(&progress, 1);
    paths_release(env, &list);
    if (d) (*env)->ReleaseStringUTFChars(env, dest, d);
    if (pw) (*env)->ReleaseStringUTFChars(env, password, pw);
    return rc;
}

JNIEXPORT void JNICALL
Java_com_pelbevex_safepacker_core_Spk_nSetTempDir(JNIEnv *env, jobject self, jstring dir)
{
    const char *s = (*env)->GetStringUTFChars(env, dir, NULL);
    if (!s) return;
    snprintf(g_temp_dir, sizeof g_temp_dir, "%s", s);
    (*env)->ReleaseStringUTFChars(env, dir, s);
}

JNIEXPORT jint JNICALL
Java_com_pelbevex_safepacker_core_Spk_nPack(JNIEnv *env, jobject self, jobjectArray paths, jstring dest,
                                            jstring password, jobject cb)
{
    return pack(env, paths, dest, KIND_SPK, password, cb);
}

JNIEXPORT jint JNICALL
Java_com_pelbevex_safepacker_core_Spk_nPackAs(JNIEnv *env, jobject self, jobjectArray paths, jstring dest,
                                              jint kind, jstring password, jobject cb)
{
    return pack(env, paths, dest, kind, password, cb);
}

JNIEXPORT jint JNICALL
Java_com_pelbevex_safepacker_core_Spk_nFormatCaps(JNIEnv *env, jobject self, jint kind)
{
    return caps_of(kind);
}

JNIEXPORT jint JNICALL
Java_com_pelbevex_safepacker_core_Spk_nExtract(JNIEnv *env, jobject self, jstring archive, jstring destDir,
                                               jstring password, jobject cb)
{
    progress_t progress;
    progress_init(&progress, env, cb);
    const char *src = (*env)->GetStringUTFChars(env, archive, NULL);
    const char *dest = (*env)->GetStringUTFChars(env, destDir, NULL);
    const char *pw = (*env)->GetStringUTFChars(env, password, NULL);
    int rc = src && dest && pw ? OK : ERR_INTERNAL;
    char name[PATH_MAX];
    if (rc == OK && access(src, R_OK) != 0) rc = ERR_OPEN;
    else if (rc == OK && is_spk(src)) {
        char plain[PATH_MAX];
        if ((rc = temp_file(plain)) == OK) {
            rc = unseal_file(src, plain, pw, &progress, 0, 0.3);
            if (rc == OK) rc = extract_archive(plain, dest, "", "data", &progress, 0.3, 1);
            unlink(plain);
        }
    } else if (rc == OK) {
        raw_name_of(src, name, sizeof name);
        rc = extract_archive(src, dest, pw, name, &progress, 0, 1);
    }
    if (rc == OK) progress_report(&progress, 1);
    if (src) (*env)->ReleaseStringUTFChars(env, archive, src);
    if (dest) (*env)->ReleaseStringUTFChars(env, destDir, dest);
    if (pw) (*env)->ReleaseStringUTFChars(env, password, pw);
    return rc;
}

static int with_path(JNIEnv *env, jstring path, int (*fn)(const char *))
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (!p) return KIND_UNKNOWN;
    int r = fn(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return r;
}

JNIEXPORT jint JNICALL
Java_com_pelbevex_safepacker_core_Spk_nArchiveKind(JNIEnv *env, jobject self, jstring path)
{
    return with_path(env, path, archive_kind);
}

JNIEXPORT jint JNICALL
Java_com_pelbevex_safepacker_core_Spk_nArchiveSupported(JNIEnv *env, jobject self, jstring path)
{
    int kind = with_path(env, path, archive_kind);
    return kind != KIND_UNKNOWN && (caps_of(kind) & CAP_EXTRACT) ? 1 : 0;
}

JNIEXPORT jint JNICALL
Java_com_pelbevex_safepacker_core_Spk_nNeedsPassword(JNIEnv *env, jobject self, jstring path)
{
    return with_path(env, path, needs_password);
}

JNIEXPORT jstring JNICALL
Java_com_pelbevex_safepacker_core_Spk_nGeneratePassword(JNIEnv *env, jobject self)
{
    static const char alphabet[] = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789!#$%&*+-=?@_";
    const unsigned n = sizeof alphabet - 1, limit = 256 - 256 % n;
    char out[21];
    unsigned char byte;
    for (int i = 0; i < 20;) {
        if (RAND_bytes(&byte, 1) != 1) return NULL;
        if (byte < limit) out[i++] = alphabet[byte % n]; /* no modulo bias */
    }
    out[20] = 0;
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL
Java_com_pelbevex_safepacker_core_Spk_nVersion(JNIEnv *env, jobject self)
{
    char out[256];
    snprintf(out, sizeof out, "%s (%s, %s)", CORE_VERSION, archive_version_string(), OpenSSL_version(OPENSSL_VERSION));
    return (*env)->NewStringUTF(env, out);
}
