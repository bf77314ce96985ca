/*
 * Checks three static helpers of Utility under the Robolectric runner. md5 must give 32 lowercase
 * hex digits with leading zeros kept, hash UTF-8 bytes and treat null like the empty string.
 * checkEmail must accept only a whole address with nothing around it, and checkQuestion must find
 * at least one letter.
 */
package com.bralevia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the account jobs rest on: the request hash and the input checks. */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

	@Test
	public void md5IsLowercaseHexOf32DigitsWithLeadingZerosKept() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Utility.md5(""));
		// The expected digest begins with zeros, so a formatter that dropped leading zeros would
		// give fewer than 32 digits and fail here.
		assertEquals("00411460f7c92d2124a67ea0f4cb5f85", Utility.md5("363"));
		// UTF-8 bytes, as the server hashes them
		assertEquals("66ddcd97cfdeabb2f6fb8a999b4bc76f", Utility.md5("\u00e9"));
		// the hkey of a registration: what the server checks against
		assertEquals("2c1bfd2c6d1f6566772c642694bc2449",
				Utility.md5("Dana|Kim|dana@example.com|dana123|android|YOUR_SECURE_KEY"));
		// null must not throw; it hashes the same as the empty string.
		assertEquals(Utility.md5(""), Utility.md5(null));
	}

	@Test
	public void checkEmailAcceptsOnlyAnAddressAsTyped() {
		assertTrue(Utility.checkEmail("dana@example.com"));
		assertTrue(Utility.checkEmail("a.b+c_d@mail.example.co"));

		assertFalse(Utility.checkEmail(null));
		assertFalse(Utility.checkEmail(""));
		assertFalse(Utility.checkEmail("dana"));
		assertFalse(Utility.checkEmail("dana@"));
		assertFalse(Utility.checkEmail("@example.com"));
		// A domain without a dot after the @ is refused.
		assertFalse(Utility.checkEmail("dana@example"));
		assertFalse(Utility.checkEmail("da na@example.com"));
		assertFalse(Utility.checkEmail("dana@@example.com"));
		// sent untrimmed, so surrounding spaces make it invalid
		assertFalse(Utility.checkEmail(" dana@example.com"));
		assertFalse(Utility.checkEmail("dana@example.com "));
	}

	@Test
	public void checkQuestionNeedsAtLeastOneLetter() {
		assertTrue(Utility.checkQuestion("What is your name?"));
		// Digits are allowed as long as some letter is present.
		assertTrue(Utility.checkQuestion("1st crush?"));
		// Letters outside ASCII pass as well.
		assertTrue(Utility.checkQuestion("\u0924\u0941\u092e\u094d\u0939\u093e\u0930\u093e \u0928\u093e\u092e?"));

		assertFalse(Utility.checkQuestion(null));
		assertFalse(Utility.checkQuestion(""));
		assertFalse(Utility.checkQuestion("   "));
		// Digits alone, like punctuation alone below, have no letter and are refused.
		assertFalse(Utility.checkQuestion("12345"));
		assertFalse(Utility.checkQuestion("?!... :-)"));
	}
}
