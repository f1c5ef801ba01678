/*
 * Drives a line-based text protocol over a TCP socket as a set of JUnit 3 tests, each of which
 * opens a connection, reads one greeting line, sends a series of KEY:value commands followed by
 * COMMIT and QUIT, and closes the connection. connectLts fills the shared socket, reader and
 * writer fields that cmd then uses. cmd writes one command terminated by CRLF and stores the
 * single reply line in the shared line field, which each test checks right after the call for a
 * reply beginning with 250. The calls must therefore go in this order: connectLts, the greeting
 * read, the cmd steps, then closeLts. Each assertion must read line before the next cmd overwrites
 * it.
 */
package com.ralbefen.lts.broker;

import com.ralbefen.common.util.DateUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Date;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * Holds per-connection state in instance fields rather than locals; JUnit 3 builds a separate
 * instance for each test method it runs, so each test gets its own socket, streams and reply
 * buffer.
 */
public class RealtimeBrokerTest extends TestCase {
    /**
     * Terminates every command and each line of an uploaded file body; cmd appends it after the
     * text it is given, so a body already containing CRLF separators goes out as several protocol
     * lines.
     */
    private final static String CRLF = "\r\n";
    
    /**
     * Null until connectLts runs; cmd and closeLts dereference these fields, so calling either
     * before connectLts throws NullPointerException, which cmd does not catch.
     */
    private Socket socket = null;
    private BufferedWriter writer = null;
    private BufferedReader reader = null;
    
    /**
     * Holds the most recent reply read from the server and is overwritten by every cmd call and by
     * the greeting read at the start of each test; it becomes null if the server closes the
     * stream, and the following substring call then throws NullPointerException.
     */
    private String line = null;
    private String sCurrentDate = DateUtil.dateToString("yyyyMMdd", new Date());
    /**
     * Formatted when the test instance is built, not when the command is sent; at 14:05:09 the
     * value is 140509. Only testEcareNo57 uses it, as the TM field.
     */
    private String sCurrentTime = DateUtil.dateToString("HHmmss", new Date());
    /**
     * Create the test case
     * 
     * @param testName name of the test case
     */
    public RealtimeBrokerTest( String testName ) {
        super( testName );
    }

    /**
     * @return the suite of tests being tested
     */
    public static Test suite() {
        // Lists a single test, so a runner that builds the suite through this method executes only
        // testEcareNo424 and none of the other test methods of the class.
        TestSuite suite = new TestSuite();
        suite.addTest(new RealtimeBrokerTest("testEcareNo424"));
        return suite;
    }
    
    /**
     * Opens a fresh TCP connection to a fixed host and port and replaces whatever the three fields
     * held; each test then reads the server's greeting straight from reader before its first cmd.
     */
    private void connectLts() throws Exception {
        // The Socket constructor connects immediately, so a refused or unreachable host throws
        // from here and the test ends before any command is sent.
        socket = new Socket("203.0.113.74", 9100);
        // Both wrappers use the platform default charset, so the bytes sent for the Korean field
        // values and the decoding of replies depend on the JVM's default encoding.
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
        System.out.println("connect...");
    }

    /**
     * Closes the reader, writer and socket in that order; closing the writer also flushes any
     * buffered bytes, though cmd has already flushed after each command.
     */
    private void closeLts() throws Exception {
        reader.close();
        writer.close();
        socket.close();
        System.out.println("close...");
    }

    // Sends one command line and stores the server's reply line in "line"
    private void cmd(String cmd) {
        // Echoes the command with a "* " prefix and the reply with a "# " prefix so the console
        // shows the whole exchange. Exactly one reply line is read per call, even when the command
        // text spans several protocol lines, so a multi-line file body gets a single reply check.
        try {
            System.out.println(String.format("* %s", cmd));
            writer.write(cmd + CRLF);
            // Flushing before the read is required: without it the command could stay in the
            // writer's buffer while readLine blocks waiting for a reply to something the server
            // never received.
            writer.flush();
            
            line = reader.readLine();
            System.out.println(String.format("# %s", line));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sends the AID 5 record with NAME, EMAIL and SLIST fields. The greeting line is printed but
     * not asserted; every following reply must start with the three-character code 250, and a
     * reply shorter than three characters makes substring throw StringIndexOutOfBoundsException
     * instead of failing the assertion.
     */
    public void testEcareNo5() throws Exception {
        connectLts();
        line = reader.readLine();
        System.out.println(line);
        
        cmd("AID:5");
        assertEquals(line.substring(0,3), "250");
        cmd("NAME:김철수");
        assertEquals(line.substring(0,3), "250");
        cmd("EMAIL:user01@mail.example");
        assertEquals(line.substring(0,3), "250");
        cmd("SLIST:user01@mail.example");
        assertEquals(line.substring(0,3), "250");

        // COMMIT comes after every field; its 250 reply is the last one checked in each test.
        cmd("COMMIT");
        assertEquals(line.substring(0,3), "250");    
        // The QUIT reply is read into line but not checked before the connection is closed.
        cmd("QUIT");
        
        closeLts();
    }

    /**
     * Sends sender, recipient, email, message, time, account and balance fields before committing.
     */
    public void testEcareNo57() throws Exception {
            connectLts();
            line = reader.readLine();
            System.out.println(line);
            
            cmd("AID:57");
            assertEquals(line.substring(0,3), "250");
            cmd("SENDER:김철수");
            assertEquals(line.substring(0,3), "250");
            cmd("RECV:박영희");
            assertEquals(line.substring(0,3), "250");
            cmd("EMAIL:user01@mail.example");
            assertEquals(line.substring(0,3), "250");
            cmd("MSG:안녕하세요.");
            assertEquals(line.substring(0,3), "250");
            

            // Sends the six-digit HHmmss time captured when the instance was built, for example
            // TM:140509, so the value can lag the actual send time by however long the test waited
            // before reaching this step.
            cmd("TM:" + sCurrentTime);
            assertEquals(line.substring(0,3), "250");       
            cmd("INACCT:1234-00001111");
            assertEquals(line.substring(0,3), "250");           
            cmd("BAL:10000");
            assertEquals(line.substring(0,3), "250");           
            
            cmd("COMMIT");
            assertEquals(line.substring(0,3), "250");    
            
            cmd("QUIT");
            closeLts();
        }
    
    /**
     * Sends ID, EMAIL and a fixed eight-digit DATE value before COMMIT, with no time taken from
     * the clock.
     */
    public void testEcareNo283() throws Exception {
            connectLts();
            line = reader.readLine();
            System.out.println(line);
            
            cmd("AID:57");
            assertEquals(line.substring(0,3), "250");
            cmd("ID:user");
            assertEquals(line.substring(0,3), "250");
            cmd("EMAIL:user01@mail.example");
            assertEquals(line.substring(0,3), "250");
            cmd("DATE:20091112");
            assertEquals(line.substring(0,3), "250");

            cmd("COMMIT");
            assertEquals(line.substring(0,3), "250");    
            
            cmd("QUIT");
            closeLts();
        }
 
    /**
     * Uploads one attachment: IFILENAME and FILE name it, then the body is sent as a block ended
     * by a line holding only a period.
     */
    public void testEcareNo319() throws Exception {
            connectLts();
            line = reader.readLine();
            System.out.println(line);
            
            cmd("AID:319");
            assertEquals(line.substring(0,3), "250");
            cmd("IUSERID:user01");
            assertEquals(line.substring(0,3), "250");
            cmd("INAME:김철수");
            assertEquals(line.substring(0,3), "250");
            cmd("IEMAIL:user01@mail.example");
            assertEquals(line.substring(0,3), "250");
            
            cmd("CONTENT:메일 내용입니다.");
            assertEquals(line.substring(0,3), "250");
            cmd("IFILEYN:Y");
            assertEquals(line.substring(0,3), "250");
            cmd("EMAILTITLE:콜센터 이메일 상담 답변 및 접수확메일");
            assertEquals(line.substring(0,3), "250");
            
            cmd("IFILENAME:aa.txt");
            assertEquals(line.substring(0,3), "250");
            // FILE gets its own 250 reply before any body bytes are sent; the body that follows is
            // a separate cmd call with its own single reply.
            cmd("FILE:aa.txt");
            assertEquals(line.substring(0,3), "250");
            
            // Builds the body as two CRLF-separated text lines and a final period; cmd adds a
            // trailing CRLF, so the server receives the two text lines, then a line holding only a
            // period, after which one reply line is read.
            StringBuffer sb = new StringBuffer();
            sb.append("test aaa" + CRLF);
            sb.append("end filecontnet" + CRLF);
            sb.append(".");
            cmd(sb.toString());
            assertEquals(line.substring(0,3), "250"); 

            cmd("COMMIT");
            assertEquals(line.substring(0,3), "250");    
            
            cmd("QUIT");
            closeLts();
        }
    

    /**
     * Uses lowercase keys such as name, recvemail and subject, plus a case code, an image field
     * and three numbered arguments arg1 to arg3; each still has to return 250.
     */
    public void testEcareNo327() throws Exception {
            connectLts();
            line = reader.readLine();
            System.out.println(line);
            
            cmd("AID:327");
            assertEquals(line.substring(0,3), "250");
            cmd("name:김철수");
            assertEquals(line.substring(0,3), "250");
            cmd("recvemail:user01@mail.example");
            assertEquals(line.substring(0,3), "250");
            cmd("subject:메일 내용입니다.");
            assertEquals(line.substring(0,3), "250");

            cmd("case:A");
            assertEquals(line.substring(0,3), "250");
            cmd("image:http://test.co.kr/img.jpg");
            assertEquals(line.substring(0,3), "250");
            cmd("arg1:AAA");
            assertEquals(line.substring(0,3), "250");
            cmd("arg2:BBB");
            assertEquals(line.substring(0,3), "250"); 
            cmd("arg3:CCC");
            assertEquals(line.substring(0,3), "250");
            
            cmd("COMMIT");
            assertEquals(line.substring(0,3), "250");    
            
            cmd("QUIT");
            closeLts();
        }

    
    /**
     * Declares the attachment fields first, then uploads two bodies, each introduced by its own
     * FILE command, and commits.
     */
    public void testEcareNo331() throws Exception {
            connectLts();
            line = reader.readLine();
            System.out.println(line);
            
            cmd("AID:331");
            assertEquals(line.substring(0,3), "250");
            cmd("IUSERID:user01");
            assertEquals(line.substring(0,3), "250");
            cmd("INAME:김철수");
            assertEquals(line.substring(0,3), "250");
            cmd("IEMAIL:user01@mail.example");
            assertEquals(line.substring(0,3), "250");
            
            cmd("CONTENT:메일 내용입니다.");
            assertEquals(line.substring(0,3), "250");
            
            cmd("IFILECOUNT:1");
            assertEquals(line.substring(0,3), "250");
            
            cmd("IFILEYN:Y");
            assertEquals(line.substring(0,3), "250");
            
            cmd("EMAILTITLE:콜센터 이메일 상담 답변 및 접수확메일");
            assertEquals(line.substring(0,3), "250");
            
            cmd("IFILENAME1:a.txt");
            assertEquals(line.substring(0,3), "250");
            cmd("IFILENAME2:b.txt");
            assertEquals(line.substring(0,3), "250");
            // All seven numbered IFILENAME keys are sent; slots 3 to 7 carry X and have no FILE
            // upload, while slots 1 and 2 match the two FILE names sent below.
            cmd("IFILENAME3:X");
            assertEquals(line.substring(0,3), "250");
            cmd("IFILENAME4:X");
            assertEquals(line.substring(0,3), "250");
            cmd("IFILENAME5:X");
            assertEquals(line.substring(0,3), "250");
            cmd("IFILENAME6:X");
            assertEquals(line.substring(0,3), "250");
            cmd("IFILENAME7:X");
            assertEquals(line.substring(0,3), "250");
            
            cmd("FILE:a.txt");
            assertEquals(line.substring(0,3), "250");
            
            StringBuffer sb = new StringBuffer();
            sb.append("test aaa" + CRLF);
            sb.append("end filecontnet" + CRLF);
            sb.append(".");
            cmd(sb.toString());
            assertEquals(line.substring(0,3), "250");
            
            cmd("FILE:b.txt");
            assertEquals(line.substring(0,3), "250");
            // setLength(0) empties the reused buffer so the second body does not also carry the
            // first body's text and period; without it the server would receive both blocks in one
            // send, answered by a single reply.
            sb.setLength(0);
            sb.append("test aaa" + CRLF);
            sb.append("end filecontnet" + CRLF);
            sb.append(".");
            cmd(sb.toString());
            assertEquals(line.substring(0,3), "250");
            
            cmd("COMMIT");
            assertEquals(line.substring(0,3), "250");    
            
            cmd("QUIT");
            closeLts();
        }
    
    /**
     * Interleaves the uploads with the name fields: a1.txt is uploaded before IFILENAME1 is sent,
     * and IFILENAME2 is sent before the FILE command for a2.txt, with every reply in either order
     * expected to be 250.
     */
    public void testEcareNo347() throws Exception {
            connectLts();
            line = reader.readLine();
            System.out.println(line);
            
            cmd("AID:347");
            assertEquals(line.substring(0,3), "250");
            cmd("IUSERID:user01");
            assertEquals(line.substring(0,3), "250");
            cmd("INAME:김철수");
            assertEquals(line.substring(0,3), "250");
            cmd("IEMAIL:user01@mail.example");
            assertEquals(line.substring(0,3), "250");
            
            cmd("CONTENT:메일 내용입니다.");
            assertEquals(line.substring(0,3), "250");
            
            cmd("IFILECOUNT:2");
            assertEquals(line.substring(0,3), "250");
            cmd("IFILEYN:Y");
            assertEquals(line.substring(0,3), "250");
            cmd("SUBJECT:기업금융_스위핑 거래내역 재발송");
            assertEquals(line.substring(0,3), "250");
            
            cmd("FILE:a1.txt");
            assertEquals(line.substring(0,3), "250");
            StringBuffer sb = new StringBuffer();
            sb.append("test aaa" + CRLF);
            sb.append("end filecontnet" + CRLF);
            sb.append(".");
            cmd(sb.toString());
            assertEquals(line.substring(0,3), "250");
            
            cmd("IFILENAME1:a1.txt");
            assertEquals(line.substring(0,3), "250");            
            
            cmd("IFILENAME2:a2.txt");
            assertEquals(line.substring(0,3), "250");            
            cmd("FILE:a2.txt");
            assertEquals(line.substring(0,3), "250");
            sb.setLength(0);
            sb.append("test aaa" + CRLF);
            sb.append("end filecontnet" + CRLF);
            sb.append(".");
            cmd(sb.toString());
            assertEquals(line.substring(0,3), "250");
            
            // Slots 3 to 7 are sent last, with the value X, after both uploads have been answered.
            cmd("IFILENAME3:X");
            assertEquals(line.substring(0,3), "250");
            cmd("IFILENAME4:X");
            assertEquals(line.substring(0,3), "250");
            cmd("IFILENAME5:X");
            assertEquals(line.substring(0,3), "250");
            cmd("IFILENAME6:X");
            assertEquals(line.substring(0,3), "250");
            cmd("IFILENAME7:X");
            assertEquals(line.substring(0,3), "250");
            
            cmd("COMMIT");
            assertEquals(line.substring(0,3), "250");    
            
            cmd("QUIT");
            closeLts();
        }
    
    /**
     * Sends sender and receiver details and a transaction date, then three groups of APPL_NM,
     * TX_CNT and TX_AMT keys with suffixes 1 to 3, each group carrying its own name, count and
     * amount.
     */
    public void testEcareNo350() throws Exception {
            connectLts();
            line = reader.readLine();
            System.out.println(line);
            
            cmd("AID:350");
            assertEquals(line.substring(0,3), "250");
            cmd("USER_ID:user01");
            assertEquals(line.substring(0,3), "250");
            cmd("INAME:김철수");
            assertEquals(line.substring(0,3), "250");
            cmd("SENDER_NM:user01@mail.example");
            assertEquals(line.substring(0,3), "250");
            
            cmd("RCV_EMAIL:user01@mail.example");
            assertEquals(line.substring(0,3), "250");
            
            cmd("SND_EMAIL:user01@mail.example");
            assertEquals(line.substring(0,3), "250");
            
            cmd("TX_DATE:2009-11-13");
            assertEquals(line.substring(0,3), "250");
            
            cmd("APPL_NM1:TEST1");
            assertEquals(line.substring(0,3), "250");
            cmd("TX_CNT1:1111");
            assertEquals(line.substring(0,3), "250");
            cmd("TX_AMT1:100000");
            assertEquals(line.substring(0,3), "250");
            
            cmd("APPL_NM2:TEST2");
            assertEquals(line.substring(0,3), "250");
            cmd("TX_CNT2:2222");
            assertEquals(line.substring(0,3), "250");
            cmd("TX_AMT2:200000");
            assertEquals(line.substring(0,3), "250");

            cmd("APPL_NM3:TEST3");
            assertEquals(line.substring(0,3), "250");
            cmd("TX_CNT3:3333");
            assertEquals(line.substring(0,3), "250");
            cmd("TX_AMT3:300000");
            assertEquals(line.substring(0,3), "250");

            
            cmd("COMMIT");
            assertEquals(line.substring(0,3), "250");    
            
            cmd("QUIT");
            closeLts();
        }
    
    /**
     * Sends only user id, name, email and a subject line before COMMIT, with no CONTENT field.
     */
    public void testEcareNo351() throws Exception {
            connectLts();
            line = reader.readLine();
            System.out.println(line);
            
            cmd("AID:351");
            assertEquals(line.substring(0,3), "250");
            cmd("IUSERID:user01");
            assertEquals(line.substring(0,3), "250");
            cmd("INAME:김철수");
            assertEquals(line.substring(0,3), "250");
            
            cmd("IEMAIL:user01@mail.example");
            assertEquals(line.substring(0,3), "250");
            
            cmd("SUBJECT:인터넷카드 신청고객 서류안내");
            assertEquals(line.substring(0,3), "250");
                      
            cmd("COMMIT");
            assertEquals(line.substring(0,3), "250");    
            
            cmd("QUIT");
            closeLts();
        }
    
    /**
     * Sends the same fields as testEcareNo351 plus a CONTENT line, under AID 371.
     */
    public void testEcareNo371() throws Exception {
            connectLts();
            line = reader.readLine();
            System.out.println(line);
            
            cmd("AID:371");
            assertEquals(line.substring(0,3), "250");
            cmd("IUSERID:user01");
            assertEquals(line.substring(0,3), "250");
            cmd("INAME:김철수");
            assertEquals(line.substring(0,3), "250");
            
            cmd("IEMAIL:user01@mail.example");
            assertEquals(line.substring(0,3), "250");
            
            cmd("SUBJECT:인터넷카드 신청고객 서류안내");
            assertEquals(line.substring(0,3), "250");
            
            cmd("CONTENT:내용");
            assertEquals(line.substring(0,3), "250");
            
            cmd("COMMIT");
            assertEquals(line.substring(0,3), "250");    
            
            cmd("QUIT");
            closeLts();
        }
    
    /**
     * Sends the common IUSERID, INAME and IEMAIL fields plus a CARD_KND value.
     */
    public void testEcareNo403() throws Exception {
            connectLts();
            line = reader.readLine();
            System.out.println(line);
            
            cmd("AID:403");
            assertEquals(line.substring(0,3), "250");
            cmd("IUSERID:user01");
            assertEquals(line.substring(0,3), "250");
            cmd("INAME:김철수");
            assertEquals(line.substring(0,3), "250");
            
            cmd("IEMAIL:user01@mail.example");
            assertEquals(line.substring(0,3), "250");
            
            cmd("CARD_KND:교통카드");
            assertEquals(line.substring(0,3), "250");
            
            cmd("COMMIT");
            assertEquals(line.substring(0,3), "250");    
            
            cmd("QUIT");
            closeLts();
        }
    
    /**
     * Uses lowercase keys, with pwdate and duedate sent as fixed yyyy-MM-dd strings rather than
     * values derived from the clock.
     */
    public void testEcareNo411() throws Exception {
            connectLts();
            line = reader.readLine();
            System.out.println(line);
            
            cmd("AID:411");
            assertEquals(line.substring(0,3), "250");
            cmd("userid:user01");
            assertEquals(line.substring(0,3), "250");
            cmd("name:김철수");
            assertEquals(line.substring(0,3), "250");
            
            cmd("recvemail:user01@mail.example");
            assertEquals(line.substring(0,3), "250");
            
            cmd("pwdate:2009-10-13");
            assertEquals(line.substring(0,3), "250");
            
            cmd("duedate:2009-12-31");
            assertEquals(line.substring(0,3), "250");
            
            cmd("COMMIT");
            assertEquals(line.substring(0,3), "250");    
            
            cmd("QUIT");
            closeLts();
        }

    /**
     * Uses lowercase keys again; reqdate and bankingid take the place of the two date fields that
     * testEcareNo411 sends.
     */
    public void testEcareNo412() throws Exception {
            connectLts();
            line = reader.readLine();
            System.out.println(line);
            
            cmd("AID:412");
            assertEquals(line.substring(0,3), "250");
            cmd("userid:user01");
            assertEquals(line.substring(0,3), "250");
            cmd("name:김철수");
            assertEquals(line.substring(0,3), "250");
            
            cmd("recvemail:user01@mail.example");
            assertEquals(line.substring(0,3), "250");
            
            cmd("reqdate:2009-10-13");
            assertEquals(line.substring(0,3), "250");
            
            cmd("bankingid:111111");
            assertEquals(line.substring(0,3), "250");
            
            cmd("COMMIT");
            assertEquals(line.substring(0,3), "250");    
            
            cmd("QUIT");
            closeLts();
        }
    
    /**
     * Sends SUBJECT and CONTENT after the common IUSERID, INAME and IEMAIL fields.
     */
    public void testEcareNo414() throws Exception {
            connectLts();
            line = reader.readLine();
            System.out.println(line);
            
            cmd("AID:414");
            assertEquals(line.substring(0,3), "250");
            cmd("IUSERID:user01");
            assertEquals(line.substring(0,3), "250");
            cmd("INAME:김철수");
            assertEquals(line.substring(0,3), "250");
            
            cmd("IEMAIL:user01@mail.example");
            assertEquals(line.substring(0,3), "250");
            
            cmd("SUBJECT:메일제목");
            assertEquals(line.substring(0,3), "250");
            
            cmd("CONTENT:메일내용");
            assertEquals(line.substring(0,3), "250");
            
            cmd("COMMIT");
            assertEquals(line.substring(0,3), "250");    
            
            cmd("QUIT");
            closeLts();
        }

    /**
     * The only test listed in suite(); it sends the same keys as testEcareNo414 under AID 424,
     * with the IEMAIL value set to a second mailbox.
     */
    public void testEcareNo424() throws Exception {
            connectLts();
            line = reader.readLine();
            System.out.println(line);
            
            cmd("AID:424");
            assertEquals(line.substring(0,3), "250");
            cmd("IUSERID:user01");
            assertEquals(line.substring(0,3), "250");
            cmd("INAME:김철수");
            assertEquals(line.substring(0,3), "250");
            
            cmd("IEMAIL:user02@mail.example");
            assertEquals(line.substring(0,3), "250");
            
            cmd("SUBJECT:메일제목");
            assertEquals(line.substring(0,3), "250");
            
            cmd("CONTENT:메일내용");
            assertEquals(line.substring(0,3), "250");
            
            cmd("COMMIT");
            assertEquals(line.substring(0,3), "250");    
            
            cmd("QUIT");
            closeLts();
        }

    /**
     * Sends TITLE and CONTENTS in place of the SUBJECT and CONTENT keys that testEcareNo414 uses.
     */
    public void testEcareNo430() throws Exception {
            connectLts();
            line = reader.readLine();
            System.out.println(line);
            
            cmd("AID:430");
            assertEquals(line.substring(0,3), "250");
            cmd("IUSERID:user01");
            assertEquals(line.substring(0,3), "250");
            cmd("INAME:김철수");
            assertEquals(line.substring(0,3), "250");
            
            cmd("IEMAIL:user01@mail.example");
            assertEquals(line.substring(0,3), "250");
            
            cmd("TITLE:메일제목");
            assertEquals(line.substring(0,3), "250");

            cmd("CONTENTS:메일내용");
            assertEquals(line.substring(0,3), "250");
            
            cmd("COMMIT");
            assertEquals(line.substring(0,3), "250");    
            
            cmd("QUIT");
            closeLts();
        }
}
