/*
 * Stand-in for the native decoder library "SecubeDecoder" behind XDecoder: JNI that hands H.264
 * to Debian's libavcodec, one decoder per channel, and writes ARGB pixels for LiveView.
 * Brightness and contrast are -100..100 per channel and apply to later pictures of that channel.
 */
#include <jni.h>
#include <string.h>
#include <libavcodec/avcodec.h>

#define CHANNELS 16

static AVCodecContext *ctx[CHANNELS];
static AVFrame *frame;
static AVPacket *pkt;
static int brightness[CHANNELS], contrast[CHANNELS];

static int clamp(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }

JNIEXPORT jint JNICALL Java_kr_co_cyretor_android_XDecoder_decode_1h264(JNIEnv *env, jclass cls,
		jint chan, jbyteArray buf, jint size, jintArray bmp, jint split)
{
	if (chan < 0 || chan >= CHANNELS || size <= 0)
		return 0;
	if (!ctx[chan]) {
		ctx[chan] = avcodec_alloc_context3(avcodec_find_decoder(AV_CODEC_ID_H264));
		ctx[chan]->flags |= AV_CODEC_FLAG_LOW_DELAY;
		ctx[chan]->thread_count = 1;
		if (avcodec_open2(ctx[chan], NULL, NULL) < 0) {
			avcodec_free_context(&ctx[chan]);
			return 0;
		}
	}
	if (!frame) {
		frame = av_frame_alloc();
		pkt = av_packet_alloc();
	}
	if (av_new_packet(pkt, size) < 0)
		return 0;
	(*env)->GetByteArrayRegion(env, buf, 0, size, (jbyte *)pkt->data);
	int ret = avcodec_send_packet(ctx[chan], pkt);
	av_packet_unref(pkt);
	if (ret < 0 || avcodec_receive_frame(ctx[chan], frame) < 0)
		return 0;

	int w = frame->width, h = frame->height;
	if (h >= 1000 || w * h > (*env)->GetArrayLength(env, bmp)) {
		av_frame_unref(frame);
		return 0;
	}
	jint *out = (*env)->GetIntArrayElements(env, bmp, NULL);
	int b = brightness[chan], c = contrast[chan];
	for (int y = 0; y < h; y++) {
		const unsigned char *py = frame->data[0] + y * frame->linesize[0];
		const unsigned char *pu = frame->data[1] + (y / 2) * frame->linesize[1];
		const unsigned char *pv = frame->data[2] + (y / 2) * frame->linesize[2];
		for (int x = 0; x < w; x++) {
			int l = (py[x] - 128) * (100 + c) / 100 + 128 + b;
			int u = pu[x / 2] - 128, v = pv[x / 2] - 128;
			int r = clamp(l + (1402 * v) / 1000);
			int g = clamp(l - (344 * u + 714 * v) / 1000);
			int bl = clamp(l + (1772 * u) / 1000);
			out[y * w + x] = 0xff000000 | (r << 16) | (g << 8) | bl;
		}
	}
	(*env)->ReleaseIntArrayElements(env, bmp, out, 0);
	av_frame_unref(frame);
	return w * 1000 + h;
}

/* (chan, value, 0) stores the value; (chan, 0, 1) reads it back. */
static jint setting(int *values, jint chan, jint value, jint get)
{
	if (chan < 0 || chan >= CHANNELS)
		return 0;
	if (!get)
		values[chan] = value < -100 ? -100 : value > 100 ? 100 : value;
	return values[chan];
}

JNIEXPORT jint JNICALL Java_kr_co_cyretor_android_XDecoder_setBrightness(JNIEnv *env, jclass cls,
		jint chan, jint value, jint get)
{
	return setting(brightness, chan, value, get);
}

JNIEXPORT jint JNICALL Java_kr_co_cyretor_android_XDecoder_setContrast(JNIEnv *env, jclass cls,
		jint chan, jint value, jint get)
{
	return setting(contrast, chan, value, get);
}

JNIEXPORT jint JNICALL Java_kr_co_cyretor_android_XDecoder_clean(JNIEnv *env, jclass cls)
{
	for (int i = 0; i < CHANNELS; i++)
		avcodec_free_context(&ctx[i]);
	av_frame_free(&frame);
	av_packet_free(&pkt);
	return 0;
}
