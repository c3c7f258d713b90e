// Stand-in for the app's server (stubs/server): the one shared state behind every host name and
// the handler of each call. Seeded from seed.json; everything posted is kept in memory and comes
// back through the calls that read it. Field names and rules follow ../shared/API.md.
package com.prirenia.doctorassistant.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Keeps records as mutable Jackson ObjectNodes and numbers new patients, cases, check-ins, media
 * and notes from one nextId counter, which starts above all seeded patient, case, question-set and
 * note ids. Every handler is synchronized on this instance. All handlers but login, logout,
 * forgotPassword and caseNotes begin with requireUser, which maps auth_token to the user of an
 * unexpired Token. A user sees the patients in their visiblePatients set, which GET /patients/{id}
 * and patient creation grow, and those patients' cases. Most patient and case edits bump
 * last_version_id for /patients/changes, and photo-analysis sessions keyed by check-in sync token
 * supply check-in measurements.
 */
class ServerState {

    private static final String[] FORMS = {"patient_creation_form", "case_creation_form", "case_close_form"};
    /** User fields kept by the server that the session payload leaves out. */
    private static final String[] PRIVATE_USER_FIELDS = {"password", "patient_ids", "password_reset_requested_at"};

    private static class Token {
        final long userId;
        long expiresAt;

        Token(long userId) {
            this.userId = userId;
        }
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();
    private final JsonNode forms;
    private final int expiresIn;
    private final double calibrationCm;

    private final Map<Long, ObjectNode> users = new LinkedHashMap<>();
    private final Map<Long, Set<Long>> visiblePatients = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<Long, ObjectNode> patients = new LinkedHashMap<>();
    private final Map<Long, ObjectNode> cases = new LinkedHashMap<>();
    private final Map<Long, ObjectNode> questionSets = new LinkedHashMap<>();
    private final Map<Long, ObjectNode> checkins = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<ObjectNode> notes = new ArrayList<>();
    private final Map<String, ObjectNode> actionLogs = new LinkedHashMap<>();
    private final Set<String> formsReceived = new HashSet<>();
    private final Map<String, PhotoAnalysis.Session> analyses = new HashMap<>();
    private long nextId = 1;

    ServerState(Path seedFile) throws IOException {
        JsonNode seed = mapper.readTree(seedFile.toFile());
        forms = seed.path("forms");
        expiresIn = seed.path("expires_in").asInt(86400);
        calibrationCm = seed.path("calibration_sticker_diagonal_cm").asDouble();
        for (JsonNode user : seed.path("users")) {
            users.put(user.path("id").asLong(), (ObjectNode) user);
            Set<Long> visible = new HashSet<>();
            user.path("patient_ids").forEach(id -> visible.add(id.asLong()));
            visiblePatients.put(user.path("id").asLong(), visible);
        }
        load(seed.path("patients"), patients);
        load(seed.path("cases"), cases);
        // A patient user's cases start on the day the stand-in starts: their check-in days lie ahead.
        String today = apiDate(new Date());
        for (ObjectNode user : users.values()) {
            if (!"patient".equals(user.path("role").asText())) {
                continue;
            }
            for (ObjectNode kase : cases.values()) {
                if (visiblePatients.get(user.path("id").asLong()).contains(kase.path("patient_id").asLong())) {
                    kase.put("start_date", today);
                }
            }
        }
        load(seed.path("question_sets"), questionSets);
        for (JsonNode note : seed.path("case_notes")) {
            notes.add((ObjectNode) note);
            nextId = Math.max(nextId, note.path("id").asLong() + 1);
        }
    }

    private void load(JsonNode items, Map<Long, ObjectNode> into) {
        for (JsonNode item : items) {
            into.put(item.path("id").asLong(), (ObjectNode) item);
            nextId = Math.max(nextId, item.path("id").asLong() + 1);
        }
    }

    // ---------------------------------------------------------------- session

    /** POST /user/login: email and password (form, multipart or JSON) give a new session. */
    synchronized Response login(Request request, List<String> groups) {
        ObjectNode user = userByEmail(request.param("email"));
        if (user == null || !user.path("password").asText().equals(request.param("password"))) {
            throw new Response.Failure(401, "Invalid email or password");
        }
        String token = newToken();
        Token session = new Token(user.path("id").asLong());
        session.expiresAt = System.currentTimeMillis() + expiresIn * 1000L;
        tokens.put(token, session);
        return Response.json(200, sessionPayload(user, token));
    }

    /** GET /user/restore_session: the same token, its life extended, and the full payload. */
    synchronized Response restoreSession(Request request, List<String> groups) {
        ObjectNode user = requireUser(request);
        String token = request.param("auth_token");
        tokens.get(token).expiresAt = System.currentTimeMillis() + expiresIn * 1000L;
        return Response.json(200, sessionPayload(user, token));
    }

    /** POST /user/refresh_session: extends the token; answers {auth_token, expires_in}. */
    synchronized Response refreshSession(Request request, List<String> groups) {
        requireUser(request);
        String token = request.param("auth_token");
        tokens.get(token).expiresAt = System.currentTimeMillis() + expiresIn * 1000L;
        return Response.json(200, mapper.createObjectNode().put("auth_token", token).put("expires_in", expiresIn));
    }

    /** DELETE (or POST) /user/logout: the token stops working; 200 even when it already had. */
    synchronized Response logout(Request request, List<String> groups) {
        String token = request.param("auth_token");
        if (token != null) {
            tokens.remove(token);
        }
        return Response.json(200, mapper.createObjectNode().put("success", true));
    }

    /** POST /user/forgot_password: records a reset request for a known email. */
    synchronized Response forgotPassword(Request request, List<String> groups) {
        ObjectNode user = userByEmail(request.param("email"));
        if (user == null) {
            throw new Response.Failure(404, "No account with that email");
        }
        user.put("password_reset_requested_at", apiDate(new Date()));
        return Response.json(200, mapper.createObjectNode().put("success", true)
                .put("message", "Password reset instructions were sent to " + user.path("email").asText()));
    }

    /** POST /user/partial_update[.json]: alert_time and/or password; 201 as the app expects. */
    synchronized Response partialUpdate(Request request, List<String> groups) {
        ObjectNode user = requireUser(request);
        String alertTime = request.param("alert_time"), password = request.param("password");
        if (alertTime == null && password == null) {
            throw new Response.Failure(422, "Nothing to update");
        }
        if (alertTime != null) {
            user.put("alert_time", alertTime);
        }
        if (password != null) {
            user.put("password", password);
        }
        return Response.json(201, mapper.createObjectNode().put("success", true));
    }

    /**
     * POST /user/db_dump: the user's database file as multipart part db_dump, asked for by
     * debug_data_dump in the session payload. Kept (the last one per user) as a file the same
     * token can GET back at /db_dumps/{user id}/healodb.db.
     */
    synchronized Response dbDump(Request request, List<String> groups) {
        ObjectNode user = requireUser(request);
        Request.Part dump = request.lastPart("db_dump");
        if (dump == null || dump.data.length == 0) {
            throw new Response.Failure(422, "db_dump is required");
        }
        String url = "/db_dumps/" + user.path("id").asLong() + "/healodb.db";
        files.put(url, dump.data);
        return Response.json(200, mapper.createObjectNode().put("success", true).put("size", dump.data.length));
    }

    /**
     * POST /user/push_registration: registration_id, the push service's id for this install; the
     * user's pushes go to the last one sent. 200 as the app expects.
     */
    synchronized Response pushRegistration(Request request, List<String> groups) {
        ObjectNode user = requireUser(request);
        String registrationId = request.param("registration_id");
        if (registrationId == null || registrationId.isEmpty()) {
            throw new Response.Failure(422, "registration_id is required");
        }
        user.put("push_registration_id", registrationId);
        return Response.json(200, mapper.createObjectNode().put("success", true));
    }

    private ObjectNode sessionPayload(ObjectNode user, String token) {
        ObjectNode payload = user.deepCopy();
        payload.remove(List.of(PRIVATE_USER_FIELDS));
        for (String form : FORMS) {
            if (!payload.has(form)) {
                payload.set(form, forms.path(form));
            }
        }
        payload.put("auth_token", token);
        payload.put("expires_in", expiresIn);
        return payload;
    }

    private ObjectNode userByEmail(String email) {
        for (ObjectNode user : users.values()) {
            if (email != null && user.path("email").asText().equalsIgnoreCase(email.trim())) {
                return user;
            }
        }
        return null;
    }

    private ObjectNode requireUser(Request request) {
        Token token = tokens.get(request.param("auth_token"));
        if (token == null || token.expiresAt < System.currentTimeMillis()) {
            throw new Response.Failure(401, "Invalid or expired auth_token");
        }
        return users.get(token.userId);
    }

    private String newToken() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    // ---------------------------------------------------------------- patients and cases

    /**
     * POST /patients/changes: the user's patients and cases whose id is not in the request's id ->
     * version maps or whose version differs, patients first, at most batch_size; always the full
     * patient_ids and case_ids. The ETag is a hash of the body, so If-None-Match with it gives 304.
     */
    synchronized Response patientsChanges(Request request, List<String> groups) throws IOException {
        ObjectNode user = requireUser(request);
        JsonNode known = request.json();
        int batch = known.path("batch_size").asInt(200);
        ObjectNode out = mapper.createObjectNode();
        ArrayNode patientIds = out.putArray("patient_ids"), caseIds = out.putArray("case_ids");
        ArrayNode patientsOut = mapper.createArrayNode(), casesOut = mapper.createArrayNode();
        int changed = 0;
        for (ObjectNode patient : visiblePatients(user)) {
            patientIds.add(patient.path("id").asLong());
            if (!sameVersion(known.path("patients"), patient) && changed++ < batch) {
                patientsOut.add(patient);
            }
        }
        for (ObjectNode kase : visibleCases(user)) {
            caseIds.add(kase.path("id").asLong());
            if (!sameVersion(known.path("cases"), kase) && changed++ < batch) {
                casesOut.add(kase);
            }
        }
        out.put("more_changes_remaining", changed > batch);
        out.set("patients", patientsOut);
        out.set("cases", casesOut);
        String etag = "\"" + sha1(out.toString()) + "\"";
        if (etag.equals(request.header("If-None-Match"))) {
            return new Response(304, null, new byte[0]).header("ETag", etag);
        }
        return Response.json(200, out).header("ETag", etag);
    }

    private static boolean sameVersion(JsonNode versions, ObjectNode item) {
        JsonNode version = versions.get(item.path("id").asText());
        return version != null && version.asLong() == item.path("last_version_id").asLong();
    }

    /** GET /patients/search/{query}: patients whose name or MRN holds the query ('+' = space). */
    synchronized Response searchPatients(Request request, List<String> groups) {
        ObjectNode user = requireUser(request);
        String query = URLDecoder.decode(request.path.substring("/patients/search/".length()), StandardCharsets.UTF_8)
                .trim().toLowerCase(Locale.US);
        boolean patientRole = "patient".equals(user.path("role").asText());
        ArrayNode results = mapper.createArrayNode();
        for (ObjectNode patient : patientRole ? visiblePatients(user) : patients.values()) {
            String name = patient.path("first_name").asText() + " " + patient.path("last_name").asText();
            if (!query.isEmpty() && (name.toLowerCase(Locale.US).contains(query)
                    || patient.path("mrn").asText().toLowerCase(Locale.US).contains(query))) {
                results.addObject().put("id", patient.path("id").asLong())
                        .put("first_name", patient.path("first_name").asText())
                        .put("last_name", patient.path("last_name").asText())
                        .put("list_subtitle", patient.path("list_subtitle").asText());
            }
        }
        return Response.json(200, results);
    }

    /** GET /patients/{id}: one patient with its open cases; it joins the user's patients. */
    synchronized Response patient(Request request, List<String> groups) {
        ObjectNode user = requireUser(request);
        ObjectNode patient = resolvePatient(groups.get(0));
        if (patient == null) {
            throw new Response.Failure(404, "No patient " + groups.get(0));
        }
        visiblePatients.get(user.path("id").asLong()).add(patient.path("id").asLong());
        ObjectNode out = patient.deepCopy();
        ArrayNode patientCases = out.putArray("cases");
        for (ObjectNode kase : cases.values()) {
            if (kase.path("patient_id").asLong() == patient.path("id").asLong() && !closed(kase)) {
                patientCases.add(kase);
            }
        }
        return Response.json(200, out);
    }

    /** GET /case/{id or sync token}: one case, not wrapped. */
    synchronized Response oneCase(Request request, List<String> groups) {
        return Response.json(200, visibleCase(requireUser(request), groups.get(0)));
    }

    /** GET /case/{id}/mobile: the case's check-in history as an HTML page. */
    synchronized Response caseHistoryPage(Request request, List<String> groups) {
        ObjectNode kase = visibleCase(requireUser(request), groups.get(0));
        String token = request.param("auth_token");
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>History</title></head><body>");
        page.append("<h1>").append(escape(kase.path("title").asText())).append("</h1>");
        int shown = 0;
        for (ObjectNode checkin : checkins.values()) {
            if (checkin.path("case_id").asLong() != kase.path("id").asLong()) {
                continue;
            }
            shown++;
            page.append("<section><h2>").append(escape(checkin.path("date").asText())).append("</h2>");
            JsonNode m = checkin.path("measurements");
            if (m.isObject()) {
                page.append("<p>Length ").append(m.path("length").asDouble()).append(", width ")
                        .append(m.path("width").asDouble()).append(", surface area ")
                        .append(m.path("surface_area").asDouble()).append("</p>");
            }
            if (checkin.has("photo")) {
                page.append("<img style=\"max-width:100%\" src=\"/api/v3").append(checkin.path("photo").path("url_mobile").asText())
                        .append("?auth_token=").append(token).append("\">");
            }
            if (!checkin.path("comment").asText().isEmpty()) {
                page.append("<p>").append(escape(checkin.path("comment").asText())).append("</p>");
            }
            page.append("</section>");
        }
        if (shown == 0) {
            page.append("<p>No check-ins yet.</p>");
        }
        return Response.html(page.append("</body></html>").toString());
    }

    /** GET /question_set/{id}/form */
    synchronized Response questionSet(Request request, List<String> groups) {
        requireUser(request);
        ObjectNode set = questionSets.get(toLong(groups.get(0)));
        if (set == null) {
            throw new Response.Failure(404, "No question set " + groups.get(0));
        }
        return Response.json(200, set);
    }

    private List<ObjectNode> visiblePatients(ObjectNode user) {
        Set<Long> ids = visiblePatients.get(user.path("id").asLong());
        List<ObjectNode> out = new ArrayList<>();
        for (ObjectNode patient : patients.values()) {
            if (ids.contains(patient.path("id").asLong())) {
                out.add(patient);
            }
        }
        return out;
    }

    private List<ObjectNode> visibleCases(ObjectNode user) {
        Set<Long> ids = visiblePatients.get(user.path("id").asLong());
        List<ObjectNode> out = new ArrayList<>();
        for (ObjectNode kase : cases.values()) {
            if (ids.contains(kase.path("patient_id").asLong()) && !closed(kase)) {
                out.add(kase);
            }
        }
        return out;
    }

    private ObjectNode visibleCase(ObjectNode user, String reference) {
        ObjectNode kase = resolveCase(reference);
        if (kase == null || !visiblePatients.get(user.path("id").asLong()).contains(kase.path("patient_id").asLong())) {
            throw new Response.Failure(404, "No case " + reference);
        }
        return kase;
    }

    /** A server id, or the sync token the app created the record with offline. */
    private static ObjectNode resolve(Map<Long, ObjectNode> items, String reference) {
        if (reference == null || reference.isEmpty()) {
            return null;
        }
        ObjectNode byId = items.get(toLong(reference));
        if (byId != null) {
            return byId;
        }
        for (ObjectNode item : items.values()) {
            if (reference.equals(item.path("sync_token").asText())) {
                return item;
            }
        }
        return null;
    }

    private ObjectNode resolveCase(String reference) {
        return resolve(cases, reference);
    }

    private ObjectNode resolvePatient(String reference) {
        return resolve(patients, reference);
    }

    private static boolean closed(ObjectNode kase) {
        return "closed".equals(kase.path("status").asText());
    }

    private static void bump(ObjectNode item) {
        item.put("last_version_id", item.path("last_version_id").asLong() + 1);
        item.put("updated_at", apiDate(new Date()));
    }

    // ---------------------------------------------------------------- forms

    /**
     * POST /form, routed on the last "type" part. Queued forms (auth_token as a part) answer 201;
     * re-sending a form with the same type and non-zero sync_token changes nothing and answers 201.
     * The app's builder may repeat earlier forms' parts before this one's, so the last of each
     * part counts.
     */
    synchronized Response form(Request request, List<String> groups) throws IOException {
        ObjectNode user = requireUser(request);
        String type = String.valueOf(request.param("type"));
        String syncToken = request.param("sync_token");
        JsonNode data = mapper.readTree(String.valueOf(request.param("data")));
        if (data == null || !data.isObject()) {
            throw new Response.Failure(422, "data must be a JSON object");
        }
        switch (type) {
            case "PhotoAnalysisPhoto":
                return Response.json(201, analysePhoto(data, request.lastPart("files[][file]")));
            case "PhotoAnalysis":
                return Response.json(201, analysePhotos(data, request));
            case "PhotoAnalysisTracePoints":
                return Response.json(201, measure(data.path("checkin_sync_token").asText(), data.path("trace_points")));
            case "PhotoAnalysisCalibrationSticker":
                return Response.json(201, calibrate(data));
            default:
                break;
        }
        String key = type + ":" + syncToken;
        if (syncToken != null && !"0".equals(syncToken) && formsReceived.contains(key)) {
            return Response.json(201, mapper.createObjectNode().put("duplicate", true));
        }
        ObjectNode created;
        switch (type) {
            case "PatientCreation":
                created = createPatient(user, syncToken, (ObjectNode) data);
                break;
            case "CaseCreation":
                created = createCase(user, syncToken, (ObjectNode) data);
                break;
            case "CaseEdit":
                created = editCase((ObjectNode) data);
                break;
            case "CaseClose":
                created = caseFor(data);
                created.put("status", "closed");
                created.put("end_date", apiDate(new Date()));
                created.put("close_data_serialized", without(data, "case_id").toString());
                bump(created);
                break;
            case "RemindersScheduled":
                created = caseFor(data);
                created.put("reminders_scheduled_at", apiDate(new Date()));
                break;
            case "Signature":
                created = resolvePatient(text(data, "patient_id"));
                if (created == null) {
                    throw new Response.Failure(404, "No patient " + text(data, "patient_id"));
                }
                created.put("signature_status", text(data, "signature_status"));
                for (String field : new String[]{"consent_html", "signature_points"}) {
                    if (data.has(field)) {
                        created.put(field, text(data, field));
                    }
                }
                bump(created);
                break;
            default:
                throw new Response.Failure(422, "Unknown form type " + type);
        }
        formsReceived.add(key);
        return Response.json(201, mapper.createObjectNode().put("id", created.path("id").asLong()));
    }

    private ObjectNode createPatient(ObjectNode user, String syncToken, ObjectNode data) {
        ObjectNode patient = mapper.createObjectNode();
        long id = nextId++;
        patient.put("id", id);
        patient.put("sync_token", syncToken == null || "0".equals(syncToken) ? "server-" + id : syncToken);
        String mrn = text(data, "mrn"), dob = isoDob(text(data, "dob"));
        patient.put("first_name", text(data, "first_name"));
        patient.put("last_name", text(data, "last_name"));
        patient.put("mrn", mrn);
        patient.put("dob", dob);
        patient.put("description", text(data, "description"));
        List<String> subtitle = new ArrayList<>();
        if (!mrn.isEmpty()) {
            subtitle.add("MRN " + mrn);
        }
        if (!dob.isEmpty()) {
            subtitle.add("DOB " + dob);
        }
        patient.put("list_subtitle", String.join(", ", subtitle));
        patient.put("group_name", text(data, "group_name"));
        patient.put("signature_status", "incomplete");
        patient.put("data_serialized", data.toString());
        patient.put("last_version_id", 1);
        patients.put(id, patient);
        visiblePatients.get(user.path("id").asLong()).add(id);
        return patient;
    }

    private ObjectNode createCase(ObjectNode user, String syncToken, ObjectNode data) {
        ObjectNode patient = resolvePatient(text(data, "patient_id"));
        if (patient == null) {
            throw new Response.Failure(404, "No patient " + text(data, "patient_id"));
        }
        String now = apiDate(new Date());
        ObjectNode kase = mapper.createObjectNode();
        long id = nextId++;
        kase.put("id", id);
        kase.put("sync_token", syncToken == null || "0".equals(syncToken) ? "server-" + id : syncToken);
        kase.put("patient_id", patient.path("id").asLong());
        kase.put("title", data.has("name") ? text(data, "name") : "Case");
        kase.put("sub_title", text(data, "location"));
        kase.put("status", "active");
        kase.put("status_text", "Start Visit");
        kase.put("initial_status_text", "Start First Visit");
        long firstSet = user.path("question_set_ids").path(0).asLong(-1);
        kase.put("question_set_id", data.has("question_set_id") ? toLong(text(data, "question_set_id")) : firstSet);
        kase.put("start_date", now);
        kase.putNull("end_date");
        kase.put("created_at", now);
        kase.put("updated_at", now);
        kase.putNull("first_checkin_date");
        kase.putNull("last_checkin_date");
        kase.put("procedure_date", "");
        kase.putArray("checkin_schedule");
        kase.put("checkin_schedule_description", "");
        kase.put("alert_interval_seconds", 31557600);
        kase.put("checkin_count", 0);
        kase.put("photo_count", 0);
        kase.put("alerts", false);
        kase.put("ask_initial_questions", true);
        kase.put("mobile_gallery_enabled", true);
        kase.put("data_serialized", without(data, "patient_id").toString());
        kase.put("last_checkin_responses_serialized", "");
        kase.put("last_version_id", 1);
        cases.put(id, kase);
        return kase;
    }

    private ObjectNode editCase(ObjectNode data) throws IOException {
        ObjectNode kase = caseFor(data);
        JsonNode old = mapper.readTree(kase.path("data_serialized").asText("{}"));
        ObjectNode merged = old != null && old.isObject() ? (ObjectNode) old : mapper.createObjectNode();
        merged.setAll(without(data, "case_id"));
        if (data.has("name")) {
            kase.put("title", text(data, "name"));
        }
        if (data.has("location")) {
            kase.put("sub_title", text(data, "location"));
        }
        if (data.has("question_set_id")) {
            kase.put("question_set_id", toLong(text(data, "question_set_id")));
        }
        kase.put("data_serialized", merged.toString());
        bump(kase);
        return kase;
    }

    private ObjectNode caseFor(JsonNode data) {
        ObjectNode kase = resolveCase(text(data, "case_id"));
        if (kase == null) {
            throw new Response.Failure(404, "No case " + text(data, "case_id"));
        }
        return kase;
    }

    /** "Jan 5, 1970" (how the app sends a typed date) as 1970-01-05; other text stays as it is. */
    private static String isoDob(String typed) {
        for (String pattern : new String[]{"MMM d, yyyy", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat in = new SimpleDateFormat(pattern, Locale.US);
                in.setLenient(false);
                return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(in.parse(typed));
            } catch (ParseException e) {
                // try the next layout
            }
        }
        return typed;
    }

    // ---------------------------------------------------------------- photo analysis

    private PhotoAnalysis.Session analysis(String checkinSyncToken) {
        return analyses.computeIfAbsent(checkinSyncToken, token -> new PhotoAnalysis.Session());
    }

    /**
     * PhotoAnalysisPhoto: keeps the frame; for white-circle calibration, looks for the sticker in
     * the primary photo, whose pixels the trace points are in (the other frames come from the
     * preview at its own size).
     */
    private ObjectNode analysePhoto(JsonNode data, Request.Part file) {
        PhotoAnalysis.Session session = analysis(data.path("checkin_sync_token").asText());
        BufferedImage image = file == null ? null : PhotoAnalysis.decode(file.data);
        if (image == null) {
            return mapper.createObjectNode().put("success", false).put("error", "No readable image in files[][file]");
        }
        session.frames++;
        ObjectNode out = mapper.createObjectNode().put("success", true);
        ObjectNode result = out.putObject("result");
        if ("white_circle".equals(data.path("calibration_type").asText()) && data.path("is_primary_photo").asBoolean()) {
            ObjectNode sticker = PhotoAnalysis.findSticker(image);
            if (sticker.path("found").asBoolean() && session.calibrationPixels == null) {
                session.calibrationPixels = sticker.path("diagonal_length").asDouble();
            }
            result.set("sticker", sticker);
        }
        return out;
    }

    /** PhotoAnalysis: frames and trace points in one request; calibrates from the frames. */
    private ObjectNode analysePhotos(JsonNode data, Request request) {
        PhotoAnalysis.Session session = analysis(data.path("checkin_id").asText());
        for (Request.Part part : request.parts) {
            BufferedImage image = part.name.equals("files[][file]") ? PhotoAnalysis.decode(part.data) : null;
            if (image != null) {
                session.frames++;
                ObjectNode sticker = PhotoAnalysis.findSticker(image);
                if (session.calibrationPixels == null && sticker.path("found").asBoolean()) {
                    session.calibrationPixels = sticker.path("diagonal_length").asDouble();
                }
            }
        }
        return measure(data.path("checkin_id").asText(), data.path("trace_points"));
    }

    /** PhotoAnalysisTracePoints: statistics of the traced outline, kept for the check-in. */
    private ObjectNode measure(String checkinSyncToken, JsonNode tracePoints) {
        ObjectNode out = mapper.createObjectNode();
        ObjectNode result = out.putObject("result");
        if (!tracePoints.isArray() || tracePoints.size() < 3) {
            result.put("error", "trace_points needs at least 3 points");
            return out;
        }
        PhotoAnalysis.Session session = analysis(checkinSyncToken);
        session.statistics = PhotoAnalysis.statistics(PhotoAnalysis.points(tracePoints), session.calibrationPixels, calibrationCm);
        result.putObject("measurements").set("statistics", session.statistics);
        return out;
    }

    /** PhotoAnalysisCalibrationSticker: the app found the sticker itself; keep its size. */
    private ObjectNode calibrate(JsonNode data) {
        PhotoAnalysis.Session session = analysis(data.path("checkin_sync_token").asText());
        session.calibrationPixels = PhotoAnalysis.diagonal(data.path("corners"));
        ObjectNode out = mapper.createObjectNode();
        out.putObject("result").put("diagonal_length", session.calibrationPixels);
        return out;
    }

    /** POST /photo_analysis/{checkin sync token}/cancel: forgets that smart photo. */
    synchronized Response cancelPhotoAnalysis(Request request, List<String> groups) {
        requireUser(request);
        analyses.remove(groups.get(0));
        return Response.json(200, mapper.createObjectNode().put("success", true));
    }

    // ---------------------------------------------------------------- check-ins

    /**
     * POST /checkin: stores the check-in, its photo and supporting photos under a new id, attaches
     * measurements computed for its sync token, and updates the case. 201; a re-sent sync token
     * changes nothing and still answers 201.
     */
    synchronized Response checkin(Request request, List<String> groups) throws IOException {
        requireUser(request);
        String syncToken = request.param("sync_token");
        if (syncToken == null || syncToken.isEmpty()) {
            throw new Response.Failure(422, "sync_token is required");
        }
        for (ObjectNode existing : checkins.values()) {
            if (syncToken.equals(existing.path("sync_token").asText())) {
                return Response.json(201, mapper.createObjectNode().put("id", existing.path("id").asLong()));
            }
        }
        ObjectNode kase = resolveCase(request.param("case_id"));
        if (kase == null) {
            throw new Response.Failure(404, "No case " + request.param("case_id"));
        }
        long id = nextId++;
        ObjectNode checkin = mapper.createObjectNode();
        checkin.put("id", id);
        checkin.put("sync_token", syncToken);
        checkin.put("case_id", kase.path("id").asLong());
        checkin.put("date", apiDate(clientDate(request.param("date"))));
        checkin.put("version_id", 1);
        for (String field : new String[]{"comment", "answers", "trace_points"}) {
            if (request.param(field) != null) {
                checkin.put(field, request.param(field));
            }
        }
        JsonNode formResponse = parseOrNull(request.param("form_response"));
        if (formResponse != null) {
            checkin.set("form_response", formResponse);
        }
        for (String flag : new String[]{"is_deferred", "is_mirrored", "photo_skipped", "image_failed"}) {
            checkin.put(flag, "true".equals(request.param(flag)));
        }
        PhotoAnalysis.Session analysis = analyses.get(syncToken);
        if (analysis != null && analysis.statistics != null) {
            checkin.putObject("measurements")
                    .put("length", analysis.statistics.path("length").asDouble())
                    .put("width", analysis.statistics.path("width").asDouble())
                    .put("depth", 0.0)
                    .put("surface_area", analysis.statistics.path("surface_area").asDouble());
        }
        int photos = 0;
        Request.Part photo = request.lastPart("photo");
        if (photo != null) {
            photos++;
            String name = fileName(request.param("photo_filename") != null ? request.param("photo_filename") : photo.filename, "photo.jpg");
            String url = "/checkins/" + id + "/photo/" + name;
            files.put(url, photo.data);
            ObjectNode photoOut = checkin.putObject("photo");
            photoOut.put("url_mobile", url);
            photoOut.put("description", request.param("photo_description") == null ? "" : request.param("photo_description"));
            JsonNode annotations = parseOrNull(request.param("annotations"));
            if (annotations != null && annotations.isArray()) {
                photoOut.set("annotations", annotations);
                int[] size = PhotoAnalysis.size(photo.data);
                photoOut.putObject("annotation_reference_dimensions")
                        .put("width", size == null ? 0 : size[0]).put("height", size == null ? 0 : size[1]);
            }
        }
        ArrayNode media = checkin.putArray("media");
        ObjectNode item = null;
        for (Request.Part part : request.parts) {
            if (!part.name.startsWith("supporting_photos[][")) {
                continue;
            }
            String field = part.name.substring("supporting_photos[][".length(), part.name.length() - 1);
            if (field.equals("file")) {
                photos++;
                long mediaId = nextId++;
                String url = "/media/" + mediaId + "/" + fileName(part.filename, "supporting_image.jpg");
                files.put(url, part.data);
                item = media.addObject().put("id", mediaId).put("url", url).put("is_primary", false).put("type", "Media::Photo");
            } else if (item != null && !field.equals("type") && !field.equals("checkin_sync_token")) {
                item.put(field, part.text());
            }
        }
        checkins.put(id, checkin);

        kase.put("checkin_count", kase.path("checkin_count").asInt() + 1);
        kase.put("photo_count", kase.path("photo_count").asInt() + photos);
        Date date = clientDate(request.param("date"));
        if (parseApiDate(kase.path("first_checkin_date").asText()) == null) {
            kase.put("first_checkin_date", apiDate(date));
        }
        Date last = parseApiDate(kase.path("last_checkin_date").asText());
        if (last == null || !last.after(date)) {
            kase.put("last_checkin_date", apiDate(date));
            kase.put("last_checkin_responses_serialized", lastResponses(kase, formResponse, id));
        }
        bump(kase);
        return Response.json(201, mapper.createObjectNode().put("id", id));
    }

    /**
     * {"<field identifier>": ["answer name or typed text", ...], ..., "checkin_id": id}: how the
     * app pre-fills the next check-in. checkin_id goes last, as the app strips it with a pattern
     * that expects a comma before it.
     */
    private String lastResponses(ObjectNode kase, JsonNode formResponse, long checkinId) {
        ObjectNode out = mapper.createObjectNode();
        JsonNode fields = questionSets.containsKey(kase.path("question_set_id").asLong())
                ? questionSets.get(kase.path("question_set_id").asLong()).path("form") : mapper.createArrayNode();
        if (formResponse != null && formResponse.isObject()) {
            for (Iterator<Map.Entry<String, JsonNode>> it = formResponse.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> response = it.next();
                JsonNode field = mapper.createObjectNode();
                for (JsonNode candidate : fields) {
                    if (response.getKey().equals(candidate.path("key").asText())) {
                        field = candidate;
                    }
                }
                ArrayNode values = out.putArray(field.path("identifier").asText(response.getKey()));
                for (JsonNode component : response.getValue()) {
                    String value = component.path("body").asText();
                    for (JsonNode answer : field.path("answers")) {
                        if (answer.path("answerId").asText().equals(component.path("id").asText())) {
                            value = answer.path("name").asText();
                        }
                    }
                    values.add(value);
                }
            }
        }
        out.put("checkin_id", checkinId);
        return out.toString();
    }

    /**
     * POST /checkins/changes: for the requested cases (ids or sync tokens) the check-ins whose id
     * the app does not list (or lists with another non-zero version), at most batch_size, and the
     * full checkin_ids.
     */
    synchronized Response checkinsChanges(Request request, List<String> groups) throws IOException {
        ObjectNode user = requireUser(request);
        JsonNode known = request.json();
        int batch = known.path("batch_size").asInt(1000);
        Set<Long> caseIds = new HashSet<>();
        for (JsonNode reference : known.path("cases")) {
            ObjectNode kase = resolveCase(reference.asText());
            if (kase != null && visiblePatients.get(user.path("id").asLong()).contains(kase.path("patient_id").asLong())) {
                caseIds.add(kase.path("id").asLong());
            }
        }
        ObjectNode out = mapper.createObjectNode();
        ArrayNode ids = out.putArray("checkin_ids");
        List<ObjectNode> changed = new ArrayList<>();
        for (ObjectNode checkin : checkins.values()) {
            if (!caseIds.contains(checkin.path("case_id").asLong())) {
                continue;
            }
            ids.add(checkin.path("id").asLong());
            JsonNode version = known.path("checkins").get(checkin.path("id").asText());
            if (version == null || (version.asLong() != 0 && version.asLong() != checkin.path("version_id").asLong())) {
                changed.add(checkin);
            }
        }
        List<ObjectNode> page = changed.subList(0, Math.min(batch, changed.size()));
        out.put("more_changes_remaining", changed.size() > batch);
        out.put("count", page.size());
        out.putArray("checkins").addAll(page);
        return Response.json(200, out);
    }

    /** GET of a photo_url / media url handed out above; honours "Range: bytes=N-". */
    synchronized Response file(Request request, List<String> groups) {
        requireUser(request);
        byte[] data = files.get(request.path);
        if (data == null) {
            throw new Response.Failure(404, "No file " + request.path);
        }
        String range = request.header("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            int from = Math.min(data.length, Integer.parseInt(range.substring(6, range.length() - 1)));
            byte[] rest = java.util.Arrays.copyOfRange(data, from, data.length);
            return new Response(206, "image/jpeg", rest)
                    .header("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        return new Response(200, "image/jpeg", data);
    }

    // ---------------------------------------------------------------- case notes and action logs

    /** GET /case_notes/{case}[/{last note id}]: a JSON array, [] for a case it does not know. */
    synchronized Response caseNotes(Request request, List<String> groups) {
        ArrayNode out = mapper.createArrayNode();
        Token token = tokens.get(request.param("auth_token"));
        if (token == null || token.expiresAt < System.currentTimeMillis()) {
            // the notes screen parses any body as notes, so even this answer is an array
            return Response.json(401, out);
        }
        ObjectNode kase = resolveCase(groups.get(0));
        long after = groups.get(1) == null ? 0 : toLong(groups.get(1));
        for (ObjectNode note : notes) {
            if (kase != null && note.path("case_id").asLong() == kase.path("id").asLong() && note.path("id").asLong() > after) {
                out.add(note);
            }
        }
        return Response.json(200, out);
    }

    /** POST /case_note/{case}/message: body (form field) becomes a note by the token's user; 201. */
    synchronized Response sendCaseNote(Request request, List<String> groups) {
        ObjectNode user = requireUser(request);
        ObjectNode kase = resolveCase(groups.get(0));
        String body = request.param("body");
        if (kase == null) {
            throw new Response.Failure(404, "No case " + groups.get(0));
        }
        if (body == null || body.trim().isEmpty()) {
            throw new Response.Failure(422, "body is required");
        }
        String now = apiDate(new Date());
        ObjectNode note = mapper.createObjectNode();
        note.put("id", nextId++);
        note.put("case_id", kase.path("id").asLong());
        note.put("note_type", "message");
        note.put("user_id", user.path("id").asLong());
        note.put("user_type", user.path("role").asText());
        note.put("body", body);
        note.put("display_text", body);
        note.put("created_at", now);
        note.put("updated_at", now);
        note.putObject("user").put("first_name", user.path("first_name").asText()).put("last_name", user.path("last_name").asText());
        notes.add(note);
        return Response.json(201, note);
    }

    /** POST /action_logs: kept once per sync_token; 201. */
    synchronized Response actionLog(Request request, List<String> groups) {
        ObjectNode user = requireUser(request);
        String syncToken = request.param("sync_token"), event = request.param("event");
        if (syncToken == null || event == null) {
            throw new Response.Failure(422, "sync_token and event are required");
        }
        if (!actionLogs.containsKey(syncToken)) {
            ObjectNode log = mapper.createObjectNode().put("user_id", user.path("id").asLong());
            for (String field : new String[]{"sync_token", "event", "object_type", "object_id", "data", "date"}) {
                if (request.param(field) != null) {
                    log.put(field, request.param(field));
                }
            }
            actionLogs.put(syncToken, log);
        }
        return Response.json(201, mapper.createObjectNode().put("sync_token", syncToken));
    }

    // ---------------------------------------------------------------- helpers

    /** Dates as the app parses them: yyyy-MM-dd'T'HH:mm:ss.SSS+0000 (UTC). */
    static String apiDate(Date date) {
        return utc("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(date);
    }

    private static Date parseApiDate(String text) {
        try {
            return utc("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The app sends yyyy-MM-dd HH:mm:ss+0000; anything else counts as now. */
    private static Date clientDate(String text) {
        try {
            return utc("yyyy-MM-dd HH:mm:ssZ").parse(String.valueOf(text));
        } catch (ParseException e) {
            return new Date();
        }
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private JsonNode parseOrNull(String text) {
        try {
            return text == null ? null : mapper.readTree(text);
        } catch (IOException e) {
            return null;
        }
    }

    private static String text(JsonNode data, String key) {
        JsonNode value = data.path(key);
        return value.isValueNode() && !value.isNull() ? value.asText() : "";
    }

    private static ObjectNode without(JsonNode data, String key) {
        ObjectNode copy = ((ObjectNode) data).deepCopy();
        copy.remove(key);
        return copy;
    }

    private static long toLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return -1;
        }
    }

    /** Last path segment, only letters, digits, '.', '-' and '_'. */
    private static String fileName(String name, String fallback) {
        String last = name == null ? "" : name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return last.isEmpty() || last.startsWith(".") ? fallback : last;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
