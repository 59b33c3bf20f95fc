/*
 * Stand-in for the proprietary native photo decoder libwltdecode that IDCReaderSDK loads (JNI).
 * It is no codec: wltInit remembers the folder; wltGetBMP writes zp.bmp there, a 102 x 126
 * 24-bit BMP whose grey levels are taken from the 1024 photo bytes in turn, and returns 1.
 * It returns -1 when not initialised, -2 for a photo that is not 1024 bytes, -3 when the file
 * can't be written. It checks no licence and reads neither base.dat nor license.lic.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define WIDTH 102
#define HEIGHT 126
#define WLT_SIZE 1024
#define ROW_SIZE ((WIDTH * 3 + 3) & ~3)

static char folder[4096];

static void put_le(unsigned char *p, unsigned int v, int n)
{
	for (int i = 0; i < n; i++)
		p[i] = (unsigned char)(v >> (8 * i));
}

JNIEXPORT jint JNICALL
Java_com_renrazo_android_IDCReader_IDCReaderSDK_wltInit(JNIEnv *env, jclass cls, jstring path)
{
	const char *p;

	if (path == NULL)
		return -1;
	p = (*env)->GetStringUTFChars(env, path, NULL);
	if (p == NULL)
		return -1;
	snprintf(folder, sizeof(folder), "%s", p);
	(*env)->ReleaseStringUTFChars(env, path, p);
	return 1;
}

JNIEXPORT jint JNICALL
Java_com_renrazo_android_IDCReader_IDCReaderSDK_wltGetBMP(JNIEnv *env, jclass cls, jbyteArray wlt, jbyteArray bmp)
{
	unsigned char photo[WLT_SIZE];
	unsigned char header[54] = {'B', 'M'};
	unsigned char row[ROW_SIZE];
	char file[sizeof(folder) + 8];
	FILE *f;

	if (folder[0] == '\0')
		return -1;
	if (wlt == NULL || (*env)->GetArrayLength(env, wlt) != WLT_SIZE)
		return -2;
	(*env)->GetByteArrayRegion(env, wlt, 0, WLT_SIZE, (jbyte *)photo);

	put_le(header + 2, 54 + ROW_SIZE * HEIGHT, 4); /* file size */
	put_le(header + 10, 54, 4);                    /* pixel data offset */
	put_le(header + 14, 40, 4);                    /* info header size */
	put_le(header + 18, WIDTH, 4);
	put_le(header + 22, HEIGHT, 4);                /* positive: bottom-up rows */
	put_le(header + 26, 1, 2);                     /* planes */
	put_le(header + 28, 24, 2);                    /* bits per pixel */
	put_le(header + 34, ROW_SIZE * HEIGHT, 4);     /* image size */

	snprintf(file, sizeof(file), "%s/zp.bmp", folder);
	f = fopen(file, "wb");
	if (f == NULL)
		return -3;
	fwrite(header, 1, sizeof(header), f);
	memset(row, 0, sizeof(row));
	for (int y = HEIGHT - 1; y >= 0; y--) {
		for (int x = 0; x < WIDTH; x++) {
			unsigned char grey = photo[(y * WIDTH + x) % WLT_SIZE];
			row[3 * x] = row[3 * x + 1] = row[3 * x + 2] = grey;
		}
		fwrite(row, 1, ROW_SIZE, f);
	}
	if (fclose(f) != 0)
		return -3;
	return 1;
}
