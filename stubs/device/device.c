/*
 * Stand-in for the controller device's JNI libraries /usr/pub/libjni.so and /usr/pub/libjnieec.so:
 * the native methods of MnetDriver, GUIDriver and SystemInfo. A plain stand-in, the device is not
 * rebuilt. Every answer is read from a settings file (key=value lines, # comments; see device.conf),
 * read again at each call: the file named by $APPORTION_DEVICE, else /usr/pub/device.conf.
 * Alarms (SetSystemInfo 10064) are printed and appended to $APPORTION_ALARM_LOG, else /usr/pub/alarm.log.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <sys/stat.h>

static const char *conf(void)
{
	const char *p = getenv("APPORTION_DEVICE");
	return p ? p : "/usr/pub/device.conf";
}

/* value of key into v[128]; 1 if the file has the key */
static int get(const char *key, char *v)
{
	char line[256];
	int found = 0;
	FILE *f = fopen(conf(), "r");
	if (!f)
		return 0;
	while (!found && fgets(line, sizeof line, f)) {
		char *k = line + strspn(line, " \t"), *e = strchr(k, '=');
		size_t n;
		if (*k == '#' || !e)
			continue;
		for (n = e - k; n && strchr(" \t", k[n - 1]); n--)
			;
		if (n != strlen(key) || strncmp(k, key, n))
			continue;
		e += 1 + strspn(e + 1, " \t");
		for (n = strlen(e); n && strchr(" \t\r\n", e[n - 1]); n--)
			;
		e[n] = 0;
		snprintf(v, 128, "%s", e);
		found = 1;
	}
	fclose(f);
	return found;
}

/* up to max numbers of key (separated by space . : ,) into o; -1 if the key is missing */
static int nums(const char *key, long *o, int max, int base)
{
	char v[128], *p = v, *end;
	int n = 0;
	if (!get(key, v))
		return -1;
	while (n < max) {
		p += strspn(p, " \t.:,");
		o[n] = strtol(p, &end, base);
		if (end == p)
			break;
		p = end;
		n++;
	}
	return n;
}

/* an event flag: its value once after each save of the file that has it set, else 0 */
static int event(const char *key, struct timespec *seen)
{
	long v = 0;
	struct stat st;
	if (nums(key, &v, 1, 10) < 1 || !v || stat(conf(), &st))
		return 0;
	if (st.st_mtim.tv_sec == seen->tv_sec && st.st_mtim.tv_nsec == seen->tv_nsec)
		return 0;
	*seen = st.st_mtim;
	return (int)v;
}

/* n bytes of b into the Java array from off, as far as it reaches */
static void put(JNIEnv *env, jbyteArray a, int off, const jbyte *b, int n)
{
	int len = (*env)->GetArrayLength(env, a) - off;
	if (n > len)
		n = len;
	if (n > 0)
		(*env)->SetByteArrayRegion(env, a, off, n, b);
}

/* system information by code: d = decimal numbers, x = hex numbers, s = characters (space-padded) */
static const struct { int code; const char *key; char kind; int n; } SYS[] = {
	{1, "MAC", 'x', 6}, {2, "SERIAL", 's', 9}, {3, "VERSION", 's', 7}, {4, "REGION", 'd', 1},
	{5, "TYPE", 'd', 1}, {6, "IP", 'd', 4}, {7, "MASK", 'd', 4}, {8, "GATEWAY", 'd', 4},
	{9, "SW", 'd', 1}, {11, "DB_VERSION", 's', 7}, {12, "MAC2", 'x', 6}, {13, "IP2", 'd', 4},
	{14, "MASK2", 'd', 4}, {15, "GATEWAY2", 'd', 4}, {16, "MODEL", 'd', 1}, {62, "APPORTION", 'd', 1},
};

static jint sysinfo(JNIEnv *env, jint code, jbyteArray buf)
{
	char v[128];
	long o[8];
	jbyte b[16];
	int i, j;
	for (i = 0; i < (int)(sizeof SYS / sizeof SYS[0]); i++) {
		if (SYS[i].code != code)
			continue;
		memset(b, SYS[i].kind == 's' ? ' ' : 0, sizeof b);
		if (SYS[i].kind == 's') {
			if (!get(SYS[i].key, v))
				return 0;
			memcpy(b, v, strlen(v) < (size_t)SYS[i].n ? strlen(v) : (size_t)SYS[i].n);
		} else {
			int n = nums(SYS[i].key, o, SYS[i].n, SYS[i].kind == 'x' ? 16 : 10);
			if (n < 0)
				return 0;
			for (j = 0; j < n; j++)
				b[j] = (jbyte)o[j];
		}
		put(env, buf, 0, b, SYS[i].n);
		return 1;
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_belvinor_apportion_system_SystemInfo_GetSystemInfo(JNIEnv *env, jclass c, jint code, jbyteArray buf)
{
	return sysinfo(env, code, buf);
}

JNIEXPORT jint JNICALL Java_belvinor_apportion_system_MnetDriver_GetSystemInfo(JNIEnv *env, jclass c, jint code, jbyteArray buf)
{
	static struct timespec seen;
	jbyte b[15] = {0};
	if (code != 10008)
		return sysinfo(env, code, buf);
	/* clock change tag: [0] 1 = changed, [1..7] new time (year high, low, month, day, hour, minute, second) */
	if (event("CLOCK_CHANGE", &seen)) {
		time_t t = time(NULL);
		struct tm *tm = localtime(&t);
		int y = tm->tm_year + 1900;
		jbyte now[7] = {y >> 8, y & 0xff, tm->tm_mon + 1, tm->tm_mday, tm->tm_hour, tm->tm_min, tm->tm_sec};
		b[0] = 1;
		memcpy(b + 1, now, 7);
	}
	put(env, buf, 0, b, 15);
	return 1;
}

JNIEXPORT jint JNICALL Java_belvinor_apportion_system_MnetDriver_SetSystemInfo(JNIEnv *env, jclass c, jint code, jbyteArray buf)
{
	jbyte a[7] = {0};
	char line[128];
	const char *p = getenv("APPORTION_ALARM_LOG");
	time_t t = time(NULL);
	FILE *f;
	if (code != 10064)
		return 0;
	/* alarm: code as 4 decimal digits, ae number, unit number, 1 occurred / 0 recovered */
	(*env)->GetByteArrayRegion(env, buf, 0, 7, a);
	strftime(line, 32, "%Y-%m-%d %H:%M:%S", localtime(&t));
	snprintf(line + strlen(line), 96, " alarm %d%d%d%d ae=%d unit=%d %s\n", a[0], a[1], a[2], a[3],
			a[4], a[5], a[6] ? "occurred" : "recovered");
	printf("[device] %s", line);
	fflush(stdout);
	if ((f = fopen(p ? p : "/usr/pub/alarm.log", "a"))) {
		fputs(line, f);
		fclose(f);
	}
	return 1;
}

/* (aeSubNo, code, buf), as every caller passes them: 1 IP at [2..5], 2 [0] 0 = starting, 5 [0] 1 = ECL error */
JNIEXPORT jint JNICALL Java_belvinor_apportion_system_MnetDriver_GetAESystemInfo(JNIEnv *env, jclass c, jint sub, jint code, jbyteArray buf)
{
	char k[32];
	long o[4] = {0};
	jbyte b[4] = {0};
	int i;
	if (code == 1) {
		snprintf(k, sizeof k, "EC%d_IP", sub);
		nums(k, o, 4, 10);
		for (i = 0; i < 4; i++)
			b[i] = (jbyte)o[i];
		put(env, buf, 2, b, 4);
	} else if (code == 2) {
		snprintf(k, sizeof k, "EC%d_STARTING", sub);
		nums(k, o, 1, 10);
		b[0] = !o[0];
		put(env, buf, 0, b, 1);
	} else if (code == 5) {
		snprintf(k, sizeof k, "EC%d_ECL_ERROR", sub);
		nums(k, o, 1, 10);
		b[0] = (jbyte)o[0];
		put(env, buf, 0, b, 1);
	} else
		return 0;
	return 1;
}

/* M-NET unit at addr (callers pass ec 0): 4 model; 30 count units at [0], [3], [6], [9];
 * 36-39 daily and 72-75 half-hour readings of counts 1-4: date (and time), then 5 counts high byte first */
JNIEXPORT jint JNICALL Java_belvinor_apportion_system_MnetDriver_GetUnitInfo(JNIEnv *env, jclass c, jint ec, jint addr, jint code, jbyteArray buf)
{
	char k[32];
	long o[5] = {0};
	jbyte b[25] = {0};
	int i, off;
	time_t t = time(NULL);
	struct tm *tm = localtime(&t);
	if (code == 4) {
		snprintf(k, sizeof k, "UNIT_%d", addr);
		if (nums(k, o, 1, 10) < 1)
			return 0;
		b[0] = (jbyte)o[0];
		put(env, buf, 0, b, 1);
		return 1;
	}
	if (code == 30) {
		snprintf(k, sizeof k, "METER_%d_UNIT", addr);
		if (nums(k, o, 4, 10) < 1)
			return 0;
		for (i = 0; i < 4; i++)
			b[i * 3] = (jbyte)o[i];
		put(env, buf, 0, b, 12);
		return 1;
	}
	if ((code < 36 || code > 39) && (code < 72 || code > 75))
		return 0;
	snprintf(k, sizeof k, "METER_%d_%d", addr, code < 72 ? code - 35 : code - 71);
	if (nums(k, o, 5, 10) < 1)
		return 0;
	b[0] = tm->tm_year - 100;
	b[1] = tm->tm_mon + 1;
	b[2] = tm->tm_mday;
	b[3] = tm->tm_hour;
	b[4] = tm->tm_min - tm->tm_min % 30;
	off = code < 72 ? 3 : 5;
	for (i = 0; i < 20; i++)
		b[off + i] = (jbyte)(o[i / 4] >> (24 - i % 4 * 8));
	put(env, buf, 0, b, off + 20);
	return 1;
}

/* GUI update of type 0-4: [0] 0x1D (apportion), [1] 1 App_ENE_BLK / 2 App_ENE_BLK_AREA changed; else 0 */
JNIEXPORT jint JNICALL Java_belvinor_apportion_system_GUIDriver_getUpdateInfo(JNIEnv *env, jclass c, jint type, jbyteArray buf)
{
	static struct timespec seen;
	jbyte b[8] = {0};
	int u = event("ENE_BLK_UPDATE", &seen);
	if (u) {
		b[0] = 0x1D;
		b[1] = (jbyte)u;
	}
	put(env, buf, 0, b, 8);
	return 1;
}
