/*
 * Checks that StatusCode.GetErrorDescription gives text for known reader status codes, including
 * the ECRC constant, and null for an unknown one.
 */
package zallatia.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StatusCodeTest {
	@Test
	public void describesKnownCodesAndNotUnknownOnes() {
		assertEquals("OK and Have Next Command", StatusCode.GetErrorDescription(0x63));
		assertEquals("CRC Error in Frame", StatusCode.GetErrorDescription(StatusCode.ECRC));
		assertNull(StatusCode.GetErrorDescription(0x09));
	}
}
