package zallatia.pos;

/*
 * Represents an Unipay III SDK error and error type
 *
 */
public interface UnipayIIISDKErrorType {

    /**
     * Returns a raw Enum, so callers must cast to the concrete type.
     */
    public Enum getType();

    public String getMessage();

}
