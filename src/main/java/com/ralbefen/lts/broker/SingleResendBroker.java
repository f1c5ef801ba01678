package com.ralbefen.lts.broker;

import com.ralbefen.common.util.Counter;
import com.ralbefen.lts.JobManager;
import com.ralbefen.lts.dto.Job;
import com.ralbefen.lts.util.JobIntercepter;

import java.net.Socket;

/**
 * 단건 재발송 접수 서비스 핸들러 (SingleResendWorker).
 * The protocol is RealtimeResendBroker's; the worker reads RESEND_ID, and RESEND_KEY:<address> gives the
 * address (email, sms or fax by channel type) it resends to.
 */
public class SingleResendBroker extends RealtimeResendBroker {

	public SingleResendBroker(Socket _sock, JobManager _jmMgr, Counter _cnt) {
		super(_sock, _jmMgr, _cnt);
		m_sService = "single";
	}

	/**
	 * The worker does not load segment, channel, handler and templates itself.
	 */
	protected Job prepare(Job _job) throws Exception {
		_job.setResendKey(_job.getArg("RESEND_KEY"));
		return JobIntercepter.progressJob(_job, true);
	}
}
