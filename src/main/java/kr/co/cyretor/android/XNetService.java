package kr.co.cyretor.android;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;

/**
 * Client of the DVR protocol over TCP. Requests may come from any thread; replies are read on
 * one reader thread and handed to the delegate, which may be set to null to stop callbacks.
 *
 * Wire format: every packet is int code, int length, then length bytes of payload. Ints are
 * 4 bytes big-endian; str is a 2-byte length and modified UTF-8, as DataOutputStream.writeUTF.
 *
 * Client to DVR:
 *   1 login           str id, str pass
 *   2 model info      -
 *   3 camera info     -
 *   4 PTZ info        chan
 *   5 start live      mode, type (1 normal, 3 large picture), chanBits, fps
 *   6 stop live       chanBits
 *   7 playback info   -
 *   8 start playback  reqId, 2, yyyymmdd, hhmmss, chanBits, playType, speed
 *                     (playType 16 forward, 32 fast forward, 256 backward, 512 fast backward)
 *   9 playback data   count: above 0 the DVR sends on, 0 holds it (the client asks for 100
 *                     when its queue runs low and for 0 when it holds 100)
 *  10 stop playback   -
 *  11 alive           -
 *  12 PTZ control     chan, type (2 up, 3 down, 4 left, 5 right), speed 1..6
 * DVR to client:
 *   1 login ok        liveChanBits, ptzChanBits
 *   2 model info      modelId, maxChannel, vFormat, features (0x1000 playback, 0x40 HD)
 *   3 camera info     count, then count str names of channels 0, 1, ...
 *   4 PTZ info        chan, str model ("NONE" for none)
 *   7 playback info   first yyyymmdd, hhmmss, last yyyymmdd, hhmmss, status (0 ready,
 *                     1 another client plays back)
 *  20 video frame     chanId, types (0x8000 playback), reqId, flags (0 key frame),
 *                     timestamp (ms), yyyymmdd, hhmmss, then the H.264 access unit; in
 *                     playback a 4-byte frame is a mark (int little-endian, 2 at the end of
 *                     the recording) ending one step at that time
 *  99 close           str reason; then the DVR closes the connection (a refused login)
 */
public class XNetService implements Runnable {
	public XNetServiceDelegate delegate;
	Socket socket;
	DataInputStream in;
	DataOutputStream out;

	public XNetService(XNetServiceDelegate delegate) {
		this.delegate = delegate;
	}

	public void openConnection(String address, int port) {
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(address, port), 10000);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
		} catch (Exception ex) {
			closed(ex.getLocalizedMessage());
			return;
		}
		Thread reader = new Thread(this);
		reader.setDaemon(true);
		reader.start();
		XNetServiceDelegate d = delegate;
		if (d != null)
			d.hasConnectionOpened(this);
	}

	public void closeConnection() {
		try {
			socket.close();
		} catch (Exception ex) {
		}
	}

	private void closed(String message) {
		closeConnection();
		XNetServiceDelegate d = delegate;
		if (d != null)
			d.hasConnectionClosed(this, message);
	}

	public void run() {
		try {
			while (true) {
				int code = in.readInt();
				byte[] payload = new byte[in.readInt()];
				in.readFully(payload);
				DataInputStream p = new DataInputStream(new ByteArrayInputStream(payload));
				XNetServiceDelegate d = delegate;
				if (d == null)
					continue;
				d.didReceivePacket(this, payload.length);
				switch (code) {
				case 1:
					d.didReceiveSvcLevel(this, p.readInt(), p.readInt());
					break;
				case 2:
					d.didReceiveModelInfo(this, p.readInt(), p.readInt(), p.readInt(), p.readInt());
					break;
				case 3:
					Hashtable<String, String> names = new Hashtable<String, String>();
					for (int i = 0, n = p.readInt(); i < n; i++)
						names.put("" + i, p.readUTF());
					d.didReceiveCameraInfo(this, names);
					break;
				case 4:
					d.didReceivePtzInfo(this, p.readInt(), p.readUTF());
					break;
				case 7:
					d.didReceivePlaybackInfo(this, XVideoFrame.toDate(p.readInt(), p.readInt()),
							XVideoFrame.toDate(p.readInt(), p.readInt()), p.readInt());
					break;
				case 20:
					XVideoFrame f = new XVideoFrame();
					f.chanId = p.readInt();
					f.types = p.readInt();
					f.reqId = p.readInt();
					f.flags = p.readInt();
					f.timestamp = p.readInt();
					f.date = p.readInt();
					f.time = p.readInt();
					f.size = payload.length - 28;
					f.data = new ByteArrayOutputStream(f.size);
					f.data.write(payload, 28, f.size);
					d.didReceiveVideoFrame(this, f);
					break;
				case 99:
					closed(p.readUTF());
					return;
				}
			}
		} catch (IOException ex) {
			closed(ex.getLocalizedMessage());
		}
	}

	private synchronized void send(int code, int... values) throws IOException {
		out.writeInt(code);
		out.writeInt(values.length * 4);
		for (int v : values)
			out.writeInt(v);
		out.flush();
	}

	public synchronized void requestLogin(String id, String pass) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream p = new DataOutputStream(b);
		p.writeUTF(id);
		p.writeUTF(pass);
		out.writeInt(1);
		out.writeInt(b.size());
		b.writeTo(out);
		out.flush();
	}

	public void requestModelInfo() throws IOException {
		send(2);
	}

	public void requestCameraInfo() throws IOException {
		send(3);
	}

	public void requestPtzInfo(int chan) throws IOException {
		send(4, chan);
	}

	public void requestStartLive(int mode, int type, int chanBits, int fps) throws IOException {
		send(5, mode, type, chanBits, fps);
	}

	public void requestStopLive(int chanBits) throws IOException {
		send(6, chanBits);
	}

	public void requestPlaybackInfo() throws IOException {
		send(7);
	}

	public void requestStartPlayback(int reqId, int x, int date, int time, int chanBits,
			int playType, int speed) throws IOException {
		send(8, reqId, x, date, time, chanBits, playType, speed);
	}

	public void requestPlaybackData(int count) throws IOException {
		send(9, count);
	}

	public void requestStopPlayback() throws IOException {
		send(10);
	}

	public void sendAlive() throws IOException {
		send(11);
	}

	public void requestPtzControl(int chan, int type, int speed) throws IOException {
		send(12, chan, type, speed);
	}
}
