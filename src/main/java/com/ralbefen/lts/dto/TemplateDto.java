package com.ralbefen.lts.dto;

/**
 * segment template (SEG, TEMPLATE) read by LtsScheduleUtil.getTemplateList. a blank SEG is "default".
 */
public class TemplateDto {
	private String m_sSeg = null;
	private String m_sTemplate = null;

	public void setSeg(String _sSeg) {
		m_sSeg = _sSeg;
	}

	public String getSeg() {
		return m_sSeg;
	}

	public void setTemplate(String _sTemplate) {
		m_sTemplate = _sTemplate;
	}

	public String getTemplate() {
		return m_sTemplate;
	}
}
