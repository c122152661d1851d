/*
 * Wraps a given answer object in a ResponseImpl directly, with no server or cache, and checks how
 * the typed getters read it. The cases are the null and void markers, faults, and answers whose
 * type does not match the getter.
 */
package oracle.wireless.me.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Vector;

import org.junit.Test;

import oracle.wireless.me.core.impl.ResponseImpl;

/** How a Response reads what the server answered. */
public class ResponseTypesTest {

	/**
	 * Only the second argument, the decoded answer, varies; the other arguments are null, 0 and
	 * false.
	 */
	private static ResponseImpl response(Object answer) {
		return new ResponseImpl(null, answer, 0, false);
	}

	@Test
	public void nullAndVoidMarkersReadAsNoAnswer() throws Exception {
		assertNull(response("__null__").getObject());
		assertNull(response("__void__").getString());
	}

	@Test
	public void faultWithCodeZeroStillReadsAsAnError() {
		// A fault whose code is 0 still reports -1, so a return code of 0 is left to mean success,
		// as the plain answer shows.
		ResponseImpl fault = response(new XmlRpcException(0, "broken"));
		assertEquals(-1, fault.getReturnCode());
		assertEquals("broken", fault.getErrorMsg());
		assertEquals(0, response("fine").getReturnCode());
	}

	@Test
	public void answersOfAnotherTypeGiveWrongResponseType() throws Exception {
		Vector numbers = Phone.vector(new Integer(3), new Integer(4));
		// A Vector of Integers converts to an int array, but the same Vector fails as a string
		// array, so element types are checked.
		assertArrayEquals(new int[] {3, 4}, response(numbers).getIntArray());

		assertEquals(ServiceException.WRONG_RESPONSE_TYPE,
				assertThrows(ServiceException.class, () -> response("text").getInt()).getErrorCode());
		assertEquals(ServiceException.WRONG_RESPONSE_TYPE,
				assertThrows(ServiceException.class, () -> response(null).getStringArray()).getErrorCode());
		// A null answer and the void marker give no int or boolean, even though getObject and
		// getString read them as null.
		assertEquals(ServiceException.WRONG_RESPONSE_TYPE,
				assertThrows(ServiceException.class, () -> response(null).getInt()).getErrorCode());
		assertEquals(ServiceException.WRONG_RESPONSE_TYPE,
				assertThrows(ServiceException.class, () -> response("__void__").getBoolean()).getErrorCode());
		assertEquals(ServiceException.WRONG_RESPONSE_TYPE,
				assertThrows(ServiceException.class, () -> response(numbers).getStringArray()).getErrorCode());
	}
}
