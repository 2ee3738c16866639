import java.io.IOException;

/**
 * Lightweight GZIP inflater.
 */
public final class GzipInflater {

	private static final byte[] lengthExtraBits = {
			/* these are the extra bits for each of the length codes 257-287 */
			0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
			3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99 /* 286 and 287 are invalid */
	};

	private static final short[] lengthBase = {
			3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51,
			59, 67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0
	};

	private static final byte[] distExtraBits = {
			0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
			7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13
	};

	private static final short[] distBase = {
			1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385,
			513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577
	};

	private static final byte[] codeLengthOrder = {
			16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15
	};

	/**
	* Gunzips subregion of a byte array.
	* @param src Source byte array
	* @param srcIndex Starting index within src
	* @param length Length of subregion within src
	* @return Uncompressed output array
	* @throws IOException Thrown if input is not GZIPped or invalid.
	*/
	public static byte[] gunzip(byte[] src, int srcIndex, int length) throws IOException {
		return new GzipInflater(src, srcIndex, length).output;
	}

	private final byte[] input;
	private int inputPos = 0;
	private int bitBuffer = 0;
	private int bitCount = 0;

	private byte[] output = null;
	private int outputPos = 0;

	private GzipInflater(byte[] src, int srcIndex, int length) throws IOException {
		input = src;
		inputPos = srcIndex;

		// Eighteen bytes is the smallest gzip member: a 10-byte header plus an 8-byte trailer. The
		// bound is written as src.length - length so that srcIndex + length cannot overflow int.
		if (srcIndex < 0 || length < 18 || srcIndex > src.length - length) {
			throw new IOException("not a gzip");
		}

		try {
			// Every read past the end of input or output throws IndexOutOfBoundsException, so
			// truncated or oversized data ends up as an IOException here.
			inflate(srcIndex, length);
		} catch (IndexOutOfBoundsException e) {
			throw new IOException("bad GZIP data", e);
		}
	}

	private void inflate(int srcIndex, int length) throws IOException {
		// Bits are read least significant first, so the bytes 1f 8b come back as 0x8b1f.
		if (readBits(16) != 0x8b1f) throw new IOException("not a gzip");

		if (readBits(8) != 8) throw new IOException("not a gzip");

		int flags = readBits(8);

		// Moving inputPos directly only works at a byte boundary; the 32 bits read so far leave
		// bitCount at 0.
		inputPos += 6; /* skip MTIME, XFL and OS */

		if ((flags & 4) != 0) {
			inputPos += readBits(16);
		}

		// FNAME and FCOMMENT are zero-terminated; the loop leaves inputPos just past the
		// terminator.
		if ((flags & 8) != 0) while (input[inputPos++] != 0) ;
		if ((flags & 16) != 0) while (input[inputPos++] != 0) ;
		if ((flags & 2) != 0) inputPos += 2;

		// the uncompressed size is stored in the last 4 bytes
		int savedPos = inputPos;
		// ISIZE, the size modulo 2^32, is little-endian in the last 4 bytes. A negative int means
		// 2^31 or more, which no array can hold.
		inputPos = srcIndex + length - 4;
		int size = readBits(16) | (readBits(16) << 16);
		// DEFLATE cannot expand data by more than a factor of 1032
		if (size < 0 || size > length * 1032L) throw new IOException("bad GZIP size");
		output = new byte[size];
		inputPos = savedPos;

		do {
			int lastBlock = readBits(1);
			switch (readBits(2)) {
				case 0 -> { readStoredBlock(); } /* uncompressed */
				case 1 -> { readFixedBlock(); } /* huffman fixed */
				case 2 -> { readDynamicBlock(); } /* huffman dynamic */
				default -> throw new IOException("bad GZIP block");
			}
			if (lastBlock != 0) return;
		} while (true);
	}

	private void readStoredBlock() {
		// The partly used byte is already past inputPos, so LEN starts at inputPos.
		bitCount = 0; // discard up to 7 bits from current byte

		int len = readBits(16);
		readBits(16); // nlen

		System.arraycopy(input, inputPos, output, outputPos, len);
		inputPos += len;
		outputPos += len;
	}

	private void readFixedBlock() {
		/**
		 * RFC 1951
		 * Lit Value    Bits        Codes
		 * ---------    ----        -----
		 *   0 - 143     8          00110000 through
		 *                          10111111
		 * 144 - 255     9          110010000 through
		 *                          111111111
		 * 256 - 279     7          0000000 through
		 *                          0010111
		 * 280 - 287     8          11000000 through
		 *                          11000111
		 */
		byte bytes[] = new byte[288];
		for (int i = 0; i < 144; i++) bytes[i] = 8;
		for (int i = 144; i < 256; i++) bytes[i] = 9;
		for (int i = 256; i < 280; i++) bytes[i] = 7;
		for (int i = 280; i < 288; i++) bytes[i] = 8;
		int[] lencode = buildHuffmanTable(bytes, 287);

		bytes = new byte[32];
		for (int i = 0; i < bytes.length; i++) bytes[i] = 5;
		int[] distcode = buildHuffmanTable(bytes, 31);

		inflateCodes(lencode, distcode);
	}

	private void readDynamicBlock() {
		int lengthCount = 257 + readBits(5); // number of literal/length codes
		int distCount = 1 + readBits(5); // number of distance codes
		int nCodes = 4 + readBits(4); // number of code length codes

		byte[] codeLengths = new byte[19]; // code lengths
		for (int i = 0; i < nCodes; i++) {
			// Lengths arrive in this fixed order; entries past nCodes stay 0 and get no code.
			codeLengths[codeLengthOrder[i]] = (byte) readBits(3);
		}
		int[] tree = buildHuffmanTable(codeLengths, 18);

		// one sequence of code lengths: a repeat may run on from the literal/length codes into the distance codes
		byte[] codes = readCodeLengths(tree, lengthCount + distCount);
		byte[] lengths = new byte[lengthCount];
		byte[] distances = new byte[distCount];
		System.arraycopy(codes, 0, lengths, 0, lengthCount);
		System.arraycopy(codes, lengthCount, distances, 0, distCount);
		int[] lengthTree = buildHuffmanTable(lengths, lengthCount - 1);
		int[] distTree = buildHuffmanTable(distances, distCount - 1);
		inflateCodes(lengthTree, distTree);
	}

	private void inflateCodes(int[] litLen, int[] distance) {
		while (true) {
			int symbol = decodeSymbol(litLen);
			if (symbol == 256) break;

			// Symbols 257..285 map to lengthBase[symbol - 257]; 285 is exactly 258 with no extra
			// bits.
			if (symbol > 256) { // length
				symbol -= 257;
				int length = lengthBase[symbol];
				int bits = lengthExtraBits[symbol];
				if (bits > 0) {
					length += readBits(bits);
				}

				symbol = decodeSymbol(distance);
				int offset = distBase[symbol];
				bits = distExtraBits[symbol];
				if (bits > 0) {
					offset += readBits(bits);
				}

				// The offset may be shorter than the length, so copying forward one byte at a time
				// repeats what was just written. For example, offset 1 with length 5 writes the
				// last byte five more times.
				int resdist = outputPos - offset;
				for (int i = 0; i < length; i++) {
					output[outputPos++] = output[resdist + i];
				}
			} else {
				// literal byte
				output[outputPos++] = (byte) symbol;
			}
		}
	}

	/**
	 * Reads size bits from the input stream, up to 16.
	 */
	private int readBits(int size) {
		int bits = 0;
		int pos = 0;

		if (bitCount == 0) {
			bitBuffer = input[inputPos++] & 255;
			bits = bitBuffer;
		} else {
			// bitCount counts the bits already used from bitBuffer. With bitCount 3 and size 7,
			// five bits come from here, one more byte is loaded, and bitCount ends at 2.
			bits = bitBuffer >> bitCount;
		}

		pos = 8 - bitCount;
		while (pos < size) {
			bitBuffer = input[inputPos++] & 255;
			bits |= (bitBuffer << pos);
			pos += 8;
		}
		bitCount = (bitCount + size) & 7;
		return bits & ((1 << size) - 1);
	}

	/**
	 * Decodes a symbol from the source input.
	 *
	 * @param symTab  Symbol table
	 * @return  Decoded symbol
	 */
	private int decodeSymbol(int[] symTab) {
		// Inner nodes hold the 0-child index in the high 16 bits and the 1-child index in the low
		// 16 bits. Leaves carry the symbol with the sign bit set. Node 0 is the root.
		int node = symTab[0];
		// leaves are marked by the sign bit
		while (node >= 0) {
			if (bitCount == 0) {
				bitBuffer = (0xff) & input[inputPos++];
			}
			if ((bitBuffer & (1 << bitCount)) == 0) {
				node = symTab[node >> 16];
			} else {
				node = symTab[node & 0xFFFF];
			}
			bitCount = (bitCount + 1) & 7;
		}
		return (node & 0xFFFF);
	}

	/**
	 * Builds decoding symbol table from the given array of code lengths.
	 * @param bytes Code length bytes
	 * @param maxSymbol Highest symbol index to include
	 * @return Huffman symbol table
	 */
	private static int[] buildHuffmanTable(byte[] bytes, int maxSymbol) {
		// count num codes of each length
		int lengthCounts[] = new int[17];
		for (int i = 0; i < bytes.length; i++) {
			// Code lengths index this array directly, so they must lie in 0..16.
			lengthCounts[bytes[i]]++;
		}
		// Unused symbols (length 0) must not shift the canonical codes.
		lengthCounts[0] = 0;

		// find first code corresponding to all codes of length n, for n=1..16
		int nextCode[] = new int[17];
		// For lengths {2,1,3,3} this gives nextCode[1]=0, [2]=2 and [3]=6, so the codes are 10, 0,
		// 110 and 111.
		for (int code = 0, n = 1; n <= 16; n++) {
			nextCode[n] = code = (code + lengthCounts[n - 1]) << 1;
		}

		// 0 marks an absent child, which works because the root is never anyone's child.
		int nextTable = 1;
		int table[] = new int[maxSymbol * 2 + 16];
		for (int i = 0; i <= maxSymbol; i++) {
			int len = bytes[i];
			if (len == 0) {
				continue;
			}
			int node = 0;
			int code = nextCode[len]++;
			// Codes are walked from their most significant bit, the order decodeSymbol reads them.
			for (int j = len - 1; j >= 0; j--) {
				boolean slot = (code & (1 << j)) != 0;
				int next = table[node];
				if (slot) {
					next &= 0xffff;
					if (next == 0) {
						table[node] |= nextTable;
						next = nextTable;
						nextTable++;
					}
				} else {
					next >>= 16;
					if (next == 0) {
						table[node] |= (nextTable << 16);
						next = nextTable;
						nextTable++;
					}
				}
				node = next;
			}
			table[node] = (i | Integer.MIN_VALUE);
		}
		return table;
	}

	/**
	 * Reads the specified number of lengths using a decoding table.
	 */
	private byte[] readCodeLengths(int[] table, int count) {
		byte[] lengths = new byte[count];
		for (int i = 0, prev = 0; i < count; ) {
			int code = decodeSymbol(table);
			if (code >= 16) {
				int length = prev;
				int repeat = 0;
				switch (code) {
					// 16 repeats the previous length 3-6 times, 17 writes 3-10 zeros and 18 writes
					// 11-138 zeros. A run past count throws out of bounds.
					case 16:
						repeat = 3 + readBits(2);
						break;
					case 17:
						repeat = 3 + readBits(3);
						length = 0;
						break;
					default:
						repeat = 11 + readBits(7);
						length = 0;
						break;
				}
				// After a run of zeros, a following 16 repeats 0.
				code = length;
				while (repeat-- > 0) lengths[i++] = (byte) length;
			} else if (code != 0) {
				lengths[i++] = (byte) code;
			} else {
				// The array starts zeroed, so a zero length only needs to advance i.
				i++;
			}
			prev = code;
		}
		return lengths;
	}
}
