/*
 * Advances a Codec past one value of a given type code without keeping it, so a reader can discard
 * a field it does not recognise. Scalar codes read and drop a single value. List, set and map
 * codes read their header and recurse for each element, and struct code 12 recurses for each
 * record until a record of type 0 ends it. Each level of nesting uses one unit of depth, and
 * reaching zero throws ConfigException.
 */
package unnamed;

public final class FieldSkipper {
    /**
     * Starting depth for skip(); with Integer.MAX_VALUE the limit is reached only after that many
     * nested levels.
     */
    private static int maxDepth = Integer.MAX_VALUE;

    public static void skip(Codec iprot, byte type) throws ConfigException {
        skipField(iprot, type, maxDepth);
    }

    private static void skipField(Codec iprot, byte type, int depth) throws ConfigException {
        // Checked before anything is read, so the value at the level that is too deep stays unread
        // when the exception is thrown.
        if (depth <= 0) {
            throw new ConfigException("Maximum skip depth exceeded");
        }
        switch (type) {
            case 2:
                {
                    iprot.readBoolean();
                    break;
                }
            case 3:
                {
                    iprot.readByte();
                    break;
                }
            case 6:
                {
                    iprot.readShort();
                    break;
                }
            case 8:
                {
                    iprot.readInt();
                    break;
                }
            case 10:
                {
                    iprot.readLong();
                    break;
                }
            case 4:
                {
                    iprot.readDouble();
                    break;
                }
            case 11:
                {
                    iprot.readBytes();
                    break;
                }
            case 15:
                {
                    ListHeader _list = iprot.readListHeader();
                    int _i;
                    for (_i = 0; _i < _list.size; _i++) {
                        skipField(iprot, _list.type, depth - 1);
                    }
                    break;
                }
            case 13:
                {
                    // Map: skips a key of type keyType and a value of type valueType per entry.
                    MapHeader _map = iprot.readMapHeader();
                    int _i;
                    for (_i = 0; _i < _map.size; _i++) {
                        skipField(iprot, _map.keyType, depth - 1);
                        skipField(iprot, _map.valueType, depth - 1);
                    }
                    break;
                }
            case 14:
                {
                    SetHeader _set = iprot.readSetHeader();
                    int _i;
                    for (_i = 0; _i < _set.count; _i++) {
                        skipField(iprot, _set.kind, depth - 1);
                    }
                    break;
                }
            case 12:
                {
                    iprot.readStructHeader();
                    while (true) {
                        FieldDesc field;
                        // A record with type 0 ends the struct; any other record's value is
                        // skipped one level deeper.
                        if ((field = iprot.readRecord()).type == 0) break;
                        skipField(iprot, field.type, depth - 1);
                    }
                    break;
                }
            // Type codes not listed above consume nothing from the codec.
            default:
                break;
        }
    }
}
