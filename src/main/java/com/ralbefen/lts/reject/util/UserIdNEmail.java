/*
 * Value key for filtering repeated sends. equals and hashCode both use the id and email with
 * null-safe comparison, so an id-only key matches another id-only key with the same id but never a
 * key that carries an email.
 */
package com.ralbefen.lts.reject.util;

import java.util.Objects;

/**
 * multi send filter key : customer id, or customer id + email (use.multisend.key.idemail=on).
 */
public class UserIdNEmail {
	private String m_sId = null;
	private String m_sEmail = null;

	public UserIdNEmail(String _sId) {
		m_sId = _sId;
	}

	public UserIdNEmail(String _sId, String _sEmail) {
		m_sId = _sId;
		m_sEmail = _sEmail;
	}

	public boolean equals(Object _o) {
		if (!(_o instanceof UserIdNEmail)) {
			return false;
		}
		UserIdNEmail ue = (UserIdNEmail) _o;
		return Objects.equals(m_sId, ue.m_sId) && Objects.equals(m_sEmail, ue.m_sEmail);
	}

	public int hashCode() {
		return Objects.hash(m_sId, m_sEmail);
	}

	public String toString() {
		return m_sEmail == null ? "id : " + m_sId : "id : " + m_sId + ", email : " + m_sEmail;
	}
}
