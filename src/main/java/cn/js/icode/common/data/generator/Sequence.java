/*
 * Produces increasing 64-bit IDs per instance by shifting elapsed milliseconds left 22 bits and
 * OR-ing a per-millisecond counter; the synchronized nextId guards the shared lastTime and
 * sequence.
 */
package cn.js.icode.common.data.generator;

/**
 * 序列生成器：按时间生成唯一且递增的64位ID。
 * 高位为距 2010-11-04 的毫秒数，低22位为同一毫秒内的序号。
 */
public class Sequence {
	private static final long EPOCH = 1288834974657L;
	private static final long SEQUENCE_MASK = (1L << 22) - 1;

	private long lastTime = -1L;
	private long sequence = 0L;

	/**
	 * 返回下一个ID
	 */
	public synchronized long nextId() {
		long now = System.currentTimeMillis();
		// A clock that moves backwards is clamped to the last used time so IDs never decrease.
		if(now < lastTime)
			now = lastTime;
		
		if(now == lastTime) {
			// The mask wraps the counter after 4194303 back to 0, which signals that this
			// millisecond is full.
			sequence = (sequence + 1) & SEQUENCE_MASK;
			if(sequence == 0) {
				// 本毫秒内的序号已用完，等待下一毫秒
				while(now <= lastTime)
					now = System.currentTimeMillis();
			}
		}
		else
			sequence = 0L;
		
		lastTime = now;
		return ((now - EPOCH) << 22) | sequence;
	}
}
