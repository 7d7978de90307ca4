/*
 * Stand-in for the native game library (not available here).
 *
 * It exports one JNI function for every native method the Java side declares. Each one logs its
 * name and arguments through android.util.Log (tag "NativeGame") and returns a plain value.
 * GameThread.runGame() drives the Java game loop (handleEvents, render) about 60 times a second
 * until CAndroidApplication.stop() is called.
 */
#define _POSIX_C_SOURCE 200809L

#include <jni.h>
#include <stdarg.h>
#include <stdatomic.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <sys/utsname.h>

#define LOG_TAG "NativeGame"

static jclass g_log_class;          /* android/util/Log, global ref taken in JNI_OnLoad */
static jmethodID g_log_i;           /* Log.i(String, String) */
static jmethodID g_to_string;       /* Object.toString() */

static atomic_int g_stopped;        /* set by CAndroidApplication.stop() */
static unsigned long g_draw_frames; /* appDraw calls, game thread only */

/* ---- growable text buffer ---- */

typedef struct {
	char *data;
	size_t len;
	size_t cap;
} Buf;

static void buf_add(Buf *b, const char *s, size_t n)
{
	if (b->len + n + 1 > b->cap) {
		size_t cap = b->cap ? b->cap : 128;
		while (b->len + n + 1 > cap)
			cap *= 2;
		char *data = realloc(b->data, cap);
		if (data == NULL)
			return;
		b->data = data;
		b->cap = cap;
	}
	memcpy(b->data + b->len, s, n);
	b->len += n;
	b->data[b->len] = '\0';
}

static void buf_str(Buf *b, const char *s)
{
	buf_add(b, s, strlen(s));
}

static void buf_fmt(Buf *b, const char *fmt, ...)
{
	char tmp[128];
	va_list ap;
	va_start(ap, fmt);
	int n = vsnprintf(tmp, sizeof tmp, fmt, ap);
	va_end(ap);
	if (n < 0)
		return;
	if ((size_t)n >= sizeof tmp)
		n = sizeof tmp - 1;
	buf_add(b, tmp, (size_t)n);
}

/* Whole numbers as "100.0" (like Java), others with the precision of their type. */
static void buf_real(Buf *b, double v, int is_float)
{
	char tmp[64];
	if (v == (double)(long long)v && v > -1e15 && v < 1e15)
		snprintf(tmp, sizeof tmp, "%.1f", v);
	else
		snprintf(tmp, sizeof tmp, "%.*g", is_float ? 7 : 15, v);
	buf_str(b, tmp);
}

static void buf_jstring(Buf *b, JNIEnv *env, jstring s)
{
	if (s == NULL) {
		buf_str(b, "null");
		return;
	}
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	if (chars == NULL) {
		(*env)->ExceptionClear(env);
		buf_str(b, "<unreadable>");
		return;
	}
	buf_str(b, "\"");
	buf_str(b, chars);
	buf_str(b, "\"");
	(*env)->ReleaseStringUTFChars(env, s, chars);
}

static void buf_object(Buf *b, JNIEnv *env, jobject o)
{
	if (o == NULL || g_to_string == NULL) {
		buf_str(b, "null");
		return;
	}
	jstring s = (jstring)(*env)->CallObjectMethod(env, o, g_to_string);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
		buf_str(b, "<toString failed>");
		return;
	}
	if (s == NULL) {
		buf_str(b, "null");
		return;
	}
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	if (chars != NULL) {
		buf_str(b, chars);
		(*env)->ReleaseStringUTFChars(env, s, chars);
	} else {
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, s);
}

/* Prints the first count entries of an int array, e.g. [10,20]. */
static void buf_ints(Buf *b, JNIEnv *env, jintArray a, jint count)
{
	if (a == NULL) {
		buf_str(b, "null");
		return;
	}
	jsize len = (*env)->GetArrayLength(env, a);
	jsize n = count < 0 ? 0 : (count > len ? len : count);
	buf_str(b, "[");
	if (n > 0) {
		jint *vals = malloc(sizeof(jint) * (size_t)n);
		if (vals != NULL) {
			(*env)->GetIntArrayRegion(env, a, 0, n, vals);
			for (jsize i = 0; i < n; i++)
				buf_fmt(b, i ? ",%d" : "%d", (int)vals[i]);
			free(vals);
		}
	}
	buf_str(b, "]");
}

/* ---- logging ---- */

static void log_text(JNIEnv *env, const char *text)
{
	if (g_log_class == NULL || g_log_i == NULL) {
		fprintf(stderr, "I/" LOG_TAG ": %s\n", text);
		return;
	}
	jstring tag = (*env)->NewStringUTF(env, LOG_TAG);
	jstring msg = (*env)->NewStringUTF(env, text);
	if (tag != NULL && msg != NULL)
		(*env)->CallStaticIntMethod(env, g_log_class, g_log_i, tag, msg);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	if (tag != NULL)
		(*env)->DeleteLocalRef(env, tag);
	if (msg != NULL)
		(*env)->DeleteLocalRef(env, msg);
}

/* Logs the buffer and frees it. */
static void log_buf(JNIEnv *env, Buf *b)
{
	log_text(env, b->data ? b->data : "");
	free(b->data);
	b->data = NULL;
	b->len = b->cap = 0;
}

static void log_fmt(JNIEnv *env, const char *fmt, ...)
{
	char tmp[256];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(tmp, sizeof tmp, fmt, ap);
	va_end(ap);
	log_text(env, tmp);
}

/* Logs name(arg, ...): types has one letter an argument, i int, f float, d double, z boolean,
 * s String, o any object, a int array printed for the last int argument's count. */
static void log_call(JNIEnv *env, const char *name, const char *types, ...)
{
	Buf b = { 0 };
	va_list ap;
	int count = 0;
	buf_str(&b, name);
	buf_str(&b, "(");
	va_start(ap, types);
	for (const char *t = types; *t; t++) {
		if (t != types)
			buf_str(&b, ", ");
		switch (*t) {
		case 'i':
			count = va_arg(ap, int);
			buf_fmt(&b, "%d", count);
			break;
		case 'f':
			buf_real(&b, va_arg(ap, double), 1);
			break;
		case 'd':
			buf_real(&b, va_arg(ap, double), 0);
			break;
		case 'z':
			buf_str(&b, va_arg(ap, int) ? "true" : "false");
			break;
		case 's':
			buf_jstring(&b, env, va_arg(ap, jstring));
			break;
		case 'o':
			buf_object(&b, env, va_arg(ap, jobject));
			break;
		case 'a':
			buf_ints(&b, env, va_arg(ap, jintArray), count);
			break;
		}
	}
	va_end(ap);
	buf_str(&b, ")");
	log_buf(env, &b);
}

/* ---- library load ---- */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	(void)reserved;
	JNIEnv *env;
	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;

	/* FindClass here uses the class loader of the class that called System.loadLibrary. */
	jclass log = (*env)->FindClass(env, "android/util/Log");
	if (log != NULL) {
		g_log_class = (jclass)(*env)->NewGlobalRef(env, log);
		g_log_i = (*env)->GetStaticMethodID(env, log,
				"i", "(Ljava/lang/String;Ljava/lang/String;)I");
		(*env)->DeleteLocalRef(env, log);
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		g_log_i = NULL;
	}

	jclass object = (*env)->FindClass(env, "java/lang/Object");
	if (object != NULL) {
		g_to_string = (*env)->GetMethodID(env, object, "toString", "()Ljava/lang/String;");
		(*env)->DeleteLocalRef(env, object);
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		g_to_string = NULL;
	}

	log_text(env, "library loaded");
	return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL JNI_OnUnload(JavaVM *vm, void *reserved)
{
	(void)reserved;
	JNIEnv *env;
	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) == JNI_OK && g_log_class != NULL)
		(*env)->DeleteGlobalRef(env, g_log_class);
	g_log_class = NULL;
	g_log_i = NULL;
	g_to_string = NULL;
}

/* ---- com.telvinix.sf.GameThread ---- */

static int call_void(JNIEnv *env, jobject obj, jmethodID m)
{
	(*env)->CallVoidMethod(env, obj, m);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
		return 0;
	}
	return 1;
}

JNIEXPORT void JNICALL
Java_com_telvinix_sf_GameThread_runGame(JNIEnv *env, jobject thiz)
{
	atomic_store(&g_stopped, 0);
	log_text(env, "runGame start");

	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID handle_events = (*env)->GetMethodID(env, cls, "handleEvents", "()V");
	jmethodID render = handle_events ? (*env)->GetMethodID(env, cls, "render", "()V") : NULL;
	(*env)->DeleteLocalRef(env, cls);
	if (handle_events == NULL || render == NULL) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
		log_text(env, "runGame end (0 frames): handleEvents/render not found");
		return;
	}

	unsigned long frames = 0;
	struct timespec frame_time = { 0, 16 * 1000 * 1000 };
	while (!atomic_load(&g_stopped)) {
		if (!call_void(env, thiz, handle_events))
			break;
		/* handleEvents calls stop() on this thread when an exit was requested. */
		if (atomic_load(&g_stopped))
			break;
		if (!call_void(env, thiz, render))
			break;
		frames++;
		nanosleep(&frame_time, NULL);
	}

	log_fmt(env, "runGame end (%lu frames)", frames);
}

/* ---- com.telvinix.sf.CAndroidApplication ---- */

JNIEXPORT void JNICALL
Java_com_telvinix_sf_CAndroidApplication_appDraw(JNIEnv *env, jclass cls)
{
	(void)cls;
	g_draw_frames++;
	if (g_draw_frames == 1 || g_draw_frames % 60 == 0)
		log_fmt(env, "appDraw frame %lu", g_draw_frames);
}

JNIEXPORT void JNICALL
Java_com_telvinix_sf_CAndroidApplication_onRenderRectChanged(JNIEnv *env, jclass cls,
		jint width, jint height)
{
	(void)cls;
	log_call(env, "onRenderRectChanged", "ii", width, height);
}

JNIEXPORT void JNICALL
Java_com_telvinix_sf_CAndroidApplication_UpdateOpenGlFramebufferBindings(JNIEnv *env, jclass cls)
{
	(void)cls;
	log_call(env, "UpdateOpenGlFramebufferBindings", "");
}

JNIEXPORT void JNICALL
Java_com_telvinix_sf_CAndroidApplication_resume(JNIEnv *env, jclass cls)
{
	(void)cls;
	log_call(env, "resume", "");
}

JNIEXPORT void JNICALL
Java_com_telvinix_sf_CAndroidApplication_pause(JNIEnv *env, jclass cls)
{
	(void)cls;
	log_call(env, "pause", "");
}

JNIEXPORT void JNICALL
Java_com_telvinix_sf_CAndroidApplication_stop(JNIEnv *env, jclass cls)
{
	(void)cls;
	log_text(env, "stop()");
	atomic_store(&g_stopped, 1);
}

JNIEXPORT void JNICALL
Java_com_telvinix_sf_CAndroidApplication_onChar(JNIEnv *env, jclass cls, jint ch)
{
	(void)cls;
	log_call(env, "onChar", "i", ch);
}

JNIEXPORT void JNICALL
Java_com_telvinix_sf_CAndroidApplication_onKeyDown(JNIEnv *env, jclass cls, jint keyCode)
{
	(void)cls;
	log_call(env, "onKeyDown", "i", keyCode);
}

JNIEXPORT void JNICALL
Java_com_telvinix_sf_CAndroidApplication_onKeyUp(JNIEnv *env, jclass cls, jint keyCode)
{
	(void)cls;
	log_call(env, "onKeyUp", "i", keyCode);
}

JNIEXPORT void JNICALL
Java_com_telvinix_sf_CAndroidApplication_onTextEdited(JNIEnv *env, jclass cls, jint symbol)
{
	(void)cls;
	log_call(env, "onTextEdited", "i", symbol);
}

JNIEXPORT void JNICALL
Java_com_telvinix_sf_CAndroidApplication_onTap(JNIEnv *env, jclass cls, jfloat x, jfloat y)
{
	(void)cls;
	log_call(env, "onTap", "ff", x, y);
}

JNIEXPORT void JNICALL
Java_com_telvinix_sf_CAndroidApplication_onDoubleTap(JNIEnv *env, jclass cls, jfloat x, jfloat y)
{
	(void)cls;
	log_call(env, "onDoubleTap", "ff", x, y);
}

JNIEXPORT void JNICALL
Java_com_telvinix_sf_CAndroidApplication_onDrag(JNIEnv *env, jclass cls,
		jfloat dragX, jfloat dragY, jint fingersCount, jint visualFeedbackFlag)
{
	(void)cls;
	log_call(env, "onDrag", "ffii", dragX, dragY, fingersCount, visualFeedbackFlag);
}

JNIEXPORT void JNICALL
Java_com_telvinix_sf_CAndroidApplication_onPinch(JNIEnv *env, jclass cls,
		jfloat scale, jfloat centerX, jfloat centerY, jfloat span, jint visualFeedbackFlag)
{
	(void)cls;
	log_call(env, "onPinch", "ffffi", scale, centerX, centerY, span, visualFeedbackFlag);
}

JNIEXPORT void JNICALL
Java_com_telvinix_sf_CAndroidApplication_onStickEvent(JNIEnv *env, jclass cls,
		jint stick, jfloat x, jfloat y)
{
	(void)cls;
	log_call(env, "onStickEvent", "iff", stick, x, y);
}

JNIEXPORT void JNICALL
Java_com_telvinix_sf_CAndroidApplication_onTouchBegin(JNIEnv *env, jclass cls, jint pointsCount,
		jintArray xArray, jintArray yArray, jint visualFeedbackFlag)
{
	(void)cls;
	log_call(env, "onTouchBegin", "iaai", pointsCount, xArray, yArray, visualFeedbackFlag);
}

JNIEXPORT void JNICALL
Java_com_telvinix_sf_CAndroidApplication_onTouchMove(JNIEnv *env, jclass cls, jint pointsCount,
		jintArray xArray, jintArray yArray, jint visualFeedbackFlag)
{
	(void)cls;
	log_call(env, "onTouchMove", "iaai", pointsCount, xArray, yArray, visualFeedbackFlag);
}

JNIEXPORT void JNICALL
Java_com_telvinix_sf_CAndroidApplication_onTouchEnd(JNIEnv *env, jclass cls, jint pointsCount,
		jintArray xArray, jintArray yArray, jint visualFeedbackFlag)
{
	(void)cls;
	log_call(env, "onTouchEnd", "iaai", pointsCount, xArray, yArray, visualFeedbackFlag);
}

JNIEXPORT jboolean JNICALL
Java_com_telvinix_sf_CAndroidApplication_isDebugAssembly(JNIEnv *env, jclass cls)
{
	(void)cls;
	log_text(env, "isDebugAssembly() -> false");
	return JNI_FALSE;
}

JNIEXPORT jstring JNICALL
Java_com_telvinix_sf_CAndroidApplication_getArchName(JNIEnv *env, jclass cls)
{
	(void)cls;
	struct utsname u;
	const char *arch = "unknown";
	if (uname(&u) == 0)
		arch = u.machine;
	log_fmt(env, "getArchName() -> \"%s\"", arch);
	return (*env)->NewStringUTF(env, arch);
}

/* ---- com.telvinix.twitter.TwitterWrapperCallback ---- */

JNIEXPORT void JNICALL
Java_com_telvinix_twitter_TwitterWrapperCallback_onTweet(JNIEnv *env, jclass cls,
		jint code, jstring id)
{
	(void)cls;
	log_call(env, "onTweet", "is", code, id);
}

/* ---- com.telvinix.appodeal.AppodealWrapper ---- */

JNIEXPORT void JNICALL
Java_com_telvinix_appodeal_AppodealWrapper_showRewardedVideoResult(JNIEnv *env, jclass cls,
		jstring id, jint returnCode)
{
	(void)cls;
	log_call(env, "showRewardedVideoResult", "si", id, returnCode);
}

/* ---- com.telvinix.facebook.FacebookWrapper ---- */

JNIEXPORT void JNICALL
Java_com_telvinix_facebook_FacebookWrapper_onFacebookFailSharing(JNIEnv *env, jclass cls,
		jint errorCode, jint requestCode, jstring telvinixId)
{
	(void)cls;
	log_call(env, "onFacebookFailSharing", "iis", errorCode, requestCode, telvinixId);
}

JNIEXPORT void JNICALL
Java_com_telvinix_facebook_FacebookWrapper_onFacebookSuccessSharing(JNIEnv *env, jclass cls,
		jint requestCode, jstring telvinixId)
{
	(void)cls;
	log_call(env, "onFacebookSuccessSharing", "is", requestCode, telvinixId);
}

/* ---- com.telvinix.offers.manager.OffersManager ---- */

JNIEXPORT void JNICALL
Java_com_telvinix_offers_manager_OffersManager_OnOfferInstalled(JNIEnv *env, jclass cls,
		jstring appId, jdouble quantity)
{
	(void)cls;
	log_call(env, "OnOfferInstalled", "sd", appId, quantity);
}

/* ---- com.telvinix.resourcesmanager.ResourcesManager ---- */

JNIEXPORT void JNICALL
Java_com_telvinix_resourcesmanager_ResourcesManager_setResourcesPaths(JNIEnv *env, jclass cls,
		jstring mainFilePath, jstring patchFilePath)
{
	(void)cls;
	log_call(env, "setResourcesPaths", "ss", mainFilePath, patchFilePath);
}

/* ---- com.telvinix.purchase.manager.PurchaseManager ---- */

JNIEXPORT void JNICALL
Java_com_telvinix_purchase_manager_PurchaseManager_OnCustomBillingResponse(JNIEnv *env,
		jclass cls, jobject params)
{
	(void)cls;
	Buf b = { 0 };
	buf_str(&b, "OnCustomBillingResponse(");
	buf_object(&b, env, params);
	buf_str(&b, ")");
	log_buf(env, &b);
}

JNIEXPORT void JNICALL
Java_com_telvinix_purchase_manager_PurchaseManager_OnSuccessfull(JNIEnv *env, jclass cls,
		jstring sku)
{
	(void)cls;
	log_call(env, "OnSuccessfull", "s", sku);
}

JNIEXPORT void JNICALL
Java_com_telvinix_purchase_manager_PurchaseManager_OnFail(JNIEnv *env, jclass cls,
		jstring sku, jint error)
{
	(void)cls;
	log_call(env, "OnFail", "si", sku, error);
}

JNIEXPORT void JNICALL
Java_com_telvinix_purchase_manager_PurchaseManager_OnAlreadyPurchased(JNIEnv *env, jclass cls,
		jstring sku)
{
	(void)cls;
	log_call(env, "OnAlreadyPurchased", "s", sku);
}

JNIEXPORT void JNICALL
Java_com_telvinix_purchase_manager_PurchaseManager_ResponseProductInfo(JNIEnv *env, jclass cls,
		jstring sku, jobject productInfo)
{
	(void)cls;
	log_call(env, "ResponseProductInfo", "so", sku, productInfo);
}

/* ---- com.telvinix.purchase.manager.AndroidPurchase ---- */

JNIEXPORT void JNICALL
Java_com_telvinix_purchase_manager_AndroidPurchase_nativeGoToShop(JNIEnv *env, jclass cls)
{
	(void)cls;
	log_call(env, "nativeGoToShop", "");
}

/* ---- com.telvinix.playservices.PlayServicesCallback ---- */

JNIEXPORT void JNICALL
Java_com_telvinix_playservices_PlayServicesCallback_OnSignInFailed(JNIEnv *env, jclass cls,
		jstring toolsId, jint error)
{
	(void)cls;
	log_call(env, "OnSignInFailed", "si", toolsId, error);
}

JNIEXPORT void JNICALL
Java_com_telvinix_playservices_PlayServicesCallback_OnSignInSucceeded(JNIEnv *env, jclass cls,
		jstring toolsId)
{
	(void)cls;
	log_call(env, "OnSignInSucceeded", "s", toolsId);
}

JNIEXPORT void JNICALL
Java_com_telvinix_playservices_PlayServicesCallback_OnSignOutSucceeded(JNIEnv *env, jclass cls,
		jstring toolsId)
{
	(void)cls;
	log_call(env, "OnSignOutSucceeded", "s", toolsId);
}

JNIEXPORT void JNICALL
Java_com_telvinix_playservices_PlayServicesCallback_OnGiftRequestHandled(JNIEnv *env, jclass cls,
		jstring toolsId, jstring requestId, jstring payload, jstring sender)
{
	(void)cls;
	log_call(env, "OnGiftRequestHandled", "ssss", toolsId, requestId, payload, sender);
}

JNIEXPORT void JNICALL
Java_com_telvinix_playservices_PlayServicesCallback_OnWishRequestHandled(JNIEnv *env, jclass cls,
		jstring toolsId, jstring requestId, jstring payload)
{
	(void)cls;
	log_call(env, "OnWishRequestHandled", "sss", toolsId, requestId, payload);
}

JNIEXPORT void JNICALL
Java_com_telvinix_playservices_PlayServicesCallback_OnRequestReceived(JNIEnv *env, jclass cls,
		jstring toolsId)
{
	(void)cls;
	log_call(env, "OnRequestReceived", "s", toolsId);
}

JNIEXPORT void JNICALL
Java_com_telvinix_playservices_PlayServicesCallback_OnQuestCompleted(JNIEnv *env, jclass cls,
		jstring toolsId, jstring questId, jstring milestoneId, jstring reward, jstring questName)
{
	(void)cls;
	log_call(env, "OnQuestCompleted", "sssss", toolsId, questId, milestoneId, reward, questName);
}

JNIEXPORT void JNICALL
Java_com_telvinix_playservices_PlayServicesCallback_OnGiftActionCompleted(JNIEnv *env, jclass cls,
		jstring toolsId, jstring payload, jboolean successfull)
{
	(void)cls;
	log_call(env, "OnGiftActionCompleted", "ssz", toolsId, payload, successfull);
}

JNIEXPORT void JNICALL
Java_com_telvinix_playservices_PlayServicesCallback_OnWishActionCompleted(JNIEnv *env, jclass cls,
		jstring toolsId, jstring payload, jboolean successfull)
{
	(void)cls;
	log_call(env, "OnWishActionCompleted", "ssz", toolsId, payload, successfull);
}

JNIEXPORT void JNICALL
Java_com_telvinix_playservices_PlayServicesCallback_OnCloudLoadSuccessful(JNIEnv *env, jclass cls,
		jstring toolsId)
{
	(void)cls;
	log_call(env, "OnCloudLoadSuccessful", "s", toolsId);
}

JNIEXPORT void JNICALL
Java_com_telvinix_playservices_PlayServicesCallback_OnCloudLoadFailed(JNIEnv *env, jclass cls,
		jstring toolsId)
{
	(void)cls;
	log_call(env, "OnCloudLoadFailed", "s", toolsId);
}

JNIEXPORT void JNICALL
Java_com_telvinix_playservices_PlayServicesCallback_OnCloudSaveSuccessful(JNIEnv *env, jclass cls,
		jstring toolsId)
{
	(void)cls;
	log_call(env, "OnCloudSaveSuccessful", "s", toolsId);
}

JNIEXPORT void JNICALL
Java_com_telvinix_playservices_PlayServicesCallback_OnCloudSaveFailed(JNIEnv *env, jclass cls,
		jstring toolsId)
{
	(void)cls;
	log_call(env, "OnCloudSaveFailed", "s", toolsId);
}
