/*
 * Native half of com.solderel.imageutils.libjpegutils: JPEG files are decoded with libjpeg into
 * numbered slots (imgID) and drawn into android.graphics.Bitmap objects through Bitmap.setPixels.
 */
#include <jni.h>
#include <limits.h>
#include <math.h>
#include <pthread.h>
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <jpeglib.h>

#define rSUCCESS					0
#define rFAILURE					-1
#define rNOT_ENOUGH_MEMORY			-10000
#define rIMAGE_NOTEXIST				-1000
#define rIMAGE_BITBLT_BAD_PARAMS	-1001
#define rIMAGE_DRAWIMAGE_OUTOFRANGE	-1002
#define rINVALID_IMAGEFILE			-2000

typedef struct {
	int width;
	int height;
	unsigned char *rgb;	/* width * height RGB triplets, top row first */
} image_t;

struct error_mgr {
	struct jpeg_error_mgr pub;
	jmp_buf jump;
};

/* Loader threads fill slots while the UI thread draws them. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static image_t **slots;
static int slot_count;

static void free_image(image_t *img) {
	if (img) {
		free(img->rgb);
		free(img);
	}
}

static void on_error(j_common_ptr cinfo) {
	longjmp(((struct error_mgr *) cinfo->err)->jump, 1);
}

static int decode(const char *path, image_t **out) {
	struct jpeg_decompress_struct cinfo;
	struct error_mgr err;
	image_t *volatile img = NULL;
	volatile int rc = rINVALID_IMAGEFILE;
	FILE *f = fopen(path, "rb");
	if (!f) {
		return rIMAGE_NOTEXIST;
	}
	cinfo.err = jpeg_std_error(&err.pub);
	err.pub.error_exit = on_error;
	jpeg_create_decompress(&cinfo);
	if (!setjmp(err.jump)) {
		jpeg_stdio_src(&cinfo, f);
		jpeg_read_header(&cinfo, TRUE);
		cinfo.out_color_space = JCS_RGB;
		jpeg_start_decompress(&cinfo);
		img = calloc(1, sizeof(image_t));
		if (img) {
			img->rgb = malloc((size_t) cinfo.output_width * cinfo.output_height * 3);
		}
		if (!img || !img->rgb) {
			rc = rNOT_ENOUGH_MEMORY;
		} else {
			img->width = cinfo.output_width;
			img->height = cinfo.output_height;
			while (cinfo.output_scanline < cinfo.output_height) {
				JSAMPROW row = img->rgb + (size_t) cinfo.output_scanline * img->width * 3;
				jpeg_read_scanlines(&cinfo, &row, 1);
			}
			jpeg_finish_decompress(&cinfo);
			*out = img;
			img = NULL;
			rc = rSUCCESS;
		}
	}
	jpeg_destroy_decompress(&cinfo);
	fclose(f);
	free_image(img);
	return rc;
}

/* The image in slot id, or NULL; call with the lock held. */
static image_t *slot(jint id) {
	return (id >= 0 && id < slot_count) ? slots[id] : NULL;
}

static void clear_slots(void) {
	for (int i = 0; i < slot_count; i++) {
		free_image(slots[i]);
		slots[i] = NULL;
	}
}

/*
 * Draws the image region starting at (sl, st), scaled by ratio, into the rectangle (dl, dt, dw, dh)
 * of bitmap, clipped to the bitmap and to the image; pixels outside the image are left untouched.
 */
static jint blit(JNIEnv *env, jint id, jobject bitmap, jint dl, jint dt, jint dw, jint dh,
		jint sl, jint st, jfloat ratio) {
	if (!bitmap || ratio <= 0 || dw <= 0 || dh <= 0) {
		return rIMAGE_BITBLT_BAD_PARAMS;
	}
	jclass cls = (*env)->GetObjectClass(env, bitmap);
	jint bw = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
	jint bh = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
	jmethodID set_pixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return rFAILURE;
	}
	pthread_mutex_lock(&lock);
	image_t *img = slot(id);
	if (!img) {
		pthread_mutex_unlock(&lock);
		return rIMAGE_NOTEXIST;
	}
	long x0 = dl > 0 ? dl : 0, y0 = dt > 0 ? dt : 0;
	long x1 = (long) dl + dw, y1 = (long) dt + dh;
	long xe = (long) dl + (long) ceilf((img->width - sl) * ratio);
	long ye = (long) dt + (long) ceilf((img->height - st) * ratio);
	x1 = x1 < bw ? x1 : bw;
	x1 = x1 < xe ? x1 : xe;
	y1 = y1 < bh ? y1 : bh;
	y1 = y1 < ye ? y1 : ye;
	if (sl < 0 || st < 0 || sl >= img->width || st >= img->height || x1 <= x0 || y1 <= y0) {
		pthread_mutex_unlock(&lock);
		return rIMAGE_DRAWIMAGE_OUTOFRANGE;
	}
	jint w = x1 - x0, h = y1 - y0;
	jintArray pixels = (*env)->NewIntArray(env, w * h);
	jint *base = pixels ? (*env)->GetPrimitiveArrayCritical(env, pixels, NULL) : NULL, *p = base;
	if (!base) {
		pthread_mutex_unlock(&lock);
		(*env)->ExceptionClear(env);
		return rNOT_ENOUGH_MEMORY;
	}
	for (jint y = 0; y < h; y++) {
		int sy = st + (int) ((y0 + y - dt) / ratio);
		const unsigned char *row = img->rgb + (size_t) (sy < img->height ? sy : img->height - 1) * img->width * 3;
		for (jint x = 0; x < w; x++) {
			int sx = sl + (int) ((x0 + x - dl) / ratio);
			const unsigned char *px = row + (sx < img->width ? sx : img->width - 1) * 3;
			*p++ = (jint) (0xff000000u | px[0] << 16 | px[1] << 8 | px[2]);
		}
	}
	(*env)->ReleasePrimitiveArrayCritical(env, pixels, base, 0);
	pthread_mutex_unlock(&lock);
	(*env)->CallVoidMethod(env, bitmap, set_pixels, pixels, 0, w, (jint) x0, (jint) y0, w, h);
	(*env)->DeleteLocalRef(env, pixels);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return rFAILURE;
	}
	return rSUCCESS;
}

/* Slots are allocated as images are loaded, so the page size hint needs no set-up. */
JNIEXPORT jint JNICALL Java_com_solderel_imageutils_libjpegutils_init_1jpegengine(JNIEnv *env, jclass cls,
		jint width, jint height) {
	return rSUCCESS;
}

JNIEXPORT void JNICALL Java_com_solderel_imageutils_libjpegutils_uninit_1jpegengine(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	clear_slots();
	free(slots);
	slots = NULL;
	slot_count = 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_solderel_imageutils_libjpegutils_clearjpegs(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	clear_slots();
	pthread_mutex_unlock(&lock);
}

/* Decodes the file into slot imgID, replacing what it held; a failed load leaves the slot empty. */
JNIEXPORT jint JNICALL Java_com_solderel_imageutils_libjpegutils_loadjpegfile(JNIEnv *env, jclass cls,
		jstring jpegfile, jint imgID) {
	if (imgID < 0) {
		return rFAILURE;
	}
	if (!jpegfile) {
		return rIMAGE_NOTEXIST;
	}
	const char *path = (*env)->GetStringUTFChars(env, jpegfile, NULL);
	if (!path) {
		return rNOT_ENOUGH_MEMORY;
	}
	image_t *img = NULL;
	jint rc = decode(path, &img);
	(*env)->ReleaseStringUTFChars(env, jpegfile, path);
	pthread_mutex_lock(&lock);
	if (imgID >= slot_count) {
		image_t **grown = realloc(slots, sizeof(image_t *) * (imgID + 1));
		if (!grown) {
			pthread_mutex_unlock(&lock);
			free_image(img);
			return rNOT_ENOUGH_MEMORY;
		}
		for (int i = slot_count; i <= imgID; i++) {
			grown[i] = NULL;
		}
		slots = grown;
		slot_count = imgID + 1;
	}
	free_image(slots[imgID]);
	slots[imgID] = img;
	pthread_mutex_unlock(&lock);
	return rc;
}

/* {width, height} of the image in slot imgID, or null when the slot is empty. */
JNIEXPORT jintArray JNICALL Java_com_solderel_imageutils_libjpegutils_getjpegsize(JNIEnv *env, jclass cls,
		jint imgID) {
	pthread_mutex_lock(&lock);
	image_t *img = slot(imgID);
	jint size[2] = { img ? img->width : 0, img ? img->height : 0 };
	pthread_mutex_unlock(&lock);
	if (!img) {
		return NULL;
	}
	jintArray result = (*env)->NewIntArray(env, 2);
	if (result) {
		(*env)->SetIntArrayRegion(env, result, 0, 2, size);
	}
	return result;
}

/* Draws the whole image at the bitmap's top left corner, unscaled and clipped to the bitmap. */
JNIEXPORT jint JNICALL Java_com_solderel_imageutils_libjpegutils_drawjpeg(JNIEnv *env, jclass cls,
		jint imgID, jobject bitmap) {
	return blit(env, imgID, bitmap, 0, 0, INT_MAX, INT_MAX, 0, 0, 1.0f);
}

JNIEXPORT jint JNICALL Java_com_solderel_imageutils_libjpegutils_jpegbitblt(JNIEnv *env, jclass cls,
		jint imgID, jobject dest_bitmap, jint dest_left, jint dest_top, jint dest_canvas_width,
		jint dest_canvas_height, jint src_left, jint src_top, jfloat ratio) {
	return blit(env, imgID, dest_bitmap, dest_left, dest_top, dest_canvas_width, dest_canvas_height,
			src_left, src_top, ratio);
}

JNIEXPORT jint JNICALL Java_com_solderel_imageutils_libjpegutils_freejpeg(JNIEnv *env, jclass cls, jint imgID) {
	pthread_mutex_lock(&lock);
	image_t *img = slot(imgID);
	if (img) {
		slots[imgID] = NULL;
	}
	pthread_mutex_unlock(&lock);
	free_image(img);
	return img ? rSUCCESS : rIMAGE_NOTEXIST;
}
