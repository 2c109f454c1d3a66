package obvomex.helper;

import com.zenbetec.cda.lib.CustomerDomesticData;

import java.io.UnsupportedEncodingException;

/**
 * Reads fixed-width text fields out of the byte array of the wrapped domestic data, each at a
 * fixed byte offset and size.
 */
public class MyDomesticData {
    private static final String CHARACTER_SET_NAME = "UTF-8";
    private CustomerDomesticData cdd;
    public MyDomesticData(CustomerDomesticData aCdaData) {
        cdd = aCdaData;
    }

    /**
     * Set the domestic data to read fields from
     * @param aCdaData domestic data
     */
    public void setCdaData(CustomerDomesticData aCdaData) {
        // Later getter calls read from this object's data, so a null argument makes them fail.
        cdd = aCdaData;
    }


    public CustomerDomesticData getCdaData() {
        return cdd;
    }


    /**
     * Get blood group (12 bytes at offset 0)
     */
    public String getBloodGroup() {
        int offSet = 0;
        int dataSize = 12;
        return extractData(offSet, dataSize);
    }


    /**
     * Get eye color (20 bytes at offset 12)
     */
    public String getEyeColor() {
        int offSet = 12;
        int dataSize = 20;
        return extractData(offSet, dataSize);
    }


    /**
     * Get place of birth (128 bytes at offset 32)
     */
    public String getPlaceOfBirth() {
        int offSet = 32;
        int dataSize = 128;
        return extractData(offSet, dataSize);
    }


    /**
     * Get full name (128 bytes at offset 160)
     */
    public String getFullName() {
        int offSet = 160;
        int dataSize = 128;
        return extractData(offSet, dataSize);
    }


    /**
     * Get FIN (10 bytes at offset 288)
     */
    public String getFin() {
        int offSet = 288;
        int dataSize = 10;
        return extractData(offSet, dataSize);
    }


    /**
     * Get document number (10 bytes at offset 298)
     */
    public String getDocumentNumber() {
        int offSet = 298;
        int dataSize = 10;
        return extractData(offSet, dataSize);
    }


    /**
     * Get address (512 bytes at offset 436)
     */
    public String getAddress() {
        // Offsets 308 to 435 lie between the document number and the address and are read by no
        // getter here.
        int offSet = 436;
        int dataSize = 512;
        return extractData(offSet, dataSize);
    }


    /**
     * Get marital status (20 bytes at offset 948)
     */
    public String getMaritalStatus() {
        int offSet = 948;
        int dataSize = 20;
        return extractData(offSet, dataSize);
    }


    /**
     * Get military status (20 bytes at offset 968)
     */
    public String getMilitaryStatus() {
        int offSet = 968;
        int dataSize = 20;
        return extractData(offSet, dataSize);
    }


    /**
     * Get height (3 bytes at offset 988)
     */
    public String getHeight() {
        int offSet = 988;
        int dataSize = 3;
        return extractData(offSet, dataSize);
    }


    /**
     * Decode a range of the data bytes as UTF-8
     * @param offSet start of the range
     * @param dataSize length of the range
     * @return decoded text, or null if the character set is unsupported
     */
    protected String extractData(int offSet, int dataSize) {
        // Stays null only if UTF-8 were unsupported, which every Java platform must support, so
        // callers get a string in practice.
        String curValue = null;
        try {
            // The String constructor throws IndexOutOfBoundsException when offSet + dataSize
            // exceeds the data length, for example a shorter record read at offset 988 with size 3
            // needs at least 991 bytes. Invalid UTF-8 sequences become replacement characters
            // rather than an exception.
            curValue = new String(cdd.getData(), offSet, dataSize, CHARACTER_SET_NAME);
        } catch(UnsupportedEncodingException uee) {
            // intentionally left blank
        }
        return curValue;
    }

}
