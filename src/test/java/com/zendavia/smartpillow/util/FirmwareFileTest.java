/*
 * Checks how FirmwareFile cuts the bundled image into blocks of chunks. The chunks must rejoin
 * into the exact file, and counts round up so that the tail block and its last chunk may be short.
 * A second test ties chunk length to the patch data size and the MTU. A missing image must throw
 * IOException.
 */
package com.zendavia.smartpillow.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FirmwareFileTest {

	@Test
	public void bundledImageSplitsIntoBlocksAndChunksWithPartialTails() throws IOException {
		// The relative path resolves against the working directory, so the test must run from the
		// module root.
		byte[] image = Files.readAllBytes(Paths.get("src/main/resources/dsp_app_104.img"));
		FirmwareFile file = FirmwareFile.getByFileName("dsp_app_104.img");
		file.setFileBlockSize(240);
		assertEquals(image.length, file.getNumberOfBytes());
		assertEquals((image.length + 239) / 240, file.getNumberOfBlocks());

		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for (int b = 0; b < file.getNumberOfBlocks(); b++) {
			byte[][] chunks = file.getBlock(b);
			int blockLen = Math.min(240, image.length - b * 240);
			assertEquals((blockLen + 19) / 20, chunks.length);
			for (byte[] chunk : chunks) {
				joined.write(chunk, 0, chunk.length);
			}
			assertEquals(blockLen - 20 * (chunks.length - 1), chunks[chunks.length - 1].length);
		}
		assertArrayEquals(image, joined.toByteArray());
		// the placeholder ends in a partial block whose last chunk is partial too
		assertEquals(130, image.length % 240);
		// The 130-byte tail block is six full 20-byte chunks plus one of 10 bytes, so index 6 is
		// its last chunk.
		assertEquals(10, file.getBlock(file.getNumberOfBlocks() - 1)[6].length);
	}

	@Test
	public void chunkSizeFollowsPatchDataSizeAndMtu() throws IOException {
		FirmwareFile file = FirmwareFile.getByFileName("dsp_app_104.img");
		file.setFileBlockSize(240);
		file.setPatchDataSize(240);
		file.setMtu(100);
		file.updateFileChunkSize();
		byte[][] block = file.getBlock(0);
		assertEquals(3, block.length);
		// The test expects the MTU minus 3 as the chunk limit: 240 bytes become 97 + 97 + 46.
		assertEquals(97, block[0].length);
		assertEquals(46, block[2].length);

		file.setMtu(247);
		file.updateFileChunkSize();
		// With MTU 247 the limit would be 244, so the 240-byte patch data size caps the chunk
		// instead.
		assertEquals(240, file.getBlock(0)[0].length);
	}

	@Test(expected = IOException.class)
	public void missingImageThrows() throws IOException {
		FirmwareFile.getByFileName("dsp_app_999.img");
	}
}
