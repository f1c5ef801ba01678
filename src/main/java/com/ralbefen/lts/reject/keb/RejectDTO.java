/*
 * Holds a customer ID with its reject flag; equality and hashing use only the customer ID, so a
 * map keyed by these keeps one entry per customer.
 */
package com.ralbefen.lts.reject.keb;

import java.io.Serializable;

public class RejectDTO implements Serializable {
	private String m_sCustomerID;
	private String m_sEmail;
	private String m_sRejectYn;

	public RejectDTO() {};
	public RejectDTO(String _CustomerID, String _RejectYn) {
		m_sCustomerID	= _CustomerID;
		m_sRejectYn	= _RejectYn;
	}
	
	/**
	 * A non-RejectDTO argument yields false; the reject flag and email play no part.
	 */
	public boolean equals(Object key) {
		boolean ret = false;
		if (key instanceof RejectDTO) {
			if (((RejectDTO)key).getCustomerID().equals(m_sCustomerID)) ret = true;
			else ret = false;
		}
				
		return ret;
	}

    public String getEmail() {
        return m_sEmail;
    }
	public String getCustomerID() {
		return m_sCustomerID;
	}

	public String getRejectYn() {
		return m_sRejectYn;
	}

	public int hashCode() {
		return m_sCustomerID.hashCode();
	}
}
