/*
 * Serves a WebSocket endpoint that, given a date of service from the client, looks up that day's
 * exams through the REST API controller and writes two delimited text exports: one demographics
 * line per exam, and one charge line per radiology report. When lookups fail it also writes an
 * error file. Each incoming text frame has the form command::data; SRCH with an MM/dd/yyyy date
 * runs search, which converts the date and calls export, which runs createDemographics and then
 * createCharges before sending CMD::DONE. Per-record failures are collected in errorList, which
 * both runs share and which is cleared only at the start of export, and each run ends with
 * dumpErrors. Progress and failures go back over the session stored by onOpen, with the prefixes
 * MSG::, ERR:: and CMD::.
 */
package webi.websockets;

import com.mm2.common.base.beans.ExamCPTOrderParts;
import com.mm2.common.base.beans.FacilityBean;
import com.mm2.common.base.beans.InsurancePayerSubscriberBean;
import com.mm2.common.base.beans.PatientDateSearchBean;
import com.mm2.common.base.beans.PatientReportsBean;
import com.mm2.common.base.beans.ProviderBean;
import com.mm2.common.base.beans.ReferringBean;
import com.mm2.common.base.beans.ResponsiblePartyBean;
import com.mm2.common.dbclasses.Exams;
import com.mm2.common.dbclasses.Patients;
import com.webi.logging.Logger;
import com.webi.tags.CPTOrderParts;
import com.webi.util.GeneralUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import medimatrix.api.common.ApplicationProperties;
import medimatrix.api.helper.APIHelperUtils;
import medimatrix.api.textoutput.TextField;
import medimatrix.api.textoutput.TextRecord;
import medimatrix.api.textoutput.TextWriter;
import medimatrix.api.webgateway.APIException;
import medimatrix.api.webgateway.APIResponse;
import medimatrix.api.webgateway.NameValuePairs;
import medimatrix.api.webgateway.RestfulController;

import webi.Defines;

/**
 * WebSocket end point that builds the demographics and charges export files for a date of service.
 */
@ServerEndpoint("/buildExportDocs")
public class BuildExportDocs {

    /**
     * Shared application settings supply the loggers, the API controller and the properties read
     * during an export: app.ib.rad.mapid, app.ib.prefix, app.ib.biller and app.setting.files.
     */
    private final ApplicationProperties appProps = ApplicationProperties.getApplicationProperties();
    private final Logger logger = appProps.getApplicationLogger();
    /**
     * Receives one fine-level line per record written, kept apart from the general logger.
     */
    private final Logger successlogger = appProps.getSuccessLogger();

    /**
     * Every lookup in this class goes through this controller the same way: build NameValuePairs
     * with a msg_id and parameters, call executeAPI, and cast getData to the type expected for
     * that msg_id.
     */
    private final RestfulController controller = (RestfulController) appProps.get(Defines.API_CONNECTION);
    /**
     * Set in onOpen and used by every send method. The annotation names no configurator, so the
     * container creates one endpoint instance per connection and each session has its own fields.
     */
    private Session session;

    /**
     * Client dates arrive as MM/dd/yyyy and are rewritten as yyyy-MM-dd, the form sent to the API
     * and used in file names. SimpleDateFormat is not thread-safe, and both formats are used only
     * inside search.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
    private final SimpleDateFormat jdbcfmt = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Holds one message per failed lookup or record: export clears it, both runs append to it, and
     * dumpErrors writes it out.
     */
    private List<String> errorList = new ArrayList<>();

    /**
     * Must run before any send method, since they all write through this session.
     */
    @OnOpen
    public void onOpen(Session session) {
        this.session = session;
    }

    /**
     * Only logs the close reason; nothing else is released here.
     */
    @OnClose
    public void onClose(CloseReason reason, Session session) {
        logger.info("Closing a WebSocket due to " + reason.getReasonPhrase());
    }

    /**
     * The container calls this for exceptions that escape onMessage, such as an IOException from a
     * failed export file open. The message goes to standard output and then to the client as
     * ERR::, unless it is null or empty, in which case sendError drops it.
     */
    @OnError
    public void onError(Throwable t) {
        System.out.println("Error: " + session.getId() + " " + t.getMessage());
        sendError(t.getMessage());
    }

    /**
     * Runs the whole export synchronously inside the message callback, so the client's progress
     * frames arrive while this call is still working.
     */
    @OnMessage
    public void onMessage(String txt, Session session) throws IOException {
        // A frame such as SRCH::<date> splits into cmd SRCH and data <date>; only parts 0 and 1
        // are read, so any text after a second :: is ignored.
        String[] parts = txt.split("::");
        String cmd = parts[0];
        String data = parts[1];

        // Handle new messages
        switch (cmd) {
            // Date search: parse the date and run both exports.
            case "SRCH":
                search(data);
                break;
            // Keep-alive: CMD::PING, in any letter case, is answered with CMD::PONG. Other CMD
            // data and unknown commands get no reply.
            case "CMD":
                if (data.equalsIgnoreCase("PING")) {
                    sendCmd("PONG");
                }
                break;
        }
    }

    /**
     * Progress text is framed as MSG::text, and null or empty text sends nothing. A send failure
     * is only printed, so the caller carries on with its loop.
     */
    public void sendMessage(String str) {
        if (GeneralUtils.nullOrEmpty(str)) {
            return;
        }
        try {
            session.getBasicRemote().sendText("MSG::" + str);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as sendMessage but framed as ERR::, and used for every recorded failure.
     */
    public void sendError(String str) {
        if (GeneralUtils.nullOrEmpty(str)) {
            return;
        }
        try {
            session.getBasicRemote().sendText("ERR::" + str);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same framing with CMD::, used for PONG and for the DONE signal that ends each successful
     * search.
     */
    public void sendCmd(String str) {
        if (GeneralUtils.nullOrEmpty(str)) {
            return;
        }
        try {
            session.getBasicRemote().sendText("CMD::" + str);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the date already in yyyy-MM-dd form. Clearing errorList first keeps errors from an
     * earlier search on this connection out of this run's error file.
     */
    private void export(String dosJDBCDate) throws APIException, IOException {
        errorList.clear();
        List<PatientDateSearchBean> patientExamList = getPatientExamList(dosJDBCDate);
        sendMessage("Found " + patientExamList.size() + " records on " + dosJDBCDate);

        // Both files are written only when the day has exams, demographics first and charges
        // second. In both branches the client gets CMD::DONE, unless an exception leaves before
        // that line.
        if (patientExamList.size() > 0) {
            createDemographics(dosJDBCDate, patientExamList);
            createCharges(dosJDBCDate, patientExamList);
            sendCmd("DONE");
        } else {
            // With no exams, createFilename is never called, so no export file is created and no
            // old file for that date is deleted.
            sendMessage("No results found for date " + dosJDBCDate + " -- please try again.");
            sendCmd("DONE");
        }

    }

    /**
     * Asks for exams with reports in a one-day range, with start and end both set to the date of
     * service, limited to the radiology group id from app.ib.rad.mapid.
     */
    private List<PatientDateSearchBean> getPatientExamList(String dosDate) throws APIException, IOException {
        NameValuePairs np = new NameValuePairs();
        np.addPair("msg_id", "api_exams_with_reports_patient_date_range_group");
        np.addPair("startDate", dosDate);
        np.addPair("endDate", dosDate);
        String id = appProps.getProperty("app.ib.rad.mapid");
        np.addPair("fkRadiologyGroup", id);

        APIResponse response = controller.executeAPI(np);
        List<PatientDateSearchBean> patientDateSearchBeanLst = (List<PatientDateSearchBean>) response.getData();

        return patientDateSearchBeanLst;
    }

    /**
     * Public entry that writes the demographics file. It only appends to errorList and then dumps
     * it, so it relies on the caller having cleared the list.
     */
    public void createDemographics(String dosDate, List<PatientDateSearchBean> patientExamList) throws APIException, IOException {
        TextWriter writer = new TextWriter();
        logger.fine("START CREATING PATIENT DEMOGRAPHICS\r\n");
        // createFilename also deletes any existing file of this name, so each run starts from an
        // empty file.
        String fname = createFilename(dosDate, "txt", "demographics");
        // If the file cannot be opened, the failure is logged and shown to the client, then
        // rethrown; that skips record building here and also skips createCharges in export.
        try {
            writer.openFile(fname);
        } catch (IOException ex) {
            logger.info(BuildExportDocs.class.getName() + " " + ex.getMessage());
            sendMessage(ex.getMessage());
            writer.closeFile();
            throw ex;
        }

        // The finally closes the writer even when record building ends with an unchecked
        // exception. dumpErrors runs only after a normal return.
        try {
            buildPatientRecords(patientExamList, writer);
        } finally {
            writer.closeFile();
        }
        // Writes the errors gathered so far into the date's error file.
        dumpErrors(dosDate, "Error File for Demograpics run");
    }

    /**
     * Writes one record per search row, fetching the provider once up front and reusing it for
     * every record.
     */
    private void buildPatientRecords(List<PatientDateSearchBean> patientExamList, TextWriter writer) {
        ProviderBean providerBean = new ProviderBean();
        // If the provider lookup fails, the error is recorded and the blank ProviderBean stays in
        // place, so records are still written. The bean is only read for the fallback phone in
        // field 14.
        try {
            providerBean = getProvider();
        } catch (APIException ex) {
            String m = "Failed to get the Provider Information";
            m += "\n" + (ex.getCause() == null ? ex : ex.getCause()).getMessage();
            errorList.add(m);
            sendError(m);
        } catch (IOException ex) {
            String m = "Failed to get the Provider Information";
            m += "\n" + (ex.getCause() == null ? ex : ex.getCause()).getMessage();
            errorList.add(m);
            sendError(m);
        }
        // A failing row is recorded and skipped, and the rest still run. Only APIException and
        // IOException are caught, so any other exception ends the loop and leaves through
        // createDemographics' finally.
        int n = patientExamList.size();
        for (int i = 0; i < n; i++) {
            PatientDateSearchBean patientDateSearchBean = patientExamList.get(i);
            logger.fine("Starting demographics for: " + patientDateSearchBean.getPkPatient() + " for " + patientDateSearchBean.getLastName() + ", " + patientDateSearchBean.getFirstName());
            try {
                TextRecord textRecord = writer.getNewRecord();
                // All lookups happen before writeRecord. When one of them throws, the partly built
                // record is dropped and no line is written for that row.
                addPatientInfo2Record(textRecord, patientDateSearchBean, providerBean);
                textRecord.addCRLFToRecord();
                writer.writeRecord(textRecord);
                sendMessage("Successfully processed patient info " + patientDateSearchBean.getPkPatient() + " for " + patientDateSearchBean.getLastName() + ", " + patientDateSearchBean.getFirstName());
                successlogger.fine("Successfully processed patient info " + patientDateSearchBean.getPkPatient() + " for " + patientDateSearchBean.getLastName() + ", " + patientDateSearchBean.getFirstName());
                logger.fine("Ending processed patient info " + patientDateSearchBean.getPkPatient() + " for " + patientDateSearchBean.getLastName() + ", " + patientDateSearchBean.getFirstName());
                logger.fine("\r\n");
            } catch (APIException ex) {
                String m = makeMessage(patientDateSearchBean);
                m += "\n" + (ex.getCause() == null ? ex : ex.getCause()).getMessage();
                errorList.add(m);
                sendError(m);
            } catch (IOException ex) {
                String m = makeMessage(patientDateSearchBean);
                m += "\n" + (ex.getCause() == null ? ex : ex.getCause()).getMessage();
                errorList.add(m);
                sendError(m);
            }
        }
    }

    /**
     * Mirrors createDemographics for the charges file, with the same open, close and dump handling
     * and the same shared errorList.
     */
    public void createCharges(String dosDate, List<PatientDateSearchBean> patientExamList) throws APIException, IOException {
        TextWriter writer = new TextWriter();
        logger.fine("START CHARGES\r\n");
        String fname = createFilename(dosDate, "txt", "charges");
        try {
            writer.openFile(fname);
        } catch (IOException ex) {
            logger.info(BuildExportDocs.class.getName() + " " + ex.getMessage());
            sendMessage(ex.getMessage());
            writer.closeFile();
            throw ex;
        }

        try {
            buildChargeRecords(patientExamList, writer);
        } finally {
            writer.closeFile();
        }
        // errorList is not cleared after the demographics run, and both runs use the same error
        // file name. This dump therefore replaces that file with one holding errors from both
        // runs, under the charges heading.
        dumpErrors(dosDate, "Error File for Charges run");
        System.out.println("done");
    }

    /**
     * Writes one charge record per radiology report of each exam, not one per exam. An exam with
     * three reports gives three lines, and one with no reports gives none.
     */
    private void buildChargeRecords(List<PatientDateSearchBean> patientExamList, TextWriter writer) {
        int n = patientExamList.size();
        for (int i = 0; i < n; i++) {
            PatientDateSearchBean patientDateSearchBean = patientExamList.get(i);
            logger.fine("Starting processed charge records " + patientDateSearchBean.getPkExam() + " for " + patientDateSearchBean.getLastName() + ", " + patientDateSearchBean.getFirstName());
            try {
                // The reports drive billing; the order list is fetched only so checkAndFixReport
                // can fill in reports that lack a CPT code.
                List<PatientReportsBean> listReports = getReports(patientDateSearchBean.getPkExam()); // Radiologist report order

                List<ExamCPTOrderParts> orderList = getProcedures(patientDateSearchBean.getPkExam()); // Exam order list

                // Must run before the records are built, because it may set the CPT code,
                // procedure description and laterality that addChargeInfo2Record reads from each
                // report.
                checkAndFixReport(listReports, orderList); // Helps match report to the orders

                // One charge record per report
                for (int x = 0; x < listReports.size(); x++) {
                    // If a later report of this exam fails, the lines already written for its
                    // earlier reports stay in the file.
                    PatientReportsBean patientReportsBean = listReports.get(x);
                    TextRecord textRecord = writer.getNewRecord();
                    addChargeInfo2Record(textRecord, patientDateSearchBean, patientReportsBean);
                    textRecord.addCRLFToRecord();
                    writer.writeRecord(textRecord);
                    sendMessage("Successfully processed charge record " + patientDateSearchBean.getPkExam() + " for " + patientDateSearchBean.getLastName() + ", " + patientDateSearchBean.getFirstName());
                    successlogger.fine("Successfully processed charge record " + patientDateSearchBean.getPkExam() + " for " + patientDateSearchBean.getLastName() + ", " + patientDateSearchBean.getFirstName());
                }
                logger.fine("Ending processed charge records " + patientDateSearchBean.getPkExam() + " for " + patientDateSearchBean.getLastName() + ", " + patientDateSearchBean.getFirstName());
                logger.fine("\r\n");
            } catch (APIException ex) {
                String m = makeMessage(patientDateSearchBean);
                m += "\n" + (ex.getCause() == null ? ex : ex.getCause()).getMessage();

                errorList.add(m);
                sendError(m);
            } catch (IOException ex) {
                String m = makeMessage(patientDateSearchBean);
                m += "\n" + (ex.getCause() == null ? ex : ex.getCause()).getMessage();
                errorList.add(m);
                sendError(m);
            }
        }
    }

    /**
     * Builds one 86-field demographics line covering facility or home address, patient identity,
     * responsible party, referring physician and three insurance blocks. Each row costs eight API
     * calls. A delimiter follows every field except the last, and the caller adds the CRLF.
     */
    void addPatientInfo2Record(TextRecord textRecord, PatientDateSearchBean patientDateSearchBean, ProviderBean providerBean) throws APIException, IOException {
        // The exam is loaded only to find its referring physician id for field 44.
        Patients patients = getPatient(patientDateSearchBean.getPkPatient());
        Exams exam = getExam(patientDateSearchBean.getPkExam());
        FacilityBean facility = getFacility(patientDateSearchBean.getPkFacility());
        ReferringBean referringBean = getReferring(exam.getFkReferringPhysician());
        ResponsiblePartyBean rpBean = getRP(patientDateSearchBean.getPkPatient());
        // Payer responsibility codes P, S and T fill the three payer blocks: fields 45 to 58, 59
        // to 72 and 73 to 86.
        InsurancePayerSubscriberBean insPrimary = getInsurance(patientDateSearchBean.getPkPatient(), "P");
        InsurancePayerSubscriberBean insSecondary = getInsurance(patientDateSearchBean.getPkPatient(), "S");
        InsurancePayerSubscriberBean insTertiary = getInsurance(patientDateSearchBean.getPkPatient(), "T");
        String value;
        String nm;
        TextField textField = null;
        // Begin the record string
        // 1
        if (!facility.getPlaceOfServiceCode().equalsIgnoreCase("12")) {
            // Place-of-service code 12, compared as text ignoring case, switches the record to
            // home mode. Field 1 becomes HOME PATIENT: Last, First, and fields 7 to 11 take the
            // patient's address instead of the facility's.
            textField = textRecord.getNewField();
            textRecord.addFieldToRecord(textField.formatStringNone(facility.getName()));
            textRecord.addDelimiter(Defines.DELIMITER);
        } else {
            textField = textRecord.getNewField();
            nm = "HOME PATIENT: " + patients.getLastName() + ", " + patients.getFirstName();
            textRecord.addFieldToRecord(textField.formatStringNone(nm));
            textRecord.addDelimiter(Defines.DELIMITER);
        }
        // 2
        value = Defines.combine(appProps.getProperty("app.ib.prefix"), patientDateSearchBean.getPkExam());
        // Field 2 is the exam id joined with the app.ib.prefix property by Defines.combine; the
        // charges file builds its fields 2 and 3 the same way.
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(value));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 3
        value = Defines.combine(appProps.getProperty("app.ib.prefix"), patients.getPkPatient()); // This is our MRN
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(value));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 4
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(patients.getLastName()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 5
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(patients.getFirstName()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 6
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(patients.getMiddleName()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // Same test as field 1, so the name and the address in a record come from the same source.
        if (!facility.getPlaceOfServiceCode().equalsIgnoreCase("12")) {
            // 7 address line
            textField = textRecord.getNewField();
            textRecord.addFieldToRecord(textField.formatStringNone(facility.getAddr1()));
            textRecord.addDelimiter(Defines.DELIMITER);

            // 8
            textField = textRecord.getNewField();
            textRecord.addFieldToRecord(textField.formatStringNone(facility.getAddr2()));
            textRecord.addDelimiter(Defines.DELIMITER);

            // 9
            textField = textRecord.getNewField();
            textRecord.addFieldToRecord(textField.formatStringNone(facility.getCity()));
            textRecord.addDelimiter(Defines.DELIMITER);

            // 10
            textField = textRecord.getNewField();
            textRecord.addFieldToRecord(textField.formatStringNone(facility.getState()));
            textRecord.addDelimiter(Defines.DELIMITER);

            // 11
            textField = textRecord.getNewField();
            textRecord.addFieldToRecord(textField.formatStringNone(APIHelperUtils.formatZip5(facility.getPostalCode())));
            textRecord.addDelimiter(Defines.DELIMITER);

            // 12
            textField = textRecord.getNewField();
            // Field 12 is empty in both branches.
            textRecord.addFieldToRecord(textField.emptyString());
            textRecord.addDelimiter(Defines.DELIMITER);
        } else {
            // 7 address line
            textField = textRecord.getNewField();
            textRecord.addFieldToRecord(textField.formatStringNone(patients.getAddr1()));
            textRecord.addDelimiter(Defines.DELIMITER);

            // 8
            textField = textRecord.getNewField();
            textRecord.addFieldToRecord(textField.formatStringNone(patients.getAddr2()));
            textRecord.addDelimiter(Defines.DELIMITER);

            // 9
            textField = textRecord.getNewField();
            textRecord.addFieldToRecord(textField.formatStringNone(patients.getCity()));
            textRecord.addDelimiter(Defines.DELIMITER);

            // 10
            textField = textRecord.getNewField();
            textRecord.addFieldToRecord(textField.formatStringNone(patients.getState()));
            textRecord.addDelimiter(Defines.DELIMITER);

            // 11
            textField = textRecord.getNewField();
            textRecord.addFieldToRecord(textField.formatStringNone(APIHelperUtils.formatZip5(patients.getPostalCode())));
            textRecord.addDelimiter(Defines.DELIMITER);

            // 12
            textField = textRecord.getNewField();
            textRecord.addFieldToRecord(textField.emptyString());
            textRecord.addDelimiter(Defines.DELIMITER);
        }

        // 13
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(APIHelperUtils.formatSSNum(patients.getSSNum())));
        textRecord.addDelimiter(Defines.DELIMITER);

        // Field 14 uses the patient's alternate phone and falls back to the provider's billing
        // phone when that is null or empty. If the provider lookup failed, the fallback is read
        // from a blank ProviderBean.
        String ph = patients.getAltPhone();
        if (GeneralUtils.nullOrEmpty(ph)) {
            ph = providerBean.getBillingPhone();
        }

        // 14
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(APIHelperUtils.formatPhone(ph)));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 15
        textField = textRecord.getNewField();
        // Dates in this file are written as yyyyMMdd.
        textRecord.addFieldToRecord(textField.formatStringNone(patients.getDob().getDateTime("yyyyMMdd")));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 16
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(patients.getGenderCode()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 17
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 18
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 19
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 20
        textField = textRecord.getNewField();
        // Fields 20 to 27 come from the patient's first responsible party, or from a blank bean
        // when there is none.
        textRecord.addFieldToRecord(textField.formatStringNone(rpBean.getLastName()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 21
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(rpBean.getFirstName()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 22
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(rpBean.getMiddleName()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 23
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(rpBean.getAddr1()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 24
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(rpBean.getAddr2()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 25
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(rpBean.getCity()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 26
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(rpBean.getState()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 27
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(APIHelperUtils.formatZip5(rpBean.getPostalCode())));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 28
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // Fields 29 and 30 repeat the patient's SSN and birth date only when the relationship text
        // equals self, ignoring case. Otherwise both are empty, and a null relationship counts as
        // not self.
        if (rpBean.getRelationShip() != null && rpBean.getRelationShip().equalsIgnoreCase("self")) {
            // 29
            textField = textRecord.getNewField();
            textRecord.addFieldToRecord(textField.formatStringNone(APIHelperUtils.formatSSNum(patients.getSSNum())));
            textRecord.addDelimiter(Defines.DELIMITER);

            // 30
            textField = textRecord.getNewField();
            textRecord.addFieldToRecord(textField.formatStringNone(patients.getDob().getDateTime("yyyyMMdd")));
            textRecord.addDelimiter(Defines.DELIMITER);
        } else {
            // 29
            textField = textRecord.getNewField();
            textRecord.addFieldToRecord(textField.emptyString());
            textRecord.addDelimiter(Defines.DELIMITER);

            // 30
            textField = textRecord.getNewField();
            textRecord.addFieldToRecord(textField.emptyString());
            textRecord.addDelimiter(Defines.DELIMITER);
        }

        // 31
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 32
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 33
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 34
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 35
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 36
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 37
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 38 - service/schedule date
        textField = textRecord.getNewField();
        // Field 38 is the scheduled service date from the search row, not a date from the exam.
        textRecord.addFieldToRecord(textField.formatStringNone(patientDateSearchBean.getScheduleServiceDate().getDateTime("yyyyMMdd")));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 39
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 40
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 41
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 42
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 43
        textField = textRecord.getNewField();
        // Field 43 is the fixed text OP in every record; the charges file writes the same text in
        // its field 29.
        textRecord.addFieldToRecord(textField.formatStringNone("OP")); // Hard coded value
        textRecord.addDelimiter(Defines.DELIMITER);

        // 44
        StringBuilder nm2 = new StringBuilder();
        // The referring name is first, middle and last joined by single spaces. StringBuilder
        // writes a null part as the text null, and an empty middle name leaves two spaces.
        nm2.append(referringBean.getFirstName()).append(" ").append(referringBean.getMiddleName()).append(" ").append(referringBean.getLastName());
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(nm2.toString()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 45
        textField = textRecord.getNewField();
        // The primary block pairs payer name, address and ZIP5 with policy, group and subscriber
        // data; fields 51 and 54 stay empty.
        textRecord.addFieldToRecord(textField.formatStringNone(insPrimary.getPayerName()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 46
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(insPrimary.getPayerAddr1()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 47
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(insPrimary.getPayerAddr2()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 48
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(insPrimary.getPayerCity()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 49
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(insPrimary.getPayerState()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 50
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(APIHelperUtils.formatZip5(insPrimary.getPayerPostalCode())));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 51
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 52
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(insPrimary.getInsurancePolicyNumber()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 53
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(insPrimary.getGroupNumber()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 54
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 55
        nm2 = new StringBuilder();
        nm2.append(insPrimary.getSubscriberFirstName()).append(" ").append(insPrimary.getSubscriberMiddleName()).append(" ").append(insPrimary.getSubscriberLastName());
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(nm2.toString()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 56
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(insPrimary.getSubscriberDOB()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 57
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(insPrimary.getRelationship2patient()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 58
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(insPrimary.getSubscriberGenderCode()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 59
        textField = textRecord.getNewField();
        // The secondary block repeats the primary layout exactly, with fields 65 and 68 empty.
        textRecord.addFieldToRecord(textField.formatStringNone(insSecondary.getPayerName()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 60
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(insSecondary.getPayerAddr1()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 61
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(insSecondary.getPayerAddr2()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 62
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(insSecondary.getPayerCity()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 63
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(insSecondary.getPayerState()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 64
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(APIHelperUtils.formatZip5(insSecondary.getPayerPostalCode())));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 65
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 66
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(insSecondary.getInsurancePolicyNumber()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 67
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(insSecondary.getGroupNumber()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 68
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 69
        nm2 = new StringBuilder();
        nm2.append(insSecondary.getSubscriberFirstName()).append(" ").append(insSecondary.getSubscriberMiddleName()).append(" ").append(insSecondary.getSubscriberLastName());
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(nm2.toString()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 70
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(insSecondary.getSubscriberDOB()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 71
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(insSecondary.getRelationship2patient()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 72
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(insSecondary.getSubscriberGenderCode()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 73
        textField = textRecord.getNewField();
        // The tertiary block repeats the layout once more, with fields 79 and 82 empty.
        textRecord.addFieldToRecord(textField.formatStringNone(insTertiary.getPayerName()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 74
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(insTertiary.getPayerAddr1()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 75
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(insTertiary.getPayerAddr2()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 76
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(insTertiary.getPayerCity()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 77
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(insTertiary.getPayerState()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 78
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(APIHelperUtils.formatZip5(insTertiary.getPayerPostalCode())));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 79
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 80
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(insTertiary.getInsurancePolicyNumber()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 81
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(insTertiary.getGroupNumber()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 82
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 83
        nm2 = new StringBuilder();
        nm2.append(insTertiary.getSubscriberFirstName()).append(" ").append(insTertiary.getSubscriberMiddleName()).append(" ").append(insTertiary.getSubscriberLastName());
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(nm2.toString()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 84
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(insTertiary.getSubscriberDOB()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 85
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(insTertiary.getRelationship2patient()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 86
        textField = textRecord.getNewField();
        // Field 86 ends the record, with no delimiter after it.
        textRecord.addFieldToRecord(textField.formatStringNone(insTertiary.getSubscriberGenderCode()));
    }

    /**
     * Loads the patient row by id. The info log reads the result, so a null response fails here
     * rather than later in the record builder.
     */
    private Patients getPatient(long pkPatient) throws APIException, IOException {
        NameValuePairs np = new NameValuePairs();
        np.addPair("msg_id", "api_patient_id");
        np.addPair("pkPatient", String.valueOf(pkPatient));

        APIResponse response = controller.executeAPI(np);

        Patients pb = (Patients) response.getData();
        logger.info("Patient info: " + pb.getPkPatient() + " " + pb.getLastName() + " " + pb.getFirstName());

        return pb;
    }

    /**
     * Returns the patient's insurance for one responsibility code.
     */
    private InsurancePayerSubscriberBean getInsurance(long pkPatient, String payTypeCode) throws APIException, IOException {
        NameValuePairs np = new NameValuePairs();
        np.addPair("msg_id", "api_patient_insurance");
        np.addPair("pkPatient", String.valueOf(pkPatient));
        np.addPair("PayerResponsibilityCode", payTypeCode);

        APIResponse response = controller.executeAPI(np);

        InsurancePayerSubscriberBean ins = (InsurancePayerSubscriberBean) response.getData();
        return ins;
    }

    /**
     * Loads the exam by id. Both record builders read its referring physician, and the charges
     * builder also reads prior authorization, reason ordered and tech comments.
     */
    private Exams getExam(long pkExam) throws APIException, IOException {
        NameValuePairs np = new NameValuePairs();
        np.addPair("msg_id", "api_exam_id");
        np.addPair("pkExam", String.valueOf(pkExam));

        APIResponse response = controller.executeAPI(np);

        Exams exam = (Exams) response.getData();
        logger.info("Exam info: " + exam.getPkExam() + " " + exam.getFkTechnician());

        return exam;
    }

    /**
     * For an empty result this lookup returns a new blank ResponsiblePartyBean. When the list
     * holds several entries, only the first is kept.
     */
    private ResponsiblePartyBean getRP(long pkPatient) throws APIException, IOException {
        NameValuePairs np = new NameValuePairs();
        ResponsiblePartyBean rpbean = new ResponsiblePartyBean();
        np.addPair("msg_id", "api_patient_insurance_responsible_party");
        np.addPair("pkPatient", String.valueOf(pkPatient));

        APIResponse response = controller.executeAPI(np);
        List lst = (List) response.getData();
        if (!lst.isEmpty()) {
            rpbean = (ResponsiblePartyBean) lst.get(0);
        }
        return rpbean;
    }

    /**
     * Loads the facility whose place-of-service code decides home mode in both record builders.
     */
    private FacilityBean getFacility(long facilityId) throws APIException, IOException {
        NameValuePairs np = new NameValuePairs();
        np.addPair("msg_id", "api_facility_id");
        np.addPair("pkFacility", String.valueOf(facilityId));

        APIResponse response = controller.executeAPI(np);
        FacilityBean facilityBean = (FacilityBean) response.getData();
        logger.info("facility info: " + facilityBean.getName() + " " + facilityBean.getBillingCity() + " ");

        return facilityBean;
    }

    private ReferringBean getReferring(long pkreferring) throws APIException, IOException {
        NameValuePairs np = new NameValuePairs();
        np.addPair("msg_id", "api_referring_id");
        np.addPair("pkReferringPhysician", String.valueOf(pkreferring));

        APIResponse response = controller.executeAPI(np);
        ReferringBean referringBean = (ReferringBean) response.getData();

        return referringBean;
    }

    /**
     * Sends msg_id alone, with no parameters.
     */
    private ProviderBean getProvider() throws APIException, IOException {
        NameValuePairs np = new NameValuePairs();
        np.addPair("msg_id", "api_provider");

        APIResponse response = controller.executeAPI(np);
        ProviderBean providerBean = (ProviderBean) response.getData();
        return providerBean;
    }

    /**
     * Loads the ordered procedures of an exam, each with CPT code, laterality and description, for
     * matching against the reports.
     */
    private List<ExamCPTOrderParts> getProcedures(long pkExam) throws APIException, IOException {
        NameValuePairs np = new NameValuePairs();
        np.addPair("msg_id", "api_exam_order_list");
        np.addPair("pkExam", String.valueOf(pkExam));

        APIResponse response = controller.executeAPI(np);
        List<ExamCPTOrderParts> lst = (List<ExamCPTOrderParts>) response.getData();

        return lst;
    }

    /**
     * Builds one charge line for a single report. It reloads the patient, exam, facility and
     * referring physician each time, so an exam with several reports repeats these four calls per
     * report. The combined text field labelled 37 to 40 ends the line with no delimiter.
     */
    void addChargeInfo2Record(TextRecord textRecord, PatientDateSearchBean patientDateSearchBean, PatientReportsBean report) throws APIException, IOException {
        Patients patients = getPatient(patientDateSearchBean.getPkPatient());
        Exams exam = getExam(patientDateSearchBean.getPkExam());
        FacilityBean facility = getFacility(patientDateSearchBean.getPkFacility());
        ReferringBean referringBean = getReferring(exam.getFkReferringPhysician());
        String value;
        String nm;
        TextField textField = null;

        // Begin the record string
        // 1
        if (!facility.getPlaceOfServiceCode().equalsIgnoreCase("12")) {
            // Field 1 follows the same home rule as in the demographics file.
            textField = textRecord.getNewField();
            textRecord.addFieldToRecord(textField.formatStringNone(facility.getName()));
            textRecord.addDelimiter(Defines.DELIMITER);
        } else {
            textField = textRecord.getNewField();
            nm = "HOME PATIENT: " + patients.getLastName() + ", " + patients.getFirstName();
            textRecord.addFieldToRecord(textField.formatStringNone(nm));
            textRecord.addDelimiter(Defines.DELIMITER);
        }

        // 2
        value = Defines.combine(appProps.getProperty("app.ib.prefix"), patientDateSearchBean.getPkExam());
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(value));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 3
        value = Defines.combine(appProps.getProperty("app.ib.prefix"), patientDateSearchBean.getPkExam());
        // Field 3 repeats field 2 exactly.
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(value));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 4
        value = Defines.combine(appProps.getProperty("app.ib.prefix"), patients.getPkPatient());
        // Field 4 is the patient id joined with the prefix, the same value as field 3 of the
        // demographics file.
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(value));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 5
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(patients.getLastName()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 6
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(patients.getFirstName()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 7
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(patients.getMiddleName()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 8
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(patientDateSearchBean.getScheduleServiceDate().getDateTime("yyyyMMdd")));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 9
        textField = textRecord.getNewField();
        // Field 9 is the report's CPT code, which checkAndFixReport may have filled in from a
        // matching order or set to 00000.
        textRecord.addFieldToRecord(textField.formatStringNone(report.getCptcode()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 10
        String desc = getOrderDescription(report.getLaterality(), report.getProcedureDescription());
        // Example: laterality RT and description CT HEAD give RIGHT CT HEAD. Any other laterality,
        // including empty or null, leaves the description unchanged.
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(desc));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 11            
        textField = textRecord.getNewField();
        // Fields 11 to 23 are always empty.
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 12
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 13
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 14
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 15
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 16
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 17
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 18
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 19
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 20
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 21
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 22
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 23
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 24
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(patients.getDob().getDateTime("yyyyMMdd")));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 25
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 26
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 27
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 28
        textField = textRecord.getNewField(); // This is the report signed date
        // Field 28 is the signing date as yyyyMMdd, or empty when the report has no signed date.
        if (report.getDoctorSignedOn() != null) {
            textRecord.addFieldToRecord(textField.formatStringNone(report.getDoctorSignedOn().getDateTime("yyyyMMdd")));
        } else {
            textRecord.addFieldToRecord(textField.formatStringNone(""));
        }
        textRecord.addDelimiter(Defines.DELIMITER);

        // 29
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone("OP")); // Hard coded value
        textRecord.addDelimiter(Defines.DELIMITER);

        // 30
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(APIHelperUtils.noNulls(report.getPerformingDoctor())));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 31
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 32
        StringBuilder nm2 = new StringBuilder();
        nm2.append(referringBean.getFirstName()).append(" ").append(referringBean.getMiddleName()).append(" ").append(referringBean.getLastName());
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(nm2.toString()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 33
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 34
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.formatStringNone(exam.getPriorAuthorization()));
        textRecord.addDelimiter(Defines.DELIMITER);

        // 35
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // 36
        textField = textRecord.getNewField();
        textRecord.addFieldToRecord(textField.emptyString());
        textRecord.addDelimiter(Defines.DELIMITER);

        // Reason Ordered text
        String reason = APIHelperUtils.noNulls(exam.getReasonOrdered());
        // Each text part goes through noNulls and then normalizeText before the parts are joined.
        reason = APIHelperUtils.normalizeText(reason);

        // Tech Comments
        String techComments = APIHelperUtils.noNulls(exam.getTechComments());
        techComments = APIHelperUtils.normalizeText(techComments);

        // 37, 38, 39, 40
        textField = textRecord.getNewField();
        // Findings come from the report's findings, and impressions from its conclusions.
        String findings = APIHelperUtils.noNulls(report.getFindings());
        findings = APIHelperUtils.normalizeText(findings);

        String impressions = APIHelperUtils.noNulls(report.getConclusions());
        impressions = APIHelperUtils.normalizeText(impressions);

        // All of the text fields go into one field
        StringBuilder b = new StringBuilder();
        // Example: reason X, no tech comments, findings Y and conclusions Z give REASON ORDERED:
        // X; TECH COMMENTS: ; FINDINGS: Y; IMPRESSIONS: Z, written as one field.
        b.append("REASON ORDERED: ").append(reason).append("; ");
        b.append("TECH COMMENTS: ").append(techComments).append("; ");
        b.append("FINDINGS: ").append(findings).append("; ");
        b.append("IMPRESSIONS: ").append(impressions);
        textRecord.addFieldToRecord(textField.formatStringNone(b.toString()));
    }

    /**
     * Adds LEFT or RIGHT only for the exact uppercase codes LT and RT.
     */
    private String getOrderDescription(String lat, String description) {
        String retVal = "";
        switch (APIHelperUtils.noNulls(lat)) {
            case "LT":
                retVal = "LEFT " + description;
                break;
            case "RT":
                retVal = "RIGHT " + description;
                break;
            default:
                retVal = description;
                break;
        }
        return retVal;
    }

    /**
     * This will return ALL of the report data for the exam.
     *
     * @param pkExam the long value of the exam we are searching for
     * @return a List<PatientReportsBean> containing the information.
     * @throws APIException
     * @throws java.io.IOException
     */
    private List<PatientReportsBean> getReports(long pkExam) throws APIException, IOException {
        // Returns every report of the exam; the charges loop writes one line for each.
        NameValuePairs np = new NameValuePairs();
        np.addPair("msg_id", "api_patient_reports_exam_id");
        np.addPair("fkExam", String.valueOf(pkExam));

        APIResponse response = controller.executeAPI(np);
        List<PatientReportsBean> list = (List<PatientReportsBean>) response.getData();

        return list;
    }

    /**
     * Makes two passes over the reports. The first fills in reports that have a null or empty CPT
     * code, using the order list. The second only logs how many report codes, joined with
     * laterality, match an order, and changes nothing.
     */
    private void checkAndFixReport(List<PatientReportsBean> listReports, List<ExamCPTOrderParts> orderList) {
        // early run to see if there are records that do not have CPT codes.
        for (PatientReportsBean report : listReports) {
            // Only reports without a code are touched; coded reports keep their own code,
            // description and laterality.
            if (GeneralUtils.nullOrEmpty(report.getCptcode())) {
                logger.fine("Patient Report: " + report.getPkExamDocument() + " for exam " + report.getFkExam() + " has no CPT code in the report data. Will attempt Fix.");
                // Orders are tried in list order. Each miss sets the report to 00000 with a
                // placeholder description; the first hit overwrites those values and stops the
                // loop. Example: with orders A, B and C where only B's code appears in the
                // description, the report gets B's values. No hit leaves 00000, and an empty order
                // list leaves the code empty.
                for (ExamCPTOrderParts order : orderList) {
                    String cptCodeOrder = APIHelperUtils.noNulls(order.getCptCode());
                    // The count depends only on the report description, so it is the same for
                    // every order; when it is zero, no order can match.
                    int count = CPTOrderParts.findCtpCodesCount(APIHelperUtils.noNulls(report.getDescription()));
                    // Matching is a plain substring test of the order's CPT code within the report
                    // description. An order with a null code becomes empty text, which every
                    // description contains, so such an order matches whenever the count is
                    // positive.
                    if (count > 0 && APIHelperUtils.noNulls(report.getDescription()).contains(cptCodeOrder)) {
                        report.setCptcode(cptCodeOrder);
                        report.setProcedureDescription(APIHelperUtils.noNulls(order.getDescription()));
                        report.setLaterality(order.getLaterality());
                        logger.fine("Fixed Patient Report: " + report.getPkExamDocument() + " for exam " + report.getFkExam() + " setting CPT code in the report data.");
                        break;
                    } else {
                        logger.fine("Could not fix up report record with order information for: " + report.getPkExamDocument() + " for exam " + report.getFkExam() + " setting CPT code tp 00000.");
                        report.setCptcode("00000");
                        report.setProcedureDescription("No Report Description Found");
                        report.setLaterality("");
                    }
                }
            }

        }

        // Counts every report-order pair whose CPT code plus laterality agree ignoring case, so a
        // report matching two orders counts twice.
        int matchCount = 0;
        for (PatientReportsBean report : listReports) {
            logger.fine("Matching radiology reports to exam order: " + report.getFkExam() + " exam document " + report.getPkExamDocument() + " Cpt code " + report.getCptcode());
            boolean bFound = false;

            for (ExamCPTOrderParts order : orderList) {
                String orderCPT = APIHelperUtils.noNulls(order.getCptCode());
                String orderLat = APIHelperUtils.noNulls(order.getLaterality());
                // Example: code X with laterality RT gives XRT. A report with code X but no
                // laterality gives X, which does not match it.
                String orderCode = orderCPT + orderLat;

                String reportCPT = APIHelperUtils.noNulls(report.getCptcode());
                String reportLat = APIHelperUtils.noNulls(report.getLaterality());
                String reportCode = reportCPT + reportLat;
                if (orderCode.equalsIgnoreCase(reportCode)) {
                    matchCount++;
                    logger.fine("Report code matches CPT order code: " + orderCode);
                    bFound = true;
                }
            }
            if (!bFound) {
                logger.fine("No order code was found to match CPT report code: " + report.getCptcode());
            }
        }
        // A mismatch is only logged; the reports are still billed as they are.
        if (matchCount != listReports.size()) {
            logger.fine("Alert: Not all of the Radiologist exam documents matched up with the exam orders.  Using Radiologist report records for billing");
        }
    }

    /**
     * Builds the row summary that heads each error message, for example ERROR: Accession #:
     * <prefixed exam id> Patient/MRN #: <prefixed patient id> Patient Last: <last name>.
     */
    private String makeMessage(PatientDateSearchBean patientDateSearchBean) {
        String mmprefix = appProps.getProperty("app.ib.prefix");
        StringBuilder b = new StringBuilder();
        b.append("ERROR: ");
        b.append("Accession #: ").append(Defines.combine(mmprefix, patientDateSearchBean.getPkExam()));
        b.append(" Patient/MRN #: ").append(Defines.combine(mmprefix, patientDateSearchBean.getPkPatient()));
        b.append(" Patient Last: ").append(patientDateSearchBean.getLastName());

        return b.toString();
    }

    /**
     * Writes errorList to the date's error file and sends each entry to the client, prefixed with
     * ident and date.
     */
    private void dumpErrors(String dosDate, String ident) {
        // The name depends only on the date, not on ident, so both runs share one error file.
        String ferrorName = createFilename(dosDate, "error", "errors");
        // delete any old file so it doesn't append
        File f = new File(ferrorName);
        if (f.exists()) {
            f.delete();
        }

        // With no errors the method returns after the delete, so a run without errors leaves no
        // error file for that date.
        if (errorList.isEmpty()) {
            return;
        }

        TextWriter errorWriter = new TextWriter();
        try {
            errorWriter.openFile(ferrorName);
            // The first record is a heading of ident and date followed by two CRLFs, which leaves
            // a blank line before the errors.
            TextRecord textRecord = errorWriter.getNewRecord();
            TextField textField = textRecord.getNewField();
            textRecord.addFieldToRecord(textField.formatStringNone(ident + " " + dosDate));
            textRecord.addCRLFToRecord();
            textRecord.addCRLFToRecord();
            errorWriter.writeRecord(textRecord);

            // Each error becomes its own CRLF-terminated line.
            for (String value : errorList) {
                textRecord = errorWriter.getNewRecord();
                textField = textRecord.getNewField();
                textRecord.addFieldToRecord(textField.formatStringNone(value));
                textRecord.addCRLFToRecord();
                errorWriter.writeRecord(textRecord);
                // send one at a time
                sendError(ident + " " + dosDate + ":" + value);
            }
        } catch (IOException ex) {
            // If the file cannot be written, each error is logged and sent to the client instead,
            // so the entries still reach the log and the client.
            logger.fine(BuildExportDocs.class.getName() + " " + ex.getMessage());
            sendError(ex.getMessage());
            for (String value : errorList) {
                logger.fine(value);
                sendError(value);
            }
        } finally {
            // Closed in every case, including after a failed open.
            errorWriter.closeFile();
        }
    }

    private String createFilename(String dosDate, String fileType, String fileName) {
        // file name is <location>/<fileName>-<biller>-<prefix>-<dosDate>.<fileType>, lower cased
        // biller and prefix are from the properties file: app.ib.biller and app.ib.prefix
        // dosDate is the date of service; any existing file with this name is deleted
        String fileLocation = appProps.getProperty("app.setting.files");
        String mmprefix = appProps.getProperty("app.ib.prefix");
        String biller = appProps.getProperty("app.ib.biller");

        StringBuilder fName = new StringBuilder();
        fName.append(fileLocation).append("/").append(fileName.trim()).append("-").append(biller.trim()).append("-").append(mmprefix.trim()).append("-").append(dosDate.trim()).append(".").append(fileType.trim());
        String nm = GeneralUtils.normalizePath(fName.toString());
        // Lowercasing covers the whole path, directory included, so a location containing capitals
        // names a different directory on a case-sensitive file system.
        nm = nm.toLowerCase();

        File file = new File(nm);
        // The delete happens on every call, so computing a name also clears any old output with
        // that name.
        if (file.exists()) {
            file.delete();
        }

        return nm;
    }

    /**
     * Entry point for SRCH: converts the client date and runs export. API and parse failures go
     * back as ERR:: without a CMD::DONE, while an IOException leaves to the container and reaches
     * onError.
     */
    private void search(String data) throws IOException {
        try {
            // SimpleDateFormat is lenient by default, so a month of 13 rolls over into January of
            // the next year instead of failing.
            Date date = sdf.parse(data);
            // The yyyy-MM-dd text is what the API query, the client messages and the file names
            // all use.
            String jdbcDate = jdbcfmt.format(date);

            try {
                // An APIException from a lookup not caught per record, such as the exam list
                // query, ends the search here with only its message sent.
                export(jdbcDate);
            } catch (APIException api) {
                sendError(api.getMessage());

            }
        } catch (ParseException pe) {
            sendError(pe.getMessage());
        }
    }

}
