import java.io.IOException;
import java.io.InputStream;

/**
*  Buffer made of fixed-size blocks
*
*/
public final class PagedBuffer extends Buffer {

    private BufferConfig config;
    /**
     * A null entry is a block that was never allocated or was handed to another buffer.
     */
    private Block[] blocks;

    public PagedBuffer() {
        this(BufferConfig.DEFAULT);
    }

    public PagedBuffer(BufferConfig config) {
        // Starts with 8 block slots; getOrCreateBlock grows the array when writes go past them.
        this(config, 8);
    }

    private PagedBuffer(BufferConfig config, int blockCount) {
        this.config = config;
        this.blocks = new Block[blockCount];
    }

    /**
     * Implements access to individual buffer elements by index
     * @return The byte value at this position
     */
    public final int byteAt(int position) {
        int ith = position >> config.bits;
        int offs = position & config.mask;

        // Reads never allocate a block. A block without bytes throws.
        Block b = blocks[ith];
        byte[] buf = b.getBytes();

        
        if (buf == null) {
        	throw new RuntimeException("");
        }

        try {
            return buf[offs] & 0xff;
        } finally {
            // isReady is called after every access, even when the access throws.
            b.isReady();
        }
    }
    
    /**
     * Read as block chunks of bytes from index <code>position</code> to byte <code>length</code> 
     * @param position Zero-based index on the buffer
     * @param data The target buffer where the read data will be written
     * @param offset Offset from which to write in data
     * @param length Number of bytes to write into data
     */
    public final void copyTo(int position, byte[] data, int offset, int length) {
        while (length > 0) {
            int ith = position >> config.bits;
            int offs = position & config.mask;

            // Each chunk stops at the end of its block. Example: size 4096, offs 4000 and length
            // 500 copy 96 bytes here and 404 from the next block.
            int block = config.size - offs;
            if (block > length) {
                block = length;
            }

            Block b = blocks[ith];
            byte[] buf = b.getBytes();
            if (buf == null) {
            	throw new RuntimeException("");
            }

            try {
                System.arraycopy(buf, offs, data, offset, block);
            } finally {
                b.isReady();
            }

            position += block;
            length -= block;
            offset += block;
        }
    }
    
    /**
     * XORs buffer bytes with <code>data</code>, block by block
     * @param data Value to XOR with
     * @param position Zero-based index of the buffer
     * @param length Number of bytes to change
     */
    public final void xorRange(int data, int position, int length) {
        while (length > 0) {
            int ith = position >> config.bits;
            int offs = position & config.mask;

            int block = config.size - offs;
            if (block > length) {
                block = length;
            }

            Block b = blocks[ith];
            // Unlike the reads, this uses ensureBytes. The compound ^= narrows to byte, so only
            // the low 8 bits of data take effect.
            byte[] buf = b.ensureBytes();
            if (buf == null) {
            	throw new RuntimeException("");
            }

            try {
                for (int i = 0; i < block; i++) {
                    buf[offs + i] ^= data;
                }
            } finally {
                b.isReady();
            }
            position += block;
            length -= block;
        }
    }

    /**
     * Reads at most one block chunk from the stream
     * @param from Input data source
     * @param length Length to read
     * @return Number of bytes read
     */
    public final int readFromStream(InputStream from, int length) throws IOException {
        // Reads at most up to the end of one block, so callers loop. At end of stream nothing is
        // added and 0 is returned.
        int initial = this.writePos;

        if (length > 0) {
            int ith = this.writePos >> config.bits;
            int offs = this.writePos & config.mask;

            int block = config.size - offs;
            if (block > length) {
                block = length;
            }

            Block b = getOrCreateBlock(ith);
            byte[] buf = b.ensureBytes();
            if (buf == null) {
                throw new OutOfMemoryError();
            }

            int amt;
            try {
                amt = from.read(buf, offs, block);
            } finally {
                b.isReady();
            }
            if (amt < 0) {
                return this.writePos - initial;
            }

            this.writePos += amt;
        }

        return this.writePos - initial;
    }

    /**
     *  Releases all blocks
     */
    public final void release() {
        
        // Uses the same lock as getOrCreateBlock, so releasing and growing the array do not
        // interleave.
        synchronized(this) {
            for (int i = 0; i < blocks.length; i++) {
                if (blocks[i] != null) {
                    blocks[i].isEnabled();
                    blocks[i] = null;
                }
            }
            super.release();
        }
    }
    
    /**
     * Releases all blocks and closes the buffer
     */
    public final void close() throws IOException {
        this.release();
        super.close();
    }

   /**
    * Splits off the data between the read position and the limit as a new buffer.
    * Blocks before the last one are handed over; the last one is shared.
    * @return Stream of the buffer data between limit and read position
    */
    public final InputStream splitOff() {
        // The length is the smaller of the bytes up to limit and the bytes written; nothing left
        // gives EMPTY.
        int len = this.limit - this.readPos;
        if (len > this.writePos - this.readPos) {
            len = this.writePos - this.readPos;
        }
        if (len <= 0) {
            return EMPTY;
        }

        int firstBlock = this.readPos >> config.bits;
        // Example: bits 12, readPos 5000 and len 5000 span blocks 1 to 2.
        int lastBlock = (this.readPos + len - 1) >> config.bits;

        PagedBuffer buf = new PagedBuffer(this.config, lastBlock - firstBlock + 1);
        for (int i = firstBlock; i <= lastBlock; i++) {
            if (this.blocks[i] != null) {
                buf.blocks[i - firstBlock] = this.blocks[i];
                // Earlier blocks are moved out of this buffer. The last is kept in both, because
                // data past the split may still be in it.
                if (i < lastBlock) {
                    this.blocks[i] = null;
                } else {
                    this.blocks[i].flush();
                }
            }
        }

        // Positions are rebased to the new first block. In the example readPos becomes 904 and
        // writePos 5904.
        buf.readPos = this.readPos - (firstBlock << config.bits);
        buf.writePos = buf.readPos + len;
        this.readPos += len;

        return buf;
    }

    /**
     * Get a specific byte buffer from the buffer blocks, growing the block array if needed
     * @param ith Index of buffer block to retrieve
     */
    private Block getOrCreateBlock(int ith) {
        synchronized(this) {
            if (this.blocks.length <= ith) {
                // The array at least doubles. Example: 8 slots and ith 20 give 21; ith 9 gives 16.
                Block[] newBlocks = new Block[Math.max(ith + 1, this.blocks.length * 2)];
                System.arraycopy(this.blocks, 0, newBlocks, 0, this.blocks.length);
                this.blocks = newBlocks;
            }

            if (this.blocks[ith] == null) {
                this.blocks[ith] = config.newBlock();
            }

            return this.blocks[ith];
        }
    }
}
