/*
 * ProxyServer: a stand-in for the layout proxy server of the browser (not a rebuild of it).
 *
 * It listens on 127.0.0.1, reads the requests exactly as the client (Request.java) writes them,
 * fetches the addressed pages over HTTP from this machine, lays plain HTML out in lines for the
 * client's screen width and answers in the page stream format that Request.processStream reads
 * (see the README, section on the server). Every answer is computed from the fetched page.
 *
 * Frames, both ways: int session id, int body length, body encrypted with TEA (the key and rounds
 * of TeaCipher.java) in 8-byte blocks, zero padded.
 *
 * Start: java ProxyServer PORT [HOME_URL]     (port 0 = a free port; the bound port is printed)
 * From a test: ProxyServer p = new ProxyServer(0, home); int port = p.start(); ... p.stop();
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public final class ProxyServer
{
	private final int requestedPort;
	private final String home;
	private ServerSocket server;
	private final Map<Integer, Session> sessions = new HashMap<>();
	private int nextSession = 1;
	/** Every request text received, in order (for runs and tests to look at). */
	public final List<String> received = Collections.synchronizedList(new ArrayList<>());

	public ProxyServer(int port) { this(port, null); }

	public ProxyServer(int port, String homeUrl) { requestedPort = port; home = homeUrl; }

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		ProxyServer p = new ProxyServer(port, args.length > 1 ? args[1] : null);
		System.out.println("ProxyServer listening on 127.0.0.1:" + p.start());
		Thread.currentThread().join();   // the server threads are daemons
	}

	/** Binds and serves on a background thread; returns the bound port. */
	public synchronized int start() throws IOException
	{
		server = new ServerSocket();
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort));
		Thread t = new Thread(this::acceptLoop, "ProxyServer");
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	public static ProxyServer launch(int port, String homeUrl) throws IOException
	{
		ProxyServer p = new ProxyServer(port, homeUrl);
		p.start();
		return p;
	}

	public int getPort() { return server == null ? -1 : server.getLocalPort(); }

	public void stop() { try { server.close(); } catch (Exception ignored) { } }

	private void acceptLoop()
	{
		while (!server.isClosed())
		{
			try
			{
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s));
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e) { return; }
		}
	}

	private void serve(Socket s)
	{
		try (s; DataInputStream in = new DataInputStream(s.getInputStream()); DataOutputStream out = new DataOutputStream(s.getOutputStream()))
		{
			int id = in.readInt();
			int len = in.readInt();
			byte[] data = new byte[(len + 7) & ~7];
			in.readFully(data);
			byte[] body = Arrays.copyOf(tea(data, false), len);
			Session session;
			synchronized (sessions)
			{
				session = sessions.get(id);
				if (session == null)
				{
					id = nextSession++;
					session = new Session();
					sessions.put(id, session);
				}
			}
			byte[] answer;
			synchronized (session) { answer = session.handle(body); }
			out.writeInt(id);
			out.writeInt(answer.length);
			out.write(tea(answer, true));
			out.flush();
		}
		catch (Exception e)
		{
			System.err.println("ProxyServer: " + e);
		}
	}

	/** TEA in 8-byte blocks, as TeaCipher does it (little-endian words, key 01020304 05060708 x2). */
	static byte[] tea(byte[] in, boolean encrypt)
	{
		byte[] buf = Arrays.copyOf(in, (in.length + 7) & ~7);
		int k1 = 0x01020304, k2 = 0x05060708, k3 = 0x01020304, k4 = 0x05060708;
		for (int off = 0; off < buf.length; off += 8)
		{
			int v0 = word(buf, off), v1 = word(buf, off + 4);
			if (encrypt)
			{
				int sum = 0;
				for (int r = 0; r < 32; r++)
				{
					sum -= 0x61C88647;
					v0 += ((v1 << 4) + k1) ^ (v1 + sum) ^ ((v1 >>> 5) + k2);
					v1 += ((v0 << 4) + k3) ^ (v0 + sum) ^ ((v0 >>> 5) + k4);
				}
			}
			else
			{
				int sum = 0xC6EF3720;
				for (int r = 0; r < 32; r++)
				{
					v1 -= ((v0 << 4) + k3) ^ (v0 + sum) ^ ((v0 >>> 5) + k4);
					v0 -= ((v1 << 4) + k1) ^ (v1 + sum) ^ ((v1 >>> 5) + k2);
					sum += 0x61C88647;
				}
			}
			put(buf, off, v0);
			put(buf, off + 4, v1);
		}
		return buf;
	}

	private static int word(byte[] b, int o)
	{
		return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8 | (b[o + 2] & 0xFF) << 16 | (b[o + 3] & 0xFF) << 24;
	}

	private static void put(byte[] b, int o, int v)
	{
		b[o] = (byte)v; b[o + 1] = (byte)(v >>> 8); b[o + 2] = (byte)(v >>> 16); b[o + 3] = (byte)(v >>> 24);
	}

	// ---------------------------------------------------------------------------------------
	// A session: history, screen metrics and the layout of the page on the client
	// ---------------------------------------------------------------------------------------

	/** One page of the history: address and, for a form answer, the POST body. */
	record Visit(String url, String post) { }

	/** Something on the laid-out page that answers a click or takes a value. */
	static final class Spot
	{
		int x, y, w, h, id;
		String kind;          // link, submit, text, password, textarea, select, check, radio, hidden, file
		String name, value = "", href;
		boolean checked;
		List<String> optionValues = new ArrayList<>();
		int selected;
		Form form;
		boolean contains(int px, int py) { return px >= x && px < x + w && py >= y && py < y + h; }
	}

	static final class Form
	{
		String action, method = "get";
		List<Spot> fields = new ArrayList<>();
	}

	final class Session
	{
		int width = 176, height = 208, lineHeight = 15, charWidth = 7;
		final List<Visit> history = new ArrayList<>();
		int cur = -1;
		Layout layout;          // the page on the client
		String fontLevel = "";

		byte[] handle(byte[] body) throws IOException
		{
			String text = new String(body, StandardCharsets.ISO_8859_1);
			received.add(new String(body, StandardCharsets.UTF_8));
			String nav = null, arg = null;
			Spot field = null;
			boolean pageWanted = false, videoWanted = false;
			int mcId = 0;
			String upload = null;
			List<String> messages = new ArrayList<>();
			int pos = 0;
			while ((pos = text.indexOf('<', pos)) >= 0)
			{
				int nameEnd = pos + 1;
				while (nameEnd < text.length() && Character.isLetter(text.charAt(nameEnd)))
					nameEnd++;
				String name = text.substring(pos + 1, nameEnd);
				int end = text.indexOf(">\r\n", nameEnd);
				if (end < 0)
					end = Math.max(text.indexOf('>', nameEnd), nameEnd);
				String rest = text.substring(Math.min(nameEnd + 1, end), end);
				switch (name)
				{
				case "tf": // <tf,hexlen,value>
				{
					int comma = text.indexOf(',', nameEnd + 1);
					int n = Integer.parseInt(text.substring(nameEnd + 1, comma), 16);
					String value = utf8(text.substring(comma + 1, Math.min(text.length(), comma + 1 + utf8Length(text, comma + 1, n))));
					end = comma + 1 + utf8Length(text, comma + 1, n);
					if (field != null) field.value = value;
					pageWanted = true;
					break;
				}
				case "GS": // <GS id len text>
				{
					String[] p = rest.split(" ", 3);
					int n = Integer.parseInt(p[1]);
					int start = nameEnd + 1 + p[0].length() + 1 + p[1].length() + 1;
					end = start + utf8Length(text, start, n);
					nav = "url"; arg = utf8(text.substring(start, end));
					break;
				}
				case "url": nav = "url"; arg = utf8(text.substring(nameEnd + 1, end)); break;
				case "fi": field = layout == null ? null : layout.field(Integer.parseInt(rest.trim())); break;
				case "sc": if (field != null) { field.selected = Integer.parseInt(rest.trim()); field.checked = field.selected != 0; } break;
				case "SZ":
				{
					String[] p = rest.trim().split(" ");
					width = Integer.parseInt(p[0]); height = Integer.parseInt(p[1]);
					if (p.length > 3 && Integer.parseInt(p[2]) > 0) { lineHeight = Integer.parseInt(p[2]); charWidth = Integer.parseInt(p[3]); }
					break;
				}
				case "FB":
				{
					String[] p = rest.trim().split(" ");
					int i = Integer.parseInt(p[0]);
					// The client moved in its page cache: fields and presses refer to the page at i.
					if (i >= 0 && i < history.size() && i != cur) { cur = i; layout = load(history.get(cur)); }
					break;
				}
				case "HP": if (nav == null) { nav = "home"; } break;
				case "GB": nav = "back"; break;
				case "GF": nav = "forward"; break;
				case "RF": case "CN": case "ST": case "SR": case "DR": nav = nav == null ? "refresh" : nav; break;
				case "mc":
				{
					String[] p = rest.split(",");
					nav = "click"; arg = (Integer.parseInt(p[0].trim()) + Integer.parseInt(p[2].trim())) + "," + (Integer.parseInt(p[1].trim()) + Integer.parseInt(p[3].trim()));
					mcId = p.length > 4 ? parse(p[4], 0) : 0;
					break;
				}
				case "FN": { String[] p = rest.split(" ", 2); upload = utf8(p.length > 1 ? p[1] : "").replaceFirst("^/", ""); break; }
				case "FD": // <FD length bytes>
				{
					int sp = text.indexOf(' ', nameEnd + 1);
					long n = Long.parseLong(text.substring(nameEnd + 1, sp));
					end = (int)Math.min(text.length(), sp + 1 + n);
					// The file field (the id of the <mc> before it) shows what arrived; the page is laid out again.
					Spot f = layout == null ? null : layout.field(mcId);
					if (f == null && layout != null) f = layout.fileSpot;
					String got = (upload == null ? "file" : upload) + " (" + (end - sp - 1) + " bytes)";
					if (f != null && f.kind.equals("file")) { f.value = got; nav = "same"; }
					messages.add("FILE received " + got);
					break;
				}
				case "VP": case "UA":
				{
					int sp = text.indexOf(' ', nameEnd + 1);
					int n = Integer.parseInt(text.substring(nameEnd + 1, sp), name.equals("UA") ? 16 : 10);
					end = sp + 1 + n;
					break;
				}
				case "FZ": fontLevel = rest; break;
				case "QT": history.clear(); cur = -1; layout = null; return new byte[] { 'E' };
				case "KD": history.clear(); cur = -1; messages.add("DATA session history cleared"); break;
				case "EU": messages.add("TERM accept the terms of use to browse"); break;
				case "VW": videoWanted = true; break;
				default: break; // LN, LP, IQ, AR, FO, NT, GV ...: nothing to lay out
				}
				pos = end < 0 ? text.length() : end;
			}
			if (videoWanted && nav == null)
			{
				Layout v = videoView();
				if (v == null) messages.add("VIDE no video on this page");
				else { layout = v; nav = "video"; }
			}
			Visit target = null;
			if (nav != null)
			{
				switch (nav)
				{
				// An address to open (typed, bookmarked, a link's absolute href): without a scheme it is a host, not a path.
				case "url": target = new Visit(arg.trim().contains("://") ? arg.trim() : "http://" + arg.trim(), null); break;
				case "home": if (cur < 0 && home != null) target = new Visit(home, null); else nav = "refresh"; break;
				case "back": if (cur > 0) cur--; nav = "refresh"; break;
				case "forward": if (cur < history.size() - 1) cur++; nav = "refresh"; break;
				case "click": target = click(arg); if (target == null) nav = "refresh"; break;
				default: break;
				}
			}
			else if (pageWanted)
				nav = "same";
			// An address that is no page (load tells by its Content-Type): the page stays, and the
			// client is told to download it itself (a DOWN message: address, then request headers).
			Layout fetched = target == null ? null : load(target);
			if (fetched != null && fetched.download)
			{
				messages.add("DOWN " + fetched.url + (layout == null ? "" : "\nReferer: " + layout.url + "\r\n"));
				target = null;
				nav = null;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (String m : messages)
			{
				byte[] b = m.getBytes(StandardCharsets.UTF_8);
				out.writeByte('M'); out.writeShort(b.length); out.write(b);
			}
			if (target != null)
			{
				while (history.size() > cur + 1) history.remove(history.size() - 1);
				history.add(target);
				cur = history.size() - 1;
			}
			if (nav != null && cur >= 0)
			{
				if (nav.equals("same") && layout != null)
					layout = relayout(layout);
				else if (!nav.equals("video"))
					layout = fetched != null ? fetched : load(history.get(cur));
				layout.write(out, cur, history.size() - 1);
			}
			out.writeByte('E');
			return bytes.toByteArray();
		}

		/** The visit a click at page position x,y leads to, or null (the page stays). */
		private Visit click(String at)
		{
			if (layout == null) return null;
			String[] p = at.split(",");
			int x = Integer.parseInt(p[0]), y = Integer.parseInt(p[1]);
			for (Spot s : layout.spots)
			{
				if (!s.contains(x, y)) continue;
				if (s.kind.equals("link")) return new Visit(s.href, null);
				if (s.kind.equals("submit") && s.form != null) return submit(s);
				if (s.kind.equals("file")) layout.fileSpot = s;
			}
			return null;
		}

		private Visit submit(Spot button)
		{
			Form f = button.form;
			StringBuilder q = new StringBuilder();
			for (Spot s : f.fields)
			{
				String v = s.value;
				switch (s.kind)
				{
				case "check": case "radio": if (!s.checked) continue; break;
				case "select": v = s.optionValues.isEmpty() ? "" : s.optionValues.get(Math.min(s.selected, s.optionValues.size() - 1)); break;
				case "submit": if (s != button) continue; break;
				default: break;
				}
				if (s.name == null || s.name.isEmpty()) continue;
				if (q.length() > 0) q.append('&');
				q.append(URLEncoder.encode(s.name, StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(v == null ? "" : v, StandardCharsets.UTF_8));
			}
			String action = f.action == null || f.action.isEmpty() ? layout.url : resolve(f.action);
			if (f.method.equalsIgnoreCase("post")) return new Visit(action, q.toString());
			int hash = action.indexOf('#');
			if (hash >= 0) action = action.substring(0, hash);
			return new Visit(action + (action.contains("?") ? "&" : "?") + q, null);
		}

		private String resolve(String address)
		{
			address = address.trim();
			try
			{
				if (layout != null && layout.url != null)
					return new URL(new URL(layout.url), address).toString();
			}
			catch (MalformedURLException ignored) { }
			return address.contains("://") ? address : "http://" + address;
		}

		private Layout load(Visit v)
		{
			Layout l = new Layout(this, v.url());
			try
			{
				HttpURLConnection c = (HttpURLConnection)new URL(v.url()).openConnection();
				c.setConnectTimeout(5000);
				c.setReadTimeout(10000);
				if (v.post() != null)
				{
					c.setRequestMethod("POST");
					c.setDoOutput(true);
					c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					c.getOutputStream().write(v.post().getBytes(StandardCharsets.UTF_8));
				}
				int code = c.getResponseCode();
				l.url = c.getURL().toString();
				String type = c.getContentType() == null ? "" : c.getContentType().toLowerCase();
				// What is not laid out as a page (HTML, plain text, an image) is a file to download.
				l.download = code < 400 && !type.isEmpty() && !type.matches("(text/html|text/plain|application/xhtml\\+xml|image/).*");
				if (l.download) { c.disconnect(); return l; }
				InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
				byte[] data = in == null ? new byte[0] : in.readAllBytes();
				if (code >= 400) l.title = code + " " + c.getResponseMessage();
				if (type.startsWith("image/")) l.image(data, "", l.url);
				else if (type.startsWith("text/plain")) l.plain(new String(data, charset(type)));
				else l.html(new String(data, charset(type)));
			}
			catch (IOException e)
			{
				l.title = "Error";
				l.words(e.getClass().getSimpleName() + ": " + e.getMessage(), 0, null);
			}
			l.newline();
			return l;
		}

		/**
		 * <VW>: the video view of the current page, or null: its <video>/<source> address, else the
		 * first link to a segment N.3gp or to a folder; the segments base+0.3gp, base+1.3gp ... are
		 * counted by asking the web server (load mode 1). Another .3gp/.mp4 file is one stream (mode 0).
		 */
		private Layout videoView()
		{
			if (layout == null) return null;
			List<String> found = new ArrayList<>();
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)<(video|source)\\b[^>]*>").matcher(layout.source);
			while (m.find()) { String src = attributes(m.group()).get("src"); if (src != null) found.add(layout.resolveIn(src)); }
			for (Spot sp : layout.spots) if (sp.kind.equals("link")) found.add(sp.href);
			for (String address : found)
			{
				java.util.regex.Matcher seg = java.util.regex.Pattern.compile("^(.*?)\\d+\\.3gp$").matcher(address);
				String base = seg.matches() ? seg.group(1) : address.endsWith("/") ? address : null;
				int n = 0;
				while (base != null && n < 1000 && exists(base + n + ".3gp")) n++;
				if (n > 0) return layout.video(base, 1, n);
				if (base == null && address.matches("(?i).*\\.(3gp|mp4)$") && exists(address)) return layout.video(address, 0, 1);
			}
			return null;
		}

		/** The same page laid out again from its source, with the values typed since. */
		private Layout relayout(Layout old)
		{
			Layout l = new Layout(this, old.url);
			l.preset = old;
			try { l.html(old.source); } catch (IOException ignored) { }
			l.title = old.title;
			return l;
		}
	}

	/** True when the web server has the address (HEAD answers 200). */
	private static boolean exists(String address)
	{
		try
		{
			HttpURLConnection c = (HttpURLConnection)new URL(address).openConnection();
			c.setRequestMethod("HEAD");
			c.setConnectTimeout(3000);
			c.setReadTimeout(3000);
			int code = c.getResponseCode();
			c.disconnect();
			return code == 200;
		}
		catch (Exception e) { return false; }
	}

	private static String charset(String type)
	{
		int i = type.indexOf("charset=");
		return i < 0 ? "UTF-8" : type.substring(i + 8).replace("\"", "").trim();
	}

	/** The text is read as ISO-8859-1 (one char per byte): turn UTF-8 bytes back into text. */
	private static String utf8(String latin) { return new String(latin.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8); }

	/** Bytes taken by n characters of UTF-8 starting at from (text holds one char per byte). */
	private static int utf8Length(String latin, int from, int n)
	{
		int i = from;
		for (int c = 0; c < n && i < latin.length(); c++)
		{
			int b = latin.charAt(i) & 0xFF;
			i += b < 0x80 ? 1 : b < 0xE0 ? 2 : b < 0xF0 ? 3 : 4;
		}
		return i - from;
	}

	// ---------------------------------------------------------------------------------------
	// Layout: HTML in, records of the page stream out
	// ---------------------------------------------------------------------------------------

	static final class Layout
	{
		final Session s;
		String url, title = "", source = "";
		final ByteArrayOutputStream records = new ByteArrayOutputStream();
		private final DataOutputStream rec = new DataOutputStream(records);
		final List<Spot> spots = new ArrayList<>();
		Spot fileSpot;
		Layout preset;
		boolean download;   // the address is a file, not a page (its Content-Type)
		private int x, y, lineH, fieldId, blocks;
		private final int margin = 2;
		private final List<Object[]> line = new ArrayList<>();   // pending runs of the line: {x, style, text, href}

		Layout(Session s, String url) { this.s = s; this.url = url; x = margin; y = margin; lineH = s.lineHeight; }

		Spot field(int id) { for (Spot sp : spots) if (sp.id == id && !sp.kind.equals("link")) return sp; return null; }

		int textWidth(String t, int style) { return t.length() * s.charWidth + ((style & 1) != 0 ? t.length() / 4 : 0); }

		/** Flows the words of a text run into lines. */
		void words(String text, int style, String href)
		{
			StringTokenizer st = new StringTokenizer(text, " \t\r\n\f", true);
			boolean space = false;
			while (st.hasMoreTokens())
			{
				String w = st.nextToken();
				if (w.isBlank()) { space = true; continue; }
				String piece = (space && x > margin ? " " : "") + w;
				space = false;
				if (x + textWidth(piece, style) > s.width - margin && x > margin) { newline(); piece = w; }
				while (textWidth(piece, style) > s.width - 2 * margin && piece.length() > 1)
				{
					int fit = Math.max(1, (s.width - 2 * margin - x + margin) / s.charWidth);
					run(piece.substring(0, Math.min(fit, piece.length())), style, href);
					piece = piece.substring(Math.min(fit, piece.length()));
					newline();
				}
				run(piece, style, href);
			}
			if (space && x > margin) pendingSpace = true;
		}
		private boolean pendingSpace;

		private void run(String t, int style, String href)
		{
			if (pendingSpace && x > margin && !t.startsWith(" ")) t = " " + t;
			pendingSpace = false;
			if (!line.isEmpty())
			{
				Object[] last = line.get(line.size() - 1);
				if ((int)last[1] == style && Objects.equals(last[3], href)) { last[2] = last[2] + t; x += textWidth(t, style); return; }
			}
			if (t.startsWith(" ")) { x += s.charWidth; t = t.substring(1); }
			line.add(new Object[] { x, style, t, href });
			x += textWidth(t, style);
		}

		/** Ends the line: writes its text runs, a link as a block around its text. */
		void newline()
		{
			try
			{
				for (Object[] r : line)
				{
					int rx = (int)r[0];
					String t = (String)r[2];
					if (t.startsWith(" ") && rx == margin) t = t.substring(1);
					if (t.isEmpty()) continue;
					int w = textWidth(t, (int)r[1]);
					if (r[3] != null)
					{
						String href = (String)r[3];
						begin(rx, y, w, s.lineHeight, "<url," + href + ">\r\n");
						Spot sp = new Spot(); sp.kind = "link"; sp.href = href; sp.x = rx; sp.y = y; sp.w = w; sp.h = s.lineHeight; spots.add(sp);
					}
					// Link text is underlined (PageFont style bit 4).
					rec.writeByte('T'); rec.writeShort(rx); rec.writeInt(y); rec.writeByte((int)r[1] | (r[3] != null ? 4 : 0)); rec.writeByte(0); rec.writeUTF(t);
					if (r[3] != null) rec.writeByte(']');
				}
			}
			catch (IOException impossible) { throw new UncheckedIOException(impossible); }
			if (x > margin || !line.isEmpty()) y += lineH;
			line.clear();
			x = margin;
			lineH = s.lineHeight;
			pendingSpace = false;
		}

		void gap() { if (x > margin || !line.isEmpty()) newline(); if (y > margin) y += s.lineHeight / 2; }

		private void begin(int bx, int by, int w, int h, String action) throws IOException
		{
			rec.writeByte('['); rec.writeShort(bx); rec.writeInt(by); rec.writeShort(w); rec.writeInt(h); rec.writeUTF(action);
		}

		/** Room for an inline box of the given width: wraps first when it does not fit. */
		private void place(int w, int h)
		{
			if (x + w > s.width - margin && x > margin) newline();
			flushRuns();
			lineH = Math.max(lineH, h + 2);
		}

		/** Writes the text runs before an inline box, keeping the line open. */
		private void flushRuns()
		{
			int keepX = x, keepH = lineH;
			List<Object[]> keep = new ArrayList<>(line);
			if (keep.isEmpty()) return;
			int yy = y;
			newline();
			y = yy; x = keepX; lineH = Math.max(keepH, s.lineHeight);
		}

		Spot input(String kind, String name, String value, int size, Form form)
		{
			Spot sp = new Spot();
			sp.kind = kind; sp.name = name; sp.value = value == null ? "" : value; sp.form = form; sp.id = ++fieldId;
			if (preset != null)
			{
				Spot o = preset.field(sp.id);
				if (o != null && o.kind.equals(kind)) { sp.value = o.value; sp.selected = o.selected; sp.checked = o.checked; }
			}
			if (form != null) form.fields.add(sp);
			spots.add(sp);
			return sp;
		}

		void field(Spot sp, int size) throws IOException
		{
			int w = Math.min(s.width - 2 * margin, Math.max(6, size) * s.charWidth + 6);
			int h = s.lineHeight + 4;
			place(w, h);
			sp.x = x; sp.y = y; sp.w = w; sp.h = h;
			int type = sp.kind.equals("password") ? 5 : sp.kind.equals("file") ? 7 : 4;
			String shown = type == 7 && sp.value.isEmpty() ? "Choose file..." : sp.value;
			rec.writeByte('F'); rec.writeShort(x); rec.writeInt(y); rec.writeShort(w); rec.writeShort(h); rec.writeByte(type); rec.writeShort(sp.id); rec.writeShort(0); rec.writeUTF(shown);
			x += w + 4;
		}

		void choice(Spot sp, List<String> labels) throws IOException
		{
			int longest = 3;
			for (String l : labels) longest = Math.max(longest, l.length());
			int w = Math.min(s.width - 2 * margin, longest * s.charWidth + 16);
			int h = s.lineHeight + 4;
			place(w, h);
			sp.x = x; sp.y = y; sp.w = w; sp.h = h;
			rec.writeByte('C'); rec.writeShort(x); rec.writeInt(y); rec.writeShort(w); rec.writeShort(h); rec.writeShort(sp.id);
			rec.writeShort(sp.selected); rec.writeShort(labels.size());
			for (String l : labels) rec.writeUTF(l);
			x += w + 4;
		}

		void button(Spot sp, String label) throws IOException
		{
			String t = "[" + label + "]";
			int w = textWidth(t, 1) + 2;
			place(w, s.lineHeight);
			sp.x = x; sp.y = y; sp.w = w; sp.h = s.lineHeight;
			begin(x, y, w, s.lineHeight, "<mc," + (x + w / 2) + "," + (y + s.lineHeight / 2) + ",0,0," + sp.id + ">\r\n");
			rec.writeByte('T'); rec.writeShort(x); rec.writeInt(y); rec.writeByte(1); rec.writeByte(0); rec.writeUTF(t);
			rec.writeByte(']');
			x += w + 4;
		}

		void image(byte[] data, String alt, String href)
		{
			int w = 0, h = 0;
			try
			{
				java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new ByteArrayInputStream(data));
				if (img != null) { w = img.getWidth(); h = img.getHeight(); }
			}
			catch (Exception ignored) { }
			if (w <= 0 || h <= 0 || w > s.width * 4)
			{
				if (alt != null && !alt.isEmpty()) words("[" + alt + "]", 0, href);
				return;
			}
			try
			{
				place(w, h);
				if (href != null)
				{
					begin(x, y, w, h, "<url," + href + ">\r\n");
					Spot sp = new Spot(); sp.kind = "link"; sp.href = href; sp.x = x; sp.y = y; sp.w = w; sp.h = h; spots.add(sp);
				}
				rec.writeByte('I'); rec.writeShort(x); rec.writeInt(y); rec.writeShort(w); rec.writeShort(h); rec.writeInt(data.length); rec.write(data);
				if (href != null) rec.writeByte(']');
				x += w + 2;
			}
			catch (IOException impossible) { throw new UncheckedIOException(impossible); }
		}

		/** A video view of this page: the video record (x, y, width, height, load mode, segment count, base address) and a line about it. */
		Layout video(String base, int mode, int count)
		{
			Layout v = new Layout(s, url);
			v.title = "Video: " + (title.isEmpty() ? url : title);
			int w = s.width - 2 * margin, h = w * 3 / 4;
			try { v.rec.writeByte('V'); v.rec.writeShort(margin); v.rec.writeInt(margin); v.rec.writeShort(w); v.rec.writeShort(h); v.rec.writeByte(mode); v.rec.writeShort(count); v.rec.writeUTF(base); }
			catch (IOException impossible) { throw new UncheckedIOException(impossible); }
			v.y += h + 2;
			v.words(count + (count == 1 ? " segment: " : " segments: ") + base, 0, null);
			v.newline();
			return v;
		}

		void plain(String text)
		{
			for (String l : text.split("\n", -1)) { words(l, 0, null); newline(); }
		}

		/** Walks the tags and texts of an HTML page. */
		void html(String src) throws IOException
		{
			source = src;
			int style = 0, bold = 0, skip = 0;
			String href = null;
			Form form = null;
			Spot select = null;
			List<String> selectLabels = null;
			StringBuilder optionText = null;
			String optionValue = null;
			Spot textarea = null;
			StringBuilder titleText = null;
			boolean pre = false;
			int i = 0;
			while (i < src.length())
			{
				int lt = src.indexOf('<', i);
				String text = src.substring(i, lt < 0 ? src.length() : lt);
				if (!text.isEmpty() && skip == 0)
				{
					String t = entities(text);
					if (titleText != null) titleText.append(t);
					else if (optionText != null) optionText.append(t);
					else if (textarea != null) textarea.value += t;
					else if (pre) plainPre(t, style, href);
					else words(t, style, href);
				}
				if (lt < 0) break;
				if (src.startsWith("<!--", lt)) { int e = src.indexOf("-->", lt); i = e < 0 ? src.length() : e + 3; continue; }
				int gt = src.indexOf('>', lt);
				if (gt < 0) break;
				String tag = src.substring(lt + 1, gt);
				i = gt + 1;
				boolean close = tag.startsWith("/");
				String name = tag.replaceFirst("^/", "").split("[\\s/]", 2)[0].toLowerCase();
				Map<String, String> a = attributes(tag);
				switch (name)
				{
				case "script": case "style": case "head": if (!name.equals("head")) skip += close ? -1 : 1; break;
				case "title": if (close) { title = titleText == null ? "" : titleText.toString().trim(); titleText = null; } else titleText = new StringBuilder(); break;
				case "b": case "strong": case "th": bold += close ? -1 : 1; style = bold > 0 ? 1 : 0; break;
				case "h1": case "h2": case "h3": case "h4": case "h5": case "h6":
					gap(); bold += close ? -1 : 1; style = bold > 0 ? 1 : 0; break;
				case "br": newline(); break;
				case "p": case "div": case "ul": case "ol": case "table": case "form": case "blockquote": case "hr": case "dl":
					gap(); break;
				case "li": case "tr": case "dt": case "dd":
					if (x > margin || !line.isEmpty()) newline();
					if (name.equals("li") && !close) words("- ", style, null);
					break;
				case "td": if (!close && x > margin) pendingSpace = true; break;
				case "pre": gap(); pre = !close; break;
				case "a": href = close ? null : (a.get("href") == null ? null : resolveIn(a.get("href"))); break;
				case "img":
				{
					String src2 = a.get("src");
					byte[] data = new byte[0];
					if (src2 != null)
					{
						try (InputStream in = new URL(resolveIn(src2)).openStream()) { data = in.readAllBytes(); }
						catch (IOException ignored) { }
					}
					image(data, a.getOrDefault("alt", ""), href);
					break;
				}
				case "input":
				{
					String type = a.getOrDefault("type", "text").toLowerCase();
					switch (type)
					{
					case "hidden": input("hidden", a.get("name"), a.get("value"), 0, form); break;
					case "submit": case "button": case "image":
					{
						Spot sp = input("submit", a.get("name"), a.getOrDefault("value", "Submit"), 0, form);
						button(sp, a.getOrDefault("value", type.equals("image") ? a.getOrDefault("alt", "Submit") : "Submit"));
						break;
					}
					case "checkbox": case "radio":
					{
						Spot sp = input(type.equals("checkbox") ? "check" : "radio", a.get("name"), a.getOrDefault("value", "on"), 0, form);
						if (preset == null || preset.field(sp.id) == null) { sp.checked = a.containsKey("checked"); sp.selected = sp.checked ? 1 : 0; }
						choice(sp, List.of("[ ]", "[x]"));
						break;
					}
					case "file": { Spot sp = input("file", a.get("name"), "", 0, form); field(sp, parse(a.get("size"), 12)); break; }
					default:
					{
						Spot sp = input(type.equals("password") ? "password" : "text", a.get("name"), a.get("value"), 0, form);
						field(sp, parse(a.get("size"), 12));
						break;
					}
					}
					break;
				}
				case "button":
					if (!close) { Spot sp = input("submit", a.get("name"), a.getOrDefault("value", ""), 0, form); int e = src.toLowerCase().indexOf("</button", i); String label = entities(src.substring(i, e < 0 ? i : e).replaceAll("<[^>]*>", "")).trim(); button(sp, label.isEmpty() ? "Submit" : label); i = e < 0 ? i : e; }
					break;
				case "textarea":
					if (!close) { textarea = input("textarea", a.get("name"), "", 0, form); }
					else if (textarea != null) { Spot t = textarea; textarea = null; if (preset != null && preset.field(t.id) != null) t.value = preset.field(t.id).value; field(t, parse(a.get("cols"), 20)); }
					break;
				case "select":
					if (!close) { select = input("select", a.get("name"), "", 0, form); selectLabels = new ArrayList<>(); }
					else if (select != null) { closeOption(select, selectLabels, optionText, optionValue); optionText = null; choice(select, selectLabels.isEmpty() ? List.of(" ") : selectLabels); select = null; }
					break;
				case "option":
					if (select != null)
					{
						closeOption(select, selectLabels, optionText, optionValue);
						optionText = null;
						if (!close)
						{
							optionText = new StringBuilder();
							optionValue = a.get("value");
							if (a.containsKey("selected") && (preset == null || preset.field(select.id) == null)) select.selected = selectLabels.size();
						}
					}
					break;
				default: break;
				}
				if (name.equals("form"))
				{
					if (close) form = null;
					else { form = new Form(); form.action = a.get("action"); form.method = a.getOrDefault("method", "get"); }
				}
			}
			newline();
		}

		private void closeOption(Spot select, List<String> labels, StringBuilder text, String value)
		{
			if (text == null) return;
			String label = text.toString().trim();
			labels.add(label);
			select.optionValues.add(value != null ? value : label);
		}

		private void plainPre(String t, int style, String href)
		{
			String[] lines = t.split("\n", -1);
			for (int k = 0; k < lines.length; k++) { if (k > 0) newline(); if (!lines[k].isEmpty()) run(lines[k], style, href); }
		}

		private String resolveIn(String address)
		{
			try { return new URL(new URL(url), address.trim()).toString(); }
			catch (MalformedURLException e) { return address; }
		}

		/** Writes the page: header, the records, in the order laid out. */
		void write(DataOutputStream out, int index, int last) throws IOException
		{
			String t = title.isEmpty() ? url : title;
			out.writeByte('P'); out.writeUTF(url); out.writeUTF(t); out.writeByte(0); out.writeShort(s.width);
			out.writeInt(Math.max(y + margin, 1)); out.writeShort(index); out.writeShort(last); out.writeShort(0); out.writeShort(0);
			out.write(records.toByteArray());
		}
	}

	private static int parse(String v, int dflt)
	{
		try { return v == null ? dflt : Integer.parseInt(v.trim()); } catch (NumberFormatException e) { return dflt; }
	}

	static Map<String, String> attributes(String tag)
	{
		Map<String, String> m = new HashMap<>();
		java.util.regex.Matcher k = java.util.regex.Pattern.compile("([a-zA-Z_:-]+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+)))?").matcher(tag);
		boolean first = true;
		while (k.find())
		{
			if (first) { first = false; continue; }   // the tag name
			String v = k.group(2) != null ? k.group(2) : k.group(3) != null ? k.group(3) : k.group(4) != null ? k.group(4) : "";
			m.put(k.group(1).toLowerCase(), entities(v));
		}
		return m;
	}

	static String entities(String t)
	{
		if (t.indexOf('&') < 0) return t;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < t.length(); i++)
		{
			char c = t.charAt(i);
			int semi = c == '&' ? t.indexOf(';', i) : -1;
			if (semi < 0 || semi - i > 10) { sb.append(c); continue; }
			String e = t.substring(i + 1, semi);
			String r = switch (e) { case "amp" -> "&"; case "lt" -> "<"; case "gt" -> ">"; case "quot" -> "\""; case "apos" -> "'"; case "nbsp" -> " "; default -> null; };
			if (r == null && e.startsWith("#"))
			{
				try { r = new String(Character.toChars(e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1)))); }
				catch (Exception ignored) { }
			}
			if (r == null) { sb.append(c); continue; }
			sb.append(r);
			i = semi;
		}
		return sb.toString();
	}
}
