package kr.co.cyretor.android;

public final class XDecoder {
	 
	public native static int decode_h264(int dec, byte[] buf, int size, int bmp[], int bmpSize);
	public native static int decode(int dec, byte[] buf, int size, int bmp[], int bmpSize);
	public native static int init(int decoder, int ropt);
	public native static int clean();
	public native static int setContrast(int dec, int channelId, int value);
	public native static int setBrightness(int dec, int channelId, int value);
	static {
		// Loaded at class initialization; if the library is missing, every native call throws
		// UnsatisfiedLinkError.
		System.loadLibrary("SecubeDecoder");
	}
}
