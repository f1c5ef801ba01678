/*
 * Stand-in for the maker's common library (com.ralbefen.common.util.LimitSpoolFile),
 * written from its callers in LTS: the recover spool '<name>.fs', one record per job TID.
 * Every change is on disk when the call returns, and the records are read back after a restart.
 */
package com.ralbefen.common.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;

public class LimitSpoolFile {

  private File m_file = null;

  private LinkedHashMap m_hRecords = new LinkedHashMap();

  /** opens (or creates) _sBaseName.fs and loads its records; _iLimit 0 = no limit */
  public synchronized void recoverSpool(String _sBaseName, int _iLimit) throws IOException {
    m_file = new File(_sBaseName + ".fs");
    m_hRecords.clear();
    if (!m_file.exists()) {
      save();
      return;
    }
    DataInputStream in = new DataInputStream(new FileInputStream(m_file));
    try {
      while (true) {
        String sKey;
        try {
          sKey = in.readUTF();
        } catch (EOFException eof) {
          break;
        }
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        m_hRecords.put(sKey, data);
      }
    } finally {
      in.close();
    }
  }

  public synchronized String[] getFileList() {
    return (String[]) m_hRecords.keySet().toArray(new String[0]);
  }

  public synchronized void clear() throws IOException {
    m_hRecords.clear();
    save();
  }

  public synchronized byte[] read(String _sKey) throws IOException {
    byte[] data = (byte[]) m_hRecords.get(_sKey);
    if (data == null) {
      throw new IOException("no record " + _sKey + " in " + m_file);
    }
    return data;
  }

  public synchronized void overwrite(String _sKey, byte[] _data) throws IOException {
    m_hRecords.put(_sKey, _data);
    save();
  }

  public synchronized void delete(String _sKey) throws IOException {
    if (m_hRecords.remove(_sKey) != null) {
      save();
    }
  }

  private void save() throws IOException {
    File tmp = new File(m_file.getPath() + ".tmp");
    FileOutputStream fos = new FileOutputStream(tmp);
    try {
      DataOutputStream out = new DataOutputStream(fos);
      for (Object o : m_hRecords.keySet()) {
        byte[] data = (byte[]) m_hRecords.get(o);
        out.writeUTF((String) o);
        out.writeInt(data.length);
        out.write(data);
      }
      out.flush();
      fos.getFD().sync();
    } finally {
      fos.close();
    }
    if (!tmp.renameTo(m_file)) {
      m_file.delete();
      if (!tmp.renameTo(m_file)) {
        throw new IOException("failed to write " + m_file);
      }
    }
  }
}
