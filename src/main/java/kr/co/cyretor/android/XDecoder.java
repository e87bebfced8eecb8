/*
 * Declares static native methods that pass a channel number, a byte buffer with its size and an
 * int array to a loaded native library.
 */
package kr.co.cyretor.android;

public final class XDecoder {
	 
	public native static int decode_h264(int chan, byte[] buf, int size, int bmp[], int split);
	public native static int decode(int chan, byte[] buf, int size, int bmp[], int split);
	public native static int init(int decoder, int ropt);
	public native static int clean();
	public native static int setContrast(int chan, int value, int get);
	public native static int setBrightness(int chan, int value, int get);
	static {
		// Runs when the class is first used, so the library is bound before any native method
		// runs; a failed load throws UnsatisfiedLinkError.
		System.loadLibrary("SecubeDecoder");
	}
}
