/*
 * Native side of zallatia.pos.VivoDevice: the reader's USB HID interface through libusb-1.0,
 * with one libusb context for the whole process.
 */
#include <jni.h>
#include <stdint.h>
#include <libusb-1.0/libusb.h>

#define REPORT_LEN 64
#define IN_ENDPOINT 0x81
#define FRAME_OVERHEAD 16

static libusb_context *context = NULL;
static int context_users = 0;
static int log_level = 0;

static libusb_device_handle *to_handle(jlong device)
{
	return (libusb_device_handle *) (intptr_t) device;
}

JNIEXPORT void JNICALL Java_zallatia_pos_VivoDevice__1libpos_1set_1log(JNIEnv *env, jclass cls,
		jint level)
{
	log_level = level;
}

/* Returns 1 when the context exists, 0 when libusb could not create it. */
JNIEXPORT jint JNICALL Java_zallatia_pos_VivoDevice__1libpos_1init(JNIEnv *env, jclass cls)
{
	if (context == NULL && libusb_init(&context) != 0) {
		context = NULL;
		return 0;
	}
	libusb_set_option(context, LIBUSB_OPTION_LOG_LEVEL, log_level);
	context_users++;
	return 1;
}

/* The context is ended when the last Open that created or shared it exits. */
JNIEXPORT void JNICALL Java_zallatia_pos_VivoDevice__1libpos_1exit(JNIEnv *env, jclass cls,
		jint unused)
{
	if (context != NULL && --context_users == 0) {
		libusb_exit(context);
		context = NULL;
	}
}

/* Returns the handle of the device with claimed interface 0, or 0 when none opens. */
JNIEXPORT jlong JNICALL Java_zallatia_pos_VivoDevice__1libpos_1open_1device(JNIEnv *env,
		jclass cls, jint unused, jint vid, jint pid)
{
	libusb_device_handle *handle = libusb_open_device_with_vid_pid(context, (uint16_t) vid,
			(uint16_t) pid);
	if (handle == NULL)
		return 0;
	libusb_set_auto_detach_kernel_driver(handle, 1);
	if (libusb_claim_interface(handle, 0) != 0) {
		libusb_close(handle);
		return 0;
	}
	return (jlong) (intptr_t) handle;
}

JNIEXPORT void JNICALL Java_zallatia_pos_VivoDevice__1libpos_1close_1device(JNIEnv *env,
		jclass cls, jint unused, jlong device)
{
	libusb_release_interface(to_handle(device), 0);
	libusb_close(to_handle(device));
}

/*
 * Reads one response frame: each 64-byte report carries a sequence number and the next 63 bytes
 * of the frame. Returns the bytes copied into buf, the last report's padding included, or the
 * libusb error of the first report.
 */
JNIEXPORT jint JNICALL Java_zallatia_pos_VivoDevice__1libpos_1interrupt_1read(JNIEnv *env,
		jclass cls, jlong device, jbyteArray buf, jint length, jlong timeout)
{
	unsigned char report[REPORT_LEN];
	jint copied = 0, frame_len = length;
	int transferred, r, n;

	if (device == 0)
		return LIBUSB_ERROR_NO_DEVICE;
	while (copied < frame_len && copied < length) {
		transferred = 0;
		r = libusb_interrupt_transfer(to_handle(device), IN_ENDPOINT, report, REPORT_LEN,
				&transferred, (unsigned int) timeout);
		if (r < 0)
			return copied == 0 ? r : copied;
		n = transferred - 1;
		if (n <= 0)
			break;
		if (n > length - copied)
			n = length - copied;
		if (copied == 0 && n >= 14)
			frame_len = FRAME_OVERHEAD + (report[13] << 8) + report[14];
		(*env)->SetByteArrayRegion(env, buf, copied, n, (jbyte *) report + 1);
		copied += n;
	}
	return copied;
}

/* Stores the bytes moved in transferred[0] when the transfer succeeds; returns libusb's result. */
JNIEXPORT jint JNICALL Java_zallatia_pos_VivoDevice__1interrupt_1transfer(JNIEnv *env,
		jclass cls, jlong device, jbyte endpoint, jbyteArray data, jint length,
		jintArray transferred, jlong timeout)
{
	int moved = 0, r;
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);

	r = libusb_interrupt_transfer(to_handle(device), (unsigned char) endpoint,
			(unsigned char *) bytes, length, &moved, (unsigned int) timeout);
	(*env)->ReleaseByteArrayElements(env, data, bytes, 0);
	if (r == 0) {
		jint count = moved;
		(*env)->SetIntArrayRegion(env, transferred, 0, 1, &count);
	}
	return r;
}

JNIEXPORT jint JNICALL Java_zallatia_pos_VivoDevice__1control_1transfer(JNIEnv *env,
		jclass cls, jlong device, jbyte bmRequestType, jbyte bRequest, jint wValue,
		jint wIndex, jbyteArray data, jint wLength, jlong timeout)
{
	int r;
	jbyte *bytes = (data == NULL) ? NULL : (*env)->GetByteArrayElements(env, data, NULL);

	r = libusb_control_transfer(to_handle(device), (uint8_t) bmRequestType, (uint8_t) bRequest,
			(uint16_t) wValue, (uint16_t) wIndex, (unsigned char *) bytes, (uint16_t) wLength,
			(unsigned int) timeout);
	if (bytes != NULL)
		(*env)->ReleaseByteArrayElements(env, data, bytes, 0);
	return r;
}
