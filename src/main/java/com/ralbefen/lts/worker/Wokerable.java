/*
 * Declares a worker's steps: reading target database info, preprocessing, writing a list file and
 * making targets.
 */
package com.ralbefen.lts.worker;

import com.ralbefen.common.sql.iConnection;

import java.sql.SQLException;

public interface Wokerable {
	
	public boolean getTargetDbInfo(iConnection con) throws SQLException;
	
	public void preprocess() throws Exception;
	
	public int writeListFile() throws Exception;
	
	public int makeTarget() throws Exception;
}
