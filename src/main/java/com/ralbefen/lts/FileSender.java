/*
 * Pushes one spooled campaign file to each MAS host over a plain socket, using a line-based
 * handshake: read a server line, send one field, and repeat. The file body then follows as raw
 * bytes, and a final status line decides success. One call covers every host in the array and
 * returns a single boolean for all of them.
 */
package com.ralbefen.lts;

import com.ralbefen.common.util.Sprintf;
import com.ralbefen.lts.dto.MtsInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.apache.log4j.Logger;

public class FileSender {
	static Logger logger = Logger.getLogger(FileSender.class);

	BufferedOutputStream bos = null;

	BufferedInputStream bis = null;

	BufferedWriter bw = null;

	BufferedReader br = null;

	PrintWriter pw = null;

	Socket sck = null;

	boolean isOk = false;

	/**
	 * The file is read from path/campaign_no/name, with the padded campaign number. Hosts whose
	 * isUse() is false are skipped and do not count as failures.
	 */
	public boolean fileSendToMAS(String path, String name, String campaign_no, MtsInfo[] mia) {
		try {
			// Pad campaign number to 15 characters with '0'
			campaign_no = Sprintf.format(campaign_no, 15, '0');

			for (int i = 0; i < mia.length; i++) {
				logger.info(new StringBuilder("- file send to MAS : ").append(mia[i].m_strIp).append("(").append(mia[i].m_iPort).append(")").toString());
				if (mia[i].isUse()) {
					sck = new Socket(mia[i].m_strIp, mia[i].m_iPort);
					BufferedReader br = new BufferedReader(new InputStreamReader(sck.getInputStream()));
					PrintWriter pw = new PrintWriter(sck.getOutputStream(), true);

					// send file
					File fin = new File(new StringBuilder(String.valueOf(path)).append("/").append(campaign_no).append("/").append(name).toString());
					// Each field is sent only after a server line has been read, in this order:
					// "FILE-" plus name, the campaign number, then the byte length. The replies
					// read before each field are not checked.
					String m_sLine = br.readLine();
					pw.println(new StringBuilder("FILE-").append(name).toString());
					m_sLine = br.readLine();
					pw.println(campaign_no);
					m_sLine = br.readLine();
					pw.println(fin.length());
					m_sLine = br.readLine();

					bis = new BufferedInputStream(new FileInputStream(fin));
					bos = new BufferedOutputStream(sck.getOutputStream());
					// The first pass writes zero bytes because count starts at 0. After that, each
					// chunk read is written on the next pass, until read returns -1.
					int count = 0;
					byte[] buf = new byte[1024];
					while (count != -1) {
						bos.write(buf, 0, count);
						count = bis.read(buf);
					}
					bos.flush();
					m_sLine = br.readLine();
					// A final reply that begins with "500" counts as failure for this host.
					if (m_sLine.startsWith("500")) {
						throw new Exception("file sending failed");
					}
					pw.println("QUIT");
					bis.close();
					bos.close();
					sck.close();
				} else {
					logger.info(new StringBuilder("- MAS(").append(mia[i].m_strIp).append(") is not alive or allotment is zero").toString());
				}
			}
			// Reached only if every usable host finished. An exception on any host skips all later
			// hosts and makes the result false.
			isOk = true;
		} catch (Exception e) {
			isOk = false;
			logger.error(new StringBuilder("FileSender ").append(e.toString()).toString());
		} finally {
			try {
				if (bis != null) bis.close();
			} catch (Exception e) {
			}
			try {
				if (bos != null) bos.close();
			} catch (Exception e) {
			}
			try {
				if (sck != null) sck.close();
			} catch (Exception e) {
			}
		}
		return isOk;
	}
}
