/*
 * The native part of BarcodeView (ui/view/BarcodeView.java): encodeEAN13 fills its 113 modules
 * with the EAN-13 pattern of a 13-digit code. Modules: 9 quiet, start guard 101 (9-11), six left
 * digits of 7 (12-53), centre guard 01010 (54-58), six right digits (59-100), end guard 101
 * (101-103), 9 quiet.
 */
#include <jni.h>

/* L codes (odd parity) of the digits 0-9, the first module in the top bit of 7. */
static const int L_CODES[10] = { 0x0D, 0x19, 0x13, 0x3D, 0x23, 0x31, 0x2F, 0x3B, 0x37, 0x0B };

/* For each first digit, which left digits take G codes (even parity); the top bit of 6 is the first. */
static const int G_DIGITS[10] = { 0x00, 0x0B, 0x0D, 0x0E, 0x13, 0x19, 0x1C, 0x15, 0x16, 0x1A };

#define QUIET_ZONE 9

/* Writes count modules of pattern, top bit first, from pos; returns the position after them. */
static int put_modules(jboolean *modules, int pos, int pattern, int count)
{
    int bit;
    for (bit = count - 1; bit >= 0; bit--) {
        modules[pos++] = (pattern >> bit) & 1 ? JNI_TRUE : JNI_FALSE;
    }
    return pos;
}

/* The R code is the L code inverted. */
static int r_code(int digit)
{
    return ~L_CODES[digit] & 0x7F;
}

/* The G code is the R code read backwards. */
static int g_code(int digit)
{
    int r = r_code(digit), g = 0, bit;
    for (bit = 0; bit < 7; bit++) {
        g = (g << 1) | ((r >> bit) & 1);
    }
    return g;
}

JNIEXPORT void JNICALL Java_dk_tallazo_coop_generic_ui_view_BarcodeView_encodeEAN13(JNIEnv *env, jobject view,
        jstring code, jbooleanArray barcode)
{
    const char *digits = (*env)->GetStringUTFChars(env, code, NULL);
    jsize length = (*env)->GetArrayLength(env, barcode);
    jboolean *modules = (*env)->GetBooleanArrayElements(env, barcode, NULL);
    int first = digits[0] - '0', pos, i;

    for (i = 0; i < length; i++) {
        modules[i] = JNI_FALSE;
    }
    pos = put_modules(modules, QUIET_ZONE, 0x5, 3);
    for (i = 1; i <= 6; i++) {
        int digit = digits[i] - '0';
        pos = put_modules(modules, pos, (G_DIGITS[first] >> (6 - i)) & 1 ? g_code(digit) : L_CODES[digit], 7);
    }
    pos = put_modules(modules, pos, 0x0A, 5);
    for (i = 7; i <= 12; i++) {
        pos = put_modules(modules, pos, r_code(digits[i] - '0'), 7);
    }
    put_modules(modules, pos, 0x5, 3);

    (*env)->ReleaseBooleanArrayElements(env, barcode, modules, 0);
    (*env)->ReleaseStringUTFChars(env, code, digits);
}
