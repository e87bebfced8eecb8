/*
 * Receives XNetService's connection events and the DVR's decoded replies. For every packet,
 * didReceivePacket gets the payload size before the typed callback for that code.
 * hasConnectionClosed gets either the reason from a close packet or an I/O error message.
 */
package kr.co.cyretor.android;

import java.util.Date;
import java.util.Hashtable;

/**
 * Callbacks of XNetService, called on its reader thread.
 */
public interface XNetServiceDelegate {
	void hasConnectionOpened(XNetService svc);
	void hasConnectionClosed(XNetService svc, String localizedMessage);
	void didReceivePacket(XNetService svc, int size);
	void didReceiveSvcLevel(XNetService svc, int liveChanBits, int ptzChanBits);
	void didReceiveAvailChannel(XNetService svc, int availChanBits);
	void didReceiveCameraInfo(XNetService svc, Hashtable<String, String> names);
	void didReceivePtzInfo(XNetService svc, int chanId, String ptzModel);
	void didReceiveModelInfo(XNetService svc, int modelId, int maxChannel, int vFormat, int dwFeature);
	void didReceiveVideoFrame(XNetService svc, XVideoFrame vFrame);
	void didDetectOldIDEModel(XNetService svc);
	void didReceivePlaybackInfo(XNetService svc, Date minDate, Date maxDate, int status);
}
