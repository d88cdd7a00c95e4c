/*
 * Hands out named on-heap Ehcache caches from one cache manager that is built and initialized when
 * the class loads; asking again for a name reuses the cache already made.
 */
package cn.js.icode.common.data;

import java.time.Duration;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;

/**
 * 缓存：在堆内创建 Ehcache 缓存。
 */
public final class ICodeCache {
	private static CacheManager manager = CacheManagerBuilder.newCacheManagerBuilder().build(true);

	/**
	 * 创建（或返回已创建的）指定名称的缓存，元素在放入后保存指定的秒数
	 * @param name 缓存名称
	 * @param seconds 保存秒数
	 */
	public static synchronized Cache<String, Object> createCache(String name, int seconds) {
		// An existing cache is returned as is, so the seconds argument is ignored for a name
		// already created and the first caller's time-to-live stays in force.
		Cache<String, Object> cache = manager.getCache(name, String.class, Object.class);
		if(cache != null)
			return cache;
		
		// Each new cache holds at most 10000 entries on heap, and entries expire a fixed number of
		// seconds after being put, whether or not they are read.
		return manager.createCache(name, CacheConfigurationBuilder
				.newCacheConfigurationBuilder(String.class, Object.class, ResourcePoolsBuilder.heap(10000))
				.withExpiry(ExpiryPolicyBuilder.timeToLiveExpiration(Duration.ofSeconds(seconds))));
	}
}
