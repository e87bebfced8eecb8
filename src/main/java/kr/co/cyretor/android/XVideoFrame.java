package kr.co.cyretor.android;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * One video frame from the DVR. types 0x8000 marks playback, reqId names the playback request,
 * flags is 0 for a key frame and timestamp is a tick in ms. A 4-byte frame is a playback mark.
 */
public class XVideoFrame {
	int chanId;
	int types;
	int reqId;
	int flags;
	int timestamp;
	int size;
	ByteArrayOutputStream data;
	// The frame's time as the DVR sends it: yyyymmdd and hhmmss
	int date;
	int time;

	public Date getTimeStamp() {
		return toDate(date, time);
	}

	public static Date toDate(int yyyymmdd, int hhmmss) {
		return new GregorianCalendar(yyyymmdd / 10000, yyyymmdd / 100 % 100 - 1, yyyymmdd % 100,
				hhmmss / 10000, hhmmss / 100 % 100, hhmmss % 100).getTime();
	}
}
