/*
 * Pins down the bit layout of a stream's content value: the out media type sits in the low two
 * bits, the in media type in the next two, and a force flag at 0x10. The static forms of each
 * accessor work on a raw int.
 */
package com.gardavik.stream;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommunicationStreamTest {

	@Test
	public void contentPacksOutAndInMediaTypesAndForce() {
		CommunicationStream stream = new CommunicationStream();
		stream.setContent(0x1D);
		assertEquals(1, stream.getOutMediaType());
		assertEquals(3, stream.getInMediaType());
		assertEquals(0x10, stream.getForce());
		// Switching swaps the two media types and keeps force: 0x1D (out 1, in 3) becomes 0x17
		// (out 3, in 1).
		assertEquals(0x17, stream.SwitchContent());
		assertEquals(0x17, CommunicationStream.SwitchContent(0x1D));

		stream.setContent(0);
		stream.setForce();
		// The setters return the new content: force 0x10 plus in 2 shifted left by two gives 0x18,
		// and then out 3 gives 0x1B.
		assertEquals(0x18, stream.setInMediaType(2));
		assertEquals(0x1B, stream.setOutMediaType(3));
		assertEquals(0x10, CommunicationStream.getForce(0x1B));
		assertEquals(2, CommunicationStream.getInMediaType(0x1B));
		assertEquals(0x19, CommunicationStream.setOutMediaType(0x1B, 1));
		// Setting in to 1 on 0x03 keeps out 3 and adds 1 << 2, giving 0x07.
		assertEquals(0x07, CommunicationStream.setInMediaType(0x03, 1));
	}
}
