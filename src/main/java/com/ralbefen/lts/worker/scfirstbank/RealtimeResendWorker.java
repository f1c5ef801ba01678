/*
 * Runs one resend job from start to finish on its own thread. It loads the job's definition from
 * the main database and records a send-result row. It then runs the resend condition against the
 * segment's target database to write a tab-separated list file, picks the MAS servers and sends
 * the list to them. Job fields set by getAdditionalJobInfoFromDb feed getTargetDbInfo through the
 * segment number, and writeListFile relies on the target database sequence and query that
 * getTargetDbInfo stores. A shared Counter counts live workers: the constructor increments it and
 * run's finally block decrements it.
 */
package com.ralbefen.lts.worker.scfirstbank;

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
import com.ralbefen.lts.util.Log;
import com.ralbefen.lts.util.Util;
import com.ralbefen.lts.worker.Worker;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Worker for one resend job. An instance is built, run once, and then its references are cleared,
 * so it cannot be run a second time.
 */
public class RealtimeResendWorker extends Worker {
    static Logger logger = Logger.getLogger(RealtimeResendWorker.class);

    /**
     * Keeps the job, counter and spool file and derives mode flags from the job. It marks the job
     * waiting ("W") and increments the shared counter as its last steps, so the counter only goes
     * up if every earlier step succeeded. run() must then be called to bring the counter back
     * down.
     */
    public RealtimeResendWorker(final Job _job, final Counter _cnt,
            final LimitSpoolFile _lsf) throws Exception {
        this.m_jJob = _job;
        this.m_cnt = _cnt;
        this.m_lsf = _lsf;
        // The recover-file flag is true exactly when a LimitSpoolFile was supplied.
        if (this.m_lsf == null)
            this.m_bUseRecoverFile = false;
        else
            this.m_bUseRecoverFile = true;
        // Send mode "R" selects real sending. Any other mode goes through the test path in
        // writeListFile, which caps the row count and writes no records.
        this.m_bRealSend = this.m_jJob.getSendMode().equals("R");
        // Client "EM" selects the campaign tables, and any other client selects the ecare tables
        // in getAdditionalJobInfoFromDb.
        this.m_bEM = this.m_jJob.getClient().equals("EM");
        if (Config.isTrace())
            logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] " + "job type : "
                    + this.m_jJob.getType());
        if (Config.isTrace())
            logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] " + "client : "
                    + this.m_jJob.getClient());
        if (Config.isTrace())
            logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] " + "send mode : "
                    + this.m_jJob.getSendMode());
        if (Config.isTrace())
            logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                    + "campaign(ecare) class : " + this.m_jJob.getJobClass());
        if (Config.isTrace())
            logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] " + "channel type : "
                    + this.m_jJob.getChannelType());
        this.m_jJob.setStatus("W");
        // Paired with m_cnt.dec() in run's finally block. This keeps the worker count right even
        // when run fails.
        this.m_cnt.inc();
    }

    /**
     * Same as the other constructor but also stores an id, which preprocess writes into its trace
     * log.
     */
    public RealtimeResendWorker(final String id, final Job _job, final Counter _cnt,
            final LimitSpoolFile _lsf) throws Exception {
        this.m_sId = id;
        this.m_jJob = _job;
        this.m_cnt = _cnt;
        this.m_lsf = _lsf;
        if (this.m_lsf == null)
            this.m_bUseRecoverFile = false;
        else
            this.m_bUseRecoverFile = true;
        this.m_bRealSend = this.m_jJob.getSendMode().equals("R");
        this.m_bEM = this.m_jJob.getClient().equals("EM");
        if (Config.isTrace())
            logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] " + "job type : "
                    + this.m_jJob.getType());
        if (Config.isTrace())
            logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] " + "client : "
                    + this.m_jJob.getClient());
        if (Config.isTrace())
            logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] " + "send mode : "
                    + this.m_jJob.getSendMode());
        if (Config.isTrace())
            logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                    + "campaign(ecare) class : " + this.m_jJob.getJobClass());
        if (Config.isTrace())
            logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] " + "channel type : "
                    + this.m_jJob.getChannelType());
        this.m_jJob.setStatus("W");
        this.m_cnt.inc();
    }

    /**
     * Drives the job through its stages: preprocess, mark waiting, make the target list, pick MAS
     * servers and send to them, then mark the job ended ("E") and log success. iStep records how
     * far the job got, so a failure can be logged as MAKE_TARGET (steps 0–1) or MTS_SEND (step 2).
     * The finally block always decrements the counter, deletes list files and drops its
     * references.
     */
    public void run() {
        MtsInfo mia[] = (MtsInfo[]) null;
        boolean bInterrupt = false;
        boolean bError = false;
        // 0 means preprocess has not finished, 1 means the target phase, and 2 means the MAS
        // allocation or send phase.
        int iStep = 0;
        try {
            this.m_dStartTime = new Date();
            preprocess();
            if (Config.isTrace())
                logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] " + " iStep 1");
            iStep = 1;
            if (Config.isTrace())
                logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                        + " setJobStatus: W");
            setJobStatus("W");
            // -1 is the value sent to informService before any send count exists. The catch block
            // sends it again on failure.
            informService(-1);
            // The interrupt check runs both before and after makeTarget, so a request that arrives
            // while the list is being built stops the job before any MAS work.
            bInterrupt = processInterrupt("MAKE_TARGET");
            if (Config.isTrace())
                logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                        + " processInterrupt check" + bInterrupt);
            if (bInterrupt)
                return;
            // makeTarget returns -1 when no target query could be set up. Otherwise it returns the
            // number of records written.
            this.m_iTargetCount = makeTarget();
            bInterrupt = processInterrupt("MAKE_TARGET");
            if (Config.isTrace())
                logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                        + " processInterrupt check" + bInterrupt);
            if (bInterrupt)
                return;
            mia = getMasInfo();
            int iMasCount = 0;
            boolean bExceptionChk = true;
            // Retries allocation and sending for as long as sendToMas returns -1. Before each
            // retry the MAS list is rebuilt by refeshMasInfo. The first pass skips the refresh
            // because iMasCount starts at 0.
            while (bExceptionChk) {
                if (iMasCount == -1) {
                    mia = refeshMasInfo();
                    bExceptionChk = true;
                }

                // After allocation the job is in the send phase. From here on, a failure is logged
                // as MTS_SEND with the failing MAS IP, if one was recorded.
                allocateMas(mia, this.m_iTargetCount);
                iStep = 2;
                this.m_dListTime = new Date();
                bInterrupt = processInterrupt("MTS_SEND");
                if (bInterrupt)
                    return;
                // When file attachment is enabled, a failed attachment aborts the job through the
                // catch block. The lbs attachment step below only logs when it returns false.
                if (Config.useFileAttach())
                    if (!processFileAttach(mia))
                        throw new Exception("attach-file sending failed");
                if (!lbsFileAttach(mia)) {
                    logger.info("attach-file not exist");
                }

                // Its result is passed to informService after the loop, so the service receives
                // the MAS count instead of -1 only on success.
                iMasCount = sendToMas(mia, this.m_iTargetCount);

                if (iMasCount != -1)
                    bExceptionChk = false;
            }
            this.m_dMasSendTime = new Date();
            setJobStatus("E");
            informService(iMasCount);
            String tempMasList = "";
            for (int i = 0; i < mia.length; i++) {
                tempMasList += mia[i];
            }
            // The last field is the index of the MAS that was used, taken from m_iSendMasIndex and
            // not from tempMasList.
            Log.logJob(this.m_jJob.getNo(), this.m_jJob.getResultSeq(), this.m_jJob.getType(),
                    this.m_jJob.getClient(), this.m_jJob.getSendMode(), this.m_jJob.getJobClass(),
                    this.m_jJob.getChannelType(), this.m_jJob.getRequestTime(), this.m_dStartTime,
                    this.m_dListTime, this.m_dMasSendTime, "SUCCESS", "MTS_SEND", this.m_jJob.getName(),
                    this.m_jJob.getRequesterIp(), String.valueOf(this.m_iSendMasIndex));
            if (Config.isReport())
                report();
        } catch (Exception e) {
            if (Config.isTrace())
                logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] " + getName());
            logger.error(e.toString(), e);
            bError = true;
            logger.error("", e);
            // The job is marked with status "O" and keeps the exception text as its error message
            // before the failure is logged.
            setJobStatus("O");
            this.m_jJob.setErrorMsg(e.toString());
            String sStatus = null;
            // For example, an exception in sendToMas after iStep was set to 2, with m_sErrorMasIp
            // set, is logged as "MTS_SEND(<that ip>)". An exception in makeTarget is logged as
            // "MAKE_TARGET".
            if ((iStep == 0) || (iStep == 1))
                sStatus = "MAKE_TARGET";
            else {
                sStatus = "MTS_SEND";

                if (this.m_sErrorMasIp != null)
                    sStatus = sStatus + "(" + this.m_sErrorMasIp + ")";
            }
            Log.logJob(this.m_jJob.getNo(), this.m_jJob.getResultSeq(), this.m_jJob.getType(),
                    this.m_jJob.getClient(), this.m_jJob.getSendMode(), this.m_jJob.getJobClass(),
                    this.m_jJob.getChannelType(), this.m_jJob.getRequestTime(), this.m_dStartTime,
                    this.m_dListTime, this.m_dMasSendTime, "FAIL", sStatus, this.m_jJob.getName(),
                    this.m_jJob.getRequesterIp(), null);
            Log.logErr(this.m_jJob.getNo(), this.m_jJob.getResultSeq(), this.m_jJob.getType(),
                    this.m_jJob.getClient(), this.m_jJob.getSendMode(), this.m_jJob.getJobClass(),
                    this.m_jJob.getChannelType(), this.m_jJob.getName(), this.m_jJob.getRequesterIp(),
                    e, 3);
            sStatus = null;
            // The service is only told about the failure when preprocess has completed. A failure
            // in preprocess itself sends nothing.
            if (iStep > 0)
                informService(-1);
        } finally {
            this.m_cnt.dec();
            this.m_cnt = null;
            // bError is passed to deleteListFiles so that it can treat list files from a failed
            // run differently. mia may still be null here if the failure came before getMasInfo.
            deleteListFiles(mia, bError);
            mia = (MtsInfo[]) null;
            this.m_lsf = null;
            // Once the job is cleared, every method that reads m_jJob fails on this instance. This
            // is why a worker runs only once.
            this.m_jJob = null;
            this.m_sTargetDbSeq = null;
            this.m_sTargetDbKind = null;
            this.m_sTargetQuery = null;
            this.m_saTestUser = null;
            this.m_sListFile = null;
            this.m_dListTime = null;
            this.m_dMasSendTime = null;
        }
    }

    /**
     * Reads the segment's target database details on a pooled main connection and frees that
     * connection. It then writes the list file and returns its line count, or returns -1 when
     * getTargetDbInfo finds no target query.
     */
    public int makeTarget() throws Exception {
        iConnection con = null;
        String sTmp = null;
        try {
            if (Config.isTrace())
                logger.info(
                        "[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] " + "- make target");
            con = Connector.getConnection();
            boolean bSegment = getTargetDbInfo(con);

            if (bSegment) {
                logger.info(" - target db seq : " + this.m_sTargetDbSeq);
                logger.info(" - target db kind : " + this.m_sTargetDbKind);
                logger.info(" - target query : " + this.m_sTargetQuery);
            } else {
                logger.info(" - no target query");
            }

            // Returning here still runs the finally block, so the connection is freed on every
            // path.
            if (!bSegment)
                return -1;
        } finally {
            try {
                if (con != null) {
                    if (Config.isTrace())
                        logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                                + " free connection");
                    Connector.freeConnection(con);
                }
            } catch (Exception e) {
            }
            sTmp = null;
        }

        // Called after the main connection is released. writeListFile opens its own connections to
        // the target database and the main database.
        int iCnt = writeListFile();

        return iCnt;
    }

    /**
     * Loads the job's handler, template, segment and sender details into m_jJob, then inserts the
     * send-result row stamped with the current start date and time. Every failure is logged and
     * rethrown, so run records it with iStep still at 0.
     */
    public void preprocess() throws Exception {
        iConnection con = null;
        Date dDate = null;
        String sStartDt = null;
        String sStartTm = null;
        try {
            if (Config.isTrace())
                logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                        + this.m_sId + "- preprocess");
            con = Connector.getConnection();
            // A false result means no matching row exists. The exception text names the campaign
            // table for client "EM" and the ecare table otherwise.
            boolean bGetInfo = getAdditionalJobInfoFromDb(con);
            if (!bGetInfo) {
                if (this.m_jJob.getClient().equals("EM")) {
                    throw new Exception("campaign_no or handler or template not exists (campaign_no="
                            + this.m_jJob.getNo() + ")");
                }
                throw new Exception(
                        "ecare_no or handler or template not exists or ecare_sts is 'P' (ecare_no="
                                + this.m_jJob.getNo() + ")");
            }
            dDate = new Date();
            // The start date is formatted as eight digits (yyyyMMdd) and the time as six. For
            // example, 14:05:09 becomes "140509".
            sStartDt = DateUtil.dateToString("yyyyMMdd", dDate);
            sStartTm = DateUtil.dateToString("HHmmss", dDate);
            if (con == null)
                con = Connector.getConnection();
            // Runs on the same connection, which is released in the finally block whether or not
            // the insert succeeds.
            Util.insertIntoNVECARESENDRESULT(con, this.m_jJob.getNo(), this.m_jJob.getResultSeq(),
                    sStartDt, sStartTm);
        } catch (Exception ex) {
            if (Config.isTrace())
                logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                        + this.m_jJob.getResultSeq() + "- preprocess error");
            logger.error(ex.toString(), ex);
            throw ex;
        } finally {
            if (Config.isTrace())
                logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                        + this.m_jJob.getResultSeq() + "- preprocess end");
            try {
                if (con != null) {
                    if (Config.isTrace())
                        logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                                + this.m_jJob.getResultSeq() + "preprocess:free connection");
                    Connector.freeConnection(con);
                }
            } catch (Exception e) {
            }
            dDate = null;
            sStartDt = null;
            sStartTm = null;
        }
    }

    /**
     * Runs the resend query on the target database and writes the list file that is later sent to
     * the MAS servers. The first line is the field header built by getMetaData. Each record
     * follows as "seq<TAB>701<TAB>col1<TAB>…<TAB>colN". The method returns the number of records
     * written. In test mode no records are written, so it returns 0.
     */
    public int writeListFile() throws Exception {
        int iTestMailNo = Config.getTestMailNo();
        iConnection conTarget = null;
        iConnection con = null;
        iStatement stmt = null;
        iResultSet rs = null;
        ResultSetMetaData rsmd = null;
        StringBuffer sbTmp = null;
        String sTmp = null;
        // Every record line carries this fixed code as its second field.
        String sRejectCd = "701";
        String sFields = null;
        FileWriter fw = null;
        PrintWriter pw = null;
        try {
            if (Config.isTrace())
                logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                        + " writeListFile");

            if (Config.isTrace())
                logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                        + "  get target db connection : " + this.m_sTargetDbSeq);
            // The target connection comes from the pool named by m_sTargetDbSeq, so
            // getTargetDbInfo must have run first. The same sequence is passed back when the
            // connection is freed.
            conTarget = Connector.getConnection(this.m_sTargetDbSeq);
            con = Connector.getConnection();

            if (Config.isTrace())
                logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                        + "  createStatement");
            stmt = conTarget.createStatement();

            // In test mode the statement's row count is capped at the configured test mail number.
            // The finally block undoes the cap on the same statement before closing it.
            if (!this.m_bRealSend)
                setRowCount(iTestMailNo, stmt);
            logger.info(" - execute target query...");
            if (Config.isTrace())
                logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                        + "  executeQuery : " + this.m_sTargetQuery);
            rs = stmt.executeQuery(this.m_sTargetQuery);

            if (Config.isTrace())
                logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                        + "  getMetaData()");
            rsmd = rs.getMetaData();
            if (Config.isTrace())
                logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                        + "  getColumnCount()");
            int iColCnt = rsmd.getColumnCount();
            if (Config.isTrace())
                logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                        + "  ColumnCount : " + iColCnt);

            sFields = getMetaData(iColCnt, rsmd);
            sbTmp = null;
            if (Config.isTrace())
                logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                        + "  Fields : " + sFields);
            logger.info(" - write list file...");
            // Stored in a field so that run's cleanup step can delete the file later.
            this.m_sListFile = getListFileName();
            if (Config.isTrace())
                logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                        + "  ListFile : " + this.m_sListFile);
            // append=false, so any earlier list file with this name is overwritten.
            fw = new FileWriter(this.m_sListFile, false);
            // Auto-flush is on, so each println flushes a completed record line to the file.
            pw = new PrintWriter(fw, true);
            if (Config.isTrace())
                logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                        + "  write fields");
            pw.println(sFields);
            if (Config.isTrace())
                logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                        + sFields);

            int iTargetCnt = 0;

            int iDivideJobCnt = -1;
            int iDivideJobSeq = -1;

            if (this.m_bRealSend) {
                logger.info("* RejectList Make Start : "
                        + DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));

                if (Config.isTrace())
                    logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                            + "  write records... (RealSend)");
                while (rs.next()) {
                    // Runs from 0 to iColCnt inclusive. Pass 0 writes the sequence and reject-code
                    // prefix, and passes 1..iColCnt read the 1-based result columns. For example,
                    // with 2 columns the first row becomes "1", "701", then the two revised
                    // values, and the last value ends the line.
                    for (int i = 0; i <= iColCnt; i++) {
                        if (i == 0) {
                            sTmp = String.valueOf(iTargetCnt + 1);
                            pw.print(sTmp);
                            pw.print("\t");

                            pw.print(sRejectCd);
                            pw.print("\t");
                        } else {
                            // Each value is trimmed and then passed through Util.revisionValue
                            // before it is written.
                            sTmp = rs.getString2(i).trim();
                            sTmp = Util.revisionValue(sTmp);
                            if (i == iColCnt) {
                                pw.println(sTmp);
                            } else {
                                pw.print(sTmp);
                                pw.print("\t");
                            }

                            // Traces every column of each row whose zero-based index is a multiple
                            // of 1000: rows 0, 1000, 2000 and so on.
                            if (iTargetCnt % 1000 == 0)
                                if (Config.isTrace())
                                    logger.info("[" + getClass().getName() + ": "
                                            + this.m_jJob.getResultSeq() + "] " + "(" + iTargetCnt + ") "
                                            + sTmp);
                            sbTmp = null;
                        }
                    }
                    // The counter goes up after the row is written, so the sequence printed in the
                    // row is one more than its index. The value returned equals the number of
                    // rows.
                    iTargetCnt++;
                }
            }
            logger.info(" - " + iTargetCnt + " line(s) written");
            return iTargetCnt;
        } finally {
            try {
                if (rs != null) {
                    if (Config.isTrace())
                        logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                                + "  rs.close()");
                    rs.close();
                }
            } catch (Exception e) {
            }
            // Must run before stmt.close(), because resetting the row count needs the open
            // statement.
            if (stmt != null && !this.m_bRealSend)
                resetRowCount(stmt);
            try {
                if (stmt != null) {
                    if (Config.isTrace())
                        logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                                + "  stmt.close()");
                    stmt.close();
                }
            } catch (Exception e) {
            }
            try {
                if (conTarget != null) {
                    if (Config.isTrace())
                        logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                                + "  free target db connection");
                    // The target connection goes back to the pool it came from by passing its
                    // sequence. The main connection is freed separately below.
                    Connector.freeConnection(this.m_sTargetDbSeq, conTarget);
                }
            } catch (Exception e) {
            }
            try {
                if (con != null) {
                    if (Config.isTrace())
                        logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                                + "  free target db connection");
                    Connector.freeConnection(con);
                }
            } catch (Exception e) {
            }
            rs = null;
            stmt = null;
            try {
                // The PrintWriter is closed first so that its buffered output reaches the
                // FileWriter before that writer is closed.
                if (pw != null) {
                    if (Config.isTrace())
                        logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                                + "  close PrintWriter");
                    pw.close();
                }
            } catch (Exception e) {
            }
            try {
                if (fw != null) {
                    if (Config.isTrace())
                        logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                                + "  close FileWriter");
                    fw.close();
                }
            } catch (Exception e) {
            }
            pw = null;
            fw = null;
            rsmd = null;
            sbTmp = null;
            sTmp = null;
            sFields = null;
        }
    }

    /**
     * Reads one row describing the job: handler, template, segment number, name, user id, class,
     * channel type and the sender and receiver details. It copies these into m_jJob and sets
     * _RESEND_YN to "Y". It returns false when no row matches. For the ecare tables this includes
     * the case where ECARE_STS is 'P'. Only SQLException is logged and rethrown here. A
     * non-numeric segment number raises NumberFormatException, which passes through uncaught.
     */
    public boolean getAdditionalJobInfoFromDb(iConnection _con) throws SQLException {
        String sDbServer = null;
        iPreparedStatement pstmt = null;
        iStatement stmt = null;
        iResultSet rs = null;
        String sQuery = null;
        String sJobClass = null;
        String sChannelType = null;
        String sHandler = null;
        String sTemplate = null;
        String sTmp = null;
        String sRetmailReceiver = null;
        String sSenderNm = null;
        String sSenderEmail = null;
        String sSenderTel = null;
        String sReceiverNm = null;
        String sRetryCnt = null;
        String sReceiveConfirm = null;
        try {
            sDbServer = Config.getDbServer();
            // Sybase uses a plain Statement so that the session text size can be raised first.
            // Other servers use a prepared statement with the job number bound as an int.
            if (sDbServer.equalsIgnoreCase("SYBASE")) {
                stmt = _con.createStatement();
                // Raises the maximum text Sybase returns in this session, so that long handler and
                // template values are not cut short.
                stmt.execute("set textsize 2000000");

                // The job number is concatenated into the SQL. For example, ecare job 42 gives
                // "... ( C.ECARE_NO=42 and (C.ECARE_STS is null or C.ECARE_STS<>'P') )".
                if (this.m_jJob.getClient().equals("EM"))
                    sQuery = new StringBuilder("select A.APPSOURCE, B.TEMPLATE, C.SEGMENT_NO, C.CAMPAIGN_NM, C.USER_ID, C.CAMPAIGN_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE from NVAPPLICATION A, NVTEMPLATE B, NVCAMPAIGN C where A.CAMPAIGN_NO=B.CAMPAIGN_NO and A.CAMPAIGN_NO=C.CAMPAIGN_NO and A.CAMPAIGN_NO=")
                            .append(this.m_jJob.getNo()).toString();
                else
                    sQuery = new StringBuilder(
                            "select A.APPSOURCE, B.TEMPLATE, C.SEGMENT_NO, C.ECARE_NM, C.USER_ID, C.ECARE_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE from NVECMSGHANDLER A, NVECARETEMPLATE B, NVECAREMSG C where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO=C.ECARE_NO and ( C.ECARE_NO=")
                                    .append(this.m_jJob.getNo())
                                    .append(" and (C.ECARE_STS is null or C.ECARE_STS<>'P') )")
                                    .toString();
                // A configured SQL suffix is appended to the end of the Sybase query only.
                sQuery = new StringBuilder(String.valueOf(sQuery)).append(Config.getSqlOption0())
                        .toString();
                rs = stmt.executeQuery(sQuery);

                // Only the first row is used. Any further rows are ignored.
                if (rs.next()) {
                    sTmp = rs.getString2(1).trim();
                    this.m_jJob.setHandler(sTmp);

                    sTmp = null;
                    sTmp = rs.getString2(2).trim();
                    this.m_jJob.setTemplate(sTmp);

                    sTmp = null;
                    sTmp = rs.getString2(3).trim();
                    // An empty segment number becomes 0, and getTargetDbInfo then looks up segment
                    // 0.
                    if (sTmp.length() > 0)
                        this.m_jJob.setSegmentNo(Integer.parseInt(sTmp));
                    else {
                        this.m_jJob.setSegmentNo(0);
                    }
                    sTmp = rs.getString2(4).trim();
                    try {
                        // Re-encodes the name with the configured database encoding and decodes it
                        // with the platform default. If that fails, the trimmed value is kept.
                        // Only the Sybase path does this, and only for the name and user id.
                        if (Config.useDbEncoding()) {
                            sTmp = new String(sTmp.getBytes(Config.getDbEncoding()));
                        }
                    } catch (Exception e) {
                    }
                    this.m_jJob.setName(sTmp);

                    sTmp = null;
                    sTmp = rs.getString2(5).trim();
                    try {
                        if (Config.useDbEncoding()) {
                            sTmp = new String(sTmp.getBytes(Config.getDbEncoding()));
                        }
                    } catch (Exception e) {
                    }
                    this.m_jJob.setUserId(sTmp);
                    sTmp = null;

                    sJobClass = rs.getString2(6).trim();
                    // Any class other than "A" (ignoring case) is stored as "I".
                    this.m_jJob.setJobClass(sJobClass.equalsIgnoreCase("A") ? "A" : "I");

                    sChannelType = rs.getString2(7).trim();
                    // The channel type is normalised to "T", "F" or "M", and any other value,
                    // including empty, becomes "S". For example, "m" becomes "M".
                    this.m_jJob.setChannelType(sChannelType.equalsIgnoreCase("T") ? "T"
                            : sChannelType.equalsIgnoreCase("F") ? "F"
                                    : sChannelType.equalsIgnoreCase("M") ? "M" : "S");

                    sRetmailReceiver = rs.getString2(8).trim();
                    this.m_jJob.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);
                    sTmp = rs.getString2(9).trim();
                    this.m_jJob.setArg("_SENDER_NM", sTmp);
                    sSenderEmail = rs.getString2(10).trim();
                    this.m_jJob.setArg("_SENDER_EMAIL", sSenderEmail);
                    sSenderTel = rs.getString2(11).trim();
                    this.m_jJob.setArg("_SENDER_TEL", sSenderTel);
                    sReceiverNm = rs.getString2(12).trim();
                    this.m_jJob.setArg("_RECEIVER_NM", sReceiverNm);
                    sRetryCnt = rs.getString2(13).trim();
                    this.m_jJob.setArg("_RETRY_CNT", sRetryCnt);
                    sReceiveConfirm = rs.getString2(14).trim();
                    this.m_jJob.setArg("_RECE_CON", sReceiveConfirm);

                    // Marks the job as a resend on both database paths.
                    this.m_jJob.setArg("_RESEND_YN", "Y");
                } else {
                    return false;
                }
            } else {
                if (this.m_jJob.getClient().equals("EM")) {
                    sQuery = "select A.APPSOURCE, B.TEMPLATE, C.SEGMENT_NO, C.CAMPAIGN_NM, C.USER_ID, C.CAMPAIGN_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE from NVAPPLICATION A, NVTEMPLATE B, NVCAMPAIGN C where A.CAMPAIGN_NO=B.CAMPAIGN_NO and A.CAMPAIGN_NO=C.CAMPAIGN_NO and A.CAMPAIGN_NO=?";
                } else {
                    sQuery = "select A.APPSOURCE, B.TEMPLATE, C.SEGMENT_NO, C.ECARE_NM, C.USER_ID, C.ECARE_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE from NVECMSGHANDLER A, NVECARETEMPLATE B, NVECAREMSG C where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO=C.ECARE_NO and (C.ECARE_NO=? and (C.ECARE_STS is null or C.ECARE_STS<>'P') )";
                }
                // Same column layout as the Sybase query, but the job number is bound as a
                // parameter and no SQL suffix is appended.
                pstmt = _con.prepareStatement(sQuery);
                pstmt.setInt(1, this.m_jJob.getNo());
                rs = pstmt.executeQuery();
                if (rs.next()) {
                    // When the configured long type is "AsciiStream", handler and template are
                    // read as streams without trimming. Otherwise they are read as strings and
                    // trimmed.
                    if (Config.getJdbcLongType().equalsIgnoreCase("AsciiStream")) {
                        sHandler = rs.getLongString(1, "AsciiStream");
                        // A null stream value is stored as an empty string, so the job never holds
                        // a null handler or template.
                        if (sHandler == null) {
                            sHandler = new String("");
                            if (Config.isTrace())
                                logger.info("[" + getClass().getName() + ": "
                                        + this.m_jJob.getResultSeq() + "] "
                                        + "  handler is null. replaced into zero-length string");
                        }
                        sTemplate = rs.getLongString(2, "AsciiStream");
                        if (sTemplate == null) {
                            sTemplate = new String("");
                            if (Config.isTrace())
                                logger.info("[" + getClass().getName() + ": "
                                        + this.m_jJob.getResultSeq() + "] "
                                        + "  template is null. replaced into zero-length string");
                        }
                    } else {
                        sHandler = rs.getString2(1).trim();
                        sTemplate = rs.getString2(2).trim();
                    }
                    this.m_jJob.setHandler(sHandler);
                    this.m_jJob.setTemplate(sTemplate);

                    sTmp = rs.getString2(3).trim();
                    if (sTmp.length() > 0)
                        this.m_jJob.setSegmentNo(Integer.parseInt(sTmp));
                    else {
                        this.m_jJob.setSegmentNo(0);
                    }
                    // The non-Sybase path stores the name and user id as trimmed, with no
                    // re-encoding.
                    this.m_jJob.setName(rs.getString2(4).trim());

                    this.m_jJob.setUserId(rs.getString2(5).trim());

                    sJobClass = rs.getString2(6).trim();
                    this.m_jJob.setJobClass(sJobClass.equalsIgnoreCase("A") ? "A" : "I");

                    sChannelType = rs.getString2(7).trim();
                    this.m_jJob.setChannelType(sChannelType.equalsIgnoreCase("T") ? "T"
                            : sChannelType.equalsIgnoreCase("F") ? "F"
                                    : sChannelType.equalsIgnoreCase("M") ? "M" : "S");

                    sRetmailReceiver = rs.getString2(8).trim();
                    this.m_jJob.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);
                    sSenderNm = rs.getString2(9).trim();
                    this.m_jJob.setArg("_SENDER_NM", sSenderNm);
                    sSenderEmail = rs.getString2(10).trim();
                    this.m_jJob.setArg("_SENDER_EMAIL", sSenderEmail);
                    sSenderTel = rs.getString2(11).trim();
                    this.m_jJob.setArg("_SENDER_TEL", sSenderTel);
                    sReceiverNm = rs.getString2(12).trim();
                    this.m_jJob.setArg("_RECEIVER_NM", sReceiverNm);
                    sRetryCnt = rs.getString2(13).trim();
                    this.m_jJob.setArg("_RETRY_CNT", sRetryCnt);
                    sReceiveConfirm = rs.getString2(14).trim();
                    this.m_jJob.setArg("_RECE_CON", sReceiveConfirm);
                    this.m_jJob.setArg("_RESEND_YN", "Y");
                } else {
                    return false;
                }
            }
        } catch (SQLException ex) {
            // Logs and rethrows, so preprocess sees the same SQLException and adds its own error
            // log.
            if (Config.isTrace())
                logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                        + "getAdditionalJobInfoFromDb error occurred");
            logger.error(ex.toString(), ex);
            throw ex;
        } finally {
            try {
                if (rs != null) {
                    if (Config.isTrace())
                        logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                                + getName() + "  getAdditionalJobInfoFromDb:rs.close()");
                    rs.close();
                }
            } catch (Exception e) {
            }
            try {
                if (stmt != null) {
                    if (Config.isTrace())
                        logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                                + getName() + "  getAdditionalJobInfoFromDb:stmt.close()");
                    stmt.close();
                }
            } catch (Exception e) {
            }
            try {
                if (pstmt != null) {
                    if (Config.isTrace())
                        logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                                + getName() + "  getAdditionalJobInfoFromDb:pstmt.close()");
                    pstmt.close();
                }
            } catch (Exception e) {
            }
            sDbServer = null;
            pstmt = null;
            stmt = null;
            rs = null;
            sQuery = null;
            sHandler = null;
            sTemplate = null;
            sTmp = null;
            sRetmailReceiver = null;
            sSenderNm = null;
            sSenderEmail = null;
            _con = null;
        }
        return true;
    }

    /**
     * Looks up the segment's target database sequence and kind, then takes the target query from
     * the job argument RESENDCONDITION. It also maps the NVSEMANTIC field roles to job arguments.
     * It returns false when the segment row is missing or the query is empty after cleanup. It
     * throws when the key, email or name role is missing.
     */
    public boolean getTargetDbInfo(iConnection _con) throws SQLException {
        iPreparedStatement pstmt = null;
        iResultSet rs = null;
        String sSql = null;
        String sSqlHead = null;
        String sSqlBody = null;
        String sSqlTail = null;
        StringBuffer sbSegmentRule = null;
        String sSegmentRule = null;
        String sFromSql = null;
        String sWhereSql = null;
        String sFieldKey = null;
        String sFieldSeq = null;
        String sQuery = null;
        try {
            if (Config.isTrace())
                logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                        + " getTargetDbInfo");
            // Of the columns selected, only DBINFO_SEQ (1) and DBKIND (3) are stored.
            sQuery = "select A.DBINFO_SEQ, A.SQLHEAD, B.DBKIND from NVSEGMENT A, NVDBINFO B where A.DBINFO_SEQ=B.DBINFO_SEQ and A.SEGMENT_NO=? ";
            pstmt = _con.prepareStatement(sQuery);
            pstmt.setInt(1, this.m_jJob.getSegmentNo());
            rs = pstmt.executeQuery();
            if (Config.isTrace())
                logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                        + "  rs.next()");
            if (rs.next()) {
                // Read before the result set is closed below, because it is needed to connect to
                // the target database in writeListFile.
                this.m_sTargetDbSeq = rs.getString2(1).trim();

                // The query comes from the job argument and not from the segment row.
                sSql = this.m_jJob.getArg("RESENDCONDITION");
                logger.info("* RESENDCONDITION : " + sSql);
                this.m_sTargetDbKind = rs.getString2(3).trim();

                // The first result set and statement are closed here so that the same variables
                // can hold the NVSEMANTIC query. The finally block then closes only the second
                // pair.
                rs.close();
                rs = null;
                pstmt.close();
                pstmt = null;

                this.m_sTargetQuery = new StringBuffer().append(sSql).toString();

                // Carriage returns and line feeds become spaces and the ends are trimmed. For
                // example, "select a\r\nfrom t" becomes "select a  from t".
                this.m_sTargetQuery = this.m_sTargetQuery.replace('\r', ' ').replace('\n', ' ')
                        .trim();
                if (Config.isTrace())
                    logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                            + "  TargetQuery : " + this.m_sTargetQuery);
                // A query that is empty or only whitespace gives false, and makeTarget then
                // returns -1.
                if (this.m_sTargetQuery.equals(""))
                    return false;
                if (Config.isTrace()) {
                    logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                            + "  prepateStatement : select FIELD_KEY, FIELD_SEQ from NVSEMANTIC where SEGMENT_NO=?");
                }
                // Each NVSEMANTIC row maps a role letter to a column sequence: K key, E email, N
                // name, S SMS, F fax. Other letters are ignored, and if a letter repeats, the
                // later row's value replaces the earlier one.
                pstmt = _con.prepareStatement(
                        "select FIELD_KEY, FIELD_SEQ from NVSEMANTIC where SEGMENT_NO=?");
                if (Config.isTrace())
                    logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                            + "  setInt(1," + this.m_jJob.getSegmentNo() + ")");
                pstmt.setInt(1, this.m_jJob.getSegmentNo());
                if (Config.isTrace())
                    logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                            + "  executeQuery");
                rs = pstmt.executeQuery();
                boolean bKey = false;
                boolean bEmail = false;

                boolean bName = false;
                if (Config.isTrace())
                    logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                            + "  while rs.next()");
                while (rs.next()) {
                    sFieldKey = rs.getString2(1).trim();
                    if (Config.isTrace())
                        logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                                + "   FIELD_KEY : " + sFieldKey);
                    sFieldSeq = rs.getString2(2).trim();
                    if (Config.isTrace())
                        logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                                + "   FIELD_SEQ : " + sFieldSeq);
                    // For example, rows (K,1), (E,2), (N,3) set _KEY_FIELD_SEQ=1,
                    // _EMAIL_FIELD_SEQ=2 and _NAME_FIELD_SEQ=3 and pass all three checks below.
                    if (sFieldKey.equals("K")) {
                        this.m_jJob.setArg("_KEY_FIELD_SEQ", sFieldSeq);
                        bKey = true;
                    } else if (sFieldKey.equals("E")) {
                        this.m_jJob.setArg("_EMAIL_FIELD_SEQ", sFieldSeq);
                        bEmail = true;
                    } else if (sFieldKey.equals("N")) {
                        this.m_jJob.setArg("_NAME_FIELD_SEQ", sFieldSeq);
                        bName = true;
                    } else if (sFieldKey.equals("S")) {
                        this.m_jJob.setArg("_SMS_FIELD_SEQ", sFieldSeq);
                    } else if (sFieldKey.equals("F"))
                        this.m_jJob.setArg("_FAX_FIELD_SEQ", sFieldSeq);
                }
                // Key, email and name are required. SMS and fax are optional, and when they are
                // missing their arguments are simply not set.
                if (!bKey)
                    throw new SQLException(
                            "key field not specified in table NVSEMANTIC (segment_no="
                                    + this.m_jJob.getSegmentNo() + ")");
                if (!bEmail)
                    throw new SQLException(
                            "email field not specified in table NVSEMANTIC (segment_no="
                                    + this.m_jJob.getSegmentNo() + ")");
                if (!bName)
                    throw new SQLException(
                            "name field not specified in table NVSEMANTIC (segment_no="
                                    + this.m_jJob.getSegmentNo() + ")");
                return true;
            }
            // No NVSEMANTIC lookup happens when the segment has no NVSEGMENT/NVDBINFO row.
            return false;
        } finally {
            try {
                if (rs != null) {
                    if (Config.isTrace())
                        logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                                + "  rs.close()");
                    rs.close();
                }
            } catch (Exception e) {
            }
            try {
                if (pstmt != null) {
                    if (Config.isTrace())
                        logger.info("[" + getClass().getName() + ": " + this.m_jJob.getResultSeq() + "] "
                                + "  pstmt.close()");
                    pstmt.close();
                }
            } catch (Exception e) {
            }
            rs = null;
            pstmt = null;
            sSql = null;

            sFieldKey = null;
            sFieldSeq = null;
            _con = null;
        }
    }
}
