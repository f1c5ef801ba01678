/*
 * Splits a comma list and prints each token in quotes.
 */
package com.ralbefen.lts.test;

import java.util.StringTokenizer;

public class MemoryTest{
	public static void main(String[] args){
		String tmp = "250,333,444,333,444,333,444,333,444,333,444";


		StringTokenizer st = new StringTokenizer(tmp, ",");
		final int i = st.countTokens();
		System.out.println(st.countTokens());
		while(st.hasMoreTokens()){
			System.out.print("'" + st.nextToken() + "'");
			// countTokens counts the tokens still unread, so it reaches 0 only after the last
			// token, and no comma follows that one.
			if(st.countTokens() < i && st.countTokens() > 0)
				System.out.print(", ");
		}
	}
}
