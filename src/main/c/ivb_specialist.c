/*
 * JNI bridge for NativeLocalSpecialistEngine.evaluateNative(source, request).
 * Each call builds a fresh Duktape heap, runs the script bundle, hands the request JSON to the
 * global ivbDispatch(text) defined by runtime.js, and returns its UTF-8 JSON answer.
 * Any engine error becomes {"ok":false,"error":"<message>"}. Nothing outlives the call.
 */
#include <jni.h>
#include <duktape.h>

struct job {
    JNIEnv *env;
    jbyteArray source;
    jbyteArray request;
};

/* Replaces the value on top of the stack with the result of new codec().method(value). */
static void convert(duk_context *ctx, const char *codec, const char *method) {
    duk_get_global_string(ctx, codec);
    duk_new(ctx, 0);
    duk_push_string(ctx, method);
    duk_dup(ctx, -3);
    duk_call_prop(ctx, -3, 1);
    duk_replace(ctx, -3);
    duk_pop(ctx);
}

/* Pushes the bytes of a Java array as a string decoded from UTF-8. */
static void push_text(duk_context *ctx, JNIEnv *env, jbyteArray array) {
    jsize length = (*env)->GetArrayLength(env, array);
    void *buffer = duk_push_fixed_buffer(ctx, (duk_size_t) length);
    (*env)->GetByteArrayRegion(env, array, 0, length, (jbyte *) buffer);
    convert(ctx, "TextDecoder", "decode");
}

/* Replaces the string on top of the stack with its UTF-8 bytes. */
static void to_utf8(duk_context *ctx) {
    convert(ctx, "TextEncoder", "encode");
}

static duk_ret_t run(duk_context *ctx, void *udata) {
    struct job *job = (struct job *) udata;
    if (job->source == NULL || job->request == NULL) {
        return duk_error(ctx, DUK_ERR_ERROR, "Specialist request is missing");
    }
    push_text(ctx, job->env, job->source);
    duk_push_string(ctx, "specialist.js");
    duk_compile(ctx, 0);
    duk_call(ctx, 0);
    duk_pop(ctx);
    if (!duk_get_global_string(ctx, "ivbDispatch") || !duk_is_function(ctx, -1)) {
        return duk_error(ctx, DUK_ERR_ERROR, "The specialist runtime is missing");
    }
    push_text(ctx, job->env, job->request);
    duk_call(ctx, 1);
    if (!duk_is_string(ctx, -1)) {
        return duk_error(ctx, DUK_ERR_ERROR, "The specialist runtime gave no answer");
    }
    to_utf8(ctx);
    return 1;
}

/* Turns the thrown value on top of the stack into an error envelope. */
static duk_ret_t fail(duk_context *ctx, void *udata) {
    (void) udata;
    if (duk_is_object(ctx, -1)) {
        duk_get_prop_string(ctx, -1, "message");
        if (!duk_is_string(ctx, -1) || duk_get_length(ctx, -1) == 0) {
            duk_pop(ctx);
            duk_dup(ctx, -1);
        }
    } else {
        duk_dup(ctx, -1);
    }
    duk_to_string(ctx, -1);
    duk_push_object(ctx);
    duk_push_false(ctx);
    duk_put_prop_string(ctx, -2, "ok");
    duk_swap(ctx, -2, -1);
    duk_put_prop_string(ctx, -2, "error");
    duk_json_encode(ctx, -1);
    to_utf8(ctx);
    return 1;
}

JNIEXPORT jbyteArray JNICALL
Java_com_welriro_nativeapp_NativeLocalSpecialistEngine_evaluateNative(
    JNIEnv *env, jobject self, jbyteArray source, jbyteArray request) {
    static const char fallback[] = "{\"ok\":false,\"error\":\"The specialist engine failed\"}";
    struct job job = { env, source, request };
    const void *bytes = fallback;
    duk_size_t size = sizeof(fallback) - 1;
    jbyteArray answer;
    (void) self;

    duk_context *ctx = duk_create_heap_default();
    if (ctx != NULL) {
        if (duk_safe_call(ctx, run, &job, 0, 1) != DUK_EXEC_SUCCESS) {
            if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
            if (duk_safe_call(ctx, fail, NULL, 1, 1) != DUK_EXEC_SUCCESS) duk_pop(ctx);
        }
        if (duk_is_buffer_data(ctx, -1)) bytes = duk_get_buffer_data(ctx, -1, &size);
    }
    answer = (*env)->NewByteArray(env, (jsize) size);
    if (answer != NULL) (*env)->SetByteArrayRegion(env, answer, 0, (jsize) size, (const jbyte *) bytes);
    if (ctx != NULL) duk_destroy_heap(ctx);
    return answer;
}
