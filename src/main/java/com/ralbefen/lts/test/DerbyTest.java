/*
 * Clears an on-disk Derby database folder, then recreates the database and times each step:
 * connect, table and index creation, 10000 single-row inserts, and a full select. Each step's time
 * is printed in whole seconds. All JDBC resources are closed in the finally block.
 */
package com.ralbefen.lts.test;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

public class DerbyTest {
	public static void main(String[] args) {
		try{
			System.out.println("derby TEST!!!");

			Class.forName("org.apache.derby.jdbc.EmbeddedDriver");

		}catch(ClassNotFoundException cnfe){
			System.err.println("Derby driver not found.");
		}

		try{
			// The delete goes only one level deep: files inside each subdirectory, then the
			// subdirectory, then the root. File.delete does not remove a non-empty directory, so
			// deeper nesting stays behind.
			File f = new File("D:\\novitas\\JavaDB\\database\\lbs");
			if(f.exists()){
				File[] af = f.listFiles();
				for(int i = 0; i < af.length; i++){
					if(af[i].isDirectory()){
						File[] af2 = af[i].listFiles();
						for(int j = 0; j < af2.length; j++){
							System.out.println("#j " + af2[j].delete());
						}
					}
					af[i].delete();
				}
				f.delete();
			}
		}catch(Exception e){
			e.printStackTrace();
		}



		Connection conn = null;
		Statement stmt = null;

		ResultSet rs = null;

		long start;
		long end;

		try{
			System.out.println("conn START....");
			start = System.currentTimeMillis();

			// With create=true, Derby creates the database at this path if it does not exist,
			// which is needed because the folder was just deleted.
			conn = DriverManager.getConnection("jdbc:derby:D:\\novitas\\javaDB\\database\\lbs" + ";create=true");

			System.out.println("conn END....");
			end = System.currentTimeMillis();
			// Integer division drops the remainder, so 1999 ms prints as 1 and anything under 1000
			// ms prints as 0.
			System.out.println("connection time : " + (end - start) / 1000 + "초");

			conn.setAutoCommit(true);
			stmt = conn.createStatement();

			start = System.currentTimeMillis();
			
			stmt.execute("CREATE TABLE NVSENDUSER (ID integer primary key not null, EMAIL varchar(100))");

			
			stmt.execute("CREATE INDEX IDX_SENDUSER ON NVSENDUSER (ID)");

			
			end = System.currentTimeMillis();
			System.out.println("table create : " + (end - start) / 1000 + "초");

			start = System.currentTimeMillis();
			for(int i = 0; i < 10000; i++){
				stmt.execute("INSERT INTO NVSENDUSER VALUES (" + i + ", 'tester@mail.example')");
				conn.commit();
			}
			end = System.currentTimeMillis();
			System.out.println("table insert : " + (end - start) / 1000 + "초");

			start = System.currentTimeMillis();
			end = System.currentTimeMillis();
			System.out.println("table commit : " + (end - start) / 1000 + "초");

			start = System.currentTimeMillis();

			stmt.execute("SELECT * FROM NVSENDUSER ");

			rs = stmt.getResultSet();
			int k = 0;
			// Each next() moves the cursor one row, so k ends as the row count; after a fresh run
			// that is 10000.
			for(; rs.next(); k++);

			System.out.println(k + " 건 selected");

			end = System.currentTimeMillis();
			System.out.println("table select : " + (end - start) / 1000 + "초");
		}catch(Exception e){
			try{
				// If the connection itself failed, conn is null here and the resulting exception
				// is swallowed by the empty catch.
				conn.rollback();
			}catch(Exception ex){}

			e.printStackTrace();
		}finally{
			// Each close has its own try, so a null or failing resource does not stop the others
			// from closing.
			try{
				rs.close();
			}catch(Exception e){}
			try{
				stmt.close();
			}catch(Exception e){}
			try{
				conn.close();
			}catch(Exception e){}
		}
	}
}
