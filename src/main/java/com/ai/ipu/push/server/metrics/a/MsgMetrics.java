package com.ai.ipu.push.server.metrics.a;

public class MsgMetrics {
	private long readCount = 0L;

	private long writeCount = 0L;

	private long bizReadCount = 0L;

	private long bizWriteCount = 0L;

	public void recordRead() {
		this.readCount += 1L;
	}

	public void recordWrite() {
		this.writeCount += 1L;
	}

	public long getReadCount() {
		return this.readCount;
	}

	public long getWriteCount() {
		return this.writeCount;
	}

	public void recordBizRead() {
		this.bizReadCount += 1L;
	}

	public void recordBizWrite() {
		this.bizWriteCount += 1L;
	}

	public long getBizReadCount() {
		return this.bizReadCount;
	}

	public long getBizWriteCount() {
		return this.bizWriteCount;
	}
}
