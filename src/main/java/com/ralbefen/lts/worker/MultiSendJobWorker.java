/*
 * Builds the recipient list for a multi-send job and hands it to the mail servers. The segment's
 * stored query is run on its target database, and only rows whose key (the id, or the id with the
 * email) also appears in a separately loaded filter set are kept. Each kept row gets a reject code
 * and is written to a tab-separated list file. The flow is constructor, then run, then makeTarget.
 * makeTarget calls getTargetDbInfo, which fills the target database fields and the field-index job
 * args that writeListFile reads, so that order is required. run then allocates and sends the file
 * through the inherited MAS methods and logs the outcome.
 */
package com.ralbefen.lts.worker;

import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.common.sql.iStatement;
import com.ralbefen.common.util.Counter;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.common.util.LimitSpoolFile;
import com.ralbefen.lts.Config;
import com.ralbefen.lts.Connector;
import com.ralbefen.lts.dto.Job;
import com.ralbefen.lts.dto.MtsInfo;
import com.ralbefen.lts.reject.util.UserIdNEmail;
import com.ralbefen.lts.util.JobIntercepter;
import com.ralbefen.lts.util.Log;
import com.ralbefen.lts.util.Util;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;

/**
 * A worker thread for one job; the fields it fills while building the list are cleared in run's
 * finally, so an instance serves a single run.
 */
public class MultiSendJobWorker extends Worker {
    /**
     * Derives the thread name and the mode flags from the job, and loads the reject table when the
     * reject manager is on. It also increments the shared counter; run's finally decrements it.
     */
    public MultiSendJobWorker(Job _job, Counter _cnt, LimitSpoolFile _lsf) {
        this.m_jJob = _job;
        this.m_cnt = _cnt;
        this.m_lsf = _lsf;

        String tmp = null;

        // The name prefix is "0" for the EM client, otherwise the job type letter, with any type
        // other than R or N mapped to "S".
        if (this.m_jJob.getClient() == "EM") {
            tmp = "0";
        } else {
            if (this.m_jJob.getType() == "R") {
                tmp = "R";
            } else if (this.m_jJob.getType() == "N") {
                tmp = "N";
            } else {
                tmp = "S";
            }
        }

        // The name is prefix + client + the text of the result sequence from index 11 on;
        // substring throws if that text is shorter than 11 characters.
        tmp = new StringBuilder(String.valueOf(tmp)).append(this.m_jJob.getClient()).append(String.valueOf(this.m_jJob.getResultSeq()).substring(11)).toString();

        setName(tmp);
        
        // A null spool file means no recover file is used.
        if(m_lsf == null){
        	this.m_bUseRecoverFile = false;
        }else{
        	this.m_bUseRecoverFile = true;
        }

        // True for type S or N; run uses it with m_bRealSend to decide whether to call report().
        this.m_bSchedule = this.m_jJob.getType().equals("S") ? true : this.m_jJob.getType().equals("N");
        // Only send mode "R" is a real send; anything else makes makeTarget load test users and
        // writeListFile substitute test addresses.
        this.m_bRealSend = this.m_jJob.getSendMode().equals("R");
        this.m_bEM = this.m_jJob.getClient().equals("EM");

        if (Config.isTrace()) {
            this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("job type : ").append(this.m_jJob.getType()).toString());
        }

        if (Config.isTrace()) {
            this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("client : ").append(this.m_jJob.getClient()).toString());
        }

        if (Config.isTrace()) {
            this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("send mode : ").append(this.m_jJob.getSendMode()).toString());
        }

        if (Config.isTrace()) {
            this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("campaign(ecare) class : ").append(this.m_jJob.getJobClass()).toString());
        }

        if (Config.isTrace()) {
            this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("channel type : ").append(this.m_jJob.getChannelType()).toString());
        }

        // The job object is marked waiting here, before run also records status W through
        // setJobStatus.
        this.m_jJob.setStatus("W");

        // The table loaded here is keyed by address and is looked up with each row's email column
        // in writeListFile; it stays unset when the reject manager is off.
        if (Config.useRejectManager()) {
            this.logger.info("* RejectList make Start...");
            this.m_htTmpRejectTable = getRejectTable(this.m_jJob.getClient());
        }

        this.logger.info("* RejectList make End...");

        // Matched by m_cnt.dec() in run's finally, which also runs when run returns early on an
        // interrupt.
        this.m_cnt.inc();
    }

    /**
     * Reads the segment's query parts and target database from the repository, then maps the
     * segment's semantic field keys to column positions stored as job args. Returns false when the
     * segment row is missing or the assembled query is empty; makeTarget then reports no target.
     * The caller still owns and frees _con.
     */
    public boolean getTargetDbInfo(iConnection _con)
        throws SQLException {
        iPreparedStatement pstmt = null;
        iResultSet rs = null;
        String query = null;
        String sql_head = null;
        String sql_body = null;
        String sql_tail = null;
        String fieldSeq = null;
        String fieldKey = null;

        try {
            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append(" getTargetDbInfo").toString());
            }

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  prepareStatement : select A.DBINFO_SEQ, A.SQLHEAD, A.SQLBODY, A.SQLTAIL, B.DBKIND from NVSEGMENT A, NVDBINFO B where A.DBINFO_SEQ=B.DBINFO_SEQ and A.SEGMENT_NO=?").toString());
            }

            // The segment number is bound as a parameter rather than concatenated.
            query = "select A.DBINFO_SEQ, A.SQLHEAD, A.SQLBODY, A.SQLTAIL, B.DBKIND from NVSEGMENT A, NVDBINFO B where A.DBINFO_SEQ=B.DBINFO_SEQ and A.SEGMENT_NO=? ";

            pstmt = _con.prepareStatement(query);

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  setInt(1,").append(this.m_jJob.getSegmentNo()).append(")").toString());
            }

            pstmt.setInt(1, this.m_jJob.getSegmentNo());

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  executeQuery()").toString());
            }

            rs = pstmt.executeQuery();

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  rs.next()").toString());
            }

            // Only the first matching segment row is used; with no row the method returns false
            // and the finally block closes the statement and result set.
            if (!rs.next()) {
                return false;
            }

            // Each column is trimmed, so surrounding blanks in the stored SQL parts and
            // identifiers are dropped.
            this.m_sTargetDbSeq = rs.getString2(1).trim();

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  TargetDbSeq : ").append(this.m_sTargetDbSeq).toString());
            }

            sql_head = rs.getString2(2).trim();

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  SqlHead : ").append(sql_head).toString());
            }

            sql_body = rs.getString2(3).trim();

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  SqlBody : ").append(sql_body).toString());
            }

            sql_tail = rs.getString2(4).trim();

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  SqlTail : ").append(sql_tail).toString());
            }

            this.m_sTargetDbKind = rs.getString2(5).trim();

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  TargetDbKind : ").append(this.m_sTargetDbKind).toString());
            }

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  rs.close()").toString());
            }

            // The first result set and statement are closed and nulled here so the same variables
            // can hold the field query below without the finally block closing them twice.
            rs.close();

            rs = null;

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  pstmt.close()").toString());
            }

            pstmt.close();

            pstmt = null;

            // The parts are joined with newlines, then every CR and LF becomes a space and the
            // result is trimmed. For example, head "select a", body "from t" and an empty tail
            // give "select a from t".
            this.m_sTargetQuery = new StringBuilder(String.valueOf(sql_head)).append("\n").append(sql_body).append("\n").append(sql_tail).toString();
            this.m_sTargetQuery = this.m_sTargetQuery.replace('\r', ' ').replace('\n', ' ').trim();

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  TargetQuery : ").append(this.m_sTargetQuery).toString());
            }

            // An all-blank head, body and tail trims to "", which counts as having no target
            // query.
            if (this.m_sTargetQuery.equals("")) {
                return false;
            }

            // Only for a SYBASE target is the configured SQL option text appended to the query.
            if (this.m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
                this.m_sTargetQuery = new StringBuilder(String.valueOf(this.m_sTargetQuery)).append(Config.getSqlOption0()).toString();

                if (Config.isTrace()) {
                    this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append(" TargetQuery(modified) : ").append(this.m_sTargetQuery).toString());
                }
            }

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  prepateStatement : select FIELD_KEY, FIELD_SEQ from NVSEMANTIC where SEGMENT_NO=?").toString());
            }

            // Each row maps a one-letter field key to a column position in the target query's
            // result.
            pstmt = _con.prepareStatement("select FIELD_KEY, FIELD_SEQ from NVSEMANTIC where SEGMENT_NO=?");

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  setInt(1,").append(this.m_jJob.getSegmentNo()).append(")").toString());
            }

            pstmt.setInt(1, this.m_jJob.getSegmentNo());

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  executeQuery").toString());
            }

            rs = pstmt.executeQuery();

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  while rs.next()").toString());
            }

            while (rs.next()) {
                fieldKey = rs.getString2(1).trim();

                if (Config.isTrace()) {
                    this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("   FIELD_KEY : ").append(fieldKey).toString());
                }

                fieldSeq = rs.getString2(2).trim();

                if (Config.isTrace()) {
                    this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("   FIELD_SEQ : ").append(fieldSeq).toString());
                }

                // K, E, N, S and F set the key, email, name, SMS-or-MMS and fax positions.
                // writeListFile parses the key and email positions, so a segment without K or E
                // rows makes it fail.
                if (fieldKey.equals("K")) {
                    this.m_jJob.setArg("_KEY_FIELD_SEQ", fieldSeq);
                } else if (fieldKey.equals("E")) {
                    this.m_jJob.setArg("_EMAIL_FIELD_SEQ", fieldSeq);
                } else if (fieldKey.equals("N")) {
                    this.m_jJob.setArg("_NAME_FIELD_SEQ", fieldSeq);
                } else if (fieldKey.equals("S")) {
                    // An S key goes to the SMS arg only when the channel type is S (any case);
                    // every other channel stores it as the MMS position.
                    if (this.m_jJob.getChannelType().equalsIgnoreCase("S"))
                        this.m_jJob.setArg("_SMS_FIELD_SEQ", fieldSeq);
                    else
                        this.m_jJob.setArg("_MMS_FIELD_SEQ", fieldSeq);
                } else {
                    // Keys other than K, E, N, S and F are skipped without setting any arg.
                    if (!fieldKey.equals("F"))
                        continue;
                    this.m_jJob.setArg("_FAX_FIELD_SEQ", fieldSeq);
                }

            }

            boolean bool = true;

            return bool;
        } finally {
            // Close failures are swallowed so they cannot replace the method's return value or a
            // thrown SQLException.
            try {
                if (rs != null) {
                    if (Config.isTrace()) {
                        this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  rs.close()").toString());
                    }

                    rs.close();
                }
            } catch (Exception localException1) {
            }
            try {
                if (pstmt != null) {
                    if (Config.isTrace()) {
                        this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  pstmt.close()").toString());
                    }

                    pstmt.close();
                }
            } catch (Exception localException2) {
            }
            rs = null;
            pstmt = null;
            sql_head = null;
            sql_body = null;
            sql_tail = null;
            // Only the local reference is cleared; the connection itself is released by
            // makeTarget.
            _con = null;
        }
    }

    /**
     * Loads the segment definition on a pooled repository connection and, for test or dev-mode
     * sends, the test users. It then writes the list file and returns the written row count, or -1
     * when the segment has no usable query.
     */
    public int makeTarget()
        throws Exception {
        iConnection con = null;
        try {
            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("- make target").toString());
            }

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append(" get connection").toString());
            }

            con = Connector.getConnection();

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append(" get connection ok").toString());
            }

            // This call fills m_sTargetDbSeq, m_sTargetQuery and the field-index args that
            // writeListFile needs.
            boolean bSegment = getTargetDbInfo(con);

            // The segment number and the final query are also stored as job args.
            if (bSegment) {
                this.m_jJob.setArg("_SEGMENT_NO", String.valueOf(this.m_jJob.getSegmentNo()));
                this.m_jJob.setArg("_SEGMENT_QUERY", this.m_sTargetQuery);

                this.logger.info(new StringBuilder(" - target db seq : ").append(this.m_sTargetDbSeq).toString());

                this.logger.info(new StringBuilder(" - target db kind : ").append(this.m_sTargetDbKind).toString());

                this.logger.info(new StringBuilder(" - target query : ").append(this.m_sTargetQuery).toString());

                // Test users are needed whenever writeListFile will replace the email column,
                // which happens under the same condition.
                if (!this.m_bRealSend || Config.useDevMode()) {
                    getTestUser(con);
                }
            } else {
                this.logger.info(" - no target query");
                // The return inside try still passes through finally, so the connection is freed
                // and writeListFile is not reached.
                return -1;
            }
        } finally {
            try {
                if (con != null) {
                    if (Config.isTrace()) {
                        this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append(" free connection").toString());
                    }

                    // Failures while freeing are ignored, so a result already produced is not
                    // lost.
                    Connector.freeConnection(con);
                }
            } catch (Exception localException1) {
            }
        }

        // the list file is written after the connection above has been released
        int i = writeListFile();

        return i;
    }

    /**
     * Performs no work in this worker.
     */
    public void preprocess() throws Exception {
    }
    
    /**
     * multi발송시 필터키필터 + 중복코드 제거
     */
    private HashMap<UserIdNEmail, UserIdNEmail> getFilterMap(){
		// Loads the filter set for id-only matching. The filter query comes from JobIntercepter
		// for the segment and runs on a pooled repository connection. Each row's first column
		// becomes a UserIdNEmail stored as both key and value, so the map acts as a set. Whether
		// duplicate ids collapse depends on UserIdNEmail's equals and hashCode. Any exception
		// yields null.
		HashMap<UserIdNEmail, UserIdNEmail> returnHash = new HashMap<UserIdNEmail, UserIdNEmail>();
		iConnection con = null;
		iStatement sts = null;
		iResultSet rs = null;
		String multiQuery = JobIntercepter.getFilterQuery(m_jJob.getSegmentNo());
		
		if (Config.isTrace()) {
			this.logger.info(" fiilter Select \n" + multiQuery);
		}
		
		try {
			con = Connector.getConnection();
			sts = con.createStatement();
			rs = sts.executeQuery(multiQuery);
			int i = 0;
			this.logger.info("filter selecting....");
			
			// The counter i counts every row read, duplicates included, so the logged filter count
			// can exceed the map size.
			while (rs.next()) {
				i = i + 1;
				String id = rs.getString(1);
				// Progress is logged every 10,000 rows, for example at rows 10000 and 20000.
				if(i%10000 == 0) {
					this.logger.info(" ** filter target selecting....(" + i + ")");
				}
				
				UserIdNEmail obj = new UserIdNEmail(id);
				returnHash.put(obj, obj);
			}
			
			this.logger.info(new StringBuffer().append("filter count : ").append(i));					
			return returnHash;
		} catch (Exception e) {
			// Any failure, including a failed connection or query, becomes null. writeListFile
			// turns null into an exception, so a filter that cannot be loaded stops the job
			// instead of sending to everyone.
			return null;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {								
			}	
			try {
				if (sts != null) {
					sts.close();
				}
			} catch (Exception e) {								
			}	
			try {
				if (con != null) {
					Connector.freeConnection(con);
				}
			} catch (Exception e) {								
			}		
		}
	}

	/**
	 * Same as getFilterMap but for id-and-email matching. It reads columns 1 and 2 of the filter
	 * query, trims both and builds two-part keys; it returns null on any exception.
	 */
	private HashMap<UserIdNEmail, UserIdNEmail> getFilterMapIdEmail() {
		HashMap<UserIdNEmail, UserIdNEmail> returnHash = new HashMap<UserIdNEmail, UserIdNEmail>();
		iConnection con = null;
		iStatement sts = null;
		iResultSet rs = null;
		String multiQuery = JobIntercepter.getFilterQuery(m_jJob.getSegmentNo());
		if (Config.isTrace()) {
			this.logger.info(" fiilter Select \n" + multiQuery);
		}

		try {
			con = Connector.getConnection();
			sts = con.createStatement();
			rs = sts.executeQuery(multiQuery);
			while (rs.next()) {
				// getString(...).trim() throws on a null id or email column. The catch then turns
				// that into a null map, which fails the list build.
				String id = rs.getString(1).trim();
				String email = rs.getString(2).trim();
				if (Config.isTrace()) {
					this.logger.info(new StringBuilder("[filtering target] id : ").append(id).append(", email :")
							.append(email).toString());
				}
				UserIdNEmail obj = new UserIdNEmail(id, email);
				// Key and value are the same object, so only membership is used by writeListFile.
				returnHash.put(obj, obj);
			}
			return returnHash;
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {								
			}	
			try {
				if (sts != null) {
					sts.close();
				}
			} catch (Exception e) {								
			}	
			try {
				if (con != null) {
					Connector.freeConnection(con);
				}
			} catch (Exception e) {								
			}	
		}
	}
	

    /**
     * Runs the target query and writes the list file: a header line of field metadata, then one
     * line per row that passes the filter. Each line has a running number, a reject code and all
     * columns, separated by tabs. The number of written lines is stored through
     * Util.updateTargetCnt and returned.
     */
    public int writeListFile()
        throws Exception {
        iConnection conTarget = null;
        iConnection con = null;
        iStatement stmt = null;
        iResultSet rs = null;

        int iKeyFieldIndex = 0;
        int iEmailfieldIndex = 0;
        ResultSetMetaData rsmd = null;
        String sTmp = null;
        String sRejectCd = "701";

        String sFields = null;
        String sTmpEmail = null;

        FileWriter fw = null;
        PrintWriter pw = null;

        HashMap<UserIdNEmail, UserIdNEmail> hFilterList= null;
        try {
        	
            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append(" writeListFile").toString());
            }

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  get target db connection : ").append(this.m_sTargetDbSeq).toString());
            }

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("Connector.getConnection(1) start").toString());
            }

            // The target connection is taken from the pool for m_sTargetDbSeq and must be returned
            // with the same sequence, as the finally block does.
            conTarget = Connector.getConnection(this.m_sTargetDbSeq);
            // This repository connection is used only at the end, to store the target count.
            con = Connector.getConnection();

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("Connector.getConnection(1) end").toString());
            }

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  createStatement").toString());
            }

            stmt = conTarget.createStatement();

            this.logger.info(" - execute target query...");

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  executeOriginalQuery : ").append(this.m_sTargetQuery).toString());
            }
            stmt = conTarget.createStatement();
            // The query is the single-line text built by getTargetDbInfo, including any SYBASE
            // option.
            rs = stmt.executeQuery(this.m_sTargetQuery);

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  getMetaData()").toString());
            }

            rsmd = rs.getMetaData();

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  getColumnCount()").toString());
            }

            int iColCnt = rsmd.getColumnCount();

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  ColumnCount : ").append(iColCnt).toString());
            }

            // The header line is built from the result metadata before any rows are read.
            sFields = getMetaData(iColCnt, rsmd);

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  Fields : ").append(sFields).toString());
            }

            // m_sListFile is set here and cleared at the end of run; deleteListFiles runs in run's
            // finally.
            this.m_sListFile = getListFileName();

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  ListFile : ").append(this.m_sListFile).toString());
            }

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  construct FileWriter").toString());
            }

            // false opens the file for overwrite, so an earlier list of the same name is replaced.
            fw = new FileWriter(this.m_sListFile, false);

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  construct PrintWriter").toString());
            }

            // With autoflush true, println flushes at the end of each row; the explicit flushes
            // below add to that.
            pw = new PrintWriter(fw, true);

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  write fields").toString());
            }

            // The header line comes first, so data lines start on the second line of the file.
            pw.println(sFields);

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append(sFields).toString());
            }

            int iTargetCnt = 0;

            // multi-发送时专用代码 -begin-
            
            // Map load(filtering key +  key distinct )
            if(Config.useMultiSendKeyIdEmail()) { // DB테이블의 값과 수신대상(id, email)비교일 경우
            	// This switch must match the one inside the row loop, so that filter keys and row
            	// keys are built from the same fields.
            	hFilterList = getFilterMapIdEmail(); 
            }else { // DB테이블의 값과 수신대상(id) 비교하는 경우
            	hFilterList = getFilterMap();
            }
            
            
            // A null map means the filter load failed. An empty map is allowed, but it skips every
            // row and gives a count of 0.
            if(hFilterList == null) {
            	throw new Exception(" -filter record is null.....");
            }
            this.logger.info(" # hFilterList.isEmpty() : " + hFilterList.isEmpty());
            // multi-发送时专用代码 -end-

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append(" m_jJob.getArg(\"_KEY_FIELD_SEQ\")").toString());
            }

            sTmp = this.m_jJob.getArg("_KEY_FIELD_SEQ");
            try {
                if (Config.isTrace()) {
                    this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append(" convert string to integer").toString());
                }

                // A missing or non-numeric _KEY_FIELD_SEQ (no K field for the segment) throws
                // NumberFormatException, which is rethrown with the raw value.
                iKeyFieldIndex = Integer.parseInt(sTmp);
            } catch (Exception e) {
                throw new Exception(new StringBuilder("invalid key field index : ").append(sTmp).toString());
            }
            
            sTmp = this.m_jJob.getArg("_EMAIL_FIELD_SEQ");
            try {
                if (Config.isTrace()) {
                    this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append(" convert string to integer").toString());
                }

                // The email position is required as well: without an E field for the segment, the
                // job fails here.
                iEmailfieldIndex = Integer.parseInt(sTmp);
            } catch (Exception e) {
                throw new Exception(new StringBuilder("invalid key field index : ").append(sTmp).toString());
            }

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append(" KeyFieldIndex : ").append(iKeyFieldIndex).toString());
            }

            this.logger.info(new StringBuilder(" - key field index : ").append(iKeyFieldIndex).toString());
            this.logger.info(new StringBuilder("* RejectList Make Start : ").append(DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", new Date())).toString());

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  write records... (RealSend)").toString());
            }
            
            // multi-发送时专用代码 -begin-  (step1 : skip & filtering & reject logger)
            int skipCount = 0;
            // multi-发送时专用代码 -end-
            
            int testTarget = 0;
            String line = null;
            this.logger.info(" - write list file...");
            // 数据库读取条件
            while (rs.next()) {

        		
                // Columns are 1-based, matching the FIELD_SEQ values read in getTargetDbInfo.
                String id =  rs.getString2(iKeyFieldIndex);
                String email = rs.getString2(iEmailfieldIndex);
                UserIdNEmail ueKey = null;
                // Row keys are built the same way as the filter map keys, either id plus email or
                // id alone.
                if(Config.useMultiSendKeyIdEmail()) {
                	ueKey = new UserIdNEmail(id, email); // key -> id + email
                }else {
                	ueKey = new UserIdNEmail(id); // key -> id
                }
                
                // Rows absent from the filter set are dropped without a line number, so iTargetCnt
                // counts only written rows; in trace mode every 10,000th skipped row is logged.
                if(hFilterList.containsKey(ueKey) == false) { // DB에 값이 없을 경우
                	skipCount++;
                	if (Config.isTrace()) {
                		if(skipCount % 10000 == 0) {
                			this.logger.info(new StringBuilder("[resend & multi] row skip : ").append(ueKey.toString()).toString());
                		}
                    }
                	continue;
                }
                
                	
                // reject处理
                sRejectCd = "701";

                // The email position is parsed again for each row into m_iChannelFieldIndex, which
                // the column loop uses to decide where test addresses are substituted.
                sTmp = this.m_jJob.getArg("_EMAIL_FIELD_SEQ");
                this.m_iChannelFieldIndex = Integer.parseInt(sTmp);
                sTmpEmail = rs.getString(this.m_iChannelFieldIndex).trim();
                // With DB-based rejection enabled, the reject table is consulted only for jobs
                // whose _REJECT_FROM_DB arg is Y (any case).
                if ((Config.useRejectFromDB())&&(this.m_jJob.getArg("_REJECT_FROM_DB").equalsIgnoreCase("Y")))
                {
                	if (this.m_htTmpRejectTable.containsKey(sTmpEmail)) {
                		this.logger.info(new StringBuilder("rejected...! ").append(sTmpEmail).toString());
                		sRejectCd = "999";
                    }
                }
                // Without DB-based rejection, the reject table is consulted when it was loaded,
                // that is, when the reject manager was on at construction.
                if ((!Config.useRejectFromDB())&&(this.m_htTmpRejectTable != null) && (this.m_htTmpRejectTable.containsKey(sTmpEmail))){
                    this.logger.info(new StringBuilder("rejected...! ").append(sTmpEmail).toString());
                    sRejectCd = "999";
                }
                // Rows not already rejected get their code from checkRestriction, which may
                // replace the default 701.
                if (!sRejectCd.equals("999"))
                {
                  sRejectCd = checkRestriction(sTmpEmail);
                }
                // reject处理

                for (int i = 0; i <= iColCnt; i++)
                {
                  // Position 0 is not a column. It writes the 1-based row number and the reject
                  // code, so the second written row of a three-column result reads
                  // "2\t701\tv1\tv2\tv3".
                  if (i == 0) {
                    sTmp = String.valueOf(iTargetCnt + 1);
                    pw.print(sTmp);
                    pw.print("\t");
                    pw.print(sRejectCd);
                    pw.print("\t");
                  }
                  else
                  {
                    sTmp = rs.getString2(i).trim();

                    // Each value is trimmed and revised before optional DES encryption, so
                    // encryption applies to the revised value.
                    sTmp = Util.revisionValue(sTmp);
                    if (Config.useEncryptList()) {
                      sTmp = Util.getDesEncryptedString(sTmp);
                    }

                    // In test or dev mode, the email column is replaced by a test address after
                    // revision and encryption, so the address is written as getTestEmail returns
                    // it.
                    if ((Config.useDevMode() || !this.m_bRealSend) && (i == this.m_iChannelFieldIndex)) {
                      sTmp = getTestEmail(testTarget++);

                      // testTarget cycles over the test users. With three users, rows get users 0,
                      // 1, 2, 0 and so on.
                      if (testTarget >= this.m_saTestUser.length)
                        testTarget = 0;
                    }
                    // Only the last column ends the line; earlier columns are followed by a tab.
                    if (i == iColCnt) {
                      pw.println(sTmp);
                      if (Config.isTrace()) {
                        line = new StringBuilder(String.valueOf(line)).append(sTmp).toString();
                      }
                    }
                    else {
                      pw.print(sTmp);
                      pw.print("\t");

                      if (Config.isTrace()) {
                        line = new StringBuilder(String.valueOf(line)).append(sTmp).append("  ").toString();
                      }
                    }

                    // iTargetCnt is not yet incremented, so this flush fires for the 1st, 1001st,
                    // 2001st and later written rows.
                    if (iTargetCnt % 1000 == 0) {
                      pw.flush();
                      if (Config.isTrace()) {
                        this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("(").append(iTargetCnt).append(") ").append(sTmp).toString());
                      }
                    }
                  }
                }

                // In trace mode the accumulated text of every 1000th written row is logged, then
                // reset.
                if ((iTargetCnt % 1000 == 0) && 
                  (Config.isTrace())) {
                  this.logger.info(new StringBuilder("[target count : ").append(iTargetCnt).append("] ").append(line).toString());

                  line = null;
                }

                // Incremented only after a row is fully written, so the count equals the number of
                // data lines.
                iTargetCnt++;
            }

            pw.flush();
            this.logger.info(new StringBuilder("* Resend & Multi List Make End : ").append(DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", new Date())).toString());

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  ").append(iTargetCnt).append(" line(s) written").toString());
            }

            this.logger.info(new StringBuilder(" - ").append(iTargetCnt).append(" line(s) written").toString());
            // The count is saved on the repository connection before the resources are released.
            Util.updateTargetCnt(con, this.m_jJob.getClient(), this.m_jJob.getNo(), this.m_jJob.getResultSeq(), iTargetCnt);

            // The same count becomes m_iTargetCount in run and decides how the list is allocated
            // to the MAS servers.
            return iTargetCnt;
        } finally {
            // Each resource is closed in its own try so that one failure does not skip the others,
            // and close errors never mask the method's result or exception.
            try {
                if (rs != null) {
                    if (Config.isTrace()) {
                        this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  rs.close()").toString());
                    }

                    rs.close();
                }
            } catch (Exception e) {
            }
            try {
                if (stmt != null) {
                    if (Config.isTrace()) {
                        this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  stmt.close()").toString());
                    }

                    stmt.close();
                }
            } catch (Exception e) {
            }
            try {
                if (conTarget != null) {
                    if (Config.isTrace()) {
                        this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  free target db connection").toString());
                    }

                    // The target connection goes back to the pool it came from, keyed by the
                    // database sequence.
                    Connector.freeConnection(this.m_sTargetDbSeq, conTarget);
                }
            } catch (Exception e) {
            }

            try {
                if (con != null) {
                    if (Config.isTrace()) {
                        this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  free target db connection").toString());
                    }

                    // The repository connection is freed separately from the target one.
                    Connector.freeConnection(con);
                }
            } catch (Exception e) {
            }
            rs = null;
            stmt = null;
            try {
                if (pw != null) {
                    if (Config.isTrace()) {
                        this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  close PrintWriter").toString());
                    }

                    // Closing the PrintWriter flushes any remaining output and closes the
                    // underlying FileWriter; fw is still closed on its own in case pw was never
                    // created.
                    pw.close();
                }
            } catch (Exception e) {
            }
            try {
                if (fw != null) {
                    if (Config.isTrace()) {
                        this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append("  close FileWriter").toString());
                    }

                    fw.close();
                }
            } catch (Exception e) {
            }
            pw = null;
            fw = null;
            rsmd = null;
            sTmp = null;
            sFields = null;
        }
    }

    /**
     * Runs the whole job. It builds the target list (step 1), allocates it to the MAS servers and
     * sends it (step 2), then records success or failure. Interrupt checks between stages return
     * early, and the finally block always releases counters, list files and fields.
     */
    @Override
    public void run() {
        MtsInfo[] mia = (MtsInfo[])null;
        boolean bInterrupt = false;
        boolean bError = false;
        // iStep tells the error handler which stage failed; 0 remains only if the exception comes
        // before the first step marker.
        int iStep = 0;
        try {
            this.m_dStartTime = new Date();

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append(" iStep 1").toString());
            }

            iStep = 1;

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append(" setJobStatus: W").toString());
            }

            // The waiting status is recorded and informService(-1) is called before any work
            // starts.
            setJobStatus("W");
            informService(-1);

            // Checked before and again after the target list is built, so an interrupt during the
            // slow query still stops the job before sending.
            bInterrupt = processInterrupt("MAKE_TARGET");

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append(" processInterrupt check_1 : ").append(bInterrupt).toString());
            }

            if (bInterrupt) {
                return;
            }

            // makeTarget returns -1 when the segment has no query; that value is stored as the
            // job's target count and passed on to allocateMas.
            this.m_iTargetCount = makeTarget();
            this.m_jJob.setTargetCnt(this.m_iTargetCount);

            // An interrupt return still passes through finally, which deletes the list files and
            // releases the counters.
            bInterrupt = processInterrupt("MAKE_TARGET");

            if (Config.isTrace()) {
                this.logger.info(new StringBuilder("[").append(getClass().getName()).append(": ").append(this.m_jJob.getResultSeq()).append("] ").append(" processInterrupt check_2 : ").append(bInterrupt).toString());
            }

            if (bInterrupt) {
                return;
            }

            // mia stays null if a failure happens before this point, and deleteListFiles in
            // finally receives that null.
            mia = getMasInfo();

            // The allocation splits the written count across the MAS servers from getMasInfo.
            allocateMas(mia, this.m_iTargetCount);

            iStep = 2;

            this.m_dListTime = new Date();

            // Step 2 starts here, so any later exception is reported as MTS_SEND.
            bInterrupt = processInterrupt("MTS_SEND");

            if (bInterrupt) {
                return;
            }

            // When file attachment is configured, a failure to send attachments aborts the job as
            // an error.
            if (Config.useFileAttach()) {
                boolean bool = processFileAttach(mia);

                if (!bool) {
                    throw new Exception("attach-file sending failed");
                }
            }

            // lbsFileAttach returning false is not an error; it is only logged.
            boolean bool = lbsFileAttach(mia);

            if (!bool) {
                this.logger.info("attach-file not exist");
            }

            // The value returned by sendToMas is passed to informService.
            int iMasCount = sendToMas(mia, this.m_iTargetCount);

            this.m_dMasSendTime = new Date();

            // Status E and the end time are set only after the send returned normally.
            setJobStatus("E");

            this.m_jJob.setEndTime(DateUtil.dateToString("yyyyMMddHHmm", new Date()));

            // The result of sendToMas is reported here; the error path reports -1 instead.
            informService(iMasCount);

            String tempMasList = "";
            for (int i = 0; i < mia.length; i++) {
                tempMasList = new StringBuilder(String.valueOf(tempMasList)).append(mia[i]).toString();
            }

            // The success log records the start, list and send times and the index of the MAS
            // server used.
            Log.logJob(this.m_jJob.getNo(), this.m_jJob.getResultSeq(), this.m_jJob.getType(), this.m_jJob.getClient(), this.m_jJob.getSendMode(), this.m_jJob.getJobClass(), this.m_jJob.getChannelType(), this.m_jJob.getRequestTime(), this.m_dStartTime, this.m_dListTime, this.m_dMasSendTime, "SUCCESS", "MTS_SEND", this.m_jJob.getName(), this.m_jJob.getRequesterIp(), String.valueOf(this.m_iSendMasIndex));

            // A report is made only for scheduled jobs (type S or N) sent in real mode with
            // reporting enabled.
            if ((this.m_bSchedule) && (this.m_bRealSend) && (Config.isReport())) {
                report();
            }
        } catch (Exception e) {
            this.logger.error(e.toString(), e);
            bError = true;
            this.logger.error("", e);

            // Any exception marks the job O and stores its text as the job's error message.
            setJobStatus("O");

            this.m_jJob.setErrorMsg(e.toString());

            String sStatus = null;

            // Failures in step 0 or 1 are logged as MAKE_TARGET; later failures are logged as
            // MTS_SEND.
            if ((iStep == 0) || (iStep == 1)) {
                sStatus = "MAKE_TARGET";
            } else {
                sStatus = "MTS_SEND";

                // The failing MAS server's IP is appended when it was recorded, as in
                // MTS_SEND(ip).
                if (this.m_sErrorMasIp != null) {
                    sStatus = new StringBuilder(String.valueOf(sStatus)).append("(").append(this.m_sErrorMasIp).append(")").toString();
                }
            }

            Log.logJob(this.m_jJob.getNo(), this.m_jJob.getResultSeq(), this.m_jJob.getType(), this.m_jJob.getClient(), this.m_jJob.getSendMode(), this.m_jJob.getJobClass(), this.m_jJob.getChannelType(), this.m_jJob.getRequestTime(), this.m_dStartTime, this.m_dListTime, this.m_dMasSendTime, "FAIL", sStatus, this.m_jJob.getName(), this.m_jJob.getRequesterIp(), null);

            Log.logErr(this.m_jJob.getNo(), this.m_jJob.getResultSeq(), this.m_jJob.getType(), this.m_jJob.getClient(), this.m_jJob.getSendMode(), this.m_jJob.getJobClass(), this.m_jJob.getChannelType(), this.m_jJob.getName(), this.m_jJob.getRequesterIp(), e, 3);

            sStatus = null;

            // The service is told -1 once a step has started, matching the call made at the start
            // of the run.
            if (iStep > 0)
                informService(-1);
        }
        finally
        {
            // Matches the increment in the constructor. m_cnt is nulled right after, so the
            // decrement happens only once per instance.
            this.m_cnt.dec();
            this.m_cnt = null;

            // The list files are removed on both success and failure; bError tells deleteListFiles
            // which case applies.
            deleteListFiles(mia, bError);

            mia = (MtsInfo[])null;
            this.m_lsf = null;
            this.m_jJob = null;
            this.m_sTargetDbSeq = null;
            this.m_sTargetDbKind = null;
            this.m_sTargetQuery = null;
            this.m_saTestUser = null;
            this.m_sListFile = null;
            this.m_dListTime = null;
            this.m_dMasSendTime = null;

            // The inherited counter is decremented last, after all per-job fields have been
            // cleared.
            this.counter.dec();
        }
    }
}
