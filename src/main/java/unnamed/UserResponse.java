/*
 * Holds a user record of uid, password, name, os and country, and serialises it through a Codec as
 * numbered, typed records. write() emits each non-null field with its id and type, then ends with
 * a stop record. read() accepts records in any order, stores those whose id and type match, and
 * skips the rest with FieldSkipper. uid and password start as empty strings while the other fields
 * start as null. equals() treats a field as matching when both sides are null or both values are
 * equal.
 */
package unnamed;

public final class UserResponse implements Message {
    private static final StructHeader STRUCT_DESC = new StructHeader("UserResponse");
    /**
     * Id and type code written ahead of each value; read() checks the same pairs, type 11 for
     * strings and 8 for the os int.
     */
    private static final FieldDesc UID_FIELD = new FieldDesc("uid", (byte) 11, (short) 1);
    private static final FieldDesc PASSWORD_FIELD = new FieldDesc("password", (byte) 11, (short) 2);
    private static final FieldDesc NAME_FIELD = new FieldDesc("name", (byte) 11, (short) 3);
    private static final FieldDesc OS_FIELD = new FieldDesc("os", (byte) 8, (short) 4);
    private static final FieldDesc COUNTRY_FIELD = new FieldDesc("country", (byte) 11, (short) 5);
    /**
     * Empty strings by default, so these two are written even when never set.
     */
    private String uid = "";
    private String password = "";
    private String name;
    private Platform os;
    private String country;

    public final String getUid() {
        return uid;
    }

    private boolean hasUid() {
        return uid != null;
    }

    public final String getPassword() {
        return password;
    }

    private boolean hasPassword() {
        return password != null;
    }

    public final String getName() {
        return name;
    }

    private boolean hasName() {
        return name != null;
    }

    private boolean hasOs() {
        return os != null;
    }

    private boolean hasCountry() {
        return country != null;
    }

    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj instanceof UserResponse) {
            UserResponse otherObj = (UserResponse) obj;
            UserResponse thisObj = this;
            if (otherObj == null) {
                return false;
            } else {
                // For each field, both absent is a match, both present compares with equals(), and
                // presence on one side only is a mismatch.
                boolean thisUid = thisObj.hasUid();
                boolean otherUid = otherObj.hasUid();
                if (!thisUid && !otherUid) {
                    ;
                } else if (thisUid && otherUid) {
                    if (!thisObj.uid.equals(otherObj.uid)) {
                        return false;
                    }
                } else {
                    return false;
                }
                boolean thisPassword = thisObj.hasPassword();
                boolean otherPassword = otherObj.hasPassword();
                if (!thisPassword && !otherPassword) {
                    ;
                } else if (thisPassword && otherPassword) {
                    if (!thisObj.password.equals(otherObj.password)) {
                        return false;
                    }
                } else {
                    return false;
                }
                boolean thisName = thisObj.hasName();
                boolean otherName = otherObj.hasName();
                if (!thisName && !otherName) {
                    ;
                } else if (thisName && otherName) {
                    if (!thisObj.name.equals(otherObj.name)) {
                        return false;
                    }
                } else {
                    return false;
                }
                boolean thisOs = thisObj.hasOs();
                boolean otherOs = otherObj.hasOs();
                if (!thisOs && !otherOs) {
                    ;
                } else if (thisOs && otherOs) {
                    if (!thisObj.os.equals(otherObj.os)) {
                        return false;
                    }
                } else {
                    return false;
                }
                boolean thisCountry = thisObj.hasCountry();
                boolean otherCountry = otherObj.hasCountry();
                if (!thisCountry && !otherCountry) {
                    ;
                } else if (thisCountry && otherCountry) {
                    if (!thisObj.country.equals(otherObj.country)) {
                        return false;
                    }
                } else {
                    return false;
                }
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * A constant stays consistent with equals(), since equal objects always share it; every
     * instance hashes to the same bucket.
     */
    public final int hashCode() {
        return 0;
    }

    public final void read(Codec codec) throws ConfigException {
        codec.readStructHeader();
        while (true) {
            FieldDesc _field;
            // Reads until the type-0 stop record that write() ends with.
            if ((_field = codec.readRecord()).type == 0) break;
            // Dispatch is by field id, so record order does not matter; a repeated id overwrites
            // the earlier value.
            switch (_field.fieldId) {
                case 1:
                    // A known id with an unexpected type is skipped rather than read, leaving the
                    // field at its previous value.
                    if (_field.type == 11) {
                        this.uid = codec.readString();
                    } else {
                        FieldSkipper.skip(codec, _field.type);
                    }
                    break;
                case 2:
                    if (_field.type == 11) {
                        this.password = codec.readString();
                    } else {
                        FieldSkipper.skip(codec, _field.type);
                    }
                    break;
                case 3:
                    if (_field.type == 11) {
                        this.name = codec.readString();
                    } else {
                        FieldSkipper.skip(codec, _field.type);
                    }
                    break;
                case 4:
                    if (_field.type == 8) {
                        // os travels as an int and is mapped back through Platform.fromValue.
                        this.os = Platform.fromValue(codec.readInt());
                    } else {
                        FieldSkipper.skip(codec, _field.type);
                    }
                    break;
                case 5:
                    if (_field.type == 11) {
                        this.country = codec.readString();
                    } else {
                        FieldSkipper.skip(codec, _field.type);
                    }
                    break;
                // Records with unknown ids are consumed through FieldSkipper so that the next
                // record header is read from the right place.
                default:
                    FieldSkipper.skip(codec, _field.type);
                    break;
            }
        }
    }

    /**
     * Null fields are left out. writeFieldStop closes the record list, which read() expects as its
     * type-0 stop marker.
     */
    public final void write(Codec codec) throws ConfigException {
        // A null uid or password is left out here, so the reading side keeps its own default, and
        // the value reads back as an empty string rather than null.
        if (uid != null) {
            codec.writeRecord(UID_FIELD);
            codec.writeString(uid);
        }
        if (password != null) {
            codec.writeRecord(PASSWORD_FIELD);
            codec.writeString(password);
        }
        if (name != null) {
            codec.writeRecord(NAME_FIELD);
            codec.writeString(name);
        }
        if (os != null) {
            codec.writeRecord(OS_FIELD);
            // The enum travels as its int value, matching type 8 in OS_FIELD.
            codec.writeInt(os.getValue());
        }
        if (country != null) {
            codec.writeRecord(COUNTRY_FIELD);
            codec.writeString(country);
        }
        codec.writeFieldStop();
    }

    public final String toString() {
        // Null fields print as the text null; the os entry uses Platform's toString().
        StringBuffer ret = new StringBuffer("UserResponse(");
        ret.append("uid:");
        if (uid == null) {
            ret.append("null");
        } else {
            ret.append(uid);
        }
        ret.append(", ");
        ret.append("password:");
        if (password == null) {
            ret.append("null");
        } else {
            ret.append(password);
        }
        ret.append(", ");
        ret.append("name:");
        if (name == null) {
            ret.append("null");
        } else {
            ret.append(name);
        }
        ret.append(", ");
        ret.append("os:");
        if (os == null) {
            ret.append("null");
        } else {
            ret.append(os);
        }
        ret.append(", ");
        ret.append("country:");
        if (country == null) {
            ret.append("null");
        } else {
            ret.append(country);
        }
        ret.append(")");
        return ret.toString();
    }
}
