/*
 * Stand-in for the API server that RestfulController calls, which can't be had here. It answers
 * each message from a JSON data file, in the client's protocol: form-encoded pairs in, a
 * Java-serialized APIResponse out, and an error as a serialized APIException with status 400.
 * Sign-in is a plain check of the listed users, with no sessions.
 *
 * Run: mvn compile exec:java -Dexec.args="stubs/sample-data.json 8089"
 */
package medimatrix.api.server;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.mm2.common.base.beans.DateValue;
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
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.transfer.mmapi.MMApiResponseBean;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import medimatrix.api.webgateway.APIException;
import medimatrix.api.webgateway.APIResponse;

public class ApiServer {

    /** The data file: the records, and the joins that the beans don't hold. */
    static class Data {
        List<User> users = new ArrayList<>();
        ProviderBean provider = new ProviderBean();
        List<Patients> patients = new ArrayList<>();
        Map<Long, FacilityBean> facilities = new HashMap<>();
        Map<Long, ReferringBean> referring = new HashMap<>();
        Map<Long, List<ResponsiblePartyBean>> responsibleParties = new HashMap<>();
        /** By patient, then by payer responsibility code P, S or T. */
        Map<Long, Map<String, InsurancePayerSubscriberBean>> insurances = new HashMap<>();
        List<ExamEntry> exams = new ArrayList<>();
    }

    static class User {
        String user;
        String password;
        String pin;
    }

    static class ExamEntry {
        Exams exam;
        long fkPatient;
        long fkFacility;
        long fkRadiologyGroup;
        String serviceDate;
        ArrayList<ExamCPTOrderParts> orders = new ArrayList<>();
        ArrayList<PatientReportsBean> reports = new ArrayList<>();
    }

    private final Data data;

    private ApiServer(Data data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args[0], Integer.parseInt(args[1]));
        System.out.println("API server stand-in listening on " + server.getAddress());
    }

    /**
     * Port 0 takes a free port; the server's address tells which.
     */
    public static HttpServer start(String dataFile, int port) throws IOException {
        Data data;
        try (Reader in = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            data = new GsonBuilder()
                    .registerTypeAdapter(DateValue.class, (JsonDeserializer<DateValue>) (json, type, ctx) -> new DateValue(json.getAsString()))
                    .create().fromJson(in, Data.class);
        }
        ApiServer api = new ApiServer(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", api::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] nv = pair.split("=", 2);
            params.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8), nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
        }

        Object reply;
        int status = 200;
        try {
            reply = new APIResponse(answer(params));
        } catch (APIException ex) {
            reply = ex;
            status = 400;
        } catch (RuntimeException ex) {
            reply = new APIException("Bad request " + params.get("msg_id") + ": " + ex);
            status = 400;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(reply);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/x-java-serialized-object");
        exchange.sendResponseHeaders(status, bytes.size());
        try (OutputStream out = exchange.getResponseBody()) {
            bytes.writeTo(out);
        }
    }

    private Object answer(Map<String, String> params) throws APIException {
        if (!"javaobject_v2".equals(params.get("format"))) {
            throw new APIException("Unsupported format " + params.get("format"));
        }
        String msgId = params.get("msg_id");
        switch (String.valueOf(msgId)) {
            case "api_login":
                for (User user : data.users) {
                    if (user.user.equals(params.get("user")) && user.password.equals(params.get("password"))
                            && user.pin.equals(params.get("pin"))) {
                        return new MMApiResponseBean("User " + user.user + " logged in");
                    }
                }
                throw new APIException("Invalid user name, password or pin");
            case "api_logout":
                return new MMApiResponseBean("Logged out");
            case "api_ping":
                return new MMApiResponseBean("API server is up");
            case "api_exams_with_reports_patient_date_range_group":
                return search(LocalDate.parse(params.get("startDate")), LocalDate.parse(params.get("endDate")),
                        Long.parseLong(params.get("fkRadiologyGroup")));
            case "api_patient_id":
                return patient(params.get("pkPatient"));
            case "api_exam_id":
                return exam(params.get("pkExam")).exam;
            case "api_facility_id":
                return found(data.facilities.get(Long.parseLong(params.get("pkFacility"))), "facility", params.get("pkFacility"));
            case "api_referring_id":
                return found(data.referring.get(Long.parseLong(params.get("pkReferringPhysician"))), "referring physician",
                        params.get("pkReferringPhysician"));
            case "api_provider":
                return data.provider;
            case "api_patient_insurance":
                return data.insurances.getOrDefault(patient(params.get("pkPatient")).getPkPatient(), new HashMap<>())
                        .getOrDefault(params.get("PayerResponsibilityCode"), new InsurancePayerSubscriberBean());
            case "api_patient_insurance_responsible_party":
                return new ArrayList<>(data.responsibleParties.getOrDefault(patient(params.get("pkPatient")).getPkPatient(), new ArrayList<>()));
            case "api_exam_order_list":
                return exam(params.get("pkExam")).orders;
            case "api_patient_reports_exam_id":
                return exam(params.get("fkExam")).reports;
            default:
                throw new APIException("Unknown msg_id " + msgId);
        }
    }

    /**
     * The exams of the group in the date range that have at least one report.
     */
    private ArrayList<PatientDateSearchBean> search(LocalDate start, LocalDate end, long group) throws APIException {
        ArrayList<PatientDateSearchBean> found = new ArrayList<>();
        for (ExamEntry entry : data.exams) {
            LocalDate date = LocalDate.parse(entry.serviceDate);
            if (entry.fkRadiologyGroup == group && !date.isBefore(start) && !date.isAfter(end) && !entry.reports.isEmpty()) {
                Patients patient = patient(String.valueOf(entry.fkPatient));
                found.add(new PatientDateSearchBean(entry.exam.getPkExam(), entry.fkPatient, entry.fkFacility,
                        patient.getLastName(), patient.getFirstName(), new DateValue(entry.serviceDate)));
            }
        }
        return found;
    }

    private Patients patient(String pkPatient) throws APIException {
        for (Patients patient : data.patients) {
            if (String.valueOf(patient.getPkPatient()).equals(pkPatient)) {
                return patient;
            }
        }
        throw new APIException("No patient with id " + pkPatient);
    }

    private ExamEntry exam(String pkExam) throws APIException {
        for (ExamEntry entry : data.exams) {
            if (String.valueOf(entry.exam.getPkExam()).equals(pkExam)) {
                return entry;
            }
        }
        throw new APIException("No exam with id " + pkExam);
    }

    private static <T> T found(T record, String kind, String id) throws APIException {
        if (record == null) {
            throw new APIException("No " + kind + " with id " + id);
        }
        return record;
    }
}
