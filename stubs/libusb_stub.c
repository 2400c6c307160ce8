/*
 * STAND-IN, not libusb: a reader that plays the attached card reader, because no reader is
 * attached to these machines. Built as libusb-1.0.so.0 and loaded in place of the real libusb
 * through LD_LIBRARY_PATH by the tests and the example. It holds only the libusb functions that
 * the JNI library calls.
 *
 * It presents one reader with the VID and PID written in posconfig.json. Frames arrive in 64-byte
 * OUT reports (byte 0 a sequence number, bytes 1-63 the frame) and each whole frame is answered
 * with one response frame in the same report format; any other OUT report is queued back as it
 * is. IN transfers return the next queued report.
 */
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <libusb-1.0/libusb.h>

#define READER_VID 0x1209
#define READER_PID 0x0001
#define REPORT_LEN 64
#define MAX_FRAME (16 + 65535)

struct libusb_context {
	int unused;
};

struct libusb_device_handle {
	int unused;
};

struct report {
	struct report *next;
	unsigned char bytes[REPORT_LEN];
};

static const unsigned char HEADER[10] = { 'V', 'i', 'V', 'O', 't', 'e', 'c', 'h', '2', 0 };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t queued = PTHREAD_COND_INITIALIZER;
static struct report *queue_head, *queue_tail;
static struct libusb_device_handle reader;
static unsigned char frame[MAX_FRAME];
static int frame_len, frame_need;
static unsigned char serial[MAX_FRAME];
static int serial_len;

static unsigned int crc16(const unsigned char *buf, int count)
{
	unsigned int crc = 0xFFFF;
	int i, bit;

	for (i = 0; i < count; i++) {
		crc ^= buf[i] << 8;
		for (bit = 0; bit < 8; bit++)
			crc = (crc & 0x8000) ? ((crc << 1) ^ 0x1021) : (crc << 1);
	}
	return crc & 0xFFFF;
}

/* Called with the lock held. */
static void queue_report(const unsigned char *bytes)
{
	struct report *r = calloc(1, sizeof(*r));

	memcpy(r->bytes, bytes, REPORT_LEN);
	if (queue_tail == NULL)
		queue_head = r;
	else
		queue_tail->next = r;
	queue_tail = r;
	pthread_cond_broadcast(&queued);
}

/* Builds a response frame and queues it as reports numbered from 1. Called with the lock held. */
static void queue_frame(unsigned char command, unsigned char status, const unsigned char *data,
		int len)
{
	unsigned char *out = malloc(16 + len);
	unsigned char report[REPORT_LEN];
	unsigned int crc;
	int pos = 0, n;
	unsigned char index = 1;

	memcpy(out, HEADER, 10);
	out[10] = command;
	out[11] = status;
	out[12] = (unsigned char) (len >> 8);
	out[13] = (unsigned char) len;
	if (len > 0)
		memcpy(out + 14, data, len);
	crc = crc16(out, 14 + len);
	out[14 + len] = (unsigned char) crc;
	out[15 + len] = (unsigned char) (crc >> 8);
	while (pos < 16 + len) {
		memset(report, 0, REPORT_LEN);
		report[0] = index++;
		n = (16 + len - pos < REPORT_LEN - 1) ? 16 + len - pos : REPORT_LEN - 1;
		memcpy(report + 1, out + pos, n);
		pos += n;
		queue_report(report);
	}
	free(out);
}

/* Answers the whole frame in frame[]. Called with the lock held. */
static void answer_frame(void)
{
	unsigned char command = frame[10], sub = frame[11];
	const unsigned char *data = frame + 14;
	int len = frame_len - 16;
	unsigned int crc = crc16(frame, frame_len - 2);
	unsigned char *display;

	if (frame[frame_len - 2] != (crc & 0xFF) || frame[frame_len - 1] != (crc >> 8)) {
		queue_frame(command, 0x04, NULL, 0);
	} else if (command == 0x12 && sub == 0x02) {
		memcpy(serial, data, len);
		serial_len = len;
		queue_frame(command, 0x00, NULL, 0);
	} else if (command == 0x12 && sub == 0x01) {
		queue_frame(command, 0x00, serial, serial_len);
	} else if (command == 0x60 && sub >= 0x10 && sub <= 0x12) {
		/* display mode 03, no timeout, no language, the request's data, no backlight */
		display = calloc(1, 9 + len);
		display[0] = 0x03;
		display[5] = (unsigned char) len;
		display[6] = (unsigned char) (len >> 8);
		memcpy(display + 7, data, len);
		queue_frame(command, 0x63, NULL, 0);
		queue_frame(0x61, 0x01, display, 9 + len);
		queue_frame(0x60, 0x00, data, len);
		free(display);
	} else {
		queue_frame(command, 0x00, data, len);
	}
}

/* One OUT report: starts or continues a frame, or is queued back unchanged. */
static void receive_report(const unsigned char *bytes)
{
	int n;

	if (memcmp(bytes + 1, HEADER, 10) == 0) {
		frame_need = 16 + (bytes[13] << 8) + bytes[14];
		frame_len = 0;
	} else if (frame_len >= frame_need) {
		queue_report(bytes);
		return;
	}
	n = (frame_need - frame_len < REPORT_LEN - 1) ? frame_need - frame_len : REPORT_LEN - 1;
	memcpy(frame + frame_len, bytes + 1, n);
	frame_len += n;
	if (frame_len == frame_need)
		answer_frame();
}

int LIBUSB_CALL libusb_init(libusb_context **ctx)
{
	*ctx = calloc(1, sizeof(**ctx));
	return LIBUSB_SUCCESS;
}

void LIBUSB_CALL libusb_exit(libusb_context *ctx)
{
	free(ctx);
}

int LIBUSB_CALL libusb_set_option(libusb_context *ctx, enum libusb_option option, ...)
{
	return LIBUSB_SUCCESS;
}

/* Opening the reader starts with nothing queued and no frame under way. */
libusb_device_handle *LIBUSB_CALL libusb_open_device_with_vid_pid(libusb_context *ctx,
		uint16_t vendor_id, uint16_t product_id)
{
	struct report *r;

	if (vendor_id != READER_VID || product_id != READER_PID)
		return NULL;
	pthread_mutex_lock(&lock);
	while (queue_head != NULL) {
		r = queue_head;
		queue_head = r->next;
		free(r);
	}
	queue_tail = NULL;
	frame_len = frame_need = 0;
	pthread_mutex_unlock(&lock);
	return &reader;
}

int LIBUSB_CALL libusb_set_auto_detach_kernel_driver(libusb_device_handle *dev_handle,
		int enable)
{
	return LIBUSB_SUCCESS;
}

int LIBUSB_CALL libusb_claim_interface(libusb_device_handle *dev_handle, int interface_number)
{
	return LIBUSB_SUCCESS;
}

int LIBUSB_CALL libusb_release_interface(libusb_device_handle *dev_handle, int interface_number)
{
	return LIBUSB_SUCCESS;
}

void LIBUSB_CALL libusb_close(libusb_device_handle *dev_handle)
{
}

/* OUT takes one report; IN waits up to timeout ms (0: no limit) for the next queued report. */
int LIBUSB_CALL libusb_interrupt_transfer(libusb_device_handle *dev_handle,
		unsigned char endpoint, unsigned char *data, int length, int *actual_length,
		unsigned int timeout)
{
	struct timespec deadline;
	struct report *r;
	unsigned char bytes[REPORT_LEN] = { 0 };

	*actual_length = 0;
	pthread_mutex_lock(&lock);
	if ((endpoint & LIBUSB_ENDPOINT_IN) == 0) {
		memcpy(bytes, data, length < REPORT_LEN ? length : REPORT_LEN);
		receive_report(bytes);
		pthread_mutex_unlock(&lock);
		*actual_length = length;
		return LIBUSB_SUCCESS;
	}
	clock_gettime(CLOCK_REALTIME, &deadline);
	deadline.tv_sec += timeout / 1000;
	deadline.tv_nsec += (long) (timeout % 1000) * 1000000;
	if (deadline.tv_nsec >= 1000000000) {
		deadline.tv_sec++;
		deadline.tv_nsec -= 1000000000;
	}
	while (queue_head == NULL) {
		if (timeout == 0)
			pthread_cond_wait(&queued, &lock);
		else if (pthread_cond_timedwait(&queued, &lock, &deadline) != 0)
			break;
	}
	r = queue_head;
	if (r == NULL) {
		pthread_mutex_unlock(&lock);
		return LIBUSB_ERROR_TIMEOUT;
	}
	queue_head = r->next;
	if (queue_head == NULL)
		queue_tail = NULL;
	pthread_mutex_unlock(&lock);
	*actual_length = length < REPORT_LEN ? length : REPORT_LEN;
	memcpy(data, r->bytes, *actual_length);
	free(r);
	return LIBUSB_SUCCESS;
}

int LIBUSB_CALL libusb_control_transfer(libusb_device_handle *dev_handle,
		uint8_t request_type, uint8_t bRequest, uint16_t wValue, uint16_t wIndex,
		unsigned char *data, uint16_t wLength, unsigned int timeout)
{
	return wLength;
}
