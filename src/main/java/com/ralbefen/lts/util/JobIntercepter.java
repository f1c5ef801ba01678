/*
 * Fills a Job in place with details read from the database before it runs: handler source,
 * templates per segment or a default one, segment number, name, user id, class, channel type and
 * several named args. The progressJob and ifProgressJob entry points do work only when the job has
 * no user id yet. They either borrow a pooled connection or use the caller's, call the matching
 * loader, and turn a false result into an Exception whose text depends on whether the client is
 * "EM". Each loader picks one of two query paths from Config.getDbServer(). The segment helpers
 * build and run a row-count query from NVSEGMENT and NVSEGMENTRULE rows, and read a segment's
 * filter SQL.
 */
package com.ralbefen.lts.util;

import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.common.sql.iStatement;
import com.ralbefen.lts.Config;
import com.ralbefen.lts.Connector;
import com.ralbefen.lts.dto.Job;

import java.sql.SQLException;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Has only static methods and one shared logger, so each call keeps its working state in locals
 * and in the Job it is given.
 */
public class JobIntercepter
{

  /**
   * Shared by every method; most step messages are written only when Config.isTrace() is true,
   * while start, error and handler-type lines are always logged.
   */
  static Logger logger = Logger.getLogger(JobIntercepter.class);

  /**
   * progress before a job has been executed
   */
  public static Job progressJob(Job _job) throws Exception
  {
    // Delegates with isResend false, so an e-care lookup keeps the status clause that leaves out
    // rows whose ECARE_STS is 'P'.
    return progressJob(_job, false);
  }
  
  /**
   * progress before a job has been executed
   */
  public static Job progressJob(Job _job, boolean isResend) throws Exception
  {
    // Stays null unless a lookup is needed; the finally block frees it only when it was actually
    // taken.
    iConnection con = null;

    @SuppressWarnings("unused")
	Date dDate = null;

    @SuppressWarnings("unused")
	String sStartDt = null;

    @SuppressWarnings("unused")
	String sStartTm = null;

    try
    {
      logger.info(" - preprocess");
      // A job that already carries a user id is treated as filled, so no connection is taken and
      // the same job is returned untouched.
      if (_job.getUserId() == null)
      {
        if (Config.isTrace())
          logger.info(" preprocess:get connection");
        // Borrowed from the pool here and handed back in the finally block, whether the lookup
        // succeeds or throws.
        con = Connector.getConnection();

        // isResend is passed through; true removes the ECARE_STS filter from both e-care queries,
        // so a job whose status is 'P' can still be loaded.
        boolean bGetInfo = getAdditionalJobInfoFromDb(con, _job, isResend);
        // False means the info query found no row. The message names campaign_no for client "EM"
        // and ecare_no for every other client; e.g. EM job number 42 gives "... (campaign_no=42)".
        if (!bGetInfo)
        {
          if (_job.getClient().equals("EM"))
            throw new Exception("campaign_no or handler or template not exists (campaign_no=" + _job.getNo() + ")");
          else
            throw new Exception("ecare_no or handler or template not exists or ecare_sts is 'P' (ecare_no=" + _job.getNo() + ")");
        }

      }

    }
    catch (Exception ex)
    {
      // Logs the result sequence, then the full stack, then rethrows the same exception object so
      // callers see the original type and message.
      logger.error(_job.getResultSeq() + "- preprocess error");
      logger.error(ex.toString(), ex);
      throw ex;
    }
    finally
    {
      if (Config.isTrace())
        logger.info(_job.getResultSeq() + "- preprocess end");
      // A failure while freeing the connection is swallowed, so it cannot replace the exception
      // already thrown or the job being returned.
      try
      {
        if (con != null)
        {
          if (Config.isTrace())
            logger.info(_job.getResultSeq() + "preprocess:free connection");
          Connector.freeConnection(con);
        }
      }
      catch (Exception _ex)
      {}
      dDate = null;
      sStartDt = null;
      sStartTm = null;
    }
    // Returns the same Job instance it was given, now filled in place.
    return _job;
  }

  /**
   * progress before a job has been executed
   */
  public static Job progressJob(iConnection _con, Job _job) throws Exception
  {

    @SuppressWarnings("unused")
	Date dDate = null;

    @SuppressWarnings("unused")
	String sStartDt = null;

    @SuppressWarnings("unused")
	String sStartTm = null;

    try
    {
      logger.info(" - preprocess");
      if (_job.getUserId() == null)
      {
        if (Config.isTrace())
          logger.info(" preprocess:get connection");

        // The two-argument loader uses isResend false. The caller's connection is used as is and
        // never freed here; its lifetime stays with the caller.
        boolean bGetInfo = getAdditionalJobInfoFromDb(_con, _job);
        if (!bGetInfo)
        {
          if (_job.getClient().equals("EM"))
            throw new Exception("campaign_no or handler or template not exists (campaign_no=" + _job.getNo() + ")");
          else
            throw new Exception("ecare_no or handler or template not exists or ecare_sts is 'P' (ecare_no=" + _job.getNo() + ")");
        }
      }
    }
    catch (Exception ex)
    {
      // Unlike the variant that borrows its own connection, only the result sequence is logged
      // here, not the stack trace, before the exception is rethrown.
      logger.error(_job.getResultSeq() + "- preprocess error");
      throw ex;
    }
    finally
    {
      // Nothing is released in this finally block, because the connection belongs to the caller.
      if (Config.isTrace())
        logger.info(_job.getResultSeq() + "- preprocess end");
      dDate = null;
      sStartDt = null;
      sStartTm = null;
    }
    return _job;
  }

  /**
   * Same flow as progressJob(Job), but loads through getIfAdditionalJobInfoFromDb. That loader
   * sets no sender or receiver args, takes no resend flag, and reads no bill tables.
   */
  public static Job ifProgressJob(Job _job) throws Exception
  {
    iConnection con = null;

    @SuppressWarnings("unused")
	Date dDate = null;

    @SuppressWarnings("unused")
	String sStartDt = null;

    @SuppressWarnings("unused")
	String sStartTm = null;

    try
    {
      logger.info(" - preprocess");
      if (_job.getUserId() == null)
      {
        if (Config.isTrace())
          logger.info(" preprocess:get connection");
        con = Connector.getConnection();

        // E-care lookups here always keep the ECARE_STS filter. On the SYBASE path with useGroovy,
        // the info query also accepts rows whose SERVICE_TYPE is 'R'.
        boolean bGetInfo = getIfAdditionalJobInfoFromDb(con, _job);
        if (!bGetInfo)
        {
          if (_job.getClient().equals("EM"))
            throw new Exception("campaign_no or handler or template not exists (campaign_no=" + _job.getNo() + ")");
          else
            throw new Exception("ecare_no or handler or template not exists or ecare_sts is 'P' (ecare_no=" + _job.getNo() + ")");
        }

      }
    }
    catch (Exception ex)
    {
      logger.error(_job.getResultSeq() + "- preprocess error");
      logger.error(ex.toString(), ex);
      throw ex;
    }
    finally
    {
      if (Config.isTrace())
        logger.info(_job.getResultSeq() + "- preprocess end");
      try
      {
        if (con != null)
        {
          if (Config.isTrace())
            logger.info(_job.getResultSeq() + "preprocess:free connection");
          Connector.freeConnection(con);
        }
      }
      catch (Exception _ex)
      {}
      dDate = null;
      sStartDt = null;
      sStartTm = null;
    }
    return _job;
  }

  /**
   * Runs the template query first, then the info query, writing into _job as it goes. It returns
   * false only when the info query finds no row, so templates may already be set on the job when
   * false comes back. SQLExceptions are logged and rethrown; other exceptions, such as a bad
   * SEGMENT_NO number, propagate without that log.
   */
  private static boolean getIfAdditionalJobInfoFromDb(iConnection _con, Job _job) throws SQLException
  {
    String sDbServer = null;
    iPreparedStatement pstmt = null;
    iStatement stmt = null;
    iResultSet rs = null;
    iResultSet rsTemplate = null;
    String sQuery = null;
    String sSegTemplateQuery = null;
    String sJobClass = null;
    String sChannelType = null;
    String[] sHandler = new String[2];
    String sSeg = null;
    String sTmp = null;
    String sRetmailReceiver = null;
    String sRetryCnt = null;
    String sReceiveConfirm = null;

    try
    {
      // Only the value SYBASE, in any case, selects the first path. Every other value takes the
      // path where the info query is prepared with a bound job number.
      sDbServer = Config.getDbServer();

      if (sDbServer.equalsIgnoreCase("SYBASE"))
      {
        if (Config.isTrace())
          logger.info("  createStatement");
        stmt = _con.createStatement();
        if (Config.isTrace())
          logger.info("  execute : set textsize 2000000");
        // Raises the session limit on text returned by later selects to 2000000 bytes, before long
        // columns such as APPSOURCE and TEMPLATE are read.
        stmt.execute("set textsize 2000000");
        if (_job.getClient().equals("EM"))
        {
          // The useGroovy form adds A.TYPE as a ninth column, read later as _HANDLER_TYPE. The
          // first eight columns are the same in both forms and are read by position, so their
          // order must not change.
          if (!Config.useGroovy())
          {
            sQuery = "select A.APPSOURCE, C.SEGMENT_NO, C.CAMPAIGN_NM, C.USER_ID, C.CAMPAIGN_CLASS, C.CHANNEL_TYPE, C.RETRY_CNT, C.CAMPAIGN_TYPE from NVAPPLICATION A, NVCAMPAIGN C where A.CAMPAIGN_NO=C.CAMPAIGN_NO and A.CAMPAIGN_NO=" + _job.getNo();

          }
          else
          {
            sQuery = "select A.APPSOURCE, C.SEGMENT_NO, C.CAMPAIGN_NM, C.USER_ID, C.CAMPAIGN_CLASS, C.CHANNEL_TYPE, C.RETRY_CNT, C.CAMPAIGN_TYPE, A.TYPE from NVAPPLICATION A, NVCAMPAIGN C where A.CAMPAIGN_NO=C.CAMPAIGN_NO and A.CAMPAIGN_NO=" + _job.getNo();
          }

          sSegTemplateQuery = "select T.SEG, T.TEMPLATE from NVTEMPLATE T, NVCAMPAIGN C where T.CAMPAIGN_NO=C.CAMPAIGN_NO and T.CAMPAIGN_NO=" + _job.getNo();
        }
        else
        { // e-care
          if (!Config.useGroovy())
          {
            sQuery = "select A.APPSOURCE, C.SEGMENT_NO, C.ECARE_NM, C.USER_ID, C.ECARE_CLASS, C.CHANNEL_TYPE, C.RETRY_CNT, C.CAMPAIGN_TYPE from NVECMSGHANDLER A, NVECAREMSG C where A.ECARE_NO=C.ECARE_NO and ( C.ECARE_NO=" + _job.getNo() + " and (C.ECARE_STS is null or C.ECARE_STS<>'P') )";
          }
          else
          {
            sQuery = "select A.APPSOURCE, C.SEGMENT_NO, C.ECARE_NM, C.USER_ID, C.ECARE_CLASS, C.CHANNEL_TYPE, C.RETRY_CNT, C.CAMPAIGN_TYPE, A.TYPE from NVECMSGHANDLER A, NVECAREMSG C where A.ECARE_NO=C.ECARE_NO and ( C.ECARE_NO=" + _job.getNo() + " and (C.ECARE_STS is null or C.ECARE_STS<>'P'  or C.SERVICE_TYPE = 'R') )";
          }
          sSegTemplateQuery = "select T.SEG, T.TEMPLATE from NVECARETEMPLATE T, NVECAREMSG C where T.ECARE_NO=C.ECARE_NO and ( C.ECARE_NO=" + _job.getNo() + " and (C.ECARE_STS is null or C.ECARE_STS<>'P') )";
        }

        // Config.getSqlOption0() is appended as raw SQL text to both queries on this path only;
        // the other path appends nothing.
        sQuery = sQuery + Config.getSqlOption0();
        sSegTemplateQuery = sSegTemplateQuery + Config.getSqlOption0();

        if (Config.isTrace())
          logger.info("  getIfAdditionalJobInfoFromDb:getTemplate executeQuery() : " + sSegTemplateQuery);
        rsTemplate = stmt.executeQuery(sSegTemplateQuery);
        if (Config.isTrace())
          logger.info("  getiFAdditionalJobInfoFromDb:rsTemplate.next()");
        // Each template row is stored either under its trimmed, upper-cased SEG (e.g. " vip "
        // becomes "VIP") or, when SEG is blank, as the job's default template.
        while (rsTemplate.next())
        {
          sSeg = rsTemplate.getString2(1).trim();

          sTmp = rsTemplate.getString2(2).trim();

          if ((sSeg != null) && (!sSeg.equals("")))
          {
            sSeg = sSeg.toUpperCase().trim();
            _job.setSegTemplate(sSeg, sTmp);
          }
          else
          {
            _job.setTemplate(sTmp);
          }
        }
        // Closed and nulled before the same statement runs the info query, so the finally block
        // does not try to close it again.
        rsTemplate.close();
        rsTemplate = null;

        if (Config.isTrace())
          logger.info("  getIfAdditionalJobInfoFromDb:getInfo executeQuery() : " + sQuery);
        rs = stmt.executeQuery(sQuery);
        if (Config.isTrace())
          logger.info("  getIfAdditionalJobInfoFromDb:rs.next()");
        // An empty info result ends here with false; templates already read above stay on the job.
        if (!rs.next())
          return false;

        if (Config.isTrace())
          logger.info("  fetch columns");
        sTmp = rs.getString2(1).trim();
        _job.setHandler(sTmp);
        if (Config.isTrace())
          logger.info("  handler fetched");

        sTmp = null;
        if (Config.isTrace())
          logger.info("  template fetched");

        // SEGMENT_NO arrives as text. An empty value gives 0, otherwise it is parsed; e.g. " 12 "
        // trims to "12" and becomes 12, while a non-numeric value throws NumberFormatException.
        sTmp = rs.getString2(2).trim();
        if (sTmp.length() > 0)
          _job.setSegmentNo(Integer.parseInt(sTmp));
        else
          _job.setSegmentNo(0);
        if (Config.isTrace())
          logger.info("  segment no : " + _job.getSegmentNo());

        sTmp = rs.getString2(3).trim();
        try
        {
          // When useDbEncoding is on, the text is encoded with getDbEncoding() and the bytes are
          // decoded again with the platform default charset. Any failure, such as an unknown
          // encoding name, leaves the trimmed value unchanged.
          if (Config.useDbEncoding())
            sTmp = new String(sTmp.getBytes(Config.getDbEncoding()));
        }
        catch (Exception _ex)
        {}
        _job.setName(sTmp);
        sTmp = null;
        if (Config.isTrace())
          logger.info("  campaign(ecare) name : " + _job.getName());

        sTmp = rs.getString2(4).trim();
        try
        {
          if (Config.useDbEncoding())
            sTmp = new String(sTmp.getBytes(Config.getDbEncoding()));
        }
        catch (Exception _ex)
        {}
        _job.setUserId(sTmp);
        sTmp = null;
        if (Config.isTrace())
          logger.info("  user id : " + _job.getUserId());

        sJobClass = rs.getString2(5).trim();
        if (Config.isTrace())
          logger.info("  campaign(ecare) class : " + sJobClass);
        // Any class other than A, in any case, becomes I; e.g. "a" gives "A", while "X" or ""
        // gives "I".
        _job.setJobClass(sJobClass.equalsIgnoreCase("A") ? "A" : "I");

        sChannelType = rs.getString2(6).trim();
        if (Config.isTrace())
          logger.info("  channel type : " + sChannelType);
        // S, T and F map to themselves regardless of case; every other value, including empty,
        // becomes M.
        _job.setChannelType(sChannelType.equalsIgnoreCase("S") ? "S" : (sChannelType.equalsIgnoreCase("T") ? "T" : (sChannelType.equalsIgnoreCase("F") ? "F" : "M")));

        sRetryCnt = rs.getString2(7).trim();
        
        if (Config.isTrace())
          logger.info("  retry cnt : " + sRetryCnt);
        // An empty retry count is stored as "1"; any other text is stored unchanged and unchecked.
        _job.setArg("_RETRY_CNT", (sRetryCnt == null || sRetryCnt.equals("")) ? "1" : sRetryCnt);

        // Column 8 is C.CAMPAIGN_TYPE in both queries of this path, and its value is stored under
        // _RECE_CON.
        sReceiveConfirm = rs.getString2(8).trim();
        if (Config.isTrace())
          logger.info("  receiveconfirm : " + sReceiveConfirm);
        _job.setArg("_RECE_CON", sReceiveConfirm);
        
        // Column 9 exists only in the useGroovy queries, so this read must stay behind the same
        // flag. It is logged at info level even when trace is off.
        if(Config.useGroovy())
        {
          _job.setArg("_HANDLER_TYPE", rs.getString2(9).trim());
          logger.info("_HANDLE TYPE : " + rs.getString2(9).trim());
        }

      }
      else
      {
        if (Config.isTrace())
          logger.info("  createStatement");
        stmt = _con.createStatement();

        // On this path the info query binds the job number to ?, while the template query still
        // has the number concatenated into its text.
        if (_job.getClient().equals("EM"))
        {
          if (!Config.useGroovy())
          {
            sQuery = "select A.APPSOURCE, C.SEGMENT_NO, C.CAMPAIGN_NM, C.USER_ID, C.CAMPAIGN_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE from NVAPPLICATION A, NVCAMPAIGN C where A.CAMPAIGN_NO=C.CAMPAIGN_NO and A.CAMPAIGN_NO=?";
          }
          else
          {
            sQuery = "select A.APPSOURCE, C.SEGMENT_NO, C.CAMPAIGN_NM, C.USER_ID, C.CAMPAIGN_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE, A.TYPE from NVAPPLICATION A, NVCAMPAIGN C where A.CAMPAIGN_NO=C.CAMPAIGN_NO and A.CAMPAIGN_NO=?";
          }
          sSegTemplateQuery = "select T.SEG, T.TEMPLATE from NVTEMPLATE T, NVCAMPAIGN C where T.CAMPAIGN_NO=C.CAMPAIGN_NO and T.CAMPAIGN_NO=" + _job.getNo();
        }
        else
        { // e-care
          if (!Config.useGroovy())
          {
            // E-care queries here have no RETMAIL_RECEIVER or sender columns, so retry count is
            // column 7, CAMPAIGN_TYPE column 8 and A.TYPE column 9. The bEm index choice below
            // depends on this layout.
            sQuery = "select A.APPSOURCE, C.SEGMENT_NO, C.ECARE_NM, C.USER_ID, C.ECARE_CLASS, C.CHANNEL_TYPE, C.RETRY_CNT, C.CAMPAIGN_TYPE "
                + "from NVECMSGHANDLER A, NVECAREMSG C where A.ECARE_NO=C.ECARE_NO and (C.ECARE_NO=? and (C.ECARE_STS is null or C.ECARE_STS<>'P') )";
          }
          else
          {
            sQuery = "select A.APPSOURCE, C.SEGMENT_NO, C.ECARE_NM, C.USER_ID, C.ECARE_CLASS, C.CHANNEL_TYPE, C.RETRY_CNT, C.CAMPAIGN_TYPE, A.TYPE "
              + "from NVECMSGHANDLER A, NVECAREMSG C where A.ECARE_NO=C.ECARE_NO and (C.ECARE_NO=? and (C.ECARE_STS is null or C.ECARE_STS<>'P') )";
          }
          // This e-care template query has no ECARE_STS clause, unlike the info query, so
          // templates are loaded even for a status 'P' row that then yields false.
          sSegTemplateQuery = "select T.SEG, T.TEMPLATE from NVECARETEMPLATE T, NVECAREMSG C where T.ECARE_NO=C.ECARE_NO and C.ECARE_NO=" + _job.getNo();
        }

        if (Config.isTrace())
          logger.info("  getiFAdditionalJobInfoFromDb:getTemplate executeQuery() : " + sSegTemplateQuery);
        rsTemplate = stmt.executeQuery(sSegTemplateQuery);
        if (Config.isTrace())
          logger.info("  getiFAdditionalJobInfoFromDb:rsTemplate.next()");
        while (rsTemplate.next())
        {
          sSeg = rsTemplate.getString2(1).trim();

          // With JDBC long type AsciiStream (any case), TEMPLATE is read through getLongString,
          // untrimmed, and a null becomes an empty string. Otherwise it is read with getString2
          // and trimmed.
          if (Config.getJdbcLongType().equalsIgnoreCase("AsciiStream"))
          {
            if (Config.isTrace())
              logger.info("  getiFAdditionalJobInfoFromDb:rsTemplate.getLongString(2,\"AsciiStream\")");
            sTmp = rsTemplate.getLongString(2, "AsciiStream");
            if (sTmp == null)
            {
              sTmp = new String("");
              if (Config.isTrace())
                logger.info("  template is null. replaced into zero-length string");
            }
          }
          else
          {
            sTmp = rsTemplate.getString2(2).trim();
          }
          if (Config.isTrace())
            logger.info("getiFAdditionalJobInfoFromDb:SEG : " + sSeg);

          if ((sSeg != null) && (!sSeg.equals("")))
          {
            sSeg = sSeg.toUpperCase().trim();
            _job.setSegTemplate(sSeg, sTmp);
            if (Config.isTrace())
              logger.info("getAdditionalJobInfoFromDb:segTemplate fetched");
          }
          else
          {
            _job.setTemplate(sTmp);
            if (Config.isTrace())
              logger.info("getiFAdditionalJobInfoFromDb:template fetched");
          }
        }
        rsTemplate.close();
        rsTemplate = null;

        if (Config.isTrace())
          logger.info("  getiFAdditionalJobInfoFromDb:prepareStatement : " + sQuery);
        // Prepared after the template result is closed. Both the plain statement and this prepared
        // statement stay open until the finally block.
        pstmt = _con.prepareStatement(sQuery);

        if (Config.isTrace())
          logger.info("  getiFAdditionalJobInfoFromDb:setInt(1," + _job.getNo() + ")");
        pstmt.setInt(1, _job.getNo());

        if (Config.isTrace())
          logger.info("  getiFAdditionalJobInfoFromDb:executeQuery()");
        rs = pstmt.executeQuery();
        if (Config.isTrace())
          logger.info("  getiFAdditionalJobInfoFromDb:rs.next()");
        if (!rs.next())
          return false;

        if (Config.isTrace())
          logger.info("  getiFAdditionalJobInfoFromDb:fetch columns");
        // The handler column follows the same AsciiStream rule as templates: a long read, null
        // replaced by an empty string, no trim.
        if (Config.getJdbcLongType().equalsIgnoreCase("AsciiStream"))
        {
          if (Config.isTrace())
            logger.info("  getiFAdditionalJobInfoFromDb:rs.getLongString(1,\"AsciiStream\")");
          sHandler[0] = rs.getLongString(1, "AsciiStream");
          if (Config.isTrace())
            logger.info("  getiFAdditionalJobInfoFromDb:handler fetched");
          if (sHandler[0] == null)
          {
            sHandler[0] = new String("");
            if (Config.isTrace())
              logger.info("  handler is null. replaced into zero-length string");
          }
        }
        else
        {
          sHandler[0] = rs.getString2(1).trim();
          if (Config.isTrace())
            logger.info("  getiFAdditionalJobInfoFromDb:handler fetched");
        }
        _job.setHandler(sHandler[0]);

        sTmp = rs.getString2(2).trim();
        if (sTmp.length() > 0)
          _job.setSegmentNo(Integer.parseInt(sTmp));
        else
          _job.setSegmentNo(0);
        if (Config.isTrace())
          logger.info("  getiFAdditionalJobInfoFromDb:segment no : " + _job.getSegmentNo());

        // On this path name and user id are stored trimmed, with no database-encoding conversion.
        _job.setName(rs.getString2(3).trim());
        if (Config.isTrace())
          logger.info("  getiFAdditionalJobInfoFromDb:campaign(ecare) name : " + _job.getName());

        _job.setUserId(rs.getString2(4).trim());
        if (Config.isTrace())
          logger.info("  getiFAdditionalJobInfoFromDb:user id : " + _job.getUserId());

        sJobClass = rs.getString2(5).trim();
        if (Config.isTrace())
          logger.info("  getAdditionalJobInfoFromDb:campaign(ecare) class : " + sJobClass);
        _job.setJobClass(sJobClass.equalsIgnoreCase("A") ? "A" : "I");

        sChannelType = rs.getString2(6).trim();
        if (Config.isTrace())
          logger.info("  getiFAdditionalJobInfoFromDb:channel type : " + sChannelType);
        _job.setChannelType(sChannelType.equalsIgnoreCase("S") ? "S" : (sChannelType.equalsIgnoreCase("T") ? "T" : (sChannelType.equalsIgnoreCase("F") ? "F" : "M")));

        // bEm selects the column layout. EM reads the return-mail receiver at 7, retry count at
        // 12, CAMPAIGN_TYPE at 13 and A.TYPE at 14; e-care reads them at 7, 8 and 9, with no
        // receiver.
        boolean bEm = _job.getClient().equals("EM");
        if (bEm)
        {
          sRetmailReceiver = rs.getString2(7).trim();
          if (Config.isTrace())
            logger.info("  getiFAdditionalJobInfoFromDb:retmail receiver : " + sRetmailReceiver);
          _job.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);
          sRetryCnt = rs.getString2(12).trim();
        }
        else
          sRetryCnt = rs.getString2(7).trim();
        
        if (Config.isTrace())
          logger.info("  getiFAdditionalJobInfoFromDb:retry cnt : " + sRetryCnt);
        _job.setArg("_RETRY_CNT", (sRetryCnt == null || sRetryCnt.equals("")) ? "1" : sRetryCnt);
        
        sReceiveConfirm = rs.getString2(bEm ? 13 : 8).trim();
        if (Config.isTrace())
          logger.info("  getiFAdditionalJobInfoFromDb:receiveconfirm : " + sReceiveConfirm);
        _job.setArg("_RECE_CON", sReceiveConfirm);
        
        if(Config.useGroovy())
        {
          _job.setArg("_HANDLER_TYPE", rs.getString2(bEm ? 14 : 9).trim());
          logger.info("_HANDLE TYPE : " + rs.getString2(bEm ? 14 : 9).trim());
        }
        
      }
      // Reached only after every column was read; the job now holds handler, segment, name, user
      // id, class, channel and args.
      return true;

    }
    catch (SQLException ex)
    {
      if (Config.isTrace())
        logger.info("getiFAdditionalJobInfoFromDb error occurred");
      logger.error(ex.toString(), ex);
      throw ex;
    }
    finally
    {
      // Closes the result, template result, statement and prepared statement, each in its own try,
      // so one failing close does not skip the rest.
      try
      {
        if (rs != null)
        {
          if (Config.isTrace())
            logger.info("  getiFAdditionalJobInfoFromDb:rs.close()");
          rs.close();
        }
      }
      catch (Exception _ex)
      {}

      try
      {
        if (rsTemplate != null)
        {
          if (Config.isTrace())
            logger.info("  getiFAdditionalJobInfoFromDb:rs.close()");
          rsTemplate.close();
        }
      }
      catch (Exception _ex)
      {}

      try
      {
        if (stmt != null)
        {
          if (Config.isTrace())
            logger.info("  getiFAdditionalJobInfoFromDb:stmt.close()");
          stmt.close();
        }
      }
      catch (Exception _ex)
      {}

      try
      {
        if (pstmt != null)
        {
          if (Config.isTrace())
            logger.info("  getiFAdditionalJobInfoFromDb:pstmt.close()");
          pstmt.close();
        }
      }
      catch (Exception _ex)
      {}
      sDbServer = null;
      pstmt = null;
      stmt = null;
      rs = null;
      rsTemplate = null;
      sQuery = null;
      sSegTemplateQuery = null;
      sHandler = null;
      sTmp = null;
      sRetmailReceiver = null;
      // Nulling _con only clears this method's parameter copy; the caller's connection is neither
      // closed nor changed.
      _con = null;
    }
  }

  public static boolean getAdditionalJobInfoFromDb(iConnection _con, Job _job) throws SQLException{
    // Keeps older callers working; isResend false keeps the ECARE_STS filter on e-care queries.
    return getAdditionalJobInfoFromDb(_con, _job, false);
  }
  /**
   * get additional info from DB
   */
  public static boolean getAdditionalJobInfoFromDb(iConnection _con, Job _job, boolean isResend) throws SQLException
  {
    // Same two-phase flow as getIfAdditionalJobInfoFromDb, but it reads columns 7 to 11 into
    // receiver and sender args. It also handles client EB through bill tables on the non-SYBASE
    // path, and lets isResend drop the ECARE_STS filter.
    String sDbServer = null;
    iPreparedStatement pstmt = null;
    iStatement stmt = null;
    iResultSet rs = null;
    iResultSet rsTemplate = null;
    String sQuery = null;
    String sSegTemplateQuery = null;
    String sJobClass = null;
    String sChannelType = null;
    String sTmp;
    String[] sHandler = new String[2];
    String sSeg = null;
    String sRetmailReceiver = null;
    
    String sSenderNm = null;
    String sSenderEmail = null;
    String sSenderTel = null;
    String sReceiverNm = null;
    
    String sRetryCnt = null;
    String sReceiveConfirm = null;

    try
    {
      sDbServer = Config.getDbServer();

      if (sDbServer.equalsIgnoreCase("SYBASE"))
      {
        if (Config.isTrace())
          logger.info("  createStatement");
        stmt = _con.createStatement();
        if (Config.isTrace())
          logger.info("  execute : set textsize 2000000");
        stmt.execute("set textsize 2000000");
        // On this path only "EM" reads campaign tables; every other client, EB included, reads
        // e-care tables.
        if (_job.getClient().equals("EM"))
        {
          if (!Config.useGroovy())
          {
            sQuery = "select A.APPSOURCE, C.SEGMENT_NO, C.CAMPAIGN_NM, C.USER_ID, C.CAMPAIGN_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE from NVAPPLICATION A, NVCAMPAIGN C where A.CAMPAIGN_NO=C.CAMPAIGN_NO and A.CAMPAIGN_NO=" + _job.getNo();
          }
          else
          {
            sQuery = "select A.APPSOURCE, C.SEGMENT_NO, C.CAMPAIGN_NM, C.USER_ID, C.CAMPAIGN_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE, A.TYPE from NVAPPLICATION A, NVCAMPAIGN C where A.CAMPAIGN_NO=C.CAMPAIGN_NO and A.CAMPAIGN_NO=" + _job.getNo();
          }
          sSegTemplateQuery = "select T.SEG, T.TEMPLATE from NVTEMPLATE T, NVCAMPAIGN C where T.CAMPAIGN_NO=C.CAMPAIGN_NO and T.CAMPAIGN_NO=" + _job.getNo();
        }
        else
        { // e-care
      	  // For a resend the clause is empty, so rows with ECARE_STS 'P' match too. The same
      	  // clause goes into the template query; e.g. with isResend true and number 7, the
      	  // condition ends "C.ECARE_NO=7 )".
      	  String addQuery = isResend ? "" : " and (C.ECARE_STS is null or C.ECARE_STS<>'P') ";
          if (!Config.useGroovy())
          {
            sQuery = "select A.APPSOURCE, C.SEGMENT_NO, C.ECARE_NM, C.USER_ID, C.ECARE_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE from NVECMSGHANDLER A, NVECAREMSG C where A.ECARE_NO=C.ECARE_NO and ( C.ECARE_NO=" + _job.getNo() + addQuery + " )";
          }
          else
          {
            sQuery = "select A.APPSOURCE, C.SEGMENT_NO, C.ECARE_NM, C.USER_ID, C.ECARE_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE, A.TYPE from NVECMSGHANDLER A, NVECAREMSG C where A.ECARE_NO=C.ECARE_NO and ( C.ECARE_NO=" + _job.getNo() + addQuery + " )";
          }
          sSegTemplateQuery = "select T.SEG, T.TEMPLATE from NVECARETEMPLATE T, NVECAREMSG C where T.ECARE_NO=C.ECARE_NO and ( C.ECARE_NO=" + _job.getNo() + addQuery + " )";
        }

        sQuery = sQuery + Config.getSqlOption0();
        sSegTemplateQuery = sSegTemplateQuery + Config.getSqlOption0();

        if (Config.isTrace())
          logger.info("  getAdditionalJobInfoFromDb:getTemplate executeQuery() : " + sSegTemplateQuery);
        rsTemplate = stmt.executeQuery(sSegTemplateQuery);
        if (Config.isTrace())
          logger.info("  getAdditionalJobInfoFromDb:rsTemplate.next()");
        while (rsTemplate.next())
        {
          sSeg = rsTemplate.getString2(1).trim();

          sTmp = rsTemplate.getString2(2).trim();

          if ((sSeg != null) && (!sSeg.equals("")))
          {
            sSeg = sSeg.toUpperCase().trim();
            _job.setSegTemplate(sSeg, sTmp);
          }
          else
          {
            _job.setTemplate(sTmp);
          }
        }
        rsTemplate.close();
        rsTemplate = null;

        if (Config.isTrace())
          logger.info("  getAdditionalJobInfoFromDb:getInfo executeQuery() : " + sQuery);
        // Reuses the statement whose template result was closed just above; columns are read by
        // position.
        rs = stmt.executeQuery(sQuery);
        if (Config.isTrace())
          logger.info("  getAdditionalJobInfoFromDb:rs.next()");
        if (!rs.next())
          return false;

        if (Config.isTrace())
          logger.info("  fetch columns");
        sTmp = rs.getString2(1).trim();
        _job.setHandler(sTmp);
        if (Config.isTrace())
          logger.info("  handler fetched");

        sTmp = null;
        if (Config.isTrace())
          logger.info("  template fetched");

        sTmp = rs.getString2(2).trim();
        if (sTmp.length() > 0)
          _job.setSegmentNo(Integer.parseInt(sTmp));
        else
          _job.setSegmentNo(0);
        if (Config.isTrace())
          logger.info("  segment no : " + _job.getSegmentNo());

        sTmp = rs.getString2(3).trim();
        try
        {
          if (Config.useDbEncoding())
            sTmp = new String(sTmp.getBytes(Config.getDbEncoding()));
        }
        catch (Exception _ex)
        {}
        _job.setName(sTmp);
        sTmp = null;
        if (Config.isTrace())
          logger.info("  campaign(ecare) name : " + _job.getName());

        sTmp = rs.getString2(4).trim();
        try
        {
          if (Config.useDbEncoding())
            sTmp = new String(sTmp.getBytes(Config.getDbEncoding()));
        }
        catch (Exception _ex)
        {}
        _job.setUserId(sTmp);
        sTmp = null;
        if (Config.isTrace())
          logger.info("  user id : " + _job.getUserId());

        sJobClass = rs.getString2(5).trim();
        if (Config.isTrace())
          logger.info("  campaign(ecare) class : " + sJobClass);
        _job.setJobClass(sJobClass.equalsIgnoreCase("A") ? "A" : "I");

        sChannelType = rs.getString2(6).trim();
        if (Config.isTrace())
          logger.info("  channel type : " + sChannelType);
        _job.setChannelType(sChannelType.equalsIgnoreCase("S") ? "S" : (sChannelType.equalsIgnoreCase("T") ? "T" : (sChannelType.equalsIgnoreCase("F") ? "F" : "M")));

        // Every query on this path lists RETMAIL_RECEIVER, SENDER_NM, SENDER_EMAIL, SENDER_TEL and
        // RECEIVER_NM at 7 to 11, so these reads hold for EM and e-care alike.
        sRetmailReceiver = rs.getString2(7).trim();
        if (Config.isTrace())
          logger.info("  retmail receiver : " + sRetmailReceiver);
        _job.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);
        
        sTmp = rs.getString2(8).trim();
        if (Config.isTrace())
          logger.info("  sender name : " + sTmp);
        _job.setArg("_SENDER_NM", sTmp);
        
        sSenderEmail = rs.getString2(9).trim();
        if (Config.isTrace())
          logger.info("  sender email  : " + sSenderEmail);
        _job.setArg("_SENDER_EMAIL", sSenderEmail);
        
        sSenderTel = rs.getString2(10).trim();
        if (Config.isTrace())
          logger.info("  sender tel : " + sSenderTel);
        _job.setArg("_SENDER_TEL", sSenderTel);
        
        sReceiverNm = rs.getString2(11).trim();
        if (Config.isTrace())
          logger.info("  receiver nm : " + sReceiverNm);
        _job.setArg("_RECEIVER_NM", sReceiverNm);
        
       
        sRetryCnt = rs.getString2(12).trim();
        if (Config.isTrace())
          logger.info("  retry cnt : " + sRetryCnt);
        // Only an empty string maps to "1" here.
        _job.setArg("_RETRY_CNT", sRetryCnt.equals("") ? "1" : sRetryCnt);
        
        sReceiveConfirm = rs.getString2(13).trim();
        if (Config.isTrace())
          logger.info("  receiveconfirm : " + sReceiveConfirm);
        _job.setArg("_RECE_CON", sReceiveConfirm);
        
       
        if(Config.useGroovy())
        {
          // Column 14 is A.TYPE, present only in the useGroovy forms of both queries above.
          _job.setArg("_HANDLER_TYPE", rs.getString2(14).trim());
          logger.info("_HANDLE TYPE : " + rs.getString2(14).trim());
        }
        
      }
      else
      {
        if (Config.isTrace())
          logger.info("  createStatement");
        stmt = _con.createStatement();

        if (_job.getClient().equals("EM"))
        {
          if (!Config.useGroovy())
          {
            sQuery = "select A.APPSOURCE, C.SEGMENT_NO, C.CAMPAIGN_NM, C.USER_ID, C.CAMPAIGN_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE from NVAPPLICATION A, NVCAMPAIGN C where A.CAMPAIGN_NO=C.CAMPAIGN_NO and A.CAMPAIGN_NO=?";
          }
          else
          {
            sQuery = "select A.APPSOURCE, C.SEGMENT_NO, C.CAMPAIGN_NM, C.USER_ID, C.CAMPAIGN_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE, A.TYPE from NVAPPLICATION A, NVCAMPAIGN C where A.CAMPAIGN_NO=C.CAMPAIGN_NO and A.CAMPAIGN_NO=?";
          }
          sSegTemplateQuery = "select T.SEG, T.TEMPLATE from NVTEMPLATE T, NVCAMPAIGN C where T.CAMPAIGN_NO=C.CAMPAIGN_NO and T.CAMPAIGN_NO=" + _job.getNo();
      }
      else if (_job.getClient().equals("EB"))
      { // bill
        if (!Config.useGroovy())
        {
          sQuery = "select A.APPSOURCE, C.SEGMENT_NO, C.BILL_NM, C.USER_ID, C.BILL_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE, C.BILL_PREFACE, C.ENG_PREFACE, C.ENG_SENDER_EMAIL, C.ENG_SENDER_NM from NVBILLHANDLER A, NVBILLMSG C where A.BILL_NO=C.BILL_NO and  C.BILL_NO = ?";
        }
        else
        {
          sQuery = "select A.APPSOURCE, C.SEGMENT_NO, C.BILL_NM, C.USER_ID, C.BILL_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE, A.TYPE, C.BILL_PREFACE, C.ENG_PREFACE, C.ENG_SENDER_EMAIL, C.ENG_SENDER_NM from NVBILLHANDLER A, NVBILLMSG C where A.BILL_NO=C.BILL_NO and  C.BILL_NO = ? ";
        }
        sSegTemplateQuery = "select T.SEG, T.TEMPLATE from NVBILLTEMPLATE T, NVBILLMSG C where T.BILL_NO=C.BILL_NO and C.BILL_NO=" + _job.getNo();
      }
      else
      { // e-care
        // Unlike the template query, which concatenates the number, the info query keeps ? for the
        // number and then appends the status clause.
        String addQuery = isResend ? "" : " and (C.ECARE_STS is null or C.ECARE_STS<>'P') ";
        if (!Config.useGroovy())
        {
          sQuery = "select A.APPSOURCE, C.SEGMENT_NO, C.ECARE_NM, C.USER_ID, C.ECARE_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE from NVECMSGHANDLER A, NVECAREMSG C where A.ECARE_NO=C.ECARE_NO and ( C.ECARE_NO = ? " + addQuery + " )";
        }
        else
        {
          sQuery = "select A.APPSOURCE, C.SEGMENT_NO, C.ECARE_NM, C.USER_ID, C.ECARE_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE, A.TYPE from NVECMSGHANDLER A, NVECAREMSG C where A.ECARE_NO=C.ECARE_NO and ( C.ECARE_NO = ? " + addQuery + " )";
        }
        sSegTemplateQuery = "select T.SEG, T.TEMPLATE from NVECARETEMPLATE T, NVECAREMSG C where T.ECARE_NO=C.ECARE_NO and ( C.ECARE_NO=" + _job.getNo() + addQuery + " )";
      }

      if (Config.isTrace())
        logger.info("  getAdditionalJobInfoFromDb:getTemplate executeQuery() : " + sSegTemplateQuery);
      // The template query runs on the plain statement even though the info query is prepared.
      rsTemplate = stmt.executeQuery(sSegTemplateQuery);
      if (Config.isTrace())
        logger.info("  getAdditionalJobInfoFromDb:rsTemplate.next()");

      while (rsTemplate.next())
      {
        sSeg = rsTemplate.getString2(1).trim();

        if (Config.getJdbcLongType().equalsIgnoreCase("AsciiStream"))
        {
          if (Config.isTrace())
            logger.info("  getAdditionalJobInfoFromDb:rsTemplate.getLongString(2,\"AsciiStream\")");
          sTmp = rsTemplate.getLongString(2, "AsciiStream");
          if (sTmp == null)
          {
            sTmp = new String("");
            if (Config.isTrace())
              logger.info("  template is null. replaced into zero-length string");
          }
        }
        else
        {
          sTmp = rsTemplate.getString2(2).trim();
        }
        if (Config.isTrace())
          logger.info("getAdditionalJobInfoFromDb:SEG : " + sSeg);

        if ((sSeg != null) && (!sSeg.equals("")))
        {
          sSeg = sSeg.toUpperCase().trim();
          _job.setSegTemplate(sSeg, sTmp);
          if (Config.isTrace())
            logger.info("getAdditionalJobInfoFromDb:segTemplate fetched");
        }
        else
        {
          _job.setTemplate(sTmp);
          if (Config.isTrace())
            logger.info("getAdditionalJobInfoFromDb:template fetched");
        }
      }
      rsTemplate.close();
      rsTemplate = null;

      if (Config.isTrace())
        logger.info("  getAdditionalJobInfoFromDb:prepareStatement : " + sQuery);
      pstmt = _con.prepareStatement(sQuery);

      if (Config.isTrace())
        logger.info("  getAdditionalJobInfoFromDb:setInt(1," + _job.getNo() + ")");
      pstmt.setInt(1, _job.getNo());

      if (Config.isTrace())
        logger.info("  getAdditionalJobInfoFromDb:executeQuery()");
      rs = pstmt.executeQuery();
      if (Config.isTrace())
        logger.info("  getAdditionalJobInfoFromDb:rs.next()");
      // No info row means false; this path has the same ordering, with templates already applied.
      if (!rs.next())
        return false;

      if (Config.isTrace())
        logger.info("  getAdditionalJobInfoFromDb:fetch columns");
      if (Config.getJdbcLongType().equalsIgnoreCase("AsciiStream"))
      {
        if (Config.isTrace())
          logger.info("  getAdditionalJobInfoFromDb:rs.getLongString(1,\"AsciiStream\")");
        sHandler[0] = rs.getLongString(1, "AsciiStream");
        if (Config.isTrace())
          logger.info("  getAdditionalJobInfoFromDb:handler fetched");
        if (sHandler[0] == null)
        {
          sHandler[0] = new String("");
          if (Config.isTrace())
            logger.info("  handler is null. replaced into zero-length string");
        }
      }
      else
      {
        sHandler[0] = rs.getString2(1).trim();
        if (Config.isTrace())
          logger.info("  getAdditionalJobInfoFromDb:handler fetched");
      }
      _job.setHandler(sHandler[0]);

      sTmp = rs.getString2(2).trim();
      if (sTmp.length() > 0)
        _job.setSegmentNo(Integer.parseInt(sTmp));
      else
        _job.setSegmentNo(0);

      if (Config.isTrace())
        logger.info("  getAdditionalJobInfoFromDb:segment no : " + _job.getSegmentNo());

      _job.setName(rs.getString2(3).trim());
      if (Config.isTrace())
        logger.info("  getAdditionalJobInfoFromDb:campaign(ecare) name : " + _job.getName());

      _job.setUserId(rs.getString2(4).trim());
      if (Config.isTrace())
        logger.info("  getAdditionalJobInfoFromDb:user id : " + _job.getUserId());

      sJobClass = rs.getString2(5).trim();
      if (Config.isTrace())
        logger.info("  getAdditionalJobInfoFromDb:campaign(ecare) class : " + sJobClass);
      _job.setJobClass(sJobClass.equalsIgnoreCase("A") ? "A" : "I");

      sChannelType = rs.getString2(6).trim();
      if (Config.isTrace())
        logger.info("  getAdditionalJobInfoFromDb:channel type : " + sChannelType);
      _job.setChannelType(sChannelType.equalsIgnoreCase("S") ? "S" : (sChannelType.equalsIgnoreCase("T") ? "T" : (sChannelType.equalsIgnoreCase("F") ? "F" : "M")));

      // Columns 7 to 11 exist in all three client queries on this path, so these positions do not
      // depend on the client.
      sRetmailReceiver = rs.getString2(7).trim();
      if (Config.isTrace())
        logger.info("  getAdditionalJobInfoFromDb:retmail receiver : " + sRetmailReceiver);
      _job.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);
      
      sSenderNm = rs.getString2(8).trim();
      if (Config.isTrace())
        logger.info("  getAdditionalJobInfoFromDb:sender name : " + sSenderNm);
      _job.setArg("_SENDER_NM", sSenderNm);
      
      sSenderEmail = rs.getString2(9).trim();
      if (Config.isTrace())
        logger.info("  getAdditionalJobInfoFromDb:sender email  : " + sSenderEmail);
      _job.setArg("_SENDER_EMAIL", sSenderEmail);
      
      sSenderTel = rs.getString2(10).trim();
      if (Config.isTrace())
        logger.info("  getAdditionalJobInfoFromDb:sender tel : " + sSenderTel);
      _job.setArg("_SENDER_TEL", sSenderTel);
      
      sReceiverNm = rs.getString2(11).trim();
      if (Config.isTrace())
        logger.info("  getAdditionalJobInfoFromDb:receiver nm : " + sReceiverNm);
      _job.setArg("_RECEIVER_NM", sReceiverNm);
      
      
      sRetryCnt = rs.getString2(12).trim();
      if (Config.isTrace())
        logger.info("  getAdditionalJobInfoFromDb:retry cnt : " + sRetryCnt);
      _job.setArg("_RETRY_CNT", sRetryCnt.equals("") ? "1" : sRetryCnt);
      
       
      // Column 13 is C.CAMPAIGN_TYPE for every client here, stored under _RECE_CON.
      sReceiveConfirm = rs.getString2(13).trim();
      if (Config.isTrace())
        logger.info("  getAdditionalJobInfoFromDb:receiveconfirm : " + sReceiveConfirm);
      _job.setArg("_RECE_CON", sReceiveConfirm);
      
     
      
      if(Config.useGroovy())
      {
        _job.setArg("_HANDLER_TYPE", rs.getString2(14).trim());
        logger.info("_HANDLE TYPE : " + rs.getString2(14).trim());
      }
      // Bill preface and English sender fields are read by column name, so they are found whether
      // or not A.TYPE was added before them.
      if (_job.getClient().equals("EB"))
      {
        _job.setArg("_BILL_PREFACE", rs.getString2("BILL_PREFACE").trim());
        _job.setArg("_ENG_PREFACE", rs.getString2("ENG_PREFACE").trim());
        _job.setArg("_ENG_SENDER_EMAIL", rs.getString2("ENG_SENDER_EMAIL").trim());
        _job.setArg("_ENG_SENDER_NM", rs.getString2("ENG_SENDER_NM").trim());
      }
      // This reads the job's own resend flag, not the isResend parameter. _RESEND_YN is set only
      // here, so only on the non-SYBASE path.
      if (_job.isResend()) {
    	  _job.setArg("_RESEND_YN", "Y");
      }
    }
      return true;

    }
    catch (SQLException ex)
    {
      if (Config.isTrace())
        logger.info("getAdditionalJobInfoFromDb error occurred");
      logger.error(ex.toString(), ex);
      throw ex;
    }
    finally
    {
      // Releases the result, template result, statement and prepared statement, each in its own
      // try; rsTemplate is normally already null by this point.
      try
      {
        if (rs != null)
        {
          if (Config.isTrace())
            logger.info("  getAdditionalJobInfoFromDb:rs.close()");
          rs.close();
        }
      }
      catch (Exception _ex)
      {}

      try
      {
        if (rsTemplate != null)
        {
          if (Config.isTrace())
            logger.info("  getAdditionalJobInfoFromDb:rs.close()");
          rsTemplate.close();
        }
      }
      catch (Exception _ex)
      {}

      try
      {
        if (stmt != null)
        {
          if (Config.isTrace())
            logger.info("  getAdditionalJobInfoFromDb:stmt.close()");
          stmt.close();
        }
      }
      catch (Exception _ex)
      {}

      try
      {
        if (pstmt != null)
        {
          if (Config.isTrace())
            logger.info("  getAdditionalJobInfoFromDb:pstmt.close()");
          pstmt.close();
        }
        
      }
      catch (Exception _ex)
      {}

      sDbServer = null;
      pstmt = null;
      stmt = null;
      rs = null;
      rsTemplate = null;
      sQuery = null;
      sSegTemplateQuery = null;
      sHandler = null;
      sTmp = null;
      sRetmailReceiver = null;
      sSenderNm = null;
      sSenderEmail = null;

      // Clears only the local parameter; the connection stays open and owned by the caller.
      _con = null;
    }
  }

  /**
   * Builds the rule clause of a segment from its NVSEGMENTRULE rows.
   */
  public static String getSegmentRule(int segmentNo, iConnection con) throws Exception
  {
    // Rows come in RULE_SEQ order. Each adds "LOGICAL_OPR LEFT_FIELD RULE_NM RIGHT_FIELD" followed
    // by " \n "; e.g. rows (AND, AGE, >, 20) and (OR, SEX, =, 'M') give "AND AGE > 20 \n OR SEX =
    // 'M' \n ".
    String ruleQuery = "SELECT RULE_SEQ, LOGICAL_OPR, LEFT_FIELD, RULE_NM, RIGHT_FIELD "
        + "FROM NVSEGMENTRULE WHERE SEGMENT_NO =? ORDER BY RULE_SEQ";
    iPreparedStatement pstmt = null;
    iResultSet rs = null;
    // With no rule rows the buffer stays empty, and an empty string is returned.
    StringBuffer returnQuery = new StringBuffer();

    try
    {
      // Runs on the caller's connection, which is not freed here.
      pstmt = con.prepareStatement(ruleQuery);
      pstmt.setInt(1, segmentNo);
      rs = pstmt.executeQuery();

      while (rs.next())
      {
        returnQuery.append(rs.getString("LOGICAL_OPR")).append(" ");
        returnQuery.append(rs.getString("LEFT_FIELD")).append(" ");
        returnQuery.append(rs.getString("RULE_NM")).append(" ");
        returnQuery.append(rs.getString("RIGHT_FIELD"));
        returnQuery.append(" \n ");
      }
    }
    catch (Exception e)
    {
      // Any failure is replaced by a new Exception with a fixed message and no cause attached, so
      // the original error detail does not reach the caller.
      throw new Exception(" - parant Query create fail...");

    }

    return returnQuery.toString();
  }

  /**
   * get 대상자수.
   */
  public static int getTargetCount(int segmentNo) throws Exception
  {
    // Wraps the segment's SQL as "SELECT COUNT(*) FROM ( SQLHEAD SQLBODY rules SQLTAIL ) A" and
    // runs it on the connection chosen by DBINFO_SEQ. It returns -1 when the segment row or the
    // count row is missing.
    StringBuffer targetQuery = new StringBuffer();
    String segmentQuery = "SELECT DBINFO_SEQ, SQLHEAD, SQLBODY, SQLTAIL FROM NVSEGMENT WHERE SEGMENT_NO = " + segmentNo;
    iConnection targetCon = null;
    iConnection con = null;
    iConnection con2 = null;
    iStatement stmt = null;
    iResultSet rs = null;
    // Stays -1 unless a count row is actually read.
    int returnInt = -1;
    try
    {
      // This pooled connection reads NVSEGMENT and the rule rows; the count itself runs on a
      // second connection.
      con = Connector.getConnection();

      stmt = con.createStatement();
      rs = stmt.executeQuery(segmentQuery);

      if (!rs.next())
        return -1;
      targetQuery.append(" SELECT COUNT(*) FROM (");
      targetQuery.append(" ");
      targetQuery.append(rs.getString2("SQLHEAD"));
      targetQuery.append(" ");
      targetQuery.append(rs.getString2("SQLBODY"));
      targetQuery.append(" ");
      // Rule text is inserted straight after SQLBODY and begins with the first rule's LOGICAL_OPR;
      // e.g. body "FROM T WHERE 1=1" plus "AND AGE > 20" gives "FROM T WHERE 1=1 AND AGE > 20".
      targetQuery.append(getSegmentRule(segmentNo, con));
      targetQuery.append(" ");
      targetQuery.append(rs.getString2("SQLTAIL"));
      targetQuery.append(" ");
      targetQuery.append(" ) A");

      // Column 1 is DBINFO_SEQ, passed as text to pick the target connection. It is read before rs
      // is reassigned below.
      targetCon = Connector.getConnection(rs.getString2(1));

      stmt = targetCon.createStatement();
      // From here stmt and rs refer to the target connection's statement and result; those are
      // what the finally block closes.
      rs = stmt.executeQuery(targetQuery.toString());
      if (!rs.next())
        return -1;
      returnInt = rs.getInt(1);

    }
    catch (Exception e)
    {
      // Wraps the failure with a fixed message but keeps it as the cause.
      throw new Exception(" - target counting error...", e);

    }
    finally
    {
      try
      {
        if (rs != null)
          rs.close();
      }
      catch (Exception _ex)
      {}
      try
      {
        if (stmt != null)
          stmt.close();
      }
      catch (Exception _ex)
      {}
      // Both connections go back to the pool in separate tries, so a failure freeing one does not
      // stop the other.
      try
      {
        if (con != null)
          Connector.freeConnection(con);
      }
      catch (Exception _ex)
      {}
      try
      {
        if (targetCon != null)
          Connector.freeConnection(targetCon);
      }
      catch (Exception _ex)
      {}
    }

    return returnInt;
  }
  
  /**
   * Reads SQLFILTER for the segment on a pooled connection that it frees itself. It returns null
   * both when no row exists and when any exception occurs, since errors are only logged.
   */
  public static String getFilterQuery(int segmentNo)
  {
    iConnection con = null;
    iStatement sts = null;
    iResultSet rs = null;
    String sql = " SELECT SQLFILTER FROM NVSEGMENT WHERE SEGMENT_NO = " + segmentNo;
    String result = null;
    
    try
    {
      con = Connector.getConnection();
      sts = con.createStatement();
      rs = sts.executeQuery(sql);
      if (!rs.next())
        return null;
      // Assigned last, so any earlier failure leaves result null.
      result = rs.getString(1);
    }
    catch (Exception e)
    {
      logger.error("", e);
    }
    finally
    {
      try
      {
        if (rs != null)
          rs.close();
      }
      catch (Exception _ex)
      {}
      try
      {
        if (sts != null)
          sts.close();
      }
      catch (Exception _ex)
      {}
      try
      {
        if (con != null)
          Connector.freeConnection(con);
      }
      catch (Exception _ex)
      {}
    }
  
    return result;
  }
}
