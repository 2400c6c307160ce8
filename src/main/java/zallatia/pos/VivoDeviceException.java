/*
 * A checked exception for device operations that carries a message and, from the two-argument
 * constructor, an SDK error type; otherwise getErrorType returns null.
 */
package zallatia.pos;

public class VivoDeviceException extends Exception {

    private UnipayIIISDKErrorType unipayIIISDKErrorType;

    public VivoDeviceException(String desc) {
        super(desc);
    }

    public VivoDeviceException(String desc, UnipayIIISDKErrorType unipayIIISDKErrorType) {
        super(desc);
        this.unipayIIISDKErrorType = unipayIIISDKErrorType;
    }

    public UnipayIIISDKErrorType getErrorType() {
        return unipayIIISDKErrorType;
    }

}
