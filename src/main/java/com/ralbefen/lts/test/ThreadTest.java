/*
 * Starts ten threads whose run bodies lock one shared static monitor, so each start/end pair
 * prints without interleaving, with a 3 ms sleep between them.
 */
package com.ralbefen.lts.test;

public class ThreadTest{
    public static class AAA extends Thread{
    	/**
    	 * Static, so every AAA instance locks the same object.
    	 */
    	static Object obj = new Object();

    	Object obj2 = new Object();
        public void run(){
        	synchronized(obj) {
	            int i = 190;
	            System.out.println("start");
	            try{Thread.sleep(3);}catch(Exception ex){ex.printStackTrace();}
	            System.out.println("end");
        	}
        }
    }

    static public AAA[] aaa = new AAA[10];

    public static void main(String[] args){
        for(int i = 0; i < 10; i++){
            aaa[i] = new AAA();
            new Thread(aaa[i]).start();
        }
    }
}
