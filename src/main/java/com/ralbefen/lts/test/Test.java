/*
 * Inserts fixed sample rows into two batch tables and prints a date computed with DateUtil. Each
 * insert method gets a connection from Connector, runs its statements, prints any exception
 * instead of throwing it, and in finally closes the statement before handing the connection back
 * to Connector. The main method touches neither insert method nor the database.
 */
package com.ralbefen.lts.test;

import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.lts.Connector;

import java.util.Date;

public class Test {

    private String insertSql;

    public Test(){
    }

    public Test(String _sql){
        this.insertSql = _sql;
    }

    /**
     * Writes one batch-info row whose sending key values (1, 20070924, 103001, 0000000TEST) match
     * those used for the target rows below.
     */
    public void insertUMS_SVC_BATCH_INFO(){
        iConnection con1 = null;
        iPreparedStatement pstmt1 = null;
        try{
            con1 = Connector.getConnection();

            pstmt1 = con1.prepareStatement(
                        "INSERT INTO UMS_SVC_BATCH_INFO " +
                        "(SNDGUBUN, REQDT, SVCGRPCD, SNDSEQ, SNDNM) " +
                        "VALUES (" +
                        "?, " +
                        "?, " +
                        "?, " +
                        "?, " +
                        "?" +
                        ")"
                        );
            pstmt1.setString(1, "1");
            pstmt1.setString(2, "20070924");
            pstmt1.setString(3, "103001");
            pstmt1.setString(4, "0000000TEST");
            pstmt1.setString(5, "테스트");
            pstmt1.executeUpdate();
            System.out.println(pstmt1.toString());
            System.out.println("+++ InfoTable Insert End !!!");
        }catch(Exception ex){
            System.out.println(ex.toString());
        }finally{
            try{
                // Each cleanup step has its own try, so a failing close still lets the connection
                // be freed.
                if(pstmt1 != null) pstmt1.close();
            }catch(Exception e){}

            try{
                // The connection goes back to Connector rather than being closed directly.
                if(con1 != null) Connector.freeConnection(con1);
            }catch(Exception e){}

            pstmt1 = null;
        }
    }

    public void insertUMS_SVC_BATCH_TARGET(){
        iConnection con1 = null;
        iPreparedStatement pstmt1 = null;
        try{
            con1 = Connector.getConnection();

            // Inserts ten rows with identical values; the index printed after each insert shows
            // how many succeeded before any exception ends the loop.
            for(int i=0; i<10; i++){
                pstmt1 = con1.prepareStatement(
                        "INSERT INTO UMS_SVC_BATCH_TARGET " +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?" + ")"
                );
                pstmt1.setString(1,    "2"); //발송구분
                pstmt1.setString(2,    "20070924"); //요청일자
                pstmt1.setString(3,    "103001"); //담당부서
                pstmt1.setString(4,    "0000000TEST"); //발송SEQ
                pstmt1.setString(5,    "수신자키"); // 수신자키
                pstmt1.setString(6,    "00000000000");//그룹키
                pstmt1.setString(7,    "");//고객정보지칭자
                pstmt1.setString(8,    "");//기타키
                pstmt1.setString(9,    "수신자명"); //수신자명
                pstmt1.setString(10,    "CUSEMAIL");//수신자EMAIL
                pstmt1.setString(11,    "CUSSMSNUM");//수신자전화번호
                pstmt1.setString(12,    "CUSFAXNUM");//수신자FAX번호
                pstmt1.setString(13,    "TEXT"); //개인화문구
                pstmt1.executeUpdate();
                System.out.println(i);
            }
        }catch(Exception ex){
            System.out.println(ex.toString());
        }finally{
            try{
                if(pstmt1 != null) pstmt1.close();
            }catch(Exception e){}

            try{
                if(con1 != null) Connector.freeConnection(con1);
            }catch(Exception e){}

            pstmt1 = null;
        }
    }

    public static void main(String[] args) {
        Date dt = new Date();
        // Shifts dt using the string arguments; both dates print in yyyyMMdd form for comparison.
        Date addterm = DateUtil.addTime(dt, "7", "00", "00", "00");

        System.out.println("**** " + DateUtil.dateToString("yyyyMMdd",dt));
        System.out.println("**** " + DateUtil.dateToString("yyyyMMdd",addterm));
    }

}
