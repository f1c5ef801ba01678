/*
 * Stand-in for the MTS/MAS mail server. It mails nothing: it speaks the protocol of
 * com.ralbefen.lts.mtsConnector.MtsConnector and com.ralbefen.lts.FileSender and keeps what
 * it receives in a folder, so that a run of LTS can be read afterwards.
 *
 *   java com.ralbefen.mts.MtsStandIn <port> <folder>
 *
 * One thread per connection. A job (TID, TYPE, single "key:value" lines, LIST/HANDLER/TEMPLATE/
 * TEMPLATE_<SEG>/data blocks) is written to <folder>/<TID>.job on COMMIT; RSET or a dropped
 * connection keeps nothing. A file sent by FileSender ("FILE-<name>") is kept as
 * <folder>/<15-digit campaign no>/files/<name>.
 * Lines are read and written in the JVM default charset, as the client writes them.
 */
package com.ralbefen.mts;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MtsStandIn implements Runnable {

	private static final Charset CS = Charset.defaultCharset();
	private static final Object FILE_LOCK = new Object();
	private static int connCount = 0;

	private final Socket sock;
	private final File folder;
	private final String connName;
	private InputStream in;
	private OutputStream out;

	// the job being received; reset by COMMIT and RSET
	private String tid;
	private List<String> singleLines = new ArrayList<String>();
	private File blockFile;			// block bodies are spooled here until COMMIT
	private List<String> blockHeads = new ArrayList<String>();
	private List<Integer> blockSizes = new ArrayList<Integer>();
	private Writer blockWriter;
	private int listLines;

	public MtsStandIn(Socket sock, File folder, String connName) {
		this.sock = sock;
		this.folder = folder;
		this.connName = connName;
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java com.ralbefen.mts.MtsStandIn <port> <folder>");
			System.exit(1);
		}
		int port = Integer.parseInt(args[0]);
		File folder = new File(args[1]);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			System.err.println("cannot create folder " + folder);
			System.exit(1);
		}
		ServerSocket ss = new ServerSocket(port);
		System.out.println("MTS stand-in listening on port " + port + ", keeping jobs in " + folder.getAbsolutePath()
				+ " (charset " + CS + ")");
		while (true) {
			Socket s = ss.accept();
			String name;
			synchronized (FILE_LOCK) {
				name = "mts" + port + "-" + (++connCount);
			}
			Thread t = new Thread(new MtsStandIn(s, folder, name), name);
			t.setDaemon(true);
			t.start();
		}
	}

	public void run() {
		try {
			sock.setSoTimeout(10 * 60 * 1000);	// the client sends NOOP every <=5 s while it waits
			in = new BufferedInputStream(sock.getInputStream());
			out = sock.getOutputStream();
			reply("220 MTS stand-in ready");
			String line;
			while ((line = readLine(in)) != null) {
				if (line.equals("QUIT")) {
					if (tid != null || !singleLines.isEmpty() || blockFile != null)
						System.out.println(connName + ": QUIT without COMMIT, job " + tid + " dropped");
					reply("221 bye");
					break;
				} else if (line.equals("NOOP")) {
					reply("250 ok");
				} else if (line.equals("COMMIT")) {
					commit();
					reply("250 committed");
				} else if (line.equals("RSET")) {
					System.out.println(connName + ": RSET, job " + tid + " dropped");
					discard();
					reply("250 reset");
				} else if (line.startsWith("FILE-") && tid == null && singleLines.isEmpty() && blockFile == null) {
					if (!receiveFile(line.substring(5)))
						break;
				} else if (line.indexOf(':') >= 0) {
					// TID:, TYPE:, DIVIDE_TYPE:, _LIST_INDEX:, ..., and the job args key:value
					if (line.startsWith("TID:")) {
						tid = line.substring(4);
						int eq = tid.indexOf('=');
						if (eq >= 0)
							tid = tid.substring(0, eq);
					}
					singleLines.add(line);
					reply("250 ok");
				} else {
					// LIST, HANDLER, TEMPLATE, TEMPLATE_<SEG> or a data key: a block up to "."
					int n = readBlock(line);
					reply("250 " + line + " " + n + " lines ok");
				}
			}
		} catch (IOException e) {
			System.out.println(connName + ": " + e + (tid != null ? ", job " + tid + " dropped" : ""));
		} finally {
			discard();
			try { sock.close(); } catch (IOException e) {}
		}
	}

	private int readBlock(String name) throws IOException {
		if (blockWriter == null) {
			blockFile = new File(folder, "." + connName + ".part");
			blockWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(blockFile), CS));
		}
		int n = 0;
		String line;
		while ((line = readLine(in)) != null && !line.equals(".")) {
			blockWriter.write(line + "\n");
			n++;
		}
		if (line == null)
			throw new IOException("connection closed inside block " + name);
		if (name.equals("LIST") || name.equals("HANDLER") || name.startsWith("TEMPLATE"))
			blockHeads.add("[" + name + "] " + n + " lines");
		else
			blockHeads.add("[DATA " + name + "] " + n + " lines");
		blockSizes.add(n);
		if (name.equals("LIST"))
			listLines += n;
		return n;
	}

	private void commit() throws IOException {
		String base = tid == null ? "noTID-" + System.currentTimeMillis() : tid.replaceAll("[^A-Za-z0-9._-]", "_");
		File job;
		synchronized (FILE_LOCK) {	// never overwrite an earlier job with the same TID
			job = new File(folder, base + ".job");
			for (int i = 2; !job.createNewFile(); i++)
				job = new File(folder, base + "-" + i + ".job");
		}
		Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(job), CS));
		try {
			w.write("# MTS stand-in job from " + sock.getRemoteSocketAddress() + ", committed "
					+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\n");
			for (String s : singleLines)
				w.write(s + "\n");
			if (blockWriter != null) {
				blockWriter.close();
				blockWriter = null;
				InputStream bin = new BufferedInputStream(new FileInputStream(blockFile));
				try {
					for (int i = 0; i < blockHeads.size(); i++) {
						w.write(blockHeads.get(i) + "\n");
						for (int j = blockSizes.get(i); j > 0; j--)
							w.write(readLine(bin) + "\n");
					}
				} finally {
					bin.close();
				}
			}
			w.write("[END]\n");
		} finally {
			w.close();
		}
		System.out.println("committed " + tid + " " + listLines + " list lines -> " + job.getPath());
		discard();
	}

	private void discard() {
		if (blockWriter != null) {
			try { blockWriter.close(); } catch (IOException e) {}
			blockWriter = null;
		}
		if (blockFile != null) {
			blockFile.delete();
			blockFile = null;
		}
		tid = null;
		singleLines = new ArrayList<String>();
		blockHeads = new ArrayList<String>();
		blockSizes = new ArrayList<Integer>();
		listLines = 0;
	}

	// FileSender: "FILE-<name>" / "<campaign no>" / "<byte length>" / raw bytes; one reply after each.
	private boolean receiveFile(String name) throws IOException {
		reply("250 file " + name);
		String campaignNo = readLine(in);
		if (campaignNo == null)
			return false;
		reply("250 campaign " + campaignNo);
		String sLen = readLine(in);
		long len;
		try {
			len = Long.parseLong(sLen == null ? "" : sLen.trim());
		} catch (NumberFormatException e) {
			reply("500 bad length '" + sLen + "'");
			return false;
		}
		reply("250 send " + len + " bytes");
		File dir = new File(new File(folder, campaignNo.trim().replaceAll("[^A-Za-z0-9._-]", "_")), "files");
		dir.mkdirs();
		File f = new File(dir, new File(name).getName());
		File part = new File(dir, "." + f.getName() + ".part");
		OutputStream fos = new FileOutputStream(part);
		long left = len;
		try {
			byte[] buf = new byte[8192];
			while (left > 0) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, left));
				if (n < 0)
					break;
				fos.write(buf, 0, n);
				left -= n;
			}
		} finally {
			fos.close();
		}
		if (left > 0) {
			part.delete();
			System.out.println(connName + ": file " + name + " cut short (" + (len - left) + " of " + len + " bytes), dropped");
			return false;
		}
		f.delete();
		if (!part.renameTo(f)) {
			part.delete();
			reply("500 cannot keep " + f.getPath());
			return false;
		}
		System.out.println("file " + name + " (" + len + " bytes) for campaign " + campaignNo + " -> " + f.getPath());
		reply("250 " + len + " bytes kept");
		return true;
	}

	// a line ends with LF (MtsConnector sends CRLF, FileSender the platform's line end)
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
			b.write(c);
		if (c == -1 && b.size() == 0)
			return null;
		byte[] a = b.toByteArray();
		int n = a.length;
		if (n > 0 && a[n - 1] == '\r')
			n--;
		return new String(a, 0, n, CS);
	}

	private void reply(String s) throws IOException {
		out.write((s + "\r\n").getBytes(CS));
		out.flush();
	}
}
