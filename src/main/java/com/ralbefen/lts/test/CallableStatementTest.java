/*
 * Loads the Oracle JDBC driver, opens a connection and calls the stored procedure SP_ECARE_CREATE
 * with three bound values. It then prints parameters 2 and 3 read back from the statement, and
 * prints the stack trace of any failure.
 */
package com.ralbefen.lts.test;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;

public class CallableStatementTest {

    public CallableStatementTest() {
    }
    
    public static void main(String[] args) {
        try {
        	Class.forName("oracle.jdbc.driver.OracleDriver");
            Connection con = DriverManager.getConnection("jdbc:oracle:thin:@127.0.0.1:1521:XE", "dbuser", "<PASSWORD>");
            
            // The JDBC escape form {call ...} lets the driver turn this into its own
            // procedure-call syntax; the three ? marks are numbered 1 to 3 by the set calls below.
            CallableStatement cs = con.prepareCall("{call SP_ECARE_CREATE(?,?,?)}");
            cs.setInt(1, 2);
            cs.setString(2, "2");
            cs.setInt(3, 2);
            
            cs.execute();
            System.out.println("*name : " + cs.getString(2) + "*age : " + cs.getInt(3));
            
            cs.close();
            con.close();
            
        } catch (Exception e) {
           e.printStackTrace();
        }
        
        
    }
}
