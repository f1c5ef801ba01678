package com.ralbefen.lts.broker.citi;

import com.ralbefen.common.util.Counter;
import com.ralbefen.lts.JobManager;
import com.ralbefen.lts.broker.RealtimeResendBroker;
import com.ralbefen.lts.dto.Job;
import com.ralbefen.lts.util.JobIntercepter;

import java.net.Socket;

/**
 * citibank resend service handler (citibank.ResendWorker).
 * The protocol is RealtimeResendBroker's; the worker reads RESEND_TYPE, QUERY_SEQ, SEND_EMAIL_ADDR.
 */
public class ResendBroker extends RealtimeResendBroker {

	public ResendBroker(Socket _sock, JobManager _jmMgr, Counter _cnt) {
		super(_sock, _jmMgr, _cnt);
		m_sService = "citibank";
	}

	/**
	 * The worker does not load segment, channel, handler and templates itself.
	 */
	protected Job prepare(Job _job) throws Exception {
		return JobIntercepter.progressJob(_job, true);
	}
}
