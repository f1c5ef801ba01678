/*
 * Looks up, for one numbered item of a client kind (EM, EC, EB or ER), the handler source stored
 * with it and its list of segment templates, reading both through the connection it is given. Both
 * methods pick the table and key column from the client code. On Sybase they then append the
 * number into the SQL text; on other servers they bind it as a parameter. Long text columns are
 * read through getLongString when Config names AsciiStream and the server is not Sybase. Each
 * method closes its own result set and statement in finally and leaves the connection open for the
 * caller.
 */
package com.ralbefen.lts.util;

import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.common.sql.iStatement;
import com.ralbefen.lts.Config;
import com.ralbefen.lts.dto.TemplateDto;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class LtsScheduleUtil {
	
	static Logger logger = Logger.getLogger(LtsScheduleUtil.class);
	
	/**
	 * Returns a two-slot array: slot 0 holds APPSOURCE, and slot 1 holds TYPE, which is filled
	 * only when _useGroovy adds that column to the select. With no matching row, Sybase returns
	 * null while other servers return the array with both slots null.
	 */
	public String[] getHandler(iConnection _con, String _dbServer, boolean _useGroovy, int _iNo, String _client) throws SQLException {
		iPreparedStatement pstmt = null;
		iStatement stmt = null;
		iResultSet rs = null;
		String sHandlerQuery = null;
		String[] sHandler = new String[2];
		try {
			sHandlerQuery = " SELECT A.APPSOURCE ";
			// Column 2 is selected only under this flag, so the later read of column 2 must stay
			// under the same flag.
			if(_useGroovy) {
				sHandlerQuery += " , A.TYPE ";
			}
			
			sHandlerQuery += " FROM ";
			if (_client.equals("EM")) {
				sHandlerQuery += " NVAPPLICATION A WHERE A.CAMPAIGN_NO = ";
			} else if(_client.equals("EC")) {
				sHandlerQuery += " NVECMSGHANDLER A WHERE A.ECARE_NO = ";
			} else if(_client.equals("EB")) {
				sHandlerQuery += " NVBILLHANDLER A WHERE A.BILL_NO = ";
			} else if(_client.equals("ER")) {
				sHandlerQuery += " NVEBR_APPLICATION A where A.EBRANCH_NO = ";
			}
			
			// On Sybase, textsize is raised first so that long APPSOURCE values are not cut at the
			// server's text limit.
			if (_dbServer.equalsIgnoreCase("SYBASE")) {
				stmt = _con.createStatement();
				stmt.execute("set textsize 2000000");
				sHandlerQuery += _iNo;
				rs = stmt.executeQuery(sHandlerQuery);
				if(rs.next()) {
					sHandler[0] = rs.getString2(1).trim();
					
				}else {
					return null;
				}
			} else {
				sHandlerQuery += " ? ";
				pstmt = _con.prepareStatement(sHandlerQuery);
				pstmt.setInt(1, _iNo);
				rs = pstmt.executeQuery();
				if(rs.next()) {
				// The AsciiStream path returns the value untrimmed; the other path trims it.
				if (Config.getJdbcLongType().equalsIgnoreCase("AsciiStream"))
					sHandler[0] = rs.getLongString(1, "AsciiStream");
				else
					sHandler[0] = rs.getString2(1).trim();
				}else {
					return sHandler;
				}
				// Only the non-Sybase branch turns a null source into an empty string.
				if(sHandler[0]==null)
					sHandler[0]="";
			}
			if(_useGroovy) {
				// Reads column 2 from the row that is still current, because rs is closed only in
				// finally.
				sHandler[1] = new String(rs.getString2(2).trim());
				logger.info("HANDLER TYPE : " + sHandler[1]);
			}

		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception e) {
			}
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (Exception e) {
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
			}
			rs = null;
			pstmt = null;
			stmt = null;
			_dbServer = null;
			_con = null;
		}
		return sHandler;
	}
	
	/**
	 * Returns one TemplateDto per row, in result order. The list may be empty, and repeated SEG
	 * values stay as separate entries.
	 */
	public List<TemplateDto> getTemplateList(iConnection _con, String _dbServer, int _iNo, String _client) throws SQLException {
		iPreparedStatement pstmt = null;
		iStatement stmt = null;
		iResultSet rs = null;
		List<TemplateDto> alTmpl = null;
		String sSeg = null;
		String sTemplate = null;
		String sSegTemplateQuery = null;
		TemplateDto tmplDto = null;
		try {
			sSegTemplateQuery = " SELECT T.SEG, T.TEMPLATE FROM ";
			if (_client.equals("EM")) {
				sSegTemplateQuery += " NVTEMPLATE T WHERE T.CAMPAIGN_NO = ";
			} else if(_client.equals("EC")) {
				sSegTemplateQuery += " NVECARETEMPLATE T WHERE T.ECARE_NO = ";
			} else if(_client.equals("EB")) {
				sSegTemplateQuery += " NVBILLTEMPLATE T WHERE T.BILL_NO = ";
			} else if(_client.equals("ER")) {
				sSegTemplateQuery += " NVEBR_TEMPLATE T where T.EBRANCH_NO = ";
			}
			
			alTmpl = new ArrayList<TemplateDto>();
			if (_dbServer.equalsIgnoreCase("SYBASE")) {
				stmt = _con.createStatement();
				stmt.execute("set textsize 2000000");
				sSegTemplateQuery += _iNo;
				rs = stmt.executeQuery(sSegTemplateQuery);
			} else {
				sSegTemplateQuery += "?";
				pstmt = _con.prepareStatement(sSegTemplateQuery);
				pstmt.setInt(1, _iNo);
				rs = pstmt.executeQuery();
			}
			
			while (rs.next()) {
				sSeg = rs.getString2(1).trim();
				// A SEG that is blank after trimming, for example "   ", is stored under the name
				// default.
				if (sSeg.equals(""))
					sSeg = "default";

				// Sybase always takes the getString2 path, even when Config names AsciiStream.
				if (Config.getJdbcLongType().equalsIgnoreCase("AsciiStream") && !_dbServer.equalsIgnoreCase("SYBASE")) {
					sTemplate = rs.getLongString(2, "AsciiStream");
					if (sTemplate == null)
						sTemplate = "";
				} else {
					sTemplate = rs.getString2(2).trim();
				}
				
				tmplDto = new TemplateDto();
				tmplDto.setSeg(sSeg);
				tmplDto.setTemplate(sTemplate);
				alTmpl.add(tmplDto);
			}
			return alTmpl;
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception e) {
			}
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (Exception e) {
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
			}
			rs = null;
			pstmt = null;
			stmt = null;
			_dbServer = null;
			// Clearing alTmpl here does not change the list already returned, because the return
			// value is evaluated before finally runs.
			alTmpl = null;
			_con = null;
		}
	}
}
