/*
 * Loads a whole firmware image from the classpath into memory and slices it for over-the-air
 * upload: getNumberOfBlocks and getBlock split the bytes into blocks, and each block into packets.
 * Packet size is fixed only by updateFileChunkSize, so after changing the patch size or the MTU,
 * that method must run before getBlock.
 */
package com.zendavia.smartpillow.util;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * 固件镜像（随应用打包在类路径根目录），按SUOTA拆分：每块fileBlockSize字节，块内每包chunkSize字节，最后一块/一包可不满
 */
public class FirmwareFile {

	private final byte[] bytes;
	private int fileBlockSize = 240;
	private int patchDataSize = 20;
	private int mtu = 23;
	private int chunkSize = 20;

	private FirmwareFile(byte[] bytes) {
		this.bytes = bytes;
	}

	public static FirmwareFile getByFileName(String fileName) throws IOException {
		InputStream in = FirmwareFile.class.getResourceAsStream("/" + fileName);
		if (in == null) {
			throw new FileNotFoundException(fileName);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return new FirmwareFile(out.toByteArray());
		} finally {
			in.close();
		}
	}

	public void setFileBlockSize(int fileBlockSize) {
		this.fileBlockSize = fileBlockSize;
	}

	public int getFileBlockSize() {
		return fileBlockSize;
	}

	public void setPatchDataSize(int patchDataSize) {
		this.patchDataSize = patchDataSize;
	}

	public int getPatchDataSize() {
		return patchDataSize;
	}

	public void setMtu(int mtu) {
		this.mtu = mtu;
	}

	public int getMtu() {
		return mtu;
	}

	/** 每包不超过设备的patch data大小，也不超过MTU减去3字节ATT头 */
	public void updateFileChunkSize() {
		// With the defaults this is min(20, 23 - 3) = 20; an MTU of 247 with a patch size of 128
		// gives 128.
		chunkSize = Math.min(patchDataSize, mtu - 3);
	}

	public int getNumberOfBytes() {
		return bytes.length;
	}

	public int getNumberOfBlocks() {
		// Ceiling division: 1000 bytes in 240-byte blocks gives 5 blocks.
		return (bytes.length + fileBlockSize - 1) / fileBlockSize;
	}

	public byte[][] getBlock(int index) {
		int start = index * fileBlockSize;
		int end = Math.min(start + fileBlockSize, bytes.length);
		// The last block may be short: block 4 of 1000 bytes spans 960 to 1000, so its 40 bytes
		// make two 20-byte packets.
		byte[][] chunks = new byte[(end - start + chunkSize - 1) / chunkSize][];
		for (int i = 0; i < chunks.length; i++) {
			int from = start + i * chunkSize;
			chunks[i] = Arrays.copyOfRange(bytes, from, Math.min(from + chunkSize, end));
		}
		return chunks;
	}
}
