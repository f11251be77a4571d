/*
 * STAND-IN for the native PDF kernel libveldero-0.8.165.so, which the app loads through
 * com.veldero.pdfkit.wrapper.PDFKitKernel and which cannot be had. This small JNI library
 * implements every native method of PDFKitKernel by handing on to Debian's poppler-glib
 * (open, page count, page size, render, text search).
 *
 * openDRMFile(file, deviceKey, md5UserId) first undoes the stand-in DRM that the stand-in server
 * applies to a served PDF: the whole file is AES-128/ECB/PKCS5Padding, key = MD5 of the UTF-8
 * bytes of deviceKey + md5UserId (OpenSSL libcrypto). Another key fails the padding check or
 * yields no PDF, and the open fails (returns 0). openFile opens a plain PDF.
 *
 * One document is open at a time (the app opens one); a mutex serialises the calls, which come
 * from the loader, render and UI threads. Pages are 1-based as on the Java side.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <cairo.h>
#include <poppler.h>
#include <openssl/evp.h>

static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;
static PopplerDocument *doc;
static PopplerPage *page;
static double pageWidth, pageHeight;

static void closeDoc(void)
{
	if (page) {
		g_object_unref(page);
		page = NULL;
	}
	if (doc) {
		g_object_unref(doc);
		doc = NULL;
	}
	pageWidth = pageHeight = 0;
}

static void selectPage(int number)
{
	if (page) {
		g_object_unref(page);
		page = NULL;
	}
	if (doc)
		page = poppler_document_get_page(doc, number - 1);
	if (page)
		poppler_page_get_size(page, &pageWidth, &pageHeight);
}

/* Takes ownership of data; returns the page count, 0 when it is no readable PDF. */
static jint openData(char *data, size_t len)
{
	GBytes *bytes = g_bytes_new_take(data, len);
	closeDoc();
	doc = poppler_document_new_from_bytes(bytes, NULL, NULL);
	g_bytes_unref(bytes);
	if (!doc)
		return 0;
	int count = poppler_document_get_n_pages(doc);
	if (count <= 0) {
		closeDoc();
		return 0;
	}
	selectPage(1);
	return count;
}

static char *readFile(JNIEnv *env, jstring path, size_t *len)
{
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	char *data = NULL;
	gsize size = 0;
	if (!g_file_get_contents(name, &data, &size, NULL))
		data = NULL;
	(*env)->ReleaseStringUTFChars(env, path, name);
	*len = size;
	return data;
}

JNIEXPORT jint JNICALL Java_com_veldero_pdfkit_wrapper_PDFKitKernel_openFile(JNIEnv *env, jobject self, jstring path)
{
	size_t len;
	char *data = readFile(env, path, &len);
	if (!data)
		return 0;
	pthread_mutex_lock(&mutex);
	jint count = openData(data, len);
	pthread_mutex_unlock(&mutex);
	return count;
}

JNIEXPORT jint JNICALL Java_com_veldero_pdfkit_wrapper_PDFKitKernel_openDRMFile(JNIEnv *env, jobject self, jstring path,
		jstring drmKey, jstring drmImei)
{
	size_t len;
	char *data = readFile(env, path, &len);
	if (!data)
		return 0;

	/* key = MD5(deviceKey + md5UserId) */
	const char *k1 = (*env)->GetStringUTFChars(env, drmKey, NULL);
	const char *k2 = (*env)->GetStringUTFChars(env, drmImei, NULL);
	size_t l1 = strlen(k1), l2 = strlen(k2);
	char *seed = g_malloc(l1 + l2);
	memcpy(seed, k1, l1);
	memcpy(seed + l1, k2, l2);
	(*env)->ReleaseStringUTFChars(env, drmKey, k1);
	(*env)->ReleaseStringUTFChars(env, drmImei, k2);
	unsigned char key[EVP_MAX_MD_SIZE];
	unsigned int keyLen = 0;
	EVP_Digest(seed, l1 + l2, key, &keyLen, EVP_md5(), NULL);
	g_free(seed);

	char *plain = g_malloc(len + 16);
	int outLen = 0, finalLen = 0;
	EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
	int ok = EVP_DecryptInit_ex(ctx, EVP_aes_128_ecb(), NULL, key, NULL)
			&& EVP_DecryptUpdate(ctx, (unsigned char *) plain, &outLen, (unsigned char *) data, (int) len)
			&& EVP_DecryptFinal_ex(ctx, (unsigned char *) plain + outLen, &finalLen);
	EVP_CIPHER_CTX_free(ctx);
	g_free(data);
	if (!ok || outLen + finalLen < 5 || memcmp(plain, "%PDF-", 5) != 0) {
		g_free(plain);
		return 0;
	}

	pthread_mutex_lock(&mutex);
	jint count = openData(plain, outLen + finalLen);
	pthread_mutex_unlock(&mutex);
	return count;
}

JNIEXPORT jint JNICALL Java_com_veldero_pdfkit_wrapper_PDFKitKernel_closeFile(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&mutex);
	closeDoc();
	pthread_mutex_unlock(&mutex);
	return 0;
}

JNIEXPORT void JNICALL Java_com_veldero_pdfkit_wrapper_PDFKitKernel_gotoPageInternal(JNIEnv *env, jobject self, jint number)
{
	pthread_mutex_lock(&mutex);
	selectPage(number);
	pthread_mutex_unlock(&mutex);
}

JNIEXPORT jfloat JNICALL Java_com_veldero_pdfkit_wrapper_PDFKitKernel_getPageWidth(JNIEnv *env, jobject self)
{
	return (jfloat) pageWidth;
}

JNIEXPORT jfloat JNICALL Java_com_veldero_pdfkit_wrapper_PDFKitKernel_getPageHeight(JNIEnv *env, jobject self)
{
	return (jfloat) pageHeight;
}

JNIEXPORT jfloat JNICALL Java_com_veldero_pdfkit_wrapper_PDFKitKernel_getScalePageWidth(JNIEnv *env, jobject self, jfloat zoom)
{
	return (jfloat) (pageWidth * zoom);
}

JNIEXPORT jfloat JNICALL Java_com_veldero_pdfkit_wrapper_PDFKitKernel_getScalePageHeight(JNIEnv *env, jobject self, jfloat zoom)
{
	return (jfloat) (pageHeight * zoom);
}

/*
 * Renders the current page scaled by zoom, from (left, top) in scaled-page pixels, into the whole
 * bitmap; the output size is the bitmap's. Pixels go in through Bitmap.setPixels.
 */
static void render(JNIEnv *env, jobject bitmap, int left, int top, float zoom)
{
	jclass cls = (*env)->GetObjectClass(env, bitmap);
	int w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
	int h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
	if (w <= 0 || h <= 0)
		return;

	cairo_surface_t *surface = cairo_image_surface_create(CAIRO_FORMAT_ARGB32, w, h);
	cairo_t *cr = cairo_create(surface);
	cairo_set_source_rgb(cr, 1, 1, 1);
	cairo_paint(cr);
	pthread_mutex_lock(&mutex);
	if (page) {
		cairo_translate(cr, -left, -top);
		cairo_scale(cr, zoom, zoom);
		poppler_page_render(page, cr);
	}
	pthread_mutex_unlock(&mutex);
	cairo_destroy(cr);
	cairo_surface_flush(surface);

	/* cairo ARGB32 rows are native-endian 0xAARRGGBB ints, as Android's colours */
	jintArray pixels = (*env)->NewIntArray(env, w * h);
	if (pixels) {
		unsigned char *data = cairo_image_surface_get_data(surface);
		int stride = cairo_image_surface_get_stride(surface);
		for (int y = 0; y < h; y++)
			(*env)->SetIntArrayRegion(env, pixels, y * w, w, (jint *) (data + y * stride));
		(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V"),
				pixels, 0, w, 0, 0, w, h);
		(*env)->DeleteLocalRef(env, pixels);
	}
	cairo_surface_destroy(surface);
}

JNIEXPORT void JNICALL Java_com_veldero_pdfkit_wrapper_PDFKitKernel_draw(JNIEnv *env, jobject self, jobject bitmap,
		jfloat zoom, jboolean isSearch)
{
	render(env, bitmap, 0, 0, zoom);
}

JNIEXPORT void JNICALL Java_com_veldero_pdfkit_wrapper_PDFKitKernel_drawRegion(JNIEnv *env, jobject self, jobject bitmap,
		jint left, jint top, jint width, jint height, jfloat zoom, jboolean isSearch)
{
	render(env, bitmap, left, top, zoom);
}

/* Java string from UTF-8 text, through UTF-16 so that characters outside the BMP survive. */
static jstring utf16String(JNIEnv *env, const char *text, glong bytes)
{
	glong n = 0;
	gunichar2 *s = g_utf8_to_utf16(text, bytes, NULL, &n, NULL);
	jstring result = (*env)->NewString(env, s ? (const jchar *) s : (const jchar *) "", s ? n : 0);
	g_free(s);
	return result;
}

#define SNIPPET_CHARS 20

/*
 * Finds text on pages start..end (1-based, inclusive, clamped to the document) and returns an
 * ArrayList of SearchMatch: page, text = the hit with up to 20 characters either side,
 * start = offset of the hit inside text (UTF-16 units).
 */
JNIEXPORT jobject JNICALL Java_com_veldero_pdfkit_wrapper_PDFKitKernel_search(JNIEnv *env, jobject self, jstring key,
		jboolean matchCase, jint start, jint end)
{
	jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
	jobject list = (*env)->NewObject(env, listClass, (*env)->GetMethodID(env, listClass, "<init>", "()V"));
	jmethodID add = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
	jclass matchClass = (*env)->FindClass(env, "com/veldero/pdfkit/wrapper/SearchMatch");
	jmethodID matchInit = (*env)->GetMethodID(env, matchClass, "<init>", "()V");
	jfieldID fText = (*env)->GetFieldID(env, matchClass, "text", "Ljava/lang/String;");
	jfieldID fPage = (*env)->GetFieldID(env, matchClass, "page", "I");
	jfieldID fStart = (*env)->GetFieldID(env, matchClass, "start", "I");

	const char *k = (*env)->GetStringUTFChars(env, key, NULL);
	gunichar *needle = g_utf8_to_ucs4(k, -1, NULL, NULL, NULL);
	(*env)->ReleaseStringUTFChars(env, key, k);
	if (!needle || !needle[0]) {
		g_free(needle);
		return list;
	}
	glong needleLen = 0;
	while (needle[needleLen])
		needleLen++;

	pthread_mutex_lock(&mutex);
	int count = doc ? poppler_document_get_n_pages(doc) : 0;
	if (start < 1)
		start = 1;
	if (end > count)
		end = count;
	for (int p = start; p <= end; p++) {
		PopplerPage *pg = poppler_document_get_page(doc, p - 1);
		char *text = pg ? poppler_page_get_text(pg) : NULL;
		if (pg)
			g_object_unref(pg);
		if (!text || !g_utf8_validate(text, -1, NULL)) {
			g_free(text);
			continue;
		}
		for (char *c = text; *c; c++)
			if (*c == '\n' || *c == '\r' || *c == '\t')
				*c = ' ';
		const char *pos = text;
		while (*pos) {
			const char *q = pos;
			glong i = 0;
			for (; i < needleLen && *q; i++, q = g_utf8_next_char(q)) {
				gunichar a = g_utf8_get_char(q), b = needle[i];
				if (!matchCase) {
					a = g_unichar_tolower(a);
					b = g_unichar_tolower(b);
				}
				if (a != b)
					break;
			}
			if (i < needleLen) {
				pos = g_utf8_next_char(pos);
				continue;
			}
			/* a hit from pos to q: snippet of up to SNIPPET_CHARS characters either side */
			const char *from = pos, *to = q;
			for (int n = 0; n < SNIPPET_CHARS && from > text; n++)
				from = g_utf8_prev_char(from);
			for (int n = 0; n < SNIPPET_CHARS && *to; n++)
				to = g_utf8_next_char(to);
			glong offset = 0;
			g_free(g_utf8_to_utf16(from, pos - from, NULL, &offset, NULL));
			jobject m = (*env)->NewObject(env, matchClass, matchInit);
			jstring snippet = utf16String(env, from, to - from);
			(*env)->SetObjectField(env, m, fText, snippet);
			(*env)->SetIntField(env, m, fPage, p);
			(*env)->SetIntField(env, m, fStart, (jint) offset);
			(*env)->CallBooleanMethod(env, list, add, m);
			(*env)->DeleteLocalRef(env, snippet);
			(*env)->DeleteLocalRef(env, m);
			pos = q;
		}
		g_free(text);
	}
	pthread_mutex_unlock(&mutex);
	g_free(needle);
	return list;
}
