package com.belnovik.ssavp.sclib.data;

import java.io.Serializable;
import java.util.Date;

/**
 * class for creating report
 *
 */
public class ReportInfo implements AbstractHistoryItem, Serializable {

    /**
     * A fixed serialVersionUID keeps report history that was already stored readable after
     * compatible changes.
     */
    private static final long serialVersionUID = 2739312982488420176L;

    /**
     * report's incidentNumber
     */
    private String incidentNumber = null;

    /**
     * report's message
     */
    private String message = null;

    /**
     * report's creation date
     */
    private Date reportDate = null;

    /**
     * Constructor
     */
    public ReportInfo(String incidentNumber, String message) {
        this.incidentNumber = incidentNumber;
        this.message = message;
        // The creation time is stamped here. With no setters, all three fields stay as they were
        // set at construction.
        this.reportDate = new Date();
    }

    /**
     * method to get incident number
     */
    public String getIncidentNumber() {
        return incidentNumber;
    }

    /**
     * method to get message
     */
    public String getMessage() {
        return message;
    }

    /**
     * method to get date when report was generated
     */
    public Date getReportDate() {
        return reportDate;
    }

    @Override
    public Type getType() {
        // REPORT sends this item to the report buffer and the "report_history" store.
        return Type.REPORT;
    }

}
