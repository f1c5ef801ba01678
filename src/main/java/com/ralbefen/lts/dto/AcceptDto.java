/*
 * Holds one accepted real-time send request as plain fields and turns it into a single-row insert
 * into NVREALTIMEACCEPT. A caller fills the object through the all-fields constructor or the
 * setters, then passes an open iConnection to getPreparedStatement. That method prepares the text
 * from toQuery and binds each field by position. The column order in toQuery, not the field or
 * constructor order, decides which value fills which placeholder, so the two methods must change
 * together. Nothing here runs the statement; it is handed back unexecuted.
 */
package com.ralbefen.lts.dto;

import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;

import java.sql.SQLException;

/**
 * A mutable holder with no checks on its values, so any String field may be null. Each setter
 * replaces the value that getPreparedStatement later binds, so changes made after construction
 * still reach the insert if they happen before that call.
 */
public class AcceptDto {
    private String svcId;
    private String umsChannelType;
    private String channel;
    private String seq;
    private String reqDt;
    private String reqTm;
    private String tmplType;
    private String receiverType;
    private String secuYn;
    private String secuKey;
    private String receiverId;
    private String receiverNm;
    private String receiverEmail;
    private String senderNm;
    private String senderEmail;
    private String subject;
    private String sendFg;
    /**
     * Bound to the DATA column of the insert, not to a column named after the field.
     */
    private String html;
    private String slot1;
    private String slot2;
    private String attachPath1;
    private String attachPath2;
    private String attachPath3;
    private String securityPath;
    /**
     * The only numeric field. It is bound with setInt to ATTACH_COUNT, while every other field is
     * bound with setString.
     */
    private int attachCnt;

    /**
     * Takes its arguments in field declaration order, which is not the insert column order. For
     * example, svcId is the first argument but becomes insert parameter 3. umsChannelType, the
     * second argument, becomes parameter 1.
     */
    public AcceptDto(
        String svcId
        ,String umsChannelType
        ,String channel
        ,String seq
        ,String reqDt
        ,String reqTm
        ,String tmplType
        ,String receiverType
        ,String secuYn
        ,String secuKey
        ,String receiverId
        ,String receiverNm
        ,String receiverEmail
        ,String senderNm
        ,String senderEmail
        ,String subject
        ,String sendFg
        ,String html
        ,String slot1
        ,String slot2
        ,String attachPath1
        ,String attachPath2
        ,String attachPath3
        ,String securityPath
        ,int attachCnt) {
        this.sendFg="N";

        this.svcId = svcId;
        this.umsChannelType =umsChannelType;
        this.channel =channel;
        this.seq = seq;
        this.reqDt = reqDt;
        this.reqTm = reqTm;
        this.tmplType = tmplType;
        this.receiverType=receiverType;
        this.secuYn = secuYn;
        this.secuKey = secuKey;
        this.receiverId = receiverId;
        this.receiverNm = receiverNm;
        this.receiverEmail = receiverEmail;
        this.senderNm = senderNm;
        this.senderEmail = senderEmail;
        this.subject = subject;
        this.sendFg = sendFg;
        this.html = html;
        this.slot1 = slot1;
        this.slot2 = slot2;
        this.attachPath1 = attachPath1;
        this.attachPath2 = attachPath2;
        this.attachPath3 = attachPath3;
        this.securityPath = securityPath;
        this.attachCnt = attachCnt;
    }

    public String getSvcId() {
        return svcId;
    }

    public void setSvcId(String svcId) {
        this.svcId = svcId;
    }

    /**
     * Reads the umsChannelType field; the setter below writes the same field.
     */
    public String getUmsChannalType() {
        return umsChannelType;
    }

    public void setUmsChannalType(String umsChannalType) {
        this.umsChannelType = umsChannalType;
    }

    /**
     * Reads the channel field; setChannal below writes it.
     */
    public String getChannal() {
        return channel;
    }

    public void setChannal(String channal) {
        this.channel = channal;
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public String getReqDt() {
        return reqDt;
    }

    public void setReqDt(String reqDt) {
        this.reqDt = reqDt;
    }

    public String getReqTm() {
        return reqTm;
    }

    public void setReqTm(String reqTm) {
        this.reqTm = reqTm;
    }

    public String getTmplType() {
        return tmplType;
    }

    public void setTmplType(String tmplType) {
        this.tmplType = tmplType;
    }

    public String getReceiverType() {
        return receiverType;
    }

    public void setReceiverType(String receiverType) {
        this.receiverType = receiverType;
    }

    public String getSecuYn() {
        return secuYn;
    }

    public void setSecuYn(String secuYn) {
        this.secuYn = secuYn;
    }

    public String getSecuKey() {
        return secuKey;
    }

    public void setSecuKey(String secuKey) {
        this.secuKey = secuKey;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receverId) {
        this.receiverId = receverId;
    }

    public String getReceiverNm() {
        return receiverNm;
    }

    public void setReceiverNm(String receverNm) {
        this.receiverNm = receverNm;
    }

    public String getReceiverEmail() {
        return receiverEmail;
    }

    public void setReceiverEmail(String receverEmail) {
        this.receiverEmail = receverEmail;
    }

    public String getSenderNm() {
        return senderNm;
    }

    public void setSenderNm(String senderNm) {
        this.senderNm = senderNm;
    }

    public String getSenderEmail() {
        return senderEmail;
    }

    public void setSenderEmail(String senderEmail) {
        this.senderEmail = senderEmail;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSendFg() {
        return sendFg;
    }

    public void setSendFg(String sendFg) {
        this.sendFg = sendFg;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getSlot1() {
        return slot1;
    }

    public void setSlot1(String slot1) {
        this.slot1 = slot1;
    }

    public String getSlot2() {
        return slot2;
    }

    public void setSlot2(String slot2) {
        this.slot2 = slot2;
    }

    public String getAttachPath1() {
        return attachPath1;
    }

    public void setAttachPath1(String attachPath1) {
        this.attachPath1 = attachPath1;
    }

    public String getAttachPath2() {
        return attachPath2;
    }

    public void setAttachPath2(String attachPath2) {
        this.attachPath2 = attachPath2;
    }

    public String getAttachPath3() {
        return attachPath3;
    }

    public void setAttachPath3(String attachPath3) {
        this.attachPath3 = attachPath3;
    }

    public String getSecurityPath() {
        return securityPath;
    }

    public void setSecurityPath(String securityPath) {
        this.securityPath = securityPath;
    }

    public int getAttachCnt() {
        return attachCnt;
    }

    public void setAttachCnt(int attachCnt) {
        this.attachCnt = attachCnt;
    }

    /**
     * Builds a one-line dump of every field, sorted by label name, with html and secuKey written
     * out in full. The labels for the three receiver fields use the spelling receverEmail,
     * receverId and receverNm rather than the field names.
     */
    @Override
    public String toString() {
        return "AcceptDto ["
                + "attachCnt=" + attachCnt
                + ", attachPath1=" + attachPath1
                + ", attachPath2=" + attachPath2
                + ", attachPath3=" + attachPath3
                + ", channel=" + channel
                + ", html=" + html
                + ", receiverType=" + receiverType
                + ", receverEmail=" + receiverEmail
                + ", receverId=" + receiverId
                + ", receverNm=" + receiverNm
                + ", reqDt=" + reqDt
                + ", reqTm=" + reqTm
                + ", secuKey=" + secuKey
                + ", secuYn=" + secuYn
                + ", securityPath=" + securityPath
                + ", sendFg=" + sendFg
                + ", senderEmail=" + senderEmail
                + ", senderNm=" + senderNm
                + ", seq=" + seq
                + ", slot1=" + slot1
                + ", slot2=" + slot2
                + ", subject=" + subject
                + ", svcId=" + svcId
                + ", tmplType=" + tmplType
                + ", umsChannelType=" + umsChannelType
                + "]";
    }

    /**
     * Returns the same fixed SQL on every call and reads no field. Every value travels as a
     * positional placeholder, so the text itself carries no request data. The column list names 25
     * columns, starting with UMS_CHANNEL_TYPE, CHANNEL and SVC_ID. Adding a column means adding
     * its name here, one more placeholder, and a matching bind at the next index in
     * getPreparedStatement.
     */
    public String toQuery(){
        return new StringBuilder("insert into NVREALTIMEACCEPT")
            .append("(UMS_CHANNEL_TYPE, CHANNEL, SVC_ID, SEQ, REQ_DT, REQ_TM, TMPL_TYPE, RECEIVER_TYPE, SECU_YN,")
            .append("SECU_KEY, RECEIVER_ID, RECEIVER_NM, RECEIVER_EMAIL, SENDER_NM, SENDER_EMAIL, SUBJECT, SEND_FG,")
            .append(" DATA, SLOT1, SLOT2, ATTACH_PATH1, ATTACH_PATH2, ATTACH_PATH3, SECURITY_PATH,")
            .append(" ATTACH_COUNT)")
            .append("values(")
            .append(" ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ")
            .append(")")
            .toString();

    }

    /**
     * Prepares the toQuery text on the given connection, then binds indexes 1 to 25 in the order
     * of the column list. A SQLException from the prepare or from any bind is passed on to the
     * caller. On success the caller receives a prepared statement that has not yet run. Executing
     * and releasing it are left to the caller.
     */
    public iPreparedStatement getPreparedStatement(iConnection con) throws SQLException{
        iPreparedStatement pstmt = con.prepareStatement(this.toQuery());
        // Index 1 is UMS_CHANNEL_TYPE, the first column in toQuery. The field order does not apply
        // here, so svcId is bound third.
        pstmt.setString(1, this.umsChannelType);
        pstmt.setString(2, this.channel);
        pstmt.setString(3, this.svcId);
        pstmt.setString(4, this.seq);
        pstmt.setString(5, this.reqDt);
        pstmt.setString(6, this.reqTm);
        pstmt.setString(7, this.tmplType);
        pstmt.setString(8, this.receiverType);
        pstmt.setString(9, this.secuYn);
        pstmt.setString(10, this.secuKey);
        pstmt.setString(11, this.receiverId);
        pstmt.setString(12, this.receiverNm);
        pstmt.setString(13, this.receiverEmail);
        pstmt.setString(14, this.senderNm);
        pstmt.setString(15, this.senderEmail);
        pstmt.setString(16, this.subject);
        pstmt.setString(17, this.sendFg);
        // The html body goes to position 18, which is the DATA column.
        pstmt.setString(18, this.html);
        pstmt.setString(19, this.slot1);
        pstmt.setString(20, this.slot2);
        pstmt.setString(21, this.attachPath1);
        pstmt.setString(22, this.attachPath2);
        pstmt.setString(23, this.attachPath3);
        pstmt.setString(24, this.securityPath);
        // Index 25 matches ATTACH_COUNT, the last column in toQuery. It is the only bind that uses
        // setInt.
        pstmt.setInt(25, this.attachCnt);

        // Returned with all 25 parameters bound, so the caller can execute it without setting any
        // more values.
        return pstmt;
    }
}
