/*
 * Tracks how many navigations deep each page is, keyed by UrlKeys.toKey, in one shared map.
 * hasPermission refuses a jump whose target would go past MAX_LEVEL and otherwise records the
 * target's level.
 */
package com.fenreria.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * 记录网页的层级：起始页为0，从某一层的页面跳转出去的新页面为下一层
 */
class WebLevelTracker {
    // 最多允许跳到第5层
    private static final long MAX_LEVEL = 5;

    private static WebLevelTracker instance;

    private final Map<String, Long> levels = new HashMap<>();

    static WebLevelTracker getInstance() {
        if (instance == null) {
            instance = new WebLevelTracker();
        }
        return instance;
    }

    /**
     * url的层级；没有经过跳转记录的url是一个起始页，层级为0
     */
    long getWebLevel(String url) {
        String key = UrlKeys.toKey(url);
        Long level = levels.get(key);
        // An unknown url is recorded as level 0 on first read, so later hasPermission calls cannot
        // push it deeper.
        if (level == null) {
            level = 0L;
            levels.put(key, level);
        }
        return level;
    }

    /**
     * 层级为level的页面能否跳转到url；允许时记录url的层级(level + 1，已记录的更浅层级保留)
     */
    boolean hasPermission(long level, String url) {
        long nextLevel = level + 1;
        // Example: from level 4 the target gets level 5 and is allowed; from level 5 the next
        // level 6 is refused and nothing is recorded.
        if (nextLevel > MAX_LEVEL) {
            return false;
        }

        String key = UrlKeys.toKey(url);
        Long known = levels.get(key);
        // Keeps the smallest level: a page known at level 2 and reached again from level 3 stays
        // at 2.
        if (known == null || known > nextLevel) {
            levels.put(key, nextLevel);
        }
        return true;
    }
}
