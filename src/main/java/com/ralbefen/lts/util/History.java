/*
 * Writes a product banner and a fixed release history to a log4j logger, and can also be run on
 * its own through main. The log calls funnel through tn: td and tu add a tag to a header line, and
 * pn splits long text into indented pieces of at most 70 characters each. main either logs only
 * the version line, or logs the banner followed by a long series of entries. Each entry is a tu or
 * td header followed by its pn text lines. The class keeps no state apart from the shared logger
 * and the width constant, so its methods can be called in any order.
 */
package com.ralbefen.lts.util;

import org.apache.log4j.Logger;

/**
 * Every member is static, so callers use the class directly and never need an instance; all output
 * goes to the logger rather than to standard output.
 */
public class History {
	
	/**
	 * Shared by all the helpers below; because it is keyed by this class, log4j configuration for
	 * this class name decides whether the info-level lines appear at all.
	 */
	static Logger logger = Logger.getLogger( History.class ); 
	
	/**
	 * Width of each piece that pn writes, not counting its indent; changing it changes how every
	 * long history line is wrapped.
	 */
	private static final int COLUMN = 70;
	
	/**
	 * Logs the text unchanged at info level; title uses it with an empty string to write blank
	 * separator lines.
	 */
	public static void tn( String strMsg ) {
		logger.info(strMsg);	}
	
	/**
	 * Writes a header line made of the given text followed by a debugging tag; main uses it for
	 * the few entries that are not marked as upgrades.
	 */
	public static void td( String strDate ) {
		logger.info("" + strDate + " [DEBUGGING]");	}
	
	/**
	 * Same as td, but the tag marks an upgrade entry; the leading empty-string concatenation has
	 * no effect on the resulting text.
	 */
	public static void tu( String strDate ) {
		logger.info("" + strDate + " [UPGRADE]");	}
	
	/**
	 * Cuts the message into pieces of COLUMN characters and logs each one behind an eleven-space
	 * indent, so body text sits under its header line. Passing null fails at length(), and an
	 * empty string logs nothing.
	 */
	public static void pn( String strMsg ) {
		
		// Length is counted in chars, so each piece is 70 UTF-16 units rather than 70 visible
		// columns; text in wide scripts can therefore look longer than ASCII pieces of the same
		// size.
		int iLength = strMsg.length();
		
		// Number of full-width pieces and leftover chars. Example: a 150-char message gives iShare
		// 2 and iRest 10; a 70-char message gives 1 and 0.
		int iShare = iLength/COLUMN;
		int iRest = iLength%COLUMN;
		
		int i = 0;
		
		// Logs the full pieces in order; for the 150-char example the substrings are [0,70) and
		// [70,140).
		for( i = 0 ; i < iShare ; i++ ) {
			// The end index is at most iShare*COLUMN, which never exceeds the length, so substring
			// cannot go out of range here.
			logger.info("           " + (strMsg.substring(i*COLUMN, i*COLUMN + COLUMN)));
		}
			
		// Skipped when the length is an exact multiple of 70, so no empty indented line is written
		// after the last full piece.
		if ( iRest > 0 ) {
			// iLength - iRest equals iShare*COLUMN, so this logs exactly the tail after the last
			// full piece; for the 150-char example that is [140,150).
			logger.info("           " + (strMsg.substring(iLength - iRest)));
		}
		
	}
		
	/**
	 * Frames the banner between two rule lines, with blank tn lines around the product text; it
	 * calls version so the banner and the VER output share one version line.
	 */
	public static void title() {
		tn("");
		tn("===========================================================================");
		tn("  Sample Systems Inc. All rights reserved.");
		tn("");
		tn("  ICP(Integrated Communication Platform)");
		tn("");
		// Called here rather than repeating the string, so changing the version in version()
		// changes both outputs.
		version();
		tn("===========================================================================");
	}

	/**
	 * The only place the version text is defined; main uses it on its own when run with the VER
	 * argument.
	 */
	public static void version() {
		tn("  LTS.jar        Ver: 5.0.0");
	}

	/**
	 * Logs either the version line or the full banner plus history; it returns nothing and reads
	 * no input besides args.
	 */
	public static void main(String[] args) {
		
		// Requires exactly one argument; trimming and a case-insensitive compare mean " ver " also
		// matches. Zero or several arguments fall through to the full output.
		if ( 1 == args.length && args[0].trim().equalsIgnoreCase("VER") ) {
			version();
			// Returning here skips both the banner and the history, so the VER output is only the
			// single version line.
			return;
		}
		
		// The banner comes first, so in the full run every history entry is logged after it.
		title();

	   //2007/3/22
	   
	   tu("2007/03/22");
	   
	   // Body text always uses pn, even when short, so that all entry bodies get the same indent
	   // under their header.
	   pn("\ubc84\uc804 : 4.0.0");
	   pn("failover \uae30\ub2a5 \ucd94\uac00");
	   
	   //2006/11/27
	   
	   tu("2006/11/27");
	   
	   pn("\ubc84\uc804 : 3.6.5");
	   pn("lts \ube14\ub7ed \ud604\uc0c1 \ud574\uacb0");
	   pn("JobManager.class");
	   
	   //2006/08/16
	   
	   tu("2006/08/16");

	   pn("\ubc84\uc804 : 3.6.3");
	   pn("lts \uac00 \uc218\ud589\ud558\ub294 Job \uc744 trace \ub85c\uadf8\ub85c \ub0a8\uae40");
	   pn("JobWorker.class");		
		
	   //2004/11/11
	   
	   tu("2004/11/11");
	   
	   pn("\ubc84\uc804 : 3.6.2");
	   // Messages longer than 70 chars, like this one, are logged by pn as several indented lines
	   // in a row instead of one long line.
	   pn("Realtime\ubc1c\uc1a1\uc774 \ub300\ub7c9\uc73c\ub85c \ub4e4\uc5b4 \uc62c\uacbd\uc6b0 \ubc1c\uc1a1\uc9c0\uc5f0 \ub610\ub294 LBS\uc815\uc9c0 \ubb38\uc81c");
	   pn("ABC \uc678 \uace0\uac1d\uc0ac\uc5d0\uc11c \ubc1c\uc0dd , \ud14c\uc2a4\ud2b8 \uc644\ub8cc ");
	   pn("JobManager.class");
	   
	   //2003/10/15
	   
	   tu("2003/10/15");
	   
	   pn("\ubc84\uc804 : 3.6.1");
	   pn("\uc790\ub3d9 \uc218\uc2e0\ud655\uc778 \uae30\ub2a5 \ucd94\uac00 \ucffc\ub9ac\ubb38 \uc218\uc815");
	   pn("JobWorker.class");
	   
	   //2003/10/1
	   
	   tu("2003/10/01"); 
	    
	   pn("\ubc84\uc804 : 3.6.0");
	   pn("EMS \uc11c\ube44\uc2a4 \ubcf4\uace0\uc2dc \uc5d0\ub7ec\uba54\uc2dc\uc9c0 \ubcf4\uace0 \ucd94\uac00");
	   pn("\uc800\uc791\uae30 \ud30c\uc77c \ucca8\ubd80 \uae30\ub2a5 \ucd94\uac00");
	   pn("config file.attach = \ud30c\uc77c \uacbd\ub85c \ucd94\uac00, FileSender \ucd94\uac00");
	    
	   //2003/07/24     
	          
	   tu("2003/07/24");
	    
	   pn("\ubc84\uc804 : 3.5.16");
	   pn("\ud14c\uc2a4\ud2b8 \ubc1c\uc1a1\uc2dc \ud578\ub4e4\ub7ec, \ud15c\ud50c\ub9bf \uc5c6\uc74c \uc624\ub958\uc2dc nvcampaign-sending_mode,nvcaremsg-sending_mode\ub97c P\ub85c \uc5c5\ub370\uc774\ud2b8\ud568");
	   pn("\ud14c\uc2a4\ud2b8 \ubc1c\uc1a1\uc740 sending_mode\uac00 T\uc774\uba74 \ubc1c\uc1a1\uc744 \ud55c\ub2e4. P\ub85c \uc5c5\ub370\uc774\ud2b8 \ud558\uc9c0 \uc54a\uc73c\uba74 1\ubd84\ub9c8\ub2e4 \uc791\uc5c5\uc774 \uac78\ub9b0\ub2e4.");
	   pn("EMarketingScheduler.class, Util.class");
	    
	   //2003/06/26
	    
	    tu("2003/06/26");

	    pn("\ubc84\uc804 : 3.5.15");
	    pn("\uc7ac\ubc1c\uc1a1, \ub2e4\ucc28\uc6d0 \ud504\ub85c\ubaa8\uc158 \ub300\uc0c1\uc790 \ucd94\ucd9c \ucffc\ub9ac\ubb38 \uc218\uc815");
	    pn("JobWorker.class");
	    
	    //2003/05/08
	    
	    tu("2003/05/08");
	    
	    pn("\ubc84\uc804 : 3.5.14");
	    pn("lts target \ucee4\ub9ac \ucd94\ucd9c\uc2dc db.encoding \uc124\uc815\ud56d\ubaa9\ucd94\uac00 ");
	    pn("lts.conf db.encoding");
	    pn("Config.class, JobWorker.class");
	    
	    //2003/04/30
	    
	    tu("2003/04/30");
	    
	    pn("\ubc84\uc804 : 3.5.13");
	    pn("lts.log\uc5d0 \uc791\uc5c5\uc694\uccad \uc2dc\uac01\ubd80\ubd84 \ucd94\uac00, MAS send index \ucd94\uac00(\ub85c\uadf8 \ud615\uc2dd\uc740 LBS3.5\uac00\uc774\ub4dc \ucc38\uc870)");
	    pn("\uc694\uccad \uc791\uc5c5\uc2dc\uac01\uacfc \uc791\uc5c5\uc2dc\uc791 \uc2dc\uac01\uc758 \ube44\uad50\ub97c \ud1b5\ud574 overload \ud604\uc0c1\uc744 \ubd84\uc11d\ud560 \uc218 \uc788\ub2e4.");
	    pn("\ub9c8\uc2a4 \uc778\ub371\uc2a4\ub294 \uae30\ubcf8\uc801\uc73c\ub85c -1\uc774\uba70, 1000\uac74\uc774\ud558 rotate\uc124\uc815\uc758 \uacbd\uc6b0\uc640 realtime\uc758 \uacbd\uc6b0\ub9cc \uc778\ub371\uc2a4\ub97c \ub0a8\uae34\ub2e4.");
	    pn("Log.class, Job.class, JobWorker.class, RealtimeBroker.class, ECareScheduler.class");
	    
	    //2002/11/04
	    tu("2002/11/04");
	    
	    pn("\ubc84\uc804 : 3.5.12");
	    // One of the longest entries; pn splits it into several consecutive pieces, and a break
	    // can fall in the middle of a word.
	    pn("\ub300\uc0c1\uc790 \ucffc\ub9ac \ucd94\ucd9c\uc2dc DB2\uc5d0 \ub300\ud574\uc11c\ub294 \ucffc\ub9ac\uc758 \ub9e8 \ub05d\uc5d0 'with ur'\uc744 \ub367\ubd99\uc600\ub294\ub370, XYZ \uc5d0\uc11c\ub294 \uc774 \ubd80\ubd84\uc5d0\uc11c \ucffc\ub9ac\ubb38\ubc95 \uc624\ub958\uac00 \ubc1c\uc0dd\ud558\uc5ec 'with ur'\uc744 \ub367\ubd99\uc774\uc9c0 \uc54a\ub3c4\ub85d \uc218\uc815\ud558\uc600\ub2e4.");
	    
	    //2002/09/26
	    tu("2002/09/26");
	    
	    pn("\ubc84\uc804 : 3.5.11");
	    pn("lts\uc5d0\uc11c MAS\ub85c \uc791\uc5c5\ub0b4\uc6a9\uc744 \uc804\uc1a1\ud560 \ub54c \ub2e4\uc74c\uc758 \ud56d\ubaa9\ub4e4\uc744 \uc778\uc790\ub85c \ud568\uaed8 \uc804\ub2ec\ud558\ub3c4\ub85d \ud558\uc600\ub2e4.");
	    pn("_KEY_FIELD_SEQ : NVSEMANTIC.FIELD_KEY='K'\uc778 FIELD_SEQ \uceec\ub7fc\uac12");
	    pn("_EMAIL_FIELD_SEQ : NVSEMANTIC.FIELD_KEY='E'\uc778 FIELD_SEQ \uceec\ub7fc\uac12");
	    pn("_NAME_FIELD_SEQ : NVSEMANTIC.FIELD_KEY='N'\uc778 FIELD_SEQ \uceec\ub7fc\uac12");
	    pn("_SMS_FIELD_SEQ : NVSEMANTIC.FIELD_KEY='S'\uc778 FIELD_SEQ \uceec\ub7fc\uac12");
	    pn("\uc774\uc5d0 \ub530\ub77c \ud578\ub4e4\ub7ec\uc5d0\uc11c context.get(\"_KEY_FIELD_SEQ\") \ub610\ub294 context.getInt(\"_KEY_FIELD_SEQ\")\uc640 \uac19\uc774 \ud574\ub2f9 \uac12\uc744 \uc0ac\uc6a9\ud560 \uc218 \uc788\ub2e4.");
	    
	    //2002/09/26
	    tu("2002/09/26");
	    
	    pn("\ubc84\uc804 : 3.5.11");
	    pn("log/lbs_accept.log\uc5d0 \ub85c\uadf8\ub97c \ub0a8\uae38 \ub54c quit \ud504\ub85c\ud1a0\ucf5c \uc218\ud589\uc5d0 \ub300\ud574\uc11c\ub294 quit(AID:<aid\ubc88\ud638>)\uc640 \uac19\uc774 AID\ub97c \ud568\uaed8 \ub0a8\uae30\ub3c4\ub85d \uc218\uc815\ud558\uc600\ub2e4.");
	    
	    //2002/09/10
	    tu("2002/09/10");
	    
	    pn("\ubc84\uc804 : 3.5.10");
	    pn("lts \uc124\uc815\uc5d0 use.accept.log \ud56d\ubaa9\uc744 \ucd94\uac00\ud558\uc600\ub2e4. (\ub514\ud3f4\ud2b8 off)");
	    pn("use.accept.log=on \uc774\uba74 log/lbs_accept.log \ud30c\uc77c\uc744 \uc0dd\uc131\ud558\uc5ec \ub9ac\uc5bc\ud0c0\uc784 \uc5f0\ub3d9\uc2dc \uc694\uccad\uc790\uc5d0 \ub300\ud55c \uc815\ubcf4\ub97c \uae30\ub85d\ud55c\ub2e4.");
	    
	    //2002/09/09
	    tu("2002/09/09");
	    
	    pn("\ubc84\uc804 : 3.5.9");
	    pn("\ub9ac\uc5bc\ud0c0\uc784 \uc5f0\ub3d9 \uc791\uc5c5 \ucc98\ub9ac\uc2dc \ub85c\uadf8\uc5d0 \uc694\uccad\uc790\uc758 IP \uc8fc\uc18c\ub97c \ub0a8\uae30\ub3c4\ub85d \ud558\uc600\ub2e4.");
	    pn("( REALTIME -> REALTIME(203.0.113.222) )");
	    
	    // Logged with td rather than tu, so this header carries the debugging tag; no blank line
	    // or separator comes before it, only the header line.
	    td("2002/09/06");
	    
	    pn("\ubc84\uc804 : 3.5.9");
	    pn("SMS \ud14c\uc2a4\ud2b8\ubc1c\uc1a1\uc2dc \ud14c\uc2a4\ud2b8\uc720\uc800\uc758 \uc804\ud654\ubc88\ud638 \ub300\uc2e0 \uba54\uc77c\uc8fc\uc18c\ub97c \uac00\uc838\uc624\ub294 \ubc84\uadf8\uac00 \uc788\uc5c8\ub294\ub370 \uc804\ud654\ubc88\ud638\ub97c \uac00\uc838\uc624\ub3c4\ub85d \uc218\uc815.");
	    
	    // Each entry is just a header call plus pn calls; adding an entry means inserting the same
	    // pattern where it should appear, because nothing sorts the entries.
	    tu("2002/08/27");
	    
	    pn("\ubc84\uc804 : 3.5.8");
	    pn("lts\uc5d0\uc11c MAS\ub85c \uc791\uc5c5\ub0b4\uc6a9\uc744 \uc804\uc1a1\ud560 \ub54c \ub2e4\uc74c\uc758 \ud56d\ubaa9\ub4e4\uc744 \uc778\uc790\ub85c \ud568\uaed8 \uc804\ub2ec\ud558\ub3c4\ub85d \ud558\uc600\ub2e4.");
	    pn("<eMarketing \uc791\uc5c5\uc778 \uacbd\uc6b0>");
	    // pn does not trim its input, so the leading space here is added to the eleven-space
	    // indent and nests these field lines under the line above.
	    pn(" _RETMAIL_RECEIVER : NVCAMPAIGN.RETMAIL_RECEIVER");
	    pn(" _SENDER_NM : NVCAMPAIGN.SENDER_NM");
	    pn(" _SENDER_EMAIL : NVCAMPAIGN.SENDER_EMAIL");
	    pn(" _SENDER_TEL : NVCAMPAIGN.SENDER_TEL");
	    pn(" _RECEIVER_NM : NVCAMPAIGN.RECEIVER_NM");
	    pn(" _RETRY_CNT : NVCAMPAIGN.RETRY_CNT");
	    pn(" _START_DATE : NVTRACEINFO.START_DT + NVTRACEINFO.START_TM");
	    pn(" _END_DATE : NVTRACEINFO.END_DT + NVTRACEINFO.END_TM");
	    pn("<eCare \uc791\uc5c5\uc778 \uacbd\uc6b0>");
	    pn(" _RETMAIL_RECEIVER : NVECAREMSG.RETMAIL_RECEIVER");
	    pn(" _SENDER_NM : NVECAREMSG.SENDER_NM");
	    pn(" _SENDER_EMAIL : NVECAREMSG.SENDER_EMAIL");
	    pn(" _SENDER_TEL : NVECAREMSG.SENDER_TEL");
	    pn(" _RECEIVER_NM : NVECAREMSG.RECEIVER_NM");
	    pn(" _RETRY_CNT : NVECAREMSG.RETRY_CNT");
	    pn("\uc774\uc5d0 \ub530\ub77c \ud578\ub4e4\ub7ec \uc791\uc131\uc740 \ub2e4\uc74c\uacfc \uac19\uc774 \ubc14\ub00c\uc5b4\ub3c4 \uac00\ub2a5\ud558\ub2e4.");
	    pn("<eMarketing,eCare \uacf5\ud1b5>");
	    // Text starting with // is only a string that gets logged; to Java it is not a comment.
	    pn("//\uc7ac\ubc18\ubcf5 \ud69f\uc218 \uc124\uc815");
	    pn("mailagent.setRetry(3)");
	    pn("->mailagent.setRetry(context.get(\"_RETRY_CNT\"))");
	    pn("//\ubc18\uc1a1\uba54\uc77c\uc8fc\uc18c\uc124\uc815");
	    pn("mailagent.setMailFrom(\"bounce@return.sample.example\")");
	    pn("->mailagent.setMailFrom(context.get(\"_RETMAIL_RECEIVER\"))");
	    pn("//\ubc1c\uc2e0\uc790\uc815\ubcf4\uc124\uc815");
	    pn("body.setFrom(\"\uc608\uc2dc\ud68c\uc0ac\",\"sender@sample.example\")");
	    pn("->body.setFrom(context.get(\"_SENDER_NM\"),context.get(\"_SENDER_EMAIL\"))");
	    pn("//\ubc1b\ub294\uc0ac\ub78c\uc124\uc815(\ub3d9\ubcf4\uba54\uc77c\uc758 \uacbd\uc6b0)");
	    pn("body.setTo(\"\uace0\uac1d\ub2d8\")");
	    pn("->body.setTo(context.get(\"_RECEIVER_NM\"))");
	    pn("//SMS\uc5d0\uc11c \ubc1c\uc2e0\uc790\uc804\ud654\ubc88\ud638\uc124\uc815");
	    pn("smsagent.setCallback(\"12345\")");
	    pn("->smsagent.setCallback(context.get(\"_SENDER_TEL\"))");
	    pn("<eMarketing\uc778 \uacbd\uc6b0\ub9cc>");
	    pn("//\uc218\uc2e0\ud655\uc778\uc2dc\uc791\uc77c\uc790\uc124\uc815");
	    // Escaped quotes inside the literal end up in the logged text just as they appear, inside
	    // the same single pn line.
	    pn("pn(\"context.put(\"_START_DATE\",\"20020425174942\")");
	    pn("->(\uc81c\uac70\ud574\ub3c4 \ub428)");
	    pn("//\uc218\uc2e0\ud655\uc778\uc885\ub8cc\uc77c\uc790\uc124\uc815");
	    pn("context.put(\"_END_DATE\",\"20020430174942\")");
	    pn("->(\uc81c\uac70\ud574\ub3c4 \ub428)");			    
	    // A plain pn call like the others; nothing in the output marks it apart except its own
	    // text.
	    pn("[\uc8fc\uc758!]iMAS DB \ud14c\uc774\ube14 \uad6c\uc870\ub294 \ud074\ub77c\uc774\uc5b8\ud2b8 3.5.1 \uc774\uc0c1 \ubc84\uc804\uc758 \uad6c\uc870\uc774\uc5b4\uc57c \ud558\uba70 MAS\uc758 \ubc84\uc804\uc740 3.5.19 \uc774\uc0c1\uc774\uc5b4\uc57c \ud55c\ub2e4.");
	    
	    //2002/08/16
	   
	    tu("2002/08/16");
	    
	    pn("\ubc84\uc804 : 3.5.7");
	    pn("\ub9ac\uc5bc\ud0c0\uc784 \uc5f0\ub3d9\uc744 \uc704\ud55c \uc11c\ubc84\uc18c\ucf13\uc744 \uc5f4 \ub54c \uc811\uc18d \uc694\uccad \ub300\uae30\uc5f4 \ud050\uc758 \ucd5c\ub300 \ud06c\uae30\ub97c 1000\uc5d0\uc11c 50(\ub514\ud3f4\ud2b8)\uc73c\ub85c \uc904\uc784.");	    
	   

	    // 2002/08/12
	    tu("2002/08/12");
	    
	    pn("\ubc84\uc804 : 3.5.7");
	    pn("realtime.scheduler=on\uc744 \uc124\uc815\ud558\uc5ec \ubd84 \ub2e8\uc704\ub85c \ub9ac\uc5bc\ud0c0\uc784 \uc5f0\ub3d9 \uc694\uccad\uc744 \ud560 \uacbd\uc6b0 \uc811\uc18d\ud560 IP \uc8fc\uc18c\ub85c 127.0.0.1\uc744 \uc0ac\uc6a9\ud558\ub3c4\ub85d \ud558\uc600\ub2e4.(\uae30\uc874\uc5d0\ub294 InetAddress.getLocalHost().getHostAddress()\ub97c \uc0ac\uc6a9\ud588\uc74c)");
	    pn("\ub2e8 bind.address\uac00 \uc124\uc815\ub41c \uacbd\uc6b0 \uadf8 \uac12\uc744 \uc0ac\uc6a9\ud55c\ub2e4.");
	    
	    // 2002/08/05
	    
	    tu("2002/08/05");
	    
	    pn("\ubc84\uc804 : 3.5.6");
	    pn("eCare \ubc1c\uc1a1\uc5d0\uc11c \uc2b9\uc778 \ub85c\uc9c1\uc774 \ucd94\uac00\ub41c \ud074\ub77c\uc774\uc5b8\ud2b8\ub97c \uc0ac\uc6a9\ud558\ub294 \uacbd\uc6b0, \uc2b9\uc778\ubc1b\uc740 eCare\ub9cc \uc791\uc5c5\uc774 \uac78\ub9ac\ub3c4\ub85d \ud558\uc600\ub2e4. (\uc2a4\ucf00\uc904\uc791\uc5c5\uacfc \ub9ac\uc5bc\ud0c0\uc784\uc791\uc5c5 \ubaa8\ub450 \ud574\ub2f9\ub428)");
	    pn("\uc2b9\uc778\ubc1b\uc9c0 \uc54a\uc740 \uc791\uc5c5\uc5d0 \ub300\ud574\uc11c\ub294 \uc2a4\ucf00\uc904 \uc791\uc5c5\uc758 \uacbd\uc6b0 \uc791\uc5c5\uc774 \uac78\ub9ac\uc9c0 \uc54a\uac8c \ub418\uace0, \ub9ac\uc5bc\ud0c0\uc784 \uc791\uc5c5\uc758 \uacbd\uc6b0 \uc791\uc5c5 \uc218\ud589\uc2dc \uc624\ub958\uac00 \ubc1c\uc0dd\ud55c\ub2e4.");
	    pn("\uae30\uc874 \ubc84\uc804\uacfc\uc758 \ud638\ud658\uc744 \uc704\ud558\uc5ec NVECAREMSG.ECARE_STS \uceec\ub7fc\uc774 null \uc774\uac70\ub098 'P'(\uc2b9\uc778\uc694\uccad\uc911)\uac00 \uc544\ub2cc \uac12\uc77c \ub54c \uc791\uc5c5\uc744 \uc218\ud589\ud558\ub3c4\ub85d \ucc98\ub9ac\ud568\uc73c\ub85c\uc368 \uc774\ub97c \uad6c\ud604\ud558\uc600\ub2e4.");
	    pn("(\ucc38\uace0\ub85c \uae30\uc874\uc758 \ud074\ub77c\uc774\uc5b8\ud2b8\uc5d0\uc11c eCare\ub97c \ud558\ub098 \uc0dd\uc131\ud558\uba74 ECARE_STS \uceec\ub7fc \uac12\uc740 null\uc774\uc5c8\ub2e4.)");
	    
	    //2002/08/05
	    tu("2002/08/05");

	    pn("\ubc84\uc804 : 3.5.6");
	    pn("\ub9ac\uc5bc\ud0c0\uc784 \uc5f0\ub3d9\uc2dc \ud0c0\uc784\uc544\uc6c3\uc744 LBS \uc124\uc815\ud56d\ubaa9\uc5d0 \ucd94\uac00\ud558\uc5ec \uc870\uc808\ud560 \uc218 \uc788\ub3c4\ub85d \ud558\uc600\ub2e4.");
	    pn("lts \uc124\uc815\uc5d0 realtime.timeout.sec=60 \uc744 \ucd94\uac00\ud558\uba74 \ud0c0\uc784\uc544\uc6c3\uc774 60\ucd08\ub85c \uc124\uc815\ub41c\ub2e4. (\ub514\ud3f4\ud2b8\uac12 60)");
	    
	    //2002/07/18
	    tu("2002/07/18");
	    
	    pn("\ubc84\uc804 : 3.5.5");	        
	    pn("\ud14c\uc2a4\ud2b8\ubc1c\uc1a1\uc2dc \ud074\ub77c\uc774\uc5b8\ud2b8\uc5d0\uc11c \ucea0\ud398\uc778\ubcc4\ub85c \ud14c\uc2a4\ud2b8\uc720\uc800\ub97c \uc120\ud0dd\ud558\ub294 \uacbd\uc6b0\uc5d0 \ub300\ud55c \ucc98\ub9ac \uae30\ub2a5\uc744 \ucd94\uac00\ud558\uc600\ub2e4.");
	    pn("\uc124\uc815 \ucd94\uac00\uc0ac\ud56d : \ucea0\ud398\uc778\ubcc4\ub85c \ud14c\uc2a4\ud2b8\uc720\uc800\ub97c \uc120\ud0dd\ud558\ub294 \ubaa8\ub4dc\ub85c \uc0ac\uc6a9\ud560 \uacbd\uc6b0 LBS \uc124\uc815\uc5d0 testuser.select.mode=2 \ub97c \ucd94\uac00\ud55c\ub2e4. (\ub514\ud3f4\ud2b8\uac12\uc740 1\ub85c\uc11c, \uae30\uc874\uc758 \ubc29\uc2dd\uc778 \uc0ac\uc6a9\uc790 \uacc4\uc815\ubcc4\ub85c \ud14c\uc2a4\ud2b8\uc720\uc800\ub97c \uc120\ud0dd\ud558\ub294 \uacbd\uc6b0\uc774\ub2e4.)");
	    pn("\uc8fc\uc758 : testuser.select.mode=2\ub85c \uc0ac\uc6a9\ud558\ub824\uba74 iMAS DB\uac00 \uc774\ub97c \ubc18\uc601\ud55c \uad6c\uc870\uc5ec\uc57c \ud55c\ub2e4.(\ud074\ub77c\uc774\uc5b8\ud2b8\ud300\uc5d0 \ubb38\uc758 \ubc14\ub78c)");
	    
	    //2002/06/28
	    tu("2002/06/28");
	    
	    pn("\ubc84\uc804 : 3.5.4");
	    pn("SMS \uc5f0\ub3d9 \uae30\ub2a5\uc744 \ucd94\uac00\ud558\uc600\ub2e4.");
	    pn("\uc774\ub85c \uc778\ud558\uc5ec NVCAMPAIGN, NVECAREMSG \ud14c\uc774\ube14\uc5d0 CHANNEL_TYPE char(1) \uceec\ub7fc\uc744 \ucd94\uac00\ud558\uc5ec\uc57c \ud55c\ub2e4.");
	    
	    td("2002/06/19");
	    
	    pn("\ubc84\uc804 : 3.5.3");
	    pn("\ub3d9\uc77c\ud55c \uc791\uc5c5\uc774 \ub450 \ubc88 \uac78\ub9b4 \uc218 \uc788\ub294 \uc624\ub958\ub97c \ubc1c\uacac\ud558\uc5ec \uc218\uc815.");
	    
	    //2002/05/23
	    tu("2002/05/23");
	    
	    pn("\ubc84\uc804 : 3.5.2");
	    pn("lts \uae30\ub3d9\uc2dc\uc5d0 \ud68c\uc6d0 DB\ubcc4\ub85c \ucee4\ub125\uc158 \ud480\uc744 \uc0dd\uc131\ud558\ub294 \uacfc\uc815\uc774 \uc788\ub294\ub370, \ud480 \uc0dd\uc131\uc5d0 \uc2e4\ud328\ud55c DB\uac00 \uc788\ub354\ub77c\ub3c4 LBS\ub294 \uc815\uc0c1\uc801\uc73c\ub85c \uae30\ub3d9\ub418\ub3c4\ub85d \uc218\uc815\ud558\uc600\ub2e4.");
	    pn("\ub2e8, \ud480\uc774 \uc0dd\uc131\ub418\uace0 \ub09c \ub4a4\uc5d0\ub294 \ud14c\uc2a4\ud2b8\ucffc\ub9ac\ub97c \ud574\ub2f9 DB\ub9c8\ub2e4 \ub0a0\ub824\ubcf4\ub294\ub370 \uc774 \ub54c \uc5d0\ub7ec\uac00 \ubc1c\uc0dd\ud558\uba74 LBS \uae30\ub3d9\uc744 \uc911\uc9c0\ud55c\ub2e4.");
	    
	    //2002/05/20
	    tu("2002/05/20");
	    
	    pn("\ubc84\uc804 : 3.5.1");
	    pn("\ub9ac\uc5bc\ud0c0\uc784 \uc5f0\ub3d9 \uc694\uccad\uc2dc \ud0c0\uc784\uc544\uc6c3\uc744 \uc124\uc815\ud558\uc600\ub2e4. \uc694\uccad\uc790\ub85c\ubd80\ud130 60\ucd08\uac04 \uc751\ub2f5\uc774 \uc5c6\uc73c\uba74 LBS\ub294 \ud574\ub2f9 \uc811\uc18d\uc744 \ub04a\ub294\ub2e4.");

	    //2002/05/16
		tu("2002/05/16");
	   
	   
	    pn("\ubc84\uc804 : 3.5.0");
	    // The + joins the two literals into one argument, so pn treats them as a single message
	    // and wraps it only at the 70-char limit, not where the source line breaks.
	    pn("NVCAMPAIGN \ud14c\uc774\ube14\uc5d0 CAMPAIGN_CLASS char(1), NVECAREMSG \ud14c\uc774\ube14\uc5d0 ECARE_CLASS char(1) "
			   + "\uceec\ub7fc\uc774 \ucd94\uac00\ub418\uc5c8\ub2e4.");
	    // The final pn call in main; after it the method returns normally with the whole history
	    // logged.
	    pn("\ub2e4\uc74c \uba54\uc77c\uacfc \uad00\ub828\ub418\uc5b4 \ud574\ub2f9 \ucea0\ud398\uc778(\ub610\ub294 \uc774\ucf00\uc5b4)\uac00 \uc815\ubcf4\uc131 \uba54\uc77c(I)\uc778\uc9c0 \uc0c1\uc5c5\uc131 \uba54\uc77c(A)\uc778\uc9c0\ub97c \uc124\uc815\ud558\ub294 \uceec\ub7fc\uc774\ub2e4.");
	    
	}
}
