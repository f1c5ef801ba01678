/*
 * Queues send jobs and runs a manager thread that starts one worker per ready job, up to a thread
 * limit, and drops jobs that have reached a final status. Callers add jobs through addJob, which
 * appends to a shared Vector and notifies a lock. run calls work and then waits on that lock for
 * up to 20 seconds. work chooses a worker class from the site name, the package type and the job's
 * flags, and passes each worker the job, a shared Counter whose count is read as the number of
 * working threads, and the spool file. When a recover file name is given, each added job is also
 * written to that spool file and to the NVRECOVER table, and recover requeues jobs from it.
 */
package com.ralbefen.lts;

import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.util.Counter;
import com.ralbefen.common.util.LimitSpoolFile;
import com.ralbefen.lts.dto.Job;
import com.ralbefen.lts.worker.DivideJobWorker;
import com.ralbefen.lts.worker.IFAcceptJobWorker;
import com.ralbefen.lts.worker.MultiSendJobWorker;
import com.ralbefen.lts.worker.SingleResendWorker;
import com.ralbefen.lts.worker.Worker;
import com.ralbefen.lts.worker.citibank.ResendWorker;
import com.ralbefen.lts.worker.educar.EducarJobWorker;
import com.ralbefen.lts.worker.scfirstbank.RealtimeResendWorker;
import com.ralbefen.lts.worker.sssecurity.DivideSendJobWorker;
import com.ralbefen.lts.worker.sssecurity.EMResendWorker;
import com.ralbefen.lts.worker.sssecurity.EcareIFResendJobWorker;
import com.ralbefen.lts.worker.sssecurity.JobWorker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;

public class JobManager extends Thread {
	static Logger logger = Logger.getLogger(JobManager.class);

	/**
	 * Used only for wait/notify between jobAdder and run. The job Vector has its own
	 * synchronization.
	 */
	private Object m_lockWait = null;

	/**
	 * A job stays here after its worker starts. work removes it only once it sees an end, error,
	 * suspend or stop status.
	 */
	private Vector<Job> m_vJobs;
	
	/**
	 * Scratch list touched only by the manager thread inside work. It is emptied at the end of
	 * each pass.
	 */
	ArrayList<Job> removeTarget;

	private int m_iMaxThread;

	private Counter m_cCnt = null;

	/**
	 * True only when the constructor got a recover file name. Otherwise m_lsf stays null, and that
	 * null is what workers receive.
	 */
	private boolean m_bRecoverMode;

	private LimitSpoolFile m_lsf = null;

	/**
	 * Starts at 0, so the first traced pass prints at once.
	 */
	private long lastPrintJobTime = 0;

	public JobManager(int _iMaxThread, String _sRecoverFile) throws IOException {
		setName("JobManager");

		m_cCnt = new Counter();
		m_lockWait = new Object();
		m_vJobs = new Vector<Job>();
		removeTarget = new ArrayList<Job>();

		m_iMaxThread = _iMaxThread;

		if (_sRecoverFile == null) {
			m_bRecoverMode = false;
		} else {
			recoverLsf(_sRecoverFile);
			m_bRecoverMode = true;
		}

		// Called last, so the new thread sees every field already set.
		start();
	}

	/**
	 * Recovering
	 * 
	 * 1. Status 'R': the job is queued again.
	 * 2. Status 'W': the job is reset to 'R', rewritten to the LSF file and queued again.
	 * 3. Any other status: the job is deleted from the LSF file.
	 */
	public void recover(String _sTid) throws Exception {
		Job job = null;
		String sSts = null;

		try {
			// Parses the spool entry for this tid back into a Job from its string form, the same
			// form jobAdder writes with toString.
			job = Job.newInstance(new String(m_lsf.read(_sTid)));
		} catch (Exception e) {
			logger.error("failed to get job from recover file", e);
		}

		sSts = job.getStatus();

		// recover does not notify the lock, so a requeued job is picked up on the manager's next
		// pass, within about 20 seconds.
		if (sSts.equals(Const.SERVICE_READY)) {
			job.setRecover(true);
			m_vJobs.add(job);
		} else if (sSts.equals(Const.SERVICE_WORK)) {
			job.setRecover(true);
			job.setStatus(Const.SERVICE_READY);

			// If the rewrite fails, the spool entry is deleted, but the job is still queued below.
			try {
				m_lsf.overwrite(_sTid, job.toString().getBytes());
			} catch (Exception e) {
				logger.error("failed to write job to recover file", e);

				try {
					m_lsf.delete(_sTid);
				} catch (Exception e1) {
				}
			}

			m_vJobs.add(job);
		} else {
			// Jobs in any final or other status are removed from the spool and not queued.
			try {
				m_lsf.delete(_sTid);
			} catch (Exception e) {
			}
		}
	}

	private void recoverLsf(String _sFileName) throws IOException {
		String[] saList = null;

		try {
			m_lsf = new LimitSpoolFile();
			m_lsf.recoverSpool(_sFileName, 0);
			saList = m_lsf.getFileList();

			// An empty recovered spool is cleared. A failure to clear is only logged.
			if (saList.length == 0) {
				try {
					m_lsf.clear();
				} catch (Exception e) {
					logger.error(new StringBuilder("failed to clear ").append(_sFileName).append(".fs").toString(), e);
				}
			}
		} finally {
			_sFileName = null;
		}
	}

	private static String sInsertRecoverQuery = "INSERT INTO " + "NVRECOVER(SERVICE_NO, RESULT_SEQ, USER_ID, SERVICE_NM, REQUEST_DT, REQUEST_TM, TYPE, CHANNEL_TYPE)" + " VALUES(?,?,?,?,?,?,?,?)";

	private void insertToRecoveryTable(Job _jJob) {
		iConnection con = null;
		iPreparedStatement pstmt = null;

		try {
			con = Connector.getConnection();
			pstmt = con.prepareStatement(sInsertRecoverQuery);

			pstmt.setInt(1, _jJob.getNo());
			pstmt.setLong(2, _jJob.getResultSeq());
			pstmt.setString(3, _jJob.getUserId());
			pstmt.setString(4, _jJob.getName());
			// The request time is split by position: characters 0 to 7 go to REQUEST_DT and the
			// rest to REQUEST_TM. A 14-character value gives 8 and 6 characters. Any failure here
			// is logged, not thrown.
			pstmt.setString(5, _jJob.getRequestTime().substring(0, 8));
			pstmt.setString(6, _jJob.getRequestTime().substring(8));
			pstmt.setString(7, _jJob.getType());
			pstmt.setString(8, _jJob.getChannelType());
			pstmt.executeUpdate();
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}

				try {
					if (con != null)
						Connector.freeConnection(con);
				} catch (Exception e1) {
				}
			} catch (Exception e) {
			}
		}
	}

	public void addJob(Job _jJob) {
		jobAdder(_jJob);
		_jJob = null;
	}

	/**
	 * Blocks the calling thread, not the manager, for sleepTime seconds before queuing. For
	 * example, 3 sleeps 3000 ms, and 0 or a negative value queues at once.
	 */
	public void addJob(Job _jJob, int sleepTime) {
		if (sleepTime > 0) {
			try {
				Thread.sleep(sleepTime * 1000);
			} catch (Exception e) {
			}
		}
		jobAdder(_jJob);
		_jJob = null;
	}

	/**
	 * Adds a job to the queue and wakes up the manager thread. In recover mode the job is also written to the LSF file and the recovery table.
	 * 
	 * @param _jJob
	 *            JobInfo java Object
	 */
	private void jobAdder(Job _jJob) {
		// recoverymode
		if (m_bRecoverMode) {
			try {
				// The spool entry is keyed by tid. If the overwrite throws, the table insert is
				// skipped, but the job is still queued.
				m_lsf.overwrite(_jJob.getTid(), _jJob.toString().getBytes());
				insertToRecoveryTable(_jJob);
			} catch (Exception e) {
				logger.error("failed to write job to recover file", e);
			}
		}

		if (Config.isTrace())
			logger.info("[JobManager:addJob()]");

		logger.info(new StringBuilder("[JobManager] _jJob.getTid() : ").append(_jJob.getTid()).toString());

		// The job is added before notify, so the woken thread finds it.
		m_vJobs.add(_jJob);

		synchronized (m_lockWait) {
			if (Config.isTrace())
				logger.info("[JobManager:addJob()] notify() call");
			// Wakes run only if it is waiting. A job added while work is running is seen on the
			// next pass, within about 20 seconds.
			m_lockWait.notify();
		}
	}

	public void run() {
		while (!this.interrupted()) {

			work();

			try {
				synchronized (m_lockWait) {
					// Wakes on notify or after 20000 ms, so jobs whose status changed are
					// rechecked at least that often.
					m_lockWait.wait(20000);
				}
			} catch (Exception e) {
			}
		}
	}

	private void printingJob() {
		long currentTime = System.currentTimeMillis();
		if (Config.isTrace()) {
			// Integer division: 60999 ms gives 60, which does not print; 61000 ms gives 61, which
			// does.
			if (((currentTime - lastPrintJobTime) / 1000) > 60) {
				lastPrintJobTime = currentTime;
				logger.info("=============================================");
				logger.info(new StringBuilder("value Of MAX Thread is        : ").append(m_iMaxThread).toString());
				logger.info(new StringBuilder("a size that job has hashtable : ").append(m_vJobs.size()).toString());
				Enumeration<Job> enu = null;
				Job job = null;
				if (m_vJobs.size() > 0) {
					enu = m_vJobs.elements();
					while (enu.hasMoreElements()) {
						job = (enu.nextElement());
						logger.info(new StringBuilder("[Job(").append(job.getSendMode()).append(")[").append(job.getClient()).append(":").append(job.getNo())
								.append("] : ").append(job.getResultSeq()).append("][Status :").append(job.getStatus()).append("]").toString());
					}
					enu = null;
				}
				logger.info(new StringBuilder("Working Thread Count          : ").append(getWorkingThreadCnt()).toString());
				logger.info("=============================================");
			}
		}
	}

	/**
	 * Job management.
	 * 
	 * Starts a worker for each ready job, depending on the site and the job kind, and removes jobs that ended, failed, were suspended or stopped.
	 */
	private void work() {
		Enumeration<Job> enu = null;
		Job jJob = null;

		String sStatus = null;

		// The count is read once per pass. With m_iMaxThread 5 and a count of 3, at most 2 workers
		// start in this pass.
		int jobCnt = m_cCnt.getCount();

		if (m_vJobs.isEmpty()) {
			return;
		}

		printingJob();

		try {
			enu = m_vJobs.elements();

			if (Config.isTrace()) {
				logger.info(new StringBuilder("[JobManager] enu.hasMoreElements(): ").append(enu.hasMoreElements()).append(" jobCnt: ").append(
						jobCnt).append(" m_iMaxThread: ").append(m_iMaxThread).append(" ").toString());
			}

			if (Config.isTrace()) {
				logger.info(enu.hasMoreElements() && jobCnt < m_iMaxThread);
			}

			// Once the limit is reached the loop stops, so later jobs, including finished ones
			// waiting for removal, are left for a later pass.
			while (enu.hasMoreElements() && jobCnt < m_iMaxThread) {
				Worker jw = null;

				jJob = (enu.nextElement());
				sStatus = jJob.getStatus();

				if (sStatus.equals(Const.SERVICE_READY)) {
					if (Config.isTrace()) {
						logger.info(new StringBuilder("[JobManager:").append(jJob.getResultSeq()).append(" ] new JobWorker() call").toString());
					}

					// The order of tests matters. sssecurity is matched case-sensitively, KEB and
					// educar ignore case, and the ICC package type is checked before scfirstbank
					// and citibank.
					if (Config.getSiteName().equals("sssecurity")) {
						if (jJob.isResend()) {
							if (jJob.getClient() == Const.EM) {
								jw = new EMResendWorker(jJob, m_cCnt, m_lsf);
							} else if (jJob.getClient() == Const.EC) {
								jw = new EcareIFResendJobWorker(jJob, m_cCnt, m_lsf);
							}
						} else if (jJob.isDivideJob()) {
							jw = new DivideSendJobWorker(jJob, m_cCnt, m_lsf);
						} else {
							jw = new JobWorker(jJob, m_cCnt, m_lsf);
						}
					} else if (Config.getSiteName().equalsIgnoreCase("KEB")) {
						if (jJob.isResend()) {
							jw = new com.ralbefen.lts.worker.keb.EMResendWorker(jJob, m_cCnt, m_lsf);
						} else if (jJob.isDivideJob()) {
							jw = new DivideJobWorker(jJob, m_cCnt, m_lsf);
						} else {
							jw = new com.ralbefen.lts.worker.keb.JobWorker(jJob, m_cCnt, m_lsf);
						}
					} else if (Config.getSiteName().equalsIgnoreCase("educar")) {
						if (jJob.isResend()) {
							jw = new RealtimeResendWorker(jJob, m_cCnt, m_lsf);
						} else if (jJob.isDivideJob()) {
							jw = new DivideJobWorker(jJob, m_cCnt, m_lsf);
						} else {
							jw = new EducarJobWorker(jJob, m_cCnt, m_lsf);
						}
					}
					// ICC 용
					else if (Config.getPackageType().equalsIgnoreCase("ICC")) {
						// Reached only when the site is not sssecurity, KEB or educar. An ICC
						// package therefore uses this worker even on scfirstbank or citibank.
						jw = new com.ralbefen.lts.worker.icc.JobWorker(jJob, m_cCnt, m_lsf);
					} else if (Config.getSiteName().equals("scfirstbank")) {
						if (jJob.isResend()) {
							jw = new RealtimeResendWorker(jJob, m_cCnt, m_lsf);
						} else if (jJob.isDivideJob()) {
							jw = new DivideJobWorker(jJob, m_cCnt, m_lsf);
						} else {
							jw = new com.ralbefen.lts.worker.JobWorker(jJob, m_cCnt, m_lsf);
						}
					} else if (Config.getSiteName().equalsIgnoreCase("citibank")) {
						if (jJob.isResend()) {
							jw = new ResendWorker(jJob, m_cCnt, m_lsf);
						} else if (jJob.isDivideJob()) {
							jw = new DivideJobWorker(jJob, m_cCnt, m_lsf);
						} else if (jJob.isMultiSend()) {
							jw = new MultiSendJobWorker(jJob, m_cCnt, m_lsf);
						} else if (jJob.isAcceptInterFaceMode()) {
							jw = new IFAcceptJobWorker(jJob, m_cCnt, m_lsf);
						} else {
							jw = new com.ralbefen.lts.worker.JobWorker(jJob, m_cCnt, m_lsf);
						}
					} else { // Common
						if (jJob.isResend()) {

							jw = new SingleResendWorker(jJob, m_cCnt, m_lsf);

						} else if (jJob.isDivideJob()) {

							jw = new DivideJobWorker(jJob, m_cCnt, m_lsf);

						} else if (jJob.isMultiSend()) {

							jw = new MultiSendJobWorker(jJob, m_cCnt, m_lsf);

						} else if (jJob.isAcceptInterFaceMode()) {

							jw = new IFAcceptJobWorker(jJob, m_cCnt, m_lsf);

						} else {

							jw = new com.ralbefen.lts.worker.JobWorker(jJob, m_cCnt, m_lsf);

						}
					}
					jw.start();
					// Counts the worker just started, so the limit also holds within this pass.
					jobCnt++;
				} else if (sStatus.equals(Const.SERVICE_END)) {
					if (Config.isTrace()) {
						logger.info(new StringBuilder("[JobManager:").append(jJob.getResultSeq()).append(" ]  End job remove ").toString());
					}
					removeTarget.add(jJob);
				} else if (sStatus.equals(Const.SERVICE_ERROR)) {
					if (Config.isTrace())
						logger.info(new StringBuilder("[JobManager:").append(jJob.getResultSeq()).append(" ]  Error occurred remove").toString());
					removeTarget.add(jJob);
				} else if (sStatus.equals(Const.SERVICE_SUSPEND)) {
					removeTarget.add(jJob);
				} else if (sStatus.equals(Const.SERVICE_STOP)) {
					removeTarget.add(jJob);
				}
			}

			// Removals are applied after the enumeration ends, so the Vector is not shifted while
			// it is being walked.
			while (!removeTarget.isEmpty()) {
				Job _job = removeTarget.remove(0);
				m_vJobs.remove(_job);
			}
		} catch (Exception e) {
			logger.error(new StringBuilder("JobManager.work() : ").append(e.toString()).toString(), e);
		} finally {
			enu = null;
			jJob = null;
			sStatus = null;
		}
	}

	/**
	 * Reads the shared counter, not the queue size.
	 */
	public int getWorkingThreadCnt() {
		return m_cCnt.getCount();
	}

	/**
	 * Includes queued jobs whose workers are running and finished jobs not yet removed.
	 */
	public int getTotalJobCnt() {
		return m_vJobs.size();
	}
}
