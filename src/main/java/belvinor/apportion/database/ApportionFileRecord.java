/*
 * Keeps a file name with its hash and converts the pair to and from an AttrRecord of name/value
 * attributes. getApportionFileRecord reads the "FileName" and "Hash" attributes back in, and
 * getAttrRecord writes them out under the same names, so the pair survives a round trip.
 */
package belvinor.apportion.database;

public class ApportionFileRecord implements FileRecordInterface {

    public static final String  RECORD_NAME     = "ApportionFileRecord";

    private static final String FILE_NAME       = "FileName";
    private static final String HASH            = "Hash";

    private String              FileName;
    private String              Hash;

    @SuppressWarnings("unused")
    private ApportionFileRecord() {
    }

    public ApportionFileRecord(String inFileName, String inHash) {
        this();
        this.FileName = inFileName;
        this.Hash = inHash;
    }

    public static ApportionFileRecord getApportionFileRecord(AttrRecord inRecord) {
        int attr_size = 0;
        String fileName = null;
        String hash = null;

        if (inRecord == null) {
            return null;
        }

        attr_size = inRecord.size();

        // A repeated attribute name keeps its last value; other names are ignored.
        for (int index = 0; index < attr_size; index++) {
            String attrName = inRecord.getAttrName(index);
            String attrVal = inRecord.getAttrValue(index);

            if (attrName.equals(FILE_NAME)) {
                fileName = attrVal;
            } else if (attrName.equals(HASH)) {
                hash = attrVal;
            }
        }

        // Example: a record with only FileName="a.csv" leaves hash null and yields null, as does
        // an empty Hash value.
        if (fileName == null || hash == null || fileName.length() == 0 || hash.length() == 0) {
            return null;
        }

        return new ApportionFileRecord(fileName, hash);
    }

    /**
     * FileRecordInterface から ApportionFileRecord の作成
     */
    public static ApportionFileRecord getApportionFileRecord(FileRecordInterface inRecord) {
        // Only nulls are rejected here; empty strings pass, unlike the AttrRecord overload.
        if (inRecord == null || inRecord.getFileName() == null || inRecord.getHash() == null) {
            return null;
        }

        return new ApportionFileRecord(inRecord.getFileName(), inRecord.getHash());
    }

    public AttrRecord getAttrRecord() {
        AttrRecord record = new AttrRecord();

        // Attr's constructor calls toString() on both values, so both fields must be non-null
        // here.
        record.addElement(new Attr(FILE_NAME, FileName));
        record.addElement(new Attr(HASH, Hash));

        record.trimToSize();

        return record;
    }

    public String getFileName() {
        return FileName;
    }

    public String getHash() {
        return Hash;
    }
}
