/*
 * Counts messages for one channel in four long fields: all reads and writes, plus business reads
 * and writes. Each field rises by one per matching record call and is read back by its getter.
 */
package com.ai.ipu.push.server.metrics.a;

public class MsgMetrics {
	private long readCount = 0L;

	private long writeCount = 0L;

	private long bizReadCount = 0L;

	private long bizWriteCount = 0L;

	public void recordRead() {
		this.readCount++;
	}

	public void recordWrite() {
		this.writeCount++;
	}

	public long getReadCount() {
		return this.readCount;
	}

	public long getWriteCount() {
		return this.writeCount;
	}

	public void recordBizRead() {
		this.bizReadCount++;
	}

	public void recordBizWrite() {
		this.bizWriteCount++;
	}

	public long getBizReadCount() {
		return this.bizReadCount;
	}

	public long getBizWriteCount() {
		return this.bizWriteCount;
	}
}
