// Stand-in for the DVR device, for tests and hand runs; see the class comment.
package dvr;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

/**
 * Stand-in for the DVR device: a plain TCP server on this machine that speaks XNetService's wire
 * format (see that class's comment), checks the login, answers from its settings, streams live
 * and recorded H.264 frames encoded with jcodec, and prints each PTZ move it gets. Each camera is
 * a plain picture of its own colour with a white square that moves with the time.
 *
 * Settings, as key=value arguments (defaults in brackets): port [7000, 0 for any free], id
 * [remote], pass [1111], model [161], channels [16], names [CAM1,CAM2,...], ptz [NONE,...],
 * playback [1, 0 turns the feature off], hd [0], from and to [the last hour], the recording
 * window as yyyyMMddHHmmss.
 */
public class StandInDvr implements Runnable {
	final Map<String, String> settings = new HashMap<String, String>();
	final ServerSocket server;
	public final int channels;
	long from, to;
	Session playbackOwner;

	// What the DVR saw, for tests
	public volatile int[] lastStartLive, lastStartPlayback, lastPtz;
	public volatile int liveStops, alives, closedConnections;

	public StandInDvr(String... args) throws Exception {
		for (String a : args)
			settings.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
		channels = num("channels", 16);
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		to = settings.containsKey("to") ? f.parse(get("to", "")).getTime() : System.currentTimeMillis() / 1000 * 1000;
		from = settings.containsKey("from") ? f.parse(get("from", "")).getTime() : to - 3600000;
		server = new ServerSocket(num("port", 7000), 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws Exception {
		StandInDvr dvr = new StandInDvr(args);
		System.out.println("Stand-in DVR on 127.0.0.1:" + dvr.port());
		dvr.run();
	}

	String get(String key, String def) {
		String v = settings.get(key);
		return v == null ? def : v;
	}

	int num(String key, int def) {
		return Integer.decode(get(key, "" + def));
	}

	String item(String key, int i, String def) {
		String[] list = get(key, "").split(",");
		return i < list.length && !list[i].isEmpty() ? list[i] : def;
	}

	public int port() {
		return server.getLocalPort();
	}

	public StandInDvr start() {
		Thread t = new Thread(this);
		t.setDaemon(true);
		t.start();
		return this;
	}

	public void close() throws IOException {
		server.close();
	}

	public void run() {
		try {
			while (true)
				new Session(server.accept());
		} catch (IOException e) {
		}
	}

	/** Camera ch's colour as 0xRRGGBB. */
	public static int color(int ch) {
		return Color.HSBtoRGB(ch / 16f, 1f, 0.8f) & 0xffffff;
	}

	static int date(long t) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
	}

	static int time(long t) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		return c.get(Calendar.HOUR_OF_DAY) * 10000 + c.get(Calendar.MINUTE) * 100 + c.get(Calendar.SECOND);
	}

	static long toMillis(int date, int time) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(date / 10000, date / 100 % 100 - 1, date % 100, time / 10000, time / 100 % 100, time % 100);
		return c.getTimeInMillis();
	}

	/** One camera's picture at time t, as one H.264 access unit. Type 3 asks for HD, 1280x720. */
	static byte[] picture(int ch, int type, long t) {
		return pictures.computeIfAbsent(ch * 100 + type * 10 + (int) (t / 1000 % 10), k -> encode(ch, type, t));
	}

	static final Map<Integer, byte[]> pictures = new ConcurrentHashMap<Integer, byte[]>();

	static byte[] encode(int ch, int type, long t) {
		int w = type == 3 ? 1280 : 352, h = type == 3 ? 720 : 240;
		Picture pic = Picture.create(w, h, ColorSpace.YUV420J);
		int rgb = color(ch), r = rgb >> 16, g = rgb >> 8 & 0xff, b = rgb & 0xff;
		Arrays.fill(pic.getPlaneData(0), (byte) ((299 * r + 587 * g + 114 * b) / 1000 - 128));
		Arrays.fill(pic.getPlaneData(1), (byte) ((-169 * r - 331 * g + 500 * b) / 1000));
		Arrays.fill(pic.getPlaneData(2), (byte) ((500 * r - 419 * g - 81 * b) / 1000));
		int x = (int) (t / 1000 % 10) * (w - 16) / 9;
		for (int y = 0; y < 16; y++) {
			Arrays.fill(pic.getPlaneData(0), y * w + x, y * w + x + 16, (byte) 127);
			Arrays.fill(pic.getPlaneData(1), y / 2 * w / 2 + x / 2, y / 2 * w / 2 + x / 2 + 8, (byte) 0);
			Arrays.fill(pic.getPlaneData(2), y / 2 * w / 2 + x / 2, y / 2 * w / 2 + x / 2 + 8, (byte) 0);
		}
		ByteBuffer out = H264Encoder.createH264Encoder().encodeIDRFrame(pic, ByteBuffer.allocate(w * h * 2));
		byte[] data = new byte[out.remaining()];
		out.get(data);
		return data;
	}

	/** One client connection: a reader of requests and a sender of frames. */
	class Session extends Thread {
		final Socket socket;
		final DataInputStream in;
		final DataOutputStream out;
		volatile int liveBits, liveType, liveFps;
		volatile int pbReqId, pbBits, pbType, pbSpeed, pbCount;
		volatile long pbTime = -1;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			setDaemon(true);
			start();
		}

		public void run() {
			Thread sender = null;
			try {
				if (in.readInt() != 1)
					return;
				in.readInt();
				if (!in.readUTF().equals(get("id", "remote")) | !in.readUTF().equals(get("pass", "1111"))) {
					send(99, "Login refused: wrong id or password");
					return;
				}
				send(1, 0xffff, 0xffff);
				sender = new Thread(this::stream);
				sender.setDaemon(true);
				sender.start();
				while (true)
					request(in.readInt(), new int[in.readInt() / 4]);
			} catch (IOException e) {
			} finally {
				synchronized (StandInDvr.this) {
					if (playbackOwner == this)
						playbackOwner = null;
				}
				try {
					socket.close();
				} catch (IOException e) {
				}
				if (sender != null)
					sender.interrupt();
				closedConnections++;
			}
		}

		void request(int code, int[] v) throws IOException {
			for (int i = 0; i < v.length; i++)
				v[i] = in.readInt();
			switch (code) {
			case 2:
				send(2, num("model", 161), channels, 0,
						(num("playback", 1) != 0 ? 0x1000 : 0) | (num("hd", 0) != 0 ? 0x40 : 0));
				break;
			case 3:
				Object[] names = new Object[channels + 1];
				names[0] = channels;
				for (int i = 0; i < channels; i++)
					names[i + 1] = item("names", i, "CAM" + (i + 1));
				send(3, names);
				break;
			case 4:
				send(4, v[0], item("ptz", v[0], "NONE"));
				break;
			case 5:
				lastStartLive = v;
				liveType = v[1];
				liveFps = Math.max(1, v[3]);
				liveBits = v[2] & ((1 << channels) - 1);
				break;
			case 6:
				liveBits &= ~v[0];
				liveStops++;
				break;
			case 7:
				synchronized (StandInDvr.this) {
					send(7, date(from), time(from), date(to), time(to),
							playbackOwner == null || playbackOwner == this ? 0 : 1);
				}
				break;
			case 8:
				lastStartPlayback = v;
				synchronized (StandInDvr.this) {
					if (playbackOwner != null && playbackOwner != this)
						break;
					playbackOwner = this;
				}
				synchronized (this) {
					pbReqId = v[0];
					pbBits = v[4] & ((1 << channels) - 1);
					pbType = v[5];
					pbSpeed = v[6];
					pbTime = Math.max(from, Math.min(to, toMillis(v[2], v[3])));
				}
				break;
			case 9:
				pbCount = v[0];
				break;
			case 10:
				pbTime = -1;
				synchronized (StandInDvr.this) {
					if (playbackOwner == this)
						playbackOwner = null;
				}
				break;
			case 11:
				alives++;
				break;
			case 12:
				lastPtz = v;
				System.out.println("PTZ move: channel " + v[0] + ", type " + v[1] + ", speed " + v[2]);
				break;
			}
		}

		/** Sends live frames at the requested fps, and recorded steps while playback may go on. */
		void stream() {
			try {
				while (true) {
					long now = System.currentTimeMillis();
					if (liveBits != 0) {
						for (int ch = 0; ch < channels; ch++)
							if ((liveBits & (1 << ch)) != 0)
								frame(ch, 0, 0, now, picture(ch, liveType, now));
						Thread.sleep(Math.max(1, 1000 / liveFps - (System.currentTimeMillis() - now)));
					} else if (pbTime >= 0 && pbCount > 0) {
						// A new request waits for the step, so each step is all of one request.
						synchronized (this) {
							long t = pbTime;
							int reqId = pbReqId;
							if (t < 0)
								continue;
							for (int ch = 0; ch < channels; ch++)
								if ((pbBits & (1 << ch)) != 0)
									frame(ch, 0x8000, reqId, t, picture(ch, num("hd", 0) != 0 ? 3 : 1, t));
							long step = 1000L * Math.max(1, pbSpeed) * ((pbType & 0xf00) != 0 ? -1 : 1);
							boolean end = t + step > to || t + step < from;
							frame(0, 0x8000, reqId, t, new byte[] {(byte) (end ? 2 : 0), 0, 0, 0});
							if (pbTime == t)
								pbTime = end ? -1 : t + step;
						}
					} else {
						Thread.sleep(20);
					}
				}
			} catch (Exception e) {
			}
		}

		void frame(int ch, int types, int reqId, long t, byte[] data) throws IOException {
			synchronized (out) {
				out.writeInt(20);
				out.writeInt(28 + data.length);
				for (int v : new int[] {ch, types, reqId, 0, (int) t, date(t), time(t)})
					out.writeInt(v);
				out.write(data);
				out.flush();
			}
		}

		void send(int code, Object... values) throws IOException {
			java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
			DataOutputStream p = new DataOutputStream(b);
			for (Object v : values) {
				if (v instanceof String)
					p.writeUTF((String) v);
				else
					p.writeInt((Integer) v);
			}
			synchronized (out) {
				out.writeInt(code);
				out.writeInt(b.size());
				b.writeTo(out);
				out.flush();
			}
		}
	}
}
