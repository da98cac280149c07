package jp.welmerex.sdk;

/**
 * Object pools that keep released instances for reuse.
 */
final class SpPools {
	private SpPools() {}

	static class SimplePool<T> {
		private final Object[] mPool;
		private int mPoolSize;

		SimplePool(int maxPoolSize) {
			if (maxPoolSize <= 0) {
				throw new IllegalArgumentException("The max pool size must be > 0");
			}
			mPool = new Object[maxPoolSize];
		}

		/**
		 * @return a released instance, or null when the pool is empty
		 */
		@SuppressWarnings("unchecked")
		T acquire() {
			if (mPoolSize == 0) {
				return null;
			}
			T instance = (T) mPool[--mPoolSize];
			mPool[mPoolSize] = null;
			return instance;
		}

		/**
		 * @return false when the pool is full and the instance is dropped
		 */
		boolean release(T instance) {
			for (int i = 0; i < mPoolSize; i++) {
				if (mPool[i] == instance) {
					throw new IllegalStateException("Already in the pool!");
				}
			}
			if (mPoolSize == mPool.length) {
				return false;
			}
			mPool[mPoolSize++] = instance;
			return true;
		}
	}
}
