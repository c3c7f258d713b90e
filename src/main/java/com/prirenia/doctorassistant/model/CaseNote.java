/*
 * Holds one note attached to a case, with its author, text, timestamps, read state and an optional
 * nested author name, as plain mutable fields read and written through accessors. A separate
 * constructor builds a marker entry whose note type is "date" and which carries only a creation
 * time. toString joins every field, including the nested user's own toString, for logging.
 */
package com.prirenia.doctorassistant.model;

public class CaseNote {
    /**
     * Note identifier, exposed through getCaseNoteID and setCaseNoteID rather than under its own
     * field name.
     */
    private long ID;
    private String noteType;
    private long userID;
    private String userType;
    private String body;
    private long caseID;
    /**
     * Timestamps are kept as strings exactly as supplied; nothing here parses or checks their
     * format.
     */
    private String createdAt;
    private String updatedAt;
    private CaseNoteUser user;
    private String displayText;
    private String readUnread;

    public CaseNote() {}

    public CaseNote(long ID, long userID, long caseID, String body) {
        this.ID = ID;
        this.userID = userID;
        this.caseID = caseID;
        this.body = body;
    }

    /**
     * Builds a date marker rather than a real note: only createdAt is set, noteType becomes
     * "date", the numeric ids stay 0 and body stays null.
     */
    public CaseNote(String createdAt) {
        this.createdAt = createdAt;
        noteType = "date";
    }

    public long getCaseNoteID() { return ID; }

    public void setCaseNoteID(long caseNoteId) { this.ID = caseNoteId; }

    public String getNoteType() {
        return this.noteType;
    }

    public void setNoteType(String noteType) {
        this.noteType = noteType;
    }

    public long getUserID() {
        return this.userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public String getUserType() {
        return this.userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getBody() {
        return this.body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getDateCreated() {
        return this.createdAt;
    }

    public void setDateCreated(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getDateUpdated() {
        return this.updatedAt;
    }

    public void setDateUpdated(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getCaseID() {
        return this.caseID;
    }

    public void setCaseID(long caseID) {
        this.caseID = caseID;
    }

    public CaseNoteUser getUser() {
        return user;
    }

    public void setUser(CaseNoteUser user) {
        this.user = user;
    }

    public String getDisplayText() {
        return displayText;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public String getReadUnread() {
        return readUnread;
    }

    public void setReadUnread(String readUnread) {
        this.readUnread = readUnread;
    }

    /**
     * Inner, non-static class, so creating one needs an enclosing CaseNote instance, as in
     * note.new CaseNoteUser("A", "B").
     */
    public class CaseNoteUser {
        private String firstName;
        private String lastName;

        public CaseNoteUser() {}

        public CaseNoteUser(String first_name, String last_name) {
            this.firstName = first_name;
            this.lastName = last_name;
        }

        public String getFirstName() {
            return firstName;
        }

        public void setFirstName(String first_name) {
            this.firstName = first_name;
        }

        public String getLastName() {
            return lastName;
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
        }

        @Override
        public String toString() {
            // getClass().getName() yields the binary name, so the output starts with the outer
            // class name joined to this one by a dollar sign.
            return this.getClass().getName() + " Object { first_name=" + getFirstName() + " last_name=" + getLastName() + "}";
        }
    }

    @Override
    public String toString() {
        // Null fields print as "null", and a missing user prints "user=null" instead of the nested
        // object text.
        return this.getClass().getName() + " Object { id=" + getCaseNoteID() + " note_type=" + getNoteType() + " user_id=" + getUserID() + " user_type=" +getUserType() +
                " body=" + getBody() + " created_at=" + getDateCreated() +
                " updated_at=" + getDateUpdated() + " case_id=" + getCaseID() + " display_text=" + getDisplayText() + " read_unread=" + getReadUnread() + " user=" + getUser();
    }

}
