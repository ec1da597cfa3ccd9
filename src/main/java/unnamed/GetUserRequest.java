/*
 * Holds the four optional string fields of a user lookup request and moves them through a Codec as
 * tagged records. write emits a descriptor and a string for each non-null field and then a field
 * stop. read consumes records until one of type 0, storing strings whose id and type match and
 * skipping every other record with FieldSkipper. A field counts as present exactly when it is
 * non-null, and equals, write and toString all rely on that test. Only password and uid have
 * setters; name and fbId are filled in only by read.
 */
package unnamed;

public final class GetUserRequest implements Message {
    private String password;
    private String uid;
    private String name;
    private String fbId;

    private static final StructHeader STRUCT_DESC = new StructHeader("GetUserRequest");

    /**
     * Each descriptor pairs a wire name with type code 11 and a field id from 1 to 4; read accepts
     * a string only when an incoming record carries the same id together with type 11.
     */
    private static final FieldDesc PASSWORD_DESC = new FieldDesc("password", (byte)11, (short)1);
    private static final FieldDesc UID_DESC = new FieldDesc("uid", (byte)11, (short)2);
    private static final FieldDesc NAME_DESC = new FieldDesc("name", (byte)11, (short)3);
    private static final FieldDesc FB_ID_DESC = new FieldDesc("fb_id", (byte)11, (short)4);

    /**
     * Returns this so calls can be chained; passing null clears the field, and write then leaves
     * it out.
     */
    public final GetUserRequest setPassword(final String password) {
        this.password = password;
        return this;
    }

    private boolean hasPassword() {
        return this.password != null;
    }

    public final GetUserRequest setUid(final String uid) {
        this.uid = uid;
        return this;
    }

    private boolean hasUid() {
        return this.uid != null;
    }

    private boolean hasName() {
        return this.name != null;
    }

    private boolean hasFbId() {
        return this.fbId != null;
    }

    /**
     * Two requests are equal when, for each field, both values are null or both are non-null and
     * equal by String.equals. For example, a password of "x" on one side and null on the other
     * returns false at the one-sided check, before the strings are compared.
     */
    public final boolean equals(final Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof GetUserRequest) {
            GetUserRequest getUserRequest = (GetUserRequest)o;
            final GetUserRequest getUserRequest2 = this;
            if (getUserRequest == null) {
                return false;
            }
            final boolean hasPassword = getUserRequest2.hasPassword();
            final boolean hasPassword2 = getUserRequest.hasPassword();
            if (hasPassword || hasPassword2) {
                if (!hasPassword || !hasPassword2) {
                    return false;
                }
                if (!getUserRequest2.password.equals(getUserRequest.password)) {
                    return false;
                }
            }
            final boolean hasUid = getUserRequest2.hasUid();
            final boolean hasUid2 = getUserRequest.hasUid();
            if (hasUid || hasUid2) {
                if (!hasUid || !hasUid2) {
                    return false;
                }
                if (!getUserRequest2.uid.equals(getUserRequest.uid)) {
                    return false;
                }
            }
            final boolean hasName = getUserRequest2.hasName();
            final boolean hasName2 = getUserRequest.hasName();
            if (hasName || hasName2) {
                if (!hasName || !hasName2) {
                    return false;
                }
                if (!getUserRequest2.name.equals(getUserRequest.name)) {
                    return false;
                }
            }
            final boolean hasFbId = getUserRequest2.hasFbId();
            final boolean hasFbId2 = getUserRequest.hasFbId();
            if (hasFbId || hasFbId2) {
                if (!hasFbId || !hasFbId2) {
                    return false;
                }
                if (!getUserRequest2.fbId.equals(getUserRequest.fbId)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * A constant value keeps hashCode consistent with equals, because equal requests always hash
     * alike, but it puts every instance in the same hash bucket.
     */
    public final int hashCode() {
        return 0;
    }

    /**
     * Expects the codec to be positioned at a struct header. A field that does not appear in the
     * stream keeps whatever value it had before, so reading into a reused object can mix old and
     * new values.
     */
    public final void read(final Codec codec) throws ConfigException {
        codec.readStructHeader();
        while (true) {
            final FieldDesc record;
            if ((record = codec.readRecord()).type == 0) {
                break;
            }
            // Unknown ids, and known ids carrying any type other than 11, are passed to
            // FieldSkipper.skip so the codec moves past their payload and the next readRecord
            // starts at a record boundary.
            switch (record.fieldId) {
                case 1: {
                    if (record.type == 11) {
                        this.password = codec.readString();
                        continue;
                    }
                    FieldSkipper.skip(codec, record.type);
                    continue;
                }
                case 2: {
                    if (record.type == 11) {
                        this.uid = codec.readString();
                        continue;
                    }
                    FieldSkipper.skip(codec, record.type);
                    continue;
                }
                case 3: {
                    if (record.type == 11) {
                        this.name = codec.readString();
                        continue;
                    }
                    FieldSkipper.skip(codec, record.type);
                    continue;
                }
                case 4: {
                    if (record.type == 11) {
                        this.fbId = codec.readString();
                        continue;
                    }
                    FieldSkipper.skip(codec, record.type);
                    continue;
                }
                default: {
                    FieldSkipper.skip(codec, record.type);
                    continue;
                }
            }
        }
    }

    /**
     * Fields go out in id order, 1 to 4, and null fields are left out entirely. writeFieldStop
     * closes the list of records.
     */
    public final void write(final Codec codec) throws ConfigException {
        if (this.password != null && this.hasPassword()) {
            codec.writeRecord(GetUserRequest.PASSWORD_DESC);
            codec.writeString(this.password);
        }
        if (this.uid != null && this.hasUid()) {
            codec.writeRecord(GetUserRequest.UID_DESC);
            codec.writeString(this.uid);
        }
        if (this.name != null && this.hasName()) {
            codec.writeRecord(GetUserRequest.NAME_DESC);
            codec.writeString(this.name);
        }
        if (this.fbId != null && this.hasFbId()) {
            codec.writeRecord(GetUserRequest.FB_ID_DESC);
            codec.writeString(this.fbId);
        }
        codec.writeFieldStop();
    }

    /**
     * Lists only the non-null fields under their wire names, separated by ", "; b stays true until
     * the first field is printed, so the first field gets no leading separator. For example, uid
     * "7" and name "a" give "GetUserRequest(uid:7, name:a)".
     */
    public final String toString() {
        final StringBuffer sb = new StringBuffer("GetUserRequest(");
        boolean b = true;
        if (this.hasPassword()) {
            sb.append("password:");
            if (this.password == null) {
                sb.append("null");
            }
            else {
                sb.append(this.password);
            }
            b = false;
        }
        if (this.hasUid()) {
            if (!b) {
                sb.append(", ");
            }
            sb.append("uid:");
            if (this.uid == null) {
                sb.append("null");
            }
            else {
                sb.append(this.uid);
            }
            b = false;
        }
        if (this.hasName()) {
            if (!b) {
                sb.append(", ");
            }
            sb.append("name:");
            if (this.name == null) {
                sb.append("null");
            }
            else {
                sb.append(this.name);
            }
            b = false;
        }
        if (this.hasFbId()) {
            if (!b) {
                sb.append(", ");
            }
            sb.append("fb_id:");
            if (this.fbId == null) {
                sb.append("null");
            }
            else {
                sb.append(this.fbId);
            }
        }
        sb.append(")");
        return sb.toString();
    }
}
